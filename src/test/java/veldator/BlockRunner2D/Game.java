package veldator.BlockRunner2D;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's Headless host in this JVM and presses keys
 * on its canvas as a player would.
 */
final class Game {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	static void start() throws Exception {
		if (Mid.canvas == null) {
			Headless.main(new String[] { "--usesystemclassloader", "veldator.BlockRunner2D.Mid" });
		}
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
				return screen() instanceof MenuScreen && Mid.canvas.fader.isFinished() && menu().phaseTime > 1000;
			}
		});
		return (MenuScreen) screen();
	}

	/** Starts the game and goes on to the main menu, choosing the first language if asked. */
	static MenuScreen toMainMenu() throws Exception {
		toFirstMenu();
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
		while (menu().selected != row) {
			press(menu().selected < row ? '8' : '2');
		}
		press('5');
	}

	static void press(int keyCode) throws InterruptedException {
		Mid.canvas.keyPressed(keyCode);
		Mid.canvas.keyReleased(keyCode);
		Thread.sleep(250);
	}

	static void waitFor(String what, Condition c) throws Exception {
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
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
