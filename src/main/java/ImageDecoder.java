import javax.microedition.lcdui.Image;

/**
 * PNG helpers for the sprite images: swaps in a location's palette and writes scaled copies.
 * MIDP has no inflater, so images are decoded by the platform and written back uncompressed.
 */
public final class ImageDecoder {
    /**
     * Copies a palette payload (.plt: the palette bytes, then the PLTE chunk's CRC) over the
     * palette of an indexed PNG, whose PLTE data starts at byte 41.
     */
    public static final void embedPayload(byte[] png, byte[] key) {
        // Byte 41 is 8 signature bytes, the 25 of IHDR, then PLTE's length and type. Nothing is
        // checked, so key must be exactly this image's PLTE data followed by its 4 CRC bytes.
        System.arraycopy(key, 0, png, 41, key.length);
    }

    /**
     * Returns a new PNG (8-bit RGBA, stored deflate blocks) of the image scaled to w x h by
     * nearest pixel.
     */
    public static final byte[] rebuildImage(byte[] png, int w, int h) {
        Image src = Image.createImage(png, 0, png.length);
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] argb = new int[sw * sh];
        src.getRGB(argb, 0, sw, 0, 0, sw, sh);

        // Each row is a filter byte (0, none) followed by RGBA pixels.
        int rawLength = (4 * w + 1) * h;
        byte[] raw = new byte[rawLength];
        int i = 0;
        for (int y = 0; y < h; y++) {
            raw[i++] = 0;
            // Multiplying before dividing picks the source row without drift: 10 rows scaled to 20
            // give y = 7 -> 7 * 10 / 20 = row 3.
            int row = y * sh / h * sw;
            for (int x = 0; x < w; x++) {
                int c = argb[row + x * sw / w];
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
                // getRGB gives ARGB; PNG wants RGBA, so alpha goes last.
                raw[i++] = (byte) (c >>> 24);
            }
        }

        // A zlib stream: header, stored blocks of at most 65535 bytes behind 5-byte headers, Adler-32.
        int blocks = (rawLength + 65534) / 65535;
        int zlibLength = 2 + 5 * blocks + rawLength + 4;
        // 8 signature, 25 IHDR (12 around 13 data bytes), 12 around the IDAT data and 12 for the
        // empty IEND.
        byte[] out = new byte[8 + 25 + 12 + zlibLength + 12];
        byte[] signature = { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };
        System.arraycopy(signature, 0, out, 0, 8);

        DrawUtil.writeIntBE(out, 16, w);
        DrawUtil.writeIntBE(out, 20, h);
        // Bit depth 8 and colour type 6 (RGBA); compression, filter and interlace bytes stay 0.
        out[24] = 8;
        out[25] = 6;
        int p = chunk(out, 8, 0x49484452, 13);

        int d = p + 8;
        out[d++] = 0x78;
        // 0x7801 is a multiple of 31, as the zlib header check requires.
        out[d++] = 0x01;
        for (int off = 0; off < rawLength; off += 65535) {
            int n = Math.min(65535, rawLength - off);
            // BFINAL only on the last block; the type bits 00 mean stored.
            out[d++] = (byte) (off + n == rawLength ? 1 : 0);
            // LEN little-endian, then NLEN, its one's complement.
            out[d++] = (byte) n;
            out[d++] = (byte) (n >> 8);
            out[d++] = (byte) ~n;
            out[d++] = (byte) (~n >> 8);
            System.arraycopy(raw, off, out, d, n);
            d += n;
        }
        // The Adler-32 is over the raw bytes, not the stored blocks, and is big-endian.
        DrawUtil.writeIntBE(out, d, Checksum.adler32(raw, 0, rawLength));
        p = chunk(out, p, 0x49444154, zlibLength);
        chunk(out, p, 0x49454E44, 0);
        return out;
    }

    /**
     * Writes the length and type of the chunk at pos around its len data bytes (already at
     * pos + 8) and the CRC behind them; returns where the next chunk starts.
     */
    private static int chunk(byte[] buf, int pos, int type, int len) {
        DrawUtil.writeIntBE(buf, pos, len);
        DrawUtil.writeIntBE(buf, pos + 4, type);
        // The CRC covers type and data but not the length.
        DrawUtil.writeIntBE(buf, pos + 8 + len, Checksum.crc32(buf, pos + 4, len + 4));
        return pos + 12 + len;
    }
}
