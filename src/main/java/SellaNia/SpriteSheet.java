/*
 * A sheet of plain boxes: each frame is one module (a box of w x h) placed at an offset from the
 * draw point and filled with its colour from the selected palette (alpha 0 draws nothing).
 * Animations are lists of (frame, duration) steps. As a font, charMap gives each character's
 * frame and the frame's width plus one pixel is its advance. cacheImages turns frames into images,
 * after which the raw module, frame and palette data may be dropped.
 *
 * Byte layout (little-endian): u16 frame count; per frame s16 x, s16 y, u16 w, u16 h; u8 palette
 * count; per palette one u32 ARGB per frame; u8 animation count; per animation u8 step count,
 * then per step u8 frame and u8 duration in ticks (0 holds the step).
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
    /** Width and height of each frame's module. */
    short[] moduleData;
    /** Offset x and y of each frame from the draw point. */
    short[] frameData;
    int[][] palettes;
    int palette;
    byte[][] animations;
    /** Character code to frame, set before load when the sheet is a font. */
    byte[] charMap;

    Image[] images;
    short[] imageOffsets;
    byte[] advances;
    int fontHeight;

    SpriteSheet() {
    }

    final void load(byte[] data, int offset) {
        int p = offset;
        int n = (data[p++] & 0xFF) | ((data[p++] & 0xFF) << 8);
        moduleData = new short[n * 2];
        frameData = new short[n * 2];
        for (int i = 0; i < n * 2; i += 2) {
            frameData[i] = (short) ((data[p++] & 0xFF) | (data[p++] << 8));
            frameData[i + 1] = (short) ((data[p++] & 0xFF) | (data[p++] << 8));
            moduleData[i] = (short) ((data[p++] & 0xFF) | (data[p++] << 8));
            moduleData[i + 1] = (short) ((data[p++] & 0xFF) | (data[p++] << 8));
        }
        palettes = new int[data[p++] & 0xFF][n];
        for (int k = 0; k < palettes.length; k++) {
            for (int i = 0; i < n; i++) {
                palettes[k][i] = (data[p++] & 0xFF) | ((data[p++] & 0xFF) << 8) | ((data[p++] & 0xFF) << 16) | (data[p++] << 24);
            }
        }
        animations = new byte[data[p++] & 0xFF][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new byte[(data[p++] & 0xFF) * 2];
            System.arraycopy(data, p, animations[a], 0, animations[a].length);
            p += animations[a].length;
        }
    }

    /**
     * Makes an image of each frame first..last (last -1: the last frame) in the colour of palette
     * pal, so that drawing no longer needs the module, frame and palette data. These sheets have
     * no flags; callers pass -1.
     */
    final void cacheImages(int pal, int first, int last, int flags) {
        int n = frameData.length / 2;
        if (last < 0) last = n - 1;
        images = new Image[n];
        imageOffsets = new short[n * 2];
        for (int f = first; f <= last; f++) {
            int w = moduleData[f * 2], h = moduleData[f * 2 + 1];
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) rgb[i] = palettes[pal][f];
            images[f] = Image.createRGBImage(rgb, w, h, true);
            imageOffsets[f * 2] = frameData[f * 2];
            imageOffsets[f * 2 + 1] = frameData[f * 2 + 1];
        }
    }

    /**
     * Draws one frame at (x, y), moved by (ox, oy); these sheets use no flags. Callers pass 0 for
     * the last three.
     */
    final void paintFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        x += ox;
        y += oy;
        if (images != null && images[frame] != null) {
            g.drawImage(images[frame], x + imageOffsets[frame * 2], y + imageOffsets[frame * 2 + 1], Graphics.TOP | Graphics.LEFT);
            return;
        }
        int colour = palettes[palette][frame];
        if ((colour >>> 24) == 0) return;
        int old = g.getColor();
        g.setColor(colour & 0xFFFFFF);
        g.fillRect(x + frameData[frame * 2], y + frameData[frame * 2 + 1], moduleData[frame * 2], moduleData[frame * 2 + 1]);
        g.setColor(old);
    }

    /** Draws step index of animation anim. */
    final void drawFrame(Graphics g, int anim, int index, int x, int y, int flags, int ox, int oy) {
        paintFrame(g, animations[anim][index * 2] & 0xFF, x, y, flags, ox, oy);
    }

    /** Draws animation anim at the step its own clock (50 ms ticks) has reached. */
    final void drawAnimation(Graphics g, int anim, int x, int y, int flags) {
        int total = 0;
        for (int i = 0; i < frameCount(anim); i++) total += frameDuration(anim, i);
        int t = total == 0 ? 0 : (int) ((System.currentTimeMillis() / 50) % total);
        int i = 0;
        while (i < frameCount(anim) - 1 && t >= frameDuration(anim, i)) t -= frameDuration(anim, i++);
        drawFrame(g, anim, i, x, y, flags, 0, 0);
    }

    final int frameDuration(int anim, int index) {
        return animations[anim][index * 2 + 1] & 0xFF;
    }

    final int frameCount(int anim) {
        return animations[anim].length / 2;
    }

    // ───────────────────────────────────────────────────────────────────
    // Font
    // ───────────────────────────────────────────────────────────────────

    /** Keeps each frame's advance (width + 1) and the line height, which outlive the raw data. */
    final void initFont() {
        int n = moduleData.length / 2;
        advances = new byte[n];
        for (int f = 0; f < n; f++) {
            advances[f] = (byte) (moduleData[f * 2] + 1);
            if (frameData[f * 2 + 1] + moduleData[f * 2 + 1] > fontHeight) fontHeight = frameData[f * 2 + 1] + moduleData[f * 2 + 1];
        }
    }

    /** Characters outside charMap use frame 0. */
    private int glyph(char c) {
        return c < charMap.length ? charMap[c] & 0xFF : 0;
    }

    final int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += advances[glyph(s.charAt(i))];
        return w;
    }

    /** One line of text; anchor as in Graphics (HCENTER, RIGHT, VCENTER, BOTTOM, else top left). */
    final void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) x -= stringWidth(s) / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= stringWidth(s);
        if ((anchor & Graphics.VCENTER) != 0) y -= fontHeight / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= fontHeight;
        for (int i = 0; i < s.length(); i++) {
            int f = glyph(s.charAt(i));
            paintFrame(g, f, x, y, 0, 0, 0);
            x += advances[f];
        }
    }

    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, anchor);
    }
}
