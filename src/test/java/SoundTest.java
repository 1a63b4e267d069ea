/*
 * Tests that the game's music follows the sound setting through the start, title, options and
 * briefing screens, and that switching vibration on vibrates once and turns sound off. Each test
 * builds a GameRun, drives it by menu choices and key taps, and reads private fields by name. The
 * playing helper polls until the active musicPlayer is the very player cached for a given sound
 * id. stop ends each run after its test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Hashtable;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;

/**
 * J10: music and sounds through MicroEmulator's media players, and vibration.
 */
public class SoundTest {
    private GameRun run;

    /**
     * Runs after each test, so every test must assign run before anything can fail, or run.stop()
     * throws on a null run.
     */
    @After
    public void stop() {
        run.stop();
    }

    // the player that plays now is the cached one of the sound
    private void playing(int sound) throws InterruptedException {
        // Waits up to 5000 ms until musicPlayer is non-null and identical to the playerCache entry
        // for the boxed id; the null check keeps a missing cache entry from matching a null
        // player.
        assertTrue("sound " + Integer.toHexString(sound), run.waitFor(() -> run.field("musicPlayer") != null
                && run.field("musicPlayer") == ((Hashtable<?, ?>) run.field("playerCache")).get(sound), 5000));
        assertTrue(run.field("musicPlayer") instanceof Player);
    }

    @Test
    public void musicPlaysWithSoundOnAndStopsWhenItIsSwitchedOff() throws Exception {
        run = new GameRun(null);
        run.waitForScreen(0);
        run.choose("Sound: On");
        run.waitForScreen(11);
        playing(0x0b0001a6);
        run.waitForScreen(16);
        run.tap(GameRun.FIRE);
        // the title music
        playing(0x0b0001a4);
        run.waitForState(16);
        run.tap(GameRun.FIRE);
        run.waitForScreen(1);
        run.choose("Options");
        run.waitForScreen(3);
        run.choose("Sound: On");
        // Choosing the label "Sound: On" switches sound off, so the music must stop within 2000
        // ms; the label then reads "Sound: Off", and choosing it restarts this screen's music.
        assertTrue(run.waitFor(() -> run.field("musicPlayer") == null, 2000));
        run.choose("Sound: Off");
        playing(0x0b000132);
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(1);
        run.choose("Play");
        run.waitForState(102);
        // the briefing music, which ends with the briefing
        playing(0x0b000133);
        // FIRE is tapped until introShowing turns false, and the player must already be gone once
        // the loop ends.
        while ((Boolean) run.field("introShowing")) {
            run.tap(GameRun.FIRE);
        }
        assertNull(run.field("musicPlayer"));
        // the mission's script plays sound 1 as its dialog opens
        playing(0x0b000131);
    }

    @Test
    public void vibrationSwitchedOnRunsAndTurnsTheSoundOff() throws Exception {
        run = new GameRun(null).toMainMenu("Sound: On");
        run.choose("Options");
        run.waitForScreen(3);
        // Cleared first so that only the vibration caused by this switch is recorded.
        GameRun.vibrations.clear();
        run.choose("Vibration: Off");
        assertTrue(run.waitFor(() -> (Boolean) run.field("vibrateOn"), 2000));
        // Exactly one vibration, with value 800, must be recorded.
        assertEquals(Collections.singletonList(800), GameRun.vibrations);
        assertNull(run.field("musicPlayer"));
        assertSame(Boolean.FALSE, run.field("soundEnabled"));
    }
}
