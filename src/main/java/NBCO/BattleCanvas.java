/*
 * Resolves shots in a two-sided grid battle and runs the short-lived effects that animate them.
 * Each side's units are byte records in entityTiles, with per-cell values in entityValues and
 * flags in cellFlags, and both sides share the static grids cellStates2 and actionLog. In
 * updateStep's resolving state, one target cell per commanderLevel entry is routed through a
 * resolver chosen by actionType, usually selectTarget. The combined outcome is logged, a sound and
 * a delay are picked, and the turn passes to the other side. The effect routines take a slot in
 * effects plus a bit mask where bit 1 advances the effect and bit 2 draws it.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every routine here reads and writes the same shared battle state
 * and no instance fields are involved.
 */
public final class BattleCanvas extends Canvas implements Runnable {

    static char[] charsA;
    static char[] charsB;
    static char[] charsC;
    static char[] textBufferF;
    static char[] textBufferH;
    /**
     * Starts at -1 so that no screen counts as current before the first one is set.
     */
    static int currentScreen = -1;
    public static Thread gameThread;
    public static int altRandomSeed;
    public static int selectedIndex;
    public static int[] savedValues;
    public static byte[] buffer;
    public static int level;
    public static byte[] saveBuffer;
    public static int cursor;
    public static int count;
    public static short[] unitStats;
    public static boolean needsRedraw;
    public static int flags2;
    public static int[] statValues = null;
    public static int selectedIndex2;
    public static int[] cheatCodes = new int[]{3141, 1337, 9138, 1174, 3719};
    public static int flags;
    public static short mapWidth;
    public static int difficulty;
    public static int cellX;
    public static int playerIndex;
    public static int attackerSide;
    public static int playerSide;
    public static int altIndex;
    public static int colorB;
    public static int awayColor;
    public static int dirE;
    public static int activeSide;
    public static byte[] unitCountPerSide;
    /**
     * Copies playerSide once, when the class is initialised; playerSide still holds its default 0
     * then, and later changes to playerSide are not reflected here.
     */
    static int currentSide = playerSide;
    public static int phase;
    public static int[] actionCounts;
    public static int blinkPhase;
    /**
     * Read with a stride of 12 per unit type, as unitTable[type * 12 + column]. Column 6 equal to
     * 1 marks the unit category that the hit, counter and marking code singles out.
     */
    public static short[] unitTable;
    public static byte[][][] mapTiles;
    public static int[] mapWidths;
    public static int stateCounter;
    public static int mapHeight;
    public static ArrowButton[][] tileSprites;
    public static ArrowButton attackHint;
    public static int animTick;
    public static int animFrame;
    public static ArrowButton[] bulletSprites;
    public static ArrowButton[] unitList;
    public static ArrowButton bossSprite;
    public static ArrowButton[] attackIcons;
    public static ArrowButton selectedUnit;
    public static ArrowButton[] arrowSprites;
    public static final int[][] colorPairs = new int[][]{{153, 154}, {155, 156}};
    public static byte[][][] cellMaps;
    public static byte[][] cellStates2;
    public static int mapWidth2;
    public static int mapHeight2;
    /**
     * Indexed [side][entry]; cardLengths[side] is the next free entry, and every resolved target
     * appends one encoded result byte here.
     */
    public static byte[][] actionLog;
    public static int[] cardLengths;
    public static int[] counterB;
    public static byte[] bufferK;
    public static byte[] bufferN;
    public static byte[] pathCols;
    public static boolean exitRequested2;
    public static boolean attackMode;
    public static byte[][][] entityTiles;
    public static byte[][][] entityValues;
    public static byte[][][] cellFlags;
    public static int menuState;
    /**
     * Tick counter for the effect-settling state; -1 means idle, so the first increment yields 0,
     * the tick on which type-8 units mark their side's units.
     */
    public static int focusIndex = -1;
    public static boolean needsRedraw2;
    /**
     * Holds the type of a pickup hit (19 to 22) during the current resolution, and -1 when no
     * pickup was hit; updateStep resets it before the loop and checks it afterwards.
     */
    public static int hoverIndex = -1;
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
    public static int lastAction;
    /**
     * moveXs and moveYs hold the target cells for one resolution, read at indices 0 to
     * commanderLevel - 1.
     */
    public static int[] moveXs;
    public static int[] moveYs;
    public static byte[] pendingBytes;
    public static int[] hpValues;
    public static int[] activeValues;
    public static int goalY;
    public static int dirtyMask;
    public static int[] lastCursorX;
    public static int[] columnIndices;
    public static boolean attackHappened;
    public static int effectX;
    public static int effectY;
    public static int fleetSize;
    /**
     * Each row is an effect slot: [0],[1] start point, [2],[3] target point, [4],[5] current
     * interpolated point, [8] a frame counter where -1 marks the slot as finished.
     */
    public static int[][] effects;
    /**
     * Spiral walk state for stepEffect: the current cell, the direction index into dirX/dirY, the
     * steps left on the current leg, the leg length, the turns taken at that length, and the total
     * cells visited.
     */
    public static int walkX;
    public static int walkY;
    public static int walkDir;
    public static int walkSteps;
    public static int walkSegment;
    public static int walkCount;
    public static int walkTotal;
    public static int bestTime;
    public static boolean cancelled;
    public static boolean abortRequested;
    public static boolean queuedSave;
    public static int[][] animations2;
    public static ArrowButton[] explosionSprites;
    /**
     * The four direction vectors, indexed 0 to 3 as right, up, left and down in screen coordinates
     * (y grows downward); unit records store such an index in byte [4].
     */
    static final byte[] dirX = new byte[]{1, 0, -1, 0};
    static final byte[] dirY = new byte[]{0, -1, 0, 1};
    public static Image offscreenImage;
    static long lastFrameTime;

