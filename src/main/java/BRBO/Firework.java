/*
 * Runs one particle burst. init scatters fifteen particles with random drift around an origin
 * picked by style. update random-walks a colour and records one row per age step. draw renders a
 * short trail of recent ages, with gravity pulling particles down. init must run first, then draw
 * each frame, which calls update itself. finished stays true until init and becomes true again
 * once the trail has faded.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;

public final class Firework {
	int spread;
	int particleCount;
	int length;
	int style;
	int imageIndex;
	boolean finished = true;
	private int originX;
	private int originY;
	private int[] driftX;
	private int[] driftY;
	private int red;
	private int green;
	private int blue;
	private int age;
	/**
	 * One RGB row per age, indexed by age. update fills rows from 1 upward and draw reads them
	 * back.
	 */
	byte[][] colorHistory;
	static int[] palette = new int[]{6031882, 11555, 6199, 986949, 4328514};
	boolean bigDots;
	int fadeLength = 6;

	// Linear blend of two RGB colours, ratio clamped to [0, range]; result is opaque.
	private static int blend(int color1, int color2, int ratio, int range) {
		if (ratio < 0) {
			ratio = 0;
		}

		if (ratio > range) {
			ratio = range;
		}

		int r1 = color1 >> 16 & 255;
		int g1 = color1 >> 8 & 255;
		int b1 = color1 & 255;
		int r2 = color2 >> 16 & 255;
		int g2 = color2 >> 8 & 255;
		int b2 = color2 & 255;
		int r = r1 + (r2 - r1) * ratio / range;
		int b = b1 + (b2 - b1) * ratio / range;
		int g = g1 + (g2 - g1) * ratio / range;
		return -16777216 + (r << 16) + (g << 8) + b;
	}

	public Firework(int style, int image) {
		this.style = style;
		this.imageIndex = image;
	}

	public final void init(int spread, int duration, boolean bigDots) {
		this.spread = spread;
		this.particleCount = 15;
		this.length = duration;
		this.bigDots = bigDots;
		this.driftX = new int[this.particleCount];
		this.driftY = new int[this.particleCount];
		this.colorHistory = new byte[this.length][3];
		this.red = (FireEngine.random.nextInt() & 2147483647) % 129 + 0 + 128;
		this.green = (FireEngine.random.nextInt() & 2147483647) % 129 + 0 + 128;
		this.blue = (FireEngine.random.nextInt() & 2147483647) % 129 + 0 + 128;
		// Style 0..3 picks a quadrant. Styles 1 and 3 shift x by 77 instead of 30, and styles 2
		// and 3 shift y by 42 instead of 10. For example, style 3 gives x in 88..135 and y in
		// 60..92. Any other style keeps the earlier origin.
		switch (this.style) {
			case 0:
				this.originX = 11 + ((FireEngine.random.nextInt() & 2147483647) % 48 + 0) + 30;
				this.originY = 18 + ((FireEngine.random.nextInt() & 2147483647) % 33 + 0) + 10;
				break;
			case 1:
				this.originX = 11 + ((FireEngine.random.nextInt() & 2147483647) % 48 + 0) + 77;
				this.originY = 18 + ((FireEngine.random.nextInt() & 2147483647) % 33 + 0) + 10;
				break;
			case 2:
				this.originX = 11 + ((FireEngine.random.nextInt() & 2147483647) % 48 + 0) + 30;
				this.originY = 18 + ((FireEngine.random.nextInt() & 2147483647) % 33 + 0) + 42;
				break;
			case 3:
				this.originX = 11 + ((FireEngine.random.nextInt() & 2147483647) % 48 + 0) + 77;
				this.originY = 18 + ((FireEngine.random.nextInt() & 2147483647) % 33 + 0) + 42;
		}

		for (int i = 0; i < this.particleCount; ++i) {
			// With spread 20, driftX spans -10..10, and driftY is 0..140 shifted down by 3 and
			// then offset by -2, so -2..15. Spread 0 gives no drift.
			this.driftX[i] = (FireEngine.random.nextInt() & 2147483647) % (spread - 0 + 1) + 0 - (spread >> 1);
			this.driftY[i] = (FireEngine.random.nextInt() & 2147483647) % (spread * 7 - 0 + 1) + 0 >> 3;
			this.driftY[i] -= spread >> 3;
		}

		this.age = 0;
		this.finished = false;
	}

	final void update() {
		if (!this.finished) {
			// Runs (age>>4)+1 steps per call: one step for ages 0..15 and two for 16..31, so the
			// burst speeds up as it ages.
			for (int i = 0; i <= this.age >> 4; ++i) {
				++this.age;
				// Stopping here keeps colorHistory writes in bounds. Once age reaches length, each
				// call still adds one to age, which drives the fade.
				if (this.age >= this.length) {
					break;
				}

				int r;
				// A step of -32..32 that would leave 0..255 is rejected and the old value kept.
				if ((r = (FireEngine.random.nextInt() & 2147483647) % 65 + 0 - 32 + this.red) >= 0 && r < 256) {
					this.red = r;
				}

				int g;
				if ((g = (FireEngine.random.nextInt() & 2147483647) % 65 + 0 - 32 + this.green) >= 0 && g < 256) {
					this.green = g;
				}

				int b;
				if ((b = (FireEngine.random.nextInt() & 2147483647) % 65 + 0 - 32 + this.blue) >= 0 && b < 256) {
					this.blue = b;
				}

				this.colorHistory[this.age][0] = (byte) this.red;
				this.colorHistory[this.age][1] = (byte) this.green;
				this.colorHistory[this.age][2] = (byte) this.blue;
			}

			if (this.age >= this.length + this.fadeLength) {
				this.finished = true;
			}
		}
	}

	final void draw(Graphics g) {
		if (this.length == 0) {
			return;
		}

		// The window is taken before update advances age, and it is clamped to rows that exist.
		int startAge = this.age - this.fadeLength;
		int endAge = this.age;
		if (startAge < 0) {
			startAge = 0;
		}

		if (endAge >= this.length) {
			endAge = this.length - 1;
		}

		this.update();
		if (!this.finished) {
			for (int a = startAge; a <= endAge; ++a) {
				// At a = 16, gravity is 600*256>>12 = 37 pixels down, and a drift of 10 moves
				// 160>>6 = 2 pixels.
				int gravity = 600 * a * a >> 12;
				for (int p = 0; p < this.particleCount; ++p) {
					int x = this.originX + (this.driftX[p] * a >> 6);
					int y = this.originY - ((this.driftY[p] * a >> 6) - gravity);
					// The newest age draws the image as the head, and older ages draw trail dots.
					if (a != endAge) {
						int color = (this.colorHistory[a][0] & 255) << 16;
						color += (this.colorHistory[a][1] & 255) << 8;
						color += this.colorHistory[a][2] & 255;
						// Past half the length the colour is blended toward palette[0] by
						// a/length. For example, length 40 and a = 30 gives 75%.
						if (a > this.length >> 1) {
							g.setColor(blend(color, palette[0], a, this.length));
						} else {
							g.setColor(color);
						}

						if (a <= 10 && !this.bigDots) {
							g.fillRect(x, y, 1, 1);
						} else {
							g.fillRect(x, y, 2, 2);
						}
					} else {
						FireEngine.sprites[1].drawSprite(g, this.imageIndex, x, y, 0, 0, 0);
					}
				}
			}
		}

	}
}
