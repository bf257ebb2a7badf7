import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game state is kept in static fields, so every instance and thread shares the same values that
 * handleCommand reads and changes.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	static byte[][] byteTables;
	static byte[] buffer;
	static byte[] scratch = new byte[43];
	static int[] values;
	static int frameCounter = 0;
	static int[] flags = {1, 0, 0};
	static int[] offsets;
	static byte[] data;
	static boolean paused = false;
	static long lastTickTime = 0L;
	static int tickCount;
	static boolean active;
	static int[] workBuffer = new int[128];
	static Level[] levels;
	static int selectedTabIndex;
	/**
	 * Selects the current area. handleCommand picks its quest triggers by this value.
	 */
	static int currentItem = 0;
	static int colorIndex;
	static int activeSlot = 0;
	static short inputCode = -1;
	static int difficulty = 2;
	static boolean firstMode;
	static boolean altFlag;
	static int lastLevel = -1;
	static int pendingCount;
	static final byte[] lock = new byte[1];
	static int rangeStart;
	static int rangeEnd;
	static int choice;
	static String bannerName;
	static boolean vibrationOn;
	static int exitCode;
	static int conditionFlags;
	static boolean maskEnabled;
	/**
	 * Counts progress through selections 24, 26 and 25 in case 6. Case 19 advances it, and cases 0
	 * and 15 reset it to 0.
	 */
	static byte animStep;
	/**
	 * Holds the param1 of the last case-10 event, so the next event can tell a new press from a
	 * repeat.
	 */
	static short currentlyPressedButtonCode;
	static int animDelay;
	static int animLoops;
	static int bonusPoints;
	static int animBase;
	/**
	 * Whether labels[2] is null records the choice made in case 15. Case 7 reads that null or
	 * non-null state to pick flag 4 or 8 of quest 20.
	 */
	static String[] labels;
	/**
	 * Case 8 compares this value before and after its branch to tell whether anything changed.
	 */
	static int changeCount;
	static Graphics graphics;

	// Feeds a game event into the quest triggers of the current area.
	// Returns 1 when a trigger fired, -1 when the event is rejected, 0 otherwise.
	public static int handleCommand(int param0, int param1, int param2, int param3)
	{
		// Alt mode bypasses the quest logic entirely. When quests are disabled, the event goes to
		// handleDefaultCommand at the end. Some case-12 branches also return that handler's result
		// directly.
		if (World.altMode)
		{
			return handleAltCommand(param0, param1);
		}
		if (World.questsEnabled)
		{
			// Once exitCode is 21 or more, every quest event is rejected. Case 15 calls
			// setExitCode(21) when exitCode is 20.
			if (exitCode >= 21)
			{
				return -1;
			}

			// param0 is the event kind and param1 its subject. Depending on the kind, param1 is an
			// object index, a level slot, a stat index or a plain code.
			switch (param0)
			{
				case 0:
				{
					// firstMode is only updated after the first exit. While exitCode is 0 it keeps
					// its old value.
					if (exitCode > 0)
					{
						firstMode = (difficulty == 1);
					}

					// param1 picks which quests' start flags are raised. Any unknown value is
					// rejected with -1.
					if (param1 == 4)
					{
						setQuestFlag(6, 1);
						setQuestFlag(19, 1);
					}
					else
					{
						if (param1 == 1)
						{
							setQuestFlag(0, 1);
							setQuestFlag(3, 1);
						}
						else
						{
							if (param1 == 2)
							{
								setQuestFlag(1, 1);
								setQuestFlag(13, 1);
							}
							else
							{
								if (param1 == 0)
								{
									setQuestFlag(2, 1);
									setQuestFlag(5, 1);
									setQuestFlag(14, 1);
									setQuestFlag(20, 1);
									// Switch 31 stays set until a case-11 event with param1 0
									// clears it.
									World.switches[31] = 1;
									if (exitCode == 20)
									{
										labels[0] = GloftPSID.getString(35);
										labels[1] = GloftPSID.getString(36);
										labels[3] = GloftPSID.getString(37);
									}
								}
								else
								{
									if (param1 == 3)
									{
										animStep = 0;
										setQuestFlag(4, 1);
										setQuestFlag(18, 1);
									}
									else
									{
										if (param1 == 5)
										{
											setQuestFlag(7, 1);
											setQuestFlag(10, 1);
											setQuestFlag(12, 1);
										}
										else
										{
											if (param1 == 7)
											{
												setQuestFlag(8, 1);
												setQuestFlag(11, 1);
											}
											else
											{
												if (param1 == 6)
												{
													setQuestFlag(9, 1);
												}
												else
												{
													if (param1 == 8)
													{
														setQuestFlag(15, 1);
														setQuestFlag(17, 1);
													}
													else
													{
														if (param1 == 9)
														{
															setQuestFlag(16, 1);
														}
														else
														{
															return -1;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					break;
				}
				case 9:
				{
					// In this case every branch except currentItem 4 decides at once: 1 when a
					// trigger fires, otherwise -1. Areas with no branch fall through and return 0.
					if (currentItem == 3)
					{
						if (param1 == 15)
						{
							if (checkQuestFlag(4, 4))
							{
								return 1;
							}

							// A stats[34] of 40 or more is the threshold used by every alternative
							// trigger in this case.
							if (levels[15].stats[34] >= 40 && checkQuestFlag(4, 8))
							{
								return 1;
							}

							return -1;
						}
						else
						{
							return -1;
						}
					}
					else
					{
						if (currentItem == 0)
						{
							int level = Level.indexOf(13);
							if (param1 == level)
							{
								if (checkQuestFlag(14, 256))
								{
									return 1;
								}
								if (levels[level].stats[34] >= 40 && checkQuestFlag(5, 8))
								{
									return 1;
								}
								return -1;
							}
							if (param1 == Level.indexOf(15))
							{
								if (checkQuestFlag(14, 256))
								{
									return 1;
								}
								return -1;
							}
							else
							{
								return -1;
							}

						}
						else
						{
							if (currentItem == 5)
							{
								int level = Level.indexOf(14);
								if (param1 == level)
								{
									if (levels[level].stats[34] >= 40 && checkQuestFlag(7, 1024))
									{
										return 1;
									}
									return -1;
								}

								level = Level.indexOf(9);
								if (param1 == level)
								{
									if (levels[level].stats[34] >= 40 && checkQuestFlag(7, 2048))
									{
										return 1;
									}
									return -1;
								}
								return -1;
							}
							else
							{
								if (currentItem == 6)
								{
									int level = Level.indexOf(2);
									if (param1 == level)
									{
										if (checkQuestFlag(9, 8))
										{
											return 1;
										}
										if (levels[level].stats[34] >= 40 && checkQuestFlag(9, 16))
										{
											return 1;
										}
										return -1;
									}
									return -1;
								}
								else
								{
									if (currentItem == 7)
									{
										int level = Level.indexOf(12);
										if (param1 == level)
										{
											if (checkQuestFlag(11, 8))
											{
												return 1;
											}
											if (levels[level].stats[34] >= 40 && checkQuestFlag(11, 16))
											{
												return 1;
											}
											return -1;
										}
										return -1;
									}
									if (currentItem == 9)
									{
										int level = Level.indexOf(11);
										if (param1 == level)
										{
											if (levels[level].stats[34] >= 40 && checkQuestFlag(16, 8))
											{
												return 1;
											}
											return -1;
										}
										if (param1 == Level.indexOf(9))
										{
											if (checkQuestFlag(16, 64))
											{
												return 1;
											}
											// Uses the same stat index 16 and requiredAmount(3)
											// pattern that cases 6 and 13 use with
											// requiredAmount(2).
											if (levels[0].stats[16] >= requiredAmount(3) && checkQuestFlag(16, 128))
											{
												// bonusPoints is set before returning, so it changes
												// only when this trigger fires.
												bonusPoints = -1;
												return 1;
											}
											return -1;
										}
										int firstSlot = Level.indexOf(15);
										level = Level.indexOf(12);
										if (param1 == firstSlot)
										{
											if (checkQuestFlag(16, 16))
											{
												return 1;
											}
											if (levels[firstSlot].stats[34] >= 40 && levels[level].stats[34] >= 40 && checkQuestFlag(16, 32))
											{
												return 1;
											}
											return -1;
										}
										if (param1 == level)
										{
											if (checkQuestFlag(16, 16))
											{
												return 1;
											}
											if (levels[firstSlot].stats[34] >= 40 && levels[level].stats[34] >= 40 && checkQuestFlag(16, 32))
											{
												return 1;
											}
											return -1;
										}
										return -1;
									}
									else
									{
										if (currentItem == 4)
										{
											if (param1 == 16)
											{
												setQuestFlag(19, 4);
											}
											else
											{
												if (param1 == 24 || param1 == 26)
												{
													setQuestFlag(19, 256);
												}
											}
										}
									}
								}
							}
						}
					}
					break;
				}
				case 1:
				{
					// param1 must be a valid index into World.objects in every area, because the
					// key is read before currentItem is checked.
					short key = World.objects[param1][1];
					if (currentItem == 2)
					{
						if (key == 33)
						{
							setQuestFlag(1, 8);
						}
					}
					else
					{
						if (currentItem == 8)
						{
							if (key == 44)
							{
								if (choice == 0)
								{
									setQuestFlag(17, 128);
								}
								else
								{
									setQuestFlag(17, 256);
								}
							}
						}
						else
						{
							if (currentItem == 4)
							{
							}
						}
					}
					break;
				}
				case 2:
				{
					short key = World.objects[param1][1];
					if (currentItem == 2)
					{
						if (key == 60)
						{
							setQuestFlag(13, 4);
						}
					}
					else
					{
						if (currentItem == 6)
						{
							if (key == 45)
							{
								setQuestFlag(9, 4);
							}
						}
						else
						{
							if (currentItem == 9)
							{
								if (key == 59)
								{
									setQuestFlag(16, 512);
									setQuestFlag(16, 1024);
									setQuestFlag(16, 2048);
								}
							}
							else
							{
								if (currentItem == 8)
								{
									if (key == 24)
									{
										setQuestFlag(17, 8);
										setQuestFlag(17, 32);
									}
								}
							}
						}
					}
					break;
				}
				case 5:
				{
					// An area with no branch here returns -1, not 0.
					if (currentItem == 1)
					{
						if (param1 == 1)
						{
							setQuestFlag(0, 8);
						}
						else
						{
							return -1;
						}
					}
					else
					{
						if (currentItem == 2)
						{
							if ((param1 == 2 && activeSlot == 0) || (param1 == 3 && activeSlot == 1))
							{
								setQuestFlag(1, 8);
							}
							else
							{
								if (param1 == 4)
								{
									setQuestFlag(1, 16);
								}
								else
								{
									return -1;
								}
							}
						}
						else
						{
							if (currentItem == 7)
							{
								if (param1 == 12)
								{
									setQuestFlag(11, 8);
								}
								else
								{
									return -1;
								}
							}
							else
							{
								if (currentItem == 9)
								{
									if (param1 == 9)
									{
										setQuestFlag(16, 64);
									}
									else
									{
										return -1;
									}
								}
								else
								{
									return -1;
								}
							}
						}
					}
					break;
				}
				// As in case 5, an unlisted area or an unlisted param1 returns -1.
				case 3:
				{
					if (currentItem == 1)
					{
						if (param1 == 16)
						{
							setQuestFlag(0, 128);
						}
						else
						{
							if (param1 == 15)
							{
								setQuestFlag(0, 32);
							}
							else
							{
								if (param1 == 24)
								{
									setQuestFlag(3, 16);
								}
								else
								{
									if (param1 == 25)
									{
										setQuestFlag(3, 8);
									}
									else
									{
										return -1;
									}
								}
							}
						}
					}
					else
					{
						if (currentItem == 0)
						{
							if (param1 == 17)
							{
								setQuestFlag(2, 4);
							}
							else
							{
								if (param1 == 12)
								{
									setQuestFlag(2, 16);
									setQuestFlag(5, 128);
									setQuestFlag(14, 32);
								}
								else
								{
									if (param1 == 18)
									{
										setQuestFlag(5, 4);
									}
									else
									{
										if (param1 == 29)
										{
											setQuestFlag(14, 8);
										}
										else
										{
											return -1;
										}
									}
								}
							}
						}
						else
						{
							if (currentItem == 3)
							{
								if (param1 == 21)
								{
									setQuestFlag(4, 64);
								}
								else
								{
									if (param1 == 22)
									{
									}
									else
									{
										if (param1 == 9)
										{
											setQuestFlag(18, 16);
											setQuestFlag(18, 256);
										}
										else
										{
											if (param1 == 42)
											{
												setQuestFlag(18, 32);
											}
											else
											{
												if (param1 == 41)
												{
													setQuestFlag(18, 64);
												}
												else
												{
													if (param1 == 43)
													{
														setQuestFlag(18, 128);
													}
													else
													{
														return -1;
													}
												}
											}
										}
									}
								}
							}
							else
							{
								if (currentItem == 5)
								{
									if (param1 == 37)
									{
										setQuestFlag(12, 16);
									}
									else
									{
										if (param1 == 38)
										{
											setQuestFlag(12, 32);
										}
										else
										{
											if (param1 == 39)
											{
												setQuestFlag(12, 64);
											}
											else
											{
												return -1;
											}
										}
									}
								}
								else
								{
									if (currentItem == 6)
									{
										if (param1 == 5)
										{
											setQuestFlag(9, 2048);
										}
										else
										{
											return -1;
										}
									}
									else
									{
										if (currentItem == 9)
										{
											if (param1 == 10)
											{
												setQuestFlag(16, 4096);
											}
											else
											{
												return -1;
											}
										}
										else
										{
											if (currentItem == 4)
											{
												if (param1 == 8)
												{
													setQuestFlag(19, 2048);
												}
												else
												{
													return -1;
												}
											}
											else
											{
												if (currentItem == 8)
												{
													if (param1 == 36 || param1 == 73)
													{
														setQuestFlag(17, 16);
													}
													else
													{
														if (param1 == 31)
														{
															setQuestFlag(17, 512);
														}
														else
														{
															if (param1 == 40)
															{
																setQuestFlag(17, 1024);
															}
															else
															{
																return -1;
															}
														}
													}
												}
												else
												{
													return -1;
												}
											}
										}
									}
								}
							}
						}
					}
					break;
				}
				case 6:
				{
					if (currentItem == 3)
					{
						// param3 of -1 and 1 mark the two phases of the same interaction with
						// objects 24 to 26.
						if (param2 == 3 && param3 == -1)
						{
							// Runs for every object before any trigger check, so the selection
							// happens even when no trigger fires.
							selectObject(param1);
							if (param1 == 24)
							{
								// The expected order is 24 at step 0, 26 at step 1 and 25 at step
								// 2. Object 24 can also fire through flag 512 at any step.
								if ((animStep == 0 && checkQuestFlag(4, 1024)) || checkQuestFlag(4, 512))
								{
									return 1;
								}
							}
							else
							{
								if ((param1 == 26 && animStep == 1) || (param1 == 25 && animStep == 2))
								{
									if (checkQuestFlag(4, 1024))
									{
										return 1;
									}
								}
							}
						}
						else
						{
							if (param1 >= 24 && param1 <= 26 && param2 == 3 && param3 == 1)
							{
								// The message only appears while bit 256 of conditionFlags is
								// clear and bit 8192 is set. It also moves the dialog to tab 13
								// and returns 1.
								if ((conditionFlags & 256) == 0)
								{
									if ((conditionFlags & 8192) != 0)
									{
										showMessage(GloftPSID.getText(489), 180, levels[World.selectedIndex].stats[38], false);
										World.dialogStep = 0;
										selectedTabIndex = 13;
										return 1;
									}
								}
							}
						}
					}
					else if (currentItem == 5)
					{
						if (param1 == Level.indexOf(8) && param2 == 3 && param3 == -1)
						{
							checkQuestFlag(12, 8);
							if (checkQuestFlag(12, 4))
							{
								return 1;
							}
						}
					}
					else if (currentItem == 7 && param1 == Level.indexOf(12) && param2 == 0 && param3 == 3)
					{
						// Same test as case 13 with param1 16. This is the check made when the
						// event arrives without a new stat value.
						if (levels[0].stats[16] >= requiredAmount(2))
						{
							setQuestFlag(11, 128);
						}
					}
					break;
				}
				case 7:
				{
					short key = World.objects[param1][1];
					if (currentItem == 8)
					{
						if (key == 44)
						{
							// The special event fires only when exitCode is 17, param2 is
							// non-zero, bit 128 is clear and bit 512 is set. Otherwise the normal
							// flag check follows.
							if (exitCode == 17 && param2 != 0)
							{
								if ((conditionFlags & 128) == 0 && (conditionFlags & 512) != 0)
								{
									startEvent(108);
									return 1;
								}
							}
							if (checkQuestFlag(17, 64))
							{
								return 1;
							}
						}
					}
					else if (currentItem == 0)
					{
						if (key == 18)
						{
							setQuestFlag(14, 4);
						}
						else if (key == 97 && param2 == 1 && param3 == -1)
						{
							// A null labels[2] means choice 0 was taken in case 15.
							if (labels[2] == null)
							{
								if (checkQuestFlag(20, 4))
								{
									return 1;
								}
							}
							else if (checkQuestFlag(20, 8))
							{
								return 1;
							}
						}
					}
					else if (currentItem == 7)
					{
						if (key == 51 && param2 == 1)
						{
							if (checkQuestFlag(11, 512))
							{
								return 1;
							}
						}
						else if (key == 16 && param2 == 1)
						{
							if (checkQuestFlag(11, 64))
							{
								return 1;
							}
							if (checkQuestFlag(11, 256))
							{
								return 1;
							}
						}
					}
					else if (currentItem == 3)
					{
						if (key == 44 && param2 == 0)
						{
							if (checkQuestFlag(4, 32))
							{
								return 1;
							}
						}
					}
					else if (currentItem == 4)
					{
						if (key == 25)
						{
							if (checkQuestFlag(19, 512))
							{
								return 1;
							}
						}
					}
					else if (currentItem == 5)
					{
						if (key == 82)
						{
							// Stat 25 is paired with requiredAmount(0) and stat 24 with
							// requiredAmount(1), the same pairs that case 13 checks against
							// param3. Success also sets animDelay or animLoops to -1.
							if (levels[0].stats[25] >= requiredAmount(0))
							{
								setQuestFlag(7, 16);
								animDelay = -1;
							}
							else
							{
								setQuestFlag(7, 8);
							}
						}
						else
						{
							if (key == 77)
							{
								if (levels[0].stats[24] >= requiredAmount(1))
								{
									setQuestFlag(7, 128);
									animLoops = -1;
								}
								else
								{
									setQuestFlag(7, 64);
								}
							}
						}
					}
					break;
				}
				case 8:
				{
					// This case reports success from the change count rather than from return
					// values. The result is 1 if anything in the branch raised changeCount, else
					// 0.
					int prevChanges = changeCount;
					if (currentItem == 1)
					{
						if (param1 == 1 && param2 == 2)
						{
							setQuestFlag(0, 16);
						}
					}
					else if (currentItem == 3)
					{
						if (param1 == 15 && param2 == 1)
						{
							setQuestFlag(4, 128);
						}
						else if (param1 == 22 && param2 == 0)
						{
							setQuestFlag(4, 16);
						}
					}
					else
					{
						if (currentItem == 0)
						{
							int slot = Level.indexOf(13);
							if (param1 == slot && param2 == 2 && param3 != 3)
							{
								setQuestFlag(5, 32);
							}
							else if (param1 == slot && param2 == 1)
							{
								setQuestFlag(5, 16);
							}
						}
						else if (currentItem == 6)
						{
							if (param1 == Level.indexOf(2) && param2 == 2)
							{
								if (param3 == 2)
								{
									setQuestFlag(9, 32);
								}
								else if (param3 == 1 || param3 == 0)
								{
									setQuestFlag(9, 64);
								}
							}
						}
						else if (currentItem == 9)
						{
							if (param1 == 12 && param2 == 0)
							{
								setQuestFlag(16, 4);
							}
							if (param1 == 19 && param2 == 0)
							{
								setQuestFlag(16, 256);
							}
						}
						else
						{
							if (currentItem == 4 && param1 == 16 && param2 == 3 && param3 == 3 && !checkQuestFlag(19, 32) && !checkQuestFlag(19, 64))
							{
								checkQuestFlag(19, 128);
							}
						}
					}
					if (changeCount > prevChanges)
					{
						return 1;
					}
					break;
				}
				case 10:
				{
					if (currentItem == 0)
					{
						if (param1 == 76)
						{
							setQuestFlag(2, 8);
							setQuestFlag(5, 64);
						}
					}
					else if (currentItem != 8 && currentItem != 4)
					{
						if (currentItem == 6)
						{
							// Fires only on a change to code 2. A repeated code 2 does nothing,
							// because the stored code is updated afterwards.
							if (param1 == 2 && currentlyPressedButtonCode != 2)
							{
								setQuestFlag(9, 1024);
								setQuestFlag(9, 512);
							}
						}
					}
					// Must stay after the checks above so that line 995 compares against the
					// previous event's code. It is stored in every area, including 8 and 4.
					currentlyPressedButtonCode = (short) param1;
					break;
				}
				case 20:
				{
					if (param1 == currentItem)
					{
						if (param1 == 5)
						{
							setQuestFlag(10, 4);
						}
						break;
					}
					// otherwise handled like case 11
				}
				case 11:
				{
					// Needs bit 2 of conditionFlags and flag 2 of the quest numbered by exitCode.
					if ((conditionFlags & 2) != 0)
					{
						int count = 0;
						if (checkQuestFlag(exitCode, 2))
						{
							// Gives every level still in group -2 to the current area. Slot 0 is
							// skipped, and levels must have at least 64 entries.
							for (int idx = 1; idx < 64; idx++)
							{
								if (levels[idx] != null && levels[idx].group == -2)
								{
									levels[idx].group = currentItem;
								}
							}

							// Clears every condition bit, not just bit 2, and resets inputCode to
							// -1.
							conditionFlags = 0;
							if (param1 == 0)
							{
								World.switches[31] = 0;
							}
							inputCode = -1;
						}
					}
					break;
				}
				case 12:
				{
					if (currentItem == 2)
					{
						if (param1 == 0)
						{
							setQuestFlag(1, 4);
						}
						break;
					}
					if (currentItem == 5)
					{
						if (param1 == 0)
						{
							setQuestFlag(7, 4);
						}
						else
						{
							if (param1 == 1)
							{
								setQuestFlag(7, 32);
							}
							else
							{
								if (param1 == 2)
								{
									setQuestFlag(7, 16384);
									setQuestFlag(12, 128);
								}
								else
								{
									if (param1 == 3)
									{
										setQuestFlag(7, 65536);
									}
									else
									{
										if (param1 == 9)
										{
											setQuestFlag(7, 32768);
										}
									}
								}
							}
						}
					}
					else
					{
						if (currentItem == 6)
						{
							if (param1 == 1)
							{
								setQuestFlag(9, 256);
							}
						}
						else
						{
							if (currentItem == 7)
							{
								if (param1 == 0)
								{
									setQuestFlag(11, 4);
								}
								else
								{
									if (param1 == 1)
									{
										setQuestFlag(11, 32);
									}
								}
							}
							else
							{
								if (currentItem == 0)
								{
									if (param1 == 0)
									{
										setQuestFlag(14, 512);
										setQuestFlag(14, 16);
									}
								}
								else
								{
									if (currentItem == 8)
									{
										if (param1 == 0)
										{
											setQuestFlag(17, 4);
										}
									}
									else
									{
										if (currentItem == 3)
										{
											if (param1 == 0)
											{
												setQuestFlag(18, 4);
											}
											else
											{
												if (param1 == 1)
												{
													// When the exitCode or conditionFlags conditions are
													// not met, the event goes to handleDefaultCommand
													// and its result is returned instead of 0.
													if (exitCode == 18 && (conditionFlags & 8) != 0)
													{
														setQuestFlag(18, 8);
													}
													else
													{
														if (exitCode == 4)
														{
															setQuestFlag(18, 8);
														}
														else
														{
															return handleDefaultCommand(param0, param1);
														}
													}
												}
												else
												{
													if (param1 == 2)
													{
														if (exitCode == 18 && (conditionFlags & 2048) != 0)
														{
															setQuestFlag(18, 2048);
														}
														else
														{
															return handleDefaultCommand(param0, param1);
														}
													}
													else
													{
														if (param1 == 3)
														{
															setQuestFlag(4, 256);
														}
													}
												}
											}
										}
										else
										{
											if (currentItem == 4)
											{
												if (param1 == 0)
												{
													setQuestFlag(19, 8);
												}
												else
												{
													if (param1 == 1)
													{
														setQuestFlag(19, 16);
													}
													else
													{
														if (param1 == 2)
														{
															if (exitCode == 19 && (conditionFlags & 1024) != 0)
															{
																setQuestFlag(19, 1024);
															}
															else
															{
																return handleDefaultCommand(param0, param1);
															}
														}
														else
														{
															if (param1 == 7)
															{
																if (exitCode == 19 && (conditionFlags & 8192) == 0 && (conditionFlags & 16384) != 0)
																{
																	setQuestFlag(19, 16384);
																}
																else
																{
																	return handleDefaultCommand(param0, param1);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					break;
				}
				case 13:
				{
					// param1 is a stat index of levels[0] and param3 its new value. The thresholds
					// match cases 6 and 7.
					if (currentItem == 5)
					{
						if (param1 == 25)
						{
							if (param3 >= requiredAmount(0))
							{
								checkQuestFlag(7, 256);
							}
						}
						else
						{
							if (param1 == 24)
							{
								if (param3 >= requiredAmount(1))
								{
									checkQuestFlag(7, 512);
								}
							}
						}
					}
					else
					{
						if (currentItem == 7)
						{
							if (param1 == 16)
							{
								if (param3 >= requiredAmount(2))
								{
									setQuestFlag(11, 128);
								}
							}
						}
					}
					break;
				}
				case 15:
				{
					if (currentItem == 1)
					{
						if (param1 == 20)
						{
							setQuestFlag(0, 4);
						}
						else
						{
							if (param1 == 71)
							{
								// Stores the player's choice as the vibration setting before
								// recording which branch was taken.
								vibrationOn = (choice != 0);
								if (vibrationOn)
									setQuestFlag(3, 32);
								else
									setQuestFlag(3, 64);
							}
						}
					}
					else
					{
						if (currentItem == 2)
						{
							if (param1 == 17)
							{
								setQuestFlag(1, 32);
							}
							else
							{
								if (param1 == 131)
								{
									if (choice == 0)
									{
										setQuestFlag(13, 8);
									}
									else
									{
										setQuestFlag(13, 16);
									}
								}
							}
						}
						else
						{
							if (currentItem == 0)
							{
								if (param1 == 4)
								{
									checkQuestFlag(2, 2);
								}
								else
								{
									if (param1 == 159)
									{
										setQuestFlag(2, 32);
									}
									else
									{
										if (param1 == 114)
										{
											checkQuestFlag(5, 2);
										}
										else
										{
											if (param1 == 140)
											{
												checkQuestFlag(14, 2);
											}
											else
											{
												// Only when exitCode is 20. Clears conditionFlags
												// and colorIndex after the quests are refreshed.
												if (exitCode == 20 && (param1 == 148 || param1 == 149))
												{
													setExitCode(21);
													refreshQuests();
													conditionFlags = 0;
													colorIndex = 0;
												}
												else
												{
													if (param1 == 112)
													{
														lastLevel = 11;
													}
												}
											}
										}
									}
								}
							}
							else
							{
								if (currentItem == 3)
								{
									if (param1 == 157)
									{
										setQuestFlag(4, 1024);
										animStep = 0;
									}
								}
								else
								{
									if (currentItem == 4)
									{
										if (param1 == 15)
										{
											checkQuestFlag(6, 2);
										}
										else
										{
											if (param1 == 161)
											{
												setQuestFlag(19, 2);
											}
										}
									}
									else
									{
										if (currentItem == 5)
										{
											if (param1 == 132)
											{
												setQuestFlag(7, 4096);
											}
											else
											{
												if (param1 == 133)
												{
													setQuestFlag(7, 8192);
												}
												else
												{
													if (param1 == 135 || param1 == 31)
													{
														setQuestFlag(7, 131072);
													}
													else
													{
														if (param1 == 137)
														{
															setTrackedTarget(176, 0, 0, -1);
														}
														else
														{
															if (param1 == 146)
															{
																setQuestFlag(10, 4);
															}
														}
													}
												}
											}
										}
										else
										{
											if (currentItem == 8)
											{
												if (param1 == 112)
												{
													if (choice == 0)
													{
														labels[2] = null;
													}
													else
													{
														// Any non-null value marks choice 1. Only null
														// versus non-null is tested elsewhere.
														labels[2] = "";
													}
												}
											}
											else
											{
												if (currentItem == 9)
												{
													if (param1 == 101)
													{
														labels[1] = bannerName;
													}
												}
												else
												{
													if (currentItem == 6)
													{
														if (param1 == 124)
														{
															setQuestFlag(9, 2);
														}
														else
														{
															if (param1 == 111)
															{
																placeObject(2, 4, false);
															}
															else
															{
																if (param1 == 117)
																{
																	setQuestFlag(9, 128);
																}
															}
														}
													}
													else
													{
														if (currentItem == 7)
														{
															if (param1 == 123)
															{
																setQuestFlag(11, 256);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					// Repaints for every case-15 event while maskEnabled is set, whichever branch
					// ran.
					if (maskEnabled)
					{
						World.repaintArea(graphics, 3);
					}
					break;
				}
				case 16:
				{
					setQuestFlag(3, 4);
					setQuestFlag(17, 8192);
					break;
				}
				case 17:
				{
					// A negative param1 raises one flag in each of quests 2, 5, 14, 16, 17, 18 and
					// 19. Any other value resets the quests.
					if (param1 < 0)
					{
						setQuestFlag(2, 64);
						setQuestFlag(5, 256);
						setQuestFlag(14, 64);
						setQuestFlag(16, 8192);
						setQuestFlag(17, 2048);
						setQuestFlag(18, 512);
						setQuestFlag(19, 4096);
					}
					else
					{
						resetQuests();
					}
					break;
				}
				case 18:
				{
					// Runs once per arming. animBase is cleared first, so a repeated event is
					// ignored until animBase is set to 1 again.
					if (animBase != 1)
					{
						break;
					}
					animBase = 0;
					if (choice == 1)
					{
						resetQuests();
					}
					else
					{
						// Checks one flag in each of the same quests that case 17 marks. Most of
						// these flags are raised in case 3.
						checkQuestFlag(2, 32);
						checkQuestFlag(5, 128);
						checkQuestFlag(14, 32);
						checkQuestFlag(16, 4096);
						checkQuestFlag(17, 1024);
						checkQuestFlag(18, 256);
						checkQuestFlag(19, 2048);
					}
					break;
				}
				case 19:
				{
					// Only counts while the selection is one of objects 24 to 26. Steps 1 to 3
					// each raise their own flag, and later steps raise none. As a byte, animStep
					// wraps to -128 after 127.
					if (param1 > 0 && World.selectedIndex >= 24 && World.selectedIndex <= 26)
					{
						animStep = (byte) (animStep + 1);
						if (animStep == 1)
							setQuestFlag(4, 2048);

						if (animStep == 2)
							setQuestFlag(4, 4096);

						if (animStep == 3)
							setQuestFlag(4, 8192);
					}
					break;
				}
				default:
					break;
			}

			// The event was accepted, but no trigger was reported.
			return 0;
		}

		return handleDefaultCommand(param0, param1);
	}
}
