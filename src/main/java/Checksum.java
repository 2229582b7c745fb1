/**
 * CRC-32 and Adler-32 checksum helpers.
 */
public final class Checksum {
    private static int[] crcTable;

    /**
     * CRC-32 (IEEE polynomial 0xEDB88320). The 256-entry table is built lazily
     * on first use and cached in crcTable.
     */
    public static final int crc32(byte[] buffer, int offset, int length) {
        int index;
        int bitPass;
        int computed;
        // The table is shared and built lazily without locking, so two threads on first use could
        // both build it.
        if (crcTable == null) {
            crcTable = new int[256];

            for (index = 0; index < 256; ++index) {
                computed = index;
                bitPass = 8;
                while (--bitPass >= 0) {
                    if ((computed & 1) != 0) {
                        computed = 0xEDB88320 ^ (computed >>> 1);
                    } else {
                        computed = computed >>> 1;
                    }
                }
                crcTable[index] = computed;
            }
        }

        computed = 0xFFFFFFFF;
        while (--length >= 0) {
            // Buffer bytes are sign-extended, but the mask with 0xFF keeps the table index in
            // 0..255.
            computed = crcTable[(computed ^ buffer[offset++]) & 0xFF] ^ (computed >>> 8);
        }
        return ~computed;
    }

    /**
     * Adler-32 checksum. The running sums are reduced modulo 65521, deferring
     * the reduction in blocks of 3854 bytes (the largest count whose sums still
     * fit in a signed int) so the modulo cost is amortized.
     */
    public static final int adler32(byte[] buffer, int offset, int length) {
        int s1 = 1;
        int s2 = 0;
        while (length > 0) {
            // At most 3854 bytes are summed before s1 and s2 are reduced, so the deferred sums
            // stay within int range.
            int i = length < 3854 ? length : 3854;
            length -= i;
            while (i-- > 0) {
                // s1 is updated first and its new value is then added to s2, which is the Adler-32
                // order.
                s2 += s1 += buffer[offset++] & 0xFF;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        // The result is s2 in the high 16 bits and s1 in the low 16 bits; an empty input gives 1.
        return (s2 << 16) | s1;
    }
}
