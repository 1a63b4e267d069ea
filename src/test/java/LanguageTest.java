/*
 * Checks how the game picks its language from the attribute line given to GameRun. "multi" first
 * shows a list of language names and uses the one chosen, a code such as "fr" goes straight to the
 * first screen in that language, and the test-localisation setting shows string ids in place of
 * text.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * J12: the language the game speaks.
 */
public class LanguageTest {
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void multiShowsTheLanguageListFirstAndUsesTheChoice() throws Exception {
        run = new GameRun(null, "Glu-Locale: multi");
        run.waitForState(3);
        // While the list shows, no language is chosen yet, so the index is -1. One DOWN then FIRE
        // picks the second name, which is index 1.
        assertEquals(-1, run.number("languageIndex"));
        assertEquals(Arrays.asList("English", "Français"), Arrays.asList((String[]) run.field("languageNames")));
        run.tap(GameRun.DOWN);
        run.tap(GameRun.FIRE);
        run.waitForScreen(0);
        assertEquals(1, run.number("languageIndex"));
        assertEquals(Arrays.asList("Son : coupé", "Son : activé"), run.labels());
    }

    @Test
    public void aLanguageCodeSkipsTheList() throws Exception {
        run = new GameRun(null, "Glu-Locale: fr");
        run.waitForScreen(0);
        assertEquals(1, run.number("languageIndex"));
        assertEquals(Arrays.asList("Son : coupé", "Son : activé"), run.labels());
    }

    @Test
    public void testLocalisationShowsStringIds() throws Exception {
        run = new GameRun(null, "Glu-Test-Localisation: true");
        run.waitForScreen(0);
        // Each label is the string's id printed in decimal, in the same order as the two sound
        // labels in the other tests.
        assertEquals(Arrays.asList(String.valueOf(0x21ff0158), String.valueOf(0x21ff0157)), run.labels());
    }
}
