/*
 * Drives the main menu with key taps and checks it through the game's fields. The selection wraps
 * at both ends, and Help and About open text screens that the right soft key closes. The Options
 * toggles affect each other and persist across a restart from the saved store. A canvas too short
 * for the whole menu scrolls it one row at a time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * J2: moving through the menus, the options and the text screens.
 */
public class MenusTest {
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void menusWrapOpenTextScreensAndGoBack() throws Exception {
        run = new GameRun(null).toMainMenu();
        assertEquals("Play", run.selected());
        // UP from the first item wraps to the last, and DOWN from the last wraps back to the
        // first.
        run.tap(GameRun.UP);
        assertEquals("Exit", run.selected());
        run.tap(GameRun.DOWN);
        assertEquals("Play", run.selected());
        run.choose("Help");
        run.waitForScreen(6);
        assertTrue(run.text().startsWith("CONTROLS"));
        assertTrue((Boolean) run.field("showScrollArrows"));
        // The help text shows scroll arrows, so each DOWN or UP moves its first shown line by one.
        run.tap(GameRun.DOWN);
        assertEquals(1, run.number("firstLine"));
        run.tap(GameRun.UP);
        assertEquals(0, run.number("firstLine"));
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(1);
        // the menu comes back where it was left
        assertEquals("Help", run.selected());
        run.choose("About");
        run.waitForScreen(5);
        assertTrue(run.text(), run.text().contains("Version 1.0.0"));
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(1);
    }

    @Test
    public void optionsToggleSoundAndVibrationAndKeepVibrationOverARestart() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Options");
        run.waitForScreen(3);
        // the prompt at the start turned the sound off
        assertEquals(Arrays.asList("Sound: Off", "Vibration: Off", "Reset Progress"), run.labels());
        run.choose("Sound: Off");
        assertTrue(run.waitFor(() -> run.labels().contains("Sound: On"), 2000));
        run.choose("Vibration: Off");
        assertTrue(run.waitFor(() -> run.labels().contains("Vibration: On"), 2000));
        // vibration turns the sound off, and the setting is saved
        assertEquals("Sound: Off", run.labels().get(0));
        assertArrayEquals(new byte[]{1}, Arrays.copyOf((byte[]) run.call("loadRecord", 0, 1), 1));
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(1);
        run.stop();
        // A new GameRun built on the stopped run's store starts again with the saved records, so
        // vibration still reads On.
        run = new GameRun(run.store()).toMainMenu();
        run.choose("Options");
        run.waitForScreen(3);
        assertEquals("Vibration: On", run.labels().get(1));
    }

    @Test
    public void aMenuLongerThanItsBoxScrollsUnderItsArrows() throws Exception {
        // a canvas 100 pixels shorter leaves room for one row
        run = new GameRun(null, "Glu-Canvas-Variance: -100").toMainMenu();
        assertEquals(1, run.number("visibleItemCount"));
        // With one visible row, the first visible item follows the selection. Two DOWNs from Play
        // reach Help at index 2, one UP shows index 1, and two more UPs wrap past Play to Exit at
        // index 4.
        run.tap(GameRun.DOWN);
        run.tap(GameRun.DOWN);
        assertEquals("Help", run.selected());
        assertEquals(2, run.number("firstVisibleItem"));
        run.tap(GameRun.UP);
        assertEquals(1, run.number("firstVisibleItem"));
        run.tap(GameRun.UP);
        run.tap(GameRun.UP);
        assertEquals("Exit", run.selected());
        assertEquals(4, run.number("firstVisibleItem"));
        // the up arrow is drawn at the top of the list, centred
        int[] screen = run.paint();
        int top = run.number("menuTop");
        // The screen is 176 pixels wide, so the pixel at row menuTop, column 88 is at index
        // menuTop * 176 + 88. Masking with 0xffffff drops the alpha byte before the colour
        // compare.
        assertEquals(0xe0e0e0, screen[top * 176 + 88] & 0xffffff);
    }
}