    // Walks outward from the start cell in a square spiral, stopping on a reachable unit.
    private static void stepEffect(int unitIndex, int flagBits) {
        byte[] byArray;
        // The slot's counter [8] is not advanced here; this routine only reads it, resets it and
        // sets it to -1.
        int[] nArray = effects[unitIndex];
        if ((flagBits & 1) != 0) {
            // Moves the current point a fifth of the way per counter tick. Example: start x 10,
            // target x 60, counter 2 gives 10 + 50 * 2 / 5 = 30.
            nArray[4] = nArray[0] + (nArray[2] - nArray[0]) * nArray[8] / 5;
            nArray[5] = nArray[1] + (nArray[3] - nArray[1]) * nArray[8] / 5;
            nArray[6] = 0;
            // On arrival the target becomes the new start and the counter restarts, so each hop
            // between spiral cells takes five ticks.
            if (nArray[8] == 5) {
                nArray[0] = nArray[2];
                nArray[1] = nArray[3];
                nArray[8] = 0;
                // Only in-map cells are probed; an opposing unit that canReachCell accepts
                // finishes the effect by setting the counter to -1.
                if (walkX > -1 && walkX < mapWidth2 && walkY > -1 && walkY < mapHeight2) {
                    byArray = findUnitAt(1 - currentSide2, walkX, walkY);
                    if (byArray != null && canReachCell(walkX, walkY)) {
                        nArray[8] = -1;
                    }
                }
                // Leg lengths grow by one on every second turn, giving legs such as 1, 1, 2, 2, 3,
                // 3, which traces a square spiral around the start cell.
                --walkSteps;
                if (walkSteps <= 0) {
                    ++walkCount;
                    if (walkCount > 1) {
                        ++walkSegment;
                        walkCount = 0;
                    }
                    walkSteps = walkSegment;
                    ++walkDir;
                    if (walkDir >= 4) {
                        walkDir = 0;
                    }
                }
                walkX += dirX[walkDir];
                walkY += dirY[walkDir];
                ++walkTotal;
                // The next hop target is read from cursorX and cursorY right after setSpriteOffset
                // is called for the new cell, the same pattern used elsewhere when an effect is
                // placed at a grid cell.
                setSpriteOffset(1 - currentSide2, walkX, walkY);
                nArray[2] = cursorX;
                nArray[3] = cursorY;
            }
            // Caps the search at nine cells visited, which is one 3x3 ring around the start, even
            // when no unit was found.
            if (walkTotal >= 9) {
                nArray[8] = -1;
            }
        }
        // Drawing uses only the interpolated point [4],[5], so a draw call before any update draws
        // at whatever those slots already hold.
        if ((flagBits & 2) != 0) {
            drawSpriteScreen(arrowSprites[3], 0, nextFrame(arrowSprites[3], 0), nArray[4], nArray[5]);
        }
    }

    /**
     * Keeps spawning particles around the target until the counter passes 40, then retires the
     * slot.
     */
    private static void drawExplosion(int unitIndex, int flagBits) {
        int[] nArray = effects[unitIndex];
        if ((flagBits & 1) != 0 && nArray[8] > 40) {
            nArray[8] = -1;
        }
        if ((flagBits & 2) != 0) {
            // Shift binds looser than + and -, so the whole jittered coordinate is shifted into
            // 8-bit fixed point. Subtracting one random draw from another spreads the jitter on
            // both sides of target x + 16.
            addEffect(nArray[2] + 16 - nextRandomAlt(25) + nextRandomAlt(25) << 8, nArray[3] - nextRandomAlt(12) + nextRandomAlt(12) << 8, 25600, 0, 0, 0, 30, 3, 0, -1, 512);
        }
    }

