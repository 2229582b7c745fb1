import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Resource loading and palettes, under every scene's art (jobs 2-17): the resource table against
 * the generated files, palette swaps, the scaled sprite copies and their checksums. The game runs
 * to the main menu first (ResourceLoader, Image).
 */
public class ResourceTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startGame("DISABLE_MRC: true");
        waitScene(2, 20000);
        pressTo(FIRE, 10);
    }

    /** The colour of palette entry index in PNG or .plt bytes whose palette starts at offset. */
    private static int entry(byte[] bytes, int offset, int index) {
        // Each palette entry is 3 bytes (red, green, blue), so entry 2 at offset 41 reads bytes
        // 47..49.
        int p = offset + 3 * index;
        return (bytes[p] & 0xFF) << 16 | (bytes[p + 1] & 0xFF) << 8 | bytes[p + 2] & 0xFF;
    }

    private static int centre(Image image) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
        // Alpha is masked off so the result compares with the 24-bit palette entries.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * ResourceData and the generated files agree: an id flagged as its own file (2) has one, an
     * id without that flag has none, and no file lies past a type's count.
     */
    @Test
    public void everyTableEntryHasItsFileAndNoMore() {
        int base = 0;
        for (int type = 1; type < ResourceData.counts.length; type++) {
            String ext = ResourceLoader.extensions[type];
            // id runs one past the count, so the loop also checks that no file exists at id ==
            // count.
            for (int id = 0; id <= ResourceData.counts[type]; id++) {
                boolean own = id < ResourceData.counts[type] && (ResourceData.flags[base + id] & 2) != 0;
                boolean file = getClass().getResource("/" + id + ext) != null;
                assertEquals("/" + id + ext, own, file);
            }
            // flags is one flat array over all types, and base is the index of this type's first
            // id. Type 0 has no entries, so type 1 starts at flags[0].
            base += ResourceData.counts[type];
        }
    }

    /**
     * Image 6 is kept as bytes: with palette 1 it is the sky, without it the ground, so the
     * swapped palette is put back after use.
     */
    @Test
    public void paletteSwapGivesTheImageInThatPaletteAndRestoresIt() throws Exception {
        byte[] sky = ResourceLoader.getBytes(6, 1);
        // The palette goes in the high half of the key: 6 | 1 << 16 = 65542.
        assertEquals(entry(sky, 0, 0), centre(ResourceLoader.getImage(6 | 1 << 16)));
        byte[] png = ResourceLoader.getBytes(1, 6);
        // Offset 41 is where PLTE data starts when PLTE directly follows IHDR: 8 signature bytes,
        // 25 for the IHDR chunk, then 8 for PLTE's length and type.
        assertEquals(entry(png, 41, 0), centre(ResourceLoader.getImage(6)));
        // Without this check the test would also pass if the palette swap were ignored.
        assertTrue(entry(png, 41, 0) != entry(sky, 0, 0));
    }

    /**
     * The sprite images (kept as bytes, flag 32) take the palettes of locations 1 and 2 through
     * embedPayload as FrameLoader.loadSprites does: each gives a valid image in the new colours.
     */
    @Test
    public void embeddedPaletteGivesValidSprites() {
        for (int key = 2; key <= 3; key++) {
            byte[] palette = ResourceLoader.getBytes(6, key);
            for (int id = 142; id < ResourceData.counts[1]; id++) {
                assertTrue("image " + id, (ResourceData.flags[id] & 32) != 0);
                // Cloned so that embedPayload writes into a private copy, not into the array
                // getBytes returned.
                byte[] png = (byte[]) ResourceLoader.getBytes(1, id).clone();
                int index = -1;
                int colour = centre(Image.createImage(png, 0, png.length));
                // Takes the first of the 16 entries that matches the centre colour. If none
                // matches, index stays -1 and entry reads before the array, so the test fails with
                // an exception.
                for (int i = 0; i < 16 && index < 0; i++) {
                    index = entry(png, 41, i) == colour ? i : -1;
                }
                ImageDecoder.embedPayload(png, palette);
                assertEquals("image " + id + " palette " + key, entry(palette, 0, index),
                        centre(Image.createImage(png, 0, png.length)));
            }
        }
    }

    /**
     * rebuildImage gives a PNG of the asked size that Image.createImage accepts (its CRCs and
     * Adler-32 right over two stored blocks), each pixel the nearest of the source.
     */
    @Test
    public void rebuildImageScalesToTheAskedSize() throws Exception {
        BufferedImage source = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        int[] colours = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0x00000000 };
        source.setRGB(0, 0, 2, 2, colours, 0, 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(source, "png", out);
        byte[] scaled = ImageDecoder.rebuildImage(out.toByteArray(), 130, 131);
        Image image = Image.createImage(scaled, 0, scaled.length);
        assertEquals(130, image.getWidth());
        assertEquals(131, image.getHeight());
        int[] rgb = new int[130 * 131];
        image.getRGB(rgb, 0, 130, 0, 0, 130, 131);
        // These are the pixels on each side of the middle. Under the mapping x * 2 / 130, 64 * 2 /
        // 130 = 0 and 65 * 2 / 130 = 1; rows 65 and 130 of 131 fall in source rows 0 and 1.
        int[] at = { 65 * 130 + 64, 65 * 130 + 65, 130 * 130 + 64, 130 * 130 + 65 };
        for (int i = 0; i < 4; i++) {
            // A fully transparent pixel counts as 0 whatever its RGB, to match the source's fourth
            // colour 0x00000000.
            assertEquals(Integer.toHexString(colours[i]), colours[i], rgb[at[i]] >>> 24 == 0 ? 0 : rgb[at[i]]);
        }
    }

    /**
     * Checksum matches java.util.zip over part of a buffer, with runs of 0xFF long enough to
     * overflow Adler-32's deferred sums if they were reduced too late.
     */
    @Test
    public void checksumsMatchJavaUtilZip() {
        byte[] bytes = new byte[20000];
        new Random(5).nextBytes(bytes);
        // This gives 12000 bytes of 0xFF, far more than 5552, the longest run whose Adler-32 sums
        // fit in 32 bits before they must be reduced modulo 65521.
        for (int i = 8000; i < 20000; i++) {
            bytes[i] = (byte) 0xFF;
        }
        CRC32 crc = new CRC32();
        // Offset 7 and length 19990 leave bytes out at both ends, so a checksum that ignores the
        // offset or the length gives a different value.
        crc.update(bytes, 7, 19990);
        Adler32 adler = new Adler32();
        adler.update(bytes, 7, 19990);
        // getValue returns an unsigned long; the int cast keeps its low 32 bits for comparison
        // with the int results.
        assertEquals((int) crc.getValue(), Checksum.crc32(bytes, 7, 19990));
        assertEquals((int) adler.getValue(), Checksum.adler32(bytes, 7, 19990));
    }
}
