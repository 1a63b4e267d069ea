import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameEngine {
    private Image image;
    // width in bits 0-11, height in bits 12-23, loaded frame flags from bit 24
    private int sizeAndFlags;
    // 16 shorts per slot: [0] type, [1] actor id, [2] script depth, [3..15] script ids
    private static short[] slotTable;
    private static short[] actorMarks;
    private static int slotCount;
    private static int pendingSlotCount;
    private static boolean slotsDirty = false;
    private static boolean slotsLocked = false;
    /**
     * Slot index per actor id, or -1. This is a cache that findSlot checks before use.
     */
    private static short[] slotOfActor;
    private static short[] firstActorOfType;
    /**
     * For each type, an actor id or -1. It is sized and cleared by the length of typeTable.
     */
    private static short[] typeTable;
    private static short[] typeScripts;
    private static short[] scriptOffsets;
    private static short[] scriptEvents;
    private static short[] eventActionOffsets;
    private static short[] actionProperties;
    private static short[] actionValues;
    public static short[] propertyTargets;
    private static int scriptCount;
    private static short[] scriptData;
    public static int frameCounter;
    private static byte[] resourceBytes;
    private static int resourceOffset;
    private static short[] objectXs;
    private static short[] objectYs;
    private static byte[] objectKinds;
    public static short viewLeft = 0;
    public static short viewTop = 0;
    public static short viewRight = 0;
    public static short viewBottom = 0;
    private static int[] cameraPosition = new int[2];
    private static int[] cameraTarget = new int[2];
    private static int[] cameraVelocity = new int[2];
    private static int scaledCellWidth = GameEngine.cellWidth << 2 << 10;
    private static int[] cameraOffset = new int[2];
    private static int scrollDelay = 0;
    private static int scrollLimit = scaledCellWidth;
    private static int scrollSpeed = 512;
    private static int[] keyStates = new int[8];
    private static byte lastKey = -1;
    private static byte keyRepeat = 0;
    private static int[] touchStart = new int[2];
    private static int[] touchEnd = new int[2];
    private static int[] dragStart = new int[2];
    private static int[] dragEnd = new int[2];
    private static boolean[] softKeysVisible = new boolean[3];
    private static GameScreen screen;
    public static Game_CoD5_1P midlet;
    private static int loadingStep = 0;
    public static Thread[] threads = new Thread[7];
    public static int threadCount;
    private static boolean running = true;
    private static boolean firstFrame = true;
    private static boolean paused = false;
    public static Display display;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int statusBarHeight;
    private static boolean repaintPending;
    private static Image splashImage = null;
    private static String splashText = null;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long elapsedTime;
    public static int gameState = 0;
    private static Thread mainThread;
    private static Thread loaderThread;
    private static String loadingText;
    private static int loadingProgress;
    private static int loadingTotal;
    private static int loadingStage;
    private static String messageTitle;
    private static String messageBody;
    private static boolean messageVisible;
    public static boolean soundEnabled = true;
    private static int volume;
    private static String currentSoundName;
    private static boolean vibrationEnabled = true;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static Player player;
    private static Hashtable soundCache;
    private static int currentSoundId;
    private static int[] soundQueue;
    private static int soundQueueLength;
    private static GameEngine backgroundImage;
    private static boolean backgroundLoaded;
    private static boolean overlayVisible;
    private static int[] menuHistory;
    private static GameEngine overlayImage;
    private static int overlayX;
    private static boolean overlayBlink;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeStep;
    private static int fadeColor;
    private static int pendingState;
    private static int stateTimer;
    private static int previousState;
    private static GameEngine cursorImage;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int cursorTimer;
    static boolean inputLocked;
    private static byte[] saveData;
    private static int[] highScores;
    private static final long[] timerStarts;
    private static final long[] timerDurations;
    private static final long[] timerPauses;
    private static Stack stateStack;
    private static int dialogX;
    private static int dialogY;
    private static Transform playerTransform;
    private static Transform cameraTransform;
    private static Transform targetTransform;
    private static Transform tempTransform;
    private static Transform spareTransform;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static boolean hudVisible;
    private static int scoreValue;
    private static int displayedScore;
    private static int ammoCount;
    private static int clipSize;
    private static int healthValue;
    private static int displayedHealth;
    private static boolean commandsAdded;
    private static Command okCommand;
    private static Command backCommand;
    private static int textLineHeight;
    private static int textWrapWidth;
    private static char[] spaceChars;
    private static int selectedLine;
    private static boolean textScrolling;
    private static int highlightedItem;
    private static int textScrollOffset;
    private static int textLineCount;
    private static int visibleLineCount;
    private static TileLayer[] layers;
    private static DataInputStream levelStream;
    private static byte streamMode;
    private static int streamPosition;
    private static GameEngine fontImage;
    private static int fontHeight;
    private static boolean fontLoaded;
    private static String titleText;
    private static String subtitleText;
    private static final int[] mainMenu;
    private static final int[] softKeyMenu;
    private static final int[] optionsMenu;
    private static final int[] pauseMenu;
    private static final int[] helpMenu;
    private static final int[] levelSelectMenu;
    private static final int[] aboutMenu;
    private static final int[] creditsMenu;
    private static final int[] exitConfirmMenu;
    private static final int[] restartConfirmMenu;
    private static final int[] gameOverMenu;
    private static final int[] missionFailedMenu;
    private static final int[] missionCompleteMenu;
    private static final int[] soundPromptMenu;
    private static final int[] loadingMenu;
    private static final int[] controlsMenu;
    private static final int[] tipsMenu;
    private static final int[] languageMenu;
    private static int[][] menus;
    private static int[][] alternateMenus;
    private static GameEngine menuBackground;
    private static Dialog menuDialog;
    private static String menuTitle;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuItemCount;
    private static int menuTimer;
    private static boolean menuAnimating;
    public static int currentMenu;
    private static char[] menuTextBuffer;
    private static char[] hintTextBuffer;
    private static char[] scoreTextBuffer;
    private static int menuItemHeight;
    public static boolean menuOpen;
    private static int difficulty;
    private static int currentLevel;
    private static String levelName;
    private static boolean showIntro;
    private static boolean showTutorial;
    private static int unlockedLevel;
    private static int[] levelScores;
    private static int objectiveCount;
    private static int[] objectiveIds;
    private static int[] objectiveStates;
    private static int[] objectiveX;
    private static int[] objectiveY;
    private static int currentObjective;
    private static boolean objectiveComplete;
    private static boolean levelComplete;
    private static int levelTimer;
    private static boolean levelFailed;
    private static int killCount;
    private static int shotCount;
    private static int[] waypointX;
    private static int[] waypointY;
    private static DataInputStream textStream;
    private static byte[] textData;
    private static byte[] readBuffer;
    private static Hashtable textCache;
    private static String[] textStrings;
    private static String[] speakerNames;
    private static int[] dialogueIds;
    private static int[] dialogueOffsets;
    private static int dialogueCount;
    private static byte[] eventQueue;
    private static int eventQueueLength;
    private static boolean eventsBlocked;
    private static short[] frameOffsets;
    private static byte[][] frameData;
    private static short[] imageIds;
    private static GameEngine[] images;
    private static byte[] imageFlags;
    private static short[] animationOffsets;
    private static byte[] animationLengths;
    private static byte[] animationLoops;
    static int[] animationDurations;
    static short[] sequenceOffsets;
    static short[] sequenceFrames;
    static byte[] sequenceFlags;
    private static short[] spriteOffsets;
    static short[][] spriteFrameX;
    static short[][] spriteFrameY;
    private static boolean[] spriteMirrored;
    private static short[] moduleOffsets;
    static byte[][] moduleTypes;
    static short[][][] moduleRects;
    static int[][][] moduleColors;
    private static short[] collisionOffsets;
    private static short[][] collisionBoxes;
    static short[][][] hitBoxes;
    static int[][][] attackBoxes;
    private static byte[] paletteIndices;
    private static boolean[][] paletteLoaded;
    private static byte[][][] paletteData;
    static byte[][] tileData;
    public static int mapWidth;
    public static boolean mapLoaded;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapLayerCount;
    private static byte[] transformFlags;
    private static Transform[] transforms;
    private static int transformCount;
    private static byte[] floatingTextTypes;
    private static String[] floatingTexts;
    private static int[] floatingTextTimers;
    private static int floatingTextCount;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int shakeStrength;
    private static int[] flashColors;
    private static int flashTimer;
    private static int focusedActor;
    private static int trackedActor;
    private static int zoomLevel;
    private static int[] radarPoints;
    private static GameEngine radarImage;
    private static int radarRange;
    private static boolean radarVisible;
    private static int radarScale;
    private static Dialog popupDialog;
    private static int popupLines;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static GameEngine arrowImage;
    private static String leftSoftKeyText;
    private static String rightSoftKeyText;
    private static boolean softKeysDirty;
    private static String statusText;
    private static int statusTimer;
    private static boolean showFps;
    private static boolean showGrid;
    private static boolean showPaths;
    private static boolean showBounds;
    private static int gridX;
    private static int gridY;
    private static int gridCols;
    private static int gridRows;
    private static boolean textWrapped;
    private static char[][] wrappedLines;
    private static int wrappedLineCount;
    private static int wrappedWidth;
    private static boolean typewriterActive;
    private static int typewriterPos;
    private static int typewriterDelay;
    private static int typewriterTimer;
    public static int cellWidth;
    public static int cellHeight;
    private static int viewCellX;
    private static int viewCellY;
    private static byte[] collisionMap;
    private static byte collisionLayer;
    private static Particle[] particles;
    private static int moveStepX;
    private static int moveStepY;
    private static int[] moveFrom;
    private static int[] moveTo;
    private static int[] moveDelta;
    private static int[] moveResult;
    private static int[] moveBounds;
    private static int[] lineStart;
    private static int[] lineEnd;
    private static int[] lineBounds;
    private static int angle;
    private static int angleTarget;
    private static int angleMin;
    private static int angleMax;
    private static int turnSpeed;
    private static int turnAccel;
    // sine values at 45 degree steps, scaled by 1024
    private static int[] directionTable;
    private static int projectionX;
    private static int projectionY;
    private static int projectionZ;
    private static int projectionScale;
    private static int[] rayOrigin;
    private static int[] rayDirection;
    private static int[] rayHit;
    private static int[] rayNormal;
    private static int[] rayStep;
    private static int[] rayDelta;
    private static int[] rayBounds;
    private static int rayLength;
    private static int rayMaxLength;
    private static int[] segmentA;
    private static int[] segmentB;
    private static int[] segmentC;
    private static int[] segmentD;
    private static int[] intersection;
    private static int[] projected;
    private static int intersectionDistance;

    static {
        Font.getFont(0, 0, 8);
        new StringBuffer();
        new Hashtable<>();
        System.currentTimeMillis();
        Font.getFont(0, 0, 8);
        musicEnabled = true;
        effectsEnabled = true;
        player = null;
        soundCache = null;
        menuHistory = new int[9];
        pendingState = -1;
        stateTimer = 0;
        previousState = -1;
        timerStarts = new long[2];
        timerDurations = new long[2];
        timerPauses = new long[2];
        new Random(System.currentTimeMillis());
        stateStack = new Stack<>();
        spaceChars = new char[]{' '};
        selectedLine = -1;
        textScrolling = false;
        highlightedItem = -1;
        textScrollOffset = 0;
        layers = null;
        levelStream = null;
        streamMode = 0;
        int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
                524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
                536870912, 1073741824, Integer.MIN_VALUE};
        mainMenu = new int[]{1, -1, 1001, 570360158, 1000, 570360155, 2, 570360152, 1008, 570360151, 1007};
        softKeyMenu = new int[]{4, 570556837, -9};
        optionsMenu = new int[]{1, -1, 8, 570360158, 1000, 570360155, 9, 570360144, 1017, 570360143, 1018, 570360118, 1016,
                570360165, 1019, 570360165, -4, 570360135, -3, 570360136, 6, 570360137, 5, 570360138, 8};
        pauseMenu = new int[]{1, 570360124, 1005, 570360157, 1000, 570360155, 5, 570360139, 1005, 570360140, 10, 570360135,
                -3, 570360136, 6, 570360123, 7};
        helpMenu = new int[]{0, 570360133, -2, 570360156, 1006, 570360159};
        levelSelectMenu = new int[]{1, 570360118, -2, 570360157, 1000, 570360155, 20, 570360169, 2000, 570360170, 2001, 570360171,
                2002, 570360172, 2003, 570360173, 2004, 570360174, 2005, 570360175, 2006, 570360176, 2007, 570360177,
                2008, 0, 2009, 0, 2010, 0, 2011, 0, 2012, 0, 2013, 0, 2014, 0, 2015, 0, 2016, 0, 2017, 0, 2018, 0, 2019};
        aboutMenu = new int[]{0, 570360130, -2, 570360156, 1001, 570360159};
        creditsMenu = new int[]{0, 570360129, -2, 570360156, 1002, 570360159};
        exitConfirmMenu = new int[]{0, 570360134, -2, 570360157, 1000, 0};
        restartConfirmMenu = new int[]{0, 570360231, -2, 570360157, 1000, 0};
        gameOverMenu = new int[]{1, -1, -2, 570360157, 1000, 570360155, 4, 0, 1003, 0, 1004, 570360127, 14, 570360125, 1013};
        missionFailedMenu = new int[]{1, -1, -2, 570360157, 1000, 570360155, 2, 0, 1003, 0, 1004};
        missionCompleteMenu = new int[]{1, -1, -2, 570360157, 1000, 570360155, 3, 0, 1003, 0, 1004, 570360127, 14};
        soundPromptMenu = new int[]{0, 570360132, -3, 570360156, 1011, 570360159};
        loadingMenu = new int[]{3};
        controlsMenu = new int[]{0, 570360146, 1002, 570360156, 1006, 570360159};
        tipsMenu = new int[]{0, 570360147, 1002, 570360156, 1010, 570360159};
        languageMenu = new int[]{0, 570360150, 1000, 0, 1002, 570360155};
        // Both lists share one order and are indexed alike. They differ only at index 3, where
        // menus holds gameOverMenu and alternateMenus holds missionCompleteMenu.
        menus = new int[][]{mainMenu, optionsMenu, pauseMenu, gameOverMenu, missionFailedMenu, restartConfirmMenu,
                exitConfirmMenu, creditsMenu, aboutMenu, levelSelectMenu, helpMenu, loadingMenu, controlsMenu, tipsMenu,
                soundPromptMenu, languageMenu, softKeyMenu};
        alternateMenus = new int[][]{mainMenu, optionsMenu, pauseMenu, missionCompleteMenu, missionFailedMenu,
                restartConfirmMenu, exitConfirmMenu, creditsMenu, aboutMenu, levelSelectMenu, helpMenu, loadingMenu,
                controlsMenu, tipsMenu, soundPromptMenu, languageMenu, softKeyMenu};
        menuOpen = false;
        difficulty = 1;
        currentLevel = 0;
        levelName = null;
        showIntro = true;
        showTutorial = true;
        unlockedLevel = -1;
        readBuffer = new byte[128];
        textCache = new Hashtable<>();
        eventQueue = new byte[40];
        eventQueueLength = 0;
        eventsBlocked = false;
        transformCount = 0;
        floatingTextTypes = new byte[40];
        floatingTexts = new String[20];
        floatingTextTimers = new int[20];
        focusedActor = -1;
        trackedActor = -1;
        radarScale = 1;
        popupLines = 4;
        cellWidth = 16;
        cellHeight = 16;
        viewCellX = 0;
        viewCellY = 0;
        collisionMap = null;
        collisionLayer = -1;
        particles = null;
        new Hashtable<>();
        new Vector<>(0, 1);
        moveStepX = Actor.ORIGIN;
        moveStepY = Actor.ORIGIN;
        moveFrom = new int[2];
        moveTo = new int[2];
        moveDelta = new int[2];
        moveResult = new int[2];
        moveBounds = new int[4];
        lineStart = new int[2];
        lineEnd = new int[2];
        lineBounds = new int[4];
        angle = Actor.ORIGIN;
        angleTarget = Actor.ORIGIN;
        angleMin = Actor.LOWER_LIMIT;
        angleMax = Actor.UPPER_LIMIT;
        turnSpeed = Actor.ORIGIN;
        turnAccel = Actor.ORIGIN;
        // Entries 8..13 repeat entries 0..5, so an index up to 13 reads without wrapping. For
        // example, direction 7 plus 2 reads entry 9.
        directionTable = new int[]{0, 707, 1024, 707, 0, -707, -1024, -707, 0, 707, 1024, 707, 0, -707};
        projectionX = Actor.ORIGIN;
        projectionY = Actor.ORIGIN;
        projectionZ = Actor.ORIGIN;
        projectionScale = Actor.ORIGIN;
        rayOrigin = new int[2];
        rayDirection = new int[2];
        rayHit = new int[2];
        rayNormal = new int[2];
        rayStep = new int[2];
        rayDelta = new int[2];
        rayBounds = new int[4];
        rayLength = Actor.ORIGIN;
        rayMaxLength = Actor.UPPER_LIMIT;
        segmentA = new int[2];
        segmentB = new int[2];
        segmentC = new int[2];
        segmentD = new int[2];
        intersection = new int[2];
        projected = new int[2];
        intersectionDistance = Actor.ORIGIN;
    }

    public final int getWidth2() {
        return sizeAndFlags & 0xfff;
    }

    public final int getHeight2() {
        return (sizeAndFlags & 0xfff000) >>> 12;
    }

    protected GameEngine() {
    }

    protected GameEngine(byte[] data) {
        loadImage(data, 0);
    }

    /**
     * The image is decoded only on the first call; later calls only set their flag bit. flagBit is
     * added to 24 before the shift, so it must be 0..7. Flag bit 7 sets bit 31, and larger values
     * wrap around to low bits that hold the width.
     */
    private void loadImage(byte[] data, int flagBit) {
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            int width = image.getWidth();
            int height = image.getHeight();
            // Width and height get 12 bits each, so a side over 4095 pixels would spill into the
            // next field.
            sizeAndFlags = width | height << 12;
        }
        sizeAndFlags |= 1 << flagBit + 24;
    }

    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
     */
    public final void draw(Graphics g, int x, int y) {
        drawImage(g, x, y, 20, 0);
    }

    public final void draw(Graphics g, int x, int y, int transform) {
        drawImage(g, x, y, 20, transform);
    }

    /**
     * Anchor 17 is Graphics.TOP | Graphics.HCENTER (16 + 1), so x is the horizontal centre of the
     * image.
     */
    private void drawTopLeft(Graphics g, int x, int y) {
        drawImage(g, x, y, 17, 0);
    }

    /**
     * A non-zero transform draws the whole image through drawRegion, using the size kept in
     * sizeAndFlags. Transform 0 draws the image directly.
     */
    private void drawImage(Graphics g, int x, int y, int anchor, int transform) {
        if (transform != 0) {
            g.drawRegion(image, 0, 0, getWidth2(), getHeight2(), transform, x, y, anchor);
            return;
        }
        g.drawImage(image, x, y, anchor);
    }

    /**
     * Draws a strip of the given width starting at row srcY, always from source column 0, anchored
     * top-left.
     */
    private void drawRegion(Graphics g, int srcY, int width, int height, int transform, int x, int y) {
        g.drawRegion(image, 0, srcY, width, height, transform, x, y, 20);
    }

    /**
     * The tables must already be allocated: slotTable with 1600 entries (100 blocks of 16),
     * actorMarks and slotOfActor with 200, and transforms and transformFlags with 160. Only actor
     * ids 0..199 are reset here.
     */
    private static void resetTables() {
        for (int i = 0; i < 1600; i++) {
            slotTable[i] = -1;
        }
        for (int i = 0; i < 200; i++) {
            actorMarks[i] = 0;
        }
        for (int i = 0; i < 200; i++) {
            slotOfActor[i] = -1;
        }
        for (int i = 0; i < typeTable.length; i++) {
            firstActorOfType[i] = -1;
        }
        for (int i = 0; i < 160; i++) {
            transforms[i].values[0] = 0;
            transforms[i].values[1] = 0;
            transforms[i].values[2] = 0;
            transforms[i].values[3] = 0;
            transforms[i].values[4] = 0;
            transforms[i].values[5] = 0;
            transforms[i].activeValues = transforms[i].values;
            transformFlags[i] = 0;
        }
        transformCount = 0;
        slotCount = 0;
    }

    private static int registerSlot(Actor actor) {
        int existing;
        // An actor that is already registered gets its existing slot back, and none of the setup
        // below runs again.
        if ((existing = findSlot(actor.getId())) != -1) {
            return existing;
        }
        int type = actor.getType();
        int actorId = actor.getId();
        int base = 0;
        int slot;
        // At most 99 slots are used, although slotTable holds 100 blocks of 16. When the table is
        // full the actor gets slot -1, is not marked active and gets no slotOfActor entry.
        if (slotCount != 99) {
            // first free block of 16 entries
            for (int i = 0; i <= slotCount; i++) {
                base = i << 4;
                if (slotTable[base] == -1) {
                    break;
                }
            }
            // All 16 entries are cleared, so unused script entries read as -1, which ends the
            // script walk in runScriptEvent.
            for (int i = 0; i < 16; i++) {
                slotTable[base + i] = -1;
            }
            slotTable[base] = (short) type;
            slotTable[base + 1] = (short) actorId;
            slotTable[base + 2] = 0;
            slotCount++;
            // The slot is cached under the actor id. findSlot checks this cache against entry 1 of
            // the slot before using it.
            slotOfActor[actorId] = (short) (base >> 4);
            onSlotAdded(type, actorId);
            Actor.get(actorId).setActive(true);
            slot = base >> 4;
        } else {
            slot = -1;
        }
        attachScript(slot, typeScripts[type]);
        // event 57 is stored as event 0 in the script tables
        runScriptEvent(slot, 57);
        int channel;
        if ((channel = actor.findChannel(7)) != -1) {
            byte value = actor.channelValue;
            Actor.channelValues[channel + 4] = value;
            initChannel(actor, channel);
        }
        return slot;
    }

    private static void removeSlot(int slot) {
        int actorId = slotKey(slot);
        Actor.get(actorId).setActive(false);
        // The type is read first, since the copy below overwrites this slot's block.
        short type = slotTable[slot << 4];
        slotOfActor[slotKey(slot)] = -1;
        // every later slot moves one place down
        for (int i = slot + 1; i < slotCount; i++) {
            int movedActor = slotKey(i);
            slotOfActor[movedActor] = (short) (i - 1);
        }
        // Slots stay packed in 0..slotCount-1. Any slot index a caller held above the removed one
        // now points one place too far.
        for (int i = slot; i < slotCount - 1; i++) {
            int target;
            int source = (target = i << 4) + 16;
            for (int j = 0; j < 16; j++) {
                slotTable[target + j] = slotTable[source + j];
            }
        }
        int last = slotCount - 1 << 4;
        for (int i = 0; i < 16; i++) {
            slotTable[last + i] = -1;
        }
        slotCount--;
        onSlotRemoved(type);
    }

    /**
     * Slot -1 is ignored. The actor is looked up before removeSlot, because that call clears this
     * slot's block and the actor id with it.
     */
    private static void releaseSlot(int slot) {
        if (slot == -1) {
            return;
        }
        int actorId = slotKey(slot);
        Actor actor = Actor.get(actorId);
        removeSlot(slot);
        Actor.release(actor);
    }

    public static void runScriptEvent(int slot, int event) {
        if (slot == -1) {
            return;
        }
        // The depth field doubles as the index of the script being run, so the caller's depth is
        // saved here and restored after the walk.
        int savedDepth = getSlotState(slot);
        setSlotState(slot, 0);
        // script ids start at entry 3 of the slot
        int entry = (slot << 4) + 3;
        // The walk covers at most 13 scripts, held in entries 3..15. It stops at the first empty
        // entry or at the first script that has a handler for the event, so a later script never
        // sees an event an earlier one handles.
        for (int depth = 0; depth < 13; depth++) {
            setSlotState(slot, depth);
            short script;
            if ((script = slotTable[entry]) == -1) {
                break;
            }
            if (setup(slot, script, event)) {
                break;
            }
            entry++;
        }
        setSlotState(slot, savedDepth);
    }

    /**
     * Runs the actions of the script's handler for the event, if it has one. A script's events run
     * from scriptOffsets[script] up to the next script's offset, or to the end of scriptEvents for
     * the last script. An event's actions are bounded the same way through eventActionOffsets.
     * Returns true as soon as a matching event is found, even if it has no actions.
     */
    private static boolean setup(int slot, int script, int event) {
        Actor actor = Actor.get(slotKey(slot));
        // Event ids are stored minus 57. Event 57 matches stored event 0, and event 60 matches
        // stored event 3.
        event -= 57;
        int eventIndex = scriptOffsets[script];
        int scriptTotal = scriptOffsets.length;
        int eventTotal = scriptEvents.length;
        int eventEnd;
        if (script == scriptTotal - 1) {
            eventEnd = eventTotal;
        } else {
            eventEnd = scriptOffsets[script + 1];
        }
        for (; eventIndex < eventEnd; eventIndex++) {
            if (scriptEvents[eventIndex] == event) {
                int action = eventActionOffsets[eventIndex];
                int actionEnd = actionProperties.length;
                if (eventIndex != eventTotal - 1) {
                    actionEnd = eventActionOffsets[eventIndex + 1];
                }
                for (; action < actionEnd; action++) {
                    short property = actionProperties[action];
                    short value = actionValues[action];
                    int kind;
                    // Property ranges: 0..16 pass the current value from getProperty, 17 passes
                    // getSpecialProperty, 18..56 pass 0 as the current value, and 57 or more do
                    // nothing.
                    if (property < 17) {
                        kind = 0;
                    } else if (property < 18) {
                        kind = 1;
                    } else if (property < 57) {
                        kind = 2;
                    } else {
                        kind = 3;
                    }
                    if (kind == 0) {
                        applyChange(1, actor, property, actor.getProperty(property), 0, value, propertyTargets);
                    } else if (kind == 1) {
                        applyChange(1, actor, property, actor.getSpecialProperty(property), 0, value, propertyTargets);
                    } else if (kind == 2) {
                        applyChange(-1, actor, property, 0, 0, value, propertyTargets);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private static void runActorEvent(int actorId, int event) {
        runScriptEvent(findSlot(actorId), event);
    }

    /**
     * Returns the slot holding the actor id, or -1. The cached slot is trusted only if the id
     * stored in that slot matches; otherwise the slots are scanned in order. A cached -1 is taken
     * as absent without a scan.
     */
    public static int findSlot(int id) {
        if (id == -1) {
            return -1;
        }
        short cached;
        if ((cached = slotOfActor[id]) == -1) {
            return -1;
        }
        if (id == slotKey(cached)) {
            return cached;
        }
        int count = slotCount;
        for (int i = 0; i < count; i++) {
            if (slotKey(i) == id) {
                return i;
            }
        }
        return -1;
    }

    // actor id stored in the slot
    private static int slotKey(int slot) {
        return slotTable[(slot << 4) + 1];
    }

    /**
     * Returns the slot of the actor recorded in firstActorOfType for this type, if there is one.
     * Otherwise it returns the first slot whose stored type matchesSlot accepts. Type -1, or no
     * match, gives -1.
     */
    private static int findSlotByIndex(int type) {
        if (type == -1) {
            return -1;
        }
        short actorId;
        if ((actorId = firstActorOfType[type]) >= 0) {
            return findSlot(actorId);
        }
        for (int i = 0; i < slotCount; i++) {
            if (matchesSlot(slotTable[i << 4], type)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Continues a search from the given slot towards slotCount - 1. It ends at once when that slot
     * holds the actor recorded in firstActorOfType for the type, so such a type yields a single
     * slot.
     */
    private static int nextMatchingSlot(int type, int slot) {
        if (firstActorOfType[type] == slotKey(slot)) {
            return -1;
        }
        int last = slotCount - 1;
        while (slot < last) {
            slot++;
            if (matchesSlot(slotTable[slot << 4], type)) {
                return slot;
            }
        }
        return -1;
    }

    private static int getSlotState(int slot) {
        return slotTable[(slot << 4) + 2];
    }

    private static void setSlotState(int slot, int state) {
        slotTable[(slot << 4) + 2] = (short) state;
    }

    /**
     * Unwinds the slot's depth. exitSlotState and then tickSlot run once per level, from the
     * current depth down to 1, and the depth ends at 0. At depth 0 neither is called.
     */
    private static void clearSlotState(int slot) {
        for (int depth = getSlotState(slot); depth > 0; depth--) {
            exitSlotState(slot);
            tickSlot(slot);
        }
        setSlotState(slot, 0);
    }
}
