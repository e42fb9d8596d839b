/*
 * The Sudoku demo is driven inside the jukebox in the emulator, and its state is checked through
 * reflection. ps reads static fields of SudokuCanvas, ci reads fields of the GameDisplay game
 * loop, and grid and value read the Board, using cell number c = x + 9y. Each test launches a
 * fresh emulator, which tearDown stops. The key helpers (until, menuTo, moveTo, pressUntil) check
 * a condition, press, wait and repeat for a bounded number of tries, because a slow frame can drop
 * a press.
 */
package app.graphics;

import static org.junit.Assert.*;

import harness.Emu;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** The Sudoku demo, launched from its page in the jukebox and driven by keys. */
public class PsdkTest {
    static final String C = "app.graphics.SudokuCanvas";
    Emu e;

    @After
    public void tearDown() throws Exception {
        if (e != null) e.stop();
    }

    /**
     * Any read failure returns -99, which matches no wanted state, so waits keep polling instead
     * of throwing.
     */
    int ps(String field) {
        try {
            return ((Number) e.get(C, field)).intValue();
        } catch (Exception x) {
            return -99;
        }
    }

    int ci(String field) {
        try {
            return Emu.getInt(canvas(), field);
        } catch (Exception x) {
            return -99;
        }
    }

    Object board() throws Exception {
        return e.get(C, "board");
    }

    Object canvas() throws Exception {
        return e.get("app.graphics.GameDisplay", "gameLoop");
    }

    void waitPs(int state) throws Exception {
        // Up to 15 s for the state, then 250 ms more so the first key of the new screen is not
        // lost.
        assertTrue("state " + ps("state") + ", not " + state, e.waitUntil(15000, () -> ps("state") == state));
        Thread.sleep(250);
    }

    /** Jukebox: sound on, row 0 (PSDK), launch; then the Sudoku's menu. */
    void launch() throws Exception {
        // Waits for state 5, the demo's menu, plus a second before any key is sent.
        e = Emu.launch(true, 0);
        waitPs(5);
        Thread.sleep(1000);
    }

    void play() throws Exception {
        // Goes through state 12 to play (state 7); solvedBoardResultsAwardsPlayAgain edits the
        // board while it is in state 12.
        pressUntil(Emu.FIRE, 12);
        pressUntil(Emu.FIRE, 7);
    }

    byte[][] grid(String name) throws Exception {
        return (byte[][]) Emu.get(board(), name);
    }

    short value(int x, int y) throws Exception {
        return ((short[][]) Emu.get(board(), "cellValues"))[x][y];
    }

    void moveTo(int x, int y) throws Exception {
        // Each step recomputes the wrapped distance, so the cursor takes the shorter way round:
        // from 8 to 1 dx is 2 (RIGHT twice), from 1 to 8 it is 7 (LEFT twice). Columns are fixed
        // before rows, with at most 40 presses.
        for (int i = 0; i < 40 && (ps("cursorX") != x || ps("cursorY") != y); i++) {
            int dx = (x - ps("cursorX") + 9) % 9, dy = (y - ps("cursorY") + 9) % 9;
            e.key(dx != 0 ? (dx <= 4 ? Emu.RIGHT : Emu.LEFT) : (dy <= 4 ? Emu.DOWN : Emu.UP));
            e.waitUntil(1000, () -> ps("boardState") == 1);
        }
        assertEquals(x * 9 + y, ps("cursorX") * 9 + ps("cursorY"));
    }

    /** An empty (not given) cell, counted from the given index. */
    int emptyCell(int skip) throws Exception {
        byte[][] g = grid("playerGrid");
        // skip is only decremented on empty cells, so skip 1 returns the second cell that is
        // neither given nor filled; -1 if there is none.
        for (int c = 0; c < 81; c++) if (g[c % 9][c / 9] == 0 && value(c % 9, c / 9) == 0 && skip-- == 0) return c;
        return -1;
    }

