/*
 * Runs the turn-to-turn flow and the short board animations of a two-side grid game, with all
 * state held in static fields. The record methods append side bytes or a count and coordinates to
 * the shared buffer at the cursor level, then push a state. The handlers take an act code and read
 * their record back from savedValues[selectedIndex]: 5 sets up from the record, 2 steps one frame
 * and pops the state when done, 3 renders, and 4 tidies up. Each row of effects holds one unit's
 * animation. animateUnit advances a row with phase bit 1 and draws it in two separate passes with
 * bits 2 and 4.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all methods share one game instance and pass data through these fields
 * rather than through parameters or return values.
 */
public final class MainCanvas extends Canvas implements Runnable {
    static char[] textChars;
    static char[] nameChars;
    static char[] titleChars;
    static char[] messageChars;
    static char[] labelChars;
    static char[] hintChars;
    static int queuedState = -1;
    public static GameApp app;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int frameCount;
    public static int screenId;
    public static int selectedIndex;
    public static int[] unitFlags;
    public static int[] savedValues;
    /**
     * The shared record buffer; level is its read/write cursor, which the methods below advance by
     * 4 for each int and by 1 for each byte.
     */
    public static byte[] buffer;
    public static int level;
    public static int stateCounter;
    public static short[] tileTable;
    public static boolean paused;
    public static byte gameMode;
    public static boolean needsRepaint;
    public static boolean keysLocked;
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    public static int[] statValues = null;
    public static int keyState;
    public static int keyPressed;
    public static int lastKey = -1;
    public static int repeatKey = -1;
    public static int flags;
    public static int optionsMask;
    public static int soundVolume;
    public static int menuCursor;
    public static int menuTop;
    public static int playerSide;
    public static int altIndex;
    public static int awayColor;
    public static int levelNumber;
    public static int stageCount;
    public static int difficulty;
    public static byte[][] levelData;
    static int initialSide = ((NBCO.MainCanvas) null).playerSide;
    static int loadStep = 0;
    public static int loadProgress;
    public static int[] queuedEvents;
    public static short[] unitTable;
    public static int selectedUnitIndex;
    public static ArrowButton activeSprite;
    public static ArrowButton[] unitSprites;
    public static ArrowButton cursorSprite;
    public static ArrowButton[] arrowSprites;
    public static ArrowButton markerSprite;
    public static int effectCount;
    public static int animX;
    public static int animY;
    public static int alignOffset;
    public static int dirtyFlagsB;
    public static boolean cameraMoving;
    public static byte[][] cellStates2;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int[] cardLengths;
    public static boolean isRestored;
    public static byte[] savedGridAlt;
    public static boolean exitRequested2;
    public static int pathLength;
    public static boolean inputLocked;
    public static int currentSide2;
    public static int selectedSide;
    public static int nextSide;
    public static int coinCount;
    public static int commanderLevel;
    public static byte[] cardOffsets;
    public static byte[] cachedUnit;
    public static int actionType;
    public static int cursorX;
    public static int cursorY;
    public static int cursorX2;
    public static int cursorY2;
    public static int animStep;
    public static int savedCursorX;
    public static int savedCursorY;
    public static int[] moveXs;
    public static int[] moveYs;
    public static byte[] attackMap;
    public static int[] hpValues;
    public static int turnCount;
    public static int roundCount;
    public static int timeLeft;
    public static int timeLimit;
    public static int bonusPoints;
    public static int comboCount;
    public static boolean inputPending;
    public static int winnerSide;
    public static int resultCode;
    public static int stageIndex;
    public static int menuState;
    public static int animIndex;
    public static int moveCount2;
    public static int walkCount;
    public static int startX;
    public static int startY;
    public static int actionSide;
    public static int activeSide;
    public static int unitTotal;
    // Per effect: [0,1] start, [2,3] target, [4,5] current position, [6] height, [7] type, [8] frame
    public static int[][] effects;
    public static int targetCellX;
    public static int targetCellY;
    public static int startDirection;
    public static int targetDirection;
    public static int searchStep;
    public static int searchDelta;
    public static int searchCount;
    public static int searchIndex;
    public static int[] aimDirections;
    public static ArrowButton[] particleSprites;
    /**
     * The four unit steps for direction indexes 0 to 3: +x, -y, -x, +y. aimDirections values index
     * these tables and wrap from 3 back to 0.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};

    /**
     * Resets every cell of the current side whose mark has low three bits equal to 4 to -1 and
     * re-highlights that cell for selectedSide with 7. Marks are stored row-major, so cell (x, y)
     * is at y * mapWidth2 + x.
     */
    private static void clearMarkers() {
        int x, y;

        byte[] marks = cellStates2[currentSide2];

        for (y = 0; y < mapHeight2; y++) {
            for (x = 0; x < mapWidth2; x++) {
                int idx = y * mapWidth2 + x;

                // Only the low three bits are compared, so marks such as 4 and 12 are both
                // cleared.
                if ((marks[idx] & 7) == 4) {
                    marks[idx] = -1;
                    highlightTile(selectedSide, x, y, 7);
                }
            }
        }
    }

