/*
 * Runs a fixed 240x320 full-screen canvas from its own thread. The thread repaints about every 50
 * ms, and each paint advances a state machine through updateState, then copies canvasImage to
 * the screen. The states run from the intro animation to the sound prompt, the staged loading, the
 * display ad and the showcase menu. From there they branch to per-entry ad and launch screens, a
 * purchase screen and three pause menus, and hideNotify rewrites the state so an interruption
 * lands in a menu. Resources come from packed files read through loadResourceFile and
 * readResource, and text comes from a table built by initStrings. Key presses become one-frame
 * edge bits in newKeys, and MIDI clips are queued in pendingMidi and started by the loop thread.
 */
package SellaNia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas of the SellaNia MIDlet.
 * <p>
 * Loads sprites, strings and MIDI clips from the {@code /d1} and {@code /d2}
 * resource packs, shows the intro animation, the sound prompt, the game
 * showcase menu, the purchase/ad screens and the pause menus, handles keypad
 * navigation and plays MIDI feedback.
 */
final class GameScreen extends Canvas implements Runnable {

    // ───────────────────────────────────────────────────────────────────
    // State IDs
    // ───────────────────────────────────────────────────────────────────
    /** Sound on/off prompt */
    private static final int STATE_SOUND_PROMPT = 0;
    /** Title animation */
    private static final int STATE_INTRO   = 1;
    /** Showcase: one page per game, the operator page and the list */
    private static final int STATE_SHOWCASE = 2;
    /** Buy screen */
    private static final int STATE_BUY     = 3;
    /** Switches to the ad screen */
    private static final int STATE_ENTER_AD = 4;
    /** Resource loading */
    private static final int STATE_LOADING = 5;
    /** Ad screen */
    private static final int STATE_AD      = 7;
    /** Progress bar before launching the selected entry */
    private static final int STATE_LAUNCH  = 8;
    /** Display ad */
    private static final int STATE_DISPLAY_AD = 9;
    /** Pause menu */
    private static final int STATE_PAUSE   = 10;
    /**
     * Pause menu reached from the purchase screen; its exit dialog and credits both lead back to
     * STATE_BUY.
     */
    private static final int STATE_RESUME  = 11;
    /**
     * Menu reached from the ad screen with the 0x8000 key; its exit dialog returns to the ad
     * screen.
     */
    private static final int STATE_OPTIONS = 12;
    /**
     * Credits list; nextState decides whether leaving it goes to the purchase screen or to the
     * showcase.
     */
    private static final int STATE_CREDITS = 13;
    /**
     * Yes/no exit dialog; cancelling it jumps to whatever nextState holds.
     */
    private static final int STATE_EXIT    = 14;

    // ───────────────────────────────────────────────────────────────────
    public Image menuImage = null;
    /**
     * In the exit dialog, true means the upper (quit) row is highlighted; any up/down key flips
     * it.
     */
    boolean quitSelected = false;
    /**
     * Highlighted row 0..2 in the three-row pause menus; moving past either end wraps to the
     * other.
     */
    int menuIndex = 0;

    // ───────────────────────────────────────────────────────────────────
    public boolean screenBuilt = false;
    /**
     * When true, updateDisplayAd skips the display ad and goes straight to the showcase list.
     */
    boolean skipDisplayAd = false;
    /**
     * updateState clears this before every purchase-screen frame and handleMenuInput sets it
     * before the ad screen; drawPurchaseScreen picks its blink limits from it.
     */
    boolean active = true;
    /**
     * Set while the canvas is hidden; paint draws nothing and the scene launch waits until
     * showNotify clears it.
     */
    boolean needsRefresh;
    /**
     * Ends the run loop; set by finish, by a successful openUrl and by the exit dialog's quit
     * choice.
     */
    boolean exitRequested = false;

    // ───────────────────────────────────────────────────────────────────
    // Cached instances
    // ───────────────────────────────────────────────────────────────────
    Graphics screenGraphics;
    Graphics bufferGraphics;

    /**
     * Image that paint copies to the screen each frame.
     */
    Image canvasImage;
    /**
     * Off-screen copy of the purchase screen, built once and copied every frame so only the
     * blinking prompt is redrawn.
     */
    Image offscreenImage;
    /**
     * Serves both the 50 ms frame pacing and the animTimer total.
     */
    long  lastFrameTime;
    cMIDlet midlet;

    /**
     * Starts in the intro animation; the sound prompt comes after it, not before.
     */
    int state = STATE_INTRO;
    Random random;
    /**
     * Per-state frame counter; menu states wrap it (for example 0..10) to blink prompts, and the
     * loading sequence uses it as its step index.
     */
    int stateTimer = 0;

    SpriteSheet splashSprite = null;
    public SpriteSheet font = null;
    SpriteSheet introSprite = null;
    SpriteSheet menuSprite = null;
    public SpriteSheet frameSprite = null;
    SpriteSheet menuBackground;

    SpriteNode leftArrow = null;
    SpriteNode leftArrowPressed = null;
    SpriteNode rightArrow = null;
    SpriteNode rightArrowPressed = null;

    Player midiPlayer = null;
    public ByteArrayInputStream[] midiClips;

    /**
     * Code of the last released key; paint replays keyReleased with it every frame. The start
     * value 7 maps to no bit.
     */
    int lastKey = 7;
    /**
     * Return target of the exit dialog; for credits, STATE_RESUME means return to the purchase
     * screen and anything else means the showcase.
     */
    int nextState;

    int animFrame = 1;         // arrow animation frame counter
    /**
     * Flipped at both ends of the 1→2→3 bounce of animFrame in updateMenu.
     */
    boolean animForward = false;
    /**
     * Time of the last arrow animation step; a new step happens once 200 ms have passed.
     */
    long arrowStepTime = System.currentTimeMillis();
    /**
     * Set by a left or right press so the pressed arrow graphic shows for exactly one updateMenu
     * call, which then clears it.
     */
    boolean leftPressed = false;
    boolean rightPressed = false;

    /**
     * Set by openUrl and by the exit dialog's quit choice; after the loop ends, run calls
     * midlet.quit() only when this is still true.
     */
    boolean urlLaunched = false;
    /**
     * Starts at -1 so the first runIntro call works on tick 0.
     */
    int introTick = -1;
    /**
     * Eight band colours; band 0 is drawn first, so later, brighter bands overwrite earlier ones
     * on the same rows.
     */
    int[] bandColors;
    /**
     * 8 bands x 20 rows x 2 values (left and right inset) = 320 entries, filled by buildBands.
     */
    int[] bandOffsets;

    // ───────────────────────────────────────────────────────────────────
    // Resource stream state
    // ───────────────────────────────────────────────────────────────────
    int resourceCount;
    /**
     * Index of the next unread entry in streaming mode; entries can only be read in rising order.
     */
    int resourceCursor;
    int[] resourceOffsets;
    /**
     * Preloaded entry bytes when loadResourceFile runs with preload set; null in streaming mode and
     * after closeResources.
     */
    byte[][] resourceData;
    /**
     * Stays open only in streaming mode; preload mode closes it once all entries are read.
     */
    DataInputStream resourceStream;

    /**
     * Kept by reference from the pack entry; every string is cut from this array.
     */
    private byte[]   stringData;
    /**
     * End offset of each string, pointing one byte past its terminator.
     */
    private short[]  stringOffsets;

    // ───────────────────────────────────────────────────────────────────
    // Keypad state (per-frame edge tracking)
    // ───────────────────────────────────────────────────────────────────
    int prevKeys;
    /**
     * Bits that went down on this frame only; all menu logic reads these, so a held key acts once.
     */
    int newKeys;
    /**
     * keyPressed and keyRepeated replace this with a single key's bit rather than OR-ing into it,
     * so only one key counts at a time.
     */
    int heldKeys;
    /**
     * Gathers the bits of keys released before any frame saw them as pressed.
     */
    int releasedKeys;
    /**
     * Frames left during which key presses are ignored; paint counts it down by one per frame.
     */
    int inputLockTimer;

    // ───────────────────────────────────────────────────────────────────
    // Showcase menu state
    // ───────────────────────────────────────────────────────────────────
    int menuPage = 0;

    /**
     * Makes updateMenu repaint the whole screen instead of just the strip around the arrows.
     */
    boolean menuDirty = true;
    /**
     * Milliseconds added up by the run loop; reset to 0 when the sound choice is made.
     */
    int animTimer;
    /**
     * Countdown to a pending page change; handleMenuInput sets it to 1, so the change happens in
     * the same frame's updateMenu.
     */
    int slideLeftTicks;
    int slideRightTicks;
    /**
     * Index of the clip whose player is open, or -1 when none; stopMidi does nothing at -1.
     */
    int currentMidi;

    public static long lastMidiTime = 0L; // system time at last MIDI start
    /**
     * One 15x15 icon per list row, loaded from /i1.png to /i5.png at loading step 1.
     */
    public static Image[] listIcons = new Image[5];
    /**
     * Highlighted row 0..4 on page 6; selecting it turns the row number into menuPage.
     */
    public static int selectedItem = 0;
    /**
     * Makes the next showNotify use a 2-frame input lock instead of 10.
     */
    public static boolean resumeFlag = false;
    /**
     * Furthest loading step reached before an interruption, or -1; the restarted loading bar shows
     * this value until the new count reaches it.
     */
    public static int bestProgress = -1;
    /**
     * Set by hideNotify while the showcase is shown; the next showcase update consumes it and
     * opens the pause menu.
     */
    static boolean pauseRequested = false;
    /**
     * Length of the last frame sleep, never below 1 ms.
     */
    public long sleepMs;
    public static int pendingMidi = -1; // MIDI clip to start on the next loop pass

