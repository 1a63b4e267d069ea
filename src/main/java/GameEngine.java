import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * All state is static. Actor positions carry 10 fraction bits, so 1024 is one pixel. Each
 * component's data sits in Actor.attributes at a base offset, with the component's own values at
 * base+1 and up.
 */
public final class GameEngine {
    private Image image;
    // width in bits 0-11, height in bits 12-23, loaded frame flags from bit 24
    private int sizeAndFlags;
    /**
     * 16 shorts per slot: [0] type, [1] actor id, [2] script depth, [3..15] script ids, the current
     * one first (see command 39).
     */
    private static short[] slotTable;
    private static short[] drawOrder;
    private static int slotCount;
    private static int drawCount;
    private static boolean showCharacterStats = false;
    private static boolean invulnerabilityActive = false;
    /**
     * Slot index per actor id, or -1. This is a cache that findSlot checks before use.
     */
    private static short[] slotOfActor;
    /**
     * For each type, the id of the one registered actor of that type or a type below it, -1 when
     * there is none, or -3 and below when several share it. It is sized and cleared by the length
     * of typeTable.
     */
    private static short[] firstActorOfType;
    // for each type its parent type, or -1 at the top of the chain
    private static short[] typeTable;
    private static short[] typeScripts;
    private static short[] scriptOffsets;
    private static short[] scriptEvents;
    private static short[] eventActionOffsets;
    private static short[] actionProperties;
    private static short[] actionValues;
    public static short[] propertyTargets;
    private static int prevKeysDown;
    private static short[] rangeStarts;
    public static int rangeTotal;
    static byte[] componentSizes;
    private static int componentBlockTotal;
    private static short[] componentPeriods;
    private static short[] componentTimers;
    private static byte[] componentStates;
    public static short viewLeft = 0;
    public static short viewTop = 0;
    public static short viewRight = 0;
    public static short viewBottom = 0;
    private static int[] viewCenter = new int[2];
    private static int[] cameraPos = new int[2];
    private static int[] cameraDest = new int[2];
    private static int minFollowSpeed = GameEngine.cellWidth << 2 << 10;
    private static int[] cameraStep = new int[2];
    private static int cameraSpeed = 0;
    private static int cameraSpeedLimit = minFollowSpeed;
    private static int followRate = 512;
    /**
     * This holds up to 8 follower ids, and followerTop is the index of the last one, or -1 when
     * empty. Index 0 acts as the leader.
     */
    private static int[] followers = new int[8];
    private static byte followerTop = -1;
    private static byte followMode = 0;
    private static int[] sweepDelta = new int[2];
    private static int[] sweepExit = new int[2];
    private static int[] direction = new int[2];
    private static int[] dragEnd = new int[2];
    private static boolean[] featureFlags = new boolean[3];
    private static GameCanvas canvas;
    public static Game_CoD5_1P midlet;
    private static int idleThreshold = 0;
    public static Thread[] workerThreads = new Thread[7];
    public static int currentWorker;
    private static boolean needsRepaint = true;
    private static boolean loopStopped = true;
    private static boolean suspended = false;
    public static Display display;
    private static int screenHeight;
    private static int screenWidth;
    private static int centerX;
    private static boolean doubleBuffered;
    private static Image offscreenImage = null;
    private static String exitUrl = null;
    private static long lastTickTime;
    private static long lastDeltaMillis;
    private static long elapsedMillis;
    public static int frameCount = 0;
    private static Thread gameThread;
    private static Thread activeThread;
    private static String demoUrl;
    private static int demoPlayLimit;
    private static int demoPlaysLeft;
    private static int demoElapsedTicks;
    private static String wapLinkType;
    private static String upsellLink;
    private static boolean cheatsEnabled;
    public static boolean ignoreNotify = true;
    private static int canvasHeightVariance;
    private static String versionName;
    private static boolean needsLayout = true;
    private static boolean soundEnabled;
    private static boolean vibrateOn;
    private static Player musicPlayer;
    private static Hashtable playerCache;
    private static int dialogTextBox;
    private static int[] dialogTextIds;
    private static int dialogIndex;
    private static GameEngine dialogFrameSheet;
    private static boolean dialogOpen;
    private static boolean dialogFullScreen;
    private static int[] savedTextState;
    private static GameEngine dialogBorderSprite;
    private static int dialogColor;
    private static boolean dialogFrameVisible;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int levelActorId;
    private static int pendingState;
    private static int softKeyTimeout;
    private static GameEngine splashSprite;
    private static int splashX;
    private static int splashY;
    private static int splashStage;
    private static int splashTime;
    static boolean preloadRunning;
    private static byte[] sineTable;
    private static int[] asinTable;
    private static final long[] segmentA;
    private static final long[] segmentB;
    private static final long[] segmentOffset;
    private static Stack clipStack;
    private static int healthMax;
    private static int reinforcements;
    private static SpriteAnimation emptySegment;
    private static SpriteAnimation fullSegment;
    private static SpriteAnimation barCap;
    private static SpriteAnimation lifeIcon;
    private static SpriteAnimation hudBackground;
    private static int hudBackgroundWidth;
    private static int healthBarX;
    private static int healthLevel;
    private static boolean hudVisible;
    private static int keyState;
    private static int keysPressed;
    private static int keysDown;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    private static boolean softKeysSwapped;
    private static Command leftCommand;
    private static Command rightCommand;
    private static int okCommandPriority;
    private static int backCommandPriority;
    private static char[] softKeyLabels;
    private static int focusActor;
    private static boolean introShowing;
    private static int introBoxId;
    private static int introTimer;
    private static int worldWidth;
    private static int worldHeight;
    private static Layer[] layers;
    private static DataInputStream levelStream;
    private static byte layersLoaded;
    private static int menuClock;
    private static GameEngine headerSprite;
    private static int headerHeight;
    private static boolean showHeader;
    private static String leftSoftKey;
    private static String rightSoftKey;
    private static final int[] soundPromptMenu;
    private static final int[] splashImageMenu;
    private static final int[] mainMenu;
    private static final int[] pauseMenu;
    private static final int[] restartConfirmMenu;
    private static final int[] levelSelectMenu;
    private static final int[] exitConfirmMenu;
    private static final int[] quitConfirmMenu;
    private static final int[] helpMenu;
    private static final int[] aboutMenu;
    private static final int[] cheatOptionsMenu;
    private static final int[] gameOptionsMenu;
    private static final int[] optionsMenu;
    private static final int[] resetConfirmMenu;
    private static final int[] loadingMenu;
    private static final int[] missionFailedMenu;
    private static final int[] missionCompleteMenu;
    private static final int[] gameCompleteMenu;
    private static int[][] cheatMenus;
    private static int[][] normalMenus;
    private static GameEngine arrowSprite;
    private static BitmapFont font;
    private static String upsellLabel;
    private static int screenType;
    private static int nextScreen;
    private static int lastOptionId;
    private static int currentScreen;
    private static boolean pauseRequested;
    public static int currentLevel;
    private static char[] bannerText;
    private static char[] failedBannerChars;
    private static char[] completeBannerChars;
    private static int blinkTimer;
    public static boolean levelLoading;
    private static int loadingCharsShown;
    private static int loadingRevealTicks;
    private static String loadingText;
    private static boolean loadingTextDirty;
    private static boolean needsClear;
    private static int messageBoxId;
    private static int[] messageScreenDef;
    private static int nextBoxId;
    private static int[] boxX;
    private static int[] boxY;
    private static int[] boxWidth;
    private static int[] boxHeight;
    private static int streamLength;
    private static boolean showStringIds;
    private static boolean noCache;
    private static int loadIndex;
    private static boolean loadPaused;
    private static int packId;
    private static int packPosition;
    private static int[] packEntryIds;
    private static int[] packEntryOffsets;
    private static DataInputStream packStream;
    private static byte[] lastPackData;
    private static byte[] readBuffer;
    private static Hashtable resourceCache;
    private static String[] languages;
    private static String[] languageNames;
    private static int[] languagePacks;
    private static int[] resourceAliases;
    private static int languageIndex;
    private static byte[] loadQueue;
    private static int loadQueueSize;
    private static boolean loading;
    private static short[] spriteGroupSizes;
    private static byte[][] masks;
    private static short[] spriteIds;
    private static GameEngine[] sprites;
    private static byte[] maskIndices;
    private static short[] entryIndices;
    private static byte[] tileTransforms;
    private static byte[] tileSpareBytes;
    static int[] rectColors;
    static short[] rectWidths;
    static short[] rectHeights;
    static byte[] rectKinds;
    private static short[] groupSizes;
    static short[][] groupKeys;
    static short[][] groupValues;
    private static boolean[] groupLoaded;
    private static short[] groupFrameCounts;
    static byte[][] frameLengths;
    static short[][][] frameIds;
    static int[][][] framePositions;
    private static short[] groupAnimCounts;
    private static short[][] animLengths;
    static short[][][] animFrames;
    static int[][][] animDurations;
    private static byte[] groupSetCounts;
    private static boolean[][] setLoaded;
    private static byte[][][] setBits;
    static byte[][] setTypes;
    public static int markerKind;
    public static boolean markerFound;
    public static int markerX;
    public static int markerY;
    public static int markerWidth;
    public static int markerHeight;
    private static byte[] animationInUse;
    private static SpriteAnimation[] animations;
    private static int pairCount;
    private static byte[] pairs;
    private static String[] optionLabels;
    private static int[] optionIds;
    private static int optionCount;
    private static int selectedItem;
    private static int firstVisibleItem;
    private static int visibleItemCount;
    private static int menuTop;
    private static int[] currentMenu;
    private static int itemHeight;
    private static int savedSelectedItem;
    private static int savedFirstVisible;
    private static int menuBoxId;
    private static int[] imageScreenDef;
    private static GameEngine screenImageSprite;
    private static int accumulatedTicks;
    private static boolean screenActive;
    private static int appState;
    private static BitmapFont textRenderer;
    private static int itemSpacing;
    private static int languageCursor;
    private static int pageOffset;
    private static int listTop;
    private static int rowCount;
    private static GameEngine titleLogoSprite;
    private static String titlePromptText;
    private static String titleSubtitleText;
    private static boolean textVisible;
    private static String textString;
    private static int textId;
    private static boolean textFixed;
    private static boolean textAnimating;
    private static boolean textActive;
    private static boolean showScrollArrows;
    private static int visibleLines;
    private static int firstLine;
    private static int textLeft;
    private static int textTop;
    private static boolean atLastLine;
    private static char[][] wrappedLines;
    private static int textProgress;
    private static int textEnd;
    private static boolean textComplete;
    private static int textBoxId;
    private static int frameBoxId;
    private static int spareBoxId;
    public static int cellWidth;
    public static int cellHeight;
    private static int tileSheetCount;
    private static int requiredCount;
    private static byte[] requiredTileSheets;
    private static byte lastRequiredTileSheet;
    private static Effect[] tileSheets;
    private static int componentPeriod0;
    private static int componentPeriod5;
    private static int[] hitAxes;
    private static int[] hitTimes;
    private static int[] moveStart;
    private static int[] moveEnd;
    private static int[] moverBox;
    private static int[] otherStart;
    private static int[] otherEnd;
    private static int[] otherBox;
    private static int componentPeriod6;
    private static int componentPeriod15;
    private static int componentPeriod9;
    private static int componentPeriod11;
    private static int componentPeriod16;
    private static int componentPeriod8;
    // sine values at 45 degree steps, scaled by 1024
    private static int[] sectorVectors;
    private static int componentPeriod14;
    private static int componentPeriod3;
    private static int componentPeriod2;
    private static int componentPeriod13;
    private static int[] shotFrom;
    private static int[] shotTo;
    private static int[] targetPos;
    private static int[] shotDir;
    private static int[] downVector;
    private static int[] hitFraction;
    private static int[] targetBox;
    private static int componentPeriod7;
    private static int componentPeriod4;
    private static int[] deltaPair;
    private static int[] sightHit;
    private static int[] originPair;
    private static int[] candidatePos;
    private static int[] aimVector;
    private static int[] referenceVector;
    private static int componentPeriod10;

    static {
        soundEnabled = true;
        vibrateOn = true;
        musicPlayer = null;
        playerCache = null;
        savedTextState = new int[9];
        levelActorId = -1;
        pendingState = 0;
        softKeyTimeout = -1;
        segmentA = new long[2];
        segmentB = new long[2];
        segmentOffset = new long[2];
        clipStack = new Stack<>();
        softKeyLabels = new char[]{' '};
        focusActor = -1;
        introShowing = false;
        introBoxId = -1;
        introTimer = 0;
        layers = null;
        levelStream = null;
        layersLoaded = 0;
        soundPromptMenu = new int[]{1, -1, 1001, 570360158, 1000, 570360155, 2, 570360152, 1008, 570360151, 1007};
        splashImageMenu = new int[]{4, 570556837, -9};
        mainMenu = new int[]{1, -1, 8, 570360158, 1000, 570360155, 9, 570360144, 1017, 570360143, 1018, 570360118, 1016,
                570360165, 1019, 570360165, -4, 570360135, -3, 570360136, 6, 570360137, 5, 570360138, 8};
        pauseMenu = new int[]{1, 570360124, 1005, 570360157, 1000, 570360155, 5, 570360139, 1005, 570360140, 10, 570360135,
                -3, 570360136, 6, 570360123, 7};
        restartConfirmMenu = new int[]{0, 570360133, -2, 570360156, 1006, 570360159};
        levelSelectMenu = new int[]{1, 570360118, -2, 570360157, 1000, 570360155, 20, 570360169, 2000, 570360170, 2001, 570360171,
                2002, 570360172, 2003, 570360173, 2004, 570360174, 2005, 570360175, 2006, 570360176, 2007, 570360177,
                2008, 0, 2009, 0, 2010, 0, 2011, 0, 2012, 0, 2013, 0, 2014, 0, 2015, 0, 2016, 0, 2017, 0, 2018, 0, 2019};
        exitConfirmMenu = new int[]{0, 570360130, -2, 570360156, 1001, 570360159};
        quitConfirmMenu = new int[]{0, 570360129, -2, 570360156, 1002, 570360159};
        helpMenu = new int[]{0, 570360134, -2, 570360157, 1000, 0};
        aboutMenu = new int[]{0, 570360231, -2, 570360157, 1000, 0};
        cheatOptionsMenu = new int[]{1, -1, -2, 570360157, 1000, 570360155, 4, 0, 1003, 0, 1004, 570360127, 14, 570360125, 1013};
        gameOptionsMenu = new int[]{1, -1, -2, 570360157, 1000, 570360155, 2, 0, 1003, 0, 1004};
        optionsMenu = new int[]{1, -1, -2, 570360157, 1000, 570360155, 3, 0, 1003, 0, 1004, 570360127, 14};
        resetConfirmMenu = new int[]{0, 570360132, -3, 570360156, 1011, 570360159};
        loadingMenu = new int[]{3};
        missionFailedMenu = new int[]{0, 570360146, 1002, 570360156, 1006, 570360159};
        missionCompleteMenu = new int[]{0, 570360147, 1002, 570360156, 1010, 570360159};
        gameCompleteMenu = new int[]{0, 570360150, 1000, 0, 1002, 570360155};
        // Both lists share one order and are indexed alike, by screen id. They differ only at index 3,
        // where cheatMenus (used with cheats on) holds cheatOptionsMenu and normalMenus holds optionsMenu.
        cheatMenus = new int[][]{soundPromptMenu, mainMenu, pauseMenu, cheatOptionsMenu, gameOptionsMenu, aboutMenu,
                helpMenu, quitConfirmMenu, exitConfirmMenu, levelSelectMenu, restartConfirmMenu, loadingMenu,
                missionFailedMenu, missionCompleteMenu, resetConfirmMenu, gameCompleteMenu, splashImageMenu};
        normalMenus = new int[][]{soundPromptMenu, mainMenu, pauseMenu, optionsMenu, gameOptionsMenu,
                aboutMenu, helpMenu, quitConfirmMenu, exitConfirmMenu, levelSelectMenu, restartConfirmMenu, loadingMenu,
                missionFailedMenu, missionCompleteMenu, resetConfirmMenu, gameCompleteMenu, splashImageMenu};
        levelLoading = false;
        loadingCharsShown = 1;
        loadingRevealTicks = 0;
        loadingText = null;
        loadingTextDirty = true;
        needsClear = true;
        messageBoxId = -1;
        readBuffer = new byte[128];
        resourceCache = new Hashtable<>();
        loadQueue = new byte[40];
        loadQueueSize = 0;
        loading = false;
        pairCount = 0;
        pairs = new byte[40];
        optionLabels = new String[20];
        optionIds = new int[20];
        savedSelectedItem = -1;
        savedFirstVisible = -1;
        appState = 1;
        itemSpacing = 4;
        cellWidth = 16;
        cellHeight = 16;
        tileSheetCount = 0;
        requiredCount = 0;
        requiredTileSheets = null;
        lastRequiredTileSheet = -1;
        tileSheets = null;
        componentPeriod0 = Actor.ORIGIN;
        componentPeriod5 = Actor.ORIGIN;
        hitAxes = new int[2];
        hitTimes = new int[2];
        moveStart = new int[2];
        moveEnd = new int[2];
        moverBox = new int[4];
        otherStart = new int[2];
        otherEnd = new int[2];
        otherBox = new int[4];
        componentPeriod6 = Actor.ORIGIN;
        componentPeriod15 = Actor.ORIGIN;
        componentPeriod9 = Actor.LOWER_LIMIT;
        componentPeriod11 = Actor.UPPER_LIMIT;
        componentPeriod16 = Actor.ORIGIN;
        componentPeriod8 = Actor.ORIGIN;
        // Entries 8..13 repeat entries 0..5, so an index up to 13 reads without wrapping. For
        // example, direction 7 plus 2 reads entry 9.
        sectorVectors = new int[]{0, 707, 1024, 707, 0, -707, -1024, -707, 0, 707, 1024, 707, 0, -707};
        componentPeriod14 = Actor.ORIGIN;
        componentPeriod3 = Actor.ORIGIN;
        componentPeriod2 = Actor.ORIGIN;
        componentPeriod13 = Actor.ORIGIN;
        shotFrom = new int[2];
        shotTo = new int[2];
        targetPos = new int[2];
        shotDir = new int[2];
        downVector = new int[2];
        hitFraction = new int[2];
        targetBox = new int[4];
        componentPeriod7 = Actor.ORIGIN;
        componentPeriod4 = Actor.UPPER_LIMIT;
        deltaPair = new int[2];
        sightHit = new int[2];
        originPair = new int[2];
        candidatePos = new int[2];
        aimVector = new int[2];
        referenceVector = new int[2];
        componentPeriod10 = Actor.ORIGIN;
    }

    public final int getWidth() {
        return sizeAndFlags & 0xfff;
    }

