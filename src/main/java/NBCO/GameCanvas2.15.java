/*
 * Runs the targeting, damage and result-screen logic of a two-sided grid battle, all through
 * static state shared by the whole canvas. Each target finder (adjacent cells, a column sweep, a
 * short two-column sweep, a spiral around the aim point) resolves a cell to an opposing unit
 * record through selectTarget, and calls markPending when the unit's type has table slot 6 set to
 * 1. attackShip applies a hit to a unit's per-cell maps. Shots queued in fleet are animated by
 * updateAnimation, and finishRedraw writes their outcome into the opponent's cell grid.
 * handleState2 steps the end-of-game screen, while handleMode and advanceTurn pick the acting
 * ship.
 */
package NBCO;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas2 extends Canvas implements Runnable {
   static char[] charBuffer;
   static char[] lineBuffer;
   static char[] wordBuffer;
   static char[] textBuffer;
   static char[] hintBuffer;
   static int queuedState = -1;
   public static int viewOffset;
   public static int tickCount;
   public static int menuIndex;
   public static int stateTicks;
   public static int stageIndex;
   public static byte[] saveBuffer;
   public static int menuCursor;
   public static int itemCount;
   public static short[] unitStats;
   public static byte currentLevel;
   public static boolean exitRequested;
   public static boolean dirty;
   public static int scrollX;
   public static int scrollY;
   public static boolean hasMessage;
   public static int[] statValues = null;
   public static boolean dirty2;
   public static int flags;
   public static short lastAction2;
   public static int difficulty;
   public static int playerSide;
   public static int secondaryIndex;
   public static int modeIndex;
   public static int activePlayer;
   public static int lastKey;
   public static byte[][] tileRows;
   public static byte[] unitCountPerSide;
   /**
    * Static initializers run in textual order and playerSide still holds its default 0 here, so
    * this starts at 0 and does not follow later changes to playerSide.
    */
   static int startSide = playerSide;
   public static int phase;
   public static int[] actionCounts;
   public static short[] unitTable;
   public static short[][] attackTable;
   public static int[] rowLengths;
   public static int activeCount;
   public static int animTick;
   public static Sprite attackHint;
   public static int boardWidth;
   public static int animFrame;
   public static int maxRound;
   public static int frameTimer;
   public static int roundCount;
   public static Sprite[] bulletSprites;
   public static Sprite[] unitList;
   public static Sprite bossSprite;
   public static Sprite[] attackIcons;
   public static Sprite cursorSprite;
   public static final int[][] colorPairs = {{153, 154}, {155, 156}};
   public static int viewedMask;
   public static int visitedMask;
   public static int shakeX;
   public static int shakeY;
   public static byte[][][] shipLayouts;
   public static byte[][][] entityList;
   public static byte[][] cellStates2;
   public static int mapWidth2;
   public static int mapHeight2;
   public static int[] cardTotals = new int[2];
   public static int[] cardLengths;
   public static byte[] lastShip;
   public static int achievementBits;
   public static int moveCount2;
   public static int moveCount;
   public static int[] bestScores;
   public static int[] counterB;
   public static byte[] scratchBytes;
   public static byte[][][] entityTiles;
   public static byte[][][] cellMaps;
   public static byte[][][] cellFlags;
   public static boolean needsRedraw2;
   public static int resultStep;
   public static int activePlayer2;
   public static int viewSide;
   public static int selectedSide;
   public static int skipCounter;
   public static byte[] cardOffsets;
   public static byte[] cachedUnit;
   public static int actionType;
   public static int cursorX;
   public static int cursorY;
   public static int cursorY2;
   public static int[] moveYs;
   public static int[] hpValues;
   public static int animPhase;
   /**
    * Shot entries queued by addFleetEntry: [1] kind in the low two bits plus bit 4 once applied to
    * the grid, [2] and [3] the tile, [4] a frame counter that starts negative, [5] set to -6 by
    * setPlayerTurn.
    */
   public static byte[][] fleet;
   public static int fleetSize;
   public static int strikeSide;
   public static boolean hasUnitList;
   public static boolean hasUnreadyShip;
   public static int[][] actors;
   public static int actorCount;
   public static int actorIndex;
   public static int bannerCount;
   public static int aimX = -1;
   public static int aimY = -1;
   public static int pendingFlags;
   public static int animIndex;
   public static byte[][] textLines;
   public static int highlightTimer;
   /**
    * Starting direction for the spiral in scanForShip, as an index into dirX and dirY.
    */
   public static int rotation;
   /**
    * Holds one rotating start direction per slot, so findAlternateShip resumes probing neighbours
    * where the previous call for the same slot gave up.
    */
   public static int[] searchDirs;
   public static boolean abortRequested;
   public static int winnerSide;
   public static int activeLevel;
   /**
    * Index 0 steps +x, 1 steps -y, 2 steps -x and 3 steps +y, so incrementing an index mod 4 turns
    * through the four directions in a fixed order.
    */
   static final byte[] dirX = {1, 0, -1, 0};
   static final byte[] dirY = {0, -1, 0, 1};
   // pairs of (minimum score, rank text id)
   static final short[] scoreThresholds = {0, 10240, 100, 10241, 200, 10242, 300, 10243, 400, 10244, 500, 10245, 600, 10246, 700,
           10247};
   /**
    * Indexed by activeLevel in handleState2, which is (statValues[10] - 1) / 3 and must stay
    * within 0..6.
    */
   static final short[] barFrames = {9985, 9986, 9987, 9988, 9989, 9990, 9991};
   static long lastTime;

   /**
    * Probes left, right, up and down, plus the cell itself when actionType is 1, and returns the
    * first non-null result in that order. Every probe still calls selectTarget even after an
    * earlier one has found a unit.
    */
   private static byte[] findAdjacentShip(int x, int y) {
      byte[] ship = selectTarget(x - 1, y);
      byte[] ship2 = selectTarget(x + 1, y);
      if (ship == null) {
         ship = ship2;
      }

      ship2 = selectTarget(x, y - 1);
      if (ship == null) {
         ship = ship2;
      }

      ship2 = selectTarget(x, y + 1);
      if (ship == null) {
         ship = ship2;
      }

      if (actionType == 1) {
         ship2 = selectTarget(x, y);
         if (ship == null) {
            ship = ship2;
         }
      }

      return ship;
   }

   /**
    * Sweeps column x from the bottom row when activePlayer2 is 0 and from the top row otherwise,
    * toward the far edge, stopping at the first cell that yields a target or at a blocking unit.
    */
   private static byte[] findShipInColumn(int x) {
      byte[] ship = null;
      int start;
      int end;
      int step;
      if (activePlayer2 == 0) {
         start = mapHeight2 - 1;
         end = -1;
         step = -1;
      } else {
         start = 0;
         end = mapHeight2;
         step = 1;
      }

      int targetY = -1;
      int y = start;

      while (y != end && ship == null) {
         byte[] targetUnit = findUnitAt(1 - activePlayer2, x, y);
         // An opposing unit whose type has table slot 7 other than 1 ends the sweep, so cells
         // beyond it are never reached.
         if (targetUnit != null && unitTable[targetUnit[1] * 12 + 7] != 1) {
            break;
         }

         // Reads the acting side's view of the grid, laid out row-major with mapWidth2 cells per
         // row.
         int cellValue = cellStates2[activePlayer2][y * mapWidth2 + x];
         if (cellValue == -1) {
            ship = selectTarget(x, y);
            if (ship != null) {
               targetY = y;
            }
         } else {
            // A cell with value 1 whose unit record still has live cells also ends the sweep.
            // Other values keep going.
            if (cellValue == 1 && targetUnit[5] > 0) {
               break;
            }
            ship = null;
         }

         y += step;
      }

      if (ship != null) {
         if (unitTable[ship[1] * 12 + 6] == 1) {
            markPending(14);
         }

         // The hit row is passed on through cursorY2 and moveYs[0] only when a target was found,
         // so a miss leaves both unchanged.
         cursorY2 = targetY;
         moveYs[0] = targetY;
      }

      return ship;
   }

   /**
    * Repeats a four-row sweep for column x and then column x + 1, and keeps the first column's
    * target when it has one. Example: side 0 with y = 5 gives end 4 and start 8, so rows 8, 7, 6
    * and 5 are checked, with start clamped to the grid edge.
    */
   private static byte[] findShipInRow(int x, int y) {
      byte[] result = null;

      // scans up to four rows in this column and the next one
      for (int offset = 0; offset < 2; ++offset) {
         byte[] ship = null;
         int end;
         int step;
         int start;
         if (activePlayer2 == 0) {
            step = -1;
            end = y - 1;
            start = end + 4;
            if (start > mapHeight2 - 1) {
               start = mapHeight2 - 1;
            }
         } else {
            step = 1;
            end = y + 1;
            start = end - 4;
            if (start < 0) {
               start = 0;
            }
         }

         for (int row = start; row != end && ship == null; row += step) {
            byte[] targetUnit = findUnitAt(1 - activePlayer2, x, row);
            // Unlike the column sweep, a blocking unit here only skips its cell instead of ending
            // the search.
            if (targetUnit == null || unitTable[targetUnit[1] * 12 + 7] == 1) {
               int cellValue = cellStates2[activePlayer2][row * mapWidth2 + x];
               if (cellValue == -1) {
                  ship = selectTarget(x, row);
               } else if (cellValue != 1 || targetUnit[5] <= 0) {
                  ship = null;
               }
            }
         }

         if (result == null) {
            result = ship;
         }

         ++x;
      }

      if (result != null && unitTable[result[1] * 12 + 6] == 1) {
         markPending(13);
      }

      return result;
   }

   /**
    * Sets bit 0x10 on the flag byte of the hit cell of the targeted unit, choosing the cell with
    * countFlagged2, and raises abortRequested whenever a unit is found.
    */
   private static byte[] markShip(int x, int y) {
      byte[] ship = selectTarget(x, y);
      if (ship != null) {
         cellFlags[1 - activePlayer2][ship[0]][countFlagged2(ship, x, y)] |= 0x10;
         abortRequested = true;
      }

      if (ship != null && unitTable[ship[1] * 12 + 6] == 1) {
         markPending(12);
      }

      return ship;
   }

   /**
    * Uses (x, y) when an opposing unit is there and canReachCell accepts it. Otherwise it tries up
    * to four neighbours, starting from the direction kept in searchDirs[dir] and advancing it mod
    * 4 after each failure, so the next call begins with the following direction.
    */
   private static byte[] findAlternateShip(int x, int y, int dir) {
      int tx = x;
      int ty = y;
      byte[] unit = findUnitAt(1 - activePlayer2, tx, ty);
      if (unit == null || !canReachCell(tx, ty)) {
         // try the four neighbours, remembering the last direction per index
         for (int i = 0; i < 4; ++i) {
            tx = x + dirX[searchDirs[dir]];
            ty = y + dirY[searchDirs[dir]];
            if (tx > -1 && tx < mapWidth2 && ty > -1 && ty < mapHeight2 && (unit = findUnitAt(1 - activePlayer2, tx, ty)) != null && canReachCell(tx, ty)) {
               break;
            }

            searchDirs[dir]++;
            if (searchDirs[dir] >= 4) {
               searchDirs[dir] = 0;
            }
         }
      }

      // With no unit found, falls back to the original cell before calling selectTarget.
      if (unit == null) {
         tx = x;
         ty = y;
      }

      unit = selectTarget(tx, ty);
      if (unit != null && unitTable[unit[1] * 12 + 6] == 1) {
         markPending(16);
      }

      return unit;
   }

   /**
    * Hands the turn to the other side, adds 3 to skipCounter and returns null so the caller treats
    * the action as having no target.
    */
   private static byte[] skipTurn() {
      selectedSide = 1 - activePlayer2;
      skipCounter += 3;
      markPending(17);
      return null;
   }

   /**
    * Nine spiral steps cover the aim cell and its eight neighbours. A unit of type 7 queues
    * pending id 10 in addition to 15.
    */
   private static byte[] findLiveShipAt(int x, int y) {
      byte[] ship = scanForShip(x, y, 9, true);
      if (ship != null && unitTable[ship[1] * 12 + 6] == 1) {
         markPending(15);
         if (ship[1] == 7) {
            markPending(10);
         }
      }

      return ship;
   }

   // walks a spiral around the start cell
   private static byte[] scanForShip(int x, int y, int rangeX, boolean returnShip) {
      byte[] result = null;
      int targetx = x;
      int targety = y;
      int curDir = rotation;
      int seg = 2;
      int ptsUsed = 1;
      int i = 0;

      for (int stepIndex = 0; stepIndex < rangeX; ++stepIndex) {
         if (targetx > -1 && targetx < mapWidth2 && targety > -1 && targety < mapHeight2 && canReachCell(targetx, targety)) {
            if (returnShip) {
               result = selectTarget(targetx, targety);
            } else {
               result = new byte[2];
               result[0] = (byte) targetx;
               result[1] = (byte) targety;
            }

            if (result != null) {
               return result;
            }
         }

         // seg counts the cells left in the current run. When it reaches zero the direction turns,
         // and i makes the run length grow only on every second turn.
         --seg;
         if (seg <= 0) {
            ++i;
            if (i > 1) {
               ++ptsUsed;
               i = 0;
            }

            seg = ptsUsed;
            ++curDir;
            if (curDir >= 4) {
               curDir = 0;
            }
         }

         targetx += dirX[curDir];
         targety += dirY[curDir];
      }

      return result;
   }

   /**
    * Applies one hit from side pid to cell index cell of the unit record to. That unit's per-cell
    * maps live under the opposing side, 1 - pid.
    */
   private static void attackShip(int pid, byte[] from, byte[] to, int cell, int armorCode) {
      short cellCount = unitTable[to[1] * 12 + 3];

      for (int i = 0; i < cellCount; ++i) {
         // The low three bits of every cell's flag byte are lowered by one when they hold 2 or 3,
         // so a value of 3 becomes 2 and a value of 2 becomes 1, while 0, 1 and 4 to 7 are left
         // alone.
         int armor = cellFlags[1 - pid][to[0]][i] & 7;
         if (armor > 1 && armor < 4) {
            cellFlags[1 - pid][to[0]][i] = (byte) (cellFlags[1 - pid][to[0]][i] & ~7 | armor - 1);
         }
      }

      // Each hit takes 100 from the cell and clamps at zero, so 150 becomes 50 and 80 becomes 0.
      cellMaps[1 - pid][to[0]][cell] -= 100;
      if (cellMaps[1 - pid][to[0]][cell] < 0) {
         cellMaps[1 - pid][to[0]][cell] = 0;
      }

      // to[5] is recounted from the cell map rather than decremented, so it always matches the
      // number of cells above zero.
      to[5] = (byte) countActiveCells(1 - pid, to);
      if ((flags & 256) != 0) {
         // While flag bit 256 is set, the defending side gains one hpValues point per hit, capped
         // at 6.
         hpValues[1 - pid]++;
         if (hpValues[1 - pid] > 6) {
            hpValues[1 - pid] = 6;
         }
      }

      if (from != null && actionType == -1 && (flags & 256) != 0) {
         hpValues[pid] += 2;
         if (hpValues[pid] > 6) {
            hpValues[pid] = 6;
         }
      }

      if (unitTable[to[1] * 12 + 6] == 1 && to[5] <= 0) {
         cardOffsets[1 - pid]--;
         lastShip = to;
         if (from != null && actionType == -1 && (flags & 256) != 0) {
            hpValues[pid] += 0;
            if (hpValues[pid] > 6) {
               hpValues[pid] = 6;
            }
         }
      }

      // armorCode replaces the low three bits only on a cell that this hit reduced to zero.
      if (cellMaps[1 - pid][to[0]][cell] == 0) {
         cellFlags[1 - pid][to[0]][cell] = (byte) (cellFlags[1 - pid][to[0]][cell] & ~7 | armorCode);
      }

      // A unit left with no live cells is marked with -2 and bit 8 in to[8], and needsRedraw2 is
      // raised. The -2 keeps later checks for to[5] > 0 false.
      if (to[5] == 0) {
         to[5] = -2;
         needsRedraw2 = true;
         to[8] |= 8;
      }
   }

   /**
    * Counts the cells above zero among the first unitTable[type*12 + 3] entries of the unit's cell
    * map for side pid.
    */
   private static int countActiveCells(int pid, byte[] unit) {
      byte[] row = cellMaps[pid][unit[0]];
      int len = unitTable[unit[1] * 12 + 3];
      int count = 0;

      for (int i = 0; i < len; ++i) {
         if (row[i] > 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Spawns 10 particles at the cursor, 16 pixels right of cursorX. Positions are shifted left by
    * 8, so they are in units of 1/256 pixel, and the random velocity spread is centred on zero.
    */
   private static void showHitEffect(int tx, int ty) {
      drawExplosionFx(strikeSide, tx, ty);
      int count = 10;

      for (int i = 0; i < count; ++i) {
         addEffect(cursorX + 16 << 8, cursorY << 8, 0, nextRandomAlt(1536) - 768, nextRandomAlt(1536) - 768, nextRandomAlt(1280) + 1280, 30, 4, 0, -1, 192);
      }
   }

   /**
    * Same as the hit effect, but with a velocity spread a third as wide and variant 1 instead of
    * 0.
    */
   private static void showMissEffect(int tx, int ty) {
      drawExplosionFx(strikeSide, tx, ty);
      int count = 10;

      for (int i = 0; i < count; ++i) {
         addEffect(cursorX + 16 << 8, cursorY << 8, 0, nextRandomAlt(512) - 256, nextRandomAlt(512) - 256, nextRandomAlt(1280) + 1280, 30, 4, 1, -1, 192);
      }
   }

   /**
    * Spawns 40 particles on viewSide's explosion, each given a variant picked from 4 upward by
    * nextRandomAlt(3).
    */
   private static void showSpecialEffect(int tx, int ty) {
      drawExplosionFx(viewSide, tx, ty);
      int count = 40;

      for (int i = 0; i < count; ++i) {
         addEffect(cursorX + 16 << 8, cursorY << 8, 0, nextRandomAlt(1536) - 768, nextRandomAlt(1536) - 768, nextRandomAlt(1280) + 1280, 30, 4, 4 + nextRandomAlt(3), -1, 192);
      }
   }

   /**
    * Writes a shot's result into the opponent's grid at entity (x, y). Kind 0 stores 25 when the
    * shooter's own unit there has table slot 6 set to 1 and 1 otherwise, while kinds 1 and 2 store
    * 24.
    */
   private static void updateCellState(int pid, byte[] entity) {
      int other = 1 - pid;
      if (entity[1] == 0) {
         byte[] unit = findUnitAt(pid, entity[2], entity[3]);
         byte[] grid = cellStates2[other];
         int index = entity[3] * mapWidth2 + entity[2];
         byte state;
         if (unit != null && unitTable[unit[1] * 12 + 6] == 1) {
            state = 25;
         } else {
            state = 1;
         }

         grid[index] = state;
      } else if (entity[1] == 1 || entity[1] == 2) {
         cellStates2[other][entity[3] * mapWidth2 + entity[2]] = 24;
      }
   }

   /**
    * Staggers the queued shots: entry i starts its counter at -(2i + 1), so entries 0, 1 and 2
    * start at -1, -3 and -5 and reach zero two frames apart.
    */
   private static void setPlayerTurn(int pid) {
      strikeSide = pid;

      for (int i = 0; i < fleetSize; ++i) {
         byte[] entry = fleet[i];
         entry[5] = -6;
         entry[4] = (byte) (-(i << 1) - 1);
         // Once any entry has kind 0, hasUnreadyShip stays true and switches on the screen shake
         // in updateAnimation.
         hasUnreadyShip = hasUnreadyShip || entry[1] == 0;
      }

      beginRedraw();
   }

   private static boolean hasFleetEntry(int tileX, int tileY) {
      for (int i = 0; i < fleetSize; ++i) {
         if (fleet[i][2] == tileX && fleet[i][3] == tileY) {
            return true;
         }
      }

      return false;
   }

   /**
    * fleetSize is post-incremented with no bound check, so the fleet array must have a slot for
    * every shot queued before finishRedraw resets the count. Kind 0 entries are not passed to
    * addRecord.
    */
   private static void addFleetEntry(int side, int type, int tileX, int tileY) {
      byte[] entry = fleet[fleetSize++];
      entry[1] = (byte) type;
      entry[2] = (byte) tileX;
      entry[3] = (byte) tileY;
      if (type != 0) {
         addRecord(side, entry);
      }
   }

   private static void beginRedraw() {
      hasUnitList = true;
      rebuildVisible(strikeSide);
   }

   /**
    * Applies any entry whose grid update updateAnimation has not yet made, calls removeEntry once
    * for each entry of kind 1 to 3, then empties the queue.
    */
   private static void finishRedraw() {
      for (int i = 0; i < fleetSize; ++i) {
         byte[] entry = fleet[i];
         byte type = entry[1];
         if ((type & 3) != 0) {
            removeEntry(strikeSide);
         }

         if ((type & 4) == 0) {
            updateCellState(strikeSide, entry);
            entry[1] |= 4;
         }
      }

      fleetSize = 0;
      rebuildVisible(strikeSide);
      hasUnitList = false;
   }

   /**
    * Advances every queued shot by one frame each call while hasUnitList is set. An entry plays
    * its effect on the frame its counter reaches 0 and updates the grid once its counter reaches
    * the last frame of unitList[kind].
    */
   private static void updateAnimation() {
      if (!hasUnitList) {
         return;
      }
      byte maxCount = 30;

      for (int i = 0; i < fleetSize; ++i) {
         byte[] entry = fleet[i];
         byte count = entry[4];
         byte type = entry[1];
         if (count == 0) {
            switch (type & 3) {
               case 0:
                  showHitEffect(entry[2], entry[3]);
                  break;
               case 1:
                  showMissEffect(entry[2], entry[3]);
                  break;
               default:
                  break;
            }
         }

         // Bit 4 guarantees that each entry writes to the grid only once, here or in finishRedraw.
         if ((type & 4) == 0 && count >= unitList[type].frameCount(0) - 1) {
            updateCellState(strikeSide, entry);
            entry[1] |= 4;
         }

         entry[4]++;
      }

      // Entry 0 starts first, so the sequence ends 30 frames after it began even if later entries
      // are still behind. fleet[0] is read before the size check, so the fleet array must hold at
      // least one entry.
      byte first = fleet[0][4];
      if (first >= maxCount || fleetSize == 0) {
         finishRedraw();
         hasUnreadyShip = false;
         shakeX = 0;
      }

      if (hasUnreadyShip) {
         // screen shake that fades out over the animation
         int amplitude = (maxCount - first) * 3 / maxCount;
         shakeX = sinDeg(first * 180 + 90) * amplitude >> 14;
         shakeY = 0;
      }
   }

   /**
    * Event 2 advances the result screen one step per tick through resultStep 0 to 4, and event 3
    * only renders.
    */
   private static void handleState2(int eid) {
      if (eid == 2) {
         tick();
         switch (resultStep) {
            case 0:
               for (int i = 0; i < unitCountPerSide[activePlayer]; ++i) {
                  // (stateTicks & 4) is either 0 or 4, so the active units switch on and off every
                  // 4 ticks until step 0 ends after tick 14.
                  if ((stateTicks & 4) < 2) {
                     setActiveUnits(activePlayer);
                  } else {
                     clearActiveUnits(activePlayer);
                  }
               }

               if (stateTicks > 14) {
                  setActiveUnits(activePlayer);
                  resultStep = 1;
                  recordCommand(24);
               }
               break;
            case 1:
               queueAndFlush(64, winnerSide == playerSide ? 171 : 169);
               // achievementBits and statValues[14] are saved here and restored in step 2, so
               // setTileRows(false) and then setTileRows(true) leave both unchanged.
               moveCount2 = achievementBits;
               moveCount = statValues[14];
               setTileRows(false);
               resultStep = 2;
               break;
            case 2:
               achievementBits = moveCount2;
               statValues[14] = moveCount;
               setTileRows(true);
               sendPendingAck();
               int shots = cardLengths[playerSide];
               showText((short) 6657, "" + shots);
               showText((short) 6669, "" + countFlagged(playerSide, shots));
               showText((short) 6671, "" + countMarked(playerSide, shots));
               showText((short) 6663, "" + (countPlayable(activePlayer) - cardOffsets[activePlayer]));
               showText((short) 6665, "" + (countPlayable(playerSide) - cardOffsets[playerSide]));
               // The accuracy percentage is the flagged cells per shot: 12 flagged out of 30 shots
               // gives 40. With no shots it is 0 rather than a division by zero.
               int score = shots > 0 ? countFlagged(playerSide, shots) * 100 / shots : 0;
               showText((short) 6659, "" + score);
               showText((short) 6661, "" + counterB[playerSide]);
               showText((short) 6667, "" + countBits(achievementBits));
               // The integer divisions round the product down to a multiple of 100. With a ratio
               // of 80: 40 * 80 = 3200, / 10 = 320, / 100 = 3, * 100 = 300.
               score = score * computeRatio(playerSide, 100) / 10 / 100 * 100;
               if (score > bestScores[difficulty]) {
                  bestScores[difficulty] = score;
               }

               int tab = 7;

               // Walks the thresholds from the highest down. A score of 350 fails 700, 600, 500
               // and 400, then stops at 300 with tab 3, whose rank text id sits at index 7.
               while (tab >= 0 && score < scoreThresholds[tab << 1]) {
                  --tab;
               }

               drawMessage((short) 6673, scoreThresholds[(tab << 1) + 1]);
               if (isStageValid()) {
                  if (winnerSide == playerSide && score >= statValues[17]) {
                     statValues[16] = lastAction2;
                     statValues[17] = score;
                  }

                  if ((flags & 2048) != 0 && winnerSide == playerSide) {
                     int unlocked = difficulty;
                     // The unlocked difficulty is the next one, capped at 18.
                     if (unlocked < 18) {
                        ++unlocked;
                     }

                     if (difficulty + 1 > statValues[10]) {
                        // The check uses the old statValues[10], so an extra event is queued when
                        // the previous best was a multiple of 3.
                        if (statValues[10] % 3 == 0) {
                           queueAndFlush(35, -1);
                        }

                        statValues[10] = difficulty + 1;
                     }

                     if (unlocked > statValues[11]) {
                        statValues[11] = unlocked;
                     }
                  }

                  // Example: statValues[10] = 7 gives level 2, which selects barFrames[2].
                  activeLevel = (statValues[10] - 1) / 3;
                  drawMessage((short) 9992, barFrames[activeLevel]);
               }

               resultStep = 3;
               break;
            case 3:
               // Step 3 waits until every pending item has been processed before leaving for the
               // menu.
               if (pendingFlags == 0) {
                  resultStep = 4;
               }
               break;
            case 4:
               dirty2 = false;
               loadChunkTable(4);
               pushMenu(74);
               break;
            default:
               break;
         }
      } else if (eid == 3) {
         renderFrame();
      }
   }

   private static int countBits(int mask) {
      int count = 0;

      // Each rest &= rest - 1 clears the lowest set bit, so the loop runs once per set bit: 0b1011
      // gives 3.
      for (int rest = mask; rest != 0; rest &= rest - 1) {
         ++count;
      }

      return count;
   }

   private static int countSelectedBits() {
      int count = 0;

      for (int rest = statValues[15]; rest != 0; rest &= rest - 1) {
         ++count;
      }

      return count;
   }

   /**
    * Records side as the winner. When flag bit 2 is clear and the winner is playerSide, the
    * blinking step is skipped and statValues[8] is counted. Every other case starts at the
    * blinking step and counts statValues[9] unless bit 2 is set.
    */
   private static void switchTurn(int side) {
      winnerSide = side;
      pushState(9);
      boolean skipStats = (flags & 2) != 0;
      if ((flags & 2) == 0 && 1 - side != playerSide) {
         resultStep = 1;
         if (!skipStats) {
            statValues[8]++;
         }
      } else {
         resultStep = 0;
         recordUnitEnd();
         if (!skipStats) {
            statValues[9]++;
         }
      }

      recordCommand(12);
   }

   private static void drawMessage(short dst, short src) {
      copyBytes(getTile(src), getTile(dst));
   }

   private static void showText(short tile, String txt) {
      if (txt == null) {
         txt = "";
      }

      copyBytes(txt.getBytes(), getTile(tile));
   }

   // copies and pads the rest of the target with zeros
   private static void copyBytes(byte[] from, byte[] to) {
      for (int i = 0; i < to.length; ++i) {
         to[i] = i < from.length ? from[i] : 0;
      }
   }

   /**
    * State 2 updates the choice, manually in turn mode 0 and automatically after 12 ticks in mode
    * 1. State 3 renders, state 5 sets up the choice on entry and state 4 clears animIndex.
    */
   private static void handleMode(int state) {
      if (state == 2) {
         switch (getTurnMode()) {
            case 0:
               advanceTurn();
               break;
            case 1:
               if (stateTicks >= 12) {
                  chooseDirection();
               }
               break;
            default:
               break;
         }
      } else if (state == 3) {
         renderFrame();
      } else if (state == 5) {
         setGameState(3);
         cachedUnit = pickAliveShip(activePlayer2);
         if (getTurnMode() == 0) {
            selectUnit(cachedUnit);
            highlightTimer = 2;
         }

         // Marks the acting side as seen: side 0 sets bit 0 and side 1 sets bit 8, in both masks.
         viewedMask |= visitedMask |= 1 << (activePlayer2 << 3);
      } else if (state == 4) {
         animIndex = -1;
      }
   }

   /**
    * Returns the first unit with live cells, bit 2 clear in [8] and table slot 6 equal to 1. When
    * none qualifies it calls resetUnitFlags and searches again, so the recursion ends only once
    * that call leaves a qualifying unit.
    */
   private static byte[] pickAliveShip(int side) {
      byte count = unitCountPerSide[side];

      for (int i = 0; i < count; ++i) {
         byte[] ship = entityTiles[side][i];
         if (ship[5] > 0 && (ship[8] & 2) == 0 && unitTable[ship[1] * 12 + 6] == 1) {
            return ship;
         }
      }

      resetUnitFlags(side);
      return pickAliveShip(side);
   }

   private static void beginStage() {
      pushState(10);
   }

   /**
    * Turn mode 0 passes 1 to applyMode and mode 1 passes 0. Any other mode does nothing.
    */
   private static void chooseDirection() {
      int turnDir;
      switch (getTurnMode()) {
         case 0:
            turnDir = 1;
            break;
         case 1:
            turnDir = 0;
            break;
         default:
            return;
      }

      applyMode(turnDir);
   }

   /**
    * While a key is held, one key group steps to the next ship and another steps back. Holding
    * neither keeps the current ship unless it no longer qualifies.
    */
   private static void advanceTurn() {
      if (isAnyKeyDown()) {
         int shipIdx = 0;
         if (isKeyDown(4352)) {
            shipIdx = 1;
         } else if (isKeyDown(1028)) {
            shipIdx = -1;
         }

         // cycle to the next ship that is still afloat and selectable
         do {
            // Adding the unit count keeps the index non-negative when stepping back: with 5 units,
            // 0 - 1 + 5 gives 4. The loop relies on at least one qualifying ship existing for this
            // side.
            int index = (cachedUnit[0] + shipIdx + unitCountPerSide[activePlayer2]) % unitCountPerSide[activePlayer2];
            cachedUnit = entityTiles[activePlayer2][index];
         } while (cachedUnit[5] <= 0 || (cachedUnit[8] & 2) != 0 || unitTable[cachedUnit[1] * 12 + 6] != 1);

         selectUnit(cachedUnit);
         highlightTimer = 2;
         // In phase 10 only a ship of type 0 can be confirmed, and the back action is unavailable.
         if (isKeyDown(393248) && (phase != 10 || cachedUnit[1] == 0)) {
            Midi.startTrack(160);
            chooseDirection();
         } else if (isKeyDown(1) && phase != 10) {
            Midi.startTrack(159);
            popState();
            if (viewSide == activePlayer2) {
               recordUnitEnd();
            }
         }

         viewedMask |= visitedMask |= 1 << (activePlayer2 << 3);
      }

      // highlightTimer is reset to 2 on every key frame and drops to 1 in the same call, so the
      // hint appears on the first frame after the keys are released.
      if (--highlightTimer == 0 && phase != 10) {
         showHint(unitTable[cachedUnit[1] * 12 + 2]);
      }

      // The camera follows the selected ship only when the viewed side is the one choosing,
      // stepping toward a cursor position clamped to that side's view.
      if (viewSide == activePlayer2) {
         focusOnUnit(viewSide, cachedUnit);
         stepCameraToward(1, 4, clampCameraX(viewSide, cursorX), clampCameraY(viewSide, cursorY));
      }
   }
}
