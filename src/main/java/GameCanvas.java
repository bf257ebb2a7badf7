import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] animData;
    static byte[] buffer;
    static byte[] slotStates = new byte[43];
    static int[] playerStats;
    static long playStartTime;
    static int statsTab = 0;
    /**
     * drawButton reads these as states 0, 1 or 2 per button index and turns 2 back into 1 after
     * drawing it once.
     */
    static int[] statsTabStates = {1, 0, 0};
    static int[] pageEntries;
    /**
     * initSequence copies this table into pageEntries; the table itself is only read.
     */
    static final int[] initialPageEntries = {-1, -1, -1, -1, 61, 71, 14, 72, 73, 52, 74, 75, 76, 52, 77, 78};
    static final int[] statsColors = {1334763, 6723787, 14018811, 13209, 16777215, 1, 16582, 7788692, 10289020, 5222504,
            16766630, 1, 52184, 14437690, 16761502, 12919855, 15903294, 1, 0, 11288694, 5439554, 9644031, 3934798, 0, 0,
            21110, 39844, 7058, 26322, 0};
    /**
     * advanceSequence uses these values as row indexes into portraitTable, so every one must be a valid
     * row.
     */
    static final int[] portraitRows = {7, 16, 20, 19, 27, 4, 24, 22, 5, 6, 15, 13, 17, 25, 26, 18, 12, 14};
    byte[][] portraitTable;
    static Sprite savedHudSprite;
    static int waveStartTime;
    static int transitionStepY;
    static int[] savedPackOffsets;
    static String savedPackName;
    static boolean pageEntriesReady = false;
    static long lastTickTime = 0L;
    static int state;
    static int subState;
    static boolean fullRedraw;
    static boolean active;
    static int waveOffsetX = -1;
    static int[] scratchValues = new int[128];
    static int[] flagTable = new int[128];
    static byte[] charWidths = new byte[256];
    static AnimNode[] sprites;
    static Sprite[] bodySprites;
    static Sprite[][] spriteGrid;
    static byte[][] partTypes;
    static byte[][] partTypeCounts;
    static Unit[] actors;
    static AnimNode[] extraAnims;
    static Sprite[] uiSprites;
    static AnimNode[] hudSprites;
    static Sprite hudSprite;
    static int[] counters = new int[8];
    static boolean dialogWide;
    static int rewardAmount;
    static int mode;
    static int nextMode;
    static int prevMode = -1;
    static int savedMode = -1;
    static int selection;
    static int cursorCol;
    static int menuDepth;
    static int[] menuPath = {-1, -1, -1};
    static int cursorTargetX = -1;
    static int cursorTargetY = -1;
    static int followUnitIndex = 0;
    static int currentPlace = 0;
    static boolean redrawAll = true;
    static int frameCounter;
    static int transitionTime;
    static Sprite textFont;
    static boolean isLoading = false;
    static boolean pendingTrade = false;
    static boolean queuedTrade = false;
    static Image backImage;
    static int[] menuItems = new int[16];
    static int[] menuIcons = new int[16];
    static String[] menuSuffixes = new String[16];
    static int[] menuState = new int[7];
    static int[] itemList = null;
    static boolean returnToMenu;
    static boolean reloading;
    static boolean selectionChanged;
    static int[] highScores = new int[2];
    static String playerName;
    static String editedName;
    static int playerGender = 0;
    static short lastTrackedSlot = -1;
    static int moreGamesVisited;
    static int saveReminder = 2;
    static boolean saveReminderPending;
    static boolean optionsChanged;
    static boolean dialogCompact;
    static boolean bufferReady;
    static int boostGauge = -1;
    static boolean boostActive = false;
    static boolean hidden = false;
    static int keyLockFrames = 0;
    static int savedMenuIndex = 0;
    static boolean keepMenuState = false;
    static int lastSelValue = 0;
    static AnimNode splashAnim = null;
    static String loadingTip = "";
    static int savedSubState = 0;
    static int coins = 0;
    static int levelCount = 0;
    static boolean languageFromOptions = false;
    static boolean screenBlanked = false;
    static int waveShift;
    static Sprite[] bannerItems = {null};
    static int shownScore;
    static int headerSize;
    static int lastLeftSoftKey;
    static int messageTail;
    static int cursorX;
    static int mapX;
    static int menuKind;
    static int choiceIndex;
    static int labelCenterX;
    static int flashTimer;
    static int transitionFrame;
    static int bonusPoints;
    static int messagePageLines;
    static Image flashOverlay = null;
    static final int[] highlightColors = {4231117, 4760022, 5289184, 6080494, 6080494, 6937597, 6937597, 6937597};
    static String[] languageLabels = {"LANGUAGE", "IDIOMA", "L\262NGUA", "LANGUE"};
    static String[] languageNames = {"ENGLISH", "ESPA\263OL", "PORTUGU\264S-BR", "FRAN\265AIS"};
    static final byte[] singleByte = new byte[1];
    static byte[] dataBuffer = null;
    static byte[] altSaveBuffer = null;
    static int selectedOption;
    static int dialogType;
    static boolean linkPrompt = false;
    static int cellStep;
    static int arrowSize;
    private Sprite boxSprite;
    private int cellWidth;
    private int cellHeight;
    static final byte[] arrowBounceOffsets = {1, 1, 2, 3, 3, 2};
    static int arrowSpan;
    static int row1Center;
    static int row3Center;
    static int row5Center;
    static byte[] visibleCounts = new byte[6];
    static short[] rowStartX = new short[6];
    static int[] selections = new int[6];
    static int[] scrollOffsets;
    static final int[] rowY = {46, 70, 120, 142, 189, 211};
    static final byte[] bodyIndexMap = {1, 4, 8, 0, 2, 3, 5, 6, 7};
    static final short[] paletteTriples = {3, 181, 169, 10, 51, 26, 23, 181, 26, 27, 96, 26, 39, 96, 51, 43, 26, 51, 51, 167, 3, 58,
            111, 96, 65, 96, 23, 76, 26, 26, 82, 89, 111, 89, 51, 169, 96, 26, 111, 111, 96, 82, 113, 169, 167, 127,
            169, 23, 131, 26, 111, 139, 96, 26, 146, 51, 167, 153, 26, 51, 167, 51, 26, 169, 3, 167, 181, 96, 26};
    static final short[][] textIds;
    static int customizeMode;
    static int scriptCount;
    static short[] scriptIds;
    static int currentScriptId;
    static byte[] scriptEntryCounts;
    static boolean scriptRunning;
    static int cameraX;
    static int waitTimeout;
    static Unit waitActor;
    static int entryCount;
    static short[] entryOffsets;
    static byte[] commandBytes;
    static int[] trackTicks;
    static byte[] entryTypes;
    static byte[] entryFlags;
    static int[] entryCommandPos;
    static int[] entryStepX;
    static int[] entryStepY;
    static AnimNode[] entryAnims;
    static Unit[] actorTracks;
    static int activeEntryCount;
    static int activeStart;
    static int viewXFixed;
    static int viewYFixed;
    static int[] scriptObjectSlot;
    static int[] scriptObjectX;
    static int[] scriptObjectY;
    static int[] scriptObjectSequence;
    static int eventIndex;
    static int nextEventIndex;
    static int cursorY;
    static int dirtyFlags;
    static int alignedX;
    static int alignedY;
    static boolean messageBlocking;
    static int cursorTimer;
    static boolean pendingHit;
    static int rangeEnd;
    static String messageText;
    static int choice;
    static int bestScore;
    static int messageHead;
    static String highlightedChoiceText;
    static String[] messageTexts;
    static int[] messageIcons;
    static int changeCount;
    static int highBase;
    static boolean flashActive;
    static boolean alertShown;
    static short[] messageBreaks;
    static int rankFrom;
    static int messageLineCount;
    static int livesLeft;
    static int actionCooldown;
    static long hintUntil;
    static boolean hintsOn;
    static final byte[] cursorOffsets;
    static String bannerText;
    static int bannerTextId = -1; // the goal's text id, saved at 5274
    static int messageBoxX;
    static int bannerX; // x of the scrolling objective banner (not the message box's messageBoxX)
    static long bannerTimeout;
    static short[] trackedTarget;
    static boolean painted;
    static Image slideImage;
    static Image slideOverlay;
    static int slideStep;
    static int iconY;
    static int slideTargetX;
    static int iconHeight;
    static int questStep;
    static int conditionFlags;
    static final int[] maskTable;
    static boolean maskEnabled;
    static short[][] eventScriptStarts;
    static short[][] eventScriptOps;
    static byte characterOrderStep;
    static short lastReachedNodeId;
    static int stat25Target;
    static int stat24Target;
    static int stat16Target;
    static int stat16SecondTarget;
    static int stat28Target;
    static int stat28SecondTarget;
    static int retryQuestionPending;
    static String[] labels;
    static int[] eventQueue;
    static int eventQueueSize;
    static boolean featureUnlocked;
    static final int[] hitWindows;
    static final byte[] hitScores;
    static int[] notes;
    static int currentNoteIndex;
    static int visibleNoteIndex;
    static int trackIndex;
    static boolean nextNoteHit;
    static int elapsedTime;
    static Sprite[] scoreSprites;
    static AnimNode[] levelAnims;
    static int pressedLane;
    static boolean[] laneHeld;
    static boolean noteHit;
    static boolean releaseHit;
    static int retryCount;
    static int miniGameId;
    static boolean mirrored;
    static int missState;
    static boolean secondExtraUnlocked;
    static boolean partnerTurn;
    static boolean duetPassed;
    static boolean dialogPending;
    static boolean releasePenalized;
    static boolean idlePoseSet;
    static boolean newHighScore;
    static boolean featureOffered;
    static int duetResult;
    static int roundsLeft;
    static int rankStep;
    static int stepCount;
    static int currentScore;
    static int frameIndex;
    static int[] savedFrames;
    static int resultProgress;
    static int lastPosedNote;
    static int[] bestScores;
    static final int[] rankThresholds;
    static int[] noteStates;
    static short[] steps;
    static String resultText;
    static final int[] lanePoseSequences;
    boolean hasSave = false;
    static boolean defaultNo;
    static boolean recordLoadPending;
    public static String moreGamesUrl;
    public static String moreGamesStatus;
    public static boolean moreGamesPropsLoaded;
    static String[] languageOptions;
    /**
     * Drawing surface
     */
    static Graphics graphics;
    private long frameStart;
    static byte[] keys;
    static byte[] keyCounters;
    static boolean paintSuspended;
    static boolean resumePending;
    static long paintTime;
    private boolean running = false;
    static long frameCount;
    static long frameDelta;
    private static long lastFrameTime;
    static long frameTime;
    static String textPackPath;
    static int lastLetter;
    static int fireSkip;
    public static int lastKey;
    static boolean firePressed;
    static boolean keyFromGameAction;
    static int[] listState;
    static int lastMapVariant;
    static int hoveredNode;

    static
    {
        byte pattern[] =
        {
            1, -1, 1, -1, -1, 1, -1, -1, 1, 1,
            1, -1, 1, 1, 1, 1, 1, -1, 1, 1,
            1, 1, 1, -1, -1, 1, -1, 1, -1, 1,
            1, 1, -1, -1, 1, -1, 1, 1, 1, -1,
            1, 1, -1
        };
        byte pairs[][] =
        {
            {
                3, 11, 22, 4, 20, 3, 9, 1, 15, 9,
                0, 16, 18, 5, 22, 4, 3, 18, 3, 3,
                0, 9
            }, {
                3, 22, 9, 17, 17, 16, 6, 9, 10, 1,
                3, 16, 22, 3, 7, 4, 17, 3, 6, 11,
                20
            }
        };
        textIds = (new short[][] {
                    {
                        1260, 1261, 1262, 1254, 1243, 1253, 1240, 1267, 1266, 1251,
                        1244, 1239, 1252, 1269, 1236, 1237, 1265, 1247, 1250, 1238,
                        1241, 1246
                    }, {
                        1255, 1256, 1257, 1253, 1242, 1245, 1267, 1249, 1248, 1251,
                        1270, 1271, 1235, 1258, 1259, 1260, 1261, 1265, 1234, 1268,
                        1241
                    }
                });
        currentScriptId = -1;
        scriptRunning = false;
        waitTimeout = -1;
        waitActor = null;
        nextEventIndex = -1;
        cursorY = -1;
        dirtyFlags = 127;
        alignedX = 0;
        alignedY = -1;
        messageBlocking = false;
        pendingHit = false;
        rangeEnd = 0;
        messageText = null;
        bestScore = 0;
        messageTexts = new String[8];
        messageIcons = new int[8];
        changeCount = 0;
        highBase = 0;
        flashActive = false;
        messageBreaks = new short[25];
        actionCooldown = 0;
        hintUntil = 0L;
        hintsOn = true;
        cursorOffsets = new byte[]{3, -5, 3, 10, 11, 10, -15, 10};
        bannerText = null;
        trackedTarget = new short[]{-1, -1, -1, -1, -1, -1, -1, 0, 0};
        painted = false;
        slideImage = null;
        slideOverlay = null;
        slideStep = 0;
        iconY = -112;
        questStep = -1;
        // Each entry is one less than a power of two, a low-bit mask; for example, 255 keeps 8
        // bits and 262143 keeps 18.
        maskTable = new int[]{255, 63, 255, 127, 16383, 1023, 3, 262143, 3, 4095, 7, 1023, 255, 31, 1023, 3, 32767, 16383,
                4095, 32767, 15};
        maskEnabled = false;
        characterOrderStep = 0;
        lastReachedNodeId = -1;
        stat25Target = -1;
        stat24Target = -1;
        stat16Target = -1;
        stat16SecondTarget = -1;
        stat28Target = -1;
        stat28SecondTarget = -1;
        retryQuestionPending = 0;
        labels = new String[4];
        eventQueue = new int[16];
        eventQueueSize = 0;
        featureUnlocked = false;
        hitWindows = new int[]{50, 160, 336, 500};
        hitScores = new byte[]{9, 6, 4, 3, -8};
        scoreSprites = new Sprite[2];
        levelAnims = new AnimNode[9];
        laneHeld = new boolean[]{false, false, false};
        retryCount = -1;
        miniGameId = -1;
        secondExtraUnlocked = false;
        duetPassed = false;
        dialogPending = false;
        roundsLeft = 2;
        resultProgress = -2;
        bestScores = new int[61];
        rankThresholds = new int[]{440, 1000, 1720, 2000};
        resultText = "";
        lanePoseSequences = new int[]{27, 106, 93, 103, 104};
        defaultNo = true;
        recordLoadPending = true;
        moreGamesUrl = null;
        moreGamesStatus = null;
        moreGamesPropsLoaded = false;
        // The order matches languageLabels and languageNames, so one index selects the code, label
        // and name together.
        languageOptions = new String[]{"EN", "SP", "BR", "FR"};
        graphics = null;
        paintSuspended = false;
        resumePending = false;
        frameCount = 0L;
        frameDelta = 0L;
        lastFrameTime = 0L;
        frameTime = 0L;
        textPackPath = "/3";
        lastLetter = -1;
        fireSkip = 0;
        lastKey = -1;
        listState = new int[21];
        hoveredNode = -1;
    }

    private static void drawSplash()
    {
        graphics.setColor(statsColors[playerStats[6]]);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The resource stream must be open while readEntry runs, and it is closed only once the
        // image is built.
        GloftPSID.openPack("/23");
        byte[] logoData = GloftPSID.readEntry(16);
        Image logo = Image.createImage(logoData, 0, logoData.length);
        GloftPSID.closePack();
        graphics.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    private static void drawPanel(final int x, final int y, final int width, final int height, final int headerColor, final int bodyColor, final int shadowColor, final int borderColor, final String title, final boolean drawBody)
    {
        // The shadow is two 3-pixel strips offset 3 pixels right and down, drawn first so the
        // panel covers their overlap.
        graphics.setColor(shadowColor);
        graphics.fillRect(x + width, y + 3, 3, height);
        graphics.fillRect(x + 3, y + height, width, 3);
        graphics.setColor(headerColor);
        // The header strip is 12 pixels tall, and the body starts just below it, so height should
        // be more than 12.
        graphics.fillRect(x, y, width, 12);
        if (drawBody)
        {
            graphics.setColor(bodyColor);
            graphics.fillRect(x, y + 12, width, height - 12);
        }
        // The border is drawn after the fills so no fill covers it.
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width, height);
        textFont.drawString(graphics, title, x + 2, y + 2, Graphics.TOP | Graphics.LEFT, 0);
    }
    private static void drawOptionRows(final int x, final int y, final int frame, final String title, final String row1, final String row2, final String row3)
    {
        drawSprite(hudSprite, frame, x, y);
        // playerStats[6] picks a palette offset; with the added 5 it must stay below 30, the palette
        // length.
        textFont.drawString(graphics, new StringBuffer().append("^").append(title).toString(), x + 40 + 3, y + 5, Graphics.TOP | Graphics.LEFT, statsColors[playerStats[6] + 5]);
        // The rows are right-aligned on x+81 and spaced 16 pixels apart.
        textFont.drawString(graphics, row1, x + 81, y + 24, Graphics.TOP | Graphics.RIGHT, statsColors[playerStats[6] + 5]);
        textFont.drawString(graphics, row2, x + 81, y + 40, Graphics.TOP | Graphics.RIGHT, statsColors[playerStats[6] + 5]);
        textFont.drawString(graphics, row3, x + 81, y + 56, Graphics.TOP | Graphics.RIGHT, statsColors[playerStats[6] + 5]);
    }
    private void initSequence()
    {
        // pageEntries is built on the first call only, as a copy, so advancing never changes the
        // final initialPageEntries table.
        if (pageEntries == null)
        {
            pageEntries = new int[initialPageEntries.length];
            System.arraycopy(initialPageEntries, 0, pageEntries, 0, initialPageEntries.length);
            pageEntriesReady = false;
        }
        if (!pageEntriesReady)
        {
            // Advances run limit-2 times with limit capped at 6, so playerStats[0] of 5 gives 3
            // advances, 6 or more gives 4, and 2 or less gives none.
            int limit = playerStats[0];
            if (limit > 6)
            {
                limit = 6;
            }
            for (int step = 2; step < limit; step++)
            {
                advanceSequence();
            }
        }
        // Setting pageEntriesReady makes later calls skip the advances until it is cleared again.
        pageEntriesReady = true;
    }
    private void advanceSequence()
    {
        // Entries 2..7 move down to 0..5 and entries 12..15 to 8..11; only slots 6, 7 and 12..15
        // are then refilled, so the array needs all 16 slots that initialPageEntries gives it.
        System.arraycopy(pageEntries, 2, pageEntries, 0, 6);
        System.arraycopy(pageEntries, 12, pageEntries, 8, 4);
        if (actors[0].stats[26] > 0 && GloftPSID.randomRange(0, 2) == 0)
        {
            byte code;
            int index;
            // pick an entry whose code differs from the first, third and fifth entries
            do
            {
                // portraitTable must hold at least one portraitRows entry whose first byte differs from the
                // three compared codes; otherwise this loop never ends.
                index = GloftPSID.randomRange(0, portraitRows.length);
            } while ((code = portraitTable[portraitRows[index]][0]) == portraitTable[portraitRows[0]][0]
                || code == portraitTable[portraitRows[2]][0] || code == portraitTable[portraitRows[4]][0]);
            pageEntries[6] = portraitTable[portraitRows[index]][0];
            // Slot 7 and slots 12..15 follow from the chosen index; for example, index 3 gives 88
            // in slot 7, and 114, 52, 115, 116 in slots 12..15.
            pageEntries[7] = 85 + index;
            int base = 105 + index * 3;
            pageEntries[12] = base;
            pageEntries[13] = 52;
            pageEntries[14] = base + 1;
            pageEntries[15] = base + 2;
        }
        else
        {
            // Each slot gets its own base plus a random offset, so every slot stays in a range of
            // its own.
            pageEntries[6] = 31 + GloftPSID.randomRange(0, 3);
            pageEntries[7] = GloftPSID.randomRange(0, 28);
            pageEntries[12] = 28 + GloftPSID.randomRange(0, 7);
            pageEntries[13] = 35 + GloftPSID.randomRange(0, 2);
            pageEntries[14] = 37 + GloftPSID.randomRange(0, 6);
            pageEntries[15] = 43 + GloftPSID.randomRange(0, 10);
        }
    }
    private static void drawButton(final int x, final int y, final String label, final int index)
    {
        int state;
        // State 2 draws the darker fill for one call only and then drops back to 1; state 0 draws
        // no marker lines.
        if ((state = statsTabStates[index]) == 2)
        {
            graphics.setColor(0x8f0000);
            statsTabStates[index] = 1;
        }
        else
        {
            graphics.setColor(0xff0000);
        }
        graphics.fillRect(x, y, 74, 10);
        textFont.measure(label);
        // 70/2 places the label centre 35 pixels in, which leaves the right end of the fill for
        // the marker.
        textFont.drawString(graphics, label, x + 70/2, y + 5, Graphics.HCENTER | Graphics.VCENTER, 1);
        // The lines at x+67..x+72 draw a small marker inside the 74-pixel fill for any state other
        // than 0.
        if (state != 0)
        {
            graphics.setColor(0xffffff);
            graphics.drawLine(x + 67, y + 1, x + 67, y + 8);
            graphics.drawLine(x + 67, y + 1, x + 72, y + 6);
            graphics.drawLine(x + 67, y + 8, x + 67+2, y + 6);
            graphics.drawLine(x + 67+2, y + 6, x + 72, y + 6);
        }
    }
    private static void drawItemIcon(final int x, final int y, final int frame)
    {
        drawSprite(hudSprite, frame, x, y + 2);
    }
    private static void drawCounter(final int x, final int y, final int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y + 1, 146, 12);
        textFont.drawString(graphics, new StringBuffer().append("").append(playerStats[1]).append(GloftPSID.getText(66)).toString(), x, y + 1, Graphics.TOP | Graphics.LEFT, statsColors[playerStats[6] + 5]);
    }
    private static void onTick()
    {
        if (boostActive)
        {
            checkTimeout();
        }
        else
        {
            // A new session starts only when key 12 is down and the count is back at 0, so it
            // cannot restart while the count is still winding down.
            if (keys[12] == 1 && boostGauge == 0)
            {
                startSession();
            }
        }
    }
    static void countdown()
    {
        if (boostGauge > 0 && !boostActive)
        {
            boostGauge--;
            // 0x78 sets bits 3 to 6 of dirtyFlags, the same bits the timeout step sets.
            dirtyFlags |= 0x78;
            if (boostGauge == 0)
            {
                queueMessage(GloftPSID.getText(490), 120, 0, false);
                hudSprites[21].setSequence(35);
                // Returning here keeps the HUD sequence from being set a second time on the same
                // call.
                return;
            }
        }
        // At 0 with no session the HUD sequence is set again on every call.
        if (boostGauge == 0)
        {
            hudSprites[21].setSequence(35);
        }
    }
    private static void startSession()
    {
        // The count rises here from 0 to 1; checkTimeout then adds one every 3 seconds, so about
        // 30 seconds pass before it reaches 11 and the session ends.
        boostGauge++;
        lastTickTime = System.currentTimeMillis();
        GloftPSID.playSoundOnce(11);
        hudSprites[21].setSequence(36);
        Unit.setIndicator(true, 76);
        sprites[0].setSequence(117);
        // The rest runs only on the first start; a call during an active session just bumps the
        // count and restarts the HUD animation.
        if (!boostActive)
        {
            Unit player = actors[0];
            if (Archive.valueBuffer == null)
            {
                // The buffer is made once, twice the attribute count, and is reused by later
                // sessions.
                Archive.valueBuffer = new int[player.stats.length << 1];
            }
            // All slots are cleared before the four fixed ones are set, so no slot from an earlier
            // session survives.
            for (int idx = 0; idx < Archive.slots.length; idx++)
            {
                Archive.slots[idx] = null;
            }
            Archive.initSlot(0, 15, 10, true);
            Archive.initSlot(1, 24, 10, false);
            Archive.initSlot(2, 25, 10, false);
            Archive.initSlot(3, 26, 1024, false);
            frameCounter = -1;
            nextMode = 7;
            boostActive = true;
        }
    }
    /**
     * Doubles the value while a session is active.
     */
    static final int applyBoost(final int value)
    {
        if (boostActive)
        {
            return value << 1;
        }
        return value;
    }
    private static void checkTimeout()
    {
        Unit.setIndicator(true, 76);
        if (System.currentTimeMillis() - lastTickTime > 3000L)
        {
            // The timer restarts from the time of this check, so a late check pushes every later
            // step back rather than catching up.
            lastTickTime = System.currentTimeMillis();
            boostGauge++;
            dirtyFlags |= 0x78;
            // The session ends once the count reaches 11; countdown then brings it back to 0 one
            // step at a time.
            if (boostGauge >= 11)
            {
                boostActive = false;
                GloftPSID.playSoundOnce(11);
                sprites[0].setSequence(117);
                hudSprites[21].setSequence(34);
            }
        }
    }
    static void loadSprite(final int resId, final Sprite[] target, final int index, final boolean applyClip, final boolean withCache, final int length, final boolean fullLoad, final boolean flag)
    {
        // The caller must have opened the resource stream that holds resId, as drawBannerStripe
        // does.
        byte[] data = GloftPSID.readEntry(resId);
        target[index] = new Sprite();
        target[index].load(data, 0, length, fullLoad);
        if (applyClip)
        {
            target[index].prepare(0, 0, -1, -1, 0);
        }
        // The cache is built only for prepared sprites, so withCache alone has no effect.
        if (applyClip && withCache)
        {
            target[index].buildCache();
        }
        // A length of zero or less, such as -1, leaves loadedLength as the sprite set it.
        if (length > 0)
        {
            target[index].loadedLength = length;
        }
    }
    private static void releaseItem(final int index)
    {
        // The null check makes a second release of the same index do nothing.
        if (uiSprites[index] != null)
        {
            uiSprites[index].release();
            // The slot is cleared before System.gc() so the released sprite is no longer
            // referenced when collection runs.
            uiSprites[index] = null;
            System.gc();
        }
    }
    /**
     * Draws a wipe transition effect. Returns true when animation is complete.
     * direction 0 = left, 1 = right
     */
    private static boolean drawWipe(int progress, final int direction)
    {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics.setColor(0);
        if (progress > 500)
        {
            progress = 500;
        }
        // Clamped progress 0..500 maps to scaled 0..256, so the width is 320*scaled>>8; for
        // example, progress 250 gives scaled 128 and a 160-pixel-wide fill.
        int scaled = (progress << 8) / 500;
        if (direction == 0)
        {
            graphics.fillRect(0, 0, SCREEN_WIDTH * scaled >> 8, SCREEN_HEIGHT);
        }
        else if (direction == 1)
        {
            // offset is the part of the 320-pixel width not yet covered; at progress 250 it is
            // 160, so the rectangle runs from x 160 to the right edge.
            int offset = SCREEN_WIDTH - (SCREEN_WIDTH * scaled >> 8);
            graphics.fillRect(SCREEN_WIDTH - offset, 0, offset, SCREEN_HEIGHT);
        }
        // Any progress at or past 500 was clamped above, so the wipe reports done from then on.
        if (progress >= 500)
        {
            return true;
        }
        return false;
    }
    /**
     * Draws a striped banner bar with the banner sprite on top of it.
     * Lazily loads the banner sprite pack from /1 on first call.
     *
     * @param graphics    destination graphics context
     * @param x           horizontal position (pixels)
     * @param y           vertical position (pixels)
     * @param fromLeft    true  -> bar ends at x, first banner frame;
     *                    false -> bar starts 40px left of x, second banner frame
     */
    private static void drawBannerStripe(Graphics graphics, int x, int y, boolean fromLeft)
    {
        // The banner pack is loaded once and kept in bannerItems for later calls.
        if (bannerItems[0] == null)
        {
            GloftPSID.openPack("/1");
            loadSprite(0, bannerItems, 0, true, true, -1, false, true);
            GloftPSID.closePack();
        }
        if (fromLeft)
        {
            // Each bar is 25 pixels tall: a 9-pixel stripe, a 7-pixel middle stripe in the other
            // colour, then another 9-pixel stripe, all 346 pixels wide.
            graphics.setColor(15370241);
            graphics.fillRect(x - 346, y + 9, 346, 7);
            graphics.setColor(11428867);
            graphics.fillRect(x - 346, y, 346, 9);
            graphics.fillRect(x - 346, y + 9 + 7, 346, 9);
        }
        else
        {
            graphics.setColor(55788);
            graphics.fillRect(x - 40, y + 9, 346, 7);
            graphics.setColor(3902177);
            graphics.fillRect(x - 40, y, 346, 9);
            graphics.fillRect(x - 40, y + 9 + 7, 346, 9);
        }
        bannerItems[0].paintFrame(graphics, fromLeft ? 0 : 1, x, y, 0, 0, 0);
    }
	static int transitionCenterY;

	/*-------------------------------- FX RELATED */
	private static final int FADE_OUT = 1;
	private static final int FADE_IN = -1;
	



	public static void drawLoadingBar( Graphics g, int width, boolean loaded )
	{
		// The load repeats only if hidden is set again during it.
		do
		{
			hidden = false;
			
			if( bannerItems[ 0 ] == null && !loaded ) {
				GloftPSID.openPack( "/1" );
				loadSprite( 1 , bannerItems, 0, true, true, -1, false, true );
				GloftPSID.closePack();
				
				// The banner slide starts just off the left edge.
				selection = -8;
			}
			
		} while( hidden );
		
		int banner_y = 173;
		
		g.setColor( 0x000000 );
		g.fillRect( 0, banner_y, SCREEN_WIDTH, loaded ? 56 : 35 );
		
		g.setColor( 5836630 );
		g.fillRect( 0, banner_y + 7 , width, 28 );
		
		g.setColor( 12535106 );
		g.fillRect( 0, banner_y + 12, width, 17 );
		
		// Dropping the logo makes the next non-fading call reload it from "/1".
		if( loaded ) {
			// do not show logo image
			bannerItems[ 0 ] = null;
		}
		else {
			bannerItems[ 0 ].paintFrame( g, 0, width, banner_y + 7, 0, 0, 0 );
		}
		
		if( loaded ) {
			int lastState = hudSprites[ 19 ].frame;
			// The banner slides right 4 px per frame until x 298, or until the sprite reaches
			// state 2.
			if( 2 != lastState && selection < 298 ) selection += 4;
			hudSprites[ 19 ].drawFrame(g, selection, banner_y + 17, 0);
			hudSprites[ 19 ].advance();
		}
		else {
			if( null != GloftPSID.textData ) {
				textFont.drawPage( g, GloftPSID.getText( 530 ), 160, banner_y + 41, 17, 0);
			}
		}
	}

	private static void drawStripes( Graphics g )
	{
		// Uses the flash counter: stripes show only while it is below 14, and each step widens
		// them by 57 px. E.g. 10 gives 570, fully off a 320 px screen.
		if( scratchValues[0] >= 14 ) return;
		
		int wave_size_x = scratchValues[0] * 57;
		int start_x = SCREEN_WIDTH - wave_size_x;
		boolean fromLeft = true;
		
		g.setClip( 0,0,SCREEN_WIDTH, SCREEN_HEIGHT);
		for( int i = 0; i < SCREEN_HEIGHT; i+= 25 ){
			drawBannerStripe( g, fromLeft ? wave_size_x : start_x, i, fromLeft );
			fromLeft = !fromLeft;
		}
		
		if( scratchValues[0] < 7 ){
			textFont.drawPage( g, GloftPSID.getText( 530 ), -173 + wave_size_x, 109, 17, 0);
		}
	}
	private static void startFade( final int dir )
	{
		// Random start angle and start time for updateWave. The amplitude starts at 0 when fading
		// out and at 12 when fading in.
		coins = GloftPSID.randomRange( 0, 127 );
		waveStartTime = ( int )frameTime;
		levelCount = ( ( dir == FADE_OUT ) ? 0 : 12 );
		transitionTime = dir;
		nextMode = 85;
		dirtyFlags |= 127;
	}
	
	/**
	 * Each call draws a 2 px strip of the background in two pieces that meet at x = 336 - waveOffsetX
	 * + shift. The pieces are shifted by shift, which produces the wave.
	 */
	private static void drawWaveRow( final int n, final int shift )
	{
		final int center_x = 160;
		 graphics.setClip( 0, 24, center_x + center_x, 195 );

		if( n - 24 < 211 - iconY ) { // up
			graphics.clipRect( 0, n, 336 - waveOffsetX + shift, 2 );
			graphics.drawImage( Archive.mapBuffer, -waveOffsetX + shift, 24 - iconY, 20 );

			graphics.setClip( 0, 24, center_x + center_x, 195 );
			graphics.clipRect( 336 - waveOffsetX + shift, n, waveOffsetX + ( shift << 1 ), 2 );
			graphics.drawImage( Archive.mapBuffer, 336 - waveOffsetX + shift, 24 - iconY, 20 );
		}
		else { // down
			graphics.clipRect( 0, n - 1, 336 - waveOffsetX + shift, 2 );
			graphics.drawImage( Archive.mapBuffer, -waveOffsetX + shift, 24 + ( 195 - iconY ) + 24 - 8, 20 );

			graphics.setClip( 0, 24, center_x + center_x, 195 );
			graphics.clipRect( 336 - waveOffsetX + shift, n - 1, waveOffsetX + ( shift << 1 ), 2 );
			graphics.drawImage( Archive.mapBuffer, 336 - waveOffsetX + shift, 24 + ( 195 - iconY ) + 24 - 8, 20 );
		}
	}

	private static boolean updateWave()
	{
		// Swing the strip's width value using lookup tables!
		int angle = coins;
		try {
			for( int i = 24; i <= 24 + 192 ; i+=2 ){
				// Each row is drawn with the offset computed on the previous pass, so the first
				// row uses the value left from the last frame.
				drawWaveRow( i, waveShift );
				waveShift = ( GloftPSID.cos( angle ) * levelCount ) >> 8;
				angle = (angle+16) & 255;
			}
		} catch( Exception ex ) {;}
		graphics.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		coins = ( coins + 30 ) & 255;


		if( transitionTime == FADE_IN )
		{
			// The amplitude ramps over 1500 ms. E.g. 750 ms elapsed gives 12 - 6 = 6 when fading
			// in and 6 when fading out.
			levelCount = 12 - ( 12 * ((int)frameTime - waveStartTime) / 1500 );
		}
		else
		{
			levelCount = ( 12 * ((int)frameTime - waveStartTime) / 1500 );
		}
		
		// Completes once the amplitude leaves 0..12, i.e. from 1625 ms, where 12 * 1625 / 1500 =
		// 13.
		if( levelCount > 12 || levelCount < 0 )
		{
			screenBlanked = ( transitionTime == FADE_OUT );
			return true;
		}
		
		return false;
	}

	private static void startTransition( final int startX, final int startY,
												final int endX, final int endY,
												final int mode )
	{
		subState = startX;
		transitionCenterY = startY;
		// Per-step centre motion uses truncating division. E.g. a 190 px move gives 10 px per
		// step.
		rewardAmount = ( endX - startX ) / 19;
		transitionStepY = ( endY - startY ) / 19;
		transitionFrame = 0;
		transitionTime = mode;
		screenBlanked = false;
		nextMode = 86;
	}

	private static boolean stepTransition()
	{
		// Runs 0..20 when fading in and 20..0 otherwise. Size is p_val * 2 and rotation is p_val *
		// 8, so angles stay within 0..160.
		final int p_val = ( transitionTime == FADE_IN ) ? transitionFrame : ( 20 - transitionFrame );
		
		if( p_val <= 0 ){
			graphics.setColor( 0x000000 );
			graphics.fillRect( 0,HUD_HEIGHT,SCREEN_WIDTH,195 );
		}
		else {
			drawStarMask( graphics, p_val * 2, ( p_val * 8 ) & 255, subState, transitionCenterY, 0 );
		}
		

		// The last frame is drawn before returning true. The counter and centre move only on
		// earlier frames.
		if( transitionFrame >= 20 ) { // full
			screenBlanked = ( transitionTime == FADE_OUT );
			bonusPoints = 0;
			return true;
		}
		else
		{
			transitionFrame++;
			subState += rewardAmount;
			transitionCenterY += transitionStepY;
		}
	
		return false;
	}

	private static void drawStarMask( Graphics g, final int scale, final int angle,
												final int x, final int y, final int i_color )
	{
		// Star outline in fixed point with 8 fractional bits: tips at even indices, inner corners
		// at odd ones. It is scaled by scale/256, then rotated with the 8-bit cos/sin tables.
		final int point_map[][] =
		{
			// x coords
			{
				0, 768, 2304,
				1024, 1280,
				0, -1280,
				-1024, -2304, -768
			},
			// y coords
			{
				-2048, -512, -256,
				768, 2048,
				1024, 2048,
				768, -256, -512
			}
		};

		int scale_x;
		int scale_y;

		int cos = GloftPSID.sin( angle );
		int sin = GloftPSID.cos( angle );
		// The outline is written into scratchValues and flagTable as scratch, entries 0 to 10.
		// scratchValues[0] is also the flash and stripe counter, so a wedge draw must not overlap a
		// running flash.
		int array_x[] = scratchValues;
		int array_y[] = flagTable;
		for( int i = 0; i < 10; i++ ){
			scale_x = ( point_map[ 0 ][ i ] * scale ) >> 8;
			scale_y = ( point_map[ 1 ][ i ] * scale ) >> 8;
			
			array_x[ i ] = x + ( ( scale_x * cos - scale_y * sin ) >> 8 );
			array_y[ i ] = y + ( ( scale_x * sin + scale_y * cos ) >> 8 );
		}
		
		array_x[ 10 ] = array_x[ 0 ];
		array_y[ 10 ] = array_y[ 0 ];
		
		int extremeTips[] = { 0,0,0,0,0 };
		
		// Only the tips can be extreme. extremeTips[0..3] collect the indices of the leftmost, topmost,
		// rightmost and bottommost tip.
		for( int i = 2; i < 10; i+=2 ){
			if       ( array_x[ i ] < array_x[ extremeTips[0] ] ) extremeTips[0] = i;
			if       ( array_y[ i ] < array_y[ extremeTips[1] ] ) extremeTips[1] = i;
			if       ( array_x[ i ] > array_x[ extremeTips[2] ] ) extremeTips[2] = i;
			if       ( array_y[ i ] > array_y[ extremeTips[3] ] ) extremeTips[3] = i;
		}
		
		
		g.setClip( 0,HUD_HEIGHT,SCREEN_WIDTH,195);
		g.setColor( i_color );


		// Bounding-box corners between consecutive extreme tips, in the same left, top, right,
		// bottom order as extremeTips.
		int point[][] = { {extremeTips[ 0 ],extremeTips[ 1 ] }, {extremeTips[ 2 ],extremeTips[ 1 ] }, {extremeTips[ 2 ],extremeTips[ 3 ] }, {extremeTips[ 0 ],extremeTips[ 3 ] } };

		int followingTip;
		int next;
		
		extremeTips[ 4 ] = extremeTips[ 0 ];
		
		// Fills the part of each box quadrant outside the star. When the next extreme tip is the
		// neighbour tip, two triangles suffice. Otherwise one tip lies between them and four are
		// needed.
		for( int i = 0; i < 4; ++i ) { // quad
			followingTip = ( extremeTips[ i ] + 2 ) % 10;
			next = extremeTips[ i + 1 ];
			
			if( followingTip == next ) { // Triangle
				g.fillTriangle( array_x[ point[i][0] ], array_y[ point[i][1] ],
								array_x[ extremeTips[i]     ], array_y[ extremeTips[i] ],
								array_x[ next    ], array_y[ next ] );

				g.fillTriangle( array_x[ extremeTips[i] + 1 ], array_y[ extremeTips[i] + 1 ],
								array_x[ extremeTips[i]     ], array_y[ extremeTips[i] ],
								array_x[ next    ], array_y[ next ] );
			}
			else { // trapezoid
				g.fillTriangle( array_x[point[i][0]], array_y[point[i][1]],
								array_x[extremeTips[i]], array_y[extremeTips[i]],
								array_x[followingTip], array_y[followingTip] );

				g.fillTriangle( array_x[extremeTips[i]+1], array_y[extremeTips[i]+1],
								array_x[extremeTips[i]], array_y[extremeTips[i]],
								array_x[followingTip], array_y[followingTip] );

				g.fillTriangle( array_x[point[i][0]], array_y[point[i][1]],
								array_x[next], array_y[next],
								array_x[followingTip], array_y[followingTip] );

				g.fillTriangle( array_x[followingTip+1], array_y[followingTip+1],
								array_x[next], array_y[next],
								array_x[followingTip], array_y[followingTip] );
		
			}
		}
	
		// Fills everything outside the bounding box, so only the star stays unpainted. 219 is the
		// bottom of the play area, 24 + 195.
		g.fillRect( 0, 24, array_x[ extremeTips[ 0 ] ], 195 ); // left
		g.fillRect( array_x[ extremeTips[ 0 ] ], 24, array_x[ extremeTips[ 2 ] ] - array_x[ extremeTips[ 0 ] ], array_y[ extremeTips[ 1 ] ] - 24 ); // top
		g.fillRect( array_x[ extremeTips[ 2 ] ], 24, SCREEN_WIDTH - array_x[ extremeTips[ 2 ] ], 195 ); // right
		g.fillRect( array_x[ extremeTips[ 0 ] ], array_y[ extremeTips[ 3 ] ], array_x[ extremeTips[ 2 ] ] - array_x[ extremeTips[ 0 ] ], 219 - array_y[ extremeTips[ 3 ] ] ); // bottom
	
	}


	/*------- End FX */


	/*-------------------------------- FLASH RELATED */
	private static void startFlash( int color, int duration )
	{
		// The lower bound of 2 keeps the divisor below at least 1. E.g. duration 10 gives a
		// counter of 5 and alpha 255 / 2 = 127; duration 300 gives 255 and alpha 2.
		scratchValues[0] = Math.max( Math.min( duration - 5 , 255 ), 2 ); // ensure 2 <= value <= 255
		
		// One full-screen ARGB image is allocated per flash (76800 ints). The alpha sits in the
		// top byte, so color should be 24-bit RGB.
		int pixelBuffer[] = new int[SCREEN_WIDTH * SCREEN_HEIGHT];
		int alpha = 255 / ( scratchValues[0] >> 1 );
		int pixel = color | ( alpha << 24 );
		
		for( int i = 0; i < pixelBuffer.length; i++ ){
			pixelBuffer[i] = pixel;
		}
		flashOverlay = Image.createRGBImage( pixelBuffer, SCREEN_WIDTH, SCREEN_HEIGHT, true );
		
		screenBlanked = false;
		bonusPoints = color;
		nextMode = 87;
	}

	private static boolean stepFlash()
	{
		if( null != flashOverlay )graphics.drawImage( flashOverlay, 0, 0, 20 );
		
		// Below 15 frames left the overlay is drawn a second time, which stacks its alpha.
		if( scratchValues[0] < 15 && null != flashOverlay ) graphics.drawImage( flashOverlay, 0, 0, 20 );
		
		// Returns true on the frame the counter reaches 0. It also releases the image and sets
		// screenBlanked.
		if( --scratchValues[0] <= 0 ) {
			flashOverlay = null;
			screenBlanked = true;
			return true;
		}
		return false;
	}
	
	/*------- End FLASH */


	/*-------------------------------- MENU RELATED */
	private static void goToLocation( int location)
	{
		currentPlace = location;
		transitionTime = 0;
		mode = 22;
		returnToMenu = true;
		nextMode = -1;
	}

	private static void setupMenu( int amount, final int selectedOption, boolean backOption )
	{
		// amount must stay at most 16, the size of the entry arrays. The back entry is appended
		// last with id 0 and icon 21.
		if( backOption ) amount++;
		menuState[1] = amount;
		menuState[0] = selectedOption;
		
		for( int i = 0; i < amount; i++ ) {
			menuItems[i] = 288;
			menuIcons[i] = -1;
			menuSuffixes[i] = null;
		}
		
		if( backOption ) {
			int newIdx = amount - 1;
			menuItems[ newIdx ] = 0;
			menuIcons[ newIdx ] = 21;
		}
		
		if( Archive.slotsLocked ) {  
			if( mode == 32 && nextMode != 73 ) {
				menuIcons[ 1 ] = 117;

				menuIcons[ 0 ] = 117;
			}
		}
		
		try {
			if( Archive.progress[28 + 3] != 0 ||
					scriptRunning ||
					bestScore != -1 )
			{
				if( state != 6	&&
					state != 20	&&
					nextMode  != 73	&&
					state != 21 )
				{
					menuIcons[ 0 ] = 117;
				}
			}
		}
		catch( Exception exx ){;}
		

		menuState[4] = -1;
		menuState[5] = -1;
		// menuState: [0] selection, [1] count, [2] title id, [3] header id, [4]/[5] cancel check
		// and target, [6] saved icon of the selection.
		menuState[6] = menuIcons[selectedOption];
		cursorTimer = 35;
	}

	
	private static void drawMenu(Graphics g, boolean titleOnly, boolean anchorToMap,
										boolean animatedPointer )
	{
		g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
		
		String line = null;
		int maxWidth = 0;
		
		for( int i = 0; i < menuState[1] ; ++i ) {
			if( menuItems[ i ] >= 0 ){
				line = GloftPSID.getText( menuItems[ i ] );
				
				// append the item's extra text
				if( menuSuffixes[ i ] != null ) {
					line += menuSuffixes[ i ];
				}
				textFont.measure( line );
				
				if( Sprite.textWidth > maxWidth ) maxWidth = Sprite.textWidth;
			}
		}
		
		if( !titleOnly ) {
			textFont.measure( GloftPSID.getText( menuState[ 3 ] ) );
			
			if( Sprite.textWidth > maxWidth ) maxWidth = Sprite.textWidth;
		}
		
		textFont.measure( GloftPSID.getText( menuState[ 2 ] ) );
		if( Sprite.textWidth > maxWidth ) maxWidth = Sprite.textWidth;
		
		// Sprite.textWidth and Sprite.textHeight hold the last measured text size. Each entry is twice the text
		// height plus 1.
		final int itemHeight = (Sprite.textHeight << 1 ) + 1;
		int menuHeight = ( menuState[ 1 ] * itemHeight );
		int boxHeight = menuHeight + 26 + 1 ;
		int boxWidth = maxWidth += 38;
		
		// Minus binds tighter than the shift, so this is (320 - boxWidth) / 2 and centres the box.
		int boxX = SCREEN_WIDTH - boxWidth >> 1;
		int boxY = SCREEN_HEIGHT  - boxHeight - 10 >> 1;
		
		if( anchorToMap ) { // anchor the menu to a hit box of the HUD sprite
			AnimNode mapAnim = hudSprites[ 7 ];
			int hitBox[] = mapAnim.getHitBox( state == 15 ? 11 : 10 );
			boxY = hitBox[1] + 20;
			
			if( mode == 30 || mode == 31 ) {
				boxY -= 30;
			}
			
			boxX = hitBox[0] - boxWidth + 2;
		}
		
		if( !titleOnly ) Unit.drawBox( g, boxX, boxY, boxWidth, boxHeight + 3 , 0x408fcd, 0xffffff, 0x000000 );
		
		boxWidth -= 2;
		
		if( titleOnly ) {
			final int textSizeX = 0;
			final int textSizeY = 0;
			
			int dispStep = 65;
			int titleX = dispStep + boxX;
			Unit.drawBox( g, titleX, boxY - 13, boxWidth + 1, 13, 0xffffff, 0xffffff, 0x00000 );
			textFont.drawPage( g, GloftPSID.getText( menuState[ 2 ] ), titleX + ( ( boxWidth >> 1 ) ), boxY - 13 + 1 + 3 , 17, 1 );
		}
		else {
			
			g.setColor( 0xffffff );
			g.fillRect( 1 + boxX, 1 + boxY, boxWidth, 13 );
			textFont.drawPage( g, GloftPSID.getText( menuState[ 2 ] ), 1 + boxX + ( ( boxWidth >> 1 ) ), 1 + boxY + 3 , 17, 1 );
		}
		
		if( titleOnly ) return;
		
		int headerY = boxY + 13;
		
		int indent = 18;
		String menuText = null;
		
		g.setColor( 2114469 );
		g.fillRect( 1 + boxX, headerY, boxWidth, 13 );
		textFont.drawString( g,GloftPSID.getText( menuState[3] ), boxX + indent + 1, headerY + 4 , 20, 0 );
		
		// Steps through the 8 highlight colours once every 4 ticks of frameCounter.
		int highlightColor = highlightColors[(frameCounter >> 2) & 7 ];
		g.setColor( highlightColor );
		g.fillRect( 1 + boxX, headerY + 13 + (menuState[0]*itemHeight), boxWidth, itemHeight );
		
		int y_off = 0;
		int x_off = indent;
		int itemsTop = boxY + 13 + 13;
		int anchor = 20;
		
		for( int i = 0; i < menuState[1] ; ++i ) { // items
			y_off = itemsTop + ( i * itemHeight );
			
			menuText = GloftPSID.getText( menuItems[ i ] );
			
			// append the item's extra text
			if( menuSuffixes[ i ] != null ) {
				menuText += menuSuffixes[ i ];
			}
			
			if( menuItems[i] == 6 ) {
				textFont.drawPage( g, menuText, 1 + boxX + x_off, 1 + y_off + 2, anchor, 2 );
				textFont.measure( menuText );
				
				// blinking icon after the text
				if( isMoreGamesEnabled() && moreGamesVisited == 0 ) {
					// The icon shows on 2 of every 4 frames.
					if ( ( GameCanvas.frameCount & 0x3 ) < 2 ) {
						int linkIconX = boxX - 2 + 2+ x_off + Sprite.textWidth;
						
						uiSprites[ 3 ].paintAnimFrame( g, 26, 0, linkIconX, y_off - 7 + 3, 0, 0, 0 );
					}
				}
			}
			else {
				textFont.drawPage( g, menuText, 1 + boxX + x_off, 1 + y_off + 2, anchor, 1 );
			}
			
			if( menuIcons[ i ] != -1 ) {
				// draw the item's icon
				if( menuIcons[ i ] != 26 ) {
					uiSprites[ 3 ].paintAnimFrame( g, menuIcons[ i ], 0, boxX - 2 + 2, y_off - 7 + 3, 0, 0, 0 );
				}
			}

			if( mode == 31 || mode == 24 ) {
				if( trackedTarget[3] >= 0 ) {
					if( 191 + trackedTarget[3] == menuItems[ i ] ) { // mark the matching entry
						drawOverlay( g, boxX + indent - 8, y_off + 2 );
					}
				}
			}
		}
		
		if( animatedPointer ) {
			// The animated pointer appears only after cursorTimer, which setupMenu sets to 35
			// frames, has run out.
			if( cursorTimer <= 0 ) {
				int y_off2 =  boxY + boxHeight;
		
				hudSprites[19].drawFrame( g, boxX + boxWidth - 16, y_off2 - 16, 0 );
				hudSprites[19].advance();
				
			}
			else {
				--cursorTimer;
			}
		}
	}

	/* language menu */
	private static void drawLanguageMenu(Graphics g)
	{
		final int itemHeight = 16;
		
		int size_y = 30 + ( languageNames.length * itemHeight ); // the sum of all alternatives
		// With 4 languages, size_y = 30 + 64 = 94, so the box starts at 24 + 50 = 74.
		int y_offset = 24 + ( ( 195 - size_y ) >> 1 );
		
		int boxX = 75;
		int size_x = 170;
		
		Unit.drawBox( g, boxX, y_offset, size_x, size_y, 0x408fcd, 0x000000, 0x000000 );
		
		g.setColor( 1585787 );
		g.fillRect( 1 + boxX, y_offset + 1, size_x - 2, 13 );
		
		g.setColor( 3172793 );
		fullRedraw = true;
		String title = languageLabels[ selectedOption ];
		
		int centerX = boxX + ( size_x >> 1 ); // the horizontal middle of the menu
		textFont.drawString( g, title, centerX, y_offset + 2 + 6 - 3, 17, 0);
		y_offset += 22;
		
		int width = 0;
	
		// highlighted field
		int highlightY = y_offset + ( itemHeight * selectedOption );
		int iColor = highlightColors[( frameCounter >> 2 ) & 7 ];
		g.setColor( iColor );
		g.fillRect( 1 + boxX, highlightY , size_x - 2, itemHeight );
		
		y_offset += 4;
		final String[] elements = languageNames;
		
		for( int i = 0; i < elements.length; ++i, y_offset += itemHeight )
		{
			textFont.drawPage( g, elements[ i ], centerX, y_offset, 17, 0 );
			if( Sprite.textWidth > width ) {
				width = Sprite.textWidth;
			}
		}
		
		// region arrow indicators
		uiSprites[3].paintFrame( g, 19, 1 + boxX, highlightY - 3, 0, 0, 0 );
		
		AnimNode cursor = hudSprites[17];
		cursor.setSequence( 17 );
		
		int scrMidX = SCREEN_WIDTH >> 1;
		// Sprite positions use 8 fractional bits.
		cursor.x = ( scrMidX - ( width >> 1 )  ) << 8;
		cursor.y = ( highlightY - 3 ) << 8;
		
		if( cursorTimer <= 0 ) {
			hudSprites[19].drawFrame( g, 226, y_offset - 8, 0 );
			hudSprites[19].advance();
		}
		else {
			--cursorTimer;
		}
		// endregion of the arrows indicators
		
		if( keys[ 1 ] < 0 && selectedOption > 0 ) { // up
			selectedOption--;
			cursorTimer = 35;
			return;
		}
		
		if( keys[ 2 ] < 0 && selectedOption < languageNames.length - 1 ) { // down
			selectedOption++;
			cursorTimer = 35;
			return;
		}
		
		if( firePressed ) {
			if( 6 != state ) { // do not activate for the main screen
				Unit.dialogText = null;
			}
		}
	}

	private static void moveMenuCursor( boolean checkCancel )
	{
		if ( checkCancel ) {
			if ( firePressed && ( menuState[4] == -1 ) ){
				nextMode = menuState[5];
			}
		}
		// Order matters: the old selection's saved icon is restored before moving. The new one's
		// icon is saved in menuState[6] before being replaced by icon 17.
		menuIcons[ menuState[0] ] = menuState[6];
		
		// A negative key state counts as pressed. Movement wraps at both ends, unlike the language
		// menu, which stops.
		if( keys[ 1 ] < 0 ) { // up
			if( menuState[0] > 0 ) {
				menuState[0]--;
			}
			else {
				menuState[0] = ( menuState[1] - 1 );
			}
			cursorTimer = 35;
		}
		
		if( keys[ 2 ] < 0 ) { // down
			if( menuState[0] < menuState[1] - 1 ) {
				menuState[0]++;
			}
			else {
				menuState[0] = 0;
			}
			cursorTimer = 35;
		}
		
		menuState[6] = menuIcons[ menuState[0] ];
		menuIcons[ menuState[0] ] = 17;
	}
	
	/**
	 * Big-endian; readShort is the matching reader. The short is widened with its sign, but the
	 * byte cast keeps only bits 8 to 15.
	 */
	private static void writeShort( short s, byte[] dest, int offset ) {
		dest[ offset ] = (byte) (s >>> 8  );
		dest[ offset + 1 ] = (byte) (s & 0xFF );	
	}

	static int readShort( byte[] src, int offset ) {
		// The cast applies to the high byte only, so the result is sign-extended: bytes 0xFF,0xFE
		// read back as -2, not 65534.
		return (short)( (src[ offset] & 0xFF ) << 8 ) | ( src[offset + 1] & 0xFF );
	}

	private static void writeInt( int n, byte[] dest, int offset ) {
		dest[ offset ] = (byte)( n >>> 24 );
		dest[ offset + 1 ] = (byte) ( n >>> 16 );
		dest[ offset + 2 ] = (byte) ( n >>> 8 );

		dest[ offset + 3 ] = (byte)( n & 0xFF );
	}

	static int readInt( byte[] src, int offset ) {
        return (src[ offset + 0 ] & 0xFF) << 24 |
				(src [ offset + 1 ] & 0xFF) << 16 |
				(src [ offset + 2 ] & 0xFF) << 8 |
				(src [ offset + 3 ] & 0xFF);
	}

	private static void writeLong( long l, byte[] dest, int offset ) {
		dest[ offset ] = (byte)( l >>> 56);
		dest[ offset + 1 ] = (byte)( l >>> 48);
		dest[ offset + 2 ] = (byte)( l >>> 40);
		dest[ offset + 3 ] = (byte)( l >>> 32);
		dest[ offset + 4 ] = (byte)( l >>> 24);
		dest[ offset + 5 ] = (byte)( l >>> 16);
		dest[ offset + 6 ] = (byte)( l >>> 8);
		dest[ offset + 7] = (byte)( l & 0xFF);
	}
		
	// allocation free
	static long readLong( byte[] src, int offset) {
		// Each byte is widened to long before shifting; an int shift by 56 would only shift by 24,
		// since int shift counts are taken modulo 32.
		return ( (long)(src[ offset + 0] & 0xFF ) << 56 ) |
			   ( (long)(src[ offset + 1] & 0xFF ) << 48 ) |
			   ( (long)(src[ offset + 2] & 0xFF ) << 40 ) |
			   ( (long)(src[ offset + 3] & 0xFF ) << 32 ) |
			   ( (long)(src[ offset + 4] & 0xFF ) << 24 ) |
			   ( (long)(src[ offset + 5] & 0xFF ) << 16 ) |
			   ( (long)(src[ offset + 6] & 0xFF ) << 8) |
			   ( (long)(src[ offset + 7] & 0xFF) );
	}

    /**
     * Slot one keeps a single byte, moreGamesVisited. Loading an empty store returns false and sets
     * moreGamesVisited to 0.
     */
    private static boolean accessMoreGamesVisited(boolean save, boolean fromHeader) {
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
                    moreGamesVisited = singleByte[0];
                    if (fromHeader) {
                        return true;
                    }
                } catch (InvalidRecordIDException e) {
                    enumeration.reset();
                    moreGamesVisited = 0;
                    return false;
                }
            } else {
                // moreGamesVisited is kept as one signed byte, so values outside -128..127 wrap.
                singleByte[0] = (byte) moreGamesVisited;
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
    private static boolean accessSaveData(boolean save, boolean fromHeader, boolean settingsOnly) {
        return accessSaveDataFlagged(save, fromHeader, settingsOnly, false);
    }

    static boolean accessSaveDataFlagged(boolean save, boolean fromHeader, boolean settingsOnly, boolean snapshot) {
        return accessSaveDataFull(save, fromHeader, settingsOnly, snapshot, false);
    }

    private static boolean accessSaveDataFull(boolean save, boolean fromHeader, boolean settingsOnly,boolean snapshot, boolean forceLang) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            if (dataBuffer == null) {
                dataBuffer = new byte[5453];
            }
            // A snapshot save only fills altSaveBuffer and returns at 300,
            // so it leaves the store unopened and enumeration null.
            if (!save || !snapshot) {
                store = RecordStore.openRecordStore(new StringBuffer().append("Pop_Superstar").append(0).toString(), true);
                enumeration = store.enumerateRecords(null, null, false);
            }

            // The language byte is only read or written on screen state 0 or when forced. An empty
            // record on load leaves levelCount at 1, and no record yet leaves it as it is.
            if (state == 0 || forceLang) {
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
                } else if (langIterator.hasNextElement()) {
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
                if (!snapshot && altSaveBuffer != null && altSaveBuffer[5254] >= 0) {
                    altSaveBuffer[1] = (byte) saveReminder;
                    altSaveBuffer[5255] = (byte) (hintsOn ? 1 : 0);
                    if (enumeration.hasNextElement()) {
                        store.setRecord(enumeration.nextRecordId(), altSaveBuffer, 0, altSaveBuffer.length);
                    } else {
                        store.addRecord(altSaveBuffer, 0, altSaveBuffer.length);
                    }
                    return true;
                }

                byte[] saveBuffer;
                if (snapshot) {
                    if (altSaveBuffer == null) {
                        altSaveBuffer = new byte[5453];
                    }
                    saveBuffer = altSaveBuffer;
                    altSaveBuffer[5254] = 1;
                } else {
                    saveBuffer = dataBuffer;
                }
                // Bytes 1 and 5255 are refreshed on every save. The rest of the layout is filled
                // only when settingsOnly is false.
                saveBuffer[1] = (byte) saveReminder;
                saveBuffer[5255] = (byte) (hintsOn ? 1 : 0);
                if (!settingsOnly) {
                    Unit actor = actors[0];
                    // The layout from 2 to 45 holds the actor stats, then ints at 46, 50, 54 and
                    // 58 and the item byte at 62.
                    for (int i = 0; i < Unit.statCount; ++i) {
                        saveBuffer[2 + i] = (byte) actor.stats[i];
                    }
                    writeInt(actor.position[0], saveBuffer, 46);
                    writeInt(actor.position[1], saveBuffer, 50);
                    writeInt(actor.stats[27], saveBuffer, 54);
                    writeInt(actor.stats[26], saveBuffer, 58);
                    saveBuffer[62] = (byte) currentPlace;
                    writeLong(Archive.gameTime, saveBuffer, 63);
                    for (int i = 0; i < 32; ++i) {
                        saveBuffer[71 + i] = Archive.progress[i];
                    }
                    for (int i = 0; i < 16; ++i) {
                        saveBuffer[103 + i] = Archive.eventFlags[i];
                    }
                    for (int i = 0; i < 10; ++i) {
                        saveBuffer[119 + i] = Unit.inventoryIds[i];
                        saveBuffer[129 + i] = Unit.inventoryCounts[i];
                    }
                    for (int i = 0; i < Unit.statCount; ++i) {
                        // The 43 values are stored as shorts, 86 bytes ending at 224, so each is
                        // cut to 16 bits.
                        writeShort((short) Unit.baseValues[i], saveBuffer, 139 + (i << 1));
                    }
                    for (int i = 0; i < actor.traits.length; ++i) {
                        saveBuffer[225 + i] = actor.traits[i];
                    }
                    for (int i = 0; i < 64; ++i) {
                        if (i < Archive.lastActionTime.length) {
                            writeLong(Archive.lastActionTime[i], saveBuffer, 265 + (i << 3));
                        }
                    }
                    for (int i = 0; i < 50; ++i) {
                        saveBuffer[777 + i] = (byte) Unit.friendList[i];
                    }
                    for (int i = 0; i < 168; ++i) {
                        saveBuffer[827 + i] = Unit.mapStates[i];
                    }
                    writeInt(Unit.progressValue, saveBuffer, 995);

                    // Text is "y;x;zone", cut at 200 characters or zero-padded to fill them.
                    String tileText = new StringBuffer().append(alignedY).append(";").append(alignedX).append(";").append(Unit.zone).toString();
                    for (int i = 0; i < 200; ++i) {
                        if (i < tileText.length()) {
                            saveBuffer[999 + i] = (byte) tileText.charAt(i);
                        } else {
                            saveBuffer[999 + i] = 0;
                        }
                    }
                    writeShort((short) Unit.areaId, saveBuffer, 1199);
                    for (int i = 0; i < 43; ++i) {
                        saveBuffer[1201 + i] = slotStates[i];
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
                        Unit character = actors[i];
                        int offset = 1254 + recordIndex * 80;
                        if (character != null && character.place != null) {
                            // Up to 50 character records of 80 bytes fit from 1254 up to 5254. One
                            // more returns false before anything is written, leaving the buffer
                            // partly updated.
                            if (recordIndex >= 50) {
                                return false;
                            }
                            saveBuffer[offset + 0] = (byte) i;
                            // When fewer than three links exist, the rest are stored as -1. Null
                            // links leave these three bytes as they were.
                            if (character.links != null) {
                                for (int j = 0; j < 3; ++j) {
                                    saveBuffer[offset + 1 + j] = j < character.links.length ? character.links[j] : (byte) -1;
                                }
                            }
                            for (int j = 0; j < Unit.statCount; ++j) {
                                saveBuffer[offset + 4 + j] = (byte) character.stats[j];
                                if (j == 1) {
                                    // The byte math wraps, so this equals subtracting 110: a
                                    // stats[1] of 400 is stored as 34, the same as 400 - 366.
                                    saveBuffer[offset + 4 + j] -= 366;
                                }
                            }
                            for (int j = 0; j < 21; ++j) {
                                saveBuffer[offset + 47 + j] = character.props[j];
                            }
                            for (int j = 0; j < 2; ++j) {
                                saveBuffer[offset + 68 + j] = character.place[j];
                            }
                            writeInt(character.position[0], saveBuffer, offset + 70);
                            writeInt(character.position[1], saveBuffer, offset + 74);
                            saveBuffer[offset + 78] = (byte) character.direction;
                            // One byte records whether the character's sprite state is nonzero.
                            saveBuffer[offset + 79] = (byte) (sprites[character.props[5] & 255].flags == 0 ? 0 : 1);
                            ++recordIndex;
                        }
                    }
                    for (int i = 0; i < 9; ++i) {
                        writeShort(trackedTarget[0 + i], saveBuffer, 5256 + (i << 1));
                    }
                    writeShort((short) bannerTextId, saveBuffer, 5274);
                    // The 61 best scores take the last bytes, 5392 to 5452, after the play time.
                    for (int i = 0; i < 61; ++i) {
                        saveBuffer[saveBuffer.length - (i + 1)] = (byte) bestScores[i];
                    }
                    for (int i = 0; i < 1; ++i) {
                        writeInt(scriptObjectSlot[i], saveBuffer, 5335 + (i * 4 + 0) * 4);
                        writeInt(scriptObjectX[i], saveBuffer, 5335 + (i * 4 + 1) * 4);
                        writeInt(scriptObjectY[i], saveBuffer, 5335 + (i * 4 + 2) * 4);
                        writeInt(scriptObjectSequence[i], saveBuffer, 5335 + (i * 4 + 3) * 4);
                    }
                    for (int i = 0; i < 6; ++i) {
                        // Bits are only ORed in here, so a bit already set in the buffer stays
                        // set.
                        saveBuffer[5351] |= Unit.tradeAvailable[i] << i;
                    }
                    if (labels[2] == null) {
                        saveBuffer[5352] = 0;
                    } else {
                        saveBuffer[5352] |= 1;
                    }

                    saveBuffer[5353] = 0;
                    if (featureUnlocked) {
                        saveBuffer[5353] |= 1;
                    }
                    if (secondExtraUnlocked) {
                        saveBuffer[5353] |= 2;
                    }

                    for (int i = 0; i < 7; ++i) {
                        writeInt(playerStats[i], saveBuffer, 5356 + i * 4);
                    }
                    // Elapsed time is stored rather than a clock value, and 356 rebuilds
                    // playStartTime from it. A saved 90000 makes playStartTime now minus 90000, so play
                    // time carries over.
                    writeLong(System.currentTimeMillis() - playStartTime, saveBuffer, 5384);
                    saveBuffer[5355] = (byte) boostGauge;
                    if (snapshot) {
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
                // A record shorter than the full 5453-byte layout is treated as no save.
                if (headerData.length < 5453) {
                    return false;
                }
                System.arraycopy(headerData, 0, dataBuffer, 0, headerData.length);
                // A header load only fills dataBuffer and changes no game state.
                if (fromHeader) {
                    return true;
                }

                for (int i = 0; i < 6; ++i) {
                    Unit.tradeAvailable[i] = (byte) ((dataBuffer[5351] & (1 << i & 255)) != 0 ? 1 : 0);
                }
                if (dataBuffer[5352] <= 0) {
                    labels[2] = null;
                } else {
                    labels[2] = "";
                }
                if ((dataBuffer[5353] & 1) != 0) {
                    featureUnlocked = true;
                }
                if ((dataBuffer[5353] & 2) != 0) {
                    secondExtraUnlocked = true;
                }
                saveReminder = dataBuffer[1];
                hintsOn = (dataBuffer[5255] > 0);
                // With settingsOnly, only the settings bytes and flags above are restored.
                if (settingsOnly) {
                    return true;
                }

                currentPlace = dataBuffer[62];
                for (int i = 0; i < 61; ++i) {
                    bestScores[i] = dataBuffer[dataBuffer.length - (i + 1)];
                }
                Archive.continueGame = true;
                Archive.gameTime = readLong(dataBuffer, 63);
                setBannerText(readShort(dataBuffer, 5274)); // the goal, which resetLevel cleared
                System.arraycopy(dataBuffer, 103, Archive.eventFlags, 0, 16);
                for (int i = 0; Archive.lastActionTime != null && i < Archive.lastActionTime.length && i < 64; ++i) {
                    Archive.lastActionTime[i] = readLong(dataBuffer, 265 + (i << 3));
                }
                boostGauge = dataBuffer[5355];
                if (playerStats == null) {
                    playerStats = new int[7];
                }
                for (int i = 0; i < 7; ++i) {
                    playerStats[i] = readInt(dataBuffer, 5356 + (i << 2));
                }
                // A game started by Continue has no pageEntries yet.
                if (pageEntries == null) {
                    pageEntries = new int[initialPageEntries.length];
                }
                System.arraycopy(initialPageEntries, 0, pageEntries, 0, initialPageEntries.length);
                pageEntriesReady = false;
                playStartTime = System.currentTimeMillis() - readLong(dataBuffer, 5384);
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
			if (Unit.dialogText.equals(GloftPSID.getText(12))) {
				messageKind = 1;
			}
			if (Unit.dialogText.equals(GloftPSID.getText(513))) {
				messageKind = 2;
			}
			if (messageKind != 0) {
				askConfirm = true;
			}
			// Confirmation is dropped when isMoreGamesEnabled() is false, whatever the message.
			if (!isMoreGamesEnabled()) {
				askConfirm = false;
			}
		} catch (Exception e) {
		}

		// A null message throws inside the try above, which leaves askConfirm false and the menu a
		// plain list.
		String message = Unit.dialogText == null ? null : Unit.wrapText(Unit.dialogText, 138);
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
		if (!askConfirm && active && dialogType >= 0) {
			selectedOption = dialogType;
		}

		textFont.drawString(graphics, GloftPSID.getText(titleId), 160, y + 2 + 6 - 3, 17, 0);

		y += 22;
		if (message != null) {
			textFont.drawPage(graphics, message, 160, y, 17, 0);
		}

		int textY = y + messageHeight;
		int maxWidth = 0;
		// The highlight is placed from the current choice before the options are drawn.
		int highlightY = textY + selectedOption * 16;
		// The highlight colour cycles through the 8 entries, changing every 4 steps of frameCounter.
		graphics.setColor(highlightColors[(frameCounter >> 2) & 7]);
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

				textFont.drawPage(graphics, GloftPSID.getText(textId), 160, textY, 17, option == 0 ? 2 : 0);
			} else {
				textFont.drawPage(graphics, GloftPSID.getText(firstOptionId + option), 160, textY, 17, 0);
			}
			// textWidth is read after each draw so that the cursor can sit left of the widest
			// option.
			if (Sprite.textWidth > maxWidth) {
				maxWidth = Sprite.textWidth;
			}
			textY += 16;
		}
		AnimNode cursor = hudSprites[17];
		cursor.setSequence(17);
		// Sprite positions are 8.8 fixed point. A widest option of 80 px gives x = 80, which is
		// 20480.
		cursor.x = ((120 - (maxWidth >> 1)) << 8);
		cursor.y = ((highlightY - 3) << 8);
		cursor.drawWithParents(graphics);
		// The bottom arrow stays hidden for 35 frames after the selection moves.
		if (cursorTimer <= 0) {
			hudSprites[19].drawFrame(graphics, 226, textY - 8, 0);
			hudSprites[19].advance();
		}
		else {
			--cursorTimer;
		}
		// A negative key state counts as pressed. The choice stays within 0..optionCount-1.
		if ((keys[1] < 0) && (selectedOption > 0)) {
			--selectedOption;
			cursorTimer = 35;
		} else if ((keys[2] < 0) && (selectedOption < optionCount - 1)) {
			++selectedOption;
			cursorTimer = 35;
		} else if ((firePressed) && (6 != state)) {
			lastKey = -1;
			Unit.dialogText = null;
		}
		if (askConfirm) {
			drawSoftKeys(-21, -1);
		}
	}

	private void runSelectScreen(int screenMode)
	{
		mapX = screenMode;
		final Unit player = actors[0];
		final AnimNode actionSprite = sprites[0];
		// Example: stats[0] = 1 gives bodyEntry 10 and gender 1.
		int bodyEntry = 8 + player.stats[0] * 2;
		int gender = (bodyEntry - 8) / 2;

		// 首次进入时加载资源并初始化各选项
		if(!GameCanvas.dialogCompact)
		{
			// scrollOffsets layout: [0..5] are the option counts for rows 0-5. [6], [7] and [8] are
			// the scroll offsets of list rows 1, 3 and 5 (index 6 + row / 2). [11] records whether
			// a key has been pressed during name entry.
			scrollOffsets = new int[12];
			GloftPSID.openPack("/14");
			loadSprite(10, GameCanvas.uiSprites, 10, true, true, 1, false, true);
			GameCanvas.hudSprites[23] = new AnimNode(uiSprites[10], 0, 0, null);
			GameCanvas.hudSprites[24] = new AnimNode(uiSprites[10], 0, 0, null);
			loadSprite(1, GameCanvas.uiSprites, 1, true, true, 1, false, true);
			GameCanvas.hudSprites[25] = new AnimNode(uiSprites[1], 0, 0, null);
			GameCanvas.hudSprites[26] = new AnimNode(uiSprites[1], 0, 0, null);
			GameCanvas.hudSprites[25].setSequence(0);
			GameCanvas.hudSprites[26].setSequence(1);
			Unit.outfitFlags[0] = 0;
			Unit.outfitFlags[1] = 0;
			initLayout();
			if(screenMode != 0)
			{
				GameCanvas.selections[0] = player.stats[0];
				// Reverse lookup: bodyIndexMap maps a row position to a stats[3] value. If
				// nothing matches, selections[1] keeps its previous value.
				for(int i = 0; i < bodyIndexMap.length; ++i)
				{
					if(bodyIndexMap[i] == player.stats[3])
					{
						GameCanvas.selections[1] = i;
						break;
					}
				}
				GameCanvas.selections[2] = player.stats[6];
				for(int xPos = 0; xPos < 23; ++xPos)
				{
					if(GameCanvas.paletteTriples[xPos * 3] == player.stats[7])
					{
						GameCanvas.selections[3] = xPos;
						break;
					}
				}
				GameCanvas.selections[4] = player.stats[4];
				GameCanvas.selections[5] = player.stats[5];
				// Scroll so the restored choice is the last visible entry. Example: a window of 5
				// with choice 7 gives offset 3, which shows entries 3..7.
				if(GameCanvas.selections[3] >= GameCanvas.visibleCounts[5])
				{
					GameCanvas.scrollOffsets[7] = GameCanvas.selections[3] - GameCanvas.visibleCounts[5] + 1;
				}
				if(GameCanvas.selections[5] >= GameCanvas.visibleCounts[5])
				{
					GameCanvas.scrollOffsets[8] = GameCanvas.selections[5] - GameCanvas.visibleCounts[5] + 1;
				}
			}
			else
			{
				initCustomization(player);
			}
			Unit.setIdle(false);
			player.setOutfit(8 + player.stats[0] * 2, 0, true);
			Unit.outfitFlags[0] = 0;
			Unit.outfitFlags[1] = 0;
			// A new game starts on row 0. Editing an existing unit starts on row 2.
			GameCanvas.subState = screenMode == 0 ? 0 : 2;
			GameCanvas.fullRedraw = true;
			GloftPSID.playSound(21, -1);
			GameCanvas.hudSprites[23].setSequence(0);
			GameCanvas.hudSprites[24].setSequence(9);
			int rows = -1;
			int cols = 0;
			if(GameCanvas.subState == 3 || GameCanvas.subState == 6)
			{
				rows = 5;
			}
			if(GameCanvas.subState == 4 || GameCanvas.subState == 7)
			{
				rows = 2;
			}
			if(GameCanvas.subState == 5 || GameCanvas.subState == 8)
			{
				rows = 4;
			}
			if(rows != -1)
			{
				final int xPos = 1 + GameCanvas.spriteGrid[gender][5].totalWidth / GameCanvas.partTypeCounts[gender][5];
				GameCanvas.listState[0] = xPos;
				GameCanvas.listState[1] = rows;
			}
			scrollOffsets[0] = 2;
			scrollOffsets[1] = 9;
			scrollOffsets[2] = animData[gender].length / 3;
			scrollOffsets[3] = 23;
			scrollOffsets[4] = 1 + GameCanvas.spriteGrid[gender][5].totalWidth / GameCanvas.partTypeCounts[gender][5] - 3;
			scrollOffsets[5] = GameCanvas.spriteGrid[gender][5].paletteCount;
			buildBackdrop(screenMode);
			// Marks the screen as initialised. Both exits clear it, so the next entry reloads
			// resources and rebuilds the backdrop.
			GameCanvas.dialogCompact = true;
		}
		GameCanvas.graphics.drawImage(backImage, 0, 0, 0);
		// Positions are fixed-point with 8 fractional bits. Example: 262 << 8 = 67072.
		actionSprite.x = (GameCanvas.subState != 999 ? 262 : 160) << 8;
		actionSprite.y = (GameCanvas.subState == 999 ? 104 : 144) << 8;
		actionSprite.owner.palette = (player.props[15]);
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
			final byte[] sequences = GameCanvas.buffer;
			actionSprite.setSequence(sequences[1 + sequences[0]]);
		}
		if(GameCanvas.subState == 999)
		{
			GameCanvas.hudSprites[25].x = (GameCanvas.hudSprites[26].x = actionSprite.x);
			GameCanvas.hudSprites[25].y = (GameCanvas.hudSprites[26].y = actionSprite.y);
			GameCanvas.hudSprites[25].drawWithParents(GameCanvas.graphics);
			GameCanvas.hudSprites[25].advance();
			GameCanvas.hudSprites[26].drawWithParents(GameCanvas.graphics);
			GameCanvas.hudSprites[26].advance();
			GameCanvas.textFont.drawString(GameCanvas.graphics, GameCanvas.playerName, 160, 28 + GameCanvas.rowY[3], 3, 0);
		}
		else
		{
			if(Unit.dialogText == null)
			{
				final int spriteIndex = GameCanvas.subState == 0 ? 7 : 15;
				final int markerX = GameCanvas.row1Center - (player.stats[0] == 1 ? 0 : arrowSpan);
				if(screenMode == 0)
				{
					// (h + 1) >> 1 is half the height rounded up. Example: h = 15 moves the frame
					// up 8 pixels.
					this.boxSprite.paintFrame(GameCanvas.graphics, spriteIndex, markerX, GameCanvas.rowY[0] - (this.boxSprite.getFrameHeight(spriteIndex) + 1 >> 1), 0, 0, 0);
				}
				drawCursors(GameCanvas.graphics, screenMode, GameCanvas.subState);
				GameCanvas.hudSprites[23].drawFrame(GameCanvas.graphics, GameCanvas.labelCenterX, GameCanvas.rowY[GameCanvas.subState], 0);
				GameCanvas.hudSprites[23].advance();
				if(GameCanvas.subState != 2 && GameCanvas.subState != 4)
				{
					if(GameCanvas.subState == 1 || GameCanvas.subState == 3 || GameCanvas.subState == 5)
					{
						if(++GameCanvas.selectedOption >= GameCanvas.arrowBounceOffsets.length)
						{
							GameCanvas.selectedOption -= GameCanvas.arrowBounceOffsets.length;
						}
						final int left = GameCanvas.rowStartX[GameCanvas.subState];
						final int right = GameCanvas.rowStartX[GameCanvas.subState];
						// The arrows bounce with the arrowBounceOffsets pattern 1,1,2,3,3,2. The right
						// arrow sits cellStep * visibleCounts[subState] - 2 pixels right of the left
						// one. Example: stride 20 with 5 visible gives 98.
						final int rightArrowOffset = GameCanvas.cellStep * GameCanvas.visibleCounts[GameCanvas.subState] - 2;
						this.boxSprite.paintFrame(GameCanvas.graphics, 18, left - GameCanvas.arrowBounceOffsets[GameCanvas.selectedOption], GameCanvas.rowY[GameCanvas.subState], 0, 0, 0);
						this.boxSprite.paintFrame(GameCanvas.graphics, 19, right + rightArrowOffset + GameCanvas.arrowBounceOffsets[GameCanvas.selectedOption], GameCanvas.rowY[GameCanvas.subState], 0, 0, 0);
					}
				}
				else
				{
					GameCanvas.hudSprites[24].drawFrame(GameCanvas.graphics, GameCanvas.row3Center, GameCanvas.rowY[GameCanvas.subState], 9);
					GameCanvas.hudSprites[24].advance();
				}
			}
			if(screenMode == 0)
			{
				GameCanvas.textFont.measure(GloftPSID.getText(206));
				GameCanvas.textFont.drawPage(GameCanvas.graphics, GloftPSID.getText(206), 1 + GameCanvas.labelCenterX, GameCanvas.rowY[0], 3, 0);
				GameCanvas.textFont.drawPage(GameCanvas.graphics, GloftPSID.getText(209), 2 + GameCanvas.labelCenterX, GameCanvas.rowY[1], 3, 0);
			}
			GameCanvas.textFont.drawPage(GameCanvas.graphics, GloftPSID.getText(525), 2 + GameCanvas.labelCenterX, GameCanvas.rowY[2], 3, 0);
			GameCanvas.textFont.drawPage(GameCanvas.graphics, GloftPSID.getText(526), 2 + GameCanvas.labelCenterX, GameCanvas.rowY[3], 3, 0);
			GameCanvas.textFont.drawPage(GameCanvas.graphics, GloftPSID.getText(525), 2 + GameCanvas.labelCenterX, GameCanvas.rowY[4], 3, 0);
			GameCanvas.textFont.drawPage(GameCanvas.graphics, GloftPSID.getText(526), 2 + GameCanvas.labelCenterX, GameCanvas.rowY[5], 3, 0);
			GameCanvas.textFont.drawPage(GameCanvas.graphics, GloftPSID.getText(textIds[player.stats[0]][GameCanvas.selections[2]]), GameCanvas.row3Center, GameCanvas.rowY[2] + 1, 3, 0);
			// Shows 'A' plus the choice index. Example: 2 shows 'C'.
			GameCanvas.textFont.drawPage(GameCanvas.graphics, GloftPSID.getText(527) + " " + ((char) (65 + GameCanvas.selections[4])), GameCanvas.row5Center, GameCanvas.rowY[4] + 1, 3, 0);
		}
		if(Unit.dialogText != null)
		{
			if(keepMenuState)
			{
				GameCanvas.menuKind = 1;
				GameCanvas.keepMenuState = false;
			}
			++GameCanvas.frameCounter;
			drawPopupMenu(GameCanvas.graphics, 532, 249, 2);
			if(GameCanvas.firePressed)
			{
				// This reads as choiceIndex == 1 || (screenMode == 0 && subState != 999).
				if(GameCanvas.choiceIndex == 1 || screenMode == 0 && GameCanvas.subState != 999)
				{
					GloftPSID.playSound(21, -1);
				}
				// Choice 1 closes the dialog. Outside name entry, editing resumes at row 2.
				if(GameCanvas.choiceIndex == 1)
				{
					Unit.dialogText = null;
					if(GameCanvas.subState != 999)
					{
						GameCanvas.subState = 2;
					}
					return;
				}
				if(screenMode == 0)
				{
					if(GameCanvas.subState == 999)
					{
						// 名字已确认，进入游戏
						GloftPSID.unloadSound(21);
						GameCanvas.backImage = null;
						GameCanvas.dialogCompact = false;
						Unit.setIdle(true);
						state = 8; subState = 0;
						Unit.showDialog("", -1, true);
						// Clears bit 256 of stateFlags.
						Unit.stateFlags &= -257;
						goToLocation(4);
						setMarkerType(4);
						GameCanvas.isLoading = false;
						GameCanvas.boostGauge = -1;
						GameCanvas.playStartTime = System.currentTimeMillis();
						GameCanvas.playerStats = new int[7];
						GameCanvas.playerStats[0] = 2;
						GameCanvas.playerStats[1] = 2;
						// The array is reused once allocated, and the copy always resets all 16
						// entries from initialPageEntries.
						if(GameCanvas.pageEntries == null)
						{
							GameCanvas.pageEntries = new int[GameCanvas.initialPageEntries.length];
						}
						System.arraycopy(initialPageEntries, 0, GameCanvas.pageEntries, 0, initialPageEntries.length);
						GameCanvas.pageEntriesReady = false;
						for(int i = 0; i < GameCanvas.slotStates.length; ++i)
						{
							GameCanvas.slotStates[i] = -1;
						}
						Unit.applyOutfit(actors[0].stats[6], -1, actors[0].stats[7]);
						Unit.applyOutfit(-1, actors[0].stats[8], actors[0].stats[9]);
						return;
					}
					// 切换到输入名字
					GameCanvas.subState = 999;
					GameCanvas.listState[2] = 0;
					GameCanvas.listState[3] = -1;
					GameCanvas.listState[4] = -1;
					GameCanvas.listState[5] = -1;
					if(player.stats[0] == 0)
					{
						// Default names fill ten characters. Line 323 puts the cursor at 5, just
						// after the name.
						GameCanvas.playerName = "KEVIN-----";
					}
					else
					{
						GameCanvas.playerName = "CINDY-----";
					}
					GameCanvas.listState[2] = 5;
					GameCanvas.editedName = null;
					clearKeys();
					buildBackdrop(999);
					return;
				}
				GloftPSID.unloadSound(21);
				GameCanvas.backImage = null;
				GameCanvas.dialogCompact = false;
				Unit.setIdle(true);
				GameCanvas.hudSprites[23] = null;
				GameCanvas.hudSprites[24] = null;
				releaseItem(10);
				GameCanvas.hudSprites[25] = null;
				GameCanvas.hudSprites[26] = null;
				releaseItem(1);
				Archive.reset();
				GameCanvas.state = 8;
				GameCanvas.mode = 0;
				actionSprite.setSequence(0);
				GameCanvas.fullRedraw = true;
				// Sets the low seven bits of dirtyFlags (127).
				GameCanvas.dirtyFlags |= 127;
				return;
			}
		}
		else
		{
			if(GameCanvas.subState == 999)
			{
				// editedName holds the name as it was before this frame's blink marker. Restoring
				// it first keeps a '?' from being left in the stored name.
				if(GameCanvas.editedName == null)
				{
					GameCanvas.editedName = GameCanvas.playerName;
				}
				else
				{
					GameCanvas.playerName = GameCanvas.editedName;
				}
				// Keypad multi-tap letters. Button 8 gives a space.
				final char[][] keyLetters = {{'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}, {' '}};
				int pressedButton = -1;
				if(GameCanvas.listState[2] <= 8)
				{
					if(!GameCanvas.keyFromGameAction)
					{
						if(GameCanvas.keys[1] < 0)
						{
							pressedButton = 0;
						}
						if(GameCanvas.keys[8] < 0)
						{
							pressedButton = 1;
						}
						if(GameCanvas.keys[3] < 0)
						{
							pressedButton = 2;
						}
						if(GameCanvas.firePressed)
						{
							pressedButton = 3;
						}
						if(GameCanvas.keys[4] < 0)
						{
							pressedButton = 4;
						}
						if(GameCanvas.keys[9] < 0)
						{
							pressedButton = 5;
						}
						if(GameCanvas.keys[2] < 0)
						{
							pressedButton = 6;
						}
						if(GameCanvas.keys[10] < 0)
						{
							pressedButton = 7;
						}
						if(GameCanvas.keys[6] < 0)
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
						// listState[4] accumulates idle time and is reset to 0 on every press.
						GameCanvas.listState[4] += GameCanvas.frameDelta;
					}
					else
					{
						// 第一次按键时清空默认名字
						if(GameCanvas.scrollOffsets[11] == 0)
						{
							GameCanvas.listState[2] = 0;
							GameCanvas.scrollOffsets[11] = 1;
							GameCanvas.lastLetter = -1;
							GameCanvas.playerName = "---------";
						}
						// Pressing the same button again cycles within its letters. Example:
						// button 5 has four letters, so the index goes 0..3 and back to 0.
						if(GameCanvas.listState[5] == pressedButton)
						{
							int letterIndex = GameCanvas.listState[3];
							++letterIndex;
							GameCanvas.listState[3] = letterIndex;
							letterIndex = GameCanvas.listState[3];
							final char[] keyAlphabet = keyLetters[pressedButton];
							letterIndex %= keyAlphabet.length;
							GameCanvas.listState[3] = letterIndex;
						}
						else
						{
							// Pressing a different button while one is pending moves the cursor to
							// the next slot.
							if(GameCanvas.listState[5] >= 0)
							{
								GameCanvas.listState[2]++;
							}
							GameCanvas.listState[3] = 0;
						}
						GameCanvas.listState[5] = pressedButton;
						GameCanvas.listState[4] = 0;
					}
				}
				if(GameCanvas.listState[2] <= 8)
				{
					if(GameCanvas.listState[5] >= 0)
					{
						GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.listState[2]) + (char) GameCanvas.lastLetter + GameCanvas.playerName.substring(GameCanvas.listState[2] + 1, GameCanvas.playerName.length());
						GameCanvas.listState[2]++;
						GameCanvas.listState[4] = 0;
						GameCanvas.listState[5] = -1;
						// A character outside A-Z and a-z is written and then erased this same
						// frame, because keys[13] < 0 sends control into the backspace branch
						// below.
						if((GameCanvas.lastLetter < 65 || GameCanvas.lastLetter > 90) && (GameCanvas.lastLetter < 97 || GameCanvas.lastLetter > 122))
						{
							GameCanvas.keys[13] = -1;
						}
						GameCanvas.lastLetter = -1;
					}
				}
				// 光标闪烁
				if(GameCanvas.frameCount % 4L < 2L && GameCanvas.listState[5] < 0 && (GameCanvas.listState[2] <= 8))
				{
					GameCanvas.editedName = GameCanvas.playerName;
					GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.listState[2]) + "?" + GameCanvas.playerName.substring(GameCanvas.listState[2] + 1, GameCanvas.playerName.length());
				}
				else
				{
					GameCanvas.editedName = GameCanvas.playerName;
				}
				// Backspace. At cursor 9 (past the last editable slot) the cursor steps back and
				// the final character becomes '-'. Otherwise the cursor steps back and two
				// characters become "--": the erased letter and the '?' blink marker that may sit
				// just after it.
				if(GameCanvas.keys[13] < 0 || lastKey == '\b') // backspace or clear
				{
					GameCanvas.lastKey = -1;
					if(GameCanvas.listState[2] > 0)
					{
						if(GameCanvas.listState[2] == 9)
						{
							GameCanvas.listState[2]--;
							GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.playerName.length() - 1) + "-";
						}
						else
						{
							--GameCanvas.listState[2];
							GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.listState[2]) + "--" + GameCanvas.playerName.substring(GameCanvas.listState[2] + 2, GameCanvas.playerName.length());
						}
						GameCanvas.listState[4] = 0;
						GameCanvas.listState[5] = -1;
						GameCanvas.editedName = GameCanvas.playerName;
					}
				}
				else
				{
					int escState = GameCanvas.keys[14];
					// Confirm the name. It is cut at the blink marker if one is shown, otherwise
					// at the first '-'. Example: "KEV?-----" becomes "KEV". An empty result falls
					// back to a default text chosen by stats[0].
					if(escState < 0 || GameCanvas.firePressed && GameCanvas.keyFromGameAction || GameCanvas.lastKey == 10)
					{
						lastKey = -1;
						escState = '-';
						final int markerIndex;
						final int nameEnd;
						if((markerIndex = GameCanvas.playerName.indexOf('?')) >= 0)
						{
							escState = '?';
						}
						if((nameEnd = GameCanvas.playerName.indexOf(escState)) >= 0)
						{
							GameCanvas.playerName = GameCanvas.playerName.substring(0, nameEnd);
						}
						if(GameCanvas.playerName.length() == 0)
						{
							GameCanvas.playerName = player.stats[0] == 1 ? GloftPSID.getText(381) : GloftPSID.getText(366);
						}
						GameCanvas.menuKind = 0;
						Unit.showQuestion(560);
						clearKeys();
					}
				}
				GameCanvas.lastLetter = -1;
				if(GameCanvas.listState[2] > 0)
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
				if(GameCanvas.keys[4] == 1)
				{
					final int[] index = GameCanvas.selections;
					index[subState] = (index[subState] + 1);
					if(GameCanvas.selections[GameCanvas.subState] >= GameCanvas.scrollOffsets[GameCanvas.subState])
					{
						GameCanvas.selections[GameCanvas.subState] = 0;
						if((GameCanvas.subState & 1) == 1)
						{
							GameCanvas.scrollOffsets[6 + GameCanvas.subState / 2] = 0;
							drawRowCells(backImage.getGraphics(), screenMode, GameCanvas.subState);
						}
					}
					if((GameCanvas.subState & 1) == 1 && GameCanvas.selections[GameCanvas.subState] >= GameCanvas.scrollOffsets[6 + GameCanvas.subState / 2] + (GameCanvas.subState == 1 ? GameCanvas.visibleCounts[1] : GameCanvas.visibleCounts[5]))
					{
						GameCanvas.scrollOffsets[6 + GameCanvas.subState / 2] = (GameCanvas.scrollOffsets[6 + GameCanvas.subState / 2] + 1);
						drawRowCells(backImage.getGraphics(), screenMode, GameCanvas.subState);
					}
				}
				else if(GameCanvas.keys[3] == 1)
				{
					final int[] index = GameCanvas.selections;
					index[subState]--;
					if(GameCanvas.selections[GameCanvas.subState] < 0)
					{
						GameCanvas.selections[GameCanvas.subState] = GameCanvas.scrollOffsets[GameCanvas.subState] - 1;
						if((GameCanvas.subState & 1) == 1)
						{
							GameCanvas.scrollOffsets[6 + GameCanvas.subState / 2] = GameCanvas.scrollOffsets[GameCanvas.subState] - (GameCanvas.subState == 1 ? GameCanvas.visibleCounts[1] : GameCanvas.visibleCounts[5]);
							drawRowCells(backImage.getGraphics(), screenMode, GameCanvas.subState);
						}
					}
					if((GameCanvas.subState & 1) == 1 && GameCanvas.selections[GameCanvas.subState] < GameCanvas.scrollOffsets[6 + GameCanvas.subState / 2])
					{
						GameCanvas.scrollOffsets[6 + GameCanvas.subState / 2] = (GameCanvas.scrollOffsets[6 + GameCanvas.subState / 2] - 1);
						drawRowCells(backImage.getGraphics(), screenMode, GameCanvas.subState);
					}
				}
				else if(GameCanvas.keys[1] == 1)
				{
					--GameCanvas.subState;
					// Up wraps to row 5. When screenMode is not 0, rows 0 and 1 cannot be reached.
					if(GameCanvas.subState < 0 || screenMode != 0 && GameCanvas.subState < 2)
					{
						GameCanvas.subState = 5;
					}
				}
				else if((GameCanvas.keys[2] == 1 || GameCanvas.firePressed && GameCanvas.subState < 5))
				{
					++GameCanvas.subState;
					if(GameCanvas.subState >= 6)
					{
						if(screenMode != 0)
						{
							GameCanvas.subState = 2;
						}
						else
						{
							GameCanvas.subState = 0;
						}
					}
				}
				else if(GameCanvas.keys[14] < 0 || GameCanvas.firePressed)
				{
					GameCanvas.menuKind = 0;
					Unit.showQuestion(560);
				}
				boolean changed = false;
				int oldGender = player.stats[0];
				int rowChoice = GameCanvas.selections[0];
				// A change of stats[0] resets the unit and recomputes bodyEntry and gender.
				// All three list rows are redrawn because their contents depend on it.
				if(oldGender != rowChoice)
				{
					GameCanvas.playerGender = player.stats[0] = rowChoice;
					initCustomization(player);
					bodyEntry = 8 + player.stats[0] * 2;
					gender = (bodyEntry - 8) / 2;
					actionSprite.owner = GameCanvas.bodySprites[gender];
					changed = true;
					drawRowCells(backImage.getGraphics(), screenMode, 1);
					drawRowCells(backImage.getGraphics(), screenMode, 3);
					drawRowCells(backImage.getGraphics(), screenMode, 5);
				}
				final int bodyChoice = GameCanvas.selections[1];
				if(player.stats[3] != GameCanvas.bodyIndexMap[bodyChoice])
				{
					player.stats[3] = (GameCanvas.bodyIndexMap[bodyChoice]);
					changed = true;
				}
				rowChoice = GameCanvas.selections[2];
				if(player.stats[6] != rowChoice)
				{
					player.stats[6] = rowChoice;
					// stats[9] copies stats[7] only for these combinations
					// (stats[0] 1 with stats[6] 5, or stats[0] 0 with 18 or 20).
					// Otherwise it takes column 1 of the selected paletteTriples row.
					if(player.stats[0] == 1 && player.stats[6] == 5 || player.stats[0] == 0 && (player.stats[6] == 18 || player.stats[6] == 20))
					{
						player.stats[9] = player.stats[7];
					}
					else
					{
						player.stats[9] = GameCanvas.paletteTriples[GameCanvas.selections[3] * 3 + 1];
					}
					if(GameCanvas.selections[3] > GameCanvas.scrollOffsets[7] + GameCanvas.visibleCounts[5] - 1 || GameCanvas.selections[3] < GameCanvas.scrollOffsets[7])
					{
						GameCanvas.scrollOffsets[7] = GameCanvas.selections[3] - GameCanvas.visibleCounts[5] + 1;
						if(GameCanvas.scrollOffsets[7] < 0)
						{
							GameCanvas.scrollOffsets[7] = 0;
						}
						backImage.getGraphics().setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
						drawRowCells(backImage.getGraphics(), screenMode, 1);
						drawRowCells(backImage.getGraphics(), screenMode, 3);
						drawRowCells(backImage.getGraphics(), screenMode, 5);
					}
					changed = true;
				}
				rowChoice = GameCanvas.selections[3];
				// paletteTriples rows hold three values: column 0 is matched against stats[7],
				// column 1 feeds stats[9] and column 2 feeds stats[11].
				if(player.stats[7] != GameCanvas.paletteTriples[rowChoice * 3])
				{
					player.stats[7] = (GameCanvas.paletteTriples[rowChoice * 3]);
					if(player.stats[0] == 1 && player.stats[6] == 5 || player.stats[0] == 0 && (player.stats[6] == 18 || player.stats[6] == 20))
					{
						player.stats[9] = player.stats[7];
					}
					else
					{
						player.stats[9] = GameCanvas.paletteTriples[GameCanvas.selections[3] * 3 + 1];
					}
					player.stats[11] = GameCanvas.paletteTriples[rowChoice * 3 + 2];
					changed = true;
				}
				rowChoice = GameCanvas.selections[4];
				if(player.stats[4] != rowChoice)
				{
					player.stats[4] = rowChoice;
					changed = true;
				}
				rowChoice = GameCanvas.selections[5];
				if(player.stats[5] != rowChoice)
				{
					player.stats[5] = rowChoice;
					changed = true;
				}
				// Any attribute change reloads the unit with the current bodyEntry and recounts
				// rows 2-5 for the current stats[0].
				if(changed)
				{
					// 外观变化后清除图像缓存并重新加载
					for(int row = 0; row < spriteGrid.length; ++row)
					{
						for(int i = 0; i < spriteGrid[row].length; ++i)
						{
							if(GameCanvas.spriteGrid[gender][i] != null)
							{
								(GameCanvas.spriteGrid[gender][i]).imageCache = ((Image[][]) null);
							}
						}
					}
					player.setOutfit(bodyEntry, 0, true);
					Unit.outfitFlags[playerGender] = 0;
					final int newBodyEntry = 8 + player.stats[0] * 2;
					final int newGender = (newBodyEntry - 8) / 2;
					scrollOffsets[2] = (animData[newGender].length / 3);
					scrollOffsets[3] = 23;
					scrollOffsets[4] = 1 + (spriteGrid[newGender][5]).totalWidth / (partTypeCounts[newGender][5]) - 3;
					scrollOffsets[5] = (spriteGrid[newGender][5]).paletteCount;
				}
			}
			// Frame 21 marks row 5 as selected. Frame 20 is shown on every other row.
			uiSprites[10].paintFrame(GameCanvas.graphics, GameCanvas.subState == 5 ? 21 : 20, 17, 238, 0, 0, 0);
		}
	}

	/**
	 * 绘制选择界面的静态背景
	 */
	private void buildBackdrop(int mode)
	{
		// Static parts of the select screen are painted once into a 320x240 offscreen image. Each
		// frame draws it first and paints the moving parts over it.
		backImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
		Graphics g;
		(g = backImage.getGraphics()).setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(926311);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		int panelX;
		int panelY;
		if(mode == 0)
		{
			panelX = 200;
			panelY = 133;
			drawFrame(g, 2, 24, 193, 63);
			// The two arrows flank a span of arrowSpan pixels centred on row1Center. Example:
			// arrowSpan 80 and a width of 10 give leftX = row1Center - 45 and rightX = row1Center + 35.
			final int leftX = row1Center - (arrowSpan + boxSprite.getFrameWidth(5) + 1 >> 1);
			final int leftY = rowY[0] - (boxSprite.getFrameHeight(5) + 1 >> 1);
			boxSprite.paintFrame(g, 5, leftX, leftY, 0, 0, 0);
			final int rightX = row1Center + (arrowSpan - boxSprite.getFrameWidth(6) + 1 >> 1);
			final int rightY = rowY[0] - (boxSprite.getFrameHeight(6) + 1 >> 1);
			boxSprite.paintFrame(g, 6, rightX, rightY, 0, 0, 0);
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
			textFont.drawPage(g, GloftPSID.getText(524), 160, 7, 17, 0);
			g.setColor(16777215);
			g.fillRect(126, 18, 66, 1);
		}
		else
		{
			textFont.drawPage(g, GloftPSID.getText(524), 160, 7, 17, 0);
			g.setColor(16777215);
			g.fillRect(126, 18, 66, 1);
		}
		// Name entry shows only its own panel and skips the list rows.
		if(mode == 999)
		{
			drawFrame(g, 29, 127, 259, 60);
			uiSprites[10].paintFrame(g, 17, 160, rowY[3] + 27, 0, 0, 0);
			uiSprites[10].paintFrame(g, 16, 160, rowY[3] + 3, 0, 0, 0);
			textFont.drawPage(g, GloftPSID.getText(207), 160, rowY[3] + 1, 3, 0);
			return;
		}
		drawFrame(g, 2, 93, 193, 63);
		drawFrame(g, 2, 163, 193, 63);
		textFont.drawPage(g, GloftPSID.getText(528), row3Center, 102, 3, 0);
		uiSprites[10].paintFrame(g, 14, row3Center, rowY[2], 0, 0, 0);
		textFont.drawPage(g, GloftPSID.getText(210), row5Center, 174, 3, 0);
		uiSprites[10].paintFrame(g, 14, row5Center, rowY[4], 0, 0, 0);
		drawRowCells(g, mode, 1);
		drawRowCells(g, mode, 3);
		drawRowCells(g, mode, 5);
	}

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
		int y = rowY[row] - (cellHeight >> 1);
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

	private static void initCustomization(Unit actor) {
		if (actor.stats[0] == 1) {
			actor.stats[6] = 0;
			actor.stats[8] = 12;
			editedName = GloftPSID.getText(381);
		} else {
			actor.stats[6] = 0;
			actor.stats[8] = 0;
			editedName = GloftPSID.getText(366);
		}
		actor.stats[4] = 0;
		actor.stats[10] = 0;
		actor.stats[12] = 0;
		actor.stats[5] = 6;
		actor.stats[7] = paletteTriples[0];
		if (actor.stats[0] == 1 && actor.stats[6] == 5 || actor.stats[0] == 0 && (actor.stats[6] == 18 || actor.stats[6] == 20)) {
			actor.stats[9] = paletteTriples[0];
		} else {
			actor.stats[9] = paletteTriples[1];
		}
		actor.stats[11] = paletteTriples[2];
		actor.stats[3] = 1;
		selections[0] = actor.stats[0];
		selections[1] = 0;
		selections[2] = actor.stats[6];
		selections[3] = 3;
		selections[4] = actor.stats[4];
		selections[5] = actor.stats[5];
		// The number of whole triples in the type table. A length of 9 gives 3.
		scrollOffsets[2] = animData[actor.stats[0]].length / 3;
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
			int slotStart = playerGender * 43;
			for (int index = 0; index < slotStates.length; index++) {
				if (index == slotStart) {
					slotStates[index] = 0;
				} else {
					slotStates[index] = -1;
				}
			}
		}
	}

	public static boolean hasDefaultStyle(Unit actor) {
		int style;
		// True for style 0, for styles 6 and 7 when stats[0] is 1, and for styles 19 and 21
		// when stats[0] is 0.
		if ((style = actor.stats[6]) != 0 && (actor.stats[0] != 1 || style != 7 && style != 6) && (actor.stats[0] != 0 || style != 21 && style != 19)) {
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
		labelCenterX = headerSize >> 1;
		cellStep = cellWidth + 2;
		arrowSize = boxSprite.getFrameWidth(7);
		int top;
		row1Center = (top = headerSize + 13 + 2) + (193 - top) / 2;
		int row1Cells = (193 - top - 16) / cellStep;
		visibleCounts[1] = (byte) (row1Cells <= 99999 ? row1Cells : 99999);
		rowStartX[1] = (short) (row1Center - (visibleCounts[1] * cellStep - 2) / 2);
		row3Center = top + (193 - top) / 2;
		int row3Cells = (193 - top - 16) / cellStep;
		visibleCounts[3] = (byte) (row3Cells <= 99999 ? row3Cells : 99999);
		rowStartX[3] = (short) (row3Center - (visibleCounts[3] * cellStep - 2) / 2);
		row5Center = top + (193 - top) / 2;
		int row5Cells = (193 - top - 16) / cellStep;
		visibleCounts[5] = (byte) (row5Cells <= 99999 ? row5Cells : 99999);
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
	 * Rows 1, 3 and 5 scroll by scrollOffsets[6], [7] and [8]. Row 3 steps through paletteTriples
	 * in threes.
	 */
	private static int getCellColor(int cell, int row) {
		switch (row) {
			case 1:
				return bodySprites[0].palettes[bodyIndexMap[scrollOffsets[6] + cell]][4];
			case 3:
				return spriteGrid[0][2].palettes[paletteTriples[(scrollOffsets[7] + cell) * 3]][5];
			case 5:
				return spriteGrid[0][5].palettes[scrollOffsets[8] + cell][3];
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
				drawCursor(graphics, rowStartX[1] + cellStep * column1, rowY[1], focusRow == 1);
			}
			int column3 = selections[3] - scrollOffsets[7];
			drawCursor(graphics, rowStartX[3] + cellStep * column3, rowY[3], focusRow == 3);
			int column5 = selections[5] - scrollOffsets[8];
			drawCursor(graphics, rowStartX[5] + cellStep * column5, rowY[5], focusRow == 5);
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
			scriptIds[script] = readShortLE(data, pos);
			pos = (short) (pos + 2);
			scriptEntryCounts[script] = data[pos];
			pos = (short) (pos + 1);
			entryCount += scriptEntryCounts[script];
		}
		entryOffsets = new short[entryCount + 1];
		trackTicks = new int[entryCount];
		entryTypes = new byte[entryCount];
		entryFlags = new byte[entryCount];
		entryCommandPos = new int[entryCount];
		entryStepX = new int[entryCount];
		entryStepY = new int[entryCount];
		entryAnims = new AnimNode[entryCount];
		actorTracks = new Unit[entryCount];
		scriptObjectSlot = new int[1];
		scriptObjectX = new int[1];
		scriptObjectY = new int[1];
		scriptObjectSequence = new int[1];
		commandBytes = data;
		int entry = 0;
		int[] flags = flagTable;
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
				short commandCount = readShortLE(data, pos);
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
							// A variant opcode whose byte equals hoveredNode turns on id
							// marking. After a match, a later non-matching variant opcode ends
							// parsing. With variants disabled, parsing ends at the first one.
							case 123:
								if (!Archive.variantsEnabled) {
									return;
								}
								if (readByte(data, pos) == hoveredNode) {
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
							if ((slot = Unit.slotForId(readByte(data, pos - operandOffset))) >= 0) {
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
		trackTicks[index] = -1;
		entryStepX[index] = 0;
		entryStepY[index] = 0;
		// Skips the type and flag bytes.
		int pos = entryOffsets[index] + 2;
		switch (entryTypes[index]) {
			case 2:
				{
					short objectId = readShortLE(commandBytes, pos);
					pos += 2;
					int objectIndex;
					if ((objectIndex = Archive.findIndex(objectId, 0, Archive.objectCount - 1)) >= 0) {
						// Static objects are driven by their world animation and get no actor.
						if (Archive.isStatic(Archive.objects[objectIndex][0])) {
							actorTracks[index] = null;
							entryAnims[index] = Archive.objectAnims[objectIndex];
							break;
						}
						Unit actor;
						if ((actor = Archive.findUnit(objectId)) == null) {
							entryAnims[index] = null;
						} else {
							entryAnims[index] = sprites[actor.props[5]];
						}
						actorTracks[index] = actor;
						break;
					}
					clearEntry(index);
					entryCommandPos[index] = -1;
					break;
				}
			default:
				break;
		}
		// Skips the 2-byte command count, so the stored position is that of the first command.
		pos += 2;
		entryCommandPos[index] = pos;
	}

	private static void clearEntry(int index) {
		entryAnims[index] = null;
		actorTracks[index] = null;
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
		nextMode = 16;
		lastPosedNote = 5;
		idlePoseSet = false;
		AnimNode playerAnimation;
		(playerAnimation = sprites[0]).setSequence(Unit.isFacingAway(playerAnimation.sequence) ? 1 : 0);
		int first = 0;
		// Entries are stored contiguously in script order. With counts 3, 2, 4, script 2 starts at
		// entry 5.
		for (int previous = 0; previous < script; previous++) {
			first += scriptEntryCounts[previous];
		}
		activeStart = first;
		activeEntryCount = scriptEntryCounts[script];
		cameraX = 0;
		waitTimeout = -1;
		waitActor = null;
		scriptRunning = true;
		for (int n = 0; n < activeEntryCount; n++) {
			initEntry(activeStart + n);
		}
		actionCooldown = 0;
	}

	private static void endScript() {
		for (int n = 0; n < activeEntryCount; n++) {
			clearEntry(activeStart + n);
		}
		scriptRunning = false;
		messageText = null;
		visibleNoteIndex = 0;
		missState = 0;
		messageBlocking = false;
		idlePoseSet = false;
		// Read before mode is reset below. notifyEvent fires only if the script had reached
		// mode 16, which startScriptAt requests through nextMode.
		boolean wasRunning = mode == 16;
		mode = 0;
		nextMode = 0;
		redrawAll = true;
		followUnitIndex = 0;
		Unit player = actors[0];
		int[] cell = new int[2];
		Archive.toCell(player.position[0], player.position[1], cell);
		// -1 means the player's cell lies outside the map.
		if (Archive.cellContent(cell) == -1) {
			// the player stands outside the map: move it to a fixed spot
			cell[0] = 160;
			cell[1] = 97;
			// spawnCell is set only for respawnActor and then reset to -1.
			Archive.spawnCell = Archive.cellIndex(cell);
			respawnActor(player);
			Archive.spawnCell = -1;
		} else {
			cursorTargetY = -10000;
		}
		if (bannerText != null) {
			// The pending message stays for 15000 on Archive.gameTime's scale after the script ends.
			bannerTimeout = Archive.gameTime + 15000L;
		}
		if (wasRunning) {
			notifyEvent(15, currentScriptId);
		}
		currentScriptId = -1;
		if (Archive.focusActorIndex >= 0) {
			actors[Archive.focusActorIndex].busy = false;
		}
	}
    // Steps one script track: when its wait runs out, executes the next batch of commands and
    // sets up the per-tick movement toward the following one; otherwise applies that movement.
    private static boolean updateTrack(int track) {
		short[] s;
	    // -1 marks a finished track, which counts as done for updateTracks.
	    if (entryCommandPos[track] == -1) return true;

		trackTicks[track]++;
		// trackTicks is never reset here, so each batch's wait value is an absolute tick count
		// from the track's start, not a delay after the previous batch.
		short waitTicks = readShortLE(commandBytes, entryCommandPos[track]);
		if (trackTicks[track] == waitTicks) {
			// A batch is laid out as a 2-byte tick, a 1-byte command count, then each command code
			// with its own arguments.
			int pos = entryCommandPos[track] + 2;
			int count = commandBytes[pos++] & 0xFF;
			int[] screenPos = {0, 0};
			for (int cmdIndex = 0; cmdIndex < count; ++cmdIndex) {
				int cmd;
				switch (cmd = commandBytes[pos++] & 0xFF) {
					case 11:
					case 12: {
						int first = readShortLE(commandBytes, pos);
						pos += 2;
						int second = readShortLE(commandBytes, pos);
						pos += 2;
						// A negative first value refers to a stored point with id -first, and that
						// point's coordinates replace both values.
						if (first < 0) {
							int index = Archive.findPointIndex(-first);
							s = Archive.objects[index];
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
						viewXFixed = first;
						viewYFixed = second;
						followUnitIndex = -1;
						if (nextMode == 1) {
							nextMode = -1;
							continue;
						}
						continue;
					}
					case 13: {
						byte arg1 = readByte(commandBytes, pos++);
						followUnitIndex = actorTracks[activeStart + arg1].props[13];
						pos += 2;
						continue;
					}
					case 21: {
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						short second = readShortLE(commandBytes, pos);
						pos += 2;
						if (actorTracks[track] == null && entryAnims[track] == null) continue;
						// Sprite coordinates are kept with 8 fractional bits, so a tile value of 5
						// is stored as 1280.
						entryAnims[track].x = first << 8;
						entryAnims[track].y = second << 8;
						if (actorTracks[track] != null) {
							Archive.tileToWorld(first, second, screenPos);
							actorTracks[track].setPosition(screenPos[0], screenPos[1]);
							continue;
						}
						int idx;
						for (idx = 0; idx < Archive.objectAnims.length && Archive.objectAnims[idx] != entryAnims[track]; ++idx) {
						}
						if (idx >= Archive.objectAnims.length) continue;
						// The sprite's slot index, position and sequence are recorded at
						// frameIndex only when the sprite is found in Archive.objectAnims.
						scriptObjectSlot[frameIndex] = idx;
						scriptObjectX[frameIndex] = entryAnims[track].x;
						scriptObjectY[frameIndex] = entryAnims[track].y;
						scriptObjectSequence[frameIndex] = entryAnims[track].sequence;
						continue;
					}
					case 22: {
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						if (actorTracks[track] == null && entryAnims[track] == null) continue;
						entryAnims[track].sequence = -1;
						entryAnims[track].setSequence(first);
						if (actorTracks[track] != null) {
							// Only sequences 48 through 52 on an actor trigger sound 14.
							if (first >= 48 && first <= 52) {
								GloftPSID.playSoundOnce(14);
							}
							actorTracks[track].moving = true;
							continue;
						}
						scriptObjectSequence[frameIndex] = entryAnims[track].sequence;
						if ((entryAnims[track].owner.sequenceKinds[first] & 0xFF) != 1) continue;
						Archive.eventValue = -10000;
						continue;
					}
					case 23: {
						int flagBits = readIntLE(commandBytes, pos);
						pos += 4;
						if (actorTracks[track] == null && entryAnims[track] == null) continue;
						entryAnims[track].flags |= flagBits;
						continue;
					}
					case 24: {
						int flagBits = readIntLE(commandBytes, pos);
						pos += 4;
						if (actorTracks[track] == null && entryAnims[track] == null) continue;
						entryAnims[track].flags &= ~flagBits;
						continue;
					}
					case 100: {
						byte arg1;
						// cameraX selects the wait mode read by tickScript: 1 waits for the action
						// key and 2 waits for any of the listed keys. A positive second value is a
						// tick timeout, and 0 or less means no timeout.
						cameraX = arg1 = readByte(commandBytes, pos++);
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						waitTimeout = first > 0 ? (int)first : -1;
						continue;
					}
					case 101: {
						byte arg1 = readByte(commandBytes, pos++);
						if (actorTracks[activeStart + arg1] == null) continue;
						waitActor = actorTracks[activeStart + arg1];
						continue;
					}
					case 102: {
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						byte arg1 = readByte(commandBytes, pos++);
						showMessage(GloftPSID.getText(first));
						// Only a flag of 0 sets messageBlocking to false. While it is true, tickScript
						// holds all tracks.
						if (arg1 != 0) continue;
						messageBlocking = false;
						continue;
					}
					case 103: {
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						byte arg1 = readByte(commandBytes, pos++);
						int arg = Unit.resolvePortrait(readByte(commandBytes, pos++));
						// Flag 0 maps to row 162, flag 2 to row 102, and anything else to row 120.
						queueMessage(GloftPSID.getText(first), arg1 == 0 ? 162 : (arg1 == 2 ? 102 : 120), arg, false);
						continue;
					}
					case 104: {
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						int arg = Unit.resolvePortrait(readByte(commandBytes, pos++));
						queueDialog(GloftPSID.getText(first), arg);
						continue;
					}
					case 105: {
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						String text = GloftPSID.getText(first);
						short second = readShortLE(commandBytes, pos);
						pos += 2;
						if (second >= 0) {
							text = new StringBuffer().append(text).append("\n")
								.append(GloftPSID.getText(second)).toString();
						}
						resultProgress = second;
						lastPosedNote = first;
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
						Unit player = actors[0];
						if (Archive.valueBuffer == null) {
							// Each stat takes two entries, and both start as the current value.
							Archive.valueBuffer = new int[player.stats.length << 1];
						}
						for (int idx = 0; idx < Archive.slots.length; ++idx) {
							Archive.slots[idx] = null;
						}
						for (int idx = 0; idx < player.stats.length; ++idx) {
							Archive.valueBuffer[idx << 1] = player.stats[idx];
							Archive.valueBuffer[(idx << 1) + 1] = player.stats[idx];
						}
						// There are always three slot entries of 3 bytes each: a 1-byte id and a
						// 2-byte value. Entries with id 0 or less are still skipped over.
						for (int idx = 0; idx < 3; ++idx) {
							byte arg1;
							if ((arg1 = readByte(commandBytes, pos)) > 0) {
								int second = readShortLE(commandBytes, pos + 1);
								// Ids above 36 copy stat 34 from the found unit onto actors[0],
								// and then set the found unit's stat 34 from the value.
								if (arg1 > 36) {
									int index;
									if (arg1 == 100) {
										index = Unit.findByType(2);
									} else {
										index = Unit.findByType(12);
									}
									Unit other = actors[index];
									actors[0].stats[34] = other.stats[34];
									arg1 = 34;
									menuPath[0] = 0;
									menuPath[1] = 0;
									other.setStat(34, second);
								} else if (arg1 == 26) {
									second = applyBoost(1 << second);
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
								Archive.initSlot(idx, arg1, second, false);
							}
							pos += 3;
						}
						frameCounter = -1;
						nextMode = 7;
						continue;
					}
					case 108: {
						byte arg1 = readByte(commandBytes, pos++);
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						short second = readShortLE(commandBytes, pos);
						pos += 2;
						// The x value is scaled by 4/3 and the y value by 3/4. For example, 240
						// becomes 320 and 320 becomes 240.
						startSlide(arg1, first * 320 / 240,
								second * 240 / 320);
						continue;
					}
					case 109: {
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						String text;
						// Text that does not begin with '$' gets a "!" prefix.
						if ((text = GloftPSID.getText(first)).charAt(0) != '$') {
							text = new StringBuffer().append("!").append(text).toString();
						}
						Unit.showText(text);
						Unit.briefingActive = true;
						nextMode = 19;
						frameCounter = 0;
						continue;
					}
					case 110: {
						byte arg1 = readByte(commandBytes, pos++);
						int arg;
						Archive.getObjectPosition(arg = Archive.findObject(174, (byte)(readByte(commandBytes, pos++) & 0xFF)), screenPos);
						Unit unit;
						if ((unit = actorTracks[activeStart + arg1]) == null) continue;
						unit.setPosition(screenPos[0], screenPos[1]);
						entryStepX[activeStart + arg1] = 0;
						entryStepY[activeStart + arg1] = 0;
						continue;
					}
					case 111: {
						byte arg1 = readByte(commandBytes, pos++);
						byte arg2 = readByte(commandBytes, pos++);
						Unit unit;
						if ((unit = actorTracks[activeStart + arg1]) == null) continue;
						unit.props[18] = (byte)(arg2 & 0xFF);
						unit.setAction(61, 0, 0);
						unit.moving = false;
						int arg;
						Archive.getObjectPosition(arg = Archive.findObject(174, (byte)(arg2 & 0xFF)), screenPos);
						Archive.moveUnitTo(unit, screenPos[0], screenPos[1], true);
						entryStepX[activeStart + arg1] = 0;
						entryStepY[activeStart + arg1] = 0;
						continue;
					}
					case 112: {
						byte arg1 = readByte(commandBytes, pos++);
						Unit unit = actorTracks[activeStart + arg1];
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						Unit other = Archive.findUnit(first);
						if (unit == null || other == null) continue;
						int[] otherPos = {0, 0};
						Archive.worldToScreen(unit.position[0], unit.position[1],
								otherPos);
						int x = otherPos[0];
						Archive.worldToScreen(other.position[0], other.position[1],
								otherPos);
						unit.target = Archive.approachTarget(other, Archive.cellOf(unit),
								x > otherPos[0]);
						if (unit.target != null) {
							unit.props[18] = -2;
							unit.setAction(61, 0, 0);
							unit.moving = false;
						} else {
							unit.setAction(20, 0, 0);
						}
						entryStepX[activeStart + arg1] = 0;
						entryStepY[activeStart + arg1] = 0;
						continue;
					}
					case 113: {
						byte arg1 = readByte(commandBytes, pos++);
						Unit unit = actorTracks[activeStart + arg1];
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						short second = readShortLE(commandBytes, pos);
						pos += 2;
						if (unit == null) continue;
						if (unit.target == null) {
							unit.target = new int[2];
						}
						Archive.tileToWorld(first, second,
								unit.target);
						unit.props[18] = -2;
						unit.setAction(61, 0, 0);
						unit.moving = false;
						Archive.moveUnitTo(unit, unit.target[0], unit.target[1], true);
						entryStepX[activeStart + arg1] = 0;
						entryStepY[activeStart + arg1] = 0;
						continue;
					}
					case 114: {
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						Unit unit;
						if ((unit = Archive.findUnit(first)) == null) continue;
						unit.props[20] = readByte(commandBytes, pos++);
						continue;
					}
					case 115: {
						byte arg1 = readByte(commandBytes, pos++);
						Unit unit = actorTracks[activeStart + arg1];
						short first = readShortLE(commandBytes, pos);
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
						int x = unit.position[0];
						int y = unit.position[1];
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
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						Unit unit = Archive.findUnit(first);
						byte arg1 = readByte(commandBytes, pos++);
						if (unit == null) continue;
						unit.setAction(arg1, sprites[unit.props[5]].flags & 1, 0);
						unit.props[4] = -1;
						unit.props[3] = 0;
						unit.moving = false;
						continue;
					}
					case 118: {
						byte arg1;
						// readByte returns a signed value, so 0 or less, including bytes 0x80 to
						// 0xFF, stops the countdown.
						if ((arg1 = readByte(commandBytes, pos++)) <= 0) {
							Archive.progress[28] = 0;
							Unit.setIndicator(false, Unit.countdownDefault);
							continue;
						}
						Unit.setIndicator(true, arg1);
						continue;
					}
					case 119: {
						byte arg1 = readByte(commandBytes, pos++);
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						short second = readShortLE(commandBytes, pos);
						pos += 2;
						short third = readShortLE(commandBytes, pos);
						pos += 2;
						short fourth = readShortLE(commandBytes, pos);
						pos += 2;
						switch (arg1) {
							case 1: {
								startFade(FADE_IN);
								continue;
							}
							case 2: {
								startFade(FADE_OUT);
								continue;
							}
							case 3:
							case 4: {
								// The two y values are offset by 24, the top of the play area.
								// Code 3 runs the transition with direction -1 and code 4 with
								// direction 1.
								startTransition(0 + first, 24 + second, 0 + third, 24 + fourth,
										arg1 != 3 ? FADE_OUT : FADE_IN);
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
								screenBlanked = false;
								continue;
							}
						}
						continue;
					}
					case 120: {
						short first = readShortLE(commandBytes, pos);
						pos += 2;
						// The three argument bytes are read in stream order because of
						// left-to-right evaluation, and the last one is passed reduced by 1.
						setTrackedTarget(first > 0 ? (int)first : -1,
								readByte(commandBytes, pos++),
								readByte(commandBytes, pos++),
								readByte(commandBytes, pos++) - 1);
						short second = readShortLE(commandBytes, pos);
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
							GloftPSID.stopSound();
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
			entryStepX[track] = 0;
			entryStepY[track] = 0;
			// entryOffsets[track + 1] is the first byte past this track's commands, so reaching it
			// ends the track.
			if (pos >= entryOffsets[track + 1]) {
				entryCommandPos[track] = -1;
				if (actorTracks[track] != null) {
					actorTracks[track].moving = false;
				}
			} else {
				entryCommandPos[track] = pos;
				int elapsed = trackTicks[track];
				short nextTick = readShortLE(commandBytes, pos);
				switch (entryTypes[track]) {
					case 1: {
						// No camera glide is set up while command 13 has left a followUnitIndex,
						// unless this batch ran at tick 0 with no commands.
						if (followUnitIndex >= 0 && (elapsed != 0 || count != 0))
							break;
						// pos + 3 is the first command code of the next batch, and pos + 4 and pos
						// + 6 are its first two 16-bit arguments. A glide is only set up when that
						// next batch opens with command 11 or 12 (camera) or 21 (position).
						if (commandBytes[pos + 3] != 11 && commandBytes[pos + 3] != 12
								|| readShortLE(commandBytes, pos + 6) < 0) {
							entryStepX[track] = 0;
							entryStepY[track] = 0;
							break;
						}
						short third;
						int startX;
						int startY;
						if ((third = readShortLE(commandBytes, pos + 4)) < 0) {
							int index = Archive.findPointIndex(-third);
							s = Archive.objects[index];
							startX = s[2] << 8;
							startY = s[3] << 8;
						} else {
							startX = third << 8;
							startY = readShortLE(commandBytes, pos + 6) << 8;
						}
						// nextTick and elapsed are both absolute ticks, so this is the number of
						// steps until the next batch. For example, ticks 40 and 10 spread the
						// distance over 30 steps.
						int frames = nextTick - elapsed;
						viewXFixed = Archive.viewX << 8;
						viewYFixed = Archive.viewY << 8;
						if (commandBytes[pos + 3] == 11) {
							entryStepX[track] = (startX - viewXFixed) / frames;
							entryStepY[track] = (startY - viewYFixed) / frames;
							break;
						}
						int tmpX = startX - (160 << 8);
						startY -= 97 << 8;
						entryStepX[track] = (tmpX - viewXFixed) / frames;
						entryStepY[track] = (startY - viewYFixed) / frames;
						break;
					}
					case 2: {
						if (actorTracks[track] == null && entryAnims[track] == null) break;
						if (commandBytes[pos + 3] != 21) break;
						short third = readShortLE(commandBytes, pos + 4);
						short fourth = readShortLE(commandBytes, pos + 6);
						if (actorTracks[track] == null) {
							entryStepX[track] = ((third << 8) - entryAnims[track].x)
									/ (nextTick - elapsed);
							entryStepY[track] = ((fourth << 8) - entryAnims[track].y)
									/ (nextTick - elapsed);
							break;
						}
						Archive.tileToWorld(third, fourth, screenPos);
						entryStepX[track] = (screenPos[0] - actorTracks[track].position[0])
								/ (nextTick - elapsed);
						entryStepY[track] = (screenPos[1] - actorTracks[track].position[1])
								/ (nextTick - elapsed);
						if (entryStepX[track] == 0 && entryStepY[track] == 0) break;
						actorTracks[track].moving = true;
					}
				}
			}
		} else if ((entryFlags[track] & 1) != 0) {
			// Bit 0 of entryFlags enables per-tick gliding between batches. Mode 1 moves the
			// camera and mode 2 moves this track's actor or sprite.
			switch (entryTypes[track]) {
				case 1: {
					if (entryStepX[track] == 0 && entryStepY[track] == 0) break;
					viewXFixed += entryStepX[track];
					viewYFixed += entryStepY[track];
					// The camera position is kept with 8 fractional bits in viewXFixed and viewYFixed,
					// and only the whole part is shown.
					Archive.viewX = viewXFixed >> 8;
					Archive.viewY = viewYFixed >> 8;
					break;
				}
				case 2: {
					if (actorTracks[track] == null && entryAnims[track] == null)
						break;
					entryAnims[track].x += entryStepX[track];
					entryAnims[track].y += entryStepY[track];
					if (actorTracks[track] != null) {
						int x = actorTracks[track].position[0] + entryStepX[track];
						int y = actorTracks[track].position[1] + entryStepY[track];
						actorTracks[track].setPosition(x, y);
					}
				}
			}
		}
		return false;
	}

    private static boolean updateTracks() {
        if (screenBlanked) {
            // Only the play area below the 24-pixel top strip is cleared.
            graphics.setColor(currentScriptId);
            graphics.fillRect(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
        }
        boolean allDone = true;
        for (int idx = 0; idx < activeEntryCount; ++idx) {
            // &= does not short-circuit, so every active track advances on every call even after
            // one reports that it is still running.
            allDone &= updateTrack(activeStart + idx);
        }
        return allDone;
    }

    private static void tickScript() {
        // Tracks run only when no wait mode or timeout is active. After that, messageBlocking and
        // a waitActor whose props[2] is 61 can also hold them.
        if (cameraX <= 0 && waitTimeout < 0) {
            if (messageBlocking) {
                return;
            }
            if (waitActor != null) {
                if (waitActor.props[2] == 61) {
                    return;
                }
                waitActor = null;
            }
            // The session ends only after every active track has finished.
            if (updateTracks()) {
                endScript();
            }
        } else {
            if (cameraX == 1 && firePressed
                    || cameraX == 2
                    && (firePressed || keys[3] > 0 || keys[4] > 0
                    || keys[1] > 0 || keys[2] > 0
                    || keys[7] > 0 || keys[8] > 0
                    || keys[9] > 0 || keys[10] > 0)) {
                cameraX = 0;
                waitTimeout = -1;
            }
            // The post-decrement releases the wait on the call that finds 0. A timeout of 3
            // releases on the fourth call.
            if (waitTimeout >= 0 && waitTimeout-- == 0) {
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
    private static short readShortLE(byte[] data, int offset) {
        // The result is signed, which lets negative values act as point references and as "none"
        // markers.
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    // Little-endian 32-bit value.
    private static int readIntLE(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
    }
    private static final int HUD_HEIGHT = 24;
    private static final int SCREEN_WIDTH = 320;
    private static final int SCREEN_HEIGHT = 240;

    /**
     * Redraws only the parts whose dirtyFlags bits are set: 0x1 item row, 0x2 clock row, 0x4 rank
     * panel, 0x78 bottom bar. Top bits are cleared once the separator is drawn, bottom bits at the
     * end.
     */
    private static void drawHud(Graphics graphics) {
        if (mode == 21) return;

        drawFlash(graphics);
        boolean scoreChanged = false;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if ((dirtyFlags & 0x2) != 0) {
            graphics.setColor(0x18327B);
            graphics.fillRect(0, 0, SCREEN_WIDTH / 2, 12);

            final long totalSeconds = (Archive.gameTime / 1000L) * 60L;
            final String timeStr = Archive.formatTime(totalSeconds, true);
            textFont.drawString(graphics, timeStr, 18, 6, 6, 0);

            uiSprites[9].paintFrame(graphics, 43, 8, 6, 0, 0, 0);
        }

        if ((dirtyFlags & 0x1) != 0) {
            graphics.setColor(0x18327B);
            graphics.fillRect(0, 12, SCREEN_WIDTH / 2, 11);

            textFont.drawString(graphics, GloftPSID.getText(191 + currentPlace), 18, 17, 6, 0);

            uiSprites[9].paintFrame(graphics, 42, 8, 18, 0, 0, 0);
        }

        int score = actors[0].stats[26];
        // A negative score is shown as 0, which also keeps formatWithCommas on non-negative input.
        if (score < 0) score = 0;

        if ((dirtyFlags & 0x4) != 0) {
            graphics.setColor(0x18327B);
            graphics.fillRect(SCREEN_WIDTH / 2, 0, SCREEN_WIDTH / 2, HUD_HEIGHT - 1);
            textFont.drawString(graphics, GloftPSID.getText(Unit.rankTextId(26, score)), 317, 16, 10, 0);

            uiSprites[9].paintFrame(graphics, 44, 304, 6, 0, 0, 0);
        }

        if ((dirtyFlags & 0x7) != 0) {
            dirtyFlags &= -8;
            graphics.setColor(0x8080FF);
            graphics.fillRect(0, HUD_HEIGHT - 1, SCREEN_WIDTH, 1);
        }

        if ((dirtyFlags & 0x78) != 0) {
            graphics.setColor(0x18327B);
            graphics.fillRect(0, SCREEN_HEIGHT - 20, SCREEN_WIDTH, 20);

            graphics.setColor(0x8080FF);
            graphics.fillRect(0, SCREEN_HEIGHT - 21, SCREEN_WIDTH, 1);

            final int[] rankRange = {0, 0, 0};
            Unit.rankBounds(26, score, rankRange);

            // The progress bar is 104 px in eight 13 px steps: rankRange[2] whole steps plus the
            // fraction of the current rank range. Example: rankRange {100, 200, 2} and score 150 give
            // 50*13/100 + 26 = 32.
            int xp = (score - rankRange[0]) * 13 / (rankRange[1] - rankRange[0]) + rankRange[2] * 13;
            if (xp > 104) xp = 104;

            graphics.setColor(0);
            graphics.fillRect(125, SCREEN_HEIGHT - 16, 104, 5);

            graphics.setColor(0x3B8AE1);
            graphics.fillRect(124, SCREEN_HEIGHT - 17, 104, 5);

            graphics.setColor(0xFFFFFF);
            graphics.fillRect(124, SCREEN_HEIGHT - 17, xp, 5);

            textFont.drawString(graphics, GloftPSID.getText(204), 116, SCREEN_HEIGHT - 17, 24, 0);

            // When the score changes, the marker is drawn once at the bar end and shownScore remembers
            // the shown score.
            if (GameCanvas.shownScore != score) {
                hudSprites[20].drawFrame(graphics, 124 + xp, SCREEN_HEIGHT - 17, 33);
                hudSprites[20].advance();

                GameCanvas.shownScore = score;
                scoreChanged = true;
            }

            final String scoreText = GloftPSID.getText(205) + formatWithCommas(score);
            textFont.drawString(graphics, scoreText, 223, SCREEN_HEIGHT - 9, 24, 0);
        }

        if (boostGauge >= 0
                && mode != 3
                && mode != 4
                && mode != 14
                && mode != 88
                && mode != 67
                && mode != 75) {

            // Outside a full bottom repaint, the clip keeps the gauge within rows 24 to 218. The
            // clip is rebuilt before each clipRect because clipRect only narrows the current clip.
            if ((dirtyFlags & 0x78) != 0 || hudSprites[21].sequence == 35) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
            }

            // The gauge is a 30 px circle: the top boostGauge*2 rows are black and the rest blue,
            // so boostGauge 15 blackens it fully.
            graphics.clipRect(2, 207 + (boostGauge * 2), 33, 30);
            graphics.setColor(0x148EE8);
            graphics.fillArc(2, 207, 33, 30, 0, 360);

            if ((dirtyFlags & 0x78) != 0 || hudSprites[21].sequence == 35) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
            }

            graphics.clipRect(2, 207, 33, boostGauge * 2);
            graphics.setColor(0);
            graphics.fillArc(2, 207, 33, 30, 0, 360);

            if ((dirtyFlags & 0x78) != 0 || hudSprites[21].sequence == 35) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
            }

            hudSprites[21].owner.paintAnimFrame(graphics, hudSprites[21].sequence, hudSprites[21].frame, 38, SCREEN_HEIGHT, 0, 0, 0);
            hudSprites[21].advance();
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        if ((dirtyFlags & 0x78) != 0 || hudSprites[21].sequence == 35) {
            updateSoftKeys();
        }

        // 0xFFFFFF81 is -127, the left soft key code for menus 0 and 1. That key is drawn here
        // from hudSprites[5] and [6], not in drawSoftKeys. lastLeftSoftKey only changes when
        // drawSoftKeys runs.
        if (lastLeftSoftKey == 0xFFFFFF81) {
            final boolean shouldHide = (Unit.stateFlags & 256) == 256;

            final AnimNode left = hudSprites[5];
            final AnimNode right = hudSprites[6];
            if ((dirtyFlags & 0x78) != 0 || shouldHide || left.sequence == 1) {
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            } else {
                graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
            }

            if (shouldHide || left.sequence == 1) {
                graphics.setColor(0x18327B);
                graphics.fillRect(253, SCREEN_HEIGHT - 20, 70, 22);

                graphics.setColor(0x8080FF);
                graphics.fillRect(253, SCREEN_HEIGHT - 21, 70, 1);
            }

            if (shouldHide) {
                left.setSequence(1);
                left.owner.paintAnimFrame(graphics, 1, left.frame, 288, SCREEN_HEIGHT - 1, 0, 0, 0);

                right.setSequence(5);
                right.owner.paintAnimFrame(graphics, 5, left.frame, 288, SCREEN_HEIGHT - 1, 0, 0, 0);

                left.advance();
            } else {
                left.setSequence(0);
                left.owner.paintAnimFrame(graphics, 0, 0, 288, SCREEN_HEIGHT - 1, 0, 0, 0);

                right.setSequence(4);
                right.owner.paintAnimFrame(graphics, 4, 0, 288, SCREEN_HEIGHT - 1, 0, 0, 0);
            }

            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        if ((dirtyFlags & 0x78) != 0) {
            dirtyFlags &= 0xFFFFFF87;
            // Keeping bit 0x8 repaints the bottom bar once more next frame, this time without the
            // marker.
            if (scoreChanged) dirtyFlags |= 0x8;
        }
    }

    /**
     * Inserts a comma every three digits from the right, e.g. 1234567 gives "1,234,567".
     */
    private static String formatWithCommas(final int n) {
        final StringBuffer sb = new StringBuffer();
        sb.append(n);
        int index = sb.length() - 3;
        while (index > 0) {
            sb.insert(index, ',');
            index -= 3;
        }
        return sb.toString();
    }

    private static void updateSoftKeys() {
        int leftCode = -1, rightCode = -1;

        // nextMode -1 means the soft keys follow mode.
        switch (nextMode == -1 ? mode : nextMode) {
            case 30: case 31: case 90:
                leftCode = -21;
                rightCode = 595;
                break;
            case 3: case 4: case 14: case 26: case 27: case 28: case 78: case 88: leftCode = -21; break;
            case 0:
                leftCode = -127;
                rightCode = 512;
                break;
            case 17: case 18: rightCode = 512; break;
            case 1:
                leftCode = -127;
                if (scriptRunning) {
                    rightCode = 512;
                }
                break;
            default:
        }

        drawSoftKeys(leftCode, rightCode);
    }

    /**
     * Codes of 0 or more are text ids. -1 draws nothing, and other negatives draw frame -code of
     * uiSprites[3]. -127 on the left is skipped because drawHud draws it.
     */
    private static void drawSoftKeys(final int left, final int right) {
        lastLeftSoftKey = left;

        if (left >= 0) {
            textFont.drawString(graphics, GloftPSID.getText(left), 307, SCREEN_HEIGHT - 9, 24, 0);
            uiSprites[9].paintAnimFrame(graphics, 31, 0, 310, SCREEN_HEIGHT - 2, 0, 0, 0);
        } else if (left != 0xFFFFFF81 && left < 0xFFFFFFFF) {
            uiSprites[3].paintAnimFrame(graphics, -left, 0, 280, SCREEN_HEIGHT - 23, 0, 0, 0);
        }

        if (right >= 0) {
            textFont.drawString(graphics, GloftPSID.getText(right), 17, SCREEN_HEIGHT - 9, 20, 0);

            uiSprites[9].paintAnimFrame(graphics, 31, 0, 5, SCREEN_HEIGHT - 2, 0, 0, 0);
        } else if (right < 0xFFFFFFFF) {
            uiSprites[3].paintAnimFrame(graphics, -right, 0, -1, SCREEN_HEIGHT - 23, 0, 0, 0);
        }
    }

    public static void setFlashActive(final boolean active) {
        // flashTimer restarts at 40 only on activation. drawFlash counts it down but never clears
        // flashActive.
        if (active) flashTimer = 40;
        flashActive = active;
    }

    private static void drawFlash(final Graphics graphics) {
        if (flashActive && mode <= 18) {
            // Each group of four is x, y, width and height: two bars per screen corner form red
            // brackets.
            final short[] coords = {
                    7, 31, 17, 3, 7, 34, 3, 14,
                    296, 31, 17, 3, 310, 34, 3, 14,
                    7, 207, 17, 3, 7, 193, 3, 14,
                    296, 207, 17, 3, 310, 193, 3, 14
            };

            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            graphics.setColor(0xFF0000);
            for (int i = 0; i < coords.length; i += 4) {
                graphics.fillRect(coords[i], coords[i + 1], coords[i + 2], coords[i + 3]);
            }

            if (flashTimer > 0) flashTimer--;

            uiSprites[3].paintFrame(graphics, 152, 140, 31, 0, 0, 0);
        }
    }

    /**
     * The box starts at x 320, and drawMessage moves it 36 px left per frame.
     */
    private static void showMessage(final String text) {
        messageBlocking = true;
        messageBoxX = SCREEN_WIDTH;
        messageText = Unit.wrapText(text, 225);
        messageLineCount = splitLines(messageText);

        hudSprites[17].sequence = -1;
        if (!scriptRunning && mode == 0) nextMode = 15;
    }

    public static void drawMessage(final Graphics g) {
        if (messageText == null) return;
        // The frame sprite is loaded from resource "/14" on first use.
        if (uiSprites[0] == null) {
            GloftPSID.openPack("/14");
            loadSprite(0, uiSprites, 0, true, true, 1, false, true);
        }

        // After four frames messageBoxX is 176 (320 - 4*36), so a press can close the box from then
        // on. Without one it closes by itself after about 130 frames, once messageBoxX passes
        // -4319.
        if (messageBoxX < -4319 || (firePressed && messageBoxX <= 176)) {
            messageBlocking = false;
            messageText = null;
            releaseItem(0);
            // firePressed is cleared only when the box closes while messageBoxX is still -3 or
            // more. A later close leaves it set.
            if (messageBoxX >= -3) firePressed = false;
            painted = true;
        } else {
            final int clipX = Math.max(messageBoxX, 1);
            messageBoxX -= 36;

            g.setClip(clipX, 125, SCREEN_WIDTH - clipX, 89);

            // Example: three lines give height 17 + 21 + 6 = 44, textOffset 10 and boxOffset 22.
            final int height = 17 + (messageLineCount * 7) + (messageLineCount - 1) * 3;
            final int textOffset = (5 - messageLineCount) * 5;
            final int boxOffset = 66 - height;

            for (int i = clipX + 1; i < SCREEN_WIDTH - 4; i += 3) {
                uiSprites[0].paintFrame(g, 1, i, 214 - height, 0, 0, 0);
            }

            g.setColor(0xA06D23);
            g.fillRect(clipX, 148 + boxOffset, 1, 66);

            final int rightX = clipX + 1 + SCREEN_WIDTH - 4 - 1;
            if (rightX < SCREEN_WIDTH) {
                g.fillRect(rightX, 148 + boxOffset, 1, 66);
            }

            if (messageLineCount < 5) g.fillRect(clipX, 212, SCREEN_WIDTH, 2);

            uiSprites[0].paintFrame(g, 0, clipX + 6, 125 + boxOffset, 0, 0, 0);
            textFont.drawPage(g, messageText, 206 + clipX, 180 + textOffset, 3, 0);

            if (rightX < SCREEN_WIDTH) {
                hudSprites[15].drawFrame(g, clipX + 6 + 18 + 3, 152 + boxOffset, 0);
                hudSprites[15].advance();
            }

            // The hudSprites[17] sweep runs on the same counter offset by 4140, and is drawn only
            // while within 28 px of the screen.
            final int sweepX = messageBoxX + 4140;
            if (sweepX > -28 && sweepX < SCREEN_WIDTH + 28) {
                hudSprites[17].drawFrame(g, sweepX, 178 + textOffset, 91);
                hudSprites[17].advance();
            }
        }
    }

    public static void queueMessage(final String text, final int centerY, final int icon, final boolean isDialog) {
        // eight-slot ring buffer; drop the message when it is full
        final int nextIndex = messageTail == 7 ? 0 : messageTail + 1;
        // One slot always stays empty so a full buffer can be told from an empty one, so at most
        // seven messages wait.
        if (messageHead == nextIndex) return;

        final int maxDisplayWidth = isDialog ? 110 : 278;
        messageBlocking = true;

        messageTexts[messageTail] = Unit.wrapText(text, maxDisplayWidth);
        messageIcons[messageTail] = icon;

        // An empty queue means this message is shown next, so its position is set and its layout
        // marked for recomputation.
        if (messageTail == messageHead) {
            scratchValues[0] = centerY;
            scratchValues[3] = -1;

            cursorTimer = 35;
            dialogWide = isDialog;
        }

        messageTail = nextIndex;
        if (!scriptRunning && mode == 0) nextMode = 15;
    }

    private static void queueDialog(final String text, final int icon) {
        // The sound plays only for a message that arrives at an empty queue.
        if (messageTail == messageHead && (retryQuestionPending != 1 || row5Center != 141)) {
            GloftPSID.playSoundOnce(Unit.itemType(icon) == 1 ? 12 : 11);
        }

        queueMessage(text, 151, icon, true);
    }

    public static boolean drawDialog(final Graphics g) {
        // An empty queue has nothing to draw and counts as done.
        if (messageTail == messageHead) return true;

        int iconSize = 0;

        int tx, ty;
        if (dialogWide) {
            tx = dialogCompact ? 156 : 101;
            ty = 15;
        } else {
            tx = dialogCompact ? 155 : 16;
            ty = 6;
        }

        // queueMessage sets scratchValues[3] to -1 when a message arrives at an empty queue, which
        // forces this layout pass. Slots: 0 is the box's vertical centre, 1 the line count, 3 the
        // half height, 5 and 6 the first and last line shown.
        if (scratchValues[3] < 0) {
            int maxPageLines = 0;
            // Every queued message is measured so the box fits the tallest page in the queue. The
            // current message is split last because splitLines overwrites boxWidth and cursorCol,
            // which the choice handling below reads for it.
            for (int i = messageHead == 7 ? 0 : messageHead + 1; i != messageTail; i = i == 7 ? 0 : i + 1) {
                splitLines(messageTexts[i]);
                maxPageLines = Math.max(maxPageLines, messagePageLines);
            }

            scratchValues[1] = splitLines(messageTexts[messageHead]);
            maxPageLines = Math.max(maxPageLines, messagePageLines);

            // Half the box height. Example: ty 6 with three-line pages gives 6 + (29 >> 1) = 20.
            scratchValues[3] = ty + ((maxPageLines * 11 - 4) >> 1);

            scratchValues[5] = 0;
            scratchValues[6] = findLineEnd(messageTexts[messageHead], scratchValues[5], Math.min(scratchValues[1], maxPageLines));

            if (selectedOption > 0) {
                cameraX = 0;
                highlightedChoiceText = "";
            }

            // Bit 256 of Unit.flags selects the animated soft key sequences in drawHud. Wide
            // dialogs reset it.
            if (dialogWide) Unit.stateFlags &= -257;
        }

        // size of the item icon
        if (messageIcons[messageHead] >= 0) iconSize = hudSprite.getFrameSize(messageIcons[messageHead]);

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (!dialogWide) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, scratchValues[0] - 4 - scratchValues[3], SCREEN_WIDTH, 8 + (scratchValues[3] << 1) - 1);

            g.setColor(0x8DDCF1);
            g.fillRect(0, scratchValues[0] + scratchValues[3], SCREEN_WIDTH, 2);

            g.setColor(0);
            g.drawLine(0, scratchValues[0] - 4 - scratchValues[3], SCREEN_WIDTH, scratchValues[0] - 4 - scratchValues[3]);
            g.drawLine(0, scratchValues[0] - 1 - scratchValues[3], SCREEN_WIDTH, scratchValues[0] - 1 - scratchValues[3]);
            g.drawLine(0, scratchValues[0] + scratchValues[3] - 1, SCREEN_WIDTH, scratchValues[0] + scratchValues[3] - 1);
            g.drawLine(0, scratchValues[0] + 4 - 2 + scratchValues[3], SCREEN_WIDTH, scratchValues[0] + 4 - 2 + scratchValues[3]);
        } else {
            final int iconSpan = iconSize + 4;
            final int em = 6;
            final int headerExtra = Math.max(iconSpan + em, 12);
            final int boxTop = scratchValues[0] - 23 - scratchValues[3] - headerExtra;

            Unit.drawBox(g, 85, boxTop, 150, 23 + (scratchValues[3] << 1) + headerExtra, 0xFFFFFF, 0, 0);

            g.setColor(0x18327B);
            g.fillRect(86, boxTop + 1, 148, 21);

            g.setColor(0);
            g.drawLine(85, boxTop + 23 - 1, 235, boxTop + 23 - 1);
            textFont.drawPage(g, GloftPSID.getText(552), 160, boxTop + 2 + 11 - 3 - 2, 17, 0);

            final int barY = boxTop + (headerExtra + 23 - 12 + 4);
            g.setColor(0x6EDFFC);
            g.fillRect(93, barY, 134, 12);

            final int itemType = Unit.itemType(messageIcons[messageHead]);
            if (itemType >= 0) {
                final String typeLabel = GloftPSID.getText(554) + " " + GloftPSID.getText(409 + itemType);
                textFont.drawPage(g, typeLabel, 117 + iconSize, barY + em - 3 + 1, 20, 1);
            }
        }

        // A negative messageIcons entry means no icon.
        if (messageIcons[messageHead] >= 0) {
            final int iconX;
            final int iconY;
            if (!dialogWide) {
                iconX = 3;
                iconY = scratchValues[0] - scratchValues[3] - iconSize;
                g.setColor(0x3B8AE1);
                g.fillRect(0, scratchValues[0] - 4 + 1 - scratchValues[3], SCREEN_WIDTH, 2);
                g.fillRect(4, iconY, iconSize, iconSize);
            } else {
                iconX = 86 + 15;
                iconY = scratchValues[0] - scratchValues[3] - iconSize + 4 - 15 + 6;
            }

            drawSprite(hudSprite, messageIcons[messageHead], iconX + 1, iconY);

            g.setColor(0);
            g.drawRect(iconX, iconY - 1, iconSize + 1, iconSize);
        } else if (!dialogWide) {
            g.setColor(0x3B8AE1);
            g.fillRect(0, scratchValues[0] - 4 + 1 - scratchValues[3], SCREEN_WIDTH, 2);
        }

        final int lowest = ty + (scratchValues[0] - scratchValues[3]);
        int choiceY = lowest;

        if (selectedOption > 0 && cursorCol >= scratchValues[5] && cursorCol < scratchValues[6]) {
            // Lines are 10 px apart, so the highlight moves down one line per choice.
            choiceY = lowest + (cursorCol - scratchValues[5]) * 10;

            // If the line just above the choices is empty, that is, two breaks one character
            // apart, a rule is drawn across it.
            if (cursorCol >= 2 && messageBreaks[cursorCol - 1] == messageBreaks[cursorCol - 2] + 1) {
                g.setColor(0x18327B);
                g.drawLine(40, choiceY - 7 - 5, 280, choiceY - 7 - 5);
            }

            choiceY += cameraX * 10;
            g.setColor(5289184);
            g.fillRect(tx >> 1, choiceY - 2, SCREEN_WIDTH - tx, 11);
        }

        int btnX;
        if (!dialogWide) {
            btnX = 299;
        } else {
            btnX = 218;
        }

        if (cursorTimer <= 0) {
            hudSprites[19].drawFrame(g, btnX, scratchValues[0] + scratchValues[3] - 6, 0);
            hudSprites[19].advance();

            if (iconHeight == -1) firePressed = true;
        }

        // With iconHeight -1 the dialog advances by itself. The timer stops at 10, 25 frames
        // after a reset, and firePressed is raised so the check below fires.
        if (iconHeight == -1 && cursorTimer == 10) firePressed = true;
        else cursorTimer--;

        final String label = messageTexts[messageHead];
        final int start = scratchValues[5];
        final int lineEnd = messageBreaks[scratchValues[6]];
        final int lineStart = start > 0 ? messageBreaks[start - 1] + 1 : 0;

        String sub = label.substring(lineStart, lineEnd);
        textFont.drawPage(g, sub, tx, lowest, (dialogCompact ? 1 : 4) | 16, 1);

        if (selectedOption > 0 && cursorCol >= scratchValues[5] && cursorCol < scratchValues[6]) {
            final int line = cursorCol + cameraX;
            highlightedChoiceText = messageTexts[messageHead].substring(line > 0 ? messageBreaks[line - 1] + 1 : 0, messageBreaks[line]);

            textFont.drawPage(g, highlightedChoiceText, tx, choiceY, 20, 0);
        }

        // Input is ignored for the first three frames after cursorTimer is reset to 35, so one
        // press does not skip several pages.
        if (cursorTimer <= 32) {
            if (selectedOption > 0 && cursorCol >= scratchValues[5] && cursorCol < scratchValues[6]) {
                if (keys[1] < 0 && cameraX > 0) {
                    --cameraX;
                    cursorTimer = 35;
                    // 120 is 0x78, the bottom HUD bits, so the bar repaints.
                    dirtyFlags |= 120;
                } else if (keys[2] < 0 && cameraX < selectedOption - 1) {
                    ++cameraX;
                    cursorTimer = 35;
                    dirtyFlags |= 120;
                }
            }

            // On the last page a press drops the message and moves the read index. Otherwise the
            // branch below pages forward.
            if ((firePressed && scratchValues[6] == scratchValues[1] - 1 && iconHeight != -1 && cursorTimer != 10) || (iconHeight == -1 && cursorTimer == 10)) {
                cursorTimer = 35;

                messageTexts[messageHead] = null;
                messageHead = messageHead == 7 ? 0 : messageHead + 1;

                resetFire();
                dirtyFlags |= 120;

                // Returning true tells the caller the queue is drained.
                if (messageHead == messageTail) {
                    messageBlocking = false;
                    dialogCompact = false;

                    painted = true;
                    return true;
                } else {
                    scratchValues[1] = splitLines(messageTexts[messageHead]);
                    scratchValues[5] = 0;
                    scratchValues[6] = findLineEnd(messageTexts[messageHead], scratchValues[5], Math.min(scratchValues[1], messagePageLines));

                    if (selectedOption > 0) {
                        cameraX = 0;
                        highlightedChoiceText = "";
                    }
                }
            } else if (firePressed && scratchValues[6] < scratchValues[1] - 1) {
                scratchValues[5] = scratchValues[6] + 1;
                scratchValues[6] = findLineEnd(messageTexts[messageHead], scratchValues[5], Math.min(scratchValues[1] - 1 - scratchValues[6], messagePageLines));

                cursorTimer = 35;
                dirtyFlags |= 120;
            }
        }

        return false;
    }

    /**
     * Returns the index of the last line to show from start. It stops at the first line ending in
     * ';' or after maxLines lines, whichever comes first.
     */
    private static int findLineEnd(final String text, final int start, final int maxLines) {
        int line = start;
        final int last = start + maxLines - 1;
        while (line < last && text.charAt(messageBreaks[line]) != ';') line++;
        return line;
    }

    /**
     * Splits text at '\n' and ';' into messageBreaks and returns the line count. messageBreaks gets one
     * entry per break holding its index, plus a final entry equal to the length, so it must have
     * room for that many. A ';' ends a page, and messagePageLines becomes the most lines on any page.
     * A '+' at the start or right after a break marks a choice line: selectedOption counts these
     * lines and cursorCol is the first of them. Example: "Pick;+A\n+B" gives breaks {4, 7, 10},
     * three lines, messagePageLines 2, cursorCol 1 and selectedOption 2.
     */
    private static int splitLines(final String text) {
        messagePageLines = 0;
        int pageLines = 0;
        int totalLines = 0;
        final int len = text.length();

        selectedOption = 0;

        if (len > 0 && text.charAt(0) == '+') {
            cursorCol = 0;
            selectedOption++;
        }

        for (int i = 0; i < len; i++) {
            final char c = text.charAt(i);
            if (c == '\n' || c == ';') {
                messageBreaks[totalLines++] = (short) i;
                pageLines++;

                if (c == ';') {
                    if (pageLines > messagePageLines) messagePageLines = pageLines;
                    pageLines = 0;
                }

                if (i < len - 1 && text.charAt(i + 1) == '+') {
                    if (selectedOption == 0) cursorCol = totalLines;
                    selectedOption++;
                }
            }
        }

        messageBreaks[totalLines++] = (short) len;
        // On earlier pages the ';' itself is counted, but the last page has no closing break, so
        // it holds one more line than its count.
        if (pageLines >= messagePageLines) messagePageLines = pageLines + 1;

        return totalLines;
    }

    /**
     * Returns the number of '\n' plus one, so an empty string counts as one line.
     */
    private static int countLines(final String text) {
        int j = 0;
        int i = -1;
        do {
            i = text.indexOf('\n', i + 1);
            j++;
        } while (i >= 0);

        return j;
    }

	public static void drawPointer(Graphics graphics, int x, int y, int pointerType) {
		painted = true;
		// painted is set before any early return, so a later drawEdgeMarker call skips.
		if (actionCooldown > 0 || (state != 15 && trackedTarget[3] != currentPlace && trackedTarget[2] < 0)) {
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
		if (state == 15) {
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		} else {
			graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
		}

		hudSprites[14].drawFrame(graphics, x, y, pointerType);
		hudSprites[14].advance();

		// Types 103 to 106 each own an x,y pair in cursorOffsets, and 110 shares the pair of 103.
		// For example, 105 uses entries 4 and 5.
		int index = ((pointerType == 110 ? 103 : pointerType) - 103) << 1;
		byte offsetX = cursorOffsets[index];
		byte offsetY = cursorOffsets[index + 1];
		if (index == 0) {
			graphics.clipRect(x - 13, y - 35, 26, 42);
		}

		hudSprites[15].drawFrame(graphics, x + offsetX, y + offsetY, 0);
		// The second sprite advances its animation only while no message is shown.
		if (messageText == null) {
			hudSprites[15].advance();
		}

		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	public static void drawOverlay(Graphics graphics, int x, int y) {
		if (hintsOn || hintUntil > frameTime) {
			hudSprites[16].drawFrame(graphics, x, y, 0);
			hudSprites[16].advance();
		}
	}

	private static void drawMarker(Graphics graphics) {
		if (trackedTarget[2] < 0) {
			return;
		}

		int[] pos;
		// Draws only when the slot lies strictly inside x 0 to 320 and y 60 to 219. Kind 110 marks
		// the selected slot.
		if ((pos = Archive.screenPosition(trackedTarget[2])) != null && pos[0] > 0 && pos[0] < SCREEN_WIDTH && pos[1] > 60
				&& pos[1] < 219) {
			drawPointer(graphics, pos[0] + trackedTarget[7], pos[1] - 16 + trackedTarget[8],
					trackedTarget[2] == Archive.targetObject ? 110 : 103);
		}
	}

	// Points at the tracked target from the screen edge when it is off screen
	private static void drawEdgeMarker(Graphics graphics) {
		if (painted
				|| (trackedTarget[0] < 0 && trackedTarget[1] < 0 && trackedTarget[2] < 0)
				|| (trackedTarget[3] != currentPlace && trackedTarget[2] < 0)
				|| (trackedTarget[0] >= 0 && trackedTarget[0] == Archive.currentCharacter)
				|| (trackedTarget[1] >= 0 && trackedTarget[1] == Archive.targetPlace)
				|| (trackedTarget[2] >= 0 && trackedTarget[2] == Archive.targetObject)
				|| !isHintVisible()) {
			return;
		}

		short targetX = trackedTarget[5];
		short targetY = trackedTarget[6];
		int kind = 103;
		int sy;
		// Kind 104 marks a target above the view. Kinds 105 and 106 mark a target to the left or
		// right and override the vertical kind.
		if (targetY < Archive.viewY) {
			sy = 25;
			kind = 104;
		} else if (targetY > Archive.viewY + 195) {
			sy = 217;
		} else {
			sy = targetY - Archive.viewY + 24;
		}

		int sx;
		if (targetX < Archive.viewX) {
			sx = 1;
			kind = 105;
		} else if (targetX > Archive.viewX + SCREEN_WIDTH) {
			sx = 318;
			kind = 106;
		} else {
			sx = targetX - Archive.viewX;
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
	 * True only on screen 15 or in the listed menu states, and only while hintsOn is set or
	 * hintUntil has not passed.
	 */
	private static boolean isHintVisible() {
		if ((mode != 0 || prevMode != 0 || nextMode != -1)
				&& (mode != 16 || prevMode != 16 || screenBlanked)
				&& state != 15) {
			return false;
		}

		if (!hintsOn && hintUntil <= frameTime) {
			return false;
		}

		return !messageBlocking && state != 19 && nextMode != 16;
	}

	private static void drawBanner(Graphics graphics) {
		if (bannerText == null) {
			return;
		}

		if (mode != 0 || messageBlocking) {
			resetBanner();
			return;
		}

		if (Archive.gameTime < bannerTimeout) {
			return;
		}

		// Scrolls left 4 pixels per call, starting from x 320.
		bannerX -= 4;
		if (bannerX < SCREEN_WIDTH) {
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.setColor(3902177);
			graphics.fillRect(0, 36, SCREEN_WIDTH, 16);
			textFont.drawString(graphics, bannerText, bannerX, 41, 20, 1);
		}

		textFont.measure(bannerText);
		// Read right after measure, so the width belongs to bannerText.
		int textWidth = Sprite.textWidth;
		// Once the text has fully left the screen, the next pass waits 15000 game-time units and
		// the low three bits of dirtyFlags are set.
		if (bannerX + textWidth < 0) {
			bannerTimeout = Archive.gameTime + 15000L;
			bannerX = SCREEN_WIDTH;
			dirtyFlags |= 7;
		}
	}

	private static void resetBanner() {
		dirtyFlags |= 7;
		bannerTimeout = Archive.gameTime + 15000L;
		bannerX = SCREEN_WIDTH;
	}

	/**
	 * A negative index clears the banner; x is reset to 320 either way. The whole text, without
	 * the underscores that mark the banner's part, is the goal that the book's goal page shows.
	 */
	private static void setBannerText(int index) {
		bannerTextId = index;
		if (index < 0) {
			bannerText = null;
			Unit.goalText = "";
		} else {
			bannerText = buildBannerText(index);
			bannerTimeout = Archive.gameTime + 15000L;
			String text = GloftPSID.getText(index);
			int first = text.indexOf('_'), last = text.lastIndexOf('_');
			Unit.goalText = first < last ? text.substring(0, first) + text.substring(first + 1, last) + text.substring(last + 1) : text;
		}

		bannerX = SCREEN_WIDTH;
	}

	/**
	 * trackedTarget keeps unit, node and slot targets in 0 to 2, with at most one non-negative. Index
	 * 3 holds the marker type, 4 the menu choice, 5 and 6 the target position, and 7 and 8 the offset.
	 * A character target's portrait icon is the goal page's picture.
	 */
	private static void setTrackedTarget(int index, int dx, int dy, int menuChoice) {
		trackedTarget[0] = -1;
		trackedTarget[1] = -1;
		trackedTarget[2] = -1;
		Unit.goalIcon = -1;
		if (index >= 0) {
			int slot = Archive.clamp(index, 0, Archive.objectCount - 1);
			short[] slotData = Archive.objects[slot];
			if (Archive.isNodeSlot(slotData[0])) {
				trackedTarget[1] = (short) slot;
				AnimNode node = Archive.objectAnims[slot];
				// Node coordinates carry 8 fractional bits.
				node.x = slotData[2] << 8;
				node.y = slotData[3] << 8;
				int[] pos = node.renderToBuffer();
				// Shifting by 9 halves the sum of pos[0] and pos[2] and drops the fraction. For
				// example, 2560 and 5120 give 15.
				trackedTarget[5] = (short) ((pos[2] + pos[0] >> 9) + dx);
				trackedTarget[6] = (short) ((pos[1] >> 8) + dy);
			} else if (Archive.isUnitSlot(slotData[0])) {
				trackedTarget[0] = (short) Archive.unitIndexOf(slotData[5]);
				Unit unit = actors[trackedTarget[0]];
				Unit.goalIcon = unit.stats[38];
				int[] pos = new int[]{0, 0};
				Archive.worldToScreen(unit.position[0], unit.position[1], pos);
				trackedTarget[5] = (short) (pos[0] + dx);
				trackedTarget[6] = (short) (pos[1] - 50 + dy);
			} else {
				trackedTarget[2] = (short) slot;
				trackedTarget[5] = (short) (slotData[2] + 16 + dx);
				trackedTarget[6] = (short) (slotData[3] - 8 - 16 + dy);
				if (trackedTarget[2] >= 0) {
					lastTrackedSlot = trackedTarget[2];
				}
			}

			trackedTarget[7] = (short) dx;
			trackedTarget[8] = (short) dy;
			painted = true;
		}

		trackedTarget[4] = (short) menuChoice;
	}

	private static void setMarkerType(int type) {
		trackedTarget[3] = (short) type;
	}

	private static void startSlide(int imageIndex, int target, int baseY) {
		target += 0;
		slideTargetX = target;
		if (slideImage == null) {
			GloftPSID.openPack("/23");
			byte[] data;
			slideImage = Image.createImage(data = GloftPSID.readEntry(0 + imageIndex), 0, data.length);
			if (imageIndex == 0 && playerGender == 1) {
				byte[] overlayData;
				slideOverlay = Image.createImage(overlayData = GloftPSID.readEntry(10), 0, overlayData.length);
			}

			GloftPSID.closePack();
			baseY += 24;
			iconHeight = baseY;
			// Starts off screen a whole number of 24-pixel steps from target, so the slide lands
			// on it exactly. For example, target 50 starts at -118 and arrives after seven steps.
			if (target < 104) {
				iconY = -112 - (24 - (112 + target) % 24);
				slideStep = 24;
			} else {
				iconY = SCREEN_WIDTH + (24 - (SCREEN_WIDTH - target) % 24);
				slideStep = -24;
			}
		} else {
			// With the image already loaded, only the direction and end point change. Targets
			// below 0, or at 208 and above, slide it off screen, where drawSlide releases it.
			slideStep = target < iconY ? -24 : 24;
			if (target < 0) {
				slideTargetX = -112;
			} else if (target >= 208) {
				slideTargetX = SCREEN_WIDTH;
			}

		}
	}

	private static void drawSlide() {
		if (slideImage == null) {
			return;
		}

		// Stops on the first step that reaches or passes slideTargetX. An end point outside 0 to 208
		// drops both images.
		iconY += slideStep;
		if ((slideStep < 0 && iconY <= slideTargetX) || (slideStep > 0 && iconY >= slideTargetX)) {
			slideStep = 0;
			if (iconY < 0 || iconY > 208) {
				slideImage = null;
				slideOverlay = null;
				return;
			}
		}

		graphics.drawImage(slideImage, iconY, iconHeight, 20);
		if (slideOverlay != null) {
			graphics.drawImage(slideOverlay, iconY + 34, iconHeight + 2, 20);
		}
	}

	// Returns the text between the first and last underscore, or null if there is none
	private static String buildBannerText(int index) {
		String text;
		int indexOf = (text = GloftPSID.getText(index)).indexOf(95);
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

		sprite.paintFrame(graphics, x, y, frame, 0, 0, 0);
	}

	/**
	 * Returns the stat for kind plus twice its step, capped at statLimit, and caches it until the
	 * field is reset to -1. For example, stat 60 with step 5 gives 70. Unknown kinds return -1.
	 */
	private static int getStatTarget(int kind) {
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
			if (stat25Target < 0) {
				stat25Target = actors[0].stats[25] + bonus;
				int limit = Unit.statLimit(25, 3);
				if (stat25Target > limit) {
					stat25Target = limit;
				}
			}

			result = stat25Target;
			break;
		case 1:
			if (stat24Target < 0) {
				stat24Target = actors[0].stats[24] + bonus;
				int limit = Unit.statLimit(24, 3);
				if (stat24Target > limit) {
					stat24Target = limit;
				}
			}

			result = stat24Target;
			break;
		case 2:
			if (stat16Target < 0) {
				stat16Target = actors[0].stats[16] + bonus;
				int limit = Unit.statLimit(16, 3);
				if (stat16Target > limit) {
					stat16Target = limit;
				}
			}

			result = stat16Target;
			break;
		case 3:
			if (stat16SecondTarget < 0) {
				stat16SecondTarget = actors[0].stats[16] + bonus;
				int limit = Unit.statLimit(16, 3);
				if (stat16SecondTarget > limit) {
					stat16SecondTarget = limit;
				}
			}

			result = stat16SecondTarget;
			break;
		case 4:
			if (stat28Target < 0) {
				stat28Target = actors[0].stats[28] + bonus;
				int limit = Unit.statLimit(28, 3);
				if (stat28Target > limit) {
					stat28Target = limit;
				}
			}

			result = stat28Target;
			break;
		case 5:
			if (stat28SecondTarget < 0) {
				stat28SecondTarget = actors[0].stats[28] + bonus;
				int limit = Unit.statLimit(28, 3);
				if (stat28SecondTarget > limit) {
					stat28SecondTarget = limit;
				}
			}

			result = stat28SecondTarget;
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
		if (eventScriptStarts != null) {
			for (int i = 0; i < eventScriptStarts.length; i++) {
				eventScriptStarts[i] = null;
			}

			eventScriptStarts = (short[][]) null;
		}

		if (eventScriptOps != null) {
			for (int i = 0; i < eventScriptOps.length; i++) {
				eventScriptOps[i] = null;
			}

			eventScriptOps = (short[][]) null;
		}

	}

	/**
	 * questStep goes to byte 3 and the flags to offset 19, but only when Archive.progress exists.
	 */
	private static void setQuestStep(int value) {
		questStep = value;
		if (Archive.progress != null) {
			Archive.progress[3] = (byte) questStep;
			Archive.progress[31] = 0;
			writeInt(conditionFlags, Archive.progress, 19);
		}

	}

	/**
	 * Requires Archive.progress to be set unless questStep is 21. The flags are seeded from
	 * maskTable only when none are set.
	 */
	static void refreshState() {
		if (questStep == 21) {
			return;
		}

		if (conditionFlags == 0 && questStep >= 0) {
			conditionFlags = maskTable[questStep];
		}

		writeInt(conditionFlags, Archive.progress, 19);
	}

	private static void resetState() {
		setQuestStep(Archive.freshStart ? 0 : 6);
		conditionFlags = 0;
	}

	/**
	 * Runs the script for kind and the lowest bit of mask only if questStep equals kind, that flag
	 * is set and both tables are loaded. Returns false if it does not run, if a row aborts it, or
	 * if an opcode is unknown.
	 */
	private static boolean tryRunScript(int kind, int mask) {
		if (questStep != kind || (conditionFlags & mask) == 0 || scriptRunning || eventScriptStarts == null
				|| eventScriptOps == null) {
			return false;
		}

		boolean ok = true;
		boolean deferred = false;
		short pendingEntry = -1;
		int allowed = maskTable[kind];
		int scriptIndex = -1;
		// Count the allowed bits up to the requested one to get its script index
		for (int bitIndex = 0; bitIndex < 32; ++bitIndex) {
			int bitValue;
			if (((bitValue = 1 << bitIndex) & allowed) != 0) {
				++scriptIndex;
			}

			if ((bitValue & mask) == 0) {
				continue;
			}

			if ((bitValue & allowed) == 0) {
				scriptIndex = -1;
			}
			break;
		}

		if (scriptIndex < 0) {
			return false;
		}

		// Maps each kind 0 to 20 to its group row in eventScriptStarts.
		byte[] table = new byte[]{0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 1, 2, 1, 2, 0, 0, 1, 1, 1, 3};
		// Save data is loaded when missing or marked -1; opcode 7 sets that mark again after
		// opening a menu.
		if (altSaveBuffer == null || altSaveBuffer[5254] == -1) {
			accessSaveDataFlagged(true, false, false, true);
		}

		byte group = table[kind];
		short start = eventScriptStarts[group][scriptIndex];
		short end;
		// A script runs up to where the next one starts. The last script of a group ends at the
		// first entry of the next group, so eventScriptStarts needs that following row.
		int count = (end = scriptIndex + 1 < eventScriptStarts[group].length ? eventScriptStarts[group][scriptIndex + 1]
				: eventScriptStarts[group + 1][0]) - start;
		maskEnabled = false;
		boolean needsReset = false;

		// Each eventScriptOps row holds an opcode followed by its arguments. Setting k to count ends
		// the script early.
		for (int k = 0; k < count; ++k) {
			switch (eventScriptOps[start + k][0]) {
			case -1:
				break;
			case 0:
				Archive.progress[eventScriptOps[start + k][1]] = (byte) eventScriptOps[start + k][2];
				break;
			case 1:
				setMarkerType(eventScriptOps[start + k][1]);
				break;
			case 2:
				setTrackedTarget(eventScriptOps[start + k][1], eventScriptOps[start + k][2], eventScriptOps[start + k][3],
						eventScriptOps[start + k][4]);
				break;
			case 3:
				pendingEntry = eventScriptOps[start + k][1];
				if (eventScriptOps[start + k].length > 2) {
					maskEnabled = true;
				}
				break;
			case 4:
				// A row with an extra column tests the flag shifted into bits 8 and up.
				int testMask = eventScriptOps[start + k][1];
				if (eventScriptOps[start + k].length > 2) {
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
				if ((conditionFlags & eventScriptOps[start + k][1]) == 0) {
					k = count;
					ok = false;
				}
				break;
			case 6:
				setQuestStep(eventScriptOps[start + k][1]);
				needsReset = true;
				break;
			case 7:
				goToLocation(eventScriptOps[start + k][1]);
				altSaveBuffer[5254] = -1;
				break;
			case 8:
				Unit.placeOpen[eventScriptOps[start + k][1]] = (byte) eventScriptOps[start + k][2];
				break;
			case 9:
				Unit.unlocked[eventScriptOps[start + k][1]] = (byte) eventScriptOps[start + k][2];
				break;
			case 10:
				Archive.progress[31] = (byte) (eventScriptOps[start + k][1] == 1 ? 1 : 0);
				break;
			case 11:
				actors[eventScriptOps[start + k][1]].setAction(eventScriptOps[start + k][2], eventScriptOps[start + k][3],
						eventScriptOps[start + k][4]);
				break;
			case 12:
				deferred = true;
				break;
			case 13:
				switch (eventScriptOps[start + k][1]) {
				case 0:
					startLevel(eventScriptOps[start + k][2], eventScriptOps[start + k][3], eventScriptOps[start + k][4] > 0);
					break;
				case 1:
					partnerTurn = true;
					setupLevel(0, true, 0);
				}
				break;
			case 14:
				if (eventScriptOps[start + k].length == 2) {
					conditionFlags &= ~eventScriptOps[start + k][1];
				} else {
					// The char mask makes the short unsigned before it is shifted left by 8.
					conditionFlags &= ~((eventScriptOps[start + k][1] & '\uffff') << 8);
				}
				break;
			case 15:
				switch (kind) {
				case 2:
					if (mask == 2) {
						screenBlanked();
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
						(unit = actors[0]).addStat(22, -100);
						unit.addStat(19, -40);
						unit.addStat(13, 100);
						unit.addStat(23, -100);
						Archive.progress[30] = 0;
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
						if (actors[0].stats[27] >= 70) {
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
						labels[0] = highlightedChoiceText;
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
						if ((conditionFlags & 64) == 0 && actors[0].stats[16] >= getStatTarget(2)) {
							pendingEntry = 123;
							// Resetting the cache to -1 makes the next getStatTarget call
							// recompute it.
							stat16Target = -1;
						} else {
							deferred = true;
						}
					}
					break;
				case 12:
					if (mask == 4) {
						if (actors[0].stats[28] >= getStatTarget(5)) {
							pendingEntry = 166;
							stat28SecondTarget = -1;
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
						if (actors[0].stats[28] >= getStatTarget(4)) {
							pendingEntry = 109;
							stat28Target = -1;
						} else {
							pendingEntry = 108;
							deferred = true;
						}
					}
				}
				break;
			case 16:
				short unitIndex = eventScriptOps[start + k][1];
				if (actors[unitIndex] != null) {
					actors[unitIndex].group = -2;
				}
				break;
			case 17:
				int messageId = 1216;
				if (retryCount == 1) {
					messageId = 1217;
				} else if (retryCount == 2) {
					messageId = 1218;
				}

				if (retryCount < 2) {
					choice = 0;
				}

				queueMessage(GloftPSID.getText(messageId), 162, 0, false);
				retryQuestionPending = 1;
				break;
			case 18:
				Unit.tradeAvailable[eventScriptOps[start + k][1]] = 1;
				break;
			case 19:
				// An argument of 10 or more turns all ten slot flags on. Otherwise all go off and
				// only listed indices 0 to 9 are set again; other values are ignored.
				byte allOn = (byte) (eventScriptOps[start + k][1] >= 10 ? 1 : 0);

				for (int slot = 0; slot < 10; ++slot) {
					Unit.placeOpen[slot] = allOn;
				}

				if (allOn == 0) {
					for (int n = 1; n < eventScriptOps[start + k].length; ++n) {
						if (eventScriptOps[start + k][n] >= 0 && eventScriptOps[start + k][n] < 10) {
							Unit.placeOpen[eventScriptOps[start + k][n]] = 1;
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
			startScript(pendingEntry);
		}

		// Failed or deferred scripts keep their mask bit, so they can run again.
		if (ok && !deferred) {
			conditionFlags &= ~mask;
			if (Archive.progress != null) {
				writeInt(conditionFlags, Archive.progress, 19);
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

	public static int notifyEvent(int kind, int subject) {
		return handleCommand(kind, subject, -1, -1);
	}

	private static int notifyEventWithArg(int kind, int subject, int arg) {
		return handleCommand(kind, subject, arg, -1);
	}

	// Feeds a game event into the quest triggers of the current area.
	// Returns 1 when a trigger fired, -1 when the event is rejected, 0 otherwise.
	public static int handleCommand(int kind, int subject, int param2, int param3)
	{
		// Demo mode bypasses the quest logic entirely. When quests are disabled, the event goes to
		// checkHelpTrigger at the end. Some case-12 branches also return that handler's result
		// directly.
		if (Archive.demoMode)
		{
			return handleAction(kind, subject);
		}
		if (Archive.questsEnabled)
		{
			// Once questStep is 21 or more, every quest event is rejected. Case 15 calls
			// setQuestStep(21) when questStep is 20.
			if (questStep >= 21)
			{
				return -1;
			}

			// Depending on the event kind, subject is an object index, a character slot, a stat index
			// or a plain code.
			switch (kind)
			{
				case 0:
				{
					// saveReminderPending is only updated after the first exit. While questStep is 0 it keeps
					// its old value.
					if (questStep > 0)
					{
						saveReminderPending = (saveReminder == 1);
					}

					// subject picks which quests' start flags are raised. Any unknown value is
					// rejected with -1.
					if (subject == 4)
					{
						queueEvent(6, 1);
						queueEvent(19, 1);
					}
					else
					{
						if (subject == 1)
						{
							queueEvent(0, 1);
							queueEvent(3, 1);
						}
						else
						{
							if (subject == 2)
							{
								queueEvent(1, 1);
								queueEvent(13, 1);
							}
							else
							{
								if (subject == 0)
								{
									queueEvent(2, 1);
									queueEvent(5, 1);
									queueEvent(14, 1);
									queueEvent(20, 1);
									// Switch 31 stays set until a case-11 event with subject 0
									// clears it.
									Archive.progress[31] = 1;
									if (questStep == 20)
									{
										labels[0] = GloftPSID.getText(35);
										labels[1] = GloftPSID.getText(36);
										labels[3] = GloftPSID.getText(37);
									}
								}
								else
								{
									if (subject == 3)
									{
										characterOrderStep = 0;
										queueEvent(4, 1);
										queueEvent(18, 1);
									}
									else
									{
										if (subject == 5)
										{
											queueEvent(7, 1);
											queueEvent(10, 1);
											queueEvent(12, 1);
										}
										else
										{
											if (subject == 7)
											{
												queueEvent(8, 1);
												queueEvent(11, 1);
											}
											else
											{
												if (subject == 6)
												{
													queueEvent(9, 1);
												}
												else
												{
													if (subject == 8)
													{
														queueEvent(15, 1);
														queueEvent(17, 1);
													}
													else
													{
														if (subject == 9)
														{
															queueEvent(16, 1);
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
					// In this case every branch except currentPlace 4 decides at once: 1 when a
					// trigger fires, otherwise -1. Areas with no branch fall through and return 0.
					if (currentPlace == 3)
					{
						if (subject == 15)
						{
							if (tryRunScript(4, 4))
							{
								return 1;
							}

							// A stats[34] of 40 or more is the threshold used by every alternative
							// trigger in this case.
							if (actors[15].stats[34] >= 40 && tryRunScript(4, 8))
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
						if (currentPlace == 0)
						{
							int actorIndex = Unit.findByType(13);
							if (subject == actorIndex)
							{
								if (tryRunScript(14, 256))
								{
									return 1;
								}
								if (actors[actorIndex].stats[34] >= 40 && tryRunScript(5, 8))
								{
									return 1;
								}
								return -1;
							}
							if (subject == Unit.findByType(15))
							{
								if (tryRunScript(14, 256))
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
							if (currentPlace == 5)
							{
								int actorIndex = Unit.findByType(14);
								if (subject == actorIndex)
								{
									if (actors[actorIndex].stats[34] >= 40 && tryRunScript(7, 1024))
									{
										return 1;
									}
									return -1;
								}

								actorIndex = Unit.findByType(9);
								if (subject == actorIndex)
								{
									if (actors[actorIndex].stats[34] >= 40 && tryRunScript(7, 2048))
									{
										return 1;
									}
									return -1;
								}
								return -1;
							}
							else
							{
								if (currentPlace == 6)
								{
									int actorIndex = Unit.findByType(2);
									if (subject == actorIndex)
									{
										if (tryRunScript(9, 8))
										{
											return 1;
										}
										if (actors[actorIndex].stats[34] >= 40 && tryRunScript(9, 16))
										{
											return 1;
										}
										return -1;
									}
									return -1;
								}
								else
								{
									if (currentPlace == 7)
									{
										int actorIndex = Unit.findByType(12);
										if (subject == actorIndex)
										{
											if (tryRunScript(11, 8))
											{
												return 1;
											}
											if (actors[actorIndex].stats[34] >= 40 && tryRunScript(11, 16))
											{
												return 1;
											}
											return -1;
										}
										return -1;
									}
									if (currentPlace == 9)
									{
										int actorIndex = Unit.findByType(11);
										if (subject == actorIndex)
										{
											if (actors[actorIndex].stats[34] >= 40 && tryRunScript(16, 8))
											{
												return 1;
											}
											return -1;
										}
										if (subject == Unit.findByType(9))
										{
											if (tryRunScript(16, 64))
											{
												return 1;
											}
											// Uses the same stat index 16 and getStatTarget(3)
											// pattern that cases 6 and 13 use with
											// getStatTarget(2).
											if (actors[0].stats[16] >= getStatTarget(3) && tryRunScript(16, 128))
											{
												// stat28SecondTarget is reset before returning, so it
												// changes only when this trigger fires.
												stat28SecondTarget = -1;
												return 1;
											}
											return -1;
										}
										int firstSlot = Unit.findByType(15);
										actorIndex = Unit.findByType(12);
										if (subject == firstSlot)
										{
											if (tryRunScript(16, 16))
											{
												return 1;
											}
											if (actors[firstSlot].stats[34] >= 40 && actors[actorIndex].stats[34] >= 40 && tryRunScript(16, 32))
											{
												return 1;
											}
											return -1;
										}
										if (subject == actorIndex)
										{
											if (tryRunScript(16, 16))
											{
												return 1;
											}
											if (actors[firstSlot].stats[34] >= 40 && actors[actorIndex].stats[34] >= 40 && tryRunScript(16, 32))
											{
												return 1;
											}
											return -1;
										}
										return -1;
									}
									else
									{
										if (currentPlace == 4)
										{
											if (subject == 16)
											{
												queueEvent(19, 4);
											}
											else
											{
												if (subject == 24 || subject == 26)
												{
													queueEvent(19, 256);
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
					// subject must be a valid index into Archive.objects in every area, because the
					// key is read before currentPlace is checked.
					short key = Archive.objects[subject][1];
					if (currentPlace == 2)
					{
						if (key == 33)
						{
							queueEvent(1, 8);
						}
					}
					else
					{
						if (currentPlace == 8)
						{
							if (key == 44)
							{
								if (choice == 0)
								{
									queueEvent(17, 128);
								}
								else
								{
									queueEvent(17, 256);
								}
							}
						}
						else
						{
							if (currentPlace == 4)
							{
							}
						}
					}
					break;
				}
				case 2:
				{
					short key = Archive.objects[subject][1];
					if (currentPlace == 2)
					{
						if (key == 60)
						{
							queueEvent(13, 4);
						}
					}
					else
					{
						if (currentPlace == 6)
						{
							if (key == 45)
							{
								queueEvent(9, 4);
							}
						}
						else
						{
							if (currentPlace == 9)
							{
								if (key == 59)
								{
									queueEvent(16, 512);
									queueEvent(16, 1024);
									queueEvent(16, 2048);
								}
							}
							else
							{
								if (currentPlace == 8)
								{
									if (key == 24)
									{
										queueEvent(17, 8);
										queueEvent(17, 32);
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
					if (currentPlace == 1)
					{
						if (subject == 1)
						{
							queueEvent(0, 8);
						}
						else
						{
							return -1;
						}
					}
					else
					{
						if (currentPlace == 2)
						{
							if ((subject == 2 && playerGender == 0) || (subject == 3 && playerGender == 1))
							{
								queueEvent(1, 8);
							}
							else
							{
								if (subject == 4)
								{
									queueEvent(1, 16);
								}
								else
								{
									return -1;
								}
							}
						}
						else
						{
							if (currentPlace == 7)
							{
								if (subject == 12)
								{
									queueEvent(11, 8);
								}
								else
								{
									return -1;
								}
							}
							else
							{
								if (currentPlace == 9)
								{
									if (subject == 9)
									{
										queueEvent(16, 64);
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
				// As in case 5, an unlisted area or an unlisted subject returns -1.
				case 3:
				{
					if (currentPlace == 1)
					{
						if (subject == 16)
						{
							queueEvent(0, 128);
						}
						else
						{
							if (subject == 15)
							{
								queueEvent(0, 32);
							}
							else
							{
								if (subject == 24)
								{
									queueEvent(3, 16);
								}
								else
								{
									if (subject == 25)
									{
										queueEvent(3, 8);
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
						if (currentPlace == 0)
						{
							if (subject == 17)
							{
								queueEvent(2, 4);
							}
							else
							{
								if (subject == 12)
								{
									queueEvent(2, 16);
									queueEvent(5, 128);
									queueEvent(14, 32);
								}
								else
								{
									if (subject == 18)
									{
										queueEvent(5, 4);
									}
									else
									{
										if (subject == 29)
										{
											queueEvent(14, 8);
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
							if (currentPlace == 3)
							{
								if (subject == 21)
								{
									queueEvent(4, 64);
								}
								else
								{
									if (subject == 22)
									{
									}
									else
									{
										if (subject == 9)
										{
											queueEvent(18, 16);
											queueEvent(18, 256);
										}
										else
										{
											if (subject == 42)
											{
												queueEvent(18, 32);
											}
											else
											{
												if (subject == 41)
												{
													queueEvent(18, 64);
												}
												else
												{
													if (subject == 43)
													{
														queueEvent(18, 128);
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
								if (currentPlace == 5)
								{
									if (subject == 37)
									{
										queueEvent(12, 16);
									}
									else
									{
										if (subject == 38)
										{
											queueEvent(12, 32);
										}
										else
										{
											if (subject == 39)
											{
												queueEvent(12, 64);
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
									if (currentPlace == 6)
									{
										if (subject == 5)
										{
											queueEvent(9, 2048);
										}
										else
										{
											return -1;
										}
									}
									else
									{
										if (currentPlace == 9)
										{
											if (subject == 10)
											{
												queueEvent(16, 4096);
											}
											else
											{
												return -1;
											}
										}
										else
										{
											if (currentPlace == 4)
											{
												if (subject == 8)
												{
													queueEvent(19, 2048);
												}
												else
												{
													return -1;
												}
											}
											else
											{
												if (currentPlace == 8)
												{
													if (subject == 36 || subject == 73)
													{
														queueEvent(17, 16);
													}
													else
													{
														if (subject == 31)
														{
															queueEvent(17, 512);
														}
														else
														{
															if (subject == 40)
															{
																queueEvent(17, 1024);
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
					if (currentPlace == 3)
					{
						// param3 of -1 and 1 mark the two phases of the same interaction with
						// objects 24 to 26.
						if (param2 == 3 && param3 == -1)
						{
							// Runs for every object before any trigger check, so the selection
							// happens even when no trigger fires.
							checkPendingUnlock(subject);
							if (subject == 24)
							{
								// The expected order is 24 at step 0, 26 at step 1 and 25 at step
								// 2. Object 24 can also fire through flag 512 at any step.
								if ((characterOrderStep == 0 && tryRunScript(4, 1024)) || tryRunScript(4, 512))
								{
									return 1;
								}
							}
							else
							{
								if ((subject == 26 && characterOrderStep == 1) || (subject == 25 && characterOrderStep == 2))
								{
									if (tryRunScript(4, 1024))
									{
										return 1;
									}
								}
							}
						}
						else
						{
							if (subject >= 24 && subject <= 26 && param2 == 3 && param3 == 1)
							{
								// The message only appears while bit 256 of conditionFlags is
								// clear and bit 8192 is set. It also moves the dialog to tab 13
								// and returns 1.
								if ((conditionFlags & 256) == 0)
								{
									if ((conditionFlags & 8192) != 0)
									{
										queueMessage(GloftPSID.getText(489), 180, actors[Archive.currentCharacter].stats[38], false);
										Archive.dialogStep = 0;
										nextMode = 13;
										return 1;
									}
								}
							}
						}
					}
					else if (currentPlace == 5)
					{
						if (subject == Unit.findByType(8) && param2 == 3 && param3 == -1)
						{
							tryRunScript(12, 8);
							if (tryRunScript(12, 4))
							{
								return 1;
							}
						}
					}
					else if (currentPlace == 7 && subject == Unit.findByType(12) && param2 == 0 && param3 == 3)
					{
						// Same test as case 13 with subject 16. This is the check made when the
						// event arrives without a new stat value.
						if (actors[0].stats[16] >= getStatTarget(2))
						{
							queueEvent(11, 128);
						}
					}
					break;
				}
				case 7:
				{
					short key = Archive.objects[subject][1];
					if (currentPlace == 8)
					{
						if (key == 44)
						{
							// The special event fires only when questStep is 17, param2 is
							// non-zero, bit 128 is clear and bit 512 is set. Otherwise the normal
							// flag check follows.
							if (questStep == 17 && param2 != 0)
							{
								if ((conditionFlags & 128) == 0 && (conditionFlags & 512) != 0)
								{
									startScript(108);
									return 1;
								}
							}
							if (tryRunScript(17, 64))
							{
								return 1;
							}
						}
					}
					else if (currentPlace == 0)
					{
						if (key == 18)
						{
							queueEvent(14, 4);
						}
						else if (key == 97 && param2 == 1 && param3 == -1)
						{
							// A null labels[2] means choice 0 was taken in case 15.
							if (labels[2] == null)
							{
								if (tryRunScript(20, 4))
								{
									return 1;
								}
							}
							else if (tryRunScript(20, 8))
							{
								return 1;
							}
						}
					}
					else if (currentPlace == 7)
					{
						if (key == 51 && param2 == 1)
						{
							if (tryRunScript(11, 512))
							{
								return 1;
							}
						}
						else if (key == 16 && param2 == 1)
						{
							if (tryRunScript(11, 64))
							{
								return 1;
							}
							if (tryRunScript(11, 256))
							{
								return 1;
							}
						}
					}
					else if (currentPlace == 3)
					{
						if (key == 44 && param2 == 0)
						{
							if (tryRunScript(4, 32))
							{
								return 1;
							}
						}
					}
					else if (currentPlace == 4)
					{
						if (key == 25)
						{
							if (tryRunScript(19, 512))
							{
								return 1;
							}
						}
					}
					else if (currentPlace == 5)
					{
						if (key == 82)
						{
							// Stat 25 is paired with getStatTarget(0) and stat 24 with
							// getStatTarget(1), the same pairs that case 13 checks against
							// param3. Success also sets stat16Target or stat28Target to -1.
							if (actors[0].stats[25] >= getStatTarget(0))
							{
								queueEvent(7, 16);
								stat16Target = -1;
							}
							else
							{
								queueEvent(7, 8);
							}
						}
						else
						{
							if (key == 77)
							{
								if (actors[0].stats[24] >= getStatTarget(1))
								{
									queueEvent(7, 128);
									stat28Target = -1;
								}
								else
								{
									queueEvent(7, 64);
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
					int prevChanges = elapsedTime;
					if (currentPlace == 1)
					{
						if (subject == 1 && param2 == 2)
						{
							queueEvent(0, 16);
						}
					}
					else if (currentPlace == 3)
					{
						if (subject == 15 && param2 == 1)
						{
							queueEvent(4, 128);
						}
						else if (subject == 22 && param2 == 0)
						{
							queueEvent(4, 16);
						}
					}
					else
					{
						if (currentPlace == 0)
						{
							int slot = Unit.findByType(13);
							if (subject == slot && param2 == 2 && param3 != 3)
							{
								queueEvent(5, 32);
							}
							else if (subject == slot && param2 == 1)
							{
								queueEvent(5, 16);
							}
						}
						else if (currentPlace == 6)
						{
							if (subject == Unit.findByType(2) && param2 == 2)
							{
								if (param3 == 2)
								{
									queueEvent(9, 32);
								}
								else if (param3 == 1 || param3 == 0)
								{
									queueEvent(9, 64);
								}
							}
						}
						else if (currentPlace == 9)
						{
							if (subject == 12 && param2 == 0)
							{
								queueEvent(16, 4);
							}
							if (subject == 19 && param2 == 0)
							{
								queueEvent(16, 256);
							}
						}
						else
						{
							if (currentPlace == 4 && subject == 16 && param2 == 3 && param3 == 3 && !tryRunScript(19, 32) && !tryRunScript(19, 64))
							{
								tryRunScript(19, 128);
							}
						}
					}
					if (elapsedTime > prevChanges)
					{
						return 1;
					}
					break;
				}
				case 10:
				{
					if (currentPlace == 0)
					{
						if (subject == 76)
						{
							queueEvent(2, 8);
							queueEvent(5, 64);
						}
					}
					else if (currentPlace != 8 && currentPlace != 4)
					{
						if (currentPlace == 6)
						{
							// Fires only on a change to code 2. A repeated code 2 does nothing,
							// because the stored code is updated afterwards.
							if (subject == 2 && lastReachedNodeId != 2)
							{
								queueEvent(9, 1024);
								queueEvent(9, 512);
							}
						}
					}
					// Must stay after the checks above so that line 995 compares against the
					// previous event's code. It is stored in every area, including 8 and 4.
					lastReachedNodeId = (short) subject;
					break;
				}
				case 20:
				{
					if (subject == currentPlace)
					{
						if (subject == 5)
						{
							queueEvent(10, 4);
						}
						break;
					}
					// otherwise handled like case 11
				}
				case 11:
				{
					// Needs bit 2 of conditionFlags and flag 2 of the quest numbered by questStep.
					if ((conditionFlags & 2) != 0)
					{
						int count = 0;
						if (tryRunScript(questStep, 2))
						{
							// Gives every character still in group -2 to the current area. Slot 0 is
							// skipped, and actors must have at least 64 entries.
							for (int idx = 1; idx < 64; idx++)
							{
								if (actors[idx] != null && actors[idx].group == -2)
								{
									actors[idx].group = currentPlace;
								}
							}

							// Clears every condition bit, not just bit 2, and resets lastTrackedSlot to
							// -1.
							conditionFlags = 0;
							if (subject == 0)
							{
								Archive.progress[31] = 0;
							}
							lastTrackedSlot = -1;
						}
					}
					break;
				}
				case 12:
				{
					if (currentPlace == 2)
					{
						if (subject == 0)
						{
							queueEvent(1, 4);
						}
						break;
					}
					if (currentPlace == 5)
					{
						if (subject == 0)
						{
							queueEvent(7, 4);
						}
						else
						{
							if (subject == 1)
							{
								queueEvent(7, 32);
							}
							else
							{
								if (subject == 2)
								{
									queueEvent(7, 16384);
									queueEvent(12, 128);
								}
								else
								{
									if (subject == 3)
									{
										queueEvent(7, 65536);
									}
									else
									{
										if (subject == 9)
										{
											queueEvent(7, 32768);
										}
									}
								}
							}
						}
					}
					else
					{
						if (currentPlace == 6)
						{
							if (subject == 1)
							{
								queueEvent(9, 256);
							}
						}
						else
						{
							if (currentPlace == 7)
							{
								if (subject == 0)
								{
									queueEvent(11, 4);
								}
								else
								{
									if (subject == 1)
									{
										queueEvent(11, 32);
									}
								}
							}
							else
							{
								if (currentPlace == 0)
								{
									if (subject == 0)
									{
										queueEvent(14, 512);
										queueEvent(14, 16);
									}
								}
								else
								{
									if (currentPlace == 8)
									{
										if (subject == 0)
										{
											queueEvent(17, 4);
										}
									}
									else
									{
										if (currentPlace == 3)
										{
											if (subject == 0)
											{
												queueEvent(18, 4);
											}
											else
											{
												if (subject == 1)
												{
													// When the questStep or conditionFlags conditions are
													// not met, the event goes to checkHelpTrigger
													// and its result is returned instead of 0.
													if (questStep == 18 && (conditionFlags & 8) != 0)
													{
														queueEvent(18, 8);
													}
													else
													{
														if (questStep == 4)
														{
															queueEvent(18, 8);
														}
														else
														{
															return checkHelpTrigger(kind, subject);
														}
													}
												}
												else
												{
													if (subject == 2)
													{
														if (questStep == 18 && (conditionFlags & 2048) != 0)
														{
															queueEvent(18, 2048);
														}
														else
														{
															return checkHelpTrigger(kind, subject);
														}
													}
													else
													{
														if (subject == 3)
														{
															queueEvent(4, 256);
														}
													}
												}
											}
										}
										else
										{
											if (currentPlace == 4)
											{
												if (subject == 0)
												{
													queueEvent(19, 8);
												}
												else
												{
													if (subject == 1)
													{
														queueEvent(19, 16);
													}
													else
													{
														if (subject == 2)
														{
															if (questStep == 19 && (conditionFlags & 1024) != 0)
															{
																queueEvent(19, 1024);
															}
															else
															{
																return checkHelpTrigger(kind, subject);
															}
														}
														else
														{
															if (subject == 7)
															{
																if (questStep == 19 && (conditionFlags & 8192) == 0 && (conditionFlags & 16384) != 0)
																{
																	queueEvent(19, 16384);
																}
																else
																{
																	return checkHelpTrigger(kind, subject);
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
					// subject is a stat index of actors[0] and param3 its new value. The thresholds
					// match cases 6 and 7.
					if (currentPlace == 5)
					{
						if (subject == 25)
						{
							if (param3 >= getStatTarget(0))
							{
								tryRunScript(7, 256);
							}
						}
						else
						{
							if (subject == 24)
							{
								if (param3 >= getStatTarget(1))
								{
									tryRunScript(7, 512);
								}
							}
						}
					}
					else
					{
						if (currentPlace == 7)
						{
							if (subject == 16)
							{
								if (param3 >= getStatTarget(2))
								{
									queueEvent(11, 128);
								}
							}
						}
					}
					break;
				}
				case 15:
				{
					if (currentPlace == 1)
					{
						if (subject == 20)
						{
							queueEvent(0, 4);
						}
						else
						{
							if (subject == 71)
							{
								// Stores the player's choice as the vibration setting before
								// recording which branch was taken.
								hintsOn = (choice != 0);
								if (hintsOn)
									queueEvent(3, 32);
								else
									queueEvent(3, 64);
							}
						}
					}
					else
					{
						if (currentPlace == 2)
						{
							if (subject == 17)
							{
								queueEvent(1, 32);
							}
							else
							{
								if (subject == 131)
								{
									if (choice == 0)
									{
										queueEvent(13, 8);
									}
									else
									{
										queueEvent(13, 16);
									}
								}
							}
						}
						else
						{
							if (currentPlace == 0)
							{
								if (subject == 4)
								{
									tryRunScript(2, 2);
								}
								else
								{
									if (subject == 159)
									{
										queueEvent(2, 32);
									}
									else
									{
										if (subject == 114)
										{
											tryRunScript(5, 2);
										}
										else
										{
											if (subject == 140)
											{
												tryRunScript(14, 2);
											}
											else
											{
												// Only when questStep is 20. Clears conditionFlags
												// and transitionTime after the quests are refreshed.
												if (questStep == 20 && (subject == 148 || subject == 149))
												{
													setQuestStep(21);
													refreshState();
													conditionFlags = 0;
													transitionTime = 0;
												}
												else
												{
													if (subject == 112)
													{
														boostGauge = 11;
													}
												}
											}
										}
									}
								}
							}
							else
							{
								if (currentPlace == 3)
								{
									if (subject == 157)
									{
										queueEvent(4, 1024);
										characterOrderStep = 0;
									}
								}
								else
								{
									if (currentPlace == 4)
									{
										if (subject == 15)
										{
											tryRunScript(6, 2);
										}
										else
										{
											if (subject == 161)
											{
												queueEvent(19, 2);
											}
										}
									}
									else
									{
										if (currentPlace == 5)
										{
											if (subject == 132)
											{
												queueEvent(7, 4096);
											}
											else
											{
												if (subject == 133)
												{
													queueEvent(7, 8192);
												}
												else
												{
													if (subject == 135 || subject == 31)
													{
														queueEvent(7, 131072);
													}
													else
													{
														if (subject == 137)
														{
															setTrackedTarget(176, 0, 0, -1);
														}
														else
														{
															if (subject == 146)
															{
																queueEvent(10, 4);
															}
														}
													}
												}
											}
										}
										else
										{
											if (currentPlace == 8)
											{
												if (subject == 112)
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
												if (currentPlace == 9)
												{
													if (subject == 101)
													{
														labels[1] = highlightedChoiceText;
													}
												}
												else
												{
													if (currentPlace == 6)
													{
														if (subject == 124)
														{
															queueEvent(9, 2);
														}
														else
														{
															if (subject == 111)
															{
																startLevel(2, 4, false);
															}
															else
															{
																if (subject == 117)
																{
																	queueEvent(9, 128);
																}
															}
														}
													}
													else
													{
														if (currentPlace == 7)
														{
															if (subject == 123)
															{
																queueEvent(11, 256);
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
						Archive.repaintArea(graphics, 3);
					}
					break;
				}
				case 16:
				{
					queueEvent(3, 4);
					queueEvent(17, 8192);
					break;
				}
				case 17:
				{
					// A negative subject raises one flag in each of quests 2, 5, 14, 16, 17, 18 and
					// 19. Any other value resets the quests.
					if (subject < 0)
					{
						queueEvent(2, 64);
						queueEvent(5, 256);
						queueEvent(14, 64);
						queueEvent(16, 8192);
						queueEvent(17, 2048);
						queueEvent(18, 512);
						queueEvent(19, 4096);
					}
					else
					{
						resetState();
					}
					break;
				}
				case 18:
				{
					// Runs once per arming. retryQuestionPending is cleared first, so a repeated event is
					// ignored until retryQuestionPending is set to 1 again.
					if (retryQuestionPending != 1)
					{
						break;
					}
					retryQuestionPending = 0;
					if (choice == 1)
					{
						resetState();
					}
					else
					{
						// Checks one flag in each of the same quests that case 17 marks. Most of
						// these flags are raised in case 3.
						tryRunScript(2, 32);
						tryRunScript(5, 128);
						tryRunScript(14, 32);
						tryRunScript(16, 4096);
						tryRunScript(17, 1024);
						tryRunScript(18, 256);
						tryRunScript(19, 2048);
					}
					break;
				}
				case 19:
				{
					// Only counts while the selection is one of objects 24 to 26. Steps 1 to 3
					// each raise their own flag, and later steps raise none. As a byte, characterOrderStep
					// wraps to -128 after 127.
					if (subject > 0 && Archive.currentCharacter >= 24 && Archive.currentCharacter <= 26)
					{
						characterOrderStep = (byte) (characterOrderStep + 1);
						if (characterOrderStep == 1)
							queueEvent(4, 2048);

						if (characterOrderStep == 2)
							queueEvent(4, 4096);

						if (characterOrderStep == 3)
							queueEvent(4, 8192);
					}
					break;
				}
				default:
					break;
			}

			// The event was accepted, but no trigger was reported.
			return 0;
		}

		return checkHelpTrigger(kind, subject);
	}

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

    private static int checkHelpTrigger(int kind, int subject)
    {
        if(kind == 12 && !scriptRunning)
        {
            if(currentPlace == 0)
            {
                if(subject == 0)
                    showHelp(160);
                else
                if(subject == 1)
                    showHelp(161);
            } else
            if(currentPlace == 4)
            {
                if(subject == 6)
                    showHelp(163);
                else
                if(subject == 2)
                    showHelp(162);
                else
                if(subject == 0)
                    showHelp(150);
                else
                if(subject == 1)
                    showHelp(151);
            } else
            if(currentPlace == 3)
            {
                if(subject == 1)
                    showHelp(158);
                else
                if(subject == 2)
                    showHelp(159);
            }
        }
        // Always -1. Help is shown as a side effect.
        return -1;
    }

    private static void checkPendingUnlock(int character)
    {
        // Later checks overwrite earlier ones, so a clear 0x2000 bit gives 3 whatever the other
        // bits are. This only runs while no unlock is pending.
        if(character != 24 && characterOrderStep == 0 && questStep == 4)
        {
            if((conditionFlags & 0x800) == 0)
                characterOrderStep = 1;
            if((conditionFlags & 0x1000) == 0)
                characterOrderStep = 2;
            if((conditionFlags & 0x2000) == 0)
                characterOrderStep = 3;
        }
    }

    private static void queueEvent(int kind, int mask)
    {
        // Skip an exact repeat of the last queued pair
        if(eventQueueSize > 1 && eventQueue[eventQueueSize - 2] == kind && eventQueue[eventQueueSize - 1] == mask)
            return;
        eventQueue[eventQueueSize++] = kind;
        eventQueue[eventQueueSize++] = mask;
    }

    private static void flushEvents()
    {
        // Outside screen states 0 and 21, queued events are kept for a later flush.
        if(mode != 0 && mode != 21)
        {
            return;
        } else
        {
            for(int i = 0; i < eventQueueSize; i += 2)
                tryRunScript(eventQueue[i], eventQueue[i + 1]);

            eventQueueSize = 0;
            return;
        }
    }

    private static int handleAction(int kind, int subject)
    {
        questStep = 0;
        if(kind == 0)
        {
            if(currentPlace == 4)
            {
                actors[0].setPosition(4864, 2048);
                Archive.setTarget(actors[0], 4864, 2816, true);
                Archive.dirty = true;
                dirtyFlags |= 0x7f;
            } else
            if(currentPlace == 3)
            {
                actors[0].setPosition(3199, 2431);
                Archive.setTarget(actors[0], 2816, 2560, true);
                Archive.dirty = true;
                dirtyFlags |= 0x7f;
            }
        } else
        if(kind == 5 && subject > 0)
        {
            state = 8;
            Archive.currentCharacter = subject;
            partnerTurn = true;
            setupLevel(1, true, 4);
            actors[subject].visible = false;
        } else
        if(kind == 17 || kind == 19)
        {
            state = 8;
            nextMode = 91;
            Archive.running = false;
        }
        return -1;
    }

    private static void startLevel(int songId, int trackNumber, boolean mirror)
    {
        GloftPSID.stopSound();
        // trackNumber is 1-based. The note data is read from entry 3 + trackIndex.
        trackIndex = trackNumber - 1;
        mirrored = mirror;
        miniGameId = songId;
        laneHeld[0] = false;
        laneHeld[1] = false;
        laneHeld[2] = false;
        currentNoteIndex = 0;
        visibleNoteIndex = 0;
        elapsedTime = 0;
        GloftPSID.openPack("/24");
        loadSprite(0, scoreSprites, 1, true, true, -1, false, true);
        loadSprite(1, scoreSprites, 0, true, true, -1, false, true);
        notes = GloftPSID.readIntArray(3 + trackIndex);
        GloftPSID.closePack();
        if(mirror)
        {
            // Mirror the outer lanes
            for(int i = notes.length - 2; i >= 0; i -= 3)
                if(notes[i] == 0)
                    notes[i] = 2;
                else
                if(notes[i] == 2)
                    notes[i] = 0;

        }
        GloftPSID.loadSound(49 + songId);
        noteHit = false;
        releaseHit = false;
        nextNoteHit = false;
        missState = -1;
        for(int i = 0; i < 8; i++)
            levelAnims[i] = new AnimNode(scoreSprites[0], 0, 0, null);

        levelAnims[6] = new AnimNode(scoreSprites[1], 0, 0, null);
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
        nextMode = 17;
        Unit.setIndicator(true, 108);
        sprites[0].setSequence(27);
        // Play area clip. clearLevel restores the full 320x240.
        graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
        featureUnlocked = true;
    }

    private static void updateLevel(Graphics graphics)
    {
        AnimNode gradeAnim = levelAnims[6];
        if(keys[14] < 0)
        {
            clearLevel();
            dirtyFlags |= 0x7f;
            subState = -1;
            nextMode = 32;
            GloftPSID.playSoundOnce(3);
            return;
        }
        // elapsedTime is 0 only on the first frame, so music starts once.
        if(elapsedTime == 0)
        {
            GloftPSID.playSound(Archive.currentMusic, 1);
            resetFire();
        }
        int pressGrade = -1;
        int releaseGrade = -1;
        if(currentNoteIndex < notes.length)
        {
            int laneKeys[] = {
                keys[3], keys[5], keys[4]
            };
            for(int lane = 0; lane < 3; lane++)
            {
                if(laneKeys[lane] > 0 && !laneHeld[lane])
                {
                    pressedLane = lane;
                    // Shift binds looser than +, so this is (200 + 23*lane) in 8.8 fixed point.
                    // Lane 2 gives 246 << 8 = 62976.
                    levelAnims[4].x = 200 + 23 * lane << 8;
                    gradeAnim.x = levelAnims[4].x;
                    // Only the current note and the one after it can take a press, because noteIdx
                    // steps by 3 and stops at currentNoteIndex + 3.
                    for(int noteIdx = currentNoteIndex; noteIdx <= currentNoteIndex + 3 && noteIdx < notes.length; noteIdx += 3)
                    {
                        pressGrade = 4;
                        // The current note accepts a press only while neither it nor the note
                        // after it has been marked hit. The following note always accepts a press
                        // on its lane.
                        if(lane == notes[noteIdx + 1] && (!nextNoteHit && !noteHit || noteIdx != currentNoteIndex))
                        {
                            // Picks the tightest timing grade whose window holds elapsedTime:
                            // hitWindows[pressGrade] is the tolerance either side of the note start. No
                            // window matching leaves pressGrade at 4, a miss; grades 0 to 2 count as a
                            // hit, grade 3 is scored but does not mark the note.
                            for(pressGrade = 0; pressGrade < 4 && (notes[noteIdx] - hitWindows[pressGrade] > elapsedTime || elapsedTime > notes[noteIdx] + hitWindows[pressGrade]); pressGrade++);
                            if(pressGrade < 3)
                                if(noteIdx == currentNoteIndex)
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
                if(laneKeys[lane] <= 0 && laneHeld[lane])
                {
                    pressedLane = -1;
                    int heldNote;
                    // Long notes are judged again on release
                    if((heldNote = nextNoteHit ? currentNoteIndex + 3 : currentNoteIndex) < notes.length && notes[heldNote + 2] - notes[heldNote] >= 454)
                    {
                        releaseGrade = 4;
                        if(lane == notes[heldNote + 1] && !releaseHit)
                        {
                            // Same grading as a press, but measured against the note's end time.
                            for(releaseGrade = 0; releaseGrade < 4 && (notes[heldNote + 2] - hitWindows[releaseGrade] > elapsedTime || elapsedTime > notes[heldNote + 2] + hitWindows[releaseGrade]); releaseGrade++);
                            if(releaseGrade < 3)
                            {
                                releaseHit = true;
                                if(releaseGrade <= 1)
                                    levelAnims[4].x = 200 + 23 * lane << 8;
                            }
                        }
                    }
                }
                // Recorded after the checks so that a press or release acts only on the frame the
                // state changes.
                laneHeld[lane] = laneKeys[lane] > 0;
            }

        } else
        {
            pressedLane = -1;
        }
        // Once elapsedTime passes start + hitWindows[2] with no hit, the note is forced to hit
        // state so that later presses are ignored, and a miss effect is flagged.
        if(currentNoteIndex < notes.length && (missState == 0 || !noteHit && !nextNoteHit) && elapsedTime > notes[currentNoteIndex] + hitWindows[2])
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
        if(missState == 1 && pressGrade < 0 && gradeAnim.x <= 0)
        {
            pressGrade = 4;
            gradeAnim.x = 200 + 23 * notes[currentNoteIndex + 1] << 8;
            missState = 2;
        }
        // A hit note retires after its end time. An unhit note retires after end + hitWindows[2].
        // Either way currentNoteIndex moves on by one triple.
        if(currentNoteIndex < notes.length && ((nextNoteHit || !nextNoteHit && noteHit) && elapsedTime > notes[currentNoteIndex + 2] || (nextNoteHit || !nextNoteHit && !noteHit) && elapsedTime > notes[currentNoteIndex + 2] + hitWindows[2]))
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
                levelAnims[5].x = 200 + 23 * notes[currentNoteIndex + 1] << 8;
                missState = -1;
            }
            currentNoteIndex += 3;
        }
        // Notes become visible 5000 time units before they start, at most one new note per frame.
        if(visibleNoteIndex < notes.length && elapsedTime >= notes[visibleNoteIndex] - 5000)
            visibleNoteIndex += 3;
        if(pressGrade >= 0 || releaseGrade >= 0)
        {
            if(pressGrade >= 0)
                levelAnims[1].x += hitScores[pressGrade] << 8;
            // A release grade can only raise the gauge, never lower it.
            if(releaseGrade >= 0 && hitScores[releaseGrade] > 0)
                levelAnims[1].x += hitScores[releaseGrade] << 8;
            // The gauge needle is clamped to pixel x 82..238 (20992..60928 in 8.8). It starts at
            // 160 (40960), which is the pass line used at the end of the song.
            if(levelAnims[1].x > 60928)
                levelAnims[1].x = 60928;
            if(levelAnims[1].x < 20992)
                levelAnims[1].x = 20992;
            // If only a release was judged, releaseGrade is 0 or 1 at this point. Sequence 0 is the best
            // grade, 1 is grades 1 and 2, and 2 covers everything else.
            if(pressGrade >= 0 || releaseGrade <= 1)
            {
                gradeAnim.frame = -1;
                if(pressGrade == 0 || releaseGrade == 0)
                    gradeAnim.setSequence(0);
                else
                if(pressGrade == 1 || pressGrade == 2 || releaseGrade == 1)
                    gradeAnim.setSequence(1);
                else
                    gradeAnim.setSequence(2);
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
        AnimNode noteAnim = levelAnims[3];
        for(int noteIdx = visibleNoteIndex - 3; noteIdx >= currentNoteIndex; noteIdx -= 3)
        {
            int noteLane = notes[noteIdx + 1];
            // Notes fall from y 23 at 5000 ahead down to y 133 at their start. For example, 2500
            // ahead gives 133 - 2500*110/5000 = 78.
            int headY = 133 - Math.max(0, notes[noteIdx] - elapsedTime) * 110 / 5000;
            int noteX = 200 + 23 * noteLane;
            noteAnim.setSequence(3 + noteLane);
            noteAnim.x = noteX << 8;
            noteAnim.y = headY << 8;
            noteAnim.drawWithParents(graphics);
            if(notes[noteIdx + 2] - notes[noteIdx] >= 454)
            {
                int tailY;
                // The tail body is clipped so that it is drawn only from just below the tail end
                // down to y 128. Segments repeat every 7 px (1792) up to the tail, and then the
                // cap is drawn.
                int clipTop = (tailY = 133 - Math.max(0, notes[noteIdx + 2] - elapsedTime) * 110 / 5000) + 4;
                graphics.clipRect(0, clipTop, SCREEN_WIDTH, 128 - clipTop + 1);
                noteAnim.setSequence(6 + noteLane);
                int tailYFixed = tailY << 8;
                noteAnim.y -= 1280;
                while(noteAnim.y > tailYFixed) 
                {
                    noteAnim.drawWithParents(graphics);
                    noteAnim.y -= 1792;
                }
                graphics.setClip(0, 24, SCREEN_WIDTH, 104);
                noteAnim.y = tailYFixed + 1024;
                noteAnim.setSequence(9 + noteLane);
                noteAnim.drawWithParents(graphics);
                graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
            }
        }

        AnimNode missAnim;
        // An x of 0 marks the animation as idle. It returns to 0 when its sequence ends.
        if((missAnim = levelAnims[5]).x > 0)
        {
            missAnim.drawWithParents(graphics);
            if(missAnim.isSequenceDone())
                missAnim.x = 0;
            else
                missAnim.advance();
        }
        if(gradeAnim.x > 0)
        {
            gradeAnim.drawWithParents(graphics);
            if(gradeAnim.isSequenceDone())
                gradeAnim.x = 0;
            else
                gradeAnim.advance();
        }
        // Time advances after judging and drawing, so this frame was judged on the previous time.
        elapsedTime += frameDelta;
        // With all notes retired, notes[currentNoteIndex - 1] is the last end time. The song ends
        // 3000 after it.
        if(currentNoteIndex >= notes.length && elapsedTime >= notes[currentNoteIndex - 1] + 3000)
        {
            // Gauge pixel minus the 160 start point. Zero or more passes.
            int passMargin = (levelAnims[1].x >> 8) - 160;
            clearLevel();
            nextMode = 0;
            // retryCount counts up to 2 consecutive failures. A pass, or a third failure, resets
            // it to -1.
            if(passMargin < 0 && retryCount < 2)
                retryCount++;
            else
                retryCount = -1;
            if(passMargin >= 0)
            {
                Archive.initSlot(0, 25, 10, true);
                nextMode = 7;
            }
            notifyEvent(17, passMargin);
            miniGameId = -1;
        }
    }

    private static void clearLevel()
    {
        scoreSprites[0] = null;
        scoreSprites[1] = null;
        // Clears slots 8 down to 0, so levelAnims needs at least 9 entries.
        for(int i = 8; i >= 0; i--)
            levelAnims[i] = null;

        GloftPSID.stopSound();
        notes = null;
        Unit.setIndicator(false, 108);
        sprites[0].setSequence(0);
        resultProgress = -2;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    static void setupLevel(int j1, boolean firstRound, int roundsRemaining)
    {
        newHighScore = false;
        // firstRound forces roundsRemaining to 4, giving a track offset of 0 below.
        if(firstRound)
            roundsRemaining = 4;
        lastPosedNote = -1;
        idlePoseSet = false;
        releasePenalized = false;
        // partnerTurn is read before the firstRound branch sets it. Steps load here only if it was
        // already true on entry, as handleAction arranges.
        if(partnerTurn)
        {
            GloftPSID.openPack("/25");
            byte trackBlocks[] = GloftPSID.readByteArray(36);
            // The table is indexed by the unit's stat 41, which is 1-based. Each entry selects a
            // block of 4 tracks, and roundsRemaining of 4 picks the first of them.
            trackIndex = trackBlocks[actors[Archive.currentCharacter].stats[41] - 1] * 4 + (4 - roundsRemaining);
            steps = GloftPSID.readShortArray(0 + trackIndex);
            GloftPSID.closePack();
        }
        if(firstRound)
        {
            miniGameId = 16;
            roundsLeft = 4;
            // The secret needs bit 0x100 clear, bit 0x2000 set, and a selected unit from 24 to 26.
            if((conditionFlags & 0x100) == 0 && (conditionFlags & 0x2000) != 0 && Archive.currentCharacter >= 24 && Archive.currentCharacter <= 26)
                featureOffered = true;
            else
                featureOffered = false;
            active = false;
            duetResult = 0;
            partnerTurn = true;
            int portrait = actors[Archive.currentCharacter].stats[38];
            queueMessage(GloftPSID.getText(1219), 120, portrait, false);
            iconHeight = 20;
            dialogPending = true;
            currentScore = 0;
            frameIndex = 0;
            duetPassed = false;
            GloftPSID.openPack("/24");
            loadSprite(8, scoreSprites, 0, true, true, -1, false, true);
            loadSprite(0, scoreSprites, 1, true, true, -1, false, true);
            GloftPSID.closePack();
            for(int i = 0; i < 8; i++)
                levelAnims[i] = new AnimNode(scoreSprites[0], 0, 0, null);

            levelAnims[2].setSequence(0);
            levelAnims[2].x = 38400;
            levelAnims[2].y = 43520;
            levelAnims[6].x = 0;
            levelAnims[6].y = 19200;
            levelAnims[1].setSequence(27);
            levelAnims[1].x = 19456;
            levelAnims[1].y = 42752;
            nextMode = 18;
        }
        // Slot 6 uses the second sprite, replacing the one built in the loop above.
        levelAnims[6] = new AnimNode(scoreSprites[1], 0, 0, null);
        rankStep = 0;
        stepCount = steps.length / 3;
        noteStates = new int[100];
        // Every step result starts at 2.
        for(int i = 0; i < 100; i++)
            noteStates[i] = 2;

        laneHeld = new boolean[5];
        currentNoteIndex = 0;
        visibleNoteIndex = 0;
        elapsedTime = 0;
        noteHit = false;
        releaseHit = false;
        pressedLane = -1;
        Unit.setIndicator(true, 108);
        savedFrames = new int[sprites.length];
        // Slots that are null keep a saved frame of 0.
        for(int i = 0; i < sprites.length; i++)
            if(sprites[i] != null)
            {
                sprites[i].setSequence(27);
                savedFrames[i] = sprites[i].frame;
            }

        graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
        secondExtraUnlocked = true;
    }

    private static void renderGame(Graphics g)
    {
        // A negative keys[14] leaves the game, and all audio players are closed before sound
        // 3 plays.
        if(keys[14] < 0){
            // 127 sets the low seven dirty bits.
            dirtyFlags |= 127;
            subState = -1;
            nextMode = 32;
            GloftPSID.stopSound();
            GloftPSID.freePlayer(1);
            GloftPSID.freePlayer(2);
            GloftPSID.freePlayer(3);
            GloftPSID.freePlayer(4);
            GloftPSID.playSoundOnce(3);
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
        // steps holds one note per three shorts: start time, lane 0–4, end time. This loop
        // skips to the first note starting after elapsedTime, and stops while nextNote+2 still
        // indexes a full triple.
        for(; elapsedTime >= steps[nextNote] && nextNote < steps.length - 4; nextNote += 3);
        if(partnerTurn && currentNoteIndex + 2 < steps.length && !idlePoseSet && sprites[actors[Archive.currentCharacter].props[5]].isSequenceDone() && sprites[actors[Archive.currentCharacter].props[5]].sequence != 28 && elapsedTime > steps[nextNote + 2])
        {
            idlePoseSet = true;
            sprites[actors[Archive.currentCharacter].props[5]].setSequence(28);
        } else
        if(partnerTurn)
            idlePoseSet = false;
        // With no lane held, sprites[0] switches to sequence 28 once its current sequence ends.
        if(!lanesHeld && !partnerTurn && !idlePoseSet && sprites[0].isSequenceDone() && sprites[0].sequence != 28)
        {
            idlePoseSet = true;
            sprites[0].setSequence(28);
        } else
        if(!partnerTurn)
            idlePoseSet = false;
        if(lanesHeld)
            idlePoseSet = false;
        /// Result screen: score bar and final messages
        if(resultProgress > -1 && resultProgress <= 205)
        {
            // Only the first frame (resultProgress 0) resets sprite sequences from savedFrames.
            if(resultProgress < 2)
            {
                for(int i = 0; i < sprites.length; i++)
                    if(sprites[i] != null)
                    {
                        sprites[i].setSequence(savedFrames[i]);
                        sprites[i].advance();
                    }

                sprites[actors[Archive.currentCharacter].props[5]].setSequence(0);
                sprites[0].setSequence(0);
                sprites[0].advance();
                sprites[0].drawWithParents(g);
            }
            Unit.setIndicator(false, 108);
            AnimNode bar;
            (bar = levelAnims[3]).setSequence(22);
            // Positions are 8.8 fixed point: 20224 is 79<<8 and 19456 is 76<<8.
            bar.y = 20224;
            bar.x = 19456;
            bar.drawWithParents(g);
            resultProgress += 2;
            bar.setSequence(23);
            // This is the score as a percentage of frameIndex, which must be positive here; for
            // example, 460 of 500 gives 92.
            int scorePercent = (100 * currentScore) / frameIndex;
            // Bars grow upward from y 167, one pixel per percent. Capping by resultProgress makes
            // them rise 2 pixels per frame until they reach their value.
            int barTop = 167 - scorePercent;
            if(resultProgress <= scorePercent)
                barTop = 167 - resultProgress;
            // targetPercent is the partner's target percentage, drawn as a second bar.
            int targetPercent = actors[Archive.currentCharacter].stats[24];
            int k = barTop;
            for(int barProgress = 167; barProgress > barTop; barProgress--)
            {
                bar.setSequence(24);
                bar.y = barProgress << 8;
                bar.drawWithParents(g);
            }

            int targetBarTop = 167 - targetPercent;
            if(resultProgress <= targetPercent)
                targetBarTop = 167 - resultProgress;
            if(scorePercent == 0)
                targetBarTop = 167 - targetPercent;
            for(int barProgress = 167; barProgress > targetBarTop; barProgress--)
            {
                bar.setSequence(23);
                bar.y = barProgress << 8;
                bar.drawWithParents(g);
            }

            int aimFrameY;
            if(k <= targetBarTop)
            {
                levelAnims[1].y = k - 5 << 8;
                aimFrameY = 225 - scorePercent;
            } else
            {
                levelAnims[1].y = targetBarTop - 5 << 8;
                aimFrameY = 225 - targetPercent;
            }
            if(levelAnims[1].y >> 8 >= aimFrameY && scorePercent != 0)
            {
                levelAnims[1].drawWithParents(g);
                levelAnims[1].advance();
            } else
            if(scorePercent > targetPercent)
                sprites[0].setSequence(43);
            else
                sprites[0].setSequence(47);
            bar.setSequence(25);
            bar.y = targetBarTop - 2 << 8;
            bar.drawWithParents(g);
            bar.setSequence(26);
            bar.y = k - 2 << 8;
            bar.drawWithParents(g);
            if(targetPercent >= scorePercent)
            {
                bar.setSequence(26);
                bar.y = k - 2 << 8;
                bar.drawWithParents(g);
            }
            // 167-k is the percentage the rising bar has reached so far.
            textFont.drawString(g, (new StringBuffer()).append("").append(167 - k).toString(), 82, 55, 17, 0);
            // A best score is stored only when it beats both the previous best and the target.
            if(bestScores[actors[Archive.currentCharacter].stats[41]] < scorePercent && scorePercent > targetPercent)
            {
                bestScores[actors[Archive.currentCharacter].stats[41]] = scorePercent;
                newHighScore = true;
            }
            // Because resultProgress steps from 204 to 206, the messages below are built on exactly
            // one frame. After that, the outer condition skips this block.
            if(resultProgress < 205)
                return;
            if(!newHighScore)
            {
                if(scorePercent > targetPercent)
                {
                    resultText = GloftPSID.getText(1221);
                    duetPassed = true;
                } else
                {
                    resultText = GloftPSID.getText(1222);
                }
                String resultSummary = (new StringBuffer()).append(resultText).append("\n").append(GloftPSID.getText(1223)).append("^").append(scorePercent).append("^%\n").append(GloftPSID.getText(1224)).toString();
                if(bestScores[actors[Archive.currentCharacter].stats[41]] != 0)
                {
                    queueMessage((new StringBuffer()).append(resultSummary).append("^").append(bestScores[actors[Archive.currentCharacter].stats[41]]).append("^%").toString(), 120, actors[Archive.currentCharacter].stats[38], false);
                } else
                {
                    queueMessage((new StringBuffer()).append(resultSummary).append(GloftPSID.getText(1225)).toString(), 120, actors[Archive.currentCharacter].stats[38], false);
                }
            } else
            {
                queueMessage((new StringBuffer()).append(GloftPSID.getText(1221)).append("\n").append(GloftPSID.getText(1223)).append("^").append(scorePercent).append("^%\n").append(GloftPSID.getText(1226)).append(" ").append(GloftPSID.getText(actors[Archive.currentCharacter].stats[1])).append("!").toString(), 120, actors[Archive.currentCharacter].stats[38], false);
                duetPassed = true;
            }
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // rankFrom is set to 1 only on a pass; otherwise it keeps its earlier value.
            if(scorePercent > targetPercent)
                duetResult = 1;
            partnerTurn = true;
            if(duetPassed || resultText.equals(GloftPSID.getText(1221)))
            {

                Archive.initSlot(0, 24, 10, true);
                nextMode = 7;
            } else
            {

                nextMode = 0;
            }
            miniGameId = -1;
            notifyEvent(19, duetResult);
        }
        if(dialogPending)
        {
            if(!drawDialog(g))
            {
                sprites[actors[Archive.currentCharacter].props[5]].advance();
                return;
            }
            dialogPending = false;
            resultProgress = -1;
            return;
        }
        // Once the result screen has finished (resultProgress 206), all players are closed and audio
        // is reset.
        if(resultProgress >= 200)
        {
            GloftPSID.stopSound();
            GloftPSID.freePlayer(1);
            GloftPSID.freePlayer(2);
            GloftPSID.freePlayer(3);
            GloftPSID.freePlayer(4);
            clearLevel();
            return;
        }
        int k = 0;
        AnimNode gradeAnim;
        (gradeAnim = levelAnims[6]).y = 23040;
        int pressGrade = -1;
        int releaseGrade = -1;
        // With partnerTurn set, the chart is played back by sprite slot 5 and keys are not read. The
        // player's turn runs with it cleared.
        if(partnerTurn)
        {
            pressGrade = 0;
            releaseGrade = 0;
            sprites[0].setSequence(61);
        } else
            if(currentNoteIndex < steps.length)
            {
                sprites[actors[Archive.currentCharacter].props[5]].setSequence(61);
                // Lanes 0–4 read keys 3, 5, 4, 2 and 1, in that order.
                int laneKeys[] = new int[5];
                laneKeys[1] = keys[5];
                laneKeys[0] = keys[3];
                laneKeys[2] = keys[4];
                laneKeys[3] = keys[2];
                laneKeys[4] = keys[1];
                for(; k < 5; k++)
                {
                    // noteStates holds one entry per note: 2 is waiting to be hit, 1 is hit and
                    // being held, 0 is missed, and a value above 2 is the elapsedTime at which a
                    // held note was let go.
                    int currNote = currentNoteIndex / 3;
                    if(!releasePenalized && noteStates[currNote] == 1 && !laneHeld[k] && k == steps[currentNoteIndex + 1])
                    {
                        releasePenalized = true;
                        int malus;
                        // Releasing a held note early costs the share of its length still left,
                        // capped at 75. For a note from 1000 to 3000 let go at 2000, that is
                        // (3000-2000)*100/2000 = 50. Releasing after the end gives a negative
                        // value, which is clamped to 0.
                        if((malus = (steps[currentNoteIndex + 2] - elapsedTime) * 100 / (steps[currentNoteIndex + 2] - steps[currentNoteIndex])) < 0)
                            malus = 0;
                        if(malus > 75)
                            malus = 75;
                        currentScore -= malus;
                        noteStates[currNote] = elapsedTime;
                    }
                    if(laneKeys[k] > 0 && !laneHeld[k])
                    {
                        if(!idlePoseSet)
                            sprites[0].setSequence(lanePoseSequences[k]);
                        pressedLane = k;
                        if(noteStates[currNote] == 2)
                        {
                            noteHit = true;
                            gradeAnim.x = 40960;
                            pressGrade = 4;
                            if(currentNoteIndex + 1 <= steps.length && k == steps[currentNoteIndex + 1])
                                for(pressGrade = 0; pressGrade < 4 && (steps[currentNoteIndex] - rankThresholds[pressGrade] > elapsedTime || elapsedTime > steps[currentNoteIndex] + rankThresholds[pressGrade]); pressGrade++);
                            // Grades 0–2 turn the note into a held note; any other grade counts as
                            // a miss.
                            if(pressGrade <= 2 && pressGrade >= 0 && noteStates[currNote] == 2)
                                noteStates[currNote] = 1;
                            else
                            {
                                // The first pass always matches, since the current note is known
                                // to be 2 here. It is marked missed, eventIndex moves on by one
                                // note, and the loop ends.
                                for(int note = 0; note < noteStates.length; note++)
                                {
                                    int slot = (currentNoteIndex + (note * 3) + 3) / 3;
                                    if(note == 0)
                                    {
                                        slot--;
                                        currentNoteIndex += 3;
                                    }
                                    if(noteStates[slot] != 2)
                                        continue;
                                    noteStates[slot] = 0;
                                    note = noteStates.length;
                                }

                            }
                        }
                    } else
                        if(laneKeys[k] <= 0 && laneHeld[k])
                        {
                            pressedLane = -1;
                            // Only notes lasting at least 454 time units grade the release, and
                            // releaseHit limits that to once.
                            if(!releaseHit && steps[currentNoteIndex + 2] - steps[currentNoteIndex] >= 454)
                            {
                                releaseGrade = 4;
                                if(currentNoteIndex + 1 <= steps.length && k == steps[currentNoteIndex + 1])
                                    for(releaseGrade = 0; releaseGrade < 4 && (steps[currentNoteIndex] - rankThresholds[releaseGrade] > elapsedTime || elapsedTime > steps[currentNoteIndex] + rankThresholds[releaseGrade]); releaseGrade++);
                                releaseHit = true;
                            }
                        }
                    // laneHeld keeps the previous frame's keys, so the checks above see presses
                    // and releases as edges.
                    laneHeld[k] = laneKeys[k] > 0;
                }

            } else
            {
                pressedLane = -1;
            }
        if(currentNoteIndex < steps.length)
            if((noteHit && elapsedTime > steps[currentNoteIndex + 2]) || (!noteHit && elapsedTime > steps[currentNoteIndex + 2] + 2))
            {
                int x = 0x9400;
                if(!noteHit)
                {
                    pressGrade = 4;
                    gradeAnim.x = x;
                }
                if(!releaseHit)
                    releaseGrade = 4;
                noteHit = false;
                currentNoteIndex = currentNoteIndex + 3;
            }
        // nextEventIndex runs 5000 time units ahead of playback.
        if(visibleNoteIndex < steps.length && elapsedTime >= steps[visibleNoteIndex] - 5000)
            visibleNoteIndex = visibleNoteIndex + 3;
        if(pressGrade >= 0 || releaseGrade >= 0)
        {
            if(pressGrade >= 0 && !partnerTurn)
            {
                gradeAnim.sequence = -1;
                releasePenalized = false;
                // Points per grade are 100 for 0, 92 for 1 or 2, and 0 otherwise. Playback rounds
                // (partnerTurn) score nothing.
                if(pressGrade == 0)
                {
                    gradeAnim.setSequence(0);
                    rankStep = 100;
                } else
                if(pressGrade != 1 && pressGrade != 2)
                {
                    rankStep = 0;
                    gradeAnim.setSequence(2);
                } else
                {
                    gradeAnim.setSequence(1);
                    rankStep = 92;
                }
                currentScore += rankStep;
            }
        }
        levelAnims[2].drawWithParents(g);
        for(int t = 0; t < (steps.length / 3) * 20; t += 20)
        {
            int noteIdx;
            int noteBase = (noteIdx = t / 20) * 3;
            int noteTime = steps[noteBase];
            int endTime = steps[2 + noteIdx * 3];
            if(noteTime == -1)
                continue;
            AnimNode noteSprite;
            (noteSprite = levelAnims[3]).y = 38400;
            if(partnerTurn)
                drawSprite(hudSprite, actors[Archive.currentCharacter].stats[38], 3, 213);
            else
                drawSprite(hudSprite, Unit.portraitOf(1), 3, 213);
            if(elapsedTime >= noteTime && partnerTurn)
            {
                Unit partner = actors[Archive.currentCharacter];
                if(!idlePoseSet && elapsedTime <= endTime && lastPosedNote != noteBase)
                {
                    lastPosedNote = noteBase;
                    short lane = steps[noteBase + 1];
                    sprites[partner.props[5]].setSequence(lanePoseSequences[lane]);
                }
                int i = 0;
                int noteEnd = endTime;
                int noteWidth = noteEnd - noteTime;
                noteSprite.setSequence(7 + steps[noteBase + 1]);
                int startX = noteTime / 110;
                if(noteWidth <= 1000)
                {
                    noteSprite.setSequence(7 + steps[noteBase + 1]);
                    // A note's x is 76 + start/110 pixels. For example, a note at 5500 is drawn at
                    // 126, stored as 126<<8.
                    noteSprite.x = 76 + startX << 8;
                    noteSprite.drawWithParents(g);
                } else
                {
                    // Notes longer than 1000 units draw tail segments every 190 units, each
                    // shifted by i>>7 pixels.
                    for(; i < noteWidth - 1000; i += 190)
                    {
                        if(elapsedTime >= noteTime + (76 + startX + i))
                        {
                            noteSprite.setSequence(17 + steps[noteBase + 1]);
                            noteSprite.x = 76 + startX + (i >> 7) << 8;
                            noteSprite.drawWithParents(g);
                        }
                        noteSprite.setSequence(7 + steps[noteBase + 1]);
                        noteSprite.x = 76 + startX << 8;
                        noteSprite.drawWithParents(g);
                    }

                }
                noteSprite.drawWithParents(g);
            } else
            if(elapsedTime < noteTime + rankThresholds[2] && noteStates[noteIdx] != 0)
            {
                if(!partnerTurn && noteStates[noteIdx] == 2)
                {
                    noteSprite.setSequence(1);
                    noteSprite.x = 76 + noteTime / 110 << 8;
                    noteSprite.drawWithParents(g);
                }
            } else
            if(noteStates[noteIdx] == 0 || noteStates[noteIdx] == 2)
            {
                noteSprite.setSequence(2 + steps[noteBase + 1]);
                noteSprite.x = 76 + noteTime / 110 << 8;
                noteSprite.drawWithParents(g);
            }
            if(elapsedTime >= noteTime - rankThresholds[2] && (noteStates[noteIdx] == 1 || noteStates[noteIdx] > 2))
            {
                int i = 0;
                int noteEnd = endTime;
                int noteWidth = noteEnd - noteTime;
                int startX = noteTime / 110;
                if(noteWidth <= 1000)
                {
                    noteSprite.setSequence(12 + steps[noteBase + 1]);
                    noteSprite.x = 76 + startX << 8;
                    noteSprite.drawWithParents(g);
                } else
                {
                    int tailLength = noteWidth - 1000;
                    // A released hold draws its tail only up to the release time.
                    if(noteStates[noteIdx] > 2 && noteStates[noteIdx] - noteTime < tailLength)
                        tailLength = noteStates[noteIdx] - noteTime;
                    for(; i < tailLength; i += 190)
                    {
                        if(elapsedTime >= noteTime + (76 + startX + i))
                        {
                            noteSprite.setSequence(17 + steps[noteBase + 1]);
                            noteSprite.x = 76 + startX + (i >> 7) << 8;
                            noteSprite.drawWithParents(g);
                        }
                        noteSprite.setSequence(12 + steps[noteBase + 1]);
                        noteSprite.x = 76 + startX << 8;
                        noteSprite.drawWithParents(g);
                    }

                }
            }
        }
        AnimNode pointSprite;
        (pointSprite = levelAnims[3]).setSequence(partnerTurn ? 28 : 29);
        pointSprite.x = 76 + elapsedTime / 111 << 8;
        pointSprite.y = 43520;
        pointSprite.drawWithParents(g);
        if(gradeAnim.x > 0 && !partnerTurn)
        {
            gradeAnim.drawWithParents(g);
            if(gradeAnim.isSequenceDone())
                gradeAnim.x = 0;
            else
                gradeAnim.advance();
        }
        // Time advances four units per unit of frameDelta; the mask leaves the value unchanged.
        elapsedTime += (int)((frameDelta & ~0L) * 4L);
        for(int t = 1; t < sprites.length; t++)
            if(sprites[t] != null)
                sprites[t].advance();

        // A round ends at 20000 time units, or 3000 units after the last note's end. Each player
        // turn adds stepCount*100 to frameIndex.
        if(elapsedTime > 20000 || currentNoteIndex >= steps.length && currentNoteIndex - 1 <= steps.length && elapsedTime >= steps[currentNoteIndex - 1] + 3000)
        {
            if(!partnerTurn)
                frameIndex += stepCount * 100;
            // When playback ends, the player's turn starts with a message and a dialog.
            if(partnerTurn)
            {
                partnerTurn = false;
                int portrait = actors[Archive.currentCharacter].stats[38];
                queueMessage(GloftPSID.getText(1220), 120, portrait, false);
                dialogPending = true;
                trackIndex++;
                setupLevel(trackIndex, false, roundsLeft);
                return;
            }
            // Further rounds remain while livesLeft is above 1, or above 3 in hard mode, and each
            // goes back to playback. Otherwise the song is unloaded and resultProgress 0 starts the
            // result screen.
            if(!featureOffered && roundsLeft > 1 || featureOffered && roundsLeft > 3)
            {
                partnerTurn = true;
                sprites[0].setSequence(27);
                roundsLeft--;
                setupLevel(GloftPSID.randomRange(1, 25), false, roundsLeft);
                return;
            }
            GloftPSID.unloadSound(Archive.currentMusic);
            for(int t = 0; t < sprites.length; t++)
                if(sprites[t] != null)
                    sprites[t].setSequence(savedFrames[t]);

            resultProgress = 0;
        }
    }

    private static void loadMoreGamesProps()
    {
        try
        {
            // getAppProperty returns null when the attribute is absent. moreGamesUrl holds the
            // more_games_url value.
            moreGamesUrl = ((MIDlet)GloftPSID.instance).getAppProperty("more_games_url");
        }
        catch (Exception _ex)
        {
            moreGamesUrl = null;
        }
        try
        {
            moreGamesStatus = ((MIDlet)GloftPSID.instance).getAppProperty("more_games_status");
        }
        catch (Exception _ex)
        {
            moreGamesStatus = null;
        }
        moreGamesPropsLoaded = true;
    }

    private static boolean isMoreGamesEnabled()
    {
        boolean result = false;
        // A failed load still sets moreGamesPropsLoaded, so the properties are read at most once.
        if (!moreGamesPropsLoaded) // if the more games properties are not loaded
        {
            loadMoreGamesProps(); // Attempt to load them.
        }
        try
        {
            // This is enabled only when both properties exist, the status is exactly "on", and
            // both are longer than one character.
            result = (moreGamesUrl != null) && (moreGamesStatus != null) && moreGamesStatus.equals("on") && (moreGamesUrl.length() > 1) && (moreGamesStatus.length() > 1);
        }
        catch (Exception _ex)
        {
            result = false;
        }
        return result;
    }

    /// Picks the language (stored or chosen from the list) and loads its resources and image;
    /// with no valid choice the language screen is shown again.
    private static void loadSelectedLanguage()
    {
        int selectedIndex = 0;
        // recordLoadPending marks that the previous pass ended on the language screen.
        if (recordLoadPending)
        {
            accessSaveDataFull(false, false, false, false, true);
            recordLoadPending = false;
        }

        /// A stored choice is reused; otherwise the player's pick from the list is taken.
        if (levelCount > 0)
            selectedIndex = levelCount - 1;
        else
            selectedIndex = ListPicker.select(languageOptions);
        // An index outside the list falls through to the language screen below.
        if (selectedIndex >= 0 && selectedIndex < languageOptions.length)
        {
            recordLoadPending = false;
            switch (selectedIndex)
            {
                case 0:
                    textPackPath = "/3";
                    break;

                case 1:
                    textPackPath = "/4";
                    break;

                case 2:
                    textPackPath = "/5";
                    break;

                case 3:
                    textPackPath = "/6";
                    break;

                default:
                    textPackPath = "/3";
                    break;
            }
            // levelCount stores the choice plus one, so 0 means none is stored. For example, index
            // 2 gives path "/5", levelCount 3, and image entry 2 of "/0".
            levelCount = selectedIndex + 1;
            accessSaveDataFull(true, false, false, false, true);
            subState = 0;
            GloftPSID.loadTextBlock("/3", 2);
            state = 3;
            Unit.dialogText = GloftPSID.getText(0);
            cursorTimer = 35;
            subState = 0;
            fullRedraw = true;
            String packName = "/0";
            GloftPSID.openPack(packName);
            byte[] tempBytes;
            // Each language has its own background image, read from entry levelCount-1.
            backImage = Image.createImage(tempBytes = GloftPSID.readEntry(0 + (levelCount - 1)), 0, tempBytes.length);
            GloftPSID.closePack();
            return;
        }
        recordLoadPending = true;
        state = 0;
        Unit.dialogText = languageLabels[0];
        cursorTimer = 35;
        subState = 0;
    }

    private static void startLoading()
    {
        Archive.running = false;
        state = 7;
        // The song is unloaded before the title screen state takes effect.
        GloftPSID.unloadSound(Archive.currentMusic);
        pendingHit = true;
        Archive.running = false;
    }

    /**
     * Advances and paints one frame. Each state runs its steps one per frame and changes state,
     * mode or subState for the next frame instead of looping.
     */
    private void updateFrame() {
        // keyLockFrames counts down and never drops below 0.
        keyLockFrames--;
        if (keyLockFrames < 0) {
            keyLockFrames = 0;
        }
        graphics.translate(0, 0);
        switch (state) {
            case 0:
                bannerItems[0] = null;
                if (keepMenuState) {
                    keepMenuState = false;
                }
                if (!languageFromOptions) {
                    screenBlanked();
                }
                try {
                    graphics.drawImage(backImage, 160, 120, 3);
                } catch (Exception e) {}
                dialogType = 0;
                if (recordLoadPending) {
                    selectedOption = 0;
                    accessSaveDataFlagged(false, false, false, false);
                    recordLoadPending = false;
                }
                // A language already stored is reused without asking, unless the options screen
                // asked to choose again. Clearing dialogText takes the branch below on this same
                // frame.
                if (levelCount > 0 && !languageFromOptions) {
                    selectedOption = levelCount - 1;
                    Unit.dialogText = null;
                } else {
                    frameCounter++;
                    drawLanguageMenu(graphics);
                }
                // A null dialogText ends the selection. Options 0 to 3 pick their text pack, and
                // any other value picks the first.
                if (Unit.dialogText == null) {
                    switch (selectedOption) {
                        case 0:
                            textPackPath = "/3";
                            break;
                        case 1:
                            textPackPath = "/4";
                            break;
                        case 2:
                            textPackPath = "/5";
                            break;
                        case 3:
                            textPackPath = "/6";
                            break;
                        default:
                            textPackPath = "/3";
                            break;
                    }
                    loadingTip = null;
                    setBannerText(-1);
                    // Stored one-based so that 0 can mean no language chosen.
                    levelCount = selectedOption + 1;
                    accessSaveData(true, false, false);
                    subState = 0;
                    GloftPSID.loadTextBlock("/3", 2);
                    // A change made from the options screen returns there; on first start the
                    // sound question follows.
                    if (languageFromOptions) {
                        state = 20;
                    } else {
                        state = 3;
                        Unit.dialogText = GloftPSID.getText(0);
                        cursorTimer = 35;
                        subState = 0;
                    }
                    fullRedraw = true;
                    GloftPSID.openPack("/0");
                    // Background images are stored per language in pack /0 at index levelCount
                    // - 1.
                    byte[] imageData = GloftPSID.readEntry(levelCount - 1);
                    backImage = Image.createImage(imageData, 0, imageData.length);
                    GloftPSID.closePack();
                    if (languageFromOptions) {
                        graphics.drawImage(backImage, 0, 0, 20);
                        return;
                    }
                }
                break;
            case 3:
                bannerItems[0] = null;
                if (keepMenuState) {
                    keepMenuState = false;
                }
                screenBlanked();
                try {
                    graphics.drawImage(backImage, 160, 120, 3);
                } catch (Exception e) {}
                dialogType = 1;
                if (defaultNo) {
                    selectedOption = 1;
                    defaultNo = false;
                }
                frameCounter++;
                drawPopupMenu(graphics, 31, 15, 2);
                if (Unit.dialogText == null) {
                    // The first answer turns sound on. defaultNo moves the initial cursor to the
                    // second answer, once.
                    GloftPSID.soundEnabled = selectedOption == 0;
                    subState = 0;
                    state = 5;
                    return;
                }
                break;
            case 4:
                try {
                    // Loading runs one step per frame. A thrown exception skips the subState
                    // increment, so the same step is retried next frame.
                    switch (subState) {
                        case 0:
                            {
                                actors = null;
                                bodySprites = null;
                                sprites = null;
                                spriteGrid = null;
                                uiSprites = null;
                                hudSprite = null;
                                extraAnims = null;
                                Unit.cachedLines = null;
                                Unit.cachedNames = null;
                                Unit.cachedTexts = null;
                                Unit.maxVisible = 10;
                                bodySprites = new Sprite[2];
                                sprites = new AnimNode[2];
                                screenBlanked();
                                GloftPSID.openPack("/0");
                                // On a reload the splash is skipped and a waiting text is shown
                                // instead.
                                if (reloading) {
                                    textFont.drawPage(graphics, GloftPSID.getText(529), 160, 113, 17, 0);
                                    subState++;
                                } else {
                                    loadSprite(4, bannerItems, 0, true, true, -1, false, true);
                                    // A splash kept from a previous pass is reused and restarted
                                    // at anim 0 rather than creating a new player.
                                    if (splashAnim != null && keepMenuState) {
                                        sprites[0] = splashAnim;
                                        sprites[0].sequence = -1;
                                        sprites[0].setSequence(0);
                                        splashAnim = null;
                                    } else {
                                        sprites[0] = new AnimNode(bannerItems[0], 160, 120, null);
                                        sprites[0].sequence = -1;
                                        sprites[0].setSequence(0);
                                    }
                                }
                                textFont = null;
                                break;
                            }
                        case 1:
                            if (!sprites[0].isSequenceDone()) {
                                graphics.setColor(16777215);
                                graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                sprites[0].drawWithParents(graphics);
                                sprites[0].advance();
                                // Stepping subState back cancels the increment at the end, holding
                                // this step until the splash animation finishes.
                                subState--;
                                splashAnim = sprites[0];
                            }
                            break;
                        case 2:
                            {
                                sprites = null;
                                Archive.currentMusic = -1;
                                frameCounter = 0;
                                accessSaveDataFlagged(false, false, false, false);
                                // levelCount is one more than the chosen language, with 0
                                // meaning none chosen yet, so that case falls back to image 0.
                                byte[] imageData = GloftPSID.readEntry(levelCount > 0 ? levelCount - 1 : 0);
                                backImage = Image.createImage(imageData, 0, imageData.length);
                                GloftPSID.sinTable = GloftPSID.readIntArrayOfSize(5, 256);
                                break;
                            }
                        case 3:
                            Archive.loadMap(true);
                            break;
                        case 4:
                            {
                                Archive.prepareMap();
                                GloftPSID.loadTextBlock("/3", 2);
                                GloftPSID.closePack();
                                GloftPSID.openPack("/30");
                                Unit.unlocked = GloftPSID.readByteArray(0);
                                animData = GloftPSID.readByteArrays(1);
                                buffer = GloftPSID.readByteArray(2);
                                Unit.routeData = GloftPSID.readByteArray(3);
                                Unit.routeCosts = GloftPSID.readByteArray(4);
                                GloftPSID.closePack();
                                Unit.outfitFlags = new byte[2]; loadInterface();
                                break;
                            }
                        case 5:
                            {
                                GloftPSID.initSound();
                                GloftPSID.openPack("/27");
                                // Sounds 0 to 20 are read while pack /27 is open; sound 34 is
                                // loaded after it is closed.
                                for (int sound = 0; sound < 21; sound++) {
                                    GloftPSID.loadSound(sound);
                                }
                                GloftPSID.closePack();
                                GloftPSID.loadSound(34);
                                // Set to -1 so the increment below leaves subState at 0 for the
                                // next state.
                                subState = -1;
                                if (reloading) {
                                    state = 5;
                                    break;
                                }
                                loadSelectedLanguage();
                                break;
                            }
                        default:
                            break;
                    }
                    subState++;
                    return;
                } catch (Exception e) {
                    return;
                }
            case 5:
                // Sound 34 starts once on entry, and subState 1 records that it has started.
                if (subState <= 0) {
                    GloftPSID.playSound(34, 1);
                    subState = 1;
                }
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                drawCaption(backImage, 1, 153, 210, 170, 207);
                textFont.paintFrame(graphics, 75, 126, 231, 0, 0, 0);
                textFont.drawString(graphics, "\ufffd 2010 GAME STUDIO", 166, 232, 17, 0);
                // The title waits for confirm, except that a reload passes straight through.
                if (!firePressed && !reloading) {
                    break;
                }
                subState = -1;
                state = 6;
                reloading = false;
                return;
            case 6:
                textFont.paintFrame(graphics, 75, 126, 231, 0, 0, 0);
                textFont.drawString(graphics, "\ufffd 2010 GAME STUDIO", 166, 232, 17, 0);
                frameCounter++;
                // A full redraw goes back to subState -1 so the background and menu are rebuilt on
                // this frame.
                if (fullRedraw) {
                    subState = -1;
                }
                if (Unit.dialogText != null) {
                    if (subState == -1) {
                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        graphics.drawImage(backImage, 160, 120, 3);
                        subState = 0;
                    }
                    drawPopupMenu(graphics, 31, 15, 2);
                    // Mode 89 is the overwrite question raised by New Game when a save exists. Yes
                    // erases the stored game and starts over; no rebuilds the menu.
                    if (mode == 89) {
                        if (firePressed) {
                            if (selectedOption == 0) {
                                clearMainSaveBuffer();
                                try {
                                    RecordStore.deleteRecordStore("Pop_Superstar0");
                                } catch (Exception e) {}
                                hasSave = false;
                                startNewGame();
                            } else {
                                subState = -1;
                            }
                            Unit.dialogText = null;
                        }
                        return;
                    }
                    // Back dismisses only the link question (string 12), and only while a link
                    // exists.
                    if (keys[13] < 0 && Unit.dialogText.equals(GloftPSID.getText(12)) && isMoreGamesEnabled()) {
                        Unit.dialogText = null;
                        subState = -1;
                    }
                    // On the link question, yes opens the link and no quits. On other questions,
                    // the first answer quits and the second returns to the menu.
                    if (firePressed && Unit.dialogText.equals(GloftPSID.getText(12)) && isMoreGamesEnabled()) {
                        if (selectedOption != 0) {
                            GloftPSID.instance.destroyApp(true);
                            return;
                        }
                        if (isMoreGamesEnabled()) {
                            GloftPSID.stopSound();
                            try {
                                ((MIDlet) GloftPSID.instance).platformRequest(moreGamesUrl);
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        }
                    } else if (firePressed) {
                        if (selectedOption == 1) {
                            Unit.dialogText = null;
                            subState = -1;
                            return;
                        }
                        if (selectedOption == 0) {
                            GloftPSID.instance.destroyApp(true);
                        }
                    }
                    return;
                }
                if (subState == -1) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.drawImage(backImage, 160, 120, 3);
                    // The first call only checks for a save; the data is read only when one
                    // exists.
                    hasSave = accessSaveData(false, true, true);
                    if (hasSave) {
                        accessSaveData(false, false, true);
                    }
                    // The entry count starts from the full list of eight. It drops by one for each
                    // hidden entry: Continue without a save, the link entry without a link, and
                    // the feature entry when neither flag is set.
                    subState = 8;
                    if (!hasSave) {
                        subState--;
                    }
                    if (!isMoreGamesEnabled()) {
                        subState--;
                    }
                    if (!featureUnlocked && !secondExtraUnlocked) {
                        subState--;
                    }
                    setupMenu(subState, hasSave ? 1 : 0, false);
                    accessMoreGamesVisited(false, true);
                    int count = 0;
                    // The visible list is built from item ids 3 to 12, never 5 or 7. Without a
                    // save only 3, 6 and 8 onwards remain. Without a link, 6 is replaced by the id
                    // two higher, and 9 gives way to 10 when the feature entry is hidden.
                    for (int item = 3; item <= 12; item++) {
                        if (item != 7 && item != 5 && (hasSave || item >= 8 || item == 3 || item == 6)) {
                            if (!isMoreGamesEnabled() && item == 6) {
                                item += 2;
                            }
                            if (!featureUnlocked && !secondExtraUnlocked && item == 9) {
                                item++;
                            }
                            menuItems[count] = item;
                            // The icon flags the link entry until moreGamesVisited is set, which
                            // happens when the link is opened from the menus.
                            if (item == 6 && isMoreGamesEnabled() && moreGamesVisited == 0) {
                                menuIcons[count] = 26;
                            } else {
                                menuIcons[count] = -1;
                            }
                            count++;
                        }
                    }
                    menuState[2] = 13;
                    menuState[3] = 14;
                    menuState[5] = -1;
                    subState = 0;
                }
                moveMenuCursor(false);
                drawMenu(graphics, false, false, false);
                if (!keepMenuState) {
                    lastSelValue = menuState[0];
                }
                if (firePressed) {
                    // map the cursor back onto the full item list, skipping hidden entries
                    int choice = menuState[0];
                    int fullCount = isMoreGamesEnabled() ? 7 : 6;
                    int shownCount = !featureUnlocked && !secondExtraUnlocked ? fullCount - 1 : fullCount;
                    // Without a save the list lacks Continue and is one entry shorter, so any
                    // cursor past New Game shifts up by one. Example: no save, a link and the
                    // feature entry give 7 shown entries, and cursor 1 becomes choice 2, the link
                    // entry.
                    if (menuState[1] == shownCount && choice > 0) {
                        choice++;
                    }
                    // The shifts run in ascending order, so each later test sees an index already
                    // moved past the earlier gaps. Without a link, choices from 2 on skip the link
                    // entry.
                    if (!isMoreGamesEnabled() && choice > 1) {
                        choice++;
                    }
                    // Without the feature entry, choices from 4 on move past it.
                    if (!featureUnlocked && !secondExtraUnlocked && choice >= 4) {
                        choice++;
                    }
                    switch (choice) {
                        case 0:
                            if (hasSave) {
                                dialogType = 1;
                                Unit.showQuestion(37);
                                mode = 89;
                                break;
                            }
                            startNewGame();
                            break;
                        case 1:
                            Archive.continueGame = true;
                            Archive.demoMode = false;
                            state = 7;
                            GloftPSID.playSound(Archive.currentMusic, -1);
                            break;
                        case 2:
                            subState = 0;
                            if (isMoreGamesEnabled()) {
                                moreGamesVisited = 1;
                                GloftPSID.stopSound();
                                accessMoreGamesVisited(true, false);
                                try {
                                    ((MIDlet) GloftPSID.instance).platformRequest(moreGamesUrl);
                                } catch (Exception e) {}
                            }
                            break;
                        case 3:
                            {
                                fullRedraw = true;
                                try {
                                    graphics.drawImage(backImage, 160, 120, 3);
                                } catch (Exception e) {}
                                state = 20;
                                updateOptionsMenu(17, 1);
                                break;
                            }
                        case 4:
                            {
                                state = 21;
                                updateExtrasMenu(33, 1);
                                break;
                            }
                        case 5:
                            state = 23;
                            subState = -1;
                            break;
                        case 6:
                            state = 22;
                            subState = -1;
                            break;
                        case 7:
                            subState = -1;
                            dialogType = 1;
                            Unit.showQuestion(12);
                            break;
                        default:
                            break;
                    }
                }
                graphics.setClip(0, 200, SCREEN_WIDTH, 24);
                if (Unit.dialogText != null) {
                    graphics.drawImage(backImage, 160, 120, 3);
                    return;
                }
                drawCaption(backImage, 29, 160, 210, 6, 207);
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                return;
            case 7:
                try {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (subState == 0) {
                        GloftPSID.loadTextBlocks("/3", 1, -1);
                    }
                    screenBlanked();
                    try {
                        // A tip is picked from string ids 673 to 698 when none is set, and kept
                        // for the rest of this loading screen.
                        if (loadingTip == null || loadingTip == "" || loadingTip.length() < 1) {
                            loadingTip = GloftPSID.getText(GloftPSID.randomRange(673, 698));
                        }
                        textFont.palette = 0;
                        textFont.drawString(graphics, Unit.wrapText(loadingTip, 288), 160, 97, 3, 0);
                    } catch (Exception e) {}
                    // Step 0, step 1 and any full redraw only repaint the tip; the loading work
                    // starts at step 2.
                    if (!fullRedraw && subState != 0) {
                        if (subState != 1) {
                            if (subState == 2) {
                                Archive.mapWidth = 0;
                                sprites = new AnimNode[64];
                                extraAnims = new AnimNode[1];
                                actors = new Unit[64];
                            } else if (subState != 3) {
                                if (subState == 4) {
                                    // The map size set here, 336 by 211, is used later when the
                                    // map buffer is created.
                                    Archive.mapWidth = 336;
                                    Archive.mapHeight = 211;
                                } else if (subState == 5) {
                                    resetLevel();
                                    Unit.activeEvent = -1;
                                    Unit.resetAll();
                                    Archive.resetObjects();
                                    Archive.resetEvents();
                                    Archive.resetCamera();
                                    Unit.initQuests();
                                    Unit.initItems();
                                    Unit.initMessages();
                                    for (int index = 0; index < Unit.friendList.length; index++) {
                                        Unit.friendList[index] = 0;
                                    }
                                } else if (subState == 6) {
                                    partTypes = new byte[2][];
                                    partTypeCounts = new byte[2][];
                                    // Layers 0 and 1 come from resources 8 and 10. Each sprite is
                                    // followed by its tile data at the next index, 9 and 11.
                                    for (int resource = 8; resource <= 10; resource += 2) {
                                        int layer = (resource - 8) / 2;
                                        loadSprite(resource + 0, bodySprites, layer, false, false, -1, false, false);
                                        partTypes[layer] = GloftPSID.readEntry(resource + 1);
                                        partTypeCounts[layer] = new byte[6];
                                        // count the tiles of each type in this layer
                                        for (int tile = 0; tile < partTypes[layer].length; tile++) {
                                            byte tileType;
                                            // Negative tile bytes are skipped. All other values
                                            // index partTypeCounts and so must be below 6.
                                            if ((tileType = partTypes[layer][tile]) >= 0) {
                                                partTypeCounts[layer][tileType]++;
                                            }
                                        }
                                    }
                                    Sprite firstSheet;
                                    // A sheet with palette 10 is recolored and marked 18, and the
                                    // second sheet shares its frames. The check therefore does not
                                    // pass again on the same sheets.
                                    if ((firstSheet = bodySprites[0]).paletteId == 10) {
                                        Archive.recolorSprite(12, firstSheet, false);
                                        firstSheet.paletteId = 18;
                                        bodySprites[1].frameData = bodySprites[0].frameData;
                                        bodySprites[1].paletteId = 18;
                                    }
                                    GloftPSID.closePack();
                                    Unit.loadPlayerSprites(false);
                                    actors[0] = new Unit(-1, 0, 0, false, false);
                                    GloftPSID.closePack();
                                } else if (subState == 7) {
                                    Archive.loadObjects(false);
                                    Archive.eventFlags = new byte[16];
                                    Archive.progress = GloftPSID.readEntry(6);
                                    GloftPSID.closePack();
                                } else if (subState == 8) {
                                    Archive.buildMap();
                                    Archive.loadMap(true);
                                } else if (subState == 9) {
                                    // On a new game the last step waits here for confirm, counting
                                    // frames. Continue and demo do not wait.
                                    if (!firePressed && !Archive.continueGame && !Archive.demoMode) {
                                        frameCounter++;
                                        subState--;
                                    } else if (!Archive.continueGame && !Archive.demoMode) {
                                        dialogCompact = false;
                                        state = 18;
                                        frameCounter = 0;
                                        bannerItems[0] = null;
                                        screenBlanked();
                                        textFont.drawPage(graphics, GloftPSID.getText(529), 160, 113, 17, 0);
                                    } else {
                                        state = 8;
                                        backImage = null; // the title's picture; the map decodes its own
                                        if (!Archive.demoMode) {
                                            accessSaveData(false, false, false);
                                        } else {
                                            Archive.continueGame = false;
                                        }
                                        mode = 22;
                                        transitionTime = 0;
                                        nextMode = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        textFont.drawString(graphics, Unit.wrapText(loadingTip, 288), 160, 97, 3, 0);
                    }
                } catch (Exception e) {}
                if (state == 7) {
                    boolean resuming = Archive.continueGame || Archive.demoMode;
                    // The bar fills 320 pixels over the steps. A new game has 8, so step 4 draws
                    // 160; a resumed game divides by 33, so step 4 draws 38.
                    drawLoadingBar(graphics, SCREEN_WIDTH * subState / (resuming ? 33 : 8), subState >= 8 && !resuming);
                } else {
                    boolean resuming = Archive.continueGame || Archive.demoMode;
                    drawLoadingBar(graphics, SCREEN_WIDTH * subState / (resuming ? 33 : 8), subState >= 8 && !resuming);
                }
                // subState stops at 9. While step 9 waits it steps back one, so the increment
                // keeps it at 9.
                if (subState < 9) {
                    subState++;
                    return;
                }
                break;
            case 8:
                {
                    AnimNode playerAnim = sprites[0];
                    Unit player = actors[0];
                    if ((mode == 0 || mode == 16) && !messageBlocking || mode == 5) {
                        // Game time runs only in modes 0, 5 and 16, and not during a cutscene. Sleep
                        // shows no message, so one queued then (the gauge's) waits for play.
                        // Multiplying before dividing keeps precision: 50 ms at timeSpeed 600 adds
                        // 300.
                        Archive.gameTime += frameDelta * Archive.timeSpeed / 100L;
                        // Sleep never runs past its wake time.
                        if (mode == 5 && Archive.gameTime > Archive.sleepUntil) {
                            Archive.gameTime = Archive.sleepUntil;
                        }
                        player.updateNeeds();
                    }
                    switch (mode) {
                        case 0:
                            keyLockFrames = 5;
                            updateGameplay();
                            Unit.idleTime += frameDelta;
                            if (!messageBlocking) {
                                if (keys[6] > 0 && !hintsOn) {
                                    hintUntil = frameTime + 4000L;
                                }
                                // Combined directions are tested before single ones, so up plus
                                // right is not taken as right alone. Keys 7 to 10 act as diagonals
                                // on their own.
                                boolean left = keys[3] > 0;
                                boolean right = keys[4] > 0;
                                boolean up = keys[1] > 0;
                                boolean down = keys[2] > 0;
                                // diagonal moves first, then single directions
                                if (up && right || keys[8] > 0) {
                                    player.walk(0, -721, 6, 0);
                                } else if (up && left || keys[7] > 0) {
                                    player.walk(-721, 0, 6, 1);
                                } else if (down && right || keys[10] > 0) {
                                    player.walk(721, 0, 4, 0);
                                } else if (down && left || keys[9] > 0) {
                                    player.walk(0, 721, 4, 1);
                                } else if (right) {
                                    player.walk(512, -512, 4, 0);
                                } else if (left) {
                                    player.walk(-512, 512, 4, 1);
                                } else if (up) {
                                    player.walk(-768, -768, 7, playerAnim.flags);
                                } else if (down) {
                                    player.walk(768, 768, 5, playerAnim.flags);
                                }
                                Unit.updateAll();
                                if (firePressed) {
                                    menuDepth = 0;
                                    if (Archive.currentCharacter >= 0) {
                                        Unit target = actors[Archive.currentCharacter];
                                        if (trackedTarget[3] == currentPlace && trackedTarget[0] >= 0 && trackedTarget[0] == Archive.currentCharacter) {
                                            Archive.progress[28] = 0;
                                            Unit.setIndicator(false, 112);
                                        }
                                        // A target without a pending quest value starts a
                                        // conversation; otherwise its own menu opens.
                                        if (notifyEventWithArg(9, Archive.currentCharacter, 0) <= 0) {
                                            byte tradePartner;
                                            // While a trade is under way with this target's
                                            // partner and the trade place differs from the current
                                            // one, a message is shown instead of a talk.
                                            if ((tradePartner = Archive.progress[25]) > 0 && target.props[6] == tradePartner
                                                    && Archive.progress[24] != currentPlace) {
                                                Unit.showMessage(494);
                                                Unit.returnToMap = true;
                                            } else {
                                                // The facing is stored once, with -1 meaning not
                                                // stored yet.
                                                if (target.props[7] == -1) {
                                                    target.props[7] = (byte) sprites[target.props[5]].flags;
                                                }
                                                Unit.startTalk(Archive.currentCharacter);
                                                if (!Unit.returnToMap) {
                                                    Archive.openActionMenu(graphics, true);
                                                }
                                            }
                                        } else {
                                            Archive.openNpcMenu(target);
                                        }
                                    } else if (Archive.targetPlace >= 0) {
                                        if (trackedTarget[3] == currentPlace && trackedTarget[1] >= 0 && trackedTarget[1] == Archive.targetPlace) {
                                            Archive.progress[28] = 0;
                                            Unit.setIndicator(false, 112);
                                        }
                                        Archive.openMenu(graphics, 3);
                                        notifyEvent(2, Archive.targetPlace);
                                    } else if (Archive.targetObject >= 0) {
                                        notifyEvent(11, currentPlace);
                                        short destination;
                                        // An object with a negative destination opens the region
                                        // map. One with a destination offers a two-entry menu to
                                        // go there or back out.
                                        if ((destination = Archive.objects[Archive.targetObject][5]) < 0) {
                                            subState = -1;
                                            state = 15;
                                            break;
                                        }
                                        setupMenu(2, 0, true);
                                        menuItems[0] = 191 + destination;
                                        menuItems[1] = 364;
                                        if (destination >= 0) {
                                            subState = 0;
                                            menuState[2] = 365;
                                            menuState[3] = 495;
                                            menuState[5] = 23;
                                            nextMode = 24;
                                        }
                                    }
                                }
                            }
                            // Back opens the pause book on its first tab and sets all low seven
                            // dirty bits (0x7f).
                            if (keys[13] < 0 && !firePressed) {
                                GloftPSID.playSoundOnce(2);
                                state = 16;
                                dirtyFlags |= 0x7f;
                                mode = 26;
                                Unit.stateFlags &= ~0x100;
                                frameCounter = 0;
                                break;
                            }
                            // subState -2 tells the pause menu to restore its cursor; -1 starts it
                            // fresh.
                            if (keys[14] < 0 || fullRedraw) {
                                nextMode = 32;
                                GloftPSID.playSoundOnce(3);
                                cursorTimer = 35;
                                if (fullRedraw) {
                                    subState = -2;
                                } else {
                                    subState = -1;
                                }
                            }
                            if (Unit.idleTime > 0L && playerAnim.isSequenceDone()) {
                                boolean holding = Unit.heldItem != 0;
                                // After 6 s idle with no item in hand, anim 3 plays. From 7 s each
                                // finished anim is replaced by a roll: below 25 gives 3, below 50
                                // gives 2, and anything else gives 0.
                                if (!holding && Unit.idleTime >= 6000L) {
                                    if (Unit.idleTime < 7000L && playerAnim.isSequenceDone()) {
                                        playerAnim.setSequence(3);
                                    } else if (Unit.idleTime >= 7000L && playerAnim.isSequenceDone()) {
                                        int roll;
                                        if ((roll = GloftPSID.randomRange(0, 100)) < 25) {
                                            playerAnim.setSequence(3);
                                        } else if (roll < 50) {
                                            playerAnim.setSequence(2);
                                        } else {
                                            playerAnim.setSequence(0);
                                        }
                                    }
                                } else if (Unit.isFacingAway(playerAnim.sequence)) {
                                    playerAnim.setSequence(holding ? 9 : 1);
                                } else {
                                    playerAnim.setSequence(holding ? 8 : 0);
                                }
                            }
                            // The camera follows the player only while no mode change is queued.
                            if (nextMode == -1) {
                                Archive.updateCamera(player.position[0], player.position[1]);
                                if (!Archive.isVisible(player.position[0], player.position[1])) {
                                    Archive.scrollTo(player.position[0], player.position[1]);
                                }
                            }
                            // Queued messages, or a cutscene outside a challenge, take over once
                            // the first frame of this mode has passed.
                            if (frameCounter > 0 && !Archive.darkScreen && (Unit.messageQueue.size() > 0 || !scriptRunning && messageBlocking)) {
                                nextMode = 15;
                            } else if (Unit.dialogText != null) {
                                selectedOption = 0;
                                nextMode = 33;
                            }
                            // The save reminder is offered only from calm free play, and
                            // saveReminder 0 turns it off.
                            if (saveReminderPending && saveReminder != 0 && frameCounter > 0 && !fullRedraw && !scriptRunning && !messageBlocking) {
                                nextMode = 76;
                                saveReminderPending = false;
                            }
                            break;
                        case 2:
                            if (frameCounter == 0) {
                                Archive.refreshHud(false, true);
                            }
                            if (Archive.updateAction(false, false)) {
                                int attribute = Archive.getAttribute(Archive.actionIds[selection], 5);
                                int actionCost = Archive.actionCosts[Archive.getActionValue(attribute, -1)];
                                int cost;
                                // The action is refused when its cost exceeds stats 27 of the
                                // player.
                                if ((cost = Archive.computeCost(actors[0], Archive.costTable, actionCost + 6, false, true)) > player.stats[27]) {
                                    Unit.showText(GloftPSID.getText(398));
                                    nextMode = 0;
                                    break;
                                }
                                int actionId;
                                int actionAttribute;
                                if (Unit.hasCooldown(actionAttribute = Archive.getAttribute(actionId = Archive.actionIds[selection], 5))) {
                                    int slot = Archive.getActionValue(actionAttribute, -1);
                                    int minutes = Archive.getActionValue(actionAttribute, 4);
                                    long lastTime;
                                    // The cooldown in minutes becomes minutes * 1000 of game time,
                                    // so 30 gives 30000. A last time of 0 means never used and
                                    // always counts as ready.
                                    long readyTime = (lastTime = Archive.lastActionTime[slot]) + minutes * 60L * 1000L / 60L;
                                    Archive.performAction(actionId, lastTime == 0L || Archive.gameTime >= readyTime);
                                    break;
                                }
                                if (nextMode == -1) {
                                    nextMode = 0;
                                }
                            }
                            break;
                        case 3:
                        case 4:
                        case 14:
                            if (mode == 14) {
                                int pathRoot = menuPath[0];
                                int pathBranch = menuPath[1];
                                int optionCount;
                                // Root 0 with branch 0 or 1 always has four options, mapped
                                // through scratchValues 4 to 7. Other menus read their count from
                                // menuData.
                                if (pathRoot == 0 && (pathBranch == 0 || pathBranch == 1)) {
                                    optionCount = 4;
                                } else {
                                    optionCount = Archive.menuData[Archive.getMenuOffset(pathRoot, pathBranch) + 5] & 0xff;
                                }
                                // Up and down wrap around the option count.
                                if (keys[1] < 0) {
                                    selection--;
                                    if (selection < 0) {
                                        selection += optionCount;
                                    }
                                } else if (keys[2] < 0) {
                                    if (++selection >= optionCount) {
                                        selection = 0;
                                    }
                                } else if (keys[13] < 0) {
                                    GloftPSID.playSoundOnce(2);
                                    menuDepth--;
                                    Archive.openMenu(graphics, 4);
                                    Archive.menuScroll = 0;
                                } else if (firePressed) {
                                    if (pathRoot == 0 && (pathBranch == 0 || pathBranch == 1)) {
                                        // For the fixed four-option menus the cursor maps to a
                                        // stored option number, which is one-based.
                                        selection = scratchValues[4 + selection] - 1;
                                    } else {
                                        Archive.menuScroll = 0;
                                    }
                                    menuPath[menuDepth] = selection;
                                    Archive.openActionMenu(graphics, false);
                                }
                            } else if (frameCounter >= 3) {
                                // Left, right, up and down pick options 1, 2, 0 and 3 directly,
                                // each only when the menu has that many. Input is ignored for the
                                // first three frames.
                                if (keys[3] < 0 && cursorCol >= 2) {
                                    if (selection != 1) {
                                        selectionChanged = true;
                                        selection = 1;
                                    }
                                } else if (keys[4] < 0 && cursorCol >= 3) {
                                    if (selection != 2) {
                                        selection = 2;
                                        selectionChanged = true;
                                    }
                                } else if (keys[1] < 0) {
                                    if (selection != 0) {
                                        selection = 0;
                                        selectionChanged = true;
                                    }
                                } else if (keys[2] < 0 && cursorCol >= 4) {
                                    if (selection != 3) {
                                        selection = 3;
                                        selectionChanged = true;
                                    }
                                } else if (keys[6] < 0 && !hintsOn) {
                                    hintUntil = frameTime + 4000L;
                                } else if (firePressed) {
                                    int outcome = 0;
                                    // first and second are the root and branch choices of the path
                                    // so far, with second -1 before a branch is chosen.
                                    int first = menuDepth == 0 ? selection : menuPath[0];
                                    int second = menuDepth == 1 ? selection : menuDepth > 1 ? menuPath[1] : -1;
                                    if (mode == 3) {
                                        // A place action that returns 1 adds its duration (value
                                        // 2, in minutes) to game time as minutes * 1000.
                                        if ((outcome = handleCommand(7, Archive.targetPlace, first, second)) == 1 && first >= 0) {
                                            int minutes = Archive.getActionValue(Archive.getAttribute(Archive.actionIds[first], 5), 2);
                                            Archive.gameTime += minutes * 60L * 1000L / 60L;
                                            dirtyFlags |= 2;
                                        }
                                    } else {
                                        outcome = handleCommand(6, Archive.currentCharacter, first, second);
                                    }
                                    // Any result other than 1 plays the action menu animation in
                                    // mode 88, which receives the current mode in subState.
                                    if (outcome != 1) {
                                        subState = mode;
                                        nextMode = 88;
                                    }
                                } else if (keys[13] < 0 || scriptRunning) {
                                    GloftPSID.playSoundOnce(2);
                                    if (mode == 3) {
                                        mode = 0;
                                        fullRedraw = true;
                                    } else {
                                        Archive.menuScroll = 0;
                                        if (menuDepth <= 0) {
                                            nextMode = 13;
                                        } else {
                                            menuDepth--;
                                            Archive.openMenu(graphics, 4);
                                        }
                                    }
                                }
                            }
                            if (frameCounter == 0) {
                                Archive.refreshHud(false, true);
                            }
                            Unit.idleTime = 0L;
                            break;
                        case 5:
                            if (frameCounter == 0) {
                                Archive.refreshHud(false, true);
                            }
                            Archive.updateSleep();
                            break;
                        case 8:
                            if (Archive.updateAction(false, false)) {
                                Archive.openMenu(graphics, 4);
                            }
                            break;
                        case 9:
                            {
                                // Event records are read at fixed offsets: +5 animation, +6
                                // duration, +7 delay, +8 effect and reward, +10 cost data. Bytes 5
                                // to 7 are read unsigned.
                                int eventIndex = Unit.findEvent(Archive.eventAction, Archive.eventCharacter);
                                byte effect = Unit.eventData[eventIndex + 8];
                                if (Archive.arrived && Archive.animDone) {
                                    Archive.eventDuration = Unit.eventData[eventIndex + 6] & 0xff;
                                    Archive.eventDelay = Unit.eventData[eventIndex + 7] & 0xff;
                                    playerAnim.sequence = -1;
                                    playerAnim.setSequence(Unit.eventData[eventIndex + 5] & 0xff);
                                    Archive.arrived = false;
                                    Archive.animDone = false;
                                    Archive.updateEvent();
                                    if (effect > 0) {
                                        Unit.activeEvent = -1;
                                        Unit.setIndicator(true, 76);
                                        GloftPSID.playSoundOnce(0);
                                    }
                                    nextMode = 10;
                                    break;
                                }
                                Archive.updateEvent();
                                break;
                            }
                        case 10:
                            if (Archive.arrived && Archive.animDone) {
                                Unit.setIndicator(false, 76);
                                actionCooldown = 5;
                                // A finished quest step for the current target closes the
                                // conversation instead of showing the result.
                                if (handleCommand(8, Archive.currentCharacter, menuPath[0], menuPath[1]) == 1 && Archive.currentCharacter == trackedTarget[0]
                                        && menuPath[0] == trackedTarget[4]) {
                                    menuDepth = 0;
                                    nextMode = 13;
                                    break;
                                }
                                nextMode = 12;
                                // repeatCount counts how often the same string was shown in a row
                                // to the same talker; a new string or a new talker resets it.
                                if (Unit.pendingCount > 0) {
                                    short stringId;
                                    if ((stringId = Unit.pendingStrings[0]) == Unit.lastStringId) {
                                        Unit.repeatCount++;
                                    } else {
                                        Unit.lastStringId = stringId;
                                        Unit.repeatCount = 0;
                                    }
                                    Unit.findEvent(Archive.eventAction, Archive.eventCharacter);
                                    if (Unit.lastTalker != Archive.currentCharacter) {
                                        Unit.repeatCount = 0;
                                    }
                                    Unit.lastStringId = stringId;
                                    Unit.showText(GloftPSID.getText(stringId));
                                    Unit.pendingCount = 0;
                                }
                                break;
                            }
                            Archive.updateEvent();
                            break;
                        case 12:
                            {
                                Unit.currentTarget = null;
                                Unit target = actors[Archive.currentCharacter];
                                int eventIndex = Unit.findEvent(Archive.eventAction, Archive.eventCharacter);
                                // The first call reads the table, and its result is passed as the
                                // offset of the target's part. The player's part starts at
                                // eventIndex + 10.
                                int targetCost = Archive.computeCost(null, Unit.eventData, eventIndex + 10, true, false);
                                Archive.computeCost(target, Unit.eventData, targetCost, false, false);
                                Archive.computeCost(player, Unit.eventData, eventIndex + 10, false, false);
                                rewardAmount = Unit.eventData[eventIndex + 8];
                                target.addStat(34, rewardAmount);
                                // The cursor is parked on the last option for the result scene.
                                selection = cursorCol - 1;
                                nextMode = 7;
                                break;
                            }
                        case 13:
                            {
                                Unit target = actors[Archive.currentCharacter];
                                Unit.lastTalker = Archive.currentCharacter;
                                playerAnim.setSequence(0);
                                Archive.resetSelection();
                                Unit.currentTarget = null;
                                target.busy = false;
                                boolean pending = notifyEventWithArg(9, Archive.currentCharacter, 0) > 0;
                                // Leaving from inside the menu tree without a pending quest ends
                                // the talk. A trade begun in the talk opens the book's trade tab,
                                // queued messages go to mode 15, and otherwise the menu reopens or
                                // play returns to the map.
                                if (menuDepth > 0 && !pending) {
                                    Unit.finishTalk(target);
                                    menuDepth = 0;
                                    if (pendingTrade) {
                                        target.resetPose();
                                        state = 16;
                                        mode = 28;
                                        pendingTrade = false;
                                        Unit.returnToMap = false;
                                        break;
                                    }
                                    if (Unit.messageQueue.size() <= 0 && (scriptRunning || !messageBlocking)) {
                                        if (Unit.returnToMap) {
                                            target.resetPose();
                                            nextMode = 0;
                                            fullRedraw = true;
                                            Archive.currentCharacter = -1;
                                            Unit.returnToMap = false;
                                            Archive.menuScroll = 0;
                                            break;
                                        }
                                        Archive.openMenu(graphics, 4);
                                        break;
                                    }
                                    nextMode = 15;
                                    break;
                                }
                                if (!pending || nextMode == -1) {
                                    nextMode = 0;
                                }
                                fullRedraw = true;
                                menuDepth = 0;
                                Archive.menuScroll = 0;
                                target.resetPose();
                                break;
                            }
                        case 15:
                            {
                                if (messageBlocking) {
                                    break;
                                }
                                int size = Unit.messageQueue.size();
                                // For the first 8 frames of a message a press cannot close it. The
                                // press is remembered as subState 255, so the message closes as
                                // soon as the delay ends.
                                if (frameCounter < 8 && size > 0) {
                                    if (firePressed) {
                                        subState = 255;
                                    }
                                    break;
                                }
                                // A queued message stays up until confirm, unless a press was
                                // stored during the delay.
                                if (size > 0 && !firePressed && subState != 255) {
                                    break;
                                }
                                subState = 0;
                                if (size > 0) {
                                    Unit.messageQueue.removeElementAt(0);
                                }
                                if (queuedTrade) {
                                    queuedTrade = false;
                                    state = 16;
                                    mode = 28;
                                    Unit.returnToMap = true;
                                    nextMode = -1;
                                    frameCounter = 0;
                                    break;
                                }
                                nextMode = 0;
                                Unit.processMessages(graphics, true);
                                if (nextMode == 0) {
                                    Archive.refreshHud(false, true);
                                }
                                break;
                            }
                        case 24:
                            moveMenuCursor(true);
                            if (nextMode >= 0) {
                                Archive.refreshHud(false, true);
                            }
                            break;
                        case 32:
                            if (subState < 0) {
                                // subState -3 waits for the popup to close before the menu is
                                // built.
                                if (subState == -3) {
                                    if (!drawDialog(graphics)) {
                                        break;
                                    }
                                    subState = -1;
                                    fullRedraw = true;
                                }
                                int menuType = 0;
                                if (scriptRunning || miniGameId >= 0) {
                                    menuType = 1;
                                }
                                if (Archive.demoMode) {
                                    menuType = 2;
                                }
                                setupMenu(6, menuType, true);
                                if (subState == -2) {
                                    if (!keepMenuState) {
                                        // The cursor goes to the last entry, menuState[1] - 1, or
                                        // to the one saved when the menu was left.
                                        menuState[6] = menuIcons[menuState[1] - 1];
                                        menuState[0] = menuState[1] - 1;
                                    } else {
                                        menuState[6] = menuIcons[savedMenuIndex];
                                        menuState[0] = savedMenuIndex;
                                    }
                                }
                                // In demo mode the cursor starts on entry 2 unless the menu state
                                // is kept.
                                if (mode == 32 && nextMode != 73 && Archive.demoMode) {
                                    if (keepMenuState) {
                                        menuState[0] = menuState[1] - 1;
                                    } else {
                                        System.out.println("********4");
                                        menuState[0] = 2;
                                    }
                                } else if (keepMenuState) {
                                    menuState[0] = menuState[1] - 1;
                                    menuState[6] = menuIcons[menuState[1] - 1];
                                } else {
                                    menuState[0] = 0;
                                }
                                savedMenuIndex = menuState[0];
                                keepMenuState = false;
                                menuState[2] = 505;
                                menuState[3] = 506;
                                menuState[5] = 0;
                                menuItems[0] = 507;
                                menuItems[1] = 508;
                                menuItems[2] = 583;
                                menuItems[3] = 1233;
                                menuItems[4] = 510;
                                menuItems[5] = 511;
                                subState = 0;
                                Archive.refreshHud(false, true);
                            }
                            if (!keepMenuState) {
                                savedMenuIndex = menuState[0];
                            }
                            moveMenuCursor(false);
                            if (fullRedraw) {
                                subState = -2;
                                break;
                            }
                            if (firePressed) {
                                cursorTimer = 35;
                                int choice;
                                // Entry 2 opens options and 3 the extra menu. Entry 1 asks to save
                                // outside demo mode, 0 opens the region map when progress 31 is 0,
                                // and 4 and 5 both ask to quit, 4 returning to the title. Any
                                // other entry resumes play.
                                if ((choice = menuState[0]) == 2) {
                                    nextMode = 73;
                                    updateOptionsMenu(583, 1);
                                    break;
                                }
                                if (choice == 3) {
                                    nextMode = 90;
                                    break;
                                }
                                if (choice == 1) {
                                    if (!Archive.demoMode) {
                                        nextMode = 35;
                                        dialogType = 0;
                                    }
                                    break;
                                }
                                if (choice == 0) {
                                    // The region map opens only when progress 31 is 0 and outside
                                    // challenges and mini-games; otherwise message 597 shows in
                                    // free play.
                                    if (Archive.progress[31] == 0 && !scriptRunning && miniGameId == -1) {
                                        subState = -1;
                                        state = 15;
                                        break;
                                    }
                                    if (!scriptRunning && miniGameId == -1) {
                                        Unit.showMessage(597);
                                        nextMode = 0;
                                    }
                                    break;
                                }
                                if (choice == 4) {
                                    returnToMenu = true;
                                    nextMode = 74;
                                    break;
                                }
                                if (choice == 5) {
                                    returnToMenu = false;
                                    nextMode = 74;
                                    if (isMoreGamesEnabled()) {
                                        linkPrompt = true;
                                    }
                                    break;
                                }
                                fullRedraw = true;
                                resumeGame();
                                if (scriptRunning) {
                                    mode = 16;
                                } else if (miniGameId == 16) {
                                    mode = 18;
                                } else if (miniGameId >= 0) {
                                    startLevel(miniGameId, trackIndex + 1, mirrored);
                                } else {
                                    mode = 0;
                                }
                                Archive.refreshHud(true, true);
                            }
                            break;
                        case 35:
                            // Mode 35 asks once and then saves. On frame 0 of subState 2 it draws
                            // a notice, on frame 1 it writes, and afterwards it returns to the
                            // mode that was paused.
                            if (frameCounter == 0 && dialogType == 0) {
                                Unit.showQuestion(560);
                                selectedOption = dialogType;
                            }
                            if (subState < 2 && dialogType == 0) {
                                drawPopupMenu(graphics, 532, 249, 2);
                                if (firePressed) {
                                    cursorTimer = 35;
                                    if (selectedOption == 1) {
                                        subState = 0;
                                        nextMode = 32;
                                    } else {
                                        subState = 2;
                                        frameCounter = 0;
                                    }
                                }
                            }
                            if (subState >= 2) {
                                if (frameCounter == 0) {
                                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 119, SCREEN_WIDTH, Sprite.textHeight + 20);
                                    textFont.drawPage(graphics, GloftPSID.getText(531), 160, 130, 17, 0);
                                    break;
                                }
                                if (frameCounter == 1) {
                                    accessSaveData(true, false, false);
                                    break;
                                }
                                firePressed = false;
                                if (scriptRunning) {
                                    nextMode = 16;
                                } else if (miniGameId == 16) {
                                    nextMode = 18;
                                } else if (miniGameId >= 0) {
                                    startLevel(miniGameId, trackIndex + 1, mirrored);
                                } else {
                                    nextMode = 0;
                                }
                                fullRedraw = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (state != 8) {
                        return;
                    }
                    // The camera follows the focused NPC except in modes 7, 9 to 14 and 22.
                    if (mode != 22 && (mode < 9 || mode > 14) && mode != 7 && followUnitIndex >= 0) {
                        updateCursor(actors[followUnitIndex]);
                    }
                    boolean firstFrame = frameCounter == 0;
                    boolean paintWorld = false;
                    // These modes paint their own full screen, so the map is not painted under
                    // them.
                    boolean fullScreenMode = mode == 35 && !fullRedraw || mode == 22 || mode == 67 || mode == 19 || mode == 75 || mode == 68;
                    // Menu and dialog modes paint the map only on their first frame and keep it as
                    // a backdrop.
                    if (!fullScreenMode
                            && mode != 13 && mode != 33 && mode != 3 && mode != 4 && mode != 14 && mode != 87 && !screenBlanked
                            && (firstFrame || mode != 7 && mode != 15 && mode != 88 && mode != 32 && mode != 73 && mode != 74 && mode != 81)) {
                        paintWorld = true;
                    }
                    // When mode 15 queues itself again the map is repainted under the next
                    // message.
                    if (mode == 15 && nextMode == 15) {
                        paintWorld = true;
                    }
                    if (paintWorld || fullRedraw && !fullScreenMode) {
                        if (fullRedraw) {
                            screenBlanked();
                        }
                        Archive.beginFrame();
                        Archive.paintMap(graphics);
                        Archive.endFrame();
                    }
                    switch (mode) {
                        case 0:
                            if (Archive.targetObject >= 0) {
                                Archive.paintObjectInfo(graphics, null, false, true, false, null);
                            }
                            break;
                        case 3:
                        case 4:
                            if (nextMode < 0) {
                                Archive.paintActionMenu(graphics, mode);
                            }
                            break;
                        case 7:
                            Archive.paintEventScene(graphics);
                            drawSlide();
                            break;
                        case 14:
                            if (nextMode < 0) {
                                Archive.paintSubMenu(graphics, false);
                            }
                            break;
                        case 16:
                            tickScript();
                            drawSlide();
                            break;
                        case 17:
                            updateLevel(graphics);
                            break;
                        case 18:
                            renderGame(graphics);
                            break;
                        case 19:
                            {
                                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                byte reward = player.props[17];
                                if (frameCounter == 0 || fullRedraw) {
                                    nextMode = -1;
                                    screenBlanked();
                                    graphics.setColor(1056849);
                                    graphics.fillRect(0, 1, SCREEN_WIDTH, 218);
                                    Unit.drawBox(graphics, 3, 1, 305, 212, 2114469, 16777215, 16777215);
                                    graphics.setColor(1056849);
                                    graphics.fillRect(4, 2, 301, 95);
                                    textFont.drawPage(graphics, GloftPSID.getText(475), 154, 23, 17, 0);
                                    String entry = null;
                                    int index = 0;
                                    // move the first gift or letter message to the front of the queue
                                    while (index < Unit.messageQueue.size()) {
                                        char marker;
                                        // '$' marks a gift message, and '!' and '%' are the other
                                        // kinds shown here. The first one found is moved to the
                                        // front, because the queue head is what gets removed
                                        // later.
                                        dialogWide = (marker = (entry = (String) Unit.messageQueue.elementAt(index)).charAt(0)) == '$';
                                        if (marker != '!' && marker != '%' && !dialogWide) {
                                            index++;
                                            continue;
                                        }
                                        if (index > 0) {
                                            Object message = Unit.messageQueue.elementAt(index);
                                            Unit.messageQueue.removeElementAt(index);
                                            Unit.messageQueue.insertElementAt(message, 0);
                                        }
                                        break;
                                    }
                                    // With no such message, control passes to mode 75 and the rest
                                    // of this frame is skipped.
                                    if (index == Unit.messageQueue.size()) {
                                        mode = 75;
                                        return;
                                    }
                                    GloftPSID.openPack("/14");
                                    loadSprite(1, uiSprites, 1, true, true, 1, false, true);
                                    if (dialogWide) {
                                        loadSprite(11, uiSprites, 11, true, true, 1, false, true);
                                        hudSprites[22] = new AnimNode(uiSprites[11], 162, 118, null);
                                        AnimNode giftAnim;
                                        (giftAnim = hudSprites[22]).sequence = -1;
                                        giftAnim.setSequence(0);
                                    } else {
                                        AnimNode anim = sprites[0];
                                        // The player's anim is stored in flags 16 so that mode 75
                                        // can restore it.
                                        player.props[16] = (byte) anim.sequence;
                                        anim.sequence = -1;
                                        anim.setSequence(GloftPSID.randomRange(95, 99));
                                        anim.owner.palette = player.props[15];
                                        hudSprites[25] = new AnimNode(uiSprites[1], 0, 0, null);
                                        hudSprites[26] = new AnimNode(uiSprites[1], 0, 0, null);
                                        hudSprites[25].setSequence(0);
                                        hudSprites[26].setSequence(1);
                                    }
                                    String text = Unit.wrapText(entry.substring(1, entry.length()), 160);
                                    // A message with a reward item is drawn lower to leave room
                                    // for the item.
                                    textFont.drawPage(graphics, text, 160, reward > 0 ? 177 : 165, 3, 0);
                                    if (!fullRedraw) {
                                        GloftPSID.playSoundOnce(dialogWide ? 10 : GloftPSID.randomRange(8, 10));
                                    }
                                }
                                graphics.setColor(0);
                                graphics.fillRect(0, 219, SCREEN_WIDTH, 21);
                                graphics.setColor(1056849);
                                graphics.fillRect(4, 2, 301, 108);
                                graphics.setColor(2114469);
                                graphics.fillRect(96, 2, 124, 91);
                                graphics.setColor(11452671);
                                graphics.fillArc(96, 78, 124, 30, 0, 360);
                                AnimNode mainAnim;
                                if (dialogWide) {
                                    mainAnim = hudSprites[22];
                                } else {
                                    mainAnim = sprites[0];
                                    AnimNode leftAnim = hudSprites[25];
                                    AnimNode rightAnim = hudSprites[26];
                                    // Positions are fixed point with 8 fraction bits. 39936 is 156
                                    // << 8 and 20992 is 82 << 8, so all three sprites are drawn at
                                    // (156, 82).
                                    mainAnim.x = 39936;
                                    rightAnim.x = 39936;
                                    leftAnim.x = 39936;
                                    AnimNode leftAnim2 = hudSprites[25];
                                    AnimNode rightAnim2 = hudSprites[26];
                                    mainAnim.y = 20992;
                                    rightAnim2.y = 20992;
                                    leftAnim2.y = 20992;
                                    hudSprites[25].drawWithParents(graphics);
                                    hudSprites[25].advance();
                                    hudSprites[26].drawWithParents(graphics);
                                    hudSprites[26].advance();
                                }
                                mainAnim.drawWithParents(graphics);
                                // The continue arrow appears only after the main animation has
                                // finished.
                                if (!mainAnim.isSequenceDone()) {
                                    mainAnim.advance();
                                } else {
                                    hudSprites[19].drawFrame(graphics, 304, 225, 0);
                                    hudSprites[19].advance();
                                }
                                uiSprites[1].paintFrame(graphics, 7, 156, 115, 0, 0, 0);
                                uiSprites[1].paintFrame(graphics, 8, 156, 115, 0, 0, 0);
                                if (reward > 0) {
                                    textFont.drawString(graphics, GloftPSID.getText(Unit.getItemInfo(reward, 0)), 160, 115, 17, 0);
                                    Archive.paintItem(graphics, reward, 132, 126, 64695);
                                }
                                // Input is ignored for the first 5 frames so a held confirm does
                                // not skip the scene.
                                if (firePressed && frameCounter >= 5) {
                                    hudSprites[22] = null;
                                    releaseItem(11);
                                    hudSprites[25] = null;
                                    hudSprites[26] = null;
                                    releaseItem(1);
                                    player.props[17] = 0;
                                    if (Unit.rewardItem != 0) {
                                        // negative ids go to the first slot pair, positive ones to the second
                                        if (Unit.rewardItem < 0) {
                                            // Ids are stored minus one. -3 stores 2 in stats 6 and
                                            // 5 stores 4 in stats 8. The value is kept as 0 to
                                            // 255.
                                            player.stats[6] = -Unit.rewardItem - 1;
                                            player.stats[7] = Unit.rewardValue & 0xff;
                                        } else {
                                            player.stats[8] = Unit.rewardItem - 1;
                                            player.stats[9] = Unit.rewardValue & 0xff;
                                        }
                                        Unit.rewardItem = 0;
                                        // A reward item sends play through mode 68, which reloads
                                        // the player sprites.
                                        nextMode = 68;
                                        subState = 0;
                                        break;
                                    }
                                    nextMode = 75;
                                    if (Unit.messageQueue.size() > 0) {
                                        Unit.messageQueue.removeElementAt(0);
                                    }
                                    Unit.paintMessage(graphics);
                                }
                                break;
                            }
                        case 23:
                            {
                                int cursor = menuState[0];
                                // Entries are place ids, 191 plus the place index. The last entry
                                // closes, and the one before it opens the region map.
                                int place = menuItems[cursor] - 191;
                                if (cursor == menuState[1] - 1) {
                                    nextMode = 0;
                                    break;
                                }
                                if (cursor == menuState[1] - 2) {
                                    subState = -1;
                                    state = 15;
                                    break;
                                }
                                // A closed place shows its own text, 400 plus place, when one
                                // exists, and otherwise the general message.
                                if (Unit.placeOpen[place] == 0) {
                                    String closedText;
                                    if ((closedText = GloftPSID.getText(400 + place)) != null) {
                                        Unit.showText(closedText);
                                    } else {
                                        alertShown = true;
                                        Unit.showMessage(561);
                                    }
                                    nextMode = 0;
                                    break;
                                }
                                currentPlace = place;
                                nextMode = 20;
                                transitionTime = 0;
                                break;
                            }
                        case 24:
                        case 32:
                            if (subState >= 0) {
                                Unit.returnToMap = true;
                                if (frameCounter == 0) {
                                    Archive.refreshHud(false, true);
                                }
                                if (nextMode != 73) {
                                    drawMenu(graphics, false, false, true);
                                }
                            }
                            break;
                        case 25:
                            if (menuState[0] == 0) {
                                currentPlace = menuItems[2];
                                nextMode = 20;
                                transitionTime = 0;
                                break;
                            }
                            nextMode = 0;
                            break;
                        case 33:
                            if (frameCounter == 0) {
                                Archive.refreshHud(false, true);
                            }
                            drawPopupMenu(graphics, 532, 249, 2);
                            if (firePressed) {
                                if (Archive.currentCharacter != -1) {
                                    actors[Archive.currentCharacter].busy = false;
                                }
                                nextMode = 0;
                                Archive.refreshHud(false, true);
                            }
                            break;
                        case 67:
                            {
                                boolean fullPaint = false;
                                boolean paintInfo = false;
                                boolean paintItems = false;
                                boolean paintCounters = false;
                                boolean paintHeader = false;
                                if (firePressed) {
                                    if (statsTab == 1) {
                                        fullPaint = true;
                                        paintInfo = true;
                                        paintItems = true;
                                        paintCounters = true;
                                        paintHeader = true;
                                        // Themes are six colors apart. statsColors has 30 entries,
                                        // so the offset cycles 0, 6, 12, 18, 24 and then back to
                                        // 0, because 30 exceeds 24. Paint code reads offsets +1 to
                                        // +5 of the theme.
                                        playerStats[6] += 6;
                                        if (playerStats[6] > statsColors.length - 6) {
                                            playerStats[6] = 0;
                                        }
                                        drawSplash();
                                    } else if (statsTab == 0) {
                                        fullPaint = true;
                                        paintInfo = true;
                                        paintItems = true;
                                        playerStats[0]++;
                                        playerStats[1]++;
                                        advanceSequence();
                                    } else if (statsTab == 2) {
                                        // Leaving frees the stats sprite and puts back the saved
                                        // HUD sprite. portraitTable is cleared so the next visit
                                        // loads again.
                                        this.portraitTable = null;
                                        hudSprite.release();
                                        hudSprite = null;
                                        hudSprite = savedHudSprite;
                                        // block 25 replaced the in-game texts: load them again as a place change does
                                        GloftPSID.loadTextBlocks("/3", 1, questStep < 21 ? 3 + questStep : -1);
                                        // restore the pack state saved when the screen opened
                                        if (savedPackName != null) {
                                            GloftPSID.openPack(savedPackName);
                                        }
                                        savedPackName = null;
                                        System.gc();
                                        Unit.returnToMap = true;
                                        nextMode = 0;
                                        dirtyFlags |= 0x7f;
                                        actionCooldown = 5;
                                        notifyEvent(16, 0);
                                        break;
                                    }
                                    // A confirm marks the current tab with state 2. Moving to
                                    // another tab sets the old one back to 0 and the new one to 1.
                                    statsTabStates[statsTab] = 2;
                                } else if (keys[1] >= 0 && keys[3] >= 0) {
                                    if (keys[2] < 0 || keys[4] < 0) {
                                        statsTabStates[statsTab] = 0;
                                        statsTab++;
                                        if (statsTab >= 3) {
                                            statsTab = 0;
                                        }
                                        statsTabStates[statsTab] = 1;
                                    }
                                } else {
                                    statsTabStates[statsTab] = 0;
                                    statsTab--;
                                    if (statsTab < 0) {
                                        statsTab = 2;
                                    }
                                    statsTabStates[statsTab] = 1;
                                }
                                if (frameCounter == 0 || fullRedraw) {
                                    fullPaint = true;
                                    paintInfo = true;
                                    paintItems = true;
                                    paintCounters = true;
                                    paintHeader = true;
                                    // Resources load only once per visit. portraitTable stays set
                                    // until the screen is left from tab 2, so a full redraw does
                                    // not reload them.
                                    if (this.portraitTable == null) {
                                        GloftPSID.openPack("/15");
                                        this.portraitTable = GloftPSID.readByteArrays(0);
                                        // The previous HUD sprite and the pack fields are kept
                                        // here so that leaving from tab 2 can hand them back.
                                        savedHudSprite = hudSprite;
                                        hudSprite = Archive.loadSprite(1);
                                        // Packs are read as streams, so only the open pack's
                                        // name is kept; leaving from tab 2 reopens the pack
                                        // under that name.
                                        savedPackName = GloftPSID.packName;
                                        GloftPSID.loadTextBlock("/3", 25);
                                        GloftPSID.closePack();
                                        initSequence();
                                    }
                                    drawSplash();
                                }
                                if (paintHeader) {
                                    drawPanel(6, 90, 140, 77, statsColors[playerStats[6] + 1], statsColors[playerStats[6] + 2],
                                            statsColors[playerStats[6] + 3], statsColors[playerStats[6] + 1],
                                            new StringBuffer().append(GloftPSID.getText(64)).append(playerName).toString(), fullPaint);
                                    drawSprite(hudSprite, actors[0].stats[0] == 0 ? (int) this.portraitTable[3][0] : (int) this.portraitTable[0][0], 13, 109);
                                    textFont.drawPage(graphics, GloftPSID.getText(playerGender == 0 ? 69 : 70), 62, 109, 20, statsColors[playerStats[6] + 5]);
                                    textFont.drawPage(graphics, GloftPSID.getText(56), 62, 119, 20, 1);
                                    textFont.drawPage(graphics, GloftPSID.getText(57), 62, 129, 20, 1);
                                    textFont.drawPage(graphics, new StringBuffer().append("^").append(GloftPSID.getText(80)).toString(), 73, 141,
                                            17, 1);
                                    textFont.drawPage(graphics, GloftPSID.getText(58), 73, 153, 17, 1);
                                }
                                drawButton(13, 162, GloftPSID.getText(53), 1);
                                if (paintCounters) {
                                    // Play time counts from playStartTime in milliseconds and is
                                    // shown in whole seconds.
                                    long playTime = System.currentTimeMillis() - playStartTime;
                                    drawPanel(5, 174, 142, 63, statsColors[playerStats[6] + 1], statsColors[playerStats[6] + 2],
                                            statsColors[playerStats[6] + 3], statsColors[playerStats[6] + 1],
                                            GloftPSID.getText(68), fullPaint);
                                    textFont.drawPage(graphics, GloftPSID.getText(59), 9, 189, 20, 1);
                                    textFont.drawPage(graphics, new StringBuffer().append("").append(playerStats[5]).append("KM").toString(), 145,
                                            189, 24, 1);
                                    textFont.drawPage(graphics, GloftPSID.getText(60), 9, 200, 20, 1);
                                    textFont.drawPage(graphics, new StringBuffer().append("").append(alignedX).toString(), 145, 200, 24, 1);
                                    textFont.drawPage(graphics, GloftPSID.getText(61), 9, 209, 20, 1);
                                    textFont.drawPage(graphics, new StringBuffer().append("").append(playerStats[4]).toString(), 145, 209, 24, 1);
                                    textFont.drawPage(graphics, GloftPSID.getText(62), 9, 219, 20, 1);
                                    textFont.drawString(graphics, Archive.formatTime(playTime / 1000L, false), 145, 219, 24, 1);
                                    textFont.drawPage(graphics, GloftPSID.getText(63), 9, 228, 20, 1);
                                    textFont.drawPage(graphics, new StringBuffer().append("").append(playerStats[3]).toString(), 145, 228, 24, 1);
                                }
                                if (paintItems) {
                                    drawPanel(13, 42, 294, 43, statsColors[playerStats[6] + 3], statsColors[playerStats[6] + 4],
                                            statsColors[playerStats[6] + 3], 0, GloftPSID.getText(67), fullPaint);
                                    if (fullPaint) {
                                        int iconX = 30;
                                        // Item slots are pairs of icon and string id in pageEntries
                                        // 0 to 7. Four columns 73 pixels apart start at x = 30,
                                        // 103, 176 and 249. An icon of zero or less leaves its
                                        // column empty.
                                        for (int slot = 0; slot < 8; slot += 2) {
                                            if (pageEntries[slot] > 0) {
                                                int icon = pageEntries[slot];
                                                GloftPSID.getText(pageEntries[slot + 1]);
                                                drawItemIcon(iconX, 57, icon);
                                            }
                                            iconX += 73;
                                        }
                                    }
                                    textFont.drawPage(graphics, new StringBuffer().append(GloftPSID.getText(65)).append(playerStats[0])
                                            .append(GloftPSID.getText(67)).toString(), 302, 45, 24, 0);
                                    drawCounter(165, 114, statsColors[playerStats[6] + 4]);
                                }
                                drawButton(173, 84, GloftPSID.getText(54), 0);
                                if (paintInfo) {
                                    drawPanel(158, 97, 154, 129, statsColors[playerStats[6] + 3], statsColors[playerStats[6] + 4],
                                            statsColors[playerStats[6] + 3], 0, GloftPSID.getText(66), fullPaint);
                                    if (fullPaint) {
                                        drawOptionRows(166, 136, pageEntries[6], GloftPSID.getText(pageEntries[7]), GloftPSID.getText(pageEntries[12]),
                                                new StringBuffer().append(GloftPSID.getText(pageEntries[13]))
                                                        .append(GloftPSID.getText(pageEntries[14])).toString(),
                                                GloftPSID.getText(pageEntries[15]));
                                    }
                                    drawCounter(165, 114, statsColors[playerStats[6] + 4]);
                                }
                                drawButton(173, 217, GloftPSID.getText(55), 2);
                                break;
                            }
                        case 68:
                            // Each frame runs one step: text, map, player sprites, outfit, outfit
                            // sprites, then the map buffer. The map and pack buffers are dropped
                            // before reloading.
                            if (subState == 0) {
                                screenBlanked();
                                textFont.drawPage(graphics, GloftPSID.getText(529), 160, 120, 3, 0);
                            } else if (subState == 1) {
                                Archive.mapBuffer = null;
                                Archive.mapGraphics = null;
                                GloftPSID.closePack();
                                GloftPSID.packOffsets = null;
                                Archive.loadMap(false);
                            } else if (subState == 2) {
                                Unit.loadPlayerSprites(false);
                            } else if (subState == 3) {
                                int outfit = actors[0].stats[0];
                                Unit.outfitFlags[outfit] = 0;
                                actors[0].setOutfit(8 + outfit * 2, 0, true);
                            } else if (subState == 4) {
                                Unit.loadPlayerSprites(true);
                            } else {
                                bufferReady = true;
                                // The buffer uses Archive.mapWidth and mapHeight, 336 by 211 after
                                // game loading.
                                Archive.mapBuffer = Image.createImage(Archive.mapWidth, Archive.mapHeight);
                                Archive.mapGraphics = Archive.mapBuffer.getGraphics();
                                // Chapters below 21 load sound group 3 + chapter; later chapters
                                // pass -1.
                                GloftPSID.loadTextBlocks("/3", 1, questStep < 21 ? 3 + questStep : -1);
                                Archive.loadMap(true);
                                if (Unit.rewardItem == 0) {
                                    nextMode = 75;
                                    if (Unit.messageQueue.size() > 0) {
                                        Unit.messageQueue.removeElementAt(0);
                                    }
                                    Unit.paintMessage(graphics);
                                    // Archive.forcedCamera is set only for this centering, then
                                    // cleared again.
                                    Archive.forcedCamera = hoveredNode;
                                    Archive.darkScreen = true;
                                    updateCursor(player);
                                    Archive.forcedCamera = -1;
                                } else {
                                    nextMode = 19;
                                }
                            }
                            subState++;
                            break;
                        case 73:
                            if (firePressed) {
                                Archive.paintMap(graphics);
                            }
                            // When options close, play returns to the pause menu. A negative
                            // actionCooldown shows a popup once (unless hints are off), and
                            // subState -3 makes the menu wait for it.
                            if (updateOptionsMenu(583, 2)) {
                                nextMode = 32;
                                subState = -1;
                                cursorTimer = 35;
                                if (actionCooldown < 0) {
                                    if (!hintsOn) {
                                        alertShown = true;
                                        queueMessage(GloftPSID.getText(600), 120, 0, false);
                                        subState = -3;
                                    }
                                    actionCooldown = 5;
                                }
                            }
                            break;
                        case 74:
                            if (Unit.dialogText == null) {
                                dialogType = linkPrompt ? 0 : 1;
                                if (linkPrompt) {
                                    Unit.showQuestion(513);
                                } else {
                                    Unit.showQuestion(560);
                                }
                                // the popup starts on the default answer (the selection is shared and may be stale)
                                selectedOption = dialogType;
                            }
                            drawPopupMenu(graphics, 532, 249, 2);
                            // The link question is handled first: back returns to the pause menu,
                            // yes opens the link and asks again, and no quits.
                            if (keys[13] < 0 && linkPrompt && isMoreGamesEnabled()) {
                                Unit.dialogText = null;
                                nextMode = 32;
                                returnToMenu = false;
                                linkPrompt = false;
                            }
                            if (firePressed && linkPrompt && isMoreGamesEnabled()) {
                                linkPrompt = false;
                                if (selectedOption == 0) {
                                    if (isMoreGamesEnabled()) {
                                        GloftPSID.stopSound();
                                        try {
                                            ((MIDlet) GloftPSID.instance).platformRequest(moreGamesUrl);
                                        } catch (Exception e) {}
                                    }
                                    Unit.dialogText = null;
                                    nextMode = 74;
                                    linkPrompt = true;
                                    break;
                                }
                                returnToMenu = false;
                                nextMode = 82;
                                break;
                            }
                            if (firePressed) {
                                Unit.dialogText = null;
                                cursorTimer = 35;
                                // No returns to the pause menu. Yes leaves demo mode directly, or
                                // otherwise asks about saving first in mode 81.
                                if (selectedOption == 1) {
                                    nextMode = 32;
                                    returnToMenu = false;
                                    break;
                                }
                                if (Archive.demoMode) {
                                    nextMode = 82;
                                    Archive.demoMode = false;
                                    break;
                                }
                                nextMode = 81;
                            }
                            break;
                        case 75:
                            {
                                AnimNode anim;
                                (anim = sprites[0]).setSequence(player.props[16] & 0xff);
                                if (Unit.messageQueue.size() > 0) {
                                    Unit.messageQueue.removeElementAt(0);
                                }
                                player.props[17] = 0;
                                nextMode = 0;
                                Unit.processMessages(graphics, false);
                                // Only a location change (20) or mode 4 survives message
                                // processing; anything else returns to free play. A challenge
                                // always resumes in mode 16.
                                if (nextMode != 4) {
                                    if (nextMode == 15) {
                                        nextMode = 0;
                                    } else if (nextMode != 20) {
                                        nextMode = 0;
                                    }
                                }
                                if (scriptRunning) {
                                    nextMode = 16;
                                } else if (nextMode == 20) {
                                    transitionTime = 0;
                                    mode = 22;
                                    nextMode = -1;
                                }
                                Unit.idleTime = 0L;
                                painted = true;
                                dirtyFlags |= 0x7f;
                                break;
                            }
                        case 76:
                            // Reminder stage 1 saves without asking. Higher stages ask question
                            // 601 + stage - 1, so stage 2 asks 602.
                            if (saveReminder == 1) {
                                accessSaveData(true, false, false);
                                nextMode = 0;
                                break;
                            }
                            if (frameCounter == 0) {
                                dialogType = 0;
                                Unit.showQuestion(601 + saveReminder - 1);
                                break;
                            }
                            // The answer is taken only after three frames, so the press that
                            // opened the question is not reused.
                            if (frameCounter > 3) {
                                drawPopupMenu(graphics, 532, 249, 2);
                                if (firePressed) {
                                    if (selectedOption == 1) {
                                        nextMode = 0;
                                        break;
                                    }
                                    // Yes saves through mode 35 starting at subState 2, which
                                    // skips its question.
                                    nextMode = 35;
                                    dialogType = 1;
                                    subState = 2;
                                }
                            }
                            break;
                        case 81:
                            if (Unit.dialogText == null) {
                                dialogType = 0;
                                Unit.showQuestion(613);
                                selectedOption = dialogType;
                            }
                            drawPopupMenu(graphics, 532, 249, 2);
                            if (firePressed) {
                                Unit.dialogText = null;
                                if (selectedOption == 0) {
                                    nextMode = 83;
                                    break;
                                }
                                if (scriptRunning) {
                                    endScript();
                                }
                                nextMode = 82;
                            }
                            break;
                        case 82:
                        case 91:
                            if (scriptRunning) {
                                endScript();
                            }
                            if (miniGameId == 16) {
                                clearLevel();
                            }
                            miniGameId = -1;
                            if (altSaveBuffer != null) {
                                // altSaveBuffer entry 5254 is set to -1 here and again once free
                                // play runs two frames in a row with nothing queued.
                                altSaveBuffer[5254] = -1;
                            }
                            // Quitting closes the application. Returning to the title, or mode 91,
                            // releases the map and reloads through state 4 with reloading set.
                            if (!returnToMenu && mode != 91) {
                                GloftPSID.instance.destroyApp(true);
                                break;
                            }
                            reloading = true;
                            Archive.transitionStep = 0;
                            Archive.enterLocation(graphics, currentPlace);
                            Archive.clearEvents();
                            Archive.releaseMap();
                            mode = -1;
                            state = 4;
                            subState = 0;
                            break;
                        case 83:
                            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            graphics.setColor(0);
                            graphics.fillRect(0, 119, SCREEN_WIDTH, Sprite.textHeight + 20);
                            textFont.drawPage(graphics, GloftPSID.getText(531), 160, 130, 17, 0);
                            if (frameCounter == 1) {
                                accessSaveData(true, false, false);
                            }
                            if (frameCounter > 1) {
                                nextMode = 82;
                            }
                            break;
                        case 85:
                        case 86:
                        case 87:
                            {
                                boolean finished;
                                if (mode == 85) {
                                    finished = updateWave();
                                } else if (mode == 86) {
                                    finished = stepTransition();
                                } else {
                                    finished = stepFlash();
                                }
                                if (finished) {
                                    prevMode = mode;
                                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                    if (scriptRunning) {
                                        mode = 16;
                                        tickScript();
                                    } else {
                                        mode = 0;
                                    }
                                    nextMode = -1;
                                    Archive.darkScreen = false;
                                    dirtyFlags |= 0x7f;
                                }
                                return;
                            }
                        case 88:
                            graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
                            Archive.paintActionMenu(graphics, subState);
                            // The action menu waits for its animation. Then subState 3 runs the
                            // action, or opens stats (mode 67) for attributes 20 and 26, and other
                            // menus go one level deeper.
                            if (hudSprites[4].isSequenceDone()) {
                                if (subState == 3) {
                                    int actionId;
                                    int attribute;
                                    if ((attribute = Archive.getAttribute(actionId = Archive.actionIds[selection], 5)) != 20 && attribute != 26) {
                                        Archive.updateAction(true, false);
                                        break;
                                    }
                                    frameCounter = 0;
                                    nextMode = 67;
                                    break;
                                }
                                // The path holds at most three levels.
                                if (menuDepth < 3) {
                                    menuPath[menuDepth++] = selection;
                                    if (menuDepth == 1 && trackedTarget[0] == Archive.currentCharacter && trackedTarget[4] == selection && selection != 2
                                            && handleCommand(8, Archive.currentCharacter, menuPath[0], menuPath[1]) == 1) {
                                        actionCooldown = 5;
                                        menuDepth = 0;
                                        nextMode = 13;
                                        break;
                                    }
                                    Archive.openMenu(graphics, 4);
                                }
                            }
                            break;
                        case 90:
                            if (runHelpScreen()) {
                                fullRedraw = true;
                                dirtyFlags |= 0x7f;
                                subState = -1;
                                nextMode = 32;
                                cursorTimer = 35;
                            }
                            break;
                        default:
                            break;
                    }
                    if (mode == -1) {
                        return;
                    }
                    // A dark screen blanks the play area and clears itself once no mode change is
                    // queued.
                    if (Archive.darkScreen && mode != 22 && mode != 67 && mode != 19 && mode != 68) {
                        graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
                        graphics.setColor(0);
                        graphics.fillRect(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
                        if (nextMode == -1) {
                            Archive.darkScreen = false;
                        }
                    } else if (mode == 20) {
                        if (frameCounter == 0) {
                            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                            // Positions carry 8 fraction bits, so x >> 8 and y >> 8 give
                            // pixels.
                            hudSprites[5].owner.paintAnimFrame(graphics, 3, 0, hudSprites[5].x >> 8, hudSprites[5].y >> 8, 0, 0, 0);
                        }
                        // The transition time grows by frameDelta until the transition reports
                        // done or a full redraw cuts it short.
                        if (!drawWipe(transitionTime, 0) && !fullRedraw) {
                            transitionTime += (int) frameDelta;
                        } else {
                            transitionTime = 0;
                            nextMode = 22;
                        }
                    } else if (mode == 22) {
                        // Here transitionTime is a step counter: 0 clears the caches, 1 enters the
                        // location.
                        if (transitionTime == 0) {
                            screenBlanked = false;
                            slideImage = null;
                            slideOverlay = null;
                            Archive.transitionStep = 0;
                            transitionTime = 1;
                        } else if (transitionTime == 1) {
                            Archive.enterLocation(graphics, currentPlace);
                        }
                    } else if (mode == 21) {
                        if (nextMode == -1) {
                            if (!drawWipe(transitionTime, 1) && !fullRedraw) {
                                transitionTime += (int) frameDelta;
                            } else {
                                nextMode = 0;
                                Archive.refreshHud(true, true);
                                if (Archive.demoMode && currentPlace == 4) {
                                    startLevel(GloftPSID.randomRange(2, 4), GloftPSID.randomRange(1, 6), GloftPSID.randomRange(0, 2) == 0);
                                }
                            }
                        }
                    } else if (mode != 67 && mode != 90 && mode != 19 && mode != 68) {
                        if (fullRedraw) {
                            dirtyFlags |= 0x7f;
                        }
                        drawMarker(graphics);
                        drawEdgeMarker(graphics);
                        drawBanner(graphics);
                        drawHud(graphics);
                        if (mode == 16) {
                            drawDialog(graphics);
                            drawMessage(graphics);
                        }
                        if (actionCooldown > 0) {
                            actionCooldown--;
                        }
                        if (mode == 15) {
                            if (frameCounter == 0) {
                                Archive.refreshHud(false, true);
                            }
                            Unit.paintMessage(graphics);
                        }
                        // phase is frameCounter mod 10. The clock repaints on even phases, and the
                        // HUD repaints partly on phases 1 to 9. On phase 0 it repaints fully every
                        // 40th frame and partly otherwise.
                        int phase = frameCounter % 10;
                        if (fullRedraw) {
                            Archive.refreshHud(true, true);
                        }
                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        if ((phase & 1) == 0 || fullRedraw) {
                            Archive.paintClock(graphics);
                        }
                        Archive.resetSelection();
                        if (phase != 0 && mode != 5 && !fullRedraw) {
                            Archive.paintHud(true);
                        } else if (nextMode < 0) {
                            if (mode != 5 && !fullRedraw) {
                                Archive.paintHud(frameCounter % 40 != 0);
                            } else {
                                Archive.paintHud(false);
                            }
                        }
                        if (mode == 0) {
                            Unit.paintHints(graphics);
                        }
                        // The tip box shows for the target during event modes, or after idling
                        // with a target. It is suppressed, resetting tipTimer, in free play within
                        // 500 ms of idle, in modes 85, 86 and 18, in challenges, in cutscenes, and
                        // just after mode 16.
                        if (Archive.currentCharacter != -1 && (mode == 9 || mode == 10 || mode == 12 || mode == 7)
                                || Unit.idleTime != 0L && Archive.currentCharacter != -1 && mode != 14 && mode != 4 && mode != 3 && mode != 15) {
                            if (mode == 0 && (Archive.currentCharacter == -1 || Unit.idleTime <= 500L) || mode == 85 || mode == 86 || scriptRunning || messageBlocking || mode == 18
                                    || prevMode == 16) {
                                Unit.tipTimer = 0L;
                            } else {
                                Unit.paintTip(graphics, 146, mode == 0);
                            }
                        }
                        if (Archive.targetPlace != -1 && mode == 3) {
                            graphics.setClip(0, HUD_HEIGHT, SCREEN_WIDTH, 195);
                            int actionId;
                            int attribute;
                            int minutes;
                            // Place actions show their duration (value 2) and their cost in boxes
                            // above the map.
                            if ((minutes = Archive.getActionValue(attribute = Archive.getAttribute(actionId = Archive.actionIds[selection], 5), 2)) > 0) {
                                Unit.drawBox(graphics, 0, 27, 104, 16, 13092848, 16777215, 0);
                                uiSprites[3].paintAnimFrame(graphics, 25, 0, -2, 25, 0, 0, 0);
                                textFont.drawString(graphics, Archive.formatTime(minutes * 60L, false), 17, 31, 20, 1);
                            }
                            int actionCost = Archive.actionCosts[Archive.getActionValue(attribute, -1)];
                            int cost;
                            if ((cost = Archive.computeCost(actors[0], Archive.costTable, actionCost + 6, false, true)) > 0) {
                                Unit.drawBox(graphics, 104, 27, 104, 16, 16768667, 16777215, 0);
                                uiSprites[3].paintAnimFrame(graphics, 38, 0, 99, 28, 0, 0, 0);
                                textFont.drawString(graphics, new StringBuffer().append("-").append(Archive.formatCost(cost)).toString(), 204, 31, 24, 1);
                            }
                        }
                    }
                    onTick();
                    // screenBlanked survives only while a location change is queued in play.
                    if (screenBlanked && (state != 8 || nextMode != 22)) {
                        screenBlanked = false;
                    }
                    // Mode changes take effect at the end of the frame. frameCounter restarts at 0
                    // so the new mode's first-frame setup runs.
                    if (state == 8) {
                        frameCounter++;
                        if (altSaveBuffer != null && altSaveBuffer[5254] != -1 && mode == 0 && prevMode == 0 && nextMode == -1) {
                            altSaveBuffer[5254] = -1;
                        }
                        prevMode = mode;
                        if (nextMode >= 0) {
                            mode = nextMode;
                            nextMode = -1;
                            frameCounter = 0;
                            Archive.refreshHud(false, true);
                        }
                    }
                    break;
                }
            case 15:
                {
                    AnimNode mapAnim = hudSprites[7];
                    AnimNode cursorAnim = hudSprites[2];
                    if (fullRedraw) {
                        mapAnim.setSequence(mapAnim.sequence);
                        mapAnim.drawWithParents(graphics);
                    }
                    if (subState == -1) {
                        scratchValues[0] = 0;
                        scratchValues[1] = 0;
                        subState = -2;
                        trackedTarget[2] = -1;
                        GloftPSID.playSound(22, -1);
                    }
                    if (subState == -2) {
                        // Seven fade steps run before the map is released. Mode 30 carries the
                        // same counter on to 14, so the fade takes fourteen frames in all before
                        // scratchValues[1] marks it done.
                        if (scratchValues[0] < 7) {
                            drawStripes(graphics);
                            scratchValues[0]++;
                            return;
                        }
                        Archive.releaseMap();
                        Archive.mapBuffer = null;
                        Archive.mapGraphics = null;
                        // Region selection starts at the region of the current location. From here
                        // subState holds a region index from 0 to 7, which indexes regionLinks and
                        // the travelTimes column.
                        subState = Unit.placeRegion[currentPlace];
                        mode = 30;
                        mapAnim.setSequence(32);
                        // 40960 is 160 << 8 and 30720 is 120 << 8 in the 8-bit fixed point of
                        // AnimNode positions, which puts the map at the middle of the 320 by 240
                        // screen.
                        mapAnim.x = 40960;
                        mapAnim.y = 30720;
                        cursorAnim.sequence = -1;
                    } else if (subState <= -3) {
                        mapAnim.drawWithParents(graphics);
                        drawMenu(graphics, false, true, false);
                        if (Unit.paintMessage(graphics)) {
                            mode = 30;
                            subState = -subState - 3;
                        }
                    } else {
                        menuState[2] = 497 + subState;
                        if (keys[13] < 0) {
                            GloftPSID.playSoundOnce(2);
                            if (mode == 31) {
                                mode = 30;
                            } else {
                                state = 8;
                                mode = 22;
                                returnToMenu = true;
                                transitionTime = 0;
                            }
                        } else if (keys[6] > 0 && !hintsOn) {
                            hintUntil = frameTime + 4000L;
                        }
                        if (mode == 31) {
                            moveMenuCursor(false);
                            drawMenu(graphics, false, true, true);
                            if (firePressed || keys[14] < 0) {
                                if (menuState[0] == menuState[1] - 1) {
                                    mode = 30;
                                } else {
                                    int place = menuItems[menuState[0]] - 191;
                                    if (Unit.placeOpen[place] == 0) {
                                        alertShown = true;
                                        Unit.showMessage(561);
                                        // Encode the current region as a negative state so the
                                        // message branch runs next frame. Region 2 becomes -2 and
                                        // then -5.
                                        subState *= -1;
                                        subState -= 3;
                                    } else {
                                        if (place == currentPlace) {
                                            trackedTarget[2] = lastTrackedSlot;
                                        }
                                        notifyEvent(20, place);
                                        // Travel time comes from an 8 by 8 table: the row is the
                                        // region of the current place and the column is the chosen
                                        // region. The byte is read as 0 to 255 minutes. A stored
                                        // 45 adds 45 * 60 * 1000 / 60 = 45000 to gameTime.
                                        int minutes = Unit.travelTimes[Unit.placeRegion[currentPlace] * 8 + subState] & 0xff;
                                        Archive.gameTime += minutes * 60L * 1000L / 60L;
                                        Archive.paintHud(true);
                                        state = 8;
                                        travelTo(place);
                                        playerStats[5] += 2;
                                    }
                                }
                            }
                            drawSoftKeys(-21, 540);
                        } else if (mode == 30) {
                            mapAnim.drawWithParents(graphics);
                            drawSoftKeys(-21, 540);
                            if (scratchValues[1] == 0) {
                                if (scratchValues[0] < 14) {
                                    drawStripes(graphics);
                                    scratchValues[0]++;
                                    return;
                                }
                                bannerItems[0] = null;
                                scratchValues[1] = 1;
                            }
                            boolean left = keys[3] < 0;
                            boolean right = keys[4] < 0;
                            boolean up = keys[1] < 0;
                            boolean down = keys[2] < 0;
                            // for each region: the region to the left, right, up and down
                            byte[] regionLinks = {7, 5, 4, 0, 7, 3, 1, 7, 5, 6, 5, 2, 7, 6, 1, 5, 7, 5, 1, 0, 4, 2, 3, 2, 5, 6,
                                    3, 2, 7, 4, 1, 0};
                            // Each region owns four entries starting at region * 4, in the order
                            // left, right, up, down. Region 2 reads entries 8 to 11 (5, 6, 5, 2),
                            // so pressing down there keeps region 2 and the cursor animation is
                            // not restarted.
                            int current = subState;
                            int next = current;
                            if (left) {
                                next = regionLinks[subState << 2];
                            } else if (right) {
                                next = regionLinks[(subState << 2) + 1];
                            } else if (up) {
                                next = regionLinks[(subState << 2) + 2];
                            } else if (down) {
                                next = regionLinks[(subState << 2) + 3];
                            }
                            if (next != current) {
                                cursorAnim.sequence = -1;
                                subState = next;
                            }
                            int count = 0;
                            // The place order is walked twice. The first pass counts the unlocked
                            // places of the region and sizes the menu, and the second fills it.
                            // Item 364 is appended after the places, and mode 31 treats that last
                            // entry as the way back to region selection.
                            for (int pass = 0; pass < 2; pass++) {
                                for (int index = 0; index < Unit.placeRegion.length; index++) {
                                    byte place = Unit.placeOrder[index];
                                    if (Unit.placeRegion[place] == subState && Unit.unlocked[place] == 1) {
                                        if (pass == 1) {
                                            menuItems[count] = 191 + place;
                                            // Mark the place of the current trade. The
                                            // closed-place icon set just after takes precedence
                                            // when both apply.
                                            if (Archive.progress[25] != -1 && place == Archive.progress[24]) {
                                                menuIcons[count] = 7;
                                            }
                                            if (Unit.placeOpen[place] == 0) {
                                                menuIcons[count] = 117;
                                            }
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    setupMenu(count, 0, true);
                                    menuItems[count] = 364;
                                    count = 0;
                                }
                            }
                            menuState[6] = menuIcons[0];
                            menuState[3] = 365;
                            menuState[5] = -1;
                            // A region opens its place list only on a confirm with no direction in
                            // the same frame, so a move and a confirm together just move.
                            if ((firePressed || keys[14] < 0) && !left && !up && !right && !down) {
                                mode = 31;
                            }
                            drawMenu(graphics, true, true, false);
                        }
                        if (subState >= 0 && mode == 31 || mode == 30) {
                            byte region = Unit.placeRegion[currentPlace];
                            int minutes;
                            if ((minutes = Unit.travelTimes[region * 8 + subState] & 0xff) > 0) {
                                Unit.drawBox(graphics, 0, 2, 104, 16, 13092848, 16777215, 0);
                                uiSprites[3].paintAnimFrame(graphics, 25, 0, -2, 0, 0, 0, 0);
                                textFont.drawString(graphics, Archive.formatTime(minutes * 60L, false), 17, 6, 20, 1);
                            }
                        }
                    }
                    if (cursorAnim.sequence == -1) {
                        cursorAnim.setSequence(2);
                    }
                    // Leaving the map frees its sprite and background image.
                    if (state != 15) {
                        uiSprites[12] = null;
                        backImage = null;
                        System.gc();
                    }
                    frameCounter++;
                    return;
                }
            case 16:
                {
                    AnimNode bookAnim = hudSprites[7];
                    switch (mode) {
                        case -1:
                            // Leaving the book returns to free play. With idleTime at 1000, above
                            // the 500 ms limit, the target tip can show at once.
                            GloftPSID.playSoundOnce(2);
                            state = 8;
                            mode = 0;
                            Archive.refreshHud(true, true);
                            Unit.idleTime = 1000L;
                            Archive.cachedPath = null;
                            frameCounter = 0;
                            break;
                        case 26:
                            if (frameCounter == 0 || fullRedraw) {
                                screenBlanked();
                                // 31744 is 124 << 8, four pixels below the screen center used by
                                // the other book pages.
                                bookAnim.x = 40960;
                                bookAnim.y = 31744;
                                bookAnim.setSequence(13);
                                bookAnim.drawWithParents(graphics);
                            }
                            if (keys[13] < 0) {
                                mode = -1;
                            }
                            break;
                        case 27:
                            {
                                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                boolean redraw = fullRedraw;
                                if (frameCounter == 0) {
                                    redraw = true;
                                    listState[0] = 0;
                                }
                                // The item list holds items without bit 0 in info field 1. It is
                                // built in two passes, count then fill, and is kept until itemList
                                // is cleared.
                                if (itemList == null) {
                                    int count = 0;
                                    for (int pass = 0; pass < 2; pass++) {
                                        for (int item = 0; item < actors[0].stats.length; item++) {
                                            if ((Unit.getItemInfo(item, 1) & 1) != 1) {
                                                if (pass == 1) {
                                                    itemList[count] = item;
                                                }
                                                count++;
                                            }
                                        }
                                        if (pass == 0) {
                                            itemList = new int[count];
                                            count = 0;
                                        }
                                    }
                                }
                                if (keys[1] < 0) {
                                    redraw = true;
                                    // Scrolling moves two entries at a time and stops four entries
                                    // before the end; with 10 items the top index ranges from 0 to
                                    // 6.
                                    listState[0] -= 2;
                                    if (listState[0] < 0) {
                                        listState[0] = 0;
                                    }
                                }
                                if (keys[2] < 0) {
                                    redraw = true;
                                    listState[0] += 2;
                                    if (listState[0] >= itemList.length - 1 - 3) {
                                        listState[0] = itemList.length - 1 - 3;
                                    }
                                }
                                if (redraw) {
                                    screenBlanked();
                                    bookAnim.x = 40960;
                                    bookAnim.y = 31744;
                                    bookAnim.setSequence(18);
                                    bookAnim.drawWithParents(graphics);
                                }
                                AnimNode arrowAnim;
                                (arrowAnim = hudSprites[9]).setSequence(19);
                                arrowAnim.x = 40960;
                                arrowAnim.y = 31744;
                                arrowAnim.drawWithParents(graphics);
                                arrowAnim.advance();
                                if (keys[13] >= 0 && keys[6] >= 0) {
                                    break;
                                }
                                mode = -1;
                                break;
                            }
                        case 28:
                            {
                                Unit friend = null;
                                int entry = listState[1];
                                int friendIndex = -1;
                                if (entry >= 0) {
                                    friendIndex = Unit.friendList[entry];
                                }
                                if (friendIndex >= 0) {
                                    friend = actors[friendIndex];
                                }
                                if (frameCounter != 0 && !fullRedraw) {
                                    if (menuState[1] > 0) {
                                        drawMenu(graphics, false, false, true);
                                        moveMenuCursor(false);
                                        if (keys[14] >= 0 && !firePressed) {
                                            break;
                                        }
                                        if (menuState[0] == menuState[1] - 1) {
                                            frameCounter = -1;
                                            break;
                                        }
                                        listState[3] = menuItems[menuState[0]];
                                        menuState[1] = -1;
                                        dialogType = 1;
                                        selectedOption = dialogType; // the shared selection may be stale
                                        if (Archive.progress[25] > 0) {
                                            Unit.showQuestion(575);
                                            break;
                                        }
                                        Unit.askQuestion(new StringBuffer().append(GloftPSID.getText(571)).append(GloftPSID.getText(friend.stats[1]))
                                                .append(GloftPSID.getText(570)).append(GloftPSID.getText(listState[3]))
                                                .append(GloftPSID.getText(572)).toString());
                                        break;
                                    }
                                    if (menuState[1] < 0) {
                                        drawPopupMenu(graphics, 532, 249, 2);
                                        if (firePressed) {
                                            if (selectedOption == 1) {
                                                frameCounter = -1;
                                                break;
                                            }
                                            if (selectedOption == 0) {
                                                boolean unavailable = false;
                                                // Each place string id is 191 plus the place index,
                                                // so 191 is place 0 and 200 is place 9. A trade is
                                                // refused when the tradeAvailable flag paired with
                                                // that place is not 1.
                                                switch (listState[3]) {
                                                    case 191:
                                                        if (Unit.tradeAvailable[1] == 1) {
                                                            Archive.progress[24] = 0;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 192:
                                                        if (Unit.tradeAvailable[0] == 1) {
                                                            Archive.progress[24] = 1;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 195:
                                                        if (Unit.tradeAvailable[3] == 1) {
                                                            Archive.progress[24] = 4;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 197:
                                                        if (Unit.tradeAvailable[2] == 1) {
                                                            Archive.progress[24] = 6;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 198:
                                                        if (Unit.tradeAvailable[5] == 1) {
                                                            Archive.progress[24] = 7;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 200:
                                                        if (Unit.tradeAvailable[4] == 1) {
                                                            Archive.progress[24] = 9;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (unavailable) {
                                                    alertShown = true;
                                                    Unit.showText(GloftPSID.getText(561));
                                                    mode = -1;
                                                    break;
                                                }
                                                // progress 25 holds the friend in the trade, 24 the
                                                // place and 26 the current target NPC. tradeTarget
                                                // keeps the friend's position at this moment.
                                                Archive.progress[25] = (byte) friendIndex;
                                                Archive.progress[24] = (byte) (menuItems[menuState[0]] - 191);
                                                Unit.showText(new StringBuffer().append(GloftPSID.getText(friend.stats[1]))
                                                        .append(GloftPSID.getText(569)).append(GloftPSID.getText(listState[3])).toString());
                                                Unit.returnToMap = true;
                                                Archive.progress[26] = (byte) Archive.currentCharacter;
                                                Unit.tradeTarget[0] = actors[Archive.progress[25]].position[0];
                                                Unit.tradeTarget[1] = actors[Archive.progress[25]].position[1];
                                                mode = -1;
                                            }
                                        }
                                        break;
                                    }
                                    bookAnim.x = 40960;
                                    bookAnim.y = 31744;
                                    bookAnim.setSequence(20);
                                    int[] listOrigin = bookAnim.getHitBox(11);
                                    // listOrigin is in whole pixels, so it is shifted into the
                                    // 8-bit fixed point of bookAnim.x.
                                    bookAnim.x = listOrigin[0] << 8;
                                    int count = 0;
                                    // Friends fill the list from the start, and the first entry
                                    // below 1 ends it.
                                    for (int index = 0; index < Unit.friendList.length && Unit.friendList[index] >= 1; index++) {
                                        count++;
                                    }
                                    int first = 0;
                                    // At most nine rows are shown. Once the cursor passes row 8
                                    // the window slides so the cursor stays on the last row;
                                    // cursor 11 shows entries 3 to 11.
                                    if (listState[2] > 8) {
                                        first = listState[2] - 8;
                                    }
                                    int last = first + 8 + 1;
                                    int row = 0;
                                    int index;
                                    for (index = first; index < last && Unit.friendList[index] >= 1; index++) {
                                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                        if (listState[2] - first == row) {
                                            bookAnim.setSequence(21);
                                            listState[1] = index;
                                        } else {
                                            bookAnim.setSequence(22 + row % 2);
                                        }
                                        int[] rowRect = bookAnim.renderToBuffer();
                                        listState[0] = index;
                                        // Rows are stacked by the height of the row frame, taken
                                        // from its rectangle as entry 3 minus entry 1.
                                        bookAnim.y = (listOrigin[1] << 8) + row * (rowRect[3] - rowRect[1]);
                                        // Only rows that may have changed are repainted: the
                                        // selected row, the previously selected one, the first
                                        // frames, the frame after a reset (listState[4] == -1),
                                        // and every row after the window scrolls.
                                        if (listState[0] == listState[1] || listState[0] == listState[4] || frameCounter <= 3 || listState[4] == -1 || first != listState[5]) {
                                            bookAnim.drawWithParents(graphics);
                                        }
                                        row++;
                                    }
                                    listState[5] = first;
                                    if (listState[4] == -1) {
                                        listState[4] = 0;
                                    }
                                    if (index == 0) {
                                        textFont.drawPage(graphics, GloftPSID.getText(521), 160, 120, 3, 0);
                                    }
                                    if (row > 0) {
                                        if (keys[1] < 0) {
                                            listState[4] = listState[1];
                                            listState[2]--;
                                        }
                                        if (keys[2] < 0) {
                                            listState[4] = listState[1];
                                            listState[2]++;
                                        }
                                        // Moving up from the first entry wraps to the last, and
                                        // the modulo wraps moving down past the end.
                                        if (listState[2] < 0) {
                                            listState[2] = count - 1;
                                        }
                                        listState[2] %= count;
                                        if (keys[14] < 0 || firePressed) {
                                            if (Archive.progress[31] != 1 && checkSceneCondition()) {
                                                setupMenu(2, 0, true);
                                                menuItems[0] = 603;
                                                menuItems[1] = 604;
                                            } else {
                                                setupMenu(1, 0, true);
                                                menuItems[0] = 604;
                                            }
                                            menuState[2] = 518;
                                            menuState[3] = 506;
                                            menuState[5] = -1;
                                            nextMode = 77;
                                        }
                                    }
                                    if (keys[13] < 0 || keys[6] < 0) {
                                        mode = -1;
                                    }
                                    AnimNode arrowAnim;
                                    (arrowAnim = hudSprites[9]).setSequence(37);
                                    arrowAnim.x = 40960;
                                    arrowAnim.y = 30720;
                                    // 32000 is 125 << 8. It replaces the value set on the line
                                    // above.
                                    arrowAnim.y = 32000;
                                    arrowAnim.drawWithParents(graphics);
                                    arrowAnim.advance();
                                    break;
                                }
                                screenBlanked();
                                bookAnim.x = 40960;
                                bookAnim.y = 31744;
                                bookAnim.setSequence(20);
                                bookAnim.drawWithParents(graphics);
                                if (!fullRedraw) {
                                    listState[2] = 0;
                                    listState[5] = 0;
                                    menuState[1] = 0;
                                }
                                listState[4] = -1;
                                break;
                            }
                        case 77:
                            {
                                drawMenu(graphics, false, false, true);
                                moveMenuCursor(false);
                                frameCounter++;
                                Archive.refreshHud(false, true);
                                if (keys[14] >= 0 && !firePressed) {
                                    break;
                                }
                                if (menuState[0] == menuState[1] - 1) {
                                    menuState[1] = 0;
                                    fullRedraw = true;
                                    mode = 28;
                                    frameCounter = -1;
                                    break;
                                }
                                // The trade entry is built only when at least one place both
                                // allows a trade and is open. The same six checks fill the list
                                // while progress 31 is 0, and a closing entry with icon 21 is
                                // added when the list is not empty.
                                if (menuState[0] == 0 && menuState[1] > 2) {
                                    boolean anyTrade = false;
                                    if (Unit.tradeAvailable[0] == 1 && Unit.placeOpen[1] == 1) {
                                        anyTrade = true;
                                    } else if (Unit.tradeAvailable[2] == 1 && Unit.placeOpen[6] == 1) {
                                        anyTrade = true;
                                    } else if (Unit.tradeAvailable[5] == 1 && Unit.placeOpen[7] == 1) {
                                        anyTrade = true;
                                    } else if (Unit.tradeAvailable[1] == 1 && Unit.placeOpen[0] == 1) {
                                        anyTrade = true;
                                    } else if (Unit.tradeAvailable[3] == 1 && Unit.placeOpen[4] == 1) {
                                        anyTrade = true;
                                    } else if (Unit.tradeAvailable[4] == 1 && Unit.placeOpen[9] == 1) {
                                        anyTrade = true;
                                    }
                                    if (anyTrade) {
                                        setupMenu(6, 0, true);
                                        menuState[2] = 603;
                                        menuState[3] = 495;
                                        menuState[5] = -1;
                                        int count = 0;
                                        if (Archive.progress[31] == 0) {
                                            if (Unit.tradeAvailable[0] == 1 && Unit.placeOpen[1] == 1) {
                                                menuItems[count++] = 192;
                                            }
                                            if (Unit.tradeAvailable[2] == 1 && Unit.placeOpen[6] == 1) {
                                                menuItems[count++] = 197;
                                            }
                                            if (Unit.tradeAvailable[5] == 1 && Unit.placeOpen[7] == 1) {
                                                menuItems[count++] = 198;
                                            }
                                            if (Unit.tradeAvailable[1] == 1 && Unit.placeOpen[0] == 1) {
                                                menuItems[count++] = 191;
                                            }
                                            if (Unit.tradeAvailable[3] == 1 && Unit.placeOpen[4] == 1) {
                                                menuItems[count++] = 195;
                                            }
                                            if (Unit.tradeAvailable[4] == 1 && Unit.placeOpen[9] == 1) {
                                                menuItems[count++] = 200;
                                            }
                                            if (count > 0) {
                                                menuItems[count] = 0;
                                                menuIcons[count] = 21;
                                                count++;
                                            }
                                        }
                                        menuState[1] = count;
                                        fullRedraw = true;
                                        mode = 28;
                                        frameCounter = 0;
                                    }
                                    break;
                                }
                                // listState[1] is the entry under the cursor, recorded while the
                                // rows were painted.
                                int friendIndex = Unit.friendList[listState[1]];
                                Unit friend = actors[friendIndex];
                                // Friends tied to the current trade (progress 25 or 26) cannot be
                                // removed and get an explanation instead.
                                if (friendIndex != Archive.progress[25] && friendIndex != Archive.progress[26]) {
                                    dialogType = 1;
                                    selectedOption = dialogType; // the shared selection may be stale
                                    Unit.askQuestion(new StringBuffer().append(GloftPSID.getText(605)).append(GloftPSID.getText(friend.stats[1]))
                                            .append(GloftPSID.getText(1272)).toString());
                                    mode = 78;
                                } else {
                                    Unit.showText(new StringBuffer().append(GloftPSID.getText(606)).append("{")
                                            .append(GloftPSID.getText(friend.stats[1])).append("} ").append(GloftPSID.getText(607))
                                            .toString());
                                    mode = 79;
                                }
                                frameCounter = 0;
                                break;
                            }
                        case 78:
                            drawPopupMenu(graphics, 532, 249, 2);
                            frameCounter++;
                            if (firePressed) {
                                if (selectedOption == 0) {
                                    Unit removed;
                                    (removed = actors[Unit.friendList[listState[1]]]).target = null;
                                    // Removal shifts every later entry down by one and reads up to
                                    // entry 49. The list therefore needs at least 50 entries, and
                                    // it stays packed from the start.
                                    for (int index = listState[1]; index < 49; index++) {
                                        Unit.friendList[index] = Unit.friendList[index + 1];
                                    }
                                }
                                mode = 28;
                                frameCounter = -1;
                                menuState[1] = 0;
                                fullRedraw = true;
                            }
                            break;
                        case 79:
                            {
                                Unit.paintMessage(graphics);
                                if (firePressed) {
                                    Unit.messageQueue.removeAllElements();
                                    mode = 28;
                                    frameCounter = -1;
                                    menuState[1] = 0;
                                    fullRedraw = true;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // The HUD is painted with the book animation at a fixed spot. Position and
                    // anim are then restored so the page itself does not move.
                    if (state != 8 && (frameCounter == 0 || fullRedraw)) {
                        if (mode == 28 || mode >= 77) {
                            Archive.refreshHud(true, mode < 77 && menuState[1] == 0);
                        }
                        AnimNode anim;
                        int savedX = (anim = hudSprites[7]).x;
                        int savedY = anim.y;
                        int savedAnim = anim.sequence;
                        anim.x = 40960;
                        anim.y = 30720;
                        Archive.hudLocation = -1;
                        Archive.paintHud(false);
                        anim.x = savedX;
                        anim.y = savedY;
                        anim.sequence = savedAnim;
                    }
                    if (state != 8 && mode >= 0 && mode != 77 && mode != 78 && mode != 79) {
                        if (mode > 0) {
                            // The tab animation is 8 plus twice the tab offset, so modes 26, 27
                            // and 28 give 8, 10 and 12. Frame anim - 1 is painted first as a
                            // static backdrop.
                            int tabAnim = 8 + (mode - 26 << 1);
                            hudSprites[8].setSequence(tabAnim);
                            hudSprites[8].x = 40960;
                            hudSprites[8].y = 31744;
                            hudSprites[8].owner.paintAnimFrame(graphics, hudSprites[8].sequence - 1, 0, 160, 124, 0, 0, 0);
                            hudSprites[8].drawWithParents(graphics);
                            hudSprites[8].advance();
                        }
                        if (Unit.dialogText == null) {
                            // Side keys cycle the three tabs from 26 to 28, wrapping at both ends,
                            // but not while a question is open.
                            if (keys[3] == 1) {
                                nextMode = mode - 1;
                                if (nextMode < 26) {
                                    nextMode = 28;
                                }
                            }
                            if (keys[4] == 1) {
                                nextMode = mode + 1;
                                if (nextMode > 28) {
                                    nextMode = 26;
                                }
                            }
                        }
                        if (nextMode >= 0) {
                            mode = nextMode;
                            nextMode = -1;
                            frameCounter = 0;
                        } else {
                            frameCounter++;
                        }
                    }
                    updateSoftKeys();
                    return;
                }
            case 18:
                runSelectScreen(0);
                return;
            case 19:
                runSelectScreen(1);
                return;
            case 20:
                frameCounter++;
                // Options return to the main menu. A change with a save present rewrites the
                // options while keeping the current hint and reminder settings.
                if (updateOptionsMenu(17, 2)) {
                    state = 6;
                    subState = -1;
                    if (optionsChanged && hasSave) {
                        // reload the saved options, keep the current hint and reminder settings, then save again
                        scratchValues[1] = hintsOn ? 1 : 0;
                        scratchValues[2] = saveReminder;
                        accessSaveDataFlagged(false, false, false, false);
                        hintsOn = scratchValues[1] != 0;
                        saveReminder = scratchValues[2];
                        accessSaveDataFlagged(true, false, true, false);
                    }
                    // The menu music restarts only when track 0 is not already playing.
                    if (!GloftPSID.isPlaying(0)) {
                        GloftPSID.playSoundOnce(2);
                        return;
                    }
                }
                break;
            case 21:
                frameCounter++;
                if (updateExtrasMenu(33, 2)) {
                    state = 6;
                    subState = -1;
                    return;
                }
                break;
            case 22:
                {
                    if (subState == -1) {
                        subState = 480;
                        mode = 0;
                        transitionTime = 0;
                        frameCounter = 0;
                        GloftPSID.loadTextBlock("/3", 24);
                        GloftPSID.closePack();
                        // A 320 by 240 map buffer exists only while these pages are open; it is
                        // dropped on exit.
                        Archive.mapBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
                        Archive.mapGraphics = Archive.mapBuffer.getGraphics();
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    try {
                        drawSoftKeys(-21, 595);
                    } catch (Exception e) {}
                    // mode counts the pages as string ids from 0. Reaching page 13 acts as back.
                    String page = GloftPSID.getText(mode);
                    if (mode == 13) {
                        keys[13] = -1;
                    }
                    if (keys[13] < 0) {
                        subState = -1;
                        mode = -1;
                        transitionTime = -1;
                        state = 6;
                        GloftPSID.loadTextBlock("/3", 2);
                        GloftPSID.closePack();
                        Archive.mapBuffer = null;
                        Archive.mapGraphics = null;
                        if (!GloftPSID.isPlaying(0)) {
                            GloftPSID.playSoundOnce(2);
                            return;
                        }
                        break;
                    }
                    if (mode == 0) {
                        // the first page shows the application version in place of the '%' marker
                        int marker = page.indexOf(37);
                        page = new StringBuffer().append(page.substring(0, marker))
                                .append(((MIDlet) GloftPSID.instance).getAppProperty("MIDlet-Version"))
                                .append(page.substring(marker + 1)).toString();
                    }
                    textFont.drawPage(graphics, page, 160, 120, 3, 0);
                    if (keys[14] >= 0 && !firePressed) {
                        break;
                    }
                    mode++;
                    return;
                }
            case 23:
                if (runHelpScreen()) {
                    subState = -1;
                    state = 6;
                    GloftPSID.loadTextBlock("/3", 2);
                    GloftPSID.closePack();
                    if (!GloftPSID.isPlaying(0)) {
                        GloftPSID.playSoundOnce(2);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

   static void screenBlanked() {
      // The clip is reset to the full 320x240 screen first, so the fill is not limited by a clip
      // left over from earlier drawing.
      graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      graphics.setColor(0);
      graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
   }

   private static void drawCaption(Image image, int textId, int x, int y, int cursorPos, int cursorY) {
      graphics.drawImage(image, 160, 120, 3);
      String text = GloftPSID.getText(textId);
      // The text is drawn twice, first with palette 1 one pixel down and right, then with palette
      // 0 on top of it.
      textFont.drawPage(graphics, text, x + 1, y + 1, 17, 1);
      textFont.drawPage(graphics, text, x, y, 17, 0);
      // With cursorPos <= 0 the two Sprite.textWidth adjustments cancel, leaving the cursor at x -
      // (Sprite.textWidth >> 1) + 4.
      int cursorX = x - (Sprite.textWidth >> 1) + 6;
      if (cursorPos <= 0) {
         cursorX -= 24 + Sprite.textWidth;
      } else if (cursorPos >= text.length()) {
         cursorX += 4;
      } else {
         text = text.substring(0, cursorPos);
         textFont.measure(text);
      }

      cursorX += 22 + Sprite.textWidth;
      hudSprites[19].drawFrame(graphics, cursorX, cursorY, 0);
      // Each call steps the cursor animation by one frame.
      hudSprites[19].advance();
   }

   private static boolean runHelpScreen() {
      // Each row holds the text ids of one help page, joined with blank lines between them.
      short[][] pages = new short[][]{{481, 482, 1232}, {600}, {486, 487}, {1227, 1228, 1229}, {1230, 1231}};
      screenBlanked();
      // A value of -1 marks the first frame of this screen; it becomes 0 further down.
      if (subState == -1) {
         GloftPSID.loadTextBlock("/3", 1);
         GloftPSID.closePack();
      }

      int page;
      // After a resume, showNotify sets keepMenuState, so the page shown before the interruption
      // is restored here.
      if (!keepMenuState) {
         page = subState > 0 ? subState : 0;
      } else {
         subState = lastSelValue;
         page = subState > 0 ? subState : 0;
         keepMenuState = false;
      }

      lastSelValue = subState;
      StringBuffer text = new StringBuffer(255);

      for (int line = 0; line < pages[page].length; ++line) {
         text.append(GloftPSID.getText(pages[page][line])).append("\n\n");
      }

      textFont.drawString(graphics, Unit.wrapText(text.toString(), 256), 160, 120, 3, 0);
      drawSoftKeys(-21, 595);
      // The page is chosen before this increment, so the next page appears on the following frame.
      // Passing the last page returns true.
      if (keys[14] < 0 || firePressed) {
         ++subState;
         if (subState == pages.length) {
            return true;
         }
      }

      if (subState == -1) {
         subState = 0;
      }

      // A negative value means soft key 13 was released this frame, which also leaves the screen.
      return keys[13] < 0;
   }

   private static boolean checkSceneCondition() {
      int entry = Archive.getMenuOffset(1, 0);
      // This skips a 7-byte header plus a table of 4-byte items whose count is at byte 6. For
      // example, a count of 2 gives entry + 15.
      int offset = entry + (7 + (Archive.menuData[entry + 6] & 255) * 4);
      int defaultResult = Archive.menuData[offset + 3] & 255;
      int conditionCount = Archive.menuData[offset + 4] & 255;
      offset += 5;
      int result = defaultResult;
      int levelIndex = Unit.friendList[listState[1]];

      // Each condition record is 4 bytes: negate flag, 16-bit condition id, result value
      for (int index = 0; index < conditionCount; ++index) {
         int record = offset + index * 4;
         // The condition id is read low byte first.
         int conditionId = (Archive.menuData[record + 1] & 255) | (Archive.menuData[record + 2] & 255) << 8;
         int value = Archive.menuData[offset + index * 4 + 3] & 255;
         int negate = Archive.menuData[offset + index * 4 + 0] & 255;
         boolean matched = Unit.checkCondition(conditionId, actors[levelIndex], true);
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
      keys = new byte[15];
      keyCounters = new byte[15];
      state = 4;
   }

   public final void hideNotify() {
      // This stops both the repaint calls in run and the drawing in paintFrame until showNotify
      // clears it.
      paintSuspended = true;
      hidden = true;
      if (mode == 35 && Unit.dialogText != null) {
         Unit.dialogText = null;
      }

      clearKeys();
      if (GloftPSID.currentChannel >= 0 && GloftPSID.isPlaying(GloftPSID.currentChannel)) {
         GloftPSID.stopPlayer(GloftPSID.currentChannel);
         resumePending = true;
      }

      if ((state == 6 || state == 5) && GloftPSID.isPlaying(0)) {
         resumePending = true;
      }

      GloftPSID.requestStopAll();
   }

   public final void showNotify() {
      if (resumePending) {
         resumePending = false;
      }

      if (state == 18 && Unit.dialogText == null) {
         GloftPSID.playSound(21, -1);
      }

      fullRedraw = true;
      paintSuspended = false;
      active = true;
      // Resetting this keeps the time spent hidden out of the next frameDelta.
      lastFrameTime = System.currentTimeMillis();
      if (mode == 35) {
         Unit.showQuestion(560);
      }

      if (missState >= 0 && mode != 90) {
         // This fakes a release of soft key 14 for the next drawn frame. updateKeys overwrites it
         // after that frame.
         keys[14] = -1;
      }

      if (!scriptRunning) {
         // These values were saved by paint, so the menu returns to its last painted state.
         subState = savedSubState;
         mode = coins;
         keepMenuState = true;
      }
   }

   public final void run() {
      this.setCommandListener(null);
      this.setFullScreenMode(true);
      this.running = true;

      while(state >= 0) {
         long loopStart = System.currentTimeMillis();
         this.frameStart = System.currentTimeMillis();
         if (!paintSuspended) {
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
         if (System.currentTimeMillis() - loopStart > 6000L && (state == 8 || state == 6 || state == 5 || Unit.dialogText != null || state == 18) && mode != 22) {
            this.showNotify();
         }
      }

      // The loop ends only when state goes negative.
      GloftPSID.instance.destroyApp(true);
   }

   public final void paint(Graphics g) {
      savedSubState = subState;
      coins = mode;
      this.paintFrame(g);
   }

   private void paintFrame(Graphics g) {
      if (!this.running) {
         return;
      }

      if (paintSuspended) {
         return;
      }

      paintTime = System.currentTimeMillis();
      frameDelta = paintTime - lastFrameTime;
      lastFrameTime = paintTime;
      frameTime += frameDelta;
      ++frameCount;

      try {
         graphics = g;
         this.updateFrame();
      } catch (Exception e) {
         e.printStackTrace();
      }

      updateKeys();
      GloftPSID.updateSound();
      fullRedraw = false;
      active = false;
      nextNoteHit = false;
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
      key = subState == 999 && Unit.dialogText == null ? mapKeyToLetter(key) : mapDigitKey(key);
      return key;
   }

   protected final void keyPressed(int keyCode) {
      int mapped;
      // Codes 8 and 10 skip action mapping and are only stored in lastKey.
      if (keyCode != 10 && keyCode != 8) {
         lastKey = -1;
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

         // While fading, key presses are dropped unless mode is 0.
         if (keyLockFrames > 0 && mode != 0) {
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
         lastKey = keyCode;
      }

   }

   protected final void keyReleased(int keyCode) {
      if (keyCode == -50) {
         return;
      }

      keyCode = mapKey(keyCode);
      keyCode = this.keyToAction(keyCode);
      // The sign flip marks a release. The next updateKeys exposes it once in keys and then
      // clears it.
      if (keyCounters[keyCode] > 0) {
         keyCounters[keyCode] *= -1;
      }

   }

   // Maps a key code to an index into the key state arrays (13 and 14 are the soft keys)
   private int keyToAction(int keyCode) {
      // This is reset on every call and set again only when the key resolves through
      // getGameAction.
      keyFromGameAction = false;
      if (keyCode != -6 && keyCode != -21 && keyCode != 21) {
         if (keyCode != -7 && keyCode != -22 && keyCode != 22) {
            if (keyCode != -6 && keyCode != -21 && keyCode != 21) {
               if (keyCode != -7 && keyCode != -22 && keyCode != 22) {
                  if (keyCode == 53 || keyCode == -6 || keyCode == -7 || keyCode == -5) {
                     keepMenuState = false;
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
                              keyFromGameAction = true;
                              return 1;
                           } else if (code == 2) {
                              keyFromGameAction = true;
                              return 3;
                           } else if (code == 5) {
                              keyFromGameAction = true;
                              return 4;
                           } else if (code == 6) {
                              keyFromGameAction = true;
                              return 2;
                           } else if (code == 8) {
                              keyFromGameAction = true;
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
            return 13;
         }
      } else {
         return 14;
      }
   }

   static void resetFire() {
      firePressed = false;
      keyCounters[5] = 0;
   }

   private static void updateKeys() {
      int index;
      firePressed = false;
      // The action fires when the counter is 1 or -1, that is, on the first frame of a press. A
      // pending fireSkip consumes one such frame instead.
      if (keyCounters[5] != 1 && keyCounters[5] != -1 || fireSkip != 0) {
         if (keyCounters[5] == 1 || keyCounters[5] == -1) {
            --fireSkip;
         }
      } else {
         firePressed = true;
      }

      index = 0;

      while(true) {
         // Counters are copied first and then advanced. Held keys count up to 126, and released
         // ones go back to 0.
         for(; index < 15; ++index) {
            keys[index] = keyCounters[index];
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
         keys[index] = 0;
         keyCounters[index] = 0;
      }

   }

    /**
     * Draws one menu entry at x, y. A case may choose an icon (animId), a string id (stringId) or
     * literal text. Text is drawn before the icon, and flashActive hides icons but not text.
     */
    static void drawEntry(Graphics graphics, int item, int alignCenter, int alignRight, int x, int y) {
        int id;
        int textAnchor;
        int animId = -1;
        int stringId = -1;
        int textPalette = 0;
        int pageSequence = hudSprites[7].sequence;
        String text = null;

        // The text anchor: alignCenter 255 centres the text and takes precedence
        // over alignRight 255, which right-aligns it.
        if (alignCenter == 255) {
            textAnchor = 17;

        } else if (alignRight == 255) {
            textAnchor = 24;

        } else {
            textAnchor = 0x14;
        }
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        //pick icon:
        if (pageSequence == 27 && item == 1) {
            animId = 39;
        } else if (pageSequence == 29 && item == 2) {
            animId = 40;
        } else if (pageSequence == 26 && item == 2) {
            animId = Unit.unitAdvance & 0xFF;
        } else {
            switch (state) {
                case 15:
                    textPalette = 0;
                    switch (item) {
                        case 0:
                        {
                            id = 1;
                            if (Archive.isMorning()) {
                                id = 0;
                            } else if (Archive.isNight()) {
                                id = 3;
                            } else if (Archive.isEvening()) {
                                id = 2;
                            }

                            // Decoding the image is done only when the map variant changes or no
                            // image exists yet. Other screens also draw backImage, so this
                            // replaces their background too.
                            if (id != lastMapVariant || backImage == null) {
                                GloftPSID.openPack("/23");
                                byte[] buffer = GloftPSID.readEntry(11);
                                int patchOffset = 0;
                                int blockSize = 0;

                                // the variant's data is patched into the common image data
                                byte[] variantData = GloftPSID.readEntry(12 + id);
                                blockSize = variantData.length;
                                patchOffset = 41;
                                System.arraycopy(variantData, 0, buffer, patchOffset, blockSize);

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
                                if (Unit.placeRegion[n] != region) continue;
                                if (Unit.unlocked[n] != 1) continue;
                                if (Unit.placeOpen[n] == 1) {
                                    ++activeCount;
                                }
                            }

                            if (subState == region) {
                                id = 23;
                            } else if (activeCount == 0) {
                                id = 96;
                            }

                            if (id == 96) {
                                uiSprites[3].paintAnimFrame(graphics, 96, 0, x, y, 0, 0, 0);
                            } else {
                                uiSprites[2].paintAnimFrame(graphics, id, 0, x, y, 0, 0, 0);
                            }

                            // trackedTarget[3] is tested for >= 0 before it is used as an index, so a
                            // negative value means no pointer. The pointer shows while hintsOn
                            // is set or until hintUntil passes.
                            if (trackedTarget[3] >= 0 && Unit.placeRegion[trackedTarget[3]] == region && (hintsOn || hintUntil > frameTime)) {
                                if (id == 23) {
                                    drawPointer(graphics, x, y - 8, 110);
                                } else {
                                    drawPointer(graphics, x, y - 8, 103);
                                }
                            } else if (id == 23) {
                                int[] frameBounds = {0, 0, 0, 0};
                                uiSprites[2].getAnimFrameBounds(frameBounds, id, 0, x << 8, y << 8, 0, 0, 0);
                                AnimNode cursor;
                                (cursor = hudSprites[2]).x = frameBounds[0] + frameBounds[2] >> 1;
                                cursor.y = frameBounds[1];
                                cursor.drawWithParents(graphics);
                                cursor.advance();
                                if (cursor.sequence == 2 && cursor.isSequenceDone()) {
                                    cursor.setSequence(3);
                                }
                            }

                            // Blinks: bits 0..3 of frameCount below 11 means the marker is visible
                            // 11 of every 16 ticks.
                            if (region == Unit.placeRegion[currentPlace] && (frameCount & 0xfL) < 11L) {
                                uiSprites[2].paintAnimFrame(graphics, 26, 0, x, y, 0, 0, 0);
                            }

                            if (region == 0) {
                                uiSprites[2].paintAnimFrame(graphics, 25, 0, x, y, 0, 0, 0);
                            }

                            // Archive.progress[24] is used as a unit index only while
                            // Archive.progress[25] is not -1.
                            if (Archive.progress[25] != -1) {
                                byte questUnit = Archive.progress[24];
                                if (region == Unit.placeRegion[questUnit]) {
                                    uiSprites[3].paintAnimFrame(graphics, 94, 0, x, y, 0, 0, 0);
                                }
                            }
                            break;
                        }
                    }
                    break;
                case 16:
                {
                    Unit data = actors[0];
                    switch (mode) {
                        case 28:
                            if (pageSequence == 20) {
                                textPalette = 1;
                                switch (item) {
                                    case 8:
                                    {
                                        textPalette = 0;
                                        stringId = 518;
                                        break;
                                    }
                                    case 9:
                                        stringId = 567;
                                        break;
                                    case 10:
                                    {
                                        stringId = 519;
                                        break;
                                    }
                                }
                            } else {
                                Unit target = actors[Unit.friendList[listState[0]]];
                                switch (item) {
                                    case 3:
                                    {
                                        // 0x54 is 84, the same base used for item 28 on the next
                                        // page, offset by values[0].
                                        animId = 0x54 + target.stats[0];
                                        break;
                                    }
                                    case 4:
                                    {
                                        if (pageSequence == 21) {
                                            textPalette = 1;
                                        }

                                        stringId = target.stats[1];
                                        break;
                                    }
                                    case 5:
                                        Unit.drawUnitIcon(graphics, target, x - 12, y);
                                        break;
                                }
                            }

                            break;
                        case 27:
                            // listState[0] is added before the range tests on item are
                            // subtracted, so it offsets the itemList index. Item 21 with
                            // listState[0] = 4 gives id 25, then 25 - 20 = itemList[5].
                            id = item + listState[0];
                            if (item >= 20 && item <= 23) {
                                id -= 20;
                                stringId = 206 + itemList[id];
                                break;
                            } else if (item >= 24 && item <= 27) {
                                id -= 24;
                                Archive.paintItem(graphics, itemList[id], x, y, 64695);
                                break;
                            } else if (item >= 33 && item <= 36) {
                                id -= 33;
                                textPalette = 1;
                                if (itemList[id] == 26) {
                                    text = formatWithCommas(data.stats[26]);
                                } else {
                                    text = Integer.toString(data.stats[itemList[id]]);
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
                                        animId = 84 + data.stats[0];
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
                                        textPalette = 1;

                                        int value = data.stats[27];
                                        text = Archive.formatCost(value);

                                        break;
                                    }
                                    case 38:
                                    {
                                        stringId = 580;

                                        break;
                                    }
                                    case 39:
                                    {
                                        text = Integer.toString(data.stats[31]);
                                        break;
                                    }
                                    case 40:
                                    {
                                        text = Integer.toString(data.stats[32]);
                                        break;
                                    }
                                    case 41:
                                    {
                                        text = Integer.toString(data.stats[33]);
                                        break;
                                    }
                                    case 42:
                                    {
                                        // The palette index stays on the shared sprite after this
                                        // call.
                                        sprites[0].owner.palette = data.props[15];
                                        sprites[0].owner.paintAnimFrame(graphics, 0, 0, x, y, 0, 0, 0);
                                        break;
                                    }
                                }
                            }
                            break;
                        case 26:
                            if (pageSequence == 13) {
                                switch (item) {
                                    case 13:
                                    {

                                        int type;
                                        textPalette = 1;
                                        // A negative level leaves the entry blank.
                                        if ((type = Unit.itemType(Unit.goalIcon)) < 0) {
                                            text = "";
                                        } else {
                                            text = GloftPSID.getText(554) + " " + GloftPSID.getText(409 + type);
                                        }
                                        break;
                                    }
                                    case 14:
                                    {
                                        textPalette = 1;
                                        text = Unit.wrapText(Unit.goalText, 150);
                                        break;
                                    }
                                    case 12:
                                        stringId = 553;
                                        break;

                                    case 15:
                                        // With no selected unit nothing is drawn for this entry.
                                        if (Unit.goalIcon < 0) break;
                                        int size = hudSprite.getFrameSize(Unit.goalIcon);

                                        // frame the icon centred on the given point
                                        x -= size >> 1;
                                        y -= size >> 1;
                                        graphics.setColor(0);
                                        graphics.drawRect(x, y, size + 1, size + 1);
                                        drawSprite(hudSprite, Unit.goalIcon, x + 1, y + 1);
                                        break;

                                }
                            }

                            break;
                    }
                    break;
                }
            }
        }

        // String ids are resolved here, so a case sets either stringId or text; a stringId replaces any
        // text.
        if (stringId >= 0) {
            text = GloftPSID.getText(stringId);
        }

        if (text != null) {
            textFont.drawPage(graphics, text, x, y, textAnchor, textPalette);
            // The full screen clip is restored after text, before an icon is drawn.
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

        if (messageBlocking) {
            animId = -1;
        }

        if (animId >= 0) {
            // Icon 62 sits 8 pixels higher than the others.
            if (animId == 62) {
                uiSprites[3].paintAnimFrame(graphics, animId, 0, x, y - 8, 0, 0, 0);
                return;
            } else {
                uiSprites[3].paintAnimFrame(graphics, animId, 0, x, y, 0, 0, 0);
            }
        }
    }

    /**
     * Nothing happens in nextMode 5. Otherwise this either picks a target cell from the touch or
     * nearest cell, or moves the map cursor towards cursorTargetX, cursorTargetY at 16 per call.
     */
    private static void updateCursor(Unit u) {
        if (nextMode != 5) {
            int[] tempCoord = new int[2];
            Archive.toCell(u.position[0], u.position[1], tempCoord);
            if (state == 19 || mode != 1) {
                if (mode == 22) {
                    return;
                }

                int cursorStart = 0;
                int nearest = Archive.findNearest(tempCoord);
                short[] result = null;
                hoveredNode = -1;
                if (Archive.touchDown || (Archive.touchIndex) >= 0 || nearest != -1) {
                    if (Archive.touchIndex >= 0) {
                        hoveredNode = Archive.touchIndex;
                    } else {
                        hoveredNode = Archive.pickCell(tempCoord);
                    }

                    if (hoveredNode != -1) {
                        result = Archive.objects[hoveredNode];
                        // A new target is taken only when the cell's coordinates differ from the
                        // current ones. The current mode is then saved, and nextMode 1 starts
                        // the movement handled by the branch below.
                        if (result[2] != cursorTargetX || result[3] != cursorTargetY) {
                            cursorTargetX = result[2];
                            cursorTargetY = result[3];
                            savedMode = mode;
                            nextMode = 1;
                        }
                    }

                    // On touch the cursor jumps straight to the touched cell rather than moving
                    // towards it. With no cell, the target is cleared to -1.
                    if (Archive.touchDown) {
                        Archive.scrollY = -10000;
                        if (result != null) {
                            cursorTargetX = result[2];
                            cursorTargetY = result[3];
                            Archive.cursorX = cursorTargetX;
                            Archive.cursorY = cursorTargetY;
                        } else {
                            cursorTargetX = -1;
                            cursorTargetY = -1;
                        }
                        if (mode == 0) {
                            Archive.resetCells(true, true);
                        }
                    }
                }
            } else //Navigate between cells
            {
                int dx = cursorTargetX - Archive.cursorX;
                int dy = cursorTargetY - Archive.cursorY;
                int dist = GloftPSID.isqrt((long) (dx * dx + dy * dy));
                int speed = 16;
                // Within one step of the target the cursor snaps onto it instead of overshooting.
                // This also keeps dist from being 0 in the divisions below.
                if (dist < speed) {
                    Archive.cursorX = cursorTargetX;
                    Archive.cursorY = cursorTargetY;

                    if (scriptRunning) {
                        nextMode = 16;
                    } else {
                        // On arrival a pending bonus takes priority over restoring the saved mode.
                        // The cell's script runs only when a node was hovered.
                        nextMode = savedMode == -1 ? 0 : savedMode;

                        if (hoveredNode >= 0) {
                            notifyEvent(10, Archive.objects[hoveredNode][1]);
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
                Archive.cursorX += deltaX >> 8;
                Archive.cursorY += deltaY >> 8;
            }
        }
    }

    /**
     * action 1 builds the five entries: sound, hints, save reminder, language and back. The method
     * returns true when the menu should close: on item 4, or on item 3 in menu 0x49.
     */
    private static boolean updateOptionsMenu(int textBase, int action) {
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (action == 1) {
            setupMenu(4, 0, true);
            menuState[2] = textBase;
            menuState[3] = textBase + 1;
            int itemTextId;
            int i = 3;
            for (i = 3; i >= 0; i--) {
                itemTextId = textBase + i + 2;
                menuItems[i] = itemTextId;
            }

            if (mode == 0x49 || mode == 32) {
                menuItems[4] = textBase + 11;
            } else {
                menuItems[4] = textBase + 11;
            }

            menuState[5] = -1;
            optionsChanged = false;
            // After set-up only state 6 goes on to draw in the same call.
            if (state != 6) {
                return false;
            }
        }

        int result = menuState[0];
        if (action != 1) {
            if (firePressed) {
                if (result == 0) {
                    GloftPSID.soundEnabled = !GloftPSID.soundEnabled;
                    if (GloftPSID.soundEnabled) {
                        if (textBase == 17) {
                            GloftPSID.playSound(34, 1);
                        } else {
                            GloftPSID.playSoundOnce(3);
                        }
                    } else {
                        GloftPSID.stopSound();
                    }
                } else if (result == 1) {
                    hintsOn = !hintsOn;
                    actionCooldown = -1;
                    optionsChanged = true;
                } else if (result == 2) {
                    // Cycles 0, 1, 2 and wraps back to 0.
                    saveReminder = (saveReminder + 1) % 3;
                    saveReminderPending = false;

                    optionsChanged = true;
                } else if (result == 3) {
                    if (mode == 0x49) {
                        return true;
                    }

                    // Outside menu 0x49, item 3 starts the language choice on the last level with
                    // a 35-tick timer.
                    languageFromOptions = true;

                    selectedOption = levelCount - 1;
                    state = 0;
                    Unit.dialogText = languageLabels[0];
                    cursorTimer = 35;

                } else if (result == 4) {
                    return true;
                }
            }
        }

        // Labels are rebuilt on every call, so they show the toggles made just above. Menus 0x49
        // and 32 use fixed string ids; others are relative to textBase.
        if (mode != 0x49 && mode != 32) {
            menuSuffixes[0] = ": " + GloftPSID.getText(GloftPSID.soundEnabled ? textBase + 6 : textBase + 7);
        } else {
            menuSuffixes[0] = ": " + GloftPSID.getText(GloftPSID.soundEnabled ? 589 : 590);
        }

        if (mode != 0x49 && mode != 32) {
            menuSuffixes[1] = ": " + GloftPSID.getText(hintsOn ? textBase + 6 : textBase + 7);
        } else {
            menuSuffixes[1] = ": " + GloftPSID.getText(hintsOn ? 589 : 590);
        }

        if (mode != 0x49 && mode != 32) {
            // The save reminder 0..2 selects textBase + 8 to + 10.
            menuSuffixes[2] = ": " + GloftPSID.getText(textBase + 8 + saveReminder);
        } else {
            menuSuffixes[2] = ": " + GloftPSID.getText(591 + saveReminder);
        }

        boolean showPrompt = state == 20 || state == 6;

        if (showPrompt) {
            if (action != 1) {
                if (!fullRedraw) {
                    // Outside set-up, without fullRedraw, the caption is limited to the strip at
                    // y 200..223.
                    graphics.setClip(0, 200, SCREEN_WIDTH, 24);
                }
            }
            int cursorY = 207;
            drawCaption(
                    backImage,
                    29,
                    160,
                    210,
                    6,
                    cursorY
            );
            // Full clip restored before the menu is drawn.
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        moveMenuCursor(false);

        drawMenu(graphics, false, false, !showPrompt);
        return false;
    }

    /**
     * Entries 0 and 1 act only when featureUnlocked or secondExtraUnlocked is set; choosing one
     * sets currentPlace to 4 or 3 and returns to the title. Entry 2 closes the menu by
     * returning true.
     */
    private static boolean updateExtrasMenu(int textBase, int action) {
        boolean done = false;
        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (action == 1) {
            setupMenu(2, 0, true);
            int itemTextId;
            int i = 1;
            menuState[2] = 8;
            menuState[3] = 18;
            for (i = 1; i >= 0; i--) {
                menuItems[i] = 24;
                if (i == 0 || i == 1) {
                    // Entries 0 and 1 get ids textBase - 1 and textBase.
                    itemTextId = textBase + i - 1;
                    menuItems[i] = itemTextId;
                }
            }

            menuItems[2] = 28;
            menuState[5] = -1;

            if (state != 6) {
                return false;
            }
        }

        int result = menuState[0];
        if (action != 1) {
            if (firePressed) {
                if (result == 0 && featureUnlocked) {
                    currentPlace = 4;
                    if (featureUnlocked) {
                        done = true;
                    }
                } else if (result == 1 && secondExtraUnlocked) {
                    currentPlace = 3;
                    if (secondExtraUnlocked) {
                        done = true;
                    }
                }

                if (result == 2) {
                    return true;
                }
            }
        }

        // The demo flag is set before startLoading runs.
        if (done)
        {
            Archive.demoMode = true;
            startLoading();
        }

        boolean animatedPointer = false;
        if (state == 20 || state == 6) {
            if (action != 1) {
                if (!fullRedraw) {
                    graphics.setClip(0, 200, SCREEN_WIDTH, 24);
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
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        moveMenuCursor(false);

        // entries that are not available are shown greyed out
        menuIcons[0] = featureUnlocked ? menuIcons[0] : 117;
        menuIcons[1] = secondExtraUnlocked ? menuIcons[1] : 117;

        drawMenu(graphics, false, false, animatedPointer);
        return false;
    }

    // Main menu "New game" (state 6): a game without the save is loaded (state 7), which then
    // goes on to character creation (state 18).
    private static void startNewGame() {
        Archive.continueGame = false;
        Archive.demoMode = false;
        mode = 0;
        subState = 0;
        state = 7;
    }

    // Loading step 5 of a game (state 7): the quest step is taken again from the progress bytes
    // (updateGameplay), the scripted scenes (pack /2 entry 0) and the event tables are loaded, and
    // the step events checked on every load are queued.
    private static void resetLevel() {
        questStep = -1;
        conditionFlags = 0;
        eventQueueSize = 0;
        boostActive = false;
        setBannerText(-1);
        GloftPSID.openPack("/2");
        loadScripts(GloftPSID.readEntry(0));
        loadEventTables();
        queueInitialEvents();
    }

    // Pack /2 entry 1: eventScriptStarts, the first eventScriptOps row of each event script, one row per group
    // and a last row that ends the last group; entry 2: eventScriptOps, one row per op (opcode, args).
    private static void loadEventTables() {
        GloftPSID.openPack("/2");
        eventScriptStarts = GloftPSID.readShortArrays(1);
        eventScriptOps = GloftPSID.readShortArrays(2);
        GloftPSID.closePack();
    }

    // Free play (state 8, mode 0), each frame before the moves. On the first frame of a game the
    // quest step and its flags are read back from the progress bytes where setQuestStep keeps them
    // (byte 3, int at 19; a continued game first takes those bytes from save bytes 71-102). A step
    // left with no flag (a new step, a finished one) gets its flags again from refreshState. The
    // event tables are loaded again after a step change released them, and queued step events run.
    private static void updateGameplay() {
        if (Archive.progress != null) {
            if (questStep < 0) {
                if (Archive.continueGame && dataBuffer != null) {
                    System.arraycopy(dataBuffer, 71, Archive.progress, 0, 32);
                }
                questStep = Archive.progress[3];
                conditionFlags = readInt(Archive.progress, 19);
            }
            refreshState();
        }
        if (eventScriptStarts == null) {
            loadEventTables();
        }
        flushEvents();
    }

    // Back from the pause menu (mode 32): its opening sound stopped the music, which plays again.
    private static void resumeGame() {
        GloftPSID.playSound(Archive.currentMusic, -1);
    }

    // Travel map (state 15): the chosen place is entered through the wipe (mode 20), then modes 22
    // and 21. The travel screen counts up frameCounter once more after this call.
    private static void travelTo(int place) {
        currentPlace = place;
        mode = 20;
        nextMode = -1;
        frameCounter = -1;
        transitionTime = 0;
    }

    // Puts a unit in the middle of the map cell Archive.spawnCell (a cell index, Archive.cellIndex).
    private static void respawnActor(Unit unit) {
        int[] pos = new int[2];
        Archive.tileToWorld((short) (Archive.spawnCell % Archive.mapCols * Archive.TILE + Archive.TILE / 2),
                (short) (Archive.spawnCell / Archive.mapCols * Archive.TILE + Archive.TILE / 2), pos);
        unit.setPosition(pos[0], pos[1]);
    }

    // Demo-mode hints (texts 150-163, checkHelpTrigger): queued as a message, shown in mode 15.
    private static void showHelp(int textId) {
        Unit.showMessage(textId);
    }

    // Boot (state 4, step 4): the interface sheets that every screen draws with, from pack /2:
    // e3 textFont, e4-e6 uiSprites[2], [3] and [9] (other uiSprites slots n hold /14 entry n and load
    // where they are used), e7 hudSprite, and the players hudSprites on the sheet of e8 (22 to 26
    // are made again where they are used).
    private static void loadInterface() {
        Sprite[] sheets = new Sprite[9];
        GloftPSID.openPack("/2");
        for (int entry = 3; entry <= 8; entry++) {
            loadSprite(entry, sheets, entry, true, true, -1, false, true);
        }
        GloftPSID.closePack();
        textFont = sheets[3];
        uiSprites = new Sprite[13];
        uiSprites[2] = sheets[4];
        uiSprites[3] = sheets[5];
        uiSprites[9] = sheets[6];
        hudSprite = sheets[7];
        hudSprites = new AnimNode[27];
        for (int i = 0; i < hudSprites.length; i++) {
            hudSprites[i] = new AnimNode(sheets[8], 0, 0, null);
        }
    }
}
