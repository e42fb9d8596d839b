/*
 * Runs a Sudoku game on a full-screen 240 by 320 GameCanvas. run() repaints about every 60 ms;
 * each paint() turns key events into bit masks and hands control to runStateMachine, which
 * switches on the static state code and changes it only through changeState, while menu screens
 * are opened with enterScreen and described by packed entries in menuTable. Everything drawn comes
 * from packed resource files, whose offset tables loadResourceTables must read before any sprite,
 * image, text or sound is loaded. The board is drawn into the off-screen bufferImage and copied to
 * the screen by commitBoardBuffer, and most game state sits in static fields that all of these
 * methods share.
 */
package app.graphics;

import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Runnable lets a thread drive the frame loop in run(). PlayerListener lets playerUpdate free a
 * sound player once it stops, fails or ends, and count the starts of the menu tune.
 */
public final class SudokuCanvas extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Read from the MIDlet-Version property in the constructor. loadTexts later puts it in place
     * of the first '#' in text 137, the first credits page.
     */
    static String version;
    /**
     * RGB colours picked by index. drawCell maps cell styles 0 and 2 to index 0, style 1 to 2,
     * style 3 to 5, style 4 to 6 and style 5 to 1. Index 18 fills panels and bars, and index 16
     * draws separator lines and selection bars.
     */
    static final int[] palette = new int[]{16777215, 16752022, 13622169, 16739424, 11068282, 16768988, 16760505, 8355711, 0, 6524457, 12396544, 13480104, 1214463, 7855479, 6579813, 5592405, 16221745, 10066329, 1074035, 11912580, 14548992, 2398040, 1074326, 12044388};
    /**
     * Incremented once per pass of the loop in run(). Blinking uses (frameCount & 15) > 7, which
     * is true for 8 of every 16 frames, so at 60 ms per frame an element blinks about once a
     * second.
     */
    static long frameCount;
    /**
     * Per-state tick counter, cleared by changeState. drawDialog reveals five prompt characters
     * per tick and drawOverlay derives its scroll offset from it. Tutorial step 22 sets it to 1000
     * so that its one-time redraw is not repeated.
     */
    static int animTick;
    /**
     * Set when screen 75 closes during a level. The next commitBoardBuffer call then skips its
     * incremental path, clears the flag and rebuilds the whole buffer, so the new board style
     * shows.
     */
    private static boolean boardStyleChanged = false;
    /**
     * While set, choosing to play from the menu first passes through the prompt of state 17, and
     * computeMenuCount keeps the last entry of screen 1. A win in a mode below 7 clears it.
     */
    boolean hintPending;
    /**
     * The same gate for modes 7 and up. It routes changeState(6) through state 17, keeps the last
     * entry of screen 27 and opens that screen on row 1. A win in those modes clears it.
     */
    boolean advancePending;
    /**
     * Set by enterScreen and by menu keys. drawInfoPanel reloads the background of screen 70, or
     * previews the skin of screen 58, only while it is true, and then clears it.
     */
    boolean needsRedraw;
    /**
     * When true, drawGridShading draws solid grid lines, and drawCell and drawCursor omit the
     * per-box shadow image. drawBoardPreview sets it for board styles above 2 while previewing and
     * restores it afterwards.
     */
    boolean gridLinesOn;
    /**
     * True for board styles where style % 3 == 0. drawCell then leaves every cell on the
     * background and shows its state only through the digit's palette. For that reason
     * highlightRowCol and drawCrossHighlight return at once: there is no coloured fill to change.
     */
    boolean plainCells = true;
    /**
     * Full-screen animation (centred at 120,160) used in two places: state 1 draws it as the
     * splash sequence, and after startLevel step 40 reloads it from pack 5, state 8 draws it over
     * the solved board. Entering the menu or the result state sets both to null so their memory
     * can be collected.
     */
    SpriteFont fullScreenSprite;
    SpriteAnimation fullScreenAnim;
    /**
     * Looping animation behind the title carousel. drawMenu builds it on first need, and
     * startLevel drops it to free memory during play.
     */
    SpriteFont carouselSprite;
    SpriteAnimation carouselAnim;
    /**
     * run() times play with these fields. sessionStart marks the start of the current frame, and
     * elapsedTime sums the frame times of the current level. lastSessionTime keeps the previous
     * value of elapsedTime, and totalPausedTime gathers the totals of earlier levels whenever
     * elapsedTime restarts lower. timeLimit, in milliseconds, ends the loop once lastSessionTime
     * plus totalPausedTime reaches it.
     */
    static long sessionStart;
    static long lastSessionTime;
    static long totalPausedTime;
    static long timeLimit = 60000L;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, paint draws nothing and run()
     * stops adding to elapsedTime.
     */
    public static boolean paused;
    private int[][] bufferSizes = new int[][]{{128, 512, 512, 512, 512}, {2048, 2048, 2048, 4096, 4096, 4096}, {32768, 32768, 8192}};
    /**
     * All UI strings in file order, loaded by loadTexts. Every use addresses them by a fixed
     * index, so the order in the text file must match those indices. layoutCreditLine treats '^'
     * in them as a line break.
     */
    String[] texts;
    /**
     * Item offsets for each pack, read by loadResourceTables. Item i spans offsets[i] up to
     * offsets[i + 1], counted from the end of a header that is 2 + count * 4 bytes long. In a pack
     * of 10 items the data therefore starts at byte 42.
     */
    int[][] resourceOffsets = new int[6][];
    /**
     * Number of items in each pack, taken from the first two header bytes.
     */
    int[] resourceCounts = new int[6];
    /**
     * Pack files, read under /PSDK and always addressed by index: 0 supplies level and preview
     * backgrounds, 1 sounds, 3 most sprites and images, 4 the digit fonts and 5 the solved-board
     * animation. loadTexts reads the text from its own path.
     */
    static final String[] resourcePaths = new String[]{"/bg.dat", "/sound.dat", "/text.dat", "/res.dat", "/font.dat", "/win.dat"};
    /**
     * Whole-pack caches. loadResource only ever fills packs 3 and 0. While a slot is null,
     * loadSprite and loadImage read just the single item they need from the file.
     */
    byte[][] resourceData = new byte[][]{null, null, null, null, null, null, null};
    /**
     * Key masks built by keyCodeToMask. keyState holds the current keys, prevKeys the mask seen on
     * the previous frame, keyPressed the bits newly set this frame, and keyLastState records a
     * release so that the next updateKeys clears keyState.
     */
    static int prevKeys = 0;
    static int keyPressed = 0;
    static int keyState = 0;
    static int keyLastState = 0;
    /**
     * While true, paint only samples keys. updateKeys clears it on its second call and keeps
     * keyPressed at 0 until then, so a key still held across a screen change or a slow load never
     * counts as a fresh press.
     */
    static boolean settling;
    private int settleTicks;
    /**
     * Current case of runStateMachine; -1 ends run(). Change it only through changeState, which
     * runs the entry action of the new state and keeps the old one in prevState.
     */
    static int state;
    static int prevState;
    /**
     * Mode of the running level, copied to board.mode. Modes below 5 are counted in the statistics
     * arrays, mode 5 runs the tutorial steps, and mode 7 turns into 8 after its first reveal
     * sweep. Mode 3 has no hint budget and does not show wrong entries in the error colour.
     */
    static int screenMode = 1;
    /**
     * Counter whose meaning depends on the state. Values -20 and -10 select initScreen's first two
     * phases. Values 0 to 100, in steps of 10, drive the loading bar and startLevel. In state 14
     * it counts the frames of the message strip up to 140.
     */
    int stateTimer = 0;
    /**
     * Current tutorial step in mode 5, used as an index into tutorialScript. Values above 47 mean
     * the tutorial is over and normal play rules apply.
     */
    int stepIndex;
    static Board board = new Board();
    /**
     * Graphics of the paint call in progress. Every method that draws to the screen uses it, so
     * those methods must run inside paint.
     */
    static Graphics screenGraphics;
    /**
     * Off-screen image holding the complete board and footer. commitBoardBuffer creates it,
     * updates it and copies it to the screen. resetGameState drops it together with
     * bufferGraphics, so the next level rebuilds both.
     */
    static Image bufferImage;
    static Graphics bufferGraphics;
    Image backgroundImage;
    Image aboutImage;
    /**
     * Unlock bits. Bit i unlocks image i on screen 70, and bits 1 and 2 unlock modes 3 and 4 and
     * their menu items. changeState(9) sets bits 7 to 14 from achievementTable. Bits 0 to 6 start
     * set.
     */
    static int achievements = 127;
    /**
     * Award and medal earned by the last win, shown one after the other in state 18. Each is
     * cleared when the player confirms it, and state 18 ends once both are 0.
     */
    static int pendingAward;
    static int pendingMedal;
    /**
     * Per-mode statistics shown on screen 34, indexed by screenMode. startLevel counts plays, and
     * changeState(9) updates the rest on each win.
     */
    int[] playCounts = new int[5];
    int[] winCounts = new int[5];
    int[] bestTimes = new int[5];
    int[] totalTimes = new int[5];
    int[] timeSums = new int[5];
    int[] hintTotals = new int[5];
    int[] averagePercents = new int[5];
    /**
     * Input mode chosen on screen 56. In mode 0 a digit key enters that digit at the cursor. In
     * mode 1 keys 2, 4, 6 and 8 move the cursor and -5 or 5 opens entry. In mode 2 left and right
     * pick a digit and -5 or 5 enters it.
     */
    byte inputMode = 0;
    /**
     * Board look chosen on screen 75. Styles above 2 use solid grid lines. Styles where style % 3
     * == 0 keep cells on the background and tint the digits. drawCursor paints a white cell for
     * styles 1 and 4.
     */
    byte boardStyle = 0;
    /**
     * Item of pack 4 used for numberFont, set by loadSkin. Screen 58 previews other items but
     * restores this value afterwards.
     */
    byte skinIndex = 0;
    byte optionCount = 0;
    /**
     * Shared sprite fonts. numberFont draws cell digits, textRenderer most UI text, promptFont
     * speech prompts, candidateFont notes and unselected menu rows, infoFont the timer and footer,
     * iconFont single icon frames and overlayFont the dialog portraits. They are loaded once by
     * initScreen or startLevel and kept between levels.
     */
    static SpriteFont numberFont;
    static SpriteFont textRenderer;
    static SpriteFont promptFont;
    static SpriteFont candidateFont;
    static SpriteFont infoFont;
    static SpriteFont iconFont;
    /**
     * Animated board cursor, also used as the marker of the title carousel. Its position follows
     * the cursor cell through setCellFrame and the slide of board state 2.
     */
    static SpriteAnimation cursorSprite;
    static SpriteFont overlayFont;
    static SpriteAnimation overlayAnim;
    /**
     * Texts for drawDialog. infoText goes into the coloured band, and promptText into the speech
     * box, where animTick types it in. Setting either to null hides that part.
     */
    String infoText;
    String promptText;
    /**
     * Set by showNotify when the canvas returns during a state-14 message, so that state redraws
     * the info panel underneath once.
     */
    static boolean redrawInfo;
    /**
     * Sound switch. startPlayer plays nothing while it is false, and menu entry 134 flips it and
     * stops the current player.
     */
    static boolean soundEnabled;
    /**
     * Read by drawHighlight, which outlines the cursor's row and column only while it is true.
     * Screen 84 starts its selection from it.
     */
    static boolean showHighlight;
    /**
     * Together with timerEnabled and no running hint, this lets commitBoardBuffer ask
     * board.updateHint for a cell and outline it. Screen 89 starts its selection from it.
     */
    static boolean cursorOn = false;
    /**
     * Set by startLevel for modes other than 3, 5, 6 and 7, and set later when mode 7 becomes 8 or
     * the tutorial ends. It gates the hint outline and, through computeMenuCount, the last entry
     * of screen 49.
     */
    static boolean timerEnabled;
    /**
     * Lets '*' open a hint screen during play, and adds the '*' legend to the footer.
     */
    static boolean hintsAllowed;
    /**
     * Lets '#' switch the cursor cell into note entry, and adds the '#' legend to the footer.
     * Entering the solved state clears it.
     */
    static boolean notesAllowed;
    /**
     * True while the board accepts play. The -6 soft key opens the pause menu only while it is
     * set, showNotify uses it to pause a running level, and the footer menu icon is drawn only
     * when it is set in state 7.
     */
    static boolean inPlay;
    /**
     * True from level loading until the main menu is entered. Menus use it to keep the level
     * background and to swap screen 41 for 49, and showNotify uses it to send the zoom menu to the
     * pause screen.
     */
    static boolean levelActive;
    /**
     * Result of the last hint purchase on screen 18: -1 when the cursor cell holds a fixed digit,
     * -2 when the budget is too low, and 0 otherwise. drawResultScreen shows a different message
     * for each value.
     */
    static int resultCode;
    /**
     * Decremented to -1 by the constructor and set to 0 by initScreen. State 14 compares it with 2
     * and 4 to choose which half of text 122 to show.
     */
    static int modeIndex;
    /**
     * Pairs of a mode and a limit in minutes, where 0 means no limit. Pair i sets bit i + 7 of
     * achievements on a win in that mode under the limit. For example, mode 1 solved in 600 s
     * matches pair 2 because 600 < 15 * 60; it sets bit 9 and gives pendingAward 10. Pairs 6 and 7
     * give medals instead.
     */
    static final int[] achievementTable = new int[]{5, 0, 0, 0, 1, 15, 2, 30, 3, 45, 4, 0, 2, 0, 3, 0};
    /**
     * Set when a menu choice has no action. The selected row then shows text 205 in the carousel
     * or text 206 in the dialog menu, until a relevant key clears it.
     */
    static boolean errorFlag = false;
    /**
     * Packed menu descriptions. At index screenId, the low byte is the item count, bits 8 to 15
     * are the screen that Back returns to, and the upper bits are the cursor row to restore there.
     * Entries at screenId + 1 + row hold the item's text index and choice in the low byte, the
     * target screen in bits 8 to 15, a parameter in bits 16 to 23, and in the top byte the index
     * of the entry that counts the item's option values.
     */
    static int[] menuTable = new int[]{0, 9, 5676, 87, 7082, 10541, 8766, 55, 46, 106, 61, 6, 59, 152, 129, 12589, 134, 42, 3, 47, 48,
            49, 260, 50, 65587, 131124, 196661, 131330, 458923, 458813, 3, 56, 57, 58, 262401, 603979838, 4, 50, 51,
            52, 53, 196871, 14400, 14911, 19326, 21685, 22977, 17240, 134, 199430, 59, 14400, 14911, 19326, 21685,
            22977, 76033, 503316605, 141569, 1006633083, 6, 80, 80, 80, 80, 80, 80, 403714, 89, 18010, 82689,
            1207959657, 1, 0, 207105, 1291845756, 6, 127, 127, 127, 127, 127, 127, 272641, 1442840770, 2, 135, 136,
            338177, 1442840771, 0, 0};
    /**
     * Index of the shown menu inside menuTable, or -1 during play. prevScreenId is where Back, or
     * a menu with no rows, returns to.
     */
    static int screenId;
    static int prevScreenId;
    /**
     * Selected row of the current menu. Moves wrap, so it stays between 0 and itemCount - 1.
     */
    static int menuCursor;
    /**
     * Selected option value on option screens, cycled with left and right. Its meaning depends on
     * screenId: skin, board style, input mode or on/off.
     */
    static int selection;
    /**
     * Row count of the current menu, set by computeMenuCount.
     */
    static int itemCount;
    /**
     * True on screens that drawMenu draws as the title carousel. enterScreen sets it for screens
     * 1, 22, 27 and 67, and for 41 when opened from state 5.
     */
    static boolean titleMode = true;
    /**
     * True for screens 34, 56, 84 and 89. drawInfoPanel draws these over the about image, with the
     * subtitle at y 66 instead of 284.
     */
    boolean fullImage;
    String titleText = new String();
    String subtitleText = new String();
    /**
     * Rows of the info panel. optionValues adds right-aligned values and is kept only for screen
     * 34.
     */
    String[] optionLabels;
    String[] optionValues;
    /**
     * Requests a redraw of the current menu or panel; the drawing method clears it. fullRedraw
     * also asks for the background and soft keys, which drawDialogMenu repaints only while it is
     * set.
     */
    boolean dirty = true;
    boolean fullRedraw;
    /**
     * Screen and option for which updateInfoPanel last built its texts. -1 forces a rebuild.
     */
    int infoScreen = -1;
    int infoIndex = -1;
    /**
     * Vertical offset of the title carousel in pixels. It is set to ±8 after a move and halved
     * every frame: 8, 4, 2, 1, 0.
     */
    int slideOffset;
    /**
     * Two fixed boards from board.snapshot, used only by drawBoardPreview. previewGrid holds the
     * digits to show. hintGrid marks given digits, and an entry whose digit differs from the low
     * five bits of hintGrid is drawn in the error style.
     */
    short[][] hintGrid;
    short[][] previewGrid;
    /**
     * Cursor cell, column then row, each 0 to 8. The board arrays in this class are indexed [x][y]
     * throughout.
     */
    static int cursorX;
    static int cursorY;
    /**
     * Pixel origin of the board, 10 and 47; initScreen builds cellX and cellY from it.
     */
    static int boardX;
    static int boardY;
    /**
     * Frame countdown shared by two board states. State 2 starts it at 3 for the slide; state 7
     * alternates it between 1 and 0 for each swept cell.
     */
    int moveSteps;
    /**
     * Direction of the last cursor move on each axis: -1, 0 or 1. Board state 2 offsets the cursor
     * by it, and drawCrossHighlight uses it to find the cell just left.
     */
    byte slideX;
    byte slideY;
    /**
     * Cell of the last setCell call. commitBoardBuffer redraws its notes when the value went into
     * a note.
     */
    int lastCellX;
    int lastCellY;
    /**
     * Value of the last setCell, or -10000 for none. commitBoardBuffer redraws notes only when a
     * value is set and the entry was a note or negative.
     */
    int pendingDigit;
    /**
     * Digit picked in input mode 2, from 0 to 9, where 0 means none. setBoardState(1) resets it to
     * 5.
     */
    byte digitChoice;
    /**
     * Pixel left edge of each column and top edge of each row, filled by initScreen. Each cell is
     * 23 pixels wide, with 1-pixel gaps and 2 more pixels between boxes.
     */
    short[] cellX = new short[9];
    short[] cellY = new short[9];
    /**
     * Sub-state of play, changed only through setBoardState. 1 waits for input, 2 slides the
     * cursor, 3 takes a digit, 7 sweeps the board, 8 plays an entry animation, 9 checks the board
     * and 10 waits on a tutorial step.
     */
    static int boardState;
    /**
     * Background item used by drawBackground and the colour index of drawHighlight.
     * resetImageIndex sets it to 0 before each load.
     */
    int imageIndex;
    /**
     * Points left for buying hints on screen 18. startLevel sets it per mode, and each purchase
     * costs 2, 4 or 10.
     */
    static int hintBudget;
    /**
     * The running hint: 0 is none, 1 lists the candidates of the cursor cell, 2 reveals a random
     * empty cell and 3 sweeps the board marking each entry. While it is non-zero, run() stops
     * counting play time.
     */
    static int moveState;
    /**
     * Set when the board is checked from screen 74 while any error flag is set. Board state 9 then
     * shows a plain result instead of running the check.
     */
    static boolean cheatUsed;
    /**
     * Play time of the current level in milliseconds, summed by run(). formatTime shows it in
     * whole seconds.
     */
    static long elapsedTime;
    /**
     * Per-level score. hintCount counts hints bought. filledBits keeps one bit per cell, so
     * correctCount counts each cell's first correct entry only once. emptyCount holds the empty
     * cells at the start. The win screen shows correctCount * 100 / emptyCount as a percentage.
     */
    int hintCount = 0;
    int[] filledBits = new int[]{0, 0, 0};
    int emptyCount = 0;
    int correctCount = 0;
    /**
     * cellDirty marks a setCell call since the board last returned to state 1, at which point it
     * becomes boardDirty. boardDirty makes commitBoardBuffer refresh board.updateHint once.
     */
    boolean boardDirty = false;
    boolean cellDirty = false;
    /**
     * Tutorial script indexed by stepIndex. The low byte of each entry is the prompt's text index.
     * The next byte is an alternative text, used at steps 33 and 36 in input mode 0. An entry of
     * -1 means no prompt.
     */
    public static final int[] tutorialScript = new int[]{0, 1, 2, -1, 3, 4, 5, 6, 7, 8, 9, 10, -1, 11, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 10014, -1, 31, 10272, -1, 41, 156, 33, 156, 34, -1, 35, 36, 37, 38};
    /**
     * Makes tutorial steps 39 and 41 stay on their first visit and redirect on later visits.
     * resetGameState clears it.
     */
    public boolean waitedOnce;
    /**
     * Set by every setCell. updateGame clears it, and resets lastInputTime, after more than 5 s of
     * play time without a key.
     */
    public boolean tipShown;
    /**
     * True after board state 9 has run board.check and while its verdict is on screen. The confirm
     * keys dismiss the verdict and clear it.
     */
    boolean awaitingChoice;
    /**
     * Where setCell puts a digit. 4 writes the cell value; 0 to 3 choose which of the four note
     * slots board.setNote fills. setCellFrame also uses it to choose the note cursor animation.
     */
    int markMode;
    /**
     * Undo record written by saveCursor. pendingMove is 0 for none, 1 when an undo is available
     * and 2 when a redo is available. pendingX, pendingY and pendingOld are the cell and its
     * previous value.
     */
    int pendingMove = 0;
    int pendingX;
    int pendingY;
    int pendingOld;
    /**
     * Candidate text built by a moveState 1 hint. commitBoardBuffer shows it after text 75.
     */
    String hintMessage;
    /**
     * Countdown of the board-check hint, reset to 40. drawOverlay shows text 60 in the footer when
     * it is 39 and clears the footer when it is 20.
     */
    int hintTimer;
    /**
     * Frame counter for board animations. It ends board state 8 after 27 frames, and makes a
     * revealed cell blink and finish after 39.
     */
    static long idleTicks;
    /**
     * Widths of the ten grid lines: 3 on box edges and 1 inside. With nine 23-pixel cells they
     * total 9 * 23 + 4 * 3 + 6 * 1 = 225, the board size drawGridLines fills.
     */
    static final int[] gridLineWidths = new int[]{3, 1, 1, 3, 1, 1, 3, 1, 1, 3};
    /**
     * Portrait numbers for drawDialog. The portrait animation uses sequence 2 * portrait while
     * typing and 2 * portrait + 1 once the text is out.
     */
    public static int choiceA = 0;
    public static int choiceB = 1;
    public static int choiceC = 2;
    public static int choiceD = 3;
    /**
     * Layouts of drawDialog, compared by value, so their order matters. AvoidCursor puts the band
     * in the half of the screen away from the cursor, Menu highlights a menu row, NoBand omits
     * the band, and TutorialLow and TutorialRight omit it too and move the speech box down or
     * right for the tutorial.
     */
    public static int layoutPlain = 0;
    public static int layoutAvoidCursor = 1;
    public static int layoutMenu = 2;
    public static int layoutNoBand = 3;
    public static int layoutTutorialLow = 4;
    public static int layoutTutorialRight = 5;
    /**
     * Set by consumeInput after it swallows the first key press. drawDialog then jumps to the full
     * text. Once the text is complete the flag stays true, so later presses reach the state.
     */
    boolean inputLatched;
    /**
     * Per-box shadow image, drawn 2 pixels outside the top-left of each 3 by 3 box when grid lines
     * are off.
     */
    Image shadowImage;
    /**
     * Outline colours used by drawHighlight, picked by imageIndex.
     */
    public static int[] skinColors = new int[]{12169983, 16252786, 16734720, 9938908, 14572308, 16771704, 15576159, 15576159, 14927682, 14869595, 10919935, 16050276, 14536535};
    /**
     * Zoom level of drawDialogMenu. The menu is clipped to 60 * zoomStep by 80 * zoomStep pixels
     * around the screen centre, so at 4 and above it shows in full.
     */
    static int zoomStep;
    /**
     * Modes of highlightRegion, in increasing order. None and Error show the solution in the
     * region; Hint and Same mark cells holding a given digit. Hint and Same outline the top-left
     * box in red, while Error and Hint outline the region itself.
     */
    public static int highlightNone = 0;
    public static int highlightError = 1;
    public static int highlightHint = 2;
    public static int highlightSame = 3;
    /**
     * Play time at which tutorial step 3 or 12 started. Board state 10 moves on 3000 ms later.
     */
    public long markTime;
    /**
     * Snowflakes of the solved screen: 100 positions, falling speeds, drifts and kinds. drawSnow
     * creates them on its first call after snowReady is cleared.
     */
    private static int[] snowX;
    private static int[] snowY;
    private static int[] snowSpeed;
    private static int[] snowDrift;
    private static byte[] snowKind;
    /**
     * Sideways push shared by all flakes, and the number of frames until it changes.
     */
    private static int snowWind;
    private static int windTicks;
    private static boolean snowReady = false;
    /**
     * When false, drawSnow draws the flakes without moving them.
     */
    static boolean snowAnimate = true;
    /**
     * Fly-in characters of one credits page: the character, its resting x, its y and its current
     * x. flyCount is how many are in use, and flyLead is the one that starts farthest away.
     */
    static char[] flyChars;
    static int[] flyStart;
    static int[] flyY;
    static int[] flyX;
    static int flyCount;
    static int flyLead;
    /**
     * creditsInit means drawCredits has set up the page cycle. creditsReady means layoutCreditLine
     * has laid out the current page.
     */
    boolean creditsInit;
    boolean creditsReady;
    /**
     * Play time of the last key press, updated by updateGame. drawCreditLine also sets it while
     * characters are still flying.
     */
    static long lastInputTime;
    /**
     * Frames left on the current credits page. A new page starts when it reaches 0.
     */
    static long creditsTimer;
    /**
     * Start and end indices of each text line in the current credits string, built by
     * layoutCreditLine. Line k spans segmentPos[2k] to segmentPos[2k + 1].
     */
    int[] segmentPos = new int[20];
    /**
     * Credits page counter, which keeps increasing; creditsIndex % creditsCount picks one of
     * creditsCount pages.
     */
    static int creditsIndex;
    static int creditsCount;
    /**
     * Index of the player now playing, or -1 for none. playCount counts starts of the menu tune
     * since another sound last played.
     */
    static int playerIndex;
    static int playCount;
    /**
     * Ten sound players built by loadSounds from pack 1: players 0 to 5 are MIDI and 6 to 9 are
     * WAV.
     */
    private static Player[] players = new Player[10];
    /**
     * Shared generator behind randomInt.
     */
    static Random random = new Random();

    /**
     * Sets full-screen mode and stateTimer -20, so the first initScreen call in state 1 loads the
     * pack tables, the texts and the splash sprite.
     */
    public SudokuCanvas() {
        super(false);
        this.setFullScreenMode(true);
        this.stateTimer = -20;
        --modeIndex;
        // Must be read here, before loadTexts puts it into the credits text.
        version = GameDisplay.midlet.getAppProperty("MIDlet-Version");
    }

    /**
     * Game loop on the calling thread, one repaint per pass, until state becomes -1. Then the
     * current sound and all resources are released and the MIDlet is destroyed. The outer loop
     * returns after its first pass.
     */
    public final void run() {
        lastSessionTime = 0L;
        totalPausedTime = 0L;
        sessionStart = System.currentTimeMillis();
        state = 1;

        while(true) {
            while(state != -1) {
                // Play time grows only in states 7 and 16, while no hint runs and the canvas is
                // visible. Each frame adds the time since sessionStart, which is reset below every
                // frame, so elapsedTime is a sum of frame durations.
                if ((state == 7 || state == 16) && moveState == 0 && !paused) {
                    elapsedTime += System.currentTimeMillis() - sessionStart;
                    if (state == 7) {
                        // An elapsedTime lower than on the last frame means a new level reset it.
                        // The previous total then moves into totalPausedTime, so the limit keeps
                        // counting across levels. For example, a level ending at 20000 ms followed
                        // by 5000 ms in the next gives 20000 + 5000 = 25000 against timeLimit.
                        if (elapsedTime < lastSessionTime) {
                            totalPausedTime += lastSessionTime;
                        }

                        lastSessionTime = elapsedTime;
                        // Reaching timeLimit sets state -1, which ends the inner loop after this
                        // frame.
                        if (lastSessionTime + totalPausedTime >= timeLimit) {
                            state = -1;
                        }

                        System.out.println(new StringBuffer().append("Last=").append(totalPausedTime).append(";now=").append(lastSessionTime).toString());
                    }
                }

                // The frame start is taken before painting, so the wait below fills each frame up
                // to 60 ms including paint time. A frame that takes longer is not shortened.
                sessionStart = System.currentTimeMillis();
                ++frameCount;
                // serviceRepaints makes paint, and with it the whole game step, finish before the
                // wait starts.
                this.repaint();
                this.serviceRepaints();

                try {
                    // Waits by checking the clock and yielding instead of sleeping, which gives
                    // other threads the CPU between checks.
                    while(System.currentTimeMillis() - sessionStart < 60L) {
                        Thread.yield();
                    }
                } catch (Exception e) {
                }
            }

            // Only the -1 path releases the player and resources; destroyApp(true) then ends the
            // MIDlet.
            if (state == -1) {
                stopPlayer(playerIndex);
                this.releaseAll();
            }

            GameDisplay.midlet.destroyApp(true);
            return;
        }
    }

    /**
     * One game step per paint: sample keys, run the current state, then turn held soft keys into
     * releases. The whole step is skipped while the canvas is hidden.
     */
    public final void paint(Graphics g) {
        if (paused) return;
        // Stored so every drawing method can reach the screen graphics without a parameter; it is
        // only valid during this call.
        screenGraphics = g;
        updateKeys();
        // updateKeys has already run, so the settling period still tracks keys even though no
        // state runs.
        if (settling) return;
        runStateMachine();
        // Runs after the state, so a soft-key press is seen once and then cleared on the next
        // frame.
        handleSoftKeys();
    }

    /**
     * Clearing the masks drops keys that were held when the canvas was hidden, and stopping the
     * player silences music in the background.
     */
    protected final void hideNotify() {
        paused = true;
        keyPressed = 0;
        keyState = 0;
        if (soundEnabled && playerIndex >= 0) stopPlayer(playerIndex);
    }

    /**
     * Waits half a second, then forces full redraws and a settling period so keys pressed while
     * hidden are ignored. A running level goes to pause menu screen 11 in state 10 instead of
     * resuming play.
     */
    protected final void showNotify() {
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }

        dirty = true;
        fullRedraw = true;
        paused = false;
        animTick = 0;
        settling = true;
        // If a state-14 message strip was started with stateTimer above 1, the info panel behind
        // it is redrawn.
        if (state == 14 && stateTimer > 1) redrawInfo = true;

        // Resetting the frame start keeps the hidden time out of elapsedTime.
        sessionStart = System.currentTimeMillis();
        zoomStep = 4;
        keyPressed = 0;
        keyState = 0;

        if (state == 7 && inPlay || state == 19 && levelActive) {
            enterScreen(11);
            changeState(10);
        }
    }

    /**
     * Reads a count byte, then that many readUTF strings, from text.dat. Any earlier array is
     * cleared entry by entry and dropped before the new one is filled, so both never need memory
     * at the same time. Always returns 0.
     */
    private int loadTexts() {
        DataInputStream stream;
        try {
            stream = new DataInputStream("".getClass().getResourceAsStream("/PSDK/text.dat"));
            int count = stream.read() & 255;
            int i;
            if (texts != null) {
                for(i = 0; i < count; ++i) {
                    texts[i] = null;
                }
                texts = null;
                System.gc();
                Thread.yield();
            }
            texts = new String[count];
            for(i = 0; i < count; ++i) {
                texts[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(e).append(": Error while loading string").toString());
        }
        // '#' in the about text is replaced by the MIDlet version
        int indexOf; if ((indexOf = texts[137].indexOf("#")) >= 0) 
            texts[137] = new StringBuffer().append(texts[137].substring(0, indexOf)).append(version).append(texts[137].substring(indexOf + 1)).toString();
        return 0;
    }

    /**
     * Caches a whole pack once. Only packs 3 and 0 get a buffer, of 76800 and 102400 bytes, filled
     * by reads until the pack or the buffer ends. Exceptions are swallowed.
     */
    private void loadResource(int index) {
        if (resourceData[index] == null) {
            try {
                InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/PSDK").append(resourcePaths[index]).toString());
                if (index == 3) resourceData[index] = new byte[76800];
                else if (index == 0) resourceData[index] = new byte[102400];
                for (int n = 0, r; n < resourceData[index].length && (r = stream.read(resourceData[index], n, resourceData[index].length - n)) > 0; n += r);
                stream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Drops the cached pack and requests garbage collection. Later loads read single items from
     * the file until loadResource runs again.
     */
    private void releaseResource(int index) {
        resourceData[index] = null;
        System.gc();
    }

    /**
     * Loads one item into sprite, caching pack 3 first. From a cached pack the sprite reads in
     * place at the header size plus the item offset, so item 4 of a 12-item pack starts at 2 + 48
     * + offsets[4]. Otherwise only that item's bytes are read from the file.
     */
    private void loadSprite(int itemIndex, SpriteFont sprite, int resIndex) {
        if (resIndex == 3) loadResource(3);

        if (resourceData[resIndex] != null) {
            sprite.load(resourceData[resIndex], 2 + resourceCounts[resIndex] * 4 + resourceOffsets[resIndex][itemIndex]);
        } else {
            sprite.load(readResourceBytes(itemIndex, resIndex), 0);
        }
    }

    /**
     * Builds an Image from one item, using the cache when present and the file otherwise. Returns
     * null on failure, after printing the stack trace.
     */
    private Image loadImage(int slotIndex, int resIndex) {
        Image image = null;

        // Slot 2 of pack 0 is not stored; a plain white 240 by 320 image is created instead.
        if (slotIndex == 2 && resIndex == 0) {
            image = Image.createImage(240, 320);
            Graphics graphics = image.getGraphics();
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 320);
            return image;
        }

        // Because slot 2 is not stored, later stored items are shifted down by one, so slot 3
        // reads item 2.
        if (slotIndex > 2 && resIndex == 0) 
            slotIndex--;

        try {
            if (resourceData[resIndex] != null) {
                // The item length is the gap to the next offset.
                image = Image.createImage(resourceData[resIndex], 2 + resourceCounts[resIndex] * 4 + resourceOffsets[resIndex][slotIndex], resourceOffsets[resIndex][slotIndex + 1] - resourceOffsets[resIndex][slotIndex]);
            } else {
                byte[] data = readResourceBytes(slotIndex, resIndex);
                image = Image.createImage(data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Reads each pack's header: a 16-bit little-endian item count, then that many 32-bit
     * little-endian offsets. For example, header bytes 12 and 0 give a count of 12. This must run
     * before any loadSprite, loadImage or readResourceBytes call, since all of them index
     * resourceOffsets. A pack that fails is skipped silently.
     */
    private void loadResourceTables() {
        for(int index = 0; index < 6; ++index) {
            String path = resourcePaths[index];

            try {
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/PSDK").append(path).toString()));
                
                byte[] header = new byte[2];
                stream.readFully(header);
                resourceCounts[index] = (header[0] & 255) | (header[1] & 255) << 8;
                resourceOffsets[index] = new int[resourceCounts[index]];

                byte[] entry = new byte[4];
                for(int i = 0; i < resourceCounts[index]; ++i) {
                    stream.readFully(entry);
                    resourceOffsets[index][i] = (entry[0] & 255) | (entry[1] & 255) << 8 | (entry[2] & 255) << 16 | (entry[3] & 255) << 24;
                }

                stream.close();
                System.gc();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Reads one item of a pack without caching it. It skips the header and the item's offset, then
     * reads up to the next offset. Returns null if anything fails.
     */
    private byte[] readResourceBytes(int itemIndex, int resIndex) {
        byte[] data = null;

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/PSDK").append(resourcePaths[resIndex]).toString()));
            stream.skipBytes(2 + resourceCounts[resIndex] * 4 + resourceOffsets[resIndex][itemIndex]);
            data = new byte[resourceOffsets[resIndex][itemIndex + 1] - resourceOffsets[resIndex][itemIndex]];
            stream.readFully(data);
            stream.close();
        } catch (Exception e) {
        }

        System.gc();
        return data;
    }

    /**
     * A new press replaces keyState with only that key's bit, so only one key counts at a time.
     * keyRepeated ORs the bit back in while the key is held.
     */
    protected final void keyPressed(int keyCode) {
        keyState = keyCodeToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        keyState |= keyCodeToMask(keyCode);
    }

    /**
     * Does not clear keyState itself. It records the mask so that updateKeys clears it on the next
     * frame, after the press has been seen once.
     */
    protected final void keyReleased(int keyCode) {
        keyLastState = keyState;
    }

    /**
     * Computes this frame's new presses. It must run once per paint, before any state reads
     * keyPressed.
     */
    private void updateKeys() {
        // During settling, prevKeys follows keyState, so keyPressed below stays 0. The second call
        // ends settling.
        if (settling) {
            prevKeys = keyState;
            if (settleTicks < 1) ++settleTicks;
            else {
                settleTicks = 0;
                settling = false;
            }
        }

        // Bits set now but not on the last frame. With key 5 held for three frames, keyPressed is
        // 2048 only on the first.
        keyPressed = ~prevKeys & keyState;
        // A release seen since the last frame clears the held mask only after keyPressed has been
        // taken, so a short tap still registers.
        if (keyLastState != 0) keyState = 0;

        keyLastState = 0;
        prevKeys = keyState;
    }

    /**
     * Makes each soft key act once per press: a held soft-key bit is treated as released, so the
     * next updateKeys clears it.
     */
    private void handleSoftKeys() {
        if ((keyState & 524288) != 0) keyReleased(-6);

        if ((keyState & 1048576) != 0) keyReleased(-7);
    }

    /**
     * Maps key codes to single bits. The negative codes -1 to -7 give 1, 2, 4, 8, 16, 524288 and
     * 1048576. Digits 1 to 9 (codes 49 to 57) give 128 to 32768, 0 gives 65536, '*' gives 131072
     * and '#' gives 262144. Masks elsewhere combine these: 257 is -1 or 2, 16386 is -2 or 8, 1028
     * is -3 or 4, 4104 is -4 or 6, 2064 is -5 or 5, and 526352 adds -6 to 2064.
     */
    private static int keyCodeToMask(int keyCode) {
        switch(keyCode) {
            case -7: return 1048576;
            case -6: return 524288;
            case -5: return 16;
            case -4: return 8;
            case -3: return 4;
            case -2: return 2;
            case -1: return 1;
            case 35: return 262144;
            case 42: return 131072;
            case 48: return 65536;
            case 49: return 128;
            case 50: return 256;
            case 51: return 512;
            case 52: return 1024;
            case 53: return 2048;
            case 54: return 4096;
            case 55: return 8192;
            case 56: return 16384;
            case 57: return 32768;
            default: return 0;
        }
    }

    // digit 1..9 of the pressed number key, 0 if none
    private static byte lowestSetBitIndex() {
        // Counts shifts until no digit bit is left, which gives the highest digit pressed. Key 1
        // gives 128 / 128 = 1, one shift, so digit 1. Key 9 gives 32768 / 128 = 256, nine shifts,
        // so digit 9.
        byte index = 0;
        int bits = (keyPressed & 0xFF80) / 128;
        while(bits != 0) {
            ++index;
            bits = bits >> 1;
        }
        return index;
    }

    /**
     * One frame of the current state. Each case draws, reads keyPressed and moves on only through
     * changeState. Any exception is swallowed, so a failing frame is simply skipped.
     */
    private void runStateMachine() {
        try {
            String text;
            switch(state) {
                // Splash. initScreen loads on the first frame, then the splash animation runs
                // until its frame index reaches 39. Setting stateTimer to -15 keeps
                // initScreen from loading again.
                case 1:
                    initScreen();
                    if (fullScreenAnim.frameIndex < 39) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 240, 320);
                        fullScreenAnim.draw(0, 0, 0, true);
                        stateTimer = -15;
                    } else {
                        fullScreenSprite = null;
                        fullScreenAnim = null;
                        System.gc();
                        // Setting -10 makes the next state run initScreen's font phase.
                        stateTimer = -10;
                        changeState(4);
                    }
                    return;
                // Loading bar. Over ten frames, each frame adds 10 to stateTimer so initScreen
                // loads one more part; then the main menu opens.
                case 2:
                    if (stateTimer < 100) {
                        initScreen();
                        drawLoadingBar();
                        stateTimer += 10;
                    } else {
                        changeState(5);
                    }

                    return;
                case 3:
                default:
                    return;
                // Fonts and layout load here. soundEnabled takes its starting value from
                // cMIDlet.soundEnabled before the loading bar runs.
                case 4:
                    initScreen();
                    stateTimer = 0;
                    soundEnabled = cMIDlet.soundEnabled;
                    enterScreen(1);
                    changeState(2);
                    return;
                // Main menu. Each frame frees the board buffer, and also the about image unless a
                // full-image screen needs it.
                case 5:
                    if (bufferImage != null) {
                        bufferImage = null;
                        System.gc();
                    }

                    if (aboutImage != null && !fullImage) {
                        aboutImage = null;
                        System.gc();
                    }

                    handleMenuInput();
                    // handleMenuInput may already have left the state, so drawing continues only
                    // if it did not. startPlayer(1) is called every frame; its own checks keep the
                    // menu tune from restarting while it plays.
                    if (state == 5) {
                        if (titleMode == false) {
                            updateInfoPanel(screenId, selection);
                            drawInfoPanel();
                        } else {
                            drawMenu();
                            startPlayer(1);
                        }
                    }

                    return;
                // Level loading: ten frames through startLevel, then the level starts. State 6 is
                // a new level; state 11 is the return from the pause menu.
                case 6:
                case 11:
                    levelActive = true;
                    if (stateTimer < 100) {
                        drawLoadingBar();
                        startLevel(state == 6);
                        stateTimer += 10;
                    } else {
                        board.mode = screenMode;
                        // New levels, and every mode 4 load, show the intro dialog of state 12
                        // first. The tutorial mode 5 starts play at once, waiting on its first
                        // step.
                        if (state == 6 || screenMode == 4) {
                            if (screenMode == 5) {
                                changeState(7);
                                setBoardState(10);
                            } else {
                                changeState(12);
                            }
                        } else {
                            changeState(7);
                        }
                    }

                    return;
                // Play. -6 opens the pause menu through the zoom of state 19, updateGame runs the
                // board, an empty board ends the level, and '*' opens the hint screen when
                // allowed.
                case 7:
                    if (keyPressed == 524288 && inPlay) {
                        prevScreenId = 0;
                        enterScreen(11);
                        if (screenId == 11) {
                            changeState(19);
                        } else {
                            changeState(10);
                        }
                    }

                    updateGame();
                    if (board.remaining == 0) changeState(8);

                    // The hint screen cannot open while candidates are shown or during a
                    // board-check sweep. Modes 6 and 7 get screen 74 instead of 18.
                    if (hintsAllowed && moveState != 1 && (keyPressed & 131072) != 0 && (moveState != 3 || boardState != 7)) {
                        if (screenMode != 6 && screenMode != 7) {
                            enterScreen(18);
                        } else {
                            enterScreen(74);
                        }

                        changeState(10);
                        return;
                    }

                    return;
                // Solved level; no hint outline is drawn.
                case 8:
                    board.highlightCell = -1;
                    // While the sweep of board state 7 runs, updateGame keeps animating the board.
                    if (boardState == 7) {
                        updateGame();
                        if (boardState == 1) {
                            setBoardState(1);
                            idleTicks = 0L;
                        }
                        return;
                    }

                    // Idle solved board: the buffer, snow, win animation and timer are drawn, and
                    // text 99 blinks every 8 frames. -5 or 5 moves to the result state with fresh
                    // snow.
                    if (boardState == 1) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.drawImage(bufferImage, 0, 0, 20);
                        if (screenMode != 6) {
                            drawSnow(screenGraphics);
                            fullScreenAnim.draw(0, 0, 0, true);
                        }

                        drawTimer();
                        drawFooter(null, (frameCount & 15L) > 7L ? null : texts[99], null, false);
                        if ((keyPressed & 2064) != 0) {
                            snowReady = false;
                            changeState(9);
                        }
                        return;
                    }

                    return;
                // Result dialog. The first key only completes the typing; after that -6, -5 or 5
                // moves on. Mode 6 skips the dialog.
                case 9:
                    try {
                        if (screenMode != 6) {
                            consumeInput();
                            drawDialog(backgroundImage, infoText, choiceA, layoutPlain);
                            if (infoText != null) {
                                // The labels are drawn with palette 8 over infoText, which starts
                                // with an extra break, so each value sits below its label.
                                text = new StringBuffer().append(texts[81]).append("^^").append("^^").append(texts[116]).append("^^").append("^^").append(texts[118]).toString();
                                textRenderer.findPalette(8);
                                textRenderer.drawString(screenGraphics, text, 8, 170, 20);
                                textRenderer.findPalette(0);
                            }

                            drawButtons(screenGraphics, null, texts[102]);
                        }
                    } catch (Exception e) {
                    }

                    if ((keyPressed & 526352) != 0 || screenMode == 6) {
                        changeState(18);
                    }
                    break;
                // In-game dialog menus. Screen 18 in mode 3 only shows text 119 and returns to
                // play on any key.
                case 10:
                    if (screenId == 18 && screenMode == 3) {
                        consumeInput();
                        promptText = texts[119];
                        drawDialog(bufferImage, null, choiceC, layoutPlain);
                        if (keyPressed != 0) changeState(7);
                    } else {
                        handleMenuInput();
                        if (state != 10) return;

                        if (screenId == 18) {
                            drawResultScreen();
                        } else if (screenId == 74) {
                            // Screen 74 asks whether to check the board. Confirming starts board
                            // state 9 with the timer shown as 0.
                            promptText = screenMode == 7 ? texts[174] : texts[93];
                            drawDialog(bufferImage, null, choiceC, layoutNoBand);
                            drawButtons(screenGraphics, texts[78], texts[77]);
                            if ((keyPressed & 526352) != 0) {
                                board.elapsed = 0;
                                // Any error flag set before the check marks the check as cheated.
                                cheatUsed = (Board.flags[0] | Board.flags[1] | Board.flags[2]) != 0;
                                setBoardState(9);
                                changeState(7);
                            } else if ((keyPressed & 1048576) != 0) {
                                changeState(7);
                            }
                        } else if (screenId != 84 && screenId != 89 && screenId != 56 && screenId != 58 && screenId != 75) {
                            drawDialogMenu();
                        } else {
                            updateInfoPanel(screenId, selection);
                            drawInfoPanel();
                        }

                        // Leaving the dialog frees memory and restarts the tick counter for the
                        // new state.
                        if (state != 10) {
                            System.gc();
                            System.gc();
                            animTick = 0;
                            return;
                        }
                    }
                    break;
                // Level intro dialog; -6, -5 or 5 starts play.
                case 12:
                    consumeInput();
                    drawDialog(bufferImage, infoText, choiceB, layoutPlain);
                    drawButtons(screenGraphics, null, texts[102]);
                    if ((keyPressed & 526352) != 0) changeState(7);
                    break;
                // Confirmation dialog for the chosen menu entry. Entry value 129, or arriving from
                // state 18, means restart. Entry value 152 means reset the board to its fixed
                // digits. Other entries show text 184.
                case 13:
                    boolean restartChosen = menuTable[screenId + menuCursor + 1] == 129 || prevState == 18;
                    boolean resetChosen = menuTable[screenId + menuCursor + 1] == 152;
                    if (restartChosen) {
                        text = screenMode == 6 ? texts[100] : texts[130];
                    } else {
                        text = resetChosen ? texts[158] : texts[184];
                    }

                    promptText = text;
                    drawDialog(prevState == 18 ? backgroundImage : bufferImage, null, choiceC, layoutNoBand);
                    drawButtons(screenGraphics, texts[78], texts[77]);
                    if ((keyPressed & 526352) != 0) {
                        pendingMove = 0;
                        // Entry value 42 leaves the level. The game state is reset, and the main
                        // menu opens behind a one-frame message of state 14.
                        if (menuTable[screenId + menuCursor + 1] == 42) {
                            resetGameState();
                            enterScreen(1);
                            changeState(5);
                            stateTimer = 1;
                            changeState(14);
                            if (screenMode >= 7) menuCursor = 2;
                        } else if (restartChosen) {
                            if (screenMode == 8) screenMode = 7;
                            changeState(6);
                        } else if (resetChosen) {
                            boardDirty = true;
                            markMode = 4;
                            board.remaining = board.initialEmpty = 0;

                            for(int X = 0; X < 9; ++X) {
                                for(int Y = 0; Y < 9; ++Y) {
                                    if (board.playerGrid[Y][X] == 0) ++board.remaining;
                                    board.cellValues[Y][X] = (short)(byte)board.playerGrid[Y][X];
                                }
                            }

                            Board.flags[2] = Board.flags[1] = Board.flags[0] = 0;
                            board.dirtyCount = 0;
                            board.animCount = 0;
                            board.initialEmpty = board.remaining;
                            drawAllCells(false);
                            highlightRowCol(cursorX, cursorY, true);
                            changeState(7);
                            setBoardState(1);
                            markMode = 4;
                            drawCandidates();
                        }
                    } else if ((keyPressed & 1048576) != 0) {
                        if (prevState == 18) {
                            changeState(5);
                            enterScreen(1);
                            stateTimer = 1;
                            changeState(14);
                            if (screenMode >= 7) menuCursor = 2;
                        } else {
                            changeState(10);
                        }
                    }

                    return;
                // Message strip. With stateTimer 0 or 1 it draws text 121 once and returns to the
                // previous state immediately; 1 redraws the whole screen and 0 only the bottom 45
                // pixels.
                case 14:
                    int titleOffset;
                    if (stateTimer <= 1) {
                        titleOffset = stateTimer == 1 ? 0 : 275;
                        screenGraphics.setClip(0, titleOffset, 240, 320 - titleOffset);
                        if (screenId == 56) {
                            loadAboutImage();
                            screenGraphics.drawImage(aboutImage, 0, 0, 20);
                        } else {
                            screenGraphics.setColor(palette[18]);
                            screenGraphics.fillRect(0, 0, 240, 320);
                        }

                        textRenderer.drawString(screenGraphics, texts[121], 120, 284, 17);
                        stateTimer = 0;
                        changeState(prevState);
                        settling = true;
                    } else {
                        if (redrawInfo) {
                            needsRedraw = false;
                            drawInfoPanel();
                        }

                        screenGraphics.setClip(0, 275, 240, 45);
                        text = texts[122];
                        int i;
                        if ((i = text.indexOf(35)) >= 0) {
                            // Text 122 is split at '#'. The second half is shown for screens 56
                            // and 70 and for certain pairs of mode and screen; the first half is
                            // shown otherwise.
                            text = prevScreenId != 56 && prevScreenId != 70 && (modeIndex != 2 || prevScreenId != 75) && (modeIndex != 4 || prevScreenId != 84) ? text.substring(0, i) : text.substring(i + 1);
                        }

                        if (prevScreenId != 56 && prevScreenId != 84 && prevScreenId != 89) {
                            screenGraphics.setColor(palette[18]);
                            screenGraphics.fillRect(0, 275, 240, 45);
                        } else {
                            screenGraphics.drawImage(aboutImage, 0, 0, 20);
                        }

                        // Blinks: the text is drawn on 7 of every 15 frames.
                        if (stateTimer % 15 > 7) textRenderer.drawString(screenGraphics, text, 120, 284, 17);

                        ++stateTimer;
                        // Started at 100 by screen 56, the strip lasts 41 frames, from 100 to 140.
                        if (stateTimer > 140) {
                            // Closing the board style screen during a level forces a full board
                            // rebuild.
                            if (prevScreenId == 75 && levelActive) {
                                boardStyleChanged = true;
                                commitBoardBuffer();
                            }

                            if (!levelActive) backgroundImage = null;

                            if (aboutImage != null) {
                                aboutImage = null;
                                System.gc();
                            }

                            infoScreen = -1;
                            changeState(prevState);
                            stateTimer = 0;
                            settling = true;
                        }
                    }

                    screenGraphics.setClip(0, 0, 240, 320);
                    redrawInfo = false;
                    return;
                // Exit confirmation. -6, -5 or 5 ends the loop through state -1; -7 returns to the
                // menu on row 6.
                case 15:
                    startPlayer(1);
                    drawPromptBox(texts[182], texts[102], texts[103], palette[18]);
                    if ((keyPressed & 526352) != 0) changeState(-1);

                    if ((keyPressed & 1048576) != 0) {
                        menuCursor = 6;
                        changeState(5);
                    }

                    return;
                // Credits. -7 frees the fly-in arrays and returns to the menu.
                case 16:
                    drawCredits();
                    drawButtons(screenGraphics, texts[103], null);
                    if ((keyPressed & 1048576) != 0) {
                        flyChars = null;
                        flyStart = null;
                        flyY = null;
                        flyX = null;
                        System.gc();
                        changeState(5);
                    }

                    return;
                // Prompt before a level. While mode 3 is locked, it shows text 165 with OK only
                // and returns to the menu. Otherwise text 177 or 167 asks to continue, and
                // confirming clears the pending flag and loads the level.
                case 17:
                    boolean isAchievementHint = false;
                    String hintTitle = null;
                    String okLabel = null;
                    String cancelLabel = null;
                    
                    startPlayer(1);
                    if (screenMode == 3 && (achievements & 2) == 0) {
                        isAchievementHint = true;
                        hintTitle = texts[165];
                        okLabel = texts[102];
                    } else if (screenMode >= 7 && advancePending) {
                        hintTitle = texts[177];
                        okLabel = texts[102];
                        cancelLabel = texts[103];
                    } else if (hintPending) {
                        hintTitle = texts[167];
                        okLabel = texts[102];
                        cancelLabel = texts[103];
                    }

                    // Drawn once per entry into the state; changeState(17) sets dirty.
                    if (dirty) {
                        drawPromptBox(hintTitle, okLabel, cancelLabel, palette[18]);
                        dirty = false;
                    }

                    if ((keyPressed & 526352) != 0) {
                        if (isAchievementHint) {
                            changeState(5);
                        } else {
                            if (screenMode >= 7) advancePending = false;
                            else hintPending = false;
                            changeState(6);
                        }
                    } else if ((keyPressed & 1048576) != 0 && !isAchievementHint) {
                        changeState(5);
                    }
                    break;
                // Awards after a win. With none left, the game state is reset and either the menu
                // (mode 5) or the restart question of state 13 follows.
                case 18:
                    if (pendingAward == 0 && pendingMedal == 0) {
                        resetGameState();
                        if (screenMode == 5) {
                            changeState(5);
                            stateTimer = 1;
                            changeState(14);
                            enterScreen(1);
                            if (screenMode >= 7) menuCursor = 2;
                        } else {
                            changeState(13);
                        }
                    } else {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
                        drawMenuBand(100, 120, 2205126);
                        // The award is shown before the medal. Confirming the award starts the
                        // award sound again if a medal follows.
                        if (pendingAward > 0) {
                            textRenderer.drawStringBlock(screenGraphics, new StringBuffer().append(texts[168]).append(":^^^^").append(pendingAward <= 5 ? texts[150] : texts[151]).append(" ").append(pendingAward <= 5 ? pendingAward - 3 : pendingAward - 5).toString(), 120, 130, 17);
                            if ((keyPressed & 526352) != 0) {
                                pendingAward = 0;
                                if (pendingMedal > 0) startPlayer(4);
                            }
                        } else {
                            textRenderer.drawStringBlock(screenGraphics, new StringBuffer().append(texts[169]).append(":^^^^").append(pendingMedal == 1 ? texts[53] : texts[54]).toString(), 120, 130, 17);
                            if ((keyPressed & 526352) != 0) {
                                pendingMedal = 0;
                            }
                        }

                        drawSnow(screenGraphics);
                        drawFrameBars();
                        drawButtons(screenGraphics, null, texts[102]);
                    }
                    break;
                // Zoom of the pause menu over the board, changing zoomStep by one per frame.
                case 19:
                    // the pause menu zooms in when opened from the game and out when closed
                    boolean opening = prevState == 7;
                    fullRedraw = true;
                    drawDialogMenu();
                    // Any key skips the zoom. Opening ends at step 4 in the dialog menu state;
                    // closing ends below 0 back in play. zoomStep is set to 3, and the increment
                    // below still runs once.
                    if (keyPressed != 0 || (opening && zoomStep >= 4) || (!opening && zoomStep < 0)) {
                        zoomStep = 3;
                        changeState(opening ? 10 : 7);
                    }

                    zoomStep += opening ? 1 : -1;
            }

        } catch (Exception e) {

        }
    }

    /**
     * Runs the entry action for newState, then records the old state and switches. State 6 falls
     * through into 11 after its redirect check, so both share the reset of stateTimer and
     * stepIndex. An entry action that redirects by calling changeState itself returns early, so
     * the outer call changes nothing more.
     */
    private void changeState(int newState) {
        switch(newState) {
            case 5:
                levelActive = false;
                dirty = true;
                settling = true;
                textRenderer.findPalette(0);
                if (fullScreenSprite != null) {
                    fullScreenSprite = null;
                    fullScreenAnim = null;
                    System.gc();
                }

                // The background is kept when returning from the exit, message or prompt states,
                // which drew over it.
                if (state != 15 && state != 14 && state != 17) {
                    backgroundImage = null;
                }
                if (state == 16) titleMode = true;

                break;
            case 6:
                // Starting a new level from the menu first shows the prompt of state 17 while a
                // pending flag is set, or while the chosen mode 3 or 4 is still locked.
                if (state == 5 && (hintPending && screenMode <= 4 || advancePending && screenMode >= 7 || screenMode == 3 && (achievements & 2) == 0 || screenMode == 4 && (achievements & 4) == 0)) {
                    changeState(17);
                    return;
                }
            case 11:
                // Level music starts unless the load comes from the pause screen.
                if (screenId != 11) startPlayer(5);

                stateTimer = 0;
                stepIndex = 0;
                break;
            // Entering play drops the menu images and the cached packs 3 and 0, which play no
            // longer reads, and draws the footer legend into the board buffer.
            case 7:
                titleMode = false;
                screenId = -1;
                if (aboutImage != null) {
                    aboutImage = null;
                    System.gc();
                }

                releaseResource(3);
                releaseResource(0);
                System.gc();
                drawCandidates();
                break;
            // Solved: the cursor goes to the top-left cell. Mode 6 draws the board highlighted and
            // idles; other modes start the marking sweep of board state 7.
            case 8:
                int nextBoardState;
                notesAllowed = false;
                stepIndex = 0;
                markMode = 4;
                if (screenMode == 6) {
                    drawAllCells(true);
                    nextBoardState = 1;
                } else {
                    highlightRowCol(cursorX, cursorY, false);
                    moveState = 3;
                    nextBoardState = 7;
                }

                setBoardState(nextBoardState);
                cursorY = 0;
                cursorX = 0;
                drawFooter(null, null, null, false);
                break;
            // Win results: achievements, statistics and result texts.
            case 9:
                // Whole seconds of play time. The achievement limits, in minutes, are compared
                // against it after multiplying by 60.
                int X = (int)(elapsedTime / 1000L);

                for(int i = 0; i < achievementTable.length / 2; ++i) {
                    // Each pair unlocks only the first time. For example, mode 2 won in 20 minutes
                    // matches pair 3 (30 minutes) and pair 6 (no limit), giving pendingAward 11
                    // and pendingMedal 13.
                    if (screenMode == achievementTable[2 * i] && (X < achievementTable[2 * i + 1] * 60 || achievementTable[2 * i + 1] == 0) && (achievements & 1 << i + 8 - 1) == 0) {
                        achievements |= 1 << i + 8 - 1;
                        if (i < achievementTable.length / 2 - 2) {
                            pendingAward = i + 8;
                        } else {
                            pendingMedal = i + 8 - 1;
                            if (screenMode == 3) pendingMedal = 0;
                        }
                    }
                }

                // Modes 5 and 6 show only text 154, without statistics.
                if (screenMode > 4 && screenMode < 7) {
                    infoText = null;
                    promptText = texts[154];
                } else {
                    if (screenMode < 7) {
                        // The first win always sets the best time.
                        if (X < bestTimes[screenMode] || winCounts[screenMode] == 0) bestTimes[screenMode] = X;

                        totalTimes[screenMode] += X;
                        timeSums[screenMode] += X;
                        ++winCounts[screenMode];
                        hintTotals[screenMode] += hintCount;
                        // Running average of the correct-entry percentage. A second win at 90%
                        // after a first at 80% gives (80 * 1 + 90) / 2 = 85.
                        if (emptyCount != 0) averagePercents[screenMode] = (averagePercents[screenMode] * (winCounts[screenMode] - 1) + correctCount * 100 / emptyCount) / winCounts[screenMode];

                        hintPending = false;
                    } else {
                        advancePending = false;
                    }

                    board.remaining = 0;
                    // Result values: time, hints bought and correct-entry percentage, separated by
                    // line breaks.
                    infoText = new StringBuffer().append("^^").append(formatTime(elapsedTime / 1000L)).append("^^").append("^^").append(hintCount).append("^^").append("^^").append(correctCount * 100 / emptyCount).append("%").toString();
                    // Text 74 followed by one of texts 82 to 86, picked at random.
                    promptText = new StringBuffer().append(getText(74)).append(getText(82 + randomInt(5))).toString();
                }

                // The solved-board animation is freed once the result is shown.
                if (fullScreenSprite != null) {
                    fullScreenSprite.clearPalette(0);
                    fullScreenSprite = null;
                    fullScreenAnim = null;
                    System.gc();
                }
                break;
            case 10:
                dirty = true;
                fullRedraw = true;
                break;
            // Intro texts. The level number is inserted after the colon of text 65, and infoText
            // lists the mode name, the number of given digits as 81 - emptyCount, and the hint
            // budget.
            case 12:
                titleMode = false;
                screenId = -1;
                if (screenMode == 6) {
                    promptText = texts[91];
                    infoText = texts[92];
                } else if (screenMode == 7) {
                    promptText = texts[172];
                    infoText = null;
                } else {
                    int colon = texts[65].indexOf(":");
                    promptText = new StringBuffer().append(texts[65].substring(0, colon + 1)).append(" ").append(board.level).append(texts[65].substring(colon + 1)).toString();
                    infoText = new StringBuffer().append(getText(66)).append(":^^").append(getText(50 + screenMode)).append("^^").append(getText(68)).append(":^^").append(81 - emptyCount).append("^^").append(getText(70)).append(":^^").append(hintBudget).toString();
                }
                break;
            case 14:
                if (screenMode == 14) return;
                break;
            case 16:
                creditsInit = false;
                creditsReady = false;
                titleMode = false;
                startPlayer(5);
                break;
            case 17:
                dirty = true;
                break;
            case 18:
                titleMode = false;
                if (pendingAward != 0 || pendingMedal != 0) startPlayer(4);

                break;
            case 19:
                // Opening from play starts the zoom at 0; closing starts it at 5.
                zoomStep = state == 7 ? 0 : 5;
        }

        // Every new state starts with the typing and the key latch reset.
        inputLatched = false;
        animTick = 0;
        prevState = state;
        state = newState;
    }

    /**
     * Loads about.png once. Callers set it to null again to free memory.
     */
    private void loadAboutImage() {
        if (aboutImage == null) {
            try {
                aboutImage = Image.createImage("/PSDK/about.png");
            } catch (Exception e) {
            }
        }

    }

    /**
     * Replaces numberFont with item index of pack 4, sets palettes 0 to 3 and builds images for
     * passes 0 to 3. Palette slot 4 is set and cleared by drawLoadingBar.
     */
    private void loadSkin(byte index) {
        skinIndex = index;
        numberFont = null;
        numberFont = new SpriteFont();
        loadSprite(0 + skinIndex, numberFont, 4);
        numberFont.setPaletteCount(5);
        numberFont.setPalette(0, 14);
        numberFont.setPalette(1, 8);
        numberFont.setPalette(2, 9);
        numberFont.setPalette(3, 10);

        for(int pass = 0; pass <= 3; ++pass) {
            numberFont.buildImages(pass, 0, -1, -1);
        }

    }

    /**
     * Loads in phases selected by stateTimer. -20 reads the pack tables, texts and splash sprite.
     * -10 lays out the board and loads the icon and text fonts. 10 to 80 load one part per
     * loading-bar step. Fonts that are already present are kept.
     */
    private void initScreen() {
        if (stateTimer == -20) {
            loadResourceTables();
            loadTexts();
            loadResource(3);
            fullScreenSprite = new SpriteFont();
            loadSprite(0, fullScreenSprite, 3);
            fullScreenAnim = new SpriteAnimation(fullScreenSprite);
            fullScreenAnim.setSequence(0);
            fullScreenAnim.setOrigin(120, 160);
            fullScreenAnim.looping = false;
        } else if (stateTimer == -10) {
            modeIndex = 0;
            boardX = 10;
            boardY = 47;

            // Cell i starts i * 24 pixels in, plus 2 for each earlier box, so cell 4 is at 96 + 2
            // + 10 = 108 across.
            for(int i = 0; i < 9; ++i) {
                int value = i * 24 + i / 3 * 2;
                cellX[i] = (short)(value + boardX);
                cellY[i] = (short)(value + boardY);
            }

            if (iconFont == null) {
                iconFont = new SpriteFont();
                loadSprite(8, iconFont, 3);
                iconFont.buildImages(0, 0, -1, -1);
                cursorSprite = new SpriteAnimation(iconFont);
            }

            if (textRenderer == null) {
                textRenderer = new SpriteFont();
                loadSprite(4, textRenderer, 3);
                textRenderer.setPaletteCount(2);
                textRenderer.setPalette(0, 0);
                textRenderer.setPalette(1, 8);
                textRenderer.buildImages(0, 0, -1, -1);
            }
        } else {
            switch(stateTimer) {
                case 10:
                    if (numberFont == null) loadSkin(skinIndex);
                    break;
                case 20:
                default:
                    break;
                case 30:
                    if (candidateFont == null) {
                        candidateFont = new SpriteFont();
                        loadSprite(5, candidateFont, 3);
                    }

                    if (null != candidateFont) {
                        candidateFont.setPaletteCount(2);
                        candidateFont.setPalette(1, 8);
                        candidateFont.setPalette(0, 11);
                        candidateFont.buildImages(0, 0, -1, -1);
                    }
                    break;
                // Step 40 loads all sounds and sets playerIndex to -1, so the first startPlayer(1)
                // may play.
                case 40:
                    loadSounds();
                    playerIndex = -1;
                    textRenderer.buildImages(1, 0, -1, -1);
                    break;
                case 50:
                    if (promptFont == null) {
                        promptFont = new SpriteFont();
                        loadSprite(7, promptFont, 3);
                    }
                    break;
                case 60:
                    if (overlayFont == null) {
                        overlayFont = new SpriteFont();
                        loadSprite(9, overlayFont, 3);
                        overlayAnim = new SpriteAnimation(overlayFont);
                    }
                    break;
                case 70:
                    if (shadowImage == null) shadowImage = loadImage(1, 3);

                    break;
                case 80:
                    if (infoFont == null) {
                        infoFont = new SpriteFont();
                        loadSprite(6, infoFont, 3);
                        infoFont.buildImages(0, 0, -1, -1);
                        infoFont.charSpacing = -1;
                    }

                    // The preview boards are taken once and reused.
                    if (hintGrid == null) {
                        hintGrid = board.snapshot(0, 0);
                        previewGrid = board.snapshot(51, 0);
                    }
            }

        }
    }

    /**
     * Drops every large reference and requests collection before the MIDlet is destroyed. Nothing
     * may draw or load afterwards.
     */
    private void releaseAll() {
        gridLinesOn = false;
        resourceData = null;
        resourceCounts = null;
        resourceOffsets = null;
        texts = null;

        cellX = null;
        cellY = null;

        averagePercents = null;
        textRenderer = null;
        numberFont = null;
        iconFont = null;
        candidateFont = null;
        cursorSprite = null;

        players = null;
        playerIndex = -1;
        promptFont = null;
        overlayFont = null;
        overlayAnim = null;
        infoFont = null;
        skinColors = null;
        flyChars = null;
        flyStart = null;

        flyY = null;
        flyX = null;
        menuTable = null;
        snowKind = null;
        snowDrift = null;
        snowSpeed = null;
        snowX = null;
        snowY = null;

        bufferImage = null;
        backgroundImage = null;
        bufferGraphics = null;
        screenGraphics = null;

        board = null;
        System.gc();
    }

    private String getText(int index) {
        return texts[index];
    }

    /**
     * Opens menu screen newScreenId. It sets titleMode, starts the level music when leaving the
     * title screens outside a level, resets the cursor and preloads selection from the setting the
     * screen edits.
     */
    private void enterScreen(int newScreenId) {
        boolean wasTitleMode = titleMode;
        titleMode = newScreenId == 1 || (newScreenId == 41 && state == 5) || newScreenId == 67 || newScreenId == 22 || newScreenId == 27;

        if (!titleMode && wasTitleMode && !levelActive) startPlayer(5);

        menuCursor = 0;
        // The cached background pack is only needed by screen 70.
        if (screenId == 70) releaseResource(0);

        if (newScreenId == 56) {
            selection = inputMode;
        } else if (newScreenId == 27 && advancePending) {
            menuCursor = 1;
        } else if (newScreenId == 70) {
            selection = optionCount > 0 ? optionCount - 1 : 0;
        } else if (newScreenId == 58) {
            if (!levelActive) backgroundImage = null;
            selection = skinIndex;
        } else if (newScreenId == 18) {
            resultCode = 0;
        } else if (newScreenId == 1 && hintPending) {
            // With hintPending set, the main menu opens on its last row.
            menuCursor = (menuTable[1] & 255) - 1;
        } else if (newScreenId == 84) {
            selection = showHighlight ? 0 : 1;
        } else if (newScreenId == 89) {
            selection = cursorOn ? 0 : 1;
        } else {
            if (newScreenId == 75) {
                if (!levelActive) backgroundImage = null;
                selection = boardStyle;
            } else {
                selection =  0;
            }
        }

        needsRedraw = true;
        // Back from the new screen returns to the previous one.
        prevScreenId = screenId;
        screenId = newScreenId;
        dirty = true;
    }

    /**
     * Row count from the low byte of the screen's entry, minus the last row when its feature is
     * off: screen 1 without hintPending, screen 27 without advancePending and screen 49 without
     * timerEnabled.
     */
    private int computeMenuCount() {
        itemCount = menuTable[screenId] & 255;
        if (!hintPending && screenId == 1) --itemCount;
        if (!advancePending && screenId == 27) --itemCount;
        if (timerEnabled == false && screenId == 49) --itemCount;
        return itemCount;
    }

    /**
     * Menu keys for the current screenId. Left and right cycle option values, up and down move the
     * cursor with wrap, -6, -5 or 5 runs the selected entry, and -7 goes back.
     */
    private void handleMenuInput() {
        computeMenuCount();
        // Acts only when at most one key is new: (k & (k - 1)) == 0 holds for 0 and for a single
        // bit.
        if (itemCount != 0 && (keyPressed & keyPressed - 1) == 0) {
            // the top byte of a menu entry points at the number of values it cycles through
            int sizeIndex = menuTable[screenId + menuCursor + 1] >> 24;
            // 0 means the entry has no values to cycle.
            int optionSize = sizeIndex > 0 ? menuTable[sizeIndex] : 0;
            if (screenId == 18 && (keyPressed & 16643) != 0) {
                animTick = 0;
                inputLatched = false;
            }

            // Only relevant keys clear the error text and trigger a redraw.
            if ((optionSize > 0 && (keyPressed & 5132) != 0) || (optionSize == 0 && itemCount > 0 && (keyPressed & 16643) != 0)) {
                errorFlag = false;
                dirty = true;
                needsRedraw = true;
            }

            if (optionSize > 0) {
                if ((keyPressed & 1028) != 0) {
                    // Cycles down with wrap: with 3 values, 0 goes to (0 + 3 - 1) % 3 = 2.
                    selection = (selection + optionSize - 1) % optionSize;
                    // Screens 70, 58 and 75 show a one-frame message strip after each change.
                    if (screenId == 70 || screenId == 58 || screenId == 75) {
                        stateTimer = 0;
                        changeState(14);
                    }
                } else if ((keyPressed & 4104) != 0) {
                    selection = (selection + 1) % optionSize;
                    if (screenId == 70 || screenId == 58 || screenId == 75) {
                        stateTimer = 0;
                        changeState(14);
                    }
                }
            }

            // Up. Screen 11 skips the rows that drawDialogMenu hides: in mode 5 rows 1 and 2, so
            // row 3 goes to 0; in mode 6 row 2.
            if ((keyPressed & 257) != 0) {
                if (screenId == 11) {
                    if (menuCursor == 3 && screenMode == 5) {
                        menuCursor -= 2;
                    } else if ((menuCursor == 3 && screenMode == 6) || (!hintPending && screenId == 1 && menuCursor == 0)) {
                        menuCursor -= 1;
                    }
                }

                menuCursor = (menuCursor + itemCount - 1) % itemCount;
                resultCode = 0;
            } else if ((keyPressed & 16386) != 0) {
                // Down, with the same skips; in mode 5 row 0 goes to 3.
                if (screenId == 11) {
                    if (menuCursor == 0 && screenMode == 5) {
                        menuCursor += 2;
                    } else if ((menuCursor == 1 && screenMode == 6) || (!hintPending && screenId == 1 && menuCursor == itemCount - 2)) {
                        menuCursor += 1;
                    }
                }

                menuCursor = (menuCursor + 1) % itemCount;
                resultCode = 0;
            }

            if ((keyPressed & 526352) != 0) {
                errorFlag = false;
                // A screen with no rows returns to the previous one.
                if (menuTable[screenId] == 0) {
                    enterScreen(prevScreenId);
                    return;
                }

                // Entry fields: target screen, mode parameter and choice.
                int target = (menuTable[screenId + menuCursor + 1] & 0xff00) >> 8;
                int param = (menuTable[screenId + menuCursor + 1] & 16711680) >> 16;
                int choice = menuTable[screenId + menuCursor + 1] & 255;
                switch (screenId) {
                    case 1:
                        if (choice == 55) changeState(16);
                        else if (choice == 46) changeState(15);
                        else if (choice != 44 && choice != 45) errorFlag = true;

                        break;
                    case 11:
                        if (choice == 59) {
                            changeState(19);
                        } else if (choice == 42) {
                            changeState(13);
                        } else if (choice == 134) {
                            soundEnabled = !soundEnabled;
                            dirty = true;
                            stopPlayer(playerIndex);
                        } else if (choice != 45) errorFlag = true;

                        break;
                    // Hint purchase.
                    case 18:
                        // Cost by row: 2, 4 or 10 points.
                        int cost = menuCursor == 2 ? 10 : (menuCursor + 1) * 2;
                        if (hintBudget - cost < 0) {
                            resultCode = -2;
                            inputLatched = false;
                            animTick = 0;
                            return;
                        }

                        // A candidate hint on a fixed cell is refused with resultCode -1.
                        if (menuCursor == 0 && board.playerGrid[cursorX][cursorY] > 0) {
                            resultCode = -1;
                            inputLatched = false;
                            animTick = 0;
                            return;
                        }

                        hintBudget -= cost;
                        ++hintCount;
                        // Row 0 lists candidates, row 1 reveals a cell and row 2 checks the board.
                        moveState = menuCursor + 1;
                        if (moveState == 2) {
                            idleTicks = 0L;
                            highlightRowCol(cursorX, cursorY, false);

                            // Reveal: the search starts at a random cell and walks forward,
                            // wrapping, to the first empty one. It reads playerGrid when
                            // board.initialEmpty is 0 and cellValues otherwise. Cell 40 is column
                            // 4, row 4.
                            int cell = randomInt(81);
                            while ((board.initialEmpty == 0 ? board.playerGrid[cell % 9][cell / 9] : board.cellValues[cell % 9][cell / 9]) > 0) {
                                cell = (cell + 1) % 81;
                            }

                            markMode = 4;
                            cursorX = cell % 9;
                            cursorY = cell / 9;
                            setCell(cursorX, cursorY, 0);
                            revealCell(cursorX, cursorY);
                            cursorSprite.setOrigin(cellX[cursorX], cellY[cursorY]);
                            setBoardState(7);
                            setCellFrame(0, true);
                        } else {
                            hintTimer = 40;
                        }

                        // Candidate hint: counts the notes in the cursor cell. With no notes the
                        // answer is the solution digit; otherwise the noted digits are listed.
                        if (moveState == 1) {
                            byte[] notes = board.notesOf(cursorX, cursorY);
                            hintMessage = "";
                            int count = 0;

                            for(int digit = 1; digit <= 9; ++digit) {
                                if (notes[digit] != 0) ++count;
                            }

                            if (count == 0) {
                                hintMessage = new StringBuffer().append(hintMessage).append(board.solution[cursorX][cursorY]).toString();
                            } else {
                                int seen = 0;

                                // Joining the list: notes 2, 5 and 7 give "2, 5", then a line
                                // break and text 133, then " 7". Two notes 2 and 5 give "2", a
                                // space, text 133, then " 5".
                                for(int digit = 1; digit <= 9; ++digit) {
                                    if (notes[digit] != 0) {
                                        if (++seen == count && count > 1) {
                                            if (count > 2) {
                                                hintMessage = new StringBuffer().append(hintMessage).append("^^").toString();
                                                hintMessage = new StringBuffer().append(hintMessage).append(texts[133]).toString();
                                            } else {
                                                hintMessage = new StringBuffer().append(hintMessage).append(" ").append(texts[133]).toString();
                                            }
                                        }

                                        if (seen == 1) {
                                            hintMessage = new StringBuffer().append(hintMessage).append(digit).toString();
                                        } else {
                                            hintMessage = new StringBuffer().append(hintMessage).append(seen == count ? " " : ", ").append(digit).toString();
                                        }
                                    }
                                }
                            }

                            // The closing text depends on whether more than one digit is noted.
                            hintMessage = new StringBuffer().append(hintMessage).append("^^").append(count > 1 ? texts[76] : texts[178]).toString();
                            markMode = 4;
                            setCellFrame(inputMode == 2 ? 12 : 16, true);
                            setBoardState(3);
                            startPlayer(2);
                            changeState(7);
                            return;
                        }

                        pendingMove = 0;
                        // Board check: the cursor goes to the top-left cell, play stops, and the
                        // sweep of board state 7 starts on a freshly built buffer.
                        if (moveState == 3) {
                            moveSteps = 0;
                            highlightRowCol(cursorX, cursorY, false);
                            cursorY = 0;
                            cursorX = 0;
                            inPlay = false;
                            hintsAllowed = false;
                            notesAllowed = false;
                            setBoardState(7);
                            commitBoardBuffer();
                        }

                        // Hint sounds 2 to 4, one for each hint row.
                        if (moveState > 0) startPlayer(2 + moveState - 1);

                        changeState(7);
                        break;
                    // Pause menus. Choice 59 closes with the zoom, 134 toggles sound and resets
                    // the menu tune count, and 64 opens a target screen.
                    case 41:
                    case 49:
                        infoScreen = -1;
                        if (choice == 59) changeState(19);
                        else if (choice == 134) {
                            soundEnabled = !soundEnabled;
                            dirty = true;
                            playCount = 0;
                            stopPlayer(playerIndex);
                        } else if (choice != 64) errorFlag = true;

                        // A note entry left open in input mode 0 is closed.
                        if (boardState == 3 && inputMode == 0 && markMode == 4) setBoardState(1);

                        break;
                    // Input mode confirmed. While a digit is being entered, the cursor animation
                    // is switched to match the new mode, and the confirmation strip of state 14
                    // runs from 100.
                    case 56:
                        inputMode = (byte)selection;
                        stopScreenMaybe();
                        int frame = 0;
                        if (boardState == 3) {
                            switch(inputMode) {
                                case 0:
                                    if (boardState == 3) {
                                        if (markMode != 4) frame = 16;
                                        else setBoardState(1);
                                    }
                                    break;
                                case 1:
                                    frame = 16;
                                    break;
                                case 2:
                                    frame = 12;
                            }
                        }

                        setCellFrame(frame, true);
                        stateTimer = 100;
                        changeState(14);
                        break;
                    default:
                        break;
                }

                // Entries 45 and 64 open their target screen; entry 44 starts a level in the mode
                // held in the parameter.
                if (target != 0) {
                    if (choice != 45 && choice != 64) {
                        if (choice == 44) {
                            screenMode = param;
                            changeState(6);
                        }
                        return;
                    }
                    enterScreen(target);
                }
            } else if ((keyPressed & 1048576) != 0) {
                if (screenId != 1) errorFlag = false;

                if (screenId == 58 && skinIndex != selection) loadSkin(skinIndex);

                if (screenId == 70 || ((screenId == 75 || screenId == 58) && !levelActive)) backgroundImage = null;

                if (aboutImage != null) {
                    aboutImage = null;
                    System.gc();
                }

                stopScreenMaybe();
            }

        }
    }

    /**
     * Leaves the current screen. Screen 11 closes through the zoom and screen 18 returns to play.
     * Any other screen with a parent in menuTable opens that parent on its saved cursor row.
     */
    private void stopScreenMaybe() {
        if (state != 10) {
            if (screenId == 34 || screenId == 56 || screenId == 58) {
                bufferGraphics = null;
            }
        }

        if (screenId == 11 || screenId == 18) {
            if (screenId == 11) {
                changeState(19);
            } else {
                changeState(7);
            }

            prevScreenId = 0;
        } else if (menuTable[screenId] >> 8 != 0) {
            int i;
            // Screen 49 replaces 41 during a level; outside a level the saved row of screen 41 is
            // moved up by one.
            if ((i = menuTable[screenId] >> 8 & 255) == 41 && levelActive) i = 49;

            int nextMenuCursor = menuTable[screenId] >> 16;
            if (i == 41 && !levelActive) --nextMenuCursor;
            enterScreen(i);
            menuCursor = nextMenuCursor;
        }

        dirty = true;
        fullRedraw = true;
    }

    /**
     * Formats seconds as mm:ss with two-digit padding: 125 gives 02:05 and 6000 gives 100:00. From
     * 1000 minutes on it shows "999+", except on screen 34.
     */
    private static String formatTime(long elapsedSeconds) {
        int minutes = (int)(elapsedSeconds / 60L);
        int seconds = (int)(elapsedSeconds % 60L);
        if (minutes >= 1000 && screenId != 34) return "999+";

        return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
    }

    /**
     * Rebuilds the texts of option screen key for option index, but only when either has changed,
     * then requests a full redraw.
     */
    private void updateInfoPanel(int key, int index) {
        if (infoScreen != key || index != infoIndex) {
            if (key != -1) {
                fullImage = key == 56 || key == 34 || key == 84 || key == 89;
                switch(key) {
                    case 34:
                        optionValues = new String[7];
                        titleText = texts[62];
                        subtitleText = texts[50 + index];
                        optionLabels = new String[]{texts[112], texts[113], texts[114], texts[115], texts[116], texts[117], texts[118]};
                        optionValues[0] = formatTime(totalTimes[index]);
                        optionValues[1] = new StringBuffer().append(playCounts[index]).append("").toString();
                        optionValues[2] = new StringBuffer().append(winCounts[index]).append("").toString();
                        int averageTime = winCounts[index] > 0 ? timeSums[index] / winCounts[index] : 0;
                        optionValues[3] = formatTime(averageTime);
                        optionValues[4] = new StringBuffer().append(hintTotals[index]).append("").toString();
                        int bestTime = bestTimes[index];
                        optionValues[5] = bestTime == 0 ? texts[107] : formatTime(bestTime);
                        optionValues[6] = new StringBuffer().append(averagePercents[index]).append("%").toString();
                        break;
                    case 56:
                        titleText = texts[125];
                        subtitleText = texts[109 + index];
                        if (index == 0) {
                            optionLabels = new String[]{texts[56]};
                        } else if (index == 1) {
                            optionLabels = new String[]{texts[57]};
                        } else if (index == 2) {
                            optionLabels = new String[]{texts[58]};
                        }
                        break;
                    case 58:
                        titleText = texts[123];
                        // The skin name is text 80 plus a letter: index 0 gives 'A' and index 1
                        // gives 'B'.
                        subtitleText = new StringBuffer().append(texts[80]).append(' ').append((char)(65 + index)).toString();
                        optionLabels = null;
                        break;
                    case 70:
                        titleText = texts[105];
                        // Image option names. Indices 0 to 2 use text 149 with 1 to 3, indices 3
                        // and 4 use text 150 with 1 and 2, and later ones use text 151 counting
                        // from 1. So index 4 gives text 150 and 2.
                        subtitleText = new StringBuffer().append(index + 1 <= 3 ? new StringBuffer().append(texts[149]).append(" ").toString() : index + 1 <= 5 ? new StringBuffer().append(texts[150]).append(" ").toString() : new StringBuffer().append(texts[151]).append(" ").toString()).append(index + 1 > 3 ? (index + 1 <= 5 ? index + 1 - 3 : index + 1 - 5) : index + 1).toString();
                        optionLabels = null;
                        break;
                    case 75:
                        titleText = texts[124];
                        subtitleText = new StringBuffer().append(texts[127]).append(" ").append(index + 1).toString();
                        optionLabels = null;
                        break;
                    case 84:
                    case 89:
                        titleText = key == 89 ? texts[193] : texts[181];
                        subtitleText = index == 0 ? texts[135] : texts[136];
                        // The toggle label is the first row of the current menu.
                        optionLabels = new String[]{texts[menuTable[screenId + 1] & 255]};
                }
            }

            // Only the statistics screen keeps right-aligned values.
            if (key != 34) optionValues = null;

            infoScreen = key;
            infoIndex = index;
            dirty = true;
            fullRedraw = true;
        }
    }

    /**
     * Draws the option panel built by updateInfoPanel. The static parts are drawn only while
     * dirty; the locked-image notice and the animated subtitle arrows are redrawn every frame.
     */
    private void drawInfoPanel() {
        int row = 0;
        boolean failAchieve = false;
        // An image whose achievement bit is clear is locked: a lock icon and a blinking text
        // replace it, and OK is hidden.
        if (((1 << infoIndex & achievements) == 0) && infoScreen == 70) {
            failAchieve = true;
        }

        int labelY = fullImage ? 66 : 284;
        if (dirty) {
            screenGraphics.setClip(0, 0, 240, 320);
            if ((infoScreen == 70 && !failAchieve) || infoScreen == 75 || infoScreen == 58) {
                if (infoScreen == 70 && needsRedraw) {
                    backgroundImage = null;
                    loadResource(0);
                }

                try {
                    if (backgroundImage == null) {
                        resetImageIndex();
                        backgroundImage = loadImage(0 + (infoScreen == 70 ? infoIndex : imageIndex), 0);
                        settling = true;
                    }

                    System.gc();

                    byte keptSkin;
                    // The skin is loaded for preview, but skinIndex is restored so the setting
                    // does not change. Back reloads the kept skin when it differs.
                    if (infoScreen == 58) {
                        keptSkin = skinIndex;
                        if (needsRedraw) {
                            loadSkin((byte)infoIndex);
                        }

                        skinIndex = keptSkin;
                    }

                    Thread.yield();
                    screenGraphics.setClip(0, 33, 240, 241);
                    screenGraphics.drawImage(backgroundImage, 0, 0, 20);
                    screenGraphics.setClip(0, 0, 240, 320);
                } catch (Exception e) {
                }
            } else if (fullImage) {
                loadAboutImage();
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.drawImage(aboutImage, 0, 0, 20);
            }

            if (infoScreen == 58) {
                drawBoardPreview();
            } else if (infoScreen == 75) {
                drawBoardPreview();
            } else if (optionLabels != null) {
                for(row = 0; row < optionLabels.length; ++row) {
                    // Rows are 23 pixels apart starting at y 110. The toggle screens centre their
                    // label; other screens left-align it, with values right-aligned at x 230.
                    textRenderer.drawStringBlock(screenGraphics, optionLabels[row], infoScreen != 84 && infoScreen != 89 ? 10 : 120, 110 + row * 23, (infoScreen != 84 && infoScreen != 89 ? 4 : 1) | 16);
                    if (optionValues != null) {
                        textRenderer.drawString(screenGraphics, optionValues[row], 230, 110 + row * 23, 24);
                    }
                }
            }

            screenGraphics.setClip(0, 0, 240, 320);
            if (!fullImage) {
                screenGraphics.setClip(0, 33, 240, 241);
                // Board styles above 2 are previewed with grid lines.
                drawGridShading(screenGraphics, infoScreen == 75 ? infoIndex > 2 : gridLinesOn);
                if (infoIndex == optionCount - 1 && infoScreen == 70) {
                    iconFont.drawFrame(screenGraphics, 67, 230, 265);
                }

                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.setColor(palette[18]);
                screenGraphics.fillRect(0, 0, 240, 32);
                screenGraphics.fillRect(0, 275, 240, 45);

                screenGraphics.setColor(palette[16]);
                screenGraphics.setColor(palette[16]);
                screenGraphics.drawLine(0, 274, 241, 274);
            }

            screenGraphics.setColor(palette[16]);
            screenGraphics.drawLine(0, 32, 241, 32);
            textRenderer.drawString(screenGraphics, titleText, 120, 10, 5);
            screenGraphics.setColor(16777215);
            drawButtons(screenGraphics, texts[103], (infoScreen == 34 || failAchieve) ? null : texts[102]);
            settling = true;
            dirty = false;
            needsRedraw = false;
        }

        if (infoScreen == 70 && failAchieve) {
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(0, 33, 240, 242);
            iconFont.drawFrame(screenGraphics, 75, 109, 101);
            if (frameCount % 24L > 7L) {
                textRenderer.drawStringBlock(screenGraphics, texts[152 + infoIndex], 120, 160, 17);
            }
        }

        if (subtitleText != null) {
            textRenderer.drawString(screenGraphics, subtitleText, 120, labelY, 17);
        }

        if (subtitleText != null) {
            if (!fullImage) {
                screenGraphics.setColor(palette[18]);
                screenGraphics.fillRect(30, labelY, 20, 9);
                screenGraphics.fillRect(190, labelY, 20, 9);
            } else {
                screenGraphics.setClip(30, labelY, 20, 9);
                screenGraphics.drawImage(aboutImage, 0, 0, 20);
                screenGraphics.setClip(190, labelY, 20, 9);
                screenGraphics.drawImage(aboutImage, 0, 0, 20);
            }

            screenGraphics.setClip(0, 0, 240, 320);
            // Shows frame 60, 61 or 62, each for two frames.
            iconFont.drawFrame(screenGraphics, 60 + (int)frameCount % 6 / 2, 120, labelY);
        }
    }

    // soft key labels: the OK and Back texts are drawn as icons
    private void drawButtons(Graphics graphics, String rightLabel, String leftLabel) {
        // The left label goes to the bottom-left corner (x 16 as an icon, x 2 as text) and the
        // right label to the bottom-right (x 239 or 238). In Graphics, anchors 36 and 40 mean
        // bottom-left and bottom-right.
        textRenderer.findPalette(0);
        if (leftLabel != null) {
            if (leftLabel.equals(texts[102])) {
                iconFont.drawFrame(graphics, 78, 16, 318);
            } else if (leftLabel.equals(texts[103])) {
                iconFont.drawFrame(graphics, 76, 16, 318);
            } else {
                textRenderer.drawString(graphics, leftLabel, 2, 318, 36);
            }
        }

        if (rightLabel != null) {
            if (rightLabel.equals(texts[102])) {
                iconFont.drawFrame(graphics, 78, 239, 320);
                return;
            }
            if (rightLabel.equals(texts[103])) {
                iconFont.drawFrame(graphics, 76, 239, 320);
                return;
            }
            textRenderer.drawString(graphics, rightLabel, 238, 318, 40);
        }
    }

    /**
     * Draws the title carousel for screenId: the background and looping animation, the rows around
     * the cursor sliding in after a move, and the cursor marker. Images load lazily on the first
     * dirty frame, and each load sets settling so its delay does not turn into key presses.
     */
    private void drawMenu() {
        if (cursorSprite.currentSequence != 18) {
            cursorSprite.setSequence(18);
            cursorSprite.looping = true;
            cursorSprite.setOrigin(120, 250);
        }

        computeMenuCount();
        try {
            if (dirty) {
                if (backgroundImage == null) {
                    backgroundImage = loadImage(2, 3);
                    System.gc();
                    settling = true;
                }

                if (carouselSprite == null) {
                    carouselSprite = new SpriteFont();
                    loadSprite(3, carouselSprite, 3);
                    carouselSprite.buildImages(0, 0, -1, -1);
                    carouselSprite.buildImages(0, 0, -1, -1);
                    carouselAnim = new SpriteAnimation(carouselSprite);
                    carouselAnim.setSequence(0);
                    carouselAnim.setOrigin(120, 160);
                    carouselAnim.looping = true;
                    System.gc();
                    settling = true;
                }
            }
        } catch (Exception e) {
        }

        // candidateFont was switched to another palette for play, so it is rebuilt for the menu on
        // return.
        if (candidateFont.paletteIndex != 0) {
            candidateFont.findPalette(11);
            candidateFont.buildImages(0, 0, -1, -1);
            candidateFont.clearPalette(1);
            settling = true;
        }

        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        carouselAnim.draw(0, 0, 0, true);
        screenGraphics.setClip(0, 225, 240, 51);
        int shownCursor = menuCursor;
        // A move this frame starts the slide: up gives -8 and down +8.
        if ((keyPressed & 257) != 0 && slideOffset == 0) slideOffset = -8;

        if ((keyPressed & 16386) != 0 && slideOffset == 0) slideOffset = 8;

        // During the first half of a slide the highlight stays on the row just left.
        if (slideOffset > 4) shownCursor = menuCursor - 1;

        if (slideOffset < -4) shownCursor = menuCursor + 1;

        // Draws rows -1 to 1 around the cursor, widened to -2 to 2 while sliding so no gap shows.
        for (int row = slideOffset == 0 ? -1 : -2; row < (slideOffset == 0 ? 2 : 3); row++) {
            SpriteFont font = row == shownCursor - menuCursor ? textRenderer : candidateFont;
            boolean failed = false;
            if (row == shownCursor - menuCursor) {
                font.findPalette(0);
                if (errorFlag) failed = true;
            }

            // Rows wrap: with 5 items and the cursor on 0, row -1 shows item 4.
            int item = menuTable[screenId + 1 + (row + itemCount + menuCursor) % itemCount] & 255;
            String label = texts[failed ? 205 : item];
            if (screenId == 41 && item == 134) {
                label = new StringBuffer().append(label).append(": ").append(soundEnabled ? texts[135] : texts[136]).toString();
            }

            // Rows are 16 pixels apart, centred on y 250.
            int y = 250 + slideOffset + row * 16;
            font.drawString(screenGraphics, label, 120, y, 3);
            // Locked modes carry a lock icon.
            if (row == shownCursor - menuCursor && (item == 53 && (2 & achievements) == 0 || item == 54 && (4 & achievements) == 0)) {
                iconFont.drawFrame(screenGraphics, 74, 37, -8 + y);
            }
        }

        textRenderer.findPalette(0);
        screenGraphics.setClip(0, 0, 240, 320);
        cursorSprite.draw(0, 0, 0, true);
        // Halving brings the offset back to 0 within four frames.
        slideOffset /= 2;
        drawButtons(screenGraphics, screenId == 1 ? null : texts[103], texts[102]);
        dirty = false;
    }

    /**
     * Darkens the background with black lines on every second row, then draws a band with the
     * message and the optional labels at y 273.
     */
    private void drawPromptBox(String message, String leftLabel, String rightLabel, int bandColor) {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        screenGraphics.setColor(0);
        for (int line = 0; line <= 320; line += 2) {
            screenGraphics.drawLine(0, line, 240, line);
        }

        drawMenuBand(163, 112, bandColor);
        if (message != null) {
            textRenderer.drawStringBlock(screenGraphics, message, 120, 171, 17);
        }

        if (leftLabel != null) {
            textRenderer.drawString(screenGraphics, leftLabel, 2, 273, 36);
        }

        if (rightLabel != null) {
            textRenderer.drawString(screenGraphics, rightLabel, 238, 273, 40);
        }
    }

    /**
     * Draws the preview board by swapping previewGrid into board.cellValues, because drawCell
     * reads the board. The original is restored at the end, and for screen 75 the style flags are
     * restored too.
     */
    private void drawBoardPreview() {
        Graphics graphics = screenGraphics;
        short[][] savedValues = board.cellValues;
        board.cellValues = previewGrid;
        graphics.setClip(0, 32, 240, 243);
        byte savedStyle = boardStyle;
        if (infoScreen == 75) {
            boardStyle = (byte)infoIndex;
            gridLinesOn = boardStyle > 2;
            plainCells = boardStyle % 3 == 0;
        }

        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                // Style 1 for given digits, 5 when the entry differs from the low five bits of
                // hintGrid, 2 for other entries and 0 for empty cells.
                drawCell(graphics, col, row, previewGrid[col][row] > 0 ? hintGrid[col][row] > 0 ? 1 : previewGrid[col][row] != (hintGrid[col][row] & 31) ? 5 : 2 : 0, true);
            }
        }

        if (infoScreen == 75) {
            boardStyle = savedStyle;
            gridLinesOn = boardStyle > 2;
            plainCells = boardStyle % 3 == 0;
        }

        board.cellValues = savedValues;
    }

    /**
     * One frame of play. It handles undo or input, then draws the board buffer, tutorial, overlay
     * and cursor in that order, and tracks the time of the last key.
     */
    private void updateGame() {
        // Back undoes the last entry
        if ((keyPressed & 1048576) != 0 && pendingMove != 0 && (boardState == 1 || boardState == 3 && moveState != 1 || boardState == 8)) {
            // Undo swaps the saved value with the current one, so a second Back redoes.
            // pendingMove goes from 1 to 2 and back, and drawOverlay shows icon 72 or 73 to match.
            if (notesAllowed && markMode != 4) {
                markMode = 4;
                drawCandidates();
            }

            markMode = 4;
            highlightRowCol(cursorX, cursorY, false);
            cursorX = pendingX;
            cursorY = pendingY;
            highlightRowCol(cursorX, cursorY, true);
            int oldValue = pendingOld;
            int oldMove = pendingMove;
            pendingOld = board.cellValues[cursorX][cursorY];
            pendingMove = 1;
            // A negative saved value was a note state, so the cell is cleared before that value is
            // written back.
            if (oldValue < 0) setCell(pendingX, pendingY, 0);

            setCell(pendingX, pendingY, oldValue);
            if (oldMove == 1) pendingMove = 2;

            setBoardState(oldValue < 0 ? 1 : 8);
            setCellFrame(0, true);
        } else {
            // While a tutorial step with a prompt waits, the first key only completes the dialog
            // typing.
            if (boardState == 10 && tutorialScript[stepIndex] >= 0) consumeInput();

            handleGameInput();
            if (screenMode == 5) updateTutorial();

            tickTimers();
        }

        if ((keyPressed & 262144) != 0 && notesAllowed) drawCandidates();

        // Board states 9 and 10 draw their own screens, so the buffer is not copied over them.
        if (boardState != 9 && boardState != 10) commitBoardBuffer();

        if (screenMode == 5 && boardState == 10) drawTutorial();

        drawOverlay();
        if (boardState != 9 && boardState != 10 && (boardState != 1 || state != 8)) drawCursor();

        // Any key refreshes the idle time used by the tips.
        if (keyPressed != 0) {
            lastInputTime = elapsedTime;
            return;
        }

        if ((elapsedTime - lastInputTime) / 1000L > 5L && tipShown) {
            lastInputTime = elapsedTime;
            tipShown = false;
        }
    }

    private void setStep(int step) {
        switch (step) {
            case 3:
                screenGraphics.setClip(cellX[0] - 4, cellY[0] - 4, 92, 92);
                screenGraphics.drawImage(bufferImage, 0, 0, 20);
                screenGraphics.setClip(0, 0, 240, 320);
                highlightRegion(0, 0, 8, 8, 0, false, highlightNone);
                markTime = elapsedTime;
                break;
            case 10:
            case 18:
                screenGraphics.setClip(cellX[0] - 4, cellY[0] - 4, 253, 69);
                screenGraphics.drawImage(bufferImage, 0, 0, 20);
                screenGraphics.setClip(0, 0, 240, 320);
                break;
            case 12:
                markTime = elapsedTime;
                break;
            case 22:
                setCell(2, 2, 1);
                drawCell(bufferGraphics, 2, 2, 2, false);
                break;
            case 26:
                setCell(1, 2, 2);
                drawCell(bufferGraphics, 1, 2, 2, false);
                break;
            case 29:
                setCell(0, 1, 9);
                drawCell(bufferGraphics, 0, 1, 2, false);
                break;
            case 34:
                setCellFrame(0, true);
                highlightRowCol(cursorX, cursorY, true);
                setBoardState(1);
                break;
            case 37:
                drawFooter(null, null, null, true);
                setBoardState(1);
                break;
            case 39:
                if (waitedOnce) {
                    setStep(37);
                    return;
                }
                waitedOnce = true;
                break;
            case 40:
                if (stepIndex == 39) {
                    setStep(37);
                    return;
                }
                break;
            case 41:
                if (waitedOnce) {
                    setStep(42);
                    return;
                }
                waitedOnce = true;
                break;
            case 43:
                drawFooter(null, null, null, true);
                setBoardState(1);
                break;
            case 47:
                elapsedTime = 0L;
                break;
            default:
                break;
        }

        stepIndex = step;
    }

    private void updateTutorial() {
        if (stepIndex > 47) return;

        int entry = tutorialScript[stepIndex];
        int textIndex = entry & 255;
        int altTextIndex = (entry & 0xff00) >> 8;
        if (entry == -1) {
            promptText = null;
        } else {
            promptText = texts[textIndex];
        }

        switch (stepIndex) {
            case 33:
            case 36:
                if (inputMode == 0) promptText = texts[altTextIndex];
                break;
            case 34:
                if (boardState == 1 && cursorX == 0 && cursorY == 0) {
                    setStep(stepIndex + 1);
                    setBoardState(10);
                }
                break;
            case 37:
                if (cursorX != 0 || cursorY != 0 || boardState == 2) {
                    slideY = 0;
                    slideX = 0;
                    cursorY = 0;
                    cursorX = 0;
                    boardState = 1;
                }

                if (boardState == 10) {
                    if (board.cellValues[cursorX][cursorY] != board.solution[cursorX][cursorY]) {
                        setStep(stepIndex + 1);
                    } else {
                        setStep(40);
                    }
                }
                break;
            case 38:
                if (keyPressed != 0 && boardState == 10 && board.cellValues[cursorX][cursorY] != board.solution[cursorX][cursorY]) {
                    setStep(37);
                }
                break;
            case 43:
                if (boardState == 1 && (cursorX > 2 || cursorY > 2)) {
                    setStep(stepIndex + 1);
                    setBoardState(10);
                }
                break;
            default:
                break;
        }

        if (stepIndex < 44) pendingMove = 0;
    }

    private void resetImageIndex() {
        imageIndex = 0;
    }

    // loads a level in steps of the loading bar
    private void startLevel(boolean fillBoard) {
        try {
            System.gc();
            switch (stateTimer) {
                case 10:
                    carouselAnim = null;
                    carouselSprite = null;
                    resetGameState();
                    releaseResource(3);
                    System.gc();
                    elapsedTime = 0L;
                    if (fillBoard) {
                        board.generate(screenMode);
                        pendingDigit = -10000;
                        hintCount = 0;
                        filledBits[0] = 0;
                        filledBits[1] = 0;
                        filledBits[2] = 0;
                        correctCount = 0;
                        elapsedTime = 0L;
                        emptyCount = board.initialEmpty;
                        int budget;
                        switch (screenMode) {
                            case 1:
                                budget = 20;
                                break;
                            case 2:
                                budget = 10;
                                break;
                            case 3:
                                budget = 0;
                                break;
                            case 5:
                                budget = 100;
                                break;
                            default:
                                budget = 40;
                                break;
                        }

                        hintBudget = budget;
                        if (screenMode <= 4) playCounts[screenMode]++;
                    }

                    boardDirty = true;
                    board.highlightCell = -1;
                    if (screenMode != 6 && screenMode != 3 && screenMode != 5 && screenMode != 7) {
                        timerEnabled = true;
                        break;
                    }

                    timerEnabled = false;
                    break;
                case 20:
                    overlayFont.buildImages(0, 0, -1, -1);
                    if (infoFont == null) {
                        infoFont = new SpriteFont();
                        loadSprite(6, infoFont, 3);
                        infoFont.buildImages(0, 0, -1, -1);
                        infoFont.charSpacing = -1;
                        break;
                    }
                    return;
                case 30:
                    promptFont.buildImages(0, 0, -1, -1);
                    textRenderer.buildImages(0, 0, -1, -1);
                    candidateFont.findPalette(8);
                    candidateFont.clearPalette(0);
                    break;
                case 40:
                    fullScreenSprite = new SpriteFont();
                    loadSprite(0, fullScreenSprite, 5);
                    fullScreenSprite.buildImages(0, 0, -1, -1);
                    fullScreenAnim = new SpriteAnimation(fullScreenSprite);
                    fullScreenAnim.setSequence(0);
                    fullScreenAnim.setOrigin(120, 160);
                    fullScreenAnim.looping = true;
                    break;
                case 50:
                    cursorX = cursorY = screenMode == 5 ? 4 : 0;
                    if (screenMode == 5) {
                        hintsAllowed = false;
                        notesAllowed = false;
                        setBoardState(10);
                    } else {
                        boolean enableMarks;
                        if (screenMode != 6 && screenMode != 7) {
                            hintsAllowed = screenMode != 3;
                            enableMarks = true;
                        } else {
                            hintsAllowed = true;
                            enableMarks = false;
                        }
                        notesAllowed = enableMarks;
                    }

                    resetImageIndex();
                    backgroundImage = null;
                    System.gc();
                    break;
                case 70:
                    releaseResource(3);
                    System.gc();
                    commitBoardBuffer();
                    setBoardState(1);
                    System.gc();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    private void resetGameState() {
        awaitingChoice = false;
        waitedOnce = false;
        snowReady = false;
        inPlay = true;
        pendingMove = 0;
        markMode = 4;
        emptyCount = 0;
        hintBudget = 0;
        idleTicks = 0L;
        prevScreenId = 0;
        bufferGraphics = null;
        infoScreen = -1;
        bufferImage = null;
        slideY = 0;
        slideX = 0;
        moveState = 0;
        snowX = null;
        snowY = null;
        snowSpeed = null;
        snowDrift = null;
        snowKind = null;
        board.reset();
        System.gc();
    }

    private void setCell(int x, int y, int value) {
        pendingDigit = value;
        lastCellX = x;
        lastCellY = y;
        if (value < 0) {
            board.cellValues[x][y] = (short)value;
        }

        if (markMode == 4 && value != 0) {
            int cell = x * 9 + y;
            if (board.solution[x][y] == value && (filledBits[cell / 32] & 1 << cell % 32) == 0) {
                correctCount++;
            }
            filledBits[cell / 32] |= 1 << cell % 32;
        }

        if (markMode != 4 && board.cellValues[x][y] <= 0) {
            board.setNote(x, y, value, markMode);
        } else {
            board.setValue(lastCellX, lastCellY, value);
        }

        tipShown = true;
        cellDirty = true;
    }

    private void revealCell(int x, int y) {
        setCell(x, y, board.solution[x][y]);
        board.playerGrid[x][y] = board.solution[x][y];
    }

    private void setBoardState(int newState) {
        switch (newState) {
            case 1:
                if (cellDirty) {
                    cellDirty = false;
                    boardDirty = true;
                }

                if (boardState == 8) {
                    if (screenMode == 5 && stepIndex == 37 && board.cellValues[cursorX][cursorY] != 0) {
                        commitBoardBuffer();
                        setBoardState(10);
                        return;
                    }

                    int animCount = board.animCount;
                    for (int i = 0; i < animCount; i++) {
                        board.dirtyCells[board.dirtyCount++] = board.animCells[i * 2];
                        board.removeAnim(i);
                    }
                } else if (boardState == 7 && state != 8 || moveState == 1) {
                    if (moveState == 1) markMode = 4;

                    drawCandidates();
                }

                moveState = 0;
                digitChoice = 5;
                slideY = 0;
                slideX = 0;
                break;
            case 2:
                if (screenMode == 5 && (stepIndex == 33 || stepIndex == 32)) {
                    cursorY = 0;
                    cursorX = 0;
                    slideY = 0;
                    slideX = 0;
                    return;
                }

                moveSteps = 3;
                break;
            case 3:
                if (screenMode == 5 && stepIndex == 34) {
                    keyPressed = 0;
                    setStep(stepIndex - 1);
                    setBoardState(10);
                    return;
                }

                setCellFrame(inputMode == 2 ? 12 : 16, true);
                break;
            case 7:
                slideY = 0;
                slideX = 0;
                moveSteps = 1;
                markMode = 4;
                break;
            case 8:
                idleTicks = 0L;
                if (markMode <= 2) {
                    markMode++;
                    setBoardState(3);
                    return;
                }

                if (markMode == 3) {
                    markMode = 4;
                    drawCandidates();
                    markMode = 3;
                }
                break;
            case 10:
                animTick = 0;
                break;
            default:
                break;
        }

        boardState = newState;
    }

    private void saveCursor() {
        if (markMode != 4 && markMode != 0) return;

        pendingMove = 1;
        pendingX = cursorX;
        pendingY = cursorY;
        pendingOld = board.cellValues[cursorX][cursorY];
    }

    private void handleGameInput() {
        switch (boardState) {
            case 1: {
                setCellFrame(0, true);
                markMode = 4;
                inPlay = true;
                if (notesAllowed && (keyPressed & 262144) != 0) {
                    if (board.playerGrid[cursorX][cursorY] <= 0) {
                        markMode = (markMode + 1) % 5;
                        setBoardState(3);
                    } else {
                        setCellFrame(11, true);
                        setBoardState(8);
                    }
                    return;
                }

                // in the first input mode the number keys enter digits instead of moving
                boolean arrowsOnly = inputMode == 0;
                if ((keyState & ((arrowsOnly ? 0 : 256) | 1)) != 0) {
                    slideY = -1;
                    cursorY = (cursorY - 1 + 9) % 9;
                } else if ((keyState & ((arrowsOnly ? 0 : 16384) | 2)) != 0) {
                    slideY = 1;
                    cursorY = (cursorY + 1) % 9;
                } else if ((keyState & ((arrowsOnly ? 0 : 1024) | 4)) != 0) {
                    slideX = -1;
                    cursorX = (cursorX - 1 + 9) % 9;
                } else if ((keyState & ((arrowsOnly ? 0 : 4096) | 8)) != 0) {
                    slideX = 1;
                    cursorX = (cursorX + 1) % 9;
                }

                if ((keyState & (arrowsOnly ? 15 : 21775)) != 0) {
                    setBoardState(2);
                    return;
                }

                if ((keyPressed & 65536) != 0) {
                    if (screenMode == 5 && stepIndex == 34) {
                        keyPressed = 0;
                        setStep(stepIndex - 1);
                        setBoardState(10);
                        return;
                    }

                    if (board.playerGrid[cursorX][cursorY] <= 0) {
                        saveCursor();
                        setCellFrame(10, false);
                        setCell(cursorX, cursorY, 0);
                    } else {
                        setCellFrame(11, true);
                    }

                    setBoardState(8);
                    return;
                }

                if (arrowsOnly) {
                    if ((keyPressed & 0x1ff80) != 0) {
                        if (board.playerGrid[cursorX][cursorY] > 0) {
                            setCellFrame(11, true);
                            setBoardState(8);
                            return;
                        }

                        if ((keyPressed & keyPressed - 1) == 0) {
                            setBoardState(3);
                            handleGameInput();
                            return;
                        }
                    }
                    break;
                }

                if ((keyPressed & 2064) != 0) {
                    if (board.cellValues[cursorX][cursorY] == 0 && board.playerGrid[cursorX][cursorY] >= 0 || board.cellValues[cursorX][cursorY] == board.playerGrid[cursorX][cursorY]) {
                        if (board.playerGrid[cursorX][cursorY] > 0) {
                            setCellFrame(11, true);
                            setBoardState(8);
                            return;
                        }

                        setBoardState(3);
                        return;
                    }

                    saveCursor();
                    setCell(cursorX, cursorY, 0);
                    setBoardState(3);
                    return;
                }
                break;
            }
            case 2:
                if (--moveSteps == 0) {
                    if (moveState != 3) drawCrossHighlight(cursorX, cursorY);

                    setBoardState(1);
                }

                cursorSprite.setOrigin(cellX[cursorX] - slideX * 7 * moveSteps, cellY[cursorY] - slideY * 7 * moveSteps);
                return;
            case 3:
                if (moveState == 1 && (keyPressed & 1048576) != 0) setBoardState(1);

                if ((keyPressed & 262144) != 0 && notesAllowed) {
                    markMode = markMode == 4 ? 0 : 4;
                    if (markMode == 4) {
                        setBoardState(1);
                        return;
                    }

                    setCellFrame(inputMode == 2 ? 12 : 16, true);
                    return;
                }

                pendingDigit = -10000;
                if (inputMode != 2) {
                    if ((keyPressed & 0xff80) != 0) {
                        if ((keyPressed & keyPressed - 1) == 0) {
                            byte digit;
                            if ((digit = lowestSetBitIndex()) > 0) {
                                saveCursor();
                                if (inputMode == 0 || markMode != 4) setCell(cursorX, cursorY, 0);

                                setCell(cursorX, cursorY, digit);
                                setCellFrame(9, false);
                                setBoardState(8);
                            }
                            return;
                        }
                        break;
                    }

                    if ((keyPressed & 65536) != 0) {
                        if (inputMode == 0 || markMode != 4) {
                            saveCursor();
                            setCellFrame(10, false);
                            setCell(cursorX, cursorY, 0);
                        }

                        setBoardState(8);
                        return;
                    }
                    break;
                }

                // in the third input mode left/right cycles the digit and fire enters it
                if ((keyPressed & 65536) != 0) {
                    markMode = 4;
                    if (notesAllowed) {
                        setBoardState(1);
                        drawCandidates();
                    }
                }

                if ((keyPressed & 1028) != 0) digitChoice += 9;

                if ((keyPressed & 4104) != 0) digitChoice++;

                digitChoice %= 10;
                if ((keyPressed & 2064) != 0) {
                    if (digitChoice == 0 && markMode >= 4) {
                        setBoardState(1);
                        return;
                    }

                    saveCursor();
                    setCell(cursorX, cursorY, 0);
                    setCell(cursorX, cursorY, digitChoice);
                    setCellFrame(9, false);
                    setBoardState(8);
                    return;
                }
                break;
            case 7:
                if (moveState == 2) {
                    idleTicks++;
                    return;
                }

                if (moveSteps == 1) {
                    if (board.cellValues[cursorX][cursorY] == board.solution[cursorX][cursorY] && board.playerGrid[cursorX][cursorY] == 0) {
                        revealCell(cursorX, cursorY);
                    }
                } else if (moveSteps == 0) {
                    cursorX = (cursorX + 1) % 9;
                    cursorY = cursorX == 0 ? cursorY + 1 : cursorY;
                    slideX = 1;
                    moveSteps = 2;
                    if (cursorY >= 9) {
                        cursorY = 0;
                        cursorX = 0;
                        if (state == 7) {
                            setCellFrame(0, true);
                            highlightRowCol(0, 0, true);
                        }

                        if (screenMode == 7) {
                            screenMode = 8;
                            timerEnabled = true;
                            boardDirty = true;
                            hintCount = 0;
                            filledBits[0] = 0;
                            filledBits[1] = 0;
                            filledBits[2] = 0;
                            correctCount = 0;
                            elapsedTime = 0L;
                            emptyCount = board.initialEmpty;
                            notesAllowed = true;
                            iconFont.drawFrame(bufferGraphics, 32, 155, 13);
                        }

                        setBoardState(1);
                        if (state == 7) {
                            inPlay = true;
                            hintsAllowed = true;
                            notesAllowed = true;
                            drawCandidates();
                        }
                    }
                }

                moveSteps--;
                return;
            case 8:
                if ((cursorSprite.finished && board.animCount == 0 || markMode != 4) && moveState != 2) {
                    setBoardState(1);
                    return;
                }

                if (keyPressed != 0 && stepIndex != 37 || idleTicks++ == 26L) {
                    setBoardState(1);
                    if (keyPressed != 0 && stepIndex != 37) {
                        handleGameInput();
                        return;
                    }
                }
                break;
            case 9: {
                hintsAllowed = false;
                inPlay = false;
                boolean relaxMode = screenMode == 7;
                if (!cheatUsed && (!relaxMode || board.initialEmpty != 0)) {
                    pendingMove = 0;
                    if (awaitingChoice) {
                        if (animTick == 0) commitBoardBuffer();

                        if (board.errorCount >= 1 && !relaxMode) {
                            consumeInput();
                            promptText = texts[board.errorCount == 1 ? 153 : 98];
                            drawDialog(bufferImage, null, choiceB, layoutPlain);
                            drawButtons(screenGraphics, null, texts[102]);
                            drawFooter(null, null, null, false);
                            if ((keyPressed & 526352) != 0) {
                                board.initialEmpty = 0;
                                changeState(8);
                                return;
                            }
                            break;
                        }

                        if (board.errorCount == 1 && relaxMode) {
                            cursorY = 0;
                            cursorX = 0;
                            moveState = 3;
                            setBoardState(7);
                            return;
                        }

                        promptText = texts[176];
                        if (board.errorCount > 1 && relaxMode) {
                            promptText = texts[175];
                        } else if (board.errorCount == 0) {
                            promptText = texts[176];
                        }

                        consumeInput();
                        drawDialog(bufferImage, null, choiceB, layoutPlain);
                        drawButtons(screenGraphics, null, texts[102]);
                        if ((keyPressed & 526352) != 0) {
                            awaitingChoice = false;
                            hintsAllowed = true;
                            setBoardState(1);
                            return;
                        }
                        break;
                    }

                    awaitingChoice = board.check();
                    consumeInput();
                    promptText = texts[96];
                    drawDialog(bufferImage, texts[97], choiceB, layoutPlain);
                    if (awaitingChoice) {
                        inputLatched = false;
                        animTick = 0;
                        return;
                    }
                    break;
                }

                consumeInput();
                if (relaxMode && board.initialEmpty == 0) {
                    promptText = texts[180];
                } else {
                    promptText = relaxMode ? texts[176] : texts[94];
                }

                drawDialog(bufferImage, texts[95], choiceB, layoutPlain);
                drawButtons(screenGraphics, null, texts[102]);
                if ((keyPressed & 526352) != 0) {
                    hintsAllowed = true;
                    setBoardState(1);
                    return;
                }
                break;
            }
            case 10:
                if (stepIndex != 3 && stepIndex != 12) {
                    if ((keyPressed & ~524288) != 0) {
                        if (stepIndex < 47) {
                            setStep(stepIndex + 1);
                            inputLatched = false;
                            animTick = 0;
                            return;
                        }

                        stepIndex++;
                        setBoardState(1);
                        hintsAllowed = true;
                        notesAllowed = true;
                        timerEnabled = true;
                        boardDirty = true;
                        drawCandidates();
                        iconFont.drawFrame(bufferGraphics, 32, 155, 13);
                    }
                    break;
                }

                if (elapsedTime - markTime >= 3000L) {
                    idleTicks = 0L;
                    setStep(stepIndex + 1);
                    inputLatched = false;
                    animTick = 0;
                    settling = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawAllCells(boolean highlighted) {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 9; row++) {
                if (board.playerGrid[col][row] > 0) {
                    drawCell(bufferGraphics, col, row, 1, highlighted);
                } else if (board.cellValues[col][row] > 0) {
                    if ((Board.flags[(row * 9 + col) / 32] & 1 << (row * 9 + col) % 32) != 0 && screenMode != 3) {
                        drawCell(bufferGraphics, col, row, 5, highlighted);
                    } else {
                        drawCell(bufferGraphics, col, row, 2, highlighted);
                    }
                } else {
                    if (board.cellValues[col][row] < 0) {
                        drawNotes(col, row);
                        continue;
                    }

                    if (board.playerGrid[col][row] != 0) {
                        continue;
                    }

                    drawCell(bufferGraphics, col, row, 0, highlighted);
                }
            }
        }
    }

    private void setCellFrame(int frameIndex, boolean looping) {
        if (markMode < 4) {
            if (frameIndex == 9) return;

            if (frameIndex == 16) {
                frameIndex = 20 + markMode;
            } else if (frameIndex == 12) {
                frameIndex = 24 + markMode;
            }
        }

        if (frameIndex == 9) {
            startPlayer(Board.lastCorrect && screenMode != 3 ? 7 : 8);
        } else if (frameIndex == 11) {
            startPlayer(6);
        } else if (frameIndex == 10) {
            if (markMode != 4) return;

            startPlayer(9);
        }

        cursorSprite.looping = looping;
        cursorSprite.setSequence(frameIndex);
        cursorSprite.setOrigin(cellX[cursorX], cellY[cursorY]);
    }

    private void tickTimers() {
        switch (moveState) {
            case 1:
                inPlay = false;
                break;
            case 2:
                if (idleTicks == 39L) {
                    highlightRowCol(cursorX, cursorY, true);
                    setBoardState(1);
                    return;
                }
                break;
            case 3:
                if (hintTimer-- == 0) {
                    hintTimer = 40;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void drawTimer() {
        screenGraphics.setClip(0, 0, 240, 320);
        if (screenMode != 7) {
            infoFont.drawString(screenGraphics, formatTime(elapsedTime / 1000L), 175, 18, 20);
        }

        infoFont.drawString(screenGraphics, new StringBuffer().append(texts[131]).append(":").append(board.initialEmpty).toString(), 8, 18, 20);
    }

    // soft key legend at the bottom of the board buffer
    private void drawCandidates() {
        if (screenMode == 5 && stepIndex < 42) return;

        String[] labels = new String[3];
        if (bufferImage != null) {
            bufferGraphics = bufferImage.getGraphics();
            if (screenMode == 6) {
                labels[0] = texts[104];
                labels[1] = null;
            } else if (screenMode == 7) {
                labels[0] = new StringBuffer().append("*: ").append(texts[173]).toString();
                labels[1] = null;
            } else {
                if (hintsAllowed) labels[0] = "*:";

                if (notesAllowed) labels[1] = "#:";
            }

            labels[2] = "0:";
            if (screenMode == 5 && stepIndex < 42) labels[2] = null;

            drawFooter(labels[0], labels[1], labels[2], true);
            for (int i = screenMode == 6 ? 2 : 0; i < 3; i++) {
                if (labels[i] != null) {
                    int frame;
                    int x;
                    if (labels[i].equals("*:")) {
                        frame = 68;
                        x = 60;
                    } else if (labels[i].equals("#:")) {
                        frame = markMode == 4 ? 69 : 71;
                        x = (screenMode == 3 ? 65 : 101) + 24;
                    } else {
                        if (!labels[i].equals("0:")) continue;

                        frame = 70;
                        x = (screenMode == 3 ? 138 : 166) + 24;
                    }

                    iconFont.drawFrame(bufferGraphics, frame, x, 288);
                }
            }
        }
    }

    private void drawFooter(String leftText, String centerText, String rightText, boolean drawIcon) {
        bufferGraphics.setClip(0, 281, 240, 39);
        bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
        bufferGraphics.setClip(0, 0, 240, 320);
        if (leftText != null) {
            infoFont.drawString(bufferGraphics, leftText, 36, 288, 20);
        }

        if (centerText != null) {
            infoFont.drawString(bufferGraphics, centerText, state == 8 ? 120 : screenMode == 3 ? 65 : 101, 288, 16 | (state == 8 ? 1 : 4));
        }

        if (rightText != null) {
            infoFont.drawString(bufferGraphics, rightText, screenMode == 3 ? 138 : 166, 288, 20);
        }

        if (drawIcon) drawMenuIcon(bufferGraphics);
    }

    private static void drawMenuIcon(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        iconFont.drawFrame(graphics, 35, 15, 318);
    }

    private void drawOverlay() {
        screenGraphics.setClip(0, 0, 240, 320);
        if (stepIndex == 21 || stepIndex >= 33 && stepIndex <= 34) {
            iconFont.drawFrame(screenGraphics, (frameCount & 15L) > 7L ? 33 : 34, cellX[stepIndex == 21 ? 2 : 0], cellY[stepIndex == 21 ? 2 : 0]);
        }

        if (stepIndex == 34 || stepIndex == 37) {
            screenGraphics.setClip(10, 0, 220, 320);
            String text;
            if (stepIndex == 34) {
                String full = texts[56 + inputMode];
                text = full.substring(0, full.indexOf(94));
            } else {
                text = texts[155];
            }

            SpriteFont font = infoFont;
            font.measureWidth(text);
            // text wider than the screen scrolls
            int x;
            int offset;
            if (SpriteFont.textWidth > 220) {
                x = 230;
                offset = (++animTick >> 1) * 6 % (240 + SpriteFont.textWidth);
            } else {
                x = 120;
                offset = SpriteFont.textWidth / 2;
            }

            font.drawString(screenGraphics, text, x - offset, 287, 20);
            font.findPalette(0);
            screenGraphics.setClip(0, 0, 240, 320);
            drawMenuIcon(bufferGraphics);
        }

        switch (moveState) {
            case 3:
                if (hintTimer == 39) {
                    bufferGraphics.setClip(0, 0, 240, 320);
                    drawFooter(null, null, null, false);
                    infoFont.drawString(bufferGraphics, texts[60], 8, 287, 20);
                    break;
                }

                if (hintTimer == 20) {
                    drawFooter(null, null, null, false);
                }
                break;
            default:
                break;
        }

        if (boardState != 9 && (screenMode != 5 || state == 8 || stepIndex > 47) && moveState != 1) {
            drawTimer();
        }

        if (pendingMove != 0 && state == 7 && moveState != 1 && boardState != 9) {
            iconFont.drawFrame(screenGraphics, pendingMove == 1 ? 72 : 73, 228, 306);
        }
    }

    private void drawCellFrame(Graphics graphics, int x, int y, boolean highlighted) {
        if (plainCells) {
            drawCellValue(graphics, x, y, 8);
        } else {
            drawCellValue(graphics, x, y, highlighted ? 8 : 14);
        }
    }

    private void drawCellValue(Graphics graphics, int x, int y, int paletteIndex) {
        numberFont.findPalette(paletteIndex);
        if (board.cellValues[x][y] <= 0) return;

        numberFont.drawString(graphics, String.valueOf(board.cellValues[x][y]), 1 + cellX[x] + 11, cellY[y] + 11, 3);
    }

    private void drawNotes(int x, int y) {
        int topLeft = board.noteAt(x, y, 0);
        int topRight = board.noteAt(x, y, 1);
        int bottomLeft = board.noteAt(x, y, 2);
        int bottomRight = board.noteAt(x, y, 3);
        short left = cellX[x];
        short top = cellY[y];
        bufferGraphics.setColor(16711680);
        drawCell(bufferGraphics, x, y, 0, false);
        if (topLeft != 0) {
            candidateFont.drawString(bufferGraphics, String.valueOf(topLeft), left + 7, top + 3, 17);
        }

        if (topRight != 0) {
            candidateFont.drawString(bufferGraphics, String.valueOf(topRight), left + 16, top + 3, 17);
        }

        if (bottomLeft != 0) {
            candidateFont.drawString(bufferGraphics, String.valueOf(bottomLeft), left + 7, top + 12, 17);
        }

        if (bottomRight != 0) {
            candidateFont.drawString(bufferGraphics, String.valueOf(bottomRight), left + 16, top + 12, 17);
        }

        bufferGraphics.setClip(0, 0, 240, 320);
    }

    private static void drawGridLines(Graphics graphics) {
        int color = graphics.getColor();
        graphics.setColor(0);
        int x = 7;
        int y = 44;
        for (int i = 0; i < 10; i++) {
            graphics.fillRect(7, y, 225, gridLineWidths[i]);
            graphics.fillRect(x, 44, gridLineWidths[i], 225);
            x += 23 + gridLineWidths[i];
            y += 23 + gridLineWidths[i];
        }

        graphics.setColor(color);
    }

    private void drawCell(Graphics graphics, int x, int y, int style, boolean highlighted) {
        if (screenMode == 3 && style == 5) style = 2;

        int colorIndex = -1;
        if (!plainCells) {
            switch (style) {
                case 0:
                case 2:
                    if (boardStyle % 3 != 2) {
                        colorIndex = 0;
                    }
                    break;
                case 1:
                    colorIndex = 2;
                    break;
                case 3:
                    colorIndex = 5;
                    break;
                case 4:
                    colorIndex = 6;
                    break;
                case 5:
                    colorIndex = 1;
                    break;
                default:
                    break;
            }
        }

        int color = -2030043137;
        if (colorIndex != -1) {
            color = palette[colorIndex];
        }

        graphics.setClip(cellX[x], cellY[y], 23, 23);
        if (colorIndex == -1) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        } else {
            graphics.setColor(color);
            graphics.fillRect(cellX[x], cellY[y], 23, 23);
        }

        if (!gridLinesOn) {
            graphics.drawImage(shadowImage, cellX[x / 3 * 3] - 2, cellY[y / 3 * 3] - 2, 20);
        }

        if (board.cellValues[x][y] > 0 && style != 0) {
            if (plainCells) {
                int paletteIndex = 8;
                switch (style) {
                    case 1:
                        paletteIndex = 9;
                        break;
                    case 5:
                        paletteIndex = 10;
                        break;
                    default:
                        break;
                }

                drawCellValue(graphics, x, y, paletteIndex);
                return;
            }

            drawCellFrame(graphics, x, y, highlighted);
        }
    }

    private void drawCellState(Graphics graphics, int x, int y, int style) {
        if (board.cellValues[x][y] < 0) {
            drawNotes(x, y);
            return;
        }

        drawCell(graphics, x, y, style, x == cursorX || y == cursorY || x / 3 == cursorX / 3 && y / 3 == cursorY / 3);
    }

    // redraws the row, column and box of a cell
    private void highlightRowCol(int x, int y, boolean highlighted) {
        if (plainCells) return;

        bufferGraphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 9; i++) {
            if (x != i) {
                drawCellFrame(bufferGraphics, i, y, highlighted);
            }

            if (y != i) {
                drawCellFrame(bufferGraphics, x, i, highlighted);
            }

            drawCellFrame(bufferGraphics, x / 3 * 3 + i % 3, y / 3 * 3 + i / 3, highlighted);
        }
    }

    // moves the row, column and box highlight after the cursor moved by one cell
    private void drawCrossHighlight(int x, int y) {
        if (plainCells) return;

        if (slideX == 0 && slideY == 0) return;

        int oldX = (x + 9 - slideX) % 9;
        int oldY = (y + 9 - slideY) % 9;
        int boxX = x / 3 * 3;
        int boxY = y / 3 * 3;
        int oldBoxX = oldX / 3 * 3;
        int oldBoxY = oldY / 3 * 3;
        bufferGraphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 9; i++) {
            if (slideY != 0 && (i < boxX || i >= boxX + 3)) {
                drawCellFrame(bufferGraphics, i, y, true);
                drawCellFrame(bufferGraphics, i, oldY, false);
            }

            if (slideX != 0 && (i < boxY || i >= boxY + 3)) {
                drawCellFrame(bufferGraphics, x, i, true);
                drawCellFrame(bufferGraphics, oldX, i, false);
            }

            if (boxX != oldBoxX || boxY != oldBoxY) {
                int newCellX = boxX + i % 3;
                int newCellY = boxY + i / 3;
                int oldCellX = oldBoxX + i % 3;
                int oldCellY = oldBoxY + i / 3;
                if (newCellX != x || newCellY != y) {
                    drawCellFrame(bufferGraphics, newCellX, newCellY, true);
                }

                if (oldCellX != x && oldCellY != y) {
                    drawCellFrame(bufferGraphics, oldCellX, oldCellY, false);
                }
            }
        }
    }

    // the first key press only completes the typing animation
    private void consumeInput() {
        if (!inputLatched && keyPressed != 0) {
            keyPressed = 0;
            inputLatched = true;
        }
    }

    private void drawLoadingBar() {
        screenGraphics.setColor(palette[18]);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.setColor(2205126);
        if (stateTimer == 10) {
            numberFont.setPalette(4, 0);
        }

        for (int i = 0; i < 9; i++) {
            screenGraphics.fillRect(cellX[3 + i % 3], cellY[3 + i / 3], 23, 23);
        }

        drawButtons(screenGraphics, null, texts[108]);
        if (stateTimer > 0) {
            for (int i = 1; i <= stateTimer / 10; i++) {
                screenGraphics.setColor(palette[16]);
                screenGraphics.fillRect(cellX[3 + (i - 1) % 3], cellY[3 + (i - 1) / 3], 23, 23);
                numberFont.findPalette(0);
                numberFont.drawString(screenGraphics, String.valueOf(i), cellX[3 + (i - 1) % 3] + 1 + 11, cellY[3 + (i - 1) / 3] + 11, 3);
            }
        }

        if (stateTimer == 90) {
            numberFont.setPalette(4, -1);
        }
    }

    private static void drawMenuBand(int top, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, top + 1, 240, height - 1);
        screenGraphics.setColor(palette[0]);
        screenGraphics.drawLine(0, top, 240, top);
        screenGraphics.drawLine(0, top + height, 240, top + height);
    }

    // speech bubble with a character portrait; the prompt text is typed in five characters per frame
    private void drawDialog(Image image, String text, int portrait, int layout) {
        screenGraphics.setClip(0, 0, 240, 320);
        boolean complete = false;
        int bandTop = layout == layoutAvoidCursor && cursorY > 3 ? 24 : 163;
        int portraitY = layout == layoutAvoidCursor && cursorY > 3 ? 22 : 161;
        int textY = layout == layoutAvoidCursor && cursorY > 3 ? 31 : 170;
        int boxY = layout == layoutTutorialLow ? 172 : 42;
        int boxX = layout == layoutTutorialRight ? 84 : 1;
        int iconFrame = layout == layoutTutorialRight ? 66 : 43;
        int iconX = layout == layoutTutorialRight ? 121 : 151;
        int iconY = layout == layoutTutorialRight ? 142 : 114;
        if (promptText != null) {
            complete = animTick * 5 >= promptText.length();
        }

        if (animTick == 0 && image != null) {
            screenGraphics.drawImage(image, 0, 0, 20);
        }

        if (layout != layoutAvoidCursor && (animTick != 0 || layout < layoutTutorialLow)) {
            if (animTick == 0) {
                drawFrameBars();
            }
        } else {
            drawFrameBars();
            if (layout == layoutAvoidCursor) {
                textRenderer.drawString(screenGraphics, texts[179], 3, 298, 6);
                drawButtons(screenGraphics, texts[103], null);
            }
        }

        if (animTick == 0) {
            int sequence;
            if (layout < layoutTutorialLow) {
                if (layout == layoutAvoidCursor) {
                    sequence = 1 + portrait * 2;
                } else {
                    sequence = 0 + portrait * 2;
                }
            } else {
                sequence = 6;
            }

            overlayAnim.setSequence(sequence);
            overlayAnim.setOrigin(246, portraitY);
            overlayAnim.looping = true;
        }

        if ((animTick == 0 || layout == layoutAvoidCursor) && layout < layoutNoBand && text != null) {
            drawMenuBand(bandTop, 112, 2205126);
            if (layout == layoutMenu) {
                screenGraphics.setColor(palette[16]);
                screenGraphics.fillRect(0, 193 + menuCursor * 18, 204, 18);
            }

            textRenderer.findPalette(0);
            textRenderer.drawString(screenGraphics, text, 8, textY, 20);
            if (state == 12 && screenMode <= 4) {
                textRenderer.findPalette(8);
                textRenderer.drawString(screenGraphics,
                        new StringBuffer().append(getText(66)).append(":^^").append("^^").append(getText(68)).append(":^^")
                        .append("^^").append(getText(70)).append(":^^").toString(), 8, 170, 20);
                textRenderer.findPalette(0);
            }
        }

        if (promptText != null) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRoundRect(boxX + 1, boxY + 1, 150, 100, 8, 8);
            screenGraphics.setColor(0);
            screenGraphics.drawRoundRect(boxX, boxY, 150, 100, 8, 8);
            iconFont.drawFrame(screenGraphics, iconFrame, iconX + boxX - 1, iconY + boxY - 42);
            if (promptText != null && inputLatched && animTick * 5 < promptText.length()) {
                animTick = promptText.length() / 5;
                complete = true;
            }

            inputLatched = animTick >= promptText.length() / 5;
            promptFont.drawString(screenGraphics, complete ? promptText : promptText.substring(0, animTick * 5), 9 + boxX - 1, 50 + boxY - 42, 20);
            if (animTick == promptText.length() / 5) {
                overlayAnim.setSequence(1 + portrait * 2);
                overlayAnim.setOrigin(246, portraitY);
                overlayAnim.looping = true;
            }

            if (complete && (animTick & 15) > 7) {
                iconFont.drawFrame(screenGraphics, 3, boxX + 127, boxY + 58);
            }
        }

        animTick++;
        overlayAnim.draw(0, 0, 0, true);
    }

    private void drawBackground(Graphics graphics) {
        try {
            if (backgroundImage == null) {
                backgroundImage = loadImage(imageIndex, 0);
            }
        } catch (Exception e) {
        }

        graphics.drawImage(backgroundImage, 0, 0, 20);
        drawGridShading(graphics, gridLinesOn);
    }

    // updates the off-screen board image and copies it to the screen; rebuilds it when missing
    private void commitBoardBuffer() {
        if (bufferImage != null && !boardStyleChanged) {
            if (moveState == 3 && boardState == 7) {
                boolean ending = state == 8;
                if (board.cellValues[cursorX][cursorY] == board.solution[cursorX][cursorY]) {
                    drawCell(bufferGraphics, cursorX, cursorY, 1, ending);
                    Board.markError(cursorX, cursorY, false);
                } else if (board.cellValues[cursorX][cursorY] > 0) {
                    drawCell(bufferGraphics, cursorX, cursorY, 5, false);
                    Board.markError(cursorX, cursorY, true);
                }
            }

            for (int i = 0; i < board.dirtyCount; i++) {
                int col = board.dirtyCells[i] % 9;
                int row = board.dirtyCells[i] / 9;
                int style = 2;
                if (board.playerGrid[col][row] > 0) {
                    style = 1;
                } else if ((Board.flags[board.dirtyCells[i] / 32] & 1 << board.dirtyCells[i] % 32) != 0 && screenMode != 3) {
                    style = 5;
                }

                drawCellState(bufferGraphics, col, row, style);
            }

            board.dirtyCount = 0;
            if (pendingDigit != -10000 && (markMode != 4 || pendingDigit < 0)) {
                drawNotes(lastCellX, lastCellY);
                if (markMode == 3 && boardState == 8) {
                    markMode = 4;
                }
            }

            pendingDigit = -10000;
            int animCount = board.animCount;
            for (int i = 0; i < animCount; i++) {
                if (screenMode == 3) {
                    board.animCells[i * 2 + 1] = 0;
                } else {
                    int phase = board.animCells[i * 2 + 1] % 7;
                    int col = board.animCells[i * 2] % 9;
                    int row = board.animCells[i * 2] / 9;
                    if (plainCells) {
                        drawCell(bufferGraphics, col, row, phase < 4 ? 0 : 5, true);
                    } else {
                        drawCell(bufferGraphics, col, row, phase < 4 ? 2 + phase : 5 - (phase - 3), true);
                    }

                    board.animCells[i * 2 + 1] = (byte)(board.animCells[i * 2 + 1] - 1);
                }

                if (board.animCells[i * 2 + 1] == 0) {
                    board.dirtyCells[board.dirtyCount++] = board.animCells[i * 2];
                    board.removeAnim(i);
                }
            }

            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
            if (moveState == 1) {
                promptText = null;
                drawDialog(bufferImage, new StringBuffer().append(getText(75)).append(hintMessage).toString(), choiceD, layoutAvoidCursor);
            }

            if (boardDirty && cursorOn && timerEnabled) {
                board.updateHint();
                boardDirty = false;
            }

            if (board.highlightCell != -1 && cursorOn && moveState == 0 && timerEnabled) {
                int hintX = board.highlightCell / 9;
                int hintY = board.highlightCell % 9;
                if (hintX != cursorX || hintY != cursorY || boardState != 8 && markMode == 4) {
                    screenGraphics.setClip(0, 0, 240, 320);
                    screenGraphics.setColor(11392743);
                    screenGraphics.drawRect(cellX[hintX] + 1, cellY[hintY] + 1, 20, 20);
                    screenGraphics.drawRect(cellX[hintX] + 2, cellY[hintY] + 2, 18, 18);
                }
            }
            return;
        }

        try {
            boardStyleChanged = false;
            if (bufferImage == null) {
                bufferImage = Image.createImage(240, 320);
            }

            bufferGraphics = bufferImage.getGraphics();
            drawBackground(bufferGraphics);
            if (screenMode != 5 && screenMode != 7) {
                iconFont.drawFrame(bufferGraphics, 32, 155, 13);
            }

            drawAllCells(false);
            if (boardState != 10 || screenMode != 5) {
                highlightRowCol(cursorX, cursorY, true);
            }

            bufferGraphics.setClip(0, 0, 240, 320);
        } catch (Exception e) {
        }
    }

    private void drawHighlight(int x, int y) {
        if (!showHighlight) return;

        screenGraphics.setColor(skinColors[imageIndex]);
        screenGraphics.drawRect(x - 1, boardY - 1, 24, 220);
        screenGraphics.drawRect(boardX - 1, y - 1, 220, 24);
        screenGraphics.drawLine(x - 1, boardY - 2, x + 23, boardY - 2);
        screenGraphics.drawLine(x - 1, boardY + 219 + 1, x + 23, boardY + 219 + 1);
        screenGraphics.drawLine(boardX - 2, y - 1, boardX - 2, y + 23);
        screenGraphics.drawLine(boardX + 219 + 1, y - 1, boardX + 219 + 1, y + 23);
        screenGraphics.drawLine(x - 2, boardY - 1, x - 2, boardY + 219 - 1);
        screenGraphics.drawLine(x + 23 + 1, boardY - 1, x + 23 + 1, boardY + 219 - 1);
        screenGraphics.drawLine(boardX - 1, y - 2, boardX + 219 - 1, y - 2);
        screenGraphics.drawLine(boardX - 1, y + 23 + 1, boardX + 219 - 1, y + 23 + 1);
    }

    private void drawCursor() {
        short left = cellX[cursorX];
        short top = cellY[cursorY];
        if (markMode != 4 && board.cellValues[cursorX][cursorY] > 0 || moveState == 2 && idleTicks % 7L < 4L && idleTicks > 0L) {
            if (boardStyle != 1 && boardStyle != 4) {
                screenGraphics.setClip(left, top, 23, 23);
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            } else {
                screenGraphics.setColor(16777215);
                screenGraphics.setClip(left, top, 23, 23);
                screenGraphics.fillRect(left, top, 23, 23);
            }

            if (!gridLinesOn) {
                screenGraphics.drawImage(shadowImage, cellX[cursorX / 3 * 3] - 2, cellY[cursorY / 3 * 3] - 2, 20);
            }
        } else if (moveState == 2) {
            drawCell(screenGraphics, cursorX, cursorY, 1, true);
        }

        if (moveState == 3) {
            screenGraphics.setClip(left - 2, top - 2, 25, 25);
            screenGraphics.drawImage(bufferImage, -1, -1, 20);
            screenGraphics.setClip(0, 0, 240, 320);
            numberFont.findPalette(8);
            if (board.cellValues[cursorX][cursorY] > 0) {
                numberFont.drawString(screenGraphics, String.valueOf(board.cellValues[cursorX][cursorY]), left + 11 - 1 + 1, top + 11 - 1, 3);
            }
        } else {
            screenGraphics.setClip(0, 0, 240, 320);
            if (moveState != 1) {
                drawHighlight(cursorSprite.originX, cursorSprite.originY);
            }

            if (moveState != 2) {
                cursorSprite.draw(0, 0, 0, true);
            }

            if (boardState == 2) {
                if (slideX != 0) {
                    iconFont.drawFrame(screenGraphics, slideX > 0 ? 2 : 4, cursorSprite.originX, cursorSprite.originY);
                }

                if (slideY != 0) {
                    iconFont.drawFrame(screenGraphics, slideY > 0 ? 3 : 1, cursorSprite.originX, cursorSprite.originY);
                }
            }
        }

        screenGraphics.setClip(boardX, boardY, 221, 221);
        if (inputMode == 2 && boardState == 3 && digitChoice != 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            candidateFont.drawString(screenGraphics, String.valueOf(digitChoice), left + 24, top - 7, 17);
        }
    }

    private void drawResultScreen() {
        infoText = "";
        if (animTick == 0) {
            for (int i = 0; i < (menuTable[screenId] & 255); i++) {
                infoText = new StringBuffer().append(infoText).append(getText(menuTable[screenId + i + 1] & 255)).append("^^").toString();
            }

            if (resultCode == -1) {
                promptText = texts[132];
            } else if (resultCode == -2) {
                promptText = texts[148];
            } else {
                promptText = getText(71 + menuCursor);
            }

            infoText = new StringBuffer().append("^").append(texts[70]).append(": ").append(hintBudget).append("^^").append(infoText)
                    .append(getText(69)).append(": ").append(menuCursor == 2 ? 10 : (menuCursor + 1) * 2).toString();
        }

        drawDialog(bufferImage, infoText, screenId == 18 ? choiceB : choiceC, layoutMenu);
        drawButtons(screenGraphics, texts[103], texts[102]);
    }

    private void drawDialogMenu() {
        if (zoomStep <= 4) {
            dirty = true;
        }

        if (dirty) {
            if (fullRedraw) {
                screenGraphics.setClip(0, 0, 240, 320);
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
                screenGraphics.setClip(cellX[0] - 3, cellY[0] - 3, cellX[8] + 23 + 6 - cellX[0], cellY[8] + 23 + 6 - cellY[0]);
                screenGraphics.drawImage(bufferImage, 0, 0, 20);
            }

            computeMenuCount();
            int width = minInt(60 * zoomStep, 240);
            int height = minInt(80 * zoomStep, 320);
            int clipWidth = maxInt(0, width);
            int clipHeight = maxInt(0, height);
            screenGraphics.setClip(120 - clipWidth / 2, 160 - clipHeight / 2, clipWidth, clipHeight);
            screenGraphics.setColor(palette[18]);
            screenGraphics.fillRect(33, 69, 172, 174);
            screenGraphics.setColor(palette[16]);
            screenGraphics.drawRect(33, 69, 172, 174);
            screenGraphics.drawRect(34, 70, 170, 172);
            screenGraphics.drawLine(34, 96, 204, 96);
            int titleIndex = screenId == 49 ? 45 : 43;
            textRenderer.drawString(screenGraphics, texts[titleIndex], 120, 78, 17);
            for (int row = 0; row < itemCount; row++) {
                int item = row;
                if (screenId == 11) {
                    if (row >= 1 && screenMode == 5) {
                        item = row + 2;
                    } else if (row >= 2 && screenMode == 6) {
                        item = row + 1;
                    }
                }

                if (item < 6) {
                    boolean failed = false;
                    if (row == menuCursor && errorFlag) {
                        failed = true;
                    }

                    String label = failed ? texts[206] : texts[menuTable[screenId + item + 1] & 255];
                    if (label.equals(texts[134])) {
                        label = new StringBuffer().append(label).append(": ").append(soundEnabled ? texts[135] : texts[136]).toString();
                    }

                    if (menuCursor == item) {
                        screenGraphics.setColor(palette[16]);
                        screenGraphics.fillRect(34, 110 + row * 20, 172, 20);
                    }

                    textRenderer.drawString(screenGraphics, label, 120, 115 + row * 20, 17);
                }
            }

            if (fullRedraw) {
                screenGraphics.setClip(0, 0, 240, 320);
                if (levelActive) {
                    String header;
                    switch (screenMode) {
                        case 5:
                            header = texts[106];
                            break;
                        case 6:
                            header = texts[87];
                            break;
                        case 7:
                        case 8:
                            header = texts[170];
                            break;
                        default:
                            header = new StringBuffer().append(texts[157]).append(": ").append(board.level).toString();
                            break;
                    }

                    infoFont.drawString(screenGraphics, header, 120, 18, 17);
                }

                drawButtons(screenGraphics, texts[103], texts[102]);
                fullRedraw = false;
            }

            dirty = false;
        }
    }

    private void highlightRegion(int fromX, int fromY, int toX, int toY, int digit, boolean blink, int mode) {
        if (mode > highlightError) {
            drawRectOutline(0, 0, 2, 2, 16711680);
        }

        if (mode > highlightNone && mode != highlightSame) {
            drawRectOutline(fromX, fromY, toX, toY, mode == highlightError ? 16711680 : 65280);
        }

        for (int col = fromX; col <= toX; col++) {
            for (int row = fromY; row <= toY; row++) {
                if (mode <= highlightError) {
                    if ((frameCount & 15L) <= 7L || !blink) {
                        board.cellValues[col][row] = board.solution[col][row];
                        drawCell(screenGraphics, col, row, board.playerGrid[col][row] > 0 ? 1 : 2, true);
                        board.cellValues[col][row] = board.playerGrid[col][row];
                        continue;
                    }

                    drawCell(screenGraphics, col, row, 0, true);
                } else {
                    if (mode < highlightHint || col < 3 && row < 3 || board.playerGrid[col][row] != digit) {
                        continue;
                    }

                    drawCell(screenGraphics, col, row, (frameCount & 15L) > 7L || !blink ? 1 : 0, true);
                }
            }
        }

        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                if (mode >= highlightHint && col >= fromX && col <= toX && row >= fromY && row <= toY && board.cellValues[col][row] == 0
                        && board.solution[col][row] != digit) {
                    if (blink) {
                        previewCell(col, row, digit, true);
                    } else {
                        previewCell(col, row, digit, false);
                    }
                }
            }
        }
    }

    private void drawRectOutline(int fromX, int fromY, int toX, int toY, int color) {
        short left = cellX[fromX];
        short top = cellY[fromY];
        int width = 23 * (toX - fromX + 1) + 1 * (toX - fromX) + 2 * ((toX - fromX) / 3);
        int height = 23 * (toY - fromY + 1) + 1 * (toY - fromY) + 2 * ((toY - fromY) / 3);
        screenGraphics.setColor(color);
        screenGraphics.drawRect(left - 2, top - 2, width + 3, height + 3);
        screenGraphics.drawRoundRect(left - 3, top - 3, width + 5, height + 5, 2, 2);
    }

    private void drawTutorial() {
        if (stepIndex == 3 || stepIndex == 12) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(bufferImage, 0, 0, 20);
            if (stepIndex == 12) {
                highlightRegion(0, 0, 8, 8, 0, false, highlightNone);
            }

            screenGraphics.setClip(0, 0, 240, 320);
            drawFrameBars();
        }

        if (stepIndex > 15 && stepIndex <= 36) {
            drawRectOutline(0, 0, 2, 2, 16711680);
        }

        if (boardState == 10) {
            switch (stepIndex) {
                case 8:
                    highlightRegion(0, 0, 8, 0, 0, true, highlightError);
                    break;
                case 9:
                    highlightRegion(0, 0, 0, 8, 0, true, highlightError);
                    break;
                case 10:
                    highlightRegion(0, 0, 2, 2, 0, true, highlightError);
                    break;
                case 15:
                    if ((frameCount & 15L) > 7L) {
                        screenGraphics.setClip(cellX[0] - 4, cellY[0] - 4, cellX[3], cellY[3]);
                        screenGraphics.drawImage(bufferImage, 0, 0, 20);
                        screenGraphics.setClip(0, 0, 240, 320);
                        break;
                    }

                    drawRectOutline(0, 0, 2, 2, 16711680);
                    break;
                case 19:
                    highlightRegion(0, 0, 8, 1, 1, true, highlightHint);
                    break;
                case 20:
                    highlightRegion(1, 0, 1, 8, 1, true, highlightHint);
                    break;
                case 21:
                    highlightRegion(0, 0, 8, 1, 1, true, highlightSame);
                    highlightRegion(1, 0, 1, 8, 1, true, highlightSame);
                    break;
                case 22:
                    highlightRegion(0, 0, 8, 1, 1, false, highlightSame);
                    highlightRegion(1, 0, 1, 8, 1, false, highlightSame);
                    if (animTick == 0) {
                        screenGraphics.setClip(0, 0, 240, 320);
                        screenGraphics.drawImage(bufferImage, 0, 0, 20);
                        drawFrameBars();
                        animTick = 1000;
                    }

                    drawCell(screenGraphics, 2, 2, (frameCount & 15L) > 7L ? 2 : 0, true);
                    break;
                case 25:
                    highlightRegion(0, 0, 0, 8, 2, true, highlightHint);
                    break;
                case 26:
                    highlightRegion(0, 0, 0, 8, 2, false, highlightSame);
                    drawCell(screenGraphics, 1, 2, (frameCount & 15L) > 7L ? 2 : 0, true);
                    break;
                case 28:
                    highlightRegion(0, 0, 8, 0, 9, true, highlightHint);
                    break;
                case 29:
                    screenGraphics.setClip(cellX[0] - 4, cellY[0] - 4, 253, 69);
                    screenGraphics.drawImage(bufferImage, 0, 0, 20);
                    screenGraphics.setClip(0, 0, 240, 320);
                    highlightRegion(0, 0, 8, 0, 9, false, highlightSame);
                    drawCell(screenGraphics, 0, 1, (frameCount & 15L) > 7L ? 2 : 0, true);
                    break;
                default:
                    break;
            }
        }

        if (stepIndex != 3 && stepIndex != 12 && promptText != null) {
            drawDialog(bufferImage, null, choiceD, stepIndex != 9 && stepIndex != 20 && stepIndex != 25 && stepIndex != 26 ? layoutTutorialLow : layoutTutorialRight);
        }
    }

    // shows a digit in an empty cell, crossed out while blinking
    private void previewCell(int x, int y, int digit, boolean blink) {
        board.cellValues[x][y] = (short)digit;
        drawCell(screenGraphics, x, y, board.playerGrid[x][y] > 0 ? 1 : 2, true);
        board.cellValues[x][y] = board.playerGrid[x][y];
        if ((frameCount & 15L) > 7L || !blink) {
            short left = cellX[x];
            short top = cellY[y];
            screenGraphics.setColor(16711680);
            screenGraphics.drawLine(left + 21, top + 1, left + 1, top + 21);
            screenGraphics.drawLine(left + 1, top + 1, left + 21, top + 21);
        }
    }

    private static void drawSnow(Graphics graphics) {
        Random generator = new Random();
        if (!snowReady) {
            snowX = new int[100];
            snowY = new int[100];
            snowSpeed = new int[100];
            snowDrift = new int[100];
            snowKind = new byte[100];
            for (int i = 0; i < 100; i++) {
                snowX[i] = generator.nextInt() % 100 * 240 / 100;
                snowY[i] = generator.nextInt() % 100 * -60 / 100;
                snowSpeed[i] = 3 + randomInt(100) * 3 / 100;
                snowDrift[i] = 1 + generator.nextInt() % 100 * 4 / 100;
                snowDrift[i] = generator.nextInt() % 2;
                snowKind[i] = (byte)(generator.nextInt() % 2);
            }

            snowReady = true;
            return;
        }

        if (snowAnimate) {
            if (windTicks <= 1) {
                windTicks = 2 + generator.nextInt() % 8;
                do {
                    snowWind = generator.nextInt() % 2;
                } while (snowWind == 0);
            } else {
                windTicks--;
            }
        }

        for (int i = 0; i < 100; i++) {
            if (snowAnimate) {
                snowX[i] += snowDrift[i] + snowWind;
                snowY[i] = (snowY[i] + snowSpeed[i]) % 320;
            }

            graphics.setColor(randomInt(255), randomInt(255), randomInt(255));
            graphics.fillRect(snowX[i], snowY[i], 5, 5);
        }
    }

    private void drawCredits() {
        if (!creditsInit) {
            loadAboutImage();
            creditsIndex = -1;
            creditsCount = 10;
            creditsInit = true;
            creditsTimer = 0L;
        }

        if (creditsTimer == 0L) {
            creditsTimer = 30L;
            creditsIndex++;
            creditsReady = false;
            if (creditsIndex % creditsCount == 0) {
                creditsTimer = 50L;
            }
        }

        int page = creditsIndex % creditsCount;
        String line = texts[page + 137];
        if (page == 0) {
            screenGraphics.setClip(0, 0, 240, 320);
            screenGraphics.drawImage(aboutImage, 0, 0, 20);
            textRenderer.drawStringBlock(screenGraphics, line, 120, 76, 17);
            creditsTimer -= 1L;
            return;
        }

        boolean fromRight = (page & 1) == 0;
        layoutCreditLine(line, fromRight ? 230 : 10, fromRight ? 270 : 30, fromRight);
    }

    // on the first call lays out the characters that fly in, later calls animate them
    private void layoutCreditLine(String text, int x, int y, boolean fromRight) {
        String body = text.substring(0, text.length() - 1);
        int lineStart = 0;
        int farthest = 0;
        int direction = fromRight ? -1 : 1;
        if (!creditsReady) {
            flyChars = new char[200];
            flyStart = new int[200];
            flyY = new int[200];
            flyX = new int[200];
            int segments = 0;
            this.segmentPos[0] = 0;
            for (int i = 0; i < body.length(); i++) {
                char ch;
                if ((ch = body.charAt(i)) == '^') {
                    if (body.charAt(i - 1) != '^') {
                        segments++;
                        segmentPos[segments] = i;
                    }

                    if (body.charAt(i + 1) != '^') {
                        segments++;
                        segmentPos[segments] = i + 1;
                    }

                    if (fromRight) {
                        y -= textRenderer.lineGap + (textRenderer.tileHeights[0] & 255);
                    }
                }
            }

            segments++;
            segmentPos[segments] = body.length();
            flyCount = 0;
            int line = 0;
            for (int i = 0; i < body.length(); i++) {
                char ch;
                if ((ch = body.charAt(i)) == '^') {
                    y += textRenderer.lineGap + (textRenderer.tileHeights[0] & 255);
                    lineStart = i + 1;
                    if (body.charAt(i + 1) != '^') {
                        line++;
                    }
                } else if (ch != ' ') {
                    textRenderer.measureWidth(body.substring(this.segmentPos[2 * line], this.segmentPos[2 * line + 1]));
                    int lineWidth = SpriteFont.textWidth;
                    textRenderer.measureWidth(body.substring(lineStart, i));
                    flyStart[flyCount] = x + (fromRight ? SpriteFont.textWidth - lineWidth : SpriteFont.textWidth);
                    flyY[flyCount] = y;
                    flyChars[flyCount] = ch;
                    flyX[flyCount] = direction * 190 * 2 * (1 + randomInt(3)) + flyStart[flyCount];
                    if ((flyX[flyCount] - farthest) * direction > 0) {
                        farthest = flyX[flyCount];
                        flyLead = flyCount;
                    }

                    flyCount++;
                }
            }

            creditsReady = true;
            return;
        }

        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.drawImage(aboutImage, 0, 0, 20);
        drawCreditLine(fromRight);
    }

    private static void drawCreditLine(boolean fromRight) {
        int step = fromRight ? -30 : 30;
        int direction = fromRight ? -1 : 1;
        if ((flyX[flyLead] - flyStart[flyLead] + 7 * step) * direction <= 0) {
            creditsTimer -= 1L;
        } else {
            lastInputTime = elapsedTime;
        }

        for (int i = 0; i < flyCount; i++) {
            int x = fromRight ? minInt(flyX[i], flyStart[i]) : maxInt(flyX[i], flyStart[i]);
            // characters still far away show random digits
            String ch = (flyX[i] - flyStart[i] + 7 * step) * direction > 0 ? String.valueOf(randomInt(10)) : String.valueOf(flyChars[i]);
            textRenderer.drawString(screenGraphics, ch, x, flyY[i], 20);
            flyX[i] = fromRight ? minInt(flyX[i] - step, flyStart[i] - 7 * step) : maxInt(flyX[i] - step, flyStart[i] - 7 * step);
        }
    }

    private void drawFrameBars() {
        screenGraphics.setColor(palette[18]);
        screenGraphics.fillRect(0, 0, 240, 40);
        screenGraphics.fillRect(0, 275, 240, 45);
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(0, 40, 240, 40);
        screenGraphics.drawLine(0, 275, 240, 275);
        if (inPlay && state == 7) {
            drawMenuIcon(screenGraphics);
        }
    }

    private void drawGridShading(Graphics graphics, boolean flag) {
        if (flag) {
            drawGridLines(graphics);
            return;
        }

        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                graphics.drawImage(shadowImage, cellX[col * 3] - 2, cellY[row * 3] - 2, 20);
            }
        }
    }

    private void loadSounds() {
        try {
            for(int i = 0; i < 10; ++i) {
                byte[] data = readResourceBytes(i, 1);
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                players[i] = Manager.createPlayer(stream, i >= 6 ? "audio/x-wav" : "audio/midi");
                stream.close();
            }

            System.gc();
        } catch (Exception e) {
        }

    }

    private void startPlayer(int index) {
        if (soundEnabled && (index != 1 || playerIndex <= 0)) {
            // the menu music is only started twice in a row
            if (index == 1) {
                if (playCount > 1) return;
            } else {
                playCount = 0;
            }

            try {
                stopPlayer(playerIndex);
                if (players[index] != null) {
                    players[index].addPlayerListener(this);
                    players[index].realize();
                    players[index].prefetch();
                    players[index].start();
                    playerIndex = index;
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopPlayer(index);
                playerIndex = -1;
            }
        }
    }

    public final void stopPlayer(int index) {
        if (index >= 0 && players[index] != null) {
            try {
                players[index].removePlayerListener(this);
                try {
                    if (players[index].getState() == 400) {
                        players[index].stop();
                        if (players[index].getState() != 300) {
                            Thread.yield();
                        }
                    }

                    if (players[index].getState() == 300) {
                        players[index].deallocate();
                        if (players[index].getState() != 200) {
                            Thread.yield();
                        }
                    }
                } catch (MediaException e) {
                }

                playerIndex = -1;
            } catch (Exception e) {
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if (event.equals("endOfMedia") || event.equals("error")) {
                stopPlayer(playerIndex);
                playerIndex = -1;
                return;
            }

            if (event.equals("stopped")) {
                stopPlayer(playerIndex);
                playerIndex = -1;
                return;
            }

            if (event.equals("started") && player == players[1]) {
                playCount++;
            }
        } catch (Exception e) {
            playerIndex = -1;
        }
    }

    static int randomInt(int bound) {
        int value = random.nextInt();
        return (value >= 0 ? value : -value) % bound;
    }

    private static int minInt(int x, int y) {
        return x <= y ? x : y;
    }

    private static int maxInt(int x, int y) {
        return x >= y ? x : y;
    }
}
