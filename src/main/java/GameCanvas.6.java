import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    // Steps one script track: when its wait runs out, executes the next batch of commands and
    // sets up the per-tick movement toward the following one; otherwise applies that movement.
    private static boolean updateTrack(int track) {
		short[] s;
	    // -1 marks a finished track, which counts as done for updateTracks.
	    if (spawnTimes[track] == -1) return true;

		itemPositions[track]++;
		// itemPositions is never reset here, so each batch's wait value is an absolute tick count
		// from the track's start, not a delay after the previous batch.
		short waitTicks = readShort2(commandBytes, spawnTimes[track]);
		if (itemPositions[track] == waitTicks) {
			// A batch is laid out as a 2-byte tick, a 1-byte command count, then each command code
			// with its own arguments.
			int pos = spawnTimes[track] + 2;
			int count = commandBytes[pos++] & 0xFF;
			int[] screenPos = {0, 0};
			for (int cmdIndex = 0; cmdIndex < count; ++cmdIndex) {
				int cmd;
				switch (cmd = commandBytes[pos++] & 0xFF) {
					case 11:
					case 12: {
						int first = readShort2(commandBytes, pos);
						pos += 2;
						int second = readShort2(commandBytes, pos);
						pos += 2;
						// A negative first value refers to a stored point with id -first, and that
						// point's coordinates replace both values.
						if (first < 0) {
							int index = Archive.findPointIndex(-first);
							s = Archive.points[index];
							first = s[2];
							second = s[3];
						} else if (cmd == 12) {
							// Command 12 gives a center point. Subtracting half the 320-wide,
							// 195-high play area (195 / 2 = 97) gives the top-left corner.
							first -= 160;
							second -= 97;
						}
						Archive.viewX = first;
						Archive.viewY = second;
						cooldown = first;
						cursorY = second;
						pendingIndex = -1;
						if (cursorMode == 1) {
							cursorMode = -1;
							continue;
						}
						continue;
					}
					case 13: {
						byte arg1 = readByte(commandBytes, pos++);
						pendingIndex = actorTracks[activeStart + arg1].state[13];
						pos += 2;
						continue;
					}
					case 21: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						short second = readShort2(commandBytes, pos);
						pos += 2;
						if (actorTracks[track] == null && gameSounds[track] == null) continue;
						// Sprite coordinates are kept with 8 fractional bits, so a tile value of 5
						// is stored as 1280.
						gameSounds[track].x = first << 8;
						gameSounds[track].y = second << 8;
						if (actorTracks[track] != null) {
							Archive.tileToWorld(first, second, screenPos);
							actorTracks[track].setPosition(screenPos[0], screenPos[1]);
							continue;
						}
						int idx;
						for (idx = 0; idx < Archive.activeSprites.length && Archive.activeSprites[idx] != gameSounds[track]; ++idx) {
						}
						if (idx >= Archive.activeSprites.length) continue;
						// The sprite's slot index, position and sequence are recorded at
						// frameIndex only when the sprite is found in activeSprites.
						bonusA[frameIndex] = idx;
						bonusB[frameIndex] = gameSounds[track].x;
						angles[frameIndex] = gameSounds[track].y;
						bonusD[frameIndex] = gameSounds[track].sequence;
						continue;
					}
					case 22: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						if (actorTracks[track] == null && gameSounds[track] == null) continue;
						gameSounds[track].sequence = -1;
						gameSounds[track].setSequence(first);
						if (actorTracks[track] != null) {
							// Only sequences 48 through 52 on an actor trigger sound 14.
							if (first >= 48 && first <= 52) {
								GloftPSID.playOnce(14);
							}
							actorTracks[track].moving = true;
							continue;
						}
						bonusD[frameIndex] = gameSounds[track].sequence;
						if ((gameSounds[track].animation.sequenceKinds[first] & 0xFF) != 1) continue;
						Archive.eventValue = -10000;
						continue;
					}
					case 23: {
						int flagBits = readInt2(commandBytes, pos);
						pos += 4;
						if (actorTracks[track] == null && gameSounds[track] == null) continue;
						gameSounds[track].flags |= flagBits;
						continue;
					}
					case 24: {
						int flagBits = readInt2(commandBytes, pos);
						pos += 4;
						if (actorTracks[track] == null && gameSounds[track] == null) continue;
						gameSounds[track].flags &= ~flagBits;
						continue;
					}
					case 100: {
						byte arg1;
						// cameraX selects the wait mode read by tickPause: 1 waits for the action
						// key and 2 waits for any of the listed keys. A positive second value is a
						// tick timeout, and 0 or less means no timeout.
						cameraX = arg1 = readByte(commandBytes, pos++);
						short first = readShort2(commandBytes, pos);
						pos += 2;
						lastEntry = first > 0 ? (int)first : -1;
						continue;
					}
					case 101: {
						byte arg1 = readByte(commandBytes, pos++);
						if (actorTracks[activeStart + arg1] == null) continue;
						currentLevel = actorTracks[activeStart + arg1];
						continue;
					}
					case 102: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						byte arg1 = readByte(commandBytes, pos++);
						showMessage(GloftPSID.getString(first));
						// Only a flag of 0 sets bannerHidden to false. While it is true, tickPause
						// holds all tracks.
						if (arg1 != 0) continue;
						bannerHidden = false;
						continue;
					}
					case 103: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						byte arg1 = readByte(commandBytes, pos++);
						int arg = Unit.resolvePortrait(readByte(commandBytes, pos++));
						// Flag 0 maps to row 162, flag 2 to row 102, and anything else to row 120.
						queueMessage(GloftPSID.getString(first), arg1 == 0 ? 162 : (arg1 == 2 ? 102 : 120), arg, false);
						continue;
					}
					case 104: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						int arg = Unit.resolvePortrait(readByte(commandBytes, pos++));
						queueDialog(GloftPSID.getString(first), arg);
						continue;
					}
					case 105: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						String text = GloftPSID.getString(first);
						short second = readShort2(commandBytes, pos);
						pos += 2;
						if (second >= 0) {
							text = new StringBuffer().append(text).append("\n")
								.append(GloftPSID.getString(second)).toString();
						}
						secondTextId = second;
						firstTextId = first;
						Unit.showDialog(text,
								Unit.resolvePortrait(readByte(commandBytes, pos++)),
								readByte(commandBytes, pos++) > 0);
						continue;
					}
					case 106: {
						byte arg1;
						setFlashActive((arg1 = readByte(commandBytes, pos++)) > 0);
						continue;
					}
					case 107: {
						Unit levelZero = levels[0];
						if (Archive.savedStats == null) {
							// Each stat takes two entries, and both start as the current value.
							Archive.savedStats = new int[levelZero.stats.length << 1];
						}
						for (int idx = 0; idx < Archive.cachedItems.length; ++idx) {
							Archive.cachedItems[idx] = null;
						}
						for (int idx = 0; idx < levelZero.stats.length; ++idx) {
							Archive.savedStats[idx << 1] = levelZero.stats[idx];
							Archive.savedStats[(idx << 1) + 1] = levelZero.stats[idx];
						}
						// There are always three slot entries of 3 bytes each: a 1-byte id and a
						// 2-byte value. Entries with id 0 or less are still skipped over.
						for (int idx = 0; idx < 3; ++idx) {
							byte arg1;
							if ((arg1 = readByte(commandBytes, pos)) > 0) {
								int second = readShort2(commandBytes, pos + 1);
								// Ids above 36 copy stat 34 from the found unit onto levels[0],
								// and then set the found unit's stat 34 from the value.
								if (arg1 > 36) {
									int index;
									if (arg1 == 100) {
										index = Unit.findByType(2);
									} else {
										index = Unit.findByType(12);
									}
									Unit other = levels[index];
									levels[0].stats[34] = other.stats[34];
									arg1 = 34;
									lastIndices[0] = 0;
									lastIndices[1] = 0;
									other.setStat(34, second);
								} else if (arg1 == 26) {
									second = scaleCoord(1 << second);
								} else if (arg1 == 27) {
									// A value of ±127 becomes ±1, and any other value is
									// multiplied by 5. For example, 3 becomes 15.
									if (second == 127) {
										second = 1;
									} else if (second == -127) {
										second = -1;
									} else {
										second *= 5;
									}
								}
								Archive.setSlotValue(idx, arg1, second, false);
							}
							pos += 3;
						}
						colorIndex = -1;
						cursorMode = 7;
						continue;
					}
					case 108: {
						byte arg1 = readByte(commandBytes, pos++);
						short first = readShort2(commandBytes, pos);
						pos += 2;
						short second = readShort2(commandBytes, pos);
						pos += 2;
						// The x value is scaled by 4/3 and the y value by 3/4. For example, 240
						// becomes 320 and 320 becomes 240.
						startSlide(arg1, first * 320 / 240,
								second * 240 / 320);
						continue;
					}
					case 109: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						String text;
						// Text that does not begin with '$' gets a "!" prefix.
						if ((text = GloftPSID.getString(first)).charAt(0) != '$') {
							text = new StringBuffer().append("!").append(text).toString();
						}
						Unit.showBriefing(text);
						Unit.briefingActive = true;
						cursorMode = 19;
						colorIndex = 0;
						continue;
					}
					case 110: {
						byte arg1 = readByte(commandBytes, pos++);
						int arg;
						Archive.getObjectPosition(arg = Archive.findObject(174, (byte)(readByte(commandBytes, pos++) & 0xFF)), screenPos);
						Unit unit;
						if ((unit = actorTracks[activeStart + arg1]) == null) continue;
						unit.setPosition(screenPos[0], screenPos[1]);
						hitCounts[activeStart + arg1] = 0;
						ammoTable[activeStart + arg1] = 0;
						continue;
					}
					case 111: {
						byte arg1 = readByte(commandBytes, pos++);
						byte arg2 = readByte(commandBytes, pos++);
						Unit unit;
						if ((unit = actorTracks[activeStart + arg1]) == null) continue;
						unit.state[18] = (byte)(arg2 & 0xFF);
						unit.setAction(61, 0, 0);
						unit.moving = false;
						int arg;
						Archive.getObjectPosition(arg = Archive.findObject(174, (byte)(arg2 & 0xFF)), screenPos);
						Archive.moveUnitTo(unit, screenPos[0], screenPos[1], true);
						hitCounts[activeStart + arg1] = 0;
						ammoTable[activeStart + arg1] = 0;
						continue;
					}
					case 112: {
						byte arg1 = readByte(commandBytes, pos++);
						Unit unit = actorTracks[activeStart + arg1];
						short first = readShort2(commandBytes, pos);
						pos += 2;
						Unit other = Archive.findUnit(first);
						if (unit == null || other == null) continue;
						int[] otherPos = {0, 0};
						Archive.worldToScreen(unit.pos[0], unit.pos[1],
								otherPos);
						int x = otherPos[0];
						Archive.worldToScreen(other.pos[0], other.pos[1],
								otherPos);
						unit.target = Archive.approachTarget(other, Archive.cellOf(unit),
								x > otherPos[0]);
						if (unit.target != null) {
							unit.state[18] = -2;
							unit.setAction(61, 0, 0);
							unit.moving = false;
						} else {
							unit.setAction(20, 0, 0);
						}
						hitCounts[activeStart + arg1] = 0;
						ammoTable[activeStart + arg1] = 0;
						continue;
					}
					case 113: {
						byte arg1 = readByte(commandBytes, pos++);
						Unit unit = actorTracks[activeStart + arg1];
						short first = readShort2(commandBytes, pos);
						pos += 2;
						short second = readShort2(commandBytes, pos);
						pos += 2;
						if (unit == null) continue;
						if (unit.target == null) {
							unit.target = new int[2];
						}
						Archive.tileToWorld(first, second,
								unit.target);
						unit.state[18] = -2;
						unit.setAction(61, 0, 0);
						unit.moving = false;
						Archive.moveUnitTo(unit, unit.target[0], unit.target[1], true);
						hitCounts[activeStart + arg1] = 0;
						ammoTable[activeStart + arg1] = 0;
						continue;
					}
					case 114: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						Unit unit;
						if ((unit = Archive.findUnit(first)) == null) continue;
						unit.state[20] = readByte(commandBytes, pos++);
						continue;
					}
					case 115: {
						byte arg1 = readByte(commandBytes, pos++);
						Unit unit = actorTracks[activeStart + arg1];
						short first = readShort2(commandBytes, pos);
						pos += 2;
						Unit other = Archive.findUnit(first);
						byte arg2 = readByte(commandBytes, pos++);
						if (unit == null || other == null) continue;
						Archive.alignUnits(unit, other, arg2 == 0);
						continue;
					}
					case 116: {
						byte arg1 = readByte(commandBytes, pos++);
						Unit unit = actorTracks[activeStart + arg1];
						byte arg2 = readByte(commandBytes, pos++);
						if (unit == null) continue;
						int x = unit.pos[0];
						int y = unit.pos[1];
						// Direction 0 steps up, 1 steps left and 2 steps right, each by 4096
						// vertically or 8192 horizontally. Any other value steps down.
						if (arg2 == 0) {
							y -= 4096;
						} else if (arg2 == 1) {
							x -= 8192;
						} else if (arg2 == 2) {
							x += 8192;
						} else {
							y += 4096;
						}
						Archive.moveUnitTo(unit, x, y, true);
						continue;
					}
					case 117: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						Unit unit = Archive.findUnit(first);
						byte arg1 = readByte(commandBytes, pos++);
						if (unit == null) continue;
						unit.setAction(arg1, sprites[unit.state[5]].flags & 1, 0);
						unit.state[4] = -1;
						unit.state[3] = 0;
						unit.moving = false;
						continue;
					}
					case 118: {
						byte arg1;
						// readByte returns a signed value, so 0 or less, including bytes 0x80 to
						// 0xFF, stops the countdown.
						if ((arg1 = readByte(commandBytes, pos++)) <= 0) {
							Archive.counters[28] = 0;
							Unit.setCountdown(false, Unit.countdownDefault);
							continue;
						}
						Unit.setCountdown(true, arg1);
						continue;
					}
					case 119: {
						byte arg1 = readByte(commandBytes, pos++);
						short first = readShort2(commandBytes, pos);
						pos += 2;
						short second = readShort2(commandBytes, pos);
						pos += 2;
						short third = readShort2(commandBytes, pos);
						pos += 2;
						short fourth = readShort2(commandBytes, pos);
						pos += 2;
						switch (arg1) {
							case 1: {
								startFade(-1);
								continue;
							}
							case 2: {
								startFade(1);
								continue;
							}
							case 3:
							case 4: {
								// The two y values are offset by 24, the top of the play area.
								// Code 3 runs the transition with direction -1 and code 4 with
								// direction 1.
								startTransition(0 + first, 24 + second, 0 + third, 24 + fourth,
										arg1 != 3 ? 1 : -1);
								continue;
							}
							case 5: {
								int color;
								startFlash(
										color = (first & 0xFF) << 16 | (second & 0xFF) << 8
												| third & 0xFF,
										fourth);
								continue;
							}
							case 6: {
								clearScreen = false;
								continue;
							}
						}
						continue;
					}
					case 120: {
						short first = readShort2(commandBytes, pos);
						pos += 2;
						// The three argument bytes are read in stream order because of
						// left-to-right evaluation, and the last one is passed reduced by 1.
						setTrackedTarget(first > 0 ? (int)first : -1,
								readByte(commandBytes, pos++),
								readByte(commandBytes, pos++),
								readByte(commandBytes, pos++) - 1);
						short second = readShort2(commandBytes, pos);
						pos += 2;
						setBannerText(second);
						continue;
					}
					case 121: {
						byte arg1;
						setMarkerType(arg1 = readByte(commandBytes, pos++));
						continue;
					}
					case 122: {
						byte arg1 = readByte(commandBytes, pos++);
						byte arg2 = readByte(commandBytes, pos++);
						// A negative sound id stops all sounds instead of playing one.
						if (arg1 < 0) {
							GloftPSID.stopAll();
							continue;
						}
						GloftPSID.playSound(arg1, arg2);
						continue;
					}
					// Any code not listed here consumes no argument bytes, so an unknown code
					// leaves pos pointing at its arguments.
					case 123: {
						++pos;
					}
				}
			}
			// The per-tick deltas are cleared before the look-ahead so that nothing keeps gliding
			// when no motion is set up.
			hitCounts[track] = 0;
			ammoTable[track] = 0;
			// enemyData[track + 1] is the first byte past this track's commands, so reaching it
			// ends the track.
			if (pos >= enemyData[track + 1]) {
				spawnTimes[track] = -1;
				if (actorTracks[track] != null) {
					actorTracks[track].moving = false;
				}
			} else {
				spawnTimes[track] = pos;
				int elapsed = itemPositions[track];
				short nextTick = readShort2(commandBytes, pos);
				switch (projectileData[track]) {
					case 1: {
						// No camera glide is set up while command 13 has left a pendingIndex,
						// unless this batch ran at tick 0 with no commands.
						if (pendingIndex >= 0 && (elapsed != 0 || count != 0))
							break;
						// pos + 3 is the first command code of the next batch, and pos + 4 and pos
						// + 6 are its first two 16-bit arguments. A glide is only set up when that
						// next batch opens with command 11 or 12 (camera) or 21 (position).
						if (commandBytes[pos + 3] != 11 && commandBytes[pos + 3] != 12
								|| readShort2(commandBytes, pos + 6) < 0) {
							hitCounts[track] = 0;
							ammoTable[track] = 0;
							break;
						}
						short third;
						int startX;
						int startY;
						if ((third = readShort2(commandBytes, pos + 4)) < 0) {
							int index = Archive.findPointIndex(-third);
							s = Archive.points[index];
							startX = s[2] << 8;
							startY = s[3] << 8;
						} else {
							startX = third << 8;
							startY = readShort2(commandBytes, pos + 6) << 8;
						}
						// nextTick and elapsed are both absolute ticks, so this is the number of
						// steps until the next batch. For example, ticks 40 and 10 spread the
						// distance over 30 steps.
						int frames = nextTick - elapsed;
						cooldown = Archive.viewX << 8;
						cursorY = Archive.viewY << 8;
						if (commandBytes[pos + 3] == 11) {
							hitCounts[track] = (startX - cooldown) / frames;
							ammoTable[track] = (startY - cursorY) / frames;
							break;
						}
						int tmpX = startX - 160;
						startY -= 97;
						hitCounts[track] = (tmpX - cooldown) / frames;
						ammoTable[track] = (startY - cursorY) / frames;
						break;
					}
					case 2: {
						if (actorTracks[track] == null && gameSounds[track] == null) break;
						if (commandBytes[pos + 3] != 21) break;
						short third = readShort2(commandBytes, pos + 4);
						short fourth = readShort2(commandBytes, pos + 6);
						if (actorTracks[track] == null) {
							hitCounts[track] = ((third << 8) - gameSounds[track].x)
									/ (nextTick - elapsed);
							ammoTable[track] = ((fourth << 8) - gameSounds[track].y)
									/ (nextTick - elapsed);
							break;
						}
						Archive.tileToWorld(third, fourth, screenPos);
						hitCounts[track] = (screenPos[0] - actorTracks[track].pos[0])
								/ (nextTick - elapsed);
						ammoTable[track] = (screenPos[1] - actorTracks[track].pos[1])
								/ (nextTick - elapsed);
						if (hitCounts[track] == 0 && ammoTable[track] == 0) break;
						actorTracks[track].moving = true;
					}
				}
			}
		} else if ((effectData[track] & 1) != 0) {
			// Bit 0 of effectData enables per-tick gliding between batches. Mode 1 moves the
			// camera and mode 2 moves this track's actor or sprite.
			switch (projectileData[track]) {
				case 1: {
					if (hitCounts[track] == 0 && ammoTable[track] == 0) break;
					cooldown += hitCounts[track];
					cursorY += ammoTable[track];
					// The camera position is kept with 8 fractional bits in cooldown and cursorY,
					// and only the whole part is shown.
					Archive.viewX = cooldown >> 8;
					Archive.viewY = cursorY >> 8;
					break;
				}
				case 2: {
					if (actorTracks[track] == null && gameSounds[track] == null)
						break;
					gameSounds[track].x += hitCounts[track];
					gameSounds[track].y += ammoTable[track];
					if (actorTracks[track] != null) {
						int x = actorTracks[track].pos[0] + hitCounts[track];
						int y = actorTracks[track].pos[1] + ammoTable[track];
						actorTracks[track].setPosition(x, y);
					}
				}
			}
		}
		return false;
	}

    private static boolean updateTracks() {
        if (clearScreen) {
            // Only the play area below the 24-pixel top strip is cleared.
            graphics.setColor(bonusPoints);
            graphics.fillRect(0, 24, 320, 195);
        }
        boolean allDone = true;
        for (int idx = 0; idx < activeCount; ++idx) {
            // &= does not short-circuit, so every active track advances on every call even after
            // one reports that it is still running.
            allDone &= updateTrack(activeStart + idx);
        }
        return allDone;
    }

    private static void tickPause() {
        // Tracks run only when no wait mode or timeout is active. After that, bannerHidden and a
        // focused unit whose state[2] is 61 can also hold them.
        if (cameraX <= 0 && lastEntry < 0) {
            if (bannerHidden) {
                return;
            }
            if (currentLevel != null) {
                if (currentLevel.state[2] == 61) {
                    return;
                }
                currentLevel = null;
            }
            // The session ends only after every active track has finished.
            if (updateTracks()) {
                endSession();
            }
        } else {
            if (cameraX == 1 && actionPressed
                    || cameraX == 2
                    && (actionPressed || keyStates[3] > 0 || keyStates[4] > 0
                    || keyStates[1] > 0 || keyStates[2] > 0
                    || keyStates[7] > 0 || keyStates[8] > 0
                    || keyStates[9] > 0 || keyStates[10] > 0)) {
                cameraX = 0;
                lastEntry = -1;
            }
            // The post-decrement releases the wait on the call that finds 0. A timeout of 3
            // releases on the fourth call.
            if (lastEntry >= 0 && lastEntry-- == 0) {
                cameraX = 0;
            }
            return;
        }
    }

    private static byte readByte(byte[] data, int offset) {
        // The mask followed by the cast keeps the value signed, so 0xFF reads as -1.
        return (byte) (data[offset] & 0xff);
    }

    // Little-endian 16-bit value.
    private static short readShort2(byte[] data, int offset) {
        // The result is signed, which lets negative values act as point references and as "none"
        // markers.
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    // Little-endian 32-bit value.
    private static int readInt2(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
    }

    static byte[][] resources;

    static byte[] buffer;

    static byte[] scratch = new byte[43];

    static int[] offsets;

    static long startTime;

    static int frameCounter = 0;

    static int[] flags = {1, 0, 0};

    byte[][] chunks;

    static int[] codeMap;

    static byte[] codeBytes;

    static boolean enabled = false;

    static Sprite[] sprites;

    static Unit[] levels;

    static int cursorMode;

    static int[] lastIndices = {-1, -1, -1};

    static int pendingIndex = 0;

    static int colorIndex;

    static boolean clearScreen = false;

    static int bonusPoints;

    static int cameraX;

    static int lastEntry;

    static Unit currentLevel;

    static short[] enemyData;

    static byte[] commandBytes;

    static int[] itemPositions;

    static byte[] projectileData;

    static byte[] effectData;

    static int[] spawnTimes;

    static int[] hitCounts;

    static int[] ammoTable;

    static Sprite[] gameSounds;

    static Unit[] actorTracks;

    static int activeCount;

    static int activeStart;

    static int cooldown;

    static int cursorY;

    static int[] bonusA;

    static int[] bonusB;

    static int[] angles;

    static int[] bonusD;

    static int frameIndex;

    static int secondTextId;

    static int firstTextId;

    static boolean bannerHidden;

    static Graphics graphics;

    static byte[] keyStates;

    static boolean actionPressed;
}
