import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the game loop, paints each frame and turns raw key events into the per-action
 * counters in keyCounters and keyStates.
 */
public final class GameCanvas extends Canvas implements Runnable {
   static byte[][] globalTables;
   static byte[] scratch = new byte[43];
   static int[] values;
   static int counter = 0;
   static int[] flags = new int[]{1, 0, 0};
   byte[][] localTables;
   static int screenState;
   static int menuIndex2;
   static boolean clipEnabled;
   static boolean active;
   static byte[][] frameTables;
   static Unit[] levels;
   static AnimNode[] effectPool;
   static Sprite[] fonts;
   static AnimNode[] hudSprites;
   static int currentMenu;
   static Sprite textFont;
   static boolean hidden = false;
   static int fadeStep = 0;
   static boolean hasSavedSel = false;
   static int lastSelValue = 0;
   static int lastMenuIndex = 0;
   static int colIndex = 0;
   static boolean bonusPending;
   static boolean painted;
   static int bestScore;
   static Graphics graphics;
   private long frameStart;
   static byte[] keyStates;
   static byte[] keyCounters;
   static boolean loadFailed;
   static boolean resumePending;
   static long loadTime;
   private boolean running = false;
   static long frameCount;
   static long frameDelta;
   private static long lastFrameTime;
   static long frameTime;
   static int lastLetter;
   static int fireSkip;
   public static int editKey;
   static boolean actionPressed;
   static boolean exitRequested;
   static int[] cursorPath;

   static void clearScreen() {
      // The clip is reset to the full 320x240 screen first, so the fill is not limited by a clip
      // left over from earlier drawing.
      graphics.setClip(0, 0, 320, 240);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
   }

   private static void drawCaption(Image image, int textId, int x, int y, int cursorPos, int cursorY) {
      graphics.drawImage(image, 160, 120, 3);
      String text = GloftPSID.getText(textId);
      // The text is drawn twice, first with palette 1 one pixel down and right, then with palette
      // 0 on top of it.
      textFont.drawString(graphics, text, x + 1, y + 1, 17, 1);
      textFont.drawString(graphics, text, x, y, 17, 0);
      // With cursorPos <= 0 the two Sprite.x adjustments cancel, leaving the cursor at x -
      // (Sprite.x >> 1) + 4.
      int cursorX = x - (Sprite.x >> 1) + 6;
      if (cursorPos <= 0) {
         cursorX -= 24 + Sprite.x;
      } else if (cursorPos >= text.length()) {
         cursorX += 4;
      } else {
         text = text.substring(0, cursorPos);
         textFont.measure(text);
      }

      cursorX += 22 + Sprite.x;
      hudSprites[19].drawFrame(graphics, cursorX, cursorY, 0);
      // Each call steps the cursor animation by one frame.
      hudSprites[19].advance();
   }

   private static boolean runHelpScreen() {
      // Each row holds the text ids of one help page, joined with blank lines between them.
      short[][] pages = new short[][]{{481, 482, 1232}, {600}, {486, 487}, {1227, 1228, 1229}, {1230, 1231}};
      clearScreen();
      // A value of -1 marks the first frame of this screen; it becomes 0 further down.
      if (menuIndex2 == -1) {
         GloftPSID.loadPack("/3", 1);
         GloftPSID.closePack();
      }

      int page;
      // After a resume, showNotify sets hasSavedSel, so the page shown before the interruption is
      // restored here.
      if (!hasSavedSel) {
         page = menuIndex2 > 0 ? menuIndex2 : 0;
      } else {
         menuIndex2 = lastSelValue;
         page = menuIndex2 > 0 ? menuIndex2 : 0;
         hasSavedSel = false;
      }

      lastSelValue = menuIndex2;
      StringBuffer text = new StringBuffer(255);

      for (int line = 0; line < pages[page].length; ++line) {
         text.append(GloftPSID.getText(pages[page][line])).append("\n\n");
      }

      textFont.drawString(graphics, Unit.wrapText(text.toString(), 256), 160, 120, 3, 0);
      drawSoftKeys(-21, 595);
      // The page is chosen before this increment, so the next page appears on the following frame.
      // Passing the last page returns true.
      if (keyStates[14] < 0 || actionPressed) {
         ++menuIndex2;
         if (menuIndex2 == pages.length) {
            return true;
         }
      }

      if (menuIndex2 == -1) {
         menuIndex2 = 0;
      }

      // A negative value means soft key 13 was released this frame, which also leaves the screen.
      return keyStates[13] < 0;
   }

