package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story play through the running MIDlet, one job a test, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

	/**
	 * The tests run in name order, and each one picks up the game where the last one left it.
	 */
	@BeforeClass
	public static void playMenu() throws Exception {
		Game.toMainMenu();
		Game.pay();
	}

	@Test
	public void a_storyWithoutProgressOpensTheWorldSelect() throws Exception {
		Game.choose(0);
		Game.waitForMenu(8);
		assertEquals(5, Game.menu().mode);
		// world 2 needs 25 coins: it does not open
		Game.press('6');
		// 6 moves the selection to world 2, but 5 there opens nothing.
		assertEquals(1, Game.menu().selected);
		Game.press('5');
		// A refused world gives no menu to wait for, so the test pauses and then checks that mode
		// 8 stays.
		Thread.sleep(300);
		assertEquals(8, Game.menuMode());
		Game.press('4');
		Game.press('5');
		Game.waitForMenu(9);
		assertArrayEquals(new String[] { "LEVEL 1" }, Game.items());
	}

	@Test
	public void b_tutorialWithHintsRunsToTheResultsAndTheNextLevel() throws Exception {
		Game.press('5');
		Game.waitForLevelMenu(13);
		Game.press('5');
		assertTrue(Mid.canvas.gameState.hintsEnabled);
		LevelScreen2 level = Game.waitForRun();

		// the robot's four move hints, each closed by its move, which then makes that move: a turn
		// left, right, straight on and around; the last text is longer than its box, so only the
		// arrow closes it at once
		int[] keys = { '4', '6', '2', -2 };
		// For each hint: the key that closes it, the text shown, and the player state its move
		// leads to.
		int[] texts = { 68, 103, 104, 105 };
		int[] states = { 5, 7, 1, 6 };
		for (int i = 0; i < 4; i++) {
			final LevelScreen2 l = level;
			Game.waitFor("hint " + texts[i], new Game.Condition() {
				public boolean holds() {
					return l.hintActive;
				}
			});
			assertEquals(GameCanvas.getText(texts[i]), level.messageBox.text);
			// Keys stay disabled while the first three hints show, so only their moves are taken;
			// the fourth leaves keys on.
			assertEquals(i < 3, !LevelScreen2.keysEnabled);
			Game.press(keys[i]);
			assertFalse(level.hintActive);
			assertEquals(states[i], level.world.player.state);
		}
		Game.waitForLevelMenu(3);
		assertEquals(3, Mid.canvas.coinsCollected);
		assertEquals(3, Mid.canvas.coinCount);
		// 7 has all three coin bits set.
		assertEquals(7, Mid.canvas.gameState.collectedFlags[0]);
		assertTrue(Mid.canvas.points >= 1500);
		// The level's score is saved as the points the run ended with.
		assertEquals(Mid.canvas.points, Mid.canvas.gameState.levelScores[0]);

		Game.press('5');
		Game.waitForLevelMenu(4);
		Game.press('5');
		Game.waitForRun();
		assertEquals(1, Mid.canvas.level);
	}

	@Test
	public void c_aFallOffTheBlocksEndsTheRun() throws Exception {
		// turning left at once runs off the spawn block's side
		Game.press('4');
		Game.waitForLevelMenu(7);
		// Status 2 is a fall; the trap below gives status 4.
		assertEquals(2, Game.level().world.player.status);
		assertEquals(GameCanvas.getText(23), Game.items()[0]);
		Game.press('5');
		Game.waitForRun();
		// level 2 has a trap straight on past its first corner
		Game.waitForLevelMenu(8);
		// No key is pressed, so the runner goes straight on into the trap.
		assertEquals(4, Game.level().world.player.status);
		Game.press('5');
		Game.waitForRun();
	}

	@Test
	public void d_pauseMenuContinuesThePlay() throws Exception {
		Game.press(Game.RIGHT_SOFT);
		Game.waitForLevelMenu(0);
		assertArrayEquals(new String[] { "CONTINUE", "RESTART", "LEVEL SELECT", "MUSIC: ON", "MAIN MENU" },
				Game.items());
		Game.press('5');
		// Read after the menu closes; the clock runs again once startTime grows past this value.
		final long paused = GameCanvas.startTime;
		Game.waitFor("the clock to run again", new Game.Condition() {
			public boolean holds() throws Exception {
				return !Game.level().showingMenu && GameCanvas.startTime > paused;
			}
		});
	}

	@Test
	public void e_progressIsKeptAndStoryAsksToContinue() throws Exception {
		Game.autopilot();
		Game.waitForLevelMenu(3);
		Game.press('5');
		Game.waitForLevelMenu(4);
		Game.choose(3);
		Game.waitForMenu(0);

		// what a restart reads back
		Mid.canvas.gameState = null;
		Mid.canvas.loadGame();
		GameState state = Mid.canvas.gameState;
		assertEquals(2, state.unlockedLevels[0]);
		assertEquals(7, state.collectedFlags[0]);
		assertTrue(state.levelScores[1] > 0);
		// The total is the sum of the level scores.
		assertEquals(state.levelScores[0] + state.levelScores[1], state.totalScore);

		Game.choose(0);
		Game.waitForMenu(13);
		Game.choose(0);
		Game.waitForMenu(1);
		// CONTINUE is shown only because progress was saved.
		assertArrayEquals(new String[] { "CONTINUE", "NEW GAME" }, Game.items());
		Game.choose(0);
		Game.waitForMenu(8);
		Game.press('5');
		Game.waitForMenu(9);
		assertArrayEquals(new String[] { "LEVEL 1", "LEVEL 2", "LEVEL 3" }, Game.items());
	}
}
