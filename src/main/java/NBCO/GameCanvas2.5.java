/*
 * Runs the game screen's shared logic through static fields that every helper reads and writes.
 * Game events go into a 20-slot ring queue, and each one is loaded as a "stage" of texts, a sprite
 * and music by loadStage; setGameState then picks the button ids for the resulting state.
 * Achievement checks read each side's action log after a move. A group of coordinate helpers
 * converts isometric tile positions to camera-relative screen pixels, and their results land in
 * cursorX and cursorY. renderFrame and renderWorld draw the map layers back to front inside clip
 * areas that assume a 240 by 320 screen.
 */
package NBCO;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every helper shares one game at a time, and the order in which helpers
 * run decides which values they see.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
    static char[] charsA;
    static char[] charsB;
    static char[] charsC;

    static char[] textBufferF;
    static char[] textBufferG;
    static char[] textBufferH;


    public static Graphics graphics;


    public static int cursorX4;

    public static long frameTime;
    public static int altRandomSeed;

    public static int selectedIndex;


    /**
     * Indexed by selectedIndex; readers mask off the top bit with 0x7fffffff before comparing
     * against the state values 2 and 3.
     */
    public static int[] unitFlags;


    public static int levelCount;

    public static int level;

    public static Sprite[] animations = new Sprite[3];

    public static int cursor;
    public static int count;

    public static int eventCounter;


    public static boolean needsRedraw;


    public static boolean exitRequested;

    public static boolean demoMode;


    public static int scrollX2;

    public static int gridHeight;

    public static int flags2;

    public static int frameTimer2;

    /**
     * Shared stat slots: 14 holds earned achievement bits, 15 collects bits set by markPending, 4
     * equal to 1 lets low-numbered events through, and 5 chooses the phase 0 message. It starts
     * null, so it must be assigned before any of those paths run.
     */
    public static int[] statValues = null;

    public static int animFrame5;


    public static int[] cheatCodes = {3141, 1337, 9138, 1174, 3719};

    public static int lastKey = -1;

    public static int cheatRemaining = -1;



    public static boolean forceReload;


    public static boolean dirty2;


    /**
     * Bit 0x400 enables achievement checks, bit 8 swaps the owner-to-side mapping in
     * loadTileGraphics, and bit 2 lets markPending fire when it is not the player's turn.
     */
    public static int flags;


    public static int difficulty;

    public static int cellX;


    public static int playerIndex;

    public static int attackerSide;

    public static int playerSide;

    public static int altIndex;

    public static int colorB;

    public static int activePlayer;

    public static int awayColor;

    public static int dirE;

    public static int countL;

    public static int activeSide;

    public static byte[][] resourceData;

    /**
     * Number of live entries in entityTiles[side], which countPlayable and computeRatio scan.
     */
    public static byte[] unitCountPerSide;

    /**
     * Copied from playerSide at class load, while playerSide still holds its default 0; later
     * changes to playerSide do not reach this field.
     */
    static int currentSide = playerSide;

    public static int phase;

    /**
     * Eight counters; achievement 28 needs every one to reach at least 1, and achievement 29 needs
     * every one to reach at least 2.
     */
    public static int[] actionCounts;

    /**
     * Flat table of 12 shorts per unit type: column 3 is that type's cell count, and column 6
     * equal to 1 marks a type counted as playable.
     */
    public static short[] unitTable;

    public static int[] handValues;

    /**
     * Per sequence, pairs of shorts: an owner code, then a text id; loadTileGraphics picks one
     * pair for every 72 ticks of animTick2.
     */
    public static short[][] animFrames;

    /**
     * Per stage, four shorts: three text ids, with -1 meaning none, and a mode in slot 3 that
     * loadStage switches on.
     */
    public static short[][] eventTable;


    /**
     * Per side: slot 0 is the text id used by stage mode 4, and slot 1 is the event queued by
     * sendPendingAck.
     */
    public static short[][] attackTable;


    public static final int[][] cellState = new int[2][27];



    public static int[] mapWidths;

    public static int[] mapHeights;

    public static int spriteCount;

    /**
     * Pairs of x and y pixel offsets, one pair per index, read at index*2 and index*2+1.
     */
    public static int[] isoOffsets;


    /**
     * Indexed by side, then by the unit type byte entityTiles[side][i][1]; a null entry makes
     * renderFrame skip the highlighted unit.
     */
    public static Sprite[][] tileSprites;

    public static int animTick;

    public static int animFrame;

    public static int maxRound;

    public static int spriteBase;

    public static int bottomOffset;

    /**
     * Looked up in findSprite by an entryIndices value minus spriteBase.
     */
    public static Sprite[] bulletSprites;


    /**
     * Rows of 17 ints; findSprite reads column 15 + side of row 1 or row 2.
     */
    public static int[] entryIndices;



    public static Sprite cellSprite;

    public static Sprite activeBlock;

    public static Sprite cursorSprite;

    public static int animX;

    public static int animY;

    /**
     * The map view starts at this y and is viewHeight tall; the 29-pixel status bar sits right
     * below it.
     */
    public static int cameraOffsetY;

    public static int viewHeight;

    public static int alignOffset;

    public static int dirtyFlagsB;

    /**
     * Set by markViewDirty and consumed once by the next updateView, which scrolls and then clears
     * it.
     */
    public static boolean cameraMoving;

    public static int lastRandom;

    public static int cursorX3;


    public static int[] cardTotals = new int[2];

    /**
     * Per side, one byte per entry: bits 0, 1 and 2 are flags, and bits 3 to 7 hold the type plus
     * one. Only the first cardLengths[side] entries are live, and the last of them is the top.
     */
    public static byte[][] actionLog;


    public static int[] cardLengths;


    /**
     * Every achievement bit earned in this run; it is OR-ed into statValues[14] on each new award.
     */
    public static int achievementBits;




    /**
     * While this is null and attackMode is set, setGameState forces state 4 and renderFrame takes
     * its blank-screen branch.
     */
    public static byte[] bufferK;


    public static boolean attackMode;

    /**
     * Per side and unit, a byte pair: [0] indexes entityValues and [1] is the unit type row in
     * unitTable.
     */
    public static byte[][][] entityTiles;


    /**
     * Per side, cell values for each unit; computeRatio counts entries above zero as filled.
     */
    public static byte[][][] entityValues;

    public static int currentSide2;


    public static int selectedSide;


    public static byte[] cardOffsets;


    /**
     * 0 when nothing is pending, 1 after markPending, 2 after sendPendingAck has queued the event.
     */
    public static int animFrame2;


    /**
     * Scratch output of the coordinate helpers; each helper overwrites both cursorX and cursorY,
     * so callers read them straight away.
     */
    public static int cursorX;


    public static int cursorY;


    public static int hintState;


    public static int bufferB;


    /**
     * Event ids of a 20-slot ring queue; eventArgs holds the argument in the same slot.
     */
    public static int[] eventQueue;


    public static int[] eventArgs;

    /**
     * Count of queued events not yet dequeued.
     */
    public static int pendingFlags;

    /**
     * Stage loaded by loadStage, or -1 when none is active; several paths wait until it returns to
     * -1.
     */
    public static int currentTile;

    public static byte[] tileImageA;

    public static byte[] subtitleBytes;

    public static byte[] bodyBytes;



    /**
     * Frame progress of the active stage; it starts at 0 for a fresh stage and at 12 when one
     * stage replaces another.
     */
    public static int animFrame4;

    public static int animLength;
    public static int animHeight;

    public static int animBaseY;



    public static boolean actionPending;



    public static boolean hasAnimation;


    public static int animIndex;

    public static int animTick2;

    public static byte[][] textRows;


    public static int drawCount;


    /**
     * -1 means no unit is highlighted.
     */
    public static int highlightIndex;



    public static boolean hideHover;

    public static int activeCellSide;

    public static int bufferWidth;

    public static int bufferHeight;

    /**  scroll position counters */
    public static int scrollX;

    public static int scrollY;

    /**  x and y steps for the four directions */
    static final byte[] dirX = {1, 0, -1, 0};

    static final byte[] dirY = {0, -1, 0, 1};

    static int queueHead = 0; // 事件队列头部，即队列中当前处理的第一个事件的索引

    /**  the queue tail */
    static int queueTail = -1;

    public static int lastLength;

    /**
     * Tests every achievement bit not yet stored in statValues[14] against the player's action log
     * and returns true if any became earned in this call; s decides whether showMessage runs for
     * each new one.
     */
    private static boolean checkAchievements(boolean s) {
        if ((flags & 0x400) == 0)
            return false;

        final int l;
        // An empty log returns here, which also keeps countTrailingChain and countTrailingLinked
        // from reading index -1.
        if ((l = cardLengths[playerSide]) <= 0)
            return false;

        /** the top card info */
        final byte lastC = actionLog[playerSide][l - 1];
        /** card type stored in the upper five bits, one-based */
        final int affS = ((lastC & 0xf8) >> 3) - 1;

        // Playable counts minus cardOffsets; for example, 5 playable units with an offset of 2
        // give hR = 3, which passes achievement 10.
        final int playableR = countPlayable(playerSide);
        final int hR = playableR - cardOffsets[playerSide];
        final int playableL = countPlayable(activePlayer);
        final int hL = playableL - cardOffsets[activePlayer];

        // Because the depth equals the log length l, this is the integer percentage of the whole
        // log with bit 1 set; 3 of 4 gives 75.
        final int hP = countFlagged(playerSide, l) * 100 / l;

        final boolean vertL = (lastC & 4) != 0;
        final int tripleL = countTrailingChain(playerSide);
        final int tripleLu = countTrailingLinked(playerSide);

        final int triplicateL = cardTotals[playerSide] - findNthFreeTile(0);

        boolean r = false;
        outer:
        for (int ach = 0; ach < 30; ++ach) {
            /** the achievement flag */
            final int ss = 0x00000001 << ach;
            // An achievement that is already stored is never retested or re-announced.
            if (((statValues[14]) & ss) != 0)
                continue outer;

            boolean pass = false;
            switch (ach) {
                case 0:
                    pass = vertL;
                    break;
                case 1:
                    pass = activeCellSide == playerSide && difficulty == 1;
                    break;
                case 2:
                    pass = l == 1 && (lastC & 2) != 0;
                    break;
                case 3:
                    pass = tripleL >= 2;
                    break;
                case 4:
                    pass = tripleL >= 4;
                    break;
                case 5:
                    pass = tripleL >= countPlayable(activePlayer);
                    break;
                case 6:
                case 7:
                case 8:
                    // Achievements 6, 7 and 8 need linked runs of at least 5, 10 and 15 entries.
                    pass = tripleLu >= 5 * (1 + ach - 6);
                    break;
                case 9:
                    // Integer percentage against cardTotals[currentSide2], which must be nonzero
                    // for the division.
                    pass = (triplicateL * 100) / (cardTotals[currentSide2]) > 90;
                    break;
                case 10:
                case 11:
                case 12:
                    // Achievements 10, 11 and 12 want hR to be exactly 3, 2 and 1.
                    pass = activeCellSide == playerSide && hR == 3 - (ach - 10);
                    break;
                case 13:
                    pass = activeCellSide == playerSide && hR == 0;
                    break;
                case 14:
                    // Achievements 14 to 16 share the rule that hL exceed half of playableL, and
                    // they split hP into the bands 60 to 79, 80 to 89, and 90 or more.
                    pass = activeCellSide == playerSide && hL > (playableL / 2) && hP >= 60 && hP < 80;
                    break;
                case 15:
                    pass = activeCellSide == playerSide && hL > (playableL / 2) && hP >= 80 && hP < 90;
                    break;
                case 16:
                    pass = activeCellSide == playerSide && hL > (playableL / 2) && hP >= 90;
                    break;
                case 17:
                    pass = activeCellSide == playerSide && difficulty == 6;
                    break;
                case 18:
                    pass = activeCellSide == playerSide && difficulty == 12;
                    break;
                case 19:
                    pass = activeCellSide == playerSide && difficulty == 18;
                    break;
                case 20:
                    // Achievements 20 to 27 only test when the top entry's type matches the case,
                    // so at most one of them can pass per call.
                    if (affS == 0)
                        pass = 4 == countByTypeMarked(playerSide, 0);
                    break;
                case 21:
                    if (affS == 1)
                        pass = 4 == countByTypeMarked(playerSide, 1);
                    break;
                case 22:
                    if (affS == 2)
                        pass = 2 == countByTypeMarked(playerSide, 2);
                    break;
                case 23:
                    if (affS == 3)
                        pass = 4 == countByTypeMarked(playerSide, 3);
                    break;
                case 24:
                    if (affS == 4)
                        pass = 4 == countByTypeMarked(playerSide, 4);
                    break;
                case 25:
                    if (affS == 5)
                        pass = 2 == countByTypeMarked(playerSide, 5);
                    break;
                case 26:
                    if (affS == 6)
                        pass = 2 == countByTypeMarked(playerSide, 6);
                    break;
                case 27:
                    if (affS == 7)
                        pass = 4 == countByType(playerSide, 7);
                    break;
                case 28:
                    pass = actionCounts[0] >= 1 && actionCounts[1] >= 1 &&
                            actionCounts[2] >= 1 && actionCounts[3] >= 1 &&
                            actionCounts[4] >= 1 && actionCounts[5] >= 1 &&
                            actionCounts[6] >= 1 && actionCounts[7] >= 1;
                    break;
                case 29:
                    pass = actionCounts[0] >= 2 && actionCounts[1] >= 2 &&
                            actionCounts[2] >= 2 && actionCounts[3] >= 2 &&
                            actionCounts[4] >= 2 && actionCounts[5] >= 2 &&
                            actionCounts[6] >= 2 && actionCounts[7] >= 2;
                    break;
                default:
                    break;
            }

            if (pass) {
                // The running achievementBits is OR-ed into slot 14, so earlier bits from this run
                // are written again as well.
                achievementBits |= ss;

                /** also, update the stored achievement flags */
                statValues[14] |= achievementBits;

                if (s)
                    showMessage(ach);
                r = true;
            }
        }

        return r;
    }

    /**
     * Does nothing when activeSide is negative. With no stage active, event 43 is queued with arg
     * 172 and flushed at once; otherwise it overwrites the head slot and is loaded directly,
     * without changing pendingFlags or moving the head.
     */
    private static void requestStart() {
        if (activeSide < 0)
            return;
        if (currentTile == -1) {
            queueAndFlush(43, 172);
        } else {
            eventQueue[queueHead] = 43;
            eventArgs[queueHead] = 172;

            loadStage(eventQueue[queueHead], eventArgs[queueHead]);

            setGameState(2);
        }
    }

    /**
     * Moves animFrame2 from 1 to 2 by queuing the active side's attackTable event with arg 157,
     * and returns whether it did so.
     */
    private static boolean sendPendingAck() {
        if (animFrame2 == 1) {

            queueAndFlush(attackTable[activeSide][1], 157);
            animFrame2 = 2;
            return true;
        }
        return false;
    }

    /**
     * Only arms when slot is the active side, nothing is pending yet, and either flags bit 2 is
     * set or it is the player's turn; the slot's bit is also recorded in statValues[15].
     */
    private static void markPending(int slot) {
        if (activeSide == slot && animFrame2 == 0 && ((flags & 2) != 0 || currentSide2 == playerSide)) {
            animFrame2 = 1;
            statValues[15] |= 0x00000001 << (slot);
        }
    }

    /**
     * Counts the cards with bit 1 set among the top {@code depth} cards of the side.
     */
    private static int countFlagged(int side, int depth) {
        int flagged = 0;
        for (int pos = cardLengths[side] - 1; pos >= cardLengths[side] - depth; --pos)
            if ((actionLog[side][pos] & 2) != 0)
                ++flagged;
        return flagged;
    }

    /**
     * Counts the cards with bit 0 set among the top {@code depth} positions,
     * read from the current side's log.
     */
    private static int countMarked(int side, int depth) {
        int marked = 0;
        for (int pos = cardLengths[side] - 1; pos >= cardLengths[side] - depth; --pos)
            if ((actionLog[currentSide2][pos] & 1) != 0)
                ++marked;
        return marked;
    }

    /**
     * Scans the whole live log; the type is bits 3 to 7 minus one, so the byte 0x18 is type 2.
     */
    private static int countByType(int side, int type) {
        int total = 0;
        for (int pos = cardLengths[side] - 1; pos >= 0; --pos)
            if ((((actionLog[side][pos] & 0xf8) >> 3) - 1) == type)
                ++total;
        return total;
    }

    /**
     * Same scan as countByType, but it only counts entries that also have bit 1 set.
     */
    private static int countByTypeMarked(int side, int type) {
        int total = 0;
        for (int pos = cardLengths[side] - 1; pos >= 0; --pos)
            if ((((actionLog[side][pos] & 0xf8) >> 3) - 1) == type &&
                    (actionLog[side][pos] & 2) != 0)
                ++total;
        return total;
    }

    /**
     * If the top card has bit 2 set, counts the cards with bit 2 set
     * down to the first card that has bit 0 set.
     */
    private static int countTrailingChain(int side) {
        // The log must be non-empty. The top entry counts even if its own bit 0 is set. For
        // entries 0x01, 0x04, 0x00, 0x04 from bottom to top, the top gives 1, the 0x04 below it
        // gives 2, and the scan stops at 0x01, so the result is 2.
        final int len = cardLengths[side];
        final boolean top = (actionLog[side][len - 1] & 0x04) != 0;
        int hits = 0;
        if (top) {
            hits = 1;
            for (int i = cardLengths[side] - 2; i >= 0 && (actionLog[side][i] & 0x01) == 0; --i) {
                if ((actionLog[side][i] & 0x04) != 0) ++hits;
            }
        }
        return hits;
    }

    /**
     * Same walk as countTrailingChain but keyed on bit 1: the top must have bit 1 set, and the
     * walk counts bit 1 entries down to the first earlier entry with bit 0 set.
     */
    private static int countTrailingLinked(int side) {
        final int len = cardLengths[side];
        final boolean top = (actionLog[side][len - 1] & 0x02) != 0;
        int hits = 0;
        if (top) {
            hits = 1;
            for (int i = cardLengths[side] - 2; i >= 0 && (actionLog[side][i] & 0x01) == 0; --i) {
                if ((actionLog[side][i] & 0x02) != 0) ++hits;
            }
        }
        return hits;
    }

    /**
     * Sums the cell counts of playable units and counts their positive cells, then scales; 6
     * filled of 8 with total 100 gives 75. At least one playable unit with a nonzero size is
     * needed, or the division by totalSize throws.
     */
    private static int computeRatio(int side, int total) {
        int totalSize = 0;
        int filled = 0;

        for (int ii = 0; ii < unitCountPerSide[side]; ++ii) {
            final byte[] ee = entityTiles[side][ii];
            if (unitTable[ee[1] * 12 + 6] == 1) {
                final short size = unitTable[ee[1] * 12 + 3];
                totalSize += size;

                final byte[] entityV = entityValues[side][ee[0]];
                for (int jj = 0; jj < size; ++jj)
                    if (entityV[jj] > 0)
                        ++filled;
            }
        }

        /** filled cells scaled to {@code total} */
        return (filled * total) / totalSize;
    }

    /**
     * Looks only at bit 1 of the current side's top entry, treating an empty log as unset. It
     * returns 3 for the current side and 0 for the other when the bit is set, and 4 for either
     * side when it is not.
     */
    private static int pathCost(int side) {
        final int last = cardLengths[currentSide2] - 1;
        final int affS = last < 0 ? 0 : ((actionLog[currentSide2][last] & 2) != 0 ? 1 : 0);
        if (side == currentSide2) {
            if (affS != 0)
                return 3;
            return 4;
        } else {
            if (affS != 0)
                return 0;
            return 4;
        }
    }

    /**
     * Counts units whose type row has column 6 equal to 1.
     */
    private static int countPlayable(int side) {
        int count = 0;
        for (int ii = 0; ii < unitCountPerSide[side]; ++ii) {
            if (unitTable[entityTiles[side][ii][1] * 12 + 6] == 1)
                ++count;
        }
        return count;
    }

    /**
     * Restarts the tick count so the sequence shows its first text pair at once.
     */
    private static void beginSequence(int index) {
        animIndex = index;
        animTick2 = 0;
        loadTileGraphics();
    }

    /**
     * Maps phase to sequence ids 61 to 72; phase 8 and phases above 11 start nothing.
     */
    private static void showPhaseMessage() {
        int message;

        switch (phase) {
            case 0:
                message = (statValues[5] == 2) ? 62 : 61;
                break;

            case 1:
                message = 63;
                break;

            case 2:
                message = 64;
                break;

            case 3:
                message = 65;
                break;

            case 4:
                message = 66;
                break;

            case 5:
                message = 67;
                break;

            case 6:
                message = 68;
                break;

            case 7:
                message = 69;
                break;

            case 9:
                message = 70;
                break;

            case 10:
                message = 71;
                break;

            case 11:
                message = 72;
                break;

            default:
                return;
        }

        beginSequence(message);
    }

    private static void nextPhase() {
        ++phase;
        showPhaseMessage();
    }

    /**
     * Picks the text pair for the current 72-tick slot; tick 150 gives 150 / 72 = 2, shifted to
     * index 4 for the owner and 5 for the text id.
     */
    private static void loadTileGraphics() {
        final int timeOffs = animTick2;
        if (phase == 65535) {}
        final int graphicId = timeOffs / 72 << 1;

        final short owner = animFrames[animIndex][graphicId];

        // Normally owner 0 means playerSide and any other value means activePlayer; with flags bit
        // 8 set on activePlayer's turn, owner 1 maps to playerSide instead.
        final int target = (flags & 8) != 0 && currentSide2 == activePlayer
                ? owner == 1 ? playerSide : activePlayer
                : owner == 0 ? playerSide : activePlayer;

        final short tileId = animFrames[animIndex][graphicId + 1];
        final byte[] k = formatMessage(getTile(tileId));

        textRows[target] = k;

        animations[0].setImage(k, 198, true);

        // Sets bits 1 and 2 in the target's byte of dirtyFlagsB (0x600 for target 1); the chained
        // assignment then ORs all of dirtyFlagsB into alignOffset.
        alignOffset |= dirtyFlagsB |= 6 << (target << 3);
    }

    /**
     * Events 30 and below are dropped unless statValues[4] is 1. The tail wraps at 20, so with
     * more than 20 pending events the oldest unread slot is overwritten.
     */
    private static void enqueueEvent(int event, int arg) {
        /** insert into queue at tail */
        if (!(event > 30 || statValues[4] == 1)) {
            return;
        }
        queueTail = (queueTail + 1) % 20;
        eventQueue[queueTail] = event;
        eventArgs[queueTail] = arg;

        ++pendingFlags;
    }

    private static void queueAndFlush(int event, int arg) {
        enqueueEvent(event, arg);
        flushQueue();
    }

    /**
     * Loads the head event only when no stage is active and something is pending; otherwise queued
     * events wait for a later flush.
     */
    private static void flushQueue() {
        /** skip if there is a tile being processed */
        if (!(currentTile != -1 || pendingFlags <= 0)) {
            dequeueEvent();
        }
    }

    /**
     * Expects pendingFlags > 0. The stage is loaded before the head advances because loadStage
     * reads the head slot.
     */
    private static void dequeueEvent() {
        loadStage(eventQueue[queueHead], eventArgs[queueHead]);
        --pendingFlags;


        /** update the head */
        queueHead = (queueHead + 1) % 20;

        setGameState(2);
    }

    /**
     * Marks all slots -1 and resets the indices to their starting values, so the next enqueue
     * lands in slot 0 again.
     */
    private static void clearQueue() {
        /** reset the queue */
        for (int ii = 0; ii < 20; ++ii) {
            eventArgs[ii] = eventQueue[ii] = -1;
        }
        queueHead = 0;
        queueTail = -1;
        pendingFlags = 0;
    }

    /**
     * Installs stage as currentTile and builds its three texts from eventTable. The size defaults
     * to 96 long and 180 high before the mode in slot 3 adjusts it.
     */
    private static void loadStage(int stage, int arg) {
        final int prevTile = currentTile;
        final int prevAnim = animFrame4;
        currentTile = stage;

        if (prevTile == -1) {
            animFrame4 = 0;
        } else {
            animFrame4 = 12;
            hasAnimation = true;
        }

        animLength = 96;
        animHeight = 180;


        final short[] tile = eventTable[currentTile];


        tileImageA = (tile[0] != -1) ?
                formatMessage(getTile(tile[0])) : null;

        subtitleBytes = (tile[1] != -1) ?
                formatMessage(getTile(tile[1])) : null;

        bodyBytes = (tile[2] != -1) ?
                formatMessage(getTile(tile[2])) : null;


        // Mode 4 takes its body text raw from attackTable, mode 8 uses a long 43200 by 321 panel,
        // mode 2 only sets hasAnimation, and modes 5 and 6 size the panel from a sprite.
        if (tile[3] == 4) {
            bodyBytes = getTile(attackTable[activeSide][0]);
        } else
            if (tile[3] == 8) {
                animHeight = 321;
                animLength = 43200;
            } else
                if (tile[3] != 5 && tile[3] != 6) {
                    if (tile[3] == 2) {
                        hasAnimation = true;
                    }
                } else {

                    // Mode 5 compares playerSide with itself, so it always picks altIndex; mode 6
                    // picks altIndex only when activeCellSide is the player's side.
                    final int pageIndex =
                            (tile[3] == 5 ? playerSide :
                                    activeCellSide) ==
                                    playerSide ? altIndex : awayColor;

                    final int file =
                            tile[3] == 6 ?
                                    activeCellSide == playerSide ? altIndex : awayColor : 0;


                    final Sprite spriteTile = findSprite(tile, currentSide2 == playerSide ? altIndex : awayColor);

                    spriteTile.applyPalette(pageIndex, file);
                    spriteTile.palette = pageIndex;

                    // A 12-pixel margin on each side of the frame, so a frame 100 wide gives 124.
                    animLength = (12 + spriteTile.getFrameWidth(file) + 12);
                    animHeight = 141;
                }


        if (bodyBytes != null)
            animations[0].setImage(bodyBytes, 236, true);


        // Music starts only if the previous stage had begun animating or none was active, and arg
        // is not -1.
        if ((prevTile == -1 || prevAnim > 0) &&
                arg != -1)
            SoundManager.startTrack(arg);

        // Centres the panel on y 155; a height of 180 gives 155 - 90 - 1 = 64.
        animBaseY =
                (155) -
                        (animHeight >> 1) - 1;

        actionPending = false;
    }

    /**
     * Only valid for modes 5 and 6, which read rows 1 and 2 of entryIndices.
     */
    private static Sprite findSprite(short[] tile, int side) {
        final int ii = 1 + (tile[3] - 5);


        final int tileId = (entryIndices[ii * 17 + 15 + side]) -
                spriteBase;

        return bulletSprites[tileId];
    }

    private static void setGameState(int state) {
        // An active stage overrides the attack state too, so a stage always ends in state 2.
        if (attackMode && state != 4 && bufferK == null) {
            state = 4;
            needsRedraw = true;
        }

        if (currentTile != -1) {
            state = 2;
            needsRedraw = true;
        }

        // The resolved state is stored before the button ids are chosen, including when the
        // default branch returns early.
        scrollX2 = state;

        int btnLeft;
        int btnRight;
        switch (state) {
            case 1:
                btnLeft = 4364;
                btnRight = 4354;
                break;

            case 2:
                btnLeft = 4364;
                btnRight = 4387;
                break;

            case 3:
                btnLeft = 4364;
                btnRight = 4385;
                break;

            case 4:
                btnLeft = 4364;
                btnRight = 4387;
                break;

            case 5:
                btnLeft = 4364;
                btnRight = -1;
                break;

            default:
                // While a stage is still animating, the state is stored but the button ids stay as
                // they were.
                if (currentTile != -1 && animFrame4 < animLength - 1) {
                    return;
                }
                if (hintState == 0 && ((unitFlags[selectedIndex] & 0x7fffffff) == 3 || (unitFlags[selectedIndex] & 0x7fffffff) == 2)) {
                    if (selectedSide == currentSide2 && (unitFlags[selectedIndex] & 0x7fffffff) == 3) {
                        btnLeft = 4364;
                        btnRight = 4381;
                        break;
                    }
                    btnLeft = 4364;
                    btnRight = 4385;
                    break;
                }
                btnLeft = 4364;
                btnRight = -1;
                break;
        }

        setTopBottomIds(btnLeft, btnRight);
    }

    private static Sprite loadSpriteDefault(int id) {
        return loadSpriteCached(id, true);
    }

    /**
     * Always uses tag 0 as the palette.
     */
    private static Sprite loadSpriteCached(int id, boolean cache) {
        return loadSpriteFromStream(id, 0, cache);
    }

    /**
     * With cache set, images are built and the raw bytes are dropped, so the sprite cannot rebuild
     * images later.
     */
    private static Sprite createSprite(byte[] bytes, int tag, boolean cache) {
        final Sprite spr = new Sprite();
        spr.loadFromBytes(bytes, 0);
        if (cache) {
            spr.createImages(tag, 0, -1, -1);
            spr.rawData = null;
        }
        spr.palette = tag;
        return spr;
    }

    /**
     * Any exception while opening or parsing yields null, which callers must check. lastLength is
     * read after openChunkStream returns and is passed as the byte count.
     */
    private static Sprite loadSpriteFromStream(int id, int tag, boolean cache) {
        Sprite spr;

        spr = new Sprite();
        final InputStream input;
        try {
            input = openChunkStream(id);
            spr.loadFromStream(input, 0, lastLength);
            input.close();
            System.gc();
            if (cache) {
                spr.createImages(tag, 0, -1, -1);
                spr.rawData = null;
            }
            spr.palette = tag;
        } catch (Exception ie) {
            spr = null;
        }

        System.gc();
        return spr;
    }

    /**
     * Limits drawing to the map view band of the 240-pixel-wide screen.
     */
    private static void clipToMapView() {
        graphics.setClip(0, cameraOffsetY, 240, viewHeight);
    }

    private static void clipToTop() {
        graphics.setClip(0, 0, 240, cameraOffsetY);
    }

    /**
     * Covers the 29-pixel status bar just below the map view.
     */
    private static void clipToStatusBar() {
        final int y = cameraOffsetY + viewHeight;

        graphics.setClip(0, y, 240, 29);
    }

    private static void clipFull() {
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * A step in x moves 16 right and 8 up, and a step in y moves 16 right and 8 down: (1,0) gives
     * (16,-8) and (1,1) gives (32,0).
     */
    private static void setIsoOffset(int x, int y) {
        cursorX = (16 * x + 16 * y);

        cursorY = (-8 * x + 8 * y);
    }

    private static void setSpriteOffset(int index, int x, int y) {
        setIsoOffset(x, y);
        cursorX += isoOffsets[(index << 1) + 0];
        cursorY += isoOffsets[(index << 1) + 1];
    }

    /**
     * Converts map coordinates to screen coordinates relative to the camera.
     */
    private static void setScreenOffset(int x, int y) {
        // The camera point animX + lastRandom + 3 lands at screen x 120, the horizontal centre.
        cursorX = (x
                - (animX + lastRandom + 3)
                + 120);

        cursorY = (y
                - (animY + cursorX3 + 3)
                + cameraOffsetY
                /* vertical center */
                + (viewHeight >> 1));
    }

    /**
     * Find the tile position under the given pixel using sprite offsets.
     */
    private static void setTileFromScreen(int index, int screenX, int screenY) {
        // Inverts setSpriteOffset: (X-ox)/16 is x+y and (Y-oy)/8 is y-x. Pixels (48,-8) with zero
        // offsets give x = (3 - (-1)) / 2 = 2 and y = -1 + 2 = 1. Division truncates toward zero
        // for pixels between tiles.
        cursorX = (((screenX - isoOffsets[(index << 1) + 0]) / 16) -
                (screenY - isoOffsets[(index << 1) + 1]) / 8) / 2;
        cursorY = (screenY - isoOffsets[(index << 1) + 1]) / 8 + cursorX;
    }

    private static void drawSpriteAtTile(Sprite spr, int frame, int tile, int tx, int ty) {
        // setSpriteOffset writes cursorX and cursorY, which are then passed in as the map position
        // to convert.
        setSpriteOffset(tile, tx, ty);

        drawSpriteAtScreen(spr, frame, cursorX, cursorY);
    }

    private static void drawSpriteAtScreen(Sprite spr, int frame, int x, int y) {
        setScreenOffset(x, y);

        drawSprite(spr, frame,
                cursorX,
                cursorY);
    }

    private static void drawSprite(Sprite spr, int frame, int x, int y) {
        spr.drawFrame(graphics,
                frame,
                x, y,
                0, 0, 0);
    }

    private static void drawSpriteFrame(Sprite spr, int collection, int frame, int x, int y) {
        spr.drawAnimFrame(graphics,
                collection,
                frame,
                x, y,
                0, 0, 0);
    }

    /**
     * Converts tile to map pixels, then to screen pixels, reusing cursorX and cursorY as both
     * input and output of setScreenOffset.
     */
    private static void drawSpriteTile(Sprite spr, int collection, int frame, int tile, int tx, int ty) {
        setSpriteOffset(tile, tx, ty);

        setScreenOffset(cursorX, cursorY);

        spr.drawFrame(graphics,
                collection,
                frame,
                cursorX, cursorY,
                0, 0, 0);
    }

    private static void drawSpriteScreen(Sprite spr, int collection, int frame, int x, int y) {
        setScreenOffset(x, y);

        spr.drawFrame(graphics, collection, frame, cursorX, cursorY,
                0, 0, 0);
    }

    /**
     * dir 0 to 3 give (16,-8), (-16,-8), (-16,8) and (16,8).
     */
    private static void setOffsetFromDir(int dir) {
        setIsoOffset(dirX[dir], dirY[dir]);
    }

    /**
     * Draws the map layers back to front, with side 1 before side 0 in each paired layer, so side
     * 0 ends up on top.
     */
    private static void renderWorld() {
        drawCount = 0;
        if (!demoMode)
            updateAnimation();


        /** set the main game's view page clip area */
        clipToMapView();

        graphics.translate(0, cameraOffsetY + 4);

        updateView();

        drawEntities(1);

        drawEntities(0);

        updateActors(2);

        drawTileMarkers(false, 1);

        drawTileMarkers(false, 0);

        drawUnitLayer();

        updateActors(1);

        drawCursor();

        // When a state 2 unit is highlighted, these sprites are skipped here because renderFrame
        // redraws that side on top afterwards.
        if ((unitFlags[selectedIndex] & 0x7fffffff) != 2 || highlightIndex == -1 || hideHover) {
            drawSprites(selectedSide == 1 ? 1 : 0);
        }

        drawUnitIcons();

        drawTileMarkers(true, 1);

        drawTileMarkers(true, 0);

        drawOverlays(1);

        drawOverlays(0);

        if (!demoMode)
            updateEffects();

        drawEffects();

        drawAttackHint();

        updateActors(0);

        graphics.translate(0, -(cameraOffsetY + 4));
    }

    private static void renderFrame() {
        boolean worldReady;
        // worldReady is false during the first animLength - 12 frames of a stage; dirty2 forces
        // one redraw anyway and is then cleared.
        if ((worldReady = !(currentTile != -1 && animFrame4 < animLength - 12)) || dirty2) {
            renderWorld();
            dirty2 = false;
        }

        if ((unitFlags[selectedIndex] & 0x7fffffff) == 2 && highlightIndex != -1 && !hideHover) {
            final byte[] page = entityTiles[currentSide2][highlightIndex];
            if (tileSprites[currentSide2][page[1]] != null) {
                graphics.translate(0, cameraOffsetY + 4);

                drawEntity(currentSide2, page);

                drawSprites(currentSide2);

                drawUnit(currentSide2, page);
                graphics.translate(0, -(cameraOffsetY + 4));
            }
        }

        // In attack mode without bufferK, the top and status areas are blanked and every dirty bit
        // is set so the panels repaint fully later; drawOverlay is skipped.
        if (attackMode && bufferK == null) {

            clipFull();
            if (worldReady) {
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, 240, cameraOffsetY + 4);
                graphics.fillRect(0, cameraOffsetY + viewHeight, 240, 29);

                /** blinking hint, shown while bit 2 of the counter is clear */
                if (!demoMode && (cursorX4 & 0x4) < 2) {

                    animations[2].palette = 1;

                    animations[2].drawText(graphics, getTile(12032), 238,
                            33,
                            10);
                }

            }
            updateMessage();

            dirtyFlagsB = 0xffff;
            alignOffset = 0xffff;
            return;
        }

        /** draw top and bottom panels */
        drawOverlay();
    }

    private static void updateView() {
        // Tile cell of the camera point relative to the screen centre (120,160), in 32 by 16 pixel
        // tiles.
        final int cX = (animX + lastRandom + 3 - 120) / 32;
        final int cY = (animY + cursorX3 + 3 - 160) / 16;

        if (cameraMoving) {
            scrollTo(cX, cY);
            cameraMoving = false;
        }

        drawBackdrop();
    }

    /**
     * Stores the buffer size as negative tile counts and asks the next updateView to scroll.
     */
    private static void markViewDirty() {
        scrollX = -bufferWidth / 32;
        scrollY = -bufferHeight / 16;

        cameraMoving = true;
    }


}
