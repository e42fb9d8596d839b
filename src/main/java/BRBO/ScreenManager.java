/*
 * Drives every screen of the game through static step callbacks. Each method takes a step code
 * and, depending on it, builds its screen's data, reacts to input, paints onto a 240x320 canvas,
 * or releases what it built. The methods share nearly all of their state through FireEngine
 * statics, above all the state array and itemLabels. Each screen reallocates these on entry and
 * indexes them in its other steps, so its entry step must run before the others. Most screens run
 * a small sub-step machine: the update step copies cursorPos into currentScene, handles that case
 * and sets cursorPos for the next update, while painting switches on currentScene.
 */
package BRBO;

import SellaNia.cMIDlet;

import javax.microedition.midlet.MIDlet;

public final class ScreenManager {

    /**
     * Holds the state id FireEngine.nextStateId() returned when gameState last entered. The rest of
     * gameState, phase and gameState's own leave step test this cached copy (5, 7 to 11, 14 to 25)
     * rather than asking again, so the enter and leave steps always take matching branches.
     */
    public static int initState;
    /**
     * Chapter whose button and frame setup was last applied; gameState's leave step writes it and
     * stageScreen sets it to 5. While it equals FireEngine.chapter, gameState and phase skip
     * rebuilding button pairs, colours and frames unless initState forces a rebuild.
     */
    public static int lastLevel;
    /**
     * Read in pairs by chapter in gameState: entry chapter*2 becomes barColor and entry
     * chapter*2+1 becomes textColor, so chapter 2 uses entries 4 and 5.
     */
    public static int[] paletteColors = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210};
    /**
     * Counts update steps of phase since its last entry, which resets it to 0.
     */
    public static int transitionTimer;
    /**
     * Set while the options screen is active. selectMenuScreen and pickerScreen read it to draw
     * inside the options frame instead of full screen, and selectMenuScreen ignores movement keys
     * while it is true. The options screen clears it only around its setPhase(13) calls and on
     * leave.
     */
    public static boolean createScene;
    /**
     * Seven labels for the options rows, built on entry from fixed text indexes and dropped on
     * leave. Rows 3 and 4 get text 0x1b or 0x1c appended at paint time, chosen by soundOn and
     * vibrateOn.
     */
    public static String[] optionLabels;
    // x/y pairs of the legend entries in the score graph
    static final int[] legendPositions = {34, 255, 137, 255, 34, 270, 137, 270};
    /**
     * Scroll position that aboutScreen passes to drawWrapped. Paint moves it on while drawWrapped
     * returns a positive value and resets it to 0 once it does not.
     */
    public static int scrollOffset;
    /**
     * Built once when the class initializes, from the MIDlet-Version application property followed
     * by a bar. The cast and call run in the static initializer, so DisplayManager.midlet must already
     * refer to a MIDlet before ScreenManager is first touched. aboutScreen splices this string
     * into its text in place of a five-character marker.
     */
    public static final String versionSuffix = new StringBuffer()
            .append(((MIDlet) DisplayManager.midlet).getAppProperty("MIDlet-Version")).append("|").toString();
    /**
     * Colour table read at even index k<<1 for graph lines and bar bodies, and at odd index
     * (j<<1)+1 for the caps of the high score bars. Series k uses entry 2k, so series 4 of the
     * score graph reads entry 8.
     */
    public static int[] accentColors = {44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 0};
    /**
     * Five Firework objects created on entry to highScoreScreen and reused afterwards. While the
     * animated difference is positive, paint restarts finished ones and updates and draws all five
     * every frame.
     */
    public static Firework[] fireworks;
    /**
     * Paint counter for particle restarts: it grows once per paint, a finished particle is
     * restarted only once it exceeds 4, and a restart sets it back to 0. So at most one particle
     * restarts per paint, and restarts are at least five paints apart.
     */
    public static int particleSpawnCounter;
    /**
     * Milliseconds accumulated from deltaTime by logoScreen2 while splashStage is 0. Past 4000 it
     * lets musicEnabled follow the device sound setting.
     */
    public static int splashTimer;
    /**
     * Stage of logoScreen2. It is reset to 0 on entry, and both the timer update and the banner
     * paint run only while it is 0.
     */
    public static int splashStage;
    /**
     * Set to 0 by logoScreen2 on entry, and to 1 after 4000 ms if cMIDlet.soundEnabled is true.
     * menuScreen switches soundOn off on entry when it is 1.
     */
    public static int musicEnabled;
    /**
     * Working state of selectMenuScreen: [0] group 0 to 3, [1] entry 0 to 2 within the group, [2]
     * scroll offset for the wrapped body, [3] which of the two rows has focus, [4] measured width
     * of the focused title.
     */
    public static int[] optionSelection;
    /**
     * Twenty-eight texts for selectMenuScreen: 0 to 3 are group titles, 4 to 15 are entry titles
     * at 4 + group*3 + entry, and 16 to 27 are body texts at that same offset plus 12.
     */
    public static String[] guideTexts;
    /**
     * Working state of pickerScreen, with the same meaning as optionSelection for indexes 0, 1 and
     * 3. Index 4 holds the title width plus 14, so the side arrows clear the text.
     */
    public static int[] pickerValues;
    /**
     * Four group titles followed by twelve entry titles at 4 + group*3 + entry, copied from the
     * texts on entry to pickerScreen.
     */
    public static String[] pickerLabels;
    /**
     * Result handed from confirmScreen to the next screen: 2 when the dialog was closed with pointer
     * state 2, and 1 for any other pointer event. stageScreen and optionsScreen run an extra
     * action for the value 2. profileScreen only restores its soft keys. All three reset it to 0
     * in their update step.
     */
    public static int pendingAction;
    /**
     * Index into FireEngine.texts for the dialog's wrapped question; confirmScreen sets it to 175 on
     * entry.
     */
    public static int confirmTextId;
    /**
     * Name being edited in textInputScreen. It is created on first use and reused afterwards. It
     * is refilled from save string 7 each time sub-step 0 runs, so text that was not stored is
     * replaced.
     */
    public static StringBuffer textBuffer;

    /**
     * Step the text input screen starts at; -1 = default, -2 = keep the current step.
     */
    public static int resumeState = -1;
    /**
     * Thirty-six characters laid out as four rows of nine in the text input grid. Row r, column c
     * is index r*9+c, so row 2, column 3 gives index 21, which is V.
     */
    public static final String[] alphabetChars = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9"};
    public static final byte[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    // ------------------------------------------------------------------
    // Scene dispatcher
    // ------------------------------------------------------------------

    /**
     * Screen callbacks take a step: 0 = enter, 1 = update, 2 = paint, 3 = leave.
     */
    public static void gameState(int phase) {
        // -- phase 0: Init --
        if (phase == 0) {
            // Caches the state to load; every later test in this call, and the leave step, use
            // this copy.
            ScreenManager.initState = FireEngine.nextStateId();
            // The button pairs and the bar and text colours are rebuilt only for initState 5 or 7
            // to 11, or when the chapter differs from lastLevel; otherwise the setup built last
            // time stays. lastLevel is written in step 3, not here, so the enter and leave steps
            // of one cycle see the same comparison.
            if (ScreenManager.initState == 5 || ScreenManager.lastLevel != FireEngine.chapter
                    || (ScreenManager.initState >= 7 && ScreenManager.initState <= 11)) {
                // For initState 5 and 7 to 11 the three buttons get fixed ids 13, 14 and 15. Code
                // 7 pairs id 14 with 1 and has its own bar colour; the other codes pair it with
                // 31. All of them end with the same text colour.
                if (ScreenManager.initState == 5 || (ScreenManager.initState >= 7 && ScreenManager.initState <= 11)) {
                    int i;
                    if (ScreenManager.initState == 7) {
                        FireEngine.frameCount = 3;
                        FireEngine.frameSetup = new int[] {13, 2, 14, 1, 15, 1};
                        FireEngine.barColor = 5328205;
                        i = 6858447;
                    } else {
                        FireEngine.frameCount = 3;
                        FireEngine.frameSetup = new int[] {13, 2, 14, 31, 15, 1};
                        FireEngine.barColor = 16089387;
                        i = 6858447;
                    }
                    FireEngine.textColor = i;
                } else if (FireEngine.chapter < 5) {
                    // Shift binds more loosely than addition, so each button value is 1 <<
                    // (chapter + 1): chapter 0 gives 2 and chapter 2 gives 8. The two colours come
                    // from the chapter's pair in paletteColors.
                    int i = 1 << FireEngine.chapter + 1;
                    FireEngine.frameCount = 3;
                    FireEngine.frameSetup = new int[] {13, i, 14, i, 15, i};
                    FireEngine.barColor = paletteColors[FireEngine.chapter << 1];
                    FireEngine.textColor = paletteColors[(FireEngine.chapter << 1) + 1];
                }
            }
            // Per-state table. spriteSetup is a flat list of id and value pairs, spriteCount of
            // them. slotIds and slotValues form a parallel id and value table sized by slotCount.
            // Only codes 3, 4 and unlisted codes clear useSprites; 17 and 18 set nothing in the
            // switch.
            switch (ScreenManager.initState) {
                default:
                    FireEngine.useSprites = false;
                    break;

                case 2:
                    FireEngine.widgetCount = 9;
                    FireEngine.widgetSetup = new int[] {1, 1, 2, 31, 3, 15, 4, 63, 5, 1, 6, 3, 9, 1, 10, 1, 12, 1};
                    FireEngine.resourceCount = 3;
                    // The first id is the text pack, 35 plus save byte 20, so a stored 4 gives 39;
                    // the title image and the tips pack are fixed.
                    FireEngine.resourceIds = new int[] {35 + FireEngine.getSaveByte(20), 11, 40};
                    break;

                case 3:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {0, 1};
                    FireEngine.useSprites = false;
                    break;

                case 5:
                    FireEngine.spriteCount = 2;
                    FireEngine.spriteSetup = new int[] {16, 1, 17, 31};
                    FireEngine.slotCount = 4;
                    // Both arrays are reallocated at slotCount before filling, so no entries from
                    // an earlier state survive. Index i of slotIds pairs with index i of
                    // slotValues.
                    FireEngine.slotIds = new int[FireEngine.slotCount];
                    FireEngine.slotValues = new int[FireEngine.slotCount];
                    FireEngine.slotIds[0] = 19;
                    FireEngine.slotValues[0] = 3;
                    FireEngine.slotIds[1] = 20;
                    FireEngine.slotValues[1] = 0;
                    FireEngine.slotIds[2] = 21;
                    FireEngine.slotValues[2] = 1;
                    FireEngine.slotIds[3] = 22;
                    FireEngine.slotValues[3] = 2;
                    break;

                case 7:
                case 8:
                case 9:
                    FireEngine.spriteCount = 2;
                    FireEngine.spriteSetup = new int[] {16, 1, 17, 31};
                    FireEngine.slotCount = 2;
                    FireEngine.slotIds = new int[FireEngine.slotCount];
                    FireEngine.slotValues = new int[FireEngine.slotCount];
                    FireEngine.slotIds[0] = 20;
                    FireEngine.slotValues[0] = 0;
                    FireEngine.slotIds[1] = 21;
                    FireEngine.slotValues[1] = 1;
                    break;

                case 13:
                    FireEngine.spriteCount = 3;
                    FireEngine.spriteSetup = new int[] {16, 1, 7, 1, 8, 1};
                    FireEngine.slotCount = 8;
                    FireEngine.slotIds = new int[FireEngine.slotCount];
                    FireEngine.slotValues = new int[FireEngine.slotCount];
                    FireEngine.slotIds = new int[FireEngine.slotCount];
                    FireEngine.slotValues = new int[FireEngine.slotCount];
                    FireEngine.slotIds[0] = 20;
                    FireEngine.slotValues[0] = 0;
                    FireEngine.slotIds[1] = 21;
                    FireEngine.slotValues[1] = 1;
                    FireEngine.slotIds[2] = 49;
                    FireEngine.slotValues[2] = 1;
                    FireEngine.slotIds[3] = 59;
                    FireEngine.slotValues[3] = 4;
                    FireEngine.slotIds[4] = 60;
                    FireEngine.slotValues[4] = 4;
                    FireEngine.slotIds[5] = 61;
                    FireEngine.slotValues[5] = 4;
                    FireEngine.slotIds[6] = 62;
                    FireEngine.slotValues[6] = 4;
                    FireEngine.slotIds[7] = 63;
                    FireEngine.slotValues[7] = 4;
                    break;

                case 24:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {24, 1};
                    break;

                case 4:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {36, 1};
                    FireEngine.slotCount = 1;
                    FireEngine.slotIds = new int[FireEngine.slotCount];
                    FireEngine.slotValues = new int[FireEngine.slotCount];
                    FireEngine.slotIds[0] = 19;
                    FireEngine.slotValues[0] = 0;
                    FireEngine.useSprites = false;
                    break;

                case 17:
                case 18:
                    break;

                case 12:
                    FireEngine.spriteCount = 2;
                    FireEngine.spriteSetup = new int[] {37, 1, 38, 3};
                    FireEngine.slotCount = 5;
                    FireEngine.slotIds = new int[FireEngine.slotCount];
                    FireEngine.slotValues = new int[FireEngine.slotCount];
                    FireEngine.slotIds[0] = 49;
                    FireEngine.slotValues[0] = 1;
                    FireEngine.slotIds[1] = 50;
                    FireEngine.slotValues[1] = 2;
                    FireEngine.slotIds[2] = 51;
                    FireEngine.slotValues[2] = 3;
                    FireEngine.slotIds[3] = 52;
                    FireEngine.slotValues[3] = 4;
                    FireEngine.slotIds[4] = 53;
                    FireEngine.slotValues[4] = 5;
                    break;

                case 21:
                    FireEngine.spriteCount = 2;
                    FireEngine.spriteSetup = new int[] {27, 1, 28, 31};
                    break;

                case 25:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {32, 31};
                    break;

                case 23:
                    FireEngine.spriteCount = 2;
                    FireEngine.spriteSetup = new int[] {25, 255, 26, 15};
                    break;

                case 19:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {23, 1};
                    break;

                case 22:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {33, 15};
                    break;

                case 14:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {29, 1};
                    break;

                case 15:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {31, 31};
                    break;

                case 16:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {34, 3};
                    break;

                case 20:
                    FireEngine.spriteCount = 1;
                    FireEngine.spriteSetup = new int[] {30, 3};
                    break;
            }
            // Runs after the switch, so codes 14 to 25 always end with this fourteen-entry slot
            // table. This is the only slot table they get, whatever their case above set for
            // sprites.
            if (ScreenManager.initState >= 14 && ScreenManager.initState <= 25) {
                FireEngine.slotCount = 14;
                FireEngine.slotIds = new int[FireEngine.slotCount];
                FireEngine.slotValues = new int[FireEngine.slotCount];
                FireEngine.slotIds[0] = 41;
                FireEngine.slotValues[0] = 7;
                FireEngine.slotIds[1] = 42;
                FireEngine.slotValues[1] = 6;
                FireEngine.slotIds[2] = 43;
                FireEngine.slotValues[2] = 8;
                FireEngine.slotIds[3] = 44;
                FireEngine.slotValues[3] = 4;
                FireEngine.slotIds[4] = 45;
                FireEngine.slotValues[4] = 5;
                FireEngine.slotIds[5] = 46;
                FireEngine.slotValues[5] = 2;
                FireEngine.slotIds[6] = 47;
                FireEngine.slotValues[6] = 2;
                FireEngine.slotIds[7] = 48;
                FireEngine.slotValues[7] = 1;
                FireEngine.slotIds[8] = 54;
                FireEngine.slotValues[8] = 1;
                FireEngine.slotIds[9] = 55;
                FireEngine.slotValues[9] = 1;
                FireEngine.slotIds[10] = 56;
                FireEngine.slotValues[10] = 1;
                FireEngine.slotIds[11] = 57;
                FireEngine.slotValues[11] = 0;
                FireEngine.slotIds[12] = 58;
                FireEngine.slotValues[12] = 0;
                FireEngine.slotIds[13] = 64;
                FireEngine.slotValues[13] = 1;
            }
        }

        // -- phase 1: Tick / input handling --
        if (phase == 1 && FireEngine.loadNext()) {
            // Update does nothing until loadNext reports true; each update where it does asks
            // to advance.
            FireEngine.advanceState();
        }
        // -- phase 2: Draw --
        if (phase == 2) {
            // Paint only sets both soft keys to -5 and has FireEngine draw the loading screen into
            // the shared graphics object.
            FireEngine.setSoftKeys(-5, -5);
            FireEngine.drawLoading(FireEngine.graphics);
        }
        // -- phase 3: Exit / cleanup --
        if (phase == 3) {
            // Leave repeats the entry test with the cached initState, so the frames are retuned
            // exactly when entry rebuilt the buttons. It then records the chapter, so the next
            // entry with the same chapter skips the rebuild. frames must hold at least three
            // entries here.
            if (ScreenManager.initState == 5 || lastLevel != FireEngine.chapter
                    || (ScreenManager.initState >= 7 && ScreenManager.initState <= 11)) {
                if (ScreenManager.initState == 5 || (ScreenManager.initState >= 7 && ScreenManager.initState <= 11)) {
                    // Special state ids put frame 0 in mode 1 and frame 1 in mode 0; frame 2
                    // is reset to 0 only for code 7.
                    FireEngine.frames[0].mode = 1;
                    FireEngine.frames[1].mode = 0;
                    if (ScreenManager.initState == 7) {
                        FireEngine.frames[2].mode = 0;
                    }
                } else if (FireEngine.chapter < 5) {
                    // Ordinary chapters below 5 put all three frames into mode chapter + 1, so
                    // chapter 0 gives mode 1 and chapter 3 gives mode 4.
                    FireEngine.frames[0].mode = FireEngine.chapter + 1;
                    FireEngine.frames[2].mode = FireEngine.chapter + 1;
                    FireEngine.frames[1].mode = FireEngine.chapter + 1;
                }
                lastLevel = FireEngine.chapter;
            }
            // Leave always calls Sprite.refresh, whether or not the frames were retuned.
            Sprite.refresh();
        }
    }

    // ------------------------------------------------------------------
    // Phase handler for screen transitions
    // ------------------------------------------------------------------
    public static void phase(int i) {
        // On entry, when initState is 5 or the chapter has moved away from lastLevel, the frame
        // images and the frames and frameSetup arrays are released so gameState rebuilds them.
        // lastLevel is left unchanged here, so gameState's next entry sees the same mismatch and
        // does the rebuild.
        if (i == 0) {
            FireEngine.unloadScene();
            if (ScreenManager.initState == 5 || lastLevel != FireEngine.chapter) {
                // The loop tolerates both a null frames array and null entries, clearing each
                // image reference before the array itself is dropped.
                for (int j = 0; FireEngine.frames != null && j < FireEngine.frames.length; j++)
                    if (FireEngine.frames[j] != null) {
                        FireEngine.frames[j].image = null;
                    }

                FireEngine.frames = null;
                FireEngine.frameSetup = null;
            }
            Sprite.refresh();
            ScreenManager.transitionTimer = 0;
        }
        // The timer is compared before it is incremented. Updates that see 0, 1, 2, 3 and 4 do
        // nothing; the sixth update sees 5 and asks to advance, as does every update after it.
        if (i == 1 && ScreenManager.transitionTimer++ >= 5) {
            FireEngine.advanceState();
        }
    }

    // ---------------------------------------------------
    // State: splashScreen
    // ---------------------------------------------------
    public static void splashScreen(int i) {
        if (i == 0) {
            // Only the entry step acts: it queues states 50 and 4 and asks to advance at
            // once. Update, paint and leave do nothing.
            FireEngine.queueState(50, true);
            FireEngine.queueState(4, true);
            FireEngine.advanceState();
        }
    }

    // ---------------------------------------------------
    // State: loadingScreen
    // ---------------------------------------------------
    public static void loadingScreen(int i) {
        if (i == 0) {
            // A one-element state array holds the update count for this screen, replacing whatever
            // array the previous screen used.
            FireEngine.state = new int[1];
            FireEngine.state[0] = 0;
            FireEngine.graphics.setClip(0, 0, 240, 320);
        }
        if (i == 1) {
            // The counter is incremented before the test, so the 64th update is the first where it
            // exceeds 63. From then on every update repeats the queueing and the request to
            // advance.
            FireEngine.state[0]++;
            if (FireEngine.state[0] > 63) {
                FireEngine.queueState(2, true);
                FireEngine.advanceState();
            }
        }
        if (i == 2) {
            FireEngine.graphics.setColor(0);
            FireEngine.graphics.fillRect(0, 0, 240, 320);
            FireEngine.graphics.setClip(0, 0, 240, 320);
            // The background is cleared to colour 0, then sprite frame 0 is drawn through paintAlt
            // at the centre point (120, 160).
            FireEngine.sprites[0].paintAlt(FireEngine.graphics, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
        }
    }

    // ---------------------------------------------------
    // State: menuScreen
    // ---------------------------------------------------
    public static void menuScreen(int j) {
        if (j == 0) {
            // A musicEnabled value of 1, set by logoScreen2 after its delay, switches soundOn off
            // here before setPhase(0) runs.
            if (musicEnabled == 1) {
                FireEngine.soundOn = false;
            }
            FireEngine.graphics.setClip(0, 0, 240, 320);
            FireEngine.widgets[1].mode = 3;
            FireEngine.setPhase(0);

            if (FireEngine.soundOn) {
                System.currentTimeMillis();
            }
            return;
        }
        if (j == 1) {
            // Any key pressed or held ends the screen in the same update: music stops, state 5
            // is queued and the state advances.
            if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                FireEngine.stopMusic();
                FireEngine.queueState(5, true);
                FireEngine.advanceState();
            }
        }
        if (j == 2) {
            FireEngine.graphics.setClip(0, 0, 240, 320);
            // Paint draws the background sprite centred at (120, 160) and widget 1 near the bottom
            // edge at y 304.
            FireEngine.sprites[0].paint(FireEngine.graphics, 0, 120, 160, 0, 0, 0);
            FireEngine.drawPressKey(FireEngine.widgets[1], 120, 304, 17);
        }
    }

    // ---------------------------------------------------
    // State: stageScreen
    // ---------------------------------------------------
    public static void stageScreen(int i) {
        if (i == 0) {
            // Entry allocates three state slots and fourteen labels. state[0] is the first visible
            // list row, state[1] marks that the notice message was posted, and state[2] records
            // that the stage was picked at random.
            FireEngine.state = new int[3];
            FireEngine.itemLabels = new String[14];
            int j;
            int k;
            // The first sub-step depends on the profile. An empty save string 7, save byte 13
            // equal to 2, or save short 14 equal to 1900 sends it to sub-step 9, which routes to
            // editing. Otherwise it starts at sub-step 0 with chapter and lastLevel both 5, so
            // gameState sees no chapter change.
            if (FireEngine.getSaveString(7).length() == 0
                || FireEngine.getSaveByte(13) == 2
                || FireEngine.getSaveShort(14) == 1900) {
                FireEngine.cursorPos = 9;
                j = -5;
                k = -5;
            } else {
                FireEngine.cursorPos = 0;
                FireEngine.chapter = 5;
                lastLevel = 5;
                j = -5;
                k = -3;
            }
            FireEngine.setSoftKeys(j, k);
            FireEngine.resetMessage();
            FireEngine.setPhase(0);

            if (FireEngine.soundOn) {
                System.currentTimeMillis();
            }
        }
        if (i == 1) {
            // currentScene takes cursorPos at the start of each update, and a case that sets
            // cursorPos only takes effect on the next update. The even cases 0, 2, 4 and 6 fill
            // labels and list once and hand over to the odd case after them, which waits for
            // input.
            FireEngine.currentScene = FireEngine.cursorPos;
            FireEngine.updateMessage();
            FireEngine.updateInput();
            switch (FireEngine.currentScene) {
                default:
                    break;

                case 0:
                    FireEngine.setSoftKeys(-5, -3);
                    // lastScore comes from field 4 of the newest history entry. Entries are five
                    // bytes each from offset 391, and saveData[436] is the entry count, so a count
                    // of 3 reads offset 391 + 15 + 4 = 410. This is the average that
                    // highScoreScreen stores there.
                    FireEngine.lastScore = FireEngine.saveData[391 + FireEngine.saveData[436] * 5 + 4];
                    FireEngine.setList(0, 8, 0, 2047);
                    // Labels 6 to 13 are the eight menu rows that paint draws at itemLabels[6 +
                    // row]. Label 5 replaces the selected row's text while selectPressed is set,
                    // and label 2 is kept as the placeholder that sub-step 4 shows for locked
                    // entries.
                    FireEngine.itemLabels[6] = FireEngine.texts[12];
                    FireEngine.itemLabels[7] = FireEngine.texts[13];
                    FireEngine.itemLabels[8] = FireEngine.texts[14];
                    FireEngine.itemLabels[9] = FireEngine.texts[21];
                    FireEngine.itemLabels[10] = FireEngine.texts[15];
                    FireEngine.itemLabels[11] = FireEngine.texts[16];
                    FireEngine.itemLabels[12] = FireEngine.texts[20];
                    FireEngine.itemLabels[13] = FireEngine.texts[174];
                    FireEngine.itemLabels[5] = FireEngine.texts[281];
                    FireEngine.itemLabels[2] = FireEngine.texts[200];
                    // The list window starts at row 2, because rows 0 and 1 are drawn as the two
                    // large boxes above the scrolling list.
                    FireEngine.state[0] = 2;
                    FireEngine.resetInput();
                    // exitCode 2 is what textInputScreen sets after a resumed edit. In that case
                    // the menu goes straight to the action of row 4 instead of waiting for input.
                    if (FireEngine.exitCode == 2) {
                        FireEngine.pushState(11);
                        break;
                    }
                    // The notice appears at most once per showNotice request, and only while
                    // saveData[443] is 0, the same flag profileScreen lists as a setting. Sub-step
                    // 8 posts it and returns to the menu on any key.
                    if (FireEngine.showNotice && FireEngine.saveData[443] == 0) {
                        FireEngine.cursorPos = 8;
                        FireEngine.itemLabels[3] = FireEngine.getNoticeText();
                        FireEngine.state[1] = 0;
                        FireEngine.showNotice = false;
                        break;
                    }
                    FireEngine.cursorPos = 1;
                    break;

                case 1: {
                    int j1 = FireEngine.cursor;
                    // A pending dialog result is handled before any input is read. The value 2
                    // while row 7 is selected clears bit 0 of flags. Any value restores the soft
                    // keys and ends this update.
                    if (pendingAction > 0) {
                        if (pendingAction == 2 && j1 == 7) {
                            FireEngine.flags = FireEngine.flags & ~1;
                        }
                        pendingAction = 0;
                        FireEngine.setSoftKeys(-5, -3);
                        return;
                    }
                    if (FireEngine.confirmPressed() || FireEngine.pointerState == 2) {
                        FireEngine.setPhase(3);
                        // Row 0 starts a stage with chapter -1 and choiceA 0, sets timer 1 to 60
                        // and queues state 6. Rows 4 to 7 pass 11, 10, 9 and 27 to
                        // pushState. Rows 1 to 3 only set selectPressed, which makes paint show
                        // label 5 on that row.
                        if (j1 == 0) {
                            FireEngine.choiceA = 0;
                            FireEngine.chapter = -1;
                            FireEngine.setTimer(1, 60);
                            FireEngine.queueState(6, false);
                            FireEngine.advanceState();
                        } else if (j1 == 4) {
                            FireEngine.pushState(11);
                        } else if (j1 == 5) {
                            FireEngine.pushState(10);
                        } else if (j1 == 6) {
                            FireEngine.pushState(9);
                        } else if (j1 == 7) {
                            FireEngine.pushState(27);
                        } else if (j1 == 2 || j1 == 1 || j1 == 3) {
                            FireEngine.selectPressed = true;
                        }
                    }
                    break;
                }

                case 2:
                    // Five rows, labels 6 to 10. The last one uses text 0x3a, the same text
                    // sub-step 3 copies into label 1 for a random pick.
                    FireEngine.setList(2, 5, 0, 255);
                    FireEngine.itemLabels[6] = FireEngine.texts[0x2e];
                    FireEngine.itemLabels[7] = FireEngine.texts[0x2f];
                    FireEngine.itemLabels[8] = FireEngine.texts[0x30];
                    FireEngine.itemLabels[9] = FireEngine.texts[0x31];
                    FireEngine.itemLabels[10] = FireEngine.texts[0x3a];
                    FireEngine.setMessage(0, FireEngine.texts[0x39]);
                    FireEngine.setSoftKeys(-2, -3);
                    FireEngine.cursorPos = 3;
                    break;

                case 8:
                    if (FireEngine.state[1] == 0) {
                        FireEngine.setMessage(0, FireEngine.itemLabels[3]);
                        FireEngine.state[1]++;
                    }
                    if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        FireEngine.resetInput();
                        FireEngine.cursorPos = 1;
                    }
                    break;

                case 9:
                    FireEngine.queueState(30, false);
                    FireEngine.queueState(5, false);
                    FireEngine.advanceState();
                    if (FireEngine.getSaveString(7).length() == 0) {
                        FireEngine.cursorPos = 0;
                    } else if (FireEngine.getSaveByte(13) == 2) {
                        FireEngine.cursorPos = 2;
                    } else if (FireEngine.getSaveShort(14) == 1900) {
                        FireEngine.cursorPos = 4;
                    }
                    resumeState = -2;
                    break;

                case 3: {
                    boolean flag = false;
                    if (!FireEngine.confirmPressed() && FireEngine.pointerState != 2) {
                        if (FireEngine.pointerState == 1) {
                            FireEngine.cursorPos = 0;
                        }
                    } else {
                        FireEngine.setPhase(3);
                        int j1 = FireEngine.cursor;
                        // The last row, 4, picks a random chapter from 0 to 3. Masking with 0xffff
                        // keeps the nextInt result non-negative before the modulo.
                        if (j1 == 4) {
                            FireEngine.chapter = (FireEngine.random.nextInt() & 0xffff) % 4;
                            // k1 holds the chapter's three unlock bits from save short 441, three
                            // bits per chapter, and the loop redraws choiceB until it lands on a
                            // set bit. With bits 101 only 0 or 2 can come out. The chosen chapter
                            // needs at least one set bit for the loop to finish.
                            int k1 = FireEngine.getSaveShort(441) >> FireEngine.chapter * 3 & 7;
                            do
                                FireEngine.choiceB = (FireEngine.random.nextInt() & 0xffff) % 3;
                            while ((k1 & 1 << FireEngine.choiceB) == 0);
                            FireEngine.itemLabels[1] = FireEngine.texts[0x3a];
                            FireEngine.state[2] = 1;
                            flag = true;
                        } else {
                            FireEngine.chapter = j1;
                            FireEngine.state[2] = 0;
                            flag = false;
                        }
                        // A random pick skips the sub-choice list and goes to sub-step 6. state[2]
                        // = 1 makes back from sub-step 7 return to the chapter list instead of
                        // sub-step 4.
                        FireEngine.cursorPos = flag ? 6 : 4;
                        // The header label is copied from the chapter's row before sub-step 4 or 6
                        // overwrites labels 6 to 8.
                        FireEngine.itemLabels[0] = FireEngine.itemLabels[6 + FireEngine.chapter];
                    }
                    break;
                }

                case 4: {
                    // Each of the chapter's three entries shows its own text only if its unlock
                    // bit is set, and the locked placeholder otherwise. For bits 101, entries 0
                    // and 2 are named and entry 1 is not. The bits also go to setList as its
                    // last argument, and the message differs only when all three are set.
                    int l = FireEngine.getSaveShort(441) >> FireEngine.chapter * 3 & 7;
                    FireEngine.setList(0, 3, 0, l);
                    FireEngine.itemLabels[6] = FireEngine.itemLabels[2];
                    FireEngine.itemLabels[7] = FireEngine.itemLabels[2];
                    FireEngine.itemLabels[8] = FireEngine.itemLabels[2];
                    if ((l & 1) != 0) {
                        FireEngine.itemLabels[6] = FireEngine.texts[FireEngine.chapter * 3 + 0];
                    }
                    if ((l & 2) != 0) {
                        FireEngine.itemLabels[7] = FireEngine.texts[FireEngine.chapter * 3 + 0 + 1];
                    }
                    if ((l & 4) != 0) {
                        FireEngine.itemLabels[8] = FireEngine.texts[FireEngine.chapter * 3 + 0 + 2];
                    }
                    FireEngine.setMessage(0, FireEngine.texts[(l & 7) != 7 ? 0x8c : 0x38]);
                    FireEngine.setSoftKeys(-2, -3);
                    FireEngine.cursorPos = 5;
                    break;
                }

                case 5:
                    // Confirm stores the chosen entry as choiceB and its label as the header line,
                    // then moves on to the third list; back returns to the chapter list.
                    if (FireEngine.confirmPressed() || FireEngine.pointerState == 2) {
                        FireEngine.setPhase(3);
                        FireEngine.choiceB = FireEngine.cursor;
                        FireEngine.itemLabels[1] = FireEngine.itemLabels[6 + FireEngine.choiceB];
                        FireEngine.cursorPos = 6;
                    } else if (FireEngine.pointerState == 1) {
                        FireEngine.cursorPos = 2;
                    }
                    break;

                case 7:
                    if (FireEngine.confirmPressed() || FireEngine.pointerState == 2) {
                        // Confirm records choiceC, sets timer 1 to 90 and queues states 12, 5
                        // and 14 + chapter*3 + choiceB. So chapter 2 with choiceB 1 queues
                        // state 21, the same formula advanceTurn uses.
                        FireEngine.setTimer(1, 90);
                        FireEngine.choiceC = FireEngine.cursor;
                        FireEngine.queueState(14 + FireEngine.chapter * 3 + FireEngine.choiceB, true);
                        FireEngine.queueState(12, true);
                        FireEngine.queueState(5, true);
                        FireEngine.advanceState();
                    } else if (FireEngine.pointerState == 1) {
                        // Back goes to the chapter list after a random pick and to the entry list
                        // otherwise, using the flag set in sub-step 3.
                        FireEngine.cursorPos = FireEngine.state[2] != 1 ? 4 : 2;
                    }
                    break;

                case 6:
                    // Three rows from texts 0x3b to 0x3d, the same texts pickerScreen uses to
                    // label its three score rows.
                    FireEngine.setList(0, 3, 0, 255);
                    FireEngine.itemLabels[6] = FireEngine.texts[0x3b];
                    FireEngine.itemLabels[7] = FireEngine.texts[0x3c];
                    FireEngine.itemLabels[8] = FireEngine.texts[0x3d];
                    FireEngine.resetInput();
                    FireEngine.setSoftKeys(-2, -3);
                    FireEngine.cursorPos = 7;
                    break;
            }
        }

        // Paint is skipped while exitCode is positive, and in sub-step 9, which only routes
        // elsewhere. k is the row count and l1 the selected row, both kept by FireEngine.
        if (i == 2 && FireEngine.exitCode <= 0) {
            if (FireEngine.currentScene == 9) {
                return;
            }
            int k = FireEngine.itemCount;
            int l1 = FireEngine.cursor;
            // The background is layered: sprite 0 first, then frame 0 clipped to the area below y
            // 53, then the title image through widget 1 at the top right.
            FireEngine.sprites[0].paint(FireEngine.graphics, 0, 0, 0, 0, 0, 0);
            FireEngine.graphics.setClip(0, 53, 240, 267);
            FireEngine.frames[0].paint(FireEngine.graphics, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
            FireEngine.graphics.setClip(0, 0, 240, 320);
            FireEngine.widgets[1].mode = 3;
            FireEngine.widgets[1].drawImage(FireEngine.graphics, FireEngine.titleImage, 238, 40, 24);
            switch (FireEngine.currentScene) {
                case 2:
                // Grid layout for the chapter list. Rows 0 to k-2 alternate between columns
                // centred at x 70 and x 170, with y advancing by 62 after each odd row, and the
                // last row becomes a full-width box below. With k = 5, rows 0 and 1 sit at y 78,
                // rows 2 and 3 at y 140, and the last row at y 202.
                case 3: {
                    FireEngine.widgets[3].mode = 3;
                    FireEngine.widgets[5].mode = 0;
                    int j3 = 78;
                    for (int l3 = 0; l3 < k - 1; l3++) {
                        boolean flag2 = (l3 & 1) != 0;
                        int j4 = flag2 ? 170 : 70;
                        if (l3 == l1) {
                            FireEngine.graphics.setColor(FireEngine.blendColor(16089387, 16777215));
                            FireEngine.graphics.fillRect(j4 - 36, j3, 72, 40);
                            FireEngine.graphics.setColor(0);
                            FireEngine.graphics.drawRect(j4 - 36 - 2, j3 - 2, 75, 43);
                            FireEngine.drawArrow(FireEngine.widgets[5], 1, j4, j3 + 40 + 3, 0, 1, 8);
                            // Only rows from 2 on get an up arrow. The side arrow always points at
                            // the other column: leftwards for odd rows, rightwards for even ones.
                            if (l3 >= 2) {
                                FireEngine.drawArrow(FireEngine.widgets[5], 0, j4, j3 - 3, 0, -1, 8);
                            }
                            if (flag2) {
                                FireEngine.drawArrow(FireEngine.widgets[5], 3, j4 - 36 - 3, j3 + 20, -1, 0, 8);
                            } else {
                                FireEngine.drawArrow(FireEngine.widgets[5], 2, j4 + 36 + 3, j3 + 20, 1, 0, 8);
                            }
                        } else {
                            // Unselected cells show sprite 1 in mode row + 1 behind the label
                            // instead of the highlight fill.
                            FireEngine.sprites[1].mode = l3 + 1;
                            FireEngine.sprites[1].paint(FireEngine.graphics, 2, j4, j3, 0, 0, 0);
                            FireEngine.graphics.setColor(0);
                            FireEngine.graphics.drawRect(j4 - 36, j3, 71, 39);
                        }
                        FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[6 + l3], j4, j3 + 14 + 1, 17);
                        if (flag2) {
                            j3 += 62;
                        }
                    }
                    // The last row is wider and gets only an up arrow when selected. When
                    // unselected, sprite 1 in mode 0 is clipped to its 20-pixel strip.
                    if (l1 == k - 1) {
                        FireEngine.graphics.setColor(FireEngine.blendColor(16089387, 16777215));
                        FireEngine.graphics.fillRect(66, j3, 108, 20);
                        FireEngine.graphics.setColor(0);
                        FireEngine.graphics.drawRect(64, j3 - 2, 111, 23);
                        FireEngine.drawArrow(FireEngine.widgets[5], 0, 120, j3 - 3, 0, -1, 8);
                    } else {
                        FireEngine.graphics.setClip(0, j3, 240, 20);
                        FireEngine.sprites[1].mode = 0;
                        FireEngine.sprites[1].paint(FireEngine.graphics, 1, 120, j3, 0, 0, 0);
                        FireEngine.graphics.setClip(0, 0, 240, 320);
                        FireEngine.graphics.setColor(0);
                        FireEngine.graphics.drawRect(66, j3, 107, 19);
                    }
                    FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[6 + k - 1], 120, j3 + 4, 17);
                    break;
                }

                case 4:
                case 5: {
                    // Entry list layout: the chapter's card sits on the left at (46, 133) with its
                    // header label, and the entries run down the right from y 111 in steps of 36.
                    int k3 = FireEngine.getSaveShort(441) >> FireEngine.chapter * 3 & 7;
                    FireEngine.widgets[3].mode = 3;
                    FireEngine.widgets[5].mode = 0;
                    int m2 = 133;
                    FireEngine.sprites[1].mode = 1 + FireEngine.chapter;
                    FireEngine.sprites[1].paint(FireEngine.graphics, 2, 46, m2, 0, 0, 0);
                    FireEngine.graphics.setColor(0);
                    FireEngine.graphics.drawRect(10, m2, 72, 40);
                    FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[0], 46, 147, 17);
                    m2 -= 22;
                    FireEngine.frames[1].mode = 1 + FireEngine.chapter;
                    for (int l4 = 0; l4 < k; l4++) {
                        if (l4 == l1) {
                            FireEngine.graphics.setColor(FireEngine.blendColor(16089387, 16777215));
                            FireEngine.graphics.fillRect(98, m2, 142, 12);
                            FireEngine.graphics.setColor(0);
                            FireEngine.graphics.drawRect(96, m2 - 2, 145, 15);
                        } else {
                            FireEngine.graphics.setClip(98, m2, 142, 12);
                            FireEngine.frames[1].paint(FireEngine.graphics, 0, 169, m2, 0, 0, 0);
                            FireEngine.graphics.setClip(0, 0, 240, 320);
                            FireEngine.graphics.setColor(0);
                            FireEngine.graphics.drawRect(98, m2, 142, 12);
                        }
                        FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[6 + l4], 100, m2 + 0 + 1, 20);
                        m2 += 36;
                    }

                    if (l1 > 0) {
                        FireEngine.drawArrow(FireEngine.widgets[5], 0, 169, 104, 0, -1, 8);
                    }
                    // 1 << l1 + 1 shifts by l1 + 1, so the down arrow shows only when the next
                    // entry is unlocked. With l1 = 0, bits 011 show it and bits 101 do not.
                    if (l1 < k - 1 && (k3 & 1 << l1 + 1) != 0) {
                        FireEngine.drawArrow(FireEngine.widgets[5], 1, 169, 203, 0, 1, 8);
                    }
                    break;
                }

                case 6:
                case 7: {
                    FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[1], 120, 73, 17);
                    FireEngine.widgets[3].mode = 3;
                    FireEngine.widgets[1].mode = 3;
                    FireEngine.widgets[5].mode = 0;
                    // Rows of 40 pixels with 15-pixel gaps are centred in a 236-pixel band that
                    // starts at y 84. The shift applies to the whole difference, so k = 3 gives
                    // (236 - 120 - 30) >> 1 = 43 and a first row at y 127.
                    int i5 = 84 + (236 - k * 40 - (k - 1) * 15 >> 1);
                    if (l1 > 0) {
                        FireEngine.drawArrow(FireEngine.widgets[5], 0, 120, i5 - 7, 0, -1, 8);
                    }
                    if (l1 < k - 1) {
                        FireEngine.drawArrow(FireEngine.widgets[5], 1, 120, i5 + k * 40 + (k - 1) * 15 + 7, 0, 1, 8);
                    }
                    for (int j5 = 0; j5 < k; j5++) {
                        if (j5 == l1) {
                            FireEngine.graphics.setColor(FireEngine.blendColor(16089387, 16777215));
                            FireEngine.graphics.fillRect(29, i5, 72, 40);
                        } else {
                            FireEngine.sprites[1].paint(FireEngine.graphics, 2, 65, i5, 0, 0, 0);
                        }
                        FireEngine.sprites[1].paint(FireEngine.graphics, 3, 120, i5, 0, 0, 0);
                        FireEngine.sprites[1].paint(FireEngine.graphics, 2, 175, i5, 0, 0, 0);
                        FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[6 + j5], 36, i5 + 14, 20);
                        // Each score slot is indexed chapter*9 + choiceB*3 + row. Its best score
                        // is a four-byte int at 247 + slot*4, and a byte sits at 452 + slot.
                        // Chapter 1, choiceB 2, row 0 gives slot 15 and offsets 307 and 467;
                        // logoScreen writes the same layout.
                        int k5 = FireEngine.getSaveInt(247 + (FireEngine.chapter * 3 * 3 + FireEngine.choiceB * 3 + j5) * 4);
                        byte byte0 = FireEngine.getSaveByte(452 + (FireEngine.chapter * 3 * 3 + FireEngine.choiceB * 3 + j5));
                        FireEngine.widgets[3].drawNumber(FireEngine.graphics, k5, 204, i5 + 14, 24);
                        // The sprite 0 frame is 5 plus levelIndex of the score. It is drawn only
                        // once the slot has a positive score or a positive byte.
                        if (k5 > 0 || byte0 > 0) {
                            FireEngine.sprites[0].paint(FireEngine.graphics, 5 + FireEngine.levelIndex(k5), 120, i5 + 20, 0, 0, 0);
                        }
                        FireEngine.graphics.setColor(0);
                        if (j5 == l1) {
                            FireEngine.graphics.drawRect(27, i5 - 2, 185, 43);
                        } else {
                            FireEngine.graphics.drawRect(29, i5, 182, 40);
                        }
                        i5 += 40 + 15;
                    }

                    break;
                }

                default: {
                    // Fallback list for sub-steps with no layout of their own. Rows are 16 pixels
                    // apart and centred on y 160, so k = 4 starts at 128. (8*l1 << 1) equals
                    // 16*l1, which puts the bar under the selected row.
                    int l2 = 160 - 8 * k;
                    FireEngine.graphics.setColor(65280);
                    FireEngine.graphics.fillRect(0, l2 + (8 * l1 << 1) - 2, 240, 12);
                    for (int i4 = 0; i4 < k; i4++) {
                        FireEngine.widgets[1].drawText(FireEngine.graphics, FireEngine.itemLabels[6 + i4], 120, l2, 17);
                        l2 += 16;
                    }

                    break;
                }

                case 0:
                case 1:
                case 8: {
                    FireEngine.widgets[3].mode = 3;
                    FireEngine.widgets[5].mode = 0;
                    // Main menu layout: rows 0 and 1 are large 40-pixel boxes at y 83 and y 150.
                    // Rows 2 and on form a list of four visible rows from y 217, 18 pixels apart,
                    // starting at the row held in state[0].
                    int i4 = 83;
                    if (l1 == 0) {
                        FireEngine.graphics.setColor(FireEngine.blendColor(16089387, 16777215));
                        FireEngine.graphics.fillRect(12, i4, 216, 40);
                        FireEngine.graphics.setColor(0);
                        FireEngine.graphics.drawRect(10, i4 - 2, 219, 43);
                        FireEngine.drawArrow(FireEngine.widgets[5], 1, 120, i4 + 40 + 3, 0, 1, 8);
                    } else {
                        FireEngine.sprites[1].mode = 0;
                        FireEngine.sprites[1].paint(FireEngine.graphics, 0, 120, i4, 0, 0, 0);
                        FireEngine.graphics.setColor(0);
                        FireEngine.graphics.drawRect(12, i4, 216, 40);
                    }
                    FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[6], 100, i4 + 9, 0);
                    i4 += 67;
                    if (l1 == 1) {
                        FireEngine.graphics.setColor(FireEngine.blendColor(16089387, 16777215));
                        FireEngine.graphics.fillRect(12, i4, 216, 40);
                        FireEngine.graphics.setColor(0);
                        FireEngine.graphics.drawRect(10, i4 - 2, 219, 43);
                        FireEngine.drawArrow(FireEngine.widgets[5], 0, 120, i4 - 3, 0, -1, 8);
                        FireEngine.drawArrow(FireEngine.widgets[5], 1, 120, i4 + 40 + 3, 0, 1, 8);
                    } else {
                        FireEngine.sprites[1].mode = 0;
                        FireEngine.sprites[1].paint(FireEngine.graphics, 0, 120, i4, 0, 0, 0);
                        FireEngine.graphics.setColor(0);
                        FireEngine.graphics.drawRect(12, i4, 216, 40);
                    }
                    // Label 4 is scratch space. It holds the text of row 1, or label 5 while that
                    // row is selected with selectPressed set. Its position depends on language:
                    // 5 lifts it to y + 10, and 4 moves it to x 132.
                    FireEngine.itemLabels[4] = FireEngine.itemLabels[7];
                    if (FireEngine.selectPressed && l1 == 1) {
                        FireEngine.itemLabels[4] = FireEngine.itemLabels[5];
                    }
                    if (FireEngine.language == 5) {
                        FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[4], 148, i4 + 10, 24);
                    } else if (FireEngine.language == 4) {
                        FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[4], 132, i4 + 14, 24);
                    } else {
                        FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[4], 148, i4 + 14, 24);
                    }
                    FireEngine.sprites[0].paint(FireEngine.graphics, 4, 181, i4 + 20, 0, 0, 0);
                    // The score shown in the first box is lastScore, filled in sub-step 0 from the
                    // newest history entry.
                    FireEngine.drawScore(60, 107, FireEngine.lastScore);
                    // keep the selected entry inside the four visible rows
                    if (l1 >= 2) {
                        // Trace with state[0] = 2: selecting row 7 gives 7 >= 6, so the window
                        // starts at 4 and shows rows 4 to 7. Moving back to row 3 then puts the
                        // window start at 3.
                        if (l1 >= FireEngine.state[0] + 4) {
                            FireEngine.state[0] = l1 - 4 + 1;
                        } else if (l1 < FireEngine.state[0]) {
                            FireEngine.state[0] = l1;
                        }
                    }
                    i4 += 67;
                    // The window always draws four rows, from state[0] to state[0] + 3. It reads
                    // label 6 + row and shows label 5 instead on the selected row while
                    // selectPressed is set.
                    for (int j4 = FireEngine.state[0]; j4 < FireEngine.state[0] + 4; j4++) {
                        if (l1 >= 2 && j4 == l1) {
                            FireEngine.graphics.setColor(FireEngine.blendColor(16089387, 16777215));
                            FireEngine.graphics.fillRect(12, i4, 216, 12);
                            FireEngine.graphics.setColor(0);
                            FireEngine.graphics.drawRect(10, i4 - 2, 219, 15);
                        } else {
                            FireEngine.graphics.setClip(12, i4, 216, 12);
                            FireEngine.frames[1].mode = 0;
                            FireEngine.frames[1].paint(FireEngine.graphics, 0, 120, i4, 0, 0, 0);
                            FireEngine.graphics.setClip(0, 0, 240, 320);
                            FireEngine.graphics.setColor(0);
                            FireEngine.graphics.drawRect(12, i4, 216, 12);
                        }
                        FireEngine.widgets[3].mode = 3;
                        FireEngine.itemLabels[4] = FireEngine.itemLabels[6 + j4];
                        if (FireEngine.selectPressed && l1 == j4) {
                            FireEngine.itemLabels[4] = FireEngine.itemLabels[5];
                        }
                        FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[4], 120, i4 + 0 + 1 + 0, 17);
                        i4 += 18;
                    }

                    // Four rows of 18 pixels make 72, so i4 - 72 - 3 sits just above the first
                    // visible row. Arrows appear only while the cursor is inside the list window,
                    // and the down arrow only while rows remain below it.
                    if (l1 == FireEngine.state[0]) {
                        FireEngine.drawArrow(FireEngine.widgets[5], 0, 120, i4 - 72 - 3, 0, -1, 8);
                        if (l1 < k - 1) {
                            FireEngine.drawArrow(FireEngine.widgets[5], 1, 120, i4 - 6 + 3, 0, 1, 8);
                        }
                    } else if (l1 > FireEngine.state[0]) {
                        FireEngine.drawArrow(FireEngine.widgets[5], 0, 120, i4 - 72 - 3, 0, -1, 8);
                        if (l1 < k - 1) {
                            FireEngine.drawArrow(FireEngine.widgets[5], 1, 120, i4 - 6 + 3 - 1, 0, 1, 8);
                        }
                    }
                    break;
                }
            }
            // Frame 1's mode is set back to 1 after the layouts above set it to 0 or chapter + 1.
            FireEngine.frames[1].mode = 1;
            FireEngine.drawMessageBox();
            FireEngine.drawHud();
        }
    }

    // ---------------------------------------------------
    // State: optionsScreen
    // ---------------------------------------------------
    public static void optionsScreen(int j) {
        if (j == 0) {
            // Entry stops music, sets the list and builds the seven row labels. It sets
            // createScene so that selectMenuScreen and pickerScreen, when they run, use their
            // embedded layout.
            FireEngine.stopMusic();
            FireEngine.setList(0, 7, 0, 255);
            optionLabels = new String[7];
            optionLabels[0] = FireEngine.texts[0x11];
            optionLabels[1] = FireEngine.texts[0x13];
            optionLabels[2] = FireEngine.texts[0x12];
            optionLabels[3] = FireEngine.texts[0x1a];
            optionLabels[4] = FireEngine.texts[0x19];
            optionLabels[5] = FireEngine.texts[0x14];
            optionLabels[6] = FireEngine.texts[0xae];
            createScene = true;
        }
        if (j == 1) {
            FireEngine.setSoftKeys(-2, -3);
            FireEngine.updateInput();
            boolean flag = false;
            // A back pointer event, and row 0 whatever its time test gives, both end in popState
            // with soft keys -5 and -1.
            if (FireEngine.pointerState == 1) {
                flag = true;
            }
            int k = FireEngine.cursor;
            // A pending dialog result is handled instead of input on this update. With the value 2,
            // row 1 asks to advance, row 6 clears bit 0 of flags, and row 2 saves and queues
            // state 5. Any value is then cleared.
            if (pendingAction > 0) {
                if (pendingAction == 2) {
                    if (k == 1) {
                        FireEngine.advanceState();
                    } else if (k == 6) {
                        FireEngine.flags &= ~1;
                    } else if (k == 2) {
                        FireEngine.saveGame();
                        FireEngine.queueState(5, true);
                        FireEngine.advanceState();
                    }
                    FireEngine.setSoftKeys(-5, -5);
                }
                pendingAction = 0;
            } else if (FireEngine.confirmPressed() || FireEngine.pointerState == 2) {
                if (k == 0) {
                    // timer is divided by 1000 before the subtraction. With startTime 40 and timer
                    // 20000 the difference is 20, so setPhase(13) runs; at timer 26000 it is 14
                    // and it does not.
                    if (FireEngine.startTime - FireEngine.timer / 1000 > 15) {
                        createScene = false;
                        FireEngine.setPhase(13);
                    }
                    flag = true;
                } else if (k == 2) {
                    // createScene is false only for the length of setPhase(13) and is restored
                    // right after. Anything that reads it during that call sees false, while the
                    // screen's own state stays embedded.
                    createScene = false;
                    FireEngine.setPhase(13);
                    createScene = true;
                    FireEngine.pushState(27);
                } else if (k == 3) {
                    // Row 3 toggles soundOn: switching on stops music and then goes through
                    // setPhase(13), while switching off only stops music. Rows 1 and 4 only set
                    // selectPressed, which paint shows as text 0x119 on that row.
                    FireEngine.soundOn = !FireEngine.soundOn;
                    if (!FireEngine.soundOn) {
                        FireEngine.stopMusic();
                    } else {
                        createScene = false;
                        FireEngine.stopMusic();
                        FireEngine.setPhase(13);
                        createScene = true;
                    }
                } else if (k == 5) {
                    createScene = false;
                    FireEngine.setPhase(13);
                    createScene = true;
                    FireEngine.pushState(9);
                } else if (k == 6) {
                    createScene = false;
                    FireEngine.setPhase(13);
                    createScene = true;
                    FireEngine.pushState(27);
                } else if (k == 1 || k == 4) {
                    FireEngine.selectPressed = true;
                }
            }
            if (flag) {
                FireEngine.setSoftKeys(-5, -1);
                FireEngine.popState();
            }
        }
        if (j == 2) {
            // Paint draws nothing under state 5.
            if (FireEngine.nextStateId() == 5) {
                return;
            }
            // The background text index comes from stateRing at (frame + 1) modulo 32, minus 14;
            // selectMenuScreen uses the same form with frame + 2.
            FireEngine.drawBackground(FireEngine.graphics, FireEngine.texts[FireEngine.stateRing[(FireEngine.frame + 1) % 32] - 14]);
            FireEngine.drawStars();
            FireEngine.drawTop();
            FireEngine.drawBorder();
            FireEngine.drawDialog(37, 53, 166, 214);
            if (!FireEngine.showingMenu) {
                FireEngine.drawHud();
            }
            int i = FireEngine.cursor;
            if (i > 0) {
                FireEngine.drawArrow(FireEngine.widgets[5], 0, 120, 77, 0, -1, 8);
            }
            if (i < 6) {
                FireEngine.drawArrow(FireEngine.widgets[5], 1, 120, 238, 0, 1, 8);
            }
            FireEngine.widgets[3].mode = 3;
            // Rows are 24 pixels apart from y 78. The selected row is outlined and filled with the
            // blended colour, and the other rows get a flat fill.
            for (int k = 0; k < 7; k++) {
                if (k == i) {
                    FireEngine.graphics.setColor(0);
                    FireEngine.graphics.drawRect(47, 78 + 24 * k, 145, 14);
                    FireEngine.graphics.setColor(FireEngine.blendColor(16089387, 16777215));
                } else {
                    FireEngine.graphics.setColor(12632256);
                }
                FireEngine.graphics.fillRect(49, 80 + 24 * k, 142, 11);
                if (FireEngine.selectPressed && i == k) {
                    FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.texts[0x119], 120, 80 + 24 * k, 17);
                } else if (k == 3) {
                    FireEngine.widgets[3].drawText(FireEngine.graphics, optionLabels[0 + k] + FireEngine.texts[FireEngine.soundOn ? 0x1b : 0x1c], 120, 80 + 24 * k, 17);
                } else if (k == 4) {
                    FireEngine.widgets[3].drawText(FireEngine.graphics, optionLabels[0 + k] + FireEngine.texts[FireEngine.vibrateOn ? 0x1b : 0x1c], 120, 80 + 24 * k, 17);
                } else {
                    FireEngine.widgets[3].drawText(FireEngine.graphics, optionLabels[0 + k], 120, 80 + 24 * k, 17);
                }
            }

        }
        if (j == 3) {
            // Leave drops the labels and clears createScene, so screens entered later draw full
            // screen.
            optionLabels = null;
            createScene = false;
        }
    }

    // ---------------------------------------------------
    // State: advanceTurn
    // ---------------------------------------------------
    public static void advanceTurn(int i) {
        if (i == 0) {
            // Entry moves to the next chapter and takes choiceB from that chapter's counter at
            // saveData[437 + chapter], incremented after reading, so successive visits cycle 0, 1,
            // 2; a stored 4 gives 1 and leaves 5. It queues state 14 + chapter*3 + choiceB as
            // stageScreen's sub-step 7 does. Chapter 3 then queues state 13, and other chapters
            // queue 6.
            FireEngine.chapter++;
            FireEngine.choiceB = (FireEngine.saveData[437 + FireEngine.chapter]++ & 255) % 3;
            FireEngine.queueState(14 + FireEngine.chapter * 3 + FireEngine.choiceB, true);
            if (FireEngine.chapter == 3) {
                FireEngine.queueState(13, true);
            } else {
                FireEngine.queueState(6, true);
            }
        }
        if (i == 1) {
            FireEngine.advanceState();
        }
    }

    // ---------------------------------------------------
    // State: scoreGraphScreen
    // ---------------------------------------------------
    public static void scoreGraphScreen(int i) {
        if (i == 0) {
            int j;
            int k;
            // Under state 5 it uses soft keys -2 and -5 and its own bar colour; otherwise -5
            // and -3.
            if (FireEngine.nextStateId() == 5) {
                j = -2;
                k = -5;
                FireEngine.barColor = 5328205;
            } else {
                j = -5;
                k = -3;
                FireEngine.barColor = 1079149;
            }
            FireEngine.setSoftKeys(j, k);
            FireEngine.textColor = 6858447;
            // Eight state slots: [0] and [1] the current point, [2] and [3] the previous point,
            // [4] title width, [5] and [6] the first and last series drawn, [7] 1 while the graph
            // is shown.
            FireEngine.state = new int[8];
            FireEngine.itemLabels = new String[14];

            // The view starts on entry 5, which draws series 0 to 3 with a legend. Entries 0 to 4
            // each draw a single series with a value tag.
            FireEngine.currentScene = 5;
            FireEngine.cursorPos = 5;
            FireEngine.itemLabels[0] = FireEngine.texts[0x2e];
            FireEngine.itemLabels[1] = FireEngine.texts[0x2f];
            FireEngine.itemLabels[2] = FireEngine.texts[0x30];
            FireEngine.itemLabels[3] = FireEngine.texts[0x31];
            FireEngine.itemLabels[4] = FireEngine.texts[0xe9];
            FireEngine.itemLabels[5] = FireEngine.texts[0xea];
            FireEngine.widgets[3].mode = 3;
            FireEngine.widgets[3].setText(FireEngine.itemLabels[0 + FireEngine.currentScene]);
            FireEngine.state[4] = Sprite.lastWidth;

            FireEngine.state[7] = 1;
            FireEngine.setMessage(0, FireEngine.texts[0x8b]);
        }
        if (i == 1) {
            FireEngine.currentScene = FireEngine.cursorPos;
            FireEngine.updateMessage();
            if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                // Keys are ignored, and input is reset, until isMessageTyped reports true.
                if (!FireEngine.isMessageTyped()) {
                    FireEngine.resetInput();
                    return;
                }
                int j = 2;
                // Mask 0x8010 steps to the previous entry and 0x10040 to the next, both wrapping
                // over six entries, so stepping back from 0 gives (0 - 1 + 6) % 6 = 5.
                if ((FireEngine.keysDown & 0x8010) != 0) {
                    j = 1;
                    FireEngine.cursorPos = (FireEngine.currentScene - 1 + 6) % 6;
                } else if ((FireEngine.keysDown & 0x10040) != 0) {
                    j = 1;
                    FireEngine.cursorPos = (FireEngine.currentScene + 1) % 6;
                } else if (FireEngine.updateInput()) {
                    j = -1;
                    if (FireEngine.nextStateId() == 5 && FireEngine.pointerState == 1) {
                        FireEngine.state[7] = 0;
                        FireEngine.cursorPos = 0;
                        FireEngine.popState();
                    } else if (FireEngine.nextStateId() != 5 && FireEngine.pointerState == 2) {
                        FireEngine.queueState(5, true);
                        FireEngine.advanceState();
                    }
                }
                if (j != -1) {
                    // Under state 5 it passes j unchanged and otherwise j - 1, so a move gives
                    // phase 1 or 0 and any other key gives 2 or 1.
                    FireEngine.setPhase(FireEngine.nextStateId() != 5 ? j - 1 : j);
                }
                FireEngine.widgets[3].mode = 3;
                // The title is measured again after each key so the side arrows follow its new
                // width.
                FireEngine.widgets[3].setText(FireEngine.itemLabels[0 + FireEngine.cursorPos]);
                FireEngine.state[4] = Sprite.lastWidth;
            }
        }
        if (i == 2 && FireEngine.state[7] == 1) {
            FireEngine.drawBackground(FireEngine.graphics, FireEngine.texts[0xe]);
            FireEngine.widgets[3].mode = 3;
            FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[0 + FireEngine.cursorPos], 120, 32, 17);
            FireEngine.widgets[5].mode = 0;
            FireEngine.drawArrow(FireEngine.widgets[5], 3, 120 - FireEngine.state[4] / 2 - 2, 37, -1, 0, 8);
            FireEngine.drawArrow(FireEngine.widgets[5], 2, 120 + FireEngine.state[4] / 2 + 2, 37, 1, 0, 8);
            FireEngine.drawAxes(30, 235, 182, 141, true, true, 7, 5, 10, 10, true, 1, 2, FireEngine.language != 2 ? "T" : "Z", FireEngine.language != 2 ? "PCT" : "P");
            FireEngine.state[5] = FireEngine.state[6] = FireEngine.currentScene;
            if (FireEngine.currentScene == 5) {
                FireEngine.state[5] = 0;
                FireEngine.state[6] = 3;
            }
            for (int k = FireEngine.state[5]; k <= FireEngine.state[6]; k++) {
                FireEngine.graphics.setColor(accentColors[k << 1]);
                // y = 232 - (value + 2)*90*320/204/100, evaluated left to right in integers. A
                // stored 10 gives 12*90*320 = 345600, then /204 = 1694, then /100 = 16, so y is
                // 216. The first point comes from offset 396, which is history entry 1, field k.
                int j1 = 0 + FireEngine.saveData[396 + k] + 2;
                FireEngine.state[1] = 232 - j1 * 90 * 320 / 204 / 100;
                if (FireEngine.saveData[436] >= 1) {
                    FireEngine.graphics.fillArc(28, FireEngine.state[1], 6, 6, 0, 360);
                }
                FireEngine.state[2] = 28;
                FireEngine.state[3] = FireEngine.state[1];
                // Later entries l1 are placed 26 pixels apart from x 28. Each is joined to the
                // previous point by a line shifted 3 pixels so it passes through the centres of
                // the 6-pixel dots.
                for (int l1 = 2; l1 <= FireEngine.saveData[436]; l1++) {
                    j1 = 0 + FireEngine.saveData[391 + 5 * l1 + k] + 2;
                    FireEngine.state[1] = 232 - j1 * 90 * 320 / 204 / 100;
                    FireEngine.state[0] = 28 + (l1 - 1) * 26;
                    FireEngine.graphics.drawLine(FireEngine.state[0], FireEngine.state[1] + 3, FireEngine.state[2], FireEngine.state[3] + 3);
                    FireEngine.graphics.fillArc(FireEngine.state[0], FireEngine.state[1], 6, 6, 0, 360);
                    FireEngine.state[2] = FireEngine.state[0];
                    FireEngine.state[3] = FireEngine.state[1];
                }

                if (FireEngine.currentScene == 5) {
                    // In the combined view each series gets a legend mark, a 3-pixel square over a
                    // 7-pixel dash, and its label beside it, all placed from legendPositions[2*(k
                    // - state[5])].
                    FireEngine.graphics.fillRect(legendPositions[k - FireEngine.state[5] << 1] - 1, legendPositions[(k - FireEngine.state[5] << 1) + 1] - 1, 3, 3);
                    FireEngine.graphics.fillRect(legendPositions[k - FireEngine.state[5] << 1] - 3, legendPositions[(k - FireEngine.state[5] << 1) + 1], 7, 1);
                    FireEngine.widgets[1].mode = 1;
                    FireEngine.widgets[1].drawText(FireEngine.graphics, FireEngine.itemLabels[0 + k - FireEngine.state[5]], legendPositions[k - FireEngine.state[5] << 1] + 7, legendPositions[(k - FireEngine.state[5] << 1) + 1] + 1, 6);
                }
                // In the single-series view, a tag above the last point shows the newest entry's
                // value plus 1, clipped to its 24 by 12 box.
                if (FireEngine.saveData[436] >= 1 && FireEngine.currentScene < 5) {
                    int i2 = FireEngine.state[2] - 12;
                    int j2 = FireEngine.state[3] - 3 - 8 - 5;
                    FireEngine.graphics.setClip(i2, j2, 24, 12);
                    FireEngine.graphics.setColor(16764827);
                    FireEngine.graphics.fillRect(i2, j2 + 1, 24, 10);
                    FireEngine.graphics.setColor(0);
                    FireEngine.graphics.drawRect(i2, j2, 23, 11);
                    FireEngine.widgets[1].drawNumber(FireEngine.graphics, FireEngine.saveData[391 + 5 * FireEngine.saveData[436] + k] + 1, i2 + 12 + 1, j2 + 2, 17);
                    FireEngine.graphics.setClip(0, 0, 240, 320);
                }
            }

            FireEngine.drawMessageBox();
            FireEngine.drawHud();
        }
        if (i == 3) {
            // Leave sets the bar and text colours back to fixed values.
            FireEngine.barColor = 16089387;
            FireEngine.textColor = 6858447;
        }
    }

    // ---------------------------------------------------
    // State: aboutScreen
    // ---------------------------------------------------
    public static void aboutScreen(int i) {
        if (i == 0) {
            FireEngine.setSoftKeys(-2, -5);
            FireEngine.itemLabels[0] = FireEngine.texts[0x90];
            // The version text replaces the five-character marker x.x.x in text 0x90. Without the
            // marker, indexOf returns -1 and substring would throw. The label is written into
            // itemLabels as the previous screen left it, so that array must already exist.
            int j = FireEngine.itemLabels[0].indexOf("x.x.x");
            scrollOffset = 0;
            FireEngine.itemLabels[0] = FireEngine.itemLabels[0].substring(0, j) + versionSuffix + FireEngine.itemLabels[0].substring(j + 5, FireEngine.itemLabels[0].length());
        }
        if (i == 1) {
            FireEngine.updateInput();
            // A back pointer event returns through popState with cursorPos 0.
            if (FireEngine.pointerState == 1) {
                FireEngine.cursorPos = 0;
                FireEngine.popState();
            }
        }

        if (i == 2) {
            FireEngine.sprites[0].paint(FireEngine.graphics, 0, 0, 0, 0, 0, 0);
            FireEngine.graphics.setClip(0, 53, 240, 267);
            FireEngine.frames[0].paint(FireEngine.graphics, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
            FireEngine.graphics.setClip(0, 0, 240, 320);
            FireEngine.widgets[1].mode = 3;
            FireEngine.widgets[1].drawImage(FireEngine.graphics, FireEngine.titleImage, 238, 40, 24);
            FireEngine.widgets[1].mode = 1;
            int j = FireEngine.widgets[1].drawWrapped(FireEngine.graphics, FireEngine.itemLabels[0], 120, 178, 240, 234, scrollOffset, true);
            // A positive result from drawWrapped means there is more text to show. The offset then
            // grows by 2 per paint, or by 6 while mask 0x40020 is down or held; otherwise it
            // restarts at 0.
            if (j > 0) {
                scrollOffset += 2;
                if (((FireEngine.keysDown | FireEngine.keysHeld) & 0x40020) != 0) {
                    scrollOffset += 4;
                }
            } else {
                scrollOffset = 0;
            }
            FireEngine.drawHud();
        }
    }

    // ---------------------------------------------------
    // State: profileScreen
    // ---------------------------------------------------
    public static void profileScreen(int i) {
        if (i == 0) {
            // Entry allocates fresh state and labels and starts the sub-step machine at 0.
            FireEngine.state = new int[3];
            FireEngine.itemLabels = new String[14];
            FireEngine.cursorPos = 0;
        }
        if (i == 1) {
            FireEngine.currentScene = FireEngine.cursorPos;
            FireEngine.updateMessage();
            FireEngine.updateInput();
            switch (FireEngine.currentScene) {
                default:
                    break;

                case 0:
                    // Settings list: the rows for soundOn, vibrateOn and the saveData[443] flag
                    // append texts 27 or 28. The flag uses text 27, the one a true soundOn gets,
                    // when it is 0. Two plain rows follow. Label 0 heads the card and label 5 is
                    // the text for a selected row.
                    FireEngine.setList(0, 5, 0, 255);
                    FireEngine.itemLabels[6] = FireEngine.texts[26] + FireEngine.texts[FireEngine.soundOn ? 27 : 28];
                    FireEngine.itemLabels[7] = FireEngine.texts[25] + FireEngine.texts[FireEngine.vibrateOn ? 27 : 28];
                    FireEngine.itemLabels[8] = FireEngine.texts[29] + FireEngine.texts[FireEngine.saveData[443] == 0 ? 27 : 28];
                    FireEngine.itemLabels[9] = FireEngine.texts[30];
                    FireEngine.itemLabels[10] = FireEngine.texts[39];
                    FireEngine.itemLabels[0] = FireEngine.texts[15];
                    FireEngine.itemLabels[5] = FireEngine.texts[281];
                    FireEngine.setMessage(0, FireEngine.texts[145]);
                    FireEngine.setSoftKeys(-2, -3);
                    FireEngine.cursorPos = 1;
                    break;

                case 1: {
                    // A back pointer event calls popState, but the rest of the case still runs
                    // for this update.
                    if (FireEngine.pointerState == 1) {
                        FireEngine.cursorPos = 0;
                        FireEngine.popState();
                    }
                    int j = FireEngine.cursor;
                    // Here a pending dialog result only restores the soft keys before being
                    // cleared.
                    if (pendingAction > 0) {
                        FireEngine.setSoftKeys(-2, -3);
                        pendingAction = 0;
                    }
                    if (FireEngine.confirmPressed() || FireEngine.pointerState == 2) {
                        // Row 0 toggles soundOn at once, either restarting through setPhase(0) or
                        // stopping music, and rebuilds its label. Other rows only set
                        // selectPressed.
                        if (j == 0) {
                            FireEngine.soundOn = !FireEngine.soundOn;
                            if (FireEngine.soundOn) {
                                FireEngine.setPhase(0);
                            } else {
                                FireEngine.stopMusic();
                            }
                            FireEngine.itemLabels[6] = FireEngine.texts[0x1a] + FireEngine.texts[FireEngine.soundOn ? 0x1b : 0x1c];
                        } else {
                            FireEngine.selectPressed = true;
                        }
                    }
                    // Each row has a help message. It is posted only when currentText differs, so
                    // staying on a row does not post it again every update.
                    if (j == 0) {
                        if (!FireEngine.currentText.equals(FireEngine.texts[0x91])) {
                            FireEngine.setMessage(0, FireEngine.texts[0x91]);
                        }
                    } else if (j == 2) {
                        if (!FireEngine.currentText.equals(FireEngine.texts[0x29])) {
                            FireEngine.setMessage(0, FireEngine.texts[0x29]);
                        }
                    } else if (j == 3) {
                        if (!FireEngine.currentText.equals(FireEngine.texts[0x2a])) {
                            FireEngine.setMessage(0, FireEngine.texts[0x2a]);
                        }
                    } else if (j == 4) {
                        if (!FireEngine.currentText.equals(FireEngine.texts[0x2c])) {
                            FireEngine.setMessage(0, FireEngine.texts[0x2c]);
                        }
                    } else if (j == 1 && !FireEngine.currentText.equals(FireEngine.texts[0x28])) {
                        FireEngine.setMessage(0, FireEngine.texts[0x28]);
                    }
                    break;
                }

                case 2: {
                    // Profile view: labels 6 to 9 are the rows. Labels 10 to 12 hold the stored
                    // name, a text chosen by save byte 13, and a date built from bytes 16 and 17
                    // and short 14, so 7, 3 and 1985 read 7/3/1985.
                    FireEngine.setList(0, 3, 0, 255);
                    FireEngine.itemLabels[6] = FireEngine.texts[0xd0];
                    FireEngine.itemLabels[7] = FireEngine.texts[0xd5];
                    FireEngine.itemLabels[8] = FireEngine.texts[0xd6];
                    FireEngine.itemLabels[9] = FireEngine.texts[0xd2];
                    FireEngine.itemLabels[10] = FireEngine.getSaveString(7);
                    FireEngine.itemLabels[11] = FireEngine.getSaveByte(13) != 0 ? FireEngine.texts[0xcf] : FireEngine.texts[0xce];
                    short word0 = FireEngine.getSaveShort(14);
                    byte byte0 = FireEngine.getSaveByte(16);
                    byte byte1 = FireEngine.getSaveByte(17);
                    FireEngine.itemLabels[12] = byte0 + "/" + byte1 + "/" + word0;
                    FireEngine.itemLabels[0] = FireEngine.texts[0x1f];
                    FireEngine.setMessage(0, FireEngine.texts[0x2a]);
                    FireEngine.setSoftKeys(-2, -3);
                    FireEngine.cursorPos = 3;
                    break;
                }

                case 3:
                    if (FireEngine.pointerState == 1) {
                        FireEngine.cursorPos = 0;
                    }
                    if (FireEngine.confirmPressed() || FireEngine.pointerState == 2) {
                        FireEngine.setPhase(3);
                        // The chosen row decides where textInputScreen starts: rows 0, 1 and 2
                        // give resumeState 0, 2 and 4, which are its name, choice and date
                        // sub-steps.
                        resumeState = FireEngine.cursor * 2;
                        FireEngine.cursorPos = 4;
                    }
                    break;

                case 4:
                    // Sub-step 4 saves and queues states 30 and 5, the same pair that
                    // stageScreen's sub-step 9 queues.
                    FireEngine.saveGame();
                    FireEngine.queueState(30, false);
                    FireEngine.queueState(5, false);
                    FireEngine.advanceState();
                    break;
            }
        }
        // Paint runs only when the sub-step did not change during the last update, so a setup case
        // is not painted on the update that moves past it. Sub-step 4 draws nothing.
        if (i == 2 && FireEngine.currentScene == FireEngine.cursorPos) {
            if (FireEngine.currentScene == 4) {
                return;
            }
            FireEngine.sprites[0].paint(FireEngine.graphics, 0, 0, 0, 0, 0, 0);
            FireEngine.graphics.setClip(0, 53, 240, 267);
            FireEngine.frames[0].paint(FireEngine.graphics, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
            FireEngine.graphics.setClip(0, 0, 240, 320);
            FireEngine.widgets[1].mode = 3;
            FireEngine.widgets[1].drawImage(FireEngine.graphics, FireEngine.titleImage, 238, 40, 24);
            FireEngine.widgets[3].mode = 3;
            FireEngine.widgets[5].mode = 0;
            int i2 = 133;
            FireEngine.sprites[1].mode = 0;
            FireEngine.sprites[1].paint(FireEngine.graphics, 2, 46, i2, 0, 0, 0);
            FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[0], 47, 152, 3);
            FireEngine.graphics.setColor(0);
            FireEngine.graphics.drawRect(10, i2, 72, 40);
            i2 -= 34;
            if (FireEngine.cursor > 0) {
                FireEngine.drawArrow(FireEngine.widgets[5], 0, 169, 98, 0, -1, 8);
            }
            FireEngine.frames[1].mode = 0;
            for (int i3 = 0; i3 < FireEngine.itemCount; i3++) {
                if (i3 == FireEngine.cursor) {
                    FireEngine.graphics.setColor(FireEngine.blendColor(16089387, 16777215));
                    FireEngine.graphics.fillRect(98, i2, 142, 12);
                    FireEngine.graphics.setColor(0);
                    FireEngine.graphics.drawRect(96, i2 - 2, 145, 15);
                } else {
                    FireEngine.graphics.setClip(98, i2, 142, 12);
                    FireEngine.frames[1].paint(FireEngine.graphics, 0, 169, i2, 0, 0, 0);
                    FireEngine.graphics.setClip(0, 0, 240, 320);
                    FireEngine.graphics.setColor(0);
                    FireEngine.graphics.drawRect(98, i2, 142, 12);
                }
                FireEngine.itemLabels[4] = FireEngine.itemLabels[6 + i3];
                if (FireEngine.selectPressed && FireEngine.cursor == i3) {
                    FireEngine.itemLabels[4] = FireEngine.itemLabels[5];
                }
                FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[4], 100, i2 + 0 + 1, 20);
                // In the profile view each row also prints its stored value on a second line at
                // the right edge, so rows take 36 pixels instead of 24.
                if (FireEngine.currentScene == 2 || FireEngine.currentScene == 3) {
                    i2 += 12;
                    FireEngine.widgets[1].mode = 1;
                    FireEngine.widgets[1].drawText(FireEngine.graphics, FireEngine.itemLabels[10 + i3], 237, i2 + 3, 24);
                }
                i2 += 24;
            }

            if (FireEngine.cursor < FireEngine.itemCount - 1) {
                FireEngine.drawArrow(FireEngine.widgets[5], 1, 169, i2 + 2 - 12, 0, 1, 8);
            }
            FireEngine.frames[1].mode = 1;
            FireEngine.drawMessageBox();
            FireEngine.drawHud();
        }
    }

    // ---------------------------------------------------
    // State: confirmScreen
    // ---------------------------------------------------
    public static void confirmScreen(int i) {
        if (i == 0) {
            pendingAction = 0;
            confirmTextId = 175;
            FireEngine.setSoftKeys(-2, -3);
        }
        if (i == 1) {
            FireEngine.updateInput();
            // Any pointer event closes the dialog. It leaves 2 in pendingAction for pointer state 2
            // and 1 otherwise, for the next screen's update to act on.
            if (FireEngine.pointerState != 0) {
                pendingAction = 1;
                if (FireEngine.pointerState == 2) {
                    pendingAction = 2;
                }
                FireEngine.popState();
            }
        }
        if (i == 2) {
            // frame is advanced by one only for renderScene and then restored, so painting leaves
            // the current state's index as it was.
            int savedFrame = FireEngine.frame;
            FireEngine.frame = (FireEngine.frame + 1) % 32;
            FireEngine.renderScene(2);
            FireEngine.frame = savedFrame;
            FireEngine.drawDialog(37, 53, 166, 214);
            FireEngine.widgets[3].mode = 3;
            FireEngine.widgets[3].drawWrapped(FireEngine.graphics, FireEngine.texts[confirmTextId], 120, 103, 145, 187, 0, true);
            FireEngine.widgets[1].mode = 1;
            FireEngine.widgets[1].drawText(FireEngine.graphics, FireEngine.texts[0x92], 40, 257, 20);
            FireEngine.widgets[1].drawText(FireEngine.graphics, FireEngine.texts[0x93], 200, 257, 24);
            FireEngine.drawHud();
        }
    }

    // ---------------------------------------------------
    // State: highScoreScreen
    // ---------------------------------------------------
    public static void highScoreScreen(int i) {
        if (i == 0) {
            // The 41 state slots: [0] rising bar level and [1] its step, [4] bar scale, [9] value
            // per pixel, [10] step counter, [11] message index, [13] new average, [14] previous
            // average, [15] animated difference, [16] animated total, [17] sum of the four scores,
            // [18] sum of saveData 391 to 394, [5] to [8] paint scratch, [39] sprite reset
            // counter.
            FireEngine.state = new int[41];
            FireEngine.itemLabels = new String[4];
            FireEngine.state[0] = 0;
            FireEngine.state[1] = 1;
            FireEngine.cursorPos = 0;
            FireEngine.state[2] = 0;
            FireEngine.state[3] = 0;
            FireEngine.state[4] = 0;
            // state[4] becomes the largest of the four scores.
            for (int j = 0; j < 4; j++) {
                if (FireEngine.state[4] < FireEngine.scores[j]) {
                    FireEngine.state[4] = FireEngine.scores[j];
                }
            }

            // The scale turns values into pixels. Above 1000 the divisor is max/120, so a maximum
            // of 2400 gives 20 and a tallest bar of 120 pixels; otherwise the scale is fixed at
            // 1000 with divisor 8.
            if (FireEngine.state[4] > 1000) {
                FireEngine.state[9] = FireEngine.state[4] / 120;
            } else {
                FireEngine.state[4] = 1000;
                FireEngine.state[9] = 8;
            }
            FireEngine.itemLabels[0] = FireEngine.texts[0x32];
            FireEngine.itemLabels[1] = FireEngine.texts[0x33];
            FireEngine.itemLabels[2] = FireEngine.texts[0x34];
            FireEngine.itemLabels[3] = FireEngine.texts[0x35];
            // history keeps at most eight entries; drop the oldest when full
            if (FireEngine.saveData[436] < 8) {
                FireEngine.saveData[436]++;
            } else {
                // Seven five-byte entries, offsets 401 to 435, move down to start at 396. The
                // count stays 8, and the last entry is rewritten below.
                System.arraycopy(FireEngine.saveData, 401, FireEngine.saveData, 396, 35);
            }
            // The new entry at 391 + count*5 copies the four values held at offsets 391 to 394.
            // Its field 4 is first zeroed and then set to their average.
            FireEngine.saveData[391 + FireEngine.saveData[436] * 5 + 0] = FireEngine.saveData[391];
            FireEngine.saveData[391 + FireEngine.saveData[436] * 5 + 1] = FireEngine.saveData[392];
            FireEngine.saveData[391 + FireEngine.saveData[436] * 5 + 2] = FireEngine.saveData[393];
            FireEngine.saveData[391 + FireEngine.saveData[436] * 5 + 3] = FireEngine.saveData[394];
            FireEngine.saveData[391 + FireEngine.saveData[436] * 5 + 4] = 0;
            FireEngine.state[17] = 0;
            FireEngine.state[18] = 0;
            for (int j1 = 0; j1 < 4; j1++) {
                FireEngine.state[18] += FireEngine.saveData[391 + j1];
                FireEngine.state[17] += FireEngine.scores[j1];
            }
            FireEngine.state[16] = 0;
            // The average is the integer sum divided by four, stored as a byte: 10, 20, 30 and 41
            // sum to 101 and give 25.
            FireEngine.saveData[391 + FireEngine.saveData[436] * 5 + 4] = (byte) (FireEngine.state[18] / 4);
            FireEngine.state[10] = 0;
            FireEngine.state[13] = FireEngine.saveData[391 + FireEngine.saveData[436] * 5 + 4];
            FireEngine.state[14] = FireEngine.state[13];
            // The previous average is field 4 of the entry before, or 0 when this is the only
            // entry.
            FireEngine.state[14] = FireEngine.saveData[436] <= 1 ? 0 : FireEngine.saveData[391 + (FireEngine.saveData[436] - 1) * 5 + 4];
            fireworks = new Firework[5];
            FireEngine.state[39] = 0;
            for (int k1 = 0; k1 < 5; k1++) {
                FireEngine.sprites[1].setFrame(k1, 0, true);
                // Sprite 1 frames are reset, and the fireworks are built with first argument k1 %
                // 4, which runs 0, 1, 2, 3, 0.
                fireworks[k1] = new Firework(k1 % 4, k1);
            }

        }
        if (i == 1) {
            FireEngine.currentScene = FireEngine.cursorPos;
            switch (FireEngine.currentScene) {
                default:
                    break;

                case 0:
                    // Sub-step 0 raises the bar level by a step that grows every update, giving 1,
                    // 3, 6, 10 and so on, while the total grows by sum*step/scale. Either one
                    // reaching its target, or any key, snaps both to their final values.
                    FireEngine.state[0] += FireEngine.state[1];
                    FireEngine.state[1]++;
                    FireEngine.state[16] += FireEngine.state[17] * FireEngine.state[1] / FireEngine.state[4];
                    if (FireEngine.state[16] >= FireEngine.state[17] || FireEngine.state[0] >= FireEngine.state[4] || (FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        FireEngine.state[16] = FireEngine.state[17];
                        FireEngine.state[0] = FireEngine.state[4];
                        FireEngine.cursorPos = 1;
                        FireEngine.setPhase(2);
                    }
                    break;

                case 1:
                    // Any key goes to sub-step 2 when hasHistoryChart reports true, and straight to 3
                    // otherwise.
                    if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        if (FireEngine.hasHistoryChart()) {
                            FireEngine.cursorPos = 2;
                        } else {
                            FireEngine.cursorPos = 3;
                        }
                    }
                    break;

                case 2:
                    if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        FireEngine.cursorPos = 3;
                    }
                    break;

                case 3:
                    // Eleven updates increment the counter and the twelfth moves on, unless a key
                    // comes first. timer is reset for the count in sub-step 4.
                    if (FireEngine.state[10] <= 10 && (FireEngine.keysDown | FireEngine.keysHeld) == 0) {
                        FireEngine.state[10]++;
                    } else {
                        FireEngine.cursorPos = 4;
                        FireEngine.timer = 0;
                        FireEngine.state[10] = 0;
                    }
                    break;

                case 4:
                    // The difference counts up linearly over 3000 ms of timer, so with a
                    // difference of 20, timer 1500 shows 10. It ends with the exact difference
                    // once it reaches the target or a key is pressed.
                    if (FireEngine.state[14] + FireEngine.state[15] == FireEngine.state[13] || (FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        FireEngine.state[15] = FireEngine.state[13] - FireEngine.state[14];
                        FireEngine.cursorPos = 5;
                        FireEngine.state[10] = 0;
                    } else {
                        FireEngine.state[10]++;
                        FireEngine.state[15] = (FireEngine.state[13] - FireEngine.state[14]) * FireEngine.timer / 3000;
                        FireEngine.timer = (int) (FireEngine.timer + FireEngine.deltaTime);
                        if (FireEngine.timer > 3000) {
                            FireEngine.timer = 3000;
                        }
                    }
                    break;

                case 5:
                    FireEngine.updateMessage();
                    if (FireEngine.state[10] == 0) {
                        // Once per visit the phase is set to 3 plus (new average - 1)/20 clamped
                        // to 0..4, so an average of 45 gives 44/20 = 2 and phase 5. The message
                        // text comes from pickTier.
                        int l = (FireEngine.state[13] - 1) / 20;
                        if (l < 0) {
                            l = 0;
                        } else if (l > 4) {
                            l = 4;
                        }
                        FireEngine.setPhase(3 + l);
                        FireEngine.state[11] = FireEngine.pickTier(FireEngine.state[14], FireEngine.state[13]);
                        FireEngine.setMessage(0, FireEngine.texts[FireEngine.state[11]]);
                        // tier comes from d = new - previous: d above 10 gives 1, 1 to 10 gives 2,
                        // exactly 0 gives 3, a drop of 1 to 5 gives 4, and a larger drop gives 5.
                        FireEngine.tier = FireEngine.state[13] - FireEngine.state[14] <= 10 ? FireEngine.state[13] - FireEngine.state[14] <= 0 ? FireEngine.state[14] - FireEngine.state[13] <= 5 ? FireEngine.state[14] - FireEngine.state[13] <= 0 ? 3 : 4 : 5 : 2 : 1;
                        FireEngine.state[10]++;
                    }
                    // Any key in sub-step 5 queues state 7 and asks to advance.
                    if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        FireEngine.queueState(7, false);
                        FireEngine.advanceState();
                    }
                    break;
            }
        }
        if (i == 2) {
            FireEngine.drawBackground(FireEngine.graphics, FireEngine.texts[0x44]);
            if (FireEngine.currentScene <= 1) {
                // Bar chart for sub-steps 0 and 1. Each bar is the smaller of its score and the
                // rising level, divided by state[9], at x 38 + 48*j, standing on y 266. A score of
                // 600 with divisor 8 is 75 pixels tall, with its top at 191.
                FireEngine.drawAxes(33, 265, 195, 1000 / FireEngine.state[9], false, true, 0, 5, 10, 38, false, -1, 1, "", "");
                for (int j = 0; j < 4; j++) {
                    if (FireEngine.state[0] > FireEngine.scores[j]) {
                        FireEngine.state[5] = FireEngine.scores[j];
                    } else {
                        FireEngine.state[5] = FireEngine.state[0];
                    }
                    FireEngine.graphics.setColor(accentColors[j << 1]);
                    FireEngine.state[8] = FireEngine.state[5] / FireEngine.state[9];
                    FireEngine.state[6] = 38 + 48 * j;
                    FireEngine.state[7] = 266 - FireEngine.state[8];
                    FireEngine.graphics.fillRect(FireEngine.state[6], FireEngine.state[7], 38, FireEngine.state[8]);
                    FireEngine.graphics.setColor(0);
                    FireEngine.graphics.drawRect(FireEngine.state[6], FireEngine.state[7], 38, FireEngine.state[8]);
                    FireEngine.graphics.setColor(accentColors[(j << 1) + 1]);
                    FireEngine.graphics.fillRect(FireEngine.state[6], FireEngine.state[7] - 8 - 2 - 1, 38, 10);
                    FireEngine.graphics.setColor(0);
                    FireEngine.graphics.drawRect(FireEngine.state[6], FireEngine.state[7] - 8 - 2 - 1, 38, 10);
                    FireEngine.widgets[1].mode = 1;
                    FireEngine.widgets[1].drawNumber(FireEngine.graphics, FireEngine.state[5], FireEngine.state[6] + 19, FireEngine.state[7] - 1, 33);
                    FireEngine.widgets[1].mode = 1;
                    FireEngine.widgets[1].drawText(FireEngine.graphics, FireEngine.itemLabels[j], FireEngine.state[6] + 19 + 1, 269, 17);
                }

                FireEngine.widgets[1].mode = 1;
                FireEngine.drawPressKey(FireEngine.widgets[1], 120, 319, 33);
                FireEngine.widgets[3].mode = 3;
                FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.texts[0x16], 101, 40, 17);
                FireEngine.widgets[3].mode = 2;
                // The animated total is drawn at the top right beside its title text.
                FireEngine.widgets[3].drawNumber(FireEngine.graphics, FireEngine.state[16], 236, 40, 9);
            } else if (FireEngine.currentScene == 3 || FireEngine.currentScene == 4 || FireEngine.currentScene == 5) {
                FireEngine.graphics.setColor(13816530);
                FireEngine.graphics.fillRect(0, 95, 240, 130);
                FireEngine.graphics.setColor(16359737);
                FireEngine.graphics.fillRect(0, 97, 240, 12);
                FireEngine.graphics.setColor(14642688);
                FireEngine.graphics.drawLine(0, 95, 240, 95);
                FireEngine.graphics.drawLine(0, 225, 240, 225);
                FireEngine.graphics.setColor(-1);
                FireEngine.graphics.drawLine(0, 96, 240, 96);
                FireEngine.graphics.drawLine(0, 224, 240, 224);
                FireEngine.widgets[1].mode = 1;
                FireEngine.widgets[1].drawText(FireEngine.graphics, FireEngine.texts[0x45], 120, 103, 3);
                if (FireEngine.currentScene >= 3) {
                    FireEngine.drawScore(60, 160, FireEngine.state[14]);
                }
                if (FireEngine.currentScene >= 4) {
                    // When the previous average is at least the new one, the running value is
                    // drawn as a score. Otherwise widget 0 shows frame 3 + value/10 with the value
                    // plus 1 as a percentage, so 25 gives frame 5 and 26%.
                    if (FireEngine.state[14] >= FireEngine.state[13]) {
                        FireEngine.drawScore(180, 160, FireEngine.state[14] + FireEngine.state[15]);
                    } else {
                        int i2 = FireEngine.state[14] + FireEngine.state[15];
                        FireEngine.widgets[0].paint(FireEngine.graphics, 0, 180, 160, 0, 0, 0);
                        FireEngine.widgets[0].paint(FireEngine.graphics, 3 + i2 / 10, 180, 160, 0, 0, 0);
                        FireEngine.widgets[3].mode = 1;
                        FireEngine.sprites[2].drawText(FireEngine.graphics, "" + (i2 > 0 ? i2 + 1 : 0) + "%", 180, 156, 17);
                    }
                }
                if (FireEngine.currentScene >= 5) {
                    FireEngine.drawMessageBox();
                }
                // Outside sub-step 3 the marker is always drawn. In sub-step 3 it is drawn only
                // when the counter is a multiple of three.
                if (FireEngine.currentScene != 3 || FireEngine.state[10] % 3 == 0) {
                    FireEngine.widgets[5].mode = 0;
                    FireEngine.widgets[5].paint(FireEngine.graphics, 2, 120, 160, 0, 0, 0);
                }
                FireEngine.widgets[1].mode = 1;
                FireEngine.drawPressKey(FireEngine.widgets[1], 120, 225, 33);
                if (FireEngine.state[15] > 0) {
                    // Spawn points are random, with x from 151 to 601 and y from 33 to 65. Masking
                    // with 0x7fffffff keeps nextInt non-negative before the modulo.
                    int j2 = ((FireEngine.random.nextInt() & 0x7fffffff) % 1801 >> 2) + 150 + 1;
                    int k2 = ((FireEngine.random.nextInt() & 0x7fffffff) % 65 >> 1) + 32 + 1;
                    particleSpawnCounter++;
                    for (int k3 = 0; k3 < 5; k3++) {
                        if (fireworks[k3].finished && particleSpawnCounter > 4) {
                            fireworks[k3].init(j2, k2, (FireEngine.random.nextInt() & 0x7fffffff) % 4 == 0);
                            particleSpawnCounter = 0;
                        }
                        fireworks[k3].update();
                    }

                    FireEngine.graphics.setClip(0, 0, 240, 320);
                    // Every seventh paint while the difference is positive resets the five sprite
                    // 1 frames and draws one extra random number.
                    if (++FireEngine.state[39] > 6) {
                        FireEngine.state[39] = 0;
                        FireEngine.random.nextInt();
                        for (int k4 = 0; k4 < 5; k4++) {
                            FireEngine.sprites[1].setFrame(k4, 0, true);
                        }

                    }
                    for (int l3 = 0; l3 < 5; l3++) {
                        fireworks[l3].draw(FireEngine.graphics);
                    }

                }
            } else if (FireEngine.currentScene == 2) {
                // Sub-step 2 shows text 199 and the graph from drawGraph.
                FireEngine.drawBackground(FireEngine.graphics, FireEngine.texts[199]);
                FireEngine.drawGraph();
                FireEngine.widgets[1].mode = 1;
                FireEngine.drawPressKey(FireEngine.widgets[1], 120, 296, 17);
            }
        }
        if (i == 3) {
            // Leave clears all stage selections to -1 and resets input.
            FireEngine.choiceA = -1;
            FireEngine.chapter = -1;
            FireEngine.choiceB = -1;
            FireEngine.choiceC = -1;
            FireEngine.resetInput();
        }
    }

    // ---------------------------------------------------
    // State: logoScreen2
    // ---------------------------------------------------
    public static void logoScreen2(int i) {
        if (i == 0) {
            FireEngine.state = new int[1];
            musicEnabled = 0;
            FireEngine.state[0] = 0;
            splashTimer = 0;
            splashStage = 0;
        }
        if (i == 1 && splashStage == 0) {
            // While stage 0 lasts, every update adds the frame time, copies cMIDlet.soundEnabled
            // into soundOn and asks to advance. Past 4000 ms, musicEnabled mirrors the same
            // setting.
            splashTimer = (int) (splashTimer + FireEngine.deltaTime);
            if (splashTimer > 4000) {
                musicEnabled = cMIDlet.soundEnabled ? 1 : 0;
            }
            FireEngine.soundOn = cMIDlet.soundEnabled;
            FireEngine.advanceState();
        }
        if (i == 2) {
            FireEngine.graphics.setClip(0, 0, 240, 320);
            FireEngine.graphics.setColor(0);
            FireEngine.graphics.fillRect(0, 0, 240, 320);
            // The banner is a filled strip from y 108 to 211 with lines near both edges and text
            // 143 wrapped inside it.
            if (splashStage == 0) {
                FireEngine.graphics.setColor(16750848);
                FireEngine.graphics.fillRect(0, 108, 240, 104);
                FireEngine.graphics.setColor(0);
                FireEngine.graphics.drawLine(0, 109, 240, 109);
                FireEngine.graphics.drawLine(0, 210, 240, 210);
                FireEngine.widgets[1].mode = 1;
                FireEngine.widgets[1].drawWrapped(FireEngine.graphics, FireEngine.texts[143], 120, 160, 210, 104, 0, true);
            }
        }
        if (i == 3) {
            FireEngine.setSoftKeys(-5, -5);
        }
    }

    // ---------------------------------------------------
    // State: selectMenuScreen
    // ---------------------------------------------------
    public static void selectMenuScreen(int i) {
        if (i == 0) {
            guideTexts = new String[28];
            optionSelection = new int[5];
            FireEngine.setSoftKeys(-2, -5);
            // Inside the options screen the view opens on the current chapter and choiceB; on its
            // own it opens on group 0, entry 0.
            if (!createScene) {
                optionSelection[0] = 0;
                optionSelection[1] = 0;
            } else {
                optionSelection[0] = FireEngine.chapter;
                optionSelection[1] = FireEngine.choiceB;
            }
            guideTexts[0] = FireEngine.texts[0x2e];
            guideTexts[1] = FireEngine.texts[0x2f];
            guideTexts[2] = FireEngine.texts[0x30];
            guideTexts[3] = FireEngine.texts[0x31];
            // Entry titles use texts 0 to 11, the same ones stageScreen shows as chapter*3 + n.
            // Body texts use 0x7f to 0x8a.
            for (int j = 0; j < 12; j++) {
                guideTexts[4 + j] = FireEngine.texts[0 + j];
                guideTexts[16 + j] = FireEngine.texts[0x7f + j];
            }

            FireEngine.widgets[3].mode = 4;
            FireEngine.widgets[3].setText(guideTexts[0 + optionSelection[0]]);
            optionSelection[4] = Sprite.lastWidth;
        }
        if (i == 1) {
            FireEngine.updateInput();
            // Movement is handled only on its own, not inside the options screen. Masks 0x8010 and
            // 0x10040 step the focused row backward or forward with wrap, and 0x4004 and 0x20100
            // move focus between the two rows. A group change resets the entry to 0, and any group
            // or entry change resets the body scroll.
            if ((FireEngine.keysDown | FireEngine.keysHeld) != 0 && !createScene) {
                Sprite.dirty = false;
                int j = 2;
                if ((FireEngine.keysDown & 0x8010) != 0) {
                    j = 1;
                    if (optionSelection[3] == 0) {
                        optionSelection[1] = 0;
                        // Wrap trace: group 0 stepped back becomes 3, and entry 2 stepped forward
                        // becomes 0.
                        if (--optionSelection[0] < 0) {
                            optionSelection[0] = 3;
                        }
                    } else if (--optionSelection[1] < 0) {
                        optionSelection[1] = 2;
                    }
                    optionSelection[2] = 0;
                } else if ((FireEngine.keysDown & 0x10040) != 0) {
                    j = 1;
                    if (optionSelection[3] == 0) {
                        optionSelection[1] = 0;
                        if (++optionSelection[0] >= 4) {
                            optionSelection[0] = 0;
                        }
                    } else if (++optionSelection[1] >= 3) {
                        optionSelection[1] = 0;
                    }
                    optionSelection[2] = 0;
                } else if ((FireEngine.keysDown & 0x4004) != 0) {
                    j = 1;
                    if (--optionSelection[3] < 0) {
                        optionSelection[3] = 1;
                    }
                } else if ((FireEngine.keysDown & 0x20100) != 0) {
                    j = 1;
                    if (++optionSelection[3] >= 2) {
                        optionSelection[3] = 0;
                    }
                }

                // setPhase runs only when no pointer event is pending. The text widget is measured
                // again so paint can place the arrows beside the focused title.
                if (FireEngine.pointerState == 0) {
                    FireEngine.setPhase(j);
                }
                FireEngine.widgets[3].mode = 4;
                if (optionSelection[3] == 0) {
                    FireEngine.widgets[3].setText(guideTexts[0 + optionSelection[0]]);
                } else {
                    // The entry title index is 4 + 3*group + entry, so group 2, entry 1 reads
                    // guideTexts[11].
                    FireEngine.widgets[3].setText(guideTexts[4 + 3 * optionSelection[0] + optionSelection[1]]);
                }
                optionSelection[4] = Sprite.lastWidth;
            }
            // A back pointer event leaves; outside the options screen it also resets cursorPos to
            // 0.
            if (FireEngine.pointerState == 1) {
                if (!createScene) {
                    FireEngine.cursorPos = 0;
                }
                FireEngine.popState();
                FireEngine.setSoftKeys(-5, -3);
            }
        }

        if (i == 2) {
            int k = 0;
            // Inside the options screen, paint redraws the options background and draws the dialog
            // panel over it, and k = 62 shrinks the body box. On its own it draws the two labelled rows,
            // with arrows beside the focused one.
            if (createScene) {
                FireEngine.drawBackground(FireEngine.graphics, FireEngine.texts[FireEngine.stateRing[(FireEngine.frame + 2) % 32] - 14]);
                FireEngine.drawStars();
                FireEngine.drawTop();
                FireEngine.drawBorder();
                FireEngine.drawDialog(37, 53, 166, 214);
                k = 62;
            } else {
                FireEngine.barColor = 5328205;
                FireEngine.textColor = 6858447;
                FireEngine.drawBackground(FireEngine.graphics, FireEngine.texts[0x14]);
            }
            if (!createScene) {
                if (optionSelection[3] == 0) {
                    FireEngine.widgets[3].mode = 3;
                } else {
                    FireEngine.widgets[3].mode = 4;
                }
                FireEngine.widgets[3].drawText(FireEngine.graphics, guideTexts[0 + optionSelection[0]], 210, 60, 24);
                FireEngine.widgets[5].mode = 0;
                if (optionSelection[3] == 0) {
                    FireEngine.drawArrow(FireEngine.widgets[5], 3, 210 - optionSelection[4] - 2, 65, -1, 0, 8);
                    FireEngine.drawArrow(FireEngine.widgets[5], 2, 212, 65, 1, 0, 8);
                }
                FireEngine.widgets[3].mode = 1;
                FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.texts[0x37], 30, 60, 20);
                if (optionSelection[3] == 1) {
                    FireEngine.widgets[3].mode = 3;
                } else {
                    FireEngine.widgets[3].mode = 4;
                }
                FireEngine.widgets[3].drawText(FireEngine.graphics, guideTexts[4 + 3 * optionSelection[0] + optionSelection[1]], 210, 76, 24);
                if (optionSelection[3] == 1) {
                    FireEngine.drawArrow(FireEngine.widgets[5], 3, 210 - optionSelection[4] - 3, 81, -1, 0, 8);
                    FireEngine.drawArrow(FireEngine.widgets[5], 2, 212, 81, 1, 0, 8);
                }
                FireEngine.widgets[3].mode = 1;
                FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.texts[0x36], 30, 76, 20);
                k = 0;
                FireEngine.barColor = 16089387;
                FireEngine.textColor = 6858447;
            }
            FireEngine.widgets[1].mode = 1;
            // Body box: on its own it is centred at y 160 + 46 = 206, 216 wide and 228 tall.
            // Inside the options screen it is at y 160, 186 wide and 166 tall. The body scroll
            // advances while drawWrapped reports more text.
            if (FireEngine.widgets[1].drawWrapped(FireEngine.graphics, guideTexts[16 + 3 * optionSelection[0] + optionSelection[1]], 120, 160 + (!createScene ? (92 - k) / 2 : 0), !createScene ? 216 : 186, 320 - k - 92, optionSelection[2], true) > 0) {
                optionSelection[2]++;
            } else {
                optionSelection[2] = 0;
            }
            FireEngine.drawHud();
        }
        if (i == 3) {
            // Leave drops the texts and the selection so the next entry rebuilds them.
            guideTexts = null;
            optionSelection = null;
        }
    }

    // ---------------------------------------------------
    // State: pickerScreen
    // ---------------------------------------------------
    public static void pickerScreen(int i) {
        if (i == 0) {
            pickerLabels = new String[16];
            pickerValues = new int[14];
            FireEngine.setSoftKeys(-2, -5);
            FireEngine.setMessage(0, FireEngine.texts[0x39]);
            // Group and entry start at 0, and the message text 0x39 belongs to the focused group
            // row.
            pickerValues[0] = 0;
            pickerValues[1] = 0;
            pickerLabels[0] = FireEngine.texts[0x2e];
            pickerLabels[1] = FireEngine.texts[0x2f];
            pickerLabels[2] = FireEngine.texts[0x30];
            pickerLabels[3] = FireEngine.texts[0x31];
            for (int j = 0; j < 12; j++) {
                pickerLabels[4 + j] = FireEngine.texts[0 + j];
            }

            FireEngine.widgets[3].mode = 4;
            FireEngine.widgets[3].setText(pickerLabels[0 + pickerValues[0]]);
            // Adding 14 to the measured width puts each side arrow 9 pixels beyond the title's
            // half width.
            pickerValues[4] = Sprite.lastWidth + 14;
        }
        if (i == 1) {
            // The scene update runs only when the picker is on its own. A back pointer event
            // leaves, and also resets cursorPos when on its own.
            if (!createScene) {
                FireEngine.updateMessage();
            }
            FireEngine.updateInput();
            if (FireEngine.pointerState == 1) {
                if (!createScene) {
                    FireEngine.cursorPos = 0;
                }
                FireEngine.popState();
            }
            if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                int j = 2;
                // Key handling mirrors selectMenuScreen: the group wraps over 4, the entry over 3
                // and focus over 2 rows, and a group change resets the entry to 0. Unlike there,
                // it also runs inside the options screen.
                if ((FireEngine.keysDown & 0x8010) != 0) {
                    j = 1;
                    if (pickerValues[3] == 0) {
                        pickerValues[1] = 0;
                        if (--pickerValues[0] < 0) {
                            pickerValues[0] = 3;
                        }
                    } else if (--pickerValues[1] < 0) {
                        pickerValues[1] = 2;
                    }
                } else if ((FireEngine.keysDown & 0x10040) != 0) {
                    j = 1;
                    if (pickerValues[3] == 0) {
                        pickerValues[1] = 0;
                        if (++pickerValues[0] >= 4) {
                            pickerValues[0] = 0;
                        }
                    } else if (++pickerValues[1] >= 3) {
                        pickerValues[1] = 0;
                    }
                } else if ((FireEngine.keysDown & 0x4004) != 0) {
                    j = 1;
                    if (--pickerValues[3] < 0) {
                        pickerValues[3] = 1;
                    }
                } else if ((FireEngine.keysDown & 0x20100) != 0) {
                    j = 1;
                    if (++pickerValues[3] >= 2) {
                        pickerValues[3] = 0;
                    }
                }
                if (j != -1 && FireEngine.pointerState == 0) {
                    FireEngine.setPhase(j);
                }
                // The title and message follow the focused row: text 0x39 with the group row, 0x38
                // with the entry row.
                if (pickerValues[3] == 0) {
                    FireEngine.widgets[3].setText(pickerLabels[0 + pickerValues[0]]);
                    FireEngine.setMessage(0, FireEngine.texts[0x39]);
                } else {
                    FireEngine.widgets[3].setText(pickerLabels[4 + 3 * pickerValues[0] + pickerValues[1]]);
                    FireEngine.setMessage(0, FireEngine.texts[0x38]);
                }
                pickerValues[4] = Sprite.lastWidth + 14;
            }
        }
        if (i == 2) {
            // Inside the options screen only the dialog panel is drawn; on its own, the standard
            // background and title image are drawn first.
            if (createScene) {
                FireEngine.drawDialog(37, 53, 166, 214);
            } else {
                FireEngine.sprites[0].paint(FireEngine.graphics, 0, 0, 0, 0, 0, 0);
                FireEngine.graphics.setClip(0, 53, 240, 267);
                FireEngine.frames[0].paint(FireEngine.graphics, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
                FireEngine.graphics.setClip(0, 0, 240, 320);
                FireEngine.widgets[1].mode = 3;
                FireEngine.widgets[1].drawImage(FireEngine.graphics, FireEngine.titleImage, 238, 40, 24);
            }
            if (pickerValues[3] == 0) {
                FireEngine.widgets[3].mode = 3;
            } else {
                FireEngine.widgets[3].mode = 4;
            }
            FireEngine.widgets[3].drawText(FireEngine.graphics, pickerLabels[0 + pickerValues[0]], 120, 64, 17);
            FireEngine.widgets[5].mode = 0;
            if (pickerValues[3] == 0) {
                FireEngine.drawArrow(FireEngine.widgets[5], 3, 120 - pickerValues[4] / 2 - 2, 69, -1, 0, 8);
                FireEngine.drawArrow(FireEngine.widgets[5], 2, 120 + pickerValues[4] / 2 + 2, 69, 1, 0, 8);
            }
            if (pickerValues[3] == 1) {
                FireEngine.widgets[3].mode = 3;
            } else {
                FireEngine.widgets[3].mode = 4;
            }
            FireEngine.widgets[3].drawText(FireEngine.graphics, pickerLabels[4 + 3 * pickerValues[0] + pickerValues[1]], 120, 80, 17);
            if (pickerValues[3] == 1) {
                FireEngine.drawArrow(FireEngine.widgets[5], 3, 120 - pickerValues[4] / 2 - 2, 85, -1, 0, 8);
                FireEngine.drawArrow(FireEngine.widgets[5], 2, 120 + pickerValues[4] / 2 + 2, 85, 1, 0, 8);
            }
            FireEngine.widgets[3].mode = 1;
            FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.texts[0x15], 120, 102, 17);
            FireEngine.widgets[3].mode = 3;
            for (int j = 0; j < 3; j++) {
                // Rows step by j*11*3/2 in integers, so the three rows sit at y 156, 172 and 189.
                FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.texts[0x3b + j], 40, 156 + j * 11 * 3 / 2, 20);
            }

            FireEngine.widgets[3].mode = 1;
            for (int k = 0; k < 3; k++) {
                // Slot (group*3 + entry)*3 + k has the same chapter*9 + choiceB*3 + row layout
                // that stageScreen reads. Group 1, entry 2, row 0 therefore shows the int at 247 +
                // 15*4 = 307.
                int l = FireEngine.getSaveInt(247 + ((pickerValues[0] * 3 + pickerValues[1]) * 3 + k) * 4);
                FireEngine.widgets[3].drawNumber(FireEngine.graphics, l, 200, 156 + k * 11 * 3 / 2, 24);
            }

            if (!createScene) {
                // Frame 1's mode is set and the message box drawn only when the picker is on its
                // own.
                FireEngine.frames[1].mode = 1;
                FireEngine.drawMessageBox();
            }
            FireEngine.drawHud();
        }
        if (i == 3) {
            pickerLabels = null;
            pickerValues = null;
        }
    }

    // ---------------------------------------------------
    // State: textInputScreen
    // ---------------------------------------------------
    public static void textInputScreen(int i) {
        if (i == 0) {
            FireEngine.itemLabels = new String[3];
            FireEngine.state = new int[13];
            // A non-negative resumeState picks the starting sub-step, -1 starts at 0, and -2 keeps
            // the cursorPos that stageScreen's sub-step 9 already set.
            if (resumeState >= 0) {
                FireEngine.cursorPos = resumeState;
            } else if (resumeState != -2) {
                FireEngine.cursorPos = 0;
            }
            FireEngine.resetMessage();
        }
        if (i == 1) {
            FireEngine.updateInput();
            FireEngine.updateMessage();
            FireEngine.currentScene = FireEngine.cursorPos;
            switch (FireEngine.currentScene) {
                default:
                    break;

                case 0:
                    // Sub-step 0 loads the stored name and sets up the grid state: [0] row 0 to 4,
                    // [1] column, [2] name length, [12] done flag. The soft key codes depend on
                    // whether the edit was resumed and whether the name is non-empty.
                    FireEngine.setMessage(0, FireEngine.texts[0xca]);
                    if (textBuffer == null) {
                        textBuffer = new StringBuffer(FireEngine.getSaveString(7));
                    } else {
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(FireEngine.getSaveString(7));
                    }
                    FireEngine.state[0] = 0;
                    FireEngine.state[1] = 0;
                    FireEngine.state[2] = textBuffer.length();
                    FireEngine.setSoftKeys(resumeState >= 0 ? -2 : -5, FireEngine.state[2] != 0 ? -3 : -5);
                    FireEngine.state[12] = 0;
                    FireEngine.itemLabels[0] = FireEngine.texts[0xc9];
                    FireEngine.itemLabels[1] = FireEngine.texts[0x94];
                    FireEngine.itemLabels[2] = FireEngine.texts[0xcb];
                    FireEngine.cursorPos = 1;
                    break;

                case 1: {
                    int i3 = 0;
                    // && binds tighter than ||, so the name is stored either on pointer state 2
                    // with a non-empty name or when the done flag was set on an earlier update. A
                    // resumed edit then exits with exitCode 2, which stageScreen's sub-step 0 acts
                    // on; otherwise the flow goes on to sub-step 2.
                    if (FireEngine.pointerState == 2 && FireEngine.state[2] > 0 || FireEngine.state[12] == 1) {
                        FireEngine.setSaveString(7, textBuffer.toString());
                        if (resumeState >= 0) {
                            FireEngine.exitCode = 2;
                            FireEngine.advanceState();
                        } else {
                            FireEngine.cursorPos = 2;
                        }
                    } else if (FireEngine.pointerState == 1 && resumeState >= 0) {
                        FireEngine.exitCode = 2;
                        FireEngine.advanceState();
                    }
                    // Masks 0x4004 and 0x20100 move between rows 0 to 4. Moving into row 4 selects
                    // column 1, the button that sets the done flag, while pressing again on row 4
                    // keeps the column.
                    if ((FireEngine.keysDown & 0x4004) != 0) {
                        FireEngine.state[0]--;
                        if (FireEngine.state[0] < 0) {
                            FireEngine.state[0] = 0;
                        }
                    } else if ((FireEngine.keysDown & 0x20100) != 0) {
                        FireEngine.state[0]++;
                        if (FireEngine.state[0] >= 4) {
                            if (FireEngine.state[0] == 4) {
                                FireEngine.state[1] = 1;
                            }
                            FireEngine.state[0] = 4;
                        }
                    } else if ((FireEngine.keysDown & 0x8010) != 0) {
                        FireEngine.state[1]--;
                        if (FireEngine.state[1] < 0) {
                            FireEngine.state[1] = 0;
                        }
                    } else if ((FireEngine.keysDown & 0x10040) != 0) {
                        // Columns stop at 8 in the character rows and at 1 on the button row.
                        i3 = FireEngine.state[0] >= 4 ? 1 : 8;
                        FireEngine.state[1]++;
                        if (FireEngine.state[1] > i3) {
                            FireEngine.state[1] = i3;
                        }
                    } else if ((FireEngine.keysDown & 0x40020) != 0) {
                        // row 4 holds the two buttons below the character grid
                        if (FireEngine.state[0] >= 4) {
                            // On the button row nothing happens for an empty name; otherwise
                            // column 0 deletes the last character and column 1 sets the done flag.
                            // In the grid a character is appended only while the length is below
                            // six, so a name holds at most six characters.
                            if (FireEngine.state[2] > 0) {
                                if (FireEngine.state[1] == 0) {
                                    FireEngine.state[2]--;
                                    textBuffer.deleteCharAt(FireEngine.state[2]);
                                } else {
                                    FireEngine.state[12] = 1;
                                }
                            }
                        } else if (FireEngine.state[2] < 6) {
                            // The character index is row*9 + column, matching the order in which
                            // paint lays out the grid.
                            textBuffer.append(alphabetChars[FireEngine.state[0] * 9 + FireEngine.state[1]]);
                            FireEngine.state[2]++;
                        }

                        FireEngine.setSoftKeys(resumeState >= 0 ? -2 : -5, FireEngine.state[2] != 0 ? -3 : -5);
                    }
                    break;
                }

                case 2:
                    FireEngine.setMessage(0, FireEngine.texts[0xd3]);
                    FireEngine.setSoftKeys(-2, -3);
                    FireEngine.itemLabels[0] = FireEngine.texts[0xce];
                    FireEngine.itemLabels[1] = FireEngine.texts[0xcf];
                    // Sub-step 2 preselects the stored byte 13, except that 2, the value
                    // stageScreen treats as unset, preselects 0.
                    FireEngine.state[0] = FireEngine.getSaveByte(13) != 2 ? FireEngine.getSaveByte(13) : 0;
                    FireEngine.cursorPos = 3;
                    break;

                case 3:
                    // Confirm stores the choice and then either exits a resumed edit or moves to
                    // the date. Back exits only when resumeState is above 0, and otherwise returns
                    // to the name step.
                    if (FireEngine.pointerState == 2 || (FireEngine.keysDown & 0x40020) != 0) {
                        FireEngine.setSaveByte(13, FireEngine.state[0]);
                        if (resumeState >= 0) {
                            FireEngine.exitCode = 2;
                            FireEngine.advanceState();
                        } else {
                            FireEngine.cursorPos = 4;
                        }
                    } else if (FireEngine.pointerState == 1) {
                        if (resumeState > 0) {
                            FireEngine.exitCode = 2;
                            FireEngine.advanceState();
                        } else {
                            FireEngine.cursorPos = 0;
                        }
                    }
                    if ((FireEngine.keysDown & 0x4004) != 0 || (FireEngine.keysDown & 0x8010) != 0 || (FireEngine.keysDown & 0x20100) != 0 || (FireEngine.keysDown & 0x10040) != 0) {
                        // Any of the four direction masks flips the choice between 0 and 1, since
                        // (x + 1) & 1 alternates.
                        FireEngine.state[0] = FireEngine.state[0] + 1 & 1;
                    }
                    break;

                case 4: {
                    FireEngine.setMessage(0, FireEngine.texts[0xd1]);
                    FireEngine.setSoftKeys(-2, -3);
                    FireEngine.itemLabels[0] = FireEngine.texts[0xd1];
                    // A stored year of 1900 counts as unset and is shown as 1980. Digits go into
                    // state[3] to state[10] in display order: byte 16 as two digits, byte 17 as
                    // two, then four year digits, so 1985 fills state[7] to state[10] with 1, 9,
                    // 8, 5. state[11] is the focused digit.
                    short word0 = FireEngine.getSaveShort(14);
                    if (word0 == 1900) {
                        word0 = 1980;
                    }
                    FireEngine.state[7] = word0 / 1000;
                    FireEngine.state[8] = word0 / 100 % 10;
                    FireEngine.state[9] = word0 / 10 % 10;
                    FireEngine.state[10] = word0 % 10;
                    byte byte0 = FireEngine.getSaveByte(16);
                    FireEngine.state[3] = byte0 / 10;
                    FireEngine.state[4] = byte0 % 10;
                    byte byte1 = FireEngine.getSaveByte(17);
                    FireEngine.state[5] = byte1 / 10;
                    FireEngine.state[6] = byte1 % 10;
                    FireEngine.state[11] = 0;
                    FireEngine.cursorPos = 5;
                    break;
                }

                case 5:
                    // The date is committed by pointer state 2, or by mask 0x40000 while the last
                    // digit has focus. Digits 0, 7, 0, 3, 1, 9, 8, 5 store 7 in byte 16, 3 in byte
                    // 17 and 1985 in short 14. The state advances either way, and a resumed
                    // edit also sets exitCode 2.
                    if (FireEngine.pointerState == 2 || FireEngine.state[11] == 7 && (FireEngine.keysDown & 0x40000) != 0) {
                        int year = FireEngine.state[7] * 1000 + FireEngine.state[8] * 100 + FireEngine.state[9] * 10 + FireEngine.state[10];
                        int day = FireEngine.state[3] * 10 + FireEngine.state[4];
                        int month = FireEngine.state[5] * 10 + FireEngine.state[6];
                        FireEngine.setSaveShort(14, year);
                        FireEngine.setSaveByte(16, day);
                        FireEngine.setSaveByte(17, month);
                        if (resumeState >= 0) {
                            FireEngine.exitCode = 2;
                        }
                        FireEngine.advanceState();
                    } else if (FireEngine.pointerState == 1) {
                        if (resumeState > 0) {
                            FireEngine.exitCode = 2;
                            FireEngine.advanceState();
                        } else {
                            FireEngine.cursorPos = 2;
                        }
                    }
                    if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        if ((FireEngine.keysDown & 0x4000) != 0 || (FireEngine.keysHeld & 0x4000) != 0 || (FireEngine.keysDown & 0x20000) != 0 || (FireEngine.keysHeld & 0x20000) != 0) {
                            // 0x4000 adds 1 and 0x20000 subtracts 1, whether pressed or held.
                            // Adding 10 before the modulo keeps the digit in 0 to 9, so 0 minus 1
                            // gives 9.
                            int change = (FireEngine.keysDown & 0x4000) == 0 && (FireEngine.keysHeld & 0x4000) == 0 ? -1 : 1;
                            FireEngine.state[3 + FireEngine.state[11]] = (FireEngine.state[3 + FireEngine.state[11]] + change + 10) % 10;
                            FireEngine.keepDateValid(FireEngine.state[11]);
                        } else if ((FireEngine.keysDown & 0x8000) != 0) {
                            // 0x8000 moves focus back and 0x10000 or 0x40000 forward across the
                            // eight digits, clamped to 0 and 7.
                            FireEngine.state[11]--;
                            if (FireEngine.state[11] < 0) {
                                FireEngine.state[11] = 0;
                            }
                        } else if ((FireEngine.keysDown & 0x10000) != 0 || (FireEngine.keysDown & 0x40000) != 0) {
                            FireEngine.state[11]++;
                            if (FireEngine.state[11] > 7) {
                                FireEngine.state[11] = 7;
                            }
                        } else if ((FireEngine.keysDown & 0x3ff) != 0) {
                            // For mask 0x3ff the focused digit is passed to clearDigit and
                            // replaced by pressedDigit(9), and focus then moves one digit on.
                            FireEngine.clearDigit(FireEngine.state[3 + FireEngine.state[11]]);
                            FireEngine.state[3 + FireEngine.state[11]] = FireEngine.pressedDigit(9);
                            FireEngine.keepDateValid(FireEngine.state[11]);
                            FireEngine.state[11]++;
                            if (FireEngine.state[11] > 7) {
                                FireEngine.state[11] = 7;
                            }
                        }
                    }
                    break;
            }
        }
        if (i == 2) {
            FireEngine.sprites[0].paint(FireEngine.graphics, 0, 0, 0, 0, 0, 0);
            FireEngine.graphics.setClip(0, 53, 240, 267);
            FireEngine.frames[0].paint(FireEngine.graphics, 0, 240 >> 1, 320 >> 1, 0, 0, 0);
            FireEngine.graphics.setClip(0, 0, 240, 320);
            FireEngine.widgets[1].mode = 3;
            FireEngine.widgets[1].drawImage(FireEngine.graphics, FireEngine.titleImage, 238, 40, 24);
            switch (FireEngine.currentScene) {
                // Paint for the choice sub-steps draws two labelled boxes and marks the upper one
                // when state[0] is 0 and the lower one otherwise.
                case 2:
                case 3:
                    FireEngine.widgets[3].mode = 1;
                    FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[0], 116, 152, 40);
                    FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[1], 116, 156, 24);
                    FireEngine.graphics.setColor(10066346);
                    FireEngine.graphics.drawRect(124, 141, 10, 10);
                    FireEngine.graphics.drawRect(124, 156, 10, 10);
                    FireEngine.graphics.setColor(16777164);
                    FireEngine.graphics.fillRect(125, 142, 9, 9);
                    FireEngine.graphics.fillRect(125, 157, 9, 9);
                    if (FireEngine.state[0] == 0) {
                        FireEngine.widgets[7].paint(FireEngine.graphics, 2, 125, 142, 0, 0, 0);
                    } else {
                        FireEngine.widgets[7].paint(FireEngine.graphics, 2, 125, 157, 0, 0, 0);
                    }
                    break;

                case 0:
                case 1: {
                    // Name layout: the prompt is at y 90 and the name box at y 106. A 4 by 9
                    // character grid follows from y 164, with columns 12 pixels apart from x 72
                    // and rows 10 apart, and the button row sits at y 204.
                    int j = 90;
                    FireEngine.widgets[3].mode = 1;
                    FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[0], 120, j, 17);
                    j += 16;
                    FireEngine.graphics.setClip(91, 106, 58, 15);
                    FireEngine.graphics.setColor(3165023);
                    FireEngine.graphics.drawRect(91, 106, 57, 14);
                    FireEngine.graphics.setColor(10470638);
                    FireEngine.graphics.fillRect(92, 107, 56, 13);
                    FireEngine.widgets[3].drawText(FireEngine.graphics, textBuffer.toString(), 120, j + 2, 17);
                    j += 52;
                    FireEngine.graphics.setClip(41, 158, 158, 60);
                    FireEngine.graphics.setColor(10066346);
                    FireEngine.graphics.drawRect(41, 158, 157, 59);
                    FireEngine.graphics.setColor(16777164);
                    FireEngine.graphics.fillRect(42, 159, 156, 58);
                    j += 6;
                    FireEngine.widgets[1].mode = 1;
                    int i2 = 0;
                    for (int l1 = 0; l1 < 4; l1++) {
                        int j3 = 72;
                        for (int l3 = 0; l3 < 9; l3++) {
                            // The selected cell is filled behind its character by clipping to the
                            // cell; other cells reset the clip to the full screen.
                            if (l1 == FireEngine.state[0] && l3 == FireEngine.state[1]) {
                                FireEngine.graphics.setClip(j3 - 4 - 2, j, 12, 10);
                                FireEngine.graphics.setColor(10066346);
                                FireEngine.graphics.fillRect(j3 - 4 - 2, j, 12, 10);
                            } else {
                                FireEngine.graphics.setClip(0, 0, 240, 320);
                            }
                            FireEngine.widgets[1].drawText(FireEngine.graphics, alphabetChars[i2++], j3, j + 1, 17);
                            j3 += 12;
                        }

                        j += 10;
                    }

                    if (FireEngine.state[0] >= 4) {
                        int k3 = FireEngine.itemLabels[1].length();
                        // The button highlight assumes 8 pixels per character of label 1. It is
                        // centred 39 pixels left or right of 120, on x 81 or 159, where the two
                        // button labels are drawn.
                        int i4 = (240 >> 1) - 8 * k3 / 2 - 2 + (FireEngine.state[1] != 0 ? 39 : -39);
                        FireEngine.graphics.setClip(i4, j, 8 * k3 + 4, 10);
                        FireEngine.graphics.setColor(10066346);
                        FireEngine.graphics.fillRect(i4, j, 8 * k3 + 4, 10);
                    }
                    FireEngine.graphics.setClip(0, 0, 240, 320);
                    FireEngine.widgets[1].drawText(FireEngine.graphics, FireEngine.itemLabels[1], 81, j + 1, 17);
                    FireEngine.widgets[1].drawText(FireEngine.graphics, FireEngine.itemLabels[2], 159, j + 1, 17);
                    break;
                }

                case 4:
                case 5: {
                    FireEngine.widgets[3].mode = 1;
                    FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.itemLabels[0], 120, 130, 3);
                    FireEngine.widgets[1].mode = 1;
                    int k1 = 65;
                    int i3 = 0;
                    // positions 2 and 5 are the date separators
                    for (int j4 = 0; j4 < 10; j4++) {
                        // The eight digits fill the other positions, 11 pixels apart from x 65, so
                        // i3 runs 0 to 7 across them. The focused digit gets a filled box and
                        // arrows above and below.
                        if (j4 != 2 && j4 != 5) {
                            FireEngine.graphics.setColor(10066346);
                            FireEngine.graphics.drawRect(k1 - 3 - 2, 165, 10, 12);
                            if (i3 == FireEngine.state[11]) {
                                FireEngine.graphics.setColor(10066346);
                            } else {
                                FireEngine.graphics.setColor(16777164);
                            }
                            FireEngine.graphics.fillRect(k1 - 3 - 2 + 1, 166, 9, 11);
                            FireEngine.widgets[3].drawNumber(FireEngine.graphics, FireEngine.state[3 + i3++], k1, 166, 17);
                            if (i3 - 1 == FireEngine.state[11]) {
                                FireEngine.drawArrow(FireEngine.widgets[7], 5, k1, 159, 0, -1, 8);
                                FireEngine.drawArrow(FireEngine.widgets[7], 4, k1, 183, 0, 1, 8);
                            }
                        } else {
                            FireEngine.widgets[3].drawText(FireEngine.graphics, "/", k1, 166, 17);
                        }
                        k1 += 11;
                    }

                    break;
                }
            }
            FireEngine.frames[1].mode = 1;
            FireEngine.drawMessageBox();
            FireEngine.drawHud();
        }
        if (i == 3) {
            // Leave sets resumeState back to -1, so the next entry starts at sub-step 0 unless
            // another screen sets it first.
            resumeState = -1;
        }
    }

    // ---------------------------------------------------
    // State: logoScreen
    // ---------------------------------------------------
    public static void logoScreen(int i) {
        if (i == 0) {
            FireEngine.state = new int[7];
            FireEngine.state[0] = 0;
            FireEngine.state[2] = 0;
            FireEngine.state[3] = 1;
            // Entry clamps a negative bestScore to 0 and computes the win percentage in integers,
            // guarded against a zero game count; 3 wins and 1 loss give 75.
            if (FireEngine.bestScore < 0) {
                FireEngine.bestScore = 0;
            }
            FireEngine.state[1] = 0;
            if (FireEngine.winCount + FireEngine.lossCount > 0) {
                FireEngine.state[1] = 100 * FireEngine.winCount / (FireEngine.winCount + FireEngine.lossCount);
            }
            // The width of text 0x42 is kept in state[4] for the underline drawn beneath the best
            // score.
            FireEngine.widgets[2].setText(FireEngine.texts[0x42]);
            FireEngine.state[4] = Sprite.lastWidth;
            FireEngine.cursorPos = 0;
            FireEngine.state[5] = 0;
            FireEngine.state[6] = 0;
            // The result is stored in slot chapter*9 + choiceB*3 + choiceC when it is at least the
            // stored score, with rank going into the byte table. This relies on the three
            // selections still being set, since the leave step clears them to -1.
            if (FireEngine.bestScore >= FireEngine.getSaveInt(247 + 4 * (FireEngine.chapter * 3 * 3 + FireEngine.choiceB * 3 + FireEngine.choiceC))) {
                FireEngine.setSaveInt(247 + 4 * (FireEngine.chapter * 3 * 3 + FireEngine.choiceB * 3 + FireEngine.choiceC), FireEngine.bestScore);
                FireEngine.setSaveByte(452 + (FireEngine.chapter * 3 * 3 + FireEngine.choiceB * 3 + FireEngine.choiceC), FireEngine.rank);
            }
        }
        if (i == 1) {
            FireEngine.currentScene = FireEngine.cursorPos;
            FireEngine.updateMessage();
            // Sub-steps: 0 waits 2000 ms, 1 counts the score up, and 2 plays the rank phases and
            // waits another 2000 ms. 3 posts a message, 4 waits for a key and branches to 6, 7 or
            // the next state, 7 posts the result text, and 5 waits for a key.
            switch (FireEngine.currentScene) {
                default:
                    break;

                case 3:
                    // The message is posted once, and the sub-step then waits until messageState
                    // reaches 3.
                    if (FireEngine.state[0] == 0) {
                        FireEngine.setMessage(1, null);
                        FireEngine.state[0]++;
                    } else if (FireEngine.messageState == 3) {
                        FireEngine.cursorPos = 4;
                    }
                    break;

                case 4:
                    if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        // A key goes to sub-step 6 when hasHistoryChart reports true and advances
                        // to the next state when saveData[443] is 1. Otherwise it shows the result text
                        // through sub-step 7.
                        if (FireEngine.hasHistoryChart()) {
                            FireEngine.cursorPos = 6;
                        } else if (FireEngine.saveData[443] == 1) {
                            FireEngine.advanceState();
                        } else {
                            FireEngine.cursorPos = 7;
                        }
                    }
                    break;

                case 5:
                    if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        FireEngine.advanceState();
                    }
                    break;

                case 6:
                    if ((FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        FireEngine.cursorPos = 7;
                    }
                    break;

                case 7:
                    FireEngine.setMessage(0, FireEngine.texts[FireEngine.resultMessage + 1]);
                    FireEngine.messageScroll = 0;
                    FireEngine.cursorPos = 5;
                    break;

                case 0:
                    FireEngine.state[0] = (int) (FireEngine.state[0] + FireEngine.deltaTime);
                    if (FireEngine.state[0] > 2000) {
                        FireEngine.state[0] = 0;
                        FireEngine.cursorPos = 1;
                    }
                    break;

                case 2:
                    // state[5] makes each action happen once. setPhase(1) runs on the first
                    // update; after 1000 more ms a phase is set by rank: 4 for ranks 0 and 1, 3
                    // for ranks 2 and 3, 2 for ranks 4 and 5, and none for other ranks.
                    if (FireEngine.state[5] == 0) {
                        FireEngine.setPhase(1);
                        FireEngine.state[5] = 1;
                    } else if (FireEngine.state[5] == 1) {
                        FireEngine.state[6] = (int) (FireEngine.state[6] + FireEngine.deltaTime);
                        if (FireEngine.state[6] >= 1000 && FireEngine.state[5] == 1) {
                            FireEngine.state[5] = 2;
                            switch (FireEngine.rank) {
                                case 0:
                                case 1:
                                    FireEngine.setPhase(4);
                                    break;

                                case 2:
                                case 3:
                                    FireEngine.setPhase(3);
                                    break;

                                case 4:
                                case 5:
                                    FireEngine.setPhase(2);
                                    break;
                            }
                        }
                    }
                    // Independently of the rank phases, the sub-step ends after 2000 ms counted in
                    // state[0].
                    FireEngine.state[0] = (int) (FireEngine.state[0] + FireEngine.deltaTime);
                    if (FireEngine.state[0] > 2000) {
                        FireEngine.state[0] = 0;
                        FireEngine.cursorPos = 3;
                    }
                    break;

                case 1:
                    // Same accelerating count as the high score screen: the shown value grows by
                    // 1, 2, 3 and so on until it reaches bestScore, or a key snaps it there.
                    FireEngine.state[2] += FireEngine.state[3];
                    FireEngine.state[3]++;
                    if (FireEngine.state[2] >= FireEngine.bestScore || (FireEngine.keysDown | FireEngine.keysHeld) != 0) {
                        FireEngine.state[2] = FireEngine.bestScore;
                        FireEngine.cursorPos = 2;
                        FireEngine.setPhase(0);
                    }
                    break;
            }
        }
        if (i == 2) {
            // Up to sub-step 4, paint shows the win, loss and percentage panel. From sub-step 1 on
            // it adds the best score with an underline of the title width. From sub-step 2 on it
            // adds the rank sprite: rank 0 uses its own sprite, and higher ranks draw sprites[0]
            // frame rank - 1.
            if (FireEngine.currentScene <= 4) {
                FireEngine.drawBackground(FireEngine.graphics, FireEngine.texts[0x17]);
                FireEngine.graphics.setColor(FireEngine.textColor);
                FireEngine.graphics.fillRect(0, 51, 240, 77);
                FireEngine.graphics.setColor(16777215);
                FireEngine.graphics.fillRect(0, 52, 240, 1);
                FireEngine.graphics.fillRect(0, 126, 240, 1);
                FireEngine.widgets[3].mode = 0;
                FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.texts[0x3f], 45, 62, 0);
                FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.texts[0x40], 45, 84, 0);
                FireEngine.widgets[3].drawText(FireEngine.graphics, FireEngine.texts[0x41], 45, 106, 0);
                FireEngine.widgets[3].mode = 3;
                FireEngine.widgets[3].drawNumber(FireEngine.graphics, FireEngine.winCount, 180, 62, 24);
                FireEngine.widgets[3].drawNumber(FireEngine.graphics, FireEngine.lossCount, 180, 84, 24);
                FireEngine.widgets[3].drawNumber(FireEngine.graphics, FireEngine.state[1], 180, 106, 24);
                FireEngine.widgets[3].drawText(FireEngine.graphics, "%", 181, 106, 0);
                if (FireEngine.currentScene >= 1) {
                    FireEngine.widgets[2].mode = 1;
                    FireEngine.widgets[2].drawText(FireEngine.graphics, FireEngine.texts[0x42], 60, 162, 17);
                    FireEngine.widgets[2].mode = 2;
                    FireEngine.widgets[2].drawNumber(FireEngine.graphics, FireEngine.state[2], 60, 193, 17);
                    FireEngine.graphics.setColor(FireEngine.barColor);
                    FireEngine.graphics.fillRect(60 - (FireEngine.state[4] >> 1), 188, FireEngine.state[4], 1);
                }
                if (FireEngine.currentScene >= 2) {
                    if (FireEngine.rank == 0) {
                        FireEngine.sprites[1].mode = 1;
                        FireEngine.sprites[1].paint(FireEngine.graphics, 1, 180, 188, 0, 0, 0);
                    } else {
                        FireEngine.sprites[1].mode = 0;
                        FireEngine.sprites[1].paint(FireEngine.graphics, 0, 180, 188, 0, 0, 0);
                        FireEngine.sprites[0].paint(FireEngine.graphics, FireEngine.rank - 1, 180, 188, 0, 0, 0);
                    }
                }
            } else if (FireEngine.currentScene == 5 || FireEngine.currentScene == 7) {
                FireEngine.drawBackground(FireEngine.graphics, FireEngine.texts[0x18]);
                FireEngine.drawInfo(true);
            } else if (FireEngine.currentScene == 6) {
                FireEngine.drawBackground(FireEngine.graphics, FireEngine.texts[0xc7]);
                FireEngine.drawGraph();
            }
            FireEngine.drawMessageBox();
            if (FireEngine.currentScene >= 3) {
                FireEngine.widgets[1].mode = 1;
                FireEngine.drawPressKey(FireEngine.widgets[1], 120, 255, 33);
            }
        }
        if (i == 3) {
            // Leave clears the selections, so a stage must be chosen again before logoScreen
            // stores another result.
            FireEngine.choiceA = -1;
            FireEngine.chapter = -1;
            FireEngine.choiceB = -1;
            FireEngine.choiceC = -1;
            FireEngine.resetInput();
        }
    }
}
