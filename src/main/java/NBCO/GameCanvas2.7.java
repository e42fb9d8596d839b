/*
 * Draws one side's map layers: units in a computed depth order, wandering effect actors,
 * short-lived HUD cells and a travelling aim line, all through shared static state. Units are byte
 * arrays whose bytes 9-11 hold one bit per other unit of the same side that must be drawn before
 * them. rebuildVisible(y) turns those bits into the ordered cellMaps[y] list, which drawEntities,
 * drawSprites and drawOverlays then walk, so it must run after any bit changes. Positions are
 * passed through cursorX/cursorY, which are read right after setSpriteOffset, setScreenOffset or
 * setOffsetFromDir. In demoMode everything is still drawn, but positions and animation counters
 * are not advanced.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable
{
	static char[] charsA;
	static char[] charsB;
	static char[] charsC;
	static char[] textBufferF;
	static char[] textBufferG;
	static char[] textBufferH;
	public static Graphics graphics;
	public static int cursorX4;
	public static byte[] buffer;
	public static int[] chunkIndices;
	public static Sprite[] animations = new Sprite[3];
	public static int eventCounter;
	public static boolean demoMode;
	public static int scrollX2;
	public static int scrollY2;
	public static int animStep3;
	public static int gridHeight;
	public static int flags2;
	public static int frameTimer2;
	public static int animFrame5;
	public static int flags;
	public static int cellX;
	public static int playerIndex;
	public static int playerSide;
	public static int activePlayer;
	public static int phase;
	public static int blinkPhase;
	public static byte[] unitCountPerSide;
	public static short[] unitTable;
	public static int[] handValues;
	public static short[][] eventTable;
	public static Sprite currentMap;
	public static int mapWidth;
	public static int mapHeight;
	public static Sprite[][] tileSprites;
	public static Sprite[] attackIcons;
	public static Sprite activeBlock;
	public static byte[][][] cellMaps;
	public static int[] blockCounts;
	public static byte[][][] entityList;
	public static int[] blockCountsB;
	public static int mapWidth2;
	public static int mapHeight2;
	public static int[] cardTotals = new int[2];
	public static byte[][][] entityTiles;
	public static int currentSide2;
	public static int selectedSide;
	public static int nextSide;
	public static int actionType;
	public static int cursorX;
	public static int cursorY;
	public static Sprite[] effectSprites;
	public static int[][] actors;
	public static int actorCount;
	public static Sprite hudSprite;
	public static int bufferB;
	public static int[] offsetX;
	public static int[] offsetY;
	public static int[] codeTable;
	public static int bannerCount; // countdown timer between visual cell spawns.
	public static int[] cellStates; // active temporary visual cells rendered by updateCells().
	public static int aimX = -1; // moving targeting line origin (may move off-map while travelling).
	public static int aimY = -1;
	public static int aimDir = -1; // moving targeting line direction index (0..3).
	// Unit steps for the four directions.
	static final byte[] dirX = {1, 0, -1, 0};
	static final byte[] dirY = {0, -1, 0, 1};
	// Diagonal steps for the four directions.
	static final byte[] diagStepX = {2, -2, -2, 2};
	static final byte[] diagStepY = {-1, -1, 1, 1};
	// Steps for the eight directions.
	static final byte[] dir8StepX = {0, -2, -2, -2, 0, 2, 2, 2};
	static final byte[] dir8StepY = {-1, -1, 0, 1, 1, 1, 0, -1};
	/**
	 * Drops the last unit of side y, so callers must have moved the unit to remove into the final
	 * slot. Every remaining unit then loses bit n, the old last index, so no mask points at the
	 * freed slot.
	 */
	private static void removeEntry(int y)
	{
		int n = --blockCountsB[y];
		entityList[y][n] = null;
		for (int i = 0; i < n; ++i)
		{
			if (n < 8)
				entityList[y][i][9] = (byte)(entityList[y][i][9] & ~(1 << n));
			else if (n < 16)
				entityList[y][i][10] = (byte)(entityList[y][i][10] & ~(1 << (n - 8)));
			else
				entityList[y][i][11] = (byte)(entityList[y][i][11] & ~(1 << (n - 16)));
		}
	}
	/**
	 * Records which of two overlapping units goes first by setting a bit in the one drawn later.
	 * For a with an odd direction (1 or 3), the unit whose far x end is greater gets the other's
	 * bit. Otherwise a gets b's bit when b's far y end is at most a's. Indices 0-7, 8-15 and 16-23
	 * map to bytes 9, 10 and 11.
	 */
	private static void setOwnerBit(byte[] a, byte[] b, int ai, int bi)
	{
		if ((a[4] & 1) != 0)
		{
			if (getEndX(b) > getEndX(a))
			{
				if (bi < 8)
					a[9] = (byte)(a[9] | (1 << bi));
				else if (bi < 16)
					a[10] = (byte)(a[10] | (1 << (bi - 8)));
				else
					a[11] = (byte)(a[11] | (1 << (bi - 16)));
			}
			else
			{
				if (ai < 8)
					b[9] = (byte)(b[9] | (1 << ai));
				else if (ai < 16)
					b[10] = (byte)(b[10] | (1 << (ai - 8)));
				else
					b[11] = (byte)(b[11] | (1 << (ai - 16)));
			}
		}
		else if (getEndY(b) < getEndY(a) + 1)
		{
			if (bi < 8)
				a[9] = (byte)(a[9] | (1 << bi));
			else if (bi < 16)
				a[10] = (byte)(a[10] | (1 << (bi - 8)));
			else
				a[11] = (byte)(a[11] | (1 << (bi - 16)));
		}
		else if (ai < 8)
			b[9] = (byte)(b[9] | (1 << ai));
		else if (ai < 16)
			b[10] = (byte)(b[10] | (1 << (ai - 8)));
		else
			b[11] = (byte)(b[11] | (1 << (ai - 16)));
	}
	/**
	 * Returns the lowest x the unit covers. For direction 2 it extends back from a[2] by its
	 * length minus one: a[2]=10 with length 3 gives 8.
	 */
	private static int getEndX(byte[] a)
	{
		if (a[4] == 2)
			return a[2] - unitTable[a[1] * 12 + 3] + 1;
		return a[2];
	}
	private static int getEndY(byte[] a)
	{
		if (a[4] == 1)
			return a[3] - unitTable[a[1] * 12 + 3] + 1;
		return a[3];
	}
	/**
	 * Depth-first visit that marks a with bit 0x80 of byte 11, places every unvisited unit named
	 * in a's mask first, and then appends a. The result is an order where prerequisites always
	 * precede the units that depend on them.
	 */
	private static void collectVisible(int y, byte[] a)
	{
		a[11] |= (byte)0x80;
		for (int i = 0; i < blockCountsB[y]; ++i)
		{
			boolean b;
			if (i < 8)
				b = (a[9] & (1 << i)) != 0;
			else if (i < 16)
				b = (a[10] & (1 << (i - 8))) != 0;
			else
				b = (a[11] & (1 << (i - 16))) != 0;
			if (b && (entityList[y][i][11] & (byte)0x80) == 0)
				collectVisible(y, entityList[y][i]);
		}
		cellMaps[y][blockCounts[y]] = a;
		++blockCounts[y];
	}
	/**
	 * Empties the ordered list and clears every visited mark, so collectVisible can start over.
	 */
	private static void clearVisible(int y)
	{
		for (int i = 0; i < cellMaps[y].length; ++i)
			cellMaps[y][i] = null;
		blockCounts[y] = 0;
		for (int i = 0; i < blockCountsB[y]; ++i)
			entityList[y][i][11] = (byte)(entityList[y][i][11] & ~(byte)0x80);
	}
	/**
	 * Starting a visit from each unit not yet placed makes sure units with no incoming bits still
	 * end up in the list.
	 */
	private static void rebuildVisible(int y)
	{
		clearVisible(y);
		for (int i = 0; i < blockCountsB[y]; ++i)
		{
			if ((entityList[y][i][11] & (byte)0x80) != 0)
				continue;
			collectVisible(y, entityList[y][i]);
		}
	}
	private static void drawEntities(int y)
	{
		for (int i = 0; i < blockCounts[y]; ++i)
			drawEntity(y, cellMaps[y][i]);
	}
	private static void drawSprites(int y)
	{
		for (int i = 0; i < blockCounts[y]; ++i)
			drawUnit(y, cellMaps[y][i]);
	}
	private static void drawOverlays(int y)
	{
		for (int i = 0; i < blockCounts[y]; ++i)
			drawHalo(y, cellMaps[y][i]);
	}
	/**
	 * Moves and draws the actors whose kind (slot 6) equals side. Slots 0-1 hold the position, 2-3
	 * the home point and 4 the direction.
	 */
	private static void updateActors(int side)
	{
		for (int i = 0; i < actorCount; ++i)
		{
			if (actors[i][6] != side)
				continue;
			int cx = actors[i][0], cy = actors[i][1], dr = actors[i][4];
			switch (actors[i][6])
			{
				// Kind 0 wanders in eight directions at 3 steps per frame and turns one step when
				// nextRandomAlt(15) returns 0. After leaving the bounds it restarts at home with a
				// fresh direction, and its second frame is drawn 50 pixels higher.
				case 0:
					if (cx < 0 || cy < 0 || cx > mapHeight || cy > mapWidth)
					{
						cx = actors[i][2];
						cy = actors[i][3];
						dr = nextRandomAlt(8);
					}
					drawSpriteScreen(effectSprites[0], 1, dr, cx, cy);
					drawSpriteScreen(effectSprites[0], 0, dr, cx, cy - 50);
					if (nextRandomAlt(15) == 0)
					{
						++dr;
						dr %= 8;
					}
					cx += 3 * dir8StepX[dr];
					cy += 3 * dir8StepY[dr];
					break;
				// Kinds 1 and 2 move diagonally. Adding 2 to the direction reverses it, because
				// entries 0/2 and 1/3 of diagStepX/diagStepY are opposites, and this pulls the
				// actor back once it is more than 100 from home.
				case 1:
				case 2:
					int cy2 = actors[i][5];
					drawSpriteScreen(effectSprites[actors[i][6]], dr, nextFrame(effectSprites[actors[i][6]], dr >> 1), cx, cy);
					int a = cx - actors[i][2];
					int b = cy - actors[i][3];
					if (isqrt(a * a + b * b) > 100)
						dr += 2;
					// Slot 5 rules out some directions: with 8 or 10 the odd ones become even, and
					// with 7 or 9 the even ones become odd.
					if (((dr == 1 || dr == 3) && (cy2 == 8 || cy2 == 10)) || ((dr == 0 || dr == 2) && (cy2 == 7 || cy2 == 9)))
						++dr;
					dr %= 4;
					cx += 1 * diagStepX[dr];
					cy += 1 * diagStepY[dr];
					if (actors[i][6] == 2)
					{
						// Snaps to the 32x16 grid, so cx=70 gives tx=64, and marks that cell and
						// its right, lower and diagonal neighbours.
						int tx = cx / 32 * 32;
						int ty = (cy - 8) / 16 * 16;
						drawPointer(graphics, tx, ty, true);
						drawPointer(graphics, tx + 32, ty, true);
						drawPointer(graphics, tx, ty + 16, true);
						drawPointer(graphics, tx + 32, ty + 16, true);
					}
					break;
				default:
					break;
			}
			// In demo mode the actor is redrawn in place, but the random draws above are still
			// taken.
			if (!demoMode)
			{
				actors[i][0] = cx;
				actors[i][1] = cy;
				actors[i][4] = dr;
			}
		}
	}
	// Packs a new visual cell: frame in bits 0-7, steps along the direction in bits 8-15,
	// steps along the next direction in bits 16-23, direction in bits 24-25, offset index in bits 26-31.
	private static int encodeCell()
	{
		// The offset index must stay below the length of offsetX/offsetY. The direction comes from
		// the low two bits of codeTable at that index.
		int index = nextRandomAlt(bufferB);
		int i = codeTable[index];
		return (nextRandomAltInRange(0, 2) & 0xFF) << 8 | (nextRandomAltInRange(0, 2) & 0xFF) << 16
			| (i & 3) << 24 | (index & 63) << 26;
	}
	/**
	 * Each nonzero slot is drawn at d steps along its direction plus e steps along the next
	 * direction, plus an offset from the table. Its frame then advances, and after the sprite's
	 * last frame the slot is cleared to 0.
	 */
	private static void updateCells()
	{
		// Returning when bufferB is 0 also keeps the divisions by bufferB below from running.
		if (bufferB == 0)
			return;
		for (int i = 0; i < cellStates.length; ++i)
		{
			int a = cellStates[i];
			if (a != 0)
			{
				int b = (a & 0x3000000) >> 24;
				int c = (a & 255) >> 0;
				setOffsetFromDir(b);
				int d = (a & 0xFF00) >> 8;
				int x = cursorX * d, y = cursorY * d;
				setOffsetFromDir((b + 1) % 4);
				int e = (a & 16711680) >> 16;
				x += cursorX * e;
				y += cursorY * e;
				drawSpriteScreen(hudSprite, b, c, x + offsetX[(a & 0xFC000000) >> 26], y + offsetY[(a & 0xFC000000) >> 26]);
				cellStates[i] = (c < hudSprite.getFrameCount(b) - 1) ? (a & ~255) | ((a & 255) + 1) : 0;
			}
			else if (bannerCount <= 0)
			{
				cellStates[i] = encodeCell();
				bannerCount = nextRandomAltInRange(36 / bufferB, 60 / bufferB);
			}
		}
		// Decremented once per call, not once per slot.
		--bannerCount;
	}
	/**
	 * The aim starts at -1, meaning inactive, and is drawn while it lies inside the map. It steps
	 * 2 cells per frame in aimDir.
	 */
	private static void updateAim()
	{
		if (aimX >= 0 && aimX <= mapWidth2 && aimY >= 0 && aimY <= mapHeight2)
		{
			setSpriteOffset(selectedSide, aimX, aimY);
			setScreenOffset(cursorX, cursorY - 1);
			// The line is drawn back from the head toward where the aim came from: for direction
			// 0, ox=16 and it runs to (cursorX-32, cursorY+16). Its far half is then redrawn
			// green.
			int ox = dirX[aimDir] * 16;
			int oy = dirY[aimDir] * 8;
			switch (aimDir)
			{
				case 0:
				case 2:
					graphics.setColor(16777130);
					graphics.drawLine(cursorX, cursorY, cursorX - (ox << 1), cursorY + ((ox >> 1) << 1));
					graphics.fillArc(cursorX - 1, cursorY - 1, 3, 3, 0, 360);
					graphics.setColor(65280);
					graphics.drawLine(cursorX - ox, cursorY + (ox >> 1), cursorX - (ox << 1), cursorY + ((ox >> 1) << 1));
					break;
				case 1:
				case 3:
					graphics.setColor(16777130);
					graphics.drawLine(cursorX, cursorY, cursorX - ((oy << 1) << 1), cursorY - (oy << 1));
					graphics.fillArc(cursorX - 1, cursorY - 1, 3, 3, 0, 360);
					graphics.setColor(65280);
					graphics.drawLine(cursorX - (oy << 1), cursorY - oy, cursorX - ((oy << 1) << 1), cursorY - (oy << 1));
					break;
			}
			if (!demoMode)
			{
				aimX += dirX[aimDir] << 1;
				aimY += dirY[aimDir] << 1;
			}
			return;
		}
		// Once the aim has left the map, a new one starts half the time, 2 cells in from the edge
		// opposite its travel direction so it crosses the whole map.
		if (demoMode || nextRandomAlt(2) != 0)
			return;
		aimDir = nextRandomAlt(4);
		switch (aimDir)
		{
			case 0:
				aimX = 2;
				aimY = nextRandomAlt(mapHeight2);
				break;
			case 1:
				aimX = nextRandomAlt(mapWidth2);
				aimY = mapHeight2 - 2;
				break;
			case 2:
				aimX = mapWidth2 - 2;
				aimY = nextRandomAlt(mapHeight2);
				break;
			case 3:
				aimX = nextRandomAlt(mapWidth2);
				aimY = 2;
				break;
		}
	}
	/**
	 * Upgrade units and their "B" labels are drawn only when the chosen side is the active player.
	 * The aim line is drawn only when the chosen side is nextSide, and target markers are skipped
	 * for action types 1, 3 and 4.
	 */
	private static void renderSide()
	{
		if (selectedSide == activePlayer)
		{
			byte hand = unitCountPerSide[selectedSide];
			for (int i = 0; i < hand; ++i)
			{
				byte[] pu;
				if (!isUpgradeType(pu = entityTiles[selectedSide][i]))
					continue;
				// Bit 64 of flags shows every label, and otherwise bit 0 of the unit's byte 8
				// shows it.
				if (((flags & 64) != 0) || (pu[8] & 1) != 0)
				{
					setSpriteOffset(selectedSide, pu[2], pu[3]);
					setScreenOffset(cursorX, cursorY);
					drawGradientBar(graphics, cursorX, cursorY - 8 - 1, 32, 16, handValues[cellX * 31 + 25 + playerIndex], handValues[cellX * 31 + 28 + playerIndex], 5);
					animations[1].lastEvent = 0;
					animations[1].drawString(graphics, "B", cursorX + 16, cursorY - 1, 3);
				}
			}
		}
		drawUnitBadges();
		if (selectedSide == nextSide)
			updateAim();
		if (actionType != 3 && actionType != 4 && actionType != 1)
			drawTargets();
		updateCells();
	}
	/**
	 * Byte 5 is the state, byte 4 the direction and byte 6 an animation counter. States -5 and -6
	 * draw nothing.
	 */
	private static void drawEntity(int side, byte[] u)
	{
		byte y = u[5];
		byte x = u[4];
		byte type = u[1];
		int range = unitTable[u[1] * 12 + 3] - 1;
		if (y == -5)
		{
		}
		else if (y == -6)
		{
		}
		else if (type == 3 && ((y == -4 && ((cursorX4 & 4) >= 2 || demoMode)) || (u[8] & 1) != 0))
		{
			setSpriteOffset(side, u[2], u[3]);
			setScreenOffset(cursorX, cursorY);
			drawSpriteFrame(tileSprites[side][type], 1, x, cursorX, cursorY + u[6]);
			drawUnitOutline(side, u);
		}
		else if (y == -2)
		{
			setSpriteOffset(side, u[2], u[3]);
			setScreenOffset(cursorX, cursorY);
			// From counter 4 on, the unit is drawn as a chain: a head frame, range-1 middle frames
			// and a tail frame, each one cell further along the direction. All of them sway
			// sideways with sinDeg of the counter.
			if (u[6] >= 4)
			{
				int cx = cursorX, cy = cursorY;
				int dx = dirX[x], dy = dirY[x];
				if ((u[2] != 0) && (u[2] + dx * (unitTable[u[1] * 12 + 3] - 1) != 0))
				{
					drawSpriteFrame(attackIcons[3], x, 0, cx + (sinDeg(u[6] * 15) >> 12), cy + u[6]);
					cx = cx + (dx * 16 + dy * 16);
					cy = cy + (dy * 8 - dx * 8);
					for (int i = 1; i < range; ++i)
					{
						drawSpriteFrame(attackIcons[3], x, 1, cx + (sinDeg(u[6] * 15) >> 12), cy + u[6]);
						cx = cx + (dx * 16 + dy * 16);
						cy = cy + (dy * 8 - dx * 8);
					}
					drawSpriteFrame(attackIcons[3], x, 2, cx + (sinDeg(u[6] * 15) >> 12), cy + u[6]);
				}
			}
			else
			{
				drawSprite(tileSprites[side][type], x, cursorX + (sinDeg(u[6] * 15) >> 12), cursorY + u[6]);
			}
			// Moves the start to the low-x, high-y corner of the unit, since directions 2 and 3
			// extend away from it.
			int x0 = u[2], y0 = u[3];
			if (u[4] == 2)
			{
				x0 = x0 - range;
				y0 = y0;
			}
			else if (u[4] == 3)
			{
				x0 = x0;
				y0 = y0 + range;
			}
			// Marks a band two cells wide on the low-x and high-y sides and skips the unit's own
			// cells. For (5,5), direction 0 and range 2, x runs 3..7 and y 5..7, and cells
			// (5..7,5) are excluded.
			for (int x1 = x0 - 2; x1 <= x0 + Math.abs(range * dirX[x]); ++x1)
				for (int y1 = y0 - Math.abs(range * dirY[x]); y1 <= y0 + 2; ++y1)
				{
					if (x1 < x0 || y1 > y0)
					{
						setSpriteOffset(side, x1, y1);
						drawPointer(graphics, cursorX, cursorY - 8, false);
					}
				}
			if (demoMode)
				return;
			// Plays a sound at counter 12, choosing by whether currentSide2 is the player's side.
			// Past 24 the unit moves to state -3 and hands off to drawUnitPath.
			++u[6];
			if (u[6] == 12)
			{
				MidiPlayer.startTrack((currentSide2 == playerSide) ? 165 : 166);
				return;
			}
			if (u[6] > 24)
			{
				u[5] = -3;
				drawUnitPath((u[1] == 3) ? side : side, u, (u[1] == 3) ? 7 : 6);
			}
		}
	}
}
