/*
 * Runs the main play screen. startGame builds the per-run state: available levels and routes, shot
 * counts, pending units, timers and the slider panel. loadImages then fetches the images and
 * tables used for drawing, and resetLevel sets up the view and the field before play. onInput is
 * the per-frame step: one of the panel, reload, recoil or fuel timers may gate input, keys become
 * firing, reloading, panel changes or route use, and then pending, field and active units move and
 * the clock advances. Units sit in pendingUnits when far from the view, in activeUnits when near,
 * plus the fixed fieldUnits array; the last two are merged by distance for drawing and hit tests.
 * onDrawItem paints the world on layer 3 and the HUD on layer 4, and onExit writes results to
 * record stores; nearly all state is static and shared by these methods.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps almost all play state in static fields so the static helpers and the screen instance share
 * it. The constructor only computes layout from the screen size.
 */
public final class GameScreen extends BaseScreen {
    /**
     * Set by the constructor. startGame and the label widgets use it as overlay owner and
     * listener, so a GameScreen must exist before startGame runs.
     */
    public static GameScreen instance;
    /**
     * True after startGame and unloadImages, false after loadImages. onEnter calls loadImages only
     * while it is set.
     */
    private static boolean loading;
    public static int tutorialStage;
    public static int score;
    public static boolean tier2Unlocked;
    public static boolean tier3Unlocked;
    public static boolean tier4Unlocked;
    public static String statusText;
    /**
     * setLevelScore reads this at index level - 1 to decide whether the level-up text gets the
     * extra string for that level.
     */
    public static boolean[] levelEnabled = new boolean[]{true, true, true, true, true, true};
    /**
     * Score needed for each level. setLevelScore counts how many of these the score reaches, so a
     * score of 3500 meets 460 and 3470 and gives level 2.
     */
    public static final int[] levelThresholds = new int[]{460, 3470, 7250, 21100, 40030, 124500};
    public static int currentLevel;
    public static int[] statValues;
    public static int[] pointsBase;
    /**
     * Points paid for each level passed. Rising from level 0 to level 2 adds 10 + 6 = 16 to
     * pointsBase[0].
     */
    public static final int[] levelRewards = new int[]{10, 6, 6, 6, 6, 6};
    public static int gameMode;
    public static int location;
    public static int phase;
    public static int laneIndex;
    public static int elapsedTime;
    public static String timeText;
    public static int endState;
    /**
     * updateField clears hoveredUnit before the ticks and compares it with selectedUnit
     * afterwards; a change rebuilds infoText.
     */
    public static Drone selectedUnit;
    public static Drone hoveredUnit;
    public static Scroller infoTimer;
    public static String infoText;
    public static int seed;
    private static Scroller spawnTimer;
    private static int spawnSide;
    private static int spawnCount;
    private static Scroller burstTimer;
    public static Drone[] deliveredUnits;
    public static int deliveredCount;
    public static int bonusStep;
    public static int[][] deliveredStats;
    public static Scroller comboTimer;
    public static int crashCount;
    public static int chainCount;
    public static int rareCount;
    public static int bigCount;
    public static int finalScore;
    public static boolean newRecord;
    public static Widget leftLabel;
    public static Widget rightLabel;
    public static int controlMode;
    public static int levelIndex;
    public static boolean[] defaultLevelEnabled;
    public static boolean[] levelAvailable;
    public static int[] levelShots;
    public static Scroller outOfAmmoTimer;
    public static int[][] levelData;
    public static int[] maxLevelsEnabled;
    public static boolean hasExtraSlot;
    public static int maxShots;
    public static boolean hasShield;
    public static int levelNameId;
    public static int[] levelNameIds;
    public static byte[][] pathData;
    public static int routeIndex;
    public static boolean[] routeAvailable;
    public static boolean[] routeEnabled;
    public static int[][] routeStats;
    public static int[] maxRoutesEnabled;
    public static int[] cooldowns;
    public static boolean[] alertFlags;
    public static int[] routeNameIds;
    public static int[] routeLevels;
    public static int screenWidth;
    public static int centerX;
    public static int screenHeight;
    public static int centerY;
    public static int bottomY;
    public static int floorY;
    public static int topY;
    public static int lowerY;
    public static int middleY;
    public static int bottomOffset;
    public static int sliderRange;
    public static int sliderMin;
    public static int sliderMid;
    public static int lowerBarY;
    public static int flashImageWidth;
    public static int viewX;
    public static int viewY;
    public static int angle;
    public static int digitHeight;
    public static int digitWidth;
    public static int digitSlack;
    public static int separatorOffset;
    public static int statusBarY;
    public static int headingFrameWidth;
    public static int headingViewWidth;
    public static int headingStripWidth;
    public static int iconBottomY;
    public static int bonusY;
    public static int bonusWidth;
    public static int cornerWidth;
    /**
     * One value per location 0 to 2. onEnter writes it into the third entry of normalAnim's offset
     * row after setOffsets has run.
     */
    private static short[] topLayerY = new short[]{116, 109, 148};
    public static Image backgroundImage;
    public static Scroller scrollTimer;
    public static Object[] normalAnim;
    public static Object[] doubledAnim;
    /**
     * Offsets handed to TileAnimation.setOffsets. onEnter copies phase into slot 1 just before.
     */
    public static int[] animState = new int[3];
    /**
     * Built in spawnField in order of rising distance. drawUnits and fireAt rely on that order
     * when they merge it with activeUnits.
     */
    public static Drone[] fieldUnits;
    /**
     * Kept sorted by rising distance through applyUnitAction(1), which runs every mode 0 and mode
     * 1 frame.
     */
    public static Vector activeUnits;
    /**
     * Units too far from the view to be active. In mode 0 they move every frame and become active
     * within 256000 of viewX and viewY.
     */
    public static Vector pendingUnits;
    /**
     * 0 is the plain view. The fire key in level mode opens 1, or 2 when the level has the extra
     * slot. Key 2097152 in mode 0 toggles 3. States 2 and 3 draw the world through a clipped
     * window around activeIcon.
     */
    private static int uiState;
    /**
     * Animates the slider between panelFrom and panelTo over 400 ms whenever uiState changes. Keys
     * and the world are held while it runs.
     */
    private static Scroller panelTimer;
    private static int panelFrom;
    private static int panelTo;
    public static Scroller flashTimer;
    private static Scroller reloadTimer;
    /**
     * Set when a reload is asked for while a panel is open. The panel is closed first, the reload
     * starts once input is accepted again in state 0, and after the last shot is back the flag is
     * replayed as key 16384.
     */
    private static boolean pendingFire;
    /**
     * currentAngle covers 6500 units per turn, and angle is the same value scaled to 4096.
     * savedAngle and savedSlider are the bases that applyJitter wobbles around.
     */
    private static int currentAngle;
    private static int savedAngle;
    public static boolean angleChanged;
    /**
     * Slider position from 0 to 2699 when clamped; setSlider maps it to sliderPanel.offsetY.
     */
    private static int currentSlider;
    private static int slideOutOffset;
    private static int slideInOffset;
    private static int sliderBase;
    private static int savedSlider;
    private static int jitterX;
    private static int jitterY;
    private static Scroller slideTimer;
    private static Scroller fuelTimer;
    private static Scroller fadeTimer;
    public static boolean doubled;
    public static boolean redrawNeeded;
    /**
     * Filled once by loadSinTables. pointCount is the length of both tables and the number of
     * jitter steps in one slide cycle.
     */
    private static int[] sinTable;
    private static int[] cosTable;
    private static int pointCount;
    public static Widget sliderPanel;
    public static int cornerFrameHeight;
    public static int cornerX;
    public static int iconX;
    public static int slotX;
    public static int slotY;
    public static int iconRight;
    public static int fireWidth;
    public static int fireHeight;
    public static int fireY;
    private static Image fireIcon;
    private static Image iceIcon;
    public static TileData[] sprites;
    private static Image activeIcon;
    /**
     * Window set when entering state 2 or 3: the size of activeIcon, centred on the screen.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static Widget statusLabel;
    /**
     * Code of the message on the status label, or 0 for none or free text. onSelectionChanged uses
     * codes 169 to 171 to step the tutorial.
     */
    public static int messageCode;
    public static int scrollSpeed;

    /**
     * Derives the vertical layout from the screen height. With a height of 320: floorY 224, topY
     * 80, lowerY 304 and middleY 192, giving sliderRange 224, sliderMin -144 and sliderMid -32.
     */
    public GameScreen() {
        super(30, null, -1, 12, 14);
        instance = this;
        screenWidth = GameEngine.screenWidth;
        centerX = GameEngine.screenWidth / 2;
        screenHeight = GameEngine.screenHeight;
        centerY = screenHeight / 2 + 1;
        bottomY = screenHeight - 1;
        floorY = 7 * screenHeight / 10;
        topY = 1 * screenHeight / 4;
        lowerY = 19 * screenHeight / 20;
        middleY = 6 * screenHeight / 10;
        bottomOffset = screenHeight - floorY;
        sliderRange = lowerY - topY;
        sliderMin = topY - floorY;
        sliderMid = middleY - floorY;
        // setSlider maps a value to offsetY = sliderMin + value * sliderRange / 2700.
        // slideOutOffset is the value where offsetY is near 0; with the numbers above, 1735 gives
        // -1. slideInOffset is the value where offsetY equals sliderMid; 1350 gives -32.
        slideOutOffset = -sliderMin * 2700 / sliderRange;
        slideInOffset = (sliderMid - sliderMin) * 2700 / sliderRange;
    }