    /**
     * Ends an action. For actionType 3 it moves the cursor to the far row, and unless actionType
     * is -1 it zeroes the current side's hp slot. It then pushes state 7 through initSideData.
     * After that it either applies the cached unit and returns to the menu, or, when actionType is
     * -1, records a camera move.
     */
    private static void finishTurn() {
        boolean isAnimEnd = (actionType == 3);

        int lastRow = mapHeight2 - 1;

        // Side 0 targets the last row and side 1 targets row 0. For example, with mapHeight2 10,
        // side 0 sets both cursorY2 and moveYs[0] to 9.
        if (isAnimEnd) {
            int target = (currentSide2 == 0) ? lastRow : 0;
            cursorY2 = target;
            moveYs[0] = target;
        }

        if (actionType != -1) {
            hpValues[currentSide2] = 0;
        }

        writeFalseFlag();
        initSideData();

        if (actionType != -1) {
            // Flag bit 2 or the current side being the player side allows the direct menu path,
            // but only while flag bit 8 is clear. If this fails and actionType is not -1, the
            // method ends with nothing more than the pushed state.
            if (((flags & 2) != 0 || currentSide2 == playerSide) && (flags & 8) == 0) {
                applyUnit(currentSide2, cachedUnit, 0);
                showMainMenu();
                return;
            }
        } else {
            prepareMove();
        }
    }

    /**
     * Resets animStep, puts the camera target in cursorX/cursorY (computeCameraTarget for
     * actionType 4, otherwise the centre of the affected units) and records a camera move with
     * writeCoordinates.
     */
    private static void prepareMove() {
        animStep = 0;

        if (actionType == 4) {
            computeCameraTarget();
        }
        else {
            centerOnUnits();
        }

        // The int written first is read back by handleMoveStep as its frame count, so the move
        // lasts the sprite's frame count plus 2 frames.
        int zIndex = activeSprite.getFrameCount(2);
        writeCoordinates(zIndex + 2, cursorX, cursorY);
    }

