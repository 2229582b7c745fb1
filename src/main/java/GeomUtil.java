/**
 * Low-level geometric helpers: a cheap Manhattan distance, an angle measured
 * in a 4096-unit circle (so 0..4095 covers a full turn), its normalization /
 * signed conversion, and triangle-wave approximations of cosine and sine
 * with an amplitude of 512.
 */
public final class GeomUtil {
    /**
     * Manhattan distance: the parameters are reused to hold the absolute x and y gaps, so (1,5) to
     * (4,1) gives 3 + 4 = 7.
     */
    public static final int distance(int x1, int y1, int x2, int y2) {
        x1 = x1 > x2 ? x1 - x2 : x2 - x1;
        y1 = y1 > y2 ? y1 - y2 : y2 - y1;

        return x1 + y1;
    }

    public static final int distanceFromOrigin(int x, int y) {
        return distance(x, y, 0, 0);
    }

    /**
     * Returns 0 for the origin; no divisor below can be zero, because each quadrant's sign rules
     * keep x + y or x - y nonzero.
     */
    public static final int angleOf(int x, int y) {
        int result = 0;

        if (x != 0 || y != 0) {
            int quadrant;

            if (y >= 0) {
                quadrant = x >= 0 ? 0 : 1;
            } else {
                quadrant = x <= 0 ? 2 : 3;
            }

            // Each quadrant is worth 512 here, plus a linear fraction of 512; the final scaling
            // doubles this, so (1,1) gives 256 and then 512, and (-1,1) gives 768 and then 1536.
            int adjusted = quadrant << 9;

            if (quadrant % 2 == 0)
                adjusted += (y << 9) / (x + y);
            else
                adjusted += (x << 9) / (x - y);

            result = (1024 * adjusted) >> 9;
        }

        return result;
    }

    public static final int normalizeAngle(int angle) {
        // Lands in 0..4095 for angles of -4096 or more, so -100 gives 3996.
        return (angle + 4096) % 4096;
    }

    public static final int signedAngle(int angle) {
        int normalized = normalizeAngle(angle);
        return normalized < 2048 ? normalized : normalized - 4096;
    }

    public static final int angleDifference(int angleA, int angleB) {
        // Takes the shorter way round, so angles 100 and 4000 give 196.
        int signed = signedAngle(angleA - angleB);
        return signed < 0 ? -signed : signed;
    }

    public static final int randomAngle() {
        return RandomUtil.nextRandom(4096);
    }

    public static final int cosine(int angle) {
        int offset = angle / 2;

        // Expects 0..4095; the value falls linearly from 512 at 0 to -512 at 2048 and rises back.
        return angle < 2048 ? 512 - offset : -1536 + offset;
    }

    public static final int sine(int angle) {
        int result;
        int offset = angle / 2;

        // Rises to 512 at 1024, passes 0 at 2048 and reaches -512 at 3072.
        if (angle < 1024)
            result = offset;
        else
            result = angle < 3072 ? 1024 - offset : -2048 + offset;

        return result;
    }
}