    /**
     * Must run before loadImages and resetLevel, which use the levelData rows, sprites, timers and
     * sliderPanel prepared here.
     */
    public static final void startGame() {
        loading = true;
        System.gc();
        seed = GeomUtil.randomAngle();
        // 1625 of 6500 is a quarter turn, so angle becomes 1024.
        setAngle(1625, false, false);
        int i;
        // Mode 0 shares the saved level and route arrays themselves. Mode 1 allows only level 2
        // and no route.
        if (gameMode == 0) {
            levelAvailable = defaultLevelEnabled;
            routeEnabled = routeAvailable;
        } else {
            levelAvailable = new boolean[6];
            levelAvailable[2] = true;
            routeEnabled = new boolean[5];
        }

        // Icon resources 17 + i and 24 + i are released for levels and routes that cannot be
        // picked; the HUD draws these ids only for the selected level or route.
        for (i = 0; i < 6; ++i) {
            if (!levelAvailable[i]) {
                ResourceLoader.unload(1, 17 + i);
            }
        }

        for (i = 0; i < 5; ++i) {
            if (!routeEnabled[i]) {
                ResourceLoader.unload(1, 24 + i);
            }
        }

        levelShots = new int[6];

        for (i = 0; i < 6; ++i) {
            // Each level begins with the number of shots stored in row 6 of levelData, which is
            // also the maximum read in selectLevel.
            levelShots[i] = levelData[6][i];
        }

        ResourceLoader.loadImages(null, 30, 2, 0, false);
        Image numbersimage = ResourceLoader.getImage(30);
        int stripWidth = numbersimage.getWidth();
        digitHeight = numbersimage.getHeight();
        // The digit strip holds ten equal digits followed by a narrower separator. With a width of
        // 105, digitWidth is 10, digitSlack 5 and separatorOffset 100.
        digitWidth = stripWidth / 10;
        digitSlack = stripWidth - 10 * digitWidth;
        separatorOffset = stripWidth - digitSlack;
        statusBarY = 2 + ResourceLoader.getImage(31).getHeight();
        ResourceLoader.loadImages(null, 32, 2, 0, false);
        Image cornerimage = ResourceLoader.getImage(32);
        cornerWidth = cornerimage.getWidth();
        // Image 32 is a vertical strip of 8 compass frames of equal height, which drawCompass
        // picks from.
        cornerFrameHeight = cornerimage.getHeight() / 8;
        cornerX = screenWidth - 2 - cornerWidth;
        if (gameMode == 1) {
            phase = 0;
        }

        endState = 0;
        // Loaded only when sprites is null; no code here sets it back to null, so later runs keep
        // the first run's sprites.
        if (sprites == null) {
            FrameLoader.loadFrames(ResourceLoader.getDataStream(5, 8));
            sprites = FrameLoader.loadSprites(0, location == 0 ? 0 : 1 + location, Drone.slotScales);
        }

        (Drone.enabledNormal = new boolean[FrameLoader.frameCount])[0] = true;
        Drone.enabledNormal[1] = true;
        Drone.enabledNormal[4] = location == 0;
        Drone.enabledNormal[3] = location == 1;
        Drone.enabledNormal[2] = location == 2;
        (Drone.enabledSpecial = new boolean[FrameLoader.frameCount])[0] = true;
        Drone.enabledSpecial[1] = false;
        Drone.enabledSpecial[4] = location == 0;
        Drone.enabledSpecial[3] = location == 1;
        Drone.enabledSpecial[2] = location == 2;
        pendingUnits = new Vector<>();
        int unitLevel;
        int roll;
        // Mode 0 starts with 10 pending units. Mode 1 spawns its units later through spawnTimer.
        if (gameMode == 0) {
            for (i = 0; i < 10; ++i) {
                unitLevel = -1;
                roll = RandomUtil.nextRandom(100);
                int[] chances;
                int cumulative = 0;

                // pick a unit level from the cumulative percentage table of the current level
                for (chances = Drone.levelTable[currentLevel]; cumulative <= roll; cumulative += chances[unitLevel]) {
                    ++unitLevel;
                }

                spawnUnit(unitLevel);
            }
        }

        activeUnits = new Vector<>();
        if (gameMode == 0) {
            deliveredUnits = new Drone[3];
            deliveredCount = 0;
            bonusStep = 0;
        } else {
            chainCount = 0;
            crashCount = 0;
            rareCount = 0;
            bigCount = 0;
        }

        // Full-screen overlay whose offsetY is the value setSlider moves; onDrawItem draws through
        // it.
        sliderPanel = (new Widget()).setSize(screenWidth, screenHeight, -1);
        sliderPanel.ownerScene = 30;

        instance.overlay = sliderPanel;
        // Of these timers, only infoTimer and spawnTimer get the screen as their last argument.
        // onSelectionChanged tests exactly those two, besides the label scrollers.
        panelTimer = new Scroller(new int[]{400}, 0, false, null);
        reloadTimer = new Scroller(new int[]{300}, 0, false, null);
        comboTimer = new Scroller(new int[]{800, 300, 200, 300, 200, 1500}, 1, false, null);
        outOfAmmoTimer = new Scroller(new int[]{2000}, 0, false, null);
        fadeTimer = new Scroller(new int[]{800}, 0, false, null);
        slideTimer = new Scroller(new int[]{700, 700, 700, 700}, 1, true, null);
        // Fuel capacity grows with statValues[3]; a stat of 4 gives 3000 + 2000 = 5000.
        fuelTimer = new Scroller(new int[]{3000 + 500 * statValues[3]}, 0, false, null);
        scrollTimer = new Scroller(new int[]{10000}, 1, true, null);
        infoTimer = new Scroller(new int[]{200}, 1, true, instance);
        flashTimer = new Scroller(new int[]{1000, 1000}, 0, false, null);
        spawnTimer = new Scroller(new int[]{2000}, 0, true, instance);
        burstTimer = new Scroller(new int[]{500}, 1, true, null);
        tutorialStage = 0;
        // The mode 0 clock counts up from 0. The mode 1 clock counts down from 60000 and starts
        // the tutorial at stage 3.
        if (gameMode == 0) {
            setElapsed(0, true);
        } else {
            setElapsed(60000, true);
            tutorialStage = 3;
        }

        cooldowns = new int[5];
        alertFlags = new boolean[5];
        // Both indexes start at -1 so the search for the next entry begins at index 0. selectRoute
        // runs before selectLevel, so controlMode always ends at 0 after startGame.
        routeIndex = -1;
        selectRoute(true, false);
        levelIndex = -1;
        selectLevel(true, false);
    }

    /**
     * Counterpart of startGame: drops the unit lists and resources 30 to 33 loaded there.
     */
    public static final void unloadLevel() {
        pendingUnits = null;
        activeUnits = null;
        ResourceLoader.unloadRange(1, 30, 2);
        ResourceLoader.unloadRange(1, 32, 2);
    }

    /**
     * Counterpart of unloadImages. Image ids step by 27 per location. statusLabel is placed from
     * statusBarY and other layout values that startGame computes, so startGame must come first.
     */
    public static final void loadImages() {
        loading = false;
        backgroundImage = DrawUtil.takeImage(63 + location * 27);
        advanceCounter();
        int[] normalids = new int[]{64 + location * 27, 65 + location * 27, 73 + location * 27};
        int[] normalRows = new int[]{1, 2, 1};
        int[] normalColumns = new int[]{1, 4, 4};
        boolean[] normalflags = new boolean[]{false, false, location == 0};
        normalAnim = TileAnimation.build(normalids, normalRows, null, normalColumns, normalflags);
        advanceCounter();
        int[] doubledids = new int[]{77 + location * 27, 78 + location * 27};
        int[] doubledRows = new int[]{1, 1};
        int[] doubledColumns = new int[]{1, 1};
        boolean[] doubledflags = new boolean[]{false, false};
        doubledAnim = TileAnimation.build(doubledids, doubledRows, new int[]{0, 0}, doubledColumns, doubledflags);
        advanceCounter();
        fireIcon = DrawUtil.takeImage(9);
        advanceCounter();
        iceIcon = DrawUtil.takeImage(10);
        advanceCounter();
        // Height that the black bars in onDrawItem reach while a panel slides.
        lowerBarY = (screenHeight - fireIcon.getHeight()) / 2 + 8;
        ResourceLoader.getImage(16);
        ResourceLoader.getImage(15);
        advanceCounter();
        ResourceLoader.loadImages(null, 34, 2, 0, false);
        Image headingFrame = ResourceLoader.getImage(35);
        headingFrameWidth = headingFrame.getWidth();
        headingViewWidth = headingFrameWidth - 2;
        headingStripWidth = ResourceLoader.getImage(34).getWidth();
        iconBottomY = 2 + headingFrame.getHeight();
        advanceCounter();
        ResourceLoader.loadImages(null, 36, 4, 0, false);
        // Level slot icons start 2 pixels right of icon 23, which is drawn at x 2; slotX adds 3
        // more for the first shot icon.
        iconX = 2 + ResourceLoader.getImage(23).getWidth() + 2;
        slotX = iconX + 3;
        Image slotimage = ResourceLoader.getImage(36);
        // Shot icons are drawn with their vertical centre on slotY, halfway up image 36 resting 2
        // pixels above the bottom.
        slotY = screenHeight - 2 - slotimage.getHeight() / 2;
        iconRight = iconX + slotimage.getWidth();
        advanceCounter();
        ResourceLoader.getImage(40);
        flashImageWidth = ResourceLoader.getImage(40).getWidth();
        advanceCounter();
        Image fireimage = ResourceLoader.getImage(41);
        fireWidth = fireimage.getWidth() + 2;
        fireHeight = fireimage.getHeight() + 2;
        fireY = statusBarY + 8;
        advanceCounter();
        ResourceLoader.loadImages(null, 42, 2, 0, false);
        bonusY = iconBottomY + 2;
        bonusWidth = ResourceLoader.getImage(42).getWidth();
        ResourceLoader.loadImages(null, 44, 2, 0, false);
        advanceCounter();
        // Sits just above icon 23 at the bottom, with the two name labels to its right on the
        // bottom line.
        statusLabel = (new Widget()).initLabel("", BaseScreen.textStyle, screenWidth, 2, instance);
        statusLabel.offsetY = bottomY - (2 + ResourceLoader.getImage(23).getHeight() + 1 + statusLabel.height);
        int labelwidth = screenWidth - iconRight - 6;
        leftLabel = (new Widget()).initLabel("", BaseScreen.textStyle, labelwidth, 0, instance);
        leftLabel.offsetX = iconRight + 3;
        leftLabel.offsetY = bottomY - leftLabel.height;
        int routeiconright = 2 + ResourceLoader.getImage(29).getWidth();
        labelwidth = screenWidth - routeiconright - 6;
        rightLabel = (new Widget()).initLabel("", BaseScreen.textStyle, labelwidth, 0, instance);
        rightLabel.offsetX = routeiconright + 3;
        rightLabel.offsetY = bottomY - leftLabel.height;
        advanceCounter();
        // The sine tables and path data are read only here; unloadImages drops them again.
        loadSinTables();
        advanceCounter();
        loadPathData();
        advanceCounter();
        Drone.loadImages();
        advanceCounter();
    }

