import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] animData;
    static byte[] buffer;
    static byte[] scratch = new byte[43];
    static int[] counters3;
    static long loadTime;
    static int frameCounter = 0;
    /**
     * drawButton reads these as states 0, 1 or 2 per button index and turns 2 back into 1 after
     * drawing it once.
     */
    static int[] flags = {1, 0, 0};
    static int[] levelSpeeds;
    /**
     * initSequence copies this table into levelSpeeds; the table itself is only read.
     */
    static final int[] initialStates = {-1, -1, -1, -1, 61, 71, 14, 72, 73, 52, 74, 75, 76, 52, 77, 78};
    static final int[] palette = {1334763, 6723787, 14018811, 13209, 16777215, 1, 16582, 7788692, 10289020, 5222504,
            16766630, 1, 52184, 14437690, 16761502, 12919855, 15903294, 1, 0, 11288694, 5439554, 9644031, 3934798, 0, 0,
            21110, 39844, 7058, 26322, 0};
    /**
     * advanceSequence uses these values as row indexes into gameData, so every one must be a valid
     * row.
     */
    static final int[] keyMap = {7, 16, 20, 19, 27, 4, 24, 22, 5, 6, 15, 13, 17, 25, 26, 18, 12, 14};
    byte[][] gameData;
    static Sprite currentBox;
    static int screenState;
    static int menuIndex2;
    static int[] codeMap;
    static byte[] codeBytes;
    static boolean paused = false;
    static long lastTickTime = 0L;
    static int cursorX;
    static int cursorY2;
    static boolean clipEnabled;
    static boolean active;
    static int lastKey2 = -1;
    static int[] itemCosts = new int[128];
    static int[] flagTable = new int[128];
    static byte[] charWidths = new byte[256];
    static AnimNode[] sprites;
    static Sprite[] boxes;
    static Sprite[][] spriteGrid;
    static byte[][] frameA;
    static byte[][] frameB;
    static Unit[] levels;
    static AnimNode[] effectPool;
    static Sprite[] fontSet;
    static AnimNode[] hudSprites;
    static Sprite background;
    static int[] counters = new int[8];
    static boolean loaded;
    static int menuIndex;
    static int currentMenu;
    static int cursorMode;
    static int lastMusicId = -1;
    static int lastSubState = -1;
    static int offsetX;
    static int errorCode;
    static int pendingState;
    static int[] lastIndices = {-1, -1, -1};
    static int pendingIndex = -1;
    static int currentItem = -1;
    static int cursor2 = 0;
    static int elapsedFrames = 0;
    static boolean redrawAll = true;
    static int colorIndex;
    static int effectMode;
    static Sprite textFont;
    static boolean isLoading = false;
    static boolean retryFlag = false;
    static boolean advanceFlag = false;
    static Image backImage;
    static int[] menuIds = new int[16];
    static int[] itemCounts = new int[16];
    static String[] itemNames = new String[16];
    static int[] menuParams = new int[7];
    static int[] bonusTable = null;
    static boolean exitFlag;
    static boolean isGameOver;
    static boolean isWon;
    static int[] highScores = new int[2];
    static String playerName;
    static String lastName;
    static int activeSlot = 0;
    static short inputCode = -1;
    static int actionResult;
    static int difficulty = 2;
    static boolean firstMode;
    static boolean menuChanged;
    static boolean vibrateOn;
    static boolean pauseFlag;
    static int lastLevel = -1;
    static boolean sessionActive = false;
    static boolean hidden = false;
    static int fadeStep = 0;
    static int fadeTarget = 0;
    static boolean hasSavedSel = false;
    static int lastSelValue = 0;
    static AnimNode activeSound = null;
    static String message = "";
    static int messageTimer = 0;
    static int coins = 0;
    static int health = 0;
    static boolean demoMode = false;
    static boolean clearScreen = false;
    static int ammo;
    static Sprite[] bannerItems = {null};
    static int alpha;
    static int lastMenuIndex;
    static int lastAlpha;
    static int colIndex;
    static int levelCount;
    static int mapX;
    static int menuKind;
    static int choiceIndex;
    static int boardFlag;
    static int clipLeft;
    static int boardRow;
    static int bonusPoints;
    static int bonusD;
    static Image overlayImage = null;
    static final int[] healthColors = {4231117, 4760022, 5289184, 6080494, 6080494, 6937597, 6937597, 6937597};
    static String[] languageLabels = {"LANGUAGE", "IDIOMA", "L\262NGUA", "LANGUE"};
    static String[] languageNames = {"ENGLISH", "ESPA\263OL", "PORTUGU\264S-BR", "FRAN\265AIS"};
    static final byte[] singleByte = new byte[1];
    static byte[] dataBuffer = null;
    static byte[] altSaveBuffer = null;
    static int tableSize;
    static int frameIndex;
    static boolean saveDirty = false;
    static int cycleA;
    static int cycleB;
    static int cycleC;
    static int cellStride;
    private Sprite menuSprite;
    private int cellWidth;
    private int cellHeight;
    static final byte[] keyDeltas = {1, 1, 2, 3, 3, 2};
    static int clipBottom;
    static int entryCount;
    static int bonusPending;
    static int currentId;
    static byte[] channelVolumes = new byte[6];
    static short[] channelPitch = new short[6];
    static int[] channelPos = new int[6];
    static int[] channelTable;
    static final int[] rowY = {46, 70, 120, 142, 189, 211};
    static final byte[] bodyIndexMap = {1, 4, 8, 0, 2, 3, 5, 6, 7};
    static final short[] tileData = {3, 181, 169, 10, 51, 26, 23, 181, 26, 27, 96, 26, 39, 96, 51, 43, 26, 51, 51, 167, 3, 58,
            111, 96, 65, 96, 23, 76, 26, 26, 82, 89, 111, 89, 51, 169, 96, 26, 111, 111, 96, 82, 113, 169, 167, 127,
            169, 23, 131, 26, 111, 139, 96, 26, 146, 51, 167, 153, 26, 51, 167, 51, 26, 169, 3, 167, 181, 96, 26};
    static final short[][] textIds;
    static int scrollOffset;
    static int scrollTarget;
    static short[] entryIds;
    static int selectedEntry;
    static byte[] keyCounters;
    static boolean entryLocked;
    static int entryTimer;
    static int lastEntry;
    static Unit currentLevel;
    static int levelIndex;
    static short[] levelTiles;
    static byte[] entityWords;
    static int[] itemPositions;
    static byte[] projectileData;
    static byte[] effectData;
    static int[] spawnTimes;
    static int[] hitCounts;
    static int[] ammoTable;
    static AnimNode[] gameSounds;
    static Unit[] actorTracks;
    static int activeCount;
    static int activeStart;
    static int enemyCount;
    static int enemyTotal;
    static int[] enemyData;
    static int[] frameA2;
    static int[] frameB2;
    static int[] levelScores;
    static int eventIndex;
    static int nextEventIndex;
    static int cursorY;
    static int dirtyFlags;
    static int alignedX;
    static int alignedY;
    static boolean scoreShown;
    static int dialogArg;
    static boolean pendingHit;
    static int elapsedTime;
    static String rankLabel;
    static int bestLevel;
    static int bestScore;
    static int bestTime;
    static String statusText;
    static String[] labels;
    static int[] tabValues;
    static int changeCount;
    static int highBase;
    static boolean hasBonusA;
    static boolean playAgain;
    static short[] chartData;
    static int rankFrom;
    static int cursor3;
    static int livesLeft;
    static int rankStep;
    static long lastHitTime;
    static boolean firstRun;
    static final byte[] angleSteps;
    static String pendingText;
    static int multiplier;
    static long startTime;
    static short[] slotIds;
    static boolean bestSaved;
    static Image titleImage;
    static Image logoImage;
    static int currentScore;
    static int scrollY;
    static int maxScore;
    static int holdKeyCode;
    static int lastNoteIndex;
    static int noteCount;
    static final int[] bitMasks;
    static boolean forceMenu;
    static short[][] frameTable;
    static short[][] rankTable;
    static byte animStep;
    static short animFrame;
    static int animDelay;
    static int animLoops;
    static int animTarget;
    static int animLast;
    static int animPrev;
    static int animNext;
    static int animBase;
    static String[] menuLabels;
    static int[] menuValues;
    static int optionIndex;
    static boolean bestPending;
    static final int[] levelTimes;
    static final byte[] levelSteps;
    static int[] laneStates;
    static int activeLane;
    static int laneOffset;
    static int laneCount;
    static boolean bonusTaken;
    static int bestRank;
    static Sprite[] scoreSprites;
    static AnimNode[] hudSprites2;
    static int hudIndex;
    static boolean[] laneHeld;
    static boolean optionVibrate;
    static boolean optionHints;
    static int selectedLane;
    static int targetLane;
    static boolean optionSubtitles;
    static int helpPage;
    static boolean optionHelp;
    static boolean newHighScore;
    static boolean hardMode;
    static boolean firstMode2;
    static boolean soundOn;
    static boolean musicOn;
    static boolean confirmFlag;
    static boolean redrawPending;
    static int comboCount;
    static int comboStep;
    static int bonusCount;
    static int scoreDelta;
    static int scoreTarget;
    static int scoreTimer;
    static int[] rankCounts;
    static int rankIndex;
    static int rankTimer;
    static int[] bestScores;
    static final int[] rankThresholds;
    static int[] resultCounts;
    static short[] resultIds;
    static String resultText;
    static final int[] rankColors;
    boolean repaintNeeded = false;
    static boolean bgmOn;
    static boolean sndOn;
    public static String languageCode;
    public static String countryCode;
    public static boolean languageSet;
    static String[] languageCodes;
    /**
     * Drawing surface
     */
    static Graphics graphics;
    private long frameStart;
    static byte[] keyStates;
    static byte[] lastKeyStates;
    static boolean loadFailed;
    static boolean resumePending;
    static long pauseTime;
    private boolean running = false;
    static long frameCount;
    static long frameDelta;
    private static long lastFrameTime;
    static long frameTime;
    static String resourcePath;
    static int lastLetter;
    static int commandCount;
    public static int lastKey;
    static boolean actionPressed;
    static boolean exitRequested;
    static int[] cursorPath;
    static int cachedMapVariant;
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
        selectedEntry = -1;
        entryLocked = false;
        lastEntry = -1;
        currentLevel = null;
        nextEventIndex = -1;
        cursorY = -1;
        dirtyFlags = 127;
        alignedX = 0;
        alignedY = -1;
        scoreShown = false;
        pendingHit = false;
        elapsedTime = 0;
        rankLabel = null;
        bestScore = 0;
        labels = new String[8];
        tabValues = new int[8];
        changeCount = 0;
        highBase = 0;
        hasBonusA = false;
        chartData = new short[25];
        rankStep = 0;
        lastHitTime = 0L;
        firstRun = true;
        angleSteps = new byte[]{3, -5, 3, 10, 11, 10, -15, 10};
        pendingText = null;
        slotIds = new short[]{-1, -1, -1, -1, -1, -1, -1, 0, 0};
        bestSaved = false;
        titleImage = null;
        logoImage = null;
        currentScore = 0;
        scrollY = -112;
        lastNoteIndex = -1;
        // Each entry is one less than a power of two, a low-bit mask; for example, 255 keeps 8
        // bits and 262143 keeps 18.
        bitMasks = new int[]{255, 63, 255, 127, 16383, 1023, 3, 262143, 3, 4095, 7, 1023, 255, 31, 1023, 3, 32767, 16383,
                4095, 32767, 15};
        forceMenu = false;
        animStep = 0;
        animFrame = -1;
        animDelay = -1;
        animLoops = -1;
        animTarget = -1;
        animLast = -1;
        animPrev = -1;
        animNext = -1;
        animBase = 0;
        menuLabels = new String[4];
        menuValues = new int[16];
        optionIndex = 0;
        bestPending = false;
        levelTimes = new int[]{50, 160, 336, 500};
        levelSteps = new byte[]{9, 6, 4, 3, -8};
        scoreSprites = new Sprite[2];
        hudSprites2 = new AnimNode[9];
        laneHeld = new boolean[]{false, false, false};
        selectedLane = -1;
        targetLane = -1;
        optionHelp = false;
        hardMode = false;
        firstMode2 = false;
        comboStep = 2;
        rankIndex = -2;
        bestScores = new int[61];
        rankThresholds = new int[]{440, 1000, 1720, 2000};
        resultText = "";
        rankColors = new int[]{27, 106, 93, 103, 104};
        bgmOn = true;
        sndOn = true;
        languageCode = null;
        countryCode = null;
        languageSet = false;
        // The order matches languageLabels and languageNames, so one index selects the code, label
        // and name together.
        languageCodes = new String[]{"EN", "SP", "BR", "FR"};
        graphics = null;
        loadFailed = false;
        resumePending = false;
        frameCount = 0L;
        frameDelta = 0L;
        lastFrameTime = 0L;
        frameTime = 0L;
        resourcePath = "/3";
        lastLetter = -1;
        commandCount = 0;
        lastKey = -1;
        cursorPath = new int[21];
        hoveredNode = -1;
    }

    private static void drawSplash()
    {
        graphics.setColor(palette[counters3[6]]);
        graphics.fillRect(0, 0, 320, 240);
        // The resource stream must be open while readEntry runs, and it is closed only once the
        // image is built.
        GloftPSID.openResource("/23");
        byte[] logoData = GloftPSID.readEntry(16);
        Image logo = Image.createImage(logoData, 0, logoData.length);
        GloftPSID.closeStream();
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
        drawSprite(background, frame, x, y);
        // counters3[6] picks a palette offset; with the added 5 it must stay below 30, the palette
        // length.
        textFont.drawString(graphics, new StringBuffer().append("^").append(title).toString(), x + 40 + 3, y + 5, Graphics.TOP | Graphics.LEFT, palette[counters3[6] + 5]);
        // The rows are right-aligned on x+81 and spaced 16 pixels apart.
        textFont.drawString(graphics, row1, x + 81, y + 24, Graphics.TOP | Graphics.RIGHT, palette[counters3[6] + 5]);
        textFont.drawString(graphics, row2, x + 81, y + 40, Graphics.TOP | Graphics.RIGHT, palette[counters3[6] + 5]);
        textFont.drawString(graphics, row3, x + 81, y + 56, Graphics.TOP | Graphics.RIGHT, palette[counters3[6] + 5]);
    }
    private void initSequence()
    {
        // levelSpeeds is built on the first call only, as a copy, so advancing never changes the
        // final initialStates table.
        if (levelSpeeds == null)
        {
            levelSpeeds = new int[initialStates.length];
            System.arraycopy(initialStates, 0, levelSpeeds, 0, initialStates.length);
            paused = false;
        }
        if (!paused)
        {
            // Advances run limit-2 times with limit capped at 6, so counters3[0] of 5 gives 3
            // advances, 6 or more gives 4, and 2 or less gives none.
            int limit = counters3[0];
            if (limit > 6)
            {
                limit = 6;
            }
            for (int step = 2; step < limit; step++)
            {
                advanceSequence();
            }
        }
        // Setting paused makes later calls skip the advances until paused is cleared again.
        paused = true;
    }
    private void advanceSequence()
    {
        // Entries 2..7 move down to 0..5 and entries 12..15 to 8..11; only slots 6, 7 and 12..15
        // are then refilled, so the array needs all 16 slots that initialStates gives it.
        System.arraycopy(levelSpeeds, 2, levelSpeeds, 0, 6);
        System.arraycopy(levelSpeeds, 12, levelSpeeds, 8, 4);
        if (levels[0].attributes[26] > 0 && GloftPSID.randomRange(0, 2) == 0)
        {
            byte code;
            int index;
            // pick an entry whose code differs from the first, third and fifth entries
            do
            {
                // gameData must hold at least one keyMap entry whose first byte differs from the
                // three compared codes; otherwise this loop never ends.
                index = GloftPSID.randomRange(0, keyMap.length);
            } while ((code = gameData[keyMap[index]][0]) == gameData[keyMap[0]][0]
                || code == gameData[keyMap[2]][0] || code == gameData[keyMap[4]][0]);
            levelSpeeds[6] = gameData[keyMap[index]][0];
            // Slot 7 and slots 12..15 follow from the chosen index; for example, index 3 gives 88
            // in slot 7, and 114, 52, 115, 116 in slots 12..15.
            levelSpeeds[7] = 85 + index;
            int base = 105 + index * 3;
            levelSpeeds[12] = base;
            levelSpeeds[13] = 52;
            levelSpeeds[14] = base + 1;
            levelSpeeds[15] = base + 2;
        }
        else
        {
            // Each slot gets its own base plus a random offset, so every slot stays in a range of
            // its own.
            levelSpeeds[6] = 31 + GloftPSID.randomRange(0, 3);
            levelSpeeds[7] = GloftPSID.randomRange(0, 28);
            levelSpeeds[12] = 28 + GloftPSID.randomRange(0, 7);
            levelSpeeds[13] = 35 + GloftPSID.randomRange(0, 2);
            levelSpeeds[14] = 37 + GloftPSID.randomRange(0, 6);
            levelSpeeds[15] = 43 + GloftPSID.randomRange(0, 10);
        }
    }
    private static void drawButton(final int x, final int y, final String label, final int index)
    {
        int state;
        // State 2 draws the darker fill for one call only and then drops back to 1; state 0 draws
        // no marker lines.
        if ((state = flags[index]) == 2)
        {
            graphics.setColor(0x8f0000);
            flags[index] = 1;
        }
        else
        {
            graphics.setColor(0xff0000);
        }
        graphics.fillRect(x, y, 74, 10);
        textFont.measureString(label);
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
    private static void drawSelector(final int x, final int y, final int frame)
    {
        drawSprite(background, frame, x, y + 2);
    }
    private static void drawCounter(final int x, final int y, final int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y + 1, 146, 12);
        textFont.drawString(graphics, new StringBuffer().append("").append(counters3[1]).append(GloftPSID.decodeString(66)).toString(), x, y + 1, Graphics.TOP | Graphics.LEFT, palette[counters3[6] + 5]);
    }
    private static void onTick()
    {
        if (sessionActive)
        {
            checkTimeout();
        }
        else
        {
            // A new session starts only when key 12 is down and the count is back at 0, so it
            // cannot restart while the count is still winding down.
            if (keyStates[12] == 1 && lastLevel == 0)
            {
                startSession();
            }
        }
    }
    static void countdown()
    {
        if (lastLevel > 0 && !sessionActive)
        {
            lastLevel--;
            // 0x78 sets bits 3 to 6 of dirtyFlags, the same bits the timeout step sets.
            dirtyFlags |= 0x78;
            if (lastLevel == 0)
            {
                queueMessage(GloftPSID.decodeString(490), 120, 0, false);
                hudSprites[21].setSequence(35);
                // Returning here keeps the HUD sequence from being set a second time on the same
                // call.
                return;
            }
        }
        // At 0 with no session the HUD sequence is set again on every call.
        if (lastLevel == 0)
        {
            hudSprites[21].setSequence(35);
        }
    }
    private static void startSession()
    {
        // The count rises here from 0 to 1; checkTimeout then adds one every 3 seconds, so about
        // 30 seconds pass before it reaches 11 and the session ends.
        lastLevel++;
        lastTickTime = System.currentTimeMillis();
        GloftPSID.playOnce(11);
        hudSprites[21].setSequence(36);
        Unit.updateAll(true, 76);
        sprites[0].setSequence(117);
        // The rest runs only on the first start; a call during an active session just bumps the
        // count and restarts the HUD animation.
        if (!sessionActive)
        {
            Unit level = levels[0];
            if (Archive.valueBuffer == null)
            {
                // The buffer is made once, twice the attribute count, and is reused by later
                // sessions.
                Archive.valueBuffer = new int[level.attributes.length << 1];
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
            colorIndex = -1;
            cursorMode = 7;
            sessionActive = true;
        }
    }
    /**
     * Doubles the value while a session is active.
     */
    static final int scaleCoord(final int value)
    {
        if (sessionActive)
        {
            return value << 1;
        }
        return value;
    }
    private static void checkTimeout()
    {
        Unit.updateAll(true, 76);
        if (System.currentTimeMillis() - lastTickTime > 3000L)
        {
            // The timer restarts from the time of this check, so a late check pushes every later
            // step back rather than catching up.
            lastTickTime = System.currentTimeMillis();
            lastLevel++;
            dirtyFlags |= 0x78;
            // The session ends once the count reaches 11; countdown then brings it back to 0 one
            // step at a time.
            if (lastLevel >= 11)
            {
                sessionActive = false;
                GloftPSID.playOnce(11);
                sprites[0].setSequence(117);
                hudSprites[21].setSequence(34);
            }
        }
    }
    static void loadSprite(final int resId, final Sprite[] target, final int index, final boolean applyClip, final boolean finishFlag, final int length, final boolean fullLoad, final boolean flag)
    {
        // The caller must have opened the resource stream that holds resId, as drawProgressBar
        // does.
        byte[] data = GloftPSID.readEntry(resId);
        target[index] = new Sprite();
        target[index].load(data, 0, length, fullLoad);
        if (applyClip)
        {
            target[index].prepare(0, 0, -1, -1, 0);
        }
        // The cache is built only for prepared sprites, so finishFlag alone has no effect.
        if (applyClip && finishFlag)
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
        if (fontSet[index] != null)
        {
            fontSet[index].release();
            // The slot is cleared before System.gc() so the released sprite is no longer
            // referenced when collection runs.
            fontSet[index] = null;
            System.gc();
        }
    }
    /**
     * Draws a wipe transition effect. Returns true when animation is complete.
     * direction 0 = left, 1 = right
     */
    private static boolean drawWipe(int progress, final int direction)
    {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        if (progress > 500)
        {
            progress = 500;
        }
        // Clamped progress 0..500 maps to scaled 0..256, so the width is 320*scaled>>8; for
        // example, progress 250 gives scaled 128 and a 160-pixel-wide fill.
        int scaled = (progress << 8) / 500;
        graphics.fillRect(0, 0, 320 * scaled >> 8, 240);
        if (direction == 0)
        {
            graphics.fillRect(0, 0, 320 * scaled >> 8, 240);
        }
        else if (direction == 1)
        {
            // offset is the part of the 320-pixel width not yet covered; at progress 250 it is
            // 160, so the rectangle runs from x 160 to the right edge.
            int offset = 320 - (320 * scaled >> 8);
            graphics.fillRect(320 - offset, 0, offset, 240);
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
     * @param highlighted true  -> bar ends at x, first banner frame;
     *                    false -> bar starts 40px left of x, second banner frame
     */
    private static void drawProgressBar(Graphics graphics, int x, int y, boolean highlighted)
    {
        // The banner pack is loaded once and kept in bannerItems for later calls.
        if (bannerItems[0] == null)
        {
            GloftPSID.openResource("/1");
            loadSprite(0, bannerItems, 0, true, true, -1, false, true);
            GloftPSID.closeStream();
        }
        if (highlighted)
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
        bannerItems[0].paintFrame(graphics, highlighted ? 0 : 1, x, y, 0, 0, 0);
    }
}
