/*
 * Low-level helpers are checked with the MIDlet started once: font measuring and wrapping from
 * BitMap.bin, sprite sheets and animation timing, Mid's record cipher and record store, the saved
 * state record, operator detection from the id prefix, and the text files. Several tests set
 * static Mid fields directly and leave them set afterwards.
 */
package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import z.veldator.j2me.graphics.SpriteAnimation;
import z.veldator.j2me.graphics.SpriteSet;
import z.veldator.j2me.graphics.TextRenderer;
import z.veldator.j2me.util.ResourceLoader;

/**
 * The rules the start rests on: text measuring and wrapping, sprite sheets and their timing, the
 * record cipher and the text files.
 */
public class RulesTest {

	static TextRenderer font;

	@BeforeClass
	public static void host() throws Exception {
		Game.start();
		font = TextRenderer.fromBytes(ResourceLoader.getInstance().loadBytes("BitMap.bin"));
	}

	@Test
	public void textIsMeasuredAndWrappedAtSpaces() {
		// 7 pixels a character, no gap
		assertEquals(35, font.measureWidth("HELLO".toCharArray()));
		assertEquals(0, font.measureWidth(new char[0]));

		// "AB CD EF" in 40 pixels: "CD" overflows, so the line breaks at the space before it
		short[][] lines = font.wrap("AB CD EF".toCharArray(), 40);
		assertEquals(2, lines.length);
		// Each wrapped line holds its first index, last index and pixel width. Here {0, 1, 14} is
		// "AB", and {3, 7, 35} is "CD EF", five characters of 7 pixels each, with the space at
		// index 2 left between the lines.
		assertArrayEquals(new short[] { 0, 1, 14 }, lines[0]);
		assertArrayEquals(new short[] { 3, 7, 35 }, lines[1]);

		// a newline ends its line and is part of it
		lines = font.wrap("A\nB".toCharArray(), 200);
		assertEquals(2, lines.length);
		assertEquals(1, lines[0][1]);
		// The first line ends at index 1, the newline, yet measures 7, the width of "A" alone.
		assertEquals(7, lines[0][2]);
	}

	@Test
	public void spriteSheetsAreReadAndTimed() {
		SpriteSet menu = SpriteSet.loadAt(ResourceLoader.getInstance().loadBytes("menu.ajo"), 0);
		assertEquals(80, menu.getGroupWidth(69));
		assertEquals(24, menu.getGroupHeight(69));
		assertEquals(8, menu.getFrameHeight(21));
		assertEquals(500, menu.getAnimationDuration(14));
		// Null bytes give a null set.
		assertNull(SpriteSet.loadAt(null, 0));

		SpriteSet countdown = SpriteSet.load("countdown.ajo", null);
		SpriteAnimation start = new SpriteAnimation(countdown, 120, 160, 0, false);
		// getTime is the time left in the current state. 4500 minus 4000 leaves 500, the last 500
		// brings it to 0 and finishes it, and setState(1) loads 1500.
		assertEquals(4500, start.getTime());
		start.update(4000);
		assertEquals(500, start.getTime());
		assertFalse(start.isFinished());
		start.update(500);
		assertTrue(start.isFinished());
		assertEquals(0, start.getTime());
		start.setState(1, false);
		assertEquals(1, start.getState());
		assertEquals(1500, start.getTime());

		// a looping animation never finishes
		SpriteAnimation looping = new SpriteAnimation(countdown, 0, 0, 1, true);
		looping.update(10000);
		assertFalse(looping.isFinished());
	}

	@Test
	public void recordCipherPadsToBlocksAndRoundTrips() throws Exception {
		byte[] data = "thirteen byte".getBytes();
		byte[] sealed = Mid.encrypt(data);
		// The 13 bytes are padded up to 16, the next multiple of the block, and byte 15 of the
		// decrypted data is zero padding.
		assertEquals(16, sealed.length);
		assertFalse(new String(sealed, 0, 13).equals("thirteen byte"));
		byte[] open = Mid.decrypt(sealed);
		assertEquals("thirteen byte", new String(open, 0, 13));
		assertEquals(0, open[15]);

		Mid.writeRecord("rulesTest", data);
		assertEquals("thirteen byte", new String(readAll(Mid.readRecord("rulesTest")), 0, 13));
		assertNull(Mid.readRecord("noSuchStore"));

		// the length prefix keeps one byte
		assertEquals(3, Mid.encodeString("abc")[0]);
		assertEquals(0, Mid.encodeString(null)[0]);
	}

	@Test
	public void stateRecordRoundTrips() {
		Mid.zedId = "0331234";
		Mid.persistedNameA = "A";
		Mid.persistedTime = 42L;
		Mid.operatorIndex = 1;
		// The statics are saved, then cleared or changed, and loadState has to bring back every
		// saved value.
		Mid.saveState();
		Mid.zedId = null;
		Mid.persistedTime = 0L;
		Mid.operatorIndex = -1;
		Mid.loadState();
		assertEquals("0331234", Mid.zedId);
		assertEquals("A", Mid.persistedNameA);
		assertEquals(42L, Mid.persistedTime);
		assertEquals(1, Mid.operatorIndex);
	}

	@Test
	public void countryPrefixesPickTheOperator() {
		// The two arrays are parallel: the id at index i expects the operator at index i, so
		// "0331" gives 1 and "0491" gives 2.
		String[] ids = { "3531", "0441", "0011", "0271", "0331", "0341", "0391", "0491" };
		int[] operators = { 0, 0, 0, 0, 1, 4, 3, 2 };
		for (int i = 0; i < ids.length; i++) {
			Mid.zedId = ids[i];
			assertEquals(ids[i], operators[i], Mid.detectOperator());
		}
		// an unknown prefix keeps the last operator; no id gives none
		Mid.zedId = "9991";
		// The 2 comes from "0491", the last id in the loop.
		assertEquals(2, Mid.detectOperator());
		Mid.zedId = null;
		assertEquals(-1, Mid.detectOperator());
	}

	@Test
	public void linesSplitAtNewlinesWithCaretBreaks() {
		String[] lines = GameCanvas.readLines("lines.dat");
		assertArrayEquals(new String[] { "first\nline", "second" }, lines);
		assertNull(GameCanvas.readLines("missing.dat"));
		assertEquals(136, GameCanvas.readLines("lang.dat").length);
	}

	/**
	 * This relies on available() reporting the whole remaining record.
	 */
	private static byte[] readAll(java.io.DataInputStream dis) throws Exception {
		byte[] b = new byte[dis.available()];
		dis.readFully(b);
		return b;
	}
}
