/*
 * Draws the side panels, portraits, energy bars, animated message box, particle effects, unit list
 * and a help table onto the shared static Graphics, all driven by static game state. Side 0's
 * widgets sit near the bottom of the 240x320 screen and side 1's near the top. A widget is
 * highlighted only when its side is activeSide and displaySide equals currentSide. drawMessage
 * advances messageTimer through an opening transition, a content phase chosen by
 * messageDefs[id][3] and a closing transition, then moves to the next queued event or a new game
 * state. Particles live in a ring of 40 slots with 8.8 fixed-point coordinates; updateParticles
 * moves them and spawns landing effects, and drawParticles renders them.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// This file is one excerpt of the GameCanvas2 class. It holds the drawing code for the side
// panels, portraits, energy bars, message boxes, particle effects, the unit list and a
// two-column text table.
// Members used here but declared in other excerpts:
//   clipFull()
//   clipToMapView()
//   dequeueEvent()
//   setGameState(int)
//   selectUnit(byte[])
//   findUnitAt(int, int, int)
//   isStageValid()
//   sumOffsetX(int)
//   sumOffsetY(int)
//   readProperty(int, int)
//   getText(int)
//   setScreenOffset(int, int)
//   setTopBottomIds(int, int)
//   findSprite(short[], int)
//   drawShadow(ArrowButton, int, int, int)
//   drawSprite(ArrowButton, int, int, int, int)
public final class GameCanvas2 extends Canvas implements Runnable {

	static char[] textChars;
	static char[] lineChars;
	static char[] formatChars;
	static int promptState;
	static char[] scratchChars;
	static int paletteIndex;
	public static GameMidlet midlet;
	public static Graphics graphics;
	public static int frameCount;
	public static int modeDepth;
	public static int[] modeStack;
	public static int modeTimer;
	public static byte[] dataBuffer;
	public static ArrowButton[] fonts = new ArrowButton[3];
	public static int stepCount;
	public static short[] lookupTable;
	public static boolean paused;
	public static int targetX = -1;
	public static int targetY = -1;
	public static int optionFlags;
	public static int auxValue;
	public static int extraValue;
	public static int stateValue;
	public static int playerSide;
	public static int playerColor;
	public static int opponentSide;
	public static int opponentColor;
	public static byte[] unitCounts;
	static int viewedSide = ((NBCO.GameCanvas2) null).playerSide;
	public static int roundNumber;
	// unit type records, 12 entries per type
	public static short[] unitTypeTable;
	public static short[][] sequenceTable;
	public static short[][] messageDefs;
	public static ArrowButton[][] spriteSets;
	public static int areaWidth;
	public static int areaHeight;
	public static ArrowButton messageIcon;
	public static ArrowButton eventIcon;
	public static ArrowButton panelSprite;
	public static ArrowButton slotSprite;
	public static ArrowButton[] portraitSprites;
	public static ArrowButton markerSprite;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static int viewRight;
	public static int viewBottom;
	public static int redrawFlags;
	public static int dirtyFlags;
	public static byte[] selectionData;
	public static boolean swapView;
	public static byte[][][] units;
	public static byte[][][] unitSlots;
	public static int activeSide;
	public static int currentSide;
	public static int pickMode;
	public static int pickedCount;
	public static byte[] listLineCounts;
	public static byte[] selectedUnit;
	public static int screenX;
	public static int screenY;
	public static int cursorX;
	public static int cursorY;
	public static byte[] targetUnit;
	public static int[] energy;
	public static int[] portraitState;
	public static ArrowButton itemSprite;
	public static int queuedMessages;
	public static int messageId;
	public static byte[] messageTitle;
	public static byte[] messageSubtitle;
	public static byte[] messageBody;
	public static int messageTimer;
	public static int messageLength;
	public static int messageHeight;
	public static int messageTop;
	public static boolean skipMessage;
	public static boolean skipAnimation;
	public static int sequenceRow;
	public static int sequenceTime;
	public static byte[][] sideNames;
	public static byte[] portraitOwner;
	public static byte[] portraitFrame;
	public static byte[] portraitTransition;
	public static int displaySide;
	// particle slots: x, y, height, speed x, speed y, speed up, life, sprite, animation, frame, shadow animation, gravity
	public static int[][] particles;
	public static ArrowButton[] effectSprites;
	public static int particleIndex = 0;
	public static int eventSide;
	public static int eventFrame;

	/**
	 * Text ids indexed by eventFrame; drawMessageBody replaces the body with one of these for
	 * definitions whose def[0] is 10754.
	 */
	static final short[] barFrames = {9985, 9986, 9987, 9988, 9989, 9990, 9991};

	/**
	 * Help table rectangle, kept between calls so window 519 redraws with the last bounds computed
	 * for another window.
	 */
	public static int helpX;
	public static int helpY;
	public static int helpWidth;
	public static int helpHeight;

	/**
	 * Draws nothing while paused, or when the current sequence entry picks the other side.
	 */
	private static void drawSideName(int side) {
		if (paused) {
			return;
		}
		int time = sequenceTime;
		if (roundNumber == 65535) {}
		// Each 72 ticks of sequenceTime moves two entries along the row; for example, time 150
		// gives column (150/72)<<1 = 4.
		int column = time / 72 << 1;
		short entry = sequenceTable[sequenceRow][column];
		// With option bit 8 set and the opponent active, the entry's meaning flips, so entry 1
		// rather than entry 0 picks playerSide.
		int shownSide = (optionFlags & 8) != 0 && activeSide == opponentSide ? entry == 1 ? playerSide : opponentSide : entry == 0 ? playerSide : opponentSide;
		if (side != shownSide) {
			return;
		}
		int x;
		int y;
		if (side == 0) {
			x = 4;
			y = 283;
		} else {
			x = 39;
			y = 4;
		}
		// Style is saved and restored so later users of fonts[0] keep theirs; palette is left at
		// 0.
		int oldStyle = fonts[0].style;
		fonts[0].style = 2;
		fonts[0].palette = 0;
		fonts[0].drawText(graphics, sideNames[shownSide], x, y, 20);
		fonts[0].style = oldStyle;
	}

	/**
	 * Remembers owner and frame per side; any change marks the portrait dirty, and a new owner
	 * also restarts its box transition at step 0.
	 */
	private static void drawPortrait(int side) {
		int owner = side == playerSide ? 0 : 1;
		int state = portraitState[side];
		if (owner != portraitOwner[side] || state != portraitFrame[side]) {
			if (owner != portraitOwner[side]) {
				portraitOwner[side] = (byte) owner;
				portraitTransition[side] = 0;
			}
			portraitFrame[side] = (byte) state;
			// Sets bit 5 of the side's byte in both flag words: 32 for side 0, 32<<8 = 8192 for
			// side 1.
			redrawFlags |= dirtyFlags |= 32 << (side << 3);
		}
		ArrowButton sprite = portraitSprites[owner];
		int frame;
		// Highlighted active sides use frame 1 or 3, others frame 0 or 2. The sprite holds one
		// column per side, so frameIndex is frame*2 plus 1 for side 1; frame 3 on side 1 gives 7.
		if (side == activeSide && displaySide == currentSide) {
			frame = state == 3 ? 3 : 1;
		} else {
			frame = state == 0 ? 0 : 2;
		}
		int frameIndex = (frame << 1) + (side == 1 ? 1 : 0);
		int x;
		int y;
		if (side == 0) {
			x = 206;
			y = 276;
		} else {
			x = 2;
			y = 2;
		}
		// Any value other than -1 draws the opening box over a black square instead of the
		// portrait; this method never advances portraitTransition.
		if (portraitTransition[side] != -1) {
			graphics.setColor(0);
			graphics.fillRect(x, y, 32, 32);
			graphics.setColor(-1);
			drawBoxTransition(x, y, 32, 32, portraitTransition[side], 6);
			return;
		}
		sprite.palette = 0;
		sprite.drawFrame(graphics, frameIndex, x, y, 0, 0, 0);
	}

	private static void drawSidePanel(int side) {
		// showList is 1 only for the active side when the mode on top of modeStack, with its high
		// bit masked off, is 10, or is 3 while pickMode is above 1.
		int showList = (modeStack[modeDepth] & 0x7fffffff) != 10 && (pickMode <= 1 || (modeStack[modeDepth] & 0x7fffffff) != 3) || side != activeSide ? 0 : 1;
		int lineHeight = fonts[1].getLineHeight() + 2;
		// In pick mode the list is one line tall; otherwise it has listLineCounts[side] lines.
		byte lines = pickMode > 1 ? (byte) 1 : listLineCounts[side];
		int listHeight = showList != 0 ? lineHeight * lines : 0;
		int x;
		int y;
		// Side 0's list grows upward from y 280, side 1's downward from y 30.
		if (side == 0) {
			x = 0;
			y = 280 - listHeight;
		} else {
			x = 120;
			y = 30;
		}
		if (((modeStack[modeDepth] & 0x7fffffff) == 10 || pickMode > 1 && (modeStack[modeDepth] & 0x7fffffff) == 3) && side == activeSide) {
			int opening;
			// During the first 6 ticks of modeTimer the list slides open: with listHeight 60 and
			// modeTimer 3, shown is 30, and side 0's top moves down 30 so its bottom edge stays
			// fixed.
			if ((opening = modeTimer < 6 ? 1 : 0) != 0) {
				int shown = listHeight * modeTimer / 6;
				if (side == 0) {
					y += listHeight - shown;
				}
				listHeight = shown;
			}
			graphics.setColor(0);
			graphics.fillRect(x, y, 120, listHeight);
			if (opening == 0) {
				// Pick mode draws a label, then one marker per picked unit, 7 pixels apart from 50
				// pixels right of the label start.
				if (pickMode > 1 && (modeStack[modeDepth] & 0x7fffffff) == 3) {
					int textX = side == 0 ? 1 : 121;
					int textY = side == 0 ? 269 : 32;
					fonts[0].palette = 0;
					fonts[0].drawString(graphics, getText(2817), textX, textY, 20);
					for (int i = 0; i < pickedCount; i++) {
						effectSprites[4].drawFrame(graphics, 0, textX + 50 + i * 7, textY + 2, 0, 0, 20);
					}
				} else {
					int lineY = y;
					// A unit gets a line only when field 6 of its type record is 1 and unit[5] is
					// positive; the selected unit uses palette 1, the others palette 2.
					for (int i = 0; i < unitCounts[side]; i++) {
						byte[] unit = units[side][i];
						if (unitTypeTable[unit[1] * 12 + 6] == 1 && unit[5] > 0) {
							int textPalette = selectedUnit == unit ? 1 : 2;
							fonts[1].palette = textPalette;
							fonts[1].drawString(graphics, getText(unitTypeTable[unit[1] * 12 + 1]), x + 1, lineY, 20);
							lineY += lineHeight;
						}
					}
				}
			}
		}
		// The frame takes the side's colour only when that side is active and highlighted,
		// otherwise palette 2. Its y follows listHeight, so the frame moves with the list as it
		// opens.
		int palette = 2;
		if (activeSide == side && displaySide == currentSide) {
			palette = side == playerSide ? playerColor : opponentColor;
		}
		panelSprite.palette = palette;
		if (side == 0) {
			panelSprite.drawFrame(graphics, 9, 0, 310 - listHeight - 1, 0, 0, 0);
		} else {
			panelSprite.drawFrame(graphics, 4, 0, listHeight, 0, 0, 0);
		}
	}

	// Opens a box in three stages: a vertical line, a horizontal line, then a growing fill.
	private static void drawBoxTransition(int x, int y, int width, int height, int step, int total) {
		// total is split into quarter, half and remainder: total 12 gives 3, 6 and 3 steps; total
		// 6 gives 1, 3 and 2.
		int growSteps = total >> 2;
		int widenSteps = total >> 1;
		int fillSteps = total - growSteps - widenSteps;
		int centerX = x + (width >> 1);
		int centerY = y + (height >> 1);
		if (step < growSteps) {
			// The vertical line grows to at most half the box height, centred on centerY.
			int length = step * (height >> 1) / growSteps;
			graphics.drawLine(centerX, centerY - (length >> 1), centerX, centerY + (length >> 1));
			return;
		}
		if (step < growSteps + widenSteps) {
			int length = (step - growSteps) * width / widenSteps;
			graphics.drawLine(centerX - (length >> 1), centerY, centerX + (length >> 1), centerY);
			return;
		}
		// drawMessage's closing phase passes steps from 12 down to 1, so the same stages replay in
		// reverse: fill, then horizontal line, then vertical line.
		int length = (step - (growSteps + widenSteps)) * height / fillSteps;
		graphics.fillRect(x, centerY - (length >> 1), width, length);
	}

	private static void drawMessage() {
		// Nothing happens while messageId is -1. Clipping to the map view applies only when the
		// box starts above viewBottom, and clipFull restores it at the end under the same test.
		if (messageId != -1) {
			if (messageTop < viewBottom) {
				clipToMapView();
			}
			// With messageLength L, ticks 0-11 open the box, ticks 12 to L-13 show the content and
			// ticks L-12 to L-1 close it.
			if (messageTimer < 12) {
				graphics.setColor(0);
				drawBoxTransition(0, messageTop, 240, messageHeight, messageTimer, 12);
			} else if (messageTimer < messageLength - 12) {
				graphics.setColor(0);
				graphics.fillRect(0, messageTop, 240, messageHeight);
				graphics.setColor(6513507);
				graphics.drawLine(0, messageTop + 2, 240, messageTop + 2);
				graphics.drawLine(0, messageTop + messageHeight - 2 - 1, 240, messageTop + messageHeight - 2 - 1);
				short[] def;
				// def[3] picks the layout; types 0 to 3 share drawMessageBody with different
				// sprites, 5 and 6 share the side banner.
				switch ((def = messageDefs[messageId])[3]) {
					case 0:
						drawMessageBody(def, messageIcon);
						break;
					case 1:
						drawMessageBody(def, null);
						break;
					case 2:
						drawMessageBody(def, itemSprite);
						break;
					case 3:
						drawMessageBody(def, eventIcon);
						break;
					case 4:
						drawPromptMessage();
						break;
					case 5:
					case 6:
						drawSideMessage(def);
						break;
					case 7:
						drawTitledMessage();
						break;
					case 8:
						if (promptState == 65535) {
							setTopBottomIds(-1, -1);
						}
						drawResultMessage();
						break;
					default:
						break;
				}
			} else if (queuedMessages > 0) {
				// When more messages are queued, the close animation is skipped by jumping the
				// timer to the end.
				messageTimer = messageLength;
			} else {
				graphics.setColor(0);
				drawBoxTransition(0, messageTop, 240, messageHeight, messageLength - messageTimer, 12);
				if (messageTop < viewBottom) {
					// Closing over the map marks every region for redraw so the map under the
					// shrinking box is repainted.
					dirtyFlags = 65535;
					redrawFlags = 65535;
				}
			}
			int closeStart = messageLength - 12;
			// Message 36 holds its content phase: the timer moves only while opening or closing,
			// so only skipMessage can end it.
			if (!paused && (messageId != 36 || messageTimer < 12 || messageTimer >= closeStart)) {
				messageTimer++;
			}
			// skipMessage jumps to the start of the close, but never cuts the opening short.
			if (skipMessage && messageTimer >= 12 && messageTimer < closeStart) {
				messageTimer = messageLength - 12;
			}
			if (messageTimer >= messageLength) {
				short[] def;
				// Banner types 5 and 6 call reset on the sprite findSprite returns for this
				// definition and the side's colour.
				if ((def = messageDefs[messageId])[3] == 5 || def[3] == 6) {
					findSprite(def, (def[3] == 5 ? activeSide : eventSide) == playerSide ? playerColor : opponentColor).reset();
				}
				if (queuedMessages > 0) {
					// The next event is dequeued and drawn in the same frame, so there is no blank
					// frame between messages.
					dequeueEvent();
					drawMessage();
				} else {
					messageId = -1;
					// The game then goes to state 5 while roundNumber is 1 or less, else state 0,
					// and any unit of currentSide under the cursor is reselected with targetUnit
					// cleared.
					setGameState(roundNumber <= 1 ? 5 : 0);
					byte[] unit;
					if ((unit = findUnitAt(currentSide, cursorX, cursorY)) != null) {
						targetUnit = null;
						selectUnit(unit);
					}
					if (messageTop < viewBottom) {
						dirtyFlags = 65535;
						redrawFlags = 65535;
					}
				}
			}
			if (messageTop < viewBottom) {
				clipFull();
			}
		}
	}

	/**
	 * Lays out title, an optional fixed banner, subtitle, sprite and body from top to bottom,
	 * adding 21 to offset per text row. With a sprite, the content phase first plays animation 0
	 * once, one frame per tick, before any text; skipAnimation moves messageTimer past it.
	 */
	private static void drawMessageBody(short[] def, ArrowButton sprite) {
		if (skipAnimation) {
			messageTimer = 12 + (sprite != null ? sprite.getFrameCount(0) : 0);
			skipAnimation = false;
		}
		if (sprite != null && messageTimer < 12 + sprite.getFrameCount(0)) {
			int offset = 2;
			if (messageTitle != null) {
				offset += 21;
			}
			if (messageSubtitle != null) {
				offset += 21;
			}
			sprite.drawAnimFrame(graphics, 0, messageTimer - 12, 120, messageTop + offset + 32, 0, 0, 0);
			return;
		}
		int offset = 2;
		if (messageTitle != null) {
			// Definitions with def[0] 10754 draw the title in palette 3 and a fonts[2] body whose
			// text is replaced from barFrames[eventFrame] on every draw.
			int titlePalette = def[0] == 10754 ? 3 : 0;
			fonts[1].palette = titlePalette;
			fonts[1].drawText(graphics, messageTitle, 2, messageTop + 2 + 10, 6);
			offset += 21;
		}
		if (def[3] == 1) {
			offset += 21;
			fonts[2].palette = playerSide == playerSide ? playerColor : opponentColor;
			fonts[2].drawString(graphics, getText(10758), 120, messageTop + offset, 3);
			offset += messageHeight >> 2;
		}
		if (messageSubtitle != null) {
			if (def[3] == 5) {
				offset += messageHeight >> 2;
			}
			fonts[1].palette = 3;
			fonts[1].drawText(graphics, messageSubtitle, 120, messageTop + offset + 10, 3);
			offset += 21;
		}
		if (sprite != null) {
			int anim = 1;
			// Animation 1 loops on the global frameCount.
			int frame = frameCount % sprite.getFrameCount(1);
			int x = 120;
			int y = messageTop + offset + 32;
			// The item sprite shows animation eventFrame at frame 0 on a 31x50 card, shifted 15
			// left and 25 up, with colours chosen by whether playerColor is 0.
			if (sprite == itemSprite) {
				anim = eventFrame;
				frame = 0;
				x -= 15;
				y -= 25;
				graphics.setColor(playerColor == 0 ? 80 : 5242880);
				graphics.fillRect(105, y, 31, 50);
				graphics.setColor(playerColor == 0 ? 3162320 : 13647920);
				graphics.drawLine(105, y, 105, y + 50 - 1);
				graphics.drawLine(135, y, 135, y + 50 - 1);
			}
			sprite.drawAnimFrame(graphics, anim, frame, x, y, 0, 0, 0);
			// The sprite block takes 65 pixels before the body.
			offset += 65;
		} else if (def[3] == 5) {
			offset += messageHeight >> 3;
		}
		if (messageBody != null) {
			ArrowButton font = fonts[0];
			int bodyPalette = 0;
			if (def[0] == 10754) {
				font = fonts[2];
				bodyPalette = playerColor;
				messageBody = getText(barFrames[eventFrame]);
			}
			font.palette = bodyPalette;
			font.drawText(graphics, messageBody, 120, messageTop + offset + 18, 3);
		}
	}

	/**
	 * Fixed header, optional title and subtitle, a fixed line after 9 extra pixels, then the body
	 * anchored from its top.
	 */
	private static void drawPromptMessage() {
		int offset = 2;
		fonts[1].palette = 0;
		fonts[1].drawText(graphics, getText(9487), 2, messageTop + 2 + 10, 6);
		offset += 21;
		fonts[1].palette = 0;
		// The title's y is fixed, but it equals messageTop + offset + 10 here since offset is 23.
		if (messageTitle != null) {
			fonts[1].palette = 3;
			fonts[1].drawText(graphics, messageTitle, 120, messageTop + 23 + 10, 3);
			offset += 21;
		}
		if (messageSubtitle != null) {
			fonts[0].palette = 0;
			fonts[0].drawText(graphics, messageSubtitle, 120, messageTop + offset + 10, 3);
			offset += 21;
		}
		offset += 9;
		// This line keeps fonts[1]'s last palette: 3 when a title was drawn, else 0.
		fonts[1].drawText(graphics, getText(9489), 120, messageTop + offset + 10, 3);
		offset += 21;
		if (messageBody != null) {
			fonts[0].palette = 0;
			fonts[0].drawText(graphics, messageBody, 120, messageTop + offset, 17);
		}
	}

	private static void drawTitledMessage() {
		if (messageTitle != null) {
			fonts[1].palette = 0;
			fonts[1].drawText(graphics, messageTitle, 2, messageTop + 2 + 10, 6);
		}
		if (messageBody != null) {
			fonts[0].palette = 0;
			// The body sits a fixed 90 pixels below messageTop whatever messageHeight is.
			fonts[0].drawText(graphics, messageBody, 120, messageTop + 90, 3);
		}
	}

	private static void drawSideMessage(short[] def) {
		// Type 5 uses playerSide's colour; type 6 uses eventSide's colour and also uses that
		// colour as the animation index. The animation advances one frame per content tick.
		int palette = (def[3] == 5 ? playerSide : eventSide) == playerSide ? playerColor : opponentColor;
		int anim = def[3] == 6 ? eventSide == playerSide ? playerColor : opponentColor : 0;
		findSprite(def, palette).drawAnimFrame(graphics, anim, messageTimer - 12, 0, messageTop + 2 + 1, 0, 0, 0);
		int textId = -1;
		switch (def[3]) {
			case 5:
				textId = 12034;
				break;
			case 6:
				// Type 6 text depends on whether eventSide is the player and on option bit 8.
				if ((optionFlags & 8) != 0) {
					textId = eventSide == playerSide ? 1027 : 1028;
					break;
				}
				textId = eventSide == playerSide ? 1029 : 1026;
				break;
			default:
				break;
		}
		fonts[2].palette = palette;
		fonts[2].drawString(graphics, getText(textId), 120, messageTop + 31, 3);
	}

	private static void drawResultMessage() {
		// Drawn at fixed screen positions, not relative to messageTop.
		fonts[2].palette = activeSide == playerSide ? playerColor : opponentColor;
		fonts[2].drawString(graphics, messageSubtitle, 120, 115, 3);
		fonts[1].palette = 0;
		fonts[1].drawText(graphics, messageBody, 120, 205, 3);
		// blinking prompt
		if ((frameCount & 2) < 1 && promptState == 65535) {
			// Bit 1 of frameCount is clear on frames 0, 1, 4, 5 and so on, so the prompt shows two
			// frames out of every four.
			fonts[0].drawString(graphics, getText(11777), 120, 300, 3);
		}
	}

	/**
	 * Six 5x5 squares 6 pixels apart, lit ones first; the side's colour pair is used only when it
	 * is active and highlighted, otherwise a fixed pair.
	 */
	private static void drawEnergyBar(int side) {
		int value = energy[side];
		int onColor;
		int offColor;
		if (side == activeSide && displaySide == currentSide) {
			if ((side == playerSide ? playerColor : opponentColor) == 0) {
				onColor = 44270;
				offColor = 18281;
			} else {
				onColor = 16725504;
				offColor = 6890496;
			}
		} else {
			onColor = 11316396;
			offColor = 6908265;
		}
		int x;
		int y;
		if (side == 0) {
			x = 204;
			y = 268;
		} else {
			x = 1;
			y = 37;
		}
		int filled = 6 * value / 6;
		// A full bar on the active side blinks: frames where frameCount % 6 is 4 or 5 show every
		// square unlit.
		if (side == activeSide && filled == 6 && frameCount % 6 > 3) {
			filled = 0;
		}
		graphics.setColor(onColor);
		for (int i = 0; i < filled; i++) {
			graphics.fillRect(x, y, 5, 5);
			x += 6;
		}
		graphics.setColor(offColor);
		for (int i = filled; i < 6; i++) {
			graphics.fillRect(x, y, 5, 5);
			x += 6;
		}
	}

	private static void clearParticles() {
		// Life -1 frees a slot; update and draw skip any slot with negative life.
		for (int i = 0; i < 40; i++) {
			particles[i][6] = -1;
		}
	}

	/**
	 * Overwrites the next ring slot whether or not it is alive, replacing the particle written 40
	 * spawns earlier. The index moves before writing, so the first spawn lands in slot 1. The
	 * frame counter starts at 0 and shadowAnim -1 means no shadow.
	 */
	private static void addParticle(int x, int y, int height, int speedX, int speedY, int speedUp, int life, int spriteIndex, int anim, int shadowAnim, int gravity) {
		particleIndex++;
		if (particleIndex >= 40) {
			particleIndex = 0;
		}
		int[] particle;
		(particle = particles[particleIndex])[0] = x;
		particle[1] = y;
		particle[2] = height;
		particle[3] = speedX;
		particle[4] = speedY;
		particle[5] = speedUp;
		particle[6] = life;
		particle[7] = spriteIndex;
		particle[8] = anim;
		particle[9] = 0;
		particle[10] = shadowAnim;
		particle[11] = gravity;
	}

	private static void updateParticles() {
		for (int i = 0; i < 40; i++) {
			int[] particle;
			if ((particle = particles[i])[6] >= 0) {
				// Each live particle moves by its speeds, then its upward speed drops by its
				// gravity, so height follows an arc.
				particle[0] += particles[i][3];
				particle[1] += particles[i][4];
				particle[2] += particles[i][5];
				// Height below 256 (under 1 in 8.8) kills the particle and spawns a 3-tick landing
				// effect at the same spot with sprite 4, animation 2, height 256 and no shadow.
				// That slot may not yet have been reached in this loop, and then it is updated
				// this same frame.
				if (particle[2] >> 8 <= 0) {
					particle[6] = -1;
					addParticle(particle[0], particle[1], 256, 0, 0, 0, 3, 4, 2, -1, 0);
				}
				particle[5] -= particle[11];
				particle[6]--;
			}
		}
	}

	private static void drawParticles() {
		for (int i = 0; i < 40; i++) {
			int[] particle;
			if ((particle = particles[i])[6] >= 0) {
				// setScreenOffset turns the ground position into screenX and screenY; the shadow
				// stays on the ground while the sprite is raised by the height.
				setScreenOffset(particle[0] >> 8, particle[1] >> 8);
				if (particle[10] != -1) {
					drawShadow(effectSprites[particle[7]], particle[10], screenX, screenY);
				}
				// The frame counter advances once per draw and wraps by the animation's frame
				// count.
				drawSprite(effectSprites[particle[7]], particle[8], particle[9]++ % effectSprites[particle[7]].getFrameCount(particle[8]), screenX, screenY - (particle[2] >> 8));
			}
		}
	}

	private static void drawUnitList(int window) {
		clipToMapView();
		int left = sumOffsetX(window);
		int top = sumOffsetY(window);
		int width = readProperty(window, 3);
		fonts[1].palette = 0;
		int side = viewedSide;
		// ownSide is the active side under option bit 8, else the player side, flipped when
		// swapView is set and nothing is selected.
		int ownSide = (optionFlags & 8) != 0 ? activeSide : playerSide;
		if (swapView && selectionData == null) {
			ownSide = 1 - ownSide;
		}
		fonts[1].drawString(graphics, getText(side == ownSide ? 4866 : 4864), left + (width >> 1), top + 5, 17);
		int lineHeight = fonts[1].getLineHeight();
		int x = left + 5;
		int y = top + 5 + lineHeight + 5;
		int allEmpty = 0;
		for (int i = 0; i < unitCounts[side]; i++) {
			byte[] unit = units[side][i];
			if (unitTypeTable[unit[1] * 12 + 6] == 1) {
				fonts[1].drawString(graphics, getText(unitTypeTable[unit[1] * 12 + 0]), x, y, 20);
				short slotCount = unitTypeTable[unit[1] * 12 + 3];
				// Slots are right-aligned, 7 pixels each: 3 slots in a width of 100 start at left
				// + 100 - 5 - 21 = left + 74.
				int slotX = left + width - 5 - slotCount * 7;
				int slotY = y;
				// the other side's slots are only shown as all empty or all full
				if (side == 1 - ownSide) {
					int s;
					for (s = 0; s < slotCount && unitSlots[side][unit[0]][s] == 0; s++) {}
					allEmpty = s == slotCount ? 1 : 0;
				}
				for (int s = 0; s < slotCount; s++) {
					byte slot = unitSlots[side][unit[0]][s];
					int frame;
					if (side == ownSide) {
						frame = slot > 0 ? 1 : 0;
					} else {
						frame = allEmpty != 0 ? 0 : 1;
					}
					// The side's colour is the animation index; frame 1 marks a filled slot.
					slotSprite.drawAnimFrame(graphics, side == playerSide ? playerColor : opponentColor, frame, slotX, slotY, 0, 0, 0);
					slotX += 7;
				}
				y += lineHeight + 2;
			}
		}
	}

	/**
	 * Window 519 reuses the stored bounds and draws nothing when isStageValid returns true; any
	 * other window refreshes the bounds from its properties. Rows are spaced 109/rows apart: 18
	 * pixels for 6 rows, 21 for 5; any rows value other than 6 gives five rows.
	 */
	private static void drawHelpTable(int window, int rows) {
		graphics.setClip(0, 0, 240, 320);
		if (window != 519) {
			helpX = sumOffsetX(window);
			helpY = sumOffsetY(window);
			helpWidth = readProperty(window, 3);
			helpHeight = readProperty(window, 4);
		} else if (isStageValid()) {
			return;
		}
		ArrowButton titleFont;
		(titleFont = fonts[1]).palette = 0;
		int titleX = helpX + (helpWidth >> 1);
		// Centres the title in the top fifth of the window: height 200 and metrics[0] 10 give (40
		// - 11) / 2 = 14 below helpY.
		int titleY = helpY + (helpHeight * 20 / 100 - titleFont.metrics[0] - 1) / 2;
		titleFont.drawString(graphics, getText(6675), titleX, titleY, 1);
		ArrowButton font;
		(font = fonts[0]).palette = 0;
		int x = helpX + 6;
		// The first row starts 54 above the window's middle, nudged to centre the font in a
		// 21-pixel row.
		int y = helpY + (helpHeight >> 1) - 54 + (21 - font.metrics[0] - 1) / 2;
		int rowHeight = 109 / rows;
		font.drawString(graphics, getText(6656), x, y, 4);
		font.drawString(graphics, getText(6657), x + 130, y, 8);
		y += rowHeight;
		font.drawString(graphics, getText(6658), x, y, 4);
		font.drawString(graphics, getText(6659), x + 130, y, 8);
		y += rowHeight;
		font.drawString(graphics, getText(6660), x, y, 4);
		font.drawString(graphics, getText(6661), x + 130, y, 8);
		y += rowHeight;
		font.drawString(graphics, getText(6662), x, y, 4);
		font.drawString(graphics, getText(6663), x + 130, y, 8);
		y += rowHeight;
		font.drawString(graphics, getText(6664), x, y, 4);
		font.drawString(graphics, getText(6665), x + 130, y, 8);
		if (rows == 6) {
			y += rowHeight;
			font.drawString(graphics, getText(6666), x, y, 4);
			font.drawString(graphics, getText(6667), x + 130, y, 8);
		}
	}

	private static boolean isOpponentDefeatedAt(int side, int x, int y) {
		byte[] unit;
		// True only when the other side has a unit at (x, y) whose unit[5] is zero or less; an
		// empty cell gives false.
		if ((unit = findUnitAt(1 - side, x, y)) != null) {
			if (unit[5] <= 0) {
				return true;
			}
			return false;
		}
		return false;
	}
}
