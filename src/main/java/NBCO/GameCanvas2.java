package NBCO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends Canvas implements Runnable {

    // node cells of every level

    /**
     * Flat node records, read at cellIndex(...) plus fixed offsets: offset 0 holds the node id,
     * offset 1 the parent (65535 above the root), offset 2 the child count, and offset 5 flag bits,
     * of which 0x100 is the mark and 0x400 the linked bit.
     */
   static char[] nodeCells;
    // cell offset of each level, indexed by depth - level
   static char[] levelOffsets;
    // stack used while a level is built
   static char[] buildStack;
    // index of the top level, 65535 when no level is open

    /**
     * 65535 means no node is active, so code that indexes levelOffsets with it is guarded by a check
     * against 65535.
     */
   static int depth;
    /**
     * Descriptors are stored one after another in node-id order. The kind is at offset 0 and the
     * child count at offset 1, followed by variable-length parts that pushMenu steps over to reach
     * the next node's descriptor.
     */
   static char[] nodeKinds;
    /**
     * Maps a node id to the offset of its descriptor in nodeKinds. Kind lookups elsewhere go
     * through field 0 of a cell, which holds that id.
     */
   static char[] kindIndex;
   static char[] scriptCode;
    // ring buffer of queued events (4 entries)
   static char[] eventRing;
    // head of the event ring buffer
   static int ringHead;
    /**
     * Number of events waiting in eventRing, from 0 to 4; ringPush drops a new event once it
     * reaches 4.
     */
   static int queueCount;
   static int pendingEvent;
   static int lastEvent;
    // animation slots: 4 slots of 10 chars per level
   static char[] animSlots;
    /**
     * Slot ids for the sprite cache, with -1 meaning free; pixelBuffer holds the reference count
     * of the same slot and elements its lazily loaded Sprite.
     */
   static int[] rowBuffer;
   static int[] pixelBuffer;
   static Sprite[] elements;
    /**
     * Starts at -1 so that no screen counts as current before the first one is set.
     */
   static int currentScreen = -1;
   public static GameLauncher screen;
   public static GameCanvas2 instance;
   public static Thread gameThread;
   public static Graphics graphics;
    /**
     * Starts true, so paint draws nothing until showNotify has run.
     */
   public static boolean isPaused = true;
   public static int paintCount;
   public static long frameTime;
   public static int lives;
   public static int altRandomSeed;
   public static int selectedIndex;
    /**
     * The state stack: the low 31 bits are the state id, and the top bit is set once the state has
     * received its first update; -1 marks an empty entry.
     */



    /**
     * Indexed by selectedIndex; readers mask off the top bit with 0x7fffffff before comparing
     * against the state values 2 and 3.
     */
   public static int[] unitFlags;
    /**
     * Start offsets into buffer; step 5 of updateStep2 reads a three-byte record at
     * savedValues[selectedIndex].
     */
   public static int[] savedValues;
   public static int levelCount;
    /**
     * The shared record buffer; level is its read/write cursor, which the methods below advance by
     * 4 for each int and by 1 for each byte.
     */
   public static byte[] buffer;
   public static int level;
   public static byte[][][] mapData;
    /**
     * One slot per data file; a non-null slot holds that file's chunks in memory, and readChunk
     * and openChunkStream read from it instead of streaming the file.
     */
   public static byte[][][] chunkTable;
    /**
     * Each entry holds the data file number of a global chunk, masked to 0..127
     * by loadInfoTable.
     */
   public static byte[] chunkFiles;
    /**
     * The chunk's position inside its data file, paired with chunkFiles by the same global index.
     */
   public static int[] chunkIndices;
    /**
     * Font sprites indexed by the font number that drawTextBox takes from its flags.
     */

    /**
     * Three font sprites, created in loadSprites. Event 3 uses index 2 for the title line, index 1
     * for the panel heading and level line, and index 0 for body text and the percentage.
     */
   public static Sprite[] animations = new Sprite[3];
   public static int cursor;
    /**
     * Bit masks from keyToMask: count holds the keys now held, eventCounter collects every press
     * and keysReleased every release, until clearKeys zeroes them.
     */
   public static int count;
   public static int eventCounter;
   public static int keysReleased;
    /**
     * Read by sinDeg as a lookup table for angles 0 to 90.
     */
   public static short[] sineTable;
   public static boolean needsRedraw;
   public static byte currentLevel;
   public static byte[] packedData;
   public static byte[] bottomText;
   public static boolean exitRequested;
   public static boolean actionLocked;
   public static byte[] charMap;
   public static boolean demoMode;
   public static boolean dirty;
   public static byte[] byteBuffer;
   public static String playerName;
   public static int scrollX2;
   public static int scrollY2;
   public static int animStep3;
   public static int gridHeight;
   public static int flags2;
   public static int frameTimer2;
   public static boolean hasMessage;
    /**
     * Shared stat slots: 14 holds earned achievement bits, 15 collects bits set by markPending, 4
     * equal to 1 lets low-numbered events through, and 5 chooses the phase 0 message. It starts
     * null, so it must be assigned before any of those paths run.
     */

	
	/**
	 * Null until assigned; handleEvent reads slots 3 to 20, so it must be set before any event
	 * that uses it.
	 */
   public static int[] statValues = null;
   public static int winMenu;
   public static int loseMenu;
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
   public static boolean hasPendingCheat;
   public static boolean forceReload;
   public static boolean dirty2;
    /**
     * Bit 0x400 enables achievement checks, bit 8 swaps the owner-to-side mapping in
     * loadTileGraphics, and bit 2 lets markPending fire when it is not the player's turn.
     */
   public static int flags;
   public static short titleTextId;
   public static short headingTextId;
   public static short bodyTextId;
   public static int difficulty;
   public static int playerIndex;
   public static int attackerSide;
   public static int playerSide;
   public static int altIndex;
   public static int playerPortrait;
   public static int activePlayer;
   public static int awayColor;
   public static int awayPortrait;
   public static int shotsPerTurn;
   public static int activeSide;
   public static byte[][] tileRows;
    /**
     * Number of live entries in entityTiles[side], which countPlayable and computeRatio scan.
     */
   public static byte[] unitCountPerSide;
   static int phase2 = playerSide;
   static int phase = 0;
   public static int blinkPhase;
    /**
     * Eight counters; achievement 28 needs every one to reach at least 1, and achievement 29 needs
     * every one to reach at least 2.
     */
   public static int[] actionCounts;
   public static int blinkPhase2;
    /**
     * Rows of 12 shorts per unit type. Offset 3 is the unit's length in cells, offset 6 equal to 1
     * makes the unit selectable and random-pickable, and offset 0 is passed to getTile for the
     * selected unit.
     */


    /**
     * Flat table of 12 shorts per unit type: column 3 is that type's cell count, and column 6
     * equal to 1 marks a type counted as playable.
     */

	// per unit type, 12 entries each

	// unit type records, 12 entries per type

    /**
     * Read with a stride of 12 per unit type, as unitTable[type * 12 + column]. Column 6 equal to
     * 1 marks the unit category that the hit, counter and marking code singles out.
     */
   public static short[] unitTable;
	/**
	 * Indexed as colorSet * 31 + offset + colorShade, so each color set spans 31 entries and
	 * colorShade picks a neighbour within a group.
	 */
   public static int[] handValues;
    /**
     * Per sequence, pairs of shorts: an owner code, then a text id; loadTileGraphics picks one
     * pair for every 72 ticks of animTick2.
     */
   public static short[][] animFrames;
   public static byte[] animKind;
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
	/**
	 * Indexed as [altIndex][level], so levels 0 to 26 each have a value per alt row; loadLevel
	 * reads them into winMenu and loseMenu.
	 */


    /**
     * One row per colour (altIndex 0 or 1), 27 entries each; events 178-181 fill these through
     * fillArray.
     */
   public static final int[][] winMenus = new int[2][27];
   public static final int[][] loseMenus = new int[2][27];
   public static Sprite currentMap;
    /**
     * Indexed [layer][y][x]. Each byte holds a tile index in its low 6 bits and a transform in its
     * top 2 bits, and -1 marks an empty cell.
     */
   public static byte[][][] mapTiles;
   public static int[] mapWidths;
   public static int[] mapHeights;
   public static int reserved2;
   public static int mapHeight3;
    /**
     * Pairs of x and y pixel offsets, one pair per index, read at index*2 and index*2+1.
     */
   public static int[] isoOffsets;
    /**
     * Indexed by side, then by the unit type byte entityTiles[side][i][1]; a null entry makes
     * renderFrame skip the highlighted unit.
     */
   public static Sprite[][] tileSprites;
   public static Sprite activeSprite;
   public static Sprite attackHint;
   public static int animTick2;
   public static int boardWidth2;
   public static int animFrame6;
   public static int maxRound2;
   public static int frameTimer3;
   public static int spriteBase2;
   public static int animFrame7;
   public static int bottomOffset2;
   public static int cursorY4;
    /**
     * Looked up in findSprite by an entryIndices value minus spriteBase.
     */
   public static Sprite[] bulletSprites;
    /**
     * Rows of 17 ints; findSprite reads column 15 + side of row 1 or row 2.
     */

    /**
     * Rows of 17 ints per maxRound: offsets 0 and 1 are animation bases per side, 2 to 13 are four
     * colours per playerIndex, 14 is a bar offset and 15 and 16 are sprite numbers per side.
     */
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
   // [0] the player's portrait, [1] the opponent's
   public static Sprite[] portraitSprites;
    /**
     * Portrait sprite ids indexed as [altIndex][playerPortrait] or [awayColor][awayPortrait] in
     * battle step 10, so all four indices must be 0 or 1.
     */
   public static final int[][] colorPairs = {{153, 154}, {155, 156}};
   public static Sprite activeBlock;
   public static Sprite cursorSprite;
   public static int gameState2;
   public static int lastY2;
   public static int pendingIndex2;
   public static int animX2;
   public static int animY2;
   public static int cameraOffsetY2;
   public static int viewHeight2;
   public static int alignOffset2;
   public static int dirtyFlagsB2;
   public static boolean cameraMoving2;
   public static int lastRandom2;
   public static int cursorX5;
    /**
     * Units per side, with blockCounts[side] live entries. Byte 1 is the id, 2 and 3 the cell, 4
     * the direction, 5 the status and 6 a vertical pixel offset.
     */
   public static byte[][][] cellMaps;
   public static int[] blockCounts;
   public static byte[][][] entityList;
   public static int[] entityCounts;
    /**
     * Per side, one byte per cell in row-major order (y * mapWidth2 + x). -1 marks an empty cell,
     * and otherwise the low three bits are what getTerrainCost returns.
     */

    /**
     * One flat grid per side, indexed y * mapWidth2 + x, read through tileAt.
     */
   public static byte[][] cellStates2;
    /**
     * Scratch list for pickRandomCell, one packed byte per candidate cell, so coordinates are only
     * kept in their low four bits.
     */
   public static byte[] candidateCells;
   public static int mapWidth3;
   public static int mapHeight4;
   public static int gridColor2;
   public static int[] cardTotals = new int[2];
    /**
     * Per side, one byte per entry: bits 0, 1 and 2 are flags, and bits 3 to 7 hold the type plus
     * one. Only the first cardLengths[side] entries are live, and the last of them is the top.
     */

    /**
     * Indexed [side][entry]; cardLengths[side] is the next free entry, and every resolved target
     * appends one encoded result byte here.
     */
   public static byte[][] actionLog;
   public static int[] cardLengths;
   public static byte[] lastShip;
   public static int achievementBits2;
   public static int moveIndex2;
   public static int moveCount2;
   public static int[] bestScores;
   public static boolean isRestored;
   public static boolean turnStarted;
   public static int[] turnCounts;
    /**
     * While this is null and replayMode is set, setGameState forces state 4 and renderFrame takes
     * its blank-screen branch.
     */
   public static byte[] savedState;
   public static byte[] stateBeforeReplay;
   public static byte[] replayLog;
    /**
     * pathXs and pathYs hold a recorded path of x and y cells. replayMode replays them at index
     * cardLengths[side] + availableMoves - 1, and pathLength bounds the replay.
     */
   public static byte[] pathXs;
   public static byte[] pathYs;
   public static boolean skipReplay;
   public static int pathLength2;
   public static boolean replayMode;
    /**
     * Per side, per unit: [0] slot into cellFlags/entityValues, [1] type, [2],[3] first cell, [4]
     * direction into dirX/dirY, [5] a counter (findUnitAt skips records below -3, random picks
     * need it above 0), [8] flag bits.
     */


    /**
     * Per side and unit, a byte pair: [0] indexes entityValues and [1] is the unit type row in
     * unitTable.
     */

    /**
     * Indexed [side][unit]. Each entry is the unit record described at the top of the file, and
     * only the first unitCountPerSide[side] entries are used.
     */
   public static byte[][][] entityTiles;
    /**
     * Per side, cell values for each unit; computeRatio counts entries above zero as filled.
     */
   public static byte[][][] entityValues;
    /**
     * Per side, unit slot and cell along the unit: bit 8 marks a newly reached cell, and bit 0x10
     * marks a cell that spreads to its neighbours in collectMoveTargets mode 1.
     */
   public static byte[][][] cellFlags;
   public static int menuState2;
   public static int focusIndex2 = -1;
   public static boolean needsRedraw2;
   public static int hoverIndex2 = -1;
   public static int idleCounter2;
   public static int currentSide3;
   public static int selectedSide2;
   public static int nextSide2;
   public static int coinCount2;
   public static int commanderLevel2;
   public static int availableMoves2;
   public static byte[] cardOffsets;
   public static byte[] cachedUnit;
   public static int actionType2;
   public static int animFrame8;
   public static int cursorX6;
   public static int cursorY5;
   public static int hintState2;
   public static boolean dragging;
   public static int cursorX7;
   public static int cursorY6;
   public static int animStep4;
   public static boolean canMoveHere;
   public static int lastAction3;
   public static int movesDone2;
    /**
     * Target cells chosen by updateUnitActions. The first commanderLevel or candidateCount entries
     * are meaningful.
     */

    /**
     * moveXs and moveYs hold the target cells for one resolution, read at indices 0 to
     * commanderLevel - 1.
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
   public static int[] activeValues;
   public static int waitTicks2;
   public static int goalX2;
   public static int goalY2;
   public static int animPhase2;
   public static int dirtyMask2;
   public static int foeY2;
    /**
     * lastCursorX and columnIndices form a per-side saved grid point written by saveCameraForSide.
     * A value of -1 in lastCursorX means none is saved, and beginTurn checks for that.
     */
   public static int[] lastCursorX;
   public static int[] columnIndices;
   public static boolean attackHappened;
   public static int effectX2;
   public static int effectY2;
   /**
    * Shot entries queued by addFleetEntry: [1] kind in the low two bits plus bit 4 once applied to
    * the grid, [2] and [3] the tile, [4] a frame counter that starts negative, [5] set to -6 by
    * setPlayerTurn.
    */
   public static byte[][] fleet;
   public static int fleetSize2;
   public static int activePlayer3;
   public static boolean hasUnitList;
   public static boolean hasUnreadyShip;
   public static Sprite[] effectSprites;
	/**
	 * Each actor row holds start x and y in [0] and [1], copies of them in [2] and [3],
	 * actorCount%4 in [4], the marker kind in [5] and the effect sprite slot in [6].
	 */
   public static int[][] actors;
   public static int actorCount2;
   public static Sprite hudSprite;
   public static Sprite portraitSprite;
   public static int spotCount;
   public static int[] offsetX;
   public static int[] offsetY;
   public static int[] spotDirs;
   public static int bannerCount;
 // countdown timer between visual cell spawns.
   public static int[] cellStates;
 // active temporary visual cells rendered by updateCells().
   public static int aimX = -1;
 // moving targeting line origin (may move off-map while travelling).
   public static int aimY = -1;
   public static int aimDir = -1;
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
   public static byte[] titleBytes;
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
   public static int animTick3;
   public static byte[][] sideTexts;
   public static int moveCount3;
   public static int animStep5;
   public static int startX;
   public static int startY;
   public static int actionSide;
   public static int targetSide;
   public static int unitTotal;
    // Per effect: [0,1] start, [2,3] target, [4,5] current position, [6] height, [7] type, [8] frame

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
   /**
    * Starting direction for the spiral in scanForShip, as an index into dirX and dirY.
    */
   public static int rotation;
   public static int walkSteps;
   public static int walkSegment;
   public static int walkCount;
   public static int walkTotal;
   /**
    * Holds one rotating start direction per slot, so findAlternateShip resumes probing neighbours
    * where the previous call for the same slot gave up.
    */
   public static int[] aimDirections;
   public static int bestTime;
   public static boolean cancelled;
   public static int candidateCount;
   public static boolean abortRequested;
   public static boolean queuedSave;
	// particle slots: x, y, height, speed x, speed y, speed up, life, sprite, animation, frame, shadow animation, gravity
   public static int[][] animations2;
   public static Sprite[] explosionSprites;
   public static int effectCursor = 0;
   public static int drawCount;
    /**
     * -1 means no unit is highlighted.
     */
   public static int highlightIndex;
   public static boolean hideHover;
   public static int activeCellSide;
   public static int activeLevel;
    /**
     * Holds a wrapped cache of the map: the cell at pixel (aX, aY) lives at (aX mod bufferWidth,
     * aY mod bufferHeight).
     */
   public static Image backBuffer;
   public static Graphics backGraphics;
   public static int bufferWidth;
   public static int bufferHeight;
    /**  scroll position counters */

    /**
     * Scroll position in cells, not pixels; scrollTo compares it with the new position to find the
     * exposed cells.
     */
   public static int scrollX;
   public static int scrollY;
	// cell step per direction
   static final byte[] DIR_X = new byte[]{1, 0, -1, 0};
	/**
	 * Direction 0 steps +x, 1 steps -y, 2 steps -x and 3 steps +y.
	 */
   static final byte[] DIR_Y = new byte[]{0, -1, 0, 1};
   static final byte[] DIAG_DX = new byte[]{2, -2, -2, 2};
   static final byte[] DIAG_DY = new byte[]{-1, -1, 1, 1};
   static final byte[] OCT_DX = new byte[]{0, -2, -2, -2, 0, 2, 2, 2};
   static final byte[] OCT_DY = new byte[]{-1, -1, 0, 1, 1, 1, 0, -1};
   static final short[][] spriteCodes = {{521, 520, 523, 522, 525, 524, 527, 526}, {557, 556, 559, 558, 561, 560, 563, 562},
         {529, 528, 531, 530, 533, 532, 535, 534, 537, 536, 541, 540, 543, 542, 545, 544, 547, 546, 555, 554, 549,
         548, 551, 550, 553, 552},
         {529, 528, 531, 530, 533, 532, 535, 534, 537, 536, 541, 540, 543, 542, 545, 544, 547, 546, 555, 554, 549,
         548, 551, 550, 553, 552}};
   // pairs of (minimum score, rank text id)
   static final short[] scoreThresholds = {0, 10240, 100, 10241, 200, 10242, 300, 10243, 400, 10244, 500, 10245, 600, 10246, 700,
         10247};
	/**
	 * Text ids indexed by eventFrame; drawMessageBody replaces the body with one of these for
	 * definitions whose def[0] is 10754.
	 */

    /**
     * Text ids indexed by activeLevel = (statValues[10] - 1) / 3, so statValues[10] must lie
     * between 1 and 21. For example, 21 gives (21 - 1) / 3 = 6, the last entry.
     */

   /**
    * Indexed by activeLevel in handleState2, which is (statValues[10] - 1) / 3 and must stay
    * within 0..6.
    */
   static final short[] barFrames = {9985, 9986, 9987, 9988, 9989, 9990, 9991};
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
    /**
     * Set by hideNotify from the playing track so that showNotify can restart it.
     */
   public static int pendingMusicId = -1;
   public static Image backBuffer2;
   public static Graphics backGraphics2;
   static long lastTime;
   static long frameStartTime = 0L;
   public static int topId = -1;
   public static int bottomId = -1;
   static int pendingMenuId = -1;
   static int lastSpriteId = -1;
   static long lastTickTime = 0L;
    /**
     * Running total of time spent in timed states; onStateEvent ends the game thread once it
     * passes 60000 ms.
     */
   static long elapsedMillis = 0L;
   static boolean timerPaused = false;
   static int queueHead = 0;
 // head of the event queue: the index of the first event to be handled

    /**  the queue tail */
   static int queueTail = -1;
   public static int menuX;
   public static int menuY;
   public static int menuWidth;
   public static int menuHeight;
   public static boolean showMenuProgress = false;
   public static boolean clearBeforeProgress = false;
	/**
	 * The 11 text tiles shown as scrolling pages. textPage indexes this array and wraps modulo 11,
	 * and initLayout counts newlines across all of them.
	 */
   public static short[] spriteIds = {6400, 6401, 6403, 6404, 6405, 6406, 6407, 6408, 6409, 6410, 6402};
   public static boolean skipNextAction = false;
   public static boolean wasMoving = false;
   public static int lastLength;

   // Each node record spans 15 chars, relative to the base of its scope.
   private static int cellIndex(int scope, int id) {
      return 2 + levelOffsets[depth - scope] + (id - nodeCells[2 + levelOffsets[depth - scope]]) * 15;
   }

   private static int slotSize(int kind) {
      switch (kind) {
         case 0:
            return 7;
         case 1:
            return 10;
         case 2:
            return 10;
         case 3:
            return 10;
         default:
            return 0;
      }
   }

   private static void reset() {
      depth = 65535;
      nodeCells = levelOffsets = buildStack = null;
      nodeKinds = null;
      kindIndex = null;
      scriptCode = null;
      animSlots = eventRing = null;
      ringHead = 0;
      queueCount = 0;
      pendingEvent = -1;
      lastEvent = 0;
   }

   private static void resetAll() {
      popAll();
      depth = 65535;
      nodeCells = levelOffsets = buildStack = null;
      nodeKinds = null;
      kindIndex = null;
      scriptCode = null;
      animSlots = eventRing = null;
      ringHead = 0;
      queueCount = 0;
   }

   private static int bitCount(int bits) {
      int total = 0;

      while (bits != 0) {
         bits &= bits - 1;
         total++;
      }

      return total;
   }

   private static int clampX(int scope, int id, int value) {
      int index = cellIndex(scope, id);
      int min = -nodeCells[8 + index];
      if (value < min) {
         return min;
      } else {
         char max = nodeCells[3 + index];
         return value > max ? max : value;
      }
   }

   private static int clampY(int scope, int id, int value) {
      int index = cellIndex(scope, id);
      int min = -nodeCells[9 + index];
      if (value < min) {
         return min;
      } else {
         char max = nodeCells[4 + index];
         return value > max ? max : value;
      }
   }

   private static boolean tryPlace(int event, int scope, int id, int arg1, int arg2) {
      if (id != 65535 && (nodeCells[5 + cellIndex(scope, id)] & 1) == 0 && event < 20) {
         return false;
      }
      return handleEvent(event, scope << 16 | id, arg1, arg2);
   }

   private static void applyEffect(int event, int scope, int id, int arg1, int arg2) {
      pendingEvent = event;
      if (tryPlace(event, scope, id, arg1, arg2)) {
         return;
      }

      int current = id;
      char parent = 0;
      boolean resolving;
      // Events above 16 skip the handler lookup on the node itself.
      if (event > 16) {
         parent = '\uffff';
         resolving = false;
      } else {
         resolving = true;
      }

      while (true) {
         if (resolving) {
            if (current != 65535) {
               char kindOffset = kindIndex[nodeCells[0 + cellIndex(scope, current)]];
               int pos = kindOffset + (3 + slotSize(nodeKinds[kindOffset + 0]));
               char handlerMask = nodeKinds[pos++];
               if ((handlerMask & 1 << event) == 0) {
                  if (event <= 6) {
                     parent = nodeCells[1 + cellIndex(scope, current)];
                     resolving = false;
                     continue;
                  }

                  current = 65535;
               } else {
                  int slot = bitCount(handlerMask & (1 << event) - 1);
                  runScript(scope, nodeKinds[pos + slot], current, id);
               }
            }

            if (id != 65535 && current == 65535) {
               int frame;
               switch (event) {
                  case 7:
                     markChain(scope, id);
                     frame = 1;
                     break;
                  case 10:
                     markChain(scope, id);
                     frame = 0;
                     break;
                  case 12:
                     markChain(scope, id);
                     frame = 0;
                     break;
                  case 13:
                     markChain(scope, id);
                     frame = 2;
                     break;
                  case 19:
                     if (arg1 != 0) {
                        return;
                     }

                     if ((nodeCells[5 + cellIndex(scope, id)] & 4) == 0) {
                        markChain(scope, id);
                        frame = 0;
                     } else {
                        markChain(scope, id);
                        frame = 2;
                     }
                     break;
                  default:
                     return;
               }

               setFrame(scope, id, frame);
            }
            return;
         }

         current = parent;
         resolving = true;
      }
   }

   private static void setFrame(int scope, int id, int frame) {
      int offset = kindIndex[nodeCells[0 + cellIndex(scope, id)]];
      boolean defaultAlt = (nodeKinds[offset + 3 + 0] & 4) != 0;
      if (frame == -1) {
         frame = defaultAlt ? 2 : 0;
         nodeCells[12 + cellIndex(scope, id)] = '\uffff';
      } else if (tryPlace(18, scope, id, frame, 0)) {
         return;
      }

      int slots = slotSize(nodeKinds[offset + 0]);
      offset += 3;
      char oldSlot = nodeCells[12 + cellIndex(scope, id)];

      for (int i = 0; i < slots; ++i) {
         nodeCells[5 + i + cellIndex(scope, id)] = nodeKinds[offset++];
      }

      if (frame > 0) {
         int handlers = bitCount(nodeKinds[offset++]);
         int pos = offset + handlers;

         for (int i = 1; i < frame; ++i) {
            pos += bitCount(nodeKinds[pos]) + 1;
         }

         char mask = nodeKinds[pos++];

         for (int i = 0; i < slots; ++i) {
            if ((mask & 1 << i) != 0) {
               nodeCells[5 + i + cellIndex(scope, id)] = nodeKinds[pos++];
            }
         }
      }

      char newSlot = nodeCells[12 + cellIndex(scope, id)];
      if (oldSlot != newSlot && nodeKinds[0 + kindIndex[nodeCells[0 + cellIndex(scope, id)]]] == '\u0002') {
         if (oldSlot != '\uffff') {
            releaseSlot(1, oldSlot);
         }

         acquireSlot(1, newSlot);
      }

      finishAnim(scope, id);
      if (frame == 2) {
         nodeCells[5 + cellIndex(scope, id)] |= 4;
      }
   }

   private static void runScript(int scope, int pc, int self, int origin) {
      while (true) {
         char op;
         char target = (op = scriptCode[pc++]) == '\0' ? '\0' : scriptCode[pc++];
         int id = target;
         if (target == '\0') {
            id = self;
         }

         boolean skip;
         if ((skip = lastEvent != 0) && pendingEvent == 7 && (nodeCells[5 + cellIndex(scope, id)] & 4) == 0) {
            skip = false;
         }

         switch (op) {
            case '\0':
               return;
            case '\u0001':
               if (scope == 0 && (id == 44 || id == 45)) {
                  lastSpriteId = 2612;
                  markAllChains();
                  continue;
               }

               if ((nodeCells[5 + cellIndex(scope, id)] & 4) == 0) {
                  setFocus(scope << 16 | id);
               } else {
                  ++lastEvent;
                  applyEffect(pendingEvent, scope, id, 0, 0);
                  --lastEvent;
               }

               if (pendingMenuId == -1) {
                  lastSpriteId = -1;
               }
               continue;
            case '\u0002': {
               char key = scriptCode[pc++];
               char value = scriptCode[pc++];
               if (skip) {
                  continue;
               }

               setProperty(scope << 16 | id, key, value);
               continue;
            }
            case '\u0003': {
               char newFrame = scriptCode[pc++];
               if (skip) {
                  continue;
               }

               markChain(scope, id);
               setFrame(scope, id, newFrame);
               continue;
            }
            case '\u0004':
               if (skip) {
                  continue;
               }

               setHidden(scope << 16 | id, true);
               continue;
            case '\u0005':
               if (skip) {
                  continue;
               }

               setHidden(scope << 16 | id, false);
               continue;
            case '\u0006':
               if (skip) {
                  continue;
               }

               nodeCells[5 + cellIndex(scope, id)] &= ~2;
               applyEffect(14, scope, id, 0, 0);
               continue;
            case '\u0007':
               if (skip) {
                  continue;
               }

               nodeCells[5 + cellIndex(scope, id)] |= 2;
               applyEffect(14, scope, id, 0, 0);
               continue;
            case '\b': {
               // Operand is a signed 16-bit value.
               int delta;
               if ((delta = scriptCode[pc++]) >= 32768) {
                  delta -= 65536;
               }

               if (skip) {
                  continue;
               }

               setProperty(scope << 16 | id, 5, (short) nodeCells[10 + cellIndex(scope, id)] + delta);
               continue;
            }
            case '\t': {
               int delta;
               if ((delta = scriptCode[pc++]) >= 32768) {
                  delta -= 65536;
               }

               if (skip) {
                  continue;
               }

               setProperty(scope << 16 | id, 6, (short) nodeCells[11 + cellIndex(scope, id)] + delta);
               continue;
            }
            case '\n': {
               char arg = scriptCode[pc++];
               if (skip) {
                  continue;
               }

               tryPlace(21, scope, id, arg, 0);
               continue;
            }
            case '\u000b': {
               char event = scriptCode[pc++];
               char arg1 = scriptCode[pc++];
               char arg2 = scriptCode[pc++];
               if (skip) {
                  continue;
               }

               tryPlace(event, scope, id, arg1, arg2);
               continue;
            }
            case '\f': {
               char subroutine = scriptCode[pc++];
               if (skip) {
                  continue;
               }

               runScript(scope, subroutine, id, origin);
               continue;
            }
            case '\r':
               pushMenu(id);
               if (id == 645) {
                  pendingMenuId = 12;
                  lastSpriteId = 2645;
               }

               if (id == 327) {
                  pendingMenuId = 10;
                  lastSpriteId = 2561;
               }

               if (id == 298) {
                  pendingMenuId = 9;
                  lastSpriteId = 2563;
               }
               continue;
            case '\u000e': {
               int levels = scriptCode[pc++];
               if (skip) {
                  continue;
               }

               if (levels == 0) {
                  popAll();
                  continue;
               }

               for (; levels > 0 && depth != 65535; --levels) {
                  popLevel(levels == 1);
               }
               continue;
            }
            case '\u000f': {
               char sourceSlot = scriptCode[pc++];
               char fieldIndex = scriptCode[pc++];
               int targetId = scriptCode[pc++];
               char targetSlot = scriptCode[pc++];
               char param1 = scriptCode[pc++];
               char param2 = scriptCode[pc++];
               char param3 = scriptCode[pc++];
               if (skip) {
                  continue;
               }

               if (targetId == 0) {
                  targetId = origin;
               }

               if (targetId == id && targetSlot == sourceSlot) {
                  targetSlot = '\uffff';
               }

               startAnim(scope, id, sourceSlot, fieldIndex, targetId, targetSlot, param1, param2, param3);
               continue;
            }
            case '\u0010':
               markChain(scope, id);
               continue;
            default:
               continue;
         }
      }
   }

   private static char readChar(byte[] data, int index) {
      return (char)((data[index * 2 + 1] & 255) + ((data[index * 2] & 255) << 8));
   }

   private static char[] readChars(byte[] data, int start, int length) {
      char[] result = new char[length];

      for (int i = 0; i < length; ++i) {
         result[i] = readChar(data, start + i);
      }

      return result;
   }

   private static void load(byte[] data) {
      resetAll();
      reset();
      char nodeCount = readChar(data, 0);
      char kindCount = readChar(data, 1);
      char kindsLength = readChar(data, 2);
      nodeKinds = readChars(data, 3, kindsLength);
      int pos = 3 + kindsLength;
      char scriptLength = readChar(data, pos);
      pos++;
      scriptCode = readChars(data, pos, scriptLength);
      eventRing = new char[4];
      nodeCells = new char[nodeCount * 9 * 4];
      levelOffsets = new char[4];
      buildStack = new char[32];
      animSlots = new char[160];

      for (int i = 0; i < 160; i += 10) {
         animSlots[i + 0] = '\uffff';
      }

      kindIndex = new char[kindCount + 1];
      int offset = 0;
      kindIndex[0] = '\0';
      int kind = 1;

      // Record the start of each kind definition, skipping its handler and frame tables.
      while (offset < kindsLength) {
         kindIndex[kind++] = (char) offset;
         int handlerPos = offset + (3 + slotSize(nodeKinds[offset + 0]));
         int handlers = bitCount(nodeKinds[handlerPos++]);
         offset = handlerPos + handlers;

         for (int i = 0; i < 2; ++i) {
            offset += bitCount(nodeKinds[offset]) + 1;
         }
      }
   }

/*
 * Keeps a stack of screen levels, each a tree of 15-char node cells in nodeCells laid out in
 * preorder. pushMenu builds a level from the per-node descriptors in nodeKinds, and
 * popLevel or popAll removes levels again. Level numbers count from the top: level 0 is
 * always the most recently pushed. Node properties are read through readProperty and written
 * through setProperty, which clamps them, marks the node chain and lets an event-19 handler take
 * over. Each frame, updateAnimations eases up to four property animations per level, sends event
 * 11 and delivers up to four events queued by ringPush to the focused node. paintAll then draws
 * from the lowest visible level up to level 0. Events go out through applyEffect, and because
 * handlers may push or pop levels, loops recheck the top level after every event.
 */
/**
 * All state and methods are static, so every instance shares one stack of levels, one animation
 * table and one event queue.
 */
    static int auxCounter;
    static int[] intBuffer;
    public static int[] intTable;
    public static byte[][][] byteTables;
    public static byte[] byteData;

    /**
     * Builds menu wId as a new top level and sends its nodes events 8 and 7.
     * The ids 466 and 472 clear the game thread instead.
     */
    private static void pushMenu(int wId) {
        System.out.println("EmilyPushMenu: " + wId);
        // The check comes before depth changes, so for these ids no level is built and the stack
        // is left as it was.
        if (wId == 466 || wId == 472) {
            GameCanvas2.gameThread = null;
            return;
        }
        // idx is both the id of the root node and its cell number; the nodes of the menu take
        // consecutive ids and cells from idx on.
        int idx = wId & 0xFFFF;
        // The new level starts just past the current top level: 2 plus that level's offset plus 15
        // chars for each of its nodes. For example, offset 0 with 4 nodes gives 62. The first
        // level starts at 0.
        int levelOff = (depth == 65535) ? 0
                : 2 + levelOffsets[depth] + nodeCells[1 + levelOffsets[depth]] * 15;
        GameCanvas2.depth = (GameCanvas2.depth == 65535 ? 0 : (GameCanvas2.depth + 1));
        levelOffsets[GameCanvas2.depth] = (char) levelOff;
        // Level header: field 0 is the focused node (65535 means none yet), field 1 the node count
        // (stored after the walk), field 2 the root's id.
        nodeCells[0 + levelOffsets[GameCanvas2.depth]] = (char) 65535;
        nodeCells[2 + levelOffsets[GameCanvas2.depth]] = (char) idx;
        // depth-first walk over the kind descriptors, buildStack holding (parent, children left) pairs
        int k = kindIndex[idx];
        int cell = idx;
        int initial = 0;
        int n = 0;
        // The stack starts with the pair (65535, 1), a virtual parent that expects exactly one
        // child, so the walk stops after the root's whole subtree is built.
        int top = initial;
        initial = (top + 1);
        buildStack[0] = (char) 65535;
        top = initial;
        initial = (top + 1);
        buildStack[1] = (char) 1;
        // Trace for a root with two leaf children. The root pushes (root, 2). The first leaf
        // pushes (leaf, 0), which is popped at once, and root's count drops to 1. The second leaf
        // is popped the same way, and root's count drops to 0. Then the root pair is popped, the
        // sentinel's count drops to 0 and it is popped too. initial reaches 0, and the loop ends
        // with n = 3.
        while (initial > 0) {
            GameCanvas2.nodeCells[0 + cellIndex(0, cell)] = (char) cell;
            // The parent is the node of the topmost pair, which is the nearest ancestor that still
            // expects children.
            GameCanvas2.nodeCells[1 + cellIndex(0, cell)] = buildStack[initial - 2];
            char ps = GameCanvas2.nodeKinds[1 + k];
            GameCanvas2.nodeCells[2 + cellIndex(0, cell)] = (char) ps;
            top = initial;
            initial = (top + 1);
            buildStack[top] = (char) cell;
            top = initial;
            initial = (top + 1);
            buildStack[top] = (char) ps;
            int i;
            // Skips the current descriptor: 3 + slotSize(kind) chars, a mask char followed by as
            // many entries as bitCount gives for it, then two more masks, each followed by its own
            // entries. k then lands on the descriptor of the next node id.
            top = i = k + (3 + slotSize(GameCanvas2.nodeKinds[k + 0]));
            top++;
            int nSlots = bitCount(GameCanvas2.nodeKinds[i]);
            int j = top + nSlots;
            for (int s = 0; s < 2; s++) {
                j += bitCount(GameCanvas2.nodeKinds[j]) + 1;
            }
            k = j;
            setFrame(0, cell, -1);
            cell++;
            n++;
            // pop the parents whose children are all built
            while (GameCanvas2.buildStack[initial - 1] == 0) {
                initial -= 2;
                if (initial <= 0) {
                    break;
                }
                GameCanvas2.buildStack[initial - 1]--;
            }
        }
        // The count is stored only after the walk, because the number of nodes is known only once
        // the root's subtree is finished.
        GameCanvas2.nodeCells[1 + levelOffsets[GameCanvas2.depth]] = (char) n;
        int end2 = nodeCells[2 + levelOffsets[GameCanvas2.depth]] + GameCanvas2.nodeCells[1 + levelOffsets[GameCanvas2.depth]];
        // Every node gets event 8 before the extents are computed. The root gets event 7
        // afterwards, once sizes are known.
        for (cell = nodeCells[2 + levelOffsets[GameCanvas2.depth]]; cell < end2; cell++) {
            applyEffect(8, 0, cell, 0, 0);
        }
        propagateDirty();
        applyEffect(7, 0, GameCanvas2.nodeCells[2 + levelOffsets[GameCanvas2.depth]], 0, 0);
    }

    /**
     * Removes the top level. Events 9 go out while depth still points at the level, so handlers
     * still see it on top.
     */
    private static void popLevel(boolean bDoEffect) {
        if (GameCanvas2.depth == 65535) {
            return;
        }
        int end = nodeCells[2 + levelOffsets[GameCanvas2.depth]] + nodeCells[1 + levelOffsets[GameCanvas2.depth]];
        for (int i = nodeCells[2 + levelOffsets[GameCanvas2.depth]]; i < end; i++) {
            applyEffect(9, 0, i, 0, 0);
        }
        // Kind-2 nodes give back the slot named by field 12 (property 7), the same slot
        // setProperty acquires when that property changes.
        for (int lo = nodeCells[2 + levelOffsets[GameCanvas2.depth]]; lo < end; lo++) {
            if (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.nodeCells[0 + cellIndex(0, lo)]]] == 2) {
                GameCanvas2.releaseSlot(1, nodeCells[12 + cellIndex(0, lo)]);
            }
        }
        // Removing the last level leaves depth at 65535 and skips the remarking below, since no
        // level remains.
        if (GameCanvas2.depth == 0) {
            GameCanvas2.depth = 65535;
            return;
        } else {
            GameCanvas2.depth--;
        }
        // After the pop the levels renumber, so the old level 1 becomes level 0. The root of every
        // remaining level is marked.
        for (int i2 = 0; i2 <= GameCanvas2.depth; i2++) {
            markChain(i2, nodeCells[2 + levelOffsets[GameCanvas2.depth - i2]]);
        }
        if (bDoEffect) {
            applyEffect(7, 0, nodeCells[2 + levelOffsets[GameCanvas2.depth]], 0, 0);
        }
    }

    /**
     * Passes false so that no event 7 reaches a level that is about to be removed as well.
     */
    private static void popAll() {
        while (GameCanvas2.depth != 65535) {
            popLevel(false);
        }
    }

    // 0xRGB -> 0xRRGGBB
    private static int expandColor(int color) {
        // Example with 0xABC. spread is 0xABABC. (spread & ~0xff00) << 4 gives 0xA00BC0, spread &
        // ~0xff0 gives 0xAB00C, and the OR of the two is 0xAACCBB with each digit doubled as
        // 0xAABBCC.
        int spread = (color & ~0xf) << 8 | color;
        return (spread & ~0xff00) << 4 | spread & ~0xff0;
    }

    /**
     * Paints the level's tree from its root, then settles the repaint flags: nodes with 0x800 are
     * marked again, all others lose 0x100.
     */
    private static void paintLevel(Graphics g, int level) {
        if (g == null) {
            return;
        }
        int end = nodeCells[2 + levelOffsets[GameCanvas2.depth - level]] + nodeCells[1 + levelOffsets[GameCanvas2.depth - level]];
        paintNode(g, level, nodeCells[2 + levelOffsets[GameCanvas2.depth - level]]);
        for (int j = nodeCells[2 + levelOffsets[GameCanvas2.depth - level]]; j < end; j++) {
            int flag = GameCanvas2.nodeCells[5 + cellIndex(level, j)];
            // 0x800 is set while painting when a kind-2 node's frame field changed, so the node is
            // marked again for the next paint.
            if ((flag & 0x800) != 0) {
                GameCanvas2.nodeCells[5 + cellIndex(level, j)] = (char) (flag & 0xFFFFF7FF);
                markChain(level, j);
            } else {
                GameCanvas2.nodeCells[5 + cellIndex(level, j)] &= 0xFFFFFEFF;
            }
        }
    }

    /**
     * Number of cells in the subtree at j, counting j itself. Children follow their parent
     * directly in preorder. For example, a node with two leaf children returns 3.
     */
    private static int nodeSize(int level, int j) {
        int nKids = GameCanvas2.nodeCells[2 + cellIndex(level, j)];
        int k = j + 1;
        for (int i = 0; i < nKids; i++) {
            k += nodeSize(level, k);
        }
        return k - j;
    }

    /**
     * Returns the size of the subtree at j whether or not anything was drawn, so the caller can
     * step from one child to the next sibling.
     */
    private static int paintNode(Graphics g, int level, int j) {
        // screen position of the node: its own offset plus each parent's,
        // the clip narrowed to every parent's frame.
        int x = GameCanvas2.nodeCells[6 + cellIndex(level, j)];
        int y = GameCanvas2.nodeCells[7 + cellIndex(level, j)];
        int cx = x;
        int cy = y;
        int ex = cx + nodeCells[8 + cellIndex(level, j)];
        int ey = cy + nodeCells[9 + cellIndex(level, j)];
        // kind-1 nodes with flag 0x8000 in field 14 may draw 10 pixels above their frame
        if (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.nodeCells[0 + cellIndex(level, j)]]] == 1) {
            if ((GameCanvas2.nodeCells[14 + cellIndex(level, j)] & 0x8000) != 0) {
                cy -= 10;
            }
        }
        // flag 2 skips the node and its children; flags 0x100/0x200 ask for a repaint
        boolean modal = (GameCanvas2.nodeCells[5 + cellIndex(level, j)] & 2) != 0;
        boolean clipping = (GameCanvas2.nodeCells[5 + cellIndex(level, j)] & 0x100) != 0 || (GameCanvas2.nodeCells[5 + cellIndex(level, j)] & 0x200) != 0;
        if (modal) {
            return nodeSize(level, j);
        }
        int cur = j;
        while (true) {
            // Walks up the ancestors. Each one shifts the node by its own position minus its
            // signed scroll (fields 10 and 11, properties 5 and 6).
            int k = GameCanvas2.nodeCells[1 + cellIndex(level, cur)];
            if (k == 65535) {
                break;
            }
            modal |= (GameCanvas2.nodeCells[5 + cellIndex(level, k)] & 2) != 0;
            clipping |= (GameCanvas2.nodeCells[5 + cellIndex(level, k)] & 0x100) != 0 || (GameCanvas2.nodeCells[5 + cellIndex(level, k)] & 0x200) != 0;
            if (modal) {
                break;
            }
            int r = GameCanvas2.nodeCells[6 + cellIndex(level, k)];
            int s = GameCanvas2.nodeCells[7 + cellIndex(level, k)];
            int dx = r - (short) GameCanvas2.nodeCells[10 + cellIndex(level, k)];
            int dy = s - (short) GameCanvas2.nodeCells[11 + cellIndex(level, k)];
            x += dx;
            y += dy;
            cx += dx;
            cy += dy;
            ex += dx;
            ey += dy;
            int kcx = r;
            int kcy = s;
            int kex = kcx + GameCanvas2.nodeCells[8 + cellIndex(level, k)];
            int key = kcy + GameCanvas2.nodeCells[9 + cellIndex(level, k)];
            // Narrows the clip to the intersection with the ancestor's frame, measured in the
            // ancestor's own coordinates before it is shifted by its parent.
            if (cx < kcx) {
                cx = kcx;
            }
            if (cy < kcy) {
                cy = kcy;
            }
            if (ex > kex) {
                ex = kex;
            }
            if (ey > key) {
                ey = key;
            }
            cur = k;
        }
        if (modal) {
            return nodeSize(level, j);
        }
        // Only nodes that are marked, or that have a marked ancestor, are drawn. The children are
        // still visited below, because one of them may be marked.
        if (clipping) {
            // An empty intersection means the node lies outside some ancestor's frame, so the
            // whole subtree is skipped.
            if (cx >= ex || cy >= ey) {
                return nodeSize(level, j);
            }
            g.setClip(cx, cy, ex - cx, ey - cy);
            // a handler of event 17 may paint the node, children included, itself
            if (tryPlace(17, level, j, x, y)) {
                return nodeSize(level, j);
            }
            switch (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.nodeCells[0 + cellIndex(level, j)]]]) {
                default:
                    break;
                case 1:
                    drawTextBox(g, GameCanvas2.nodeCells[12 + cellIndex(level, j)], GameCanvas2.nodeCells[14 + cellIndex(level, j)], GameCanvas2.nodeCells[13 + cellIndex(level, j)], x, y, GameCanvas2.nodeCells[8 + cellIndex(level, j)], GameCanvas2.nodeCells[9 + cellIndex(level, j)]);
                    break;
                case 2:
                    int oldSeq = GameCanvas2.nodeCells[14 + cellIndex(level, j)];
                    // drawSlotFrame returns the new value of field 14. A change sets flag 0x800,
                    // so paintLevel marks the node again.
                    int newSeq = drawSlotFrame(g, GameCanvas2.nodeCells[12 + cellIndex(level, j)], GameCanvas2.nodeCells[13 + cellIndex(level, j)], GameCanvas2.nodeCells[14 + cellIndex(level, j)], (GameCanvas2.nodeCells[5 + cellIndex(level, j)] & 0x1000) != 0, x, y);
                    GameCanvas2.nodeCells[14 + cellIndex(level, j)] = (char) newSeq;
                    if (oldSeq != newSeq) {
                        GameCanvas2.nodeCells[5 + cellIndex(level, j)] |= 0x800;
                    }
                    break;
                case 3:
                    // Kind 3 is a box filled with the colour in field 13. It gets an outline in
                    // the colour from field 12 only when the two differ, and corners rounded by
                    // field 14 when that field is non-zero.
                    int ca2 = expandColor(GameCanvas2.nodeCells[13 + cellIndex(level, j)]);
                    int ca = expandColor(GameCanvas2.nodeCells[12 + cellIndex(level, j)]);
                    int radius = GameCanvas2.nodeCells[14 + cellIndex(level, j)];
                    g.setColor(ca2);
                    if (radius != 0) {
                        g.fillRoundRect(x, y, GameCanvas2.nodeCells[8 + cellIndex(level, j)], GameCanvas2.nodeCells[9 + cellIndex(level, j)], radius + 1, radius + 1);
                    } else {
                        g.fillRect(x, y, GameCanvas2.nodeCells[8 + cellIndex(level, j)], GameCanvas2.nodeCells[9 + cellIndex(level, j)]);
                    }
                    if (ca != ca2) {
                        g.setColor(ca);
                        if (radius != 0) {
                            // MIDP outlines cover width+1 by height+1 pixels, so 1 is subtracted
                            // to keep the outline on the filled area.
                            g.drawRoundRect(x, y, GameCanvas2.nodeCells[8 + cellIndex(level, j)] - 1, GameCanvas2.nodeCells[9 + cellIndex(level, j)] - 1, radius, radius);
                            break;
                        } else {
                            g.drawRect(x, y, GameCanvas2.nodeCells[8 + cellIndex(level, j)] - 1, GameCanvas2.nodeCells[9 + cellIndex(level, j)] - 1);
                            break;
                        }
                    }
                    break;
            }
        }
        int nKids = GameCanvas2.nodeCells[2 + cellIndex(level, j)];
        int child;
        // Flag 0x40 wraps the content vertically. For example, with content bottom (field 4) 100
        // and scroll -10, the gap at the top gets a copy of the children drawn with scroll 90. The
        // writes go through setProperty, so clamping and event 19 apply to them.
        if ((GameCanvas2.nodeCells[5 + cellIndex(level, j)] & 0x40) != 0 && (child = (short) GameCanvas2.nodeCells[11 + cellIndex(level, j)]) < 0) {
            setProperty((level << 16) | j, 6, child + GameCanvas2.nodeCells[4 + cellIndex(level, j)]);
            int r0 = j + 1;
            for (int c = 0; c < nKids; c++) {
                r0 += paintNode(g, level, r0);
            }
            setProperty((level << 16) | j, 6, child);
        }
        // The normal pass; kj ends just past the last child's subtree and gives the value this
        // method returns.
        int kj = j + 1;
        for (int ci = 0; ci < nKids; ci++) {
            kj += paintNode(g, level, kj);
        }
        // The other side of the wrap. For example, with content bottom 100, height 40 and scroll
        // 70, 70 exceeds 60, so a copy is drawn with scroll -30 below the content's end.
        if ((GameCanvas2.nodeCells[5 + cellIndex(level, j)] & 0x40) != 0
                && (child = (short) GameCanvas2.nodeCells[11 + cellIndex(level, j)]) > GameCanvas2.nodeCells[4 + cellIndex(level, j)] - GameCanvas2.nodeCells[9 + cellIndex(level, j)]) {
            setProperty((level << 16) | j, 6, child - GameCanvas2.nodeCells[4 + cellIndex(level, j)]);
            int r1 = j + 1;
            for (int c = 0; c < nKids; c++) {
                r1 += paintNode(g, level, r1);
            }
            setProperty((level << 16) | j, 6, child);
        }
        return kj - j;
    }

    /**
     * Levels are drawn from the lowest visible one up to level 0, so upper levels cover lower
     * ones.
     */
    private static void paintAll(Graphics g) {
        if (g == null || GameCanvas2.depth == 65535) {
            return;
        }
        int top = GameCanvas2.depth;
        // top ends at the smallest level number whose root has flag 0x80, so that level hides
        // every level beneath it. When no root has the flag, top is the bottom level.
        for (int k = GameCanvas2.depth; k >= 0; k--) {
            if ((GameCanvas2.nodeCells[5 + cellIndex(k, nodeCells[2 + levelOffsets[GameCanvas2.depth - k]])] & 0x80) != 0) {
                top = k;
            }
        }
        int under = 0;
        for (int i = top; i > 0; i--) {
            // under latches. Once a root with flag 0x100 is met, that level and every level above
            // it down to level 1 are painted.
            under = under == 0 && (GameCanvas2.nodeCells[5 + cellIndex(i, nodeCells[2 + levelOffsets[GameCanvas2.depth - i]])] & 0x100) == 0 ? 0 : 1;
            if (under != 0) {
                paintLevel(g, i);
            }
        }
        // Level 0 is always painted, even when nothing beneath it needed redrawing.
        paintLevel(g, 0);
    }

    /**
     * The tail wraps past 4. For example, head 3 with 2 queued events writes to slot 1.
     */
    private static void ringPush(int codeId) {
        if (GameCanvas2.eventRing == null) {
            return;
        }
        if (GameCanvas2.queueCount == 4) {
            return;
        }
        int tail = GameCanvas2.ringHead + GameCanvas2.queueCount;
        if (tail >= 4) {
            tail -= 4;
        }
        GameCanvas2.eventRing[tail] = (char) codeId;
        GameCanvas2.queueCount++;
    }

    /**
     * Callers check queueCount > 0 before calling, because the buffer is not tested for being
     * empty here.
     */
    private static int ringPop() {
        char ret = GameCanvas2.eventRing[GameCanvas2.ringHead];
        GameCanvas2.queueCount--;
        GameCanvas2.ringHead++;
        if (GameCanvas2.ringHead == 4) {
            GameCanvas2.ringHead = 0;
        }
        return ret;
    }

    /**
     * Advances the running animations of every level by deltaTime, eased by
     * their easing code; a finished one gets its end value.  Then sends event
     * 11 to the top level's nodes without flag 4 and delivers the queued events.
     */
    private static void updateAnimations(int deltaTime) {
        if (GameCanvas2.depth == 65535) {
            return;
        }
        // 1. start the animations whose awaited animation is no longer running.
        for (int lvl = 0; lvl <= GameCanvas2.depth; lvl++) {
            int base;
            // Each level owns 4 slots of 10 chars at (depth - lvl) * 40. Like levelOffsets, this offset
            // stays fixed for a level as others are pushed above it. Slot fields: 0 invocation
            // (65535 means free), 1 element, 2/3 awaited invocation/element (65535 in field 2
            // means not waiting), 4 property, 5 start value, 6 end value, 7 duration, 8 elapsed, 9
            // easing.
            int o2 = base = (GameCanvas2.depth - lvl) * 4 * 10;
            for (int s0 = 0; s0 < 4; s0++) {
                char waiting;
                if (GameCanvas2.animSlots[o2 + 0] == 65535 || (waiting = GameCanvas2.animSlots[o2 + 2]) == 65535) {
                    o2 += 10;
                    continue;
                }
                int found;
                // The wait ends when the awaited pair runs in no slot, or only in this slot. The
                // start value is read again so the animation begins from the property's value at
                // that moment.
                if ((found = findAnim(lvl, GameCanvas2.animSlots[o2 + 3], waiting)) == -1 || found == o2) {
                    GameCanvas2.animSlots[o2 + 2] = (char) 65535;
                    GameCanvas2.animSlots[o2 + 5] = (char) readProperty((lvl << 16) | GameCanvas2.animSlots[o2 + 1], GameCanvas2.animSlots[o2 + 4]);
                }
                o2 += 10;
            }
            // 2. advance the running animations.
            o2 = (GameCanvas2.depth - lvl) * 4 * 10;
            for (int s1 = 0; s1 < 4; s1++) {
                int invoc;
                if ((invoc = GameCanvas2.animSlots[o2 + 0]) != 65535) {
                    if (GameCanvas2.animSlots[o2 + 2] == 65535) {
                        int elapsed;
                        // Elapsed time is kept as a char, so it wraps above 65535.
                        GameCanvas2.animSlots[o2 + 8] = (char) (elapsed = (char) (GameCanvas2.animSlots[o2 + 8] + deltaTime));
                        int dur;
                        // A duration of 0 always takes the else branch, so the division below
                        // never divides by zero.
                        if (!(elapsed >= (dur = (char) GameCanvas2.animSlots[o2 + 7]))) {
                            int v4 = GameCanvas2.animSlots[o2 + 5];
                            int v5 = GameCanvas2.animSlots[o2 + 6];
                            int v3 = GameCanvas2.animSlots[o2 + 1];
                            int v2 = GameCanvas2.animSlots[o2 + 4];
                            int easing = GameCanvas2.animSlots[o2 + 9];
                            // Properties 5 and 6 are signed, so their stored chars are
                            // sign-extended before interpolating.
                            switch (v2) {
                                case 5:
                                case 6:
                                    v4 = (short) v4;
                                    v5 = (short) v5;
                                    break;
                            }
                            // t is the elapsed fraction in 16.16 fixed point, where 65536 stands
                            // for 1.0.
                            int t = (elapsed << 16) / dur;
                            int ugly = 0;
                            int power = 1;
                            // Codes 2, 4 and 6 square t one, two or three times, giving t^2, t^4
                            // or t^8. Codes 3, 5 and 7 fall through with the mirror flag set,
                            // giving 1-(1-t)^n. Any other code stays linear. For example, t = 0.5
                            // becomes 0.25 with code 2 and 0.75 with code 3.
                            switch (easing) {
                                case 7:
                                    ugly = 1;
                                case 6:
                                    power = 4;
                                    break;
                                case 5:
                                    ugly = 1;
                                case 4:
                                    power = 3;
                                    break;
                                case 3:
                                    ugly = 1;
                                case 2:
                                    power = 2;
                                    break;
                            }
                            if (ugly != 0) {
                                t = 65536 - t;
                            }
                            for (int i = 1; i < power; i++) {
                                // The unsigned shift reads the product as a 32-bit unsigned value,
                                // so squares up to 65535^2 come out right even though they
                                // overflow a signed int.
                                t = t * t >>> 16;
                            }
                            if (ugly != 0) {
                                t = 65536 - t;
                            }
                            // Linear blend of start and end. For example, start 10, end 50 and t =
                            // 16384 (0.25) give 10 + (40*16384 >> 16) = 20.
                            setProperty((lvl << 16) | v3, v2, v4 + (((v5 - v4) * t) >> 16));
                        } else {
                            // Once the duration has passed, cancelAnim with fromTimed true writes
                            // the exact end value and frees the slot.
                            cancelAnim(lvl, GameCanvas2.animSlots[o2 + 1], invoc, true);
                        }
                    }
                }
                o2 += 10;
            }
        }
        // 3. send event 11 to the top level's nodes without flag 4, while that level stays on top.
        char triggerLevel = GameCanvas2.nodeCells[2 + GameCanvas2.levelOffsets[GameCanvas2.depth]];
        for (int ai = GameCanvas2.nodeCells[2 + GameCanvas2.levelOffsets[GameCanvas2.depth]]; GameCanvas2.depth != 65535 && ai < GameCanvas2.nodeCells[2 + GameCanvas2.levelOffsets[GameCanvas2.depth]] + GameCanvas2.nodeCells[1 + GameCanvas2.levelOffsets[GameCanvas2.depth]] && GameCanvas2.nodeCells[2 + GameCanvas2.levelOffsets[GameCanvas2.depth]] == triggerLevel; ai++) {
            if ((GameCanvas2.nodeCells[5 + cellIndex(0, ai)] & 4) == 0) {
                applyEffect(11, 0, ai, 0, 0);
            }
        }
        // 4. deliver the queued events to the focused node of that level, drop the rest.
        while (GameCanvas2.queueCount > 0 && GameCanvas2.depth != 65535 && GameCanvas2.nodeCells[2 + GameCanvas2.levelOffsets[GameCanvas2.depth]] == triggerLevel) {
            int code;
            // Queued events go to the top level's focused node, held in header field 0.
            applyEffect(code = GameCanvas2.ringPop(), 0, GameCanvas2.nodeCells[0 + GameCanvas2.levelOffsets[GameCanvas2.depth]], 0, 0);
        }
        // Events left over after the top level changed are dropped, so they never reach the new
        // level.
        while (GameCanvas2.queueCount > 0) {
            GameCanvas2.ringPop();
        }
        // Extents and unused slots are refreshed only while the level that was on top at the start
        // is still there.
        if (GameCanvas2.depth != 65535 && GameCanvas2.nodeCells[2 + GameCanvas2.levelOffsets[GameCanvas2.depth]] == triggerLevel) {
            propagateDirty();
            clearUnusedSlots();
            return;
        }
    }

    /**
     * Recomputes, on the top level, the right and bottom extent (fields 3 and 4)
     * of every node with flag 8 from its children without flag 2.
     */
    private static void propagateDirty() {
        // Example: under a flag-8 parent, children at (0,0) size 20x10 and at (0,10) size 30x10
        // give the parent a right extent of 30 and a bottom extent of 20.
        int end = nodeCells[2 + levelOffsets[depth]] + nodeCells[1 + levelOffsets[depth]];
        for (int k = nodeCells[2 + levelOffsets[depth]]; k < end; k++) {
            nodeCells[3 + cellIndex(0, k)] = 0;
            nodeCells[4 + cellIndex(0, k)] = 0;
        }
        for (int k = nodeCells[2 + levelOffsets[depth]]; k < end; k++) {
            char p;
            // Only direct children count, and a parent's extent is not passed on to its own
            // parent. Parents without flag 8 keep 0.
            if ((nodeCells[5 + cellIndex(0, k)] & 2) != 0
                    || (p = nodeCells[1 + cellIndex(0, k)]) == 65535
                    || (nodeCells[5 + cellIndex(0, p)] & 8) == 0) {
                continue;
            }
            int mr = nodeCells[6 + cellIndex(0, k)] + nodeCells[8 + cellIndex(0, k)];
            int mb = nodeCells[7 + cellIndex(0, k)] + nodeCells[9 + cellIndex(0, k)];
            int ur = nodeCells[3 + cellIndex(0, p)];
            int ub = nodeCells[4 + cellIndex(0, p)];
            if (ur < mr) {
                ur = mr;
            }
            if (ub < mb) {
                ub = mb;
            }
            nodeCells[3 + cellIndex(0, p)] = (char) ur;
            nodeCells[4 + cellIndex(0, p)] = (char) ub;
        }
    }

    /**
     * Reads property propertyId of the node packed as level << 16 | index;
     * properties 5 and 6 are signed.
     */
    private static int readProperty(int packedRef, int propertyId) {
        // Property p lives at field 5+p of the cell. 0 is the flags, 1/2 the position, 3/4 the
        // size, 5/6 the scroll, and 7 to 9 are fields 12 to 14.
        int v = GameCanvas2.nodeCells[5 + propertyId + cellIndex(packedRef >> 16 & 65535, packedRef & 65535)];
        switch (propertyId) {
            case 5:
            case 6:
                // Stored chars are sign-extended. For example, -3 is stored as 65533 and read back
                // as -3.
                v = (short) v;
                break;
        }
        return v;
    }

    /** Sums property 1 along the parent chain. */
    private static int sumOffsetX(int packedRef) {
        int sum = 0;
        // Adds offsets until a node whose parent field is 65535, the level root, has been
        // included.
        for (int ref = packedRef; (ref & 65535) != 65535; ref = ref & ~65535 | nodeCells[1 + cellIndex(ref >> 16 & 65535, ref & 65535)]) {
            sum += readProperty(ref, 1);
        }
        return sum;
    }

    /** Sums property 2 along the parent chain. */
    private static int sumOffsetY(int packedRef) {
        int sum = 0;
        for (int ref = packedRef; (ref & 65535) != 65535; ref = ref & ~65535 | nodeCells[1 + cellIndex(ref >> 16 & 65535, ref & 65535)]) {
            sum += readProperty(ref, 2);
        }
        return sum;
    }

    /**
     * Stores a property; a changed value marks the node chain. On kind-2
     * nodes a changed property 7 moves the slot, and properties 7 and 8
     * reset field 14.
     */
    private static void setProperty(int packedRef, int propertyId, int value) {
        int propertyIdx = packedRef & 65535;
        int levelIdx = packedRef >> 16 & 65535;
        // The handler is asked before clamping, so a write it takes over is never clamped, stored
        // or marked.
        if (tryPlace(19, levelIdx, propertyIdx, propertyId, value)) {
            // a handler of event 19 takes over the write
            return;
        }
        switch (propertyId) {
            case 5:
                value = clampX(levelIdx, propertyIdx, value);
                break;
            case 6:
                value = clampY(levelIdx, propertyIdx, value);
                break;
        }
        // The value is stored as a 16-bit char. old is that unsigned char, so a negative value
        // never equals it, and writing one always marks the chain.
        int old = GameCanvas2.nodeCells[5 + propertyId + cellIndex(levelIdx, propertyIdx)];
        GameCanvas2.nodeCells[5 + propertyId + cellIndex(levelIdx, propertyIdx)] = (char) value;
        if (old != value) {
            markChain(levelIdx, propertyIdx);
        }
        // For kind 2, property 7 names a slot. The old slot is released before the new one is
        // acquired, and an unchanged value leaves both alone.
        if (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.nodeCells[0 + cellIndex(levelIdx, propertyIdx)]]] == 2) {
            if (propertyId == 7 && old != value) {
                releaseSlot(1, old);
                acquireSlot(1, value);
            }
        }
        if (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.nodeCells[0 + cellIndex(levelIdx, propertyIdx)]]] == 2) {
            if (propertyId == 7 || propertyId == 8) {
                // Field 14 is the frame value that drawSlotFrame advances. Resetting it makes the
                // node start again after its slot or field 13 changes.
                GameCanvas2.nodeCells[14 + cellIndex(levelIdx, propertyIdx)] = 0;
            }
        }
    }

    /**
     * Moves the focus of a level to the node packed in elemIdx, sending event
     * 10 to the old node and 7 to the new one, and centres a parent that asks for it.
     */
    private static void setFocus(int elemIdx) {
        System.out.println("EmilyControlSetFocus: " + elemIdx);
        int idx = elemIdx & 65535;
        int level = elemIdx >> 16 & 65535;
        // Nothing happens when the focus does not change. On a level's first focus, old is 65535
        // from pushMenu, and event 10 is still sent with that value.
        if (idx != nodeCells[0 + levelOffsets[depth - level]]) {
            char old = nodeCells[0 + levelOffsets[depth - level]];
            GameCanvas2.nodeCells[0 + levelOffsets[GameCanvas2.depth - level]] = (char) idx;
            applyEffect(10, level, old, 0, 0);
            applyEffect(7, level, idx, 0, 0);
            int first;
            // The parent of the new focus is centred on it when the parent has flag 8 and flag
            // 0x10 or 0x20. alignCenter then sets the parent's scroll so the focused child sits in
            // the middle of the parent's frame.
            if ((first = GameCanvas2.nodeCells[1 + cellIndex(level, idx)]) != 65535 && (GameCanvas2.nodeCells[5 + cellIndex(level, first)] & 8) != 0
                    && (GameCanvas2.nodeCells[5 + cellIndex(level, first)] & 48) != 0) {
                alignCenter(level, first, idx);
            }
        }
    }

    /** Clears (true) or sets (false) flag 4 of the node and sends event 12 or 13. */
    private static void setHidden(int idx, boolean hidden) {
        // Nodes with flag 4 are skipped when updateAnimations sends event 11.
        int node = idx & 65535;
        int level = idx >> 16 & 65535;
        if (hidden) {
            GameCanvas2.nodeCells[5 + cellIndex(level, node)] &= 0xFFFFFFFB;
        } else {
            GameCanvas2.nodeCells[5 + cellIndex(level, node)] |= 4;
        }
        applyEffect(hidden ? 12 : 13, level, node, 0, 0);
    }

    /** Centres the node on the anchor horizontally (flag 0x10) and/or vertically (flag 0x20). */
    private static void alignCenter(int level, int node, int anchor) {
        // Sets the node's scroll. For example, an anchor at x 100 with width 20 inside a node 60
        // wide gives 100 + 10 - 30 = 80, which draws the anchor 20 pixels into the node, centred.
        if ((GameCanvas2.nodeCells[5 + cellIndex(level, node)] & 16) != 0) {
            setProperty(level << 16 | node, 5, GameCanvas2.nodeCells[6 + cellIndex(level, anchor)] + (GameCanvas2.nodeCells[8 + cellIndex(level, anchor)] >> 1) - (GameCanvas2.nodeCells[8 + cellIndex(level, node)] >> 1));
        }
        if ((GameCanvas2.nodeCells[5 + cellIndex(level, node)] & 32) != 0) {
            setProperty(level << 16 | node, 6, GameCanvas2.nodeCells[7 + cellIndex(level, anchor)] + (GameCanvas2.nodeCells[9 + cellIndex(level, anchor)] >> 1) - (GameCanvas2.nodeCells[9 + cellIndex(level, node)] >> 1));
        }
    }

    /**
     * Ends every animation of the node at once: applies its end value, clears
     * the slot and sends event 15 when the awaited animation is not running.
     */
    private static void finishAnim(int level, int elem) {
        if (GameCanvas2.depth == 65535) {
            return;
        }
        // Finishes every animation of the element on that level, whatever its invocation.
        int base = (GameCanvas2.depth - level) * 4 * 10;
        for (int i = 0; i < 4; i++) {
            if (GameCanvas2.animSlots[base + 0] != 65535 && GameCanvas2.animSlots[base + 1] == elem) {
                int v = GameCanvas2.animSlots[base + 6];
                int propertyId = GameCanvas2.animSlots[base + 4];
                switch (propertyId) {
                    case 5:
                    case 6:
                        v = (short) v;
                        break;
                }
                setProperty(level << 16 | elem, propertyId, v);
                GameCanvas2.animSlots[base + 0] = (char) 65535;
                if (findAnim(level, GameCanvas2.animSlots[base + 3], GameCanvas2.animSlots[base + 2]) == -1) {
                    applyEffect(15, level, elem, 0, 0);
                }
            }
            base += 10;
        }
    }

    /**
     * Ends one animation of the node, applying its end value when fromTimed is
     * set, and sends event 15 when the awaited animation is not running.
     */
    private static void cancelAnim(int level, int elem, int invocation, boolean fromTimed) {
        if (GameCanvas2.depth == 65535) {
            return;
        }
        // 65535 marks a free slot, so searching for it would find free slots instead of a running
        // animation.
        if (invocation == 65535) {
            return;
        }
        int g;
        if ((g = findAnim(level, elem, invocation)) != -1) {
            // Without fromTimed, the property keeps whatever value it had reached when the
            // animation stopped.
            if (fromTimed) {
                int v = GameCanvas2.animSlots[g + 6];
                int propertyId = GameCanvas2.animSlots[g + 4];
                switch (propertyId) {
                    case 5:
                    case 6:
                        v = (short) v;
                        break;
                }
                setProperty(level << 16 | elem, propertyId, v);
            }
            GameCanvas2.animSlots[g + 0] = (char) 65535;
            if (findAnim(level, GameCanvas2.animSlots[g + 3], GameCanvas2.animSlots[g + 2]) == -1) {
                applyEffect(15, level, elem, 0, 0);
            }
        }
    }

    /**
     * Fills the first free animation slot of the level.  Nothing is stored when
     * the (invocation, element) pair is already running or no slot of the
     * level is free.
     */
    private static void startAnim(int level, int elem, int invocation, int propertyId, int waitElem, int waitInvocation, int endValue, int duration, int easing) {
        int o = (GameCanvas2.depth - level) * 4 * 10;
        boolean reuse = false;
        // The scan stops at the first free slot, so a duplicate is found only among the occupied
        // slots before it.
        for (; GameCanvas2.animSlots[o + 0] != 65535; o += 10) {
            if (GameCanvas2.animSlots[o + 0] == invocation && GameCanvas2.animSlots[o + 1] == elem) {
                reuse = true;
                break;
            }
        }
        if (!reuse && o < (GameCanvas2.depth - level) * 4 * 10 + 40) {
            GameCanvas2.animSlots[o + 0] = (char) invocation;
            GameCanvas2.animSlots[o + 1] = (char) elem;
            GameCanvas2.animSlots[o + 2] = (char) waitInvocation;
            GameCanvas2.animSlots[o + 3] = (char) waitElem;
            GameCanvas2.animSlots[o + 4] = (char) propertyId;
            // The start value is read now. A waiting animation reads it again in updateAnimations
            // when its wait ends.
            GameCanvas2.animSlots[o + 5] = (char) readProperty(level << 16 | elem, propertyId);
            GameCanvas2.animSlots[o + 6] = (char) endValue;
            GameCanvas2.animSlots[o + 7] = (char) duration;
            GameCanvas2.animSlots[o + 8] = 0;
            GameCanvas2.animSlots[o + 9] = (char) easing;
            return;
        }
    }

    /**
     * Returns the offset of the matching slot in animSlots, ready to add field numbers to, or -1
     * when none of the level's 4 slots match.
     */
    private static int findAnim(int level, int elem, int invocation) {
        int o = (GameCanvas2.depth - level) * 4 * 10;
        for (int i = 0; i < 4; i++) {
            if (GameCanvas2.animSlots[o + 0] == invocation && GameCanvas2.animSlots[o + 1] == elem) {
                return o;
            }
            o += 10;
        }
        return -1;
    }

/*
 * Runs the game on a full-screen 240x320 canvas. A background thread calls repaint every 80 ms,
 * and each paint sends an update event and then a draw event to the state on top of a stack of up
 * to 32 state ids, then copies the back buffer to the screen. The top bit of each stack entry
 * records whether that state has had its first update, and pushes and pops send enter, exit and
 * leave events around that bit. Shared static fields carry the rest: a reference-counted sprite
 * slot cache, soft-key texts, two random streams, message templates with placeholders, and
 * fixed-layout unit records.
 */
    static char[] charBuffer;
    static char[] lineChars;
    static char[] wordChars;
    public static boolean keyActionDone;
    public static int phaseValue;
    public static int menuValue;
    public static int stepValue;
    public static int turnValue;
    public static int moveValue;
    static int optionValue = 0;
    public static int statusValue;
    public static int unitValue;
    public static int waveValue;
    public static int gameState;
	// redraw flags: low byte for the lower panel, second byte for the upper panel
    public static int hudDirty;
	/**
	 * Rebuilt from zero on each updateHud call; whatever is set here during a frame becomes
	 * hudDirty for the next frame.
	 */
    public static int nextHudDirty;
    public static int returnValue;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int currentSide2;
    public static int selectedSide;
    public static int actionType;
    /**
     * Grid cursor. handleMoveInput keeps it inside isInBounds, while replayed paths and queued
     * moves overwrite it without that check.
     */
    public static int cursorX2;
    public static int cursorY2;
    public static int moveState;
    public static int infoCount;
    public static boolean hideSoftKeys = false;
    public static boolean resumed = false;

    // Follows a linked chain of nodes, flagging each one, while the linked bit (0x400) is set.
    private static void markChain(int chain, int node) {
        boolean linked;
        do {
            // The mark is written before the linked bit is tested, so the last node of a chain,
            // whose 0x400 bit is clear, is still marked.
            nodeCells[5 + cellIndex(chain, node)] |= 0x100;
            linked = (nodeCells[5 + cellIndex(chain, node)] & 0x400) != 0;
        } while ((node = nodeCells[1 + cellIndex(chain, node)]) != 65535 && linked);
    }

    /**
     * Level 0 starts from the node id of the deepest entry, nodeIndex[depth], and the last level
     * from nodeIndex[0]; callers must not call this while depth is 65535.
     */
    private static void markAllChains() {
        for (int level = 0; level <= depth; level++) {
            markChain(level, nodeCells[2 + levelOffsets[depth - level]]);
        }
    }

    private static void setScreen(int screenId) {
        // The chunk is loaded before currentScreen changes, so a failing load leaves the old id in
        // place.
        load(readChunk(screenId));
        currentScreen = screenId;
    }

    // Maps the pressed keys to input codes.
    private static void pollInput() {
        // Code 6 is pushed first for any key; one poll can push several codes, and different key
        // bits can share a code, such as 1024 and 4 both giving 0.
        if (isAnyKeyDown()) {
            ringPush(6);
        }
        if (isKeyDown(1024)) {
            ringPush(0);
        }
        if (isKeyDown(4096)) {
            ringPush(1);
        }
        if (isKeyDown(2048)) {
            ringPush(2);
        }
        if (isKeyDown(8192)) {
            ringPush(3);
        }
        if (isKeyDown(4)) {
            ringPush(0);
        }
        if (isKeyDown(256)) {
            ringPush(1);
        }
        if (isKeyDown(16)) {
            ringPush(2);
        }
        if (isKeyDown(64)) {
            ringPush(3);
        }
        if (isKeyDown(32)) {
            ringPush(4);
        }
        if (isKeyDown(262144)) {
            ringPush(4);
        }
        if (isKeyDown(131072)) {
            ringPush(4);
        }
        if (isKeyDown(65536)) {
            ringPush(5);
        }
    }

    /**
     * All 32 slots start free, with id -1, a count of 0 and no sprite.
     */
    private static void initSlots() {
        rowBuffer = new int[32];
        pixelBuffer = new int[32];
        elements = new Sprite[32];

        for (int slot = 0; slot < 32; ++slot) {
            rowBuffer[slot] = -1;
            pixelBuffer[slot] = 0;
            elements[slot] = null;
        }

    }

    /**
     * Only kind 1 is counted. A known id only has its count raised; a new id takes the first slot
     * whose id is -1, with a count of 1, so a new id needs at least one of the 32 slots to be
     * free.
     */
    private static void acquireSlot(int kind, int id) {
        if (kind == 1) {
            int slot;
            for (slot = 0; slot < 32 && rowBuffer[slot] != id; ++slot) {
            }

            if (slot == 32) {
                int free;
                for (free = 0; free < 32 && rowBuffer[free] != -1; ++free) {
                }

                rowBuffer[free] = id;
                pixelBuffer[free] = 1;
            } else {
                ++pixelBuffer[slot];
            }
        }

    }

    /**
     * The count only goes down and the slot stays reserved even at zero; clearUnusedSlots frees it
     * later. The id must already hold a slot.
     */
    private static void releaseSlot(int kind, int id) {
        if (kind == 1) {
            int slot;
            for (slot = 0; slot < 32 && rowBuffer[slot] != id; ++slot) {
            }

            --pixelBuffer[slot];
        }

    }

    private static void clearUnusedSlots() {
        for (int slot = 0; slot < 32; ++slot) {
            // A slot still holding an id with a count of zero is freed and loses its sprite, so a
            // later draw of that id reloads the sprite from its chunk.
            if (rowBuffer[slot] != -1 && pixelBuffer[slot] == 0) {
                rowBuffer[slot] = -1;
                pixelBuffer[slot] = 0;
                elements[slot] = null;
            }
        }

    }

    /**
     * Finds the slot holding slotId, loads its sprite from the chunk on first use, draws one frame
     * and returns the frame to use next. For a sequence of length 4, frame 3 returns 0 when
     * looping and 3 otherwise, so a non-looping animation holds its last frame.
     */
    private static int drawSlotFrame(Graphics g, int slotId, int action, int frame, boolean loop, int x, int y) {
        int slot;

        for (slot = 0; slot < 32 && rowBuffer[slot] != slotId; ++slot) {
        }

        Sprite sprite;
        if ((sprite = elements[slot]) == null) {
            (sprite = new Sprite()).load(readChunk(rowBuffer[slot]), 0);
            sprite.buildImage(0, 0, -1, -1);
            sprite.rawData = null;
            elements[slot] = sprite;
        }

        sprite.drawAnimFrame(g, action, frame, x, y, 0, 0, 0);
        ++frame;
        if (frame >= sprite.getFrameCount(action)) {
            frame = loop ? 0 : frame - 1;
        }

        return frame;
    }

    // Draws a text resource inside a box; the low bits of flags select the font, the high bits the alignment.
    private static void drawTextBox(Graphics g, int textId, int flags, int palette, int x, int y, int width, int height) {
        // The id is compared as a short, so 0xFFFF also counts as no text.
        if ((short) textId == -1) {
            return;
        }
        int anchor;
        // 0x1000 anchors LEFT at x, 0x2000 anchors RIGHT at x + width, and anything else HCENTER
        // at the middle; the vertical bits pick BOTTOM at y + height, TOP at y, or VCENTER at the
        // middle. For example, flags 0x9001 give font 1 anchored LEFT|TOP at (x, y).
        switch (flags & 0x3000) {
            case 4096:
                anchor = 4;
                break;
            case 8192:
                anchor = 8;
                x += width;
                break;
            default:
                anchor = 1;
                x += width >> 1;
                break;
        }
        switch (flags & 0xc000) {
            case 16384:
                anchor |= 0x20;
                y += height;
                break;
            case 32768:
                anchor |= 0x10;
                break;
            default:
                anchor |= 2;
                y += height >> 1;
                break;
        }
        // Whatever remains after the alignment bits is used as the index into animations, so it
        // must be 0, 1 or 2.
        int font = flags & ~0xf000;
        animations[font].palette = palette;
        animations[font].layoutText(getTile((short) textId), width, true);
        // Layout is always computed from the requested text, but when the id equals lastSpriteId
        // and is one of these four ids, text 2620 is drawn with that layout instead.
        if (lastSpriteId == (short) textId && ((short) textId == 2561 || (short) textId == 2563 || (short) textId == 2612 || (short) textId == 2645)) {
            animations[font].drawText(g, getTile(2620), x, y, anchor);
            return;
        }
        animations[font].drawText(g, getTile((short) textId), x, y, anchor);
    }

    /**
     * Mode 4 excludes the last column and trims three rows: from the top for side 0 and from the
     * bottom for side 1. With gridHeight 10, side 0 allows rows 3 to 9 and side 1 allows rows 0 to
     * 6.
     */
    private static boolean isInsideBoard(int column, int row) {
        if (column >= 0 && column < mapWidth2 - (actionType == 4 ? 1 : 0) && row >= (actionType == 4 && selectedSide == 0 ? 3 : 0)
                && row < mapHeight2 - (actionType == 4 && selectedSide == 1 ? 3 : 0)) {
            return true;
        }
        return false;
    }

    /**
     * Counters are reset and the chains marked again before the 500 ms wait; the state gets event
     * 7 only after isPaused is cleared. The remembered track restarts only if it is a known track
     * and sound is enabled.
     */
    public final synchronized void showNotify() {
        cursor = 0;
        eventCounter = 0;
        if (depth != 65535) {
            markAllChains();
        }

        try {
            Thread.sleep(500L);
        } catch (Exception ignored) {
        }

        isPaused = false;
        dispatchEvent(selectedIndex, 7);
        if (indexOfSound(pendingMusicId) != -1) {
            MidiPlayer.startTrack(pendingMusicId);
        }

    }

    public final void hideNotify() {
        eventCounter = 0;
        // The current track is saved before stopAll so that showNotify can restart it.
        pendingMusicId = MidiPlayer.currentTrack;
        MidiPlayer.stopAll();
        isPaused = true;
        dispatchEvent(selectedIndex, 6);
    }

    /**
     * The loop ends only when gameThread is set to null, which onStateEvent does once the timed
     * play passes 60 seconds; the launcher is then told the game is paused.
     */
    public final void run() {
        frameTime = System.currentTimeMillis();

        while (gameThread != null) {
            try {
                Thread.sleep(80L);
                repaint();
                serviceRepaints();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        loadStatsRecord();
        GameLauncher.destroy(true);
    }

    /**
     * trackIds is read as parallel to volumeLimits, so the loop bound comes from volumeLimits.
     */
    public static int indexOfSound(int soundId) {
        if (!MidiPlayer.enabled) {
            return -1;
        } else {
            for (int i = 0; i < MidiPlayer.volumeLimits.length; ++i) {
                if (soundId == MidiPlayer.trackIds[i]) {
                    return i;
                }
            }

            return -1;
        }
    }

    public final void paint(Graphics target) {
        if (!isPaused) {
            long now;
            frameTime = now = System.currentTimeMillis();
            int index;
            // frameStartTime still holds the previous frame's start here, and the playing track is
            // stopped once that exceeds lastTime by its limit in volumeLimits.
            if (MidiPlayer.currentTrack != -1 && (index = indexOfSound(MidiPlayer.currentTrack)) != -1 && frameStartTime - lastTime >= MidiPlayer.volumeLimits[index]) {
                MidiPlayer.stopTrack(MidiPlayer.currentTrack);
                MidiPlayer.currentTrack = -1;
            }

            frameStartTime = now;
            // cursor receives the event count gathered since the last frame, and counting starts
            // again from zero.
            cursor = eventCounter;
            eventCounter = 0;
            keysReleased = 0;
            // graphics is null during the update event, so only the draw event, which gets the
            // back buffer graphics, may draw.
            graphics = null;
            dispatchEvent(selectedIndex, 2);
            graphics = backGraphics2;
            dispatchEvent(selectedIndex, 3);
            if (!hideSoftKeys && needsRedraw) {
                drawTexts();
            }

            // The full back buffer is copied with anchor 20, TOP|LEFT.
            target.setClip(0, 0, 240, 320);
            target.drawImage(backBuffer2, 0, 0, 20);
            ++paintCount;
        }
    }

    /**
     * Clips to the 10-pixel strip at the bottom of the screen and draws packedData anchored
     * BOTTOM|LEFT (36) at x 1 and bottomText anchored BOTTOM|RIGHT (40) at x 239, both with
     * palette currentLevel.
     */
    private static void drawTexts() {
        graphics.setClip(0, 310, 240, 10);
        if (packedData != null) {
            animations[0].palette = currentLevel;
            animations[0].drawText(graphics, packedData, 1, 320, 36);
        }

        if (bottomText != null) {
            animations[0].palette = currentLevel;
            animations[0].drawText(graphics, bottomText, 239, 320, 40);
        }

        needsRedraw = false;
    }

    /**
     * The first argument is stored in bottomText, drawn on the right over the right soft key, and
     * the second in packedData, drawn on the left. needsRedraw is set only when one of the texts
     * changes.
     */
    private static void setTexts(byte[] bottom, byte[] packed) {
        if (packedData != packed || bottomText != bottom) {
            needsRedraw = true;
        }

        packedData = packed;
        bottomText = bottom;
    }

    private static void setTopBottomIds(int top, int bottom) {
        topId = top;
        bottomId = bottom;
        // The top id's text ends up on the right and the bottom id's text on the left; an id of
        // -1, taken as a short, gives no text.
        setTexts((short) top != -1 ? getTile((short) top) : null, (short) bottom != -1 ? getTile((short) bottom) : null);
    }

    private static int readUnsignedByte2(byte[] data, int offset) {
        return data[offset] & 255;
    }

    private static int readInt2(byte[] data, int offset) {
        // Big-endian: bytes 01 02 03 04 give 0x01020304, and masking each byte with 255 stops sign
        // extension.
        return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8) + (data[offset + 3] & 255);
    }

    private static int writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24 & 255);
        data[offset + 1] = (byte) (value >> 16 & 255);
        data[offset + 2] = (byte) (value >> 8 & 255);
        data[offset + 3] = (byte) (value & 255);
        // Returns the offset after the four bytes, so several writes can be chained.
        return offset + 4;
    }

    private static void readShorts(short[] target, int offset, DataInputStream stream, int count) {
        try {
            for (int i = 0; i < count; ++i) {
                // A failed read ends the loop quietly, leaving the rest of target unchanged.
                target[offset + i] = stream.readShort();
            }
        } catch (Exception ignored) {
        }

    }

    private static short[] readScaledShortArray(DataInputStream stream, int scale) {
        try {
            // The stored count is multiplied by scale. Null comes back only if the count read
            // fails or the size is negative, because readShorts never throws, so a short stream
            // gives an array padded with zeros.
            short[] values = new short[stream.readInt() * scale];
            readShorts(values, 0, stream, values.length);
            return values;
        } catch (Exception e) {
            return null;
        }
    }

    private static short[] readShortArray(DataInputStream stream) {
        return readScaledShortArray(stream, 1);
    }

    private static void pushState(int state) {
        // A state that has had its first update gets event 4 and loses its tick bit before it is
        // covered, so it will receive event 5 again when it is next updated on top.
        if (selectedIndex >= 0 && (unitFlags[selectedIndex] & 0x80000000) != 0) {
            unitFlags[selectedIndex] &= 2147483647;
            dispatchEvent(selectedIndex, 4);
        }

        // The new entry has no tick bit, so its first update sends event 5; the stack holds at
        // most 32 entries.
        unitFlags[++selectedIndex] = state;
        savedValues[selectedIndex + 1] = level;
        dispatchEvent(selectedIndex, 0);
    }

    private static void popState() {
        // Event 4 comes before event 1, and only if the state has had its first update, mirroring
        // pushState.
        if ((unitFlags[selectedIndex] & 0x80000000) != 0) {
            unitFlags[selectedIndex] &= 2147483647;
            dispatchEvent(selectedIndex, 4);
        }

        dispatchEvent(selectedIndex, 1);
        unitFlags[selectedIndex--] = -1;
        level = savedValues[selectedIndex + 1];
    }

    /**
     * Pops the top state, or with clearAll every state, before pushing, so the new state always
     * sits at index 0 after a full clear.
     */
    private static void replaceState(int state, boolean clearAll) {
        if (selectedIndex >= 0) {
            popState();
        }

        if (clearAll) {
            while (selectedIndex >= 0) {
                popState();
            }
        }

        pushState(state);
    }

    /**
     * Event codes as the callers send them: 0 after a push, 1 before a pop, 2 update and 3 draw
     * from paint, 4 when a ticked state is covered or popped, 5 on the first update, 6 from
     * hideNotify and 7 from showNotify.
     */
    public static void dispatchEvent(int index, int event) {
        switch (event) {
            case 2:
                handleCheatInput();
                // On a state's first update the tick bit is set, levelCount is reset and event 5
                // is sent before the state's own update.
                if ((unitFlags[selectedIndex] & 0x80000000) == 0) {
                    unitFlags[selectedIndex] |= 0x80000000;
                    levelCount = 0;
                    dispatchEvent(index, 5);
                }

                if (isInteractiveState()) {
                    boolean wasDemo = demoMode;
                    demoMode = handleKeyAction();
                    if (demoMode) {
                        if (!wasDemo) {
                            dirty2 = true;
                            // When handleKeyAction first returns true, every dirty flag is set to
                            // 65535 so the whole screen is redrawn.
                            nextHudDirty = 65535;
                            hudDirty = 65535;
                        }

                        return;
                    }

                    if (currentTile != -1) {
                        // 393248 is 32|131072|262144, the three keys that pollInput maps to code
                        // 4. Returning here skips the state's own update while currentTile is set.
                        if (eventTable[currentTile][3] == 8 && isAnyKeyDown() || isKeyDown(393248)) {
                            actionPending = true;
                        }

                        return;
                    }

                    if (wasDemo) {
                        nextHudDirty = 65535;
                        hudDirty = 65535;
                    }

                    if (replayMode && (unitFlags[selectedIndex] & 2147483647) != 5 && savedState == null && isKeyDown(393248)) {
                        skipReplay = true;
                        animIndex = -1;
                    }
                } else {
                    demoMode = false;
                }
                break;
            case 3:
                // When the pointer handler takes the frame, only the soft-key strip is cleared and
                // the state's own draw is skipped.
                if (isInteractiveState() && demoMode && handlePointerAction()) {
                    if (needsRedraw) {
                        clipFull();
                        graphics.setColor(0);
                        graphics.fillRect(0, 310, 240, 10);
                    }

                    return;
                }
                break;
            case 6:
                MidiPlayer.stopAll();
                break;
            case 7:
                resumed = true;
                if (isInteractiveState()) {
                    int focus;
                    if (depth == 65535) {
                        if (topId != 4364 && bottomId != 4364) {
                            return;
                        }

                        returnToMenu();
                    } else {
                        // The focus restored on resume depends on the id of the deepest active
                        // node.
                        switch (nodeCells[2 + levelOffsets[depth]]) {
                            case 1:
                                focus = 4;
                                setFocus(focus);
                                break;
                            case 22:
                                focus = 27;
                                setFocus(focus);
                                break;
                            case 34:
                                focus = 39;
                                setFocus(focus);
                        }
                    }

                    dirty2 = true;
                    nextHudDirty = 65535;
                    hudDirty = 65535;
                    markAllChains();
                } else if (depth != 65535) {
                    markAllChains();
                    if (nodeCells[2 + levelOffsets[depth]] == 270) {
                        setFocus(275);
                    }

                    if (nodeCells[2 + levelOffsets[depth]] == 276) {
                        setFocus(281);
                    }

                    if (nodeCells[2 + levelOffsets[depth]] == 16) {
                        setFocus(21);
                    }

                    if (nodeCells[2 + levelOffsets[depth]] == 22) {
                        setFocus(27);
                    }
                }

                needsRedraw = true;
        }

        // A state that has not had its first update yet is never drawn; only the soft-key strip is
        // cleared.
        if (event == 3 && (unitFlags[selectedIndex] & 0x80000000) == 0) {
            if (needsRedraw) {
                clipFull();
                graphics.setColor(0);
                graphics.fillRect(0, 310, 240, 10);
            }

        } else {
            if (pendingMenuId != -1) {
                popLevel(false);
                pushMenu(1);
                setFocus(pendingMenuId);
                pendingMenuId = -1;
            }

            onStateEvent(unitFlags[selectedIndex] & 2147483647, index, event);
            if (event == 2) {
                // levelCount counts updates since the first tick, so the first update handler sees
                // 0.
                ++levelCount;
                // If the handler pushed or replaced a state, the new top entry has no tick bit, so
                // it gets its event 5 in the same frame.
                if ((unitFlags[selectedIndex] & 0x80000000) == 0) {
                    unitFlags[selectedIndex] |= 0x80000000;
                    levelCount = 0;
                    dispatchEvent(index, 5);
                    return;
                }
            } else if (event == 3 && isInteractiveState()) {
                if (needsRedraw) {
                    clipFull();
                    graphics.setColor(0);
                    graphics.fillRect(0, 310, 240, 10);
                }

            }
        }
    }

    private static void onStateEvent(int state, int index, int event) {
        long tick;
        // Only states 3, 4, 5, 7, 8 and 10 add to the play timer. Other states leave lastTickTime
        // at 0, so the next timed state starts counting from its own first tick.
        if (state != 3 && state != 5 && state != 4 && state != 7 && state != 8 && state != 10) {
            tick = 0L;
        } else {
            long now = System.currentTimeMillis();
            if (lastTickTime == 0L) {
                lastTickTime = now;
            }

            if (!timerPaused) {
                elapsedMillis += now - lastTickTime;
            }

            if (elapsedMillis > 60000L) {
                gameThread = null;
            }

            tick = now;
        }

        lastTickTime = tick;
        switch (state) {
            case 0:
                runEnter(event);
                break;
            case 1:
                handleState(event);
                break;
            case 2:
                handleAction(event);
                break;
            case 3:
                handleStateEvent(event);
                break;
            case 4:
                handleMoveStep(event);
                break;
            case 5:
                handleAction2(event);
                break;
            case 6:
            default:
                break;
            case 7:
                handleUnitUpdates(event);
                break;
            case 8:
                updateStep(event);
                break;
            case 9:
                // The results pause the play timer; the next battle's loading (initBattleState)
                // lets it count again.
                timerPaused = true;
                handleState2(event);
                break;
            case 10:
                handleMode(event);
                break;
            case 11:
                updateStep2(event);
                break;
        }

    }

    private static int nextRandom(int range) {
        // Linear congruential step that overflows modulo 2^32. The upper bits are used because the
        // low bits of such a generator repeat quickly; range must be positive.
        lives = 1664525 * lives + 1013904223;
        return (lives >>> 16) % range;
    }

    private static int nextRandomInRange(int min, int max) {
        // Both bounds are included: nextRandomInRange(2, 5) is nextRandom(4) + 2, which gives 2 to
        // 5.
        return nextRandom(max + 1 - min) + min;
    }

    /**
     * A second stream with its own seed, so draws here do not shift the sequence from nextRandom.
     */
    private static int nextRandomAlt(int range) {
        altRandomSeed = 1664525 * altRandomSeed + 1013904223;
        return (altRandomSeed >>> 16) % range;
    }

    private static int nextRandomAltInRange(int min, int max) {
        return nextRandomAlt(max + 1 - min) + min;
    }

    /**
     * Expands '%' placeholders into byteBuffer, wrapping each expansion in a 1, 0 byte pair. "%%"
     * gives a single literal '%'. A new array is built only when a '%' was seen; otherwise the
     * template itself is returned.
     */
    private static byte[] formatMessage(byte[] template) {
        int out = 0;
        boolean replaced = false;

        for (int in = 0; in < template.length; ++in) {
            byte c;
            boolean placeholder = false;
            if ((c = template[in]) == 37) {
                replaced = true;
                placeholder = (c = template[++in]) != 37;
            }
            if (placeholder) {
                byteBuffer[out++] = 1;
                byteBuffer[out++] = 0;
                switch (c) {
                    case 99:
                        // 'c' writes a cell name: a letter from cursorY2, a dash and the 1-based
                        // column. cursorY2 2 with cursorX2 9 gives "C-10"; columns up to 19 fit
                        // this two-digit form.
                        byteBuffer[out++] = (byte) (65 + cursorY2);
                        byteBuffer[out++] = 45;
                        if (cursorX2 >= 9) {
                            byteBuffer[out++] = 49;
                        }

                        byteBuffer[out++] = (byte) (48 + (cursorX2 + 1) % 10);
                        break;
                    case 108:
                        // 'l' and 'o' write one digit from cardOffsets, so the value must be 0 to
                        // 9.
                        byteBuffer[out++] = (byte) (48 + cardOffsets[playerSide]);
                        break;
                    case 111:
                        byteBuffer[out++] = (byte) (48 + cardOffsets[activePlayer]);
                        break;
                    case 115:
                        if (lastShip != null) {
                            // 's' copies the text whose id is field 0 of lastShip's type in
                            // unitTable, which holds 12 shorts per type.
                            byte[] text = getTile(unitTable[lastShip[1] * 12 + 0]);

                            for (int ci = 0; ci < text.length; ++ci) {
                                byteBuffer[out++] = text[ci];
                            }
                        }
                        break;
                    case 116:
                        // 't' writes a cell name in the same form as 'c', using the saved column
                        // and row of currentSide2.
                        byteBuffer[out++] = (byte) (65 + columnIndices[currentSide2]);
                        byteBuffer[out++] = 45;
                        if (lastCursorX[currentSide2] >= 9) {
                            byteBuffer[out++] = 49;
                        }

                        byteBuffer[out++] = (byte) (48 + (lastCursorX[currentSide2] + 1) % 10);
                }

                byteBuffer[out++] = 1;
                byteBuffer[out++] = 0;
            } else {
                byteBuffer[out++] = c;
            }
        }

        if (replaced) {
            byte[] trimmed = new byte[out];
            System.arraycopy(byteBuffer, 0, trimmed, 0, trimmed.length);
            return trimmed;
        } else {
            return template;
        }
    }

    private static void resetCellStates2() {
        for (int row = 0; row < cellStates2.length; row++) {
            for (int col = 0; col < cellStates2[row].length; col++) {
                cellStates2[row][col] = -1;
            }
        }
    }

    /**
     * Rebuilds one entity record from its type in tileRows: unitTable field 4 seeds byte 6 and
     * field 3 gives the number of cells, each of which is reset to flag 0 and value 100.
     */
    private static void initEntity(int group, int slot) {
        byte[] record = entityTiles[group][slot];
        record[0] = (byte) slot;
        record[1] = tileRows[group][slot];
        record[2] = 0;
        record[3] = 0;
        record[4] = 0;
        record[6] = (byte) unitTable[record[1] * 12 + 4];
        record[5] = -5;
        record[7] = 0;
        record[8] = 0;
        record[9] = 0;
        record[10] = 0;
        short count = unitTable[record[1] * 12 + 3];

        for (int i = 0; i < count; ++i) {
            cellFlags[group][record[0]][i] = 0;
            entityValues[group][record[0]][i] = 100;
        }

        // These eight types start with bit 0 of byte 8 set.
        if (record[1] == 16 || record[1] == 8 || record[1] == 10 || record[1] == 9 || record[1] == 17 || record[1] == 18 || record[1] == 12 || record[1] == 11) {
            record[8] = (byte) (record[8] | 1);
        }

    }

    private static boolean isUpgradeType(byte[] record) {
        // True only for types 19 to 22.
        switch (record[1]) {
            case 19:
            case 20:
            case 21:
            case 22:
                return true;
            default:
                return false;
        }
    }

    private static void resetToMenu() {
        // Clears the whole state stack and leaves state 0 as the only entry.
        gameState = 1;
        replaceState(0, true);
    }

    private static boolean isInteractiveState() {
        int state;
        // The tick bit is masked off, so states 2 to 11 count whether or not they have had their
        // first update.
        return (state = unitFlags[selectedIndex] & 2147483647) >= 2 && state <= 11;
    }

    public GameCanvas2() {
        // The 240x320 back buffer matches the clip and copy in paint.
        backBuffer2 = Image.createImage(240, 320);
        backGraphics2 = backBuffer2.getGraphics();
        setFullScreenMode(true);
        instance = this;
        unitFlags = new int[32];
        savedValues = new int[33];
        buffer = new byte[256];
        // selectedIndex starts at -1 so that pushState skips the tick check and the first state
        // lands at index 0.
        selectedIndex = -1;
        level = 0;
        depth = 65535;
        gameState = 0;
        titleTextId = -1;
        headingTextId = -1;
        bodyTextId = -1;
        // The info table is loaded before state 0 receives its first event.
        loadInfoTable();
        pushState(0);
    }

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
    /**
     * Current camera point. stepCameraToward eases it toward a clamped target each tick, while
     * setCameraTarget snaps it directly.
     */
    public static int animX;
    public static int animY;
    /**
     * The map view starts at this y and is viewHeight tall; the 29-pixel status bar sits right
     * below it.
     */
    public static int cameraOffsetY;
    public static int viewHeight;
    /**
     * Set by markViewDirty and consumed once by the next updateView, which scrolls and then clears
     * it.
     */
    public static boolean cameraMoving;
    public static int lastRandom;
    public static int pathLength;
    public static int coinCount;
    public static int commanderLevel;
    public static int availableMoves;
    /**
     * Shared scratch point: it holds the screen position read back after setSpriteOffset, but
     * moveCursorToUnit stores grid coordinates here, and saveCameraForSide saves those.
     */
    /**
     * Scratch output of the coordinate helpers; each helper overwrites both cursorX and cursorY,
     * so callers read them straight away.
     */

	// screen position computed by cellToScreen
    public static int cursorX;
    public static int cursorY;
    public static int hintState;
    public static int goalX;
    public static int goalY;
    public static int animPhase;
    public static int dirtyMask;
    public static int foeY;
    public static int effectX;
    public static int effectY;
    public static int fleetSize;
    /**
     * Direction steps indexed by a record's [4]: 0 is +x, 1 is -y, 2 is -x, 3 is +y.
     */
    /**  x and y steps for the four directions */

    /**
     * Direction deltas for directions 0 to 3: +x, -y, -x, +y.
     */
 // moving targeting line direction index (0..3).
	// Unit steps for the four directions.

	// x and y steps for the four directions

    /**
     * Unit directions used as unit[4]: 0 is +x, 1 is -y, 2 is -x and 3 is +y. A unit covers its
     * length in cells starting from its own cell in that direction.
     */

   /**
    * Index 0 steps +x, 1 steps -y, 2 steps -x and 3 steps +y, so incrementing an index mod 4 turns
    * through the four directions in a fixed order.
    */

    /**
     * The four unit steps for direction indexes 0 to 3: +x, -y, -x, +y. aimDirections values index
     * these tables and wrap from 3 back to 0.
     */

    /**
     * The four direction vectors, indexed 0 to 3 as right, up, left and down in screen coordinates
     * (y grows downward); unit records store such an index in byte [4].
     */
    static final byte[] dirX = {1, 0, -1, 0};
	/**
	 * Index 0 is right, 1 is up (y falls), 2 is left and 3 is down, so d ^ 2 gives the reverse of
	 * direction d.
	 */
    static final byte[] dirY = {0, -1, 0, 1};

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
     * Sets showMenuProgress before switching state through replaceState(1, true), then releases
     * the level data.
     */
    private static void beginGame() {
        showMenuProgress = true;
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
                if (isInsideBoard(newX, newY)) {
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
     * In replayMode the next recorded path step is fed in as a target before normal input runs.
     * replayLog is dropped once the final step is reached, and a pending attack consumes the
     * whole call.
     */
    private static void updateByMode() {
        if (replayMode) {
            int index = cardLengths[currentSide2] + availableMoves - 1;
            if (pathLength > index) {
                attackHappened = true;
                effectX = pathXs[index];
                effectY = pathYs[index];
                cursorX2 = effectX;
                cursorY2 = effectY;
                if (index == pathLength - 1) {
                    replayLog = null;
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
                        // Side 0 marks 30 << 8 and side 1 marks 30, in both nextHudDirty and
                        // hudDirty.
                        hudDirty |= nextHudDirty |= 30 << (1 - currentSide2 << 3);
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
            hudDirty |= nextHudDirty |= 30 << (1 - currentSide2 << 3);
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
     * availableMoves and commanderLevel both start at shotsPerTurn, or at the side's cardOffsets entry
     * when shotsPerTurn is 0. Goal, action and cached unit are reset before planMove may run for
     * hintState 1.
     */
    private static void beginTurn() {
        commanderLevel = availableMoves = shotsPerTurn == 0 ? (int) cardOffsets[currentSide2] : shotsPerTurn;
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
                && lastCursorX[currentSide2] == -1 && !replayMode && countMarked(currentSide2, 5) == 5) {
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

/*
 * Runs the game screen's shared logic through static fields that every helper reads and writes.
 * Game events go into a 20-slot ring queue, and each one is loaded as a "stage" of texts, a sprite
 * and music by loadStage; setGameState then picks the button ids for the resulting state.
 * Achievement checks read each side's action log after a move. A group of coordinate helpers
 * converts isometric tile positions to camera-relative screen pixels, and their results land in
 * cursorX and cursorY. renderFrame and renderWorld draw the map layers back to front inside clip
 * areas that assume a 240 by 320 screen.
 */
/**
 * All state is static, so every helper shares one game at a time, and the order in which helpers
 * run decides which values they see.
 */

    public static byte[][] resourceData;

    /**
     * Copied from playerSide at class load, while playerSide still holds its default 0; later
     * changes to playerSide do not reach this field.
     */
    /**
     * Static initialisers run in source order, so this copies playerSide's default of 0; later
     * changes to playerSide do not reach currentSide.
     */

    /**
     * Copies playerSide during class initialization, while that field still has its default 0.
     * Later writes to playerSide do not change this field.
     */

    /**
     * Copies playerSide once, when the class is initialised; playerSide still holds its default 0
     * then, and later changes to playerSide are not reflected here.
     */
    static int currentSide = playerSide;

    public static int spriteCount;

    public static int animTick;

    public static int animFrame;

    public static int maxRound;

    public static int spriteBase;

    public static int bottomOffset;

    public static int cursorX3;


    /**
     * Every achievement bit earned in this run; it is OR-ed into statValues[14] on each new award.
     */
    public static int achievementBits;


    /**
     * 0 when nothing is pending, 1 after markPending, 2 after sendPendingAck has queued the event.
     */
    public static int animFrame2;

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
     * read from the given side's log.
     */
    private static int countMarked(int side, int depth) {
        int marked = 0;
        for (int pos = cardLengths[side] - 1; pos >= cardLengths[side] - depth; --pos)
            if ((actionLog[side][pos] & 1) != 0)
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

        sideTexts[target] = k;

        animations[0].layoutText(k, 198, true);

        // Sets bits 1 and 2 in the target's byte of nextHudDirty (0x600 for target 1); the chained
        // assignment then ORs all of nextHudDirty into hudDirty.
        hudDirty |= nextHudDirty |= 6 << (target << 3);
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


        titleBytes = (tile[0] != -1) ?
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

                    spriteTile.addFrames(pageIndex, file);
                    spriteTile.palette = pageIndex;

                    // A 12-pixel margin on each side of the frame, so a frame 100 wide gives 124.
                    animLength = (12 + spriteTile.getFrameWidth(file) + 12);
                    animHeight = 141;
                }


        if (bodyBytes != null)
            animations[0].layoutText(bodyBytes, 236, true);


        // Music starts only if the previous stage had begun animating or none was active, and arg
        // is not -1.
        if ((prevTile == -1 || prevAnim > 0) &&
                arg != -1)
            MidiPlayer.startTrack(arg);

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
        if (replayMode && state != 4 && savedState == null) {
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
        spr.load(bytes, 0);
        if (cache) {
            spr.buildImage(tag, 0, -1, -1);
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
                spr.buildImage(tag, 0, -1, -1);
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

        spr.drawAnimFrame(graphics,
                collection,
                frame,
                cursorX, cursorY,
                0, 0, 0);
    }

    private static void drawSpriteScreen(Sprite spr, int collection, int frame, int x, int y) {
        setScreenOffset(x, y);

        spr.drawAnimFrame(graphics, collection, frame, cursorX, cursorY,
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

        updateCellStates(false, 1);

        updateCellStates(false, 0);

        renderSide();

        updateActors(1);

        drawCursor();

        // When a state 2 unit is highlighted, these sprites are skipped here because renderFrame
        // redraws that side on top afterwards.
        if ((unitFlags[selectedIndex] & 0x7fffffff) != 2 || highlightIndex == -1 || hideHover) {
            drawSprites(selectedSide == 1 ? 1 : 0);
        }

        drawPlacementOutline();

        updateCellStates(true, 1);

        updateCellStates(true, 0);

        drawOverlays(1);

        drawOverlays(0);

        if (!demoMode)
            updateParticles();

        drawParticles();

        drawTargetCursor();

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

        // In replay mode without savedState, the top and status areas are blanked and every dirty bit
        // is set so the panels repaint fully later; drawOverlay is skipped.
        if (replayMode && savedState == null) {

            clipFull();
            if (worldReady) {
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, 240, cameraOffsetY + 4);
                graphics.fillRect(0, cameraOffsetY + viewHeight, 240, 29);

                /** blinking hint, shown while bit 2 of the counter is clear */
                if (!demoMode && (paintCount & 0x4) < 2) {

                    animations[2].palette = 1;

                    animations[2].drawText(graphics, getTile(12032), 238,
                            33,
                            10);
                }

            }
            drawMessage();

            nextHudDirty = 0xffff;
            hudDirty = 0xffff;
            return;
        }

        /** draw top and bottom panels */
        updateHud();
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

/*
 * Renders an isometric map view on a MIDP canvas for two sides. Map cells are 32 by 16 pixels and
 * are cached in a back-buffer image that wraps around in both directions. scrollTo repaints only
 * the cells a scroll exposes, through paintTile, and drawBackdrop tiles that buffer four times
 * onto the screen. paintTile draws up to three layers per cell: ground tiles, unit sprites, and
 * the grid pointer, where drawPointer and drawCell add cell markers and drawGradientBar fills the
 * coloured diamonds. cursorX and cursorY are shared scratch fields that the coordinate helpers
 * overwrite, so callers copy them before drawing further. addRecord keeps per-side record lists
 * and links records whose diagonal ranges overlap.
 */
    static int frameCounter = 0;
    public static int[] mapDepths;
    public static int gridColor;

    /**
     * Compares the old and new scroll positions to find which columns and rows of the back buffer
     * now show cells that were not visible, then repaints only those cells.
     */
    private static void scrollTo(int newX, int newY) {
        int visibleTilesX = bufferWidth / 32;
        int visibleTilesY = bufferHeight / 16;

        int redrawStartX = newX, redrawEndX = newX;
        int redrawStartY = newY, redrawEndY = newY;

        if (scrollX < newX) {
            // Scrolling right
            redrawStartX = scrollX + visibleTilesX;
            // Moving right exposes the columns just past the old right edge. For example, with 8
            // visible columns, scrollX 2 and newX 5, columns 10 to 12 are repainted.
            redrawEndX = newX + visibleTilesX;

            if (redrawStartX < redrawEndX - visibleTilesX) {
                // When the jump is wider than the buffer, only the last buffer-width of columns is
                // repainted, because any earlier ones would be overwritten anyway.
                redrawStartX = redrawEndX - visibleTilesX;
            }
            if (redrawEndX > mapWidths[0]) {
                redrawEndX = mapWidths[0];
            }

        } else if (newX < scrollX) {
            // Scrolling left
            redrawEndX = scrollX;
            redrawStartX = newX;

            // Caps the repaint at one buffer-width for long jumps to the left.
            if (redrawEndX > redrawStartX + visibleTilesX) {
                redrawEndX = redrawStartX + visibleTilesX;
            }
            if (redrawStartX < 0) {
                redrawStartX = 0;
            }

        }

        if (scrollY < newY) {
            // Scrolling down
            redrawStartY = scrollY + visibleTilesY;
            redrawEndY = newY + visibleTilesY;

            if (redrawStartY < redrawEndY - visibleTilesY) {
                redrawStartY = redrawEndY - visibleTilesY;
            }
            if (redrawEndY > mapHeights[0]) {
                redrawEndY = mapHeights[0];
            }

        } else if (newY < scrollY) {
            // Scrolling up
            redrawEndY = scrollY;
            redrawStartY = newY;

            if (redrawEndY > redrawStartY + visibleTilesY) {
                redrawEndY = redrawStartY + visibleTilesY;
            }
            if (redrawStartY < 0) {
                redrawStartY = 0;
            }

        }

        int i, y;
        // Each layer is finished for every exposed cell before the next starts, so ground of a
        // later cell cannot cover units already drawn inside the one-pixel clip margin. The three
        // passes split the exposed columns around the exposed rows so that no cell is painted
        // twice; with no vertical scroll the first pass is empty and the third covers the full
        // column height.
        for (int layer = 0; layer < 3; layer++) {
            // Exposed columns, above the exposed rows
            if (redrawStartX < redrawEndX) {
                i = redrawStartY; if (i > mapHeights[0]) {i = mapHeights[0];}
                y = newY; if (y < 0) {y = 0;}
                for (; y < i; y++) {
                    markTiles(redrawStartX, redrawEndX, y, 1 << layer);
                }
            }
            // Exposed rows
            if (redrawStartY < redrawEndY) {
                // Exposed rows span the whole new visible width, capped at the map width.
                i = newX + visibleTilesX; if (i > mapWidths[0]) {i = mapWidths[0];}
                for (y = redrawStartY; y < redrawEndY; y++) {
                    markTiles(newX, i, y, 1 << layer);
                }
            }
            // Exposed columns, below the exposed rows
            if (redrawStartX < redrawEndX) {
                i = newY + visibleTilesY; if (i > mapHeights[0]) {i = mapHeights[0];}
                y = redrawEndY; if (y < 0) {y = 0;}
                for (; y < i; y++) {
                    markTiles(redrawStartX, redrawEndX, y, 1 << layer);
                }
            }
        }

        // Update scroll position
        scrollX = newX;
        // Updated only after the loops, because the redraw ranges above depend on the old values.
        scrollY = newY;
    }

    /**
     * Paints cells startX up to endX - 1 on row y. Despite its name, layer is the paintTile layer
     * mask.
     */
    private static void markTiles(int startX, int endX, int y, int layer) {
        for (int x = startX; x < endX; x++) {
            paintTile(x, y, layer);
        }
    }

    // Returns the cell code at (x, y); cells just outside the map edges get a generated edge code, all others -1.
    private static int tileAt(byte[] map, int x, int y) {
        if (x >= 0 && x < mapWidth2) {
            if (y >= 0 && y < mapHeight2) {
                return map[y * mapWidth2 + x];
            }
            if (y == -1) {
                // Edge codes use part 5 and carry the position along the edge in bit 4 up. Bit
                // 0x100 marks the top and bottom rows and bit 0x200 marks the top row and left
                // column; for example x 3 at y -1 gives 0x335. Corners outside both ranges give
                // -1.
                return x << 4 | 5 | 0x100 | 0x200;
            }
            if (y == mapHeight2) {
                return x << 4 | 5 | 0x100;
            }
        } else if (y >= 0 && y < mapHeight2) {
            if (x == -1) {
                return y << 4 | 5 | 0x200;
            }
            if (x == mapWidth2) {
                return y << 4 | 5;
            }
        }
        return -1;
    }

    /**
     * Draws the marker for one cell code. The low 3 bits select the kind of marker and bits 4 to 7
     * give a frame index. Parts 0, 1 and 3 draw a 32 by 16 gradient diamond centred on the cell,
     * and part 2 and the remaining values draw nothing.
     */
    private static void drawCell(Graphics g, int playerIndex, int x, int y, int tileType, int offsetX, int offsetY) {
        int part = tileType & 0x7, side = (tileType & 0xf0) >> 4;

        if (part == 5) {
            // Edge markers shift right by 20 pixels when they carry 0x200 and by 10 otherwise. Bit
            // 0x100 selects frame 0 instead of 1.
            offsetX += ((tileType & 0x200) != 0? 20 : 10) ;
            offsetY -= 2;
            bossSprite.palette = attackerSide;
            bossSprite.drawAnimFrame(g, (tileType & 0x100) != 0? 0 : 1, side, offsetX, offsetY, 0, 0, 0);
            return;
        }

        if (part == 4) {
            // Frame 1 is used only when currentSide2 differs from playerSide and flags bit 8 is
            // clear.
            int type = currentSide2 != playerSide && (flags & 0x8) == 0? 1 : 0;
            flagSprite.drawAnimFrame(g, type, side, offsetX, offsetY, 0, 0, 0);
            return;
        }

        int circAct, circTot;
        switch (part) {
            case 0:
                // handValues is read in rows of 31 per cellX. The static playerIndex, not the
                // parameter, picks the entry within each group, and the pair of entries gives the
                // start and end colours.
                circAct = handValues[cellX * 31 + 13 + GameCanvas2.playerIndex];
                circTot = handValues[cellX * 31 + 16 + GameCanvas2.playerIndex];
                drawGradientBar(g, offsetX, offsetY - 8, 32, 16, circAct, circTot, 5);
                return;
            case 1:
                byte[] unit = findUnitAt(playerIndex, x, y);
                if (unit != null) {
                    // Cells holding a unit whose status is -1 or -3 use another colour pair. When
                    // findUnitAt finds no unit, nothing is drawn.
                    if ((unit[5] == -1) || (unit[5] == -3)) {
                        circAct = handValues[cellX * 31 + 19 + GameCanvas2.playerIndex];
                        circTot = handValues[cellX * 31 + 22 + GameCanvas2.playerIndex];
                    } else {
                        circAct = handValues[cellX * 31 + 7 + GameCanvas2.playerIndex];
                        circTot = handValues[cellX * 31 + 10 + GameCanvas2.playerIndex];
                    }
                    drawGradientBar(g, offsetX, offsetY - 8, 32, 16, circAct, circTot, 5);
                    return;
                }
                break;

            case 3:
                circAct = handValues[cellX * 31 + 25 + GameCanvas2.playerIndex];
                circTot = handValues[cellX * 31 + 28 + GameCanvas2.playerIndex];
                drawGradientBar(g, offsetX, offsetY - 8, 32, 16, circAct, circTot, 5);
                animations[1].palette = 0;
                animations[1].drawString(g, "B", offsetX + 16, offsetY, 3);
                break;

            default:
                break;
        }
    }

    /**
     * Returns the per-step change of the red channel in 8.8 fixed point. For example, red 0x20 to
     * 0x60 over 4 steps gives (0x6000 - 0x2000) / 4 = 0x1000, or 16 per step. A zero steps value
     * throws ArithmeticException.
     */
    private static int stepRed(int startColor, int endColor , int steps)
    {
        return ((((endColor >> 16) & 0xff) << 8) - (((startColor >> 16) & 0xff) << 8)) / (steps);
    }

    private static int stepGreen(int startColor, int endColor , int steps)
    {
        return ((((endColor >> 8) & 0xff) << 8) - (((startColor >> 8) & 0xff) << 8)) / (steps );
    }

    private static int stepBlue(int startColor, int endColor , int steps)
    {
        return ((((endColor ) & 0xff) << 8) - (((startColor ) & 0xff) << 8)) / (steps );
    }

    /**
     * Returns the per-channel midpoint of two colours, since + binds tighter than >>. For example,
     * red 0x20 and 0x60 give (0x2000 + 0x2000) >> 8 = 0x40.
     */
    private static int blendColor(int startColor, int endColor)
    {
        return ((((startColor >> 16) & 0xff) << 8) + stepRed( startColor, endColor, 2) >> 8) << 16 |
                ((((startColor >> 8) & 0xff) << 8) + stepGreen( startColor, endColor, 2) >> 8) << 8 |
                ((( startColor  & 0xff) << 8) + stepBlue( startColor, endColor, 2) >> 8);
    }

    // Draws a colour gradient from startColor to endColor; bit 1 of type runs it vertically, bit 4 draws a diamond, bit 8 every second line.
    private static void drawGradientBar(Graphics g, int offsetX, int offsetY, int width, int height, int startColor, int endColor, int type) {
        // A colour of -1 means no bar, so handValues entries of -1 hide the marker.
        if (startColor == -1 || endColor == -1) {
            return;
        }
        boolean down = (type & 1) != 0;
        int extent, span, innerBorder = 0;
        if (down) {
            extent = height;
            span = width;
            // Diamonds skip their first line or two, so the pointed tip is not drawn.
            if ((type & 4) != 0) {
                innerBorder = 1;
            }
        } else {
            extent = width;
            span = height;
            if ((type & 4) != 0) {
                innerBorder = 2;
            }
        }
        // Also keeps the step helpers from dividing by zero.
        if (extent <= 0) {
            return;
        }

        int startRed = ((startColor >> 16) & 0xff) << 8, startGreen = ((startColor >> 8) & 0xff) << 8, startBlue = (startColor & 0xff) << 8;
        int redDistance = stepRed( startColor, endColor, extent);
        int greenDistance  = stepGreen( startColor, endColor, extent);
        int blueDistance  = stepBlue( startColor, endColor, extent);

        int i = (type & 8) != 0? 2 : 1;
        for (int position = innerBorder; position < extent; position += i) {
            // Each line's colour is the start colour plus position steps, shifted back out of 8.8
            // fixed point.
            g.setColor(startRed + redDistance * position >> 8, startGreen + greenDistance  * position >> 8, startBlue + blueDistance * position >> 8);
            if ((type & 4) != 0) {
                // p and q start at the middle of the span and move apart as position grows. Once
                // they pass the span's ends they wrap around and close in again, which draws the
                // second half of the diamond. For a vertical 32 by 16 bar: position 1 gives 14 to
                // 18, position 8 gives 0 to 32, and position 12 gives 40 - 32 = 8 and -8 + 32 =
                // 24.
                int p = span >> 1, q = span >> 1;

                if ((type & 1) != 0) {
                    p += (position << 1);
                    q -= (position << 1);
                } else {
                    p += (position >> 1);
                    q -= (position >> 1);
                }

                if (p > span) p = p - span;
                if (q < 0) q = q + span;
                if (p > q) {
                    // Swaps p and q without a temporary, so that p is always the left or top end.
                    p ^= q;
                    q ^= p;
                    p ^= q;
                }
                if ((type & 1) != 0) {
                    g.drawLine(offsetX + p + 1, offsetY + position, offsetX + q - 2, offsetY + position);
                } else {
                    g.drawLine(offsetX + position - 1, offsetY + p + 1, offsetX + position - 1, offsetY + q - 1);
                }
            } else if ((type & 1) != 0) {
                g.drawLine(offsetX, offsetY + position, offsetX + width, offsetY + position);
            } else {
                g.drawLine(offsetX + position, offsetY, offsetX + position, offsetY + height);
            }

        }
    }

    // Redraws one map cell into the back buffer; layer bit 1 = ground tiles, 2 = units, 4 = grid pointer.
    private static void paintTile(int x, int y, int layer) {
        if (x < 0 || y < 0 || x >= mapWidths[0] || y >= mapHeights[0]) {
            return;
        }
        int aX = x * 32;
        int aY = y * 16;
        int cX = aX % bufferWidth, cY = aY % bufferHeight;

        byte b;
        if ((b = mapTiles[0][y][x]) == -1) {
            return;
        }
        backGraphics.setClip(cX - 1, cY - 1, 34, 18);
        if ((layer & 0x1) != 0) {

            // The mask happens after byte-to-int promotion, so tiles with bit 7 set still yield
            // transforms 2 or 3.
            currentMap.drawTile(backGraphics, b & 0x3f, cX, cY, (b & 0xc0) >> 6);
            if (mapTiles[1] != null) {
                if (x < mapWidths[1] && y < mapHeights[1]) {
                    if ((b = mapTiles[1][y][x]) != -1) {
                        currentMap.drawTile(backGraphics, b & 0x3f, cX, cY, (b & 0xc0) >> 6);
                    }
                }
            }
        }

        if ((layer & 0x2) != 0) {
            // b is reused here as the side index 0 or 1.
            for (b = 0; b < 2; b++) {

                for(int p = 0; p < blockCounts[b]; p++) {

                    byte[] unit = cellMaps[b][p];
                    int status = unit[5], id = unit[1];
                    // Units are drawn when their status is -1 or -3. Ids 9 and 17 are always
                    // drawn. Id 3 is drawn unless its status is -4, and only when flags has 0x40
                    // or 0x8 or the unit belongs to playerSide.
                    boolean flag = status == -1 || status == -3
                            || id == 3 && status != -4 && ((flags & 0x40) != 0 || b == playerSide || (flags & 0x8) != 0)
                            || id == 9 || id == 17;

                    if (flag) {
                        int posx = unit[2], posy = unit[3];
                        int dir = unit[4];

                        setSpriteOffset(b, posx, posy);
                        // setSpriteOffset leaves the unit's pixel position in cursorX and cursorY.
                        // Subtracting the cell origin gives its offset inside this cell's buffer
                        // slot.
                        int offX = cursorX - aX;
                        int offY = cursorY - aY + unit[6];

                        Sprite sprite;
                        int frameA, frameB;
                        if ((id != 3 && id != 17 || status == -1 || status == -3) && id != 9) {
                            // unitTable has 12 shorts per id: entry 3 is the unit's length in
                            // cells, and entry 10 plus the side's colour index chooses
                            // single-sprite drawing when it is not -1.
                            if (unitTable[unit[1] * 12 + 10 + (b == playerSide? altIndex : awayColor)] == -1) {
                                // Segmented units whose first or last cell lies on column 0 are
                                // skipped.
                                if (posx == 0 || (posx + dirX[dir] * (unitTable[unit[1] * 12 + 3] - 1)) == 0) {
                                    continue;
                                }
                                attackIcons[3].drawAnimFrame(backGraphics, dir, 0, cX + offX, cY + offY, 0, 0, 0);

                                // Each segment moves one cell in the unit's direction. In screen
                                // space a +x step is 16 right and 8 up, and a +y step is 16 right
                                // and 8 down.
                                int xPlus16 = dirX[dir] * 16, yPlus16 = dirY[dir] * 16;
                                int xPlus8 = dirX[dir] * 8, yPlus8 = dirY[dir] * 8;
                                offX += xPlus16 + yPlus16;
                                offY += yPlus8 - xPlus8;

                                // The head uses frame 0, the middle length - 2 segments use frame
                                // 1, and the tail below uses frame 2.
                                for (int z = 1; z < unitTable[unit[1] * 12 + 3] - 1; z++) {
                                    attackIcons[3].drawAnimFrame(backGraphics, dir, 1, cX + offX, cY + offY, 0, 0, 0);
                                    offX += xPlus16 + yPlus16;
                                    offY += yPlus8 - xPlus8;
                                }
                                sprite = attackIcons[3];
                                frameA = dir;
                                frameB = 2;
                            } else {
                                sprite = tileSprites[b][id];
                                frameA = 0;
                                frameB = dir;
                            }
                        } else {
                            // With flags 0x8 set, these units are hidden from the side that is not
                            // acting. They also stay hidden while replayMode is on and savedState is
                            // null. They still show when unitFlags[selectedIndex], ignoring the
                            // sign bit, is 2, or when bit 0 of unit[8] is set.
                            if ((flags & 0x8) != 0 && (currentSide2 != b && !replayMode || currentSide2 == b && replayMode && savedState == null)
                                    && (unitFlags[selectedIndex] & 0x7fffffff) != 2 && (unit[8] & 1) == 0) {
                                continue;
                            }
                            sprite = tileSprites[b][id];
                            frameA = 1;
                            frameB = dir;
                        }
                        sprite.drawAnimFrame(backGraphics, frameA, frameB, cX + offX, cY + offY, 0, 0, 0);
                    }
                }
            }
        }

        if ((layer & 0x4) != 0) {
            drawPointer(backGraphics, aX, aY, true);
        }
    }

    /**
     * Tests a map pixel against a box around the camera centre, cameraX + cameraOffsetX + 3 and
     * cameraY + cameraOffsetY + 3: 136 pixels left to 152 right, and 126 up to 110 down.
     */
    private static boolean isInView(int x, int y) {
        return x <= animX + lastRandom + 3 + 120 + 32 && y <= animY + cursorX3 + 3 + 126 - 16
                && x >= animX + lastRandom + 3 - 120 - 16 && y >= animY + cursorX3 + 3 - 126;
    }

    /**
     * Repaints the cells covered by a 32 by 16 area at the given tile's pixel position, raised by
     * 8. An unaligned area overlaps up to four cells, each painted only if its corner is in view.
     * For example, pixel (40, 20) covers cells (1,1), (2,1), (1,2) and (2,2).
     */
    private static void highlightTile(int playerIndex, int tempX, int tempY, int layer) {
        setSpriteOffset(playerIndex, tempX, tempY);
        cursorY -= 8;
        if ((cursorX % 32 != 0 || cursorY % 16 != 0)) {

            // These are copied into locals because paintTile overwrites cursorX and cursorY
            // through setSpriteOffset and drawPointer.
            int newCursorX = cursorX, newCursorY = cursorY, cx;
            int x = cx = newCursorX / 32;
            int y = newCursorY / 16;

            if (isInView(newCursorX, newCursorY)) {
                paintTile(x, y, layer);
            }
            if (isInView(newCursorX + 32, newCursorY)) {
                paintTile(x + 1, y, layer);
            }
            x = cx;
            if (isInView(newCursorX, newCursorY + 16)) {
                paintTile(x, y + 1, layer);
            }
            if (!isInView(newCursorX + 32, newCursorY + 16)) {
                return;
            }
            x++;
            y++;
            paintTile(x, y, layer);
        } else if (!isInView(cursorX, cursorY)) {
            return;
        } else {
            paintTile(cursorX / 32, cursorY / 16, layer);
        }

    }

    /**
     * Repaints the back buffer under every cell a unit occupies. Each step along its direction
     * covers the cell itself and its neighbour at x - 1, y + 1, for as many steps as unitTable
     * entry 3 gives.
     */
    private static void drawUnitPath(int playerIndex, byte[] unit, int layer) {

        int posx = unit[2], posy = unit[3];
        int dir = unit[4], dx = dirX[dir], dy = dirY[dir];

        for (int i = 0; i < unitTable[unit[1] * 12 + 3]; i ++) {

            for (int j = 0; j < 2; j++) {

                highlightTile(playerIndex, posx - j, posy + j, layer);
            }

            posx += dx;
            posy += dy;
        }
    }

    /**
     * Same walk as drawUnitPath, but draws the grid outline straight onto the screen graphics
     * without neighbour markers.
     */
    private static void drawUnitOutline(int playerIndex, byte[] unit) {

        int posx = unit[2], posy = unit[3];
        int dir = unit[4], dx = dirX[dir], dy = dirY[dir];

        for (int i = 0; i < unitTable[unit[1] * 12 + 3]; i ++) {

            for (int j = 0; j < 2; j++) {

                setSpriteOffset(playerIndex, posx - j, posy + j);
                drawPointer(graphics, cursorX, cursorY - 8, false);
            }

            posx += dx;
            posy += dy;
        }
    }

    /*
     * Draws the grid outline of the cell at the given position and the markers of that cell
     * (and, if flag is set, of its four neighbours).
     */
    private static void drawPointer(Graphics g, int offsetX, int offsetY, boolean flag) {
        int aOffsetX, aOffsetY;

        // On screen graphics the map pixel is converted through setScreenOffset; on the back
        // buffer it is wrapped into the buffer instead.
        if (g == graphics) {
            setScreenOffset(offsetX, offsetY);
            aOffsetX = cursorX;
            aOffsetY = cursorY;
        } else {
            aOffsetX = offsetX % bufferWidth;
            aOffsetY = offsetY % bufferHeight;
        }

        int tempX = aOffsetX, tempY = aOffsetY, tileX, tileY, playerIndex = -1;
        byte[] cellState;
        int cellCode;

        // Tries side 0, then side 1, and picks the first whose tile under the point lies in the
        // map or its one-cell border. The break leaves that side's tile in cursorX and cursorY,
        // which the code below relies on. If neither side matches, nothing is drawn.
        for (byte i = 0; i < 2; i++) {
            setTileFromScreen(i, offsetX, offsetY + 8);
            tileX = cursorX;
            tileY = cursorY;
            if (tileX >= -1
                    && tileX < (mapWidth2 + 1)
                    && tileY >= -1) {

                if (tileY < (mapHeight2 + 1)) {

                    playerIndex = i;
                    break;

                }
            }
        }

        if (playerIndex == -1) return;

        // tempY now sits at the vertical middle of the diamond, whose left, top, right and bottom
        // corners are at (0,0), (16,-8), (32,0) and (16,8) from tempX, tempY.
        tempY += 7;

        g.setColor(gridColor);

        if (cursorX >= 0 && cursorX < mapWidth2) {
            if (cursorY >= 0 && cursorY < mapHeight2) {
                g.drawLine(tempX, tempY, tempX + 16, tempY + 8);
                g.drawLine(tempX, tempY, tempX + 16, tempY - 8);
                g.drawLine(tempX + 16, tempY + 8, tempX + 32, tempY);
                g.drawLine(tempX + 16, tempY - 8, tempX + 32, tempY);
            } else if (cursorY == -1) {
                g.drawLine(tempX + 16 - 2, tempY + 8 + 1, tempX + 32, tempY);
            } else if (cursorY == mapHeight2) {
                g.drawLine(tempX, tempY, tempX + 16, tempY - 8);
            }
        } else if (cursorY >= 0 && cursorY < mapHeight2) {
            if (cursorX == -1) {
                g.drawLine(tempX + 16, tempY - 8, tempX + 32, tempY);
            } else if (cursorX == mapWidth2) {
                g.drawLine(tempX, tempY, tempX + 16, tempY + 8);
            }
        }

        // Markers come from the other side's cell grid. Codes with bit 0x8 set are not drawn.
        cellState = cellStates2[1 - playerIndex];
        if ((cellCode = tileAt(cellState, cursorX, cursorY)) != -1 && (cellCode & 0x8) == 0) {
            drawCell(g, playerIndex, cursorX, cursorY, cellCode, tempX, tempY);
        }
        if (flag) {
            // Neighbour offsets follow the isometric steps: y - 1 at (-16,-8), y + 1 at (+16,+8),
            // x - 1 at (-16,+8) and x + 1 at (+16,-8).
            if ((cellCode = tileAt(cellState, cursorX, cursorY - 1)) != -1 && (cellCode & 0x8) == 0) {
                drawCell(g, playerIndex, cursorX, cursorY - 1, cellCode, tempX - 16, tempY - 8);
            }
            if ((cellCode = tileAt(cellState, cursorX, cursorY + 1)) != -1 && (cellCode & 0x8) == 0) {
                drawCell(g, playerIndex, cursorX, cursorY + 1, cellCode, tempX + 16, tempY + 8);
            }
            if ((cellCode = tileAt(cellState, cursorX - 1, cursorY)) != -1 && (cellCode & 0x8) == 0) {
                drawCell(g, playerIndex, cursorX - 1, cursorY, cellCode, tempX - 16, tempY + 8);
            }
            if ((cellCode = tileAt(cellState, cursorX + 1, cursorY)) != -1 && (cellCode & 0x8) == 0) {
                drawCell(g, playerIndex, cursorX + 1, cursorY, cellCode, tempX + 16, tempY - 8);
            }
        }

    }

    private static void drawBackdrop() {
        // Get the starting offset
        int x = (-(animX + lastRandom + 3 - 120) + 0) % bufferWidth;
        // Java's % keeps the sign, so a negative view origin gives an offset in (-size, 0].
        // Drawing four copies then covers a screen no larger than the buffer.
        int y = (-(animY + cursorX3 + 3 - (viewHeight >> 1)) + cameraOffsetY) % bufferHeight;

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(backBuffer, x, y, 20);							// top left
        graphics.drawImage(backBuffer, x + bufferWidth, y, 20);			// top right
        graphics.drawImage(backBuffer, x, y + bufferHeight, 20);			// bottom left
        graphics.drawImage(backBuffer, x + bufferWidth, y + bufferHeight, 20);	// bottom right
    }

    private static void resetAllRecords() {
        for (byte n = 0; n < 2; n++) {
            resetRecords(n);
            clearVisible(n);
        }
    }

    /**
     * Clears every slot, not just the first entityCounts entries, so no stale record survives into
     * the next round.
     */
    private static void resetRecords(int playerIndex) {

        for (int i = 0; i < entityList[playerIndex].length; i++) {
            entityList[playerIndex][i] = null;
        }

        entityCounts[playerIndex] = 0;
    }

    // Appends a record and links it with every earlier record whose diagonal range overlaps its own.
    private static void addRecord(int playerIndex, byte[] unit) {

        // The new record goes at the current count. The caller must keep this below the array
        // length, or the store throws ArrayIndexOutOfBoundsException.
        int id = entityCounts[playerIndex];

        entityList[playerIndex][id] = unit;
        unit[9] = (byte) (0);
        unit[10] = (byte) (0);
        entityCounts[playerIndex]++;
        int zXX = getEndX(unit);
        int zYY = getEndY(unit);

        // A record covers the diagonal range from getEndX + getEndY up to that sum plus its length
        // plus 1, exclusive.
        int start = zXX + zYY;
        int ab = start + unitTable[unit[1] * 12 + 3] + 1;

        for (int k = 0; k < id; k++) {

            byte[] other = entityList[playerIndex][k];
            zXX = getEndX(other);
            zYY = getEndY(other);
            int otherStart = zXX + zYY;
            int otherEnd = otherStart + unitTable[other[1] * 12 + 3] + 1;
            int a, b;
            byte[] ya, ye;

            // Whichever of two overlapping records starts first is passed first to setOwnerBit,
            // with an existing record winning a tie. For example, a new record with start 5 and
            // length 3 covers 5 to 8, so an existing one starting at 7 makes the new record first.
            if (otherStart <= start && start < otherEnd) {
                ya = other;
                ye = unit;
                a = k;
                b = id;
            } else if (start <= otherStart && otherStart < ab) {
                ya = unit;
                ye = other;
                a = id;
                b = k;
            } else continue;

            setOwnerBit(ya, ye, a, b);
        }

    }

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
	public static int mapPixelHeight;
	public static int mapPixelWidth;
	public static int nextSide;
	public static Sprite[] tableSprites;
	public static int actorCount;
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
		int n = --entityCounts[y];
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
		for (int i = 0; i < entityCounts[y]; ++i)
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
		for (int i = 0; i < entityCounts[y]; ++i)
			entityList[y][i][11] = (byte)(entityList[y][i][11] & ~(byte)0x80);
	}
	/**
	 * Starting a visit from each unit not yet placed makes sure units with no incoming bits still
	 * end up in the list.
	 */
	private static void rebuildVisible(int y)
	{
		clearVisible(y);
		for (int i = 0; i < entityCounts[y]; ++i)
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
			drawUnitEffect(y, cellMaps[y][i]);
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
					if (cx < 0 || cy < 0 || cx > mapPixelWidth || cy > mapPixelHeight)
					{
						cx = actors[i][2];
						cy = actors[i][3];
						dr = nextRandomAlt(8);
					}
					drawSpriteScreen(tableSprites[0], 1, dr, cx, cy);
					drawSpriteScreen(tableSprites[0], 0, dr, cx, cy - 50);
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
					drawSpriteScreen(tableSprites[actors[i][6]], dr, nextFrame(tableSprites[actors[i][6]], dr >> 1), cx, cy);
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
		// the low two bits of spotDirs at that index.
		int index = nextRandomAlt(spotCount);
		int i = spotDirs[index];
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
		// Returning when spotCount is 0 also keeps the divisions by spotCount below from running.
		if (spotCount == 0)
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
				drawSpriteScreen(hudSprite, b, c, x + offsetX[(a & 0xFC000000) >>> 26], y + offsetY[(a & 0xFC000000) >>> 26]);
				if (!demoMode)
					cellStates[i] = (c < hudSprite.getFrameCount(b) - 1) ? (a & ~255) | ((a & 255) + 1) : 0;
			}
			else if (bannerCount <= 0 && !demoMode)
			{
				cellStates[i] = encodeCell();
				bannerCount = nextRandomAltInRange(36 / spotCount, 60 / spotCount);
			}
		}
		// Decremented once per call, not once per slot.
		if (!demoMode)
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
					animations[1].palette = 0;
					animations[1].drawString(graphics, "B", cursorX + 16, cursorY - 1, 3);
				}
			}
		}
		drawEffectsBack();
		if (selectedSide == nextSide)
			updateAim();
		if (actionType != 3 && actionType != 4 && actionType != 1)
			drawEffectsFront();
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
		else if (type == 3 && ((y == -4 && ((paintCount & 4) >= 2 || demoMode)) || (u[8] & 1) != 0))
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

/*
 * Draws the battle grid and the two heads-up panels of a two-sided grid game from shared static
 * state. Units are byte arrays: entry 0 indexes the per-unit health and damage tables, 1 is the
 * type, 2 and 3 the head cell, 4 the direction, 5 a health or status code, 6 a vertical pixel
 * offset, and 8 flag bits. Positioning goes through cellToScreen, which leaves its result in
 * screenX and screenY, so every caller reads those right after the call. updateHud repaints panel
 * regions chosen by hudDirty, steps any running script every 72 ticks, and carries forward,
 * through nextHudDirty, any region that asks to be drawn again next frame.
 */
/**
 * Every member is static, so all the helpers below read and write one shared set of game globals.
 */
	static char[] charTable;
	static char[] upperChars;
	static char[] lowerChars;
	static char[] digitChars;
	static char[] symbolChars;
	static int lineCount;
	public static GameLauncher midlet;
	public static short[] pathData;
	public static boolean redrawLowerPanel;
	public static int timer;
	public static int selectedRow = -1;
	public static int selectedColumn = -1;
	public static int menuIndex;
	public static int menuCount;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int keyState;
	public static int keyPressed;
	public static int keyReleased;
	public static int keyRepeat;
	/**
	 * A value of -1 turns off every effect in drawUnitEffect; otherwise it is both the sweep angle
	 * (times 16 degrees) and the base for effect frame numbers.
	 */
	public static int radarAngle = -1;
	public static int highlightCount;
	public static int highlightFrame;
	public static boolean cursorBlocked;
	public static int[] highlightX;
	public static int[] highlightY;
	public static int strikeSide;
	public static byte[][] textData;
	/**
	 * -1 means idle; otherwise updateHud counts the value up to 6, forcing a redraw of that side's
	 * banner on every tick in between.
	 */
	public static byte[] portraitTransition;
	public static int cameraSide;
	/**
	 * Bumped on every nextFrame call, so cells drawn in the same frame start at different
	 * animation phases instead of pulsing together.
	 */
	public static int frameSeed;

	private static void drawUnit(int side, byte[] unit)
	{
		// The top of the state stack has its high bit masked off before the compare, and state 5
		// lets both sides' units draw on one board.
		if (side != selectedSide && (unitFlags[selectedIndex] & 0x7fffffff) != 5)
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
		Sprite[] sprites;
		int spriteIndex;
		// On specialSide, code -6 marks a map object drawn from objectSprites using the low two
		// type bits; type bit 4 or a negative direction keeps it hidden.
		if (health == -6 && side == strikeSide)
		{
			if ((type & 4) != 0)
			{
				return;
			}
			if (direction < 0)
			{
				return;
			}
			sprites = explosionSprites;
			spriteIndex = type & 3;
		}
		else
		{
			sprites = tileSprites[side];
			spriteIndex = type;
		}
		Sprite sprite = sprites[spriteIndex];
		// The sprite shows when the type's per-side stat at offset 8 + side is neither -1 nor -2,
		// the health code is not -1, -2 or -3, and option bit 0x40, an opponent's unit, code -6 or
		// unit flag bit 1 allows it; type 9 is always shown.
		int visible = unitTable[unit[1] * 12 + 8 + side] != -1 && unitTable[unit[1] * 12 + 8 + side] != -2 && health != -1 && health != -3 && health != -2
				&& ((flags & 0x40) != 0 || side != activePlayer || health == -6 || (unit[8] & 1) != 0) || type == 9 ? 1 : 0;
		// Option bit 8 replaces the rule above with its own, where hidden units, -6 objects and
		// state 2 suppress the sprite and replayMode chooses which side stays hidden.
		if ((flags & 8) != 0)
		{
			visible = (unitFlags[selectedIndex] & 0x7fffffff) != 2 && health != -6 && (unit[8] & 1) == 0 && (side != currentSide2 || replayMode)
					&& (side != 1 - currentSide2 || !replayMode || savedState != null) || health == -1 || health == -3 || health == -2 ? 0 : 1;
		}
		// Code -4 blinks: (paintCount & 4) >= 2 holds only while bit 2 is set, so frames 4 to 7
		// draw and 0 to 3 and 8 to 11 don't, unless the game is paused.
		if (visible != 0 && (health != -4 || (paintCount & 4) >= 2 || demoMode))
		{
			setSpriteOffset(side, unit[2], unit[3]);
			setScreenOffset(cursorX, cursorY);
			drawSprite(sprite, direction, cursorX, cursorY + unit[6]);
		}
		if (health != -6)
		{
			short length = unitTable[unit[1] * 12 + 3];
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
					if ((free = isInsideBoard(cellX, cellY) && findUnitAt(currentSide2, cellX, cellY) == null ? 1 : 0) == 0)
					{
						drawSpriteAtTile(modeSprite, 0, selectedSide, cellX, cellY);
					}
				}
				else if (health > -3 && health < length)
				{
					// When several visible special objects share this cell, the last one in the
					// list wins.
					int objectIndex = -1;
					if (hasUnitList)
					{
						for (int i = 0; i < fleetSize; i++)
						{
							byte[] object;
							byte objectDirection;
							if ((objectDirection = (object = fleet[i])[4]) >= 0 && (object[1] & 4) == 0 && object[2] == cellX && object[3] == cellY)
							{
								objectIndex = i;
							}
						}
					}
					if (health == -2)
					{
						drawSpriteTile(attackIcons[4], 0, nextFrame(attackIcons[4], 0), side, cellX, cellY);
						drawSpriteAtTile(explosionSprites[0], nextFrame(explosionSprites[0], 0), side, cellX, cellY);
					}
					else
					{
						int damage;
						// The low three bits of the segment damage select the sprite: 1 and 2 both
						// map to damageSprites[0], 3 to damageSprites[2], and 0 or 4 draw nothing
						// here.
						if ((damage = cellFlags[side][unit[0]][current] & 7) >= 1 && damage < 4
								&& (visible != 0 || unitTable[unit[1] * 12 + 8 + side] == -2))
						{
							if (damage - 1 == 1)
							{
								damage--;
							}
							Sprite damageSprite = attackIcons[damage - 1];
							if (damage - 1 == 0)
							{
								// Level 1 uses the unit's direction as a fixed frame, and on about
								// one frame in fifteen it also spawns a particle whose position is
								// in 8.8 fixed point, 16 pixels into the cell.
								drawSpriteTile(damageSprite, 0, direction, side, cellX, cellY);
								if (nextRandomAlt(15) == 0)
								{
									setSpriteOffset(side, cellX, cellY);
									addParticle(cursorX + 16 << 8, cursorY << 8, 2560, nextRandomAlt(256) - 128, nextRandomAlt(256) - 128, nextRandomAlt(256) - 128,
											explosionSprites[4].getFrameCount(3) - 1, 4, 3, -1, -20);
								}
							}
							else
							{
								drawSpriteTile(damageSprite, 0, nextFrame(damageSprite, 0), side, cellX, cellY);
							}
						}
						// A level of 4 skips the drawing above, so damage is still 4 here; the
						// stored value drops to 3 while its upper bits are kept.
						if (objectIndex != -1 && damage == 4)
						{
							cellFlags[side][unit[0]][current] = (byte) (cellFlags[side][unit[0]][current] & ~7 | --damage);
						}
					}
					if (objectIndex != -1)
					{
						drawSpriteAtTile(explosionSprites[fleet[objectIndex][1] & 3], fleet[objectIndex][4], side, cellX, cellY);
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
						setSpriteOffset(side, unit[2], unit[3]);
						setScreenOffset(cursorX, cursorY);
						graphics.setColor(16777090);
						int arcX = cursorX - 500 + 16;
						int arcY = cursorY - 250 - 50;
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
							for (int column = 0; column < unitTable[unit[1] * 12 + 3]; column++)
							{
								drawSpriteAtTile(explosionSprites[0], nextFrame(explosionSprites[0], 0), side, unit[2] + column, unit[3] + row * rowStep);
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
						if (unit[5] == -3 && (frame = radarAngle + 1 - (24 - unitTable[unit[1] * 12 + 4])) >= 0 && frame < selectedUnit.getFrameCount(2))
						{
							focusOnUnit(side, unit);
							selectedUnit.palette = 2;
							drawSpriteScreen(selectedUnit, 2, frame, cursorX - 16, cursorY);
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
	private static int nextFrame(Sprite sprite, int animation)
	{
		return (paintCount + frameSeed++) % sprite.getFrameCount(animation);
	}

	private static void drawCursor()
	{
		if (dragging || highlightIndex != -1)
		{
			drawSelectionOutline();
		}
		// Palette 1 marks turns where the opponent is acting and option bit 8 is off.
		int palette = currentSide2 != playerSide && (flags & 8) == 0 ? 1 : 0;
		activeSprite.palette = palette;
		// A highlight plays animation 2 once over all highlightCount cells, then highlightFrame
		// returns to -1 and the normal cursor comes back on the next frame.
		if (highlightFrame != -1)
		{
			int frames = activeSprite.getFrameCount(2);
			for (int i = 0; i < highlightCount; i++)
			{
				drawSpriteTile(activeSprite, 2, highlightFrame, selectedSide, highlightX[i], highlightY[i]);
			}
			highlightFrame++;
			if (highlightFrame == frames)
			{
				highlightFrame = -1;
			}
			return;
		}
		if (hintState != -1 && dragging)
		{
			int animation = !canMoveHere ? 0 : 1;
			int frames;
			if ((frames = activeSprite.getFrameCount(animation)) > 0)
			{
				drawSpriteTile(activeSprite, animation, paintCount % frames, selectedSide, cursorX2, cursorY2);
				if (hintState != 1 && lastCursorX[1 - selectedSide] != -1)
				{
					int otherFrames = activeSprite.getFrameCount(2);
					// The other side's remembered cursor shows for one animation cycle in three:
					// with 4 frames it draws while paintCount % 12 is 0 to 3.
					if (paintCount % (3 * otherFrames) < otherFrames)
					{
						drawSpriteTile(activeSprite, 2, paintCount % otherFrames, selectedSide, lastCursorX[1 - selectedSide], columnIndices[1 - selectedSide]);
					}
				}
			}
		}
	}

	private static void drawTargetCursor()
	{
		// The target cursor only appears in cursor mode 0 while the opponent's board is shown.
		if (hintState == 0 && dragging && selectedSide == 1 - currentSide2)
		{
			int canTarget;
			// Cell state 4 counts as already targeted, so the overlay is left off and the blocked
			// animation 0 is used.
			if ((canTarget = canMoveHere && cellStates2[1 - selectedSide][cursorY2 * mapWidth2 + cursorX2] != 4 ? 1 : 0) != 0)
			{
				drawSpriteAtTile(modeSprite, 1, selectedSide, cursorX2, cursorY2);
			}
			int animation = canTarget != 0 ? 1 : 0;
			int frames = attackHint.getFrameCount(animation);
			drawSpriteTile(attackHint, animation, paintCount % frames, selectedSide, cursorX2, cursorY2);
		}
	}

	private static void updateCellStates(boolean advance, int side)
	{
		// The grid read and written is the one at 1 - side, while drawing happens on side's board.
		byte[] states = cellStates2[1 - side];
		int index = 0;
		for (int y = 0; y < mapHeight2; y++)
		{
			int x = 0;
			while (x < mapWidth2)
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
					if (frame > ((kind = state & 7) != 4 ? selectedUnit.getFrameCount(kind) - 1 : 7))
					{
						if (!demoMode)
						{
							// When the animation ends, frame and bit 3 are cleared, keeping only
							// the kind; paused frames leave the byte alone.
							states[index] &= 7;
						}
						highlightTile(side, x, y, 4);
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
							selectedUnit.palette = palette;
							drawSpriteTile(selectedUnit, kind, frame, side, x, y);
						}
						if (!demoMode)
						{
							states[index] = (byte) (kind | 8 | frame + 1 << 4);
						}
					}
					else if ((frame & 1) == 0)
					{
						setSpriteOffset(side, x, y);
						setScreenOffset(cursorX, cursorY - 1);
						if (kind == 4)
						{
							int markerFrame = 1 - side == playerSide ? 0 : 1;
							drawSpriteFrame(cellSprite, markerFrame, 0, cursorX, cursorY);
						}
						else
						{
							switch (kind)
							{
								case 0:
									drawGradientBar(graphics, cursorX, cursorY - 8, 32, 16, handValues[cellX * 31 + 13 + playerIndex], handValues[cellX * 31 + 16 + playerIndex], 5);
									break;
								case 1:
									drawGradientBar(graphics, cursorX, cursorY - 8, 32, 16, handValues[cellX * 31 + 7 + playerIndex], handValues[cellX * 31 + 10 + playerIndex], 5);
									break;
								case 3:
									drawGradientBar(graphics, cursorX, cursorY - 8, 32, 16, handValues[cellX * 31 + 25 + playerIndex], handValues[cellX * 31 + 28 + playerIndex], 5);
									animations[1].palette = 0;
									animations[1].drawString(graphics, "B", cursorX + 16, cursorY, 3);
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
				setSpriteOffset(selectedSide, cellX, cellY);
				// The three passes shift x by -2, 0 and +2 pixels.
				setScreenOffset(cursorX - 3 + (pass << 1) + 1, cursorY - 1);
				if (direction == 0 || direction == 2 || segment == 0 && direction == 3 || segment == length - 1 && direction == 1)
				{
					graphics.drawLine(cursorX, cursorY, cursorX + 16, cursorY - 8);
				}
				if (direction == 1 || direction == 3 || segment == 0 && direction == 0 || segment == length - 1 && direction == 2)
				{
					graphics.drawLine(cursorX, cursorY, cursorX + 16, cursorY + 8);
				}
				if (direction == 1 || direction == 3 || segment == 0 && direction == 2 || segment == length - 1 && direction == 0)
				{
					graphics.drawLine(cursorX + 16, cursorY - 8, cursorX + 32, cursorY);
				}
				if (direction == 0 || direction == 2 || segment == 0 && direction == 1 || segment == length - 1 && direction == 3)
				{
					graphics.drawLine(cursorX + 16, cursorY + 8, cursorX + 32, cursorY);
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
		if (highlightIndex != -1)
		{
			unit = entityTiles[currentSide2][highlightIndex];
		}
		else
		{
			unit = cachedUnit;
			if (selectedSide != currentSide2 && currentSide2 != playerSide && (flags & 8) == 0)
			{
				enemyView = 1;
			}
		}
		// Option bit 8 removes the outline altogether.
		if (unit != null && (flags & 8) == 0)
		{
			byte x = unit[2];
			byte y = unit[3];
			byte direction = unit[4];
			short length = unitTable[unit[1] * 12 + 3];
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
		switch (actionType)
		{
			// Mode 1 outlines a three-cell cross around the cursor; a cursor at x 0 gives left -1,
			// which becomes width 2 starting at 0.
			case 1:
				{
					int left = cursorX2 - 1;
					int top = cursorY2 - 1;
					int width = 3;
					if (left < 0)
					{
						width = 3 + left;
						left = 0;
					}
					if (left + width > mapWidth2)
					{
						width = left + width - mapWidth2 + 1;
					}
					graphics.setColor(16186623);
					drawOutline(left, cursorY2, width, 0);
					int height = 3;
					if (top < 0)
					{
						height = 3 + top;
						top = 0;
					}
					if (top + height > mapHeight2)
					{
						height = top + height - mapHeight2 + 1;
					}
					graphics.setColor(16186623);
					outlineX = cursorX2;
					outlineY = top;
					length = height;
					direction = 3;
					break;
				}
			case 3:
				graphics.setColor(16186623);
				outlineX = cursorX2;
				// Mode 3 outlines the whole cursor column, starting 10 cells above the map and
				// running 20 cells past its height.
				outlineY = -10;
				length = mapHeight2 + 20;
				direction = 3;
				break;
			case 4:
				{
					graphics.setColor(16186623);
					// Mode 4 draws two parallel four-cell lines facing the opponent, picking the
					// direction by comparing the two sides' x positions.
					int facing = isoOffsets[(currentSide2 << 1) + 0] < isoOffsets[(1 - currentSide2 << 1) + 0] ? 1 : 3;
					drawOutline(cursorX2, cursorY2, 4, facing);
					outlineX = cursorX2 + 1;
					outlineY = cursorY2;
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
		for (int i = 0; i < unitTotal; i++)
		{
			if (effects[i][8] >= 0)
			{
				animateUnit(i, 2);
			}
		}
	}

	private static void drawEffectsFront()
	{
		for (int i = 0; i < unitTotal; i++)
		{
			if (effects[i][8] >= 0)
			{
				animateUnit(i, 4);
			}
		}
	}

	private static void updateHud()
	{
		nextHudDirty = 0;
		// The high byte of hudDirty marks top-panel regions and the low byte bottom-panel
		// regions.
		if ((hudDirty & 0xff00) != 0)
		{
			drawTopHud();
		}
		if ((hudDirty & 0xff) != 0 || redrawLowerPanel)
		{
			drawBottomHud();
		}
		drawFullHud();
		if (animIndex != -1 && !demoMode)
		{
			animTick2++;
			int tick = animTick2;
			int steps = animFrames[animIndex].length >> 1;
			if (phase == 65535) {}
			// With a sequence of 6 shorts there are 3 steps: advanceScript runs at ticks 72 and
			// 144, and the script ends at tick 216.
			if (tick == steps * 72)
			{
				if (animKind[animIndex] == 2)
				{
					// Mode 2 holds the script on its last tick instead of ending it.
					animTick2--;
				}
				else
				{
					animIndex = -1;
					// Ending a script marks every region on both panels to redraw now and on the
					// next frame.
					nextHudDirty = 65535;
					hudDirty = 65535;
				}
			}
			else
			{
				int currentTick = animTick2;
				if (phase == 65535) {}
				if (currentTick % 72 == 0)
				{
					loadTileGraphics();
				}
			}
		}
		for (int side = 0; side < 2; side++)
		{
			if (portraitTransition[side] != -1)
			{
				portraitTransition[side]++;
				if (portraitTransition[side] == 6)
				{
					portraitTransition[side] = -1;
				}
				// Bit 0x20 shifted by side * 8 is the banner bit, 0x20 for the bottom panel and
				// 0x2000 for the top.
				hudDirty |= nextHudDirty |= 32 << (side << 3);
			}
		}
		hudDirty = nextHudDirty;
	}

	private static void drawTopHud()
	{
		clipToTop();
		// Top bits: 0x100 panel frame, 0x200 text box clear, 0x2000 banner, 0x800 and 0x1000 unit
		// name and pips, 0x400 script hint.
		if ((hudDirty & 0x100) != 0)
		{
			int palette = 2;
			// The panel takes a side color only while side 1 is acting on the board being shown;
			// otherwise palette 2.
			if (currentSide2 == 1 && cameraSide == selectedSide)
			{
				palette = 1 == playerSide ? altIndex : awayColor;
			}
			frameSprite.palette = palette;
			int frame = 0 + ((flags & 0x100) != 0 ? 2 : 0);
			int smooth = (flags & 2) != 0 ? 1 : 0;
			frameSprite.drawFrame(graphics, frame + smooth, 0, 0, 0, 0, 0);
		}
		if ((hudDirty & 0x200) != 0)
		{
			graphics.setColor(0);
			graphics.fillRect(38, 2, 199, 27);
		}
		if ((hudDirty & 0x2000) != 0)
		{
			drawPortrait(1);
		}
		if ((hudDirty & 0x1800) != 0)
		{
			drawUnitInfo(1);
		}
		if ((hudDirty & 0x400) != 0 && animIndex != -1)
		{
			drawSideName(1);
		}
	}

	private static void drawBottomHud()
	{
		clipToStatusBar();
		// Bottom bits repeat the top layout in the low byte: 1, 2, 0x20, 0x18 and 4.
		if ((hudDirty & 1) != 0)
		{
			int palette = 2;
			if (currentSide2 == 0 && cameraSide == selectedSide)
			{
				palette = 0 == playerSide ? altIndex : awayColor;
			}
			frameSprite.palette = palette;
			int frame = 5 + ((flags & 0x100) != 0 ? 1 : 0);
			int smooth = (flags & 2) != 0 ? 1 : 0;
			frameSprite.drawFrame(graphics, frame + smooth, 0, 310, 0, 0, 0);
		}
		if ((hudDirty & 2) != 0)
		{
			graphics.setColor(0);
			graphics.fillRect(3, 281, 199, 27);
		}
		if ((hudDirty & 0x20) != 0)
		{
			drawPortrait(0);
		}
		if ((hudDirty & 0x18) != 0)
		{
			drawUnitInfo(0);
		}
		if ((hudDirty & 4) != 0 && animIndex != -1)
		{
			drawSideName(0);
		}
	}

	private static void drawFullHud()
	{
		// Redraws every panel element regardless of hudDirty.
		clipFull();
		if ((flags & 0x100) != 0)
		{
			drawEnergyBar(0);
			drawEnergyBar(1);
		}
		drawSidePanel(0);
		drawSidePanel(1);
		int topActive;
		int topPalette = (topActive = currentSide2 == 1 && cameraSide == selectedSide ? 1 : 0) != 0 ? 1 == playerSide ? altIndex : awayColor : 2;
		frameSprite.palette = topPalette;
		// The top frame starts at 0, adds 2 for option bit 0x100 and 1 for option bit 2; the
		// bottom frame is that value plus 5.
		int frame = 0 + ((flags & 0x100) != 0 ? 2 : 0) + ((flags & 2) != 0 ? 1 : 0);
		frameSprite.drawFrame(graphics, frame, 0, 0, 0, 0, 0);
		if ((flags & 2) != 0)
		{
			Sprite font = animations[1];
			int textY = 37;
			if ((flags & 0x100) != 0)
			{
				textY += 6;
			}
			font.palette = topActive != 0 ? 1 : 0;
			font.drawText(graphics, getTile(2653), 1, textY, 20);
		}
		int bottomActive;
		int bottomPalette = (bottomActive = currentSide2 == 0 && cameraSide == selectedSide ? 1 : 0) != 0 ? 0 == playerSide ? altIndex : awayColor : 2;
		frameSprite.palette = bottomPalette;
		frame += 5;
		frameSprite.drawFrame(graphics, frame, 0, 310, 0, 0, 0);
		if ((flags & 2) != 0)
		{
			Sprite font = animations[1];
			int textY = 273;
			if ((flags & 0x100) != 0)
			{
				textY -= 6;
			}
			font.palette = bottomActive != 0 ? 1 : 0;
			font.drawText(graphics, getTile(2652), 238, textY, 40);
		}
		drawPortrait(0);
		drawPortrait(1);
		drawMessage();
	}

	private static void drawUnitInfo(int side)
	{
		// Nothing is drawn while a dialog is open.
		if (currentTile != -1)
		{
			return;
		}
		if (animIndex != -1)
		{
			int tick = animTick2;
			if (phase == 65535) {}
			// Each script step takes two shorts with the side in the even slot, so tick 150 reads
			// entry 4.
			int step = tick / 72 << 1;
			short scriptSide = animFrames[animIndex][step];
			// The panel the current script step belongs to is left to the script hint, and option
			// bit 8 changes how the step's side maps onto a panel.
			if (side == ((flags & 8) != 0 && currentSide2 == activePlayer ? scriptSide == 1 ? playerSide : activePlayer : scriptSide == 0 ? playerSide : activePlayer))
			{
				return;
			}
		}
		// When the focused unit is the selected one, its info shows on the current side's panel;
		// otherwise on the displayed side's panel.
		if (cachedUnit == pendingBytes)
		{
			if (side != currentSide2)
			{
				return;
			}
		}
		else if (side != selectedSide)
		{
			return;
		}
		if (selectedCellMoves != null)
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
			if ((hudDirty & 8 << (side << 3)) != 0)
			{
				animations[1].palette = 0;
				animations[1].drawText(graphics, selectedCellMoves, nameX, nameY, 20);
			}
			if ((hudDirty & 16 << (side << 3)) != 0 && cachedUnit != null)
			{
				short length = unitTable[cachedUnit[1] * 12 + 3];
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
				if (cachedUnit[5] == -2)
				{
					// blinking pips for a unit about to be lost
					int blink = (paintCount & 1) == 0 ? 0 : 100;
					for (int i = 0; i < length; i++)
					{
						iconSprite.drawAnimFrame(graphics, side == playerSide ? altIndex : awayColor, blink > 0 ? 1 : 0, pipX, pipY, 0, 0, 0);
						pipX += 7;
					}
					hudDirty |= nextHudDirty |= 16 << (selectedSide << 3);
					return;
				}
				for (int i = 0; i < length; i++)
				{
					byte segmentHealth = entityValues[side][cachedUnit[0]][i];
					// A pip is lit while that segment's health is above zero.
					iconSprite.drawAnimFrame(graphics, side == playerSide ? altIndex : awayColor, segmentHealth > 0 ? 1 : 0, pipX, pipY, 0, 0, 0);
					pipX += 7;
				}
			}
		}
	}

/*
 * Draws the side panels, portraits, energy bars, animated message box, particle effects, unit list
 * and a help table onto the shared static Graphics, all driven by static game state. Side 0's
 * widgets sit near the bottom of the 240x320 screen and side 1's near the top. A widget is
 * highlighted only when its side is activeSide and displaySide equals currentSide. drawMessage
 * advances messageTimer through an opening transition, a content phase chosen by
 * messageDefs[id][3] and a closing transition, then moves to the next queued event or a new game
 * state. Particles live in a ring of 40 slots with 8.8 fixed-point coordinates; updateParticles
 * moves them and spawns landing effects, and drawParticles renders them.
 */
// This file is one excerpt of the GameCanvas2 class. It holds the drawing code for the side
// panels, portraits, energy bars, message boxes, particle effects, the unit list and a
// two-column text table.
// Members used here but declared in other excerpts:
//   clipFull()
//   clipToMapView()
//   dequeueEvent()
//   setGameState(int)
//   selectUnit(byte[])
//   findUnitAt(int, int, int)
//   isStageValid()
//   sumOffsetX(int)
//   sumOffsetY(int)
//   readProperty(int, int)
//   getText(int)
//   setScreenOffset(int, int)
//   setTopBottomIds(int, int)
//   findSprite(short[], int)
//   drawShadow(ArrowButton, int, int, int)
//   drawSprite(ArrowButton, int, int, int, int)

	static char[] textChars;
	static char[] formatChars;
	static char[] scratchChars;
	static int paletteIndex;
	public static byte[] dataBuffer;
	public static int stepCount;
	public static short[] lookupTable;
	public static int targetX = -1;
	public static int targetY = -1;
	public static int auxValue;
	public static int extraValue;
	public static int stateValue;
	/**
	 * Set from playerSide when the class is initialised, before any event writes playerSide; event
	 * 139 flips it between 0 and 1.
	 */
	static int turnSide = playerSide;
	public static Sprite[][] spriteSets;
	public static int areaWidth;
	public static int areaHeight;
	public static Sprite messageIcon;
	public static Sprite eventIcon;
	public static Sprite markerSprite;
	public static int viewRight;
	public static int viewBottom;
	public static Sprite itemSprite;
	public static byte[] portraitOwner;
	public static byte[] portraitFrame;
	public static int particleIndex = 0;
	public static int eventSide;

	/**
	 * Help table rectangle, kept between calls so window 519 redraws with the last bounds computed
	 * for another window.
	 */
	public static int helpX;
	public static int helpY;
	public static int helpWidth;
	public static int helpHeight;

	/**
	 * Draws nothing while paused, or when the current sequence entry picks the other side.
	 */
	private static void drawSideName(int side) {
		if (demoMode) {
			return;
		}
		int time = animTick2;
		if (phase == 65535) {}
		// Each 72 ticks of sequenceTime moves two entries along the row; for example, time 150
		// gives column (150/72)<<1 = 4.
		int column = time / 72 << 1;
		short entry = animFrames[animIndex][column];
		// With option bit 8 set on activePlayer's turn, the entry's meaning flips, so entry 1
		// rather than entry 0 picks playerSide (the side that loadTileGraphics filled).
		int shownSide = (flags & 8) != 0 && currentSide2 == activePlayer ? entry == 1 ? playerSide : activePlayer : entry == 0 ? playerSide : activePlayer;
		if (side != shownSide) {
			return;
		}
		int x;
		int y;
		if (side == 0) {
			x = 4;
			y = 283;
		} else {
			x = 39;
			y = 4;
		}
		// Style is saved and restored so later users of fonts[0] keep theirs; palette is left at
		// 0.
		int oldStyle = animations[0].style;
		animations[0].style = 2;
		animations[0].palette = 0;
		animations[0].drawText(graphics, sideTexts[shownSide], x, y, 20);
		animations[0].style = oldStyle;
	}

	/**
	 * Remembers owner and frame per side; any change marks the portrait dirty, and a new owner
	 * also restarts its box transition at step 0.
	 */
	private static void drawPortrait(int side) {
		int owner = side == playerSide ? 0 : 1;
		int state = activeValues[side];
		if (owner != portraitOwner[side] || state != portraitFrame[side]) {
			if (owner != portraitOwner[side]) {
				portraitOwner[side] = (byte) owner;
				portraitTransition[side] = 0;
			}
			portraitFrame[side] = (byte) state;
			// Sets bit 5 of the side's byte in both flag words: 32 for side 0, 32<<8 = 8192 for
			// side 1.
			hudDirty |= nextHudDirty |= 32 << (side << 3);
		}
		Sprite sprite = portraitSprites[owner];
		int frame;
		// Highlighted active sides use frame 1 or 3, others frame 0 or 2. The sprite holds one
		// column per side, so frameIndex is frame*2 plus 1 for side 1; frame 3 on side 1 gives 7.
		if (side == cameraSide && selectedSide == currentSide2) {
			frame = state == 3 ? 3 : 1;
		} else {
			frame = state == 0 ? 0 : 2;
		}
		int frameIndex = (frame << 1) + (side == 1 ? 1 : 0);
		int x;
		int y;
		if (side == 0) {
			x = 206;
			y = 276;
		} else {
			x = 2;
			y = 2;
		}
		// Any value other than -1 draws the opening box over a black square instead of the
		// portrait; this method never advances portraitTransition.
		if (portraitTransition[side] != -1) {
			graphics.setColor(0);
			graphics.fillRect(x, y, 32, 32);
			graphics.setColor(-1);
			drawBoxTransition(x, y, 32, 32, portraitTransition[side], 6);
			return;
		}
		sprite.palette = 0;
		sprite.drawFrame(graphics, frameIndex, x, y, 0, 0, 0);
	}

	private static void drawSidePanel(int side) {
		// showList is 1 only for the active side when the mode on top of modeStack, with its high
		// bit masked off, is 10, or is 3 while pickMode is above 1.
		int showList = (unitFlags[selectedIndex] & 0x7fffffff) != 10 && (commanderLevel <= 1 || (unitFlags[selectedIndex] & 0x7fffffff) != 3) || side != cameraSide ? 0 : 1;
		int lineHeight = animations[1].getHeight() + 2;
		// In pick mode the list is one line tall; otherwise it has listLineCounts[side] lines.
		byte lines = commanderLevel > 1 ? (byte) 1 : cardOffsets[side];
		int listHeight = showList != 0 ? lineHeight * lines : 0;
		int x;
		int y;
		// Side 0's list grows upward from y 280, side 1's downward from y 30.
		if (side == 0) {
			x = 0;
			y = 280 - listHeight;
		} else {
			x = 120;
			y = 30;
		}
		if (((unitFlags[selectedIndex] & 0x7fffffff) == 10 || commanderLevel > 1 && (unitFlags[selectedIndex] & 0x7fffffff) == 3) && side == cameraSide) {
			int opening;
			// During the first 6 ticks of modeTimer the list slides open: with listHeight 60 and
			// modeTimer 3, shown is 30, and side 0's top moves down 30 so its bottom edge stays
			// fixed.
			if ((opening = levelCount < 6 ? 1 : 0) != 0) {
				int shown = listHeight * levelCount / 6;
				if (side == 0) {
					y += listHeight - shown;
				}
				listHeight = shown;
			}
			graphics.setColor(0);
			graphics.fillRect(x, y, 120, listHeight);
			if (opening == 0) {
				// Pick mode draws a label, then one marker per picked unit, 7 pixels apart from 50
				// pixels right of the label start.
				if (commanderLevel > 1 && (unitFlags[selectedIndex] & 0x7fffffff) == 3) {
					int textX = side == 0 ? 1 : 121;
					int textY = side == 0 ? 269 : 32;
					animations[0].palette = 0;
					animations[0].drawText(graphics, getTile(2817), textX, textY, 20);
					for (int i = 0; i < availableMoves; i++) {
						explosionSprites[4].drawFrame(graphics, 0, textX + 50 + i * 7, textY + 2, 0, 0, 20);
					}
				} else {
					int lineY = y;
					// A unit gets a line only when field 6 of its type record is 1 and unit[5] is
					// positive; the selected unit uses palette 1, the others palette 2.
					for (int i = 0; i < unitCountPerSide[side]; i++) {
						byte[] unit = entityTiles[side][i];
						if (unitTable[unit[1] * 12 + 6] == 1 && unit[5] > 0) {
							int textPalette = pendingBytes == unit ? 1 : 2;
							animations[1].palette = textPalette;
							animations[1].drawText(graphics, getTile(unitTable[unit[1] * 12 + 1]), x + 1, lineY, 20);
							lineY += lineHeight;
						}
					}
				}
			}
		}
		// The frame takes the side's colour only when that side is active and highlighted,
		// otherwise palette 2. Its y follows listHeight, so the frame moves with the list as it
		// opens.
		int palette = 2;
		if (cameraSide == side && selectedSide == currentSide2) {
			palette = side == playerSide ? altIndex : awayColor;
		}
		frameSprite.palette = palette;
		if (side == 0) {
			frameSprite.drawFrame(graphics, 9, 0, 310 - listHeight - 1, 0, 0, 0);
		} else {
			frameSprite.drawFrame(graphics, 4, 0, listHeight, 0, 0, 0);
		}
	}

	// Opens a box in three stages: a vertical line, a horizontal line, then a growing fill.
	private static void drawBoxTransition(int x, int y, int width, int height, int step, int total) {
		// total is split into quarter, half and remainder: total 12 gives 3, 6 and 3 steps; total
		// 6 gives 1, 3 and 2.
		int growSteps = total >> 2;
		int widenSteps = total >> 1;
		int fillSteps = total - growSteps - widenSteps;
		int centerX = x + (width >> 1);
		int centerY = y + (height >> 1);
		if (step < growSteps) {
			// The vertical line grows to at most half the box height, centred on centerY.
			int length = step * (height >> 1) / growSteps;
			graphics.drawLine(centerX, centerY - (length >> 1), centerX, centerY + (length >> 1));
			return;
		}
		if (step < growSteps + widenSteps) {
			int length = (step - growSteps) * width / widenSteps;
			graphics.drawLine(centerX - (length >> 1), centerY, centerX + (length >> 1), centerY);
			return;
		}
		// drawMessage's closing phase passes steps from 12 down to 1, so the same stages replay in
		// reverse: fill, then horizontal line, then vertical line.
		int length = (step - (growSteps + widenSteps)) * height / fillSteps;
		graphics.fillRect(x, centerY - (length >> 1), width, length);
	}

	private static void drawMessage() {
		// Nothing happens while messageId is -1. Clipping to the map view applies only when the
		// box starts above viewBottom, and clipFull restores it at the end under the same test.
		if (currentTile != -1) {
			if (animBaseY < viewBottom) {
				clipToMapView();
			}
			// With messageLength L, ticks 0-11 open the box, ticks 12 to L-13 show the content and
			// ticks L-12 to L-1 close it.
			if (animFrame4 < 12) {
				graphics.setColor(0);
				drawBoxTransition(0, animBaseY, 240, animHeight, animFrame4, 12);
			} else if (animFrame4 < animLength - 12) {
				graphics.setColor(0);
				graphics.fillRect(0, animBaseY, 240, animHeight);
				graphics.setColor(6513507);
				graphics.drawLine(0, animBaseY + 2, 240, animBaseY + 2);
				graphics.drawLine(0, animBaseY + animHeight - 2 - 1, 240, animBaseY + animHeight - 2 - 1);
				short[] def;
				// def[3] picks the layout; types 0 to 3 share drawMessageBody with different
				// sprites, 5 and 6 share the side banner.
				switch ((def = eventTable[currentTile])[3]) {
					case 0:
						drawMessageBody(def, messageIcon);
						break;
					case 1:
						drawMessageBody(def, null);
						break;
					case 2:
						drawMessageBody(def, itemSprite);
						break;
					case 3:
						drawMessageBody(def, eventIcon);
						break;
					case 4:
						drawPromptMessage();
						break;
					case 5:
					case 6:
						drawSideMessage(def);
						break;
					case 7:
						drawTitledMessage();
						break;
					case 8:
						if (phase == 65535) {
							setTopBottomIds(-1, -1);
						}
						drawResultMessage();
						break;
					default:
						break;
				}
			} else if (pendingFlags > 0) {
				// When more messages are queued, the close animation is skipped by jumping the
				// timer to the end.
				animFrame4 = animLength;
			} else {
				graphics.setColor(0);
				drawBoxTransition(0, animBaseY, 240, animHeight, animLength - animFrame4, 12);
				if (animBaseY < viewBottom) {
					// Closing over the map marks every region for redraw so the map under the
					// shrinking box is repainted.
					nextHudDirty = 65535;
					hudDirty = 65535;
				}
			}
			int closeStart = animLength - 12;
			// Message 36 holds its content phase: the timer moves only while opening or closing,
			// so only skipMessage can end it.
			if (!demoMode && (currentTile != 36 || animFrame4 < 12 || animFrame4 >= closeStart)) {
				animFrame4++;
			}
			// skipMessage jumps to the start of the close, but never cuts the opening short.
			if (actionPending && animFrame4 >= 12 && animFrame4 < closeStart) {
				animFrame4 = animLength - 12;
			}
			if (animFrame4 >= animLength) {
				short[] def;
				// Banner types 5 and 6 call reset on the sprite findSprite returns for this
				// definition and the side's colour.
				if ((def = eventTable[currentTile])[3] == 5 || def[3] == 6) {
					findSprite(def, (def[3] == 5 ? cameraSide : eventSide) == playerSide ? altIndex : awayColor).releaseImages();
				}
				if (pendingFlags > 0) {
					// The next event is dequeued and drawn in the same frame, so there is no blank
					// frame between messages.
					dequeueEvent();
					drawMessage();
				} else {
					currentTile = -1;
					// The game then goes to state 5 while roundNumber is 1 or less, else state 0,
					// and any unit of currentSide under the cursor is reselected with targetUnit
					// cleared.
					setGameState(phase <= 1 ? 5 : 0);
					byte[] unit;
					if ((unit = findUnitAt(currentSide2, cursorX2, cursorY2)) != null) {
						pendingBytes = null;
						selectUnit(unit);
					}
					if (animBaseY < viewBottom) {
						nextHudDirty = 65535;
						hudDirty = 65535;
					}
				}
			}
			if (animBaseY < viewBottom) {
				clipFull();
			}
		}
	}

	/**
	 * Lays out title, an optional fixed banner, subtitle, sprite and body from top to bottom,
	 * adding 21 to offset per text row. With a sprite, the content phase first plays animation 0
	 * once, one frame per tick, before any text; skipAnimation moves messageTimer past it.
	 */
	private static void drawMessageBody(short[] def, Sprite sprite) {
		if (hasAnimation) {
			animFrame4 = 12 + (sprite != null ? sprite.getFrameCount(0) : 0);
			hasAnimation = false;
		}
		if (sprite != null && animFrame4 < 12 + sprite.getFrameCount(0)) {
			int offset = 2;
			if (titleBytes != null) {
				offset += 21;
			}
			if (subtitleBytes != null) {
				offset += 21;
			}
			sprite.drawAnimFrame(graphics, 0, animFrame4 - 12, 120, animBaseY + offset + 32, 0, 0, 0);
			return;
		}
		int offset = 2;
		if (titleBytes != null) {
			// Definitions with def[0] 10754 draw the title in palette 3 and a fonts[2] body whose
			// text is replaced from barFrames[eventFrame] on every draw.
			int titlePalette = def[0] == 10754 ? 3 : 0;
			animations[1].palette = titlePalette;
			animations[1].drawText(graphics, titleBytes, 2, animBaseY + 2 + 10, 6);
			offset += 21;
		}
		if (def[3] == 1) {
			offset += 21;
			animations[2].palette = playerSide == playerSide ? altIndex : awayColor;
			animations[2].drawText(graphics, getTile(10758), 120, animBaseY + offset, 3);
			offset += animHeight >> 2;
		}
		if (subtitleBytes != null) {
			if (def[3] == 5) {
				offset += animHeight >> 2;
			}
			animations[1].palette = 3;
			animations[1].drawText(graphics, subtitleBytes, 120, animBaseY + offset + 10, 3);
			offset += 21;
		}
		if (sprite != null) {
			int anim = 1;
			// Animation 1 loops on the global paintCount.
			int frame = paintCount % sprite.getFrameCount(1);
			int x = 120;
			int y = animBaseY + offset + 32;
			// The item sprite shows animation eventFrame at frame 0 on a 31x50 card, shifted 15
			// left and 25 up, with colours chosen by whether playerColor is 0.
			if (sprite == itemSprite) {
				anim = activeLevel;
				frame = 0;
				x -= 15;
				y -= 25;
				graphics.setColor(altIndex == 0 ? 80 : 5242880);
				graphics.fillRect(105, y, 31, 50);
				graphics.setColor(altIndex == 0 ? 3162320 : 13647920);
				graphics.drawLine(105, y, 105, y + 50 - 1);
				graphics.drawLine(135, y, 135, y + 50 - 1);
			}
			sprite.drawAnimFrame(graphics, anim, frame, x, y, 0, 0, 0);
			// The sprite block takes 65 pixels before the body.
			offset += 65;
		} else if (def[3] == 5) {
			offset += animHeight >> 3;
		}
		if (bodyBytes != null) {
			Sprite font = animations[0];
			int bodyPalette = 0;
			if (def[0] == 10754) {
				font = animations[2];
				bodyPalette = altIndex;
				bodyBytes = getTile(barFrames[activeLevel]);
			}
			font.palette = bodyPalette;
			font.drawText(graphics, bodyBytes, 120, animBaseY + offset + 18, 3);
		}
	}

	/**
	 * Fixed header, optional title and subtitle, a fixed line after 9 extra pixels, then the body
	 * anchored from its top.
	 */
	private static void drawPromptMessage() {
		int offset = 2;
		animations[1].palette = 0;
		animations[1].drawText(graphics, getTile(9487), 2, animBaseY + 2 + 10, 6);
		offset += 21;
		animations[1].palette = 0;
		// The title's y is fixed, but it equals messageTop + offset + 10 here since offset is 23.
		if (titleBytes != null) {
			animations[1].palette = 3;
			animations[1].drawText(graphics, titleBytes, 120, animBaseY + 23 + 10, 3);
			offset += 21;
		}
		if (subtitleBytes != null) {
			animations[0].palette = 0;
			animations[0].drawText(graphics, subtitleBytes, 120, animBaseY + offset + 10, 3);
			offset += 21;
		}
		offset += 9;
		// This line keeps fonts[1]'s last palette: 3 when a title was drawn, else 0.
		animations[1].drawText(graphics, getTile(9489), 120, animBaseY + offset + 10, 3);
		offset += 21;
		if (bodyBytes != null) {
			animations[0].palette = 0;
			animations[0].drawText(graphics, bodyBytes, 120, animBaseY + offset, 17);
		}
	}

	private static void drawTitledMessage() {
		if (titleBytes != null) {
			animations[1].palette = 0;
			animations[1].drawText(graphics, titleBytes, 2, animBaseY + 2 + 10, 6);
		}
		if (bodyBytes != null) {
			animations[0].palette = 0;
			// The body sits a fixed 90 pixels below messageTop whatever messageHeight is.
			animations[0].drawText(graphics, bodyBytes, 120, animBaseY + 90, 3);
		}
	}

	private static void drawSideMessage(short[] def) {
		// Type 5 uses playerSide's colour; type 6 uses eventSide's colour and also uses that
		// colour as the animation index. The animation advances one frame per content tick.
		int palette = (def[3] == 5 ? playerSide : eventSide) == playerSide ? altIndex : awayColor;
		int anim = def[3] == 6 ? eventSide == playerSide ? altIndex : awayColor : 0;
		findSprite(def, palette).drawAnimFrame(graphics, anim, animFrame4 - 12, 0, animBaseY + 2 + 1, 0, 0, 0);
		int textId = -1;
		switch (def[3]) {
			case 5:
				textId = 12034;
				break;
			case 6:
				// Type 6 text depends on whether eventSide is the player and on option bit 8.
				if ((flags & 8) != 0) {
					textId = eventSide == playerSide ? 1027 : 1028;
					break;
				}
				textId = eventSide == playerSide ? 1029 : 1026;
				break;
			default:
				break;
		}
		animations[2].palette = palette;
		animations[2].drawText(graphics, getTile(textId), 120, animBaseY + 31, 3);
	}

	private static void drawResultMessage() {
		// Drawn at fixed screen positions, not relative to messageTop.
		animations[2].palette = cameraSide == playerSide ? altIndex : awayColor;
		animations[2].drawText(graphics, subtitleBytes, 120, 115, 3);
		animations[1].palette = 0;
		animations[1].drawText(graphics, bodyBytes, 120, 205, 3);
		// blinking prompt
		if ((paintCount & 2) < 1 && phase == 65535) {
			// Bit 1 of paintCount is clear on frames 0, 1, 4, 5 and so on, so the prompt shows two
			// frames out of every four.
			animations[0].drawText(graphics, getTile(11777), 120, 300, 3);
		}
	}

	/**
	 * Six 5x5 squares 6 pixels apart, lit ones first; the side's colour pair is used only when it
	 * is active and highlighted, otherwise a fixed pair.
	 */
	private static void drawEnergyBar(int side) {
		int value = hpValues[side];
		int onColor;
		int offColor;
		if (side == cameraSide && selectedSide == currentSide2) {
			if ((side == playerSide ? altIndex : awayColor) == 0) {
				onColor = 44270;
				offColor = 18281;
			} else {
				onColor = 16725504;
				offColor = 6890496;
			}
		} else {
			onColor = 11316396;
			offColor = 6908265;
		}
		int x;
		int y;
		if (side == 0) {
			x = 204;
			y = 268;
		} else {
			x = 1;
			y = 37;
		}
		int filled = 6 * value / 6;
		// A full bar on the active side blinks: frames where paintCount % 6 is 4 or 5 show every
		// square unlit.
		if (side == cameraSide && filled == 6 && paintCount % 6 > 3) {
			filled = 0;
		}
		graphics.setColor(onColor);
		for (int i = 0; i < filled; i++) {
			graphics.fillRect(x, y, 5, 5);
			x += 6;
		}
		graphics.setColor(offColor);
		for (int i = filled; i < 6; i++) {
			graphics.fillRect(x, y, 5, 5);
			x += 6;
		}
	}

	private static void clearParticles() {
		// Life -1 frees a slot; update and draw skip any slot with negative life.
		for (int i = 0; i < 40; i++) {
			animations2[i][6] = -1;
		}
	}

	/**
	 * Overwrites the next ring slot whether or not it is alive, replacing the particle written 40
	 * spawns earlier. The index moves before writing, so the first spawn lands in slot 1. The
	 * frame counter starts at 0 and shadowAnim -1 means no shadow.
	 */
	private static void addParticle(int x, int y, int height, int speedX, int speedY, int speedUp, int life, int spriteIndex, int anim, int shadowAnim, int gravity) {
		particleIndex++;
		if (particleIndex >= 40) {
			particleIndex = 0;
		}
		int[] particle;
		(particle = animations2[particleIndex])[0] = x;
		particle[1] = y;
		particle[2] = height;
		particle[3] = speedX;
		particle[4] = speedY;
		particle[5] = speedUp;
		particle[6] = life;
		particle[7] = spriteIndex;
		particle[8] = anim;
		particle[9] = 0;
		particle[10] = shadowAnim;
		particle[11] = gravity;
	}

	private static void updateParticles() {
		for (int i = 0; i < 40; i++) {
			int[] particle;
			if ((particle = animations2[i])[6] >= 0) {
				// Each live particle moves by its speeds, then its upward speed drops by its
				// gravity, so height follows an arc.
				particle[0] += animations2[i][3];
				particle[1] += animations2[i][4];
				particle[2] += animations2[i][5];
				// Height below 256 (under 1 in 8.8) kills the particle and spawns a 3-tick landing
				// effect at the same spot with sprite 4, animation 2, height 256 and no shadow.
				// That slot may not yet have been reached in this loop, and then it is updated
				// this same frame.
				if (particle[2] >> 8 <= 0) {
					particle[6] = -1;
					addParticle(particle[0], particle[1], 256, 0, 0, 0, 3, 4, 2, -1, 0);
				}
				particle[5] -= particle[11];
				particle[6]--;
			}
		}
	}

	private static void drawParticles() {
		for (int i = 0; i < 40; i++) {
			int[] particle;
			if ((particle = animations2[i])[6] >= 0) {
				// setScreenOffset turns the ground position into screenX and screenY; the shadow
				// stays on the ground while the sprite is raised by the height.
				setScreenOffset(particle[0] >> 8, particle[1] >> 8);
				if (particle[10] != -1) {
					drawSprite(explosionSprites[particle[7]], particle[10], cursorX, cursorY);
				}
				// The frame counter advances once per draw and wraps by the animation's frame
				// count.
				drawSpriteFrame(explosionSprites[particle[7]], particle[8], particle[9]++ % explosionSprites[particle[7]].getFrameCount(particle[8]), cursorX, cursorY - (particle[2] >> 8));
			}
		}
	}

	private static void drawUnitList(int window) {
		clipToMapView();
		int left = sumOffsetX(window);
		int top = sumOffsetY(window);
		int width = readProperty(window, 3);
		animations[1].palette = 0;
		int side = turnSide;
		// ownSide is the active side under option bit 8, else the player side, flipped when
		// swapView is set and nothing is selected.
		int ownSide = (flags & 8) != 0 ? cameraSide : playerSide;
		if (replayMode && savedState == null) {
			ownSide = 1 - ownSide;
		}
		animations[1].drawText(graphics, getTile(side == ownSide ? 4866 : 4864), left + (width >> 1), top + 5, 17);
		int lineHeight = animations[1].getHeight();
		int x = left + 5;
		int y = top + 5 + lineHeight + 5;
		int allEmpty = 0;
		for (int i = 0; i < unitCountPerSide[side]; i++) {
			byte[] unit = entityTiles[side][i];
			if (unitTable[unit[1] * 12 + 6] == 1) {
				animations[1].drawText(graphics, getTile(unitTable[unit[1] * 12 + 0]), x, y, 20);
				short slotCount = unitTable[unit[1] * 12 + 3];
				// Slots are right-aligned, 7 pixels each: 3 slots in a width of 100 start at left
				// + 100 - 5 - 21 = left + 74.
				int slotX = left + width - 5 - slotCount * 7;
				int slotY = y;
				// the other side's slots are only shown as all empty or all full
				if (side == 1 - ownSide) {
					int s;
					for (s = 0; s < slotCount && entityValues[side][unit[0]][s] == 0; s++) {}
					allEmpty = s == slotCount ? 1 : 0;
				}
				for (int s = 0; s < slotCount; s++) {
					byte slot = entityValues[side][unit[0]][s];
					int frame;
					if (side == ownSide) {
						frame = slot > 0 ? 1 : 0;
					} else {
						frame = allEmpty != 0 ? 0 : 1;
					}
					// The side's colour is the animation index; frame 1 marks a filled slot.
					iconSprite.drawAnimFrame(graphics, side == playerSide ? altIndex : awayColor, frame, slotX, slotY, 0, 0, 0);
					slotX += 7;
				}
				y += lineHeight + 2;
			}
		}
	}

	/**
	 * Window 519 reuses the stored bounds and draws nothing when isStageValid returns true; any
	 * other window refreshes the bounds from its properties. Rows are spaced 109/rows apart: 18
	 * pixels for 6 rows, 21 for 5; any rows value other than 6 gives five rows.
	 */
	private static void drawHelpTable(int window, int rows) {
		graphics.setClip(0, 0, 240, 320);
		if (window != 519) {
			helpX = sumOffsetX(window);
			helpY = sumOffsetY(window);
			helpWidth = readProperty(window, 3);
			helpHeight = readProperty(window, 4);
		} else if (isStageValid()) {
			return;
		}
		Sprite titleFont;
		(titleFont = animations[1]).palette = 0;
		int titleX = helpX + (helpWidth >> 1);
		// Centres the title in the top fifth of the window: height 200 and metrics[0] 10 give (40
		// - 11) / 2 = 14 below helpY.
		int titleY = helpY + (helpHeight * 20 / 100 - titleFont.metrics[0] - 1) / 2;
		titleFont.drawText(graphics, getTile(6675), titleX, titleY, 1);
		Sprite font;
		(font = animations[0]).palette = 0;
		int x = helpX + 6;
		// The first row starts 54 above the window's middle, nudged to centre the font in a
		// 21-pixel row.
		int y = helpY + (helpHeight >> 1) - 54 + (21 - font.metrics[0] - 1) / 2;
		int rowHeight = 109 / rows;
		font.drawText(graphics, getTile(6656), x, y, 4);
		font.drawText(graphics, getTile(6657), x + 130, y, 8);
		y += rowHeight;
		font.drawText(graphics, getTile(6658), x, y, 4);
		font.drawText(graphics, getTile(6659), x + 130, y, 8);
		y += rowHeight;
		font.drawText(graphics, getTile(6660), x, y, 4);
		font.drawText(graphics, getTile(6661), x + 130, y, 8);
		y += rowHeight;
		font.drawText(graphics, getTile(6662), x, y, 4);
		font.drawText(graphics, getTile(6663), x + 130, y, 8);
		y += rowHeight;
		font.drawText(graphics, getTile(6664), x, y, 4);
		font.drawText(graphics, getTile(6665), x + 130, y, 8);
		if (rows == 6) {
			y += rowHeight;
			font.drawText(graphics, getTile(6666), x, y, 4);
			font.drawText(graphics, getTile(6667), x + 130, y, 8);
		}
	}

	private static boolean isOpponentDefeatedAt(int side, int x, int y) {
		byte[] unit;
		// True only when the other side has a unit at (x, y) whose unit[5] is zero or less; an
		// empty cell gives false.
		if ((unit = findUnitAt(1 - side, x, y)) != null) {
			if (unit[5] <= 0) {
				return true;
			}
			return false;
		}
		return false;
	}

/*
 * Drives a computer-controlled side in a grid-based turn game, plus some canvas housekeeping, with
 * all state held in static fields. planMove and chooseMove pick a goal cell into goalX and goalY
 * by one of three routes: a targeted unit, a scanned path (tryMoveTowardFoe and searchPathStep),
 * or a random free tile. advanceMoveTimer, called repeatedly, then walks moveX and moveY toward
 * that goal, calls actAtCell on arrival, and plans again while movesLeft is above zero. The key
 * and pointer handlers branch on whether depth holds 65535, and initCharMap must run before
 * createUnit so that sprites receive a filled character map.
 */
	static char[] textBuffer;
	static char[] lineBuffer;
	static char[] wordBuffer;
	static char[] nameBuffer;
	static char[] titleBuffer;
	static int textLength;
	static char[] numberBuffer;
	public static int currentItem;
    /**
     * Transition height; the black bands grow with it up to 109, and the coloured bars use the
     * part above 109.
     */
	public static int frameTimer;
    /**
     * Phase of the updateStep2 transition, from 1 to 5.
     */
	public static int animFrame3;
	public static int moveDelay;
	public static int foeX;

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
		moveDelay = nextRandomInRange(3, 6);
		if (hpValues[currentSide2] == 6 && actionType == -1 && difficulty >= 4) {
			loadLevel2(pickAliveShip(currentSide2));
		}
		chooseMove();
	}

	// steps the moving cursor one cell toward the goal after each delay
	private static void advanceMoveTimer() {
		if (animPhase == moveDelay) {
			if (cursorX2 == goalX && cursorY2 == goalY) {
				toggleMoveTarget(cursorX2, cursorY2);
				if (availableMoves > 0) {
					planMove();
				}
			} else {
				MidiPlayer.play(163);
				// Each axis moves at most one cell per step, so travel can be diagonal: from (2,5)
				// toward (4,3) the cursor goes to (3,4).
				int dx = goalX - cursorX2;
				int dy = goalY - cursorY2;
				if (dx > 0) {
					cursorX2++;
				} else if (dx < 0) {
					cursorX2--;
				}
				if (dy > 0) {
					cursorY2++;
				} else if (dy < 0) {
					cursorY2--;
				}
				byte[] unit;
				if ((unit = findUnitAt(selectedSide, cursorX2, cursorY2)) != null) {
					selectUnit(unit);
				} else {
					clearSelection();
				}
				canMoveHere = canReachCell(cursorX2, cursorY2);
			}
			// Resetting to 0 before the increment below makes the next step fire exactly moveDelay
			// calls later.
			animPhase = 0;
			moveDelay = nextRandomInRange(3, 6);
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
		if ((unit = pickRandomUnitFiltered(1 - currentSide2, true)) != null) {
			int distance = pickRandomReachableIndex(1 - currentSide2, unit);
			// Aims at the cell that lies distance steps from the unit's position (unit[2],
			// unit[3]) along direction unit[4]: a unit at (3,2) with direction 1 and distance 2
			// gives goal (3,0).
			goalX = unit[2] + dirX[unit[4]] * distance;
			goalY = unit[3] + dirY[unit[4]] * distance;
			return;
		}
		boolean moved = false;
		if (!hasTargets() || difficulty > 7) {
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
				int locateChance = 75 * difficulty;
				int randomChance = 25 * difficulty;
				int roll;
				// roll is a multiple of 19, split into three bands scaled by selectedSide. At
				// selectedSide 4, a roll below 300 locates the foe, a roll from 300 to 399 picks a
				// random tile, and a roll of 400 or more engages.
				if ((roll = nextRandom(100) * 19) < locateChance) {
					moveCursorToUnit(1 - currentSide2);
					goalX = cursorX;
					goalY = cursorY;
				} else {
					if (roll >= locateChance + randomChance) {
						pickRandomCell(1 - currentSide2);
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
			if (!isOpponentDefeatedAt(currentSide2, foeX, foeY)) {
				return;
			}
			foeX = -1;
			foeY = -1;
		}
		for (int y = 0; y < mapHeight2; y++) {
			for (int x = 0; x < mapWidth2; x++) {
				if (getTerrainCost(currentSide2, x, y) == 1 && !isOpponentDefeatedAt(currentSide2, x, y)) {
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
		findNthFreeTile(1 + nextRandom(findNthFreeTile(0)));
	}

	// sets the goal to the n-th free tile and returns -1, or returns how many tiles were passed
	private static int findNthFreeTile(int tileId) {
		for (int tx2 = 0; tx2 < mapHeight2; ++tx2) {
			for (int col = 0; col < mapWidth2; ++col) {
				// Short-circuiting decrements tileId only for qualifying tiles. Starting from 0 it
				// goes negative and never reaches 0, so that call only counts. When actionType is
				// 4, a tile must also pass isInBounds.
				if (canReachCell(col, tx2) && (actionType != 4 || isInsideBoard(col, tx2)) && --tileId == 0) {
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
			if (isInsideBoard(checkX = fromX + dirX[direction], checkY = fromY + dirY[direction])
					&& getTerrainCost(currentSide2, checkX, checkY) == 1
					&& !isOpponentDefeatedAt(currentSide2, checkX, checkY)) {
				break;
			}
		}

		if (direction == 4) {
			direction = nextRandom(4);
		}

		pathVisited = new boolean[mapWidth2 * mapHeight2 << 3];
		return searchPathStep(fromX, fromY, direction, true);
	}

	// One flag per cell, first direction and fallback, so a loop of cells is not followed twice.
	static boolean[] pathVisited;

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
		int key = (py * mapWidth2 + px) << 3 | exclude << 1 | (tryFallback ? 1 : 0);
		if (pathVisited[key])
			return false;
		pathVisited[key] = true;

		int terrainAtStart = getTerrainCost(currentSide2, px, py);
		int opposite = exclude ^ 2;
		int end = exclude;

		do {
			if (end != opposite) {
				int nextX;
				int nextY;
				if (isInsideBoard(nextX = px + dirX[end], nextY = py + dirY[end])) {
					int cost;
					if ((cost = getTerrainCost(currentSide2, nextX, nextY)) != 1
							|| isOpponentDefeatedAt(currentSide2, nextX, nextY)) {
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
			pollInput();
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
				nextHudDirty = 65535;
				hudDirty = 65535;
				needsRedraw = true;
				// Masking with 2147483647 clears the sign bit, so a flag word of 0x80000005 is
				// passed as 5.
				onStateEvent(unitFlags[selectedIndex] & 2147483647, selectedIndex, 3);
				markAllChains();
			}

			paintAll(graphics);
		} else {
			// With depth at 65535 the same reset runs, but markAllChains and painting are skipped.
			nextHudDirty = 65535;
			hudDirty = 65535;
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
		unit.palette = 0;
		return unit;
	}

/*
 * Loads and shows the game's loading screens through one event dispatcher, runEnter, which shares
 * all of its state through static fields. Event 5 prepares a loading screen, event 2 runs one
 * numbered step of the sequence chosen by gameState, event 3 draws the screen, and event 4 drops
 * the screen's sprites. Each step in event 2 is picked by levelCount and leaves a progress
 * percentage in lastY, which event 3 turns into a bar and a label. Startup steps call the table
 * readers at the bottom of the file. Each reader opens a numbered resource, skips one leading int
 * and fills fixed-size static arrays, ignoring any exception.
 */
    static int screenIndex;
    public static int optionIndex;
    public static int pageIndex;
    public static boolean fontsBuilt;
    static int overlayState = 0;
    public static int loadedChunk;
    public static int spriteMax;
    public static int spriteRange;
    public static Sprite headerSprite;
    /**
     * Loading progress in percent, from 0 to 100. The value -1 hides the progress bar in event 3.
     */
    public static int lastY;
    public static int pendingIndex;
    public static int mapSize2;
    public static int entityCursor;
    /**
     * -1 in both hover coordinates is the starting value, before any cell is set.
     */
    public static int hoverX = -1;
    public static int hoverY = -1;
    public static int hoverState;
    public static int highlightTimer;
    public static int turnCounter;
    public static int actionFrame;
    public static int lastAction;
    public static int animStep;
    public static int savedCursorX;
    public static int savedCursorY;
    public static Sprite backdropSprite;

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
                            portraitSprites = new Sprite[2];
                            cellMaps = new byte[2][23][];
                            blockCounts = new int[2];
                            entityList = new byte[2][23][];
                            entityCounts = new int[2];
                            cellStates2 = new byte[2][196];
                            candidateCells = new byte[196];
                            clearBeforeProgress = false;
                            pathXs = new byte[196];
                            pathYs = new byte[196];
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
                            spotDirs = new int[16];
                            cellStates = new int[16];
                            // empty, not null: when the turn passes during a sequence in a
                            // two-player battle, the new side's panel is drawn before its text loads
                            sideTexts = new byte[2][0];
                            portraitOwner = new byte[2];
                            portraitFrame = new byte[2];
                            portraitTransition = new byte[2];
                            effects = new int[24][9];
                            aimDirections = new int[2];
                            animations2 = new int[40][12];
                            explosionSprites = new Sprite[7];
                            turnCounts = new int[2];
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
                            readSineTable();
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
                            // The addFrames calls also run before rawData is cleared on
                            // selectedUnit.
                            selectedUnit.addFrames(1, 0);
                            selectedUnit.addFrames(0, 1);
                            selectedUnit.addFrames(2, 2);
                            selectedUnit.addFrames(2, 3);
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
                            startStage(cellX, playerIndex);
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
                            // block recorded for it in chunkFiles[spriteId] is open.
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
                                    if (((flags & 8) == 0 || idx == 1 || idx == 2) && (spriteId = entryIndices[idx * 17 + 15 + playerSide]) != -1 && chunkFiles[spriteId] == soundId) {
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
                            portraitSprites[0] = loadSpriteDefault(colorPairs[altIndex][playerPortrait]);
                            portraitSprites[1] = loadSpriteDefault(colorPairs[awayColor][awayPortrait]);
                            unloadBlock(15);
                            lastY = 83;
                            break;
                        case 11:
                            resetCellStates2();
                            for (int i = 0; i < 2; ++i) {
                                // Each side's count from countPlayable is stored after truncation to
                                // a byte. portraitOwner and portraitTransition start at -1 and
                                // activeValues at 3.
                                cardOffsets[i] = (byte) countPlayable(i);
                                hpValues[i] = 0;
                                cardLengths[i] = 0;
                                portraitOwner[i] = -1;
                                portraitTransition[i] = -1;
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
                            savedCursorX = cursorX2;
                            savedCursorY = cursorY2;
                            lastCenterX = cursorX2;
                            lastCenterY = cursorY2;
                            animStep = -1;
                            goalX = -1;
                            goalY = -1;
                            foeX = -1;
                            foeY = -1;
                            attackHappened = false;
                            fleetSize = 0;
                            // 65535 sets every one of the low 16 bits in both flag words.
                            nextHudDirty = 65535;
                            hudDirty = 65535;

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
                            cameraOffsetY = 29;  // 0x1d
                            viewHeight = 252;
                            pendingBytes = null;
                            selectedCellMoves = null;

                            eventCounter = 0;
                            savedState = null;
                            replayLog = null;
                            pathLength = 0;
                            replayMode = false;
                            // The char literal widens to 65535, so phase is either 0 or 65535.
                            phase = difficulty == 0 ? 0 : '\uffff';
                            // isRestored is only ever set to true here. When flags bit 8 is set
                            // and selectedSide differs from activePlayer, it keeps its earlier
                            // value.
                            if ((flags & 8) == 0 || selectedSide == activePlayer) isRestored = true;

                            for (int i = 0; i < 2; ++i) {
                                turnCounts[i] = 0;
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
                            clearKeys();
                            resetAllRecords();
                            lastY = 96;
                            break;
                        case 13:
                            // Effects are cleared only when forceReload is set; otherwise they
                            // carry over.
                            if (forceReload) loadSettingsRecord();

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

            // A negative titleTextId skips the title line.
            if (titleTextId >= 0) {
                animations[2].palette = playerSide == playerSide ? altIndex : awayColor;
                animations[2].drawText(graphics, getTile(titleTextId), 120, 27, 3);
            }
            // The panel is drawn only when both text ids are non-negative. Its fill and border
            // colors depend on whether altIndex is 0.
            if (headingTextId >= 0 && bodyTextId >= 0) {
                graphics.setColor(altIndex == 0 ? 80 : 5242880);
                graphics.fillRect(0, 69, 240, 116);
                graphics.setColor(altIndex == 0 ? 3162320 : 13647920);
                graphics.drawRect(-1, 69, 242, 116);

                animations[1].palette = 0;
                animations[1].drawText(graphics, getTile(headingTextId), 120, 84, 3);

                animations[0].palette = 0;
                byte[] msg = getTile(bodyTextId);
                // The message is given a 230-pixel limit, which leaves 5 pixels inside each edge
                // of the 240-pixel width, and is then drawn as lines from y = 105.
                animations[0].layoutText(msg, 230, true);
                animations[0].drawText(graphics, msg, 120, 105, 1);

                // The level line draws label text 9984, then draws barFrames[activeLevel]
                // immediately after it, at x = 6 plus the label's measured width.
                if (isStageValid()) {
                    animations[1].palette = 0;
                    byte[] lvl1 = getTile(9984);
                    int labelWidth = animations[1].textWidth(lvl1, 0, lvl1.length - 1);
                    activeLevel = (statValues[10] - 1) / 3;
                    int lineIndex = 0;
                    animations[1].drawText(graphics, lvl1, 6, 173, 20);
                    animations[1].drawText(graphics, getTile(barFrames[activeLevel]), 6 + labelWidth, 173, 20);
                }
            }
            // progress bar with percentage
            if (lastY != -1) {
                // The clip keeps the bar and its sprite 10 pixels inside each screen edge.
                graphics.setClip(10, 0, 240 - 20, 320);
                // The animation frame is lastY / 10, capped at the last frame of animation 0. For
                // example, 100 gives frame 10, or fewer if the animation is shorter.
                int frame = lastY / 10;
                if (frame > activeBlock.getFrameCount(0) - 1) frame = activeBlock.getFrameCount(0) - 1;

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
            if (bodyTextId < -1) {
                // A value below -1 selects a message group: -2 selects messagePairs[0], and -3
                // selects messagePairs[1].
                short[] pairs = messagePairs[-bodyTextId - 2];
                int pairCount = pairs.length >> 1;
                // Each pair takes two shorts (heading id, then body id). A group of 6 shorts gives
                // 3 pairs, and idx becomes 0, 2 or 4.
                int idx = nextRandomAlt(pairCount) << 1;
                headingTextId = pairs[idx + 0];
                bodyTextId = pairs[idx + 1];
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
        animations[0] = createUnit(63);
        animations[0].lineSpacing = 4;
        animations[1] = createUnit(64);
        animations[1].lineSpacing = 4;
        animations[2] = createUnit(65);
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
            unitTable = new short[288];
            DataInputStream stream = openDataStream(55);
            // The leading int is read and ignored, as in every reader here.
            stream.readInt();
            for (int i = 0; i < 24; i++) {
                int base = i * 12;
                unitTable[base + 0] = stream.readShort();
                unitTable[base + 1] = stream.readShort();
                unitTable[base + 2] = stream.readShort();
                unitTable[base + 3] = stream.readShort();
                unitTable[base + 4] = stream.readShort();
                unitTable[base + 5] = stream.readShort();
                unitTable[base + 6] = stream.readShort();
                unitTable[base + 7] = stream.readShort();
                int count = stream.readInt();
                for (int j = 0; j < count; j++) unitTable[base + 8 + j] = stream.readShort();
                count = stream.readInt();
                for (int j = 0; j < count; j++) unitTable[base + 10 + j] = stream.readShort();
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
            handValues = new int[341];
            DataInputStream stream = openDataStream(57);
            stream.readInt();
            for (int i = 0; i < 11; i++) {
                handValues[i * 31 + 0] = stream.readShort();
                handValues[i * 31 + 1] = stream.readShort();
                handValues[i * 31 + 2] = stream.readShort();
                byte value = stream.readByte();
                handValues[i * 31 + 3] = value;
                int count = stream.readInt();
                for (int j = 0; j < count; j++) handValues[i * 31 + 4 + j] = stream.readInt();
                for (int j = 0; j < 8; j++) {
                    int rowLength = stream.readInt();
                    // Row j starts at 7 + j * rowLength within its record. For example, with
                    // rowLength 3, row 2 starts at slot 13.
                    for (int k = 0; k < rowLength; k++) handValues[i * 31 + 7 + j * rowLength + k] = stream.readInt();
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
            animFrames = new short[74][];
            animKind = new byte[74];
            DataInputStream stream = openDataStream(58);
            stream.readInt();
            for (int i = 0; i < 74; i++) {
                animKind[i] = stream.readByte();
                animFrames[i] = readShortArray(stream);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static void readFrameTable() {
        try {
            // 65 fixed rows of 4 shorts each. An exception ends the read and leaves the later rows
            // at 0.
            eventTable = new short[65][4];
            DataInputStream stream = openDataStream(59);
            stream.readInt();
            for (int i = 0; i < 65; i++) {
                for (int j = 0; j < 4; j++) eventTable[i][j] = stream.readShort();
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static void readMotionTable() {
        try {
            // 18 fixed rows of 2 shorts each, filled the same way as frameTable.
            attackTable = new short[18][2];
            DataInputStream stream = openDataStream(60);
            stream.readInt();
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 2; j++) attackTable[i][j] = stream.readShort();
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
            DataInputStream stream = openDataStream(56);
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

    private static void readSineTable() {
        try {
            DataInputStream stream = openDataStream(61);
            // The whole table comes from one readShortArray call after the stream is opened. On
            // failure, sineTable keeps its previous value.
            sineTable = readShortArray(stream);
            stream.close();
        } catch (Exception ex) {
        }
    }

/*
 * Loads and saves the game's level, map and unit state, all held in static fields shared by every
 * method here. loadLevel walks the variable-length records of stream 66 to reach one level and
 * applies it. startStage uses a map type's row in handValues to load the map sprite and up to two
 * tile layers with their markers, and loadSpriteSet builds per-unit sprites, loading each chunk
 * block before reading it and unloading it afterwards. releaseLevelData drops these references
 * between levels. Stats go to record store "0" as 57 big-endian ints, and the full board state
 * goes to store "1" in one fixed field order.
 */

	// Every value of a record is always read; a value of -1 leaves the current state unchanged.
	private static void loadStateRecord(DataInputStream in, boolean apply)
	{
		try
		{
			// A level byte other than -1 reloads that whole level through enterLevel before the
			// remaining fields of this record are applied, so the fields below override it.
			byte level= in.readByte();
			if(apply&&level!=-1)	enterLevel(level);
			int value= in.readInt();
			if(apply&&value!=-1) flags= value;
			short title= in.readShort();
			if(apply&&title!=-1) titleTextId= title;
			short heading= in.readShort();
			if(apply&&heading!=-1) headingTextId= heading;
			short body= in.readShort();
			if(apply&&body!=-1) bodyTextId= body;
			byte side= in.readByte();
			if(apply&&side!=-1) activeSide= side;
			byte left= in.readByte();
			if(apply&&left!=-1) shotsPerTurn= left;
			byte w= in.readByte();
			if(apply&&w!=-1) mapWidth2= w;
			byte h= in.readByte();
			if(apply&&h!=-1) mapHeight2= h;
			byte x= in.readByte();
			if(apply&&x!=-1) cellX= x;
			byte idx= in.readByte();
			if(apply&&idx!=-1) playerIndex= idx;
			byte alt= in.readByte();
			if(apply&&alt!=-1)
			{
				altIndex= alt;
				awayColor= 1-altIndex;
			}
			// Player side and active player are kept as complements. When both this byte and the
			// next are set, the later active-player byte wins.
			byte player= in.readByte();
			if(apply&&player!=-1)
			{
				playerSide= player;
				activePlayer= 1-playerSide;
			}
			byte ap= in.readByte();
			if(apply&&ap!=-1)
			{
				activePlayer= ap;
				playerSide= 1-activePlayer;
			}
			// Read after the alt byte, so a value here replaces the awayColor of 1-altIndex set
			// above.
			byte away= in.readByte();
			if(apply&&away!=-1) awayColor= away;
			byte portrait= in.readByte();
			if(apply&&portrait!=-1) awayPortrait= portrait;
			byte sideSel= in.readByte();
			if(apply&&sideSel!=-1) currentSide2= sideSel;
			int i;
			// The two sides' unit lists are read in every record, applied or not, so a later
			// record always starts at the correct stream position.
			for(i=0; i<2; i++)
			{
				int count;
				// count is a byte length, not a unit count. A count of 0 keeps the side's existing
				// units, while any positive count rebuilds the list from zero.
				if((count=in.readInt())>0)
					unitCountPerSide[i]= 0;
				for(int j=0; j<count; j++)
				{
					byte t= in.readByte();
					tileRows[i][unitCountPerSide[i]++]= t;
					initEntity(i, unitCountPerSide[i]-1);
					byte state;
					// j must advance by every byte consumed. A unit with state -1 uses 2 bytes
					// (tile, state), and a unit with a state uses 4 (tile, state, s2, s3). So
					// count 6 could be one 4-byte unit followed by one 2-byte unit.
					if((state=in.readByte())!=-1)
					{
						byte s2=in.readByte();
						j++;
						byte s3=in.readByte();
						j++;
						byte[] data;
						(data= entityTiles[i][unitCountPerSide[i]-1])[2]= state;
						data[3]= s2;
						data[4]= s3;
						// Sets bit value 4 in byte 8 of the entity to mark that bytes 2 to 4 came
						// from the record.
						data[8]|= 4;
					}
					j++;
				}
			}
		}
		catch(Exception exception)
		{ ; }
	}

	private static void loadLevel(int index, boolean force)
	{
		// level 26 has no record; it only refreshes the grid values
		if(index==26)
		{
			// Index 26 only sets difficulty and refreshes these two values from the current altIndex
			// row, and leaves forceReload as it was.
			difficulty= index;
			winMenu= winMenus[altIndex][difficulty];
			loseMenu= loseMenus[altIndex][difficulty];
		}
		else
		{
			try
			{
				DataInputStream in= openDataStream(66);
				// The leading int is skipped. Records differ in length, so the loop must read and
				// discard each record before the wanted one to reach it.
				in.readInt();
				for(int i=0; i<index; i++)
					loadStateRecord(in, false);
				loadStateRecord(in, true);
				in.close();
				// Set after the record is applied, so a nested enterLevel triggered by the
				// record's level byte cannot leave its own index in difficulty or forceReload.
				difficulty= index;
				forceReload= force;
				winMenu= winMenus[altIndex][index];
				loseMenu= loseMenus[altIndex][index];
			}
			catch(Exception exception)
			{ ; }
		}
	}

	private static void enterLevel(int index)
	{ loadLevel(index, false); }


	private static void loadMapData(int index, DataInputStream in)
	{
		try
		{
			// Width and height are signed bytes, so a layer can be at most 127 cells on a side.
			byte width= in.readByte(),
			height = in.readByte();
			mapWidths[index]= width;
			mapHeights[index]= height;
			in.readInt();
			mapTiles[index]= new byte[height][width];
			for(int y = 0; y < height; y++)
			{
				byte[] row= mapTiles[index][y];
				for(int x = 0; x < width; x++)
					row[x]= in.readByte();
			}
			// The count is in shorts. Every marker takes three shorts (kind, x, y), so dividing by
			// 3 gives the number of markers.
			int markerCount= in.readInt()/3;
			// Reset on every call, so the actors of layer 1 replace those of layer 0 rather than
			// adding to them.
			actorCount= 0;
			for(int i = 0; i < markerCount; i++)
			{
				short kind= in.readShort();
				switch(kind)
				{
				case 0:
					isoOffsets[0]= in.readShort();
					isoOffsets[1]= in.readShort();
					break;

				case 1:
					isoOffsets[2]= in.readShort();
					isoOffsets[3]= in.readShort();
					break;

				case 2:
				case 3:
				case 4:
				case 5:
					// spotCount is not reset here. startStage zeroes it once before layer 0, so
					// layer 1 markers of kinds 2 to 5 append after those of layer 0, with codes 0
					// to 3.
					offsetX[spotCount]= in.readShort();
					offsetY[spotCount]= in.readShort();
					spotDirs[spotCount]= kind-2;
					spotCount++;
					break;

				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					// Kind 6 maps to effect slot 0, kinds 7 and 8 to slot 1, and kinds 9 and 10 to
					// slot 2. Each slot's sprite is loaded from 130+slot only the first time it is
					// needed.
					int t= 0;
					if(kind==7||kind==8)
						t= 1;
					else if(kind==9||kind==10)
						t= 2;
					actors[actorCount][0]= actors[actorCount][2]= in.readShort();
					actors[actorCount][1]= actors[actorCount][3]= in.readShort();
					actors[actorCount][6]= t;
					actors[actorCount][5]= kind;
					actors[actorCount][4]= actorCount%4;
					if(tableSprites[t]==null)
						tableSprites[t]= loadSpriteDefault(130+t);
					actorCount++;
					break;
				}
			}
		}
		catch(Exception exception)
		{ ; }
	}


	private static void startStage(int mapType, int palette)
	{
		int mapIdx, dataIdx, extraIdx;
		// handValues has 31 entries per map type: +0 is the map chunk, +1 the layer 0 stream, +2
		// the layer 1 stream (-1 for none) and +4+palette the grid colour.
		mapIdx= handValues[mapType*31];
		dataIdx= handValues[mapType*31+1];
		extraIdx= handValues[mapType*31+2];
		byte encIdx;
		// chunkFiles maps a chunk index to its block. The block must be loaded before readChunk is
		// called and is unloaded only after both layers are read.
		loadChunkTable(encIdx= chunkFiles[mapIdx]);
		currentMap= createSprite(readChunk(mapIdx), palette, true);
		gridColor= handValues[mapType*31+4+palette];
		spotCount= 0;
		loadMapData(0, openDataStream(dataIdx));
		if(extraIdx!=-1)
			loadMapData(1, openDataStream(extraIdx));
		else
		{
			// With no second layer, layer 1 is emptied with zero size so nothing from the previous
			// stage stays behind.
			mapTiles[1]= (byte[][])null;
			mapWidths[1]= 0;
			mapHeights[1]= 0;
		}
		// The map's raw data is dropped once the sprite is built, so its memory can be reclaimed
		// by the gc call below.
		currentMap.rawData= null;
		// Cells are 32 by 16 pixels, so a layer 0 that is 20 by 10 cells gives 640 and 160.
		mapPixelWidth= mapWidths[0]*32;
		mapPixelHeight= mapHeights[0]*16;
		unloadBlock(encIdx);
		markViewDirty();
		System.gc();
	}

	private static void createBackBuffer()
	{
		bufferWidth= 288;
		bufferHeight= 272;
		backBuffer= Image.createImage(bufferWidth, bufferHeight);
		backGraphics= backBuffer.getGraphics();
		System.gc();
	}

	private static void clearMapCache()
	{
		currentMap= null;
		for(int i=0; i<mapTiles.length; i++)
			mapTiles[i]= (byte[][])null;
	}

	private static void loadSpriteSet(int side, int flag)
	{
		// k is the block currently loaded, or -1 for none. Units whose chunks share a block load
		// it once, and switching blocks unloads the previous one first.
		int unitType, k=-1;
		Sprite[] spriteArr= tileSprites[side];
		for(int i=0; i<unitCountPerSide[side]; i++)
		{
			int chunkIndex;
			unitType= entityTiles[side][i][1];
			// unitTable has 12 shorts per unit type, and flag selects the entry from offset 8.
			// Chunk values -1 and -2 mean the type has no sprite, so its slot is set to null.
			chunkIndex= unitTable[unitType*12+8+flag];
			Sprite spriteF;
			if(chunkIndex!=-1&&chunkIndex!=-2)
			{
				int block;
				block= chunkFiles[chunkIndex];
				if(block!=k)
				{
					if(k!=-1)
						unloadBlock(k);
					k= block;
					loadChunkTable(k);
				}
				spriteF= createSprite(readChunk(chunkIndex), playerIndex, false);
			}
			else
				spriteF= null;
			spriteArr[unitType]= spriteF;
			int j= -1;
			// Unit types 0, 1, 2 and 10 use explosion slots 2, 0, 1 and 3, loaded once from
			// 123+slot.
			switch(unitType)
			{
			case 0:
				j= 2;
				break;
			case 1:
				j= 0;
				break;
			case 2:
				j= 1;
				break;
			case 10:
				j= 3;
				break;
			}
			if(j!=-1&&explosionSprites[j]==null)
				explosionSprites[j]= loadSpriteCached(123+j, true);
		}
		// Unloads the last block, so no block stays loaded after the loop.
		if(k!=-1)
			unloadBlock(k);
	}

	private static void clearSpriteCache()
	{
		Sprite[] sprArr;
		for(int i=0; i<tileSprites.length; i++)
			for(int j=0; j<(sprArr= tileSprites[i]).length; j++)
				sprArr[j]= (Sprite)null;
	}

	private static void updateSpriteState(int side, byte[] entry)
	{
		byte type= entry[1];
		Sprite spr= tileSprites[side][type];
		if(spr==null)
			return;
		byte[][] tiles= entityTiles[side];
		boolean flag= false;
		// entry[0] is the entity's index in its side's list. Only entities after it are checked
		// for the same type.
		int i= entry[0]+1;
		// only the last entity of this type rebuilds the sprite's frames
		for(; i<unitCountPerSide[side]; i++)
			if(type==tiles[i][1])
			{
				flag= true;
				break;
			}
		if(!flag)
		{
			int j;
			spr.releaseImages();
			for(j=0; j<unitCountPerSide[side]; j++)
				if(type==tiles[j][1])
				{
					// Frames are re-added for every entity of this type, with byte 4 of the entity
					// choosing the frame. Types 3 and 17 add frame 4+n before frame n, type 9 adds
					// 0, 4, 1 and 5, and types 8, 10, 11 and 16 always use frame 0.
					switch(type)
					{
					case 3:
						spr.addFrames(playerIndex, 4+tiles[j][4]);
						spr.addFrames(playerIndex, tiles[j][4]);
						break;
					case 8:
					case 10:
					case 11:
					case 16:
						spr.addFrames(playerIndex, 0);
						break;
					case 9:
						spr.addFrames(playerIndex, 0);
						spr.addFrames(playerIndex, 4);
						spr.addFrames(playerIndex, 1);
						spr.addFrames(playerIndex, 5);
						break;
					case 17:
						spr.addFrames(playerIndex, 4+tiles[j][4]);
						spr.addFrames(playerIndex, tiles[j][4]);
						break;
					default:
						spr.addFrames(playerIndex, tiles[j][4]);
						break;
					}
				}
		}
		System.gc();
	}

	private static void releaseLevelData()
	{
		clearMapCache();
		clearSpriteCache();
		for(int i = 0; i < bulletSprites.length; i++)
			bulletSprites[i] = (Sprite)null;
		for(int i = 0; i < unitList.length; i++)
			unitList[i] = (Sprite)null;
		// Only explosion slots 0 to 3, 5 and 6 and attack icon 3 are cleared here. The other slots
		// keep their sprites across levels.
		explosionSprites[5] = (Sprite)null;
		explosionSprites[6] = (Sprite)null;
		for(int i = 0; i < tableSprites.length; i++)
			tableSprites[i] = (Sprite)null;
		hudSprite = (Sprite)null;
		bossSprite = (Sprite)null;
		for(int i = 0; i < 4; i++)
			explosionSprites[i] = (Sprite)null;
		attackIcons[3] = (Sprite)null;
		enemySprite = (Sprite)null;
		for(int i = 0; i < 2; i++)
			portraitSprites[i] = null;
		modeSprite = (Sprite)null;
		savedState = (byte[])null;
		// replayLog is released only when bit value 8 of flags is set, and otherwise survives
		// into the next level.
		if((flags&8)!=0)
			replayLog = (byte[])null;
		System.gc();
	}

	private static byte[] packStatValues()
	{
		// Holds 22 stats, 27 best scores and 8 action counts at 4 bytes each, 228 bytes in all.
		// Each int is written most significant byte first, so 258 becomes 0, 0, 1, 2.
		byte[] s = new byte[22*4+27*4+8*4];
		int idx = 0;
		for(int i = 0; i < 22; i++)
		{
			int v = statValues[i];
			s[idx++] = (byte)(v>>24&0xFF);
			s[idx++] = (byte)(v>>16&0xFF);
			s[idx++] = (byte)(v>>8&0xFF);
			s[idx++] = (byte)(v&0xFF);
		}
		for(int i = 0; i < 27; i++)
		{
			int v = bestScores[i];
			s[idx++] = (byte)(v>>24&0xFF);
			s[idx++] = (byte)(v>>16&0xFF);
			s[idx++] = (byte)(v>>8&0xFF);
			s[idx++] = (byte)(v&0xFF);
		}
		for(int i = 0; i < 8; i++)
		{
			int v = actionCounts[i];
			s[idx++] = (byte)(v>>24&0xFF);
			s[idx++] = (byte)(v>>16&0xFF);
			s[idx++] = (byte)(v>>8&0xFF);
			s[idx++] = (byte)(v&0xFF);
		}
		return s;
	}

	private static void unpackStatValues(byte[] buffer)
	{
		int value;
		// The arrays are always replaced, in the same order as packStatValues. A record shorter
		// than 228 bytes throws partway, and the exception is swallowed by loadStatsRecord.
		statValues = new int[22];
		int idx = 0;
		for(int i = 0; i < 22; i++)
		{
			value = (buffer[idx++]&0xFF)<<24;
			value|= (buffer[idx++]&0xFF)<<16;
			value|= (buffer[idx++]&0xFF)<<8;
			value|= buffer[idx++]&0xFF;
			statValues[i] = value;
		}
		bestScores = new int[27];
		for(int i = 0; i < 27; i++)
		{
			value = (buffer[idx++]&0xFF)<<24;
			value|= (buffer[idx++]&0xFF)<<16;
			value|= (buffer[idx++]&0xFF)<<8;
			value|= buffer[idx++]&0xFF;
			bestScores[i] = value;
		}
		actionCounts = new int[8];
		for(int i = 0; i < 8; i++)
		{
			value = (buffer[idx++]&0xFF)<<24;
			value|= (buffer[idx++]&0xFF)<<16;
			value|= (buffer[idx++]&0xFF)<<8;
			value|= buffer[idx++]&0xFF;
			actionCounts[i] = value;
		}
	}

	private static void loadStatsRecord()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("0", true);
			if(rs.getNumRecords() == 0)
			{
				// First run: slot 13 starts at -1 and slots not listed, such as 1, keep Java's
				// default of 0. The defaults are then stored as record 1.
				statValues = new int[22];
				statValues[0]= 1; statValues[2]= 0; statValues[3]= 1; statValues[4]= 1;
				statValues[5]= 0; statValues[6]= 0; statValues[7]= 0; statValues[8]= 0;
				statValues[9]= 0; statValues[10]= 1;statValues[11]= 1;statValues[12]= 0;
				statValues[13]= -1; statValues[14]= 0; statValues[15]= 0; statValues[16]= 0;
				statValues[17]= 0; statValues[18]= 0; statValues[19]= 0; statValues[20]= 0;
				statValues[21]= 0;
				bestScores = new int[27];
				for(int i = 0; i < 27; i++)
					bestScores[i] = 0;
				actionCounts = new int[8];
				for(int i = 0; i < 8; i++)
					actionCounts[i] = 0;
				rs.addRecord(packStatValues(), 0, 22*4+27*4+8*4);
			}
			else if(statValues == null)
				unpackStatValues(rs.getRecord(1));
			else
				// Later calls write the stats in memory back, so options and progress last.
				rs.setRecord(1, packStatValues(), 0, 22*4+27*4+8*4);
			// Runs checkStatSlot for every slot so the loaded values take effect at once. Only
			// slots 0 and 2 have any effect.
			for(int i = 0; i < 22; i++)
				checkStatSlot(i);
			rs.closeRecordStore();
		}
		catch(Exception exception)
		{ ; }
	}

	private static void checkStatSlot(int slot)
	{
		switch(slot)
		{
			case 0:
				if(statValues[slot] != 0)
				{
					// A non-zero slot 0 enables MidiPlayer. A zero value stops all playback before
					// disabling it.
					if(!MidiPlayer.enabled)
						MidiPlayer.enabled = true;
				}
				else if(MidiPlayer.enabled)
				{
					MidiPlayer.stopAll();
					MidiPlayer.enabled = false;
				}
				break;

			case 2:
				// Slot 2 loads block 0 whenever mapData is still null, whatever the slot's value.
				if(mapData == null)
					loadBlock(0);
				break;
		}
	}

	private static void saveStatsRecord()
	{
		// Records the current level in slot 13. The bytes written to store "1" are those of
		// savedState.
		statValues[13] = difficulty;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("1", true);
			if(rs.getNumRecords() == 0)
				rs.addRecord(savedState, 0, savedState.length);
			else
				rs.setRecord(1, savedState, 0, savedState.length);
			rs.closeRecordStore();
		}
		catch(Exception exception)
		{ ; }
	}

	private static byte[] serializeSaveState()
	{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteStream);
		try
		{
			// Arrays are written raw with no lengths, in an order that deserializeSaveState must
			// match field for field. Loading works only while the arrays keep the same sizes.
			for(int i = 0; i < entityTiles.length; i++)
				for(int j = 0; j < entityTiles[i].length; j++)
					out.write(entityTiles[i][j]);
			for(int i = 0; i < entityValues.length; i++)
				for(int j = 0; j < entityValues[i].length; j++)
					out.write(entityValues[i][j]);
			for(int i = 0; i < cellFlags.length; i++)
				for(int j = 0; j < cellFlags[i].length; j++)
					out.write(cellFlags[i][j]);
			for(int i = 0; i < cellStates2.length; i++)
				out.write(cellStates2[i]);
			for(int i = 0; i < actionLog.length; i++)
				out.write(actionLog[i]);
			for(int i = 0; i < cardLengths.length; i++)
				out.writeInt(cardLengths[i]);
			for(int i = 0; i < turnCounts.length; i++)
				out.writeInt(turnCounts[i]);
			out.writeInt(nextSide);
			out.writeInt(coinCount);
			out.writeInt(bestTime);
			out.writeBoolean(cancelled);
			out.writeInt(candidateCount);
			out.writeBoolean(abortRequested);
			out.writeInt(currentSide2);
			out.write(cardOffsets);
			out.writeInt(cardTotals[0]);
			out.writeInt(cardTotals[1]);
			for(int i = 0; i < hpValues.length; i++)
				out.writeInt(hpValues[i]);
			for(int i = 0; i < activeValues.length; i++)
				out.writeInt(activeValues[i]);
		}
		catch(Exception exception)
		{;}
		return byteStream.toByteArray();
	}

	private static void loadSettingsRecord()
	{
		// Set to -1 before reading, so slot 13 stays -1 when store "1" is empty or cannot be read.
		statValues[13]= -1;
		try
		{
			RecordStore rs = RecordStore.openRecordStore("1", true);
			int count= rs.getNumRecords();
			if(count!= 0)
				deserializeSaveState(rs.getRecord(1));
			rs.closeRecordStore();
		}
		catch(Exception exception)
		{ ; }
	}

	private static void deserializeSaveState(byte[] buffer)
	{
		ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
		DataInputStream in = new DataInputStream(byteStream);

		try
		{
			// Reads into the existing arrays, so their sizes set how many bytes each field takes.
			// A short buffer throws, and every field after that point keeps its previous value.
			for(int i = 0; i < entityTiles.length; i++)
				for(int j = 0; j < entityTiles[i].length; j++)
					in.read(entityTiles[i][j]);
			for(int i = 0; i < entityValues.length; i++)
				for(int j = 0; j < entityValues[i].length; j++)
					in.read(entityValues[i][j]);
			for(int i = 0; i < cellFlags.length; i++)
				for(int j = 0; j < cellFlags[i].length; j++)
					in.read(cellFlags[i][j]);
			for(int i = 0; i < cellStates2.length; i++)
				in.read(cellStates2[i]);
			for(int i = 0; i < actionLog.length; i++)
				in.read(actionLog[i]);
			for(int i = 0; i < cardLengths.length; i++)
				cardLengths[i] = in.readInt();
			for(int i = 0; i < turnCounts.length; i++)
				turnCounts[i] = in.readInt();
			nextSide= in.readInt();
			coinCount= in.readInt();
			bestTime= in.readInt();
			cancelled= in.readBoolean();
			candidateCount= in.readInt();
			abortRequested= in.readBoolean();
			currentSide2= in.readInt();
			in.read(cardOffsets);
			cardTotals[0]= in.readInt();
			cardTotals[1]= in.readInt();
			for(int i = 0; i < hpValues.length; i++)
				hpValues[i] = in.readInt();
			for(int i = 0; i < activeValues.length; i++)
				activeValues[i] = in.readInt();
		}
		catch(Exception exception)
		{ ; }
	}

/*
 * Holds the whole game's state in static fields and turns numeric events and screen-phase codes
 * into changes to that state, music calls and UI updates. handleState reacts to a phase code t: 2
 * runs after a selection, 3 paints, 4 tears down and 5 clears per-screen flags. handleEvent takes
 * an event number and up to three arguments; codeA often packs a group id in its high 16 bits and
 * an element id in its low 16 bits. Many events only write fields that later events or handleState
 * read, so the order in which events arrive matters.
 */
    public static int cellX = -1;
	
	public static int unlockBits;
	public static int textPage;
	public static int textY;
	public static int textHeight;
	public static int textTotalHeight;
	static int panelHeight = 0;
	public static Sprite overlaySprite;
	public static Sprite panelSprite;
	public static byte[][][] frameData;
	public static byte[][] tileData;
	public static byte[][] levelData;
	public static byte[] bitTable;
	public static int turnTimer;
	public static int[][] moveTable;
	public static int tileCount;
	public static byte[][] textTable;


	/**
	 * With t == 2 the input and queue are drained, the action for selectedIndex runs, then
	 * applyBits and updateAnimations(83) follow. t == 3 paints, t == 4 releases texts, menus and
	 * block 3, and t == 5 clears the one-shot flags.
	 */
	private static void handleState(int t) {
		if (t == 2) {
			// The while loop ends only when ringPop lowers queueCount, so it relies on ringPop
			// consuming one entry per call.
			if (levelCount <= 6) {
				clearKeys();
				while (queueCount > 0) ringPop();
			}
			switch (levelCount) {
			case 0: initSpriteAnims(); break;

			case 1: reset(); initSlots(); setScreen(62); break;

			case 2: loadChunkTable(3);  break;
			case 3:
				if (exitRequested) {
					pushMenu(282);
					exitRequested = false;
				} else {
					// The menu pushed depends on the winner: playerSide uses winMenu, activePlayer
					// loseMenu, and no winner (-1) uses 1. Both are
					// then reset to 1 and pendingIndex to -1, so the next choice starts fresh.
					pushMenu(activeCellSide == playerSide ? winMenu : activeCellSide == activePlayer ? loseMenu : 1);
					winMenu = 1;
					loseMenu = 1;
					pendingIndex = -1;
				}
				break;
			default:
				// hasPendingCheat is set by requestRepaint (events 128 and 163). It is consumed
				// here, and the early return skips applyBits and updateAnimations.
				if (hasPendingCheat) {
                    hasPendingCheat = false;
                    resetToMenu();

                    return;
                }
				break;
			}

			pollInput();

			updateAnimations(83);
			// Only levelCount 5 clears showMenuProgress. Otherwise it stays set and the t == 3
			// branch keeps drawing the progress bar.
			if (levelCount == 5 && showMenuProgress) {
				showMenuProgress = false;
				return;
			}
		} else if (t == 3) {
			// While showMenuProgress is set, only a progress bar is drawn instead of paintAll. Its
			// width is (levelCount + 1) * 220 / 6, so levelCount 2 gives 110 px at x 10, y 310, 5 px
			// tall. clearBeforeProgress asks for a single black clear of the 240x320 screen first.
			if (showMenuProgress) {
					if (clearBeforeProgress) {
					graphics.setColor(0);
					graphics.setClip(0, 0, 240, 320);
					graphics.fillRect(0, 0, 240, 320);
					clearBeforeProgress = false;
					}
					needsRedraw = false;
				graphics.setColor(0x3f45ff);
				graphics.fillRect(0xa, 0x136, ((levelCount + 1) * 220) / 6, 0x5);
				return;
			}
			needsRedraw = true;
			paintAll(graphics);
		} else if (t == 5){ 
			hasPendingCheat = false;
			forceReload = false;
			actionLocked = false;
		} else if (t == 4) {
			// Undoes what case 2 loads: block 3 is the one loadChunkTable(3) brings in.
			setTexts(null, null);
			popAll();
			unloadBlock(3);
		}
	}

	/**
	 * Dispatches on e, always returning false. codeB usually selects a value and codeC supplies
	 * it. In several cases 65535 means pick at random, and 65533 or 65532 mean take a stored
	 * statValues entry.
	 */
	private static boolean handleEvent(int e, int codeA, int codeB, int codeC) {
		switch (e) {
		case 8:
			// Only the low 16 bits are compared, so element 1036 matches in any group.
			switch (codeA & '\uffff') {
			case 1036:
				initLayout(codeA);
				break;
			} break;
		case 11:
			switch (codeA & 0xffff) {
			case 1036:
				int oldPage = textPage;
				// scrollY2 counts frames down from 36. Because of short-circuiting, the countdown
				// only runs while key 4352 is up. Key 4352, or the counter reaching 0, advances
				// one page; key 1028 goes back one. Adding 11 keeps the modulo non-negative, so
				// page 0 goes to 10. Any page change restarts the timer and marks the chain.
				if (!isKeyDown(4352) && --scrollY2 > 0) {
					if (isKeyDown(1028)) textPage = (textPage - 1 + 11) % 11;
				} else textPage = (textPage + 1) % 11;
				if (textPage != oldPage) {
					scrollY2 = 36;
					markChain(codeA >> 16 & 0xffff, codeA & 0xffff);
				}
				break;
			} break;
		case 17:
			// On screen 136 only codeA 13 is handled, and the break leaves case 17, so the frame
			// ids below are never drawn there.
			if (currentScreen == 136) {
				switch (codeA) {
				case 13: 
					drawUnitList(codeA);
				} break;
			} switch (codeA) {
			// Two groups of element ids, drawn with style argument 5 or 6.
			case 519:
			case 529:
			case 548:
			case 554:
			case 573:
			case 605:
			case 611:
			drawHelpTable(codeA, 5);
				break;
			case 535:
			case 560:
			case 579:
			case 592:
			case 617:
			case 633:
				drawHelpTable(codeA, 6);
				break;
			case 1036:
				drawCursorText();
				break;
			} break;
		case 21:
		case 168:
				// codeB 0 stops all music. While the stack-top state is 1 and music is enabled,
				// track 170 is started only once, until handleState(5) clears actionLocked. codeC
				// 0 selects startTrack, any other value selects play.
				if (codeB == 0) {
					MidiPlayer.stopAll();
					break;
				} else if ((unitFlags[selectedIndex] & 0x7fffffff) == 1 && codeB == 170 && MidiPlayer.enabled) {
					if (actionLocked) break;
					actionLocked = true;
				} if (codeC == 0) 
					MidiPlayer.startTrack(codeB);
				else
					MidiPlayer.play(codeB);
			break;
		case 128:
			loadLevel(0x1a, false);
			requestRepaint();
			break;
		case 129:
			flags = 0;
			break;
		case 130:
			// For codeB below 12, one bit of flags is cleared or set. 0xffffffff - (1 <<
			// codeB) is a mask with only that bit off; codeB 3 gives 0xfffffff7.
			if (codeB < 12) {
				if (codeC == 0) {
					flags &= (0xffffffff - (1 << codeB));
					break;
				} else {
					flags |= (1 << codeB);
					break;
				}
			} else if (codeB == 12) {
				shotsPerTurn = codeC;
				break;
			} else if (codeB == 13) {
				titleTextId = (short) codeC;
				break;
			} else if (codeB == 14) {
				bodyTextId = (short) codeC;
				break;
			} else if (codeB == 15) {
				activeSide = (short) codeC;
				break;
			} else if (codeB == 16) {
				mapWidth2 = codeC;
				break;
			} else if (codeB == 17) {
				mapHeight2 = codeC;
				break;
			} else if (codeB == 18) {
				cellX = (codeC == 65535) ? nextRandom(11) : codeC;
				break;
			} else if (codeB == 19) {
				// The random range comes from handValues, which holds 31 ints per difficulty with
				// slot 3 at offset 3. difficulty (codeB 18) must therefore be set before this.
				playerIndex = (codeC == 65535) ? nextRandom(handValues[(cellX * 31) + 3]) : codeC;
				break;
			} else if (codeB == 20) {
				playerSide = (codeC == 65535) ? nextRandom(2) : codeC;
				// activePlayer is always the other side from playerSide.
				activePlayer = 1 - playerSide;
				break;
			} else if (codeB == 21) {
				altIndex = (codeC == 65535) ? nextRandom(2) :
						(codeC == 65533 || codeC == 65532) ? statValues[18] : codeC;
				awayColor = 1 - altIndex;
				break;
			} else if (codeB == 22) {
				playerPortrait = (codeC == 65533 || codeC == 65532) ? statValues[19] :
					(codeC == 65535) ? nextRandom(2) : codeC;
				break;
			} else if (codeB == 25) {
				awayPortrait = (codeC == 65533 || codeC == 65532) ? statValues[20] :
					(codeC == 65535) ? nextRandom(2) : codeC;
				break;
			} else if (codeB == 26) {
				currentSide2 = (codeC == 65535) ? nextRandom(2) : codeC;
				break;
			} else if (codeB == 27) {
				// The chained assignment zeroes both sides' counts.
				unitCountPerSide[0] = (byte) (unitCountPerSide[1] = 0);
				break;
			} else if (codeB == 28) {
				unitCountPerSide[0] = 0;
				break;
			} else if (codeB == 29) {
				unitCountPerSide[1] = 0;
				break;
			} else if (codeB == 30) {
				// Appends codeC to the side's row at the current count, then calls initEntity with
				// that same index (count minus 1 after the increment). codeB 30 does this for both
				// sides.
				tileRows[0][unitCountPerSide[0]++] = (byte) codeC;
				initEntity(0, unitCountPerSide[0] - 1);
				tileRows[1][unitCountPerSide[1]++] = (byte) codeC;
				initEntity(1, unitCountPerSide[1] - 1);
				break;
			} else if (codeB == 31) {
				tileRows[0][unitCountPerSide[0]++] = (byte) codeC;
				initEntity(0, unitCountPerSide[0] - 1);
				break;
			} else if (codeB == 32) {
				tileRows[1][unitCountPerSide[1]++] = (byte) codeC;
				initEntity(1, unitCountPerSide[1] - 1);
				break;
			} else if (codeB == 33) activeCellSide = (short) codeC;
			break;
		case 131:
			forceReload = false;
			// With 65533 the current levelNumber is re-entered, and flags is saved and
			// restored around enterLevel.
			int save = flags;
			int level = codeB;
			if (codeB == 65533) level = difficulty;
			enterLevel(level);
			if (codeB == 65533) flags = save;
			break;
		case 132:			
			// Resolves the level to load. 65535 gives statValues[11] minus nextRandom(4), clamped
			// to at least 1. 65533 prefers statValues[13] unless it is -1. 65534 uses
			// statValues[10], turning 19 into 18, unless statValues[13] is set. 65532 repeats
			// statValues[12], and 65531 loads the next level. useAlt is true only when
			// statValues[13] is used.
			boolean useAlt = false;
			if (codeB == 65535) {
				codeB = statValues[11] - nextRandom(4);
				if (codeB < 1) codeB = 1;
			} else if (codeB == 65533) {
				if (statValues[13] != -1) {
					codeB = statValues[13];
					useAlt = true;
				} else codeB = statValues[11];
			} else if (codeB == 65534) {
				if (statValues[13] == -1) {
					codeB = statValues[10];
					if (codeB == 19) codeB--;
				} else {
					codeB = statValues[13];
					useAlt = true;
				}
			} else if (codeB == 65532) codeB = statValues[12];
			else if (codeB == 65531) {
				codeB = difficulty + 1;
			}
			
			// Storing the choice here is what lets a later 65532 reload the same level.
			statValues[12] = codeB;
			loadLevel(codeB, useAlt);
			break;
		case 133:
			if (isStageValid() && difficulty != 0 && 
					(unitFlags[selectedIndex] & 0x7fffffff) == 3) {
				savedState = serializeSaveState();
				saveStatsRecord();				
			}
			break;
		case 134:
			gameThread = null;
			break;
		case 136:
			setTopBottomIds(codeB, codeC);
			markAllChains();
			break;
		case 138:
			if (activeSide >= 0) {
				requestStart();
				finishTurn(false);
			}
			break;
		case 139:
			setTopBottomIds(4352, -1);
			if (codeB == 1) {
		        int maxRow = -1;
		        // For each team, counts the units whose unitTable record (12 shorts per entry,
		        // field 6) equals 1, and keeps the larger count as maxRow.
		        for (int team = 0, count, unit; team < 2; team++) {
		            for (count = 0, unit = 0; unit < unitCountPerSide[team]; unit++) {
		                if (unitTable[entityTiles[team][unit][1] * 12 + 6] == 1) count++;
		               }
		            if (count > maxRow) maxRow = count;
		          }
		        int h = animations[1].getHeight();
		        panelHeight = 5 + h + 5 + ((h + 2) * (maxRow - 1)) + h + 5;
		        setProperty(codeA, 4, panelHeight);
		        setProperty(codeA, 2, (320 - panelHeight) >> 1);
			} else {
				turnSide = 1 - turnSide;
				markChain(codeA >> 16 & 0xffff, codeA & 0xffff); 
			}
			break;
		case 140:
	    int e2 = 0, d2 = 0, total2 = 0;
        // * 50 * 100 / 100 amounts to 50 points per counted bit. The total also adds all 27
        // bestScores.
        e2 = (bitCount(statValues[14]) * 50 * 100) / 100; 
        d2 = (countSelectedBits() * 50 * 100) / 100;
        int total = (e2 + d2);
        for (int i = 0; i < 27; i++) total += bestScores[i];
        showText((short) 3853, ""+total);
        showText((short) 3858, ""+e2);
        showText((short) 3861, ""+d2);
        showText((short) 3850, ""+statValues[17]);
        if (statValues[17] > 0) {
        drawMessage((short) 3849, (short) statValues[16]);
        } else showText((short) 3849, "                              ");
			break;
		case 141:
			if (bestScores[codeB] > 0) {
				showText((short) 3850, ""+bestScores[codeB]);
			} else showText((short) 3850, "0   ");
			break;
		case 163:
			requestRepaint();
			break;
		case 169:
			pendingIndex = codeB;
			break;
		case 170:
			setFocus((codeA >> 16 & 0xffff) << 16 | (MidiPlayer.enabled ? codeB : codeC));
			break;
		case 171:
			setFocus((codeA >> 16 & 0xffff) << 16 | (statValues[4] == 1 ? codeB : codeC));
			break;
		case 172:
			setFocus((codeA >> 16 & 0xffff) << 16 | (statValues[3] == 1 ? codeB : codeC));
			break;
		case 173:
			if (statValues[5] == 0) {
				setFocus((codeA >> 16 & 0xffff) << 16 | codeB);
			} else if (statValues[5] == 1) {
				setFocus((codeA >> 16 & 0xffff) << 16 | codeC);
			} break;
		case 177:
			setHidden((codeA >> 16 & 0xffff) << 16 | codeB, false);
			break;
		case 178:
			fillArray(winMenus[0], codeB, codeC);
			break;
		case 179:
			fillArray(winMenus[1], codeB, codeC);
			break;
		case 180:
			fillArray(loseMenus[0], codeB, codeC);
			break;
		case 181:
			fillArray(loseMenus[1], codeB, codeC);
			break;
		case 182:
			// The element is hidden when codeC is below statValues[10]. When statValues[10] is 1,
			// elements 353 and 354 are also always shown.
			setHidden((codeA >> 16 & 0xffff) << 16 | codeB, codeC < statValues[10]);
			if (statValues[10] == 1) {
				setHidden(353, false);
				setHidden(354, false);
			}
			break;
		case 183:
			// Column x is 10 + activeLevel * 31; activeLevel 2 gives 72.
			setProperty(codeA , 1, 0xa + activeLevel * 0x1f);
			switch (codeA) {
			// These labels evaluate to 543, 568, 587, 600, 625 and 641.
			case 539+4:
			case 565+3:
			case 581+6:
			case 597+3:
			case 621+4:
			case 644-3:
				setProperty(codeA, 8, activeLevel);
			}
			break;
		case 184:
			if (statValues[10] <= 1 && statValues[13] == -1) {
				pushMenu(codeB);
			} else pushMenu(codeC);
			break;
		case 185:
			if (statValues[7] == 0 && statValues[10] == 1 && statValues[13] == -1) {
				pushMenu(codeB);
			} else pushMenu(codeC);
			break;
		case 186:
			// Setting slot 17 also zeroes the 27 bestScores. The value is stored after truncation
			// to short, and awayColor is recomputed in case altIndex changed.
			if (codeB == 17) for (int i = 0; i < 27; i++) bestScores[i] = 0;
			statValues[codeB] = (short) codeC;
			checkStatSlot(codeB);
			awayColor = 1 - altIndex;
			break;
		case 187:
			loadStatsRecord();
			break;
		case 189:
		case 190:
                // Event 189 applies only when altIndex is 0 and 190 only when it is 1. Zeros
                // become 1 so that the menus handleState pushes from these values are never 0.
                if (altIndex == 0 && e == 189 || altIndex == 1 && e == 190) {
                    if (codeB == 0) codeB = 1;
                    if (codeC == 0) codeC = 1;
                    winMenu = codeB;
                    loseMenu = codeC;
                }
                break;
		case 191:
			dirty2 = true;
			break;
		case 192:
			finishTurn(false);
			break;
		case 193:
			if ((unitFlags[selectedIndex] & 0x7fffffff) == 3 &&
					!replayMode &&
					hintState == 0 &&
					phase == 0xffff) {
				finishTurn(false);
				loadLevel2(null);
				recordUnitEnd();
			} break;
		case 194:
			setHidden((codeA >> 16 & 0xffff) << 16 | codeB, (unitFlags[selectedIndex] & 0x7fffffff) == 3 &&
				!replayMode &&
				hintState == 0 &&
				phase == 0xffff && currentTile == -1);
			break;
		case 195:
			setHidden((codeA >> 16 & 0xffff) << 16 | codeB,
					activeSide >= 0 && currentTile != 43);
			break;
		case 196:
			if (currentSide2 == playerSide &&
				(unitFlags[selectedIndex] & 0x7fffffff) == 3) {
				finishTurn(false);
				chooseMove();
			} break;
		case 197:
			finishTurn(true);
			beginGame();
			break;
		case 198:
			if (isStageValid() && difficulty != 0 && (unitFlags[selectedIndex] & 0x7fffffff) == 3) {
				pushMenu(codeB);
			} else {
				pushMenu(codeC);
			}
			break;
		case 199:
			if (currentSide2 == playerSide &&
				(unitFlags[selectedIndex] & 0x7fffffff) == 10 &&
					canEnter(codeB)) {
				applyMode(codeB);
			} 
			break;
		case 200:
			// Centres the element on the cursor, clamped to the 240x320 screen. For example,
			// cursorX 230 with width 80 gives 190, which is clamped to 160.
			if (cachedUnit != null) {
				focusOnUnit(selectedSide, cachedUnit);
				setScreenOffset(cursorX, cursorY);
				int width = readProperty(codeA, 3);
				int x;
				if ((x = cursorX - width / 2) < 0) x = 0;
				if (x > (240 - width)) x = 240 - width;
				int height = readProperty(codeA, 4);
				int y;
				if ((y = cursorY - height / 2) < 0) y = 0;
				if (y > (320 - height)) y = 320 - height;
				setProperty(codeA, 1, x);
				setProperty(codeA, 2, y);
			}
			break;
		case 201:
			// (statValues[10] - 1) / 3 maps 7 to 2. It indexes the 7-entry barFrames, so
			// statValues[10] from 1 to 21 stays in range.
			activeLevel = (statValues[10] - 1) / 3;
			drawMessage((short) 3843, barFrames[activeLevel]);
			showText((short) 3845, ""+bitCount(statValues[14])+" "
					+new String(getTile(3863))+" "
					+"30");
			showText((short) 3847, ""+countSelectedBits()+" "
					+new String(getTile(3863))+" "
					+"18");
			showText((short) 3841, ""
					+new String(getTile(3864))+statValues[8]+" "
					+new String(getTile(3856))+statValues[9]);
			break;
		case 202:
			activeLevel = (statValues[10] - 1) / 3;
			drawMessage((short) 3843, barFrames[activeLevel]);
			setProperty(348, 8, activeLevel);
			break;
		case 203:
			if ((statValues[14] & (1 << codeB)) == 0) {
				setProperty(68, 8, 3);
			} else {
				setProperty(68, 8, 2);
			} break;
		case 204:
			hasMessage = ((statValues[15] & (1 << codeB)) != 0);
			setProperty(172, 8, hasMessage ? 2 : 3);
			break;
		case 205:
			byte[] s = getTile(6400);
			for (int i = 0; i < s.length; i++) {
			// Writes playerName over the first '*' in the array getTile returns, padding with
			// spaces up to 6 characters; longer names are written in full.
			if (s[i] == '*') {
				int h = 0;
				for (; h < playerName.length(); h++) {
					s[i++] = (byte) playerName.charAt(h);
				}
				for (; h < 6; h++) s[i++] = ' ';
				break;
			}}
			break;
		case 206:
			// Chooses frame 0 when the masked bits are below codeC, otherwise frame 1. With codeC
			// 4 the mask is 8, so frame 1 is chosen exactly when bit 3 of unlockBits is set.
			if ((unlockBits & (codeC << 1)) < codeC) 
				setFrame(codeB >> 16 & 0xffff, codeB, 0);
			else setFrame(codeB >> 16 & 0xffff, codeB, 1);
			break;
		case 210:
			setHidden(651, false);
			setProperty(652, 7, 2648);
			break;
		case 211:
			setProperty(77, 8, altIndex == 0 ? 0 : 1);

			setProperty(75, 8, altIndex == 0 ? 845 : 3395);
			setProperty(75, 7, altIndex == 0 ? 845 : 3395);
			setProperty(76, 8, altIndex == 0 ? 5 : 1280);
			setProperty(76, 7, altIndex == 0 ? 5 : 1280);
			break;
		case 212:
			setSlot(codeB, codeC);
			break;
		case 213:
			clearUnusedSlots();
			break;
		}
		return false;
	}

	/**
	 * Finds codeB among the first 32 rowBuffer entries and reuses or creates the Sprite in that
	 * slot. If it already shows frame codeC, nothing is done. Otherwise the old data is released,
	 * the chunk reloaded and the frame set, and System.gc is called to reclaim the dropped data.
	 */
	private static void setSlot(int codeB, int codeC) {
		int i = 0;
		for (; i < 32; i++) {
			if (rowBuffer[i] == codeB) break;
		}
		Sprite s;
		if ((s = elements[i]) == null) s = new Sprite();
		else if (s.palette == codeC) return;
		else s.releaseImages();
		s.load(readChunk(rowBuffer[i]), 0);
		s.buildImage(codeC, 0, -1, -1);
		s.palette = codeC;
		s.rawData = null;
		elements[i] = s;
		System.gc();
	}

	private static void requestRepaint() {
		hasPendingCheat = true;
	}

	private static void fillArray(int[] array, int codeB, int codeC) {
		// 0xffff fills every entry; any other codeB writes one index.
		if (codeB == 0xffff) {
			for (int i = 0; i < array.length; i++) {
				array[i] = codeC;
			}
		} else array[codeB] = codeC;
	}

	private static void drawCursorText() {
		// The clip is inset 3 px at the top and bottom. The text is centred at x 120 and at textY
		// plus half of textHeight, with anchor 3.
		graphics.setClip(0, textY + 3, 240, textHeight - 6);
		Sprite sprite;
		(sprite = animations[1]).palette = 0;
		sprite.drawText(graphics,
		getTile(spriteIds[textPage]), 120,
		textY + (textHeight >> 1), 3);
	}

	private static void initLayout(int code) {
		textY = sumOffsetY(code);
		textHeight = readProperty(code, 4);
	    textPage = 0;
	    scrollY2 = 36;
		byte[] text = null;
		// Starts at one line and adds one per newline across all 11 pages, then multiplies by line
		// height. For example, 20 newlines with height 12 and padding 2 gives 21 * 14 = 294.
		textTotalHeight = 1;
		for (int i = 0; i < 11; i++) {
			int b = (text = getTile(spriteIds[i])).length;
			while (--b >= 0) {
				if (text[b] == 10) textTotalHeight++;
			}
		}
		textTotalHeight = textTotalHeight * (animations[0].lineSpacing + animations[0].getHeight());
	}

/*
 * Runs unit placement and turn flow for a two-sided grid game drawn on a MIDP Canvas, with all
 * state held in static fields shared by every method. entityTiles holds one byte record per unit
 * and side: index 1 is the type, 2 and 3 the cell, 4 the direction and 5 a status (-5 waiting, -4
 * selected, positive once placed). unitTable gives 12 shorts per type, and offset 3 is the length
 * in cells. handleAction and handleStateEvent dispatch on codes 2 (input), 3 (render), 5 (setup)
 * and 4 (teardown). They place units through isPathClear, addRecord and rebuildVisible, and then
 * move the selection on.
 */
    static char[] digitBuffer;
    public static int viewOriginX;
    public static int viewOriginY;
    public static int frameWidth;
    public static short[] layoutTable;
    public static boolean soundEnabled;
    public static boolean paused;
    public static int tickCount;
    public static int timerValue;
    public static int waitFrames;
    public static boolean showGrid;
    public static int messageId;
    public static int[] queuedMessages;
    public static short[][] unitShapes;
    public static int[] readyCounts;
    public static Sprite hitSprite;
    public static int[] scoreValues;
    public static int turnCount;
    public static int pendingCount;
    public static int swapCount;
    public static int turnEndCount;
    public static int[][] gridValues;
    public static int stageIndex;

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
				hudDirty |= 0xffff;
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
						hudDirty |= 0xffff;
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
			nextHudDirty = hudDirty = 65535;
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
				s.rawData = null;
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
	 * of 0 or -1, or no placed unit before it, does nothing.
	 */
	private static void cancelMove()
	{
		int prev;
		if(highlightIndex <= 0 || (prev = findPrevReadyUnit(currentSide2, highlightIndex)) < 0)
			return;
		byte[][] units;
		byte[] unit;
		(unit = (units = entityTiles[currentSide2])[highlightIndex])[5] = -5;
		if(hideHover)
		{
			removeEntry(currentSide2);
			rebuildVisible(currentSide2);
		}
		highlightIndex = prev;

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
		while((prev = cur) >= 0)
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
		tileSprites[side][unit[1]].buildImage(playerIndex, 0, -1, -1);
		// Status -4 marks the unit as selected. pendingBytes refers to the same record, so later
		// edits to either are shared.
		unit[5] = -4;
		pendingBytes = unit;
		selectedCellMoves = getTile(unitTable[pendingBytes[1] * 12 + 0]);
		// 30 is bits 1 to 4, moved into the byte of selectedSide: bits 1 to 4 for side 0 and bits
		// 9 to 12 for side 1.
		hudDirty |= nextHudDirty |= 30 << (selectedSide << 3);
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
				tileSprites[side][unit[1]].addFrames(0, 0);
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
		hudDirty |= nextHudDirty |= 30 << (selectedSide << 3);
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
							selectUnit(unit);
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
			if(skipReplay) {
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
				selectUnit(mark);
			}
			canMoveHere = canReachCell(cursorX2, cursorY2);
			if(turnStarted) {
				if((flags & 8) != 0) {
					if(!replayMode) {
						// On the first pass without replayMode, it saves a snapshot of the state.
						// With replayMode, it copies the log, saves the current state, restores
						// the snapshot and replays the stored action kind from the copy.
						if(savedState == null) {
							savedState = serializeSaveState();
							stateBeforeReplay = null;
						}
					} else {
						if(savedState != null) {
							markViewDirty();
							pathLength = cardLengths[currentSide2];
							replayLog = new byte[pathLength];
							System.arraycopy(actionLog[currentSide2], 0, replayLog, 0, pathLength);
							stateBeforeReplay = serializeSaveState();
							deserializeSaveState(savedState);
							savedState = null;
							int msg = currentSide2 == 0 ? 39 : 40;
							queueAndFlush(msg, -1);
						}
						// the action kind is stored in the upper five bits of the log entry
						actionType = ((replayLog[cardLengths[currentSide2]] & 0xf8) >> 3) - 1;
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
				hudDirty |= nextHudDirty |= 6 << (currentSide2 << 3);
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

/*
 * Runs the targeting, damage and result-screen logic of a two-sided grid battle, all through
 * static state shared by the whole canvas. Each target finder (adjacent cells, a column sweep, a
 * short two-column sweep, a spiral around the aim point) resolves a cell to an opposing unit
 * record through selectTarget, and calls markPending when the unit's type has table slot 6 set to
 * 1. attackShip applies a hit to a unit's per-cell maps. Shots queued in fleet are animated by
 * updateAnimation, and finishRedraw writes their outcome into the opponent's cell grid.
 * handleState2 steps the end-of-game screen, while handleMode and advanceTurn pick the acting
 * ship.
 */
   static char[] hintBuffer;
   static int queuedState = -1;
   public static int viewOffset;
   public static int menuCursor;
   public static int itemCount;
   public static int secondaryIndex;
   public static int modeIndex;
   /**
    * Static initializers run in textual order and playerSide still holds its default 0 here, so
    * this starts at 0 and does not follow later changes to playerSide.
    */
   static int startSide = playerSide;
   public static int[] rowLengths;
   public static int activeCount;
   public static int boardWidth;
   public static int roundCount;
   public static int viewedMask;
   public static int visitedMask;
   public static byte[][][] shipLayouts;
   public static int moveCount;
   public static byte[] scratchBytes;
   public static int resultStep;
   public static int actorIndex;
   public static byte[][] textLines;

   /**
    * Probes left, right, up and down, plus the cell itself when actionType is 1, and returns the
    * first non-null result in that order. Every probe still calls selectTarget even after an
    * earlier one has found a unit.
    */
   private static byte[] findAdjacentShip(int x, int y) {
      byte[] ship = selectTarget(x - 1, y);
      byte[] ship2 = selectTarget(x + 1, y);
      if (ship == null) {
         ship = ship2;
      }

      ship2 = selectTarget(x, y - 1);
      if (ship == null) {
         ship = ship2;
      }

      ship2 = selectTarget(x, y + 1);
      if (ship == null) {
         ship = ship2;
      }

      if (actionType == 1) {
         ship2 = selectTarget(x, y);
         if (ship == null) {
            ship = ship2;
         }
      }

      return ship;
   }

   /**
    * Sweeps column x from the bottom row when activePlayer2 is 0 and from the top row otherwise,
    * toward the far edge, stopping at the first cell that yields a target or at a blocking unit.
    */
   private static byte[] findShipInColumn(int x) {
      byte[] ship = null;
      int start;
      int end;
      int step;
      if (currentSide2 == 0) {
         start = mapHeight2 - 1;
         end = -1;
         step = -1;
      } else {
         start = 0;
         end = mapHeight2;
         step = 1;
      }

      int targetY = -1;
      int y = start;

      while (y != end && ship == null) {
         byte[] targetUnit = findUnitAt(1 - currentSide2, x, y);
         // An opposing unit whose type has table slot 7 other than 1 ends the sweep, so cells
         // beyond it are never reached.
         if (targetUnit != null && unitTable[targetUnit[1] * 12 + 7] != 1) {
            break;
         }

         // Reads the acting side's view of the grid, laid out row-major with mapWidth2 cells per
         // row.
         int cellValue = cellStates2[currentSide2][y * mapWidth2 + x];
         if (cellValue == -1) {
            ship = selectTarget(x, y);
            if (ship != null) {
               targetY = y;
            }
         } else {
            // A cell with value 1 whose unit record still has live cells also ends the sweep.
            // Other values keep going.
            if (cellValue == 1 && targetUnit[5] > 0) {
               break;
            }
            ship = null;
         }

         y += step;
      }

      if (ship != null) {
         if (unitTable[ship[1] * 12 + 6] == 1) {
            markPending(14);
         }

         // The hit row is passed on through cursorY2 and moveYs[0] only when a target was found,
         // so a miss leaves both unchanged.
         cursorY2 = targetY;
         moveYs[0] = targetY;
      }

      return ship;
   }

   /**
    * Repeats a four-row sweep for column x and then column x + 1, and keeps the first column's
    * target when it has one. Example: side 0 with y = 5 gives end 4 and start 8, so rows 8, 7, 6
    * and 5 are checked, with start clamped to the grid edge.
    */
   private static byte[] findShipInRow(int x, int y) {
      byte[] result = null;

      // scans up to four rows in this column and the next one
      for (int offset = 0; offset < 2; ++offset) {
         byte[] ship = null;
         int end;
         int step;
         int start;
         if (currentSide2 == 0) {
            step = -1;
            end = y - 1;
            start = end + 4;
            if (start > mapHeight2 - 1) {
               start = mapHeight2 - 1;
            }
         } else {
            step = 1;
            end = y + 1;
            start = end - 4;
            if (start < 0) {
               start = 0;
            }
         }

         for (int row = start; row != end && ship == null; row += step) {
            byte[] targetUnit = findUnitAt(1 - currentSide2, x, row);
            // Unlike the column sweep, a blocking unit here only skips its cell instead of ending
            // the search.
            if (targetUnit == null || unitTable[targetUnit[1] * 12 + 7] == 1) {
               int cellValue = cellStates2[currentSide2][row * mapWidth2 + x];
               if (cellValue == -1) {
                  ship = selectTarget(x, row);
               } else if (cellValue != 1 || targetUnit[5] <= 0) {
                  ship = null;
               }
            }
         }

         if (result == null) {
            result = ship;
         }

         ++x;
      }

      if (result != null && unitTable[result[1] * 12 + 6] == 1) {
         markPending(13);
      }

      return result;
   }

   /**
    * Sets bit 0x10 on the flag byte of the hit cell of the targeted unit, choosing the cell with
    * countFlagged2, and raises abortRequested whenever a unit is found.
    */
   private static byte[] markShip(int x, int y) {
      byte[] ship = selectTarget(x, y);
      if (ship != null) {
         cellFlags[1 - currentSide2][ship[0]][indexOfCell(ship, x, y)] |= 0x10;
         abortRequested = true;
      }

      if (ship != null && unitTable[ship[1] * 12 + 6] == 1) {
         markPending(12);
      }

      return ship;
   }

   /**
    * Uses (x, y) when an opposing unit is there and canReachCell accepts it. Otherwise it tries up
    * to four neighbours, starting from the direction kept in searchDirs[dir] and advancing it mod
    * 4 after each failure, so the next call begins with the following direction.
    */
   private static byte[] findAlternateShip(int x, int y, int dir) {
      int tx = x;
      int ty = y;
      byte[] unit = findUnitAt(1 - currentSide2, tx, ty);
      if (unit == null || !canReachCell(tx, ty)) {
         // try the four neighbours, remembering the last direction per index
         for (int i = 0; i < 4; ++i) {
            tx = x + dirX[aimDirections[dir]];
            ty = y + dirY[aimDirections[dir]];
            if (tx > -1 && tx < mapWidth2 && ty > -1 && ty < mapHeight2 && (unit = findUnitAt(1 - currentSide2, tx, ty)) != null && canReachCell(tx, ty)) {
               break;
            }

            aimDirections[dir]++;
            if (aimDirections[dir] >= 4) {
               aimDirections[dir] = 0;
            }
         }
      }

      // With no unit found, falls back to the original cell before calling selectTarget.
      if (unit == null) {
         tx = x;
         ty = y;
      }

      unit = selectTarget(tx, ty);
      if (unit != null && unitTable[unit[1] * 12 + 6] == 1) {
         markPending(16);
      }

      return unit;
   }

   /**
    * Hands the turn to the other side, adds 3 to skipCounter and returns null so the caller treats
    * the action as having no target.
    */
   private static byte[] skipTurn() {
      nextSide = 1 - currentSide2;
      coinCount += 3;
      markPending(17);
      return null;
   }

   /**
    * Nine spiral steps cover the aim cell and its eight neighbours. A unit of type 7 queues
    * pending id 10 in addition to 15.
    */
   private static byte[] findLiveShipAt(int x, int y) {
      byte[] ship = scanForShip(x, y, 9, true);
      if (ship != null && unitTable[ship[1] * 12 + 6] == 1) {
         markPending(15);
         if (ship[1] == 7) {
            markPending(10);
         }
      }

      return ship;
   }

   // walks a spiral around the start cell
   private static byte[] scanForShip(int x, int y, int rangeX, boolean returnShip) {
      byte[] result = null;
      int targetx = x;
      int targety = y;
      int curDir = rotation;
      int seg = 2;
      int ptsUsed = 1;
      int i = 0;

      for (int stepIndex = 0; stepIndex < rangeX; ++stepIndex) {
         if (targetx > -1 && targetx < mapWidth2 && targety > -1 && targety < mapHeight2 && canReachCell(targetx, targety)) {
            if (returnShip) {
               result = selectTarget(targetx, targety);
            } else {
               result = new byte[2];
               result[0] = (byte) targetx;
               result[1] = (byte) targety;
            }

            if (result != null) {
               return result;
            }
         }

         // seg counts the cells left in the current run. When it reaches zero the direction turns,
         // and i makes the run length grow only on every second turn.
         --seg;
         if (seg <= 0) {
            ++i;
            if (i > 1) {
               ++ptsUsed;
               i = 0;
            }

            seg = ptsUsed;
            ++curDir;
            if (curDir >= 4) {
               curDir = 0;
            }
         }

         targetx += dirX[curDir];
         targety += dirY[curDir];
      }

      return result;
   }

   /**
    * Applies one hit from side pid to cell index cell of the unit record to. That unit's per-cell
    * maps live under the opposing side, 1 - pid.
    */
   private static void attackShip(int pid, byte[] from, byte[] to, int cell, int armorCode) {
      short cellCount = unitTable[to[1] * 12 + 3];

      for (int i = 0; i < cellCount; ++i) {
         // The low three bits of every cell's flag byte are lowered by one when they hold 2 or 3,
         // so a value of 3 becomes 2 and a value of 2 becomes 1, while 0, 1 and 4 to 7 are left
         // alone.
         int armor = cellFlags[1 - pid][to[0]][i] & 7;
         if (armor > 1 && armor < 4) {
            cellFlags[1 - pid][to[0]][i] = (byte) (cellFlags[1 - pid][to[0]][i] & ~7 | armor - 1);
         }
      }

      // Each hit takes 100 from the cell and clamps at zero, so 150 becomes 50 and 80 becomes 0.
      entityValues[1 - pid][to[0]][cell] -= 100;
      if (entityValues[1 - pid][to[0]][cell] < 0) {
         entityValues[1 - pid][to[0]][cell] = 0;
      }

      // to[5] is recounted from the cell map rather than decremented, so it always matches the
      // number of cells above zero.
      to[5] = (byte) countActiveCells(1 - pid, to);
      if ((flags & 256) != 0) {
         // While flag bit 256 is set, the defending side gains one hpValues point per hit, capped
         // at 6.
         hpValues[1 - pid]++;
         if (hpValues[1 - pid] > 6) {
            hpValues[1 - pid] = 6;
         }
      }

      if (from != null && actionType == -1 && (flags & 256) != 0) {
         hpValues[pid] += 2;
         if (hpValues[pid] > 6) {
            hpValues[pid] = 6;
         }
      }

      if (unitTable[to[1] * 12 + 6] == 1 && to[5] <= 0) {
         cardOffsets[1 - pid]--;
         lastShip = to;
         if (from != null && actionType == -1 && (flags & 256) != 0) {
            hpValues[pid] += 0;
            if (hpValues[pid] > 6) {
               hpValues[pid] = 6;
            }
         }
      }

      // armorCode replaces the low three bits only on a cell that this hit reduced to zero.
      if (entityValues[1 - pid][to[0]][cell] == 0) {
         cellFlags[1 - pid][to[0]][cell] = (byte) (cellFlags[1 - pid][to[0]][cell] & ~7 | armorCode);
      }

      // A unit left with no live cells is marked with -2 and bit 8 in to[8], and needsRedraw2 is
      // raised. The -2 keeps later checks for to[5] > 0 false.
      if (to[5] == 0) {
         to[5] = -2;
         needsRedraw2 = true;
         to[8] |= 8;
      }
   }

   /**
    * Counts the cells above zero among the first unitTable[type*12 + 3] entries of the unit's cell
    * map for side pid.
    */
   private static int countActiveCells(int pid, byte[] unit) {
      byte[] row = entityValues[pid][unit[0]];
      int len = unitTable[unit[1] * 12 + 3];
      int count = 0;

      for (int i = 0; i < len; ++i) {
         if (row[i] > 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Spawns 10 particles at the cursor, 16 pixels right of cursorX. Positions are shifted left by
    * 8, so they are in units of 1/256 pixel, and the random velocity spread is centred on zero.
    */
   private static void showHitEffect(int tx, int ty) {
      setSpriteOffset(strikeSide, tx, ty);
      int count = 10;

      for (int i = 0; i < count; ++i) {
         addParticle(cursorX + 16 << 8, cursorY << 8, 0, nextRandomAlt(1536) - 768, nextRandomAlt(1536) - 768, nextRandomAlt(1280) + 1280, 30, 4, 0, -1, 192);
      }
   }

   /**
    * Same as the hit effect, but with a velocity spread a third as wide and variant 1 instead of
    * 0.
    */
   private static void showMissEffect(int tx, int ty) {
      setSpriteOffset(strikeSide, tx, ty);
      int count = 10;

      for (int i = 0; i < count; ++i) {
         addParticle(cursorX + 16 << 8, cursorY << 8, 0, nextRandomAlt(512) - 256, nextRandomAlt(512) - 256, nextRandomAlt(1280) + 1280, 30, 4, 1, -1, 192);
      }
   }

   /**
    * Spawns 40 particles on viewSide's explosion, each given a variant picked from 4 upward by
    * nextRandomAlt(3).
    */
   private static void showSpecialEffect(int tx, int ty) {
      setSpriteOffset(selectedSide, tx, ty);
      int count = 40;

      for (int i = 0; i < count; ++i) {
         addParticle(cursorX + 16 << 8, cursorY << 8, 0, nextRandomAlt(1536) - 768, nextRandomAlt(1536) - 768, nextRandomAlt(1280) + 1280, 30, 4, 4 + nextRandomAlt(3), -1, 192);
      }
   }

   /**
    * Writes a shot's result into the opponent's grid at entity (x, y). Kind 0 stores 25 when the
    * shooter's own unit there has table slot 6 set to 1 and 1 otherwise, while kinds 1 and 2 store
    * 24.
    */
   private static void updateCellState(int pid, byte[] entity) {
      int other = 1 - pid;
      if (entity[1] == 0) {
         byte[] unit = findUnitAt(pid, entity[2], entity[3]);
         byte[] grid = cellStates2[other];
         int index = entity[3] * mapWidth2 + entity[2];
         byte state;
         if (unit != null && unitTable[unit[1] * 12 + 6] == 1) {
            state = 25;
         } else {
            state = 1;
         }

         grid[index] = state;
      } else if (entity[1] == 1 || entity[1] == 2) {
         cellStates2[other][entity[3] * mapWidth2 + entity[2]] = 24;
      }
   }

   /**
    * Staggers the queued shots: entry i starts its counter at -(2i + 1), so entries 0, 1 and 2
    * start at -1, -3 and -5 and reach zero two frames apart.
    */
   private static void setPlayerTurn(int pid) {
      strikeSide = pid;

      for (int i = 0; i < fleetSize; ++i) {
         byte[] entry = fleet[i];
         entry[5] = -6;
         entry[4] = (byte) (-(i << 1) - 1);
         // Once any entry has kind 0, hasUnreadyShip stays true and switches on the screen shake
         // in updateAnimation.
         hasUnreadyShip = hasUnreadyShip || entry[1] == 0;
      }

      beginRedraw();
   }

   private static boolean hasFleetEntry(int tileX, int tileY) {
      for (int i = 0; i < fleetSize; ++i) {
         if (fleet[i][2] == tileX && fleet[i][3] == tileY) {
            return true;
         }
      }

      return false;
   }

   /**
    * fleetSize is post-incremented with no bound check, so the fleet array must have a slot for
    * every shot queued before finishRedraw resets the count. Kind 0 entries are not passed to
    * addRecord.
    */
   private static void addFleetEntry(int side, int type, int tileX, int tileY) {
      byte[] entry = fleet[fleetSize++];
      entry[1] = (byte) type;
      entry[2] = (byte) tileX;
      entry[3] = (byte) tileY;
      if (type != 0) {
         addRecord(side, entry);
      }
   }

   private static void beginRedraw() {
      hasUnitList = true;
      rebuildVisible(strikeSide);
   }

   /**
    * Applies any entry whose grid update updateAnimation has not yet made, calls removeEntry once
    * for each entry of kind 1 to 3, then empties the queue.
    */
   private static void finishRedraw() {
      for (int i = 0; i < fleetSize; ++i) {
         byte[] entry = fleet[i];
         byte type = entry[1];
         if ((type & 3) != 0) {
            removeEntry(strikeSide);
         }

         if ((type & 4) == 0) {
            updateCellState(strikeSide, entry);
            entry[1] |= 4;
         }
      }

      fleetSize = 0;
      rebuildVisible(strikeSide);
      hasUnitList = false;
   }

   /**
    * Advances every queued shot by one frame each call while hasUnitList is set. An entry plays
    * its effect on the frame its counter reaches 0 and updates the grid once its counter reaches
    * the last frame of unitList[kind].
    */
   private static void updateAnimation() {
      if (!hasUnitList) {
         return;
      }
      byte maxCount = 30;

      for (int i = 0; i < fleetSize; ++i) {
         byte[] entry = fleet[i];
         byte count = entry[4];
         byte type = entry[1];
         if (count == 0) {
            switch (type & 3) {
               case 0:
                  showHitEffect(entry[2], entry[3]);
                  break;
               case 1:
                  showMissEffect(entry[2], entry[3]);
                  break;
               default:
                  break;
            }
         }

         // Bit 4 guarantees that each entry writes to the grid only once, here or in finishRedraw.
         if ((type & 4) == 0 && count >= unitList[type].getFrameCount(0) - 1) {
            updateCellState(strikeSide, entry);
            entry[1] |= 4;
         }

         entry[4]++;
      }

      // Entry 0 starts first, so the sequence ends 30 frames after it began even if later entries
      // are still behind. fleet[0] is read before the size check, so the fleet array must hold at
      // least one entry.
      byte first = fleet[0][4];
      if (first >= maxCount || fleetSize == 0) {
         finishRedraw();
         hasUnreadyShip = false;
         lastRandom = 0;
      }

      if (hasUnreadyShip) {
         // screen shake that fades out over the animation
         int amplitude = (maxCount - first) * 3 / maxCount;
         lastRandom = sinDeg(first * 180 + 90) * amplitude >> 14;
         cursorX3 = 0;
      }
   }

   /**
    * Event 2 advances the result screen one step per tick through resultStep 0 to 4, and event 3
    * only renders.
    */
   private static void handleState2(int eid) {
      if (eid == 2) {
         tick();
         switch (resultStep) {
            case 0:
               for (int i = 0; i < unitCountPerSide[activePlayer]; ++i) {
                  // (stateTicks & 4) is either 0 or 4, so the active units switch on and off every
                  // 4 ticks until step 0 ends after tick 14.
                  if ((levelCount & 4) < 2) {
                     markActiveUnits(activePlayer);
                  } else {
                     clearActiveUnits(activePlayer);
                  }
               }

               if (levelCount > 14) {
                  markActiveUnits(activePlayer);
                  resultStep = 1;
                  recordCommand(24);
               }
               break;
            case 1:
               queueAndFlush(64, activeCellSide == playerSide ? 171 : 169);
               // achievementBits and statValues[14] are saved here and restored in step 2, so
               // checkAchievements(false) and then checkAchievements(true) leave both unchanged.
               moveCount2 = achievementBits;
               moveCount = statValues[14];
               checkAchievements(false);
               resultStep = 2;
               break;
            case 2:
               achievementBits = moveCount2;
               statValues[14] = moveCount;
               checkAchievements(true);
               sendPendingAck();
               int shots = cardLengths[playerSide];
               showText((short) 6657, "" + shots);
               showText((short) 6669, "" + countFlagged(playerSide, shots));
               showText((short) 6671, "" + countMarked(playerSide, shots));
               showText((short) 6663, "" + (countPlayable(activePlayer) - cardOffsets[activePlayer]));
               showText((short) 6665, "" + (countPlayable(playerSide) - cardOffsets[playerSide]));
               // The accuracy percentage is the flagged cells per shot: 12 flagged out of 30 shots
               // gives 40. With no shots it is 0 rather than a division by zero.
               int score = shots > 0 ? countFlagged(playerSide, shots) * 100 / shots : 0;
               showText((short) 6659, "" + score);
               showText((short) 6661, "" + turnCounts[playerSide]);
               showText((short) 6667, "" + countBits(achievementBits));
               // The integer divisions round the product down to a multiple of 100. With a ratio
               // of 80: 40 * 80 = 3200, / 10 = 320, / 100 = 3, * 100 = 300.
               score = score * computeRatio(playerSide, 100) / 10 / 100 * 100;
               if (score > bestScores[difficulty]) {
                  bestScores[difficulty] = score;
               }

               int tab = 7;

               // Walks the thresholds from the highest down. A score of 350 fails 700, 600, 500
               // and 400, then stops at 300 with tab 3, whose rank text id sits at index 7.
               while (tab >= 0 && score < scoreThresholds[tab << 1]) {
                  --tab;
               }

               drawMessage((short) 6673, scoreThresholds[(tab << 1) + 1]);
               if (isStageValid()) {
                  if (activeCellSide == playerSide && score >= statValues[17]) {
                     statValues[16] = headingTextId;
                     statValues[17] = score;
                  }

                  if ((flags & 2048) != 0 && activeCellSide == playerSide) {
                     int unlocked = difficulty;
                     // The unlocked difficulty is the next one, capped at 18.
                     if (unlocked < 18) {
                        ++unlocked;
                     }

                     if (difficulty + 1 > statValues[10]) {
                        // The check uses the old statValues[10], so an extra event is queued when
                        // the previous best was a multiple of 3.
                        if (statValues[10] % 3 == 0) {
                           queueAndFlush(35, -1);
                        }

                        statValues[10] = difficulty + 1;
                     }

                     if (unlocked > statValues[11]) {
                        statValues[11] = unlocked;
                     }
                  }

                  // Example: statValues[10] = 7 gives level 2, which selects barFrames[2].
                  activeLevel = (statValues[10] - 1) / 3;
                  drawMessage((short) 9992, barFrames[activeLevel]);
               }

               resultStep = 3;
               break;
            case 3:
               // Step 3 waits until every pending item has been processed before leaving for the
               // menu.
               if (pendingFlags == 0) {
                  resultStep = 4;
               }
               break;
            case 4:
               dirty2 = false;
               loadChunkTable(4);
               pushMenu(74);
               break;
            default:
               break;
         }
      } else if (eid == 3) {
         renderFrame();
      }
   }

   private static int countBits(int mask) {
      int count = 0;

      // Each rest &= rest - 1 clears the lowest set bit, so the loop runs once per set bit: 0b1011
      // gives 3.
      for (int rest = mask; rest != 0; rest &= rest - 1) {
         ++count;
      }

      return count;
   }

   private static int countSelectedBits() {
      int count = 0;

      for (int rest = statValues[15]; rest != 0; rest &= rest - 1) {
         ++count;
      }

      return count;
   }

   /**
    * Records side as the winner. When flag bit 2 is clear and the winner is playerSide, the
    * blinking step is skipped and statValues[8] is counted. Every other case starts at the
    * blinking step and counts statValues[9] unless bit 2 is set.
    */
   private static void switchTurn(int side) {
      activeCellSide = side;
      pushState(9);
      boolean skipStats = (flags & 2) != 0;
      if ((flags & 2) == 0 && 1 - side != playerSide) {
         resultStep = 1;
         if (!skipStats) {
            statValues[8]++;
         }
      } else {
         resultStep = 0;
         recordUnitEnd();
         if (!skipStats) {
            statValues[9]++;
         }
      }

      recordCommand(12);
   }

   private static void drawMessage(short dst, short src) {
      copyBytes(getTile(src), getTile(dst));
   }

   private static void showText(short tile, String txt) {
      if (txt == null) {
         txt = "";
      }

      copyBytes(txt.getBytes(), getTile(tile));
   }

   // copies and pads the rest of the target with zeros
   private static void copyBytes(byte[] from, byte[] to) {
      for (int i = 0; i < to.length; ++i) {
         to[i] = i < from.length ? from[i] : 0;
      }
   }

   /**
    * State 2 updates the choice, manually in turn mode 0 and automatically after 12 ticks in mode
    * 1. State 3 renders, state 5 sets up the choice on entry and state 4 clears animIndex.
    */
   private static void handleMode(int state) {
      if (state == 2) {
         switch (getTurnMode()) {
            case 0:
               advanceTurn();
               break;
            case 1:
               if (levelCount >= 12) {
                  chooseDirection();
               }
               break;
            default:
               break;
         }
      } else if (state == 3) {
         renderFrame();
      } else if (state == 5) {
         setGameState(3);
         cachedUnit = pickAliveShip(currentSide2);
         if (getTurnMode() == 0) {
            selectUnit(cachedUnit);
            highlightTimer = 2;
         }

         // Marks the acting side as seen: side 0 sets bit 0 and side 1 sets bit 8, in both masks.
         viewedMask |= visitedMask |= 1 << (currentSide2 << 3);
      } else if (state == 4) {
         animIndex = -1;
      }
   }

   /**
    * Returns the first unit with live cells, bit 2 clear in [8] and table slot 6 equal to 1. When
    * none qualifies it calls resetUnitFlags and searches again, so the recursion ends only once
    * that call leaves a qualifying unit.
    */
   private static byte[] pickAliveShip(int side) {
      byte count = unitCountPerSide[side];

      for (int i = 0; i < count; ++i) {
         byte[] ship = entityTiles[side][i];
         if (ship[5] > 0 && (ship[8] & 2) == 0 && unitTable[ship[1] * 12 + 6] == 1) {
            return ship;
         }
      }

      resetUnitFlags(side);
      return pickAliveShip(side);
   }

   private static void beginStage() {
      pushState(10);
   }

   /**
    * Turn mode 0 passes 1 to applyMode and mode 1 passes 0. Any other mode does nothing.
    */
   private static void chooseDirection() {
      int turnDir;
      switch (getTurnMode()) {
         case 0:
            turnDir = 1;
            break;
         case 1:
            turnDir = 0;
            break;
         default:
            return;
      }

      applyMode(turnDir);
   }

   /**
    * While a key is held, one key group steps to the next ship and another steps back. Holding
    * neither keeps the current ship unless it no longer qualifies.
    */
   private static void advanceTurn() {
      if (isAnyKeyDown()) {
         int shipIdx = 0;
         if (isKeyDown(4352)) {
            shipIdx = 1;
         } else if (isKeyDown(1028)) {
            shipIdx = -1;
         }

         // cycle to the next ship that is still afloat and selectable
         do {
            // Adding the unit count keeps the index non-negative when stepping back: with 5 units,
            // 0 - 1 + 5 gives 4. The loop relies on at least one qualifying ship existing for this
            // side.
            int index = (cachedUnit[0] + shipIdx + unitCountPerSide[currentSide2]) % unitCountPerSide[currentSide2];
            cachedUnit = entityTiles[currentSide2][index];
         } while (cachedUnit[5] <= 0 || (cachedUnit[8] & 2) != 0 || unitTable[cachedUnit[1] * 12 + 6] != 1);

         selectUnit(cachedUnit);
         highlightTimer = 2;
         // In phase 10 only a ship of type 0 can be confirmed, and the back action is unavailable.
         if (isKeyDown(393248) && (phase != 10 || cachedUnit[1] == 0)) {
            MidiPlayer.startTrack(160);
            chooseDirection();
         } else if (isKeyDown(1) && phase != 10) {
            MidiPlayer.startTrack(159);
            popState();
            if (selectedSide == currentSide2) {
               recordUnitEnd();
            }
         }

         viewedMask |= visitedMask |= 1 << (currentSide2 << 3);
      }

      // highlightTimer is reset to 2 on every key frame and drops to 1 in the same call, so the
      // hint appears on the first frame after the keys are released.
      if (--highlightTimer == 0 && phase != 10) {
         beginSequence(unitTable[cachedUnit[1] * 12 + 2]);
      }

      // The camera follows the selected ship only when the viewed side is the one choosing,
      // stepping toward a cursor position clamped to that side's view.
      if (selectedSide == currentSide2) {
         focusOnUnit(selectedSide, cachedUnit);
         stepCameraToward(1, 4, clampCameraX(selectedSide, cursorX), clampCameraY(selectedSide, cursorY));
      }
   }

/*
 * Holds the shared state of a game canvas together with key-mask input, integer maths helpers,
 * loading of packed .bar resource archives and a timed overlay transition. loadInfoTable must run
 * first: it builds the tables that map every global chunk number to a data file and a position
 * inside it. readChunk and openChunkStream then serve a chunk from the in-memory cache or by
 * streaming the file. loadBlock caches a whole file, builds mapData from it and frees the cache.
 * updateStep2 drives the transition through step 5 (setup), 2 (update), 3 (draw) and 4 (teardown).
 */
    public static int cursorY3;

    /**
     * Types 0 and 2 always pass, type 1 passes only while hpValues[currentSide2] is 6, and any
     * other type fails.
     */
    private static boolean canEnter(int type) {
        switch (type) {
        case 0:
            return true;

        case 1:
            if (hpValues[currentSide2] == 6) {
                return true;
            }
            break;

        case 2:
            return true;
        }
        return false;
    }

    /**
     * Mode 1 calls loadLevel2 first, so the flag bit is set on the unit it reloads; any mode other
     * than 0 or 1 only applies the flag.
     */
    private static void applyMode(int mode) {
        switch (mode) {
        case 0:
            refreshView();
            break;

        case 1:
            reloadView();
            break;
        }
        if ((flags & 0x200) != 0) {
            cachedUnit[8] |= 2;
        }
    }

    private static void refreshView() {
        popState();
        if (selectedSide == currentSide2) {
            recordUnitEnd();
        }
    }

    private static void loadLevel2(byte[] unit) {
        clearMarkers();
        // A non-zero shotsPerTurn overrides the per-side value from cardOffsets, and both counters start
        // equal.
        commanderLevel = availableMoves = ((shotsPerTurn == 0) ? cardOffsets[currentSide2] : shotsPerTurn);
        cachedUnit = unit;
        if (unit == null) {
            actionType = -1;
        } else {
            // unitTable holds 12 shorts per unit type and column 5 is the action type; for example
            // a unit with type byte 3 reads unitTable[41].
            actionType = unitTable[cachedUnit[1] * 12 + 5];
            switch (actionType) {
            case 0:
                availableMoves = commanderLevel = 3;
                break;

            case 6:
                availableMoves = commanderLevel = 2;
                break;
            }
        }
        // recenter the cursor when it lies outside the map
        if (!isInsideBoard(cursorX2, cursorY2)) {
            // For a 9 by 7 map this gives (4, 3), and action type 4 shifts it to (3, 1).
            cursorX2 = mapWidth2 >> 1;
            cursorY2 = mapHeight2 >> 1;
            if (actionType == 4) {
                cursorX2--;
                cursorY2 -= 2;
            }
        }
    }

    private static void reloadView() {
        loadLevel2(cachedUnit);
        popState();
        if (selectedSide == currentSide2) {
            recordUnitEnd();
        }
    }

    private static void updateStep2(int step) {
        if (step == 2) {
            // The key mask skips the animation by going straight to phase 4, which moves on to
            // closing.
            if (isKeyDown(393248)) {
                cursorY3 = 4;
            }
            // Phase 1 opens to above 109 and moves to phase 3, which opens to 160 and moves to 5.
            // Phase 5 plays the sprite animation and moves to 4, phase 4 moves to 2, and phase 2
            // closes to 29 and then pops the state. Starting from 0, phase 1 takes 8 ticks (120 >
            // 109).
            switch (cursorY3) {
            case 1:
                frameTimer += 15;
                if (frameTimer > 109) {
                    cursorY3 = 3;
                }
                break;

            case 2:
                if (frameTimer > 29) {
                    if ((frameTimer -= 15) < 29) {
                        frameTimer = 29;
                    }
                    break;
                }
                popState();
                break;

            case 3:
                if (frameTimer < 160) {
                    if ((frameTimer += 15) > 160) {
                        frameTimer = 160;
                    }
                    break;
                }
                cursorY3 = 5;
                break;

            case 4:
                cursorY3 = 2;
                break;

            case 5:
                // Side selection: altIndex when boardWidth equals playerSide, otherwise awayColor.
                int spriteIndex = entryIndices[maxRound * 17 + 15 + ((boardWidth == playerSide) ? altIndex : awayColor)] - spriteBase;
                int frameBase = entryIndices[maxRound * 17 + 0 + ((boardWidth == playerSide) ? altIndex : awayColor)];
                int frameCount = bulletSprites[spriteIndex].getFrameCount(frameBase);
                animFrame++;
                if (animFrame >= frameCount) {
                    cursorY3 = 4;
                }
                break;
            }
        } else if (step == 3) {
            switch (cursorY3) {
            case 1:
            case 2:
            case 3:
            case 4:
                renderWorld();
                break;

            case 5:
                drawCount = 0;
                break;
            }
            clipFull();
            int[] exits = new int[4];
            int n = 0;
            int n2 = 0;
            int n3 = 0;
            for (int j = 0; j < 4; j++) {
                exits[j] = entryIndices[maxRound * 17 + 2 + (playerIndex << 2) + j];
            }
            // If exits[1] is -1, both inner colours become a blend of exits[3] and exits[0];
            // otherwise exits[2] and exits[1] are used directly.
            if (exits[0] != -1 && frameTimer > 109) {
                int n4;
                int n5;
                if (exits[1] == -1) {
                    n5 = (n4 = blendColor(exits[3], exits[0]));
                } else {
                    n4 = exits[2];
                    n5 = exits[1];
                }
                int n6 = entryIndices[maxRound * 17 + 14];
                drawGradientBar(graphics, 0, 109, 240, frameTimer - 109 + n6, exits[3], n4, 1);
                drawGradientBar(graphics, 0, 201 - (frameTimer - 109) + n6, 240, frameTimer - 109 + -n6, n5, exits[0], 1);
            }
            switch (cursorY3) {
            case 5:
                if (animFrame != -1) {
                    n3 = entryIndices[maxRound * 17 + 15 + ((boardWidth == playerSide) ? altIndex : awayColor)] - spriteBase;
                    n2 = entryIndices[maxRound * 17 + 0 + ((boardWidth == playerSide) ? altIndex : awayColor)];
                    // The animation is clipped to the 102-pixel strip that starts at y 109.
                    graphics.setClip(0, 109, 240, 102);
                    bulletSprites[n3].drawAnimFrame(graphics, n2, animFrame, 0, 109, 0, 0, 0);
                }
                break;
            }
            clipFull();
            graphics.setColor(0);
            // The two black bands grow from height 0 at frameTimer 29 to 80 at 109, covering 29 to
            // 109 and 201 to 281.
            int n7 = (frameTimer > 109) ? 109 : frameTimer;
            graphics.fillRect(0, 29, 240, n7 - 29);
            graphics.fillRect(0, 281 - (n7 - 29), 240, n7 - 29);
            updateHud();
        } else if (step == 5) {
            level = savedValues[selectedIndex];
            // The three reads advance level past the record, so it is reset to the record start at
            // the end of this step.
            boardWidth = (byte) readUnsignedByte2(buffer, level++);
            animTick = (byte) readUnsignedByte2(buffer, level++);
            maxRound = (byte) readUnsignedByte2(buffer, level++);
            byte b = entityTiles[boardWidth][animTick][1];
            switch (maxRound) {
            case 0:
                // A round byte of 0 is replaced by 3 plus the entity tile byte; for example tile
                // byte 2 gives round 5.
                maxRound = (byte) (3 + b);
                break;
            }
            int spriteIndex2 = entryIndices[maxRound * 17 + 15 + ((boardWidth == playerSide) ? altIndex : awayColor)] - spriteBase;
            if (bulletSprites[spriteIndex2] != null) {
                int frameBase2 = entryIndices[maxRound * 17 + 0 + ((boardWidth == playerSide) ? altIndex : awayColor)];
                int index = playerIndex;
                // For these tile kinds the animation always uses direction 0 instead of the
                // player's index.
                if (b == 7 || b == 6 || b == 4 || b == 3) {
                    index = 0;
                }
                bulletSprites[spriteIndex2].addFrames(index, frameBase2);
                bulletSprites[spriteIndex2].palette = index;
            }
            cursorY3 = 1;
            setGameState(2);
            level = savedValues[selectedIndex];
        } else if (step == 4) {
            int spriteIndex3 = entryIndices[maxRound * 17 + 15 + ((boardWidth == playerSide) ? altIndex : awayColor)] - spriteBase;
            bulletSprites[spriteIndex3].releaseImages();
            // The value -1 stops step 3 from drawing the sprite, and phase 5 increments it to
            // frame 0 on its first tick.
            animFrame = -1;
            frameTimer = 0;
            System.gc();
        }
    }

    /**
     * Writes a three-byte record at level and leaves level just past it.
     */
    private static void writeRecord(int type, byte[] data, int value) {
        buffer[level++] = (byte) type;
        buffer[level++] = data[0];
        buffer[level++] = (byte) value;
    }

    private static void showMainMenu() {
        pushState(11);
    }

    protected final void keyPressed(int keyCode) {
        int n;
        // A press sets the key in both the held mask and the press mask.
        eventCounter |= (n = keyToMask(keyCode));
        count |= n;
    }

    protected final void keyReleased(int keyCode) {
        int n;
        keysReleased |= (n = keyToMask(keyCode));
        // A release clears only the held bit; the press bit stays set until clearKeys.
        count &= ~n;
    }

    private static boolean isAnyKeyDown() {
        // Tests cursor, not the held mask count.
        if (cursor != 0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyDown(int mask) {
        if ((cursor & mask) != 0) {
            return true;
        }
        return false;
    }

    private static void clearKeys() {
        cursor = 0;
        count = 0;
        eventCounter = 0;
        keysReleased = 0;
    }

    private int keyToMask(int n) {
        int n2;
        // Digit keys 0 to 9 map to bits 0 to 9, and fixed negative codes and the star and hash
        // keys get their own bits. Any other code goes through getGameAction, where UP, LEFT,
        // DOWN, RIGHT and FIRE reuse the same bits as their fixed codes.
        if (n >= 48 && n <= 57) {
            n2 = 1 << n - 48;
        } else if (n == -1) {
            n2 = 1024;
        } else if (n == -3) {
            n2 = 2048;
        } else if (n == -2) {
            n2 = 4096;
        } else if (n == -4) {
            n2 = 8192;
        } else if (n == -5) {
            n2 = 262144;
        } else if (n == 42) {
            n2 = 32768;
        } else if (n == 35) {
            n2 = 16384;
        } else if (n == -6) {
            n2 = 131072;
        } else if (n == -7) {
            n2 = 65536;
        } else if (n == 6) {
            n2 = 131072;
        } else if (n == 7) {
            n2 = 65536;
        } else {
            int n3;
            if ((n3 = this.getGameAction(n)) != 0) {
                n = n3;
            }
            if (n == 1) {
                n2 = 1024;
            } else if (n == 2) {
                n2 = 2048;
            } else if (n == 6) {
                n2 = 4096;
            } else if (n == 5) {
                n2 = 8192;
            } else if (n == 8) {
                n2 = 262144;
            } else if (n == 35) {
                n2 = 16384;
            } else if (n == 42) {
                n2 = 32768;
            } else {
                n2 = 0;
            }
        }
        return n2;
    }

    private static int isqrt(int n) {
        // Bit-by-bit integer square root, rounded down, starting from bit 28. Example for 10:
        // nothing fits until the bit value is 4, which gives 4 with 6 left over, then bit value 1
        // gives 3 with 1 left over, so it returns 3.
        int n2 = 0;
        int n3 = 268435456;
        while (n3 != 0) {
            int n4 = n2 + n3;
            n2 >>= 1;
            if (n4 <= n) {
                n -= n4;
                n2 += n3;
            }
            n3 >>= 2;
        }
        return n2;
    }

    private static int sinDeg(int n) {
        // Folds any angle into 0..90 through symmetry; for example -30 becomes 330, then
        // -sinDeg(150), then -sineTable[30].
        if (n >= 360) {
            return sinDeg(n - 360);
        }
        if (n < 0) {
            return sinDeg(n + 360);
        }
        if (n > 180) {
            return -sinDeg(n - 180);
        }
        if (n > 90) {
            return sinDeg(180 - n);
        }
        return sineTable[n];
    }

    private static DataInputStream openResource(String arg) {
        return new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/NBCO/").append(arg).toString()));
    }

    private static void loadInfoTable() {
        try {
            DataInputStream da;
            // info.bar layout: a byte giving the number of data files, an int entry count, then
            // one int per entry. For each entry the top byte, masked to 7 bits, is the file number
            // and the low 24 bits are the chunk's position. For example 0x03000005 means file 3,
            // chunk 5. Read errors are silently ignored.
            chunkTable = new byte[(da = openResource("info.bar")).readUnsignedByte()][][];
            chunkFiles = new byte[da.readInt()];
            chunkIndices = new int[chunkFiles.length];
            for (int j = 0; j < chunkFiles.length; j++) {
                int n;
                chunkFiles[j] = (byte) ((n = da.readInt()) >> 24 & 0x7F);
                chunkIndices[j] = (n & 0xFFFFFF);
            }
            da.close();
        } catch (Exception ex) {
        }
    }

    private static DataInputStream openDataFile(int n) {
        String b;
        // Zero-pads to three digits: 7 becomes "007" and 12 becomes "012"; above 999 only the last
        // three digits remain.
        b = (b = new StringBuffer().append("00").append(n).toString()).substring(b.length() - 3, b.length());
        return openResource(new StringBuffer().append("data").append(b).append(".bar").toString());
    }

    private static DataInputStream openDataStream(int n) {
        return new DataInputStream(new ByteArrayInputStream(readChunk(n)));
    }

    public static byte[] readChunk(int n) {
        byte b = chunkFiles[n];
        int n2 = chunkIndices[n];
        byte[] array = null;
        // Uncached path: after the header it skips n2 length-prefixed chunks and reads the next
        // one. Returns null if reading fails.
        if (chunkTable[b] == null) {
            DataInputStream da = openDataFile(b);
            try {
                // skip the 4-byte header
                da.readInt();
                while (--n2 >= 0) {
                    da.skip(da.readInt());
                }
                da.readFully(array = new byte[da.readInt()]);
                da.close();
            } catch (Exception ex2) {
            }
        } else {
            array = chunkTable[b][n2];
        }
        return array;
    }

    /**
     * Returns a stream already placed at the start of the chunk's data and stores the chunk's byte
     * count in lastLength. The caller reads that many bytes.
     */
    private static InputStream openChunkStream(int n) {
        String b;
        byte b2 = chunkFiles[n];
        int n2 = chunkIndices[n];
        InputStream stream;
        int n3 = 0;
        if (chunkTable[b2] == null) {
            b = (b = new StringBuffer().append("00").append(b2).toString()).substring(b.length() - 3, b.length());
            stream = "".getClass().getResourceAsStream(new StringBuffer().append("/NBCO/data").append(b).append(".bar").toString());
            try {
                // skip the 4-byte header
                stream.skip(4L);
                while (--n2 >= 0) {
                    // Lengths are read by hand as big-endian 32-bit ints, the same format readInt
                    // uses elsewhere.
                    stream.skip((long) ((stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read() << 0)));
                }
                n3 = (stream.read() << 24) + (stream.read() << 16) + (stream.read() << 8) + (stream.read() << 0);
            } catch (Exception ex) {
            }
        } else {
            stream = new ByteArrayInputStream(chunkTable[b2][n2]);
            n3 = chunkTable[b2][n2].length;
        }
        lastLength = n3;
        return stream;
    }

    private static void loadChunkTable(int n) {
        if (chunkTable[n] == null) {
            DataInputStream stream;
            stream = openDataFile(n);
            try {
                // Data file layout: an int chunk count, then each chunk as an int length followed
                // by its bytes.
                chunkTable[n] = new byte[stream.readInt()][];
                for (int k = 0; k < chunkTable[n].length; k++) {
                    stream.readFully(chunkTable[n][k] = new byte[stream.readInt()]);
                }
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    private static void loadBlock(int n) {
        mapData = (byte[][][]) null;
        // Caching the file first means every loadTileRow below reads through readChunk from memory
        // instead of reopening the file.
        loadChunkTable(n);
        int n2 = 0;
        // Finds the first global entry belonging to file n. Row l then maps to entry n2 + l, which
        // needs the file's entries to be listed together and in order.
        while (n2 < chunkFiles.length && chunkFiles[n2] != n) {
            n2++;
        }
        mapData = new byte[chunkTable[n].length][][];
        for (int l = 0; l < chunkTable[n].length; l++) {
            loadTileRow(l, n2);
        }
        // Frees the cache once mapData holds the parsed rows.
        unloadBlock(n);
    }

    private static void unloadBlock(int n) {
        chunkTable[n] = (byte[][]) null;
    }

    private static byte[] getTile(int n) {
        // A packed id with the row in the bits above 8 and the entry in the low 8 bits; for
        // example 0x0203 gives mapData[2][3].
        return mapData[n >> 8][n & 0xFF];
    }

    private static byte[][] loadTileRow(int n, int n2) {
        // Rows are parsed once and kept. If parsing fails, the row stays null and null is
        // returned.
        if (mapData[n] == null) {
            try {
                DataInputStream stream;
                // Chunk layout: an unsigned byte entry count, then each entry's length followed by
                // its bytes.
                final byte[][] array = new byte[(stream = openDataStream(n + n2)).readUnsignedByte()][];
                for (int i = 0; i < array.length; i++) {
                    int n3;
                    // lengths of 255 and more are stored as an extra unsigned short
                    if ((n3 = stream.readUnsignedByte()) == 255) {
                        n3 = stream.readUnsignedShort();
                    }
                    stream.readFully(array[i] = new byte[n3]);
                }
                mapData[n] = array;
                stream.close();
            } catch (Exception ex) {
            }
        }
        return mapData[n];
    }

/*
 * Runs the turn-to-turn flow and the short board animations of a two-side grid game, with all
 * state held in static fields. The record methods append side bytes or a count and coordinates to
 * the shared buffer at the cursor level, then push a state. The handlers take an act code and read
 * their record back from savedValues[selectedIndex]: 5 sets up from the record, 2 steps one frame
 * and pops the state when done, 3 renders, and 4 tidies up. Each row of effects holds one unit's
 * animation. animateUnit advances a row with phase bit 1 and draws it in two separate passes with
 * bits 2 and 4.
 */
/**
 * Every field is static, so all methods share one game instance and pass data through these fields
 * rather than through parameters or return values.
 */
    static char[] nameChars;
    static char[] titleChars;
    static char[] messageChars;
    static char[] labelChars;
    static char[] hintChars;
    public static GameLauncher app;
    public static int screenId;
    public static int stateCounter;
    public static short[] tileTable;
    public static byte gameMode;
    public static boolean needsRepaint;
    public static boolean keysLocked;
    public static int repeatKey = -1;
    public static int optionsMask;
    public static int soundVolume;
    public static int menuTop;
    public static int levelNumber;
    public static int stageCount;
    static int initialSide = ((NBCO.GameCanvas2) null).playerSide;
    static int loadStep = 0;
    public static int loadProgress;
    public static int[] queuedEvents;
    public static int selectedUnitIndex;
    public static Sprite[] unitSprites;
    public static int effectCount;
    public static boolean inputLocked;
    public static byte[] attackMap;
    public static int timeLeft;
    public static int timeLimit;
    public static int bonusPoints;
    public static int comboCount;
    public static boolean inputPending;
    public static int resultCode;
    public static int menuState;
    public static int moveFrames;
    public static int camWalkCount;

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
                writeRecord(currentSide2, cachedUnit, 0);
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
            int x = (cameraSide != selectedSide) ? savedCursorX : cursorX2;
            int y = (cameraSide != selectedSide) ? savedCursorY : cursorY2;
            setSpriteOffset(cameraSide, x, y);
            // Calculate absolute screen position of the sprite including camera offset
            int target_x = clampCameraX(cameraSide, cursorX + 16);
            int target_y = clampCameraY(cameraSide, cursorY);

            // Linear interpolation: move from start to target over 12 frames
            animX = startX + (++camWalkCount * (target_x - startX) / 12);
            animY = startY + (camWalkCount * (target_y - startY) / 12);
            cameraMoving = true;

            // The walk ends after 12 steps, or earlier once both coordinates already equal the
            // target. Only then does selectedSide switch to activeSide.
            if (camWalkCount >= 12 || (animX == target_x && animY == target_y)) {
                if (selectedSide != cameraSide) {
                    selectedSide = cameraSide;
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
            cameraSide = (byte) readUnsignedByte2(buffer, level);
            level++;
            actionSide = (byte) readUnsignedByte2(buffer, level);
            level++;
            // In flag-8 mode with the replay skipped, stateBeforeReplay is restored and the record is
            // overridden: the action side becomes the opponent of the current side, and the active
            // side becomes the current side.
            if ((flags & 8) != 0 && skipReplay) {
                deserializeSaveState(stateBeforeReplay);
                actionSide = 1 - currentSide2;
                cameraSide = 1 - actionSide;
                clearParticles();
                markViewDirty();
                stateBeforeReplay = null;
                skipReplay = false;
            }

            // The camera's present position becomes the start point of the 12-frame walk run by
            // act 2.
            setGameState(0);
            startX = animX;
            startY = animY;
            camWalkCount = 0;
            if (actionSide != -1) {
                actionType = -1;

                // While coins remain, a turn that would pass to nextSide goes to the other side
                // instead, and each such side change uses one coin. With no coins left, a
                // different action side cancels nextSide.
                if (coinCount > 0) {
                    if (actionSide == nextSide) {
                        actionSide = 1 - actionSide;
                        cameraSide = 1 - cameraSide;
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
            nextHudDirty = 65535;
            hudDirty = 65535;
            return;
        }

        // If the action side is the current side, the same side begins another turn. Otherwise
        // control swaps sides, and in flag-8 mode the input flags and path are reset and
        // side-specific messages are queued; the replay of the last turn (replayMode) ends here.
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
                        skipReplay = false;
                        replayMode = false;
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
            nextHudDirty = 65535;
            hudDirty = 65535;
            camWalkCount = 0;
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
        if (!isInsideBoard(cursorX2, cursorY2)) {
            // An off-map cursor is moved to the map centre. For example, a 9 by 7 map gives cell
            // (4, 3).
            cursorX2 = mapWidth2 >> 1;
            cursorY2 = mapHeight2 >> 1;
        }
        hudDirty |= 65535;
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
     * the camera toward the recorded, already clamped, destination until the count runs out.
     * skipReplay ends the move at once.
     */
    private static void handleMoveStep(int act) {
        if (act == 2) {
            if (skipReplay) {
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
            if (--moveFrames <= 0) {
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
            moveFrames = readInt2((buffer), (level));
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
            if (skipReplay) {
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
                        walkX = moveXs[n];
                        walkY = moveYs[n];
                        rotation = nextRandom(4);
                        walkDir = rotation;
                        walkSteps = 2;
                        walkSegment = 1;
                        walkCount = 0;
                        walkTotal = 0;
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
                addParticle(beamEffect[4] + offsetX + (facingFlag == 0 ? 22 : 10) << 8, beamEffect[5] + offsetY << 8,
                        beamEffect[6] + 11 * i + 20 << 8, nextRandomAlt(256) - 128, nextRandomAlt(256) - 128,
                        nextRandomAlt(256) - 128, explosionSprites[4].getFrameCount(3) - 1, 4, 3, -1, 0);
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
                addParticle(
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
                addParticle(particleX + 16 << 8, particleY << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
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
                    if (i == 4) {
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

/*
 * Resolves shots in a two-sided grid battle and runs the short-lived effects that animate them.
 * Each side's units are byte records in entityTiles, with per-cell values in entityValues and
 * flags in cellFlags, and both sides share the static grids cellStates2 and actionLog. In
 * updateStep's resolving state, one target cell per commanderLevel entry is routed through a
 * resolver chosen by actionType, usually selectTarget. The combined outcome is logged, a sound and
 * a delay are picked, and the turn passes to the other side. The effect routines take a slot in
 * effects plus a bit mask where bit 1 advances the effect and bit 2 draws it.
 */
/**
 * Nearly all state is static, so every routine here reads and writes the same shared battle state
 * and no instance fields are involved.
 */
    /**
     * Tick counter for the effect-settling state; -1 means idle, so the first increment yields 0,
     * the tick on which type-8 units mark their side's units.
     */
    public static int focusIndex = -1;
    /**
     * Holds the type of a pickup hit (19 to 22) during the current resolution, and -1 when no
     * pickup was hit; updateStep resets it before the loop and checks it afterwards.
     */
    public static int hoverIndex = -1;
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
            addParticle(nArray[2] + 16 - nextRandomAlt(25) + nextRandomAlt(25) << 8, nArray[3] - nextRandomAlt(12) + nextRandomAlt(12) << 8, 25600, 0, 0, 0, 30, 3, 0, -1, 512);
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
            addParticle(nArray[4] - 32 + nextRandomAlt(96) << 8, nArray[5] - 16 + nextRandomAlt(48) - 8 << 8, 1280, (nArray[2] - nArray[0]) / 10 << 8, (nArray[3] - nArray[1]) / 10 << 8, 0, 6, 0, 0, -1, 0);
            // From counter 22 on, a second burst is also spawned at the target; the slot ends once
            // the counter passes 30.
            if (nArray[8] >= 22) {
                addParticle(nArray[2] - 32 + nextRandomAlt(96) << 8, nArray[3] - 16 + nextRandomAlt(48) - 8 << 8, 256, 0, 0, 0, 3, 4, 2, -1, 0);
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
            addParticle(nArray[2] + nextRandomAlt(16) << 8, nArray[3] + nextRandomAlt(8) << 8, 256, 0, 0, 0, 4, 1, n, -1, 0);
            // Scans exactly 40 entries of animations2, so that table must have at least 40 rows.
            // Only entries with both [6] and [7] equal to 1 get a copy, placed 16 pixels left
            // (4096 is 16 << 8).
            for (int i = 0; i < 40; ++i) {
                if (animations2[i][6] != 1 || animations2[i][7] != 1) continue;
                addParticle(animations2[i][0] - 4096, animations2[i][1], 256, 0, 0, 0, explosionSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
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
                addParticle(nArray[2] + 16 << 8, nArray[3] << 8, 2048, 0, 0, 0, 10, 1, 2, -1, 0);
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
            if (skipReplay) {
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
                        if ((flags & 8) != 0 && !replayMode) {
                            int n = cardLengths[currentSide2];
                            pathXs[n] = (byte) xPosition;
                            pathYs[n] = (byte) yPosition;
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
                        ++turnCounts[currentSide2];
                        switchTurn(currentSide2);
                    } else if (actionType != 10 && actionType != 12) {
                        cancelled = true;
                        abortRequested = true;
                        // Since && binds tighter than ||, any phase other than 65535 keeps the turn
                        // regardless of the hit conditions.
                        if (hitAny && !attackHappened && (flags & 0x20) != 0 || phase != 65535) {
                            recordSideChange();
                        } else if ((flags & 8) != 0 && savedState != null) {
                            if (statValues[3] == 1) {
                                replayMode = true;
                                recordSideChange();
                            } else {
                                ++turnCounts[currentSide2];
                                recordSideSwap();
                            }
                        } else {
                            ++turnCounts[currentSide2];
                            recordSideSwap();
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
                                        addParticle(cursorX + 8 + nextRandomAlt(16) << 8, cursorY + 4 + nextRandomAlt(8) << 8, 2048, nextRandomAlt(1536) - 768, nextRandomAlt(1536) - 768, 3840, 30, 3, 0, -1, 128);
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
        if (x >= 0 && x <= mapWidth2 - 1 && y >= 0 && y <= mapHeight2 - 1 && canReachCell(x, y) && (actionType == -1 || !hasFleetEntry(x, y))) {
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
                        tileSprites[1 - currentSide2][unit[1]].addFrames(0, 0);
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
                        addParticle(cursorX << 8, cursorY << 8, 256, 0, 0, 0, explosionSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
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
                        addParticle(cursorX << 8, cursorY << 8, 256, 0, 0, 0, explosionSprites[5].getFrameCount(0) - 1, 5, 0, -1, 0);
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
                        attackShip(currentSide2, cachedUnit, unit, cellIndex, 4);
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


    /**
     * Loading-tip groups picked by a briefing body id below -1 (-2 the first group, -3 the
     * second): (heading text id, body text id) pairs from text row 27.
     */
    static short[][] messagePairs = {
        {6912, 6913, 6914, 6915, 6916, 6917},
        {6918, 6919, 6920, 6921, 6922, 6923}
    };

    /**
     * True while the opposing side still has a ship left that moveCursorToUnit can aim at.
     */
    private static boolean hasTargets() {
        return pickRandomUnit(1 - currentSide2) != null;
    }

    /**
     * Starts the battle view on the starting side's board (battle step 12 copies selectedSide
     * into currentSide2) with no particles left from an earlier battle.
     */
    private static void initBattleView() {
        selectedSide = currentSide2;
        clearParticles();
        markViewDirty();
    }

    /**
     * Clears the effect slots and the shot queue that an earlier battle may have left running,
     * and lets the play timer, paused by that battle's results, count again.
     */
    private static void initBattleState() {
        unitTotal = 0;
        hasUnitList = false;
        timerPaused = false;
    }
}
