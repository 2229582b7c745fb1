import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One thing of the hunt. Kind 0 is an animal: it walks the world map (worldX, worldY, leaving a
 * ring of track points) until it comes within 256000 of the hunter, then lives in the hunt view
 * by bearing (0..409599, a full turn) and distance. Kinds 1 and 2 are the near and far cover of
 * the field, which only stand where setPosition puts them.
 *
 * Positions are 9-bit fixed point and distances follow GeomUtil: the Manhattan distance, with
 * GeomUtil.angleOf, cosine and sine as its exact inverse pair, so bearing and distance turn back
 * into the same map position.
 *
 * Sprites come from GameScreen.sprites: set 0..2 is the animal class (elements: 0 stand,
 * 1 graze, 2-3 walk, 4-5 run, 6 down), set 3 the near cover and set 4 the far cover (one element
 * per variant). Every element faces right; its parts are placed relative to the feet.
 */
public final class Drone {
    /** Percent chances of the animal classes 0..2 for each player level 0..6. */
    public static final int[][] levelTable = new int[][]{{80, 20, 0}, {70, 25, 5}, {60, 30, 10}, {50, 35, 15}, {40, 40, 20}, {30, 45, 25}, {20, 50, 30}};
    /** Scales in percent of the sprite slots after the full-size slot 0, largest first. */
    public static final int[] slotScales = new int[]{75, 50, 35, 25, 18, 13, 10};
    /** Image sets drawn for normal animals and cover, and for special (rare) animals. */
    public static boolean[] enabledNormal;
    public static boolean[] enabledSpecial;
    private static Image mark;

    // Distance at which a sprite is drawn at full size (50 units of 512).
    private static final int NEAR = 25600;
    private static final int RANGE = 256000;
    /**
     * Flight pace: 30 units a second.
     */
    private static final int RUN = 15360;
    private static final int RUN_TURN = 30720;
    private static final int TRACK_TIME = 5000;
    private static final int[] WEIGHT_MIN = new int[]{90, 160, 250};
    private static final int[] WEIGHT_SPAN = new int[]{60, 90, 120};
    private static final int[] POWER_MIN = new int[]{0, 4, 8};
    private static final int[] POWER_SPAN = new int[]{1, 4, 7};

    public int kind;
    public int bearing;
    public int distance;
    public int worldX;
    public int worldY;
    public int velX;
    public int velY;
    public boolean caught;
    public boolean stunned;
    public int stunTime;
    public boolean frozen;
    public boolean escaped;
    public boolean tracked;
    public boolean notable;
    public String description;
    public int weight;
    public int score;
    public int trophyWeight;
    public int weapon;
    public int power;
    public int location;
    public int team;
    public int[][] trail;
    public int trailTail;
    public final int trailCapacity = 6;

    private int level;
    private boolean special;
    private boolean scared;
    private int pace;
    private int turn;
    private int actionTime;
    private int animTime;
    private int trailTime;
    private int facing;
    private int direction;
    private int variant;

    public Drone(int kind) {
        this.kind = kind;
        facing = 2 * RandomUtil.nextRandom(2) - 1;
        if (kind != 0) {
            // Kind 1 draws from set 3, kind 2 from set 4.
            variant = RandomUtil.nextRandom(GameScreen.sprites[2 + kind].tiles.length);
        }
    }

    /**
     * Makes the orange mark drawn under a tracked animal: a small triangle pointing up.
     */
    public static final void loadImages() {
        int[] rgb = new int[7 * 4];
        for (int row = 0; row < 4; row++) {
            // Row r is 2r + 1 pixels wide, centred on column 3.
            for (int col = 3 - row; col <= 3 + row; col++) {
                rgb[row * 7 + col] = 0xFFFF8000;
            }
        }
        // With processAlpha, the zero entries outside the triangle are clear.
        mark = Image.createRGBImage(rgb, 7, 4, true);
    }

    public static final void unloadImages() {
        mark = null;
    }

    /**
     * Places cover around the hunter.
     */
    public final void setPosition(int bearing, int distance) {
        this.bearing = bearing;
        this.distance = distance;
    }

    /**
     * An animal of class level at (x, y) on the world map.
     */
    public final void spawnAt(int x, int y, int level) {
        worldX = x;
        worldY = y;
        breed(level);
    }

