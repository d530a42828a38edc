package veldator.BlockRunner2D;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's Headless host in this JVM and presses keys
 * on its canvas as a player would.
 */
final class Game {

	/**
	 * Key codes press sends for the soft keys. In the dialogs LEFT_SOFT answers yes and RIGHT_SOFT
	 * no or back.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	static void start() throws Exception {
		// The MIDlet is launched once per JVM. Later calls reuse it through the static Mid.canvas.
		if (Mid.canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "veldator.BlockRunner2D.Mid" });
		}
		waitForCanvas();
	}

	/** Starts the game with these JAD properties, one "name: value" a line. */
	static void startWith(String properties) throws Exception {
		java.io.File jad = java.io.File.createTempFile("BlockRunner2D", ".jad");
		jad.deleteOnExit();
		java.io.FileWriter out = new java.io.FileWriter(jad);
		out.write(properties);
		out.close();
		// Launches another Headless even when one already runs.
		Headless.main(new String[] { "--usesystemclassloader", "veldator.BlockRunner2D.Mid", "--propertiesjad",
				jad.getPath() });
		waitForCanvas();
	}

	private static void waitForCanvas() throws Exception {
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return Mid.canvas != null && GameCanvas.running;
			}
		});
	}

	/** Starts the game and plays through the intro to the first menu. */
	static MenuScreen toFirstMenu() throws Exception {
		start();
		waitFor("the music question", new Condition() {
			public boolean holds() throws Exception {
				return screen() instanceof IntroScreen && GameCanvas.texts != null && elapsed() >= 2100;
			}
		});
		press('5');
		waitFor("the cover", new Condition() {
			public boolean holds() {
				return IntroScreen.introFinished;
			}
		});
		press('5');
		waitFor("the first menu", new Condition() {
			public boolean holds() throws Exception {
				// The fader and phaseTime checks wait until the menu has finished appearing before
				// the next key is sent.
				return screen() instanceof MenuScreen && Mid.canvas.fader.isFinished() && menu().phaseTime > 1000;
			}
		});
		return (MenuScreen) screen();
	}

	/** Starts the game and goes on to the main menu, choosing the first language if asked. */
	static MenuScreen toMainMenu() throws Exception {
		toFirstMenu();
		// Mode 3 is the language menu. '5' picks its highlighted row, the first.
		if (menuMode() == 3) {
			press('5');
		}
		return waitForMenu(0);
	}

	static MenuScreen waitForMenu(final int mode) throws Exception {
		waitFor("menu " + mode, new Condition() {
			public boolean holds() throws Exception {
				return screen() instanceof MenuScreen && menuMode() == mode && Mid.canvas.fader.isFinished()
						&& menu().phaseTime > 1000;
			}
		});
		return (MenuScreen) screen();
	}

	/** Moves to the row of the current menu and confirms it. */
	static void choose(int row) throws Exception {
		// '8' moves down a row and '2' up. The 20-press bound makes a missing row fail instead of
		// looping.
		for (int i = 0; menu().selected != row; i++) {
			if (i == 20) {
				throw new AssertionError("no row " + row + " in menu " + menu().mode + " of " + screen());
			}
			press(menu().selected < row ? '8' : '2');
		}
		press('5');
	}

	/** From the main menu: the SMS network accepts Play's payment once, and Play then opens the play menu. */
	static void pay() throws Exception {
		org.microemu.cldc.sms.Connection.setAccepting(true);
		try {
			choose(0);
			waitFor("the payment", new Condition() {
				public boolean holds() throws Exception {
					// A fresh PaymentManager rereads the store, so this holds only once the unlock
					// is saved.
					return new PaymentManager("BRPAY", Mid.canvas, 1).isUnlocked(0);
				}
			});
		} finally {
			// Reset even on failure, so later tests meet a refusing network.
			org.microemu.cldc.sms.Connection.setAccepting(false);
		}
		// Paying returns to the main menu, so Play must be chosen again to open menu 13.
		waitForMenu(0);
		choose(0);
		waitForMenu(13);
	}

	static LevelScreen2 level() throws Exception {
		return screen() instanceof LevelScreen2 ? (LevelScreen2) screen() : null;
	}

	/** Waits until a level has loaded and its start countdown is over; no to the hints question. */
	static LevelScreen2 waitForRun() throws Exception {
		waitFor("the run", new Condition() {
			public boolean holds() throws Exception {
				// Answers no to the hints question each time it shows, once the fade is over.
				if (level() != null && level().showingMenu && level().menu.mode == 13 && Mid.canvas.fader.isFinished()) {
					press(RIGHT_SOFT);
				}
				LevelScreen2 level = level();
				SceneRenderer world = level == null ? null : level.world;
				// State 1 is running, so the countdown is over.
				return world != null && !level.showingMenu && world.player != null && world.player.state == 1;
			}
		});
		return level();
	}

	/** Waits for the level's own menu (results, game over, pause...) in the given StageScreen mode. */
	static void waitForLevelMenu(final int mode) throws Exception {
		waitFor("level menu " + mode, new Condition() {
			public boolean holds() throws Exception {
				return level() != null && level().showingMenu && level().menu.mode == mode
						&& Mid.canvas.fader.getState() == 0 && Mid.canvas.fader.isFinished();
			}
		});
	}

	/**
	 * Plays the running level as a player who looks ahead: the runner runs toward -z, so when the
	 * cell past the next one has no block, it turns at the next one to the side that has one (right
	 * first), or around. A turn cell turns it by itself. Returns once the runner is at the goal or falls, with
	 * a bit (1 << state) for each turning state seen.
	 */
	static int autopilot() throws Exception {
		int turns = 0;
		// The cell last steered for, so each cell gets at most one key.
		int steered = Integer.MIN_VALUE;
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			LevelScreen2 level = level();
			if (level == null || level.world == null) {
				throw new AssertionError("left the level");
			}
			Player2 p = level.world.player;
			if (p.status != 0 || p.failed) {
				return turns;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the run did not end: state " + p.state + " at " + SceneRenderer.cameraX
						+ "," + SceneRenderer.cameraY + "," + SceneRenderer.cameraZ + " menu " + level.showingMenu);
			}
			if (p.state >= 5) {
				// Turning states 5 to 7 set bits 32, 64 and 128.
				turns |= 1 << p.state;
				steered = Integer.MIN_VALUE;
			}
			// Steers only inside a step and not in its last 120 ms, so the key is read before the
			// next cell is reached.
			if (p.state == 1 && p.stepTime > 0 && p.stepTime < Player2.STEP_TIME - 120) {
				// floorDiv keeps cells right for negative coordinates, where / would truncate
				// toward zero.
				int x = Math.floorDiv(SceneRenderer.cameraX, 2048);
				// Subtracting 1023 rather than 1024 makes z the next cell as soon as the runner
				// leaves a centre toward -z.
				int z = Math.floorDiv(SceneRenderer.cameraZ - 1023, 2048);
				int next = tile(level.world, x, z);
				boolean turnCell = (next & 0x3f) == 2 && (next >> 6 & 3) != 0;
				// z - 1 is the cell past the next one. A turn cell turns the runner by itself, so
				// no key is sent there.
				if (z != steered && !turnCell && !safe(level.world, x, z - 1)) {
					steered = z;
					// '6' brings -x ahead, '4' brings +x, and '8' turns around.
					press(safe(level.world, x - 1, z) ? '6' : safe(level.world, x + 1, z) ? '4' : '8');
				}
			}
			Thread.sleep(10);
		}
	}

	/** A block cell at the runner's height that is not a trap. */
	private static boolean safe(SceneRenderer world, int x, int z) {
		int tile = tile(world, x, z);
		return tile != Integer.MIN_VALUE && (tile & 0x3f) != 63;
	}

	/** The tile of the block cell at the runner's height, or Integer.MIN_VALUE. */
	private static int tile(SceneRenderer world, int x, int z) {
		for (int k = 0; k < world.objects.length; k++) {
			int[] o = world.objects[k];
			int w = o[3] / 32768;
			// b counts cells from the block's x origin, the index Player2 reaches as w - 1 -
			// column.
			int b = o[0] / 2048 - x;
			int r = z - o[2] / 2048;
			// Only blocks at the runner's height count, the same test as Player2.getCurrentObject.
			if (o[1] + 1024 == SceneRenderer.cameraY && b >= 0 && b < w && r >= 0 && r < o[5] / 32768) {
				return world.tiles[k][b + r * w];
			}
		}
		return Integer.MIN_VALUE;
	}

	static void press(int keyCode) throws InterruptedException {
		// A press and a release per call. The 250 ms pause gives the game thread time to read both
		// before the next key.
		Mid.canvas.keyPressed(keyCode);
		Mid.canvas.keyReleased(keyCode);
		Thread.sleep(250);
	}

	static void waitFor(String what, Condition c) throws Exception {
		// A 30 s limit, polled every 20 ms. The condition itself may press keys.
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static GameScreen screen() throws Exception {
		return (GameScreen) get(GameCanvas.class, null, "activeScreen");
	}

	static int menuMode() throws Exception {
		return ((Integer) get(MenuScreen.class, screen(), "mode")).intValue();
	}

	static StageScreen menu() throws Exception {
		// Inside a level the menu is the level's own, not MenuScreen's.
		if (screen() instanceof LevelScreen2) {
			return level().menu;
		}
		return (StageScreen) get(MenuScreen.class, screen(), "menu");
	}

	static String[] items() throws Exception {
		StageScreen menu = menu();
		String[] labels = new String[menu.items.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = ((ListItem) menu.items.elementAt(i)).label;
		}
		return labels;
	}

	private static long elapsed() throws Exception {
		return ((Long) get(IntroScreen.class, screen(), "elapsed")).longValue();
	}

	static Object get(Class c, Object o, String name) throws Exception {
		// Reads private fields by reflection. o is null for a static field.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
