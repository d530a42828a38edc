/*
 * Draws timed full-screen black cover effects on a 240×320 screen. start sets direction, type and
 * duration, advance adds the frame time, and paint turns the elapsed share into a 0–1024 progress
 * value. Direction 1 covers the screen; direction 0 runs the same picture backward to uncover it.
 */
package veldator.BlockRunner2D;

import javax.microedition.lcdui.Graphics;

// transition supports multiple effects which can be set before they are used
final class Transition {

	private long duration = 1000;

	/**
	 * This equals duration at first, so isFinished stays false until advance adds time.
	 */
	private long elapsed;

	private int direction;

	/**
	 * Chooses the picture in paint: 0 to 5, and any other value draws nothing.
	 */
	private int type;

	/**
	 * When false, paint draws nothing, but timing still runs.
	 */
	private boolean enabled;

	{
		this.elapsed = this.duration;
		this.direction = 0;
		this.type = 0;
		this.enabled = true;
	}

	/**
	 * Returns the direction; MenuScreen tests for 1, the covering fade.
	 */
	final int getState() {
		return direction;
	}

	final int getType() {
		return type;
	}

	final long getDuration() {
		return this.duration;
	}

	final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	final void advance(long delta) {
		this.elapsed += delta;
	}

	final void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);

		// A finished direction-1 effect keeps drawing at full cover, because v is clamped to 1024.
		if (!this.enabled || ((this.direction == 0) && (isFinished()))) {
			return;
		}

		// progress in 10 bit fixed point
		long v = (this.elapsed << 10) / this.duration;

		if (v > 1024) {
			v = 1024;
		}

		// inverse
		if (this.direction == 0) {
			v = 1024 - v;
		}

		switch (this.type) {
			case 0: {
				MathUtil.fillRect(g, 0, 0, 0, 240, MathUtil.lerp(0, 320, (int) v));
				break;
			}
			case 1: {

				int color = 0;
				int x = 0;
				int y = 0;
				int width = 0;
				int height = 0;
				int t = 0;

				if (v < 256) {

					// Rescales the first quarter to 0–1024; v 128 gives 512.
					t = (int) (v << 10) / 256;

					MathUtil.fillRect(g, 0, 0, 0, 240, MathUtil.lerp(0, 160, t));
					t = MathUtil.lerp(0, 160, t);
					x = 0;
					y = 320 - t;
					width = 240;
					height = t;

				} else if (v < 512) {
					// The white line narrows from 240 to 1 px, centred on row 160.
					t = (int) (((v - 256) << 10) / 256);
					t = MathUtil.lerp(240, 1, t);

					MathUtil.fillRect(g, 0, 0, 0, 240, 320);
					color = 0xFFFFFF;
					x = (240 - t) >> 1;
					y = 160;
					width = t;
					height = 1;

				} else if (v < 900) {

					MathUtil.fillRect(g, 0, 0, 0, 240, 320);

					color = 0xFFFFFF;
					x = (240 >> 1) - 1;
					y = (320 >> 1) - 1;
					width = 1 + 1;
					height = 1 + 1;

				} else {
					x = 0;
					y = 0;
					width = 240;
					height = 320;
				}

				MathUtil.fillRect(g, color, x, y, width, height);

				break;
			}
			case 2: {
				// Blinds every 20 px: from row 160 they grow upward in the first loop and downward
				// in the second, until h reaches 20 and they meet.
				int h = MathUtil.lerp(0, 20, (int) v);

				// boxes from mid point of panel to top
				for (int y = 160; y > -h; y -= 20) {
					MathUtil.fillRect(g, 0, 0, y - h, 240, h);
				}

				for (int y = 160; y < 320; y += 20) {
					MathUtil.fillRect(g, 0, 0, y, 240, h);
				}

				break;
			}
			case 3: {
				int h = (int) MathUtil.lerpLong(0, 160, v);
				int vert = (int) MathUtil.lerpLong(0, 120, v);
				MathUtil.fillRect(g, 0, 0, 0, 240, h);
				MathUtil.fillRect(g, 0, 0, 320 - h, 240, h);
				MathUtil.fillRect(g, 0, 0, 0, vert, 320);
				MathUtil.fillRect(g, 0, 240 - vert, 0, vert, 320);

				break;
			}
			case 5: {
				// Falls through, so type 5 is type 4 with the progress reversed.
				v = (1024 - v);
			}
			// slidebys
			case 4: {
				// Bars from top and bottom; v 512 makes each 80 px.
				int s = (int) (((v) * 160) / (1024));
				MathUtil.fillRect(g, 0, 0, 0, 240, s);
				MathUtil.fillRect(g, 0, 0, 320 - s, 240, s);
				break;
			}
		}
	}

	/**
	 * Setting elapsed to 0 makes isFinished false until more than t has been advanced.
	 */
	final void start(int direction, int type, long t) {
		this.direction = direction;
		this.type = type;
		this.duration = t;
		this.elapsed = 0;
	}

	final boolean isFinished() {

		if (this.elapsed > this.duration) {
			return true;
		}

		return false;
	}
}
