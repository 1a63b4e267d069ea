import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameEngine {
  private Image image;
  private int flags;
  private static short[] cellBuffer;
  private static short[] entryKeys;
  private static int baseOffset;
  private static int extraOffset;
  private static short[] entryValues;
  private static short[] tableState;
  private static short[] tableKeys;
  private static short[] tableValues;
  private static short[] listTable;
  private static short[] mapKeys;
  private static short[] mapValues;
  private static short[] linkKeys;
  private static short[] linkValues;
  public static short[] indexTable;
  private static int baseIndex;
  private static short[] rangeStarts;
  public static int rangeTotal;
  private static byte[] rangeWeights;
  private static int pointTotal;
  private static short[] rangeParams;
  private static short[] rangeExtras;
  private static byte[] rangeFlags;
  private static int[] positionPair = new int[2];
  private static int counter = 0;
  private static int limit = ((GameEngine) null).defaultLimit;
  private static int bufferSize = 512;
  private static int[] offsetPair = new int[2];
  private static int[] sizePair = new int[2];
  private static boolean[] modeFlags = new boolean[3];
  private static int tick = 0;
  private static boolean active = true;
  private static boolean suspended = false;
  public static Display display;
  private static int screenWidth;
  private static int screenHeight;
  private static long startTime;
  private static long lastTime;
  public static int frameCounter = 0;
  private static Thread worker;
  private static String title;
  private static String subtitle;
  private static String message;
  private static boolean needsRepaint = true;
  private static boolean paused;
  private static boolean resumePending;
  private static int[] menuItems;
  private static int menuIndex;
  private static boolean restoreMenu;
  private static int[] savedTextState;
  private static GameEngine mainInstance;
  private static byte[] dataBuffer;
  private static final long[] timeTable;
  private static Stack stateStack;
  private static Animation currentAnimation;
  private static boolean running;
  private static int stateTimer;
  private static int phaseTimer;
  private static boolean blocked;
  private static Command command;
  private static char[] textChars;
  private static boolean autoAdvance;
  private static Element[] elements;
  private static DataInputStream currentStream;
  private static GameEngine boxSprite;
  private static TextWrapper font;
  private static boolean stateDirty;
  public static int stage;
  private static char[] labelChars;
  private static char[] altLabelChars;
  private static char[] extraLabelChars;
  private static int waitTime;
  public static boolean started;
  private static int[] slotWidths;
  private static int[] slotHeights;
  private static boolean initialized;
  private static byte[] loadQueue;
  private static int loadQueueSize;
  private static boolean loading;
  private static short[] groupSizes;
  private static byte[][] masks;
  private static short[] bitIndices;
  private static GameEngine[] entries;
  private static byte[] maskIndices;
  private static short[] entryIndices;
  private static byte[] entryFlags;
  static int[] lockTable;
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
  public static int trackState;
  private static byte[] slotUsed;
  private static Animation[] animations;
  private static String[] optionLabels;
  private static int[] optionIds;
  private static int optionCount;
  private static int viewTop;
  private static int viewHeight;
  private static int selectedIndex;
  private static int hoverIndex;
  private static boolean stateChanged;
  private static int state;
  private static GameEngine bannerSprite;
  private static String headerText;
  private static String footerText;
  private static boolean textVisible;
  private static String text;
  private static int textId;
  private static boolean textFixed;
  private static boolean textAnimating;
  private static boolean textActive;
  private static boolean textShrunk;
  private static int visibleLines;
  private static int firstLine;
  private static int textCursor;
  private static int textTimer;
  private static boolean atLastLine;
  private static char[][] lines;
  private static int textProgress;
  private static int textEnd;
  private static boolean textComplete;
  private static int textSlot;
  private static int frameSlot;
  private static int rangeParam0;
  private static int rangeParam5;
  private static int rangeParam6;
  private static int rangeParam15;
  private static int rangeParam9;
  private static int rangeParam11;
  private static int rangeParam16;
  private static int rangeParam8;
  private static int rangeParam14;
  private static int rangeParam3;
  private static int rangeParam2;
  private static int rangeParam13;
  private static int rangeParam7;
  private static int rangeParam4;
  private static int rangeParam10;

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
            animLengths[group][anim] = (short) stepCount;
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
              short bitIndex = bitIndices[entryIndices[index]];
              GameEngine entry = getEntry(index, true);
              byte slot = entryFlags[index];
              if ((entry.flags & 1 << slot + 24) == 0) {
                if (pass == 0) {
                  if (entry.image == null) {
                    int added = 0;
                    int byteIndex = 4 + bitIndex / 8;
                    byte oldByte = needed[byteIndex];
                    if (!isBitSet(needed, bitIndex)) {
                      needed[byteIndex] = (byte) (oldByte | 1 << bitIndex % 8);
                      added = 1;
                    }
                    writeShort(needed, 2, (short) (getBitCount(needed) + added));
                  } else {
                    entry.setImageData((byte[]) null, (int) slot);
                  }
                } else {
                  byte[] data = readResourceBytes(toResourceId(bitIndex));
                  if (maskIndices[entryIndices[index]] != -1) {
                    applyMask(data, masks[maskIndices[entryIndices[index]]]);
                  }
                  entry.setImageData(data, slot);
                  if (maskIndices[entryIndices[index]] != -1) {
                    applyMask(data, masks[maskIndices[entryIndices[index]]]);
                  }
                }
              }
            }
          }
          if (pass == 0) {
            resourceIds = new int[getBitCount(needed)];
            int count = 0;
            for (int bit = 0; bit < 120; bit++) {
              if (isBitSet(needed, bit)) {
                resourceIds[count++] = toResourceId(bit);
              }
            }
            loadByteArrays(resourceIds);
          } else {
            for (int id = 0; id < resourceIds.length; id++) {
              if ((resourceIds[id] & 0x40000000) == 0) {
                removeCachedResource(resourceIds[id]);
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

  private static void queueEntry(int group, int set) {
    loadQueue[loadQueueSize << 1] = (byte) group;
    loadQueue[(loadQueueSize << 1) + 1] = (byte) set;
    loadQueueSize++;
  }

  static boolean isTile(int index) {
    return index < 236;
  }

  static boolean isLocked(int index) {
    return index >= 236 && lockTable[index - 236] == -1;
  }

  static GameEngine getEntry(int index, boolean create) {
    GameEngine entry = entries[entryIndices[index]];
    if (create && entry == null) {
      entry = new GameEngine();
      entries[entryIndices[index]] = entry;
    }
    return entry;
  }

  static byte getFlag(int index) {
    return entryFlags[index];
  }

  private static int toResourceId(int index) {
    int group = 0;
    for (int rest = index; rest >= groupSizes[group]; rest -= groupSizes[group], group++) {}
    return 571015602 + (group << 16) + index;
  }

  private static int allocSlot() {
    for (int slot = 0; slot < 100; slot++) {
      if (slotUsed[slot] == 0) {
        slotUsed[slot] = 1;
        return slot + 1;
      }
    }
    return -1;
  }

  private static void setTrackValue(int track, int first, int second) {
    animations[track - 1].setValue(first, second);
  }

  private static boolean isTrackReady(int unused, int track) {
    trackState = 2;
    return animations[track - 1].isReady();
  }

  private static int getTrack0(int track) {
    return animations[track - 1].values[0];
  }

  private static int getTrack1(int track) {
    return animations[track - 1].values[1];
  }

  private static int getTrack2(int track) {
    return animations[track - 1].values[2];
  }

  private static int getTrack3(int track) {
    return animations[track - 1].values[3];
  }

  private static int[] getScaledValues(int track) {
    Animation ani = animations[track - 1];
    return new int[]{ani.values[0] << 10, ani.values[1] << 10, ani.values[2] << 10, ani.values[3] << 10};
  }

  private static void readScaledValues(int track, int[] out) {
    Animation ani = animations[track - 1];
    out[0] = ani.values[0] << 10;
    out[1] = ani.values[1] << 10;
    out[2] = ani.values[2] << 10;
    out[3] = ani.values[3] << 10;
  }

  private static void setViewport(int top, int height) {
    viewHeight = height;
    viewTop = top;
  }

  private static void resetSelection() {
    selectedIndex = -1;
    hoverIndex = -1;
  }

  private static void loadNames() {
    for (int option = 0; option < optionCount; option++) {
      String label;
      if ((label = getOptionLabel(optionIds[option])) != null) {
        optionLabels[option] = label;
      }
    }
  }

  private static void setPaused(boolean pausedNow) {
    paused = pausedNow;
    if (pausedNow) {
      resumePending = false;
    }
    refreshPauseState();
  }

  public static int combineTransform(int transform, int other) {
    return other ^ (transform & 4 | transform << (other >> 2) & 2 | transform >> (other >> 2) & 1);
  }

  private static void enterState(int menuMode) {
    setMenuMode(menuMode);
    stateChanged = true;
    stateTimer = 0;
    if (state >= 100) {
      state = 8;
      return;
    }
    state = 6;
  }

  private static void changeState(int newState) {
    switch (newState) {
      case 6:
      case 15:
      case 17:
        resetState(true);
        initMainMenu();
        preloadSprites();
        resetMenu();
        if (newState == 15) {
          setMenuMode(-8);
        } else {
          setMenuMode(1);
        }
        preloadSound(184549796);
        playSound(184549796, false);
        stateChanged = true;
        break;
      case 8:
        if (restoreMenu) {
          int[] saved;
          (saved = savedTextState)[0] = textId;
          saved[1] = firstLine;
          saved[2] = textCursor;
          saved[3] = textTimer;
          saved[4] = textProgress;
          saved[5] = textEnd;
          saved[7] = visibleLines;
          saved[6] = textComplete ? 1 : 0;
          saved[8] = 1;
        }
        resetSelection();
        setMenuMode(2);
        stateChanged = true;
        stateTimer = 0;
        break;
      case 9:
        stateChanged = false;
        newState = 102;
        stateTimer = 0;
        showIntroMessage();
        if (restoreMenu) {
          showMenuItem(menuItems[menuIndex], true);
        }
        break;
      case 10:
        stateChanged = false;
        newState = 105;
        break;
      case 12:
        setMenuMode(0);
        stateChanged = true;
        break;
      default:
        break;
    }
    if (newState >= 100) {
      int target = newState;
      stateDirty = false;
      switch (target) {
        case 100:
          labelChars = getString(570360162).toCharArray();
          altLabelChars = getString(570360164).toCharArray();
          extraLabelChars = getString(570360163).toCharArray();
          break;
        case 101:
          started = true;
          prepareGame();
          startWorker(6);
          break;
        case 103:
          enterState(12);
          break;
        case 104:
          if (!modeFlags[2] && stage > getRecord()) {
            saveRecord(1, 1, new byte[]{(byte) stage});
          }
          if (stage == 5) {
            enterState(15);
            playSound(184549680, false);
            break;
          }
          enterState(13);
          break;
        case 105:
          resetState(false);
          break;
        case 106:
          resetState(true);
          break;
        case 108:
        case 109:
          waitTime = 2000;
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
          phaseTimer = 0;
          stateChanged = false;
          break;
        case 16:
          bannerSprite = new GameEngine(readResource(570556712));
          headerText = getString(570360141);
          if (modeFlags[2]) {
            footerText = getString(570360142);
          }
          break;
        case 17:
          setMenuMode(-11);
          stateChanged = true;
          break;
        default:
          break;
      }
      needsRepaint = true;
    }
    state = newState;
  }

  public static void initGame() {
    long delay = 20L;
    try {
      Thread.sleep(delay);
    } catch (InterruptedException ignored) {}
    initialized = false;
    int[] resourceIds = loadIntArray(621543839);
    loadByteArrays(resourceIds);
    DataInputStream stream = openResourceStream(50332067);
    cellBuffer = new short[1600];
    entryKeys = new short[200];
    entryValues = new short[200];
    rangeParams = new short[17];
    rangeExtras = new short[17];
    rangeFlags = new byte[17];
    rangeStarts = new short[19];
    rangeWeights = new byte[36];
    rangeStarts[1] = (short) (rangeStarts[0] + 5);
    rangeWeights[0] = 1;
    rangeWeights[18] = 1;
    rangeParams[0] = (short) rangeParam0;
    pointTotal += 5;
    rangeStarts[2] = (short) (rangeStarts[1] + 40);
    rangeWeights[1] = 5;
    rangeWeights[19] = 5;
    rangeParams[1] = 1;
    pointTotal += 8;
    rangeStarts[3] = (short) (rangeStarts[2] + 100);
    rangeWeights[2] = 1;
    rangeWeights[20] = 1;
    rangeParams[2] = (short) rangeParam2;
    pointTotal += 100;
    rangeStarts[4] = (short) (rangeStarts[3] + 150);
    rangeWeights[3] = 3;
    rangeWeights[21] = 2;
    rangeParams[3] = (short) rangeParam3;
    pointTotal += 50;
    rangeStarts[5] = (short) (rangeStarts[4] + 350);
    rangeWeights[4] = 7;
    rangeWeights[22] = 5;
    rangeParams[4] = (short) rangeParam4;
    pointTotal += 50;
    rangeStarts[6] = (short) (rangeStarts[5] + 700);
    rangeWeights[5] = 7;
    rangeWeights[23] = 4;
    rangeParams[5] = (short) rangeParam5;
    pointTotal += 100;
    rangeStarts[7] = (short) (rangeStarts[6] + 300);
    rangeWeights[6] = 6;
    rangeWeights[24] = 5;
    rangeParams[6] = (short) rangeParam6;
    pointTotal += 50;
    rangeStarts[8] = (short) (rangeStarts[7] + 500);
    rangeWeights[7] = 5;
    rangeWeights[25] = 5;
    rangeParams[7] = (short) rangeParam7;
    pointTotal += 100;
    rangeStarts[9] = (short) (rangeStarts[8] + 500);
    rangeWeights[8] = 10;
    rangeWeights[26] = 4;
    rangeParams[8] = (short) rangeParam8;
    pointTotal += 50;
    rangeStarts[10] = (short) (rangeStarts[9] + 500);
    rangeWeights[9] = 5;
    rangeWeights[27] = 4;
    rangeParams[9] = (short) rangeParam9;
    pointTotal += 100;
    rangeStarts[11] = (short) (rangeStarts[10] + 400);
    rangeWeights[10] = 4;
    rangeWeights[28] = 4;
    rangeParams[10] = (short) rangeParam10;
    pointTotal += 100;
    rangeStarts[12] = (short) (rangeStarts[11] + 400);
    rangeWeights[11] = 8;
    rangeWeights[29] = 6;
    rangeParams[11] = (short) rangeParam11;
    pointTotal += 50;
    rangeStarts[13] = (short) (rangeStarts[12] + 200);
    rangeWeights[12] = 2;
    rangeWeights[30] = 2;
    rangeParams[12] = 1;
    pointTotal += 100;
    rangeStarts[14] = (short) (rangeStarts[13] + 500);
    rangeWeights[13] = 10;
    rangeWeights[31] = 6;
    rangeParams[13] = (short) rangeParam13;
    pointTotal += 50;
    rangeStarts[15] = (short) (rangeStarts[14] + 1100);
    rangeWeights[14] = 11;
    rangeWeights[32] = 8;
    rangeParams[14] = (short) rangeParam14;
    pointTotal += 100;
    rangeStarts[16] = (short) (rangeStarts[15] + 250);
    rangeWeights[15] = 5;
    rangeWeights[33] = 3;
    rangeParams[15] = (short) rangeParam15;
    pointTotal += 50;
    rangeStarts[17] = (short) (rangeStarts[16] + 1);
    rangeWeights[16] = 1;
    rangeWeights[34] = 1;
    rangeParams[16] = (short) rangeParam16;
    pointTotal++;
    rangeStarts[18] = (short) (rangeStarts[17] + 600);
    rangeWeights[17] = 6;
    rangeWeights[35] = 5;
    pointTotal += 100;
    rangeTotal = rangeStarts[18];
    slotUsed = new byte[160];
    animations = new Animation[160];
    for (int slot = 0; slot < 160; slot++) {
      animations[slot] = new Animation();
      animations[slot].ready = true;
    }
    Actor.init();
    try {
      short tableCount = stream.readShort();
      short listCount = stream.readShort();
      short mapCount = stream.readShort();
      short linkCount = stream.readShort();
      short indexCount = stream.readShort();
      tableKeys = new short[tableCount];
      tableValues = new short[tableCount];
      for (int n = 0; n < tableCount; n++) {
        tableKeys[n] = stream.readShort();
        tableValues[n] = stream.readShort();
      }
      listTable = new short[listCount];
      for (int n = 0; n < listCount; n++) {
        listTable[n] = stream.readShort();
      }
      mapKeys = new short[mapCount];
      mapValues = new short[mapCount];
      for (int n = 0; n < mapCount; n++) {
        mapKeys[n] = stream.readShort();
        mapValues[n] = stream.readShort();
      }
      linkKeys = new short[linkCount];
      linkValues = new short[linkCount];
      for (int n = 0; n < linkCount; n++) {
        linkKeys[n] = stream.readShort();
        linkValues[n] = stream.readShort();
      }
      indexTable = new short[indexCount];
      for (int n = 0; n < indexCount; n++) {
        indexTable[n] = stream.readShort();
      }
    } catch (IOException ignored) {}
    tableState = new short[tableKeys.length];
    resetTables();
    loadTables();
  }

  private static void layoutText(String newText, int slot, boolean fixed, boolean option) {
    textShrunk = false;
    firstLine = 0;
    textProgress = 0;
    textEnd = 0;
    textComplete = !fixed;
    textCursor = 0;
    textTimer = 0;
    textVisible = true;
    atLastLine = false;
    textFixed = fixed;
    textAnimating = false;
    textActive = true;
    text = newText;
    displayFormat(slot, textSlot);
    displayFormat(slot, frameSlot);
    int lineCount;
    int textHeight = (lineCount = (lines = font.wrap(newText, slotWidths[textSlot]))[1].length) * font.getLineHeight();
    if (!fixed && textHeight > lineCount) {
      if (slotHeights[textSlot] <= 0) {
        slotHeights[textSlot] = textHeight;
      } else {
        int border = boxSprite.getHeight();
        textShrunk = true;
        offsetSlotY(textSlot, border);
        offsetSlotHeight(textSlot, -border << 1);
      }
    }
    visibleLines = Math.min(lineCount, slotHeights[textSlot] / font.getLineHeight());
    if (fixed) {
      int shownHeight = visibleLines * font.getLineHeight();
      if (shownHeight < slotHeights[textSlot]) {
        // center the text vertically in its slot
        int gap = slotHeights[textSlot] - shownHeight;
        offsetSlotY(textSlot, gap / 2);
        offsetSlotHeight(textSlot, -gap);
        offsetSlotY(frameSlot, gap / 2);
        offsetSlotHeight(frameSlot, -gap);
      }
    }
  }

  private static void updateSelection() {
    int lineCount;
    int lastShown = Math.min((lineCount = lines[2].length) - 1, firstLine + visibleLines - 1);
    int end = lines[1][lastShown] + lines[2][lastShown];
    textEnd = end;
    atLastLine = lastShown >= lineCount - 1;
    boolean advance = hasFlag(16) || (autoAdvance && hasFlag(4194304));
    if (!textComplete && advance) {
      if (atLastLine) {
        textComplete = true;
      } else {
        int total = lines[2].length;
        int next;
        // skip lines that hold only a line break
        for (next = firstLine + visibleLines; next < total - 1 && lines[2][next] == '\u0001' && lines[0][next] == '\n'; next++) {}
        firstLine = next;
        if (next + visibleLines > lineCount) {
          visibleLines = lineCount - firstLine;
        }
      }
    }
    int total = lines[1].length;
    boolean up = hasFlag(256);
    boolean down = hasFlag(128);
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
}