    /**
     * Sets loading so the next onEnter calls loadImages again. Resources 30 to 33 from startGame
     * are left to unloadLevel.
     */
    public static final void unloadImages() {
        loading = true;
        backgroundImage = null;
        doubledAnim = null;
        normalAnim = null;
        fireIcon = null;
        iceIcon = null;
        ResourceLoader.unload(1, 16);
        ResourceLoader.unload(1, 15);
        ResourceLoader.unloadRange(1, 34, 2);
        ResourceLoader.unloadRange(1, 36, 4);
        ResourceLoader.unload(1, 40);
        ResourceLoader.unload(1, 41);
        ResourceLoader.unloadRange(1, 42, 2);
        ResourceLoader.unloadRange(1, 44, 2);
        sinTable = null;
        cosTable = null;
        pathData = null;
        Drone.unloadImages();
    }

    /**
     * Runs each time play is entered from state 32, 40 or 65. It clears the message, returns to
     * state 0, idles the timers, empties the route cooldowns, moves the slider out, resets the
     * angle to 1625 and builds a new field.
     */
    public static final void resetLevel() {
        clearMessage();
        messageCode = 0;
        scrollSpeed = 1;
        TileAnimation.shuffle(normalAnim);
        TileAnimation.shuffle(doubledAnim);
        pendingFire = false;
        uiState = 0;
        panelTimer.reset(1, -1, 0);
        reloadTimer.setSpeed(0);
        fadeTimer.setSpeed(0);
        slideTimer.setSpeed(1);
        comboTimer.setSpeed(0);
        fuelTimer.reset(-1, 1, 0);
        outOfAmmoTimer.setSpeed(0);
        flashTimer.setSpeed(1);
        if (gameMode == 1) {
            spawnTimer.setSpeed(0);
            // Maps a random 0 or 1 to -1 or 1, the side from which the first mode 1 unit comes.
            spawnSide = 2 * RandomUtil.nextRandom(2) - 1;
        }

        for (int slotIndex = 0; slotIndex < 5; ++slotIndex) {
            cooldowns[slotIndex] = 0;
        }

        // Starts with the panel slid out, offsetY near 0.
        setSlider(slideOutOffset, true, false);
        setDoubled(false);
        setAngle(1625, true, false);
        spawnField();
    }

    /**
     * Caught active units are delivered and the rest go back to pending, so the lists stay
     * consistent while the screen is away.
     */
    public static final void clearField() {
        fieldUnits = null;
        applyUnitAction(2, 0);
        activeIcon = null;
    }

    /**
     * startGame runs only for states 40 and 65. Images are then loaded if needed before the
     * animation offsets are set, and resetLevel runs last for states 32, 40 and 65.
     */
    public final void onEnter(int state, Pair pair) {
        System.gc();
        super.onEnter(state, pair);
        if (state == 40 || state == 65) {
            startGame();
        }

        animState[1] = phase;
        if (loading) {
            loadImages();
        }

        TileAnimation.setOffsets(normalAnim, animState);
        ((int[]) normalAnim[2])[2] = topLayerY[location];

        if (state == 32 || state == 40 || state == 65) {
            resetLevel();
        }

    }

    /**
     * State 32 clears only the field and state 33 keeps everything. Any other state tears down
     * images and lists and records the results.
     */
    public final void onExit(int state, Pair pair) {
        super.onExit(state, pair);
        if (state == 32) {
            clearField();
        } else if (state != 33) {
            clearField();
            GameScene.releaseAssets();
            unloadImages();
            unloadLevel();
            int[][] storedscores;
            int i;
            if (gameMode == 0) {
                i = 0;

                // Scores of the delivered units are added on top of score before setLevelScore
                // saves it.
                for (int i2 = 0; i2 < deliveredCount; ++i2) {
                    i += deliveredUnits[i2].score;
                }

                setLevelScore(score + i, true);
                RecordStoreTable.openStore(4);
                storedscores = RecordStoreTable.readIntTable(4);
                i = 0;
                // One row per delivered unit, each merged into stored table 4 by insertByScore.
                deliveredStats = new int[deliveredCount][statMax];

                int[] unitStats;
                for (int i3 = 0; i3 < deliveredCount; ++i3) {
                    Drone unit = deliveredUnits[i3];
                    unitStats = deliveredStats[i3];
                    unitStats[statLevel] = unit.score;
                    unitStats[statRank] = unit.trophyWeight;
                    unitStats[statKind] = unit.weapon;
                    unitStats[statCost] = unit.power;
                    unitStats[statGroup] = unit.location;
                    unitStats[statSubgroup] = unit.team;
                    // After the loop i holds the location of the last delivered unit, or 0 when
                    // none were delivered. Store 5's counter at that index grows by
                    // deliveredCount.
                    i = unit.location;
                    insertByScore(storedscores, unitStats);
                }

                deliveredUnits = null;
                RecordStoreTable.writeIntTable(4, storedscores);
                RecordStoreTable.closeStore(4);
                RecordStoreTable.openStore(5);
                RecordStoreTable.writeInt(5, i, 0, RecordStoreTable.readInt(5, i, 0) + deliveredCount);
                RecordStoreTable.closeStore(5);
            } else {
                newRecord = false;
                // Challenge score: for example, 4 chains, 1 rare and 2 big units give 200 + 250 +
                // 200 = 650. It is saved only when it beats the best score for this location.
                finalScore = chainCount * 50 + rareCount * 250 + bigCount * 100;
                RecordStoreTable.openStore(6);
                int bestScore = RecordStoreTable.readInt(6, location, 0);
                if (finalScore > bestScore) {
                    newRecord = true;
                    RecordStoreTable.writeInt(6, location, 0, finalScore);
                }

                RecordStoreTable.closeStore(6);
            }

        }
    }

    /**
     * Leaves for scene 27 after a mode 0 run and scene 42 after a mode 1 run.
     */
    public static final Pair endTransition(int state) {
        return BaseScreen.openScene(state, gameMode == 0 ? 27 : 42, 0, false);
    }

