import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameEngine {
    private Image image;
    private int frameCount;
    private static short[] activeActors;
    private static short[] drawOrder;
    private static int characterCount;
    private static int drawCount;
    private static boolean showCharacterStats = false;
    private static boolean showDebugMarker = false;
    private static short[] tileIds;
    private static short[] tileFlags;
    private static short[] objectIds;
    private static short[] objectParams;
    private static short[] eventIds;
    private static short[] eventParams;
    public static short[] sharedValues;
    private static byte[] mapData;
    private static int mapSize;
    private static short[] mapOffsets;
    private static byte[] stateData;
    private static int[] pointA = new int[2];
    private static int[] pointB = new int[2];
    private static int[] pointC = new int[2];
    private static int[] pointD = new int[2];
    private static GameCanvas canvas;
    public static int currentScreen;
    public static Display display;
    private static int screenHeight;
    private static int screenWidth;
    private static Image splashImage = null;
    private static String statusText = null;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static Thread gameThread;
    private static String languageCode;
    private static boolean debugMode;
    public static boolean running = true;
    private static Player player;
    private static boolean dialogVisible;
    private static boolean dialogFullScreen;
    private static GameEngine frameSprite;
    private static int dialogColor;
    private static boolean dialogFrameVisible;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int overlayId;
    private static GameEngine introSprite;
    private static int introX;
    private static int introY;
    private static int introStage;
    private static int introTime;
    static boolean transitionActive;
    private static byte[] sineTable;
    private static int[] asinTable;
    private static final long[] segmentA;
    private static final long[] segmentB;
    private static final long[] segmentOffset;
    private static Stack clipStack;
    private static int lifeCount;
    private static HudSprite emptySegment;
    private static HudSprite fullSegment;
    private static HudSprite barCap;
    private static HudSprite lifeIcon;
    private static HudSprite hudBackground;
    private static int hudPadding;
    private static int healthBarX;
    private static int healthLevel;
    private static boolean hudVisible;
    private static int keyState;
    private static int keysPressed;
    private static int keysDown;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int backKey;
    private static boolean softKeysSwapped;
    private static Command leftCommand;
    private static Command rightCommand;
    private static int okCommandPriority;
    private static int backCommandPriority;
    private static char[] softKeyLabels;
    private static boolean loadingScreen;
    private static int loadingTime;
    private static int worldWidth;
    private static int worldHeight;
    private static Layer[] layers;
    private static DataInputStream layerStream;
    private static byte layersLoaded;
    private static int[] resourceIndex;
    private static BitmapFont font;

    private static void paintScene(Graphics graphics) {
        if (loadingScreen) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDialogText(graphics);
            // The hint line appears only once loadingTime exceeds 200.
            if (loadingTime > 200) {
                BitmapFont textFont = font;
                String text = getString(570360160);
                textFont.drawString(graphics, text, (screenWidth - textFont.stringWidth(text)) / 2,
                        screenHeight - textFont.getHeight());
            }
            return;
        }
        // A full-screen dialog hides the layers, actors and HUD.
        if (!dialogVisible || !dialogFullScreen) {
            for (int index = 0; index < layers.length; index++) {
                if (layers[index].visible) {
                    layers[index].draw(graphics);
                }
            }
            // Actors are drawn after all layers, in drawOrder sequence, so later entries appear on
            // top.
            for (int index = 0; index < drawCount; index++) {
                Actor.get(drawOrder[index]).draw(graphics);
            }
            if (debugMode && showCharacterStats) {
                if (characterCount > 50) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(0, 255, 0);
                }
                graphics.drawString(new StringBuffer().append("Characters: ").append(characterCount).toString(), 10, 10, 0);
                if (Actor.count > 150) {
                    graphics.setColor(255, 0, 0);
                } else {
                    graphics.setColor(0, 255, 0);
                }
                graphics.drawString(new StringBuffer().append("TotalChars: ").append(Actor.count).toString(), 10, 24, 0);
            }
            drawHud(graphics);
        }
        if (dialogVisible) {
            if (dialogFullScreen) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            if (dialogFrameVisible) {
                if (frameSprite != null && dialogFrameVisible) {
                    // the frame sheet holds square tiles: 4 corners, top, left, right, bottom
                    int tile = frameSprite.getFrameWidth();
                    int width = dialogWidth;
                    int height = dialogHeight;
                    int left = dialogX + (dialogWidth - width) / 2;
                    int top = dialogY + (dialogHeight - height) / 2;
                    frameSprite.drawRegion(graphics, 0, tile, tile, 0, left, top);
                    frameSprite.drawRegion(graphics, tile, tile, tile, 0, left + width - tile, top);
                    frameSprite.drawRegion(graphics, tile << 1, tile, tile, 0, left, top + height - tile);
                    frameSprite.drawRegion(graphics, tile * 3, tile, tile, 0, left + width - tile, top + height - tile);
                    // Edges are tiled with whole tiles, then one cropped piece covers the
                    // remainder. For example width 100 with tile 16 gives 4 whole top tiles and a
                    // 4 pixel piece.
                    int columns = (width - (tile << 1)) / tile;
                    int rows = (height - (tile << 1)) / tile;
                    int restWidth = width - (tile << 1) - columns * tile;
                    int restHeight = height - (tile << 1) - rows * tile;
                    int bottom = top + height - tile;
                    for (int column = 0; column < columns; column++) {
                        frameSprite.drawRegion(graphics, tile << 2, tile, tile, 0, left + tile + column * tile, top);
                        frameSprite.drawRegion(graphics, tile * 7, tile, tile, 0, left + tile + column * tile, bottom);
                    }
                    int right = left + width - tile;
                    for (int row = 0; row < rows; row++) {
                        frameSprite.drawRegion(graphics, tile * 5, tile, tile, 0, left, top + row * tile + tile);
                        frameSprite.drawRegion(graphics, tile * 6, tile, tile, 0, right, top + row * tile + tile);
                    }
                    if (restWidth > 0) {
                        frameSprite.drawRegion(graphics, tile << 2, restWidth, tile, 0, left + tile + columns * tile, top);
                        frameSprite.drawRegion(graphics, tile * 7, restWidth, tile, 0, left + tile + columns * tile, bottom);
                    }
                    if (restHeight > 0) {
                        frameSprite.drawRegion(graphics, tile * 5, tile, restHeight, 0, left, top + tile + rows * tile);
                        frameSprite.drawRegion(graphics, tile * 6, tile, restHeight, 0, right, top + tile + rows * tile);
                    }
                    graphics.setColor(dialogColor);
                    // The interior fill comes after the border and covers only the area inside it.
                    graphics.fillRect(left + tile, top + tile, width - (tile << 1), height - (tile << 1));
                }
                drawDialogText(graphics);
            }
        }
        // The overlay is drawn last so it sits above dialogs and the HUD.
        if (overlayId != -1) {
            drawOverlay(graphics);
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
                int baseId = resourceIndex[index];
                int patchId = resourceIndex[index + 2];
                byte[] base = loadResourceData(baseId);
                byte[] patch = readResource(patchId);
                // Without a patch the base is returned as loaded.
                if (patch == null) {
                    return base;
                }
                // The base is copied so the array from the base load is not changed. The patch
                // must fit, 41 plus its length at most the base length, or arraycopy throws.
                byte[] merged = new byte[base.length];
                System.arraycopy(base, 0, merged, 0, base.length);
                System.arraycopy(patch, 0, merged, 41, patch.length);
                return merged;
            }
        }
        return readResource(id);
    }

    private static void updateIntro(int elapsed) {
        boolean timedOut = false;
        // Each frame adds at most 200, so a single 1000 step still adds only 200 and one stall
        // cannot cut the stage 2 wait short.
        introTime += Math.min(elapsed, 200);
        if (introStage == 2 && introTime > 800) {
            timedOut = true;
        }
        // transitionActive keeps this block to one run per transition. Stage 3 advances below only
        // after the flag goes false again.
        if ((timedOut || isKeyDown(16777216) && !isKeyDown(4194304)) && !transitionActive) {
            introStage = 3;
            resetEntry(0, 0);
            resetEntry(0, 1);
            resetEntry(1, 0);
            resetEntry(3, 0);
            resetEntry(4, 0);
            resetEntry(5, 0);
            setMode(5);
            transitionActive = true;
            if (!timedOut) {
                // Subtraction binds before the shift, so this centres the sprite: a 240 wide
                // screen and a 100 wide frame give 70. Only a key skip recentres; a timeout keeps
                // the current position.
                introX = screenWidth - introSprite.getFrameWidth() >> 1;
                introY = screenHeight - introSprite.getFrameHeight() >> 1;
            }
        }
        if (introStage == 3 && !transitionActive) {
            introSprite = null;
            // The sprite is dropped before cleanup, and stage 4 makes drawIntro draw nothing.
            cleanup();
            loadString(16);
            introStage = 4;
        }
    }

    private static void drawIntro(Graphics graphics) {
        if (introStage == 4) {
            return;
        }
        if (introSprite != null) {
            introSprite.draw(graphics, introX, introY);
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
        if ((len = length(vector)) != 0) {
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
        int cos = (dot(first, second) << 10) / (length(first) * length(second) >> 10);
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

    private static int length(int[] vector) {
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
    private static boolean intersect(int[] result, int[] start1, int[] end1, int[] start2, int[] end2) {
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
        int low = 0;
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
        return new StringBuffer().append(String.valueOf("cod5.1p")).append("_").append(String.valueOf(slot)).toString();
    }

    private static void delete(int slot) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(slot));
        } catch (Exception e) {
        }
    }

    private static boolean exists(int slot) {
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

    private static byte[] read(int slot, int record) {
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

    private static boolean save(int slot, int record, byte[] data) {
        boolean saved = false;
        RecordStore store = null;
        String name = recordStoreName(slot);

        try {
            try {
                try {
                    // Opens the slot's store, creating it only when opening an existing one fails.
                    store = RecordStore.openRecordStore(name, false);
                } catch (Exception e) {
                    close((RecordStore) null);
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
        int indexOf;
        while ((indexOf = text.indexOf(pattern)) != -1) {
            text = new StringBuffer().append(text.substring(0, indexOf)).append(replacement)
                    .append(text.substring(indexOf + pattern.length())).toString();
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
        if (hudVisible && !dialogVisible) {
            hudBackground.draw(graphics);
            int hudX = hudBackground.x;
            int hudY = hudBackground.y;
            int x = hudX + ((hudPadding >> 1) + lifeIcon.frame[4]);
            for (int index = 0; index < lifeCount; index++) {
                lifeIcon.setPosition(x, hudY);
                lifeIcon.draw(graphics);
                x += lifeIcon.frame[4];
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
                barX += emptySegment.frame[4];
            }
            barCap.setPosition(barX, hudY);
            barCap.draw(graphics);
        }
        // The marker is placed from hudBackground even when the HUD is hidden.
        if (debugMode && showDebugMarker) {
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
            boolean isLeft = keyCode == leftSoftKey || keyCode == -leftSoftKey;
            boolean isRight = keyCode == rightSoftKey || keyCode == -rightSoftKey;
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
            if (keyCode == backKey) {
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

    private static boolean isKeyDown(int mask) {
        // True only when every bit in the mask is held.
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
    private static int collideLayers(int[] first, int[] second, int[] third) {
        int result = 0;
        for (int index = 0; index < layers.length; index++) {
            if (layers[index].type == 3 && layers[index].visible
                    && (result = layers[index].collide(first, second, third)) > 0) {
                return result;
            }
        }
        return result;
    }

    // loads one layer per call; returns true once loading is finished or failed
    private static boolean loadLayersStep() {
        // Call repeatedly while it returns false. The first call reads the layer count and world
        // size, and each later call reads one tagged layer. The call after the last layer closes
        // the stream and sets up actors of kind 4 or 14. A count of 0 finishes on the next call.
        try {
            if (layers != null) {
                if (layersLoaded == layers.length) {
                    layerStream.close();
                    layerStream = null;
                    for (int index = 0; index < Actor.count; index++) {
                        Actor actor;
                        if (matchesKind((actor = Actor.get(index)).kind, 4) || actor.kind == 14) {
                            initActor(actor);
                        }
                    }
                    return true;
                }
                // An unknown tag consumes its byte without filling a slot, so the next call reads
                // the following byte.
                switch (layerStream.readByte()) {
                    case 1:
                        layers[layersLoaded++] = new Layer(layerStream);
                        return false;
                    case 2:
                        layers[layersLoaded] = new Layer(layersLoaded);
                        layers[layersLoaded++].load(layerStream);
                        return false;
                    case 3:
                        layers[layersLoaded++] = new Layer(layerStream, 3);
                        return false;
                    default:
                        return false;
                }
            }
            // A failed header check returns false with layers still null, so the next call tries
            // the header again.
            if (!readHeader(layerStream)) {
                return false;
            }
            try {
                byte count = layerStream.readByte();
                layers = new Layer[count];
                worldWidth = layerStream.readShort();
                worldHeight = layerStream.readShort();
                return false;
            } catch (IOException e) {
                try {
                    layerStream.close();
                    return true;
                } catch (IOException closeError) {
                }
            }
            return true;
        } catch (IOException e) {
            try {
                layerStream.close();
                return true;
            } catch (IOException closeError) {
                return true;
            }
        }
    }
}