    /**
     * State handler for a side change. On act 5 it reads an active-side byte and then an
     * action-side byte. On act 2 it slides the camera to the active side's cursor, and on act 4 it
     * hands the turn over or keeps it, then reselects the unit under the cursor.
     */
    private static void handleAction2(int act) {
        if (act == 2) {
            // When the active side is not the one being shown, its cursor is the one parked in
            // savedCursorX/Y, because swapPlayerSide keeps the other side's cursor there.
            int x = (activeSide != selectedSide) ? savedCursorX : cursorX2;
            int y = (activeSide != selectedSide) ? savedCursorY : cursorY2;
            setSpriteOffset(activeSide, x, y);
            // Calculate absolute screen position of the sprite including camera offset
            int target_x = clampCameraX(activeSide, cursorX + 16);
            int target_y = clampCameraY(activeSide, cursorY);

            // Linear interpolation: move from start to target over 12 frames
            animX = startX + (walkCount * (target_x - startX) / 12);
            animY = startY + (walkCount * (target_y - startY) / 12);
            cameraMoving = true;

            // The walk ends after 12 steps, or earlier once both coordinates already equal the
            // target. Only then does selectedSide switch to activeSide.
            if (++walkCount >= 12 || (animX == target_x && animY == target_y)) {
                if (selectedSide != activeSide) {
                    selectedSide = activeSide;
                }
                popState();
            }
            return;
        }
        if (act == 3) {
            renderFrame();
            return;
        }

        // The two bytes match what recordSideSwap, recordSideChange and recordUnitEnd write. An
        // action side of -1 means the turn does not pass.
        if (act == 5) {
            level = savedValues[selectedIndex];
            activeSide = (byte) readPackedByte(buffer, level);
            level++;
            actionSide = (byte) readPackedByte(buffer, level);
            level++;
            // In flag-8 mode with an exit pending, the saved grid is restored and the record is
            // overridden: the action side becomes the opponent of the current side, and the active
            // side becomes the current side.
            if ((flags & 8) != 0 && exitRequested2) {
                deserializeSaveState(savedGridAlt);
                actionSide = 1 - currentSide2;
                activeSide = 1 - actionSide;
                clearEffects();
                markViewDirty();
                savedGridAlt = null;
                exitRequested2 = false;
            }

            // The camera's present position becomes the start point of the 12-frame walk run by
            // act 2.
            setGameState(0);
            startX = animX;
            startY = animY;
            walkCount = 0;
            if (actionSide != -1) {
                actionType = -1;

                // While coins remain, a turn that would pass to nextSide goes to the other side
                // instead, and each such side change uses one coin. With no coins left, a
                // different action side cancels nextSide.
                if (coinCount > 0) {
                    if (actionSide == nextSide) {
                        actionSide = 1 - actionSide;
                        activeSide = 1 - activeSide;
                    }
                    coinCount--;
                } else if (nextSide != -1 && actionSide != nextSide) {
                    nextSide = -1;
                }
            }

            // The achievement check runs only when the current side has card entries and the other
            // side's card offset is non-zero. The queued message 63 fires once, after both card
            // counts reach zero in a restored game, because isRestored is then cleared.
            int inactiveSideCount = cardLengths[currentSide2];
            if (inactiveSideCount > 0) {
                if (cardOffsets[1 - currentSide2] != 0) {
                    boolean gameEnded = checkAchievements(true) && statValues[4] == 1;

                    if (gameEnded) {
                        MidiPlayer.startTrack(157);
                    }
                    sendPendingAck();
                }
            }
            else if (cardLengths[0] == 0 && cardLengths[1] == 0 && isRestored) {
                queueAndFlush(63, -1);
                isRestored = false;
            }

            flushQueue();
            // 65535 sets all low 16 bits of both masks.
            dirtyFlagsB = 65535;
            alignOffset = 65535;
            return;
        }

        // If the action side is the current side, the same side begins another turn. Otherwise
        // control swaps sides, and in flag-8 mode the input flags and path are reset and
        // side-specific messages are queued.
        if (act == 4) {
            if (actionSide != -1) {
                if (actionSide == currentSide2) {
                    beginTurn();
                    boolean timedOut = checkAchievements(true) && statValues[4] == 1;
                    if (timedOut) MidiPlayer.startTrack(157);
                    sendPendingAck();
                } else {
                    swapPlayerSide();
                    if ((flags & 8) != 0) {
                        inputLocked = false;
                        inputPending = false;
                        exitRequested2 = false;
                        pathLength = 0;

                        if (statValues[3] == 0) {
                            queueAndFlush(currentSide2 == 1 ? 39 : 40, -1);
                        } else {
                            animIndex = -1;
                        }

                        queueAndFlush(
                            currentSide2 == 0 ? 41 : 42,
                            -1
                        );

                        markViewDirty();
                    }
                }
            }

            // Cleanup runs even when actionSide is -1. It also sets actionSide back to -1, so each
            // side change needs a fresh record.
            clearActiveUnits(1 - currentSide2);
            attackMap = null;

            byte[] unit;
            // The selection always follows whatever unit of selectedSide stands under the cursor
            // after the change, or is cleared when the cell is empty.
            if ((unit = findUnitAt(selectedSide, cursorX2, cursorY2)) != null) {
                selectUnit(unit);
            } else {
                clearSelection();
            }
            dirtyFlagsB = 65535;
            alignOffset = 65535;
            walkCount = 0;
            actionSide = -1;
        }
    }

    /**
     * Makes actionSide current and exchanges the live cursor with the parked one, so each side
     * resumes where it left its own cursor, then begins that side's turn.
     */
    private static void swapPlayerSide() {
    	currentSide2 = actionSide;
        // Swap the cursor positions of the two sides
        int tmpX = savedCursorX;
        int tmpY = savedCursorY;
        savedCursorX = cursorX2;
        savedCursorY = cursorY2;
        cursorX2 = tmpX;
        cursorY2 = tmpY;
        // Fall back to the map centre when the cursor is off the map
        if (!isInBounds(cursorX2, cursorY2)) {
            // An off-map cursor is moved to the map centre. For example, a 9 by 7 map gives cell
            // (4, 3).
            cursorX2 = mapWidth2 >> 1;
            cursorY2 = mapHeight2 >> 1;
        }
        alignOffset |= 65535;
        beginTurn();
    }

    /**
     * Appends an active-side byte and an action-side byte, then pushes state 5. The action side is
     * always the opponent. The active side is the opponent when flag bit 128 is set, after
     * beginStage, and the current side otherwise.
     */
    private static void recordSideSwap() {
        int other = 1 - currentSide2;
        if ((flags & 128) != 0) {
            beginStage();
            (buffer)[(level)++] = ((byte) (other));
        } else {
            (buffer)[(level)++] = ((byte) (1 - other));
        }
        (buffer)[(level)++] = ((byte) (other));
        pushState(5);
    }

    /**
     * Records the opponent of selectedSide as the active side and -1 as the action side.
     * handleAction2 therefore neither begins a turn nor swaps sides for this record.
     */
    private static void recordUnitEnd() {
        (buffer)[(level)++] = ((byte)(1 - selectedSide));
        (buffer)[(level)++] = -1;
        pushState(5);
    }

    /**
     * Like recordSideSwap, but the action side is the current side, so handleAction2's act 4 calls
     * beginTurn instead of swapping.
     */
    private static void recordSideChange() {
        if ((flags & 128) != 0) {
            beginStage();
            (buffer)[(level)++] = ((byte)(currentSide2));
        } else {
            (buffer)[(level)++] = ((byte)(1 - currentSide2));
        }
        (buffer)[(level)++] = ((byte)(currentSide2));
        pushState(5);
    }

