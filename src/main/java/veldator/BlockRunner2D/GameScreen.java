package veldator.BlockRunner2D;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen the canvas runs. The canvas steps the active screen with update and paint
 * until isActive turns false, then enters the pending screen; loading goes through loadSplash one
 * numbered step at a time. Menu lists report back through onAction and onSelectionChanged.
 */
abstract class GameScreen {

	/**
	 * Static and shared by every screen.
	 */
	static int labelOffset = 0;

	GameCanvas canvas;

	boolean active = true;

	// set while the MIDlet is hidden: loading halts and play pauses
	boolean hidden = false;

	/**
	 * Leaves canvas null. drawText still works, because it reaches the font through Mid.canvas.
	 */
	GameScreen() {
	}

	GameScreen(GameCanvas canvas) {
		this.canvas = canvas;
	}

	abstract void loadSplash(Graphics g, int step) throws Exception;

	abstract void release();

	abstract void paint(Graphics g);

	abstract void update(long delta);

	boolean isActive() {
		return active;
	}

	boolean isReady() {
		return false;
	}

	boolean isBlocked() {
		return false;
	}

	void onAction(int index, int id) {
	}

	void onSelectionChanged() {
	}

	/**
	 * Needs Mid.canvas and its font to exist already; it does not use the screen's own canvas
	 * field.
	 */
	static void drawText(Graphics g, String text, int x, int y, int anchor) {
		Mid.canvas.font.drawLine(g, text, x, y, anchor);
	}
}