    /**
     * The pause bar is 54 px tall; barTop = (320 - 54) >> 1 = 133 centres it.
     */
    int barHeight;
    int barTop;
    /**
     * updateResumeMenu redraws its bar only while this is true.
     */
    boolean resumeMenuDirty;
    /**
     * Link passed to platformRequest; openUrl sets it to null if that call throws.
     */
    public static String launchUrl = "";
    public static String platformUrl;
    /**
     * Set by credits so the showcase's next handleMenuInput goes straight back to the pause menu.
     */
    public static boolean exitToMenu = false;
	/**
	 * Page 6 hint with '*' replaced by '5', built on first use and reused.
	 */
	String cachedHint = null;
	/**
	 * Per list row: true once a scroll pass has ended, so the next pause snaps the title back to
	 * x=0.
	 */
	public static boolean[] scrollDirection = new boolean[5];
	/**
	 * Horizontal offset (0 or negative) of each row's title inside its clip.
	 */
	public static int[] scrollOffsets = new int[5];
	/**
	 * Pixel width of each list title (strings 4..8), measured once when the font loads.
	 */
	public static int[] itemWidths = new int[5];
	/**
	 * Frames left to pause before a row scrolls again or snaps back.
	 */
	public static int[] scrollDelays = new int[5];

    // ───────────────────────────────────────────────────────────────────
    // Constructor
    // ───────────────────────────────────────────────────────────────────
    GameScreen(cMIDlet midlet) {

        bandColors = new int[]{
            0x333300, 0x663300, 0xCC6600, 0xFF6633,
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF
        };
        // One stream per MIDI clip, taken from entries 2..4 of /d2 by whichever of the sound
        // prompt or the purchase screen runs first.
        midiClips = new ByteArrayInputStream[3];
        random = new Random();
        lastFrameTime = System.currentTimeMillis();
        bandOffsets = new int[320];
        currentMidi = -1;
        barHeight = 54;
		barTop = (320 - barHeight) >> 1; // center vertically
        resumeMenuDirty = true;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        screenGraphics = cMIDlet.getCanvasGraphics();
        Display.getDisplay(midlet).setCurrent(this);
        // The loop thread is running before loadSplash finishes; runIntro checks splashSprite for
        // null before drawing it, and loadSplash takes screenGraphics again.
        new Thread(this).start();
        loadSplash();
		// These arrays are static and shared, so a new canvas resets them and every title starts
		// unscrolled after a 5-frame pause.
		for (int i = 0; i < 5; i++) {
			scrollDirection[i] = false; // false = right to left
			scrollOffsets[i] = 0;       // start text from x=0
			scrollDelays[i] = 5;        // initial delay
		}
    }

    /**
     * Makes the canvas current again if it was hidden, then forces a synchronous repaint; clearing
     * the flag first means setCurrent runs once per hide.
     */
    public final void refreshScreen() {
        if (needsRefresh) {
            needsRefresh = false;
            Display.getDisplay(midlet).setCurrent(this);
        }
        this.repaint();
        this.serviceRepaints();
    }

    // ───────────────────────────────────────────────────────────────────
    // Visibility / lifecycle
    // ───────────────────────────────────────────────────────────────────

    protected final void hideNotify() {
        // Drops any key held when the canvas was covered and locks input for 10 frames, so a press
        // made elsewhere does not act on return.
        clearInput();
        setInputDelay(10);
        menuIndex = 0;
        // Interruptions move the game into a menu: showcase → pause menu (through pauseRequested
        // on the next update), purchase screen → resume menu, ad screen → options menu.
        if (state == STATE_SHOWCASE) {
            pauseRequested = true;
        } else if (state == STATE_BUY) {
            state = STATE_RESUME;
            resumeMenuDirty = true;
            quitSelected = false;
        } else if (state == STATE_AD) {
            state = STATE_OPTIONS;
            menuIndex = 0;
        }
        // These resets test the state after the mapping above, so an interrupted purchase screen,
        // now state 11, no longer matches the state 3 test.
        if (state == STATE_PAUSE || state == STATE_BUY) {
			quitSelected = false;
        } else if (state == STATE_OPTIONS) {
            menuIndex = 0;
        } else if (state == STATE_EXIT) {
			quitSelected = false;
        }
        // During loading the furthest step is kept and stateTimer becomes -1; the step switch
        // post-increments it, so -1 matches no case and the next frame restarts at step 0,
        // reloading /d2.
        if (state == STATE_LOADING) {
            if (bestProgress == -1 || bestProgress < stateTimer) {
                bestProgress = stateTimer;
            }
            stateTimer = -1;
        }
        // Painting stays blocked until showNotify, and clearing screenBuilt makes static screens
        // rebuild when shown again.
        needsRefresh = true;
        screenBuilt = false;
    }

    /**
     * Clears keys on return; resumeFlag gives one return a 2-frame lock instead of the usual 10.
     */
    protected final void showNotify() {
        clearInput();
        needsRefresh = false;
        if (resumeFlag) {
            setInputDelay(2);
            resumeFlag = false;
        } else {
            setInputDelay(10);
        }
    }

    public final void requestRedraw() { needsRefresh = true; }
    /**
     * Stops MIDI before ending the loop so no player is left open.
     */
    public final void finish()        { stopMidi(); exitRequested = true; }

    // ───────────────────────────────────────────────────────────────────
    // Resource loading
    // ───────────────────────────────────────────────────────────────────

    private void loadSplash() {
        // paint copies this image to the screen every frame, after the state step has drawn into
        // it.
        canvasImage = cMIDlet.getCanvasImage();
        screenGraphics = cMIDlet.getCanvasGraphics();
        // /d1 is preloaded in full: entry 0 is the splash, and entries 1..6 stay in memory until
        // loadMenuResources closes the pack at intro tick 32.
        loadResourceFile("/d1", true);
        if (splashSprite == null) {
            splashSprite = new SpriteSheet();
            splashSprite.load(readResource(0, false), 0);
        }
    }

    /**
     * Reads the string table (entries 3 and 4), font (1 and 2), frame sprite (5) and menu
     * background (6) from the open pack, then closes it; each null check skips a piece already
     * loaded.
     */
    private void loadMenuResources() {
        initStrings(readResource(3, false), readResource(4, false));
        // Only the pack slots are cleared; stringData still refers to entry 3's array, so the text
        // stays usable.
        releaseResource(3);
        releaseResource(4);
        if (font == null) {
            font = new SpriteSheet();
            font.charMap = readResource(1, false);
            font.load(readResource(2, false), 0);
            font.initFont();
            // Title widths are measured once here so updateMenu knows which list rows are wider
            // than their 154 px slot.
            for (int i = 0; i < 5; i++) {
                itemWidths[i] = font.stringWidth(getString(4+i));
            }
        }
        if (frameSprite == null) {
            frameSprite = new SpriteSheet();
            frameSprite.load(readResource(5, false), 0);
        }
        if (menuBackground == null) {
            menuBackground = new SpriteSheet();
            menuBackground.load(readResource(6, false), 0);
        }
        closeResources();
    }

    /**
     * Drops the menu graphics before a launch; font and strings are kept.
     */
    private void releaseSprites() {
        splashSprite = null;
        introSprite = null;
        leftArrow = null;
        rightArrow = null;
        leftArrowPressed = null;
        rightArrowPressed = null;
        menuSprite = null;
        frameSprite = null;
        menuBackground = null;
        System.gc();
    }

    // ───────────────────────────────────────────────────────────────────
    // Main loop
    // ───────────────────────────────────────────────────────────────────

