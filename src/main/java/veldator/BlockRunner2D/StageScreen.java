package veldator.BlockRunner2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.veldator.j2me.graphics.TextRenderer;

/**
 * Menu screen with several display modes: animated item lists, scrolling text,
 * level selection and status / statistics pages.
 */
final class StageScreen extends ListMenu {
    int mode;
    GameCanvas canvas;
    static TextRenderer labelFont;
    static TextRenderer messageFont;
    String message;
    int slideOffset;
    int phaseTime;
    int leftSlide;
    int rightSlide;
    ScrollText arrows;
    ScrollEffect holdTimer; // Key hold timer
    Image background;
    int autoTimer;
    int patternBase;
    int extraCount;
    int[] positions;      // Per-item animation X positions
    boolean movedRight;   // Direction flag for mode 5
    int backgroundColor;

    /**
     * Initializes per-item X positions for slide-in animation.
     */
    final void layoutPositions() {
        int count = items.size();
        if (count <= 0)
            return;
        positions = new int[count];
        positions[0] = originX;
        for (int i = 1; i < count; i++)
            positions[i] = positions[i - 1] + i * MathUtil.scaleX(17) + 1;
    }

    /**
     * Resets all item positions to origin (no animation offset).
     */
    final void resetPositions() {
        int count = items.size();
        if (count <= 0)
            return;
        positions = new int[count];
        positions[0] = originX;
        for (int i = 1; i < count; i++)
            positions[i] = originX;
        phaseTime = 1001;
    }

    StageScreen(GameCanvas parent, TextRenderer menuFont,
            TextRenderer labelFontArg, TextRenderer messageFontArg,
            Image defaultBg) {
        super(menuFont);
        phaseTime = 1001;
        movedRight = false;
        mode = 0;
        canvas = parent;
        labelFont = labelFontArg;
        messageFont = messageFontArg;
        slideOffset = leftSlide = rightSlide = 200;
        autoTimer = -2000;
        message = "";
        background = defaultBg;
        arrows = new ScrollText(labelFontArg, "", 0, 0, 240, 320);
        holdTimer = new ScrollEffect();
    }

    final void paint(Graphics g) {
        paintState(g, null);
    }

