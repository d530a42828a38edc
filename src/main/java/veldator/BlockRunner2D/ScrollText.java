/*
 * Wraps a string to a width with a TextRenderer and draws it in a box, centred vertically when it
 * fits or clipped and shifted by a scroll position when it does not. layout recomputes the wrapped
 * lines and the largest scroll offset; it reruns whenever the text or bounds change, which also
 * returns the position to the top. scroll and handleKey move the position in whole lines, and
 * canScrollUp and hasMore report whether more text lies above or below.
 */
package veldator.BlockRunner2D;

import javax.microedition.lcdui.Graphics;

import z.veldator.j2me.graphics.TextRenderer;

public final class ScrollText
{
  TextRenderer font;
  String text;
  short[][] lines;
  int x;
  int y;
  int width;
  int height;
  int maxScroll;
  int scrollPos;
  boolean scrolling;

  ScrollText(TextRenderer font, String text, int x, int y, int width, int height)
  {
    this.font = font;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    maxScroll = 0;
    scrollPos = 0;
    scrolling = true;
    this.text = text;
    layout();
  }

  private void layout() {
    lines = font.wrap(text.toCharArray(), width);
    // Total text height minus the trailing gap minus the box height; 10 lines of height 12 with
    // gap 4 in a 100-pixel box give 160 - 4 - 100 = 56.
    maxScroll = (lines.length * (font.lineGap + font.lineHeight) - font.lineGap - height);
    if (maxScroll < 0) {
      maxScroll = 0;
    }
    scrollPos = 0;
  }

  final void setText(String newTxt) {
    text = newTxt;
    layout();
  }

  final void setBounds(int newX, int newY, int w, int h) {
    x = newX;
    y = newY;
    width = w;
    height = h;
    layout();
  }

  private void scrollBy(int pixels)
  {
    scrollPos += pixels;
    if (scrollPos < 0) {
      scrollPos = 0;
    }
    int step = font.lineHeight + font.lineGap;
    int adjustedMax = maxScroll;
    // paging by three lines may run up to the next full page
    if ((pixels == step * 3) && (maxScroll % (step * 3) != 0)) {
      // Example: a step of 16 makes a page of 48, so a maxScroll of 56 is raised to 96, the next
      // multiple of 48.
      adjustedMax = (maxScroll / (step * 3) * (step * 3) + step * 3);
    }
    if (scrollPos > adjustedMax)
      scrollPos = adjustedMax;
  }

  final void scroll(int lineDelta)
  {
    scrollBy(lineDelta * (font.lineHeight + font.lineGap));
  }

  final void paint(Graphics gfx, int anchor) {
    // Nothing is drawn while scrolling is false. 0x10 is Graphics.TOP, added to the caller's
    // anchor.
    if (scrolling)
      if (lines.length * (font.lineGap + font.lineHeight) < height) {
        font.drawWrapped(gfx, text.toCharArray(), x, y + ((height - lines.length * (font.lineGap + font.lineHeight)) / 2), width, height, 0x10 | anchor, lines);
      }
      else
      {
        // The clip starts 3 pixels above the box, and afterwards it is set to the full 240x320
        // screen rather than to any earlier clip.
        gfx.setClip(x, y - 3, width, height + 3);

        font.drawWrapped(gfx, text.toCharArray(), x, y - scrollPos, width, lines.length * (font.lineGap + font.lineHeight), 0x10 | anchor, lines);

        gfx.setClip(0, 0, 240, 320);
      }
  }

  final void handleKey(char k)
  {
    // Key 0 or '5' pages forward by three lines.
    if ((k == 0) || (k == '5'))
      scroll(3);
  }

  final boolean canScrollUp()
  {
    return scrollPos > 0;
  }

  /**
   * Compares with the unadjusted maxScroll, so after a page step beyond it this also returns
   * false.
   */
  final boolean hasMore() {
    return scrollPos < maxScroll;
  }
}