    /**
     * A new way to walk: a random heading at 20 to 40 units a second, and no tracks yet.
     */
    public final void respawn() {
        int speed = 10240 + RandomUtil.nextRandom(10240);
        int heading = GeomUtil.randomAngle();
        velX = speed * GeomUtil.cosine(heading) / 512;
        velY = speed * GeomUtil.sine(heading) / 512;
        trail = new int[trailCapacity][];
        trailTail = 0;
        trailTime = 0;
    }

    /**
     * Walks the map, turning back at its edges, lays a track point every 5 s and offers a track
     * point under the map cursor to GameScene.
     */
    public final void move(int elapsed) {
        worldX += velX * elapsed / 1000;
        worldY += velY * elapsed / 1000;
        // The world is 2560000 (5000 units) square; an animal past an edge is put back on it and
        // turns on that axis.
        if (worldX < 0 || worldX >= 2560000) {
            velX = -velX;
            worldX = worldX < 0 ? 0 : 2559999;
        }
        if (worldY < 0 || worldY >= 2560000) {
            velY = -velY;
            worldY = worldY < 0 ? 0 : 2559999;
        }
        // The remainder carries over, so one call lays one point at most: 12000 ms lays one and
        // leaves 7000, and the next call lays the second.
        if ((trailTime += elapsed) >= TRACK_TIME) {
            trailTime -= TRACK_TIME;
            trail[trailTail] = new int[]{worldX, worldY};
            // Six slots: each point is overwritten 30 s after it was laid.
            trailTail = (trailTail + 1) % trailCapacity;
        }
        int cursorX = GameScene.toMapX(GameScreen.viewX);
        int cursorY = GameScene.toMapY(GameScreen.viewY);
        for (int i = 0; i < trailCapacity; i++) {
            int[] point = trail[i];
            // Within 2 map pixels each way; of several matches the last in the ring wins.
            if (point != null && Math.abs(GameScene.toMapX(point[0]) - cursorX) <= 2 && Math.abs(GameScene.toMapY(point[1]) - cursorY) <= 2) {
                GameScene.pendingSelection = point;
                GameScene.pendingUnit = this;
            }
        }
    }

    /**
     * Draws the tracks with the cursor frame of [notable][newest][blink].
     */
    public final void drawOnMap(Graphics g) {
        // The newest point is the slot before trailTail; adding trailCapacity gives 5, not -1,
        // when trailTail is 0.
        int newest = (trailTail + trailCapacity - 1) % trailCapacity;
        for (int i = 0; i < trailCapacity; i++) {
            int[] point = trail[i];
            if (point != null) {
                // Anchor 3 is HCENTER | VCENTER.
                g.drawImage(GameScene.cursorImages[notable ? 1 : 0][i == newest ? 1 : 0][GameScene.blinkPhase], GameScene.toMapX(point[0]), GameScene.toMapY(point[1]), 3);
            }
        }
    }

    /**
     * Enters the hunt view: bearing and distance from the hunter, calm.
     */
    public final void activate() {
        distance = GeomUtil.distance(worldX, worldY, GameScreen.viewX, GameScreen.viewY);
        // Times 100 gives bearing finer units, so small turns still add up per tick.
        bearing = GeomUtil.angleOf(worldX - GameScreen.viewX, worldY - GameScreen.viewY) * 100;
        setAction(RandomUtil.nextRandom(3));
    }

    /**
     * Returns to the map at the place of its bearing and distance. One that left the range walks
     * on away from the hunter.
     */
    public final void deactivate(boolean outOfRange) {
        // Back to angle units; one that left walks on outward at 20 units a second.
        int heading = bearing / 100;
        worldX = GameScreen.viewX + distance * GeomUtil.cosine(heading) / 512;
        worldY = GameScreen.viewY + distance * GeomUtil.sine(heading) / 512;
        if (outOfRange) {
            velX = 10240 * GeomUtil.cosine(heading) / 512;
            velY = 10240 * GeomUtil.sine(heading) / 512;
        }
        // caught stays set, so a caught animal remains down.
        scared = false;
        stunned = false;
        frozen = false;
        escaped = false;
    }

