import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int HUD_HEIGHT = 24;
    private static final int SCREEN_WIDTH = 320;
    private static final int SCREEN_HEIGHT = 240;

    static byte[] keyStates;
    static byte[] scratch = new byte[43];

    static short[] lineBreaks;

    static Unit[] levels;
    static Sprite[] fontSet;
    static Sprite background;
    static Sprite textFont;
    static Sprite currentBox;
    static AnimNode[] hudSprites;
    static String[] menuLabels;
    static int[] menuValues;
    static byte[][] animData;

    static long lastTickTime;
    static long frameTicks = 0L;
    static byte[] buffer;
    static int currentLevel = 0;
    static int currentItem = 0;
    static int currentId;

    static int alpha;
    static int currentMenu;
    static int menuSelected;
    static int menuScroll;
    static int lastAlpha;
    static int dirtyFlags;
    static boolean flashActive;
    static int flashTimer;
    static int flashCount;
    static String messageText;

    static int cursorMode;
    static int messageLineCount;
    static int cursorTimer;
    static int[] counters3 = {1, 0, 0};
    static int[] valueTable;
    static String bannerName;

    static int cursorRow;
    static int cursorCol;

    static int boxWidth;
    static int choice;
    static boolean bonusPending;
    static int[] itemCosts = new int[128];
    static boolean actionPressed;
    static int holdKeyCode;
    static boolean dialogWide;
    static boolean dialogCompact;
    static boolean bannerHidden;
    static int lastLevel = -1;
    static boolean painted;
    static int gameMode;

    static Graphics graphics;

    /**
     * Redraws only the parts whose dirtyFlags bits are set: 0x1 item row, 0x2 clock row, 0x4 rank
     * panel, 0x78 bottom bar. Top bits are cleared once the separator is drawn, bottom bits at the
     * end.
     */
    private static void drawHud(Graphics graphics) {
        if (currentMenu == 21) return;

        drawFlash(graphics);
        boolean alphaChanged = false;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if ((dirtyFlags & 0x2) != 0) {
            graphics.setColor(0x18327B);
            graphics.fillRect(0, 0, SCREEN_WIDTH / 2, 12);

            final long totalSeconds = (Archive.clock / 1000L) * 60L;
            final String timeStr = Archive.formatTime(totalSeconds, true);
            textFont.drawString(graphics, timeStr, 18, 6, 6, 0);

            fontSet[9].drawFrame(graphics, 43, 8, 6, 0, 0, 0);
        }

        if ((dirtyFlags & 0x1) != 0) {
            graphics.setColor(0x18327B);
            graphics.fillRect(0, 12, SCREEN_WIDTH / 2, 11);

            textFont.drawString(graphics, GloftPSID.decodeString(191 + currentItem), 18, 17, 6, 0);

            fontSet[9].drawFrame(graphics, 42, 8, 18, 0, 0, 0);
        }

        int score = levels[0].stats[26];
        // A negative score is shown as 0, which also keeps formatWithCommas on non-negative input.
        if (score < 0) score = 0;

        if ((dirtyFlags & 0x4) != 0) {
            graphics.setColor(0x18327B);
            graphics.fillRect(SCREEN_WIDTH / 2, 0, SCREEN_WIDTH / 2, HUD_HEIGHT - 1);
            textFont.drawString(graphics, GloftPSID.decodeString(Unit.rankTextId(26, score)), 317, 16, 10, 0);

            fontSet[9].drawFrame(graphics, 44, 304, 6, 0, 0, 0);
        }

        if ((dirtyFlags & 0x7) != 0) {
            dirtyFlags &= -8;
            graphics.setColor(0x8080FF);
            graphics.fillRect(0, HUD_HEIGHT - 1, SCREEN_WIDTH, 1);
        }

        if ((dirtyFlags & 0x78) != 0) {
            graphics.setColor(0x18327B);
            graphics.fillRect(0, SCREEN_HEIGHT - 20, SCREEN_WIDTH, 20);

            graphics.setColor(0x8080FF);
            graphics.fillRect(0, SCREEN_HEIGHT - 21, SCREEN_WIDTH, 1);

            final int[] unit = {0, 0, 0};
            Unit.rankBounds(26, score, unit);

            // The progress bar is 104 px in eight 13 px steps: unit[2] whole steps plus the
            // fraction of the current rank range. Example: unit {100, 200, 2} and score 150 give
            // 50*13/100 + 26 = 32.
            int xp = (score - unit[0]) * 13 / (unit[1] - unit[0]) + unit[2] * 13;
            if (xp > 104) xp = 104;

            graphics.setColor(0);
            graphics.fillRect(125, SCREEN_HEIGHT - 16, 104, 5);

            graphics.setColor(0x3B8AE1);
            graphics.fillRect(124, SCREEN_HEIGHT - 17, 104, 5);

            graphics.setColor(0xFFFFFF);
            graphics.fillRect(124, SCREEN_HEIGHT - 17, xp, 5);

            textFont.drawString(graphics, GloftPSID.decodeString(204), 116, SCREEN_HEIGHT - 17, 24, 0);

            // When the score changes, the marker is drawn once at the bar end and alpha remembers
            // the shown score.
            if (GameCanvas.alpha != score) {
                hudSprites[20].drawFrame(graphics, 124 + xp, SCREEN_HEIGHT - 17, 33);
                hudSprites[20].advance();

                GameCanvas.alpha = score;
                alphaChanged = true;
            }

            final String hpString = GloftPSID.decodeString(205) + formatWithCommas(score);
            textFont.drawString(graphics, hpString, 223, SCREEN_HEIGHT - 9, 24, 0);
        }

        if (lastLevel >= 0
                && currentMenu != 3
                && currentMenu != 4
                && currentMenu != 14
                && currentMenu != 88
                && currentMenu != 67
                && currentMenu != 75) {

            // Outside a full bottom repaint, the clip keeps the gauge within rows 24 to 218. The
            // clip is rebuilt before each clipRect because clipRect only narrows the current clip.
            if ((dirtyFlags & 0x78) != 0 || hudSprites[21].sequence == 35) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
            }

            // The gauge is a 30 px circle: the top lastLevel*2 rows are black and the rest blue,
            // so lastLevel 15 blackens it fully.
            graphics.clipRect(2, 207 + (lastLevel * 2), 33, 30);
            graphics.setColor(0x148EE8);
            graphics.fillArc(2, 207, 33, 30, 0, 360);

            if ((dirtyFlags & 0x78) != 0 || hudSprites[21].sequence == 35) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
            }

            graphics.clipRect(2, 207, 33, lastLevel * 2);
            graphics.setColor(0);
            graphics.fillArc(2, 207, 33, 30, 0, 360);

            if ((dirtyFlags & 0x78) != 0 || hudSprites[21].sequence == 35) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
            }

            hudSprites[21].owner.drawAnimFrame(graphics, hudSprites[21].sequence, hudSprites[21].frame, 38, SCREEN_HEIGHT, 0, 0, 0);
            hudSprites[21].advance();
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        if ((dirtyFlags & 0x78) != 0 || hudSprites[21].sequence == 35) {
            updateSoftKeys();
        }

        // 0xFFFFFF81 is -127, the left soft key code for menus 0 and 1. That key is drawn here
        // from hudSprites[5] and [6], not in drawSoftKeys. lastAlpha only changes when
        // drawSoftKeys runs.
        if (lastAlpha == 0xFFFFFF81) {
            final boolean shouldHide = (Unit.flags & 256) == 256;

            final AnimNode left = hudSprites[5];
            final AnimNode right = hudSprites[6];
            if ((dirtyFlags & 0x78) != 0 || shouldHide || left.sequence == 1) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
            }

            if (shouldHide || left.sequence == 1) {
                graphics.setColor(0x18327B);
                graphics.fillRect(253, SCREEN_HEIGHT - 20, 70, 22);

                graphics.setColor(0x8080FF);
                graphics.fillRect(253, SCREEN_HEIGHT - 21, 70, 1);
            }

            if (shouldHide) {
                left.setSequence(1);
                left.owner.drawAnimFrame(graphics, 1, left.frame, 288, SCREEN_HEIGHT - 1, 0, 0, 0);

                right.setSequence(5);
                right.owner.drawAnimFrame(graphics, 5, left.frame, 288, SCREEN_HEIGHT - 1, 0, 0, 0);

                left.advance();
            } else {
                left.setSequence(0);
                left.owner.drawAnimFrame(graphics, 0, 0, 288, SCREEN_HEIGHT - 1, 0, 0, 0);

                right.setSequence(4);
                right.owner.drawAnimFrame(graphics, 4, 0, 288, SCREEN_HEIGHT - 1, 0, 0, 0);
            }

            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        if ((dirtyFlags & 0x78) != 0) {
            dirtyFlags &= 0xFFFFFF87;
            // Keeping bit 0x8 repaints the bottom bar once more next frame, this time without the
            // marker.
            if (alphaChanged) dirtyFlags |= 0x8;
        }
    }

    /**
     * Inserts a comma every three digits from the right, e.g. 1234567 gives "1,234,567".
     */
    private static String formatWithCommas(final int n) {
        final StringBuffer sb = new StringBuffer();
        sb.append(n);
        int index = sb.length() - 3;
        while (index > 0) {
            sb.insert(index, ',');
            index -= 3;
        }
        return sb.toString();
    }

    private static void updateSoftKeys() {
        int soft1 = -1, soft2 = -1;

        // cursorMode -1 means the soft keys follow currentMenu.
        switch (cursorMode == -1 ? currentMenu : cursorMode) {
            case 30, 31, 90 -> {
                soft1 = -21;
                soft2 = 595;
            }
            case 3, 4, 14, 26, 27, 28, 78, 88 -> soft1 = -21;
            case 0 -> {
                soft1 = -127;
                soft2 = 512;
            }
            case 17, 18 -> soft2 = 512;
            case 1 -> {
                soft1 = -127;
                if (bonusPending) {
                    soft2 = 512;
                }
            }
            default -> {
            }
        }

        drawSoftKeys(soft1, soft2);
    }

    /**
     * Codes of 0 or more are text ids. -1 draws nothing, and other negatives draw frame -code of
     * fontSet[3]. -127 on the left is skipped because drawHud draws it.
     */
    private static void drawSoftKeys(final int left, final int right) {
        lastAlpha = left;

        if (left >= 0) {
            textFont.drawString(graphics, GloftPSID.decodeString(left), 307, SCREEN_HEIGHT - 9, 24, 0);
            fontSet[9].drawAnimFrame(graphics, 31, 0, 310, SCREEN_HEIGHT - 2, 0, 0, 0);
        } else if (left != 0xFFFFFF81 && left < 0xFFFFFFFF) {
            fontSet[3].drawAnimFrame(graphics, -left, 0, 280, SCREEN_HEIGHT - 23, 0, 0, 0);
        }

        if (right >= 0) {
            textFont.drawString(graphics, GloftPSID.decodeString(right), 17, SCREEN_HEIGHT - 9, 20, 0);

            fontSet[9].drawAnimFrame(graphics, 31, 0, 5, SCREEN_HEIGHT - 2, 0, 0, 0);
        } else if (right < 0xFFFFFFFF) {
            fontSet[3].drawAnimFrame(graphics, -right, 0, -1, SCREEN_HEIGHT - 23, 0, 0, 0);
        }
    }

    public static void setFlashActive(final boolean active) {
        // flashTimer restarts at 40 only on activation. drawFlash counts it down but never clears
        // flashActive.
        if (active) flashTimer = 40;
        flashActive = active;
    }

    private static void drawFlash(final Graphics graphics) {
        if (flashActive && currentMenu <= 18) {
            // Each group of four is x, y, width and height: two bars per screen corner form red
            // brackets.
            final short[] coords = {
                    7, 31, 17, 3, 7, 34, 3, 14,
                    296, 31, 17, 3, 310, 34, 3, 14,
                    7, 207, 17, 3, 7, 193, 3, 14,
                    296, 207, 17, 3, 310, 193, 3, 14
            };

            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            graphics.setColor(0xFF0000);
            for (int i = 0; i < coords.length; i += 4) {
                graphics.fillRect(coords[i], coords[i + 1], coords[i + 2], coords[i + 3]);
            }

            if (flashTimer > 0) flashTimer--;

            fontSet[3].drawFrame(graphics, 152, 140, 31, 0, 0, 0);
        }
    }

    /**
     * The box starts at x 320, and drawMessage moves it 36 px left per frame.
     */
    private static void showMessage(final String text) {
        bannerHidden = true;
        flashCount = 320;
        messageText = Unit.wrapText(text, 225);
        messageLineCount = splitLines(messageText);

        hudSprites[17].sequence = -1;
        if (!bonusPending && currentMenu == 0) cursorMode = 15;
    }

    public static void drawMessage(final Graphics g) {
        if (messageText == null) return;
        // The frame sprite is loaded from resource "/14" on first use.
        if (fontSet[0] == null) {
            GloftPSID.openResource("/14");
            loadSprite(0, fontSet, 0, true, true, 1, false, true);
        }

        // After four frames flashCount is 176 (320 - 4*36), so a press can close the box from then
        // on. Without one it closes by itself after about 130 frames, once flashCount passes
        // -4319.
        if (flashCount < -4319 || (actionPressed && flashCount <= 176)) {
            bannerHidden = false;
            messageText = null;
            releaseItem(0);
            // actionPressed is cleared only when the box closes while flashCount is still -3 or
            // more. A later close leaves it set.
            if (flashCount >= -3) actionPressed = false;
            painted = true;
        } else {
            final int clipX = Math.max(flashCount, 1);
            flashCount -= 36;

            g.setClip(clipX, 125, SCREEN_WIDTH - clipX, 89);

            // Example: three lines give height 17 + 21 + 6 = 44, textOffset 10 and boxOffset 22.
            final int height = 17 + (messageLineCount * 7) + (messageLineCount - 1) * 3;
            final int textOffset = (5 - messageLineCount) * 5;
            final int boxOffset = 66 - height;

            for (int i = clipX + 1; i < SCREEN_WIDTH - 4; i += 3) {
                fontSet[0].drawFrame(g, 1, i, 214 - height, 0, 0, 0);
            }

            g.setColor(0xA06D23);
            g.fillRect(clipX, 148 + boxOffset, 1, 66);

            final int rightX = clipX + 1 + SCREEN_WIDTH - 4 - 1;
            if (rightX < SCREEN_WIDTH) {
                g.fillRect(rightX, 148 + boxOffset, 1, 66);
            }

            if (messageLineCount < 5) g.fillRect(clipX, 212, SCREEN_WIDTH, 2);

            fontSet[0].drawFrame(g, 0, clipX + 6, 125 + boxOffset, 0, 0, 0);
            textFont.drawText(g, messageText, 206 + clipX, 180 + textOffset, 3, 0);

            if (rightX < SCREEN_WIDTH) {
                hudSprites[15].drawFrame(g, clipX + 6 + 18 + 3, 152 + boxOffset, 0);
                hudSprites[15].advance();
            }

            // The hudSprites[17] sweep runs on the same counter offset by 4140, and is drawn only
            // while within 28 px of the screen.
            final int newClipX = flashCount + 4140;
            if (newClipX > -28 && newClipX < SCREEN_WIDTH + 28) {
                hudSprites[17].drawFrame(g, newClipX, 178 + textOffset, 91);
                hudSprites[17].advance();
            }
        }
    }

    public static void queueMessage(final String text, final int height, final int unit, final boolean isDialog) {
        // eight-slot ring buffer; drop the message when it is full
        final int nextIndex = menuScroll == 7 ? 0 : menuScroll + 1;
        // One slot always stays empty so a full buffer can be told from an empty one, so at most
        // seven messages wait.
        if (menuSelected == nextIndex) return;

        final int maxDisplayWidth = isDialog ? 110 : 278;
        bannerHidden = true;

        menuLabels[menuScroll] = Unit.wrapText(text, maxDisplayWidth);
        menuValues[menuScroll] = unit;

        // An empty queue means this message is shown next, so its position is set and its layout
        // marked for recomputation.
        if (menuScroll == menuSelected) {
            itemCosts[0] = height;
            itemCosts[3] = -1;

            cursorTimer = 35;
            dialogWide = isDialog;
        }

        menuScroll = nextIndex;
        if (!bonusPending && currentMenu == 0) cursorMode = 15;
    }

    private static void queueDialog(final String text, final int unit) {
        // The sound plays only for a message that arrives at an empty queue.
        if (menuScroll == menuSelected && (gameMode != 1 || currentId != 141)) {
            GloftPSID.playOnce(Unit.itemType(unit) == 1 ? 12 : 11);
        }

        queueMessage(text, 151, unit, true);
    }

    public static boolean drawDialog(final Graphics g) {
        // An empty queue has nothing to draw and counts as done.
        if (menuScroll == menuSelected) return true;

        int iconSize = 0;

        int tx, ty;
        if (dialogWide) {
            tx = dialogCompact ? 156 : 101;
            ty = 15;
        } else {
            tx = dialogCompact ? 155 : 16;
            ty = 6;
        }

        // queueMessage sets itemCosts[3] to -1 when a message arrives at an empty queue, which
        // forces this layout pass. Slots: 0 is the box's vertical centre, 1 the line count, 3 the
        // half height, 5 and 6 the first and last line shown.
        if (itemCosts[3] < 0) {
            int maxCursorCol = 0;
            // Every queued message is measured so the box fits the tallest page in the queue. The
            // current message is split last because splitLines overwrites boxWidth and cursorCol,
            // which the choice handling below reads for it.
            for (int i = menuSelected == 7 ? 0 : menuSelected + 1; i != menuScroll; i = i == 7 ? 0 : i + 1) {
                splitLines(menuLabels[i]);
                maxCursorCol = Math.max(maxCursorCol, cursorRow);
            }

            itemCosts[1] = splitLines(menuLabels[menuSelected]);
            maxCursorCol = Math.max(maxCursorCol, cursorRow);

            // Half the box height. Example: ty 6 with three-line pages gives 6 + (29 >> 1) = 20.
            itemCosts[3] = ty + ((maxCursorCol * 11 - 4) >> 1);

            itemCosts[5] = 0;
            itemCosts[6] = findLineEnd(menuLabels[menuSelected], itemCosts[5], Math.min(itemCosts[1], maxCursorCol));

            if (boxWidth > 0) {
                choice = 0;
                bannerName = "";
            }

            // Bit 256 of Unit.flags selects the animated soft key sequences in drawHud. Wide
            // dialogs reset it.
            if (dialogWide) Unit.flags &= -257;
        }

        // size of the item icon
        if (menuValues[menuSelected] >= 0) iconSize = background.getFrameSize(menuValues[menuSelected]);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (!dialogWide) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, itemCosts[0] - 4 - itemCosts[3], SCREEN_WIDTH, 8 + (itemCosts[3] << 1) - 1);

            g.setColor(0x8DDCF1);
            g.fillRect(0, itemCosts[0] + itemCosts[3], SCREEN_WIDTH, 2);

            g.setColor(0);
            g.drawLine(0, itemCosts[0] - 4 - itemCosts[3], SCREEN_WIDTH, itemCosts[0] - 4 - itemCosts[3]);
            g.drawLine(0, itemCosts[0] - 1 - itemCosts[3], SCREEN_WIDTH, itemCosts[0] - 1 - itemCosts[3]);
            g.drawLine(0, itemCosts[0] + itemCosts[3] - 1, SCREEN_WIDTH, itemCosts[0] + itemCosts[3] - 1);
            g.drawLine(0, itemCosts[0] + 4 - 2 + itemCosts[3], SCREEN_WIDTH, itemCosts[0] + 4 - 2 + itemCosts[3]);
        } else {
            final int iconSpan = iconSize + 4;
            final int em = 6;
            final int headerExtra = Math.max(iconSpan + em, 12);
            final int boxTop = itemCosts[0] - 23 - itemCosts[3] - headerExtra;

            Unit.drawPanel(g, 85, boxTop, 150, 23 + (itemCosts[3] << 1) + headerExtra, 0xFFFFFF, 0, 0);

            g.setColor(0x18327B);
            g.fillRect(86, boxTop + 1, 148, 21);

            g.setColor(0);
            g.drawLine(85, boxTop + 23 - 1, 235, boxTop + 23 - 1);
            textFont.drawText(g, GloftPSID.decodeString(552), 160, boxTop + 2 + 11 - 3 - 2, 17, 0);

            final int barY = boxTop + (headerExtra + 23 - 12 + 4);
            g.setColor(0x6EDFFC);
            g.fillRect(93, barY, 134, 12);

            final int d = Unit.itemType(menuValues[menuSelected]);
            if (d >= 0) {
                final String diff = GloftPSID.decodeString(554) + " " + GloftPSID.decodeString(409 + d);
                textFont.drawText(g, diff, 117 + iconSize, barY + em - 3 + 1, 20, 1);
            }
        }

        // A negative menuValues entry means no icon.
        if (menuValues[menuSelected] >= 0) {
            final int iconX;
            final int iconY;
            if (!dialogWide) {
                iconX = 3;
                iconY = itemCosts[0] - itemCosts[3] - iconSize;
                g.setColor(0x3B8AE1);
                g.fillRect(0, itemCosts[0] - 4 + 1 - itemCosts[3], SCREEN_WIDTH, 2);
                g.fillRect(4, iconY, iconSize, iconSize);
            } else {
                iconX = 86 + 15;
                iconY = itemCosts[0] - itemCosts[3] - iconSize + 4 - 15 + 6;
            }

            drawSprite(background, menuValues[menuSelected], iconX + 1, iconY);

            g.setColor(0);
            g.drawRect(iconX, iconY - 1, iconSize + 1, iconSize);
        } else if (!dialogWide) {
            g.setColor(0x3B8AE1);
            g.fillRect(0, itemCosts[0] - 4 + 1 - itemCosts[3], SCREEN_WIDTH, 2);
        }

        final int lowest = ty + (itemCosts[0] - itemCosts[3]);
        int text2y = lowest;

        if (boxWidth > 0 && cursorCol >= itemCosts[5] && cursorCol < itemCosts[6]) {
            // Lines are 10 px apart, so the highlight moves down one line per choice.
            text2y = lowest + (cursorCol - itemCosts[5]) * 10;

            // If the line just above the choices is empty, that is, two breaks one character
            // apart, a rule is drawn across it.
            if (cursorCol >= 2 && lineBreaks[cursorCol - 1] == lineBreaks[cursorCol - 2] + 1) {
                g.setColor(0x18327B);
                g.drawLine(40, text2y - 7 - 5, 280, text2y - 7 - 5);
            }

            text2y += choice * 10;
            g.setColor(5289184);
            g.fillRect(tx >> 1, text2y - 2, 320 - tx, 11);
        }

        int btnX;
        if (!dialogWide) {
            btnX = 299;
        } else {
            btnX = 218;
        }

        if (cursorTimer <= 0) {
            hudSprites[19].drawFrame(g, btnX, itemCosts[0] + itemCosts[3] - 6, 0);
            hudSprites[19].advance();

            if (holdKeyCode == -1) actionPressed = true;
        }

        // With holdKeyCode -1 the dialog advances by itself. The timer stops at 10, 25 frames
        // after a reset, and actionPressed is raised so the check below fires.
        if (holdKeyCode == -1 && cursorTimer == 10) actionPressed = true;
        else cursorTimer--;

        final String label = menuLabels[menuSelected];
        final int start = itemCosts[5];
        final int lineEnd = lineBreaks[itemCosts[6]];
        final int lineStart = start > 0 ? lineBreaks[start - 1] + 1 : 0;

        String sub = label.substring(lineStart, lineEnd);
        textFont.drawText(g, sub, tx, lowest, (dialogCompact ? 1 : 4) | 16, 1);

        if (boxWidth > 0 && cursorCol >= itemCosts[5] && cursorCol < itemCosts[6]) {
            final int line = cursorCol + choice;
            bannerName = menuLabels[menuSelected].substring(line > 0 ? lineBreaks[line - 1] + 1 : 0, lineBreaks[line]);

            textFont.drawText(g, bannerName, tx, text2y, 20, 0);
        }

        // Input is ignored for the first three frames after cursorTimer is reset to 35, so one
        // press does not skip several pages.
        if (cursorTimer <= 32) {
            if (boxWidth > 0 && cursorCol >= itemCosts[5] && cursorCol < itemCosts[6]) {
                if (keyStates[1] < 0 && choice > 0) {
                    --choice;
                    cursorTimer = 35;
                    // 120 is 0x78, the bottom HUD bits, so the bar repaints.
                    dirtyFlags |= 120;
                } else if (keyStates[2] < 0 && choice < boxWidth - 1) {
                    ++choice;
                    cursorTimer = 35;
                    dirtyFlags |= 120;
                }
            }

            // On the last page a press drops the message and moves the read index. Otherwise the
            // branch below pages forward.
            if ((actionPressed && itemCosts[6] == itemCosts[1] - 1 && holdKeyCode != -1 && cursorTimer != 10) || (holdKeyCode == -1 && cursorTimer == 10)) {
                cursorTimer = 35;

                menuLabels[menuSelected] = null;
                menuSelected = menuSelected == 7 ? 0 : menuSelected + 1;

                resetFire();
                dirtyFlags |= 120;

                // Returning true tells the caller the queue is drained.
                if (menuSelected == menuScroll) {
                    bannerHidden = false;
                    dialogCompact = false;

                    painted = true;
                    return true;
                } else {
                    itemCosts[1] = splitLines(menuLabels[menuSelected]);
                    itemCosts[5] = 0;
                    itemCosts[6] = findLineEnd(menuLabels[menuSelected], itemCosts[5], Math.min(itemCosts[1], cursorRow));

                    if (boxWidth > 0) {
                        choice = 0;
                        bannerName = "";
                    }
                }
            } else if (actionPressed && itemCosts[6] < itemCosts[1] - 1) {
                itemCosts[5] = itemCosts[6] + 1;
                itemCosts[6] = findLineEnd(menuLabels[menuSelected], itemCosts[5], Math.min(itemCosts[1] - 1 - itemCosts[6], cursorRow));

                cursorTimer = 35;
                dirtyFlags |= 120;
            }
        }

        return false;
    }

    /**
     * Returns the index of the last line to show from start. It stops at the first line ending in
     * ';' or after maxLines lines, whichever comes first.
     */
    private static int findLineEnd(final String text, final int start, final int maxLines) {
        int line = start;
        final int last = start + maxLines - 1;
        while (line < last && text.charAt(lineBreaks[line]) != ';') line++;
        return line;
    }

    /**
     * Splits text at '\n' and ';' into lineBreaks and returns the line count. lineBreaks gets one
     * entry per break holding its index, plus a final entry equal to the length, so it must have
     * room for that many. A ';' ends a page, and cursorRow becomes the most lines on any page. A
     * '+' at the start or right after a break marks a choice line: boxWidth counts these lines and
     * cursorCol is the first of them. Example: "Pick;+A\n+B" gives breaks {4, 7, 10}, three lines,
     * cursorRow 2, cursorCol 1 and boxWidth 2.
     */
    private static int splitLines(final String text) {
        cursorRow = 0;
        int curWidth = 0;
        int totalLines = 0;
        final int len = text.length();

        boxWidth = 0;

        if (len > 0 && text.charAt(0) == '+') {
            cursorCol = 0;
            boxWidth++;
        }

        for (int i = 0; i < len; i++) {
            final char c = text.charAt(i);
            if (c == '\n' || c == ';') {
                lineBreaks[totalLines++] = (short) i;
                curWidth++;

                if (c == ';') {
                    if (curWidth > cursorRow) cursorRow = curWidth;
                    curWidth = 0;
                }

                if (i < len - 1 && text.charAt(i + 1) == '+') {
                    if (boxWidth == 0) cursorCol = totalLines;
                    boxWidth++;
                }
            }
        }

        lineBreaks[totalLines++] = (short) len;
        // On earlier pages the ';' itself is counted, but the last page has no closing break, so
        // it holds one more line than its count.
        if (curWidth >= cursorRow) cursorRow = curWidth + 1;

        return totalLines;
    }

    /**
     * Returns the number of '\n' plus one, so an empty string counts as one line.
     */
    private static int countLines(final String text) {
        int j = 0;
        int i = -1;
        do {
            i = text.indexOf('\n', i + 1);
            j++;
        } while (i >= 0);

        return j;
    }
}
