import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
    implements Runnable
{
    static byte byteTables[][];
    static byte buffer[];
    static int intTable[];
    static int counter = 0;
    static int settings[] = {
        1, 0, 0
    };
    static int table[];
    static long startTime = 0L;
    static int pendingState;
    static int selection;
    static boolean pending;
    static int workBuffer[] = new int[128];
    static int auxBuffer[] = new int[128];
    static byte byteBuffer[] = new byte[256];
    static AnimNode animations[];
    static Unit units[];
    static int screenState;
    static int gameState;
    static int stage = 0;
    static boolean hintsDisabled;
    static int dirtyFlags;
    static int messageDelay;
    static int actionState;
    static int progressFlags;
    static byte pendingUnlock;
    static int eventQueue[];
    static int eventQueueSize;
    static boolean levelActive;
    // Timing tolerances around a note, tightest first
    static final int hitWindows[];
    // Score change per timing grade
    static final byte hitScores[];
    // Note data: triples of (start time, lane, end time)
    static int notes[];
    static int noteIndex;
    static int visibleNoteIndex;
    static int trackIndex;
    static boolean nextNoteHit;
    static int songTime;
    static Sprite sprites[];
    static AnimNode levelAnims[];
    static int pressedLane;
    static boolean laneHeld[];
    static boolean noteHit;
    static boolean releaseHit;
    static int retryCount;
    static int levelId;
    static boolean mirrored;
    static int missState;
    static boolean sessionActive;
    static boolean routineMode;
    static boolean introDone;
    static boolean introPending;
    static boolean failed;
    static boolean perfect;
    static boolean skipped;
    static boolean secretAvailable;
    static int comboCount;
    static int lives;
    static int stepIndex;
    static int stepCount;
    static int score;
    static int bonusScore;
    static int savedFrames[];
    static int transitionState;
    static int lastStep;
    static int stepResults[];
    static short steps[];
    static Graphics screen;
    static byte keyStates[];
    static long frameTime;

    private static void queueInitialEvents()
    {
        queueEvent(2, 128);
        queueEvent(5, 512);
        queueEvent(14, 128);
        queueEvent(16, 16384);
        queueEvent(17, 4096);
        queueEvent(18, 1024);
        queueEvent(19, 8192);
    }

    private static int checkHelpTrigger(int j1, int k1)
    {
        if(j1 == 12 && !hintsDisabled)
        {
            if(stage == 0)
            {
                if(k1 == 0)
                    showHelp(160);
                else
                if(k1 == 1)
                    showHelp(161);
            } else
            if(stage == 4)
            {
                if(k1 == 6)
                    showHelp(163);
                else
                if(k1 == 2)
                    showHelp(162);
                else
                if(k1 == 0)
                    showHelp(150);
                else
                if(k1 == 1)
                    showHelp(151);
            } else
            if(stage == 3)
            {
                if(k1 == 1)
                    showHelp(158);
                else
                if(k1 == 2)
                    showHelp(159);
            }
        }
        // Always -1. Help is shown as a side effect.
        return -1;
    }

    private static void checkPendingUnlock(int j1)
    {
        // Later checks overwrite earlier ones, so a clear 0x2000 bit gives 3 whatever the other
        // bits are. This only runs while no unlock is pending.
        if(j1 != 24 && pendingUnlock == 0 && actionState == 4)
        {
            if((progressFlags & 0x800) == 0)
                pendingUnlock = 1;
            if((progressFlags & 0x1000) == 0)
                pendingUnlock = 2;
            if((progressFlags & 0x2000) == 0)
                pendingUnlock = 3;
        }
    }

    private static void queueEvent(int j1, int k1)
    {
        // Skip an exact repeat of the last queued pair
        if(eventQueueSize > 1 && eventQueue[eventQueueSize - 2] == j1 && eventQueue[eventQueueSize - 1] == k1)
            return;
        eventQueue[eventQueueSize++] = j1;
        eventQueue[eventQueueSize++] = k1;
    }

    private static void flushEvents()
    {
        // Outside screen states 0 and 21, queued events are kept for a later flush.
        if(screenState != 0 && screenState != 21)
        {
            return;
        } else
        {
            for(int j1 = 0; j1 < eventQueueSize; j1 += 2)
                processEvent(eventQueue[j1], eventQueue[j1 + 1]);

            eventQueueSize = 0;
            return;
        }
    }

    private static int handleAction(int j1, int k1)
    {
        actionState = 0;
        if(j1 == 0)
        {
            if(stage == 4)
            {
                units[0].setPosition(4864, 2048);
                Archive.setTarget(units[0], 4864, 2816, true);
                Archive.dirty = true;
                dirtyFlags |= 0x7f;
            } else
            if(stage == 3)
            {
                units[0].setPosition(3199, 2431);
                Archive.setTarget(units[0], 2816, 2560, true);
                Archive.dirty = true;
                dirtyFlags |= 0x7f;
            }
        } else
        if(j1 == 5 && k1 > 0)
        {
            pendingState = 8;
            Archive.selectedUnit = k1;
            routineMode = true;
            setupLevel(1, true, 4);
            units[k1].visible = false;
        } else
        if(j1 == 17 || j1 == 19)
        {
            pendingState = 8;
            gameState = 91;
            Archive.running = false;
        }
        return -1;
    }

    private static void startLevel(int j1, int k1, boolean flag)
    {
        GloftPSID.freeMemory();
        // k1 is 1-based. The note data is read from entry 3 + trackIndex.
        trackIndex = k1 - 1;
        mirrored = flag;
        levelId = j1;
        laneHeld[0] = false;
        laneHeld[1] = false;
        laneHeld[2] = false;
        noteIndex = 0;
        visibleNoteIndex = 0;
        songTime = 0;
        GloftPSID.openPack("/24");
        loadSprite(0, sprites, 1, true, true, -1, false, true);
        loadSprite(1, sprites, 0, true, true, -1, false, true);
        notes = GloftPSID.readIntArray(3 + trackIndex);
        GloftPSID.closePack();
        if(flag)
        {
            // Mirror the outer lanes
            for(int l1 = notes.length - 2; l1 >= 0; l1 -= 3)
                if(notes[l1] == 0)
                    notes[l1] = 2;
                else
                if(notes[l1] == 2)
                    notes[l1] = 0;

        }
        GloftPSID.loadMusic(49 + j1);
        noteHit = false;
        releaseHit = false;
        nextNoteHit = false;
        missState = -1;
        for(int i1 = 0; i1 < 8; i1++)
            levelAnims[i1] = new AnimNode(sprites[0], 0, 0, null);

        levelAnims[6] = new AnimNode(sprites[1], 0, 0, null);
        levelAnims[2].setSequence(2);
        levelAnims[2].x = 51200;
        levelAnims[2].y = 34048;
        levelAnims[4].setSequence(12);
        levelAnims[4].y = levelAnims[2].y;
        levelAnims[5].x = 0;
        levelAnims[5].y = levelAnims[2].y;
        levelAnims[0].setSequence(0);
        levelAnims[0].x = 40960;
        levelAnims[0].y = 50432;
        levelAnims[1].setSequence(1);
        levelAnims[1].x = levelAnims[0].x;
        levelAnims[1].y = levelAnims[0].y;
        levelAnims[6].x = 0;
        levelAnims[6].y = 19200;
        pressedLane = -1;
        gameState = 17;
        Unit.setEnabled(true, 108);
        animations[0].setSequence(27);
        // Play area clip. clearLevel restores the full 320x240.
        screen.setClip(0, 24, 320, 195);
        levelActive = true;
    }

    private static void updateLevel(Graphics graphics)
    {
        AnimNode animnode = levelAnims[6];
        if(keyStates[14] < 0)
        {
            clearLevel();
            dirtyFlags |= 0x7f;
            selection = -1;
            gameState = 32;
            GloftPSID.stopSound(3);
            return;
        }
        // songTime is 0 only on the first frame, so music starts once.
        if(songTime == 0)
        {
            GloftPSID.playMusic(Archive.data, 1);
            resetFire();
        }
        int j1 = -1;
        int k1 = -1;
        if(noteIndex < notes.length)
        {
            int ai1[] = {
                keyStates[3], keyStates[5], keyStates[4]
            };
            for(int l4 = 0; l4 < 3; l4++)
            {
                if(ai1[l4] > 0 && !laneHeld[l4])
                {
                    pressedLane = l4;
                    // Shift binds looser than +, so this is (200 + 23*lane) in 8.8 fixed point.
                    // Lane 2 gives 246 << 8 = 62976.
                    levelAnims[4].x = 200 + 23 * l4 << 8;
                    animnode.x = levelAnims[4].x;
                    // Only the current note and the one after it can take a press, because k5
                    // steps by 3 and stops at noteIndex + 3.
                    for(int k5 = noteIndex; k5 <= noteIndex + 3 && k5 < notes.length; k5 += 3)
                    {
                        j1 = 4;
                        // The current note accepts a press only while neither it nor the note
                        // after it has been marked hit. The following note always accepts a press
                        // on its lane.
                        if(l4 == notes[k5 + 1] && (!nextNoteHit && !noteHit || k5 != noteIndex))
                        {
                            // Picks the tightest timing grade whose window holds songTime:
                            // hitWindows[j1] is the tolerance either side of the note start. No
                            // window matching leaves j1 at 4, a miss; grades 0 to 2 count as a
                            // hit, grade 3 is scored but does not mark the note.
                            for(j1 = 0; j1 < 4 && (notes[k5] - hitWindows[j1] > songTime || songTime > notes[k5] + hitWindows[j1]); j1++);
                            if(j1 < 3)
                                if(k5 == noteIndex)
                                {
                                    noteHit = true;
                                    break;
                                } else
                                {
                                    if(!noteHit)
                                        missState = 0;
                                    nextNoteHit = true;
                                    noteHit = true;
                                }
                        }
                    }

                } else
                if(ai1[l4] <= 0 && laneHeld[l4])
                {
                    pressedLane = -1;
                    int k6;
                    // Long notes are judged again on release
                    if((k6 = nextNoteHit ? noteIndex + 3 : noteIndex) < notes.length && notes[k6 + 2] - notes[k6] >= 454)
                    {
                        k1 = 4;
                        if(l4 == notes[k6 + 1] && !releaseHit)
                        {
                            // Same grading as a press, but measured against the note's end time.
                            for(k1 = 0; k1 < 4 && (notes[k6 + 2] - hitWindows[k1] > songTime || songTime > notes[k6 + 2] + hitWindows[k1]); k1++);
                            if(k1 < 3)
                            {
                                releaseHit = true;
                                if(k1 <= 1)
                                    levelAnims[4].x = 200 + 23 * l4 << 8;
                            }
                        }
                    }
                }
                // Recorded after the checks so that a press or release acts only on the frame the
                // state changes.
                laneHeld[l4] = ai1[l4] > 0;
            }

        } else
        {
            pressedLane = -1;
        }
        // Once songTime passes start + hitWindows[2] with no hit, the note is forced to hit state
        // so that later presses are ignored, and a miss effect is flagged.
        if(noteIndex < notes.length && (missState == 0 || !noteHit && !nextNoteHit) && songTime > notes[noteIndex] + hitWindows[2])
        {
            if(!nextNoteHit)
            {
                noteHit = true;
                releaseHit = true;
            }
            missState = 1;
        }
        // The miss effect is shown only on a frame with no press and while the feedback animation
        // is idle (x of 0 or below).
        if(missState == 1 && j1 < 0 && animnode.x <= 0)
        {
            j1 = 4;
            animnode.x = 200 + 23 * notes[noteIndex + 1] << 8;
            missState = 2;
        }
        // A hit note retires after its end time. An unhit note retires after end + hitWindows[2].
        // Either way noteIndex moves on by one triple.
        if(noteIndex < notes.length && ((nextNoteHit || !nextNoteHit && noteHit) && songTime > notes[noteIndex + 2] || (nextNoteHit || !nextNoteHit && !noteHit) && songTime > notes[noteIndex + 2] + hitWindows[2]))
        {
            if(!nextNoteHit)
            {
                noteHit = false;
                releaseHit = false;
            }
            nextNoteHit = false;
            if(missState >= 0)
            {
                levelAnims[5].frame = -1;
                levelAnims[5].setSequence(13);
                levelAnims[5].x = 200 + 23 * notes[noteIndex + 1] << 8;
                missState = -1;
            }
            noteIndex += 3;
        }
        // Notes become visible 5000 time units before they start, at most one new note per frame.
        if(visibleNoteIndex < notes.length && songTime >= notes[visibleNoteIndex] - 5000)
            visibleNoteIndex += 3;
        if(j1 >= 0 || k1 >= 0)
        {
            if(j1 >= 0)
                levelAnims[1].x += hitScores[j1] << 8;
            // A release grade can only raise the gauge, never lower it.
            if(k1 >= 0 && hitScores[k1] > 0)
                levelAnims[1].x += hitScores[k1] << 8;
            // The gauge needle is clamped to pixel x 82..238 (20992..60928 in 8.8). It starts at
            // 160 (40960), which is the pass line used at the end of the song.
            if(levelAnims[1].x > 60928)
                levelAnims[1].x = 60928;
            if(levelAnims[1].x < 20992)
                levelAnims[1].x = 20992;
            // If only a release was judged, k1 is 0 or 1 at this point. Sequence 0 is the best
            // grade, 1 is grades 1 and 2, and 2 covers everything else.
            if(j1 >= 0 || k1 <= 1)
            {
                animnode.frame = -1;
                if(j1 == 0 || k1 == 0)
                    animnode.setSequence(0);
                else
                if(j1 == 1 || j1 == 2 || k1 == 1)
                    animnode.setSequence(1);
                else
                    animnode.setSequence(2);
            }
        }
        levelAnims[0].drawWithParents(graphics);
        levelAnims[1].drawWithParents(graphics);
        if(pressedLane >= 0)
        {
            levelAnims[4].drawWithParents(graphics);
            levelAnims[4].advance();
        }
        levelAnims[2].drawWithParents(graphics);
        AnimNode animnode1 = levelAnims[3];
        for(int i4 = visibleNoteIndex - 3; i4 >= noteIndex; i4 -= 3)
        {
            int l2 = notes[i4 + 1];
            // Notes fall from y 23 at 5000 ahead down to y 133 at their start. For example, 2500
            // ahead gives 133 - 2500*110/5000 = 78.
            int k3 = 133 - Math.max(0, notes[i4] - songTime) * 110 / 5000;
            int i5 = 200 + 23 * l2;
            animnode1.setSequence(3 + l2);
            animnode1.x = i5 << 8;
            animnode1.y = k3 << 8;
            animnode1.drawWithParents(graphics);
            if(notes[i4 + 2] - notes[i4] >= 454)
            {
                int i3;
                // The tail body is clipped so that it is drawn only from just below the tail end
                // down to y 128. Segments repeat every 7 px (1792) up to the tail, and then the
                // cap is drawn.
                int l5 = (i3 = 133 - Math.max(0, notes[i4 + 2] - songTime) * 110 / 5000) + 4;
                graphics.clipRect(0, l5, 320, 128 - l5 + 1);
                animnode1.setSequence(6 + l2);
                int j6 = i3 << 8;
                animnode1.y -= 1280;
                while(animnode1.y > j6) 
                {
                    animnode1.drawWithParents(graphics);
                    animnode1.y -= 1792;
                }
                graphics.setClip(0, 24, 320, 104);
                animnode1.y = j6 + 1024;
                animnode1.setSequence(9 + l2);
                animnode1.drawWithParents(graphics);
                graphics.setClip(0, 24, 320, 195);
            }
        }

        AnimNode animnode2;
        // An x of 0 marks the animation as idle. It returns to 0 when its sequence ends.
        if((animnode2 = levelAnims[5]).x > 0)
        {
            animnode2.drawWithParents(graphics);
            if(animnode2.isSequenceDone())
                animnode2.x = 0;
            else
                animnode2.advance();
        }
        if(animnode.x > 0)
        {
            animnode.drawWithParents(graphics);
            if(animnode.isSequenceDone())
                animnode.x = 0;
            else
                animnode.advance();
        }
        // Time advances after judging and drawing, so this frame was judged on the previous time.
        songTime += frameTime;
        // With all notes retired, notes[noteIndex - 1] is the last end time. The song ends 3000
        // after it.
        if(noteIndex >= notes.length && songTime >= notes[noteIndex - 1] + 3000)
        {
            // Gauge pixel minus the 160 start point. Zero or more passes.
            int i2 = (levelAnims[1].x >> 8) - 160;
            clearLevel();
            gameState = 0;
            // retryCount counts up to 2 consecutive failures. A pass, or a third failure, resets
            // it to -1.
            if(i2 < 0 && retryCount < 2)
                retryCount++;
            else
                retryCount = -1;
            if(i2 >= 0)
            {
                Archive.grantReward(0, 25, 10, true);
                gameState = 7;
            }
            runScript(17, i2);
            levelId = -1;
        }
    }

    private static void clearLevel()
    {
        sprites[0] = null;
        sprites[1] = null;
        // Clears slots 8 down to 0, so levelAnims needs at least 9 entries.
        for(int j1 = 8; j1 >= 0; j1--)
            levelAnims[j1] = null;

        GloftPSID.freeMemory();
        notes = null;
        Unit.setEnabled(false, 108);
        animations[0].setSequence(0);
        transitionState = -2;
        screen.setClip(0, 0, 320, 240);
    }

    static void setupLevel(int j1, boolean flag, int k1)
    {
        skipped = false;
        // flag forces k1 to 4, giving a track offset of 0 below.
        if(flag)
            k1 = 4;
        lastStep = -1;
        perfect = false;
        failed = false;
        // routineMode is read before the flag branch sets it. Steps load here only if it was
        // already true on entry, as handleAction arranges.
        if(routineMode)
        {
            GloftPSID.openPack("/25");
            byte abyte0[] = GloftPSID.readByteArray(36);
            // The table is indexed by the unit's stat 41, which is 1-based. Each entry selects a
            // block of 4 tracks, and k1 of 4 picks the first of them.
            trackIndex = abyte0[units[Archive.selectedUnit].stats[41] - 1] * 4 + (4 - k1);
            steps = GloftPSID.readShortArray(0 + trackIndex);
            GloftPSID.closePack();
        }
        if(flag)
        {
            levelId = 16;
            lives = 4;
            // The secret needs bit 0x100 clear, bit 0x2000 set, and a selected unit from 24 to 26.
            if((progressFlags & 0x100) == 0 && (progressFlags & 0x2000) != 0 && Archive.selectedUnit >= 24 && Archive.selectedUnit <= 26)
                secretAvailable = true;
            else
                secretAvailable = false;
            pending = false;
            comboCount = 0;
            routineMode = true;
            int i3 = units[Archive.selectedUnit].stats[38];
            queueMessage(GloftPSID.getText(1219), 120, i3, false);
            messageDelay = 20;
            introPending = true;
            score = 0;
            bonusScore = 0;
            introDone = false;
            GloftPSID.openPack("/24");
            loadSprite(8, sprites, 0, true, true, -1, false, true);
            loadSprite(0, sprites, 1, true, true, -1, false, true);
            GloftPSID.closePack();
            for(int i4 = 0; i4 < 8; i4++)
                levelAnims[i4] = new AnimNode(sprites[0], 0, 0, null);

            levelAnims[2].setSequence(0);
            levelAnims[2].x = 38400;
            levelAnims[2].y = 43520;
            levelAnims[6].x = 0;
            levelAnims[6].y = 19200;
            levelAnims[1].setSequence(27);
            levelAnims[1].x = 19456;
            levelAnims[1].y = 42752;
            gameState = 18;
        }
        // Slot 6 uses the second sprite, replacing the one built in the loop above.
        levelAnims[6] = new AnimNode(sprites[1], 0, 0, null);
        stepIndex = 0;
        stepCount = steps.length / 3;
        stepResults = new int[100];
        // Every step result starts at 2.
        for(int i3 = 0; i3 < 100; i3++)
            stepResults[i3] = 2;

        laneHeld = new boolean[5];
        noteIndex = 0;
        visibleNoteIndex = 0;
        songTime = 0;
        noteHit = false;
        releaseHit = false;
        pressedLane = -1;
        Unit.setEnabled(true, 108);
        savedFrames = new int[animations.length];
        // Slots that are null keep a saved frame of 0.
        for(int l1 = 0; l1 < animations.length; l1++)
            if(animations[l1] != null)
            {
                animations[l1].setSequence(27);
                savedFrames[l1] = animations[l1].frame;
            }

        screen.setClip(0, 24, 320, 195);
        sessionActive = true;
    }
}
