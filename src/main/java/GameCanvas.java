import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. It is full screen, since the game reads the soft keys' codes and draws
 * their labels itself; its thread runs the game loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        GameEngine.runLoop();
    }

    protected void paint(Graphics g) {
        GameEngine.paintScreen(g);
    }

    protected void keyPressed(int keyCode) {
        GameEngine.keyEvent(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        GameEngine.keyEvent(keyCode, false);
    }

    // With the JAD's Glu-Ignore-Notify set, the phone hiding and showing the game changes nothing.
    protected void hideNotify() {
        // Hiding pauses the game, unless the JAD says to ignore it.
        if (!GameEngine.ignoreNotify) {
            GameEngine.handlePause(true);
        }
    }

    protected void showNotify() {
        if (!GameEngine.ignoreNotify) {
            // Showing the canvas again only restarts the game thread; it does not undo the pause
            // that hideNotify set.
            GameEngine.startGameThread();
        }
    }

    protected void sizeChanged(int width, int height) {
        GameEngine.resize(width, height);
    }
}