    /**
     * Keys 12 and 512, and key 14 in mode 1 while in state 0, leave at once for state 33.
     * Otherwise the frame runs in order: gating timers, key handling, angle and slider movement,
     * the panel change, then labels, timers and units unless a panel is still sliding, and finally
     * the end check.
     */
    public final Pair onInput(int elapsed, int keys, Pair pair) {
        if (keys != 12 && keys != 512 && (keys != 14 || gameMode != 1 || uiState != 0)) {
            redrawNeeded = false;
            angleChanged = false;
            boolean sliderMoved = false;
            boolean angleMoved = false;
            boolean slideRestarted = false;
            int panelBusy = 0;
            int acceptInput = 1;
            int reloading = 0;
            int endBoost = 0;
            // At most one gating timer is serviced per frame, in the order panel, reload, recoil,
            // fuel. The first three block keys; the fuel timer does not.
            if (panelTimer.rate != 0) {
                acceptInput = 0;
            } else if (reloadTimer.rate != 0) {
                reloadTimer.advance(elapsed);
                acceptInput = 0;
                reloading = 1;
                if (reloadTimer.rate == 0) {
                    // Each completed reload step gives one shot back and starts another step,
                    // until maxShots is reached. A fire request queued during the reload is then
                    // replayed as key 16384.
                    levelShots[levelIndex]++;
                    if (levelShots[levelIndex] < maxShots) {
                        if (levelNameId != 129 && levelNameId != 130) {
                            SoundPlayer.playSoundOnce(131081);
                        }
                        reloadTimer.setSpeed(1);
                    } else if (pendingFire) {
                        pendingFire = false;
                        acceptInput = 1;
                        keys = 16384;
                        if (levelNameId != 129 && levelNameId != 130) {
                            SoundPlayer.playSoundOnce(131077);
                        }
                    }
                }
            } else if (fadeTimer.rate != 0) {
                // While the recoil runs, both the slider and the angle count as moved, so
                // updateSlide rebuilds its jitter bases from the new position.
                updateRecoil(elapsed);
                sliderMoved = true;
                angleMoved = true;
                acceptInput = 0;
            } else if (fuelTimer.rate != 0) {
                int direction = fuelTimer.direction;
                fuelTimer.advance(elapsed);
                // The boost has run out when the timer stops while draining. The boost then ends
                // and the slide motion restarts.
                if (fuelTimer.rate == 0 && direction < 0) {
                    endBoost = 1;
                    slideTimer.setSpeed(1);
                    slideRestarted = true;
                }
            }
            int nextState = -1;
            if (acceptInput != 0) {
                if (pendingFire) {
                    // A postponed reload request is replayed as 268435456. That value falls inside the
                    // 0x50000000 mask below, so it leads to the reload branch.
                    keys = 268435456;
                }
                // In state 3 this key flips the tracked flag of the unit under the view.
                if (keys == 524288 && uiState == 3 && selectedUnit != null) {
                    selectedUnit.tracked = !selectedUnit.tracked;
                }
                // Toggles between state 3 and state 0, only in mode 0.
                if (keys == 2097152 && gameMode == 0) {
                    nextState = uiState == 3 ? 0 : 3;
                }
                // In state 0 and state 3 the key opens the level panel in level mode or uses the
                // route in route mode. In states 1 and 2 it fires.
                if (keys == 16384) {
                    if (uiState == 0) {
                        if (controlMode == 0) {
                            nextState = hasExtraSlot ? 2 : 1;
                        } else {
                            useRoute();
                        }
                    } else if (uiState != 2 && uiState != 1) {
                        if (uiState == 3) {
                            if (controlMode == 1) {
                                useRoute();
                            } else {
                                nextState = hasExtraSlot ? 2 : 1;
                            }
                        }
                    } else {
                        endBoost = 1;
                        // With no shots left, firing becomes a reload request, which the mask test
                        // that follows then handles.
                        if (levelShots[levelIndex] > 0) {
                            levelShots[levelIndex]--;
                            if (levelShots[levelIndex] == 0) {
                                outOfAmmoTimer.setSpeed(1);
                            }
                            // angleToScreenX(angle) has a zero difference, so x is centerX. y is
                            // centerY minus the panel offset, so the hit point follows the slider.
                            // The slider base is kept for the recoil that fadeTimer now drives.
                            fireAt(angleToScreenX(angle), centerY - sliderPanel.offsetY);
                            sliderBase = currentSlider;
                            fadeTimer.setSpeed(1);
                        } else {
                            keys = 268435456;
                        }
                    }
                }
                // Reload requests (keys 7 and 9) match this mask. They start a reload only in level
                // control mode while shots are missing.
                if ((keys & 0x50000000) != 0 && controlMode == 0 && levelShots[levelIndex] < maxShots) {
                    // A reload in state 0 scares active units nearer than 51200 unless the level
                    // has a shield, and it hides the out-of-ammo notice.
                    if (uiState == 0) {
                        if (!hasShield) {
                            applyUnitAction(4, 0);
                        }
                        outOfAmmoTimer.setSpeed(0);
                        reloadTimer.setSpeed(1);
                        if (levelNameId != 129 && levelNameId != 130) {
                            SoundPlayer.playSoundOnce(131081);
                        }
                    } else {
                        endBoost = 1;
                        pendingFire = true;
                        keys = 14;
                    }
                }
                if (keys == 14) {
                    if (uiState == 0) {
                        // In state 0 of mode 0, key 14 delivers caught units and leaves for state
                        // 32 unless the run has already ended.
                        if (gameMode == 0) {
                            applyUnitAction(5, 0);
                            if (endState == 0) {
                                return navigate(32, 0, false);
                            }
                        }
                    } else {
                        endBoost = 1;
                        nextState = 0;
                    }
                }
                // Keys 1 and 3, only in the fire panel of mode 0: while refilling, the boost starts
                // only with more than 1500 ms of fuel stored; a running boost stops and refills.
                if ((keys & 0x1400000) != 0 && gameMode == 0 && uiState == 2) {
                    if (fuelTimer.direction > 0) {
                        if (fuelTimer.position > 1500) {
                            fuelTimer.reverse(1);
                            SoundPlayer.playSoundOnce(131079);
                            slideTimer.setSpeed(1);
                            slideRestarted = true;
                        }
                    } else {
                        fuelTimer.reverse(1);
                    }
                }
            }
            // Aiming still moves while reloading, though keys are ignored.
            if (acceptInput != 0 || reloading != 0) {
                if (uiState == 0) {
                    int newAngle = currentAngle;
                    // In state 0 the angle moves by one unit per unit of elapsed, so a full turn
                    // of 6500 takes 6500 of elapsed time.
                    switch (GameEngine.lastInput & 0x78000) {
                        case 131072:
                            newAngle += elapsed;
                            break;
                        case 262144:
                            newAngle -= elapsed;
                            break;
                        default:
                            break;
                    }
                    if (newAngle != currentAngle) {
                        setAngle(newAngle, true, true);
                    }
                    if (acceptInput != 0) {
                        if ((keys & 0x8000) != 0) {
                            selectLevel(controlMode == 0, true);
                        } else if ((keys & 0x10000) != 0) {
                            selectRoute(controlMode == 1, true);
                        }
                    }
                } else {
                    // During the first 100 of a hold the step is quartered, with a floor of 1; 40
                    // elapsed gives 10.
                    int step = elapsed;
                    if (0 != (GameEngine.lastInput & 0x78000)) {
                        // move slowly during the first moments of a key hold
                        if (BaseScreen.holdTime < 100) {
                            step = Math.max(1, elapsed >> 2);
                        }
                        BaseScreen.holdTime += elapsed;
                    } else {
                        BaseScreen.holdTime = 0;
                    }
                    int newAngle = currentAngle;
                    int newSlider = currentSlider;
                    // Turning runs at 46 per 100 of step, or 18 during a boost. A step of 10 turns
                    // by 4, or by 1 while boosting.
                    int turnRate = uiState == 2 && fuelTimer.direction < 0 && fuelTimer.rate > 0 ? 18 : 46;
                    switch (GameEngine.lastInput & 0x78000) {
                        case 32768:
                            newSlider += step;
                            break;
                        case 65536:
                            newSlider -= step;
                            break;
                        case 131072:
                            newAngle += turnRate * step / 100;
                            break;
                        case 262144:
                            newAngle -= turnRate * step / 100;
                            break;
                        default:
                            break;
                    }
                    if (newAngle != currentAngle) {
                        angleMoved = true;
                        setAngle(newAngle, true, true);
                    }
                    if (newSlider != currentSlider) {
                        sliderMoved = true;
                        setSlider(newSlider, true, true);
                    }
                }
            }
            // Firing or leaving a panel cuts a running boost short.
            if (endBoost != 0 && fuelTimer.direction == -1) {
                fuelTimer.reverse(2);
            }
            int extraTime = 0;
            // uiState changes at once, and the slider then moves from panelFrom to panelTo. Going
            // from 0 to 1 slides in from slideOutOffset, and going to 0 slides out.
            if (nextState != -1) {
                panelTimer.setSpeed(1);
                int instant = 1;
                panelFrom = currentSlider;
                panelTo = currentSlider;
                if (nextState == 0) {
                    panelTo = slideOutOffset;
                    instant = uiState != 1 ? 1 : 0;
                } else if (uiState == 0) {
                    instant = nextState != 1 ? 1 : 0;
                    panelFrom = slideOutOffset;
                    panelTo = slideInOffset;
                }
                // extraTime of 400 lets the 400 ms panel timer finish in this same frame, making
                // the change instant. Only 0 to 1 and 1 to 0 are animated.
                if (instant != 0) {
                    extraTime = 400;
                }
                if (nextState == 2 || nextState == 3) {
                    activeIcon = nextState == 2 ? fireIcon : iceIcon;
                    clipWidth = activeIcon.getWidth();
                    clipHeight = activeIcon.getHeight();
                    clipX = (screenWidth - clipWidth) / 2;
                    clipY = (screenHeight - clipHeight) / 2;
                }
                uiState = nextState;
            }
            if (panelTimer.rate != 0) {
                panelTimer.advance(elapsed + extraTime);
                int finished = panelTimer.rate == 0 ? 1 : 0;
                // Linear interpolation: from 1735 to 1350 at offset 200 of 400 gives 1735 - 192 =
                // 1543.
                setSlider(panelFrom + panelTimer.offset * (panelTo - panelFrom) / panelTimer.segmentLength, true, false);
                if (finished != 0) {
                    clearMessage();
                    // nextState still holds 2 or 3 here when one was chosen, because those changes
                    // are always instant.
                    setDoubled(nextState == 2 || nextState == 3);
                    slideRestarted = true;
                } else {
                    panelBusy = 1;
                }
            }
            // While the panel is still sliding, labels, timers, units and the clock are all held.
            if (panelBusy == 0) {
                statusLabel.handleInput(elapsed * scrollSpeed, 0);
                leftLabel.handleInput(2 * elapsed, 0);
                rightLabel.handleInput(2 * elapsed, 0);
                scrollTimer.advance(elapsed);
                if (outOfAmmoTimer.rate != 0) {
                    outOfAmmoTimer.advance(elapsed);
                }
                if (gameMode == 0) {
                    flashTimer.advance(elapsed);
                    infoTimer.advance(elapsed);
                    if (uiState == 2) {
                        updateSlide(elapsed, slideRestarted, sliderMoved, angleMoved);
                    }
                    if (comboTimer.rate != 0) {
                        comboTimer.advance(elapsed);
                    }
                    // Route cooldowns count down only in mode 0.
                    updateCooldowns(elapsed);
                    // The order matters: pending units move first, then the field is updated, then
                    // pending units within 256000 of the view become active, distant active units
                    // go back to the pending list, and finally the active list is re-sorted by distance.
                    applyPendingAction(0, null, elapsed);
                    updateField(elapsed);
                    applyPendingAction(1, null, 0);
                    applyUnitAction(3, 0);
                    applyUnitAction(1, 0);
                    advanceClock(elapsed);
                } else {
                    // Mode 1 has no pending list in play: active units that reach 256000 are
                    // dropped, and new ones come from spawnTimer.
                    updateField(elapsed);
                    applyUnitAction(6, 0);
                    applyUnitAction(1, 0);
                    spawnTimer.advance(elapsed);
                    burstTimer.advance(elapsed);
                    // The clock runs only after the tutorial. Stage 3 shows message 169, stage 2
                    // shows 170 and stage 1 shows 171, at double scroll speed.
                    if (tutorialStage == 0) {
                        advanceClock(elapsed);
                    } else if (messageCode == 0) {
                        showMessageCode(169 + (3 - tutorialStage));
                        scrollSpeed = 2;
                    }
                }
            }
            return checkEnd(30);
        }
        return navigate(33, 0, true);
    }

