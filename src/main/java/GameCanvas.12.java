import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields, so every instance shares it. screenState selects the
 * branch that runLoadState and runGameState run on each call. Several states advance a step at a
 * time through loadStep or subState.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int screenState;
    static int loadStep;
    static boolean forceRedraw;
    static boolean soundEnabled;
    static Unit[] units;
    static Sprite2[] animations;
    static boolean paused;
    static int subState;
    static int selectedIndex;
    static int pendingIndex = -1;
    static int tickCount = 0;
    static int menuIndex;
    static boolean busy2;
    static int offsetX;
    static int offsetY;
    static Sprite[] menuItems;
    static Sprite[] buttons;
    static Sprite[] dialogLabels;
    static Sprite[] buttons2;
    static Sprite[] tiles;
    static Sprite2[] frames;
    static Sprite[] fonts;
    static Image[] images;
    static Image[] images2;
    static boolean animating3;
    static int viewLeft;
    static int viewTop;
    static boolean dialogOpen;
    static boolean menuOpen;
    static boolean exitRequested;
    static boolean retryRequested;
    static int itemCount;
    static int levelIndex;
    static int activeIndex;
    static int unitCount;
    static int countE;
    static int bonusCount;
    static boolean cursorMoved;
    static int queueSize;
    static int rowCount;
    static int turnCount;
    static int ammo;
    static boolean actionPending;
    static boolean hitRegistered;
    static boolean levelComplete;
    static int zoneIndex;
    static boolean aborted;
    static int actionCounter;
    static boolean drawEnabled;
    static int groupIndex;
    static int attackIndex;
    static int anchorIndex;
    static boolean charged = false;
    static boolean announced;
    static boolean arrived;
    static boolean isAnimating;
    static boolean isDefending;
    static boolean autoMode;
    static boolean activated;
    static boolean[] flagsA;
    static boolean[] flagsB;
    static boolean allClear;
    static boolean frozen;
    static int actionCount;
    static int nextState = 0;
    static boolean hasPendingAction = false;
    static boolean animationDone;
    static int musicVolume = 0;
    static byte[] byteDataA;
    static boolean blinkOn;
    static int randomSeed;
    static boolean bonusActive;
    static boolean armed;
    static boolean pausedMusic;
    static int cameraLimit = 120;
    static int clearCount = 0;
    static int bonusAmount = 0;
    static int bonusValue = 0;
    static byte[] levelCosts;
    static byte[] hintData;
    static int baseBonus = 0;
    static int bestRank = 0;
    static int pendingTarget;
    static int afterState;
    static boolean chargeSent;
    static int cursorIdx;
    static int levelCursor;
    static boolean exitToMap;
    static boolean cameraLocked;
    static boolean countdownActive;
    static int[] bonusCounts = {0, 0, 0, 0, 0, 0, 0, 0};
    static int comboCount;
    static boolean chainActive;
    static boolean cursorBlocked;
    static int endCode;
    static boolean canDrop;
    static int animFrame2;
    static boolean bossDead;
    static boolean hintShown;
    static boolean itemUsed;
    static boolean clipSet;
    static boolean movePending;
    static int selectedTile;
    static boolean pathFound;
    static boolean queueReady;
    static boolean roundOver;
    static int scoreDelta;
    static int unitDelta;
    static int activeWeapon = -1;
    static byte[] blockedA;
    static byte[] blockedB;
    static byte[] blockedC;
    static int currentUnit;
    static int enemyIndex;
    static boolean dialogHandled;
    static int highlightColor;
    static int delay;
    static int dropTarget;
    static boolean doubleMove;
    static byte[] extraCounts;
    static int[] hashes;
    static boolean enemyIdle;
    static boolean enemyKilled;
    static boolean enemyMoved;
    static boolean escapeReady;
    static boolean eventStarted;
    static boolean eventUpdated;
    static boolean eventVisible;
    static boolean isBackdrop;
    static boolean drawDirty;
    static boolean isLocked2;
    static boolean exitLocked;
    static int[] slots;
    static boolean hasStood;
    static int layerIndex;
    static boolean focusChanged;
    static boolean fastForward;
    static boolean dialogDone;
    static int dialogType;
    static int fadeStart;
    static int camTargetX;
    static int camTargetY;
    static int targetX3;
    static int targetY3;
    static int actionStartTime;
    static byte[] profileBytes;
    static byte[] saveFlags;
    static int musicVolume2;
    static int progressPercent;
    static boolean isCutscene;
    static boolean blinking2;
    static byte[] heroState;
    static boolean goalReached;
    static boolean gateUnlocked;
    static boolean gateVisible;
    static boolean gameExited;
    static boolean gridReady;
    static int[] bonusTable;
    static int gridCount;
    static int[] effects;
    static boolean gridLocked;
    static boolean gridMoved;
    static boolean goalPending;
    static boolean resetFlag;
    static int groupTarget;
    static byte commandId;
    static boolean advanceReady;
    static int slotCount;
    static int[] enemyStats;
    static boolean[] levelSolved;
    static byte[] scriptData;
    static boolean jumpReady;
    static int jumpStep;
    static boolean jumpCharged;
    static byte[] saveBuffer;
    static byte[] mapCoords;
    static byte[] hitChance;
    static byte[] counterChance;
    static byte[] iconData;
    static byte[] mapData;
    static byte[] scriptData2;
    static boolean initialized;
    static int bonusLevel;
    static Graphics graphics;
    static byte[] keyStates;
    static long clockMillis;

    /** Runs one step of the game start and level loading sequences. */
    final void runLoadState() throws Exception {
        switch (screenState) {
            case 0: {
                // Marks the game as not yet set up and goes straight to the first-load state 4.
                initialized = false;
                setGameState(4);
                return;
            }
            case 1: {
                loadAllData();
                return;
            }
            case 4: {
                Level.currentLevel = 4;
                bonusLevel = 0;
                GloftDEHO.openPack("/28");
                iconData = readByteArray(9);
                counterChance = readByteArray(10);
                mapData = readByteArray(11);
                scriptData2 = readByteArray(12);
                mapCoords = readByteArray(13);
                hitChance = readByteArray(14);
                levelCosts = readByteArray(15);
                hintData = readByteArray(16);
                GloftDEHO.closePack();
                graphics.setClip(0, 0, 128, 250);
                fillBox(0, 0, 128, 250, 0);
                GloftDEHO.showProgress(9, 250);
                GloftDEHO.openPack("/26");
                GloftDEHO.loadSound(0);
                GloftDEHO.closePack();
                System.gc();
                GloftDEHO.loadPackImages("/0", 0, 1, 2);
                // Each array field is cleared before it is reallocated. The old array is then
                // unreachable while the new one is allocated, so a collection triggered by that
                // allocation can reclaim it.
                if (images != null) {
                    images = null;
                }
                images = new Image[5];
                if (images2 != null) {
                    images2 = null;
                }
                images2 = new Image[1];
                loadSprites("/6", 0, true);
                if (frames != null) {
                    frames = null;
                }
                frames = new Sprite2[74];
                if (fonts != null) {
                    fonts = null;
                }
                fonts = new Sprite[1];
                // State 48 is entered with loadStep 0 and no action pending. The field resets
                // below must stay in this order after setGameState so they are not overwritten.
                setGameState(48);
                subState = -1;
                actionPending = false;
                loadStep = 0;
                loadTable();
                cameraLocked = true;
                graphics.setClip(0, 0, 128, 116);
                fillBox(0, 0, 128, 116, 0);
                // The cast keeps only the low 32 bits of the clock as the seed.
                randomSeed = (int) clockMillis;
                if (slots != null) {
                    slots = null;
                }
                slots = new int[4];
                if (profileBytes != null) {
                    profileBytes = null;
                }
                profileBytes = new byte[24];
                if (saveFlags != null) {
                    saveFlags = null;
                }
                saveFlags = new byte[5];
                // persistGame(false) returning true means a save was read into saveBuffer. Its 24
                // profile bytes start at offset 14, and byte 9 holds musicVolume2. With no save,
                // the defaults are set and written at once with persistGame(true).
                if (persistGame(false)) {
                    // Copies exactly the 24 bytes that fit profileBytes.
                    for (int idx = 0; idx < 24; idx++) {
                        profileBytes[idx] = saveBuffer[14 + idx];
                    }
                    musicVolume2 = saveBuffer[9];
                } else {
                    saveFlags[0] = 1;
                    profileBytes[0] = 1;
                    musicVolume2 = 1;
                    persistGame(true);
                }
                cursorIdx = 0;
                levelCursor = -1;
                selectedTile = -1;
                busy2 = false;
                return;
            }
            case 5: {
                if (soundEnabled) {
                    graphics.setClip(0, 0, 128, 116);
                    isCutscene = false;
                    drawMenuBackground(false, endCode == 2);
                    levelComplete = true;
                }
                Log.debug("(2) AFTER INTER-LEVEL MINIGAME FULLY UNLOADED");
                commandId = 0;
                // This loop ends only when unloadStage sets commandId to -1. Each pass releases
                // one more piece of the finished stage.
                while (commandId != -1) {
                    unloadStage(false);
                }
                Log.debug("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                // endCode 1 returns to initGame, and endCode 2 reloads the same level without
                // moving on. Any other value advances Level.currentLevel by
                // LevelOrder.steps[bonusLevel] and then bumps bonusLevel. LevelOrder.steps is
                // therefore read at indexes 0..7, and a ninth advance goes back to initGame.
                if (endCode == 1) {
                    initGame();
                    return;
                }
                if (endCode != 2) {
                    Level.currentLevel += LevelOrder.steps[bonusLevel];
                    bonusLevel++;
                }
                // bonusLevel stays within 0..7 whenever a level loads. It picks pack item 3 +
                // bonusLevel and tables 17/25/33 + bonusLevel in step 4.
                if (bonusLevel > 7) {
                    initGame();
                    return;
                }
                GloftDEHO.loadPackItem("/24", 0, false);
                GloftDEHO.loadPackItems("/24", 2, 1, true);
                loadStep = 0;
                isCutscene = false;
                GloftDEHO.flushCache();
                System.gc();
                System.gc();
                setGameState(6);
                return;
            }
            case 6: {
                if (fonts[0] != null && fonts[0].frameImages != null) {
                    fonts[0].frameImages[2] = null;
                    fonts[0].frameImages[3] = null;
                    System.gc();
                }
                // Progress is saved before the level's images and sounds are released.
                persistGame(true);
                images[2] = null;
                images[1] = null;
                Level.background = null;
                Level.foreground = null;
                GloftDEHO.unloadSounds();
                Log.debug("***** AFTER unload any existing sound");
                GloftDEHO.showProgress(9, 250);
                System.gc();
                setGameState(7);
                // fall through
            }
            // Case 6 falls through to here after setGameState(7), so loading step 0 starts in the
            // same call that finished the unloading. While soundEnabled is set, this case only
            // resets loadStep and returns to state 6, which repeats the unload before loading is
            // tried again.
            case 7: {
                if (soundEnabled) {
                    loadStep = 0;
                    setGameState(6);
                    return;
                }
                // Integer division gives 0..10, not a percentage. loadStep 4 gives 400 / 9 = 44,
                // then 44 / 10 = 4. loadStep 9 gives 900 / 9 / 10 = 10.
                progressPercent = 100 * loadStep / 9 / 10;
                if (loadStep == 0) {
                    System.gc();
                    GloftDEHO.loadPackItem("/24", 0, true);
                    System.gc();
                    loadSprites("/7", 0, true);
                    System.gc();
                }
                drawMenuBackground(true, true);
                try {
                    // Steps 0..7 and 9 each run once per call. Step 8 has no branch, so on that
                    // call the background is only redrawn and the counter advanced.
                    switch (loadStep) {
                        case 0: {
                            if (tiles != null) {
                                tiles = null;
                            }
                            tiles = new Sprite[13];
                            if (frames != null) {
                                frames = null;
                            }
                            frames = new Sprite2[74];
                            break;
                        }
                        case 1: {
                            enemyMoved = false;
                            endCode = 0;
                            autoMode = false;
                            animFrame2 = 0;
                            levelComplete = false;
                            advanceReady = false;
                            bonusActive = true;
                            exitRequested = false;
                            retryRequested = false;
                            musicVolume = 0;
                            highlightColor = 1089535;
                            unitCount = 16;
                            bonusCount = 1;
                            countE = 4;
                            ammo = -1;
                            Level.eventCounter = 0;
                            loadLevel(Level.currentLevel);
                            levelIndex = currentUnit;
                            activeIndex = levelIndex;
                            // Unit numbers are 1-based and wrap after unitCount. With unitCount
                            // 16, index 16 becomes 16 % 16 + 1 = 1. The search stops at the first
                            // number after levelIndex whose zero-based entry is not reported by
                            // isNotInList for blockedC. The loop only ends if such a number
                            // exists.
                            while (isNotInList(blockedC, activeIndex - 1) || activeIndex == levelIndex) {
                                activeIndex = activeIndex % unitCount + 1;
                            }
                            enemyIndex = activeIndex;
                            dialogOpen = false;
                            hitRegistered = false;
                            isAnimating = false;
                            isDefending = false;
                            drawEnabled = true;
                            frozen = false;
                            activated = false;
                            allClear = false;
                            animationDone = false;
                            blinkOn = false;
                            blinking2 = false;
                            exitLocked = false;
                            announced = false;
                            jumpReady = false;
                            pausedMusic = false;
                            gateUnlocked = false;
                            gateVisible = false;
                            gameExited = false;
                            countdownActive = false;
                            cameraLimit = 120;
                            clearCount = 0;
                            bonusAmount = 0;
                            bonusValue = 0;
                            pendingTarget = -1;
                            afterState = -1;
                            comboCount = 0;
                            Level.isSpecial = false;
                            for (int idx = 0; idx < Level.specialLevels.length; idx++) {
                                // Level.specialLevels holds 1-based level numbers, hence the + 1
                                // on the 0-based currentLevel.
                                if (Level.specialLevels[idx] == Level.currentLevel + 1) {
                                    Level.isSpecial = true;
                                    break;
                                }
                            }
                            gridReady = false;
                            doubleMove = false;
                            enemyKilled = false;
                            enemyIdle = false;
                            chainActive = false;
                            jumpStep = 0;
                            gridCount = 0;
                            gridMoved = false;
                            gridLocked = false;
                            focusChanged = false;
                            canDrop = true;
                            jumpCharged = false;
                            escapeReady = false;
                            dropTarget = -1;
                            groupTarget = -1;
                            hintShown = false;
                            goalPending = false;
                            itemUsed = false;
                            cursorBlocked = false;
                            movePending = false;
                            pathFound = false;
                            queueReady = true;
                            roundOver = false;
                            scoreDelta = 0;
                            unitDelta = 0;
                            drawDirty = true;
                            goalReached = false;
                            bonusCounts[7] = baseBonus;
                            bonusCounts[6] = bestRank;
                            break;
                        }
                        case 2: {
                            if (byteDataA != null) {
                                byteDataA = null;
                            }
                            byteDataA = new byte[unitCount];
                            if (hashes != null) {
                                hashes = null;
                            }
                            hashes = new int[2];
                            if (effects != null) {
                                effects = null;
                            }
                            effects = new int[10];
                            if (bonusTable != null) {
                                bonusTable = null;
                            }
                            bonusTable = new int[40];
                            if (extraCounts != null) {
                                extraCounts = null;
                            }
                            extraCounts = new byte[3];
                            if (enemyStats != null) {
                                enemyStats = null;
                            }
                            enemyStats = new int[5];
                            if (flagsA != null) {
                                flagsA = null;
                            }
                            flagsA = new boolean[unitCount];
                            if (flagsB != null) {
                                flagsB = null;
                            }
                            flagsB = new boolean[unitCount];
                            if (heroState != null) {
                                heroState = null;
                            }
                            heroState = new byte[8];
                            // mapWidth stays 0 from here until step 4 has read the level tables
                            // and sets the real size.
                            Level.mapWidth = 0;
                            fillInts(bonusTable, 0);
                            if (frames != null) {
                                frames = null;
                            }
                            frames = new Sprite2[74];
                            if (units != null) {
                                units = null;
                            }
                            // Slot 0 is kept separate, and units 1..unitCount follow it. The loop
                            // in step 9 relies on this. Then come countE and bonusCount slots.
                            // With the values set in step 1 (16, 4, 1), the array has 22 entries.
                            units = new Unit[1 + unitCount + countE + bonusCount];
                            if (menuItems != null) {
                                menuItems = null;
                            }
                            menuItems = new Sprite[1 + unitCount + countE + bonusCount];
                            animations = new Sprite2[1 + unitCount + countE + bonusCount];
                            initGrid(true);
                            initColumns(true);
                            GloftDEHO.loadPackItems("/24", 1, 1, true);
                            GloftDEHO.loadPackItems("/24", 3 + bonusLevel, 2, true);
                            if (buttons != null) {
                                buttons = null;
                            }
                            buttons = new Sprite[7];
                            if (dialogLabels != null) {
                                dialogLabels = null;
                            }
                            dialogLabels = new Sprite[17];
                            if (buttons2 != null) {
                                buttons2 = null;
                            }
                            buttons2 = new Sprite[6];
                            break;
                        }
                        case 3: {
                            GloftDEHO.openPack("/17");
                            for (int idx = 0; idx < 16; idx++) {
                                if (!isNotInList(blockedA, idx)) {
                                    if (idx == 12) {
                                        activeWeapon = 0;
                                        loadSprite(12, 0, menuItems, "/17", 2, false, false, true);
                                        bindSprite(12, 0, menuItems);
                                    } else if (idx == 13) {
                                        activeWeapon = 1;
                                        loadSprite(13, 0, menuItems, "/17", 2, false, false, true);
                                        bindSprite(13, 1, menuItems);
                                    } else {
                                        loadSprite(0 + idx, 0, menuItems, "/17", 1, false, false, true);
                                    }
                                }
                            }
                            if (!isNotInList(blockedB, 0)) {
                                loadSprite(20, 0, menuItems, "/17", 1, false, false, true);
                            }
                            GloftDEHO.closePack();
                            break;
                        }
                        case 4: {
                            GloftDEHO.openPack("/28");
                            // Level.dataIndex selects each level's column in the tables read
                            // below. The row from table 8 is kept as Level.levelRow.
                            Level.dataIndex = Level.currentLevel;
                            for (int idx = 0; idx < 8; idx++) {
                                // Each of tables 0..7 holds one byte per level, indexed by
                                // Level.dataIndex.
                                byte[] bytes = readByteArray(0 + idx);
                                Level.levelParams[idx] = bytes[Level.dataIndex];
                            }
                            byte[][] tables;
                            Level.levelRow = (tables = readByteTable(8))[Level.dataIndex];
                            Level.layoutTable = readByteTable(17 + bonusLevel);
                            Level.eventTable = readByteTable(25 + bonusLevel);
                            Level.pointTable = readShortTable(33 + bonusLevel);
                            GloftDEHO.closePack();
                            Level.mapWidth = 144;
                            Level.mapHeight = 98;
                            break;
                        }
                        case 5: {
                            Level.setup();
                            break;
                        }
                        case 6: {
                            tickCount = Level.currentLevel;
                            new Level(tickCount, false, false);
                            break;
                        }
                        case 7: {
                            loadMenuAssets();
                            break;
                        }
                        case 9: {
                            clipSet = true;
                            Level.scrollX = 0;
                            Level.scrollY = 0;
                            bossDead = false;
                            if (levelSolved != null) {
                                levelSolved = null;
                            }
                            levelSolved = new boolean[unitCount];
                            cursorMoved = false;
                            // Every level starts solved except the one at currentUnit - 1. So
                            // isBackdrop below is false as long as currentUnit still equals
                            // levelIndex.
                            for (int idx = unitCount - 1; idx >= 0; idx--) {
                                if (idx == currentUnit - 1) {
                                    levelSolved[idx] = false;
                                } else {
                                    levelSolved[idx] = true;
                                }
                                flagsA[idx] = true;
                                flagsB[idx] = false;
                            }
                            eventStarted = false;
                            eventUpdated = false;
                            eventVisible = false;
                            charged = false;
                            isBackdrop = levelSolved[levelIndex - 1];
                            selectedIndex = -1;
                            // Set to -1 so the loadStep++ below leaves it at 0 for the next load.
                            // It also makes the "LEVEL LOAD ENDED" log fire only after this final
                            // step.
                            loadStep = -1;
                            fastForward = false;
                            subState = 39;
                            actionPending = false;
                            setGameState(33);
                            resetView();
                            beginStepping();
                            // A scenarioFlags value of 0 starts the level directly in state 8,
                            // substate 1. Any other value runs the scenario setup and reads
                            // advanceReady from table entry (0, 7).
                            if (Level.scenarioFlags[Level.currentLevel] == 0) {
                                hasPendingAction = false;
                                setupLevel(Level.currentLevel);
                                resetAfterRound(true, levelIndex);
                                restartRound(true);
                                actionPending = false;
                                subState = 1;
                                setGameState(8);
                            } else {
                                GloftDEHO.closePack();
                                Log.debug("***** BEFORE INIT SCENARIO");
                                setupLevel(Level.currentLevel);
                                findTableEntry(0, 7);
                                advanceReady = readTableEntry();
                            }
                            Log.debug("***** AFTER INIT SCENARIO");
                            // Script data is split six levels per pack. Level 13 reads pack "/4",
                            // entry 1.
                            GloftDEHO.openPack("/" + (2 + Level.currentLevel / 6));
                            scriptData = GloftDEHO.readPackEntry(Level.currentLevel % 6);
                            GloftDEHO.closePack();
                            Log.debug("***** BEFORE INIT CG ==> Scene 0");
                            loadLevelData(0);
                            Log.debug("***** AFTER INIT CG");
                            loadDefault();
                            Log.debug("INTERFACE_ALL_2_INTERFACE BUILDED");
                            // Units are 1-based, so index 0 of units is not touched here.
                            for (int idx = 1; idx <= unitCount; idx++) {
                                units[idx].active = true;
                                units[idx].frame = 0;
                                units[idx].timer = 0;
                            }
                            animating3 = false;
                            System.gc();
                            refreshScreen(true);
                            initSlots();
                            delay = 0;
                            advanceTicks();
                            initProgressTable(false);
                            Log.debug("***** BEFORE LOADING SOUNDS Snd_init");
                            GloftDEHO.openPack("/26");
                            // Each sound is loaded in its own try block, so one that fails to load
                            // is skipped. The rest still load, and the step still completes.
                            for (int idx = 1; idx < 8; idx++) {
                                try {
                                    GloftDEHO.loadSound(0 + idx);
                                    Log.debug("***** AFTER LOADING SOUND " + idx);
                                } catch (Exception ex) {
                                }
                            }
                            GloftDEHO.closePack();
                            Log.debug("***** AFTER CLOSING ANY OPENED PACK ");
                            break;
                        }
                    }
                } catch (Throwable err) {
                    graphics.setClip(0, 0, 128, 116);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, 128, graphics.getFont().getHeight());
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("" + loadStep, 10, 10, 0);
                }
                if (loadStep == -1) {
                    Log.debug("LEVEL LOAD ENDED s_game_state=" + screenState);
                }
                loadStep++;
                break;
            }
            default:
                break;
        }
    }

    /** Per-frame update for the map view and the level intro states. */
    final void runGameState() throws Exception {
        switch (screenState) {
            case 39: {
                if (isLocked2) {
                    placeCamera(4, false);
                    resetScene();
                } else if (armed) {
                    placeCamera(4, false);
                    resetScene();
                } else {
                    drawCounter(levelIndex);
                }
                setGameState(nextState);
                startSlide(false, 0);
                subState = 56;
                // When the dialog is not done, this replaces substate 56 set just above with the
                // pending dialog type and starts a second slide.
                if (!dialogDone) {
                    setFocus(2);
                    startSlide(true, 8);
                    subState = dialogType;
                    return;
                }
                break;
            }
            case 40: {
                graphics.setClip(0, 0, 128, 116);
                fillBox(0, 0, 128, 17, 0);
                fillBox(0, 99, 128, 17, 0);
                // delay is reset to 0 when a level loads, which puts the title at y 9.
                fonts[0].drawText(graphics, GloftDEHO.getString(2), 64, (17 + delay) / 2 + 1, 3, 1, true);
                restartRound(true);
                setSlot(0, 0, 99, 24, 1);
                setGameState(41);
                return;
            }
            case 41: {
                // Only the state is changed here, and the rest of this frame still runs. State 40
                // redraws the frame on the next call and then returns to 41.
                if (forceRedraw || soundEnabled) {
                    screenState = 40;
                }
                int dx = 0;
                int dy = 0;
                int dz = 0;
                // Key 13 leaves the map view. Dialog type 3 is the only one that does not set
                // dialogHandled. exitToMap picks which camera placement is restored.
                if (keyStates[13] < 0) {
                    restartRound(true);
                    if (dialogType != 3) {
                        dialogHandled = true;
                    }
                    actionPending = false;
                    subState = dialogType;
                    setGameState(8);
                    if (exitToMap) {
                        placeCamera(2, true);
                    } else {
                        placeCamera(4, false);
                    }
                }
                boolean moved = false;
                // Direction keys act on every frame their state is positive, so holding one keeps
                // scrolling. When several are positive, later tests overwrite dx and dy. Keys 3
                // and 10 together give dx 8, dy 4.
                if (keyStates[3] > 0) {
                    dx = -16;
                    moved = true;
                    Level.overviewMode = false;
                }
                if (keyStates[4] > 0) {
                    dx = 16;
                    moved = true;
                    Level.overviewMode = false;
                }
                if (keyStates[1] > 0) {
                    dy = -8;
                    moved = true;
                    Level.overviewMode = false;
                }
                if (keyStates[2] > 0) {
                    dy = 8;
                    moved = true;
                    Level.overviewMode = false;
                }
                if (keyStates[7] > 0) {
                    dx = -8;
                    dy = -4;
                    moved = true;
                    Level.overviewMode = false;
                }
                if (keyStates[8] > 0) {
                    dx = 8;
                    dy = -4;
                    moved = true;
                    Level.overviewMode = false;
                }
                if (keyStates[9] > 0) {
                    dx = -8;
                    dy = 4;
                    moved = true;
                    Level.overviewMode = false;
                }
                if (keyStates[10] > 0) {
                    dx = 8;
                    dy = 4;
                    moved = true;
                    Level.overviewMode = false;
                } else if (keyStates[5] < 0) {
                    if (!Level.overviewMode) {
                        dispatchOp(5, 0);
                        Level.overviewMode = true;
                    } else {
                        drawCounter(levelIndex);
                        Level.overviewMode = false;
                    }
                }
                if (!moved && !hasStood) {
                    hasStood = true;
                }
                Level.scrollX += dx;
                Level.scrollY += dy;
                Level.draw(graphics);
                drawKeypadHints(moved);
                if (!moved) {
                    drawSlotPanel(true, true);
                    drawHeaderTitle(false);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(42, 99, 72, 17);
                }
                drawPanel();
                // The pause menu receives the current state and substate, so the map view can be
                // resumed where it was left.
                if (keyStates[14] < 0) {
                    enterPauseMenu(screenState, subState);
                    return;
                }
                break;
            }
            case 47: {
                switch (subState) {
                    case 94: {
                        graphics.setClip(0, 0, 128, 116);
                        fillBox(0, 0, 128, 116, 0);
                        drawSlots(slotCount, false, -1, 0, false);
                        if (!actionPending) {
                            restartRound(true);
                            resetSprite(35);
                            startPanel(0);
                            actionPending = true;
                            charged = false;
                            for (int idx = 0; idx < unitCount; idx++) {
                                // blockedA uses zero-based unit numbers, while units uses
                                // one-based ones, hence idx + 1.
                                if (!isNotInList(blockedA, idx)) {
                                    Sprite2 sprite;
                                    (sprite = animations[units[idx + 1].spriteIds[0]]).setFrame(0);
                                }
                            }
                        } else if (keyStates[5] < 0) {
                            restartRound(true);
                            fadeStart = 0;
                            actionStartTime = (int) clockMillis;
                            actionPending = false;
                            subState = 95;
                        }
                        if (Level.isSpecial) {
                            drawBar(0, -2, 176, 18, 2932886);
                            fonts[0].drawText(graphics, GloftDEHO.getString(320), 64, 12, 3, 1, true);
                        }
                        drawBanner(0);
                        drawTextLine(1, 2, 0, true);
                        resetSlots();
                        break;
                    }
                    case 95: {
                        graphics.setClip(0, 0, 128, 116);
                        fillBox(0, 0, 128, 116, 0);
                        if (!actionPending) {
                            if (!isSpriteDone(35)) {
                                drawBanner(0);
                            }
                            if (scrollAnimate(units[levelIndex].timer)) {
                                resetSprite(35);
                                // Marker coordinates carry 8 fractional bits. A stored x of 25600
                                // becomes pixel 100.
                                targetX3 = Level.markers[Level.markerIndex].x >> 8;
                                targetY3 = Level.markers[Level.markerIndex].y >> 8;
                                actionStartTime = (int) clockMillis;
                                actionPending = true;
                            }
                            break;
                        }
                        // The camera move continues while under 2000 ms have passed and key 5 is
                        // not negative.
                        if (elapsedSince(actionStartTime) <= 2000 && keyStates[5] >= 0) {
                            // The camera moves linearly from (camTargetX, camTargetY) to the
                            // marker over 2000 ms. With a start of 0, a target of 100 and 1000 ms
                            // elapsed, it is drawn at 50. A negative state on key 5 cuts the move
                            // short.
                            drawMapView(camTargetX + (targetX3 - camTargetX) * elapsedSince(actionStartTime) / 2000, camTargetY + (targetY3 - camTargetY) * elapsedSince(actionStartTime) / 2000, false, -1, false);
                            break;
                        }
                        camTargetX = targetX3;
                        camTargetY = targetY3;
                        drawMapView(camTargetX, camTargetY, false, -1, false);
                        actionStartTime = (int) clockMillis;
                        subState = 96;
                        // Moving the start time back by 1000 ms means the 500 ms wipe in substate
                        // 96 is already over. The skip key therefore also skips the wipe.
                        if (keyStates[5] < 0) {
                            actionStartTime -= 1000;
                        }
                        break;
                    }
                    case 96: {
                        Level.draw(graphics);
                        drawLayer(layerIndex, 0, 0, false, true);
                        if (elapsedSince(actionStartTime) < 500) {
                            graphics.setClip(0, 0, 128, 116);
                            // The black box's left edge moves right at 128 px per 500 ms while its
                            // width shrinks at 128 px per 800 ms. At 250 ms it starts at x 64 and
                            // is 88 px wide.
                            fillBox(128 * elapsedSince(actionStartTime) / 500, 0, 128 - 128 * elapsedSince(actionStartTime) / 800, 116, 0);
                            drawMapView(camTargetX, camTargetY, false, Level.markers[Level.markerIndex].layer - 1, false);
                            break;
                        }
                        setGameState(33);
                        subState = 100;
                        break;
                    }
                    case 97: {
                        graphics.setClip(0, 0, 128, 116);
                        fillBox(0, 0, 128, 116, 0);
                        if (updateBlink(750)) {
                            fonts[0].drawText(graphics, GloftDEHO.getString(48), 64, 4, 17, 1, true);
                        }
                        drawSlots(slotCount, false, -2, 0, true);
                        if (keyStates[5] < 0) {
                            actionPending = true;
                        }
                        if (!actionPending) {
                            clearEntries();
                            resetFlag = false;
                            if (elapsedSince(actionStartTime) < 1200) {
                                // Only the y coordinate is scaled, from 0 up to camTargetY over
                                // 1200 ms. At 600 ms it is half of camTargetY.
                                drawMapView(camTargetX, camTargetY * elapsedSince(actionStartTime) / 1200, false, -1, true);
                                break;
                            }
                            actionPending = true;
                            break;
                        }
                        spawnEntry();
                        drawEntries(false, 116, true);
                        drawMapView(camTargetX, camTargetY, true, 7, true);
                        actionPending = false;
                        actionStartTime = (int) clockMillis;
                        setBlink(false);
                        subState = 98;
                        chargeSent = false;
                        break;
                    }
                    case 98: {
                        graphics.setClip(0, 0, 128, 116);
                        fillBox(0, 0, 128, 116, 0);
                        if (updateBlink(750)) {
                            fonts[0].drawText(graphics, GloftDEHO.getString(48), 64, 4, 17, 1, true);
                        }
                        drawSlots(slotCount, false, -2, 0, true);
                        spawnEntry();
                        drawEntries(false, 116, true);
                        drawMapView(camTargetX, camTargetY, true, 7, true);
                        drawItemRow(28);
                        if (!actionPending) {
                            restartRound(true);
                            resetSprite(35);
                            startPanel(0);
                            actionPending = true;
                            charged = false;
                        } else {
                            // chargeSent limits logEvent to one call per entry into substate 98.
                            // Substate 97 clears the flag before switching here.
                            if (!chargeSent) {
                                chargeSent = true;
                                logEvent(2, 0, 1);
                            }
                            if (keyStates[5] < 0) {
                                restartRound(true);
                                actionCount = (int) clockMillis;
                                setGameState(8);
                                actionPending = false;
                            }
                        }
                        resetSlots();
                        break;
                    }
                }
                // Runs after every substate of state 47, including ones with no branch above.
                refreshLayout();
                return;
            }
            default:
                break;
        }
    }

}
