import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Central engine state and services. Keeps the screen-size globals, the JAD
 * configuration, key mapping and input queue, the active screen
 * (currentState/lastInput) and the double-buffered back-buffer, and owns
 * runLoop(), the game loop that advances the active BaseScreen.
 */
public final class GameEngine {
    public static int lastInput;
    public static boolean storesCreated;
    public static int screenWidth;
    public static int screenHeight;
    private static int[] activeKeys;
    public static BaseScreen currentState;
    public static int playHeight;
    private static Thread gameThread;
    public static GameCanvas gameCanvas;
    public static int[] soundIds;
    public static boolean running;
    public static boolean paused;
    public static long lastFrameTime;
    public static boolean swapSoftKeys;
    public static boolean noHideNotify;
    private static int[] eventQueue;
    private static int queueTail;
    private static int queueHead;
    public static boolean doubleBuffer;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int frameCounter;
    public static boolean demoMode;
    public static boolean extrasEnabled;
    public static int boardBottomMargin;
    private static int phase;
    public static String demoDisabledMsg;
    public static String demoRemainingMsg;
    public static String demoExpiredMsg;
    public static String demoUpgradeMsg;
    private static int[] keyIndexMap;
    public static BitmapFont font;
    public static int boardTop;
    public static Scroller progress;
    public static int demoPlaysLeft;
    public static boolean noVibrate;
    public static boolean mrcEnabled;
    public static String carrierDeviceId;
    public static String mrcServer;
    public static byte carrierId;
    public static String version;
    public static int canvasHeightVariance;
    public static int suspendDetectMs;
    public static boolean showTickTime;
    public static int maxTickTime;
    public static int clearKeyCode;
    public static int maxDemoPlays;
    public static String demoUrl;
    public static int[] optionLabels;
    public static int[] toggledLabels;

    static {
        activeKeys = null;
        currentState = null;
        gameThread = null;
        gameCanvas = null;
        // The sound ids of SoundPlayer, such as 131081 used when sound is switched on; nothing
        // reads this table.
        soundIds = new int[] {
                131074,
                131075,
                131076,
                131077,
                131078,
                131079,
                131080,
                131081,
                131082,
                131083,
                131084,
                131085,
                131073
        };
        GameEngine.running = true;
        GameEngine.paused = false;
        GameEngine.storesCreated = false;
        GameEngine.swapSoftKeys = false;
        GameEngine.noHideNotify = false;
        GameEngine.noVibrate = false;
        GameEngine.mrcEnabled = true;
        GameEngine.version = "1.0";
        GameEngine.canvasHeightVariance = 0;
        GameEngine.suspendDetectMs = 0;
        GameEngine.showTickTime = false;
        GameEngine.clearKeyCode = -8;
        eventQueue = new int[8];
        queueTail = 0;
        queueHead = 0;
        GameEngine.doubleBuffer = false;
        frameCounter = 0;
        GameEngine.demoMode = false;
        phase = 0;
        keyIndexMap = null;
        GameEngine.font = null;
    }

    public static final void exit() {
        GameMidlet.instance.notifyDestroyed();
    }

    /** Reads a JAD/manifest property by key, trimmed (null if absent). */
    public static final String readProperty(String key) {
        String raw = GameMidlet.instance.getAppProperty(key);
        if (raw != null)
            raw = raw.trim();
        return raw;
    }

