import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's resources (the ids ResourceLoader and ResourceData know) into the classes
 * folder: the string table from strings.txt, the title font drawn from an AWT font, flat
 * placeholder images, palettes, data tables and silent sounds. Build tool, run by Maven:
 * java ResourceGen.java SRC_DIR OUT_DIR
 * Sizes are for MicroEmulator's default full screen of 176 x 220.
 */
public class ResourceGen {
    static File out;

    static final int T = 0, BLACK = 0xFF000000, GOLD = 0xFFF4B901, DARK = 0xFF202020, BROWN = 0xFF7D1400;
    /** Every image has a 16-entry palette, so each .plt is 16 * 3 palette bytes and a CRC. */
    static final int PALETTE = 16;
    /** Sprite palette: 0 clear, 1 animal, 2 antlers, 3 bush, 4 tree; /2.plt and /3.plt recolour it. */
    static final int[] SPRITES = { T, 0xFF8A5A2A, 0xFFE0D0B0, 0xFF2F5F1F, 0xFF1F3F10 };
    /** Per location: ground, near scenery (row 0 inside a zone, row 1 outside), far scenery. */
    static final int[][] LAND = { { 0xFF4A7A2A, 0xFF2A4A1A, 0xFF5A8A3A, 0xFF6A7A8A },
            { 0xFF8A7A3A, 0xFF5A5A2A, 0xFF9A8A4A, 0xFF7A7A8A }, { 0xFFC8D0D8, 0xFF7A8A7A, 0xFFD8E0E8, 0xFF9AA0B0 } };
    /** Map zones per location (x, y, width, height in map pixels), where cover is near. */
    static final int[][] ZONES = { { 20, 30, 70, 80 }, { 80, 100, 60, 70 }, { 30, 120, 90, 50 } };
    /**
     * Sprite images 142-154 (0-12 in the frame sets; width, height, palette index) in image sets:
     * 0 the bodies of animal classes 0-2 standing (0-2) and down (3-5), 1 the antlers (6, drawn on
     * normal animals only), 2-4 a bush and a tree of location 2 (7-8), 1 (9-10) and 0 (11-12).
     */
    static final int[][] SPRITE_IMAGES = { { 30, 20, 1 }, { 40, 28, 1 }, { 52, 36, 1 }, { 30, 10, 1 }, { 40, 14, 1 },
            { 52, 18, 1 }, { 16, 10, 2 }, { 48, 28, 3 }, { 28, 64, 4 }, { 48, 28, 3 }, { 28, 64, 4 }, { 48, 28, 3 }, { 28, 64, 4 } };
    static final int[][] IMAGE_SETS = { { 0, 5 }, { 6, 6 }, { 7, 8 }, { 9, 10 }, { 11, 12 } };
    /** The map fills the screen inside the borders: 176 - 2 * 8 by 220 - 2 * (10 - 2). */
    static final int MAP_W = 160, MAP_H = 204;

    public static void main(String[] args) throws Exception {
        out = new File(args[1]);
        out.mkdirs();
        // The strings come first because the font draws every character they use.
        String[] strings = strings(new File(args[0], "strings.txt"));
        font(strings);
        images();
        data();
        for (int i = 1; i <= 13; i++) {
            write(i + ".mid", midi());
        }
    }

