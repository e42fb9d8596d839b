/*
 * Loads and shows the game's loading screens through one event dispatcher, runEnter, which shares
 * all of its state through static fields. Event 5 prepares a loading screen, event 2 runs one
 * numbered step of the sequence chosen by gameState, event 3 draws the screen, and event 4 drops
 * the screen's sprites. Each step in event 2 is picked by levelCount and leaves a progress
 * percentage in lastY, which event 3 turns into a bar and a label. Startup steps call the table
 * readers at the bottom of the file. Each reader opens a numbered resource, skips one leading int
 * and fills fixed-size static arrays, ignoring any exception.
 */
package NBCO;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends Canvas implements Runnable {
    static char[] charTable;
    static char[] charBuffer;
    static char[] textBuffer;
    static char[] lineBuffer;
    static char[] wordBuffer;
    static int screenIndex;
    static char[] scratchChars;
    public static Graphics graphics;
    public static int lives;
    public static int altRandomSeed;
    public static int levelCount;
    public static byte[] saveBuffer;
    /**
     * Three font sprites, created in loadSprites. Event 3 uses index 2 for the title line, index 1
     * for the panel heading and level line, and index 0 for body text and the percentage.
     */
    public static Sprite[] animations = new Sprite[3];
    public static int optionIndex;
    public static int pageIndex;
    public static short[] shortTable;
    public static boolean exitRequested;
    public static boolean fontsBuilt;
    public static byte[] byteBuffer;
    public static String playerName;
    public static int eventCounter;
    public static int[] statValues = null;
    public static boolean forceReload;
    public static int flags;
    public static short mapWidth;
    public static short lastAction2;
    public static short bottomTextId;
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
    public static byte[][] tileRows;
    public static byte[] unitCountPerSide;
    static int overlayState = 0;
    public static int phase;
    public static int blinkPhase;
    public static short[] tileInfo;
    public static int[] tileTable;
    public static short[][] glyphTable;
    public static byte[] glyphFlags;
    public static short[][] frameTable;
    public static short[][] motionTable;
    public static final int[][] playerStats = new int[2][27];
    public static final int[][] playerStatsBase = new int[2][27];
    public static byte[][][] mapTiles;
    public static int[] mapWidths;
    public static int[] mapHeights;
    public static int[] isoOffsets;
    public static Sprite[][] tileSprites;
    public static Sprite activeSprite;
    public static Sprite attackHint;
    public static int loadedChunk;
    public static int spriteBase;
    public static int spriteMax;
    public static int spriteRange;
    public static Sprite[] bulletSprites;
    public static int[] entryIndices;
    public static Sprite[] unitList;
    public static Sprite flagSprite;
    public static Sprite bossSprite;
    public static Sprite[] attackIcons;
    public static Sprite selectedUnit;
    public static Sprite[] arrowSprites;
    public static Sprite modeSprite;
    public static Sprite iconSprite;
    public static Sprite frameSprite;
    public static Sprite enemySprite;
    public static Sprite cellSprite;
    public static Sprite[] barSprites;
    /**
     * Sprite ids indexed as [altIndex][colorB] or [awayColor][dirE] in battle step 10, so all four
     * indices must be 0 or 1.
     */
    public static final int[][] colorPairs = {{153, 154}, {155, 156}};
    public static Sprite activeBlock;
    public static Sprite headerSprite;
    public static int gameState;
    /**
     * Loading progress in percent, from 0 to 100. The value -1 hides the progress bar in event 3.
     */
    public static int lastY;
    public static int pendingIndex;
    public static int bottomOffset;
    public static int viewHeight;
    public static int dirtyFlagsA;
    public static int dirtyFlagsB;
    public static byte[][][] cellMaps;
    public static int[] blockCounts;
    public static byte[][][] entityList;
    public static int[] blockCountsB;
    public static byte[][] cellStates2;
    public static byte[] candidateCells;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int mapSize2;
    public static byte[][] actionLog;
    public static int[] cardLengths;
    public static int animFrame2;
    public static int animFrame3;
    public static int animFrame4;
    public static boolean isRestored;
    public static int[] counterB;
    public static byte[] bufferK;
    public static byte[] cacheBuffer;
    public static byte[] bufferN;
    public static byte[] pathCols;
    public static int pathLength;
    public static boolean attackMode;
    public static byte[][][] entityTiles;
    public static byte[][][] entityValues;
    public static byte[][][] cellFlags;
    public static int entityCursor;
    /**
     * -1 in both hover coordinates is the starting value, before any cell is set.
     */
    public static int hoverX = -1;
    public static int hoverY = -1;
    public static int hoverState;
    public static int selectedSide;
    public static int currentSide2;
    public static int highlightIndex;
    public static int highlightTimer;
    public static int turnCounter;
    public static byte[] cardOffsets;
    public static byte[] cachedUnit;
    public static int actionType;
    public static int actionFrame;
    public static int lastAction;
    public static boolean dragging;
    public static int cursorX2;
    public static int cursorY2;
    public static int animStep;
    public static boolean canMoveHere;
    public static int stepEffectLeft;
    public static int stepEffectTop;
    public static int[] moveXs;
    public static int[] moveYs;
    public static byte[] pendingBytes;
    public static byte[] selectedCellMoves;
    public static int[] hpValues;
    public static int[] activeValues;
    public static int goalX;
    public static int goalY;
    public static int dirtyMask;
    public static int foeY;
    public static int[] lastCursorX;
    public static int[] columnIndices;
    public static boolean attackHappened;
    public static byte[][] fleet;
    public static int fleetSize;
    public static boolean hasUnitList;
    public static Sprite[] tableSprites;
    public static int[][] actors;
    public static Sprite backdropSprite;
    public static Sprite portraitSprite;
    public static int[] offsetX;
    public static int[] offsetY;
    public static int[] codeTable;
    public static int bannerCount;
    public static int[] cellStates;
    public static int[] eventQueue;
    public static int[] eventArgs;
    public static int pendingFlags;
    public static int currentTile;
    public static boolean actionPending;
    public static int animIndex;
    public static byte[][] textRows;
    public static byte[] stepsA;
    public static byte[] stepsB;
    public static byte[] stepsC;
    public static int[][] effects;
    public static int[] aimDirections;
    public static int bestTime;
    public static boolean cancelled;
    public static int candidateCount;
    public static boolean abortRequested;
    public static boolean queuedSave;
    public static int[][] animations2;
    public static Sprite[] explosionSprites;
    public static int activeCellSide;
    public static int activeLevel;
    /**
     * Text ids indexed by activeLevel = (statValues[10] - 1) / 3, so statValues[10] must lie
     * between 1 and 21. For example, 21 gives (21 - 1) / 3 = 6, the last entry.
     */
    static final short[] barFrames = {9985, 9986, 9987, 9988, 9989, 9990, 9991};
    public static int lastCenterX;
    public static int lastCenterY;
    public static boolean flagE = false;

    // event 2: one loading step, 3: draw loading screen, 5: start loading, 4: finish loading
    private static void runEnter(int event) {
        // One loading step; the caller decides when to call again, and levelCount chooses the
        // step.
        if (event == 2) {
            // gameState 0 runs startup steps 0 to 12. gameState 1 runs battle steps 0 to 13, and
            // its default case hands over to state 2.
            switch (gameState) {
                case 0:
                    switch (levelCount) {
                        case 0:
                            // The header sprite is created before block 1 is unloaded; event 5
                            // loaded block 1 with loadChunkTable(1). lastY = -1 keeps the bar
                            // hidden on this first step.
                            headerSprite = loadSpriteDefault(53);
                            unloadBlock(1);
                            lastY = -1;
                            break;
                        case 1:
                            // playerName receives the MIDlet-Version application property, which
                            // MIDP returns as null when the property is not defined.
                            playerName = ((MIDlet) GameLauncher.midlet).getAppProperty("MIDlet-Version");
                            // Every array the later steps and battle code fill is allocated once,
                            // here. Where the first dimension is 2, later loops index it by side
                            // with i = 0 or 1 (for example cardOffsets[i] and hpValues[i]).
                            byteBuffer = new byte[256];
                            tileRows = new byte[2][24];
                            unitCountPerSide = new byte[2];
                            mapTiles = new byte[2][][];
                            mapWidths = new int[2];
                            mapHeights = new int[2];
                            isoOffsets = new int[4];
                            tileSprites = new Sprite[2][24];
                            unitList = new Sprite[3];
                            attackIcons = new Sprite[5];
                            arrowSprites = new Sprite[5];
                            barSprites = new Sprite[2];
                            cellMaps = new byte[2][23][];
                            blockCounts = new int[2];
                            entityList = new byte[2][23][];
                            blockCountsB = new int[2];
                            cellStates2 = new byte[2][196];
                            candidateCells = new byte[196];
                            flagE = false;
                            bufferN = new byte[196];
                            pathCols = new byte[196];
                            cardLengths = new int[2];
                            // Each of the 24 entries per side holds 3 + 3 + 6 = 12 bytes.
                            entityTiles = new byte[2][24][3 + 3 + 6];
                            entityValues = new byte[2][24][5];
                            cellFlags = new byte[2][24][5];
                            cardOffsets = new byte[2];
                            moveXs = new int[24];
                            moveYs = new int[24];
                            selectedCellMoves = new byte[2];
                            hpValues = new int[2];
                            activeValues = new int[2];
                            fleet = new byte[24][12];
                            tableSprites = new Sprite[3];
                            actors = new int[7][7];
                            offsetX = new int[16];
                            offsetY = new int[16];
                            codeTable = new int[16];
                            cellStates = new int[16];
                            textRows = new byte[2][];
                            stepsA = new byte[2];
                            stepsB = new byte[2];
                            stepsC = new byte[2];
                            effects = new int[24][9];
                            aimDirections = new int[2];
                            animations2 = new int[40][12];
                            explosionSprites = new Sprite[7];
                            counterB = new int[2];
                            lastCursorX = new int[2];
                            columnIndices = new int[2];
                            initSlots();
                            // Startup steps 1 to 11 set lastY to (levelCount - 1) * 10. For
                            // example, step 4 gives (3 * 100) / 10 = 30, and step 11 reaches 100.
                            lastY = (0 * 100) / 10;
                            break;
                        case 2:
                            // Block 2 stays loaded through steps 2 to 8 and is released in step 9.
                            loadChunkTable(2);
                            initCharMap();
                            lastY = (1 * 100) / 10;
                            break;
                        case 3:
                            // loadSprites must run first, because initSpriteAnims reads
                            // paletteCount from the three font sprites it creates.
                            loadSprites();
                            initSpriteAnims();
                            lastY = (2 * 100) / 10;
                            break;
                        case 4:
                            readTileTable();
                            readTileInfo();
                            createBackBuffer();
                            lastY = (3 * 100) / 10;
                            break;
                        case 5:
                            readGlyphTable();
                            lastY = (4 * 100) / 10;
                            break;
                        case 6:
                            readFrameTable();
                            lastY = (5 * 100) / 10;
                            break;
                        case 7:
                            readMotionTable();
                            readShortTable();
                            lastY = (6 * 100) / 10;
                            break;
                        case 8:
                            readEntryIndex();
                            lastY = (7 * 100) / 10;
                            break;
                        case 9:
                            unloadBlock(2);
                            System.gc();
                            lastY = (8 * 100) / 10;
                            break;
                        case 10:
                            // Block 14 is open only for this step: every sprite from 137 to 152 is
                            // created between loadChunkTable(14) and unloadBlock(14).
                            loadChunkTable(14);
                            flagSprite = loadSpriteDefault(137);
                            attackHint = loadSpriteDefault(138);
                            frameSprite = loadSpriteDefault(139);
                            cellSprite = loadSpriteDefault(140);
                            attackIcons[4] = loadSpriteDefault(142);
                            explosionSprites[4] = loadSpriteDefault(141);
                            attackIcons[0] = loadSpriteDefault(143);
                            // Loads sprite ids 144 to 148 into arrowSprites[0..4].
                            for (int i = 0; i < 5; ++i) arrowSprites[i] = loadSpriteCached(144 + i, true);

                            // The cached load is followed by explicit builds of palettes 0 and 1.
                            // Only after those builds is rawData cleared, so the builds must stay
                            // before the clear.
                            activeSprite = loadSpriteCached(150, false);
                            activeSprite.buildImage(0, 0, -1, -1);
                            activeSprite.buildImage(1, 0, -1, -1);
                            activeSprite.rawData = null;
                            iconSprite = loadSpriteDefault(149);
                            attackIcons[2] = loadSpriteDefault(151);
                            selectedUnit = loadSpriteCached(152, false);
                            // The copyImage calls also run before rawData is cleared on
                            // selectedUnit.
                            selectedUnit.copyImage(1, 0);
                            selectedUnit.copyImage(0, 1);
                            selectedUnit.copyImage(2, 2);
                            selectedUnit.copyImage(2, 3);
                            selectedUnit.rawData = null;
                            unloadBlock(14);
                            System.gc();
                            lastY = (9 * 100) / 10;
                            break;
                        case 11:
                            // lives and altRandomSeed are both seeded from the low 32 bits of the
                            // current time in milliseconds.
                            lives = (int) System.currentTimeMillis();
                            altRandomSeed = (int) System.currentTimeMillis();
                            hasUnitList = false;
                            loadChunkTable(16);
                            // MidiPlayer loads its players while block 16 is open; the block is
                            // released right after.
                            MidiPlayer.loadPlayers();
                            unloadBlock(16);
                            System.gc();
                            lastY = (10 * 100) / 10;
                            break;
                        case 12:
                            // The final startup step sets exitRequested and moves to state 1. No
                            // lastY update is needed because the bar already reads 100.
                            exitRequested = true;
                            replaceState(1, true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    switch (levelCount) {
                        case 0:
                            // Battle loading starts by unloading block 1 and calling
                            // releaseSprites. That clears fontsBuilt, so a later initSpriteAnims
                            // builds the font images again.
                            unloadBlock(1);
                            resetAll();
                            releaseSprites();
                            System.gc();
                            MidiPlayer.play(pendingIndex);
                            // Battle steps use explicit percentages (2, 8, 16, 25 and so on up to
                            // 100) instead of the startup formula.
                            lastY = 2;
                            break;
                        case 1:
                            setOffsetFromDir(cellX, playerIndex);
                            lastY = 8;
                            break;
                        case 2:
                            loadSpriteSet(playerSide, altIndex);
                            lastY = 16;
                            break;
                        case 3:
                            loadSpriteSet(activePlayer, awayColor);
                            lastY = 25;
                            break;
                        case 4:
                            // spriteRange + 1 slots cover every sprite id from spriteBase to
                            // spriteMax. For example, base 200 and max 210 give 11 slots, indexed
                            // 0 to 10 by spriteId - spriteBase.
                            bulletSprites = new Sprite[spriteRange + 1];
                            // Visits blocks 11 and 12 in turn. A sprite is loaded only while the
                            // block recorded for it in saveBuffer[spriteId] is open.
                            for (int soundId = 11; soundId <= 12; ++soundId) {
                                loadChunkTable(soundId);
                                for (int idx = 0; idx < 11; ++idx) {
                                    int spriteId;
                                    // When flags bit 8 is set, only entries 1 and 2 are used. Slot
                                    // 15 + playerSide of each 17-int record holds the side's
                                    // sprite id; for idx 3 and playerSide 1 that is
                                    // entryIndices[67]. Because && short-circuits, spriteId is
                                    // assigned only when the first test passes, and -1 marks "no
                                    // sprite".
                                    if (((flags & 8) == 0 || idx == 1 || idx == 2) && (spriteId = entryIndices[idx * 17 + 15 + playerSide]) != -1 && saveBuffer[spriteId] == soundId) {
                                        int _t = spriteId - spriteBase;
                                        // The null check stops a sprite from being loaded twice
                                        // when several entries share one id.
                                        if (bulletSprites[_t] == null) bulletSprites[_t] = loadSpriteCached(entryIndices[idx * 17 + 15 + playerSide], false);
                                    }
                                }
                                unloadBlock(soundId);
                            }
                            lastY = 33;
                            break;
                        case 5:
                            // Block 13 stays open until step 9 unloads it, so steps 7 to 9 can
                            // still read chunks from it.
                            loadChunkTable(13);
                            unitList[0] = loadSpriteDefault(120);
                            unitList[1] = loadSpriteDefault(121);
                            // explosionSprites[5] and [6] share the same sprite objects as
                            // unitList[0] and [1]; they are not separate copies.
                            explosionSprites[5] = unitList[0];
                            explosionSprites[6] = unitList[1];

                            backdropSprite = loadSpriteDefault(133);
                            portraitSprite = loadSpriteDefault(134);
                            lastY = 41;
                            break;
                        case 6:
                            // Step 6 only advances the bar.
                            lastY = 50;
                            break;
                        case 7:
                            // attackerSide normally equals playerIndex. It becomes 1 when
                            // playerIndex is 0 and cellX is 8, 9 or 10; for example, playerIndex 0
                            // with cellX 9 builds palette 1. Only that one image is built before
                            // rawData is dropped.
                            bossSprite = createSprite(readChunk(122), playerIndex, false);
                            attackerSide = playerIndex;
                            if (attackerSide == 0 && (cellX == 8 || cellX == 9 || cellX == 10)) attackerSide = 1;
                            bossSprite.buildImage(attackerSide, 0, -1, -1);
                            bossSprite.rawData = null;
                            lastY = 58;
                            break;
                        case 8:
                            lastY = 66;
                            // Setting lastY before the load makes no difference, because nothing
                            // draws between the two lines.
                            modeSprite = loadSpriteDefault(127);
                            break;
                        case 9:
                            attackIcons[3] = createSprite(readChunk(129), playerIndex, true);
                            enemySprite = loadSpriteCached(128, false);
                            // Three images are built: first the color of side 1, then the color of
                            // side 0, then palette 2. With playerSide 0, the order is awayColor,
                            // then altIndex, then 2.
                            enemySprite.buildImage(1 == playerSide ? altIndex : awayColor, 0, -1, -1);
                            enemySprite.buildImage(0 == playerSide ? altIndex : awayColor, 0, -1, -1);
                            enemySprite.buildImage(2, 0, -1, -1);
                            enemySprite.rawData = null;
                            // Battle view, state and screen are set up after all block-13 sprites
                            // exist and before the block is released.
                            initBattleView();
                            initBattleState();
                            setScreen(136);
                            unloadBlock(13);
                            System.gc();
                            lastY = 75;
                            break;
                        case 10:
                            loadChunkTable(15);
                            barSprites[0] = loadSpriteDefault(colorPairs[altIndex][colorB]);
                            barSprites[1] = loadSpriteDefault(colorPairs[awayColor][dirE]);
                            unloadBlock(15);
                            lastY = 83;
                            break;
                        case 11:
                            clearFlagTable();
                            for (int i = 0; i < 2; ++i) {
                                // Each side's count from countPlayable is stored after truncation
                                // to a byte. stepsA and stepsC start at -1 and activeValues at 3.
                                cardOffsets[i] = (byte) countPlayable(i);
                                hpValues[i] = 0;
                                cardLengths[i] = 0;
                                stepsA[i] = -1;
                                stepsC[i] = -1;
                                activeValues[i] = 3;
                            }
                            lastY = 91;
                            break;
                        case 12:
                            // Resets cursor, camera, queue and per-turn fields for a new battle.
                            // The cursor starts at the map center, for example (7, 6) on a 14 by
                            // 13 map.
                            cachedUnit = null;
                            actionType = -1;
                            currentSide2 = selectedSide;
                            lastAction = -1;
                            dragging = false;
                            cursorX2 = mapWidth2 >> 1;
                            cursorY2 = mapHeight2 >> 1;
                            stepEffectLeft = cursorX2;
                            stepEffectTop = cursorY2;
                            lastCenterX = cursorX2;
                            lastCenterY = cursorY2;
                            animStep = -1;
                            goalX = -1;
                            goalY = -1;
                            dirtyMask = -1;
                            foeY = -1;
                            attackHappened = false;
                            fleetSize = 0;
                            // 65535 sets every one of the low 16 bits in both flag words.
                            dirtyFlagsB = 65535;
                            dirtyFlagsA = 65535;

                            // Runs only after currentSide2 and the cursor fields are assigned,
                            // because it takes them as arguments.
                            setCameraTarget(currentSide2, cursorX2, cursorY2);
                            activeCellSide = -1;
                            animFrame2 = 0;
                            animFrame3 = 0;
                            animIndex = -1;
                            currentTile = -1;
                            // Fresh queues of 20 entries are created before clearQueue runs, so
                            // clearQueue works on the new arrays.
                            eventQueue = new int[20];
                            eventArgs = new int[20];
                            pendingFlags = 0;
                            clearQueue();
                            actionPending = false;

                            actionFrame = 0;

                            actionLog = new byte[2][196];
                            canMoveHere = true;
                            bottomOffset = 29;  // 0x1d
                            viewHeight = 252;
                            pendingBytes = null;
                            selectedCellMoves = null;

                            eventCounter = 0;
                            bufferK = null;
                            cacheBuffer = null;
                            pathLength = 0;
                            attackMode = false;
                            // The char literal widens to 65535, so phase is either 0 or 65535.
                            phase = difficulty == 0 ? 0 : '\uffff';
                            // isRestored is only ever set to true here. When flags bit 8 is set
                            // and selectedSide differs from activePlayer, it keeps its earlier
                            // value.
                            if ((flags & 8) == 0 || selectedSide == activePlayer) isRestored = true;

                            for (int i = 0; i < 2; ++i) {
                                counterB[i] = 0;
                                lastCursorX[i] = -1;
                                columnIndices[i] = -1;
                            }

                            bannerCount = 0;
                            // Clears all 16 entries allocated in startup step 1.
                            for (int i = 0; i < cellStates.length; i++) cellStates[i] = 0;

                            highlightIndex = -1;
                            highlightTimer = 0;
                            bestTime = 0;
                            cancelled = false;
                            candidateCount = 0;
                            abortRequested = false;
                            queuedSave = false;
                            reset();
                            resetAllRecords();
                            lastY = 96;
                            break;
                        case 13:
                            // Effects are cleared only when forceReload is set; otherwise they
                            // carry over.
                            if (forceReload) clearEffects();

                            System.gc();
                            lastY = 100;
                            break;
                        default:
                            // Any step after 13 hands over to state 2.
                            replaceState(2, true);
                            break;
                    }
                    break;
            }
            // Garbage collection runs after every step of either sequence.
            System.gc();
        } else if (event == 3) {
            // Resetting the clip first means the clip left by the previous frame's bar (x 10 to
            // 230) cannot limit the black fill.
            clipFull();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);

            if (headerSprite != null) headerSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);

            // A negative mapWidth skips the title line; getTile receives mapWidth as a text id.
            if (mapWidth >= 0) {
                animations[2].palette = playerSide == playerSide ? altIndex : awayColor;
                animations[2].drawText(graphics, getTile(mapWidth), 120, 27, 3);
            }
            // The panel is drawn only when both text ids are non-negative. Its fill and border
            // colors depend on whether altIndex is 0.
            if (lastAction2 >= 0 && bottomTextId >= 0) {
                graphics.setColor(altIndex == 0 ? 80 : 5242880);
                graphics.fillRect(0, 69, 240, 116);
                graphics.setColor(altIndex == 0 ? 3162320 : 13647920);
                graphics.drawRect(-1, 69, 242, 116);

                animations[1].palette = 0;
                animations[1].drawText(graphics, getTile(lastAction2), 120, 84, 3);

                animations[0].palette = 0;
                byte[] msg = getTile(bottomTextId);
                // The message is given a 230-pixel limit, which leaves 5 pixels inside each edge
                // of the 240-pixel width, and is then drawn as lines from y = 105.
                animations[0].wrapText(msg, 230, true);
                animations[0].drawTextLines(graphics, msg, 120, 105, 1);

                // The level line draws label text 9984, then draws barFrames[activeLevel]
                // immediately after it, at x = 6 plus the label's measured width.
                if (isStageValid()) {
                    animations[1].palette = 0;
                    byte[] lvl1 = getTile(9984);
                    int labelWidth = animations[1].textWidth(lvl1, 0, lvl1.length - 1);
                    activeLevel = (statValues[10] - 1) / 3;
                    int lineIndex = 0;
                    animations[1].drawTextLines(graphics, lvl1, 6, 173, 20);
                    animations[1].drawTextLines(graphics, getTile(barFrames[activeLevel]), 6 + labelWidth, 173, 20);
                }
            }
            // progress bar with percentage
            if (lastY != -1) {
                // The clip keeps the bar and its sprite 10 pixels inside each screen edge.
                graphics.setClip(10, 0, 240 - 20, 320);
                // The animation frame is lastY / 10, capped at the last frame of animation 0. For
                // example, 100 gives frame 10, or fewer if the animation is shorter.
                int frame = lastY / 10;
                if (frame > activeBlock.frameCount(0) - 1) frame = activeBlock.frameCount(0) - 1;

                // Scales 0 to 100 onto the screen width: 614 * 100 >> 8 = 239, and 614 * 50 >> 8 =
                // 119.
                int barWidth = 614 * lastY >> 8;
                graphics.setColor(4146687);
                graphics.drawLine(0, 320 - 8, 240, 320 - 8);
                graphics.fillRect(0, 320 - 13, barWidth, 5);
                // The progress sprite is drawn at the tip of the bar, x = barWidth, on the
                // baseline at y = 312.
                activeBlock.drawAnimFrame(graphics, 0, frame, barWidth, 320 - 8, 0, 0, 0);

                // Startup steps 1 and 2 show the bar before loadSprites (step 3) has created the
                // fonts, so the percentage label waits for font 0 to exist.
                if (animations != null && animations[0] != null) {
                    String lvl = "" + lastY + "%";
                    animations[0].drawString(graphics, lvl, 120, 295, 1);
                }
            }
        } else if (event == 5) {
            setTopBottomIds(-1, -1);
            loadChunkTable(1);
            // blinkPhase is the palette argument for the progress sprite built from chunk 54 of
            // block 1. lastY = 0 makes the bar visible from the first drawn frame.
            blinkPhase = nextRandomAlt(2);
            activeBlock = createSprite(readChunk(54), blinkPhase, true);
            lastY = 0;

            // pick a random message pair
            if (bottomTextId < -1) {
                // A value below -1 selects a message group: -2 selects messagePairs[0], and -3
                // selects messagePairs[1].
                short[] pairs = messagePairs[-bottomTextId - 2];
                int pairCount = pairs.length >> 1;
                // Each pair takes two shorts (heading id, then body id). A group of 6 shorts gives
                // 3 pairs, and idx becomes 0, 2 or 4.
                int idx = nextRandomAlt(pairCount) << 1;
                lastAction2 = pairs[idx + 0];
                bottomTextId = pairs[idx + 1];
            }
        } else if (event == 4) {
            // Clearing both references after loading lets their images be garbage collected.
            activeBlock = null;
            headerSprite = null;
        }
    }

    /**
     * Creates the three font sprites from ids 63, 64 and 65. Only the first two get a line spacing
     * of 4.
     */
    private static void loadSprites() {
        animations[0] = loadFontSprite(63);
        animations[0].lineSpacing = 4;
        animations[1] = loadFontSprite(64);
        animations[1].lineSpacing = 4;
        animations[2] = loadFontSprite(65);
    }

    /**
     * Builds every palette image of all three fonts. The fontsBuilt guard skips the work until
     * releaseSprites clears it.
     */
    private static void initSpriteAnims() {
        if (fontsBuilt) return;

        for (int i = 0; i < animations[0].paletteCount; i++) animations[0].buildImage(i, 0, -1, -1);
        for (int i = 0; i < animations[1].paletteCount; i++) animations[1].buildImage(i, 0, -1, -1);
        for (int i = 0; i < animations[2].paletteCount; i++) animations[2].buildImage(i, 0, -1, -1);
        fontsBuilt = true;
    }

    /**
     * The reverse of initSpriteAnims: it releases the font images and clears fontsBuilt, doing
     * nothing if they are not built.
     */
    private static void releaseSprites() {
        if (!fontsBuilt) return;

        animations[0].releaseImages();
        animations[1].releaseImages();
        animations[2].releaseImages();
        fontsBuilt = false;
    }

    // 24 records of 12 shorts; read errors leave the table partly filled
    private static void readTileInfo() {
        try {
            // 24 records of 12 shorts. Slots 0 to 7 are fixed; the first counted list starts at
            // slot 8 and the second at slot 10, so each list fits two values.
            tileInfo = new short[288];
            DataInputStream stream = openData(55);
            // The leading int is read and ignored, as in every reader here.
            stream.readInt();
            for (int i = 0; i < 24; i++) {
                int base = i * 12;
                tileInfo[base + 0] = stream.readShort();
                tileInfo[base + 1] = stream.readShort();
                tileInfo[base + 2] = stream.readShort();
                tileInfo[base + 3] = stream.readShort();
                tileInfo[base + 4] = stream.readShort();
                tileInfo[base + 5] = stream.readShort();
                tileInfo[base + 6] = stream.readShort();
                tileInfo[base + 7] = stream.readShort();
                int count = stream.readInt();
                for (int j = 0; j < count; j++) tileInfo[base + 8 + j] = stream.readShort();
                count = stream.readInt();
                for (int j = 0; j < count; j++) tileInfo[base + 10 + j] = stream.readShort();
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    // 11 records of 31 ints
    private static void readTileTable() {
        try {
            // 11 records of 31 ints. Slots 0 to 2 come from shorts, slot 3 from a signed byte, a
            // counted int list starts at slot 4, and eight rows follow from slot 7.
            tileTable = new int[341];
            DataInputStream stream = openData(57);
            stream.readInt();
            for (int i = 0; i < 11; i++) {
                tileTable[i * 31 + 0] = stream.readShort();
                tileTable[i * 31 + 1] = stream.readShort();
                tileTable[i * 31 + 2] = stream.readShort();
                byte value = stream.readByte();
                tileTable[i * 31 + 3] = value;
                int count = stream.readInt();
                for (int j = 0; j < count; j++) tileTable[i * 31 + 4 + j] = stream.readInt();
                for (int j = 0; j < 8; j++) {
                    int rowLength = stream.readInt();
                    // Row j starts at 7 + j * rowLength within its record. For example, with
                    // rowLength 3, row 2 starts at slot 13.
                    for (int k = 0; k < rowLength; k++) tileTable[i * 31 + 7 + j * rowLength + k] = stream.readInt();
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static void readGlyphTable() {
        try {
            // Each of the 74 glyph entries is a flag byte followed by a variable-length array read
            // by readShortArray.
            glyphTable = new short[74][];
            glyphFlags = new byte[74];
            DataInputStream stream = openData(58);
            stream.readInt();
            for (int i = 0; i < 74; i++) {
                glyphFlags[i] = stream.readByte();
                glyphTable[i] = readShortArray(stream);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static void readFrameTable() {
        try {
            // 65 fixed rows of 4 shorts each. An exception ends the read and leaves the later rows
            // at 0.
            frameTable = new short[65][4];
            DataInputStream stream = openData(59);
            stream.readInt();
            for (int i = 0; i < 65; i++) {
                for (int j = 0; j < 4; j++) frameTable[i][j] = stream.readShort();
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static void readMotionTable() {
        try {
            // 18 fixed rows of 2 shorts each, filled the same way as frameTable.
            motionTable = new short[18][2];
            DataInputStream stream = openData(60);
            stream.readInt();
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 2; j++) motionTable[i][j] = stream.readShort();
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    // 11 records of 17 ints; also tracks the lowest and highest sprite id in slots 15..16
    private static void readEntryIndex() {
        try {
            // 187 = 11 * 17. Per record, slots 0 and 1 come from bytes, slots 2 to 13 from three
            // counted int lists starting at 2, 6 and 10, slot 14 from a byte, and slots 15 and 16
            // hold short sprite ids chosen by side.
            entryIndices = new int[187];
            DataInputStream stream = openData(56);
            stream.readInt();
            // spriteBase starts at 65535 so the first real id lowers it, and -1 ids are ignored
            // when tracking the range. If the read fails, spriteRange stays 0, because it is
            // computed only after close.
            spriteBase = 65535;
            spriteMax = 0;
            spriteRange = 0;
            for (int i = 0; i < 11; i++) {
                int base = i * 17;
                int count = stream.readInt();
                for (int j = 0; j < count; j++) entryIndices[base + 0 + j] = stream.readByte();
                count = stream.readInt();
                for (int j = 0; j < count; j++) entryIndices[base + 2 + j] = stream.readInt();
                count = stream.readInt();
                for (int j = 0; j < count; j++) entryIndices[base + 6 + j] = stream.readInt();
                count = stream.readInt();
                for (int j = 0; j < count; j++) entryIndices[base + 10 + j] = stream.readInt();
                entryIndices[base + 14] = stream.readByte();
                count = stream.readInt();
                for (int j = 0; j < count; j++) {
                    short spriteId = stream.readShort();
                    entryIndices[base + 15 + j] = spriteId;
                    if (spriteId != -1) {
                        if (spriteId < spriteBase) spriteBase = spriteId;
                        if (spriteId > spriteMax) spriteMax = spriteId;
                    }
                }
            }
            stream.close();
            // For example, ids between 200 and 210 give spriteRange = 10, which step 4 of the
            // battle sequence turns into 11 slots.
            spriteRange = spriteMax - spriteBase;
        } catch (Exception ex) {
        }
    }

    private static void readShortTable() {
        try {
            DataInputStream stream = openData(61);
            // The whole table comes from one readShortArray call after the stream is opened. On
            // failure, shortTable keeps its previous value.
            shortTable = readShortArray(stream);
            stream.close();
        } catch (Exception ex) {
        }
    }
}
