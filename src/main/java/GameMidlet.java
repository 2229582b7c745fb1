import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Top-level MIDlet. Owns the single GameCanvas and the shared Display; on
 * launch it runs the network license check (unless MRC is disabled in the
 * JAD) and then shows the canvas.
 */
public class GameMidlet extends MIDlet implements Runnable, CommandListener {
    public static Display display;
    private static GameCanvas canvas;
    private static Displayable currentScreen;
    private static boolean licenseChecked = false;
    private static boolean startRequested = false;
    public static GameMidlet instance;

    public GameMidlet() {
        instance = this;
        // Display is fetched and the JAD config read here, before startApp, because startApp
        // already depends on GameEngine.mrcEnabled.
        display = Display.getDisplay(instance);
        GameEngine.readConfig();
        SoundPlayer.setDisplay(display);
    }

    /** Forwards a tick to the engine. */
    public static final void forwardTick(int deltaMillis, int inputEvent) {
        GameEngine.tickState(deltaMillis, inputEvent);
    }

    /** Background thread body: runs the network license check once. */
    public final void run() {
        // The run body returns without effect once licensing has passed or MRC is disabled, so
        // restarting the thread is harmless.
        if (!licenseChecked && GameEngine.mrcEnabled)
            checkLicense();
    }

    private void checkLicense() {
        LicenseCanvas license = new LicenseCanvas(GameEngine.mrcServer, 113,
                GameEngine.carrierId, GameEngine.carrierDeviceId, GameEngine.version, instance);
        // This call blocks on the network, which is why it runs on the worker thread started in
        // startApp rather than on the UI thread.
        int result = license.validateLicense();
        // Results 0 and 2 let the game start.
        if (result == 0 || result == 2) {
            // startRequested is cleared before showCanvas, because showCanvas creates the canvas
            // only while no start request is pending.
            startRequested = false;
            licenseChecked = true;
            showCanvas();
            return;
        }
        // An unlisted result code still shows this form, with the title and the OK command but no
        // message text.
        Form denial = new Form("Access Denied");
        switch (result) {
            case -1:
                denial.append("No network connection. Please try again later.");
                break;
            case 1:
                denial.append("Your license has expired.");
                break;
            case 6001:
                denial.append("This account does not exist.");
                break;
            case 6002:
                denial.append("Invalid request parameter.");
                break;
            case 6003:
                denial.append("Database error.");
                break;
            case 6004:
                denial.append("Miscellaneous server error.");
                break;
        }
        denial.addCommand(new Command("OK", Command.SCREEN, 1));
        denial.setCommandListener(instance);
        showScreen(denial);
    }

    public final void commandAction(Command c, Displayable d) {
        // Every command, including OK on the denial form, ends the MIDlet.
        this.notifyDestroyed();
    }

    /**
     * MIDlet entry point. When licensing is enabled, the network check is run
     * on a worker thread first and the canvas is shown afterward; otherwise
     * the canvas is shown immediately.
     */
    public final void startApp() {
        // The worker thread is started at most once; a later startApp, for example after a pause,
        // falls through to showCanvas, which only re-shows the current screen.
        if (GameEngine.mrcEnabled && !licenseChecked && !startRequested) {
            startRequested = true;
            new Thread(this).start();
        } else {
            showCanvas();
        }
    }

    /** Creates the canvas on first use and makes it the active screen. */
    public final void showCanvas() {
        boolean first = GameMidlet.canvas == null;
        // While the license check is in flight no canvas is built, so a resume during the check
        // cannot show the game early.
        if (first && !startRequested) {
            GameMidlet.canvas = new GameCanvas();
            this.showScreen(GameMidlet.canvas);
        }
        // This restores whatever screen was last shown through showScreen, such as the denial
        // form, after the platform has switched away.
        if (GameMidlet.currentScreen != null
                && GameMidlet.display.getCurrent() != GameMidlet.currentScreen)
            GameMidlet.display.setCurrent(GameMidlet.currentScreen);
        // Resetting lastFrameTime keeps the first frame after a resume from seeing the whole pause
        // as one huge delta.
        GameEngine.lastFrameTime = System.currentTimeMillis();
        GameEngine.running = true;
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void pauseApp() {
        GameEngine.running = false;
        GameEngine.paused = true;
    }

    public final void showScreen(Displayable d) {
        if (d != null) {
            GameMidlet.currentScreen = d;
            GameMidlet.display.setCurrent(d);
        }
    }

    /** Launches a URL in the device browser and then exits the game. */
    public static final void openUrl(String url) {
        try {
            instance.platformRequest(url);
        } catch (Exception e) {
            // ignore
        }
        instance.notifyDestroyed();
    }

    /**
     * Demo counter bookkeeping. With reset=true the available play count is
     * re-initialized to maxDemoPlays; with reset=false the count is read back
     * from storage. No-op when no play limit is configured.
     */
    public static final void updateDemoCount(boolean reset) {
        if (GameEngine.maxDemoPlays > 0) {
            if (!reset) {
                // Slot 7/0/0 holds the stored play count; saveDemoCount writes the same slot.
                GameEngine.demoPlaysLeft = RecordStoreTable.readInt(7, 0, 0);
            } else {
                GameEngine.demoPlaysLeft = GameEngine.maxDemoPlays;
                GameMidlet.saveDemoCount();
            }
        }
    }

    /** Consumes one demo play if demo mode tracks a play count. */
    public static final void decrementDemoCount() {
        if (GameEngine.maxDemoPlays > 0) {
            // No lower bound is applied, so a call made with zero plays left stores -1.
            GameEngine.demoPlaysLeft--;
            GameMidlet.saveDemoCount();
        }
    }

    /** Persists the current demo play count to the record store. */
    public static final void saveDemoCount() {
        RecordStoreTable.writeInt(7, 0, 0, GameEngine.demoPlaysLeft);
    }
}
