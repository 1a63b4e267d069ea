import javax.microedition.lcdui.Image;

public final class GameEngine {

    private Image image;
    private int frameIndex;

    // Per-slot records of 16 entries; entries 3..15 hold a -1 terminated list
    private static short[] cosTable;
    private static short[] slotData;
    private static int activeCount;
    private static int totalCount;
    private static boolean initialized = false;
    private static boolean loaded = false;
    private static short[] links;

    // Key input slot assignments (source key -> destination slot)
    private static short[] keyToSlot;

    // Parent link of each slot, -1 ends the chain
    private static short[] charWidths;
    private static short[] angles;
    private static short[] charOffsets;
    private static short[] areaX;
    private static short[] areaY;
    private static short[] actionCode;
    private static short[] actionArg;

    public static short[] actionParams;

    // Start and end index into the actor table for each entry
    private static short[] glyphWidths;

    // Data buffer for save/restore
    private static byte[] dataBuffer;
    private static byte[] auxBytes;

    public static short effectTimer = 0;
    public static short triggerX = 0;
    public static short cursorLayer = 0;

    // Drawing buffers
    private static int[] dotBuffer = new int[2];

    private static void setSlotNext(int slot, int next) {
        cosTable[(slot << 4) + 3] = (short) next;
    }

    private static void clearSlot(int slot) {
        fireActions(slot, getSlotNext(slot), 58);
    }

    private static void fireSlot(int slot0, int slot1) {
        fireActions(slot0, slot1, 57);
    }

    private static int getSlotNext(int slot) {
        return cosTable[(slot << 4) + 3];
    }

    // Removes and returns the first entry of the slot's list, or -1 if it is empty
    private static int popSlot(int slot) {
        int pos = (slot << 4) + 3;
        if (cosTable[pos] == -1) {
            return -1;
        }
        short behind = cosTable[pos];
        for (int i = pos; i < pos + 13 - 1; ++i) {
            cosTable[i] = cosTable[i + 1];
            if (cosTable[i] == -1) {
                if (i != pos) {
                    return behind;
                }
                return -1;
            }
        }
        // A full list of 13 has no -1 to copy in, so the freed last entry is set to -1 here.
        cosTable[pos + 13 - 1] = -1;
        return behind;
    }

    // -1 means free, a value >= 0 a single owner, values of -3 and below a shared slot
    private static void setKeyChain(int slot, int dest) {
        while (true) {
            short v = keyToSlot[slot];
            if (v == -1) {
                keyToSlot[slot] = (short) dest;
            } else if (v >= 0) {
                // A second sharer turns a single owner into -3, and each further sharer lowers it
                // by one.
                keyToSlot[slot] = -3;
            } else {
                --keyToSlot[slot];
            }
            if ((slot = nextInChain(slot)) == -1) break;
        }
    }

    private static void clearKeyChain(int slot) {
        while (true) {
            short v = keyToSlot[slot];
            if (v >= 0) {
                keyToSlot[slot] = -1;
            } else if (v == -3) {
                // When -3 drops back to one sharer, the owner is taken again from the slot's own
                // record.
                int src = findSlotByIndex(slot);
                keyToSlot[slot] = (short) slotKey(src);
            }
            if ((slot = nextInChain(slot)) == -1) break;
        }
    }

    public static final int charOffsetCount() {
        return charOffsets.length;
    }

    public static final int areaXCount() {
        return areaX.length;
    }

    public static final int actionCount() {
        return actionCode.length;
    }

    public static final int getAngle(int slot) {
        return angles[slot];
    }

    public static final int getCharOffset(int index) {
        return charOffsets[index];
    }

    public static final int getAreaX(int index) {
        return areaX[index];
    }

    public static final int getAreaY(int index) {
        return areaY[index];
    }

    public static final int getActionCode(int index) {
        return actionCode[index];
    }

    public static final int getActionArg(int index) {
        return actionArg[index];
    }

    /**
     * True when target is from itself or any ancestor; the chain must end in -1 or this never
     * returns.
     */
    private static boolean isInChain(int from, int target) {
        if (from == target) {
            return true;
        }
        while ((from = charWidths[from]) != target) {
            if (from == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * -1 passes through unchanged, so callers can keep stepping past the chain's end.
     */
    private static int nextInChain(int slot) {
        if (slot != -1) {
            slot = charWidths[slot];
        }
        return slot;
    }

    /**
     * Scans the half-open range [glyphWidths[c], glyphWidths[c+1]); equal bounds give -1, and
     * -32767 marks an actor as unused.
     */
    public static final int findUnusedGlyph(int char1) {
        int idx = glyphWidths[char1];
        short target = glyphWidths[char1 + 1];
        for (; idx < target; idx++) {
            if (Actor.slotStates[idx] == -32767) {
                return idx;
            }
        }
        return -1;
    }

}
