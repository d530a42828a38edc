package z.veldator.j2me.graphics;

import javax.microedition.lcdui.Graphics;

/**
 * One animation of a SpriteSet played at a fixed point, with its own clock.
 */
public final class SpriteAnimation
{
    private SpriteSet sprites;
    private int x;
    private int y;
    private int animation;
    private boolean loop;
    private int elapsed;

    public SpriteAnimation(SpriteSet sprites, int x, int y, int animation, boolean loop)
    {
        this.sprites = sprites;
        this.x = x;
        this.y = y;
        setState(animation, loop);
    }

    /**
     * Switches to the animation and starts it from its beginning.
     */
    public final void setState(int animation, boolean loop)
    {
        // Even the same animation restarts from 0.
        this.animation = animation;
        this.loop = loop;
        elapsed = 0;
    }

    public final int getState()
    {
        return animation;
    }

    public final void update(long delta)
    {
        // The long delta is narrowed into the int elapsed by the compound assignment.
        elapsed += delta;
    }

    /**
     * Time left until the animation ends, in ms; 0 once it has ended.
     */
    public final int getTime()
    {
        // Ignores loop, so a looping animation also reaches 0 after one run's duration.
        int left = sprites.getAnimationDuration(animation) - elapsed;
        return left > 0 ? left : 0;
    }

    public final boolean isFinished()
    {
        // A looping animation never finishes.
        return !loop && elapsed >= sprites.getAnimationDuration(animation);
    }

    public final void paint(Graphics g)
    {
        sprites.drawAnimation(g, animation, x, y, elapsed, loop);
    }
}
