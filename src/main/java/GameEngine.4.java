import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine {

	private Image image;

	private int imageIndex;

	private static int drawX;

	private static int drawY;

	private static short[] frameX;

	private static short[] frameY;

	private static short[] frameWidth;

	private static short[] frameHeight;

	private static short[] frameFlags;

	private static int frameTotal;

	private static byte[] frameBytes;

	private static int moduleTotal;

	private static short[] moduleX;

	private static short[] moduleY;

	private static byte[] moduleBytes;

	private static int[] anchorPos = new int[2];

	private static int[] axisDeltas = new int[2];

	private static int[] axisTimers = new int[2];

	private static int baseOffset = defaultOffset;

	private static int[] angles = new int[2];

	private static int[] boundsMax = new int[2];

	private static boolean[] featureFlags = new boolean[3];

	private static GameCanvas canvas;

	public static Game_CoD5_1P game;

	private static int idleThreshold = 0;

	public static Thread[] workerThreads = new Thread[7];

	private static boolean needsRepaint = true;

	private static boolean canCache = true;

	private static boolean isAttacking = false;

	public static Display display;

	private static int screenHeight;

	private static boolean aborted;

	private static Image cachedImage = null;

	private static String statusText = null;

	private static long lastTickTime;

	private static long delayMillis;

	private static long elapsedMillis;

	public static int frameCount = 0;

	private static Thread gameThread;

	private static Thread activeThread;

	private static String demoUrl;

	private static int demoPlayLimit;

	private static int cursorX3;

	private static int cursorY;

	private static String platformType;

	private static String upsellLink;

	private static boolean cheatsEnabled;

	public static boolean soundOn = true;

	private static String message;

	private static boolean soundEnabled;

	private static boolean vibrateOn;

	private static int currentIndex;

	private static int[] actionParams2;

	private static int actionCounter;

	private static GameEngine current;

	private static boolean paused2;

	private static GameEngine currentScene;

	private static int angleLimit;

	private static boolean hasTarget;

	private static int clipRight;

	private static int clipBottom;

	private static byte[] saveData;

	private static final long[] bitMasks;

	private static int gridW;

	private static int gridH;

	private static int leftKeyCode;

	private static int rightKeyCode;

	private static int backKeyCode;

	private static boolean confirmed;

	private static Command leftCommand;

	private static Command rightCommand;

	private static int colorIndex;

	private static int pageIndex;

	private static boolean autoAdvance;

	private static GameEngine headerView;

	private static BitmapFont font;

	private static int currentType;

	private static int eventDetail;

	private static int menuMode;

	private static int lastIndex;

	private static boolean bonusPending;

	public static int debugMode2;

	private static int blinkTimer;

	public static boolean debugMode;

	private static int charCount;

	private static int scrollTicks;

	private static String lastCommandText;

	private static boolean hasCamera;

	private static boolean clearScreen;

	private static int[] actionIdsB;

	private static int boneCount;

	private static int[] boneStartX;

	private static int[] boneStartY;

	private static int[] boneEndX;

	private static int[] boneEndY;

	private static boolean fadeIn;

	private static boolean fadeOut;

	private static String[] fileNames;

	private static String[] hintTable;

	private static int[] fileIds;

	private static int[] aliasIds;

	private static int demoMode;

	private static boolean demoActive;

	private static String[] listItems;

	private static int[] nameIds;

	private static int hudX;

	private static int hudY;

	private static int hudW;

	private static int hudH;

	private static int[] activeEntry;

	private static int hitType;

	private static int[] lastCommandArgs;

	private static GameEngine bonusScene;

	private static int accumulatedTicks;

	private static boolean showGrid;

	private static int menuState;

	private static BitmapFont textRenderer;

	private static int spriteY;

	private static int menuScroll;

	private static int pageOffset;

	private static int firstRowY;

	private static int rowCount;

	private static GameEngine backgroundSprite;

	private static String titleText;

	private static String subtitleText;

	private static int fontSize;

	private static int fontStyle;

	private static int fontFace;

	public static void runLoop() {
		// Only one thread runs the loop at a time. A newcomer polls every 50 ms while holding the
		// canvas monitor, and gives up if it has stopped being gameThread while waiting.
		Thread tempThread = Thread.currentThread();
		synchronized (canvas) {
			for (; activeThread != null;) {
				if (gameThread != tempThread)
					return;
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
				}
			}
			activeThread = tempThread;
		}

		do {
			isAttacking = false;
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
				deltaMillis = deltaMillis > 1000L ? delayMillis : deltaMillis;
				delayMillis = deltaMillis;
				final long frameTimeMillis = deltaMillis;
				// While canCache is set there is no update and no repaint, just a 50 ms wait.
				if (canCache) {
					try {
						Thread.sleep(50L);
					} catch (InterruptedException e) {
					}
				} else {
					// All state changes happen under the game monitor.
					synchronized (game) {
						final int deltaTicks = (int) deltaMillis;
						// snapshot the key events gathered since the previous tick
						gridW = gridH;
						gridH = 0;
						// Every 100 ms of accumulated time shows one more character; after the
						// whole text, charCount wraps to 1 and clearScreen is set. With 5
						// characters it counts 1 to 5, then 1 again.
						if ((menuState == 101 || demoActive)
								&& (scrollTicks += deltaTicks) >= 100) {
							scrollTicks = 0;
							hasCamera = true;
							charCount++;
							if (charCount > lastCommandText.length()) {
								charCount = 1;
								clearScreen = true;
							}
						}
						if (!demoActive) {
							if (showGrid) {
								if (currentType == 3) {
									updateIntro(deltaTicks);
								} else if (currentType != 1) {
									if (currentType == 0) {
										addToAccumulator(deltaTicks);
										updateSelection();
										final boolean keyLeft = hasFlag(8388608);
										final boolean keyRight = hasFlag(16777216);
										if (keyLeft || keyRight) {
											if (keyLeft && actionIdsB[2] != 1000) {
												selectOptionLabel(actionIdsB[2]);
											} else if (keyRight && actionIdsB[4] != 1000) {
												selectOptionLabel(actionIdsB[4]);
											}
										}
									} else if (currentType == 4) {
										int tmp = accumulatedTicks;
										accumulatedTicks += deltaTicks;
										// True only on the tick where the running total crosses
										// 10000, so this fires once; 9980 plus 40 gives 10020 and
										// fires, and the next tick starts from 10020 and does not.
										final boolean trigger = (tmp < 10000) && (accumulatedTicks >= 10000);

										addToAccumulator(deltaTicks);
										if (trigger || hasFlag(16777216) && !hasFlag(4194304)) {
											selectOptionLabel(lastCommandArgs[2]);
											preloadSound(184549796);
											playSound(184549796, false);
										}
									}
								} else {
									addToAccumulator(deltaTicks);

									final boolean keyUp = hasFlag(256);
									final boolean keyDown = hasFlag(128);
									// Up and down wrap around the hudX entries and keep the
									// selection inside a window of hudH rows starting at hudW.
									// With hudX 10 and hudH 4, pressing up on row 0 calls
									// setViewport(9, 6).
									if (keyUp) {
										if (hudY == 0) {
											setViewport(hudX - 1, hudX - hudH);
										} else if (hudY - 1 >= hudW) {
											setViewport(hudY - 1, hudW);
										} else {
											setViewport(hudY - 1, hudY - 1);
										}
									} else if (keyDown) {
										if (hudY == hudX - 1) {
											setViewport(0, 0);
										} else if (hudY + 1 >= hudW + hudH) {
											setViewport(hudY + 1, hudY - hudH + 2);
										} else {
											setViewport(hudY + 1, hudW);
										}
									} else if (hasFlag(8388608)) {
										selectOptionLabel(activeEntry[2]);
									} else if (hasFlag(16777216)) {
										// 1000 here means the entry has no fixed action, so the
										// row's own id is used, and a non-null result replaces
										// that row's label.
										if (activeEntry[4] == 1000) {
											String newValue = selectOptionLabel(nameIds[hudY]);
											if (newValue != null) {
												listItems[hudY] = newValue;
											}
										} else {
											selectOptionLabel(activeEntry[4]);
										}
									}
								}

								// A pending eventDetail takes priority over menuMode, and menuMode
								// 1000 means no pending choice; it is reset to 1000 after any
								// choice is handled.
								if (eventDetail != -1) {
									setMenuMode(eventDetail);
									eventDetail = -1;
								} else if (menuMode != 1000) {
									if (menuMode < 1000) {
										if (menuMode == -9) {
											gridW = 0;
											showGrid = false;
											changeState(16);
										} else {
											eventDetail = menuMode;
											clearDetail();
										}
									} else if (menuMode == 1001) {
										changeState(11);
									} else if (menuMode == 1003) {
										setPaused(!soundEnabled);
										if (soundEnabled) {
											playSound(184549682, false);
										} else {
											stopPlayer();
										}

										loadNames();
									} else if (menuMode == 1004) {
										// Turning vibrateOn on also turns sound off and stops the
										// player.
										vibrateOn = !vibrateOn;
										if (vibrateOn) {
											soundEnabled = false;
											stopPlayer();
										}

										writeEmptyPacket();
										if (vibrateOn) {
											vibrate();
										}

										loadNames();
									} else if (menuMode == 1005) {
										changeState(9);
									} else if (menuMode == 1006) {
										changeState(10);
									} else if (menuMode == 1007) {
										eventDetail = 11;
										clearDetail();
										setPaused(true);
									} else if (menuMode == 1008) {
										eventDetail = 11;
										clearDetail();
										setPaused(false);
									} else if (menuMode == 1002) {
										if (featureFlags[2]) {
											changeState(17);
										} else {
											changeState(6);
										}
									} else if (menuMode == 1009) {
										statusText = platformType.equals("2") ? upsellLink : null;
										changeState(11);
									} else if (menuMode == 1017) {
										statusText = demoUrl;
										changeState(11);
									} else if (menuMode == 1019) {
										statusText = upsellLink;
										changeState(11);
									} else if (menuMode == 1018) {
										if (featureFlags[2]) {
											eventDetail = -10;
										} else {
											handleKeyPress();
										}
									} else if (menuMode == 1020) {
										handleKeyPress();
									} else if (menuMode == 1014) {
										statusText = demoUrl;
										changeState(11);
									} else if (menuMode == 1010) {
										if (menuState == 104) {
											changeState(106);
										}
									} else if (menuMode == 1012) {
										handleKeyPress();
									} else if (menuMode == 1016) {
										if (featureFlags[2]) {
											if (demoPlayLimit == 0 || cursorX3 > 0) {
												eventDetail = -7;
											} else {
												eventDetail = -6;
											}
										} else {
											handleKeyPress();
										}
									} else if (menuMode == 1011) {
										deleteRecordStore(1);
										eventDetail = -2;
										clearDetail();
									} else if (menuMode == 1013) {
										saveRecord(1, 1, new byte[] {5});
									} else if (menuMode >= 2000) {
										// Values from 2000 upwards store their offset from 2000 in
										// debugMode2.
										debugMode2 = menuMode - 2000;
										changeState(7);
									} else if (menuMode >= 3000) {
										selectFile(fileNames[menuMode - 3000]);
									}

									menuMode = 1000;
								}
							}
							// 0 means no state change; any other value goes to changeState after
							// both switches.
							int state = 0;
							// States of 100 and above are handled first; the switch below handles
							// the loading and menu states.
							if (menuState >= 100) {
								if (featureFlags[2]) {
									cursorY += deltaTicks;
								}

								switch (menuState) {
									case 100:
										showGrid = false;
										state = 101;
										break;
									case 101:
										if (!debugMode) {
											state = 102;
										}
										break;
									case 102:
										final boolean keyA = hasFlag(2097152);
										// With autoAdvance set, a pending bonus is just dropped;
										// otherwise a key press or a pending bonus goes to state
										// 8.
										if (autoAdvance && bonusPending) {
											bonusPending = false;
										}
										if (!autoAdvance && (keyA || bonusPending)) {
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
										// debugMode2 + 1 reaches demoPlayLimit; otherwise
										// debugMode2 goes up to 5, then state 107.
										if (!featureFlags[2] || debugMode2 + 1 < demoPlayLimit) {
											if (debugMode2 < 5) {
												debugMode2 += 1;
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
											if (featureFlags[2] && debugMode2 + 1 >= demoPlayLimit) {
												state = 17;
												break;
											}
											state = 104;
										}
										break;
								}
							}
							switch (menuState) {
								case 1:
									menuState = 2;
									break;
								case 2:
									try {
										// The resource holds an int count followed by that many
										// ints, then an unsigned byte count followed by that many
										// entries of two UTF strings and an int each.
										final DataInputStream dis = openResourceStream(537657760);
										aliasIds = new int[dis.readInt()];
										for (int i = 0; i < aliasIds.length; i++) {
											aliasIds[i] = dis.readInt();
										}

										fileNames = new String[dis.readUnsignedByte()];
										hintTable = new String[fileNames.length];
										fileIds = new int[fileNames.length];
										for (int i = 0; i < fileNames.length; i++) {
											fileNames[i] = dis.readUTF();
											hintTable[i] = dis.readUTF();
											fileIds[i] = dis.readInt();
										}

										dis.close();
									} catch (IOException e1) {
									}

									message = game.getProperty("MIDlet-Version", "0.0.0");
									// If a key code property is missing, -6, -7 and -8 are used.
									leftKeyCode = Integer.parseInt(game.getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
									rightKeyCode =
											Integer.parseInt(game.getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
									backKeyCode = Integer.parseInt(game.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
									confirmed = parseBoolean(game.getProperty("Glu-Softkey-Reverse", null));
									// Reversed softkeys swap the priorities given to the two
									// commands.
									if (confirmed) {
										colorIndex = 2;
										pageIndex = 1;
									} else {
										colorIndex = 1;
										pageIndex = 2;
									}
									"OK".toCharArray();
									leftCommand = new Command("+", 1, colorIndex);
									rightCommand = new Command("-", 1, pageIndex);
									// The demo stays enabled only if the wap type is "2" and a
									// demo URL is set; only then is the play limit read.
									featureFlags[2] = parseBoolean(game.getProperty("Glu-Demo-Enabled", null));
									if (featureFlags[2]) {
										featureFlags[2] = parseBoolean(game.getProperty("Glu-Demo-Enabled", null));
										if (featureFlags[2]) {
											String tmp = game.getProperty("Glu-Wap-Type", null);
											demoUrl = game.getProperty("Glu-Demo-URL", null);
											if (tmp == null || !tmp.equals("2") || demoUrl == null) {
												featureFlags[2] = false;
											}
										}
										if (featureFlags[2]) {
											demoPlayLimit = Integer.parseInt(game.getProperty("Glu-Demo-Play-Limit", "0"));
										}
									}
									soundOn = parseBoolean(game.getProperty("Glu-Ignore-Notify", null));
									platformType = game.getProperty("Glu-Wap-Type", "0");
									featureFlags[0] = parseBoolean(game.getProperty("Glu-Upsell-Enabled", null));
									// Upsell stays enabled only if a URL is set and the platform
									// type is "2".
									if (featureFlags[0]) {
										upsellLink = game.getProperty("Glu-Upsell-URL", null);
										if (upsellLink == null || platformType == null
												|| !platformType.equals("2")) {
											featureFlags[0] = false;
										}
									}
									parseBoolean(game.getProperty("Glu-No-Vibration", null));
									aborted = parseBoolean(game.getProperty("Glu-Use-Double-Buffer", null));
									cheatsEnabled = parseBoolean(game.getProperty("Glu-Cheats-Enable", null));
									fadeIn = parseBoolean(game.getProperty("Glu-Test-Localisation", null));
									idleThreshold = Integer.parseInt(game.getProperty("Glu-Idle-Threshold", "0"));
									selectFile(game.getProperty("Glu-Locale", null));
									resize(((Displayable) canvas).getWidth(),
											((Displayable) canvas).getHeight());
									boolean loaded = false;
									// Record store 0 holds one boolean. If it cannot be read, the
									// store is deleted and vibrateOn defaults to false.
									if (hasRecordStore(0)) {
										try {
											final byte[] data = loadRecord(0, 1);
											vibrateOn = new DataInputStream(new ByteArrayInputStream(data))
													.readBoolean();
											loaded = true;
										} catch (IOException e) {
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
											cursorX3 = loadRecord(2, 1)[0];
										} else {
											cursorX3 = demoPlayLimit;
										}
									}
									textRenderer = new BitmapFont(-65536L);
									// A non-negative demoMode skips the chooser in state 3.
									if (demoMode >= 0) {
										state = 4;
									} else {
										final int th = textRenderer.getHeight();
										final int available = screenHeight - th;
										// Fits n rows of height th with n-1 gaps of spriteY into
										// the free height: n*th + (n-1)*spriteY <= available. With
										// available 200, th 20 and gap 5, that is 205/25 = 8 rows
										// using 195, so firstRowY = (200-195)>>1 = 2.
										rowCount = (available + spriteY) / (th + spriteY);
										// Never more rows than entries, and at least one even on a
										// very short screen.
										rowCount = Math.min(hintTable.length, rowCount);
										rowCount = Math.max(rowCount, 1);
										firstRowY = (available - rowCount * th - (rowCount - 1) * spriteY) >> 1;
										state = 3;
									}

									break;
								case 3:
									// Confirm picks the entry at the page offset plus the cursor
									// row.
									if (hasFlag(16777216) || hasFlag(4194304)) {
										selectFile(fileNames[pageOffset + menuScroll]);
										state = 4;
										break;
									}
									// The cursor moves within the page first and scrolls the page
									// only at its edge; both stop at the ends of the list without
									// wrapping.
									if (hasFlag(256)) {
										if (menuScroll > 0) {
											menuScroll -= 1;
											break;
										}
										if (pageOffset > 0) {
											pageOffset -= 1;
										}
										break;
									}
									if (hasFlag(128)) {
										if (menuScroll < rowCount - 1) {
											menuScroll += 1;
											break;
										}
										if (pageOffset < hintTable.length - rowCount) {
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
									fadeOut = true;
									textRenderer = new BitmapFont(2450522449205395758L);
									try {
										Thread.sleep(10L);
									} catch (InterruptedException e) {
									}

									loadTables();
									boneStartX = new int[7];
									boneStartY = new int[7];
									boneEndX = new int[7];
									boneEndY = new int[7];
									boneCount = 0;
									lastIndex = -1;
									hitType = nextSlotId();
									fontSize = nextSlotId();
									fontStyle = nextSlotId();
									fontFace = nextSlotId();
									eventDetail = -1;
									menuMode = 1000;
									font = textRenderer;
									byte[] data = loadResource(570556833);
									headerView = new GameEngine(data);
									headerView.loadImage(data, 1);
									initMainMenu();
									currentIndex = nextSlotId();
									clipRight = 0;
									clipBottom = 0;
									currentScene = null;
									angleLimit = 0;
									hasTarget = true;
									data = loadResourceBytes(570556840);
									current = new GameEngine(data);
									actionParams2 = new int[] {-1, -1, -1};
									actionCounter = 0;
									paused2 = false;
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
									resetMenu();
									showGrid = true;
									state = 12;
									break;
								case 16:
									// Waits for any key before releasing the scene. menuState is
									// set directly here, not through changeState.
									if (gridW != 0) {
										titleText = null;
										subtitleText = null;
										backgroundSprite = bonusScene = null;
										System.gc();
										setMenuMode(1);
										showGrid = true;
										menuState = 6;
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
					if (menuState == 11) {
						gameThread = null;
						if (statusText != null) {
							stopPlayer();
							final MIDlet currentMIDlet = game;
							final String url = statusText;
							try {
								try {
									currentMIDlet.platformRequest(url);
								} catch (Exception e) {
								}
								currentMIDlet.notifyDestroyed();
							} catch (Exception e) {
							}
						} else {
							((MIDlet) game).notifyDestroyed();
						}
					}
				}
				// serviceRepaints blocks until the paint has finished.
				if (!canCache) {
					needsRepaint = true;
					((Canvas) canvas).repaint();
					((Canvas) canvas).serviceRepaints();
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

}
