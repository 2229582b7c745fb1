import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/**
 * Runs the real GameMidlet in MicroEmulator's headless mode, in the test's own class loader, and
 * presses the phone's keys the way the canvas hands them to GameEngine.
 */
public abstract class GameHarness {
    public static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, STAR = 42;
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
        final String[] args = { "--appclassloader", "system", "--rms", "memory",
                "--propertiesjad", jad.getAbsolutePath(), "GameMidlet" };
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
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
            Thread.sleep(20);
        }
    }

    protected static void waitScene(int id) throws Exception {
        waitScene(id, 15000);
    }

    /** Presses and releases one phone key, giving the game loop a few frames for each. */
    protected static void press(int key) throws Exception {
        GameEngine.pressKey(key);
        Thread.sleep(80);
        GameEngine.releaseKey(key);
        Thread.sleep(80);
    }

    /** Presses a key, then waits for the scene it leads to. */
    protected static void pressTo(int key, int id) throws Exception {
        press(key);
        waitScene(id);
    }
}
