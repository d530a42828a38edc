package veldator.BlockRunner2D;

/**
 * The level cursor handed to SceneRenderer; no level uses one, so it is always null.
 */
final class Cursor {
}
