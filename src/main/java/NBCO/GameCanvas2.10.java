/*
 * Drives a computer-controlled side in a grid-based turn game, plus some canvas housekeeping, with
 * all state held in static fields. planMove and chooseMove pick a goal cell into goalX and goalY
 * by one of three routes: a targeted unit, a scanned path (tryMoveTowardFoe and searchPathStep),
 * or a random free tile. advanceMoveTimer, called repeatedly, then walks moveX and moveY toward
 * that goal, calls actAtCell on arrival, and plans again while movesLeft is above zero. The key
 * and pointer handlers branch on whether depth holds 65535, and initCharMap must run before
 * createUnit so that sprites receive a filled character map.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
	static char[] textBuffer;
	static char[] lineBuffer;
	static char[] wordBuffer;
	static int depth;
	static char[] nameBuffer;
	static char[] titleBuffer;
	static int textLength;
	static char[] numberBuffer;
	public static GameScreen screen;
	public static Graphics graphics;
	public static int currentItem;
	public static int selectedIndex;
	public static int[] unitFlags;
	public static int[] savedValues;
	public static byte[] saveBuffer;
	public static int count;
	public static short[] unitStats;
	public static boolean needsRedraw;
	public static byte[] bottomText;
	public static boolean actionLocked;
	public static byte[] charMap;
	public static boolean demoMode;
	public static String playerName;
	public static int scrollX2;
	public static int animStep3;
	public static boolean hasPendingCheat;
	public static boolean dirty2;
	public static int flags;
	public static short mapWidth;
	public static short bottomTextId;
	public static int selectedSide;
	public static int playerSide;
	public static short[][] eventTable;
	public static final int[][] gridB = new int[2][27];
	public static Sprite[][] tileSprites;
	public static int frameTimer;
	public static int animFrame3;
	public static Sprite[] unitList;
	public static Sprite cursorSprite;
	public static int cursorY;
	public static int cursorX3;
	public static int lastRandom;
	public static int dirtyFlagsB;
	public static int viewX;
	public static int viewY;
	public static int mapWidth2;
	public static int mapHeight2;
	public static byte[][][] entityValues;
	public static int currentSide2;
	public static int moveSide;
	public static int movesLeft;
	public static int actionType;
	public static int foundX;
	public static int foundY;
	public static int moveX;
	public static int moveY;
	public static boolean canMoveHere;
	public static int[] hpValues;
	public static int animPhase;
	public static int goalX;
	public static int goalY;
	public static int moveDelay;
	public static int foeX;
	public static int foeY;
	public static int[][] actors;
	public static int currentTile;
	public static Image backBuffer;
	// x and y steps for the four directions
	static final byte[] dirX = {1, 0, -1, 0};
	/**
	 * Index 0 is right, 1 is up (y falls), 2 is left and 3 is down, so d ^ 2 gives the reverse of
	 * direction d.
	 */
	static final byte[] dirY = {0, -1, 0, 1};

	/**
	 * Looks up the unit at the given cell through findUnitAt, then reads that side's table row
	 * unit[0] at the position indexOfCell gives for the cell; returns -1 when findUnitAt finds
	 * nothing.
	 */
	private static int getSpriteFrame(int unitSide, int unitIndex, int spriteSlot) {
		byte[] unit;
		if ((unit = findUnitAt(unitSide, unitIndex, spriteSlot)) != null) {
			return entityValues[unitSide][unit[0]][indexOfCell(unit, unitIndex, spriteSlot)];
		}
		return -1;
	}

	/**
	 * Restarts the step timer with a fresh delay. A special move fires only when this side's
	 * hpValues entry is exactly 6, actionType is -1 and selectedSide is at least 4, and chooseMove
	 * still runs afterwards to set the goal.
	 */
	private static void planMove() {
		animPhase = 0;
		moveDelay = randomRange(3, 6);
		if (hpValues[currentSide2] == 6 && actionType == -1 && selectedSide >= 4) {
			performSpecialMove(findSpecialMove(currentSide2));
		}
		chooseMove();
	}

	// steps the moving cursor one cell toward the goal after each delay
	private static void advanceMoveTimer() {
		if (animPhase == moveDelay) {
			if (moveX == goalX && moveY == goalY) {
				actAtCell(moveX, moveY);
				if (movesLeft > 0) {
					planMove();
				}
			} else {
				MidiPlayer.play(163);
				// Each axis moves at most one cell per step, so travel can be diagonal: from (2,5)
				// toward (4,3) the cursor goes to (3,4).
				int dx = goalX - moveX;
				int dy = goalY - moveY;
				if (dx > 0) {
					moveX++;
				} else if (dx < 0) {
					moveX--;
				}
				if (dy > 0) {
					moveY++;
				} else if (dy < 0) {
					moveY--;
				}
				byte[] unit;
				if ((unit = findUnitAt(moveSide, moveX, moveY)) != null) {
					showUnitInfo(unit);
				} else {
					hideUnitInfo();
				}
				canMoveHere = canReachCell(moveX, moveY);
			}
			// Resetting to 0 before the increment below makes the next step fire exactly moveDelay
			// calls later.
			animPhase = 0;
			moveDelay = randomRange(3, 6);
		}
		animPhase++;
	}

	private static void chooseMove() {
		// With an action pending, nextRandom(100) below 90 sends the goal to a random free tile
		// and skips all targeting.
		if (actionType != -1 && nextRandom(100) < 90) {
			selectRandomUnit();
			return;
		}
		byte[] unit;
		if ((unit = findUnitInRange(1 - currentSide2, true)) != null) {
			int distance = rangeToUnit(1 - currentSide2, unit);
			// Aims at the cell that lies distance steps from the unit's position (unit[2],
			// unit[3]) along direction unit[4]: a unit at (3,2) with direction 1 and distance 2
			// gives goal (3,0).
			goalX = unit[2] + dirX[unit[4]] * distance;
			goalY = unit[3] + dirY[unit[4]] * distance;
			return;
		}
		boolean moved = false;
		if (!hasTargets() || selectedSide > 7) {
			// Clearing foeX and foeY first makes findMovableUnit always scan the map here instead
			// of keeping an earlier cell.
			foeX = -1;
			foeY = -1;
			findMovableUnit();
			if (foeX != -1) {
				moved = tryMoveTowardFoe(foeX, foeY);
			}
		}
		if (!moved) {
			if (hasTargets()) {
				int locateChance = 75 * selectedSide;
				int randomChance = 25 * selectedSide;
				int roll;
				// roll is a multiple of 19, split into three bands scaled by selectedSide. At
				// selectedSide 4, a roll below 300 locates the foe, a roll from 300 to 399 picks a
				// random tile, and a roll of 400 or more engages.
				if ((roll = nextRandom(100) * 19) < locateChance) {
					locateFoe(1 - currentSide2);
					goalX = foundX;
					goalY = foundY;
				} else {
					if (roll >= locateChance + randomChance) {
						engageFoe(1 - currentSide2);
						return;
					}
					selectRandomUnit();
				}
			} else {
				selectRandomUnit();
			}
		}
	}

	private static void findMovableUnit() {
		// A cell found earlier is kept while isEmptySlot still returns false for it. Otherwise the
		// map is scanned row by row, the first cell with terrain cost 1 that is not an empty slot
		// wins, and foeX stays -1 if there is none.
		if (foeX != -1) {
			if (!isEmptySlot(currentSide2, foeX, foeY)) {
				return;
			}
			foeX = -1;
			foeY = -1;
		}
		for (int y = 0; y < mapHeight2; y++) {
			for (int x = 0; x < mapWidth2; x++) {
				if (getTerrainCost(currentSide2, x, y) == 1 && !isEmptySlot(currentSide2, x, y)) {
					foeX = x;
					foeY = y;
					return;
				}
			}
		}
	}

	// counts the free tiles, then picks one of them at random as the goal
	private static void selectRandomUnit() {
		// With 5 qualifying tiles and randomIndex returning 2, the goal becomes the third tile in
		// row order. With no qualifying tile, the second call sets nothing and the old goal stays.
		findNthFreeTile(1 + randomIndex(findNthFreeTile(0)));
	}

	// sets the goal to the n-th free tile and returns -1, or returns how many tiles were passed
	private static int findNthFreeTile(int tileId) {
		for (int tx2 = 0; tx2 < mapHeight2; ++tx2) {
			for (int col = 0; col < mapWidth2; ++col) {
				// Short-circuiting decrements tileId only for qualifying tiles. Starting from 0 it
				// goes negative and never reaches 0, so that call only counts. When actionType is
				// 4, a tile must also pass isInBounds.
				if (canReachCell(col, tx2) && (actionType != 4 || isInBounds(col, tx2)) && --tileId == 0) {
					goalX = col;
					goalY = tx2;
					return -1;
				}
			}
		}

		return -tileId;
	}

	private static boolean tryMoveTowardFoe(int fromX, int fromY) {
		int direction;
		for (direction = 0; direction < 4; ++direction) {
			int checkX;
			int checkY;
			// Takes the first direction whose neighbour is in bounds, costs 1 and is not an empty
			// slot; if none does, the direction is random.
			if (isInBounds(checkX = fromX + dirX[direction], checkY = fromY + dirY[direction])
					&& getTerrainCost(currentSide2, checkX, checkY) == 1
					&& !isEmptySlot(currentSide2, checkX, checkY)) {
				break;
			}
		}

		if (direction == 4) {
			direction = nextRandom(4);
		}

		return searchPathStep(fromX, fromY, direction, true);
	}

	/**
	 * Tries directions starting at exclude and cycling upward, skipping exclude ^ 2; for example,
	 * exclude 1 tries 1, 2, then 0. A neighbour with cost 1 that is not an empty slot is followed
	 * recursively, keeping the same first direction. Any other neighbour becomes the goal if
	 * canReachCell accepts it and its cost is not 4.
	 */
	private static boolean searchPathStep(int px, int py, int exclude, boolean tryFallback) {
		if (canReachCell(px, py)) {
			goalX = px;
			goalY = py;
			return true;
		}

		int terrainAtStart = getTerrainCost(currentSide2, px, py);
		int opposite = exclude ^ 2;
		int end = exclude;

		do {
			if (end != opposite) {
				int nextX;
				int nextY;
				if (isInBounds(nextX = px + dirX[end], nextY = py + dirY[end])) {
					int cost;
					if ((cost = getTerrainCost(currentSide2, nextX, nextY)) != 1
							|| isEmptySlot(currentSide2, nextX, nextY)) {
						if (canReachCell(nextX, nextY) && cost != 4) {
							goalX = nextX;
							goalY = nextY;
							return true;
						}

						// Only on the first direction, and at most once per chain since this call
						// passes false, a blocked cell makes the search retry from the same cell
						// in the reverse direction.
						if (tryFallback && end == exclude && searchPathStep(px, py, opposite, false)) {
							return true;
						}
					} else if (searchPathStep(nextX, nextY, end, tryFallback || end != exclude)) {
						return true;
					}
				} else if (tryFallback && end == exclude && searchPathStep(px, py, opposite, false)) {
					return true;
				}
			}
		} while ((end = (end + 1) % 4) != exclude && terrainAtStart != 4);

		return false;
	}

	private static boolean handleKeyAction() {
		boolean handled = false;
		if (depth != 65535) {
			applyBits();
			updateAnimations(83);
			handled = true;
		} else if (isKeyDown(65536)) {
			// The menu is left unless the current event entry holds 8 in column 3; either way the
			// result is false.
			if (currentTile == -1 || eventTable[currentTile][3] != 8) {
				returnToMenu();
			}

			handled = false;
		}

		return handled;
	}

	private static boolean handlePointerAction() {
		if (depth != 65535) {
			if (dirty2) {
				dirtyFlagsB = 65535;
				lastRandom = 65535;
				needsRedraw = true;
				// Masking with 2147483647 clears the sign bit, so a flag word of 0x80000005 is
				// passed as 5.
				onStateEvent(unitFlags[selectedIndex] & 2147483647, selectedIndex, 3);
				markAllChains();
			}

			paintAll(graphics);
		} else {
			// With depth at 65535 the same reset runs, but markAllChains and painting are skipped.
			dirtyFlagsB = 65535;
			lastRandom = 65535;
			needsRedraw = true;
			onStateEvent(unitFlags[selectedIndex] & 2147483647, selectedIndex, 3);
		}

		// Returns true only when the painting branch ran.
		return depth != 65535;
	}

	private static void returnToMenu() {
		dirty2 = false;
		loadChunkTable(4);
		pushMenu(1);
		MidiPlayer.stopAll();
	}

	private static void finishTurn(boolean skipState) {
		if (!skipState) {
			// dirty2 is set when no action is pending, or when the side playing is not playerSide
			// and bit 8 of flags is clear.
			if (actionType == -1 || currentSide2 != playerSide && (flags & 8) == 0) {
				dirty2 = true;
			}

			setGameState(scrollX2);
		}

		// popAll and unloadBlock(4) run even when skipState is true.
		popAll();
		unloadBlock(4);
	}

	private static void initCharMap() {
		charMap = new byte[256];

		int i;
		// Codes 0 to 31 map to 0 and the rest shift down by 32, so 'A' (65) becomes 33. From 160
		// upward the result passes 127 and the byte cast wraps it negative, with 160 giving -128.
		for (i = 0; i < 32; ++i) {
			charMap[i] = 0;
		}

		for (i = 32; i < 256; ++i) {
			charMap[i] = (byte) (i - 32);
		}

	}

	private static Sprite createUnit(int chunkId) {
		Sprite unit;
		(unit = new Sprite()).load(readChunk(chunkId), 0);
		// The sprite gets the shared charMap array itself, so if initCharMap has not run the field
		// is null.
		unit.charMap = charMap;
		unit.eventIndex = 0;
		return unit;
	}
}
