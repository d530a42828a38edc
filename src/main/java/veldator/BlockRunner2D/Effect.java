package veldator.BlockRunner2D;

/**
 * Base of the menu effects.
 */
class Effect {
}
