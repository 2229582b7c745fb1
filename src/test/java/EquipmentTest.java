import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Job 9: equipment 150 -> 25 (weapons) -> 26 (calls) -> 20 keeps each list within its bounds. */
public class EquipmentTest extends GameHarness {
    @Test
    public void togglesObeyTheMinimumAndMaximum() throws Exception {
        startToMenu(null);
        // Row 0 of the main menu is the hunt (20); row 2 there opens the weapons (25).
        choose(0, 20);
        choose(2, 25);
        // Weapons: at least 1, at most 1 (stamina below 10); the only weapon stays on.
        press(FIRE);
        // The minimum of 1 keeps the only chosen weapon on.
        assertArrayEquals(new boolean[] { true, false, false, false, false, false },
                GameScreen.defaultLevelEnabled);
        // Taking another at the maximum drops the first.
        press(DOWN);
        press(FIRE);
        assertArrayEquals(new boolean[] { false, true, false, false, false, false },
                GameScreen.defaultLevelEnabled);
        // SOFT_RIGHT moves on from the weapons to the calls (26).
        pressTo(SOFT_RIGHT, 26);
        // Calls: at least 0, at most 2; off, on, then a third at the maximum drops the first.
        press(FIRE);
        assertArrayEquals(new boolean[] { false, true, false, false, false }, GameScreen.routeAvailable);
        // Call 0 comes back on, which puts two on, the maximum.
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertArrayEquals(new boolean[] { false, true, true, false, false }, GameScreen.routeAvailable);
        // Leaving the calls returns to the hunt menu 20.
        pressTo(SOFT_RIGHT, 20);
    }
}
