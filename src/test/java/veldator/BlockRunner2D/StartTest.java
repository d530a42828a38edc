package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Runs on a fresh store, with no saved game and no zedid.
 */
public class StartTest {

	@Test
	public void introThenLanguageThenMainMenu() throws Exception {
		Game.toFirstMenu();
		// no saved game and no zedid: the language is asked first, and the choice is saved
		assertEquals(3, Game.menuMode());
		assertEquals("ENGLISH", Game.items()[0]);
		Game.press('5');
		Game.waitForMenu(0);
		Mid.canvas.gameState = null;
		Mid.canvas.loadGame();
		assertEquals(0, Mid.canvas.gameState.languageIndex);

		assertEquals(GameCanvas.getText(135), Game.menu().message);
		assertArrayEquals(new String[] { "PLAY", "SETTINGS", "HELP", "ABOUT", "EXIT" }, Game.items());
		assertTrue(GameCanvas.musicEnabled);

		// the state record was written at the first start and reads back
		DataInputStream dis = Mid.readRecord("ud");
		assertNotNull(dis);
		assertEquals("", Mid.readString(dis));
		long started = Mid.persistedTime;
		// Zeroing the field first shows that loadState reads it from the "ud" record.
		Mid.persistedTime = 0;
		Mid.loadState();
		assertEquals(started, Mid.persistedTime);
	}
}
