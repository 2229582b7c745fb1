import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 7: the exit question returns to the menu on "no" and ends the MIDlet on "yes". */
public class ExitTest extends GameHarness {
    @Test
    public void noReturnsYesEnds() throws Exception {
        startToMenu(null);
        // Row 5 of the main menu is the exit question 13.
        choose(5, 13);
        choose(1, 10); // no
        choose(5, 13);
        assertFalse(ended());
        // On reopening, the selection stands on "yes".
        press(FIRE); // yes
        waitUntil("MIDlet ended", GameHarness::ended);
    }
}