   private static boolean checkSceneCondition() {
      int entry = Archive.findEntry(1, 0);
      // This skips a 7-byte header plus a table of 4-byte items whose count is at byte 6. For
      // example, a count of 2 gives entry + 15.
      int offset = entry + (7 + (Archive.data[entry + 6] & 255) * 4);
      int defaultResult = Archive.data[offset + 3] & 255;
      int conditionCount = Archive.data[offset + 4] & 255;
      offset += 5;
      int result = defaultResult;
      int levelIndex = Unit.indexMap[cursorPath[1]];

      // Each condition record is 4 bytes: negate flag, 16-bit condition id, result value
      for (int index = 0; index < conditionCount; ++index) {
         int record = offset + index * 4;
         // The condition id is read low byte first.
         int conditionId = (Archive.data[record + 1] & 255) | (Archive.data[record + 2] & 255) << 8;
         int value = Archive.data[offset + index * 4 + 3] & 255;
         int negate = Archive.data[offset + index * 4 + 0] & 255;
         boolean matched = Unit.checkCondition(conditionId, levels[levelIndex], true);
         if (negate == 1) {
            matched = !matched;
         }

         // Conditions are tried in order and the first match decides the result.
         if (matched) {
            result = value;
            break;
         }
      }

      // This is true when no condition matched, or when the matching one gives the default value.
      return result == defaultResult;
   }

   GameCanvas() {
      // There are 15 slots, one for each index 0 to 14 that keyToAction can return.
      keyStates = new byte[15];
      keyCounters = new byte[15];
      screenState = 4;
   }

   public final void hideNotify() {
      // This stops both the repaint calls in run and the drawing in paintFrame until showNotify
      // clears it.
      loadFailed = true;
      hidden = true;
      if (currentMenu == 35 && Unit.activePopup != null) {
         Unit.activePopup = null;
      }

      clearKeys();
      if (GloftPSID.currentSound >= 0 && GloftPSID.isSoundPlaying(GloftPSID.currentSound)) {
         GloftPSID.stopSound(GloftPSID.currentSound);
         resumePending = true;
      }

      if ((screenState == 6 || screenState == 5) && GloftPSID.isSoundPlaying(0)) {
         resumePending = true;
      }

      GloftPSID.stopAllSounds();
   }

   public final void showNotify() {
      if (resumePending) {
         resumePending = false;
      }

      if (screenState == 18 && Unit.activePopup == null) {
         GloftPSID.playSound(21, -1);
      }

      clipEnabled = true;
      loadFailed = false;
      active = true;
      // Resetting this keeps the time spent hidden out of the next frameDelta.
      lastFrameTime = System.currentTimeMillis();
      if (currentMenu == 35) {
         Unit.refresh(560);
      }

      if (bestScore >= 0 && currentMenu != 90) {
         // This fakes a release of soft key 14 for the next drawn frame. updateKeys overwrites it
         // after that frame.
         keyStates[14] = -1;
      }

      if (!bonusPending) {
         // These values were saved by paint, so the menu returns to its last painted state.
         menuIndex2 = lastMenuIndex;
         currentMenu = colIndex;
         hasSavedSel = true;
      }
   }

   public final void run() {
      this.setCommandListener(null);
      this.setFullScreenMode(true);
      this.running = true;

      while(screenState >= 0) {
         long loopStart = System.currentTimeMillis();
         this.frameStart = System.currentTimeMillis();
         if (!loadFailed) {
            this.repaint();
            this.serviceRepaints();
         }

         // Cap the frame rate at roughly 15 fps
         long elapsed;
         // The wait is skipped when the clock went backwards or the frame already took a second or
         // more.
         if ((elapsed = System.currentTimeMillis() - this.frameStart) < 1000L && elapsed >= 0L) {
            while(System.currentTimeMillis() - this.frameStart < 66L) {
               try {
                  Thread.sleep(1L);
               } catch (Exception e) {
               }

               Thread.yield();
            }
         }

         // A very long frame means the app was likely suspended without a notification
         if (System.currentTimeMillis() - loopStart > 6000L && (screenState == 8 || screenState == 6 || screenState == 5 || Unit.activePopup != null || screenState == 18) && currentMenu != 22) {
            this.showNotify();
         }
      }

      // The loop ends only when screenState goes negative.
      GloftPSID.instance.destroyApp(true);
   }

