/*
 * Holds the shared state of a game canvas together with key-mask input, integer maths helpers,
 * loading of packed .bar resource archives and a timed overlay transition. loadInfoTable must run
 * first: it builds the tables that map every global chunk number to a data file and a position
 * inside it. readChunk and openChunkStream then serve a chunk from the in-memory cache or by
 * streaming the file. loadBlock caches a whole file, builds mapData from it and frees the cache.
 * updateStep2 drives the transition through step 5 (setup), 2 (update), 3 (draw) and 4 (teardown).
 */
package NBCO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable {

    static char[] charsA;
    static char[] charsB;
    static char[] charsC;
    static int currentScreen = -1;
    public static GameLauncher screen;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int selectedIndex;
    /**
     * Start offsets into buffer; step 5 of updateStep2 reads a three-byte record at
     * savedValues[selectedIndex].
     */
    public static int[] savedValues;
    public static byte[] buffer;
    public static int level;
    public static byte[][][] mapData;
    /**
     * One slot per data file; a non-null slot holds that file's chunks in memory, and readChunk
     * and openChunkStream read from it instead of streaming the file.
     */
    public static byte[][][] chunkTable;
    /**
     * Despite the name, each entry holds the data file number of a global chunk, masked to 0..127
     * by loadInfoTable.
     */
    public static byte[] saveBuffer;
    /**
     * The chunk's position inside its data file, paired with saveBuffer by the same global index.
     */
    public static int[] chunkIndices;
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
    public static short[] unitStats;
    public static int flags;
    public static int playerIndex;
    public static int playerSide;
    public static int altIndex;
    public static int activePlayer;
    public static int awayColor;
    public static int countL;
    public static short[] unitTable;
    public static int[] isoOffsets;
    public static int animTick;
    public static int boardWidth;
    public static int animFrame;
    public static int maxRound;
    /**
     * Transition height; the black bands grow with it up to 109, and the coloured bars use the
     * part above 109.
     */
    public static int frameTimer;
    public static int spriteBase;
    /**
     * Phase of the updateStep2 transition, from 1 to 5.
     */
    public static int animFrame3;
    public static int cursorY3;
    public static Sprite[] bulletSprites;
    /**
     * Rows of 17 ints per maxRound: offsets 0 and 1 are animation bases per side, 2 to 13 are four
     * colours per playerIndex, 14 is a bar offset and 15 and 16 are sprite numbers per side.
     */
    public static int[] entryIndices;
    public static Sprite selectedUnit;
    public static int[] blockCountsB;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int[] cardTotals = new int[2];
    public static byte[][] actionLog;
    public static byte[] pathCols;
    public static byte[][][] entityTiles;
    public static int currentSide2;
    public static int selectedSide;
    public static int commanderLevel;
    public static int availableMoves;
    public static byte[] cardOffsets;
    public static byte[] cachedUnit;
    public static int actionType;
    public static int cursorX2;
    public static int cursorY2;
    public static int lastAction;
    public static int[] hpValues;
    public static int animPhase;
    public static int[][] actors;
    public static int aimDir = -1;
    public static int pendingFlags;
    public static int currentTile;
    public static int animFrame4;
    public static int animLength;
    public static byte[][] textRows;
    public static int drawCount;
    public static int lastLength;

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
        // A non-zero countL overrides the per-side value from cardOffsets, and both counters start
        // equal.
        commanderLevel = availableMoves = ((countL == 0) ? cardOffsets[currentSide2] : countL);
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
        if (!isInBounds(cursorX2, cursorY2)) {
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
                    bulletSprites[n3].drawFrame(graphics, n2, animFrame, 0, 109, 0, 0, 0);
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
            drawOverlay();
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
                bulletSprites[spriteIndex2].setAnimation(index, frameBase2);
                bulletSprites[spriteIndex2].direction = index;
            }
            cursorY3 = 1;
            setGameState(2);
            level = savedValues[selectedIndex];
        } else if (step == 4) {
            int spriteIndex3 = entryIndices[maxRound * 17 + 15 + ((boardWidth == playerSide) ? altIndex : awayColor)] - spriteBase;
            bulletSprites[spriteIndex3].release();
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
        // -sinDeg(150), then -unitStats[30].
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
        return unitStats[n];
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
            saveBuffer = new byte[da.readInt()];
            chunkIndices = new int[saveBuffer.length];
            for (int j = 0; j < saveBuffer.length; j++) {
                int n;
                saveBuffer[j] = (byte) ((n = da.readInt()) >> 24 & 0x7F);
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
        byte b = saveBuffer[n];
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
        byte b2 = saveBuffer[n];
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
        while (n2 < saveBuffer.length && saveBuffer[n2] != n) {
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
}