    /**
     * Reads all optional configuration properties from the JAD and applies
     * them to the engine statics (clear key code, suspend detection,
     * vibration, MRC server, demo mode, hide-notify, canvas height variance).
     */
    public static final void readConfig() {
        String value = readProperty("Glu-Clear-Keycode");
        if (value != null) {
            GameEngine.clearKeyCode = Integer.parseInt(value);
        }
        value = readProperty("Glu-Detect-Suspend");
        if (value != null) {
            int ms = Integer.parseInt(value);
            if (ms > 0) {
                GameEngine.suspendDetectMs = ms;
            }
        }
        if ("true".equals(readProperty("DISABLE_VIBRATION"))) {
            GameEngine.noVibrate = true;
        }
        if ("true".equals(readProperty("Glu-Show-Max-Tick-Time"))) {
            GameEngine.showTickTime = true;
            GameEngine.suspendDetectMs = 0;
        }
        if ("true".equals(readProperty("DISABLE_MRC"))) {
            GameEngine.mrcEnabled = false;
        }
        if (GameEngine.mrcEnabled) {
            GameEngine.carrierDeviceId = readProperty("CarrierDeviceId");
            GameEngine.mrcServer = readProperty("SWP-MRC-Server");
            value = readProperty("SWP-Carrier-Id");
            if (value != null) {
                GameEngine.carrierId = Byte.parseByte(value);
            }
        }
        GameEngine.doubleBuffer = "true".equals(readProperty("DOUBLE_BUFFER"));
        if ("true".equals(readProperty("Glu-Demo"))) {
            GameEngine.demoMode = true;
        }
        if (GameEngine.demoMode) {
            value = readProperty("Glu-Demo-Max-Plays-Count");
            if (value != null) {
                GameEngine.maxDemoPlays = Integer.parseInt(value);
            }
            GameEngine.demoUrl = readProperty("Glu-Demo-URL");
            GameEngine.demoDisabledMsg = readProperty("Glu-Demo-Disabled-Msg");
            GameEngine.demoRemainingMsg = readProperty("Glu-Demo-Remaining-Msg");
            GameEngine.demoExpiredMsg = readProperty("Glu-Demo-Expired-Msg");
            GameEngine.demoUpgradeMsg = readProperty("Glu-Demo-Upgrade-Msg");
        }
        if ("true".equals(readProperty("NO_HIDE_NOTIFY"))) {
            GameEngine.noHideNotify = true;
        }
        value = readProperty("CANVAS_HEIGHT_VARIANCE");
        if (value != null) {
            GameEngine.canvasHeightVariance = Integer.parseInt(value);
        }
    }

    /**
     * Binds this engine to the game canvas: requests the full screen, reads
     * drawable size (plus any configured height variance), creates the
     * back-buffer image when double buffering is enabled, and prepares the
     * progress scroller.
     */
    public static final void init(GameCanvas c) {
        GameEngine.gameCanvas = c;
        GameEngine.progress = new Scroller(new int[] { 1000, 1000, 1 }, 1, false, null);
        c.setFullScreenMode(true);
        GameEngine.screenWidth = c.getWidth();
        GameEngine.screenHeight = c.getHeight() + canvasHeightVariance;
        GameEngine.playHeight = GameEngine.screenHeight;
        if (doubleBuffer) {
            backBuffer = Image.createImage(GameEngine.screenWidth,
                    GameEngine.screenHeight);
            backGraphics = backBuffer.getGraphics();
        }
    }

    /**
     * Loads packed game resources: reads the soft-key placement flag from the
     * JAD, then the resource string table from "/1.dat", creates any missing
     * save-data records, and refreshes the demo play count when in demo mode.
     */
    public static final void loadResources() {
        // A JAD value of "1" swaps which soft key maps to softLeft and which to softRight.
        swapSoftKeys = "1".equals(readProperty("JAD_SK_PLACEMENT"));

        InputStream resourceStream = gameCanvas.getClass().getResourceAsStream("/1.dat");
        StringTable.load(new DataInputStream(resourceStream));

        // The value returned by createMissingStores decides, via updateDemoCount, whether the demo
        // play count is reset or reloaded.
        storesCreated = RecordStoreTable.createMissingStores();

        if (demoMode)
            GameMidlet.updateDemoCount(storesCreated);
    }

    public static final void startGame() {
        initKeyMap();
        ResourceLoader.initialize(GameMidlet.instance);
        ResourceLoader.preload();
        RecordStoreTable.openStore(0);

        BaseScreen.setStatusText(StringTable.getString(3), 13);

        // The status bar is set up with 13 steps, so advanceCounter is called 13 times to fill it
        // before the settings are read.
        for (int i = 0; i < 13; ++i)
            BaseScreen.advanceCounter();

        int soundSetting = RecordStoreTable.readInt(0, 0, 0);
        // Passing silent=true applies the stored sound setting without writing it back and without
        // playing the confirmation sound.
        setKeyState(keyIndexMap[0], soundSetting, true);

        SoundPlayer.setVibrateEnabled(RecordStoreTable.readInt(0, 0, 1) == 1);

        RecordStoreTable.closeStore(0);
    }

