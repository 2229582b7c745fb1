import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The progress rules under the hunt, skills and status (jobs 10, 11, 12, 13, 14): rank and points
 * from the score, the trophy table and the clocks. The game runs to the main menu first (stores,
 * strings); the rules are then called directly.
 */
public class ProgressRulesTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startGame("DISABLE_MRC: true");
        waitScene(2, 20000);
        // FIRE answers "yes" at the sound question and reaches the main menu.
        pressTo(FIRE, 10);
    }

    /** Rank is the number of thresholds reached (0..6); locations 2 and 3 unlock at ranks 2, 3. */
    @Test
    public void rankCountsTheThresholdsReached() {
        // Each pair brackets a threshold: 460 reaches rank 1 and 7250 rank 3; 124500 reaches the
        // top, 6.
        int[] scores = { 459, 460, 7249, 7250, 124500 };
        int[] ranks = { 0, 1, 2, 3, 6 };
        for (int i = 0; i < scores.length; i++) {
            GameScreen.setLevelScore(scores[i], false);
            assertEquals("score " + scores[i], ranks[i], GameScreen.currentLevel);
        }
        GameScreen.setLevelScore(7250, false);
        assertTrue(GameScreen.tier2Unlocked && GameScreen.tier3Unlocked);
        GameScreen.setLevelScore(7249, false);
        assertFalse(GameScreen.tier3Unlocked);
    }

    /**
     * A saved score that raises the rank adds the points of every rank passed (10 + 6 from 0 to 2),
     * stores score and points (stores 3, 1) and tells the new rank; the same rank adds nothing.
     */
    @Test
    public void rankUpAwardsThePointsOfEveryRankPassed() {
        // Resets the rank to 0 so that the next call counts as a rise.
        GameScreen.setLevelScore(0, false);
        // Points start at 1, so the rise from 0 to 2 gives 1 + 10 + 6 = 17.
        GameScreen.setPoints(1, true);
        assertTrue(GameScreen.setLevelScore(3470, true));
        assertEquals(17, GameScreen.pointsBase[0]);
        assertEquals(17, RecordStoreTable.readInt(1, 0, 0));
        assertEquals(3470, RecordStoreTable.readInt(3, 0, 0));
        // String 74 is the text telling the new rank.
        assertTrue(GameScreen.statusText.indexOf(StringTable.getString(74)) >= 0);

        // 3500 is still rank 2: the score is stored, the points stay and the call returns false.
        assertFalse(GameScreen.setLevelScore(3500, true));
        assertEquals(17, RecordStoreTable.readInt(1, 0, 0));
        assertEquals(3500, RecordStoreTable.readInt(3, 0, 0));
    }

    /**
     * The trophy table (store 4, 10 rows) stays sorted by score: a new trophy goes in after the
     * rows it does not beat (a tie stays behind), the rows below move down whole and the last
     * falls off; one that beats no row is dropped.
     */
    @Test
    public void trophyTableKeepsTheBestTenInOrder() {
        int[][] table = new int[10][BaseScreen.statMax];
        for (int i = 0; i < 10; i++) {
            // Scores fall from 100 to 10; statKind records each row's starting place.
            table[i][BaseScreen.statLevel] = 100 - 10 * i;
            table[i][BaseScreen.statKind] = i;
        }
        int[] old3 = table[3];
        int[] tie = new int[BaseScreen.statMax];
        tie[BaseScreen.statLevel] = 70;
        // 70 ties row 3, so the new row goes in after it.
        GameScreen.insertByScore(table, tie);
        assertEquals(70, table[3][BaseScreen.statLevel]);
        // Rows move as whole arrays, not copied values.
        assertSame(old3, table[3]);
        assertSame(tie, table[4]);
        assertEquals(60, table[5][BaseScreen.statLevel]);
        // The old row 4 (60) moved down to row 5.
        assertEquals(4, table[5][BaseScreen.statKind]);
        // The old row 8 (20) is now last; the old row 9 (10) fell off.
        assertEquals(20, table[9][BaseScreen.statLevel]);

        int[] low = new int[BaseScreen.statMax];
        low[BaseScreen.statLevel] = 20;
        // 20 only ties the last row, so it would go in past row 9 and is dropped.
        GameScreen.insertByScore(table, low);
        for (int i = 0; i < 10; i++) {
            assertFalse(table[i] == low);
        }
    }

    /**
     * The hunt clock runs from 06:00 by 5 minutes per 10 s in 12-hour form and ends the day after
     * 1,440,000 ms; the challenge clock counts whole seconds down and ends at 0. Either end sets
     * endState 2 (results).
     */
    @Test
    public void clocksShowTheTimeAndEndTheRound() {
        GameScreen.gameMode = 0;
        assertFalse(GameScreen.setElapsed(0, true));
        assertEquals("06:00", GameScreen.timeText);
        // 10000 ms is 5 minutes of game time.
        GameScreen.setElapsed(10000, false);
        assertEquals("06:05", GameScreen.timeText);
        // 1439999 ms is 143 steps of 5 minutes, 11:55 after 06:00, so 17:55 shows as 05:55.
        assertFalse(GameScreen.setElapsed(1439999, false));
        assertEquals("05:55", GameScreen.timeText);
        GameScreen.endState = 0;
        // This reaches 1,440,000 ms exactly, which does not yet end the day.
        GameScreen.advanceClock(1);
        assertEquals(0, GameScreen.endState);
        GameScreen.advanceClock(1);
        assertEquals(2, GameScreen.endState);

        GameScreen.gameMode = 1;
        // 60000 ms shows as 01:00.
        GameScreen.setElapsed(60000, true);
        assertEquals("01:00", GameScreen.timeText);
        assertFalse(GameScreen.setElapsed(59000, false));
        assertEquals("00:59", GameScreen.timeText);
        GameScreen.endState = 0;
        // This leaves 1 ms, which does not end the round.
        GameScreen.advanceClock(58999);
        assertEquals(0, GameScreen.endState);
        GameScreen.advanceClock(1);
        assertEquals(2, GameScreen.endState);
        // Restores the shared statics for the other tests in this JVM.
        GameScreen.gameMode = 0;
        GameScreen.endState = 0;
    }
}
