/*
 * Eases ListItem.yaw toward anchor, using delta times 3 as the step, and places Level's camera at
 * height −300 on a circle of scale 12 around the centre, at that angle. hasChanged stays true
 * until the yaw reaches anchor.
 */
package veldator.BlockRunner2D;

final class ScrollEffect extends Effect {

	int scale;

	int anchor;

	{
		this.scale = 0;
		this.anchor = 0;
	}

	final void update(long delta) {

		ListItem.yaw = MathUtil.approachAngle(ListItem.yaw,
				this.anchor, (int) delta * 3);

		this.scale = 12;

		ListItem.pitch = -400;
		ListItem.roll = 0;

		// The sin and cos values are shifted down 8 bits before scaling by 12.
		Level.x = (MathUtil.sin(ListItem.yaw) >> 8) * scale;
		Level.y = -300;
		Level.z = (MathUtil.cos(ListItem.yaw) >> 8) * scale;
	}

	final boolean hasChanged() {
		if (this.anchor != ListItem.yaw) {
			return true;
		}

		return false;
	}
}
