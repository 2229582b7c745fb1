import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 16: hideNotify/showNotify and pauseApp/startApp pause and resume the game; in the hunt the
 * pause opens the in-game menu 33, and resuming continues the hunt.
 */
public class PauseTest extends GameHarness {
    @Test
    public void pauseHoldsTheGameAndOpensTheHuntMenu() throws Exception {
        // Without NO_HIDE_NOTIFY, the host's hide of the new canvas pauses the start.
        startGame("DISABLE_MRC: true", "NO_HIDE_NOTIFY: false");
        waitUntil("paused by hideNotify", () -> GameEngine.paused);
        Thread.sleep(300);
        // While paused, the start does not move past scene 0.
        assertEquals(0, scene());
        // showNotify resumes the start, as the host would on showing the canvas.
        GameEngine.gameCanvas.showNotify();
        waitScene(2);
        press(DOWN);
        pressTo(FIRE, 10);
        GameMidlet.instance.pauseApp();
        press(FIRE); // held while paused, and not taken after it
        Thread.sleep(200);
        // Neither the pause nor the key pressed during it changed the scene.
        assertEquals(10, scene());
        GameMidlet.instance.startApp();
        choose(0, 20);
        pressTo(FIRE, 32);
        pressTo(FIRE, 30);
        // A hide during the hunt sends the game to its in-game menu.
        GameEngine.gameCanvas.hideNotify();
        waitUntil("the hunt left for its menu", () -> scene() != 30);
        GameEngine.gameCanvas.showNotify();
        waitScene(33);
        pressTo(FIRE, 30); // Resume
        int time = GameScreen.elapsedTime;
        Thread.sleep(300);
        // The hunt clock runs again after Resume.
        assertTrue(GameScreen.elapsedTime > time);
    }
}