    /**
     * Emits a trailing particle each update from a point fixed at 20/50 of the path. Example:
     * start x 0, target x 100 gives 40. Its velocity is a tenth of the full path, in fixed point.
     */
    private static void drawMissile(int unitIndex, int flagBits) {
        int[] nArray = effects[unitIndex];
        if ((flagBits & 1) != 0) {
            nArray[4] = nArray[0] + (nArray[2] - nArray[0]) * 20 / 50;
            nArray[5] = nArray[1] + (nArray[3] - nArray[1]) * 20 / 50;
            addEffect(nArray[4] - 32 + nextRandomAlt(96) << 8, nArray[5] - 16 + nextRandomAlt(48) - 8 << 8, 1280, (nArray[2] - nArray[0]) / 10 << 8, (nArray[3] - nArray[1]) / 10 << 8, 0, 6, 0, 0, -1, 0);
            // From counter 22 on, a second burst is also spawned at the target; the slot ends once
            // the counter passes 30.
            if (nArray[8] >= 22) {
                addEffect(nArray[2] - 32 + nextRandomAlt(96) << 8, nArray[3] - 16 + nextRandomAlt(48) - 8 << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
            }
            if (nArray[8] > 30) {
                nArray[8] = -1;
            }
        }
    }

    /**
     * Retires after 40 ticks; while drawing, it repeatedly spawns a particle near the target and
     * one at each active animation entry.
     */
    private static void drawBanner(int unitIndex, int flagBits) {
        int[] nArray = effects[unitIndex];
        if ((flagBits & 1) != 0 && nArray[8] > 40) {
            nArray[8] = -1;
        }
        if ((flagBits & 2) != 0) {
            // Picks the facing variant: 1 when the effect travels leftward (start x greater than
            // target x), else 0.
            int n = nArray[0] > nArray[2] ? 1 : 0;
            addEffect(nArray[2] + nextRandomAlt(16) << 8, nArray[3] + nextRandomAlt(8) << 8, 256, 0, 0, 0, 4, 1, n, -1, 0);
            // Scans exactly 40 entries of animations2, so that table must have at least 40 rows.
            // Only entries with both [6] and [7] equal to 1 get a copy, placed 16 pixels left
            // (4096 is 16 << 8).
            for (int i = 0; i < 40; ++i) {
                if (animations2[i][6] != 1 || animations2[i][7] != 1) continue;
                addEffect(animations2[i][0] - 4096, animations2[i][1], 256, 0, 0, 0, explosionSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
            }
        }
    }

    /**
     * Spawns its single particle on the tick when the counter is 0, then retires after ten ticks.
     */
    private static void drawFlash(int unitIndex, int flagBits) {
        int[] nArray = effects[unitIndex];
        if ((flagBits & 1) != 0) {
            if (nArray[8] == 0) {
                addEffect(nArray[2] + 16 << 8, nArray[3] << 8, 2048, 0, 0, 0, 10, 1, 2, -1, 0);
            }
            if (nArray[8] > 10) {
                nArray[8] = -1;
            }
        }
    }

    /**
     * Handles one step of the current state: action 2 updates, 3 renders, 5 restores the state
     * from buffer, and 4 clears markers. In the update, menuState 0 resolves a pending attack and
     * menuState 1 waits for hit animations to settle.
     */
    private static void updateStep(int action) {
        if (action == 2) {
            if (exitRequested2) {
                popState();
                return;
            }
            switch (menuState) {
                case 0: {
                    popState();
                    byte[] byArray2 = null;
                    boolean bl = false;
                    needsRedraw2 = false;
                    hoverIndex = -1;
                    // Taken before the loop, because a hit in the loop may reset lastCursorX for
                    // this side below.
                    boolean moveIsValid = lastCursorX[currentSide2] != -1;
                    boolean hitAny = false;
                    int n3 = -1;
                    // Resolves each target cell in turn. byArray2 keeps only the last result,
                    // which later chooses the sound sequence, while bl and hitAny gather results
                    // over all cells.
                    for (int n2 = 0; n2 < commanderLevel; ++n2) {
                        int xPosition = moveXs[n2];
                        int yPosition = moveYs[n2];
                        byte[] byArray4;
                        switch (actionType) {
                            case 0: {
                                byArray4 = pickUnit(xPosition, yPosition);
                                break;
                            }
                            case 1: {
                                byArray4 = findAdjacentShip(xPosition, yPosition);
                                break;
                            }
                            case 2: {
                                byArray4 = markShip(xPosition, yPosition);
                                break;
                            }
                            case 3: {
                                byArray4 = findShipInColumn(xPosition);
                                break;
                            }
                            case 4: {
                                byArray4 = findShipInRow(xPosition, yPosition);
                                break;
                            }
                            case 5: {
                                byArray4 = findLiveShipAt(xPosition, yPosition);
                                break;
                            }
                            case 6: {
                                byArray4 = findAlternateShip(xPosition, yPosition, n2);
                                break;
                            }
                            case 7: {
                                byArray4 = skipTurn();
                                break;
                            }
                            default: {
                                byArray4 = selectTarget(xPosition, yPosition);
                                break;
                            }
                        }
                        byArray2 = byArray4;
                        // A resolved unit whose byte [5] is at or below zero counts as finished;
                        // this drives the turn logic and the long 60 delay below.
                        if (byArray2 != null && byArray2[5] <= 0) {
                            bl = true;
                            if (actionType == 6 && byArray2[1] == 5) {
                                markPending(7);
                            }
                        }
                        byte by6;
                        // Low bits of the log byte: 0 for a hit on a non-category unit, 2 for a
                        // category hit, 6 once any unit in this resolution has finished, and 1 for
                        // a miss. Action 7 always logs 0 for a hit.
                        if (byArray2 != null) {
                            if (unitTable[byArray2[1] * 12 + 6] == 1 && actionType != 7) {
                                by6 = 2;
                                if (bl) {
                                    by6 = 6;
                                }
                            } else {
                                by6 = 0;
                            }
                            if (actionType != 0) {
                                // 158 wins over 161: a later hit overwrites a miss sound, but a
                                // miss never replaces a hit sound.
                                n3 = 158;
                            }
                        } else {
                            by6 = 1;
                            if (n3 == -1) {
                                n3 = 161;
                            }
                        }
                        if (actionType != -1) {
                            // The action type + 1 goes above bit 3, so -1 adds nothing. Example:
                            // action 3 with a miss logs 1 | (4 << 3) = 33.
                            by6 = (byte) (by6 | (actionType + 1) << 3);
                        }
                        // The coordinates go to the same index the log byte is about to use,
                        // before cardLengths is incremented on the next line.
                        if ((flags & 8) != 0 && !attackMode) {
                            int n = cardLengths[currentSide2];
                            bufferN[n] = (byte) xPosition;
                            pathCols[n] = (byte) yPosition;
                        }
                        actionLog[currentSide2][cardLengths[currentSide2]++] = by6;
                        // A hit on an unfinished unit whose counter [7] is positive sets an effect
                        // point along one of this side's units (cachedUnit, or a random one when
                        // none is cached). It then decrements [7] on every category unit of the
                        // opposing side.
                        if (byArray2 != null && !bl && byArray2[7] > 0) {
                            byte[] byArray3 = cachedUnit;
                            if (byArray3 == null) {
                                byArray3 = pickRandomUnit(currentSide2);
                            }
                            int cellIndex = pickRandomReachableIndex(currentSide2, byArray3);
                            attackHappened = true;
                            effectX = byArray3[2] + dirX[byArray3[4]] * cellIndex;
                            effectY = byArray3[3] + dirY[byArray3[4]] * cellIndex;
                            byte[][] enemyUnits = entityTiles[1 - currentSide2];
                            for (int b = 0; b < unitCountPerSide[1 - currentSide2]; ++b) {
                                byte[] enemyUnit = enemyUnits[b];
                                if (unitTable[enemyUnit[1] * 12 + 6] == 1) {
                                    enemyUnit[7]--;
                                }
                            }
                        }
                        if (byArray2 != null && actionType != 7) {
                            hitAny = true;
                        }
                    }
                    // Clears this side's saved column and cursor only when something was hit, a
                    // saved cursor existed and no pickup was hit; otherwise a save queued by
                    // pickup 22 is applied here.
                    if (hitAny && moveIsValid && hoverIndex == -1) {
                        columnIndices[currentSide2] = -1;
                        lastCursorX[currentSide2] = -1;
                    } else if (queuedSave) {
                        saveCameraForSide();
                        queuedSave = false;
                    }
                    if (n3 != -1) {
                        MidiPlayer.startTrack(n3);
                    }
                    // Per-action statistics count only action types 0 to 7, and only for the
                    // player's side unless flag 2 is set.
                    if (((flags & 2) != 0 || currentSide2 == playerSide) && actionType != -1 && actionType < 8 && isStageValid()) {
                        ++actionCounts[actionType];
                    }
                    if (actionType == 4) {
                        computeCameraTarget();
                    } else {
                        centerOnUnits();
                    }
                    int savedX = cursorX;
                    int savedY = cursorY;
                    // Finishing a unit when the opposing cardOffsets entry is 0 keeps the normal
                    // turn switch; otherwise, except for action types 10 and 12, the resolution is
                    // cancelled and a side change or swap is recorded.
                    if (bl && cardOffsets[1 - currentSide2] == 0) {
                        ++counterB[currentSide2];
                        switchTurn(currentSide2);
                    } else if (actionType != 10 && actionType != 12) {
                        cancelled = true;
                        abortRequested = true;
                        // Since && binds tighter than ||, any phase other than 65535 forces a swap
                        // regardless of the hit conditions.
                        if (hitAny && !attackHappened && (flags & 0x20) != 0 || phase != 65535) {
                            recordSideSwap();
                        } else if ((flags & 8) != 0 && bufferK != null) {
                            if (statValues[3] == 1) {
                                attackMode = true;
                                recordSideSwap();
                            } else {
                                ++counterB[currentSide2];
                                recordSideChange();
                            }
                        } else {
                            ++counterB[currentSide2];
                            recordSideChange();
                        }
                    }
                    // Uses the cursor saved in cursorX2/cursorY2 for selectedSide, so a unit under
                    // that cursor becomes selected again after the exchange.
                    byte[] found = findUnitAt(selectedSide, cursorX2, cursorY2);
                    if (found != null) {
                        pendingBytes = null;
                        selectUnit(found);
                    }
                    if (needsRedraw2) {
                        writeTrueFlag();
                    }
                    // The turn is handed to the opposing side unconditionally, after all of the
                    // logging and selection above.
                    setPlayerTurn(1 - currentSide2);
                    if (!needsRedraw2) {
                        // The + fleetSize * 3 applies only to the non-finished branch. Example: a
                        // hit with action -1 and fleetSize 4 gives 16 + 12 = 28; a finished unit
                        // with no pickup gives a flat 60.
                        writeCoordinates(bl && hoverIndex == -1 ? 60 : (hitAny ? (actionType != -1 ? 30 : 16) : 24) + fleetSize * 3, savedX, savedY);
                    }
                    if (hitAny) {
                        // In phase 6 a hit advances the phase instead of starting a follow-up
                        // sequence.
                        if (phase == 6) {
                            nextPhase();
                        } else {
                            int sequence;
                            // The opponent without flag 8 gets a random sequence from 5 upward;
                            // otherwise types 11/12 and type 10 (when not action 1) get fixed
                            // sequences 16 and 17, and anything else gets a random one below 5.
                            if (currentSide2 != playerSide && (flags & 8) == 0) {
                                sequence = 5 + nextRandomAlt(10);
                            } else if (byArray2 != null && actionType != 1 && (byArray2[1] == 12 || byArray2[1] == 11)) {
                                sequence = 16;
                            } else if (byArray2 != null && actionType != 1 && byArray2[1] == 10) {
                                sequence = 17;
                            } else {
                                sequence = nextRandomAlt(5);
                            }
                            beginSequence(sequence);
                        }
                    }
                    // Refreshes both sides' pathCost values last, after all cells and state
                    // changes of this resolution.
                    for (int side = 0; side < 2; ++side) {
                        activeValues[side] = pathCost(side);
                    }
                    return;
                }
                // Runs once per tick until no unit still has animation bit 3 of byte [8] set; each
                // unit type clears that bit after its own number of ticks.
                case 1: {
                    int n3 = 0;
                    ++focusIndex;
                    for (int n = 0; n < entityTiles.length; ++n) {
                        for (int n2 = 0; n2 < entityTiles[n].length; ++n2) {
                            if ((entityTiles[n][n2][8] & 8) == 0) continue;
                            switch (entityTiles[n][n2][1]) {
                                case 8: {
                                    if (focusIndex > 20) {
                                        entityTiles[n][n2][8] ^= 8;
                                        clearActiveUnits(n);
                                        break;
                                    }
                                    // On the first tick (focusIndex 0), a type-8 unit sets bit 0
                                    // on its side's live category units; its own bit clears, and
                                    // those marks are removed, once focusIndex passes 20.
                                    if (focusIndex != 0) break;
                                    markActiveUnits(n);
                                    break;
                                }
                                case 10: {
                                    for (int i = 0; i < 7; ++i) {
                                        setSpriteOffset(n, entityTiles[n][n2][2], entityTiles[n][n2][3]);
                                        addEffect(cursorX + 8 + nextRandomAlt(16) << 8, cursorY + 4 + nextRandomAlt(8) << 8, 2048, nextRandomAlt(1536) - 768, nextRandomAlt(1536) - 768, 3840, 30, 3, 0, -1, 128);
                                    }
                                    // Type 10 emits seven particles at its origin cell on every
                                    // tick until its bit clears after tick 20.
                                    if (focusIndex <= 20) break;
                                    entityTiles[n][n2][8] ^= 8;
                                    break;
                                }
                                case 11:
                                case 12: {
                                    if (focusIndex <= 30) break;
                                    entityTiles[n][n2][8] ^= 8;
                                    break;
                                }
                                default: {
                                    // The default wait is 24 ticks minus the type's column 4 value
                                    // plus the frame count of selectedUnit's sequence 2. When it
                                    // ends, the unit's [5] is also set to -1.
                                    if (focusIndex < 24 - unitTable[entityTiles[n][n2][1] * 12 + 4] + selectedUnit.getFrameCount(2)) break;
                                    entityTiles[n][n2][5] = (byte) -1;
                                    entityTiles[n][n2][8] ^= 8;
                                }
                            }
                            // Counts units flagged at the start of this tick, including those
                            // cleared just now, so the state is popped one tick after the last bit
                            // clears.
                            ++n3;
                        }
                    }
                    if (n3 != 0) break;
                    popState();
                    focusIndex = -1;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (action == 3) {
            renderFrame();
            return;
        }
        // Restores a saved state: level becomes the read position in buffer, and the first byte
        // there is the menuState.
        if (action == 5) {
            setGameState(0);
            level = savedValues[selectedIndex];
            menuState = (byte) readUnsignedByte2(buffer, level);
            ++level;
            return;
        }
        if (action == 4) {
            clearMarkers();
        }
    }

    /**
     * level is the shared write cursor into buffer. Both flag writers store one byte, advance it
     * and push state 8.
     */
    private static void writeFalseFlag() {
        buffer[level++] = 0;
        pushState(8);
    }

    private static void writeTrueFlag() {
        buffer[level++] = 1;
        pushState(8);
    }

    // Resolves a shot at (x, y) against the opposing side.
    private static byte[] selectTarget(int x, int y) {
        // Only cells inside the map that canReachCell accepts are resolved. Typed actions (not -1)
        // also skip cells that isEmptySlot reports. Any rejected cell returns null, exactly as a
        // miss does.
        if (x >= 0 && x <= mapWidth2 - 1 && y >= 0 && y <= mapHeight2 - 1 && canReachCell(x, y) && (actionType == -1 || !isEmptySlot(x, y))) {
            byte[] unit = findUnitAt(1 - currentSide2, x, y);
            // An empty cell is a miss, recorded as fleet entry kind 1, while hits use kind 0. With
            // action -1 and flag 0x100 it also adds one to this side's hpValues, capped at 6.
            if (unit == null) {
                addFleetEntry(1 - currentSide2, 1, x, y);
                if (actionType == -1 && (flags & 0x100) != 0) {
                    ++hpValues[currentSide2];
                    if (hpValues[currentSide2] > 6) {
                        hpValues[currentSide2] = 6;
                    }
                }
            } else {
                // cellIndex is the position of (x, y) along the unit; entityValues and cellFlags
                // are indexed [side][unit [0]][cellIndex].
                int cellIndex = indexOfCell(unit, x, y);
                int n3;
                switch (unit[1]) {
                    case 8: {
                        // The first hit on a type-8 unit costs 100 on that cell, clamped at 0,
                        // zeroes [5] and starts its animation bit. A later hit, with [5] already
                        // 0, swaps its sprite and chains into findAdjacentShip instead.
                        if (unit[5] != 0) {
                            needsRedraw2 = true;
                            unit[8] |= 8;
                            entityValues[1 - currentSide2][unit[0]][cellIndex] -= 100;
                            if (entityValues[1 - currentSide2][unit[0]][cellIndex] < 0) {
                                entityValues[1 - currentSide2][unit[0]][cellIndex] = 0;
                            }
                            unit[5] = 0;
                            n3 = 0;
                            break;
                        }
                        // The sprite chunk comes from column 10 plus altIndex when the opposing
                        // side is the player's side, or plus awayColor otherwise.
                        tileSprites[1 - currentSide2][unit[1]] = createSprite(readChunk(unitTable[unit[1] * 12 + 10 + (1 - currentSide2 == playerSide ? altIndex : awayColor)]), 0, false);
                        tileSprites[1 - currentSide2][unit[1]].setFrame(0, 0);
                        addFleetEntry(1 - currentSide2, 0, x, y);
                        findAdjacentShip(x, y);
                        return unit;
                    }
                    case 9: {
                        // With action 11, a type-9 unit is reported as hit but left untouched;
                        // otherwise it is marked, damaged, set to -1 and chains into
                        // findAdjacentShip, with pending flag 9 only for action 3.
                        if (actionType == 11) {
                            return unit;
                        }
                        unit[4] = 1;
                        addFleetEntry(1 - currentSide2, 0, x, y);
                        entityValues[1 - currentSide2][unit[0]][cellIndex] -= 100;
                        if (entityValues[1 - currentSide2][unit[0]][cellIndex] < 0) {
                            entityValues[1 - currentSide2][unit[0]][cellIndex] = 0;
                        }
                        unit[5] = -1;
                        cellStates2[currentSide2][y * mapWidth2 + x] = 1;
                        markViewDirty();
                        findAdjacentShip(x, y);
                        if (actionType == 3) {
                            n3 = 9;
                            break;
                        }
                        return unit;
                    }
                    case 10: {
                        // Only action 1 damages a type-10 unit; it also cancels the resolution and
                        // sets bestTime to 3. Any other action just plays an effect at the cell.
                        if (actionType == 1) {
                            addFleetEntry(1 - currentSide2, 0, x, y);
                            entityValues[1 - currentSide2][unit[0]][cellIndex] -= 100;
                            if (entityValues[1 - currentSide2][unit[0]][cellIndex] < 0) {
                                entityValues[1 - currentSide2][unit[0]][cellIndex] = 0;
                            }
                            cellStates2[currentSide2][y * mapWidth2 + x] = 1;
                            cancelled = true;
                            bestTime = 3;
                            n3 = 8;
                            break;
                        }
                        setSpriteOffset(1 - currentSide2, x, y);
                        addEffect(cursorX << 8, cursorY << 8, 256, 0, 0, 0, explosionSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
                        return unit;
                    }
                    case 11:
                    case 12: {
                        // Action 1 on a type 11 or 12 unit hits every type 11 and 12 unit of the
                        // opposing side on all of their cells. It then fires the fixed pattern of
                        // findFirstUnit from the last type-11 origin found, or from (0, 0) when
                        // there is none.
                        if (actionType == 1) {
                            byte by7 = 0;
                            byte by8 = 0;
                            for (int i = 0; i < entityTiles[1 - currentSide2].length; ++i) {
                                byte[] other = entityTiles[1 - currentSide2][i];
                                switch (other[1]) {
                                    case 11:
                                        by7 = other[2];
                                        by8 = other[3];
                                        // fall through: type 11 is also wrecked like type 12
                                    case 12:
                                        // Column 3 of the unit type bounds the cell loop. Each
                                        // cell loses 100, clamped at 0, and gets cellFlags with
                                        // the low three bits cleared and 0x62 set.
                                        for (int n16 = 0; n16 < unitTable[other[1] * 12 + 3]; ++n16) {
                                            entityValues[1 - currentSide2][other[0]][n16] -= 100;
                                            if (entityValues[1 - currentSide2][other[0]][n16] < 0) {
                                                entityValues[1 - currentSide2][other[0]][n16] = 0;
                                            }
                                            // [5] is recounted inside the loop, so it already
                                            // reflects the damage once the last cell has been
                                            // processed.
                                            other[5] = (byte) countActiveCells(1 - currentSide2, other);
                                            cellFlags[1 - currentSide2][other[0]][n16] = (byte) (cellFlags[1 - currentSide2][other[0]][n16] & ~7 | 0x62);
                                            // Cell n16 lies n16 steps from the origin along
                                            // direction [4]. Example: origin (2, 5), direction 3
                                            // (down), n16 2 marks (2, 7).
                                            cellStates2[currentSide2][(other[3] + dirY[other[4]] * n16) * mapWidth2 + (other[2] + dirX[other[4]] * n16)] = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            needsRedraw2 = true;
                            unit[8] |= 8;
                            findFirstUnit(by7, by8);
                            nextSide = 1 - currentSide2;
                            coinCount = 5;
                            n3 = 4;
                            break;
                        }
                        setSpriteOffset(1 - currentSide2, x, y);
                        addEffect(cursorX << 8, cursorY << 8, 256, 0, 0, 0, explosionSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
                        return unit;
                    }
                    // Types 19 to 22 are pickups: each sets hoverIndex, marks the cell 27, sets
                    // [5] to -1 and queues an event before applying its own reward.
                    case 19:
                    case 20:
                    case 21:
                    case 22: {
                        int n27;
                        hoverIndex = unit[1];
                        showSpecialEffect(x, y);
                        cellStates2[currentSide2][y * mapWidth2 + x] = 27;
                        unit[5] = -1;
                        // 19 queues pending flags 5 and 6 and adds 3 coins; 20 refills this side's
                        // hpValues to 6; 21 raises the counter [7] of this side's category units;
                        // 22 queues a camera save for updateStep.
                        switch (hoverIndex) {
                            case 19: {
                                enqueueEvent(31, 157);
                                markPending(5);
                                markPending(6);
                                nextSide = 1 - currentSide2;
                                coinCount += 3;
                                return unit;
                            }
                            case 20: {
                                enqueueEvent(32, 157);
                                hpValues[currentSide2] = 6;
                                return unit;
                            }
                            case 21: {
                                enqueueEvent(33, 157);
                                byte[][] ownUnits = entityTiles[currentSide2];
                                for (int n2 = 0; n2 < unitCountPerSide[currentSide2]; ++n2) {
                                    byte[] byArray = ownUnits[n2];
                                    if (unitTable[byArray[1] * 12 + 6] == 1) {
                                        byArray[7]++;
                                    }
                                }
                                n27 = 2;
                                break;
                            }
                            case 22: {
                                enqueueEvent(34, 157);
                                queuedSave = true;
                                n27 = 3;
                                break;
                            }
                            default: {
                                return unit;
                            }
                        }
                        markPending(n27);
                        return unit;
                    }
                    // All other unit types take a hit through applyHit with this side's
                    // cachedUnit. Pending flag 11 is queued only when action 1 hits a category
                    // unit.
                    default: {
                        applyHit(currentSide2, cachedUnit, unit, cellIndex, 4);
                        addFleetEntry(1 - currentSide2, 0, x, y);
                        if (actionType == 1 && unitTable[unit[1] * 12 + 6] == 1) {
                            n3 = 11;
                            break;
                        }
                        return unit;
                    }
                }
                // Reached only by cases that broke out of the switch after setting n3; every other
                // hit case has already returned.
                markPending(n3);
            }
            return unit;
        }
        return null;
    }

    /**
     * Sets bit 0 of byte [8] on each category unit of the side whose [5] is still positive; only
     * the first unitCountPerSide[side] entries are scanned.
     */
    private static void markActiveUnits(int side) {
        for (int i = 0; i < unitCountPerSide[side]; ++i) {
            if (unitTable[entityTiles[side][i][1] * 12 + 6] != 1 || entityTiles[side][i][5] <= 0) continue;
            entityTiles[side][i][8] = (byte) ((byte) entityTiles[side][i][8] | 1);
        }
    }

    /**
     * Clears bit 0 on live category units and on units isUpgradeType accepts, reversing
     * markActiveUnits for that side.
     */
    private static void clearActiveUnits(int n) {
        for (int i = 0; i < unitCountPerSide[n]; ++i) {
            byte[] nArray = entityTiles[n][i];
            if (!(unitTable[nArray[1] * 12 + 6] == 1 && nArray[5] > 0 || isUpgradeType(nArray))) continue;
            nArray[8] &= 0xFE;
        }
    }

    /**
     * Unlike selectTarget, nothing here checks bounds, so x and y must lie inside the map for the
     * row-major index y * mapWidth2 + x. Example: width 10 and cell (3, 2) give 23.
     */
    private static byte[] pickUnit(int x, int y) {
        byte[] nArray = findUnitAt(1 - currentSide2, x, y);
        if (nArray == null) {
            // A miss stores 0 in the grid and highlights the tile; a hit stores -1, sets bit 0 on
            // the unit, and for type 6 queues pending flag 1.
            cellStates2[currentSide2][y * mapWidth2 + x] = 0;
            highlightTile(1 - currentSide2, x, y, 4);
        } else {
            nArray[8] = (byte) ((byte) nArray[8] | 1);
            cellStates2[currentSide2][y * mapWidth2 + x] = -1;
            if (nArray[1] == 6) {
                markPending(1);
            }
        }
        // In phase 9 any use of this action advances the phase and records command 24, hit or
        // miss.
        if (phase == 9) {
            nextPhase();
            recordCommand(24);
        }
        return nArray;
    }

    /**
     * Fires selectTarget on eleven cells in a fixed order and returns the first non-null result.
     * Every cell is fired even after a hit, and out-of-map cells resolve to null.
     */
    private static byte[] findFirstUnit(int x, int y) {
        byte[] object;
        int n;
        byte[] object2;
        int n2;
        byte[] nArray = null;
        // First block: columns x+3 and x+4 on rows y and y+1.
        for (n2 = x + 3; n2 < x + 5; ++n2) {
            for (n = y; n < y + 2; ++n) {
                object2 = selectTarget(n2, n);
                if (nArray != null) continue;
                nArray = object2;
            }
        }
        // The single cell (x+3, y+2) comes between the two blocks in the firing order.
        object = selectTarget(x + 3, y + 2);
        if (nArray == null) {
            nArray = object;
        }
        // Last block: columns x to x+2 on rows y+2 and y+3, which completes the eleven cells.
        for (n = x; n < x + 3; ++n) {
            for (n2 = y + 2; n2 < y + 4; ++n2) {
                object2 = selectTarget(n, n2);
                if (nArray != null) continue;
                nArray = object2;
            }
        }
        return nArray;
    }
}
