/*
 * Holds a point or direction as three int coordinates, x, y and z.
 */
package veldator.BlockRunner2D;

final class Vector3 {

	int x;
	int y;
	int z;
}
