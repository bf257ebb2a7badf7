import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
    static byte[][] frameData;
    static byte[] buffer;
    static int tick = 0;
    static int[] optionValues = {1, 0, 0};
    static final int[] sequenceIds = {7, 16, 20, 19, 27, 4, 24, 22, 5, 6, 15, 13, 17, 25, 26, 18, 12, 14};
    static int screenState;
    static int menuIndex2;
    static boolean clipEnabled;
    static byte[] workBuffer = new byte[256];
    static AnimNode[] sprites;
    static Sprite[] spriteSet;
    static Sprite[][] spriteGrid;
    static byte[][] animData;
    static Unit[] levels;
    static Sprite background;
    static int cursorMode;
    static Sprite textFont;
    static Image backImage;
    static int levelCount = 0;
    static String[] languageTitles = {"LANGUAGE", "IDIOMA", "L\u00b2NGUA", "LANGUE"};
    static int dirtyFlags;
    static int cursorTimer;
    static boolean vibrationOn;
    static int eventIndex;
    static int nextEventIndex;
    static int dialogArg;
    static int elapsedTime;
    static AnimNode[] hudSprites2;
    static int activeLane;
    static boolean[] laneHeld;
    static boolean pendingHit;
    static boolean bonusTaken;
    static int menuCursor;
    static boolean forceMenu;
    static boolean optionVibrate;
    static boolean optionHints;
    static boolean optionSubtitles;
    static boolean optionHelp;
    static boolean newHighScore;
    static boolean hardMode;
    static int rankFrom;
    static int livesLeft;
    static int rankStep;
    static int multiplier;
    static int currentScore;
    static int maxScore;
    static int[] rankTable;
    static int holdKeyCode;
    static int lastNoteIndex;
    static int[] bestScores;
    static final int[] rankThresholds;
    static int[] laneStates;
    static short[] chartData;
    static String resultText;
    static final int[] rankColors;
    static boolean pendingRelease;
    public static String languageCode;
    public static String moreGamesStatus;
    public static boolean languageSet;
    static String[] languageOptions;
    static byte[] keyStates;
    static long frameDelta;
    static String languagePath;

    private static void renderGame(Graphics g)
    {
        // A negative keyStates[14] leaves the game, and all audio players are closed before sound
        // 3 plays.
        if(keyStates[14] < 0){
            // 127 sets the low seven dirty bits.
            dirtyFlags |= 127;
            menuIndex2 = -1;
            cursorMode = 32;
            GloftPSID.stopAll();
            GloftPSID.closePlayer(1);
            GloftPSID.closePlayer(2);
            GloftPSID.closePlayer(3);
            GloftPSID.closePlayer(4);
            GloftPSID.playOnce(3);
            return;
        }
        boolean lanesHeld = false;
        for(int t = 0; t < 5; t++)
        {
            if(laneHeld[t])
            {
                lanesHeld = true;
            }
        }

        int nextNote = 0;
        // chartData holds one note per three shorts: start time, lane 0–4, end time. This loop
        // skips to the first note starting after elapsedTime, and stops while nextNote+2 still
        // indexes a full triple.
        for(; elapsedTime >= chartData[nextNote] && nextNote < chartData.length - 4; nextNote += 3);
        if(forceMenu && eventIndex + 2 < chartData.length && !optionHelp && sprites[levels[Archive.currentLevel].spriteSlots[5]].isSequenceDone() && sprites[levels[Archive.currentLevel].spriteSlots[5]].sequence != 28 && elapsedTime > chartData[nextNote + 2])
        {
            optionHelp = true;
            sprites[levels[Archive.currentLevel].spriteSlots[5]].setSequence(28);
        } else
        if(forceMenu)
            optionHelp = false;
        // With no lane held, sprites[0] switches to sequence 28 once its current sequence ends.
        if(!lanesHeld && !forceMenu && !optionHelp && sprites[0].isSequenceDone() && sprites[0].sequence != 28)
        {
            optionHelp = true;
            sprites[0].setSequence(28);
        } else
        if(!forceMenu)
            optionHelp = false;
        if(lanesHeld)
            optionHelp = false;
        /// Result screen: score bar and final messages
        if(holdKeyCode > -1 && holdKeyCode <= 205)
        {
            // Only the first frame (holdKeyCode 0) resets sprite sequences from rankTable.
            if(holdKeyCode < 2)
            {
                for(int i = 0; i < sprites.length; i++)
                    if(sprites[i] != null)
                    {
                        sprites[i].setSequence(rankTable[i]);
                        sprites[i].advance();
                    }

                sprites[levels[Archive.currentLevel].spriteSlots[5]].setSequence(0);
                sprites[0].setSequence(0);
                sprites[0].advance();
                sprites[0].drawWithParents(g);
            }
            Unit.drawPanel(false, 108);
            AnimNode bar;
            (bar = hudSprites2[3]).setSequence(22);
            // Positions are 8.8 fixed point: 20224 is 79<<8 and 19456 is 76<<8.
            bar.y = 20224;
            bar.x = 19456;
            bar.drawWithParents(g);
            holdKeyCode += 2;
            bar.setSequence(23);
            // This is the score as a percentage of maxScore, which must be positive here; for
            // example, 460 of 500 gives 92.
            int t1 = (100 * currentScore) / maxScore;
            // Bars grow upward from y 167, one pixel per percent. Capping by holdKeyCode makes
            // them rise 2 pixels per frame until they reach their value.
            int barTop = 167 - t1;
            if(holdKeyCode <= t1)
                barTop = 167 - holdKeyCode;
            // l is the level's target percentage, drawn as a second bar.
            int l = levels[Archive.currentLevel].values[24];
            int k = barTop;
            for(int barProgress = 167; barProgress > barTop; barProgress--)
            {
                bar.setSequence(24);
                bar.y = barProgress << 8;
                bar.drawWithParents(g);
            }

            int lvlPercent = 167 - l;
            if(holdKeyCode <= l)
                lvlPercent = 167 - holdKeyCode;
            if(t1 == 0)
                lvlPercent = 167 - l;
            for(int barProgress = 167; barProgress > lvlPercent; barProgress--)
            {
                bar.setSequence(23);
                bar.y = barProgress << 8;
                bar.drawWithParents(g);
            }

            int aimFrameY;
            if(k <= lvlPercent)
            {
                hudSprites2[1].y = k - 5 << 8;
                aimFrameY = 225 - t1;
            } else
            {
                hudSprites2[1].y = lvlPercent - 5 << 8;
                aimFrameY = 225 - l;
            }
            if(hudSprites2[1].y >> 8 >= aimFrameY && t1 != 0)
            {
                hudSprites2[1].drawWithParents(g);
                hudSprites2[1].advance();
            } else
            if(t1 > l)
                sprites[0].setSequence(43);
            else
                sprites[0].setSequence(47);
            bar.setSequence(25);
            bar.y = lvlPercent - 2 << 8;
            bar.drawWithParents(g);
            bar.setSequence(26);
            bar.y = k - 2 << 8;
            bar.drawWithParents(g);
            if(l >= t1)
            {
                bar.setSequence(26);
                bar.y = k - 2 << 8;
                bar.drawWithParents(g);
            }
            // 167-k is the percentage the rising bar has reached so far.
            textFont.drawString(g, (new StringBuffer()).append("").append(167 - k).toString(), 82, 55, 17, 0);
            // A best score is stored only when it beats both the previous best and the target.
            if(bestScores[levels[Archive.currentLevel].values[41]] < t1 && t1 > l)
            {
                bestScores[levels[Archive.currentLevel].values[41]] = t1;
                newHighScore = true;
            }
            // Because holdKeyCode steps from 204 to 206, the messages below are built on exactly
            // one frame. After that, the outer condition skips this block.
            if(holdKeyCode < 205)
                return;
            if(!newHighScore)
            {
                if(t1 > l)
                {
                    resultText = GloftPSID.decodeString(1221);
                    optionVibrate = true;
                } else
                {
                    resultText = GloftPSID.decodeString(1222);
                }
                String s4 = (new StringBuffer()).append(resultText).append("\n").append(GloftPSID.decodeString(1223)).append("^").append(t1).append("^%\n").append(GloftPSID.decodeString(1224)).toString();
                if(bestScores[levels[Archive.currentLevel].values[41]] != 0)
                {
                    queueMessage((new StringBuffer()).append(s4).append("^").append(bestScores[levels[Archive.currentLevel].values[41]]).append("^%").toString(), 120, levels[Archive.currentLevel].values[38], false);
                } else
                {
                    queueMessage((new StringBuffer()).append(s4).append(GloftPSID.decodeString(1225)).toString(), 120, levels[Archive.currentLevel].values[38], false);
                }
            } else
            {
                queueMessage((new StringBuffer()).append(GloftPSID.decodeString(1221)).append("\n").append(GloftPSID.decodeString(1223)).append("^").append(t1).append("^%\n").append(GloftPSID.decodeString(1226)).append(" ").append(GloftPSID.decodeString(levels[Archive.currentLevel].values[1])).append("!").toString(), 120, levels[Archive.currentLevel].values[38], false);
                optionVibrate = true;
            }
            g.setClip(0, 0, 320, 240);
            // rankFrom is set to 1 only on a pass; otherwise it keeps its earlier value.
            if(t1 > l)
                rankFrom = 1;
            forceMenu = true;
            if(optionVibrate || resultText.equals(GloftPSID.decodeString(1221)))
            {

                Archive.addProgress(0, 24, 10, true);
                cursorMode = 7;
            } else
            {

                cursorMode = 0;
            }
            menuCursor = -1;
            runScript(19, rankFrom);
        }
        if(optionHints)
        {
            if(!drawDialog(g))
            {
                sprites[levels[Archive.currentLevel].spriteSlots[5]].advance();
                return;
            }
            optionHints = false;
            holdKeyCode = -1;
            return;
        }
        // Once the result screen has finished (holdKeyCode 206), all players are closed and audio
        // is reset.
        if(holdKeyCode >= 200)
        {
            GloftPSID.stopAll();
            GloftPSID.closePlayer(1);
            GloftPSID.closePlayer(2);
            GloftPSID.closePlayer(3);
            GloftPSID.closePlayer(4);
            resetAudio();
            return;
        }
        int k = 0;
        AnimNode barLane;
        (barLane = hudSprites2[6]).y = 23040;
        int jt1 = -1;
        int barBarColor1 = -1;
        // With forceMenu set, the chart is played back by sprite slot 5 and keys are not read. The
        // player's turn runs with it cleared.
        if(forceMenu)
        {
            jt1 = 0;
            barBarColor1 = 0;
            sprites[0].setSequence(61);
        } else
            if(eventIndex < chartData.length)
            {
                sprites[levels[Archive.currentLevel].spriteSlots[5]].setSequence(61);
                // Lanes 0–4 read keyStates 3, 5, 4, 2 and 1, in that order.
                int keys[] = new int[5];
                keys[1] = keyStates[5];
                keys[0] = keyStates[3];
                keys[2] = keyStates[4];
                keys[3] = keyStates[2];
                keys[4] = keyStates[1];
                for(; k < 5; k++)
                {
                    // laneStates holds one entry per note: 2 is waiting to be hit, 1 is hit and
                    // being held, 0 is missed, and a value above 2 is the elapsedTime at which a
                    // held note was let go.
                    int currNote = eventIndex / 3;
                    if(!optionSubtitles && laneStates[currNote] == 1 && !laneHeld[k] && k == chartData[eventIndex + 1])
                    {
                        optionSubtitles = true;
                        int malus;
                        // Releasing a held note early costs the share of its length still left,
                        // capped at 75. For a note from 1000 to 3000 let go at 2000, that is
                        // (3000-2000)*100/2000 = 50. Releasing after the end gives a negative
                        // value, which is clamped to 0.
                        if((malus = (chartData[eventIndex + 2] - elapsedTime) * 100 / (chartData[eventIndex + 2] - chartData[eventIndex])) < 0)
                            malus = 0;
                        if(malus > 75)
                            malus = 75;
                        currentScore -= malus;
                        laneStates[currNote] = elapsedTime;
                    }
                    if(keys[k] > 0 && !laneHeld[k])
                    {
                        if(!optionHelp)
                            sprites[0].setSequence(rankColors[k]);
                        activeLane = k;
                        if(laneStates[currNote] == 2)
                        {
                            pendingHit = true;
                            barLane.x = 40960;
                            jt1 = 4;
                            if(eventIndex + 1 <= chartData.length && k == chartData[eventIndex + 1])
                                for(jt1 = 0; jt1 < 4 && (chartData[eventIndex] - rankThresholds[jt1] > elapsedTime || elapsedTime > chartData[eventIndex] + rankThresholds[jt1]); jt1++);
                            // Grades 0–2 turn the note into a held note; any other grade counts as
                            // a miss.
                            if(jt1 <= 2 && jt1 >= 0 && laneStates[currNote] == 2)
                                laneStates[currNote] = 1;
                            else
                            {
                                // The first pass always matches, since the current note is known
                                // to be 2 here. It is marked missed, eventIndex moves on by one
                                // note, and the loop ends.
                                for(int note = 0; note < laneStates.length; note++)
                                {
                                    int slot = (eventIndex + (note * 3) + 3) / 3;
                                    if(note == 0)
                                    {
                                        slot--;
                                        eventIndex += 3;
                                    }
                                    if(laneStates[slot] != 2)
                                        continue;
                                    laneStates[slot] = 0;
                                    note = laneStates.length;
                                }

                            }
                        }
                    } else
                        if(keys[k] <= 0 && laneHeld[k])
                        {
                            activeLane = -1;
                            // Only notes lasting at least 454 time units grade the release, and
                            // bonusTaken limits that to once.
                            if(!bonusTaken && chartData[eventIndex + 2] - chartData[eventIndex] >= 454)
                            {
                                barBarColor1 = 4;
                                if(eventIndex + 1 <= chartData.length && k == chartData[eventIndex + 1])
                                    for(barBarColor1 = 0; barBarColor1 < 4 && (chartData[eventIndex] - rankThresholds[barBarColor1] > elapsedTime || elapsedTime > chartData[eventIndex] + rankThresholds[barBarColor1]); barBarColor1++);
                                bonusTaken = true;
                            }
                        }
                    // laneHeld keeps the previous frame's keys, so the checks above see presses
                    // and releases as edges.
                    laneHeld[k] = keys[k] > 0;
                }

            } else
            {
                activeLane = -1;
            }
        if(eventIndex < chartData.length)
            if((pendingHit && elapsedTime > chartData[eventIndex + 2]) || (!pendingHit && elapsedTime > chartData[eventIndex + 2] + 2))
            {
                int x = 0x9400;
                if(!pendingHit)
                {
                    jt1 = 4;
                    barLane.x = x;
                }
                if(!bonusTaken)
                    barBarColor1 = 4;
                pendingHit = false;
                eventIndex = eventIndex + 3;
            }
        // nextEventIndex runs 5000 time units ahead of playback.
        if(nextEventIndex < chartData.length && elapsedTime >= chartData[nextEventIndex] - 5000)
            nextEventIndex = nextEventIndex + 3;
        if(jt1 >= 0 || barBarColor1 >= 0)
        {
            if(jt1 >= 0 && !forceMenu)
            {
                barLane.sequence = -1;
                optionSubtitles = false;
                // Points per grade are 100 for 0, 92 for 1 or 2, and 0 otherwise. Playback rounds
                // (forceMenu) score nothing.
                if(jt1 == 0)
                {
                    barLane.setSequence(0);
                    rankStep = 100;
                } else
                if(jt1 != 1 && jt1 != 2)
                {
                    rankStep = 0;
                    barLane.setSequence(2);
                } else
                {
                    barLane.setSequence(1);
                    rankStep = 92;
                }
                currentScore += rankStep;
            }
        }
        hudSprites2[2].drawWithParents(g);
        for(int t = 0; t < (chartData.length / 3) * 20; t += 20)
        {
            int noteIdx;
            int noteBase = (noteIdx = t / 20) * 3;
            int noteTime = chartData[noteBase];
            int xPos = chartData[2 + noteIdx * 3];
            if(noteTime == -1)
                continue;
            AnimNode noteSprite;
            (noteSprite = hudSprites2[3]).y = 38400;
            if(forceMenu)
                drawSprite(background, levels[Archive.currentLevel].values[38], 3, 213);
            else
                drawSprite(background, Unit.colorAt(1), 3, 213);
            if(elapsedTime >= noteTime && forceMenu)
            {
                Unit lvl1 = levels[Archive.currentLevel];
                if(!optionHelp && elapsedTime <= xPos && lastNoteIndex != noteBase)
                {
                    lastNoteIndex = noteBase;
                    short lvlRank = chartData[noteBase + 1];
                    sprites[lvl1.spriteSlots[5]].setSequence(rankColors[lvlRank]);
                }
                int i = 0;
                int noteEnd = xPos;
                int noteWidth = noteEnd - noteTime;
                noteSprite.setSequence(7 + chartData[noteBase + 1]);
                int l5 = noteTime / 110;
                if(noteWidth <= 1000)
                {
                    noteSprite.setSequence(7 + chartData[noteBase + 1]);
                    // A note's x is 76 + start/110 pixels. For example, a note at 5500 is drawn at
                    // 126, stored as 126<<8.
                    noteSprite.x = 76 + l5 << 8;
                    noteSprite.drawWithParents(g);
                } else
                {
                    // Notes longer than 1000 units draw tail segments every 190 units, each
                    // shifted by i>>7 pixels.
                    for(; i < noteWidth - 1000; i += 190)
                    {
                        if(elapsedTime >= noteTime + (76 + l5 + i))
                        {
                            noteSprite.setSequence(17 + chartData[noteBase + 1]);
                            noteSprite.x = 76 + l5 + (i >> 7) << 8;
                            noteSprite.drawWithParents(g);
                        }
                        noteSprite.setSequence(7 + chartData[noteBase + 1]);
                        noteSprite.x = 76 + l5 << 8;
                        noteSprite.drawWithParents(g);
                    }

                }
                noteSprite.drawWithParents(g);
            } else
            if(elapsedTime < noteTime + rankThresholds[2] && laneStates[noteIdx] != 0)
            {
                if(!forceMenu && laneStates[noteIdx] == 2)
                {
                    noteSprite.setSequence(1);
                    noteSprite.x = 76 + noteTime / 110 << 8;
                    noteSprite.drawWithParents(g);
                }
            } else
            if(laneStates[noteIdx] == 0 || laneStates[noteIdx] == 2)
            {
                noteSprite.setSequence(2 + chartData[noteBase + 1]);
                noteSprite.x = 76 + noteTime / 110 << 8;
                noteSprite.drawWithParents(g);
            }
            if(elapsedTime >= noteTime - rankThresholds[2] && (laneStates[noteIdx] == 1 || laneStates[noteIdx] > 2))
            {
                int i = 0;
                int noteEnd = xPos;
                int noteWidth = noteEnd - noteTime;
                int l6 = noteTime / 110;
                if(noteWidth <= 1000)
                {
                    noteSprite.setSequence(12 + chartData[noteBase + 1]);
                    noteSprite.x = 76 + l6 << 8;
                    noteSprite.drawWithParents(g);
                } else
                {
                    int k4 = noteWidth - 1000;
                    // A released hold draws its tail only up to the release time.
                    if(laneStates[noteIdx] > 2 && laneStates[noteIdx] - noteTime < k4)
                        k4 = laneStates[noteIdx] - noteTime;
                    for(; i < k4; i += 190)
                    {
                        if(elapsedTime >= noteTime + (76 + l6 + i))
                        {
                            noteSprite.setSequence(17 + chartData[noteBase + 1]);
                            noteSprite.x = 76 + l6 + (i >> 7) << 8;
                            noteSprite.drawWithParents(g);
                        }
                        noteSprite.setSequence(12 + chartData[noteBase + 1]);
                        noteSprite.x = 76 + l6 << 8;
                        noteSprite.drawWithParents(g);
                    }

                }
            }
        }
        AnimNode pointSprite;
        (pointSprite = hudSprites2[3]).setSequence(forceMenu ? 28 : 29);
        pointSprite.x = 76 + elapsedTime / 111 << 8;
        pointSprite.y = 43520;
        pointSprite.drawWithParents(g);
        if(barLane.x > 0 && !forceMenu)
        {
            barLane.drawWithParents(g);
            if(barLane.isSequenceDone())
                barLane.x = 0;
            else
                barLane.advance();
        }
        // Time advances four units per unit of frameDelta; the mask leaves the value unchanged.
        elapsedTime += (int)((frameDelta & ~0L) * 4L);
        for(int t = 1; t < sprites.length; t++)
            if(sprites[t] != null)
                sprites[t].advance();

        // A round ends at 20000 time units, or 3000 units after the last note's end. Each player
        // turn adds multiplier*100 to maxScore.
        if(elapsedTime > 20000 || eventIndex >= chartData.length && eventIndex - 1 <= chartData.length && elapsedTime >= chartData[eventIndex - 1] + 3000)
        {
            if(!forceMenu)
                maxScore += multiplier * 100;
            // When playback ends, the player's turn starts with a message and a dialog.
            if(forceMenu)
            {
                forceMenu = false;
                int lvlColor = levels[Archive.currentLevel].values[38];
                queueMessage(GloftPSID.decodeString(1220), 120, lvlColor, false);
                optionHints = true;
                dialogArg++;
                showDialog(dialogArg, false, livesLeft);
                return;
            }
            // Further rounds remain while livesLeft is above 1, or above 3 in hard mode, and each
            // goes back to playback. Otherwise the save is written and holdKeyCode 0 starts the
            // result screen.
            if(!hardMode && livesLeft > 1 || hardMode && livesLeft > 3)
            {
                forceMenu = true;
                sprites[0].setSequence(27);
                livesLeft--;
                showDialog(GloftPSID.randomRange(1, 25), false, livesLeft);
                return;
            }
            GloftPSID.saveRecord(Archive.saveData);
            for(int t = 0; t < sprites.length; t++)
                if(sprites[t] != null)
                    sprites[t].setSequence(rankTable[t]);

            holdKeyCode = 0;
        }
    }

    private static void loadMoreGamesProps()
    {
        try
        {
            // getAppProperty returns null when the attribute is absent. languageCode holds the
            // more_games_url value.
            languageCode = ((MIDlet)GloftPSID.instance).getAppProperty("more_games_url");
        }
        catch (Exception _ex)
        {
            languageCode = null;
        }
        try
        {
            moreGamesStatus = ((MIDlet)GloftPSID.instance).getAppProperty("more_games_status");
        }
        catch (Exception _ex)
        {
            moreGamesStatus = null;
        }
        languageSet = true;
    }

    private static boolean isMoreGamesEnabled()
    {
        boolean result = false;
        // A failed load still sets languageSet, so the properties are read at most once.
        if (!languageSet) // if the more games properties are not loaded
        {
            loadMoreGamesProps(); // Attempt to load them.
        }
        try
        {
            // This is enabled only when both properties exist, the status is exactly "on", and
            // both are longer than one character.
            result = (languageCode != null) && (moreGamesStatus != null) && moreGamesStatus.equals("on") && (languageCode.length() > 1) && (moreGamesStatus.length() > 1);
        }
        catch (Exception _ex)
        {
            result = false;
        }
        return result;
    }

    /// Picks the language (stored or chosen from the list) and loads its resources and image;
    /// with no valid choice the language screen is shown again.
    private static void loadSelectedLevel()
    {
        int selectedIndex = 0;
        // pendingRelease marks that the previous pass ended on the language screen.
        if (pendingRelease)
        {
            accessSaveDataFull(false, false, false, false, true);
            pendingRelease = false;
        }

        /// A stored choice is reused; otherwise the player's pick from the list is taken.
        if (levelCount > 0)
            selectedIndex = levelCount - 1;
        else
            selectedIndex = ListPicker.select(languageOptions);
        // An index outside the list falls through to the language screen below.
        if (selectedIndex >= 0 && selectedIndex < languageOptions.length)
        {
            pendingRelease = false;
            switch (selectedIndex)
            {
                case 0:
                    languagePath = "/3";
                    break;

                case 1:
                    languagePath = "/4";
                    break;

                case 2:
                    languagePath = "/5";
                    break;

                case 3:
                    languagePath = "/6";
                    break;

                default:
                    languagePath = "/3";
                    break;
            }
            // levelCount stores the choice plus one, so 0 means none is stored. For example, index
            // 2 gives path "/5", levelCount 3, and image entry 2 of "/0".
            levelCount = selectedIndex + 1;
            accessSaveDataFull(true, false, false, false, true);
            menuIndex2 = 0;
            GloftPSID.loadResource("/3", 2);
            screenState = 3;
            Unit.title = GloftPSID.decodeString(0);
            cursorTimer = 35;
            menuIndex2 = 0;
            clipEnabled = true;
            String fap = "/0";
            GloftPSID.openResource(fap);
            byte[] tempBytes;
            // Each language has its own background image, read from entry levelCount-1.
            backImage = Image.createImage(tempBytes = GloftPSID.readEntry(0 + (levelCount - 1)), 0, tempBytes.length);
            GloftPSID.closeStream();
            return;
        }
        pendingRelease = true;
        screenState = 0;
        Unit.title = languageTitles[0];
        cursorTimer = 35;
        menuIndex2 = 0;
    }

    private static void returnToTitle()
    {
        Archive.active = false;
        screenState = 7;
        // The record is written before the title screen state takes effect.
        GloftPSID.saveRecord(Archive.saveData);
        vibrationOn = true;
        Archive.active = false;
    }
}
