package NBCO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable {
   static char[] charsA;
   static char[] charsB;
   static char[] charsC;
   static int depth;
   static char[] nodeKinds;
   static char[] kindIndex;
   static char[] textBufferF;
   static char[] textBufferG;
   static int frameCount;
   static int queueCount;
   static int pendingEvent;
   static int lastEvent;
   static char[] textBufferH;
   static int[] rowBuffer;
   static int[] pixelBuffer;
   static Sprite[] elements;
   static int currentScreen = -1;
   public static GameLauncher screen;
   public static GameCanvas2 instance;
   public static Thread gameThread;
   public static Graphics graphics;
   public static boolean isPaused = true;
   public static int cursorX4;
   public static long frameTime;
   public static int lives;
   public static int altRandomSeed;
   public static int selectedIndex;
   public static int[] unitFlags;
   public static int[] savedValues;
   public static int levelCount;
   public static byte[] buffer;
   public static int level;
   public static byte[][][] mapData;
   public static byte[][][] chunkTable;
   public static byte[] saveBuffer;
   public static int[] chunkIndices;
   public static Sprite[] animations = new Sprite[3];
   public static int cursor;
   public static int count;
   public static int eventCounter;
   public static int keysReleased;
   public static short[] unitStats;
   public static boolean needsRedraw;
   public static byte currentLevel;
   public static byte[] packedData;
   public static byte[] bottomText;
   public static boolean exitRequested;
   public static boolean actionLocked;
   public static byte[] charMap;
   public static boolean demoMode;
   public static boolean dirty;
   public static byte[] byteBuffer;
   public static String playerName;
   public static int scrollX2;
   public static int scrollY2;
   public static int animStep3;
   public static int gridHeight;
   public static int flags2;
   public static int frameTimer2;
   public static boolean hasMessage;
   public static int[] statValues = null;
   public static int animFrame5;
   public static int selectedIndex2;
   public static int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};
   public static int[] cheatCodes = {3141, 1337, 9138, 1174, 3719};
   public static int lastKey = -1;
   public static int cheatRemaining = -1;
   public static boolean hasPendingCheat;
   public static boolean forceReload;
   public static boolean dirty2;
   public static int flags;
   public static short mapWidth;
   public static short lastAction2;
   public static short bottomTextId;
   public static int difficulty;
   public static int cellX;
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
   public static byte[][] tileRows;
   public static byte[] unitCountPerSide;
   static int phase2 = playerSide;
   static int phase = 0;
   public static int blinkPhase;
   public static int[] actionCounts;
   public static int blinkPhase2;
   public static short[] unitTable;
   public static int[] handValues;
   public static short[][] animFrames;
   public static byte[] animKind;
   public static short[][] eventTable;
   public static short[][] attackTable;
   public static final int[][] cellState = new int[2][27];
   public static final int[][] gridB = new int[2][27];
   public static Sprite currentMap;
   public static byte[][][] mapTiles;
   public static int[] mapWidths;
   public static int[] mapHeights;
   public static int reserved2;
   public static int mapHeight3;
   public static int[] isoOffsets;
   public static Sprite[][] tileSprites;
   public static Sprite activeSprite;
   public static Sprite attackHint;
   public static int animTick2;
   public static int boardWidth2;
   public static int animFrame6;
   public static int maxRound2;
   public static int frameTimer3;
   public static int spriteBase2;
   public static int animFrame7;
   public static int bottomOffset2;
   public static int cursorY4;
   public static Sprite[] bulletSprites;
   public static int[] entryIndices;
   public static Sprite[] unitList;
   public static Sprite flagSprite;
   public static Sprite bossSprite;
   public static Sprite[] attackIcons;
   public static Sprite selectedUnit;
   public static Sprite[] arrowSprites;
   public static Sprite modeSprite;
   public static Sprite iconSprite;
   public static Sprite frameSprite;
   public static Sprite enemySprite;
   public static Sprite cellSprite;
   public static Sprite[] barSprites;
   public static final int[][] colorPairs = {{153, 154}, {155, 156}};
   public static Sprite activeBlock;
   public static Sprite cursorSprite;
   public static int gameState2;
   public static int lastY2;
   public static int pendingIndex2;
   public static int animX2;
   public static int animY2;
   public static int cameraOffsetY2;
   public static int viewHeight2;
   public static int alignOffset2;
   public static int dirtyFlagsB2;
   public static boolean cameraMoving2;
   public static int lastRandom2;
   public static int cursorX5;
   public static byte[][][] cellMaps;
   public static int[] blockCounts;
   public static byte[][][] entityList;
   public static int[] blockCountsB;
   public static byte[][] cellStates2;
   public static byte[] candidateCells;
   public static int mapWidth3;
   public static int mapHeight4;
   public static int gridColor2;
   public static int[] cardTotals = new int[2];
   public static byte[][] actionLog;
   public static int[] cardLengths;
   public static byte[] lastShip;
   public static int achievementBits2;
   public static int moveIndex2;
   public static int moveCount2;
   public static int[] bestScores;
   public static boolean isRestored;
   public static boolean turnStarted;
   public static int[] counterB;
   public static byte[] bufferK;
   public static byte[] savedGridAlt;
   public static byte[] cacheBuffer;
   public static byte[] bufferN;
   public static byte[] pathCols;
   public static boolean exitRequested2;
   public static int pathLength2;
   public static boolean attackMode;
   public static byte[][][] entityTiles;
   public static byte[][][] entityValues;
   public static byte[][][] cellFlags;
   public static int menuState2;
   public static int focusIndex2 = -1;
   public static boolean needsRedraw2;
   public static int hoverIndex2 = -1;
   public static int idleCounter2;
   public static int currentSide3;
   public static int selectedSide2;
   public static int nextSide2;
   public static int coinCount2;
   public static int commanderLevel2;
   public static int availableMoves2;
   public static byte[] cardOffsets;
   public static byte[] cachedUnit;
   public static int actionType2;
   public static int animFrame8;
   public static int cursorX6;
   public static int cursorY5;
   public static int hintState2;
   public static boolean dragging;
   public static int cursorX7;
   public static int cursorY6;
   public static int animStep4;
   public static boolean canMoveHere;
   public static int lastAction3;
   public static int movesDone2;
   public static int[] moveXs;
   public static int[] moveYs;
   public static byte[] pendingBytes;
   public static byte[] selectedCellMoves;
   public static int[] hpValues;
   public static int[] activeValues;
   public static int waitTicks2;
   public static int goalX2;
   public static int goalY2;
   public static int animPhase2;
   public static int dirtyMask2;
   public static int foeY2;
   public static int[] lastCursorX;
   public static int[] columnIndices;
   public static boolean attackHappened;
   public static int effectX2;
   public static int effectY2;
   public static byte[][] fleet;
   public static int fleetSize2;
   public static int activePlayer3;
   public static boolean hasUnitList;
   public static boolean hasUnreadyShip;
   public static Sprite[] effectSprites;
   public static int[][] actors;
   public static int actorCount2;
   public static Sprite hudSprite;
   public static Sprite portraitSprite;
   public static int bufferB;
   public static int[] offsetX;
   public static int[] offsetY;
   public static int[] codeTable;
   public static int bannerCount;
   public static int[] cellStates;
   public static int aimX = -1;
   public static int aimY = -1;
   public static int aimDir = -1;
   public static int[] eventQueue;
   public static int[] eventArgs;
   public static int pendingFlags;
   public static int currentTile;
   public static byte[] tileImageA;
   public static byte[] subtitleBytes;
   public static byte[] bodyBytes;
   public static int animFrame4;
   public static int animLength;
   public static int animHeight;
   public static int animBaseY;
   public static boolean actionPending;
   public static boolean hasAnimation;
   public static int animIndex;
   public static int animTick3;
   public static byte[][] textRows;
   public static byte[] stepsA;
   public static byte[] stepsB;
   public static byte[] stepsC;
   public static int moveCount3;
   public static int animStep5;
   public static int startX;
   public static int startY;
   public static int actionSide;
   public static int targetSide;
   public static int unitTotal;
   public static int[][] effects;
   public static int walkX;
   public static int walkY;
   public static int walkDir;
   public static int rotation;
   public static int walkSteps;
   public static int walkSegment;
   public static int walkCount;
   public static int walkTotal;
   public static int[] aimDirections;
   public static int bestTime;
   public static boolean cancelled;
   public static int candidateCount;
   public static boolean abortRequested;
   public static boolean queuedSave;
   public static int[][] animations2;
   public static Sprite[] explosionSprites;
   public static int effectCursor = 0;
   public static int drawCount;
   public static int highlightIndex;
   public static boolean hideHover;
   public static int activeCellSide;
   public static int activeLevel;
   public static Image backBuffer;
   public static Graphics backGraphics;
   public static int bufferWidth;
   public static int bufferHeight;
   public static int scrollX;
   public static int scrollY;
   static final byte[] DIR_X = new byte[]{1, 0, -1, 0};
   static final byte[] DIR_Y = new byte[]{0, -1, 0, 1};
   static final byte[] DIAG_DX = new byte[]{2, -2, -2, 2};
   static final byte[] DIAG_DY = new byte[]{-1, -1, 1, 1};
   static final byte[] OCT_DX = new byte[]{0, -2, -2, -2, 0, 2, 2, 2};
   static final byte[] OCT_DY = new byte[]{-1, -1, 0, 1, 1, 1, 0, -1};
   static final short[][] spriteCodes = {{521, 520, 523, 522, 525, 524, 527, 526}, {557, 556, 559, 558, 561, 560, 563, 562},
         {529, 528, 531, 530, 533, 532, 535, 534, 537, 536, 541, 540, 543, 542, 545, 544, 547, 546, 555, 554, 549,
         548, 551, 550, 553, 552},
         {529, 528, 531, 530, 533, 532, 535, 534, 537, 536, 541, 540, 543, 542, 545, 544, 547, 546, 555, 554, 549,
         548, 551, 550, 553, 552}};
   static final short[] scoreThresholds = {0, 10240, 100, 10241, 200, 10242, 300, 10243, 400, 10244, 500, 10245, 600, 10246, 700,
         10247};
   static final short[] barFrames = {9985, 9986, 9987, 9988, 9989, 9990, 9991};
   static final int[][] unitClassMasks = {{64, 4, 16, 256, 8192, 1024, 2048, 4096}, {4, 16, 256, 64, 1024, 2048, 4096, 8192},
         {8, 2, 128, 512, 8192, 1024, 2048, 4096}};
   public static int lastCenterX;
   public static int lastCenterY;
   public static boolean hasQueuedMove;
   public static int pendingMusicId = -1;
   public static Image backBuffer2;
   public static Graphics backGraphics2;
   static long lastTime;
   static long frameStartTime = 0L;
   public static int topId = -1;
   public static int bottomId = -1;
   static int pendingMenuId = -1;
   static int lastSpriteId = -1;
   static long lastTickTime = 0L;
   static long elapsedMillis = 0L;
   static boolean timerPaused = false;
   static int queueHead = 0;
   static int queueTail = -1;
   public static int menuX;
   public static int menuY;
   public static int menuWidth;
   public static int menuHeight;
   public static boolean flagD = false;
   public static boolean flagE = false;
   public static short[] spriteIds = {6400, 6401, 6403, 6404, 6405, 6406, 6407, 6408, 6409, 6410, 6402};
   public static boolean skipNextAction = false;
   public static boolean wasMoving = false;
   public static int lastLength;

   // Each node record spans 15 chars, relative to the base of its scope.
   private static int cellIndex(int scope, int id) {
      return 2 + charsB[depth - scope] + (id - charsA[2 + charsB[depth - scope]]) * 15;
   }

   private static int slotSize(int kind) {
      switch (kind) {
         case 0:
            return 7;
         case 1:
            return 10;
         case 2:
            return 10;
         case 3:
            return 10;
         default:
            return 0;
      }
   }

   private static void reset() {
      depth = 65535;
      charsA = charsB = charsC = null;
      nodeKinds = null;
      kindIndex = null;
      textBufferF = null;
      textBufferH = textBufferG = null;
      frameCount = 0;
      queueCount = 0;
      pendingEvent = -1;
      lastEvent = 0;
   }

   private static void resetAll() {
      popAll();
      depth = 65535;
      charsA = charsB = charsC = null;
      nodeKinds = null;
      kindIndex = null;
      textBufferF = null;
      textBufferH = textBufferG = null;
      frameCount = 0;
      queueCount = 0;
   }

   private static int bitCount(int bits) {
      int total = 0;

      while (bits != 0) {
         bits &= bits - 1;
         total++;
      }

      return total;
   }

   private static int clampX(int scope, int id, int value) {
      int index = cellIndex(scope, id);
      int min = -charsA[8 + index];
      if (value < min) {
         return min;
      } else {
         char max = charsA[3 + index];
         return value > max ? max : value;
      }
   }

   private static int clampY(int scope, int id, int value) {
      int index = cellIndex(scope, id);
      int min = -charsA[9 + index];
      if (value < min) {
         return min;
      } else {
         char max = charsA[4 + index];
         return value > max ? max : value;
      }
   }

   private static boolean tryPlace(int event, int scope, int id, int arg1, int arg2) {
      if (id != 65535 && (charsA[5 + cellIndex(scope, id)] & 1) == 0 && event < 20) {
         return false;
      }
      return handleEvent(event, scope << 16 | id, arg1, arg2);
   }

   private static void applyEffect(int event, int scope, int id, int arg1, int arg2) {
      pendingEvent = event;
      if (tryPlace(event, scope, id, arg1, arg2)) {
         return;
      }

      int current = id;
      char parent = 0;
      boolean resolving;
      // Events above 16 skip the handler lookup on the node itself.
      if (event > 16) {
         parent = '\uffff';
         resolving = false;
      } else {
         resolving = true;
      }

      while (true) {
         if (resolving) {
            if (current != 65535) {
               char kindOffset = kindIndex[charsA[0 + cellIndex(scope, current)]];
               int pos = kindOffset + (3 + slotSize(nodeKinds[kindOffset + 0]));
               char handlerMask = nodeKinds[pos++];
               if ((handlerMask & 1 << event) == 0) {
                  if (event <= 6) {
                     parent = charsA[1 + cellIndex(scope, current)];
                     resolving = false;
                     continue;
                  }

                  current = 65535;
               } else {
                  int slot = bitCount(handlerMask & (1 << event) - 1);
                  runScript(scope, nodeKinds[pos + slot], current, id);
               }
            }

            if (id != 65535 && current == 65535) {
               int frame;
               switch (event) {
                  case 7:
                     markChain(scope, id);
                     frame = 1;
                     break;
                  case 10:
                     markChain(scope, id);
                     frame = 0;
                     break;
                  case 12:
                     markChain(scope, id);
                     frame = 0;
                     break;
                  case 13:
                     markChain(scope, id);
                     frame = 2;
                     break;
                  case 19:
                     if (arg1 != 0) {
                        return;
                     }

                     if ((charsA[5 + cellIndex(scope, id)] & 4) == 0) {
                        markChain(scope, id);
                        frame = 0;
                     } else {
                        markChain(scope, id);
                        frame = 2;
                     }
                     break;
                  default:
                     return;
               }

               setFrame(scope, id, frame);
            }
            return;
         }

         current = parent;
         resolving = true;
      }
   }

   private static void setFrame(int scope, int id, int frame) {
      int offset = kindIndex[charsA[0 + cellIndex(scope, id)]];
      boolean defaultAlt = (nodeKinds[offset + 3 + 0] & 4) != 0;
      if (frame == -1) {
         frame = defaultAlt ? 2 : 0;
         charsA[12 + cellIndex(scope, id)] = '\uffff';
      } else if (tryPlace(18, scope, id, frame, 0)) {
         return;
      }

      int slots = slotSize(nodeKinds[offset + 0]);
      offset += 3;
      char oldSlot = charsA[12 + cellIndex(scope, id)];

      for (int i = 0; i < slots; ++i) {
         charsA[5 + i + cellIndex(scope, id)] = nodeKinds[offset++];
      }

      if (frame > 0) {
         int handlers = bitCount(nodeKinds[offset++]);
         int pos = offset + handlers;

         for (int i = 1; i < frame; ++i) {
            pos += bitCount(nodeKinds[pos]) + 1;
         }

         char mask = nodeKinds[pos++];

         for (int i = 0; i < slots; ++i) {
            if ((mask & 1 << i) != 0) {
               charsA[5 + i + cellIndex(scope, id)] = nodeKinds[pos++];
            }
         }
      }

      char newSlot = charsA[12 + cellIndex(scope, id)];
      if (oldSlot != newSlot && nodeKinds[0 + kindIndex[charsA[0 + cellIndex(scope, id)]]] == '\u0002') {
         if (oldSlot != '\uffff') {
            releaseSlot(1, oldSlot);
         }

         acquireSlot(1, newSlot);
      }

      markAllFlags(scope, id);
      if (frame == 2) {
         charsA[5 + cellIndex(scope, id)] |= 4;
      }
   }

   private static void runScript(int scope, int pc, int self, int origin) {
      while (true) {
         char op;
         char target = (op = textBufferF[pc++]) == '\0' ? '\0' : textBufferF[pc++];
         int id = target;
         if (target == '\0') {
            id = self;
         }

         boolean skip;
         if ((skip = lastEvent != 0) && pendingEvent == 7 && (charsA[5 + cellIndex(scope, id)] & 4) == 0) {
            skip = false;
         }

         switch (op) {
            case '\0':
               return;
            case '\u0001':
               if (scope == 0 && (id == 44 || id == 45)) {
                  lastSpriteId = 2612;
                  markAllChains();
                  continue;
               }

               if ((charsA[5 + cellIndex(scope, id)] & 4) == 0) {
                  setFocus(scope << 16 | id);
               } else {
                  ++lastEvent;
                  applyEffect(pendingEvent, scope, id, 0, 0);
                  --lastEvent;
               }

               if (pendingMenuId == -1) {
                  lastSpriteId = -1;
               }
               continue;
            case '\u0002': {
               char key = textBufferF[pc++];
               char value = textBufferF[pc++];
               if (skip) {
                  continue;
               }

               setProperty(scope << 16 | id, key, value);
               continue;
            }
            case '\u0003': {
               char newFrame = textBufferF[pc++];
               if (skip) {
                  continue;
               }

               markChain(scope, id);
               setFrame(scope, id, newFrame);
               continue;
            }
            case '\u0004':
               if (skip) {
                  continue;
               }

               setHidden(scope << 16 | id, true);
               continue;
            case '\u0005':
               if (skip) {
                  continue;
               }

               setHidden(scope << 16 | id, false);
               continue;
            case '\u0006':
               if (skip) {
                  continue;
               }

               charsA[5 + cellIndex(scope, id)] &= ~2;
               applyEffect(14, scope, id, 0, 0);
               continue;
            case '\u0007':
               if (skip) {
                  continue;
               }

               charsA[5 + cellIndex(scope, id)] |= 2;
               applyEffect(14, scope, id, 0, 0);
               continue;
            case '\b': {
               // Operand is a signed 16-bit value.
               int delta;
               if ((delta = textBufferF[pc++]) >= 32768) {
                  delta -= 65536;
               }

               if (skip) {
                  continue;
               }

               setProperty(scope << 16 | id, 5, (short) charsA[10 + cellIndex(scope, id)] + delta);
               continue;
            }
            case '\t': {
               int delta;
               if ((delta = textBufferF[pc++]) >= 32768) {
                  delta -= 65536;
               }

               if (skip) {
                  continue;
               }

               setProperty(scope << 16 | id, 6, (short) charsA[11 + cellIndex(scope, id)] + delta);
               continue;
            }
            case '\n': {
               char arg = textBufferF[pc++];
               if (skip) {
                  continue;
               }

               tryPlace(21, scope, id, arg, 0);
               continue;
            }
            case '\u000b': {
               char event = textBufferF[pc++];
               char arg1 = textBufferF[pc++];
               char arg2 = textBufferF[pc++];
               if (skip) {
                  continue;
               }

               tryPlace(event, scope, id, arg1, arg2);
               continue;
            }
            case '\f': {
               char subroutine = textBufferF[pc++];
               if (skip) {
                  continue;
               }

               runScript(scope, subroutine, id, origin);
               continue;
            }
            case '\r':
               showText(id);
               if (id == 645) {
                  pendingMenuId = 12;
                  lastSpriteId = 2645;
               }

               if (id == 327) {
                  pendingMenuId = 10;
                  lastSpriteId = 2561;
               }

               if (id == 298) {
                  pendingMenuId = 9;
                  lastSpriteId = 2563;
               }
               continue;
            case '\u000e': {
               int levels = textBufferF[pc++];
               if (skip) {
                  continue;
               }

               if (levels == 0) {
                  popAll();
                  continue;
               }

               for (; levels > 0 && depth != 65535; --levels) {
                  checkAchievements(levels == 1);
               }
               continue;
            }
            case '\u000f': {
               char sourceSlot = textBufferF[pc++];
               char fieldIndex = textBufferF[pc++];
               int targetId = textBufferF[pc++];
               char targetSlot = textBufferF[pc++];
               char param1 = textBufferF[pc++];
               char param2 = textBufferF[pc++];
               char param3 = textBufferF[pc++];
               if (skip) {
                  continue;
               }

               if (targetId == 0) {
                  targetId = origin;
               }

               if (targetId == id && targetSlot == sourceSlot) {
                  targetSlot = '\uffff';
               }

               startAnim(scope, id, sourceSlot, 5 + fieldIndex + cellIndex(scope, id), targetId, targetSlot, param1, param2, param3);
               continue;
            }
            case '\u0010':
               markChain(scope, id);
               continue;
            default:
               continue;
         }
      }
   }

   private static char readChar(byte[] data, int index) {
      return (char)((data[index * 2 + 1] & 255) + ((data[index * 2] & 255) << 8));
   }

   private static char[] readChars(byte[] data, int start, int length) {
      char[] result = new char[length];

      for (int i = 0; i < length; ++i) {
         result[i] = readChar(data, start + i);
      }

      return result;
   }

   private static void load(byte[] data) {
      resetAll();
      reset();
      char nodeCount = readChar(data, 0);
      char kindCount = readChar(data, 1);
      char kindsLength = readChar(data, 2);
      nodeKinds = readChars(data, 3, kindsLength);
      int pos = 3 + kindsLength;
      char scriptLength = readChar(data, pos);
      pos++;
      textBufferF = readChars(data, pos, scriptLength);
      textBufferG = new char[4];
      charsA = new char[nodeCount * 9 * 4];
      charsB = new char[4];
      charsC = new char[32];
      textBufferH = new char[160];

      for (int i = 0; i < 160; i += 10) {
         textBufferH[i + 0] = '\uffff';
      }

      kindIndex = new char[kindCount + 1];
      int offset = 0;
      kindIndex[0] = '\0';
      int kind = 1;

      // Record the start of each kind definition, skipping its handler and frame tables.
      while (offset < kindsLength) {
         kindIndex[kind++] = (char) offset;
         int handlerPos = offset + (3 + slotSize(nodeKinds[offset + 0]));
         int handlers = bitCount(nodeKinds[handlerPos++]);
         offset = handlerPos + handlers;

         for (int i = 0; i < 2; ++i) {
            offset += bitCount(nodeKinds[offset]) + 1;
         }
      }
   }
}
