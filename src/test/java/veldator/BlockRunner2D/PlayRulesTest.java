package veldator.BlockRunner2D;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import z.veldator.j2me.graphics.SpriteAnimation;
import z.veldator.j2me.graphics.SpriteSet;

/**
 * The rules of a run: the level files as loadLevel reads them, the runner's moves over the cells,
 * its pick-ups, falls, traps, turns and the goal.
 */
public class PlayRulesTest {

	/**
	 * One screen is shared by all the tests; each load replaces its world.
	 */
	static LevelScreen2 screen;

	@BeforeClass
	public static void host() throws Exception {
		Game.start();
		Mid.canvas.loadGame();
		// Countdown state 0 lasts 4500 ms (see RulesTest), so 5000 ms leaves it finished before
		// any world update.
		LevelScreen2.countdownTimer = new SpriteAnimation(SpriteSet.load("countdown.ajo", null), 0, 0, 0, false);
		LevelScreen2.countdownTimer.update(5000);
		screen = new LevelScreen2(Mid.canvas);
	}

	/**
	 * These are statics shared across tests, so each test resets them; '\b' stands for no key
	 * pressed.
	 */
	@Before
	public void rules() {
		GameCanvas.playMode = 0;
		GameCanvas.tickKey = '\b';
		GameCanvas.startTime = 10000;
		LevelScreen2.keysEnabled = true;
		Mid.canvas.gameState.hintsEnabled = false;
	}

