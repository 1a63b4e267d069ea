/*
 * Tests the game's start: the sound prompt, splash and title screens up to the main menu with
 * default settings, recovery from an unreadable settings record, and a start halted by a
 * non-numeric left key code. Each test drives a GameRun and checks screens, states, menu labels
 * and private fields by name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * J1: from the start to the main menu.
 */
public class StartTest {
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void startsThroughThePromptSplashImageAndTitleToTheMainMenu() throws Exception {
        // The extra argument supplies the attribute that sets the left soft key code to -21.
        run = new GameRun(null, "Glu-Left-Key-Code: -21");
        run.waitForScreen(0);
        assertEquals(Arrays.asList("Sound: Off", "Sound: On"), run.labels());
        // the JAD's left soft key code chooses
        run.tap(GameRun.DOWN);
        run.tap(-21);
        run.waitForScreen(11);
        assertEquals(3, run.number("screenType"));
        run.waitForScreen(16);
        assertEquals(4, run.number("screenType"));
        run.tap(GameRun.FIRE);
        run.waitForState(16);
        assertEquals("Press any key", run.field("titlePromptText"));
        run.tap(GameRun.FIRE);
        run.waitForScreen(1);
        assertEquals(6, run.state());
        assertEquals(Arrays.asList("Play", "Options", "Help", "About", "Exit"), run.labels());
        assertEquals(Boolean.TRUE, run.field("soundEnabled"));
        assertEquals(Boolean.FALSE, run.field("vibrateOn"));
    }

    @Test
    public void anUnreadableSettingsRecordIsDeletedAndDefaultsApply() throws Exception {
        run = new GameRun(null).toMainMenu();
        // An empty byte array makes the record unreadable; the next run reuses the same store, so
        // it must delete that record, loadRecord then returns null, and vibration keeps its
        // default.
        run.call("saveRecord", 0, 1, new byte[0]);
        run.stop();
        run = new GameRun(run.store());
        run.waitForScreen(0);
        assertNull(run.call("loadRecord", 0, 1));
        assertEquals(Boolean.FALSE, run.field("vibrateOn"));
    }

    @Test
    public void aKeyCodeThatIsNotANumberStopsTheStart() throws Exception {
        run = new GameRun(null, "Glu-Left-Key-Code: left");
        // With a key code that cannot be parsed, the game thread ends within 5000 ms; the extra
        // 200 ms gives the state time to settle before state 2 and an inactive screen are checked.
        assertTrue(run.waitFor(() -> run.field("gameThread") == null, 5000));
        Thread.sleep(200);
        assertEquals(2, run.state());
        assertFalse((Boolean) run.field("screenActive"));
    }
}
