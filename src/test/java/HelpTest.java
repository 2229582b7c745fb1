import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: each help topic opens its scene showing its text, and back returns to the help menu. */
public class HelpTest extends GameHarness {
    @Test
    public void topicsShowTheirTextAndBackReturns() throws Exception {
        startToMenu(null);
        // Row 3 of the main menu is help (52).
        choose(3, 52);
        for (int topic = 0; topic < 5; topic++) {
            // topic rows down from the first row, where the help menu stands again after each
            // back.
            choose(topic, 53 + topic);
            // topic texts are strings 22, 25, 28, 31, 34; compared without the wrapping
            String text = StringTable.getString(22 + 3 * topic).replaceAll("\\s", "");
            assertTrue(topic + ": " + shownText(), shownText().replaceAll("\\s", "").contains(text));
            pressTo(SOFT_RIGHT, 52);
        }
        // Back from the help menu returns to the main menu 10.
        pressTo(SOFT_RIGHT, 10);
    }
}
