/*
 * Quick play and challenge mode are driven through the running MIDlet by pressing keys and waiting
 * on menus through the Game helper. The tests run in name order and share one session: playMenu
 * reaches the main menu and pays once, and each test ends with mainMenuThenPlay, so the next test
 * starts from menu 13, where choose(1) opens quick play and choose(2) opens the challenges.
 * levelThenFall is shared by both quick-play modes, and the summary menu it waits for tells the
 * modes apart.
 */
package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick play and challenge mode through the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

	@BeforeClass
	public static void playMenu() throws Exception {
		Game.toMainMenu();
		Game.pay();
	}

	/**
	 * Opens quick play and selects mode row 0 or 1. It waits until the menu's message is text 95 +
	 * row (95 for row 0, 96 for row 1) before confirming with '5', so the right mode is chosen.
	 */
	static void quickPlay(final int row) throws Exception {
		Game.choose(1);
		Game.waitForMenu(14);
		if (row == 1) {
			Game.press('8');
		}
		final String mode = GameCanvas.getText(95 + row);
		Game.waitFor(mode, new Game.Condition() {
			public boolean holds() throws Exception {
				return mode.equals(Game.menu().message);
			}
		});
		Game.press('5');
	}

	/** Plays a level to its menu, takes the next level, and falls at once. */
	static int levelThenFall(int summary) throws Exception {
		// The summary argument is the menu mode expected after the fall: 11 after a score run and
		// 12 after a coin run.
		Game.waitForRun();
		// a quarter turn each way and a half turn
		assertEquals(7 << 5, Game.autopilot());
		Game.waitForLevelMenu(4);
		// The points are read at the level menu, before the next level can change them.
		int score = Mid.canvas.points;
		assertArrayEquals(new String[] { "NEXT LEVEL", "MAIN MENU" }, Game.items());
		Game.press('5');
		Game.waitForRun();
		Game.press('4');
		Game.waitForLevelMenu(summary);
		return score;
	}

	/**
	 * The '5' goes from the run's summary to menu 0, and item 0 leads back to menu 13.
	 */
	static void mainMenuThenPlay() throws Exception {
		Game.press('5');
		Game.waitForMenu(0);
		Game.choose(0);
		Game.waitForMenu(13);
	}

	@Test
	public void a_scoreRunAddsItsLevelsUntilAFall() throws Exception {
		quickPlay(0);
		int score = levelThenFall(11);
		assertEquals(1, GameCanvas.playMode);
		assertEquals(score, Mid.canvas.gameState.mode1Total);
		assertEquals(score, Mid.canvas.gameState.mode1Best);
		// Dropping gameState and calling loadGame reads the saved record back, so the next check
		// covers what was stored.
		Mid.canvas.gameState = null;
		Mid.canvas.loadGame();
		assertEquals(score, Mid.canvas.gameState.mode1Best);
		mainMenuThenPlay();

		// a run that scores nothing keeps the record
		quickPlay(0);
		Game.waitForRun();
		Game.press('4');
		Game.waitForLevelMenu(11);
		// A zero total with the best left unchanged shows that the best only rises.
		assertEquals(0, Mid.canvas.gameState.mode1Total);
		assertEquals(score, Mid.canvas.gameState.mode1Best);
		mainMenuThenPlay();
	}

	@Test
	public void b_coinRunCountsOneACoinUntilAFall() throws Exception {
		quickPlay(1);
		int coins = levelThenFall(12);
		assertEquals(2, GameCanvas.playMode);
		assertTrue(coins <= 3);
		assertEquals(coins, Mid.canvas.gameState.stars);
		mainMenuThenPlay();
	}

	@Test
	public void c_aChallengeRunsItsRowUntilItsHeadLevelAndOpensTheNext() throws Exception {
		// random picks: first a level of the row that is not its head, then the head
		long seed = 0;
		// Seeds are tried from 0 upward. Masking with 0x7fffffff clears the sign bit, so % 6 gives
		// 0 to 5. A seed is kept when its first draw is non-zero and its second draw is zero.
		while (true) {
			Random r = new Random(seed);
			if ((r.nextInt() & 0x7fffffff) % 6 != 0 && (r.nextInt() & 0x7fffffff) % 6 == 0) {
				break;
			}
			seed++;
		}
		// The private static MathUtil.random is replaced by reflection, so the game's picks start
		// from the chosen seed.
		Field random = MathUtil.class.getDeclaredField("random");
		random.setAccessible(true);
		random.set(null, new Random(seed));

		Game.choose(2);
		Game.waitForMenu(15);
		assertArrayEquals(new String[] { "CHALLENGE 1" }, Game.items());
		Game.press('5');
		Game.waitForRun();
		assertTrue(Mid.canvas.level < 5);
		assertEquals(7 << 5, Game.autopilot());
		Game.waitForRun();
		assertEquals(50, Mid.canvas.level);
		Game.autopilot();
		Game.waitForLevelMenu(1);
		assertEquals(GameCanvas.getText(107), Game.menu().arrows.text);
		// challengeBest of 1 is checked both in memory and after a reload from the record.
		assertEquals(1, Mid.canvas.gameState.challengeBest);
		Mid.canvas.gameState = null;
		Mid.canvas.loadGame();
		assertEquals(1, Mid.canvas.gameState.challengeBest);

		Game.press('5');
		Game.waitForMenu(15);
		// Finishing the first challenge adds a second entry to menu 15.
		assertArrayEquals(new String[] { "CHALLENGE 1", "CHALLENGE 2" }, Game.items());
	}
}
