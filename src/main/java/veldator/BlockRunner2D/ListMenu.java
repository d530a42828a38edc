/*
 * Keeps a vertical list of ListItem entries with a selected index and a scroll offset, driven by
 * the per-tick key in GameCanvas.tickKey. update moves the selection with '2' and '8' and keeps it
 * inside the visible rows, whose count is areaHeight / rowSpacing. It reports changes and
 * activation to the GameScreen listener. setBounds must supply a height before scrolling works,
 * because the visible row count comes from it.
 */
package veldator.BlockRunner2D;

import java.util.Vector;

import z.veldator.j2me.graphics.TextRenderer;

public class ListMenu
{
  public Vector items;
  int originX;
  int originY;
  int areaWidth;
  int areaHeight;
  int selected;
  int scrollOffset;
  GameScreen listener;
  int rowSpacing;
  int itemLimit;
  int fixedScale;

  /**
   * Leaves items null and rowSpacing zero; the font constructor is the one that makes the list
   * usable.
   */
  ListMenu()
  {
  }

  ListMenu(TextRenderer font)
  {
    originX = 0;
    originY = 0;
    areaWidth = 0;
    areaHeight = 0;
    selected = 0;
    scrollOffset = 0;
    listener = null;
    fixedScale = 65536;

    // One row is a text line plus its gap; lineHeight 12 and lineGap 4 give 16 pixels per row.
    rowSpacing = (font.lineHeight + font.lineGap);

    itemLimit = 20;

    items = new Vector();
  }

  final void clearItems() {
    items.removeAllElements();
    selected = 0;
  }

  final void addItem(String label, int value) {
    ListItem itm = new ListItem();
    itm.label = label;
    itm.value = value;
    items.addElement(itm);
  }

  final void addLabel(String txt) {
    ListItem itm = new ListItem();
    itm.label = txt;
    items.addElement(itm);
  }

  void update(long elapsed, long[] touchPos)
  {
    if ((GameCanvas.tickKey == '2') && (selected > 0)) {
      selected -= 1;
      if (selected < scrollOffset) {
        scrollOffset -= 1;
      }
      if (listener != null) {
        listener.onSelectionChanged();
      }
    }
    if ((GameCanvas.tickKey == '8') && (selected < items.size() - 1)) {
      selected += 1;
      // Example: areaHeight 80 and rowSpacing 16 give 5 visible rows, so moving from index 4 to 5
      // with offset 0 raises the offset to 1.
      int visibleCount = areaHeight / rowSpacing;
      if (selected >= scrollOffset + visibleCount) {
        scrollOffset += 1;
      }
      if (listener != null) {
        listener.onSelectionChanged();
      }
    }
    if (((GameCanvas.tickKey == '5') || (GameCanvas.tickKey == 0)) && 
      (listener != null) && (items.size() >= 0))
    {
      // Passes the selected index and that item's value; when the list is empty the value is 0.
      listener.onAction(selected, items.size() > 0 ? ((ListItem)items.elementAt(selected)).value : 0);
    }
  }

  final void setItem(int idx, String name, int ref) {
    ((ListItem)items.elementAt(idx)).label = name;
    ((ListItem)items.elementAt(idx)).value = ref;
  }

  void setBounds(int x, int y, int width, int height) {
    originX = x;
    originY = y;
    areaWidth = width;
    areaHeight = height;
  }

  final void setSelected(int index) {
    selected = index;
    // Starts from the top, so the selection sits as high in the view as possible.
    scrollOffset = 0;
    if (index > items.size()) {
      items.size();
    }
    // Places the selection on the last visible row. For example, with 4 visible rows, index 6
    // gives offset 3.
    int displayable = areaHeight / rowSpacing;
    if (selected >= displayable)
      scrollOffset = (selected - displayable + 1);
  }
}