    /**
     * State handler for a recorded camera move. Act 5 reads the frame count, and each act 2 steps
     * the camera toward the recorded, already clamped, destination until the count runs out. A
     * pending exit ends the move at once.
     */
    private static void handleMoveStep(int act) {
        if (act == 2) {
            if (exitRequested2) {
                popState();
                return;
            }

            // The cursor is reset to the record start on every frame, so the same destination is
            // re-read each time instead of walking through the buffer.
            level = savedValues[selectedIndex];

            // Skips the count int to reach the x and y ints that writeCoordinates stored after it.
            level += 4;
            int anim_x = readInt2((buffer), (level));
            level += 4;
            int anim_y = readInt2((buffer), (level));
            level += 4;

            stepCameraToward(1, 4, anim_x, anim_y);

            // The count is decremented before it is tested, so a count of 0 or 1 still takes
            // exactly one step.
            if (--moveCount2 <= 0) {
                popState();
            }
            return;
        }

        if (act == 3) {
            renderFrame();
            return;
        }

        if (act == 5) {
            setGameState(0);

            level = savedValues[selectedIndex];
            moveCount2 = readInt2((buffer), (level));
            level += 4;
        }
    }

    /**
     * Records a camera move to the selected side's cursor cell, using the same +16 horizontal
     * offset the other camera targets use.
     */
    private static void recordCommand(int command) {
        setSpriteOffset(selectedSide, cursorX2, cursorY2);

        writeCoordinates(command, cursorX + 16, cursorY);
    }

    /**
     * Writes a 12-byte record (the value, then clamped x and y, each as a 4-byte int) and pushes
     * state 4. Clamping here means handleMoveStep needs no limits of its own.
     */
    private static void writeCoordinates(int value, int x, int y) {
        writeInt(buffer, (level), value);
        level += 4;

        int destX = clampCameraX(selectedSide,x);
        int destY = clampCameraY(selectedSide,y);

        writeInt(buffer, (level), destX);
        level += 4;
        writeInt(buffer, (level), destY);
        level += 4;
        pushState(4);
    }

