import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import org.junit.Test;

/**
 * Job 13: the hunt 148 -> 32 (map: tracks, pick a spot) -> 30 (turn, scope, breath, aim, shoot)
 * -> quit through 33 and 31 -> 27 lists the trophy -> 20 or 22; score, trophy, count and points
 * are stored.
 */
public class HuntTest extends GameHarness {
    /** Moves one axis of the map cursor to within tol of target. */
    private static void cursorTo(boolean x, int target, int tol) throws Exception {
        // viewX and viewY are the map cursor, in world units.
        IntSupplier at = () -> x ? GameScreen.viewX : GameScreen.viewY;
        for (int tries = 0; Math.abs(at.getAsInt() - target) > tol; tries++) {
            // Bounded, so a cursor that no longer moves fails the test instead of looping.
            assertTrue("cursor stuck", tries < 30);
            boolean more = at.getAsInt() < target;
            int key = x ? (more ? RIGHT : LEFT) : (more ? UP : DOWN);
            // Farther than 60000, the key is held for speed; nearer, single presses step finely.
            if (Math.abs(at.getAsInt() - target) > 60000)
                holdUntil(key, () -> Math.abs(at.getAsInt() - target) < 60000);
            else
                press(key);
        }
    }

    /** The newest track of a deer, or null. */
    private static int[] newest(Drone d) {
        // trail is a ring: trailTail is the next slot, so the newest is the slot before it; adding
        // the capacity keeps the index non-negative, e.g. tail 0 of 8 gives slot 7.
        return d.trail[(d.trailTail + d.trailCapacity - 1) % d.trailCapacity];
    }

    /** A deer whose tracks and place the cursor can reach. */
    private static Drone pick() {
        for (Object o : GameScreen.pendingUnits) {
            Drone d = (Drone) o;
            int[] t = newest(d);
            // Both the track and the deer must lie between 310000 and 2250000 on each axis, where
            // the cursor can reach.
            if (t != null && Math.max(t[0], t[1]) < 2250000 && Math.min(t[0], t[1]) > 310000
                    && Math.max(d.worldX, d.worldY) < 2250000 && Math.min(d.worldX, d.worldY) > 310000)
                return d;
        }
        throw new AssertionError("no deer on the map");
    }

    @Test
    public void aDeerTakenIsStoredAndListed() throws Exception {
        startToMenu(null);
        choose(0, 20);
        pressTo(FIRE, 32);
        Drone deer = pick();
        int[] track = newest(deer);
        cursorTo(true, track[0], 20000);
        cursorTo(false, track[1], 20000);
        // activeUnit is set once the cursor is over a deer's tracks.
        assertNotNull("the tracks under the cursor are found", GameScene.activeUnit);
        for (int tries = 0;; tries++) {
            assertTrue("a deer in the open in 4 tries", tries < 4);
            // A spot about 60 units (of 512) from the deer: in range, not so near that it flees.
            cursorTo(true, deer.worldX, 20000);
            // The spot moves toward the map's middle (1280000), so it stays within the cursor's
            // reach.
            cursorTo(false, deer.worldY + (deer.worldY > 1280000 ? -60000 : 60000), 20000);
            pressTo(FIRE, 30);
            // A final copy for the lambda; deer itself is reassigned.
            Drone target = deer;
            waitUntil("the deer comes into view", () -> GameScreen.activeUnits.contains(target));
            if (inTheOpen(deer))
                break;
            pressTo(SOFT_RIGHT, 32); // back to the map; the next spot has new cover
            deer = pick();
        }
        // The same copy for the lambdas below.
        Drone target = deer;
        turnTo(deer, 12);
        press(FIRE); // the scope
        // Key code 49 is keypad 1.
        press(49); // hold the breath: the aim stays still
        turnTo(deer, 4);
        // Down onto the deer, and a few pixels into it (its edges move as it walks).
        holdUntil(DOWN, () -> GameScreen.selectedUnit == target);
        // top is the first crosshair height at which the deer is selected.
        int top = crossY();
        holdUntil(DOWN, () -> crossY() >= top + 6 && GameScreen.selectedUnit == target);
        press(FIRE);
        assertTrue("the deer is taken", deer.caught);
        pressTo(SOFT_LEFT, 33);
        choose(3, 31); // Quit
        pressTo(FIRE, 27);
        String text = shownText().replaceAll("\\s+", " ");
        assertTrue(text, text.contains("Weight : " + deer.weight + " lbs"));
        assertTrue(text, text.contains("Score : " + deer.score));
        // Stores: 3 holds the best score, 4 the trophy table, 5 the count per location and 1 the
        // points.
        assertEquals(deer.score, RecordStoreTable.readInt(3, 0, 0));
        assertEquals(deer.score, RecordStoreTable.readIntTable(4)[0][BaseScreen.statLevel]);
        assertEquals(1, RecordStoreTable.readInt(5, deer.location, 0));
        // Reaching the first threshold is rank 1, worth 10 points.
        int points = deer.score >= GameScreen.levelThresholds[0] ? 10 : 0;
        assertEquals(points, RecordStoreTable.readInt(1, 0, 0));
        // A score that earns points leads to scene 22, any other back to 20.
        pressTo(FIRE, points > 0 ? 22 : 20);
    }

    /** Turns the view to within tol of the deer's bearing. */
    private static void turnTo(Drone deer, int tol) throws Exception {
        // A positive signed difference means the deer lies to the left.
        boolean left = GeomUtil.signedAngle(deer.bearing / 100 - GameScreen.angle) > 0;
        holdUntil(left ? LEFT : RIGHT,
                () -> GeomUtil.angleDifference(deer.bearing / 100, GameScreen.angle) < tol);
    }

    /** The crosshair's height in the hunt panel, where the shot lands. */
    private static int crossY() {
        return GameScreen.centerY - GameScreen.sliderPanel.offsetY;
    }

    /** No cover nearer than the deer stands near its bearing to take the shot. */
    private static boolean inTheOpen(Drone deer) {
        for (Drone cover : GameScreen.fieldUnits)
            if (cover.distance < deer.distance
                    && GeomUtil.angleDifference(cover.bearing / 100, deer.bearing / 100) < 150)
                return false;
        return true;
    }
}