    /**
     * Resolves the screens' shared font and derives boardTop and
     * boardBottomMargin, along with the usable playHeight.
     */
    public static final void updateLayout() {
        GameEngine.font = BaseScreen.titleStyle;
        // The board layout is derived from the font: with lineHeight 10, boardTop is 12, the
        // bottom margin is 14, and playHeight is screenHeight minus 14.
        GameEngine.boardTop = GameEngine.font.lineHeight + 2;
        GameEngine.boardBottomMargin = GameEngine.boardTop + 2;
        GameEngine.playHeight = GameEngine.screenHeight - GameEngine.boardBottomMargin;
    }

    /**
     * Builds the key mapping. Depending on GameEngine.noVibrate only the sound
     * toggle key (0) or both sound (0) and vibrate (1) are active. For each
     * active key it reads the current on/off from the record store and
     * lays out optionLabels/toggledLabels so the first holds the active label.
     * keyIndexMap maps a logical key (0=sound, 1=vibrate) to its activeKeys
     * slot (-1 when inactive).
     */
    private static void initKeyMap() {
        if (noVibrate)
            activeKeys = new int[] { 0 };
        else
            activeKeys = new int[] { 0, 1 };

        optionLabels = new int[activeKeys.length];
        toggledLabels = new int[activeKeys.length];

        for (int i = 0; i < activeKeys.length; ++i) {
            int keyId = activeKeys[i];
            boolean on = RecordStoreTable.readBoolean(0, 0, keyId);

            // Each key has two adjacent label ids, e.g. sound uses 47/48 and vibrate 49/50; A
            // holds 47 when sound is on and 48 when it is off.
            int base = 47 + (keyId * 2);
            int variant = base + 1;
            optionLabels[i] = on ? base : variant;
            toggledLabels[i] = on ? variant : base;
        }

        keyIndexMap = new int[2];

        for (int slot = 0; slot < 2; ++slot) {
            int index = -1;

            for (int i = 0; i < activeKeys.length; ++i) {
                if (activeKeys[i] == slot) {
                    index = i;
                    break;
                }
            }

            keyIndexMap[slot] = index;
        }
    }

    /**
     * Applies a logical key's on/off state. value 1/0 sets it directly, -1
     * toggles. When the value changes, the two label variants swap so
     * optionLabels always reflects the current state. Unless silent is set the new
     * state is written to the record store; sound and vibrate keys then
     * apply to the player, and turning one on forces the other off.
     */
    public static final void setKeyState(int index, int value, boolean silent) {
        int keyId = activeKeys[index];
        RecordStoreTable.openStore(0);

        int current = RecordStoreTable.readInt(0, 0, keyId);

        if (value == -1) {
            // A value of -1 toggles the setting, and this assumes the stored value is 0 or 1.
            value = 1 - current;
        }

        // The A/B label swap happens only when the value actually changes, so A keeps showing the
        // current state.
        if (value != current) {
            int swap = optionLabels[index];
            optionLabels[index] = toggledLabels[index];
            toggledLabels[index] = swap;
        }

        if (!silent)
            RecordStoreTable.writeInt(0, 0, keyId, value);

        RecordStoreTable.closeStore(0);

        switch (keyId) {
            case 0:
                SoundPlayer.setSoundEnabled(value == 1);

                if (value == 1) {
                    if (!silent)
                        SoundPlayer.playSoundOnce(131081);

                    // Sound and vibrate exclude each other; the recursive call sets the other one
                    // to 0 and therefore never recurses again.
                    int other = keyIndexMap[1];
                    if (other != -1)
                        setKeyState(other, 0, false);
                } else {
                    SoundPlayer.stopSound();
                }
                break;

            case 1:
                SoundPlayer.setVibrateEnabled(value == 1);

                if (value == 1) {
                    int other = keyIndexMap[0];
                    if (other != -1)
                        setKeyState(other, 0, false);

                    SoundPlayer.vibrate(1000);
                }
                break;
        }
    }

    public static final void tickState(int deltaMillis, int eventCode) {
        BaseScreen.advanceCounter();
    }

    public static final void setScreenHeight(int unused, int height) {
        GameEngine.screenHeight = height;
    }

