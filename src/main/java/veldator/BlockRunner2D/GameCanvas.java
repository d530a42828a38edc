/*
 * Runs a J2ME game: the canvas owns the main loop, feeds key and pointer input through a shared
 * key buffer, steps the active screen in fixed 80 ms ticks and paints it with a fade overlay and
 * an optional dialog on top. Screen changes go through a LoadingScreen: changeScreen hands it a
 * new screen and sets the pending code to 4, and the next change swaps the loaded screen in.
 * Progress lives in a GameState that initState builds, saveGame writes as one record and loadGame
 * reads back in the same field order. Static members also form a small MIDI engine: requestTrack
 * only records a wish, and updateMusic, called after each repaint, starts or stops the Player.
 */
package veldator.BlockRunner2D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.veldator.j2me.graphics.SpriteSet;
import z.veldator.j2me.graphics.TextRenderer;
import z.veldator.j2me.util.KeyBuffer;
import z.veldator.j2me.util.ResourceLoader;

public final class GameCanvas extends Canvas {
	static boolean cheatMode = false;
	
	public static int playMode = 0;
	public static boolean paused = false;
	public static Graphics graphics;

	public int level;
	public int currentWorld;
	public int challenge;

	public long[] timers = new long[7];
	public GameState gameState;
	public Transition fader = new Transition();
	public static long startTime;
	public int bonusesCollected;
	public int bonusCount;
	public int coinsCollected;
	public int coinCount;
	public int points;
	/**
	 * Start index of each world's levels in the flat per-level arrays; entry worldCount holds the
	 * total level count, so world w covers levelStart[w] up to levelStart[w + 1] - 1.
	 */
	public int[] levelStart;
	/**
	 * Total collected items needed before any level of that world can be entered; canEnterLevel
	 * checks it.
	 */
	public int[] levelRequired;

	public String[] languageTitles = new String[5];
	public String[] langNames = new String[5];
	public String[] languageCodes = new String[5];
	public String version;

	public TextRenderer font;
	public static Image splash;
	public Image gameOverImage;
	public Image gameOverImage2;
	public Image scrollBackground;
	public SpriteSet menuSprites;
	public SpriteSet fontLarge;
	private static GameScreen activeScreen;
	private LoadingScreen screenManager;
	/**
	 * Screen code for the next changeScreen call; 4 means finish the loading screen's hand-off.
	 */
	private static int pendingScreen;
	
