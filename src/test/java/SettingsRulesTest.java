import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under equipment, options, first start and reset (jobs 2, 4, 6, 9): the on/off lists'
 * minimum and maximum, sound and vibration excluding each other, and the record store layout.
 * The game runs to the hunt menu (20), where scenes 25 and 26 exist, and the rules are called
 * directly.
 */
public class SettingsRulesTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startGame("DISABLE_MRC: true");
        waitScene(2, 20000);
        pressTo(FIRE, 10);
        // The first fire goes to the main menu (10), the second into the hunt menu (20).
        pressTo(FIRE, 20);
    }

    /** Sets the flags from a pattern of T and F, then confirms row index of the scene's list. */
    private static void toggle(int scene, boolean[] flags, String before, int index) {
        for (int i = 0; i < flags.length; i++) {
            // Any character other than 'T' counts as off.
            flags[i] = before.charAt(i) == 'T';
        }
        // Sends the same shape as a list's confirm event, {id, index}, with the id given as 0.
        BaseScreen.scenes[scene].onInput(0, 0, new Pair(Widget.confirmTag, new int[] { 0, index }));
    }

    private static String pattern(boolean[] flags) {
        String s = "";
        for (int i = 0; i < flags.length; i++) {
            s += flags[i] ? "T" : "F";
        }
        return s;
    }

    /** Weapons (25) keep at least one on; calls (26) may all be off. */
    @Test
    public void toggleObeysTheMinimum() {
        // The only weapon that is on stays on, because turning it off would leave none.
        toggle(25, GameScreen.defaultLevelEnabled, "TFFFFF", 0);
        assertEquals("TFFFFF", pattern(GameScreen.defaultLevelEnabled));
        // Calls have no minimum, so the last one on turns off.
        toggle(26, GameScreen.routeAvailable, "TFFFF", 0);
        assertEquals("FFFFF", pattern(GameScreen.routeAvailable));
    }

    /**
     * Turning one on at the maximum turns the first one on off (calls: 2); below it nothing else
     * changes. The weapons' maximum rises from 1 to 2 once skill 3 reaches 10.
     */
    @Test
    public void toggleAtTheMaximumDropsTheFirstOn() {
        // Two on is the calls' maximum, so turning on 4 drops 0, the first one on.
        toggle(26, GameScreen.routeAvailable, "TTFFF", 4);
        assertEquals("FTFFT", pattern(GameScreen.routeAvailable));
        toggle(26, GameScreen.routeAvailable, "FTFFF", 3);
        assertEquals("FTFTF", pattern(GameScreen.routeAvailable));

        // With skill 3 at 0 the weapons' maximum is 1, so turning on 2 drops 0.
        GameScreen.setStat(3, 0, false);
        toggle(25, GameScreen.defaultLevelEnabled, "TFFFFF", 2);
        assertEquals("FFTFFF", pattern(GameScreen.defaultLevelEnabled));
        GameScreen.setStat(3, 10, false);
        toggle(25, GameScreen.defaultLevelEnabled, "TFFFFF", 2);
        assertEquals("TFTFFF", pattern(GameScreen.defaultLevelEnabled));
        // Skill 3 is put back to 0 because this static state is shared with the other tests.
        GameScreen.setStat(3, 0, false);
    }

    /**
     * Options (51): turning vibration on turns sound off, toggling (-1) sound on turns vibration
     * off and toggling again turns it off, each stored in store 0 with its label (47/48 sound on
     * and off, 49/50 vibration). The silent start-up call (job 2) that applies a stored sound
     * still clears a stored vibration.
     */
    @Test
    public void soundAndVibrationExcludeEachOther() {
        // Key 1 is vibration: turning it on writes field 1 = 1 and clears field 0 (sound). The
        // labels become 48 (sound off) and 49 (vibration on).
        GameEngine.setKeyState(1, 1, false);
        assertEquals(0, RecordStoreTable.readInt(0, 0, 0));
        assertEquals(1, RecordStoreTable.readInt(0, 0, 1));
        assertArrayEquals(new int[] { 48, 49 }, GameEngine.optionLabels);

        GameEngine.setKeyState(0, -1, false);
        assertEquals(1, RecordStoreTable.readInt(0, 0, 0));
        assertEquals(0, RecordStoreTable.readInt(0, 0, 1));
        assertArrayEquals(new int[] { 47, 50 }, GameEngine.optionLabels);
        // The second toggle turns sound off again; vibration stays off and is not restored.
        GameEngine.setKeyState(0, -1, false);
        assertEquals(0, RecordStoreTable.readInt(0, 0, 0));
        assertArrayEquals(new int[] { 48, 50 }, GameEngine.optionLabels);

        // Both are stored on, a state the toggles never write, to show that the start-up call
        // (last argument true) still clears vibration.
        RecordStoreTable.writeInt(0, 0, 0, 1);
        RecordStoreTable.writeInt(0, 0, 1, 1);
        GameEngine.setKeyState(0, 1, true);
        assertEquals(1, RecordStoreTable.readInt(0, 0, 0));
        assertEquals(0, RecordStoreTable.readInt(0, 0, 1));
    }

    /**
     * A missing store is made again with its records of zeros (store 6: 3 records of 4 bytes) and
     * true is returned; stores that exist keep their data, and with none missing it returns false.
     */
    @Test
    public void createMissingStoresMakesOnlyTheMissingOnes() throws Exception {
        // Store 5 gets a value first, so the test can show that an existing store keeps its data.
        RecordStoreTable.writeInt(5, 1, 0, 9);
        RecordStore.deleteRecordStore("6");
        assertTrue(RecordStoreTable.createMissingStores());
        RecordStore six = RecordStore.openRecordStore("6", false);
        assertEquals(3, six.getNumRecords());
        // RMS record ids start at 1, so record 3 is the last of three.
        assertEquals(4, six.getRecordSize(3));
        six.closeRecordStore();
        assertEquals(0, RecordStoreTable.readInt(6, 2, 0));
        assertEquals(9, RecordStoreTable.readInt(5, 1, 0));
        assertFalse(RecordStoreTable.createMissingStores());
    }

    /**
     * Fields keep their own offsets and sizes: store 0's two 1-byte fields, a 1-byte field keeps
     * only its low byte, a 4-byte field the whole score; the table calls see the same layout.
     */
    @Test
    public void fieldsAndTablesShareOneLayout() {
        RecordStoreTable.writeInt(0, 0, 0, 1);
        RecordStoreTable.writeInt(0, 0, 1, 0);
        assertEquals(1, RecordStoreTable.readInt(0, 0, 0));
        RecordStoreTable.writeInt(5, 0, 0, 300);
        // Store 5's field is 1 byte, so 300 keeps only its low byte: 300 - 256 = 44.
        assertEquals(44, RecordStoreTable.readInt(5, 0, 0));
        // 124500 is above 65535, so all four bytes must be kept for it to come back.
        RecordStoreTable.writeInt(3, 0, 0, 124500);
        assertEquals(124500, RecordStoreTable.readInt(3, 0, 0));

        int[][] table = new int[10][6];
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 6; j++) {
                // Every cell is different and row 0 is negative (-3..2), so both the sign and the
                // position are checked.
                table[i][j] = 1000 * i + j - 3;
            }
        }
        RecordStoreTable.writeIntTable(4, table);
        assertArrayEquals(table, RecordStoreTable.readIntTable(4));
        // The table's row is the record and its column is the field.
        assertEquals(table[7][4], RecordStoreTable.readInt(4, 7, 4));
    }

    /** Reset (job 6) zeroes every record of a store and leaves the other stores alone. */
    @Test
    public void resetStoreZeroesOnlyThatStore() {
        RecordStoreTable.writeInt(4, 0, 0, 77);
        RecordStoreTable.writeInt(4, 9, 5, 77);
        RecordStoreTable.writeInt(2, 3, 0, 7);
        RecordStoreTable.resetStore(4);
        // A fresh int[10][6] is all zeros, which is the expected result.
        assertArrayEquals(new int[10][6], RecordStoreTable.readIntTable(4));
        assertEquals(7, RecordStoreTable.readInt(2, 3, 0));
    }
}
