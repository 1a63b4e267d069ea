/*
 * Plays the shipped missions by walking, tapping and holding keys, and checks each stage through
 * the game's fields and methods called by name. The toTheEnemy helper brings the player from
 * mission 1's start into the enemy's view, and the fight, completion and failure tests on mission
 * 1 rest on it. Progress is seeded with saveRecord and read with readSavedProgress. There, -1
 * means nothing is saved; otherwise the value is the index of the last mission completed.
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
 * J4, J5, J6 and J8: a mission from its start to its end, on the shipped missions. Actor 1 is the
 * player and actor 2 the enemy; in mission 1 the enemy stands at (296, 168).
 */
public class MissionTest {
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    // from mission 1's start to where the enemy is in view and in the line of fire
    private void toTheEnemy() throws InterruptedException {
        run.walk(GameRun.DOWN, p -> p[1] >= 176);
        run.walk(GameRun.RIGHT, p -> p[0] >= 210);
    }

    @Test
    public void playWithoutProgressLoadsMissionOneAndItsBriefing() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Play");
        run.waitForState(102);
        assertEquals(0, run.number("currentLevel"));
        assertTrue((Boolean) run.field("introShowing"));
        assertTrue(run.showsText("MISSION 1: THE BEACH"));
        // the briefing is wrapped into lines, and the fire key ends it
        char[][] lines = (char[][]) run.field("wrappedLines");
        // A second wrapped line longer than five chars shows the briefing was split into several
        // lines, not kept as one.
        assertTrue(lines[1].length > 5);
        // Each FIRE tap advances the briefing, so the loop taps until introShowing turns false,
        // however many pages there are.
        while ((Boolean) run.field("introShowing")) {
            run.tap(GameRun.FIRE);
        }
        // After the briefing, three slots are held, by the level actor, the player and the rifle.
        assertEquals(3, run.number("slotCount"));
        assertEquals(1, run.number("focusActor"));
    }

    @Test
    public void withProgressMissionSelectListsTheUnlockedMissions() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.call("saveRecord", 1, 1, new byte[]{1});
        run.choose("Play");
        run.waitForScreen(9);
        // A saved progress of 1 lists three missions, so the list runs two past the saved index: 2
        // gives four missions, and 4 gives all six.
        assertEquals(Arrays.asList("1. The Beach", "2. The Village", "3. The Bridge"), run.labels());
        run.choose("3. The Bridge");
        run.waitForState(102);
        assertEquals(2, run.number("currentLevel"));
        assertTrue(run.showsText("MISSION 3: THE BRIDGE"));
    }

    @Test
    public void theDialogShowsItsPagesInAFrameAndPagesOnTheKey() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Play");
        run.waitForState(102);
        while ((Boolean) run.field("introShowing")) {
            run.tap(GameRun.FIRE);
        }
        assertTrue(run.waitFor(() -> (Boolean) run.field("dialogOpen"), 5000));
        assertTrue(run.showsText("Sergeant: Keep your head down!"));
        int[] screen = run.paint();
        // the frame's top left tile, at the dialog's corner
        assertEquals(Integer.toHexString(screen[10 * 176 + 10]), 0xb0a070, screen[10 * 176 + 10] & 0xffffff);
        run.tap(GameRun.FIRE);
        assertTrue(run.showsText("Sergeant: When he stops to reload"));
        run.tap(GameRun.FIRE);
        assertTrue(run.showsText("Sergeant: Walls block"));
        run.tap(GameRun.FIRE);
        assertTrue(run.waitFor(() -> !(Boolean) run.field("dialogOpen"), 3000));
    }

    @Test
    public void thePlayerMovesIsBlockedAndFightsTheEnemyToMissionComplete() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Play");
        run.toPlay();
        assertArrayEquals(new int[]{24, 24}, run.position(1));
        run.walk(GameRun.RIGHT, p -> p[0] >= 90);
        // the wall below stops the player
        run.press(GameRun.DOWN);
        Thread.sleep(1000);
        run.release(GameRun.DOWN);
        int[] stopped = run.position(1);
        // Starting from y 24, one second of DOWN leaves the player held by the wall somewhere
        // between y 31 and 40.
        assertTrue(Arrays.toString(stopped), stopped[1] > 30 && stopped[1] < 41);
        run.walk(GameRun.LEFT, p -> p[0] <= 24);
        toTheEnemy();
        // the camera follows the player, inside the world
        assertEquals(run.position(1)[0] - 88, run.number("viewLeft"));
        assertEquals(14 * 16 - 220, run.number("viewTop"));
        // The slot count has grown from three to four by the time the player reaches the enemy.
        assertEquals(4, run.number("slotCount"));
        // the enemy finds the player and shoots in bursts: health goes down
        assertTrue(run.waitFor(() -> run.number("healthLevel") < 10, 8000));
        // Holding FIRE keeps shooting until state 109, the same state the completion test waits
        // on.
        run.press(GameRun.FIRE);
        run.waitForState(109);
        run.release(GameRun.FIRE);
        Object enemy = run.actor(2);
        assertTrue((Boolean) enemy.getClass().getMethod("isDead").invoke(enemy));
    }

    @Test
    public void missionCompleteSavesProgressAndOffersTheNextMission() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Play");
        run.toPlay();
        toTheEnemy();
        run.press(GameRun.FIRE);
        run.waitForState(109);
        run.release(GameRun.FIRE);
        assertEquals("COMPLETE", new String((char[]) run.field("completeBannerChars")));
        run.waitForScreen(13);
        // Completing mission 1, index 0, saves progress 0.
        assertEquals(0, ((Number) run.call("readSavedProgress")).intValue());
        run.tap(GameRun.SOFT_LEFT);
        run.waitForState(102);
        assertEquals(1, run.number("currentLevel"));
        assertTrue(run.showsText("MISSION 2"));
    }

    @Test
    public void missionFailedOffersRetryOrTheMainMenu() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Play");
        run.toPlay();
        toTheEnemy();
        run.waitForState(108);
        run.waitForScreen(12);
        assertEquals("Mission failed.\nTry again?", run.text());
        // A failure leaves nothing saved: the null check passes only when readSavedProgress
        // returns -1.
        assertNull(run.call("readSavedProgress").equals(-1) ? null : "progress");
        // The left soft key retries the same mission, level 0. After a second failure, the right
        // soft key goes to the main menu, state 6.
        run.tap(GameRun.SOFT_LEFT);
        run.waitForState(102);
        assertEquals(0, run.number("currentLevel"));
        run.toPlay();
        toTheEnemy();
        run.waitForScreen(12);
        run.tap(GameRun.SOFT_RIGHT);
        run.waitForScreen(1);
        assertEquals(6, run.state());
    }

    @Test
    public void afterTheLastMissionTheClosingTextShows() throws Exception {
        run = new GameRun(null).toMainMenu();
        // Progress 4 unlocks mission 6, index 5, and completing it saves 5.
        run.call("saveRecord", 1, 1, new byte[]{4});
        run.choose("Play");
        run.waitForScreen(9);
        run.choose("6. The Airfield");
        run.toPlay();
        // into the hangar from below
        run.walk(GameRun.RIGHT, p -> p[0] >= 264);
        run.walk(GameRun.UP, p -> p[1] <= 104);
        run.press(GameRun.FIRE);
        run.waitForState(109);
        run.release(GameRun.FIRE);
        run.waitForScreen(15);
        assertTrue(run.showsText("All six missions are done."));
        assertEquals(5, ((Number) run.call("readSavedProgress")).intValue());
        run.tap(GameRun.SOFT_LEFT);
        run.waitForScreen(1);
    }
}
