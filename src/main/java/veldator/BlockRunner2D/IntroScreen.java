/*
 * Runs the start-up sequence: staged resource loading, two timed logo screens, a music on/off
 * choice, then a cover screen that hands over to screen 1. loadSplash is called with a phase
 * number and loads one batch for each known phase: fonts, music, images, the saved game and the
 * language. Phase 90 also zeroes elapsed so the timed screens start after loading. update advances
 * elapsed and reacts to GameCanvas.tickKey, and paint picks what to draw from elapsed and the
 * static introFinished flag.
 */
package veldator.BlockRunner2D;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.j2me.graphics.SpriteSet;
import z.veldator.j2me.graphics.TextRenderer;
import z.veldator.j2me.util.ResourceLoader;

final class IntroScreen extends GameScreen
{
  private long elapsed = 0L;
  private Image zedImage;

  private Image coverImage;
  private Image spImage;
  /**
   * Static, so every IntroScreen shares it; nothing in this class sets it back to false.
   */
  public static boolean introFinished = false;

  IntroScreen(GameCanvas canvasRef)
  {
    super(canvasRef);
  }

  /**
   * Each phase value loads its own batch; a value with no case loads nothing.
   */
  public final void loadSplash(Graphics g, int phase) throws Exception {
    switch (phase) {
    case 10:
      canvas.langNames = GameCanvas.readLines("langs.dat");
      break;
    case 20:
      ResourceLoader resmgr2 = ResourceLoader.getInstance();
      byte[] fontData = resmgr2.loadBytes("BitMap.bin");
      canvas.font = TextRenderer.fromBytes(fontData);
      break;
    case 25:
      GameCanvas.initMidiData();
      GameCanvas.loadMidi(6);
      GameCanvas.loadMidi(3);

      GameCanvas.loadMidi(5);
      GameCanvas.loadMidi(4);
      break;
    case 30:
      ResourceLoader resmgr = ResourceLoader.getInstance();
      GameCanvas.splash = Image.createImage(new ByteArrayInputStream(resmgr.loadBytes("menu_background.png")));
      canvas.gameOverImage = Image.createImage(new ByteArrayInputStream(resmgr.loadBytes("menu_game_over.png")));
      break;
    case 40:
      ResourceLoader rm = ResourceLoader.getInstance();
      canvas.gameOverImage2 = Image.createImage(new ByteArrayInputStream(rm.loadBytes("menu_game_over2.png")));
      canvas.scrollBackground = Image.createImage(new ByteArrayInputStream(rm.loadBytes("menu_game_end.png")));
      break;
    case 60:
      ResourceLoader tmpMgr = ResourceLoader.getInstance();
      canvas.fontLarge = SpriteSet.loadAt(tmpMgr.loadBytes("menu_box.ajo"), 0);
      break;
    case 70:
      canvas.gameState = null;
      canvas.loadGame();
      canvas.loadLanguage();
      break;
    case 80:
      zedImage = ResourceLoader.getInstance().loadImage("zed.png");
      spImage = ResourceLoader.getInstance().loadImage("sp.png");
      break;
    case 90:
      coverImage = ResourceLoader.getInstance().loadImage("cover.png");
      // Resets the clock so the 1000 ms and 2000 ms logo timings count from the end of loading.
      elapsed = 0L;
    }
  }

  /**
   * Drops only the three intro images; the resources stored on canvas stay loaded.
   */
  public final void release()
  {
    zedImage = null;
    spImage = null;
    coverImage = null;
  }

