/*
 * Runs the demo build twice over one in-memory record store. The first run checks the demo
 * subtitle, the buy item at the top of the menu and that starting a play stores the plays left.
 * The second run, with that count set to zero, checks that only buying is offered and that it
 * sends the buy link and ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * J11: the demo's plays, counted in record store 2, and the link to buy (More Games: ExitTest).
 */
public class DemoTest {
    private static final String[] DEMO = {"Glu-Demo-Enabled: true", "Glu-Wap-Type: 2", "Glu-Demo-URL: http://localhost/buy",
            "Glu-Demo-Play-Limit: 2"};
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void demoPlaysAreCountedAndPastTheLimitOnlyBuyingIsOffered() throws Exception {
        run = new GameRun(null, DEMO);
        run.waitForScreen(0);
        run.choose("Sound: Off");
        run.waitForScreen(16);
        run.tap(GameRun.FIRE);
        run.waitForState(16);
        assertEquals("Demo version", run.field("titleSubtitleText"));
        run.tap(GameRun.FIRE);
        run.waitForScreen(1);
        assertEquals(Arrays.asList("Buy Full Game", "Play Demo", "Options", "Help", "About", "Exit"), run.labels());
        run.choose("Play Demo");
        run.waitForScreen(-10);
        assertEquals("You can play the demo 2 more times.", run.text());
        run.tap(GameRun.SOFT_LEFT);
        run.waitForState(102);
        // Record 1 of store 2 holds the plays left as one byte: the limit of 2 drops to 1 once a
        // play starts.
        assertArrayEquals(new byte[]{1}, (byte[]) run.call("loadRecord", 2, 1));
        run.call("saveRecord", 2, 1, new byte[]{0});
        run.stop();
        // The store from the first run is handed over, so the byte written above is what the new
        // MIDlet reads.
        run = new GameRun(run.store(), DEMO).toMainMenu();
        run.choose("Play Demo");
        run.waitForScreen(-10);
        assertEquals("You can play the demo 0 more times.", run.text());
        run.tap(GameRun.SOFT_LEFT);
        run.waitForScreen(-6);
        assertEquals("You have no demo plays left.\nBuy the full game?", run.text());
        run.tap(GameRun.SOFT_LEFT);
        assertTrue(run.waitFor(() -> MIDletBridge.getCurrentMIDlet() != run.midlet, 5000));
        assertEquals(Collections.singletonList("http://localhost/buy"), run.requests);
    }
}
