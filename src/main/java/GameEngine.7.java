import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
   private Image image;
   private int frameCount;
   private static int cachedFont2d2d0;
   private static short[] dieAnimFrames;
   private static short[] dieAnimFrames2;
   private static short[] animFrameGroups;
   private static short[] attackAnimFrames;
   private static short[] attackAnimFrames2;
   private static int animTimer;
   private static short[] sprintAnimFrames;
   private static byte[] animModes;
   private static int animStep;
   private static short[] specialAttackFrames;
   private static short[] runAnimFrames;
   private static int unitScale = baseUnit << 2 << 10;
   private static int unitOffset = 0;
   private static int currentScale = unitScale;
   private static int maxScale = 512;
   private static int[] pairBuffer = new int[2];
   private static boolean[] featureFlags = new boolean[3];
   private static boolean paintEnabled = true;
   private static boolean updateEnabled = true;
   public static Display display;
   private static int screenHeight;
   private static int screenWidth;
   private static Image offscreenImage = null;
   private static long lastFrameTime;
   private static long frameStartTime;
   private static Thread gameThread;
   private static String lastErrorText;
   private static int unlockedItemCount;
   private static int errorCode;
   private static String versionCode;
   private static String versionString;
   private static boolean primaryMenus;
   public static boolean audio = true;
   private static String versionName;
   private static boolean soundOn;
   private static boolean vibrationOn;
   private static Hashtable propertyTable;
   private static GameEngine logoSprite;
   private static GameEngine splashSprite;
   private static int splashX;
   private static int splashY;
   private static int splashState;
   private static final long[] maskTable;
   private static Stack screenStack;
   private static boolean paused;
   private static boolean swapSoftKeys;
   private static boolean repaintPending;
   private static int scrollOffset;
   private static GameEngine headerSprite;
   private static int headerHeight;
   private static boolean showHeader;
   private static String leftSoftKey;
   private static String rightSoftKey;
   private static int[][] menuTable;
   private static int[][] altMenuTable;
   private static GameEngine arrowSprite;
   private static BitmapFont font;
   private static String menuTitle;
   private static int screenType;
   private static int nextState;
   private static int lastOptionId;
   private static int currentScreen;
   public static int pendingAction;
   private static char[] bannerText;
   private static int loadingTextBase;
   private static int loadingTick;
   private static String loadingText;
   private static boolean loadingActive;
   private static int messageBoxId;
   private static int[] dialogDef;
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
   private static int[] languagePacks;
   private static int[] resourceAliases;
   private static int languageIndex;
   private static short[] headerValues;
   private static byte[][] headerBlobs;
   private static short[] spriteIds;
   private static GameEngine[] sprites;
   private static byte[] spriteFlags;
   private static short[] frameIds;
   private static byte[] frameOffsetX;
   private static byte[] frameOffsetY;
   static int[] animIds;
   static short[] animFirstFrame;
   static short[] animFrameCount;
   static byte[] animFlags;
   private static short[] groupSizes;
   static short[][] groupKeys;
   static short[][] groupValues;
   private static boolean[] levelLoaded;
   private static short[] levelSizes;
   static byte[][] levelData;
   static short[][][] levelShortData;
   static int[][][] levelIntData;
   private static short[] levelCounts;
   private static short[][] levelIndices;
   static short[][][] levelShortTables;
   static int[][][] levelIntTables;
   private static byte[] levelTypes;
   private static boolean[][] levelFlags;
   private static byte[][][] levelByteTables;
   static byte[][] levelBytes;
   private static String[] menuLabels;
   private static int[] menuItemIds;
   private static int menuItemCount;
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
   private static int appState;
   private static BitmapFont bannerFont;

   private static void addScrollOffset(int delta) {
      scrollOffset += delta;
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
      if(swapSoftKeys) {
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
      if(primaryMenus) {
         return menuTable[screen];
      }

      return altMenuTable[screen];
   }

   private static void loadHeaderSprite() {
      headerSprite = new GameEngine(loadImageData(570556712));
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
            if(versionCode.equals("2")) {
               showMessage(getString(570360167), -2, 1009);
               return;
            }

            // In these texts "|" marks a line break, and "%0s" is replaced by the version string.
            String text = replaceAll(getString(570360166), "|", "\n");
            showMessage(replaceAll(text, "%0s", versionString), -2, 1009);
            return;
         }

         if(screen == -6) {
            showMessage(replaceAll(null, "|", "\n"), 1001, 1014);
            return;
         }

         if(screen == -8) {
            showMessage(replaceAll(null, "|", "\n"), 1001, 1014);
            return;
         }

         if(screen == -7) {
            String[] args = {String.valueOf(errorCode), String.valueOf(0)};
            showMessage(formatString(replaceAll(null, "|", "\n"), args), -2, 1012);
            return;
         }

         if(screen == -5) {
            String text = replaceAll(null, "|", "\n");
            showMessage(formatString(text, new String[]{lastErrorText}), -2, 1014);
            return;
         }

         if(screen == -10) {
            String[] args = {String.valueOf(errorCode)};
            showMessage(formatString(getString(570360145), args), -2, 1020);
            return;
         }

         if(screen == -11) {
            showMessage(getString(570360148), -2, 1017);
            // After the message is shown, screen -11 also resets state.
            resetState();
         }

         return;
      }

      if(currentScreen == 1) {
         menuTitle = getString(570360165);
      }

      // def[0] is the screen type: 0 is a text box, 1 a menu, 3 the splash with loading, 4 a
      // full-screen image. def[5] and def[3] are the soft-key labels.
      screenType = getMenuDef(currentScreen)[0];
      int[] def = getMenuDef(currentScreen);
      if(def[0] == 0) {
         if(messageBoxId == -1) {
            messageBoxId = allocateBoxId();
         }

         dialogDef = def;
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

         setBoxText(text, boxId, false, false);
         setSoftKeys(def[5], def[3]);
      } else if(def[0] == 1) {
         currentMenu = def;
         int entryCount = def[6];
         menuItemCount = 0;
         // Saved progress plus one, capped at 5, gates items above 2000. Progress 2 gives a limit
         // of 3, so 2001 to 2003 appear. With no save (-1) the limit is 0 and none appear.
         int progressLimit = readSavedProgress() + 1;
         if(progressLimit == 6) {
            progressLimit--;
         }

         for(int entry = 0; entry < entryCount; entry++) {
            // Menu entries are label/item pairs starting at def[7], and def[6] holds their count.
            int slot = 7 + (entry << 1);
            int labelId = def[slot];
            int itemId = def[slot + 1];
            // -4 is never listed. featureFlags[2] switches between hiding 1016 (and capping
            // menuTable[9] to unlockedItemCount) and hiding 1017 and 1018. 1019 needs
            // featureFlags[0].
            if(itemId != -4
                  && (featureFlags[2] ? (currentMenu != menuTable[9] || entry < unlockedItemCount) && itemId != 1016 : itemId != 1017 && itemId != 1018)
                  && (featureFlags[0] || itemId != 1019) && (itemId <= 2000 || itemId - 2000 <= progressLimit) && (itemId != -4 || featureFlags[0])) {
               // Sound and vibration items show a label for their current on/off state.
               if(itemId == 1004) {
                  labelId = vibrationOn ? 570360153 : 570360154;
               } else if(itemId == 1003) {
                  labelId = soundOn ? 570360151 : 570360152;
               }

               menuItemIds[menuItemCount] = itemId;
               menuLabels[menuItemCount] = getString(labelId);
               font.stringWidth(menuLabels[menuItemCount]);
               menuItemCount++;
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
         if((totalHeight = menuItemCount * (rowHeight + spacing) - spacing) <= boxHeight[boxId]) {
            visibleItemCount = menuItemCount;
         } else {
            // Leave room for the scroll arrows
            int arrowSpace = (arrowSprite.getHeight() << 1) + arrowSprite.getHeight() / 2;
            totalHeight = (visibleItemCount = (available - arrowSpace) / (rowHeight + spacing)) * (rowHeight + spacing) - spacing + arrowSpace;
         }

         // The menu block is centred vertically in the box.
         menuTop = boxY[boxId] + (boxHeight[boxId] - totalHeight) / 2;
         scrollOffset = 0;
         firstVisibleItem = 0;
         selectedItem = 0;
         setSoftKeys(def[5], def[3]);
      } else if(def[0] == 3) {
         splashSprite = new GameEngine(loadImageData(570556834));
         splashState = 2;
         // Shift binds looser than minus, so this is (screen - sprite) / 2, which centres the
         // sprite.
         splashX = screenWidth - splashSprite.getWidth() >> 1;
         splashY = screenHeight - splashSprite.getHeight() >> 1;
         // The decoded sprite holds the image, so the cached bytes are released.
         releaseResource(570556834);
         startLoadingAnimation();
         setProgress(0);
         playSound(184549798, false);
      } else if(screenType == 4) {
         imageScreenDef = def;
         setSoftKeys(0, 0);
         screenImageSprite = new GameEngine(getResource(def[1]));
         releaseResource(def[1]);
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
         labelId = soundOn ? 570360151 : 570360152;
      } else {
         if(optionId != 1004) {
            return null;
         }

         labelId = vibrationOn ? 570360153 : 570360154;
      }

      return getString(labelId);
   }

   private static void startGame() {
      // With no saved progress the game goes to state 7 with pendingAction 0. Otherwise state 9
      // follows.
      if(readSavedProgress() == -1) {
         pendingAction = 0;
         setAppState(7);
         return;
      }

      nextState = 9;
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
      bannerFont.drawChars(g, bannerText, screenWidth >> 1, screenWidth / 3 - bannerFont.getHeight() - 2);
      bannerFont.drawChars(g, text, screenWidth >> 1, screenHeight - screenWidth / 3 + 2);
   }

   private static void startLoadingAnimation() {
      loadingActive = true;
      loadingTick = 0;
      if(loadingText == null) {
         loadingText = getString(570360125);
      }

      // The base leaves out the last three characters of the loading text.
      loadingTextBase = loadingText.length() - 3;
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
      dialogDef = new int[]{0, -1, rightAction, -1, leftAction, -1};
      showHeader = true;
      int boxId = messageBoxId;
      layoutBox(boxId);
      setBoxText(text, boxId, false, false);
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
      if(data == null && (stream = openResource(id)) != null) {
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

   public static DataInputStream openResource(int id) {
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
         packStream = openResource(packId);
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

            // Pack number and pack bit are merged in here, which is why lookups mask with 0x7fff.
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
         int[] values = new int[(stream = openResource(id)).readUnsignedShort()];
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

   private static void releaseResource(int id) {
      resourceCache.remove(new Integer(id));
   }

   private static void loadDataTables() {
      // Runs only once: levelLoaded is assigned near the end, so a failure before that leaves it
      // null and the next call reads again.
      if(levelLoaded != null) {
         return;
      }

      try {
         DataInputStream stream = openResource(50332074);
         // The stream already holds the data, so the cached copy is dropped.
         releaseResource(50332074);
         headerBlobs = new byte[3][];
         // Record layout: three length-prefixed blobs, three shorts, 165 sprite entries (short id,
         // byte flags), 236 frames (short id, byte x, byte y), 22 animations (int, short, short,
         // byte), then one group of key/value short pairs.
         for(int i = 0; i < 3; i++) {
            headerBlobs[i] = new byte[stream.readShort()];
            stream.read(headerBlobs[i]);
         }

         headerValues = new short[3];
         for(int i = 0; i < 3; i++) {
            headerValues[i] = stream.readShort();
         }

         spriteIds = new short[165];
         spriteFlags = new byte[165];
         sprites = new GameEngine[165];
         for(int i = 0; i < 165; i++) {
            spriteIds[i] = stream.readShort();
            spriteFlags[i] = stream.readByte();
         }

         frameIds = new short[236];
         frameOffsetX = new byte[236];
         frameOffsetY = new byte[236];
         for(int i = 0; i < 236; i++) {
            frameIds[i] = stream.readShort();
            frameOffsetX[i] = stream.readByte();
            frameOffsetY[i] = stream.readByte();
         }

         animIds = new int[22];
         animFirstFrame = new short[22];
         animFrameCount = new short[22];
         animFlags = new byte[22];
         for(int i = 0; i < 22; i++) {
            animIds[i] = stream.readInt();
            animFirstFrame[i] = stream.readShort();
            animFrameCount[i] = stream.readShort();
            animFlags[i] = stream.readByte();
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

         levelLoaded = new boolean[7];
         levelSizes = new short[7];
         levelData = new byte[7][];
         levelShortData = new short[7][][];
         levelIntData = new int[7][][];
         levelCounts = new short[7];
         levelIndices = new short[7][];
         levelShortTables = new short[7][][];
         levelIntTables = new int[7][][];
         levelTypes = new byte[7];
         levelFlags = new boolean[7][];
         levelByteTables = new byte[7][][];
         levelBytes = new byte[7][];
         stream.close();
         return;
      } catch (Exception e) {
         return;
      }
   }
}
