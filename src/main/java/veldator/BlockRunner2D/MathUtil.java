package veldator.BlockRunner2D;

import java.util.Random;

/**
 * Trigonometry in 16.16 fixed point over degrees, and random numbers.
 */
final class MathUtil {

	private static Random random = new Random();

	static int sin(int degrees) {
		return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 65536 + 0.5);
	}

	static int cos(int degrees) {
		return sin(degrees + 90);
	}

	/**
	 * Both bounds are inclusive.
	 */
	static int randomRange(int min, int max) {
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}
}