    /**
     * State handler for an action's unit effects. Act 5 fills one effects row per affected cell,
     * each act 2 animates every row and follows the units with the camera, and the state pops on a
     * frame where every row has marked itself finished with -1.
     */
    private static void handleUnitUpdates(int act) {
        int n;

        if (act == 2) {
            if (exitRequested2) {
                popState();
                return;
            }

            boolean animInProgress = false;

            // animateUnit runs before the post-increment, so an effect that sets its counter to -1
            // during the update reads as -1 here and no longer counts as in progress.
            for (n = 0; n < unitTotal; n++) {
                animateUnit(n, 1);
                if (effects[n][8]++ > -1) {
                    animInProgress = true;
                }
            }

            if (actionType == 4) {
                computeCameraTarget();
            } else {
                centerOnUnits();
            }

            int targetX = cursorX;
            int targetY = cursorY;
            stepCameraToward(1, 8,
                clampCameraX(selectedSide, targetX),
                clampCameraY(selectedSide, targetY)
            );

            if (!animInProgress) {
                popState();
            }
            return;
        }
        if (act == 3) {
            renderFrame();
            return;
        }

        if (act == 5) {
            setGameState(0);

            level = savedValues[selectedIndex];
            // Normally commanderLevel cells from moveXs/moveYs are affected. Action type 4 instead
            // uses the first cell and the cell to its right.
            unitTotal = commanderLevel;

            // With action type 4 exactly two neighbouring units are affected
            if (actionType == 4) {
                unitTotal = 2;
                for (n = 0; n < unitTotal; n++) {
                    moveXs[n] = moveXs[0] + n;
                    moveYs[n] = moveYs[0];
                }
            }

            // Effects enter from a fixed offset on the side facing the current player. For
            // example, with side 1 and a target at cursorX 100, the start x is 100 - 300 = -200.
            int dir = (currentSide2 == 0) ? 1 : (-1);

            for (n = 0; n < unitTotal; n++) {

                setSpriteOffset(1 - currentSide2, moveXs[n], moveYs[n]);

                int[] eff = effects[n];
                eff[0] = cursorX + dir * 300;
                eff[1] = cursorY + dir * 150;
                eff[4] = eff[0];
                eff[5] = eff[1];
                eff[2] = cursorX;
                eff[3] = cursorY;

                // The effect type also decides the starting value of the frame counter. Each
                // animation checks its own end frame against that value, so a type starting at 27
                // and ending after 30 runs only a few frames.
                eff[7] = mapActionToType();
                switch (eff[7]) {
                    case 0:
                        eff[8] = 27;
                        break;

                    case 1: case 10:
                        eff[8] = 0;
                        break;

                    case 2:
                        eff[8] = 40;
                        aimDirections[n] = 0;
                        break;

                    // Type 3 starts and stays on its target and seeds the search fields with a
                    // random start direction, which stepEffect uses.
                    case 3:
                        eff[0] = eff[2];
                        eff[1] = eff[3];
                        eff[4] = eff[0];
                        eff[5] = eff[1];
                        eff[8] = 5;
                        targetCellX = moveXs[n];
                        targetCellY = moveYs[n];
                        targetDirection = nextRandom(4);
                        startDirection = targetDirection;
                        searchStep = 2;
                        searchDelta = 1;
                        searchCount = 0;
                        searchIndex = 0;
                        break;

                    default:
                        eff[8] = 20;
                        break;
                }

                // For types 4 and 8 the real target row is found by scanning the target column
                // from the current side's end. The scan stops at the first cell holding a
                // qualifying opposing unit, or at scanEnd.
                if (eff[7] == 8 || eff[7] == 4) {
                    // Scan the column towards the own side until a blocking cell is found
                    int scanStart = -1, scanEnd = -1, step = -1;

                    switch (eff[7]) {
                        case 4:
                            if (currentSide2 == 0) {
                                scanStart = mapHeight2 - 1;
                                scanEnd = -1;
                                step = -1;
                            } else {
                                scanStart = 0;
                                scanEnd = mapHeight2;
                                step = 1;
                            }
                            break;
                        // Type 8 scans at most four rows toward its own row. For example, with
                        // moveYs[n] = 2, side 0 and mapHeight2 10, the scan runs from row 6 down
                        // to row 2.
                        case 8:
                            scanEnd = moveYs[n];
                            if (currentSide2 == 0) {
                                step = -1;
                                scanStart = scanEnd + 4;
                                if (scanStart > mapHeight2 - 1) scanStart = mapHeight2 - 1;
                            } else {
                                step = 1;
                                scanStart = scanEnd - 4;
                                if (scanStart < 0) scanStart = 0;
                            }
                            break;
                        default:
                            break;
                    }

                    // An opposing unit stops the scan when its unitTable entry at offset 7 of its
                    // 12-short row is not 1, or when canReachCell allows that cell.
                    int k = scanStart;
                    while (true) {
                        byte[] unit;
                        if (k == scanEnd
                                || (unit = findUnitAt(1 - currentSide2, moveXs[n], k)) != null
                                        && (unitTable[unit[1] * 12 + 7] != 1 || canReachCell(moveXs[n], k))
                                || cellStates2[currentSide2][k * mapWidth2 + moveXs[n]] == 1 && unit[5] > 0) {
                            break;
                        }
                        k += step;
                    }
                    // The effect is retargeted to the row where the scan stopped, and its start
                    // point is rebuilt from the new target with the same offset.
                    setSpriteOffset(1 - currentSide2, moveXs[n], k);

                    eff[0] = cursorX + dir * 300;
                    eff[1] = cursorY + dir * 150;
                    eff[4] = eff[0];
                    eff[5] = eff[1];
                    eff[2] = cursorX;
                    eff[3] = cursorY;
                }
            }

            int soundTrack = -1;

            // Only actionTypes -1 and 0 play a track. Every other type leaves setup here without
            // sound.
            if (actionType == -1) {
                soundTrack = 162;
            }else
            if (actionType == 0){
                soundTrack = 167;
            }
            else return;

            MidiPlayer.startTrack(soundTrack);
            return;
        }

        // Leaving the state empties the effect list, so a later act 2 loops over no rows.
        if (act == 4) {
            unitTotal = 0;
        }
    }

    /**
     * Chooses a random unit for the current side only when none is cached, so a unit picked
     * earlier in the turn is kept, then pushes state 7.
     */
    private static void initSideData() {
        if (cachedUnit == null) {
            cachedUnit = pickRandomUnit(currentSide2);
        }
        pushState(7);
    }

    /**
     * Sets the camera target to the mean screen position of the affected opposing cells, because
     * setSpriteOffset leaves each cell's position in cursorX/cursorY. commanderLevel must be
     * positive, or the integer division throws.
     */
    private static void centerOnUnits() {
        int sumX = 0;
        int sumY = 0;

        for (int n = 0; n < commanderLevel; n++) {
            setSpriteOffset(1 - currentSide2, moveXs[n], moveYs[n]);
            sumX += cursorX;
            sumY += cursorY;
        }

        // For example, cells at x 32 and 64 give (96 / 2) + 16 = 64. The y value is the plain
        // mean.
        cursorX = (sumX / commanderLevel) + 16;
        cursorY = sumY / commanderLevel;
    }

