import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 引擎画布
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static int lastKey;
	static int screenState;
	static int currentMenu;
	static int activeSlot = 0;
	static boolean exitRequested;
	static boolean actionPressed;
	static long frameTicks;
	static int[] levelSpeeds;
	static int[] counters3;
	static int colorIndex;
	static Sprite[] fontSet;
	static Sprite[][] spriteGrid;
	static Unit[] levels;
	static int pendingIndex = 0;
	static boolean vibrateOn;
	static Image backImage;
	static Graphics graphics;
	static boolean isLoading = false;
	static boolean clipEnabled;
	static long frameCount;
	static long frameDelta;
	static Sprite textFont;
	static byte[] buffer;
	static boolean hasSavedSel = false;
	static Sprite[] boxes;
	static AnimNode[] hudSprites;
	static int dirtyFlags;
	static int[] cursorPath;
	static byte[] keyStates;
	static int menuIndex2;
	static byte[][] frameB;
	static int mapX;
	static int cycleA;
	static int boardFlag;
	static int cycleB;
	static int cycleC;
	static byte[][] animData;
	static int lastLevel = -1;
	static int tableSize;
	static int choiceIndex;
	static Sprite currentBox;
	static int menuKind;
	static int clipBottom;
	static int cellStride;
	static int frameCounter = 0;
	static AnimNode[] sprites;
	private static Sprite menuSprite;
	static byte[] channelVolumes = new byte[6];
	static short[] channelPitch = new short[6];
	static int[] channelPos = new int[6];
	static int[] channelTable;
	static final byte[] keyDeltas = new byte[]{1, 1, 2, 3, 3, 2};
	static final int[] rowY = new int[]{46, 70, 120, 142, 189, 211};
	static final byte[] bodyIndexMap = new byte[]{1, 4, 8, 0, 2, 3, 5, 6, 7};
	static byte[] scratch = new byte[43];
	/**
	 * 文字数据ID表
	 */
	static final short[][] textIds;
	byte[][] gameData;
	static int lastLetter;

	static final int[] initialStates = new int[]{
		-1, -1, -1, -1, 61, 71, 14, 72, 73, 52, 74,
		75, 76, 52, 77, 78};
	static int[] menuDefaults = {1, 0, 0};
	static String playerName;
	static String lastName;

	static boolean paused = false;

	private void runSelectScreen(int level)
	{
		mapX = level;
		final Unit tempUnit = levels[0];
		final AnimNode actionSprite = sprites[0];
		// Example: attributes[0] = 1 gives boxIndex 10 and levelY 1.
		int boxIndex = 8 + tempUnit.attributes[0] * 2;
		int levelY = (boxIndex - 8) / 2;

		// 首次进入时加载资源并初始化各选项
		if(!GameCanvas.vibrateOn)
		{
			// channelTable layout: [0..5] are the option counts for rows 0-5. [6], [7] and [8] are
			// the scroll offsets of list rows 1, 3 and 5 (index 6 + row / 2). [11] records whether
			// a key has been pressed during name entry.
			channelTable = new int[12];
			GloftPSID.openResource("/14");
			loadSprite(10, GameCanvas.fontSet, 10, true, true, 1, false, true);
			GameCanvas.hudSprites[23] = new AnimNode(fontSet[10], 0, 0, null);
			GameCanvas.hudSprites[24] = new AnimNode(fontSet[10], 0, 0, null);
			loadSprite(1, GameCanvas.fontSet, 1, true, true, 1, false, true);
			GameCanvas.hudSprites[25] = new AnimNode(fontSet[1], 0, 0, null);
			GameCanvas.hudSprites[26] = new AnimNode(fontSet[1], 0, 0, null);
			GameCanvas.hudSprites[25].setSequence(0);
			GameCanvas.hudSprites[26].setSequence(1);
			Unit.slotStates[0] = 0;
			Unit.slotStates[1] = 0;
			layoutRows();
			if(level != 0)
			{
				GameCanvas.channelPos[0] = tempUnit.attributes[0];
				// Reverse lookup: bodyIndexMap maps a row position to an attributes[3] value. If
				// nothing matches, channelPos[1] keeps its previous value.
				for(int i = 0; i < bodyIndexMap.length; ++i)
				{
					if(bodyIndexMap[i] == tempUnit.attributes[3])
					{
						GameCanvas.channelPos[1] = i;
						break;
					}
				}
				GameCanvas.channelPos[2] = tempUnit.attributes[6];
				for(int xPos = 0; xPos < 23; ++xPos)
				{
					if(GameCanvas.tileData[xPos * 3] == tempUnit.attributes[7])
					{
						GameCanvas.channelPos[3] = xPos;
						break;
					}
				}
				GameCanvas.channelPos[4] = tempUnit.attributes[4];
				GameCanvas.channelPos[5] = tempUnit.attributes[5];
				// Scroll so the restored choice is the last visible entry. Example: a window of 5
				// with choice 7 gives offset 3, which shows entries 3..7.
				if(GameCanvas.channelPos[3] >= GameCanvas.channelVolumes[5])
				{
					GameCanvas.channelTable[7] = GameCanvas.channelPos[3] - GameCanvas.channelVolumes[5] + 1;
				}
				if(GameCanvas.channelPos[5] >= GameCanvas.channelVolumes[5])
				{
					GameCanvas.channelTable[8] = GameCanvas.channelPos[5] - GameCanvas.channelVolumes[5] + 1;
				}
			}
			else
			{
				resetLevel(tempUnit);
			}
			Unit.setIdle(false);
			tempUnit.load(8 + tempUnit.attributes[0] * 2, 0, true);
			Unit.slotStates[0] = 0;
			Unit.slotStates[1] = 0;
			// A new game starts on row 0. Editing an existing unit starts on row 2.
			GameCanvas.menuIndex2 = level == 0 ? 0 : 2;
			GameCanvas.clipEnabled = true;
			GloftPSID.playSound(21, -1);
			GameCanvas.hudSprites[23].setSequence(0);
			GameCanvas.hudSprites[24].setSequence(9);
			int rows = -1;
			int cols = 0;
			if(GameCanvas.menuIndex2 == 3 || GameCanvas.menuIndex2 == 6)
			{
				rows = 5;
			}
			if(GameCanvas.menuIndex2 == 4 || GameCanvas.menuIndex2 == 7)
			{
				rows = 2;
			}
			if(GameCanvas.menuIndex2 == 5 || GameCanvas.menuIndex2 == 8)
			{
				rows = 4;
			}
			if(rows != -1)
			{
				final int xPos = 1 + GameCanvas.spriteGrid[levelY][5].totalWidth / GameCanvas.frameB[levelY][5];
				GameCanvas.cursorPath[0] = xPos;
				GameCanvas.cursorPath[1] = rows;
			}
			channelTable[0] = 2;
			channelTable[1] = 9;
			channelTable[2] = animData[levelY].length / 3;
			channelTable[3] = 23;
			channelTable[4] = 1 + GameCanvas.spriteGrid[levelY][5].totalWidth / GameCanvas.frameB[levelY][5] - 3;
			channelTable[5] = GameCanvas.spriteGrid[levelY][5].paletteCount;
			buildBackdrop(level);
			// Marks the screen as initialised. Both exits clear it, so the next entry reloads
			// resources and rebuilds the backdrop.
			GameCanvas.vibrateOn = true;
		}
		GameCanvas.graphics.drawImage(backImage, 0, 0, 0);
		// Positions are fixed-point with 8 fractional bits. Example: 262 << 8 = 67072.
		actionSprite.x = (GameCanvas.menuIndex2 != 999 ? 262 : 160) << 8;
		actionSprite.y = (GameCanvas.menuIndex2 == 999 ? 104 : 144) << 8;
		actionSprite.owner.palette = (tempUnit.palettes[15]);
		actionSprite.drawWithParents(graphics);
		actionSprite.advance();
		if(actionSprite.isSequenceDone())
		{
			// 循环播放 buffer 中列出的动作序列
			final byte[] index = GameCanvas.buffer;
			// buffer[0] is a cursor into the sequence list stored in buffer[1..]. The modulo wraps
			// it. With a buffer length of 4, the cursor cycles 0,1,2 and plays buffer[1],
			// buffer[2], buffer[3].
			index[0] = (++index[0]);
			GameCanvas.buffer[0] = (byte) (GameCanvas.buffer[0] % (GameCanvas.buffer.length - 1));
			final byte[] xStarts = GameCanvas.buffer;
			actionSprite.setSequence(xStarts[1 + xStarts[0]]);
		}
		if(GameCanvas.menuIndex2 == 999)
		{
			GameCanvas.hudSprites[25].x = (GameCanvas.hudSprites[26].x = actionSprite.x);
			GameCanvas.hudSprites[25].y = (GameCanvas.hudSprites[26].y = actionSprite.y);
			GameCanvas.hudSprites[25].drawWithParents(GameCanvas.graphics);
			GameCanvas.hudSprites[25].advance();
			GameCanvas.hudSprites[26].drawWithParents(GameCanvas.graphics);
			GameCanvas.hudSprites[26].advance();
			GameCanvas.textFont.drawTextBox(GameCanvas.graphics, GameCanvas.playerName, 160, 28 + GameCanvas.rowY[3], 3, 0);
		}
		else
		{
			if(Unit.activeDialog == null)
			{
				final int spriteIndex = GameCanvas.menuIndex2 == 0 ? 7 : 15;
				final int dy = GameCanvas.cycleA - (tempUnit.attributes[0] == 1 ? 0 : clipBottom);
				if(level == 0)
				{
					// (h + 1) >> 1 is half the height rounded up. Example: h = 15 moves the frame
					// up 8 pixels.
					GameCanvas.menuSprite.paintFrame(GameCanvas.graphics, spriteIndex, dy, GameCanvas.rowY[0] - (GameCanvas.menuSprite.getFrameHeight(spriteIndex) + 1 >> 1), 0, 0, 0);
				}
				drawRowGroup(GameCanvas.graphics, level, GameCanvas.menuIndex2);
				GameCanvas.hudSprites[23].drawFrame(GameCanvas.graphics, GameCanvas.boardFlag, GameCanvas.rowY[GameCanvas.menuIndex2], 0);
				GameCanvas.hudSprites[23].advance();
				if(GameCanvas.menuIndex2 != 2 && GameCanvas.menuIndex2 != 4)
				{
					if(GameCanvas.menuIndex2 == 1 || GameCanvas.menuIndex2 == 3 || GameCanvas.menuIndex2 == 5)
					{
						if(++GameCanvas.tableSize >= GameCanvas.keyDeltas.length)
						{
							GameCanvas.tableSize -= GameCanvas.keyDeltas.length;
						}
						final int left = GameCanvas.channelPitch[GameCanvas.menuIndex2];
						final int right = GameCanvas.channelPitch[GameCanvas.menuIndex2];
						// The arrows bounce with the keyDeltas pattern 1,1,2,3,3,2. The right
						// arrow sits cellStride * visibleCount - 2 pixels to the right of the left
						// one. Example: stride 20 with 5 visible gives 98.
						final int leftChannel = GameCanvas.cellStride * GameCanvas.channelVolumes[GameCanvas.menuIndex2] - 2;
						GameCanvas.menuSprite.paintFrame(GameCanvas.graphics, 18, left - GameCanvas.keyDeltas[GameCanvas.tableSize], GameCanvas.rowY[GameCanvas.menuIndex2], 0, 0, 0);
						GameCanvas.menuSprite.paintFrame(GameCanvas.graphics, 19, right + leftChannel + GameCanvas.keyDeltas[GameCanvas.tableSize], GameCanvas.rowY[GameCanvas.menuIndex2], 0, 0, 0);
					}
				}
				else
				{
					GameCanvas.hudSprites[24].drawFrame(GameCanvas.graphics, GameCanvas.cycleB, GameCanvas.rowY[GameCanvas.menuIndex2], 9);
					GameCanvas.hudSprites[24].advance();
				}
			}
			if(level == 0)
			{
				GameCanvas.textFont.measure(GloftPSID.getText(206));
				GameCanvas.textFont.drawText(GameCanvas.graphics, GloftPSID.getText(206), 1 + GameCanvas.boardFlag, GameCanvas.rowY[0], 3, 0);
				GameCanvas.textFont.drawText(GameCanvas.graphics, GloftPSID.getText(209), 2 + GameCanvas.boardFlag, GameCanvas.rowY[1], 3, 0);
			}
			GameCanvas.textFont.drawText(GameCanvas.graphics, GloftPSID.getText(525), 2 + GameCanvas.boardFlag, GameCanvas.rowY[2], 3, 0);
			GameCanvas.textFont.drawText(GameCanvas.graphics, GloftPSID.getText(526), 2 + GameCanvas.boardFlag, GameCanvas.rowY[3], 3, 0);
			GameCanvas.textFont.drawText(GameCanvas.graphics, GloftPSID.getText(525), 2 + GameCanvas.boardFlag, GameCanvas.rowY[4], 3, 0);
			GameCanvas.textFont.drawText(GameCanvas.graphics, GloftPSID.getText(526), 2 + GameCanvas.boardFlag, GameCanvas.rowY[5], 3, 0);
			GameCanvas.textFont.drawText(GameCanvas.graphics, GloftPSID.getText(textIds[tempUnit.attributes[0]][GameCanvas.channelPos[2]]), GameCanvas.cycleB, GameCanvas.rowY[2] + 1, 3, 0);
			// Shows 'A' plus the choice index. Example: 2 shows 'C'.
			GameCanvas.textFont.drawText(GameCanvas.graphics, GloftPSID.getText(527) + " " + ((char) (65 + GameCanvas.channelPos[4])), GameCanvas.cycleC, GameCanvas.rowY[4] + 1, 3, 0);
		}
		if(Unit.activeDialog != null)
		{
			if(hasSavedSel)
			{
				GameCanvas.menuKind = 1;
				GameCanvas.hasSavedSel = false;
			}
			++GameCanvas.colorIndex;
			drawCounter(GameCanvas.graphics, 532, 249, 2);
			if(GameCanvas.actionPressed)
			{
				// This reads as choiceIndex == 1 || (level == 0 && menuIndex2 != 999).
				if(GameCanvas.choiceIndex == 1 || level == 0 && GameCanvas.menuIndex2 != 999)
				{
					GloftPSID.playSound(21, -1);
				}
				// Choice 1 closes the dialog. Outside name entry, editing resumes at row 2.
				if(GameCanvas.choiceIndex == 1)
				{
					Unit.activeDialog = null;
					if(GameCanvas.menuIndex2 != 999)
					{
						GameCanvas.menuIndex2 = 2;
					}
					return;
				}
				if(level == 0)
				{
					if(GameCanvas.menuIndex2 == 999)
					{
						// 名字已确认，进入游戏
						GloftPSID.unloadTrack(21);
						GameCanvas.backImage = null;
						GameCanvas.vibrateOn = false;
						Unit.setIdle(true);
						screenState = 8;
						Unit.showMessage("", -1, true);
						// Clears bit 256 of stateFlags.
						Unit.stateFlags &= -257;
						openMenu(4);
						setMarkerType(4);
						GameCanvas.isLoading = false;
						GameCanvas.lastLevel = -1;
						GameCanvas.frameTicks = System.currentTimeMillis();
						GameCanvas.counters3 = new int[7];
						GameCanvas.counters3[0] = 2;
						GameCanvas.counters3[1] = 2;
						// The array is reused once allocated, and the copy always resets all 16
						// entries from initialStates.
						if(GameCanvas.levelSpeeds == null)
						{
							GameCanvas.levelSpeeds = new int[GameCanvas.initialStates.length];
						}
						System.arraycopy(initialStates, 0, GameCanvas.levelSpeeds, 0, initialStates.length);
						GameCanvas.paused = false;
						for(int i = 0; i < GameCanvas.scratch.length; ++i)
						{
							GameCanvas.scratch[i] = -1;
						}
						Unit.applyOutfit(levels[0].attributes[6], -1, levels[0].attributes[7]);
						Unit.applyOutfit(-1, levels[0].attributes[8], levels[0].attributes[9]);
						return;
					}
					// 切换到输入名字
					GameCanvas.menuIndex2 = 999;
					GameCanvas.cursorPath[2] = 0;
					GameCanvas.cursorPath[3] = -1;
					GameCanvas.cursorPath[4] = -1;
					GameCanvas.cursorPath[5] = -1;
					if(tempUnit.attributes[0] == 0)
					{
						// Default names fill ten characters. Line 323 puts the cursor at 5, just
						// after the name.
						GameCanvas.playerName = "KEVIN-----";
					}
					else
					{
						GameCanvas.playerName = "CINDY-----";
					}
					GameCanvas.cursorPath[2] = 5;
					GameCanvas.lastName = null;
					clearKeys();
					buildBackdrop(999);
					return;
				}
				GloftPSID.unloadTrack(21);
				GameCanvas.backImage = null;
				GameCanvas.vibrateOn = false;
				Unit.setIdle(true);
				GameCanvas.hudSprites[23] = null;
				GameCanvas.hudSprites[24] = null;
				releaseItem(10);
				GameCanvas.hudSprites[25] = null;
				GameCanvas.hudSprites[26] = null;
				releaseItem(1);
				Archive.reset();
				GameCanvas.screenState = 8;
				GameCanvas.currentMenu = 0;
				actionSprite.setSequence(0);
				GameCanvas.clipEnabled = true;
				// Sets the low seven bits of dirtyFlags (127).
				GameCanvas.dirtyFlags |= 127;
				return;
			}
		}
		else
		{
			if(GameCanvas.menuIndex2 == 999)
			{
				// lastName holds the name as it was before this frame's blink marker. Restoring it
				// first keeps a '?' from being left in the stored name.
				if(GameCanvas.lastName == null)
				{
					GameCanvas.lastName = GameCanvas.playerName;
				}
				else
				{
					GameCanvas.playerName = GameCanvas.lastName;
				}
				// Keypad multi-tap letters. Button 8 gives a space.
				final char[][] keyLetters = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
				int pressedButton = -1;
				final int[] alphabetIndexs;
				if(GameCanvas.cursorPath[2] <= 8)
				{
					if(!GameCanvas.exitRequested)
					{
						if(GameCanvas.keyStates[1] < 0)
						{
							pressedButton = 0;
						}
						if(GameCanvas.keyStates[8] < 0)
						{
							pressedButton = 1;
						}
						if(GameCanvas.keyStates[3] < 0)
						{
							pressedButton = 2;
						}
						if(GameCanvas.actionPressed)
						{
							pressedButton = 3;
						}
						if(GameCanvas.keyStates[4] < 0)
						{
							pressedButton = 4;
						}
						if(GameCanvas.keyStates[9] < 0)
						{
							pressedButton = 5;
						}
						if(GameCanvas.keyStates[2] < 0)
						{
							pressedButton = 6;
						}
						if(GameCanvas.keyStates[10] < 0)
						{
							pressedButton = 7;
						}
						if(GameCanvas.keyStates[6] < 0)
						{
							pressedButton = 8;
						}
					}
					// A pending lastLetter counts as a press of button 0 so that it is written at
					// the cursor.
					if(GameCanvas.lastLetter > 0)
					{
						pressedButton = 0;
					}
					if(pressedButton == -1)
					{
						// cursorPath[4] accumulates idle time and is reset to 0 on every press.
						int[] idleTimes = GameCanvas.cursorPath;
						idleTimes[4] += GameCanvas.frameDelta;
					}
					else
					{
						// 第一次按键时清空默认名字
						if(GameCanvas.channelTable[11] == 0)
						{
							GameCanvas.cursorPath[2] = 0;
							GameCanvas.channelTable[11] = 1;
							GameCanvas.lastLetter = -1;
							GameCanvas.playerName = "---------";
						}
						// Pressing the same button again cycles within its letters. Example:
						// button 5 has four letters, so the index goes 0..3 and back to 0.
						if(GameCanvas.cursorPath[5] == pressedButton)
						{
							int stateCount = GameCanvas.cursorPath[3];
							++stateCount;
							GameCanvas.cursorPath[3] = stateCount;
							stateCount = GameCanvas.cursorPath[3];
							final char[] keyAlphabet = keyLetters[pressedButton];
							stateCount %= keyAlphabet.length;
							GameCanvas.cursorPath[3] = stateCount;
						}
						else
						{
							// Pressing a different button while one is pending moves the cursor to
							// the next slot.
							if(GameCanvas.cursorPath[5] >= 0)
							{
								final int[] stateRange = GameCanvas.cursorPath;
								stateRange[2]++;
							}
							GameCanvas.cursorPath[3] = 0;
						}
						GameCanvas.cursorPath[5] = pressedButton;
						GameCanvas.cursorPath[4] = 0;
					}
				}
				if(GameCanvas.cursorPath[2] <= 8)
				{
					alphabetIndexs = GameCanvas.cursorPath;
					if(alphabetIndexs[5] >= 0)
					{
						GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.cursorPath[2]) + (char) GameCanvas.lastLetter + GameCanvas.playerName.substring(GameCanvas.cursorPath[2] + 1, GameCanvas.playerName.length());
						final int[] stateRanges = GameCanvas.cursorPath;
						stateRanges[2]++;
						GameCanvas.cursorPath[4] = 0;
						GameCanvas.cursorPath[5] = -1;
						// A character outside A-Z and a-z is written and then erased this same
						// frame, because keyStates[13] < 0 sends control into the backspace branch
						// below.
						if((GameCanvas.lastLetter < 65 || GameCanvas.lastLetter > 90) && (GameCanvas.lastLetter < 97 || GameCanvas.lastLetter > 122))
						{
							GameCanvas.keyStates[13] = -1;
						}
						GameCanvas.lastLetter = -1;
					}
				}
				// 光标闪烁
				if(GameCanvas.frameCount % 4L < 2L && GameCanvas.cursorPath[5] < 0 && (GameCanvas.cursorPath[2] <= 8))
				{
					GameCanvas.lastName = GameCanvas.playerName;
					GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.cursorPath[2]) + "?" + GameCanvas.playerName.substring(GameCanvas.cursorPath[2] + 1, GameCanvas.playerName.length());
				}
				else
				{
					GameCanvas.lastName = GameCanvas.playerName;
				}
				// Backspace. At cursor 9 (past the last editable slot) the cursor steps back and
				// the final character becomes '-'. Otherwise the cursor steps back and two
				// characters become "--": the erased letter and the '?' blink marker that may sit
				// just after it.
				if(GameCanvas.keyStates[13] < 0 || lastKey == '\b') // backspace or clear
				{
					GameCanvas.lastKey = -1;
					if(GameCanvas.cursorPath[2] > 0)
					{
						if(GameCanvas.cursorPath[2] == 9)
						{
							int[] pathY = GameCanvas.cursorPath;
							pathY[2]--;
							GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.playerName.length() - 1) + "-";
						}
						else
						{
							final int[] pathY = GameCanvas.cursorPath;
							--pathY[2];
							GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.cursorPath[2]) + "--" + GameCanvas.playerName.substring(GameCanvas.cursorPath[2] + 2, GameCanvas.playerName.length());
						}
						GameCanvas.cursorPath[4] = 0;
						GameCanvas.cursorPath[5] = -1;
						GameCanvas.lastName = GameCanvas.playerName;
					}
				}
				else
				{
					int escState = GameCanvas.keyStates[14];
					// Confirm the name. It is cut at the blink marker if one is shown, otherwise
					// at the first '-'. Example: "KEV?-----" becomes "KEV". An empty result falls
					// back to a default text chosen by attributes[0].
					if(escState < 0 || GameCanvas.actionPressed && GameCanvas.exitRequested || GameCanvas.lastKey == 10)
					{
						lastKey = -1;
						escState = '-';
						final int firstEnd;
						final int secondEnd;
						if((firstEnd = GameCanvas.playerName.indexOf('?')) >= 0)
						{
							escState = '?';
						}
						if((secondEnd = GameCanvas.playerName.indexOf(escState)) >= 0)
						{
							GameCanvas.playerName = GameCanvas.playerName.substring(0, secondEnd);
						}
						if(GameCanvas.playerName.length() == 0)
						{
							GameCanvas.playerName = tempUnit.attributes[0] == 1 ? GloftPSID.getText(381) : GloftPSID.getText(366);
						}
						GameCanvas.menuKind = 0;
						Unit.openDialog(560);
						clearKeys();
					}
				}
				GameCanvas.lastLetter = -1;
				if(GameCanvas.cursorPath[2] > 0)
				{
					drawSoftKeys(604, -1);
				}
				drawSoftKeys(604, -1);
			}
			else
			{
				// Right changes the choice on the current row and wraps from count - 1 to 0. Rows
				// 1, 3 and 5 are scrolled lists drawn into backImage. When the choice leaves the
				// window (channelVolumes[1] entries for row 1, channelVolumes[5] for rows 3 and
				// 5), the offset moves and the rows are redrawn.
				if(GameCanvas.keyStates[4] == 1)
				{
					final int[] index = GameCanvas.channelPos;
					index[menuIndex2] = (index[menuIndex2] + 1);
					if(GameCanvas.channelPos[GameCanvas.menuIndex2] >= GameCanvas.channelTable[GameCanvas.menuIndex2])
					{
						GameCanvas.channelPos[GameCanvas.menuIndex2] = 0;
						if((GameCanvas.menuIndex2 & 1) == 1)
						{
							GameCanvas.channelTable[6 + GameCanvas.menuIndex2 / 2] = 0;
							drawItemRows(backImage.getGraphics(), level, GameCanvas.menuIndex2);
						}
					}
					if((GameCanvas.menuIndex2 & 1) == 1 && GameCanvas.channelPos[GameCanvas.menuIndex2] >= GameCanvas.channelTable[6 + GameCanvas.menuIndex2 / 2] + (GameCanvas.menuIndex2 == 1 ? GameCanvas.channelVolumes[1] : GameCanvas.channelVolumes[5]))
					{
						GameCanvas.channelTable[6 + GameCanvas.menuIndex2 / 2] = (GameCanvas.channelTable[6 + GameCanvas.menuIndex2 / 2] + 1);
						drawItemRows(backImage.getGraphics(), level, GameCanvas.menuIndex2);
					}
				}
				else if(GameCanvas.keyStates[3] == 1)
				{
					final int[] index = GameCanvas.channelPos;
					index[menuIndex2]--;
					if(GameCanvas.channelPos[GameCanvas.menuIndex2] < 0)
					{
						GameCanvas.channelPos[GameCanvas.menuIndex2] = GameCanvas.channelTable[GameCanvas.menuIndex2] - 1;
						if((GameCanvas.menuIndex2 & 1) == 1)
						{
							GameCanvas.channelTable[6 + GameCanvas.menuIndex2 / 2] = GameCanvas.channelTable[GameCanvas.menuIndex2] - (GameCanvas.menuIndex2 == 1 ? GameCanvas.channelVolumes[1] : GameCanvas.channelVolumes[5]);
							drawItemRows(backImage.getGraphics(), level, GameCanvas.menuIndex2);
						}
					}
					if((GameCanvas.menuIndex2 & 1) == 1 && GameCanvas.channelPos[GameCanvas.menuIndex2] < GameCanvas.channelTable[6 + GameCanvas.menuIndex2 / 2])
					{
						GameCanvas.channelTable[6 + GameCanvas.menuIndex2 / 2] = (GameCanvas.channelTable[6 + GameCanvas.menuIndex2 / 2] - 1);
						drawItemRows(backImage.getGraphics(), level, GameCanvas.menuIndex2);
					}
				}
				else if(GameCanvas.keyStates[1] == 1)
				{
					--GameCanvas.menuIndex2;
					// Up wraps to row 5. When level is not 0, rows 0 and 1 cannot be reached.
					if(GameCanvas.menuIndex2 < 0 || level != 0 && GameCanvas.menuIndex2 < 2)
					{
						GameCanvas.menuIndex2 = 5;
					}
				}
				else if((GameCanvas.keyStates[2] == 1 || GameCanvas.actionPressed && GameCanvas.menuIndex2 < 5))
				{
					++GameCanvas.menuIndex2;
					if(GameCanvas.menuIndex2 >= 6)
					{
						if(level != 0)
						{
							GameCanvas.menuIndex2 = 2;
						}
						else
						{
							GameCanvas.menuIndex2 = 0;
						}
					}
				}
				else if(GameCanvas.keyStates[14] < 0 || GameCanvas.actionPressed)
				{
					GameCanvas.menuKind = 0;
					Unit.openDialog(560);
				}
				boolean clicked = false;
				int brand = tempUnit.attributes[0];
				int techMode = GameCanvas.channelPos[0];
				// A change of attributes[0] resets the unit and recomputes boxIndex and levelY.
				// All three list rows are redrawn because their contents depend on it.
				if(brand != techMode)
				{
					GameCanvas.activeSlot = tempUnit.attributes[0] = techMode;
					resetLevel(tempUnit);
					boxIndex = 8 + tempUnit.attributes[0] * 2;
					levelY = (boxIndex - 8) / 2;
					actionSprite.owner = GameCanvas.boxes[levelY];
					clicked = true;
					drawItemRows(backImage.getGraphics(), level, 1);
					drawItemRows(backImage.getGraphics(), level, 3);
					drawItemRows(backImage.getGraphics(), level, 5);
				}
				final int techMode2 = GameCanvas.channelPos[1];
				if(tempUnit.attributes[3] != GameCanvas.bodyIndexMap[techMode2])
				{
					tempUnit.attributes[3] = (GameCanvas.bodyIndexMap[techMode2]);
					clicked = true;
				}
				techMode = GameCanvas.channelPos[2];
				if(tempUnit.attributes[6] != techMode)
				{
					tempUnit.attributes[6] = techMode;
					// attributes[9] copies attributes[7] only for these combinations
					// (attributes[0] 1 with attributes[6] 5, or attributes[0] 0 with 18 or 20).
					// Otherwise it takes column 1 of the selected tileData row.
					if(tempUnit.attributes[0] == 1 && tempUnit.attributes[6] == 5 || tempUnit.attributes[0] == 0 && (tempUnit.attributes[6] == 18 || tempUnit.attributes[6] == 20))
					{
						tempUnit.attributes[9] = tempUnit.attributes[7];
					}
					else
					{
						tempUnit.attributes[9] = GameCanvas.tileData[GameCanvas.channelPos[3] * 3 + 1];
					}
					if(GameCanvas.channelPos[3] > GameCanvas.channelTable[7] + GameCanvas.channelVolumes[5] - 1 || GameCanvas.channelPos[3] < GameCanvas.channelTable[7])
					{
						GameCanvas.channelTable[7] = GameCanvas.channelPos[3] - GameCanvas.channelVolumes[5] + 1;
						if(GameCanvas.channelTable[7] < 0)
						{
							GameCanvas.channelTable[7] = 0;
						}
						backImage.getGraphics().setClip(0, 0, 320, 240);
						drawItemRows(backImage.getGraphics(), level, 1);
						drawItemRows(backImage.getGraphics(), level, 3);
						drawItemRows(backImage.getGraphics(), level, 5);
					}
					clicked = true;
				}
				techMode = GameCanvas.channelPos[3];
				// tileData rows hold three values: column 0 is matched against attributes[7],
				// column 1 feeds attributes[9] and column 2 feeds attributes[11].
				if(tempUnit.attributes[7] != GameCanvas.tileData[techMode * 3])
				{
					tempUnit.attributes[7] = (GameCanvas.tileData[techMode * 3]);
					if(tempUnit.attributes[0] == 1 && tempUnit.attributes[6] == 5 || tempUnit.attributes[0] == 0 && (tempUnit.attributes[6] == 18 || tempUnit.attributes[6] == 20))
					{
						tempUnit.attributes[9] = tempUnit.attributes[7];
					}
					else
					{
						tempUnit.attributes[9] = GameCanvas.tileData[GameCanvas.channelPos[3] * 3 + 1];
					}
					tempUnit.attributes[11] = GameCanvas.tileData[techMode * 3 + 2];
					clicked = true;
				}
				techMode = GameCanvas.channelPos[4];
				if(tempUnit.attributes[4] != techMode)
				{
					tempUnit.attributes[4] = techMode;
					clicked = true;
				}
				techMode = GameCanvas.channelPos[5];
				if(tempUnit.attributes[5] != techMode)
				{
					tempUnit.attributes[5] = techMode;
					clicked = true;
				}
				// Any attribute change reloads the unit with the current boxIndex and recounts
				// rows 2-5 for the current attributes[0].
				if(clicked)
				{
					// 外观变化后清除图像缓存并重新加载
					for(int row = 0; row < spriteGrid.length; ++row)
					{
						for(int i = 0; i < spriteGrid[row].length; ++i)
						{
							if(GameCanvas.spriteGrid[levelY][i] != null)
							{
								(GameCanvas.spriteGrid[levelY][i]).imageCache = ((Image[][]) null);
							}
						}
					}
					tempUnit.load(boxIndex, 0, true);
					Unit.slotStates[activeSlot] = 0;
					final int newBoxIndex = 8 + tempUnit.attributes[0] * 2;
					final int newLevelY = (newBoxIndex - 8) / 2;
					channelTable[2] = (animData[newLevelY].length / 3);
					channelTable[3] = 23;
					channelTable[4] = 1 + (spriteGrid[newLevelY][5]).totalWidth / (frameB[newLevelY][5]) - 3;
					channelTable[5] = (spriteGrid[newLevelY][5]).paletteCount;
				}
			}
			// Frame 21 marks row 5 as selected. Frame 20 is shown on every other row.
			fontSet[10].paintFrame(GameCanvas.graphics, GameCanvas.menuIndex2 == 5 ? 21 : 20, 17, 238, 0, 0, 0);
		}
	}

	/**
	 * 绘制选择界面的静态背景
	 */
	private void buildBackdrop(int mode)
	{
		// Static parts of the select screen are painted once into a 320x240 offscreen image. Each
		// frame draws it first and paints the moving parts over it.
		backImage = Image.createImage(320, 240);
		Graphics g;
		(g = backImage.getGraphics()).setClip(0, 0, 320, 240);
		g.setColor(926311);
		g.fillRect(0, 0, 320, 240);
		int panelX;
		int panelY;
		if(mode == 0)
		{
			panelX = 200;
			panelY = 133;
			drawPanel(g, 2, 24, 193, 63);
			// The two arrows flank a span of clipBottom pixels centred on cycleA. Example:
			// clipBottom 80 and a width of 10 give leftX = cycleA - 45 and rightX = cycleA + 35.
			final int leftX = cycleA - (clipBottom + menuSprite.getFrameWidth(5) + 1 >> 1);
			final int leftY = rowY[0] - (menuSprite.getFrameHeight(5) + 1 >> 1);
			menuSprite.paintFrame(g, 5, leftX, leftY, 0, 0, 0);
			final int rightX = cycleA + (clipBottom - menuSprite.getFrameWidth(6) + 1 >> 1);
			final int rightY = rowY[0] - (menuSprite.getFrameHeight(6) + 1 >> 1);
			menuSprite.paintFrame(g, 6, rightX, rightY, 0, 0, 0);
		}
		else if(mode == 1)
		{
			panelX = 200;
			panelY = 133;
		}
		else
		{
			panelX = 106;
			panelY = 94;
		}
		g.setColor(2375066);
		g.fillRect(panelX, 0, 115, panelY + 11);
		g.setColor(11452671);
		g.fillArc(panelX, panelY, 115, 22, 0, 360);
		if(mode == 0)
		{
			textFont.drawText(g, GloftPSID.getText(524), 160, 7, 17, 0);
			g.setColor(16777215);
			g.fillRect(126, 18, 66, 1);
		}
		else
		{
			textFont.drawText(g, GloftPSID.getText(524), 160, 7, 17, 0);
			g.setColor(16777215);
			g.fillRect(126, 18, 66, 1);
		}
		// Name entry shows only its own panel and skips the list rows.
		if(mode == 999)
		{
			drawPanel(g, 29, 127, 259, 60);
			fontSet[10].paintFrame(g, 17, 160, rowY[3] + 27, 0, 0, 0);
			fontSet[10].paintFrame(g, 16, 160, rowY[3] + 3, 0, 0, 0);
			textFont.drawText(g, GloftPSID.getText(207), 160, rowY[3] + 1, 3, 0);
			return;
		}
		drawPanel(g, 2, 93, 193, 63);
		drawPanel(g, 2, 163, 193, 63);
		textFont.drawText(g, GloftPSID.getText(528), cycleB, 102, 3, 0);
		fontSet[10].paintFrame(g, 14, cycleB, rowY[2], 0, 0, 0);
		textFont.drawText(g, GloftPSID.getText(210), cycleC, 174, 3, 0);
		fontSet[10].paintFrame(g, 14, cycleC, rowY[4], 0, 0, 0);
		drawItemRows(g, mode, 1);
		drawItemRows(g, mode, 3);
		drawItemRows(g, mode, 5);
	}
}