    int givenCell() throws Exception {
        byte[][] g = grid("playerGrid");
        int c = 0;
        while (g[c % 9][c / 9] == 0) c++;
        return c;
    }

    int solution(int c) throws Exception {
        return grid("solution")[c % 9][c / 9];
    }

    /** Presses key until cond holds (a slow frame may miss a press). */
    void until(int key, Callable<Boolean> cond) throws Exception {
        // A throwing condition counts as false. The condition is checked before the first press,
        // so no key is sent if it already holds; otherwise there are at most four presses, each
        // waiting 1.5 s.
        BooleanSupplier c = () -> {
            try {
                return cond.call();
            } catch (Exception x) {
                return false;
            }
        };
        for (int i = 0; i < 4 && !c.getAsBoolean(); i++) {
            e.key(key);
            e.waitUntil(1500, c);
        }
        assertTrue(c.getAsBoolean());
    }

    void menuTo(int row) throws Exception {
        // The direction is chosen again before each press, from at most 12 presses, and each press
        // waits for the cursor to move.
        for (int i = 0; i < 12 && ps("menuCursor") != row; i++) {
            int from = ps("menuCursor");
            e.key(row < from ? Emu.UP : Emu.DOWN);
            e.waitUntil(1000, () -> ps("menuCursor") != from);
        }
        assertEquals(row, ps("menuCursor"));
    }

    void pressUntil(int key, int state) throws Exception {
        until(key, () -> ps("state") == state);
        Thread.sleep(250);
    }

    void digit(int d) throws Exception {
        e.key('0' + d);
        e.waitUntil(2000, () -> ps("boardState") == 1);
    }

    @Test
    public void menuCarouselLockedRowsAndOptions() throws Exception {
        launch();
        assertEquals(1, ps("screenId"));
        menuTo(1);
        // Row 1 is refused: the error flag rises while the state stays 5. Two RIGHT presses from
        // selection 0 give input mode 2.
        until(Emu.FIRE, () -> e.get(C, "errorFlag") == Boolean.TRUE); // row 87: locked, text 205
        assertEquals(5, ps("state"));
        menuTo(3);
        until(Emu.FIRE, () -> ps("screenId") == 41); // Options
        until(Emu.FIRE, () -> ps("screenId") == 56); // input mode
        until(Emu.RIGHT, () -> ps("selection") == 1);
        until(Emu.RIGHT, () -> ps("selection") == 2);
        until(Emu.FIRE, () -> ps("state") == 14);
        assertEquals(2, Emu.getInt(canvas(), "inputMode"));
        waitPs(5);
        assertEquals(41, ps("screenId"));
        boolean sound = (Boolean) e.get(C, "soundEnabled");
        menuTo(6);
        until(Emu.FIRE, () -> e.get(C, "soundEnabled") != (Object) sound);
        until(Emu.SOFT_RIGHT, () -> ps("screenId") == 1);
        // Backing out of Options must restore the cursor to the Options row.
        assertEquals(3, ps("menuCursor"));
    }

    @Test
    public void creditsShowVersionThenExitReturnsToPurchaseScreen() throws Exception {
        launch();
        menuTo(5);
        until(Emu.FIRE, () -> ps("state") == 16);
        // Text 137 must carry the MIDlet-Version, and within 8 s the credits must reach page 1
        // with pieces flying.
        assertTrue(((String[]) Emu.get(canvas(), "texts"))[137].contains(e.prop("MIDlet-Version")));
        assertTrue("pages fly in", e.waitUntil(8000, () -> ps("creditsIndex") >= 1 && ps("flyCount") > 0));
        until(Emu.SOFT_RIGHT, () -> ps("state") == 5);
        menuTo(6);
        until(Emu.FIRE, () -> ps("state") == 15);
        e.key(Emu.FIRE);
        // Exit ends the demo in the jukebox purchase state 3, with pendingScene 0.
        e.waitMenu(3, 10000);
        assertEquals(0, e.getInt("SellaNia.cMIDlet", "pendingScene"));
    }

