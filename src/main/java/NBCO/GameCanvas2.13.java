/*
 * Holds the whole game's state in static fields and turns numeric events and screen-phase codes
 * into changes to that state, music calls and UI updates. handleState reacts to a phase code t: 2
 * runs after a selection, 3 paints, 4 tears down and 5 clears per-screen flags. handleEvent takes
 * an event number and up to three arguments; codeA often packs a group id in its high 16 bits and
 * an element id in its low 16 bits. Many events only write fields that later events or handleState
 * read, so the order in which events arrive matters.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable {

    /**
     * One row per side (index 0 or 1), 27 entries each; events 178-181 fill these through
     * fillArray.
     */
    public static final int[][] sideWaysCost = new int[2][27];
    public static final int[][] updateDown = new int[2][27];
	
	/**
	 * Null until assigned; handleEvent reads slots 3 to 20, so it must be set before any event
	 * that uses it.
	 */
	public static int[] statValues = null;
    public static int cellX = -1;
    public static boolean flagD = false;
    public static boolean flagE = false;

    static char[] charsA, charsB, charsC;
	static int depth, queueCount, pendingEvent, lastEvent;
	
	static int[] rowBuffer, pixelBuffer;
	static char[] textBufferF, textBufferG, textBufferH;
	
	static int currentScreen = -1;
	public static GameLauncher screen;
	public static Thread gameThread;
	static Sprite[] elements;
	public static Sprite[] animations = new Sprite[3];
	
	public static int unlockBits;
	public static int stackIndex;
	public static int[] unitFlags;
	public static byte[] dataBuffer;
	public static byte[] saveBuffer;
	public static int cursor;
	public static int count;
	public static boolean needsRedraw;
	/**
	 * The 11 text tiles shown as scrolling pages. textPage indexes this array and wraps modulo 11,
	 * and initLayout counts newlines across all of them.
	 */
	public static short[] spriteIds = new short[] {
	        6400, 6401, 6403, 6404, 6405, 6406,
	        6407, 6408, 6409, 6410, 6402
	    };
	public static int textPage;
	public static int textY;
	public static int textHeight;
	public static int textTotalHeight;
	public static Graphics graphics;
	public static boolean exitRequested;
	public static boolean actionLocked;
	public static String playerName;
	public static int scrollX2;
	
	public static int scrollY2;
	public static int animStep3;
	public static int gridHeight;
	public static int flags2;
	public static int frameTimer2;
	public static boolean hasMessage;

	public static int animFrame5;
	public static int selectedIndex;
	public static int selectedIndex2;
	public static int lastKey;
	public static boolean hasPendingCheat;
	public static boolean forceReload;
	public static boolean dirty2;
	public static int flags;
	public static short mapWidth;
	public static short bottomTextId;
	public static int levelNumber;
	public static int difficulty;
	public static int playerIndex;
	public static int attackerSide;
	public static int playerSide;
	public static int altIndex;
	public static int colorB;
	public static int activePlayer;
	public static int awayColor;
	public static int dirE;
	public static int countL;
	public static int activeSide;
	public static int currentSide;
	/**
	 * Set from playerSide when the class is initialised, before any event writes playerSide; event
	 * 139 flips it between 0 and 1.
	 */
	static int turnSide = playerSide;
	static int panelHeight = 0;
	public static int phase;

	public static byte[][] tileRows;
	public static byte[] unitCountPerSide;
	public static short[] unitTable;
	public static int[] handValues;
	public static Sprite overlaySprite;
	public static int frameTimer;
	public static Sprite panelSprite;

	public static int animFrame3;

	public static int pendingIndex;
	public static int alignOffset;
	public static byte[][][] frameData;
	public static byte[][] tileData;
	public static int mapWidth2;
	public static int mapHeight2;
	public static byte[][] levelData;
	public static int[] bestScores;
	public static byte[] statsRecord;
	public static byte[] bitTable;
	public static boolean attackMode;
	public static byte[][][] actors;
	public static int focusIndex;
	public static byte[] cachedUnit;
	public static int cursorX;
	public static int cursorY;
	public static int hintState;
	public static int turnTimer;
	public static int[][] moveTable;
	public static int currentTile;
	public static int tileCount;
	public static byte[][] textTable;
	public static int activeCellSide;
	public static int activeLevel;


	/**
	 * With t == 2 the input and queue are drained, the action for selectedIndex runs, then
	 * applyBits and updateAnimations(83) follow. t == 3 paints, t == 4 releases texts, menus and
	 * block 3, and t == 5 clears the one-shot flags.
	 */
	private static void handleState(int t) {
		if (t == 2) {
			// The while loop ends only when ringPop lowers queueCount, so it relies on ringPop
			// consuming one entry per call.
			if (selectedIndex <= 6) {
				clearKeys();
				while (queueCount > 0) ringPop();
			}
			switch (selectedIndex) {
			case 0: initSpriteAnims(); break;

			case 1: reset(); initSlots(); setScreen(62); break;

			case 2: loadChunkTable(3);  break;
			case 3:
				if (exitRequested) {
					pushMenu(282);
					exitRequested = false;
				} else {
					// The menu pushed depends on which side owns the active cell: playerSide uses
					// selectedIndex2, awayColor uses lastKey, and any other value uses 1. Both are
					// then reset to 1 and pendingIndex to -1, so the next choice starts fresh.
					pushMenu(activeCellSide == playerSide ? selectedIndex2 : activeCellSide == awayColor ? lastKey : 1);
					selectedIndex2 = 1;
					lastKey = 1;
					pendingIndex = -1;
				}
				break;
			default:
				// hasPendingCheat is set by requestRepaint (events 128 and 163). It is consumed
				// here, and the early return skips applyBits and updateAnimations.
				if (hasPendingCheat) {
                    hasPendingCheat = false;
                    resetToMenu();

                    return;
                }
				break;
			}

			applyBits();

			updateAnimations(83);
			// Only selectedIndex 5 clears flagD. Otherwise flagD stays set and the t == 3 branch
			// keeps drawing the progress bar.
			if (selectedIndex == 5 && flagD) {
				flagD = false;
				return;
			}
		} else if (t == 3) {
			// While flagD is set, only a progress bar is drawn instead of paintAll. Its width is
			// (selectedIndex + 1) * 220 / 6, so selectedIndex 2 gives 110 px at x 10, y 310, 5 px
			// tall. flagE asks for a single black clear of the 240x320 screen first.
			if (flagD) {
					if (flagE) {
					graphics.setColor(0);
					graphics.setClip(0, 0, 240, 320);
					graphics.fillRect(0, 0, 240, 320);
					flagE = false;
					}
					needsRedraw = false;
				graphics.setColor(0x3f45ff);
				graphics.fillRect(0xa, 0x136, ((selectedIndex + 1) * 220) / 6, 0x5);
				return;
			}
			needsRedraw = true;
			paintAll(graphics);
		} else if (t == 5){ 
			hasPendingCheat = false;
			forceReload = false;
			actionLocked = false;
		} else if (t == 4) {
			// Undoes what case 2 loads: block 3 is the one loadChunkTable(3) brings in.
			setTexts(null, null);
			popAll();
			unloadBlock(3);
		}
	}

	/**
	 * Dispatches on e, always returning false. codeB usually selects a value and codeC supplies
	 * it. In several cases 65535 means pick at random, and 65533 or 65532 mean take a stored
	 * statValues entry.
	 */
	private static boolean handleEvent(int e, int codeA, int codeB, int codeC) {
		switch (e) {
		case 8:
			// Only the low 16 bits are compared, so element 1036 matches in any group.
			switch (codeA & '\uffff') {
			case 1036:
				initLayout(codeA);
				break;
			} break;
		case 11:
			switch (codeA & 0xffff) {
			case 1036:
				int oldPage = textPage;
				// scrollY2 counts frames down from 36. Because of short-circuiting, the countdown
				// only runs while key 4352 is up. Key 4352, or the counter reaching 0, advances
				// one page; key 1028 goes back one. Adding 11 keeps the modulo non-negative, so
				// page 0 goes to 10. Any page change restarts the timer and marks the chain.
				if (!isKeyPressed(4352) && --scrollY2 > 0) {
					if (isKeyPressed(1028)) textPage = (textPage - 1 + 11) % 11;
				} else textPage = (textPage + 1) % 11;
				if (textPage != oldPage) {
					scrollY2 = 36;
					markChain(codeA >> 16 & 0xffff, codeA & 0xffff);
				}
				break;
			} break;
		case 17:
			// On screen 136 only codeA 13 is handled, and the break leaves case 17, so the frame
			// ids below are never drawn there.
			if (currentScreen == 136) {
				switch (codeA) {
				case 13: 
					drawSideMenu(codeA);
				} break;
			} switch (codeA) {
			// Two groups of element ids, drawn with style argument 5 or 6.
			case 519:
			case 529:
			case 548:
			case 554:
			case 573:
			case 605:
			case 611:
			drawMenuFrame(codeA, 5);
				break;
			case 535:
			case 560:
			case 579:
			case 592:
			case 617:
			case 633:
				drawMenuFrame(codeA, 6);
				break;
			case 1036:
				drawCursorText();
				break;
			} break;
		case 21:
		case 168:
				// codeB 0 stops all music. While the stack-top state is 1 and music is enabled,
				// track 170 is started only once, until handleState(5) clears actionLocked. codeC
				// 0 selects startTrack, any other value selects play.
				if (codeB == 0) {
					MidiPlayer.stopAll();
					break;
				} else if ((unitFlags[stackIndex] & 0x7fffffff) == 1 && codeB == 170 && MidiPlayer.enabled) {
					if (actionLocked) break;
					actionLocked = true;
				} if (codeC == 0) 
					MidiPlayer.startTrack(codeB);
				else
					MidiPlayer.play(codeB);
			break;
		case 128:
			loadLevel(0x1a, false);
			requestRepaint();
			break;
		case 129:
			attackerSide = 0;
			break;
		case 130:
			// For codeB below 12, one bit of attackerSide is cleared or set. 0xffffffff - (1 <<
			// codeB) is a mask with only that bit off; codeB 3 gives 0xfffffff7.
			if (codeB < 12) {
				if (codeC == 0) {
					attackerSide &= (0xffffffff - (1 << codeB));
					break;
				} else {
					attackerSide |= (1 << codeB);
					break;
				}
			} else if (codeB == 12) {
				countL = codeC;
				break;
			} else if (codeB == 13) {
				mapWidth = (short) codeC;
				break;
			} else if (codeB == 14) {
				bottomTextId = (short) codeC;
				break;
			} else if (codeB == 15) {
				activeSide = (short) codeC;
				break;
			} else if (codeB == 16) {
				mapWidth2 = codeC;
				break;
			} else if (codeB == 17) {
				mapHeight2 = codeC;
				break;
			} else if (codeB == 18) {
				difficulty = (codeC == 65535) ? nextRandom(11) : codeC;
				break;
			} else if (codeB == 19) {
				// The random range comes from handValues, which holds 31 ints per difficulty with
				// slot 3 at offset 3. difficulty (codeB 18) must therefore be set before this.
				playerIndex = (codeC == 65535) ? nextRandom(handValues[(difficulty * 31) + 3]) : codeC;
				break;
			} else if (codeB == 20) {
				playerSide = (codeC == 65535) ? nextRandom(2) : codeC;
				// awayColor is always the other side from playerSide.
				awayColor = 1 - playerSide;
				break;
			} else if (codeB == 21) {
				altIndex = (codeC == 65535) ? nextRandom(2) :
						(codeC == 65533 || codeC == 65532) ? statValues[18] : codeC;
				dirE = 1 - altIndex;
				break;
			} else if (codeB == 22) {
				colorB = (codeC == 65533 || codeC == 65532) ? statValues[19] :
					(codeC == 65535) ? nextRandom(2) : codeC;
				break;
			} else if (codeB == 25) {
				flags = (codeC == 65533 || codeC == 65532) ? statValues[20] :
					(codeC == 65535) ? nextRandom(2) : codeC;
				break;
			} else if (codeB == 26) {
				currentSide = (codeC == 65535) ? nextRandom(2) : codeC;
				break;
			} else if (codeB == 27) {
				// The chained assignment zeroes both sides' counts.
				unitCountPerSide[0] = (byte) (unitCountPerSide[1] = 0);
				break;
			} else if (codeB == 28) {
				unitCountPerSide[0] = 0;
				break;
			} else if (codeB == 29) {
				unitCountPerSide[1] = 0;
				break;
			} else if (codeB == 30) {
				// Appends codeC to the side's row at the current count, then calls initEntity with
				// that same index (count minus 1 after the increment). codeB 30 does this for both
				// sides.
				tileRows[0][unitCountPerSide[0]++] = (byte) codeC;
				initEntity(0, unitCountPerSide[0] - 1);
				tileRows[1][unitCountPerSide[1]++] = (byte) codeC;
				initEntity(1, unitCountPerSide[1] - 1);
				break;
			} else if (codeB == 31) {
				tileRows[0][unitCountPerSide[0]++] = (byte) codeC;
				initEntity(0, unitCountPerSide[0] - 1);
				break;
			} else if (codeB == 32) {
				tileRows[1][unitCountPerSide[1]++] = (byte) codeC;
				initEntity(1, unitCountPerSide[1] - 1);
				break;
			} else if (codeB == 33) activeCellSide = (short) codeC;
			break;
		case 131:
			forceReload = false;
			// With 65533 the current levelNumber is re-entered, and attackerSide is saved and
			// restored around enterLevel.
			int save = attackerSide;
			int level = codeB;
			if (codeB == 65533) level = levelNumber;
			enterLevel(level);
			if (codeB == 65533) attackerSide = save;
			break;
		case 132:			
			// Resolves the level to load. 65535 gives statValues[11] minus nextRandom(4), clamped
			// to at least 1. 65533 prefers statValues[13] unless it is -1. 65534 uses
			// statValues[10], turning 19 into 18, unless statValues[13] is set. 65532 repeats
			// statValues[12], and 65531 loads the next level. useAlt is true only when
			// statValues[13] is used.
			boolean useAlt = false;
			if (codeB == 65535) {
				codeB = statValues[11] - nextRandom(4);
				if (codeB < 1) codeB = 1;
			} else if (codeB == 65533) {
				if (statValues[13] != -1) {
					codeB = statValues[13];
					useAlt = true;
				} else codeB = statValues[11];
			} else if (codeB == 65534) {
				if (statValues[13] == -1) {
					codeB = statValues[10];
					if (codeB == 19) codeB--;
				} else {
					codeB = statValues[13];
					useAlt = true;
				}
			} else if (codeB == 65532) codeB = statValues[12];
			else if (codeB == 65531) {
				codeB = levelNumber + 1;
			}
			
			// Storing the choice here is what lets a later 65532 reload the same level.
			statValues[12] = codeB;
			loadLevel(codeB, useAlt);
			break;
		case 133:
			if (isStageValid() && levelNumber != 0 && 
					(unitFlags[stackIndex] & 0x7fffffff) == 3) {
				statsRecord = nickName();
				saveStatsRecord();				
			}
			break;
		case 134:
			gameThread = null;
			break;
		case 136:
			bindKey(codeB, codeC);
			markAllChains();
			break;
		case 138:
			if (activeSide >= 0) {
				requestStart();
				finishTurn(false);
			}
			break;
		case 139:
			bindKey(4352, -1);
			if (codeB == 1) {
		        int maxRow = -1;
		        // For each team, counts the units whose unitTable record (12 shorts per entry,
		        // field 6) equals 1, and keeps the larger count as maxRow.
		        for (int team = 0, count, unit; team < 2; team++) {
		            for (count = 0, unit = 0; unit < unitCountPerSide[team]; unit++) {
		                if (unitTable[actors[team][unit][1] * 12 + 6] == 1) count++;
		               }
		            if (count > maxRow) maxRow = count;
		          }
		        int h = animations[1].getHeight();
		        panelHeight = 5 + h + 5 + ((h + 2) * (maxRow - 1)) + h + 5;
		        setProperty(codeA, 4, panelHeight);
		        setProperty(codeA, 2, (320 - panelHeight) >> 1);
			} else {
				turnSide = 1 - turnSide;
				markChain(codeA >> 16 & 0xffff, codeA & 0xffff); 
			}
			break;
		case 140:
	    int e2 = 0, d2 = 0, total2 = 0;
        // * 50 * 100 / 100 amounts to 50 points per counted bit. The total also adds all 27
        // bestScores.
        e2 = (bitCount(statValues[14]) * 50 * 100) / 100; 
        d2 = (bitCount2() * 50 * 100) / 100;
        int total = (e2 + d2);
        for (int i = 0; i < 27; i++) total += bestScores[i];
        showText((short) 3853, ""+total);
        showText((short) 3858, ""+e2);
        showText((short) 3861, ""+d2);
        showText((short) 3850, ""+statValues[17]);
        if (statValues[17] > 0) {
        showMessage((short) 3849, (short) statValues[16]);
        } else showText((short) 3849, "                              ");
			break;
		case 141:
			if (bestScores[codeB] > 0) {
				showText((short) 3850, ""+bestScores[codeB]);
			} else showText((short) 3850, "0   ");
			break;
		case 163:
			requestRepaint();
			break;
		case 169:
			pendingIndex = codeB;
			break;
		case 170:
			setFocus((codeA >> 16 & 0xffff) << 16 | (MidiPlayer.enabled ? codeB : codeC));
			break;
		case 171:
			setFocus((codeA >> 16 & 0xffff) << 16 | (statValues[4] == 1 ? codeB : codeC));
			break;
		case 172:
			setFocus((codeA >> 16 & 0xffff) << 16 | (statValues[3] == 1 ? codeB : codeC));
			break;
		case 173:
			if (statValues[5] == 0) {
				setFocus((codeA >> 16 & 0xffff) << 16 | codeB);
			} else if (statValues[5] == 1) {
				setFocus((codeA >> 16 & 0xffff) << 16 | codeC);
			} break;
		case 177:
			setHidden((codeA >> 16 & 0xffff) << 16 | codeB, false);
			break;
		case 178:
			fillArray(sideWaysCost[0], codeB, codeC);
			break;
		case 179:
			fillArray(sideWaysCost[1], codeB, codeC);
			break;
		case 180:
			fillArray(updateDown[0], codeB, codeC);
			break;
		case 181:
			fillArray(updateDown[1], codeB, codeC);
			break;
		case 182:
			// The element is hidden when codeC is below statValues[10]. When statValues[10] is 1,
			// elements 353 and 354 are also always shown.
			setHidden((codeA >> 16 & 0xffff) << 16 | codeB, codeC < statValues[10]);
			if (statValues[10] == 1) {
				setHidden(353, false);
				setHidden(354, false);
			}
			break;
		case 183:
			// Column x is 10 + activeLevel * 31; activeLevel 2 gives 72.
			setProperty(codeA , 1, 0xa + activeLevel * 0x1f);
			switch (codeA) {
			// These labels evaluate to 543, 568, 587, 600, 625 and 641.
			case 539+4:
			case 565+3:
			case 581+6:
			case 597+3:
			case 621+4:
			case 644-3:
				setProperty(codeA, 8, activeLevel);
			}
			break;
		case 184:
			if (statValues[10] <= 1 && statValues[13] == -1) {
				pushMenu(codeB);
			} else pushMenu(codeC);
			break;
		case 185:
			if (statValues[7] == 0 && statValues[10] == 1 && statValues[13] == -1) {
				pushMenu(codeB);
			} else pushMenu(codeC);
			break;
		case 186:
			// Setting slot 17 also zeroes the 27 bestScores. The value is stored after truncation
			// to short, and dirE is recomputed in case altIndex changed.
			if (codeB == 17) for (int i = 0; i < 27; i++) bestScores[i] = 0;
			statValues[codeB] = (short) codeC;
			checkStatSlot(codeB);
			dirE = 1 - altIndex;
			break;
		case 187:
			loadStatsRecord();
			break;
		case 189:
		case 190:
                // Event 189 applies only when altIndex is 0 and 190 only when it is 1. Zeros
                // become 1 so that the menus handleState pushes from these values are never 0.
                if (altIndex == 0 && e == 189 || altIndex == 1 && e == 190) {
                    if (codeB == 0) codeB = 1;
                    if (codeC == 0) codeC = 1;
                    selectedIndex2 = codeB;
                    lastKey = codeC;
                }
                break;
		case 191:
			dirty2 = true;
			break;
		case 192:
			finishTurn(false);
			break;
		case 193:
			if ((unitFlags[stackIndex] & 0x7fffffff) == 3 &&
					!attackMode &&
					hintState == 0 &&
					phase == 0xffff) {
				finishTurn(false);
				loadLevel2(null);
				recordUnitEnd();
			} break;
		case 194:
			setHidden((codeA >> 16 & 0xffff) << 16 | codeB, (unitFlags[stackIndex] & 0x7fffffff) == 3 &&
				!attackMode &&
				hintState == 0 &&
				phase == 0xffff && currentTile == -1);
			break;
		case 195:
			setHidden((codeA >> 16 & 0xffff) << 16 | codeB,
					activeSide >= 0 && currentTile != 43);
			break;
		case 196:
			if (currentSide == playerSide &&
				(unitFlags[stackIndex] & 0x7fffffff) == 3) {
				finishTurn(false);
				chooseMove();
			} break;
		case 197:
			finishTurn(true);
			beginGame();
			break;
		case 198:
			if (isStageValid() && levelNumber != 0 && (unitFlags[stackIndex] & 0x7fffffff) == 3) {
				pushMenu(codeB);
			} else {
				pushMenu(codeC);
			}
			break;
		case 199:
			if (currentSide == playerSide &&
				(unitFlags[stackIndex] & 0x7fffffff) == 10 &&
					canEnter(codeB)) {
				applyMode(codeB);
			} 
			break;
		case 200:
			// Centres the element on the cursor, clamped to the 240x320 screen. For example,
			// cursorX 230 with width 80 gives 190, which is clamped to 160.
			if (cachedUnit != null) {
				focusOnUnit(focusIndex, cachedUnit);
				setScreenOffset(cursorX, cursorY);
				int width = readProperty(codeA, 3);
				int x;
				if ((x = cursorX - width / 2) < 0) x = 0;
				if (x > (240 - width)) x = 240 - width;
				int height = readProperty(codeA, 4);
				int y;
				if ((y = cursorY - height / 2) < 0) y = 0;
				if (y > (320 - height)) y = 320 - height;
				setProperty(codeA, 1, x);
				setProperty(codeA, 2, y);
			}
			break;
		case 201:
			// (statValues[10] - 1) / 3 maps 7 to 2. It indexes the 7-entry barFrames, so
			// statValues[10] from 1 to 21 stays in range.
			activeLevel = (statValues[10] - 1) / 3;
			showMessage((short) 3843, barFrames[activeLevel]);
			showText((short) 3845, ""+bitCount(statValues[14])+" "
					+new String(getTile(3863))+" "
					+"30");
			showText((short) 3847, ""+bitCount2()+" "
					+new String(getTile(3863))+" "
					+"18");
			showText((short) 3841, ""
					+new String(getTile(3864))+statValues[8]+" "
					+new String(getTile(3856))+statValues[9]);
			break;
		case 202:
			activeLevel = (statValues[10] - 1) / 3;
			showMessage((short) 3843, barFrames[activeLevel]);
			setProperty(348, 8, activeLevel);
			break;
		case 203:
			if ((statValues[14] & (1 << codeB)) == 0) {
				setProperty(68, 8, 3);
			} else {
				setProperty(68, 8, 2);
			} break;
		case 204:
			hasMessage = ((statValues[15] & (1 << codeB)) != 0);
			setProperty(172, 8, hasMessage ? 2 : 3);
			break;
		case 205:
			byte[] s = getTile(6400);
			for (int i = 0; i < s.length; i++) {
			// Writes playerName over the first '*' in the array getTile returns, padding with
			// spaces up to 6 characters; longer names are written in full.
			if (s[i] == '*') {
				int h = 0;
				for (; h < playerName.length(); h++) {
					s[i++] = (byte) playerName.charAt(h);
				}
				for (; h < 6; h++) s[i++] = ' ';
				break;
			}}
			break;
		case 206:
			// Chooses frame 0 when the masked bits are below codeC, otherwise frame 1. With codeC
			// 4 the mask is 8, so frame 1 is chosen exactly when bit 3 of unlockBits is set.
			if ((unlockBits & (codeC << 1)) < codeC) 
				setFrame(codeB >> 16 & 0xffff, codeB, 0);
			else setFrame(codeB >> 16 & 0xffff, codeB, 1);
			break;
		case 210:
			setHidden(651, false);
			setProperty(652, 7, 2648);
			break;
		case 211:
			setProperty(77, 8, altIndex == 0 ? 0 : 1);

			setProperty(75, 8, altIndex == 0 ? 845 : 3395);
			setProperty(75, 7, altIndex == 0 ? 845 : 3395);
			setProperty(76, 8, altIndex == 0 ? 5 : 1280);
			setProperty(76, 7, altIndex == 0 ? 5 : 1280);
			break;
		case 212:
			setSlot(codeB, codeC);
			break;
		case 213:
			clearUnusedSlots();
			break;
		}
		return false;
	}
	
	static final short[] barFrames = {
			9985, 9986, 9987, 9988, 9989, 9990, 9991
	    };

	/**
	 * Finds codeB among the first 32 rowBuffer entries and reuses or creates the Sprite in that
	 * slot. If it already shows frame codeC, nothing is done. Otherwise the old data is released,
	 * the chunk reloaded and the frame set, and System.gc is called to reclaim the dropped data.
	 */
	private static void setSlot(int codeB, int codeC) {
		int i = 0;
		for (; i < 32; i++) {
			if (rowBuffer[i] == codeB) break;
		}
		Sprite s;
		if ((s = elements[i]) == null) s = new Sprite();
		else if (s.frame == codeC) return;
		else s.release();
		s.setData(readChunk(rowBuffer[i]), 0);
		s.setFrame(codeC, 0, -1, -1);
		s.frame = codeC;
		s.image = null;
		elements[i] = s;
		System.gc();
	}

	private static void requestRepaint() {
		hasPendingCheat = true;
	}

	private static void fillArray(int[] array, int codeB, int codeC) {
		// 0xffff fills every entry; any other codeB writes one index.
		if (codeB == 0xffff) {
			for (int i = 0; i < array.length; i++) {
				array[i] = codeC;
			}
		} else array[codeB] = codeC;
	}

	private static void drawCursorText() {
		// The clip is inset 3 px at the top and bottom. The text is centred at x 120 and at textY
		// plus half of textHeight, with anchor 3.
		graphics.setClip(0, textY + 3, 240, textHeight - 6);
		Sprite sprite;
		(sprite = animations[1]).frame = 0;
		sprite.drawText(graphics,
		getTile(spriteIds[textPage]), 120,
		textY + (textHeight >> 1), 3);
	}

	private static void initLayout(int code) {
		textY = getTop(code);
		textHeight = readProperty(code, 4);
	    textPage = 0;
	    scrollY2 = 36;
		byte[] text = null;
		// Starts at one line and adds one per newline across all 11 pages, then multiplies by line
		// height. For example, 20 newlines with height 12 and padding 2 gives 21 * 14 = 294.
		textTotalHeight = 1;
		for (int i = 0; i < 11; i++) {
			int b = (text = getTile(spriteIds[i])).length;
			while (--b >= 0) {
				if (text[b] == 10) textTotalHeight++;
			}
		}
		textTotalHeight = textTotalHeight * (animations[0].padding + animations[0].getHeight());
	}
	
}
