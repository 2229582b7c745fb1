import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: a frame that throws replaces the scene with the error screen 31 showing the error. */
public class ErrorScreenTest extends GameHarness {
    @Test
    public void aThrowingFrameShowsTheErrorText() throws Exception {
        startToMenu(null);
        GameScreen.levelData = null; // the hunt menu's weapon lines read it as it is built
        // FIRE on the hunt row builds the hunt menu, which throws on the null table; the loop then
        // shows scene 31.
        pressTo(FIRE, 31);
        String text = shownText().replaceAll("\\s", ""); // long words break across lines
        assertTrue(text, text.contains("java.lang.NullPointerException"));
    }
}