   public final void paint(Graphics g) {
      lastMenuIndex = menuIndex2;
      colIndex = currentMenu;
      this.paintFrame(g);
   }

   private void paintFrame(Graphics g) {
      if (!this.running) {
         return;
      }

      if (loadFailed) {
         return;
      }

      loadTime = System.currentTimeMillis();
      frameDelta = loadTime - lastFrameTime;
      lastFrameTime = loadTime;
      frameTime += frameDelta;
      ++frameCount;

      try {
         graphics = g;
         this.drawFrame();
      } catch (Exception e) {
         e.printStackTrace();
      }

      updateKeys();
      GloftPSID.updateSound();
      clipEnabled = false;
      active = false;
      painted = false;
   }

   private static int mapDigitKey(int key) {
      // Digit codes 48-57 and the matching uppercase codes both become lowercase codes. For
      // example, 53 and 71 both give 103, which keyToAction turns into action 5.
      switch(key) {
      case 39:
      case 47:
      case 100:
      case 108:
      case 112:
         key = 0;
         break;
      case 48:
      case 77:
         key = 109;
         break;
      case 49:
      case 82:
         key = 114;
         break;
      case 50:
      case 84:
         key = 116;
         break;
      case 51:
      case 89:
         key = 121;
         break;
      case 52:
      case 70:
         key = 102;
         break;
      case 53:
      case 71:
         key = 103;
         break;
      case 54:
      case 72:
         key = 104;
         break;
      case 55:
      case 86:
         key = 118;
         break;
      case 56:
      case 66:
         key = 98;
         break;
      case 57:
      case 78:
         key = 110;
      }

      return key;
   }

   private static int mapKeyToLetter(int key) {
      // Codes with no case here pass through unchanged. For example, 50 becomes 84, which
      // keyPressed stores in lastLetter.
      switch(key) {
      case 33:
         key = 81;
         break;
      case 34:
         key = 76;
         break;
      case 35:
         key = 74;
         break;
      case 37:
         key = 67;
         break;
      case 39:
         key = 75;
         break;
      case 40:
         key = 90;
         break;
      case 41:
         key = 88;
         break;
      case 42:
         key = 85;
         break;
      case 43:
         key = 73;
         break;
      case 45:
         key = 79;
         break;
      case 47:
         key = 68;
         break;
      case 48:
         key = 77;
         break;
      case 49:
         key = 82;
         break;
      case 50:
         key = 84;
         break;
      case 51:
         key = 89;
         break;
      case 52:
         key = 70;
         break;
      case 53:
         key = 71;
         break;
      case 54:
         key = 72;
         break;
      case 55:
         key = 86;
         break;
      case 56:
         key = 66;
         break;
      case 57:
         key = 78;
         break;
      case 61:
         key = 80;
         break;
      case 63:
         key = 87;
         break;
      case 64:
         key = 69;
         break;
      case 161:
         key = 65;
         break;
      case 191:
         key = 83;
      }

      return key;
   }

   // Text entry screen uses the letter mapping, everything else the keypad mapping
   private static int mapKey(int key) {
      key = menuIndex2 == 999 && Unit.activePopup == null ? mapKeyToLetter(key) : mapDigitKey(key);
      return key;
   }

   protected final void keyPressed(int keyCode) {
      int mapped;
      // Codes 8 and 10 skip action mapping and are only stored in editKey.
      if (keyCode != 10 && keyCode != 8) {
         editKey = -1;
         if (keyCode == -50) {
            return;
         }

         if ((mapped = mapKey(keyCode)) >= 65 && mapped <= 90) {
            lastLetter = mapped;
         } else if (mapped >= 97 && mapped <= 122) {
            // Lowercase is folded to uppercase, so 102 is stored as 70.
            lastLetter = mapped - 32;
         }

         if (mapped == 65 || mapped == 97) {
            fireSkip = 1;
         }

         // While fading, key presses are dropped unless currentMenu is 0.
         if (fadeStep > 0 && currentMenu != 0) {
            return;
         }

         keyCode = this.keyToAction(mapped);
         // A positive counter means the key is already held, so auto-repeat does not restart it.
         if (keyCounters[keyCode] > 0) {
            return;
         }

         if (keyCounters[keyCode] < 0) {
            keyCounters[keyCode] = 0;
         }

         if (keyCounters[keyCode] < 126) {
            ++keyCounters[keyCode];
            return;
         }
      } else {
         editKey = keyCode;
      }

   }

