/**
 * The resource table ResourceLoader works from: how many resources of each type there are and one
 * flag byte per resource. It must match the files src/build/ResourceGen.java writes.
 */
public final class ResourceData {
    /**
     * Resources per type, indexed like ResourceLoader.extensions: 155 images (.png, ids 0..154),
     * 14 sounds (.mid), 12 data files (.dat) and 4 palettes (.plt). Id 0 of each type is unused.
     */
    public static final int[] counts = { 0, 155, 14, 0, 0, 12, 4 };

    /**
     * One byte per resource, the types one after another in the order of counts: 2 is its own
     * file, 32 an image kept as bytes (image 6 for its palette swap, the sprite images from 142 on).
     * Resources that have no file keep 0.
     */
    public static final byte[] flags = new byte[155 + 14 + 12 + 4];

    static {
        // Start of the current type in flags.
        int base = 0;
        for (int t = 1; t < counts.length; t++) {
            for (int i = 0; i < counts[t]; i++) {
                // Id 0 of each type has no file.
                flags[base + i] = (byte) (i == 0 ? 0 : 2);
            }
            base += counts[t];
        }
        // Images 1 and 3 have no file, nor the last 9 of each location's 27 image ids from 61 on.
        flags[1] = 0;
        flags[3] = 0;
        for (int i = 61; i < 142; i++) {
            // E.g. 61..78 keep their files and 79..87 have none; 142 is 61 + 3 * 27.
            if ((i - 61) % 27 >= 18) {
                flags[i] = 0;
            }
        }
        // |= keeps flag 2, so these stay files too.
        flags[6] |= 32;
        for (int i = 142; i < 155; i++) {
            flags[i] |= 32;
        }
    }
}
