/*
 * A paletted sprite: modules (small pictures), frames (modules placed at offsets) and animations
 * (runs of frames). Images are built per palette and module from the raw pixel data and kept until
 * released; once rawData is dropped no more images can be built. A font is a sprite whose frame
 * n is the glyph for text byte n + 32 (through charMap). Texts are byte arrays: 10 starts a new
 * line, and a 1 with the byte after it switches to that palette until the next such pair. The
 * byte layout is the one app/graphics/SpriteFont reads.
 */
package NBCO;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /** Palette used for drawing. */
    public int palette;
    public int paletteCount;
    /** Extra pixels between two text lines. */
    public int lineSpacing;
    /** Extra pixels after each glyph. */
    public int style = 1;
    /** Module pixel data; null once the wanted images are built. */
    public byte[] rawData;
    /** Maps a text byte to its glyph frame; without it a byte b is glyph b - 32. */
    public byte[] charMap;
    /** Module heights; metrics[0] is the height of a text line. */
    public int[] metrics;

    int moduleCount;
    int[] moduleWidths;
    int[] dataOffsets;
    byte[] partData;
    int[] partCounts;
    int[] firstParts;
    byte[] stepData;
    int[] stepCounts;
    int[] firstSteps;
    int[][] palettes;
    int pixelFormat;
    Image[][] images;

    static int[] pixelBuffer = new int[0];

    private static int readU16(byte[] data, int i) {
        return (data[i] & 0xFF) | (data[i + 1] & 0xFF) << 8;
    }

    /**
     * Parses a sprite from data at offset. Any error in the data is thrown to the caller.
     */
    public void load(byte[] data, int offset) {
        int i = offset + 6;
        int j;
        moduleCount = readU16(data, i);
        i += 2;
        moduleWidths = new int[moduleCount];
        metrics = new int[moduleCount];
        for (j = 0; j < moduleCount; j++) {
            moduleWidths[j] = data[i++] & 0xFF;
            metrics[j] = data[i++] & 0xFF;
        }

        int count = readU16(data, i);
        i += 2;
        partData = new byte[count << 2];
        System.arraycopy(data, i, partData, 0, partData.length);
        i += partData.length;

        count = readU16(data, i);
        i += 2;
        partCounts = new int[count];
        firstParts = new int[count];
        for (j = 0; j < count; j++) {
            partCounts[j] = data[i] & 0xFF;
            firstParts[j] = readU16(data, i + 2);
            i += 4;
        }
        i += count << 2;

        count = readU16(data, i);
        i += 2;
        stepData = new byte[count * 5];
        System.arraycopy(data, i, stepData, 0, stepData.length);
        i += stepData.length;

        count = readU16(data, i);
        i += 2;
        stepCounts = new int[count];
        firstSteps = new int[count];
        for (j = 0; j < count; j++) {
            stepCounts[j] = data[i] & 0xFF;
            firstSteps[j] = readU16(data, i + 2);
            i += 4;
        }

        images = null;
        rawData = null;
        if (moduleCount == 0) {
            paletteCount = 0;
            return;
        }

        int format = readU16(data, i);
        i += 2;
        paletteCount = data[i++] & 0xFF;
        int colors = data[i++] & 0xFF;
        palettes = new int[paletteCount][colors];
        for (j = 0; j < paletteCount; j++) {
            for (int k = 0; k < colors; k++) {
                int val = readU16(data, i);
                i += 2;
                switch (format) {
                    case 0x5515:
                        palettes[j][k] = ((val & 0x8000) != 0 ? 0xFF000000 : 0) | (val & 0x7C00) << 9 | (val & 0x3E0) << 6 | (val & 0x1F) << 3;
                        break;
                    case 0x4444:
                        palettes[j][k] = (val & 0xF000) << 16 | (val & 0xF000) << 12 | (val & 0xF00) << 12 | (val & 0xF00) << 8 | (val & 0xF0) << 8 | (val & 0xF0) << 4 | (val & 0xF) << 4 | (val & 0xF);
                        break;
                    case 0x6505:
                        // 0xF81F is the transparent colour key
                        palettes[j][k] = (val == 0xF81F ? 0 : 0xFF000000) | (val & 0xF800) << 8 | (val & 0x7E0) << 5 | (val & 0x1F) << 3;
                        break;
                    case 0x8888:
                        palettes[j][k] = val | readU16(data, i) << 16;
                        i += 2;
                        break;
                }
            }
        }

        pixelFormat = readU16(data, i);
        i += 2;
        dataOffsets = new int[moduleCount];
        int total = 0;
        for (j = 0, count = i; j < moduleCount; j++) {
            int len = readU16(data, count);
            dataOffsets[j] = total;
            count += 2 + len;
            total += len;
        }
        rawData = new byte[total];
        for (j = 0; j < moduleCount; j++) {
            int len = readU16(data, i);
            System.arraycopy(data, i + 2, rawData, dataOffsets[j], len);
            i += 2 + len;
        }
    }

    /**
     * Reads length bytes from in and parses them from offset.
     */
    public void loadFromStream(InputStream in, int offset, int length) throws java.io.IOException {
        byte[] data = new byte[length];
        for (int n = 0, r; n < length; n += r) {
            if ((r = in.read(data, n, length - n)) < 0) throw new java.io.EOFException();
        }
        load(data, offset);
    }

    /**
     * Builds the images of modules first to last (-1: the last module) in palette pal; with src
     * 0 or more, palette pal takes palette src's images instead.
     */
    public void buildImage(int pal, int first, int last, int src) {
        if (moduleCount == 0) return;
        if (last == -1) last = moduleCount - 1;
        if (images == null) images = new Image[paletteCount][];
        if (images[pal] == null) images[pal] = new Image[moduleCount];
        for (int m = first; m <= last; m++) {
            if (src >= 0) images[pal][m] = images[src][m];
            else if (images[pal][m] == null && rawData != null) images[pal][m] = decode(m, palettes[pal]);
        }
    }

    /**
     * Builds, in palette pal, the images of every module that animation anim shows.
     */
    public void addFrames(int pal, int anim) {
        for (int s = firstSteps[anim], end = s + stepCounts[anim]; s < end; s++) {
            int frame = stepData[s * 5] & 0xFF;
            for (int p = firstParts[frame], pe = p + partCounts[frame]; p < pe; p++) {
                int m = partData[p << 2] & 0xFF;
                buildImage(pal, m, m, -1);
            }
        }
    }

    /**
     * Drops every built image; they are built again on use while rawData is kept.
     */
    public void releaseImages() {
        images = null;
    }

    private Image decode(int m, int[] pal) {
        int w = moduleWidths[m];
        int h = metrics[m];
        int total = w * h;
        if (total == 0) return null;
        if (pixelBuffer.length < total + 8) pixelBuffer = new int[total + 8];
        int[] buf = pixelBuffer;
        byte[] data = rawData;
        int pos = dataOffsets[m];
        int n = 0;
        if (pixelFormat == 0x27F1) {
            while (n < total) {
                int c = data[pos++] & 0xFF;
                if (c > 127) {
                    int color = pal[data[pos++] & 0xFF];
                    for (c -= 128; c-- > 0; ) buf[n++] = color;
                } else {
                    buf[n++] = pal[c];
                }
            }
        } else if (pixelFormat == 0x56F2) {
            while (n < total) {
                int c = data[pos++] & 0xFF;
                if (c > 127) {
                    for (c -= 128; c-- > 0; ) buf[n++] = pal[data[pos++] & 0xFF];
                } else {
                    int color = pal[data[pos++] & 0xFF];
                    while (c-- > 0) buf[n++] = color;
                }
            }
        } else if (pixelFormat == 0x5602) {
            while (n < total) buf[n++] = pal[data[pos++] & 0xFF];
        } else {
            // 0x1600 4 bpp, 0x0400 2 bpp, 0x0200 1 bpp, high bits first
            int bits = pixelFormat == 0x1600 ? 4 : pixelFormat == 0x0400 ? 2 : 1;
            int mask = (1 << bits) - 1;
            while (n < total) {
                int b = data[pos++];
                for (int shift = 8 - bits; shift >= 0; shift -= bits) buf[n++] = pal[(b >> shift) & mask];
            }
        }
        boolean alpha = false;
        for (int k = 0; k < total; k++) {
            if ((buf[k] & 0xFF000000) != 0xFF000000) {
                alpha = true;
                break;
            }
        }
        return Image.createRGBImage(buf, w, h, alpha);
    }

    /** Steps in animation anim. */
    public int getFrameCount(int anim) {
        return stepCounts[anim];
    }

    /** Right edge of frame's parts, measured from its origin. */
    private int frameRight(int frame) {
        int right = 0;
        for (int p = firstParts[frame], pe = p + partCounts[frame]; p < pe; p++) {
            int r = partData[(p << 2) + 1] + moduleWidths[partData[p << 2] & 0xFF];
            if (r > right) right = r;
        }
        return right;
    }

    /** Width of the widest frame animation anim shows. */
    public int getFrameWidth(int anim) {
        int width = 0;
        for (int s = firstSteps[anim], end = s + stepCounts[anim]; s < end; s++) {
            int w = frameRight(stepData[s * 5] & 0xFF);
            if (w > width) width = w;
        }
        return width;
    }

    /** Height of a text line (module 0). */
    public int getHeight() {
        return metrics[0];
    }

    private void drawModule(Graphics g, int m, int x, int y, int transform) {
        Image img = null;
        if (images != null && images[palette] != null) img = images[palette][m];
        if (img == null && rawData != null) {
            buildImage(palette, m, m, -1);
            img = images[palette][m];
        }
        if (img != null) g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame at x + dx, y + dy. With anchor 0 the frame's origin lands there; otherwise the
     * box of its parts is placed by the Graphics anchor.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int dx, int dy, int anchor) {
        int first = firstParts[frame];
        int end = first + partCounts[frame];
        x += dx;
        y += dy;
        if (anchor != 0) {
            int left = 0x7FFF, top = 0x7FFF, right = -0x7FFF, bottom = -0x7FFF;
            for (int p = first; p < end; p++) {
                int px = partData[(p << 2) + 1], py = partData[(p << 2) + 2], m = partData[p << 2] & 0xFF;
                if (px < left) left = px;
                if (py < top) top = py;
                if (px + moduleWidths[m] > right) right = px + moduleWidths[m];
                if (py + metrics[m] > bottom) bottom = py + metrics[m];
            }
            x -= left;
            y -= top;
            if ((anchor & Graphics.HCENTER) != 0) x -= (right - left) >> 1;
            else if ((anchor & Graphics.RIGHT) != 0) x -= right - left;
            if ((anchor & Graphics.VCENTER) != 0) y -= (bottom - top) >> 1;
            else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= bottom - top;
        }
        for (int p = first; p < end; p++) {
            drawModule(g, partData[p << 2] & 0xFF, x + partData[(p << 2) + 1], y + partData[(p << 2) + 2], 0);
        }
    }

    /** Draws step step of animation anim like drawFrame. */
    public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int dx, int dy, int anchor) {
        drawFrame(g, stepData[(firstSteps[anim] + step) * 5] & 0xFF, x, y, dx, dy, anchor);
    }

    /**
     * Draws module tile with its top left at x, y; transform bit 0 mirrors it left to right, bit 1
     * top to bottom.
     */
    public void drawTile(Graphics g, int tile, int x, int y, int transform) {
        // the two bits swapped give the lcdui.game.Sprite transform: TRANS_MIRROR 2,
        // TRANS_MIRROR_ROT180 1, TRANS_ROT180 3
        drawModule(g, tile, x, y, (transform & 1) << 1 | (transform & 2) >> 1);
    }

    private int glyph(byte b) {
        return charMap != null ? charMap[b & 0xFF] & 0xFF : (b & 0xFF) - 32;
    }

    /** Advance of text byte b: its glyph's width and style. */
    private int advance(byte b) {
        return frameRight(glyph(b)) + style;
    }

    /**
     * Width of the widest line among text[start..end], end included.
     */
    public int textWidth(byte[] text, int start, int end) {
        int width = 0;
        int line = 0;
        for (int i = start; i <= end; i++) {
            byte b = text[i];
            if (b == 1) {
                i++;
            } else if (b == 10) {
                line = 0;
            } else if ((b & 0xFF) >= 32) {
                line += advance(b);
            }
            if (line > width) width = line;
        }
        return width;
    }

    /**
     * Draws text at x, y: each line is placed by the horizontal part of anchor, the block of lines
     * by its vertical part (TOP when none).
     */
    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        int lines = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 1) i++;
            else if (text[i] == 10) lines++;
        }
        int step = getHeight() + lineSpacing;
        int height = lines * step - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) y -= height >> 1;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= height;
        int saved = palette;
        for (int start = 0; start <= text.length; y += step) {
            int end = start;
            while (end < text.length && text[end] != 10) {
                if (text[end] == 1) end++;
                end++;
            }
            if (end > text.length) end = text.length;
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) cx -= textWidth(text, start, end - 1) >> 1;
            else if ((anchor & Graphics.RIGHT) != 0) cx -= textWidth(text, start, end - 1);
            for (int i = start; i < end; i++) {
                byte b = text[i];
                if (b == 1) {
                    if (i + 1 < end) palette = palette == saved ? text[i + 1] & 0xFF : saved;
                    i++;
                } else if ((b & 0xFF) >= 32) {
                    drawFrame(g, glyph(b), cx, y, 0, 0, 0);
                    cx += advance(b);
                }
            }
            start = end + 1;
        }
        palette = saved;
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) text.charAt(i);
        drawText(g, bytes, x, y, anchor);
    }

    /**
     * Wraps text in place to width: the last space that still fits on a line becomes a line break
     * (10). With keepBreaks false the line breaks already in text are first turned into spaces.
     */
    public void layoutText(byte[] text, int width, boolean keepBreaks) {
        int line = 0;
        int space = -1;
        for (int i = 0; i < text.length; i++) {
            byte b = text[i];
            if (b == 10 && !keepBreaks) text[i] = b = 32;
            if (b == 1) {
                i++;
            } else if (b == 10) {
                line = 0;
                space = -1;
            } else if ((b & 0xFF) >= 32) {
                if (b == 32) space = i;
                line += advance(b);
                if (line - style > width && space >= 0) {
                    text[space] = 10;
                    line = space < i ? textWidth(text, space + 1, i) : 0;
                    space = -1;
                }
            }
        }
    }

}