   protected final void keyReleased(int keyCode) {
      if (keyCode == -50) {
         return;
      }

      keyCode = mapKey(keyCode);
      keyCode = this.keyToAction(keyCode);
      // The sign flip marks a release. The next updateKeys exposes it once in keyStates and then
      // clears it.
      if (keyCounters[keyCode] > 0) {
         keyCounters[keyCode] *= -1;
      }

   }

   // Maps a key code to an index into the key state arrays (13 and 14 are the soft keys)
   private int keyToAction(int keyCode) {
      // This is reset on every call and set again only when the key resolves through
      // getGameAction.
      exitRequested = false;
      if (keyCode != -6 && keyCode != -21 && keyCode != 21) {
         if (keyCode != -7 && keyCode != -22 && keyCode != 22) {
            if (keyCode != -6 && keyCode != -21 && keyCode != 21) {
               if (keyCode != -7 && keyCode != -22 && keyCode != 22) {
                  if (keyCode == 53 || keyCode == -6 || keyCode == -7 || keyCode == -5) {
                     hasSavedSel = false;
                  }

                  if (keyCode == 53) {
                     return 5;
                  } else {
                     int originalCode = keyCode;
                     int code;
                     if ((code = Math.abs(keyCode)) == 106) {
                        return 12;
                     } else if (code == 117) {
                        return 11;
                     } else if (code == 109) {
                        return 6;
                     } else if (code == 114) {
                        return 7;
                     } else if (code == 116) {
                        return 1;
                     } else if (code == 121) {
                        return 8;
                     } else if (code == 102) {
                        return 3;
                     } else if (code == 103) {
                        return 5;
                     } else if (code == 104) {
                        return 4;
                     } else if (code == 118) {
                        return 9;
                     } else if (code == 98) {
                        return 2;
                     } else if (code == 110) {
                        return 10;
                     } else {
                        try {
                           if ((code = this.getGameAction(originalCode)) == 1) {
                              exitRequested = true;
                              return 1;
                           } else if (code == 2) {
                              exitRequested = true;
                              return 3;
                           } else if (code == 5) {
                              exitRequested = true;
                              return 4;
                           } else if (code == 6) {
                              exitRequested = true;
                              return 2;
                           } else if (code == 8) {
                              exitRequested = true;
                              return 5;
                           } else {
                              return 0;
                           }
                        } catch (Exception e) {
                           return 0;
                        }
                     }
                  }
               } else {
                  return 13;
               }
            } else {
               return 13;
            }
         } else {
            return 14;
         }
      } else {
         return 14;
      }
   }

   static void resetFire() {
      actionPressed = false;
      keyCounters[5] = 0;
   }

   private static void updateKeys() {
      int index;
      actionPressed = false;
      // The action fires when the counter is 1 or -1, that is, on the first frame of a press. A
      // pending fireSkip consumes one such frame instead.
      if (keyCounters[5] != 1 && keyCounters[5] != -1 || fireSkip != 0) {
         if (keyCounters[5] == 1 || keyCounters[5] == -1) {
            --fireSkip;
         }
      } else {
         actionPressed = true;
      }

      index = 0;

      while(true) {
         // Counters are copied first and then advanced. Held keys count up to 126, and released
         // ones go back to 0.
         for(; index < 15; ++index) {
            keyStates[index] = keyCounters[index];
            if (keyCounters[index] != 0) {
               if (keyCounters[index] < 0) {
                  keyCounters[index] = 0;
               } else if (keyCounters[index] < 126) {
                  ++keyCounters[index];
                  // The soft keys are negated after one held frame, so they read as a release on
                  // the next frame even while still held.
                  if (index >= 13) {
                     keyCounters[index] *= -1;
                  }
               }
            }
         }

         return;
      }
   }

   private static void clearKeys() {
      for(int index = 0; index < 15; ++index) {
         keyStates[index] = 0;
         keyCounters[index] = 0;
      }

   }
}
