package veldator.BlockRunner2D;

import javax.microedition.lcdui.Graphics;

import z.veldator.j2me.graphics.SpriteSet;

/**
 * The runner. It stands where SceneRenderer's camera is and, once the start countdown is over,
 * runs from cell to cell toward -z, the way SceneRenderer draws ahead of it. A turn is a turn of
 * the whole level under it: 4/LEFT brings +x ahead, 6/RIGHT -x, 8/DOWN turns it around and 2/UP
 * keeps it straight on, taken at the next cell. On each cell it reaches it picks up the cell's
 * item, and the cell's type decides what follows: the goal (13) ends the run, a turn cell (2)
 * turns the level the way its arrow (rotation bits) points, a trap (63) gives way, and no block
 * under it is a fall.
 */
final class Player2 {

	static final int STEP_TIME = 400;
	static final int TURN_TIME = 600;
	static final int FALL_TIME = 1000;

	SceneRenderer world;
	SpriteSet sprites;
	LevelScreen2 listener;

	// 0 standing, 1 running, 2 falling off the blocks, 3 falling through the traps, 5 turning a
	// quarter to +x, 6 turning around, 7 turning a quarter to -x
	int state;
	// 0 playing, 1 at the goal, 2 fell off, 4 fell through a trap
	int status;
	boolean failed;
	int effectTime;

	// the turn taken at the next cell, in quarter turns of SceneRenderer.rotateLevel: 0 straight on,
	// 1 to +x, 2 around, 3 to -x; as a turn cell's rotation bits
	int turn;
	int stepTime;
	int fallTime;
	int combo;
	long lastPickup = -5000;

	Player2(SceneRenderer world, SpriteSet sprites, LevelScreen2 listener) {
		this.world = world;
		this.sprites = sprites;
		this.listener = listener;
	}

	final boolean reachedGoal() {
		return status == 1;
	}

	final void update(long delta) {
		// At the goal only effectTime runs. The runner neither moves nor reads keys.
		if (status == 1) {
			effectTime += delta;
			return;
		}
		// Nothing moves until the countdown animation is in state 0 and has ended.
		if (LevelScreen2.countdownTimer.getState() != 0 || !LevelScreen2.countdownTimer.isFinished()) {
			return;
		}
		if (state == 2 || state == 3) {
			fallTime += delta;
			// The camera drops 4 units a millisecond, 4000 over FALL_TIME, before failed is set.
			SceneRenderer.cameraY -= delta * 4;
			if (fallTime >= FALL_TIME) {
				failed = true;
			}
			return;
		}
		if (state >= 5) {
			// the view sweeps drawRotatedScene's range for the turn (angle -viewRotation 0..53,
			// 0..180 or 0..-127), then the level turns as many quarters
			stepTime += delta;
			int end = state == 5 ? -53 : state == 6 ? -180 : 127;
			// Rotates by the difference to the target angle, e.g. state 5 at 300 ms aims at -53 *
			// 300 / 600 = -26.
			world.rotate(end * Math.min(stepTime, TURN_TIME) / TURN_TIME - world.viewRotation);
			if (stepTime >= TURN_TIME) {
				world.rotate(-world.viewRotation);
				// Turns state - 4 quarters: 1 for state 5, 2 for 6, 3 for 7, matching turn.
				for (int i = 4; i < state; i++) {
					world.rotateLevel();
				}
				turn = 0;
				stepTime = 0;
				state = 0;
			}
			return;
		}
		if (LevelScreen2.keysEnabled) {
			readKey(GameCanvas.tickKey);
		}
		// A turn starts only on a cell centre, where stepTime is 0.
		if (stepTime == 0 && turn != 0) {
			state = 4 + turn;
			return;
		}
		state = 1;
		// Clamped so a step ends exactly at STEP_TIME. Time past the cell centre is dropped, not
		// carried over.
		int step = (int) Math.min(delta, STEP_TIME - stepTime);
		// Moving by the difference of running totals keeps each cell exactly 2048 units despite
		// rounding, e.g. the first 16 ms move 81, not 81.92.
		SceneRenderer.cameraZ -= 2048 * (stepTime + step) / STEP_TIME - 2048 * stepTime / STEP_TIME;
		stepTime += step;
		if (stepTime >= STEP_TIME) {
			stepTime = 0;
			arrive();
		}
	}