    @Test
    public void playCursorDigitsGivenClearNotesUndo() throws Exception {
        launch();
        play();
        assertEquals(1, Emu.getInt(board(), "level"));
        moveTo(1, 1);

        int g = givenCell();
        moveTo(g % 9, g / 9);
        short before = value(g % 9, g / 9);
        // A digit on a given cell must leave its value unchanged.
        digit(solution(g) % 9 + 1);
        assertEquals(before, value(g % 9, g / 9));

        int c = emptyCell(0), x = c % 9, y = c / 9, d = solution(c);
        int remaining = Emu.getInt(board(), "remaining");
        moveTo(x, y);
        // A right digit lowers remaining by one; the wrong digit that replaces it restores
        // remaining and sets its bit in the static flags.
        until('0' + d, () -> value(x, y) == d);
        assertEquals(remaining - 1, Emu.getInt(board(), "remaining"));
        until('0' + d % 9 + 1, () -> value(x, y) == d % 9 + 1); // wrong: flagged
        assertNotEquals(0, ((int[]) e.get("app.graphics.Board", "flags"))[c / 32] & 1 << c % 32);
        assertEquals(remaining, Emu.getInt(board(), "remaining"));
        until('0', () -> value(x, y) == 0);
        until(Emu.SOFT_RIGHT, () -> value(x, y) == d % 9 + 1); // undo the clear
        until(Emu.SOFT_RIGHT, () -> value(x, y) == 0); // redo

        e.waitUntil(2000, () -> ps("boardState") == 1);
        // The '#' key switches boardState to 3, where digits become notes; the value is negative
        // while the cell holds notes (-3 after 3, -73 after 3 then 7), and noteAt returns them in
        // slots 0 and 1.
        until('#', () -> ps("boardState") == 3);
        until('3', () -> value(x, y) == -3);
        until('7', () -> value(x, y) == -73);
        until('#', () -> ps("boardState") == 1);
        assertEquals(3, e.call(board(), null, "noteAt", x, y, 0));
        assertEquals(7, e.call(board(), null, "noteAt", x, y, 1));
    }

    void shop(int row, int state) throws Exception {
        // Opens the hint menu (state 10, screen 18) only once moves and the board are idle. When a
        // refusal is expected the target state is 10, which already holds before FIRE; the
        // negative resultCode condition makes until press FIRE instead of returning at once.
        e.waitUntil(5000, () -> ps("moveState") == 0 && ps("boardState") == 1);
        until('*', () -> ps("state") == 10 && ps("screenId") == 18);
        menuTo(row);
        until(Emu.FIRE, () -> ps("state") == state && (state != 10 || ps("resultCode") < 0));
    }