    public final int getHeight() {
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
    private void drawCentered(Graphics g, int x, int y) {
        drawImage(g, x, y, 17, 0);
    }

    /**
     * A non-zero transform draws the whole image through drawRegion, using the size kept in
     * sizeAndFlags. Transform 0 draws the image directly.
     */
    private void drawImage(Graphics g, int x, int y, int anchor, int transform) {
        if (transform != 0) {
            g.drawRegion(image, 0, 0, getWidth(), getHeight(), transform, x, y, anchor);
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
     * drawOrder and slotOfActor with 200, and animations and animationInUse with 160. Only actor
     * ids 0..199 are reset here.
     */
    private static void resetTables() {
        for (int i = 0; i < 1600; i++) {
            slotTable[i] = -1;
        }
        for (int i = 0; i < 200; i++) {
            drawOrder[i] = 0;
        }
        for (int i = 0; i < 200; i++) {
            slotOfActor[i] = -1;
        }
        for (int i = 0; i < typeTable.length; i++) {
            firstActorOfType[i] = -1;
        }
        for (int i = 0; i < 160; i++) {
            animations[i].frameBounds[0] = 0;
            animations[i].frameBounds[1] = 0;
            animations[i].frameBounds[2] = 0;
            animations[i].frameBounds[3] = 0;
            animations[i].frameBounds[4] = 0;
            animations[i].frameBounds[5] = 0;
            animations[i].clipBounds = animations[i].frameBounds;
            animationInUse[i] = 0;
        }
        pairCount = 0;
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
        int block = 0;
        int slot;
        // At most 99 slots are used, although slotTable holds 100 blocks of 16. When the table is
        // full, slot is -1: the actor is not marked active and gets no slotOfActor entry, and
        // setSlotScript below then indexes outside slotTable and throws.
        if (slotCount != 99) {
            // first free block of 16 entries
            for (int i = 0; i <= slotCount; i++) {
                block = i << 4;
                if (slotTable[block] == -1) {
                    break;
                }
            }
            // All 16 entries are cleared, so unused script entries read as -1, which ends the
            // script walk in runScriptEvent.
            for (int i = 0; i < 16; i++) {
                slotTable[block + i] = -1;
            }
            slotTable[block] = (short) type;
            slotTable[block + 1] = (short) actorId;
            slotTable[block + 2] = 0;
            slotCount++;
            // The slot is cached under the actor id. findSlot checks this cache against entry 1 of
            // the slot before using it.
            slotOfActor[actorId] = (short) (block >> 4);
            registerTypeMember(type, actorId);
            Actor.get(actorId).setActive(true);
            slot = block >> 4;
        } else {
            slot = -1;
        }
        setSlotScript(slot, typeScripts[type]);
        // event 57 is stored as event 0 in the script tables
        runScriptEvent(slot, 57);
        int animLink;
        if ((animLink = actor.getLinkIndex(7)) != -1) {
            byte value = actor.animationStart;
            Actor.attributes[animLink + 4] = value;
            startAnimation(actor, animLink);
        }
        return slot;
    }

    private static void removeSlot(int slot) {
        int actorId = slotActorId(slot);
        Actor.get(actorId).setActive(false);
        // The type is read first, since the copy below overwrites this slot's block.
        short type = slotTable[slot << 4];
        slotOfActor[slotActorId(slot)] = -1;
        // every later slot moves one place down
        for (int i = slot + 1; i < slotCount; i++) {
            int movedActor = slotActorId(i);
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
        unregisterTypeMember(type);
    }

    /**
     * Slot -1 is ignored. The actor is looked up before removeSlot, because that call clears this
     * slot's block and the actor id with it.
     */
    private static void releaseSlot(int slot) {
        if (slot == -1) {
            return;
        }
        int actorId = slotActorId(slot);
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
        int savedDepth = getSlotDepth(slot);
        setSlotDepth(slot, 0);
        // script ids start at entry 3 of the slot
        int entry = (slot << 4) + 3;
        // The walk covers at most 13 scripts, held in entries 3..15. It stops at the first empty
        // entry or at the first script that has a handler for the event, so a later script never
        // sees an event an earlier one handles.
        for (int depth = 0; depth < 13; depth++) {
            setSlotDepth(slot, depth);
            short script;
            if ((script = slotTable[entry]) == -1) {
                break;
            }
            if (runScriptHandler(slot, script, event)) {
                break;
            }
            entry++;
        }
        setSlotDepth(slot, savedDepth);
    }

    /**
     * Runs the actions of the script's handler for the event, if it has one. A script's events run
     * from scriptOffsets[script] up to the next script's offset, or to the end of scriptEvents for
     * the last script. An event's actions are bounded the same way through eventActionOffsets.
     * Returns true as soon as a matching event is found, even if it has no actions.
     */
    private static boolean runScriptHandler(int slot, int script, int event) {
        Actor actor = Actor.get(slotActorId(slot));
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
                    // Property ranges: 0..16 set up that component with its base from getOrCreateLink,
                    // 17 (the sprite) does too, 18..56 run as one-shot commands with base 0, and 57
                    // or more do nothing.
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
                        executeCommand(1, actor, property, actor.getOrCreateLink(property), 0, value, propertyTargets);
                    } else if (kind == 1) {
                        executeCommand(1, actor, property, actor.getOrCreateLink(property), 0, value, propertyTargets);
                    } else if (kind == 2) {
                        executeCommand(-1, actor, property, 0, 0, value, propertyTargets);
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
        if (id == slotActorId(cached)) {
            return cached;
        }
        int count = slotCount;
        for (int i = 0; i < count; i++) {
            if (slotActorId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    // actor id stored in the slot
    private static int slotActorId(int slot) {
        return slotTable[(slot << 4) + 1];
    }

    /**
     * Returns the slot of the actor recorded in firstActorOfType for this type, if there is one.
     * Otherwise it returns the first slot whose stored type isInChain accepts. Type -1, or no
     * match, gives -1.
     */
    private static int firstMatchingSlot(int type) {
        if (type == -1) {
            return -1;
        }
        short actorId;
        if ((actorId = firstActorOfType[type]) >= 0) {
            return findSlot(actorId);
        }
        for (int i = 0; i < slotCount; i++) {
            if (isInChain(slotTable[i << 4], type)) {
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
        if (firstActorOfType[type] == slotActorId(slot)) {
            return -1;
        }
        int last = slotCount - 1;
        while (slot < last) {
            slot++;
            if (isInChain(slotTable[slot << 4], type)) {
                return slot;
            }
        }
        return -1;
    }

    private static int getSlotDepth(int slot) {
        return slotTable[(slot << 4) + 2];
    }

    private static void setSlotDepth(int slot, int state) {
        slotTable[(slot << 4) + 2] = (short) state;
    }

    /**
     * Unwinds the slot's depth. runEndHandler and then popSlot run once per level, from the
     * current depth down to 1, and the depth ends at 0. At depth 0 neither is called.
     */
    private static void unwindScriptStack(int slot) {
        for (int depth = getSlotDepth(slot); depth > 0; depth--) {
            runEndHandler(slot);
            popSlot(slot);
        }
        setSlotDepth(slot, 0);
    }

    private static void setSlotScript(int slot, int next) {
        slotTable[(slot << 4) + 3] = (short) next;
    }

    private static void runEndHandler(int slot) {
        runScriptHandler(slot, getSlotScript(slot), 58);
    }

    private static void runStartHandler(int slot, int script) {
        runScriptHandler(slot, script, 57);
    }

    private static int getSlotScript(int slot) {
        return slotTable[(slot << 4) + 3];
    }

    // Removes the first entry of the slot's list and returns it. Returns -1 if the list was empty
    // or held only that entry, so -1 also means nothing is left.
    private static int popSlot(int slot) {
        int pos = (slot << 4) + 3;
        if (slotTable[pos] == -1) {
            return -1;
        }
        short removed = slotTable[pos];
        for (int i = pos; i < pos + 13 - 1; ++i) {
            slotTable[i] = slotTable[i + 1];
            if (slotTable[i] == -1) {
                if (i != pos) {
                    return removed;
                }
                return -1;
            }
        }
        // A full list of 13 has no -1 to copy in, so the freed last entry is set to -1 here.
        slotTable[pos + 13 - 1] = -1;
        return removed;
    }

    // -1 means free, a value >= 0 a single owner, values of -3 and below a shared entry
    private static void registerTypeMember(int type, int actorId) {
        while (true) {
            short v = firstActorOfType[type];
            if (v == -1) {
                firstActorOfType[type] = (short) actorId;
            } else if (v >= 0) {
                // A second sharer turns a single owner into -3, and each further sharer lowers it
                // by one.
                firstActorOfType[type] = -3;
            } else {
                --firstActorOfType[type];
            }
            if ((type = parentType(type)) == -1) break;
        }
    }

    private static void unregisterTypeMember(int type) {
        while (true) {
            short v = firstActorOfType[type];
            if (v >= 0) {
                firstActorOfType[type] = -1;
            } else if (v == -3) {
                // When -3 drops back to one sharer, the owner becomes the first slot's actor of that
                // type, found by scanning the slots.
                int slot = firstMatchingSlot(type);
                firstActorOfType[type] = (short) slotActorId(slot);
            }
            if ((type = parentType(type)) == -1) break;
        }
    }

    public static final int scriptCount() {
        return scriptOffsets.length;
    }

    public static final int scriptEventCount() {
        return scriptEvents.length;
    }

    public static final int actionCount() {
        return actionProperties.length;
    }

    public static final int getTypeScript(int type) {
        return typeScripts[type];
    }

    public static final int getScriptOffset(int index) {
        return scriptOffsets[index];
    }

    public static final int getScriptEvent(int index) {
        return scriptEvents[index];
    }

    public static final int getEventActionOffset(int index) {
        return eventActionOffsets[index];
    }

    public static final int getActionCode(int index) {
        return actionProperties[index];
    }

    public static final int getActionArg(int index) {
        return actionValues[index];
    }

    /**
     * True when target is from itself or any ancestor; the chain must end in -1 or this never
     * returns.
     */
    private static boolean isInChain(int from, int target) {
        if (from == target) {
            return true;
        }
        while ((from = typeTable[from]) != target) {
            if (from == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * -1 passes through unchanged, so callers can keep stepping past the chain's end.
     */
    private static int parentType(int type) {
        if (type != -1) {
            type = typeTable[type];
        }
        return type;
    }

    /**
     * Scans the component's pool, the half-open range [rangeStarts[component],
     * rangeStarts[component + 1]), for a free cell (-32767) and returns its index; equal bounds or
     * a full pool give -1.
     */
    public static final int findFreeCell(int component) {
        int idx = rangeStarts[component];
        short end = rangeStarts[component + 1];
        for (; idx < end; idx++) {
            if (Actor.attributes[idx] == -32767) {
                return idx;
            }
        }
        return -1;
    }

    private static boolean isBitSet(byte[] data, int index) {
        // check specified bit at given index in data array (bits start after a 4-byte header)
        return ((data[4 + index / 8] & (1 << (index % 8))) != 0);
    }

    private static int readBitCount(byte[] src) {
        // Big-endian bytes 2 and 3: 0x01, 0x02 gives 258, always within 0 to 65535.
        return ((short) (
        // high byte at offset 2
                ((src[2] << 8) & 0xff00)
                |
        // low byte at offset 3
                (src[3] & 0xff)
                )) & 0xffff;
    }

    private static void resetCamera() {
        viewLeft = 0;
        viewTop = 0;
        viewRight = 0;
        viewBottom = 0;
        cameraPos[0] = 0;
        cameraPos[1] = 0;
        cameraDest[0] = 0;
        cameraDest[1] = 0;
        // Four cells, in fixed point.
        minFollowSpeed = cellWidth << 2 << 10;
        cameraStep[0] = 0;
        cameraStep[1] = 0;
        cameraSpeedLimit = minFollowSpeed;
        followRate = 512;
        // -1 marks an empty slot, and followerTop -1 an empty list, so getFollowLeader then returns -1.
        for (byte i = 0; i < 8; i++) {
            followers[i] = -1;
        }
        followerTop = -1;
        followMode = 0;
    }

    private static int getFollowLeader() {
        return followerTop > -1 ? followers[0] : -1;
    }

    private static void moveCamera(int targetX, int targetY, boolean snap) {
        // An unchanged destination returns early, so a running step is not recomputed.
        if (targetX == cameraDest[0] && targetY == cameraDest[1]) {
            return;
        }
        cameraDest[0] = targetX;
        cameraDest[1] = targetY;
        cameraSpeed = 0;
        if (followMode == 1) {
            cameraPos[0] = viewCenter[0];
            cameraPos[1] = viewCenter[1];
        }
        if (snap) {
            // jump straight to the destination
            cameraPos[0] = cameraDest[0];
            cameraPos[1] = cameraDest[1];
            if (followMode == 1) {
                viewCenter[0] = cameraPos[0];
                viewCenter[1] = cameraPos[1];
                updateViewport();
            }
            cameraStep[0] = 0;
            cameraStep[1] = 0;
        } else {
            // step towards the destination, at least 128 per axis, signed by direction
            cameraStep[0] = cameraDest[0] - cameraPos[0] >> 1;
            cameraStep[1] = cameraDest[1] - cameraPos[1] >> 1;
            normalize(cameraStep, cameraStep);
            cameraStep[0] = cameraStep[0] < 128 && cameraStep[0] >= 0 ? 128 : cameraStep[0];
            cameraStep[1] = cameraStep[1] < 128 && cameraStep[1] >= 0 ? 128 : cameraStep[1];
            cameraStep[0] = cameraDest[0] - cameraPos[0] < 0 ? -cameraStep[0] : cameraStep[0];
            cameraStep[1] = cameraDest[1] - cameraPos[1] < 0 ? -cameraStep[1] : cameraStep[1];
        }
    }

    private static void updateViewport() {
        short halfWidth = (short) (screenWidth >> 1);
        short halfHeight = (short) (screenHeight >> 1);
        // Positions carry 10 fractional bits; shifting by 10 gives whole pixels.
        short centerXPx = (short) (viewCenter[0] >> 10);
        short centerYPx = (short) (viewCenter[1] >> 10);
        // keep the view inside the world bounds
        if (centerXPx < halfWidth) {
            centerXPx = halfWidth;
        }
        if (centerYPx < halfHeight) {
            centerYPx = halfHeight;
        }
        if (centerXPx + halfWidth > worldWidth) {
            centerXPx = (short) (worldWidth - halfWidth);
        }
        if (centerYPx + halfHeight > worldHeight) {
            centerYPx = (short) (worldHeight - halfHeight);
        }
        viewLeft = (short) (centerXPx - halfWidth);
        viewTop = (short) (centerYPx - halfHeight);
        viewRight = (short) (viewLeft + screenWidth);
        viewBottom = (short) (viewTop + screenHeight);
    }

    private static boolean fitInView(Actor actor, boolean clamp) {
        boolean visible = false;
        int x = actor.getX() >> 10;
        int y = actor.getY() >> 10;
        short left = (short) (x - actor.halfWidth);
        short right = (short) (x + actor.halfWidth);
        short top = (short) (y - actor.halfHeight);
        short bottom = (short) (y + actor.halfHeight);
        if (clamp) {
            // push the object back inside the view
            if (left < viewLeft) {
                // The shift binds after the addition, so the pixel edge plus half width becomes
                // fixed point.
                actor.setX(viewLeft + actor.halfWidth << 10);
            }
            if (right > viewRight) {
                actor.setX(viewRight - actor.halfWidth << 10);
            }
            if (top < viewTop) {
                actor.setY(viewTop + actor.halfHeight << 10);
            }
            if (bottom > viewBottom) {
                actor.setY(viewBottom - actor.halfHeight << 10);
            }
            visible = true;
        } else {
            // Anything overlapping the view, or spanning all of it, counts as visible.
            if (left > viewLeft || right < viewRight || top > viewTop || bottom < viewBottom) {
                if (left >= viewLeft && left <= viewRight || right >= viewLeft && right <= viewRight) {
                    if (top >= viewTop && top <= viewBottom || bottom >= viewTop && bottom <= viewBottom
                            || top <= viewTop && bottom >= viewBottom) {
                                visible = true;
                            }
                    return visible;
                }
                if ((top < viewTop || top > viewBottom) && (bottom < viewTop || bottom > viewBottom)
                        || (left < viewLeft || left > viewRight) && (right < viewLeft || right > viewRight)
                        && (left > viewLeft || right < viewRight)) {
                            return visible;
                        }
            }
            visible = true;
        }
        return visible;
    }

    private static boolean boxesOverlap(int[] boxA, int[] posA, int[] boxB, int[] posB) {
        // Both boxes are left, top, right, bottom offsets from their positions; touching edges
        // count as overlap.
        if ((posA[0] + boxA[0] >= posB[0] + boxB[0] && posB[0] + boxB[2] >= posA[0] + boxA[0]
                || posA[0] + boxA[0] < posB[0] + boxB[0] && posA[0] + boxA[2] >= posB[0] + boxB[0]) && (posA[1] + boxA[1]
                >= posB[1] + boxB[1] && posB[1] + boxB[3] >= posA[1] + boxA[1]
                || posA[1] + boxA[1] < posB[1] + boxB[1] && posA[1] + boxA[3] >= posB[1] + boxB[1])) {
                    // a fixed area of the first level never counts as overlapping
                    if (0 == currentLevel && posA[0] < 1065677 && posA[0] > 1002000 && posA[1] < 220800 && posA[1] > 216012) {
                        return false;
                    }
                    return true;
                }
        return false;
    }

    private static int clipSegmentToBox(int[] start, int[] end, int[] boxPos, int[] box, int[] range) {
        range[0] = 0;
        range[1] = 1024;
        // Integer.MAX_VALUE means no hit; otherwise the result is the entry fraction from 0 to
        // 1024.
        if (!clipAxis(boxPos[0] + box[0], boxPos[0] + box[2], start[0], end[0], range)) {
            return Integer.MAX_VALUE;
        }
        if (!clipAxis(boxPos[1] + box[1], boxPos[1] + box[3], start[1], end[1], range)) {
            return Integer.MAX_VALUE;
        }
        return range[0];
    }

    public static final boolean segmentsIntersect(int[] lineStart, int[] lineEnd, int[] from, int[] to, int[] result) {
        result[0] = Integer.MAX_VALUE;
        result[1] = Integer.MAX_VALUE;
        intersectLines(result, from, to, lineStart, lineEnd);
        // both parameters must lie within the segments (1024 == 1.0)
        if (result[0] >= 0 && result[0] <= 1024 && result[1] >= 0 && result[1] <= 1024) {
            return true;
        }
        result[0] = 0;
        result[1] = 0;
        return false;
    }

    /**
     * sweepDelta, sweepExit and direction are shared static scratch arrays, so calls must not overlap.
     * hitOut is written only on a hit.
     */
    public static final boolean findEarliestHit(int[] lineStart, int[] lineEnd, int[] from, int[] to, int[] box,
            int[] hitOut, int[] normal) {
                boolean valid = false;
                // set up known point
                sweepDelta[0] = from[0];
                sweepDelta[1] = from[1];
                // line end coordinate
                sweepExit[0] = to[0];
                sweepExit[1] = to[1];
                direction[0] = to[0] - from[0];
                direction[1] = to[1] - from[1];
                int dirLen;
                // only when moving and heading against the normal
                if ((dirLen = vectorLength(direction)) != 0 && (dot(direction, normal) << 10) / dirLen <= 0) {
                    int earliestHit = Integer.MAX_VALUE;
                    int[] res = new int[2];
                    // trace each corner of the box
                    for (int y = 1; y < 4; y += 2) {
                        // update start and end Y coordinate
                        sweepDelta[1] = from[1] + box[y];
                        sweepExit[1] = to[1] + box[y];
                        for (int x = 0; x < 4; x += 2) {
                            // update start and end X coordinate
                            sweepDelta[0] = from[0] + box[x];
                            sweepExit[0] = to[0] + box[x];
                            res[1] = Integer.MAX_VALUE;
                            res[0] = Integer.MAX_VALUE;
                            intersectLines(res, sweepDelta, sweepExit, lineStart, lineEnd);
                            // if result is plausible
                            if (res[0] >= 0 && res[0] <= 1024 && res[1] >= 0 && res[1] <= 1024) {
                                // use minimum hit time of matching segments
                                if (res[0] < earliestHit) {
                                    earliestHit = res[0];
                                }
                                valid = true;
                            }
                        }
                    }
                    // store result
                    if (valid) {
                        hitOut[0] = earliestHit;
                    }
                    return valid;
                }
                // no hit
                return false;
            }

    private static final boolean clipAxis(int min, int max, int start, int end, int[] range) {
        int delta;
        // Steps under 128 units on this axis are not divided, so there is no division by zero.
        if (Math.abs(delta = end - start) < 128) {
            // nearly parallel to this axis: inside only if the start is
            if (start >= min && start <= max) {
                return true;
            }
            return false;
        }
        // Entry and exit are fractions of the segment with 1024 as 1.0; for min - start = 512 and
        // delta = 2048 this gives (512 << 10) / 2048 = 256, a quarter of the way along. A negative
        // delta reverses them, hence the swap below.
        int enter = (min - start << 10) / delta;
        int exit = (max - start << 10) / delta;
        if (enter > exit) {
            int swap = enter;
            enter = exit;
            exit = swap;
        }
        // The range only narrows, so after both axes range[0] is where the segment enters the box.
        if (range[0] <= exit && enter <= range[1]) {
            range[0] = Math.max(range[0], enter);
            range[1] = Math.min(range[1], exit);
            return true;
        }
        return false;
    }

    public static GameCanvas createCanvas() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        // parseInt throws NumberFormatException on a non-numeric property. The value is added to
        // every height in resize.
        canvasHeightVariance = Integer.parseInt(midlet.getProperty(
                "Glu-Canvas-Variance", "0"));
        resize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
            DataOutputStream out = new DataOutputStream(stream);
            out.writeBoolean(vibrateOn);
            // pad the record to 512 bytes
            int padding = 512 - stream.size();
            while (padding-- > 0) {
                stream.write(0);
            }
            stream.close();
            saveRecord(0, 1, stream.toByteArray());
        } catch (IOException e) {
            return;
        }
    }

    public static void resize(int newWidth, int newHeight) {
        // The stored height includes the property offset.
        newHeight += canvasHeightVariance;
        // The image is only recreated when it is missing or must grow; a smaller size keeps the
        // larger image.
        if (doubleBuffered
                && (offscreenImage == null || newHeight > screenHeight
                || newWidth > screenWidth)) {
                    offscreenImage = null;
                    offscreenImage = Image.createImage(newWidth, newHeight);
                }
        screenWidth = newWidth;
        centerX = newWidth >>> 1;
        screenHeight = newHeight;
    }

    public static void runLoop() {
        // Only one thread runs the loop at a time. A newcomer polls every 50 ms while holding the
        // canvas monitor, and gives up if it has stopped being gameThread while waiting.
        Thread thisThread = Thread.currentThread();
        synchronized (canvas) {
            for (; activeThread != null;) {
                if (gameThread != thisThread)
                    return;
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                }
            }
            activeThread = thisThread;
        }

        do {
            suspended = false;
            try {
                long tickTime = System.currentTimeMillis();
                long deltaMillis = tickTime - lastTickTime;
                // Spin until at least 10 ms have passed, so deltaMillis, and every frame time used
                // below, is always 10 or more.
                for (; deltaMillis < 10L; deltaMillis = tickTime - lastTickTime)
                    tickTime = System.currentTimeMillis();

                lastTickTime = tickTime;
                // Only a positive threshold is checked; a gap longer than it pauses the game.
                if (idleThreshold > 0 && deltaMillis > (long) idleThreshold)
                    handlePause(false);
                // A gap over one second, such as after the device suspends the MIDlet, is replaced
                // by the previous frame's time so the update does not jump; with a previous delta
                // of 40, a 3500 ms gap is treated as 40.
                deltaMillis = deltaMillis > 1000L ? lastDeltaMillis : deltaMillis;
                lastDeltaMillis = deltaMillis;
                final long frameTimeMillis = deltaMillis;
                // While loopStopped is set there is no update and no repaint, just a 50 ms wait.
                if (loopStopped) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                } else {
                    // All state changes happen under the game monitor.
                    synchronized (midlet) {
                        final int deltaTicks = (int) deltaMillis;
                        // snapshot the key events gathered since the previous tick
                        keyState = keysPressed;
                        keysPressed = 0;
                        // Every 100 ms of accumulated time shows one more character; after the
                        // whole text, loadingCharsShown wraps to 1 and needsClear is set. With 5
                        // characters it counts 1 to 5, then 1 again.
                        if ((appState == 101 || loading)
                                && (loadingRevealTicks += deltaTicks) >= 100) {
                                    loadingRevealTicks = 0;
                                    loadingTextDirty = true;
                                    loadingCharsShown++;
                                    if (loadingCharsShown > loadingText.length()) {
                                        loadingCharsShown = 1;
                                        needsClear = true;
                                    }
                                }
                        if (!loading) {
                            if (screenActive) {
                                if (screenType == 3) {
                                    updateIntro(deltaTicks);
                                } else if (screenType != 1) {
                                    if (screenType == 0) {
                                        advanceMenuClock(deltaTicks);
                                        updateTextScroll();
                                        final boolean keyLeft = wasKeyPressed(8388608);
                                        final boolean keyRight = wasKeyPressed(16777216);
                                        if (keyLeft || keyRight) {
                                            if (keyLeft && messageScreenDef[2] != 1000) {
                                                selectOption(messageScreenDef[2]);
                                            } else if (keyRight && messageScreenDef[4] != 1000) {
                                                selectOption(messageScreenDef[4]);
                                            }
                                        }
                                    } else if (screenType == 4) {
                                        int previousTicks = accumulatedTicks;
                                        accumulatedTicks += deltaTicks;
                                        // True only on the tick where the running total crosses
                                        // 10000, so this fires once; 9980 plus 40 gives 10020 and
                                        // fires, and the next tick starts from 10020 and does not.
                                        final boolean trigger = (previousTicks < 10000) && (accumulatedTicks >= 10000);

                                        advanceMenuClock(deltaTicks);
                                        if (trigger || wasKeyPressed(16777216) && !wasKeyPressed(4194304)) {
                                            selectOption(imageScreenDef[2]);
                                            preloadSound(184549796);
                                            playSound(184549796, false);
                                        }
                                    }
                                } else {
                                    advanceMenuClock(deltaTicks);

                                    final boolean keyUp = wasKeyPressed(256);
                                    final boolean keyDown = wasKeyPressed(128);
                                    // Up and down wrap around the optionCount entries and keep
                                    // the selection inside a window of visibleItemCount rows
                                    // starting at firstVisibleItem. With optionCount 10 and
                                    // visibleItemCount 4, pressing up on row 0 calls
                                    // setMenuSelection(9, 6).
                                    if (keyUp) {
                                        if (selectedItem == 0) {
                                            setMenuSelection(optionCount - 1, optionCount - visibleItemCount);
                                        } else if (selectedItem - 1 >= firstVisibleItem) {
                                            setMenuSelection(selectedItem - 1, firstVisibleItem);
                                        } else {
                                            setMenuSelection(selectedItem - 1, selectedItem - 1);
                                        }
                                    } else if (keyDown) {
                                        if (selectedItem == optionCount - 1) {
                                            setMenuSelection(0, 0);
                                        } else if (selectedItem + 1 >= firstVisibleItem + visibleItemCount) {
                                            setMenuSelection(selectedItem + 1, selectedItem - visibleItemCount + 2);
                                        } else {
                                            setMenuSelection(selectedItem + 1, firstVisibleItem);
                                        }
                                    } else if (wasKeyPressed(8388608)) {
                                        selectOption(currentMenu[2]);
                                    } else if (wasKeyPressed(16777216)) {
                                        // 1000 here means the entry has no fixed action, so the
                                        // row's own id is used, and a non-null result replaces
                                        // that row's label.
                                        if (currentMenu[4] == 1000) {
                                            String newValue = selectOption(optionIds[selectedItem]);
                                            if (newValue != null) {
                                                optionLabels[selectedItem] = newValue;
                                            }
                                        } else {
                                            selectOption(currentMenu[4]);
                                        }
                                    }
                                }

                                // A pending nextScreen takes priority over lastOptionId, and lastOptionId
                                // 1000 means no pending choice; it is reset to 1000 after any
                                // choice is handled.
                                if (nextScreen != -1) {
                                    showScreen(nextScreen);
                                    nextScreen = -1;
                                } else if (lastOptionId != 1000) {
                                    if (lastOptionId < 1000) {
                                        if (lastOptionId == -9) {
                                            keyState = 0;
                                            screenActive = false;
                                            changeState(16);
                                        } else {
                                            nextScreen = lastOptionId;
                                            releaseScreenImage();
                                        }
                                    } else if (lastOptionId == 1001) {
                                        changeState(11);
                                    } else if (lastOptionId == 1003) {
                                        setSoundEnabled(!soundEnabled);
                                        if (soundEnabled) {
                                            playSound(184549682, false);
                                        } else {
                                            stopPlayer();
                                        }

                                        refreshOptionLabels();
                                    } else if (lastOptionId == 1004) {
                                        // Turning vibrateOn on also turns sound off and stops the
                                        // player.
                                        vibrateOn = !vibrateOn;
                                        if (vibrateOn) {
                                            soundEnabled = false;
                                            stopPlayer();
                                        }

                                        saveSettings();
                                        if (vibrateOn) {
                                            vibrate();
                                        }

                                        refreshOptionLabels();
                                    } else if (lastOptionId == 1005) {
                                        changeState(9);
                                    } else if (lastOptionId == 1006) {
                                        changeState(10);
                                    } else if (lastOptionId == 1007) {
                                        nextScreen = 11;
                                        releaseScreenImage();
                                        setSoundEnabled(true);
                                    } else if (lastOptionId == 1008) {
                                        nextScreen = 11;
                                        releaseScreenImage();
                                        setSoundEnabled(false);
                                    } else if (lastOptionId == 1002) {
                                        if (featureFlags[2]) {
                                            changeState(17);
                                        } else {
                                            changeState(6);
                                        }
                                    } else if (lastOptionId == 1009) {
                                        exitUrl = wapLinkType.equals("2") ? upsellLink : null;
                                        changeState(11);
                                    } else if (lastOptionId == 1017) {
                                        exitUrl = demoUrl;
                                        changeState(11);
                                    } else if (lastOptionId == 1019) {
                                        exitUrl = upsellLink;
                                        changeState(11);
                                    } else if (lastOptionId == 1018) {
                                        if (featureFlags[2]) {
                                            nextScreen = -10;
                                        } else {
                                            startPlay();
                                        }
                                    } else if (lastOptionId == 1020) {
                                        // Each demo play is counted down in record store 2; with
                                        // none left only buying or leaving is offered.
                                        if (demoPlayLimit != 0 && demoPlaysLeft <= 0) {
                                            nextScreen = -6;
                                        } else {
                                            if (demoPlayLimit != 0) {
                                                saveRecord(2, 1, new byte[] {(byte) --demoPlaysLeft});
                                            }
                                            startPlay();
                                        }
                                    } else if (lastOptionId == 1014) {
                                        exitUrl = demoUrl;
                                        changeState(11);
                                    } else if (lastOptionId == 1010) {
                                        if (appState == 104) {
                                            changeState(106);
                                        }
                                    } else if (lastOptionId == 1012) {
                                        startPlay();
                                    } else if (lastOptionId == 1016) {
                                        if (featureFlags[2]) {
                                            if (demoPlayLimit == 0 || demoPlaysLeft > 0) {
                                                nextScreen = -7;
                                            } else {
                                                nextScreen = -6;
                                            }
                                        } else {
                                            startPlay();
                                        }
                                    } else if (lastOptionId == 1011) {
                                        deleteRecordStore(1);
                                        nextScreen = -2;
                                        releaseScreenImage();
                                    } else if (lastOptionId == 1013) {
                                        saveRecord(1, 1, new byte[] {5});
                                    } else if (lastOptionId >= 2000) {
                                        // Values from 2000 upwards store their offset from 2000 in
                                        // currentLevel.
                                        currentLevel = lastOptionId - 2000;
                                        changeState(7);
                                    } else if (lastOptionId >= 3000) {
                                        setLanguage(languages[lastOptionId - 3000]);
                                    }

                                    lastOptionId = 1000;
                                }
                            }
                            // 0 means no state change; any other value goes to changeState after
                            // both switches.
                            int state = 0;
                            // States of 100 and above are handled first; the switch below handles
                            // the loading and menu states.
                            if (appState >= 100) {
                                if (featureFlags[2]) {
                                    demoElapsedTicks += deltaTicks;
                                }

                                switch (appState) {
                                    case 100:
                                        screenActive = false;
                                        state = 101;
                                        break;
                                    case 101:
                                        if (!levelLoading) {
                                            state = 102;
                                        }
                                        break;
                                    case 102:
                                        final boolean keyBack = wasKeyPressed(2097152);
                                        // While the level intro shows (introShowing), a pause
                                        // request left by handlePause is dropped; otherwise the
                                        // back key or a pending request opens the pause menu
                                        // (state 8).
                                        if (introShowing && pauseRequested) {
                                            pauseRequested = false;
                                        }
                                        if (!introShowing && (keyBack || pauseRequested)) {
                                            state = 8;
                                            break;
                                        }
                                        state = updateFrame(deltaTicks);
                                        break;
                                    case 105:
                                        state = 100;
                                        break;
                                    case 106:
                                        // With the demo enabled, advancing stops at 17 once
                                        // currentLevel + 1 reaches demoPlayLimit; otherwise
                                        // currentLevel goes up to 5, then state 107.
                                        if (!featureFlags[2] || currentLevel + 1 < demoPlayLimit) {
                                            if (currentLevel < 5) {
                                                currentLevel += 1;
                                                state = 100;
                                            } else {
                                                state = 107;
                                            }
                                            break;
                                        }
                                        state = 17;
                                        break;
                                    case 107:
                                        resetState(true);
                                        state = 6;
                                        break;
                                    case 108:
                                        if (featureFlags[2]) {
                                            state = 17;
                                            break;
                                        }
                                        updateFrame(deltaTicks);
                                        blinkTimer -= deltaTicks;
                                        if (blinkTimer <= 0) {
                                            state = 103;
                                        }
                                        break;
                                    case 109:
                                        blinkTimer -= deltaTicks;
                                        if (blinkTimer <= 0) {
                                            if (featureFlags[2] && currentLevel + 1 >= demoPlayLimit) {
                                                state = 17;
                                                break;
                                            }
                                            state = 104;
                                        }
                                        break;
                                }
                            }
                            switch (appState) {
                                case 1:
                                    appState = 2;
                                    break;
                                case 2:
                                    try {
                                        // The resource holds an int count followed by that many
                                        // ints, then an unsigned byte count followed by that many
                                        // entries of two UTF strings and an int each.
                                        final DataInputStream dis = openResourceStream(537657760);
                                        resourceAliases = new int[dis.readInt()];
                                        for (int i = 0; i < resourceAliases.length; i++) {
                                            resourceAliases[i] = dis.readInt();
                                        }

                                        languages = new String[dis.readUnsignedByte()];
                                        languageNames = new String[languages.length];
                                        languagePacks = new int[languages.length];
                                        for (int i = 0; i < languages.length; i++) {
                                            languages[i] = dis.readUTF();
                                            languageNames[i] = dis.readUTF();
                                            languagePacks[i] = dis.readInt();
                                        }

                                        dis.close();
                                    } catch (IOException e1) {
                                    }

                                    versionName = midlet.getProperty("MIDlet-Version", "0.0.0");
                                    // If a key code property is missing, -6, -7 and -8 are used.
                                    leftKeyCode = Integer.parseInt(midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
                                    rightKeyCode =
                                            Integer.parseInt(midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
                                    backKeyCode = Integer.parseInt(midlet.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
                                    softKeysSwapped = parseBoolean(midlet.getProperty("Glu-Softkey-Reverse", null));
                                    // Reversed softkeys swap the priorities given to the two
                                    // commands.
                                    if (softKeysSwapped) {
                                        okCommandPriority = 2;
                                        backCommandPriority = 1;
                                    } else {
                                        okCommandPriority = 1;
                                        backCommandPriority = 2;
                                    }
                                    leftCommand = new Command("+", 1, okCommandPriority);
                                    rightCommand = new Command("-", 1, backCommandPriority);
                                    // The demo stays enabled only if the wap type is "2" and a
                                    // demo URL is set; only then is the play limit read.
                                    featureFlags[2] = parseBoolean(midlet.getProperty("Glu-Demo-Enabled", null));
                                    if (featureFlags[2]) {
                                        String wapType = midlet.getProperty("Glu-Wap-Type", null);
                                        demoUrl = midlet.getProperty("Glu-Demo-URL", null);
                                        if (wapType == null || !wapType.equals("2") || demoUrl == null) {
                                            featureFlags[2] = false;
                                        }
                                        if (featureFlags[2]) {
                                            demoPlayLimit = Integer.parseInt(midlet.getProperty("Glu-Demo-Play-Limit", "0"));
                                        }
                                    }
                                    ignoreNotify = parseBoolean(midlet.getProperty("Glu-Ignore-Notify", null));
                                    wapLinkType = midlet.getProperty("Glu-Wap-Type", "0");
                                    featureFlags[0] = parseBoolean(midlet.getProperty("Glu-Upsell-Enabled", null));
                                    // Upsell stays enabled only if a URL is set and the platform
                                    // type is "2".
                                    if (featureFlags[0]) {
                                        upsellLink = midlet.getProperty("Glu-Upsell-URL", null);
                                        if (upsellLink == null || wapLinkType == null
                                                || !wapLinkType.equals("2")) {
                                                    featureFlags[0] = false;
                                                }
                                    }
                                    doubleBuffered = parseBoolean(midlet.getProperty("Glu-Use-Double-Buffer", null));
                                    cheatsEnabled = parseBoolean(midlet.getProperty("Glu-Cheats-Enable", null));
                                    showStringIds = parseBoolean(midlet.getProperty("Glu-Test-Localisation", null));
                                    idleThreshold = Integer.parseInt(midlet.getProperty("Glu-Idle-Threshold", "0"));
                                    setLanguage(midlet.getProperty("Glu-Locale", null));
                                    resize(canvas.getWidth(),
                                            canvas.getHeight());
                                    boolean loaded = false;
                                    // Record store 0 holds one boolean. If it cannot be read, the
                                    // store is deleted and vibrateOn defaults to false.
                                    if (hasRecordStore(0)) {
                                        try {
                                            final byte[] data = loadRecord(0, 1);
                                            vibrateOn = new DataInputStream(new ByteArrayInputStream(data))
                                                    .readBoolean();
                                            loaded = true;
                                        } catch (Exception e) {
                                            deleteRecordStore(0);
                                        }
                                    }
                                    if (!loaded) {
                                        vibrateOn = false;
                                    }
                                    if (featureFlags[2]) {
                                        if (hasRecordStore(2)) {
                                            // The first byte of record 2 holds the remaining
                                            // count; with no store, the full demoPlayLimit is
                                            // used.
                                            demoPlaysLeft = loadRecord(2, 1)[0];
                                        } else {
                                            demoPlaysLeft = demoPlayLimit;
                                        }
                                    }
                                    textRenderer = new BitmapFont(-65536L);
                                    // A non-negative languageIndex skips the chooser in state 3.
                                    if (languageIndex >= 0) {
                                        state = 4;
                                    } else {
                                        final int textHeight = textRenderer.getHeight();
                                        final int available = screenHeight - textHeight;
                                        // Fits n rows of height textHeight with n-1 gaps of itemSpacing
                                        // into the free height: n*textHeight + (n-1)*itemSpacing <=
                                        // available. With available 200, textHeight 20 and gap 5, that
                                        // is 205/25 = 8 rows using 195, so listTop = (200-195)>>1 = 2.
                                        rowCount = (available + itemSpacing) / (textHeight + itemSpacing);
                                        // Never more rows than entries, and at least one even on a
                                        // very short screen.
                                        rowCount = Math.min(languageNames.length, rowCount);
                                        rowCount = Math.max(rowCount, 1);
                                        listTop = (available - rowCount * textHeight - (rowCount - 1) * itemSpacing) >> 1;
                                        state = 3;
                                    }

                                    break;
                                case 3:
                                    // Confirm picks the entry at the page offset plus the cursor
                                    // row.
                                    if (wasKeyPressed(16777216) || wasKeyPressed(4194304)) {
                                        setLanguage(languages[pageOffset + languageCursor]);
                                        state = 4;
                                        break;
                                    }
                                    // The cursor moves within the page first and scrolls the page
                                    // only at its edge; both stop at the ends of the list without
                                    // wrapping.
                                    if (wasKeyPressed(256)) {
                                        if (languageCursor > 0) {
                                            languageCursor -= 1;
                                            break;
                                        }
                                        if (pageOffset > 0) {
                                            pageOffset -= 1;
                                        }
                                        break;
                                    }
                                    if (wasKeyPressed(128)) {
                                        if (languageCursor < rowCount - 1) {
                                            languageCursor += 1;
                                            break;
                                        }
                                        if (pageOffset < languageNames.length - rowCount) {
                                            pageOffset += 1;
                                        }
                                    }
                                    break;
                                case 4:
                                    preloadSound(184549798);
                                    preloadSound(184549682);
                                    getString(570360105).toCharArray();
                                    getString(570360106).toCharArray();
                                    getString(570360107).toCharArray();
                                    getString(570360108).toCharArray();
                                    getString(570360109).toCharArray();
                                    getString(570360138).toCharArray();
                                    noCache = true;
                                    textRenderer = new BitmapFont(2450522449205395758L);
                                    try {
                                        Thread.sleep(10L);
                                    } catch (InterruptedException e) {
                                    }

                                    loadDataTables();
                                    boxX = new int[7];
                                    boxY = new int[7];
                                    boxWidth = new int[7];
                                    boxHeight = new int[7];
                                    nextBoxId = 0;
                                    currentScreen = -1;
                                    menuBoxId = allocateBoxId();
                                    textBoxId = allocateBoxId();
                                    frameBoxId = allocateBoxId();
                                    spareBoxId = allocateBoxId();
                                    nextScreen = -1;
                                    lastOptionId = 1000;
                                    font = textRenderer;
                                    byte[] data = getResource(570556833);
                                    arrowSprite = new GameEngine(data);
                                    arrowSprite.loadImage(data, 1);
                                    loadHeaderSprite();
                                    dialogTextBox = allocateBoxId();
                                    dialogWidth = 0;
                                    dialogHeight = 0;
                                    dialogBorderSprite = null;
                                    dialogColor = 0;
                                    dialogFrameVisible = true;
                                    data = loadResourceData(570556840);
                                    dialogFrameSheet = new GameEngine(data);
                                    dialogTextIds = new int[] {-1, -1, -1};
                                    dialogIndex = 0;
                                    dialogOpen = false;
                                    initGame();
                                    preloadSprites();
                                    state = 13;
                                    break;
                                case 5:
                                    // Waits until worker thread 0 has finished and been cleared.
                                    if (workerThreads[0] != null) {
                                        break;
                                    }
                                    state = 6;
                                    break;
                                case 7:
                                    stopPlayer();
                                    releasePlayers();
                                    System.gc();
                                    state = 100;
                                    break;
                                case 13:
                                    initMenus();
                                    screenActive = true;
                                    state = 12;
                                    break;
                                case 16:
                                    // Waits for any key before releasing the scene. appState is
                                    // set directly here, not through changeState.
                                    if (keyState != 0) {
                                        titlePromptText = null;
                                        titleSubtitleText = null;
                                        titleLogoSprite = screenImageSprite = null;
                                        System.gc();
                                        showScreen(1);
                                        screenActive = true;
                                        appState = 6;
                                    }
                                    break;
                            }
                            if (state != 0) {
                                changeState(state);
                            }
                        }
                    }
                    // Clearing gameThread ends the loop after this tick. A failed platformRequest
                    // is ignored so notifyDestroyed still runs.
                    if (appState == 11) {
                        gameThread = null;
                        if (exitUrl != null) {
                            stopPlayer();
                            final MIDlet currentMIDlet = midlet;
                            final String url = exitUrl;
                            try {
                                try {
                                    currentMIDlet.platformRequest(url);
                                } catch (Exception e) {
                                }
                                currentMIDlet.notifyDestroyed();
                            } catch (Exception e) {
                            }
                        } else {
                            midlet.notifyDestroyed();
                        }
                    }
                }
                // serviceRepaints blocks until the paint has finished.
                if (!loopStopped) {
                    needsRepaint = true;
                    canvas.repaint();
                    canvas.serviceRepaints();
                }
                long sleepTimeMillis = 100L;
                // When frameCount is 0 the sleep works out to 0, because the frame time is at
                // least 10 ms.
                if (frameCount == 0) {
                    sleepTimeMillis = Math.max(0L - frameTimeMillis, 0L);
                }

                // Adds the clamped frame time, not the raw gap.
                elapsedMillis += frameTimeMillis;
                if (sleepTimeMillis > 0L) {
                    try {
                        Thread.sleep(sleepTimeMillis);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception e) {
                gameThread = null;
            }
        } while (gameThread == activeThread);
        // Clearing this lets a thread waiting at the top of runLoop take over.
        activeThread = null;
    }

    /**
     * Draws one frame only when needsRepaint is set. The flag is cleared only after a frame
     * finishes without an exception, so a failed frame leaves it set.
     */
    public static void paintScreen(Graphics graphics) {
        if (!needsRepaint) {
            return;
        }
        try {
            Graphics gFrame;
            // With double buffering on (doubleBuffered), drawing goes to offscreenImage, which is copied
            // to the real Graphics at the end.
            if (doubleBuffered && offscreenImage != null) {
                gFrame = offscreenImage.getGraphics();
            } else {
                gFrame = graphics;
            }

            // A pending layout change clears the whole screen once before the state-specific
            // drawing.
            if (needsLayout) {
                resetClip(gFrame);
                clearScreen(gFrame);
                needsLayout = false;
            }
            // Drawing holds the lock on game, so the update side cannot change shared state in the
            // middle of a frame.
            synchronized (midlet) {

                if (appState == 101 || loading) {

                    if (needsClear) {
                        gFrame.setColor(0);
                        gFrame.fillRect(0, 0, screenWidth, screenHeight);
                        needsClear = false;
                    }
                    if (loadingTextDirty || needsClear) {
                        // Draws the first loadingCharsShown characters where the whole text would sit
                        // centred, two text heights above the bottom edge.
                        textRenderer.drawChars(gFrame, loadingText.toCharArray(), 0, loadingCharsShown, (screenWidth - textRenderer.stringWidth(loadingText)) / 2, screenHeight - (textRenderer.getHeight() << 1), 0, 0, screenWidth, screenHeight, 0);
                        loadingTextDirty = false;
                    }
                    drawIntro(gFrame);
                } else {
                    if (appState >= 100) {
                        Graphics g = gFrame;
                        switch (appState) {
                            case 102: {
                                paintScene(g);
                                break;
                            }
                            case 108: {
                                paintScene(g);
                                paintBanner(g, failedBannerChars);
                                break;
                            }
                            case 109: {
                                paintScene(g);
                                paintBanner(g, completeBannerChars);
                                break;
                            }
                        }
                    } else {
                        switch (appState) {

                            case 1: {
                            } // fall through
                            case 4: {
                            } // fall through
                            case 2: {
                                resetClip(gFrame);
                                clearScreen(gFrame);
                                gFrame.setColor(0xFFFFFF);
                                Graphics g = gFrame;
                                if (getString(570360125) == null) {
                                    g.drawString("...", centerX, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                                } else {
                                    g.drawString(getString(570360125), centerX, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
                                }
                                break;
                            }
                            case 3: {
                                clearScreen(gFrame);
                                // Row i shows languageNames[pageOffset + i], so pageOffset +
                                // rowCount must not exceed languageNames.length. With a text
                                // height of 12 and itemSpacing 4, rows sit at listTop, listTop +
                                // 16, listTop + 32.
                                for (int row = 0; row < rowCount; row++) {
                                    int rowY = listTop + row * (textRenderer.getHeight() + itemSpacing);
                                    if (row == languageCursor) {
                                        gFrame.setColor(0xFF0000);
                                        gFrame.fillRect(0, rowY, screenWidth, textRenderer.getHeight());
                                    }
                                    textRenderer.drawString(gFrame, languageNames[pageOffset + row], centerX, rowY, Graphics.HCENTER | Graphics.TOP);
                                }
                                // soft key label goes in the corner of the confirming key
                                if (softKeysSwapped) {
                                    textRenderer.drawString(gFrame, "OK", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                                } else {
                                    textRenderer.drawString(gFrame, "OK", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                                }
                                break;
                            }
                            case 5: {
                                // Nothing is drawn here. Setting needsLayout makes the next frame
                                // clear the screen first.
                                needsLayout = true;
                                break;
                            }
                            case 16: {
                                clearScreen(gFrame);
                                titleLogoSprite.drawCentered(gFrame, centerX, textRenderer.getHeight());
                                if (featureFlags[2]) {
                                    // On a 320-pixel-high screen the subtitle sits at y 213 and
                                    // the blinking title at y 266.
                                    textRenderer.drawString(gFrame, titleSubtitleText, centerX, (screenHeight << 1) / 3, Graphics.HCENTER | Graphics.TOP);
                                }
                                // currentTimeMillis() % 1000 / 500 is 1 only in the second half of
                                // each second, so the title shows for 500 ms and hides for 500 ms.
                                if (System.currentTimeMillis() % 1000 / 500 > 0) {
                                    textRenderer.drawString(gFrame, titlePromptText, centerX, (screenHeight * 5) / 6, Graphics.HCENTER | Graphics.TOP);
                                }
                                break;
                            }
                        }
                    }
                    if (screenActive) {
                        gFrame.setColor(0);
                        gFrame.fillRect(0, 0, screenWidth, screenHeight);
                        if (screenType == 3) {
                            drawIntro(gFrame);
                        } else if (screenType == 1) {
                            paintHeaderAndSoftKeys(gFrame);
                            int lineHeight = itemHeight;
                            int itemGap = lineHeight / 4;
                            int listWidth = screenWidth;
                            // Arrows are shown only when the list has more entries (optionCount)
                            // than visible rows (visibleItemCount). The first row then moves down
                            // by one arrow height plus a quarter of it.
                            boolean hasArrows = optionCount > visibleItemCount;
                            int itemY = menuTop;
                            int arrowGap = arrowSprite.getHeight() / 4;
                            if (hasArrows) {
                                itemY += arrowSprite.getHeight() + arrowGap;
                            }
                            // Draws entries firstVisibleItem through firstVisibleItem +
                            // visibleItemCount - 1 and underlines entry selectedItem. With a
                            // lineHeight of 16 the rows are 20 pixels apart.
                            for (int idx = firstVisibleItem; idx < firstVisibleItem + visibleItemCount; idx++) {
                                int itemX = (listWidth >> 1) - (font.stringWidth(optionLabels[idx]) >> 1);
                                if (idx == selectedItem) {
                                    gFrame.setColor(0xCCCCCC);
                                    gFrame.drawRect(itemX, itemY + font.getHeight(), font.stringWidth(optionLabels[idx]), 1);
                                }
                                // with upsell on, the upsell entry (upsellLabel) of the main menu blinks
                                if (!featureFlags[0] || currentMenu != normalMenus[1] || !optionLabels[idx].equals(upsellLabel)
                                        || System.currentTimeMillis() % 1000 / 500 > 0) {
                                            font.drawString(gFrame, optionLabels[idx], itemX, itemY);
                                        }
                                itemY += lineHeight + itemGap;
                            }
                            if (hasArrows) {
                                int arrowX = (listWidth - arrowSprite.getWidth()) / 2;
                                // itemY has already moved past the last row, so removing one gap
                                // puts the down arrow just under the last entry.
                                int downArrowY = itemY - itemGap;
                                arrowSprite.draw(gFrame, arrowX, menuTop);
                                arrowSprite.draw(gFrame, arrowX, downArrowY + arrowGap, 1);
                            }
                        } else if (screenType == 0) {
                            paintHeaderAndSoftKeys(gFrame);
                            drawTextLines(gFrame);
                        } else if (screenType == 4) {
                            if (screenImageSprite != null) {
                                if (screenImageSprite != null) {
                                    gFrame.setColor(0);
                                    gFrame.fillRect(0, 0, screenWidth, screenHeight);
                                    int sx = (screenWidth - screenImageSprite.getWidth()) / 2;
                                    int sy = (screenHeight - screenImageSprite.getHeight()) / 2;
                                    screenImageSprite.draw(gFrame, sx, sy);
                                }
                                paintHeaderAndSoftKeys(gFrame);
                            }
                            paintHeaderAndSoftKeys(gFrame);
                        }
                    }
                }
            }

            // The offscreen copy is shown only while suspended is false. handlePause sets it to
            // true.
            if (!suspended && doubleBuffered && offscreenImage != null) {
                graphics.drawImage(offscreenImage, 0, 0, 0);
            }
            needsRepaint = false;
        } catch (Exception ex) {
            // Any exception during drawing drops the game thread reference.
            gameThread = null;
        }
    }

    /**
     * Has an effect only while a game is running (loopStopped false). A pause also lets startGameThread
     * create a new thread. suspended is set in every case.
     */
    protected static void handlePause(boolean isPause) {
        if (!loopStopped) {
            if (isPause) {
                gameThread = null;
                loopStopped = true;
                loadPaused = true;
            }
            pauseRequested = true;
            releaseKey(-1);
            needsLayout = true;
        }
        suspended = true;
    }

    protected static void startGameThread() {
        // loopStopped guards against starting a second game thread while one is running.
        if (loopStopped) {
            loopStopped = false;
            loadPaused = false;
            needsClear = true;
            lastTickTime = System.currentTimeMillis();
            lastDeltaMillis = 1000;
            gameThread = new Thread(canvas);
            gameThread.start();
            if (introShowing) {
                playSound(184549683, false);
            }
            // playSound stops the current player first. If both conditions hold, only the second
            // sound keeps playing.
            if (appState == 6 || appState == 16) {
                playSound(184549796, false);
            }
        }
    }

    /**
     * slot must be in the range 0 to 6, the size of workerThreads. Each call replaces the Thread
     * stored in that slot.
     */
    private static void startWorker(int slot) {
        currentWorker = slot;
        workerThreads[slot] = new Thread(midlet);
        workerThreads[slot].start();
    }

    /**
     * Id 0 means no sound. Each id gets at most one cached Player, and the cache is created on
     * first use.
     */
    private static void preloadSound(int resId) {
        if (resId == 0) {
            return;
        }
        if (playerCache == null) {
            playerCache = new Hashtable();
        }
        Integer key = new Integer(resId);
        Object cached = playerCache.get(key);
        if (cached == null) {
            Player player = createPlayerFor(resId);
            playerCache.put(key, player);
            removeCachedResource(resId);
        }
    }

    private static Player createPlayerFor(int resId) {
        Player player = null;
        String mime;
        // Bits 24 to 28 select the format. 184549683 & 0x1F000000 is 0x0B000000 (184549376), so
        // that id plays as MIDI. 0x0A000000 selects MPEG, and anything else is treated as WAV.
        int category = resId & 0x1F000000;
        if (category == 184549376) {
            mime = "audio/midi";
        } else if (category == 167772160) {
            mime = "audio/mpeg";
        } else {
            mime = "audio/x-wav";
        }
        try {
            // Any failure to open or create the player is swallowed, and null is returned.
            player = Manager.createPlayer(openResourceStream(resId), mime);
        } catch (Exception e) {
        }
        return player;
    }

    /**
     * Only one sound plays at a time: the previous player is always stopped before the new one
     * starts.
     */
    private static void playSound(int resId, boolean isEffect) {
        if (!soundEnabled || resId == 0) {
            return;
        }
        if (soundEnabled && resId != 0) {
            stopPlayer();
            Player player = null;
            if (playerCache != null) {
                Integer key = new Integer(resId);
                player = (Player) playerCache.get(key);
            }
            // An id that is not in the cache gets a new, uncached Player for this call only.
            if (player == null) {
                player = createPlayerFor(resId);
            }
            musicPlayer = player;
            // A null player or a start failure ends up in the catch below, so playback fails
            // silently.
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    private static void stopPlayer() {
        Player player = musicPlayer;
        if (player == null) {
            return;
        }
        try {
            player.stop();
            // deallocate releases the player's media resources but keeps a cached player usable:
            // Player.start reacquires them.
            player.deallocate();
        } catch (Exception e) {
        }
        musicPlayer = null;
    }

    /**
     * Vibrates for 800 ms, and only when vibrateOn is set.
     */
    private static void vibrate() {
        if (!vibrateOn) {
            return;
        }
        display.vibrate(800);
    }

    /**
     * Closes every cached Player and then drops the cache, so the next preloadSound call rebuilds
     * it from scratch.
     */
    private static void releasePlayers() {
        musicPlayer = null;
        if (playerCache == null) {
            return;
        }
        Enumeration keys = playerCache.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            int resId = key.intValue();
            if (resId != 0 && playerCache != null) {
                Integer rk = new Integer(resId);
                Player player = (Player) playerCache.remove(rk);
                if (player != null) {
                    player.close();
                }
            }
        }
        playerCache = null;
    }

    /**
     * The text box for dialogTextBox is the dialog area inset by the frame sprite's width on every
     * side. Text ids start at 570360187 + idx.
     */
    private static void showDialogText(int idx, boolean restoreSaved) {
        boxX[dialogTextBox] = dialogX + dialogBorderSprite.getWidth();
        boxWidth[dialogTextBox] = dialogWidth - (dialogBorderSprite.getWidth() << 1);
        boxY[dialogTextBox] = dialogY + dialogBorderSprite.getWidth();
        boxHeight[dialogTextBox] = dialogHeight - (dialogBorderSprite.getWidth() << 1);
        if (!restoreSaved) {
            layoutText(getString(idx + 570360187), dialogTextBox, true, false);
            return;
        }

        String text = getString(idx + 570360187);
        // layoutText resets the text fields; the state saved when the pause menu opened is put back
        int[] values = savedTextState;
        layoutText(text, dialogTextBox, true, false);
        // Slot order in the array: 0 to 5 are layout metrics, 6 is the done flag (1 means done), 7
        // is the visible line count.
        textId = values[0];
        firstLine = values[1];
        textLeft = values[2];
        textTop = values[3];
        textProgress = values[4];
        textEnd = values[5];
        visibleLines = values[7];
        textComplete = values[6] == 1;
    }

    /**
     * Order matters: the camera is reset before the level stream opens, and the level actor (type
     * levelIdx + 6) is registered before resetLayers() runs.
     */
    public static final void loadLevel(int levelIdx) {
        resetCamera();
        levelStream = openResourceStream(levelIdx + 587596066);
        Actor actor = Actor.create(levelIdx + 6, 0, 0, (byte) -1, (byte) 0);
        levelActorId = actor.getId();
        registerSlot(actor);
        resetLayers();
        showIntroMessage();
    }

    /**
     * Passing true also drops the tilesets, their count and their required flags. The tables and all
     * actors are reset in every case.
     */
    private static void resetState(boolean clearCaches) {
        resetCamera();
        if (clearCaches) {
            tileSheetCount = 0;
            requiredCount = 0;
            requiredTileSheets = null;
            tileSheets = null;
        }
        resetTables();
        Actor.resetAll();
        resetLayers();
        softKeyTimeout = -1;
        dialogFullScreen = false;
        dialogOpen = false;
        levelActorId = -1;
        pendingState = 0;
        System.gc();
    }

    public static final boolean startLevel() {
        boolean ready;
        // Blocks until loadLayersStep reports completion.
        for (ready = false; !ready; ready = loadLayersStep()) {
        }
        if (ready) {
            int mode = 0;
            // All five HUD elements share one mode: 0 when option [5][0] is on, -1 otherwise.
            if (!setLoaded[5][0]) {
                mode = -1;
            }
            emptySegment = new SpriteAnimation();
            fullSegment = new SpriteAnimation();
            barCap = new SpriteAnimation();
            lifeIcon = new SpriteAnimation();
            hudBackground = new SpriteAnimation();
            emptySegment.setSpriteGroup(5, mode);
            fullSegment.setSpriteGroup(5, mode);
            barCap.setSpriteGroup(5, mode);
            lifeIcon.setSpriteGroup(5, mode);
            hudBackground.setSpriteGroup(5, mode);
            emptySegment.configure(3, false, 0);
            fullSegment.configure(4, false, 0);
            barCap.configure(5, false, 0);
            lifeIcon.configure(0, false, 0);
            hudBackground.configure(1, false, 0);
            hudBackground.refresh();
            lifeIcon.refresh();
            emptySegment.refresh();
            hudBackgroundWidth = hudBackground.frameBounds[4];
            healthBarX = screenWidth - cellWidth - emptySegment.frameBounds[4] * 10;
            // The + is evaluated before >>. With cellWidth 176 and hudBackgroundWidth 16, the background x
            // is 96.
            hudBackground.setPosition(cellWidth + hudBackgroundWidth >> 1, cellHeight >> 1);
            reinforcements = 3;
            hudVisible = false;
            runActorEvent(levelActorId, 154);
            preloadSound(184549683);
            preloadSound(184549680);
            preloadSound(184549681);
            int introTextId = 570360178 + currentLevel;
            introShowing = true;
            introTimer = 0;
            // The intro text slot is allocated once and reused on later levels.
            if (introBoxId == -1) {
                introBoxId = allocateBoxId();
            }
            int slot = introBoxId;
            boxX[slot] = 0;
            boxY[slot] = 0;
            boxWidth[slot] = screenWidth;
            // The intro box covers the full width and leaves one text line free at the bottom.
            boxHeight[slot] = screenHeight - textRenderer.getHeight();
            layoutText(getString(introTextId), introBoxId, true, false);
            playSound(184549683, false);
        }
        return ready;
    }

    /**
     * softKeyTimeout is counted down by updateTimeout.
     */
    private static void showIntroMessage() {
        softKeyTimeout = 2000;
        setSoftKeys(0, 570360157);
    }

    /**
     * -1 means idle. A countdown that runs out reads 0 for exactly one call and then becomes -1.
     * For example, 2000 with dt 50 hits 0 on the 40th call and -1 on the 41st.
     */
    private static void updateTimeout(int dt) {
        if (softKeyTimeout >= 0) {
            if (softKeyTimeout == 0) {
                softKeyTimeout = -1;
                return;
            }
            if (dt >= softKeyTimeout) {
                softKeyTimeout = 0;
                return;
            }
            softKeyTimeout -= dt;
        }
    }

    /**
     * Returns pendingState, which the debug key bit 512 sets to 109.
     */
    private static int updateFrame(int dt) {

        if (cheatsEnabled) {
            // The character count display toggles only on the frame in which bit 0x200 changes to
            // set, not on every frame it is held.
            if (((keysDown ^ prevKeysDown) & 0x200) > 0) {
                if ((keysDown & 0x200) == 512) {
                    if (!showCharacterStats) {
                        showCharacterStats = true;
                    } else {
                        showCharacterStats = false;
                    }
                }
            }
            if (wasKeyPressed(8192)) {
                invulnerabilityActive = !invulnerabilityActive;
            }
            if (wasKeyPressed(512)) {
                pendingState = 109;
            }

        }

        if (introShowing) {
            // A long frame adds at most 200 to introTimer, which wraps to 0 after passing 400.
            int dtClamped = dt > 200 ? 200 : dt;
            if (introShowing) {
                // The intro runs until the text layout reports it is done. Then event 195 goes
                // to the level actor and the music stops.
                introShowing = !textComplete;
                updateTextScroll();
                if (!introShowing) {
                    runActorEvent(levelActorId, 195);
                    stopPlayer();
                }
            }
            introTimer += dtClamped;
            if (introTimer > 400) {
                introTimer = 0;
            }

        } else if (dialogOpen) {
            if (dialogOpen) {
                updateTextScroll();
                if (textComplete) {
                    // The index is advanced, then checked against the length before it is read.
                    // The list ends at its length or at the first -1.
                    if (!(++dialogIndex == dialogTextIds.length) && dialogTextIds[dialogIndex] != -1) {
                        showDialogText(dialogTextIds[dialogIndex], false);
                    } else {
                        dialogFrameVisible = false;
                        dialogOpen = false;
                    }
                }
            }
            updateTimeout(dt);
        } else {

            // focusActor is read before the events are sent, so every event in this frame goes to the
            // same actor.
            int focusId = focusActor;
            int diff = keysDown ^ prevKeysDown;
            prevKeysDown = keysDown;
            // report every changed key bit as pressed or released
            if (diff != 0) {
                // Bits 0x10 through 0x1000000 cover 21 keys. A press sends event 76 plus the key
                // index, and a release sends 97 plus the key index.
                int bit = 0x10;
                int keyIndex = 0;
                while (bit <= 0x1000000) {
                    if ((diff & bit) != 0) {
                        if ((prevKeysDown & bit) != 0) {
                            Actor.sendEvent(focusId, keyIndex + 76);
                        } else {
                            Actor.sendEvent(focusId, keyIndex + 97);
                        }
                    }
                    bit <<= 1;
                    keyIndex++;
                }
            }
            // channel states: 1 running, 2 period elapsed, 3 frame longer than the period
            for (int ch = 0; ch < 17; ch++) {
                short period = componentPeriods[ch];
                if (dt > 0) {
                    // For example, with a period of 100, a timer at 90 and dt 30, the timer
                    // becomes 20 and the state is 2. A timer that lands exactly on the period
                    // stays in state 1.
                    componentTimers[ch] += dt;
                    if (dt < period) {
                        if (componentTimers[ch] > period) {
                            componentTimers[ch] -= period;
                            componentStates[ch] = 2;
                        } else {
                            componentStates[ch] = 1;
                        }
                    } else {
                        componentStates[ch] = 3;
                    }
                }
            }
            for (int idx = 0; idx < Actor.count; idx++) {
                Actor actor = Actor.get(idx);
                actor.update(dt);
            }
            // The states are seen only by the actor updates above. A channel that reached state 3
            // restarts its timer at 0.
            for (int ch = 0; ch < 17; ch++) {
                if (componentStates[ch] == 3) {
                    componentTimers[ch] = 0;
                }
                componentStates[ch] = 0;
            }
            // cameraSpeed ramps up by followRate * dt per frame and is capped at cameraSpeedLimit.
            if (cameraSpeed < cameraSpeedLimit && (cameraSpeed += followRate * dt) > cameraSpeedLimit) {
                cameraSpeed = cameraSpeedLimit;
            }
            for (int axis = 0; axis < 2; axis++) {
                if (cameraPos[axis] != cameraDest[axis]) {
                    // The multiplication happens before the shift. With cameraStep 1024, cameraSpeed
                    // 1024 and dt 50, the step is 50.
                    int step = ((cameraStep[axis] * cameraSpeed) >> 10) * dt >> 10;
                    cameraPos[axis] += cameraPos[axis] < cameraDest[axis] ? step : -step;
                    // A second step, pinned to the target once it is reached, so the axis moves
                    // up to twice the step per frame and ends exactly on cameraDest.
                    if (cameraPos[axis] < cameraDest[axis]) {
                        if ((cameraPos[axis] += step) > cameraDest[axis]) {
                            cameraPos[axis] = cameraDest[axis];
                        }
                    } else if ((cameraPos[axis] -= step) < cameraDest[axis]) {
                        cameraPos[axis] = cameraDest[axis];
                    }
                }
            }
            // Follow mode 1 moves the view centre along cameraPos. Mode 2 keeps the view centre at
            // the offset cameraPos from actor followers[0].
            if (followMode == 1) {
                viewCenter[0] = cameraPos[0];
                viewCenter[1] = cameraPos[1];
                if (cameraPos[0] == cameraDest[0] && cameraPos[1] == cameraDest[1]) {
                    // Once both axes arrive, a queued follower switches to following actor
                    // followers[0], which also becomes focusActor. Without a follower, follow mode
                    // just ends.
                    if (followerTop != -1) {
                        followMode = 2;
                        cameraPos[0] = cameraDest[0] = 0;
                        cameraPos[1] = cameraDest[1] = 0;
                        focusActor = followers[0];
                        runActorEvent(followers[0], 146);
                    } else {
                        followMode = 0;
                    }
                }
            } else if (followMode == 2) {
                viewCenter[0] = Actor.get(followers[0]).getX() + cameraPos[0];
                viewCenter[1] = Actor.get(followers[0]).getY() + cameraPos[1];
            }
            updateViewport();
            // Actors of kind -1 are skipped. An actor entering the box gets a slot.
            for (int index = 0; index < Actor.count; index++) {
                Actor actor = Actor.get(index);
                if (actor.kind != -1) {
                    boolean inView = fitInView(actor, false);
                    if (inView != actor.isActive()) {
                        if (inView) {
                            registerSlot(actor);
                        } else {
                            // Only actors without component 2 give up their slot when they leave.
                            // A finished or dead actor is released along with its slot. Any other
                            // actor is deactivated and moved back to its start position, and only
                            // its slot is removed.
                            if (actor.getLinkIndex(2) == -1) {
                                if (actor.isFinished() || actor.isDead()) {
                                    releaseSlot(findSlot(index));
                                } else {
                                    int slot = findSlot(index);
                                    if (slot != -1) {
                                        int actorId = slotActorId(slot);
                                        Actor slotActor = Actor.get(actorId);
                                        slotActor.deactivate();
                                        slotActor.resetPosition();
                                        removeSlot(slot);
                                    }
                                }
                            }
                        }
                        actor.setActive(inView);
                    }
                }
            }
            // build the draw list: entries drawn underneath, then y-sorted actors, then entries on top
            drawCount = 0;
            // drawOrder is shared: underneath entries (placement 1) fill from index 0 upward, top
            // entries (placement 0) fill from 99 downward, and unsorted actors are collected from
            // 100 upward. The three counts together must stay within 100, or the regions overwrite
            // each other.
            int countFwd = 0;
            int countBwd = 0;
            for (int slot = 0; slot < slotCount; slot++) {
                int actorId = slotActorId(slot);
                Actor actor = Actor.get(actorId);
                if (actor.isActive() && actor.isVisible()) {

                    int base = actor.getLinkIndex(12);
                    if (base == -1) {

                        // Actors without component 12 are sorted by y below.
                        drawOrder[drawCount + 100] = actor.id;
                        drawCount++;

                        continue;
                    }
                    int placement = Actor.attributes[base + 1];

                    if (placement == 0) {

                        drawOrder[100 - countBwd - 1] = actor.id;
                        countBwd++;

                    } else if (placement == 1) {

                        drawOrder[countFwd] = actor.id;
                        countFwd++;

                    }
                }
            }

            int lowest = 0;
            int sortedEnd = countFwd + drawCount;
            // Selection sort: each pass takes the smallest remaining y and marks its entry -1.
            // Ties keep the earlier entry. For example, y values 30, 10 and 20 are drawn in the
            // order 10, 20, 30.
            for (int pos = countFwd; pos < sortedEnd; pos++) {
                int lowestY = Integer.MAX_VALUE;
                for (int j = 0; j < drawCount; j++) {
                    if (drawOrder[j + 100] != -1) {
                        int y = Actor.get(drawOrder[j + 100]).getY();
                        if (y < lowestY) {
                            lowestY = y;
                            lowest = j;
                        }
                    }
                }
                drawOrder[pos] = drawOrder[lowest + 100];
                drawOrder[lowest + 100] = -1;
            }

            drawCount += countFwd;
            // Top entries are copied starting from the lowest index, so they come out in the
            // reverse of the order they were found.
            while (countBwd > 0) {
                drawOrder[drawCount] = drawOrder[100 - --countBwd - 1];
                drawCount++;
            }
            updateTimeout(dt);

        }

        return pendingState;
    }

    private static void paintScene(Graphics graphics) {
        if (introShowing) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawTextLines(graphics);
            // The hint line appears only once introTimer exceeds 200.
            if (introTimer > 200) {
                BitmapFont textFont = textRenderer;
                String text = getString(570360160);
                textFont.drawString(graphics, text, (screenWidth - textFont.stringWidth(text)) / 2,
                        screenHeight - textFont.getHeight());
            }
            return;
        }
        // A full-screen dialog hides the layers, actors and HUD.
        if (!dialogOpen || !dialogFullScreen) {
            for (int index = 0; index < layers.length; index++) {
                if (layers[index].enabled) {
                    layers[index].draw(graphics);
                }
            }
            // Actors are drawn after all layers, in drawOrder sequence, so later entries appear on
            // top.
            for (int index = 0; index < drawCount; index++) {
                Actor.get(drawOrder[index]).draw(graphics);
            }
            if (cheatsEnabled && showCharacterStats) {
                if (slotCount > 50) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(0, 255, 0);
                }
                graphics.drawString(new StringBuffer().append("Characters: ").append(slotCount).toString(), 10, 10, 0);
                if (Actor.count > 150) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(0, 255, 0);
                }
                graphics.drawString(new StringBuffer().append("TotalChars: ").append(Actor.count).toString(), 10, 24, 0);
            }
            drawHud(graphics);
        }
        if (dialogOpen) {
            if (dialogFullScreen) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (dialogFrameVisible) {
                if (dialogBorderSprite != null && dialogFrameVisible) {
                    // the frame sheet is a column of square tiles: 4 corners, top, left, right, bottom
                    int tile = dialogBorderSprite.getWidth();
                    int width = dialogWidth;
                    int height = dialogHeight;
                    int left = dialogX + (dialogWidth - width) / 2;
                    int top = dialogY + (dialogHeight - height) / 2;
                    dialogBorderSprite.drawRegion(graphics, 0, tile, tile, 0, left, top);
                    dialogBorderSprite.drawRegion(graphics, tile, tile, tile, 0, left + width - tile, top);
                    dialogBorderSprite.drawRegion(graphics, tile << 1, tile, tile, 0, left, top + height - tile);
                    dialogBorderSprite.drawRegion(graphics, tile * 3, tile, tile, 0, left + width - tile, top + height - tile);
                    // Edges are tiled with whole tiles, then one cropped tile covers the
                    // remainder. For example width 100 with tile 16 gives 4 whole top tiles and a
                    // 4 pixel tile.
                    int columns = (width - (tile << 1)) / tile;
                    int rows = (height - (tile << 1)) / tile;
                    int restWidth = width - (tile << 1) - columns * tile;
                    int restHeight = height - (tile << 1) - rows * tile;
                    int bottom = top + height - tile;
                    for (int column = 0; column < columns; column++) {
                        dialogBorderSprite.drawRegion(graphics, tile << 2, tile, tile, 0, left + tile + column * tile, top);
                        dialogBorderSprite.drawRegion(graphics, tile * 7, tile, tile, 0, left + tile + column * tile, bottom);
                    }
                    int right = left + width - tile;
                    for (int row = 0; row < rows; row++) {
                        dialogBorderSprite.drawRegion(graphics, tile * 5, tile, tile, 0, left, top + row * tile + tile);
                        dialogBorderSprite.drawRegion(graphics, tile * 6, tile, tile, 0, right, top + row * tile + tile);
                    }
                    if (restWidth > 0) {
                        dialogBorderSprite.drawRegion(graphics, tile << 2, restWidth, tile, 0, left + tile + columns * tile, top);
                        dialogBorderSprite.drawRegion(graphics, tile * 7, restWidth, tile, 0, left + tile + columns * tile, bottom);
                    }
                    if (restHeight > 0) {
                        dialogBorderSprite.drawRegion(graphics, tile * 5, tile, restHeight, 0, left, top + tile + rows * tile);
                        dialogBorderSprite.drawRegion(graphics, tile * 6, tile, restHeight, 0, right, top + tile + rows * tile);
                    }
                    graphics.setColor(dialogColor);
                    // The interior fill comes after the border and covers only the area inside it.
                    graphics.fillRect(left + tile, top + tile, width - (tile << 1), height - (tile << 1));
                }
                drawTextLines(graphics);
            }
        }
        // The overlay is drawn last so it sits above dialogs and the HUD.
        if (softKeyTimeout != -1) {
            paintSoftKeys(graphics);
        }
    }

    private static byte[] readBytes(DataInputStream stream, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully throws EOFException if the stream ends before length bytes have been read.
        stream.readFully(bytes);
        return bytes;
    }

    private static short writeShort(byte[] bytes, int offset, short value) {
        // Writes big-endian, the order DataInputStream.readShort reads. The value is returned so
        // calls can be chained.
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
        return value;
    }

    public static byte[] loadResourceData(int id) {
        // composite resources: a base resource with a patch copied in at offset 41
        if ((id & 0x1f000000) == 100663296) {
            int index = id & 0x7fff;
            if ((id & 0xff0000) == 0) {
                int baseId = resourceAliases[index];
                int patchId = resourceAliases[index + 2];
                byte[] base = loadResourceData(baseId);
                byte[] patch = getResource(patchId);
                // Without a patch the base is returned as loaded.
                if (patch == null) {
                    return base;
                }
                // The base is copied so the array from the base load is not changed. The patch
                // must fit, 41 plus its length at most the base length, or arraycopy throws.
                byte[] patched = new byte[base.length];
                System.arraycopy(base, 0, patched, 0, base.length);
                System.arraycopy(patch, 0, patched, 41, patch.length);
                return patched;
            }
        }
        return getResource(id);
    }

    private static void updateIntro(int elapsed) {
        boolean timedOut = false;
        // Each frame adds at most 200, so a single 1000 step still adds only 200 and one stall
        // cannot cut the stage 2 wait short.
        splashTime += Math.min(elapsed, 200);
        if (splashStage == 2 && splashTime > 800) {
            timedOut = true;
        }
        // preloadRunning keeps this block to one run per transition. Stage 3 advances below only
        // after the flag goes false again.
        if ((timedOut || wasKeyPressed(16777216) && !wasKeyPressed(4194304)) && !preloadRunning) {
            splashStage = 3;
            queueSpriteSet(0, 0);
            queueSpriteSet(0, 1);
            queueSpriteSet(1, 0);
            queueSpriteSet(3, 0);
            queueSpriteSet(4, 0);
            queueSpriteSet(5, 0);
            startWorker(5);
            preloadRunning = true;
            if (!timedOut) {
                // Subtraction binds before the shift, so this centres the sprite: a 240 wide
                // screen and a 100 wide frame give 70. Only a key skip recentres; a timeout keeps
                // the current position.
                splashX = screenWidth - splashSprite.getWidth() >> 1;
                splashY = screenHeight - splashSprite.getHeight() >> 1;
            }
        }
        if (splashStage == 3 && !preloadRunning) {
            splashSprite = null;
            // The sprite is dropped before collectGarbage, and stage 4 makes drawIntro draw nothing.
            collectGarbage();
            showScreen(16);
            splashStage = 4;
        }
    }

    /**
     * Lets go of what the splash held once its sprite is dropped, before the full-screen image.
     */
    private static void collectGarbage() {
        System.gc();
    }

    private static void drawIntro(Graphics graphics) {
        if (splashStage == 4) {
            return;
        }
        if (splashSprite != null) {
            splashSprite.draw(graphics, splashX, splashY);
        }
    }

    // sine of an angle in degrees, scaled by 1024
    private static int sin(int angle) {
        boolean mirrored = false;
        boolean negative = false;
        // The angle is folded into 0..90 and the sign is restored afterwards. For example -210
        // becomes 210, then 150 (mirrored), then 30, and the two sign flips cancel to give
        // sin(30).
        if (angle < 0) {
            angle = -angle;
            negative = true;
        }
        for (; angle >= 360; angle -= 360) {}
        if (angle > 180) {
            angle = 360 - angle;
            mirrored = true;
        }
        if (angle > 90 && angle <= 180) {
            angle = 180 - angle;
        }
        int index;
        int value;
        // Degrees 0..89 come from the table. Entries above 127 are stored as negative bytes, so
        // adding 256 recovers 0..255, and 90 degrees is the full 256, kept outside the table.
        if ((index = angle * 90 / 90) < 90) {
            if (sineTable == null) {
                sineTable = new byte[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91,
                        95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
                        -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39,
                        -37, -35, -33, -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6,
                        -5, -4, -4, -3, -2, -2, -1, -1, -1, -1, -1, -1};
            }
            if ((value = sineTable[index]) < 0) {
                value += 256;
            }
        } else {
            value = 256;
        }
        if (mirrored) {
            value = -value;
        }
        if (negative) {
            value = -value;
        }
        // Shifting by 2 moves from the 256 scale to the 1024 scale, so 90 degrees returns 1024.
        return value << 2;
    }

    public static final void normalize(int[] result, int[] vector) {
        int len;
        // The result is scaled by 1024, and a zero-length vector yields (0, 0) instead of dividing
        // by zero.
        if ((len = vectorLength(vector)) != 0) {
            result[0] = (vector[0] << 10) / len;
            result[1] = (vector[1] << 10) / len;
            return;
        }
        result[1] = 0;
        result[0] = 0;
    }

    // angle in degrees between two fixed-point vectors
    private static int angleBetween(int[] first, int[] second) {
        // Both vectors are 1024-scaled. The two lengths multiplied must reach 1024, otherwise the
        // shifted divisor is 0 and the division throws.
        int cos = (dot(first, second) << 10) / (vectorLength(first) * vectorLength(second) >> 10);
        boolean negative = false;
        int clamped = cos;
        // Rounding can push the cosine slightly past 1024 either way, which would index past the
        // table.
        if (cos < -1024) {
            clamped = -1024;
        } else if (clamped > 1024) {
            clamped = 1024;
        }
        int magnitude = clamped;
        if (clamped < 0) {
            magnitude = -magnitude;
            negative = true;
        }
        if (asinTable == null) {
            asinTable = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28,
                    30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78,
                    90};
        }
        // With 51 entries, magnitudes 0..1024 map to indices 0..50. For example 512 gives 512 * 50
        // >> 10 = 25.
        int index = magnitude * (asinTable.length - 1) >> 10;
        int angle = asinTable[index];
        if (negative) {
            angle = -angle;
        }
        // The table angle is subtracted from 90, so a negative cosine gives an angle above 90.
        return 90 - angle;
    }

    private static int vectorLength(int[] vector) {
        // Components are shifted down by 5 before squaring to keep the squares in int range, and
        // the root is shifted back up by 5 at the end.
        int x = vector[0] >> 5;
        int squareX = x * x;
        int y = vector[1] >> 5;
        int sum;
        int root;
        // A negative sum means the squares overflowed, so the length is capped at 65535 << 5.
        if ((sum = squareX + y * y) < 0) {
            root = 65535;
        } else if (sum != 0) {
            // Newton iteration for the integer square root
            int value;
            // The root is taken of four times the sum, which gives twice the root, and the final
            // >>> 1 halves it again. For example (1024, 0) gives x = 32 and sum = 1024; the root
            // of 4096 is 64, halved to 32, and shifted back up by 5 to 1024.
            int guess = value = sum << 2;
            int next;
            while (true) {
                next = (guess + value / guess) / 2;
                // Stops as soon as the estimate no longer decreases.
                if (guess <= next) {
                    break;
                }
                guess = next;
            }
            root = next >>> 1;
        } else {
            root = 0;
        }
        return root << 5;
    }

    public static final int dot(int[] first, int[] second) {
        // Each product of two 1024-scaled values is shifted back by 10. Large components can
        // exceed int range before the shift, and dotLong avoids that.
        return (first[0] * second[0] >> 10) + (first[1] * second[1] >> 10);
    }

    private static long dotLong(int[] first, int[] second) {
        return ((long) first[0] * second[0] >> 10) + ((long) first[1] * second[1] >> 10);
    }

    // intersection parameters of two segments, scaled by 1024
    private static boolean intersectLines(int[] result, int[] start1, int[] end1, int[] start2, int[] end2) {
        // result[0] is the position along the first segment and result[1] along the second, both
        // scaled by 1024, so values in 0..1024 mean the crossing lies within both. Parallel or
        // collinear segments give a zero cross product; then false is returned and result is left
        // untouched.
        boolean found = false;
        // Uses shared static scratch arrays, so calls must not run concurrently.
        segmentA[0] = end1[0] - start1[0];
        segmentA[1] = end1[1] - start1[1];
        segmentB[0] = end2[0] - start2[0];
        segmentB[1] = end2[1] - start2[1];
        long cross;
        if ((cross = segmentA[0] * segmentB[1] - segmentA[1] * segmentB[0]) != 0L) {
            segmentOffset[0] = start2[0] - start1[0];
            segmentOffset[1] = start2[1] - start1[1];
            result[0] = (int) ((segmentOffset[0] * segmentB[1] - segmentOffset[1] * segmentB[0] << 10) / cross);
            result[1] = (int) ((segmentOffset[0] * segmentA[1] - segmentOffset[1] * segmentA[0] << 10) / cross);
            found = true;
        }
        return found;
    }

    public static int binarySearch(int[] values, int key, int start, int high) {
        // Any negative high searches up to the last index. Values must be in ascending order, and
        // -1 means the key is absent.
        if (high < 0) {
            high = values.length - 1;
        }
        int low = start;
        while (low <= high) {
            int middle = low + high >> 1;
            int value;
            if ((value = values[middle]) == key) {
                return middle;
            }
            if (key < value) {
                high = middle - 1;
                continue;
            }
            if (key > value) {
                low = middle + 1;
            }
        }
        return -1;
    }

    public static void sleep(long millis) {
        try {
            // An interrupt ends the sleep early and is otherwise ignored.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    private static String recordStoreName(int slot) {
        return new StringBuffer().append("cod5.1p").append("_").append(slot).toString();
    }

    private static void deleteRecordStore(int slot) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(slot));
        } catch (Exception e) {
        }
    }

    private static boolean hasRecordStore(int slot) {
        RecordStore store = null;
        int count = 0;

        try {
            store = RecordStore.openRecordStore(recordStoreName(slot), false);
            count = store.getNumRecords();
        } catch (Exception e) {
        }

        // Missing stores are not created here, and any failure counts as having no records.
        close(store);
        return count != 0;
    }

    private static byte[] loadRecord(int slot, int record) {
        RecordStore store = null;
        byte[] data = null;

        try {
            store = RecordStore.openRecordStore(recordStoreName(slot), false);
            data = store.getRecord(1);
        } catch (Exception e) {
        }

        // Returns null when the store or its record cannot be read.
        close(store);
        return data;
    }

    private static boolean saveRecord(int slot, int record, byte[] data) {
        boolean saved = false;
        RecordStore store = null;
        String name = recordStoreName(slot);

        try {
            try {
                try {
                    // Opens the slot's store, creating it only when opening an existing one fails.
                    store = RecordStore.openRecordStore(name, false);
                } catch (Exception e) {
                    store = RecordStore.openRecordStore(name, true);
                }

                // Each slot keeps its data in record 1. setRecord throws InvalidRecordIDException
                // when there is no record 1; the data is then added instead, and in a new store it
                // receives ID 1.
                store.setRecord(1, data, 0, data.length);
                saved = true;
            } catch (InvalidRecordIDException e) {
                store.addRecord(data, 0, data.length);
                saved = true;
            }
        } catch (Exception e) {
        }

        close(store);
        return saved;
    }

    /**
     * Close errors and null are ignored so every path can call this.
     */
    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // replaces %0s, %1s, ... with the arguments and %s with "s"
    private static String formatString(String text, String[] args) {
        // Placeholders are numbered from 0, and a null argument becomes an empty string. Any %s
        // left over becomes a plain "s".
        for (int index = 0; index < args.length; index++) {
            text = replaceAll(text, new StringBuffer().append("%").append(index).append("s").toString(), args[index]);
        }
        return replaceAll(text, "%s", "s");
    }

    private static String replaceAll(String text, String pattern, String replacement) {
        if (replacement == null) {
            replacement = "";
        }
        int position;
        while ((position = text.indexOf(pattern)) != -1) {
            text = new StringBuffer().append(text.substring(0, position)).append(replacement)
                    .append(text.substring(position + pattern.length())).toString();
        }
        return text;
    }

    private static boolean parseBoolean(String value) {
        // Accepts "true" in any letter case or "1"; null and everything else is false.
        return value != null && ("true".equals(value.toLowerCase()) || "1".equals(value));
    }

    private static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Each push must be matched by a popClip; popping with nothing pushed throws
     * EmptyStackException.
     */
    public static void pushClip(Graphics graphics) {
        clipStack.push(new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()});
    }

    public static void popClip(Graphics graphics) {
        int[] clip = (int[]) clipStack.pop();
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private static void resetClip(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawHud(Graphics graphics) {
        if (hudVisible && !dialogOpen) {
            hudBackground.draw(graphics);
            int hudX = hudBackground.x;
            int hudY = hudBackground.y;
            int x = hudX + ((hudBackgroundWidth >> 1) + lifeIcon.frameBounds[4]);
            for (int index = 0; index < reinforcements; index++) {
                lifeIcon.setPosition(x, hudY);
                lifeIcon.draw(graphics);
                x += lifeIcon.frameBounds[4];
            }
            int barX = healthBarX;
            barCap.setPosition(barX, hudY);
            barCap.draw(graphics);
            // The bar always has 10 segments, with the first healthLevel of them full. A level of
            // 0 or less shows all empty, 10 or more all full, and a cap sits at each end.
            for (int segment = 0; segment < 10; segment++) {
                if (segment >= healthLevel) {
                    emptySegment.setPosition(barX, hudY);
                    emptySegment.draw(graphics);
                } else {
                    fullSegment.setPosition(barX, hudY);
                    fullSegment.draw(graphics);
                }
                // Full and empty segments both advance by the empty segment's step, so the two
                // images must share it.
                barX += emptySegment.frameBounds[4];
            }
            barCap.setPosition(barX, hudY);
            barCap.draw(graphics);
        }
        // The marker is placed from hudBackground even when the HUD is hidden.
        if (cheatsEnabled && invulnerabilityActive) {
            graphics.setColor(16711680);
            graphics.fillRect(screenWidth - 10, hudBackground.y, 10, 10);
        }
    }

    public static void keyEvent(int keyCode, boolean pressed) {
        int action = mapKey(keyCode);
        if (pressed) {
            // Soft keys match either their code or its negation, and the swap flag flips which
            // command each side sends. They act only once softKeyLabels is set, and they never
            // reach the action masks.
            boolean isLeft = keyCode == leftKeyCode || keyCode == -leftKeyCode;
            boolean isRight = keyCode == rightKeyCode || keyCode == -rightKeyCode;
            if (isLeft || isRight) {
                int direction = softKeysSwapped ? -1 : 1;
                if (!isLeft) {
                    direction = -direction;
                }
                Command command = leftCommand;
                if (direction == -1) {
                    command = rightCommand;
                }
                if (null != softKeyLabels) {
                    handleCommand(command);
                }
                return;
            }
            if (keyCode == backKeyCode) {
                pressKey(10485760);
                return;
            }
            // These two masks are recorded as pressed but are never added to keysDown.
            if (action != 4194304 && action != 2097152) {
                keysDown |= action;
            }
            pressKey(action);
            return;
        }
        // Release clears only keysDown, not keysPressed.
        releaseKey(action);
    }

    private static int mapKey(int keyCode) {
        // Cases are the character codes of '#', '*' and '0' to '9'. Some cases return several
        // bits: '2' gives 262400 = 262144 + 256, which includes the bit the UP game action
        // returns.
        switch (keyCode) {
            case 35:
                return 1024;
            case 42:
                return 512;
            case 48:
                return 1048576;
            case 49:
                return 524288;
            case 50:
                return 262400;
            case 51:
                return 131072;
            case 52:
                return 65600;
            case 53:
                return 16810000;
            case 54:
                return 16416;
            case 55:
                return 8192;
            case 56:
                return 4224;
            case 57:
                return 2048;
            default: {
                int gameAction = 0;
                // getGameAction throws for codes that have no game action; those keys fall to the
                // default mask.
                try {
                    gameAction = canvas.getGameAction(keyCode);
                } catch (Exception e) {
                }
                // Cases follow the Canvas constants UP, LEFT, RIGHT, DOWN, FIRE and GAME_A to
                // GAME_D.
                switch (gameAction) {
                    case 1:
                        return 256;
                    case 2:
                        return 64;
                    case 5:
                        return 32;
                    case 6:
                        return 128;
                    case 8:
                        return 16777232;
                    case 9:
                        return 8;
                    case 10:
                        return 4;
                    case 11:
                        return 2;
                    case 12:
                        return 1;
                    default:
                        return 33554432;
                }
            }
        }
    }

    private static boolean wasKeyPressed(int mask) {
        // True only when every bit in the mask was pressed since the previous tick (keyState is the
        // per-tick snapshot of keysPressed).
        return (keyState & mask) == mask;
    }

    private static void pressKey(int mask) {
        keysPressed |= mask;
    }

    private static void releaseKey(int mask) {
        keysDown &= ~mask;
    }

    public static void handleCommand(Command command) {
        if (command != null) {
            int priority;
            // Only a priority equal to the stored OK or back priority has any effect.
            if ((priority = command.getPriority()) == okCommandPriority) {
                pressKey(20971520);
                return;
            }
            if (priority == backCommandPriority) {
                pressKey(10485760);
            }
        }
    }

    /**
     * Must run before a new load so that loadLayersStep starts by reading the header.
     */
    private static void resetLayers() {
        worldWidth = 0;
        worldHeight = 0;
        layersLoaded = 0;
        layers = null;
    }

    public static final Layer getLayer(int index) {
        // Returns null until the layer count has been read.
        if (layers != null) {
            return layers[index];
        }
        return null;
    }

    /**
     * Needs layers loaded. Only visible layers of type 3 are checked, and the first positive
     * result wins.
     */
    private static int collideLayers(int[] from, int[] to, int[] out) {
        int result = 0;
        for (int index = 0; index < layers.length; index++) {
            if (layers[index].type == 3 && layers[index].enabled
                    && (result = layers[index].collide(from, to, out)) > 0) {
                        return result;
                    }
        }
        return result;
    }

    // loads one layer per call; returns true once loading is finished or failed
    private static boolean loadLayersStep() {
        // Call repeatedly while it returns false. The first call reads the layer count and world
        // size, and each later call reads one tagged layer. The call after the last layer closes
        // the stream and registers actors whose kind is 4, descends from 4, or is 14. A count of 0
        // finishes on the next call.
        try {
            if (layers != null) {
                if (layersLoaded == layers.length) {
                    levelStream.close();
                    levelStream = null;
                    for (int index = 0; index < Actor.count; index++) {
                        Actor actor;
                        if (isInChain((actor = Actor.get(index)).kind, 4) || actor.kind == 14) {
                            registerSlot(actor);
                        }
                    }
                    return true;
                }
                // An unknown tag consumes its byte without filling a slot, so the next call reads
                // the following byte.
                switch (levelStream.readByte()) {
                    case 1:
                        layers[layersLoaded++] = new Layer(levelStream);
                        return false;
                    case 2:
                        layers[layersLoaded] = new Layer(layersLoaded);
                        layers[layersLoaded++].load(levelStream);
                        return false;
                    case 3:
                        layers[layersLoaded++] = new Layer(levelStream, 3);
                        return false;
                    default:
                        return false;
                }
            }
            // A failed header check returns false with layers still null, so the next call tries
            // the header again.
            if (!loadTilesetStep(levelStream)) {
                return false;
            }
            try {
                byte count = levelStream.readByte();
                layers = new Layer[count];
                worldWidth = levelStream.readShort();
                worldHeight = levelStream.readShort();
                return false;
            } catch (IOException e) {
                try {
                    levelStream.close();
                    return true;
                } catch (IOException closeError) {
                }
            }
            return true;
        } catch (IOException e) {
            try {
                levelStream.close();
                return true;
            } catch (IOException closeError) {
                return true;
            }
        }
    }

    private static void advanceMenuClock(int delta) {
        menuClock += delta;
    }

    private static void paintHeaderAndSoftKeys(Graphics g) {
        if(showHeader) {
            headerSprite.drawCentered(g, screenWidth >> 1, font.getHeight());
        }

        paintSoftKeys(g);
    }

    private static void paintSoftKeys(Graphics g) {
        // Soft keys sit 1.5 lines above the bottom, and the right label is right-aligned with a
        // 5-pixel margin.
        int y = screenHeight - font.getHeight() * 3 / 2;
        font.drawString(g, leftSoftKey, 5, y);
        font.drawString(g, rightSoftKey, screenWidth - (font.stringWidth(rightSoftKey) + 5), y);
    }

    private static void setSoftKeys(int left, int right) {
        // The swap happens before lookup, so callers always pass labels in logical order.
        if(softKeysSwapped) {
            int swap = left;
            left = right;
            right = swap;
        }

        if(left != 0) {
            leftSoftKey = getString(left);
        } else {
            leftSoftKey = "";
        }

        if(right != 0) {
            rightSoftKey = getString(right);
            return;
        }

        rightSoftKey = "";
    }

    private static void layoutBox(int id) {
        int lineHeight = font.getHeight();
        int top = 0;
        // Top space covers the header plus a line above and below it. The bottom margin of 1.25
        // lines leaves room for soft keys: a 16-pixel font gives 20.
        int bottomMargin = lineHeight + lineHeight / 4;
        if(showHeader) {
            top = lineHeight + (headerHeight + font.getHeight());
        }

        boxX[id] = 4;
        boxY[id] = top;
        boxWidth[id] = screenWidth - 8;
        boxHeight[id] = screenHeight - (top + bottomMargin);
    }

    private static int[] getMenuDef(int screen) {
        if(cheatsEnabled) {
            return cheatMenus[screen];
        }

        return normalMenus[screen];
    }

    private static void loadHeaderSprite() {
        headerSprite = new GameEngine(loadResourceData(570556712));
    }

    private static void initMenus() {
        showHeader = false;
        headerHeight = headerSprite.getHeight();
        // -1 marks that there is no saved menu position yet.
        savedFirstVisible = -1;
        savedSelectedItem = -1;
        itemHeight = font.getHeight() + 2;
        showScreen(0);
    }

    private static void showScreen(int screenId) {
        // When leaving menu screen 1 or 2, its selection and scroll are saved so they can be
        // restored on return.
        if(currentScreen != screenId && (currentScreen == 2 || currentScreen == 1)) {
            savedSelectedItem = selectedItem;
            savedFirstVisible = firstVisibleItem;
        }

        boolean inGame = false;
        if(appState >= 100 || appState == 8) {
            inGame = true;
        }

        int resolved;
        switch(screenId) {
                // -3 and -2 are aliases resolved by whether a game is running (appState 8 or at least 100).
            case -3:
                resolved = inGame ? 4 : 3;
                break;
            case -2:
                resolved = inGame ? 2 : 1;
                break;
            default:
                resolved = screenId;
                break;
        }

        currentScreen = resolved;
        // Negative screens are message dialogs
        if(resolved < 0) {
            screenType = 0;
            int screen = currentScreen;
            if(screen == -4) {
                if(wapLinkType.equals("2")) {
                    showMessage(getString(570360167), -2, 1009);
                    return;
                }

                // In these texts "|" marks a line break, and "%0s" is replaced by upsellLink.
                String text = replaceAll(getString(570360166), "|", "\n");
                showMessage(replaceAll(text, "%0s", upsellLink), -2, 1009);
                return;
            }

            if(screen == -6) {
                showMessage(replaceAll(getString(570360120), "|", "\n"), 1001, 1014);
                return;
            }

            if(screen == -8) {
                showMessage(replaceAll(getString(570360131), "|", "\n"), 1001, 1014);
                return;
            }

            if(screen == -7) {
                String[] args = {String.valueOf(demoPlaysLeft), String.valueOf(0)};
                showMessage(formatString(replaceAll(getString(570360126), "|", "\n"), args), -2, 1012);
                return;
            }

            if(screen == -5) {
                String text = replaceAll(getString(570360119), "|", "\n");
                showMessage(formatString(text, new String[]{demoUrl}), -2, 1014);
                return;
            }

            if(screen == -10) {
                String[] args = {String.valueOf(demoPlaysLeft)};
                showMessage(formatString(getString(570360145), args), -2, 1020);
                return;
            }

            if(screen == -11) {
                showMessage(getString(570360148), -2, 1017);
                // After the message is shown, screen -11 also resets state.
                resetState(true);
            }

            return;
        }

        if(currentScreen == 1) {
            upsellLabel = getString(570360165);
        }

        // def[0] is the screen type: 0 is a text box, 1 a menu, 3 the splash with loading, 4 a
        // full-screen image. def[5] and def[3] are the soft-key labels.
        screenType = getMenuDef(currentScreen)[0];
        int[] def = getMenuDef(currentScreen);
        if(def[0] == 0) {
            if(messageBoxId == -1) {
                messageBoxId = allocateBoxId();
            }

            messageScreenDef = def;
            showHeader = true;
            int boxId = messageBoxId;
            layoutBox(boxId);
            String text;
            if(def[1] == 570360231) {
                text = formatString(getString(570360231),
                        new String[]{"Call of Duty: World at War".toUpperCase(), versionName, getString(570360128), getString(570360121),
                        getString(570360122), ""});
            } else {
                text = getString(def[1]);
            }

            layoutText(text, boxId, false, false);
            setSoftKeys(def[5], def[3]);
        } else if(def[0] == 1) {
            currentMenu = def;
            int entryCount = def[6];
            optionCount = 0;
            // Saved progress plus one, capped at 5, gates items above 2000. Progress 2 gives a limit
            // of 3, so 2001 to 2003 appear. With no save (-1) the limit is 0 and none appear.
            int progressLimit = readSavedProgress() + 1;
            if(progressLimit == 6) {
                progressLimit--;
            }

            for(int entry = 0; entry < entryCount; entry++) {
                // Menu entries are label/item pairs starting at def[7], and def[6] holds their count.
                int defIndex = 7 + (entry << 1);
                int labelId = def[defIndex];
                int itemId = def[defIndex + 1];
                // -4 is never listed. featureFlags[2] switches between hiding 1016 (and capping
                // cheatMenus[9] to demoPlayLimit) and hiding 1017 and 1018. 1019 needs
                // featureFlags[0].
                if(itemId != -4
                        && (featureFlags[2] ? (currentMenu != cheatMenus[9] || entry < demoPlayLimit) && itemId != 1016 : itemId != 1017 && itemId != 1018)
                        && (featureFlags[0] || itemId != 1019) && (itemId <= 2000 || itemId - 2000 <= progressLimit) && (itemId != -4 || featureFlags[0])) {
                            // Sound and vibration items show a label for their current on/off state.
                            if(itemId == 1004) {
                                labelId = vibrateOn ? 570360153 : 570360154;
                            } else if(itemId == 1003) {
                                labelId = soundEnabled ? 570360151 : 570360152;
                            }

                            optionIds[optionCount] = itemId;
                            optionLabels[optionCount] = getString(labelId);
                            font.stringWidth(optionLabels[optionCount]);
                            optionCount++;
                        }
            }

            showHeader = true;
            int rowHeight = itemHeight;
            int spacing = rowHeight / 2;
            int boxId = menuBoxId;
            layoutBox(boxId);
            int available = boxHeight[boxId];
            int totalHeight;
            // Rows plus gaps with no trailing gap: 4 items, row 12 and gap 6 give 4 * 18 - 6 = 66.
            if((totalHeight = optionCount * (rowHeight + spacing) - spacing) <= boxHeight[boxId]) {
                visibleItemCount = optionCount;
            } else {
                // Leave room for the scroll arrows
                int arrowSpace = (arrowSprite.getHeight() << 1) + arrowSprite.getHeight() / 2;
                totalHeight = (visibleItemCount = (available - arrowSpace) / (rowHeight + spacing)) * (rowHeight + spacing) - spacing + arrowSpace;
            }

            // The menu block is centred vertically in the box.
            menuTop = boxY[boxId] + (boxHeight[boxId] - totalHeight) / 2;
            menuClock = 0;
            firstVisibleItem = 0;
            selectedItem = 0;
            setSoftKeys(def[5], def[3]);
        } else if(def[0] == 3) {
            splashSprite = new GameEngine(loadResourceData(570556834));
            splashStage = 2;
            // Shift binds looser than minus, so this is (screen - sprite) / 2, which centres the
            // sprite.
            splashX = screenWidth - splashSprite.getWidth() >> 1;
            splashY = screenHeight - splashSprite.getHeight() >> 1;
            // The decoded sprite holds the image, so the cached bytes are released.
            removeCachedResource(570556834);
            startLoadingAnimation();
            setSplashTime(0);
            playSound(184549798, false);
        } else if(screenType == 4) {
            imageScreenDef = def;
            setSoftKeys(0, 0);
            screenImageSprite = new GameEngine(getResource(def[1]));
            removeCachedResource(def[1]);
            showHeader = false;
        }

        // Restores the saved position only when something was saved; -1 means nothing to restore.
        if((currentScreen == 2 || currentScreen == 1) && savedSelectedItem != -1 && savedFirstVisible != -1) {
            selectedItem = savedSelectedItem;
            firstVisibleItem = savedFirstVisible;
        }
    }

    private static String selectOption(int optionId) {
        lastOptionId = optionId;
        return getOptionLabel(optionId);
    }

    private static String getOptionLabel(int optionId) {
        int labelId;
        if(optionId == 1003) {
            labelId = soundEnabled ? 570360151 : 570360152;
        } else {
            if(optionId != 1004) {
                return null;
            }

            labelId = vibrateOn ? 570360153 : 570360154;
        }

        return getString(labelId);
    }

    private static void startPlay() {
        // With no saved progress the game goes to state 7 with currentLevel 0. Otherwise menu
        // screen 9, the level list, comes next.
        if(readSavedProgress() == -1) {
            currentLevel = 0;
            changeState(7);
            return;
        }

        nextScreen = 9;
        releaseScreenImage();
    }

    private static void releaseScreenImage() {
        // Only an image screen (type 4) drops its sprite.
        if(screenType != 3 && screenType != 1 && screenType != 0 && screenType == 4) {
            showHeader = true;
            screenImageSprite = null;
        }
    }

    // Swaps the second array with the bytes of the first one starting at offset 41
    private static void swapBytes(byte[] target, byte[] values) {
        // target must have at least 41 + values.length bytes.
        for(int i = 0; i < values.length; i++) {
            byte saved = target[i + 41];
            target[i + 41] = values[i];
            values[i] = saved;
        }
    }

    private static int readSavedProgress() {
        byte[] record;
        if((record = loadRecord(1, 1)) == null) {
            return -1;
        }

        // Progress is the first byte of record 1. -1 means no record exists.
        return record[0];
    }

    private static void paintBanner(Graphics g, char[] text) {
        g.setColor(0);
        // Black bars cover the top and bottom thirds of the screen.
        g.fillRect(0, 0, screenWidth, screenHeight / 3);
        g.fillRect(0, screenHeight - screenHeight / 3, screenWidth, screenHeight / 3);
        textRenderer.drawChars(g, bannerText, screenWidth >> 1, screenHeight / 3 - textRenderer.getHeight() - 2);
        textRenderer.drawChars(g, text, screenWidth >> 1, screenHeight - screenHeight / 3 + 2);
    }

    /**
     * Restarts the splash clock that updateIntro reads, so each splash waits its full time.
     */
    private static void setSplashTime(int value) {
        splashTime = value;
    }

    private static void startLoadingAnimation() {
        loadingTextDirty = true;
        loadingRevealTicks = 0;
        if(loadingText == null) {
            loadingText = getString(570360125);
        }

        // The base leaves out the last three characters of the loading text.
        loadingCharsShown = loadingText.length() - 3;
    }

    private static int getSoftKeyLabel(int action) {
        // Actions of 1000 and up, except 1001, get one label. All others, including negatives, get
        // the other.
        if(action != 1001 && action >= 1000) {
            return 570360155;
        }

        return 570360156;
    }

    private static void showMessage(String text, int rightAction, int leftAction) {
        if(messageBoxId == -1) {
            messageBoxId = allocateBoxId();
        }

        // Same layout as a menu-table text box: type 0, right action in [2] and left action in [4].
        messageScreenDef = new int[]{0, -1, rightAction, -1, leftAction, -1};
        showHeader = true;
        int boxId = messageBoxId;
        layoutBox(boxId);
        layoutText(text, boxId, false, false);
        setSoftKeys(getSoftKeyLabel(leftAction), getSoftKeyLabel(rightAction));
    }

    private static int allocateBoxId() {
        // Box ids are handed out in sequence and never reused, so the box arrays must be large
        // enough for every allocation.
        int id = nextBoxId;
        nextBoxId++;
        return id;
    }

    private static void copyBox(int from, int to) {
        boxX[to] = boxX[from];
        boxY[to] = boxY[from];
        boxWidth[to] = boxWidth[from];
        boxHeight[to] = boxHeight[from];
    }

    private static void offsetBoxY(int id, int delta) {
        boxY[id] += delta;
    }

    private static void growBoxHeight(int id, int delta) {
        boxHeight[id] += delta;
    }

    private static void setLanguage(String code) {
        languageIndex = 0;
        // "multi" sets index -1. An unknown code falls back to language 0.
        if(!"multi".equals(code)) {
            for(int i = 0; i < languages.length; i++) {
                if(languages[i].equals(code)) {
                    languageIndex = i;
                    break;
                }
            }
        } else {
            languageIndex = -1;
        }

        // The cache is cleared because language strings resolve through languageIndex, so old
        // entries would belong to the previous language.
        resourceCache.clear();
    }

    private static byte[] getResource(int id) {
        // Alias ids are redirected through the alias table
        if((id & 0x1f000000) == 100663296) {
            id = resourceAliases[id & 0x7fff];
        }

        byte[] data = null;
        Integer key = new Integer(id);
        Object cached;
        // The cache can hold a decoded String under the same key (put there by getString), so only a
        // byte[] counts as a hit here.
        if((cached = resourceCache.get(key)) instanceof byte[]) {
            data = (byte[]) cached;
        }

        DataInputStream stream;
        if(data == null && (stream = openResourceStream(id)) != null) {
            try {
                // A pack entry was already read into lastPackData, so the stream is closed and that
                // array is used directly.
                if(lastPackData != null) {
                    data = lastPackData;
                    stream.close();
                } else if(streamLength >= 0) {
                    data = readBytes(stream, streamLength);
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int read;
                    while((read = stream.read(readBuffer)) != -1) {
                        out.write(readBuffer, 0, read);
                    }

                    data = out.toByteArray();
                    out.close();
                    stream.close();
                }

                if(data != null) {
                    resourceCache.put(key, data);
                }
            } catch (IOException e) {
            }
        }

        // With noCache set, every entry is dropped after use, so each call loads it again.
        if(noCache) {
            resourceCache.remove(key);
        }

        return data;
    }

    public static DataInputStream openResourceStream(int id) {
        if((id & 0x1f000000) == 100663296) {
            id = resourceAliases[id & 0x7fff];
        }

        // These are reset on every call. A streamLength of -1 tells getResource the length is
        // unknown and it must read to end of stream.
        streamLength = -1;
        lastPackData = null;
        try {
            Integer key = new Integer(id);
            byte[] cached = null;
            // Ids whose 0x1f000000 field equals 16777216 always skip the cache lookup here.
            if((id & 0x1f000000) != 16777216) {
                cached = (byte[]) resourceCache.get(key);
            }

            if(noCache) {
                resourceCache.remove(key);
            }

            if(cached != null) {
                streamLength = cached.length;
                return new DataInputStream(new ByteArrayInputStream(cached));
            }

            // Entries inside a pack file: bits 16-23 hold the pack, the low bits the entry
            if((id & 0x20000000) != 0) {
                // Pack number 255 is not a real pack: it stands for the current language's pack,
                // looked up through languageIndex.
                int pack = id >>> 16 & 0xff;
                int entry = id & 0x7fff;
                if(pack == 255) {
                    pack = languagePacks[languageIndex] & 0x7fff;
                }

                // Only one pack stream is open at a time, so reading from another pack closes the
                // current one and reopens.
                if(pack != packId) {
                    openPack(pack);
                }

                int index;
                // Stored ids also carry the pack number and the 0x20000000 bit (set in openPack), so
                // only the low 15 bits are compared.
                for(index = 0; index < packEntryIds.length && (packEntryIds[index] & 0x7fff) != entry; index++) {
                }

                // An entry's size is the gap to the next offset. The table holds count + 1 offsets, so
                // the last entry ends at the closing offset. Offsets 10 and 40 give a 30-byte entry.
                int offset = packEntryOffsets[index];
                int size = packEntryOffsets[index + 1] - offset;
                // The pack stream only moves forward, so an entry behind the current position forces a
                // reopen, which resets packPosition to the end of the header.
                if(offset < packPosition) {
                    openPack(pack);
                }

                int skip;
                if((skip = offset - packPosition) > 0) {
                    packStream.skip(skip);
                }

                // The bytes are kept in lastPackData so getResource can take them without reading the
                // returned stream again.
                lastPackData = readBytes(packStream, size);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(lastPackData));
                // packPosition has to match the bytes actually consumed from the pack, or the next
                // skip lands on the wrong entry.
                packPosition += skip + size;
                return stream;
            }

            // Everything else is a class-path file named "/" plus the low 15 bits in hex; low bits
            // 0x1a3 give "/1a3".
            String path = new StringBuffer().append("/").append(Integer.toHexString(id & 0x7fff)).toString();
            InputStream in;
            if((in = path.getClass().getResourceAsStream(path)) == null) {
                return null;
            }

            return new DataInputStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static void openPack(int id) {
        try {
            if(packStream != null) {
                packStream.close();
            }

            packId = id & 0x7fff;
            packStream = openResourceStream(packId);
            int header = packStream.readUnsignedShort();
            boolean sequentialIds = (header & 0x8000) != 0;
            boolean wideOffsets = (header & 0x4000) != 0;
            int count = packStream.readUnsignedShort();
            packEntryIds = new int[count];
            packEntryOffsets = new int[count + 1];
            // Header size without ids: 2 bytes of flags, 2 of count, 2 per narrow offset and 4 for
            // the closing offset. Three narrow entries give 4 + 6 + 4 = 14.
            packPosition = 4 + (count << 1) + 4;
            if(wideOffsets) {
                // Wide offsets are 4 bytes each, which adds 2 more bytes per entry.
                packPosition += count << 1;
            }

            int firstId = 0;
            // With sequential ids only the first id is stored, and entry i gets firstId + i.
            if(sequentialIds) {
                firstId = packStream.readUnsignedShort();
                packPosition += 2;
            }

            for(int i = 0; i < count; i++) {
                if(sequentialIds) {
                    packEntryIds[i] = firstId + i;
                } else {
                    packEntryIds[i] = packStream.readUnsignedShort();
                    packPosition += 2;
                }

                // Pack number and pack bit are ORed in here, which is why lookups mask with 0x7fff.
                packEntryIds[i] |= packId << 16 | 0x20000000;
                packEntryOffsets[i] = wideOffsets ? packStream.readInt() : packStream.readUnsignedShort();
            }

            // The closing offset is always 4 bytes, even when entry offsets are 2.
            packEntryOffsets[count] = packStream.readInt();
            return;
        } catch (IOException e) {
            return;
        }
    }

    private static String getString(int id) {
        // With showStringIds set, strings from the language pack (pack 255) display as their numeric
        // id.
        if(showStringIds && (id & 0x20000000) != 0 && (id >> 16 & 0xff) == 255) {
            return String.valueOf(id);
        }

        // Ids 0 and 32767 mean "no string" and give null.
        if(id != 0 && id != 32767) {
            try {
                Integer key = new Integer(id);
                Object cached;
                if((cached = resourceCache.get(key)) instanceof String) {
                    return (String) cached;
                }

                byte[] data;
                if((data = (byte[]) cached) == null) {
                    data = getResource(id);
                }

                // Strings are decoded as UTF-8, and the decoded String then replaces the bytes in the
                // cache under the same key.
                String text = new String(data, "UTF-8");
                if(noCache) {
                    resourceCache.remove(key);
                } else {
                    resourceCache.put(key, text);
                }

                return text;
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * The stream holds an unsigned-short count followed by that many ints. On IOException the
     * result is a one-element array holding the id itself.
     */
    private static int[] readIntTable(int id) {
        try {
            DataInputStream stream;
            int[] values = new int[(stream = openResourceStream(id)).readUnsignedShort()];
            for(int i = 0; i < values.length; i++) {
                values[i] = stream.readInt();
            }

            stream.close();
            return values;
        } catch (IOException e) {
            return new int[]{id};
        }
    }

    private static byte[][] loadResources(int[] ids) {
        byte[][] data = new byte[ids.length][];
        loadIndex = 0;
        while(loadIndex < ids.length) {
            // While loadPaused is set, the loader polls every 100 ms instead of reading.
            while(loadPaused) {
                long delay = 100L;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
            }

            data[loadIndex] = getResource(ids[loadIndex]);
            // Yields on indices 0, 5, 10 and so on, so other threads get time during long loads.
            if(loadIndex % 5 == 0) {
                Thread.yield();
            }

            loadIndex++;
        }

        return data;
    }

    private static void removeCachedResource(int id) {
        resourceCache.remove(new Integer(id));
    }

    private static void loadDataTables() {
        // Runs only once: groupLoaded is assigned near the end, so a failure before that leaves it
        // null and the next call reads again.
        if(groupLoaded != null) {
            return;
        }

        try {
            DataInputStream stream = openResourceStream(50332074);
            // The stream already holds the data, so the cached copy is dropped.
            removeCachedResource(50332074);
            masks = new byte[3][];
            // Record layout: three length-prefixed masks, three sprite-id group sizes, 165 sprites
            // (short id, byte mask index or -1), 236 tiles (short sprite index, byte transform, byte
            // unused), 22 rectangles (int colour, short width, short height, byte kind), then one
            // group of key/value short pairs.
            for(int i = 0; i < 3; i++) {
                masks[i] = new byte[stream.readShort()];
                stream.read(masks[i]);
            }

            spriteGroupSizes = new short[3];
            for(int i = 0; i < 3; i++) {
                spriteGroupSizes[i] = stream.readShort();
            }

            spriteIds = new short[165];
            maskIndices = new byte[165];
            sprites = new GameEngine[165];
            for(int i = 0; i < 165; i++) {
                spriteIds[i] = stream.readShort();
                maskIndices[i] = stream.readByte();
            }

            entryIndices = new short[236];
            tileTransforms = new byte[236];
            tileSpareBytes = new byte[236];
            for(int i = 0; i < 236; i++) {
                entryIndices[i] = stream.readShort();
                tileTransforms[i] = stream.readByte();
                tileSpareBytes[i] = stream.readByte();
            }

            rectColors = new int[22];
            rectWidths = new short[22];
            rectHeights = new short[22];
            rectKinds = new byte[22];
            for(int i = 0; i < 22; i++) {
                rectColors[i] = stream.readInt();
                rectWidths[i] = stream.readShort();
                rectHeights[i] = stream.readShort();
                rectKinds[i] = stream.readByte();
            }

            groupSizes = new short[1];
            groupKeys = new short[1][];
            groupValues = new short[1][];
            for(short group = 0; group < 1; group++) {
                short size = stream.readShort();
                groupSizes[group] = size;
                groupKeys[group] = new short[size];
                groupValues[group] = new short[size];
                for(int i = 0; i < size; i++) {
                    groupKeys[group][i] = stream.readShort();
                    groupValues[group][i] = stream.readShort();
                }
            }

            groupLoaded = new boolean[7];
            groupFrameCounts = new short[7];
            frameLengths = new byte[7][];
            frameIds = new short[7][][];
            framePositions = new int[7][][];
            groupAnimCounts = new short[7];
            animLengths = new short[7][];
            animFrames = new short[7][][];
            animDurations = new int[7][][];
            groupSetCounts = new byte[7];
            setLoaded = new boolean[7][];
            setBits = new byte[7][][];
            setTypes = new byte[7][];
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void preloadSprites() {
        loading = true;
        for (int queued = 0; queued < loadQueueSize; queued++) {
            byte group = loadQueue[queued << 1];
            byte set = loadQueue[(queued << 1) + 1];
            try {
                if (!groupLoaded[group]) {
                    groupLoaded[group] = true;
                    DataInputStream stream = openResourceStream(group + 50332075);
                    removeCachedResource(group + 50332075);
                    short frameCount = stream.readShort();
                    groupFrameCounts[group] = frameCount;
                    frameLengths[group] = new byte[frameCount];
                    frameIds[group] = new short[frameCount][];
                    framePositions[group] = new int[frameCount][];
                    for (int frame = 0; frame < frameCount; frame++) {
                        byte partCount = stream.readByte();
                        frameLengths[group][frame] = partCount;
                        framePositions[group][frame] = new int[partCount];
                        frameIds[group][frame] = new short[partCount];
                        for (int part = 0; part < partCount; part++) {
                            frameIds[group][frame][part] = stream.readShort();
                            // first short in the high half, second in the low half
                            framePositions[group][frame][part] = stream.readShort() << 16 | 0xffff & stream.readShort();
                        }
                    }
                    short animCount = stream.readShort();
                    groupAnimCounts[group] = animCount;
                    animLengths[group] = new short[animCount];
                    animFrames[group] = new short[animCount][];
                    animDurations[group] = new int[animCount][];
                    for (int anim = 0; anim < animCount; anim++) {
                        byte stepCount = stream.readByte();
                        animLengths[group][anim] = stepCount;
                        animFrames[group][anim] = new short[stepCount];
                        animDurations[group][anim] = new int[stepCount];
                        for (int step = 0; step < stepCount; step++) {
                            animFrames[group][anim][step] = stream.readShort();
                            animDurations[group][anim][step] = 10 * stream.readShort();
                        }
                    }
                    byte setCount = stream.readByte();
                    groupSetCounts[group] = setCount;
                    setLoaded[group] = new boolean[setCount];
                    setBits[group] = new byte[setCount][];
                    setTypes[group] = new byte[setCount];
                    for (int setIndex = 0; setIndex < setCount; setIndex++) {
                        byte[][] groupBits = setBits[group];
                        int bitCount = stream.readUnsignedShort();
                        // bit count, set count, then the bits themselves
                        byte[] bits = new byte[bitCount + 4];
                        writeShort(bits, 0, (short) bitCount);
                        stream.readFully(bits, 2, 2 + (bitCount + 7) / 8);
                        groupBits[setIndex] = bits;
                        setTypes[group][setIndex] = stream.readByte();
                    }
                    stream.close();
                    try {
                        Thread.yield();
                    } catch (Exception ignored) {}
                }
            } catch (Exception ignored) {}
            if (!setLoaded[group][set]) {
                setLoaded[group][set] = true;
                byte[] needed = new byte[19];
                writeShort(needed, 0, (short) 120);
                int[] resourceIds = null;
                int processed = 0;
                // first pass collects the needed resources, second pass loads them
                for (int pass = 0; pass < 2; pass++) {
                    for (int index = 0; index < 236; index++) {
                        if (isBitSet(setBits[group][set], index)) {
                            if (processed % 15 == 0) {
                                try {
                                    Thread.yield();
                                } catch (Exception ignored) {}
                            }
                            processed++;
                            short bitIndex = spriteIds[entryIndices[index]];
                            GameEngine entry = getTileImage(index, true);
                            byte transform = tileTransforms[index];
                            if ((entry.sizeAndFlags & 1 << transform + 24) == 0) {
                                if (pass == 0) {
                                    if (entry.image == null) {
                                        int added = 0;
                                        int byteIndex = 4 + bitIndex / 8;
                                        byte oldByte = needed[byteIndex];
                                        if (!isBitSet(needed, bitIndex)) {
                                            needed[byteIndex] = (byte) (oldByte | 1 << bitIndex % 8);
                                            added = 1;
                                        }
                                        writeShort(needed, 2, (short) (readBitCount(needed) + added));
                                    } else {
                                        entry.loadImage(null, transform);
                                    }
                                } else {
                                    byte[] data = loadResourceData(toResourceId(bitIndex));
                                    if (maskIndices[entryIndices[index]] != -1) {
                                        swapBytes(data, masks[maskIndices[entryIndices[index]]]);
                                    }
                                    entry.loadImage(data, transform);
                                    if (maskIndices[entryIndices[index]] != -1) {
                                        swapBytes(data, masks[maskIndices[entryIndices[index]]]);
                                    }
                                }
                            }
                        }
                    }
                    if (pass == 0) {
                        resourceIds = new int[readBitCount(needed)];
                        int count = 0;
                        for (int bit = 0; bit < 120; bit++) {
                            if (isBitSet(needed, bit)) {
                                resourceIds[count++] = toResourceId(bit);
                            }
                        }
                        loadResources(resourceIds);
                    } else {
                        for (int i = 0; i < resourceIds.length; i++) {
                            if ((resourceIds[i] & 0x40000000) == 0) {
                                removeCachedResource(resourceIds[i]);
                            }
                        }
                    }
                }
            }
            System.gc();
        }
        loadQueueSize = 0;
        loading = false;
    }

    private static void queueSpriteSet(int group, int set) {
        loadQueue[loadQueueSize << 1] = (byte) group;
        loadQueue[(loadQueueSize << 1) + 1] = (byte) set;
        loadQueueSize++;
    }

    static boolean isTile(int index) {
        return index < 236;
    }

    static boolean isUnfilledRect(int index) {
        return index >= 236 && rectColors[index - 236] == -1;
    }

    static GameEngine getTileImage(int index, boolean create) {
        GameEngine entry = sprites[entryIndices[index]];
        if (create && entry == null) {
            entry = new GameEngine();
            sprites[entryIndices[index]] = entry;
        }
        return entry;
    }

    static byte getTileTransform(int index) {
        return tileTransforms[index];
    }

    private static int toResourceId(int index) {
        int group = 0;
        for (int rest = index; rest >= spriteGroupSizes[group]; rest -= spriteGroupSizes[group], group++) {}
        return 571015602 + (group << 16) + index;
    }

    private static int allocAnimationId() {
        for (int slot = 0; slot < 100; slot++) {
            if (animationInUse[slot] == 0) {
                animationInUse[slot] = 1;
                return slot + 1;
            }
        }
        return -1;
    }

    private static void setAnimationSpriteSet(int animationId, int group, int set) {
        animations[animationId - 1].setSpriteGroup(group, set);
    }

    private static boolean findShotMarker(int unused, int animationId) {
        markerKind = 2;
        return animations[animationId - 1].findMarker();
    }

    private static int boxLeft(int animationId) {
        return animations[animationId - 1].frameBounds[0];
    }

    private static int boxTop(int animationId) {
        return animations[animationId - 1].frameBounds[1];
    }

    private static int boxRight(int animationId) {
        return animations[animationId - 1].frameBounds[2];
    }

    private static int boxBottom(int animationId) {
        return animations[animationId - 1].frameBounds[3];
    }

    private static int[] newFrameBox(int animationId) {
        SpriteAnimation animation = animations[animationId - 1];
        return new int[]{animation.frameBounds[0] << 10, animation.frameBounds[1] << 10, animation.frameBounds[2] << 10, animation.frameBounds[3] << 10};
    }

    private static void readFrameBox(int animationId, int[] out) {
        SpriteAnimation animation = animations[animationId - 1];
        out[0] = animation.frameBounds[0] << 10;
        out[1] = animation.frameBounds[1] << 10;
        out[2] = animation.frameBounds[2] << 10;
        out[3] = animation.frameBounds[3] << 10;
    }

    private static void setMenuSelection(int selected, int firstVisible) {
        firstVisibleItem = firstVisible;
        selectedItem = selected;
    }

    private static void resetMenuLayout() {
        visibleItemCount = -1;
        menuTop = -1;
    }

    private static void refreshOptionLabels() {
        for (int option = 0; option < optionCount; option++) {
            String label;
            if ((label = getOptionLabel(optionIds[option])) != null) {
                optionLabels[option] = label;
            }
        }
    }

    private static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (enabled) {
            vibrateOn = false;
        }
        saveSettings();
    }

    public static int combineTransform(int transform, int other) {
        return other ^ (transform & 4 | transform << (other >> 2) & 2 | transform >> (other >> 2) & 1);
    }

    private static void openMenuScreen(int screenId) {
        showScreen(screenId);
        screenActive = true;
        keyState = 0;
        if (appState >= 100) {
            appState = 8;
            return;
        }
        appState = 6;
    }

    private static void changeState(int newState) {
        switch (newState) {
            case 6:
            case 15:
            case 17:
                resetState(true);
                loadHeaderSprite();
                preloadSprites();
                initMenus();
                if (newState == 15) {
                    showScreen(-8);
                } else {
                    showScreen(1);
                }
                preloadSound(184549796);
                playSound(184549796, false);
                screenActive = true;
                break;
            case 8:
                if (dialogOpen) {
                    int[] saved;
                    (saved = savedTextState)[0] = textId;
                    saved[1] = firstLine;
                    saved[2] = textLeft;
                    saved[3] = textTop;
                    saved[4] = textProgress;
                    saved[5] = textEnd;
                    saved[7] = visibleLines;
                    saved[6] = textComplete ? 1 : 0;
                    saved[8] = 1;
                }
                resetMenuLayout();
                showScreen(2);
                screenActive = true;
                keyState = 0;
                break;
            case 9:
                screenActive = false;
                newState = 102;
                keyState = 0;
                showIntroMessage();
                if (dialogOpen) {
                    showDialogText(dialogTextIds[dialogIndex], true);
                }
                break;
            case 10:
                screenActive = false;
                newState = 105;
                break;
            case 12:
                showScreen(0);
                screenActive = true;
                break;
            default:
                break;
        }
        if (newState >= 100) {
            int target = newState;
            pauseRequested = false;
            switch (target) {
                case 100:
                    bannerText = getString(570360162).toCharArray();
                    failedBannerChars = getString(570360164).toCharArray();
                    completeBannerChars = getString(570360163).toCharArray();
                    break;
                case 101:
                    levelLoading = true;
                    startLoadingAnimation();
                    startWorker(6);
                    break;
                case 103:
                    openMenuScreen(12);
                    break;
                case 104:
                    if (!featureFlags[2] && currentLevel > readSavedProgress()) {
                        saveRecord(1, 1, new byte[]{(byte) currentLevel});
                    }
                    if (currentLevel == 5) {
                        openMenuScreen(15);
                        playSound(184549680, false);
                        break;
                    }
                    openMenuScreen(13);
                    break;
                case 105:
                    resetState(false);
                    break;
                case 106:
                    resetState(true);
                    break;
                case 108:
                case 109:
                    blinkTimer = 2000;
                    break;
                default:
                    break;
            }
        } else {
            switch (newState) {
                case 5:
                    startWorker(0);
                    break;
                case 7:
                    keysPressed = 0;
                    screenActive = false;
                    break;
                case 16:
                    titleLogoSprite = new GameEngine(getResource(570556712));
                    titlePromptText = getString(570360141);
                    if (featureFlags[2]) {
                        titleSubtitleText = getString(570360142);
                    }
                    break;
                case 17:
                    showScreen(-11);
                    screenActive = true;
                    break;
                default:
                    break;
            }
            needsLayout = true;
        }
        appState = newState;
    }

    public static void initGame() {
        long delay = 20L;
        try {
            Thread.sleep(delay);
        } catch (InterruptedException ignored) {}
        noCache = false;
        int[] resourceIds = readIntTable(621543839);
        loadResources(resourceIds);
        DataInputStream stream = openResourceStream(50332067);
        slotTable = new short[1600];
        drawOrder = new short[200];
        slotOfActor = new short[200];
        componentPeriods = new short[17];
        componentTimers = new short[17];
        componentStates = new byte[17];
        rangeStarts = new short[19];
        componentSizes = new byte[36];
        rangeStarts[1] = (short) (rangeStarts[0] + 5);
        componentSizes[0] = 1;
        componentSizes[18] = 1;
        componentPeriods[0] = (short) componentPeriod0;
        componentBlockTotal += 5;
        rangeStarts[2] = (short) (rangeStarts[1] + 40);
        componentSizes[1] = 5;
        componentSizes[19] = 5;
        componentPeriods[1] = 1;
        componentBlockTotal += 8;
        rangeStarts[3] = (short) (rangeStarts[2] + 100);
        componentSizes[2] = 1;
        componentSizes[20] = 1;
        componentPeriods[2] = (short) componentPeriod2;
        componentBlockTotal += 100;
        rangeStarts[4] = (short) (rangeStarts[3] + 150);
        componentSizes[3] = 3;
        componentSizes[21] = 2;
        componentPeriods[3] = (short) componentPeriod3;
        componentBlockTotal += 50;
        rangeStarts[5] = (short) (rangeStarts[4] + 350);
        componentSizes[4] = 7;
        componentSizes[22] = 5;
        componentPeriods[4] = (short) componentPeriod4;
        componentBlockTotal += 50;
        rangeStarts[6] = (short) (rangeStarts[5] + 700);
        componentSizes[5] = 7;
        componentSizes[23] = 4;
        componentPeriods[5] = (short) componentPeriod5;
        componentBlockTotal += 100;
        rangeStarts[7] = (short) (rangeStarts[6] + 300);
        componentSizes[6] = 6;
        componentSizes[24] = 5;
        componentPeriods[6] = (short) componentPeriod6;
        componentBlockTotal += 50;
        rangeStarts[8] = (short) (rangeStarts[7] + 500);
        componentSizes[7] = 5;
        componentSizes[25] = 5;
        componentPeriods[7] = (short) componentPeriod7;
        componentBlockTotal += 100;
        rangeStarts[9] = (short) (rangeStarts[8] + 500);
        componentSizes[8] = 10;
        componentSizes[26] = 4;
        componentPeriods[8] = (short) componentPeriod8;
        componentBlockTotal += 50;
        rangeStarts[10] = (short) (rangeStarts[9] + 500);
        componentSizes[9] = 5;
        componentSizes[27] = 4;
        componentPeriods[9] = (short) componentPeriod9;
        componentBlockTotal += 100;
        rangeStarts[11] = (short) (rangeStarts[10] + 400);
        componentSizes[10] = 4;
        componentSizes[28] = 4;
        componentPeriods[10] = (short) componentPeriod10;
        componentBlockTotal += 100;
        rangeStarts[12] = (short) (rangeStarts[11] + 400);
        componentSizes[11] = 8;
        componentSizes[29] = 6;
        componentPeriods[11] = (short) componentPeriod11;
        componentBlockTotal += 50;
        rangeStarts[13] = (short) (rangeStarts[12] + 200);
        componentSizes[12] = 2;
        componentSizes[30] = 2;
        componentPeriods[12] = 1;
        componentBlockTotal += 100;
        rangeStarts[14] = (short) (rangeStarts[13] + 500);
        componentSizes[13] = 10;
        componentSizes[31] = 6;
        componentPeriods[13] = (short) componentPeriod13;
        componentBlockTotal += 50;
        rangeStarts[15] = (short) (rangeStarts[14] + 1100);
        componentSizes[14] = 11;
        componentSizes[32] = 8;
        componentPeriods[14] = (short) componentPeriod14;
        componentBlockTotal += 100;
        rangeStarts[16] = (short) (rangeStarts[15] + 250);
        componentSizes[15] = 5;
        componentSizes[33] = 3;
        componentPeriods[15] = (short) componentPeriod15;
        componentBlockTotal += 50;
        rangeStarts[17] = (short) (rangeStarts[16] + 1);
        componentSizes[16] = 1;
        componentSizes[34] = 1;
        componentPeriods[16] = (short) componentPeriod16;
        componentBlockTotal++;
        rangeStarts[18] = (short) (rangeStarts[17] + 600);
        componentSizes[17] = 6;
        componentSizes[35] = 5;
        componentBlockTotal += 100;
        rangeTotal = rangeStarts[18];
        animationInUse = new byte[160];
        animations = new SpriteAnimation[160];
        for (int slot = 0; slot < 160; slot++) {
            animations[slot] = new SpriteAnimation();
            animations[slot].done = true;
        }
        Actor.init();
        try {
            short tableCount = stream.readShort();
            short listCount = stream.readShort();
            short mapCount = stream.readShort();
            short linkCount = stream.readShort();
            short indexCount = stream.readShort();
            typeTable = new short[tableCount];
            typeScripts = new short[tableCount];
            for (int n = 0; n < tableCount; n++) {
                typeTable[n] = stream.readShort();
                typeScripts[n] = stream.readShort();
            }
            scriptOffsets = new short[listCount];
            for (int n = 0; n < listCount; n++) {
                scriptOffsets[n] = stream.readShort();
            }
            scriptEvents = new short[mapCount];
            eventActionOffsets = new short[mapCount];
            for (int n = 0; n < mapCount; n++) {
                scriptEvents[n] = stream.readShort();
                eventActionOffsets[n] = stream.readShort();
            }
            actionProperties = new short[linkCount];
            actionValues = new short[linkCount];
            for (int n = 0; n < linkCount; n++) {
                actionProperties[n] = stream.readShort();
                actionValues[n] = stream.readShort();
            }
            propertyTargets = new short[indexCount];
            for (int n = 0; n < indexCount; n++) {
                propertyTargets[n] = stream.readShort();
            }
        } catch (IOException ignored) {}
        firstActorOfType = new short[typeTable.length];
        resetTables();
        loadDataTables();
    }

    private static void layoutText(String newText, int slot, boolean fixed, boolean option) {
        showScrollArrows = false;
        firstLine = 0;
        textProgress = 0;
        textEnd = 0;
        textComplete = !fixed;
        textLeft = 0;
        textTop = 0;
        textVisible = true;
        atLastLine = false;
        textFixed = fixed;
        textAnimating = false;
        textActive = true;
        textString = newText;
        copyBox(slot, textBoxId);
        copyBox(slot, frameBoxId);
        int lineCount;
        int textHeight = (lineCount = (wrappedLines = font.wrap(newText, boxWidth[textBoxId]))[1].length) * font.getHeight();
        if (!fixed && textHeight > lineCount) {
            if (boxHeight[textBoxId] <= 0) {
                boxHeight[textBoxId] = textHeight;
            } else {
                int border = arrowSprite.getHeight();
                showScrollArrows = true;
                offsetBoxY(textBoxId, border);
                growBoxHeight(textBoxId, -border << 1);
            }
        }
        visibleLines = Math.min(lineCount, boxHeight[textBoxId] / font.getHeight());
        if (fixed) {
            int shownHeight = visibleLines * font.getHeight();
            if (shownHeight < boxHeight[textBoxId]) {
                // center the text vertically in its slot
                int gap = boxHeight[textBoxId] - shownHeight;
                offsetBoxY(textBoxId, gap / 2);
                growBoxHeight(textBoxId, -gap);
                offsetBoxY(frameBoxId, gap / 2);
                growBoxHeight(frameBoxId, -gap);
            }
        }
    }

    private static void updateTextScroll() {
        int lineCount;
        int lastShown = Math.min((lineCount = wrappedLines[2].length) - 1, firstLine + visibleLines - 1);
        int end = wrappedLines[1][lastShown] + wrappedLines[2][lastShown];
        textEnd = end;
        atLastLine = lastShown >= lineCount - 1;
        boolean advance = wasKeyPressed(16) || (introShowing && wasKeyPressed(4194304));
        if (!textComplete && advance) {
            if (atLastLine) {
                textComplete = true;
            } else {
                int total = wrappedLines[2].length;
                int next;
                // skip lines that hold only a line break
                for (next = firstLine + visibleLines; next < total - 1 && wrappedLines[2][next] == '\u0001' && wrappedLines[0][next] == '\n'; next++) {}
                firstLine = next;
                if (next + visibleLines > lineCount) {
                    visibleLines = lineCount - firstLine;
                }
            }
        }
        int total = wrappedLines[1].length;
        boolean up = wasKeyPressed(256);
        boolean down = wasKeyPressed(128);
        if (!textFixed) {
            if (up && firstLine != 0) {
                firstLine--;
                return;
            }
            if (down && firstLine + visibleLines < total) {
                firstLine++;
            }
        }
    }

    /**
     *Draw the text lines
     */
    private static void drawTextLines(Graphics graphics)
    {
        if(!textVisible)
        {
            return;
        }
        int dst_width = screenWidth;
        int dst_height = screenHeight;
        // Row 0 of wrappedLines holds all characters; rows 1 and 2 hold each line's start and
        // length.
        int lineCount = wrappedLines[1].length;
        char chars[] = wrappedLines[0];
        char lineStarts[] = wrappedLines[1];
        char lineLengths[] = wrappedLines[2];
        // In typewriter mode only the first textProgress characters show. Lines starting past
        // that limit get a count of zero or less and are skipped, but their line space is still
        // taken.
        int revealLimit = (textAnimating ? textProgress : -1);
        int top = textTop + boxY[textBoxId];
        // Outside typewriter mode the block is centred vertically. A box height of 60 with three
        // 12-pixel lines gives 12 pixels of top space.
        int topSpace = textAnimating ? 0 : (boxHeight[textBoxId] - visibleLines * font.getHeight()) / 2;
        top += topSpace;
        int left;
        for(int lineNum = 0; lineNum < visibleLines; lineNum++)
        {
            left = textLeft + boxX[textBoxId];
            char start = lineStarts[lineNum + firstLine];
            int count = lineLengths[lineNum + firstLine];
            if(revealLimit > -1 && start + count > revealLimit)
            {
                count = revealLimit - start;
            }
            if(count > 0)
            {
                if(textActive)
                {
                    // Width is measured on the whole line, so a centred line stays in place while its
                    // characters are revealed.
                    int w = font.substringWidth(textString, start, lineLengths[lineNum + firstLine]);
                    left += (boxWidth[textBoxId] - w) / 2;
                }
                font.drawChars(graphics, chars, start, count, left, top, 0, 0, dst_width, dst_height, Graphics.LEFT | Graphics.TOP);
            }
            top += font.getHeight();
        }
        if(showScrollArrows)
        {
            left = textLeft + boxX[frameBoxId];
            left += (boxWidth[frameBoxId] - arrowSprite.getWidth()) / 2;
            // Arrows show only when lines are hidden above or below.
            if(firstLine != 0)
            {
                arrowSprite.draw(graphics, left, textTop + boxY[textBoxId] - arrowSprite.getHeight());
            }
            if(firstLine + visibleLines < lineCount)
            {
                arrowSprite.draw(graphics, left, textTop + boxY[textBoxId] + boxHeight[textBoxId], Graphics.HCENTER);
            }
        }
    }

    /**
     * Turns a flat frame number into an effect index and a frame within that effect. With frame
     * counts 3 and 5, frame 4 gives out[0] = 1 and out[1] = 1. The value 255, or no tileSheets, gives
     * -1 in both. frameIndex must be below the total frame count, and out needs two entries.
     */
    public static void splitTileNumber(int frameIndex, byte[] out)
    {
        if(tileSheets == null || frameIndex == 255)
        {
            out[1] = -1;
            out[0] = -1;
        }
        else
        {
            out[0] = 0;
            while(frameIndex >= tileSheets[out[0]].tileCount)
            {
                frameIndex -= tileSheets[out[0]].tileCount;
                out[0]++;
            }
            out[1] = (byte)frameIndex;
        }
    }

    public static void drawTile(Graphics graphics, short screenX, short screenY, int effectIndex, int frame)
    {
        Effect effect = tileSheets[effectIndex];
        effect.image.drawRegion(graphics, effect.tileTop[frame], effect.width, effect.height, effect.tileTransform[frame], screenX, screenY);
    }

    /**
     * Called repeatedly until it returns true. The first call only reads the header. Each later
     * call loads at most one required frame with its image and returns false. The call that finds
     * nothing left to load clears the flags and returns true. A read failure also returns true,
     * which ends the sequence.
     */
    private static boolean loadTilesetStep(DataInputStream dis)
    {
        try
        {
            if(requiredTileSheets == null)
            {
                tileSheetCount = dis.readByte();
                requiredCount = dis.readByte();
                if(tileSheets == null)
                {
                    tileSheets = new Effect[tileSheetCount];
                }
                // One flag per effect; 1 marks frames whose images must be loaded.
                requiredTileSheets = new byte[tileSheetCount];
                for(int i = 0; i < requiredCount; i++)
                {
                    lastRequiredTileSheet = dis.readByte();
                    requiredTileSheets[lastRequiredTileSheet] = (byte)1;
                }
                return false;
            }
            int i = 0;
            while(i < tileSheetCount)
            {
                if(requiredTileSheets[i] == 0)
                {
                    // Frames that are not required drop their image but keep their metadata.
                    // Missing frames below the last listed index are loaded without an image.
                    if(tileSheets[i] != null && tileSheets[i].image != null)
                        tileSheets[i].image = null;
                    if(tileSheets[i] == null && i < lastRequiredTileSheet)
                        loadTileset(i, false);
                }
                else
                {
                    if(tileSheets[i] == null || tileSheets[i].image == null)
                    {
                        loadTileset(i, true);
                        return false;
                    }
                }
                i++;
            }
            requiredTileSheets = null;
            System.gc();
            return true;
        }
        catch(IOException ioexception)
        {
            return true;
        }
    }

    private static void loadTileset(int i, boolean withImage)
    {
        try
        {
            DataInputStream stream = openResourceStream(i + 587596032);
            Effect effect = new Effect(stream);
            if(withImage)
            {
                effect.image = new GameEngine(getResource(i + 570818833));
                removeCachedResource(i + 570818833);
            }
            tileSheets[i] = effect;
            // cellWidth and cellHeight keep the smallest frame size seen, so here they can only
            // shrink.
            cellWidth = Math.min(cellWidth, effect.width);
            cellHeight = Math.min(cellHeight, effect.height);
            stream.close();
        }
        catch(IOException ioexception)
        {
        }
    }

    /* Accessors for consecutive component storage */
    private static void setHitActor(int base, int value) { Actor.attributes[base + 4] = value; }

    /**
     * Each base is the start of a component's block in Actor.attributes, with fields at fixed
     * offsets. What an offset means depends on the component, so several accessors here share one
     * offset.
     */
    private static void setBoxId(int base, int value) { Actor.attributes[base + 5] = value; }

    private static int  getTouchState(int base) { return Actor.attributes[base + 6]; }

    private static void setTouchState(int base, int value) { Actor.attributes[base + 6] = value; }

    private static void enableAttach(int base) { Actor.attributes[base + 1] = 1; }

    private static void setAttachOffsetX(int base, int value) { Actor.attributes[base + 2] = value; }

    private static void setAttachOffsetY(int base, int value) { Actor.attributes[base + 3] = value; }

    private static void setAttachRotate(int base, int value) { Actor.attributes[base + 4] = value; }

    private static void setAttachParent(int base, int value) { Actor.attributes[base + 5] = value; }

    private static void setPartnerLinked(int base, int value) { Actor.attributes[base + 1] = value; }

    private static void setPartner(int base, int value) { Actor.attributes[base + 3] = value; }

    private static void setPartnerDistance(int base, int value) { Actor.attributes[base + 4] = value; }

    private static int computeSector(int base, int heading)
    {
        int sector = 0;
        if(Actor.attributes[base + 3] == 1)
        {
            // Adding 23 centres eight 45-degree sectors on multiples of 45. Heading 350 becomes
            // 373, wraps to 13 and gives sector 0; heading 100 becomes 123 and gives sector 2.
            // Headings are expected in 0 to 359.
            heading += 23;
            if(heading < 360)
                sector = heading / 45;
            else
                sector = (heading - 360) / 45;
        }
        else
        {
            // Four sectors: 0 above 315 or below 45, 2 from 136 to 224, 3 from 225 to 315, and 1
            // from 45 to 135. Exactly 45, 135, 225 and 315 fall to 1, 1, 3 and 3.
            int angle = heading;
            if(angle > 315 || angle < 45)
            {
                sector = 0;
            }
            else
            {
                if(angle > 135 && angle < 225)
                    sector = 2;
                else if(angle > 180)
                    sector = 3;
                else
                    sector = 1;
            }
        }
        Actor.attributes[base + 4] = sector;
        return sector;
    }

    private static void setRotation(Actor actor, int base, int heading)
    {
        int phaseBase = Actor.attributes[base + 2];
        int animLink = actor.getLinkIndex(7);
        // Turns only when both the phase base and component 7 exist and the heading has changed.
        // The animation chosen is the base plus the sector.
        if(phaseBase != -1 && animLink != -1 && heading != Actor.attributes[base + 1])
        {
            setFacingAngle(base, heading);
            setAnimation(actor, animLink, phaseBase + computeSector(base, heading), false);
        }
    }

    private static void setFacingAngle(int base, int value) { Actor.attributes[base + 1] = value; }

    private static void applyDamage(Actor actor, int base, int damage, int damageType)
    {
        // For type 14 under active invulnerability the damage is zeroed, which skips everything
        // below.
        if(cheatsEnabled && invulnerabilityActive && actor.getType() == 14)
        {
            damage = 0;
        }
        int health = Actor.attributes[base + 1];
        int acceptedType = Actor.attributes[base + 4];
        // only act while health and damage are positive and the damage type is the accepted one
        // (-1 accepts any)
        if(health > 0 && damage > 0 && (acceptedType == -1 || acceptedType == damageType))
        {
            // Health 10 and damage 4 leave 6. Health 3 and damage 4 bring it to 0 and destroy the
            // actor.
            int remaining = health - damage;
            if(remaining <= 0)
            {
                remaining = 0;
                runActorEvent(actor.getId(), 66);
                actor.destroy();
                // the actor it carries (component 3) is destroyed with it
                int carryLink = actor.getLinkIndex(3);
                if(carryLink != -1)
                {
                    Actor.get(Actor.attributes[carryLink + 2]).destroy();
                }
            }
            else
            {
                runActorEvent(actor.getId(), 68);
                boolean requestNewSpawn = Actor.attributes[base + 5] == 1;
                if(requestNewSpawn && actor.isVisible())
                {
                    Actor last = null;
                    int reactionId = Actor.attributes[base + 7];
                    if(reactionId > -1)
                    {
                        last = Actor.get(reactionId);
                    }
                    // no new reaction while the last one (kind 27) is still attached to this actor
                    if(last != null && last.kind == 27)
                    {
                        int attachLink = last.getLinkIndex(6);
                        if((attachLink != -1) && Actor.attributes[attachLink + 5] == actor.id)
                        {
                            requestNewSpawn = false;
                        }
                    }

                    if(requestNewSpawn)
                    {
                        Actor reaction = Actor.create(27, actor.getX(), actor.getY(), actor.layer, (byte)0);
                        registerSlot(reaction);
                        reaction.setActive(true);
                        short oid = reaction.id;
                        Actor.attributes[base + 7] = oid;
                        int attachLink = reaction.createLink(6);
                        setAttachOffsetX(attachLink, 0);
                        setAttachOffsetY(attachLink, 0);
                        setAttachRotate(attachLink, 0);
                        enableAttach(attachLink);
                        setAttachParent(attachLink, actor.getId());
                    }
                }
            }
            if(damageType < 3)
            {
                runActorEvent(actor.getId(), damageType + 70);
            }
            setHealthRegenTimer(base, 0);
            setHealth(base, remaining);
        }
    }

    private static void setHealth(int base, int value) { Actor.attributes[base + 1] = value; }

    private static void setHealthRegenTimer(int base, int value) { Actor.attributes[base + 6] = value; }

    private static void setDirection(Actor actor, int base, int heading)
    {
        int rotLink = actor.getLinkIndex(9);
        if(rotLink != -1)
        {
            setRotation(actor, rotLink, heading);
            Actor.attributes[base + 2] = heading;
        }
        if(Actor.attributes[base + 3] == 1)
        {
            // In this mode the table holds x components at sector s and y components at s + 6.
            setDirectionX(base, sectorVectors[heading / 45]);
            setDirectionY(base, sectorVectors[heading / 45 + 6]);
        }
        else
        {
            // Otherwise the vector is (sin, -cos) of the heading, so heading 0 gives x 0 and a
            // negative y.
            setDirectionX(base, sin(heading));
            setDirectionY(base, -sin(heading + 90));
        }
    }

    private static void setSpeed(int base, int value) { Actor.attributes[base + 1] = value; }

    private static void setTurnMode(int base, int value) { Actor.attributes[base + 3] = value; }

    private static void setDirectionX(int base, int value) { Actor.attributes[base + 4] = value; }

    private static void setDirectionY(int base, int value) { Actor.attributes[base + 5] = value; }

    private static int getStartX(int base) { return Actor.attributes[base + 8]; }

    private static void setStartX(int base, int value) { Actor.attributes[base + 8] = value; }

    private static int getStartY(int base) { return Actor.attributes[base + 9]; }

    private static void setStartY(int base, int value) { Actor.attributes[base + 9] = value; }

    private static void aimProjectile(int base, Actor actor, int targetX, int targetY)
    {
        int x = actor.getX();
        int y = actor.getY();

        Actor.attributes[base + 1] = x;
        Actor.attributes[base + 2] = y;
        Actor.attributes[base + 3] = targetX;
        Actor.attributes[base + 4] = targetY;

        int speed = Actor.attributes[base + 5];
        speed *= cellWidth;
        int delta[] = new int[2];
        delta[0] = x - targetX;
        delta[1] = y - targetY;
        // Clamped to 1 because the flight divides by this length (base + 10).
        int length = Math.max(vectorLength(delta), 1);
        // The flight duration is the length in 10-bit fixed point divided by the speed (base + 5
        // in cells, times cellWidth). Length 3000 with base + 5 of 2 and cellWidth 16 gives
        // 3072000 / 32 = 96000. base + 5 and cellWidth must be nonzero.
        int duration = length << 10;
        duration /= speed;
        Actor.attributes[base + 9] = duration;
        Actor.attributes[base + 10] = length;

        int spriteLink = actor.getSpriteLink();

        if(Actor.attributes[base + 7] == 1)
        {
            if(spriteLink != -1)
            {
                int animationIdx = Actor.attributes[spriteLink + 5];
                SpriteAnimation anim = animations[animationIdx - 1];
                int durations[] = anim.frameDurations;
                int oldTotal = anim.getTotalDuration();
                int sum = 0;
                for(int i = 0; i < durations.length; i++)
                {
                    // Frame durations are rescaled so their sum becomes about the flight duration.
                    // Durations 2, 3, 5 with total 10 and duration 20 become 4, 6, 10. Rounding
                    // can lose time, so the new total is the recomputed sum. The old total must be
                    // nonzero.
                    durations[i] = (durations[i] * duration) / oldTotal;
                    sum += durations[i];
                }
                anim.setTotalDuration(sum);
            }
        }
    }

    private static void setAttachMode(int base, int value) { Actor.attributes[base + 1] = value; }

    private static void setAttached(int base, int value) { Actor.attributes[base + 2] = value; }

    private static int getBurstCount(int base) { return Actor.attributes[base + 8]; }

    private static void setBurstCount(int base, int value) { Actor.attributes[base + 8] = value; }

    private static void setTriggerHeld(int base, int value) { Actor.attributes[base + 9] = value; }

    private static void setAnimation(Actor actor, int base, int animation, boolean force)
    {
        if(animation != Actor.attributes[base + 1] || force)
        {
            int spriteLink = actor.getSpriteLink();
            if(spriteLink != -1)
            {
                boolean create = true;
                int animationIdx = -1;
                if(Actor.attributes[spriteLink + 4] == 1)
                {
                    int spriteGroup = Actor.attributes[spriteLink + 1];
                    int variant = Actor.attributes[spriteLink + 2];
                    SpriteAnimation candidate = null;
                    for (int i = 0; i<100; i++)
                    {
                        candidate = animations[i];
                        if((candidate.spriteGroup == spriteGroup) &&
                                (candidate.variant == variant) &&
                                (candidate.animationIndex == animation))
                                {
                                    animationInUse[i] = (byte)1;
                                    // Animation slots are numbered from 1, so array slot i is stored as
                                    // index i + 1 and every lookup subtracts 1.
                                    animationIdx = i + 1;
                                    break;
                                }
                    }
                    if(animationIdx == -1)
                    {
                        animationIdx = allocAnimationId();
                    }
                    else
                    {
                        create = false;
                    }

                    setAnimationId(spriteLink, animationIdx);
                    setAnimationSpriteSet(animationIdx, spriteGroup, variant);
                }
                else
                {
                    animationIdx = Actor.attributes[spriteLink + 5];
                }

                if(create)
                {
                    int startStep = Actor.attributes[base + 4];
                    boolean loop = Actor.attributes[base + 2] == 1;
                    SpriteAnimation anim = animations[animationIdx - 1];
                    anim.configure(animation, loop, startStep);
                    // Actor coordinates carry 10 fractional bits, which are dropped here for the
                    // animation position.
                    int x = actor.getX() >> 10;
                    int y = actor.getY() >> 10;
                    anim = animations[animationIdx - 1];
                    anim.setPosition(x, y);
                    anim.refresh();
                    markerKind = 1;
                    anim.updateBounds();
                    if(!markerFound)
                    {
                        anim.refresh();
                        anim.clipBounds = anim.frameBounds;
                    }
                    else
                    {
                        // Layout is left, top, right, bottom, width, height.
                        anim.clipBounds = new int[6];
                        anim.clipBounds[0] = markerX;
                        anim.clipBounds[1] = markerY;
                        anim.clipBounds[2] = markerX + markerWidth;
                        anim.clipBounds[3] = markerY + markerHeight;
                        anim.clipBounds[4] = markerWidth;
                        anim.clipBounds[5] = markerHeight;
                    }

                    // Each half extent is the larger absolute bound on its axis, so the box stays
                    // symmetric about the actor.
                    actor.halfWidth = (short)Math.max(Math.abs(animations[animationIdx - 1].frameBounds[0]), Math.abs(animations[animationIdx - 1].frameBounds[2]));
                    actor.halfHeight = (short)Math.max(Math.abs(animations[animationIdx - 1].frameBounds[1]), Math.abs(animations[animationIdx - 1].frameBounds[3]));
                    // The animation number is recorded only when a new one is configured. A
                    // reused match leaves base + 1 unchanged, so the same number repeats the
                    // search on the next call.
                    Actor.attributes[base + 1] = animation;

                }
            }
        }
    }

    private static void startAnimation(Actor actor, int base)
    {
        setAnimation(actor, base, Actor.attributes[base + 1], true);
    }

    private static void setFlip(int base, int value) { Actor.attributes[base + 3] = value; }

    private static int findNearestUnit(Actor actor, boolean friendly, int mask1, int mask2, int maxDistance, int checkObstacles)
    {
        int excludeId = actor.getId();
        short best = -1;
        int nearestDistance = maxDistance;
        originPair[0] = actor.getX();
        originPair[1] = actor.getY();
        boolean primaryOnly = (mask1 == mask2) || (mask2 == -1);
        for(int i = 0; i < slotCount; i++)
        {
            Actor unit = Actor.get(slotActorId(i));
            int unitType = unit.getType();
            if(unit.id == excludeId) continue;
            if(unit.isDead()) continue;
            if(unit.isFriendly() != friendly) continue;
            int kindMatch = 0;
            if(isInChain(unitType, mask1)) kindMatch = 1;
            else if(!primaryOnly && isInChain(unitType, mask2)) kindMatch = 2;
            if(kindMatch > 0)
            {
                candidatePos[0] = unit.getX();
                candidatePos[1] = unit.getY();
                deltaPair[0] = Math.abs(candidatePos[0] - actor.getX());
                deltaPair[1] = Math.abs(candidatePos[1] - actor.getY());
                // This per-axis box test drops far units before the length and ray checks.
                if(deltaPair[0] >= maxDistance || deltaPair[1] >= maxDistance)
                {
                    continue;
                }
                // The first in-range mask1 match resets the best distance, so it beats any earlier
                // mask2 pick. From then on mask2 candidates are ignored.
                if(!primaryOnly && kindMatch == 1)
                {
                    primaryOnly = true;
                    nearestDistance = Integer.MAX_VALUE;
                }
                int distance = vectorLength(deltaPair);
                if(distance >= 0 && distance < nearestDistance)
                {
                    if(checkObstacles != 0)
                    {
                        int hit = collideLayers(originPair, candidatePos, sightHit);
                        if(hit != 0) continue;
                    }
                    best = unit.id;
                    nearestDistance = distance;
                }
            }
        }
        return best;
    }

    private static void updateTarget(Actor actor, int base)
    {
        int actorId = actor.getId();
        int targetId = -1;
        boolean friendly;
        int attachLink;
        // An attached actor takes its friendliness from the parent whose id sits at base + 5 of
        // its component 6.
        if((attachLink = actor.getLinkIndex(6)) != -1)
        {
            friendly = Actor.get(Actor.attributes[attachLink + 5]).isFriendly();
        }
        else
        {
            friendly = actor.isFriendly();
        }
        // A hidden actor with a range searches within that range. Otherwise the search has no
        // range limit, but only visible units count.
        if(!actor.isVisible() && Actor.attributes[base + 4] != -1)
        {
            targetId = findNearestUnit(actor, friendly, Actor.attributes[base + 1], Actor.attributes[base + 2], Actor.attributes[base + 4], Actor.attributes[base + 3]);
        }
        else
        {
            int maskA = Actor.attributes[base + 1];
            int maskB = Actor.attributes[base + 2];
            int minDist = Integer.MAX_VALUE;
            int nearestId = -1;
            boolean primaryOnly;
            Actor unit = null;
            originPair[0] = actor.getX();
            originPair[1] = actor.getY();
            primaryOnly = maskA == maskB || maskB == -1;
            int matchKind = 0;
            for(int i = 0; i < slotCount; i++)
            {
                unit = Actor.get(slotActorId(i));
                int unitType = unit.getType();
                if(unit.id == actorId) continue;
                if(unit.isDead()) continue;
                if(unit.isFriendly() != friendly) continue;
                matchKind = 0;
                if(isInChain(unitType, maskA))
                {
                    matchKind = 1;
                }
                else if(!primaryOnly && isInChain(unitType, maskB))
                {
                    matchKind = 2;
                }
                if(matchKind > 0)
                {
                    if(!unit.isVisible()) continue;
                    if(!primaryOnly && matchKind == 1)
                    {
                        primaryOnly = true;
                        minDist = Integer.MAX_VALUE;
                    }
                    candidatePos[0] = unit.getX();
                    candidatePos[1] = unit.getY();
                    deltaPair[0] = candidatePos[0] - actor.getX();
                    deltaPair[1] = candidatePos[1] - actor.getY();
                    int distance = vectorLength(deltaPair);
                    if(distance >= 0 && distance < minDist)
                    {
                        if(Actor.attributes[base + 3] != 0)
                        {
                            int hit = collideLayers(originPair, candidatePos, sightHit);
                            if(hit != 0) continue;
                        }
                        nearestId = unit.id;
                        minDist = distance;
                    }
                }
            }
            targetId = nearestId;
        }
        // Events 142 and 143 fire only when the target changes: 142 on gaining one, 143 on losing
        // it.
        if(targetId != Actor.attributes[base + 5])
        {
            setTargetId(base, targetId);
            if(targetId != -1)
            {
                runActorEvent(actorId, 142);
            }
            else
            {
                runActorEvent(actorId, 143);
            }
        }
        if(targetId != -1)
        {
            // An attached actor whose component 6 has base + 4 (turn with the parent) set to 1 keeps
            // its target but does not turn.
            if(attachLink != -1 && Actor.attributes[attachLink + 4] == 1)
            {
                return;
            }
            Actor target = Actor.get(targetId);

            int x = actor.getX();
            int y = actor.getY();
            int targetX = target.getX();
            int targetY = target.getY();
            aimVector[0] = x - targetX;
            aimVector[1] = y - targetY;
            referenceVector[0] = 0;
            referenceVector[1] = 1024;
            // A target on the same point has no direction, so the heading is left as it is.
            if(aimVector[0] != 0 || aimVector[1] != 0)
            {
                int angle;
                if(aimVector[0] > 0)
                {
                    // The sign of the x difference picks either the angle or 360 minus it, which
                    // gives a full-circle heading measured from the positive-y reference.
                    angle = 360 - angleBetween(aimVector, referenceVector);
                }
                else
                {
                    angle = angleBetween(aimVector, referenceVector);
                }

                if(angle != getAimAngle(base))
                {
                    int rotLink;
                    if((rotLink = actor.getLinkIndex(9)) != -1)
                    {
                        setRotation(actor, rotLink, angle);
                    }
                    setAimAngle(base, angle);
                }
            }
        }
    }

    private static void setTargetId(int base, int value) { Actor.attributes[base + 5] = value; }

    private static int getAimAngle(int base) { return Actor.attributes[base + 6]; }

    private static void setAimAngle(int base, int value) { Actor.attributes[base + 6] = value; }

    private static void setAnimationId(int base, int value) { Actor.attributes[base + 5] = value; }

    // phase: 0 update, 1 init, 2 finish, 3 draw, anything else runs a one-shot command
    public static final void executeCommand(int phase, Actor actor, int component, int base,
            int reserved, int argIndex, Object context) {
                if (phase == 0) {
                    // A component runs only when attribute 0 is 0 and its channel state is not 1 (period still
                    // running). State 2 steps by one period from componentPeriods, any other by componentTimers.
                    if (Actor.attributes[base] == 0 && componentStates[component] != 1) {
                        short delta;
                        if (componentStates[component] == 2) {
                            delta = componentPeriods[component];
                        } else {
                            delta = componentTimers[component];
                        }
                        switch (component) {
                            case 0:
                                fitInView(actor, true);
                                return;
                            case 1: {
                                int actorId = actor.getId();
                                int leader;
                                // Only the leader moves the follow target. Entering mode 1 also sets the camera
                                // speed limit to attribute 4, but no lower than minFollowSpeed.
                                if ((leader = getFollowLeader()) == actorId) {
                                    if (followMode == 0) {
                                        followMode = 1;
                                        if ((cameraSpeedLimit = Actor.attributes[base + 4]) < minFollowSpeed) {
                                            cameraSpeedLimit = minFollowSpeed;
                                        }
                                    }
                                    int offsetX = Actor.attributes[base + 1];
                                    int offsetY = Actor.attributes[base + 2];
                                    int x;
                                    int y;
                                    if (followMode == 1) {
                                        x = offsetX + actor.originX;
                                        y = offsetY + actor.originY;
                                    } else {
                                        int moveLink;
                                        // In the other mode the target leads the leader along its heading by
                                        // reach = attribute 3 * speed / 1024. A leader without a move
                                        // component snaps the target to the plain offset.
                                        if ((moveLink = Actor.get(leader).getLinkIndex(8)) == -1) {
                                            moveCamera(offsetX, offsetY, true);
                                            return;
                                        }
                                        int reach = Actor.attributes[base + 3] * Actor.attributes[moveLink + 1] >> 10;
                                        x = offsetX + (reach * Actor.attributes[moveLink + 4] >> 10);
                                        y = offsetY + (reach * Actor.attributes[moveLink + 5] >> 10);
                                        // A leader that is not moving gives back the plain offset, and then no
                                        // new target is set.
                                        if (x == Actor.attributes[base + 1] && y == Actor.attributes[base + 2]) {
                                            return;
                                        }
                                    }
                                    moveCamera(x, y, false);
                                }
                                return;
                            }
                            case 2:
                                return;
                            case 3: {
                                if (Actor.attributes[base + 1] == 1 && Actor.attributes[base + 2] != -1) {
                                    Actor other;
                                    int attachLink;
                                    // Attribute 1 equal to 1 with an id in attribute 2 names a carried actor.
                                    // Its attach component may pin it to this actor plus its offsets, and that
                                    // component's attribute 4 set to 1 skips the facing update.
                                    if ((attachLink = (other = Actor.get(Actor.attributes[base + 2])).getLinkIndex(6)) != -1) {
                                        if (Actor.attributes[attachLink + 1] == 1) {
                                            other.setX(actor.getX() + Actor.attributes[attachLink + 2]);
                                            other.setY(actor.getY() + Actor.attributes[attachLink + 3]);
                                        }
                                        if (Actor.attributes[attachLink + 4] == 1) {
                                            return;
                                        }
                                    }
                                    int spriteLink = actor.getLinkIndex(7);
                                    int moveLink = actor.getLinkIndex(8);
                                    if (spriteLink != -1 && moveLink != -1) {
                                        int rotLink = actor.getLinkIndex(9);
                                        int otherRotLink = other.getLinkIndex(9);
                                        if (rotLink != -1 && otherRotLink != -1) {
                                            int heading = Actor.attributes[moveLink + 2];
                                            int otherAngle = Actor.attributes[otherRotLink + 1];
                                            int diff;
                                            // Angles are degrees from 0 to 359. With heading 0 and the other
                                            // angle above 180, the difference is taken across the wrap, so 0
                                            // against 270 gives 90, which does not flip.
                                            if ((diff = heading == 0 && otherAngle > 180 ? 360 - otherAngle : heading - otherAngle) > 90) {
                                                // Past 90 degrees the sprite is flipped and turned half round,
                                                // wrapped into 0..359: heading 200 gives 20, and heading 100
                                                // gives 280.
                                                int angle = heading >= 180 ? heading - 180 : 360 + (heading - 180);
                                                setFlip(spriteLink, 1);
                                                setRotation(actor, rotLink, angle);
                                                return;
                                            }
                                            if (diff < -90) {
                                                // The turn wraps the same way here: heading 100 gives 280, and
                                                // heading 250 gives 70.
                                                int angle = heading < 180 ? heading + 180 : heading + 180 - 360;
                                                setFlip(spriteLink, 1);
                                                setRotation(actor, rotLink, angle);
                                                return;
                                            }
                                            setFlip(spriteLink, 0);
                                            setRotation(actor, rotLink, heading);
                                        }
                                    }
                                }
                                return;
                            }
                            case 4:
                                updateTarget(actor, base);
                                return;
                            case 5: {
                                int actorId = actor.getId();
                                int moveLink = actor.getLinkIndex(8);
                                int hitCategory = Actor.attributes[base + 1];
                                if (moveLink != -1 && Actor.attributes[base + 5] != -1 && Actor.attributes[moveLink + 1] > 0) {
                                    moveStart[0] = getStartX(moveLink);
                                    moveStart[1] = getStartY(moveLink);
                                    moveEnd[0] = actor.getX();
                                    moveEnd[1] = actor.getY();
                                    readFrameBox(Actor.attributes[base + 5], moverBox);
                                    int blockedX = 0;
                                    int blockedY = 0;
                                    int touched = 0;
                                    int zoneHit = 0;
                                    if (Actor.attributes[base + 3] == 1) {
                                        int result = 0;
                                        // The loop stops at the first enabled type-3 zone whose collide result
                                        // is above 0. result keeps that value, or 0 when no zone reports a
                                        // hit.
                                        for (int z = 0; z < layers.length && (layers[z].type != 3 || !layers[z].enabled
                                                || (result = layers[z].collide(moveStart, moveEnd, moverBox, hitTimes)) <= 0); z++) {}
                                        zoneHit = result;
                                        if (result > 0) {
                                            // The mover takes moveEnd as the zone test left it, and a result
                                            // of 2 blocks both axes for this step.
                                            actor.setX(moveEnd[0]);
                                            actor.setY(moveEnd[1]);
                                            if (zoneHit == 2) {
                                                blockedY = 1;
                                                blockedX = 1;
                                            }
                                        }
                                    }
                                    // This is cleared before the scan, so afterwards it holds the last actor
                                    // with a hit type above 1, or -1.
                                    setHitActor(base, -1);
                                    if (hitCategory != -1) {
                                        // slide is 1 unless attribute 2 is 1. Without it a blocking hit still
                                        // sets flags and sends events, but the end point is not pulled back.
                                        int slide = Actor.attributes[base + 2] != 1 ? 1 : 0;
                                        for (int i = 0; i < Actor.count; i++) {
                                            Actor other;
                                            int category = (other = Actor.get(i)).getType();
                                            if (other.isAlive() && i != actorId && (actor.kind != 14 || other.isVisible())
                                                    && isInChain(category, hitCategory)) {
                                                        hitAxes[1] = 0;
                                                        hitAxes[0] = 0;
                                                        int hitType = 0;
                                                        int otherBoxLink;
                                                        int otherBoxId;
                                                        if ((otherBoxLink = other.getLinkIndex(5)) != -1
                                                                && (otherBoxId = Actor.attributes[otherBoxLink + 5]) != -1) {
                                                                    int passThrough = Actor.attributes[otherBoxLink + 2] == 1 ? 1 : 0;
                                                                    otherStart[0] = other.getX();
                                                                    otherStart[1] = other.getY();
                                                                    otherEnd[0] = otherStart[0];
                                                                    otherEnd[1] = otherStart[1];
                                                                    readFrameBox(otherBoxId, otherBox);
                                                                    int otherMoveLink;
                                                                    if ((otherMoveLink = other.getLinkIndex(8)) != -1) {
                                                                        otherStart[0] = getStartX(otherMoveLink);
                                                                        otherStart[1] = getStartY(otherMoveLink);
                                                                    }
                                                                    // The overlap check uses end positions. otherEnd is the
                                                                    // other actor's current position, and otherStart stays
                                                                    // equal to it unless the other has a move component with a
                                                                    // recorded start.
                                                                    if (boxesOverlap(moverBox, moveEnd, otherBox, otherEnd)) {
                                                                        hitType = 1;
                                                                        // swept test: entry and exit times per axis, 1024 = whole step
                                                                        sweepDelta[0] = otherEnd[0] - otherStart[0] - (moveEnd[0] - moveStart[0]);
                                                                        sweepDelta[1] = otherEnd[1] - otherStart[1] - (moveEnd[1] - moveStart[1]);
                                                                        // Entry times start at MIN_VALUE and exit times at
                                                                        // MAX_VALUE. An axis that already overlaps at the
                                                                        // start therefore puts no limit on the max and min
                                                                        // taken below.
                                                                        hitAxes[1] = Integer.MIN_VALUE;
                                                                        hitAxes[0] = Integer.MIN_VALUE;
                                                                        sweepExit[1] = Integer.MAX_VALUE;
                                                                        sweepExit[0] = Integer.MAX_VALUE;
                                                                        for (int axis = 0; axis < 2; axis++) {
                                                                            if (moveStart[axis] + moverBox[axis + 2] < otherStart[axis] + otherBox[axis]
                                                                                    && sweepDelta[axis] < 0) {
                                                                                        hitAxes[axis] = (moveStart[axis] + moverBox[axis + 2]
                                                                                                - (otherStart[axis] + otherBox[axis]) << 10) / sweepDelta[axis];
                                                                                    } else if (otherStart[axis] + otherBox[axis + 2] < moveStart[axis] + moverBox[axis]
                                                                                            && sweepDelta[axis] > 0) {
                                                                                                hitAxes[axis] = (moveStart[axis] + moverBox[axis]
                                                                                                        - (otherStart[axis] + otherBox[axis + 2]) << 10) / sweepDelta[axis];
                                                                                            }
                                                                            if (otherStart[axis] + otherBox[axis + 2] > moveStart[axis] + moverBox[axis]
                                                                                    && sweepDelta[axis] < 0) {
                                                                                        sweepExit[axis] = (moveStart[axis] + moverBox[axis]
                                                                                                - (otherStart[axis] + otherBox[axis + 2]) << 10) / sweepDelta[axis];
                                                                                    } else if (moveStart[axis] + moverBox[axis + 2] > otherStart[axis] + otherBox[axis]
                                                                                            && sweepDelta[axis] > 0) {
                                                                                                sweepExit[axis] = (moveStart[axis] + moverBox[axis + 2]
                                                                                                        - (otherStart[axis] + otherBox[axis]) << 10) / sweepDelta[axis];
                                                                                            }
                                                                        }
                                                                        // Contact begins at the latest axis entry and ends at
                                                                        // the earliest axis exit, both on the 1024 scale, so
                                                                        // 512 means halfway through the step. This must run
                                                                        // before the MIN_VALUE entries are swapped for
                                                                        // MAX_VALUE just below.
                                                                        hitTimes[0] = Math.max(hitAxes[0], hitAxes[1]);
                                                                        hitTimes[1] = Math.min(sweepExit[0], sweepExit[1]);
                                                                        // From here hitAxes is only compared between the two
                                                                        // axes. An axis with no entry time counts as entering
                                                                        // last, so the other axis decides the hit type.
                                                                        if (hitAxes[0] == Integer.MIN_VALUE) {
                                                                            hitAxes[0] = Integer.MAX_VALUE;
                                                                        }
                                                                        if (hitAxes[1] == Integer.MIN_VALUE) {
                                                                            hitAxes[1] = Integer.MAX_VALUE;
                                                                        }
                                                                        // A MIN_VALUE contact time means neither axis was
                                                                        // apart at the start. That pair stays a plain overlap
                                                                        // (type 1) and sends only touch events.
                                                                        if (hitTimes[0] != Integer.MIN_VALUE && hitTimes[0] <= hitTimes[1]) {
                                                                            if (hitAxes[0] == hitAxes[1]) {
                                                                                hitType = 4;
                                                                            } else if (hitAxes[0] < hitAxes[1]) {
                                                                                hitType = 2;
                                                                            } else {
                                                                                hitType = 3;
                                                                            }
                                                                            // From here hitAxes holds a 0/1 blocked flag per
                                                                            // axis. A pass-through box leaves both at 0, so the
                                                                            // hit is reported but the mover is not stopped.
                                                                            hitAxes[1] = 0;
                                                                            hitAxes[0] = 0;
                                                                            if (passThrough == 0) {
                                                                                if (hitType == 2 || hitType == 4) {
                                                                                    hitAxes[0] = 1;
                                                                                }
                                                                                if (hitType == 3 || hitType == 4) {
                                                                                    hitAxes[1] = 1;
                                                                                }
                                                                                if (slide != 0) {
                                                                                    // pull the end point back to just before the contact time
                                                                                    int fraction = hitTimes[0] - 128;
                                                                                    // The flags are equal only for a corner hit (type
                                                                                    // 4), which shortens both axes; otherwise only the
                                                                                    // blocked axis is shortened. The 128 backs off one
                                                                                    // eighth of a step: contact at 512 leaves the mover
                                                                                    // at 384/1024 of its move.
                                                                                    if (hitAxes[0] == hitAxes[1]) {
                                                                                        moveEnd[0] = moveStart[0] + ((moveEnd[0] - moveStart[0]) * fraction >> 10);
                                                                                        moveEnd[1] = moveStart[1] + ((moveEnd[1] - moveStart[1]) * fraction >> 10);
                                                                                    } else if (hitAxes[0] > hitAxes[1]) {
                                                                                        moveEnd[0] = moveStart[0] + ((moveEnd[0] - moveStart[0]) * fraction >> 10);
                                                                                    } else {
                                                                                        moveEnd[1] = moveStart[1] + ((moveEnd[1] - moveStart[1]) * fraction >> 10);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                        if (hitType > 1) {
                                                            setHitActor(base, i);
                                                            if (hitAxes[0] != 0 || hitAxes[1] != 0) {
                                                                actor.setX(moveEnd[0]);
                                                                actor.setY(moveEnd[1]);
                                                                // Once a zone has hit, any actor block marks both axes
                                                                // blocked.
                                                                if (zoneHit == 0) {
                                                                    blockedX |= hitAxes[0];
                                                                    blockedY |= hitAxes[1];
                                                                } else {
                                                                    blockedY = 1;
                                                                    blockedX = 1;
                                                                }
                                                            }
                                                            if (hitType == 2 || hitType == 4) {
                                                                runActorEvent(i, 62);
                                                                runActorEvent(actorId, 60);
                                                            }
                                                            if (hitType == 3 || hitType == 4) {
                                                                runActorEvent(i, 63);
                                                                runActorEvent(actorId, 61);
                                                            }
                                                        }
                                                        // Touch events fire on edges only: 64 once when contact
                                                        // starts, and 65 once in the first step with no contact. The
                                                        // touch state tracks which applies.
                                                        if (hitType > 0) {
                                                            if (getTouchState(base) == 0) {
                                                                runActorEvent(actorId, 64);
                                                                setTouchState(base, 1);
                                                            }
                                                            touched = 1;
                                                        }
                                                    }
                                        }
                                        if (getTouchState(base) == 1 && touched == 0) {
                                            runActorEvent(actorId, 65);
                                            setTouchState(base, 0);
                                        }
                                    }
                                    // The flags are written every step, so they describe only this step's
                                    // collisions. They are attributes 6 and 7 of the move component, where case 8
                                    // reads them to decide whether to record a new start point.
                                    Actor.attributes[moveLink + 6] = blockedX;
                                    Actor.attributes[moveLink + 7] = blockedY;
                                }
                                return;
                            }
                            case 6: {
                                int parentId;
                                if ((parentId = Actor.attributes[base + 5]) != -1) {
                                    Actor parent = Actor.get(parentId);
                                    if (Actor.attributes[base + 1] == 1 && parentId != -1) {
                                        actor.setX(parent.getX() + Actor.attributes[base + 2]);
                                        actor.setY(parent.getY() + Actor.attributes[base + 3]);
                                    }
                                    if (Actor.attributes[base + 4] == 1) {
                                        int rotLink = actor.getLinkIndex(9);
                                        int parentRotLink = parent.getLinkIndex(9);
                                        if (rotLink != -1 && parentRotLink != -1) {
                                            setRotation(actor, rotLink, Actor.attributes[parentRotLink + 1]);
                                        }
                                    }
                                }
                                return;
                            }
                            case 7: {
                                int spriteLink = actor.getSpriteLink();
                                int animId = -1;
                                if (spriteLink != -1) {
                                    animId = Actor.attributes[spriteLink + 5];
                                }
                                // Animation ids are 1-based. With sprite attribute 4 equal to 1 the animation
                                // stops advancing once it is done.
                                if (animId != -1 && (Actor.attributes[spriteLink + 4] != 1 || !animations[animId - 1].done)) {
                                    animations[animId - 1].update(delta);
                                    if (animations[animId - 1].isFinished()) {
                                        // The component disables itself so that event 59 is sent once per
                                        // finish.
                                        actor.disableComponent(7);
                                        runActorEvent(actor.getId(), 59);
                                    }
                                    // Hidden actors with sprite attribute 3 set still have their animation moved
                                    // to their screen position.
                                    if (!actor.isVisible() && Actor.attributes[spriteLink + 3] == 1) {
                                        // Shifting right by 10 turns a position into pixels before the camera
                                        // is subtracted.
                                        int screenX = (actor.getX() >> 10) - viewLeft;
                                        int screenY = (actor.getY() >> 10) - viewTop;
                                        SpriteAnimation anim = animations[animId - 1];
                                        anim.setPosition(screenX, screenY);
                                        anim.refresh();
                                    }
                                }
                                return;
                            }
                            case 8: {
                                int speed;
                                // Speed and direction are 1024-scaled. Speed 2048 with delta 512 gives 1024
                                // per step, and a direction x of 1024 puts all of it on x.
                                int stepX = (speed = Actor.attributes[base + 1] * delta >> 10) * Actor.attributes[base + 4] >> 10;
                                int stepY = speed * Actor.attributes[base + 5] >> 10;
                                int x = actor.getX();
                                int y = actor.getY();
                                int newX = x + stepX;
                                int newY = y + stepY;
                                // Attributes 6 and 7 are the blocked flags that case 5 writes. A blocked axis
                                // keeps its old start, so the next collision sweep starts from there.
                                if (Actor.attributes[base + 6] == 0) {
                                    setStartX(base, x);
                                }
                                if (Actor.attributes[base + 7] == 0) {
                                    setStartY(base, y);
                                }
                                actor.setX(newX);
                                actor.setY(newY);
                                return;
                            }
                            case 9:
                                return;
                            case 10: {
                                // The countdown can go below 0. The component disables itself so the event
                                // (attribute 2 plus 57) is sent once, and attribute 3 equal to 1 also removes
                                // the component.
                                int remaining = Actor.attributes[base + 1] - delta;
                                Actor.attributes[base + 1] = remaining;
                                if (remaining <= 0) {
                                    actor.disableComponent(10);
                                    runActorEvent(actor.getId(), Actor.attributes[base + 2] + 57);
                                    if (Actor.attributes[base + 3] == 1) {
                                        actor.removeComponent(10);
                                    }
                                }
                                return;
                            }
                            case 11: {
                                int health;
                                if ((health = Actor.attributes[base + 1]) > 0 && health < Actor.attributes[base + 2]) {
                                    int timer;
                                    // Health grows by attribute 3 each time more than 512 time units pass,
                                    // capped at the maximum. An actor at 0 health never refills here.
                                    if ((timer = Actor.attributes[base + 6] + delta) > 512) {
                                        int next;
                                        if ((next = health + Actor.attributes[base + 3]) > Actor.attributes[base + 2]) {
                                            next = Actor.attributes[base + 2];
                                        }
                                        setHealth(base, next);
                                        timer = 0;
                                    }
                                    setHealthRegenTimer(base, timer);
                                }
                                return;
                            }
                            case 12:
                                return;
                            case 13: {
                                int actorId = actor.getId();
                                int burst;
                                // Once the burst count reaches the burst size the weapon reloads. After more
                                // than attribute 2 time units the count resets and event 149 is sent.
                                if ((burst = getBurstCount(base)) > Actor.attributes[base + 3] - 1) {
                                    int reload;
                                    if ((reload = Actor.attributes[base + 7] + delta) > Actor.attributes[base + 2]) {
                                        reload = 0;
                                        setBurstCount(base, 0);
                                        runActorEvent(actorId, 149);
                                    }
                                    Actor.attributes[base + 7] = reload;
                                    return;
                                }
                                if (Actor.attributes[base + 9] == 1) {
                                    int shotTimer;
                                    int aimLink;
                                    // A shot fires only while the trigger is held and the shot timer has
                                    // passed attribute 1. The timer and burst advance even when there is no
                                    // target.
                                    if ((shotTimer = Actor.attributes[base + 6] + delta) > Actor.attributes[base + 1]
                                            && (aimLink = actor.getLinkIndex(4)) != -1) {
                                                int targetId = Actor.attributes[aimLink + 5];
                                                int aimAngle = getAimAngle(aimLink);
                                                Actor shooter = actor;
                                                if (targetId != -1) {
                                                    shotFrom[0] = shooter.getX();
                                                    shotFrom[1] = shooter.getY();
                                                    int spriteLink;
                                                    if ((spriteLink = shooter.getSpriteLink()) != -1
                                                            && findShotMarker(2, Actor.attributes[spriteLink + 5])) {
                                                                shotFrom[0] += markerX << 10;
                                                                shotFrom[1] += markerY << 10;
                                                            }
                                                    int carrierLink;
                                                    if ((carrierLink = shooter.getLinkIndex(6)) != -1) {
                                                        // When the shooter is attached to a carrier, the carrier is
                                                        // used for the exclusion, partner and visibility checks, but
                                                        // the shot still starts at the attached actor.
                                                        shooter = Actor.get(Actor.attributes[carrierLink + 5]);
                                                    }
                                                    Actor targetActor = Actor.get(targetId);
                                                    shotTo[0] = targetActor.getX();
                                                    shotTo[1] = targetActor.getY();
                                                    int projectileType = Actor.attributes[base + 5];
                                                    int shielded = 0;
                                                    int partnerId = -1;
                                                    int shooterPartnerLink = shooter.getLinkIndex(15);
                                                    int targetPartnerLink = targetActor.getLinkIndex(15);
                                                    if (shooterPartnerLink != -1) {
                                                        partnerId = Actor.attributes[shooterPartnerLink + 3];
                                                    }
                                                    // A linked partner on the target makes shot type 29 look for
                                                    // category 33 instead of 36. A shooter sharing that same partner
                                                    // stops excluding it.
                                                    if (targetPartnerLink != -1 && Actor.attributes[targetPartnerLink + 1] == 1) {
                                                        shielded = projectileType == 29 ? 1 : 0;
                                                        if (partnerId == Actor.attributes[targetPartnerLink + 3]) {
                                                            partnerId = -1;
                                                        }
                                                    }
                                                    int hitCategory = shielded != 0 ? 33 : 36;
                                                    int shooterId = shooter.getId();
                                                    short hitId = -1;
                                                    int attachedId = -1;
                                                    int parentId = -1;
                                                    int nearest = 1024;
                                                    int attachLink;
                                                    if ((attachLink = shooter.getLinkIndex(3)) != -1) {
                                                        attachedId = Actor.attributes[attachLink + 2];
                                                    }
                                                    int parentLink;
                                                    if ((parentLink = shooter.getLinkIndex(6)) != -1) {
                                                        parentId = Actor.attributes[parentLink + 5];
                                                    }
                                                    // nearest actor crossed by the line of fire
                                                    for (int slot = 0; slot < slotCount; slot++) {
                                                        Actor candidate;
                                                        int boxLink;
                                                        int boxId;
                                                        if ((candidate = Actor.get(slotActorId(slot))).id != shooterId && candidate.id != attachedId
                                                                && candidate.id != parentId && candidate.id != partnerId
                                                                && isInChain(candidate.getType(), hitCategory)
                                                                && (boxLink = candidate.getLinkIndex(5)) != -1 && Actor.attributes[boxLink + 2] != 1
                                                                && (boxId = Actor.attributes[boxLink + 5]) != -1) {
                                                                    targetPos[0] = candidate.getX();
                                                                    targetPos[1] = candidate.getY();
                                                                    readFrameBox(boxId, targetBox);
                                                                    int fraction;
                                                                    // Only hits within the segment to the target (fraction up
                                                                    // to 1024) count. Because of <=, a later slot wins a tie.
                                                                    if ((fraction = clipSegmentToBox(shotFrom, shotTo, targetPos, targetBox, hitFraction)) <= nearest) {
                                                                        hitId = candidate.id;
                                                                        nearest = fraction;
                                                                    }
                                                                }
                                                    }
                                                    hitFraction[0] = nearest;
                                                    if (hitId != -1) {
                                                        shotDir[0] = shotFrom[0] - shotTo[0];
                                                        shotDir[1] = shotFrom[1] - shotTo[1];
                                                        Actor victim = Actor.get(hitId);
                                                        if (shooter.isVisible()) {
                                                            if (hitId != targetId) {
                                                                // When something nearer blocks the line, the shot ends
                                                                // at that fraction of the way, so fraction 512 stops
                                                                // it halfway.
                                                                shotTo[0] = shotFrom[0] + ((shotTo[0] - shotFrom[0]) * hitFraction[0] >> 10);
                                                                shotTo[1] = shotFrom[1] + ((shotTo[1] - shotFrom[1]) * hitFraction[0] >> 10);
                                                            }
                                                            Actor projectile = Actor.create(projectileType, shotFrom[0], shotFrom[1], shooter.layer, (byte) 0);
                                                            projectile.setActive(true);
                                                            registerSlot(projectile);
                                                            int flightLink;
                                                            if ((flightLink = projectile.getLinkIndex(14)) != -1) {
                                                                downVector[0] = 0;
                                                                downVector[1] = 1024;
                                                                // The angle is not used; the call still throws when
                                                                // shotDir is too short for vectorLength to measure.
                                                                if (shotDir[0] > 0) {
                                                                    angleBetween(shotDir, downVector);
                                                                } else {
                                                                    angleBetween(shotDir, downVector);
                                                                }
                                                                aimProjectile(flightLink, projectile, shotTo[0], shotTo[1]);
                                                            }
                                                            int rotLink;
                                                            if ((rotLink = projectile.getLinkIndex(9)) != -1) {
                                                                setRotation(projectile, rotLink, aimAngle);
                                                            }
                                                        }
                                                        int damageLink;
                                                        if ((damageLink = victim.getLinkIndex(11)) != -1) {
                                                            // Type 29 shots pass damage type 0, and all others pass 1.
                                                            applyDamage(victim, damageLink, Actor.attributes[base + 4], projectileType == 29 ? 0 : 1);
                                                        }
                                                        // shotDir points from target to shooter, so a positive x means
                                                        // the shooter is to the right.
                                                        int hitEvent = shotDir[0] > 0 ? 153 : 151;
                                                        runActorEvent(victim.getId(), hitEvent);
                                                    }
                                                }
                                                shotTimer = 0;
                                                burst++;
                                                setBurstCount(base, burst);
                                            }
                                    Actor.attributes[base + 6] = shotTimer;
                                    if (burst > Actor.attributes[base + 3] - 1) {
                                        runActorEvent(actorId, 148);
                                    }
                                }
                                return;
                            }
                            case 14: {
                                int elapsed = Actor.attributes[base + 8] + delta;
                                Actor.attributes[base + 8] = elapsed;
                                int duration = Actor.attributes[base + 9];
                                // travel is the speed in cells times cellWidth times elapsed, divided by 1024.
                                // The offset to the target is multiplied in long and divided by the stored
                                // distance, which must not be 0.
                                long travel = Actor.attributes[base + 5] * cellWidth * elapsed >> 10;
                                int fromX = Actor.attributes[base + 1];
                                int fromY = Actor.attributes[base + 2];
                                int toX = Actor.attributes[base + 3];
                                int toY = Actor.attributes[base + 4];
                                int distance = Actor.attributes[base + 10];
                                long travelX = travel * (toX - fromX) / distance;
                                long travelY = travel * (toY - fromY) / distance;
                                int x = fromX + (int) travelX;
                                int y = fromY + (int) travelY;
                                int lift = 0;
                                // Peak lift is 24576, which is 24 pixels. With duration 1000 and elapsed 250,
                                // the lift is 250 * 24576 / 500 = 12288, or 12 pixels up.
                                if (Actor.attributes[base + 6] == 1) {
                                    // arc height peaks halfway through the flight
                                    lift = (elapsed > duration >> 1 ? duration - elapsed : elapsed) * 24576 / (duration >> 1);
                                }
                                actor.setX(x);
                                actor.setY(y - lift);
                                // The step that passes the duration snaps to the target, drops the component
                                // and sends event 173 once.
                                if (elapsed > duration) {
                                    actor.setX(Actor.attributes[base + 3]);
                                    actor.setY(Actor.attributes[base + 4]);
                                    actor.removeComponent(14);
                                    runActorEvent(actor.getId(), 173);
                                }
                                return;
                            }
                            case 15:
                                return;
                            case 16: {
                                int damageLink;
                                if ((damageLink = actor.getLinkIndex(11)) != -1) {
                                    healthMax = Actor.attributes[damageLink + 2];
                                    healthLevel = 10;
                                    int health;
                                    // Health is shown on a 0..10 scale, and healthMax must not be 0. Health 45
                                    // of 100 gives 4, then 5 because 45 is not a multiple of 10.
                                    healthLevel = (health = Actor.attributes[damageLink + 1]) * 10 / healthMax;
                                    if (health % 10 != 0) {
                                        healthLevel++;
                                    }
                                }
                                int attachLink;
                                int attachedId;
                                if ((attachLink = actor.getLinkIndex(3)) != -1 && (attachedId = Actor.attributes[attachLink + 2]) != -1) {
                                    Actor attached = Actor.get(attachedId);
                                    int weaponLink;
                                    if ((weaponLink = attached.getLinkIndex(13)) != -1) {
                                        int weaponType = Actor.attributes[weaponLink + 5];
                                        // The HUD mode is 1 for weapon type 29 and 2 for any other.
                                        hudBackground.animationIndex = weaponType == 29 ? 1 : 2;
                                        hudVisible = true;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    return;
                }
                if (phase == 3) {
                    // Drawing skips components whose attribute 0 is nonzero.
                    if (Actor.attributes[base] != 0) {
                        return;
                    }
                    switch (component) {
                        case 17: {
                            Graphics graphics = (Graphics) context;
                            int x = actor.getX() >> 10;
                            int y = actor.getY() >> 10;
                            int screenX = x - viewLeft;
                            int screenY = y - viewTop;
                            if (actor.isVisible()) {
                                int animId = Actor.attributes[base + 5];
                                int flipped = Actor.attributes[base + 3];
                                SpriteAnimation anim = animations[animId - 1];
                                anim.setPosition(screenX, screenY);
                                anim.paint(graphics, flipped == 1);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (phase == 1) {
                    // parameter counts follow the 18 component sizes in the same table
                    byte paramCount = componentSizes[component + 18];
                    int[] data = Actor.attributes;
                    // -32767 marks an unset value. A set script value replaces the current one, an unset one
                    // keeps it, and a value still unset becomes 0. Values past the parameter count
                    // get the same reset after the switch, and finishing a component sets all its values
                    // back to -32767.
                    for (int i = 1; i < paramCount; i++) {
                        short value;
                        if ((value = ((short[]) context)[argIndex + i - 1]) != -32767) {
                            data[i + base] = value;
                        } else if (data[i + base] == -32767) {
                            data[i + base] = 0;
                        }
                    }
                    switch (component) {
                        case 0:
                            actor.setVisible(true);
                            break;
                        case 1: {
                            // Offsets and speed arrive in cells and are scaled by the cell size.
                            Actor.attributes[base + 1] = Actor.attributes[base + 1] * cellWidth;
                            Actor.attributes[base + 2] = Actor.attributes[base + 2] * cellHeight;
                            Actor.attributes[base + 4] = Actor.attributes[base + 4] * cellWidth;
                            byte position = -1;
                            // At most 8 followers are kept. Only the first to join (position 0) sets the
                            // follow target right away, snapping to it.
                            if (followerTop < 7) {
                                boolean listed = false;
                                for (byte k = 0; k < 8; k++) {
                                    if (followers[k] == actor.id) {
                                        listed = true;
                                        break;
                                    }
                                }
                                if (!listed) {
                                    if (followerTop == -1) {
                                        followMode = 1;
                                    }
                                    followers[++followerTop] = actor.getId();
                                    position = followerTop;
                                }
                            }
                            if (position == 0) {
                                moveCamera(actor.originX + Actor.attributes[base + 1], actor.originY + Actor.attributes[base + 2], true);
                            }
                            break;
                        }
                        case 2:
                            actor.disableComponent(2);
                            break;
                        case 4:
                            setTargetId(base, -1);
                            setAimAngle(base, -1);
                            Actor.attributes[base + 4] = Actor.attributes[base + 4] * cellWidth;
                            updateTarget(actor, base);
                            break;
                        case 5: {
                            int spriteLink;
                            if ((spriteLink = actor.getSpriteLink()) != -1) {
                                setBoxId(base, Actor.attributes[spriteLink + 5]);
                                break;
                            }
                            setBoxId(base, -1);
                            break;
                        }
                        case 7:
                            startAnimation(actor, base);
                            break;
                        case 8:
                            setStartX(base, actor.getX());
                            setStartY(base, actor.getY());
                            setSpeed(base, Actor.attributes[base + 1] * cellWidth);
                            setDirection(actor, base, 0);
                            break;
                        case 9: {
                            int angle = Actor.attributes[base + 1];
                            setFacingAngle(base, -1);
                            setRotation(actor, base, angle);
                            actor.disableComponent(9);
                            break;
                        }
                        case 11:
                            // The refill amount is halved once at init.
                            Actor.attributes[base + 3] = Actor.attributes[base + 3] / 2;
                            break;
                        case 12:
                            actor.disableComponent(12);
                            break;
                        case 15:
                            setPartnerDistance(base, -1);
                            setPartner(base, -1);
                            actor.disableComponent(15);
                            break;
                        case 17: {
                            if (Actor.attributes[base + 4] == 0) {
                                int animId;
                                // An id of 0 or the unset marker means no animation yet, so a slot is
                                // allocated.
                                if ((animId = Actor.attributes[base + 5]) == 0 || animId == -32767) {
                                    animId = allocAnimationId();
                                    setAnimationId(base, animId);
                                }
                                int group = Actor.attributes[base + 1];
                                int set = Actor.attributes[base + 2];
                                // A group-0 set that is not loaded is swapped by 2: 0 becomes 2, 1 becomes 3, 2
                                // becomes 0 and 3 becomes 1.
                                if (group == 0 && !setLoaded[0][set]) {
                                    set = set > 1 ? set - 2 : set + 2;
                                }
                                setAnimationSpriteSet(animId, group, set);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    byte size = componentSizes[component];
                    for (int i = paramCount; i < size; i++) {
                        if (Actor.attributes[i + base] == -32767) {
                            Actor.attributes[i + base] = 0;
                        }
                    }
                    return;
                }
                if (phase == 2) {
                    switch (component) {
                        case 1: {
                            int actorId = actor.getId();
                            for (byte k = 0; k < 8; k++) {
                                // Removing an entry shifts the later ones down. Removing index 0 resets follow
                                // mode, clears the focus actor and sends event 147 to the new leader, if any.
                                if (followers[k] == actorId) {
                                    followers[k] = -1;
                                    for (byte n = k; n < 7; n++) {
                                        followers[n] = followers[n + 1];
                                    }
                                    followers[7] = -1;
                                    followerTop--;
                                    if (k == 0) {
                                        followMode = 0;
                                        if (followerTop > -1) {
                                            runActorEvent(followers[0], 147);
                                        }
                                        focusActor = -1;
                                    }
                                }
                            }
                            break;
                        }
                        case 2:
                            actor.setVisible(true);
                            break;
                        case 17: {
                            int animId = Actor.attributes[base + 5];
                            if (Actor.attributes[base + 4] == 0) {
                                // Only animations this component allocated (attribute 4 equal to 0) are
                                // stopped and freed. animationInUse, like animations, is indexed by id - 1.
                                SpriteAnimation anim = animations[animId - 1];
                                anim.stop();
                                anim.reset(0, 0);
                                anim.release();
                                animationInUse[animId - 1] = 0;
                            }
                            setAnimationId(base, -32767);
                            break;
                        }
                        default:
                            break;
                    }
                    byte size = componentSizes[component];
                    for (int i = 1; i < size; i++) {
                        Actor.attributes[i + base] = -32767;
                    }
                    return;
                }
                switch (component) {
                    case 18: {
                        short track = ((short[]) context)[argIndex];
                        if (!soundEnabled) {
                            stopPlayer();
                            return;
                        }
                        // Only tracks 0 to 3 play. With sound off, this command stops playback instead.
                        if (track < 4) {
                            playSound(track + 184549680, false);
                        }
                        return;
                    }
                    case 19:
                        actor.setActive(((short[]) context)[argIndex] == 1);
                        return;
                    case 20: {
                        short[] args = (short[]) context;
                        short category = args[argIndex];
                        int boxLink = actor.getLinkIndex(5);
                        int boxId;
                        if (boxLink != -1 && (boxId = Actor.attributes[boxLink + 5]) != -1) {
                            int[] bounds = newFrameBox(boxId);
                            int[] pos = {actor.getX(), actor.getY()};
                            int[] otherBounds = new int[4];
                            int[] otherPos = new int[2];
                            for (int i = 0; i < Actor.count; i++) {
                                Actor other;
                                if ((other = Actor.get(i)).kind != -1 && isInChain(other.kind, category)) {
                                    otherPos[0] = other.getX();
                                    otherPos[1] = other.getY();
                                    int spriteLink;
                                    if ((spriteLink = other.getSpriteLink()) != -1) {
                                        readFrameBox(Actor.attributes[spriteLink + 5], otherBounds);
                                    }
                                    if (boxesOverlap(bounds, pos, otherBounds, otherPos)) {
                                        registerSlot(other);
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 21: {
                        short[] args = (short[]) context;
                        short first = args[argIndex + 1];
                        short second = args[argIndex + 2];
                        short third = args[argIndex + 3];
                        short fullScreen = args[argIndex + 5];
                        // showDialogText runs while only the first entry is set and the other two are -1. The full
                        // set is stored after it returns.
                        dialogTextIds[0] = first;
                        dialogTextIds[1] = -1;
                        dialogTextIds[2] = -1;
                        dialogIndex = 0;
                        dialogOpen = true;
                        dialogBorderSprite = dialogFrameSheet;
                        dialogColor = 4605510;
                        // There is a 10-pixel margin on every side. On a 240-pixel-tall screen the box is 220
                        // high at y 10.
                        dialogX = 10;
                        dialogWidth = screenWidth - 20;
                        dialogHeight = screenHeight - 20;
                        dialogFrameVisible = true;
                        dialogY = screenHeight - (dialogHeight + 10);
                        showDialogText(first, false);
                        dialogTextIds[0] = first;
                        dialogTextIds[1] = second;
                        dialogTextIds[2] = third;
                        dialogIndex = 0;
                        dialogFullScreen = fullScreen != 0;
                        return;
                    }
                    case 22: {
                        int aimLink;
                        if ((aimLink = actor.getLinkIndex(4)) != -1) {
                            if (Actor.attributes[aimLink + 5] != -1) {
                                runActorEvent(actor.id, 142);
                                return;
                            }
                            runActorEvent(actor.id, 143);
                        }
                        return;
                    }
                    case 23: {
                        short[] args = (short[]) context;
                        short speed = args[argIndex];
                        short direction = args[argIndex + 1];
                        short turnMode = args[argIndex + 2];
                        int moveLink;
                        if ((moveLink = actor.getLinkIndex(8)) != -1) {
                            if (speed != -1) {
                                setSpeed(moveLink, speed * cellWidth);
                            }
                            if (direction != -1) {
                                setDirection(actor, moveLink, direction);
                            }
                            setTurnMode(moveLink, turnMode);
                        }
                        return;
                    }
                    case 24: {
                        short[] args = (short[]) context;
                        short angle = args[argIndex];
                        short phaseBase = args[argIndex + 1];
                        short mode = args[argIndex + 2];
                        int rotLink;
                        if ((rotLink = actor.getLinkIndex(9)) != -1) {
                            Actor.attributes[rotLink + 3] = mode;
                            if (angle != -1) {
                                setRotation(actor, rotLink, angle);
                            }
                            if (phaseBase != -1) {
                                int animLink;
                                if ((animLink = actor.getLinkIndex(7)) != -1) {
                                    Actor.attributes[rotLink + 2] = phaseBase;
                                    setAnimation(actor, animLink, phaseBase + computeSector(rotLink, Actor.attributes[rotLink + 1]), false);
                                }
                            }
                        }
                        return;
                    }
                    case 25: {
                        short[] args = (short[]) context;
                        short offsetX = args[argIndex];
                        short offsetY = args[argIndex + 1];
                        short rotate = args[argIndex + 2];
                        int attachLink;
                        if ((attachLink = actor.getLinkIndex(6)) != -1) {
                            setAttachOffsetX(attachLink, offsetX);
                            setAttachOffsetY(attachLink, offsetY);
                            setAttachRotate(attachLink, rotate);
                            if (rotate == 1) {
                                int parentId = Actor.attributes[attachLink + 5];
                                Actor parent = Actor.get(parentId);
                                int parentMoveLink = parent.getLinkIndex(8);
                                int rotLink = actor.getLinkIndex(9);
                                if (parentMoveLink != -1 && rotLink != -1) {
                                    setDirection(parent, parentMoveLink, Actor.attributes[parentMoveLink + 2]);
                                    setRotation(actor, rotLink, Actor.attributes[parentMoveLink + 2]);
                                }
                                return;
                            }
                            int rotLink = actor.getLinkIndex(9);
                            int aimLink = actor.getLinkIndex(4);
                            int angle;
                            if (rotLink != -1 && aimLink != -1 && (angle = getAimAngle(aimLink)) > -1) {
                                setRotation(actor, rotLink, angle);
                            }
                        }
                        return;
                    }
                    case 26: {
                        int carryLink;
                        Actor attached;
                        if ((carryLink = actor.getLinkIndex(3)) != -1
                                && getLayer((attached = Actor.get(Actor.attributes[carryLink + 2])).getLayerIndex()).isActive()) {
                                    attached.setLocked(false);
                                }
                        return;
                    }
                    case 27: {
                        int carryLink;
                        Actor attached;
                        if ((carryLink = actor.getLinkIndex(3)) != -1
                                && getLayer((attached = Actor.get(Actor.attributes[carryLink + 2])).getLayerIndex()).isActive()) {
                                    attached.setLocked(true);
                                }
                        return;
                    }
                    case 28: {
                        short mode = ((short[]) context)[argIndex];
                        int carryLink;
                        if ((carryLink = actor.getLinkIndex(3)) != -1) {
                            setAttachMode(carryLink, mode);
                        }
                        return;
                    }
                    case 29: {
                        int weaponLink;
                        if ((weaponLink = actor.getLinkIndex(13)) != -1) {
                            setTriggerHeld(weaponLink, 1);
                            // With the burst already spent, event 148 is sent at once, as the update does when
                            // a burst runs out.
                            if (getBurstCount(weaponLink) > Actor.attributes[weaponLink + 3] - 1) {
                                runActorEvent(actor.id, 148);
                            }
                        }
                        return;
                    }
                    case 30: {
                        int weaponLink;
                        if ((weaponLink = actor.getLinkIndex(13)) != -1) {
                            setTriggerHeld(weaponLink, 0);
                        }
                        return;
                    }
                    case 31:
                        releaseSlot(findSlot(actor.getId()));
                        return;
                    case 32: {
                        int carryLink;
                        if ((carryLink = actor.getLinkIndex(3)) != -1) {
                            releaseSlot(findSlot(Actor.attributes[carryLink + 2]));
                            actor.removeComponent(3);
                        }
                        return;
                    }
                    case 33:
                        pendingState = 108;
                        return;
                    case 34:
                        pendingState = 109;
                        return;
                    case 35: {
                        short axis = ((short[]) context)[argIndex];
                        int partnerLink;
                        int boxLink;
                        if ((partnerLink = actor.getLinkIndex(15)) != -1 && (boxLink = actor.getLinkIndex(5)) != -1) {
                            int partnerId;
                            Actor partner = Actor.get(partnerId = Actor.attributes[boxLink + 4]);
                            if (partnerId != -1 && isInChain(partner.getType(), 35)) {
                                setPartner(partnerLink, partnerId);
                                Actor.attributes[partnerLink + 2] = axis;
                                // The distance is stored in fixed point along the chosen axis: 1 means y, and
                                // any other value means x.
                                setPartnerDistance(partnerLink, Math.abs(axis == 1 ? partner.getY() - actor.getY() : partner.getX() - actor.getX()));
                            }
                        }
                        return;
                    }
                    case 36: {
                        int partnerLink;
                        int partnerId;
                        if ((partnerLink = actor.getLinkIndex(15)) != -1 && (partnerId = Actor.attributes[partnerLink + 3]) != -1) {
                            Actor partner = Actor.get(partnerId);
                            int axis = Actor.attributes[partnerLink + 2];
                            int boxLink = actor.getLinkIndex(5);
                            int partnerBoxLink = partner.getLinkIndex(5);
                            if (boxLink != -1 && partnerBoxLink != -1) {
                                int box = Actor.attributes[boxLink + 5];
                                int partnerBox = Actor.attributes[partnerBoxLink + 5];
                                int x = actor.getX() >> 10;
                                int y = actor.getY() >> 10;
                                int partnerX = partner.getX() >> 10;
                                int partnerY = partner.getY() >> 10;
                                if (axis == 1) {
                                    int gap = partner.getY() - actor.getY();
                                    // The link holds while the gap along the stored axis is within the stored
                                    // distance plus 128 (one eighth of a pixel) and the boxes overlap on the
                                    // other axis. Otherwise it is cleared and event 157 is sent.
                                    if (Math.abs(gap) <= Actor.attributes[partnerLink + 4] + 128 && boxLeft(box) + x <= boxRight(partnerBox) + partnerX
                                            && boxRight(box) + x >= boxLeft(partnerBox) + partnerX) {
                                                setPartnerLinked(partnerLink, 1);
                                                runActorEvent(actor.getId(), 156);
                                                return;
                                            }
                                } else {
                                    int gap = partner.getX() - actor.getX();
                                    if (Math.abs(gap) <= Actor.attributes[partnerLink + 4] + 128 && boxTop(box) + y <= boxBottom(partnerBox) + partnerY
                                            && boxBottom(box) + y >= boxTop(partnerBox) + partnerY) {
                                                setPartnerLinked(partnerLink, 1);
                                                runActorEvent(actor.getId(), 156);
                                                return;
                                            }
                                }
                            }
                        }
                        setPartnerLinked(partnerLink, 0);
                        setPartner(partnerLink, -1);
                        runActorEvent(actor.getId(), 157);
                        return;
                    }
                    case 37: {
                        int partnerLink;
                        if ((partnerLink = actor.getLinkIndex(15)) != -1) {
                            setPartnerLinked(partnerLink, 0);
                        }
                        return;
                    }
                    case 38: {
                        short order = ((short[]) context)[argIndex];
                        int slot;
                        if ((slot = findSlot(actor.getId())) != -1) {
                            unwindScriptStack(slot);
                            runEndHandler(slot);
                            setSlotScript(slot, order);
                            runStartHandler(slot, order);
                        }
                        return;
                    }
                    case 39: {
                        short[] args = (short[]) context;
                        short order = args[argIndex];
                        short clear = args[argIndex + 1];
                        int slot;
                        if ((slot = findSlot(actor.getId())) != -1) {
                            if (clear == 1) {
                                unwindScriptStack(slot);
                            }
                            // push the order in front of the slot's queue
                            int head;
                            // Each slot holds 16 shorts: the category at slot*16 and a 13-entry order queue
                            // from +3. Slot 2 uses 35 to 47, and shifting right drops the last order.
                            for (int k = (head = (slot << 4) + 3) + 13 - 1; k > head; k--) {
                                slotTable[k] = slotTable[k - 1];
                            }
                            slotTable[head] = order;
                            runStartHandler(slot, order);
                        }
                        return;
                    }
                    case 40: {
                        short resume = ((short[]) context)[argIndex];
                        int slot;
                        if ((slot = findSlot(actor.getId())) != -1) {
                            unwindScriptStack(slot);
                            runEndHandler(slot);
                            // With no next order the slot is released. Otherwise resume decides whether the
                            // current order starts again now.
                            if (popSlot(slot) == -1) {
                                releaseSlot(slot);
                                return;
                            }
                            if (resume != 0) {
                                runStartHandler(slot, getSlotScript(slot));
                            }
                        }
                        return;
                    }
                    case 41: {
                        short[] args = (short[]) context;
                        short range = args[argIndex];
                        short category = args[argIndex + 1];
                        int moveLink;
                        int targetId;
                        if ((moveLink = actor.getLinkIndex(8)) != -1
                                && (targetId = findNearestUnit(actor, actor.isFriendly(), category, -1, range * cellWidth, 0)) != -1) {
                                    Actor targetActor = Actor.get(targetId);
                                    int[] from = {actor.getX(), actor.getY()};
                                    int[] to = {targetActor.getX(), targetActor.getY()};
                                    int boxLink;
                                    int boxId;
                                    if ((boxLink = targetActor.getLinkIndex(5)) != -1 && (boxId = Actor.attributes[boxLink + 5]) != -1) {
                                        int[] box = newFrameBox(boxId);
                                        box[0] += to[0];
                                        box[1] += to[1];
                                        box[2] += to[0];
                                        box[3] += to[1];
                                        int major = 0;
                                        int minor = 1;
                                        int[] edge = {0, 0, 0, 0};
                                        // The major axis is the box's longer side.
                                        if (box[2] - box[0] < box[3] - box[1]) {
                                            major = 1;
                                            minor = 0;
                                        }
                                        // pick the box side facing the shooter
                                        if (from[major] > box[major] && from[major] < box[major + 2]) {
                                            edge[major] = box[major];
                                            edge[major + 2] = box[major + 2];
                                            if (from[minor] < box[minor]) {
                                                int side = box[minor];
                                                edge[minor + 2] = side;
                                                edge[minor] = side;
                                            } else {
                                                int side = box[minor + 2];
                                                edge[minor + 2] = side;
                                                edge[minor] = side;
                                            }
                                        } else {
                                            edge[minor] = box[minor];
                                            edge[minor + 2] = box[minor + 2];
                                            if (from[major] < box[major]) {
                                                int side = box[major];
                                                edge[major + 2] = side;
                                                edge[major] = side;
                                            } else {
                                                int side = box[major + 2];
                                                edge[major + 2] = side;
                                                edge[major] = side;
                                            }
                                        }
                                        // closest point of that side to the shooter
                                        int[] segment = {edge[2] - edge[0], edge[3] - edge[1]};
                                        int[] offset = {from[0] - edge[0], from[1] - edge[1]};
                                        long projection;
                                        // The projection is clamped to the side. Before its start it gives the first
                                        // corner and past its length the second. Otherwise the ratio is on a 1024
                                        // scale: a projection of a quarter of lengthSq gives 256.
                                        if ((projection = dot(offset, segment)) <= 0L) {
                                            to[0] = edge[0];
                                            to[1] = edge[1];
                                        } else {
                                            long lengthSq = dot(segment, segment);
                                            if (projection >= lengthSq) {
                                                to[0] = edge[2];
                                                to[1] = edge[3];
                                            } else {
                                                int ratio = (int) ((projection << 10) / lengthSq);
                                                to[0] = edge[0] + ((edge[2] - edge[0]) * ratio >> 10);
                                                to[1] = edge[1] + ((edge[3] - edge[1]) * ratio >> 10);
                                            }
                                        }
                                    }
                                    int[] diff = {from[0] - to[0], from[1] - to[1]};
                                    int[] up = {0, 1024};
                                    // The angle from straight up is mirrored as 360 minus it when diff x is positive.
                                    int angle = diff[0] > 0 ? 360 - angleBetween(diff, up) : angleBetween(diff, up);
                                    runActorEvent(actor.getId(), 159);
                                    int turnMode = Actor.attributes[moveLink + 3];
                                    // Turn mode is 0 only for this call and is restored afterwards.
                                    setTurnMode(moveLink, 0);
                                    setDirection(actor, moveLink, angle);
                                    setTurnMode(moveLink, turnMode);
                                    return;
                                }
                        runActorEvent(actor.getId(), 160);
                        return;
                    }
                    case 42: {
                        short[] args = (short[]) context;
                        short event = args[argIndex];
                        short category = args[argIndex + 1];
                        int boxLink = actor.getLinkIndex(5);
                        int boxId;
                        if (boxLink != -1 && (boxId = Actor.attributes[boxLink + 5]) != -1) {
                            int[] bounds = newFrameBox(boxId);
                            int[] pos = {actor.getX(), actor.getY()};
                            int[] otherBounds = new int[4];
                            int[] otherPos = new int[2];
                            int slot = firstMatchingSlot(category);
                            while (slot != -1) {
                                while (true) {
                                    int memberId;
                                    if ((memberId = slotActorId(slot)) != actor.id && isInChain(slotTable[slot << 4], category)) {
                                        Actor member = Actor.get(memberId);
                                        otherPos[0] = member.getX();
                                        otherPos[1] = member.getY();
                                        int spriteLink;
                                        if ((spriteLink = member.getSpriteLink()) != -1) {
                                            readFrameBox(Actor.attributes[spriteLink + 5], otherBounds);
                                        }
                                        if (boxesOverlap(bounds, pos, otherBounds, otherPos)) {
                                            runScriptEvent(slot, event + 57);
                                        }
                                    }
                                    // Sending an event can change which actor holds the slot. The same slot is
                                    // then visited again for the new actor, and the scan moves on only when
                                    // the actor is unchanged or the slot is empty.
                                    int current = slotActorId(slot);
                                    if (memberId == current || current == -1) {
                                        slot = nextMatchingSlot(category, slot);
                                        break;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    case 43: {
                        short[] args = (short[]) context;
                        short event = args[argIndex];
                        short category = args[argIndex + 1];
                        short rangeX = args[argIndex + 2];
                        short rangeY = args[argIndex + 3];
                        int maxX = rangeX * cellWidth;
                        int maxY = rangeY * cellHeight;
                        int x = actor.getX();
                        int y = actor.getY();
                        for (int i = 0; i < Actor.count; i++) {
                            Actor other;
                            short kind;
                            if (i != actor.id && (kind = (other = Actor.get(i)).kind) != -1 && isInChain(kind, category)) {
                                int otherX = other.getX();
                                int otherY = other.getY();
                                // Ranges are in cells and are checked strictly per axis, which makes a box
                                // rather than a circle.
                                if (Math.abs(x - otherX) < maxX && Math.abs(y - otherY) < maxY) {
                                    runScriptEvent(findSlot(i), event + 57);
                                }
                            }
                        }
                        return;
                    }
                    case 44: {
                        short[] args = (short[]) context;
                        short event = args[argIndex];
                        short source = args[argIndex + 1];
                        int actorId = -1;
                        if (source == 2) {
                            int attachLink;
                            if ((attachLink = actor.getLinkIndex(6)) != -1) {
                                actorId = Actor.attributes[attachLink + 5];
                            }
                        } else if (source == 1) {
                            int carryLink;
                            if ((carryLink = actor.getLinkIndex(3)) != -1) {
                                actorId = Actor.attributes[carryLink + 2];
                            }
                        } else {
                            actorId = actor.id;
                        }
                        int slot;
                        if ((slot = findSlot(actorId)) != -1) {
                            runScriptEvent(slot, event + 57);
                        }
                        return;
                    }
                    case 45: {
                        short[] args = (short[]) context;
                        short event = args[argIndex];
                        short category;
                        int slot = firstMatchingSlot(category = args[argIndex + 1]);
                        while (slot != -1) {
                            while (true) {
                                int memberId = slotActorId(slot);
                                if (isInChain(slotTable[slot << 4], category) && actor.id != memberId) {
                                    runScriptEvent(slot, event + 57);
                                }
                                int current = slotActorId(slot);
                                if (memberId == current || current == -1) {
                                    slot = nextMatchingSlot(category, slot);
                                    break;
                                }
                            }
                        }
                        return;
                    }
                    case 46:
                        actor.removeComponent(((short[]) context)[argIndex]);
                        return;
                    case 47: {
                        short[] args = (short[]) context;
                        short layerId = args[argIndex];
                        boolean on = args[argIndex + 1] == 1;
                        Layer zone;
                        switch ((zone = getLayer(layerId)).type) {
                            case 1:
                                zone.setTilesShown(on);
                                break;
                            case 2:
                                zone.setSpawning(on);
                                return;
                            case 3:
                                zone.setBlocking(on);
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    case 48: {
                        short[] args = (short[]) context;
                        short type = args[argIndex];
                        short x = args[argIndex + 1];
                        short y = args[argIndex + 2];
                        short layerIndex = args[argIndex + 4];
                        short active = args[argIndex + 5];
                        Actor spawned = Actor.create(type, x, y, (byte) layerIndex, (byte) 0);
                        registerSlot(spawned);
                        spawned.setActive(active == 1);
                        return;
                    }
                    case 49: {
                        short[] args = (short[]) context;
                        short type = args[argIndex];
                        short offsetX = args[argIndex + 2];
                        short offsetY = args[argIndex + 3];
                        short active = args[argIndex + 4];
                        short attach = args[argIndex + 5];
                        short carry = args[argIndex + 6];
                        short rotate = args[argIndex + 7];
                        int dx = offsetX * cellWidth;
                        int dy = offsetY * cellHeight;
                        Actor spawned = Actor.create(type, actor.getX() + dx, actor.getY() + dy, actor.getLayerIndex(), (byte) 0);
                        spawned.setActive(active == 1);
                        registerSlot(spawned);
                        if (attach == 1) {
                            if (spawned.id < actor.id) {
                                spawned.setVisible(fitInView(spawned, false));
                            }
                            int attachLink = spawned.createLink(6);
                            setAttachOffsetX(attachLink, dx);
                            setAttachOffsetY(attachLink, dy);
                            setAttachRotate(attachLink, rotate);
                            enableAttach(attachLink);
                            setAttachParent(attachLink, actor.getId());
                            if (carry == 1) {
                                int carryLink = actor.createLink(3);
                                setAttached(carryLink, spawned.getId());
                                setAttachMode(carryLink, 1);
                            }
                        }
                        return;
                    }
                    case 50: {
                        short category = ((short[]) context)[argIndex];
                        int slot = findSlot(actor.getId());
                        if (slot != -1) {
                            int memberId = slotActorId(slot);
                            // The actor moves from its old category list to the new one, and both the slot and
                            // the actor take the new category.
                            unregisterTypeMember(slotTable[slot << 4]);
                            registerTypeMember(category, memberId);
                            slotTable[slot << 4] = category;
                            Actor.get(memberId).setType(category);
                        }
                        return;
                    }
                    case 51: {
                        short[] args = (short[]) context;
                        short first = args[argIndex];
                        short second = args[argIndex + 1];
                        // Only first values below 7 are recorded, and a pair already in the list is not added
                        // twice.
                        if (first < 7) {
                            for (int k = 0; k < pairCount; k++) {
                                int pos = k << 1;
                                if (pairs[pos] == first && pairs[pos + 1] == second) {
                                    return;
                                }
                            }
                            int pos = pairCount << 1;
                            pairs[pos] = (byte) first;
                            pairs[pos + 1] = (byte) second;
                            pairCount++;
                            return;
                        }
                        return;
                    }
                    case 52: {
                        short self = ((short[]) context)[argIndex];
                        focusActor = self == 1 ? actor.getId() : getFollowLeader();
                        return;
                    }
                    case 53: {
                        int carryLink;
                        Actor attached;
                        int aimLink;
                        int targetId;
                        if (reinforcements > 0 && (carryLink = actor.getLinkIndex(3)) != -1
                                && (aimLink = (attached = Actor.get(Actor.attributes[carryLink + 2])).getLinkIndex(4)) != -1
                                && (targetId = Actor.attributes[aimLink + 5]) != -1) {
                                    Actor targetActor = Actor.get(targetId);
                                    int x = targetActor.getX();
                                    int y = targetActor.getY();
                                    int spriteLink;
                                    if ((spriteLink = targetActor.getSpriteLink()) != -1) {
                                        // The marker spawns at the target's box bottom, shifted from pixels into fixed
                                        // point. The attached actor then carries it with mode 0.
                                        y += boxBottom(Actor.attributes[spriteLink + 5]) << 10;
                                    }
                                    Actor marker = Actor.create(31, x, y, actor.getLayerIndex(), (byte) 0);
                                    registerSlot(marker);
                                    int newCarryLink = attached.createLink(3);
                                    setAttached(newCarryLink, marker.getId());
                                    setAttachMode(newCarryLink, 0);
                                    runActorEvent(actor.getId(), 168);
                                }
                        return;
                    }
                    case 54: {
                        short type = ((short[]) context)[argIndex];
                        int x = actor.getX();
                        int y = actor.getY();
                        int spriteLink;
                        if ((spriteLink = actor.getSpriteLink()) != -1 && findShotMarker(2, Actor.attributes[spriteLink + 5])) {
                            x += markerX << 10;
                            y += markerY << 10;
                        }
                        // first enabled zone of type 2
                        byte layerIndex = -1;
                        for (int k = 0; k < layers.length; k++) {
                            if (layers[k].type == 2 && layers[k].enabled) {
                                layerIndex = (byte) k;
                                break;
                            }
                        }
                        // layerIndex stays -1 when no enabled type-2 layer exists.
                        Actor projectile = Actor.create(type, x, y, layerIndex, (byte) 0);
                        registerSlot(projectile);
                        int flightLink;
                        int aimLink;
                        int targetId;
                        if ((flightLink = projectile.getLinkIndex(14)) != -1 && (aimLink = actor.getLinkIndex(4)) != -1
                                && (targetId = Actor.attributes[aimLink + 5]) != -1) {
                                    Actor targetActor = Actor.get(targetId);
                                    aimProjectile(flightLink, projectile, targetActor.getX(), targetActor.getY());
                                }
                        return;
                    }
                    case 55: {
                        short[] args = (short[]) context;
                        short range = args[argIndex];
                        short category = args[argIndex + 1];
                        short damage = args[argIndex + 2];
                        short damageType = args[argIndex + 3];
                        int actorId = actor.getId();
                        int[] diff = new int[2];
                        int maxRange = range * cellWidth;
                        for (int i = 0; i < Actor.count; i++) {
                            Actor other;
                            int otherCategory;
                            if (i != actorId && (otherCategory = (other = Actor.get(i)).getType()) != -1 && i != actorId
                                    && !other.isDead() && isInChain(otherCategory, category)) {
                                        diff[0] = actor.getX() - other.getX();
                                        diff[1] = actor.getY() - other.getY();
                                        int distance;
                                        int damageLink;
                                        // The range is in cells, and the check is strict.
                                        if ((distance = vectorLength(diff)) >= 0 && distance < maxRange && (damageLink = other.getLinkIndex(11)) != -1) {
                                            int partnerLink;
                                            if (damageType != 1 && (partnerLink = other.getLinkIndex(15)) != -1 && Actor.attributes[partnerLink + 1] == 1) {
                                                int[] from = {actor.getX(), actor.getY()};
                                                int[] to = {other.getX(), other.getY()};
                                                int partnerId;
                                                if ((partnerId = Actor.attributes[partnerLink + 3]) != -1 && findSlot(partnerId) != -1) {
                                                    // the linked partner shields the target from this side
                                                    Actor partner = Actor.get(partnerId);
                                                    int partnerBoxLink = partner.getLinkIndex(5);
                                                    int partnerBox = Actor.attributes[partnerBoxLink + 5];
                                                    int[] fraction = new int[2];
                                                    // A fraction up to 1024 means the partner's box lies between
                                                    // source and target, so the target takes no damage. Damage type 1
                                                    // skips this check.
                                                    if (clipSegmentToBox(from, to, new int[]{partner.getX(), partner.getY()}, newFrameBox(partnerBox), fraction) <= 1024) {
                                                        continue;
                                                    }
                                                }
                                            }
                                            applyDamage(other, damageLink, damage, damageType);
                                            int hitEvent = 153;
                                            if (distance != 0) {
                                                int[] up = {0, 1024};
                                                // A distance of 0 keeps event 153. Otherwise a heading from target to
                                                // source above 180 gives 153, and any other gives 151.
                                                hitEvent = (diff[0] > 0 ? 360 - angleBetween(diff, up) : angleBetween(diff, up)) > 180 ? 153 : 151;
                                            }
                                            runActorEvent(other.getId(), hitEvent);
                                        }
                                    }
                        }
                        return;
                    }
                    case 56:
                        reinforcements--;
                        break;
                    default:
                        break;
                }
            }
}
