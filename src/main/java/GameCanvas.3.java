import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main game canvas: save-data records and the popup menu drawer.
public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] byteTables;
    static byte[] byteData;
    static byte[] scratch = new byte[43];
    static int[] counters3;
    static long frameTicks;
    static int tick = 0;
    static int[] initialFlags = {1, 0, 0};
    static int[] levelSpeeds;
    static final int[] initialStates = {-1, -1, -1, -1, 61, 71, 14, 72, 73, 52, 74, 75, 76, 52, 77, 78};
    static boolean paused = false;
    static int screenState;
    static boolean active;
    static AnimNode[] sprites;
    static BitmapFont[] fonts;
    static Unit[] levels;
    static AnimNode[] hudSprites;
    static int currentItem = 0;
    static int colorIndex;
    static BitmapFont textFont;
    static String playerName;
    static int actionResult;
    static int difficulty = 2;
    static int lastLevel = -1;
    static int levelCount = 0;
    static final int[] healthColors = {4231117, 4760022, 5289184, 6080494, 6080494, 6937597, 6937597, 6937597};
    static final byte[] singleByte = new byte[1];
    static byte[] dataBuffer = null;
    static byte[] altSaveBuffer = null;
    static int choiceIndex;
    static int menuKind;
    static int[] bonusA;
    static int[] bonusB;
    static int[] angles;
    static int[] bonusD;
    static int lastTileX;
    static int lastTileY;
    static int cursorTimer;
    static boolean vibrationOn;
    static short[] counters2;
    static String[] labels;
    static boolean hasBonusA;
    static boolean bestPending;
    static int[] bestScores;
    static byte[] keyStates;
    static int lastLetter;
    static boolean actionPressed;

    /**
     * Slot one keeps a single byte, actionResult. Loading an empty store returns false and sets
     * actionResult to 0.
     */
    private static boolean accessSlotOne(boolean save, boolean fromHeader) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("Pop_Superstar").append(1).toString(), true);
            enumeration = store.enumerateRecords(null, null, false);

            // Both header and load requests read; only a save that is not from the header writes.
            if (fromHeader || !save) {
                try {
                    byte[] bytes = store.getRecord(enumeration.nextRecordId());
                    if (bytes.length < 1) {
                        return false;
                    }
                    System.arraycopy(bytes, 0, singleByte, 0, bytes.length);
                    actionResult = singleByte[0];
                    if (fromHeader) {
                        return true;
                    }
                } catch (InvalidRecordIDException e) {
                    enumeration.reset();
                    actionResult = 0;
                    return false;
                }
            } else {
                // actionResult is kept as one signed byte, so values outside -128..127 wrap.
                singleByte[0] = (byte) actionResult;
                // Only the first record is ever overwritten, so the store holds at most one
                // record.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), singleByte, 0, singleByte.length);
                } else {
                    store.addRecord(singleByte, 0, singleByte.length);
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            System.gc();
        }
        return true;
    }
    private static boolean accessSaveData(boolean save, boolean fromHeader, boolean skipBestScores) {
        return accessSaveDataFlagged(save, fromHeader, skipBestScores, false);
    }

    static boolean accessSaveDataFlagged(boolean save, boolean fromHeader, boolean skipBestScores, boolean skipActorL) {
        return accessSaveDataFull(save, fromHeader, skipBestScores, skipActorL, false);
    }

    private static boolean accessSaveDataFull(boolean save, boolean fromHeader, boolean skipBestScores,boolean skipActorL, boolean forceLang) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            if (dataBuffer == null) {
                dataBuffer = new byte[5392];
            }
            // A snapshot save (save with skipActorL) only fills altSaveBuffer and returns at 300,
            // so it leaves the store unopened and enumeration null.
            if (!save || !skipActorL) {
                store = RecordStore.openRecordStore(new StringBuffer().append("Pop_Superstar").append(0).toString(), true);
                enumeration = store.enumerateRecords(null, null, false);
            }

            // The language byte is only read or written on screen state 0 or when forced. An empty
            // record on load leaves levelCount at 1.
            if (screenState == 0 || forceLang) {
                RecordStore langStore = RecordStore.openRecordStore("Pop_Superstar_Lang", true);
                RecordEnumeration langIterator = langStore.enumerateRecords(null, null, false);
                byte[] langBytes = new byte[1];
                if (save) {
                    langBytes[0] = (byte) levelCount;
                    if (langIterator.hasNextElement()) {
                        langStore.setRecord(langIterator.nextRecordId(), langBytes, 0, langBytes.length);
                    } else {
                        langStore.addRecord(langBytes, 0, langBytes.length);
                    }
                } else {
                    langBytes = langStore.getRecord(langIterator.nextRecordId());
                    levelCount = 1;
                    if (langBytes.length > 0) {
                        levelCount = langBytes[0];
                    }
                }
                langStore.closeRecordStore();
                langIterator.destroy();
            }

            if (!fromHeader && save) {
                // A pending snapshot buffer is written as it is
                if (!skipActorL && altSaveBuffer != null && altSaveBuffer[5254] >= 0) {
                    altSaveBuffer[1] = (byte) difficulty;
                    altSaveBuffer[5255] = (byte) (vibrationOn ? 1 : 0);
                    if (enumeration.hasNextElement()) {
                        store.setRecord(enumeration.nextRecordId(), altSaveBuffer, 0, altSaveBuffer.length);
                    } else {
                        store.addRecord(altSaveBuffer, 0, altSaveBuffer.length);
                    }
                    return true;
                }

                byte[] saveBuffer;
                if (skipActorL) {
                    if (altSaveBuffer == null) {
                        altSaveBuffer = new byte[5392];
                    }
                    saveBuffer = altSaveBuffer;
                    altSaveBuffer[5254] = 1;
                } else {
                    saveBuffer = dataBuffer;
                }
                // Bytes 1 and 5255 are refreshed on every save. The rest of the layout is filled
                // only when skipBestScores is false.
                saveBuffer[1] = (byte) difficulty;
                saveBuffer[5255] = (byte) (vibrationOn ? 1 : 0);
                if (!skipBestScores) {
                    Unit actor = levels[0];
                    // The layout from 2 to 45 holds the actor stats, then ints at 46, 50, 54 and
                    // 58 and the item byte at 62.
                    for (int i = 0; i < Unit.statCount; ++i) {
                        saveBuffer[2 + i] = (byte) actor.stats[i];
                    }
                    writeInt(actor.position[0], saveBuffer, 46);
                    writeInt(actor.position[1], saveBuffer, 50);
                    writeInt(actor.stats[27], saveBuffer, 54);
                    writeInt(actor.stats[26], saveBuffer, 58);
                    saveBuffer[62] = (byte) currentItem;
                    writeLong(GameData.totalScore, saveBuffer, 63);
                    for (int i = 0; i < 32; ++i) {
                        saveBuffer[71 + i] = GameData.unlockFlags[i];
                    }
                    for (int i = 0; i < 16; ++i) {
                        saveBuffer[103 + i] = GameData.itemFlags[i];
                    }
                    for (int i = 0; i < 10; ++i) {
                        saveBuffer[119 + i] = Unit.inventoryIds[i];
                        saveBuffer[129 + i] = Unit.inventoryCounts[i];
                    }
                    for (int i = 0; i < 43; ++i) {
                        // The 43 values are stored as shorts, 86 bytes ending at 224, so each is
                        // cut to 16 bits.
                        writeShort((short) (int) Unit.baseValues[i], saveBuffer, 139 + (i << 1));
                    }
                    for (int i = 0; i < actor.traits.length; ++i) {
                        saveBuffer[225 + i] = actor.traits[i];
                    }
                    for (int i = 0; i < 64; ++i) {
                        if (i < GameData.history.length) {
                            writeLong(GameData.history[i], saveBuffer, 265 + (i << 3));
                        }
                    }
                    for (int i = 0; i < 50; ++i) {
                        saveBuffer[777 + i] = (byte) Unit.eventStates[i];
                    }
                    for (int i = 0; i < 168; ++i) {
                        saveBuffer[827 + i] = (byte) Unit.mapStates[i];
                    }
                    writeInt(Unit.progressValue, saveBuffer, 995);

                    // Text is "y;x;zone", cut at 200 characters or zero-padded to fill them.
                    String tileText = new StringBuffer().append(lastTileY).append(";").append(lastTileX).append(";").append(Unit.zone).toString();
                    for (int i = 0; i < 200; ++i) {
                        if (i < tileText.length()) {
                            saveBuffer[999 + i] = (byte) tileText.charAt(i);
                        } else {
                            saveBuffer[999 + i] = 0;
                        }
                    }
                    writeShort((short) Unit.areaId, saveBuffer, 1199);
                    for (int i = 0; i < 43; ++i) {
                        saveBuffer[1201 + i] = scratch[i];
                    }
                    for (int i = 0; i < 10; ++i) {
                        if (i < playerName.length()) {
                            saveBuffer[1244 + i] = (byte) playerName.charAt(i);
                        } else {
                            // Names over 10 characters are cut; shorter ones are padded with -127.
                            saveBuffer[1244 + i] = -127;
                        }
                    }
                    int recordIndex = 0;
                    for (int i = 1; i < 64; ++i) {
                        Unit level = levels[i];
                        int offset = 1254 + recordIndex * 80;
                        if (level != null && level.place != null) {
                            // Up to 50 level records of 80 bytes fit from 1254 up to 5254. One
                            // more returns false before anything is written, leaving the buffer
                            // partly updated.
                            if (recordIndex >= 50) {
                                return false;
                            }
                            saveBuffer[offset + 0] = (byte) i;
                            // When fewer than three links exist, the rest are stored as -1. Null
                            // links leave these three bytes as they were.
                            if (level.links != null) {
                                for (int j = 0; j < 3; ++j) {
                                    saveBuffer[offset + 1 + j] = j < level.links.length ? level.links[j] : (byte) -1;
                                }
                            }
                            for (int j = 0; j < 43; ++j) {
                                saveBuffer[offset + 4 + j] = (byte) level.stats[j];
                                if (j == 1) {
                                    // The byte math wraps, so this equals subtracting 110: a
                                    // stats[1] of 400 is stored as 34, the same as 400 - 366.
                                    saveBuffer[offset + 4 + j] -= 366;
                                }
                            }
                            for (int j = 0; j < 21; ++j) {
                                saveBuffer[offset + 47 + j] = level.attributes[j];
                            }
                            for (int j = 0; j < 2; ++j) {
                                saveBuffer[offset + 68 + j] = level.place[j];
                            }
                            writeInt(level.position[0], saveBuffer, offset + 70);
                            writeInt(level.position[1], saveBuffer, offset + 74);
                            saveBuffer[offset + 78] = (byte) level.direction;
                            // One byte records whether the level's sprite state is nonzero.
                            saveBuffer[offset + 79] = (byte) (sprites[level.attributes[5] & 255].state == 0 ? 0 : 1);
                            ++recordIndex;
                        }
                    }
                    for (int i = 0; i < 9; ++i) {
                        writeShort(counters2[0 + i], saveBuffer, 5256 + (i << 1));
                    }
                    for (int i = 0; i < 61; ++i) {
                        saveBuffer[saveBuffer.length - (i + 1)] = (byte) bestScores[i];
                    }
                    for (int i = 0; i < 1; ++i) {
                        writeInt(bonusA[i], saveBuffer, 5335 + (i * 4 + 0) * 4);
                        writeInt(bonusB[i], saveBuffer, 5335 + (i * 4 + 1) * 4);
                        writeInt(angles[i], saveBuffer, 5335 + (i * 4 + 2) * 4);
                        writeInt(bonusD[i], saveBuffer, 5335 + (i * 4 + 3) * 4);
                    }
                    for (int i = 0; i < 6; ++i) {
                        // Bits are only ORed in here, so a bit already set in the buffer stays
                        // set.
                        saveBuffer[5351] |= Unit.achievements[i] << i;
                    }
                    if (labels[2] == null) {
                        saveBuffer[5352] = 0;
                    } else {
                        saveBuffer[5352] |= 1;
                    }

                    saveBuffer[5353] = 0;
                    if (hasBonusA) {
                        saveBuffer[5353] |= 1;
                    }
                    if (bestPending) {
                        saveBuffer[5353] |= 2;
                    }

                    for (int i = 0; i < 7; ++i) {
                        writeInt(counters3[i], saveBuffer, 5356 + i * 4);
                    }
                    // Elapsed time is stored rather than a clock value, and 356 rebuilds
                    // frameTicks from it. A saved 90000 makes frameTicks now minus 90000, so play
                    // time carries over.
                    writeLong(System.currentTimeMillis() - frameTicks, saveBuffer, 5384);
                    saveBuffer[5355] = (byte) lastLevel;
                    if (skipActorL) {
                        return true;
                    }
                }

                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), dataBuffer, 0, dataBuffer.length);
                } else {
                    store.addRecord(dataBuffer, 0, dataBuffer.length);
                }
                return true;
            }

            try {
                byte[] headerData = store.getRecord(enumeration.nextRecordId());
                // A record shorter than the full 5392-byte layout is treated as no save.
                if (headerData.length < 5392) {
                    return false;
                }
                System.arraycopy(headerData, 0, dataBuffer, 0, headerData.length);
                // A header load only fills dataBuffer and changes no game state.
                if (fromHeader) {
                    return true;
                }

                for (int i = 0; i < 6; ++i) {
                    Unit.achievements[i] = (byte) ((dataBuffer[5351] & (1 << i & 255)) != 0 ? 1 : 0);
                }
                if (dataBuffer[5352] <= 0) {
                    labels[2] = null;
                } else {
                    labels[2] = "";
                }
                if ((dataBuffer[5353] & 1) != 0) {
                    hasBonusA = true;
                }
                if ((dataBuffer[5353] & 2) != 0) {
                    bestPending = true;
                }
                difficulty = dataBuffer[1];
                vibrationOn = (dataBuffer[5255] > 0);
                // With skipBestScores, only the settings bytes and flags above are restored.
                if (skipBestScores) {
                    return true;
                }

                currentItem = dataBuffer[62];
                for (int i = 0; i < 61; ++i) {
                    bestScores[i] = dataBuffer[dataBuffer.length - (i + 1)];
                }
                GameData.restored = true;
                lastLevel = dataBuffer[5355];
                if (counters3 == null) {
                    counters3 = new int[7];
                }
                for (int i = 0; i < 7; ++i) {
                    counters3[i] = readInt(dataBuffer, 5356 + (i << 2));
                }
                // levelSpeeds must hold at least 16 entries for this copy.
                System.arraycopy(initialStates, 0, levelSpeeds, 0, initialStates.length);
                paused = false;
                frameTicks = System.currentTimeMillis() - readLong(dataBuffer, 5384);
            } catch (InvalidRecordIDException e) {
                // An empty store throws here and counts as no save.
                enumeration.reset();
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            System.gc();
        }
    }

    /**
     * Every byte becomes -1. This does nothing before the buffer is first allocated.
     */
    private static void clearMainSaveBuffer() {
        if (dataBuffer != null) {
            for (int i = 0; i < dataBuffer.length; ++i) {
                dataBuffer[i] = -1;
            }
        }
    }

    // Draws a boxed menu with a title, an optional message and a list of options.
    // Some messages turn the menu into a two-choice confirmation.
    private static void drawPopupMenu(Graphics graphics, int titleId, int firstOptionId, int optionCount) {
		boolean askConfirm = false;
		int messageKind = 0;
		try {
			if (Unit.message.equals(GloftPSID.decodeString(12))) {
				messageKind = 1;
			}
			if (Unit.message.equals(GloftPSID.decodeString(513))) {
				messageKind = 2;
			}
			if (messageKind != 0) {
				askConfirm = true;
			}
			// Confirmation is dropped when isOptionAllowed() is false, whatever the message.
			if (!isOptionAllowed()) {
				askConfirm = false;
			}
		} catch (Exception e) {
		}

		// A null message throws inside the try above, which leaves askConfirm false and the menu a
		// plain list.
		String message = Unit.message == null ? null : Unit.wrapText(Unit.message, 138);
		if (askConfirm)
			message = new StringBuffer().append(message).append("?").toString();
		// Each line takes 11 px, plus one line of spacing: a 2-line message takes 33.
		int messageHeight = message == null ? 0 : (1 + countLines(message)) * 11;
		// With that message and 3 options, the box height is 30 + 33 + 48 = 111.
		int boxHeight = 30 + messageHeight + optionCount * 16;
		// The box is centred in a 195-px band starting at 24: (195 - 111) >> 1 = 42, so y = 66.
		int y = 24 + (195 - boxHeight >> 1);
		int lineY = 13 + y + messageHeight - 2;
		Unit.drawBox(graphics, 75, y, 170, boxHeight, 4231117, 0, 0);
		graphics.setColor(1585787);
		graphics.fillRect(76, y + 1, 168, 13);
		graphics.setColor(3172793);
		graphics.drawLine(91, lineY, 229, lineY);
		// This overwrites the selection every frame while it applies.
		if (!askConfirm && active && menuKind >= 0) {
			choiceIndex = menuKind;
		}

		textFont.drawString(graphics, GloftPSID.decodeString(titleId), 160, y + 2 + 6 - 3, 17, 0);

		y += 22;
		if (message != null) {
			textFont.drawText(graphics, message, 160, y, 17, 0);
		}

		int textY = y + messageHeight;
		int maxWidth = 0;
		// The highlight is placed from the current choice before the options are drawn.
		int highlightY = textY + choiceIndex * 16;
		// The highlight colour cycles through the 8 entries, changing every 4 steps of colorIndex.
		graphics.setColor(healthColors[(colorIndex >> 2) & 7]);
		graphics.fillRect(76, highlightY, 168, 16);
		textY += 4;
		for (int option = 0; option < optionCount; ++option) {
			if (askConfirm) {
				int textId;
				switch (option) {
				case 0:
					// In confirm mode the first two rows get fixed texts chosen by messageKind.
					// Any further rows repeat firstOptionId.
					textId = messageKind == 1 ? 6 : 1273;
					break;
				case 1:
					textId = messageKind == 1 ? 12 : 511;
					break;
				default:
					textId = firstOptionId;
				}

				textFont.drawText(graphics, GloftPSID.decodeString(textId), 160, textY, 17, option == 0 ? 2 : 0);
			} else {
				textFont.drawText(graphics, GloftPSID.decodeString(firstOptionId + option), 160, textY, 17, 0);
			}
			// lastWidth is read after each draw so that the cursor can sit left of the widest
			// option.
			if (BitmapFont.lastWidth > maxWidth) {
				maxWidth = BitmapFont.lastWidth;
			}
			textY += 16;
		}
		AnimNode cursor = hudSprites[17];
		cursor.setAnimation(17);
		// Sprite positions are 8.8 fixed point. A widest option of 80 px gives x = 80, which is
		// 20480.
		cursor.posX = ((120 - (maxWidth >> 1)) << 8);
		cursor.posY = ((highlightY - 3) << 8);
		cursor.paint(graphics);
		// The bottom arrow stays hidden for 35 frames after the selection moves.
		if (cursorTimer <= 0) {
			hudSprites[19].paintAt(graphics, 226, textY - 8, 0);
			hudSprites[19].advanceFrame();
		}
		else {
			--cursorTimer;
		}
		// A negative key state counts as pressed. The choice stays within 0..optionCount-1.
		if ((keyStates[1] < 0) && (choiceIndex > 0)) {
			--choiceIndex;
			cursorTimer = 35;
		} else if ((keyStates[2] < 0) && (choiceIndex < optionCount - 1)) {
			++choiceIndex;
			cursorTimer = 35;
		} else if ((actionPressed) && (6 != screenState)) {
			lastLetter = -1;
			Unit.message = null;
		}
		if (askConfirm) {
			drawSoftKeys(-21, -1);
		}
	}
}