    /**
     * Lives in the view: stands while stunned or frozen (a call's stun ends with it coming near),
     * otherwise grazes, wanders or comes near, and flees once scared or too near. The animal under
     * the crosshair becomes GameScreen.hoveredUnit; the nearest is ticked last and wins.
     */
    public final void tick(int elapsed) {
        if (kind != 0) {
            return;
        }
        // The clock runs before the caught check.
        animTime += elapsed;
        if (caught) {
            return;
        }
        if (stunned) {
            if ((stunTime -= elapsed) <= 0) {
                stunned = false;
                scared = false;
                setAction(2);
            }
        } else if (!frozen) {
            // A scared animal keeps fleeing; its action time is not counted down.
            if (!scared && (actionTime -= elapsed) <= 0) {
                setAction(RandomUtil.nextRandom(3));
            }
            // Positive pace moves away; coming near is -2560, 5 units a second.
            distance += pace * elapsed / 1000;
            // Bearings are angles times 100 (a turn is 409600); adding a full turn before % keeps
            // a negative step non-negative, since Java's % keeps the dividend's sign.
            bearing = (bearing + turn * elapsed / 1000 + 409600) % 409600;
            if (distance < 12800) {
                scare();
            }
            // A runner of the challenge is gone past the far side; any other once out of range.
            if (scared && (direction != 0 ? GeomUtil.signedAngle(bearing / 100 - 1024) * direction >= 1536 : distance >= RANGE)) {
                escaped = true;
                distance = RANGE;
            }
        }
        if (!escaped && parts(null, GameScreen.angleToScreenX(GameScreen.angle), GameScreen.centerY - GameScreen.sliderPanel.offsetY)) {
            GameScreen.hoveredUnit = this;
        }
    }

    /**
     * Starts an animal not caught on its flight; false when it was already fleeing.
     */
    public final boolean scare() {
        if (kind != 0 || caught || scared) {
            return false;
        }
        scared = true;
        stunned = false;
        frozen = false;
        pace = RUN;
        turn = 0;
        return true;
    }

    /**
     * The shot at (x, y) of the hunt panel. Cover that it meets takes it (true). An animal it
     * meets while canHit, within the weapon's range, is caught (true); any other animal is scared.
     */
    public final boolean shoot(int x, int y, boolean canHit, int weapon, boolean hunt) {
        if (kind != 0) {
            return parts(null, x, y);
        }
        if (caught) {
            return false;
        }
        // The range from levelData is in whole units; << 9 puts it in position units. Range is
        // checked before the hit.
        if (canHit && distance < GameScreen.levelData[7][weapon] << 9 && parts(null, x, y)) {
            caught = true;
            stunned = false;
            int meters = distance >> 9;
            // meters is the distance in whole units. Weight 100, power 2 at 40 units scores 100 +
            // 40 + 20 = 160, or 320 if special.
            score = (weight + 20 * power + meters / 2) * (special ? 2 : 1);
            trophyWeight = weight;
            this.weapon = weapon;
            location = GameScreen.location;
            if (hunt) {
                // a new trophy: the bonus slots of the HUD fill up to it
                GameScreen.bonusStep++;
                GameScreen.comboTimer.setSpeed(1);
            } else {
                GameScreen.chainCount++;
                if (special) {
                    GameScreen.rareCount++;
                }
                if (level == 2) {
                    GameScreen.bigCount++;
                }
            }
            return true;
        }
        // A miss, an animal out of range or a shot without canHit scares it.
        scare();
        return false;
    }

    public final void draw(Graphics g) {
        parts(g, 0, 0);
    }

    /**
     * Challenge: an animal of class size - 1, 100 units of 512 further away for each size step.
     */
    public final void setSize(int size) {
        breed(size - 1);
        // Size 1..3 gives class 0..2 at 51200, 102400 or 153600.
        distance = size * 51200;
    }

    /**
     * Challenge: runs across the view from the right (+1) or the left (-1) side.
     */
    public final void setDirection(int side) {
        direction = side;
        // Side +1 starts at angle 3584, side -1 at 2560; +4096 keeps the remainder non-negative.
        bearing = (1024 - side * 1536 + 4096) % 4096 * 100;
        scared = true;
        // Scared with pace 0: the distance stays and only the bearing moves.
        pace = 0;
        turn = side * RUN_TURN;
        facing = -side;
    }

    private void breed(int level) {
        this.level = level;
        weight = WEIGHT_MIN[level] + RandomUtil.nextRandom(WEIGHT_SPAN[level]);
        power = POWER_MIN[level] + RandomUtil.nextRandom(POWER_SPAN[level]);
        special = RandomUtil.nextRandom(10) == 0;
        team = special ? 1 : 0;
        // notable animals get the other track frames on the map.
        notable = special || level == 2;
        description = new StringBuffer().append(StringTable.getString(69 + GameScreen.location)).append(" ").append(StringTable.getString(108 + team))
                .append(" - ").append(StringTable.getString(85)).append(" : ").append(power).toString();
    }

