import javax.microedition.lcdui.Graphics;

/**
 * The timed banner of scene 3, after the sound question: the banner image in the middle of the
 * screen and under it a bar that fills with the time run. Scene 3 moves on at 3250 ms.
 */
public final class ProgressBanner {
    // Milliseconds run since start.
    public static int elapsed;
    // Milliseconds a full bar stands for.
    private static int duration;
    /**
     * advance adds time only between start and finish; reset also stops it.
     */
    private static boolean running;

    public static final void reset() {
        elapsed = 0;
        running = false;
    }

    public static final void start(int ms) {
        duration = ms;
        running = true;
    }

    public static final void advance(int delta) {
        if (running) {
            elapsed += delta;
        }
    }

    public static final void finish() {
        running = false;
    }

    public static final void paint(Graphics g) {
        int y = GameEngine.screenHeight / 2;
        if (BaseScreen.bannerImage != null) {
            g.drawImage(BaseScreen.bannerImage, GameEngine.screenWidth / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        int width = 3 * GameEngine.screenWidth / 4;
        // Three quarters of the screen wide, centred, 4 px under the banner, whose bottom is the
        // screen's middle.
        DrawUtil.drawProgressBar(g, (GameEngine.screenWidth - width) / 2, y + 4, width, 8, elapsed, duration, 0xF4B901, 0xFFFF00, 0xF4B901, 0);
    }
}