    public final void run() {
        try {
            while (!exitRequested) {
                // Once cMIDlet reports a scene other than -1, the loop calls stopScene and ends.
                if (cMIDlet.currentScene != -1) {
                    cMIDlet.stopScene();
                    exitRequested = true;
                    continue;
                }
                // Each pass paints synchronously, so exactly one state step runs per pass.
                this.repaint();
                this.serviceRepaints();
                // MIDI starts here, outside paint; requestMidi only records the clip.
                if (pendingMidi != -1) {
                    playMidi(pendingMidi);
                    pendingMidi = -1;
                }
                // Frames are paced to 50 ms by sleeping the rest of the period, at least 1 ms: a
                // 30 ms frame sleeps 20 ms. In the purchase state the loop does not sleep.
                if (state != STATE_BUY) {
                    try {
                        sleepMs = 50L - (System.currentTimeMillis() - lastFrameTime);
                        if (sleepMs < 1L) sleepMs = 1L;
                        Thread.sleep(sleepMs);
                    } catch (Exception _e) {
                    }
                }
                // animTimer gains the real time of the whole pass, including the sleep.
                animTimer = (int)(animTimer
                    + (System.currentTimeMillis() - lastFrameTime));
                lastFrameTime = System.currentTimeMillis();
            }
            // finish stops MIDI; the MIDlet quits only when a link was opened or quit was chosen.
            finish();
            if (urlLaunched) midlet.exit();
        } catch (Exception _e) {
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // Paint / state machine
    // ───────────────────────────────────────────────────────────────────

    public final void paint(Graphics g) {
        // While hidden, neither the update nor the copy runs.
        if (this.needsRefresh) return;
        try {
            // Exceptions from a state step are swallowed, so a failing step just runs again on the
            // next frame.
            updateState();
        } catch (Exception _e) {
        }
        if (canvasImage != null && g != null) {
            // The image covers the screen from (0,0).
            g.drawImage(canvasImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Replaying the last release every frame clears that key's held bit once a frame has seen
        // it, so a press and release between two frames still counts for exactly one frame.
        keyReleased(lastKey);
        if (inputLockTimer > 0) inputLockTimer--;
    }

    private void updateState() {
        // A bit is new only if it is held now and was not held last frame: prev 0x20 and held 0x24
        // give newKeys 0x04.
        newKeys = ~prevKeys & heldKeys; // pressed keys
        prevKeys = heldKeys;
        switch (state) {
            case STATE_SOUND_PROMPT: updateSoundPrompt(); break;
	     // runIntro returns true on tick 133, after which the sound prompt starts with a fresh
	     // timer.
	     case STATE_INTRO:
               if (runIntro()) {
				state = STATE_SOUND_PROMPT; stateTimer = 0;
               }
               break;
            case STATE_SHOWCASE:
               handleMenuInput();
               // Checked after handleMenuInput, so an interruption overrides that frame's input.
               if (pauseRequested) {
                   pauseRequested = false;
                   state = STATE_PAUSE;
                   quitSelected = false;
                   menuIndex = 0;
                   return;
               }
               break;
            // Returns without a break; active is cleared every frame, which selects the 5/10 blink
            // limits in drawPurchaseScreen.
            case STATE_BUY:      active = false; drawPurchaseScreen(); return;
            case STATE_ENTER_AD: enterAdScreen(); break;
            case STATE_LOADING:  updateLoadingSequence(); break;
            // Clearing screenBuilt first means the ad screen is fully rebuilt on every frame.
            case STATE_AD:       screenBuilt = false; updateAdScreen(); break;
            case STATE_LAUNCH:   updateLaunchProgress(); break;
            case STATE_DISPLAY_AD: updateDisplayAd(); break;
            case STATE_PAUSE:    updatePauseMenu(); break;
            case STATE_RESUME:   updateResumeMenu(); break;
            case STATE_OPTIONS:  updateOptionsMenu(); break;
            case STATE_CREDITS:  updateCredits(); break;
            case STATE_EXIT:     updateExitMenu(); break;
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // Title animation
    // ───────────────────────────────────────────────────────────────────

    private void buildBands() {
        // Each band i gets 20 rows with a left and a right inset of (|j-10|)^2 + 20i + a random
        // 0..49; for i=0 the edge row j=0 gives 100..149 and the middle row j=10 gives 0..49, so
        // rows are widest in the middle.
        int k = 0;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 20; j++) {
                int dx = j - 10;
                if (dx < 0) dx = -dx;
                int sq = dx * dx;
                bandOffsets[k++] = sq + (i * 20) + Math.abs(random.nextInt() % 50);
                bandOffsets[k++] = sq + (i * 20) + Math.abs(random.nextInt() % 50);
            }
        }
    }

    /**
     * Draws bands 0..count-1 on rows y=160..179, pulling both ends out by shrink*10 px; a row is
     * skipped once the insets cross. Example: insets 60 and 70 with shrink 2 give a line from x=40
     * to 240-70+20=190.
     */
    private void drawBands(int count, int shrink) {
        int k = 0;
        for (int i = 0; i < count; i++) {
            screenGraphics.setColor(bandColors[i]);
            for (int j = 0; j < 20; j++) {
                int left  = bandOffsets[k++] - shrink * 10;
                int right = 240 - bandOffsets[k++] + shrink * 10;
                if (left < right) {
                    screenGraphics.drawLine(left, 160 + j, right, 160 + j);
                }
            }
        }
    }

    /**
     * Ticks 11..14 draw 2, 4, 6, 8 bands with shrink 14, 10, 6, 2; ticks 15..18 draw 2..8 bands
     * with shrink equal to the count. Tick 19 adds the splash, tick 32 loads the menu resources,
     * and tick 133 ends the intro.
     */
    private boolean runIntro() {
        introTick++;
        // stateTimer is 0 only on the first call, so the screen is cleared on tick 0 and again on
        // tick 10.
        if (introTick == 10 || stateTimer == 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            stateTimer++;
        }
        if (introTick == 10) buildBands();
        // Clears the band area (y 140..209) before each band redraw.
        if (introTick >= 11 && introTick <= 19) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 140, 240, 70);
        }
        if (introTick >= 11 && introTick <= 14) {
            int c = (introTick - 10) * 2;
            drawBands(c, (9 - c) * 2);
        }
        if (introTick >= 15 && introTick <= 18) {
            int c = (introTick - 14) * 2;
            drawBands(c, c);
        }
        if (introTick == 19 && splashSprite != null) {
            splashSprite.paintFrame(screenGraphics, 0, 120, 160, 0, 0, 0);
        }
        if (introTick == 32) loadMenuResources();
        return introTick == 133;
    }

    // ───────────────────────────────────────────────────────────────────
    // Resource stream I/O
    // ───────────────────────────────────────────────────────────────────

    private void loadResourceFile(String path, boolean preload) {
        // Only one pack is open at a time; the previous one is closed first.
        closeResources();
        try {
            resourceStream = new DataInputStream("a".getClass().getResourceAsStream(path));
            // Header layout: a 2-byte little-endian count, then that many 4-byte little-endian
            // offsets. Bytes 03 00 mean 3 offsets and so 2 entries.
            resourceCount = resourceStream.read() & 0xFF;
            resourceCount += (resourceStream.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceStream.read() & 0xFF;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 8;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 16;
                resourceOffsets[i] += (resourceStream.read() & 0xFF) << 24;
            }
            // preload true reads every entry now and closes the stream; false keeps the stream open
            // for in-order reads with readResource.
            if (preload) {
                resourceData = new byte[resourceCount][];
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size = resourceOffsets[i + 1] - resourceOffsets[i];
                    // Zero-size entries stay null.
                    if (size > 0) {
                        resourceData[i] = new byte[size];
                        resourceStream.readFully(resourceData[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                resourceCursor = 0;
            }
        } catch (Exception _e) {
        }
        System.gc();
    }

    /**
     * Afterwards resourceCount is 0, so readResource returns null and releaseResource does nothing
     * until another pack is loaded.
     */
    private void closeResources() {
        if (resourceStream != null) {
            try { resourceStream.close(); resourceStream = null; }
            catch (Exception _e) { }
        }
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    private void releaseResource(int index) {
        // Only has an effect on preloaded packs.
        if (index < 0 || index >= resourceCount - 1 || resourceData == null) return;
        resourceData[index] = null;
    }

    /**
     * Entry index spans offsets[index]..offsets[index+1]; with preloaded data, asCopy set returns a
     * copy and false returns the shared array itself.
     */
    private byte[] readResource(int index, boolean asCopy) {
        if (index < 0 || index >= resourceCount - 1) return null;
        int size = resourceOffsets[index + 1] - resourceOffsets[index];
        if (size == 0) return null;
        if (resourceData != null) {
            if (asCopy) {
                byte[] copy = new byte[size];
                System.arraycopy(resourceData[index], 0, copy, 0, size);
                return copy;
            }
            return resourceData[index];
        }
        byte[] data = null;
        try {
            // In streaming mode the stream sits at the start of entry resourceCursor, so a read
            // skips forward to the entry; an earlier entry cannot be read again and gives null.
            // Example: cursor 0, read entry 2 → skip offsets[2]-offsets[0] bytes, cursor becomes
            // 3.
            if (index < resourceCursor) return null;
            int gap = resourceOffsets[index] - resourceOffsets[resourceCursor];
            if (gap > 0) resourceStream.skipBytes(gap);
            data = new byte[size];
            resourceStream.readFully(data);
            resourceCursor = index + 1;
        } catch (Exception _e) {
        }
        System.gc();
        return data;
    }

    // ───────────────────────────────────────────────────────────────────
    // String table
    // ───────────────────────────────────────────────────────────────────

    private void initStrings(byte[] strData, byte[] offData) {
        // The string bytes are kept by reference, not copied.
        stringData = strData;
        if (offData != null) {
            // Table format: a 2-byte little-endian count, then that many 2-byte little-endian end
            // offsets.
            int count = (offData[0] & 0xFF) | ((offData[1] & 0xFF) << 8);
            stringOffsets = new short[count];
            int p = 2;
            for (int i = 0; i < count; i++) {
                stringOffsets[i] = (short)((offData[p++] & 0xFF) + ((offData[p++] & 0xFF) << 8));
            }
        } else {
            // With no offset table, each zero byte ends a string and its end offset is the byte
            // after it, the same layout the table uses.
            int count = 0;
            for (int i = 0; i < stringData.length; i++) {
                if (stringData[i] == 0) count++;
            }
            stringOffsets = new short[count];
            int idx = 0;
            for (int i = 0; i < stringData.length; i++) {
                if (stringData[i] == 0) stringOffsets[idx++] = (short)(i + 1);
            }
        }
    }

    /**
     * String i runs from the end of string i-1 (or 0) to its own end, minus the terminator byte.
     * Example data "AB\0CD\0": offsets 3 and 6, so index 1 gives start 3, length 2, "CD". An
     * out-of-range index gives "", and the 0xFFFF masks read offsets above 32767 as positive.
     */
    private String getString(int index) {
        if (index < 0 || index >= stringOffsets.length) return "";
        int startOffset = (index == 0) ? 0 : stringOffsets[index - 1] & 0xFFFF;
        int endOffset = stringOffsets[index] & 0xFFFF;
        int len = endOffset - startOffset - 1;
        if (len == 0) return "";
        return new String(stringData, startOffset, len);
    }

    // ───────────────────────────────────────────────────────────────────
    // Input handling
    // ───────────────────────────────────────────────────────────────────

    private void setInputDelay(int delay) {
        inputLockTimer = delay;
        prevKeys = heldKeys = newKeys = 0;
    }

    /**
     * Ignored while input is locked; otherwise this key's bit replaces whatever was held.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLockTimer > 0) return;
        heldKeys = keyToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        if (inputLockTimer > 0) return;
        heldKeys = keyToMask(keyCode);
    }

    /**
     * If the last frame saw this key, its held bit is cleared. Otherwise heldKeys is left alone so
     * the next frame still sees the press, and the bit goes into releasedKeys. paint also calls
     * this every frame.
     */
    protected final void keyReleased(int keyCode) {
        int bit = keyToMask(keyCode);
        lastKey = keyCode;
        if ((prevKeys & bit) != 0) {
            heldKeys &= ~bit;
        } else {
            releasedKeys |= bit;
        }
    }

    /**
     * Digits map to 1 << digit, '*' and '#' to bits 18 and 19, and the negative codes and 23 to
     * bits 10..17. In the menus -1 pairs with '2', -2 with '8', -3 with '4', -4 with '6' and -5
     * with '5' for moving and selecting; -6 (0x8000) and -7 (0x10000) serve as the two soft
     * actions. Unmapped codes give 0 and are ignored.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
            case '0': return 1;
            case '1': return 2;
            case '2': return 4;
            case '3': return 8;
            case '4': return 16;
            case '5': return 32;
            case '6': return 64;
            case '7': return 128;
            case '8': return 256;
            case '9': return 512;
            case '*': return 262144; // 0x40000
            case '#': return 524288; // 0x80000
            case -6:  return 32768;  // 0x8000
            case -7:  return 65536;  // 0x10000
            case -5:  return 16384;  // 0x4000
            case -2:  return 2048;   // 0x800
            case -1:  return 1024;   // 0x400
            case -3:  return 4096;   // 0x1000
            case -4:  return 8192;   // 0x2000
            case 23:  return 131072; // 0x20000
            default:  return 0;
        }
    }

    /**
     * Same key reset as setInputDelay, but the lock timer is left unchanged.
     */
    private void clearInput() {
        prevKeys = heldKeys = newKeys = 0;
    }

    // ───────────────────────────────────────────────────────────────────
    // Menu
    // ───────────────────────────────────────────────────────────────────

    private void drawMenuImage(Graphics g) {
	   // Loaded on first use and then kept.
	   if (menuImage == null) {
		   try { menuImage = Image.createImage("/menu.png"); }
		   catch (Exception _e) { menuImage = null; }
	   }
	   // Anchor 36 is BOTTOM|LEFT, which places the image in the lower-left corner at (4,316).
	   g.drawImage(menuImage, 4, 316, 36);
    }

    /**
     * A negative id skips that side; the left label sits at x=4 and the right one at x=236.
     */
    private void drawMenuTexts(Graphics g, int leftId, int rightId) {
        if (leftId >= 0) {
            font.drawText(g, getString(leftId), 4, 316, 36);
        }
        if (rightId >= 0) {
            font.drawText(g, getString(rightId), 236, 316, 40);
        }
    }

    /**
     * Applies a pending slide, steps the arrow animation, redraws either the whole page or just
     * the arrow strip, draws the page content, then draws the arrows.
     */
    private void updateMenu(boolean animate) {
        if (animate) {
            // Decrement then test: a count of 1 changes the page in this call. Reaching page 6
            // from either side puts the selection on the first row.
            if (slideLeftTicks > 0 && --slideLeftTicks == 0) {
                menuPage--;
                if (menuPage < 0) menuPage = 6;
                if (menuPage == 6) selectedItem = 0;
                menuDirty = true;
            }
            if (slideRightTicks > 0 && --slideRightTicks == 0) {
                menuPage++;
                if (menuPage >= 7) menuPage = 0;
                if (menuPage == 6) selectedItem = 0;
                menuDirty = true;
            }
        }
        // animFrame bounces 1→2→3→2→1, one step per 200 ms, and animForward flips at both ends.
        if (System.currentTimeMillis() - arrowStepTime >= 200L) {
            arrowStepTime = System.currentTimeMillis();
            switch (animFrame) {
                case 1: animFrame++; animForward = !animForward; break;
                case 2: animFrame = animForward ? animFrame + 1 : animFrame - 1; break;
                case 3: animFrame--; animForward = !animForward; break;
            }
        }
        leftArrow.setPosition(5, 160);
        leftArrowPressed.setPosition(5, 160);
        rightArrow.setPosition(235, 160);
        rightArrowPressed.setPosition(235, 160);
		
		// Without a full redraw, only a 27 px strip around the arrows' row is repainted, so the
		// arrows animate without redrawing the page.
		if (!menuDirty) {
			screenGraphics.setClip(0, (leftArrow.y >> 8) - 13, 240,25+2);
			screenGraphics.clipRect(0, (leftArrow.y >> 8) - 13, 240, 25+2);
			if (menuPage != 5) {
				drawGradient(screenGraphics);				
			} else {
				drawGradientBackground(screenGraphics);
			}
		}
		if(menuPage >= 5) {
			if(menuDirty) {
        			screenGraphics.setClip(0, 0, 240, 320);
				drawGradient(screenGraphics);
            			font.palette = 0;
			}
        }
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.clipRect(0, 0, 240, 320);
        if (menuDirty) {
            screenGraphics.setClip(0, 0, 240, 320);
            drawGradient(screenGraphics);
        }
        // Entry pages use two menuSprite frames each: the even frame plus the frameSprite header
        // (page+1) on a full redraw, and the odd frame on partial updates.
        if (menuPage < 5) {
            if (menuDirty) {
                menuSprite.paintFrame(screenGraphics, menuPage << 1, 120, 156, 0, 0, 0);
                frameSprite.paintFrame(screenGraphics, menuPage + 1, 120, 50, 0, 0, 0);
            } else {
                menuSprite.paintFrame(screenGraphics, (menuPage << 1) + 1, 120, 156, 0, 0, 0);
            }
        }

	// List page: a red double outline marks the selected row, rows are 25 px apart, and titles are
	// clipped to x 53..206.
	if (menuPage == 6) {
		screenGraphics.setClip(0, 0, 240, 320);
		drawGradient(screenGraphics);
		int yOffset = selectedItem * 25;
		screenGraphics.setColor(0xFF0000);
		screenGraphics.drawRect(26, 150 + yOffset, 187, 20);
		screenGraphics.drawRect(27, 150 + yOffset - 1, 185, 22);

		for (int i = 0; i < 5; i++) {
			int offsetY = i * 25;
			screenGraphics.drawRegion(listIcons[i], 0, 0, 15, 15, 0, 33, 153 + offsetY, 0);
			screenGraphics.setClip(53, 0, 154, 320);
			font.drawText(screenGraphics, getString(4+i), 53 + scrollOffsets[i],  159 + offsetY, 6);
			screenGraphics.setClip(0, 0, 240, 320);

			// Scroll the selected title when it is wider than the 154px slot
			if (itemWidths[i] > 154 && stateTimer % 2 == 0 && i == selectedItem) {
				// For a 200 px title the limit is 154-200 = -46. After a 5-update pause the offset
				// drops 1 per update to -47, then pauses 5 and flips direction; the next pause
				// ends by snapping back to 0. Updates run only on even stateTimer values.
				if (scrollDelays[i] > 0) {
					scrollDelays[i]--;
					if (scrollDelays[i] == 0 && scrollDirection[i]) {
						scrollOffsets[i] = 0;
						scrollDirection[i] = !scrollDirection[i];
						scrollDelays[i] = 5;
					}
				} else if (scrollOffsets[i] >= 154 - itemWidths[i]) {
					scrollOffsets[i]--;
				} else {
					scrollDelays[i] = 5;
					scrollDirection[i] = !scrollDirection[i];
				}
			}
		}
	}
	
	font.palette = 0;

	if (menuPage == 5) {
		if (menuDirty) {
			screenGraphics.setClip(0, 0, 240, 320);
			drawGradientBackground(screenGraphics);
		}
		// Page 5 shows the frame sprite's first frame with string 14 below it.
		frameSprite.paintFrame(screenGraphics, 0, 120, 130, 0, 0, 0);
		font.drawText(screenGraphics, getString(14), 120, 158, 3);
	} else if (menuPage == 6) {
		splashSprite.paintFrame(screenGraphics, 0, 120, 60, 0, 0, 0);		
			if (cachedHint == null) {
				cachedHint = getString(3);
				cachedHint = cachedHint.replace('*', '5');
			}
		// The hint sits at y = 255-145 = 110, under the splash.
		font.drawText(screenGraphics, cachedHint, 120, 255-145, 3);
	} else {
		// Entry pages 0..4 show strings 9..13 as their captions at y=288.
		font.drawText(screenGraphics, getString(9 + menuPage), 120, 288, 3);
	} 
	menuDirty = false;

        // The pressed arrow shows only on the frame of the press.
        if (leftPressed) {
            leftArrowPressed.draw(screenGraphics);
            leftPressed = false;
        } else {
            leftArrow.draw(screenGraphics);
        }
        if (rightPressed) {
            rightArrowPressed.draw(screenGraphics);
            rightPressed = false;
        } else {
            rightArrow.draw(screenGraphics);
        }
        // Arrow sprites advance only when updateMenu is asked to animate.
        if (animate) {
            leftArrow.update();
            leftArrowPressed.update();
            rightArrow.update();
            rightArrowPressed.update();
        }
    }

    private void handleMenuInput() {
        // Up and down act only on page 6 and wrap within 0..4; left and right page from anywhere.
        // Each move resets the current row's scroll and queues click clip 1.
        if ((newKeys & (0x04 | 0x400)) != 0 && menuPage == 6) {
		scrollOffsets[selectedItem] = 0;
		scrollDelays[selectedItem] = 5;
		selectedItem--;
		if (selectedItem < 0) {
			selectedItem = 4; // wrap to last item
		}
		requestMidi(1);

	} else if ((newKeys & (0x100 | 0x800)) != 0 && menuPage == 6) {
		scrollOffsets[selectedItem] = 0;
		scrollDelays[selectedItem] = 5;
		selectedItem++;
		if (selectedItem >= 5) {
			selectedItem = 0; // wrap to first item
		}
		requestMidi(1);


	} else if ((newKeys & (0x10 | 0x1000)) != 0) {
		scrollOffsets[selectedItem] = 0;
		scrollDelays[selectedItem] = 5;
		slideLeftTicks = 1;
		slideRightTicks = 0;
		leftPressed = true;
		requestMidi(1);
	} else if ((newKeys & (0x40 | 0x2000)) != 0) {
		scrollOffsets[selectedItem] = 0;
		scrollDelays[selectedItem] = 5;
		slideLeftTicks = 0;
		slideRightTicks = 1;
		rightPressed = true;
		requestMidi(1);
	}

        updateMenu(true);
        // stateTimer cycles 0..10, which times the blinking prompts below.
        if (stateTimer >= 10) stateTimer = -1;
        stateTimer++;
        drawMenuImage(screenGraphics);

	// On entry pages a red box, sized at 6 px per character of the longer of strings 15 and 16,
	// shows on frames 5..10. Example lengths 10 and 14: width 92, x = (240-92)>>1 = 74.
	if (menuPage < 5 && stateTimer >= 5)
	{
		screenGraphics.setColor(0xFF0000);
		int topLength = getString(15).length();
		int bottomLength = getString(16).length();
		int boxWidth = 8 + 6 * ((topLength > bottomLength) ? topLength : bottomLength);
		int boxX = (240 - boxWidth) >> 1;
		screenGraphics.fillRect(boxX, 142, boxWidth, 36);

		screenGraphics.setColor(0xFFFFFF);
		screenGraphics.drawRect(boxX - 1, 141, boxWidth, 37);

		screenGraphics.setColor(0xFFFFFF);
		// If string 16 contains a colon, only the part after it is drawn on the second line.
		if (getString(16).indexOf(':') != -1) {
			font.drawString(screenGraphics, getString(15) + " :", 120, 149, 0x11);
			font.drawString(screenGraphics, getString(16).substring(getString(16).indexOf(':') + 1), 120, 149 + 13, 0x11);
		} else {
			font.drawString(screenGraphics, getString(15), 120, 149, 0x11);
			font.drawString(screenGraphics, getString(16), 120, 162, 0x11);
		}
	} else if (menuPage == 5) {
		// Page 5 shows its prompt only when cMIDlet.enabledModules[5] is set; text wider than 238
		// px gets a full-width box. Example: 40 characters give 245 px, so the box is full width.
		if (stateTimer <= 5 && cMIDlet.enabledModules[5]) {			
			screenGraphics.setColor(0xFFFFFF);
			if (240 - (5 + 6 * getString(17).length()) < 2 ) {
				screenGraphics.drawRect(1, 276, 237, 16+1);
				screenGraphics.setColor(0xFF0000);
				screenGraphics.fillRect(1+1, 276+1, 236, 15+1);
			} else {
				screenGraphics.drawRect((240 - (5 + 6 * getString( 17 ).length())) >> 1, 276, (5 + 6 * getString( 17 ).length()), 16);
				screenGraphics.setColor(0xFF0000);
				screenGraphics.fillRect(((241 - (5 + 6 * getString(17).length())) >> 1), 276+1, (4 + 6 * getString( 17 ).length() ), 15);
			}				
			font.palette = 0;
            		font.drawString(screenGraphics, getString(17), 120, 280, 0x11);
		} else {
			// In the off phase the gradient is repainted over the prompt area to hide it.
			screenGraphics.setClip((240 - (5 + 6 * getString( 17 ).length()) ) >> 1, 276, (5 + 6 * getString( 17 ).length() ) + 10, 20);
			drawGradientBackground(screenGraphics);
		}
	}
        // Select: page 5 opens the link if enabled and returns; page 6 turns the selected row into
        // the entry page; pages 0..4 go to the ad screen.
        if ((newKeys & (0x4000 | 0x20)) != 0) {
            requestMidi(2);
            // A delay of 0 clears key state without locking input.
            setInputDelay(0);
            switch (menuPage) {
                case 5: {
				if (cMIDlet.enabledModules[5]) {
					exitRequested = openUrl(menuPage);
				}
	  	        } return;
                case 6: menuDirty = true; menuPage = selectedItem; break;
                default: active = true; state = STATE_ENTER_AD; stateTimer = 0; break;
            }
        }
        // exitToMenu, set by credits, brings the showcase straight back to the pause menu.
        if ((newKeys & 0x8000) != 0 || exitToMenu) {
		state = STATE_PAUSE;
		menuIndex = 0;
		exitToMenu = false;
        }
    }

    /**
     * Each channel is (y + offset) / 5, so the colour runs from 0x004080 at y=0 to 0x3F7FBF at
     * y=319. Lines run to x=320 and are cut by the current clip.
     */
    private static void drawGradient(Graphics g) {
        for (int y = 0; y < 320; y++) {
            int r = (y)       / 5;
            int gr = (y + 320) / 5;
            int b = (y + 640) / 5;
            g.setColor((r << 16) + (gr << 8) + (b << 0));
            g.drawLine(0, y, 320, y);
        }
    }

    private void drawGradientBackground(Graphics g) {
        drawGradient(g);
    }

    // ───────────────────────────────────────────────────────────────────
    // Sound prompt
    // ───────────────────────────────────────────────────────────────────

    private void updateSoundPrompt() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        font.palette = 0;
        font.drawString(screenGraphics, getString(1), 120, 157, 0x11);
        font.palette = 0;
        drawMenuTexts(screenGraphics, 31, 32);
        // Clips are loaded here once from preloaded /d2 entries 2..4; closing the pack afterwards
        // leaves the arrays held by the streams.
        if (midiClips[0] == null) {
            loadResourceFile("/d2", true);
            for (int i = 0; i < 3; i++) {
                midiClips[i] = new ByteArrayInputStream(readResource(2 + i, false));
            }
            closeResources();
        }
        boolean soundOn;
        // 0x10000 or '0' turns sound off, 0x8000 or '5' turns it on, and any other frame returns
        // and waits. cMIDlet.soundEnabled keeps the choice, and playMidi checks it.
        if ((newKeys & 0x10000) == 0 && (newKeys & 1) == 0) {
            if ((newKeys & 0x8000) == 0 && (newKeys & 0x20) == 0) {
                return;
            }
            soundOn = true;
        } else {
            soundOn = false;
        }
        cMIDlet.soundEnabled = soundOn;
        animTimer = 0;
        state = STATE_LOADING;
        stateTimer = 0;
    }

    // ───────────────────────────────────────────────────────────────────
    // Launch progress bar
    // ───────────────────────────────────────────────────────────────────

    private void drawProgressBar(int pct) {
        screenGraphics.setClip(0, 0, 240, 320);
        drawGradient(screenGraphics);
        font.palette = 0;
        font.drawText(screenGraphics, getString(26), 120, 160, 3);
        // Masking with 0x00FFFFFF keeps only the RGB part passed to setColor.
        screenGraphics.setColor(0xFF0052DE & 0x00FFFFFF);
        screenGraphics.drawRect(78, 179, 84, 2);
        screenGraphics.setColor(0xFFFFFFFF & 0x00FFFFFF);
        // pct runs 0..10 and the line is 82*pct/10 px long: 5 gives 41 px, ending at x=120.
        screenGraphics.drawLine(79, 180, 79 + 82 * pct / 10, 180);
    }

    private void updateLaunchProgress() {
        // Draws pct 0..9 over ten frames, then a full bar; if the canvas is hidden, the scene
        // start is retried on the next frame.
        drawProgressBar(stateTimer++);
        if (stateTimer > 9) {
            drawProgressBar(10);
            if (needsRefresh) {
                return;
            }
            midlet.startScene(menuPage);
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // Purchase screen
    // ───────────────────────────────────────────────────────────────────

    private static String getSmsProperty(int index) {
        // Keyword for entries 0..4 comes from the matching application property, otherwise from a
        // built-in default; any other index gives null.
        String prop = null;
        if (index == 0) {
            prop = ((MIDlet) cMIDlet.instance).getAppProperty("SMS-PSDK");
            if (prop != null) return prop;
            prop = "T13";
        } else if (index == 1) {
            prop = ((MIDlet) cMIDlet.instance).getAppProperty("SMS-BBRK");
            if (prop != null) return prop;
            prop = "T6";
        } else if (index == 2) {
            prop = ((MIDlet) cMIDlet.instance).getAppProperty("SMS-ASP3");
            if (prop != null) return prop;
            prop = "T15";
        } else if (index == 3) {
            prop = ((MIDlet) cMIDlet.instance).getAppProperty("SMS-NBCO");
            if (prop != null) return prop;
            prop = "T12";
        } else if (index == 4) {
            prop = ((MIDlet) cMIDlet.instance).getAppProperty("SMS-BRBO");
            if (prop != null) return prop;
            prop = "T16";
        }
        return prop;
    }

    private static String getOperatorCode() {
        // The operator number comes from the SMS-OPERATOR property, otherwise a built-in default.
        String code = ((MIDlet) cMIDlet.instance).getAppProperty("SMS-OPERATOR");
        if (code == null) code = "11211";
        return code;
    }

    private void drawPurchaseScreen() {
        // Built once into the off-screen buffer; every later frame copies it and draws only the
        // blinking prompt on top.
        if (!screenBuilt) {
            // All drawing until endBufferDraw goes into the off-screen image.
            beginBufferDraw();
            GameScreen self;
            String template;
            String sms;

            screenGraphics.setClip(0, 0, 240, 320);
            self = this;
            if (self.font == null) {
                loadMenuResources();
            }
            self = this;
            drawGradientBackground(self.screenGraphics);
            self = this;
            self.frameSprite.paintFrame(self.screenGraphics, 0, 120, 120, 0, 0, 0);
            self = this;
            self.frameSprite.paintFrame(self.screenGraphics, self.menuPage + 1, 120, 120, 0, 0, 0);
            self = this;
            self.font.palette = 0;

            // Title: '*' is replaced by the game name
            template = getString(20);
            // The template must contain '*', since its index is used directly for the split.
            // Example: "Buy * now" with the name "X" gives "Buy X now".
            int styleIdx = template.indexOf("*");
            String headerPart = template.substring(0, styleIdx);
            headerPart = headerPart + getString(4 + self.menuPage);
            String title = headerPart + template.substring(styleIdx + 1);
            self = this;
            self.font.drawText(self.screenGraphics, title, 120, 220, 3);

            // SMS hint: '*' is the keyword, '#' the short number
            template = getString(21);
            // String 21 gets the SMS keyword at '*', then the result gets the operator code at
            // '#'.
            styleIdx = template.indexOf("*");
            headerPart = template.substring(0, styleIdx);
            headerPart = headerPart + getSmsProperty(self.menuPage);
            headerPart = headerPart + template.substring(styleIdx + 1);
            styleIdx = headerPart.indexOf("#");
            String buyPart = headerPart.substring(0, styleIdx);
            buyPart = buyPart + getOperatorCode();
            sms = buyPart + headerPart.substring(styleIdx + 1);
            self = this;
            self.font.drawText(self.screenGraphics, sms, 120, 280, 3);

            if (self.midiClips[0] == null) {
                self.loadResourceFile("/d2", true);
                for (int i = 0; i < 3; i++) {
                    self.midiClips[i] = new ByteArrayInputStream(self.readResource(2 + i, false));
                }
                self.closeResources();
            }
            self.endBufferDraw();
        }

        screenBuilt = true;
        drawOffscreen(screenGraphics);
        drawMenuImage(screenGraphics);

        int minLimit;
        int maxLimit;
        // updateState clears active before every call, so here the prompt shows for stateTimer
        // 0..5 of a 0..10 cycle.
        if (!active) {
            minLimit = 5;
            maxLimit = 10;
        } else {
            minLimit = 0;
            maxLimit = 1;
        }

        if (stateTimer <= minLimit) {
            font.palette = 0;
            int width = 5 + 6 * getString(22).length();
            screenGraphics.setColor(0xFFFFFF);
            // A label wider than 238 px gets a full-width box instead of a centred one.
            if (240 - width < 2) {
                screenGraphics.drawRect(1, 251 - 5, 237, 16 + 1);
                screenGraphics.setColor(0xFF0000);
                screenGraphics.fillRect(1 + 1, 247, 236, 16);
            } else {
                screenGraphics.drawRect((240 - width) >> 1, 251, width, 16);
                screenGraphics.setColor(0xFF0000);
                screenGraphics.fillRect((241 - width) >> 1, 252, 4 + 6 * getString(22).length(), 15);
            }
            font.drawString(screenGraphics, getString(22), 120, 255, 0x11);
        }

        if (stateTimer >= maxLimit) stateTimer = -1;
        stateTimer++;

        // Select opens the entry's link, and success ends the loop and quits; 0x8000 goes to the
        // resume menu with a fresh draw.
        if ((newKeys & (0x4000 | 0x20)) != 0) {
            requestMidi(2);
            exitRequested = openUrl(menuPage);
        } else if ((newKeys & 0x8000) != 0) {
            state = STATE_RESUME;
            resumeMenuDirty = true;
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // Pause menus
    // ───────────────────────────────────────────────────────────────────

	
    private void drawMenuBar() {
	// A black bar 54 px tall at barTop with white top and bottom edges; the menus put their rows
	// at barTop+9, +23 and +37.
	screenGraphics.setColor(0, 0, 0);
	screenGraphics.fillRect(0, barTop, 240, barHeight);
	screenGraphics.setColor(255, 255, 255);
	screenGraphics.drawLine(0, barTop, 240, barTop);
	screenGraphics.drawLine(0, barTop + barHeight, 240, barTop + barHeight);
    }
	
    private void updatePauseMenu() {
		// Redrawn every frame; up and down wrap over rows 0..2. Select, with 0x4000, 0x8000 or
		// '5', opens the exit dialog, the credits, or goes back to the showcase with a full
		// redraw.
		screenGraphics.setClip(0, 0, 240, 320);
		
		drawMenuBar();
		int y1 = barTop + 9;
		int y2 = y1 + 14;
		int y3 = y2 + 14;
		
		if (menuIndex == 0) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y1 - 0 - 2, 100, 13);
		} else if (menuIndex == 1) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y2 - 0 - 2, 100, 13);
		} else if (menuIndex == 2) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y3 - 0 - 2, 100, 13);
		}

		font.palette = 0;
		font.drawString(screenGraphics, getString(29), 120, y1 - 0, 0x11);
		font.drawString(screenGraphics, getString(19), 120, y2 - 0, 0x11);
		font.drawString(screenGraphics, getString(33), 120, y3 - 0, 0x11);
		
		if ((newKeys & (0x100 | 0x800)) != 0) {
			requestMidi(1);
			if (menuIndex == 2) {
				menuIndex = 0;
			} else {
				menuIndex = menuIndex + 1;
			}
		}
		
		if ((newKeys & (0x04 | 0x400)) != 0) {
			requestMidi(1);
			if (menuIndex == 0) {
				menuIndex = 2;
			} else {
				menuIndex = menuIndex - 1;
			}
		}
		
		if ((newKeys & (0xC000 | 0x20)) != 0) {
			requestMidi(2);
			if (menuIndex == 2) {
				state = STATE_EXIT;
				// Cancelling the exit dialog returns to STATE_SHOWCASE.
				nextState = STATE_SHOWCASE;
			} else if (menuIndex == 1) {
				screenBuilt = false;
				state = STATE_CREDITS;
			} else {
				menuDirty = true;
				state = STATE_SHOWCASE;
			}
		}
    }

	private void updateResumeMenu() {
		screenGraphics.setClip(0, 0, 240, 320);

		// Same three rows as the main pause menu, but redrawn only when resumeMenuDirty is set;
		// every move sets it again.
		if (resumeMenuDirty) {
		System.out.println("drawExitResumeShop");
		drawMenuBar();
		int y1 = barTop + 9;
		int y2 = y1 + 14;
		int y3 = y2 + 14;
		
		if (menuIndex == 0) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y1 - 0 - 2, 100, 13);
		} else if (menuIndex == 1) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y2 - 0 - 2, 100, 13);
		} else if (menuIndex == 2) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y3 - 0 - 2, 100, 13);
		}

		font.palette = 0;
		font.drawString(screenGraphics, getString(29), 120, y1 - 0, 0x11);
		font.drawString(screenGraphics, getString(19), 120, y2 - 0, 0x11);
		font.drawString(screenGraphics, getString(33), 120, y3 - 0, 0x11);
		resumeMenuDirty = false;
		}
		
		if ((newKeys & (0x100 | 0x800)) != 0) {
			resumeMenuDirty = true;
			requestMidi(1);
			if (menuIndex == 2) {
				menuIndex = 0;
			} else {
				menuIndex = menuIndex + 1;
			}
		}
		
		if ((newKeys & (0x04 | 0x400)) != 0) {
			resumeMenuDirty = true;
			requestMidi(1);
			if (menuIndex == 0) {
				menuIndex = 2;
			} else {
				menuIndex = menuIndex - 1;
			}
		}
		
		// Row 0 rebuilds the purchase screen, row 1 opens credits that return to it, and row 2
		// opens the exit dialog with the purchase screen as its cancel target.
		if ((newKeys & (0x10000 | 0x4000 | 0x20)) != 0) {
			requestMidi(2);
			if (menuIndex == 2) {
				state = STATE_EXIT;
				nextState = STATE_BUY;
			} else if (menuIndex == 1) {
				resumeMenuDirty = true;
				nextState = STATE_RESUME;
				screenBuilt = false;
				state = STATE_CREDITS;
				
			} else {
				menuDirty = true;
				screenBuilt = false;
				state = STATE_BUY;
				menuIndex = 0;
			}
		}
    }

    private void updateOptionsMenu() {
        screenGraphics.setClip(0, 0, 240, 320);

    	drawMenuBar();
		int y1 = barTop + 9;
		int y2 = y1 + 14;
		int y3 = y2 + 14;
		
		if (menuIndex == 0) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y1 - 0 - 2, 100, 13);
		} else if (menuIndex == 1) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y2 - 0 - 2, 100, 13);
		} else if (menuIndex == 2) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y3 - 0 - 2, 100, 13);
		}
	
		font.palette = 0;
		// Labels: string 29 on the top row, 18 in the middle and 33 at the bottom.
		font.drawString(screenGraphics, getString(18), 120, y2 - 0, 0x11);
		font.drawString(screenGraphics, getString(29), 120, y1 - 0, 0x11);
		font.drawString(screenGraphics, getString(33), 120, y3 - 0, 0x11);
        
        if ((newKeys & (0x100 | 0x800)) != 0) {
			requestMidi(1);
			if (menuIndex == 2) {
				menuIndex = 0;
			} else {
				menuIndex = menuIndex + 1;
			}
		}
		
		if ((newKeys & (0x04 | 0x400)) != 0) {
			requestMidi(1);
			if (menuIndex == 0) {
				menuIndex = 2;
			} else {
				menuIndex = menuIndex - 1;
			}
		}
        
        // Bottom row opens the exit dialog returning to the ad screen, the middle row opens the
        // showcase list (page 6), and the top row returns to the ad screen.
        if ((newKeys & (0x10000 | 0x4000 | 0x20)) != 0) {
            requestMidi(2);
            if (menuIndex == 2) {
                state = STATE_EXIT;
                nextState = STATE_AD;
                return;
            }
			if (menuIndex == 1) {
                menuDirty = true;
                menuPage = 6;
				state = STATE_SHOWCASE;
			} else {
				state = STATE_AD;
			}
        } else if ((newKeys & 0x10000) != 0) {
            state = STATE_AD;
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // Loading sequence
    // ───────────────────────────────────────────────────────────────────

    private void updateLoadingSequence() { 
		// Once introSprite exists (step 2), each frame redraws the three intro frames, the caption
		// and a 46 px bar whose fill is stateTimer*46/10 - 3 px wide: step 5 gives 20 px.
		if (introSprite != null) {
			screenGraphics.setClip(0, 0, 240, 320);
			drawGradient(screenGraphics);
			introSprite.paintFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
			introSprite.paintFrame(screenGraphics, 1, 0, 102, 0, 0, 0);
			introSprite.paintFrame(screenGraphics, 2, 0, 204, 0, 0, 0);
			if (font != null) {
				font.palette = 0;
				font.drawString(screenGraphics, getString(2), 120, 290, 0x11);

				// After an interruption the bar stays at bestProgress until the restarted count
				// reaches it, then bestProgress goes back to -1.
				if (bestProgress == -1) {
					screenGraphics.setColor(0xFF005CFE & 0x00FFFFFF);
					screenGraphics.fillRect(97, 301, 46, 5);
					screenGraphics.setColor(0xFFFFFFFF & 0x00FFFFFF);
					screenGraphics.fillRect(98, 302, stateTimer * 46 / 10 - 3, 3);
				} else {
					screenGraphics.setColor(0xFF005CFE & 0x00FFFFFF);
					screenGraphics.fillRect(97, 301, 46, 5);
					screenGraphics.setColor(0xFFFFFFFF & 0x00FFFFFF);
					screenGraphics.fillRect(98, 302, bestProgress * 46 / 10 - 3, 3);
					if (bestProgress <= stateTimer) {
						bestProgress = -1;
					}
				}
			}
		}

		// One step per frame, post-incremented: 0 preloads /d2, 1 loads icons, 2 the intro sprite,
		// 3 the menu sprite, 4 caches the font, 5 and 6 build the arrows, 7 closes the pack, 8
		// collects garbage, 9 waits, and 10 moves to the display ad. Steps 2 and 3 need /d2 still
		// open, which is why it closes at 7.
		switch (stateTimer++) {
            case 0: loadResourceFile("/d2", true); break;

            // An icon that fails to load leaves its slot null.
            case 1: for (int i = 0; i < 5; i++) try { listIcons[i] = Image.createImage("/i"+(i+1)+".png"); } catch (Exception _e) {} break;
            case 2:            introSprite = new SpriteSheet();
               introSprite.load(readResource(0, false), 0);
               break;
            case 3:            menuSprite = new SpriteSheet();
               menuSprite.load(readResource(1, false), 0);
               break;
            case 4:
                // Once the font images are cached, its raw module, frame and palette data are
                // dropped.
                font.cacheImages(0, 0, -1, -1);
                font.moduleData = null;
                font.frameData = null;
                font.palettes = null;
                System.gc();
                break;
            case 5:
                // All four arrow nodes share menuSprite and use animations 0..3.
                leftArrow = new SpriteNode(menuSprite, null);
                leftArrow.setAnimation(0);
                leftArrowPressed = new SpriteNode(menuSprite, null);
                leftArrowPressed.setAnimation(2);
                break;
            case 6:
                rightArrow = new SpriteNode(menuSprite, null);
                rightArrow.setAnimation(1);
                rightArrowPressed = new SpriteNode(menuSprite, null);
                rightArrowPressed.setAnimation(3);
                break;
            case 7:
                closeResources();
                break;
            case 8:
			        System.gc();
                    break;
            case 10:
                // Resets the counters the display ad and the showcase start from.
                menuDirty = true;
                stateTimer = 0;
                slideLeftTicks = 0;
                slideRightTicks = 0;
                state = STATE_DISPLAY_AD;
                break;
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // MIDI
    // ───────────────────────────────────────────────────────────────────

    private void stopMidi() {
        // currentMidi is set to idle before the close, so it reads -1 even if close throws.
        if (currentMidi < 0) return;
        try {
            currentMidi = -1;
            midiPlayer.close();
            midiPlayer = null;
        } catch (Exception _e) {}
    }

    /**
     * There is one pending slot, so a later request in the same frame replaces an earlier one.
     */
    private static void requestMidi(int clip) {
        pendingMidi = clip;
    }

    private void playMidi(int clip) {
        // Skipped when sound is off or a clip started within the last 300 ms. reset() rewinds the
        // ByteArrayInputStream to its start, since no mark is set, so the same clip can be
        // replayed.
        if (!cMIDlet.soundEnabled) return;
        if (lastMidiTime != 0L && System.currentTimeMillis() - lastMidiTime <= 300L) return;
        try {
            stopMidi();
            midiClips[clip].reset();
            midiPlayer = Manager.createPlayer(midiClips[clip], "audio/midi");
            currentMidi = clip;
            midiPlayer.realize();
            midiPlayer.start();
            lastMidiTime = System.currentTimeMillis();
        } catch (Exception _e) {}
    }

    // ───────────────────────────────────────────────────────────────────
    // Ad screen
    // ───────────────────────────────────────────────────────────────────

    private void enterAdScreen() {
        // A one-frame step into the ad screen.
        state = STATE_AD;
    }

    private void updateAdScreen() {
        if (!screenBuilt) {
			// On page 6 the state switches to the launch bar, but this frame still draws the ad
			// screen.
			if (menuPage == 6) {
			state = STATE_LAUNCH;
			}
            if (font == null) loadMenuResources();
            screenGraphics.setClip(0, 0, 240, 320);
            drawGradientBackground(screenGraphics);
            frameSprite.paintFrame(screenGraphics, 0, 120, 120, 0, 0, 0);
            frameSprite.paintFrame(screenGraphics, menuPage + 1, 120, 120, 0, 0, 0);
            drawMenuImage(screenGraphics);
            font.palette = 0;
            font.drawText(screenGraphics,
                getString(23) + Constants.values[menuPage] + getString(24), 120, 245, 3);
            font.drawText(screenGraphics, getString(27), 120, 204, 3);
            screenBuilt = true;
        }
        // The prompt box shows for stateTimer 5..10 of a 0..10 cycle.
        if (stateTimer >= 5) {
            font.palette = 0;
            screenGraphics.setColor(0xFFFFFF);
			screenGraphics.drawRect( (240 - (5 + 6 * getString( 15 ).length())) >> 1, 230, (5 + 6 * getString( 15 ).length()), 16);
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(((241 - (5 + 6 * getString(15).length())) >> 1), 231, (4 + 6 * getString( 15 ).length() ), 15);

            font.drawString(screenGraphics, getString(15), 120, 234, 0x11);
        }
        if (stateTimer >= 10) stateTimer = -1;
        stateTimer++;
        // 0x10000 is ignored on this screen.
        if ((newKeys & 0x10000) != 0) return;
        // Select drops the sprites and starts the launch bar from 0; 0x8000 opens the options menu
        // at row 0.
        if ((newKeys & (0x4000 | 0x20)) != 0) {
            stateTimer = 0;
            requestMidi(2);
            releaseSprites();
            state = STATE_LAUNCH;
		} else if ((newKeys & 0x8000) != 0) {
			state = STATE_OPTIONS;
			menuIndex = 0;
        }
    }

    // ───────────────────────────────────────────────────────────────────
    // Display-only ad, credits & exit dialogs
    // ───────────────────────────────────────────────────────────────────

    private void updateDisplayAd() {
        // When skipDisplayAd is true, the showcase list opens directly.
        if (!skipDisplayAd) {
			if (!screenBuilt) {
				screenBuilt = true;
				if (font == null) {
					loadMenuResources();
				}
				screenGraphics.setClip(0, 0, 240, 320);
				drawGradientBackground(screenGraphics);
				frameSprite.paintFrame(screenGraphics, 0, 120, 120, 0, 0, 0);
				splashSprite.paintFrame(screenGraphics, 0, 120, 130, 0, 0, 0);
				font.palette = 0;
				String hint = getString(25);
				hint = hint.replace('*', '5');
				font.drawText(screenGraphics, hint, 120, 215, 3);
			}
			// stateTimer cycles 0..20; the prompt shows from 10 on and is painted over with the
			// gradient below that.
			if (stateTimer >= 10) {
				font.palette = 0;
				screenGraphics.setColor(0xFFFFFF);
				screenGraphics.drawRect((232 - (5 + 6 * getString( 15 ).length())) >> 1, 286, (5 + 6 * getString( 15 ).length() ), 16);
				screenGraphics.setColor(0xFF0000);
				screenGraphics.fillRect(((233 - (5 + 6 * getString(15).length())) >> 1), 287, (4 + 6 * getString( 15 ).length() ), 15);

				font.drawString(screenGraphics, getString(15), 116, 286 + 4, 0x11);
			} else {
				screenGraphics.setClip(0, 286, 240, 20);
				drawGradientBackground(screenGraphics);
				screenGraphics.setClip(0, 0, 240, 320);
			}

			if (stateTimer >= 20) {
				stateTimer = -1;
			}
			stateTimer++;
			// Only select leaves this screen, to the showcase list on page 6.
			if ((newKeys & (0x4000 | 0x20)) != 0) {
				requestMidi(2);
			} else {
				return;
			}
		}
		menuPage = 6;
        state = STATE_SHOWCASE;
    }
	
	private boolean openUrl(int menuPage) {
        // urlLaunched is set first and cleared if platformRequest throws. Entries 0..4 read their
        // URL property and other pages read URL-OPERATOR, falling back to a built-in link. The
        // return value becomes exitRequested, so success ends the loop and run quits.
        urlLaunched = true;
        switch (menuPage) {
            case 0:
                try {
                    platformUrl = ((MIDlet) cMIDlet.instance).getAppProperty("URL-PSDK");
                    if (platformUrl != null) {
                        launchUrl = platformUrl;
                    } else {
                        launchUrl = "http://ads.example/redir/?from=J170&game=PSDK&op=OPCO";
                    }
                } catch (Exception _e) {}
                break;
            case 1:
                try {
                    platformUrl = ((MIDlet) cMIDlet.instance).getAppProperty("URL-BBRK");
                    if (platformUrl != null) {
                        launchUrl = platformUrl;
                    } else {
                        launchUrl = "http://ads.example/redir/?from=J170&game=BBRK&op=OPCO";
                    }
                } catch (Exception _e) {}
                break;
            case 2:
                try {
                    platformUrl = ((MIDlet) cMIDlet.instance).getAppProperty("URL-ASP3");
                    if (platformUrl != null) {
                        launchUrl = platformUrl;
                    } else {
                        launchUrl = "http://ads.example/redir/?from=J170&game=ASP3&op=OPCO";
                    }
                } catch (Exception _e) {}
                break;
            case 3:
                try {
                    platformUrl = ((MIDlet) cMIDlet.instance).getAppProperty("URL-NBCO");
                    if (platformUrl != null) {
                        launchUrl = platformUrl;
                    } else {
                        launchUrl = "http://ads.example/redir/?from=J170&game=NBCO&op=OPCO";
                    }
                } catch (Exception _e) {}
                break;
            case 4:
                try {
                    platformUrl = ((MIDlet) cMIDlet.instance).getAppProperty("URL-BRBO");
                    if (platformUrl != null) {
                        launchUrl = platformUrl;
                    } else {
                        launchUrl = "http://ads.example/redir/?from=J170&game=BRBO&op=OPCO";
                    }
                } catch (Exception _e) {}
                break;
            default:
                try {
                    platformUrl = ((MIDlet) cMIDlet.instance).getAppProperty("URL-OPERATOR");
                    if (platformUrl != null) {
                        launchUrl = platformUrl;
                    } else {
                        launchUrl = "http://ads.example/redir/?from=J170&op=OPCO";
                    }
                } catch (Exception _e) {}
                break;
        }
        try {
            Thread.sleep(10L);
            try {
                ((MIDlet) cMIDlet.instance).platformRequest(launchUrl);
            } catch (Exception _e2) {
                urlLaunched = false;
                launchUrl = null;
            }
        } catch (Exception _e) {
        }
        return urlLaunched;
    }

	private void updateCredits() {
        if (!screenBuilt) {
			screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.setColor(255, 255, 255);
            font.palette = 0;

			for (int i = 0; i < 9; ++i) {
				int y = 70 + 20 * i;
				String line;
				if (i == 0) {
					line = getString(0);
				} else {
					line = getString(34 + i - 1);
					if (i == 1) {
						line = line.concat(cMIDlet.instance.getAppProperty("MIDlet-Version"));
					}
				}

				if (line != null && line.length() != 0) {
					font.drawString(screenGraphics, line, 120, y, 0x3);
				}
			}

            drawMenuTexts(screenGraphics, -1, 30);
            screenBuilt = true;
        }

        // Only 0x10000 leaves credits; nextState picks the purchase screen or the showcase, and
        // exitToMenu makes the showcase reopen the pause menu at once.
        if ((newKeys & 0x10000) != 0) {
            menuDirty = true;
            requestMidi(2);
            if (nextState != STATE_RESUME) {
                state = STATE_SHOWCASE;
            } else {
                screenBuilt = false;
                state = STATE_BUY;
            }
            exitToMenu = true;
        }
    }

    private void updateExitMenu() {
		// The title (string 28) sits above two rows. quitSelected true highlights string 31, and
		// selecting it sets urlLaunched and ends the loop so run quits; false highlights string 32
		// and returns to nextState.
		drawMenuBar();
		int y1 = barTop + 25;
		int y2 = y1 + 14;
		if (quitSelected) {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y1 - 0 - 2, 100, 13);
		} else {
			screenGraphics.setColor(0xFF0000);
			screenGraphics.fillRect(70, y2 - 0 - 2, 100, 13);
		}
		if (font == null) {
			loadMenuResources();
		}
		font.palette = 0;
		font.drawString(screenGraphics, getString(28), 120, y1 - 14-0, 0x11);
		font.drawString(screenGraphics, getString(32), 120, y2 - 0, 0x11);
		font.drawString(screenGraphics, getString(31), 120, y1 - 0, 0x11);

		if ((newKeys & (0x800 | 0x400 | 0x100 | 0x04)) != 0) {
			requestMidi(1);
			quitSelected = !quitSelected;
		}
		if ((newKeys & (0xC000 | 0x20)) != 0) {
            requestMidi(2);
			if (quitSelected) {
				urlLaunched = true;
				exitRequested = true;
			} else {
				menuDirty = true;
				state = nextState;
				screenBuilt = false;
			}
		}
    }

    
    /**
     * Must be paired with endBufferDraw, which gives screenGraphics back cMIDlet's canvas
     * graphics.
     */
    private void beginBufferDraw() {
        ensureBuffer();
        screenGraphics = bufferGraphics;
    }

    private void endBufferDraw() {
        screenGraphics = cMIDlet.getCanvasGraphics();
    }

    /**
     * Anchor 0 acts as TOP|LEFT, so the buffer covers the screen from (0,0).
     */
    private void drawOffscreen(Graphics g) {
        if (offscreenImage == null) return;
        g.drawImage(offscreenImage, 0, 0, 0);
    }

    /**
     * Creates the 240x320 image once and reuses it on later builds.
     */
    private void ensureBuffer() {
        if (offscreenImage == null || bufferGraphics == null) {
            releaseBuffer(false);
            offscreenImage = Image.createImage(240, 320);
            bufferGraphics = offscreenImage.getGraphics();
        }
    }

    /**
     * Drops both references; a garbage collection runs only when asked for.
     */
    private void releaseBuffer(boolean immediate) {
        offscreenImage = null;
        bufferGraphics = null;
        if (immediate) System.gc();
    }
}
