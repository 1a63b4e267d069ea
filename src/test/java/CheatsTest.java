import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * J13: the cheat menu and the debug keys.
 */
public class CheatsTest {
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void theCheatItemUnlocksEveryMissionAndTheDebugKeysWorkInPlay() throws Exception {
        // With this JAD property, a fourth item appears under Options.
        run = new GameRun(null, "Glu-Cheats-Enable: true").toMainMenu();
        run.choose("Options");
        run.waitForScreen(3);
        assertEquals(4, run.labels().size());
        // The cheat item is picked by its place in the menu, not by its label.
        run.choose(run.labels().get(3));
        // After the cheat, the saved progress reads 5.
        assertEquals(5, ((Number) run.call("readSavedProgress")).intValue());
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(1);
        run.choose("Play");
        run.waitForScreen(9);
        // Every mission is listed after the unlock.
        assertEquals(6, run.labels().size());
        run.choose("1. The Beach");
        run.toPlay();
        // 7 toggles the invulnerability and its marker
        run.tap('7');
        assertTrue((Boolean) run.field("invulnerabilityActive"));
        // * toggles the actor count overlay and ends the mission
        run.tap('*');
        assertTrue((Boolean) run.field("showCharacterStats"));
        // The mission ends on its own after the key, without more input.
        run.waitForState(109);
    }
}