	public static int worldCount = 4;
	/**
	 * Key seen in the current update tick; 8 is what pollKey returns when there is no key, and
	 * update restores it after each step so a press acts on one step only.
	 */
	static char tickKey = 8;
	public static int savedState = 0;
	public LevelScreen dialog = null;
	public static String[] texts;
	public static KeyBuffer keypad = new KeyBuffer("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
	public static short[][] keyMap = new short[][] { { 7, 10, 11, 12, 13 },
			{ 15, 14 }, { 17, 18 }, Mid.defaultIndexes, { 19, 20 }, { 23, 24 }, { 21, 22 } };
	private int frameLimit = 8;
	private int frameStep = 2;

	/**
	 * Position in cheatCode that the next pressed key must match.
	 */
	public int cheatIndex = 0;
	public boolean cheatActivated = false;
	public char[] cheatCode = new char[] { '9', '7', '1', '0', '3' };
	public static boolean running = false;
	public static boolean needsRepaint = false;
	public static long totalTime = 0;
	public static long lastTime;
	/**
	 * Milliseconds banked but not yet spent on 80 ms update steps.
	 */
	public static int frameAccum;
	public static int frameTime;
	public static Mid midlet;

	/**
	 * Resets state, fills the language tables and level layout, then shows the splash and enters
	 * screen code 3 through changeScreen.
	 */
	private void initialize() {
		level = 0;
		currentWorld = 0;
		gameState = null;
		GameCanvas.frameAccum = 0;
		GameCanvas.activeScreen = null;
		pendingScreen = 0;

		version = "V.1.0.2";
		languageTitles[0] = "LANGUAGE";
		languageTitles[1] = "LANGUE";
		languageTitles[2] = "SPRACHE";
		languageTitles[3] = "LINGUA";
		languageTitles[4] = "IDIOMA";

		languageCodes[0] = "EN";
		languageCodes[1] = "FR";
		languageCodes[2] = "DE";
		languageCodes[3] = "IT";
		languageCodes[4] = "ES";

		// With worldCount 4, the worlds hold 15, 15, 15 and 5 levels, and levelStart[4] = 50 sizes
		// every per-level array.
		levelStart = new int[worldCount + 1];
		levelStart[0] = 0;
		levelStart[1] = 15;
		levelStart[2] = 30;
		levelStart[3] = 45;
		levelStart[4] = 50;

		levelRequired = new int[worldCount];
		levelRequired[0] = 0;
		levelRequired[1] = 25;
		levelRequired[2] = 50;
		levelRequired[3] = 120;

		// Code 3 makes changeScreen enter an IntroScreen through the loader.
		pendingScreen = 3;

		screenManager = new LoadingScreen(this);
		screenManager.loadSplash(graphics, 100);

		changeScreen(pendingScreen);
	}

	public final void setPendingScreen(int state) {
		GameCanvas.pendingScreen = state;
	}

	/**
	 * Codes 1, 2, 3 and 5 give a fresh screen to screenManager, make the loader active and set
	 * pending to 4; code 4 takes the loaded screen back out, uses the loader's transitionTime as
	 * the next pending code and enables the fader; any other code ends the run loop.
	 */
	private void changeScreen(int state) {
		// The outgoing screen is released except during the hand-off, so the loader, which stays
		// in screenManager for later changes, is not released.
		if (GameCanvas.activeScreen != null
				&& GameCanvas.pendingScreen != 4) {
			GameCanvas.activeScreen.release();
			GameCanvas.activeScreen = null;
			GameCanvas.activeScreen = null;
		}
		switch (state) {
		case 1: // '\001'
			screenManager.enter(new MenuScreen(this), pendingScreen);
			GameCanvas.activeScreen = screenManager;
			GameCanvas.pendingScreen = 4;
			break;

		case 2: // '\002'
			screenManager.enter(new LevelScreen2(this), pendingScreen);
			GameCanvas.activeScreen = screenManager;
			GameCanvas.pendingScreen = 4;
			break;

		case 3: // '\003'
			screenManager.enter(new IntroScreen(this), pendingScreen);
			GameCanvas.activeScreen = screenManager;
			GameCanvas.pendingScreen = 4;
			break;

		case 4: // '\004'
			GameCanvas.activeScreen = screenManager.getPreviousScreen();
			pendingScreen = screenManager.transitionTime;
			fader.setEnabled(true);
			break;
		case 5: // '\005'
			screenManager.enter(new MenuScreen(this, 8), pendingScreen);
			GameCanvas.activeScreen = screenManager;
			GameCanvas.pendingScreen = 4;
			break;

		default:
			// Clearing running makes runLoop leave its outer loop.
			GameCanvas.running = false;
			break;
		}
	}

	/**
	 * Takes one key from the buffer, then runs the active screen in 80 ms steps; when the screen
	 * reports it is no longer active, the pending screen is switched in and the remaining time
	 * stays banked for the next call.
	 */
	private void update(long delta) {
		tickKey = pollKey();
		GameCanvas.frameAccum += delta;
		// never catch up more than four frames at once
		if (GameCanvas.frameAccum > 320) {
			GameCanvas.frameAccum = 320;
		}
		// Steps run only while strictly more than 80 ms is banked, so exactly 80 ms waits for the
		// next call.
		while (GameCanvas.frameAccum > 80 && GameCanvas.activeScreen != null) {
			if (!GameCanvas.activeScreen.isActive()) {
				changeScreen(pendingScreen);
				return;
			}
			if (GameCanvas.activeScreen != null) {
				GameCanvas.activeScreen.update(80);
			}
			fader.advance(80);
			tickKey = 8;
			GameCanvas.frameAccum -= 80;
		}
	}

	/**
	 * Layer order: the screen first, the fade over it while the screen is not ready, and any
	 * dialog over both.
	 */
	private void render() {
		if (GameCanvas.activeScreen != null) {
			GameCanvas.activeScreen.paint(GameCanvas.graphics);
		}
		if (GameCanvas.activeScreen != null
				&& !GameCanvas.activeScreen.isReady()) {
			fader.paint(GameCanvas.graphics);
		}
		if (dialog != null) {
			dialog.paint(GameCanvas.graphics);
		}
	}

	/**
	 * Builds a fresh GameState, keeping only the language index of the old one, or -1 when there
	 * was none.
	 */
	public final void initState() {
		savedState = 0;
		int lang = -1;
		if (gameState != null) {
			lang = gameState.languageIndex;
			gameState = null;
		}
		gameState = new GameState();
		gameState.totalScore = 0;
		gameState.mode1Best = 0;
		gameState.stars = 0;
		gameState.challengeBest = 0;
		gameState.counterE = 0;
		gameState.languageIndex = lang;
		gameState.vibration = true;
		gameState.musicOn = true;
		gameState.savedProgress = 0;
		gameState.unlockedLevels = new int[worldCount];
		for (int i = 0; i < worldCount; i++) {
			// Each world's unlocked marker starts one below its first level; world 0 is then
			// raised to its first level, so world 0 gets 0 while world 1 gets 14.
			gameState.unlockedLevels[i] = levelStart[i] - 1;
		}
		gameState.unlockedLevels[0]++;
		// Flags and scores are indexed by global level number, 50 entries with the table above.
		gameState.collectedFlags = new byte[levelStart[worldCount]];
		gameState.levelScores = new int[levelStart[worldCount]];
		for (int i = 0; i < levelStart[worldCount]; i++) {
			gameState.collectedFlags[i] = 0;
			gameState.levelScores[i] = 0;
		}
	}

	/**
	 * Deletes every record in the store and writes one record: savedState, the GameState fields,
	 * each world's unlocked marker, then per level a flag byte followed by a score int. loadGame
	 * must read in this exact order; any failure is only printed.
	 */
	public final void saveGame() {
		if (gameState == null) {
			return;
		}
		try {
			// Passing true creates the store when it does not exist yet.
			RecordStore store = RecordStore.openRecordStore("blockRunner", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null,
					false);
			while (enumeration.hasNextElement()) {
				int recId = enumeration.nextRecordId();
				store.deleteRecord(recId);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeInt(savedState);
			dos.writeInt(gameState.savedProgress);
			dos.writeInt(gameState.totalScore);
			dos.writeInt(gameState.mode1Best);
			dos.writeInt(gameState.stars);
			dos.writeInt(gameState.challengeBest);
			dos.writeInt(gameState.counterE);
			dos.writeInt(gameState.languageIndex);
			dos.writeBoolean(gameState.vibration);
			dos.writeBoolean(gameState.musicOn);

			for (int i = 0; i < worldCount; i++) {
				dos.writeInt(gameState.unlockedLevels[i]);
			}
			for (int m = 0; m < levelStart[worldCount]; m++) {
				dos.writeByte(gameState.collectedFlags[m]);
				dos.writeInt(gameState.levelScores[m]);
			}
			byte[] data = bos.toByteArray();
			store.addRecord(data, 0, data.length);

			store.closeRecordStore();
			dos.close();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the record in the layout saveGame writes. On any failure, for example when the store
	 * does not exist and openRecordStore with false throws, fields already read keep their values
	 * and the language index comes from Mid.detectOperator.
	 */
	public final void loadGame() {
		if (gameState == null) {
			initState();
		}
		try {
			RecordStore store = RecordStore.openRecordStore("blockRunner",
					false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null,
					false);
			// Only the first enumerated record is read; saveGame leaves just one.
			byte[] data = enumeration.nextRecord();
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bis);
			savedState = dis.readInt();
			gameState.savedProgress = dis.readInt();
			gameState.totalScore = dis.readInt();
			gameState.mode1Best = dis.readInt();
			gameState.stars = dis.readInt();
			gameState.challengeBest = dis.readInt();
			gameState.counterE = dis.readInt();
			gameState.languageIndex = dis.readInt();
			gameState.vibration = dis.readBoolean();
			gameState.musicOn = dis.readBoolean();

			for (int i = 0; i < worldCount; i++) {
				gameState.unlockedLevels[i] = dis.readInt();
			}
			for (int m = 0; m < levelStart[worldCount]; m++) {
				gameState.collectedFlags[m] = dis.readByte();
				gameState.levelScores[m] = dis.readInt();
			}

			store.closeRecordStore();
			dis.close();
			bis.close();
		} catch (Exception e) {
			gameState.languageIndex = Mid.detectOperator();
			e.printStackTrace();
		}
	}

	/**
	 * Counts set bits 0 to 2 of every level's flag byte, so each level adds 0 to 3; a flag of 5
	 * (binary 101) adds 2.
	 */
	public final int countCollected() {
		int count = 0;
		for (int i = 0; i < levelStart[worldCount]; i++) {
			for (int m = 0; m < 3; m++) {
				if (((gameState.collectedFlags[i] >> m) & 1) == 1) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Same count limited to one world; the argument is a world index into levelStart, so world 1
	 * covers levels 15 to 29.
	 */
	public final int countLevelCollected(int level) {
		int count = 0;
		for (int i = levelStart[level]; i < levelStart[level + 1]; i++) {
			for (int m = 0; m < 3; m++) {
				if (((gameState.collectedFlags[i] >> m) & 1) == 1) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Three collectibles per level, and world 3 returns 0; world 0 gives 15 * 3 = 45.
	 */
	public final int getLevelMaxScore(int world) {
		if (world == 3) {
			return 0;
		}
		return getLevelSize(world) * 3;
	}

	/**
	 * Needs world + 1 <= worldCount; world 3 gives 50 - 45 = 5.
	 */
	public final int getLevelSize(int world) {
		return levelStart[world + 1] - levelStart[world];
	}

	/**
	 * Unlocked marker relative to the world's first level, clamped to 0..size; a fresh world 1 has
	 * marker 14, and 14 - 15 = -1 becomes 0.
	 */
	public final int getLevelProgress(int world) {
		int size = getLevelSize(world);
		int progress = gameState.unlockedLevels[world] - levelStart[world];
		if (progress < 0) {
			return 0;
		}
		if (progress > size) {
			return size;
		}
		return progress;
	}

	/**
	 * The argument is a global level number. It is refused past the last level, above
	 * currentWorld's unlocked marker, or when the total collected is below the requirement of the
	 * world holding it; level 20 lies in world 1, which needs 25 items.
	 */
	public final boolean canEnterLevel(int packed) {
		if (packed >= levelStart[worldCount]) {
			return false;
		}
		if (packed > gameState.unlockedLevels[currentWorld]) {
			return false;
		}
		int total = countCollected();
		int lvl = 0;
		// Walks levelStart to find the world holding the level; the first check keeps packed below
		// 50, so the walk stops by world 3.
		while (levelStart[lvl + 1] <= packed) {
			lvl++;
		}
		if (total < levelRequired[lvl]) {
			return false;
		}
		return true;
	}

	/**
	 * Draws animation 15 of menuSprites at x 120 and the given y, then topText at the panel middle
	 * and bottomText 60 pixels right of that, one frame-62 height lower; it draws with the canvas
	 * argument's sprites and font.
	 */
	public final void drawLabel(Graphics g, GameCanvas canvas, int x, int y, int panelWidth,
			String topText, String bottomText) {
		int boxH = canvas.menuSprites.getFrameHeight(62);
		canvas.menuSprites.drawAnimation(g, 15, 120, y, 0, false);
		canvas.font.drawLine(g, topText, x + (panelWidth >> 1), y
				+ GameScreen.labelOffset, 3);
		canvas.font.drawLine(g, bottomText, x + (panelWidth >> 1) + 60,
				y + boxH, 3);
	}

	/**
	 * Every index maps to the same file name; an index above 4 is reset to -1 first so the array
	 * lookup stays in range.
	 */
	public final void loadLanguage() {
		String[] filenames = { "lang.dat", "lang.dat", "lang.dat", "lang.dat",
				"lang.dat" };
		if (gameState.languageIndex > 4) {
			gameState.languageIndex = -1;
		}
		String file = gameState.languageIndex == -1 ? "lang.dat" : filenames[gameState.languageIndex];
		// texts becomes null when reading fails, since readLines returns null on any exception.
		texts = readLines(file);
	}

	public GameCanvas() {
		setFullScreen(true);
		initialize();
	}

	private void setFullScreen(boolean fullscreen) {
		super.setFullScreenMode(fullscreen);
	}

	public static void collectGarbage() {
		System.gc();
	}

	public final void collectGarbageNow() {
		System.gc();
	}

	public final void collectGarbageLater() {
		System.gc();
	}

	/**
	 * Splits a resource at byte 10, decodes each line as UTF-8, turns each '^' into a newline and
	 * drops one trailing carriage return. A last line counts only if a newline byte ends it. Any
	 * failure returns null.
	 */
	public final static String[] readLines(String name) {
		String[] result = null;
		try {
			byte[] data = ResourceLoader.getInstance().loadBytes(name);
			Vector lines = new Vector();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int i;
			while ((i = bais.read()) != -1) {
				if (i != 10) {
					buffer.write(i);
				}
				if (i == 10) {
					lines.addElement(new String(buffer.toByteArray(), "UTF-8"));
					buffer.reset();
				}
			}
			result = new String[lines.size()];
			for (int j = 0; j < lines.size(); j++) {
				result[j] = (String) lines.elementAt(j);
				result[j] = replaceAll(result[j], "^", "\n");
				if (result[j].endsWith("\r")) {
					result[j] = result[j].substring(0, result[j].length() - 1);
				}
			}
		} catch (Exception exception) {
			return null;
		}
		return result;
	}

	/**
	 * When shown again on a ready screen that is not mid hand-off, pushes the same two events that
	 * updateTimer queues after a long gap: type 0, then type 1, both with key 1.
	 */
	public final void showNotify() {
		GameCanvas.activeScreen.hidden = false;
		if (GameCanvas.activeScreen != null && GameCanvas.activeScreen.isReady()
				&& GameCanvas.pendingScreen != 4) {
			keypad.pushEvent((byte) 0, '\001');
			keypad.pushEvent((byte) 1, '\001');
		}
	}

	/**
	 * Clears queued keys and cancels music before queuing those two events; cancelMusic makes the
	 * next updateMusic stop the player.
	 */
	public final void hideNotify() {
		keypad.clear();
		GameCanvas.activeScreen.hidden = true;
		GameCanvas.cancelMusic();
		if (GameCanvas.activeScreen != null && GameCanvas.activeScreen.isReady()
				&& GameCanvas.pendingScreen != 4) {
			keypad.pushEvent((byte) 0, '\001');
			keypad.pushEvent((byte) 1, '\001');
		}
	}

	/**
	 * The stored Graphics is the one render and drawSplash callers draw with.
	 */
	public final void paint(Graphics g) {
		GameCanvas.graphics = g;
		render();
		if (cheatMode) {
			g.setColor(65535);
			g.drawString("MODE:CHEAT", 0, 0, 0);
		}
	}

	public static void drawSplash(Graphics g) {
		if (splash != null) {
			g.drawImage(splash, 0, 0, 20);
		}
	}

	/**
	 * Bit 1 draws text 32 on the left; the right shows text 33, 34 or 32 for bits 2, 4 or 8, and
	 * only the first set one of these counts, so mask 6 shows text 33.
	 */
	public final void drawSoftKeys(Graphics g, int mask) {
		if ((mask & 1) == 1) {
			GameScreen.drawText(g, GameCanvas.texts[32], 2, 310, 0x2 | 0x4);
		}
		if ((mask & 2) == 2) {
			GameScreen.drawText(g, GameCanvas.texts[33], 238, 310,
					0x2 | 0x8);
		} else if ((mask & 4) == 4) {
			GameScreen.drawText(g, GameCanvas.texts[34], 238, 310,
					0x2 | 0x8);
		} else if ((mask & 8) == 8) {
			GameScreen.drawText(g, GameCanvas.texts[32], 238, 310,
					0x2 | 0x8);
		}
	}

	public final void keyPressed(int keyCode) {
		keypad.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		keypad.keyReleased(keyCode);
	}

	/**
	 * Touches on the left half of the 240-pixel-wide screen act as key code -6, and on the right
	 * half as -7.
	 */
	public final void pointerPressed(int x, int y) {
		keyPressed(x < 120 ? -6 : -7);
	}

	/**
	 * Mirrors pointerPressed so each touch ends with a release of the same key code.
	 */
	public final void pointerReleased(int x, int y) {
		keyReleased(x < 120 ? -6 : -7);
	}

	/**
	 * Drains events until the first type-0 event, which is returned after the cheat check; type-1
	 * events are consumed and skipped. Returns 8 when no type-0 event is queued.
	 */
	private char pollKey() {
		if (keypad == null) {
			return 8;
		}
		while (keypad.hasEvents) {
			char c = keypad.nextKey();
			switch (keypad.eventType) {
			case 0: // '\0'
				checkCheatCode(c);
				keypad.eventType = -100;
				return c;

			case 1: // '\001'
				keypad.eventType = -100;
				break;
			}
		}
		return 8;
	}

	/**
	 * Advances through cheatCode on each matching key and sets cheatActivated once all five match;
	 * a wrong key, or a finished sequence, resets the index to 0. Nothing happens once activated
	 * or while Mid.sflagThree is false.
	 */
	private void checkCheatCode(char c) {
		if (cheatActivated || !Mid.sflagThree) {
			return;
		}
		if (c == cheatCode[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex != cheatCode.length) {
				return;
			}
			cheatActivated = true;
		}
		cheatIndex = 0;
	}

	/**
	 * Outer loop: the time from updateTimer, capped at 80, is added here once, and update steps it
	 * off 80 ms at a time. It repaints and advances music only when a step happened.
	 */
	public final void runLoop() {
		long dt;
		keypad.clear();
		GameCanvas.lastTime = System.currentTimeMillis();
		GameCanvas.frameAccum = 0;
		GameCanvas.running = true;
		while (GameCanvas.running) {
			GameCanvas.needsRepaint = false;
			dt = GameCanvas.updateTimer();
			GameCanvas.frameAccum += (int) dt;
			while (GameCanvas.frameAccum > 80 && GameCanvas.running) {
				GameCanvas.needsRepaint = true;
				GameCanvas.frameTime = GameCanvas.frameAccum;
				// update(0) adds no time; its own loop spends the banked time, and after a screen
				// change it returns early, so this loop calls it again.
				update(0);
			}

			if (GameCanvas.needsRepaint) {
				// serviceRepaints blocks until the pending paint has run, so the frame is drawn
				// before music is serviced.
				repaint();
				serviceRepaints();
				GameCanvas.updateMusic();
			}
		}

		keypad.clear();
	}

	/**
	 * Returns milliseconds since the last call capped at 80, while totalTime gets the full gap; a
	 * 2500 ms gap returns 80. A gap over 2 s on a ready screen outside a hand-off also cancels
	 * music and queues the same two events as hideNotify.
	 */
	static long updateTimer() {
		long now = System.currentTimeMillis();
		long delta = now - GameCanvas.lastTime;
		GameCanvas.lastTime = now;
		GameCanvas.totalTime += delta;
		if (delta > 2000 && GameCanvas.activeScreen != null
				&& GameCanvas.activeScreen.isReady()
				&& GameCanvas.pendingScreen != 4) {
			GameCanvas.cancelMusic();
			keypad.pushEvent((byte) 0, '\001');
			keypad.pushEvent((byte) 1, '\001');
		}
		return delta < 80 ? delta : 80;
	}

	/**
	 * Replaces every match by cutting the source after each one; an empty source or pattern
	 * returns the source unchanged. The substring end (i - j) + pattern.length() equals i, the
	 * text before the match, so "a^b" with "^" to "\n" gives "a\nb".
	 */
	private static String replaceAll(String source, String pattern,
			String replacement) {
		if (source.length() == 0) {
			return source;
		}
		int j = pattern.length();
		if (j == 0) {
			return source;
		}
		int i;
		StringBuffer buffer = new StringBuffer();
		while ((i = source.indexOf(pattern)) != -1) {
			if (i != 0) {
				buffer.append(source.substring(0, (i - j)
						+ pattern.length())
						+ replacement);
			} else {
				buffer.append(replacement);
			}
			source = source.substring(i + j);
		}
		buffer.append(source);
		return buffer.toString();
	}

	/**
	 * Keeps empty pieces as null entries, so the result has one more entry than there are
	 * delimiters; "a,,b" gives a, null, b and "" gives one null.
	 */
	public static String[] splitString(String text, char delimiter) {
		Vector tokens = new Vector();
		int begin = 0;
		int end;
		while ((end = text.indexOf(delimiter, begin)) >= 0) {
			String part = text.substring(begin, end);
			if (part.equals("")) {
				part = null;
			}
			tokens.addElement(part);
			begin = end + 1;
		}
		String lastPart = text.substring(begin, text.length());
		if (lastPart.equals("")) {
			lastPart = null;
		}
		tokens.addElement(lastPart);
		String[] result = new String[tokens.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) tokens.elementAt(i);
		}
		return result;
	}

	/**
	 * Payload: a short from the first three digits of Mid.zedId, the bytes of its remaining hex,
	 * bytes 141 and 1, then int 1001. It goes through Mid.encrypt and Mid.toHex, is sent as the
	 * dat parameter of Mid.gatewayUrl via platformRequest, and the run loop is stopped; a
	 * non-numeric prefix throws.
	 */
	static void sendScoreRequest() throws Exception {
		int productCode = Integer.parseInt(Mid.zedId.substring(0, 3));
		byte[] idBytes = GameCanvas.hexToBytes(Mid.zedId.substring(3));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeShort(productCode);
		dos.write(idBytes);
		dos.write(141);
		dos.write(1);
		dos.writeInt(1001);
		byte[] payload = Mid.encrypt(baos.toByteArray());
		String payloadHex = Mid.toHex(payload, false);
		((MIDlet) Mid.midlet).platformRequest(Mid.gatewayUrl + "?dat=" + payloadHex);
		GameCanvas.running = false;
	}

	/**
	 * Two hex characters per byte; an odd last character is ignored since length / 2 rounds down,
	 * and "0aff" gives 10 and -1 as signed bytes.
	 */
	private static byte[] hexToBytes(String hexString) {
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			String byteStr = hexString.substring(i * 2, i * 2 + 2);
			bytes[i] = (byte) Integer.parseInt(byteStr, 16);
		}
		return bytes;
	}

	public static String getText(int index) {
		return texts[index];
	}

	// ── Static music engine ────────────────────────────────────────────────

	static final int[] trackPriority = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Index order matches the trackPriority and midiData slots.
	 */
	static final String[] midiFileNames = {
		"FallToTheEmptiness.mid",
		"FinishLevel.mid",
		"GameOverInterface.mid",
		"MenuCancel.mid",
		"MenuConfirm.mid",
		"MenuSelectWorld.mid",
		"Music_Splash.mid",
		"PrepareToRun.mid",
		"Tramp.mid",
		"sfx_ready.mid"
	};

	/**
	 * Loaded bytes per track, filled by loadMidi; startPlayer reads the requested slot.
	 */
	static byte[][] midiData;
	static Player player;
	public static boolean musicEnabled = true;
	/**
	 * -1 means nothing playing and -2 tells updateMusic to stop the player; 0 and up are track
	 * indexes.
	 */
	static int currentTrack = -1;
	static int requestedTrack = -1;
	static int requestedLoops = -1;
	static int delayTicks = 0;

	static void initMidiData() {
		midiData = new byte[10][];
	}

	/**
	 * Copies a resource into its slot; initMidiData must run first or the slot array is null.
	 */
	static void loadMidi(int index) {
		ByteArrayInputStream bais = new ByteArrayInputStream(
				ResourceLoader.getInstance().loadBytes(midiFileNames[index]));
		try {
			midiData[index] = new byte[bais.available()];
			bais.read(midiData[index]);
			bais.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void unloadMidi(int index) {
		midiData[index] = null;
	}

	/**
	 * Drops any queued request and marks the track -2 so the next updateMusic stops the player.
	 */
	static void cancelMusic() {
		currentTrack = -2;
		requestedTrack = -1;
	}

	/**
	 * If stopping throws, the track becomes -2 so the next updateMusic tries again.
	 */
	private static void stopPlayer() {
		if (player == null) {
			currentTrack = -1;
			delayTicks = 0;
			return;
		}
		try {
			player.stop();
			player.close();
			player = null;
			currentTrack = -1;
		} catch (Exception e) {
			currentTrack = -2;
		}
		delayTicks = 0;
	}

	static void playTrack(int index) {
		requestTrack(index, 1);
	}

	/**
	 * Only records the wish, which a later updateMusic serves; requests are ignored while music is
	 * off or for negative indexes, and a newer request replaces an unserved one.
	 */
	static void requestTrack(int index, int loopCount) {
		if (!musicEnabled) return;
		if (index < 0) return;
		requestedTrack = index;
		requestedLoops = loopCount;
	}

	/**
	 * With a player present, it keeps a started one (400 is Player.STARTED) when both tracks are
	 * above 0 and the request has lower priority, otherwise stops it and leaves the request for
	 * the next call. Only with no player does it build one from the requested slot, set the loop
	 * count and start it.
	 */
	private static void startPlayer() {
		try {
			if (player != null) {
				if (player.getState() == 400
						&& requestedTrack > 0 && currentTrack > 0
						&& trackPriority[requestedTrack] < trackPriority[currentTrack]) {
					return;
				}
				stopPlayer();
			} else {
				player = Manager.createPlayer(
						new ByteArrayInputStream(midiData[requestedTrack]), "audio/midi");
				player.prefetch();
				player.setLoopCount(requestedLoops);
				player.start();
				currentTrack = requestedTrack;
				requestedTrack = -1;
				requestedLoops = -1;
			}
		} catch (Exception e) {
			currentTrack = -2;
		}
		delayTicks = 0;
	}

	/**
	 * Called once per repainted frame; a positive delayTicks skips calls. A stop order wins over a
	 * request, and the request stays queued until a later call starts it.
	 */
	private static void updateMusic() {
		if (delayTicks > 0) {
			delayTicks--;
			return;
		}
		if (currentTrack == -2) {
			stopPlayer();
		} else if (requestedTrack != -1) {
			startPlayer();
		}
	}
}
