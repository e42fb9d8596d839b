/*
 * Runs the startup and menu screens of a MIDlet as a state machine driven by its own frame loop.
 * run renders one frame, queues itself again with callSerially and waits until at least 66 ms have
 * passed; paint renders into an offscreen image through paintFrame, which calls updateState to
 * dispatch on the integer state and draw into the MIDlet's back buffer. Key events only set bit
 * masks, and updateState turns them into newly pressed bits once per frame, so screens react to
 * key edges rather than held keys. Assets come from packed resource files read by loadResource and
 * readResource, and strings from a table built by initText. Control flows from the intro animation
 * through loading, a sound prompt and the main menu to popup menus that return to the state that
 * opened them, to handing off to the MIDlet, or to opening a URL from the application properties
 * and ending the MIDlet.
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
import javax.microedition.rms.RecordStore;

final class SellaNiaCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Loaded from /menu.png the first time a screen needs it, then reused; always drawn with its
   * bottom-left corner at y 160.
   */
  Image menuImage = null;
  /**
   * Loaded from /BG.png on first use; if loading fails it stays null and the load is tried again
   * next time.
   */
  Image backgroundImage = null;
  /**
   * Highlighted row of the popup menus in states 10 to 13; rows are 0..2, and settings uses only
   * rows 1 and 2.
   */
  int selectedIndex = 0;
  /**
   * When true, updateMessage skips its static drawing; hideNotify clears it so the screen is
   * redrawn in full once the canvas is back.
   */
  boolean screenDrawn = false;
  /**
   * Chooses the blink timing in drawStartScreen: a period of 2 frames when true, 11 when false.
   */
  boolean firstRun = true;
  boolean hidden;
  /**
   * Graphics of the MIDlet's back buffer, which frameImage also refers to; every screen draws here
   * and paintFrame copies the buffer to the offscreen image.
   */
  Graphics graphics;
  Image frameImage;
  /**
   * Start time of the current frame; run waits until 66 ms have passed since it before the next
   * frame.
   */
  long lastTime = System.currentTimeMillis();
  cMIDlet midlet;
  /**
   * Current screen, dispatched by updateState; it starts at 1 so the first frames play the intro
   * animation.
   */
  int state = 1;
  Random random = new Random();
  /**
   * Per-state counter: a step index while loading and in the progress bar, a blink phase in the
   * menus.
   */
  int stateTimer = 0;
  SpriteSheet titleScreen = null;
  SpriteSheet textFont = null;
  SpriteSheet introSprite = null;
  SpriteSheet mapSprite = null;
  SpriteSheet overlaySprite = null;
  /**
   * Record store name checked by saveExists and opened by loadRecord.
   */
  static String saveStoreName = "GMHSave22";
  /**
   * State the settings popup (13) returns to when its row 2 is chosen; set by the popup that
   * opened it.
   */
  int returnState = 10;
  /**
   * State the about screen (14) returns to on the key with bit 0x10000.
   */
  int pendingState = 10;
  /**
   * Set by hideNotify; updateState then moves states 2, 3 and 7 to popups 10, 11 and 12 and clears
   * it.
   */
  boolean resumeFlag = false;
  SpriteSheet splashSprite;
  SpritePanel leftPanel = null;
  SpritePanel rightPanel = null;
  
  /**
   * One slot each: playSound indexes both arrays with the same number, so only sound 0 can be
   * played; its MIDI bytes are entry 2 of /d2.
   */
  Player[] players = new Player[1];
  ByteArrayInputStream[] midiStreams = new ByteArrayInputStream[1];
  
  /**
   * Key code of a release deferred to the end of the next frame; 7 means none is pending.
   */
  int pendingKey = 7;
  /**
   * Full 128x160 image that paint renders into before copying it to the display.
   */
  Image offscreen = Image.createImage(128, 160);
  /**
   * Keeps paint from starting a second frame while one is being rendered.
   */
  boolean painting = false;
  
  /**
   * Frame count of introAnimation; starts at -1 so its first call sees 0.
   */
  int frameCounter = -1;
  /**
   * RGB colours for drawBars, one per band of 26 lines; drawBars takes the first colorCount of
   * them, up to all 8.
   */
  int[] colors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };
  
  /**
   * 416 = 8 bands x 26 rows x 2 line ends, written by initLineCoords and read in the same order by
   * drawBars.
   */
  int[] lineCoords = new int[416];
  /**
   * Number of offsets in the open pack; it describes one entry fewer than that, and 0 means no
   * pack is open.
   */
  int resourceCount;
  /**
   * Index of the next unread entry while a pack is streamed.
   */
  int resourceCursor;
  int[] resourceOffsets;
  /**
   * Entries of a preloaded pack; null while streaming or after release.
   */
  byte[][] resourceData;
  /**
   * Stream of the open pack; it stays open only in streamed mode.
   */
  DataInputStream resourceStream;
  private byte[] textBytes;
  /**
   * End positions of the strings in textBytes; entry i is the position just past string i's zero
   * terminator.
   */
  private short[] textOffsets;
  /**
   * keysHeld as the previous frame saw it.
   */
  int keysPrev;
  /**
   * Bits that became held since the previous frame, recomputed at the start of each updateState.
   */
  int keysPressed;
  /**
   * Mask set by keyPressed and keyRepeated; each call replaces it, so it holds the bit of one key
   * at a time.
   */
  int keysHeld;
  /**
   * Bits of keys released before any frame saw them held; keyReleased ORs them in.
   */
  int keysReleasedBits;
  /**
   * Number of upcoming press or repeat events to swallow.
   */
  int keyLockCount;
  /**
   * Main menu choice 0..2; it selects the artwork, captions, save record and target: 0 and 1 are
   * the two titles, 2 the operator URL.
   */
  int menuIndex = 0;
  /**
   * When true, drawMainMenu draws the full artwork and an unclipped backdrop; it clears the flag
   * at its end.
   */
  boolean redrawMenu = true;
  /**
   * Milliseconds accumulated by run; drawTitleScreen resets it when a sound choice is made.
   */
  int elapsedMs;
  /**
   * Countdowns set by updateMenu; when one reaches 0 inside drawMainMenu, menuIndex moves one
   * step, wrapping within 0..2.
   */
  int leftHoldTicks;
  int rightHoldTicks;
  /**
   * Index of the sound now playing, -1 when none; stopSound does nothing while it is negative.
   */
  int currentSoundIndex;
  /**
   * With menuHeight, the band y 61 to 115 used by drawPanel, the settings rows and
   * drawStartScreen's clip.
   */
  public static int menuTop = 61;
  public static int menuHeight = 54;
  
  /**
   * Takes over the display in full-screen mode and preloads /d1 so introAnimation and
   * loadMainAssets can read its entries later; the frame loop is not started here, and resume
   * schedules run.
   */
  SellaNiaCanvas(cMIDlet paramGameMIDlet)
  {
    int[] area = { 155, 155, 160, 160, 150 };
    
    this.currentSoundIndex = -1;
    
    setFullScreenMode(true);
    
    this.midlet = paramGameMIDlet;
    this.graphics = paramGameMIDlet.bufferGraphics;
    Display.getDisplay(paramGameMIDlet).setCurrent(this);
    
    loadTitleScreen();
  }
  
  /**
   * Makes the canvas current again if it was hidden and queues run on the event thread; run queues
   * itself each frame after that.
   */
  public final void resume()
  {
    if (this.hidden) {
      this.hidden = false;
      Display.getDisplay(this.midlet).setCurrent(this);
    }
    Display.getDisplay(cMIDlet.instance).callSerially(this);
  }
  
  /**
   * Called by the platform when the canvas leaves the screen: it forces a full redraw and sets
   * resumeFlag so that updateState swaps the main, start and select screens for their popups; in
   * settings the highlight goes back to row 2.
   */
  protected final void hideNotify()
  {
    this.hidden = true;
    this.screenDrawn = false;
    this.resumeFlag = true;
    if (this.state == 13) {
      this.selectedIndex = 2;
    }
  }
  
  protected final void showNotify()
  {
    this.hidden = false;
  }
  
  /**
   * Only marks the canvas hidden, which stops drawing in run and paint; resume clears it.
   */
  public final void pause()
  {
    this.hidden = true;
  }
  
  public final void stopMusic()
  {
    stopSound(this.currentSoundIndex);
  }
  
  /**
   * Points frameImage and graphics at the MIDlet's back buffer, then preloads all of /d1; entry 0
   * is the title sheet drawn at intro frame 19, and the pack stays loaded for loadMainAssets.
   */
  private void loadTitleScreen()
  {
    this.frameImage = this.midlet.backBuffer;
    this.graphics = this.midlet.bufferGraphics;
    loadResource("/d1", true);
    this.titleScreen = new SpriteSheet();
    this.titleScreen.load(readResource(0, false), 0);
  }
  
  /**
   * Reads entries 1 to 6 of the still loaded /d1: the string table from 3 and 4, the font from 1
   * and 2, the overlay from 5 and the splash from 6, then releases the pack; introAnimation calls
   * it at frame 32 while /d1 is still loaded.
   */
  private void loadMainAssets()
  {
    initText(readResource(3, false), readResource(4, false));
    // clearResource only empties the pack's slots; textBytes still refers to entry 3's array.
    clearResource(3);
    clearResource(4);
    this.textFont = new SpriteSheet();
    this.textFont.fontData = readResource(1, false);
    this.textFont.load(readResource(2, false), 0);
    this.textFont.init();
    this.overlaySprite = new SpriteSheet();
    this.overlaySprite.load(readResource(5, false), 0);
    this.splashSprite = new SpriteSheet();
    this.splashSprite.load(readResource(6, false), 0);
    releaseResource();
  }
  
  /**
   * Drops the sprite references before the hand-off in state 8 so their memory can be reclaimed;
   * textFont is kept because drawLoadingBar still draws text with it.
   */
  private void releaseSprites()
  {
    this.titleScreen = null;
    this.introSprite = null;
    this.leftPanel = null;
    this.rightPanel = null;
    this.mapSprite = null;
    this.overlaySprite = null;
    this.splashSprite = null;
    System.gc();
  }
  
  /**
   * The next frame is queued before the wait, so the loop keeps going even if waiting or timing
   * throws.
   */
  public final void run()
  {
    try {
      // The hideNotify and showNotify pair leaves hidden false but sets screenDrawn false and
      // resumeFlag true, so the frame is still drawn and updateState moves to a popup menu.
      if (!isShown()) {
        hideNotify();
        showNotify();
      }
      if (!this.hidden) {
        repaint();
        serviceRepaints();
      }
      Display.getDisplay(cMIDlet.instance).callSerially(this);
      // Hold each frame to at least 66 ms
      try {
        while (System.currentTimeMillis() - this.lastTime < 66L) {
          Thread.yield();
        }
      }
      catch (Exception localException1) {}
      // The wait is included: a frame that takes 20 ms of work is held to 66 ms, and about 66 is
      // added.
      this.elapsedMs = (int)(this.elapsedMs + (System.currentTimeMillis() - this.lastTime));
      this.lastTime = System.currentTimeMillis();
    }
    catch (Exception localException2) {
      System.out.println("Exception in JGame.run " + localException2);
    }
  }
  
  /**
   * The frame is built in offscreen and then copied to the screen at (0,0); the painting flag
   * keeps a nested paint call from starting another frame.
   */
  public final void paint(Graphics paramGraphics)
  {
    if (!this.painting && !this.hidden) {
      System.currentTimeMillis();
      this.painting = true;
      if (this.offscreen != null) {
        paintFrame(this.offscreen.getGraphics());
      }
      if (!this.hidden && paramGraphics != null && this.offscreen != null) {
        paramGraphics.drawImage(this.offscreen, 0, 0, 0);
      }
      this.painting = false;
    }
  }
  
  /**
   * Order matters: update and draw into the back buffer, copy it to the target, and only then
   * apply a deferred key release, so the frame has already recorded the key in keysPrev.
   */
  private void paintFrame(Graphics paramGraphics)
  {
    if (this.frameImage == null) {
      return;
    }
    // An exception from a screen is printed, and the partly drawn buffer is still copied.
    try {
      updateState();
    }
    catch (Exception localException) {
      System.out.println("Exception " + localException + " in paint");
    }
    if (paramGraphics != null && this.frameImage != null) {
      paramGraphics.drawImage(this.frameImage, 0, 0, 20);
    }
    // With pendingKey set, keyReleased takes its normal path and clears the held bit.
    if (this.pendingKey != 7) {
      keyReleased(this.pendingKey);
      this.pendingKey = 7;
    }
  }
  
  private void updateState()
  {
    // Edge detection: with 0x20 held and keysPrev 0, keysPressed is 0x20 this frame; next frame
    // keysPrev is 0x20, so keysPressed is 0 while the key stays down.
    this.keysPressed = (this.keysHeld & (this.keysPrev ^ 0xFFFFFFFF));
    this.keysPrev = this.keysHeld;
    switch (this.state)
    {
    case 0: 
      drawTitleScreen();
      break;
    case 1: 
      // introAnimation returns true at its frame 73, and the loading steps of state 5 start from
      // step 0.
      if (introAnimation())
      {
        this.state = 5;
        this.stateTimer = 0;
      }
      break;
    case 2: 
      updateMenu();
      break;
    case 3: 
      // Clearing screenDrawn here makes drawStartScreen redraw its whole screen every frame.
      this.screenDrawn = false;
      drawStartScreen();
      break;
    case 4: 
      enterSelect();
      break;
    case 5: 
      updateLoading();
      break;
    case 7: 
      // As with state 3, updateSelect redraws its full screen every frame.
      this.screenDrawn = false;
      updateSelect();
      break;
    case 8: 
      updateProgress();
      break;
    case 9: 
      updateMessage();
      break;
    case 10: 
      updateTitleMenu();
      break;
    case 11: 
      updateStartMenu();
      break;
    case 12: 
      updateLevelMenu();
      break;
    case 13: 
      updateSettings();
      break;
    case 14: 
      drawAbout();
      break;
    default: 
      break;
    }
    // After the canvas was hidden, the main, start and select screens give way to popups 10, 11
    // and 12 with row 0 highlighted; other states carry on, and the flag is cleared either way.
    if (this.resumeFlag) {
      switch (this.state)
      {
      case 2: 
        this.selectedIndex = 0;
        this.state = 10;
        break;
      case 3: 
        this.selectedIndex = 0;
        this.state = 11;
        break;
      case 7: 
        this.selectedIndex = 0;
        this.state = 12;
        break;
      }
      this.resumeFlag = false;
    }
  }

  
  /**
   * For each of 8 bands and 26 rows it stores two line-end insets: a random 0..49, plus 20 per
   * band, plus (row-13) squared, so rows far from the middle are inset more; for example band 2,
   * row 3 and a random 7 give 7+40+100 = 147.
   */
  private void initLineCoords()
  {
    int idx = 0;
    for (int col = 0; col < 8; col++) {
      for (int i = 0; i < 26; i++) {
        int d = i - 13;
        d = d < 0 ? -d : d;
        d *= d;
        this.lineCoords[(idx++)] = (Math.abs(this.random.nextInt() % 50) + col * 20 + d);
        this.lineCoords[(idx++)] = (Math.abs(this.random.nextInt() % 50) + col * 20 + d);
      }
    }
  }
  
  /**
   * Each band's row i becomes a line at y 67+i from the left inset minus 10*spread to 128 minus
   * the right inset plus 10*spread, skipped when the ends cross; for example insets 30 and 40 with
   * spread 2 give a line from 10 to 108.
   */
  private void drawBars(int colorCount, int spread) {
    int p = 0;
    for (int color = 0; color < colorCount; color++) {
      this.graphics.setColor(this.colors[color]);
      for (int i = 0; i < 26; i++) {
        int x1 = this.lineCoords[(p++)] - spread * 10;
        int x2 = 128 - this.lineCoords[(p++)] + spread * 10;
        if (x1 < x2) {
          this.graphics.drawLine(x1, 67 + i, x2, 67 + i);
        }
      }
    }
  }
  
  /**
   * Advances the intro by one frame per call and returns true at frame 73. Frames 11 to 14 draw 2,
   * 4, 6 and 8 bands with spread 14, 10, 6 and 2, so the lines narrow in from beyond the edges.
   * Frames 15 to 18 draw 2 to 8 bands with spread equal to the band count. Frame 19 draws the
   * title, and later frames keep that image.
   */
  private boolean introAnimation() {
    this.frameCounter += 1;
    // The screen is cleared on the first call, when stateTimer is still 0, and again at frame 10;
    // raising stateTimer stops the first-call clear from repeating.
    if ((this.frameCounter == 10) || (this.stateTimer == 0)) {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, 128, 160);
      this.stateTimer += 1;
    }
    if (this.frameCounter == 10) {
      initLineCoords();
    }
    // Frames 11 to 19 clear only the strip y 60 to 99 behind the bars before redrawing them.
    if ((this.frameCounter >= 11) && (this.frameCounter <= 19)) {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 60, 128, 40);
    }
    if ((this.frameCounter >= 11) && (this.frameCounter <= 14)) {
      // At frame 12, for example, 4 bands are drawn with spread 10, which moves each end 100 px
      // outward.
      int colors = (this.frameCounter - 10) * 2;
      drawBars(colors, 2 * (9 - colors));
    }
    if ((this.frameCounter >= 15) && (this.frameCounter <= 18)) {
      int colors = (this.frameCounter - 14) * 2;
      drawBars(colors, colors);
    }
    if ((this.frameCounter == 19) && (this.titleScreen != null)) {
      this.titleScreen.drawFrame(this.graphics, 0, 64, 80, 0, 0, 0);
    }
    if (this.frameCounter == 32)
    {
      loadMainAssets();
    }
    if (this.frameCounter == 73)
      return true;
    return false;
  }
  
  /**
   * Opens a resource pack: a 16-bit little-endian entry count followed by
   * 32-bit little-endian offsets, then the entry data. When preload is set
   * all entries are read at once, else they are read on demand.
   */
  private void loadResource(String paramString, boolean paramBoolean)
  {
    // Any previously open pack is closed first, so only one pack is open at a time.
    releaseResource();
    try {
      // "a".getClass() is String's class; with a leading slash the path is resolved from the root
      // of the application's resources.
      this.resourceStream = new DataInputStream("a".getClass().getResourceAsStream(paramString));
      // The count is little-endian: bytes 07 00 give 7 offsets and thus 6 entries.
      this.resourceCount = (this.resourceStream.read() & 0xFF);
      this.resourceCount += ((this.resourceStream.read() & 0xFF) << 8);
      this.resourceOffsets = new int[this.resourceCount];
      for (int i = 0; i < this.resourceCount; i++) {
        this.resourceOffsets[i] = (this.resourceStream.read() & 0xFF);
        this.resourceOffsets[i] += ((this.resourceStream.read() & 0xFF) << 8);
        this.resourceOffsets[i] += ((this.resourceStream.read() & 0xFF) << 16);
        this.resourceOffsets[i] += ((this.resourceStream.read() & 0xFF) << 24);
      }
      // Entry i spans offsets i to i+1, and entries are read back to back, so they must follow the
      // header in offset order; zero-size entries stay null.
      if (paramBoolean) {
        this.resourceData = new byte[this.resourceCount][];
        for (int i = 0; i < this.resourceCount - 1; i++) {
          int size = this.resourceOffsets[i + 1] - this.resourceOffsets[i];
          if (size > 0) {
            this.resourceData[i] = new byte[size];
            this.resourceStream.readFully(this.resourceData[i]);
          }
        }
        this.resourceStream.close();
        this.resourceStream = null;
        System.gc();
      }
      else {
        this.resourceCursor = 0;
      }
    }
    catch (Exception localException) {}
    System.gc();
  }
  
  /**
   * Setting resourceCount to 0 makes readResource and clearResource reject every index until the
   * next loadResource.
   */
  private void releaseResource()
  {
    if (this.resourceStream != null) {
      try {
        this.resourceStream.close();
        this.resourceStream = null;
      }
      catch (Exception localException1) {}
    }
    this.resourceOffsets = null;
    this.resourceData = ((byte[][])null);
    this.resourceCount = 0;
    System.gc();
  }
  
  /**
   * Valid indexes are 0 to count-2, as in readResource; out-of-range indexes and streamed mode
   * change nothing.
   */
  private void clearResource(int paramInt)
  {
    if ((paramInt < 0) || (paramInt >= this.resourceCount - 1)) {
      return;
    }
    if (this.resourceData != null) {
      this.resourceData[paramInt] = null;
    }
  }
  
  /**
   * Returns entry paramInt of the open pack, or null when the index is out of range or the entry
   * is empty. In preloaded mode it returns the pack's own array, or a copy when paramBoolean is
   * set.
   */
  private byte[] readResource(int paramInt, boolean paramBoolean)
  {
    if ((paramInt >= 0) && (paramInt < this.resourceCount - 1)) {
      int size = this.resourceOffsets[(paramInt + 1)] - this.resourceOffsets[paramInt];
      if (size == 0) {
        return null;
      }
      if (this.resourceData != null) {
        if (paramBoolean) {
          byte[] copy = new byte[size];
          System.arraycopy(this.resourceData[paramInt], 0, copy, 0, size);
          return copy;
        }
        return this.resourceData[paramInt];
      }
      // Streamed mode: entries can only be read forward
      byte[] arrayOfByte = null;
      try {
        // For example, with the cursor at 0, a request for entry 2 skips off[2]-off[0] bytes,
        // reads the entry and sets the cursor to 3; a later request for entry 1 returns null.
        if (paramInt < this.resourceCursor) {
          return null;
        }
        int skip = this.resourceOffsets[paramInt] - this.resourceOffsets[this.resourceCursor];
        if (skip > 0) {
          this.resourceStream.skipBytes(skip);
        }
        arrayOfByte = new byte[size];
        this.resourceStream.readFully(arrayOfByte);
        this.resourceCursor = (paramInt + 1);
      }
      catch (Exception localException) {}
      System.gc();
      return arrayOfByte;
    }
    return null;
  }
  
  /**
   * Sets up the string table. With an index table the end offsets are read
   * from it, else strings are taken as zero-terminated.
   */
  private void initText(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
  {
    this.textBytes = paramArrayOfByte1;
    if (paramArrayOfByte2 != null) {
      // The index table holds a 2-byte little-endian count followed by that many 2-byte
      // little-endian end positions; casting to short keeps values up to 65535, and getText masks
      // them back with 0xFFFF.
      int count = paramArrayOfByte2[0] & 0xFF | (paramArrayOfByte2[1] & 0xFF) << 8;
      this.textOffsets = new short[count];
      int pos = 2;
      for (int i = 0; i < count; i++) {
        this.textOffsets[i] = ((short)((paramArrayOfByte2[(pos++)] & 0xFF) + ((paramArrayOfByte2[(pos++)] & 0xFF) << 8)));
      }
    }
    else {
      // Two passes: count the zero bytes, then record i+1 for each zero; "Hi\0Yo\0" gives offsets
      // 3 and 6.
      int count = 0;
      for (int i = 0; i < this.textBytes.length; i++) {
        if (this.textBytes[i] == 0) {
          count++;
        }
      }
      this.textOffsets = new short[count];
      int k = 0;
      for (int i = 0; i < this.textBytes.length; i++) {
        if (this.textBytes[i] == 0) {
          this.textOffsets[(k++)] = ((short)(i + 1));
        }
      }
    }
  }
  
  /**
   * A string starts at the previous string's end position (0 for string 0), and its length leaves
   * out the terminator. With offsets 3 and 6, getText(1) starts at 3 with length 6-3-1 = 2. An
   * index out of range or an empty string gives "". The bytes are decoded with the platform's
   * default charset.
   */
  private String getText(int paramInt)
  {
    if ((paramInt < 0) || (paramInt >= this.textOffsets.length))
      return "";
    int i = paramInt == 0 ? 0 : this.textOffsets[(paramInt - 1)] & 0xFFFF;
    int j = (this.textOffsets[paramInt] & 0xFFFF) - i - 1;
    if (j == 0)
      return "";
    return new String(this.textBytes, i, j);
  }
  
  /**
   * Clears all masks so that nothing held before counts as pressed on the next frame; updateMenu
   * passes 0 only to get this clearing.
   */
  private void setKeyLock(int paramInt)
  {
    this.keyLockCount = paramInt;
    this.keysPrev = 0;
    this.keysPressed = 0;
    this.keysHeld = 0;
  }
  
  /**
   * While locked, each press uses up one count and is ignored; otherwise it replaces keysHeld with
   * this key's bit, dropping any other held key.
   */
  protected final void keyPressed(int paramInt)
  {
    if (this.keyLockCount > 0) {
      this.keyLockCount -= 1;
      return;
    }
    this.keysHeld = keyToMask(paramInt);
  }
  
  /**
   * A repeat sets the same bit again, so it creates no new edge in keysPressed.
   */
  protected final void keyRepeated(int paramInt)
  {
    System.out.println("keyRepeated _keysDisabled = " + this.keyLockCount);
    if (this.keyLockCount > 0) {
      this.keyLockCount -= 1;
      return;
    }
    this.keysHeld = keyToMask(paramInt);
  }
  
  /**
   * The first call only records the key code; paintFrame replays it after the next frame, so a
   * press and release between two frames still gives one frame with the bit in keysPressed. A
   * second release arriving while one is pending is applied at once.
   */
  protected final void keyReleased(int paramInt)
  {
    int i = keyToMask(paramInt);
    if (this.pendingKey == 7) {
      this.pendingKey = paramInt;
      return;
    }
    // On replay, a bit a frame has already seen is cleared from keysHeld; otherwise it is kept in
    // keysReleasedBits.
    if ((this.keysPrev & i) != 0) {
      this.keysHeld &= (i ^ 0xFFFFFFFF);
    }
    else {
      this.keysReleasedBits |= i;
    }
  }
  
  private void drawBackground()
  {
    if (this.backgroundImage == null) {
      try {
        this.backgroundImage = Image.createImage("/BG.png");
      }
      catch (Exception localException) {}
    }
    this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
  }
  

  // Maps a key code (digits and soft/direction keys) to its bit in the key masks
  private static int keyToMask(int paramInt)
  {
    // Math.abs makes a negative key code give the same bit as its positive one, so -5 and 5 both
    // give 16384. Digits '0' to '9' (48 to 57) map to bits 0 to 9, codes 1 to 7 to bits 10 to 16,
    // 23 to bit 17, '*' to bit 18 and '#' to bit 19. Any other code gives 0, which clears keysHeld
    // when pressed. The screens test masks that combine these bits, for example 0x4020 for code 5
    // or digit 5.
    switch (Math.abs(paramInt))
    {
    case 48: 
      return 1;
    case 49: 
      return 2;
    case 50: 
      return 4;
    case 51: 
      return 8;
    case 52: 
      return 16;
    case 53: 
      return 32;
    case 54: 
      return 64;
    case 55: 
      return 128;
    case 56: 
      return 256;
    case 57: 
      return 512;
    case 1: 
      return 1024;
    case 6: 
      return 32768;
    case 5: 
      return 16384;
    case 2: 
      return 2048;
    case 35: 
      return 524288;
    case 42: 
      return 262144;
    case 3: 
      return 4096;
    case 7: 
      return 65536;
    case 4: 
      return 8192;
    case 23: 
      return 131072;
    }
    return 0;
  }
  
  /**
   * paramBoolean turns on the countdown of the hold ticks, so a step set by updateMenu is applied
   * here on the same frame.
   */
  private void drawMainMenu(boolean paramBoolean)
  {
    if (paramBoolean) {
      if (this.leftHoldTicks > 0) {
        this.leftHoldTicks -= 1;
        if (this.leftHoldTicks == 0) {
          this.menuIndex -= 1;
          if (this.menuIndex < 0) this.menuIndex = 2;
          this.redrawMenu = true;
        }
      }
      if (this.rightHoldTicks > 0) {
        this.rightHoldTicks -= 1;
        if (this.rightHoldTicks == 0) {
          this.menuIndex += 1;
          if (this.menuIndex >= 3) this.menuIndex = 0;
          this.redrawMenu = true;
        }
      }
    }
    this.leftPanel.setPosition(0, 80);
    this.rightPanel.setPosition(112, 80);
    // Without a full redraw, the backdrop is redrawn only in a 27 px strip around
    // leftPanel.scrollY >> 8, and the clip is then reset to the full screen.
    if (!this.redrawMenu) {
      this.graphics.setClip(0, (this.leftPanel.scrollY >> 8) - 13, 128, 27);
      
      this.graphics.clipRect(0, (this.leftPanel.scrollY >> 8) - 13, 128, 27);
    }
    drawBackdrop();
    
    if (this.menuIndex >= 2) this.overlaySprite.drawFrame(this.graphics, 6, 64, 0, 0, 0, 0);
    this.graphics.setClip(0, 0, 128, 160);
    
    this.graphics.clipRect(0, 0, 128, 160);
    // For items 0 and 1, a full redraw draws map frame 2*index plus overlay frame index, moved by
    // Offsets.introOffsets; otherwise it draws frame 2*index+1 alone, so item 1 uses frames 2 and
    // 3.
    if (this.menuIndex < 2) {
      if (this.redrawMenu) {
        this.mapSprite.drawFrame(this.graphics, this.menuIndex << 1, 64, 80, 0, 0, 0);
        
        this.overlaySprite.drawFrame(this.graphics, this.menuIndex, 64 + Offsets.introOffsets[this.menuIndex][0], 80 + Offsets.introOffsets[this.menuIndex][1], 0, 0, 0);
      }
      else
      {
        this.mapSprite.drawFrame(this.graphics, (this.menuIndex << 1) + 1, 64, 80, 0, 0, 0);
      }
      this.textFont.fontStyle = 0;
    }
    

    // The panels are drawn after the artwork so they stay on top of it.
    this.leftPanel.paint(this.graphics);
    this.rightPanel.paint(this.graphics);
    if (this.menuIndex >= 2) {
      this.textFont.fontStyle = 0;
    } else {
      this.textFont.fontStyle = 0;
    }
    // Items 0 and 1 get caption 18 or 19 near the bottom; item 2 gets caption 20 near the top.
    switch (this.menuIndex)
    {
    case 0: 
      this.textFont.drawTextShadow(this.graphics, getText(18), 64, 148, 3);
      
      break;
    case 1: 
      this.textFont.drawTextShadow(this.graphics, getText(19), 64, 148, 3);
      
      break;
    case 2: 
      this.textFont.drawTextShadow(this.graphics, getText(20), 64, 70, 3);
    }
    
    this.redrawMenu = false;
  }
  
  private void updateMenu()
  {
    // 0x1010 is code 3 or digit 4 and steps left; 0x2040 is code 4 or digit 6 and steps right.
    if ((this.keysPressed & 0x1010) != 0) {
      this.leftHoldTicks = 1;
      this.rightHoldTicks = 0;
    }
    else if ((this.keysPressed & 0x2040) != 0) {
      this.leftHoldTicks = 0;
      this.rightHoldTicks = 1;
    }
    drawMainMenu(true);
    
    // The timer cycles through 1, 2, 3, 4, 0, so the highlight box below shows on 3 frames out of
    // 5.
    if (this.stateTimer >= 4) this.stateTimer = -1;
    this.stateTimer += 1;
    
    if (this.menuImage == null) {
      try {
        this.menuImage = Image.createImage("/menu.png");
      }
      catch (Exception localException) {}
    }
    
    this.graphics.drawImage(this.menuImage, 0, 160, 36);
    if ((this.menuIndex < 2) && (this.stateTimer >= 2)) {
      this.graphics.setColor(16711680);
      this.graphics.fillRect(30, 68, 67, 25);
      this.graphics.setColor(16777215);
      this.graphics.drawRect(30, 67, 67, 26);
      this.graphics.setColor(16777215);
      this.textFont.fontStyle = 1;
      this.textFont.drawText(this.graphics, getText(1), 64, 70, 17);
      
      this.textFont.drawText(this.graphics, getText(5), 64, 82, 17);
    }
    else if ((this.menuIndex >= 2) && (this.stateTimer >= 2)) {
      this.graphics.setColor(8323072);
      this.graphics.drawRect(17, 131, 93, 16);
      this.graphics.setColor(16711680);
      this.graphics.fillRect(18, 132, 93, 15);
      this.textFont.fontStyle = 0;
      this.textFont.drawText(this.graphics, getText(3), 64, 135, 17);
    }
    

    // Confirm is code 5 or digit 5; item 2 goes to openUrl, which ends the MIDlet, and other items
    // go through state 4 to the select screen.
    if ((this.keysPressed & 0x4020) != 0) {
      playSound(0);
      setKeyLock(0);
      
      switch (this.menuIndex) {
      case 2: 
        openUrl(this.menuIndex);
        return;
      default: 
        this.firstRun = true;
        this.state = 4;
        this.stateTimer = 0;
      }
      
    }
    // Code 6 opens popup 10 with row 0 highlighted.
    if ((this.keysPressed & 0x8000) != 0) {
      this.selectedIndex = 0;
      this.state = 10;
    }
  }
  
  private void drawBackdrop()
  {
    drawBackground();
  }
  
  /**
   * Shows the title's details with the SMS properties of the application descriptor; for menu item
   * 2 the title-specific parts stay empty.
   */
  private void drawStartScreen()
  {
    if (!this.screenDrawn) {
      this.graphics.setClip(0, 0, 128, 160);
      
      if (this.textFont == null) loadMainAssets();
      try
      {
        if (this.backgroundImage == null) {
          this.backgroundImage = Image.createImage("/BG.png");
        }
        this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
      }
      catch (Exception localException) {}
      this.overlaySprite.drawFrame(this.graphics, 6, 64, -2, 0, 0, 0);
      
      this.textFont.fontStyle = 0;
      String str1 = "";
      String str2 = "";
      String str3 = ((MIDlet)cMIDlet.instance).getAppProperty("SMS-OPERATOR");
      
      switch (this.menuIndex) {
      case 0: 
        str1 = getText(6);
        str2 = ((MIDlet)cMIDlet.instance).getAppProperty("SMS-KIKO");
        break;
      case 1: 
        str1 = getText(7);
        str2 = ((MIDlet)cMIDlet.instance).getAppProperty("SMS-BBRK");
      }
      
      this.textFont.drawTextShadow(this.graphics, getText(13) + str1 + getText(14), 64, 78, 3);
      this.textFont.drawTextShadow(this.graphics, getText(15) + str2 + getText(16) + str3 + getText(17), 64, 137, 3);
    }
    


    if (this.menuImage == null)
      try {
        this.menuImage = Image.createImage("/menu.png");
      }
      catch (Exception localException1) {}
    this.graphics.drawImage(this.menuImage, 0, 160, 36);
    
    int i;
    int j;
    
    // After the first run the box blinks over an 11-frame cycle, shown for timer 0 to 5; on the
    // first run the cycle is 2 frames, shown on one of them.
    if (!this.firstRun) {
      i = 10;
      j = 5;
    }
    else {
      i = 1;
      j = 0;
    }
    
    if (this.stateTimer <= j) {
      this.textFont.fontStyle = 0;
      
      this.graphics.setColor(8323072);
      // The shift binds after the additions, so for a 5-character string x is (-31+128-40) >> 1 =
      // 28 and the width is 55.
      this.graphics.drawRect(-31 + (128 - (10 + 6 * getText(1).length())) >> 1, 110, 5 + 10 * getText(1).length(), 12);
      

      this.graphics.setColor(16711680);
      this.graphics.fillRect(-30 + (129 - (10 + 6 * getText(1).length())) >> 1, 111, 4 + 10 * getText(1).length(), 11);
      

      this.textFont.drawText(this.graphics, getText(2), 64, 112, 17);
    }
    else
    {
      // When the box is off, the overlay is drawn only within y 61 to 104.
      this.graphics.setClip(0, menuTop, 128, menuHeight - 10);
      this.overlaySprite.drawFrame(this.graphics, 6, 24, 0, 0, 0, 0);
      this.graphics.setClip(0, 0, 128, 160);
    }
    
    if (this.stateTimer >= i) this.stateTimer = -1;
    this.stateTimer += 1;
    
    // Confirm opens URL-KIKO or URL-BBRK for item 0 or 1 and ends the MIDlet; code 6 goes to popup
    // 11.
    if ((this.keysPressed & 0x4020) != 0) {
      openUrl(this.menuIndex);
    }
    else if ((this.keysPressed & 0x8000) != 0) {
      this.selectedIndex = 0;
      this.state = 11;
    }
  }
  
  /**
   * Sound prompt, entered when loading ends; textFont is loaded by then because loadMainAssets ran
   * at intro frame 32.
   */
  private void drawTitleScreen()
  {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, 128, 160);
    
    this.textFont.fontStyle = 0;
    this.textFont.drawText(this.graphics, getText(0), 64, 75, 17);
    

    this.textFont.fontStyle = 0;
    this.textFont.drawText(this.graphics, getText(28), 126, 155, 40);
    this.textFont.drawText(this.graphics, getText(27), 2, 155, 36);
    

    // Code 7 or digit 0 turns sound off, and code 6 or digit 5 turns it on; both go to the message
    // screen with timers reset.
    if (((this.keysPressed & 0x10000) != 0) || ((this.keysPressed & 0x1) != 0)) {
      cMIDlet.soundEnabled = false;
      this.elapsedMs = 0;
      this.state = 9;
      this.stateTimer = 0;
    }
    
    if (((this.keysPressed & 0x8000) != 0) || ((this.keysPressed & 0x20) != 0)) {
      cMIDlet.soundEnabled = true;
      this.elapsedMs = 0;
      this.state = 9;
      this.stateTimer = 0;
    }
  }
  
  /**
   * paramInt runs from 1 to 20: at 10 the bar ends at x 33+62*10/20 = 64, and at 20 it ends at 95.
   */
  private void drawLoadingBar(int paramInt)
  {
    drawBackground();
    this.textFont.fontStyle = 0;
    this.textFont.drawTextShadow(this.graphics, getText(24), 64, 40, 3);
    this.textFont.drawTextShadow(this.graphics, getText(41), 64, 130, 3);
    this.graphics.setColor(-16756002);
    this.graphics.drawRect(32, 79, 64, 2);
    this.graphics.setColor(-1);
    this.graphics.drawLine(33, 80, 33 + 62 * paramInt / 20, 80);
  }
  
  /**
   * Performs one loading step per frame, indexed by the value of stateTimer before its increment;
   * step 9 does nothing, and step 10 enters the sound prompt with timers and hold ticks reset.
   */
  private void updateLoading()
  {
    if (this.introSprite != null) {
      this.introSprite.drawFrame(this.graphics, 0, 0, 0, 0, 0, 0);
      this.introSprite.drawFrame(this.graphics, 1, 0, 102, 0, 0, 0);
      if (this.textFont != null) {
        this.textFont.fontStyle = 0;
        this.textFont.drawText(this.graphics, getText(9), 64, 120, 17);
        this.graphics.setColor(-16753410);
        this.graphics.fillRect(40, 136, 46, 5);
        this.graphics.setColor(-1);
        // The bar appears once introSprite exists; on the frame where stateTimer is 3 it is
        // 3*44/10 = 13 px wide.
        this.graphics.fillRect(41, 137, this.stateTimer * 44 / 10, 3);
      }
    }
    
    switch (this.stateTimer++)
    {

    case 0: 
      loadResource("/d2", true);
      break;
    

    case 1: 
      for (int i = 0; i < 1; i++)
        this.midiStreams[i] = new ByteArrayInputStream(readResource(2 + i, false));
      break;
    

    case 2: 
      this.introSprite = new SpriteSheet();
      this.introSprite.load(readResource(0, false), 0);
      break;
    

    case 3: 
      this.mapSprite = new SpriteSheet();
      this.mapSprite.load(readResource(1, false), 0);
      break;
    

    case 4: 
      // Step 4 calls setBounds(i, 0, -1, -1) for indexes 0 to 2 and drops textFont's sheet, frame
      // data and frame table before a gc.
      this.textFont.setBounds(0, 0, -1, -1);
      this.textFont.setBounds(1, 0, -1, -1);
      this.textFont.setBounds(2, 0, -1, -1);
      this.textFont.sheet = null;
      this.textFont.frameData = null;
      this.textFont.frameTable = ((int[][])null);
      System.gc();
      break;
    
    case 5: 
      this.leftPanel = new SpritePanel(this.mapSprite, null);
      this.leftPanel.setIndex(0);
      break;
    
    case 6: 
      this.rightPanel = new SpritePanel(this.mapSprite, null);
      this.rightPanel.setIndex(1);
      break;
    
    case 7: 
      releaseResource();
      break;
    
    case 8: 
      System.gc();
      break;
    

    case 10: 
      this.redrawMenu = true;
      
      this.stateTimer = 0;
      
      this.leftHoldTicks = 0;
      this.rightHoldTicks = 0;
      this.state = 0;
    }
    
  }
  
  /**
   * It returns early when nothing is playing; currentSoundIndex is cleared before close, so an
   * exception from close still leaves it at -1.
   */
  private void stopSound(int paramInt)
  {
    if (this.currentSoundIndex < 0) { return;
    }
    try {
      this.players[paramInt].stop();
      this.players[paramInt].deallocate();
      this.currentSoundIndex = -1;
      this.players[paramInt].close();
      this.players[paramInt] = null;
    }
    catch (Exception localException) {
      System.out.println("Stop Sound Exception" + localException);
    }
  }
  
  /**
   * Each play builds a new Player from the rewound byte stream and realizes, prefetches and starts
   * it; nothing happens while sound is off, and failures are printed.
   */
  private void playSound(int paramInt)
  {
    if (!cMIDlet.soundEnabled) {
      return;
    }
    try {
      stopSound(this.currentSoundIndex);
      // reset returns the ByteArrayInputStream to its mark, which is the start unless it was
      // moved, so the same bytes can feed a new Player.
      this.midiStreams[paramInt].reset();
      this.players[paramInt] = Manager.createPlayer(this.midiStreams[paramInt], "audio/midi");
      this.players[paramInt].realize();
      this.currentSoundIndex = paramInt;
      this.players[paramInt].prefetch();
      this.players[paramInt].start();
    }
    catch (Exception localException) {
      System.out.println("NR=" + paramInt + "EXCEPTION " + localException);
    }
  }

  
  /**
   * Moves on to the select screen on the next frame.
   */
  private void enterSelect()
  {
    this.state = 7;
  }
  
  private void updateSelect()
  {
    int i = 0;
    
    switch (this.menuIndex)
    {
    // The save record id comes from the MIDlet for item 0 or 1; other items keep 0.
    case 0: 
      i = this.midlet.kikoRecord;
      break;
    case 1: 
      i = this.midlet.bbrkRecord;
    }
    
    if (saveExists(i)) loadRecord(i);
    if (!this.screenDrawn) {
      this.screenDrawn = true;
      if (this.menuIndex == 5) {
        this.stateTimer = 0;
        
        this.state = 8;
      }
      if (this.textFont == null) loadMainAssets();
      if (this.backgroundImage == null) {
        try {
          this.backgroundImage = Image.createImage("/BG.png");
        }
        catch (Exception localException) {}
      }
      this.graphics.drawImage(this.backgroundImage, 0, 0, 20);
      this.overlaySprite.drawFrame(this.graphics, 6, 64, 0, 0, 0, 0);
      
      // The title's overlay frame is placed with Offsets.selectOffsets for the current item.
      this.overlaySprite.drawFrame(this.graphics, this.menuIndex, 64 + Offsets.selectOffsets[this.menuIndex][0], 80 + Offsets.selectOffsets[this.menuIndex][1], 0, 0, 0);
      if (this.menuImage == null) {
        try {
          this.menuImage = Image.createImage("/menu.png");
        }
        catch (Exception localException1) {}
      }
      this.graphics.drawImage(this.menuImage, 0, 160, 36);
      this.textFont.fontStyle = 0;
      // Item 0 shows text 21 alone; other items show text 22 after it.
      if (this.menuIndex == 0) {
        this.textFont.drawTextShadow(this.graphics, getText(21), 64, 140, 3);

      }
      else
      {
        this.textFont.drawTextShadow(this.graphics, getText(21) + getText(22), 64, 140, 3);
      }
    }
    

    // The timer cycles through 0 to 6, and the box shows for values 3 to 6.
    if (this.stateTimer >= 3) {
      this.textFont.fontStyle = 0;
      
      this.graphics.setColor(8323072);
      this.graphics.drawRect(36, 106, 56, 16);
      this.graphics.setColor(16711680);
      this.graphics.fillRect(37, 107, 56, 15);
      this.textFont.drawText(this.graphics, getText(1), 64, 110, 17);
    }
    
    if (this.stateTimer >= 6) this.stateTimer = -1;
    this.stateTimer += 1;
    
    // Code 7 goes back to the main menu; confirm frees the sprites and starts the 20-frame
    // progress bar; code 6 opens popup 12.
    if ((this.keysPressed & 0x10000) != 0) {
      this.redrawMenu = true;
      this.state = 2;
    }
    else if ((this.keysPressed & 0x4020) != 0) {
      this.stateTimer = 0;
      releaseSprites();
      this.state = 8;
    }
    else if ((this.keysPressed & 0x8000) != 0) {
      this.selectedIndex = 0;
      this.state = 12;
    }
  }
  
  /**
   * Message shown after the sound choice; its static part is drawn once, and only the blinking
   * prompt is redrawn afterwards.
   */
  private void updateMessage()
  {
    if (!this.screenDrawn) {
      if (this.textFont == null) loadMainAssets();
      if (this.backgroundImage == null) {
        try {
          this.backgroundImage = Image.createImage("/BG.png");
        }
        catch (Exception localException) {}
      }
      // Anchor 40 is BOTTOM|RIGHT, so the image's bottom-right corner is placed at the screen's
      // corner (128,160).
      this.graphics.drawImage(this.backgroundImage, 128, 160, 40);
      this.overlaySprite.drawFrame(this.graphics, 6, 64, 0, 0, 0, 0);
      
      this.textFont.fontStyle = 0;
      this.textFont.drawTextShadow(this.graphics, getText(23), 64, 90, 3);
      this.screenDrawn = true;
    }
    if (this.stateTimer >= 5) {
      this.textFont.fontStyle = 0;
      this.graphics.setColor(16777215);
      // The box is centred: for an 8-character string the width is 53 and x is (128-53) >> 1 = 37.
      this.graphics.drawRect(128 - (5 + 6 * getText(1).length()) >> 1, 126, 5 + 6 * getText(1).length(), 16);
      

      this.graphics.setColor(16711680);
      this.graphics.fillRect(129 - (5 + 6 * getText(1).length()) >> 1, 127, 4 + 6 * getText(1).length(), 15);
      

      this.textFont.drawText(this.graphics, getText(1), 64, 130, 17);
    }
    // An 11-frame cycle in which the prompt shows for timer values 5 to 10.
    if (this.stateTimer >= 10) this.stateTimer = -1;
    this.stateTimer += 1;
    
    if ((this.keysPressed & 0x4020) != 0) {
      this.stateTimer = 0;
      this.state = 2;
    }
  }
  
  /**
   * Draws a black band from y 61 to 115, with lines in 0x7F0000 dark red along its top and bottom
   * edges.
   */
  private void drawPanel() {
    this.graphics.setColor(0, 0, 0);
    this.graphics.fillRect(0, menuTop, 128, menuHeight);
    
    this.graphics.setColor(8323072);
    this.graphics.drawLine(0, menuTop, 128, menuTop);
    this.graphics.drawLine(0, menuTop + menuHeight, 128, menuTop + menuHeight);
  }
  
  /**
   * Shows the credit texts and the MIDlet-Version property, and stays until the key with bit
   * 0x10000 is pressed.
   */
  private void drawAbout()
  {
    this.graphics.setColor(0, 0, 0);
    this.graphics.fillRect(0, 0, 128, 160);
    this.graphics.setColor(255, 255, 255);
    this.textFont.fontStyle = 0;
    String str = ((MIDlet)cMIDlet.instance).getAppProperty("MIDlet-Version");
    this.textFont.drawText(this.graphics, getText(38), 64, 38, 17);
    this.textFont.drawText(this.graphics, getText(39), 64, 48, 17);
    this.textFont.drawText(this.graphics, getText(40), 64, 58, 17);
    this.textFont.drawText(this.graphics, getText(35), 64, 78, 17);
    this.textFont.drawText(this.graphics, getText(36) + str, 64, 88, 17);
    this.textFont.drawText(this.graphics, getText(37), 64, 98, 17);
    
    this.textFont.drawText(this.graphics, getText(30), 88, 150, 20);
    
    if ((this.keysPressed & 0x10000) != 0) {
      // Before switching back, the target screen is drawn once with keysPressed cleared so the
      // same key is not handled there again.
      switch (this.pendingState) {
      case 10: 
        this.keysPressed = 0;
        updateMenu();
        break;
      case 11: 
        this.keysPressed = 0;
        drawStartScreen();
      }
      
      this.state = this.pendingState;
    }
  }
  
  /**
   * Popup over the main menu with three rows; row r is highlighted at y 66+14*r and shows text 32,
   * 33 or 26.
   */
  private void updateTitleMenu()
  {
    drawPanel();
    if (this.selectedIndex == 0) {
      this.graphics.setColor(16711680);
      this.graphics.fillRect(14, 66, 100, 13);
    }
    else
    {
      if (this.selectedIndex == 1) {
        this.graphics.setColor(16711680);
        this.graphics.fillRect(14, 80, 100, 13);
      } else if (this.selectedIndex == 2) {
        this.graphics.setColor(16711680);
        this.graphics.fillRect(14, 94, 100, 13);
      }
    }
    this.textFont.fontStyle = 0;
    this.textFont.drawText(this.graphics, getText(33), 64, 82, 17);
    this.textFont.drawText(this.graphics, getText(32), 64, 68, 17);
    this.textFont.drawText(this.graphics, getText(26), 64, 96, 17);
    
    // Down is code 2 or digit 8 and wraps from 2 to 0; up is code 1 or digit 2 and wraps from 0 to
    // 2.
    if ((this.keysPressed & 0x900) != 0) {
      if (this.selectedIndex == 2)
        this.selectedIndex = 0;
      else
        this.selectedIndex += 1;
    }
    if ((this.keysPressed & 0x404) != 0) {
      if (this.selectedIndex == 0)
        this.selectedIndex = 2;
      else
        this.selectedIndex -= 1;
    }
    // Select is code 5, code 6 or digit 5: row 2 opens settings, row 1 the about screen, row 0
    // returns to the main menu.
    if ((this.keysPressed & 0xC020) != 0) {
      if (this.selectedIndex == 2) {
        this.returnState = 10;
        this.state = 13;
        this.selectedIndex = 2;

      }
      else if (this.selectedIndex == 1) {
        this.pendingState = 10;
        this.redrawMenu = true;
        this.state = 14;
      } else {
        this.redrawMenu = true;
        this.state = 2;
      }
    }
  }
  
  /**
   * Same layout as the title popup, but row 0 returns to the start screen, and settings and about
   * come back to state 11.
   */
  private void updateStartMenu() {
    drawPanel();
    if (this.selectedIndex == 0) {
      this.graphics.setColor(16711680);
      this.graphics.fillRect(14, 66, 100, 13);
    }
    else
    {
      if (this.selectedIndex == 1) {
        this.graphics.setColor(16711680);
        this.graphics.fillRect(14, 80, 100, 13);
      } else if (this.selectedIndex == 2) {
        this.graphics.setColor(16711680);
        this.graphics.fillRect(14, 94, 100, 13);
      }
    }
    this.textFont.fontStyle = 0;
    this.textFont.drawText(this.graphics, getText(33), 64, 82, 17);
    this.textFont.drawText(this.graphics, getText(32), 64, 68, 17);
    this.textFont.drawText(this.graphics, getText(26), 64, 96, 17);
    
    if ((this.keysPressed & 0x900) != 0) {
      if (this.selectedIndex == 2)
        this.selectedIndex = 0;
      else
        this.selectedIndex += 1;
    }
    if ((this.keysPressed & 0x404) != 0) {
      if (this.selectedIndex == 0)
        this.selectedIndex = 2;
      else
        this.selectedIndex -= 1;
    }
    if ((this.keysPressed & 0xC020) != 0) {
      if (this.selectedIndex == 2) {
        this.returnState = 11;
        this.state = 13;
        this.selectedIndex = 2;

      }
      else if (this.selectedIndex == 1) {
        this.pendingState = 11;
        this.redrawMenu = true;
        this.state = 14;
      } else {
        this.redrawMenu = true;
        this.state = 3;
      }
    }
  }
  
  /**
   * Row 0 is only a heading, so either direction key switches the highlight between rows 1 and 2,
   * drawn at y menuTop+19 and menuTop+33.
   */
  private void updateSettings() {
    drawPanel();
    if (this.selectedIndex == 1) {
      this.graphics.setColor(16711680);
      this.graphics.fillRect(14, menuTop + 21 - 0 - 2, 100, 13);
    }
    else if (this.selectedIndex == 2) {
      this.graphics.setColor(16711680);
      this.graphics.fillRect(14, menuTop + 35 - 0 - 2, 100, 13);
    }
    
    this.textFont.fontStyle = 0;
    this.textFont.drawText(this.graphics, getText(34), 64, menuTop + 7 - 0, 17);
    this.textFont.drawText(this.graphics, getText(27), 64, menuTop + 21 - 0, 17);
    this.textFont.drawText(this.graphics, getText(28), 64, menuTop + 35 - 0, 17);
    
    if ((this.keysPressed & 0x900) != 0) {
      if (this.selectedIndex == 2)
        this.selectedIndex = 1;
      else
        this.selectedIndex += 1;
    }
    if ((this.keysPressed & 0x404) != 0) {
      if (this.selectedIndex == 1)
        this.selectedIndex = 2;
      else
        this.selectedIndex -= 1;
    }
    if ((this.keysPressed & 0xC020) != 0) {
      if (this.selectedIndex == 2) {
        this.state = this.returnState;

      }
      else if (this.selectedIndex == 1) {
        // Row 1 stops the music and hands control to the MIDlet's openGame; row 2 returns to the
        // popup that opened settings.
        stopMusic();
        this.midlet.openGame();
      }
    }
  }
  
  /**
   * Popup over the select screen: row 0 returns to it, row 1 goes to the main menu, and row 2
   * opens settings with a return to state 12.
   */
  private void updateLevelMenu() {
    drawPanel();
    if (this.selectedIndex == 0) {
      this.graphics.setColor(16711680);
      this.graphics.fillRect(14, 66, 100, 13);
    }
    else
    {
      if (this.selectedIndex == 1) {
        this.graphics.setColor(16711680);
        this.graphics.fillRect(14, 80, 100, 13);
      } else if (this.selectedIndex == 2) {
        this.graphics.setColor(16711680);
        this.graphics.fillRect(14, 94, 100, 13);
      }
    }
    this.textFont.fontStyle = 0;
    this.textFont.drawText(this.graphics, getText(4), 64, 82, 17);
    this.textFont.drawText(this.graphics, getText(32), 64, 68, 17);
    this.textFont.drawText(this.graphics, getText(26), 64, 96, 17);
    
    if ((this.keysPressed & 0x900) != 0) {
      if (this.selectedIndex == 2)
        this.selectedIndex = 0;
      else
        this.selectedIndex += 1;
    }
    if ((this.keysPressed & 0x404) != 0) {
      if (this.selectedIndex == 0)
        this.selectedIndex = 2;
      else
        this.selectedIndex -= 1;
    }
    if ((this.keysPressed & 0xC020) != 0) {
      if (this.selectedIndex == 2) {
        this.returnState = 12;
        this.state = 13;
        this.selectedIndex = 2;

      }
      else if (this.selectedIndex == 1) {
        this.redrawMenu = true;
        this.state = 2;
      } else {
        this.state = 7;
      }
    }
  }
  
  /**
   * Draws the bar for 20 frames, at least 1.32 s at 66 ms each, then hands item 0 or 1 to the
   * MIDlet and sends any other item to openUrl.
   */
  private void updateProgress()
  {
    if (this.stateTimer < 20) {
      drawLoadingBar(++this.stateTimer);
      return;
    }
    
    switch (this.menuIndex) { case 0: 
      this.midlet.openKiko();
      break;
    case 1: 
      this.midlet.openBbrk();
      break;
    default: 
      openUrl(this.menuIndex);
    }
    
  }
  
  /**
   * Looks up the URL property for the index (0, 1, 15, or the operator URL for any other index)
   * and uses " " when it is missing. It then issues platformRequest and ends the MIDlet whether or
   * not the request succeeded.
   */
  private static void openUrl(int paramInt)
  {
    String str = "";
    switch (paramInt) {
    case 0: 
      try {
        String str1 = ((MIDlet)cMIDlet.instance).getAppProperty("URL-KIKO");
        if (str1 == null) str = " "; else {
          str = str1;
        }
      } catch (Exception localException) {
      }
      break;
    case 1: 
      try {
        String str2 = ((MIDlet)cMIDlet.instance).getAppProperty("URL-BBRK");
        if (str2 == null) str = " "; else {
          str = str2;
        }
      } catch (Exception localException1) {
      }
      break;
    case 15: 
      try {
        String str3 = ((MIDlet)cMIDlet.instance).getAppProperty("URL-GL");
        if (str3 == null) str = " "; else {
          str = str3;
        }
      } catch (Exception localException2) {
      }
      break;
    default: 
      try {
        String str4 = ((MIDlet)cMIDlet.instance).getAppProperty("URL-OPERATOR");
        if (str4 == null) str = " "; else {
          str = str4;
        }
      } catch (Exception localException3) {
      }
    }
    try {
      Thread.sleep(10L);
      System.out.println("Browsing: " + str.trim());
      ((MIDlet)cMIDlet.instance).platformRequest(str);
    }
    catch (Exception localException4) {
      System.out.println("Exception " + localException4 + " in cGame.Shop_Update");
    }
    
    cMIDlet.instance.destroyApp(true);
  }
  
  /**
   * True only when the store exists and the record is present with a first byte other than -1; an
   * exception is printed and leaves false.
   */
  private static boolean saveExists(int paramInt) {
    boolean bool = false;
    
    try
    {
      String[] arrayOfString = RecordStore.listRecordStores();
      if (arrayOfString != null) {
        for (int i = 0; i < arrayOfString.length; i++) {
          if (arrayOfString[i].compareTo(saveStoreName) == 0) {
            byte[] arrayOfByte = loadRecord(paramInt);
            if ((arrayOfByte != null) && (arrayOfByte[0] != -1)) {
              bool = true;
            }
          }
        }
      }
    } catch (Exception localException) {
      System.out.println("SaveExists Exception : " + localException.toString());
    }
    
    return bool;
  }
  
  /**
   * The store is opened without being created, so a missing store or an invalid record id ends in
   * the printed exception and a null result.
   */
  private static byte[] loadRecord(int paramInt)
  {
    byte[] arrayOfByte = null;
    
    try {
      RecordStore localRecordStore = RecordStore.openRecordStore(saveStoreName, false);
      // Only ids up to getNumRecords() are fetched. Others return null.
      if (paramInt <= localRecordStore.getNumRecords())
        arrayOfByte = localRecordStore.getRecord(paramInt);
      localRecordStore.closeRecordStore();
    } catch (Exception localException) {
      System.out.println("SaveLoad failed : " + localException.toString());
    }
    
    return arrayOfByte;
  }
}
