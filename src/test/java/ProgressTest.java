/*
 * Checks that saved progress survives a restart from the stopped run's store. Reset Progress asks
 * first: the right soft key keeps progress, and the left one erases it to -1. After that, Play
 * starts mission 1 directly, without the mission list.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * J9: saved progress.
 */
public class ProgressTest {
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void progressSurvivesARestartAndResetProgressDeletesItAfterAsking() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.call("saveRecord", 1, 1, new byte[]{2});
        run.stop();
        run = new GameRun(run.store()).toMainMenu();
        run.choose("Play");
        run.waitForScreen(9);
        // Saved progress 2 lists missions one to four.
        assertEquals(Arrays.asList("1. The Beach", "2. The Village", "3. The Bridge", "4. The Forest"), run.labels());
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(1);
        run.choose("Options");
        run.waitForScreen(3);
        run.choose("Reset Progress");
        run.waitForScreen(14);
        assertEquals("Erase all saved progress?", run.text());
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(3);
        assertEquals(2, ((Number) run.call("readSavedProgress")).intValue());
        run.choose("Reset Progress");
        run.waitForScreen(14);
        run.tap(GameRun.SOFT_LEFT);
        run.waitForScreen(1);
        assertEquals(-1, ((Number) run.call("readSavedProgress")).intValue());
        run.choose("Play");
        run.waitForState(102);
        assertEquals(0, run.number("currentLevel"));
    }
}
