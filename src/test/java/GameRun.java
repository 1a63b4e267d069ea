/*
 * Starts the built game in MicroEmulator with no window and drives it as a player would. The
 * constructor writes a copy of the JAD with extra properties and launches it. Keys go to the
 * display, and the game's static fields and methods are reached by reflection under the MIDlet's
 * monitor, so reads and writes fall between ticks. Waits poll those fields until a screen or state
 * is reached.
 */
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The built MIDlet suite (target/game.jad) running in MicroEmulator's headless mode, in this
 * process, as its Headless launcher starts it; the game's own classes are read by reflection.
 */
final class GameRun {
    /**
     * Key codes handed straight to the canvas's keyPressed and keyReleased.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    /**
     * Each URL the MIDlet passes to platformRequest, in order.
     */
    final List<String> requests = new ArrayList<>();
    // the vibrations asked of the phone, in ms
    static final List<Integer> vibrations = new ArrayList<>();

    /**
     * MicroEmulator's desktop phone, noting the vibrations it is asked for.
     */
    public static class Phone extends J2SEDevice {
        /**
         * The list is static because the emulator builds the phone from its class and has no way
         * to reach a GameRun; it fills across every run in the process.
         */
        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return super.vibrate(duration);
        }
    }
    final Common common;
    final MIDlet midlet;
    final Class<?> engine;

    /**
     * A store from an earlier run carries its records into this one; properties are JAD lines
     * appended after the built ones.
     */
    GameRun(RecordStoreManager store, String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        File built = new File(System.getProperty("game.jad", "target/game.jad"));
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(built.toPath())) {
            // The jar URL is rewritten to a file URI of game.jar beside the JAD, so it resolves
            // whatever the working directory.
            text.append(line.startsWith("MIDlet-Jar-URL:")
                    ? "MIDlet-Jar-URL: " + new File(built.getParentFile(), "game.jar").toURI() : line).append('\n');
        }
        for (String property : properties) {
            text.append(property).append('\n');
        }
        Files.writeString(jad.toPath(), text);
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources are read through the running MIDlet's class, so they come from the
                // game's jar.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Returning false tells the MIDlet it need not exit for the request to be served; the
            // URL is only recorded, never fetched.
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        common = new Common(context);
        // The memory record store keeps saves only in this process, which is why a store is passed
        // between runs rather than left on disk.
        common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", jad.getPath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Phone.class);
        if (store != null) {
            // This is set before the MIDlet starts, so its first reads already see the earlier
            // run's records.
            common.setRecordStoreManager(store);
        }
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // GameEngine is loaded through the MIDlet's class loader, since the game's classes come
        // from its jar and are not on the test classpath.
        engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
    }

    RecordStoreManager store() {
        return common.getRecordStoreManager();
    }

    // read between two ticks of the game loop, which holds the MIDlet's lock through each
    Object field(String name) {
        try {
            // getDeclaredField also reaches private fields; every game field read here is static,
            // hence the null receiver.
            Field field = engine.getDeclaredField(name);
            field.setAccessible(true);
            synchronized (midlet) {
                return field.get(null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes under the same monitor as field, so the change lands between two ticks.
     */
    void set(String name, Object value) {
        try {
            Field field = engine.getDeclaredField(name);
            field.setAccessible(true);
            synchronized (midlet) {
                field.set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int number(String name) {
        return ((Number) field(name)).intValue();
    }

    Object call(String name, Object... args) {
        try {
            // The first method found with this name and as many parameters is invoked on no
            // instance. Reflection unboxes the arguments, so callers pass plain ints and arrays.
            for (Method method : engine.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    synchronized (midlet) {
                        return method.invoke(null, args);
                    }
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    int state() {
        return number("appState");
    }

    int screen() {
        return number("currentScreen");
    }

    boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 10 ms. The condition is tested before the deadline, so one that holds at the
        // last poll still counts.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    void waitForScreen(int screen) throws InterruptedException {
        // Both the screen number and screenActive must hold; a screen that is set but not yet
        // active is not counted.
        if (!waitFor(() -> screen() == screen && ((Boolean) field("screenActive")), 10000)) {
            throw new AssertionError("screen " + screen + " not reached: at screen " + screen() + ", state " + state());
        }
        Thread.sleep(30);
    }

    void waitForState(int state) throws InterruptedException {
        if (!waitFor(() -> state() == state, 15000)) {
            throw new AssertionError("state " + state + " not reached: at state " + state() + ", screen " + screen());
        }
    }

    // the labels of the menu on screen
    List<String> labels() {
        // optionLabels can hold more entries than the menu shows; only the first optionCount are
        // used.
        return Arrays.asList((String[]) field("optionLabels")).subList(0, number("optionCount"));
    }

    String selected() {
        return labels().get(number("selectedItem"));
    }

    // moves down the menu to the item and chooses it
    void choose(String label) throws InterruptedException {
        // Checked first, since the loop below would tap forever for an item that is not there.
        if (!labels().contains(label)) {
            throw new AssertionError(label + " is not in " + labels());
        }
        // The selection is read again after every tap.
        while (!selected().equals(label)) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    // the text in the text box on screen
    String text() {
        return (String) field("textString");
    }

    boolean showsText(String start) throws InterruptedException {
        return waitFor(() -> text() != null && text().startsWith(start), 3000);
    }

    GameRun toMainMenu() throws InterruptedException {
        return toMainMenu("Sound: Off");
    }

    /**
     * From the start to the main menu: the sound choice at the prompt, then a key on the
     * full-screen image and on the title screen.
     */
    GameRun toMainMenu(String sound) throws InterruptedException {
        // Sound prompt on screen 0, full-screen image on screen 16, title at state 16, then the
        // main menu on screen 1.
        waitForScreen(0);
        choose(sound);
        waitForScreen(16);
        tap(FIRE);
        waitForState(16);
        tap(FIRE);
        waitForScreen(1);
        return this;
    }

    // from a mission's briefing to play, past the briefing and the dialog the mission opens
    void toPlay() throws InterruptedException {
        // State 102 is where the briefing is reached; FIRE is tapped for as long as introShowing
        // holds.
        waitForState(102);
        while ((Boolean) field("introShowing")) {
            tap(FIRE);
        }
        // The result is not checked: if no dialog opens within 5 s, the loop below does nothing.
        waitFor(() -> (Boolean) field("dialogOpen"), 5000);
        while ((Boolean) field("dialogOpen")) {
            tap(FIRE);
        }
    }

    Object actor(int id) {
        try {
            // Actor.get is static and is looked up through the game's loader, like GameEngine.
            return engine.getClassLoader().loadClass("Actor").getMethod("get", int.class).invoke(null, id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // an actor's position in pixels: {x, y}
    int[] position(int id) {
        Object actor = actor(id);
        try {
            // Positions are held with 10 fraction bits, so the shift gives pixels: 5632 becomes 5.
            return new int[]{(Integer) actor.getClass().getMethod("getX").invoke(actor) >> 10,
                    (Integer) actor.getClass().getMethod("getY").invoke(actor) >> 10};
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // holds the key until the player's position passes the condition
    void walk(int key, java.util.function.Predicate<int[]> until) throws InterruptedException {
        press(key);
        int player = number("focusActor");
        boolean reached = waitFor(() -> until.test(position(player)), 8000);
        // Released before the check, so a failed walk does not leave the key held.
        release(key);
        if (!reached) {
            throw new AssertionError("the player stopped at " + Arrays.toString(position(player)));
        }
    }

    // null once the MIDlet has ended
    DisplayAccess display() {
        // The MIDlet's context is gone once it has ended, and display returns null then.
        return MIDletBridge.getMIDletContext(midlet) == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    void press(int key) {
        display().keyPressed(key);
    }

    void release(int key) throws InterruptedException {
        // A key that ends the game, such as the final confirm, leaves no display to release to, so
        // the release is skipped then.
        if (display() != null) {
            display().keyReleased(key);
        }
        Thread.sleep(60);
    }

    // a short press, held long enough for the game loop to see it
    void tap(int key) throws InterruptedException {
        press(key);
        // Each tap costs about 120 ms: 60 held here and 60 after the release.
        Thread.sleep(60);
        release(key);
    }

    int[] paint() {
        Image image = Image.createImage(176, 220);
        Object canvas = display().getCurrent();
        try {
            Field repaint = engine.getDeclaredField("needsRepaint");
            repaint.setAccessible(true);
            // needsRepaint is set directly, outside the MIDlet's monitor, before paint is called
            // on this thread with the image's Graphics.
            repaint.set(null, true);
            Method paint = canvas.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
            paint.setAccessible(true);
            paint.invoke(canvas, image.getGraphics());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        int[] pixels = new int[176 * 220];
        // Pixels come back row by row, 176 per row: the pixel at x, y is at y * 176 + x.
        image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
        return pixels;
    }

    void stop() {
        // Stopping a run that has already ended does nothing, so the @After step also works after
        // a test that exits.
        if (display() == null) {
            return;
        }
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