    /**
     * Sets the initial state lazily and starts the game thread on the
     * canvas. Also seeds lastFrameTime.
     */
    public static final void startThread() {
        if (currentState == null) {
            currentState = BaseScreen.createInitialScene();
        }

        // Subtracting 1 guarantees that the first measured delta is positive.
        lastFrameTime = System.currentTimeMillis() - 1;
        gameThread = new Thread(gameCanvas);
        gameThread.start();
    }

    /** Called on hide: pauses the app unless notifications are disabled. */
    public static final void pauseGame() {
        if (!noHideNotify) {
            GameMidlet.instance.pauseApp();
        }
    }

    /** Called on show: resumes the app unless notifications are disabled. */
    public static final void resumeGame() {
        if (!noHideNotify) {
            GameMidlet.instance.startApp();
        }
    }

    /**
     * The game loop (runs on the game thread). Throttles each frame to at
     * least 20ms, skips the update when backgrounded or after an implausible
     * gap, pulls at most one event off the input queue, advances the active
     * state machine (switching states or enqueueing keys it asks to deliver),
     * requests a repaint after every pass, and handles errors by dropping to
     * an error screen.
     */
    public static final void runLoop() {
        while (true) {
            try {
                switch (phase) {
                    case 1:
                        long t1 = System.currentTimeMillis();
                        int delta = (int) (t1 - lastFrameTime);

                        if (showTickTime)
                            maxTickTime = Math.max(maxTickTime, delta);

                        // Throttle to roughly 50fps: wait until at least 20ms pass.
                        do {
                            // When the deadline has already been missed, a 5 ms sleep still yields
                            // before delta is measured again.
                            int sleepMs = delta < 20 ? 20 - delta : 5;
                            if (sleepMs > 0) {
                                try {
                                    Thread.sleep(sleepMs);
                                } catch (Exception e) {
                                }
                            }
                            t1 = System.currentTimeMillis();
                            delta = (int) (t1 - lastFrameTime);
                        } while (delta < 20);

                        lastFrameTime = t1;

                        // Skip the update when not running outside screens 30 and 32,
                        // or after a non-positive or (without suspend detection) overlong gap.
                        boolean staleFrame = false;
                        // Screens 30 and 32 keep ticking even while running is false.
                        if (!running
                                && currentState != BaseScreen.scenes[30]
                                && currentState != BaseScreen.scenes[32])
                            staleFrame = true;

                        // A gap of more than 1300 ms is dropped as implausible unless suspend
                        // detection is configured; a non-positive delta is always dropped.
                        if (!staleFrame && !(delta > 0
                                && (suspendDetectMs > 0 || delta <= 1300)))
                            staleFrame = true;

                        if (staleFrame)
                            break;

                        // Dequeue at most one pending key event.
                        int pendingKey = 0;
                        synchronized (eventQueue) {
                            if (queueHead != queueTail) {
                                pendingKey = eventQueue[queueHead];
                                queueHead = (queueHead + 1) % 8;
                            }
                        }

                        if (pendingKey != 0) {
                            if (pendingKey > 0) {
                                // Only key-down codes of 0x400 and above are kept in lastInput;
                                // key-up codes, which are negative, reach the screen as 0.
                                if (pendingKey >= 0x400)
                                    lastInput = pendingKey;
                                else
                                    lastInput = 0;
                            } else {
                                pendingKey = 0;
                                lastInput = 0;
                            }
                        }

                        // Honor app pause and long-gap suspend detection.
                        if (paused
                                || (suspendDetectMs > 0 && delta > suspendDetectMs)) {
                            // A pause or a long suspend gap is delivered to the screen as input
                            // 12; screens in mode 2 keep the paused flag set.
                            pendingKey = 12;
                            lastInput = 0;

                            if (currentState.mode != 2) {
                                paused = false;
                            }
                        }

                        progress.advance(delta);

                        Pair stateReturn = currentState
                                .update(delta, pendingKey);

                        if (stateReturn != null) {
                            Object action = stateReturn.first;

                            if (action == BaseScreen.sceneTag) {
                                setState((BaseScreen) stateReturn.second);
                            } else if (action == BaseScreen.reserveTag) {
                                synchronized (eventQueue) {
                                    // The consumed key is pushed back at the head so that the next
                                    // frame sees it again; if the buffer is full, the newest tail
                                    // entry is dropped instead.
                                    queueHead = (queueHead + 8 - 1) % 8;
                                    eventQueue[queueHead] = pendingKey;

                                    if (queueHead == queueTail) {
                                        queueTail = (queueTail + 8 - 1) % 8;
                                    }
                                }
                            } else if (action == BaseScreen.clearTag) {
                                int[] keys = (int[]) stateReturn.second;

                                for (int i = 0; i < keys.length; ++i) {
                                    enqueueKey(keys[i]);
                                }
                            }
                        }
                        break;

                    default:
                        break;
                }
                // Phase 2 allows the repaint through, and paint sets phase back to 1 in its
                // finally block so this loop can continue.
                phase = 2;
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
            } catch (Throwable error) {
                // Any failure in a frame replaces the active screen with screen 31, which shows
                // the error text.
                BaseScreen errorScreen = BaseScreen.createTextScene(31, -1,
                        error.toString(), null, -1, -1);
                setState(errorScreen);
            }

        }
    }

