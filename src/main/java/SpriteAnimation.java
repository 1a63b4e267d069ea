import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a sprite group from the tables GameEngine loads: each step shows a
 * frame for its duration, and a frame is a list of parts, each an image entry (ids below 236)
 * or a rectangle record (236 and up) at an offset from the position. A record whose kind is not
 * 0 is a marker: kind 1 bounds the drawing (the clip), kind 2 is where shots leave.
 */
public final class SpriteAnimation {
    /**
     * Bounds of the current frame from the position: left, top, right, bottom, width, height.
     */
    public int[] frameBounds = new int[6];
    // the area drawing is clipped to, in the same layout; frameBounds when there is no clip marker
    public int[] clipBounds = frameBounds;
    public boolean done = true;
    // sprite group, image set and animation index
    public int spriteGroup = -1;
    public int variant = -1;
    public int animationIndex = -1;
    // durations of the steps in ms, a copy that may be rescaled
    public int[] frameDurations;
    public int x;
    public int y;
    private int totalDuration;
    private int elapsed;
    private boolean loop;

    public void setSpriteGroup(int group, int set) {
        spriteGroup = group;
        variant = set;
    }

    /**
     * Selects animation anim of the group and starts it, at step start when that is positive.
     */
    public void configure(int anim, boolean loop, int start) {
        animationIndex = anim;
        this.loop = loop;
        // spriteGroup must already be set by setSpriteGroup; at -1 this index throws.
        int[] durations = GameEngine.animDurations[spriteGroup][anim];
        frameDurations = new int[durations.length];
        // This is a copy, so rescaling the durations leaves the group's shared table unchanged.
        System.arraycopy(durations, 0, frameDurations, 0, durations.length);
        totalDuration = 0;
        elapsed = 0;
        for (int i = 0; i < frameDurations.length; i++) {
            // start wraps around the step count: with 4 steps, a start of 6 skips the first 2
            // steps. A start of 0 or below skips nothing, and the max keeps an empty list from
            // dividing by zero.
            if (i < start % Math.max(frameDurations.length, 1)) {
                elapsed += frameDurations[i];
            }
            totalDuration += frameDurations[i];
        }
        done = false;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(int total) {
        // Only the total changes, not frameDurations. The end of a one-shot animation and the loop
        // wrap follow this value.
        totalDuration = total;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void update(int dt) {
        if (done) {
            return;
        }
        elapsed += dt;
        if (elapsed >= totalDuration) {
            // A looping animation wraps: with a total of 400, an elapsed of 450 becomes 50. A
            // one-shot animation, or one with a total of 0, stays at its end.
            elapsed = loop && totalDuration > 0 ? elapsed % totalDuration : totalDuration;
        }
    }

    /**
     * True when a one-shot animation has run to its end; it is then done.
     */
    public boolean isFinished() {
        // This reports true only once, because it sets done, and after that update no longer
        // advances the animation.
        if (!done && !loop && elapsed >= totalDuration) {
            done = true;
            return true;
        }
        return false;
    }

    public void stop() {
        done = true;
    }

    public void reset(int x, int y) {
        // done is left as it was, so a stopped animation stays stopped.
        elapsed = 0;
        setPosition(x, y);
    }

    public void release() {
        // The position and done are left as they are.
        spriteGroup = -1;
        variant = -1;
        animationIndex = -1;
        frameDurations = null;
        clipBounds = frameBounds;
    }

    // frame of the step that the elapsed time falls in, or -1
    private int frame() {
        if (frameDurations == null || frameDurations.length == 0) {
            return -1;
        }
        int step = 0;
        // Walks the steps by their durations, and the last step takes any time left over. With
        // durations 100, 100 and 100, an elapsed of 150 is step 1 and 250 is step 2.
        for (int time = elapsed; step < frameDurations.length - 1 && time >= frameDurations[step]; step++) {
            time -= frameDurations[step];
        }
        short[] frames = GameEngine.animFrames[spriteGroup][animationIndex];
        // When there are fewer frames than steps, the later steps show the last frame.
        return frames.length == 0 ? -1 : frames[Math.min(step, frames.length - 1)];
    }

    /**
     * Computes frameBounds from the parts of the current frame that are not markers; all 0 when there
     * are none.
     */
    public void refresh() {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        int frame = frame();
        for (int part = 0; frame != -1 && part < GameEngine.frameIds[spriteGroup][frame].length; part++) {
            int id = GameEngine.frameIds[spriteGroup][frame][part];
            // Markers are left out of the bounds; ids of 236 and up index the rectangle tables
            // from 0.
            if (!GameEngine.isTile(id) && GameEngine.rectKinds[id - 236] != 0) {
                continue;
            }
            int position = GameEngine.framePositions[spriteGroup][frame][part];
            // The position packs x in the high 16 bits and y in the low 16 bits, both signed:
            // 0xFFFE0003 is x -2, y 3.
            int partX = position >> 16;
            int partY = (short) position;
            left = Math.min(left, partX);
            top = Math.min(top, partY);
            right = Math.max(right, partX + width(id));
            bottom = Math.max(bottom, partY + height(id));
        }
        // left > right only when no part was counted.
        if (left > right) {
            left = top = right = bottom = 0;
        }
        frameBounds[0] = left;
        frameBounds[1] = top;
        frameBounds[2] = right;
        frameBounds[3] = bottom;
        frameBounds[4] = right - left;
        frameBounds[5] = bottom - top;
    }

    /**
     * Computes frameBounds and looks for a marker of kind GameEngine.markerKind: markerFound says
     * whether the frame has one, and the clip fields hold it.
     */
    public void updateBounds() {
        refresh();
        // markerFound is shared and is overwritten on every call.
        GameEngine.markerFound = findMarker();
    }

    /**
     * True when the current frame has a marker of kind GameEngine.markerKind; its offset and size
     * are then in GameEngine.markerX, markerY, markerWidth and markerHeight.
     */
    public boolean findMarker() {
        int frame = frame();
        for (int part = 0; frame != -1 && part < GameEngine.frameIds[spriteGroup][frame].length; part++) {
            int id = GameEngine.frameIds[spriteGroup][frame][part];
            // The first matching part wins; any later ones are ignored.
            if (!GameEngine.isTile(id) && GameEngine.rectKinds[id - 236] == GameEngine.markerKind) {
                int position = GameEngine.framePositions[spriteGroup][frame][part];
                GameEngine.markerX = position >> 16;
                GameEngine.markerY = (short) position;
                GameEngine.markerWidth = width(id);
                GameEngine.markerHeight = height(id);
                return true;
            }
        }
        return false;
    }

    private static int width(int id) {
        if (GameEngine.isTile(id)) {
            GameEngine entry = GameEngine.getTileImage(id, false);
            if (entry == null) {
                return 0;
            }
            // transforms 4 to 7 turn the image by 90 degrees
            return GameEngine.getTileTransform(id) < 4 ? entry.getWidth() : entry.getHeight();
        }
        return GameEngine.rectWidths[id - 236];
    }

    private static int height(int id) {
        if (GameEngine.isTile(id)) {
            GameEngine entry = GameEngine.getTileImage(id, false);
            if (entry == null) {
                return 0;
            }
            // Swapped for transforms 4 to 7, as in width.
            return GameEngine.getTileTransform(id) < 4 ? entry.getHeight() : entry.getWidth();
        }
        return GameEngine.rectHeights[id - 236];
    }

    public void draw(Graphics g) {
        paint(g, false);
    }

    /**
     * Draws the current frame at the position, mirrored left to right when flip is set, inside
     * clipBounds when that is a clip of its own.
     */
    public void paint(Graphics g, boolean flip) {
        int frame = frame();
        if (frame == -1) {
            return;
        }
        // This compares arrays by reference: a clip of its own is a separate array, and release
        // sets clipBounds back to frameBounds.
        boolean clipped = clipBounds != frameBounds;
        if (clipped) {
            // clipRect can only narrow the clip, so the old clip is saved here and put back by
            // popClip.
            GameEngine.pushClip(g);
            g.clipRect(x + clipBounds[0], y + clipBounds[1], clipBounds[4], clipBounds[5]);
        }
        for (int part = 0; part < GameEngine.frameIds[spriteGroup][frame].length; part++) {
            int id = GameEngine.frameIds[spriteGroup][frame][part];
            int position = GameEngine.framePositions[spriteGroup][frame][part];
            int partX = position >> 16;
            int partY = (short) position;
            int width = width(id);
            if (flip) {
                // Mirrors the part about x = 0: a part at 3 with width 10 moves to -13 and spans
                // -13 to -3.
                partX = -partX - width;
            }
            if (GameEngine.isTile(id)) {
                GameEngine entry = GameEngine.getTileImage(id, false);
                if (entry != null && width > 0) {
                    int transform = GameEngine.getTileTransform(id);
                    // 2 is Sprite's TRANS_MIRROR, added on top of the part's own transform.
                    entry.draw(g, x + partX, y + partY, flip ? GameEngine.combineTransform(transform, 2) : transform);
                }
            } else if (!GameEngine.isUnfilledRect(id) && GameEngine.rectKinds[id - 236] == 0) {
                g.setColor(GameEngine.rectColors[id - 236]);
                g.fillRect(x + partX, y + partY, width, height(id));
            }
        }
        if (clipped) {
            GameEngine.popClip(g);
        }
    }
}
