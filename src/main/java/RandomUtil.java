/*
 * Random integer and gradient-fill helpers. The Random is created on first use, seeded from the
 * clock, and shared by every later call.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RandomUtil {

    private static Random random = null;

    public static final int nextRandom(int max) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        // The remainder keeps nextInt's sign and abs folds it, giving 0 to max - 1 for a positive
        // max; a max of zero throws ArithmeticException.
        return Math.abs(random.nextInt() % max);
    }

    // fullSize 0 shrinks each line by 2 * stepStart per step, 1 keeps the full size
    public static final void fillGradient(Graphics g, boolean vertical, int x, int y, int w, int h, int colorStart, int colorEnd, int stepStart, int stepEnd, int fullSize) {
        int steps = vertical ? h : w;
        int dim = vertical ? w : h;
        if (steps > 0) {
            int startRed = colorStart >> 16 & 255;
            int startGreen = colorStart >> 8 & 255;
            int startBlue = colorStart >> 0 & 255;

            int endRed = colorEnd >> 16 & 255;
            int endGreen = colorEnd >> 8 & 255;
            int endBlue = colorEnd >> 0 & 255;

            for(int i = 0; i < steps; ++i) {
                int curRed = startRed + (steps == 1 ? 0 : i * (endRed - startRed) / (steps - 1));
                int curGreen = startGreen + (steps == 1 ? 0 : i * (endGreen - startGreen) / (steps - 1));
                int curBlue = startBlue + (steps == 1 ? 0 : i * (endBlue - startBlue) / (steps - 1));
                g.setColor(curRed << 16 | curGreen << 8 | curBlue << 0);
                int stepShift = stepStart * i;
                // stepStart indents line i by stepStart * i and stepEnd spaces the lines apart.
                // With fullSize 0 each line also loses that indent at its far end, so the fill
                // tapers.
                int stepSize = dim - (1 - fullSize) * 2 * stepShift;
                if (vertical) {
                    g.fillRect(x + stepShift, y + stepEnd * i, stepSize, 1);
                } else {
                    g.fillRect(x + stepEnd * i, y + stepShift, 1, stepSize);
                }
            }

        }
    }
}