    /**
     * Translates actionType into the effect type that animateUnit dispatches on. Unlisted action
     * types fall back to type 0.
     */
    private static int mapActionToType() {
        switch(actionType) {
            case 0: return 6;
            case 1: return 7;
            case 2: return 9;
            case 3: return 4;
            case 4: return 8;
            case 5: return 3;
            case 6: return 2;
            case 7: return 1;
            case 10: return 10;
            case 12: return 11;
            default: return 0;
        }
    }

    /**
     * The phase bits pass through unchanged. Effect types with no case, such as 5, neither move
     * nor draw.
     */
    private static void animateUnit(int n, int phase) {
        switch (effects[n][7]) {
            case 0: animateSlide(n, phase); return;
            case 1: animateBlink(n, phase); return;
            case 2: animateDrop(n, phase); return;
            case 3: stepEffect(n, phase); return;
            case 4: animateRise(n, phase); return;
            case 6: animateLaunch(n, phase); return;
            case 7: drawMissile(n, phase); return;
            case 8: animateFade(n, phase); return;
            case 9: drawBanner(n, phase); return;
            case 10: drawFlash(n, phase); return;
            case 11: drawExplosion(n, phase); break;
            default: break;
        }
    }

    /**
     * Snaps the effect's drawn point to a 32 by 16 grid and marks the 2 by 2 block of cells
     * starting there.
     */
    private static void drawUnitOverlay(int n) {
        // For example, an x of 70 snaps to 64. The row uses the y position minus the height minus
        // 8, so raised effects mark the cells under their drawn image.
        int visibleCol = effects[n][4] / 32 * 32;
        int visibleRow = (effects[n][5] - effects[n][6] - 8) / 16 * 16;

        drawPointer(graphics, visibleCol, visibleRow, true);
        drawPointer(graphics, visibleCol + 32, visibleRow, true);
        drawPointer(graphics, visibleCol, visibleRow + 16, true);
        drawPointer(graphics, visibleCol + 32, visibleRow + 16, true);
    }

    /**
     * The effect flies in along a straight line over 30 frames while dropping from height 1000,
     * and leaves a trail of three particles per frame once it is low enough to draw.
     */
    private static void animateSlide(int n, int phase) {
        int[] beamEffect = effects[n];

        if ((phase & 1) != 0) {
            beamEffect[4] = beamEffect[0] + ((beamEffect[2] - beamEffect[0]) * beamEffect[8] / 30);
            beamEffect[5] = beamEffect[1] + ((beamEffect[3] - beamEffect[1]) * beamEffect[8] / 30);

            // The height falls by 33 per frame: frame 27 gives 109, frame 28 gives 76 and frame 30
            // gives 10. The effect finishes at frame 31.
            beamEffect[6] = 1000 - (beamEffect[8] * 33);

            if (beamEffect[8] > 30) {
                beamEffect[8] = -1;
            }
        }

        // With a height limit of 80, the screen-space pass draws only from frame 28 on, one frame
        // after the setup's start at 27.
        if (((phase & 2) != 0) && (beamEffect[6] <= 80)) {
            int facingFlag = (beamEffect[0] > beamEffect[2]) ? 0 : 1;

            drawSpriteScreen(arrowSprites[0], facingFlag, 0, beamEffect[4], beamEffect[5] - beamEffect[6]);

            // Trailing particles behind the falling sprite
            for (int i = 0; i < 3; i++) {
                // Each particle sits one third of a frame's travel further back along the path and
                // 11 units higher than the one before it.
                int offsetX = -((beamEffect[2] - beamEffect[0]) / 30 / 3) * i;
                int offsetY = -((beamEffect[3] - beamEffect[1]) / 30 / 3) * i;

                // Shift binds more loosely than addition, so each whole sum, including the
                // facing-dependent x offset, is converted to 8-bit fixed point.
                addEffect(beamEffect[4] + offsetX + (facingFlag == 0 ? 22 : 10) << 8, beamEffect[5] + offsetY << 8,
                        beamEffect[6] + 11 * i + 20 << 8, nextRandomAlt(256) - 128, nextRandomAlt(256) - 128,
                        nextRandomAlt(256) - 128, particleSprites[4].getFrameCount(3) - 1, 4, 3, -1, 0);
            }
        }

        if ((phase & 4) != 0) {
            int facingFlag = (beamEffect[0] > beamEffect[2]) ? 2 : 3;
            setScreenOffset(beamEffect[4], beamEffect[5]);
            drawSprite(arrowSprites[0], facingFlag, cursorX, cursorY);
        }
    }

