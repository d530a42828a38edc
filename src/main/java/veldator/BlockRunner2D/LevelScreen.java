package veldator.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import z.veldator.j2me.graphics.TextRenderer;

public final class LevelScreen {
    public int action;
    public int borderSize;
    public int borderThickness;
    public int bottomY;
    public int clipHeight;
    public int clipWidth;
    public int clipX;
    public int clipY;
    public GameCanvas canvas;
    public int areaHeight;
    public int areaWidth;
    public int headerHeight;
    public int topY;
    public int mode;
    public int variant;
    public int marginX;
    public int scrollOffset;
    public int statusY;
    public int visibleRows;
    private boolean running;
    public boolean scrollable;
    public TextRenderer labelFont;
    public TextRenderer tileFont;
    public char[] text;
    public short[][] lines;
    public char[] title;
    public int scrollDir;
    public int inputFlags;

    private LevelScreen(int screenMode, int screenVariant, char[] message, char[] heading, TextRenderer headingFont, TextRenderer bodyFont, GameCanvas game, int flags) {
        action=0 ;
        mode=0;
        variant=0;
        text= new char[0];
        title= new char[0];
        marginX=0;
        headerHeight=0;
        areaWidth=0;
        areaHeight=0;
        topY=0;
        bottomY=0;
        borderThickness=0;
        borderSize=0;
        clipX=0;
        clipY=0;
        clipWidth=0;
        clipHeight=0;
        statusY=0;
        scrollDir=-1;
        scrollable=false;
        scrollOffset=0;
        visibleRows=0;
        mode = screenMode;
        variant = screenVariant;
        text = message;
        title = heading;
        inputFlags = (byte) flags;
        labelFont = headingFont;
        tileFont = bodyFont;
        canvas = game;
        switch (variant) {
            case 0:
                marginX = 0;
                headerHeight = 0;
                break;

            case 1:
            case 2:
                marginX = 0;
                headerHeight = 20;
                break;

            default:
                break;
        }
        areaWidth = 240 - marginX * 2;
        areaHeight = 320 - headerHeight - 20;
        topY = headerHeight + 2;
        bottomY = (headerHeight + areaHeight) - 2;
        borderSize = 5;
        borderThickness = borderSize * 2;
        clipX = marginX + 2;
        clipY = topY + borderSize + 2;
        clipWidth = areaWidth - 4;
        clipHeight = (areaHeight - 4 - borderSize * 2) - 4;
        lines = tileFont.wrap(text, clipWidth);

        int textHeight = lines.length * (tileFont.lineHeight + tileFont.lineGap) - tileFont.lineGap;
        scrollDir = -1;
        if (textHeight > clipHeight) {
            scrollable = true;
        }
        visibleRows = clipHeight / (tileFont.lineHeight + tileFont.lineGap);
        switch (variant) {
            case 2:
                // center the text vertically and put the status line below it
                clipY = clipY + (clipHeight - textHeight - 16 - 8 >> 1);
                statusY = clipY + textHeight + 8;
                break;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (variant == 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);
        } else {
            GameCanvas.drawSplash(g);
        }
        int titleY = MathUtil.scaleX(57);
        if (title != null && title.length != 0) {
            labelFont.drawChars(g, title, 0, titleY, 240, 20, 3);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        switch (mode) {
            case 0:
            case 1:
            case 2:
                if (scrollable) {
                    tileFont.drawLines(g, text, lines, clipX, clipY - scrollOffset % (tileFont.lineHeight + tileFont.lineGap), clipWidth, 1, scrollOffset / (tileFont.lineHeight + tileFont.lineGap), visibleRows + 1);
                } else {
                    tileFont.drawChars(g, text, clipX, clipY, clipWidth, clipHeight, 3);
                }
                break;

            case 3:
                tileFont.drawChars(g, text, clipX, clipY, clipWidth, clipHeight, 17);
                break;
        }
        g.setClip(0, 0, 240, 320);
        switch (mode) {
            case 3:
                g.drawRect(4, statusY, 231, 15);
                tileFont.drawText(g, GameCanvas.keypad.text.toString(), 4, statusY, 232, 16, 3);
                break;
        }
        if (scrollable) {
            // scroll arrows above and below the text area
            g.setColor(0x43D711);
            for (int j = 0; j < borderSize; j++) {
                int arrowWidth = borderThickness - 2 * j;
                int arrowX = 240 - arrowWidth >> 1;
                g.drawLine(arrowX, (topY + borderSize) - j - 1, (arrowX + arrowWidth) - 1, (topY + borderSize) - j - 1);
                g.drawLine(arrowX, (bottomY - borderSize) + j, (arrowX + arrowWidth) - 1, (bottomY - borderSize) + j);
            }
        }

        if (mode != 2) {
            canvas.drawSoftKeys(g, inputFlags);
        }
    }

    public static int run(int screenMode, int screenVariant, char[] message, char[] heading, TextRenderer headingFont, TextRenderer bodyFont, GameCanvas game, int flags) {
        game.dialog = new LevelScreen(screenMode, screenVariant, message, heading, headingFont, bodyFont, game, flags);
        game.dialog.gameLoop();

        int action = game.dialog.action;
        game.dialog = null;
        System.gc();
        return action;
    }

    public static void launch(int screenVariant, char[] message, char[] heading, TextRenderer headingFont, TextRenderer bodyFont, Thread thread, GameCanvas game)
            throws Exception {
        game.dialog = new LevelScreen(2, screenVariant, message, heading, headingFont, bodyFont, game, -1);
        game.repaint();
        game.serviceRepaints();
        thread.join();
        game.dialog = null;
        System.gc();
    }

    private void update() {
        if (scrollable) {
            if (scrollDir == 1) {
                scrollUp();
            } else if (scrollDir == 2) {
                scrollDown();
            }
        }
        switch (mode) {
            case 3:
                if (GameCanvas.keypad.text.length() == 0) {
                    inputFlags = 4;
                } else if (GameCanvas.keypad.text.length() < 3) {
                    inputFlags = 8;
                } else if (GameCanvas.keypad.text.length() >= 3) {
                    inputFlags = 9;
                }
                break;
        }
    }

    private void pollInput() {
        if (GameCanvas.keypad == null) {
            return;
        }

        while (GameCanvas.keypad.hasEvents) {
            scrollDir = -1;

            char ch = GameCanvas.keypad.nextKey();
            switch (GameCanvas.keypad.eventType) {

                case 0:
                    switch (ch) {

                        case '\0':
                        case '\u0002':
                        case '5':
                            switch (mode) {
                                case 0:
                                    if ((inputFlags & 1) == 1) {
                                        running = false;
                                    }
                                    break;

                                case 1:
                                case 3:
                                    action = 1;
                                    running = false;
                                    break;
                            }
                            break;

                        case '\u0001':
                            switch (mode) {

                                case 0:
                                    if ((inputFlags & 4) == 4) {
                                        running = false;
                                    }
                                    break;

                                case 1:
                                    action = 2;
                                    running = false;
                                    break;

                                case 3:
                                    deleteChar();
                                    break;
                            }
                            break;

                        case '\u0005':
                        case '2':
                            if (scrollable) {
                                scrollDir = 1;
                                scrollUp();
                            }
                            break;

                        case '\u0006':
                        case '8':
                            if (scrollable) {
                                scrollDir = 2;
                                scrollDown();
                            }
                            break;

                        case '\t':
                            deleteChar();
                            break;
                    }
                    break;

                case 1:
                    scrollDir = -1;
                    break;
            }
        }
        GameCanvas.keypad.eventType = -100;
    }

    private void deleteChar() {
        if (GameCanvas.keypad.text.length() > 0) {
            GameCanvas.keypad.text.deleteCharAt(GameCanvas.keypad.text.length() - 1);
        } else {
            running = false;
        }
    }

    private void scrollDown() {
        scrollOffset += 2;
        if (scrollOffset >= (lines.length - visibleRows) * (tileFont.lineHeight + tileFont.lineGap)) {
            scrollOffset = (lines.length - visibleRows) * (tileFont.lineHeight + tileFont.lineGap);
        }
    }

    private void scrollUp() {
        scrollOffset -= 2;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private void gameLoop() {
        GameCanvas.keypad.clear();
        GameCanvas.lastTime = System.currentTimeMillis();
        GameCanvas.frameAccum = 0;
        int step = 80;
        running = true;
        while (running && GameCanvas.running) {
            GameCanvas.needsRepaint = false;
            // run fixed-length update steps for the time accumulated so far
            for (GameCanvas.frameAccum = (int) (GameCanvas.frameAccum + GameCanvas.updateTimer()); GameCanvas.frameAccum > step && running; GameCanvas.frameAccum -= step) {
                GameCanvas.needsRepaint = true;
                update();
            }

            if (GameCanvas.needsRepaint) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pollInput();
        }
        GameCanvas.keypad.clear();
    }

}
