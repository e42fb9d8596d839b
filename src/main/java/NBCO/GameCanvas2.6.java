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
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable
{
    static char[] charsA;
    static char[] charsB;
    static char[] charsC;
    static char[] textBufferF;
    static char[] textBufferG;
    static char[] textBufferH;
    public static Graphics graphics;
    public static int selectedIndex;
    public static int[] unitFlags;
    public static Sprite[] animations = new Sprite[3];
    public static int cursor;
    public static int keysReleased;
    public static short[] unitStats;
    public static byte[] byteBuffer;
    public static byte[] charMap;
    public static int scrollY2;
    public static int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
    public static int flags;
    public static short lastAction2;
    public static int cellX;
    public static int playerIndex;
    public static int attackerSide;
    public static int playerSide;
    public static int altIndex;
    public static int awayColor;
    /**
     * Static initialisers run in source order, so this copies playerSide's default of 0; later
     * changes to playerSide do not reach currentSide.
     */
    static int currentSide = playerSide;
    static int frameCounter = 0;
    public static short[] unitTable;
    public static int[] handValues;
    public static Sprite currentMap;
    /**
     * Indexed [layer][y][x]. Each byte holds a tile index in its low 6 bits and a transform in its
     * top 2 bits, and -1 marks an empty cell.
     */
    public static byte[][][] mapTiles;
    public static int[] mapWidths;
    public static int[] mapHeights;
    public static int[] mapDepths;
    public static Sprite[][] tileSprites;
    public static Sprite flagSprite;
    public static Sprite bossSprite;
    public static Sprite[] attackIcons;
    public static Sprite activeBlock;
    public static int cameraX;
    public static int cameraY;
    public static int viewOffsetY;
    public static int viewHeight;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * Units per side, with blockCounts[side] live entries. Byte 1 is the id, 2 and 3 the cell, 4
     * the direction, 5 the status and 6 a vertical pixel offset.
     */
    public static byte[][][] entityList;
    public static int[] blockCounts;
    public static byte[][][] recordLists;
    public static int[] blockCountsB;
    /**
     * One flat grid per side, indexed y * mapWidth2 + x, read through tileAt.
     */
    public static byte[][] cellStates2;
    public static int mapWidth2;
    public static int mapHeight2;
    public static int gridColor;
    public static byte[] bufferK;
    public static boolean attackMode;
    public static int currentSide2;
    public static int cursorX;
    public static int cursorY;
    /**
     * Holds a wrapped cache of the map: the cell at pixel (aX, aY) lives at (aX mod bufferWidth,
     * aY mod bufferHeight).
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Scroll position in cells, not pixels; scrollTo compares it with the new position to find the
     * exposed cells.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Direction deltas for directions 0 to 3: +x, -y, -x, +y.
     */
    static final byte[] dirX = {1, 0, -1, 0};
    static final byte[] dirY = {0, -1, 0, 1};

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
            bossSprite.drawFrame(g, (tileType & 0x100) != 0? 0 : 1, side, offsetX, offsetY, 0, 0, 0);
            return;
        }

        if (part == 4) {
            // Frame 1 is used only when currentSide2 differs from playerSide and flags bit 8 is
            // clear.
            int type = currentSide2 != playerSide && (flags & 0x8) == 0? 1 : 0;
            flagSprite.drawFrame(g, type, side, offsetX, offsetY, 0, 0, 0);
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

                    byte[] unit = entityList[b][p];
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
                                attackIcons[3].drawFrame(backGraphics, dir, 0, cX + offX, cY + offY, 0, 0, 0);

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
                                    attackIcons[3].drawFrame(backGraphics, dir, 1, cX + offX, cY + offY, 0, 0, 0);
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
                            // acting. They also stay hidden while attackMode is on and bufferK is
                            // null. They still show when unitFlags[selectedIndex], ignoring the
                            // sign bit, is 2, or when bit 0 of unit[8] is set.
                            if ((flags & 0x8) != 0 && (currentSide2 != b && !attackMode || currentSide2 == b && attackMode && bufferK == null)
                                    && (unitFlags[selectedIndex] & 0x7fffffff) != 2 && (unit[8] & 1) == 0) {
                                continue;
                            }
                            sprite = tileSprites[b][id];
                            frameA = 1;
                            frameB = dir;
                        }
                        sprite.drawFrame(backGraphics, frameA, frameB, cX + offX, cY + offY, 0, 0, 0);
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
        return x <= cameraX + cameraOffsetX + 3 + 120 + 32 && y <= cameraY + cameraOffsetY + 3 + 126 - 16
                && x >= cameraX + cameraOffsetX + 3 - 120 - 16 && y >= cameraY + cameraOffsetY + 3 - 126;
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
        int x = (-(cameraX + cameraOffsetX + 3 - 120) + 0) % bufferWidth;
        // Java's % keeps the sign, so a negative view origin gives an offset in (-size, 0].
        // Drawing four copies then covers a screen no larger than the buffer.
        int y = (-(cameraY + cameraOffsetY + 3 - (viewHeight >> 1)) + viewOffsetY) % bufferHeight;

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
     * Clears every slot, not just the first blockCountsB entries, so no stale record survives into
     * the next round.
     */
    private static void resetRecords(int playerIndex) {

        for (int i = 0; i < recordLists[playerIndex].length; i++) {
            recordLists[playerIndex][i] = null;
        }

        blockCountsB[playerIndex] = 0;
    }

    // Appends a record and links it with every earlier record whose diagonal range overlaps its own.
    private static void addRecord(int playerIndex, byte[] unit) {

        // The new record goes at the current count. The caller must keep this below the array
        // length, or the store throws ArrayIndexOutOfBoundsException.
        int id = blockCountsB[playerIndex];

        recordLists[playerIndex][id] = unit;
        unit[9] = (byte) (0);
        unit[10] = (byte) (0);
        blockCountsB[playerIndex]++;
        int zXX = getEndX(unit);
        int zYY = getEndY(unit);

        // A record covers the diagonal range from getEndX + getEndY up to that sum plus its length
        // plus 1, exclusive.
        int start = zXX + zYY;
        int ab = start + unitTable[unit[1] * 12 + 3] + 1;

        for (int k = 0; k < id; k++) {

            byte[] other = recordLists[playerIndex][k];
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
}
