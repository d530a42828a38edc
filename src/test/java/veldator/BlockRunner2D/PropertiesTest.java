package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A start with JAD properties: a zedid whose country prefix sets the language, and four-character
 * sflags that allow the cheat code.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropertiesTest {

	@BeforeClass
	public static void start() throws Exception {
		// The properties are given as "name: value" lines.
		Game.startWith("zedid: 0331234567\nsflags: 0010\n");
		Game.toFirstMenu();
	}

	@Test
	public void a_knownCountryPrefixSetsTheLanguageAtTheFirstStart() throws Exception {
		assertEquals(0, Game.menuMode());
		assertEquals(1, Mid.canvas.gameState.languageIndex);
		// With this sflags value Mid.sflagThree is set, and b_ relies on it for the cheat code.
		assertTrue(Mid.sflagThree);
	}

	@Test
	public void b_theCheatCodeOnTheWorldSelectUnlocksEverything() throws Exception {
		Game.pay();
		Game.choose(0);
		Game.waitForMenu(8);
		assertFalse(GameCanvas.cheatMode);
		char[] code = { '2', '2', '8', '8', '4', '6', '4', '6' };
		for (int i = 0; i < code.length; i++) {
			Game.press(code[i]);
		}
		assertTrue(GameCanvas.cheatMode);
		assertEquals(50, Mid.canvas.gameState.unlockedLevels[3]);
		assertEquals(135, Mid.canvas.countCollected());
		// the last world opens, with all its levels
		Game.press('4');
		Game.press('5');
		Game.waitForMenu(9);
		assertEquals(5, Game.items().length);
	}
}
