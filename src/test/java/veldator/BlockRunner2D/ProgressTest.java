/*
 * Story progress is tested through the world select of the running MIDlet, in name order, in one
 * shared session. worldSelect pays once and opens menu 8, and each test leaves the game where the
 * next one expects it. Coins are given by writing bits into collectedFlags directly.
 */
package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

	@BeforeClass
	public static void worldSelect() throws Exception {
		Game.toMainMenu();
		Game.pay();
		Game.choose(0);
		Game.waitForMenu(8);
	}

	@Test
	public void a_theRequiredCoinsOpenTheNextWorld() throws Exception {
		GameState state = Mid.canvas.gameState;
		for (int i = 0; i < 8; i++) {
			// The value 7 sets three bits for each of the eight levels, 24 coins in all, one short
			// of what the next world needs.
			state.collectedFlags[i] = 7;
		}
		Game.press('6');
		Game.press('5');
		// The pause lets the key presses be handled, and menu 8 staying open shows that the world
		// did not open.
		Thread.sleep(300);
		assertEquals(8, Game.menuMode());
		// the 25th coin
		state.collectedFlags[8] = 1;
		Game.press('5');
		Game.waitForMenu(9);
		assertArrayEquals(new String[] { "LEVEL 16" }, Game.items());
		Game.press(Game.RIGHT_SOFT);
		Game.waitForMenu(8);
	}

	@Test
	public void b_withoutTheSflagsPropertyTheCheatCodeDoesNothing() throws Exception {
		char[] code = { '2', '2', '8', '8', '4', '6', '4', '6' };
		for (int i = 0; i < code.length; i++) {
			Game.press(code[i]);
		}
		assertFalse(GameCanvas.cheatMode);
		assertEquals(44, Mid.canvas.gameState.unlockedLevels[3]);
	}

	@Test
	public void c_theLastStoryLevelEndsWithTheCredits() throws Exception {
		GameState state = Mid.canvas.gameState;
		for (int i = 0; i < 40; i++) {
			state.collectedFlags[i] = 7;
		}
		state.unlockedLevels[3] = 49;
		// The presses move the selection to world index 3.
		while (Game.menu().selected != 3) {
			Game.press('6');
		}
		Game.press('5');
		Game.waitForMenu(9);
		assertEquals(5, Game.items().length);
		// Item 4, the fifth level entry, starts level 49.
		Game.choose(4);
		Game.waitForRun();
		assertEquals(49, Mid.canvas.level);
		Game.autopilot();
		Game.waitForLevelMenu(9);
		assertEquals(GameCanvas.getText(87), Game.menu().message);
		Game.press('5');
		Game.waitForLevelMenu(3);
	}
}
