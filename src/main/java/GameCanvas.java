/*
 * Wraps the MIDP canvas so that each lifecycle, drawing and key callback is forwarded unchanged to
 * a static GameEngine method. The constructor hands this canvas to GameEngine.init, and run lets
 * the canvas serve as a thread body that enters GameEngine.runLoop.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public GameCanvas() {
        GameEngine.init(this);
    }

    public final void sizeChanged(int width, int height) {
        GameEngine.setScreenHeight(width, height);
    }

    public final void run() {
        GameEngine.runLoop();
    }

    public final void showNotify() {
        GameEngine.resumeGame();
    }

    public final void hideNotify() {
        GameEngine.pauseGame();
    }

    public final void paint(Graphics graphics) {
        GameEngine.paint(graphics);
    }

    public final void keyPressed(int keyCode) {
        GameEngine.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        GameEngine.releaseKey(keyCode);
    }
}