	static SceneRenderer load(int level) throws Exception {
		Mid.canvas.level = level;
		// loadLevel is private, so it is called by reflection; the canvas level is set first.
		Method m = LevelScreen2.class.getDeclaredMethod("loadLevel", new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(screen, new Object[] { new Integer(level) });
		return screen.world;
	}

	/** Runs the world in 80 ms steps until the runner is on the centre of its next cell. */
	static void step(SceneRenderer world) {
		// Runs at least one update, so a runner already on a centre moves on. It stops when
		// stepTime is back at 0 or the state leaves 1 (a turn, fall or trap).
		do {
			world.update(80);
			GameCanvas.startTime += 80;
		} while (world.player.stepTime != 0 && world.player.state == 1);
	}

	/** Steps on, a cell each, over these blocks. */
	static void over(SceneRenderer world, int[] blocks) {
		for (int i = 0; i < blocks.length; i++) {
			step(world);
			assertEquals("cell " + i, blocks[i], world.player.getCurrentObject());
		}
	}

	/**
	 * Takes the turn at this cell: the key is read, then the turn runs half its time and on to its
	 * end. Returns the view's rotation half way.
	 */
	static int turn(SceneRenderer world, char key) {
		GameCanvas.tickKey = key;
		// An update of 0 ms reads the key without moving time. The key is cleared before the next
		// update so it is not read twice.
		world.update(0);
		GameCanvas.tickKey = '\b';
		world.update(Player2.TURN_TIME / 2);
		int half = world.viewRotation;
		world.update(Player2.TURN_TIME / 2);
		assertEquals(0, world.player.state);
		assertEquals(0, world.viewRotation);
		return half;
	}

	@Test
	public void levelFilesGiveBlocksSpawnAndItems() throws Exception {
		SceneRenderer world = load(0);
		assertEquals(10, world.objects.length);
		// the runner starts on the spawn block's second row, on top of it
		assertEquals(5, world.player.getCurrentObject());
		assertArrayEquals(new int[] { 0, 0, 1 }, world.player.getGridPosition(5));
		assertEquals(4, world.tiles[5][1] & 0x3f);
		assertEquals(1024, SceneRenderer.cameraY);
		// three coins in blocks 6, 7 and 8, two bonuses
		assertArrayEquals(new int[] { 6, 7, 8 }, world.coinBlocks);
		assertEquals(3, Mid.canvas.coinCount);
		assertEquals(2, Mid.canvas.bonusCount);
		// no block: all zero
		assertArrayEquals(new int[3], world.player.getGridPosition(-1));

		Level map = Level.load("level0.map");
		assertTrue(map.getWidth() * map.getTileWidth() > 240);
		assertEquals(20, map.getTileHeight());
		assertNull(Level.load("missing.map"));
	}

	@Test
	public void theRunnerRunsTurnsPicksUpOnceAndReachesTheGoal() throws Exception {
		SceneRenderer world = load(0);
		// 40 s into the run
		GameCanvas.startTime = 40000;
		int z = SceneRenderer.cameraZ;
		step(world);
		// One cell is 2048 units, and the runner heads toward -z, so a step lowers cameraZ by
		// 2048.
		assertEquals(z - 2048, SceneRenderer.cameraZ);
		assertArrayEquals(new int[] { 0, 0, 0 }, world.player.getGridPosition(5));

		// the bonus on block 0 starts its effect once, with the time it was picked up
		over(world, new int[] { 0, 0, 0 });
		int started = world.tileStates[0][0];
		// The pick-up happened in the last update, and startTime was raised by 80 after it.
		assertEquals((int) GameCanvas.startTime - 80, started);
		// with hints off the marker is only used up: the runner goes on
		over(world, new int[] { 1 });
		assertEquals(1, world.tileStates[1][0]);
		assertTrue(LevelScreen2.keysEnabled);

		// each key sweeps the view its own way and turns the level under the runner, which then
		// runs on toward -z onto the path's next block: 4 brings +x ahead, 6 -x, 8 turns it around
		assertEquals(-26, turn(world, '4'));
		assertEquals(1, world.player.getCurrentObject());
		// the turn keeps the bonus effect's start time, in its cell's new slot
		assertEquals(started, world.tileStates[0][2]);
		over(world, new int[] { 6, 6, 3 });
		assertEquals(63, turn(world, '6'));
		over(world, new int[] { 7, 7, 4, 8, 2 });
		assertEquals(-90, turn(world, '8'));
		over(world, new int[] { 8, 4, 7, 7, 3, 9, 9 });
		// the coins on blocks 7 and 8 count once
		assertEquals(3, Mid.canvas.coinsCollected);
		assertTrue(world.player.reachedGoal());

		// at the goal the runner stays, and the goal animation runs while the level counts down
		int[] at = { SceneRenderer.cameraX, SceneRenderer.cameraZ };
		LevelScreen2.countdownTimer.setState(1, false);
		world.update(80);
		LevelScreen2.countdownTimer.setState(0, false);
		LevelScreen2.countdownTimer.update(5000);
		assertEquals(at[0], SceneRenderer.cameraX);
		assertEquals(at[1], SceneRenderer.cameraZ);
		assertEquals(80, world.player.effectTime);
	}

	@Test
	public void aKeyTurnsAtTheNextCellAndNoBlockIsAFall() throws Exception {
		SceneRenderer world = load(0);
		world.update(80);
		// 8 mid-step: the runner turns around at the next cell
		GameCanvas.tickKey = '8';
		world.update(80);
		GameCanvas.tickKey = '\b';
		step(world);
		assertEquals(1, world.player.state);
		assertEquals(-90, turn(world, '\b'));
		int z = SceneRenderer.cameraZ;
		over(world, new int[] { 5 });
		assertEquals(z - 2048, SceneRenderer.cameraZ);
		// off the spawn block's far edge
		step(world);
		assertEquals(2, world.player.state);
		assertEquals(2, world.player.status);
		assertEquals(-1, world.player.getCurrentObject());
		assertFalse(world.player.failed);
		// The fall runs its whole FALL_TIME in 80 ms updates before failed is set.
		for (int t = 0; t < Player2.FALL_TIME; t += 80) {
			world.update(80);
		}
		assertTrue(world.player.failed);
	}

	@Test
	public void keysAreIgnoredWhileCollisionIsOff() throws Exception {
		SceneRenderer world = load(0);
		LevelScreen2.keysEnabled = false;
		GameCanvas.tickKey = '8';
		world.update(80);
		// With keys off, the key is not even stored as a pending turn.
		assertEquals(0, world.player.turn);
	}

	@Test
	public void aTurnCellTurnsTheWayItsArrowPointsAndATrapGivesWay() throws Exception {
		// level 2: a turn cell ahead turns the runner around, whatever the key; behind the spawn it
		// turns right at the corner, and a turn cell at the end of that arm brings +x ahead
		SceneRenderer world = load(1);
		over(world, new int[] { 0, 1, 2, 3 });
		assertEquals(6, world.player.state);
		assertEquals(-90, turn(world, '4'));
		over(world, new int[] { 2, 1, 0, 0, 4 });
		assertEquals(63, turn(world, '6'));
		over(world, new int[] { 6, 7 });
		assertEquals(-26, turn(world, '\b'));
		over(world, new int[] { 8, 9, 10 });
		assertTrue(world.player.reachedGoal());

		// straight on past the corner lies a trap
		world = load(1);
		over(world, new int[] { 0, 1, 2, 3 });
		turn(world, '\b');
		over(world, new int[] { 2, 1, 0, 0, 4, 5 });
		assertEquals(3, world.player.state);
		assertEquals(4, world.player.status);
	}

	@Test
	public void rotatingFourTimesGivesTheLevelBack() throws Exception {
		SceneRenderer world = load(0);
		int[][] objects = new int[world.objects.length][];
		for (int k = 0; k < objects.length; k++) {
			objects[k] = world.objects[k].clone();
		}
		// Only row 0 of the tiles is compared.
		short[] tiles = world.tiles[0].clone();
		int x = SceneRenderer.cameraX;
		int z = SceneRenderer.cameraZ;
		// Four calls make a full turn. The runner's block stays 5 after each one.
		for (int i = 0; i < 4; i++) {
			world.rotateLevel();
			assertEquals(5, world.player.getCurrentObject());
		}
		for (int k = 0; k < objects.length; k++) {
			assertArrayEquals(objects[k], world.objects[k]);
		}
		assertArrayEquals(tiles, world.tiles[0]);
		assertEquals(x, SceneRenderer.cameraX);
		assertEquals(z, SceneRenderer.cameraZ);
	}

	@Test
	public void coinsSetTheLevelsBitAndTheComboMultipliesBonuses() throws Exception {
		SceneRenderer world = load(0);
		Mid.canvas.gameState.collectedFlags[0] = 0;
		Mid.canvas.points = 0;
		// the runner on the coin of block 7, the second coin slot
		SceneRenderer.cameraX = world.objects[7][0] + 1024;
		SceneRenderer.cameraZ = world.objects[7][2] + 1024;
		screen.awardCoin();
		// Each coin slot sets its own bit in the level's flags: the second slot gives bit 1, which
		// is 2; all three give 7.
		assertEquals(2, Mid.canvas.gameState.collectedFlags[0]);
		assertEquals(500, Mid.canvas.points);

		// Setting combo 1 and then 2 leaves 2. Each finished effect adds 100 times the combo: 500
		// + 200 = 700, then 700 + 300 = 1000.
		screen.setCombo(1);
		screen.setCombo(2);
		screen.onEffectFinished();
		assertEquals(700, Mid.canvas.points);
		screen.setCombo(3);
		screen.onEffectFinished();
		assertEquals(1000, Mid.canvas.points);
	}
}
