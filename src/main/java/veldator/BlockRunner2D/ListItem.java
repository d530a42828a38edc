package veldator.BlockRunner2D;

/**
 * One row of a ListMenu: its text and the id reported when it is chosen. The static angles are
 * the camera of the menu's turning effect.
 */
final class ListItem {

	static int yaw;
	static int pitch;
	static int roll;

	String label;
	/**
	 * The id passed to onAction when this row is chosen.
	 */
	int value;
}
