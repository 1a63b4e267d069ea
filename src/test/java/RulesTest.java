import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/**
 * The rules the missions rest on, called in the running game: fixed-point geometry, the camera's
 * bounds, the script runner and its slots, collision, line of sight, damage and death. Positions
 * are in fixed point, 1024 to a pixel.
 */
public class RulesTest {
    private GameRun run;

    @After
    public void stop() {
        run.stop();
    }

    private GameRun inMission() throws Exception {
        run = new GameRun(null).toMainMenu();
        run.choose("Play");
        run.toPlay();
        return run;
    }

    private int integer(String method, Object... args) {
        return ((Number) run.call(method, args)).intValue();
    }

    /**
     * The method is found by name and argument count only, and the first match wins. The call runs
     * while holding the midlet's lock.
     */
    private Object invoke(Object target, String method, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                synchronized (run.midlet) {
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void fixedPointGeometry() throws Exception {
        run = new GameRun(null);
        run.waitForScreen(0);
        // A 3-4 vector in fixed point has length 5, which is 5 << 10 = 5120.
        assertEquals(5 << 10, integer("vectorLength", (Object) new int[]{3 << 10, 4 << 10}));
        int[] unit = new int[2];
        run.call("normalize", unit, new int[]{3 << 10, 4 << 10});
        // 3/5 and 4/5 of 1024 are 614.4 and 819.2, both truncated. A zero vector gives zero.
        assertArrayEquals(new int[]{614, 819}, unit);
        run.call("normalize", unit, new int[]{0, 0});
        assertArrayEquals(new int[]{0, 0}, unit);
        // Angles are in degrees and the result is scaled by 1024. -210 degrees is 150 degrees, so
        // both it and 30 give one half, which is 512.
        assertEquals(512, integer("sin", 30));
        assertEquals(512, integer("sin", -210));
        assertEquals(-1024, integer("sin", 270));
        // The angle is unsigned, so opposite vectors give 180.
        assertEquals(90, integer("angleBetween", new int[]{1024, 0}, new int[]{0, 1024}));
        assertEquals(180, integer("angleBetween", new int[]{0, -1024}, new int[]{0, 1024}));
        // crossing segments meet halfway along both; parallel ones leave the result alone
        int[] at = {-1, -1};
        // at receives how far along each segment the crossing is, with 1024 for the whole length,
        // so 512 is one half.
        assertTrue((Boolean) run.call("intersectLines", at, new int[]{0, 0}, new int[]{2048, 2048}, new int[]{0, 2048}, new int[]{2048, 0}));
        assertArrayEquals(new int[]{512, 512}, at);
        at = new int[]{-1, -1};
        assertFalse((Boolean) run.call("intersectLines", at, new int[]{0, 0}, new int[]{2048, 0}, new int[]{0, 1024}, new int[]{2048, 1024}));
        assertArrayEquals(new int[]{-1, -1}, at);
        // a line through a box enters it a quarter of the way along; one that misses gives MAX_VALUE
        int[] box = {-1024, -1024, 1024, 1024};
        // The box reaches 1024 either side of x 3072, so the line from 0 to 8192 enters it at x
        // 2048. 2048 / 8192 is a quarter, which is 256 of 1024.
        assertEquals(256, integer("clipSegmentToBox", new int[]{0, 0}, new int[]{8192, 0}, new int[]{3072, 0}, box, new int[2]));
        assertEquals(Integer.MAX_VALUE, integer("clipSegmentToBox", new int[]{0, 4096}, new int[]{8192, 4096}, new int[]{3072, 0}, box, new int[2]));
        // boxes that only touch overlap
        assertTrue((Boolean) run.call("boxesOverlap", box, new int[]{0, 0}, box, new int[]{2048, 0}));
        assertFalse((Boolean) run.call("boxesOverlap", box, new int[]{0, 0}, box, new int[]{2049, 0}));
    }

    @Test
    public void theCameraStaysInsideTheWorld() throws Exception {
        inMission();
        run.stop();
        run.set("worldWidth", 384);
        run.set("worldHeight", 224);
        // A centre 10 pixels from the corner would put the view outside the world, so it is
        // clamped to (0, 0).
        run.set("viewCenter", new int[]{10 << 10, 10 << 10});
        run.call("updateViewport");
        assertEquals((short) 0, run.field("viewLeft"));
        assertEquals((short) 0, run.field("viewTop"));
        run.set("viewCenter", new int[]{200 << 10, 500 << 10});
        run.call("updateViewport");
        // The view's left edge is 200 - 88 = 112, and its right edge 112 + 176 = 288 lies inside
        // the 384-wide world. The top is clamped to 224 - 220 = 4.
        assertEquals((short) (200 - 88), run.field("viewLeft"));
        assertEquals((short) (224 - 220), run.field("viewTop"));
        assertEquals((short) 224, run.field("viewBottom"));
    }

    @Test
    public void scriptsRunTheFirstHandlerAndSlotsStayPacked() throws Exception {
        inMission();
        run.stop();
        // the player type is in the hittable category, its rifle is not
        assertTrue((Boolean) run.call("isInChain", 14, 36));
        assertTrue((Boolean) run.call("isInChain", 15, 36));
        assertFalse((Boolean) run.call("isInChain", 20, 36));
        // the level actor, the player and the rifle hold slots 0, 1 and 2
        assertEquals(1, integer("findSlot", 1));
        assertEquals(2, integer("findSlot", 3));
        Object player = run.actor(1);
        // The actor's move block starts at this index in the shared attributes array. Entry +1
        // holds the speed and +2 the heading in degrees.
        int move = (Integer) invoke(player, "getLinkIndex", 8);
        // The game's classes are loaded through the engine's class loader and reached by
        // reflection.
        int[] attributes = (int[]) run.engine.getClassLoader().loadClass("Actor").getField("attributes").get(null);
        // event 77, the right key pressed, steers right at 4 cells a second
        run.call("runScriptEvent", 1, 77);
        // 4 cells of 16 pixels is 64 pixels, and 64 * 1024 = 65536 = 4096 * 16.
        assertEquals(4096 * 16, attributes[move + 1]);
        assertEquals(90, attributes[move + 2]);
        // Event 98 sets the speed back to 0.
        run.call("runScriptEvent", 1, 98);
        assertEquals(0, attributes[move + 1]);
        // the slot's script list holds the type's script alone
        assertEquals(-1, integer("popSlot", 1));
        // Removing slot 1 moves the rifle down from slot 2 to slot 1. The player then has no slot
        // and is no longer active.
        run.call("removeSlot", 1);
        assertEquals(2, run.number("slotCount"));
        assertEquals(1, integer("findSlot", 3));
        assertEquals(-1, integer("findSlot", 1));
        assertFalse((Boolean) invoke(player, "isActive"));
    }

    @Test
    public void followersLeavingAFullListKeepItPacked() throws Exception {
        inMission();
        run.stop();
        // a full list of 8; the player (1) leaves from the middle, then the rifle (3), the last listed
        run.set("followers", new int[]{20, 21, 22, 23, 24, 1, 25, 3});
        run.set("followerTop", (byte) 7);
        // Command 2 takes the actor out of the list. The entries after it shift left, -1 fills the
        // end, and two removals take the top from 7 to 5.
        run.call("executeCommand", 2, run.actor(1), 1, 0, 0, 0, null);
        run.call("executeCommand", 2, run.actor(3), 1, 0, 0, 0, null);
        assertArrayEquals(new int[]{20, 21, 22, 23, 24, 25, -1, -1}, (int[]) run.field("followers"));
        assertEquals((byte) 5, run.field("followerTop"));
    }

    @Test
    public void aBoxSlidesAlongAWallAndStopsInACorner() throws Exception {
        run = new GameRun(null);
        run.waitForScreen(0);
        // a wall from (100, 0) to (200, 100) and one from (0, 100) to (200, 200), both drawn clockwise
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[][] walls = {{100, 0, 200, 100}, {0, 100, 200, 200}};
        // The layer data is a short count of edges, then each edge as four shorts: x1, y1, x2, y2.
        // Each wall walks its corners back to the start, which gives four edges.
        out.writeShort(8);
        for (int[] w : walls) {
            int[] c = {w[0], w[1], w[2], w[1], w[2], w[3], w[0], w[3], w[0], w[1]};
            for (int i = 0; i < 8; i += 2) {
                out.writeShort(c[i]);
                out.writeShort(c[i + 1]);
                out.writeShort(c[i + 2]);
                out.writeShort(c[i + 3]);
            }
        }
        Object layer = run.engine.getClassLoader().loadClass("Layer").getConstructor(DataInputStream.class, int.class)
                .newInstance(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 3);
        // The moving box reaches 5 pixels either side of its centre.
        int[] box = {-5 << 10, -5 << 10, 5 << 10, 5 << 10};
        // moving right and up into the first wall's left side slides up along it
        int[] to = {100 << 10, 50 << 10};
        // collide rewrites the target in place. It returns 0 on open ground, 1 against one wall
        // and 2 in the corner.
        assertEquals(1, invoke(layer, "collide", new int[]{80 << 10, 60 << 10}, to, box, new int[2]));
        // An x below 95 keeps the box's right edge, at x + 5, short of the wall at 100.
        assertTrue(to[0] < 95 << 10);
        assertTrue(to[1] < 55 << 10);
        // open ground leaves the move alone
        to = new int[]{60 << 10, 50 << 10};
        assertEquals(0, invoke(layer, "collide", new int[]{50 << 10, 50 << 10}, to, box, new int[2]));
        assertArrayEquals(new int[]{60 << 10, 50 << 10}, to);
        // into the corner between the walls the slide is stopped too
        to = new int[]{100 << 10, 100 << 10};
        assertEquals(2, invoke(layer, "collide", new int[]{88 << 10, 88 << 10}, to, box, new int[2]));
        assertTrue(to[0] < 95 << 10 && to[1] < 95 << 10);
        // the line of sight is cut by a wall
        assertEquals(1, invoke(layer, "collide", new int[]{50 << 10, 50 << 10}, new int[]{150 << 10, 50 << 10}, new int[2]));
        assertEquals(0, invoke(layer, "collide", new int[]{50 << 10, 50 << 10}, new int[]{50 << 10, 90 << 10}, new int[2]));
    }

    @Test
    public void damageLowersHealthByItsKindAndKillsAtZero() throws Exception {
        inMission();
        Object player = run.actor(1);
        // The health block starts at this index. Entry +1 holds the health, which begins at 100,
        // and +4 governs which kinds of damage it takes.
        int health = (Integer) invoke(player, "getLinkIndex", 11);
        int[] attributes = (int[]) run.engine.getClassLoader().loadClass("Actor").getField("attributes").get(null);
        run.call("applyDamage", player, health, 30, 1);
        assertEquals(70, attributes[health + 1]);
        // healthLevel follows the health at one per ten, so 70 gives 7.
        assertTrue(run.waitFor(() -> run.number("healthLevel") == 7, 2000));
        // a health that takes one kind of damage only ignores the others
        attributes[health + 4] = 0;
        // With entry +4 at 0, damage of kind 1 is ignored and the health stays at 70.
        run.call("applyDamage", player, health, 30, 1);
        assertEquals(70, attributes[health + 1]);
        run.call("applyDamage", player, health, 70, 0);
        // 70 of kind 0 brings the health to exactly 0, and at zero the actor is dead.
        assertEquals(0, attributes[health + 1]);
        assertTrue((Boolean) invoke(player, "isDead"));
        // the player's script ends the mission
        run.waitForState(108);
    }

    @Test
    public void wallsCutTheLineOfSightOnTheMissionMap() throws Exception {
        inMission();
        run.stop();
        // mission 1's wall at cells (4, 3) to (7, 3) lies between these points, not beside them
        assertTrue(integer("collideLayers", new int[]{90 << 10, 30 << 10}, new int[]{90 << 10, 90 << 10}, new int[2]) != 0);
        assertEquals(0, integer("collideLayers", new int[]{40 << 10, 30 << 10}, new int[]{40 << 10, 90 << 10}, new int[2]));
        // so the rifle finds no enemy behind it
        assertEquals(-1, integer("findNearestUnit", run.actor(3), false, 15, -1, Integer.MAX_VALUE, 1));
    }
}
