/*
 * The Sudoku puzzle of SudokuCanvas: the solution, the given digits and the player's entries and
 * notes, all indexed [x][y] (column, then row, 0 to 8). Puzzles are made in code: a solved grid
 * is shuffled with randomInt, then digits are taken away while the puzzle keeps one solution.
 * Cells touched by an entry go into dirtyCells, and cells of a row, column or box that an entry
 * completes go into animCells, for the canvas to redraw.
 */
package app.graphics;

import java.util.Random;

final class Board {
    /**
     * One bit per cell, bit y * 9 + x: the cell is shown as wrong.
     */
    static int[] flags = new int[3];
    /**
     * Whether the last setValue put the solution digit into its cell.
     */
    static boolean lastCorrect;
    /**
     * Player grid: a digit above 0, 0 for empty, and below 0 four packed notes, one decimal digit
     * per slot: -(n0 + 10 * n1 + 100 * n2 + 1000 * n3).
     */
    short[][] cellValues = new short[9][9];
    /**
     * Given digits, above 0 for a fixed cell. A revealed cell becomes fixed too.
     */
    byte[][] playerGrid = new byte[9][9];
    byte[][] solution = new byte[9][9];
    /**
     * Cells that do not hold their solution digit; 0 exactly when the board is solved.
     */
    int remaining;
    /**
     * Cells with no digit (empty or notes only).
     */
    int initialEmpty;
    int mode;
    int level;
    int errorCount;
    int elapsed;
    /**
     * Cell x * 9 + y that updateHint found to have a single candidate, or -1.
     */
    int highlightCell = -1;
    /**
     * Cells (y * 9 + x) to redraw; the canvas empties the list.
     */
    byte[] dirtyCells = new byte[256];
    int dirtyCount;
    /**
     * Pairs of a cell (y * 9 + x) and its frames left to blink.
     */
    byte[] animCells = new byte[162];
    int animCount;

