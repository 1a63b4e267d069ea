import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    private Image image;
    private static boolean flag = false;
    private static short[] shortTable;
    public static int counter;
    private static byte[] dataBuffer;
    private static byte[] auxBytes;
    public static short viewLeft = 0;
    public static short viewTop = 0;
    public static short viewRight = 0;
    public static short viewBottom = 0;
    private static int[] viewCenter = new int[2];
    private static int[] cameraPos = new int[2];
    private static int[] cameraDest = new int[2];
    private static int ascentScale = GameEngine.cellSize << 2 << 10;
    private static int[] cameraStep = new int[2];
    private static int cameraMode = 0;
    private static int baseOffset = ascentScale;
    private static int bufferLimit = 512;
    private static int[] flagBits = new int[8];
    private static byte fillCount = -1;
    private static byte fadeState = 0;
    private static int[] pointC = new int[2];
    private static int[] angles = new int[2];
    private static int[] direction = new int[2];
    private static GameCanvas canvas;
    public static Game_CoD5_1P game;
    public static Display display;
    private static int screenHeight;
    private static int screenWidth;
    private static int centerX;
    private static boolean aborted;
    private static Image cachedImage = null;
    private static String statusText = null;
    private static int commandIndex;
    private static boolean persistedFlag;
    private static int worldWidth;
    private static int worldHeight;
    public static int currentLevel;
    public static int cellSize;

    private static boolean isBitSet(byte[] data, int index) {
        // check specified bit at given index in data array (bits start after a 4-byte header)
        return ((data[4 + index / 8] & (1 << (index % 8))) != 0);
    }

    private static int readUnsignedShort2(byte[] src) {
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
        ascentScale = cellSize << 2 << 10;
        cameraStep[0] = 0;
        cameraStep[1] = 0;
        baseOffset = ascentScale;
        bufferLimit = 512;
        // -1 marks an empty slot, and fillCount -1 an empty list, so peek then returns -1.
        for (byte i = 0; i < 8; i++) {
            flagBits[i] = -1;
        }
        fillCount = -1;
        fadeState = 0;
    }

    private static int peek() {
        return fillCount > -1 ? flagBits[0] : -1;
    }

    private static void moveCamera(int targetX, int targetY, boolean snap) {
        // An unchanged destination returns early, so a running step is not recomputed.
        if (targetX == cameraDest[0] && targetY == cameraDest[1]) {
            return;
        }
        cameraDest[0] = targetX;
        cameraDest[1] = targetY;
        cameraMode = 0;
        if (fadeState == 1) {
            cameraPos[0] = viewCenter[0];
            cameraPos[1] = viewCenter[1];
        }
        if (snap) {
            // jump straight to the destination
            cameraPos[0] = cameraDest[0];
            cameraPos[1] = cameraDest[1];
            if (fadeState == 1) {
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
            normalizeVector(cameraStep, cameraStep);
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

    private static boolean fitInView(GameObject obj, boolean clamp) {
        boolean visible = false;
        int x = obj.getX() >> 10;
        int y = obj.getY() >> 10;
        short left = (short) (x - obj.halfWidth);
        short right = (short) (x + obj.halfWidth);
        short top = (short) (y - obj.halfHeight);
        short bottom = (short) (y + obj.halfHeight);
        if (clamp) {
            // push the object back inside the view
            if (left < viewLeft) {
                // The shift binds after the addition, so the pixel edge plus half width becomes
                // fixed point.
                obj.setX(viewLeft + obj.halfWidth << 10);
            }
            if (right > viewRight) {
                obj.setX(viewRight - obj.halfWidth << 10);
            }
            if (top < viewTop) {
                obj.setY(viewTop + obj.halfHeight << 10);
            }
            if (bottom > viewBottom) {
                obj.setY(viewBottom - obj.halfHeight << 10);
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
     * pointC, angles and direction are shared static scratch arrays, so calls must not overlap.
     * hitOut is written only on a hit.
     */
    public static final boolean findEarliestHit(int[] lineStart, int[] lineEnd, int[] from, int[] to, int[] box,
            int[] hitOut, int[] normal) {
        boolean valid = false;
        // set up known point
        pointC[0] = from[0];
        pointC[1] = from[1];
        // line end coordinate
        angles[0] = to[0];
        angles[1] = to[1];
        direction[0] = to[0] - from[0];
        direction[1] = to[1] - from[1];
        int dirLen;
        // only when moving and heading against the normal
        if ((dirLen = vectorLength(direction)) != 0 && (dot(direction, normal) << 10) / dirLen <= 0) {
            int maxHitDist = Integer.MAX_VALUE;
            int[] res = new int[2];
            // trace each corner of the box
            for (int y = 1; y < 4; y += 2) {
                // update start and end Y coordinate
                pointC[1] = from[1] + box[y];
                angles[1] = to[1] + box[y];
                for (int x = 0; x < 4; x += 2) {
                    // update start and end X coordinate
                    pointC[0] = from[0] + box[x];
                    angles[0] = to[0] + box[x];
                    res[1] = Integer.MAX_VALUE;
                    res[0] = Integer.MAX_VALUE;
                    intersectLines(res, pointC, angles, lineStart, lineEnd);
                    // if result is plausible
                    if (res[0] >= 0 && res[0] <= 1024 && res[1] >= 0 && res[1] <= 1024) {
                        // use minimum hit time of matching segments
                        if (res[0] < maxHitDist) {
                            maxHitDist = res[0];
                        }
                        valid = true;
                    }
                }
            }
            // store result
            if (valid) {
                hitOut[0] = maxHitDist;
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
        display = Display.getDisplay(game);
        // parseInt throws NumberFormatException on a non-numeric property. The value is added to
        // every height in resize.
        commandIndex = Integer.parseInt(game.getProperty(
                "Glu-Canvas-Variance", "0"));
        resize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    private static void saveSettings() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
            DataOutputStream out = new DataOutputStream(stream);
            out.writeBoolean(persistedFlag);
            // pad the record to 512 bytes
            int padding = 512 - stream.size();
            while (padding-- > 0) {
                stream.write(0);
            }
            stream.close();
            writeRecord(0, 1, stream.toByteArray());
        } catch (IOException e) {
            return;
        }
    }

    public static void resize(int newWidth, int newHeight) {
        // The stored height includes the property offset.
        newHeight += commandIndex;
        // The image is only recreated when it is missing or must grow; a smaller size keeps the
        // larger image.
        if (aborted
                && (cachedImage == null || newHeight > screenHeight
                || newWidth > screenWidth)) {
            cachedImage = null;
            cachedImage = Image.createImage(newWidth, newHeight);
        }
        screenWidth = newWidth;
        centerX = newWidth >>> 1;
        screenHeight = newHeight;
    }
}
