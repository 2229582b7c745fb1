/*
 * Static MIDP helpers with no state of their own: image tiling and clipped drawing, progress bars
 * and frames, time and fixed-point text, big-endian int packing, a masked binary search, integer
 * powers and PNG loading. The clip-setting routines either leave the clip set or reset it to the
 * full screen, as noted on each.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    /**
     * Anchor 16 (TOP) puts the clip band at y, and any other anchor puts it one image height above
     * y, as for a bottom-anchored row. The clip is still set on return, so callers restore it, for
     * example with resetClip.
     */
    public static final void drawTiledImage(Graphics g, Image src, int x, int y, int width, int xOffset, boolean clip, int anchor) {
        if (clip) {
            int ySize = src.getHeight();
            g.setClip(x, y - (anchor == 16 ? 0 : ySize), width, ySize);
        }

        int xSize = src.getWidth();

        int xc = x + xOffset;
        // Draws at least one copy and continues while the copy just drawn starts at or before x +
        // width. With x 0, width 20, tile width 8 and no offset, copies land at 0, 8, 16 and 24,
        // and the last one covers the partial end.
        do {
            g.drawImage(src, xc, y, anchor | 8);
        } while ((xc += xSize) - xSize <= x + width);

    }

    public static final void resetClip(Graphics g) {
        // Undoing the translation puts the clip over the whole screen, wherever the Graphics
        // origin has been moved.
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameEngine.screenWidth, GameEngine.screenHeight);
    }

    public static final Image takeImage(int id) {
        Image img = ResourceLoader.getImage(id);
        // The image is fetched before its cache entry is unloaded; that entry is named by kind 1
        // and the low 16 bits of the id.
        ResourceLoader.unload(1, id & 0xFFFF);
        return img;
    }

    /**
     * Shows the width by height window of src that starts at (xOffset, yOffset) at screen point
     * (x, y). Any clip set before the call is replaced by the full screen afterwards.
     */
    public static final void drawImageClipped(Graphics g, Image src, int x, int y, int width, int height, int xOffset, int yOffset) {
        g.setClip(x, y, width, height);
        g.drawImage(src, x - xOffset, y - yOffset, 0);
        resetClip(g);
    }

    /**
     * Minutes since midnight. With twentyFourHour false, hours above 12 lose 12 and hour 12 stays 12,
     * so 810 gives "1:30". With leadingZero it gives "01:30".
     */
    public static final String formatTime(int timeMinutes, boolean twentyFourHour, boolean leadingZero) {
        int hours = timeMinutes / 60;
        // Only hours above 12 are shifted, so in 12-hour mode minutes 0 to 59 give hour 0, as in
        // 0:05.
        if (hours > 12 && !twentyFourHour) {
            hours -= 12;
        }

        timeMinutes %= 60;
        StringBuffer buffer = new StringBuffer();
        if (leadingZero && hours < 10) {
            buffer.append("0");
        }

        buffer.append(String.valueOf(hours));
        buffer.append(":");
        // Minutes are always padded to two digits; only the hour padding depends on leadingZero.
        if (timeMinutes < 10) {
            buffer.append("0");
        }

        buffer.append(String.valueOf(timeMinutes));
        return buffer.toString();
    }

    /**
     * The outline uses width - 1 and height - 1, so it spans exactly width by height pixels. The
     * fill is inset by xBorderWidth + 1 on each side, and its length is current / total of the
     * inner width: width 50, border 1 and 3 of 6 give an inset of 2 and a 23 pixel fill. A current
     * above total gives a full bar, and a total of zero or less draws only the outline, which also
     * avoids dividing by zero.
     */
    public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int current, int total, int xGradientStart, int xGradientEnd, int xBorderColor, int xBorderWidth) {
        if (current > total) {
            current = total;
        }

        g.setColor(xBorderColor);
        g.drawRect(x, y, width - 1, height - 1);
        if (total > 0) {
            ++xBorderWidth;
            // With vertical true, step 0 and spacing 1, this fills full-width rows whose colour
            // runs from xGradientStart at the top to xGradientEnd at the bottom.
            RandomUtil.fillGradient(g, true, x + xBorderWidth, y + xBorderWidth, current * (width - (xBorderWidth << 1)) / total, height - (xBorderWidth << 1), xGradientStart, xGradientEnd, 0, 1, 0);
        }

    }

    // value is fixed-point with 9 fractional bits
    public static final String formatFixed(int value, int precision) {
        StringBuffer sbuf = new StringBuffer();
        if (value < 0) {
            sbuf.append('-');
            value = -value;
        }

        // The first digit is the integer part, and each later one multiplies the remaining
        // fraction by 10 and takes its integer part, so digits are truncated, not rounded. For 768
        // (1.5) with precision 2: digit 1, then 2560 gives 5, then 0 gives 0, for 1.50.
        for(int valueDigits = 0; valueDigits < precision + 1; ++valueDigits) {
            int digit = value / 512;
            sbuf.append(digit);
            // The point follows the first digit only when precision is above zero, so precision 0
            // gives a bare integer.
            if (valueDigits == 0 && valueDigits < precision) {
                sbuf.append('.');
            }

            value -= digit * 512;
            value *= 10;
        }

        return sbuf.toString();
    }

    /**
     * Paints the frame around an xInner by yInner hole at (x + xOuter, y + yOuter). The left and
     * right columns are full height, and the top and bottom pieces lie between them; the right and
     * bottom pieces take whatever width and height remain past the hole.
     */
    public static final void fillBorder(Graphics g, int color, int x, int y, int width, int height, int xOuter, int yOuter, int xInner, int yInner) {
        g.setColor(color);
        int xBound = xOuter + xInner;
        int yBound = yOuter + yInner;
        g.fillRect(x, y, xOuter, height);
        g.fillRect(x + xBound, y, width - xBound, height);
        g.fillRect(x + xOuter, y, xInner, yOuter);
        g.fillRect(x + xOuter, y + yBound, xInner, height - yBound);
    }

    public static final int readIntBE(byte[] buf, int offs) {
        int result = 0;

        for(int i = 0; i < 4; ++i) {
            // Reads four bytes, most significant first. The & 255 stops sign extension of bytes
            // above 127 from overwriting the higher bits.
            result |= (buf[offs++] & 255) << (3 - i) * 8;
        }

        return result;
    }

    public static final void writeIntBE(byte[] buf, int offs, int value) {
        for(int i = 0; i < 4; ++i) {
            // Stores the most significant byte first. The cast keeps the low eight bits of each
            // shift, so readIntBE gives back the same value.
            buf[offs + i] = (byte)(value >> (3 - i) * 8);
        }

    }

    public static final boolean isPowerOfTwo(int v) {
        // v & (v - 1) clears the lowest set bit and leaves zero only for a single bit: 8 & 7 is 0,
        // while 6 & 5 is 4. Zero and negatives fail v > 0.
        return v > 0 && (v & v - 1) == 0;
    }

    public static final int countTrue(boolean[] aval) {
        int count = 0;

        for(int i = 0; i < aval.length; ++i) {
            if (aval[i]) {
                ++count;
            }
        }

        return count;
    }

    // count is the highest index searched; a negative count searches the whole array
    public static final int binarySearch(int[] keys, int key, int keyMask, int count) {
        // keys must be sorted ascending by their masked values. Any negative mask becomes -1,
        // which compares all bits. The result is the index of a matching key, or -1.
        if (keyMask < 0) {
            keyMask = -1;
        }

        if (count < 0) {
            count = keys.length - 1;
        }

        int iLow = 0;
        int pivot = key & keyMask;

        while(iLow <= count) {
            // Addition binds tighter than the shift, so this is the midpoint of iLow and count.
            int idx = iLow + count >> 1;
            int nkey = keys[idx] & keyMask;
            if (nkey == pivot) {
                return idx;
            }

            if (pivot < nkey) {
                count = idx - 1;
            } else if (pivot > nkey) {
                iLow = idx + 1;
            }
        }

        return -1;
    }

    public static final int power(int base, int exp) {
        int result;
        // Multiplies exp times, so an exp of zero or less gives 1; results past the int range
        // wrap.
        for(result = 1; exp-- > 0; result *= base) {
            ;
        }

        return result;
    }

    public static final Image loadPng(int id) {
        Image image = null;

        try {
            // Looks up /<id>.png at the root of the application resources; a missing or unreadable
            // file yields null.
            image = Image.createImage("/" + id + ".png");
        } catch (IOException ex) {
        }

        return image;
    }
}
