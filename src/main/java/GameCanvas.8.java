import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static byte[][] animData;
	static byte[] buffer;
	static byte[] codeBytes = new byte[43];
	static int[] codeMap;
	static int frameCounter = 0;
	static int[] optionValues = {1, 0, 0};
	static int[] levelSpeeds;
	byte[][] rowBuffers;
	static int[] intBuffer;
	static byte[] byteBuffer;
	static boolean paused = false;
	static int screenState;
	static int tickCount;
	static boolean active;
	static boolean clipEnabled;
	static int hoverId = -1;
	static Unit[] levels;
	static AnimNode[] hudSprites;
	static int currentMenu;
	static int cursorMode;
	static int lastSubState = -1;
	static int currentItem = 0;
	static boolean firstRun = true;
	static Sprite textFont;
	static int activeSlot = 0;
	static short inputCode = -1;
	static boolean overlayOpen = false;
	static int cursorIndex;
	static int timerValue;
	static final byte[] lock = new byte[1];
	static byte[] altSaveBuffer = null;
	static boolean fBonusPending;
	static int dirtyFlags;
	static boolean bannerHidden;
	static String messageText;
	static int choice;
	static String bannerName;
	static int boxHeight;
	static long hintDeadline;
	static boolean vibrationOn;
	static final byte[] cursorOffsets;
	static String bannerText;
	static int bannerX;
	static long bannerTimeout;
	static short[] counters2;
	static boolean painted;
	static Image backBufferA;
	static Image backBufferB;
	static int iconX;
	static int iconY;
	static int iconWidth;
	static int iconHeight;
	static int exitCode;
	static int conditionFlags;
	static final int[] maskTable;
	static boolean maskEnabled;
	static short[][] frameTable;
	static short[][] animTable;
	static int animDelay;
	static int animLoops;
	static int animTarget;
	static int animLast;
	static int animPrev;
	static int animNext;
	static int animBase;
	static String[] labels;
	static int bestLevel;
	static boolean forceMenu;
	static Graphics graphics;
	static long frameTime;

	public static void drawPointer(Graphics graphics, int x, int y, int pointerType) {
		painted = true;
		// painted is set before any early return, so a later drawEdgeMarker call skips.
		if (boxHeight > 0 || (screenState != 15 && counters2[3] != currentItem && counters2[2] < 0)) {
			return;
		}

		if (!isHintVisible()) {
			return;
		}

		// Types 103 and 110 are never drawn above y 60.
		if ((pointerType == 103 || pointerType == 110) && y < 60) {
			y = 60;
		}

		// Outside screen 15 the pointer is clipped to the band from y 24 to 219.
		if (screenState == 15) {
			graphics.setClip(0, 0, 320, 240);
		} else {
			graphics.setClip(0, 24, 320, 195);
		}

		hudSprites[14].paint(graphics, x, y, pointerType);
		hudSprites[14].update();

		// Types 103 to 106 each own an x,y pair in cursorOffsets, and 110 shares the pair of 103.
		// For example, 105 uses entries 4 and 5.
		int index = ((pointerType == 110 ? 103 : pointerType) - 103) << 1;
		byte offsetX = cursorOffsets[index];
		byte offsetY = cursorOffsets[index + 1];
		if (index == 0) {
			graphics.clipRect(x - 13, y - 35, 26, 42);
		}

		hudSprites[15].paint(graphics, x + offsetX, y + offsetY, 0);
		// The second sprite advances its animation only while no message is shown.
		if (messageText == null) {
			hudSprites[15].update();
		}

		graphics.setClip(0, 0, 320, 240);
	}

	public static void drawOverlay(Graphics graphics, int x, int y) {
		if (vibrationOn || hintDeadline > frameTime) {
			hudSprites[16].paint(graphics, x, y, 0);
			hudSprites[16].update();
		}
	}

	private static void drawMarker(Graphics graphics) {
		if (counters2[2] < 0) {
			return;
		}

		int[] pos;
		// Draws only when the slot lies strictly inside x 0 to 320 and y 60 to 219. Kind 110 marks
		// the selected slot.
		if ((pos = Archive.screenPosition(counters2[2])) != null && pos[0] > 0 && pos[0] < 320 && pos[1] > 60
				&& pos[1] < 219) {
			drawPointer(graphics, pos[0] + counters2[7], pos[1] - 16 + counters2[8],
					counters2[2] == Archive.selectedSlot ? 110 : 103);
		}
	}

	// Points at the tracked target from the screen edge when it is off screen
	private static void drawEdgeMarker(Graphics graphics) {
		if (painted
				|| (counters2[0] < 0 && counters2[1] < 0 && counters2[2] < 0)
				|| (counters2[3] != currentItem && counters2[2] < 0)
				|| (counters2[0] >= 0 && counters2[0] == Archive.selectedUnit)
				|| (counters2[1] >= 0 && counters2[1] == Archive.selectedNode)
				|| (counters2[2] >= 0 && counters2[2] == Archive.selectedSlot)
				|| !isHintVisible()) {
			return;
		}

		short targetX = counters2[5];
		short targetY = counters2[6];
		int kind = 103;
		int sy;
		// Kind 104 marks a target above the view. Kinds 105 and 106 mark a target to the left or
		// right and override the vertical kind.
		if (targetY < Archive.cameraY) {
			sy = 25;
			kind = 104;
		} else if (targetY > Archive.cameraY + 195) {
			sy = 217;
		} else {
			sy = targetY - Archive.cameraY + 24;
		}

		int sx;
		if (targetX < Archive.cameraX) {
			sx = 1;
			kind = 105;
		} else if (targetX > Archive.cameraX + 320) {
			sx = 318;
			kind = 106;
		} else {
			sx = targetX - Archive.cameraX;
		}

		// Side pointers are clamped to y 40 to 203 and the others to x 15 to 305, keeping the
		// sprite inside the view.
		if (kind == 105 || kind == 106) {
			if (sy < 40) {
				sy = 40;
			} else if (sy > 203) {
				sy = 203;
			}
		} else if (sx < 15) {
			sx = 15;
		} else if (sx > 305) {
			sx = 305;
		}

		drawPointer(graphics, sx, sy, kind);
	}

	/**
	 * True only on screen 15 or in the listed menu states, and only while vibrationOn is set or
	 * hintDeadline has not passed.
	 */
	private static boolean isHintVisible() {
		if ((currentMenu != 0 || lastSubState != 0 || cursorMode != -1)
				&& (currentMenu != 16 || lastSubState != 16 || overlayOpen)
				&& screenState != 15) {
			return false;
		}

		if (!vibrationOn && hintDeadline <= frameTime) {
			return false;
		}

		return !bannerHidden && screenState != 19 && cursorMode != 16;
	}

	private static void drawBanner(Graphics graphics) {
		if (bannerText == null) {
			return;
		}

		if (currentMenu != 0 || bannerHidden) {
			resetBanner();
			return;
		}

		if (Archive.gameTime < bannerTimeout) {
			return;
		}

		// Scrolls left 4 pixels per call, starting from x 320.
		bannerX -= 4;
		if (bannerX < 320) {
			graphics.setClip(0, 0, 320, 240);
			graphics.setColor(3902177);
			graphics.fillRect(0, 36, 320, 16);
			textFont.drawString(graphics, bannerText, bannerX, 41, 20, 1);
		}

		textFont.measure(bannerText);
		// Read right after measure, so the width belongs to bannerText.
		int spriteWidth = Sprite.lastWidth;
		// Once the text has fully left the screen, the next pass waits 15000 game-time units and
		// the low three bits of dirtyFlags are set.
		if (bannerX + spriteWidth < 0) {
			bannerTimeout = Archive.gameTime + 15000L;
			bannerX = 320;
			dirtyFlags |= 7;
		}
	}

	private static void resetBanner() {
		dirtyFlags |= 7;
		bannerTimeout = Archive.gameTime + 15000L;
		bannerX = 320;
	}

	/**
	 * A negative index clears the banner; x is reset to 320 either way.
	 */
	private static void setBannerText(int index) {
		if (index < 0) {
			bannerText = null;
		} else {
			bannerText = buildBannerText(index);
			bannerTimeout = Archive.gameTime + 15000L;
		}

		bannerX = 320;
	}

	/**
	 * counters2 keeps unit, node and slot targets in 0 to 2, with at most one non-negative. Index
	 * 3 holds the marker type, 4 the flag, 5 and 6 the target position, and 7 and 8 the offset.
	 */
	private static void setTrackedTarget(int index, int dx, int dy, int flag) {
		counters2[0] = -1;
		counters2[1] = -1;
		counters2[2] = -1;
		if (index >= 0) {
			int slot = Archive.clamp(index, 0, Archive.slotCount - 1);
			short[] slotData = Archive.slots[slot];
			if (Archive.isNodeSlot(slotData[0])) {
				counters2[1] = (short) slot;
				AnimNode node = Archive.nodes[slot];
				// Node coordinates carry 8 fractional bits.
				node.x = slotData[2] << 8;
				node.y = slotData[3] << 8;
				int[] pos = node.renderToBuffer();
				// Shifting by 9 halves the sum of pos[0] and pos[2] and drops the fraction. For
				// example, 2560 and 5120 give 15.
				counters2[5] = (short) ((pos[2] + pos[0] >> 9) + dx);
				counters2[6] = (short) ((pos[1] >> 8) + dy);
			} else if (Archive.isUnitSlot(slotData[0])) {
				counters2[0] = (short) Archive.unitIndexOf(slotData[5]);
				Unit unit = levels[counters2[0]];
				int[] pos = new int[]{0, 0};
				Archive.toScreen(unit.position[0], unit.position[1], pos);
				counters2[5] = (short) (pos[0] + dx);
				counters2[6] = (short) (pos[1] - 50 + dy);
			} else {
				counters2[2] = (short) slot;
				counters2[5] = (short) (slotData[2] + 16 + dx);
				counters2[6] = (short) (slotData[3] - 8 - 16 + dy);
				if (counters2[2] >= 0) {
					inputCode = counters2[2];
				}
			}

			counters2[7] = (short) dx;
			counters2[8] = (short) dy;
			painted = true;
		}

		counters2[4] = (short) flag;
	}

	private static void setMarkerType(int type) {
		counters2[3] = (short) type;
	}

	private static void startSlide(int imageIndex, int target, int baseY) {
		target += 0;
		iconWidth = target;
		if (backBufferA == null) {
			GloftPSID.openResource("/23");
			byte[] data;
			backBufferA = Image.createImage(data = GloftPSID.readEntry(0 + imageIndex), 0, data.length);
			if (imageIndex == 0 && activeSlot == 1) {
				byte[] data2;
				backBufferB = Image.createImage(data2 = GloftPSID.readEntry(10), 0, data2.length);
			}

			GloftPSID.closeStream();
			baseY += 24;
			iconHeight = baseY;
			// Starts off screen a whole number of 24-pixel steps from target, so the slide lands
			// on it exactly. For example, target 50 starts at -118 and arrives after seven steps.
			if (target < 104) {
				iconY = -112 - (24 - (112 + target) % 24);
				iconX = 24;
			} else {
				iconY = 320 + (24 - (320 - target) % 24);
				iconX = -24;
			}
		} else {
			// With the image already loaded, only the direction and end point change. Targets
			// below 0, or at 208 and above, slide it off screen, where drawSlide releases it.
			iconX = target < iconY ? -24 : 24;
			if (target < 0) {
				iconWidth = -112;
			} else if (target >= 208) {
				iconWidth = 320;
			}

		}
	}

	private static void drawSlide() {
		if (backBufferA == null) {
			return;
		}

		// Stops on the first step that reaches or passes iconWidth. An end point outside 0 to 208
		// drops both images.
		iconY += iconX;
		if ((iconX < 0 && iconY <= iconWidth) || (iconX > 0 && iconY >= iconWidth)) {
			iconX = 0;
			if (iconY < 0 || iconY > 208) {
				backBufferA = null;
				backBufferB = null;
				return;
			}
		}

		graphics.drawImage(backBufferA, iconY, iconHeight, 20);
		if (backBufferB != null) {
			graphics.drawImage(backBufferB, iconY + 34, iconHeight + 2, 20);
		}
	}

	// Returns the text between the first and last underscore, or null if there is none
	private static String buildBannerText(int index) {
		String text;
		int indexOf = (text = GloftPSID.getString(index)).indexOf(95);
		int lastIndexOf = text.lastIndexOf(95);
		return indexOf >= 0 && lastIndexOf >= 0 && lastIndexOf > indexOf
				? "..." + text.substring(indexOf + 1, lastIndexOf).replace('\n', ' ') + "..."
				: null;
	}

	static void drawSprite(Sprite sprite, int x, int y, int frame) {
		// Frame 213 is drawn as frame 89 at y 4.
		if (frame == 213) {
			y = 4;
			frame = 89;
		}

		sprite.drawFrame(graphics, x, y, frame, 0, 0, 0);
	}

	/**
	 * Returns the stat for kind plus twice its step, capped at statLimit, and caches it until the
	 * field is reset to -1. For example, stat 60 with step 5 gives 70. Unknown kinds return -1.
	 */
	private static int getSliceLimit(int kind) {
		int result = -1;
		int step = 5;
		switch (kind) {
		case 0:
		case 1:
		case 5:
			step = 5;
			break;
		case 2:
		case 3:
			step = 2;
			break;
		case 4:
			step = 5;
		}

		int bonus = step << 1;
		switch (kind) {
		case 0:
			if (animDelay < 0) {
				animDelay = levels[0].stats[25] + bonus;
				int limit = Unit.statLimit(25, 3);
				if (animDelay > limit) {
					animDelay = limit;
				}
			}

			result = animDelay;
			break;
		case 1:
			if (animLoops < 0) {
				animLoops = levels[0].stats[24] + bonus;
				int limit = Unit.statLimit(24, 3);
				if (animLoops > limit) {
					animLoops = limit;
				}
			}

			result = animLoops;
			break;
		case 2:
			if (animTarget < 0) {
				animTarget = levels[0].stats[16] + bonus;
				int limit = Unit.statLimit(16, 3);
				if (animTarget > limit) {
					animTarget = limit;
				}
			}

			result = animTarget;
			break;
		case 3:
			if (animLast < 0) {
				animLast = levels[0].stats[16] + bonus;
				int limit = Unit.statLimit(16, 3);
				if (animLast > limit) {
					animLast = limit;
				}
			}

			result = animLast;
			break;
		case 4:
			if (animPrev < 0) {
				animPrev = levels[0].stats[28] + bonus;
				int limit = Unit.statLimit(28, 3);
				if (animPrev > limit) {
					animPrev = limit;
				}
			}

			result = animPrev;
			break;
		case 5:
			if (animNext < 0) {
				animNext = levels[0].stats[28] + bonus;
				int limit = Unit.statLimit(28, 3);
				if (animNext > limit) {
					animNext = limit;
				}
			}

			result = animNext;
		}

		return result;
	}

	static boolean isFlagClear(int flag) {
		if ((conditionFlags & flag) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Afterwards tryRunScript returns false until both tables are loaded again.
	 */
	private static void releaseScripts() {
		if (frameTable != null) {
			for (int i = 0; i < frameTable.length; i++) {
				frameTable[i] = null;
			}

			frameTable = (short[][]) null;
		}

		if (animTable != null) {
			for (int i = 0; i < animTable.length; i++) {
				animTable[i] = null;
			}

			animTable = (short[][]) null;
		}

	}

	/**
	 * exitCode goes to byte 3 and the flags to offset 19, but only when stateBytes exists.
	 */
	private static void setVariant(int value) {
		exitCode = value;
		if (Archive.stateBytes != null) {
			Archive.stateBytes[3] = (byte) exitCode;
			Archive.stateBytes[31] = 0;
			writeInt(conditionFlags, Archive.stateBytes, 19);
		}

	}

	/**
	 * Requires Archive.stateBytes to be set unless exitCode is 21. The flags are seeded from
	 * maskTable only when none are set.
	 */
	static void refreshState() {
		if (exitCode == 21) {
			return;
		}

		if (conditionFlags == 0 && exitCode >= 0) {
			conditionFlags = maskTable[exitCode];
		}

		writeInt(conditionFlags, Archive.stateBytes, 19);
	}

	private static void resetState() {
		setVariant(Archive.freshStart ? 0 : 6);
		conditionFlags = 0;
	}

	/**
	 * Runs the script for kind and the lowest bit of mask only if exitCode equals kind, that flag
	 * is set and both tables are loaded. Returns false if it does not run, if a row aborts it, or
	 * if an opcode is unknown.
	 */
	private static boolean tryRunScript(int kind, int mask) {
		if (exitCode != kind || (conditionFlags & mask) == 0 || fBonusPending || frameTable == null
				|| animTable == null) {
			return false;
		}

		boolean ok = true;
		boolean deferred = false;
		short pendingEntry = -1;
		int allowed = maskTable[kind];
		int bit = -1;
		// Count the allowed bits up to the requested one to get its script index
		for (int bitIndex = 0; bitIndex < 32; ++bitIndex) {
			int bitValue;
			if (((bitValue = 1 << bitIndex) & allowed) != 0) {
				++bit;
			}

			if ((bitValue & mask) == 0) {
				continue;
			}

			if ((bitValue & allowed) == 0) {
				bit = -1;
			}
			break;
		}

		if (bit < 0) {
			return false;
		}

		// Maps each kind 0 to 20 to its group row in frameTable.
		byte[] table = new byte[]{0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 1, 2, 1, 2, 0, 0, 1, 1, 1, 3};
		// Save data is loaded when missing or marked -1; opcode 7 sets that mark again after
		// opening a menu.
		if (altSaveBuffer == null || altSaveBuffer[5254] == -1) {
			accessSaveDataFlagged(true, false, false, true);
		}

		byte group = table[kind];
		short start = frameTable[group][bit];
		short end;
		// A script runs up to where the next one starts. The last script of a group ends at the
		// first entry of the next group, so frameTable needs that following row.
		int count = (end = bit + 1 < frameTable[group].length ? frameTable[group][bit + 1]
				: frameTable[group + 1][0]) - start;
		maskEnabled = false;
		boolean needsReset = false;

		// Each animTable row holds an opcode followed by its arguments. Setting k to count ends
		// the script early.
		for (int k = 0; k < count; ++k) {
			switch (animTable[start + k][0]) {
			case -1:
				break;
			case 0:
				Archive.stateBytes[animTable[start + k][1]] = (byte) animTable[start + k][2];
				break;
			case 1:
				setMarkerType(animTable[start + k][1]);
				break;
			case 2:
				setTrackedTarget(animTable[start + k][1], animTable[start + k][2], animTable[start + k][3],
						animTable[start + k][4]);
				break;
			case 3:
				pendingEntry = (short) animTable[start + k][1];
				if (animTable[start + k].length > 2) {
					maskEnabled = true;
				}
				break;
			case 4:
				// A row with an extra column tests the flag shifted into bits 8 and up.
				int testMask = animTable[start + k][1];
				if (animTable[start + k].length > 2) {
					testMask <<= 8;
				}

				// Any tested flag being set aborts the script and leaves its mask bit set.
				if ((conditionFlags & testMask) != 0) {
					k = count;
					ok = false;
				}
				break;
			case 5:
				// Aborts unless at least one of the given flags is set.
				if ((conditionFlags & animTable[start + k][1]) == 0) {
					k = count;
					ok = false;
				}
				break;
			case 6:
				setVariant(animTable[start + k][1]);
				needsReset = true;
				break;
			case 7:
				openMenu(animTable[start + k][1]);
				altSaveBuffer[5254] = -1;
				break;
			case 8:
				Unit.slotFlags[animTable[start + k][1]] = (byte) animTable[start + k][2];
				break;
			case 9:
				Unit.levelFlags[animTable[start + k][1]] = (byte) animTable[start + k][2];
				break;
			case 10:
				Archive.stateBytes[31] = (byte) (animTable[start + k][1] == 1 ? 1 : 0);
				break;
			case 11:
				levels[animTable[start + k][1]].startAction(animTable[start + k][2], animTable[start + k][3],
						animTable[start + k][4]);
				break;
			case 12:
				deferred = true;
				break;
			case 13:
				switch (animTable[start + k][1]) {
				case 0:
					applyScriptEffect(animTable[start + k][2], animTable[start + k][3], animTable[start + k][4] > 0);
					break;
				case 1:
					forceMenu = true;
					changeState(0, true, 0);
				}
				break;
			case 14:
				if (animTable[start + k].length == 2) {
					conditionFlags &= ~animTable[start + k][1];
				} else {
					// The char mask makes the short unsigned before it is shifted left by 8.
					conditionFlags &= ~((animTable[start + k][1] & '\uffff') << 8);
				}
				break;
			case 15:
				switch (kind) {
				case 2:
					if (mask == 2) {
						clearScreen();
						long previousTime;
						long days;
						// Moves gameTime to the start of its 1440000-unit period plus 540000, then
						// one period later if that would go backwards. For example, 2000000
						// becomes 1980000, then 3420000.
						Archive.gameTime = (days = (previousTime = Archive.gameTime) / 1440000L) * 1440000L + 540000L;
						if (Archive.gameTime < previousTime) {
							Archive.gameTime += 1440000L;
						}

						Unit unit;
						(unit = levels[0]).changeStat(22, -100);
						unit.changeStat(19, -40);
						unit.changeStat(13, 100);
						unit.changeStat(23, -100);
						Archive.stateBytes[30] = 0;
						conditionFlags = 0;
					} else if (mask == 8) {
						if ((conditionFlags & 4) == 0) {
							pendingEntry = 3;
						} else {
							pendingEntry = 65;
							deferred = true;
						}
					}
					break;
				case 4:
					if (mask == 128) {
						if (levels[0].stats[27] >= 70) {
							pendingEntry = 21;
						} else {
							pendingEntry = 163;
							deferred = true;
						}
					}
					break;
				case 7:
					if (mask == 32) {
						if ((conditionFlags & 16) == 0) {
							pendingEntry = 111;
						} else {
							pendingEntry = 125;
							deferred = true;
						}
					} else if (mask == 4096) {
						if (choice == 0) {
							pendingEntry = 133;
							conditionFlags &= ~'\u0800';
						} else {
							pendingEntry = 134;
							deferred = true;
						}
					} else if (mask == 8192) {
						labels[0] = bannerName;
						if (choice == 0) {
							pendingEntry = 135;
						} else {
							pendingEntry = 31;
						}
					}
					break;
				case 11:
					if (mask == 64) {
						pendingEntry = 121;
					} else if (mask == 256) {
						if ((conditionFlags & 64) == 0 && levels[0].stats[16] >= getSliceLimit(2)) {
							pendingEntry = 123;
							// Resetting the cache to -1 makes the next getSliceLimit call
							// recompute it.
							animTarget = -1;
						} else {
							deferred = true;
						}
					}
					break;
				case 12:
					if (mask == 4) {
						if (levels[0].stats[28] >= getSliceLimit(5)) {
							pendingEntry = 166;
							animNext = -1;
						} else {
							pendingEntry = 147;
							deferred = true;
						}
					}
					break;
				case 14:
					if (mask == 512) {
						if ((conditionFlags & 256) == 0) {
							pendingEntry = 140;
						} else {
							pendingEntry = 139;
							deferred = true;
						}
					}
					break;
				case 17:
					if (mask == 512) {
						if (levels[0].stats[28] >= getSliceLimit(4)) {
							pendingEntry = 109;
							animPrev = -1;
						} else {
							pendingEntry = 108;
							deferred = true;
						}
					}
				}
				break;
			case 16:
				short unitIndex = animTable[start + k][1];
				if (levels[unitIndex] != null) {
					levels[unitIndex].state = -2;
				}
				break;
			case 17:
				int messageId = 1216;
				if (bestLevel == 1) {
					messageId = 1217;
				} else if (bestLevel == 2) {
					messageId = 1218;
				}

				if (bestLevel < 2) {
					choice = 0;
				}

				queueMessage(GloftPSID.decodeString(messageId), 162, 0, false);
				animBase = 1;
				break;
			case 18:
				Unit.visited[animTable[start + k][1]] = 1;
				break;
			case 19:
				// An argument of 10 or more turns all ten slot flags on. Otherwise all go off and
				// only listed indices 0 to 9 are set again; other values are ignored.
				byte allOn = (byte) (animTable[start + k][1] >= 10 ? 1 : 0);

				for (int slot = 0; slot < 10; ++slot) {
					Unit.slotFlags[slot] = allOn;
				}

				if (allOn == 0) {
					for (int n = 1; n < animTable[start + k].length; ++n) {
						if (animTable[start + k][n] >= 0 && animTable[start + k][n] < 10) {
							Unit.slotFlags[animTable[start + k][n]] = 1;
						}
					}
				}
				break;
			// An unknown opcode marks the run as failed, but the remaining rows still execute.
			default:
				ok = false;
			}
		}

		// Only the last entry chosen is selected, once, after every row has run.
		if (pendingEntry >= 0) {
			selectEntry(pendingEntry);
		}

		// Failed or deferred scripts keep their mask bit, so they can run again.
		if (ok && !deferred) {
			conditionFlags &= ~mask;
			if (Archive.stateBytes != null) {
				writeInt(conditionFlags, Archive.stateBytes, 19);
			}

			// Mask 2 clears every flag in memory only; the value written above still holds the
			// other bits.
			if (mask == 2) {
				conditionFlags = 0;
			}
		}

		// Released only after the loop, since rows are read from the tables until the script ends.
		if (needsReset) {
			releaseScripts();
		}

		return ok;
	}

	public static int runScript(int kind, int mask) {
		return handleCommand(kind, mask, -1, -1);
	}

	private static int runScriptWithArg(int kind, int mask, int arg) {
		return handleCommand(kind, mask, arg, -1);
	}
}