    /**
     * Moves the effect straight toward the target over 35 frames at ground height. It draws only
     * in the bit-4 pass, and adds the cell overlay when the unit flag value is 7.
     */
    private static void animateRise(int n, int phase) {
        int[] ankhEffect = effects[n];

        if ((phase & 1) != 0) {
            ankhEffect[4] = ankhEffect[0] + ((ankhEffect[2] - ankhEffect[0]) * ankhEffect[8] / 35);
            ankhEffect[5] = ankhEffect[1] + ((ankhEffect[3] - ankhEffect[1]) * ankhEffect[8] / 35);

            ankhEffect[6] = 0;
            if (ankhEffect[8] > 35) ankhEffect[8] = -1;
        }

        if ((phase & 4) != 0) {
            int facingFlag = (ankhEffect[0] > ankhEffect[2]) ? 0 : 1;

            drawSpriteScreen(arrowSprites[4], facingFlag, 0, ankhEffect[4], ankhEffect[5] - ankhEffect[6]);

            // The mask drops only the sign bit, so a flag value of 7 with the top bit set still
            // shows the overlay.
            if ((unitFlags[selectedIndex] & 0x7FFFFFFF) == 7) {
                drawUnitOverlay(n);
            }
        }

    }

    /**
     * This effect draws nothing itself. Once its counter starts moving it, it spawns one
     * projectile that carries the whole flight, then finishes after frame 30.
     */
    private static void animateLaunch(int n, int phase) {
        int[] blinkEffect = effects[n];

        if ((phase & 1) != 0) {
            // The setup leaves the current x equal to the start x, and the 300-unit start offset
            // moves it away on the first update, so the projectile is spawned once.
            if (blinkEffect[4] == blinkEffect[0]) {
                int facingColorOffset = blinkEffect[0] > blinkEffect[2] ? 0 : 1;
                blinkEffect[4] = blinkEffect[0] + ((blinkEffect[2] - blinkEffect[0]) * blinkEffect[8] / 30);
                blinkEffect[5] = blinkEffect[1] + ((blinkEffect[3] - blinkEffect[1]) * blinkEffect[8] / 30);
                blinkEffect[6] = 30;

                // The projectile's velocity is the distance divided into 30 steps, in 8-bit fixed
                // point. For example, a -300 x distance gives -10 << 8 per step, starting at
                // height 30.
                addEffect(
                    blinkEffect[4] << 8, blinkEffect[5] << 8,
                    blinkEffect[6] << 8,

                    (blinkEffect[2] - blinkEffect[0]) / 30 << 8,
                    (blinkEffect[3] - blinkEffect[1]) / 30 << 8,
                    0,

                    30,
                    2,
                    0 + facingColorOffset,
                    2 + facingColorOffset,
                    0
                );
            }

            if (blinkEffect[8] > 30) {
                blinkEffect[8] = -1;
            }
        }
    }

