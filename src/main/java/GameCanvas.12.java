import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Single screen of the game. Static fields hold the shared game state, and each call to
 * updateFrame advances the current screen by one frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static byte[][] worldTables;
    static byte[] worldBytes;
    static byte[] optionBytes = new byte[43];
    static int[] playerStats;
    static long sessionStart;
    static int statsTab = 0;
    static int[] statsTabStates = {1, 0, 0};
    static int[] statsInfo;
    /**
     * Five color themes of six entries each. playerStats[6] holds the start of the current theme,
     * and the stats screen reads entries +1 to +5 from it.
     */
    static final int[] statsColors = {1334763, 6723787, 14018811, 13209, 16777215, 1, 16582, 7788692, 10289020, 5222504,
            16766630, 1, 52184, 14437690, 16761502, 12919855, 15903294, 1, 0, 11288694, 5439554, 9644031, 3934798, 0, 0,
            21110, 39844, 7058, 26322, 0};
    static final int[] keyOrder = {7, 16, 20, 19, 27, 4, 24, 22, 5, 6, 15, 13, 17, 25, 26, 18, 12, 14};
    byte[][] portraitData;
    static SpriteSheet savedHudSprite;
    static int savedPackFirstId;
    static int savedPackSize;
    static int[] savedPackOffsets;
    static byte[] savedPackBuffer;
    static boolean paused = false;
    static long pauseTime = 0L;
    /**
     * Top-level screen: 0 language, 3 sound question, 4 boot loading, 5 title, 6 main menu, 7 game
     * loading, 8 play, 15 region map, 16 pause book, 18 and 19 story, 20 options, 21 help, 22 info
     * pages, 23 extra menu.
     */
    static int state;
    /**
     * Step within the state. Its meaning changes per state, and several states use negative values
     * to request a rebuild.
     */
    static int subState;
    static boolean fullRedraw;
    static boolean shown;
    static int pressedKey = -1;
    /**
     * Scratch values shared between screens. The region map uses 0 as its fade step and 1 as a
     * done flag, and the action menu reads 4 to 7.
     */
    static int[] tempValues = new int[128];
    static int[] extraValues = new int[128];
    static byte[] keyTable = new byte[256];
    static AnimPlayer[] entityAnims;
    static SpriteSheet[] mapSprites;
    static SpriteSheet[][] spriteGroups;
    static byte[][] tileLayers;
    static byte[][] tileCounts;
    static Npc[] npcs;
    static AnimPlayer[] extraAnims;
    static SpriteSheet[] uiSprites;
    static AnimPlayer[] uiAnims;
    static SpriteSheet hudSprite;
    static boolean specialMessage;
    static int rewardAmount;
    /**
     * Screen inside states 8 and 16.
     */
    static int mode;
    /**
     * Queued mode, with -1 meaning none. It is applied at the end of a play frame.
     */
    static int nextMode;
    static int prevMode = -1;
    static int lastMenu = -1;
    static int selection;
    static int selectionCount;
    static int menuDepth;
    /**
     * Choice at each level of the action menu tree, up to three levels.
     */
    static int[] menuPath = {-1, -1, -1};
    static int focusIndex = 0;
    static int currentLocation = 0;
    static boolean showIntro = true;
    static int frameCounter;
    static int transitionTime;
    static SpriteSheet font;
    static boolean pendingTrade = false;
    static boolean queuedTrade = false;
    static Image backgroundImage;
    static int[] menuItems = new int[16];
    static int[] menuIcons = new int[16];
    static String[] menuLabels = new String[16];
    /**
     * menuState[0] is the cursor, and menuState[1] - 1 is treated as the last entry. Entries 2, 3
     * and 5 are set with each menu, and 6 holds an entry's icon.
     */
    static int[] menuState = new int[7];
    static int[] itemList = null;
    static boolean returnToMenu;
    static boolean reloading;
    static boolean selectionChanged;
    static String playerName;
    static String profileName;
    static int genderIndex = 0;
    static short homeLocation = -1;
    static int linkVisited;
    static int reminderStage = 2;
    static boolean reminderPending;
    static boolean optionsChanged;
    static boolean loadComplete;
    static boolean bufferReady;
    static int redrawFrames = 0;
    static int savedMenuIndex = 0;
    static boolean keepMenuState = false;
    static int mainMenuIndex = 0;
    static AnimPlayer splashAnim = null;
    static String loadingTip = "";
    /**
     * One-based, staying 0 until a language is picked.
     */
    static int languageIndex = 0;
    static boolean languageChosen = false;
    static boolean skipRedraw = false;
    static int menuOffset;
    static SpriteSheet[] splashSprites = {null};
    static int cursorX;
    static int cursorY;
    static int dragX;
    static int dragY;
    static int dragState;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    static int scrollLimit;
    static String[] languageNames = {"ENGLISH", "ESPA\u00b3OL", "PORTUGU\u00b4S-BR", "FRAN\u00b5AIS"};
    static final byte[] oneByte = new byte[1];
    static byte[] saveBuffer = null;
    static byte[] progressData = null;
    static int selectedOption;
    static int dialogType;
    static boolean linkPrompt = false;
    static int pendingCommand;
    static boolean inChallenge;
    /**
     * 0x7f sets all low seven bits at once.
     */
    static int dirtyFlags;
    static int statTotal;
    static boolean cutsceneActive;
    static int menuTimer;
    static boolean alertShown;
    static int actionCooldown;
    static long hintUntil;
    static boolean hintsOff;
    /**
     * Indices used here: 0 target NPC, 1 target place, 2 destination, 3 location, 4 menu choice.
     */
    static short[] questState;
    static boolean hudDirty;
    static Image mapCache;
    static Image overlayCache;
    static int chapter;
    static boolean featureUnlocked;
    static int miniGameLevel;
    static int miniGameId;
    static boolean miniGameFlag;
    static boolean featureOffered;
    boolean hasSave = false;
    static boolean defaultNo;
    static boolean languageReset;
    public static String moreGamesUrl;
    static Graphics gfx;
    static byte[] keys;
    static long frameDelta;
    static long currentTime;
    static String textPackPath;
    static boolean firePressed;
    /**
     * Book list state: 0 top or last drawn row, 1 entry under the cursor, 2 cursor, 3 chosen place
     * id, 4 previous cursor entry, 5 first visible row.
     */
    static int[] listState;
    static int cameraTarget;

    /**
     * Advances and paints one frame. Each state runs its steps one per frame and changes state,
     * mode or subState for the next frame instead of looping.
     */
    private void updateFrame() {
        // redrawFrames counts down and never drops below 0.
        redrawFrames--;
        if (redrawFrames < 0) {
            redrawFrames = 0;
        }
        gfx.translate(0, 0);
        switch (state) {
            case 0:
                splashSprites[0] = null;
                if (keepMenuState) {
                    keepMenuState = false;
                }
                if (!languageChosen) {
                    clearScreen();
                }
                try {
                    gfx.drawImage(backgroundImage, 160, 120, 3);
                } catch (Exception e) {}
                dialogType = 0;
                if (languageReset) {
                    selectedOption = 0;
                    syncOptions(false, false, false, false);
                    languageReset = false;
                }
                // A language already stored is reused without asking, unless the options screen
                // asked to choose again. Clearing dialogText takes the branch below on this same
                // frame.
                if (languageIndex > 0 && !languageChosen) {
                    selectedOption = languageIndex - 1;
                    Npc.dialogText = null;
                } else {
                    frameCounter++;
                    paintLanguageSelect(gfx);
                }
                // A null dialogText ends the selection. Options 0 to 3 pick their text pack, and
                // any other value picks the first.
                if (Npc.dialogText == null) {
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
                    prepareLanguage(-1);
                    // Stored one-based so that 0 can mean no language chosen.
                    languageIndex = selectedOption + 1;
                    accessSaveGame(true, false, false);
                    subState = 0;
                    GloftPSID.loadSoundBank("/3", 2);
                    // A change made from the options screen returns there; on first start the
                    // sound question follows.
                    if (languageChosen) {
                        state = 20;
                    } else {
                        state = 3;
                        Npc.dialogText = GloftPSID.getString(0);
                        menuTimer = 35;
                        subState = 0;
                    }
                    fullRedraw = true;
                    GloftPSID.openPack("/0");
                    // Background images are stored per language in pack /0 at index languageIndex
                    // - 1.
                    byte[] imageData = GloftPSID.readPackData(languageIndex - 1);
                    backgroundImage = Image.createImage(imageData, 0, imageData.length);
                    GloftPSID.closePack();
                    if (languageChosen) {
                        gfx.drawImage(backgroundImage, 0, 0, 20);
                        return;
                    }
                }
                break;
            case 3:
                splashSprites[0] = null;
                if (keepMenuState) {
                    keepMenuState = false;
                }
                clearScreen();
                try {
                    gfx.drawImage(backgroundImage, 160, 120, 3);
                } catch (Exception e) {}
                dialogType = 1;
                if (defaultNo) {
                    selectedOption = 1;
                    defaultNo = false;
                }
                frameCounter++;
                paintConfirmDialog(gfx, 31, 15, 2);
                if (Npc.dialogText == null) {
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
                                npcs = null;
                                mapSprites = null;
                                entityAnims = null;
                                spriteGroups = null;
                                uiSprites = null;
                                hudSprite = null;
                                extraAnims = null;
                                Npc.cachedLines = null;
                                Npc.cachedNames = null;
                                Npc.cachedTexts = null;
                                Npc.maxVisible = 10;
                                mapSprites = new SpriteSheet[2];
                                entityAnims = new AnimPlayer[2];
                                clearScreen();
                                GloftPSID.openPack("/0");
                                // On a reload the splash is skipped and a waiting text is shown
                                // instead.
                                if (reloading) {
                                    font.drawString(gfx, GloftPSID.getString(529), 160, 113, 17, 0);
                                    subState++;
                                } else {
                                    loadSprite(4, splashSprites, 0, true, true, -1, false, true);
                                    // A splash kept from a previous pass is reused and restarted
                                    // at anim 0 rather than creating a new player.
                                    if (splashAnim != null && keepMenuState) {
                                        entityAnims[0] = splashAnim;
                                        entityAnims[0].anim = -1;
                                        entityAnims[0].setAnim(0);
                                        splashAnim = null;
                                    } else {
                                        entityAnims[0] = new AnimPlayer(splashSprites[0], 160, 120, null);
                                        entityAnims[0].anim = -1;
                                        entityAnims[0].setAnim(0);
                                    }
                                }
                                font = null;
                                break;
                            }
                        case 1:
                            if (!entityAnims[0].isDone()) {
                                gfx.setColor(16777215);
                                gfx.fillRect(0, 0, 320, 240);
                                entityAnims[0].paint(gfx);
                                entityAnims[0].update();
                                // Stepping subState back cancels the increment at the end, holding
                                // this step until the splash animation finishes.
                                subState--;
                                splashAnim = entityAnims[0];
                            }
                            break;
                        case 2:
                            {
                                entityAnims = null;
                                World.musicId = -1;
                                frameCounter = 0;
                                syncOptions(false, false, false, false);
                                // languageIndex is one more than the chosen language, with 0
                                // meaning none chosen yet, so that case falls back to image 0.
                                byte[] imageData = GloftPSID.readPackData(languageIndex > 0 ? languageIndex - 1 : 0);
                                backgroundImage = Image.createImage(imageData, 0, imageData.length);
                                GloftPSID.bootValue = GloftPSID.readValue(5, 256);
                                break;
                            }
                        case 3:
                            World.loadMap(true);
                            break;
                        case 4:
                            {
                                World.prepareMap();
                                GloftPSID.loadSoundBank("/3", 2);
                                GloftPSID.closePack();
                                GloftPSID.openPack("/30");
                                Npc.unlocked = GloftPSID.readBytes(0);
                                worldTables = GloftPSID.readTable(1);
                                worldBytes = GloftPSID.readBytes(2);
                                Npc.routeData = GloftPSID.readBytes(3);
                                Npc.routeCosts = GloftPSID.readBytes(4);
                                GloftPSID.closePack();
                                Npc.outfitFlags = new byte[2];
                                break;
                            }
                        case 5:
                            {
                                GloftPSID.initSounds();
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
                                finishLoading();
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
                gfx.setClip(0, 0, 320, 240);
                paintSoftkeyLabel(backgroundImage, 1, 153, 210, 170, 207);
                font.paintFrame(gfx, 75, 126, 231, 0, 0, 0);
                font.drawText(gfx, "\ufffd 2010 GAME STUDIO", 166, 232, 17, 0);
                // The title waits for confirm, except that a reload passes straight through.
                if (!firePressed && !reloading) {
                    break;
                }
                subState = -1;
                state = 6;
                reloading = false;
                return;
            case 6:
                font.paintFrame(gfx, 75, 126, 231, 0, 0, 0);
                font.drawText(gfx, "\ufffd 2010 GAME STUDIO", 166, 232, 17, 0);
                frameCounter++;
                // A full redraw goes back to subState -1 so the background and menu are rebuilt on
                // this frame.
                if (fullRedraw) {
                    subState = -1;
                }
                if (Npc.dialogText != null) {
                    if (subState == -1) {
                        gfx.setClip(0, 0, 320, 240);
                        gfx.drawImage(backgroundImage, 160, 120, 3);
                        subState = 0;
                    }
                    paintConfirmDialog(gfx, 31, 15, 2);
                    // Mode 89 is the overwrite question raised by New Game when a save exists. Yes
                    // erases the stored game and starts over; no rebuilds the menu.
                    if (mode == 89) {
                        if (firePressed) {
                            if (selectedOption == 0) {
                                resetGameData();
                                try {
                                    RecordStore.deleteRecordStore("Pop_Superstar0");
                                } catch (Exception e) {}
                                hasSave = false;
                                startNewGame();
                            } else {
                                subState = -1;
                            }
                            Npc.dialogText = null;
                        }
                        return;
                    }
                    // Back dismisses only the link question (string 12), and only while a link
                    // exists.
                    if (keys[13] < 0 && Npc.dialogText.equals(GloftPSID.getString(12)) && hasMoreGamesLink()) {
                        Npc.dialogText = null;
                        subState = -1;
                    }
                    // On the link question, yes opens the link and no quits. On other questions,
                    // the first answer quits and the second returns to the menu.
                    if (firePressed && Npc.dialogText.equals(GloftPSID.getString(12)) && hasMoreGamesLink()) {
                        if (selectedOption != 0) {
                            GloftPSID.instance.destroyApp(true);
                            return;
                        }
                        if (hasMoreGamesLink()) {
                            GloftPSID.stopAll();
                            try {
                                ((MIDlet) GloftPSID.instance).platformRequest(moreGamesUrl);
                                return;
                            } catch (Exception e) {
                                return;
                            }
                        }
                    } else if (firePressed) {
                        if (selectedOption == 1) {
                            Npc.dialogText = null;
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
                    gfx.setClip(0, 0, 320, 240);
                    gfx.drawImage(backgroundImage, 160, 120, 3);
                    // The first call only checks for a save; the data is read only when one
                    // exists.
                    hasSave = accessSaveGame(false, true, true);
                    if (hasSave) {
                        accessSaveGame(false, false, true);
                    }
                    // The entry count starts from the full list of eight. It drops by one for each
                    // hidden entry: Continue without a save, the link entry without a link, and
                    // the feature entry when neither flag is set.
                    subState = 8;
                    if (!hasSave) {
                        subState--;
                    }
                    if (!hasMoreGamesLink()) {
                        subState--;
                    }
                    if (!featureUnlocked && !featureOffered) {
                        subState--;
                    }
                    initMenu(subState, hasSave ? 1 : 0, false);
                    storeSettings(false, true);
                    int count = 0;
                    // The visible list is built from item ids 3 to 12, never 5 or 7. Without a
                    // save only 3, 6 and 8 onwards remain. Without a link, 6 is replaced by the id
                    // two higher, and 9 gives way to 10 when the feature entry is hidden.
                    for (int item = 3; item <= 12; item++) {
                        if (item != 7 && item != 5 && (hasSave || item >= 8 || item == 3 || item == 6)) {
                            if (!hasMoreGamesLink() && item == 6) {
                                item += 2;
                            }
                            if (!featureUnlocked && !featureOffered && item == 9) {
                                item++;
                            }
                            menuItems[count] = item;
                            // The icon flags the link entry until linkVisited is set, which
                            // happens when the link is opened from the menus.
                            if (item == 6 && hasMoreGamesLink() && linkVisited == 0) {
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
                updateMenu(false);
                paintMenu(gfx, false, false, false);
                if (!keepMenuState) {
                    mainMenuIndex = menuState[0];
                }
                if (firePressed) {
                    // map the cursor back onto the full item list, skipping hidden entries
                    int choice = menuState[0];
                    int fullCount = hasMoreGamesLink() ? 7 : 6;
                    int shownCount = !featureUnlocked && !featureOffered ? fullCount - 1 : fullCount;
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
                    if (!hasMoreGamesLink() && choice > 1) {
                        choice++;
                    }
                    // Without the feature entry, choices from 4 on move past it.
                    if (!featureUnlocked && !featureOffered && choice >= 4) {
                        choice++;
                    }
                    switch (choice) {
                        case 0:
                            if (hasSave) {
                                dialogType = 1;
                                Npc.showQuestion(37);
                                mode = 89;
                                break;
                            }
                            startNewGame();
                            break;
                        case 1:
                            World.continueGame = true;
                            state = 7;
                            GloftPSID.playMusic(World.musicId);
                            break;
                        case 2:
                            subState = 0;
                            if (hasMoreGamesLink()) {
                                linkVisited = 1;
                                GloftPSID.stopAll();
                                storeSettings(true, false);
                                try {
                                    ((MIDlet) GloftPSID.instance).platformRequest(moreGamesUrl);
                                } catch (Exception e) {}
                            }
                            break;
                        case 3:
                            {
                                fullRedraw = true;
                                try {
                                    gfx.drawImage(backgroundImage, 160, 120, 3);
                                } catch (Exception e) {}
                                state = 20;
                                runOptionsScreen(17, 1);
                                break;
                            }
                        case 4:
                            {
                                state = 21;
                                runHelpScreen(33, 1);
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
                            Npc.showQuestion(12);
                            break;
                        default:
                            break;
                    }
                }
                gfx.setClip(0, 200, 320, 24);
                if (Npc.dialogText != null) {
                    gfx.drawImage(backgroundImage, 160, 120, 3);
                    return;
                }
                paintSoftkeyLabel(backgroundImage, 29, 160, 210, 6, 207);
                gfx.setClip(0, 0, 320, 240);
                return;
            case 7:
                try {
                    gfx.setClip(0, 0, 320, 240);
                    if (subState == 0) {
                        GloftPSID.loadSoundRange("/3", 1, -1);
                    }
                    clearScreen();
                    try {
                        // A tip is picked from string ids 673 to 698 when none is set, and kept
                        // for the rest of this loading screen.
                        if (loadingTip == null || loadingTip == "" || loadingTip.length() < 1) {
                            loadingTip = GloftPSID.getString(GloftPSID.random(673, 698));
                        }
                        font.palette = 0;
                        font.drawString(gfx, Npc.wrapText(loadingTip, 288), 160, 97, 3, 0);
                    } catch (Exception e) {}
                    // Step 0, step 1 and any full redraw only repaint the tip; the loading work
                    // starts at step 2.
                    if (!fullRedraw && subState != 0) {
                        if (subState != 1) {
                            if (subState == 2) {
                                World.mapWidth = 0;
                                entityAnims = new AnimPlayer[64];
                                extraAnims = new AnimPlayer[1];
                                npcs = new Npc[64];
                            } else if (subState != 3) {
                                if (subState == 4) {
                                    // The map size set here, 336 by 211, is used later when the
                                    // map buffer is created.
                                    World.mapWidth = 336;
                                    World.mapHeight = 211;
                                } else if (subState == 5) {
                                    resetLevel();
                                    Npc.activeEvent = -1;
                                    Npc.resetAll();
                                    World.resetObjects();
                                    World.resetEvents();
                                    World.resetCamera();
                                    Npc.initQuests();
                                    Npc.initItems();
                                    Npc.initMessages();
                                    for (int index = 0; index < Npc.friendList.length; index++) {
                                        Npc.friendList[index] = 0;
                                    }
                                } else if (subState == 6) {
                                    tileLayers = new byte[2][];
                                    tileCounts = new byte[2][];
                                    // Layers 0 and 1 come from resources 8 and 10. Each sprite is
                                    // followed by its tile data at the next index, 9 and 11.
                                    for (int resource = 8; resource <= 10; resource += 2) {
                                        int layer = (resource - 8) / 2;
                                        loadSprite(resource + 0, mapSprites, layer, false, false, -1, false, false);
                                        tileLayers[layer] = GloftPSID.readPackData(resource + 1);
                                        tileCounts[layer] = new byte[6];
                                        // count the tiles of each type in this layer
                                        for (int tile = 0; tile < tileLayers[layer].length; tile++) {
                                            byte tileType;
                                            // Negative tile bytes are skipped. All other values
                                            // index tileCounts and so must be below 6.
                                            if ((tileType = tileLayers[layer][tile]) >= 0) {
                                                tileCounts[layer][tileType]++;
                                            }
                                        }
                                    }
                                    SpriteSheet firstSheet;
                                    // A sheet with palette 10 is recolored and marked 18, and the
                                    // second sheet shares its frames. The check therefore does not
                                    // pass again on the same sheets.
                                    if ((firstSheet = mapSprites[0]).paletteId == 10) {
                                        World.recolorSprite(12, firstSheet, false);
                                        firstSheet.paletteId = 18;
                                        mapSprites[1].frameData = mapSprites[0].frameData;
                                        mapSprites[1].paletteId = 18;
                                    }
                                    GloftPSID.closePack();
                                    Npc.loadPlayerSprites(false);
                                    npcs[0] = new Npc(-1, 0, 0, false, false);
                                    GloftPSID.closePack();
                                } else if (subState == 7) {
                                    World.loadObjects(false);
                                    World.eventFlags = new byte[16];
                                    World.progress = GloftPSID.readPackData(6);
                                    GloftPSID.closePack();
                                } else if (subState == 8) {
                                    World.buildMap();
                                    World.loadMap(true);
                                } else if (subState == 9) {
                                    // On a new game the last step waits here for confirm, counting
                                    // frames. Continue and demo do not wait.
                                    if (!firePressed && !World.continueGame && !World.demoMode) {
                                        frameCounter++;
                                        subState--;
                                    } else if (!World.continueGame && !World.demoMode) {
                                        loadComplete = false;
                                        state = 18;
                                        frameCounter = 0;
                                        splashSprites[0] = null;
                                        clearScreen();
                                        font.drawString(gfx, GloftPSID.getString(529), 160, 113, 17, 0);
                                    } else {
                                        state = 8;
                                        if (!World.demoMode) {
                                            accessSaveGame(false, false, false);
                                        } else {
                                            World.continueGame = false;
                                        }
                                        mode = 22;
                                        transitionTime = 0;
                                        nextMode = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        font.drawString(gfx, Npc.wrapText(loadingTip, 288), 160, 97, 3, 0);
                    }
                } catch (Exception e) {}
                if (state == 7) {
                    boolean resuming = World.continueGame || World.demoMode;
                    // The bar fills 320 pixels over the steps. A new game has 8, so step 4 draws
                    // 160; a resumed game divides by 33, so step 4 draws 38.
                    paintLoadingBar(gfx, 320 * subState / (resuming ? 33 : 8), subState >= 8 && !resuming);
                } else {
                    boolean resuming = World.continueGame || World.demoMode;
                    paintLoadingBar(gfx, 320 * subState / (resuming ? 33 : 8), subState >= 8 && !resuming);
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
                    AnimPlayer playerAnim = entityAnims[0];
                    Npc player = npcs[0];
                    if ((mode == 0 || mode == 5 || mode == 16) && !cutsceneActive) {
                        // Game time runs only in modes 0, 5 and 16, and not during a cutscene.
                        // Multiplying before dividing keeps precision: 50 ms at timeSpeed 600 adds
                        // 300.
                        World.gameTime += frameDelta * World.timeSpeed / 100L;
                        // Sleep never runs past its wake time.
                        if (mode == 5 && World.gameTime > World.sleepUntil) {
                            World.gameTime = World.sleepUntil;
                        }
                        player.updateNeeds();
                    }
                    switch (mode) {
                        case 0:
                            redrawFrames = 5;
                            updateGameplay();
                            Npc.idleTime += frameDelta;
                            if (!cutsceneActive) {
                                if (keys[6] > 0 && !hintsOff) {
                                    hintUntil = currentTime + 4000L;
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
                                    player.walk(-768, -768, 7, playerAnim.flip);
                                } else if (down) {
                                    player.walk(768, 768, 5, playerAnim.flip);
                                }
                                Npc.updateAll();
                                if (firePressed) {
                                    menuDepth = 0;
                                    if (World.targetNpc >= 0) {
                                        Npc target = npcs[World.targetNpc];
                                        if (questState[3] == currentLocation && questState[0] >= 0 && questState[0] == World.targetNpc) {
                                            World.progress[28] = 0;
                                            Npc.toggleEffect(false, 112);
                                        }
                                        // A target without a pending quest value starts a
                                        // conversation; otherwise its own menu opens.
                                        if (getQuestValue(9, World.targetNpc, 0) <= 0) {
                                            byte tradePartner;
                                            // While a trade is under way with this target's
                                            // partner and the trade place differs from the current
                                            // one, a message is shown instead of a talk.
                                            if ((tradePartner = World.progress[25]) > 0 && target.flags[6] == tradePartner
                                                    && World.progress[24] != currentLocation) {
                                                Npc.showMessage(494);
                                                Npc.returnToMap = true;
                                            } else {
                                                // The facing is stored once, with -1 meaning not
                                                // stored yet.
                                                if (target.flags[7] == -1) {
                                                    target.flags[7] = (byte) entityAnims[target.flags[5]].flip;
                                                }
                                                Npc.startTalk(World.targetNpc);
                                                if (!Npc.returnToMap) {
                                                    World.openActionMenu(gfx, true);
                                                }
                                            }
                                        } else {
                                            World.openNpcMenu(target);
                                        }
                                    } else if (World.targetPlace >= 0) {
                                        if (questState[3] == currentLocation && questState[1] >= 0 && questState[1] == World.targetPlace) {
                                            World.progress[28] = 0;
                                            Npc.toggleEffect(false, 112);
                                        }
                                        World.openMenu(gfx, 3);
                                        triggerEvent(2, World.targetPlace);
                                    } else if (World.targetObject >= 0) {
                                        triggerEvent(11, currentLocation);
                                        short destination;
                                        // An object with a negative destination opens the region
                                        // map. One with a destination offers a two-entry menu to
                                        // go there or back out.
                                        if ((destination = World.objects[World.targetObject][5]) < 0) {
                                            subState = -1;
                                            state = 15;
                                            break;
                                        }
                                        initMenu(2, 0, true);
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
                                GloftPSID.playTrack(2);
                                state = 16;
                                dirtyFlags |= 0x7f;
                                mode = 26;
                                Npc.stateFlags &= ~0x100;
                                frameCounter = 0;
                                break;
                            }
                            // subState -2 tells the pause menu to restore its cursor; -1 starts it
                            // fresh.
                            if (keys[14] < 0 || fullRedraw) {
                                nextMode = 32;
                                GloftPSID.playTrack(3);
                                menuTimer = 35;
                                if (fullRedraw) {
                                    subState = -2;
                                } else {
                                    subState = -1;
                                }
                            }
                            if (Npc.idleTime > 0L && playerAnim.isDone()) {
                                boolean holding = Npc.heldItem != 0;
                                // After 6 s idle with no item in hand, anim 3 plays. From 7 s each
                                // finished anim is replaced by a roll: below 25 gives 3, below 50
                                // gives 2, and anything else gives 0.
                                if (!holding && Npc.idleTime >= 6000L) {
                                    if (Npc.idleTime < 7000L && playerAnim.isDone()) {
                                        playerAnim.setAnim(3);
                                    } else if (Npc.idleTime >= 7000L && playerAnim.isDone()) {
                                        int roll;
                                        if ((roll = GloftPSID.random(0, 100)) < 25) {
                                            playerAnim.setAnim(3);
                                        } else if (roll < 50) {
                                            playerAnim.setAnim(2);
                                        } else {
                                            playerAnim.setAnim(0);
                                        }
                                    }
                                } else if (Npc.isMoving(playerAnim.anim)) {
                                    playerAnim.setAnim(holding ? 9 : 1);
                                } else {
                                    playerAnim.setAnim(holding ? 8 : 0);
                                }
                            }
                            // The camera follows the player only while no mode change is queued.
                            if (nextMode == -1) {
                                World.updateCamera(player.position[0], player.position[1]);
                                if (!World.isVisible(player.position[0], player.position[1])) {
                                    World.scrollTo(player.position[0], player.position[1]);
                                }
                            }
                            // Queued messages, or a cutscene outside a challenge, take over once
                            // the first frame of this mode has passed.
                            if (frameCounter > 0 && !World.darkScreen && (Npc.messageQueue.size() > 0 || !inChallenge && cutsceneActive)) {
                                nextMode = 15;
                            } else if (Npc.dialogText != null) {
                                selectedOption = 0;
                                nextMode = 33;
                            }
                            // The save reminder is offered only from calm free play, and
                            // reminderStage 0 turns it off.
                            if (reminderPending && reminderStage != 0 && frameCounter > 0 && !fullRedraw && !inChallenge && !cutsceneActive) {
                                nextMode = 76;
                                reminderPending = false;
                            }
                            break;
                        case 2:
                            if (frameCounter == 0) {
                                World.refreshHud(false, true);
                            }
                            if (World.updateAction(false, false)) {
                                int attribute = World.getAttribute(World.actionIds[selection], 5);
                                int actionCost = World.actionCosts[World.getActionValue(attribute, -1)];
                                int cost;
                                // The action is refused when its cost exceeds stats 27 of the
                                // player.
                                if ((cost = World.computeCost(npcs[0], World.costTable, actionCost + 6, false, true)) > player.stats[27]) {
                                    Npc.showText(GloftPSID.getString(398));
                                    nextMode = 0;
                                    break;
                                }
                                int actionId;
                                int actionAttribute;
                                if (Npc.hasCooldown(actionAttribute = World.getAttribute(actionId = World.actionIds[selection], 5))) {
                                    int slot = World.getActionValue(actionAttribute, -1);
                                    int minutes = World.getActionValue(actionAttribute, 4);
                                    long lastTime;
                                    // The cooldown in minutes becomes minutes * 1000 of game time,
                                    // so 30 gives 30000. A last time of 0 means never used and
                                    // always counts as ready.
                                    long readyTime = (lastTime = World.lastActionTime[slot]) + minutes * 60L * 1000L / 60L;
                                    World.performAction(actionId, lastTime == 0L || World.gameTime >= readyTime);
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
                                // through tempValues 4 to 7. Other menus read their count from
                                // menuData.
                                if (pathRoot == 0 && (pathBranch == 0 || pathBranch == 1)) {
                                    optionCount = 4;
                                } else {
                                    optionCount = World.menuData[World.getMenuOffset(pathRoot, pathBranch) + 5] & 0xff;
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
                                    GloftPSID.playTrack(2);
                                    menuDepth--;
                                    World.openMenu(gfx, 4);
                                    World.menuScroll = 0;
                                } else if (firePressed) {
                                    if (pathRoot == 0 && (pathBranch == 0 || pathBranch == 1)) {
                                        // For the fixed four-option menus the cursor maps to a
                                        // stored option number, which is one-based.
                                        selection = tempValues[4 + selection] - 1;
                                    } else {
                                        World.menuScroll = 0;
                                    }
                                    menuPath[menuDepth] = selection;
                                    World.openActionMenu(gfx, false);
                                }
                            } else if (frameCounter >= 3) {
                                // Left, right, up and down pick options 1, 2, 0 and 3 directly,
                                // each only when the menu has that many. Input is ignored for the
                                // first three frames.
                                if (keys[3] < 0 && selectionCount >= 2) {
                                    if (selection != 1) {
                                        selectionChanged = true;
                                        selection = 1;
                                    }
                                } else if (keys[4] < 0 && selectionCount >= 3) {
                                    if (selection != 2) {
                                        selection = 2;
                                        selectionChanged = true;
                                    }
                                } else if (keys[1] < 0) {
                                    if (selection != 0) {
                                        selection = 0;
                                        selectionChanged = true;
                                    }
                                } else if (keys[2] < 0 && selectionCount >= 4) {
                                    if (selection != 3) {
                                        selection = 3;
                                        selectionChanged = true;
                                    }
                                } else if (keys[6] < 0 && !hintsOff) {
                                    hintUntil = currentTime + 4000L;
                                } else if (firePressed) {
                                    int outcome = 0;
                                    // first and second are the root and branch choices of the path
                                    // so far, with second -1 before a branch is chosen.
                                    int first = menuDepth == 0 ? selection : menuPath[0];
                                    int second = menuDepth == 1 ? selection : menuDepth > 1 ? menuPath[1] : -1;
                                    if (mode == 3) {
                                        // A place action that returns 1 adds its duration (value
                                        // 2, in minutes) to game time as minutes * 1000.
                                        if ((outcome = checkEvent(7, World.targetPlace, first, second)) == 1 && first >= 0) {
                                            int minutes = World.getActionValue(World.getAttribute(World.actionIds[first], 5), 2);
                                            World.gameTime += minutes * 60L * 1000L / 60L;
                                            dirtyFlags |= 2;
                                        }
                                    } else {
                                        outcome = checkEvent(6, World.targetNpc, first, second);
                                    }
                                    // Any result other than 1 plays the action menu animation in
                                    // mode 88, which receives the current mode in subState.
                                    if (outcome != 1) {
                                        subState = mode;
                                        nextMode = 88;
                                    }
                                } else if (keys[13] < 0 || inChallenge) {
                                    GloftPSID.playTrack(2);
                                    if (mode == 3) {
                                        mode = 0;
                                        fullRedraw = true;
                                    } else {
                                        World.menuScroll = 0;
                                        if (menuDepth <= 0) {
                                            nextMode = 13;
                                        } else {
                                            menuDepth--;
                                            World.openMenu(gfx, 4);
                                        }
                                    }
                                }
                            }
                            if (frameCounter == 0) {
                                World.refreshHud(false, true);
                            }
                            Npc.idleTime = 0L;
                            break;
                        case 5:
                            if (frameCounter == 0) {
                                World.refreshHud(false, true);
                            }
                            World.updateSleep();
                            break;
                        case 8:
                            if (World.updateAction(false, false)) {
                                World.openMenu(gfx, 4);
                            }
                            break;
                        case 9:
                            {
                                // Event records are read at fixed offsets: +5 animation, +6
                                // duration, +7 delay, +8 effect and reward, +10 cost data. Bytes 5
                                // to 7 are read unsigned.
                                int eventIndex = Npc.findEvent(World.eventX, World.eventY);
                                byte effect = Npc.eventData[eventIndex + 8];
                                if (World.arrived && World.animDone) {
                                    World.eventDuration = Npc.eventData[eventIndex + 6] & 0xff;
                                    World.eventDelay = Npc.eventData[eventIndex + 7] & 0xff;
                                    playerAnim.anim = -1;
                                    playerAnim.setAnim(Npc.eventData[eventIndex + 5] & 0xff);
                                    World.arrived = false;
                                    World.animDone = false;
                                    World.updateEvent();
                                    if (effect > 0) {
                                        Npc.activeEvent = -1;
                                        Npc.toggleEffect(true, 76);
                                        GloftPSID.playTrack(0);
                                    }
                                    nextMode = 10;
                                    break;
                                }
                                World.updateEvent();
                                break;
                            }
                        case 10:
                            if (World.arrived && World.animDone) {
                                Npc.toggleEffect(false, 76);
                                actionCooldown = 5;
                                // A finished quest step for the current target closes the
                                // conversation instead of showing the result.
                                if (checkEvent(8, World.targetNpc, menuPath[0], menuPath[1]) == 1 && World.targetNpc == questState[0]
                                        && menuPath[0] == questState[4]) {
                                    menuDepth = 0;
                                    nextMode = 13;
                                    break;
                                }
                                nextMode = 12;
                                // repeatCount counts how often the same string was shown in a row
                                // to the same talker; a new string or a new talker resets it.
                                if (Npc.pendingCount > 0) {
                                    short stringId;
                                    if ((stringId = Npc.pendingStrings[0]) == Npc.lastStringId) {
                                        Npc.repeatCount++;
                                    } else {
                                        Npc.lastStringId = stringId;
                                        Npc.repeatCount = 0;
                                    }
                                    Npc.findEvent(World.eventX, World.eventY);
                                    if (Npc.lastTalker != World.targetNpc) {
                                        Npc.repeatCount = 0;
                                    }
                                    Npc.lastStringId = stringId;
                                    Npc.showText(GloftPSID.getString(stringId));
                                    Npc.pendingCount = 0;
                                }
                                break;
                            }
                            World.updateEvent();
                            break;
                        case 12:
                            {
                                Npc.currentTarget = null;
                                Npc target = npcs[World.targetNpc];
                                int eventIndex = Npc.findEvent(World.eventX, World.eventY);
                                // The first call reads the table, and its result is passed as the
                                // offset of the target's part. The player's part starts at
                                // eventIndex + 10.
                                int targetCost = World.computeCost(null, Npc.eventData, eventIndex + 10, true, false);
                                World.computeCost(target, Npc.eventData, targetCost, false, false);
                                World.computeCost(player, Npc.eventData, eventIndex + 10, false, false);
                                rewardAmount = Npc.eventData[eventIndex + 8];
                                target.addStat(34, rewardAmount);
                                // The cursor is parked on the last option for the result scene.
                                selection = selectionCount - 1;
                                nextMode = 7;
                                break;
                            }
                        case 13:
                            {
                                Npc target = npcs[World.targetNpc];
                                Npc.lastTalker = World.targetNpc;
                                playerAnim.setAnim(0);
                                World.resetSelection();
                                Npc.currentTarget = null;
                                target.busy = false;
                                boolean pending = getQuestValue(9, World.targetNpc, 0) > 0;
                                // Leaving from inside the menu tree without a pending quest ends
                                // the talk. A trade begun in the talk opens the book's trade tab,
                                // queued messages go to mode 15, and otherwise the menu reopens or
                                // play returns to the map.
                                if (menuDepth > 0 && !pending) {
                                    Npc.finishTalk(target);
                                    menuDepth = 0;
                                    if (pendingTrade) {
                                        target.resetPose();
                                        state = 16;
                                        mode = 28;
                                        pendingTrade = false;
                                        Npc.returnToMap = false;
                                        break;
                                    }
                                    if (Npc.messageQueue.size() <= 0 && (inChallenge || !cutsceneActive)) {
                                        if (Npc.returnToMap) {
                                            target.resetPose();
                                            nextMode = 0;
                                            fullRedraw = true;
                                            World.targetNpc = -1;
                                            Npc.returnToMap = false;
                                            World.menuScroll = 0;
                                            break;
                                        }
                                        World.openMenu(gfx, 4);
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
                                World.menuScroll = 0;
                                target.resetPose();
                                break;
                            }
                        case 15:
                            {
                                if (cutsceneActive) {
                                    break;
                                }
                                int size = Npc.messageQueue.size();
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
                                    Npc.messageQueue.removeElementAt(0);
                                }
                                if (queuedTrade) {
                                    queuedTrade = false;
                                    state = 16;
                                    mode = 28;
                                    Npc.returnToMap = true;
                                    nextMode = -1;
                                    frameCounter = 0;
                                    break;
                                }
                                nextMode = 0;
                                Npc.processMessages(gfx, true);
                                if (nextMode == 0) {
                                    World.refreshHud(false, true);
                                }
                                break;
                            }
                        case 24:
                            updateMenu(true);
                            if (nextMode >= 0) {
                                World.refreshHud(false, true);
                            }
                            break;
                        case 32:
                            if (subState < 0) {
                                // subState -3 waits for the popup to close before the menu is
                                // built.
                                if (subState == -3) {
                                    if (!paintPopup(gfx)) {
                                        break;
                                    }
                                    subState = -1;
                                    fullRedraw = true;
                                }
                                int menuType = 0;
                                if (inChallenge || miniGameId >= 0) {
                                    menuType = 1;
                                }
                                if (World.demoMode) {
                                    menuType = 2;
                                }
                                initMenu(6, menuType, true);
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
                                if (mode == 32 && nextMode != 73 && World.demoMode) {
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
                                World.refreshHud(false, true);
                            }
                            if (!keepMenuState) {
                                savedMenuIndex = menuState[0];
                            }
                            updateMenu(false);
                            if (fullRedraw) {
                                subState = -2;
                                break;
                            }
                            if (firePressed) {
                                menuTimer = 35;
                                int choice;
                                // Entry 2 opens options and 3 the extra menu. Entry 1 asks to save
                                // outside demo mode, 0 opens the region map when progress 31 is 0,
                                // and 4 and 5 both ask to quit, 4 returning to the title. Any
                                // other entry resumes play.
                                if ((choice = menuState[0]) == 2) {
                                    nextMode = 73;
                                    runOptionsScreen(583, 1);
                                    break;
                                }
                                if (choice == 3) {
                                    nextMode = 90;
                                    break;
                                }
                                if (choice == 1) {
                                    if (!World.demoMode) {
                                        nextMode = 35;
                                        dialogType = 0;
                                    }
                                    break;
                                }
                                if (choice == 0) {
                                    // The region map opens only when progress 31 is 0 and outside
                                    // challenges and mini-games; otherwise message 597 shows in
                                    // free play.
                                    if (World.progress[31] == 0 && !inChallenge && miniGameId == -1) {
                                        subState = -1;
                                        state = 15;
                                        break;
                                    }
                                    if (!inChallenge && miniGameId == -1) {
                                        Npc.showMessage(597);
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
                                    if (hasMoreGamesLink()) {
                                        linkPrompt = true;
                                    }
                                    break;
                                }
                                fullRedraw = true;
                                resumeGame();
                                if (inChallenge) {
                                    mode = 16;
                                } else if (miniGameId == 16) {
                                    mode = 18;
                                } else if (miniGameId >= 0) {
                                    startMiniGame(miniGameId, miniGameLevel + 1, miniGameFlag);
                                } else {
                                    mode = 0;
                                }
                                World.refreshHud(true, true);
                            }
                            break;
                        case 35:
                            // Mode 35 asks once and then saves. On frame 0 of subState 2 it draws
                            // a notice, on frame 1 it writes, and afterwards it returns to the
                            // mode that was paused.
                            if (frameCounter == 0 && dialogType == 0) {
                                Npc.showQuestion(560);
                            }
                            if (subState < 2 && dialogType == 0) {
                                paintConfirmDialog(gfx, 532, 249, 2);
                                if (firePressed) {
                                    menuTimer = 35;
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
                                    gfx.setClip(0, 0, 320, 240);
                                    gfx.setColor(0);
                                    gfx.fillRect(0, 119, 320, SpriteSheet.fontHeight + 20);
                                    font.drawString(gfx, GloftPSID.getString(531), 160, 130, 17, 0);
                                    break;
                                }
                                if (frameCounter == 1) {
                                    accessSaveGame(true, false, false);
                                    break;
                                }
                                firePressed = false;
                                if (inChallenge) {
                                    nextMode = 16;
                                } else if (miniGameId == 16) {
                                    nextMode = 18;
                                } else if (miniGameId >= 0) {
                                    startMiniGame(miniGameId, miniGameLevel + 1, miniGameFlag);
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
                    if (mode != 22 && (mode < 9 || mode > 14) && mode != 7 && focusIndex >= 0) {
                        centerCamera(npcs[focusIndex]);
                    }
                    boolean firstFrame = frameCounter == 0;
                    boolean paintWorld = false;
                    // These modes paint their own full screen, so the map is not painted under
                    // them.
                    boolean fullScreenMode = mode == 35 && !fullRedraw || mode == 22 || mode == 67 || mode == 19 || mode == 75 || mode == 68;
                    // Menu and dialog modes paint the map only on their first frame and keep it as
                    // a backdrop.
                    if (!fullScreenMode
                            && mode != 13 && mode != 33 && mode != 3 && mode != 4 && mode != 14 && mode != 87 && !skipRedraw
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
                            clearScreen();
                        }
                        World.beginFrame();
                        World.paintMap(gfx);
                        World.endFrame();
                    }
                    switch (mode) {
                        case 0:
                            if (World.targetObject >= 0) {
                                World.paintObjectInfo(gfx, null, false, true, false, null);
                            }
                            break;
                        case 3:
                        case 4:
                            if (nextMode < 0) {
                                World.paintActionMenu(gfx, mode);
                            }
                            break;
                        case 7:
                            World.paintEventScene(gfx);
                            paintOverlay();
                            break;
                        case 14:
                            if (nextMode < 0) {
                                World.paintSubMenu(gfx, false);
                            }
                            break;
                        case 16:
                            refreshPauseScreen();
                            paintOverlay();
                            break;
                        case 17:
                            paintTipScreen(gfx);
                            break;
                        case 18:
                            paintMapScreen(gfx);
                            break;
                        case 19:
                            {
                                gfx.setClip(0, 0, 320, 240);
                                byte reward = player.flags[17];
                                if (frameCounter == 0 || fullRedraw) {
                                    nextMode = -1;
                                    clearScreen();
                                    gfx.setColor(1056849);
                                    gfx.fillRect(0, 1, 320, 218);
                                    Npc.fillBox(gfx, 3, 1, 305, 212, 2114469, 16777215, 16777215);
                                    gfx.setColor(1056849);
                                    gfx.fillRect(4, 2, 301, 95);
                                    font.drawString(gfx, GloftPSID.getString(475), 154, 23, 17, 0);
                                    String entry = null;
                                    int index = 0;
                                    // move the first gift or letter message to the front of the queue
                                    while (index < Npc.messageQueue.size()) {
                                        char marker;
                                        // '$' marks a gift message, and '!' and '%' are the other
                                        // kinds shown here. The first one found is moved to the
                                        // front, because the queue head is what gets removed
                                        // later.
                                        specialMessage = (marker = (entry = (String) Npc.messageQueue.elementAt(index)).charAt(0)) == '$';
                                        if (marker != '!' && marker != '%' && !specialMessage) {
                                            index++;
                                            continue;
                                        }
                                        if (index > 0) {
                                            Object message = Npc.messageQueue.elementAt(index);
                                            Npc.messageQueue.removeElementAt(index);
                                            Npc.messageQueue.insertElementAt(message, 0);
                                        }
                                        break;
                                    }
                                    // With no such message, control passes to mode 75 and the rest
                                    // of this frame is skipped.
                                    if (index == Npc.messageQueue.size()) {
                                        mode = 75;
                                        return;
                                    }
                                    GloftPSID.openPack("/14");
                                    loadSprite(1, uiSprites, 1, true, true, 1, false, true);
                                    if (specialMessage) {
                                        loadSprite(11, uiSprites, 11, true, true, 1, false, true);
                                        uiAnims[22] = new AnimPlayer(uiSprites[11], 162, 118, null);
                                        AnimPlayer giftAnim;
                                        (giftAnim = uiAnims[22]).anim = -1;
                                        giftAnim.setAnim(0);
                                    } else {
                                        AnimPlayer anim = entityAnims[0];
                                        // The player's anim is stored in flags 16 so that mode 75
                                        // can restore it.
                                        player.flags[16] = (byte) anim.anim;
                                        anim.anim = -1;
                                        anim.setAnim(GloftPSID.random(95, 99));
                                        anim.sprite.palette = player.flags[15];
                                        uiAnims[25] = new AnimPlayer(uiSprites[1], 0, 0, null);
                                        uiAnims[26] = new AnimPlayer(uiSprites[1], 0, 0, null);
                                        uiAnims[25].setAnim(0);
                                        uiAnims[26].setAnim(1);
                                    }
                                    String text = Npc.wrapText(entry.substring(1, entry.length()), 160);
                                    // A message with a reward item is drawn lower to leave room
                                    // for the item.
                                    font.drawString(gfx, text, 160, reward > 0 ? 177 : 165, 3, 0);
                                    if (!fullRedraw) {
                                        GloftPSID.playTrack(specialMessage ? 10 : GloftPSID.random(8, 10));
                                    }
                                }
                                gfx.setColor(0);
                                gfx.fillRect(0, 219, 320, 21);
                                gfx.setColor(1056849);
                                gfx.fillRect(4, 2, 301, 108);
                                gfx.setColor(2114469);
                                gfx.fillRect(96, 2, 124, 91);
                                gfx.setColor(11452671);
                                gfx.fillArc(96, 78, 124, 30, 0, 360);
                                AnimPlayer mainAnim;
                                if (specialMessage) {
                                    mainAnim = uiAnims[22];
                                } else {
                                    mainAnim = entityAnims[0];
                                    AnimPlayer leftAnim = uiAnims[25];
                                    AnimPlayer rightAnim = uiAnims[26];
                                    // Positions are fixed point with 8 fraction bits. 39936 is 156
                                    // << 8 and 20992 is 82 << 8, so all three sprites are drawn at
                                    // (156, 82).
                                    mainAnim.posX = 39936;
                                    rightAnim.posX = 39936;
                                    leftAnim.posX = 39936;
                                    AnimPlayer leftAnim2 = uiAnims[25];
                                    AnimPlayer rightAnim2 = uiAnims[26];
                                    mainAnim.posY = 20992;
                                    rightAnim2.posY = 20992;
                                    leftAnim2.posY = 20992;
                                    uiAnims[25].paint(gfx);
                                    uiAnims[25].update();
                                    uiAnims[26].paint(gfx);
                                    uiAnims[26].update();
                                }
                                mainAnim.paint(gfx);
                                // The continue arrow appears only after the main animation has
                                // finished.
                                if (!mainAnim.isDone()) {
                                    mainAnim.update();
                                } else {
                                    uiAnims[19].paintAt(gfx, 304, 225, 0);
                                    uiAnims[19].update();
                                }
                                uiSprites[1].paintFrame(gfx, 7, 156, 115, 0, 0, 0);
                                uiSprites[1].paintFrame(gfx, 8, 156, 115, 0, 0, 0);
                                if (reward > 0) {
                                    font.drawString(gfx, GloftPSID.getString(Npc.getItemInfo(reward, 0)), 160, 115, 17, 0);
                                    World.paintItem(gfx, reward, 132, 126, 64695);
                                }
                                // Input is ignored for the first 5 frames so a held confirm does
                                // not skip the scene.
                                if (firePressed && frameCounter >= 5) {
                                    uiAnims[22] = null;
                                    unloadSprite(11);
                                    uiAnims[25] = null;
                                    uiAnims[26] = null;
                                    unloadSprite(1);
                                    player.flags[17] = 0;
                                    if (Npc.rewardItem != 0) {
                                        // negative ids go to the first slot pair, positive ones to the second
                                        if (Npc.rewardItem < 0) {
                                            // Ids are stored minus one. -3 stores 2 in stats 6 and
                                            // 5 stores 4 in stats 8. The value is kept as 0 to
                                            // 255.
                                            player.stats[6] = -Npc.rewardItem - 1;
                                            player.stats[7] = Npc.rewardValue & 0xff;
                                        } else {
                                            player.stats[8] = Npc.rewardItem - 1;
                                            player.stats[9] = Npc.rewardValue & 0xff;
                                        }
                                        Npc.rewardItem = 0;
                                        // A reward item sends play through mode 68, which reloads
                                        // the player sprites.
                                        nextMode = 68;
                                        subState = 0;
                                        break;
                                    }
                                    nextMode = 75;
                                    if (Npc.messageQueue.size() > 0) {
                                        Npc.messageQueue.removeElementAt(0);
                                    }
                                    Npc.paintMessage(gfx);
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
                                if (Npc.placeOpen[place] == 0) {
                                    String closedText;
                                    if ((closedText = GloftPSID.getString(400 + place)) != null) {
                                        Npc.showText(closedText);
                                    } else {
                                        alertShown = true;
                                        Npc.showMessage(561);
                                    }
                                    nextMode = 0;
                                    break;
                                }
                                currentLocation = place;
                                nextMode = 20;
                                transitionTime = 0;
                                break;
                            }
                        case 24:
                        case 32:
                            if (subState >= 0) {
                                Npc.returnToMap = true;
                                if (frameCounter == 0) {
                                    World.refreshHud(false, true);
                                }
                                if (nextMode != 73) {
                                    paintMenu(gfx, false, false, true);
                                }
                            }
                            break;
                        case 25:
                            if (menuState[0] == 0) {
                                currentLocation = menuItems[2];
                                nextMode = 20;
                                transitionTime = 0;
                                break;
                            }
                            nextMode = 0;
                            break;
                        case 33:
                            if (frameCounter == 0) {
                                World.refreshHud(false, true);
                            }
                            paintConfirmDialog(gfx, 532, 249, 2);
                            if (firePressed) {
                                if (World.targetNpc != -1) {
                                    npcs[World.targetNpc].busy = false;
                                }
                                nextMode = 0;
                                World.refreshHud(false, true);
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
                                        refreshStatsTheme();
                                    } else if (statsTab == 0) {
                                        fullPaint = true;
                                        paintInfo = true;
                                        paintItems = true;
                                        playerStats[0]++;
                                        playerStats[1]++;
                                        refreshStatsPage();
                                    } else if (statsTab == 2) {
                                        // Leaving frees the stats sprite and puts back the saved
                                        // HUD sprite. portraitData is cleared so the next visit
                                        // loads again.
                                        this.portraitData = null;
                                        hudSprite.free();
                                        hudSprite = null;
                                        hudSprite = savedHudSprite;
                                        // restore the pack state saved when the screen opened
                                        GloftPSID.packOffsets = savedPackOffsets;
                                        GloftPSID.packBuffer = savedPackBuffer;
                                        GloftPSID.packFirstId = savedPackFirstId;
                                        GloftPSID.packSize = savedPackSize;
                                        System.gc();
                                        Npc.returnToMap = true;
                                        nextMode = 0;
                                        dirtyFlags |= 0x7f;
                                        actionCooldown = 5;
                                        triggerEvent(16, 0);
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
                                    // Resources load only once per visit. portraitData stays set
                                    // until the screen is left from tab 2, so a full redraw does
                                    // not reload them.
                                    if (this.portraitData == null) {
                                        GloftPSID.openPack("/15");
                                        this.portraitData = GloftPSID.readTable(0);
                                        // The previous HUD sprite and the pack fields are kept
                                        // here so that leaving from tab 2 can hand them back.
                                        savedHudSprite = hudSprite;
                                        hudSprite = World.loadSprite(1);
                                        savedPackOffsets = GloftPSID.packOffsets;
                                        savedPackBuffer = GloftPSID.packBuffer;
                                        savedPackFirstId = GloftPSID.packFirstId;
                                        savedPackSize = GloftPSID.packSize;
                                        GloftPSID.loadSoundBank("/3", 25);
                                        GloftPSID.closePack();
                                        loadStatsInfo();
                                    }
                                    refreshStatsTheme();
                                }
                                if (paintHeader) {
                                    drawPanel(6, 90, 140, 77, statsColors[playerStats[6] + 1], statsColors[playerStats[6] + 2],
                                            statsColors[playerStats[6] + 3], statsColors[playerStats[6] + 1],
                                            new StringBuffer().append(GloftPSID.getString(64)).append(playerName).toString(), fullPaint);
                                    paintPortrait(hudSprite, npcs[0].stats[0] == 0 ? (int) this.portraitData[3][0] : (int) this.portraitData[0][0], 13, 109);
                                    font.drawString(gfx, GloftPSID.getString(genderIndex == 0 ? 69 : 70), 62, 109, 20, statsColors[playerStats[6] + 5]);
                                    font.drawString(gfx, GloftPSID.getString(56), 62, 119, 20, 1);
                                    font.drawString(gfx, GloftPSID.getString(57), 62, 129, 20, 1);
                                    font.drawString(gfx, new StringBuffer().append("^").append(GloftPSID.getString(80)).toString(), 73, 141,
                                            17, 1);
                                    font.drawString(gfx, GloftPSID.getString(58), 73, 153, 17, 1);
                                }
                                drawCaption(13, 162, GloftPSID.getString(53), 1);
                                if (paintCounters) {
                                    // Play time counts from sessionStart in milliseconds and is
                                    // shown in whole seconds.
                                    long playTime = System.currentTimeMillis() - sessionStart;
                                    drawPanel(5, 174, 142, 63, statsColors[playerStats[6] + 1], statsColors[playerStats[6] + 2],
                                            statsColors[playerStats[6] + 3], statsColors[playerStats[6] + 1],
                                            GloftPSID.getString(68), fullPaint);
                                    font.drawString(gfx, GloftPSID.getString(59), 9, 189, 20, 1);
                                    font.drawString(gfx, new StringBuffer().append("").append(playerStats[5]).append("KM").toString(), 145,
                                            189, 24, 1);
                                    font.drawString(gfx, GloftPSID.getString(60), 9, 200, 20, 1);
                                    font.drawString(gfx, new StringBuffer().append("").append(statTotal).toString(), 145, 200, 24, 1);
                                    font.drawString(gfx, GloftPSID.getString(61), 9, 209, 20, 1);
                                    font.drawString(gfx, new StringBuffer().append("").append(playerStats[4]).toString(), 145, 209, 24, 1);
                                    font.drawString(gfx, GloftPSID.getString(62), 9, 219, 20, 1);
                                    font.drawString(gfx, World.formatTime(playTime / 1000L, false), 145, 219, 24, 1);
                                    font.drawString(gfx, GloftPSID.getString(63), 9, 228, 20, 1);
                                    font.drawString(gfx, new StringBuffer().append("").append(playerStats[3]).toString(), 145, 228, 24, 1);
                                }
                                if (paintItems) {
                                    drawPanel(13, 42, 294, 43, statsColors[playerStats[6] + 3], statsColors[playerStats[6] + 4],
                                            statsColors[playerStats[6] + 3], 0, GloftPSID.getString(67), fullPaint);
                                    if (fullPaint) {
                                        int iconX = 30;
                                        // Item slots are pairs of icon and string id in statsInfo
                                        // 0 to 7. Four columns 73 pixels apart start at x = 30,
                                        // 103, 176 and 249. An icon of zero or less leaves its
                                        // column empty.
                                        for (int slot = 0; slot < 8; slot += 2) {
                                            if (statsInfo[slot] > 0) {
                                                int icon = statsInfo[slot];
                                                GloftPSID.getString(statsInfo[slot + 1]);
                                                drawIcon(iconX, 57, icon);
                                            }
                                            iconX += 73;
                                        }
                                    }
                                    font.drawString(gfx, new StringBuffer().append(GloftPSID.getString(65)).append(playerStats[0])
                                            .append(GloftPSID.getString(67)).toString(), 302, 45, 24, 0);
                                    paintTabArrows(165, 114, statsColors[playerStats[6] + 4]);
                                }
                                drawCaption(173, 84, GloftPSID.getString(54), 0);
                                if (paintInfo) {
                                    drawPanel(158, 97, 154, 129, statsColors[playerStats[6] + 3], statsColors[playerStats[6] + 4],
                                            statsColors[playerStats[6] + 3], 0, GloftPSID.getString(66), fullPaint);
                                    if (fullPaint) {
                                        drawInfoLines(166, 136, statsInfo[6], GloftPSID.getString(statsInfo[7]), GloftPSID.getString(statsInfo[12]),
                                                new StringBuffer().append(GloftPSID.getString(statsInfo[13]))
                                                        .append(GloftPSID.getString(statsInfo[14])).toString(),
                                                GloftPSID.getString(statsInfo[15]));
                                    }
                                    paintTabArrows(165, 114, statsColors[playerStats[6] + 4]);
                                }
                                drawCaption(173, 217, GloftPSID.getString(55), 2);
                                break;
                            }
                        case 68:
                            // Each frame runs one step: text, map, player sprites, outfit, outfit
                            // sprites, then the map buffer. The map and pack buffers are dropped
                            // before reloading.
                            if (subState == 0) {
                                clearScreen();
                                font.drawString(gfx, GloftPSID.getString(529), 160, 120, 3, 0);
                            } else if (subState == 1) {
                                World.mapBuffer = null;
                                World.mapGraphics = null;
                                GloftPSID.packBuffer = null;
                                GloftPSID.packOffsets = null;
                                World.loadMap(false);
                            } else if (subState == 2) {
                                Npc.loadPlayerSprites(false);
                            } else if (subState == 3) {
                                int outfit = npcs[0].stats[0];
                                Npc.outfitFlags[outfit] = 0;
                                npcs[0].setOutfit(8 + outfit * 2, 0, true);
                            } else if (subState == 4) {
                                Npc.loadPlayerSprites(true);
                            } else {
                                bufferReady = true;
                                // The buffer uses World.mapWidth and mapHeight, 336 by 211 after
                                // game loading.
                                World.mapBuffer = Image.createImage(World.mapWidth, World.mapHeight);
                                World.mapGraphics = World.mapBuffer.getGraphics();
                                // Chapters below 21 load sound group 3 + chapter; later chapters
                                // pass -1.
                                GloftPSID.loadSoundRange("/3", 1, chapter < 21 ? 3 + chapter : -1);
                                World.loadMap(true);
                                if (Npc.rewardItem == 0) {
                                    nextMode = 75;
                                    if (Npc.messageQueue.size() > 0) {
                                        Npc.messageQueue.removeElementAt(0);
                                    }
                                    Npc.paintMessage(gfx);
                                    // cameraTarget is forced only for this centering, then cleared
                                    // again.
                                    World.forcedCamera = cameraTarget;
                                    World.darkScreen = true;
                                    centerCamera(player);
                                    World.forcedCamera = -1;
                                } else {
                                    nextMode = 19;
                                }
                            }
                            subState++;
                            break;
                        case 73:
                            if (firePressed) {
                                World.paintMap(gfx);
                            }
                            // When options close, play returns to the pause menu. A negative
                            // actionCooldown shows a popup once (unless hints are off), and
                            // subState -3 makes the menu wait for it.
                            if (runOptionsScreen(583, 2)) {
                                nextMode = 32;
                                subState = -1;
                                menuTimer = 35;
                                if (actionCooldown < 0) {
                                    if (!hintsOff) {
                                        alertShown = true;
                                        showPopup(GloftPSID.getString(600), 120, 0, false);
                                        subState = -3;
                                    }
                                    actionCooldown = 5;
                                }
                            }
                            break;
                        case 74:
                            if (Npc.dialogText == null) {
                                dialogType = linkPrompt ? 0 : 1;
                                if (linkPrompt) {
                                    Npc.showQuestion(513);
                                } else {
                                    Npc.showQuestion(560);
                                }
                            }
                            paintConfirmDialog(gfx, 532, 249, 2);
                            // The link question is handled first: back returns to the pause menu,
                            // yes opens the link and asks again, and no quits.
                            if (keys[13] < 0 && linkPrompt && hasMoreGamesLink()) {
                                Npc.dialogText = null;
                                nextMode = 32;
                                returnToMenu = false;
                                linkPrompt = false;
                            }
                            if (firePressed && linkPrompt && hasMoreGamesLink()) {
                                linkPrompt = false;
                                if (selectedOption == 0) {
                                    if (hasMoreGamesLink()) {
                                        GloftPSID.stopAll();
                                        try {
                                            ((MIDlet) GloftPSID.instance).platformRequest(moreGamesUrl);
                                        } catch (Exception e) {}
                                    }
                                    Npc.dialogText = null;
                                    nextMode = 74;
                                    linkPrompt = true;
                                    break;
                                }
                                returnToMenu = false;
                                nextMode = 82;
                                break;
                            }
                            if (firePressed) {
                                Npc.dialogText = null;
                                menuTimer = 35;
                                // No returns to the pause menu. Yes leaves demo mode directly, or
                                // otherwise asks about saving first in mode 81.
                                if (selectedOption == 1) {
                                    nextMode = 32;
                                    returnToMenu = false;
                                    break;
                                }
                                if (World.demoMode) {
                                    nextMode = 82;
                                    World.demoMode = false;
                                    break;
                                }
                                nextMode = 81;
                            }
                            break;
                        case 75:
                            {
                                AnimPlayer anim;
                                (anim = entityAnims[0]).setAnim(player.flags[16] & 0xff);
                                if (Npc.messageQueue.size() > 0) {
                                    Npc.messageQueue.removeElementAt(0);
                                }
                                player.flags[17] = 0;
                                nextMode = 0;
                                Npc.processMessages(gfx, false);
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
                                if (inChallenge) {
                                    nextMode = 16;
                                } else if (nextMode == 20) {
                                    transitionTime = 0;
                                    mode = 22;
                                    nextMode = -1;
                                }
                                Npc.idleTime = 0L;
                                hudDirty = true;
                                dirtyFlags |= 0x7f;
                                break;
                            }
                        case 76:
                            // Reminder stage 1 saves without asking. Higher stages ask question
                            // 601 + stage - 1, so stage 2 asks 602.
                            if (reminderStage == 1) {
                                accessSaveGame(true, false, false);
                                nextMode = 0;
                                break;
                            }
                            if (frameCounter == 0) {
                                dialogType = 0;
                                Npc.showQuestion(601 + reminderStage - 1);
                                break;
                            }
                            // The answer is taken only after three frames, so the press that
                            // opened the question is not reused.
                            if (frameCounter > 3) {
                                paintConfirmDialog(gfx, 532, 249, 2);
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
                            if (Npc.dialogText == null) {
                                dialogType = 0;
                                Npc.showQuestion(613);
                            }
                            paintConfirmDialog(gfx, 532, 249, 2);
                            if (firePressed) {
                                Npc.dialogText = null;
                                if (selectedOption == 0) {
                                    nextMode = 83;
                                    break;
                                }
                                if (inChallenge) {
                                    stopMiniGame();
                                }
                                nextMode = 82;
                            }
                            break;
                        case 82:
                        case 91:
                            if (inChallenge) {
                                stopMiniGame();
                            }
                            if (miniGameId == 16) {
                                finishBonusGame();
                            }
                            miniGameId = -1;
                            if (progressData != null) {
                                // progressData entry 5254 is set to -1 here and again once free
                                // play runs two frames in a row with nothing queued.
                                progressData[5254] = -1;
                            }
                            // Quitting closes the application. Returning to the title, or mode 91,
                            // releases the map and reloads through state 4 with reloading set.
                            if (!returnToMenu && mode != 91) {
                                GloftPSID.instance.destroyApp(true);
                                break;
                            }
                            reloading = true;
                            World.transitionStep = 0;
                            World.enterLocation(gfx, currentLocation);
                            World.clearEvents();
                            World.releaseMap();
                            mode = -1;
                            state = 4;
                            subState = 0;
                            break;
                        case 83:
                            gfx.setClip(0, 0, 320, 240);
                            gfx.setColor(0);
                            gfx.fillRect(0, 119, 320, SpriteSheet.fontHeight + 20);
                            font.drawString(gfx, GloftPSID.getString(531), 160, 130, 17, 0);
                            if (frameCounter == 1) {
                                accessSaveGame(true, false, false);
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
                                    finished = updateFirstMiniGame();
                                } else if (mode == 86) {
                                    finished = updateSecondMiniGame();
                                } else {
                                    finished = updateThirdMiniGame();
                                }
                                if (finished) {
                                    prevMode = mode;
                                    gfx.setClip(0, 0, 320, 240);
                                    if (inChallenge) {
                                        mode = 16;
                                        refreshPauseScreen();
                                    } else {
                                        mode = 0;
                                    }
                                    nextMode = -1;
                                    World.darkScreen = false;
                                    dirtyFlags |= 0x7f;
                                }
                                return;
                            }
                        case 88:
                            gfx.setClip(0, 24, 320, 195);
                            World.paintActionMenu(gfx, subState);
                            // The action menu waits for its animation. Then subState 3 runs the
                            // action, or opens stats (mode 67) for attributes 20 and 26, and other
                            // menus go one level deeper.
                            if (uiAnims[4].isDone()) {
                                if (subState == 3) {
                                    int actionId;
                                    int attribute;
                                    if ((attribute = World.getAttribute(actionId = World.actionIds[selection], 5)) != 20 && attribute != 26) {
                                        World.updateAction(true, false);
                                        break;
                                    }
                                    frameCounter = 0;
                                    nextMode = 67;
                                    break;
                                }
                                // The path holds at most three levels.
                                if (menuDepth < 3) {
                                    menuPath[menuDepth++] = selection;
                                    if (menuDepth == 1 && questState[0] == World.targetNpc && questState[4] == selection && selection != 2
                                            && checkEvent(8, World.targetNpc, menuPath[0], menuPath[1]) == 1) {
                                        actionCooldown = 5;
                                        menuDepth = 0;
                                        nextMode = 13;
                                        break;
                                    }
                                    World.openMenu(gfx, 4);
                                }
                            }
                            break;
                        case 90:
                            if (runExtraMenu()) {
                                fullRedraw = true;
                                dirtyFlags |= 0x7f;
                                subState = -1;
                                nextMode = 32;
                                menuTimer = 35;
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
                    if (World.darkScreen && mode != 22 && mode != 67 && mode != 19 && mode != 68) {
                        gfx.setClip(0, 24, 320, 195);
                        gfx.setColor(0);
                        gfx.fillRect(0, 24, 320, 195);
                        if (nextMode == -1) {
                            World.darkScreen = false;
                        }
                    } else if (mode == 20) {
                        if (frameCounter == 0) {
                            gfx.setClip(0, 0, 320, 240);
                            // Positions carry 8 fraction bits, so posX >> 8 and posY >> 8 give
                            // pixels.
                            uiAnims[5].sprite.paintAnimFrame(gfx, 3, 0, uiAnims[5].posX >> 8, uiAnims[5].posY >> 8, 0, 0, 0);
                        }
                        // The transition time grows by frameDelta until the transition reports
                        // done or a full redraw cuts it short.
                        if (!updateTransition(transitionTime, 0) && !fullRedraw) {
                            transitionTime += (int) frameDelta;
                        } else {
                            transitionTime = 0;
                            nextMode = 22;
                        }
                    } else if (mode == 22) {
                        // Here transitionTime is a step counter: 0 clears the caches, 1 enters the
                        // location.
                        if (transitionTime == 0) {
                            skipRedraw = false;
                            mapCache = null;
                            overlayCache = null;
                            World.transitionStep = 0;
                            transitionTime = 1;
                        } else if (transitionTime == 1) {
                            World.enterLocation(gfx, currentLocation);
                        }
                    } else if (mode == 21) {
                        if (nextMode == -1) {
                            if (!updateTransition(transitionTime, 1) && !fullRedraw) {
                                transitionTime += (int) frameDelta;
                            } else {
                                nextMode = 0;
                                World.refreshHud(true, true);
                                if (World.demoMode && currentLocation == 4) {
                                    startMiniGame(GloftPSID.random(2, 4), GloftPSID.random(1, 6), GloftPSID.random(0, 2) == 0);
                                }
                            }
                        }
                    } else if (mode != 67 && mode != 90 && mode != 19 && mode != 68) {
                        if (fullRedraw) {
                            dirtyFlags |= 0x7f;
                        }
                        paintBackground(gfx);
                        paintCharacters(gfx);
                        paintEffects(gfx);
                        paintHud(gfx);
                        if (mode == 16) {
                            paintPopup(gfx);
                            paintPauseOverlay(gfx);
                        }
                        if (actionCooldown > 0) {
                            actionCooldown--;
                        }
                        if (mode == 15) {
                            if (frameCounter == 0) {
                                World.refreshHud(false, true);
                            }
                            Npc.paintMessage(gfx);
                        }
                        // phase is frameCounter mod 10. The clock repaints on even phases, and the
                        // HUD repaints partly on phases 1 to 9. On phase 0 it repaints fully every
                        // 40th frame and partly otherwise.
                        int phase = frameCounter % 10;
                        if (fullRedraw) {
                            World.refreshHud(true, true);
                        }
                        gfx.setClip(0, 0, 320, 240);
                        if ((phase & 1) == 0 || fullRedraw) {
                            World.paintClock(gfx);
                        }
                        World.resetSelection();
                        if (phase != 0 && mode != 5 && !fullRedraw) {
                            World.paintHud(true);
                        } else if (nextMode < 0) {
                            if (mode != 5 && !fullRedraw) {
                                World.paintHud(frameCounter % 40 != 0);
                            } else {
                                World.paintHud(false);
                            }
                        }
                        if (mode == 0) {
                            Npc.paintHints(gfx);
                        }
                        // The tip box shows for the target during event modes, or after idling
                        // with a target. It is suppressed, resetting tipTimer, in free play within
                        // 500 ms of idle, in modes 85, 86 and 18, in challenges, in cutscenes, and
                        // just after mode 16.
                        if (World.targetNpc != -1 && (mode == 9 || mode == 10 || mode == 12 || mode == 7)
                                || Npc.idleTime != 0L && World.targetNpc != -1 && mode != 14 && mode != 4 && mode != 3 && mode != 15) {
                            if (mode == 0 && (World.targetNpc == -1 || Npc.idleTime <= 500L) || mode == 85 || mode == 86 || inChallenge || cutsceneActive || mode == 18
                                    || prevMode == 16) {
                                Npc.tipTimer = 0L;
                            } else {
                                Npc.paintTip(gfx, 146, mode == 0);
                            }
                        }
                        if (World.targetPlace != -1 && mode == 3) {
                            gfx.setClip(0, 24, 320, 195);
                            int actionId;
                            int attribute;
                            int minutes;
                            // Place actions show their duration (value 2) and their cost in boxes
                            // above the map.
                            if ((minutes = World.getActionValue(attribute = World.getAttribute(actionId = World.actionIds[selection], 5), 2)) > 0) {
                                Npc.fillBox(gfx, 0, 27, 104, 16, 13092848, 16777215, 0);
                                uiSprites[3].paintAnimFrame(gfx, 25, 0, -2, 25, 0, 0, 0);
                                font.drawString(gfx, World.formatTime(minutes * 60L, false), 17, 31, 20, 1);
                            }
                            int actionCost = World.actionCosts[World.getActionValue(attribute, -1)];
                            int cost;
                            if ((cost = World.computeCost(npcs[0], World.costTable, actionCost + 6, false, true)) > 0) {
                                Npc.fillBox(gfx, 104, 27, 104, 16, 16768667, 16777215, 0);
                                uiSprites[3].paintAnimFrame(gfx, 38, 0, 99, 28, 0, 0, 0);
                                font.drawString(gfx, new StringBuffer().append("-").append(World.formatCost(cost)).toString(), 204, 31, 24, 1);
                            }
                        }
                    }
                    paintSoftkeys();
                    // skipRedraw survives only while a location change is queued in play.
                    if (skipRedraw && (state != 8 || nextMode != 22)) {
                        skipRedraw = false;
                    }
                    // Mode changes take effect at the end of the frame. frameCounter restarts at 0
                    // so the new mode's first-frame setup runs.
                    if (state == 8) {
                        frameCounter++;
                        if (progressData != null && progressData[5254] != -1 && mode == 0 && prevMode == 0 && nextMode == -1) {
                            progressData[5254] = -1;
                        }
                        prevMode = mode;
                        if (nextMode >= 0) {
                            mode = nextMode;
                            nextMode = -1;
                            frameCounter = 0;
                            World.refreshHud(false, true);
                        }
                    }
                    break;
                }
            case 15:
                {
                    AnimPlayer mapAnim = uiAnims[7];
                    AnimPlayer cursorAnim = uiAnims[2];
                    if (fullRedraw) {
                        mapAnim.setAnim(mapAnim.anim);
                        mapAnim.paint(gfx);
                    }
                    if (subState == -1) {
                        tempValues[0] = 0;
                        tempValues[1] = 0;
                        subState = -2;
                        questState[2] = -1;
                        GloftPSID.playSound(22, -1);
                    }
                    if (subState == -2) {
                        // Seven fade steps run before the map is released. Mode 30 carries the
                        // same counter on to 14, so the fade takes fourteen frames in all before
                        // tempValues[1] marks it done.
                        if (tempValues[0] < 7) {
                            paintFadeStep(gfx);
                            tempValues[0]++;
                            return;
                        }
                        World.releaseMap();
                        World.mapBuffer = null;
                        World.mapGraphics = null;
                        // Region selection starts at the region of the current location. From here
                        // subState holds a region index from 0 to 7, which indexes regionLinks and
                        // the travelTimes column.
                        subState = Npc.placeRegion[currentLocation];
                        mode = 30;
                        mapAnim.setAnim(32);
                        // 40960 is 160 << 8 and 30720 is 120 << 8 in the 8-bit fixed point of
                        // AnimPlayer positions, which puts the map at the middle of the 320 by 240
                        // screen.
                        mapAnim.posX = 40960;
                        mapAnim.posY = 30720;
                        cursorAnim.anim = -1;
                    } else if (subState <= -3) {
                        mapAnim.paint(gfx);
                        paintMenu(gfx, false, true, false);
                        if (Npc.paintMessage(gfx)) {
                            mode = 30;
                            subState = -subState - 3;
                        }
                    } else {
                        menuState[2] = 497 + subState;
                        if (keys[13] < 0) {
                            GloftPSID.playTrack(2);
                            if (mode == 31) {
                                mode = 30;
                            } else {
                                state = 8;
                                mode = 22;
                                returnToMenu = true;
                                transitionTime = 0;
                            }
                        } else if (keys[6] > 0 && !hintsOff) {
                            hintUntil = currentTime + 4000L;
                        }
                        if (mode == 31) {
                            updateMenu(false);
                            paintMenu(gfx, false, true, true);
                            if (firePressed || keys[14] < 0) {
                                if (menuState[0] == menuState[1] - 1) {
                                    mode = 30;
                                } else {
                                    int place = menuItems[menuState[0]] - 191;
                                    if (Npc.placeOpen[place] == 0) {
                                        alertShown = true;
                                        Npc.showMessage(561);
                                        // Encode the current region as a negative state so the
                                        // message branch runs next frame. Region 2 becomes -2 and
                                        // then -5.
                                        subState *= -1;
                                        subState -= 3;
                                    } else {
                                        if (place == currentLocation) {
                                            questState[2] = homeLocation;
                                        }
                                        triggerEvent(20, place);
                                        // Travel time comes from an 8 by 8 table: the row is the
                                        // region of the current place and the column is the chosen
                                        // region. The byte is read as 0 to 255 minutes. A stored
                                        // 45 adds 45 * 60 * 1000 / 60 = 45000 to gameTime.
                                        int minutes = Npc.travelTimes[Npc.placeRegion[currentLocation] * 8 + subState] & 0xff;
                                        World.gameTime += minutes * 60L * 1000L / 60L;
                                        World.paintHud(true);
                                        state = 8;
                                        travelTo(place);
                                        playerStats[5] += 2;
                                    }
                                }
                            }
                            paintTitleBar(-21, 540);
                        } else if (mode == 30) {
                            mapAnim.paint(gfx);
                            paintTitleBar(-21, 540);
                            if (tempValues[1] == 0) {
                                if (tempValues[0] < 14) {
                                    paintFadeStep(gfx);
                                    tempValues[0]++;
                                    return;
                                }
                                splashSprites[0] = null;
                                tempValues[1] = 1;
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
                                cursorAnim.anim = -1;
                                subState = next;
                            }
                            int count = 0;
                            // The place order is walked twice. The first pass counts the unlocked
                            // places of the region and sizes the menu, and the second fills it.
                            // Item 364 is appended after the places, and mode 31 treats that last
                            // entry as the way back to region selection.
                            for (int pass = 0; pass < 2; pass++) {
                                for (int index = 0; index < Npc.placeRegion.length; index++) {
                                    byte place = Npc.placeOrder[index];
                                    if (Npc.placeRegion[place] == subState && Npc.unlocked[place] == 1) {
                                        if (pass == 1) {
                                            menuItems[count] = 191 + place;
                                            // Mark the place of the current trade. The
                                            // closed-place icon set just after takes precedence
                                            // when both apply.
                                            if (World.progress[25] != -1 && place == World.progress[24]) {
                                                menuIcons[count] = 7;
                                            }
                                            if (Npc.placeOpen[place] == 0) {
                                                menuIcons[count] = 117;
                                            }
                                        }
                                        count++;
                                    }
                                }
                                if (pass == 0) {
                                    initMenu(count, 0, true);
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
                            paintMenu(gfx, true, true, false);
                        }
                        if (subState >= 0 && mode == 31 || mode == 30) {
                            byte region = Npc.placeRegion[currentLocation];
                            int minutes;
                            if ((minutes = Npc.travelTimes[region * 8 + subState] & 0xff) > 0) {
                                Npc.fillBox(gfx, 0, 2, 104, 16, 13092848, 16777215, 0);
                                uiSprites[3].paintAnimFrame(gfx, 25, 0, -2, 0, 0, 0, 0);
                                font.drawString(gfx, World.formatTime(minutes * 60L, false), 17, 6, 20, 1);
                            }
                        }
                    }
                    if (cursorAnim.anim == -1) {
                        cursorAnim.setAnim(2);
                    }
                    // Leaving the map frees its sprite and background image.
                    if (state != 15) {
                        uiSprites[12] = null;
                        backgroundImage = null;
                        System.gc();
                    }
                    frameCounter++;
                    return;
                }
            case 16:
                {
                    AnimPlayer bookAnim = uiAnims[7];
                    switch (mode) {
                        case -1:
                            // Leaving the book returns to free play. With idleTime at 1000, above
                            // the 500 ms limit, the target tip can show at once.
                            GloftPSID.playTrack(2);
                            state = 8;
                            mode = 0;
                            World.refreshHud(true, true);
                            Npc.idleTime = 1000L;
                            World.cachedPath = null;
                            frameCounter = 0;
                            break;
                        case 26:
                            if (frameCounter == 0 || fullRedraw) {
                                clearScreen();
                                // 31744 is 124 << 8, four pixels below the screen center used by
                                // the other book pages.
                                bookAnim.posX = 40960;
                                bookAnim.posY = 31744;
                                bookAnim.setAnim(13);
                                bookAnim.paint(gfx);
                            }
                            if (keys[13] < 0) {
                                mode = -1;
                            }
                            break;
                        case 27:
                            {
                                gfx.setClip(0, 0, 320, 240);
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
                                        for (int item = 0; item < npcs[0].stats.length; item++) {
                                            if ((Npc.getItemInfo(item, 1) & 1) != 1) {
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
                                    clearScreen();
                                    bookAnim.posX = 40960;
                                    bookAnim.posY = 31744;
                                    bookAnim.setAnim(18);
                                    bookAnim.paint(gfx);
                                }
                                AnimPlayer arrowAnim;
                                (arrowAnim = uiAnims[9]).setAnim(19);
                                arrowAnim.posX = 40960;
                                arrowAnim.posY = 31744;
                                arrowAnim.paint(gfx);
                                arrowAnim.update();
                                if (keys[13] >= 0 && keys[6] >= 0) {
                                    break;
                                }
                                mode = -1;
                                break;
                            }
                        case 28:
                            {
                                Npc friend = null;
                                int entry = listState[1];
                                int friendIndex = -1;
                                if (entry >= 0) {
                                    friendIndex = Npc.friendList[entry];
                                }
                                if (friendIndex >= 0) {
                                    friend = npcs[friendIndex];
                                }
                                if (frameCounter != 0 && !fullRedraw) {
                                    if (menuState[1] > 0) {
                                        paintMenu(gfx, false, false, true);
                                        updateMenu(false);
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
                                        if (World.progress[25] > 0) {
                                            Npc.showQuestion(575);
                                            break;
                                        }
                                        Npc.askQuestion(new StringBuffer().append(GloftPSID.getString(571)).append(GloftPSID.getString(friend.stats[1]))
                                                .append(GloftPSID.getString(570)).append(GloftPSID.getString(listState[3]))
                                                .append(GloftPSID.getString(572)).toString());
                                        break;
                                    }
                                    if (menuState[1] < 0) {
                                        paintConfirmDialog(gfx, 532, 249, 2);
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
                                                        if (Npc.tradeAvailable[1] == 1) {
                                                            World.progress[24] = 0;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 192:
                                                        if (Npc.tradeAvailable[0] == 1) {
                                                            World.progress[24] = 1;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 195:
                                                        if (Npc.tradeAvailable[3] == 1) {
                                                            World.progress[24] = 4;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 197:
                                                        if (Npc.tradeAvailable[2] == 1) {
                                                            World.progress[24] = 6;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 198:
                                                        if (Npc.tradeAvailable[5] == 1) {
                                                            World.progress[24] = 7;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    case 200:
                                                        if (Npc.tradeAvailable[4] == 1) {
                                                            World.progress[24] = 9;
                                                            break;
                                                        }
                                                        unavailable = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (unavailable) {
                                                    alertShown = true;
                                                    Npc.showText(GloftPSID.getString(561));
                                                    mode = -1;
                                                    break;
                                                }
                                                // progress 25 holds the friend in the trade, 24 the
                                                // place and 26 the current target NPC. tradeTarget
                                                // keeps the friend's position at this moment.
                                                World.progress[25] = (byte) friendIndex;
                                                World.progress[24] = (byte) (menuItems[menuState[0]] - 191);
                                                Npc.showText(new StringBuffer().append(GloftPSID.getString(friend.stats[1]))
                                                        .append(GloftPSID.getString(569)).append(GloftPSID.getString(listState[3])).toString());
                                                Npc.returnToMap = true;
                                                World.progress[26] = (byte) World.targetNpc;
                                                Npc.tradeTarget[0] = npcs[World.progress[25]].position[0];
                                                Npc.tradeTarget[1] = npcs[World.progress[25]].position[1];
                                                mode = -1;
                                            }
                                        }
                                        break;
                                    }
                                    bookAnim.posX = 40960;
                                    bookAnim.posY = 31744;
                                    bookAnim.setAnim(20);
                                    int[] listOrigin = bookAnim.getMarker(11);
                                    // listOrigin is in whole pixels, so it is shifted into the
                                    // 8-bit fixed point of posX.
                                    bookAnim.posX = listOrigin[0] << 8;
                                    int count = 0;
                                    // Friends fill the list from the start, and the first entry
                                    // below 1 ends it.
                                    for (int index = 0; index < Npc.friendList.length && Npc.friendList[index] >= 1; index++) {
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
                                    for (index = first; index < last && Npc.friendList[index] >= 1; index++) {
                                        gfx.setClip(0, 0, 320, 240);
                                        if (listState[2] - first == row) {
                                            bookAnim.setAnim(21);
                                            listState[1] = index;
                                        } else {
                                            bookAnim.setAnim(22 + row % 2);
                                        }
                                        int[] rowRect = bookAnim.getRect();
                                        listState[0] = index;
                                        // Rows are stacked by the height of the row frame, taken
                                        // from its rectangle as entry 3 minus entry 1.
                                        bookAnim.posY = (listOrigin[1] << 8) + row * (rowRect[3] - rowRect[1]);
                                        // Only rows that may have changed are repainted: the
                                        // selected row, the previously selected one, the first
                                        // frames, the frame after a reset (listState[4] == -1),
                                        // and every row after the window scrolls.
                                        if (listState[0] == listState[1] || listState[0] == listState[4] || frameCounter <= 3 || listState[4] == -1 || first != listState[5]) {
                                            bookAnim.paint(gfx);
                                        }
                                        row++;
                                    }
                                    listState[5] = first;
                                    if (listState[4] == -1) {
                                        listState[4] = 0;
                                    }
                                    if (index == 0) {
                                        font.drawString(gfx, GloftPSID.getString(521), 160, 120, 3, 0);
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
                                            if (World.progress[31] != 1 && hasTradeOffer()) {
                                                initMenu(2, 0, true);
                                                menuItems[0] = 603;
                                                menuItems[1] = 604;
                                            } else {
                                                initMenu(1, 0, true);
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
                                    AnimPlayer arrowAnim;
                                    (arrowAnim = uiAnims[9]).setAnim(37);
                                    arrowAnim.posX = 40960;
                                    arrowAnim.posY = 30720;
                                    // 32000 is 125 << 8. It replaces the value set on the line
                                    // above.
                                    arrowAnim.posY = 32000;
                                    arrowAnim.paint(gfx);
                                    arrowAnim.update();
                                    break;
                                }
                                clearScreen();
                                bookAnim.posX = 40960;
                                bookAnim.posY = 31744;
                                bookAnim.setAnim(20);
                                bookAnim.paint(gfx);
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
                                paintMenu(gfx, false, false, true);
                                updateMenu(false);
                                frameCounter++;
                                World.refreshHud(false, true);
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
                                    if (Npc.tradeAvailable[0] == 1 && Npc.placeOpen[1] == 1) {
                                        anyTrade = true;
                                    } else if (Npc.tradeAvailable[2] == 1 && Npc.placeOpen[6] == 1) {
                                        anyTrade = true;
                                    } else if (Npc.tradeAvailable[5] == 1 && Npc.placeOpen[7] == 1) {
                                        anyTrade = true;
                                    } else if (Npc.tradeAvailable[1] == 1 && Npc.placeOpen[0] == 1) {
                                        anyTrade = true;
                                    } else if (Npc.tradeAvailable[3] == 1 && Npc.placeOpen[4] == 1) {
                                        anyTrade = true;
                                    } else if (Npc.tradeAvailable[4] == 1 && Npc.placeOpen[9] == 1) {
                                        anyTrade = true;
                                    }
                                    if (anyTrade) {
                                        initMenu(6, 0, true);
                                        menuState[2] = 603;
                                        menuState[3] = 495;
                                        menuState[5] = -1;
                                        int count = 0;
                                        if (World.progress[31] == 0) {
                                            if (Npc.tradeAvailable[0] == 1 && Npc.placeOpen[1] == 1) {
                                                menuItems[count++] = 192;
                                            }
                                            if (Npc.tradeAvailable[2] == 1 && Npc.placeOpen[6] == 1) {
                                                menuItems[count++] = 197;
                                            }
                                            if (Npc.tradeAvailable[5] == 1 && Npc.placeOpen[7] == 1) {
                                                menuItems[count++] = 198;
                                            }
                                            if (Npc.tradeAvailable[1] == 1 && Npc.placeOpen[0] == 1) {
                                                menuItems[count++] = 191;
                                            }
                                            if (Npc.tradeAvailable[3] == 1 && Npc.placeOpen[4] == 1) {
                                                menuItems[count++] = 195;
                                            }
                                            if (Npc.tradeAvailable[4] == 1 && Npc.placeOpen[9] == 1) {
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
                                int friendIndex = Npc.friendList[listState[1]];
                                Npc friend = npcs[friendIndex];
                                // Friends tied to the current trade (progress 25 or 26) cannot be
                                // removed and get an explanation instead.
                                if (friendIndex != World.progress[25] && friendIndex != World.progress[26]) {
                                    dialogType = 1;
                                    Npc.askQuestion(new StringBuffer().append(GloftPSID.getString(605)).append(GloftPSID.getString(friend.stats[1]))
                                            .append(GloftPSID.getString(1272)).toString());
                                    mode = 78;
                                } else {
                                    Npc.showText(new StringBuffer().append(GloftPSID.getString(606)).append("{")
                                            .append(GloftPSID.getString(friend.stats[1])).append("} ").append(GloftPSID.getString(607))
                                            .toString());
                                    mode = 79;
                                }
                                frameCounter = 0;
                                break;
                            }
                        case 78:
                            paintConfirmDialog(gfx, 532, 249, 2);
                            frameCounter++;
                            if (firePressed) {
                                if (selectedOption == 0) {
                                    Npc removed;
                                    (removed = npcs[Npc.friendList[listState[1]]]).target = null;
                                    // Removal shifts every later entry down by one and reads up to
                                    // entry 49. The list therefore needs at least 50 entries, and
                                    // it stays packed from the start.
                                    for (int index = listState[1]; index < 49; index++) {
                                        Npc.friendList[index] = Npc.friendList[index + 1];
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
                                Npc.paintMessage(gfx);
                                if (firePressed) {
                                    Npc.messageQueue.removeAllElements();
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
                    gfx.setClip(0, 0, 320, 240);
                    // The HUD is painted with the book animation at a fixed spot. Position and
                    // anim are then restored so the page itself does not move.
                    if (state != 8 && (frameCounter == 0 || fullRedraw)) {
                        if (mode == 28 || mode >= 77) {
                            World.refreshHud(true, mode < 77 && menuState[1] == 0);
                        }
                        AnimPlayer anim;
                        int savedX = (anim = uiAnims[7]).posX;
                        int savedY = anim.posY;
                        int savedAnim = anim.anim;
                        anim.posX = 40960;
                        anim.posY = 30720;
                        World.hudMode = -1;
                        World.paintHud(false);
                        anim.posX = savedX;
                        anim.posY = savedY;
                        anim.anim = savedAnim;
                    }
                    if (state != 8 && mode >= 0 && mode != 77 && mode != 78 && mode != 79) {
                        if (mode > 0) {
                            // The tab animation is 8 plus twice the tab offset, so modes 26, 27
                            // and 28 give 8, 10 and 12. Frame anim - 1 is painted first as a
                            // static backdrop.
                            int tabAnim = 8 + (mode - 26 << 1);
                            uiAnims[8].setAnim(tabAnim);
                            uiAnims[8].posX = 40960;
                            uiAnims[8].posY = 31744;
                            uiAnims[8].sprite.paintAnimFrame(gfx, uiAnims[8].anim - 1, 0, 160, 124, 0, 0, 0);
                            uiAnims[8].paint(gfx);
                            uiAnims[8].update();
                        }
                        if (Npc.dialogText == null) {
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
                    paintPauseFooter();
                    return;
                }
            case 18:
                runStoryScreen(0);
                return;
            case 19:
                runStoryScreen(1);
                return;
            case 20:
                frameCounter++;
                // Options return to the main menu. A change with a save present rewrites the
                // options while keeping the current hint and reminder settings.
                if (runOptionsScreen(17, 2)) {
                    state = 6;
                    subState = -1;
                    if (optionsChanged && hasSave) {
                        // reload the saved options, keep the current hint and reminder settings, then save again
                        tempValues[1] = hintsOff ? 1 : 0;
                        tempValues[2] = reminderStage;
                        syncOptions(false, false, false, false);
                        hintsOff = tempValues[1] != 0;
                        reminderStage = tempValues[2];
                        syncOptions(true, false, true, false);
                    }
                    // The menu music restarts only when track 0 is not already playing.
                    if (!GloftPSID.isTrackPlaying(0)) {
                        GloftPSID.playTrack(2);
                        return;
                    }
                }
                break;
            case 21:
                frameCounter++;
                if (runHelpScreen(33, 2)) {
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
                        GloftPSID.loadSoundBank("/3", 24);
                        GloftPSID.closePack();
                        // A 320 by 240 map buffer exists only while these pages are open; it is
                        // dropped on exit.
                        World.mapBuffer = Image.createImage(320, 240);
                        World.mapGraphics = World.mapBuffer.getGraphics();
                    }
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 320, 240);
                    try {
                        paintTitleBar(-21, 595);
                    } catch (Exception e) {}
                    // mode counts the pages as string ids from 0. Reaching page 13 acts as back.
                    String page = GloftPSID.getString(mode);
                    if (mode == 13) {
                        keys[13] = -1;
                    }
                    if (keys[13] < 0) {
                        subState = -1;
                        mode = -1;
                        transitionTime = -1;
                        state = 6;
                        GloftPSID.loadSoundBank("/3", 2);
                        GloftPSID.closePack();
                        World.mapBuffer = null;
                        World.mapGraphics = null;
                        if (!GloftPSID.isTrackPlaying(0)) {
                            GloftPSID.playTrack(2);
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
                    font.drawString(gfx, page, 160, 120, 3, 0);
                    if (keys[14] >= 0 && !firePressed) {
                        break;
                    }
                    mode++;
                    return;
                }
            case 23:
                if (runExtraMenu()) {
                    subState = -1;
                    state = 6;
                    GloftPSID.loadSoundBank("/3", 2);
                    GloftPSID.closePack();
                    if (!GloftPSID.isTrackPlaying(0)) {
                        GloftPSID.playTrack(2);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }
}
