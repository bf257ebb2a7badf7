import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    static byte[][] animData;
    static byte[] buffer;
    static byte[] scratch = new byte[43];
    static int frameCounter = 0;
    static int[] flags = {1, 0, 0};
    static final int[] andoridCode = {7, 16, 20, 19, 27, 4, 24, 22, 5, 6, 15, 13, 17, 25, 26, 18, 12, 14};
    byte[][] frameA;
    static Sprite box;
    static int screenState;
    static int menuIndex2;
    static boolean clipEnabled;
    static Actor[] actors;
    static byte[][] gameData;
    static Unit[] levels;
    static Sprite[] fonts;
    static Actor[] hudSprites;
    static Sprite iconSprite;
    static int currentMenu;
    static int cursorMode;
    /**
     * -1 means no menu saved while the map cursor moves.
     */
    static int savedMode = -1;
    /**
     * errorCode and lastMusicId hold the target cell coordinates for the map cursor; -1 means
     * none.
     */
    static int errorCode = -1;
    static int lastMusicId = -1;
    static int currentItem = 0;
    static Sprite textFont;
    static Image backImage;
    static int[] menuIds = new int[16];
    static int[] itemCounts = new int[16];
    static String[] itemNames = new String[16];
    static int[] menuParams = new int[7];
    static int[] stats = null;
    static String playerName;
    static int difficulty = 2;
    static boolean firstMode;
    static boolean menuChanged;
    static int levelCount = 0;
    static boolean demoMode = false;
    static String[] languageLabels = {"LANGUAGE", "IDIOMA", "L\u00b2NGUA", "LANGUE"};
    static int choiceIndex;
    static boolean bonusPending;
    static boolean flashActive;
    static int cursorTimer;
    static int vibrationTimer;
    static long hintDeadline;
    static boolean vibrationOn;
    static short[] counters2;
    static boolean hasBonusA;
    static boolean bestPending;
    static Graphics graphics;
    static long tickCount;
    static long frameTime;
    static boolean actionPressed;
    static int[] cursorPath;
    /**
     * Together with backImage, this decides whether the map image must be rebuilt.
     */
    static int lastMapVariant;
    static int hoveredNode;

    /**
     * Draws one menu entry at x, y. A case may choose an icon (animId), a string id (frame) or
     * literal text. Text is drawn before the icon, and flashActive hides icons but not text.
     */
    static void drawEntry(Graphics graphics, int item, int highlight, int selected, int x, int y) {
        int id;
        int textColor;
        int animId = -1;
        int frame = -1;
        int textFlags = 0;
        int textId = hudSprites[7].sequence;
        String text = null;

        // highlight 255 takes precedence over selected 255 for the text colour.
        if (highlight == 255) {
            textColor = 17;

        } else if (selected == 255) {
            textColor = 24;

        } else {
            textColor = 0x14;
        }
        graphics.setClip(0, 0, 320, 240);
        //pick icon:
        if (textId == 27 && item == 1) {
            animId = 39;
        } else if (textId == 29 && item == 2) {
            animId = 40;
        } else if (textId == 26 && item == 2) {
            animId = Unit.unitAdvance & 0xFF;
        } else {
            switch (screenState) {
                case 15:
                    textFlags = 0;
                    switch (item) {
                        case 0:
                        {
                            id = 1;
                            if (WorldMap.isTypeA()) {
                                id = 0;
                            } else if (WorldMap.isTypeB()) {
                                id = 3;
                            } else if (WorldMap.isTypeC()) {
                                id = 2;
                            }

                            // Decoding the image is done only when the map variant changes or no
                            // image exists yet. Other screens also draw backImage, so this
                            // replaces their background too.
                            if (id != lastMapVariant || backImage == null) {
                                GloftPSID.openArchive("/23");
                                byte[] buffer = GloftPSID.readEntry(11);
                                int nextIndex = 0;
                                int blockSize = 0;

                                // the variant's data is patched into the common image data
                                byte[] secondBuffer = GloftPSID.readEntry(12 + id);
                                blockSize = secondBuffer.length;
                                nextIndex = 41;
                                System.arraycopy(secondBuffer, 0, buffer, nextIndex, blockSize);

                                System.out.println("Create Map 1!!!");
                                backImage = Image.createImage(buffer, 0, buffer.length);
                                lastMapVariant = id;
                            }
                            graphics.drawImage(backImage, 0, 0, 0x14);
                            break;
                        }
                        case 1:
                        case 2:
                        case 11:
                            break;
                        default:
                        {
                            id = 22;
                            // Items from 3 onwards are regions, so item 3 is region 0.
                            int region = item - 3;
                            int activeCount = 0;
                            int n;
                            // Counts units 0..9 in this region that have flag 1 and are active. A
                            // region with none is drawn as empty unless it is the selected one.
                            for (n = 9; n >= 0; --n) {
                                if (Unit.unitPalette[n] != region) continue;
                                if (Unit.unitFlag[n] != 1) continue;
                                if (Unit.unitActive[n] == 1) {
                                    ++activeCount;
                                }
                            }

                            if (menuIndex2 == region) {
                                id = 23;
                            } else if (activeCount == 0) {
                                id = 96;
                            }

                            if (id == 96) {
                                fonts[3].render(graphics, 96, 0, x, y, 0, 0, 0);
                            } else {
                                fonts[2].render(graphics, id, 0, x, y, 0, 0, 0);
                            }

                            // counters2[3] is tested for >= 0 before it is used as an index, so a
                            // negative value means no pointer. The pointer shows while vibrationOn
                            // is set or until hintDeadline passes.
                            if (counters2[3] >= 0 && Unit.unitPalette[counters2[3]] == region && (vibrationOn || hintDeadline > frameTime)) {
                                if (id == 23) {
                                    drawPointer(graphics, x, y - 8, 110);
                                } else {
                                    drawPointer(graphics, x, y - 8, 103);
                                }
                            } else if (id == 23) {
                                int[] attachPoint = {0, 0, 0, 0};
                                fonts[2].renderToArray(attachPoint, id, 0, x << 8, y << 8, 0, 0, 0);
                                Actor cursor;
                                (cursor = hudSprites[2]).x = attachPoint[0] + attachPoint[2] >> 1;
                                cursor.y = attachPoint[1];
                                cursor.drawWithParents(graphics);
                                cursor.advance();
                                if (cursor.sequence == 2 && cursor.isSequenceDone()) {
                                    cursor.setSequence(3);
                                }
                            }

                            // Blinks: bits 0..3 of tickCount below 11 means the marker is visible
                            // 11 of every 16 ticks.
                            if (region == Unit.unitPalette[currentItem] && (tickCount & 0xfL) < 11L) {
                                fonts[2].render(graphics, 26, 0, x, y, 0, 0, 0);
                            }

                            if (region == 0) {
                                fonts[2].render(graphics, 25, 0, x, y, 0, 0, 0);
                            }

                            // questData[24] is used as a unit index only while questData[25] is
                            // not -1.
                            if (WorldMap.questData[25] != -1) {
                                byte questUnit = WorldMap.questData[24];
                                if (region == Unit.unitPalette[questUnit]) {
                                    fonts[3].render(graphics, 94, 0, x, y, 0, 0, 0);
                                }
                            }
                            break;
                        }
                    }
                    break;
                case 16:
                {
                    Unit data = levels[0];
                    switch (currentMenu) {
                        case 28:
                            if (textId == 20) {
                                textFlags = 1;
                                switch (item) {
                                    case 8:
                                    {
                                        textFlags = 0;
                                        frame = 518;
                                        break;
                                    }
                                    case 9:
                                        frame = 567;
                                        break;
                                    case 10:
                                    {
                                        frame = 519;
                                        break;
                                    }
                                }
                            } else {
                                Unit target = levels[Unit.unitOrder[cursorPath[0]]];
                                switch (item) {
                                    case 3:
                                    {
                                        // 0x54 is 84, the same base used for item 28 on the next
                                        // page, offset by values[0].
                                        animId = 0x54 + target.values[0];
                                        break;
                                    }
                                    case 4:
                                    {
                                        if (textId == 21) {
                                            textFlags = 1;
                                        }

                                        frame = target.values[1];
                                        break;
                                    }
                                    case 5:
                                        Unit.drawUnitIcon(graphics, target, x - 12, y);
                                        break;
                                }
                            }

                            break;
                        case 27:
                            // cursorPath[0] is added before the range tests on item are
                            // subtracted, so it offsets the stats index. Item 21 with
                            // cursorPath[0] = 4 gives id 25, then 25 - 20 = stats[5].
                            id = item + cursorPath[0];
                            if (item >= 20 && item <= 23) {
                                id -= 20;
                                frame = 206 + stats[id];
                                break;
                            } else if (item >= 24 && item <= 27) {
                                id -= 24;
                                WorldMap.drawIcon(graphics, stats[id], x, y, 64695);
                                break;
                            } else if (item >= 33 && item <= 36) {
                                id -= 33;
                                textFlags = 1;
                                if (stats[id] == 26) {
                                    text = formatStatValue(data.values[26]);
                                } else {
                                    text = Integer.toString(data.values[stats[id]]);
                                }
                            } else {
                                switch (item) {
                                    case 19:
                                    {
                                        text = playerName;
                                        break;
                                    }
                                    case 28:
                                    {
                                        animId = 84 + data.values[0];
                                        break;
                                    }

                                    case 29:

                                        animId = 79;
                                        break;
                                    case 30:

                                        animId = 92;
                                        break;
                                    case 31:

                                        animId = 62;
                                        break;
                                    case 32:

                                        animId = 95;
                                        break;
                                    case 37:
                                    {
                                        textFlags = 1;

                                        int value = data.values[27];
                                        text = WorldMap.formatValue(value);

                                        break;
                                    }
                                    case 38:
                                    {
                                        frame = 580;

                                        break;
                                    }
                                    case 39:
                                    {
                                        text = Integer.toString(data.values[31]);
                                        break;
                                    }
                                    case 40:
                                    {
                                        text = Integer.toString(data.values[32]);
                                        break;
                                    }
                                    case 41:
                                    {
                                        text = Integer.toString(data.values[33]);
                                        break;
                                    }
                                    case 42:
                                    {
                                        // The palette index stays on the shared sprite after this
                                        // call.
                                        actors[0].sprite.paletteIndex = data.palettes[15];
                                        actors[0].sprite.render(graphics, 0, 0, x, y, 0, 0, 0);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 26:
                            if (textId == 13) {
                                switch (item) {
                                    case 13:
                                    {

                                        int type;
                                        textFlags = 1;
                                        // A negative level leaves the entry blank.
                                        if ((type = Unit.unitLevel(Unit.selectedUnit)) < 0) {
                                            text = "";
                                        } else {
                                            text = GloftPSID.getString(554) + " " + GloftPSID.getString(409 + type);
                                        }
                                        break;
                                    }
                                    case 14:
                                    {
                                        textFlags = 1;
                                        text = Unit.unitText(Unit.targetUnit, 150);
                                        break;
                                    }
                                    case 12:
                                        frame = 553;
                                        break;

                                    case 15:
                                        // With no selected unit nothing is drawn for this entry.
                                        if (Unit.selectedUnit < 0) break;
                                        int size = iconSprite.getFrameSize(Unit.selectedUnit);

                                        // frame the icon centred on the given point
                                        x -= size >> 1;
                                        y -= size >> 1;
                                        graphics.setColor(0);
                                        graphics.drawRect(x, y, size + 1, size + 1);
                                        drawSprite(iconSprite, Unit.selectedUnit, x + 1, y + 1);
                                        break;

                                }
                            }

                            break;
                    }
                    break;
                }
            }
        }

        // String ids are resolved here, so a case sets either frame or text; a frame replaces any
        // text.
        if (frame >= 0) {
            text = GloftPSID.getString(frame);
        }

        if (text != null) {
            textFont.drawText(graphics, text, x, y, textColor, textFlags);
            // The full screen clip is restored after text, before an icon is drawn.
            graphics.setClip(0, 0, 320, 240);
        }

        if (flashActive) {
            animId = -1;
        }

        if (animId >= 0) {
            // Icon 62 sits 8 pixels higher than the others.
            if (animId == 62) {
                fonts[3].render(graphics, animId, 0, x, y - 8, 0, 0, 0);
                return;
            } else {
                fonts[3].render(graphics, animId, 0, x, y, 0, 0, 0);
            }
        }
    }

    /**
     * Nothing happens in cursorMode 5. Otherwise this either picks a target cell from the touch or
     * nearest cell, or moves the map cursor towards errorCode, lastMusicId at 16 per call.
     */
    private static void updateCursor(Unit u) {
        if (cursorMode != 5) {
            int[] tempCoord = new int[2];
            WorldMap.locateCell(u.coords[0], u.coords[1], tempCoord);
            if (screenState == 19 || currentMenu != 1) {
                if (currentMenu == 22) {
                    return;
                }

                int cursorStart = 0;
                int nearest = WorldMap.findNearest(tempCoord);
                short[] result = null;
                hoveredNode = -1;
                if (WorldMap.touchDown || (WorldMap.touchIndex) >= 0 || nearest != -1) {
                    if (WorldMap.touchIndex >= 0) {
                        hoveredNode = WorldMap.touchIndex;
                    } else {
                        hoveredNode = WorldMap.pickCell(tempCoord);
                    }

                    if (hoveredNode != -1) {
                        result = WorldMap.cells[hoveredNode];
                        // A new target is taken only when the cell's coordinates differ from the
                        // current ones. The current menu is then saved, and cursorMode 1 starts
                        // the movement handled by the branch below.
                        if (result[2] != errorCode || result[3] != lastMusicId) {
                            errorCode = result[2];
                            lastMusicId = result[3];
                            savedMode = currentMenu;
                            cursorMode = 1;
                        }
                    }

                    // On touch the cursor jumps straight to the touched cell rather than moving
                    // towards it. With no cell, the target is cleared to -1.
                    if (WorldMap.touchDown) {
                        WorldMap.scrollY = -10000;
                        if (result != null) {
                            errorCode = result[2];
                            lastMusicId = result[3];
                            WorldMap.cursorX = errorCode;
                            WorldMap.cursorY = lastMusicId;
                        } else {
                            errorCode = -1;
                            lastMusicId = -1;
                        }
                        if (currentMenu == 0) {
                            WorldMap.resetCells(true, true);
                        }
                    }
                }
            } else //Navigate between cells
            {
                int dx = errorCode - WorldMap.cursorX;
                int dy = lastMusicId - WorldMap.cursorY;
                int dist = GloftPSID.sqrt((long) (dx * dx + dy * dy));
                int speed = 16;
                // Within one step of the target the cursor snaps onto it instead of overshooting.
                // This also keeps dist from being 0 in the divisions below.
                if (dist < speed) {
                    WorldMap.cursorX = errorCode;
                    WorldMap.cursorY = lastMusicId;

                    if (bonusPending) {
                        cursorMode = 16;
                    } else {
                        // On arrival a pending bonus takes priority over restoring the saved mode.
                        // The cell's script runs only when a node was hovered.
                        cursorMode = savedMode == -1 ? 0 : savedMode;

                        if (hoveredNode >= 0) {
                            runScript(10, WorldMap.cells[hoveredNode][1]);
                        }

                    }
                    // Cleared so the next target saves the menu active at that time.
                    savedMode = -1;
                    return;
                }

                // step towards the target in 8.8 fixed point
                int deltaX = (dx << 8) / dist;
                int deltaY = (dy << 8) / dist;
                deltaX *= speed;
                deltaY *= speed;
                WorldMap.cursorX += deltaX >> 8;
                WorldMap.cursorY += deltaY >> 8;
            }
        }
    }

    /**
     * action 1 builds the five entries: sound, vibration, difficulty, item 3 and back. The method
     * returns true when the menu should close: on item 4, or on item 3 in menu 0x49.
     */
    private static boolean updateGameplayMenu(int menuInfo, int action) {
        graphics.setClip(0, 0, 320, 240);
        if (action == 1) {
            setupMenu(4, 0, true);
            menuParams[2] = menuInfo;
            menuParams[3] = menuInfo + 1;
            int iOff;
            int i = 3;
            for (i = 3; i >= 0; i--) {
                iOff = menuInfo + i + 2;
                menuIds[i] = iOff;
            }

            if (currentMenu == 0x49 || currentMenu == 32) {
                menuIds[4] = menuInfo + 11;
            } else {
                menuIds[4] = menuInfo + 11;
            }

            menuParams[5] = -1;
            menuChanged = false;
            // After set-up only screenState 6 goes on to draw in the same call.
            if (screenState != 6) {
                return false;
            }
        }

        int result = menuParams[0];
        if (action != 1) {
            if (actionPressed) {
                if (result == 0) {
                    GloftPSID.soundOn = !GloftPSID.soundOn;
                    if (GloftPSID.soundOn) {
                        if (menuInfo == 17) {
                            GloftPSID.playSound(34, 1);
                        } else {
                            GloftPSID.playMusic(3);
                        }
                    } else {
                        GloftPSID.stopSound();
                    }
                } else if (result == 1) {
                    vibrationOn = !vibrationOn;
                    vibrationTimer = -1;
                    menuChanged = true;
                } else if (result == 2) {
                    // Cycles 0, 1, 2 and wraps back to 0.
                    difficulty = (difficulty + 1) % 3;
                    firstMode = false;

                    menuChanged = true;
                } else if (result == 3) {
                    if (currentMenu == 0x49) {
                        return true;
                    }

                    // Outside menu 0x49, item 3 starts the language choice on the last level with
                    // a 35-tick timer.
                    demoMode = true;

                    choiceIndex = levelCount - 1;
                    screenState = 0;
                    Unit.statusText = languageLabels[0];
                    cursorTimer = 35;

                } else if (result == 4) {
                    return true;
                }
            }
        }

        // Labels are rebuilt on every call, so they show the toggles made just above. Menus 0x49
        // and 32 use fixed string ids; others are relative to menuInfo.
        if (currentMenu != 0x49 && currentMenu != 32) {
            itemNames[0] = ": " + GloftPSID.getString(GloftPSID.soundOn ? menuInfo + 6 : menuInfo + 7);
        } else {
            itemNames[0] = ": " + GloftPSID.getString(GloftPSID.soundOn ? 589 : 590);
        }

        if (currentMenu != 0x49 && currentMenu != 32) {
            itemNames[1] = ": " + GloftPSID.getString(vibrationOn ? menuInfo + 6 : menuInfo + 7);
        } else {
            itemNames[1] = ": " + GloftPSID.getString(vibrationOn ? 589 : 590);
        }

        if (currentMenu != 0x49 && currentMenu != 32) {
            // Difficulty 0..2 selects menuInfo + 8 to + 10.
            itemNames[2] = ": " + GloftPSID.getString(menuInfo + 8 + difficulty);
        } else {
            itemNames[2] = ": " + GloftPSID.getString(591 + difficulty);
        }

        boolean showPrompt;
        showPrompt = (screenState == 20 || screenState == 6) ? true : false;

        if (showPrompt) {
            if (action != 1) {
                if (!clipEnabled) {
                    // Outside set-up, without clipEnabled, the caption is limited to the strip at
                    // y 200..223.
                    graphics.setClip(0, 200, 320, 24);
                }
            }
            int color = 207;
            drawCaption(
                    backImage,
                    29,
                    160,
                    210,
                    6,
                    color
            );
            // Full clip restored before the menu is drawn.
            graphics.setClip(0, 0, 320, 240);
        }
        moveMenuCursor(false);

        drawMenu(graphics, false, false, !showPrompt);
        return false;
    }

    /**
     * Entries 0 and 1 act only when hasBonusA or bestPending is set; choosing one stores item 4 or
     * 3 and returns to the title. Entry 2 closes the menu by returning true.
     */
    private static boolean updatePlayerMenu(int menuInfo, int action) {
        boolean done = false;
        graphics.setClip(0, 0, 320, 240);
        if (action == 1) {
            setupMenu(2, 0, true);
            int iOff;
            int i = 1;
            menuParams[2] = 8;
            menuParams[3] = 18;
            for (i = 1; i >= 0; i--) {
                menuIds[i] = 24;
                if (i == 0 || i == 1) {
                    // Entries 0 and 1 get ids menuInfo - 1 and menuInfo.
                    iOff = menuInfo + i - 1;
                    menuIds[i] = iOff;
                }
            }

            menuIds[2] = 28;
            menuParams[5] = -1;

            if (screenState != 6) {
                return false;
            }
        }

        int result = menuParams[0];
        if (action != 1) {
            if (actionPressed) {
                if (result == 0 && hasBonusA) {
                    currentItem = 4;
                    if (hasBonusA) {
                        done = true;
                    }
                } else if (result == 1 && bestPending) {
                    currentItem = 3;
                    if (bestPending) {
                        done = true;
                    }
                }

                if (result == 2) {
                    return true;
                }
            }
        }

        // The board flag is set before returnToTitle runs.
        if (done)
        {
            WorldMap.boardSet = true;
            returnToTitle();
        }

        boolean clicked = false;
        if (screenState == 20 || screenState == 6) {
            if (action != 1) {
                if (!clipEnabled) {
                    graphics.setClip(0, 200, 320, 24);
                }
            }
            drawCaption(
                    backImage,
                    29,
                    160,
                    210,
                    6,
                    207
            );
            graphics.setClip(0, 0, 320, 240);
        }
        moveMenuCursor(false);

        // entries that are not available are shown greyed out
        itemCounts[0] = hasBonusA ? itemCounts[0] : 117;
        itemCounts[1] = bestPending ? itemCounts[1] : 117;

        drawMenu(graphics, false, false, clicked);
        return false;
    }
}
