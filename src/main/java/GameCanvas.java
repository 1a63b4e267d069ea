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

    protected void hideNotify() {
        GameEngine.handlePause(true);
    }

    protected void showNotify() {
        GameEngine.startGame();
    }

    protected void sizeChanged(int width, int height) {
        GameEngine.resize(width, height);
    }
}