    final void paintState(Graphics g, MenuScreen parent) {
        switch (mode) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 14:
            case 17: {
                int fixedHeight = originY;
                int fixedAreaHeight = areaHeight;
                int fixedRowSpacing = rowSpacing;
                if (mode == 17) {
                    rowSpacing = canvas.font.lineHeight + 2;
                    rowSpacing *= 3;
                }
                if (mode == 2) {
                    originY += 20;
                    areaHeight -= 30;
                }
                if (mode == 7)
                    background = canvas.gameOverImage;
                else if (mode == 8)
                    background = canvas.gameOverImage2;
                else
                    background = GameCanvas.splash;
                int listY = originY;
                int listHeight = areaHeight;
                int visibleRows = areaHeight / rowSpacing;
                // Shrink the list area to the rows actually shown and centre it
                areaHeight = (items.size() < visibleRows ? items.size() : visibleRows) * rowSpacing;
                originY += listHeight - areaHeight >> 1;
                if ((backgroundColor >> 16) == 0)
                    MathUtil.fillRect(g, backgroundColor, 0, 0, 240, 320);
                if (background != null) {
                    g.drawImage(background, 0, 0, 0);
                    if (!listener.isBlocked() && mode != 14 && mode != 17) {
                        if (phaseTime < 500)
                            canvas.menuSprites.drawAnimation(g, 14, 120, 143, phaseTime, true);
                        else
                            canvas.menuSprites.drawAnimation(g, 0, 120, 143, slideOffset, true);
                    }
                }
                if (mode != 11 && mode != 12) {
                    int startIdx = scrollOffset;
                    for (int count = originY; startIdx < items.size()
                            && count + rowSpacing <= originY + areaHeight; startIdx++) {
                        drawSlot(g, startIdx, originX, count, areaWidth, rowSpacing, itemLimit);
                        count += rowSpacing;
                    }
                }
                originY = listY;
                areaHeight = listHeight;
                if (mode == 6)
                    message = canvas.languageTitles[selected];
                if (message != null)
                    messageFont.drawLine(g, message, 120, MathUtil.scaleX(102) - 4, 3);

                // Draw up/down scroll arrows if scrolled
                if (scrollOffset > 0) {
                    int upArrow = 21;
                    if (leftSlide < 200)
                        upArrow = 26;
                    canvas.menuSprites.drawAnimation(g, upArrow, 120, originY - 4, slideOffset, true);
                }

                // Draw down arrow if more items below
                if (scrollOffset < items.size() - visibleRows) {
                    int downArrow = 22;
                    if (rightSlide < 200)
                        downArrow = 27;
                    canvas.menuSprites.drawAnimation(g, downArrow, 120, originY + areaHeight
                            + canvas.menuSprites.getAnimationHeight(21) + 1,
                            slideOffset, true);
                }
                if (mode == 11) {
                    int startX = MathUtil.scaleY(300);
                    int width = MathUtil.scaleY(250);
                    String runTotalText = canvas.gameState.mode1Total + "";
                    String bestText = canvas.gameState.mode1Best + "";
                    canvas.drawLabel(g, canvas, originX, startX, areaWidth,
                            GameCanvas.texts[100], runTotalText);
                    canvas.drawLabel(g, canvas, originX, startX + width + 2,
                            areaWidth, GameCanvas.texts[40], bestText);
                }
                if (mode == 12) {
                    canvas.menuSprites.drawAnimation(g, 15, 120, 50, slideOffset, false);
                    labelFont.drawLine(g, GameCanvas.getText(101), 120, 55, 3);
                    for (int coin = 0; coin < canvas.points; coin++)
                        canvas.menuSprites.drawAnimation(g, 23, 125 + coin * 20, 85, 0, false);
                    canvas.menuSprites.drawAnimation(g, 20, 120, 100, slideOffset, false);
                    labelFont.drawLine(g, GameCanvas.getText(102), 120, 102, 3);
                    labelFont.drawLine(g, "LV.1", 17, 142, 36);
                    for (int star = 0; star < canvas.gameState.stars % 10; star++)
                        canvas.menuSprites.drawAnimation(g, 23, 60 + star * 20, 140, 0, false);
                    labelFont.drawLine(g, "LV.2", 17, 162, 36);
                    for (int star = 0; star < canvas.gameState.stars / 10 % 5; star++)
                        canvas.menuSprites.drawAnimation(g, 24, 60 + star * 20, 160, 0, false);
                    labelFont.drawLine(g, "LV.3", 17, 182, 36);
                    for (int star = 0; star < canvas.gameState.stars / 50; star++)
                        canvas.menuSprites.drawAnimation(g, 25, 60 + star * 20, 180, 0, false);
                    labelFont.drawLine(g, "ALL:", 17, 202, 36);
                    canvas.menuSprites.drawAnimation(g, 23, 65, 200, 0, false);
                    labelFont.drawLine(g, "X", 75, 202, 36);
                    labelFont.drawLine(g, String.valueOf(canvas.gameState.stars), 85, 202, 36);
                }
                if (mode == 4) {
                    if (GameCanvas.playMode == 2) {
                        canvas.menuSprites.drawAnimation(g, 15, 120, 50, slideOffset, false);
                        labelFont.drawLine(g, GameCanvas.getText(101), 120, 52, 3);
                        for (int coin = 0; coin < canvas.points; coin++)
                            canvas.menuSprites.drawAnimation(g, 23, 125 + coin * 20, 85, 0, false);
                        canvas.menuSprites.drawAnimation(g, 20, 120, 100, slideOffset, false);
                        labelFont.drawLine(g, GameCanvas.getText(102), 120, 102, 3);
                        labelFont.drawLine(g, "LV.1", 17, 142, 36);
                        for (int star = 0; star < canvas.gameState.stars % 10; star++)
                            canvas.menuSprites.drawAnimation(g, 23, 60 + star * 20, 140, 0, false);
                        labelFont.drawLine(g, "LV.2", 17, 162, 36);
                        for (int star = 0; star < canvas.gameState.stars / 10 % 5; star++)
                            canvas.menuSprites.drawAnimation(g, 24, 60 + star * 20, 160, 0, false);
                        labelFont.drawLine(g, "LV.3", 17, 182, 36);
                        for (int star = 0; star < canvas.gameState.stars / 50; star++)
                            canvas.menuSprites.drawAnimation(g, 25, 60 + star * 20, 180, 0, false);
                        labelFont.drawLine(g, "ALL:", 17, 202, 36);
                        canvas.menuSprites.drawAnimation(g, 23, 65, 200, 0, false);
                        labelFont.drawLine(g, "X", 75, 202, 36);
                        labelFont.drawLine(g, String.valueOf(canvas.gameState.stars), 85, 202, 36);
                    } else {
                        int startX = MathUtil.scaleY(170);
                        int width = MathUtil.scaleY(170);
                        String coinsText = canvas.countCollected() + "";
                        String totalText = "";
                        if (GameCanvas.playMode == 0)
                            totalText = canvas.gameState.totalScore + "";
                        canvas.drawLabel(g, canvas, originX, startX, areaWidth,
                                GameCanvas.texts[37], coinsText);
                        canvas.drawLabel(g, canvas, originX, startX + width + 2,
                                areaWidth, GameCanvas.texts[40], totalText);
                    }
                }
                if (mode == 2) {
                    originY = fixedHeight;
                    areaHeight = fixedAreaHeight;
                }
                if (mode == 17)
                    rowSpacing = fixedRowSpacing;
                return;
            }
            case 1:
            case 13:
                if (background != null)
                    MathUtil.drawImage(g, GameCanvas.splash, 0, 0);
                if (message != null)
                    messageFont.drawLine(g, message, 120, MathUtil.scaleX(70), 3);
                arrows.paint(g, 1);
                if (arrows.canScrollUp()) {
                    int upArrow = 21;
                    if (leftSlide < 200)
                        upArrow = 26;
                    canvas.menuSprites.drawAnimation(g, upArrow, 120, originY - 4,
                            slideOffset, true);
                }
                if (arrows.hasMore()) {
                    int downArrow = 22;
                    if (rightSlide < 200)
                        downArrow = 27;
                    canvas.menuSprites.drawAnimation(g, downArrow, 120, originY
                            + areaHeight + 3 + canvas.menuSprites.getAnimationHeight(downArrow), slideOffset,
                            true);
                }
                return;
            case 3: {
                MathUtil.drawImage(g, GameCanvas.splash, 0, 0);
                messageFont.drawLine(g, message, 120, MathUtil.scaleX(102) - 4, 3);
                int startY = MathUtil.scaleY(192);
                int statusBoxWidth = MathUtil.scaleX(900);
                int lineHeight = canvas.menuSprites.getGroupHeight(8);
                int lineGap = MathUtil.scaleY(140);
                int barX = MathUtil.scaleX(597);
                String timeText = MathUtil.formatTime(GameCanvas.startTime, 6);
                drawLabeledRow(g, 240 - statusBoxWidth >> 1, startY,
                        statusBoxWidth, lineHeight, barX, GameCanvas.texts[35], timeText);
                String bonusText = canvas.bonusesCollected + "/" + canvas.bonusCount;
                drawLabeledRow(g, 240 - statusBoxWidth >> 1, startY + lineGap, statusBoxWidth,
                        lineHeight, barX, GameCanvas.texts[36], bonusText);
                String coinText = canvas.coinsCollected + "/" + canvas.coinCount;
                drawLabeledRow(g, 240 - statusBoxWidth >> 1, startY + lineGap * 2,
                        statusBoxWidth, lineHeight, barX, GameCanvas.texts[37], coinText);
                String pointsText = canvas.points + "";
                drawLabeledRow(g, 240 - statusBoxWidth >> 1, startY + lineGap * 3,
                        statusBoxWidth, lineHeight, barX, GameCanvas.texts[38], pointsText);
                int barY = startY + lineGap * 4;
                MathUtil.fillRect(g, 0xFFFFFF, 45, barY, 150, lineHeight);
                MathUtil.fillRect(g, 0, 46, barY + 1, 148, lineHeight - 2);
                if (GameCanvas.playMode == 0) {
                    String bestText = canvas.gameState.levelScores[canvas.level] + "";
                    canvas.font.drawLine(g, bestText, 120, startY + lineGap * 4 + (lineHeight >> 1), 3);
                    if (canvas.gameState.levelScores[canvas.level] == canvas.points
                            && canvas.points > 0)
                        canvas.font.drawLine(g, GameCanvas.texts[41], 120, startY + lineGap * 5, 3);
                } else if (GameCanvas.playMode == 1) {
                    String bestText = canvas.gameState.mode1Best + "";
                    canvas.font.drawLine(g, bestText, 120, startY + lineGap * 4 + (lineHeight >> 1), 3);
                    if (canvas.gameState.mode1Best == canvas.points && canvas.points > 0)
                        canvas.font.drawLine(g, GameCanvas.texts[41], 120, startY + lineGap * 5, 3);
                }
                drawMessages(g, GameCanvas.getText(32), null);
                return;
            }
            case 5: {
                originX = 0;
                areaWidth = 240;
                int rowHeight = MathUtil.scaleY(160);
                MathUtil.drawImage(g, background, 0, 0);
                // Level number with animation
                int levelAnim = selected * 2 + (movedRight ? 0 : 1);
                canvas.fontLarge.drawAnimation(g, levelAnim, 120, 90, slideOffset * 3, false);

                messageFont.drawLine(g, message, 120, MathUtil.scaleX(102) - 4, 3);
                if (canvas.countCollected() < canvas.levelRequired[selected]) {
                    String required = "" + canvas.levelRequired[selected];
                    String lockedText = MathUtil.replaceAll(MathUtil.replaceAll(MathUtil.replaceAll(
                            GameCanvas.getText(44), "$1", required), "$2", "" + canvas.countCollected()),
                            "^", "\n");
                    int[] box = {originX, 320 - MathUtil.scaleY(100) - rowHeight * 3, areaWidth, rowHeight * 3};
                    MathUtil.fillRect(g, 16777215, box[0], box[1], box[2], box[3]);
                    MathUtil.fillRect(g, 0, box[0] + 1, box[1] + 1, box[2] - 2, box[3] - 2);
                    canvas.font.drawText(g, lockedText, box[0] + 3, box[1] + 3, box[2] - 6, box[3] - 6, 3);
                    return;
                }
                String collectedText = ""
                        + canvas.countLevelCollected(selected) + "/";
                String maxScoreText = selected != 3 ? ""
                        + canvas.getLevelMaxScore(selected) : "15";
                canvas.drawLabel(g, canvas, originX,
                        320 - MathUtil.scaleY(115) - rowHeight * 2 - 4,
                        areaWidth, GameCanvas.getText(37), collectedText + maxScoreText);
                String progressText = ""
                        + canvas.getLevelProgress(selected) + "/";
                String sizeText = ""
                        + canvas.getLevelSize(selected);
                canvas.drawLabel(g, canvas, originX,
                        320 - MathUtil.scaleY(85) - rowHeight - 4,
                        areaWidth, GameCanvas.getText(42), progressText + sizeText);
                return;
            }
            case 9:
                background = canvas.scrollBackground;
                MathUtil.drawImage(g, background, 0, 0);
                if (message != null)
                    messageFont.drawLine(g, message, 120, MathUtil.scaleX(102) - 4, 3);
                break;
            case 10: {
                originX = 0;
                areaWidth = 240;
                MathUtil.drawImage(g, background, 0, 0);
                messageFont.drawLine(g, GameCanvas.getText(94), 120, MathUtil.scaleX(102) - 4, 3);
                canvas.menuSprites.drawAnimation(g, 8, 120, MathUtil.scaleY(220), slideOffset, false);
                if (message == GameCanvas.getText(95)) {
                    labelFont.drawLine(g, message, 120, MathUtil.scaleY(220), 3);
                    canvas.menuSprites.drawAnimation(g, 15, 120, MathUtil.scaleY(345), slideOffset, false);
                    labelFont.drawLine(g, GameCanvas.getText(97), 120, MathUtil.scaleY(365), 3);
                    labelFont.drawLine(g, String.valueOf(canvas.gameState.mode1Best), 180,
                            MathUtil.scaleY(440), 3);
                    labelFont.drawText(g, GameCanvas.getText(111), 2, MathUtil.scaleY(489), 236, 40, 3);
                } else if (message == GameCanvas.getText(96)) {
                    labelFont.drawLine(g, message, 120, MathUtil.scaleY(220), 3);
                    canvas.menuSprites.drawAnimation(g, 20, 120, MathUtil.scaleY(345), slideOffset, false);
                    labelFont.drawLine(g, GameCanvas.getText(96), 120, MathUtil.scaleY(355), 3);
                    labelFont.drawLine(g, "LV.1", MathUtil.scaleX(72), MathUtil.scaleY(511), 36);
                    for (int star = 0; star < canvas.gameState.stars % 10; star++)
                        canvas.menuSprites.drawAnimation(g, 23,
                                MathUtil.scaleX(280) + star * MathUtil.scaleX(85),
                                MathUtil.scaleY(505), 0, false);
                    labelFont.drawLine(g, "LV.2", MathUtil.scaleX(72), MathUtil.scaleY(575), 36);
                    for (int star = 0; star < canvas.gameState.stars / 10 % 5; star++)
                        canvas.menuSprites.drawAnimation(g, 24,
                                MathUtil.scaleX(280) + star * MathUtil.scaleX(85),
                                MathUtil.scaleY(562), 0, false);
                    labelFont.drawLine(g, "LV.3", MathUtil.scaleX(72), MathUtil.scaleY(632), 36);
                    for (int star = 0; star < canvas.gameState.stars / 50; star++)
                        canvas.menuSprites.drawAnimation(g, 25,
                                MathUtil.scaleX(280) + star * MathUtil.scaleX(85),
                                MathUtil.scaleY(633), 0, false);
                    labelFont.drawLine(g, "ALL:", MathUtil.scaleX(72), MathUtil.scaleY(703), 36);
                    canvas.menuSprites.drawAnimation(g, 23, MathUtil.scaleX(280),
                            MathUtil.scaleY(697), 0, false);
                    labelFont.drawLine(g, "X", MathUtil.scaleX(320), MathUtil.scaleY(703), 36);
                    labelFont.drawLine(g, String.valueOf(canvas.gameState.stars),
                            MathUtil.scaleX(363), MathUtil.scaleY(703), 36);
                    labelFont.drawText(g, GameCanvas.getText(112), 2, MathUtil.scaleY(700), 236,
                            MathUtil.scaleY(263), 3);
                }
                // Draw navigation arrows
                canvas.menuSprites.drawAnimation(g, 21, 120, MathUtil.scaleY(160), slideOffset, true);
                canvas.menuSprites.drawAnimation(g, 22, 120,
                        320 - (canvas.menuSprites.getGroupHeight(69) >> 1)
                                - canvas.menuSprites.getAnimationHeight(21) - 4, slideOffset, true);
                return;
            }
            case 15:
            case 16: {
                if (background != null) {
                    g.drawImage(background, 0, 0, 0);
                    if (!listener.isBlocked() && mode != 14 && mode != 17) {
                        if (phaseTime < 500)
                            canvas.menuSprites.drawAnimation(g, 14, 120, 143, phaseTime, true);
                        else
                            canvas.menuSprites.drawAnimation(g, 0, 120, 143, slideOffset, true);
                    }
                }
                // Dialog system takes over when active
                if (canvas.dialog != null) {
                    canvas.dialog.paint(g);
                    return;
                }
                if (mode == 16) {
                    if (parent != null)
                        parent.popState();
                    return;
                }
                messageFont.drawLine(g, GameCanvas.texts[8], 120, MathUtil.scaleX(70), 3);
                break;
            }
            default:
                return;
        }
        arrows.paint(g, 1);
    }

    /**
     * Draws a labeled row: the label centred in its column, the value centred
     * in the remaining space.
     */
    private void drawLabeledRow(Graphics g, int x, int y, int boxWidth, int boxHeight,
            int labelWidth, String label, String value) {
        // Draw row background
        canvas.menuSprites.drawAnimation(g, 16, 120, y + (boxHeight >> 1), slideOffset, false);
        canvas.font.drawLine(g, label, x + (labelWidth >> 1) - 3,
                y + (boxHeight >> 1) + (canvas.font.lineGap >> 1), 3);
        canvas.font.drawLine(g, value,
                x + labelWidth + (boxWidth - labelWidth >> 1) + MathUtil.toScreenWidth(50),
                y + (boxHeight >> 1) + (canvas.font.lineGap >> 1), 3);
    }

    /**
     * Draws a single menu item slot with animation handling.
     * Handles selection highlight and slide animation.
     */
    private void drawSlot(Graphics g, int idx, int originX, int originY, int width,
                             int h, int align) {
        TextRenderer font;
        int offset;
        int selectAnim;
        // Use highlighted font for selected item
        if (idx == selected) {
            int scaledSlide = (int) (((long) slideOffset << 10) / 200);
            if (mode != 2 && mode != 17)
                canvas.menuSprites.drawAnimation(
                        g,
                        8,
                        positions[idx] + (width / 2),
                        originY + (h / 2), scaledSlide, false);
            font = canvas.font;
            offset = 1;// Text shift for selection
            selectAnim = 8;
        } else {
            font = canvas.font;
            offset = 0;
            selectAnim = 11;
        }
        int texSelected = selectAnim;
        if (mode == 2) {
            if (idx == selected) {
                int slideY = originY + (h / 2);
                canvas.menuSprites.drawAnimation(g, 34, 120,
                        slideY, slideOffset << 2, false);
                if (phaseTime > 1000 && phaseTime < 1300)
                    slideY += (320 * (phaseTime - 1300)) / 300;
                ((ListItem) items.elementAt(0)).label.toCharArray();
                int symbolId = 1 + (idx % 7);
                canvas.menuSprites.drawAnimation(
                        g,
                        symbolId,
                        originX + (width / 2) - canvas.menuSprites.getFrameWidth(0) / 2
                                - MathUtil.scaleX(50), slideY, slideOffset, true);
            }

            font.drawText(g, ((ListItem) items.elementAt(idx)).label, originX
                    - ((canvas.menuSprites
                            .getAnimationWidth(31) * 3) >> 1), originY
                    + (h / 2) - (font.lineHeight / 2), width, h, align);

            // Three flag indicators for this entry
            int coinWidth = canvas.menuSprites.getAnimationWidth(31);
            int drawX = 240 - MathUtil.toScreenWidth(384);
            int zSlot = (canvas.gameState.collectedFlags[patternBase + idx]);
            for (int i = 0; i < 3; i++) {
                canvas.menuSprites.drawAnimation(g, (zSlot >> i & 1) != 0 ? 31 : 32,
                        drawX + (coinWidth + 1) * i, originY + (h >> 1), 0, false);
            }
            return;
        }

        // Slot frame depends on the animation phase
        if (phaseTime < 500) {
            texSelected = 12;
        } else if (phaseTime < 1000) {
            texSelected = 13;
        }
        if (phaseTime < 1000)
            canvas.menuSprites.drawAnimation(g, texSelected,
                    positions[idx] + (width / 2),
                    originY + (h / 2), phaseTime, false);
        else
            canvas.menuSprites.drawAnimation(g, texSelected,
                    positions[idx] + (width / 2),
                    originY + (h / 2), 0, false);

        // Selection highlight
        if (idx == selected) {
            int slideY = originY + (h / 2);
            if (phaseTime > 1000 && phaseTime < 1300)
                slideY += (320 * (phaseTime - 1300)) / 300;

            canvas.menuSprites.drawAnimation(g, 1 + (idx % 7),
                    positions[idx] + (width / 2)
                            - 1
                            - canvas.menuSprites.getFrameWidth(0) / 2
                            - canvas.menuSprites.getAnimationWidth(1 + (idx % 7)) / 2
                            - 6 - MathUtil.scaleX(50), slideY, slideOffset, true);
        }
        font.drawText(g, ((ListItem) items.elementAt(idx)).label, positions[idx] + offset, originY - 1,
                width, h, align);
    }

    /**
     * Draws message text at the bottom-left and bottom-right of the screen.
     */
    final void drawMessages(Graphics g, String top, String bottom) {
        if (top != null) {
            canvas.menuSprites.drawGroup(g, 69, 0, 320);
            labelFont.drawLine(g, top, canvas.menuSprites
                    .getGroupWidth(69) >> 1, 320 - (canvas.menuSprites
                    .getGroupHeight(69) >> 1), 3);
        }

        if (bottom != null) {
            canvas.menuSprites.drawGroup(g, 70, 240, 320);
            labelFont.drawLine(g, bottom, 240
                    - (canvas.menuSprites.getGroupWidth(70) >> 1), 320 - (canvas.menuSprites
                    .getGroupHeight(70) >> 1), 3);
        }
    }

    /**
     * Animates items sliding out and back in during transitions.
     */
    private void scrollItems(int step) {
        // First half: items slide out to the right
        if (phaseTime + step < 500)
            for (int index = 0; index < items.size(); index++)
                positions[index] += step * 240
                        * (items.size() - index) / 500;
        else if (phaseTime < 500) {
            // Activate callback for this item
            listener.onAction(selected, ((ListItem) items.elementAt(selected)).value);
            if (mode == 14 || mode == 4 || mode == 11 || mode == 12)
                return;
        }
        // Second half: items slide back in
        else if (phaseTime + step < 1000)
            for (int k = 0; k < items.size(); k++)
                positions[k] += step * 240
                        * (items.size() - k) / 500;
        else if (phaseTime < 1000)
            if (!listener.isBlocked() && mode != 14)
                layoutPositions();
            else
                resetPositions();
        // Move items back to the left edge when crossing the midpoint
        if (phaseTime + step >= 500 && phaseTime < 500)
            for (int l = 0; l < items.size(); l++)
                positions[l] -= 240 * (items.size() - l);

    }

    final void update(long deltaTime, long[] state) {
        slideOffset += deltaTime;
        leftSlide += deltaTime;
        rightSlide += deltaTime;

        switch (mode) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 8:
            case 11:
            case 12:
            case 14:
            case 17: {
                int savedOriginY = originY;
                int savedAreaHeight = areaHeight;
                if (mode == 2) {
                    originY += 20;
                    areaHeight -= 30;
                }
                int previous = selected;
                if (GameCanvas.tickKey == '2' && selected > 0 && phaseTime > 500) {
                    selected--;
                    if (selected < scrollOffset || mode == 17)
                        scrollOffset--;
                    listener.onSelectionChanged();
                }
                if (GameCanvas.tickKey == '8' && selected < items.size() - 1 && phaseTime > 500) {
                    selected++;
                    int maxVisible = areaHeight / rowSpacing;
                    if (selected >= scrollOffset + maxVisible || mode == 17)
                        scrollOffset++;
                    listener.onSelectionChanged();
                }
                if (GameCanvas.tickKey == '5' || GameCanvas.tickKey == '\0') {
                    if (((ListItem) items.elementAt(selected)).value != 15
                            && ((ListItem) items.elementAt(selected)).value != 16
                            && ((ListItem) items.elementAt(selected)).value != 113
                            && ((ListItem) items.elementAt(selected)).value != 114) {
                        if (phaseTime >= 1001)
                            phaseTime = 0;
                    } else {
                        // These entries act immediately without the slide animation
                        phaseTime = 1001;
                        listener.onAction(selected, ((ListItem) items.elementAt(selected)).value);
                    }
                }
                scrollItems((int) deltaTime);
                if (selected != previous) {
                    if (selected > previous)
                        rightSlide = 0;
                    if (selected < previous)
                        leftSlide = 0;
                    slideOffset = 0;
                }
                if (mode == 2) {
                    originY = savedOriginY;
                    areaHeight = savedAreaHeight;
                }
                break;
            }
            case 1:
            case 13:
                if (mode == 13) {
                    if (GameCanvas.tickKey != '5' && GameCanvas.tickKey != '\0') {
                        if (GameCanvas.tickKey == '\u0001' && listener != null)
                            listener.onAction(selected, 92);
                    } else if (listener != null)
                        listener.onAction(selected, 91);
                } else
                    super.update(deltaTime, state);
                if (GameCanvas.tickKey == '2') {
                    arrows.scroll(-1);
                    leftSlide = 0;
                }
                if (GameCanvas.tickKey == '8') {
                    arrows.scroll(1);
                    rightSlide = 0;
                }
                break;
            case 5:
                holdTimer.update(deltaTime);
                message = GameCanvas.getText(31);
                message += " ";
                message += (selected + 1) + "";
                if (GameCanvas.tickKey == '6' && !holdTimer.hasChanged()) {
                    selected = (selected + 1) % GameCanvas.worldCount;
                    slideOffset = 0;
                    movedRight = true;
                }
                if (GameCanvas.tickKey == '4'
                        && !holdTimer.hasChanged()) {
                    selected = (selected - 1 + GameCanvas.worldCount) % GameCanvas.worldCount;
                    slideOffset = 0;
                    movedRight = false;
                }
                if ((GameCanvas.tickKey == '5' || GameCanvas.tickKey == '\0') && listener != null)
                    listener.onAction(selected, ((ListItem) items.elementAt(selected)).value);
                break;
            case 9:
                if (GameCanvas.tickKey == '2' && selected > 0) {
                    selected--;
                    if (selected < scrollOffset)
                        scrollOffset--;
                    if (listener != null)
                        listener.onSelectionChanged();
                }
                if (GameCanvas.tickKey == '8' && selected < items.size() - 1) {
                    selected++;
                    int maxVisible = areaHeight / rowSpacing;
                    if (selected >= scrollOffset + maxVisible)
                        scrollOffset++;
                    if (listener != null)
                        listener.onSelectionChanged();
                }
                if ((GameCanvas.tickKey == '5' || GameCanvas.tickKey == '\0') && listener != null)
                    listener.onAction(selected, ((ListItem) items.elementAt(selected)).value);
                // Auto-scroll the text
                autoTimer += deltaTime;
                if (autoTimer > 200) {
                    arrows.scroll(1);
                    autoTimer = 0;
                }
                break;
            case 10:
                holdTimer.update(deltaTime);
                message = GameCanvas.getText(95 + selected);
                if (GameCanvas.tickKey == '2' && !holdTimer.hasChanged()) {
                    selected = (selected + 1) % 2;
                    slideOffset = 0;
                }
                if (GameCanvas.tickKey == '8' && !holdTimer.hasChanged()) {
                    selected = (selected - 1 + 2) % 2;
                    slideOffset = 0;
                }
                if ((GameCanvas.tickKey == '5' || GameCanvas.tickKey == '\0') && listener != null)
                    listener.onAction(selected, ((ListItem) items.elementAt(selected)).value);
                break;
            case 15:
                return;
            default:
                break;
        }

        phaseTime += deltaTime;
    }

    final void setMessage(String s) {
        arrows.setText(s);
    }

    final void setBounds(int x, int y, int w, int h) {

        super.setBounds(x, y, w, h);
        arrows.setBounds(x, y, w, h);
    }

    final void resetTimer() {
        autoTimer = -2000;
    }

    final String buildNewlines() {
        int lines = arrows.height / (arrows.font.lineHeight + arrows.font.lineGap);
        String s = "";
        for (int j = 0; j <= lines; j++)
            s += "\n";

        return s;
    }
}