    /**
     * Makes a new puzzle for the mode: fewer givens in the higher modes.
     */
    void generate(int newMode) {
        mode = newMode;
        level++;
        reset();
        makeGrid(solution, null);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                playerGrid[x][y] = solution[x][y];
            }
        }

        int givens = 81;
        int target = newMode >= 0 && newMode <= 4 ? 38 - newMode * 3 : 30;
        int start = SudokuCanvas.randomInt(81);
        // Takes digits away in a shuffled order, keeping only removals after which the puzzle
        // still has a single solution.
        int step = 1 + 2 * SudokuCanvas.randomInt(40);
        while (step % 3 == 0) step += 2;
        for (int i = 0; i < 81 && givens > target; i++) {
            int cell = (start + i * step) % 81;
            byte digit = playerGrid[cell % 9][cell / 9];
            playerGrid[cell % 9][cell / 9] = 0;
            if (countSolutions(playerGrid, 2) != 1) {
                playerGrid[cell % 9][cell / 9] = digit;
            } else {
                givens--;
            }
        }

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                cellValues[x][y] = playerGrid[x][y];
            }
        }
        remaining = initialEmpty = 81 - givens;
    }

    /**
     * Clears the marks, lists and hint of the last game.
     */
    void reset() {
        flags[0] = flags[1] = flags[2] = 0;
        dirtyCount = 0;
        animCount = 0;
        errorCount = 0;
        highlightCell = -1;
    }

    /**
     * Fills grid with a solved board: a fixed valid pattern with its digits, rows inside bands,
     * columns inside stacks, bands and stacks shuffled. A null random uses randomInt.
     */
    private static void makeGrid(byte[][] grid, Random random) {
        int[] digits = shuffled(9, random);
        int[] rows = new int[9];
        int[] cols = new int[9];
        int[] bands = shuffled(3, random);
        int[] stacks = shuffled(3, random);
        for (int b = 0; b < 3; b++) {
            int[] inBand = shuffled(3, random);
            int[] inStack = shuffled(3, random);
            for (int i = 0; i < 3; i++) {
                rows[b * 3 + i] = bands[b] * 3 + inBand[i];
                cols[b * 3 + i] = stacks[b] * 3 + inStack[i];
            }
        }

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                int r = rows[y];
                int c = cols[x];
                grid[x][y] = (byte)(digits[(r * 3 + r / 3 + c) % 9] + 1);
            }
        }
    }

    private static int[] shuffled(int n, Random random) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = i;
        for (int i = n - 1; i > 0; i--) {
            int j = random == null ? SudokuCanvas.randomInt(i + 1) : (random.nextInt() >>> 1) % (i + 1);
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
        return a;
    }

    /**
     * Digits 1 to 9 that may go into an empty cell of grid, as bits 1 to 9.
     */
    private static int candidates(byte[][] grid, int x, int y) {
        int used = 0;
        for (int i = 0; i < 9; i++) {
            used |= 1 << grid[i][y] | 1 << grid[x][i] | 1 << grid[x / 3 * 3 + i % 3][y / 3 * 3 + i / 3];
        }
        return ~used & 1022;
    }

    private static int bits(int mask) {
        int count = 0;
        for (; mask != 0; mask &= mask - 1) count++;
        return count;
    }

    /**
     * Counts the solutions of grid, stopping at limit. The grid is left as it was.
     */
    private static int countSolutions(byte[][] grid, int limit) {
        int bestX = -1;
        int bestY = -1;
        int bestMask = 0;
        int bestCount = 10;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                if (grid[x][y] == 0) {
                    int mask = candidates(grid, x, y);
                    int count = bits(mask);
                    if (count < bestCount) {
                        bestCount = count;
                        bestMask = mask;
                        bestX = x;
                        bestY = y;
                    }
                }
            }
        }

        if (bestX < 0) return 1;

        int found = 0;
        for (int d = 1; d <= 9 && found < limit; d++) {
            if ((bestMask & 1 << d) != 0) {
                grid[bestX][bestY] = (byte)d;
                found += countSolutions(grid, limit - found);
            }
        }
        grid[bestX][bestY] = 0;
        return found;
    }

    /**
     * Puts v into a cell: a digit, 0 to clear it, or a packed note value (an undo of notes).
     */
    void setValue(int x, int y, int v) {
        int old = cellValues[x][y];
        boolean wasRight = old == solution[x][y];
        cellValues[x][y] = (short)v;
        lastCorrect = v == solution[x][y];
        if ((old > 0) != (v > 0)) initialEmpty += v > 0 ? -1 : 1;

        if (wasRight != lastCorrect) remaining += lastCorrect ? -1 : 1;

        markError(x, y, v > 0 && !lastCorrect);
        addDirty(y * 9 + x);
        if (lastCorrect && !wasRight) {
            // Rows, columns and boxes that this digit completes blink.
            for (int unit = 0; unit < 3; unit++) {
                boolean complete = true;
                for (int i = 0; i < 9; i++) {
                    if (cellValues[unitX(unit, x, y, i)][unitY(unit, x, y, i)] != solution[unitX(unit, x, y, i)][unitY(unit, x, y, i)]) complete = false;
                }
                if (complete) {
                    for (int i = 0; i < 9; i++) addAnim(unitY(unit, x, y, i) * 9 + unitX(unit, x, y, i));
                }
            }
        }
    }

    // unit 0 is the row of the cell, 1 its column and 2 its box
    private static int unitX(int unit, int x, int y, int i) {
        return unit == 0 ? i : unit == 1 ? x : x / 3 * 3 + i % 3;
    }

    private static int unitY(int unit, int x, int y, int i) {
        return unit == 0 ? y : unit == 1 ? i : y / 3 * 3 + i / 3;
    }

    private void addDirty(int cell) {
        for (int i = 0; i < dirtyCount; i++) {
            if (dirtyCells[i] == cell) return;
        }
        dirtyCells[dirtyCount++] = (byte)cell;
    }

    /**
     * Adds a blinking cell. All blinking cells restart together, so they also end together.
     */
    private void addAnim(int cell) {
        int i;
        for (i = 0; i < animCount && animCells[i * 2] != cell; i++);
        if (i == animCount) animCells[animCount++ * 2] = (byte)cell;
        for (i = 0; i < animCount; i++) animCells[i * 2 + 1] = 14;
    }

    /**
     * Ends the blink of entry i. Entries are only dropped from the end, once every later one has
     * ended too, so callers may remove while looping over the list.
     */
    void removeAnim(int i) {
        if (i >= animCount) return;
        animCells[i * 2 + 1] = 0;
        while (animCount > 0 && animCells[animCount * 2 - 1] == 0) animCount--;
    }

    /**
     * Writes digit (0 clears) into note slot 0 to 3 of a cell without a digit.
     */
    void setNote(int x, int y, int digit, int slot) {
        int packed = cellValues[x][y] < 0 ? -cellValues[x][y] : 0;
        int unit = slot == 0 ? 1 : slot == 1 ? 10 : slot == 2 ? 100 : 1000;
        packed += (digit - packed / unit % 10) * unit;
        cellValues[x][y] = (short)-packed;
        addDirty(y * 9 + x);
    }

    /**
     * Digit in note slot 0 to 3 of a cell, or 0.
     */
    int noteAt(int x, int y, int slot) {
        if (cellValues[x][y] >= 0) return 0;
        int packed = -cellValues[x][y];
        for (int i = 0; i < slot; i++) packed /= 10;
        return packed % 10;
    }

    /**
     * Notes of a cell by digit: entry d is 1 when d is noted.
     */
    byte[] notesOf(int x, int y) {
        byte[] notes = new byte[10];
        for (int slot = 0; slot < 4; slot++) notes[noteAt(x, y, slot)] = 1;
        notes[0] = 0;
        return notes;
    }

    static void markError(int x, int y, boolean wrong) {
        int cell = y * 9 + x;
        if (wrong) flags[cell / 32] |= 1 << cell % 32;
        else flags[cell / 32] &= ~(1 << cell % 32);
    }

    /**
     * Counts and marks the wrong digits on the board. Returns true once the verdict is ready.
     */
    boolean check() {
        errorCount = 0;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                boolean wrong = cellValues[x][y] > 0 && cellValues[x][y] != solution[x][y];
                markError(x, y, wrong);
                if (wrong) {
                    errorCount++;
                    addDirty(y * 9 + x);
                }
            }
        }
        return true;
    }

    /**
     * Finds an empty cell with a single candidate left, for the canvas to outline.
     */
    void updateHint() {
        highlightCell = -1;
        byte[][] grid = new byte[9][9];
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                grid[x][y] = (byte)(cellValues[x][y] > 0 ? cellValues[x][y] : 0);
            }
        }
        for (int x = 0; x < 9 && highlightCell < 0; x++) {
            for (int y = 0; y < 9; y++) {
                if (grid[x][y] == 0 && bits(candidates(grid, x, y)) == 1) {
                    highlightCell = x * 9 + y;
                    break;
                }
            }
        }
    }

    /**
     * A fixed sample board for previews, the same on every call: givens as digits; of the other
     * cells the first filled ones hold the solution digit (the first wrong of them a wrong one),
     * and the rest hold the solution digit minus 32, which is below 0 and keeps the digit in its
     * low five bits.
     */
    short[][] snapshot(int filled, int wrong) {
        byte[][] grid = new byte[9][9];
        makeGrid(grid, new Random(81L));
        short[][] result = new short[9][9];
        int n = 0;
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                int d = grid[x][y];
                if ((x * 5 + y * 7) % 8 < 3) {
                    result[x][y] = (short)d;
                } else {
                    result[x][y] = (short)(n < filled ? (n < wrong ? d % 9 + 1 : d) : d - 32);
                    n++;
                }
            }
        }
        return result;
    }
}