    /**
     * Swaps in the next state: clears the input queue and last-input, adopts
     * the state's redraw mode for the progress scroller, and makes it active.
     */
    public static final void setState(BaseScreen newState) {
        synchronized (eventQueue) {
            // Keys still queued for the old screen are discarded so that they cannot act on the
            // new one.
            queueTail = 0;
            queueHead = 0;
        }

        lastInput = 0;
        progress.setSpeed(newState.keepAlive ? 1 : 0);
        currentState = newState;
    }

    /** Canvas key press: map to an input code and enqueue as a key-down. */
    public static final void pressKey(int canvasKey) {
        int code = mapKeyCode(canvasKey);
        if (code != 0) {
            enqueueKey(code);
        }
    }

    /** Canvas key release: map to an input code and enqueue as a key-up (negated). */
    public static final void releaseKey(int canvasKey) {
        int code = mapKeyCode(canvasKey);
        if (code != 0) {
            enqueueKey(-code);
        }
    }

    /**
     * Appends an input code to the bounded input ring buffer (8 slots,
     * one slot kept empty to distinguish full from empty).
     */
    private static void enqueueKey(int code) {
        synchronized (eventQueue) {
            int next = (queueTail + 1) % 8;

            // When the ring is full the new code is dropped silently, so at most 7 events can be
            // pending.
            if (next != queueHead) {
                eventQueue[queueTail] = code;
                queueTail = (queueTail + 1) % 8;
            }
        }
    }

    /**
     * Maps raw canvas keycodes to game input bits: '0'..'9' to the digit
     * bits, '#'/'*' to 0x100000/0x80000, the configured clear key to 0x200,
     * game-action keys to directions, and the left/right soft keys to the
     * current state's soft keys (optionally swapped).
     */
    public static final int mapKeyCode(int canvasKey) {
        int gameKey = 0;

        switch (canvasKey) {
            case -7:
                gameKey = currentState.rightSoftKey;

                if (swapSoftKeys)
                    gameKey = currentState.leftSoftKey;
                if (gameKey == -1)
                    gameKey = 0;
                return gameKey;

            case -6:
                gameKey = currentState.leftSoftKey;

                if (swapSoftKeys)
                    gameKey = currentState.rightSoftKey;
                if (gameKey == -1)
                    gameKey = 0;
                return gameKey;

            default:
                gameKey = 0;

                if (canvasKey >= Canvas.KEY_NUM0 && canvasKey <= Canvas.KEY_NUM9) {
                    switch (canvasKey) {
                        case Canvas.KEY_NUM2:
                            gameKey = 0x8000;
                            break;
                        case Canvas.KEY_NUM4:
                            gameKey = 0x20000;
                            break;
                        case Canvas.KEY_NUM5:
                            gameKey = 0x4000;
                            break;
                        case Canvas.KEY_NUM6:
                            gameKey = 0x40000;
                            break;
                        case Canvas.KEY_NUM8:
                            gameKey = 0x10000;
                            break;
                        default:
                            // The remaining digits are shifted from 0x200000: '0' gives 0x200000
                            // and '9' gives 0x200000<<9. Digits 2, 4, 5, 6 and 8 are taken as
                            // directions and fire instead.
                            gameKey = 0x200000 << (canvasKey - Canvas.KEY_NUM0);
                            break;
                    }
                } else if (canvasKey == Canvas.KEY_STAR) {
                    gameKey = 0x80000;
                } else if (canvasKey == Canvas.KEY_POUND) {
                    gameKey = 0x100000;
                } else if (canvasKey == clearKeyCode) {
                    gameKey = 0x200;
                } else {
                    try {
                        // getGameAction can throw for keycodes the device does not know, which is
                        // caught below.
                        switch (gameCanvas.getGameAction(canvasKey)) {
                            case Canvas.UP:
                                gameKey = 0x8000;
                                break;
                            case Canvas.LEFT:
                                gameKey = 0x20000;
                                break;
                            case Canvas.RIGHT:
                                gameKey = 0x40000;
                                break;
                            case Canvas.DOWN:
                                gameKey = 0x10000;
                                break;
                            case Canvas.FIRE:
                                gameKey = 0x4000;
                                break;
                        }
                    } catch (IllegalArgumentException e) {
                        // Keep gameKey == 0 for unrecognized canvas keys.
                    }
                }
                return gameKey;
        }
    }

