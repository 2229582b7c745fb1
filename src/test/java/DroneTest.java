import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shot rules of the hunt and the challenge (jobs 13, 14): weapon range, cover, catching and
 * fleeing. The game runs into a challenge (30) and on to its in-game menu (33), where the hunt's
 * sprites and layout stay loaded and nothing moves; shots are then made directly.
 */
public class DroneTest extends GameHarness {
    /** Weapon 3 reaches 125 units (levelData[7][3] << 9). */
    static final int WEAPON = 3;

    @BeforeClass
    public static void start() throws Exception {
        // Scene 2 is the sound question; FIRE answers "yes" and leads to the main menu 10.
        startGame("DISABLE_MRC: true");
        waitScene(2, 20000);
        pressTo(FIRE, 10);
        // Row 1 of the main menu opens the challenge (40).
        press(DOWN);
        pressTo(FIRE, 40);
        press(FIRE);
        waitScene(30, 30000);
        // The in-game menu 33 keeps the hunt's sprites and layout loaded but moves nothing, so the
        // positions the tests set stay put.
        pressTo(SOFT_LEFT, 33);
    }

    /** A thing straight ahead at distance. */
    private static Drone ahead(int kind, int distance) {
        Drone d = new Drone(kind);
        // Only an animal (kind 0) is spawned before placing; cover (kind 1) is only positioned.
        if (kind == 0) {
            d.spawnAt(0, 0, 0);
        }
        // The bearing is the view angle times 100, the scale that bearing / 100 reads back
        // elsewhere, so the drone sits where the view points.
        d.setPosition(GameScreen.angle * 100, distance);
        return d;
    }

    /** The first screen point (x, y) on what every one of the drones draws. */
    private static int[] aim(Drone... drones) throws Exception {
        // parts is private; it is called with no Graphics and its Boolean result is used as a hit
        // test at (x, y).
        Method parts = Drone.class.getDeclaredMethod("parts", Graphics.class, int.class, int.class);
        parts.setAccessible(true);
        // The scan runs row by row, so the point found is the topmost, then leftmost, one on every
        // drone.
        for (int y = 0; y < GameScreen.screenHeight; y++) {
            for (int x = 0; x < GameScreen.screenWidth; x++) {
                boolean all = true;
                for (Drone d : drones) {
                    all &= (Boolean) parts.invoke(d, null, x, y);
                }
                if (all) {
                    return new int[] { x, y };
                }
            }
        }
        throw new AssertionError("nothing drawn to aim at");
    }

    /**
     * A shot on an animal catches it only with canHit and nearer than the weapon's range; the
     * caught animal records its trophy row. A miss of either kind makes it flee.
     */
    @Test
    public void shotCatchesOnlyWithinRangeAndRecordsTheTrophy() throws Exception {
        // Ranges are in world units of 512: the level value shifted left by 9.
        int range = GameScreen.levelData[7][WEAPON] << 9;
        Drone far = ahead(0, range);
        int[] p = aim(far);
        // A shot at exactly the range misses, because "nearer than" is strict.
        assertFalse(far.shoot(p[0], p[1], true, WEAPON, true));
        assertFalse(far.caught);
        // scare() returning false shows the miss has already started the flight.
        assertFalse(far.scare());

        // 12800 is 25 units of 512 inside the range.
        Drone near = ahead(0, range - 12800);
        p = aim(near);
        // In range but with canHit false, the shot still misses and the animal flees.
        assertFalse(near.shoot(p[0], p[1], false, WEAPON, true));
        assertFalse(near.caught);
        assertFalse(near.scare());

        Drone hit = ahead(0, range - 12800);
        p = aim(hit);
        assertTrue(hit.shoot(p[0], p[1], true, WEAPON, true));
        assertTrue(hit.caught);
        // The score counts whole units of distance: range / 512 - 25.
        int meters = (range - 12800) >> 9;
        assertEquals((hit.weight + 20 * hit.power + meters / 2) * (hit.team + 1), hit.score);
        assertEquals(hit.weight, hit.trophyWeight);
        assertEquals(WEAPON, hit.weapon);
        assertEquals(GameScreen.location, hit.location);
        // A caught animal neither flees nor can be caught a second time.
        assertFalse(hit.scare());
        assertFalse(hit.shoot(p[0], p[1], true, WEAPON, true));
    }

    /** scare starts an animal's flight once; cover never flees. */
    @Test
    public void scareStartsTheFlightOnce() {
        Drone animal = ahead(0, 51200);
        assertTrue(animal.scare());
        assertFalse(animal.scare());
        assertFalse(ahead(1, 51200).scare());
    }

    /**
     * fireAt tries things near to far: cover in front of an animal takes the shot and the animal
     * flees; cover behind it leaves the animal to be caught.
     */
    @Test
    public void coverInFrontTakesTheShot() throws Exception {
        GameScreen.levelIndex = 0;
        Drone animal = ahead(0, 51200);
        // The cover at 40000 is nearer than the animal at 51200.
        GameScreen.fieldUnits = new Drone[] { ahead(1, 40000) };
        GameScreen.activeUnits = new Vector();
        GameScreen.activeUnits.addElement(animal);
        // The point lies on both drones, so the shot line crosses them both.
        int[] p = aim(animal, GameScreen.fieldUnits[0]);
        GameScreen.fireAt(p[0], p[1]);
        assertFalse(animal.caught);
        assertFalse(animal.scare());

        animal = ahead(0, 51200);
        // The cover is now at 60000, behind the animal.
        GameScreen.fieldUnits = new Drone[] { ahead(1, 60000) };
        GameScreen.activeUnits.setElementAt(animal, 0);
        p = aim(animal, GameScreen.fieldUnits[0]);
        GameScreen.fireAt(p[0], p[1]);
        assertTrue(animal.caught);
    }
}
