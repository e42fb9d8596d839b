package app.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteFont
{
    int tileCount;
    byte[] tileWidths;
    byte[] tileHeights;
    byte[] cellCounts;
    short[] cellFirst;
    byte[] cellData;
    byte[] sequenceData;
    short[] sequenceIndex;
    byte[] sequenceFrames;
    int[][] palettes;
    int paletteCount;
    int paletteIndex;
    short pixelFormat;
    byte[] pixelData;
    short[] pixelOffsets;
    Image[][] imageCache;

    static int textWidth;
    static int textHeight;

    public int lineGap = -1;
    public int charSpacing = 1;
    static int rangeStart = -1;
    static int rangeEnd = -1;

    static int[] pixelBuffer = new int[22528];

    int[] paletteLoaded = {0};

     private static final byte[] charMap = new byte[]
    {
        (byte) (0x46), (byte) (0x30), (byte) (0x31), (byte) (0), (byte) (0x32), (byte) (0x33), (byte) (0), (byte) (0), (byte) (0x34), (byte) (0x35), (byte) (0x36), (byte) (0x37), (byte) (0), (byte) (0x39), (byte) (0x38), (byte) (0x3a), (byte) (0), (byte) (0), (byte) (0x3b), (byte) (0x3c), (byte) (0x3d), (byte) (0x3e), (byte) (0x3f), (byte) (0x40), (byte) (0), (byte) (0), (byte) (0x41), (byte) (0x42), (byte) (0x43), (byte) (0x44), (byte) (0), (byte) (0), (byte) (0x45), (byte) (0x63), (byte) (0x64), (byte) (0), (byte) (0x65), (byte) (0x66), (byte) (0), (byte) (0), (byte) (0x67), (byte) (0x68), (byte) (0x69), (byte) (0x6a), (byte) (0), (byte) (0x6c), (byte) (0x6b), (byte) (0x6d), (byte) (0), (byte) (0), (byte) (0x6e), (byte) (0x6f), (byte) (0x70), (byte) (0x71), (byte) (0x72), (byte) (0x73), (byte) (0), (byte) (0), (byte) (0x74), (byte) (0x75), (byte) (0x76), (byte) (0x77)
    };

    final void load(byte[] framesData, int offset)
    {
        try
        {
            int i;
            int j;
            System.gc();
            // skip the 6-byte header
            i = offset + 6;
            tileCount = ((framesData[i++] & 0xFF)) | ((framesData[i++] & 0xFF) << 8);
            if (tileCount > 0)
            {
                tileWidths  = new byte[tileCount];
                tileHeights = new byte[tileCount];
                for (j = 0; j < tileCount; j++)
                {
                    tileWidths[j]  = framesData[i++];
                    tileHeights[j] = framesData[i++];
                }
            }

            int cellTotal = ((framesData[i++] & 0xFF)) | ((framesData[i++] & 0xFF) << 8);
            if (cellTotal > 0)
            {
                cellData = new byte[cellTotal << 2];
                System.arraycopy(framesData, i, cellData, 0, cellData.length);
                i += cellData.length;
            }


            int frameDefCount = ((framesData[i++] & 0xFF)) | ((framesData[i++] & 0xFF) << 8);
            if (frameDefCount > 0)
            {
                cellCounts = new byte[frameDefCount];
                cellFirst = new short[frameDefCount];
                for (j = 0; j < frameDefCount; j++)
                {
                    cellCounts[j] = framesData[i++];
                    i++;
                    cellFirst[j] = (short)(((framesData[i++] & 0xFF)) | ((framesData[i++] & 0xFF) << 8));
                }
                i += frameDefCount << 2;
            }

            int sequenceCount = ((framesData[i++] & 0xFF)) | ((framesData[i++] & 0xFF) << 8);
            if (sequenceCount > 0)
            {
                sequenceFrames = new byte[sequenceCount * 5];
                System.arraycopy(framesData, i, sequenceFrames, 0, sequenceFrames.length);
                i += sequenceFrames.length;
            }

            int sequenceEntryCount = ((framesData[i++] & 0xFF)) | ((framesData[i++] & 0xFF) << 8);
            if (sequenceEntryCount > 0)
            {
                sequenceData = new byte[sequenceEntryCount];
                sequenceIndex = new short[sequenceEntryCount];
                for (j = 0; j < sequenceEntryCount; j++)
                {
                    sequenceData[j] = framesData[i++];
                    i++;
                    sequenceIndex[j] = (short)(((framesData[i++] & 0xFF)) | ((framesData[i++] & 0xFF) << 8));
                }
            }

            if (tileCount <= 0)
            {
                System.gc();
                return;
            }

            short paletteFormat = (short)(((framesData[i++] & 0xFF)) | ((framesData[i++] & 0xFF) << 8));
            paletteCount = (framesData[i++] & 0xFF);

            int colorCount = (framesData[i++] & 0xFF);
            palettes = new int[16][];

            for (j = 0; j < paletteCount; j++)
            {
                int k;
                int val;

                palettes[j] = new int[colorCount];
                switch (paletteFormat)
                {
                    case 21781: // 0x5515
                        for (k = 0; k < colorCount; k++)
                        {
                            val = (framesData[i++] & 0xFF);
                            val |= (framesData[i++] & 0xFF) << 8;
                            int alpha = (val & 0x8000) == 32768 ? (0xFF << 24) : 0;
                            palettes[j][k] = alpha | (val & 0x7C00) << 9 | (val & 0x3E0) << 6 | (val & 0x1F) << 3;
                        }
                        break;
                    case 17476: // 0x4444
                        for (k = 0; k < colorCount; k++)
                        {
                            val = (framesData[i++] & 0xFF);
                            val |= (framesData[i++] & 0xFF) << 8;
                            palettes[j][k] = (val & 0xF000) << 16 | (val & 0xF000) << 12 | (val & 0xF00) << 12 | (val & 0xF00) << 8 | (val & 0xF0) << 8 | (val & 0xF0) << 4 | (val & 0xF) << 4 | (val & 0xF);
                        }
                        break;
                    case 25861: // 0x6505
                        for (k = 0; k < colorCount; k++)
                        {
                            val = (framesData[i++] & 0xFF);
                            val |= (framesData[i++] & 0xFF) << 8;
                            // 63519 is the transparent color key
                            int alpha = val == 63519 ? 0 : (0xFF << 24);
                            palettes[j][k] = alpha | (val & 0xF800) << 8 | (val & 0x7E0) << 5 | (val & 0x1F) << 3;
                        }
                        break;
                    case -30584: // 0x8888
                        for (k = 0; k < colorCount; k++)
                        {
                            val = (framesData[i++] & 0xFF);
                            val |= (framesData[i++] & 0xFF) << 8;
                            val |= (framesData[i++] & 0xFF) << 16;
                            val |= (framesData[i++] & 0xFF) << 24;
                            palettes[j][k] = val;
                        }
                        break;
                }

            }

            pixelFormat = (short)((framesData[i++] & 0xFF)
                              | ((framesData[i++] & 0xFF) << 8));
            if (tileCount > 0)
            {
                pixelOffsets = new short[tileCount];
                int k = 0;
                int val = i;

                for (j = 0; j < tileCount; j++)
                {
                    int len = (framesData[val++] & 0xFF)
                              | ((framesData[val++] & 0xFF) << 8);
                    pixelOffsets[j] = (short)k;
                    val += len;
                    k += len;
                }
                pixelData = new byte[k];
                for (j = 0; j < tileCount; j++)
                {
                    k = (framesData[i++] & 0xFF)
                        | ((framesData[i++] & 0xFF) << 8);
                    System.arraycopy(framesData, i, pixelData, pixelOffsets[j] & 0xFFFF, k);
                    i += k;
                }
            }
            System.gc();
        }
        catch (Exception ex)
        { 
        }
    }

    final void buildImages(int paletteIdx, int startTile, int endTile, int srcPalette)
    {
        int savedPalette;

        if (tileCount == 0)
            return;
        if (endTile == -1)  endTile = tileCount - 1;
        if (imageCache == null)
            imageCache = new Image[paletteCount][];
        if (imageCache[paletteIdx] == null)
            imageCache[paletteIdx] = new Image[tileCount];
        if (srcPalette >= 0)
        {
            for (int i = startTile; i <= endTile; i++)
                imageCache[paletteIdx][i] = imageCache[srcPalette][i];
        }
        else
        {
            savedPalette = paletteIndex;
            paletteIndex = paletteIdx;
            System.gc();
            for (int i = startTile; i <= endTile; i++)
            {
                if (imageCache[paletteIdx][i] == null)
                {
                    int w = tileWidths[i] & 0xFF;
                    int h = tileHeights[i] & 0xFF;
                    if (w > 0 && h > 0)
                    {
                        int[] pixels = decodePixels(i);
                        if (pixels != null)
                        {
                            boolean hasAlpha = false;
                            for (int k = 0, n = w * h; k < n; k++)
                            {
                                if ((pixels[k] & 0xFF000000) != 0xFF000000)
                                {
                                    hasAlpha = true;
                                    break;
                                }
                            }

                            imageCache[paletteIdx][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
                        }
                    }
                }
            }

            System.gc();
            paletteIndex = savedPalette;
        }

        System.gc();
    }

    final void drawSequenceFrame(Graphics g, int seqIdx, int frameIdx, int x, int y)
    {
        int baseFrame = sequenceIndex[seqIdx] + frameIdx;
        drawFrame(g, sequenceFrames[baseFrame * 5] & 0xFF, x, y);
    }

    final void drawFrame(Graphics g, int frame, int x, int y)
    {
        int cellCount = cellCounts[frame] & 0xFF;
        for (int i = 0; i < cellCount; i++)  drawCellPart(g, frame, i, x, y);
    }
     private void drawCellPart(Graphics g, int frame, int cell, int x, int y)
    {
        int idx = (cellFirst[frame] + cell) << 2;
        int tile  = cellData[idx] & 0xFF;
        int dx    = cellData[idx + 1] + x;
        int dy    = cellData[idx + 2] + y;
        drawImage(g, tile, dx, dy);
    }

    private void drawImage(Graphics g, int tile, int x, int y)
    {
        int w = tileWidths[tile] & 0xFF;
        int h = tileHeights[tile] & 0xFF;
        if (w <= 0 || h <= 0)    return;
         Image img = null;
        if (imageCache != null && imageCache[paletteIndex] != null)
            img = imageCache[paletteIndex][tile];
        if (img == null) {
            buildImages(paletteIndex, tile, tile, -1);
            img = imageCache[paletteIndex][tile];
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, 0);
    }

    private int[] decodePixels(int tile)
    {
        if (pixelData == null || pixelOffsets == null)   return null;
        int width  = tileWidths[tile] & 0xFF;
        int height = tileHeights[tile] & 0xFF;
        int[] buffer = pixelBuffer;
        int[] palette = palettes[paletteIndex];
        if (palette == null) return null;
        byte[] data = pixelData;
        int pos = pixelOffsets[tile] & 0xFFFF;
        int written = 0;
        int total = width * height;
        if (pixelFormat == 0x27F1) // RLE
        {
            while (written < total)
            {
                int count = data[pos++] & 0xFF;
                if (count > 127)
                {
                    int color = palette[data[pos++] & 0xFF];
                    count = count - 128;
                    while (count-- > 0)
                        buffer[written++] = color;
                }
                else
                {
                    buffer[written++] = palette[count];
                }
            }
        }
        else if (pixelFormat == 0x1600) // 4bpp
        {
            while (written < total)
            {
                buffer[written++] = palette[(data[pos] >> 4) & 0xF];
                buffer[written++] = palette[data[pos]             & 0xF];
                pos++;
            }
        }
        else if (pixelFormat == 0x0400) // 2bpp
        {
            while (written < total)
            {
                buffer[written++] = palette[(data[pos] >> 6) & 3];
                buffer[written++] = palette[(data[pos] >> 4) & 3];
                buffer[written++] = palette[(data[pos] >> 2) & 3];
                buffer[written++] = palette[data[pos]               & 3];
                pos++;
            }
        }
        else if (pixelFormat == 0x0200) // 1bpp
        {
            while (written < total)
            {
                buffer[written++] = palette[(data[pos] >> 7) & 1];
                buffer[written++] = palette[(data[pos] >> 6) & 1];
                buffer[written++] = palette[(data[pos] >> 5) & 1];
                buffer[written++] = palette[(data[pos] >> 4) & 1];
                buffer[written++] = palette[(data[pos] >> 3) & 1];
                buffer[written++] = palette[(data[pos] >> 2) & 1];
                buffer[written++] = palette[(data[pos] >> 1) & 1];
                buffer[written++] = palette[data[pos]             & 1];
                pos++;
            }
        }
        else if (pixelFormat == 0x5602) // indexed 8bpp
        {
            while (written < total)
            {
                buffer[written++] = palette[data[pos++] & 0xFF];
            }
        }
        else if (pixelFormat == 0x56F2) // RLE with literal runs
        {
            while (written < total)
            {
                int count = data[pos++] & 0xFF;
                if (count > 127)
                {
                    count = count - 128;
                    while (count-- > 0)
                    {
                        buffer[written++] = palette[data[pos++] & 0xFF];
                    }
                }
                else
                {
                    int color = palette[data[pos++] & 0xFF];
                    while (count-- > 0)
                    {
                        buffer[written++] = color;
                    }
                }
            }
        }
        return buffer;
    }

    final int measureWidth(String text)
    {
        int lineWidth = 0;
        textWidth = 0;
        textHeight = tileHeights[0] & 0xFF;

        int end;
        int i;
        int start;

        if (rangeStart >= 0)  start = rangeStart;
        else                     start = 0;

        if (rangeEnd >= 0)  end = rangeEnd;
        else                    end = text.length();

        for (i = start; i < end; i++)
        {
            char ch = text.charAt(i);
            if (ch == '^')
            {
                if (lineWidth > textWidth)
                    textWidth = lineWidth;
                lineWidth = 0;
                textHeight += lineGap + (tileHeights[0] & 0xFF);
            }
            else
            {
                if (ch > ' ')
                {
                    int glyph = (tileCount > 15) ? glyphIndexOf(ch) : digitIndex(ch);
                    int tile  = cellData[cellFirst[glyph] << 2] & 0xFF;
                    lineWidth += (tileWidths[tile] & 0xFF) - cellData[((cellFirst[glyph]) << 2) + 1] + cellData[1] + charSpacing;
                }
                else
                {
                    if (ch == ' ')
                    {
                        int glyph = glyphIndexOf(ch);
                        int tile  = cellData[cellFirst[glyph] << 2] & 0xFF;
                        lineWidth += tileWidths[tile] + cellData[1];
                    }
                    else if (ch == '\u0001') // palette switch: skip its argument
                    {
                        i++;
                    }
                    else if (ch == '\u0002')
                    {
                        i++;
                        int glyph = text.charAt(i);
                        int tile  = cellData[cellFirst[glyph] << 2] & 0xFF;
                        lineWidth += (tileWidths[tile] & 0xFF) - cellData[((cellFirst[glyph]) << 2) + 1] + cellData[1] + charSpacing;
                    }
                }
            }
        }

        if (lineWidth > textWidth)  textWidth = lineWidth;
        if (textWidth > 0)  textWidth -= cellData[1];
        return textWidth;
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        int curX;
        int curY;
        int i;
        int glyph;
        int tile;
        curY = y - cellData[2];

        if ((anchor & 43) != 0)
        {
            measureWidth(text);
            if ((anchor & 8) != 0)  x -= textWidth;
            else if ((anchor & 1) != 0)  x -= textWidth >> 1;
            if ((anchor & 32) != 0)  curY -= textHeight;
            else if ((anchor & 2) != 0)  curY -= textHeight >> 1;

        }

        curX = x;

        int savedPalette = paletteIndex;

        int start;
        if (rangeStart >= 0)
            start = rangeStart;
        else
            start = 0;

        int stop;
        if (rangeEnd >= 0)
            stop = rangeEnd;
        else
            stop = text.length();

        char ch = 0;
        i = start;
        while (i < stop)
        {
            ch = text.charAt(i);
            if (tileCount > 15)
            {
                if (ch == '^')
                {
                    curX   = x;
                    curY  += lineGap + (tileHeights[0] & 0xFF);
                    i++;
                    continue;
                }
                else if (ch > ' ')
                {
                    glyph = glyphIndexOf(ch);
                }
                else if (ch == ' ')
                {
                    glyph = glyphIndexOf(ch);
                    tile  = cellData[cellFirst[glyph] << 2] & 0xFF;
                    curX  += tileWidths[tile] + cellData[1];
                    i++;
                    continue;
                }
                else if (ch == '\u0001')
                {
                    i++;
                    paletteIndex = text.charAt(i);
                    i++;
                    continue;
                }
                else if (ch == '\u0002')
                {
                    i++;
                    glyph = text.charAt(i);
                }
                else
                {
                    i++;
                    continue;
                }
            }
            else
            {
                glyph = digitIndex(ch);
            }
            tile  = cellData[cellFirst[glyph] << 2] & 0xFF;
            drawFrame(g, glyph, curX, curY);
            curX += (tileWidths[tile] & 0xFF) - cellData[((cellFirst[glyph]) << 2) + 1] + cellData[1] + charSpacing;
             i++;
        }
        paletteIndex = savedPalette;
    }

    final void drawStringBlock(Graphics g, String text, int x, int y, int anchor)
    {
        int i;
        int delimCount = 0;
        int len = text.length();
        int[] delimPos = new int[100];

        for (i = 0; i < len; i++)
            if (text.charAt(i) == '^')
                delimPos[delimCount++] = i;
        delimPos[delimCount++] = len;

        int lineSpacing = lineGap + (tileHeights[0] & 0xFF);

        if ((anchor & 32) != 0)     y -= lineSpacing * (delimCount - 1);
        else if ((anchor & 2) != 0)      y -= lineSpacing * (delimCount - 1) >> 1;

        for (i = 0; i < delimCount; i++)
        {
            rangeStart  = (i > 0) ? (delimPos[i - 1] + 1) : 0;
            rangeEnd    = delimPos[i];
            drawString(g, text, x, y + lineSpacing * i, anchor);
        }

        rangeStart = -1;
        rangeEnd   = -1;
    }

    private static int glyphIndexOf(int code)
    {
        int idx;
        if (code >= (int) '0' && code <= (int)'9')      code = (code - (int) '0' + 26);
        else if (code >= (int)'a' && code <= (int)'z')      code = code - (int)'a' + 75;
        else if (code >= (int)'A' && code <= (int)'Z')   code = code - (int)'A';
        else
        {
            if (code >= (int)'\u00bf' && code - 191 < charMap.length)      idx = charMap[code - 191] + 2;
            else if (code == (int)'!')    idx = 36;
            else if (code == (int)'?')    idx = 37;
            else if (code == (int)':')    idx = 38;
            else if (code == (int)'-')    idx = 39;
            else if (code == (int)'+')    idx = 40;
            else if (code == (int)'*')    idx = 41;
            else if (code == (int)'.')    idx = 42;
            else if (code == (int)' ')    idx = 43;
            else if (code == (int)'#')    idx = 44;
            else if (code == (int)',')    idx = 45;
            else if (code == (int)'\'')    idx = 46;
            else if (code == (int)'%')    idx = 47;
            else if (code == (int)'/')    idx = 48;
            else if (code == (int)'"')    idx = 49;
            else if (code == (int)'@')    idx = 75;
            else if (code == (int)'$')    idx = 76;
            else if (code == (int)'¡')    idx = 73;
            else if (code == (int)'º')    idx = 74;
            else if (code == (int)'°')    idx = 74;
            else                           idx = 37;
            code = idx;
        }
        return code;
    }

    private static int digitIndex(int code)
    {
        if (code == (int)':')  code = 10;
        else if (code == (int)'0')  code = 9;
        else  code = code - (int)'1';
        return code;
    }

    final void setPaletteCount(int newCount)
    {
        for (int i = paletteCount; i < newCount; i++)
            palettes[i] = new int[palettes[0].length];

            paletteLoaded = new int[newCount];
            paletteCount = newCount;
    }

    final void clearPalette(int palIdx)
    {
        if (imageCache != null && imageCache[palIdx] != null)
        {
            for (int i = 0; i < imageCache[palIdx].length; i++)
                imageCache[palIdx][i] = null;
            imageCache[palIdx] = null;
            System.gc();
        }
    }

    final void setPalette(int palIdx, int colorId)
    {
        if (colorId != paletteLoaded[palIdx])  if (imageCache != null && imageCache[palIdx] != null) clearPalette(palIdx);
        paletteLoaded[palIdx] = colorId;

        if (colorId < 0)  return;

        int rgb = SudokuCanvas.palette[colorId];

        for (int i = 0; i < palettes[palIdx].length; i++)
        {
            if ((palettes[0][i] & 0xFF000000) == 0xFF000000) palettes[palIdx][i] = (0xFF << 24) | rgb;
            else        palettes[palIdx][i] = palettes[0][i];
        }
    }

    final void findPalette(int colorId)
    {
        for (int i = 0; i < paletteCount; i++)
        {
            if (paletteLoaded[i] == colorId)
            {
                paletteIndex = i;
                return;
            }
        }
    }

}
