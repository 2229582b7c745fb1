import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14: the challenge 36 -> 40 (149 location, 148 play) -> 30: tutorial messages with the clock
 * held, then runners to shoot against the 60 s clock -> 42 shows shots, hits and score; the
 * better score is stored for the location (store 6) and listed in 41.
 */
public class ChallengeTest extends GameHarness {
    @Test
    public void scoreIsShownStoredAndListed() throws Exception {
        startToMenu(null);
        choose(1, 40);
        choose(1, 50);
        pressTo(FIRE, 40);
        choose(0, 30);
        waitUntil("the first tutorial message", () -> GameScreen.messageCode == 169);
        waitUntil("the tutorial ends", () -> GameScreen.tutorialStage == 0);
        // Over 59000 left shows the tutorial used almost none of the 60 s.
        assertTrue("the clock waits for the tutorial", GameScreen.elapsedTime > 59000);
        press(FIRE); // the scope
        // Down moves the view until its centre, less the panel's offset, reaches 165.
        holdUntil(DOWN, () -> GameScreen.centerY - GameScreen.sliderPanel.offsetY >= 165);
        // Shoots until one hit counts, failing after 5 shots.
        for (int shot = 0; GameScreen.chainCount == 0; shot++) {
            assertTrue("a runner under the crosshair is hit", shot < 5);
            waitUntil("a runner under the crosshair", () -> GameScreen.selectedUnit != null);
            press(FIRE);
            Thread.sleep(800); // the recoil
        }
        // The rest of the minute: the clock is moved on through the game's own time.
        waitUntil("the clock runs out", () -> {
            // Capping the clock at 1000 on every poll leaves at most a second, so the minute ends
            // through the game's own timing.
            GameScreen.elapsedTime = Math.min(GameScreen.elapsedTime, 1000);
            return scene() == 42;
        });
        int score = GameScreen.finalScore;
        String text = shownText().replaceAll("\\s+", " ");
        // crashCount is the shots figure in the result text.
        assertTrue(text, text.contains(GameScreen.chainCount + " hits / " + GameScreen.crashCount + " shots"));
        assertTrue(text, text.contains("Score : " + score) && text.contains("New record!"));
        // A new record, so the stored best is this score.
        assertEquals(score, RecordStoreTable.readInt(6, 0, 0));
        pressTo(FIRE, 40);
        choose(2, 41);
        assertTrue(shownText().contains("Midwest Farmland : " + score));
    }
}