    @Test
    public void hintShop() throws Exception {
        launch();
        play();
        int g = givenCell();
        moveTo(g % 9, g / 9);
        // Asking on a given cell costs nothing: resultCode -1 and the budget stays at 40.
        shop(0, 10); // candidates on a given cell: refused
        assertEquals(-1, ps("resultCode"));
        assertEquals(40, ps("hintBudget"));
        until(Emu.SOFT_RIGHT, () -> ps("state") == 7);

        int c = emptyCell(0);
        moveTo(c % 9, c / 9);
        shop(0, 7); // candidates: the answer is the solution digit
        // Hints cost 2 for candidates (40 to 38), 4 for a reveal (38 to 34) and 10 for a board
        // check (34 to 24).
        assertEquals(38, ps("hintBudget"));
        assertTrue(((String) Emu.get(canvas(), "hintMessage")).startsWith("" + solution(c)));
        until(Emu.SOFT_RIGHT, () -> ps("moveState") == 0);

        int empty = Emu.getInt(board(), "initialEmpty");
        shop(1, 7); // reveal a cell
        assertEquals(34, ps("hintBudget"));
        assertEquals(empty - 1, Emu.getInt(board(), "initialEmpty"));
        // The revealed cell is the one the cursor moves to; it becomes a given with its solution
        // digit, so initialEmpty drops by one.
        int r = ps("cursorX") + 9 * ps("cursorY");
        assertEquals(solution(r), grid("playerGrid")[r % 9][r / 9]);

        e.waitUntil(5000, () -> ps("moveState") == 0 && ps("boardState") == 1);
        // emptyCell(1) is read before the right digit is entered, so right and wrong are two
        // different cells.
        int right = emptyCell(0), wrong = emptyCell(1);
        moveTo(right % 9, right / 9);
        until('0' + solution(right), () -> value(right % 9, right / 9) > 0);
        moveTo(wrong % 9, wrong / 9);
        until('0' + solution(wrong) % 9 + 1, () -> value(wrong % 9, wrong / 9) > 0);
        shop(2, 7); // check the board: right cells become fixed, wrong ones marked
        assertEquals(24, ps("hintBudget"));
        assertTrue(e.waitUntil(20000, () -> ps("moveState") == 0));
        assertEquals(solution(right), grid("playerGrid")[right % 9][right / 9]);
        assertEquals(0, grid("playerGrid")[wrong % 9][wrong / 9]);
        assertNotEquals(0, ((int[]) e.get("app.graphics.Board", "flags"))[wrong / 32] & 1 << wrong % 32);

        // A budget of 3 cannot pay for a reveal: resultCode -2, and nothing is spent.
        e.set(C, "hintBudget", 3); // too low for a reveal: text 148
        shop(1, 10);
        assertEquals(-2, ps("resultCode"));
        assertEquals(3, ps("hintBudget"));
    }

    /** From play: pause menu, options, input mode. */
    void inputMode(int mode) throws Exception {
        // Goes pause menu (screen 11), row 3 to screen 49, then row 1 to the input-mode screen 56.
        // The mode is picked with RIGHT, confirmed in state 14, and play resumes from row 0.
        until(Emu.SOFT_LEFT, () -> ps("state") == 10 && ps("screenId") == 11);
        menuTo(3);
        until(Emu.FIRE, () -> ps("screenId") == 49);
        menuTo(1);
        until(Emu.FIRE, () -> ps("screenId") == 56);
        until(Emu.RIGHT, () -> ps("selection") == mode);
        until(Emu.FIRE, () -> ps("state") == 14);
        assertEquals(mode, Emu.getInt(canvas(), "inputMode"));
        waitPs(10);
        menuTo(0);
        until(Emu.FIRE, () -> ps("state") == 7);
        e.waitUntil(3000, () -> ps("boardState") == 1);
    }

