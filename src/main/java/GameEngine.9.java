import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine
{
	private Image image;
	private static short[] tileData;
	private static short[] tileFlags;
	private static int unitCount;
	private static int entryCount;
	private static boolean initialized = false;
	private static boolean invulnerabilityActive = false;
	private static short[] spriteData;
	private static short[] spriteFlags;
	private static short[] spriteOffsets;
	public static short[] sharedData;
	private static int dataOffset;
	private static byte[] dataBuffer;
	private static int dataLength;
	private static short[] indexTable;
	private static byte[] rawData;
	public static short scrollX = 0;
	public static short scrollY = 0;
	public static short scrollSpeed = 0;
	private static int[] point = new int[2];
	private static int counter = 0;
	private static int currentValue = ((GameEngine) null).defaultValue;
	private static int bufferSize = 512;
	private static byte mode = 0;
	private static int index = 0;
	private static boolean dirty = false;
	public static Display display;
	private static int viewHeight;
	private static int viewWidth;
	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	private static int areaHeight;
	private static boolean invulnerabilityEnabled;
	private static int state;
	private static int previousState;
	private static int stateTimer;
	private static int selectedIndex;
	private static int itemCount;
	private static int scrollOffset;
	private static int cursor;
	private static int levelIndex;
	private static int loadStep;
	private static int loadTotal;
	private static int elapsed;
	private static GameEngine instance;
	private static int canvasWidth;
	private static int canvasHeight;
	private static final long[] timings;
	private static boolean loaded;
	private static Layer[] layers;
	private static int frameCounter;
	private static boolean paused;
	private static GameEngine _header;
	private static BitmapFont font;
	private static int[] _offsets_x;
	private static int[] _offsets_y;
	private static int[] _offsets_w;
	private static int[] _offsets_h;
	public static int boundsMode;
	public static boolean useFixedClip;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	private static byte[] occluders;
	private static Animation[] animations;
	private static boolean textVisible;
	private static String textString;
	private static boolean typewriterMode;
	private static boolean centerLines;
	private static boolean showScrollArrows;
	private static int visibleLines;
	private static int firstLine;
	private static int textLeft;
	private static int textTop;
	private static char[][] _lineChars;
	private static int visibleCharCount;
	private static int textBox;
	private static int arrowBox;
	public static int cellSize;
	public static int cellHeight;
	private static int effectCount;
	private static int requiredCount;
	private static byte[] cachedBytes;
	private static byte lastDirection;
	private static Effect[] effects;
	private static int[] sectorVectors;
	private static int[] deltaPair;
	private static int[] crossPair;
	private static int[] originPair;
	private static int[] unitVector;
	private static int[] vecE;
	private static int[] referenceVector;

	/**
		 *Draw the text lines
		 */
	private static void drawTextLines(Graphics graphics)
	{
	if(!textVisible)
	{
		return;
	}
	int dst_width = viewWidth;
		int dst_height = viewHeight;
			// Row 0 of _lineChars holds all characters; rows 1 and 2 hold each line's start and
			// length.
			int lineCount = _lineChars[1].length;
			char cl[] = _lineChars[0];
			char cl1[] = _lineChars[1];
			char cl2[] = _lineChars[2];
		// In typewriter mode only the first visibleCharCount characters show. Lines starting past
		// that limit get a count of zero or less and are skipped, but their line space is still
		// taken.
		int n2 = (typewriterMode ? visibleCharCount : -1);
			int top = textTop + _offsets_y[textBox];
	// Outside typewriter mode the block is centred vertically. A box height of 60 with three
	// 12-pixel lines gives 12 pixels of top space.
	int lw = typewriterMode ? 0 : (_offsets_h[textBox] - visibleLines * font.getHeight()) / 2;
		top += lw;
		int left;
			for(int lineNum = 0; lineNum < visibleLines; lineNum++)
	{
			left = textLeft + _offsets_x[textBox];
				char n3 = cl1[lineNum + firstLine];
				int count = cl2[lineNum + firstLine];
		if(n2 > -1 && n3 + count > n2)
			                     {
				count = n2 - n3;
			                     }
				if(count > 0)
		{
		if(centerLines)
				{
			// Width is measured on the whole line, so a centred line stays in place while its
			// characters are revealed.
			int w = font.substringWidth(textString, n3, cl2[lineNum + firstLine]);
						left += (_offsets_w[textBox] - w) / 2;
			                                }
						font.drawChars(graphics, cl, n3, count, left, top, 0, 0, dst_width, dst_height, Graphics.LEFT | Graphics.TOP);
					}
					top += font.getHeight();
	}
			if(showScrollArrows)
	{
				left = textLeft + _offsets_x[arrowBox];
				left += (_offsets_w[arrowBox] - _header.getWidth()) / 2;
		sin(frameCounter / 4);
		// Arrows show only when lines are hidden above or below.
		if(firstLine != 0)
		{
					_header.draw(graphics, left, textTop + _offsets_y[textBox] - _header.getHeight());
		}
		if(firstLine + visibleLines < lineCount)
				{
					_header.draw(graphics, left, textTop + _offsets_y[textBox] + _offsets_h[textBox], Graphics.HCENTER);
				}
			}
	}

	/**
	 * Turns a flat frame number into an effect index and a frame within that effect. With frame
	 * counts 3 and 5, frame 4 gives out[0] = 1 and out[1] = 1. The value 255, or no effects, gives
	 * -1 in both. frameIndex must be below the total frame count, and out needs two entries.
	 */
	public static void splitFrameIndex(int frameIndex, byte[] out)
	{
		if(effects == null || frameIndex == 255)
		{
			out[1] = -1;
	out[0] = -1;
		}
		else
		{
	out[0] = 0;
	while(frameIndex >= effects[out[0]].frameCount)
	{
		frameIndex -= effects[out[0]].frameCount;
		out[0]++;
	     }
	out[1] = (byte)frameIndex;
		}
	}

	public static void drawSprite(Graphics graphics, short screenX, short screenY, int frameIndex, int layerIndex)
	{
		Effect frame = effects[frameIndex];
		frame.image.drawRegion(graphics, frame.frameX[layerIndex], frame.width, frame.height, frame.frameY[layerIndex], screenX, screenY);
	}

	/**
	 * Called repeatedly until it returns true. The first call only reads the header. Each later
	 * call loads at most one required frame with its image and returns false. The call that finds
	 * nothing left to load clears the flags and returns true. A read failure also returns true,
	 * which ends the sequence.
	 */
	private static boolean loadFrameChunk(DataInputStream dis)
	{
		try
		{
			if(cachedBytes == null)
			{
				effectCount = dis.readByte();
				requiredCount = dis.readByte();
				if(effects == null)
				{
					effects = new Effect[effectCount];
				}
				// One flag per effect; 1 marks frames whose images must be loaded.
				cachedBytes = new byte[effectCount];
				for(int i = 0; i < requiredCount; i++)
				{
					lastDirection = dis.readByte();
					cachedBytes[lastDirection] = (byte)1;
				}
				return false;
			}
			int i = 0;
			while(i < effectCount)
			{
				if(cachedBytes[i] == 0)
				{
					// Frames that are not required drop their image but keep their metadata.
					// Missing frames below the last listed index are loaded without an image.
					if(effects[i] != null && effects[i].image != null)
						effects[i].image = null;
					if(effects[i] == null && i < lastDirection)
						loadFrame(i, false);
				}
				else
				{
					if(effects[i] == null || effects[i].image == null)
					{
						loadFrame(i, true);
						return false;
					}
				}
				i++;
			}
			cachedBytes = null;
			System.gc();
			return true;
		}
		catch(IOException ioexception)
		{
			return true;
		}
	}

	private static void loadFrame(int i, boolean flag)
	{
		try
		{
			DataInputStream datainputstream = openResourceStream(i + 587596032);
			Effect effectframe = new Effect(datainputstream);
			if(flag)
			{
				effectframe.image = new GameEngine(loadResource(i + 570818833));
				removeCachedResource(i + 570818833);
			}
			effects[i] = effectframe;
			// cellSize and cellHeight keep the smallest frame size seen, so here they can only
			// shrink.
			cellSize = Math.min(cellSize, effectframe.width);
			cellHeight = Math.min(cellHeight, effectframe.height);
			datainputstream.close();
		}
		catch(IOException ioexception)
		{
		}
	}

	/* Accessors for consecutive component storage */
	private static void setPhaseCurrent(int store, int value) { Actor.data[store + 4] = value; }
	/**
	 * Each store is a base index into Actor.data, with fields at fixed offsets. What an offset
	 * means depends on the component, so several accessors here share one slot.
	 */
	private static void setPhaseTarget(int store, int value) { Actor.data[store + 5] = value; }
	private static int  getHeading(int store) { return Actor.data[store + 6]; }
	private static void setHeading(int store, int value) { Actor.data[store + 6] = value; }
	private static void markVisited(int store) { Actor.data[store + 1] = 1; }
	private static void setOriginX(int store, int value) { Actor.data[store + 2] = value; }
	private static void setOriginY(int store, int value) { Actor.data[store + 3] = value; }
	private static void setPhaseNext(int store, int value) { Actor.data[store + 4] = value; }
	private static void setPhaseLimit(int store, int value) { Actor.data[store + 5] = value; }
	private static void setVisitState(int store, int value) { Actor.data[store + 1] = value; }
	private static void setTurnMode(int store, int value) { Actor.data[store + 3] = value; }
	private static void setPhaseBase(int store, int value) { Actor.data[store + 4] = value; }

	private static int computeSector(int store, int heading)
	{
		int out = 0;
		if(Actor.data[store + 3] == 1)
		{
			// Adding 23 centres eight 45-degree sectors on multiples of 45. Heading 350 becomes
			// 373, wraps to 13 and gives sector 0; heading 100 becomes 123 and gives sector 2.
			// Headings are expected in 0 to 359.
			heading += 23;
			if(heading < 360) 
				out = heading / 45;
			else
				out = (heading - 360) / 45;
		}
		else
		{
			// Four sectors: 0 above 315 or below 45, 2 from 136 to 224, 3 from 225 to 315, and 1
			// from 45 to 135. Exactly 45, 135, 225 and 315 fall to 1, 1, 3 and 3.
			int angle = heading;
			if(angle > 315 || angle < 45)
			{
				out = 0;
			}
			else
			{
				if(angle > 135 && angle < 225)
					out = 2;
				else if(angle > 180)
					out = 3;
				else
					out = 1;
			}
		}
		Actor.data[store + 4] = out;
		return out;
	}

	private static void turnTowardAngle(Actor _a, int store, int heading)
	{
		int phaseBase = Actor.data[store + 2];
		int targetStore = _a.getComponent(7);
		// Turns only when both the phase base and component 7 exist and the heading has changed.
		// The animation chosen is the base plus the sector.
		if(phaseBase != -1 && targetStore != -1 && heading != Actor.data[store + 1])
		{
			setCurrentSpeed(store, heading);
			stepTowardTarget(_a, targetStore, phaseBase + computeSector(store, heading), false);
		}
	}

	private static void setCurrentSpeed(int store, int value) { Actor.data[store + 1] = value; }

	private static void moveAlongPath(Actor _a, int store, int dist, int threshold)
	{
		// For type 14 under active invulnerability the distance is zeroed, which skips the whole
		// move below.
		if(invulnerabilityEnabled && invulnerabilityActive && _a.getType() == 14)
		{
			dist = 0;
		}
		int curSpeed = Actor.data[store + 1];
		int curDir = Actor.data[store + 4];
		// only move when we have selected a speed and the direction matches or is unset
		if(curSpeed > 0 && dist > 0 && (curDir == -1 || curDir == threshold))
		{
			// Speed 10 and dist 4 leave 6 for the next call. Speed 3 and dist 4 end the path and
			// destroy the actor.
			int remaining = curSpeed - dist;
			if(remaining <= 0)
			{
				remaining = 0;
				applyStep(_a.getId(), 66);
				_a.destroy();
				// release current linked spawn (dependant) if assigned
				int movedStore = _a.getComponent(3);
				if(movedStore != -1)
				{
					Actor.get(Actor.data[movedStore + 2]).destroy();
				}
			}
			else
			{
				applyStep(_a.getId(), 68);
				boolean requestNewSpawn = Actor.data[store + 5] == 1;
				if(requestNewSpawn && _a.isVisible())
				{
					Actor last = null;
					int spawnedStore = Actor.data[store + 7];
					if(spawnedStore > -1)
					{
						last = Actor.get(spawnedStore);
					}
					// If already occupied by it group, do not re-request
					if(last != null && last.kind == 27)
					{
						int lastStore = last.getComponent(6);
						if((lastStore != -1) && Actor.data[lastStore + 5] == _a.id)
						{
							requestNewSpawn = false;
						}
					}

					if(requestNewSpawn)
					{
						Actor reaction = Actor.create(27, _a.getX(), _a.getY(), _a.layer, (byte)0);
						registerSlot(reaction);
						reaction.setActive(true);
						short oid = reaction.id;
						Actor.data[store + 7] = oid;
						int rstore = reaction.addComponent(6);
						setOriginX(rstore, 0);
						setOriginY(rstore, 0);
						setPhaseNext(rstore, 0);
						markVisited(rstore);
						setPhaseLimit(rstore, _a.getId());
					}
				}
			}
			if(threshold < 3)
			{
				applyStep(_a.getId(), threshold + 70);
			}
			setCurrentSpeedZero(store, 0);
			setPendingSpeed(store, remaining);
		}
	}

	private static void setPendingSpeed(int store, int value) { Actor.data[store + 1] = value; }
	private static void setCurrentSpeedZero(int store, int value) { Actor.data[store + 6] = value; }

	private static void applyDirection(Actor _a, int store, int heading)
	{
		int targetStore = _a.getComponent(9);
		if(targetStore != -1)
		{
			turnTowardAngle(_a, targetStore, heading);
			Actor.data[store + 2] = heading;
		}
		if(Actor.data[store + 3] == 1)
		{
			// In this mode the table holds x components at sector s and y components at s + 6.
			setSectorX(store, sectorVectors[heading / 45]);
			setSectorY(store, sectorVectors[heading / 45 + 6]);
		}
		else
		{
			// Otherwise the vector is (sin, -cos) of the heading, so heading 0 gives x 0 and a
			// negative y.
			setSectorX(store, sin(heading));
			setSectorY(store, -sin(heading + 90));
		}
	}

	private static void setTurnFlag(int store, int value) { Actor.data[store + 1] = value; }
	private static void setKind(int store, int value) { Actor.data[store + 3] = value; }

	private static void setSectorX(int store, int value) { Actor.data[store + 4] = value; }
	private static void setSectorY(int store, int value) { Actor.data[store + 5] = value; }

	private static int getCooldown(int store) { return Actor.data[store + 8]; }
	private static void setRange(int store, int value) { Actor.data[store + 8] = value; }

	private static int getTimer(int store) { return Actor.data[store + 9]; }
	private static void setTimer(int store, int value) { Actor.data[store + 9] = value; }

	private static void initPosition(int store, Actor _a, int speed, int radius)
	{
		int x = _a.getX();
		int y = _a.getY();

		Actor.data[store + 1] = x;
		Actor.data[store + 2] = y;
		Actor.data[store + 3] = speed;
		Actor.data[store + 4] = radius;

		int total = Actor.data[store + 5];
		total *= cellSize;
		int delta[] = new int[2];
		delta[0] = x - speed;
		delta[1] = y - radius;
		// Clamped to 1 so a zero-length move still gives a nonzero step.
		int length = Math.max(vectorLength(delta), 1);
		// The step is the length in 10-bit fixed point divided by the travel time. Length 3000
		// with store + 5 of 2 and cellSize 16 gives 3072000 / 32 = 96000. store + 5 and cellSize
		// must be nonzero.
		int step = length << 10;
		step /= total;
		Actor.data[store + 9] = step;
		Actor.data[store + 10] = length;

		int irid = _a.getAnimationComponent();

		if(Actor.data[store + 7] == 1)
		{
			if(irid != -1)
			{
				int parentStore = Actor.data[irid + 5];
				Animation anim = animations[parentStore - 1];
				int points[] = anim.frameDurations;
				parentStore = anim.getTotalDuration();
				// The speed and radius parameters are already stored above, so they are reused
				// here as the sum and the loop index.
				speed = 0;
				for(radius = 0; radius < points.length; radius++)
				{
					// Frame durations are rescaled so their sum becomes about step. Durations 2,
					// 3, 5 with total 10 and step 20 become 4, 6, 10. Rounding can lose time, so
					// the new total is the recomputed sum. The old total must be nonzero.
					points[radius] = (points[radius] * step) / parentStore;
					speed += points[radius];
				}
				anim.setTotalDuration(speed);
			}
		}
	}


	private static void setLastX(int store, int value) { Actor.data[store + 1] = value; }
	private static void setLastY(int store, int value) { Actor.data[store + 2] = value; }
	private static int getLastAngle(int store) { return Actor.data[store + 8]; }



	private static void setCooldown(int store, int value) { Actor.data[store + 8] = value; }
	private static void setDelay(int store, int value) { Actor.data[store + 9] = value; }



	private static void stepTowardTarget(Actor _a, int store, int heading, boolean force)
	{
		if(heading != Actor.data[store + 1] || force)
		{
			int irid = _a.getAnimationComponent();
			if(irid != -1)
			{
				boolean create = true;
				int animationIdx = -1;
				if(Actor.data[irid + 4] == 1)
				{
					int x1 = Actor.data[irid + 1];
					int y1 = Actor.data[irid + 2];
					int dir = heading;
					Animation candidate = null;
					for (int i = 0; i<100; i++)
					{
						candidate = animations[i+1-1];
						if((candidate.resourceId == x1) && 
							(candidate.variant == y1) && 
							(candidate.direction == dir))
						{
							occluders[i] = (byte)1;
							// Animation slots are numbered from 1, so array slot i is stored as
							// index i + 1 and every lookup subtracts 1.
							animationIdx = i + 1;
							break;
						}
					}
					if(animationIdx == -1)
					{
						animationIdx = allocSlot();
					}
					else
					{
						create = false;
					}

					setStateFlag(irid, animationIdx);
					setTrackValue(animationIdx, x1, y1);
				}
				else
				{
					animationIdx = Actor.data[irid + 5];
				}
				
				if(create)
				{
					int anmi = Actor.data[store + 4];
					boolean anmc = Actor.data[store + 2] == 1;
					Animation anim = animations[animationIdx - 1];
					anim.configure(heading, anmc, anmi);
					// Actor coordinates carry 10 fractional bits, which are dropped here for the
					// animation position.
					int steps = _a.getX() >> 10;
					int privateX = _a.getY() >> 10;
					anim = animations[animationIdx - 1];
					anim.setPosition(steps, privateX);
					anim.advance();
					boundsMode = 1;
					anim.updateBounds();
					if(!useFixedClip)
					{
						anim.advance();
						anim.clipRect = anim.bounds;
					}
					else
					{
						// Layout is left, top, right, bottom, width, height.
						anim.clipRect = new int[6];
						anim.clipRect[0] = clipX;
						anim.clipRect[1] = clipY;
						anim.clipRect[2] = clipX + clipWidth;
						anim.clipRect[3] = clipY + clipHeight;
						anim.clipRect[4] = clipWidth;
						anim.clipRect[5] = clipHeight;
					}

					// Each half extent is the larger absolute bound on its axis, so the box stays
					// symmetric about the actor.
					_a.halfWidth = (short)Math.max(Math.abs(animations[animationIdx - 1].bounds[0]), Math.abs(animations[animationIdx - 1].bounds[2]));
					_a.halfHeight = (short)Math.max(Math.abs(animations[animationIdx - 1].bounds[1]), Math.abs(animations[animationIdx - 1].bounds[3]));
						// The heading is recorded only when a new animation is configured. A
						// reused match leaves store + 1 unchanged, so the same heading repeats the
						// search on the next call.
						Actor.data[store + 1] = heading;

				}
			}
		}
	}

	private static void moveStep(Actor _a, int store)
	{
		stepTowardTarget(_a, store, Actor.data[store + 1], true);
	}

	private static void setKindFlag(int store, int value) { Actor.data[store + 3] = value; }

	private static int findNearestUnit(Actor _a, boolean friendly, int mask1, int mask2, int maxDistance, int checkObstacles)
	{
	int excludeId = _a.getId();
		short best = -1;
		int nearestDistance = maxDistance;
	originPair[0] = _a.getX();
	originPair[1] = _a.getY();
		boolean firstFallback = (mask1 == mask2) || (mask2 == -1);
	for(int i = 0; i < unitCount; i++)
	{
		Actor unit = Actor.get(slotKey(i));
		int candidateId = unit.getType();
			if(unit.id == excludeId) continue;
			if(unit.isDead()) continue;
			if(unit.isFriendly() != friendly) continue;
		int kindMatch = 0;
			if(matchesTarget(candidateId, mask1)) kindMatch = 1;
			else if(!firstFallback && matchesTarget(candidateId, mask2)) kindMatch = 2;
			if(kindMatch > 0)
			{
			unitVector[0] = unit.getX();
			unitVector[1] = unit.getY();
				deltaPair[0] = Math.abs(unitVector[0] - _a.getX());
				deltaPair[1] = Math.abs(unitVector[1] - _a.getY());
			// This per-axis box test drops far units before the length and ray checks.
			if(deltaPair[0] >= maxDistance || deltaPair[1] >= maxDistance)
			{
					continue;
			}
				// The first in-range mask1 match resets the best distance, so it beats any earlier
				// mask2 pick. From then on mask2 candidates are ignored.
				if(!firstFallback && kindMatch == 1)
			{
					firstFallback = true;
				nearestDistance = Integer.MAX_VALUE;
			}
			int distance = vectorLength(deltaPair);
				if(distance >= 0 && distance < nearestDistance)
				{
					if(checkObstacles != 0)
					{
					int hit = castRay(originPair, unitVector, crossPair);
						if(hit != 0) continue;
					}
					best = unit.id;
					nearestDistance = distance;
				}
			}
	}
	return best;
	}

	private static void updateTarget(Actor _a, int store)
	{
	int excludeId = _a.getId();
		int targetId = -1;
	boolean friendly;
		int anStore;
		// A linked actor takes its friendliness from the owner whose id sits at store + 5 of its
		// component 6.
		if((anStore = _a.getComponent(6)) != -1)
		{
			friendly = Actor.get(Actor.data[anStore + 5]).isFriendly();
		}
		else
		{
			friendly = _a.isFriendly();
		}
		// A hidden actor with a range searches within that range. Otherwise the search has no
		// range limit, but only visible units count.
		if(!_a.isVisible() && Actor.data[store + 4] != -1)
		{
			targetId = findNearestUnit(_a, friendly, Actor.data[store + 1], Actor.data[store + 2], Actor.data[store + 4], Actor.data[store + 3]);
		}
		else
		{
			int maskA = Actor.data[store + 1];
			int maskB = Actor.data[store + 2];
			int sid = _a.getId();
			int total = 0;
			int minDist = Integer.MAX_VALUE;
			int _id = -1;
			boolean option_match;
			Actor unit = null;
			originPair[0] = _a.getX();
			originPair[1] = _a.getY();
			option_match = maskA == maskB || maskB == -1;
			int matchKind = 0;
			for(int i = 0; i < unitCount; i++)
			{
				unit = Actor.get(slotKey(i));
				total = unit.getType();
				if(unit.id == sid) continue;
				if(unit.isDead()) continue;
				if(unit.isFriendly() != friendly) continue;
				matchKind = 0;
				if(matchesTarget(total, maskA))
				{
					matchKind = 1;
				}
				else if(!option_match && matchesTarget(total, maskB))
				{
					matchKind = 2;
				}
				if(matchKind > 0)
				{
					if(!unit.isVisible()) continue;
					if(!option_match && matchKind == 1)
					{
						option_match = true;
						minDist = Integer.MAX_VALUE;
					}
					unitVector[0] = unit.getX();
					unitVector[1] = unit.getY();
					deltaPair[0] = unitVector[0] - _a.getX();
					deltaPair[1] = unitVector[1] - _a.getY();
					total = vectorLength(deltaPair);
					if(total >= 0 && total < minDist)
					{
						if(Actor.data[store + 3] != 0)
						{
							int hit = castRay(originPair, unitVector, crossPair);
							if(hit != 0) continue;
						}
						_id = unit.id;
						minDist = total;
					}
				}
			}
			targetId = _id;
		}
		// Events 142 and 143 fire only when the target changes: 142 on gaining one, 143 on losing
		// it.
		if(targetId != Actor.data[store + 5])
		{
			setLinkTarget(store, targetId);
			if(targetId != -1)
			{
				applyStep(excludeId, 142);
			}
			else
			{
				applyStep(excludeId, 143);
			}
		}
		if(targetId != -1)
		{
			// An owned actor whose link has store + 4 set to 1 keeps its target but does not turn.
			if(anStore != -1 && Actor.data[anStore + 4] == 1)
			{
				return;
			}
			Actor unit = Actor.get(targetId);
			
			int cs = _a.getX();
			int i = _a.getY();
			int targetX = unit.getX();
			int y1 = unit.getY();
			vecE[0] = cs - targetX;
			vecE[1] = i - y1;
			referenceVector[0] = 0;
			referenceVector[1] = 1024;
			// A target on the same point has no direction, so the heading is left as it is.
			if(vecE[0] != 0 || vecE[1] != 0)
			{
				int angle;
				if(vecE[0] > 0)
				{
					// The sign of the x difference picks either the angle or 360 minus it, which
					// gives a full-circle heading measured from the positive-y reference.
					angle = 360 - angleBetween(vecE, referenceVector);
				}
				else
				{
					angle = angleBetween(vecE, referenceVector);
				}

				if(angle != getLastAngleIdx(store))
				{
					int turnStore;
					if((turnStore = _a.getComponent(9)) != -1)
					{
						turnTowardAngle(_a, turnStore, angle);
					}
					setLastAngle(store, angle);
				}
			}
		}
	}

	private static void setLinkTarget(int store, int value) { Actor.data[store + 5] = value; }
	private static int getLastAngleIdx(int store) { return Actor.data[store + 6]; }
	private static void setLastAngle(int store, int value) { Actor.data[store + 6] = value; }

	private static void setStateFlag(int store, int value) { Actor.data[store + 5] = value; }
}
