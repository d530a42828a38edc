/*
 * Shows a splash image above a horizontal progress bar while another screen loads. Each update
 * hands the previous screen the current progress through its loadSplash hook, then adds 5 unless
 * hidden, so the screen stays active for 20 unhidden updates. enter must set previousScreen and
 * reset progress before updates run.
 */
package veldator.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.veldator.j2me.util.ResourceLoader;

public final class LoadingScreen extends GameScreen {

    private GameScreen previousScreen;
    int transitionTime;
    int progress;

    public static Image splashImage;
    GameCanvas game;

    LoadingScreen(GameCanvas game) {
        this.game = game;
        active = true;
        previousScreen = null;
        progress = 0;
    }

    /**
     * Loads into the static splashImage shared by every instance; g and step are unused here, and
     * paint needs this to have run first.
     */
    final void loadSplash(Graphics g, int step) {
        byte[] bytes = ResourceLoader.getInstance().loadBytes("loading_splash.png");
        splashImage = Image.createImage(bytes, 0, bytes.length);
    }

    final void release() {
        splashImage = null;
    }

    final void paint(Graphics g) {
        MathUtil.clearScreen(g);

        int x = 0;
        int y = 320 - MathUtil.scaleY(150);
        int dx = MathUtil.scaleX(80);

        int d = 2;
        // Anchor 0 draws from the top-left, so the image's bottom edge sits 2 pixels above the
        // bar.
        g.drawImage(splashImage, x, y - d - splashImage.getHeight(), 0);
        // progress bar frame below the splash image
        MathUtil.fillRect(g, 0xBEEBFE, x, y, 240, 7);
        d = 1;
        MathUtil.fillRect(g, 0x000000, x, y + d, dx - d, 5);
        MathUtil.fillRect(g, 0x000000, x + 240 - (dx - d), y + d, dx - d, 5);

        // Progress is capped at 100 because update keeps adding 5 while the MIDlet is not hidden; the fill
        // spans the 240 - 2*dx pixels between the black end caps.
        int w = (progress < 100 ? progress : 100) * (240 - dx * 2) / 100;
        MathUtil.fillRect(g, 0x0983E8, dx, y + d, w, 5);
        MathUtil.fillRect(g, 0x60BCFB, dx + 1, y + d + 1, w - 2, 1);
    }

    final void update(long delta) {
        try {
            // Any exception from the load step is swallowed, so progress keeps advancing.
            previousScreen.loadSplash(GameCanvas.graphics, progress);
        } catch (Exception e) {
        }
        if (!hidden) {
            progress += 5;
        }
    }

    final boolean isActive() {
        if (progress < 100) {
            return true;
        }
        return false;
    }

    final void enter(GameScreen previous, int transition) {
        previousScreen = previous;
        transitionTime = transition;
        // Resetting progress makes re-entry restart the bar from empty.
        progress = 0;
        // The fader stays off while loading.
        game.fader.setEnabled(false);
    }

    final GameScreen getPreviousScreen() {
        return previousScreen;
    }

}
