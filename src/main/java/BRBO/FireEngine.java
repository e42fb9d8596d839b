/*
 * The game's engine: a full-screen 240x320 canvas whose thread runs one state at a time. States
 * live in a ring of 32 ids (stateRing, current at frame): queueState queues states after the
 * current one, advanceState moves on to the next at the start of the next frame, pushState
 * pushes a modal state before the current one and popState pops it. Each state is a
 * ScreenManager step method (0 enter, 1 update, 2 paint, 3 leave); a state queued with loading is
 * preceded by ScreenManager.phase (unload) and ScreenManager.gameState (load, one item a frame
 * through loadNext). The engine also keeps the input, the drawing helpers on an off-screen
 * buffer, the message box, the save data (one record), the sound banks and the session fields.
 * Resources are read from /BRBO/<id>.
 */
package BRBO;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class FireEngine extends Canvas implements Runnable {
	// Free state ids for the pause screen and the two loader steps.
	static final int PAUSE = 26;
	static final int UNLOAD = 28;
	static final int LOAD = 29;
	static final int SOFT_LEFT = 0x80000;
	static final int SOFT_RIGHT = 0x100000;

	// --- state ring ---
	public static int[] stateRing = new int[32];
	public static int frame;
	private static int tail;
	private static boolean pendingAdvance;
	private static boolean pendingPop;
	private static int pendingPush = -1;
	private static int depth;
	public static int cursorPos;
	public static int currentScene;
	public static int exitCode;
	public static int flags;
	/** True while a screen is painted beneath another (a menu shown over it). */
	public static boolean showingMenu;

	// --- loader ---
	public static int frameCount;
	public static int[] frameSetup;
	public static int spriteCount;
	public static int[] spriteSetup;
	public static int widgetCount;
	public static int[] widgetSetup;
	public static int resourceCount;
	public static int[] resourceIds;
	public static int slotCount;
	public static int[] slotIds;
	public static int[] slotValues;
	public static boolean useSprites;
	public static int barColor = 16089387;
	public static int textColor = 6858447;
	private static int loadStep;
	private static int framesDue;
	private static int widgetsDue;
	private static int resourcesDue;

	// --- input ---
	public static int keysDown;
	public static int keysHeld;
	public static int pointerState;
	public static int cursor;
	public static int itemCount;
	public static boolean selectPressed;
	private static int columns;
	private static int enabled;
	private static int softLeft = -5;
	private static int softRight = -5;
	private static int pressed;
	private static int held;
	private static long heldTime;

	// --- drawing ---
	public static Graphics graphics;
	private static Image buffer;
	private static int tick;

	// --- message box ---
	public static String currentText = "";
	public static int messageState;
	public static int messageScroll;
	public static boolean showNotice;
	private static String[] notices;

	// --- save ---
	public static byte[] saveData;

	// --- sound ---
	public static boolean soundOn;
	public static boolean vibrateOn;
	private static Player[] players;
	private static int playing = -1;

	// --- timing ---
	public static long deltaTime;
	public static int timer;
	public static int startTime;
	static int timerKind;

	// --- session ---
	public static int chapter;
	public static int choiceA;
	public static int choiceB;
	public static int choiceC;
	public static int[] scores = new int[4];
	public static int bestScore;
	public static int winCount;
	public static int lossCount;
	public static int rank;
	public static int resultMessage;
	public static int lastScore;
	public static int tier;
	public static int language;
	public static int[] state;
	public static String[] itemLabels = new String[14];
	public static String[] texts;
	public static Image titleImage;
	public static Random random = new Random();
	public static Sprite[] sprites;
	public static Sprite[] frames;
	public static Sprite[] widgets;

	public FireEngine() {
		setFullScreenMode(true);
		buffer = Image.createImage(240, 320);
		graphics = buffer.getGraphics();
		for (int i = 0; i < 32; i++) {
			stateRing[i] = -1;
		}
		frame = 0;
		tail = 1;
		pendingPop = false;
		pendingPush = -1;
		chapter = 0;
		loadGame();
		language = getSaveByte(20);
		showNotice = true;
		resetMessage();
		resetInput();
		flags |= 1;
		queueState(3, true);
		advanceState();
	}

	// ------------------------------------------------------------------
	// State ring
	// ------------------------------------------------------------------

	/** The state after the current one in the ring: the one beneath a modal, or the next queued. */
	public static int nextStateId() {
		return stateRing[(frame + 1) % 32];
	}

	/** Queues state id; with loading, the unload and load steps run before it. */
	public static void queueState(int id, boolean withLoading) {
		if (withLoading) {
			stateRing[tail] = UNLOAD;
			stateRing[tail = (tail + 1) % 32] = LOAD;
			tail = (tail + 1) % 32;
		}
		stateRing[tail] = id;
		tail = (tail + 1) % 32;
		stateRing[tail] = -1;
	}

	/** Moves on to the next queued state at the start of the next frame. */
	public static void advanceState() {
		pendingAdvance = true;
	}

	/** Pushes modal state id over the current one at the start of the next frame. */
	public static void pushState(int id) {
		pendingPush = id;
	}

	/** Pops the modal state at the start of the next frame; the state beneath is not entered again. */
	public static void popState() {
		pendingPop = true;
	}

	public static void renderScene(int step) {
		int id = stateRing[frame];
		showingMenu = ++depth > 1;
		switch (id) {
			case 2: ScreenManager.splashScreen(step); break;
			case 3: ScreenManager.loadingScreen(step); break;
			case 4: ScreenManager.menuScreen(step); break;
			case 5: ScreenManager.stageScreen(step); break;
			case 6: ScreenManager.advanceTurn(step); break;
			case 7: ScreenManager.scoreGraphScreen(step); break;
			case 8: ScreenManager.pickerScreen(step); break;
			case 9: ScreenManager.selectMenuScreen(step); break;
			case 10: ScreenManager.aboutScreen(step); break;
			case 11: ScreenManager.profileScreen(step); break;
			case 12: ScreenManager.logoScreen(step); break;
			case 13: ScreenManager.highScoreScreen(step); break;
			case PAUSE: ScreenManager.optionsScreen(step); break;
			case 27: ScreenManager.confirmScreen(step); break;
			case UNLOAD: ScreenManager.phase(step); break;
			case LOAD: ScreenManager.gameState(step); break;
			case 30: ScreenManager.textInputScreen(step); break;
			case 50: ScreenManager.logoScreen2(step); break;
			default:
				if (id >= 14 && id <= 25) {
					MiniGame.run(step);
				}
		}
		showingMenu = --depth > 1;
	}

	private static void changeState() {
		if (pendingAdvance) {
			pendingAdvance = false;
			renderScene(3);
			frame = (frame + 1) % 32;
			tail = (frame + 1) % 32;
			renderScene(0);
		}
		if (pendingPop) {
			pendingPop = false;
			renderScene(3);
			frame = (frame + 1) % 32;
			tail = (frame + 1) % 32;
		}
		if (pendingPush >= 0) {
			frame = (frame + 31) % 32;
			stateRing[frame] = pendingPush;
			pendingPush = -1;
			exitCode = 0;
			tail = (frame + 1) % 32;
			renderScene(0);
		}
	}

	// ------------------------------------------------------------------
	// Canvas and loop
	// ------------------------------------------------------------------

	public void run() {
		long last = System.currentTimeMillis();
		while ((flags & 1) != 0 && DisplayManager.worker == this) {
			long now = System.currentTimeMillis();
			deltaTime = now - last;
			last = now;
			tick++;
			changeState();
			keysDown = pressed;
			pressed = 0;
			heldTime = held != 0 ? heldTime + deltaTime : 0;
			keysHeld = heldTime >= 400 ? held : 0;
			if ((keysDown & SOFT_RIGHT) != 0 && softRight == -1) {
				pushState(PAUSE);
			}
			renderScene(1);
			renderScene(2);
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
		unloadScene();
		saveGame();
		if (DisplayManager.worker == this) {
			ScreenManager.createScene = false;
			ScreenManager.resumeState = -1;
			ScreenManager.pendingAction = 0;
			ScreenManager.lastLevel = 0;
			DisplayManager.destroy(false);
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify() {
		stopMusic();
		if (stateRing[frame] >= 14 && stateRing[frame] <= 25) {
			pushState(PAUSE);
		}
	}

	protected void keyPressed(int key) {
		int bit = keyBit(key);
		pressed |= bit;
		held |= bit;
	}

	protected void keyReleased(int key) {
		held &= ~keyBit(key);
	}

	private int keyBit(int key) {
		if (key >= '0' && key <= '9') {
			return 1 << key - '0';
		}
		if (key == -6) {
			return SOFT_LEFT;
		}
		if (key == -7) {
			return SOFT_RIGHT;
		}
		switch (getGameAction(key)) {
			case UP: return 0x4000;
			case LEFT: return 0x8000;
			case RIGHT: return 0x10000;
			case DOWN: return 0x20000;
			case FIRE: return 0x40000;
		}
		return 0;
	}

	// ------------------------------------------------------------------
	// Loader
	// ------------------------------------------------------------------

	static InputStream resource(int id) {
		return FireEngine.class.getResourceAsStream("/BRBO/" + id);
	}

	static Sprite loadSprite(int id, int mask) {
		try {
			return new Sprite(new DataInputStream(resource(id)), mask);
		} catch (Exception e) {
			throw new RuntimeException("BRBO sprite " + id + ": " + e);
		}
	}

	static String[] loadTexts(int id) {
		try {
			DataInputStream in = new DataInputStream(resource(id));
			String[] t = new String[in.readShort()];
			for (int i = 0; i < t.length; i++) {
				t[i] = in.readUTF();
			}
			return t;
		} catch (Exception e) {
			throw new RuntimeException("BRBO texts " + id + ": " + e);
		}
	}

	private static int loadTotal() {
		return framesDue + spriteCount + slotCount + widgetsDue + resourcesDue;
	}

	/** Loads one item of the state's tables a call; true once all are in. */
	public static boolean loadNext() {
		int i = loadStep++;
		if (i == 0) {
			framesDue = frames == null && frameSetup != null ? frameCount : 0;
			if (framesDue > 0) {
				frames = new Sprite[frameCount];
			}
			widgetsDue = widgets == null ? widgetCount : 0;
			if (widgetsDue > 0) {
				widgets = new Sprite[widgetCount];
			}
			resourcesDue = texts == null ? resourceCount : 0;
			sprites = new Sprite[spriteCount];
			players = new Player[slotCount];
		}
		if (i < framesDue) {
			frames[i] = loadSprite(frameSetup[2 * i], frameSetup[2 * i + 1]);
			return false;
		}
		i -= framesDue;
		if (i < spriteCount) {
			sprites[i] = loadSprite(spriteSetup[2 * i], spriteSetup[2 * i + 1]);
			return false;
		}
		i -= spriteCount;
		if (i < slotCount) {
			try {
				players[i] = Manager.createPlayer(resource(slotIds[i]), "audio/midi");
				players[i].prefetch();
			} catch (Exception e) {
				players[i] = null;
			}
			return false;
		}
		i -= slotCount;
		if (i < widgetsDue) {
			widgets[i] = loadSprite(widgetSetup[2 * i], widgetSetup[2 * i + 1]);
			return false;
		}
		i -= widgetsDue;
		if (i < resourcesDue) {
			if (i == 0) {
				texts = loadTexts(resourceIds[0]);
			} else if (i == 1) {
				try {
					titleImage = Image.createImage(resource(resourceIds[1]));
				} catch (Exception e) {
					throw new RuntimeException("BRBO image " + resourceIds[1] + ": " + e);
				}
			} else {
				notices = loadTexts(resourceIds[i]);
			}
			return false;
		}
		return true;
	}

	/** Releases the state's sprites and sounds before the next state's tables are set. */
	public static void unloadScene() {
		stopMusic();
		for (int i = 0; players != null && i < players.length; i++) {
			if (players[i] != null) {
				players[i].close();
			}
		}
		players = null;
		playing = -1;
		sprites = null;
		spriteCount = 0;
		slotCount = 0;
		loadStep = 0;
		useSprites = widgets != null;
	}

	/** Draws the loading screen into g: a bar of the items loaded so far. */
	public static void drawLoading(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int total = loadTotal();
		int done = total == 0 ? 200 : 200 * Math.min(loadStep, total) / total;
		if (useSprites) {
			widgets[1].mode = 1;
			widgets[1].drawText(g, texts[0x99], 120, 280, Graphics.BOTTOM | Graphics.HCENTER);
		}
		g.setColor(barColor);
		g.drawRect(19, 289, 201, 7);
		g.fillRect(20, 290, done, 6);
	}

	// ------------------------------------------------------------------
	// Input
	// ------------------------------------------------------------------

	/**
	 * Reads the soft keys into pointerState (1 back, 2 OK, by their labels) and moves the cursor
	 * over the enabled items of the list set by setList. True when a soft key was pressed.
	 */
	public static boolean updateInput() {
		pointerState = 0;
		int soft = (keysDown & SOFT_LEFT) != 0 ? softLeft : (keysDown & SOFT_RIGHT) != 0 ? softRight : 0;
		if (soft == -2) {
			pointerState = 1;
		} else if (soft == -3) {
			pointerState = 2;
		}
		int step = 0;
		if ((keysDown & 0x4004) != 0) {
			step = columns > 0 ? -columns : -1;
		} else if ((keysDown & 0x20100) != 0) {
			step = columns > 0 ? columns : 1;
		} else if (columns > 0 && (keysDown & 0x8010) != 0) {
			step = -1;
		} else if (columns > 0 && (keysDown & 0x10040) != 0) {
			step = 1;
		}
		for (int c = cursor + step; step != 0 && c >= 0 && c < itemCount; c += step) {
			if ((enabled & 1 << c) != 0) {
				cursor = c;
				selectPressed = false;
				break;
			}
		}
		return soft != 0;
	}

	public static boolean confirmPressed() {
		return (keysDown & 0x40020) != 0;
	}

	/** Forgets the keys of this frame and the keys held down, which count again once pressed. */
	public static void resetInput() {
		keysDown = 0;
		keysHeld = 0;
		pressed = 0;
		held = 0;
		pointerState = 0;
	}

	/** A list of count items in the given columns (0 a plain list), cursor at cursor0. */
	public static void setList(int cols, int count, int cursor0, int enabledMask) {
		columns = cols;
		itemCount = count;
		cursor = cursor0;
		enabled = enabledMask;
		selectPressed = false;
	}

	/** Soft key labels: -1 pause, -2 back, -3 OK, -5 none. */
	public static void setSoftKeys(int left, int right) {
		softLeft = left;
		softRight = right;
	}

	/** The number key pressed this frame, up to max. */
	public static int pressedDigit(int max) {
		int d = 0;
		while (d < max && (keysDown & 1 << d) == 0) {
			d++;
		}
		return d;
	}

	/** A number key types one digit: the digit it replaces is not typed again while it is held. */
	public static void clearDigit(int digit) {
		keysHeld &= ~0x3ff;
	}

	/** After a day or month digit changed, keeps the month in 1..12 and the day in 1..31 and in its month. */
	public static void keepDateValid(int pos) {
		if (pos < 4) {
			int month = state[5] * 10 + state[6];
			month = month < 1 ? 1 : month > 12 ? 12 : month;
			// The month is typed after the day: the day is held to the month's length once its
			// second digit (pos 3) completes it, and to 31 before.
			int days = pos == 3 ? ScreenManager.daysInMonth[month - 1] : 31;
			int day = state[3] * 10 + state[4];
			day = day < 1 ? 1 : day > days ? days : day;
			state[3] = day / 10;
			state[4] = day % 10;
			state[5] = month / 10;
			state[6] = month % 10;
		}
	}

	// ------------------------------------------------------------------
	// Drawing
	// ------------------------------------------------------------------

	/** Background in textColor and a header bar in barColor with the title. */
	public static void drawBackground(Graphics g, String title) {
		g.setClip(0, 0, 240, 320);
		g.setColor(textColor);
		g.fillRect(0, 0, 240, 320);
		g.setColor(barColor);
		g.fillRect(0, 0, 240, 26);
		widgets[3].mode = 0;
		widgets[3].drawText(g, title, 120, 13, Graphics.VCENTER | Graphics.HCENTER);
	}

	/** A colour pulsing between a and b. */
	public static int blendColor(int a, int b) {
		int t = tick % 32;
		t = t < 16 ? t : 32 - t;
		int r = (a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t / 16;
		int gr = (a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t / 16;
		int bl = (a & 255) + ((b & 255) - (a & 255)) * t / 16;
		return r << 16 | gr << 8 | bl;
	}

	/** Draws frame f of w at (x, y), bobbing up to amplitude pixels along (dx, dy). */
	public static void drawArrow(Sprite w, int f, int x, int y, int dx, int dy, int amplitude) {
		int o = tick % (2 * amplitude);
		o = o < amplitude ? o : 2 * amplitude - o;
		w.paint(graphics, f, x + dx * o, y + dy * o, 0, 0, 0);
	}

	/** The blinking "press a key" prompt. */
	public static void drawPressKey(Sprite w, int x, int y, int anchor) {
		if ((tick & 8) == 0) {
			w.drawText(graphics, texts[0x98], x, y, anchor);
		}
	}

	/** The soft key labels at the bottom corners. */
	public static void drawHud() {
		graphics.setClip(0, 0, 240, 320);
		widgets[1].mode = 1;
		if (softLabel(softLeft) != null) {
			widgets[1].drawText(graphics, softLabel(softLeft), 2, 319, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (softLabel(softRight) != null) {
			widgets[1].drawText(graphics, softLabel(softRight), 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static String softLabel(int code) {
		return code == -1 ? texts[0x97] : code == -2 ? texts[0x95] : code == -3 ? texts[0x96] : null;
	}

	/** The dialog panel at (x, y, w, h). */
	public static void drawDialog(int x, int y, int w, int h) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
		graphics.setColor(16777164);
		graphics.fillRect(x, y, w, h);
	}

	/**
	 * Chart axes from the origin (x, y), w wide and h tall: an x axis with xDiv ticks and a y axis
	 * with yDiv ticks (tick pixels long, the first x tick at first), a grid when grid is set, axes
	 * in accentColors[axisColor] (black when negative), labels in font mode labelMode.
	 */
	public static void drawAxes(int x, int y, int w, int h, boolean xAxis, boolean yAxis, int xDiv, int yDiv, int tick,
			int first, boolean grid, int axisColor, int labelMode, String xLabel, String yLabel) {
		Graphics g = graphics;
		for (int i = 1; i <= yDiv; i++) {
			int ty = y - h * i / yDiv;
			if (grid) {
				g.setColor(12632256);
				g.drawLine(x, ty, x + w, ty);
			}
			g.setColor(axisColor < 0 ? 0 : accent(axisColor));
			g.drawLine(x - tick / 2, ty, x, ty);
		}
		for (int i = 0; i < xDiv; i++) {
			int tx = x + first + (w - first) * i / xDiv;
			g.setColor(axisColor < 0 ? 0 : accent(axisColor));
			g.drawLine(tx, y, tx, y + tick / 2);
		}
		g.setColor(axisColor < 0 ? 0 : accent(axisColor));
		if (xAxis || !yAxis) {
			g.drawLine(x, y, x + w, y);
		}
		if (yAxis) {
			g.drawLine(x, y, x, y - h);
		}
		widgets[1].mode = labelMode;
		widgets[1].drawText(g, xLabel, x + w, y + 2, Graphics.TOP | Graphics.RIGHT);
		widgets[1].drawText(g, yLabel, x + 2, y - h, Graphics.TOP | Graphics.LEFT);
	}

	private static int accent(int i) {
		return ScreenManager.accentColors[i << 1];
	}

	/** A percentage gauge for a stored value (0-99 shows 1-100%). */
	public static void drawScore(int x, int y, int value) {
		widgets[0].paint(graphics, 0, x, y, 0, 0, 0);
		widgets[0].paint(graphics, 3 + value / 10, x, y, 0, 0, 0);
		widgets[3].mode = 1;
		widgets[3].drawText(graphics, (value > 0 ? value + 1 : 0) + "%", x, y - 4, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * The message box with the text typed out so far: two lines over the header strip, above
	 * the text that the screens draw from y 32 on (the graph view's name, the results' labels).
	 */
	public static void drawMessageBox() {
		if (messageState == 1) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16777164);
			graphics.fillRect(2, 2, 236, 28);
			graphics.setColor(0);
			graphics.drawRect(2, 2, 236, 28);
			widgets[1].mode = 1;
			widgets[1].drawWrapped(graphics, currentText.substring(0, Math.min(messageScroll, currentText.length())), 120, 16, 228, 24, 0, true);
		}
	}

	/** Game backdrop: the chapter's pattern. */
	public static void drawStars() {
		graphics.setClip(0, 0, 240, 320);
		frames[0].paint(graphics, 0, 120, 160, 0, 0, 0);
	}

	/** Game backdrop: the header strip. */
	public static void drawTop() {
		frames[1].paint(graphics, 0, 120, 27, 0, 0, 0);
	}

	/** Game backdrop: the frame around the play field. */
	public static void drawBorder() {
		frames[2].paint(graphics, 0, 120, 160, 0, 0, 0);
	}

	/** The history of test averages as a line chart. */
	public static void drawGraph() {
		drawAxes(30, 235, 182, 141, true, true, 7, 5, 10, 0, true, -1, 1, "", "%");
		graphics.setColor(accent(4));
		for (int n = 1, x = 0, y = 0; n <= saveData[436]; n++) {
			int px = x, py = y;
			x = 28 + (n - 1) * 26;
			y = 232 - (saveData[391 + 5 * n + 4] + 2) * 141 / 101;
			graphics.fillArc(x, y, 6, 6, 0, 360);
			if (n > 1) {
				graphics.drawLine(px + 3, py + 3, x + 3, y + 3);
			}
		}
	}

	/** The game's instructions as a result page. */
	public static void drawInfo(boolean centre) {
		widgets[1].mode = 1;
		widgets[1].drawWrapped(graphics, texts[0x7f + chapter * 3 + choiceB], 120, 160, 216, 200, 0, centre);
	}

	// ------------------------------------------------------------------
	// Message box
	// ------------------------------------------------------------------

	/** Kind 0 posts text; kind 1 closes the box (messageState becomes 3 once closed). */
	public static void setMessage(int kind, String text) {
		if (kind == 0) {
			currentText = text;
			messageState = 1;
			messageScroll = 0;
		} else {
			messageState = 2;
		}
	}

	/** Types the message on two characters an update, and finishes a close. */
	public static void updateMessage() {
		if (messageState == 1 && messageScroll < currentText.length()) {
			messageScroll += 2;
		} else if (messageState == 2) {
			messageState = 3;
			currentText = "";
		}
	}

	public static void resetMessage() {
		messageState = 0;
		messageScroll = 0;
		currentText = "";
	}

	/** True once the message is typed out in full. */
	public static boolean isMessageTyped() {
		return messageState != 1 || messageScroll >= currentText.length();
	}

	/** True when the history has a chart to show (two tests or more). */
	public static boolean hasHistoryChart() {
		return saveData[436] >= 2;
	}

	public static String getNoticeText() {
		return notices[(random.nextInt() & 0xffff) % notices.length];
	}

	// ------------------------------------------------------------------
	// Save data: one record of 488 bytes
	// ------------------------------------------------------------------

	private static void loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("BRBO", true);
			if (rs.getNumRecords() > 0) {
				saveData = rs.getRecord(1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			saveData = null;
		}
		if (saveData == null) {
			try {
				saveData = new byte[488];
				new DataInputStream(FireEngine.class.getResourceAsStream("/BRBO/save")).readFully(saveData);
			} catch (Exception e) {
				throw new RuntimeException("BRBO new save: " + e);
			}
		}
	}

	public static void saveGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("BRBO", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, saveData, 0, saveData.length);
			} else {
				rs.addRecord(saveData, 0, saveData.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static byte getSaveByte(int off) {
		return saveData[off];
	}

	public static short getSaveShort(int off) {
		return (short) ((saveData[off] & 255) << 8 | saveData[off + 1] & 255);
	}

	public static int getSaveInt(int off) {
		return getSaveShort(off) << 16 | getSaveShort(off + 2) & 0xffff;
	}

	/** The six-byte name field at off, ending at the first zero byte. */
	public static String getSaveString(int off) {
		int n = 0;
		while (n < 6 && saveData[off + n] != 0) {
			n++;
		}
		return new String(saveData, off, n);
	}

	public static void setSaveByte(int off, int v) {
		saveData[off] = (byte) v;
	}

	public static void setSaveShort(int off, int v) {
		saveData[off] = (byte) (v >> 8);
		saveData[off + 1] = (byte) v;
	}

	public static void setSaveInt(int off, int v) {
		setSaveShort(off, v >> 16);
		setSaveShort(off + 2, v);
	}

	public static void setSaveString(int off, String s) {
		for (int i = 0; i < 6; i++) {
			saveData[off + i] = (byte) (i < s.length() ? s.charAt(i) : 0);
		}
	}

	// ------------------------------------------------------------------
	// Sound
	// ------------------------------------------------------------------

	/**
	 * Plays sound i of the state's bank when sound is on. A sound does not cut off a playing one
	 * of a higher value in the bank (slotValues).
	 */
	public static void setPhase(int i) {
		if (!soundOn || players == null || i >= players.length || players[i] == null) {
			return;
		}
		if (playing >= 0 && players[playing].getState() == Player.STARTED && slotValues[playing] > slotValues[i]) {
			return;
		}
		stopMusic();
		try {
			players[i].start();
			playing = i;
		} catch (Exception e) {
			playing = -1;
		}
	}

	public static void stopMusic() {
		if (players != null && playing >= 0 && players[playing] != null) {
			try {
				players[playing].stop();
				players[playing].setMediaTime(0);
			} catch (Exception e) {
			}
		}
		playing = -1;
	}

	// ------------------------------------------------------------------
	// Timing and session
	// ------------------------------------------------------------------

	/** Starts the state's time: kind 1 limits each game to seconds (timer counts the ms). */
	public static void setTimer(int kind, int seconds) {
		timerKind = kind;
		startTime = seconds;
		timer = 0;
	}

	/** The comment text for a test average that moved from prev to now. */
	public static int pickTier(int prev, int now) {
		int d = now - prev;
		return d > 10 ? 0x46 : d > 0 ? 0x47 : d == 0 ? 0x48 : d >= -5 ? 0x49 : 0x4a;
	}

	/** The medal frame (0-4) for a best score. */
	public static int levelIndex(int score) {
		return score >= 800 ? 4 : score / 200;
	}
}
