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

	static LevelScreen2 screen;

	@BeforeClass
	public static void host() throws Exception {
		Game.start();
		Mid.canvas.loadGame();
		LevelScreen2.countdownTimer = new SpriteAnimation(SpriteSet.load("countdown.ajo", null), 0, 0, 0, false);
		LevelScreen2.countdownTimer.update(5000);
		screen = new LevelScreen2(Mid.canvas);
	}

	@Before
	public void rules() {
		GameCanvas.levelIndex = 0;
		GameCanvas.tickKey = '\b';
		GameCanvas.startTime = 10000;
		LevelScreen2.collisionEnabled = true;
		Mid.canvas.gameState.hintsEnabled = false;
	}

	static SceneRenderer load(int level) throws Exception {
		Mid.canvas.mode = level;
		Method m = LevelScreen2.class.getDeclaredMethod("loadLevel", new Class[] { int.class });
		m.setAccessible(true);
		m.invoke(screen, new Object[] { new Integer(level) });
		return screen.world;
	}

	/** Runs the world in 80 ms steps until the runner is on the centre of its next cell. */
	static void step(SceneRenderer world) {
		do {
			world.update(80);
			GameCanvas.startTime += 80;
		} while (world.player.stepTime != 0 && world.player.state == 1);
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
		assertEquals(3, Mid.canvas.jumpHeight);
		assertEquals(2, Mid.canvas.playerY);
		// no block: all zero
		assertArrayEquals(new int[3], world.player.getGridPosition(-1));

		Level map = Level.load("level0.map");
		assertTrue(map.getWidth() * map.getTileWidth() > 240);
		assertEquals(20, map.getTileHeight());
		assertNull(Level.load("missing.map"));
	}

	@Test
	public void theRunnerRunsPicksUpOnceAndReachesTheGoal() throws Exception {
		SceneRenderer world = load(0);
		int z = SceneRenderer.cameraZ;
		step(world);
		assertEquals(z - 2048, SceneRenderer.cameraZ);
		assertEquals(5, world.player.getCurrentObject());
		assertArrayEquals(new int[] { 0, 0, 0 }, world.player.getGridPosition(5));

		// the bonus on block 0 starts its effect once, with the time it was picked up
		step(world);
		step(world);
		step(world);
		assertEquals(0, world.player.getCurrentObject());
		int started = world.tileStates[0][0];
		assertEquals((int) GameCanvas.startTime - 80, started);
		// with hints off the marker is only used up: the runner goes on
		step(world);
		assertEquals(1, world.tileStates[1][0]);
		assertTrue(LevelScreen2.collisionEnabled);
		assertEquals(started, world.tileStates[0][0]);
		step(world);
		assertTrue(world.player.reachedGoal());
		int[] at = { SceneRenderer.cameraX, SceneRenderer.cameraZ };
		world.update(80);
		assertEquals(at[0], SceneRenderer.cameraX);
		assertEquals(at[1], SceneRenderer.cameraZ);
		assertEquals(80, world.player.effectTime);
	}

	@Test
	public void keysTurnAtTheNextCellAndNoBlockIsAFall() throws Exception {
		SceneRenderer world = load(0);
		world.update(80);
		// 8 mid-step: the runner turns back at the next cell
		GameCanvas.tickKey = '8';
		world.update(80);
		GameCanvas.tickKey = '\b';
		step(world);
		int z = SceneRenderer.cameraZ;
		step(world);
		assertEquals(z + 2048, SceneRenderer.cameraZ);
		// off the spawn block's far edge
		step(world);
		assertEquals(2, world.player.state);
		assertEquals(2, world.player.status);
		assertEquals(-1, world.player.getCurrentObject());
		assertFalse(world.player.failed);
		for (int t = 0; t < Player2.FALL_TIME; t += 80) {
			world.update(80);
		}
		assertTrue(world.player.failed);
	}

	@Test
	public void keysAreIgnoredWhileCollisionIsOff() throws Exception {
		SceneRenderer world = load(0);
		LevelScreen2.collisionEnabled = false;
		GameCanvas.tickKey = '8';
		world.update(80);
		assertEquals(0, world.player.nextX);
		assertEquals(-1, world.player.nextZ);
	}

	@Test
	public void aTurnCellTurnsTheLevelAndATrapGivesWay() throws Exception {
		// level 2 turns on its corner cell, and straight on lies a trap
		SceneRenderer world = load(1);
		int[] before = world.objects[6].clone();
		for (int i = 0; i < 5 && world.player.state != 5; i++) {
			step(world);
		}
		assertEquals(5, world.player.state);
		int block = world.player.getCurrentObject();
		int[] cell = world.player.getGridPosition(block);
		for (int t = 0; t < Player2.TURN_TIME; t += 80) {
			world.update(80);
		}
		assertEquals(0, world.player.state);
		assertEquals(0, world.viewRotation);
		// the level turned a quarter under the runner, which still stands on the same cell
		assertFalse(java.util.Arrays.equals(before, world.objects[6]));
		assertEquals(block, world.player.getCurrentObject());
		assertArrayEquals(cell, world.player.getGridPosition(block));
		step(world);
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
		short[] tiles = world.tiles[0].clone();
		int x = SceneRenderer.cameraX;
		int z = SceneRenderer.cameraZ;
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
		Mid.canvas.lives = 0;
		// the runner on the coin of block 7, the second coin slot
		SceneRenderer.cameraX = world.objects[7][0] + 1024;
		SceneRenderer.cameraZ = world.objects[7][2] + 1024;
		screen.awardCoin();
		assertEquals(2, Mid.canvas.gameState.collectedFlags[0]);
		assertEquals(500, Mid.canvas.lives);

		screen.setCombo(1);
		screen.setCombo(2);
		screen.onEffectFinished();
		assertEquals(700, Mid.canvas.lives);
		screen.setCombo(3);
		screen.onEffectFinished();
		assertEquals(1000, Mid.canvas.lives);
	}
}
