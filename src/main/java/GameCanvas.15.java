import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int screenState;
    static int loadStep;
    static boolean forceRedraw;
    static boolean soundEnabled;
    static Unit[] units;
    static Sprite2[] animations;
    static boolean busy2;
    static int subState;
    static int selectedIndex;
    static int selectedIndex2 = -1;
    static int cursorY2 = -1;
    static int tickCount = 0;
    static int frame;
    static boolean active;
    static int timer;
    static int progress;
    static Sprite[] menuItems;
    static Sprite[] buttons;
    static Sprite[] dialogLabels;
    static Sprite[] buttons2;
    static Sprite[] tiles;
    static Sprite2[] frames;
    static Sprite[] fonts;
    static Image[] images;
    static Image[] images2;
    static boolean hasInput;
    static int animFrame;
    static int animFrame2;
    static boolean dialogOpen;
    static boolean cameraLocked;
    static boolean hasLoaded;
    static boolean hintShown;
    static int hitCount;
    static int levelIndex;
    static int activeIndex;
    static int unitCount;
    static int reserveCount;
    static int bonusCount;
    static boolean cursorMoved;
    static boolean exitRequested;
    static int cameraX;
    static int scoreTotal;
    static int lengthLeft;
    static int damageDealt;
    static int ammo;
    static boolean actionPending;
    static boolean gameOver;
    static boolean invulnerable;
    static boolean levelComplete;
    static int cgStep;
    static short[] colorTable;
    static int startTime;
    static boolean isLocked;
    static int cursorX;
    static int cursorY;
    static int comboCount;
    static int bestScore;
    static int lineCount;
    static boolean charged = false;
    static boolean isAnimating;
    static boolean isMuted;
    static boolean isTutorial;
    static boolean canContinue;
    static boolean stageFlag;
    static boolean isDefending;
    static boolean isPending;
    static boolean[] flagsA;
    static boolean[] flagsB;
    static int actionCount;
    static int lastTickTime;
    static boolean isConfirmed;
    static int savedState = 0;
    static boolean hasPendingAction = false;
    static boolean busy = false;
    static boolean blinkState = false;
    static boolean animationDone;
    static int cameraMode;
    static boolean debugLog;
    static boolean hasQueuedMove = false;
    static boolean isWaiting;
    static boolean isDialogOpen;
    static boolean skipDraw;
    static boolean skipRedraw;
    static Sprite2 currentAnim;
    static int[] slotIndices = new int[11];
    static Image[] faceImages;
    static int delayTimer = -1;
    static boolean isHeroTurn;
    static int targetX;
    static int targetY;
    static int bonusPhase;
    static int bonusTimer;
    static boolean bonusStarted;
    static int cameraLimit = 120;
    static int clearCount = 0;
    static int coinsTotal;
    static int bonusAmount = 0;
    static int bonusValue = 0;
    static byte[] levelCosts;
    static byte[] hintData;
    static int baseBonus = 0;
    static int pendingScore = 0;
    static int savedScore = 0;
    static int bestRank = 0;
    static int afterState;
    static int dragY;
    static boolean chargeSent;
    static boolean[] levelUnlocked = new boolean[8];
    static int attackerIndex;
    static boolean autoAdvance;
    static int[] bonusCounts = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean autoSave = true;
    static int deaths;
    static boolean boardChanged;
    static boolean doorOpen;
    static int endCode;
    static boolean firstRun;
    static boolean hasWon;
    static int scoreBonus;
    static int pauseClock;
    static boolean isGcPending;
    static boolean holdActive;
    static byte[] blockedA;
    static int currentUnit;
    static int enemyIndex;
    static int moveChoice;
    static int attackCount;
    static int maxAmmo;
    static boolean isCharging;
    static boolean clearPending;
    static boolean animating;
    static boolean needsRedraw;
    static int delay;
    static int fadeTimer;
    static int lastSelected;
    static int attackPower;
    static boolean canRetreat;
    static boolean animating2;
    static boolean cursorDirty;
    static boolean boardDirty;
    static int flashIndex;
    static boolean canSave;
    static boolean isLocked2;
    static int animPhase;
    static int lastTime;
    static boolean hasStood;
    static int offsetX;
    static int lastEnter;
    static int backdropId;
    static int cameraX2;
    static int bottomColor;
    static boolean isBlocked;
    static int pendingAction;
    static boolean isHovering;
    static int labelX;
    static int labelY;
    static boolean isEnabled;
    static int menuIndex;
    static boolean dialogDone;
    static int actionStartTime;
    static int progressPercent;
    static int loadCount;
    static boolean isHighlighted;
    static boolean goalReached;
    static boolean hasMoved;
    static boolean hasArrived;
    static boolean hasReached;
    static int startX2;
    static int startY2;
    static boolean animDone;
    static int introSound;
    static int savedScreen;
    static int cursorDir2;
    static byte commandId;
    static int frameValue;
    static int actionValue;
    static int extraValue;
    static boolean advanceReady;
    static int slotCount;
    static int loopLength;
    static byte[] correctAnswers;
    static int cycleIndex;
    static int cycleStart;
    static int spinPhase;
    static int spinResult;
    static int selectedRow2;
    static int pendingRow;
    static boolean[] letterbox;
    static int[][] boardCells;
    static int heading;
    static int moveStart;
    static boolean isMoveAnimating;
    static int boardX;
    static int boardY;
    static int cursorPixelX;
    static int cursorPixelY;
    static int animStart;
    static int animTargetX;
    static int animTargetY;
    static int animFromX;
    static int animFromY;
    static int elapsed;
    static boolean hasStarted;
    static int lastMoveTime;
    static int markTime;
    static boolean[] collected2;
    static boolean[] activeFlags;
    static int returnScreen;
    static int afterScreen;
    static int[][] markers;
    static int[][][] levelScripts;
    static int[][] eventWindows;
    static boolean[] eventFired;
    static byte[] eventCounts;
    static int eventWindowCount;
    static boolean isFirstFire;
    static int choiceA;
    static int combo;
    static int dirX;
    static int dirY;
    static int cursorPos2;
    static int halfCount;
    static boolean isMatch;
    static boolean isResolved;
    static int rankIndex;
    static int pairCount;
    static int matchCount;
    static int matchScore;
    static boolean isCounted;
    static int roundTimer;
    static int pickCount;
    static int activeColumn;
    static byte[] cardValues;
    static byte[] reelStops;
    static byte[] picked;
    static int resultStart2;
    static int highlightColor;
    static int spinSlot;
    static boolean needsRepaint;
    static boolean needsStatusDraw;
    static boolean isBestResult;
    static boolean hintActive;

    /**
     * runs one frame of the current screen. Each screenState case draws its screen and advances
     * subState. actionPending is the per-state setup flag: a state does its one-time setup while
     * it is false and then sets it, and the code that switches to another state clears it first,
     * so the next state sets itself up again
     */
    final void updateFrame() throws Exception {
        switch (screenState) {
            case 24:
                initMaze();
                isMoveAnimating = false;
                actionPending = false;
                setScene(30);
                introSound = 25;
                savedScreen = 142;
                return;
            case 25:
                if (forceRedraw || subState == 142) {
                    drawField(false);
                }
                switch (subState) {
                    case 142:
                        subState = 143;
                        delay = 10;
                        break;
                    case 143:
                        if (!hasStarted) {
                            // keys 7 and 10 move along boardY and shift the cursor horizontally by
                            // 64 px. Keys 8 and 9 move along boardX and shift it vertically, with
                            // rising boardX moving up. A move needs the neighbour to be inside the
                            // 6x6 board and not 0
                            if (keyStates[7] > 0 && boardY > 0 && boardCells[boardX][boardY - 1] != 0) {
                                hasStarted = true;
                                animStart = (int) clockMillis;
                                animTargetX = cursorPixelX - 64;
                                animTargetY = cursorPixelY;
                                boardY--;
                                // stepping onto a cell already marked 2 ends the round as a
                                // failure (elapsed 2)
                                if (boardCells[boardX][boardY] == 2) {
                                    elapsed = 2;
                                }
                                moveStart = (int) clockMillis;
                                isMoveAnimating = true;
                                heading = 1;
                            } else if (keyStates[8] > 0 && boardX < 5 && boardCells[boardX + 1][boardY] != 0) {
                                hasStarted = true;
                                animStart = (int) clockMillis;
                                animTargetY = cursorPixelY - 64;
                                animTargetX = cursorPixelX;
                                boardX++;
                                if (boardCells[boardX][boardY] == 2) {
                                    elapsed = 2;
                                }
                                moveStart = (int) clockMillis;
                                isMoveAnimating = true;
                                heading = 0;
                            } else if (keyStates[9] > 0 && boardX > 0 && boardCells[boardX - 1][boardY] != 0) {
                                hasStarted = true;
                                animStart = (int) clockMillis;
                                animTargetY = cursorPixelY + 64;
                                animTargetX = cursorPixelX;
                                boardX--;
                                if (boardCells[boardX][boardY] == 2) {
                                    elapsed = 2;
                                }
                                moveStart = (int) clockMillis;
                                isMoveAnimating = true;
                                heading = 2;
                            } else if (keyStates[10] > 0 && boardY < 5 && boardCells[boardX][boardY + 1] != 0) {
                                hasStarted = true;
                                animStart = (int) clockMillis;
                                animTargetX = cursorPixelX + 64;
                                animTargetY = cursorPixelY;
                                boardY++;
                                if (boardCells[boardX][boardY] == 2) {
                                    elapsed = 2;
                                }
                                moveStart = (int) clockMillis;
                                isMoveAnimating = true;
                                heading = 3;
                            }
                            // refreshed every frame while idle, so a new slide always starts from
                            // the resting cursor
                            animFromX = cursorPixelX;
                            animFromY = cursorPixelY;
                        } else {
                            // slide the cursor toward the target cell over 400 ms
                            int moveTime = (int) (clockMillis - animStart);
                            // multiplying before dividing keeps the 64-px step exact: 200 ms into
                            // a move of -64 gives -32. moveTime can pass 400, so the position is
                            // snapped to the target below
                            cursorPixelX = animFromX + (animTargetX - animFromX) * moveTime / 400;
                            cursorPixelY = animFromY + (animTargetY - animFromY) * moveTime / 400;
                            if (moveTime >= 400) {
                                hasStarted = false;
                                lastMoveTime = (int) clockMillis;
                                cursorPixelX = animTargetX;
                                cursorPixelY = animTargetY;
                            }
                            int markDelay;
                            // the cell is marked visited 200 ms into the slide. Marking happens
                            // after the check above, so the cell being entered is not seen as a
                            // revisit
                            if (isMoveAnimating && (markDelay = (int) (clockMillis - moveStart)) >= 200) {
                                isMoveAnimating = false;
                                boardCells[boardX][boardY] = 2;
                            }
                        }
                        // elapsed holds the outcome: 2 for a revisit, 1 when no cell still reads
                        // 1. isDialogOpen records success and picks the sound in state 144
                        if (elapsed == 2) {
                            isDialogOpen = false;
                            actionPending = false;
                            subState = 144;
                        } else if (!hasStarted) {
                            // the break only leaves the inner loop; the result is the same
                            int allVisited = 1;
                            for (int row = 0; row < 6; row++) {
                                for (int col = 0; col < 6; col++) {
                                    if (boardCells[row][col] == 1) {
                                        allVisited = 0;
                                        break;
                                    }
                                }
                            }
                            if (allVisited != 0) {
                                elapsed = 1;
                                isDialogOpen = true;
                                actionPending = false;
                                subState = 144;
                            }
                        }
                        Level.drawBoard(graphics);
                        drawGridScene();
                        fillRectColor(0, 17, 128, 16, 16777215);
                        drawSelector(false, false);
                        fonts[0].drawStringSpaced(graphics, GloftDEHO.getString(113), 64, 0, 17, 0, 1);
                        fonts[0].drawString(graphics, GloftDEHO.getString(114), 64, 17, 17, 0);
                        break;
                    case 144:
                        if (!actionPending) {
                            actionPending = true;
                            animStart = (int) clockMillis;
                            hasStarted = true;
                            if (isDialogOpen) {
                                queueSound(6, 0, 1);
                            } else {
                                queueSound(4, 0, 1);
                            }
                        }
                        Level.drawBoard(graphics);
                        drawGridScene();
                        delay = 7;
                        drawHud(false, false);
                        isCounterAttack = isDialogOpen;
                        // the result shows after 800 ms. Key 5 leaves after that, and at 3800 ms
                        // the state leaves without input
                        if (elapsedSince(animStart) > 800) {
                            showResult(0, false);
                        }
                        if (elapsedSince(animStart) > 800 && keyStates[5] < 0 || elapsedSince(animStart) > 3800) {
                            actionPending = false;
                            delay = 0;
                            resetUnit(levelIndex);
                            delay = 0;
                            setScene(30);
                            introSound = 8;
                            savedScreen = 49;
                            moveChoice = 5;
                        }
                        break;
                    case 145:
                        resetUnit(levelIndex);
                        delay = 0;
                        setScene(30);
                        introSound = 8;
                        savedScreen = 50;
                        Level.drawBoard(graphics);
                        drawGridScene();
                        fonts[0].drawString(graphics, GloftDEHO.getString(0), 64, 0, 17, 0);
                        if (!actionPending) {
                            actionPending = true;
                            animStart = (int) clockMillis - 666;
                        }
                        // the box starts a third of the way grown: at 666 ms it is 42 by 27 px. It
                        // grows around the centre (64, 58) and reaches 128 by 82 at 2000 ms
                        fillRectColor(64 - 128 * elapsedSince(animStart) / 2000 / 2, 58 - 82 * elapsedSince(animStart) / 2000 / 2,
                                128 * elapsedSince(animStart) / 2000, 82 * elapsedSince(animStart) / 2000, 0);
                        break;
                    default:
                        break;
                }
                return;
            case 33:
                // key 6 skips the sequence, except in state 39, in state 88 until its setup has
                // run, and on levels 23 and 17
                if (keyStates[6] < 0 && subState != 39 && (subState != 88 || subState == 88 && actionPending)
                        && Level.levelNumber != 23 && Level.levelNumber != 17) {
                    autoAdvance = true;
                }
                if (autoAdvance) {
                    autoAdvance = false;
                    hasPendingAction = false;
                    resetAfterRound(true, levelIndex);
                    invulnerable = false;
                    flushKeys(true);
                    actionPending = false;
                    if (debugLog) {
                        GloftDEHO.stopSound(0);
                    }
                    animating = true;
                    // screen 8 is the default. The paths that continue with state 153 switch to
                    // screen 34 instead
                    int nextScreen = 8;
                    if (isLocked2) {
                        animating = true;
                        needsRedraw = true;
                        subState = 1;
                    } else if (!boardChanged) {
                        placeCamera(4, false);
                        if (Level.versusMode) {
                            subState = 9;
                        } else {
                            subState = 64;
                        }
                        isPending = false;
                        isBlocked = false;
                    } else {
                        if (Level.versusMode) {
                            subState = 153;
                            nextScreen = 34;
                            levelIndex = activeIndex;
                            actionPending = false;
                        } else {
                            refreshStatus(true);
                            // when the unit's owner equals slotCount, the round continues on
                            // screen 34 with the other unit active
                            if (units[levelIndex].ownerId == slotCount) {
                                nextScreen = 34;
                                subState = 153;
                                levelIndex = activeIndex;
                                actionPending = false;
                            } else {
                                restoreMove(levelIndex);
                                resetUnit(levelIndex);
                                subState = 9;
                                isPending = false;
                                boardDirty = true;
                                animating = true;
                            }
                        }
                        boardChanged = false;
                        isBlocked = false;
                    }
                    setScene(nextScreen);
                    skipDraw = false;
                    // cutscenes may have changed unit states, so they are reset for units
                    // 1..unitCount. Idle animations restart for units not flagged in blockedA,
                    // which is 0-based, hence unitNo + 1
                    if (hasQueuedMove) {
                        hasQueuedMove = false;
                        for (int unitNo = 1; unitNo <= unitCount; unitNo++) {
                            Level.setUnitState(unitNo, Level.lookupValue(26, -1), false);
                        }
                        for (int unitNo = 0; unitNo < unitCount; unitNo++) {
                            if (!isFlagSet(blockedA, unitNo)) {
                                animations[units[unitNo + 1].animIds[0]].setAnim(0);
                            }
                        }
                    }
                }
                switch (subState) {
                    case 39:
                        graphics.setClip(0, 0, 128, 116);
                        drawDialog(false, -1, 35, false);
                        fillRectColor(0, 89, 128, 22, 16777215);
                        fillRectColor(0, 91, 128, 18, 6328552);
                        fillRectColor(0, 111, 128, 3, 0);
                        drawSoftKeys();
                        // two-entry menu; the index wraps in both directions
                        if (keyStates[1] < 0) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 1;
                            }
                        } else if (keyStates[2] < 0) {
                            menuIndex = (menuIndex + 1) % 2;
                        }
                        // this state lasts two frames: the first only arms actionPending, and the
                        // second moves on to state 40
                        if (!actionPending) {
                            charged = false;
                            actionPending = true;
                            break;
                        }
                        isConfirmed = false;
                        actionPending = false;
                        charged = false;
                        isLocked2 = true;
                        subState = 40;
                        break;
                    case 40:
                        if (!actionPending) {
                            queueSound(7, 0, 1000);
                            actionPending = true;
                            backdropId = 23;
                            initSlot(0, 5);
                            break;
                        }
                        if (isConfirmed) {
                            skipDraw = true;
                            subState = 41;
                            actionPending = false;
                            // when the first command of the first window is type 8, its two
                            // arguments go to setActorPos and the board is redrawn before the
                            // cutscene starts
                            if (levelScripts[0][0][0] == 8) {
                                setActorPos(levelScripts[0][0][1], levelScripts[0][0][2], 0);
                                Level.redraw = true;
                                Level.drawBoard(graphics);
                            }
                            startCutscene(-1);
                        }
                        drawDialog(false, -1, 35, false);
                        fillRectColor(0, 89, 128, 22, 16777215);
                        fillRectColor(0, 91, 128, 18, 6328552);
                        fillRectColor(0, 111, 128, 3, 0);
                        drawRoundPanel(64, 52, 2);
                        fillRectColor(0, 18, 128, 17, 12594220);
                        fillRectColor(0, 18, 128, 1, 12632256);
                        fonts[0].drawStringBox(graphics, GloftDEHO.getPackString(0, 2), 64, 18, 17, 1, false);
                        fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getPackString(frameValue, 2), 112, false), 64, 63, 3, 0);
                        fonts[0].drawStringBox(graphics, new StringBuffer().append(GloftDEHO.getString(271)).append(chapterIndex + 1).toString(), 13, 8, 6, 0,
                                true);
                        drawSoftKeys();
                        if (isConfirmed) {
                            findTableEntry(0, 1);
                            advanceReady = readTableEntry();
                        }
                        // each key 5 press reads the next table entry. Once a read has returned
                        // true, the next press confirms
                        if (keyStates[5] < 0 && !isConfirmed) {
                            if (advanceReady) {
                                isConfirmed = true;
                                flushKeys(true);
                                lastTickTime = (int) clockMillis;
                                break;
                            }
                            advanceReady = readTableEntry();
                        }
                        break;
                    case 41:
                        if (!animDone) {
                            advanceCutscene(-1);
                            graphics.setClip(0, 0, 128, 116);
                            drawBoxSimple(backdropId, 0, 0, false);
                            break;
                        }
                        // an extraValue other than -1 means the entry has a cutscene. Screen 35
                        // plays it, then returns to returnScreen with subState afterScreen
                        if (extraValue != -1) {
                            hasQueuedMove = true;
                            returnScreen = 33;
                            afterScreen = 43;
                            setScene(35);
                            subState = 91;
                        } else {
                            charged = false;
                            resetSlotAll(0);
                            subState = 42;
                        }
                        actionPending = false;
                        resetInput();
                        break;
                    case 42:
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawMessage(frameValue, 2);
                        drawBoxSimple(backdropId, 0, 0, false);
                        drawSoftKeys();
                        if (keyStates[5] < 0) {
                            subState = 43;
                        }
                        break;
                    case 43:
                        if (advanceReady) {
                            resetSlotAll(0);
                            subState = 44;
                            // entry 2 is tried first. Without it, the text jumps to entry 3 in
                            // state 46
                            if (!findTableEntry(0, 2)) {
                                findTableEntry(0, 3);
                                subState = 46;
                            }
                            charged = false;
                            actionPending = false;
                            readTableEntry();
                            advanceReady = false;
                            break;
                        }
                        advanceReady = readTableEntry();
                        if (extraValue != -1) {
                            returnScreen = 33;
                            afterScreen = 43;
                            setScene(35);
                            subState = 91;
                        } else {
                            resetSlotAll(0);
                            subState = 42;
                        }
                        actionPending = false;
                        charged = false;
                        break;
                    case 44:
                        // after the last entry the text also moves on by itself, 3500 ms later
                        if (keyStates[5] < 0 || advanceReady && elapsedSince(lastTickTime) > 3500) {
                            if (advanceReady) {
                                // level 23 ends in state 84 of screen 34 instead of the wipe in
                                // state 99
                                if (Level.levelNumber != 23) {
                                    subState = 99;
                                } else {
                                    setScene(34);
                                    subState = 84;
                                }
                                lastTickTime = (int) clockMillis;
                                actionPending = false;
                            } else {
                                isAnimating = false;
                                charged = false;
                                advanceReady = readTableEntry();
                                if (extraValue != -1) {
                                    hasQueuedMove = true;
                                    isAnimating = true;
                                    returnScreen = 33;
                                    afterScreen = 45;
                                    drawBoxSimple(backdropId, 0, 0, false);
                                    setScene(35);
                                    subState = 91;
                                } else if (advanceReady) {
                                    chargeSent = false;
                                    flushKeys(true);
                                }
                            }
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(backdropId, 0, 0, false);
                        drawSoftKeys();
                        if (!isAnimating) {
                            // actionValue 99 draws only the message. Any other value is drawn as a
                            // sprite before the text line
                            if (actionValue == 99) {
                                drawMessage(frameValue, 2);
                            } else {
                                drawSprite(graphics, actionValue, 0, 0, 116, frames, true);
                                drawTextLine(frameValue, 2, 0, false);
                            }
                        }
                        if (advanceReady && !chargeSent) {
                            chargeSent = true;
                            if (debugLog) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.playSound(5, 0, 1);
                            }
                            lastTickTime = (int) clockMillis;
                        }
                        break;
                    case 45:
                        if (advanceReady) {
                            if (Level.levelNumber != 23) {
                                findTableEntry(0, 3);
                                subState = 46;
                                readTableEntry();
                            } else {
                                setScene(34);
                                subState = 84;
                            }
                            actionPending = false;
                            advanceReady = false;
                            break;
                        }
                        advanceReady = readTableEntry();
                        if (extraValue != -1) {
                            returnScreen = 33;
                            afterScreen = 45;
                            setScene(35);
                            subState = 91;
                        } else {
                            resetSlotAll(0);
                            subState = 44;
                            if (advanceReady) {
                                if (debugLog) {
                                    GloftDEHO.stopSound(0);
                                    GloftDEHO.playSound(5, 0, 1);
                                }
                                lastTickTime = (int) clockMillis;
                                flushKeys(true);
                            }
                        }
                        charged = false;
                        actionPending = false;
                        isAnimating = false;
                        break;
                    case 46:
                        if (!actionPending) {
                            skipDraw = false;
                            actionPending = true;
                            charged = false;
                            lastTickTime = (int) clockMillis;
                            resetSlotAll(0);
                            queueMusic(5, 20);
                            Level.drawBoard(graphics);
                            graphics.setClip(0, 0, 128, 116);
                            drawBoxSimple(backdropId, 0, 0, false);
                            if (debugLog) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.playSound(5, 0, 1);
                            }
                            if (hasQueuedMove) {
                                hasQueuedMove = false;
                                for (int unitNo = 1; unitNo <= unitCount; unitNo++) {
                                    Level.setUnitState(unitNo, Level.lookupValue(26, -1), false);
                                }
                            }
                            break;
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawMessage(frameValue, 2);
                        drawBoxSimple(backdropId, 0, 0, false);
                        drawSoftKeys();
                        if (keyStates[5] < 0) {
                            // ammo 64 and 9 skip the wipe in state 99 and go through state 100
                            // without replacing ammo
                            if (ammo != 64 && ammo != 9) {
                                subState = 99;
                                lastTickTime = (int) clockMillis;
                                break;
                            }
                            isLocked2 = false;
                            subState = 100;
                        }
                        break;
                    case 47:
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        if (!actionPending) {
                            drawTransition(true, 6);
                            drawBanner(0);
                            // pendingAction 1 means sprite actionValue was reset in state 100; it
                            // is reset again once it finishes
                            if (pendingAction == 1 && isSpriteDone(actionValue)) {
                                resetSprite(actionValue);
                                pendingAction = 0;
                            }
                            // 800 ms after entry (lastEnter, set in state 100) the round is
                            // committed, once
                            if (elapsedSince(lastEnter) > 800) {
                                resetSlotAll(0);
                                actionPending = true;
                                charged = false;
                                commitRound();
                                if (ammo != 64 && ammo != 9) {
                                    queueSound(2, 0, 1);
                                }
                            }
                        } else {
                            drawField(true);
                            drawHud(true, boardDirty);
                            drawBanner(0);
                            drawTextLine(frameValue, 2, 0, true);
                            offsetX = -2;
                            drawSoftKeys();
                            offsetX = 0;
                        }
                        if (actionPending && keyStates[5] < 0) {
                            if (advanceReady) {
                                subState = 48;
                            } else {
                                advanceReady = readTableEntry();
                            }
                            actionPending = false;
                        }
                        break;
                    case 48:
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        if (!actionPending) {
                            if (!canSave) {
                                drawBoxSimple(23, 0, 0, false);
                            } else {
                                drawField(true);
                                drawHud(true, boardDirty);
                            }
                            actionPending = true;
                            dialogDone = true;
                            flushKeys(true);
                        }
                        setScene(39);
                        // ammo carries the subState that state 89 returns to, so it is saved and
                        // cleared before fading out
                        savedState = ammo;
                        ammo = 0;
                        fadeToScreen(false, 8);
                        break;
                    case 88:
                        Level.drawBoard(graphics);
                        stepMove(cameraMode);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        if (!actionPending) {
                            drawAmmoRow(levelIndex, 2, 2);
                            boardChanged = true;
                            flushKeys(true);
                            resetSlotAll(0);
                            // actor positions are 8-bit fixed point, and the label sits 17 px
                            // below the actor
                            labelX = Level.actors[Level.playerActor].posX >> 8;
                            labelY = (Level.actors[Level.playerActor].posY >> 8) + 17;
                            byte spawnX = 0;
                            byte spawnY = 1;
                            if (!Level.versusMode) {
                                spawnX = Level.spawnPoints[Level.spawnIndex][0];
                                spawnY = Level.spawnPoints[Level.spawnIndex][1];
                            }
                            // spawn points are used in turn and wrap around. Versus mode still
                            // advances the index but scrolls with the fixed offset (0, 1)
                            Level.spawnIndex = (Level.spawnIndex + 1) % Level.spawnPoints.length;
                            // unit positions use 64 units per cell, so >> 6 gives the cell
                            Level.scrollTo(units[levelIndex].position[0] >> 6, units[levelIndex].position[1] >> 6, false, spawnX, spawnY);
                            actionPending = true;
                            charged = false;
                        } else {
                            drawBanner(0);
                            drawTextLine(flashIndex, 0, 0, false);
                        }
                        if (actionPending && keyStates[5] < 0 && !animationDone) {
                            if (Level.versusMode) {
                                autoAdvance = false;
                                setScene(34);
                                subState = 153;
                                boardChanged = false;
                                levelIndex = activeIndex;
                            } else {
                                subState = 90;
                            }
                            actionPending = false;
                        }
                        drawSoftKeys();
                        break;
                    case 89:
                        if (!actionPending) {
                            queueMusic(5, 0);
                            flashIndex++;
                            actionPending = true;
                            charged = false;
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        drawBanner(0);
                        drawTextLine(flashIndex, 0, 0, false);
                        drawSoftKeys();
                        if (actionPending && keyStates[5] < 0) {
                            resetUnit(levelIndex);
                            // returns to the subState carried in ammo
                            subState = ammo;
                            setScene(8);
                            isPending = false;
                            isBlocked = false;
                            boardChanged = false;
                            boardDirty = true;
                            animating = true;
                        }
                        break;
                    case 90:
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        drawBanner(0);
                        if (!actionPending) {
                            actionStartTime = (int) clockMillis;
                            actionPending = true;
                            break;
                        }
                        drawFrameAt(0, 20, 128, 33, 12594220);
                        fonts[0].drawStringBox(graphics, GloftDEHO.getString(26 + units[levelIndex].typeIndex), 64, 36, 33, 1, true);
                        drawPromptAt(58);
                        // the soft keys and the confirm key only work 2000 ms after this state was
                        // entered
                        if (elapsedSince(actionStartTime) > 2000) {
                            drawSoftKeys();
                            if (keyStates[5] < 0) {
                                refreshStatus(true);
                                if (units[levelIndex].ownerId == slotCount) {
                                    autoAdvance = false;
                                    setScene(34);
                                    subState = 153;
                                    boardChanged = false;
                                } else {
                                    subState = 89;
                                }
                                actionPending = false;
                            }
                        }
                        break;
                    case 99:
                        {
                            // level 17 skips the wipe and goes straight to the exit state with
                            // endCode 0
                            if (Level.levelNumber == 17) {
                                screenState = 34;
                                subState = 146;
                                endCode = 0;
                                break;
                            }
                            // black wipe from the left over 500 ms; 250 ms in it covers 64 px.
                            // After 500 ms one frame draws it fully, then the next moves to screen
                            // 47
                            int coverWidth = 128 * elapsedSince(lastTickTime) / 500;
                            if (elapsedSince(lastTickTime) > 500) {
                                if (!actionPending) {
                                    coverWidth = 128;
                                    actionPending = true;
                                } else {
                                    queueMusic(5, 0);
                                    skipDraw = false;
                                    if (hasQueuedMove) {
                                        hasQueuedMove = false;
                                        for (int unitNo = 1; unitNo <= unitCount; unitNo++) {
                                            Level.setUnitState(unitNo, Level.lookupValue(26, -1), false);
                                        }
                                    }
                                    setScene(47);
                                    subState = 94;
                                    actionPending = false;
                                }
                            }
                            Level.drawBoard(graphics);
                            graphics.setClip(0, 0, 128, 116);
                            drawBoxSimple(backdropId, 0, 0, false);
                            graphics.setClip(0, 0, coverWidth, 116);
                            fillRectColor(0, 0, coverWidth, 116, 0);
                            if (Level.versusMode) {
                                drawFrameAt(0, 8, 176, 18, 2932886);
                            }
                            drawBanner(0);
                            graphics.setClip(0, 0, 128, 116);
                            break;
                        }
                    case 100:
                        subState = 47;
                        actionPending = false;
                        lastEnter = (int) clockMillis;
                        if (ammo != 64 && ammo != 9) {
                            // any ammo other than 64 and 9 is replaced by 57, and the owner's
                            // entry 5 is looked up
                            ammo = 57;
                            findTableEntry(units[levelIndex].ownerId, 5);
                        }
                        advanceReady = readTableEntry();
                        resetSprite(actionValue);
                        pendingAction = 1;
                        break;
                    default:
                        break;
                }
                drawOverlay();
                return;
            case 34:
                if (keyStates[6] < 0 && subState != 85 && subState != 86 && subState != 146 && subState != 154 && subState != 153
                        && Level.levelNumber != 23) {
                    autoAdvance = true;
                }
                // the skip does not apply while the tally (85, 86) or the exit (146) is running.
                // Key 6 is also ignored in states 153 and 154 and on level 23
                if (autoAdvance && subState != 85 && subState != 86 && subState != 146) {
                    autoAdvance = false;
                    actionPending = false;
                    subState = 85;
                    commandId = 0;
                    if (debugLog) {
                        GloftDEHO.stopSound(0);
                    }
                }
                switch (subState) {
                    case 80:
                        {
                            units[enemyIndex].state = 0;
                            units[currentUnit].state = 0;
                            actionPending = false;
                            charged = false;
                            isLocked2 = false;
                            isWaiting = false;
                            // the cutscene counter deaths restarts at loopLength before the outro
                            // table is read
                            deaths = loopLength;
                            // elapsed play time in whole seconds, leaving out scoreBonus and
                            // pauseClock. With the clock at 95000, scoreBonus at 10000 and
                            // pauseClock at 5000 it is 80
                            cameraLimit = ((int) clockMillis - scoreBonus - pauseClock) / 1000;
                            // levels with no outro entries go straight to the tally
                            if (Level.outroCounts[Level.levelNumber] == 0) {
                                subState = 85;
                                commandId = 0;
                                doorOpen = false;
                                break;
                            }
                            findTableEntry(0, 6);
                            advanceReady = readTableEntry();
                            subState = 81;
                            skipDraw = true;
                            backdropId = 23;
                            if (!GloftDEHO.isSoundPlaying(0)) {
                                queueSound(7, 0, 1000);
                            }
                            if (extraValue != -1) {
                                hasQueuedMove = true;
                                flushKeys(true);
                                returnScreen = 34;
                                afterScreen = 82;
                                setScene(35);
                                subState = 91;
                            }
                            break;
                        }
                    case 81:
                        isWaiting = false;
                        if (!actionPending) {
                            actionPending = true;
                            charged = false;
                            isAnimating = false;
                            isHovering = false;
                            flushKeys(true);
                            resetSlotAll(0);
                        }
                        if (keyStates[5] < 0) {
                            if (advanceReady) {
                                subState = 83;
                            } else {
                                isAnimating = false;
                                advanceReady = readTableEntry();
                                if (actionValue != 99) {
                                    resetSprite(actionValue);
                                }
                                if (extraValue != -1) {
                                    hasQueuedMove = true;
                                    isAnimating = true;
                                    flushKeys(true);
                                    returnScreen = 34;
                                    afterScreen = 82;
                                    drawBoxSimple(backdropId, 0, 0, false);
                                    setScene(35);
                                    subState = 91;
                                }
                            }
                            actionPending = false;
                            charged = false;
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        drawSoftKeys();
                        if (!isAnimating) {
                            if (actionValue == 99) {
                                drawMessage(frameValue, 2);
                                break;
                            }
                            drawSprite(graphics, actionValue, 0, 0, 116, frames, true);
                            drawTextLine(frameValue, 2, 0, false);
                        }
                        break;
                    case 82:
                        if (advanceReady) {
                            subState = 83;
                            actionPending = false;
                            resetSlotAll(0);
                            break;
                        }
                        advanceReady = readTableEntry();
                        subState = 81;
                        isHovering = false;
                        break;
                    case 83:
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        drawSoftKeys();
                        if (!actionPending) {
                            skipDraw = true;
                            findTableEntry(0, 10);
                            advanceReady = readTableEntry();
                            charged = false;
                            actionPending = true;
                            break;
                        }
                        drawMessage(frameValue, 2);
                        if (keyStates[5] < 0) {
                            if (advanceReady) {
                                subState = 84;
                                actionPending = false;
                                break;
                            }
                            advanceReady = readTableEntry();
                            charged = false;
                        }
                        break;
                    case 84:
                        graphics.setClip(0, 0, 128, 116);
                        drawDialog(false, -1, 19, false);
                        fillRectColor(0, 89, 128, 22, 16777215);
                        fillRectColor(0, 89, 128, 22, 6328552);
                        fillRectColor(0, 111, 128, 3, 0);
                        if (!actionPending) {
                            skipDraw = false;
                            charged = false;
                            flushKeys(true);
                            initSlot(0, 9);
                            findTableEntry(0, 11);
                            advanceReady = readTableEntry();
                            actionPending = true;
                        } else {
                            drawRoundPanel(56, 64, 2);
                            fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getPackString(frameValue, 2), 112, false), 64, 58, 3, 0);
                            if (keyStates[5] < 0) {
                                if (advanceReady) {
                                    actionPending = false;
                                    if (Level.levelNumber != 23) {
                                        bonusPhase = 4;
                                        subState = 85;
                                        doorOpen = false;
                                    } else {
                                        subState = 146;
                                    }
                                    commandId = 0;
                                    if (debugLog) {
                                        GloftDEHO.stopSound(0);
                                    }
                                } else {
                                    charged = false;
                                    advanceReady = readTableEntry();
                                }
                            }
                        }
                        drawSoftKeys();
                        break;
                    case 85:
                        // a forced redraw or soundEnabled reruns the setup below. It redraws the
                        // static parts and restarts the rows at phase 4, while doorOpen keeps
                        // computeStats to one call per tally
                        if (forceRedraw || soundEnabled) {
                            actionPending = false;
                        }
                        if (!actionPending) {
                            graphics.setClip(0, 0, 128, 116);
                            drawDialog(false, -1, 35, false);
                            drawRoundPanel(43, 39, 2);
                            drawRow(true, false, 0);
                            drawRow(true, false, 1);
                            if (!Level.versusMode) {
                                drawRow(true, false, 2);
                            }
                            drawFrameAt(0, 0, 176, 16, 2932886);
                            fonts[0].drawStringBox(graphics, GloftDEHO.getString(304), 64, -1, 17, 1, true);
                            drawFooter(16092595);
                            drawStatus(baseBonus, true, false, false, true, -1, -1);
                        }
                        if (!actionPending) {
                            lastTickTime = (int) clockMillis;
                            bonusPhase = 4;
                            actionPending = true;
                            if (!doorOpen) {
                                computeStats();
                                int keptBonus = baseBonus;
                                int keptRank = bestRank;
                                baseBonus = bonusCounts[7];
                                bestRank = bonusCounts[6];
                                baseBonus = keptBonus;
                                bestRank = keptRank;
                                doorOpen = true;
                                // savedScore keeps the score from before any bonus, so a restart
                                // from state 86 can undo what was added
                                savedScore = baseBonus;
                            }
                        } else {
                            // in phase 8, key 5 or 800 ms moves on to the score count. In phases
                            // up to 6, key 5 jumps to the last row and sets autoAdvance, so all
                            // rows draw at once and the phase advances every frame
                            if (keyStates[5] < 0 || elapsedSince(lastTickTime) > 800) {
                                if (bonusPhase == 8) {
                                    actionPending = false;
                                    subState = 86;
                                    baseBonus = savedScore;
                                    commandId = 0;
                                    bonusPhase = 0;
                                    break;
                                }
                                if (keyStates[5] < 0) {
                                    if (bonusPhase <= 3) {
                                        bonusPhase = 1;
                                        bonusTimer = (int) clockMillis - 501;
                                    } else if (bonusPhase <= 6) {
                                        bonusPhase = 6;
                                    }
                                    autoAdvance = true;
                                }
                            }
                            int percent = 0;
                            if (bonusPhase <= 6) {
                                if (!bonusStarted) {
                                    bonusTimer = (int) clockMillis;
                                    percent = 0;
                                    resetSprite(12);
                                    bonusStarted = true;
                                    chargeSent = false;
                                    Sprite.highlight = false;
                                }
                                if (bonusPhase == 4 || autoAdvance) {
                                    int unusedOffset = 0;
                                    // the time shows as used/limit in m:ss, where the limit is
                                    // levelCosts in 30-second units. 80 s used against a cost of 5
                                    // shows 1:20/2:30
                                    fonts[0].drawStringBox(graphics,
                                            new StringBuffer().append("").append(cameraLimit / 60).append(":")
                                            .append(cameraLimit % 60 < 10 ? "0" : "").append(cameraLimit % 60).append("/")
                                            .append(levelCosts[Level.levelNumber] * 30 / 60).append(":")
                                            .append(levelCosts[Level.levelNumber] * 30 % 60 < 10 ? "0" : "").append(levelCosts[Level.levelNumber] * 30 % 60)
                                            .toString(), 67, 17, 17, 0, true);
                                    if (elapsedSince(bonusTimer) > 400 || autoAdvance) {
                                        // the percentage appears 400 ms into the row, and a value
                                        // of 100 also draws sprite 12 beside it
                                        if ((percent = bonusCounts[0]) == 100) {
                                            drawSprite(graphics, 12, 37, 117, 20, frames, false);
                                        }
                                        fonts[0].drawStringBox(graphics, new StringBuffer().append("").append(percent).append("%").toString(), 117,
                                                17, 24, 1, false);
                                    }
                                }
                                if (bonusPhase == 5 || autoAdvance) {
                                    fonts[0].drawStringBox(graphics,
                                            new StringBuffer().append("").append(units[levelIndex].collected).append("/").append(hintData[Level.levelNumber])
                                            .toString(), 80, 33, 17, 0, true);
                                    if (elapsedSince(bonusTimer) > 400 || autoAdvance) {
                                        if ((percent = bonusCounts[2]) == 100) {
                                            drawSprite(graphics, 12, 37, 117, 36, frames, false);
                                        }
                                        fonts[0].drawStringBox(graphics, new StringBuffer().append("").append(percent).append("%").toString(), 117,
                                                33, 24, 1, false);
                                    }
                                }
                                // in versus mode the coin row is skipped by forcing autoAdvance
                                if (bonusPhase == 6) {
                                    if (!Level.versusMode) {
                                        fonts[0].drawStringBox(graphics,
                                                new StringBuffer().append("").append(clearCount).append("/").append(coinsTotal)
                                                .toString(), 80, 49, 17, 0, true);
                                        if (elapsedSince(bonusTimer) > 400 || autoAdvance) {
                                            if ((percent = bonusCounts[4]) == 100) {
                                                drawSprite(graphics, 12, 37, 117, 52, frames, false);
                                            }
                                            fonts[0].drawStringBox(graphics, new StringBuffer().append("").append(percent).append("%").toString(),
                                                    117, 49, 24, 1, false);
                                        }
                                    } else {
                                        autoAdvance = true;
                                    }
                                }
                                // sound 2 plays once per row for a 100% value, but not while
                                // skipping
                                if (percent == 100 && !chargeSent && !autoAdvance) {
                                    queueSound(2, 0, 1);
                                    chargeSent = true;
                                }
                                // each row lasts 1000 ms. Phase 7 follows the coin row and shows
                                // bonusValue, which is taken from bonusCounts[5] here
                                if (elapsedSince(bonusTimer) > 1000 || autoAdvance) {
                                    bonusPhase++;
                                    bonusStarted = false;
                                    bonusValue = bonusCounts[5];
                                }
                            } else {
                                if (!bonusStarted) {
                                    setBlink(true);
                                    bonusTimer = (int) clockMillis;
                                    resetSprite(12);
                                    bonusStarted = true;
                                    bonusAmount = 0;
                                }
                                fonts[0].drawStringBox(graphics, GloftDEHO.getString(247), 40, 74, 10, 0, true);
                                // the bonus is not counted up: it shows at full value at once, and
                                // then phase 8 waits for the exit
                                if (bonusPhase != 8 && (bonusAmount < bonusValue || autoAdvance)) {
                                    bonusAmount = bonusValue;
                                    bonusPhase = 8;
                                    setBlink(true);
                                    lastTickTime = (int) clockMillis;
                                }
                                updateBlink(500);
                                if (blinkState) {
                                    // up to three digits are drawn as sprite frames 52 + digit,
                                    // with the hundreds digit left out below 100. 137 draws frames
                                    // 53, 55 and 59, then frame 65
                                    if (bonusAmount / 100 > 0) {
                                        drawSprite(graphics, 5, 52 + bonusAmount / 100, 92, 67, frames, true);
                                    }
                                    drawSprite(graphics, 5, 52 + bonusAmount % 100 / 10, 99, 67, frames, true);
                                    drawSprite(graphics, 5, 52 + bonusAmount % 100 % 10, 107, 67, frames, true);
                                    drawSprite(graphics, 5, 65, 116, 67, frames, true);
                                }
                            }
                        }
                        drawPanel();
                        break;
                    case 86:
                        {
                            boolean showGain = false;
                            int gainLabel = -1;
                            int gainAmount = -1;
                            // a forced redraw or soundEnabled during the count goes back to state
                            // 85 with the saved score restored, so no bonus is added twice. Once
                            // the rank phases (5 and up) have started, it restarts the rank
                            // animation instead
                            if (!forceRedraw && !soundEnabled) {
                                if (!actionPending) {
                                    graphics.setClip(0, 0, 128, 116);
                                    if (bonusPhase >= 5) {
                                        drawDialog(false, -1, 35, false);
                                    }
                                    drawFooter(16092595);
                                    drawStatus(baseBonus, true, false, false, true, -1, -1);
                                    lastTickTime = (int) clockMillis;
                                    actionPending = true;
                                    if (bonusPhase < 5) {
                                        bonusPhase = 0;
                                        queueSound(5, 0, 1);
                                    }
                                    // pendingScore starts from the score before this count, so
                                    // skipping and watching end at the same total
                                    pendingScore = baseBonus;
                                }
                                // key 5 before phase 4 adds all three terms at once: bonusValue *
                                // 10, bonusCounts[1] * 20 and bonusCounts[3] * 20. With 37, 2 and
                                // 3 that is 370 + 40 + 60 = 470
                                if (keyStates[5] < 0 && bonusPhase < 4) {
                                    pendingScore += bonusValue * 10;
                                    pendingScore += bonusCounts[1] * 10 * 2;
                                    pendingScore += bonusCounts[3] * 20;
                                    baseBonus = pendingScore;
                                    bonusPhase = 4;
                                    resetInput();
                                }
                                if (bonusPhase == 0 && elapsedSince(lastTickTime) > 500) {
                                    lastTickTime = (int) clockMillis;
                                    bonusPhase = 1;
                                    clearPending = false;
                                    bonusStarted = false;
                                }
                                // phases 1 to 3 each add their term once, guarded by bonusStarted,
                                // and show it for 1200, 1200 and 800 ms. Phases 2 and 3 pass at
                                // once when their count is zero or less
                                if (bonusPhase == 1) {
                                    if (!bonusStarted) {
                                        baseBonus += bonusValue * 10;
                                        bonusStarted = true;
                                    }
                                    showGain = true;
                                    if (elapsedSince(lastTickTime) > 1200) {
                                        lastTickTime = (int) clockMillis;
                                        bonusPhase = 2;
                                        clearPending = false;
                                        bonusStarted = false;
                                    }
                                }
                                if (bonusPhase == 2) {
                                    if (bonusCounts[1] > 0) {
                                        if (!bonusStarted) {
                                            baseBonus += bonusCounts[1] * 10 * 2;
                                            bonusStarted = true;
                                        }
                                        gainLabel = 244;
                                        gainAmount = bonusCounts[1] * 10 * 2;
                                        showGain = true;
                                    }
                                    if (elapsedSince(lastTickTime) > 1200 || bonusCounts[1] <= 0) {
                                        lastTickTime = (int) clockMillis;
                                        bonusPhase = 3;
                                        clearPending = false;
                                        bonusStarted = false;
                                    }
                                }
                                if (bonusPhase == 3) {
                                    if (bonusCounts[3] > 0) {
                                        if (!bonusStarted) {
                                            baseBonus += bonusCounts[3] * 20;
                                            bonusStarted = true;
                                        }
                                        gainLabel = 245;
                                        gainAmount = bonusCounts[3] * 20;
                                        showGain = true;
                                    }
                                    // the whole bonus is added to pendingScore here, as in the
                                    // skip path, so baseBonus and pendingScore agree when phase 4
                                    // begins
                                    if (elapsedSince(lastTickTime) > 800 || bonusCounts[3] <= 0) {
                                        pendingScore += bonusValue * 10;
                                        pendingScore += bonusCounts[1] * 10 * 2;
                                        pendingScore += bonusCounts[3] * 20;
                                        lastTickTime = (int) clockMillis;
                                        bonusPhase = 4;
                                        chargeSent = false;
                                    }
                                }
                                // phase 4 waits for key 5, then commits the total and moves to the
                                // exit state
                                if (bonusPhase == 4 && keyStates[5] < 0) {
                                    int unusedX = 0;
                                    int unusedY = 0;
                                    baseBonus = pendingScore;
                                    actionPending = false;
                                    subState = 146;
                                    commandId = 0;
                                    firstRun = true;
                                }
                                if (bonusPhase == 5) {
                                    graphics.setClip(0, 0, 128, 116);
                                    drawRoundPanel(43, 39, 2);
                                    fillRectColor(0, 32, 128, 12, 16092595);
                                    drawLineColor(0, 45, 128, 45, 16092595);
                                    fonts[0].drawString(graphics, GloftDEHO.getString(263), 64, 32, 33, 0);
                                    graphics.setClip(0, 65, 128, 51);
                                    drawBannerAt(2, 15);
                                    if (isSpriteDone(35)) {
                                        resetSprite(35);
                                        bonusPhase = 6;
                                        lastTickTime = (int) clockMillis;
                                        charged = false;
                                        setBlink(true);
                                        bonusStarted = false;
                                    }
                                }
                                if (bonusPhase == 6) {
                                    if (!bonusStarted) {
                                        bonusStarted = true;
                                        drawRoundPanel(43, 39, 2);
                                        fillRectColor(0, 32, 128, 12, 16092595);
                                        drawLineColor(0, 45, 128, 45, 16092595);
                                    }
                                    fonts[0].drawString(graphics, GloftDEHO.getString(263), 64, 32, 33, 0);
                                    fonts[0].drawStringBox(graphics, GloftDEHO.getString(266 + bestRank), 64, 40, 3, 1, true);
                                    fillRectColor(0, 65, 128, 24, -5645569);
                                    fillRectColor(0, 90, 128, 2, -1);
                                    graphics.setClip(0, 65, 128, 51);
                                    drawBannerAt(0, 15);
                                    graphics.setClip(0, 0, 128, 116);
                                    drawTitledPanel(264, 0, 0, true, 15);
                                    if (keyStates[5] < 0) {
                                        actionPending = false;
                                        subState = 146;
                                        commandId = 0;
                                        GloftDEHO.stopSound(0);
                                    }
                                }
                            } else {
                                actionPending = false;
                                if (bonusPhase < 5) {
                                    bonusPhase = 4;
                                    subState = 85;
                                    autoAdvance = true;
                                    baseBonus = savedScore;
                                } else {
                                    bonusPhase = 5;
                                    resetSprite(35);
                                }
                            }
                            graphics.setClip(0, 80, 128, 36);
                            drawFooter(16092595);
                            // gainLabel and gainAmount stay -1 when the current phase has nothing
                            // to show
                            drawStatus(baseBonus, bonusPhase <= 4, showGain, bonusPhase >= 4, bonusPhase <= 4, gainLabel, gainAmount);
                            drawPanel();
                            break;
                        }
                    case 146:
                        if (forceRedraw) {
                            commandId = -1;
                            if (cursorX != -1) {
                                graphics.setClip(0, 0, 128, 116);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 128, 116);
                                fonts[0].drawStringBox(graphics, GloftDEHO.getString(96), 64, 58, 3, 1, true);
                            } else {
                                graphics.setClip(0, 0, 128, 116);
                                isHighlighted = false;
                                // endCode 2 comes from the first choice in state 154. It selects
                                // the other menu background and sets progressPercent to 0
                                progressPercent = endCode != 2 ? 1 : 0;
                                drawMenuBackground(false, endCode == 2);
                                levelComplete = true;
                            }
                        }
                        if (!actionPending) {
                            actionPending = true;
                            int unusedA = 0;
                            int unusedB = 0;
                            cursorX = -1;
                            // unlock events apply only after a normal finish, endCode 0
                            if (endCode == 0) {
                                for (int eventNo = 0; eventNo < Level.levelEvents.length; eventNo++) {
                                    // each event byte packs the type in bits 6-7 and the level in
                                    // bits 0-5, so 0x85 is type 2 for level 5. That event matches
                                    // when levelNumber is 4
                                    int eventType = Level.levelEvents[eventNo] >> 6 & 3;
                                    int eventLevel = Level.levelEvents[eventNo] & 0x3f;
                                    if (Level.levelNumber + 1 == eventLevel) {
                                        if (eventType == 1) {
                                            levelUnlocked[7] = true;
                                            // cursorX and cursorY are reused here as the scene to
                                            // open and the string to show. cursorX stays -1 when
                                            // nothing unlocks
                                            cursorX = 58;
                                            cursorY = 229;
                                        } else if (eventType == 2) {
                                            levelUnlocked[6] = true;
                                            cursorX = 21;
                                            cursorY = 230;
                                        } else if (eventType == 3) {
                                            levelUnlocked[5] = true;
                                            cursorX = 9;
                                            cursorY = 231;
                                        } else {
                                            // type 0 advances to the next level without stopping
                                            // the scan, so later entries are compared against the
                                            // new level number
                                            Level.levelNumber++;
                                            setScene(5);
                                        }
                                    }
                                    if (cursorX != -1) {
                                        // the first unlocking event wins, and its position in the
                                        // list picks the description string
                                        comboCount = 237 + eventNo;
                                        break;
                                    }
                                }
                            }
                        }
                        // commandId steps through -1, -2 and -3. At -1 the unlock animation loads,
                        // or the state jumps to -3 when nothing unlocked. At -2 the animation
                        // plays. At -3 it is freed and the screen is left. Here only the forced
                        // redraw above sets -1
                        if (commandId == -1) {
                            if (cursorX == -1) {
                                commandId = -3;
                                break;
                            }
                            GloftDEHO.loadResource("/27");
                            Level.cutsceneSprites = new Sprite[1];
                            loadSprites(0, Level.cutsceneSprites, 0, true, true, 1);
                            currentAnim = new Sprite2(Level.cutsceneSprites[0], 54, 53, null);
                            currentAnim.flags |= 0x20;
                            currentAnim.setAnim(0);
                            commandId = -2;
                            break;
                        }
                        if (commandId == -2) {
                            graphics.setClip(0, 0, 128, 116);
                            fillRectColor(0, 0, 128, 25, 16777215);
                            fillRectColor(0, 25, 128, 52, 0);
                            fillRectColor(0, 77, 128, 3, 16777215);
                            fillRectColor(0, 80, 128, 36, 11131903);
                            drawLineColor(0, 22, 128, 22, 0);
                            drawLineColor(0, 80, 128, 80, 0);
                            graphics.setClip(14, 26, 100, 51);
                            currentAnim.draw(graphics);
                            graphics.setClip(0, 0, 128, 116);
                            // animation 0 plays once, then animation 1. The text and prompt appear
                            // after animation 1 has finished
                            if (!currentAnim.isDone()) {
                                currentAnim.update();
                            } else if (currentAnim.anim == 0) {
                                setBlink(true);
                                currentAnim.setAnim(1);
                            }
                            fillRectColor(0, 11, 128, 2, 1089535);
                            fonts[0].drawString(graphics, GloftDEHO.getString(232), 64, 3, 17, 0);
                            if (currentAnim.isDone() && currentAnim.anim == 1) {
                                fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getString(cursorY), 128, true), 64, 16, 17, 1);
                                updateBlink(400);
                                if (blinkState) {
                                    fonts[0].drawStringBox(graphics, GloftDEHO.getString(9), 64, 116, 33, 0, true);
                                }
                                fonts[0].drawStringBox(graphics, wrapText(0, GloftDEHO.getString(comboCount), 126, false), 64, 96, 3, 0, false);
                                if (keyStates[5] < 0) {
                                    commandId = -3;
                                }
                            }
                            break;
                        }
                        if (commandId == -3) {
                            // the unlock sprites are dropped before leaving. Scene 5 is the
                            // fallback when nothing unlocked
                            currentAnim = null;
                            Level.cutsceneSprites = null;
                            fadeTimer = 52;
                            isLocked = false;
                            if (cursorX == -1) {
                                setScene(5);
                                break;
                            }
                            setScene(cursorX);
                            break;
                        }
                        if (commandId == 0) {
                            autoSave = false;
                            if (cursorX != -1) {
                                graphics.setClip(0, 0, 128, 116);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 128, 116);
                                fonts[0].drawStringBox(graphics, GloftDEHO.getString(96), 64, 58, 3, 1, true);
                            } else {
                                graphics.setClip(0, 0, 128, 116);
                                isHighlighted = false;
                                progressPercent = endCode != 2 ? 1 : 0;
                                drawMenuBackground(false, endCode == 2);
                                levelComplete = true;
                            }
                        }
                        finishFrame(true);
                        break;
                    case 153:
                        if (!actionPending) {
                            flushKeys(true);
                            resetSlotAll(0);
                            resetUnit(currentUnit);
                            drawAmmoRow(currentUnit, 20, 1);
                            findTableEntry(0, 20);
                            advanceReady = readTableEntry();
                            // versus mode reads one more table entry before showing text
                            if (Level.versusMode) {
                                advanceReady = readTableEntry();
                            }
                            charged = false;
                            actionPending = true;
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawHintBox(23, 0, 0, false, false);
                        if (actionValue != 35) {
                            drawSprite(graphics, actionValue, 0, 0, 116, frames, true);
                        } else {
                            drawBanner(0);
                        }
                        // frameValue 0 falls back to string 319
                        if (frameValue != 0) {
                            drawTextLine(frameValue, 2, 0, false);
                        } else {
                            drawTextLine(319, 0, 0, false);
                        }
                        if (!animationDone) {
                            drawSoftKeys();
                            if (keyStates[5] < 0) {
                                if (!advanceReady) {
                                    advanceReady = readTableEntry();
                                    charged = false;
                                } else {
                                    subState = 154;
                                    actionPending = false;
                                }
                            }
                        }
                        stepMove(cameraMode);
                        break;
                    case 154:
                        if (!actionPending) {
                            isEnabled = false;
                            actionPending = true;
                            menuIndex = 0;
                            flushKeys(true);
                            drawFooterButtons(0, 0, 99, 15, 3);
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawHintBox(23, 0, 0, false, false);
                        hasStood = true;
                        drawTwoState(true, true);
                        if (keyStates[1] < 0) {
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 1;
                            }
                        } else if (keyStates[2] < 0) {
                            menuIndex++;
                            if (menuIndex > 1) {
                                menuIndex = 0;
                            }
                        }
                        drawFrameAt(0, 30, 176, 18, 12594220);
                        fonts[0].drawStringBox(graphics, GloftDEHO.getString(313), 64, 31, 17, 1, true);
                        drawListPanel(258, true, 156, 2, menuIndex, -1, 26, 50, 50, true, 0);
                        // nothing happens until key 5 or key 14 reads negative. Choice 0 ends with
                        // endCode 2, choice 1 with endCode 1
                        if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                            break;
                        }
                        advanceTicks();
                        if (menuIndex == 0) {
                            actionPending = false;
                            subState = 146;
                            commandId = 0;
                            endCode = 2;
                            break;
                        }
                        actionPending = false;
                        subState = 146;
                        commandId = 0;
                        endCode = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 35:
                switch (subState) {
                    case 91:
                        drawBoxSimple(backdropId, 0, 0, false);
                        markTime = (int) clockMillis;
                        charged = false;
                        if (markers != null) {
                            markers = null;
                        }
                        // each cutscene load gets a fresh 20-entry marker table
                        markers = new int[20][2];
                        // deaths serves as the cutscene counter: it picks the data to load, then
                        // moves on to the next one. A restart from state 93 steps it back, so the
                        // same data reloads
                        loadLevelData(deaths);
                        deaths++;
                        // the first frame of state 93 skips the board redraw
                        skipRedraw = true;
                        subState = 93;
                        break;
                    case 93:
                        {
                            // a forced redraw restarts the cutscene. State 91 reloads the same
                            // data, and clearing the flags lets the one-shot commands fire again
                            if (forceRedraw || soundEnabled) {
                                subState = 91;
                                for (int flag = 0; flag < activeFlags.length; flag++) {
                                    activeFlags[flag] = false;
                                }
                                for (int flag = 0; flag < collected2.length; flag++) {
                                    collected2[flag] = false;
                                }
                                if (deaths > 0) {
                                    deaths--;
                                }
                            }
                            // key 6 skips the cutscene, except on levels 23 and 17
                            if (keyStates[6] < 0 && Level.levelNumber != 23 && Level.levelNumber != 17) {
                                autoAdvance = true;
                                Level.redraw = true;
                                setScene(returnScreen);
                                subState = afterScreen;
                            }
                            // run the commands of the time window the cutscene clock is in
                            int event = 0;
                            while (event < eventWindowCount) {
                                // a window covers times after its start, up to and including its
                                // end. Windows that do not contain the clock are passed over. Once
                                // the clock is past the end of the last window the cutscene
                                // returns, so the last window must be the one that ends latest
                                if (elapsedSince(markTime) <= eventWindows[event][0] || elapsedSince(markTime) > eventWindows[event][1]) {
                                    if (elapsedSince(markTime) > eventWindows[eventWindowCount - 1][1]) {
                                        Level.redraw = true;
                                        setScene(returnScreen);
                                        subState = afterScreen;
                                    }
                                    event++;
                                    continue;
                                }
                                // eventFired limits commands other than 4 and 7 to one run, on the
                                // window's first frame. Commands 4 and 7 also update on every
                                // frame after that
                                if (!eventFired[event]) {
                                    eventFired[event] = true;
                                    isFirstFire = true;
                                } else {
                                    isFirstFire = false;
                                }
                                // a script row holds [0] the command, [1] the actor, [2],[3] the
                                // start cell and [4],[5] the end cell. For command 7, [6] holds
                                // the frame
                                for (int cmd = 0; cmd < eventCounts[event]; cmd++) {
                                    switch (levelScripts[event][cmd][0]) {
                                        case 2:
                                            if (isFirstFire) {
                                                showScriptActor(levelScripts[event][cmd][1]);
                                            }
                                            break;
                                        case 3:
                                            if (isFirstFire) {
                                                hideScriptActor(levelScripts[event][cmd][1]);
                                            }
                                            break;
                                        case 4:
                                            if (isFirstFire) {
                                                placeScriptActor(levelScripts[event][cmd][1]);
                                                moveScriptActor(levelScripts[event][cmd][1], levelScripts[event][cmd][2], levelScripts[event][cmd][3]);
                                                break;
                                            }
                                            // in the last 100 ms of the window the actor is put
                                            // exactly on the end cell, so integer steps or a late
                                            // frame cannot leave it short
                                            if (elapsedSince(markTime) - eventWindows[event][0] >= eventWindows[event][1] - eventWindows[event][0] - 100) {
                                                moveScriptActor(levelScripts[event][cmd][1], levelScripts[event][cmd][4] << 6, levelScripts[event][cmd][5] << 6);
                                                break;
                                            }
                                            // linear move in position units (cell << 6). Moving
                                            // from cell 2 to cell 5 over a window from 1000 to
                                            // 2000 ms gives, at 1500 ms, 128 + 192 * 500 / 1000 =
                                            // 224. A window must not have zero length
                                            moveScriptActor(levelScripts[event][cmd][1],
                                                    (levelScripts[event][cmd][2] << 6) + ((levelScripts[event][cmd][4] << 6) - (levelScripts[event][cmd][2] << 6))
                                                    * (elapsedSince(markTime) - eventWindows[event][0]) / (eventWindows[event][1] - eventWindows[event][0]),
                                                    (levelScripts[event][cmd][3] << 6) + ((levelScripts[event][cmd][5] << 6) - (levelScripts[event][cmd][3] << 6))
                                                    * (elapsedSince(markTime) - eventWindows[event][0]) / (eventWindows[event][1] - eventWindows[event][0]));
                                            break;
                                        case 5:
                                            if (isFirstFire) {
                                                startScriptAnim(levelScripts[event][cmd][1]);
                                            }
                                            break;
                                        case 6:
                                            if (isFirstFire) {
                                                stopScriptAnim(levelScripts[event][cmd][1]);
                                            }
                                            break;
                                        case 7:
                                            if (isFirstFire) {
                                                setActorFrame(levelScripts[event][cmd][1], levelScripts[event][cmd][6], levelScripts[event][cmd][2] << 6,
                                                        levelScripts[event][cmd][3] << 6);
                                                break;
                                            }
                                            // the same interpolation as command 4, but without the
                                            // snap near the end of the window
                                            setActorFrame(levelScripts[event][cmd][1], levelScripts[event][cmd][6],
                                                    (levelScripts[event][cmd][2] << 6) + ((levelScripts[event][cmd][4] << 6) - (levelScripts[event][cmd][2] << 6))
                                                    * (elapsedSince(markTime) - eventWindows[event][0]) / (eventWindows[event][1] - eventWindows[event][0]),
                                                    (levelScripts[event][cmd][3] << 6) + ((levelScripts[event][cmd][5] << 6) - (levelScripts[event][cmd][3] << 6))
                                                    * (elapsedSince(markTime) - eventWindows[event][0]) / (eventWindows[event][1] - eventWindows[event][0]));
                                            break;
                                        case 8:
                                            if (isFirstFire) {
                                                setScriptText(levelScripts[event][cmd][1], levelScripts[event][cmd][2]);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // at most one window runs per frame
                                break;
                            }
                            if (skipRedraw) {
                                skipRedraw = false;
                            } else {
                                graphics.setClip(0, 0, 128, 116);
                                Level.drawBoard(graphics);
                                graphics.setClip(0, 0, 128, 116);
                            }
                            drawBoxSimple(backdropId, 0, 0, false);
                            if (frameValue != 0) {
                                drawMessage(frameValue, 2);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 46:
                {
                    stepMove(cameraMode);
                    Level.drawBoard(graphics);
                    graphics.setClip(0, 0, 128, 116);
                    drawBoxSimple(backdropId, cameraX2, bottomColor, true);
                    drawField(true);
                    drawHud(true, boardDirty);
                    // units are numbered from 1 while letterbox is 0-based, hence the - 1
                    if (letterbox[levelIndex - 1]) {
                        fillRectColor(0, 17, 128, 15, 0);
                        fillRectColor(0, 84, 128, 15, 0);
                        drawSelectedItem();
                    }
                    if (!isHeroTurn && animating2) {
                        followUnit(levelIndex, true);
                    }
                    Unit current = units[levelIndex];
                    Unit other = units[activeIndex];
                    switch (subState) {
                        case 16:
                            if (!actionPending) {
                                drawAmmoRow(levelIndex, 18, 1);
                                actionPending = true;
                                battleStart = (int) clockMillis;
                                current.startFlash();
                                break;
                            }
                            // the badge drops from screenPos[1] - 50 to 0 over 500 ms. With
                            // screenPos[1] at 90 it is at 20 after 250 ms
                            drawIconBadge(other.iconId, current.screenPos[0], current.screenPos[1] - 50 - (current.screenPos[1] - 50) * elapsedSince(battleStart) / 500);
                            if (!animationDone && elapsedSince(battleStart) > 500) {
                                if (!canFlee) {
                                    focusUnit(activeIndex, 20);
                                } else {
                                    queueMusic(5, 20);
                                }
                                // the next state comes from pendingAction2
                                subState = pendingAction2;
                                battleStart = (int) clockMillis;
                                actionPending = false;
                            }
                            break;
                        case 17:
                            if (!actionPending) {
                                battleStart = (int) clockMillis;
                                actionPending = true;
                                other.startFlash();
                                break;
                            }
                            other.visible = false;
                            if (elapsedSince(battleStart) < 750) {
                                int rise;
                                // the rise is capped at screenPos[1] - 50
                                if ((rise = (other.screenPos[1] - 50) * elapsedSince(battleStart) / 750) > other.screenPos[1] - 50) {
                                    rise = other.screenPos[1] - 50;
                                }
                                drawIconBadge(other.iconId, other.screenPos[0], rise);
                                break;
                            }
                            if (elapsedSince(battleStart) > 750 && elapsedSince(battleStart) < 950) {
                                other.visible = true;
                                // the slide is timed from 750 ms after battleStart: 850 ms in
                                // gives 128 * 100 / 200 = 64
                                slideOffset = 128 * elapsedSince(battleStart + 750) / 200;
                                break;
                            }
                            if (elapsedSince(battleStart) > 950 && elapsedSince(battleStart) < 1750) {
                                other.visible = true;
                                slideOffset = 0;
                                canCancel = true;
                                break;
                            }
                            if (elapsedSince(battleStart) > 1750 && !animationDone) {
                                // slideOffset 1 serves as a one-frame latch. The first frame past
                                // 1750 ms updates the ammo row, and the next frame leaves the
                                // state
                                if (slideOffset == 0) {
                                    slideOffset = 1;
                                    drawAmmoRow(activeIndex, 20, 1);
                                    break;
                                }
                                actionPending = false;
                                pendingAction2 = 5;
                                subState = 32;
                            }
                            break;
                        case 18:
                            if (!actionPending) {
                                canCancel = true;
                                battleStart = (int) clockMillis;
                                actionPending = true;
                                drawAmmoRow(activeIndex, 20, 1);
                                break;
                            }
                            if (!animationDone) {
                                pendingAction2 = 5;
                                attackerIndex = activeIndex;
                                dragY = 46;
                                afterState = 32;
                                setScene(8);
                                subState = 54;
                                actionPending = false;
                                goalReached = true;
                            }
                            break;
                        case 19:
                            if (!actionPending) {
                                battleStart = (int) clockMillis;
                                actionPending = true;
                                break;
                            }
                            slideOffset = 0;
                            other.visible = true;
                            if (elapsedSince(battleStart) < 750) {
                                other.visible = false;
                                break;
                            }
                            if (elapsedSince(battleStart) > 750 && elapsedSince(battleStart) < 950) {
                                slideOffset = 128 * elapsedSince(battleStart + 750) / 200;
                                break;
                            }
                            if (elapsedSince(battleStart) > 950 && elapsedSince(battleStart) < 1750) {
                                break;
                            }
                            // attackCount is set to 10 before the hit check in state 20
                            attackCount = 10;
                            cursorDirty = false;
                            actionPending = false;
                            other.visible = true;
                            resetSprite(other.portraitId);
                            subState = 20;
                            break;
                        case 20:
                            if (!actionPending) {
                                drawSprite(graphics, other.portraitId, 1, 0, 116, frames, true);
                                if (isSpriteDone(other.portraitId)) {
                                    battleStart = (int) clockMillis;
                                    actionPending = true;
                                    charged = false;
                                    attackHit = true;
                                    // the hit fails when attackCount exceeds the target's
                                    // maxDamage. A miss marks the target defeated with pose 8
                                    if (attackCount > other.maxDamage) {
                                        attackHit = false;
                                    }
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 2000) {
                                other.visible = false;
                                actionPending = false;
                                cursorDirty = true;
                                if (!attackHit) {
                                    attackCount = 0;
                                    pendingAction2 = 5;
                                    fadeToScreen(true, 8);
                                    subState = 32;
                                    other.defeated = true;
                                    other.pose = 8;
                                    break;
                                }
                                subState = 23;
                                break;
                            }
                            drawSprite(graphics, other.portraitId, 0, 0, 116, frames, true);
                            drawTextLine(attackHit ? 206 : 207, 0, 0, true);
                            break;
                        case 21:
                            if (!actionPending) {
                                canCancel = true;
                                battleStart = (int) clockMillis;
                                hasMoved = false;
                                actionPending = true;
                                break;
                            }
                            if (elapsedSince(battleStart) > 800) {
                                if (hasMoved && hasArrived) {
                                    if (!animationDone && elapsedSince(battleStart) > 3000) {
                                        pendingAction2 = 5;
                                        fadeToScreen(true, 8);
                                        subState = 32;
                                        actionPending = false;
                                    }
                                    break;
                                }
                                if (isActionAvailable(activeIndex)) {
                                    retreatStep(activeIndex, letterbox[activeIndex - 1]);
                                    drawAmmoRow(activeIndex, 20, 1);
                                }
                            }
                            break;
                        case 22:
                            if (!actionPending) {
                                battleStart = (int) clockMillis;
                                hasMoved = false;
                                actionPending = true;
                                hasArrived = false;
                                byte[] startCell = new byte[]{0, 0};
                                readOpBytes(startCell);
                                startX2 = startCell[0];
                                startY2 = startCell[1];
                                Level.scrollTo(Level.actorData[Level.playerActor][5], Level.actorData[Level.playerActor][6], false, 0, 1);
                            }
                            if (!hasArrived) {
                                if (animateIntro(startX2, startY2)) {
                                    hasArrived = true;
                                    hasReached = false;
                                    hasMoved = false;
                                    lengthLeft = Level.spawnPoints[Level.spawnIndex][0];
                                    damageDealt = Level.spawnPoints[Level.spawnIndex][1];
                                    setActorPos(lengthLeft, damageDealt, 0);
                                    Level.spawnIndex = (Level.spawnIndex + 1) % Level.spawnPoints.length;
                                }
                                break;
                            }
                            if (!hasReached) {
                                if (animateReveal(lengthLeft, damageDealt)) {
                                    hasReached = true;
                                    Level.scrollTo(0, 1, false, lengthLeft, damageDealt);
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 100) {
                                pendingAction2 = 5;
                                fadeToScreen(true, 8);
                                subState = 32;
                                actionPending = false;
                            }
                            break;
                        case 23:
                            if (!actionPending) {
                                canCancel = true;
                                battleStart = (int) clockMillis;
                                actionPending = true;
                                isCharging = true;
                                slideOffset = 0;
                                break;
                            }
                            if (elapsedSince(battleStart) > 750 && elapsedSince(battleStart) < 2150) {
                                drawUnitCount(activeIndex, attackCount);
                                // attackCount never ends above maxAmmo
                                if (maxAmmo < attackCount) {
                                    attackCount = maxAmmo;
                                }
                                animating2 = false;
                                break;
                            }
                            if (elapsedSince(battleStart) > 2150 && elapsedSince(battleStart) < 3650) {
                                if (slideOffset == 0) {
                                    slideOffset = 1;
                                    drawAmmoRow(activeIndex, 20, 1);
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 3650 && !animationDone) {
                                actionPending = false;
                                // resumeTurn keeps the focus on the current unit instead of
                                // resetting the camera
                                if (resumeTurn) {
                                    focusUnit(levelIndex, 20);
                                } else {
                                    placeCamera(4, false);
                                    resetCamera();
                                }
                                subState = 25;
                            }
                            break;
                        case 24:
                            if (!actionPending) {
                                canCancel = true;
                                lastTime = (int) clockMillis;
                                animPhase = 1;
                                actionPending = true;
                                openUnit(activeIndex, false);
                                break;
                            }
                            slideOffset = 0;
                            other.visible = false;
                            if (elapsedSince(battleStart) < 750) {
                                other.visible = false;
                                break;
                            }
                            if (elapsedSince(battleStart) >= 750 && elapsedSince(battleStart) <= 950) {
                                other.visible = true;
                                slideOffset = 128 * elapsedSince(battleStart + 750) / 200;
                                break;
                            }
                            if (elapsedSince(battleStart) > 950 && elapsedSince(battleStart) < 1750) {
                                other.visible = true;
                                break;
                            }
                            // each removeItemStep removes one item, and items are cleared from the
                            // highest index down. Clearing actionPending reruns the setup above
                            // for the next item
                            if (attackPower > 0) {
                                if (removeItemStep(activeIndex)) {
                                    attackPower--;
                                    other.items[attackPower] = 0;
                                    if (attackPower > 0) {
                                        actionPending = false;
                                        break;
                                    }
                                    drawAmmoRow(activeIndex, 20, 1);
                                }
                                break;
                            }
                            if (!animationDone) {
                                pendingAction2 = 5;
                                fadeToScreen(true, 8);
                                subState = 32;
                                actionPending = false;
                            }
                            break;
                        case 25:
                            if (!actionPending) {
                                cursorDir2 = -1;
                                lastSelected = -1;
                                animating2 = true;
                                canCancel = true;
                                battleStart = (int) clockMillis;
                                actionPending = true;
                                startMove(levelIndex, 0, true);
                                break;
                            }
                            // once playIntroStep reports true while canRetreat is set, the ammo
                            // row is updated once. The state ends only after canRetreat is clear
                            if (playIntroStep(levelIndex, attackCount) && canRetreat) {
                                canRetreat = false;
                                drawAmmoRow(levelIndex, 2, 2);
                                break;
                            }
                            if (!canRetreat && !animationDone) {
                                actionPending = false;
                                fadeToScreen(true, 8);
                                pendingAction2 = 5;
                                subState = 32;
                            }
                            break;
                        case 26:
                            if (!actionPending) {
                                battleStart = (int) clockMillis;
                                actionPending = true;
                                if (!isHeroTurn) {
                                    current.startFlash();
                                }
                                queuedScreen = -1;
                                break;
                            }
                            if (isHeroTurn) {
                                current.startFlash();
                            }
                            current.visible = false;
                            if (elapsedSince(battleStart) > 750 && elapsedSince(battleStart) < 950) {
                                current.visible = true;
                                slideOffset = 128 * elapsedSince(battleStart + 750) / 200;
                                if (isHeroTurn && !chargeSent) {
                                    queueSound(4, 0, 1);
                                    chargeSent = true;
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 950 && elapsedSince(battleStart) < 1750) {
                                current.visible = true;
                                slideOffset = 0;
                                break;
                            }
                            if (elapsedSince(battleStart) > 1750 && !animationDone) {
                                if (slideOffset == 0) {
                                    slideOffset = 1;
                                    setUnitBonus(levelIndex, 4);
                                    if (!isHeroTurn) {
                                        drawAmmoRow(levelIndex, 20, 1);
                                    }
                                    break;
                                }
                                actionPending = false;
                                pendingAction2 = 59;
                                subState = 32;
                            }
                            break;
                        case 27:
                            if (!actionPending) {
                                canCancel = true;
                                flagsA[levelIndex - 1] = false;
                                actionPending = true;
                                battleStart = (int) clockMillis;
                                break;
                            }
                            if (elapsedSince(battleStart) > 500) {
                                subState = pendingAction2;
                                actionPending = false;
                            }
                            break;
                        case 28:
                            if (!actionPending) {
                                byte[] cell = new byte[]{0, 0};
                                readOpBytes(cell);
                                // levels below 19 target the type-3 object at the cell, falling
                                // back to type 4. objectData packs x in bits 8-15 and y in bits
                                // 0-7, so 0x0305 is cell (3, 5)
                                if (Level.levelNumber < 19) {
                                    int objectIndex;
                                    if ((objectIndex = Level.findObject(3, cell[0], cell[1])) == -1) {
                                        objectIndex = Level.findObject(4, cell[0], cell[1]);
                                    }
                                    targetX = Level.objectData[objectIndex] >> 8 & 0xff;
                                    targetY = Level.objectData[objectIndex] & 0xff;
                                } else {
                                    // later levels use the exit point of the spawn point used
                                    // last. Adding the length keeps the index non-negative, so
                                    // spawnIndex 0 of 4 gives 3
                                    targetX = Level.exitPoints[Level.levelNumber - 19][(Level.spawnIndex + Level.spawnPoints.length - 1) % Level.spawnPoints.length][0];
                                    targetY = Level.exitPoints[Level.levelNumber - 19][(Level.spawnIndex + Level.spawnPoints.length - 1) % Level.spawnPoints.length][1];
                                }
                                drawAmmoRow(levelIndex, 17, 1);
                                actionPending = true;
                                break;
                            }
                            if (!animationDone) {
                                current.moving = true;
                                Level.moveUnit(levelIndex, targetX, targetY, true, false);
                                subState = 30;
                                actionPending = false;
                                battleStart = (int) clockMillis;
                            }
                            break;
                        case 29:
                            if (!actionPending) {
                                targetX = other.position[0] >> 6;
                                targetY = other.position[1] >> 6;
                                drawAmmoRow(levelIndex, 17, 1);
                                actionPending = true;
                                break;
                            }
                            if (!animationDone) {
                                Level.moveUnit(levelIndex, targetX, targetY, true, false);
                                subState = 30;
                                actionPending = false;
                                battleStart = (int) clockMillis;
                            }
                            break;
                        case 30:
                            if (!actionPending) {
                                if (elapsedSince(battleStart) > 800) {
                                    current.moving = false;
                                    animations[current.animIds[0]].setAnim(0);
                                    drawAmmoRow(levelIndex, 22, 1);
                                    focusUnit(levelIndex, 20);
                                    actionPending = true;
                                }
                                break;
                            }
                            if (!animationDone) {
                                canCancel = true;
                                subState = 31;
                                actionPending = false;
                                battleStart = (int) clockMillis;
                            }
                            break;
                        case 31:
                            if (!actionPending) {
                                if (elapsedSince(battleStart) > 500) {
                                    drawAmmoRow(levelIndex, 2, 2);
                                    actionPending = true;
                                }
                                break;
                            }
                            if (!animationDone) {
                                subState = 32;
                                actionPending = false;
                                pendingAction2 = 53;
                                hasWon = true;
                            }
                            break;
                        case 32:
                            // one frame in state 32 clears actionPending, so state 33 starts its
                            // 600 ms wait fresh
                            actionPending = false;
                            subState = 33;
                            break;
                        case 33:
                            if (!actionPending) {
                                actionPending = true;
                                battleStart = (int) clockMillis;
                                break;
                            }
                            if (elapsedSince(battleStart) > 600) {
                                // queuedScreen -1, as set in state 26, returns to screen 8 with
                                // subState pendingAction2. Any other value switches to the queued
                                // screen and subState
                                if (queuedScreen == -1) {
                                    setScene(8);
                                    subState = pendingAction2;
                                    actionPending = false;
                                    goalReached = false;
                                    if (resumeTurn) {
                                        focusUnit(levelIndex, 20);
                                        subState = 53;
                                    } else if (letterbox[levelIndex - 1]) {
                                        placeCamera(4, false);
                                        resetCamera();
                                    }
                                    resumeTurn = false;
                                    selectedIndex = -1;
                                } else {
                                    setScene(queuedScreen);
                                    subState = queuedSubState;
                                    actionPending = false;
                                }
                                pendingMsg = -1;
                            }
                            break;
                        case 170:
                            if (!actionPending) {
                                drawAmmoRow(levelIndex, 17, 1);
                                actionPending = true;
                                break;
                            }
                            if (!animationDone) {
                                current.moving = true;
                                focusUnit(activeIndex, 20);
                                drawAmmoRow(activeIndex, 17, 1);
                                subState = 171;
                                actionPending = false;
                            }
                            break;
                        case 171:
                            if (!actionPending) {
                                if (!animationDone) {
                                    other.moving = true;
                                    targetX = other.position[0] >> 6;
                                    targetY = other.position[1] >> 6;
                                    // current's cell is read before the other unit moves onto it.
                                    // targetX and targetY keep the other unit's old cell for the
                                    // second move
                                    int swapX = current.position[0] >> 6;
                                    int swapY = current.position[1] >> 6;
                                    Level.moveUnit(activeIndex, swapX, swapY, true, false);
                                    battleStart = (int) clockMillis;
                                    actionPending = true;
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 300) {
                                Level.moveUnit(levelIndex, targetX, targetY, true, false);
                                current.moving = false;
                                other.moving = false;
                                subState = 30;
                                actionPending = false;
                                // starting 1000 ms back means state 30's 800 ms wait has already
                                // passed
                                battleStart = (int) clockMillis - 1000;
                            }
                            break;
                        default:
                            break;
                    }
                    drawSoftKeys();
                    if (cursorDirty) {
                        drawUnit(levelIndex, 0, 0, letterbox[levelIndex - 1], true, letterbox[levelIndex - 1]);
                    }
                    break;
                }
            case 51:
                switch (subState) {
                    case 116:
                        {
                            if (!actionPending) {
                                prepareMinigame();
                                delay = 0;
                                restoreMove(levelIndex);
                                resultStart2 = (int) clockMillis;
                                actionPending = true;
                            }
                            drawGradient(11131647, 16643341, 0, false);
                            drawHud(true, false);
                            drawField(true);
                            setUnitBonus(levelIndex, 3);
                            drawUnit(levelIndex, 0, 0, letterbox[levelIndex - 1], true, false);
                            needsStatusDraw = true;
                            combo = 0;
                            roundTimer = 0;
                            // choiceA picks the game and its screen, 53 + choiceA. The intro state
                            // 118 + game shows unless levelUnlocked[choiceA] is set. In that case
                            // play starts in state 122, 129, 134 or 138
                            int game = choiceA;
                            actionPending = false;
                            setScene(53 + game);
                            if (!levelUnlocked[0 + choiceA]) {
                                selectedIndex = subState = 118 + game;
                            } else {
                                selectedIndex = subState = 118 + game;
                                if (game == 0) {
                                    actionPending = false;
                                    subState = 122;
                                } else if (game == 1) {
                                    subState = 129;
                                } else if (game == 2) {
                                    subState = 134;
                                } else if (game == 3) {
                                    subState = 138;
                                }
                                selectedIndex = subState;
                            }
                            if (selectedIndex == 138 || selectedIndex == 121) {
                                drawFrameAt(0, 30, 176, 21, 2932886);
                                fonts[0].drawStringBox(graphics, GloftDEHO.getString(96), 64, 34, 17, 1, true);
                            }
                            return;
                        }
                    default:
                        return;
                }
            case 53:
                drawHud(true, false);
                drawMinigameFrame();
                if (forceRedraw) {
                    drawHud(true, false);
                    drawField(true);
                    drawGradient(11131647, 16643341, 0, false);
                }
                if (subState != 118) {
                    if (needsRepaint) {
                        needsRepaint = false;
                        drawGradient(11131647, 16643341, 0, false);
                        if (subState == 118 || subState == 122) {
                            clearUnitBonus(levelIndex);
                        }
                    }
                    if (subState != 127) {
                        graphics.setClip(0, 16, 128, 85);
                        if (subState != 124 && subState != 125 && subState != 127 && subState != 126) {
                            drawSprite(graphics, 64, 1, 10, -8, frames, true);
                        } else {
                            drawSprite(graphics, 64, 0, 10, -8, frames, true);
                        }
                    }
                }
                if (subState == 118) {
                    drawMenuPanel(70, 71, 14, 72, 13, 73);
                }
                drawUnit(levelIndex, 0, 0, letterbox[levelIndex - 1], true, false);
                switch (subState) {
                    case 118:
                        if (keyStates[5] < 0) {
                            actionPending = false;
                            subState = 122;
                            needsRepaint = true;
                        }
                        break;
                    case 122:
                        if (forceRedraw) {
                            cycleStart = (int) clockMillis;
                            needsRepaint = true;
                        }
                        if (!actionPending) {
                            // questions cycle through 30 entries, and the text of question n is
                            // pack entry 1 + 4n
                            cycleIndex++;
                            if (cycleIndex >= 30) {
                                cycleIndex = 0;
                            }
                            selectedRow2 = 0;
                            cycleStart = (int) clockMillis;
                            actionPending = true;
                        }
                        // the question shows for up to 12000 ms before answering starts
                        if (keyStates[5] < 0 || elapsedSince(cycleStart) > 12000) {
                            cycleStart = (int) clockMillis;
                            subState = 124;
                        }
                        drawTitleBar(9, 16777215);
                        drawUnit(levelIndex, 0, 0, letterbox[levelIndex - 1], true, false);
                        fonts[0].drawString(graphics, wrapText(0, GloftDEHO.getPackString(1 + 4 * cycleIndex, 1), 78, false), 64, 51, 3, 0);
                        break;
                    case 124:
                        highlightColor = -1;
                        blinkState = true;
                        drawTitleBar(9, 16777215);
                        drawUnit(levelIndex, 0, 0, letterbox[levelIndex - 1], true, false);
                        if (keyStates[5] < 0) {
                            spinResult = 0;
                            // correctAnswers is 1-based while selectedRow2 is 0-based. spinSlot
                            // places the marker at y 33 + 18 * slot
                            spinSlot = correctAnswers[cycleIndex] - 1;
                            if (selectedRow2 + 1 == correctAnswers[cycleIndex]) {
                                spinResult = 1;
                            }
                            setBlink(true);
                            cycleStart = (int) clockMillis;
                            spinPhase = 0;
                            subState = 125;
                        } else if (keyStates[1] < 0) {
                            pendingRow = -1;
                        } else if (keyStates[2] < 0) {
                            pendingRow = 1;
                        }
                        setTitleMenu(false, true);
                        if (subState != 125) {
                            drawSelectorAt(elapsedSince(cycleStart));
                        }
                        // no answer within 12000 ms counts as a timeout (spinResult 2) and shows
                        // the timeout text in state 128
                        if (elapsedSince(cycleStart) > 12000) {
                            spinResult = 2;
                            cycleStart = (int) clockMillis;
                            subState = 128;
                        }
                        break;
                    case 125:
                        setTitleMenu(spinPhase == 0, false);
                        if (spinPhase == 0) {
                            if (elapsedSince(cycleStart) > 1000) {
                                resetSprite(12);
                                spinPhase = 1;
                                cycleStart = (int) clockMillis;
                                if (spinResult == 1) {
                                    queueSound(6, 0, 1);
                                    break;
                                }
                                queueSound(4, 0, 1);
                            }
                            break;
                        }
                        if (spinPhase == 1) {
                            blinkState = true;
                            highlightColor = spinResult == 1 ? 1820852 : 13919597;
                            drawSprite(graphics, 12, 36, 21, 21 + spinSlot * 18 + 12, frames, false);
                            if (elapsedSince(cycleStart) > 1500) {
                                isCounterAttack = spinResult == 1;
                                cycleStart = (int) clockMillis;
                                subState = 126;
                            }
                        }
                        break;
                    case 126:
                        setTitleMenu(spinPhase == 0, false);
                        drawSprite(graphics, 12, 36, 21, 21 + spinSlot * 18 + 12, frames, false);
                        if (elapsedSince(cycleStart) > 2000) {
                            subState = 127;
                            actionPending = false;
                        }
                        break;
                    case 127:
                        if (!actionPending) {
                            needsRepaint = true;
                            actionPending = true;
                            resultStart2 = (int) clockMillis;
                            if (isCounterAttack) {
                                queueSound(6, 0, 1);
                            }
                            fillRectColor(0, 91, 128, 22, 1089535);
                            break;
                        }
                        showResult(3, true);
                        break;
                    case 128:
                        fonts[0].drawStringBox(graphics, GloftDEHO.getPackString(0, 1), 64, 58, 3, 0, true);
                        if (elapsedSince(cycleStart) > 1500) {
                            isCounterAttack = false;
                            subState = 127;
                            actionPending = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 54:
                drawHud(true, false);
                needsRepaint |= forceRedraw | holdActive;
                drawMinigameFrame();
                if (forceRedraw || holdActive) {
                    drawHud(true, false);
                    drawField(true);
                }
                if (needsRepaint) {
                    if (subState == 119 || subState == 129) {
                        clearUnitBonus(levelIndex);
                    }
                    needsRepaint = false;
                    drawGradient(11131647, 16643341, 0, false);
                }
                if (subState != 133) {
                    if (subState != 119) {
                        drawSprite(graphics, 64, 4, 17, 8, frames, true);
                        if (subState == 132) {
                            fillRectColor(19, 10, 96, 78, isMatch ? 12117943 : 15955317);
                        }
                        drawSprite(graphics, 64, 5, 17, 8, frames, true);
                        drawNumber(combo, 45, 5, 71, 1);
                    } else {
                        drawMenuPanel(66, 67, 12, 68, 13, 69);
                    }
                    graphics.setClip(0, 0, 128, 116);
                    if (subState != 119) {
                        drawTitleBar(55 + roundTimer, 16777215);
                    } else {
                        drawTitleBar(220, 16777215);
                    }
                }
                graphics.setClip(0, 0, 128, 116);
                drawUnit(levelIndex, 0, 0, letterbox[levelIndex - 1], true, false);
                if (isResolved && subState != 119 && subState != 133) {
                    drawMatchHint();
                }
                switch (subState) {
                    case 119:
                        if (keyStates[5] < 0) {
                            subState = 129;
                            isResolved = false;
                        }
                        break;
                    case 129:
                        isResolved = false;
                        clearUnitBonus(levelIndex);
                        shuffleCards();
                        subState = 130;
                        break;
                    case 130:
                        cursorPos2 = 0;
                        roundTimer = 0;
                        pickCount = 0;
                        matchCount = 0;
                        matchScore = 0;
                        dirX = 0;
                        dirY = 0;
                        subState = 131;
                        blinkState = true;
                        break;
                    case 131:
                        blinkState = true;
                        if (keyStates[1] < 0) {
                            dirX = -1;
                            break;
                        }
                        if (keyStates[2] < 0) {
                            dirX = 1;
                            break;
                        }
                        if (keyStates[3] < 0) {
                            dirY = -1;
                            break;
                        }
                        if (keyStates[4] < 0) {
                            dirY = 1;
                            break;
                        }
                        // values below 50 are face-down cards. Turning a card adds 50, and matched
                        // pairs become 125, so neither can be picked again
                        if (keyStates[5] < 0 && pickCount < 2 && cardValues[cursorPos2] < 50) {
                            pickCount++;
                            picked[pickCount - 1] = (byte) cursorPos2;
                            cardValues[cursorPos2] += 50;
                            if (pickCount == 2) {
                                isCounted = false;
                                // both picks carry the same +50, so this compares the underlying
                                // values
                                isMatch = cardValues[picked[0]] == cardValues[picked[1]];
                                resultStart2 = (int) clockMillis;
                                setBlink(true);
                                if (!isMatch) {
                                    startShake(200);
                                }
                                subState = 132;
                            }
                        }
                        break;
                    case 132:
                        if (isMatch) {
                            if (!isCounted) {
                                isCounted = true;
                                matchCount++;
                                // each match is worth 3, and combo mirrors the running score
                                matchScore += 3;
                                combo = matchScore;
                            }
                            updateBlink(100);
                            if (elapsedSince(resultStart2) > 1500) {
                                subState = 131;
                                pickCount = 0;
                                cardValues[picked[0]] = 125;
                                cardValues[picked[1]] = 125;
                                dirY = 1;
                                // halfCount counts the pairs left on the board. When it reaches
                                // zero a new board is dealt, and every third board raises
                                // pairCount, up to 3, along with the difficulty
                                halfCount--;
                                if (halfCount == 0) {
                                    rankIndex++;
                                    if (rankIndex == 3) {
                                        rankIndex = 0;
                                        pairCount++;
                                        if (pairCount == 4) {
                                            pairCount = 3;
                                        } else {
                                            raiseDifficulty(true);
                                        }
                                    }
                                    isResolved = false;
                                    subState = 129;
                                }
                            }
                        } else if (elapsedSince(resultStart2) > 1000) {
                            // a miss turns both cards back and resets the match streak
                            cardValues[picked[0]] -= 50;
                            cardValues[picked[1]] -= 50;
                            subState = 131;
                            pickCount = 0;
                            matchCount = 0;
                        }
                        // every resolved pick, match or miss, uses one of the three rounds
                        if (subState != 132) {
                            roundTimer++;
                            if (roundTimer >= 3) {
                                isCounterAttack = combo > 0;
                                subState = 133;
                                actionPending = false;
                            }
                        }
                        break;
                    case 133:
                        if (!actionPending) {
                            needsRepaint = true;
                            actionPending = true;
                            resultStart2 = (int) clockMillis;
                            if (isCounterAttack) {
                                queueSound(6, 0, 1);
                            } else {
                                queueSound(4, 0, 1);
                            }
                            fillRectColor(0, 91, 128, 22, 1089535);
                            break;
                        }
                        showResult(combo, true);
                        break;
                    default:
                        break;
                }
                return;
            case 55:
                if (subState != 136) {
                    drawHud(true, false);
                }
                needsRepaint |= forceRedraw | holdActive;
                needsStatusDraw |= forceRedraw | holdActive;
                drawMinigameFrame();
                if (forceRedraw || holdActive) {
                    drawHud(true, false);
                    drawField(true);
                }
                if (subState == 120) {
                    if (forceRedraw) {
                        drawGradient(11131647, 16643341, 0, false);
                    }
                    drawMenuPanel(74, 75, 13, 76, -1, -1);
                } else {
                    if (needsRepaint) {
                        drawGradient(11131647, 16643341, 0, false);
                        needsRepaint = false;
                    }
                    graphics.setClip(0, 17, 128, 99);
                    if (subState != 137) {
                        if (needsStatusDraw) {
                            if (subState == 120 || subState == 134) {
                                clearUnitBonus(levelIndex);
                            }
                            if (subState == 136) {
                                fillRectColor(0, 33, 128, 35, isBestResult ? 12117943 : 15955317);
                            } else {
                                fillRectColor(0, 33, 128, 35, 12161515);
                            }
                            drawSprite(graphics, 64, 2, 0, 0, frames, true);
                            drawTitleBar(58, 16777215);
                            needsStatusDraw = false;
                        }
                        graphics.setClip(17, 8, 100, 90);
                        drawSlotReels();
                        if (subState != 136) {
                            drawNumber(combo, 42, 23, 64, 18);
                        }
                    }
                }
                drawUnit(levelIndex, 0, 0, letterbox[levelIndex - 1], true, false);
                switch (subState) {
                    case 120:
                        if (keyStates[5] < 0) {
                            needsRepaint = true;
                            subState = 134;
                            combo = 0;
                        }
                        break;
                    case 134:
                        // 99 marks a reel that has not stopped
                        fillBytes(reelStops, 99);
                        activeColumn = 0;
                        subState = 135;
                        break;
                    case 135:
                        if (keyStates[5] < 0 && activeColumn < 3 && activeColumn < 3) {
                            reelStops[activeColumn] = (byte) stopReel(activeColumn);
                            activeColumn++;
                            needsRepaint = true;
                            needsStatusDraw = true;
                        }
                        if (activeColumn == 3) {
                            int allStopped = 1;
                            for (int reel = 0; reel < 3; reel++) {
                                // a reel counts as stopped only once its value is 50 or more and
                                // not 99
                                if (reelStops[reel] < 50 || reelStops[reel] == 99) {
                                    allStopped = 0;
                                }
                            }
                            if (allStopped != 0) {
                                int winnings;
                                isBestResult = (winnings = evaluateReels()) != 0;
                                combo += winnings;
                                if (isBestResult) {
                                    hintActive = true;
                                }
                                setBlink(true);
                                needsStatusDraw = true;
                                resultStart2 = (int) clockMillis;
                                subState = 136;
                            }
                        }
                        break;
                    case 136:
                        {
                            if (elapsedSince(resultStart2) > 1250) {
                                hintActive = false;
                                roundTimer++;
                                needsStatusDraw = true;
                                subState = 134;
                                // one spin per game
                                if (roundTimer >= 1) {
                                    isCounterAttack = combo > 0;
                                    subState = 137;
                                    actionPending = false;
                                }
                                break;
                            }
                            needsStatusDraw = true;
                            updateBlink(156);
                            graphics.setClip(0, 0, 128, 18);
                            for (int line = 0; line < 5; line++) {
                                if (line != 1) {
                                    // a sweep moves right across the banner, 56 px per 625 ms from
                                    // x 37, so it is at 93 at 625 ms. It is drawn as four slanted
                                    // lines at offsets 0, 2, 3 and 4
                                    drawLineColor(37 + 56 * elapsedSince(resultStart2) / 625 + line, 23, 37 + 56 * elapsedSince(resultStart2) / 625 + line - 5, 31,
                                            15002879);
                                }
                            }
                            fillRectColor(0, 8 + delay + 1, 128, 1, 16777215);
                            fonts[0].drawStringBox(graphics, GloftDEHO.getString(messageId2), 64, 11, 3, 0, true);
                            break;
                        }
                    case 137:
                        if (!actionPending) {
                            needsRepaint = true;
                            actionPending = true;
                            resultStart2 = (int) clockMillis;
                            if (isCounterAttack) {
                                queueSound(6, 0, 1);
                            }
                            fillRectColor(0, 91, 128, 17, 16777215);
                            fillRectColor(0, 219, 128, 1, 0);
                            break;
                        }
                        showResult(combo, true);
                        break;
                    default:
                        break;
                }
                return;
            case 56:
                {
                    drawHud(true, false);
                    int faceHeight = -1;
                    int unusedCount = 0;
                    for (int slot = 0; slot < 3; slot++) {
                        Sprite2 face;
                        if ((face = frames[19 + slotIndices[5 + slot]]) != null && face.sheet != null) {
                            face.setAnim(0);
                            int[] bounds = face.getBounds();
                            int unusedTop = 0;
                            int height;
                            // bounds are in 8-bit fixed point, so shifting by 8 gives pixels.
                            // faceHeight ends as the tallest of the three faces, or -1 when none
                            // of them has a sheet
                            if ((height = bounds[3] - bounds[1] >> 8) > faceHeight) {
                                faceHeight = height;
                            }
                        }
                    }
                    needsRepaint |= forceRedraw;
                    if (forceRedraw) {
                        drawGradient(11131647, 16643341, 0, false);
                        drawHud(true, false);
                        drawField(true);
                    }
                    if (Level.backBuffer == null || subState == 141) {
                        if (subState == 121) {
                            drawMenuPanel(234, 235, 1, 236, -1, -1);
                        } else if (needsRepaint) {
                            if (subState == 121 || subState == 138) {
                                clearUnitBonus(levelIndex);
                            }
                            needsRepaint = false;
                            drawGradient(11131647, 16643341, 0, false);
                            drawTitleBar(236, 16777215);
                        }
                        drawUnit(levelIndex, 0, 0, letterbox[levelIndex - 1], true, false);
                    }
                    switch (subState) {
                        case 121:
                            if (Level.backBuffer != null) {
                                subState = 138;
                                break;
                            }
                            needsRepaint = true;
                            if (keyStates[5] < 0) {
                                subState = 139;
                                delayTimer = 20;
                            }
                            break;
                        case 138:
                            {
                                // slotIndices layout: [0] is the number of reels stopped so far (0
                                // to 3) and [1..3] is the scroll offset of each row, kept in
                                // 0..127. [4] is the frame counter of the result flash, -1 while
                                // waiting. [5..7] is the sheet shown in each column. [8..10] is
                                // each row's target: -1 while spinning, -2 once settled. The rows
                                // start at random offsets
                                slotIndices[0] = 0;
                                slotIndices[1] = GloftDEHO.random(0, 128);
                                slotIndices[2] = GloftDEHO.random(0, 128);
                                slotIndices[3] = GloftDEHO.random(0, 128);
                                slotIndices[8] = -1;
                                slotIndices[9] = -1;
                                slotIndices[10] = -1;
                                slotIndices[4] = 0;
                                Object unusedRef = null;
                                int sheetCount = 0;
                                for (int sheet = 0; sheet < 16; sheet++) {
                                    if (dialogLabels[sheet] != null) {
                                        sheetCount++;
                                    }
                                }
                                int[] available = new int[sheetCount];
                                int filled = 0;
                                for (int sheet = 0; sheet < 16; sheet++) {
                                    if (dialogLabels[sheet] != null) {
                                        available[filled++] = sheet;
                                    }
                                }
                                // pick three different faces for the reels, never sheet 11
                                for (int reel = 0; reel < 3; reel++) {
                                    int pick;
                                    // a taken entry is overwritten with -1 so the do/while rejects
                                    // it. This needs at least three non-null sheets other than 11
                                    // in dialogLabels, or the loop never ends
                                    do {
                                        pick = GloftDEHO.random(0, filled);
                                    } while (available[pick] == -1 || available[pick] == 11);
                                    slotIndices[5 + reel] = available[pick];
                                    available[pick] = -1;
                                }
                                // with no face height the backbuffer is kept and the state stays
                                // 138, so the faces are picked again next frame
                                if (faceHeight != -1) {
                                    // the level backbuffer is dropped to make room for the face
                                    // images. State 141 recreates it before the result, and the
                                    // reel drawing above only runs while it is null
                                    Level.backBuffer = null;
                                    Level.backGraphics = null;
                                    System.gc();
                                    if (!levelUnlocked[3]) {
                                        subState = 121;
                                        levelUnlocked[3] = true;
                                    } else {
                                        needsRepaint = true;
                                        subState = 139;
                                        delayTimer = 20;
                                    }
                                    Debug.log("After freeing BB");
                                    if (faceImages == null) {
                                        faceImages = new Image[6];
                                        for (int face = 0; face < 6; face++) {
                                            // only even entries are rendered. Each odd entry
                                            // shares the image of the even entry before it, so
                                            // three images back all six slots
                                            if ((face & 1) == 0) {
                                                faceImages[face] = Image.createImage(42, faceHeight);
                                                Graphics faceGraphics = faceImages[face].getGraphics();
                                                Sprite2 anim = frames[19 + slotIndices[5 + face / 2]];
                                                anim.posX = 0;
                                                // posY is 8-bit fixed point, so faceHeight << 8 puts
                                                // the sprite's anchor on the bottom row of the image
                                                anim.posY = faceHeight << 8;
                                                anim.setAnim(face % 2 * 3);
                                                anim.draw(faceGraphics);
                                                System.gc();
                                            } else {
                                                faceImages[face] = faceImages[face - 1];
                                            }
                                            Debug.log(new StringBuffer().append("After face creation ").append(face).toString());
                                        }
                                    }
                                    drawGradient(11131647, 16643341, 0, false);
                                    needsRepaint = true;
                                    drawUnit(levelIndex, 0, 0, letterbox[levelIndex - 1], true, false);
                                }
                                break;
                            }
                        case 139:
                        case 140:
                            {
                                int reel;
                                // a reel may stop only when key 5 reads exactly 1, fewer than
                                // three reels have stopped, and the previous reel has settled
                                // (-2). The first reel has no predecessor to wait for
                                if (keyStates[5] == 1 && slotIndices[0] < 3 && ((reel = slotIndices[0]) == 0 || slotIndices[8 + reel - 1] == -2)) {
                                    slotIndices[0]++;
                                    int startPos;
                                    int left = startPos = slotIndices[1 + reel];
                                    int right = (startPos + 42) % 128;
                                    int unusedA = 0;
                                    int unusedB = 0;
                                    int hit;
                                    // a row holds three 42-px faces on a 128-px loop. The pressed
                                    // row snaps to 42, 0 or 84, depending on which face covers the
                                    // marker at x 64. Offset 30 covers 30..71, so it snaps to 42.
                                    // At offset 100 the second face sits at 14..55, so neither
                                    // covers 64 and the row snaps to 84
                                    if (64 >= left && 64 < left + 42) {
                                        hit = 0;
                                    } else if (64 >= right && 64 < right + 42) {
                                        hit = 1;
                                    } else {
                                        hit = 2;
                                    }
                                    if (hit == 0) {
                                        slotIndices[8 + reel] = 42;
                                    } else if (hit == 1) {
                                        slotIndices[8 + reel] = 0;
                                    } else {
                                        slotIndices[8 + reel] = 84;
                                    }
                                    // the row is placed on its target at once and marked settled,
                                    // which makes the next reel stoppable
                                    slotIndices[1 + reel] = slotIndices[8 + reel];
                                    slotIndices[8 + reel] = -2;
                                    if (slotIndices[0] == 3) {
                                        subState = 140;
                                        slotIndices[4] = -1;
                                    }
                                }
                                graphics.setColor(16777215);
                                graphics.fillRect(0, 30, 128, faceHeight + 4);
                                graphics.setClip(0, 0, 128, 116);
                                graphics.setColor(16711680);
                                int unusedRow = 0;
                                for (int row = 0; row < 3; row++) {
                                    int target = slotIndices[8 + row];
                                    // each row draws one third of the face height and the last row
                                    // takes the remainder, so a height of 40 gives bands of 13, 13
                                    // and 14
                                    graphics.setClip(0, 32 + row * (faceHeight / 3), 128,
                                            row == 2 ? faceHeight / 3 + (faceHeight - faceHeight / 3 * 3) : faceHeight / 3);
                                    if (target <= -1 || slotIndices[4] % 4 > 1) {
                                        for (int col = 0; col < 3; col++) {
                                            Image image = faceImages[col % 3 * 2 + 0];
                                            int[] bounds;
                                            int width = (bounds = frames[19 + slotIndices[5 + col % 3]].getBounds())[2] - bounds[0] >> 8;
                                            // faces are centred in their 42-px cell by their own
                                            // width. Anchor 36 is Graphics.BOTTOM | Graphics.LEFT,
                                            // so the y given is the bottom edge of the image
                                            int drawX = slotIndices[1 + row] + col * 42 + (42 - width) / 2;
                                            if (subState == 140) {
                                                if (isCounterAttack) {
                                                    if (slotIndices[4] % 4 > 2) {
                                                        image = faceImages[col % 3 * 2 + 0];
                                                    } else {
                                                        image = faceImages[col % 3 * 2 + 1];
                                                    }
                                                }
                                                graphics.drawImage(image, drawX, 32 + faceHeight, 36);
                                            } else {
                                                graphics.drawImage(image, drawX, 32 + faceHeight, 36);
                                            }
                                            // a face that runs past the right edge is drawn again
                                            // 128 px to the left, so the loop shows no gap
                                            if (drawX + 42 >= 128) {
                                                graphics.drawImage(image, drawX - 128, 32 + faceHeight, 36);
                                            }
                                        }
                                    }
                                    // rows move 3, 4 and 6 px per frame, and the middle row runs
                                    // the other way
                                    int speed = 3;
                                    if (row == 1) {
                                        speed = 4;
                                    } else if (row == 2) {
                                        speed = 6;
                                    }
                                    if (target > -1) {
                                        int distance = slotIndices[8 + row] - slotIndices[1 + row];
                                        int unusedDistance = distance;
                                        int wrapped = distance;
                                        if (distance < 0) {
                                            wrapped += 128;
                                        }
                                        int step;
                                        if ((step = speed * wrapped / 128) < 1) {
                                            step = 1;
                                        }
                                        if (wrapped <= step) {
                                            if (slotIndices[0] == 3) {
                                                subState = 140;
                                                slotIndices[4] = -1;
                                            }
                                            slotIndices[1 + row] = slotIndices[8 + row];
                                            slotIndices[8 + row] = -2;
                                        } else {
                                            slotIndices[1 + row] += step * (row == 1 ? -1 : 1);
                                        }
                                    } else if (target != -2) {
                                        slotIndices[1 + row] += speed * (row == 1 ? -1 : 1);
                                    }
                                    if (slotIndices[1 + row] < 0) {
                                        slotIndices[1 + row] += 127;
                                    }
                                    // keeps the offset in 0..127
                                    slotIndices[1 + row] %= 128;
                                }
                                graphics.setClip(0, 0, 128, 116);
                                graphics.fillTriangle(56, 30 + faceHeight + 4, 72, 30 + faceHeight + 4, 64, 30 + faceHeight + 4 - 8);
                                graphics.fillTriangle(56, 30, 72, 30, 64, 38);
                                resultCheck: {
                                    if (subState == 140 && slotIndices[4] >= 0) {
                                        // this is the first frame after all reels stop. The spin
                                        // wins when every row's offset falls in the same 42-px
                                        // band; offsets 42, 50 and 80 all give band 1
                                        if (slotIndices[4] == 0) {
                                            delayTimer = -1;
                                            isCounterAttack = true;
                                            int reelNo = 1;
                                            while (true) {
                                                if (reelNo >= 3) {
                                                    break resultCheck;
                                                }
                                                if (slotIndices[1 + reelNo - 1] / 42 != slotIndices[1 + reelNo] / 42) {
                                                    isCounterAttack = false;
                                                    break resultCheck;
                                                }
                                                reelNo++;
                                            }
                                        }
                                        // frames 0 to 8 flash the unit's face in a 6-frame cycle.
                                        // Counts 4 and 5 show frame 0; the rest show 3 on a win or
                                        // 4 on a loss. After frame 8 the result state takes over
                                        if (slotIndices[4] <= 8) {
                                            needsRepaint = true;
                                            if (slotIndices[4] % 6 > 3) {
                                                units[levelIndex].faceFrame = 0;
                                            } else if (isCounterAttack) {
                                                units[levelIndex].faceFrame = 3;
                                            } else {
                                                units[levelIndex].faceFrame = 4;
                                            }
                                        } else {
                                            subState = 141;
                                            actionPending = false;
                                        }
                                    }
                                }
                                slotIndices[4]++;
                                break;
                            }
                        case 141:
                            if (!actionPending) {
                                faceImages = null;
                                System.gc();
                                Debug.log("After freeing images");
                                needsRepaint = true;
                                actionPending = true;
                                resultStart2 = (int) clockMillis;
                                isGcPending = true;
                                System.gc();
                                break;
                            }
                            // the result sound waits until the frame after the images are freed
                            if (isGcPending) {
                                if (isCounterAttack) {
                                    queueSound(6, 0, 1);
                                } else {
                                    queueSound(4, 0, 1);
                                }
                                isGcPending = false;
                            }
                            // the backbuffer freed in state 138 is recreated at the level's buffer
                            // size before the result is drawn
                            if (Level.backBuffer == null) {
                                System.gc();
                                System.gc();
                                Level.backBuffer = Image.createImage(Level.bufferWidth, Level.bufferHeight);
                                Debug.log("After recreating BB");
                            }
                            showResult(isCounterAttack ? 5 : 0, true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 57:
                {
                    positionUnit(levelIndex, 54, 66);
                    Level.drawBoard(graphics);
                    startTime = (int) clockMillis;
                    levelComplete = false;
                    busy = false;
                    fillRectColor(0, 17, 128, 15, 0);
                    fillRectColor(0, 84, 128, 15, 0);
                    drawField(true);
                    drawUnit(levelIndex, 0, 0, true, true, true);
                    drawSelectedItem();
                    // statLevels[5] selects a pair in chanceTable. The roll succeeds when
                    // random(0, 101) is at most the chance
                    int chance = computeChance(chanceTable[statLevels[5] * 2 + 0], chanceTable[statLevels[5] * 2 + 1]);
                    isDialogOpen = GloftDEHO.random(0, 101) <= chance;
                    if (isDialogOpen) {
                        cursorMoved = false;
                    }
                    isCounterAttack = isDialogOpen;
                    // moveChoice is 3, or 5 and 10 for bonusLevel 1 and 2
                    moveChoice = 3;
                    if (bonusLevel == 1) {
                        moveChoice = 5;
                    } else if (bonusLevel == 2) {
                        moveChoice = 10;
                    }
                    selectedIndex = -1;
                    subState = 49;
                    setScene(8);
                    return;
                }
            default:
                break;
        }
    }
}