    /**
     * Returns a transition once endState is 1, after three deliveries, or 2, after the clock runs
     * out; otherwise null keeps the screen.
     */
    public static final Pair checkEnd(int state) {
        if (endState != 0) {
            switch (endState) {
                case 1:
                case 2:
                    return endTransition(state);
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Recomputes the level from the score. With save it writes the score, builds statusText and
     * pays levelRewards for every level passed since currentLevel. The tier flags and currentLevel
     * change whether or not save is set, and the result is true only when a save lands on a
     * different level.
     */
    public static final boolean setLevelScore(int newScore, boolean save) {
        score = newScore;
        int level;
        // Counts the thresholds reached; a score below 460 gives 0 and one of 124500 or more gives
        // 6.
        for (level = 0; level < 6 && score >= levelThresholds[level]; level++) {}
        boolean levelUp = false;
        if (save) {
            statusText = "";
            RecordStoreTable.writeInt(3, 0, 0, newScore);
            if (currentLevel != level) {
                statusText = new StringBuffer().append(StringTable.getString(86)).append(" - ").append(StringTable.getString(72 + level))
                        .append(levelEnabled[level - 1] ? new StringBuffer().append(" - ").append(StringTable.getString(87 + (level - 1))).toString()
                        : "").toString();
                levelUp = true;
                int gained = 0;
                // Pays nothing when the new level is not above currentLevel, since the loop then
                // never runs.
                for (int passed = currentLevel; passed < level; passed++) {
                    gained += levelRewards[passed];
                }
                setPoints(pointsBase[0] + gained, true);
            }
            statusText = new StringBuffer().append(statusText).append("  ").append(StringTable.getString(93)).append(" : ").append(newScore).toString();
        }
        tier2Unlocked = level >= 2;
        tier3Unlocked = level >= 3;
        tier4Unlocked = level >= 4;
        currentLevel = level;
        return levelUp;
    }

    /**
     * pointsBase[0] always changes; record store 1 is written only with save.
     */
    public static final void setPoints(int points, boolean save) {
        if (save) {
            RecordStoreTable.writeInt(1, 0, 0, points);
        }
        pointsBase[0] = points;
    }

    /**
     * Record store 2 holds one stat per index. Stats 3 and 2 also set the level and route limits.
     */
    public static final void setStat(int index, int value, boolean save) {
        if (save) {
            RecordStoreTable.writeInt(2, index, 0, value);
        }
        if (index == 3) {
            // Stats 3 and 2 also set the single-slot counters maxLevelsEnabled and maxRoutesEnabled, which
            // rise by one when the stat reaches 10.
            maxLevelsEnabled[0] = value == 10 ? 2 : 1;
        } else if (index == 2) {
            maxRoutesEnabled[0] = value == 10 ? 3 : 2;
        }
        statValues[index] = value;
    }

    /**
     * Returns true when time is up: in mode 0 past 1440000, in mode 1 at zero or below. The text
     * is rebuilt only when the 10000 step (mode 0) or the 1000 step (mode 1) changes, or when
     * forceText is set.
     */
    public static final boolean setElapsed(int time, boolean forceText) {
        if (gameMode == 0) {
            int oldStep = elapsedTime / 10000;
            elapsedTime = time;
            int newStep;
            if ((newStep = elapsedTime / 10000) != oldStep || forceText) {
                // Each 10000 step adds 5 to a base of 360, so 25000 is step 2 and formats 370.
                timeText = DrawUtil.formatTime(360 + 5 * newStep, false, true);
            }
            if (elapsedTime > 1440000) {
                return true;
            }
            return false;
        }
        int oldSecond = elapsedTime / 1000;
        elapsedTime = time;
        int newSecond;
        if ((newSecond = elapsedTime / 1000) != oldSecond || forceText) {
            // Counting down, the text shows the warning message once on reaching 10.
            if (newSecond == 10) {
                showMessageCode(168);
            }
            timeText = DrawUtil.formatTime(newSecond, true, true);
        }
        if (elapsedTime <= 0) {
            return true;
        }
        return false;
    }

    /**
     * In mode 0 running out sets endState 2 only when no other end is set yet. In mode 1 it always
     * sets it.
     */
    public static final void advanceClock(int elapsed) {
        if (gameMode == 0) {
            if (setElapsed(elapsedTime + elapsed, false) && endState == 0) {
                endState = 2;
                return;
            }
        } else if (setElapsed(elapsedTime - elapsed, false)) {
            endState = 2;
        }
    }

    /**
     * Walks the table once, swapping the entry in wherever it beats a row and carrying the row it
     * displaced onward. For scores [90, 70, 50] and an entry of 80 the table becomes [90, 80, 70]
     * and 50 falls off.
     */
    public static final void insertByScore(int[][] table, int[] entry) {
        for (int i = 0; i < table.length; i++) {
            int[] row = table[i];
            if (entry[statLevel] > row[statLevel]) {
                int[] swap = entry;
                entry = row;
                table[i] = swap;
            }
        }
    }

    /**
     * With next, moves to the first available level after levelIndex, wrapping round; from 2 with
     * only 0 and 4 available it picks 4. It then loads the level's row values and switches to
     * level control.
     */
    private static void selectLevel(boolean next, boolean showName) {
        if (next) {
            for (int i = 0; i < 6; i++) {
                int candidate = (levelIndex + (i + 1)) % 6;
                if (levelAvailable[candidate]) {
                    levelIndex = candidate;
                    break;
                }
            }
        }
        maxShots = levelData[6][levelIndex];
        hasExtraSlot = levelData[2][levelIndex] == 1;
        hasShield = levelData[3][levelIndex] == 1;
        levelNameId = levelData[8][levelIndex];
        // The name is shown only in mode 0; the route label is emptied and its scrolling stopped.
        if (showName && gameMode == 0) {
            leftLabel.setLabel(StringTable.getString(levelData[8][levelIndex]));
            rightLabel.setLabel("");
            rightLabel.scroller.rate = 0;
        }
        controlMode = 0;
    }

    public static final void resetDefaultLevels() {
        for (int i = 0; i < 6; i++) {
            defaultLevelEnabled[i] = i < 1;
        }
    }

    /**
     * Each of the 6 records starts with a count byte and holds 4 bytes per entry, which onDrawItem
     * reads as one crosshair rectangle each.
     */
    private static void loadPathData() {
        pathData = new byte[6][];
        DataInputStream stream = new DataInputStream(ResourceLoader.getDataStream(5, 4));
        try {
            for (int i = 0; i < 6; i++) {
                int length = stream.readByte() * 4;
                pathData[i] = new byte[length];
                for (int j = 0; j < length; j++) {
                    pathData[i][j] = stream.readByte();
                }
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Like selectLevel, but over 5 routes. When no route is enabled, routeIndex stays -1 and
     * controlMode is left as it was.
     */
    private static void selectRoute(boolean next, boolean showName) {
        if (next) {
            for (int i = 0; i < 5; i++) {
                int candidate = (routeIndex + (i + 1)) % 5;
                if (routeEnabled[candidate]) {
                    routeIndex = candidate;
                    break;
                }
            }
        }
        if (routeIndex != -1) {
            if (showName) {
                rightLabel.setLabel(StringTable.getString(routeStats[13][routeIndex]));
                leftLabel.setLabel("");
                leftLabel.scroller.rate = 0;
            }
            controlMode = 1;
        }
    }

    public static final void resetDefaultRoutes() {
        for (int i = 0; i < 5; i++) {
            routeAvailable[i] = i < 2;
        }
    }

    /**
     * Uses the selected route. Off cooldown it starts the cooldown and rolls: below the chance it
     * scares units (effect 2), otherwise it tries to hit them (effect 1). On cooldown, only a
     * reusable route acts, always with effect 2. Effect 0 changes nothing and ends with message
     * 165.
     */
    private static void useRoute() {
        if (routeIndex != -1) {
            int reusable = routeStats[1][routeIndex] == 1 ? 1 : 0;
            int effect = 0;
            if (cooldowns[routeIndex] == 0) {
                cooldowns[routeIndex] = routeStats[0][routeIndex];
                // The chance grows with statValues[2]; a base of 20, a step of 5 and a stat of 4
                // give 40.
                int chance = routeStats[4][routeIndex] + routeStats[5][routeIndex] * statValues[2];
                if (RandomUtil.nextRandom(100) < chance) {
                    effect = 2;
                } else {
                    effect = 1;
                }
            } else if (reusable != 0) {
                effect = 2;
            }
            int sound = 0;
            int nameId;
            // Name ids 132 and 133 share one sound, 134 has its own, and 135 picks by effect;
            // other routes are silent.
            if ((nameId = routeStats[13][routeIndex]) != 133 && nameId != 132) {
                if (nameId == 134) {
                    sound = 131074;
                } else if (nameId == 135) {
                    if (effect == 2) {
                        sound = 131076;
                    } else {
                        sound = 131075;
                    }
                }
            } else {
                sound = 131084;
            }
            if (sound != 0) {
                SoundPlayer.playSoundOnce(sound);
            }
            int hit = 0;
            boolean scared = false;
            if (effect == 0) {
                hit = 0;
            } else {
                for (int i = 0; i < activeUnits.size(); i++) {
                    Drone unit;
                    if (!(unit = (Drone) activeUnits.elementAt(i)).caught && !unit.escaped) {
                        if (effect == 2) {
                            scared |= unit.scare();
                        } else {
                            // Hit chance comes from a pair of rows for the current lane, base plus
                            // stat-scaled step, rolled per unit.
                            int hitChance = routeStats[6 + laneIndex * 2][routeIndex] + routeStats[7 + laneIndex * 2][routeIndex] * statValues[2];
                            if (RandomUtil.nextRandom(100) < hitChance) {
                                // Bearings run to 409600 per turn and are scaled to 4096; 204800
                                // becomes 2048. The unit is hit only within the route's angle
                                // limit of seed.
                                int delta = GeomUtil.angleDifference(seed, 4096 * unit.bearing / 409600);
                                if (delta < routeStats[2][routeIndex]) {
                                    hit = 1;
                                    if (routeStats[3][routeIndex] == 1) {
                                        unit.frozen = true;
                                    } else {
                                        unit.stunned = true;
                                        // Heavier units recover sooner: a strength of 5 against a
                                        // weight of 100 gives 5 * 2400 / 100 = 120.
                                        unit.stunTime = routeStats[12][routeIndex] * 2400 / unit.weight;
                                    }
                                    // Non-reusable routes announce their readiness when the
                                    // cooldown ends after a hit.
                                    if (reusable == 0) {
                                        alertFlags[routeIndex] = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // A scare that worked gives 166, a scare with no effect 164, and a failed hit attempt
            // 165.
            int message = 0;
            if (scared) {
                message = 166;
            } else if (effect == 2) {
                message = 164;
            } else if (hit == 0) {
                message = 165;
            }
            if (message != 0) {
                showMessageCode(message);
            }
        }
    }

    /**
     * Counts every running cooldown down by elapsed and pins it at 0. The route's ready message
     * shows only if alertFlags was set, and a freezing route thaws every active unit when its
     * cooldown ends.
     */
    private static void updateCooldowns(int elapsed) {
        for (int slot = 0; slot < 5; slot++) {
            if (cooldowns[slot] > 0) {
                cooldowns[slot] -= elapsed;
                if (cooldowns[slot] <= 0) {
                    cooldowns[slot] = 0;
                    if (alertFlags[slot]) {
                        alertFlags[slot] = false;
                        showMessage(new StringBuffer().append(StringTable.getString(routeStats[13][slot])).append(" ").append(StringTable.getString(167)).toString());
                    }
                    if (routeStats[3][slot] == 1) {
                        for (int i = 0; i < activeUnits.size(); i++) {
                            ((Drone) activeUnits.elementAt(i)).frozen = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mode 0 builds 25 field units at rising distances, mode 1 an empty array. The first 10 are
     * kind 1, from 10240 up to 198241. The next 15 are packed from 219136 to 253534, all kind 1 in
     * phase 0 and otherwise kind 1 with a 1 in 5 chance, else kind 2.
     */
    private static void spawnField() {
        // Units already near the view are activated first, before the field is rebuilt.
        applyPendingAction(1, null, 0);
        int count;
        fieldUnits = new Drone[count = gameMode == 0 ? 25 : 0];
        if (count != 0) {
            int index;
            for (index = 0; index < 10; index++) {
                Drone unit;
                (unit = new Drone(1)).setPosition(RandomUtil.nextRandom(409600), 10240 + index * 20889);
                fieldUnits[index] = unit;
            }
            for (; index < 25; index++) {
                int distance = 219136 + (index - 10) * 2457;
                int kind = phase == 0 ? 1 : RandomUtil.nextRandom(5) == 0 ? 1 : 2;
                Drone unit;
                (unit = new Drone(kind)).setPosition(RandomUtil.nextRandom(409600), distance);
                fieldUnits[index] = unit;
            }
        }
    }

    /**
     * Ticks field units, then active units. hoveredUnit stays null unless something during the
     * ticks sets it. A changed selection rebuilds infoText, and in state 3 the description is
     * shown on change or whenever the status label is empty.
     */
    public static final void updateField(int elapsed) {
        for (int i = fieldUnits.length - 1; i >= 0; i--) {
            Drone unit;
            if ((unit = fieldUnits[i]) != null) {
                unit.tick(elapsed);
            }
        }
        hoveredUnit = null;
        applyUnitAction(0, elapsed);
        int changed = 0;
        if (hoveredUnit != selectedUnit) {
            changed = 1;
            selectedUnit = hoveredUnit;
        }
        int showInfo = 0;
        if (changed != 0) {
            if (selectedUnit != null) {
                showInfo = 1;
                infoText = new StringBuffer().append(DrawUtil.formatFixed(selectedUnit.distance, 0)).append(" ").append(StringTable.getString(158)).toString();
            }
        } else if (selectedUnit != null && statusLabel.textLength == 0) {
            showInfo = 1;
        }
        if (showInfo != 0 && uiState == 3) {
            showMessage(selectedUnit.description);
        }
    }

    // draws field and active units from far to near
    private static void drawUnits(Graphics graphics) {
        // Each list is read from its far end, and each step draws the farther of the two heads.
        // unit.kind tells which index to move, since active units are built with kind 0 and field
        // units with 1 or 2.
        int fieldIndex = fieldUnits.length - 1;
        int activeIndex = activeUnits.size() - 1;
        while (fieldIndex >= 0 || activeIndex >= 0) {
            Drone unit;
            if (activeIndex < 0) {
                unit = fieldUnits[fieldIndex];
            } else if (fieldIndex < 0) {
                unit = (Drone) activeUnits.elementAt(activeIndex);
            } else {
                Drone active = (Drone) activeUnits.elementAt(activeIndex);
                Drone field = fieldUnits[fieldIndex];
                unit = active.distance > field.distance ? active : field;
            }
            if (unit.kind == 0) {
                activeIndex--;
            } else {
                fieldIndex--;
            }
            unit.draw(graphics);
        }
    }

    /**
     * Only the first three deliveries count in mode 0, and the third ends the run with endState 1.
     */
    public static final void deliverUnit(Drone unit) {
        activeUnits.removeElement(unit);
        if (gameMode == 0 && deliveredCount < 3) {
            deliveredUnits[deliveredCount++] = unit;
            if (deliveredCount == 3) {
                endState = 1;
            }
        }
    }

    /**
     * Vibrates unless disabled, plays the shot sound for the level and counts the shot in mode 1.
     * It then offers the hit to every unit from near to far, passing true only until one reports a
     * hit.
     */
    public static final void fireAt(int x, int y) {
        if (!GameEngine.noVibrate) {
            SoundPlayer.vibrate(400);
        }
        if (levelNameId != 129 && levelNameId != 130) {
            SoundPlayer.playSoundOnce(131083);
        } else {
            SoundPlayer.playSoundOnce(131082);
        }
        if (gameMode == 1) {
            crashCount++;
        }
        int hit = 0;
        int fieldIndex = 0;
        int activeIndex = 0;
        // test units from near to far so the nearest one takes the first hit
        while (fieldIndex < fieldUnits.length || activeIndex < activeUnits.size()) {
            Drone unit;
            if (activeIndex >= activeUnits.size()) {
                unit = fieldUnits[fieldIndex];
            } else if (fieldIndex >= fieldUnits.length) {
                unit = (Drone) activeUnits.elementAt(activeIndex);
            } else {
                Drone active = (Drone) activeUnits.elementAt(activeIndex);
                Drone field = fieldUnits[fieldIndex];
                unit = active.distance < field.distance ? active : field;
            }
            if (unit.kind == 0) {
                activeIndex++;
            } else {
                fieldIndex++;
            }
            if (unit.shoot(x, y, hit == 0, levelIndex, gameMode == 0)) {
                hit = 1;
            }
        }
        // After a miss at a unit beyond the level's range, shift 9 scales the range, so 100
        // becomes 51200, and message 163 is shown.
        if (hit == 0 && selectedUnit != null && gameMode == 0 && selectedUnit.distance >= levelData[7][levelIndex] << 9) {
            showMessageCode(163);
        }
    }

    /**
     * Runs one action on every active unit from the end of the list backwards, so removing the
     * current element does not skip any: 0 ticks, 1 sorts, 2 delivers or parks, 3 parks distant
     * units, 4 scares near ones, 5 delivers caught ones, 6 drops distant ones.
     */
    private static void applyUnitAction(int action, int value) {
        int last;
        for (int i = last = activeUnits.size() - 1; i >= 0; i--) {
            Drone unit = (Drone) activeUnits.elementAt(i);
            switch (action) {
                case 0:
                    unit.tick(value);
                    break;
                case 1:
                    // keep the list sorted by distance
                    if (i != last) {
                        int distance = unit.distance;
                        int j;
                        // Everything after i is already sorted, so the unit slides right past
                        // nearer units. For distances [50, 10, 30] starting at i = 0, 10 and 30
                        // shift left and 50 lands last.
                        for (j = i + 1; j <= last && ((Drone) activeUnits.elementAt(j)).distance < distance; j++) {
                            activeUnits.setElementAt(activeUnits.elementAt(j), j - 1);
                        }
                        activeUnits.setElementAt(unit, j - 1);
                    }
                    break;
                case 2:
                    {
                        if (unit.caught) {
                            deliverUnit(unit);
                            break;
                        }
                        activeUnits.removeElement(unit);
                        unit.deactivate(false);
                        pendingUnits.addElement(unit);
                        break;
                    }
                // Parked units are deactivated; a notable one leaving range shows message 162.
                case 3:
                    if (unit.distance >= 256000) {
                        activeUnits.removeElementAt(i);
                        pendingUnits.addElement(unit);
                        unit.deactivate(true);
                        if (unit.notable) {
                            showMessageCode(162);
                        }
                    }
                    break;
                case 4:
                    if (unit.distance < 51200) {
                        unit.scare();
                    }
                    break;
                case 5:
                    if (unit.caught) {
                        deliverUnit(unit);
                    }
                    break;
                case 6:
                    if (unit.distance >= 256000) {
                        activeUnits.removeElement(unit);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places a new kind 0 unit at random within 2560000 on both axes and adds it to the pending
     * list.
     */
    public static final void spawnUnit(int level) {
        Drone unit;
        (unit = new Drone(0)).spawnAt(RandomUtil.nextRandom(2560000), RandomUtil.nextRandom(2560000), level);
        pendingUnits.addElement(unit);
        unit.respawn();
    }

    /**
     * Respawns every pending unit, then runs 100 moves of 250 each, 25000 in all, so units are
     * spread out before play.
     */
    public static final void warmUpPending() {
        applyPendingAction(3, null, 0);
        for (int i = 0; i < 100; i++) {
            applyPendingAction(0, null, 250);
        }
    }

    /**
     * 0 moves each pending unit, 1 activates those within 256000 of the view, 2 draws them on the
     * map from arg, 3 respawns them.
     */
    public static final void applyPendingAction(int action, Object arg, int value) {
        for (int i = 0; i < pendingUnits.size(); i++) {
            Drone unit = (Drone) pendingUnits.elementAt(i);
            switch (action) {
                case 0:
                    unit.move(value);
                    break;
                case 1:
                    {
                        if (GeomUtil.distance(unit.worldX, unit.worldY, viewX, viewY) < 256000) {
                            // at most three units are active at once; the rest turn away
                            if (activeUnits.size() >= 3) {
                                unit.velX = -unit.velX;
                                unit.velY = -unit.velY;
                                break;
                            }
                            pendingUnits.removeElementAt(i);
                            unit.activate();
                            activeUnits.addElement(unit);
                        }
                        break;
                    }
                case 2:
                    unit.drawOnMap((Graphics) arg);
                    break;
                case 3:
                    unit.respawn();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With clamp, mode 0 wraps the angle into 0..6499, so -10 becomes 6490, and mode 1 limits it
     * to 406..2843. angle is the 4096-scale copy, and save also updates the jitter base.
     */
    public static final void setAngle(int newAngle, boolean save, boolean clamp) {
        if (clamp) {
            if (gameMode == 0) {
                if ((newAngle %= 6500) >= 6500) {
                    newAngle -= 6500;
                } else if (newAngle < 0) {
                    newAngle += 6500;
                }
            } else if (newAngle > 2843) {
                newAngle = 2843;
            } else if (newAngle < 406) {
                newAngle = 406;
            }
        }
        currentAngle = newAngle;
        angleChanged = true;
        angle = currentAngle * 4096 / 6500;
        if (save) {
            savedAngle = currentAngle;
        }
    }

    /**
     * Clamped values run from 0 to 2699. offsetY follows the mapping shown in the constructor, and
     * save also updates the jitter base.
     */
    private static void setSlider(int newSlider, boolean save, boolean clamp) {
        if (clamp) {
            if (newSlider >= 2700) {
                newSlider = 2699;
            } else if (newSlider < 0) {
                newSlider = 0;
            }
        }
        currentSlider = newSlider;
        sliderPanel.offsetY = sliderMin + currentSlider * sliderRange / 2700;
        if (save) {
            savedSlider = currentSlider;
        }
    }

    /**
     * The slide timer runs three times faster while boosting. At each new quarter the jitter is
     * applied at that quarter's table index, the bases are taken from the current position and new
     * amplitudes are drawn: none while boosting, otherwise from the 35 to 50 and 150 to 250
     * ranges.
     */
    private static void updateSlide(int elapsed, boolean restarted, boolean sliderMoved, boolean angleMoved) {
        int frame = slideTimer.index;
        int boosting = fuelTimer.rate != 0 && fuelTimer.direction < 0 ? 1 : 0;
        slideTimer.advance(boosting != 0 ? 3 * elapsed : elapsed);
        if (slideTimer.index != frame) {
            applyJitter(slideTimer.index * pointCount / 4, sliderMoved, angleMoved);
            restarted = true;
        }
        if (restarted) {
            sliderMoved = true;
            angleMoved = true;
            setSlider(currentSlider, true, false);
            setAngle(currentAngle, true, false);
            int minX;
            int maxX;
            int minY;
            int maxY;
            if (boosting != 0) {
                minX = 0;
                maxX = 1;
                minY = 0;
                maxY = 1;
            } else {
                minX = 35;
                maxX = 50;
                minY = 150;
                maxY = 250;
            }
            jitterX = minX + RandomUtil.nextRandom(maxX - minX);
            jitterY = minY + RandomUtil.nextRandom(maxY - minY);
        }
        // Index into the sine and cosine tables is the position within the whole slide cycle. It
        // stays below pointCount as long as slideTimer.position stays below slideTimer.total.
        applyJitter(slideTimer.position * pointCount / slideTimer.total, sliderMoved, angleMoved);
    }

    /**
     * Adds sine and cosine offsets scaled by the amplitudes and shift 9 to the bases. When the
     * player moved the slider or angle, the new offset is first taken off the base, so the
     * position stays where the player left it.
     */
    private static void applyJitter(int index, boolean sliderMoved, boolean angleMoved) {
        int dy = sinTable[index] * jitterY >> 9;
        if (sliderMoved) {
            savedSlider -= dy;
        }
        setSlider(savedSlider + dy, false, true);
        int dx = cosTable[index] * jitterX >> 9;
        if (angleMoved) {
            savedAngle -= dx;
        }
        setAngle(savedAngle + dx, false, true);
    }

    /**
     * The curve is zero at 0 and at 800, so the recoil always ends on sliderBase. The angle is
     * re-saved so the next jitter starts from it.
     */
    private static void updateRecoil(int elapsed) {
        fadeTimer.advance(elapsed);
        int t;
        // polynomial recoil curve over the 800 ms of the timer
        int offset = (t = fadeTimer.position) * (t - 800) * (((t - 400) * (t - 600) * 480 / -1200
                + (t - 200) * (t - 600) * 512 / 800 + (t - 200) * (t - 400) * 384 / -1200) / 200) / 40000;
        setSlider(sliderBase + offset, true, true);
        setAngle(currentAngle, true, false);
    }

    /**
     * State 2 and state 3 draw doubled; the flag widens the screen mapping and selects
     * doubledAnim.
     */
    private static void setDoubled(boolean value) {
        doubled = value;
        redrawNeeded = true;
    }

    /**
     * Screen x of a direction, doubled in width when zoomed. A target equal to angle maps to
     * centerX.
     */
    public static final int angleToScreenX(int target) {
        int sine = GeomUtil.sine(angle - target);
        int zoom = doubled ? 2 : 1;
        return centerX + zoom * 800 * sine / 4096;
    }

    /**
     * The cosine table reads the sine table a quarter period ahead and wraps at the end. With
     * pointCount 16, entry 0 reads index 4 and entry 12 reads index 0.
     */
    private static void loadSinTables() {
        if (sinTable == null) {
            DataInputStream stream = new DataInputStream(ResourceLoader.getDataStream(5, 3));
            try {
                pointCount = stream.readInt();
                sinTable = new int[pointCount];
                for (int i = 0; i < pointCount; i++) {
                    sinTable[i] = stream.readInt();
                }
                stream.close();
            } catch (IOException e) {}
            // the second table is the first one shifted by a quarter period
            cosTable = new int[pointCount];
            for (int i = 0; i < pointCount; i++) {
                cosTable[i] = sinTable[i + (i < 3 * pointCount / 4 ? pointCount / 4 : -(3 * pointCount / 4))];
            }
        }
    }

    /**
     * Draws only for sliderPanel in pass 1: layer 3 is the world and layer 4 the HUD. Only layer 3
     * returns true.
     */
    public final boolean onDrawItem(Widget widget, Graphics graphics, int layer, int pass) {
        if (widget == sliderPanel && pass == 1) {
            if (layer == 3) {
                int clipped = 0;
                if (uiState == 2) {
                    clipped = 1;
                    graphics.setClip(clipX, clipY - widget.offsetY, clipWidth, clipHeight);
                }
                // The backdrop scroll depends on angle, repeating every 800. Angle 1024 without
                // zoom gives (1600 - 200) % 800 = 600.
                int scroll = (1600 - (doubled ? 2 : 1) * 800 * angle / 4096) % 800;
                Object[] anim;
                // The horizon is the last offset of the chosen animation, or floorY - 60 when it
                // is absent, in which case gradients stand in for it.
                int horizonY = (anim = doubled ? doubledAnim : normalAnim) != null ? ((int[]) anim[2])[((int[]) anim[0]).length - 1]
                        : floorY - 60;
                DrawUtil.drawTiledImage(graphics, backgroundImage, 0, horizonY, screenWidth, scrollTimer.offset * backgroundImage.getWidth() / scrollTimer.segmentLength - scroll, false, 32);
                if (anim != null) {
                    TileAnimation.draw(anim, graphics, scroll);
                } else {
                    RandomUtil.fillGradient(graphics, true, 0, horizonY, screenWidth, 43, 14081765, 223763769, 0, 1, 0);
                    RandomUtil.fillGradient(graphics, true, 0, horizonY + 43, screenWidth, 17, 223763769, 7566134, 0, 1, 0);
                    RandomUtil.fillGradient(graphics, true, 0, floorY, screenWidth, 21, 7566134, 10260525, 0, 1, 0);
                    graphics.setColor(10260525);
                    graphics.fillRect(0, floorY + 21, screenWidth, 51);
                }
                drawUnits(graphics);
                if (clipped != 0) {
                    DrawUtil.resetClip(graphics);
                }
                return true;
            }
            if (layer == 4) {
                // The crosshair shows in state 1 once the panel has settled, and in state 2
                // always.
                if (panelTimer.rate == 0 && uiState == 1 || uiState == 2) {
                    int crosshair;
                    if ((crosshair = levelData[0][levelIndex]) < 0) {
                        // crosshair given as a list of rectangles in 1/128 screen units
                        byte[] shape = pathData[levelIndex];
                        graphics.setColor(0);
                        int p = 0;
                        while (p < shape.length) {
                            // Each byte scales to 1/128 of the screen; 64 on a width of 240 gives
                            // 120.
                            int cx = shape[p++] * screenWidth >>> 7;
                            int cy = shape[p++] * screenHeight >>> 7;
                            int halfWidth = shape[p++] * screenWidth >>> 7;
                            int halfHeight = shape[p++] * screenHeight >>> 7;
                            graphics.fillRect(cx - halfWidth, cy - halfHeight, 2 * halfWidth + 1, 2 * halfHeight + 1);
                        }
                    } else {
                        graphics.drawImage(ResourceLoader.getImage(crosshair), centerX, centerY, 3);
                    }
                }
                // Settled states 2 and 3 mask everything outside the window. Otherwise, during a
                // slide or in state 0, black bars are drawn at the top and bottom.
                if (uiState != 1 && panelTimer.rate == 0) {
                    if (uiState == 2 || uiState == 3) {
                        DrawUtil.fillBorder(graphics, 0, 0, 0, screenWidth, screenHeight, clipX, clipY, clipWidth, clipHeight);
                        graphics.drawImage(activeIcon, clipX, clipY, 20);
                        int showInfo = 0;
                        if (uiState == 2) {
                            if (gameMode == 0) {
                                // The fuel bar is shown only in state 2 of mode 0, and the
                                // distance text there only from tier 4.
                                DrawUtil.drawProgressBar(graphics, 2, fireY, fireWidth, fireHeight, fuelTimer.offset, fuelTimer.segmentLength, 16711680, 16711680, 16711680, 0);
                                graphics.drawImage(ResourceLoader.getImage(41), 3, fireY + 1, 20);
                                if (tier4Unlocked) {
                                    showInfo = 1;
                                }
                            }
                        } else {
                            showInfo = 1;
                        }
                        if (showInfo != 0 && selectedUnit != null) {
                            BaseScreen.titleStyle.drawString(graphics, infoText, centerX, clipY + 4, 33);
                        }
                    }
                } else {
                    // The bars grow when entering state 1 and shrink otherwise. With lowerBarY 100
                    // and offset 200 of 400, 50 is covered.
                    int covered = panelTimer.offset * lowerBarY / panelTimer.segmentLength;
                    int barHeight = uiState == 1 ? covered : lowerBarY - covered;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, barHeight);
                    graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                }
                drawTime(graphics);
                Image frameImage = ResourceLoader.getImage(35);
                // The heading strip moves with the angle. Angles of 3072 or more jump back by a
                // full strip width so the drawing wraps.
                DrawUtil.drawTiledImage(graphics, ResourceLoader.getImage(34), (screenWidth - headingViewWidth) / 2, 2, headingViewWidth, headingStripWidth * angle / 4096 + (1 - (angle < 3072 ? 0 : 4)) * headingStripWidth / 4, true, 16);
                DrawUtil.resetClip(graphics);
                graphics.drawImage(frameImage, (screenWidth - headingFrameWidth) / 2, 2, 20);
                // Three combo slots, drawn only after the first combo step: slots before bonusStep
                // - 1 are filled and the slot at bonusStep - 1 blinks with the timer's step
                // parity.
                if (comboTimer.rate != 0 && comboTimer.index > 0) {
                    Image filled = ResourceLoader.getImage(42);
                    Image empty = ResourceLoader.getImage(43);
                    int iconLeft = centerX - 3 * (bonusWidth / 2);
                    for (int slot = 0; slot < 3; slot++) {
                        Image icon;
                        if (slot < bonusStep - 1) {
                            icon = filled;
                        } else if (slot == bonusStep - 1) {
                            if (comboTimer.index % 2 == 0) {
                                icon = empty;
                            } else {
                                icon = filled;
                            }
                        } else {
                            icon = empty;
                        }
                        graphics.drawImage(icon, iconLeft, bonusY, 20);
                        iconLeft += bonusWidth;
                    }
                }
                drawCompass(graphics);
                int shift = 0;
                // While the engine's progress timer is in its first two steps, the bottom HUD is
                // drawn lower, from the full margin down to no shift.
                if (GameEngine.progress.index < 2) {
                    shift = (GameEngine.progress.index == 0 ? 0 : GameEngine.progress.offset * GameEngine.boardBottomMargin / GameEngine.progress.segmentLength) - GameEngine.boardBottomMargin;
                }
                graphics.translate(0, shift);
                graphics.drawImage(ResourceLoader.getImage(controlMode == 0 ? 23 : 29), 2, screenHeight - 2, 36);
                graphics.drawImage(ResourceLoader.getImage(controlMode == 0 ? 17 + levelIndex : 24 + routeIndex), 2, screenHeight - 2, 36);
                if (controlMode == 0) {
                    graphics.drawImage(ResourceLoader.getImage(36), iconX, screenHeight - 2, 36);
                    int lifeX = slotX;
                    Image lifeIcon = ResourceLoader.getImage(levelData[1][levelIndex]);
                    for (int i = 0; i < levelShots[levelIndex]; i++) {
                        graphics.drawImage(lifeIcon, lifeX, slotY, 6);
                        lifeX += lifeIcon.getWidth();
                    }
                }
                if (uiState == 3 && selectedUnit != null) {
                    BaseScreen.textStyle.drawString(graphics, StringTable.getString(selectedUnit.tracked ? 101 : 102), centerX, statusLabel.offsetY, 33);
                }
                statusLabel.paint(graphics);
                leftLabel.paint(graphics);
                rightLabel.paint(graphics);
                graphics.translate(0, -shift);
                if (gameMode == 1) {
                    // Mode 1 shows a pulsing arrow at each angle limit, moving 6 to 11 pixels in
                    // from the edge.
                    int arrowX = 6 + burstTimer.offset * 5 / burstTimer.segmentLength;
                    if (currentAngle == 2843) {
                        graphics.drawImage(ResourceLoader.getImage(45), arrowX, centerY, 6);
                    } else if (currentAngle == 406) {
                        graphics.drawImage(ResourceLoader.getImage(44), screenWidth - arrowX, centerY, 10);
                    }
                }
                if (reloadTimer.rate != 0) {
                    BaseScreen.textStyle.drawString(graphics, StringTable.getString(99), centerX, centerY, 17);
                }
                // Reload and out-of-ammo notices show at the centre; the out-of-ammo notice and
                // the flash image appear only below level 3.
                if (outOfAmmoTimer.rate != 0 && currentLevel < 3) {
                    BaseScreen.textStyle.drawString(graphics, StringTable.getString(100), centerX, centerY, 17);
                }
                if (gameMode == 0 && currentLevel < 3 && flashTimer.rate != 0) {
                    graphics.drawImage(ResourceLoader.getImage(40), flashTimer.index == 0 ? 0 : -(flashTimer.offset * flashImageWidth / flashTimer.segmentLength), 65 * screenHeight / 100, 6);
                }
            }
        }
        return false;
    }

    public static final void drawCompass(Graphics graphics) {
        graphics.drawImage(ResourceLoader.getImage(33), screenWidth - 2, 2, 24);
        // Turns the view angle relative to the seed into one of 8 compass sectors. The extra 256
        // rounds to the nearest sector, so an angle 512 past the seed falls in sector 1.
        int sector = GeomUtil.normalizeAngle(seed + 1024 - angle + 256) * 8 / 4096;
        // Sector 0 selects frame 2 and sector 1 frame 1. Sector 2 selects frame 0, and sector 3
        // wraps to frame 7.
        DrawUtil.drawImageClipped(graphics, ResourceLoader.getImage(32), cornerX, 2, cornerWidth, cornerFrameHeight, 0, (-sector + (sector <= 2 ? 2 : 10)) * cornerFrameHeight);
    }

    /**
     * Draws each character of timeText from the digit strip. Index 2 uses the narrow separator at
     * separatorOffset, and the other characters use the digit's column. The offset grows even for
     * a skipped leading zero, so the columns stay fixed.
     */
    public static final void drawTime(Graphics graphics) {
        graphics.drawImage(ResourceLoader.getImage(31), 2, 2, 20);
        int offset = 0;
        for (int i = 0; i < timeText.length(); i++) {
            char ch = timeText.charAt(i);
            int width = i == 2 ? digitSlack : digitWidth;
            // a leading zero is not drawn
            if (i != 0 || ch != '0') {
                DrawUtil.drawImageClipped(graphics, ResourceLoader.getImage(30), 4 + offset, 6, width, digitHeight, i == 2 ? separatorOffset : (ch - 48) * digitWidth, 0);
            }
            offset += width;
        }
    }

    /**
     * Free text clears messageCode; showMessageCode sets the code again afterwards.
     */
    public static final void showMessage(String text) {
        statusLabel.setLabel(text);
        statusLabel.displayMode = 0;
        messageCode = 0;
    }

    public static final void showMessageCode(int code) {
        showMessage(StringTable.getString(code));
        messageCode = code;
    }

    public static final void clearMessage() {
        statusLabel.displayMode = -1;
        statusLabel.setLabel("");
    }

    /**
     * Handles step 5 of the status label's scroller, which clears the message and steps the
     * tutorial, and refreshes infoText on each infoTimer event. Each spawnTimer event adds a mode
     * 1 unit, and the name labels are emptied at step 5.
     */
    public final void onSelectionChanged(Scroller timer, int event) {
        if (timer == statusLabel.scroller && timer.index == 5 && event == 1) {
            scrollSpeed = 1;
            clearMessage();
            if (messageCode >= 169 && messageCode <= 171) {
                tutorialStage--;
                if (tutorialStage == 0) {
                    spawnTimer.setSpeed(1);
                    // The last tutorial message starts spawning; position 2000 places the timer at
                    // the end of its 2000 ms step.
                    spawnTimer.position = 2000;
                }
            }
            messageCode = 0;
            return;
        }
        if (timer == infoTimer && event == 1) {
            if (selectedUnit != null) {
                infoText = new StringBuffer().append(DrawUtil.formatFixed(selectedUnit.distance, 0)).append(" ").append(StringTable.getString(158)).toString();
                return;
            }
        } else {
            if (timer == spawnTimer && event == 1) {
                spawnCount++;
                // The side flips after three spawns in a row or on a 1 in 3 chance, and the count
                // restarts.
                if (spawnCount >= 3 || RandomUtil.nextRandom(3) == 0) {
                    spawnCount = 0;
                    spawnSide = -spawnSide;
                }
                Drone unit = new Drone(0);
                int size;
                // Size is the location plus one, give or take one at random, then clamped to
                // 1..3.
                if ((size = 1 + location + (RandomUtil.nextRandom(3) - 1)) < 1) {
                    size = 1;
                }
                if (size > 3) {
                    size = 3;
                }
                unit.setSize(size);
                unit.setDirection(spawnSide);
                activeUnits.addElement(unit);
                return;
            }
            if (timer == leftLabel.scroller && timer.index == 5 && event == 1) {
                leftLabel.setLabel("");
                return;
            }
            if (timer == rightLabel.scroller && timer.index == 5 && event == 1) {
                rightLabel.setLabel("");
            }
        }
    }

}
