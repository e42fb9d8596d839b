/*
 * Board is tested directly, without the emulator, through puzzle generation for modes 0 to 4,
 * right, wrong and cleared entries, note slots, row-completion blinks and snapshots. Grids are
 * indexed [x][y], with cell number c = x + 9y, so c % 9 is the column and c / 9 the row.
 * Board.lastCorrect and Board.flags are static, so what they show comes from the most recent call
 * on any Board.
 */
package app.graphics;

import static org.junit.Assert.*;

import org.junit.Test;

/** Board's rules: the puzzle it makes, right and wrong entries, the counts, notes and blinks. */
public class BoardTest {
    /**
     * Each row, column and 3x3 box ORs 1 << digit into a mask; 1022 is bits 1 to 9 set, so a
     * repeat or a 0 fails. The box of i = 4, j = 5 is cell (4 % 3 * 3 + 5 % 3, 4 / 3 * 3 + 5 / 3)
     * = (5, 4).
     */
    static void assertValid(byte[][] s) {
        for (int i = 0; i < 9; i++) {
            int row = 0, col = 0, box = 0;
            for (int j = 0; j < 9; j++) {
                row |= 1 << s[j][i];
                col |= 1 << s[i][j];
                box |= 1 << s[i % 3 * 3 + j % 3][i / 3 * 3 + j / 3];
            }
            assertEquals(1022, row);
            assertEquals(1022, col);
            assertEquals(1022, box);
        }
    }

    @Test
    public void generateMakesAPuzzleOfItsSolution() {
        Board b = new Board();
        for (int mode = 0; mode <= 4; mode++) {
            b.generate(mode);
            assertEquals(mode + 1, b.level);
            assertValid(b.solution);
            int givens = 0;
            for (int c = 0; c < 81; c++) {
                int g = b.playerGrid[c % 9][c / 9];
                assertTrue(g == 0 || g == b.solution[c % 9][c / 9]);
                assertEquals(g, b.cellValues[c % 9][c / 9]);
                if (g > 0) givens++;
            }
            // Allows at least 38 - 3 * mode givens, for example 26 in mode 4, and demands at least
            // one empty cell; every empty cell must then be counted in both remaining and
            // initialEmpty.
            assertTrue(givens < 81 && givens >= 38 - 3 * mode);
            assertEquals(81 - givens, b.remaining);
            assertEquals(81 - givens, b.initialEmpty);
        }
    }

    @Test
    public void entriesRightWrongClearAndCounts() {
        Board b = new Board();
        b.generate(0);
        int c = 0;
        while (b.playerGrid[c % 9][c / 9] > 0) c++;
        int x = c % 9, y = c / 9, d = b.solution[x][y], left = b.remaining;
        // d % 9 + 1 is always another digit from 1 to 9: 9 gives 1, 4 gives 5. A wrong entry sets
        // flag bit c % 32 of word c / 32 (cell 40 is word 1, bit 8) and lowers initialEmpty but
        // not remaining.
        b.setValue(x, y, d % 9 + 1);
        assertFalse(Board.lastCorrect);
        assertNotEquals(0, Board.flags[c / 32] & 1 << c % 32);
        assertEquals(left, b.remaining);
        assertEquals(left - 1, b.initialEmpty);
        b.setValue(x, y, d);
        assertTrue(Board.lastCorrect);
        assertEquals(0, Board.flags[c / 32] & 1 << c % 32);
        assertEquals(left - 1, b.remaining);
        b.setValue(x, y, 0);
        assertEquals(left, b.remaining);
        assertEquals(left, b.initialEmpty);
        // The same cell was changed three times but is listed once in dirtyCells.
        assertEquals(1, b.dirtyCount);
        assertEquals(c, b.dirtyCells[0]);
        b.check();
        assertEquals(0, b.errorCount);
    }

    @Test
    public void notesFillSlotsAndClear() {
        Board b = new Board();
        b.generate(0);
        int c = 0;
        while (b.playerGrid[c % 9][c / 9] > 0) c++;
        int x = c % 9, y = c / 9;
        // Slots 0 and 3 hold digits 4 and 9; notesOf is indexed by digit, so entry 9 is 1 and
        // entry 5 is 0. Clearing both slots leaves the cell value at 0.
        b.setNote(x, y, 4, 0);
        b.setNote(x, y, 9, 3);
        assertEquals(4, b.noteAt(x, y, 0));
        assertEquals(9, b.noteAt(x, y, 3));
        assertEquals(1, b.notesOf(x, y)[9]);
        assertEquals(0, b.notesOf(x, y)[5]);
        b.setNote(x, y, 0, 0);
        b.setNote(x, y, 0, 3);
        assertEquals(0, b.cellValues[x][y]);
    }

    @Test
    public void completingARowBlinksItUntilRemoved() {
        Board b = new Board();
        b.generate(0);
        // Writes the solution into all of row 0, givens included, which must start at least nine
        // blinks. Removing them by the indices 0 to n - 1 must empty the list.
        for (int x = 0; x < 9; x++) b.setValue(x, 0, b.solution[x][0]);
        assertTrue(b.animCount >= 9);
        for (int i = 0, n = b.animCount; i < n; i++) b.removeAnim(i);
        assertEquals(0, b.animCount);
    }

    @Test
    public void snapshotsShowOneFixedBoard() {
        Board b = new Board();
        // Compares snapshot 51 with snapshot 0 of a Board on which generate was never called.
        // Cells positive in snapshot 0 must match exactly; every other cell must equal its low
        // five bits.
        short[][] hints = b.snapshot(0, 0), shown = b.snapshot(51, 0);
        for (int c = 0; c < 81; c++) {
            int h = hints[c % 9][c / 9], s = shown[c % 9][c / 9];
            assertTrue(h > 0 ? s == h : s == (h & 31));
        }
    }
}
