import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Runs the real GameMidlet in MicroEmulator's headless mode, in the test's own class loader, and
 * presses the phone's keys the way the canvas hands them to GameEngine.
 */
public abstract class GameHarness {
    /**
     * These are the standard MIDP key codes, which equal the character codes of keypad keys 5, 2,
     * 8, 4, 6 and *.
     */
    public static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42;
    /**
     * Soft-key codes are negative, as MIDP keeps negative codes for keys outside the keypad.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Starts the MIDlet with a JAD of the given extra lines (the tests pass DISABLE_MRC). The
     * JAD sets NO_HIDE_NOTIFY as the shipped one does: MicroEmulator posts a hide of the canvas
     * after each show of it, which would otherwise pause the game as it starts.
     */
    protected static void startGame(String... jadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Hunt,,GameMidlet\nMIDlet-Name: Hunt\nMIDlet-Vendor: Test\n"
                + "MIDlet-Version: 1.0\nMIDlet-Jar-URL: hunt.jar\nNO_HIDE_NOTIFY: true\n");
        for (String line : jadLines)
            out.write(line + "\n");
        out.close();
        // The system class loader makes the emulator's game classes the same ones the tests read
        // statics from; memory RMS keeps the record stores only for the life of the JVM.
        final String[] args = { "--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", jad.getAbsolutePath(), "GameMidlet" };
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // A daemon thread keeps the emulator from holding the JVM open after the tests finish.
        host.setDaemon(true);
        host.start();
    }

    /** The scene now shown, or -1 before the first scene exists. */
    protected static int scene() {
        BaseScreen current = GameEngine.currentState;
        return current == null ? -1 : current.sceneId;
    }

    /** Waits until scene id is shown; fails after timeoutMs. */
    protected static void waitScene(int id, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (scene() != id) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("scene " + id + " not reached, at " + scene());
            // Polls every 20 ms; the scene can change at any frame of the game loop.
            Thread.sleep(20);
        }
    }

    protected static void waitScene(int id) throws Exception {
        waitScene(id, 15000);
    }

    /** Presses and releases one phone key, giving the game loop a few frames for each. */
    protected static void press(int key) throws Exception {
        GameEngine.pressKey(key);
        // 80 ms on each side of the release gives the loop frames to see both the press and the
        // release.
        Thread.sleep(80);
        GameEngine.releaseKey(key);
        Thread.sleep(80);
    }

    /** Presses a key, then waits for the scene it leads to. */
    protected static void pressTo(int key, int id) throws Exception {
        press(key);
        waitScene(id);
    }

    /**
     * Starts the game with DISABLE_MRC and the extra JAD lines; at the sound question (the stores
     * exist, the saved game is not read yet) runs savedGame if not null; answers "no" and waits
     * for the main menu.
     */
    protected static void startToMenu(Runnable savedGame, String... extraJad) throws Exception {
        String[] jad = new String[extraJad.length + 1];
        // DISABLE_MRC always comes first; the caller's lines follow.
        jad[0] = "DISABLE_MRC: true";
        System.arraycopy(extraJad, 0, jad, 1, extraJad.length);
        startGame(jad);
        waitScene(2, 20000);
        if (savedGame != null)
            savedGame.run();
        // DOWN moves to "no" at the sound question, so sound and vibration start off.
        press(DOWN);
        pressTo(FIRE, 10);
    }

    /** Moves a menu's selection down by rows, confirms the row and waits for scene id. */
    protected static void choose(int rows, int id) throws Exception {
        // rows count down from where the selection stands when the menu opens.
        for (int i = 0; i < rows; i++)
            press(DOWN);
        pressTo(FIRE, id);
    }

    /** Waits until cond holds; fails naming what after 15 s. */
    protected static void waitUntil(String what, java.util.function.BooleanSupplier cond)
            throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out: " + what);
            // A short poll catches states that last only a few frames.
            Thread.sleep(2);
        }
    }

    /** True once the MIDlet has ended (notifyDestroyed): MicroEmulator drops its context. */
    protected static boolean ended() {
        return org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance) == null;
    }

    /** Holds a key down until cond holds, then lets it go. */
    protected static void holdUntil(int key, java.util.function.BooleanSupplier cond)
            throws Exception {
        GameEngine.pressKey(key);
        try {
            waitUntil("key " + key + " held", cond);
        } finally {
            GameEngine.releaseKey(key);
            // Gives the loop time to see the release before the next action.
            Thread.sleep(60);
        }
    }

    /** The texts the current scene's widgets show (labels, text blocks, list rows), joined. */
    protected static String shownText() throws Exception {
        StringBuilder out = new StringBuilder();
        collectText(GameEngine.currentState.overlay, out);
        return out.toString();
    }

    /** A private static field of the game's class c. */
    protected static Object staticField(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** The texts one widget tree shows, joined (e.g. the status line over the scenes). */
    protected static String shownText(Widget w) throws Exception {
        StringBuilder out = new StringBuilder();
        collectText(w, out);
        return out.toString();
    }

    private static void collectText(Widget w, StringBuilder out) throws Exception {
        if (w == null)
            return;
        // These Widget fields are read by reflection, so their names must match the field names
        // exactly.
        for (String name : new String[] { "text", "lines", "children" }) {
            java.lang.reflect.Field f = Widget.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(w);
            if (v instanceof String)
                out.append(v).append('\n');
            else if (v instanceof String[])
                out.append(String.join(" ", (String[]) v)).append('\n');
            else if (v instanceof Widget[])
                for (Widget child : (Widget[]) v)
                    collectText(child, out);
        }
        // Lists of layout type 6 hold string ids in cellData[0], not text.
        if (w.layoutType == 6)
            for (int id : (int[]) w.cellData[0])
                out.append(StringTable.getString(id)).append('\n');
    }
}