    /**
     * Moves the effect toward the target over 40 frames along a parabolic hop, then plays a short
     * dip. The colour depends on whether the acting side is the player's, and one particle is
     * spawned at the landing point.
     */
    private static void animateFade(int n, int phase) {
        int[] sparkleEffect = effects[n];

        if ((phase & 1) != 0) {
            sparkleEffect[4] = sparkleEffect[0] + ((sparkleEffect[2] - sparkleEffect[0]) * sparkleEffect[8] / 40);
            sparkleEffect[5] = sparkleEffect[1] + ((sparkleEffect[3] - sparkleEffect[1]) * sparkleEffect[8] / 40);

            // Parabolic arc up to frame 32, then a short bounce
            if (sparkleEffect[8] <= 32) {
                // The hop is 0 at frame 0, peaks at 80 at frame 16 and returns to 0 at frame 32,
                // since (16 - f)^2 reaches 256 at both ends.
                sparkleEffect[6] = 80 - (80 * (16 - sparkleEffect[8]) * (16 - sparkleEffect[8]) / 256);
            } else {
                // The bounce continues from 0 at frame 32: frame 33 gives -20 + 180 / 16 = -9,
                // frame 36 reaches -20 and frame 40 is back at 0. The effect finishes at frame 41.
                sparkleEffect[6] = -20 + (20 * (4 - (sparkleEffect[8] - 32)) * (4 - (sparkleEffect[8] - 32)) / 16);
            }

            if (sparkleEffect[8] > 40) sparkleEffect[8] = -1;
        }

        if ((phase & 2) != 0) {
            int particleColor;

            if (currentSide2 == playerSide) {
                particleColor = altIndex;
            }else{
                particleColor = awayColor;
            }

            if (sparkleEffect[8] <= 32) {
                drawSpriteScreen(arrowSprites[2], particleColor, 0, sparkleEffect[4], sparkleEffect[5] - sparkleEffect[6]);
            }

            // This is the landing point of the hop, 33/40 of the way along the path. The single
            // particle is created exactly at frame 33.
            int particleX = sparkleEffect[0] + ((sparkleEffect[2] - sparkleEffect[0]) * 33/ 40);
            int particleY = sparkleEffect[1] + ((sparkleEffect[3] - sparkleEffect[1]) * 33 / 40);

            if (sparkleEffect[8] == 33) {
                addEffect(particleX + 16 << 8, particleY << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
            }
        }

        // While hopping, the effect draws relative to its own screen offset and returns. After
        // landing it is drawn in screen space with a fixed frame, together with the cell overlay.
        if ((phase & 4) != 0) {
            if (sparkleEffect[8] <= 32) {
                setScreenOffset(sparkleEffect[4], sparkleEffect[5]);
                drawSprite(arrowSprites[2], 0, cursorX,cursorY);
                return;
            }
            drawSpriteScreen(arrowSprites[2], 2, 0, sparkleEffect[4], sparkleEffect[5] - sparkleEffect[6]);

            if ((unitFlags[selectedIndex] & 0x7FFFFFFF) == 7) {
                drawUnitOverlay(n);
            }
        }
    }

    /**
     * Stays on the target and uses its counter directly as the sprite frame, 16 units right of the
     * target point, until it finishes after frame 12.
     */
    private static void animateBlink(int n, int phase) {
        int[] spotlightEffect = effects[n];

        if ((phase & 1) != 0) {
            if (spotlightEffect[8] > 12) spotlightEffect[8] = -1;
        }

        if ((phase & 2) != 0) {
            int coinFrame = spotlightEffect[8];
            drawSpriteScreen(arrowSprites[1], 0, coinFrame, spotlightEffect[2] + 16, spotlightEffect[3]);
        }
    }

    /**
     * Moves toward the target over frames 40 to 60 (the setup starts the counter at 40, so it
     * begins two thirds of the way along). At frame 60 it picks a new target cell, moves there
     * over frames 61 to 70 and finishes after frame 70.
     */
    private static void animateDrop(int n,int phase) {
        int[] sparkle3Effect = effects[n];
        if ((phase & 1) != 0) {

            // For example, with a start x of 0 and a target x of 60, frame 40 gives 40 and frame
            // 60 gives 60. After the re-aim, frame 65 gives the start plus half of the new
            // distance.
            if (sparkle3Effect[8] <= 60) {
                sparkle3Effect[4] = sparkle3Effect[0] + ((sparkle3Effect[2] - sparkle3Effect[0]) * sparkle3Effect[8] / 60);
                sparkle3Effect[5] = sparkle3Effect[1] + ((sparkle3Effect[3] - sparkle3Effect[1]) * sparkle3Effect[8] / 60);
            } else {
                sparkle3Effect[4] = sparkle3Effect[0] + ((sparkle3Effect[2] - sparkle3Effect[0]) * (sparkle3Effect[8] - 60) / 10);
                sparkle3Effect[5] = sparkle3Effect[1] + ((sparkle3Effect[3] - sparkle3Effect[1]) * (sparkle3Effect[8] - 60) / 10);
            }

            sparkle3Effect[6] = -10;

            // The reached point becomes the new start. The new target is the effect's own cell if
            // it holds a reachable opposing unit, otherwise the first such neighbour found.
            if (sparkle3Effect[8] == 60) {
                sparkle3Effect[0] = sparkle3Effect[2];
                sparkle3Effect[1] = sparkle3Effect[3];

                byte[] selectedUnit = null;
                int i, j = moveXs[n];
                int k = moveYs[n];
                aimDirections[n] = nextRandom(4);

                // Without a reachable unit here, try the four neighbouring cells
                if (((selectedUnit = findUnitAt(1 - currentSide2, j, k)) == null) || !canReachCell(j,k)){

                    // The neighbour search starts from a random direction and tries all four,
                    // wrapping 3 to 0, and skips off-map cells before looking them up. When a
                    // neighbour is found, aimDirections[n] keeps the direction that matched.
                    for (i = 0; i < 4; i++) {
                        j = moveXs[n] + dirX[aimDirections[n]];
                        k = moveYs[n] + dirY[aimDirections[n]];

                        if ((0 <= j && j < mapWidth2 && 0 <= k && k < mapHeight2) &&
                                (((selectedUnit = findUnitAt(1 - currentSide2, j, k)) != null) && canReachCell(j, k))
                        ) {
                            break;
                        }

                        if (++aimDirections[n] >= 4) {
                            aimDirections[n] = 0;
                        }
                    }

                    // If no neighbour qualifies, the effect falls back to its own cell.
                    if (selectedUnit == null) {
                        j = moveXs[n];
                        k = moveYs[n];
                    }
                }

                setSpriteOffset(1 - currentSide2, j, k);

                sparkle3Effect[2] = cursorX;
                sparkle3Effect[3] = cursorY;
            }

            // Height stays at -10 for the whole effect, so it is drawn slightly below its ground
            // point.
            if (sparkle3Effect[8] > 70) sparkle3Effect[8] = -1;
        }

        if ((phase & 4) != 0) {
            drawSpriteScreen(arrowSprites[2], 3, nextFrame(arrowSprites[2], 3), sparkle3Effect[4], sparkle3Effect[5] - sparkle3Effect[6]);

            if ((unitFlags[selectedIndex] & 0x7FFFFFFF) == 7) {
                drawUnitOverlay(n);
            }
        }
    }
}
