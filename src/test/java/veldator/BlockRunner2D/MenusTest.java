package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class MenusTest {

	/**
	 * All tests share one main menu, so each test must end back in menu 0 for the next one.
	 */
	@BeforeClass
	public static void mainMenu() throws Exception {
		Game.toMainMenu();
	}

	@Test
	public void theMenuAnimationsKeepUpWithTheClock() throws Exception {
		long clock = GameCanvas.totalTime;
		int slide = Game.menu().slideOffset;
		Thread.sleep(2000);
		// Over the same span, the slide must advance at least 3/4 unit per millisecond of the game
		// clock.
		assertTrue(Game.menu().slideOffset - slide > (GameCanvas.totalTime - clock) * 3 / 4);
	}

	@Test
	public void backReturnsToThePreviousMenuWithItsRow() throws Exception {
		Game.choose(1);
		Game.waitForMenu(2);
		// a touch on the right half of the screen is the right soft key
		Mid.canvas.pointerPressed(200, 300);
		Mid.canvas.pointerReleased(200, 300);
		Game.waitForMenu(0);
		assertEquals(1, Game.menu().selected);
		// at the top menu back does nothing
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.menuMode());
		assertEquals(1, Game.menu().selected);
	}

	@Test
	public void settingsSwitchMusicAndVibrationAndOpenTheLanguages() throws Exception {
		Game.choose(1);
		Game.waitForMenu(2);
		assertArrayEquals(new String[] { "MUSIC: ON", "VIBRATION: ON", "LANGUAGE" }, Game.items());
		Game.choose(0);
		// The music row toggles in place. The settings menu stays open.
		assertFalse(GameCanvas.musicEnabled);
		assertEquals("MUSIC: OFF", Game.items()[0]);
		Game.choose(0);
		assertTrue(GameCanvas.musicEnabled);

		// vibration is saved at once
		Game.choose(1);
		assertEquals("VIBRATION: OFF", Game.items()[1]);
		// Dropping gameState and reloading reads the record store, showing the change was written.
		Mid.canvas.gameState = null;
		Mid.canvas.loadGame();
		assertFalse(Mid.canvas.gameState.vibration);
		// Switched back so later tests see vibration on.
		Game.choose(1);

		// chosen from settings, a language returns to settings
		Game.choose(2);
		Game.waitForMenu(3);
		// a wide letter is drawn as wide as it is measured
		String name = Game.items()[1];
		Graphics g = Image.createImage(240, 320).getGraphics();
		// drawLine's return value is the width it drew.
		assertEquals(Mid.canvas.font.measureWidth(name.toCharArray()), Mid.canvas.font.drawLine(g, name, 0, 0, 0));
		// Picks the highlighted language and returns to menu 2.
		Game.press('5');
		Game.waitForMenu(2);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForMenu(0);
	}

	@Test
	public void helpPagesScrollAndAboutShowsTheVersion() throws Exception {
		Game.choose(2);
		Game.waitForMenu(4);
		assertArrayEquals(new String[] { "HOW TO PLAY", "CONTROLS", "BLOCKS" }, Game.items());
		Game.choose(2);
		Game.waitForMenu(6);
		assertTrue(Game.menu().arrows.hasMore());
		assertFalse(Game.menu().arrows.canScrollUp());
		// '8' scrolls the page down.
		Game.press('8');
		assertTrue(Game.menu().arrows.canScrollUp());
		Game.press('5');
		Game.waitForMenu(4);
		Game.press(Game.RIGHT_SOFT);
		Game.waitForMenu(0);

		Game.choose(3);
		Game.waitForMenu(10);
		assertTrue(Game.menu().arrows.text.indexOf("Version V.1.0.2") >= 0);
		Game.press('5');
		Game.waitForMenu(0);
	}

	@Test
	public void playIsLockedUntilTheSmsIsPaid() throws Exception {
		// the SMS network refuses: nothing is paid and no play menu opens
		Game.choose(0);
		Game.waitForMenu(0);
		Thread.sleep(500);
		assertEquals(0, Game.menuMode());
		// Holds only if nothing was paid earlier in this JVM, so this check must run before any
		// call to pay.
		assertNull(Mid.readRecord("BRPAY"));
		assertEquals(0, Connection.sent.size());

		Game.pay();
		assertArrayEquals(new String[] { "STORY", "QUICK PLAY", "CHALLENGE" }, Game.items());
		assertEquals(1, Connection.sent.size());
		assertTrue(((String) Connection.sent.elementAt(0)).startsWith("100000000 MT_CONTENT_PLACEHOLDER,"));
		// the unlock is kept in the record store
		assertTrue(new PaymentManager("BRPAY", Mid.canvas, 1).isUnlocked(0));
		Game.press(Game.RIGHT_SOFT);
		Game.waitForMenu(0);
	}
}