  public final void paint(Graphics g)
  {
    // Timeline: from 0 to 999 ms sp.png is centred on white (0xFFFFFF), from 1000 to 1999 ms
    // zed.png is centred on black, then the music choice shows until confirmed, then the cover.
    // Centring uses the fixed 240x320 screen, so a 100-pixel-wide image is drawn at x = 70.
    if (elapsed < 1000L) {
      MathUtil.clearScreenColor(g, 16777215);
      g.drawImage(spImage, (240 - spImage.getWidth()) / 2, (320 - spImage.getHeight()) / 2, 0);
    }
    else if (elapsed < 2000L) {
      MathUtil.clearScreenColor(g, 0);
      g.drawImage(zedImage, (240 - zedImage.getWidth()) / 2, (320 - zedImage.getHeight()) / 2, 0);
    }
    else if (!introFinished) {
      MathUtil.clearScreenColor(g, 0);

      this.canvas.font.drawText(g, GameCanvas.texts[90], MathUtil.toScreenWidth(62), 160 - this.canvas.font.lineHeight * 4, MathUtil.toScreenWidth(900), 320, 17);

      // Two rows sit below the centre line: texts[91] one row below y 160 and texts[92] two rows
      // below. The row that matches musicEnabled (the first when true, the second when false) gets
      // a white bar behind it, and its text is drawn one pixel further right.
      if (GameCanvas.musicEnabled) {
        g.setColor(16777215);
        g.fillRect(0, 160 + this.canvas.font.lineHeight + this.canvas.font.lineGap, 240, this.canvas.font.lineHeight);
        this.canvas.font.drawLine(g, GameCanvas.texts[92], 120, 160 + (this.canvas.font.lineHeight + this.canvas.font.lineGap) * 2, 17);

        this.canvas.font.drawLine(g, GameCanvas.texts[91], 121, 160 + this.canvas.font.lineHeight + this.canvas.font.lineGap, 17);
      }
      else
      {
        g.setColor(16777215);
        g.fillRect(0, 160 + (this.canvas.font.lineHeight + this.canvas.font.lineGap) * 2, 240, this.canvas.font.lineHeight);
        this.canvas.font.drawLine(g, GameCanvas.texts[92], 121, 160 + (this.canvas.font.lineHeight + this.canvas.font.lineGap) * 2, 17);

        this.canvas.font.drawLine(g, GameCanvas.texts[91], 120, 160 + this.canvas.font.lineHeight + this.canvas.font.lineGap, 17);
      }

    }
    else
    {
      MathUtil.clearScreenColor(g, 0);
      g.drawImage(coverImage, 0, 0, 0);
      // Blinks the prompt, showing it in the second half of each 600 ms cycle: at elapsed 2350
      // (remainder 550) it shows, at 2200 (remainder 200) it does not. Anchor 33 is
      // Graphics.BOTTOM | HCENTER, so the text rests on y 318.
      if (elapsed % 600L > 300L) {
        this.canvas.font.drawText(g, GameCanvas.getText(89), 0, 318, 240, 320, 33);
      }
    }
  }

  public final void update(long dt)
  {
    // The exit test below fires when elapsed exceeds 5000 ms (elapsed - 1000 > 4000). Confirming
    // the music choice resets elapsed to 2000, so the cover stays for about 3000 ms unless a
    // tickKey other than '\b' arrives first.
    elapsed += dt;
    // on the cover screen any key, or waiting long enough, moves on
    if (((GameCanvas.tickKey != '\b') || (elapsed - 1000L > 4000L)) && (introFinished))
    {
      active = false;
      canvas.setPendingScreen(1);
      GameCanvas.cancelMusic();
      return;
    }

    if (elapsed >= 2000L) {
      // Works only after both logo screens; '2' and '8' both flip the setting because there are
      // just two options.
      if ((GameCanvas.tickKey == '2') || (GameCanvas.tickKey == '8')) {
        GameCanvas.musicEnabled = (!GameCanvas.musicEnabled);
      }

      // Confirming with '5' or key 0 starts track 6 and rewinds elapsed to 2000, which restarts
      // the cover's blink and its auto-advance timer.
      if (((GameCanvas.tickKey == '5') || (GameCanvas.tickKey == 0)) && (!introFinished))
      {
        introFinished = true;
        GameCanvas.playTrack(6);
        elapsed = 2000L;
      }
    }
  }

  public final boolean isActive()
  {
    return active;
  }
}