	private void readKey(char key) {
		// Any other key leaves turn as it is, so a chosen turn waits for the next cell.
		if (key == '2' || key == '\005') {
			turn = 0;
		} else if (key == '4' || key == '\003') {
			turn = 1;
		} else if (key == '8' || key == '\006') {
			turn = 2;
		} else if (key == '6' || key == '\004') {
			turn = 3;
		}
	}

	/**
	 * The runner is on the centre of a new cell.
	 */
	private void arrive() {
		int block = getCurrentObject();
		if (block < 0) {
			state = 2;
			status = 2;
			GameCanvas.playTrack(0);
			return;
		}
		int[] cell = getGridPosition(block);
		// With w cells across (objects[3] / 32768), slot is w - 1 - column + row * w, e.g. w 3,
		// column 0, row 1 gives 5.
		int slot = world.objects[block][3] / 32768 - 1 - cell[0] + cell[2] * (world.objects[block][3] / 32768);
		// The low 6 bits are the type, bits 6-7 the arrow and bits 8 up the item. An item of -1
		// means none.
		int type = world.tiles[block][slot] & 0x3f;
		int item = world.tiles[block][slot] >> 8;
		// A tile state of 0 means the item is not yet taken.
		if (world.tileStates[block][slot] == 0 && item != -1) {
			pickUp(block, slot, item);
		}
		if (type == 13) {
			status = 1;
			state = 0;
		} else if (type == 63) {
			state = 3;
			status = 4;
			GameCanvas.playTrack(0);
		} else if (type == 2) {
			// the arrow's turn replaces the key's
			turn = world.tiles[block][slot] >> 6 & 3;
			state = turn == 0 ? state : 4 + turn;
		}
	}

	private void pickUp(int block, int slot, int item) {
		// Item 2 only marks the tile taken and reports it. It does not touch the combo.
		if (item == 2) {
			world.tileStates[block][slot] = 1;
			listener.onCollision(block, slot);
			return;
		}
		// the effect's start time; SceneRenderer ends it, and a bonus scores when it does
		world.tileStates[block][slot] = (int) GameCanvas.startTime;
		// Pickups under 5000 ms apart raise the combo. With lastPickup at -5000, the first pickup
		// counts 1 for any non-negative clock.
		combo = GameCanvas.startTime - lastPickup < 5000 ? combo + 1 : 1;
		lastPickup = GameCanvas.startTime;
		listener.setCombo(combo);
		if (item == 1) {
			listener.awardCoin();
		}
	}

	/**
	 * The block whose top the runner stands on, or -1.
	 */
	final int getCurrentObject() {
		for (int k = 0; k < world.objects.length; k++) {
			// The runner stands 1024 above a block's y. The first matching block wins.
			if (world.objects[k][1] + 1024 == SceneRenderer.cameraY && cellOf(k) != null) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * The runner's cell in the block: [0] column, counted from the block's far x side, [2] row.
	 * For no block it is all zero.
	 */
	final int[] getGridPosition(int block) {
		int[] cell = block < 0 ? null : cellOf(block);
		return cell == null ? new int[3] : cell;
	}

	private int[] cellOf(int block) {
		int[] o = world.objects[block];
		// Cells are 2048 wide and the 1024 offset centres them, e.g. o[0] equal to cameraX gives
		// column w - 1 for a block w cells wide.
		int column = o[3] / 32768 - 1 - (o[0] - SceneRenderer.cameraX + 1024) / 2048;
		int row = (SceneRenderer.cameraZ - 1024 - o[2]) / 2048;
		// The offsets are tested before dividing, since int division truncates toward zero and
		// would put -1..-2047 in cell 0.
		if (o[0] - SceneRenderer.cameraX + 1024 < 0 || SceneRenderer.cameraZ - 1024 - o[2] < 0
				|| column < 0 || row >= o[5] / 32768) {
			return null;
		}
		return new int[] { column, 0, row };
	}

	final void draw(Graphics g) {
		int animation = state == 2 || state == 3 ? 1 : status == 1 ? 2 : 0;
		sprites.drawAnimation(g, animation, SceneRenderer.originX + 32, SceneRenderer.originY - 47,
				(int) GameCanvas.startTime, true);
	}
}
