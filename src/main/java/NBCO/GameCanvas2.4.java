/*
 * Runs the per-frame turn logic of a two-sided grid game: tick first routes input or replayed
 * moves through updateByMode, then eases the camera toward the grid cursor with centerView. Units
 * are byte records in entityTiles. Each record names a type that indexes 12-short rows of
 * unitTable, a start cell and a facing direction, and the unit covers a straight line of cells
 * that indexOfCell and findUnitAt walk. All state is static and shared, including the grid cursor
 * cursorX2/cursorY2, the selected record pendingBytes, the camera point animX/animY, and
 * cursorX/cursorY, which serve both as setSpriteOffset's screen result and as grid coordinates in
 * moveCursorToUnit. Random choices use two-pass count-then-pick loops over one eligibility test.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas2 extends Canvas implements Runnable {
    static char[] charsA;
    static char[] charsB;
    static char[] charsC;
    static int depth;
    static char[] textBufferF;
    static char[] textBufferG;
    static char[] textBufferH;
    public static GameLauncher screen;
    public static int cursorX4;
    public static int lives;
    public static int altRandomSeed;
    public static int selectedIndex;
    public static int[] unitFlags;
    public static int levelCount;
    public static byte[] saveBuffer;
    public static Sprite[] animations = new Sprite[3];
    public static int cursor;
    public static int count;
    public static int eventCounter;
    public static int keysReleased;
    public static short[] unitStats;
    public static boolean needsRedraw;
    public static byte currentLevel;
    public static byte[] bottomText;
    public static boolean dirty;
    public static String playerName;
    public static int scrollX2;
    public static int scrollY2;
    public static int animStep3;
    public static int gridHeight;
    public static int flags2;
    public static int frameTimer2;
    public static boolean hasMessage;
    public static int[] statValues = null;
    public static int selectedIndex2;
    public static int animFrame5;
    public static boolean hasPendingCheat;
    public static int flags;
    public static short mapWidth;
    public static int difficulty;
    public static int playerSide;
    public static int countL;
    public static byte[] unitCountPerSide;
    public static int phase;
    public static int[] actionCounts;
    /**
     * Rows of 12 shorts per unit type. Offset 3 is the unit's length in cells, offset 6 equal to 1
     * makes the unit selectable and random-pickable, and offset 0 is passed to getTile for the
     * selected unit.
     */
    public static short[] unitTable;
    public static short[][] attackTable;
    public static int[] isoOffsets;
    public static Sprite[] unitList;
    public static Sprite selectedUnit;
    /**
     * Current camera point. stepCameraToward eases it toward a clamped target each tick, while
     * setCameraTarget snaps it directly.
     */
    public static int animX;
    public static int animY;
    public static int cameraOffsetY;
    public static int viewHeight;
    public static int alignOffset;
    public static int dirtyFlagsB;
    public static boolean cameraMoving;
    public static int lastRandom;
    /**
     * Per side, one byte per cell in row-major order (y * mapWidth2 + x). -1 marks an empty cell,
     * and otherwise the low three bits are what getTerrainCost returns.
     */
    public static byte[][] cellStates2;
    /**
     * Scratch list for pickRandomCell, one packed byte per candidate cell, so coordinates are only
     * kept in their low four bits.
     */
    public static byte[] candidateCells;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int[] cardLengths;
    public static boolean turnStarted;
    public static byte[] cacheBuffer;
    /**
     * bufferN and pathCols hold a recorded path of x and y cells. attackMode replays them at index
     * cardLengths[side] + availableMoves - 1, and pathLength bounds the replay.
     */
    public static byte[] bufferN;
    public static byte[] pathCols;
    public static int pathLength;
    public static boolean attackMode;
    /**
     * Per side, per unit: [0] slot into cellFlags/entityValues, [1] type, [2],[3] first cell, [4]
     * direction into dirX/dirY, [5] a counter (findUnitAt skips records below -3, random picks
     * need it above 0), [8] flag bits.
     */
    public static byte[][][] entityTiles;
    public static byte[][][] entityValues;
    /**
     * Per side, unit slot and cell along the unit: bit 8 marks a newly reached cell, and bit 0x10
     * marks a cell that spreads to its neighbours in collectMoveTargets mode 1.
     */
    public static byte[][][] cellFlags;
    public static int currentSide2;
    public static int selectedSide;
    public static int coinCount;
    public static int commanderLevel;
    public static int availableMoves;
    public static byte[] cardOffsets;
    public static byte[] cachedUnit;
    public static int actionType;
    /**
     * Shared scratch point: it holds the screen position read back after setSpriteOffset, but
     * moveCursorToUnit stores grid coordinates here, and saveCameraForSide saves those.
     */
    public static int cursorX;
    public static int cursorY;
    public static int hintState;
    public static boolean dragging;
    /**
     * Grid cursor. handleMoveInput keeps it inside isInBounds, while replayed paths and queued
     * moves overwrite it without that check.
     */
    public static int cursorX2;
    public static int cursorY2;
    public static boolean canMoveHere;
    /**
     * Target cells chosen by updateUnitActions. The first commanderLevel or candidateCount entries
     * are meaningful.
     */
    public static int[] moveXs;
    public static int[] moveYs;
    public static byte[] pendingBytes;
    public static byte[] selectedCellMoves;
    /**
     * Per-side value, capped at 6 wherever flag 0x100 is set. handleMoveInput requires exactly 6
     * for the key-1 actions.
     */
    public static int[] hpValues;
    public static int goalX;
    public static int goalY;
    public static int animPhase;
    public static int dirtyMask;
    public static int foeY;
    /**
     * lastCursorX and columnIndices form a per-side saved grid point written by saveCameraForSide.
     * A value of -1 in lastCursorX means none is saved, and beginTurn checks for that.
     */
    public static int[] lastCursorX;
    public static int[] columnIndices;
    public static boolean attackHappened;
    public static int effectX;
    public static int effectY;
    public static int fleetSize;
    public static int[][] actors;
    public static int bannerCount;
    public static int animIndex;
    public static byte[][] textRows;
    public static int bestTime;
    public static boolean cancelled;
    public static int candidateCount;
    public static boolean abortRequested;
    public static int highlightIndex;
    /**
     * Direction steps indexed by a record's [4]: 0 is +x, 1 is -y, 2 is -x, 3 is +y.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};
    /**
     * One row per statValues[5] setting. Columns n and n+4 are two key masks for the same
     * direction, in the order +x, -y, -x, +y used by handleMoveInput.
     */
    static final int[][] unitClassMasks = {{64, 4, 16, 256, 8192, 1024, 2048, 4096}, {4, 16, 256, 64, 1024, 2048, 4096, 8192},
            {8, 2, 128, 512, 8192, 1024, 2048, 4096}};
    /**
     * -1 in lastCenterX or lastCenterY means no saved cursor point; applyQueuedMove restores it
     * and then resets both values.
     */
    public static int lastCenterX;
    public static int lastCenterY;
    public static boolean hasQueuedMove;
    public static boolean flagD = false;

    /**
     * Accepts difficulty values 0 through 18 inclusive.
     */
    private static boolean isStageValid() {
        if (difficulty >= 0 && difficulty < 19) {
            return true;
        }
        return false;
    }

    /**
     * Sets flagD before switching state through replaceState(1, true), then releases the level
     * data.
     */
    private static void beginGame() {
        flagD = true;
        replaceState(1, true);
        releaseLevelData();
    }

    /**
     * Input and mode updates run before centering, so a cursor move made this frame already
     * becomes the camera target in the same tick.
     */
    private static void tick() {
        updateByMode();
        centerView();
    }

    // Walks along the unit's cells in its facing direction and returns the index of (x, y), or -1.
    private static int indexOfCell(byte[] cell, int x, int y) {
        // Example: a unit at (2,5) facing direction 3 with length 3 covers (2,5), (2,6) and (2,7),
        // so asking for (2,7) returns 2.
        int cellX = cell[2];
        int cellY = cell[3];
        byte stepX = dirX[cell[4]];
        byte stepY = dirY[cell[4]];
        short length = unitTable[cell[1] * 12 + 3];
        for (int i = 0; i < length; i++) {
            if (x == cellX && y == cellY) {
                return i;
            }
            cellX += stepX;
            cellY += stepY;
        }
        return -1;
    }

    /**
     * Scans the side's first unitCountPerSide records in array order and returns the first that
     * covers (x, y). Records whose [5] is below -3 are ignored.
     */
    private static byte[] findUnitAt(int unit, int x, int y) {
        byte[][] units = entityTiles[unit];
        byte count = unitCountPerSide[unit];
        for (int i = 0; i < count; i++) {
            byte[] candidate;
            if ((candidate = units[i])[5] >= -3 && indexOfCell(candidate, x, y) != -1) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Centers the cursor between the first and last cell of the unit. With a start of (2,5),
     * direction 0 and length 3, the far cell is (4,5), and the result is the midpoint of their two
     * screen points.
     */
    private static void focusOnUnit(int unit, byte[] cell) {
        setSpriteOffset(unit, cell[2], cell[3]);
        int startX = cursorX + 16;
        int startY = cursorY;
        setSpriteOffset(unit, cell[2] + dirX[cell[4]] * (unitTable[cell[1] * 12 + 3] - 1),
                cell[3] + dirY[cell[4]] * (unitTable[cell[1] * 12 + 3] - 1));
        int endX = cursorX + 16;
        int endY = cursorY;
        cursorX = (startX + endX) / 2;
        cursorY = (startY + endY) / 2;
    }

    /**
     * Only one action runs per call: the action keys win first, then key 1, then at most one
     * direction in the fixed order +x, -y, -x, +y. Direction keys are ignored in phase 6.
     */
    private static void handleMoveInput() {
        int dx = 0;
        int dy = 0;
        if (isAnyKeyDown()) {
            if (isKeyDown(393248)) {
                handleActionKey();
                return;
            }
            if (isKeyDown(1)) {
                // Key 1 only acts with flag 0x100 set, flag 0x80 clear and the current side's
                // hpValues at 6. With no action chosen it starts the stage, otherwise (outside
                // phase 10) it loads and sets state 0.
                if ((flags & 0x100) != 0 && (flags & 0x80) == 0 && hpValues[currentSide2] == 6) {
                    if (actionType == -1) {
                        MidiPlayer.startTrack(160);
                        beginStage();
                        if (phase == 9) {
                            nextPhase();
                            return;
                        }
                    } else if (phase != 10) {
                        loadLevel2(null);
                        dragging = true;
                        animIndex = -1;
                        MidiPlayer.startTrack(159);
                        setGameState(0);
                        return;
                    }
                }
            } else if (phase != 6) {
                if (isKeyDown(unitClassMasks[statValues[5]][0] | unitClassMasks[statValues[5]][4])) {
                    MidiPlayer.startTrack(163);
                    dx = 1;
                } else {
                    if (isKeyDown(unitClassMasks[statValues[5]][1] | unitClassMasks[statValues[5]][5])) {
                        MidiPlayer.startTrack(163);
                        int i3 = -1;
                        dy = i3;
                    } else if (isKeyDown(unitClassMasks[statValues[5]][2] | unitClassMasks[statValues[5]][6])) {
                        MidiPlayer.startTrack(163);
                        dx = -1;
                    } else if (isKeyDown(unitClassMasks[statValues[5]][3] | unitClassMasks[statValues[5]][7])) {
                        MidiPlayer.startTrack(163);
                        int i3 = 1;
                        dy = i3;
                    }
                }
                // Runs even when no direction was pressed, so any unhandled key press still
                // refreshes the selection and canMoveHere for the current cell.
                int newX = cursorX2 + dx;
                int newY = cursorY2 + dy;
                if (isInBounds(newX, newY)) {
                    cursorX2 = newX;
                    cursorY2 = newY;
                    if (dx != 0 || dy != 0) {
                        // Tutorial-style progress: phase 0 advances on the first move, and phase 5
                        // advances when the cursor reaches the point saved for the current side.
                        if (phase == 0) {
                            nextPhase();
                        }
                        if (phase == 5 && cursorX2 == lastCursorX[currentSide2] && cursorY2 == columnIndices[currentSide2]) {
                            nextPhase();
                        }
                    }
                    // When highlightIndex is -1 the selection follows the cursor, so moving onto a
                    // unit selects it and moving off clears it.
                    if (highlightIndex == -1) {
                        byte[] cell = findUnitAt(selectedSide, cursorX2, cursorY2);
                        if (scrollX2 == 1 && depth == 65535) {
                            setGameState(0);
                        }
                        if (cell != null) {
                            selectUnit(cell);
                        } else {
                            clearSelection();
                        }
                    }
                    canMoveHere = canReachCell(cursorX2, cursorY2);
                }
            }
        }
    }

    private static void handleSelectMode() {
        advanceMoveTimer();
    }

    /**
     * First restores a saved cursor point and clears the -1 sentinels, then applies a queued
     * toggle at the possibly restored cursor.
     */
    private static void applyQueuedMove() {
        if (lastCenterX != -1 && lastCenterY != -1) {
            cursorX2 = lastCenterX;
            cursorY2 = lastCenterY;
            canMoveHere = canReachCell(cursorX2, cursorY2);
            lastCenterY = -1;
            lastCenterX = -1;
        }
        if (hasQueuedMove) {
            hasQueuedMove = false;
            toggleMoveTarget(cursorX2, cursorY2);
        }
    }

    /**
     * In attackMode the next recorded path step is fed in as a target before normal input runs.
     * cacheBuffer is dropped once the final step is reached, and a pending attack consumes the
     * whole call.
     */
    private static void updateByMode() {
        if (attackMode) {
            int index = cardLengths[currentSide2] + availableMoves - 1;
            if (pathLength > index) {
                attackHappened = true;
                effectX = bufferN[index];
                effectY = pathCols[index];
                cursorX2 = effectX;
                cursorY2 = effectY;
                if (index == pathLength - 1) {
                    cacheBuffer = null;
                }
            }
        }
        if (attackHappened) {
            attackHappened = false;
            toggleMoveTarget(effectX, effectY);
            return;
        }
        // hintState picks the input style: 0 is manual cursor input, 1 is timed selection, and 2
        // is replay of a saved or queued move. Other values do nothing.
        switch (hintState) {
            case 0:
                handleMoveInput();
                return;
            case 1:
                handleSelectMode();
                return;
            case 2:
                applyQueuedMove();
                break;
            default:
                break;
        }
    }

    /**
     * Reselecting the record already in pendingBytes does nothing. Otherwise the old selection is
     * cleared first, and then the type decides whether the new record becomes pendingBytes.
     */
    private static void selectUnit(byte[] unit) {
        if (unit != pendingBytes) {
            clearSelection();
            switch (unit[1]) {
                case 8:
                    // Bit 0 of statValues[21] makes sequence 50 play only on the first selection
                    // of a type-8 unit.
                    if ((statValues[21] & 1) == 0) {
                        beginSequence(50);
                        statValues[21] |= 1;
                    }
                    pendingBytes = unit;
                    return;
                case 9:
                case 10:
                case 11:
                case 12:
                    pendingBytes = unit;
                    return;
                case 19:
                case 20:
                case 21:
                case 22:
                    // For types 19 to 22 in this state the game switches to state 1 and nothing is
                    // selected.
                    if (unit[5] <= 0 && depth == 65535 && scrollX2 != 1 && actionType == -1) {
                        setGameState(1);
                        return;
                    }
                    break;
                default:
                    if (unitTable[unit[1] * 12 + 6] == 1
                            && ((unit[8] & 1) != 0 || (flags & 8) == 0 && ((flags & 0x40) != 0 || selectedSide == currentSide2))) {
                        pendingBytes = unit;
                        selectedCellMoves = getTile(unitTable[pendingBytes[1] * 12 + 0]);
                        // Shift binds looser than minus, so the shift is (1 - currentSide2) << 3.
                        // Side 0 marks 30 << 8 and side 1 marks 30, in both dirtyFlagsB and
                        // alignOffset.
                        alignOffset |= dirtyFlagsB |= 30 << (1 - currentSide2 << 3);
                    }
                    break;
            }
        }
    }

    /**
     * Only marks the dirty bits when something was actually selected, so repeated calls stay
     * cheap.
     */
    private static void clearSelection() {
        if (pendingBytes != null) {
            pendingBytes = null;
            selectedCellMoves = null;
            alignOffset |= dirtyFlagsB |= 30 << (1 - currentSide2 << 3);
        }
    }

    /**
     * Returns the low three bits of the cell state, or -1 for an empty cell. The caller must pass
     * in-bounds coordinates.
     */
    private static int getTerrainCost(int side, int x, int y) {
        byte cell;
        if ((cell = cellStates2[side][y * mapWidth2 + x]) != -1) {
            return cell & 7;
        }
        return -1;
    }

    /**
     * The sign bit of unitFlags[selectedIndex] is masked off, so a flagged entry still selects
     * mode 2 or 3.
     */
    private static void handleActionKey() {
        switch (unitFlags[selectedIndex] & 0x7fffffff) {
            case 2:
                // Mode 2 confirms from phase 2 on, except in phase 3. In phase 2 it also switches
                // to state 5 and advances the phase.
                if (phase >= 2 && phase != 3) {
                    tryConfirmMove();
                    if (phase == 2) {
                        setGameState(5);
                        nextPhase();
                        return;
                    }
                }
                break;
            case 3:
                if (phase >= 6 && phase != 9) {
                    // With scrollX2 equal to 1, types 19 to 22 map to sequences 31 to 34. Other
                    // types, or no unit at the cursor, do nothing.
                    if (scrollX2 == 1) {
                        byte[] cell;
                        if ((cell = findUnitAt(selectedSide, cursorX2, cursorY2)) != null) {
                            int seq;
                            switch (cell[1]) {
                                case 19:
                                    seq = 31;
                                    break;
                                case 20:
                                    seq = 32;
                                    break;
                                case 21:
                                    seq = 33;
                                    break;
                                case 22:
                                    seq = 34;
                                    break;
                                default:
                                    return;
                            }
                            queueAndFlush(seq, 157);
                        }
                        return;
                    }
                    // Viewing the opposing side toggles a target at the cursor. Otherwise the unit
                    // end is recorded only when flag 2 is set or the side to move is the player's.
                    if (selectedSide == 1 - currentSide2) {
                        toggleMoveTarget(cursorX2, cursorY2);
                        return;
                    }
                    if ((flags & 2) == 0 && currentSide2 != playerSide || (unitFlags[selectedIndex] & 0x7fffffff) != 3) {
                        break;
                    }
                    recordUnitEnd();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Snaps the camera point to the screen position of (x, y), with the same +16 x offset used by
     * computeCameraTarget.
     */
    private static void setCameraTarget(int side, int x, int y) {
        setSpriteOffset(side, x, y);
        animX = cursorX + 16;
        animY = cursorY;
    }

    /**
     * Keeps a 120-pixel margin at each horizontal edge. Example: base 0, mapWidth2 10, mapHeight2
     * 8 gives min 120 and max 288 - 120 = 168, so 100 becomes 120. A map narrower than the margins
     * is centered at the midpoint.
     */
    private static int clampCameraX(int unit, int x) {
        int base = isoOffsets[(unit << 1) + 0];
        int min = base + 0 + 120;
        int max = base + 0 + mapHeight2 * 16 + mapWidth2 * 16 - 120;
        int clamped;
        if (max < min) {
            clamped = max + min >> 1;
        } else if (x < min) {
            clamped = min;
        } else {
            if (x <= max) {
                return x;
            }
            clamped = max;
        }
        x = clamped;
        return x;
    }

    /**
     * Works like clampCameraX, but vertically. The bounds depend on half of viewHeight and on
     * cameraOffsetY, and when they cross the result is their midpoint.
     */
    private static int clampCameraY(int unit, int y) {
        int base = isoOffsets[(unit << 1) + 1];
        int min = base - mapWidth2 * 8 - 50 + (viewHeight >> 1) + cameraOffsetY;
        int max = base + mapHeight2 * 8 + 25 - (viewHeight >> 1) + cameraOffsetY;
        int clamped;
        if (max < min) {
            clamped = max + min >> 1;
        } else if (y < min) {
            clamped = min;
        } else {
            if (y <= max) {
                return y;
            }
            clamped = max;
        }
        y = clamped;
        return y;
    }

    /**
     * Reads the screen point of the grid cursor that setSpriteOffset leaves in cursorX/cursorY and
     * applies the +16 x offset. For actionType 4 it shifts further: side 0 loses both offsets, and
     * side 1 moves a net +48 in x and +8 in y.
     */
    private static void computeCameraTarget() {
        setSpriteOffset(selectedSide, cursorX2, cursorY2);
        cursorX += 16;
        cursorY = cursorY;
        if (actionType == 4) {
            int y;
            if (selectedSide == 0) {
                cursorX -= 16;
                y = cursorY - 16;
            } else {
                cursorX += 32;
                y = cursorY + 8;
            }
            cursorY = y;
        }
    }

    private static void centerView() {
        computeCameraTarget();
        // Eases a quarter of the remaining distance per tick toward the clamped target.
        stepCameraToward(1, 4, clampCameraX(selectedSide, cursorX), clampCameraY(selectedSide, cursorY));
    }

    // Moves the camera a fraction of the way to the target; returns true once it is there.
    private static boolean stepCameraToward(int step, int divisor, int targetX, int targetY) {
        // Example with step 1 and divisor 4: dx of 10 moves 2. dx of 3 gives 0 by division, so dx
        // >> 1 adds 1. dx of -1 divides to 0, but the arithmetic shift gives -1, so the camera
        // never stalls short of the target.
        if (animX == targetX && animY == targetY) {
            return true;
        }
        cameraMoving = true;
        int startX = animX;
        int startY = animY;
        int dx = targetX - animX;
        int dy = targetY - animY;
        animX += dx * step / divisor;
        animY += dy * step / divisor;
        if (animX == startX) {
            animX += dx >> 1;
            if (animX == startX) {
                animX += dx;
            }
        }
        if (animY == startY) {
            animY += dy >> 1;
            if (animY == startY) {
                animY += dy;
            }
        }
        return false;
    }

    /**
     * Clears bit 2 of every record's [8] for the side, and with flag 0x100 set caps that side's
     * hpValues at 6.
     */
    private static void resetUnitFlags(int unit) {
        byte count = unitCountPerSide[unit];
        for (int i = 0; i < count; i++) {
            byte[] cell = entityTiles[unit][i];
            byte[] alias = cell;
            cell[8] &= ~2;
            if ((flags & 0x100) != 0) {
                hpValues[unit] += 0;
                if (hpValues[unit] > 6) {
                    hpValues[unit] = 6;
                }
            }
        }
    }

    /**
     * availableMoves and commanderLevel both start at countL, or at the side's cardOffsets entry
     * when countL is 0. Goal, action and cached unit are reset before planMove may run for
     * hintState 1.
     */
    private static void beginTurn() {
        commanderLevel = availableMoves = countL == 0 ? (int) cardOffsets[currentSide2] : countL;
        hintState = getTurnMode();
        goalX = -1;
        goalY = -1;
        actionType = -1;
        cachedUnit = null;
        if (hintState == 1) {
            planMove();
        }
        // The flag test reduces to: flag 2 is clear and the side to move is the player's. The
        // sequence also needs at least 5 cards, no saved point yet, no replay, and 5 marked items.
        if ((flags & 2) == 0 && ((flags & 2) != 0 || currentSide2 == playerSide) && cardLengths[currentSide2] >= 5
                && lastCursorX[currentSide2] == -1 && !attackMode && countMarked(currentSide2, 5) == 5) {
            saveCameraForSide();
            beginSequence(36 + nextRandomAlt(2));
        }
        turnStarted = true;
    }

    /**
     * Handles two one-shot requests, abortRequested and cancelled, for one side. Each fills
     * moveXs/moveYs and commits through recordSideChange, writeFalseFlag and initSideData.
     */
    private static void updateUnitActions(int unit) {
        byte[][] cells = entityTiles[unit];
        byte count = unitCountPerSide[unit];
        if (abortRequested) {
            candidateCount = 0;
            // The pass order matters. Mode 0 collects cells that are already flagged, mode 1 marks
            // their unflagged neighbours with bit 8, and mode 2 promotes every bit-8 cell to 0x10,
            // so the flags grow by one ring per request.
            for (int mode = 0; mode < 3; mode++) {
                for (int j = 0; j < count; j++) {
                    collectMoveTargets(unit, cells[j], mode);
                }
            }
            if (candidateCount > 0) {
                actionType = 10;
                commanderLevel = candidateCount;
                recordSideChange();
                writeFalseFlag();
                initSideData();
                abortRequested = false;
            }
        }
        for (int i = 0; i < count; i++) {
            if ((flags & 0x100) != 0) {
                hpValues[unit] += 0;
                if (hpValues[unit] > 6) {
                    hpValues[unit] = 6;
                }
            }
            // Only the first type-10 record acts, because cancelled is cleared afterwards. Each
            // success uses up one bestTime, and the three targets are retried until canReachCell
            // accepts them.
            if (cancelled && bestTime > 0 && cells[i][1] == 10) {
                cells[i][8] |= 8;
                actionType = 12;
                commanderLevel = 3;
                for (int k = 0; k < commanderLevel; k++) {
                    int x;
                    int y;
                    do {
                        x = nextRandom(mapWidth2);
                        y = nextRandom(mapHeight2);
                    } while (!canReachCell(x, y));
                    moveXs[k] = x;
                    moveYs[k] = y;
                }
                recordSideChange();
                writeFalseFlag();
                initSideData();
                writeTrueFlag();
                bestTime--;
                cancelled = false;
            }
        }
    }

    /**
     * Visits each cell along the unit. Only cells carrying bit 8 or 0x10 count, and the mode
     * decides whether a cell is collected, spreads to its neighbours, or gets promoted.
     */
    private static void collectMoveTargets(int unit, byte[] cell, int mode) {
        short length = unitTable[cell[1] * 12 + 3];
        for (int i = 0; i < length; i++) {
            if ((cellFlags[unit][cell[0]][i] & 8) != 0 || (cellFlags[unit][cell[0]][i] & 0x10) != 0) {
                if (mode == 0) {
                    int x = cell[2] + dirX[cell[4]] * i;
                    int y = cell[3] + dirY[cell[4]] * i;
                    if (canReachCell(x, y)) {
                        moveXs[candidateCount] = x;
                        moveYs[candidateCount] = y;
                        candidateCount++;
                    }
                } else if (mode == 1 && (cellFlags[unit][cell[0]][i] & 0x10) != 0) {
                    // Spreading requires the record's [5] to be above zero.
                    if (cell[5] > 0) {
                        int x = cell[2] + dirX[cell[4]] * i;
                        int y = cell[3] + dirY[cell[4]] * i;
                        markReachableCell(unit, x - 1, y);
                        markReachableCell(unit, x + 1, y);
                        markReachableCell(unit, x, y - 1);
                        markReachableCell(unit, x, y + 1);
                    }
                } else if (mode == 2 && (cellFlags[unit][cell[0]][i] & 8) != 0) {
                    cellFlags[unit][cell[0]][i] |= 0x10;
                }
            }
        }
    }

    /**
     * The bounds check comes before canReachCell and findUnitAt. Bit 8 is only added to cells with
     * neither flag, so marking the same cell twice changes nothing. The covering record is
     * returned, or null if there is none.
     */
    private static byte[] markReachableCell(int unit, int x, int y) {
        if (x >= 0 && x < mapWidth2 && y >= 0 && y < mapHeight2 && canReachCell(x, y)) {
            byte[] cell;
            if ((cell = findUnitAt(unit, x, y)) != null) {
                int index = indexOfCell(cell, x, y);
                if ((cellFlags[unit][cell[0]][index] & 8) == 0 && (cellFlags[unit][cell[0]][index] & 0x10) == 0) {
                    cellFlags[unit][cell[0]][index] |= 8;
                }
            }
            return cell;
        }
        return null;
    }

    private static byte[] pickRandomUnit(int side) {
        return pickRandomUnitFiltered(side, false);
    }

    /**
     * Two passes share one test: [5] above zero, selectable in unitTable, and with requireFlag
     * also bit 0 in [8]. The first pass counts, and the second counts down from the random value r
     * and returns the (r+1)th eligible record.
     */
    private static byte[] pickRandomUnitFiltered(int side, boolean requireFlag) {
        Object none = null;
        int pick = 0;
        int found = 0;
        for (int i = 0; i < unitCountPerSide[side]; i++) {
            byte[] cell;
            byte hp;
            if ((hp = (cell = entityTiles[side][i])[5]) > 0 && unitTable[cell[1] * 12 + 6] == 1 && (!requireFlag || (cell[8] & 1) != 0)) {
                found++;
            }
        }
        if (found > 0) {
            int remaining = nextRandom(found);
            for (int i = 0; i < unitCountPerSide[side]; i++) {
                byte[] cell;
                byte hp;
                if ((hp = (cell = entityTiles[side][i])[5]) > 0 && unitTable[cell[1] * 12 + 6] == 1 && (!requireFlag || (cell[8] & 1) != 0)) {
                    int current = remaining;
                    remaining = current - 1;
                    if (current == 0) {
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Treats the record's [5] as the number of cells with a positive entityValues entry and
     * returns the one picked at random. It returns -1 if fewer such cells are found.
     */
    private static int pickRandomReachableIndex(int unit, byte[] cell) {
        int remaining = nextRandom(cell[5]);
        short length = unitTable[cell[1] * 12 + 3];
        for (int i = 0; i < length; i++) {
            if (entityValues[unit][cell[0]][i] > 0) {
                int current = remaining;
                remaining = current - 1;
                if (current == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Leaves cursorX/cursorY unchanged when no unit is eligible. Otherwise they receive grid
     * coordinates, not screen pixels.
     */
    private static void moveCursorToUnit(int side) {
        byte[] cell;
        if ((cell = pickRandomUnit(side)) == null) {
            return;
        }
        int index = pickRandomReachableIndex(side, cell);
        cursorX = cell[2] + dirX[cell[4]] * index;
        cursorY = cell[3] + dirY[cell[4]] * index;
    }

    /**
     * Collects reachable cells where getSpriteFrame is at most 0, scanning x as the outer loop.
     * With no candidates it falls back to selectRandomUnit and leaves goalX/goalY as they were.
     */
    private static void pickRandomCell(int unit) {
        int found = 0;
        for (int x = 0; x < mapWidth2; x++) {
            for (int y = 0; y < mapHeight2; y++) {
                if (canReachCell(x, y) && getSpriteFrame(unit, x, y) <= 0) {
                    // x and y packed into one byte, four bits each
                    candidateCells[found++] = (byte) ((x & 0xf) << 4 | y & 0xf);
                }
            }
        }
        if (found > 0) {
            int pick = nextRandom(found);
            // Masking after the shift undoes sign extension. x = 9, y = 2 packs to 0x92, which is
            // a negative byte, and >> 4 & 0xf still gives 9.
            goalX = candidateCells[pick] >> 4 & 0xf;
            goalY = candidateCells[pick] & 0xf;
            return;
        }
        selectRandomUnit();
    }

    /**
     * Saves a random opposing unit's cell as this side's target point, which handleMoveInput
     * compares in phase 5.
     */
    private static void saveCameraForSide() {
        moveCursorToUnit(1 - currentSide2);
        lastCursorX[currentSide2] = cursorX;
        columnIndices[currentSide2] = cursorY;
    }

    /**
     * Passes the message number through as the sequence, with -1 as the second argument where
     * handleActionKey passes 157.
     */
    private static void showMessage(int message) {
        queueAndFlush(0 + message, -1);
    }
}
