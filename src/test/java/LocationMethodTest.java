import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the hunt menu offers only unlocked locations, then the methods, and sets both. */
public class LocationMethodTest extends GameHarness {
    @Test
    public void locationAndMethodAreSet() throws Exception {
        // a saved score of rank 2: the second location is unlocked, the third not
        startToMenu(() -> RecordStoreTable.writeInt(3, 0, 0, 3470));
        choose(0, 20);
        // Row 1 of the hunt menu opens the location list (50).
        choose(1, 50);
        String shown = shownText();
        // Strings 143 and 144 name the second and third locations.
        assertTrue(shown, shown.contains(StringTable.getString(143)));
        assertFalse(shown, shown.contains(StringTable.getString(144)));
        // Row 1 picks the second location and opens the methods (21).
        choose(1, 21);
        choose(2, 20);
        assertEquals(1, GameScreen.location);
        // The method picked in row 2 is kept as laneIndex 2.
        assertEquals(2, GameScreen.laneIndex);
    }
}
