import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameEngine {
    private Image image;
    private int frameCount;
    private static short[] actorOrder;
    private static short[] glyphOffsets;
    private static int unitCount;
    private static int frameCounter;
    private static boolean gamePaused = false;
    private static boolean hasC = false;
    private static short[] animFrames;
    private static short[] animDurations;
    private static short[] animOffsetsX;
    private static short[] animOffsetsY;
    private static short[] animFlags;
    private static int frameSize;
    private static byte[] resourceBytes;
    private static short[] fw;
    private static short[] channelTimers;
    private static byte[] buf2;
    public static short cursorX = 0;
    public static short cursorX2 = 0;
    public static short cursorLayer = 0;
    private static int[] anchorPos = new int[2];
    private static int[] axisDeltas = new int[2];
    private static int[] axisTimers = new int[2];
    private static int[] delta = new int[2];
    private static int cameraMode = 0;
    private static int cameraModeLimit = ((GameEngine) null).ascentScale;
    private static int bufferLimit = 512;
    private static int[] flagBits = new int[8];
    private static byte fillCount = -1;
    private static byte fadeState = 0;
    private static int[] scrollPos = new int[2];
    private static int[] scrollTarget = new int[2];
    private static int[] scrollSpeed = new int[2];
    private static boolean[] featureFlags = new boolean[3];
    private static GameCanvas canvas;
    public static Game_CoD5_1P game;
    public static Thread[] workerThreads = new Thread[7];
    public static int currentWorker;
    private static boolean needsRepaint = true;
    private static boolean canCache = true;
    private static boolean isAttacking = false;
    public static Display display;
    private static int screenHeight;
    private static int screenWidth;
    private static int centerX;
    private static boolean aborted;
    private static Image cachedImage = null;
    private static long lastTickTime;
    private static long delayMillis;
    private static Thread gameThread;
    private static String statusText;
    private static boolean debugMode;
    private static boolean needsLayout = true;
    private static boolean soundEnabled;
    private static boolean flag;
    private static Player musicPlayer;
    private static Hashtable playerCache;
    private static int currentIndex;
    private static int[] actionParams2;
    private static int actionCounter;
    private static boolean paused2;
    private static boolean hasSpecialAction;
    private static int[] metaValues;
    private static GameEngine currentScene;
    private static boolean hasTarget;
    private static int bonusPoints;
    private static int combo;
    private static int clipRight;
    private static int clipBottom;
    private static int currentTrack;
    private static int dragStartY;
    private static int activeTarget;
    private static final long[] frameTimes;
    private static int hudLevel;
    private static HudElement menuMain;
    private static HudElement menuOptions;
    private static HudElement borderTile;
    private static HudElement markerTile;
    private static HudElement cursor;
    private static int cursorWidth;
    private static int hudOffsetX;
    private static boolean hudDirty;
    private static int gridX;
    private static boolean okOnRight;
    private static int lastKey;
    private static boolean autoAdvance;
    private static int introSlot;
    private static int introTimer;
    private static DataInputStream inputStream;
    private static int[][] altLines;
    private static GameEngine headerView;
    private static BitmapFont font;
    private static String promptText;
    private static int currentType;
    private static boolean bonusPending;
    public static int storyIndex;
    private static char[] charsB;
    private static char[] charsC;
    private static int charCount;
    private static String lastCommandText;
    private static boolean hasCamera;
    private static boolean needsClear;
    private static int[] boneStartX;
    private static int[] boneStartY;
    private static int[] boneEndX;
    private static int[] boneEndY;
    private static boolean introFinished;
    private static String[] menuLabels;
    private static boolean demoActive;
    private static boolean[][] optionFlags;
    private static String[] listItems;
    private static int hudX;
    private static int hudY;
    private static int hudW;
    private static int hudH;
    private static int hudAlpha;
    private static int[] activeEntry;
    private static int hitX;
    private static GameEngine bonusScene;
    private static boolean showGrid;
    private static int menuState;
    private static BitmapFont textRenderer;
    private static int itemSpacing;
    private static int selectedItem;
    private static int scrollOffset;
    private static int listTop;
    private static int visibleItemCount;
    private static GameEngine backgroundSprite;
    private static String titleText;
    private static String subtitleText;
    private static int footerY;
    private static int layoutWidthLimit;
    private static int firstLine;
    private static int layoutRight;
    private static int layoutBottom;
    private static int layoutPadding;
    private static int layoutLineHeight;
    private static boolean animationDone;
    public static int viewWidth;
    public static int viewHeight;
    private static int cacheIndexA;
    private static int cacheIndexB;
    private static byte[] cachedBytes;
    private static Effect[] effects;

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
            // While aborted, drawing goes to the offscreen cachedImage, which is copied to the
            // real Graphics at the end.
            if (aborted && cachedImage != null) {
                gFrame = cachedImage.getGraphics();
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
            synchronized (game) {

                if (menuState == 101 || demoActive) {

                    if (needsClear) {
                        gFrame.setColor(0);
                        gFrame.fillRect(0, 0, screenWidth, screenHeight);
                        needsClear = false;
                    }
                    if (hasCamera || needsClear) {
                        // Centers the first charCount characters horizontally, with the baseline
                        // area two text heights above the bottom edge.
                        textRenderer.drawChars(gFrame, lastCommandText.toCharArray(), 0, charCount, (screenWidth - textRenderer.stringWidth(lastCommandText)) / 2, screenHeight - (textRenderer.getHeight() << 1), 0, 0, screenWidth, screenHeight, 0);
                        hasCamera = false;
                    }
                    renderMessage(gFrame);
                } else {
                    if (menuState >= 100) {
                        Graphics g = gFrame;
                        switch (menuState) {
                            case 102: {
                                render(g);
                                break;
                            }
                            case 108: {
                                render(g);
                                drawTitleFrame(g, charsB);
                                break;
                            }
                            case 109: {
                                render(g);
                                drawTitleFrame(g, charsC);
                                break;
                            }
                        }
                    } else {
                        switch (menuState) {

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
                                // Row i shows menuLabels[scrollOffset + i], so scrollOffset +
                                // visibleItemCount must not exceed menuLabels.length. With a text
                                // height of 12 and itemSpacing 4, rows sit at listTop, listTop +
                                // 16, listTop + 32.
                                for (int row = 0; row < visibleItemCount; row++) {
                                    int rowY = listTop + row * (textRenderer.getHeight() + itemSpacing);
                                    if (row == selectedItem) {
                                        gFrame.setColor(0xFF0000);
                                        gFrame.fillRect(0, rowY, screenWidth, textRenderer.getHeight());
                                    }
                                    textRenderer.drawString(gFrame, menuLabels[scrollOffset + row], centerX, rowY, Graphics.HCENTER | Graphics.TOP);
                                }
                                // soft key label goes in the corner of the confirming key
                                if (okOnRight) {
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
                                backgroundSprite.drawTopLeft(gFrame, centerX, textRenderer.getHeight());
                                if (featureFlags[2]) {
                                    // On a 320-pixel-high screen the subtitle sits at y 213 and
                                    // the blinking title at y 266.
                                    textRenderer.drawString(gFrame, subtitleText, centerX, (screenHeight << 1) / 3, Graphics.HCENTER | Graphics.TOP);
                                }
                                // currentTimeMillis() % 1000 / 500 is 1 only in the second half of
                                // each second, so the title shows for 500 ms and hides for 500 ms.
                                if (System.currentTimeMillis() % 1000 / 500 > 0) {
                                    textRenderer.drawString(gFrame, titleText, centerX, (screenHeight * 5) / 6, Graphics.HCENTER | Graphics.TOP);
                                }
                                break;
                            }
                        }
                    }
                    if (showGrid) {
                        gFrame.setColor(0);
                        gFrame.fillRect(0, 0, screenWidth, screenHeight);
                        if (currentType == 3) {
                            renderMessage(gFrame);
                        } else if (currentType == 1) {
                            drawFooter(gFrame);
                            int lineHeight = hitX;
                            int itemGap = lineHeight / 4;
                            int listWidth = screenWidth;
                            // Arrows are shown only when the list has more entries (hudX) than
                            // visible rows (hudH). The first row then moves down by one arrow
                            // height plus a quarter of it.
                            boolean hasArrows = hudX > hudH;
                            int itemY = hudAlpha;
                            int arrowGap = headerView.getHeight2() / 4;
                            if (hasArrows) {
                                itemY += headerView.getHeight2() + arrowGap;
                            }
                            // Draws entries hudW through hudW + hudH - 1 and underlines entry
                            // hudY. With a lineHeight of 16 the rows are 20 pixels apart.
                            for (int idx = hudW; idx < hudW + hudH; idx++) {
                                int itemX = (listWidth >> 1) - (font.stringWidth(listItems[idx]) >> 1);
                                if (idx == hudY) {
                                    gFrame.setColor(0xCCCCCC);
                                    gFrame.drawRect(itemX, itemY + font.getHeight(), font.stringWidth(listItems[idx]), 1);
                                }
                                // the entry being edited blinks
                                if (!featureFlags[0] || activeEntry != altLines[1] || !listItems[idx].equals(promptText)
                                        || System.currentTimeMillis() % 1000 / 500 > 0) {
                                    font.drawString(gFrame, listItems[idx], itemX, itemY);
                                }
                                itemY += lineHeight + itemGap;
                            }
                            if (hasArrows) {
                                int arrowX = (listWidth - headerView.getWidth2()) / 2;
                                // itemY has already moved past the last row, so removing one gap
                                // puts the down arrow just under the last entry.
                                int downArrowY = itemY - itemGap;
                                headerView.draw(gFrame, arrowX, hudAlpha);
                                headerView.draw(gFrame, arrowX, downArrowY + arrowGap, 1);
                            }
                        } else if (currentType == 0) {
                            drawFooter(gFrame);
                            drawTextLines(gFrame);
                        } else if (currentType == 4) {
                            if (bonusScene != null) {
                                if (bonusScene != null) {
                                    gFrame.setColor(0);
                                    gFrame.fillRect(0, 0, screenWidth, screenHeight);
                                    int sx = (screenWidth - bonusScene.getWidth2()) / 2;
                                    int sy = (screenHeight - bonusScene.getHeight2()) / 2;
                                    bonusScene.draw(gFrame, sx, sy);
                                }
                                drawFooter(gFrame);
                            }
                            drawFooter(gFrame);
                        }
                    }
                }
            }

            // The offscreen copy is shown only while isAttacking is false. handlePause sets it to
            // true.
            if (!isAttacking && aborted && cachedImage != null) {
                graphics.drawImage(cachedImage, 0, 0, 0);
            }
            needsRepaint = false;
        } catch (Exception ex) {
            // Any exception during drawing drops the game thread reference.
            gameThread = null;
        }
    }

    /**
     * Has an effect only while a game is running (canCache false). A pause also lets startGame
     * create a new thread. isAttacking is set in every case.
     */
    protected static void handlePause(boolean isPause) {
        if (!canCache) {
            if (isPause) {
                gameThread = null;
                canCache = true;
                introFinished = true;
            }
            bonusPending = true;
            clearFlag(-1);
            needsLayout = true;
        }
        isAttacking = true;
    }

    protected static void startGame() {
        // canCache guards against starting a second game thread while one is running.
        if (canCache) {
            canCache = false;
            introFinished = false;
            needsClear = true;
            lastTickTime = System.currentTimeMillis();
            delayMillis = 1000;
            gameThread = new Thread(canvas);
            gameThread.start();
            if (autoAdvance) {
                playSound(184549683, false);
            }
            // playSound stops the current player first. If both conditions hold, only the second
            // sound keeps playing.
            if (menuState == 6 || menuState == 16) {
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
        workerThreads[slot] = new Thread(game);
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
     * Vibrates for 800 ms, and only when flag is set.
     */
    private static void vibrate() {
        if (!flag) {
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
     * The text box for currentIndex is inset from the clip area by the scene width on the top/left
     * and by twice that on the right/bottom. Text ids start at 570360187 + idx.
     */
    private static void showMenuItem(int idx, boolean clip) {
        boneStartX[currentIndex] = bonusPoints + currentScene.getWidth2();
        boneEndX[currentIndex] = clipRight - (currentScene.getWidth2() << 1);
        boneStartY[currentIndex] = combo + currentScene.getWidth2();
        boneEndY[currentIndex] = clipBottom - (currentScene.getWidth2() << 1);
        if (!clip) {
            layoutText(getString(idx + 570360187), currentIndex, true, false);
            return;
        }

        String text = getString(idx + 570360187);
        // the values are read from the array held before the layout call
        int[] values = metaValues;
        layoutText(text, currentIndex, true, false);
        // Slot order in the array: 0 to 5 are layout metrics, 6 is the done flag (1 means done), 7
        // is the width limit.
        footerY = values[0];
        firstLine = values[1];
        layoutRight = values[2];
        layoutBottom = values[3];
        layoutPadding = values[4];
        layoutLineHeight = values[5];
        layoutWidthLimit = values[7];
        animationDone = values[6] == 1;
    }

    /**
     * Order matters: the state is cleared before the level stream opens, and the level actor (type
     * levelIdx + 6) is registered before reset() runs.
     */
    public static final void loadLevel(int levelIdx) {
        reset2();
        inputStream = openResourceStream(levelIdx + 587596066);
        Actor actor = Actor.create(levelIdx + 6, 0, 0, (byte) -1, (byte) 0);
        currentTrack = actor.getTrackId();
        registerSlot(actor);
        reset();
        showIntroMessage();
    }

    /**
     * Passing true also drops the cached bytes and effects. The tables and all actors are reset in
     * every case.
     */
    private static void resetState(boolean clearSettings) {
        reset2();
        if (clearSettings) {
            cacheIndexA = 0;
            cacheIndexB = 0;
            cachedBytes = null;
            effects = null;
        }
        resetTables();
        Actor.resetAll();
        reset();
        activeTarget = -1;
        hasSpecialAction = false;
        paused2 = false;
        currentTrack = -1;
        dragStartY = 0;
        System.gc();
    }

    public static final boolean startLevel() {
        boolean ready;
        // Blocks until loadStep reports completion.
        for (ready = false; !ready; ready = loadStep()) {
        }
        if (ready) {
            int mode = 0;
            // All five HUD elements share one mode: 0 when option [5][0] is on, -1 otherwise.
            if (!optionFlags[5][0]) {
                mode = -1;
            }
            menuMain = new HudElement();
            menuOptions = new HudElement();
            borderTile = new HudElement();
            markerTile = new HudElement();
            cursor = new HudElement();
            menuMain.init(5, mode);
            menuOptions.init(5, mode);
            borderTile.init(5, mode);
            markerTile.init(5, mode);
            cursor.init(5, mode);
            menuMain.setMode(3, false, 0);
            menuOptions.setMode(4, false, 0);
            borderTile.setMode(5, false, 0);
            markerTile.setMode(0, false, 0);
            cursor.setMode(1, false, 0);
            cursor.refresh();
            markerTile.refresh();
            menuMain.refresh();
            cursorWidth = cursor.metrics[4];
            hudOffsetX = screenWidth - viewWidth - menuMain.metrics[4] * 10;
            // The + is evaluated before >>. With viewWidth 176 and cursorWidth 16, the cursor x is
            // 96.
            cursor.setPosition(viewWidth + cursorWidth >> 1, viewHeight >> 1);
            hudLevel = 3;
            hudDirty = false;
            applyStep(currentTrack, 154);
            preloadSound(184549683);
            preloadSound(184549680);
            preloadSound(184549681);
            int textId = 570360178 + storyIndex;
            autoAdvance = true;
            introTimer = 0;
            // The intro text slot is allocated once and reused on later levels.
            if (introSlot == -1) {
                introSlot = allocateTextSlot();
            }
            int slot = introSlot;
            boneStartX[slot] = 0;
            boneStartY[slot] = 0;
            boneEndX[slot] = screenWidth;
            // The intro box covers the full width and leaves one text line free at the bottom.
            boneEndY[slot] = screenHeight - textRenderer.getHeight();
            layoutText(getString(textId), introSlot, true, false);
            playSound(184549683, false);
        }
        return ready;
    }

    /**
     * activeTarget is counted down by updateTimeout.
     */
    private static void showIntroMessage() {
        activeTarget = 2000;
        setLabels(0, 570360157);
    }

    /**
     * -1 means idle. A countdown that runs out reads 0 for exactly one call and then becomes -1.
     * For example, 2000 with dt 50 hits 0 on the 40th call and -1 on the 41st.
     */
    private static void updateTimeout(int dt) {
        if (activeTarget >= 0) {
            if (activeTarget == 0) {
                activeTarget = -1;
                return;
            }
            if (dt >= activeTarget) {
                activeTarget = 0;
                return;
            }
            activeTarget -= dt;
        }
    }

    /**
     * Returns dragStartY, which the debug key bit 512 sets to 109.
     */
    private static int updateFrame(int dt) {

        if (debugMode) {
            // Pause toggles only on the frame in which bit 0x200 changes to set, not on every
            // frame it is held.
            if (((gridX ^ frameSize) & 0x200) > 0) {
                if ((gridX & 0x200) == 512) {
                    if (!gamePaused) {
                        gamePaused = true;
                    } else {
                        gamePaused = false;
                    }
                }
            }
            if (hasFlag(8192)) {
                hasC = !hasC;
            }
            if (hasFlag(512)) {
                dragStartY = 109;
            }

        }

        if (autoAdvance) {
            // A long frame adds at most 200 to introTimer, which wraps to 0 after passing 400.
            int dtClamped = dt > 200 ? 200 : dt;
            if (autoAdvance) {
                // The intro runs until the text layout reports it is done. Then step 195 is
                // applied and its music stops.
                autoAdvance = !animationDone;
                updateSelection();
                if (!autoAdvance) {
                    applyStep(currentTrack, 195);
                    stopPlayer();
                }
            }
            introTimer += dtClamped;
            if (introTimer > 400) {
                introTimer = 0;
            }

        } else if (paused2) {
            if (paused2) {
                updateSelection();
                if (animationDone) {
                    // The index is advanced, then checked against the length before it is read.
                    // The list ends at its length or at the first -1.
                    if (!(++actionCounter == actionParams2.length) && actionParams2[actionCounter] != -1) {
                        showMenuItem(actionParams2[actionCounter], false);
                    } else {
                        hasTarget = false;
                        paused2 = false;
                    }
                }
            }
            updateTimeout(dt);
        } else {

            // lastKey is read before the events are sent, so every event in this frame goes to the
            // same actor.
            int prevKey = lastKey;
            int diff = gridX ^ frameSize;
            frameSize = gridX;
            // report every changed key bit as pressed or released
            if (diff != 0) {
                // Bits 0x10 through 0x1000000 cover 21 keys. A press sends event 76 plus the key
                // index, and a release sends 97 plus the key index.
                int bit = 0x10;
                int trackIdx = 0;
                while (bit <= 0x1000000) {
                    if ((diff & bit) != 0) {
                        if ((frameSize & bit) != 0) {
                            Actor.sendEvent(prevKey, trackIdx + 76);
                        } else {
                            Actor.sendEvent(prevKey, trackIdx + 97);
                        }
                    }
                    bit <<= 1;
                    trackIdx++;
                }
            }
            int dtA = dt;
            int dtB = dt;
            // channel states: 1 running, 2 period elapsed, 3 frame longer than the period
            for (int ch = 0; ch < 17; ch++) {
                short limit = fw[ch];
                if (dtB > 0) {
                    // The period is limit. For example, with a limit of 100, a timer at 90 and dt
                    // 30, the timer becomes 20 and the state is 2. A timer that lands exactly on
                    // the limit stays in state 1.
                    channelTimers[ch] += dtB;
                    if (dtB < limit) {
                        if (channelTimers[ch] > limit) {
                            channelTimers[ch] -= limit;
                            buf2[ch] = 2;
                        } else {
                            buf2[ch] = 1;
                        }
                    } else {
                        buf2[ch] = 3;
                    }
                }
            }
            for (int idx = 0; idx < Actor.count; idx++) {
                Actor obj = Actor.get(idx);
                obj.update(dtA);
            }
            // The states are seen only by the actor updates above. A channel that reached state 3
            // restarts its timer at 0.
            for (int ch = 0; ch < 17; ch++) {
                if (buf2[ch] == 3) {
                    channelTimers[ch] = 0;
                }
                buf2[ch] = 0;
            }
            int dtC = dt;
            // cameraMode ramps up by bufferLimit * dt per frame and is capped at cameraModeLimit.
            if (cameraMode < cameraModeLimit && (cameraMode += bufferLimit * dtC) > cameraModeLimit) {
                cameraMode = cameraModeLimit;
            }
            for (int axis = 0; axis < 2; axis++) {
                if (axisDeltas[axis] != axisTimers[axis]) {
                    // The multiplication happens before the shift. With delta 1024, cameraMode
                    // 1024 and dt 50, the step is 50.
                    int step = ((delta[axis] * cameraMode) >> 10) * dtC >> 10;
                    axisDeltas[axis] += axisDeltas[axis] < axisTimers[axis] ? step : -step;
                    // This pins the value to the target once it is reached, so the axis ends
                    // exactly on axisTimers.
                    if (axisDeltas[axis] < axisTimers[axis]) {
                        if ((axisDeltas[axis] += step) > axisTimers[axis]) {
                            axisDeltas[axis] = axisTimers[axis];
                        }
                    } else if ((axisDeltas[axis] -= step) < axisTimers[axis]) {
                        axisDeltas[axis] = axisTimers[axis];
                    }
                }
            }
            // Fade 1 moves the anchor along the axis values. Fade 2 keeps the anchor at the offset
            // from actor flagBits[0].
            if (fadeState == 1) {
                anchorPos[0] = axisDeltas[0];
                anchorPos[1] = axisDeltas[1];
                if (axisDeltas[0] == axisTimers[0] && axisDeltas[1] == axisTimers[1]) {
                    // Once both axes arrive, a pending fill switches to following actor
                    // flagBits[0], which also becomes lastKey. Without a pending fill, the fade
                    // just ends.
                    if (fillCount != -1) {
                        fadeState = 2;
                        axisDeltas[0] = axisTimers[0] = 0;
                        axisDeltas[1] = axisTimers[1] = 0;
                        lastKey = flagBits[0];
                        applyStep(flagBits[0], 146);
                    } else {
                        fadeState = 0;
                    }
                }
            } else if (fadeState == 2) {
                anchorPos[0] = Actor.get(flagBits[0]).getX() + axisDeltas[0];
                anchorPos[1] = Actor.get(flagBits[0]).getY() + axisDeltas[1];
            }
            clampToBounds();
            // Actors of kind -1 are skipped. An actor entering the box gets a slot.
            for (int index = 0; index < Actor.count; index++) {
                Actor obj = Actor.get(index);
                if (obj.kind != -1) {
                    boolean blocked = fitBox(obj, false);
                    if (blocked != obj.isActive()) {
                        if (blocked) {
                            registerSlot(obj);
                        } else {
                            // Only actors whose property 2 is -1 give up their slot when they
                            // leave. A finished or dying actor just frees it. Any other actor also
                            // has its slot's actor deactivated and moved back to its start
                            // position.
                            if (obj.getProperty(2) == -1) {
                                if (obj.isFinished() || obj.isDying()) {
                                    releaseSlot(findSlot(index));
                                } else {
                                    int slot = findSlot(index);
                                    if (slot != -1) {
                                        int key = slotKey(slot);
                                        Actor actor = Actor.get(key);
                                        actor.deactivate();
                                        actor.resetPosition();
                                        removeSlot(slot);
                                    }
                                }
                            }
                        }
                        obj.setActive(blocked);
                    }
                }
            }
            // build the draw list: front layer, then y-sorted actors, then back layer
            frameCounter = 0;
            // glyphOffsets is shared: front entries fill from index 0 upward, back entries fill
            // from 99 downward, and unsorted actors are collected from 100 upward. Front, sorted
            // and back counts together must stay within 100, or the regions overwrite each other.
            int countFwd = 0;
            int countBwd = 0;
            for (int idx = 0; idx < unitCount; idx++) {
                int key = slotKey(idx);
                Actor obj = Actor.get(key);
                if (obj.isActive() && obj.isVisible()) {

                    int aiClass = obj.getProperty(12);
                    if (aiClass == -1) {

                        // Actors without property 12 are sorted by y below.
                        glyphOffsets[frameCounter + 100] = obj.id;
                        frameCounter++;

                        continue;
                    }
                    int dirType = Actor.propertyTable[aiClass + 1];

                    if (dirType == 0) {

                        glyphOffsets[100 - countBwd - 1] = obj.id;
                        countBwd++;

                    } else if (dirType == 1) {

                        glyphOffsets[countFwd] = obj.id;
                        countFwd++;

                    }
                }
            }

            int lastSlot = 0;
            int iterTarget = countFwd + frameCounter;
            // Selection sort: each pass takes the smallest remaining y and marks its entry -1.
            // Ties keep the earlier entry. For example, y values 30, 10 and 20 are drawn in the
            // order 10, 20, 30.
            for (int pos = countFwd; pos < iterTarget; pos++) {
                int candidate = Integer.MAX_VALUE;
                for (int j = 0; j < frameCounter; j++) {
                    if (glyphOffsets[j + 100] != -1) {
                        int temp = Actor.get(glyphOffsets[j + 100]).getY();
                        if (temp < candidate) {
                            candidate = temp;
                            lastSlot = j;
                        }
                    }
                }
                glyphOffsets[pos] = glyphOffsets[lastSlot + 100];
                glyphOffsets[lastSlot + 100] = -1;
            }

            frameCounter += countFwd;
            // Back entries are copied starting from the lowest index, so they come out in the
            // reverse of the order they were found.
            while (countBwd > 0) {
                glyphOffsets[frameCounter] = glyphOffsets[100 - --countBwd - 1];
                frameCounter++;
            }
            updateTimeout(dt);

        }

        return dragStartY;
    }
}
