/*
 * Checks that Exit in the main menu asks for confirmation and that confirming ends the MIDlet and
 * stops the canvas.
 */
package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {

	@Test
	public void confirmingExitEndsTheMidlet() throws Exception {
		Game.toMainMenu();
		Game.choose(4);
		Game.waitForMenu(12);
		assertEquals(GameCanvas.getText(88), Game.menu().arrows.text);
		Game.press('5');
		Game.waitFor("the MIDlet to end", new Game.Condition() {
			public boolean holds() {
				return Mid.midlet == null && !GameCanvas.running;
			}
		});
	}
}
