/*
 * Checks the pause menu of a running mission. The right soft key opens it, and hiding the canvas
 * behind another Form pauses play unless the run starts with the ignore-notify setting. Its
 * entries resume play, restart after confirming, open options and help that return to it, and quit
 * to the main menu only after confirming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.After;
import org.junit.Test;

/**
 * J7: pausing a mission and the pause menu.
 */
public class PauseTest {
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * The pause menu is screen 2, and while it shows, the game's state is 8.
     */
    private void pause() throws InterruptedException {
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(2);
        assertEquals(8, run.state());
    }

    @Test
    public void theRightSoftKeyPausesAndResumeGoesOn() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Play");
        run.toPlay();
        pause();
        assertEquals(Arrays.asList("Resume", "Restart Mission", "Options", "Help", "Main Menu"), run.labels());
        run.choose("Resume");
        run.waitForState(102);
        // Walking right to x 40 after Resume shows the player moves again.
        run.walk(GameRun.RIGHT, p -> p[0] >= 40);
    }

    @Test
    public void hidingTheGamePausesIt() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Play");
        run.toPlay();
        Display display = Display.getDisplay(run.midlet);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("other"));
        // Showing another Form stops the game loop, seen as gameThread turning null. Bringing the
        // canvas back shows the pause menu rather than play.
        run.waitFor(() -> run.field("gameThread") == null, 5000);
        display.setCurrent(canvas);
        run.waitForScreen(2);
        assertEquals(8, run.state());
    }

    @Test
    public void withIgnoreNotifyHidingTheGameLeavesItPlaying() throws Exception {
        run = new GameRun(null, "Glu-Ignore-Notify: true").toMainMenu();
        run.choose("Play");
        run.toPlay();
        Display display = Display.getDisplay(run.midlet);
        Displayable canvas = display.getCurrent();
        Form other = new Form("other");
        display.setCurrent(other);
        run.waitFor(() -> display.getCurrent() == other, 5000);
        // lastTickTime still advances over half a second while the other Form is current. On
        // return, the state is still 102, with no pause.
        long tick = (Long) run.field("lastTickTime");
        Thread.sleep(500);
        assertTrue((Long) run.field("lastTickTime") > tick);
        display.setCurrent(canvas);
        run.waitFor(() -> display.getCurrent() == canvas, 5000);
        Thread.sleep(300);
        assertEquals(102, run.state());
        run.walk(GameRun.RIGHT, p -> p[0] >= 40);
    }

    @Test
    public void thePauseMenuRestartsOpensOptionsAndHelpAndQuitsAfterAsking() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Play");
        run.toPlay();
        run.walk(GameRun.RIGHT, p -> p[0] >= 40);
        pause();
        run.choose("Restart Mission");
        run.waitForScreen(10);
        assertEquals("Restart this mission?", run.text());
        run.tap(GameRun.SOFT_LEFT);
        run.toPlay();
        // Confirming the restart puts the player back at the start x of 24, after it had walked to
        // 40.
        assertEquals(24, run.position(1)[0]);
        pause();
        run.choose("Options");
        run.waitForScreen(4);
        // Options opened from the pause menu hold only sound and vibration, without Reset
        // Progress.
        assertEquals(Arrays.asList("Sound: Off", "Vibration: Off"), run.labels());
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(2);
        run.choose("Help");
        run.waitForScreen(6);
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(2);
        run.choose("Main Menu");
        run.waitForScreen(7);
        assertEquals("Quit to the main menu?", run.text());
        // The right soft key on the quit question goes back to the pause menu. The left one quits
        // to the main menu, state 6.
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(2);
        run.choose("Main Menu");
        run.waitForScreen(7);
        run.tap(GameRun.SOFT_LEFT);
        run.waitForScreen(1);
        assertEquals(6, run.state());
    }
}