    @Test
    public void pauseMenuOptionsInputModesAndQuit() throws Exception {
        launch();
        play();
        until(Emu.SOFT_LEFT, () -> ps("state") == 10 && ps("screenId") == 11);
        until(Emu.FIRE, () -> ps("state") == 7); // continue
        until(Emu.SOFT_LEFT, () -> ps("state") == 10 && ps("screenId") == 11);
        menuTo(1);
        until(Emu.FIRE, () -> e.get(C, "errorFlag") == Boolean.TRUE); // reset: locked, text 206
        menuTo(0);
        until(Emu.FIRE, () -> ps("state") == 7);

        inputMode(1);
        int c = emptyCell(0);
        moveTo(c % 9, c / 9);
        // In mode 1, FIRE opens the cell (boardState 3) and the next digit fills it. Once idle,
        // key 6 moves the cursor one column right, wrapping from 8 to 0.
        until(Emu.FIRE, () -> ps("boardState") == 3); // mode 1: 5 opens the cell, then a digit
        until('0' + solution(c), () -> value(c % 9, c / 9) == solution(c));
        e.waitUntil(3000, () -> ps("boardState") == 1);
        until('6', () -> ps("cursorX") == (c % 9 + 1) % 9); // 6 moves in mode 1

        inputMode(2);
        int c2 = emptyCell(0), d = solution(c2);
        moveTo(c2 % 9, c2 / 9);
        until(Emu.FIRE, () -> ps("boardState") == 3); // mode 2: pick with left/right from 5, 5 enters
        // This loop has no press limit: it steps digitChoice toward d with RIGHT or LEFT, waiting
        // up to 1 s for each change.
        while (ci("digitChoice") != d) {
            int at = ci("digitChoice");
            e.key(d > at ? Emu.RIGHT : Emu.LEFT);
            e.waitUntil(1000, () -> ci("digitChoice") != at);
        }
        until(Emu.FIRE, () -> value(c2 % 9, c2 / 9) == d);

        e.waitUntil(3000, () -> ps("boardState") == 1);
        until(Emu.SOFT_LEFT, () -> ps("state") == 10 && ps("screenId") == 11);
        boolean sound = (Boolean) e.get(C, "soundEnabled");
        menuTo(4);
        until(Emu.FIRE, () -> e.get(C, "soundEnabled") != (Object) sound);
        menuTo(5);
        // Row 5 asks for confirmation (state 13); the first FIRE accepts and returns to the menu,
        // screen 1.
        until(Emu.FIRE, () -> ps("state") == 13); // quit, confirm text 184
        String[] texts = (String[]) Emu.get(canvas(), "texts");
        assertEquals("over the left soft key, which confirms like FIRE", "Yes No", texts[77] + " " + texts[78]);
        until(Emu.FIRE, () -> ps("state") == 5);
        assertEquals(1, ps("screenId"));
    }

    @Test
    public void solvedBoardResultsAwardsPlayAgain() throws Exception {
        launch();
        pressUntil(Emu.FIRE, 12);
        // All but one cell solved, while the intro shows.
        int last = emptyCell(0);
        byte[][] sol = grid("solution");
        short[][] values = (short[][]) Emu.get(board(), "cellValues");
        for (int c = 0; c < 81; c++) if (c != last) values[c % 9][c / 9] = sol[c % 9][c / 9];
        // With remaining and initialEmpty both at 1, the last right digit completes the board and
        // state 8 begins.
        Emu.set(board(), "remaining", 1);
        Emu.set(board(), "initialEmpty", 1);
        pressUntil(Emu.FIRE, 7);
        moveTo(last % 9, last / 9);
        until('0' + sol[last % 9][last / 9], () -> ps("state") == 8);
        assertTrue("sweep ends idle", e.waitUntil(20000, () -> ps("boardState") == 1));
        pressUntil(Emu.FIRE, 9);
        String result = (String) Emu.get(canvas(), "infoText");
        // The result text must hold a 00:ss time, a 0 field and a percentage, separated by runs of
        // carets.
        assertTrue(result, result.matches("\\^\\^00:\\d\\d\\^\\^\\^\\^0\\^\\^\\^\\^\\d+%"));
        pressUntil(Emu.FIRE, 18);
        assertEquals(9, ps("pendingAward"));
        pressUntil(Emu.FIRE, 13);
        pressUntil(Emu.FIRE, 12);
        // After the award (9) and state 13, the next game starts at level 2.
        assertEquals(2, Emu.getInt(board(), "level"));
    }

    @Test
    public void demoEndsAfterSixtySecondsOfPlay() throws Exception {
        launch();
        play();
        long start = System.currentTimeMillis();
        // Waits up to 90 s from the start of play; the demo must end after more than 55 s in the
        // purchase state 3, with pendingScene 0.
        e.waitMenu(3, 90000);
        assertTrue(System.currentTimeMillis() - start > 55000);
        assertEquals(0, e.getInt("SellaNia.cMIDlet", "pendingScene"));
    }
}
