/*
 * Keeps a stack of screen levels, each a tree of 15-char node cells in charsA laid out in
 * preorder. pushMenu builds a level from the per-node descriptors in nodeKinds, and
 * checkAchievements or popAll removes levels again. Level numbers count from the top: level 0 is
 * always the most recently pushed. Node properties are read through readProperty and written
 * through setProperty, which clamps them, marks the node chain and lets an event-19 handler take
 * over. Each frame, updateAnimations eases up to four property animations per level, sends event
 * 11 and delivers up to four events queued by ringPush to the focused node. paintAll then draws
 * from the lowest visible level up to level 0. Events go out through applyEffect, and because
 * handlers may push or pop levels, loops recheck the top level after every event.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All state and methods are static, so every instance shares one stack of levels, one animation
 * table and one event queue.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
    public static Thread gameThread;
    // node cells of every level
    static char[] charsA;
    // cell offset of each level, indexed by depth - level
    static char[] charsB;
    // stack used while a level is built
    static char[] charsC;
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
    static char[] textBufferF;
    // ring buffer of queued events (4 entries)
    static char[] textBufferG;
    // head of the event ring buffer
    static int frameCount;
    /**
     * Number of events waiting in textBufferG, from 0 to 4; ringPush drops a new event once it
     * reaches 4.
     */
    static int queueCount;
    static int auxCounter;
    // animation slots: 4 slots of 10 chars per level
    static char[] textBufferH;
    static int[] rowBuffer;
    static int[] intBuffer;

    static Sprite[] elements;
    public static int[] intTable;
    public static byte[][][] byteTables;
    public static byte[] byteData;

    // index of the top level, 65535 when no level is open
    static int depth;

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
                : 2 + charsB[0 + (depth - 0)] + charsA[1 + charsB[0 + (depth - 0)]] * 15;
        GameCanvas2.depth = (GameCanvas2.depth == 65535 ? 0 : (GameCanvas2.depth + 1));
        charsB[0 + (GameCanvas2.depth - 0)] = (char) levelOff;
        // Level header: field 0 is the focused node (65535 means none yet), field 1 the node count
        // (stored after the walk), field 2 the root's id.
        charsA[0 + charsB[0 + (GameCanvas2.depth - 0)]] = (char) 65535;
        charsA[2 + charsB[0 + (GameCanvas2.depth - 0)]] = (char) idx;
        // depth-first walk over the kind descriptors, charsC holding (parent, children left) pairs
        int k = kindIndex[idx];
        int cell = idx;
        int initial = 0;
        int n = 0;
        char[] cursor = GameCanvas2.charsC;
        // The stack starts with the pair (65535, 1), a virtual parent that expects exactly one
        // child, so the walk stops after the root's whole subtree is built.
        int top = initial;
        initial = (top + 1);
        cursor[0] = (char) 65535;
        char[] charsC = GameCanvas2.charsC;
        top = initial;
        initial = (top + 1);
        charsC[1] = (char) 1;
        // Trace for a root with two leaf children. The root pushes (root, 2). The first leaf
        // pushes (leaf, 0), which is popped at once, and root's count drops to 1. The second leaf
        // is popped the same way, and root's count drops to 0. Then the root pair is popped, the
        // sentinel's count drops to 0 and it is popped too. initial reaches 0, and the loop ends
        // with n = 3.
        while (initial > 0) {
            GameCanvas2.charsA[0 + cellIndex(0, cell)] = (char) cell;
            // The parent is the node of the topmost pair, which is the nearest ancestor that still
            // expects children.
            GameCanvas2.charsA[1 + cellIndex(0, cell)] = charsC[initial - 2];
            char ps = GameCanvas2.nodeKinds[1 + k];
            GameCanvas2.charsA[2 + cellIndex(0, cell)] = (char) ps;
            char[] charsC2 = GameCanvas2.charsC;
            top = initial;
            initial = (top + 1);
            charsC2[top] = (char) cell;
            char[] charsC3 = GameCanvas2.charsC;
            top = initial;
            initial = (top + 1);
            charsC3[top] = (char) ps;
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
            while (GameCanvas2.charsC[initial - 1] == 0) {
                initial -= 2;
                if (initial <= 0) {
                    break;
                }
                GameCanvas2.charsC[initial - 1]--;
            }
        }
        // The count is stored only after the walk, because the number of nodes is known only once
        // the root's subtree is finished.
        GameCanvas2.charsA[1 + charsB[0 + (GameCanvas2.depth - 0)]] = (char) n;
        int end2 = charsA[2 + charsB[0 + (GameCanvas2.depth - 0)]] + GameCanvas2.charsA[1 + charsB[0 + (GameCanvas2.depth - 0)]];
        // Every node gets event 8 before the extents are computed. The root gets event 7
        // afterwards, once sizes are known.
        for (cell = charsA[2 + charsB[0 + (GameCanvas2.depth - 0)]]; cell < end2; cell++) {
            applyEffect(8, 0, cell, 0, 0);
        }
        propagateDirty();
        applyEffect(7, 0, GameCanvas2.charsA[2 + charsB[0 + (GameCanvas2.depth - 0)]], 0, 0);
    }

    /**
     * Removes the top level. Events 9 go out while depth still points at the level, so handlers
     * still see it on top.
     */
    private static void checkAchievements(boolean bDoEffect) {
        if (GameCanvas2.depth == 65535) {
            return;
        }
        int end = charsA[2 + charsB[0 + (GameCanvas2.depth - 0)]] + charsA[1 + charsB[0 + (GameCanvas2.depth - 0)]];
        for (int i = charsA[2 + charsB[0 + (GameCanvas2.depth - 0)]]; i < end; i++) {
            applyEffect(9, 0, i, 0, 0);
        }
        // Kind-2 nodes give back the slot named by field 12 (property 7), the same slot
        // setProperty acquires when that property changes.
        for (int lo = charsA[2 + charsB[0 + (GameCanvas2.depth - 0)]]; lo < end; lo++) {
            if (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.charsA[0 + cellIndex(0, lo)]]] == 2) {
                GameCanvas2.releaseSlot(1, charsA[12 + cellIndex(0, lo)]);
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
            markChain(i2, charsA[2 + charsB[0 + (GameCanvas2.depth - i2)]]);
        }
        if (bDoEffect) {
            applyEffect(7, 0, charsA[2 + charsB[0 + (GameCanvas2.depth - 0)]], 0, 0);
        }
    }

    /**
     * Passes false so that no event 7 reaches a level that is about to be removed as well.
     */
    private static void popAll() {
        while (GameCanvas2.depth != 65535) {
            checkAchievements(false);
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
        int end = charsA[2 + charsB[0 + (GameCanvas2.depth - level)]] + charsA[1 + charsB[0 + (GameCanvas2.depth - level)]];
        paintNode(g, level, charsA[2 + charsB[0 + (GameCanvas2.depth - level)]]);
        for (int j = charsA[2 + charsB[0 + (GameCanvas2.depth - level)]]; j < end; j++) {
            int flag = GameCanvas2.charsA[5 + cellIndex(level, j)];
            // 0x800 is set while painting when a kind-2 node's frame field changed, so the node is
            // marked again for the next paint.
            if ((flag & 0x800) != 0) {
                GameCanvas2.charsA[5 + cellIndex(level, j)] = (char) (flag & 0xFFFFF7FF);
                markChain(level, j);
            } else {
                GameCanvas2.charsA[5 + cellIndex(level, j)] &= 0xFFFFFEFF;
            }
        }
    }

    /**
     * Number of cells in the subtree at j, counting j itself. Children follow their parent
     * directly in preorder. For example, a node with two leaf children returns 3.
     */
    private static int nodeSize(int level, int j) {
        int nKids = GameCanvas2.charsA[2 + cellIndex(level, j)];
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
        int x = GameCanvas2.charsA[6 + cellIndex(level, j)];
        int y = GameCanvas2.charsA[7 + cellIndex(level, j)];
        int cx = x;
        int cy = y;
        int ex = cx + charsA[8 + cellIndex(level, j)];
        int ey = cy + charsA[9 + cellIndex(level, j)];
        // kind-1 nodes with flag 0x8000 in field 14 may draw 10 pixels above their frame
        if (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.charsA[0 + cellIndex(level, j)]]] == 1) {
            if ((GameCanvas2.charsA[14 + cellIndex(level, j)] & 0x8000) != 0) {
                cy -= 10;
            }
        }
        // flag 2 skips the node and its children; flags 0x100/0x200 ask for a repaint
        boolean modal = (GameCanvas2.charsA[5 + cellIndex(level, j)] & 2) != 0;
        boolean clipping = (GameCanvas2.charsA[5 + cellIndex(level, j)] & 0x100) != 0 || (GameCanvas2.charsA[5 + cellIndex(level, j)] & 0x200) != 0;
        if (modal) {
            return nodeSize(level, j);
        }
        int cur = j;
        while (true) {
            // Walks up the ancestors. Each one shifts the node by its own position minus its
            // signed scroll (fields 10 and 11, properties 5 and 6).
            int k = GameCanvas2.charsA[1 + cellIndex(level, cur)];
            if (k == 65535) {
                break;
            }
            modal |= (GameCanvas2.charsA[5 + cellIndex(level, k)] & 2) != 0;
            clipping |= (GameCanvas2.charsA[5 + cellIndex(level, k)] & 0x100) != 0 || (GameCanvas2.charsA[5 + cellIndex(level, k)] & 0x200) != 0;
            if (modal) {
                break;
            }
            int r = GameCanvas2.charsA[6 + cellIndex(level, k)];
            int s = GameCanvas2.charsA[7 + cellIndex(level, k)];
            int dx = r - (short) GameCanvas2.charsA[10 + cellIndex(level, k)];
            int dy = s - (short) GameCanvas2.charsA[11 + cellIndex(level, k)];
            x += dx;
            y += dy;
            cx += dx;
            cy += dy;
            ex += dx;
            ey += dy;
            int kcx = r;
            int kcy = s;
            int kex = kcx + GameCanvas2.charsA[8 + cellIndex(level, k)];
            int key = kcy + GameCanvas2.charsA[9 + cellIndex(level, k)];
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
            switch (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.charsA[0 + cellIndex(level, j)]]]) {
                default:
                    break;
                case 1:
                    drawEntity(g, GameCanvas2.charsA[12 + cellIndex(level, j)], GameCanvas2.charsA[14 + cellIndex(level, j)], GameCanvas2.charsA[13 + cellIndex(level, j)], x, y, GameCanvas2.charsA[8 + cellIndex(level, j)], GameCanvas2.charsA[9 + cellIndex(level, j)]);
                    break;
                case 2:
                    int oldSeq = GameCanvas2.charsA[14 + cellIndex(level, j)];
                    // drawSlotFrame returns the new value of field 14. A change sets flag 0x800,
                    // so paintLevel marks the node again.
                    int newSeq = drawSlotFrame(g, GameCanvas2.charsA[12 + cellIndex(level, j)], GameCanvas2.charsA[13 + cellIndex(level, j)], GameCanvas2.charsA[14 + cellIndex(level, j)], (GameCanvas2.charsA[5 + cellIndex(level, j)] & 0x1000) != 0, x, y);
                    GameCanvas2.charsA[14 + cellIndex(level, j)] = (char) newSeq;
                    if (oldSeq != newSeq) {
                        GameCanvas2.charsA[5 + cellIndex(level, j)] |= 0x800;
                    }
                    break;
                case 3:
                    // Kind 3 is a box filled with the colour in field 13. It gets an outline in
                    // the colour from field 12 only when the two differ, and corners rounded by
                    // field 14 when that field is non-zero.
                    int ca2 = expandColor(GameCanvas2.charsA[13 + cellIndex(level, j)]);
                    int ca = expandColor(GameCanvas2.charsA[12 + cellIndex(level, j)]);
                    int radius = GameCanvas2.charsA[14 + cellIndex(level, j)];
                    g.setColor(ca2);
                    if (radius != 0) {
                        g.fillRoundRect(x, y, GameCanvas2.charsA[8 + cellIndex(level, j)], GameCanvas2.charsA[9 + cellIndex(level, j)], radius + 1, radius + 1);
                    } else {
                        g.fillRect(x, y, GameCanvas2.charsA[8 + cellIndex(level, j)], GameCanvas2.charsA[9 + cellIndex(level, j)]);
                    }
                    if (ca != ca2) {
                        g.setColor(ca);
                        if (radius != 0) {
                            // MIDP outlines cover width+1 by height+1 pixels, so 1 is subtracted
                            // to keep the outline on the filled area.
                            g.drawRoundRect(x, y, GameCanvas2.charsA[8 + cellIndex(level, j)] - 1, GameCanvas2.charsA[9 + cellIndex(level, j)] - 1, radius, radius);
                            break;
                        } else {
                            g.drawRect(x, y, GameCanvas2.charsA[8 + cellIndex(level, j)] - 1, GameCanvas2.charsA[9 + cellIndex(level, j)] - 1);
                            break;
                        }
                    }
                    break;
            }
        }
        int nKids = GameCanvas2.charsA[2 + cellIndex(level, j)];
        int child;
        // Flag 0x40 wraps the content vertically. For example, with content bottom (field 4) 100
        // and scroll -10, the gap at the top gets a copy of the children drawn with scroll 90. The
        // writes go through setProperty, so clamping and event 19 apply to them.
        if ((GameCanvas2.charsA[5 + cellIndex(level, j)] & 0x40) != 0 && (child = (short) GameCanvas2.charsA[11 + cellIndex(level, j)]) < 0) {
            setProperty((level << 16) | j, 6, child + GameCanvas2.charsA[4 + cellIndex(level, j)]);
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
        if ((GameCanvas2.charsA[5 + cellIndex(level, j)] & 0x40) != 0
                && (child = (short) GameCanvas2.charsA[11 + cellIndex(level, j)]) > GameCanvas2.charsA[4 + cellIndex(level, j)] - GameCanvas2.charsA[9 + cellIndex(level, j)]) {
            setProperty((level << 16) | j, 6, child - GameCanvas2.charsA[4 + cellIndex(level, j)]);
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
            if ((GameCanvas2.charsA[5 + cellIndex(k, charsA[2 + charsB[0 + (GameCanvas2.depth - k)]])] & 0x80) != 0) {
                top = k;
            }
        }
        int under = 0;
        for (int i = top; i > 0; i--) {
            // under latches. Once a root with flag 0x100 is met, that level and every level above
            // it down to level 1 are painted.
            under = under == 0 && (GameCanvas2.charsA[5 + cellIndex(i, charsA[2 + charsB[0 + (GameCanvas2.depth - i)]])] & 0x100) == 0 ? 0 : 1;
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
        if (GameCanvas2.textBufferG == null) {
            return;
        }
        if (GameCanvas2.queueCount == 4) {
            return;
        }
        int tail = GameCanvas2.frameCount + GameCanvas2.queueCount;
        if (tail >= 4) {
            tail -= 4;
        }
        GameCanvas2.textBufferG[tail] = (char) codeId;
        GameCanvas2.queueCount++;
    }

    /**
     * Callers check queueCount > 0 before calling, because the buffer is not tested for being
     * empty here.
     */
    private static int ringPop() {
        char ret = GameCanvas2.textBufferG[GameCanvas2.frameCount];
        GameCanvas2.queueCount--;
        GameCanvas2.frameCount++;
        if (GameCanvas2.frameCount == 4) {
            GameCanvas2.frameCount = 0;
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
            // Each level owns 4 slots of 10 chars at (depth - lvl) * 40. Like charsB, this offset
            // stays fixed for a level as others are pushed above it. Slot fields: 0 invocation
            // (65535 means free), 1 element, 2/3 awaited invocation/element (65535 in field 2
            // means not waiting), 4 property, 5 start value, 6 end value, 7 duration, 8 elapsed, 9
            // easing.
            int o2 = base = (GameCanvas2.depth - lvl) * 4 * 10;
            for (int s0 = 0; s0 < 4; s0++) {
                char waiting;
                if (GameCanvas2.textBufferH[o2 + 0] == 65535 || (waiting = GameCanvas2.textBufferH[o2 + 2]) == 65535) {
                    o2 += 10;
                    continue;
                }
                int found;
                // The wait ends when the awaited pair runs in no slot, or only in this slot. The
                // start value is read again so the animation begins from the property's value at
                // that moment.
                if ((found = findAnim(lvl, GameCanvas2.textBufferH[o2 + 3], waiting)) == -1 || found == o2) {
                    GameCanvas2.textBufferH[o2 + 2] = (char) 65535;
                    GameCanvas2.textBufferH[o2 + 5] = (char) readProperty((lvl << 16) | GameCanvas2.textBufferH[o2 + 1], GameCanvas2.textBufferH[o2 + 4]);
                }
                o2 += 10;
            }
            // 2. advance the running animations.
            o2 = (GameCanvas2.depth - lvl) * 4 * 10;
            for (int s1 = 0; s1 < 4; s1++) {
                int invoc;
                if ((invoc = GameCanvas2.textBufferH[o2 + 0]) != 65535) {
                    if (GameCanvas2.textBufferH[o2 + 2] == 65535) {
                        int elapsed;
                        // Elapsed time is kept as a char, so it wraps above 65535.
                        GameCanvas2.textBufferH[o2 + 8] = (char) (elapsed = (char) (GameCanvas2.textBufferH[o2 + 8] + deltaTime));
                        int dur;
                        // A duration of 0 always takes the else branch, so the division below
                        // never divides by zero.
                        if (!(elapsed >= (dur = (char) GameCanvas2.textBufferH[o2 + 7]))) {
                            int v4 = GameCanvas2.textBufferH[o2 + 5];
                            int v5 = GameCanvas2.textBufferH[o2 + 6];
                            int v3 = GameCanvas2.textBufferH[o2 + 1];
                            int v2 = GameCanvas2.textBufferH[o2 + 4];
                            int easing = GameCanvas2.textBufferH[o2 + 9];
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
                            cancelAnim(lvl, GameCanvas2.textBufferH[o2 + 1], invoc, true);
                        }
                    }
                }
                o2 += 10;
            }
        }
        // 3. send event 11 to the top level's nodes without flag 4, while that level stays on top.
        char triggerLevel = GameCanvas2.charsA[2 + GameCanvas2.charsB[0 + (GameCanvas2.depth - 0)]];
        for (int ai = GameCanvas2.charsA[2 + GameCanvas2.charsB[0 + (GameCanvas2.depth - 0)]]; GameCanvas2.depth != 65535 && ai < GameCanvas2.charsA[2 + GameCanvas2.charsB[0 + (GameCanvas2.depth - 0)]] + GameCanvas2.charsA[1 + GameCanvas2.charsB[0 + (GameCanvas2.depth - 0)]] && GameCanvas2.charsA[2 + GameCanvas2.charsB[0 + (GameCanvas2.depth - 0)]] == triggerLevel; ai++) {
            if ((GameCanvas2.charsA[5 + cellIndex(0, ai)] & 4) == 0) {
                applyEffect(11, 0, ai, 0, 0);
            }
        }
        // 4. deliver the queued events to the focused node of that level, drop the rest.
        while (GameCanvas2.queueCount > 0 && GameCanvas2.depth != 65535 && GameCanvas2.charsA[2 + GameCanvas2.charsB[0 + (GameCanvas2.depth - 0)]] == triggerLevel) {
            int code;
            // Queued events go to the top level's focused node, held in header field 0.
            applyEffect(code = GameCanvas2.ringPop(), 0, GameCanvas2.charsA[0 + GameCanvas2.charsB[0 + (GameCanvas2.depth - 0)]], 0, 0);
        }
        // Events left over after the top level changed are dropped, so they never reach the new
        // level.
        while (GameCanvas2.queueCount > 0) {
            GameCanvas2.ringPop();
        }
        // Extents and unused slots are refreshed only while the level that was on top at the start
        // is still there.
        if (GameCanvas2.depth != 65535 && GameCanvas2.charsA[2 + GameCanvas2.charsB[0 + (GameCanvas2.depth - 0)]] == triggerLevel) {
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
        int end = charsA[2 + charsB[0 + (depth - 0)]] + charsA[1 + charsB[0 + (depth - 0)]];
        for (int k = charsA[2 + charsB[0 + (depth - 0)]]; k < end; k++) {
            charsA[3 + cellIndex(0, k)] = 0;
            charsA[4 + cellIndex(0, k)] = 0;
        }
        for (int k = charsA[2 + charsB[0 + (depth - 0)]]; k < end; k++) {
            char p;
            // Only direct children count, and a parent's extent is not passed on to its own
            // parent. Parents without flag 8 keep 0.
            if ((charsA[5 + cellIndex(0, k)] & 2) != 0
                    || (p = charsA[1 + cellIndex(0, k)]) == 65535
                    || (charsA[5 + cellIndex(0, p)] & 8) == 0) {
                continue;
            }
            int mr = charsA[6 + cellIndex(0, k)] + charsA[8 + cellIndex(0, k)];
            int mb = charsA[7 + cellIndex(0, k)] + charsA[9 + cellIndex(0, k)];
            int ur = charsA[3 + cellIndex(0, p)];
            int ub = charsA[4 + cellIndex(0, p)];
            if (ur < mr) {
                ur = mr;
            }
            if (ub < mb) {
                ub = mb;
            }
            charsA[3 + cellIndex(0, p)] = (char) ur;
            charsA[4 + cellIndex(0, p)] = (char) ub;
        }
    }

    /**
     * Reads property propertyId of the node packed as level << 16 | index;
     * properties 5 and 6 are signed.
     */
    private static int readProperty(int packedRef, int propertyId) {
        // Property p lives at field 5+p of the cell. 0 is the flags, 1/2 the position, 3/4 the
        // size, 5/6 the scroll, and 7 to 9 are fields 12 to 14.
        int v = GameCanvas2.charsA[5 + propertyId + cellIndex(packedRef >> 16 & 65535, packedRef & 65535)];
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
        for (int ref = packedRef; ref != 65535; ref = charsA[1 + cellIndex(ref >> 16 & 65535, ref)]) {
            sum += readProperty(ref, 1);
        }
        return sum;
    }

    /** Sums property 2 along the parent chain. */
    private static int sumOffsetY(int packedRef) {
        int sum = 0;
        for (int ref = packedRef; ref != 65535; ref = charsA[1 + cellIndex(ref >> 16 & 65535, ref)]) {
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
        int old = GameCanvas2.charsA[5 + propertyId + cellIndex(levelIdx, propertyIdx)];
        GameCanvas2.charsA[5 + propertyId + cellIndex(levelIdx, propertyIdx)] = (char) value;
        if (old != value) {
            markChain(levelIdx, propertyIdx);
        }
        // For kind 2, property 7 names a slot. The old slot is released before the new one is
        // acquired, and an unchanged value leaves both alone.
        if (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.charsA[0 + cellIndex(levelIdx, propertyIdx)]]] == 2) {
            if (propertyId == 7 && old != value) {
                releaseSlot(1, old);
                acquireSlot(1, value);
            }
        }
        if (GameCanvas2.nodeKinds[0 + kindIndex[GameCanvas2.charsA[0 + cellIndex(levelIdx, propertyIdx)]]] == 2) {
            if (propertyId == 7 || propertyId == 8) {
                // Field 14 is the frame value that drawSlotFrame advances. Resetting it makes the
                // node start again after its slot or field 13 changes.
                GameCanvas2.charsA[14 + cellIndex(levelIdx, propertyIdx)] = 0;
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
        if (idx != charsA[0 + charsB[0 + (depth - level)]]) {
            char old = charsA[0 + charsB[0 + (depth - level)]];
            GameCanvas2.charsA[0 + charsB[0 + (GameCanvas2.depth - level)]] = (char) idx;
            applyEffect(10, level, old, 0, 0);
            applyEffect(7, level, idx, 0, 0);
            int first;
            // The parent of the new focus is centred on it when the parent has flag 8 and flag
            // 0x10 or 0x20. alignCenter then sets the parent's scroll so the focused child sits in
            // the middle of the parent's frame.
            if ((first = GameCanvas2.charsA[1 + cellIndex(level, idx)]) != 65535 && (GameCanvas2.charsA[5 + cellIndex(level, first)] & 8) != 0
                    && (GameCanvas2.charsA[5 + cellIndex(level, first)] & 48) != 0) {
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
            GameCanvas2.charsA[5 + cellIndex(level, node)] &= 0xFFFFFFFB;
        } else {
            GameCanvas2.charsA[5 + cellIndex(level, node)] |= 4;
        }
        applyEffect(hidden ? 12 : 13, level, node, 0, 0);
    }

    /** Centres the node on the anchor horizontally (flag 0x10) and/or vertically (flag 0x20). */
    private static void alignCenter(int level, int node, int anchor) {
        // Sets the node's scroll. For example, an anchor at x 100 with width 20 inside a node 60
        // wide gives 100 + 10 - 30 = 80, which draws the anchor 20 pixels into the node, centred.
        if ((GameCanvas2.charsA[5 + cellIndex(level, node)] & 16) != 0) {
            setProperty(level << 16 | node, 5, GameCanvas2.charsA[6 + cellIndex(level, anchor)] + (GameCanvas2.charsA[8 + cellIndex(level, anchor)] >> 1) - (GameCanvas2.charsA[8 + cellIndex(level, node)] >> 1));
        }
        if ((GameCanvas2.charsA[5 + cellIndex(level, node)] & 32) != 0) {
            setProperty(level << 16 | node, 6, GameCanvas2.charsA[7 + cellIndex(level, anchor)] + (GameCanvas2.charsA[9 + cellIndex(level, anchor)] >> 1) - (GameCanvas2.charsA[9 + cellIndex(level, node)] >> 1));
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
            if (GameCanvas2.textBufferH[base + 0] != 65535 && GameCanvas2.textBufferH[base + 1] == elem) {
                int v = GameCanvas2.textBufferH[base + 6];
                int propertyId = GameCanvas2.textBufferH[base + 4];
                switch (propertyId) {
                    case 5:
                    case 6:
                        v = (short) v;
                        break;
                }
                setProperty(level << 16 | elem, propertyId, v);
                GameCanvas2.textBufferH[base + 0] = (char) 65535;
                if (findAnim(level, GameCanvas2.textBufferH[base + 3], GameCanvas2.textBufferH[base + 2]) == -1) {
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
                int v = GameCanvas2.textBufferH[g + 6];
                int propertyId = GameCanvas2.textBufferH[g + 4];
                switch (propertyId) {
                    case 5:
                    case 6:
                        v = (short) v;
                        break;
                }
                setProperty(level << 16 | elem, propertyId, v);
            }
            GameCanvas2.textBufferH[g + 0] = (char) 65535;
            if (findAnim(level, GameCanvas2.textBufferH[g + 3], GameCanvas2.textBufferH[g + 2]) == -1) {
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
        for (; GameCanvas2.textBufferH[o + 0] != 65535; o += 10) {
            if (GameCanvas2.textBufferH[o + 0] == invocation && GameCanvas2.textBufferH[o + 1] == elem) {
                reuse = true;
                break;
            }
        }
        if (!reuse && o < (GameCanvas2.depth - level) * 4 * 10 + 40) {
            GameCanvas2.textBufferH[o + 0] = (char) invocation;
            GameCanvas2.textBufferH[o + 1] = (char) elem;
            GameCanvas2.textBufferH[o + 2] = (char) waitInvocation;
            GameCanvas2.textBufferH[o + 3] = (char) waitElem;
            GameCanvas2.textBufferH[o + 4] = (char) propertyId;
            // The start value is read now. A waiting animation reads it again in updateAnimations
            // when its wait ends.
            GameCanvas2.textBufferH[o + 5] = (char) readProperty(level << 16 | elem, propertyId);
            GameCanvas2.textBufferH[o + 6] = (char) endValue;
            GameCanvas2.textBufferH[o + 7] = (char) duration;
            GameCanvas2.textBufferH[o + 8] = 0;
            GameCanvas2.textBufferH[o + 9] = (char) easing;
            return;
        }
    }

    /**
     * Returns the offset of the matching slot in textBufferH, ready to add field numbers to, or -1
     * when none of the level's 4 slots match.
     */
    private static int findAnim(int level, int elem, int invocation) {
        int o = (GameCanvas2.depth - level) * 4 * 10;
        for (int i = 0; i < 4; i++) {
            if (GameCanvas2.textBufferH[o + 0] == invocation && GameCanvas2.textBufferH[o + 1] == elem) {
                return o;
            }
            o += 10;
        }
        return -1;
    }
}
