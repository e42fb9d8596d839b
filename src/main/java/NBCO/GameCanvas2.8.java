/*
 * Draws the battle grid and the two heads-up panels of a two-sided grid game from shared static
 * state. Units are byte arrays: entry 0 indexes the per-unit health and damage tables, 1 is the
 * type, 2 and 3 the head cell, 4 the direction, 5 a health or status code, 6 a vertical pixel
 * offset, and 8 flag bits. Positioning goes through cellToScreen, which leaves its result in
 * screenX and screenY, so every caller reads those right after the call. updateHud repaints panel
 * regions chosen by dirtyFlags, steps any running script every 72 ticks, and carries forward,
 * through nextDirtyFlags, any region that asks to be drawn again next frame.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all the helpers below read and write one shared set of game globals.
 */
public final class GameCanvas2 extends Canvas implements Runnable
{
	static char[] charTable;
	static char[] upperChars;
	static char[] lowerChars;
	static char[] digitChars;
	static char[] symbolChars;
	static int lineCount;
	static char[] lineChars;
	public static GameMidlet midlet;
	public static Graphics graphics;
	public static int frameCounter;
	public static int stateDepth;
	public static int[] stateStack;
	public static SpriteSheet[] fonts = new SpriteSheet[3];
	public static short[] pathData;
	public static boolean redrawLowerPanel;
	public static boolean paused;
	public static int timer;
	public static int scrollX;
	public static int selectedRow = -1;
	public static int selectedColumn = -1;
	public static int optionFlags;
	public static int menuIndex;
	public static int colorSet;
	public static int colorShade;
	public static int playerSide;
	public static int playerColor;
	public static int menuCount;
	public static int viewSide;
	public static int enemyColor;
	public static int profileFlag;
	// per unit type, 12 entries each
	public static short[] unitStats;
	/**
	 * Indexed as colorSet * 31 + offset + colorShade, so each color set spans 31 entries and
	 * colorShade picks a neighbour within a group.
	 */
	public static int[] colorTable;
	public static short[][] scriptSequences;
	public static byte[] scriptModes;
	public static int scrollY;
	public static int[] sidePositions;
	public static SpriteSheet[][] unitSprites;
	public static SpriteSheet highlightSprite;
	public static SpriteSheet targetSprite;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int keyState;
	public static int keyPressed;
	public static int keyReleased;
	public static int keyRepeat;
	public static SpriteSheet[] objectSprites;
	public static SpriteSheet markerSprite;
	public static SpriteSheet[] damageSprites;
	public static SpriteSheet effectSprite;
	public static SpriteSheet overlaySprite;
	public static SpriteSheet panelSprite;
	public static SpriteSheet pipSprite;
	public static SpriteSheet cursorSprite;
	// redraw flags: low byte for the lower panel, second byte for the upper panel
	public static int dirtyFlags;
	/**
	 * Rebuilt from zero on each updateHud call; whatever is set here during a frame becomes
	 * dirtyFlags for the next frame.
	 */
	public static int nextDirtyFlags;
	public static byte[][] cellStates;
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] carriedUnit;
	public static boolean attackMode;
	public static byte[][][] sideUnits;
	public static byte[][][] unitSegmentHealth;
	public static byte[][][] unitSegmentDamage;
	/**
	 * A value of -1 turns off every effect in drawUnitEffect; otherwise it is both the sweep angle
	 * (times 16 degrees) and the base for effect frame numbers.
	 */
	public static int radarAngle = -1;
	public static int currentSide;
	public static int displaySide;
	public static int highlightCount;
	public static byte[] selectedUnit;
	public static int placementMode;
	// screen position computed by cellToScreen
	public static int screenX;
	public static int screenY;
	public static int cursorMode;
	public static boolean cursorVisible;
	public static int cursorX;
	public static int cursorY;
	public static int highlightFrame;
	public static boolean cursorBlocked;
	public static int[] highlightX;
	public static int[] highlightY;
	public static byte[] focusedUnit;
	public static byte[] unitName;
	public static int[] sideCursorX;
	public static int[] sideCursorY;
	public static byte[][] specialObjects;
	public static int specialObjectCount;
	public static int specialSide;
	public static boolean hasSpecialObjects;
	public static int dialogIndex;
	public static int scriptIndex;
	public static int scriptTick;
	public static byte[][] textData;
	/**
	 * -1 means idle; otherwise updateHud counts the value up to 6, forcing a redraw of that side's
	 * banner on every tick in between.
	 */
	public static byte[] flashTimers;
	public static int activeSide;
	public static int effectCount;
	public static int[][] effects;
	public static SpriteSheet[] particleSprites;
	/**
	 * Bumped on every nextFrame call, so cells drawn in the same frame start at different
	 * animation phases instead of pulsing together.
	 */
	public static int frameSeed;
	public static int hoverUnitIndex;
	// cell step per direction
	static final byte[] DIR_X = {1, 0, -1, 0};
	/**
	 * Direction 0 steps +x, 1 steps -y, 2 steps -x and 3 steps +y.
	 */
	static final byte[] DIR_Y = {0, -1, 0, 1};

	private static void drawUnit(int side, byte[] unit)
	{
		// The top of the state stack has its high bit masked off before the compare, and state 5
		// lets both sides' units draw on one board.
		if (side != displaySide && (stateStack[stateDepth] & 0x7fffffff) != 5)
		{
			return;
		}
		byte health = unit[5];
		byte direction = unit[4];
		byte type = unit[1];
		// Health code -1 hides every type except 9, and -5 is never drawn at all.
		if (health == -1 && type != 9)
		{
			return;
		}
		if (health == -5)
		{
			return;
		}
		SpriteSheet[] sprites;
		int spriteIndex;
		// On specialSide, code -6 marks a map object drawn from objectSprites using the low two
		// type bits; type bit 4 or a negative direction keeps it hidden.
		if (health == -6 && side == specialSide)
		{
			if ((type & 4) != 0)
			{
				return;
			}
			if (direction < 0)
			{
				return;
			}
			sprites = objectSprites;
			spriteIndex = type & 3;
		}
		else
		{
			sprites = unitSprites[side];
			spriteIndex = type;
		}
		SpriteSheet sprite = sprites[spriteIndex];
		// The sprite shows when the type's per-side stat at offset 8 + side is neither -1 nor -2,
		// the health code is not -1, -2 or -3, and option bit 0x40, an opponent's unit, code -6 or
		// unit flag bit 1 allows it; type 9 is always shown.
		int visible = unitStats[unit[1] * 12 + 8 + side] != -1 && unitStats[unit[1] * 12 + 8 + side] != -2 && health != -1 && health != -3 && health != -2
				&& ((optionFlags & 0x40) != 0 || side != viewSide || health == -6 || (unit[8] & 1) != 0) || type == 9 ? 1 : 0;
		// Option bit 8 replaces the rule above with its own, where hidden units, -6 objects and
		// state 2 suppress the sprite and attackMode chooses which side stays hidden.
		if ((optionFlags & 8) != 0)
		{
			visible = (stateStack[stateDepth] & 0x7fffffff) != 2 && health != -6 && (unit[8] & 1) == 0 && (side != currentSide || attackMode)
					&& (side != 1 - currentSide || !attackMode || carriedUnit != null) || health == -1 || health == -3 || health == -2 ? 0 : 1;
		}
		// Code -4 blinks: (frameCounter & 4) >= 2 holds only while bit 2 is set, so frames 4 to 7
		// draw and 0 to 3 and 8 to 11 don't, unless the game is paused.
		if (visible != 0 && (health != -4 || (frameCounter & 4) >= 2 || paused))
		{
			cellToScreen(side, unit[2], unit[3]);
			setOrigin(screenX, screenY);
			drawSprite(sprite, direction, screenX, screenY + unit[6]);
		}
		if (health != -6)
		{
			short length = unitStats[unit[1] * 12 + 3];
			int cellX = unit[2];
			int cellY = unit[3];
			int stepX = DIR_X[direction];
			int stepY = DIR_Y[direction];
			int step;
			short end;
			int start;
			// Directions 2 and 3 walk from the head cell forward, while 0 and 1 start at the far
			// end and walk back.
			if (direction != 0 && direction != 1)
			{
				step = 1;
				end = length;
				start = 0;
			}
			else
			{
				// walk the unit back to front so the draw order stays correct
				step = -1;
				end = -1;
				start = length - 1;
				// For example, length 3, direction 0 and head (5,2) visit (7,2), (6,2) and (5,2)
				// with segments 2, 1 and 0, so each segment index still matches its own cell.
				cellX += stepX * (length - 1);
				cellY += stepY * (length - 1);
				stepX = -stepX;
				stepY = -stepY;
			}
			int segment = start;
			while (true)
			{
				int current = segment;
				if (segment == end)
				{
					return;
				}
				// A -4 unit is a placement preview: cells off the map or already holding one of
				// the current side's units get overlay frame 0.
				if (health == -4)
				{
					int free;
					if ((free = isOnMap(cellX, cellY) && unitAt(currentSide, cellX, cellY) == null ? 1 : 0) == 0)
					{
						drawCellFrame(overlaySprite, 0, displaySide, cellX, cellY);
					}
				}
				else if (health > -3 && health < length)
				{
					// When several visible special objects share this cell, the last one in the
					// list wins.
					int objectIndex = -1;
					if (hasSpecialObjects)
					{
						for (int i = 0; i < specialObjectCount; i++)
						{
							byte[] object;
							byte objectDirection;
							if ((objectDirection = (object = specialObjects[i])[4]) >= 0 && (object[1] & 4) == 0 && object[2] == cellX && object[3] == cellY)
							{
								objectIndex = i;
							}
						}
					}
					if (health == -2)
					{
						drawCellAnimation(damageSprites[4], 0, nextFrame(damageSprites[4], 0), side, cellX, cellY);
						drawCellFrame(objectSprites[0], nextFrame(objectSprites[0], 0), side, cellX, cellY);
					}
					else
					{
						int damage;
						// The low three bits of the segment damage select the sprite: 1 and 2 both
						// map to damageSprites[0], 3 to damageSprites[2], and 0 or 4 draw nothing
						// here.
						if ((damage = unitSegmentDamage[side][unit[0]][current] & 7) >= 1 && damage < 4
								&& (visible != 0 || unitStats[unit[1] * 12 + 8 + side] == -2))
						{
							if (damage - 1 == 1)
							{
								damage--;
							}
							SpriteSheet damageSprite = damageSprites[damage - 1];
							if (damage - 1 == 0)
							{
								// Level 1 uses the unit's direction as a fixed frame, and on about
								// one frame in fifteen it also spawns a particle whose position is
								// in 8.8 fixed point, 16 pixels into the cell.
								drawCellAnimation(damageSprite, 0, direction, side, cellX, cellY);
								if (random(15) == 0)
								{
									cellToScreen(side, cellX, cellY);
									spawnParticle(screenX + 16 << 8, screenY << 8, 2560, random(256) - 128, random(256) - 128, random(256) - 128,
											particleSprites[4].getFrameCount(3) - 1, 4, 3, -1, -20);
								}
							}
							else
							{
								drawCellAnimation(damageSprite, 0, nextFrame(damageSprite, 0), side, cellX, cellY);
							}
						}
						// A level of 4 skips the drawing above, so damage is still 4 here; the
						// stored value drops to 3 while its upper bits are kept.
						if (objectIndex != -1 && damage == 4)
						{
							unitSegmentDamage[side][unit[0]][current] = (byte) (unitSegmentDamage[side][unit[0]][current] & ~7 | --damage);
						}
					}
					if (objectIndex != -1)
					{
						drawCellFrame(objectSprites[specialObjects[objectIndex][1] & 3], specialObjects[objectIndex][4], side, cellX, cellY);
					}
				}
				cellX += stepX;
				cellY += stepY;
				segment = current + step;
			}
		}
	}

	private static void drawUnitEffect(int side, byte[] unit)
	{
		// Only units with flag bit 8 get an effect.
		if ((unit[8] & 8) != 0 && radarAngle != -1)
		{
			switch (unit[1])
			{
				case 8:
					{
						cellToScreen(side, unit[2], unit[3]);
						setOrigin(screenX, screenY);
						graphics.setColor(16777090);
						int arcX = screenX - 500 + 16;
						int arcY = screenY - 250 - 50;
						// Two 20-degree wedges, 180 degrees apart, sweep a 1000 by 500 ellipse
						// centered near the unit.
						graphics.fillArc(arcX, arcY, 1000, 500, radarAngle << 4, 20);
						graphics.fillArc(arcX, arcY, 1000, 500, (radarAngle << 4) + 180, 20);
						return;
					}
				case 11:
				case 12:
					{
						// Types 11 and 12 cover two rows of length cells, the second row below the
						// unit for 11 and above it for 12.
						int rowStep = unit[1] == 11 ? 1 : -1;
						for (int row = 0; row < 2; row++)
						{
							for (int column = 0; column < unitStats[unit[1] * 12 + 3]; column++)
							{
								drawCellFrame(objectSprites[0], nextFrame(objectSprites[0], 0), side, unit[2] + column, unit[3] + row * rowStep);
							}
						}
						return;
					}
				default:
					{
						int frame;
						// The effect starts once radarAngle reaches 23 - stat 4; with stat 4 = 20,
						// frame 0 shows at angle 3 and the effect stops after the last frame of
						// animation 2.
						if (unit[5] == -3 && (frame = radarAngle + 1 - (24 - unitStats[unit[1] * 12 + 4])) >= 0 && frame < effectSprite.getFrameCount(2))
						{
							locateUnit(side, unit);
							effectSprite.palette = 2;
							drawEffect(effectSprite, 2, frame, screenX - 16, screenY);
						}
						break;
					}
			}
		}
	}

	/**
	 * The modulus keeps the result within the animation's frame count, while frameSeed makes it
	 * differ from call to call in the same frame.
	 */
	private static int nextFrame(SpriteSheet sprite, int animation)
	{
		return (frameCounter + frameSeed++) % sprite.getFrameCount(animation);
	}

	private static void drawCursor()
	{
		if (cursorVisible || hoverUnitIndex != -1)
		{
			drawSelectionOutline();
		}
		// Palette 1 marks turns where the opponent is acting and option bit 8 is off.
		int palette = currentSide != playerSide && (optionFlags & 8) == 0 ? 1 : 0;
		highlightSprite.palette = palette;
		// A highlight plays animation 2 once over all highlightCount cells, then highlightFrame
		// returns to -1 and the normal cursor comes back on the next frame.
		if (highlightFrame != -1)
		{
			int frames = highlightSprite.getFrameCount(2);
			for (int i = 0; i < highlightCount; i++)
			{
				drawCellAnimation(highlightSprite, 2, highlightFrame, displaySide, highlightX[i], highlightY[i]);
			}
			highlightFrame++;
			if (highlightFrame == frames)
			{
				highlightFrame = -1;
			}
			return;
		}
		if (cursorMode != -1 && cursorVisible)
		{
			int animation = cursorBlocked ? 0 : 1;
			int frames;
			if ((frames = highlightSprite.getFrameCount(animation)) > 0)
			{
				drawCellAnimation(highlightSprite, animation, frameCounter % frames, displaySide, cursorX, cursorY);
				if (cursorMode != 1 && sideCursorX[1 - displaySide] != -1)
				{
					int otherFrames = highlightSprite.getFrameCount(2);
					// The other side's remembered cursor shows for one animation cycle in three:
					// with 4 frames it draws while frameCounter % 12 is 0 to 3.
					if (frameCounter % (3 * otherFrames) < otherFrames)
					{
						drawCellAnimation(highlightSprite, 2, frameCounter % otherFrames, displaySide, sideCursorX[1 - displaySide], sideCursorY[1 - displaySide]);
					}
				}
			}
		}
	}

	private static void drawTargetCursor()
	{
		// The target cursor only appears in cursor mode 0 while the opponent's board is shown.
		if (cursorMode == 0 && cursorVisible && displaySide == 1 - currentSide)
		{
			int canTarget;
			// Cell state 4 counts as already targeted, so the overlay is left off and the blocked
			// animation 0 is used.
			if ((canTarget = !cursorBlocked && cellStates[1 - displaySide][cursorY * mapWidth + cursorX] != 4 ? 1 : 0) != 0)
			{
				drawCellFrame(overlaySprite, 1, displaySide, cursorX, cursorY);
			}
			int animation = canTarget != 0 ? 1 : 0;
			int frames = targetSprite.getFrameCount(animation);
			drawCellAnimation(targetSprite, animation, frameCounter % frames, displaySide, cursorX, cursorY);
		}
	}

	private static void updateCellStates(boolean advance, int side)
	{
		// The grid read and written is the one at 1 - side, while drawing happens on side's board.
		byte[] states = cellStates[1 - side];
		int index = 0;
		for (int y = 0; y < mapHeight; y++)
		{
			int x = 0;
			while (x < mapWidth)
			{
				byte state;
				// Bit 3 marks a cell whose state is still active; -1 cells are skipped.
				if ((state = states[index]) != -1 && (state & 8) != 0)
				{
					// bits 4-7 hold the animation frame, bits 0-2 the kind
					int frame = (state & 0xf0) >> 4;
					int kind;
					// Kind 4 runs through frames 0 to 7; other kinds run to the last frame of
					// effectSprite's animation for that kind.
					if (frame > ((kind = state & 7) != 4 ? effectSprite.getFrameCount(kind) - 1 : 7))
					{
						if (!paused)
						{
							// When the animation ends, frame and bit 3 are cleared, keeping only
							// the kind; paused frames leave the byte alone.
							states[index] &= 7;
						}
						setCellState(side, x, y, 4);
					}
					else if (advance)
					{
						if (kind < 4 && kind != 4)
						{
							int palette;
							// Kind 0 uses palette 1, kind 1 palette 0, and kinds 2 and 3 palette
							// 2.
							if ((palette = 1 - kind) < 0)
							{
								palette = 2;
							}
							effectSprite.palette = palette;
							drawCellAnimation(effectSprite, kind, frame, side, x, y);
						}
						if (!paused)
						{
							states[index] = (byte) (kind | 8 | frame + 1 << 4);
						}
					}
					else if ((frame & 1) == 0)
					{
						cellToScreen(side, x, y);
						setOrigin(screenX, screenY - 1);
						if (kind == 4)
						{
							int markerFrame = 1 - side == playerSide ? 0 : 1;
							drawSpriteFrame(markerSprite, markerFrame, 0, screenX, screenY);
						}
						else
						{
							switch (kind)
							{
								case 0:
									fillTileGradient(graphics, screenX, screenY - 8, 32, 16, colorTable[colorSet * 31 + 13 + colorShade], colorTable[colorSet * 31 + 16 + colorShade], 5);
									break;
								case 1:
									fillTileGradient(graphics, screenX, screenY - 8, 32, 16, colorTable[colorSet * 31 + 7 + colorShade], colorTable[colorSet * 31 + 10 + colorShade], 5);
									break;
								case 3:
									fillTileGradient(graphics, screenX, screenY - 8, 32, 16, colorTable[colorSet * 31 + 25 + colorShade], colorTable[colorSet * 31 + 28 + colorShade], 5);
									fonts[1].palette = 0;
									fonts[1].drawString(graphics, "B", screenX + 16, screenY, 3);
									break;
								default:
									break;
							}
						}
					}
				}
				x++;
				index++;
			}
		}
	}

	/**
	 * Traces the border of a strip of diamond cells, 32 by 16 pixels with screenX at the left
	 * corner; the two long sides are drawn on every cell and the end caps only on the first and
	 * last cell.
	 */
	private static void drawOutline(int startX, int startY, int length, int direction)
	{
		int cellX = startX;
		int cellY = startY;
		byte stepX = DIR_X[direction];
		byte stepY = DIR_Y[direction];
		for (int segment = 0; segment < length; segment++)
		{
			// three passes give a thicker line
			for (int pass = 0; pass < 3; pass++)
			{
				cellToScreen(displaySide, cellX, cellY);
				// The three passes shift x by -2, 0 and +2 pixels.
				setOrigin(screenX - 3 + (pass << 1) + 1, screenY - 1);
				if (direction == 0 || direction == 2 || segment == 0 && direction == 3 || segment == length - 1 && direction == 1)
				{
					graphics.drawLine(screenX, screenY, screenX + 16, screenY - 8);
				}
				if (direction == 1 || direction == 3 || segment == 0 && direction == 0 || segment == length - 1 && direction == 2)
				{
					graphics.drawLine(screenX, screenY, screenX + 16, screenY + 8);
				}
				if (direction == 1 || direction == 3 || segment == 0 && direction == 2 || segment == length - 1 && direction == 0)
				{
					graphics.drawLine(screenX + 16, screenY - 8, screenX + 32, screenY);
				}
				if (direction == 0 || direction == 2 || segment == 0 && direction == 1 || segment == length - 1 && direction == 3)
				{
					graphics.drawLine(screenX + 16, screenY + 8, screenX + 32, screenY);
				}
			}
			cellX += stepX;
			cellY += stepY;
		}
	}

	private static void drawSelectionOutline()
	{
		int enemyView = 0;
		byte[] unit;
		// A hovered unit of the current side takes priority over focusedUnit; only the
		// focused-unit path can switch to the opponent's outline color.
		if (hoverUnitIndex != -1)
		{
			unit = sideUnits[currentSide][hoverUnitIndex];
		}
		else
		{
			unit = focusedUnit;
			if (displaySide != currentSide && currentSide != playerSide && (optionFlags & 8) == 0)
			{
				enemyView = 1;
			}
		}
		// Option bit 8 removes the outline altogether.
		if (unit != null && (optionFlags & 8) == 0)
		{
			byte x = unit[2];
			byte y = unit[3];
			byte direction = unit[4];
			short length = unitStats[unit[1] * 12 + 3];
			graphics.setColor(enemyView != 0 ? 14099487 : 16186623);
			drawOutline(x, y, length, direction);
		}
	}

	private static void drawPlacementOutline()
	{
		int outlineX;
		int outlineY;
		int length;
		int direction;
		switch (placementMode)
		{
			// Mode 1 outlines a three-cell cross around the cursor; a cursor at x 0 gives left -1,
			// which becomes width 2 starting at 0.
			case 1:
				{
					int left = cursorX - 1;
					int top = cursorY - 1;
					int width = 3;
					if (left < 0)
					{
						width = 3 + left;
						left = 0;
					}
					if (left + width > mapWidth)
					{
						width = left + width - mapWidth + 1;
					}
					graphics.setColor(16186623);
					drawOutline(left, cursorY, width, 0);
					int height = 3;
					if (top < 0)
					{
						height = 3 + top;
						top = 0;
					}
					if (top + height > mapHeight)
					{
						height = top + height - mapHeight + 1;
					}
					graphics.setColor(16186623);
					outlineX = cursorX;
					outlineY = top;
					length = height;
					direction = 3;
					break;
				}
			case 3:
				graphics.setColor(16186623);
				outlineX = cursorX;
				// Mode 3 outlines the whole cursor column, starting 10 cells above the map and
				// running 20 cells past its height.
				outlineY = -10;
				length = mapHeight + 20;
				direction = 3;
				break;
			case 4:
				{
					graphics.setColor(16186623);
					// Mode 4 draws two parallel four-cell lines facing the opponent, picking the
					// direction by comparing the two sides' x positions.
					int facing = sidePositions[(currentSide << 1) + 0] < sidePositions[(1 - currentSide << 1) + 0] ? 1 : 3;
					drawOutline(cursorX, cursorY, 4, facing);
					outlineX = cursorX + 1;
					outlineY = cursorY;
					length = 4;
					direction = facing;
					break;
				}
			default:
				return;
		}
		drawOutline(outlineX, outlineY, length, direction);
	}

	private static void drawEffectsBack()
	{
		// Layer 2 is drawn here and layer 4 in drawEffectsFront, from the same list; entries whose
		// element 8 is negative are skipped in both.
		for (int i = 0; i < effectCount; i++)
		{
			if (effects[i][8] >= 0)
			{
				renderEffect(i, 2);
			}
		}
	}

	private static void drawEffectsFront()
	{
		for (int i = 0; i < effectCount; i++)
		{
			if (effects[i][8] >= 0)
			{
				renderEffect(i, 4);
			}
		}
	}

	private static void updateHud()
	{
		nextDirtyFlags = 0;
		// The high byte of dirtyFlags marks top-panel regions and the low byte bottom-panel
		// regions.
		if ((dirtyFlags & 0xff00) != 0)
		{
			drawTopHud();
		}
		if ((dirtyFlags & 0xff) != 0 || redrawLowerPanel)
		{
			drawBottomHud();
		}
		drawFullHud();
		if (scriptIndex != -1 && !paused)
		{
			scriptTick++;
			int tick = scriptTick;
			int steps = scriptSequences[scriptIndex].length >> 1;
			if (profileFlag == 65535) {}
			// With a sequence of 6 shorts there are 3 steps: advanceScript runs at ticks 72 and
			// 144, and the script ends at tick 216.
			if (tick == steps * 72)
			{
				if (scriptModes[scriptIndex] == 2)
				{
					// Mode 2 holds the script on its last tick instead of ending it.
					scriptTick--;
				}
				else
				{
					scriptIndex = -1;
					// Ending a script marks every region on both panels to redraw now and on the
					// next frame.
					nextDirtyFlags = 65535;
					dirtyFlags = 65535;
				}
			}
			else
			{
				int currentTick = scriptTick;
				if (profileFlag == 65535) {}
				if (currentTick % 72 == 0)
				{
					advanceScript();
				}
			}
		}
		for (int side = 0; side < 2; side++)
		{
			if (flashTimers[side] != -1)
			{
				flashTimers[side]++;
				if (flashTimers[side] == 6)
				{
					flashTimers[side] = -1;
				}
				// Bit 0x20 shifted by side * 8 is the banner bit, 0x20 for the bottom panel and
				// 0x2000 for the top.
				dirtyFlags |= nextDirtyFlags |= 32 << (side << 3);
			}
		}
		dirtyFlags = nextDirtyFlags;
	}

	private static void drawTopHud()
	{
		drawTopBackground();
		// Top bits: 0x100 panel frame, 0x200 text box clear, 0x2000 banner, 0x800 and 0x1000 unit
		// name and pips, 0x400 script hint.
		if ((dirtyFlags & 0x100) != 0)
		{
			int palette = 2;
			// The panel takes a side color only while side 1 is acting on the board being shown;
			// otherwise palette 2.
			if (currentSide == 1 && activeSide == displaySide)
			{
				palette = 1 == playerSide ? playerColor : enemyColor;
			}
			panelSprite.palette = palette;
			int frame = 0 + ((optionFlags & 0x100) != 0 ? 2 : 0);
			int smooth = (optionFlags & 2) != 0 ? 1 : 0;
			panelSprite.drawFrame(graphics, frame + smooth, 0, 0, 0, 0, 0);
		}
		if ((dirtyFlags & 0x200) != 0)
		{
			graphics.setColor(0);
			graphics.fillRect(38, 2, 199, 27);
		}
		if ((dirtyFlags & 0x2000) != 0)
		{
			drawSideBanner(1);
		}
		if ((dirtyFlags & 0x1800) != 0)
		{
			drawUnitInfo(1);
		}
		if ((dirtyFlags & 0x400) != 0 && scriptIndex != -1)
		{
			drawScriptHint(1);
		}
	}

	private static void drawBottomHud()
	{
		drawBottomBackground();
		// Bottom bits repeat the top layout in the low byte: 1, 2, 0x20, 0x18 and 4.
		if ((dirtyFlags & 1) != 0)
		{
			int palette = 2;
			if (currentSide == 0 && activeSide == displaySide)
			{
				palette = 0 == playerSide ? playerColor : enemyColor;
			}
			panelSprite.palette = palette;
			int frame = 5 + ((optionFlags & 0x100) != 0 ? 1 : 0);
			int smooth = (optionFlags & 2) != 0 ? 1 : 0;
			panelSprite.drawFrame(graphics, frame + smooth, 0, 310, 0, 0, 0);
		}
		if ((dirtyFlags & 2) != 0)
		{
			graphics.setColor(0);
			graphics.fillRect(3, 281, 199, 27);
		}
		if ((dirtyFlags & 0x20) != 0)
		{
			drawSideBanner(0);
		}
		if ((dirtyFlags & 0x18) != 0)
		{
			drawUnitInfo(0);
		}
		if ((dirtyFlags & 4) != 0 && scriptIndex != -1)
		{
			drawScriptHint(0);
		}
	}

	private static void drawFullHud()
	{
		// Redraws every panel element regardless of dirtyFlags.
		drawBackground();
		if ((optionFlags & 0x100) != 0)
		{
			drawSideCredits(0);
			drawSideCredits(1);
		}
		drawSideStatus(0);
		drawSideStatus(1);
		int topActive;
		int topPalette = (topActive = currentSide == 1 && activeSide == displaySide ? 1 : 0) != 0 ? 1 == playerSide ? playerColor : enemyColor : 2;
		panelSprite.palette = topPalette;
		// The top frame starts at 0, adds 2 for option bit 0x100 and 1 for option bit 2; the
		// bottom frame is that value plus 5.
		int frame = 0 + ((optionFlags & 0x100) != 0 ? 2 : 0) + ((optionFlags & 2) != 0 ? 1 : 0);
		panelSprite.drawFrame(graphics, frame, 0, 0, 0, 0, 0);
		if ((optionFlags & 2) != 0)
		{
			SpriteSheet font = fonts[1];
			int textY = 37;
			if ((optionFlags & 0x100) != 0)
			{
				textY += 6;
			}
			font.palette = topActive != 0 ? 1 : 0;
			font.drawString(graphics, getText(2653), 1, textY, 20);
		}
		int bottomActive;
		int bottomPalette = (bottomActive = currentSide == 0 && activeSide == displaySide ? 1 : 0) != 0 ? 0 == playerSide ? playerColor : enemyColor : 2;
		panelSprite.palette = bottomPalette;
		frame += 5;
		panelSprite.drawFrame(graphics, frame, 0, 310, 0, 0, 0);
		if ((optionFlags & 2) != 0)
		{
			SpriteSheet font = fonts[1];
			int textY = 273;
			if ((optionFlags & 0x100) != 0)
			{
				textY -= 6;
			}
			font.palette = bottomActive != 0 ? 1 : 0;
			font.drawString(graphics, getText(2652), 238, textY, 40);
		}
		drawSideBanner(0);
		drawSideBanner(1);
		drawDivider();
	}

	private static void drawUnitInfo(int side)
	{
		// Nothing is drawn while a dialog is open.
		if (dialogIndex != -1)
		{
			return;
		}
		if (scriptIndex != -1)
		{
			int tick = scriptTick;
			if (profileFlag == 65535) {}
			// Each script step takes two shorts with the side in the even slot, so tick 150 reads
			// entry 4.
			int step = tick / 72 << 1;
			short scriptSide = scriptSequences[scriptIndex][step];
			// The panel the current script step belongs to is left to the script hint, and option
			// bit 8 changes how the step's side maps onto a panel.
			if (side == ((optionFlags & 8) != 0 && currentSide == viewSide ? scriptSide == 1 ? playerSide : viewSide : scriptSide == 0 ? playerSide : viewSide))
			{
				return;
			}
		}
		// When the focused unit is the selected one, its info shows on the current side's panel;
		// otherwise on the displayed side's panel.
		if (focusedUnit == selectedUnit)
		{
			if (side != currentSide)
			{
				return;
			}
		}
		else if (side != displaySide)
		{
			return;
		}
		if (unitName != null)
		{
			graphics.setClip(0, 0, 240, 320);
			int nameX;
			int nameY;
			if (side == 0)
			{
				nameX = 5;
				nameY = 283;
			}
			else
			{
				nameX = 40;
				nameY = 4;
			}
			// Bit 8 shifted by side * 8 redraws the name and bit 16 the pips.
			if ((dirtyFlags & 8 << (side << 3)) != 0)
			{
				fonts[1].palette = 0;
				fonts[1].drawBytes(graphics, unitName, nameX, nameY, 20);
			}
			if ((dirtyFlags & 16 << (side << 3)) != 0 && focusedUnit != null)
			{
				short length = unitStats[focusedUnit[1] * 12 + 3];
				int pipX;
				int pipY;
				if (side == 0)
				{
					// Pips are 7 pixels wide and right-aligned, so a length-3 unit on the bottom
					// panel starts at x 181.
					pipX = 202 - length * 7;
					pipY = 283;
				}
				else
				{
					pipX = 237 - length * 7;
					pipY = 4;
				}
				if (focusedUnit[5] == -2)
				{
					// blinking pips for a unit about to be lost
					int blink = (frameCounter & 1) == 0 ? 0 : 100;
					for (int i = 0; i < length; i++)
					{
						pipSprite.drawPaletteFrame(graphics, side == playerSide ? playerColor : enemyColor, blink > 0 ? 1 : 0, pipX, pipY, 0, 0, 0);
						pipX += 7;
					}
					dirtyFlags |= nextDirtyFlags |= 16 << (displaySide << 3);
					return;
				}
				for (int i = 0; i < length; i++)
				{
					byte segmentHealth = unitSegmentHealth[side][focusedUnit[0]][i];
					// A pip is lit while that segment's health is above zero.
					pipSprite.drawPaletteFrame(graphics, side == playerSide ? playerColor : enemyColor, segmentHealth > 0 ? 1 : 0, pipX, pipY, 0, 0, 0);
					pipX += 7;
				}
			}
		}
	}
}
