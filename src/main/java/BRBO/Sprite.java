/*
 * One sprite of the game: sprites, frames and widgets are all Sprites. Frames are drawn as
 * boxes in the colour of the current palette (mode), animations step through frames, and text
 * is drawn in the sprite's font and palette colour, so a measured width (setText) is the width
 * drawText gives. The loader builds one from a resource laid out, big-endian, as: byte font size
 * (Font.SIZE_*), byte palette count and that many RGB ints, byte frame count and per frame short
 * width, height, anchor x and anchor y, byte animation count and per animation byte length and
 * that many frame indexes. The palette mask picks which palettes are built; modes outside it use
 * palette 0.
 */
package BRBO;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/** Width of the text last measured by setText. */
	public static int lastWidth;
	/** Set while the text last wrapped by drawWrapped does not fit its box. */
	public static boolean dirty;
	// The lines of the last wrapped text, kept until refresh or another text.
	private static String wrapText;
	private static int wrapWidth;
	private static String[] wrapLines;

	/** Palette index used for boxes and text. */
	public int mode;
	/** The art sheet; placeholder sprites are boxes, so it stays null. */
	public Image image;
	private Font font;
	private int[] colors;
	private short[] frameData;
	private byte[][] anims;
	private int[] animPos;
	private boolean[] animLoop;

	Sprite(DataInputStream in, int paletteMask) throws IOException {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, in.readByte());
		colors = new int[in.readByte()];
		for (int i = 0; i < colors.length; i++) {
			colors[i] = in.readInt();
			if ((paletteMask & 1 << i) == 0) {
				colors[i] = colors[0];
			}
		}
		frameData = new short[in.readByte() * 4];
		for (int i = 0; i < frameData.length; i++) {
			frameData[i] = in.readShort();
		}
		anims = new byte[in.readByte()][];
		for (int i = 0; i < anims.length; i++) {
			anims[i] = new byte[in.readByte()];
			in.readFully(anims[i]);
		}
		animPos = new int[anims.length];
		animLoop = new boolean[anims.length];
	}

	/** Drops the wrapped lines kept by drawWrapped. */
	public static void refresh() {
		wrapText = null;
		wrapLines = null;
		dirty = false;
	}

	/** Draws frame f at its anchor point (x, y), moved by (dx, dy) and shrunk by inset per side. */
	public final void paint(Graphics g, int f, int x, int y, int dx, int dy, int inset) {
		f <<= 2;
		g.setColor(colors[mode]);
		g.fillRect(x + dx - frameData[f + 2] + inset, y + dy - frameData[f + 3] + inset, frameData[f] - 2 * inset, frameData[f + 1] - 2 * inset);
	}

	/** Draws frame f centred on (x, y), whatever its own anchor. */
	public final void paintAlt(Graphics g, int f, int x, int y, int dx, int dy, int inset) {
		g.setColor(colors[mode]);
		g.fillRect(x + dx - (frameData[f << 2] >> 1) + inset, y + dy - (frameData[(f << 2) + 1] >> 1) + inset, frameData[f << 2] - 2 * inset, frameData[(f << 2) + 1] - 2 * inset);
	}

	/** Draws the current frame of animation a and steps it on; a looping one starts over. */
	public final void drawSprite(Graphics g, int a, int x, int y, int dx, int dy, int inset) {
		paint(g, anims[a][animPos[a]], x, y, dx, dy, inset);
		if (++animPos[a] >= anims[a].length) {
			animPos[a] = animLoop[a] ? 0 : anims[a].length - 1;
		}
	}

	public final void setFrame(int a, int pos, boolean loop) {
		animPos[a] = pos;
		animLoop[a] = loop;
	}

	/** Draws s with a Graphics anchor (any of LEFT/HCENTER/RIGHT with TOP/VCENTER/BOTTOM). */
	public final void drawText(Graphics g, String s, int x, int y, int anchor) {
		int w = font.stringWidth(s);
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= font.getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() >> 1;
		}
		g.setFont(font);
		g.setColor(colors[mode]);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawNumber(Graphics g, int n, int x, int y, int anchor) {
		drawText(g, String.valueOf(n), x, y, anchor);
	}

	/**
	 * Draws s wrapped to width w ('|' breaks a line) in the box of w by h centred on (cx, cy),
	 * moved up by scroll pixels when it is taller than the box. A text that fits is centred
	 * vertically. Lines are centred when centre is true. Returns how many pixels are left to
	 * scroll (positive while more is to show).
	 */
	public final int drawWrapped(Graphics g, String s, int cx, int cy, int w, int h, int scroll, boolean centre) {
		if (s != wrapText || w != wrapWidth) {
			wrapLines = wrap(s, w);
			wrapText = s;
			wrapWidth = w;
		}
		int lh = font.getHeight();
		int total = wrapLines.length * lh;
		int top = cy - (h >> 1);
		int y = total > h ? top - scroll : cy - (total >> 1);
		int cx0 = g.getClipX(), cy0 = g.getClipY(), cw0 = g.getClipWidth(), ch0 = g.getClipHeight();
		g.clipRect(cx - (w >> 1), top, w, h);
		for (int i = 0; i < wrapLines.length; i++, y += lh) {
			if (centre) {
				drawText(g, wrapLines[i], cx, y, Graphics.TOP | Graphics.HCENTER);
			} else {
				drawText(g, wrapLines[i], cx - (w >> 1), y, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx0, cy0, cw0, ch0);
		dirty = total - h - scroll > 0;
		return total > h ? total - h - scroll : 0;
	}

	private String[] wrap(String s, int w) {
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		int space = -1;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : '|';
			if (c == '|') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
				space = -1;
			} else if (font.stringWidth(s.substring(start, i + 1)) > w && space > start) {
				lines.addElement(s.substring(start, space));
				start = space + 1;
				space = -1;
			}
			if (c == ' ') {
				space = i;
			}
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	public final void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	public final void setText(String s) {
		lastWidth = font.stringWidth(s);
	}
}
