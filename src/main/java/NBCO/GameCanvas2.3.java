/*
 * Runs the game on a full-screen 240x320 canvas. A background thread calls repaint every 80 ms,
 * and each paint sends an update event and then a draw event to the state on top of a stack of up
 * to 32 state ids, then copies the back buffer to the screen. The top bit of each stack entry
 * records whether that state has had its first update, and pushes and pops send enter, exit and
 * leave events around that bit. Shared static fields carry the rest: a reference-counted sprite
 * slot cache, soft-key texts, two random streams, message templates with placeholders, and
 * fixed-layout unit records.
 */
package NBCO;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
    /**
     * Flat node records, read at nodeOffset(...) plus fixed offsets: offset 1 holds the next node
     * (65535 ends a chain), offset 2 an id, and offset 5 flag bits, of which 0x100 is the mark and
     * 0x400 the linked bit.
     */
    static char[] nodeData;
    static char[] nodeIndex;
    static char[] auxChars;
    /**
     * 65535 means no node is active, so code that indexes nodeIndex with it is guarded by a check
     * against 65535.
     */
    static int depth;
    static char[] charBuffer;
    static char[] lineChars;
    static int pendingEvent;
    static int lastEvent;
    static int frameCount;
    static char[] wordChars;
    /**
     * Slot ids for the sprite cache, with -1 meaning free; pixelBuffer holds the reference count
     * of the same slot and elements its lazily loaded Sprite.
     */
    static int[] rowBuffer;
    static int[] pixelBuffer;
    static Sprite[] elements;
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
    public static int randomSeed;
    public static int altRandomSeed;
    public static int selectedIndex;
    /**
     * The state stack: the low 31 bits are the state id, and the top bit is set once the state has
     * received its first update; -1 marks an empty entry.
     */
    public static int[] unitFlags;
    public static int[] savedValues;
    public static int levelCount;
    public static byte[] buffer;
    public static int level;
    public static byte[][][] mapData;
    public static int[] chunkIndices;
    /**
     * Font sprites indexed by the font number that drawTextBox takes from its flags.
     */
    public static Sprite[] animations = new Sprite[3];
    public static int cursor;
    public static int eventCounter;
    public static int keysReleased;
    public static boolean needsRedraw;
    public static byte currentLevel;
    public static byte[] packedData;
    public static byte[] bottomText;
    public static boolean keyActionDone;
    public static boolean demoMode;
    public static byte[] byteBuffer;
    public static boolean dirty2;
    public static short mapWidth;
    public static short lastAction2;
    public static short bottomTextId;
    public static int phaseValue;
    public static int playerSide;
    public static int menuValue;
    public static int activePlayer;
    public static int stepValue;
    public static int turnValue;
    public static int moveValue;
    public static byte[][] tileRows;
    static int optionValue = 0;
    public static int statusValue;
    public static short[] unitTable;
    public static short[][] eventTable;
    public static int unitValue;
    public static int waveValue;
    public static Sprite cursorSprite;
    public static int gameState;
    public static int alignOffset;
    public static int dirtyFlagsB;
    public static int returnValue;
    public static byte[][] textRows;
    public static int gridWidth;
    public static int gridHeight;
    public static byte[] lastShip;
    public static byte[] selectedRecord;
    public static boolean exitRequested2;
    public static boolean attackMode;
    public static byte[][][] entityTiles;
    public static byte[][][] entityValues;
    public static byte[][][] cellFlags;
    public static int currentSide2;
    public static int sideIndex;
    public static byte[] cardOffsets;
    public static int gameMode;
    public static int cursorX2;
    public static int cursorY2;
    public static int moveState;
    public static int[] lastCursorX;
    public static int[] columnIndices;
    public static int[][] keyMap;
    public static int currentTile;
    public static int infoCount;
    public static boolean actionPending;
    public static int animIndex;
    public static byte[][] textCache;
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
    public static boolean hideSoftKeys = false;
    public static boolean resumed = false;

    // Follows a linked chain of nodes, flagging each one, while the linked bit (0x400) is set.
    private static void markChain(int chain, int node) {
        boolean linked;
        do {
            // The mark is written before the linked bit is tested, so the last node of a chain,
            // whose 0x400 bit is clear, is still marked.
            nodeData[5 + nodeOffset(chain, node)] |= 0x100;
            linked = (nodeData[5 + nodeOffset(chain, node)] & 0x400) != 0;
        } while ((node = nodeData[1 + nodeOffset(chain, node)]) != 65535 && linked);
    }

    /**
     * Level 0 starts from the node id of the deepest entry, nodeIndex[depth], and the last level
     * from nodeIndex[0]; callers must not call this while depth is 65535.
     */
    private static void markAllChains() {
        for (int level = 0; level <= depth; level++) {
            markChain(level, nodeData[2 + nodeIndex[depth - level]]);
        }
    }

    private static void setScreen(int screenId) {
        // The chunk is loaded before currentScreen changes, so a failing load leaves the old id in
        // place.
        loadScreen(readChunk(screenId));
        currentScreen = screenId;
    }

    // Maps the pressed keys to input codes.
    private static void pollInput() {
        // Code 6 is pushed first for any key; one poll can push several codes, and different key
        // bits can share a code, such as 1024 and 4 both giving 0.
        if (isAnyKeyDown()) {
            pushInput(6);
        }
        if (isKeyDown(1024)) {
            pushInput(0);
        }
        if (isKeyDown(4096)) {
            pushInput(1);
        }
        if (isKeyDown(2048)) {
            pushInput(2);
        }
        if (isKeyDown(8192)) {
            pushInput(3);
        }
        if (isKeyDown(4)) {
            pushInput(0);
        }
        if (isKeyDown(256)) {
            pushInput(1);
        }
        if (isKeyDown(16)) {
            pushInput(2);
        }
        if (isKeyDown(64)) {
            pushInput(3);
        }
        if (isKeyDown(32)) {
            pushInput(4);
        }
        if (isKeyDown(262144)) {
            pushInput(4);
        }
        if (isKeyDown(131072)) {
            pushInput(4);
        }
        if (isKeyDown(65536)) {
            pushInput(5);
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
            sprite.setBounds(0, 0, -1, -1);
            sprite.cache = null;
            elements[slot] = sprite;
        }

        sprite.draw(g, action, frame, x, y, 0, 0, 0);
        ++frame;
        if (frame >= sprite.sequenceLength(action)) {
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
            animations[font].drawLayoutText(g, getTile(2620), x, y, anchor);
            return;
        }
        animations[font].drawLayoutText(g, getTile((short) textId), x, y, anchor);
    }

    /**
     * Mode 4 excludes the last column and trims three rows: from the top for side 0 and from the
     * bottom for side 1. With gridHeight 10, side 0 allows rows 3 to 9 and side 1 allows rows 0 to
     * 6.
     */
    private static boolean isInsideBoard(int column, int row) {
        if (column >= 0 && column < gridWidth - (gameMode == 4 ? 1 : 0) && row >= (gameMode == 4 && sideIndex == 0 ? 3 : 0)
                && row < gridHeight - (gameMode == 4 && sideIndex == 1 ? 3 : 0)) {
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

        GameLauncher.onPauseChanged(true);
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
     * The first argument is stored in packedData, drawn on the left, and the second in bottomText,
     * drawn on the right. The comparison uses the same cross mapping, so needsRedraw is set only
     * when one of the texts changes.
     */
    private static void setTexts(byte[] bottom, byte[] packed) {
        if (packedData != bottom || bottomText != packed) {
            needsRedraw = true;
        }

        packedData = packed;
        bottomText = bottom;
    }

    private static void setTopBottomIds(int top, int bottom) {
        topId = top;
        bottomId = bottom;
        // The top id's text ends up on the left and the bottom id's text on the right; an id of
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
                cancelMoveOrNothing();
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
                            dirtyFlagsB = 65535;
                            alignOffset = 65535;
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
                        dirtyFlagsB = 65535;
                        alignOffset = 65535;
                    }

                    if (attackMode && (unitFlags[selectedIndex] & 2147483647) != 5 && selectedRecord == null && isKeyDown(393248)) {
                        exitRequested2 = true;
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
                        switch (nodeData[2 + nodeIndex[depth]]) {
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
                    dirtyFlagsB = 65535;
                    alignOffset = 65535;
                    markAllChains();
                } else if (depth != 65535) {
                    markAllChains();
                    if (nodeData[2 + nodeIndex[depth]] == 270) {
                        setFocus(275);
                    }

                    if (nodeData[2 + nodeIndex[depth]] == 276) {
                        setFocus(281);
                    }

                    if (nodeData[2 + nodeIndex[depth]] == 16) {
                        setFocus(21);
                    }

                    if (nodeData[2 + nodeIndex[depth]] == 22) {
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
                checkAchievements(false);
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
                runPhase(event);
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
                // timerPaused is set by state 9, and nothing shown here clears it again.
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
        randomSeed = 1664525 * randomSeed + 1013904223;
        return (randomSeed >>> 16) % range;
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

    private static void clearTextRows() {
        for (int row = 0; row < textRows.length; row++) {
            for (int col = 0; col < textRows[row].length; col++) {
                textRows[row][col] = -1;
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
        savedValues = new int[32];
        buffer = new byte[256];
        // selectedIndex starts at -1 so that pushState skips the tick check and the first state
        // lands at index 0.
        selectedIndex = -1;
        level = 0;
        depth = 65535;
        gameState = 0;
        mapWidth = -1;
        lastAction2 = -1;
        bottomTextId = -1;
        // The info table is loaded before state 0 receives its first event.
        loadInfoTable();
        pushState(0);
    }
}