    /** /1.dat: an int count, then one UTF string per id; ids strings.txt leaves out are empty. */
    static String[] strings(File file) throws IOException {
        TreeMap<Integer, String> map = new TreeMap<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t');
            // Lines without a tab, or starting with one, are skipped; a non-numeric id makes
            // parseInt throw, and a repeated id keeps the last text.
            if (tab > 0) {
                // A literal backslash-n in the file becomes a line break.
                map.put(Integer.parseInt(line.substring(0, tab).trim()), line.substring(tab + 1).replace("\\n", "\n"));
            }
        }
        // Highest id plus one: ids 0 and 5 give 6 strings, 1-4 empty. With no usable line the map
        // is empty and lastKey throws.
        String[] s = new String[map.lastKey() + 1];
        Data d = new Data();
        d.writeInt(s.length);
        for (int i = 0; i < s.length; i++) {
            s[i] = map.getOrDefault(i, "");
            // writeUTF writes a 2-byte length, then modified UTF-8; a string over 65535 encoded
            // bytes throws.
            d.writeUTF(s[i]);
        }
        write("1.dat", d.bytes());
        return s;
    }

    /**
     * /2.png and /2.dat: the title font in BitmapFont's format. One cell per character (its
     * advance by the line height) in a single row; the space has no image.
     */
    static void font(String[] strings) throws IOException {
        // Sorted and without repeats, so glyphs are written in char order, each once.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 33; c < 127; c++) {
            chars.add(c);
        }
        for (String s : strings) {
            for (char c : s.toCharArray()) {
                // Space, line breaks and other control characters get no glyph; the space is
                // written on its own after the glyphs.
                if (c > ' ') {
                    chars.add(c);
                }
            }
        }
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        // The line height is ascent plus descent, without leading; every cell is that tall.
        int height = fm.getAscent() + fm.getDescent(), width = 0;
        for (char c : chars) {
            width += fm.charWidth(c);
        }
        BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        // Without antialiasing each glyph pixel is gold or clear; blended edge colours could push
        // the image past the 16 colours png allows.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(new Color(GOLD));
        // 5 unused bytes, line height, character spacing, 1 unused; glyph and extra counts; per
        // glyph: char, image x, y, width, height, offset x, y, advance, 1 unused; the space: char,
        // width, advance.
        Data d = new Data();
        d.write(new byte[5]);
        d.writeByte(height);
        d.writeByte(0);
        d.writeByte(0);
        d.writeShort(chars.size());
        d.writeShort(1);
        int x = 0;
        for (char c : chars) {
            // The baseline at the ascent puts each glyph's top at row 0 of its cell.
            g.drawString(String.valueOf(c), x, fm.getAscent());
            d.writeChar(c);
            d.writeShort(x);
            d.writeShort(0);
            d.writeByte(fm.charWidth(c));
            d.writeByte(height);
            d.writeByte(0);
            d.writeByte(0);
            d.writeByte(fm.charWidth(c));
            d.writeByte(0);
            // Cells touch: each starts where the previous advance ended, matching the x written
            // for it.
            x += fm.charWidth(c);
        }
        d.writeChar(' ');
        d.writeByte(fm.charWidth(' '));
        d.writeByte(fm.charWidth(' '));
        write("2.dat", d.bytes());
        png(2, im);
    }

    static void images() throws IOException {
        png(4, box(120, 48, BROWN, GOLD));
        png(5, box(176, 40, 0xFF3A2A10, GOLD));
        png(6, box(176, 220, 0xFF5A3A1A, 0xFF5A3A1A));
        // Menu row backgrounds (Widget): 7 a row, 8 the selected row.
        png(7, box(120, 16, 0xFF3A2A10, 0xFF7D5A20));
        png(8, box(120, 16, BROWN, 0xFFFFFF00));
        // Scope and binocular masks: black with clear lenses.
        BufferedImage scope = box(150, 150, BLACK, BLACK);
        // AlphaComposite.Src makes the clear colour replace the black; a normal blend would leave
        // the black. A 1-pixel black rim stays round the lens.
        clear(scope).fillOval(1, 1, 148, 148);
        png(9, scope);
        BufferedImage binoculars = box(170, 110, BLACK, BLACK);
        // The two lenses overlap between x 65 and 105.
        clear(binoculars).fillOval(5, 5, 100, 100);
        clear(binoculars).fillOval(65, 5, 100, 100);
        png(10, binoculars);
        for (int i = 11; i <= 14; i++) {
            // Red and green rise by 0x20 per image: 11 is 0xFF6A4A2A, 14 is 0xFFCAAA2A.
            png(i, box(48, 32, 0xFF6A4A2A + 0x202000 * (i - 11), GOLD));
        }
        // Scope crosshairs: black lines on clear.
        for (int i = 15; i <= 16; i++) {
            // An odd size puts row and column 30 in the exact middle.
            BufferedImage cross = box(61, 61, T, T);
            Graphics2D g = cross.createGraphics();
            g.setColor(Color.BLACK);
            g.drawLine(0, 30, 60, 30);
            g.drawLine(30, 0, 30, 60);
            if (i == 16) {
                g.drawOval(15, 15, 30, 30);
            }
            png(i, cross);
        }
        // Weapon icons 17-22 in frame 23, call icons 24-28 in frame 29: icons keep a clear rim.
        for (int i = 17; i <= 29; i++) {
            // Icons step by 0x1810, from 0xFF806040 (17) to 0xFF8168F0 (28); their T border gives
            // the clear rim.
            png(i, i == 23 || i == 29 ? box(32, 20, DARK, GOLD) : box(32, 20, 0xFF806040 + 0x1810 * (i - 17), T));
        }
        // Clock digits: ten 6-pixel digits and a 3-pixel separator, drawn in the clock frame.
        BufferedImage digits = box(63, 9, T, T);
        Graphics2D g = digits.createGraphics();
        // Antialiasing off keeps the digits to white and clear, within the 16-colour palette.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 9));
        g.setColor(Color.WHITE);
        for (int i = 0; i < 10; i++) {
            g.drawString(String.valueOf(i), 6 * i, 8);
        }
        g.fillRect(61, 2, 1, 1);
        g.fillRect(61, 6, 1, 1);
        png(30, digits);
        png(31, box(33, 15, DARK, GOLD));
        png(32, box(16, 128, DARK, GOLD));
        png(33, box(16, 16, DARK, GOLD));
        png(34, box(128, 9, DARK, 0xFF808080));
        png(35, box(60, 11, T, GOLD));
        png(36, box(42, 14, DARK, GOLD));
        for (int i = 37; i <= 39; i++) {
            png(i, box(5, 10, 0xFFC0A060 + 0x100000 * (i - 37), BLACK));
        }
        png(40, box(24, 12, GOLD, BLACK));
        png(41, box(12, 12, 0xFFA0C0FF, BLACK));
        png(42, box(10, 10, GOLD, BLACK));
        png(43, box(10, 10, DARK, GOLD));
        png(44, box(8, 14, GOLD, BLACK));
        png(45, box(8, 14, GOLD, BLACK));
        // Map borders: corners TL, TR, BL, BR, then the top edge and side edge tiles.
        for (int i = 46; i <= 49; i++) {
            png(i, box(8, 10, BROWN, GOLD));
        }
        png(50, box(1, 8, BROWN, BROWN));
        png(51, box(8, 1, BROWN, BROWN));
        // Map cursor frames, one colour per frame (its three bits).
        for (int i = 52; i <= 59; i++) {
            int f = i - 52;
            // Bit 4 adds red 0xC0, bit 2 green 0xC0, bit 1 blue 0xC0 to grey 0x40: frame 5 is
            // 0xFFC040C0.
            png(i, box(5, 5, 0xFF404040 | (f & 4) * 0x300000 | (f & 2) * 0x6000 | (f & 1) * 0xC0, BLACK));
        }
        png(60, box(9, 9, 0xFFFF0000, BLACK));
        // Per location: preview, map (zone shaded), hunt background, scenery tiles, zoomed tiles.
        for (int k = 0; k < 3; k++) {
            // Each location takes 18 ids from 61 + 27k: 61-78, 88-105 and 115-132.
            int b = 61 + 27 * k;
            int[] land = LAND[k], z = ZONES[k];
            png(b, box(160, 48, land[0], GOLD));
            BufferedImage map = box(MAP_W, MAP_H, land[0], land[0]);
            Graphics2D mg = map.createGraphics();
            mg.setColor(new Color(land[1]));
            mg.fillRect(z[0], z[1], z[2], z[3]);
            png(b + 1, map);
            png(b + 2, box(200, 180, 0xFF6A8AB0, 0xFF6A8AB0));
            png(b + 3, box(40, 170, land[0], land[0]));
            for (int i = 0; i < 8; i++) {
                // Tiles b+4 to b+7 take row 0's colour (inside a zone), b+8 to b+11 row 1's.
                png(b + 4 + i, box(40, 24, land[1 + i / 4], land[1 + i / 4]));
            }
            for (int i = 0; i < 4; i++) {
                png(b + 12 + i, box(40, 16, land[3], land[3]));
            }
            png(b + 16, box(80, 170, land[0], land[0]));
            png(b + 17, box(80, 48, land[1], land[1]));
        }
        // Sprite images, in the shared sprite palette.
        for (int i = 0; i < SPRITE_IMAGES.length; i++) {
            int[] sprite = SPRITE_IMAGES[i];
            BufferedImage s = box(sprite[0], sprite[1], T, T);
            Graphics2D sg = s.createGraphics();
            sg.setColor(new Color(SPRITES[sprite[2]]));
            sg.fillOval(0, 0, sprite[0], sprite[1]);
            // The sprite colours come first, so index 0 is clear and 1 to 4 match SPRITES in every
            // sprite image; that is what lets /2.plt and /3.plt recolour them by index.
            png(142 + i, s, SPRITES);
        }
        // Palettes: 1 sky (for image 6), 2 and 3 the sprite colours of locations 1 and 2.
        write("1.plt", plt(0xFF2A4D7A));
        write("2.plt", plt(T, 0xFF9A7040, 0xFFF0E0C0, 0xFF6A6A2A, 0xFF4A4A20));
        write("3.plt", plt(T, 0xFFB0A090, 0xFFFFFFFF, 0xFF8A9A8A, 0xFF5A6A5A));
    }

    /** Data tables /3.dat to /11.dat. */
    static void data() throws IOException {
        // 3: sine table, amplitude 512.
        Data d = new Data();
        d.writeInt(64);
        for (int i = 0; i < 64; i++) {
            // 64 steps per turn: entry 16 is 512, entry 8 is 362.
            d.writeInt((int) Math.round(512 * Math.sin(2 * Math.PI * i / 64)));
        }
        write("3.dat", d.bytes());
        // 4: crosshair per weapon: a count, then centre x, y, half width, half height in 1/128 screen.
        d = new Data();
        int[] arms = { 4, 6, 8, 8, 10, 8 };
        for (int arm : arms) {
            // Count 2, then the horizontal bar (arm wide, 0 high) and the vertical bar (0 wide,
            // arm high), both centred at 64 of 128.
            d.write(new byte[] { 2, 64, 64, (byte) arm, 0, 64, 64, 0, (byte) arm });
        }
        write("4.dat", d.bytes());
        // 5-7: map zones as (gap, run) pairs of unsigned shorts over the map's pixels row by row.
        for (int k = 0; k < 3; k++) {
            int[] z = ZONES[k];
            d = new Data();
            for (int y = 0; y < z[3]; y++) {
                // The first gap runs from the map's top left to the zone's first pixel, later gaps
                // from a run's end to the next row's start. Location 0: gap 30 * 160 + 20 = 4820,
                // run 70, then gap 90 and run 70 for each of 80 rows.
                d.writeShort(y == 0 ? z[1] * MAP_W + z[0] : MAP_W - z[2]);
                d.writeShort(z[2]);
            }
            write((5 + k) + ".dat", d.bytes());
        }
        // 8: one frame set of 5 image sets (first and last sprite image); no size slots.
        d = new Data();
        d.writeShort(1);
        d.writeByte(IMAGE_SETS.length);
        for (int[] r : IMAGE_SETS) {
            // First image in the high 16 bits, last in the low: { 7, 8 } is 0x00070008.
            d.writeInt(r[0] << 16 | r[1]);
        }
        d.writeByte(0);
        write("8.dat", d.bytes());
        // 9: sprites, one per image: image, height.
        d = new Data();
        d.writeShort(SPRITE_IMAGES.length);
        for (int i = 0; i < SPRITE_IMAGES.length; i++) {
            d.writeShort(i);
            d.writeByte(SPRITE_IMAGES[i][1]);
        }
        write("9.dat", d.bytes());
        // 10: tiles (Drone's elements): parts as sprite, x, y from the feet, facing right. Per
        // animal class 7 elements: 0 stand, 1 graze (antlers lower), 2-3 walk and 4-5 run (the
        // body bobs), 6 down; then the near cover (bushes) and the far cover (trees), one part
        // per location of which only the enabled image set draws.
        List<int[][]> tiles = new ArrayList<>();
        // Walk element 3 rises 1 pixel and run element 4 rises 2, so each pair bobs.
        int[] lift = { 0, 0, 0, 1, 2, 0 };
        for (int c = 0; c < 3; c++) {
            int w = SPRITE_IMAGES[c][0], h = SPRITE_IMAGES[c][1];
            for (int e = 0; e < 6; e++) {
                int graze = e == 1 ? 8 : 0;
                // The body is centred on the feet with its bottom on them; the antlers sit 8
                // pixels above it and drop 8 while grazing. Class 0 (30 x 20): body at (-15, -20),
                // antlers at (3, -28), grazing (3, -20).
                tiles.add(new int[][] { { c, -w / 2, -h - lift[e] }, { 6, w / 2 - 12, -h - 8 - lift[e] + graze } });
            }
            // Offset by half the standing height: class 0's down image is 10 high, so -20 / 2 =
            // -10 puts its bottom on the feet.
            tiles.add(new int[][] { { 3 + c, -w / 2, -h / 2 } });
        }
        tiles.add(new int[][] { { 7, -24, -28 }, { 9, -24, -28 }, { 11, -24, -28 } });
        tiles.add(new int[][] { { 8, -14, -64 }, { 10, -14, -64 }, { 12, -14, -64 } });
        d = new Data();
        d.writeShort(tiles.size());
        for (int[][] tile : tiles) {
            d.writeByte(tile.length);
            for (int[] part : tile) {
                d.writeShort(part[0]);
                d.writeShort(part[1]);
                d.writeShort(part[2]);
            }
        }
        write("10.dat", d.bytes());
        // 11: tile sets 0-2 the animal classes (tiles 7c..7c+6), 3 near and 4 far cover (one
        // variant each); each tile with its width.
        d = new Data();
        d.writeShort(5);
        for (int set = 0; set < 5; set++) {
            // Tiles 0-20 are the classes (7 each), 21 the bush tile and 22 the tree tile, so set 3
            // starts at 18 + 3 = 21 and set 4 at 22.
            int first = set < 3 ? 7 * set : 18 + set, count = set < 3 ? 7 : 1;
            d.writeShort(count);
            for (int t = first; t < first + count; t++) {
                d.writeShort(t);
                // The width written is that of the image of the tile's first part.
                d.writeShort(SPRITE_IMAGES[tiles.get(t)[0][0]][0]);
            }
        }
        write("11.dat", d.bytes());
    }

    /** A w x h image filled with fill inside a 1-pixel border (ARGB; 0 is clear). */
    static BufferedImage box(int w, int h, int fill, int border) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Edge pixels take the border colour; a 1-wide or 1-high image is all border.
                im.setRGB(x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? border : fill);
            }
        }
        return im;
    }

    /** Graphics that paint clear pixels. */
    static Graphics2D clear(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(0, true));
        return g;
    }

    /**
     * /id.png: 8-bit indexed, its palette (the given colours first, then those found) padded to
     * 16 entries, so PLTE data always starts at byte 41; clear colours go in tRNS.
     */
    static void png(int id, BufferedImage im, int... base) throws IOException {
        List<Integer> pal = new ArrayList<>();
        for (int c : base) {
            pal.add(c);
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < im.getHeight(); y++) {
            // Filter type 0 (none) begins every scanline, as PNG requires.
            raw.write(0);
            for (int x = 0; x < im.getWidth(); x++) {
                int c = im.getRGB(x, y);
                // Any pixel with alpha 0 becomes colour 0 whatever its RGB, and every other pixel
                // is made fully opaque, so an image holds only clear and opaque colours.
                c = c >>> 24 == 0 ? 0 : c | 0xFF000000;
                if (!pal.contains(c)) {
                    pal.add(c);
                }
                raw.write(pal.indexOf(c));
            }
        }
        if (pal.size() > PALETTE) {
            throw new IllegalStateException("too many colours in image " + id);
        }
        int[] colours = new int[pal.size()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = pal.get(i);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
        Data ihdr = new Data();
        ihdr.writeInt(im.getWidth());
        ihdr.writeInt(im.getHeight());
        // Bit depth 8, colour type 3 (indexed), default compression and filter, no interlace.
        ihdr.write(new byte[] { 8, 3, 0, 0, 0 });
        chunk(o, "IHDR", ihdr.bytes());
        // PLTE always holds 48 bytes, so its data starts at 8 signature bytes + 25 of IHDR + 8 of
        // length and type = 41, and a .plt's 52 bytes match the PLTE data and CRC there.
        chunk(o, "PLTE", palette(colours));
        // tRNS runs only up to the last clear entry; PNG treats the entries past it as opaque.
        // Opaque black 0xFF000000 is not 0, so it stays opaque.
        int clear = pal.lastIndexOf(0);
        if (clear >= 0) {
            byte[] alpha = new byte[clear + 1];
            for (int i = 0; i < alpha.length; i++) {
                alpha[i] = (byte) (pal.get(i) == 0 ? 0 : 255);
            }
            chunk(o, "tRNS", alpha);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // Closing the stream finishes the zlib data IDAT needs.
        try (DeflaterOutputStream zs = new DeflaterOutputStream(z)) {
            zs.write(raw.toByteArray());
        }
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        write(id + ".png", o.toByteArray());
    }

    /** The 16-entry palette bytes (RGB) of the given colours, padded with black. */
    static byte[] palette(int... colours) {
        byte[] p = new byte[3 * PALETTE];
        for (int i = 0; i < colours.length; i++) {
            // Byte casts keep each channel's low 8 bits and drop alpha, so the clear colour T
            // becomes a black entry.
            p[3 * i] = (byte) (colours[i] >> 16);
            p[3 * i + 1] = (byte) (colours[i] >> 8);
            p[3 * i + 2] = (byte) colours[i];
        }
        return p;
    }

    /** A .plt: palette bytes, then the CRC the PLTE chunk has with them. */
    static byte[] plt(int... colours) {
        byte[] p = palette(colours);
        byte[] r = new byte[p.length + 4];
        System.arraycopy(p, 0, r, 0, p.length);
        int crc = crc("PLTE", p);
        for (int i = 0; i < 4; i++) {
            // Big-endian: shifts of 24, 16, 8, 0, since the subtraction binds tighter than >>.
            r[p.length + i] = (byte) (crc >> 24 - 8 * i);
        }
        return r;
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        // DataOutputStream writes straight through to o, which the caller keeps using.
        DataOutputStream d = new DataOutputStream(o);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        // The CRC covers the type and data, not the length, as PNG requires.
        d.writeInt(crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return (int) c.getValue();
    }

    /** A silent MIDI file: format 0, one track with a tempo and its end after one beat. */
    static byte[] midi() {
        return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xFF,
                0x51, 3, 7, (byte) 0xA1, 0x20, 96, (byte) 0xFF, 0x2F, 0 };
    }

    /** A data stream that keeps its bytes. */
    static class Data extends DataOutputStream {
        Data() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            // Inside this class out is the stream field inherited from DataOutputStream, which
            // shadows ResourceGen.out; it is the ByteArrayOutputStream given to super.
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static void write(String name, byte[] data) throws IOException {
        // Files.write replaces an existing file.
        Files.write(new File(out, name).toPath(), data);
    }
}
