import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single canvas that draws and steps the whole game. paint2 switches on screenState, then on
 * subState, and all state is static and shared across frames.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    static int screenState;
    static int loadStep;
    static boolean forceRedraw;
    static boolean soundEnabled;
    static Unit[] units;
    static Sprite2[] animations;
    static boolean helpFromMenu;
    static int subState;
    static int selectedIndex;
    static int selectedIndex2 = -1;
    static int cursorY2 = -1;
    static int loadCount = 0;
    static int frame;
    static boolean cheatUnlocked;
    static int animFrame;
    static int animFrame2;
    static Sprite[] buttons;
    static Sprite[] dialogLabels;
    static Sprite[] buttons2;
    static Sprite[] fonts;
    static Sprite[] tiles;
    static Sprite2[] frames;
    static Sprite[] menuItems;
    static Image[] images;
    static Image[] images2;
    static boolean needsRefresh;
    static int bonusCount;
    static int eventCount;
    static boolean dialogOpen;
    static boolean needsRefresh2;
    static boolean animating3;
    static int ammo;
    static int levelIndex;
    static int activeIndex;
    static int unitCount;
    static int timer;
    static int fireDamage;
    static boolean overlayShown;
    static int returnState;
    static boolean actionPending;
    static boolean levelComplete;
    static int randomSeed;
    static int screenStartTime;
    static boolean isEnabled2;
    static boolean minigameStarted;
    static int gameTick2;
    static boolean charged = false;
    static boolean cameraLocked;
    static boolean busy = false;
    static boolean blinkState = false;
    static int lastHit = 0;
    static int splashStart;
    static boolean debugLog;
    static boolean weaponSelected;
    static int notAffordableTime;
    static boolean notAffordable;
    static int[] sceneStats = new int[13];
    static long lastEventTime;
    static int baseBonus = 0;
    static int bestRank = 0;
    static int cooldownStart;
    static int cursorIdx;
    static int levelCursor;
    static boolean hintShown2;
    static int[] bonusCounts = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    static boolean autoSave = true;
    static int deaths;
    static boolean cacheReady;
    static boolean firstBoot;
    static int pauseClock;
    static int startTime;
    static byte[] blockedA;
    static int moveType;
    static boolean hudHidden;
    static int delay;
    static boolean boardDirty;
    static int[] colorBuffer;
    static boolean messageActive;
    static int spawnCount;
    static boolean isEnabled;
    static int menuIndex;
    static int startTime3;
    static int messageId;
    static byte cursorPos;
    static byte lastSelection;
    static int levelStart;
    static boolean menuRedraw;
    static boolean fireHeld2;
    static byte[] profileBytes;
    static int[] sceneScript;
    static int progressPercent;
    static int ammoCount2;
    static boolean isHighlighted;
    static boolean blinking2;
    static int lastKeyCode;
    public static boolean forceRedraw2;
    static int[] saveBuffer;
    static boolean minigameWon;
    static boolean animDone;
    static int introSound;
    static int savedScreen;
    static int cursorDir2;
    static byte commandId;
    static int ammoCount;
    static boolean[] levelSolved;
    static boolean[] collected2;
    static boolean[] activeFlags;
    static int pendingAction2;
    static int pendingTarget;
    static byte[] savedProgress;
    static int dragDirection;
    static int bonusLevel;
    static Graphics graphics;
    static byte[] keyStates;
    static long frameDelta;
    static long clockMillis;
    static Image logoImage;

    /**
     * Called once per frame. Each case both draws and advances state. setScreen and subState
     * changes take effect on the next frame.
     */
    final void paint2() throws Exception
    {
        switch(screenState)
        {
        case 29:
            cursorDir2 = -1;
            resetState(1);
            if(!animDone)
            {
                updateScroll(1);
            }
            drawTopBarAlt(true, false);
            drawIntro(true);
            // Scroll-in screens come in pairs. 29 and 31 scroll with direction 1, 30 and 32 with
            // -1. The first sets up and draws in full, the second animates until animDone and then
            // switches to introSound.
            setScreen(31);
            return;

        case 30:
            resetState(-1);
            messageActive = false;
            blinking2 = false;
            if(!actionPending)
            {
                actionPending = true;
                Level.drawLevel(graphics);
            }
            if(!animDone)
            {
                updateScroll(-1);
            }
            delay = 0;
            drawTopBarAlt(true, boardDirty);
            drawIntro(true);
            setScreen(32);
            return;

        case 31:
            if(!animDone)
            {
                updateScroll(1);
                // The 17-pixel top strip is split. The right half (x 64..127) takes the bar and
                // the left half (x 0..63) takes the intro.
                graphics.setClip(64, 0, 64, 17);
                drawTopBarAlt(false, boardDirty);
                graphics.setClip(0, 0, 64, 17);
                drawIntro(false);
                return;
            }
            delay = 0;
            setScreen(introSound);
            return;

        case 32:
            if(!actionPending)
            {
                actionPending = true;
                Level.drawLevel(graphics);
            }
            if(!animDone)
            {
                updateScroll(-1);
                graphics.setClip(64, 0, 64, 17);
                drawTopBarAlt(false, boardDirty);
                graphics.setClip(0, 0, 64, 17);
                drawIntro(false);
                return;
            }
            // The clip is restored to the play area below the 17-pixel bar, rows 17 to 98.
            graphics.setClip(0, 17, 128, 82);
            setScreen(introSound);
            busy = false;
            actionPending = false;
            // Leaving the scroll restores the substate saved in savedScreen and clears the
            // selection and the completion flag.
            subState = savedScreen;
            selectedIndex = -1;
            screenStartTime = (int)clockMillis;
            levelComplete = false;
            return;

        case 45:
        {
            // levelIndex is 1-based here. Index 0 would throw ArrayIndexOutOfBoundsException.
            boolean solved = levelSolved[levelIndex - 1];
            switch(subState)
            {
            case 156:
            {
                // actionPending doubles as an "entered" flag. The first frame of a substate runs
                // its setup and sets it true. Every transition clears it, so the next substate
                // runs its own setup.
                if(!actionPending)
                {
                    charged = false;
                    isEnabled = false;
                    actionPending = true;
                    menuIndex = 0;
                    setBlink(true);
                    cooldownStart = (int)clockMillis;
                    dragDirection = -1;
                }
                Level.drawLevel(graphics);
                graphics.setClip(0, 0, 128, 116);
                drawTopBarAlt(true, boardDirty);
                drawIntro(true);
                if(levelSolved[levelIndex - 1])
                {
                    fillRectColor(0, 17, 128, 15, 0);
                    fillRectColor(0, 74 + 10, 128, 15, 0);
                    drawNameLabel();
                }
                resetSlots();

                drawLevelBadge(levelIndex, true);
                drawUnit(levelIndex, 0, 0, levelSolved[levelIndex - 1], true, levelSolved[levelIndex - 1]);
                if(!levelSolved[levelIndex - 1] && keyStates[14] >= 0)
                {
                    drawHeaderTitle(false);
                }
                boolean confirmed = false;
                int cancel = 0;
                int step = 0;
                // Solved levels move the selection without key input. Every 500 ms the selection
                // steps once toward dragDirection, and it confirms once it matches. From menuIndex
                // 0 to dragDirection 3, that is three steps and a confirm, about 2000 ms.
                // dragDirection -1 cancels on the first 500 ms tick.
                if(solved)
                {
                    // solved levels move the selection on their own towards dragDirection
                    if(dragDirection == -1)
                    {
                        drawHud(true, true, true);
                        overlayShown = false;
                    }
                    if((int)(clockMillis - cooldownStart) >= 500)
                    {
                        if(dragDirection == -1)
                        {
                            cancel = 1;
                        } else
                        if(dragDirection > menuIndex)
                        {
                            menuIndex++;
                        } else
                        if(dragDirection < menuIndex)
                        {
                            menuIndex--;
                        } else
                        {
                            confirmed = true;
                        }
                        cooldownStart = (int)clockMillis;
                    }
                } else
                if(keyStates[1] < 0 && menuIndex > 0)
                {
                    menuIndex--;
                } else
                if(keyStates[2] < 0 && menuIndex < 5)
                {
                    menuIndex++;
                } else
                {
                    confirmed = keyStates[5] < 0;
                    cancel = keyStates[13] < 0 ? 1 : 0;
                }
                if(confirmed)
                {
                    int accepted = 1;
                    // A result of -1 from checkUpgrade marks the upgrade as unaffordable. It
                    // records the time for the notice and leaves subState unchanged, so the menu
                    // stays open.
                    if(checkUpgrade(levelIndex, menuIndex) == -1)
                    {
                        notAffordable = true;
                        notAffordableTime = (int)clockMillis;
                        accepted = 0;
                    } else
                    {
                        // Entries 0..4 charge 10, 15, 20, 25 and 30 through damageUnit, and each
                        // leaves for its own screen and subState. Entry 5 just closes through 157.
                        switch(menuIndex)
                        {
                        case 0:
                            setScreen(8);
                            moveType = 1;
                            actionPending = false;
                            subState = 55;
                            selectedIndex = 55;
                            damageUnit(levelIndex, 10, false);
                            break;

                        case 1:
                            selectWeapon(4, false);
                            weaponSelected = true;
                            setScreen(8);
                            subState = 64;
                            actionPending = false;
                            damageUnit(levelIndex, 15, true);
                            break;

                        case 2:
                            // Entries 2 and 4 need the active unit in state 0. Otherwise accepted
                            // stays 0, clearPending is skipped and the menu remains.
                            if(units[activeIndex].state == 0)
                            {
                                unlockSlot(activeIndex, 20);
                                setScreen(46);
                                subState = 17;
                                actionPending = false;
                                units[activeIndex].active = true;
                                units[activeIndex].action = 8;
                                units[activeIndex].actionStep = 3;
                                // These record screen 45 and substate 157, this screen and its
                                // closing step.
                                pendingAction2 = 45;
                                pendingTarget = 157;
                                damageUnit(levelIndex, 20, true);
                                break;
                            }
                            accepted = 0;
                            break;

                        case 3:
                            startEffect(5, 0);
                            setScreen(46);
                            subState = 22;
                            actionPending = false;
                            pendingAction2 = 45;
                            pendingTarget = 157;
                            damageUnit(levelIndex, 25, true);
                            break;

                        case 4:
                            if(units[activeIndex].state == 0)
                            {
                                setScreen(46);
                                subState = 170;
                                actionPending = false;
                                pendingAction2 = 45;
                                pendingTarget = 157;
                                damageUnit(levelIndex, 30, true);
                                break;
                            }
                            accepted = 0;
                            break;

                        case 5:
                            subState = 157;
                            break;

                        default:
                            break;
                        }
                    }
                    if(accepted != 0)
                    {
                        clearPending();
                    }
                } else
                if(cancel != 0)
                {
                    subState = 157;
                }
                drawSkillMenu(confirmed);
                return;
            }

            // Closing takes two frames. The first calls clearPending and returns. The second moves
            // to screen 8, substate 53, and stamps lastHit.
            case 157:
                if(!actionPending)
                {
                    actionPending = true;
                    clearPending();
                    return;
                }
                setScreen(8);
                lastHit = (int)clockMillis;
                subState = 53;
                actionPending = false;
                return;

            default:
                return;
            }
        }

        case 48:
            switch(subState)
            {
            case -2:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 116);
                try
                {
                    // The logo is reloaded every frame. A failed load is swallowed, leaving the
                    // white screen while the timer still runs.
                    logoImage = Image.createImage("/bbox.png");
                    // Anchor 3 is HCENTER|VCENTER, so the image centres on 64,58, the middle of
                    // the 128x116 screen.
                    graphics.drawImage(logoImage, 64, 58, 3);
                } catch(Exception exception) {}
                // Both splash steps measure from the same splashStart. Step -1 hands over after
                // 5200 ms and step -2 after 5400 ms.
                if(getTimeDifference(splashStart) > 5400)
                {
                    subState = 101;
                }
                break;

            case -1:
                graphics.setClip(0, 0, 128, 116);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 116);
                try
                {
                    logoImage = Image.createImage("/net.png");
                    graphics.drawImage(logoImage, 64, 58, 3);
                } catch(Exception exception) {}
                if(getTimeDifference(splashStart) > 5200)
                {
                    subState = -2;
                }
                break;

            case 101:
                if(!actionPending)
                {
                    graphics.setClip(0, 0, 128, 116);
                    fillRectColor(0, 0, 128, 116, 0);
                    graphics.drawImage(images[0], 64, 58, 3);
                    if(tiles != null)
                    {
                        tiles = null;
                    }
                    tiles = new Sprite[13];
                    GloftDEHO.loadPackData("/24", 0, false);
                    GloftDEHO.loadPackRange("/24", 2, 1, true);
                    startTime3 = (int)clockMillis;
                    actionPending = false;
                    loadStep = 0;
                    cacheReady = false;
                    firstBoot = true;
                    subState = 102;
                }
                break;

            case 102:
                if(soundEnabled && cacheReady)
                {
                    isHighlighted = true;
                }
                try
                {
                    // loadStep advances only when its step finishes without an exception. A
                    // failing step is retried on the next frame.
                    switch(loadStep)
                    {
                    case 0:
                        loadGroupU();
                        drawTimer(0, 4);
                        initCharTable(0, menuItems[0]);
                        break;

                    case 1:
                        loadImage("/6", 2, false);
                        if(colorBuffer != null)
                        {
                            colorBuffer = null;
                        }
                        colorBuffer = new int[3];
                        if(hintShown2)
                        {
                            loadImage("/6", 3, false);
                            loadImage("/6", 4, true);
                        } else
                        {
                            GloftDEHO.openPack("/26");
                            GloftDEHO.loadResource(0);
                            GloftDEHO.loadResource(6);
                            GloftDEHO.closePack();
                            System.gc();
                        }
                        GloftDEHO.closePack();
                        cursorPos = 0;
                        Log.print("MAIN MENU LOAD ENDED");
                        break;

                    default:
                        break;
                    }
                    loadStep++;
                } catch(Exception exception) {}
                if(cacheReady)
                {
                    // Progress goes 5, 10 and 15 for loadStep 1, 2 and 3. For example,
                    // 100*3/2=150, and 150/10=15.
                    progressPercent = ((100 * loadStep) / 2) / 10;
                    graphics.setClip(0, 0, 128, 116);
                    drawMenuBackground(false, false);
                } else
                if(soundEnabled)
                {
                    graphics.setClip(0, 0, 128, 116);
                    fillRectColor(0, 0, 128, 116, 0);
                    graphics.drawImage(images[0], 64, 58, 3);
                }
                // At least three frames pass before leaving, because step 2 does no work. When
                // hintShown2 is set, 3000 ms must also pass since startTime3.
                if(loadStep >= 3 && (!hintShown2 || clockMillis - startTime3 >= 3000L))
                {
                    actionPending = false;
                    if(hintShown2)
                    {
                        subState = 160;
                        cooldownStart = (int)clockMillis;
                    } else
                    {
                        // Without the hint, the loader returns to whatever substate was stored in
                        // selectedIndex beforehand.
                        subState = selectedIndex;
                        if(subState == 106)
                        {
                            logEvent(0, 0, 1);
                        }
                    }
                }
                autoSave = false;
                break;

            case 103:
            {
                if(soundEnabled)
                {
                    actionPending = false;
                }
                if(!actionPending)
                {
                    fillRectColor(0, 0, 128, 116, 0);
                    menuItems[0].drawText(graphics, GloftDEHO.getString(1, 1), 64, 38, 3, 1, true);
                    // Anchor 10 is RIGHT|VCENTER, so the marker's right edge sits at 40 for choice
                    // 0 and 83 for choice 1.
                    graphics.drawImage(images[2], (128 * (1 + cursorPos)) / 3 - 2, 99, 10);
                    menuItems[0].drawText(graphics, GloftDEHO.getString(2, 1), 44, 101, 3, 1, cursorPos == 0);
                    menuItems[0].drawText(graphics, GloftDEHO.getString(3, 1), 87, 101, 3, 1, cursorPos == 1);
                    actionPending = true;
                    prepareScreen();
                }
                if(keyStates[3] < 0 || keyStates[4] < 0)
                {
                    cursorPos = (byte)((cursorPos + 1) % 2);
                    actionPending = false;
                }
                // Keys 5 and 14 read below zero when pressed. Both being non-negative means no
                // confirmation this frame.
                if(keyStates[5] >= 0 && keyStates[14] >= 0)
                {
                    break;
                }
                setBlink(true);
                // Choice 0 sets debugLog. The choice is persisted before moving on.
                debugLog = cursorPos == 0;
                logEvent(0, 0, 1);
                actionPending = false;
                persistGame(true);
                subState = 104;
                break;
            }

            case 104:
            {
                if(!actionPending)
                {
                    setBlink(true);
                    actionPending = true;
                }
                graphics.setClip(0, 0, 128, 116);
                drawLayer(2, 0, tiles);
                drawSprite(graphics, 71, 0, 0, 0, frames, true);
                int offset = 0;
                graphics.setClip(0, 0, 128, 116);
                drawSprite(graphics, 69, 0, 64, 48, frames, true);
                menuRedraw = false;
                if(keyStates[5] >= 0 && keyStates[14] >= 0)
                {
                    isBlinkOn(500);
                } else
                {
                    blinkState = false;
                    actionPending = false;
                    subState = 105;
                }
                if(blinkState)
                {
                    fillRectColor(32, 67, 64, 18, 0);
                    menuItems[0].drawText(graphics, GloftDEHO.getString(5, 1), 64, 84, 33, 1, true);
                }
                break;
            }

            case 105:
                if(!actionPending)
                {
                    menuIndex = 0;
                    startTime3 = (int)clockMillis;
                    actionPending = true;
                    break;
                }
                graphics.setClip(0, 32, 128, 38);
                drawLayer(2, 0, tiles);
                drawSprite(graphics, 71, 0, 0, 0, frames, true);
                graphics.setClip(0, 0, 128, 116);
                // loadProfile is retried every frame until it succeeds.
                if(loadProfile(false))
                {
                    // A profile value of 2 or more preselects main menu entry 1.
                    if(profileBytes[0] >= 2)
                    {
                        cursorPos = 1;
                    } else
                    {
                        cursorPos = 0;
                    }
                    actionPending = false;
                    subState = 106;
                    logEvent(0, 0, 1);
                }
                break;

            case 106:
            {
                forceRedraw2 = true;
                if(soundEnabled)
                {
                    actionPending = false;
                }
                if(!actionPending)
                {
                    prepareScreen();
                    graphics.setClip(0, 0, 128, 116);
                    menuRedraw = true;
                    actionPending = true;
                    drawSprite(graphics, 71, 0, 0, 0, frames, true);
                } else
                {
                    graphics.setClip(0, 27, 128, 106);
                }
                int canContinue = persistGame(false) && bonusLevel > 0 ? 1 : 0;
                int nextState = -1;
                // entry 2 is never selectable, entry 1 only with a saved game
                if(keyStates[1] < 0)
                {
                    cursorPos--;
                    if(cursorPos == 2)
                    {
                        cursorPos--;
                    }
                    if(canContinue == 0 && cursorPos == 1)
                    {
                        cursorPos--;
                    }
                    if(cursorPos < 0)
                    {
                        cursorPos = (byte)(7 + cursorPos);
                    }
                } else
                if(keyStates[2] < 0)
                {
                    cursorPos++;
                    if(canContinue == 0 && cursorPos == 1)
                    {
                        cursorPos++;
                    }
                    if(cursorPos == 2)
                    {
                        cursorPos++;
                    }
                    if(cursorPos > 6)
                    {
                        cursorPos -= 7;
                    }
                } else
                if(keyStates[5] < 0 || keyStates[14] < 0)
                {
                    // Entry 0 asks for confirmation through 165 only when a save exists.
                    // selectedIndex 0 marks that confirmation as "new game". Otherwise it starts
                    // level 4 at bonus level 0 immediately.
                    switch(cursorPos)
                    {
                    case 0:
                        if(canContinue != 0)
                        {
                            menuIndex = 1;
                            actionPending = false;
                            subState = 165;
                            selectedIndex = 0;
                            break;
                        }
                        Level.levelNumber = 4;
                        bonusLevel = 0;
                        loadStep = 0;
                        isHighlighted = false;
                        graphics.setClip(0, 0, 128, 116);
                        progressPercent = 0;
                        drawMenuBackground(true, true);
                        isHighlighted = false;
                        GloftDEHO.releaseSounds();
                        System.gc();
                        System.gc();
                        setScreen(6);
                        return;

                    case 1:
                        // Continuing reads the level from savedProgress[3] and the bonus level
                        // from savedProgress[2]. Totals from bonusCounts are restored only after
                        // the first boot.
                        Level.levelNumber = savedProgress[3];
                        bonusLevel = savedProgress[2];
                        loadStep = 0;
                        isHighlighted = false;
                        graphics.setClip(0, 0, 128, 116);
                        progressPercent = 0;
                        drawMenuBackground(true, true);
                        isHighlighted = false;
                        GloftDEHO.releaseSounds();
                        System.gc();
                        setScreen(6);
                        if(!firstBoot)
                        {
                            baseBonus = bonusCounts[7];
                            bestRank = bonusCounts[6];
                        }
                        return;

                    case 3:
                        nextState = 110;
                        break;

                    case 4:
                        nextState = 112;
                        helpFromMenu = true;
                        break;

                    case 5:
                        nextState = 111;
                        break;

                    // Entry 6 reuses the 165 prompt with selectedIndex -1, so confirming there
                    // exits instead of starting a game.
                    case 6:
                        actionPending = false;
                        menuIndex = 1;
                        subState = 165;
                        selectedIndex = -1;
                        break;

                    default:
                        break;
                    }
                }
                if(subState != 158)
                {
                    drawMenuList(menuRedraw);
                }
                if(menuRedraw)
                {
                    menuRedraw = false;
                }
                if(nextState != -1)
                {
                    actionPending = false;
                    subState = nextState;
                    // With debugLog set, leaving for anything but the options screen (110) stops
                    // sound 0.
                    if(debugLog && subState != 110)
                    {
                        GloftDEHO.stopSound(0);
                        System.gc();
                    }
                    startTime3 = (int)clockMillis;
                }
                break;
            }

            case 108:
                if(!actionPending)
                {
                    startTime3 = (int)clockMillis;
                    actionPending = true;
                    break;
                }
                // Returning from options, version or help rebuilds the text tables and the cursor,
                // then redraws the main menu in full.
                if(profileBytes[0] >= 2)
                {
                    cursorPos = 1;
                } else
                {
                    cursorPos = 0;
                }
                drawTimer(0, 4);
                initCharTable(0, menuItems[0]);
                actionPending = false;
                menuRedraw = true;
                forceRedraw2 = false;
                subState = 106;
                logEvent(0, 0, 1);
                break;

            case 110:
            {
                if(!actionPending)
                {
                    cursorPos = 0;
                    actionPending = true;
                }
                drawOptions();
                if(keyStates[13] < 0)
                {
                    fireHeld2 = false;
                    actionPending = false;
                    subState = 108;
                }
                // Options are persisted on every frame while this screen is open.
                persistGame(true);
                break;
            }

            case 111:
                if(!actionPending)
                {
                    actionPending = true;
                    messageId = 47;
                    startTime3 = (int)clockMillis;
                    fireHeld2 = false;
                }
                updateVersionScreen();
                if(keyStates[13] < 0)
                {
                    fireHeld2 = false;
                    actionPending = false;
                    subState = 108;
                }
                break;

            case 112:
                if(!actionPending)
                {
                    cursorPos = 0;
                    actionPending = true;
                }
                drawHelp();
                if(keyStates[13] < 0)
                {
                    fireHeld2 = false;
                    actionPending = false;
                    subState = 108;
                }
                break;

            case 160:
                cooldownStart = (int)clockMillis;
                subState = 161;
                prepareScreen();
                break;

            case 161:
                fillRectColor(0, 0, 128, 116, 0);
                // The loading images 0, 3 and 4 are released before the prompt at 103, which
                // starts on choice 1.
                images[0] = null;
                images[3] = null;
                images[4] = null;
                subState = 103;
                actionPending = false;
                cursorPos = 1;
                prepareScreen();
                break;

            case 165:
                if(soundEnabled)
                {
                    actionPending = false;
                    menuIndex = 1;
                }
                if(!actionPending)
                {
                    actionPending = true;
                    menuRedraw = true;
                }
                showMainMenu();
                if(keyStates[5] >= 0 && keyStates[14] >= 0)
                {
                    break;
                }
                // menuIndex 0 is the confirming answer. selectedIndex tells a new-game request
                // (anything but -1) from an exit request (-1).
                if(menuIndex == 0)
                {
                    if(selectedIndex != -1)
                    {
                        Level.levelNumber = 4;
                        bonusLevel = 0;
                        loadStep = 0;
                        isHighlighted = false;
                        graphics.setClip(0, 0, 128, 116);
                        progressPercent = 0;
                        drawMenuBackground(true, true);
                        isHighlighted = false;
                        GloftDEHO.releaseSounds();
                        System.gc();
                        resetStats();
                        System.gc();
                        System.gc();
                        screenState = 6;
                        return;
                    }
                    GloftDEHO.instance.destroyApp(true);
                    break;
                }
                // Declining goes through 108, which restores the main menu cursor.
                actionPending = false;
                subState = 108;
                break;

            default:
                break;
            }
            // This runs after every menu substate. Each expected key at the current cursorIdx
            // advances the sequence. A wrong key leaves it where it is, and only key 11 restarts
            // it.
            updateMenuFrame();
            // key sequence on the main menu that opens the level select screen
            if((keyStates[1] < 0 && cursorIdx == 0) || (keyStates[6] < 0 && cursorIdx == 1) || (keyStates[6] < 0 && cursorIdx == 2) || (keyStates[4] < 0 && cursorIdx == 3) || (keyStates[2] < 0 && cursorIdx == 4) || (keyStates[6] < 0 && cursorIdx == 5))
            {
                cursorIdx++;
                return;
            }
            // At step 6, key 3 opens level select starting at level index 0, and key 6 sets
            // cheatUnlocked instead.
            if(keyStates[3] < 0 && cursorIdx == 6)
            {
                levelCursor = 0;
                setScreen(50);
                return;
            }
            if(keyStates[6] < 0 && cursorIdx == 6)
            {
                cheatUnlocked = true;
                return;
            }
            if(keyStates[11] < 0)
            {
                cursorIdx = 0;
                return;
            }
            break;

        case 49:
            if(soundEnabled)
            {
                if(sceneScript[0] == 8)
                {
                    Level.drawLevel(graphics);
                    drawIntro(!hudHidden);
                    drawTopBarAlt(!hudHidden, boardDirty);
                } else
                {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 128, 116);
                    graphics.fillRect(0, 0, 128, 116);
                }
            }
            switch(subState)
            {
            case 113:
                if(!actionPending)
                {
                    levelStart = (int)clockMillis;
                    forceRedraw = true;
                    cursorPos = 0;
                    actionPending = true;
                    forceRedraw = true;
                }
                drawListMenu();

                lastSelection = cursorPos;
                if(keyStates[1] < 0)
                {
                    cursorPos--;
                    if(cursorPos < 0)
                    {
                        cursorPos = 3;
                    }
                    forceRedraw = true;
                    break;
                }
                if(keyStates[2] < 0)
                {
                    cursorPos = (byte)((cursorPos + 1) % 4);
                    forceRedraw = true;
                    break;
                }
                if(keyStates[5] >= 0 && keyStates[14] >= 0)
                {
                    break;
                }
                switch(cursorPos)
                {
                // sceneScript holds the paused screen as {screen, subState, actionPending (1 means
                // true), cursorPos}, and resuming restores all four.
                case 0:
                    actionPending = false;
                    cursorPos = (byte)sceneScript[3];
                    actionPending = sceneScript[2] == 1;
                    subState = sceneScript[1];
                    setScreen(sceneScript[0]);
                    prepareScreen();
                    forceRedraw = true;
                    // Resuming into screen 35 always restarts at substate 91, clears both flag
                    // arrays and refunds one death, never going below 0.
                    if(screenState == 35)
                    {
                        subState = 91;
                        for(int i = 0; i < activeFlags.length; i++)
                        {
                            activeFlags[i] = false;
                        }

                        for(int i = 0; i < collected2.length; i++)
                        {
                            collected2[i] = false;
                        }

                        if(deaths > 0)
                        {
                            deaths--;
                        }
                    }
                    if(debugLog)
                    {
                        System.err.println(new StringBuffer().append("====").append(GloftDEHO.currentSounds[0]).append("   ").append(lastKeyCode).toString());
                        if(GloftDEHO.currentSounds[0] == lastKeyCode && lastKeyCode != -1)
                        {
                            GloftDEHO.resumeSound(0);
                            System.err.println("INGAME_MENU.ACTION_RESUME");
                        }
                    }
                    // Time spent paused, measured from levelStart, is added to pauseClock and
                    // ammoCount, and startTime restarts now.
                    pauseClock += getTimeDifference(levelStart);
                    startTime = (int)clockMillis;
                    ammoCount += getTimeDifference(levelStart);
                    return;

                case 1:
                    if(blockedA != null)
                    {
                        // Units are taken one past the index, so unit 0 is skipped. Only units
                        // whose index is in blockedA are reset to animation 0.
                        for(int i = 0; i < unitCount; i++)
                        {
                            if(!isNotInList(blockedA, i))
                            {
                                Sprite2 swp = animations[units[i + 1].spriteIds[0]];
                                swp.setAnimation(0);
                            }
                        }

                    }
                    menuIndex = 1;
                    cursorPos = -1;
                    subState = 168;
                    return;

                case 2:
                    actionPending = false;
                    subState = 167;
                    return;

                case 3:
                    cursorPos = -2;
                    menuIndex = 1;
                    subState = 168;
                    return;

                default:
                    return;
                }

            case 114:
                if(!actionPending)
                {
                    resetState(1);
                    actionPending = true;
                    animDone = false;
                }
                if(!animDone)
                {
                    updateScroll(1);
                    graphics.setClip(0, 0, 128, 116);
                    drawTopBarAlt(false, boardDirty);
                    drawIntro(false);
                    break;
                }
                actionPending = false;
                subState = 113;
                break;

            case 167:
            {
                if(!actionPending)
                {
                    cursorPos = 0;
                    actionPending = true;
                    forceRedraw = true;
                }
                drawListMenu();

                lastSelection = cursorPos;
                if(keyStates[1] < 0)
                {
                    cursorPos--;
                    // Entry 1 of this list is never selectable. Up from 0 wraps to 2, and down
                    // from 0 skips 1 to reach 2.
                    if(cursorPos == 1)
                    {
                        cursorPos--;
                    }
                    if(cursorPos < 0)
                    {
                        cursorPos = 2;
                    }
                    break;
                }
                if(keyStates[2] < 0)
                {
                    cursorPos = (byte)((cursorPos + 1) % 3);
                    if(cursorPos == 1)
                    {
                        cursorPos++;
                    }
                    break;
                }
                if(keyStates[5] >= 0 && keyStates[14] >= 0)
                {
                    break;
                }
                // Only entry 2 resumes. Confirming on entry 0 does nothing.
                if(cursorPos == 2)
                {
                    actionPending = false;
                    cursorPos = (byte)sceneScript[3];
                    actionPending = sceneScript[2] == 1;
                    subState = sceneScript[1];
                    setScreen(sceneScript[0]);
                    prepareScreen();
                    forceRedraw = true;
                    if(debugLog)
                    {
                        // With debugLog set, a resume continues the paused track when it matches
                        // lastKeyCode. Otherwise sound 7 restarts for the listed screen and
                        // substate combinations.
                        int i = sceneScript[0];
                        if(GloftDEHO.currentSounds[0] == lastKeyCode && lastKeyCode != -1)
                        {
                            GloftDEHO.resumeSound(0);
                        } else
                        if(i == 0x23 || (i == 8 && spawnCount == 9) || (i == 0x21 && subState != 0x27 && subState != 0x2e && subState != 0x63 && subState != 0x64 && subState != 0x2f && subState != 0x30 && subState != 0x58 && subState != 0x5a && subState != 0x59) || (i == 0x22 &&  subState != 0x99 && subState != 0x9a && subState != 0x55 && subState != 0x56 && subState != 146))
                        {
                            GloftDEHO.playSound(7, 0, 1000);
                        }
                    }
                    pauseClock += getTimeDifference(levelStart);
                    startTime = (int)clockMillis;
                    ammoCount += getTimeDifference(levelStart);
                }
                persistGame(true);
                break;
            }

            case 168:
                if(soundEnabled)
                {
                    menuIndex = 1;
                }
                showMainMenu();
                if(keyStates[5] >= 0 && keyStates[14] >= 0)
                {
                    break;
                }
                // cursorPos selects the outcome of confirming. -1, set by the pause entry 1,
                // unloads and returns to the main menu. Any other value, -2 from pause entry 3,
                // exits the application. Declining returns to the pause list.
                if(menuIndex == 0)
                {
                    if(cursorPos == -1)
                    {
                        graphics.setClip(0, 0, 128, 116);
                        isHighlighted = false;
                        progressPercent = 0;
                        drawMenuBackground(false, false);
                        // A commandId of -1 means nothing is loaded. It is reset to 0 and the
                        // unload waits for a later frame.
                        if(commandId == -1)
                        {
                            commandId = 0;
                            break;
                        }
                        // Stages 0..7 are unloaded in turn, and the loading screen is redrawn
                        // after each one so progress stays visible.
                        for(int i = 0; i <= 7; i++)
                        {
                            commandId = (byte)i;
                            unloadStage(false);
                            drawMenuBackground(false, false);
                        }

                        GloftDEHO.loadPackData("/24", 0, false);
                        GloftDEHO.loadPackRange("/24", 2, 1, true);
                        hintShown2 = false;
                        actionPending = false;
                        cacheReady = true;
                        loadStep = 0;
                        // The loader at 102 finishes by jumping to selectedIndex, so 106 lands on
                        // the main menu. cacheReady makes the loader draw the menu background with
                        // progress.
                        selectedIndex = 106;
                        subState = 102;
                        update();
                        if(saveBuffer != null)
                        {
                            clearEntries();
                        }
                        setScreen(48);
                        levelCursor = -1;
                        cursorIdx = 0;
                        return;
                    }
                    GloftDEHO.instance.destroyApp(true);
                    break;
                }
                subState = 113;
                cursorPos = 0;
                actionPending = false;
                break;

            default:
                break;
            }
            return;

        case 50: //select level
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 128, 116);
            graphics.fillRect(0, 0, 128, 116);
            menuItems[0].drawString(graphics, "SELECT THE LEVEL", 64, 0, 1 | 0x10, 0);
            // There are two columns of 12 levels at x 10 and 74. Rows are 8 px apart from y 10, so
            // row 11 sits at y 98. Anchor 0x14 is TOP|LEFT.
            for(int i = 0; i < 24; i++)
            {
                int xx;
                int yy;
                if(i < 12)
                {
                    xx = 10;
                    yy = 20 - 10 + i * 8;
                } else
                {
                    xx = 74;
                    yy = 20 - 10 + (i - 12) * 8;
                }
                if(i == levelCursor)
                {
                    menuItems[0].drawString(graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(i + 1)).toString(), xx, yy, 0x14, 2);
                } else
                {
                    menuItems[0].drawString(graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(i + 1)).toString(), xx, yy, 0x14, 0);
                }
            }

            if(keyStates[1] < 0 && levelCursor > 0)
            {
                levelCursor--;
                break;
            }
            if(keyStates[2] < 0 && levelCursor < 23)
            {
                levelCursor++;
                break;
            }
            if(keyStates[5] < 0)
            {
                loadStep = 0;
                // The level number is the 0-based cursor. Only levels 4, 9, 11, 13, 17, 21, 22 and
                // 23 set bonus levels 0..7. Any other level keeps the previous bonusLevel.
                Level.levelNumber = levelCursor;
                if(Level.levelNumber == 4)
                {
                    bonusLevel = 0;
                } else
                if(Level.levelNumber == 9)
                {
                    bonusLevel = 1;
                } else
                if(Level.levelNumber == 0xb)
                {
                    bonusLevel = 2;
                } else
                if(Level.levelNumber == 0xd)
                {
                    bonusLevel = 3;
                } else
                if(Level.levelNumber == 17)
                {
                    bonusLevel = 4;
                } else
                if(Level.levelNumber == 21)
                {
                    bonusLevel = 5;
                } else
                if(Level.levelNumber == 22)
                {
                    bonusLevel = 6;
                } else
                if(Level.levelNumber == 23)
                {
                    bonusLevel = 7;
                }
                isHighlighted = false;
                setScreen(6);
                return;
            }
            break;

        case 58:
        {
            int waiting = 0;
            if(soundEnabled)
            {
                levelComplete = false;
            }
            // levelComplete drives the phases. The first frame shows the dialog. The next frame
            // saves subState into returnState and sets up the minigame. Later frames redraw the
            // dialog until key 5 opens screen 59. With sound enabled the flag is cleared every
            // frame, so the opening dialog repeats.
            if(!levelComplete)
            {
                showDialog(217, 229, 15, 218, -1, -1, true, 9);
                levelComplete = true;
            } else
            {
                if(!minigameStarted)
                {
                    playMusic(24);
                    returnState = subState;
                    minigameStarted = true;
                    subState = 147;
                    sceneStats[0] = 0;
                    sceneStats[1] = 0;
                    sceneStats[6] = 0;
                } else
                {
                    waiting = 1;
                }
                if(minigameStarted && keyStates[5] < 0)
                {
                    setScreen(59);
                    levelComplete = false;
                    actionPending = false;
                    // -10000 is placed off any reachable position so no old cursor carries over.
                    selectedIndex2 = -10000;
                    cursorY2 = -10000;
                    resetInput(0);
                    waiting = 0;
                    autoSave = false;
                }
            }
            if(waiting != 0)
            {
                showDialog(217, 229, 15, 218, -1, -1, false, 9);
                // The first round counter advances 16 per waiting frame while the dialog is up. It
                // is zeroed again when the round starts.
                sceneStats[1] += 16;
                return;
            }
            break;
        }

        case 59:
        {
            autoSave = false;
            if(sceneStats[6] > 0)
            {
                fillRectColor(0, 0, 128, 116, 0);
            }
            graphics.translate(0, -17);
            graphics.setClip(0, 0, 128, 116);
            int leadIndex = Level.findActor(1, 0);
            Sprite2 lead = Level.actors[leadIndex];
            int secondIndex = Level.findActor(2, 0);
            Sprite2 second = Level.actors[secondIndex];
            int thirdIndex = Level.findActor(3, 0);
            Sprite2 third = Level.actors[thirdIndex];
            if(sceneStats[6] > 0)
            {
                Level.drawLevel(graphics);
                autoSave = true;
            }
            graphics.translate(0, -17);
            // The position sceneStats[2] stays within -127..127, so balance runs from 1 to 127 and
            // 64 is centred. For example, -50 gives 39.
            int balance = sceneStats[2] / 2 + 64;
            switch(subState)
            {
            case 147:
            {
                // intro: set up the actors, then count down before the game starts
                if(sceneStats[6] <= 2)
                {
                    if(sceneStats[6] == 0)
                    {
                        charged = false;
                        sceneStats[1] = 0;
                        sceneStats[0] = 0;
                        sceneStats[2] = 0;
                        sceneStats[5] = 1;
                        sceneStats[7] = 0;
                        sceneStats[8] = 0;
                        sceneStats[9] = 0;
                        sceneStats[12] = 200;
                        minigameWon = false;
                        Level.focusX = -1000;
                        Level.focusY = -1000;
                        lead.setAnimation(1);
                        second.setAnimation(lead.animation + 3);
                        second.posX = lead.posX;
                        second.posY = lead.posY;
                        Level.actorData[secondIndex][1] = Level.actorData[leadIndex][1];
                        Level.actorData[secondIndex][2] = Level.actorData[leadIndex][2];
                        third.setAnimation(lead.animation);
                        third.posX = lead.posX;
                        third.posY = lead.posY;
                        Level.actorData[thirdIndex][1] = Level.actorData[leadIndex][1];
                        Level.actorData[thirdIndex][2] = Level.actorData[leadIndex][2];
                        sceneStats[6]++;
                        break;
                    }
                    if(sceneStats[6] == 1)
                    {
                        sceneStats[6]++;
                        break;
                    }
                    charged = false;
                    showMessage(220, 0);
                    if(keyStates[5] < 0)
                    {
                        sceneStats[6]++;
                        lastEventTime = clockMillis;
                    }
                    break;
                }
                // The countdown starts at sceneStats[6]=3, so step runs 2, 3, 4, 5 and shows
                // messages 221 to 224. Each message is held at least 700 ms. When step reaches 5
                // the game moves to 150 in the same frame that message 224 is drawn.
                int step = sceneStats[6] - 1;
                charged = false;
                showMessageAt(221 + step - 2, 0, 0, true);
                long elapsed = clockMillis - lastEventTime;
                if(step != 1 && elapsed >= 700L || elapsed >= 1500L)
                {
                    sceneStats[6]++;
                    lastEventTime = clockMillis;
                }
                if(step > 4)
                {
                    subState = 150;
                }
                break;
            }

            case 148:
            case 149:
                if(subState == 148)
                {
                    minigameWon = true;
                } else
                {
                    minigameWon = false;
                }
                // The result message and the key-5 exit appear only once more than 1000 ms have
                // passed since lastEventTime. Only the winning state keeps animating the actors.
                if(clockMillis - lastEventTime > 1000L)
                {
                    charged = false;
                    if(subState == 149)
                    {
                        showMessage(226, 0);
                    } else
                    {
                        showMessage(225, 0);
                    }
                    if(keyStates[5] < 0)
                    {
                        setScreen(60);
                    }
                }
                if(subState == 148)
                {
                    updateActors(lead, second, third, leadIndex, secondIndex);
                }
                break;

            case 150:
            {
                // The phase comes from elapsed round time [1]. Under 15 s the tick is 200 ms. From
                // 15 s to 30 s it is 150 ms, and from 30 s on it is 100 ms. Later animations
                // switch only once the current one has finished.
                if(sceneStats[1] < 15000)
                {
                    lead.setAnimation(1);
                    sceneStats[12] = 200;
                } else
                if(sceneStats[1] < 30000)
                {
                    if(lead.isAnimationDone())
                    {
                        lead.setAnimation(2);
                        sceneStats[12] = 150;
                    }
                } else
                if(lead.isAnimationDone())
                {
                    lead.setAnimation(3);
                    sceneStats[12] = 100;
                }
                Level.actorData[leadIndex][3] = (short)lead.animation;
                // The warning text blinks 250 ms on and 250 ms off during the first 2 s of each
                // speed-up, which are 15–17 s and 30–32 s.
                if((sceneStats[1] >= 15000 && sceneStats[1] <= 17000 || sceneStats[1] >= 30000 && sceneStats[1] <= 32000) && clockMillis % 500L < 250L)
                {
                    menuItems[0].drawText(graphics, wrapText(0, GloftDEHO.getText(227), 114, true), 64, 62, 17, 1, true);
                }
                // 0: centred, 1: near the edge, 2: off balance
                int zone = 0;
                // The zones are judged on balance. Zone 0 is 43..84. Zone 1 is 18..42 or 85..109.
                // Everything else is zone 2, including the extremes 1..17 and 110..127.
                if(balance > 17 && balance < 110)
                {
                    if(balance <= 42 || balance >= 85)
                    {
                        zone = 1;
                    }
                } else
                {
                    zone = 2;
                }
                if(sceneStats[11] <= -1000)
                {
                    second.setAnimation(8);
                } else
                if(zone == 0)
                {
                    second.setAnimation(lead.animation + 3);
                } else
                if(zone == 1)
                {
                    second.setAnimation(6);
                } else
                if(zone == 2)
                {
                    second.setAnimation(7);
                }
                third.setAnimation(lead.animation);
                updateActors(lead, second, third, leadIndex, secondIndex);
                // sceneStats[11] is a timer clamped to -1000..1000. Zone 2 runs it up by frame
                // time, zone 0 runs it down, and zone 1 resets it to 0. Reaching -1000 doubles the
                // score per tick and switches the second actor to animation 8. Reaching +1000 ends
                // the round.
                if(zone == 2)
                {
                    sceneStats[11] += (int)frameDelta;
                    if(sceneStats[11] > 1000)
                    {
                        sceneStats[11] = 1000;
                    }
                } else
                if(zone == 0)
                {
                    sceneStats[11] -= (int)frameDelta;
                    if(sceneStats[11] < -1000)
                    {
                        sceneStats[11] = -1000;
                    }
                } else
                {
                    sceneStats[11] = 0;
                }
                // Keys 3 and 4 push while held (a positive state). With neither held, the stored
                // push [8] is walked back by 4 per tick until it is within ±3, and then zeroed.
                int push = 0;
                if(keyStates[4] > 0)
                {
                    push = -4;
                } else
                if(keyStates[3] > 0)
                {
                    push = 4;
                } else
                if(sceneStats[8] >= 4)
                {
                    push = -4;
                } else
                if(sceneStats[8] <= -4)
                {
                    push = 4;
                } else
                {
                    sceneStats[8] = 0;
                }
                // One gameplay tick runs each time the accumulated frame time [9] reaches the tick
                // length [12]. The tick length is 200, 150 or 100 ms depending on the phase.
                if(sceneStats[9] >= sceneStats[12])
                {
                    // Score per tick is 10 in zone 0, or 20 once the steady timer sits at -1000.
                    // Zone 1 scores 2 and zone 2 scores nothing.
                    if(zone == 0)
                    {
                        if(sceneStats[11] <= -1000)
                        {
                            sceneStats[0] += 20;
                        } else
                        {
                            sceneStats[0] += 10;
                        }
                    } else
                    if(zone == 1)
                    {
                        sceneStats[0] += 2;
                    } else
                    if(zone == 2)
                    {
                        sceneStats[0] += 0;
                    }
                    int roll;
                    // A lead of 500 ms or more in the current drift direction, a player push this
                    // tick, and not being off balance are all required before the drift direction
                    // [5] can flip. The flip also needs a random roll of at most 10. A flip clears
                    // the lead counter [10].
                    if(sceneStats[10] >= 500 && (zone == 0 || zone == 1) && push != 0 && (roll = GloftDEHO.random(0, 101)) <= 10)
                    {
                        sceneStats[5] *= -1;
                        sceneStats[10] = 0;
                    }
                    // The tick length is subtracted rather than [9] being zeroed, so leftover
                    // milliseconds carry into the next tick. With [9]=230 and [12]=200, the next
                    // tick starts at 30.
                    sceneStats[9] -= sceneStats[12];
                    int drift = 2 * sceneStats[5];
                    sceneStats[7] += drift;
                    sceneStats[7] = GloftDEHO.clamp(sceneStats[7], -10, 10);
                    sceneStats[8] += push;
                    sceneStats[8] = GloftDEHO.clamp(sceneStats[8], -15, 15);
                    // The position moves by drift plus push, then is clamped to ±127. With drift
                    // 10 and push -4 the position rises by 6, so balance rises by 3.
                    sceneStats[2] += sceneStats[7] + sceneStats[8];
                    sceneStats[2] = GloftDEHO.clamp(sceneStats[2], -127, 127);
                }
                sceneStats[1] += (int)frameDelta;
                sceneStats[9] += (int)frameDelta;
                // [10] grows while the drift speed [7] agrees in sign with the direction [5]. Zero
                // counts for either direction.
                if(sceneStats[7] >= 0 && sceneStats[5] > 0 || sceneStats[7] <= 0 && sceneStats[5] < 0)
                {
                    sceneStats[10] += (int)frameDelta;
                }
                // The round is won by lasting 30000 ms of accumulated frame time.
                if(sceneStats[1] >= 30000)
                {
                    second.setAnimation(8);
                    subState = 148;
                }
                // A fall before 30 s is a loss (149). If the clock has also reached 30 s in the
                // same frame, the round counts as a win (148). The third actor is moved to -1000
                // in both cases.
                if(sceneStats[11] >= 1000)
                {
                    second.setAnimation(9);
                    second.posX = lead.posX;
                    second.posY = lead.posY;
                    Level.actorData[secondIndex][1] = Level.actorData[leadIndex][1];
                    Level.actorData[secondIndex][2] = Level.actorData[leadIndex][2];
                    Level.actorData[thirdIndex][1] = -1000;
                    Level.actorData[thirdIndex][2] = -1000;
                    if(sceneStats[1] >= 30000)
                    {
                        subState = 148;
                    } else
                    {
                        subState = 149;
                    }
                    lastEventTime = clockMillis;
                }
                break;
            }

            default:
                break;
            }
            graphics.setClip(0, 0, 128, 116);
            if(subState != 147 || sceneStats[6] > 1)
            {
                drawBalanceBar(graphics, balance, 44, 77);
                // The shadow is drawn first: the black pass at offset 1, then the orange pass at
                // offset 0 over it.
                for(int offset = 1; offset >= 0; offset--)
                {
                    graphics.setColor(offset == 0 ? 16742400 : 0);
                    graphics.fillTriangle(40 + offset, 86 + offset + 20 - 9, 40 + offset, 77 + offset + 20 - 9, 36 + offset, 81 + offset + 20 - 9);
                    graphics.fillTriangle(90 + offset, 86 + offset + 20 - 9, 90 + offset, 77 + offset + 20 - 9, 94 + offset, 81 + offset + 20 - 9);
                }
            }
            if(sceneStats[6] > 1)
            {
                graphics.setClip(0, 0, 128, 198);
                graphics.setColor(0);
                graphics.fillRect(0, 99, 128, 198);
                fillRectColor(0, 111, 128, 10, 6381921);
                if(sceneStats[1] < 30000 || subState == 148 || subState == 149 || sceneStats[1] % 500 < 250)
                {
                    // The progress bar fills 126 px over 30 s, so 15000 ms gives 63 px. After 30 s
                    // it blinks unless a result is showing.
                    fillRectColor(1, 112, 126 * sceneStats[1] / 30000, 8, 65280);
                }
            }
            graphics.translate(0, 17);
            if(minigameWon)
            {
                drawFrame();
                drawTopMessage(true, 116, true);
            }
            if((subState == 149 || subState == 149) && isBlinkOn(500) && keyStates[14] >= 0)
            {
                menuItems[0].drawText(graphics, GloftDEHO.getText(9), 64, 115, 33, 1, true);
            }
            if(sceneStats[6] > 1 && keyStates[14] >= 0)
            {
                drawBackHint(false, 18);
            }
            // Key 13 leaves the minigame for screen 14 at any point, including mid-round.
            if(keyStates[13] < 0)
            {
                setScreen(14);
                return;
            }
            break;
        }

        case 60:
            autoSave = false;
            // The first frame only draws the loading background. The unloading and restoreLevel
            // happen on the next frame, so the background is already on screen while they run.
            if(!levelComplete)
            {
                graphics.setClip(0, 0, 128, 116);
                isHighlighted = false;
                progressPercent = 0;
                drawMenuBackground(false, false);
                levelComplete = true;
                return;
            }
            clearEntries();
            commandId = 0;
            // This relies on unloadStage eventually setting commandId to -1. Until it does, the
            // loop keeps unloading within this one frame.
            while(commandId != -1)
            {
                unloadStage(false);
            }
            Log.print("AFTER MASSIVE UNLOADING AFTER SALOON GAME");
            restoreLevel();
            return;

        default:
            break;
        }
    }
}
