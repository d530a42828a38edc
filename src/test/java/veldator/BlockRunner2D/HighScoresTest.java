/*
 * Checks the high-scores entry: it asks before sending, sends nothing on no, and on yes makes a
 * platform request for a score URL built from the JAD properties.
 */
package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class HighScoresTest {

	@Test
	public void theScoreIsSentThroughThePlatformOnYes() throws Exception {
		final Vector shown = new Vector();
		// The platform request shows up as a message, so collecting each shown text lets the test
		// see it.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				shown.addElement(text);
			}
		});
		// an sflags value shorter than its three flags is skipped
		Game.startWith("zedid: 0391234567\npg_url: localhost:8080\nsflags: 1\n");
		Game.toMainMenu();
		assertArrayEquals(new String[] { "PLAY", "SETTINGS", "HIGH SCORES", "HELP", "ABOUT", "EXIT" }, Game.items());

		// no: back to the main menu, nothing sent
		Game.choose(2);
		waitForDialog();
		assertEquals(GameCanvas.texts[130], new String(Mid.canvas.dialog.text));
		Game.press(Game.RIGHT_SOFT);
		Game.waitForMenu(0);
		assertEquals(0, shown.size());

		Game.choose(2);
		waitForDialog();
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the platform request", new Game.Condition() {
			public boolean holds() {
				return shown.size() > 0;
			}
		});
		String text = (String) shown.elementAt(0);
		// The URL uses the pg_url host and carries a dat value of 32 hex digits; the test does not
		// check that value's contents.
		assertTrue(text, text.matches(".*: http://localhost:8080/pg/gw\\?dat=[0-9a-fA-F]{32}"));
	}

	private static void waitForDialog() throws Exception {
		Game.waitFor("the dialog", new Game.Condition() {
			public boolean holds() {
				return Mid.canvas.dialog != null;
			}
		});
	}
}