    /**
     * Canvas paint callback: the first call starts the game thread; while a
     * frame is in flight (phase 1) it is ignored. Otherwise it draws the
     * current state (into the back-buffer when double buffering), draws both
     * soft-key boxes, optional tick-time debug text, flushes the
     * back-buffer, and periodically sleeps to yield CPU.
     */
    public static final void paint(Graphics g) {
        switch (phase) {
            case 0:
                // The first paint call only starts the game thread; drawing begins once runLoop
                // sets phase to 2.
                phase = 1;
                startThread();
                return;
            case 1:
                return;
            case 2:
                try {
                    Graphics frameGraphics = null;
                    if (doubleBuffer) {
                        frameGraphics = g;
                        g = backGraphics;
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }

                    currentState.render(g);

                    drawSoftKey(g, !swapSoftKeys, currentState.leftSoftKey);
                    drawSoftKey(g, swapSoftKeys, currentState.rightSoftKey);

                    if (showTickTime) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0xFFFFFF);
                        g.drawString("max tick [" + maxTickTime + "]", 0, 0, 20);
                    }

                    if (doubleBuffer) {
                        frameGraphics.drawImage(backBuffer, 0, 0, 20);
                    }

                    ++frameCounter;

                    // Every 20th frame sleeps 10 ms so that other threads get CPU time.
                    if (frameCounter % 20 == 0) {
                        frameCounter = 0;

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Throwable e) {
                    // Swallow paint errors so the loop keeps running.
                } finally {
                    // Phase returns to 1 even when painting fails, so the game loop is never left
                    // stuck.
                    phase = 1;
                }
            default:
                return;
        }
    }

    /**
     * Draws one soft-key label box in the left or right board slot at the
     * bottom of the screen. Skipped when there is no label, for labels 18
     * and 19, and while the progress scroller is at index 2.
     */
    private static void drawSoftKey(Graphics g, boolean left, int labelId) {
        if (labelId == -1 || labelId == 18 || labelId == 19 || progress.index == 2) {
            return;
        }

        String label = StringTable.getString(labelId);
        int textWidth = font.measureWidth(label);
        int boxHeight = boardTop + 2;
        int y = screenHeight - boxHeight;
        int boxWidth = 2 + textWidth;
        int x = left ? 2 : screenWidth - (2 + boxWidth);
        int innerX = x + 1;

        // Slide the box while the progress scroller is at index 1.
        if (progress.index == 1) {
            // The box slides down by its full height as offset goes from 0 to segmentLength.
            y += (progress.offset * boxHeight) / progress.segmentLength;
        }

        if (currentState.persistent) {
            g.setColor(0);
            g.fillRect(x, y, boxWidth, boardTop);

            g.setColor(0x391D0B);
            g.fillRect(innerX, y + 1, boxWidth - 2, boardTop - 2);
        }

        font.drawString(g, label, innerX, y + 1, 20);
    }
}
