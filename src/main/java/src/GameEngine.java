import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All state is static. Actor positions carry 10 fraction bits, so 1024 is one pixel. Each
 * component's data sits in Actor.attributes at a base offset, with the component's own values at
 * base+1 and up.
 */
public final class GameEngine
{
	private Image image;
	private int frame;
	/**
	 * Slots are 16 shorts wide; see the layout noted at command 39.
	 */
	private static short[] slotData;
	private static short[] slotLinks;
	private static int slotCount;
	private static int slotCapacity;
	private static boolean slotsReady = false;
	private static boolean paused = false;
	private static short[] eventQueue;
	private static short[] eventArgs;
	private static short[] eventTargets;
	private static short[] eventTimes;
	public static short[] sharedData;
	private static int eventCount;
	private static byte[] componentSizes;
	private static int componentCount;
	private static short[] altDeltas;
	private static short[] frameDeltas;
	private static byte[] componentModes;
	public static short cameraX = 0;
	public static short cameraY = 0;
	public static short cameraShake = 0;
	private static int[] tempPair = new int[2];
	private static int minFollowSpeed = GameEngine.cellWidth << 2 << 10;
	private static int followTimer = 0;
	private static int followSpeed = minFollowSpeed;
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
	private static boolean[] keyFlags = new boolean[3];
	private static GameCanvas canvas;
	public static Game_CoD5_1P midlet;
	private static int tick = 0;
	private static boolean loaded = false;
	private static int screenHeight;
	private static int screenWidth;
	private static int frameCounter;
	private static long lastTime;
	private static long elapsedTime;
	private static int scrollX;
	private static int scrollY;
	private static int menuIndex;
	private static String message;
	private static int messageTimer;
	private static boolean soundOn;
	private static Player player;
	private static int[] dialogArgs;
	private static int dialogIndex;
	private static GameEngine primaryView;
	private static boolean dialogOpen;
	private static boolean dialogSkippable;
	private static GameEngine activeView;
	private static int dialogColor;
	private static boolean dialogVisible;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int bonus;
	private static int pendingState;
	private static int stageIndex;
	private static GameEngine secondaryView;
	private static int missionIndex;
	private static int checkpoint;
	private static int healthMax;
	private static int reinforcements;
	private static SpriteAnimation hudAnimation;
	private static int healthBar;
	private static boolean hudChanged;
	private static int focusActor;
	private static Zone[] zones;
	private static boolean zonesDirty;
	private static boolean[][] trackAvailable;
	public static int muzzleX;
	public static int muzzleY;
	private static byte[] animationInUse;
	private static SpriteAnimation[] animations;
	private static int pairCount;
	private static byte[] pairs;
	public static int cellWidth;
	public static int cellHeight;
	private static int[] hitAxes;
	private static int[] hitTimes;
	private static int[] moveStart;
	private static int[] moveEnd;
	private static int[] moverBox;
	private static int[] otherStart;
	private static int[] otherEnd;
	private static int[] otherBox;
	private static int[] shotFrom;
	private static int[] shotTo;
	private static int[] targetPos;
	private static int[] shotDir;
	private static int[] upVector;
	private static int[] hitFraction;
	private static int[] targetBox;