    /**
     * 0 grazes in place, 1 wanders up to one unit a second each way, 2 comes near; for 2 to 6 s.
     */
    private void setAction(int next) {
        actionTime = 2000 + RandomUtil.nextRandom(4000);
        pace = next == 2 ? -2560 : next == 1 ? RandomUtil.nextRandom(1025) - 512 : 0;
        // Scaled by 51200 / distance so the sideways speed stays about the same at any distance;
        // the 12800 floor caps it at four times and keeps the divisor above zero.
        turn = next == 1 ? (RandomUtil.nextRandom(1025) - 512) * 51200 / Math.max(distance, 12800) : 0;
        if (turn != 0) {
            // Faces the way it turns: a positive turn faces left.
            facing = turn > 0 ? -1 : 1;
        }
    }

    /**
     * Draws the unit on g, or with g null tells whether (px, py) falls on what it draws. Only the
     * front half turn is shown; the feet stand lower and the sprite is larger the nearer it is.
     */
    private boolean parts(Graphics g, int px, int py) {
        int heading = bearing / 100;
        // Only headings within 1024 (a quarter of 4096) of the view are drawn or hit.
        if (GeomUtil.angleDifference(GameScreen.angle, heading) >= 1024) {
            return false;
        }
        int zoom = GameScreen.doubled ? 2 : 1;
        int x = GameScreen.angleToScreenX(GameScreen.angle - GeomUtil.signedAngle(GameScreen.angle - heading));
        // Nearer than NEAR draws as at NEAR: full size, lowest feet.
        int near = distance < NEAR ? NEAR : distance;
        // The feet drop below floorY by a quarter screen at NEAR and about an eighth at 51200.
        int y = GameScreen.floorY + GameScreen.screenHeight / 4 * NEAR / near;
        // Percent size: 100 at NEAR, 25 at 102400; doubled on a doubled screen.
        int wanted = zoom * 100 * NEAR / near;
        int slot = 0;
        int scale = 100;
        // slotScales fall, so this keeps the smallest scale still at least wanted: wanted 30 picks
        // slot 3 at 35; over 75 stays in slot 0 at 100.
        for (int i = 0; i < slotScales.length; i++) {
            if (slotScales[i] >= wanted) {
                slot = i + 1;
                scale = slotScales[i];
            }
        }
        TileData set;
        int element;
        if (kind == 0) {
            set = GameScreen.sprites[level];
            if (caught) {
                element = 6;
            } else if (stunned || frozen) {
                element = 0;
            } else if (scared) {
                // Run frames alternate every 150 ms, walk frames every 300 ms.
                element = 4 + (animTime / 150 & 1);
            } else if (pace == 0 && turn == 0) {
                element = 1;
            } else {
                element = 2 + (animTime / 300 & 1);
            }
        } else {
            set = GameScreen.sprites[2 + kind];
            element = variant;
        }
        boolean[] enabled = special ? enabledSpecial : enabledNormal;
        // TileData per part: tileKinds the image set, tileImages the image per slot, tileWidths
        // and tileHeights its width and height per slot, tileX and tileY its x and y at full size.
        for (int part = 0; part < set.tiles[element].length; part++) {
            Image image = set.tileImages[element][part][slot];
            if (image != null && enabled[set.tileKinds[element][part]]) {
                int w = set.tileWidths[element][part][slot];
                int h = set.tileHeights[element][part][slot];
                int dx = set.tileX[element][part] * scale / 100;
                // A mirrored part goes to the other side of the feet, its right edge at x - dx.
                int left = facing > 0 ? x + dx : x - dx - w;
                int top = y + set.tileY[element][part] * scale / 100;
                if (g != null) {
                    // Anchor 20 is TOP | LEFT.
                    g.drawRegion(image, 0, 0, w, h, facing > 0 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR, left, top, 20);
                } else if (px >= left && px < left + w && py >= top && py < top + h) {
                    return true;
                }
            }
        }
        if (g != null && tracked && mark != null) {
            // Anchor 17 is TOP | HCENTER: the mark's tip one pixel below the feet.
            g.drawImage(mark, x, y + 1, 17);
        }
        return false;
    }
}
