import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the trophy room 153 -> 24 shows "none yet", then the trophies of store 4. */
public class TrophyRoomTest extends GameHarness {
    @Test
    public void showsNoneYetThenTheStoredTrophy() throws Exception {
        startToMenu(null);
        choose(0, 20);
        choose(5, 24);
        assertTrue(shownText().contains(StringTable.getString(103)));
        pressTo(SOFT_RIGHT, 20);
        // Leaves to the main menu (10) before writing, then enters the room again to see the new
        // table.
        pressTo(SOFT_RIGHT, 10);
        // score 500, weight 180, weapon 1, 6 antler points, mule deer (1), buck (0)
        int[][] trophies = new int[10][6];
        trophies[0] = new int[] { 500, 180, 1, 6, 1, 0 };
        // Only row 0 holds a trophy; the other rows stay zero.
        RecordStoreTable.writeIntTable(4, trophies);
        choose(0, 20);
        choose(5, 24);
        String text = shownText().replaceAll("\\s+", " ");
        for (String part : new String[] { "Mule deer buck", "Antler points : 6", "Weight : 180 lbs",
                "Bolt-action rifle", "Score : 500" })
            assertTrue(text, text.contains(part));
    }
}