	// animationType: 0 update, 1 init, 2 finish, 3 draw, anything else runs a one-shot command
	public static final void executeCommand(int animationType, Actor thisAct, int idx, int target,
			int jumpPoint, int nxtIdx, Object drawNode) {
		if (animationType == 0) {
			// A component runs only when attribute 0 is 0 and its mode is not 1. Mode 2 steps with
			// altDeltas instead of frameDeltas.
			if (Actor.attributes[target] == 0 && componentModes[idx] != 1) {
				short delta;
				if (componentModes[idx] == 2) {
					delta = altDeltas[idx];
				} else {
					delta = frameDeltas[idx];
				}
				switch (idx) {
				case 0:
					refreshActor(thisAct, true);
					return;
				case 1: {
					int actorId = thisAct.getId();
					int leader;
					// Only the leader moves the follow target. Entering mode 1 also raises the
					// follow speed to at least minFollowSpeed.
					if ((leader = getFollowLeader()) == actorId) {
						if (followMode == 0) {
							followMode = 1;
							if ((followSpeed = Actor.attributes[target + 4]) < minFollowSpeed) {
								followSpeed = minFollowSpeed;
							}
						}
						int offsetX = Actor.attributes[target + 1];
						int offsetY = Actor.attributes[target + 2];
						int x;
						int y;
						if (followMode == 1) {
							x = offsetX + thisAct.originX;
							y = offsetY + thisAct.originY;
						} else {
							int moveLink;
							// In the other mode the target leads the leader along its heading by
							// reach = attribute 3 * speed / 1024. A leader without a move
							// component snaps the target to the plain offset.
							if ((moveLink = Actor.get(leader).getLinkIndex(8)) == -1) {
								setTarget(offsetX, offsetY, true);
								return;
							}
							int reach = Actor.attributes[target + 3] * Actor.attributes[moveLink + 1] >> 10;
							x = offsetX + (reach * Actor.attributes[moveLink + 4] >> 10);
							y = offsetY + (reach * Actor.attributes[moveLink + 5] >> 10);
							// A leader that is not moving gives back the plain offset, and then no
							// new target is set.
							if (x == Actor.attributes[target + 1] && y == Actor.attributes[target + 2]) {
								return;
							}
						}
						setTarget(x, y, false);
					}
					return;
				}
				case 2:
					return;
				case 3: {
					if (Actor.attributes[target + 1] == 1 && Actor.attributes[target + 2] != -1) {
						Actor other;
						int attachLink;
						// Attribute 1 equal to 1 with an id in attribute 2 names a carried actor.
						// Its attach component may pin it to this actor plus its offsets, and that
						// component's attribute 4 set to 1 skips the facing update.
						if ((attachLink = (other = Actor.get(Actor.attributes[target + 2])).getLinkIndex(6)) != -1) {
							if (Actor.attributes[attachLink + 1] == 1) {
								other.setX(thisAct.getX() + Actor.attributes[attachLink + 2]);
								other.setY(thisAct.getY() + Actor.attributes[attachLink + 3]);
							}
							if (Actor.attributes[attachLink + 4] == 1) {
								return;
							}
						}
						int spriteLink = thisAct.getLinkIndex(7);
						int moveLink = thisAct.getLinkIndex(8);
						if (spriteLink != -1 && moveLink != -1) {
							int rotLink = thisAct.getLinkIndex(9);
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
									setRotation(thisAct, rotLink, angle);
									return;
								}
								if (diff < -90) {
									// The turn wraps the same way here: heading 100 gives 280, and
									// heading 250 gives 70.
									int angle = heading < 180 ? heading + 180 : heading + 180 - 360;
									setFlip(spriteLink, 1);
									setRotation(thisAct, rotLink, angle);
									return;
								}
								setFlip(spriteLink, 0);
								setRotation(thisAct, rotLink, heading);
							}
						}
					}
					return;
				}
				case 4:
					updateFollow(thisAct, target);
					return;
				case 5: {
					int actorId = thisAct.getId();
					int moveLink = thisAct.getLinkIndex(8);
					int hitMask = Actor.attributes[target + 1];
					if (moveLink != -1 && Actor.attributes[target + 5] != -1 && Actor.attributes[moveLink + 1] > 0) {
						moveStart[0] = getStartX(moveLink);
						moveStart[1] = getStartY(moveLink);
						moveEnd[0] = thisAct.getX();
						moveEnd[1] = thisAct.getY();
						getBox(Actor.attributes[target + 5], moverBox);
						int blockedX = 0;
						int blockedY = 0;
						int touched = 0;
						int zoneHit = 0;
						if (Actor.attributes[target + 3] == 1) {
							int result = 0;
							// The loop stops at the first enabled type-3 zone whose collide result
							// is above 0. result keeps that value, or 0 when no zone reports a
							// hit.
							for (int z = 0; z < zones.length && (zones[z].type != 3 || !zones[z].enabled
									|| (result = zones[z].collide(moveStart, moveEnd, moverBox, hitTimes)) <= 0); z++) {}
							zoneHit = result;
							if (result > 0) {
								// The mover takes moveEnd as the zone test left it, and a result
								// of 2 blocks both axes for this step.
								thisAct.setX(moveEnd[0]);
								thisAct.setY(moveEnd[1]);
								if (zoneHit == 2) {
									blockedY = 1;
									blockedX = 1;
								}
							}
						}
						// This is cleared before the scan, so afterwards it holds the last actor
						// with a hit type above 1, or -1.
						setHitActor(target, -1);
						if (hitMask != -1) {
							// slide is 1 unless attribute 2 is 1. Without it a blocking hit still
							// sets flags and sends events, but the end point is not pulled back.
							int slide = Actor.attributes[target + 2] != 1 ? 1 : 0;
							for (int i = 0; i < Actor.activeCount; i++) {
								Actor other;
								int category = (other = Actor.get(i)).getCategory();
								if (other.isAlive() && i != actorId && (thisAct.kind != 14 || other.isVisible())
										&& matchesCategory(category, hitMask)) {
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
										getBox(otherBoxId, otherBox);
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
										setHitActor(target, i);
										if (hitAxes[0] != 0 || hitAxes[1] != 0) {
											thisAct.setX(moveEnd[0]);
											thisAct.setY(moveEnd[1]);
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
											sendEvent(i, 62);
											sendEvent(actorId, 60);
										}
										if (hitType == 3 || hitType == 4) {
											sendEvent(i, 63);
											sendEvent(actorId, 61);
										}
									}
									// Touch events fire on edges only: 64 once when contact
									// starts, and 65 once in the first step with no contact. The
									// touch state tracks which applies.
									if (hitType > 0) {
										if (getTouchState(target) == 0) {
											sendEvent(actorId, 64);
											setTouchState(target, 1);
										}
										touched = 1;
									}
								}
							}
							if (getTouchState(target) == 1 && touched == 0) {
								sendEvent(actorId, 65);
								setTouchState(target, 0);
							}
						}
						// The flags are written every step, so they describe only this step's
						// collisions. Case 8 reads them on the same component to decide whether to
						// record a new start point.
						Actor.attributes[moveLink + 6] = blockedX;
						Actor.attributes[moveLink + 7] = blockedY;
					}
					return;
				}
				case 6: {
					int parentId;
					if ((parentId = Actor.attributes[target + 5]) != -1) {
						Actor parent = Actor.get(parentId);
						if (Actor.attributes[target + 1] == 1 && parentId != -1) {
							thisAct.setX(parent.getX() + Actor.attributes[target + 2]);
							thisAct.setY(parent.getY() + Actor.attributes[target + 3]);
						}
						if (Actor.attributes[target + 4] == 1) {
							int rotLink = thisAct.getLinkIndex(9);
							int parentRotLink = parent.getLinkIndex(9);
							if (rotLink != -1 && parentRotLink != -1) {
								setRotation(thisAct, rotLink, Actor.attributes[parentRotLink + 1]);
							}
						}
					}
					return;
				}
				case 7: {
					int spriteLink = thisAct.getSpriteLink();
					int animId = -1;
					if (spriteLink != -1) {
						animId = Actor.attributes[spriteLink + 5];
					}
					// Animation ids are 1-based. A one-shot animation (attribute 4 equal to 1)
					// stops advancing once it is done.
					if (animId != -1 && (Actor.attributes[spriteLink + 4] != 1 || !animations[animId - 1].done)) {
						animations[animId - 1].update(delta);
						if (animations[animId - 1].isFinished()) {
							// The component disables itself so that event 59 is sent once per
							// finish.
							thisAct.disableComponent(7);
							sendEvent(thisAct.getId(), 59);
						}
						// Hidden actors with attribute 3 set still have their animation moved to
						// their screen position.
						if (!thisAct.isVisible() && Actor.attributes[spriteLink + 3] == 1) {
							// Shifting right by 10 turns a position into pixels before the camera
							// is subtracted.
							int screenX = (thisAct.getX() >> 10) - cameraX;
							int screenY = (thisAct.getY() >> 10) - cameraY;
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
					int stepX = (speed = Actor.attributes[target + 1] * delta >> 10) * Actor.attributes[target + 4] >> 10;
					int stepY = speed * Actor.attributes[target + 5] >> 10;
					int x = thisAct.getX();
					int y = thisAct.getY();
					int newX = x + stepX;
					int newY = y + stepY;
					// Attributes 6 and 7 are the blocked flags that case 5 writes. A blocked axis
					// keeps its old start, so the next collision sweep starts from there.
					if (Actor.attributes[target + 6] == 0) {
						setStartX(target, x);
					}
					if (Actor.attributes[target + 7] == 0) {
						setStartY(target, y);
					}
					thisAct.setX(newX);
					thisAct.setY(newY);
					return;
				}
				case 9:
					return;
				case 10: {
					// The countdown can go below 0. The component disables itself so the event
					// (attribute 2 plus 57) is sent once, and attribute 3 equal to 1 also removes
					// the component.
					int remaining = Actor.attributes[target + 1] - delta;
					Actor.attributes[target + 1] = remaining;
					if (remaining <= 0) {
						thisAct.disableComponent(10);
						sendEvent(thisAct.getId(), Actor.attributes[target + 2] + 57);
						if (Actor.attributes[target + 3] == 1) {
							thisAct.removeComponent(10);
						}
					}
					return;
				}
				case 11: {
					int charge;
					if ((charge = Actor.attributes[target + 1]) > 0 && charge < Actor.attributes[target + 2]) {
						int timer;
						// Charge grows by attribute 3 each time more than 512 time units pass,
						// capped at the maximum. An empty charge (0) never refills here.
						if ((timer = Actor.attributes[target + 6] + delta) > 512) {
							int next;
							if ((next = charge + Actor.attributes[target + 3]) > Actor.attributes[target + 2]) {
								next = Actor.attributes[target + 2];
							}
							setCharge(target, next);
							timer = 0;
						}
						setChargeTimer(target, timer);
					}
					return;
				}
				case 12:
					return;
				case 13: {
					int actorId = thisAct.getId();
					int burst;
					// Once the burst count reaches the burst size the weapon reloads. After more
					// than attribute 2 time units the count resets and event 149 is sent.
					if ((burst = getBurstCount(target)) > Actor.attributes[target + 3] - 1) {
						int reload;
						if ((reload = Actor.attributes[target + 7] + delta) > Actor.attributes[target + 2]) {
							reload = 0;
							setBurstCount(target, 0);
							sendEvent(actorId, 149);
						}
						Actor.attributes[target + 7] = reload;
						return;
					}
					if (Actor.attributes[target + 9] == 1) {
						int shotTimer;
						int aimLink;
						// A shot fires only while the trigger is held and the shot timer has
						// passed attribute 1. The timer and burst advance even when there is no
						// target.
						if ((shotTimer = Actor.attributes[target + 6] + delta) > Actor.attributes[target + 1]
								&& (aimLink = thisAct.getLinkIndex(4)) != -1) {
							int targetId = Actor.attributes[aimLink + 5];
							int aimAngle = getAimAngle(aimLink);
							Actor shooter = thisAct;
							if (targetId != -1) {
								shotFrom[0] = shooter.getX();
								shotFrom[1] = shooter.getY();
								int spriteLink;
								if ((spriteLink = shooter.getSpriteLink()) != -1
										&& hasSpriteFlag(2, Actor.attributes[spriteLink + 5])) {
									shotFrom[0] += muzzleX << 10;
									shotFrom[1] += muzzleY << 10;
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
								int projectileType = Actor.attributes[target + 5];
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
									if ((candidate = Actor.get(getSlotActor(slot))).id != shooterId && candidate.id != attachedId
											&& candidate.id != parentId && candidate.id != partnerId
											&& matchesCategory(candidate.getCategory(), hitCategory)
											&& (boxLink = candidate.getLinkIndex(5)) != -1 && Actor.attributes[boxLink + 2] != 1
											&& (boxId = Actor.attributes[boxLink + 5]) != -1) {
										targetPos[0] = candidate.getX();
										targetPos[1] = candidate.getY();
										getBox(boxId, targetBox);
										int fraction;
										// Only hits within the segment to the target (fraction up
										// to 1024) count. Because of <=, a later slot wins a tie.
										if ((fraction = rayHit(shotFrom, shotTo, targetPos, targetBox, hitFraction)) <= nearest) {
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
										Actor projectile = Actor.spawn(projectileType, shotFrom[0], shotFrom[1], shooter.zone, (byte) 0);
										projectile.setActive(true);
										activateActor(projectile);
										int flightLink;
										if ((flightLink = projectile.getLinkIndex(14)) != -1) {
											upVector[0] = 0;
											upVector[1] = 1024;
											if (shotDir[0] > 0) {
												angleBetween(shotDir, upVector);
											} else {
												angleBetween(shotDir, upVector);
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
										applyDamage(victim, damageLink, Actor.attributes[target + 4], projectileType == 29 ? 0 : 1);
									}
									// shotDir points from target to shooter, so a positive x means
									// the shooter is to the right.
									int hitEvent = shotDir[0] > 0 ? 153 : 151;
									sendEvent(victim.getId(), hitEvent);
								}
							}
							shotTimer = 0;
							burst++;
							setBurstCount(target, burst);
						}
						Actor.attributes[target + 6] = shotTimer;
						if (burst > Actor.attributes[target + 3] - 1) {
							sendEvent(actorId, 148);
						}
					}
					return;
				}
				case 14: {
					int elapsed = Actor.attributes[target + 8] + delta;
					Actor.attributes[target + 8] = elapsed;
					int duration = Actor.attributes[target + 9];
					// travel is the speed in cells times cellWidth times elapsed, divided by 1024.
					// The offset to the target is multiplied in long and divided by the stored
					// distance, which must not be 0.
					long travel = Actor.attributes[target + 5] * cellWidth * elapsed >> 10;
					int fromX = Actor.attributes[target + 1];
					int fromY = Actor.attributes[target + 2];
					int toX = Actor.attributes[target + 3];
					int toY = Actor.attributes[target + 4];
					int distance = Actor.attributes[target + 10];
					long stepX = travel * (toX - fromX) / distance;
					long stepY = travel * (toY - fromY) / distance;
					int x = fromX + (int) stepX;
					int y = fromY + (int) stepY;
					int lift = 0;
					// Peak lift is 24576, which is 24 pixels. With duration 1000 and elapsed 250,
					// the lift is 250 * 24576 / 500 = 12288, or 12 pixels up.
					if (Actor.attributes[target + 6] == 1) {
						// arc height peaks halfway through the flight
						lift = (elapsed > duration >> 1 ? duration - elapsed : elapsed) * 24576 / (duration >> 1);
					}
					thisAct.setX(x);
					thisAct.setY(y - lift);
					// The step that passes the duration snaps to the target, drops the component
					// and sends event 173 once.
					if (elapsed > duration) {
						thisAct.setX(Actor.attributes[target + 3]);
						thisAct.setY(Actor.attributes[target + 4]);
						thisAct.removeComponent(14);
						sendEvent(thisAct.getId(), 173);
					}
					return;
				}
				case 15:
					return;
				case 16: {
					int damageLink;
					if ((damageLink = thisAct.getLinkIndex(11)) != -1) {
						healthMax = Actor.attributes[damageLink + 2];
						healthBar = 10;
						int health;
						// Health is shown on a 0..10 scale, and healthMax must not be 0. Health 45
						// of 100 gives 4, then 5 because 45 is not a multiple of 10.
						healthBar = (health = Actor.attributes[damageLink + 1]) * 10 / healthMax;
						if (health % 10 != 0) {
							healthBar++;
						}
					}
					int attachLink;
					int attachedId;
					if ((attachLink = thisAct.getLinkIndex(3)) != -1 && (attachedId = Actor.attributes[attachLink + 2]) != -1) {
						Actor attached = Actor.get(attachedId);
						int weaponLink;
						if ((weaponLink = attached.getLinkIndex(13)) != -1) {
							int weaponType = Actor.attributes[weaponLink + 5];
							// The HUD mode is 1 for weapon type 29 and 2 for any other.
							hudAnimation.mode = weaponType == 29 ? 1 : 2;
							hudChanged = true;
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
		if (animationType == 3) {
			// Drawing skips components whose attribute 0 is nonzero.
			if (Actor.attributes[target] != 0) {
				return;
			}
			switch (idx) {
			case 17: {
				Graphics graphics = (Graphics) drawNode;
				int x = thisAct.getX() >> 10;
				int y = thisAct.getY() >> 10;
				int screenX = x - cameraX;
				int screenY = y - cameraY;
				if (thisAct.isVisible()) {
					int animId = Actor.attributes[target + 5];
					int flipped = Actor.attributes[target + 3];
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
		if (animationType == 1) {
			// parameter count of each component type follows the size table
			byte paramCount = componentSizes[idx + 17 + 1];
			int[] data = Actor.getScratch();
			// -32767 marks an unset value. A script value replaces it, an unset script value keeps
			// the current one, and a value still unset becomes 0. Values past the parameter count
			// get the same reset after the switch, and finishing a component sets all its values
			// back to -32767.
			for (int i = 1; i < paramCount; i++) {
				short value;
				if ((value = ((short[]) drawNode)[nxtIdx + i - 1]) != -32767) {
					data[i + target] = value;
				} else if (data[i + target] == -32767) {
					data[i + target] = 0;
				}
			}
			switch (idx) {
			case 0:
				thisAct.setDead(true);
				break;
			case 1: {
				// Offsets and speed arrive in cells and are scaled by the cell size.
				Actor.attributes[target + 1] = Actor.attributes[target + 1] * cellWidth;
				Actor.attributes[target + 2] = Actor.attributes[target + 2] * cellHeight;
				Actor.attributes[target + 4] = Actor.attributes[target + 4] * cellWidth;
				byte position = -1;
				// At most 8 followers are kept. Only the first to join (position 0) sets the
				// follow target right away, snapping to it.
				if (followerTop < 7) {
					boolean listed = false;
					for (byte k = 0; k < 8; k++) {
						if (followers[k] == thisAct.id) {
							listed = true;
							break;
						}
					}
					if (!listed) {
						if (followerTop == -1) {
							followMode = 1;
						}
						followers[++followerTop] = thisAct.getId();
						position = followerTop;
					}
				}
				if (position == 0) {
					setTarget(thisAct.originX + Actor.attributes[target + 1], thisAct.originY + Actor.attributes[target + 2], true);
				}
				break;
			}
			case 2:
				thisAct.disableComponent(2);
				break;
			case 4:
				setFollowOffsetX(target, -1);
				setFollowOffsetY(target, -1);
				Actor.attributes[target + 4] = Actor.attributes[target + 4] * cellWidth;
				updateFollow(thisAct, target);
				break;
			case 5: {
				int spriteLink;
				if ((spriteLink = thisAct.getSpriteLink()) != -1) {
					setBoxId(target, Actor.attributes[spriteLink + 5]);
					break;
				}
				setBoxId(target, -1);
				break;
			}
			case 7:
				startAnimation(thisAct, target);
				break;
			case 8:
				setStartX(target, thisAct.getX());
				setStartY(target, thisAct.getY());
				setSpeed(target, Actor.attributes[target + 1] * cellWidth);
				setDirection(thisAct, target, 0);
				break;
			case 9: {
				int angle = Actor.attributes[target + 1];
				setTargetAngle(target, -1);
				setRotation(thisAct, target, angle);
				thisAct.disableComponent(9);
				break;
			}
			case 11:
				// The refill amount is halved once at init.
				Actor.attributes[target + 3] = Actor.attributes[target + 3] / 2;
				break;
			case 12:
				thisAct.disableComponent(12);
				break;
			case 15:
				setPartnerDistance(target, -1);
				setPartner(target, -1);
				thisAct.disableComponent(15);
				break;
			case 17: {
				if (Actor.attributes[target + 4] == 0) {
					int animId;
					// An id of 0 or the unset marker means no animation yet, so a slot is
					// allocated.
					if ((animId = Actor.attributes[target + 5]) == 0 || animId == -32767) {
						animId = allocSlot();
						setActionIndex(target, animId);
					}
					int track = Actor.attributes[target + 1];
					int frameIndex = Actor.attributes[target + 2];
					// An unavailable track-0 frame is swapped by 2: 0 becomes 2, 1 becomes 3, 2
					// becomes 0 and 3 becomes 1.
					if (track == 0 && !trackAvailable[0][frameIndex]) {
						frameIndex = frameIndex > 1 ? frameIndex - 2 : frameIndex + 2;
					}
					setTrackValue(animId, track, frameIndex);
				}
				break;
			}
			default:
				break;
			}
			byte size = componentSizes[idx];
			for (int i = paramCount; i < size; i++) {
				if (Actor.attributes[i + target] == -32767) {
					Actor.attributes[i + target] = 0;
				}
			}
			return;
		}
		if (animationType == 2) {
			switch (idx) {
			case 1: {
				int actorId = thisAct.getId();
				for (byte k = 0; k < 8; k++) {
					// Removing an entry shifts the later ones down. Removing index 0 resets follow
					// mode, clears the focus actor and sends event 147 to the new leader, if any.
					if (followers[k] == actorId) {
						followers[k] = -1;
						for (byte n = k; n < 7; n++) {
							followers[n] = followers[n + 1];
						}
						followerTop--;
						if (k == 0) {
							followMode = 0;
							if (followerTop > -1) {
								sendEvent(followers[0], 147);
							}
							focusActor = -1;
						}
					}
				}
				break;
			}
			case 2:
				thisAct.setDead(true);
				break;
			case 17: {
				int animId = Actor.attributes[target + 5];
				if (Actor.attributes[target + 4] == 0) {
					// Only animations this component allocated (attribute 4 equal to 0) are
					// stopped and freed. animationInUse uses the same 1-based id.
					SpriteAnimation anim = animations[animId - 1];
					anim.stop();
					anim.reset(0, 0);
					anim.release();
					animationInUse[animId - 1] = 0;
				}
				setActionIndex(target, -32767);
				break;
			}
			default:
				break;
			}
			byte size = componentSizes[idx];
			for (int i = 1; i < size; i++) {
				Actor.attributes[i + target] = -32767;
			}
			return;
		}
		switch (idx) {
		case 18: {
			short track = ((short[]) drawNode)[nxtIdx];
			if (!soundOn) {
				stopSound();
				return;
			}
			// Only tracks 0 to 3 play. With sound off, this command stops playback instead.
			if (track < 4) {
				playSound(track + 184549680, false);
			}
			return;
		}
		case 19:
			thisAct.setActive(((short[]) drawNode)[nxtIdx] == 1);
			return;
		case 20: {
			short[] args = (short[]) drawNode;
			short category = args[nxtIdx];
			int boxLink = thisAct.getLinkIndex(5);
			int boxId;
			if (boxLink != -1 && (boxId = Actor.attributes[boxLink + 5]) != -1) {
				int[] bounds = getBounds(boxId);
				int[] pos = {thisAct.getX(), thisAct.getY()};
				int[] otherBounds = new int[4];
				int[] otherPos = new int[2];
				for (int i = 0; i < Actor.count; i++) {
					Actor other;
					if ((other = Actor.get(i)).kind != -1 && matchesCategory(other.kind, category)) {
						otherPos[0] = other.getX();
						otherPos[1] = other.getY();
						int spriteLink;
						if ((spriteLink = other.getSpriteLink()) != -1) {
							getBox(Actor.attributes[spriteLink + 5], otherBounds);
						}
						if (boxesOverlap(bounds, pos, otherBounds, otherPos)) {
							activateActor(other);
						}
					}
				}
			}
			return;
		}
		case 21: {
			short[] args = (short[]) drawNode;
			short first = args[nxtIdx + 1];
			short second = args[nxtIdx + 2];
			short third = args[nxtIdx + 3];
			short skippable = args[nxtIdx + 5];
			// openDialog runs while only the first entry is set and the other two are -1. The full
			// set is stored after it returns.
			dialogArgs[0] = first;
			dialogArgs[1] = -1;
			dialogArgs[2] = -1;
			dialogIndex = 0;
			dialogOpen = true;
			activeView = primaryView;
			dialogColor = 4605510;
			// There is a 10-pixel margin on every side. On a 240-pixel-tall screen the box is 220
			// high at y 10.
			dialogX = 10;
			dialogWidth = screenWidth - 20;
			dialogHeight = screenHeight - 20;
			dialogVisible = true;
			dialogY = screenHeight - (dialogHeight + 10);
			openDialog(first, false);
			dialogArgs[0] = first;
			dialogArgs[1] = second;
			dialogArgs[2] = third;
			dialogIndex = 0;
			dialogSkippable = skippable != 0;
			return;
		}
		case 22: {
			int aimLink;
			if ((aimLink = thisAct.getLinkIndex(4)) != -1) {
				if (Actor.attributes[aimLink + 5] != -1) {
					sendEvent(thisAct.id, 142);
					return;
				}
				sendEvent(thisAct.id, 143);
			}
			return;
		}
		case 23: {
			short[] args = (short[]) drawNode;
			short speed = args[nxtIdx];
			short direction = args[nxtIdx + 1];
			short turnMode = args[nxtIdx + 2];
			int moveLink;
			if ((moveLink = thisAct.getLinkIndex(8)) != -1) {
				if (speed != -1) {
					setSpeed(moveLink, speed * cellWidth);
				}
				if (direction != -1) {
					setDirection(thisAct, moveLink, direction);
				}
				setTurnMode(moveLink, turnMode);
			}
			return;
		}
		case 24: {
			short[] args = (short[]) drawNode;
			short angle = args[nxtIdx];
			short spriteAngle = args[nxtIdx + 1];
			short mode = args[nxtIdx + 2];
			int rotLink;
			if ((rotLink = thisAct.getLinkIndex(9)) != -1) {
				Actor.attributes[rotLink + 3] = mode;
				if (angle != -1) {
					setRotation(thisAct, rotLink, angle);
				}
				if (spriteAngle != -1) {
					int spriteLink;
					if ((spriteLink = thisAct.getLinkIndex(7)) != -1) {
						Actor.attributes[rotLink + 2] = spriteAngle;
						setSpriteAngle(thisAct, spriteLink, spriteAngle + angleOffset(rotLink, Actor.attributes[rotLink + 1]), false);
					}
				}
			}
			return;
		}
		case 25: {
			short[] args = (short[]) drawNode;
			short offsetX = args[nxtIdx];
			short offsetY = args[nxtIdx + 1];
			short rotate = args[nxtIdx + 2];
			int attachLink;
			if ((attachLink = thisAct.getLinkIndex(6)) != -1) {
				setAttachOffsetX(attachLink, offsetX);
				setAttachOffsetY(attachLink, offsetY);
				setAttachRotate(attachLink, rotate);
				if (rotate == 1) {
					int parentId = Actor.attributes[attachLink + 5];
					Actor parent = Actor.get(parentId);
					int parentMoveLink = parent.getLinkIndex(8);
					int rotLink = thisAct.getLinkIndex(9);
					if (parentMoveLink != -1 && rotLink != -1) {
						setDirection(parent, parentMoveLink, Actor.attributes[parentMoveLink + 2]);
						setRotation(thisAct, rotLink, Actor.attributes[parentMoveLink + 2]);
					}
					return;
				}
				int rotLink = thisAct.getLinkIndex(9);
				int aimLink = thisAct.getLinkIndex(4);
				int angle;
				if (rotLink != -1 && aimLink != -1 && (angle = getAimAngle(aimLink)) > -1) {
					setRotation(thisAct, rotLink, angle);
				}
			}
			return;
		}
		case 26: {
			int attachLink;
			Actor attached;
			if ((attachLink = thisAct.getLinkIndex(3)) != -1
					&& getZone((attached = Actor.get(Actor.attributes[attachLink + 2])).getZoneIndex()).isActive()) {
				attached.setLocked(false);
			}
			return;
		}
		case 27: {
			int attachLink;
			Actor attached;
			if ((attachLink = thisAct.getLinkIndex(3)) != -1
					&& getZone((attached = Actor.get(Actor.attributes[attachLink + 2])).getZoneIndex()).isActive()) {
				attached.setLocked(true);
			}
			return;
		}
		case 28: {
			short mode = ((short[]) drawNode)[nxtIdx];
			int attachLink;
			if ((attachLink = thisAct.getLinkIndex(3)) != -1) {
				setAttachMode(attachLink, mode);
			}
			return;
		}
		case 29: {
			int weaponLink;
			if ((weaponLink = thisAct.getLinkIndex(13)) != -1) {
				setTriggerHeld(weaponLink, 1);
				// With the burst already spent, event 148 is sent at once, as the update does when
				// a burst runs out.
				if (getBurstCount(weaponLink) > Actor.attributes[weaponLink + 3] - 1) {
					sendEvent(thisAct.id, 148);
				}
			}
			return;
		}
		case 30: {
			int weaponLink;
			if ((weaponLink = thisAct.getLinkIndex(13)) != -1) {
				setTriggerHeld(weaponLink, 0);
			}
			return;
		}
		case 31:
			releaseSlot(findSlot(thisAct.getId()));
			return;
		case 32: {
			int attachLink;
			if ((attachLink = thisAct.getLinkIndex(3)) != -1) {
				releaseSlot(findSlot(Actor.attributes[attachLink + 2]));
				thisAct.removeComponent(3);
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
			short axis = ((short[]) drawNode)[nxtIdx];
			int partnerLink;
			int boxLink;
			if ((partnerLink = thisAct.getLinkIndex(15)) != -1 && (boxLink = thisAct.getLinkIndex(5)) != -1) {
				int partnerId;
				Actor partner = Actor.get(partnerId = Actor.attributes[boxLink + 4]);
				if (partnerId != -1 && matchesCategory(partner.getCategory(), 35)) {
					setPartner(partnerLink, partnerId);
					Actor.attributes[partnerLink + 2] = axis;
					// The distance is stored in fixed point along the chosen axis: 1 means y, and
					// any other value means x.
					setPartnerDistance(partnerLink, Math.abs(axis == 1 ? partner.getY() - thisAct.getY() : partner.getX() - thisAct.getX()));
				}
			}
			return;
		}
		case 36: {
			int partnerLink;
			int partnerId;
			if ((partnerLink = thisAct.getLinkIndex(15)) != -1 && (partnerId = Actor.attributes[partnerLink + 3]) != -1) {
				Actor partner = Actor.get(partnerId);
				int axis = Actor.attributes[partnerLink + 2];
				int boxLink = thisAct.getLinkIndex(5);
				int partnerBoxLink = partner.getLinkIndex(5);
				if (boxLink != -1 && partnerBoxLink != -1) {
					int box = Actor.attributes[boxLink + 5];
					int partnerBox = Actor.attributes[partnerBoxLink + 5];
					int x = thisAct.getX() >> 10;
					int y = thisAct.getY() >> 10;
					int partnerX = partner.getX() >> 10;
					int partnerY = partner.getY() >> 10;
					if (axis == 1) {
						int gap = partner.getY() - thisAct.getY();
						// The link holds while the gap along the stored axis is within the stored
						// distance plus 128 (one eighth of a pixel) and the boxes overlap on the
						// other axis. Otherwise it is cleared and event 157 is sent.
						if (Math.abs(gap) <= Actor.attributes[partnerLink + 4] + 128 && boxLeft(box) + x <= boxRight(partnerBox) + partnerX
								&& boxRight(box) + x >= boxLeft(partnerBox) + partnerX) {
							setPartnerLinked(partnerLink, 1);
							sendEvent(thisAct.getId(), 156);
							return;
						}
					} else {
						int gap = partner.getX() - thisAct.getX();
						if (Math.abs(gap) <= Actor.attributes[partnerLink + 4] + 128 && boxTop(box) + y <= boxBottom(partnerBox) + partnerY
								&& boxBottom(box) + y >= boxTop(partnerBox) + partnerY) {
							setPartnerLinked(partnerLink, 1);
							sendEvent(thisAct.getId(), 156);
							return;
						}
					}
				}
			}
			setPartnerLinked(partnerLink, 0);
			setPartner(partnerLink, -1);
			sendEvent(thisAct.getId(), 157);
			return;
		}
		case 37: {
			int partnerLink;
			if ((partnerLink = thisAct.getLinkIndex(15)) != -1) {
				setPartnerLinked(partnerLink, 0);
			}
			return;
		}
		case 38: {
			short order = ((short[]) drawNode)[nxtIdx];
			int slot;
			if ((slot = findSlot(thisAct.getId())) != -1) {
				clearOrders(slot);
				resetOrder(slot);
				appendOrder(slot, order);
				startOrder(slot, order);
			}
			return;
		}
		case 39: {
			short[] args = (short[]) drawNode;
			short order = args[nxtIdx];
			short clear = args[nxtIdx + 1];
			int slot;
			if ((slot = findSlot(thisAct.getId())) != -1) {
				if (clear == 1) {
					clearOrders(slot);
				}
				// push the order in front of the slot's queue
				int head;
				// Each slot holds 16 shorts: the category at slot*16 and a 13-entry order queue
				// from +3. Slot 2 uses 35 to 47, and shifting right drops the last order.
				for (int k = (head = (slot << 4) + 3) + 13 - 1; k > head; k--) {
					slotData[k] = slotData[k - 1];
				}
				slotData[head] = order;
				startOrder(slot, order);
			}
			return;
		}
		case 40: {
			short resume = ((short[]) drawNode)[nxtIdx];
			int slot;
			if ((slot = findSlot(thisAct.getId())) != -1) {
				clearOrders(slot);
				resetOrder(slot);
				// With no next order the slot is released. Otherwise resume decides whether the
				// current order starts again now.
				if (nextOrder(slot) == -1) {
					releaseSlot(slot);
					return;
				}
				if (resume != 0) {
					startOrder(slot, currentOrder(slot));
				}
			}
			return;
		}
		case 41: {
			short[] args = (short[]) drawNode;
			short range = args[nxtIdx];
			short category = args[nxtIdx + 1];
			int moveLink;
			int targetId;
			if ((moveLink = thisAct.getLinkIndex(8)) != -1
					&& (targetId = findNearestTarget(thisAct, thisAct.getGroupId(), category, -1, range * cellWidth, 0)) != -1) {
				Actor targetActor = Actor.get(targetId);
				int[] from = {thisAct.getX(), thisAct.getY()};
				int[] to = {targetActor.getX(), targetActor.getY()};
				int boxLink;
				int boxId;
				if ((boxLink = targetActor.getLinkIndex(5)) != -1 && (boxId = Actor.attributes[boxLink + 5]) != -1) {
					int[] box = getBounds(boxId);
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
				sendEvent(thisAct.getId(), 159);
				int turnMode = Actor.attributes[moveLink + 3];
				// Turn mode is 0 only for this call and is restored afterwards.
				setTurnMode(moveLink, 0);
				setDirection(thisAct, moveLink, angle);
				setTurnMode(moveLink, turnMode);
				return;
			}
			sendEvent(thisAct.getId(), 160);
			return;
		}
		case 42: {
			short[] args = (short[]) drawNode;
			short event = args[nxtIdx];
			short category = args[nxtIdx + 1];
			int boxLink = thisAct.getLinkIndex(5);
			int boxId;
			if (boxLink != -1 && (boxId = Actor.attributes[boxLink + 5]) != -1) {
				int[] bounds = getBounds(boxId);
				int[] pos = {thisAct.getX(), thisAct.getY()};
				int[] otherBounds = new int[4];
				int[] otherPos = new int[2];
				int slot = firstSlotOf(category);
				while (slot != -1) {
					while (true) {
						int memberId;
						if ((memberId = getSlotActor(slot)) != thisAct.id && matchesCategory(slotData[slot << 4], category)) {
							Actor member = Actor.get(memberId);
							otherPos[0] = member.getX();
							otherPos[1] = member.getY();
							int spriteLink;
							if ((spriteLink = member.getSpriteLink()) != -1) {
								getBox(Actor.attributes[spriteLink + 5], otherBounds);
							}
							if (boxesOverlap(bounds, pos, otherBounds, otherPos)) {
								sendSlotEvent(slot, event + 57);
							}
						}
						// Sending an event can change which actor holds the slot. The same slot is
						// then visited again for the new actor, and the scan moves on only when
						// the actor is unchanged or the slot is empty.
						int current = getSlotActor(slot);
						if (memberId == current || current == -1) {
							slot = nextSlotOf(category, slot);
							break;
						}
					}
				}
			}
			return;
		}
		case 43: {
			short[] args = (short[]) drawNode;
			short event = args[nxtIdx];
			short category = args[nxtIdx + 1];
			short rangeX = args[nxtIdx + 2];
			short rangeY = args[nxtIdx + 3];
			int maxX = rangeX * cellWidth;
			int maxY = rangeY * cellHeight;
			int x = thisAct.getX();
			int y = thisAct.getY();
			for (int i = 0; i < Actor.count; i++) {
				Actor other;
				short kind;
				if (i != thisAct.id && (kind = (other = Actor.get(i)).kind) != -1 && matchesCategory(kind, category)) {
					int otherX = other.getX();
					int otherY = other.getY();
					// Ranges are in cells and are checked strictly per axis, which makes a box
					// rather than a circle.
					if (Math.abs(x - otherX) < maxX && Math.abs(y - otherY) < maxY) {
						sendSlotEvent(findSlot(i), event + 57);
					}
				}
			}
			return;
		}
		case 44: {
			short[] args = (short[]) drawNode;
			short event = args[nxtIdx];
			short source = args[nxtIdx + 1];
			int actorId = -1;
			if (source == 2) {
				int attachLink;
				if ((attachLink = thisAct.getLinkIndex(6)) != -1) {
					actorId = Actor.attributes[attachLink + 5];
				}
			} else if (source == 1) {
				int carryLink;
				if ((carryLink = thisAct.getLinkIndex(3)) != -1) {
					actorId = Actor.attributes[carryLink + 2];
				}
			} else {
				actorId = thisAct.id;
			}
			int slot;
			if ((slot = findSlot(actorId)) != -1) {
				sendSlotEvent(slot, event + 57);
			}
			return;
		}
		case 45: {
			short[] args = (short[]) drawNode;
			short event = args[nxtIdx];
			short category;
			int slot = firstSlotOf(category = args[nxtIdx + 1]);
			while (slot != -1) {
				while (true) {
					int memberId = getSlotActor(slot);
					if (matchesCategory(slotData[slot << 4], category) && thisAct.id != memberId) {
						sendSlotEvent(slot, event + 57);
					}
					int current = getSlotActor(slot);
					if (memberId == current || current == -1) {
						slot = nextSlotOf(category, slot);
						break;
					}
				}
			}
			return;
		}
		case 46:
			thisAct.removeComponent(((short[]) drawNode)[nxtIdx]);
			return;
		case 47: {
			short[] args = (short[]) drawNode;
			short zoneId = args[nxtIdx];
			boolean on = args[nxtIdx + 1] == 1;
			Zone zone;
			switch ((zone = getZone(zoneId)).type) {
			case 1:
				zone.setTriggered(on);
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
			short[] args = (short[]) drawNode;
			short type = args[nxtIdx];
			short x = args[nxtIdx + 1];
			short y = args[nxtIdx + 2];
			short zoneIndex = args[nxtIdx + 4];
			short active = args[nxtIdx + 5];
			Actor spawned = Actor.spawn(type, x, y, (byte) zoneIndex, (byte) 0);
			activateActor(spawned);
			spawned.setActive(active == 1);
			return;
		}
		case 49: {
			short[] args = (short[]) drawNode;
			short type = args[nxtIdx];
			short offsetX = args[nxtIdx + 2];
			short offsetY = args[nxtIdx + 3];
			short active = args[nxtIdx + 4];
			short attach = args[nxtIdx + 5];
			short carry = args[nxtIdx + 6];
			short rotate = args[nxtIdx + 7];
			int dx = offsetX * cellWidth;
			int dy = offsetY * cellHeight;
			Actor spawned = Actor.spawn(type, thisAct.getX() + dx, thisAct.getY() + dy, thisAct.getZoneIndex(), (byte) 0);
			spawned.setActive(active == 1);
			activateActor(spawned);
			if (attach == 1) {
				if (spawned.id < thisAct.id) {
					spawned.setDead(refreshActor(spawned, false));
				}
				int attachLink = spawned.createLink(6);
				setAttachOffsetX(attachLink, dx);
				setAttachOffsetY(attachLink, dy);
				setAttachRotate(attachLink, rotate);
				enableAttach(attachLink);
				setAttachParent(attachLink, thisAct.getId());
				if (carry == 1) {
					int carryLink = thisAct.createLink(3);
					setAttached(carryLink, spawned.getId());
					setAttachMode(carryLink, 1);
				}
			}
			return;
		}
		case 50: {
			short category = ((short[]) drawNode)[nxtIdx];
			int slot = findSlot(thisAct.getId());
			if (slot != -1) {
				int memberId = getSlotActor(slot);
				// The actor moves from its old category list to the new one, and both the slot and
				// the actor take the new category.
				leaveCategory(slotData[slot << 4]);
				joinCategory(category, memberId);
				slotData[slot << 4] = category;
				Actor.get(memberId).setGroupType(category);
			}
			return;
		}
		case 51: {
			short[] args = (short[]) drawNode;
			short first = args[nxtIdx];
			short second = args[nxtIdx + 1];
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
			short self = ((short[]) drawNode)[nxtIdx];
			focusActor = self == 1 ? thisAct.getId() : getFollowLeader();
			return;
		}
		case 53: {
			int carryLink;
			Actor attached;
			int aimLink;
			int targetId;
			if (reinforcements > 0 && (carryLink = thisAct.getLinkIndex(3)) != -1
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
				Actor marker = Actor.spawn(31, x, y, thisAct.getZoneIndex(), (byte) 0);
				activateActor(marker);
				int newCarryLink = attached.createLink(3);
				setAttached(newCarryLink, marker.getId());
				setAttachMode(newCarryLink, 0);
				sendEvent(thisAct.getId(), 168);
			}
			return;
		}
		case 54: {
			short type = ((short[]) drawNode)[nxtIdx];
			int x = thisAct.getX();
			int y = thisAct.getY();
			int spriteLink;
			if ((spriteLink = thisAct.getSpriteLink()) != -1 && hasSpriteFlag(2, Actor.attributes[spriteLink + 5])) {
				x += muzzleX << 10;
				y += muzzleY << 10;
			}
			// first enabled zone of type 2
			byte zoneIndex = -1;
			for (int k = 0; k < zones.length; k++) {
				if (zones[k].type == 2 && zones[k].enabled) {
					zoneIndex = (byte) k;
					break;
				}
			}
			// zoneIndex stays -1 when no enabled type-2 zone exists.
			Actor projectile = Actor.spawn(type, x, y, zoneIndex, (byte) 0);
			activateActor(projectile);
			int flightLink;
			int aimLink;
			int targetId;
			if ((flightLink = projectile.getLinkIndex(14)) != -1 && (aimLink = thisAct.getLinkIndex(4)) != -1
					&& (targetId = Actor.attributes[aimLink + 5]) != -1) {
				Actor targetActor = Actor.get(targetId);
				aimProjectile(flightLink, projectile, targetActor.getX(), targetActor.getY());
			}
			return;
		}
		case 55: {
			short[] args = (short[]) drawNode;
			short range = args[nxtIdx];
			short category = args[nxtIdx + 1];
			short damage = args[nxtIdx + 2];
			short damageType = args[nxtIdx + 3];
			int actorId = thisAct.getId();
			int[] diff = new int[2];
			int maxRange = range * cellWidth;
			for (int i = 0; i < Actor.count; i++) {
				Actor other;
				int otherCategory;
				if (i != actorId && (otherCategory = (other = Actor.get(i)).getCategory()) != -1 && i != actorId
						&& !other.isDisabled() && matchesCategory(otherCategory, category)) {
					diff[0] = thisAct.getX() - other.getX();
					diff[1] = thisAct.getY() - other.getY();
					int distance;
					int damageLink;
					// The range is in cells, and the check is strict.
					if ((distance = vectorLength(diff)) >= 0 && distance < maxRange && (damageLink = other.getLinkIndex(11)) != -1) {
						int partnerLink;
						if (damageType != 1 && (partnerLink = other.getLinkIndex(15)) != -1 && Actor.attributes[partnerLink + 1] == 1) {
							int[] from = {thisAct.getX(), thisAct.getY()};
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
								if (rayHit(from, to, new int[]{partner.getX(), partner.getY()}, getBounds(partnerBox), fraction) <= 1024) {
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
						sendEvent(other.getId(), hitEvent);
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
