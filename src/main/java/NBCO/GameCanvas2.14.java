/*
 * Runs unit placement and turn flow for a two-sided grid game drawn on a MIDP Canvas, with all
 * state held in static fields shared by every method. entityTiles holds one byte record per unit
 * and side: index 1 is the type, 2 and 3 the cell, 4 the direction and 5 a status (-5 waiting, -4
 * selected, positive once placed). unitTable gives 12 shorts per type, and offset 3 is the length
 * in cells. handleAction and handleStateEvent dispatch on codes 2 (input), 3 (render), 5 (setup)
 * and 4 (teardown). They place units through isPathClear, addRecord and rebuildVisible, and then
 * move the selection on.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable {
    static char[] textBuffer;
    static char[] nameBuffer;
    static char[] lineBuffer;
    static char[] digitBuffer;
    public static int viewOriginX;
    public static int viewOriginY;
    public static int frameWidth;
    public static int selectedIndex;
    public static int[] unitFlags;
    public static int levelCount;
    public static int menuIndex;
    public static int menuCount;
    public static short[] layoutTable;
    public static boolean soundEnabled;
    public static byte difficulty;
    public static boolean paused;
    public static int scrollX;
    public static int scrollY;
    public static int tickCount;
    public static int timerValue;
    public static int[] statValues = null;
    public static int waitFrames;
    /**
     * Key masks for the digits 0 to 9. handleCheatInput takes the index of the first mask that is
     * down as the digit.
     */
    public static int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    /**
     * Four-digit values matched against the number typed in handleCheatInput. The position of the
     * match selects the effect.
     */
    public static int[] cheatCodes = {3141, 1337, 9138, 1174, 3719};
    /**
     * -1 means no code entry is in progress. Otherwise it holds the digits typed so far as a
     * decimal number.
     */
    public static int lastKey = -1;
    public static int cheatRemaining = -1;
    public static boolean showGrid;
    public static boolean forceReload;
    public static boolean dirty2;
    public static int flags;
    public static int playerIndex;
    public static int playerSide;
    public static int altIndex;
    public static int activePlayer;
    public static int awayColor;
    public static int keyState;
    public static int messageId;
    public static byte[] unitCountPerSide;
    /**
     * Copies playerSide during class initialization, while that field still has its default 0.
     * Later writes to playerSide do not change this field.
     */
    static int currentSide = playerSide;
    public static int phase;
    public static int[] queuedMessages;
    public static short[] unitTable;
    public static short[][] unitShapes;
    public static Sprite[][] tileSprites;
    public static Sprite cursorSprite;
    public static int[] readyCounts;
    public static Sprite[] effectSprites;
    public static Sprite markerSprite;
    public static Sprite hitSprite;
    public static int animX;
    public static int animY;
    public static int alignOffset;
    public static int dirtyFlagsB;
    public static int[] scoreValues;
    public static byte[][] cellStates2;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int[] cardTotals = new int[2];
    public static byte[][] actionLog;
    public static int[] cardLengths;
    public static boolean turnStarted;
    public static byte[] bufferK;
    public static byte[] savedGridAlt;
    public static byte[] cacheBuffer;
    public static boolean exitRequested2;
    public static int pathLength;
    public static boolean attackMode;
    /**
     * Indexed [side][unit]. Each entry is the unit record described at the top of the file, and
     * only the first unitCountPerSide[side] entries are used.
     */
    public static byte[][][] entityTiles;
    public static int currentSide2;
    public static int selectedSide;
    public static int commanderLevel;
    public static int availableMoves;
    public static byte[] cachedUnit;
    public static int actionType;
    public static int cursorX;
    public static int cursorY;
    public static int hintState;
    public static boolean dragging;
    public static int cursorX2;
    public static int cursorY2;
    public static int turnCount;
    public static boolean canMoveHere;
    public static int pendingCount;
    public static int[] moveXs;
    public static int[] moveYs;
    public static byte[] pendingBytes;
    public static byte[] selectedCellMoves;
    public static int[] hpValues;
    public static int swapCount;
    public static int turnEndCount;
    public static int[] lastCursorX;
    public static int[] columnIndices;
    public static int[][] gridValues;
    public static int stageIndex;
    public static int animIndex;
    public static byte[][] tileData;
    public static int targetSide;
    public static int highlightIndex;
    public static boolean hideHover;
    public static Graphics graphics;
    /**
     * Unit directions used as unit[4]: 0 is +x, 1 is -y, 2 is -x and 3 is +y. A unit covers its
     * length in cells starting from its own cell in that direction.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};
    public static boolean skipNextAction = false;
    public static boolean wasMoving = false;

	/**
	 * Handles action 2 (input during placement), 3 (render), 5 (setup) and 4 (teardown).
	 */
	private static void handleAction(int action) {
		if(action == 2)
		{
			// Takes a snapshot of the selected unit's direction and cell before input, so the
			// check further down can tell whether this pass moved or turned it.
			byte oldDir = -1, oldX = -1, oldY = -1;
			int oldState = highlightIndex;
			skipNextAction = false;
			if(highlightIndex != -1)
			{
				byte[] oldUnit = entityTiles[currentSide2][highlightIndex];
				oldDir = oldUnit[4];
				oldX = oldUnit[2];
				oldY = oldUnit[3];
			}
			updateByMode();
			// Flag bit 1, or key 1 once phase reaches 4, switches to auto-finishing and drops any
			// hover preview.
			if((flags & 1) != 0 || (isKeyDown(1) && phase >= 4))
			{
				wasMoving = true;
				if(hideHover)
				{
					removeEntry(currentSide2);
					rebuildVisible(currentSide2);
					hideHover = false;
				}
			}
			if(wasMoving)
			{
				// finishPendingAction places only one waiting unit per call, so this pass returns
				// early while units remain. Once none remain, the cursor returns to the map centre
				// and the selection is cleared.
				wasMoving = finishPendingAction(currentSide2);
				if(wasMoving)
					return;
				cursorX2 = mapWidth2 >> 1;
				cursorY2 = mapHeight2 >> 1;
				highlightIndex = -1;
			}
			if(!wasMoving && highlightIndex != -1)
			{
				if(levelCount % 120 == 0)
					if(phase == 65535)
						beginSequence(15);
					else
						showPhaseMessage();
				byte[] mark = entityTiles[currentSide2][highlightIndex];
				// Unit length, read from offset 3 of the type's entry in unitTable.
				short dot = unitTable[mark[1] * 12 + 3];
				byte dir = mark[4];
				mark[2] = (byte)cursorX2;
				mark[3] = (byte)cursorY2;
				if(isKeyDown(32768) && phase >= 1)
				{
					if(phase == 1)
					{
						setGameState(0);
						nextPhase();
					}
					// rotate the unit a quarter turn around its middle
					byte newDirs = (byte)(mark[4] + 1);
					if(newDirs == 4)
						newDirs = 0;
					// Worked case for length 4, from direction 0 to 1: dirX2 = -(0 + -1) = 1 and
					// dirY2 = 1 + 0 = 1, so the cursor moves by 2 on each axis. Going from 1,
					// direction 2 is folded to 0 with dirX2 negated, so a unit starting at 0 or 1
					// alternates between those two.
					int dirX2 = (dirX[newDirs] + dirY[newDirs]) * -1;
					int dirY2 = dirX[mark[4]] + dirY[mark[4]];
					if(newDirs == 2)
					{
						newDirs = 0;
						dirX2 = -dirX2;
					}
					mark[4] = newDirs;
					cursorX2 += (dirX2 * dot) / 2;
					cursorY2 += (dirY2 * dot) / 2;
					mark[2] = (byte)cursorX2;
					mark[3] = (byte)cursorY2;
				} else
				if(isKeyDown(16384) && phase >= 3)
				{
					if(phase == 3)
					{
						setGameState(0);
						nextPhase();
					}
					cancelMove();
				}
				// keep the whole unit inside the map
				if((dir = mark[4]) == 0 && cursorX2 + dot > mapWidth2)
					cursorX2 = mapWidth2 - dot;
				if(dir == 1 && cursorY2 - dot + 1 < 0)
					cursorY2 = dot - 1;
				if(dir == 2 && cursorX2 - dot + 1 < 0)
					cursorX2 = dot - 1;
				if(dir == 3 && cursorY2 + dot > mapHeight2)
					cursorY2 = mapHeight2 - dot;
				// These plain bounds checks also cover the unit's own cell, whatever its
				// direction.
				if(cursorX2 >= mapWidth2)
					cursorX2 = mapWidth2 - 1;
				if(cursorY2 >= mapHeight2)
					cursorY2 = mapHeight2 - 1;
				if(cursorX2 < 0)
					cursorX2 = 0;
				if(cursorY2 < 0)
					cursorY2 = 0;
				mark[2] = (byte)cursorX2;
				mark[3] = (byte)cursorY2;
				// Acts only when the same unit is still selected, it actually changed and
				// cancelMove did not just run. An existing preview is replaced if the new spot
				// fits and removed if not. With no preview, one is added only when the spot fits.
				if(oldState == highlightIndex && highlightIndex != -1 && (oldDir != mark[4] || oldX != mark[2] || oldY != mark[3]) && !skipNextAction)
					if(hideHover)
					{
						if(canMoveUnit(currentSide2, mark))
						{
							activePlayer = 1 - playerSide;
							removeEntry(currentSide2);
							addRecord(currentSide2, mark);
							rebuildVisible(currentSide2);
						} else
						{
							removeEntry(currentSide2);
							rebuildVisible(currentSide2);
							hideHover = false;
						}
					} else
					if(canMoveUnit(currentSide2, mark))
					{
						addRecord(currentSide2, mark);
						rebuildVisible(currentSide2);
						hideHover = true;
					}
			} else
			if((flags & 8) != 0 && currentSide2 == playerSide)
			{
				replaceState(2, true);
				recordUnitEnd();
				recordCommand(12);
				alignOffset |= 0xffff;
			} else
			{
				clearUnitHandles(currentSide2);
				beginTurn();
				replaceState(3, true);
				if((flags & 0x80) != 0)
				{
					beginStage();
				} else
				{
					if((flags & 2) != 0)
						alignOffset |= 0xffff;
					recordUnitEnd();
				}
				hintState = -1;
				dragging = false;
				recordCommand(12);
			}
			// Moves the camera toward the selected unit by one step of stepCameraToward per pass,
			// instead of jumping there.
			if(highlightIndex != -1)
			{
				focusOnUnit(currentSide2, entityTiles[currentSide2][highlightIndex]);
				stepCameraToward(1, 4, clampCameraX(currentSide2, cursorX), clampCameraY(currentSide2, cursorY));
			}
		} else
		if(action == 3)
			renderFrame();
		else
		if(action == 5)
		{
			animIndex = -1;
			// With flag bit 8, once the player's side has nothing left to place, control passes to
			// the other side.
			if((flags & 8) != 0 && currentSide2 == playerSide && noPendingActions(playerSide))
				currentSide2 = 1 - currentSide2;
			wasMoving = false;
			resetUnitState();
			selectedSide = currentSide2;
			targetSide = selectedSide;
			// With forceReload, resetUnitState has already placed every unit, so only the cursor
			// and camera are centred. Otherwise the first ready unit is selected and the camera
			// snaps to it.
			if(forceReload)
			{
				hintState = -1;
				cursorX2 = mapWidth2 >> 1;
				cursorY2 = mapHeight2 >> 1;
				dragging = false;
				computeCameraTarget();
				animX = clampCameraX(currentSide2, cursorX);
				animY = clampCameraY(currentSide2, cursorY);
			} else
			{
				hintState = 0;
				focusOnUnit(currentSide2, entityTiles[currentSide2][highlightIndex]);
				animX = clampCameraX(currentSide2, cursorX);
				animY = clampCameraY(currentSide2, cursorY);
				if(phase != 65535)
					queueAndFlush(36, 172);
				requestStart();
			}
			setGameState(0);
			if((flags & 8) != 0)
			{
				int msg = currentSide2 == 0 ? 37 : 38;
				animIndex = -1;
				queueAndFlush(msg, -1);
			}
			dirty2 = true;
			// 65535 sets the low byte of both sides, so every bit that selectUnit and
			// finishUnitMove raise is set.
			dirtyFlagsB = alignOffset = 65535;
		} else
		if(action == 4)
		{
			// Without flag bit 2, every waiting unit of the other side is placed at random,
			// looping until finishPendingAction reports none left.
			if((flags & 2) != 0)
			{
				if((flags & 8) != 0)
					markViewDirty();
			} else
			{
				while(finishPendingAction(1 - currentSide2)) ;
				clearUnitHandles(1 - currentSide2);
			}
			hintState = -1;
			forceReload = false;
			animIndex = -1;
			pendingBytes = selectedCellMoves = null;
		}
	}

	/**
	 * With forceReload, it places every unit of both sides where it stands. Otherwise it places
	 * only units with bit 4 of byte 8 set, then picks the next unit to place by hand.
	 */
	private static void resetUnitState()
	{
		highlightIndex = -1;
		if(forceReload)
		{
			for(int side = 0; side < entityTiles.length; side++)
			{
				byte[][] units = entityTiles[side];
				byte unitCount = unitCountPerSide[side];
				for(int i = 0; i < unitCount; i++)
				{
					byte[] unit = units[i];
					// Offset 8 plus side in unitTable decides whether the unit gets a visible
					// record.
					if(unitTable[unit[1] * 12 + 8 + side] != -1)
					{
						addRecord(side, unit);
						rebuildVisible(side);
					}
					finishUnitMove(side, unit);
				}

			}

		} else
		{
			for(int side = 0; side < entityTiles.length; side++)
			{
				byte[][] units = entityTiles[side];
				byte unitCount = unitCountPerSide[side];
				for(int i = 0; i < unitCount; i++)
				{
					byte[] unit;
					if(((unit = units[i])[8] & 4) != 0)
					{
						if(unitTable[unit[1] * 12 + 8 + side] != -1)
						{
							addRecord(side, unit);
							rebuildVisible(side);
						}
						finishUnitMove(side, unit);
					}
				}

			}

			highlightIndex = -1;
			hideHover = false;
			selectNextUnit();
		}
	}

	/**
	 * tileSprites is indexed by type, so units of the same type on one side share a sprite, and
	 * clearing it clears it for all of them.
	 */
	private static void clearUnitHandles(int side)
	{
		byte[][] units = entityTiles[side];
		byte cnt = unitCountPerSide[side];
		for(int i = 0; i < cnt; i++)
		{
			byte[] unit;
			byte tp = (unit = units[i])[1];
			Sprite s;
			if((s = tileSprites[side][tp]) != null)
				s.owner = null;
		}

	}

	private static void selectNextUnit()
	{
		// Demotes the current unit from -4 back to -5, so findNextReadyUnit can still return to it
		// later.
		if(highlightIndex != -1)
		{
			byte[][] units2;
			if((units2 = entityTiles[currentSide2])[highlightIndex][5] == -4)
				units2[highlightIndex][5] = -5;
			if(hideHover)
			{
				removeEntry(currentSide2);
				rebuildVisible(currentSide2);
				hideHover = false;
			}
		}
		highlightIndex = findNextReadyUnit(currentSide2, highlightIndex);
		if(highlightIndex != -1)
		{
			placeUnitRandomly(currentSide2, entityTiles[currentSide2][highlightIndex]);
			selectUnit(currentSide2, highlightIndex);
		}
	}

	/**
	 * Steps back to the previously placed unit. The current one goes back to waiting, and an index
	 * of 0 or -1 does nothing.
	 */
	private static void cancelMove()
	{
		if(highlightIndex <= 0)
			return;
		byte[][] units;
		byte[] unit;
		(unit = (units = entityTiles[currentSide2])[highlightIndex])[5] = -5;
		if(hideHover)
		{
			removeEntry(currentSide2);
			rebuildVisible(currentSide2);
		}
		highlightIndex = findPrevReadyUnit(currentSide2, highlightIndex);

		byte[] next;
		if((next = units[highlightIndex])[1] == 3)
			markViewDirty();
		cursorX2 = next[2];
		cursorY2 = next[3];
		// Stops handleAction from re-adding the preview in the same pass, and stops selectUnit
		// from adding one.
		skipNextAction = true;
		selectUnit(currentSide2, highlightIndex);
	}

	/**
	 * Places the first waiting or selected unit at a random spot where it fits, then commits it.
	 * It returns true after that one unit and false if none was waiting.
	 */
	private static boolean finishPendingAction(int side)
	{
		byte[][] units = entityTiles[side];
		byte cnt = unitCountPerSide[side];
		int i = 0;
		do
		{
			if(i >= cnt)
				break;
			byte[] unit;
			if((unit = units[i])[5] == -5 || unit[5] == -4)
			{
				placeUnitRandomly(side, unit);
				if(tileSprites[side][unit[1]] != null)
				{
					addRecord(side, unit);
					rebuildVisible(side);
				}
				finishUnitMove(side, unit);
				return true;
			}
			i++;
		} while(true);
		return false;
	}

	/**
	 * Returns true when no unit has status -5 or -4, including when the side has no units.
	 */
	private static boolean noPendingActions(int side)
	{
		byte[][] units = entityTiles[side];
		byte cnt = unitCountPerSide[side];
		for(int i = 0; i < cnt; i++)
		{
			byte[] unit;
			if((unit = units[i])[5] == -5 || unit[5] == -4)
				return false;
		}

		return true;
	}

	/**
	 * Checks the map bounds before walking, so the loop only visits cells inside the map. For
	 * example, direction 2 from cx 2 with length 4 gives 2 - 4 + 1 = -1, which is rejected. Each
	 * covered cell must then hold none of the side's units.
	 */
	private static boolean isPathClear(int side, int cx, int cy, int dir, int length)
	{
		byte dx = dirX[dir];
		byte dy = dirY[dir];
		if(dir == 0 && cx + length > mapWidth2 || dir == 1 && cy - length + 1 < 0 || dir == 2 && cx - length + 1 < 0 || dir == 3 && cy + length > mapHeight2)
			return false;
		for(int i = 0; i < length; i++)
		{
			if(findUnitAt(side, cx, cy) != null)
				return false;
			cx += dx;
			cy += dy;
		}

		return true;
	}

	private static boolean canMoveUnit(int side, byte[] unit)
	{
		return isPathClear(side, unit[2], unit[3], unit[4], unitTable[unit[1] * 12 + 3]);
	}

	/**
	 * Commits the selected unit if its footprint is clear and moves to the next one. A different
	 * track plays on success and on failure.
	 */
	private static void tryConfirmMove()
	{
		byte[] unit = entityTiles[currentSide2][highlightIndex];
		if(canMoveUnit(currentSide2, unit))
		{
			MidiPlayer.startTrack(164);
			finishUnitMove(currentSide2, unit);
			hideHover = false;
			selectNextUnit();
		} else
		{
			MidiPlayer.startTrack(159);
		}
	}

	/**
	 * A unit is ready when offset 6 of its type is 1 and its status is -5 or -4. The scan wraps
	 * after start: with 5 units and start 3 it checks 4, 0, 1, 2 and then 3 itself.
	 */
	private static int findNextReadyUnit(int side, int start)
	{
		byte[][] units = entityTiles[side];
		byte cnt = unitCountPerSide[side];
		int cur = start;
		int next;
		while((next = (cur + 1) % cnt) != start)
		{
			byte[] unit;
			if(unitTable[(unit = units[next])[1] * 12 + 6] == 1 && (unit[5] == -5 || unit[5] == -4))
				return next;
			cur = next;
		}
		if(unitTable[units[start][1] * 12 + 6] == 1 && (units[start][5] == -5 || units[start][5] == -4))
			return start;
		else
			return -1;
	}

	/**
	 * Walks down from start - 1, looking for a unit of offset-6 type 1 with positive status, that
	 * is, one already placed by finishUnitMove.
	 */
	private static int findPrevReadyUnit(int side, int start)
	{
		byte[][] units = entityTiles[side];
		int cur = start - 1;
		int prev;
		while((prev = cur) != start)
		{
			byte[] unit;
			if(unitTable[(unit = units[prev])[1] * 12 + 6] == 1 && unit[5] > 0)
				return prev;
			cur--;
		}
		return -1;
	}

	/**
	 * Retries random cells and directions until canMoveUnit accepts the spot. Type 9 always faces
	 * direction 0.
	 */
	private static void placeUnitRandomly(int side, byte[] unit)
	{
		boolean placed = false;
		boolean prevPlaced;
		do
		{
			if((prevPlaced = placed) && true)
				break;
			unit[2] = (byte)nextRandomAlt(mapWidth2);
			unit[3] = (byte)nextRandomAlt(mapHeight2);
			byte[] target; int dirIndex; byte dirValue;
			if(unit[1] == 9)
			{
				target = unit;
				dirIndex = 4;
				dirValue = 0;
			} else
			{
				target = unit;
				dirIndex = 4;
				dirValue = (byte)nextRandomAlt(2);
			}
			target[dirIndex] = dirValue;
			placed = canMoveUnit(side, unit);
		} while(true);
	}

	private static void selectUnit(int side, int index)
	{
		byte[] unit = entityTiles[side][index];
		tileSprites[side][unit[1]].setAnimation(playerIndex, 0, -1, -1);
		// Status -4 marks the unit as selected. pendingBytes refers to the same record, so later
		// edits to either are shared.
		unit[5] = -4;
		pendingBytes = unit;
		selectedCellMoves = getTile(unitTable[pendingBytes[1] * 12 + 0]);
		// 30 is bits 1 to 4, moved into the byte of selectedSide: bits 1 to 4 for side 0 and bits
		// 9 to 12 for side 1.
		alignOffset |= dirtyFlagsB |= 30 << (selectedSide << 3);
		cursorX2 = unit[2];
		cursorY2 = unit[3];
		if(canMoveUnit(side, unit) && !skipNextAction)
		{
			addRecord(side, unit);
			rebuildVisible(side);
			hideHover = true;
		}
	}

	private static void finishUnitMove(int side, byte[] unit)
	{
		updateSpriteState(side, unit);
		if(forceReload)
		{
			// In the forceReload case, a type 8 unit with status 0 whose cell is set in the other
			// side's grid gets a new sprite. The colour slot is altIndex for the player's side and
			// awayColor otherwise.
			if(unit[1] == 8 && unit[5] == 0 && cellStates2[1 - side][unit[3] * mapWidth2 + unit[2]] != -1)
			{
				tileSprites[side][unit[1]] = createSprite(readChunk(unitTable[unit[1] * 12 + 10 + (side == playerSide ? altIndex : awayColor)]), 0, false);
				tileSprites[side][unit[1]].setFrame(0, 0);
			}
		} else
		{
			// Storing the length makes the status positive. This takes the unit out of the ready
			// set and makes it visible to findPrevReadyUnit.
			unit[5] = (byte)unitTable[unit[1] * 12 + 3];
		}
		byte type = unit[1];
		if(tileSprites[side][type] != null && (type == 3 || type == 9) && side == currentSide2)
			drawUnitPath(side, unit, 7);
		pendingBytes = null;
		alignOffset |= dirtyFlagsB |= 30 << (selectedSide << 3);
	}

	/**
	 * Reads one key per call. Digits build the number as lastKey = digit + 10 * lastKey, so 1, 2,
	 * 3, 4 gives 1, 12, 123 and then 1234. The fourth digit triggers the lookup.
	 */
	private static void handleCheatInput() {
		if(!isAnyKeyDown())
			return;
		// key 16384 starts a four-digit code entry
		if(isKeyDown(16384)) {
			lastKey = 0;
			cheatRemaining = 4;
		} else if(lastKey != -1) {
			int num;
			for(num = 0; num < 10 && !isKeyDown(powersOfTwo[num]); num++) ;
			if(num < 10) {
				lastKey = num + 10 * lastKey;
				cheatRemaining--;
				if(cheatRemaining == 0) {
					int code;
					// If nothing matches, code ends at cheatCodes.length, every branch below is
					// skipped and only the entry is reset.
					for(code = 0; code < cheatCodes.length && cheatCodes[code] != lastKey; code++) ;
					if(code == 0) {
						MidiPlayer.play(160);
						statValues[10] = 12 * 1 + 6;
						checkStatSlot(10);
						awayColor = 1 - altIndex;
					} else if(code == 1) {
						flags ^= 0x40;
						markViewDirty();
						byte[] unit;
						if((unit = findUnitAt(selectedSide, cursorX2, cursorY2)) != null) {
							pendingBytes = null;
							highlightUnit(unit);
						}
					} else if((code == 2 || code == 3) && (unitFlags[selectedIndex] & 0x7fffffff) == 3) {
						MidiPlayer.play(160);
						int oldSide = code == 2 ? activePlayer : playerSide;
						currentSide2 = 1 - oldSide;
						selectedSide = oldSide;
						cachedUnit = pickRandomUnit(currentSide2);
						int found = 0;
						// Collects every cell along each placeable unit's footprint that
						// canReachCell accepts, as targets for finishTurn. commanderLevel records
						// how many were found.
						for(int i = 0; i < unitCountPerSide[oldSide]; i++) {
							byte[] unit = entityTiles[oldSide][i];
							if(unitTable[unit[1] * 12 + 6] == 1) {
								for(int s = 0; s < unitTable[unit[1] * 12 + 3]; s++) {
									int tx = unit[2] + dirX[unit[4]] * s;
									int ty = unit[3] + dirY[unit[4]] * s;
									if(canReachCell(tx, ty)) {
										moveXs[found] = tx;
										moveYs[found] = ty;
										found++;
									}
								}
							}
						}
						commanderLevel = found;
						finishTurn();
					} else if(code == 4 && (unitFlags[selectedIndex] & 0x7fffffff) == 3) {
						MidiPlayer.play(160);
						hpValues[currentSide2] = 6;
					}
					lastKey = -1;
				}
			}
		}
	}

	/**
	 * Handles event 2 (per-pass update), 3 (render), 5 (start of a side's action step) and 4
	 * (reset).
	 */
	private static void handleStateEvent(int event) {
		if(event == 2) {
			if(exitRequested2) {
				recordSideSwap();
				return;
			}
			tick();
			if(hintState == 0 && animIndex == -1 && selectedSide == 1 - currentSide2) {
				if(phase != 65535) {
					showPhaseMessage();
					return;
				}
				if(actionType == -1 && availableMoves > 0)
					if(hpValues[currentSide2] == 6)
						beginSequence(18);
					else
						beginSequence(19);
			}
		} else
		if(event == 3)
			renderFrame();
		else
		if(event == 5) {
			// Number of entries in the current side's action log. The latest entry is at cardLen -
			// 1.
			int cardLen = cardLengths[currentSide2];
			if(turnStarted && cardLen <= 0)
				cardTotals[currentSide2] = findNthFreeTile(0);
			if(currentSide2 == playerSide) {
				if(turnStarted && cardLen <= 0 && phase == 4)
					nextPhase();
				if(phase == 8 && hpValues[currentSide2] == 6)
					nextPhase();
				if(phase == 7)
					nextPhase();
				// Example: the entry 0x0C gives ((0x0C & 0xf8) >> 3) - 1 = 0, so the latest action
				// is of kind 0.
				if(phase == 10 && cardLen > 0 && (((actionLog[currentSide2][cardLen - 1] & 0xf8) >> 3) - 1) == 0)
					nextPhase();
			}
			dragging = true;
			hintState = getTurnMode();
			if(hintState == 0) {
				if(turnStarted && cardLen == 0) {
					byte[] pos = scanForShip(mapWidth2 >> 1, mapHeight2 >> 1, 1000, false);
					cursorX2 = pos[0];
					cursorY2 = pos[1];
				}
				if(actionType != -1) {
					beginSequence(28 + actionType);
					if(actionType == 3 || actionType == 4 || actionType == 1)
						dragging = false;
				}
				if(phase == 5 || phase == 6) {
					lastCursorX[currentSide2] = entityTiles[activePlayer][0][2];
					columnIndices[currentSide2] = entityTiles[activePlayer][0][3];
				}
			}
			// Bit 2 of the latest entry starts one of five sequences chosen at random, from a
			// different base for each side.
			if(actionType == -1 && cardLen > 0 && (actionLog[currentSide2][cardLen - 1] & 4) != 0)
				beginSequence((currentSide2 == playerSide ? 56 : 51) + nextRandomAlt(5));
			setGameState(actionType != -1 && (currentSide2 == playerSide || (flags & 8) != 0) ? 3 : 0);
			byte[] mark;
			if((mark = findUnitAt(selectedSide, cursorX2, cursorY2)) != null) {
				pendingBytes = null;
				highlightUnit(mark);
			}
			canMoveHere = canReachCell(cursorX2, cursorY2);
			if(turnStarted) {
				if((flags & 8) != 0) {
					if(!attackMode) {
						// On the first pass without attackMode, it saves a snapshot of the state.
						// With attackMode, it copies the log, saves the current state, restores
						// the snapshot and replays the stored action kind from the copy.
						if(bufferK == null) {
							bufferK = serializeSaveState();
							savedGridAlt = null;
						}
					} else {
						if(bufferK != null) {
							markViewDirty();
							pathLength = cardLengths[currentSide2];
							cacheBuffer = new byte[pathLength];
							System.arraycopy(actionLog[currentSide2], 0, cacheBuffer, 0, pathLength);
							savedGridAlt = serializeSaveState();
							deserializeSaveState(bufferK);
							bufferK = null;
							int msg = currentSide2 == 0 ? 39 : 40;
							queueAndFlush(msg, -1);
						}
						// the action kind is stored in the upper five bits of the log entry
						actionType = ((cacheBuffer[cardLengths[currentSide2]] & 0xf8) >> 3) - 1;
						switch(actionType) {
							case 0:
								commanderLevel = 3;
								availableMoves = commanderLevel;
								break;

							case 6:
								commanderLevel = 2;
								availableMoves = commanderLevel;
								break;

							default:
								break;
						}
						setGameState(4);
					}
				}
				updateUnitActions(1 - currentSide2);
			}
			if(animIndex != -1 && selectedSide == currentSide2) {
				animIndex = -1;
				// 6 shifted into the current side's byte sets bits 1 and 2 of it.
				alignOffset |= dirtyFlagsB |= 6 << (currentSide2 << 3);
			}
			turnStarted = false;
		} else if(event == 4) {
			hintState = -1;
			dragging = false;
		}
	}

	/**
	 * Player side: 1 with flag bit 0x10, else 0. Other side: 0 with flag bits 2 and 8, 2 with bit
	 * 2 alone, else 1.
	 */
	private static int getTurnMode() {
		if(currentSide2 == playerSide) {
			if((flags & 0x10) != 0)
				return 1;
			else
				return 0;
		}
		if((flags & 2) != 0) {
			if((flags & 8) != 0)
				return 0;
			else
				return 2;
		}
		return 1;
	}

	/**
	 * A cell qualifies when any unit on it has offset 7 equal to 1, and the other side's grid
	 * holds -1 there, or holds 1 while getSpriteFrame is above 0. Grid value 4 always blocks it.
	 */
	private static boolean canReachCell(int x, int y) {
		byte[] unit = findUnitAt(selectedSide, x, y);
		byte tile = cellStates2[1 - selectedSide][y * mapWidth2 + x];
		if((unit == null || unitTable[unit[1] * 12 + 7] == 1) && tile != 4) {
			if(tile == -1 || tile == 1 && getSpriteFrame(selectedSide, x, y) > 0)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	private static void toggleMoveTarget(int x, int y) {
		byte[] cells;
		byte resource;
		if((resource = (cells = cellStates2[currentSide2])[y * mapWidth2 + x]) == 4 && commanderLevel > 1) {
			// clicking an already chosen cell takes it back
			for(int i = 0; i < commanderLevel; i++) {
				if(moveXs[i] != x || moveYs[i] != y)
					continue;
				cells[y * mapWidth2 + x] = -1;
				highlightTile(selectedSide, x, y, 7);
				availableMoves++;
				for(int j = i; j > 0; j--) {
					moveXs[j] = moveXs[j - 1];
					moveYs[j] = moveYs[j - 1];
				}

				canMoveHere = canReachCell(cursorX2, cursorY2);
				return;
			}

			return;
		}
		// Action kinds 1, 3 and 4 accept any cell, without the reachability check.
		if(canReachCell(x, y) || actionType == 4 || actionType == 3 || actionType == 1) {
			moveXs[availableMoves - 1] = x;
			moveYs[availableMoves - 1] = y;
			availableMoves--;
			if(commanderLevel > 1 && actionType != 4)
				cells[y * mapWidth2 + x] = 28;
			// The turn ends when no moves remain or findNthFreeTile(0) returns 0. A closing
			// sequence starts first, but only when hintState is 0.
			if(availableMoves <= 0 || findNthFreeTile(0) == 0) {
				if(hintState == 0)
					if(actionType != -1)
						beginSequence(42 + actionType);
					else
					if(commanderLevel == 1)
						beginSequence(39 + nextRandomAlt(3));
					else
						animIndex = -1;
				finishTurn();
			}
		}
	}

}
