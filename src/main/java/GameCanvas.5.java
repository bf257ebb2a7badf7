import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	static byte[][] typeTables;

	static byte[] rawData;

	static byte[] slotStates = new byte[43];

	static int[] intTable;

	static long timestamp;

	static int counter = 0;

	static int[] options = {1, 0, 0};

	static final int[] keyOrder = {7, 16, 20, 19, 27, 4, 24, 22, 5, 6, 15, 13, 17, 25, 26, 18, 12, 14};

	static int[] table;

	static int[] usedFlags = new int[128];

	static Animation[] animations;

	static Sprite[] sprites;

	static Sprite[][] spriteSets;

	static Actor[] actors;

	static Sprite[] uiSprites;

	static int state;

	static int nextState;

	static int cameraTarget = -1;

	static int frameTimer = 0;

	static String statusText;

	static int selectedSlot = 0;

	static int headerSize;

	static int halfHeaderSize;

	static int cellStep;

	static int arrowSize;

	private Sprite boxSprite;

	private int cellWidth;

	private int cellHeight;

	static int row1Center;

	static int row3Center;

	static int row5Center;

	static byte[] visibleCounts = new byte[6];

	static short[] rowStartX = new short[6];

	static int[] selections = new int[6];

	static int[] scrollOffsets;

	static final int[] ROW_Y = {46, 70, 120, 142, 189, 211};

	static final byte[] COLOR_ORDER = {1, 4, 8, 0, 2, 3, 5, 6, 7};

	static int customizeMode;

	static int scriptCount;

	static short[] scriptIds;

	static int currentScriptId;

	static byte[] scriptEntryCounts;

	static boolean scriptRunning;

	static int scriptStep;

	static int scriptTarget;

	static Actor scriptActor;

	static int entryCount;

	static short[] entryOffsets;

	static byte[] scriptData;

	static int[] entryStates;

	static byte[] entryTypes;

	static byte[] entryFlags;

	static int[] entryPositions;

	static int[] entryTimers;

	static int[] entryCounters;

	static Animation[] entryAnimations;

	static Actor[] entryActors;

	static int activeEntryCount;

	static int firstActiveEntry;

	static int[] scriptRegisters;

	static int[] scriptTemps;

	static int[] scriptCounts;

	static int[] scriptResults;

	static int scriptTick;

	static boolean dialogVisible;

	static String dialogText;

	static int dialogLine;

	static int dialogScroll;

	static boolean dialogDone;

	static int dialogSpeed;

	static String pendingMessage;

	static long messageExpireTime;

	static int currentVariant;

	/**
	 * Draws the colour cells of one selectable row (rows 1, 3 and 5 only;
	 * row 1 is drawn only in mode 0).
	 */
	private void drawRowCells(Graphics graphics, int mode, int row) {
		if (row != 1 && row != 3 && row != 5) {
			return;
		}
		if (mode != 0 && row == 1) {
			return;
		}
		int x = rowStartX[row];
		int y = ROW_Y[row] - (cellHeight >> 1);
		// The colour is filled 1 pixel inside the cell, then the box frame is painted over it.
		for (int cell = 0; cell < visibleCounts[row]; cell++) {
			graphics.setColor(getCellColor(cell, row));
			graphics.fillRect(x + 1, y + 1, cellWidth - 2, cellHeight - 2);
			boxSprite.paintFrame(graphics, 0, x, y, 0, 0, 0);
			x += cellStep;
		}
	}

	private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(2309532);
		graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
		graphics.setColor(6862291);
		// Two rectangles each shortened by one pixel on one axis draw the outer ring with its
		// corner pixels left out.
		graphics.drawRect(x + 1, y, width - 2, height);
		graphics.drawRect(x, y + 1, width, height - 2);
		graphics.drawRect(x + 2, y + 2, width - 2 - 2, height - 2 - 2);
		graphics.setColor(12124159);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	private static void initCustomization(Actor actor) {
		if (actor.attributes[0] == 1) {
			actor.attributes[6] = 0;
			actor.attributes[8] = 12;
			statusText = GloftPSID.getText(381);
		} else {
			actor.attributes[6] = 0;
			actor.attributes[8] = 0;
			statusText = GloftPSID.getText(366);
		}
		actor.attributes[4] = 0;
		actor.attributes[10] = 0;
		actor.attributes[12] = 0;
		actor.attributes[5] = 6;
		actor.attributes[7] = PALETTE_TABLE[0];
		if (actor.attributes[0] == 1 && actor.attributes[6] == 5 || actor.attributes[0] == 0 && (actor.attributes[6] == 18 || actor.attributes[6] == 20)) {
			actor.attributes[9] = PALETTE_TABLE[0];
		} else {
			actor.attributes[9] = PALETTE_TABLE[1];
		}
		actor.attributes[11] = PALETTE_TABLE[2];
		actor.attributes[3] = 1;
		selections[0] = actor.attributes[0];
		selections[1] = 0;
		selections[2] = actor.attributes[6];
		selections[3] = 3;
		selections[4] = actor.attributes[4];
		selections[5] = actor.attributes[5];
		// The number of whole triples in the type table. A length of 9 gives 3.
		scrollOffsets[2] = typeTables[actor.attributes[0]].length / 3;
		scrollOffsets[6] = scrollOffsets[7] = scrollOffsets[8] = 0;
		// scroll each row so that its current selection is visible
		if (selections[1] >= visibleCounts[1]) {
			scrollOffsets[6] = selections[1] - visibleCounts[1] + 1;
		}
		if (selections[3] >= visibleCounts[5]) {
			scrollOffsets[7] = selections[3] - visibleCounts[5] + 1;
		}
		if (selections[5] >= visibleCounts[5]) {
			scrollOffsets[8] = selections[5] - visibleCounts[5] + 1;
		}
		if (selections[5] >= visibleCounts[5]) {
			scrollOffsets[8] = selections[5] - visibleCounts[5] + 1;
		}
		if (customizeMode == 0) {
			int slotStart = selectedSlot * 43;
			for (int index = 0; index < slotStates.length; index++) {
				if (index == slotStart) {
					slotStates[index] = 0;
				} else {
					slotStates[index] = -1;
				}
			}
		}
	}

	public static boolean hasDefaultStyle(Actor actor) {
		int style;
		// True for style 0, for styles 6 and 7 when attributes[0] is 1, and for styles 19 and 21
		// when attributes[0] is 0.
		if ((style = actor.attributes[6]) != 0 && (actor.attributes[0] != 1 || style != 7 && style != 6) && (actor.attributes[0] != 0 || style != 21 && style != 19)) {
			return false;
		}
		return true;
	}

	/**
	 * Must run before any row is drawn. With headerSize 30 and cell width 12, top is 45, the
	 * centre is 45 + 74 = 119 and cellStep is 14. That fits (148 - 16) / 14 = 9 cells starting at
	 * x = 119 - (9 * 14 - 2) / 2 = 57.
	 */
	private final void initLayout() {
		boxSprite = uiSprites[10];
		cellWidth = boxSprite.getFrameWidth(0);
		cellHeight = boxSprite.getFrameHeight(0);
		headerSize = boxSprite.getFrameWidth(1) + 10;
		halfHeaderSize = headerSize >> 1;
		cellStep = cellWidth + 2;
		arrowSize = boxSprite.getFrameWidth(7);
		int top;
		row1Center = (top = headerSize + 13 + 2) + (193 - top) / 2;
		int fit1 = (193 - top - 16) / cellStep;
		visibleCounts[1] = (byte) (fit1 <= 99999 ? fit1 : 99999);
		rowStartX[1] = (short) (row1Center - (visibleCounts[1] * cellStep - 2) / 2);
		row3Center = top + (193 - top) / 2;
		int fit3 = (193 - top - 16) / cellStep;
		visibleCounts[3] = (byte) (fit3 <= 99999 ? fit3 : 99999);
		rowStartX[3] = (short) (row3Center - (visibleCounts[3] * cellStep - 2) / 2);
		row5Center = top + (193 - top) / 2;
		int fit5 = (193 - top - 16) / cellStep;
		visibleCounts[5] = (byte) (fit5 <= 99999 ? fit5 : 99999);
		rowStartX[5] = (short) (row5Center - (visibleCounts[5] * cellStep - 2) / 2);
	}

	private final void drawCursor(Graphics graphics, int x, int centerY, boolean active) {
		int frame = active ? 9 : 10;
		int y = centerY - (cellHeight >> 1);
		// The shift binds looser than the minus, so this is half the size difference, centring the
		// smaller frame over the cell.
		int frameX = x + (cellWidth - boxSprite.getFrameWidth(frame) >> 1);
		int frameY = y + (cellHeight - boxSprite.getFrameHeight(frame) >> 1);
		boxSprite.paintFrame(graphics, frame, frameX, frameY, 0, 0, 0);
	}

	/**
	 * Rows 1, 3 and 5 scroll by scrollOffsets[6], [7] and [8]. Row 3 steps through PALETTE_TABLE
	 * in threes.
	 */
	private static int getCellColor(int cell, int row) {
		switch (row) {
			case 1:
				return sprites[0].palettes[COLOR_ORDER[scrollOffsets[6] + cell]][4];
			case 3:
				return spriteSets[0][2].palettes[PALETTE_TABLE[(scrollOffsets[7] + cell) * 3]][5];
			case 5:
				return spriteSets[0][5].palettes[scrollOffsets[8] + cell][3];
			default:
				return 0;
		}
	}

	private void drawCursors(Graphics graphics, int mode, int focusRow) {
		if (focusRow >= 0 && focusRow <= 5) {
			if (mode == 0) {
				// The column is counted from the first visible cell, so the selection must lie
				// within the scrolled window.
				int column1 = selections[1] - scrollOffsets[6];
				drawCursor(graphics, rowStartX[1] + cellStep * column1, ROW_Y[1], focusRow == 1);
			}
			int column3 = selections[3] - scrollOffsets[7];
			drawCursor(graphics, rowStartX[3] + cellStep * column3, ROW_Y[3], focusRow == 3);
			int column5 = selections[5] - scrollOffsets[8];
			drawCursor(graphics, rowStartX[5] + cellStep * column5, ROW_Y[5], focusRow == 5);
			return;
		}
	}

	/**
	 * Parses the script table: byte 0 is the script count, then per script a 2-byte id and a
	 * 1-byte entry count, then all entries back to back. The count is a signed byte, so more than
	 * 127 scripts gives a negative array size. Offsets are kept in a short, so data past 32767
	 * bytes wraps.
	 */
	static void loadScripts(byte[] data) {
		entryCount = 0;
		short pos = 1;
		scriptCount = data[0];
		scriptIds = new short[scriptCount];
		scriptEntryCounts = new byte[scriptCount];
		for (int script = 0; script < scriptCount; script++) {
			scriptIds[script] = readShort(data, pos);
			pos = (short) (pos + 2);
			scriptEntryCounts[script] = data[pos];
			pos = (short) (pos + 1);
			entryCount += scriptEntryCounts[script];
		}
		entryOffsets = new short[entryCount + 1];
		entryStates = new int[entryCount];
		entryTypes = new byte[entryCount];
		entryFlags = new byte[entryCount];
		entryPositions = new int[entryCount];
		entryTimers = new int[entryCount];
		entryCounters = new int[entryCount];
		entryAnimations = new Animation[entryCount];
		entryActors = new Actor[entryCount];
		scriptRegisters = new int[1];
		scriptTemps = new int[1];
		scriptCounts = new int[1];
		scriptResults = new int[1];
		scriptData = data;
		int entry = 0;
		int[] flags = usedFlags;
		int operandOffset = -1;
		boolean variantMatched = false;
		for (int script = 0; script < scriptCount; script++) {
			for (int n = 0; n < scriptEntryCounts[script]; n++) {
				entryOffsets[entry] = pos;
				byte type = data[pos];
				pos++;
				entryTypes[entry] = type;
				entryFlags[entry] = data[pos];
				pos++;
				// Type 2 entries carry a 2-byte object id that initEntry reads.
				if (type == 2) {
					pos += 2;
				}
				short commandCount = readShort(data, pos);
				pos = (short) (pos + 2);
				for (int command = 0; command < commandCount; command++) {
					pos = (short) (pos + 2);
					byte opCount = data[pos];
					pos++;
					for (int op = 0; op < opCount; op++) {
						byte opcode = data[pos];
						pos++;
						// skip each opcode's operand bytes
						switch (opcode) {
							case 11:
							case 12:
							case 21:
							case 23:
							case 24:
							case 115:
								pos += 4;
								break;
							case 13:
							case 100:
							case 102:
							case 112:
							case 114:
							case 117:
								pos += 3;
								break;
							case 22:
							case 109:
							case 110:
							case 111:
							case 116:
							case 122:
								pos += 2;
								break;
							case 101:
							case 106:
							case 118:
							case 121:
								pos++;
								break;
							case 103:
								// The offset is counted back from the end of the operand to the
								// byte holding an id. For 103, pos advances 4 and the id is read
								// at pos - 1.
								operandOffset = 1;
								pos += 4;
								break;
							case 104:
								operandOffset = 1;
								pos += 3;
								break;
							case 105:
								operandOffset = 2;
								pos += 6;
								break;
							case 107:
							case 119:
								pos += 9;
								break;
							case 108:
							case 113:
								pos += 5;
								break;
							case 120:
								pos += 7;
								break;
							// A variant opcode whose byte equals currentVariant turns on id
							// marking. After a match, a later non-matching variant opcode ends
							// parsing. With variants disabled, parsing ends at the first one.
							case 123:
								if (!World.variantsEnabled) {
									return;
								}
								if (readByte(data, pos) == currentVariant) {
									variantMatched = true;
									pos++;
									break;
								}
								if (variantMatched) {
									return;
								}
								pos++;
								break;
							default:
								break;
						}
						// mark the id referenced by the last operand as used
						if (variantMatched && operandOffset >= 0) {
							int slot;
							if ((slot = Actor.slotForId(readByte(data, pos - operandOffset))) >= 0) {
								flags[slot] = 1;
							}
							operandOffset = -1;
						}
					}
				}
				entry++;
			}
		}
		// The extra end slot lets entry i span entryOffsets[i] up to entryOffsets[i + 1].
		entryOffsets[entryCount] = pos;
	}

	private static void initEntry(int index) {
		entryStates[index] = -1;
		entryTimers[index] = 0;
		entryCounters[index] = 0;
		// Skips the type and flag bytes.
		int pos = entryOffsets[index] + 2;
		switch (entryTypes[index]) {
			case 2:
				{
					short objectId = readShort(scriptData, pos);
					pos += 2;
					int objectIndex;
					if ((objectIndex = World.findIndex(objectId, 0, World.objectCount - 1)) >= 0) {
						// Static objects are driven by their world animation and get no actor.
						if (World.isStatic(World.objectData[objectIndex][0])) {
							entryActors[index] = null;
							entryAnimations[index] = World.objectAnimations[objectIndex];
							break;
						}
						Actor actor;
						if ((actor = World.findActor(objectId)) == null) {
							entryAnimations[index] = null;
						} else {
							entryAnimations[index] = animations[actor.properties[5]];
						}
						entryActors[index] = actor;
						break;
					}
					clearEntry(index);
					entryPositions[index] = -1;
					break;
				}
			default:
				break;
		}
		// Skips the 2-byte command count, so the stored position is that of the first command.
		pos += 2;
		entryPositions[index] = pos;
	}

	private static void clearEntry(int index) {
		entryAnimations[index] = null;
		entryActors[index] = null;
	}

	/**
	 * Searches from the last script, so with duplicate ids the later one wins. An unknown id
	 * changes nothing.
	 */
	static void startScript(int scriptId) {
		for (int script = scriptCount - 1; script >= 0; script--) {
			if (scriptIds[script] == scriptId) {
				startScriptAt(script);
				currentScriptId = scriptId;
				return;
			}
		}
	}

	private static void startScriptAt(int script) {
		nextState = 16;
		dialogSpeed = 5;
		dialogDone = false;
		Animation playerAnimation;
		(playerAnimation = animations[0]).setMode(Actor.isActiveState(playerAnimation.state) ? 1 : 0);
		int first = 0;
		// Entries are stored contiguously in script order. With counts 3, 2, 4, script 2 starts at
		// entry 5.
		for (int previous = 0; previous < script; previous++) {
			first += scriptEntryCounts[previous];
		}
		firstActiveEntry = first;
		activeEntryCount = scriptEntryCounts[script];
		scriptStep = 0;
		scriptTarget = -1;
		scriptActor = null;
		scriptRunning = true;
		for (int n = 0; n < activeEntryCount; n++) {
			initEntry(firstActiveEntry + n);
		}
		scriptTick = 0;
	}

	private static void endScript() {
		for (int n = 0; n < activeEntryCount; n++) {
			clearEntry(firstActiveEntry + n);
		}
		scriptRunning = false;
		dialogText = null;
		dialogLine = 0;
		dialogScroll = 0;
		dialogVisible = false;
		dialogDone = false;
		// Read before state is reset below. triggerEvent fires only if the script had reached
		// state 16, which startScriptAt requests through nextState.
		boolean wasRunning = state == 16;
		state = 0;
		nextState = 0;
		Actor.redrawAll = true;
		frameTimer = 0;
		Actor player = actors[0];
		int[] cell = new int[2];
		World.toCell(player.position[0], player.position[1], cell);
		// -1 means the player's cell lies outside the map.
		if (World.cellContent(cell) == -1) {
			// the player stands outside the map: move it to a fixed spot
			cell[0] = 160;
			cell[1] = 97;
			// spawnCell is set only for respawnActor and then reset to -1.
			World.spawnCell = World.cellIndex(cell);
			respawnActor(player);
			World.spawnCell = -1;
		} else {
			cameraTarget = -10000;
		}
		if (pendingMessage != null) {
			// The pending message stays for 15000 on World.time's scale after the script ends.
			messageExpireTime = World.time + 15000L;
		}
		if (wasRunning) {
			triggerEvent(15, currentScriptId);
		}
		currentScriptId = -1;
		if (World.focusActorIndex >= 0) {
			actors[World.focusActorIndex].busy = false;
		}
	}
}
