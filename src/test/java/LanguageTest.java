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
        assertEquals(-1, run.number("languageIndex"));
        assertEquals(Arrays.asList("English"), Arrays.asList((String[]) run.field("hintTable")));
        run.tap(GameRun.FIRE);
        run.waitForScreen(0);
        assertEquals(0, run.number("languageIndex"));
        assertEquals(Arrays.asList("Sound: Off", "Sound: On"), run.labels());
    }

    @Test
    public void aLanguageCodeSkipsTheList() throws Exception {
        run = new GameRun(null, "Glu-Locale: en");
        run.waitForScreen(0);
        assertEquals(0, run.number("languageIndex"));
        assertEquals(Arrays.asList("Sound: Off", "Sound: On"), run.labels());
    }

    @Test
    public void testLocalisationShowsStringIds() throws Exception {
        run = new GameRun(null, "Glu-Test-Localisation: true");
        run.waitForScreen(0);
        assertEquals(Arrays.asList(String.valueOf(0x21ff0158), String.valueOf(0x21ff0157)), run.labels());
    }
}
