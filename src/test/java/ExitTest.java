/*
 * Checks both ways out of the main menu. Exit asks first: declining goes back to the menu, and
 * confirming ends the MIDlet with no link requested. More Games, listed when upselling is enabled,
 * requests its link and ends the MIDlet without asking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * J3: leaving the game.
 */
public class ExitTest {
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    /**
     * Polls for up to 5 s until the emulator's current MIDlet is no longer this run's, which is
     * how the end is seen.
     */
    private boolean ended() throws InterruptedException {
        return run.waitFor(() -> MIDletBridge.getCurrentMIDlet() != run.midlet, 5000);
    }

    @Test
    public void exitAsksFirstThenTheMidletEnds() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Exit");
        run.waitForScreen(8);
        assertEquals("Exit the game?", run.text());
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(1);
        run.choose("Exit");
        run.waitForScreen(8);
        run.tap(GameRun.SOFT_LEFT);
        assertTrue(ended());
        assertEquals(11, run.state());
        assertEquals(Collections.emptyList(), run.requests);
    }

    @Test
    public void aPendingUrlIsRequestedBeforeTheEnd() throws Exception {
        run = new GameRun(null, "Glu-Upsell-Enabled: true", "Glu-Wap-Type: 2", "Glu-Upsell-URL: http://localhost/more").toMainMenu();
        assertEquals(Arrays.asList("Play", "More Games", "Options", "Help", "About", "Exit"), run.labels());
        run.choose("More Games");
        assertTrue(ended());
        assertEquals(Collections.singletonList("http://localhost/more"), run.requests);
    }
}
