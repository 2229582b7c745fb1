/*
 * Map screen where the player moves a cursor over a location map and picks a spot. onEnter loads
 * the location's assets when needed. onInput moves the cursor with the directional keys and
 * refreshes the status label from the current selection; on fire it hands off to scene 30 with an
 * inside or outside phase. The cursor is kept in map units in viewX and viewY and mirrored into
 * GameScreen world coordinates by setView. toMapX and toMapY turn those back into map-area pixels
 * for drawing and hit tests. Assets live in static fields and are dropped by releaseAssets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends BaseScreen {

    /**
     * Map units per axis; the cursor stays within 0 to mapSize - 1.
     */
    public static int mapSize = 2200;
    private static int viewX;
    private static int viewY;

    public static byte[] mapData;

    public static Image[] borderImages;
    public static Image backdropImage;
    public static Image markerImage;

    public static int marginX;
    public static int marginY;
    private static int viewWidth;
    private static int viewHeight;

    public static GameScene instance;

    private static Widget titleLabel;
    private static Widget statusLabel;
    public static Drone pendingUnit;
    public static Drone activeUnit;
    public static int[] pendingSelection;
    public static int[] activeSelection;
    public static int blinkTimer;
    public static int blinkPhase;
    public static boolean dirty;
    public static Image[][][] cursorImages;

    public GameScene() {
        super(32, null, -1, 12, 19);
        instance = this;
    }

    public static final void setView(int x, int y) {
        viewX = x;
        viewY = y;
        // Maps 0..mapSize onto 500..4500 and shifts left by 9 bits. The centre, 1100 of 2200,
        // gives 2500 << 9 = 1280000, which toMapX turns back into half the view width.
        GameScreen.viewX = 500 + viewX * 4000 / mapSize << 9;
        GameScreen.viewY = 500 + viewY * 4000 / mapSize << 9;
    }

    public final Pair onInput(int deltaTime, int keyCode, Pair listEvent) {
        // onEnter sets dirty, so this sound (file key 2, MIDI per SoundPlayer) plays once on the
        // first input after each entry.
        if (dirty) {
            SoundPlayer.playSoundOnce(0x20006);
            dirty = false;
        }

        // Keys 12 and 512 leave for scene 33.
        if (keyCode != 12 && keyCode != 512) {
            if (keyCode == 0x4000) {
                // map data holds (gap, run) pairs; the view is inside when it falls in a run
                int selection = toMapY(GameScreen.viewY) * viewWidth + toMapX(GameScreen.viewX);
                int length = mapData.length;
                boolean inside = false;

                for(int i = 0; i < length; i += 4) {
                    int gap = (mapData[i] & 255) << 8 | mapData[i + 1] & 255;
                    int run = (mapData[i + 2] & 255) << 8 | mapData[i + 3] & 255;
                    // Each record moves the index past its gap and run. Once the index goes
                    // negative it lies in this record, and it is inside only if it lies past the
                    // gap. With records (10, 5) then (3, 4), index 12 gives -3 + 5 >= 0, inside;
                    // index 8 gives -7 + 5 < 0, in the gap. An index beyond all records stays
                    // outside.
                    if ((selection -= gap + run) < 0) {
                        inside = selection + run >= 0;
                        break;
                    }
                }

                GameScreen.phase = inside ? 0 : 1;
                return navigate(30, 0, true);
            } else {
                statusLabel.handleInput(deltaTime, 0);
                GameScreen.advanceClock(deltaTime);
                int viewX = GameScene.viewX;
                int viewY = GameScene.viewY;
                int step = deltaTime;
                // 491520 masks the four directional bits. While a direction has been held for
                // under 100 ms, the step is a quarter of the frame time (at least 1) for fine
                // moves; after that the cursor moves one map unit per ms.
                if (0 != (GameEngine.lastInput & 491520)) {
                    if (BaseScreen.holdTime < 100) {
                        step = Math.max(1, deltaTime >> 2);
                    }

                    BaseScreen.holdTime += deltaTime;
                } else {
                    BaseScreen.holdTime = 0;
                }

                // Only a single direction matches a case; two directions held together match none,
                // so the cursor never moves diagonally.
                switch(GameEngine.lastInput & 491520) {
                    case 131072:
                        if ((viewX -= step) < 0) {
                            viewX = 0;
                        }
                        break;
                    case 262144:
                        if ((viewX += step) >= mapSize) {
                            viewX = mapSize - 1;
                        }
                        break;
                    case 65536:
                        if ((viewY -= step) < 0) {
                            viewY = 0;
                        }
                        break;
                    case 32768:
                        if ((viewY += step) >= mapSize) {
                            viewY = mapSize - 1;
                        }
                }

                if (viewX != GameScene.viewX || viewY != GameScene.viewY) {
                    setView(viewX, viewY);
                }

                // Both are cleared before applyPendingAction, so whatever it leaves in them this
                // frame is compared by reference with the last frame's selection. The label
                // changes only when the array object differs.
                pendingSelection = null;
                pendingUnit = null;
                GameScreen.applyPendingAction(0, null, deltaTime);
                if (pendingSelection != activeSelection) {
                    activeSelection = pendingSelection;
                    activeUnit = pendingUnit;
                    if (activeSelection != null) {
                        // The entry before trailTail in the circular trail is the last one
                        // written; adding trailCapacity keeps the index non-negative when
                        // trailTail is 0.
                        boolean atTail = (activeSelection == activeUnit.trail[(activeUnit.trailTail + activeUnit.trailCapacity - 1) % activeUnit.trailCapacity]);
                        // A tracked unit shows its own description. Otherwise notable units get
                        // string 173 or 174 and others get 175 or 176, picked by whether the
                        // selection is that last trail entry. activeUnit must be set whenever the
                        // selection is.
                        statusLabel.setLabel(activeUnit.tracked ? activeUnit.description : (activeUnit.notable ? (atTail ? StringTable.getString(173) : StringTable.getString(174)) : (atTail ? StringTable.getString(175) : StringTable.getString(176))));
                    }
                }

                blinkTimer += deltaTime;
                // blinkTimer cycles through 0 to 399 ms, and blinkPhase is 0 for the first half
                // and 1 for the second: 650 ms wraps to 250, phase 1.
                if (blinkTimer >= 400) {
                    blinkTimer %= 400;
                }

                blinkPhase = blinkTimer / 200;
                return GameScreen.checkEnd(30);
            }
        } else {
            return navigate(33, 0, true);
        }
    }

    public final boolean onDrawItem(Widget widget, Graphics g, int index, int role) {
        // Draws only for the map-area widget, which loadAssets gives focusIndex 1, and only for
        // item 3 in role 1; false is returned in every case.
        if (widget.focusIndex != 1 || index != 3 || role != 1) {
            return false;
        }
        // The clip keeps the pending-action drawing and the marker inside the map area; resetClip
        // restores the whole screen afterwards.
        g.setClip(0, 0, viewWidth, viewHeight);
        GameScreen.applyPendingAction(2, g, 0);
        int bx = toMapX(GameScreen.viewX);
        int by = toMapY(GameScreen.viewY);
        // Anchor 3 (HCENTER | VCENTER) centres the marker on the cursor.
        g.drawImage(markerImage, bx, by, 3);
        DrawUtil.resetClip(g);
        return false;
    }

    public final void onEnter(int previousScene, Pair event) {
        System.gc();
        super.onEnter(previousScene, event);
        // Coming from scene 20 starts a new game: it forces an asset reload and centres the view.
        if (previousScene == 20) {
            // A new game forces needsInit so that loadAssets runs below, which also sets
            // locationName before the status label uses it.
            needsInit = true;
            GameScreen.startGame();
            GameScreen.warmUpPending();
            setView(mapSize / 2, mapSize / 2);
        }

        if (needsInit) {
            loadAssets();
        }

        // Returning from scene 30 clears the selection, so any selection found on the next onInput
        // counts as new and rewrites the status label.
        if (previousScene == 30) {
            GameScreen.setAngle(1625, false, false);
            activeUnit = null;
            activeSelection = null;
            GameScreen.warmUpPending();
        }

        // Makes the next onInput play the entry sound.
        dirty = true;
        if (previousScene == 20) {
            statusLabel.setLabel(StringTable.getFormatted(172, new String[]{locationName}));
        } else {
            statusLabel.setLabel("");
        }

    }


    public final void onExit(int nextScene, Pair event) {
        super.onExit(nextScene, event);
        if (nextScene == 30) {
            activeUnit = null;
            activeSelection = null;
        }

    }

    private static void fillRow(Graphics g, int y, int anchor, int xOffset) {
        // Draws a copy at each one-pixel step across the view width, viewWidth copies in all;
        // loadAssets uses it once to bake a strip image, as it does with fillColumn.
        for(int i = 0; i < viewWidth; ++i) {
            g.drawImage(borderImages[4], i + xOffset, y, anchor);
        }

    }

    private static void fillColumn(Graphics g, int x, int anchor, int yOffset) {
        for(int i = 0; i < viewHeight; ++i) {
            g.drawImage(borderImages[5], x, i + yOffset, anchor);
        }

    }

    public final void drawOverlay(Graphics g) {
        // Anchor 0x14 is TOP|LEFT, 0x18 TOP|RIGHT, 0x24 BOTTOM|LEFT and 0x28 BOTTOM|RIGHT. Images
        // 4 and 5 are the baked full-length strips from loadAssets, so one draw covers each edge,
        // and the corners go last, on top of the strip ends.
        g.drawImage(backdropImage, marginX, marginY, 0x14);
        g.drawImage(borderImages[5], 0, marginY, 0x14);
        g.drawImage(borderImages[5], GameScreen.screenWidth, marginY, 0x18);
        g.drawImage(borderImages[4], marginX, 0, 0x14);
        g.drawImage(borderImages[4], marginX, GameScreen.screenHeight, 0x24);
        g.drawImage(borderImages[0], 0, 0, 0x14);
        g.drawImage(borderImages[2], 0, GameScreen.screenHeight, 0x24);
        g.drawImage(borderImages[1], GameScreen.screenWidth, 0, 0x18);
        g.drawImage(borderImages[3], GameScreen.screenWidth, GameScreen.screenHeight, 0x28);
    }

    public final void drawExtras(Graphics g) {
        titleLabel.paint(g);
        statusLabel.paint(g);
        GameScreen.drawTime(g);
        GameScreen.drawCompass(g);
    }

    public final void onSelectionChanged(Scroller scroller, int i) {
        // Scroller reports 1 when a segment boundary is passed; for scroller 5 that clears the
        // status text.
        if (scroller.index == 5 && i == 1) {
            statusLabel.setLabel("");
        }

    }

    /**
     * 256000 is 500 << 9 and 2048000 is 4000 << 9, so this inverts setView: world 256000 maps to
     * pixel 0 and the centre maps to viewWidth / 2.
     */
    public static final int toMapX(int pos) {
        return (pos - 256000) * viewWidth / 2048000;
    }

    public static final int toMapY(int pos) {
        // Uses the same scale as toMapX, flipped so that a larger world y is higher on screen;
        // world 256000 maps to the bottom row, viewHeight - 1.
        return viewHeight - 1 - (pos - 256000) * viewHeight / 2048000;
    }

    private static void loadAssets() {
        needsInit = false;
        // The byte array is taken before its cache entry is unloaded.
        mapData = ResourceLoader.getBytes(5, 5 + GameScreen.location);
        ResourceLoader.unload(5, 5 + GameScreen.location);
        BaseScreen.advanceCounter();
        System.gc();
        // Each location has its own backdrop; the image ids step by 27 from 62.
        backdropImage = DrawUtil.takeImage(62 + GameScreen.location * 27);
        BaseScreen.advanceCounter();
        System.gc();
        markerImage = DrawUtil.takeImage(60);
        BaseScreen.advanceCounter();
        borderImages = ResourceLoader.loadImages(null, 46, 6, 0,true);
        marginX = borderImages[0].getWidth();
        marginY = borderImages[0].getHeight() - 2;
        // The map area is the screen minus one margin on each side. The margins come from the
        // corner image, with marginY 2 pixels short of its height: a 176 by 208 screen with a 12
        // by 14 corner gives a 152 by 184 area.
        viewWidth = GameEngine.screenWidth - (marginX << 1);
        viewHeight = GameEngine.screenHeight - (marginY << 1);
        // Pre-renders the side strips once the area size is known and puts them in entries 5 and
        // 4, so drawOverlay draws each edge in one call.
        Image strip = Image.createImage(marginX, viewHeight);
        Graphics stripGraphics = strip.getGraphics();
        fillColumn(stripGraphics, 0, 20, 0);
        borderImages[5] = strip;
        strip = Image.createImage(viewWidth, marginY);
        stripGraphics = strip.getGraphics();
        fillRow(stripGraphics, 0, 20, 0);
        borderImages[4] = strip;
        BaseScreen.advanceCounter();
        locationName = StringTable.getString(142 + GameScreen.location);
        titleLabel = (new Widget()).initText(locationName, BaseScreen.titleStyle, GameScreen.screenWidth, 1);
        statusLabel = (new Widget()).initLabel("", BaseScreen.titleStyle, GameEngine.screenWidth - 4, 0, instance);
        statusLabel.offsetX = 2;
        statusLabel.offsetY = GameEngine.screenHeight - statusLabel.height - 1;
        BaseScreen.advanceCounter();
        // Three widgets are stacked by layoutFlow: top margin, map area and bottom margin. The map
        // area's focusIndex 1 is what onDrawItem tests.
        Widget topStrip = (new Widget()).setSize(GameScreen.screenWidth, marginY, -1);
        Widget mapArea;
        (mapArea = (new Widget()).setSize(viewWidth, viewHeight, -1)).ownerScene = 32;
        mapArea.focusIndex = 1;
        mapArea.offsetX = marginX;
        Widget bottomStrip = (new Widget()).setSize(GameScreen.screenWidth, marginY, -1);
        Vector items;
        (items = new Vector()).addElement(topStrip);
        items.addElement(mapArea);
        items.addElement(bottomStrip);
        instance.overlay = (new Widget()).layoutFlow(1, items, GameScreen.screenWidth, 0);
        BaseScreen.advanceCounter();
        cursorImages = new Image[2][2][2];
        Image[] cursorFrames = ResourceLoader.loadImages(null, 52, 8, 0,true);

        for(int frame = 0; frame < 8; ++frame) {
            // The three bits of the frame number index the three dimensions, high bit first: frame
            // 5 (binary 101) goes to [1][0][1].
            cursorImages[frame >>> 2 & 1][frame >>> 1 & 1][frame >>> 0 & 1] = cursorFrames[frame];
        }

        BaseScreen.advanceCounter();
    }

    public static final void releaseAssets() {
        // Setting needsInit makes the next onEnter reload everything dropped here.
        needsInit = true;
        instance.overlay = null;
        titleLabel = null;
        statusLabel = null;
        cursorImages = null;
        markerImage = null;
        mapData = null;
        borderImages = null;
        backdropImage = null;
    }

    /**
     * Set by releaseAssets and by entering from scene 20; loadAssets clears it first thing.
     */
    private static boolean needsInit;
    private static String locationName;
}
