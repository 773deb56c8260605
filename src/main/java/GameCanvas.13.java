import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int screenState;
    static boolean forceRedraw;
    static boolean soundEnabled;
    /**
     * Indexed by levelIndex; turn units occupy indexes 1 to unitCount.
     */
    static Unit[] units;
    static Sprite2[] animations;
    static boolean sceneFlag;
    /**
     * Current step of the turn state machine in update(); its values are the case labels of the
     * inner switch there.
     */
    static int selectedIndex;
    /**
     * Step to switch to at the end of the current frame; -1 means no change is queued.
     */
    static int selectedIndex2;
    static int pendingState = -1;
    static int returnState = -1;
    static int tickCount = 0;
    /**
     * Frames spent in the current step; reset when a queued step takes over.
     */
    static int frame;
    static boolean active;
    static int targetTileX;
    static int targetTileY;
    static Sprite[] menuItems;
    static Sprite[] buttons;
    static Sprite[] dialogLabels;
    static Sprite[] buttons2;
    static Sprite[] tiles;
    static Sprite2[] frames;
    static Sprite[] fonts;
    static Image[] images;
    static Image[] images2;
    static boolean selectingPath;
    static boolean moveCountSet;
    static int routeIndex;
    /**
     * Counts two per step: stepCount is set to moveSteps / 2.
     */
    static int moveSteps;
    static boolean turnStarted;
    static boolean invulnerable;
    static boolean cHasTile;
    static boolean gameOver;
    static boolean hudFlag;
    static int turnCount;
    /**
     * Turn unit counted from 1. units is indexed with it directly, while per-unit arrays such as
     * levelSolved and pendingWarp use levelIndex - 1.
     */
    static int levelIndex;
    static int previousUnit;
    /**
     * Number of turn units; levelIndex runs from 1 to this.
     */
    static int unitCount;
    static int menuIndex;
    static int menuCount;
    static boolean cursorMoved;
    static boolean exitRequested;
    static int pathCount;
    static int tileCount;
    static int scrollX;
    static int scrollY;
    static int ammo;
    /**
     * First-frame latch for the current step, as described at the switch in update().
     */
    static boolean actionPending;
    static boolean moveStarted;
    static boolean introShown;
    /**
     * Frames counted from the start of the board until exitRequested is set.
     */
    static int cgStep;
    static boolean attackReady;
    static int turnStartTime;
    static int bonusTime;
    static boolean drawEnabled;
    static boolean tileFlag;
    static int stepTimer;
    static boolean charged = false;
    static boolean autoDelay;
    static boolean showHint;
    static boolean isAiming2;
    static boolean canContinue;
    static boolean blockInput;
    static boolean isTutorial;
    static boolean isDefending;
    static boolean isRetreating;
    static int pathLength;
    static boolean isPending;
    static boolean isDragging;
    static int animUnit;
    static boolean isDefending2;
    /**
     * Per unit, indexed from 0 (levelIndex - 1).
     */
    static boolean[] pendingWarp;
    static boolean[] recoverFlags;
    static boolean isDragging2;
    static boolean cutsceneDone;
    static boolean isAiming;
    static int actionCount;
    static int lastTickTime;
    static boolean transitioning = false;
    static int savedState = 0;
    static boolean resumePending = false;
    static boolean hasPendingAction = false;
    static boolean animationDone;
    static int activeIndex;
    static int targetX2;
    static int targetY2;
    static int musicVolume = 0;
    static int savedVolume = 0;
    static int lastHit = 0;
    static boolean landed;
    static boolean blinkOn;
    static boolean debugLog;
    static boolean isBonus3;
    static boolean isBonus2;
    static boolean pausedMusic;
    static boolean gainPending;
    static boolean lossPending;
    static int moveStartTime;
    static int startX;
    static int startY;
    static int currX;
    static int currY;
    static boolean isBlocked2;
    static int pendingSfx;
    static boolean liftDone;
    static boolean isHeroTurn;
    /**
     * -1 means no preset; step 54 then continues with step 53.
     */
    static int nextAfterMove;
    /**
     * -1 means step 54 leaves the screen unchanged.
     */
    static int screenAfterMove;
    static int cooldownStart;
    static boolean chargeSent;
    /**
     * Kept between 0 and 6.
     */
    static int comboCount2;
    static boolean cameraLocked;
    static int comboTimer;
    static boolean dialogCancelable;
    static int cameraCell;
    static boolean isLevelEnd;
    static boolean gainOverride;
    /**
     * Stops at 2.
     */
    static int exitCode;
    static boolean bossDead;
    static boolean blinking;
    static boolean isCounter;
    static boolean cursorDir2;
    static boolean hasWon;
    static boolean playTimerStarted;
    static int playStart;
    static int pauseClock;
    /**
     * Start time of an open pause interval, 0 when none is open; added to pauseClock when closed.
     */
    static int ammoCount;
    static boolean canMove;
    static boolean gotoDone;
    static byte[] blockedA;
    static byte[] blockedC;
    static boolean effectsMuted;
    static int moveChoice;
    static int moveType;
    static boolean animating;
    static boolean needsRedraw;
    static int borderColor;
    static boolean hudHidden;
    static int resultStep;
    static int lastSelected;
    static int attackPower;
    static int confirmStyle;
    static int choiceStyle;
    static int cursorSlot;
    static int moveDelta;
    static int choiceResult;
    static boolean choiceMade;
    static boolean confirmPending;
    static boolean choosing;
    static int choiceMode;
    static boolean isLocked;
    static boolean doneAction;
    static boolean hasMissEffect;
    static boolean menuVisible;
    static boolean resultShown;
    static boolean canContinue2;
    static int resultStart;
    static int lastTime2;
    static boolean showResults;
    static boolean waiting;
    static boolean hasEvent;
    static boolean statusDirty;
    static boolean routesVisible;
    static boolean showEnergy;
    static boolean isBackdrop;
    static int flashIndex;
    static boolean canSave;
    static boolean isLocked2;
    static boolean scrollDirty;
    static int statusTime;
    static int currentSlotValue;
    /**
     * A nonzero slots[0] turns on the selection step for manual units.
     */
    static int[] slots;
    static int lastEnter;
    static int backdropId;
    static boolean canRetreat;
    static int stagePhase;
    static int resumeStep;
    static boolean isResponse;
    static boolean eventShown;
    static int waitStart;
    static boolean dialogDone;
    static boolean dirty;
    static boolean dialogHandled;
    static int dialogType;
    static int dialogPhase;
    static boolean isEnabled2;
    static int queuedState;
    static int queuedScreen;
    static boolean isBlocked4;
    static int eventItem;
    static boolean drawBackground;
    static boolean isLevelEnd2;
    static boolean softKeyVisible;
    static boolean badgeVisible;
    static boolean isSuspended;
    static boolean hasHint;
    static boolean goalReached;
    static boolean collected;
    static boolean boardReady;
    static int activeUnit;
    static int actionCount2;
    static boolean bonusActive;
    static int introSound;
    static int hoverIndex;
    static boolean isRunAway;
    static int holdStart;
    static int victoryStart;
    static int maxSteps;
    static int slotCount;
    /**
     * Per unit, indexed from 0. When true, the unit's turn runs without key input: its choice
     * cursor steps on its own, and its turn and route are planned by planTurn and planRoute.
     */
    static boolean[] levelSolved;
    static int dialogChoice;
    static boolean isCounterAttack;
    static int pendingMsg;
    /**
     * Step that step 11 returns to after its effect display.
     */
    static int animationId;
    static boolean hasUnitMove;
    static boolean hasBattle;
    static int battleStart;
    static boolean exitLocked;
    static int bonusSteps;
    static int bonusCount2;
    static boolean canMove2;
    static boolean canAttack2;
    static boolean canWait;
    static boolean canSpecial;
    static boolean isBonus;
    static boolean effectShown;
    static boolean isLoading;
    static int[] aiState;
    /**
     * Two bytes per entry, read by index aiState[5].
     */
    static byte[] mapCoords;
    static int defaultRoute;
    static boolean chanceEvent;
    static int aiChoice;
    static Graphics graphics;
    /**
     * A negative entry means the key with that index is held this frame.
     */
    static byte[] keyStates;
    /**
     * Current time in milliseconds. Timestamps in this class keep only its low 32 bits through an
     * int cast; differences stay correct across the wrap when taken in int arithmetic and shorter
     * than about 24 days.
     */
    static long clockMillis;

    // Per-frame turn logic and drawing while the board screen is active.
    final void update() throws Exception {
        // Only screenState 8 is handled; any other state returns without drawing.
        switch (screenState) {
            case 8: {
                if (this.forceRedraw || this.soundEnabled) {
                    GameCanvas.needsRedraw = true;
                    GameCanvas.animating = true;
                }
                // cutsceneDone, which step 9 sets when a move ends, replaces the turn steps with
                // the stage display until it is cleared.
                if (GameCanvas.cutsceneDone) {
                    if (!drawBackground) {
                        if (canSave) {
                            GameCanvas.cursorDir2 = false;
                        }
                        Level.draw(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        GameCanvas.cursorDir2 = true;
                    }
                    GameCanvas.stepMove(GameCanvas.activeIndex);
                    // Automatic units (canSave false): the first frame draws the counter, and the
                    // second leaves for step 88 on screen 33.
                    if (!canSave) {
                        graphics.setClip(0, 0, 128, 116);
                        drawHintBox(23, 0, 0, false, false);
                        if (!actionPending) {
                            GameCanvas.drawCounter(GameCanvas.levelIndex);
                            actionPending = true;
                            GameCanvas.aiState[12] = 1;
                            isPending = true;
                        } else {
                            GameCanvas.cutsceneDone = false;
                            actionPending = false;
                            GameCanvas.chanceEvent = false;
                            GameCanvas.ammo = 9;
                            selectedIndex = 88;
                            GameCanvas.setScreen(33);
                            GameCanvas.isLocked2 = false;
                            // flashIndex is 155 in bonus mode, 153 when laps is one below
                            // slotCount, and 151 otherwise; with slotCount 3, laps 2 gives 153.
                            if (Level.bonusMode) {
                                this.flashIndex = 155;
                            } else if (GameCanvas.units[GameCanvas.levelIndex].laps == GameCanvas.slotCount - 1) {
                                this.flashIndex = 153;
                            } else {
                                this.flashIndex = 151;
                            }
                        }
                    } else {
                        drawStage();
                        // Phase 0 marks the start: phase 1, with its start time kept in
                        // actionCount.
                        if (stagePhase == 0) {
                            stagePhase = 1;
                            actionCount = (int) (GameCanvas.clockMillis);
                            stagePhase = 1;
                        }
                        // Phase 17 ends the stage. With a response the unit stops and gets step 46
                        // (48 at level end), or, once laps reach slotCount, restarts the round at
                        // step 80. Without one it glides back through step 151.
                        if (stagePhase == 17) {
                            if (GameCanvas.isResponse) {
                                GameCanvas.isAiming = true;
                                GameCanvas.isPending = false;
                                GameCanvas.canRetreat = false;
                                if (!actionPending && GameCanvas.canMove && !GameCanvas.isLevelEnd) {
                                    actionPending = true;
                                    GameCanvas.aiState[12] = 1;
                                }
                                if (!Level.bonusMode) {
                                    GameCanvas.units[GameCanvas.levelIndex].moving = false;
                                    GameCanvas.units[GameCanvas.levelIndex].stepCount = 0;
                                    GameCanvas.scrollDirty = false;
                                }
                                GameCanvas.cutsceneDone = false;
                                GameCanvas.actionPending = false;
                                GameCanvas.isRetreating = false;
                                stagePhase = 0;
                                GameCanvas.lastEnter = (int) GameCanvas.clockMillis;
                                // ammo is 9 in bonus mode and 64 otherwise.
                                if (Level.bonusMode) {
                                    GameCanvas.ammo = 9;
                                } else {
                                    GameCanvas.ammo = 64;
                                }
                                if (GameCanvas.canMove) {
                                    selectedIndex = 46;
                                    GameCanvas.setScreen(33);
                                    GameCanvas.findTableEntry(GameCanvas.units[GameCanvas.levelIndex].laps, 5);
                                    GameCanvas.readTableEntry();
                                    GameCanvas.isLocked2 = false;
                                    if (GameCanvas.isLevelEnd) {
                                        GameCanvas.actionPending = false;
                                        selectedIndex = 48;
                                    }
                                } else if (GameCanvas.units[GameCanvas.levelIndex].laps >= GameCanvas.slotCount) {
                                    GameCanvas.isLevelEnd = false;
                                    restartRound(true);
                                    GameCanvas.setScreen(34);
                                    GameCanvas.selectedIndex2 = 80;
                                    selectedIndex = 80;
                                }
                            } else {
                                GameCanvas.units[GameCanvas.levelIndex].moving = false;
                                GameCanvas.units[GameCanvas.levelIndex].stepCount = 0;
                                GameCanvas.cutsceneDone = false;
                                GameCanvas.scrollDirty = false;
                                GameCanvas.canRetreat = true;
                                stagePhase = -1;
                                GameCanvas.isPending = false;
                                GameCanvas.selectedIndex2 = 151;
                                selectedIndex = 151;
                            }
                        }
                    }
                    GameCanvas.drawSlotPanel(GameCanvas.canSave, true);
                } else {
                    // On the frame cgStep reaches 2 the camera is placed once; exitRequested then
                    // stops cgStep from counting further.
                    if (GameCanvas.cgStep == 2) {
                        if (!GameCanvas.exitRequested) {
                            GameCanvas.exitRequested = true;
                            placeCamera(4, false);
                        }
                    }
                    // Keys are read here only while tickCount is below 24. Key 14 opens the pause
                    // menu, and keys 11, 12 and 10 act only when active.
                    if (GameCanvas.tickCount < 24) {
                        if (GameCanvas.keyStates[14] < 0) {
                            GameCanvas.enterPauseMenu(8, selectedIndex);
                        } else if (GameCanvas.keyStates[11] < 0 && GameCanvas.active) {
                            GameCanvas.isLevelEnd = false;
                            GameCanvas.setScreen(34);
                            actionPending = false;
                            selectedIndex = 80;
                        } else if (GameCanvas.keyStates[12] < 0 && GameCanvas.active) {
                            GameCanvas.cameraLocked = true;
                        } else if (GameCanvas.keyStates[10] < 0 && GameCanvas.active) {
                            // Capped at 6.
                            if (GameCanvas.comboCount2 < 6) {
                                GameCanvas.comboCount2++;
                            }
                        }
                    }
                    Unit unit;
                    // Turns the moving unit to face its direction, except in steps 60 and 61 and
                    // while invulnerable. The unit's route row must have a nonzero first entry.
                    if (selectedIndex != 61 && selectedIndex != 60 && (unit = GameCanvas.units[GameCanvas.levelIndex]).moving
                            && !GameCanvas.invulnerable && Level.routeTable[unit.routeId][0] != 0) {
                        GameCanvas.units[GameCanvas.levelIndex].turnTo(GameCanvas.units[GameCanvas.levelIndex].direction);
                    }
                    GameCanvas.currentSlotValue = 0;
                    GameCanvas.attackReady = Level.hasExtraMove(GameCanvas.levelIndex);
                    GameCanvas.stepMove(GameCanvas.activeIndex);
                    // The board update is skipped while the current unit has a warp pending.
                    if (!GameCanvas.pendingWarp[GameCanvas.levelIndex - 1]) {
                        updateBoard();
                    }
                    // Each case is one step of a turn. Most steps use actionPending as a
                    // first-frame latch: while it is false the step runs its setup and sets it,
                    // and later frames wait on timers or animations. Steps clear it before handing
                    // over so the next step's setup runs; a step entered with it still true skips
                    // its setup.
                    switch (selectedIndex) {
                        case 1: {
                            GameCanvas.cursorDir2 = true;
                            if (!actionPending) {
                                if (!GameCanvas.waiting) {
                                    GameCanvas.statusTime = (int) GameCanvas.clockMillis;
                                    // Backdated by 800 ms, so checks against statusTime count that
                                    // much time as already passed.
                                    GameCanvas.statusTime -= 800;
                                    setSlot(0, 0, 99, 20, 1);
                                }
                                // Counts setups of this step; once it reaches 4 on activeUnit's
                                // turn, the board code after the switch sets boardReady and clears
                                // exitLocked.
                                GameCanvas.actionCount2++;
                                actionPending = true;
                                if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                    GameCanvas.lastTime2 = (int) GameCanvas.clockMillis;
                                }
                                GameCanvas.animating = true;
                                // Play time is measured from the first turn only; later turns keep
                                // playStart.
                                if (!GameCanvas.playTimerStarted) {
                                    GameCanvas.playStart = (int) GameCanvas.clockMillis;
                                    GameCanvas.pauseClock = 0;
                                    GameCanvas.playTimerStarted = true;
                                }
                            }
                            GameCanvas.blockInput = true;
                            GameCanvas.menuVisible = true;
                            GameCanvas.isRunAway = false;
                            GameCanvas.invulnerable = false;
                            GameCanvas.gainPending = false;
                            GameCanvas.lossPending = false;
                            GameCanvas.isSuspended = false;
                            if (!GameCanvas.units[GameCanvas.levelIndex].ready) {
                                GameCanvas.clearUnitBonus(GameCanvas.levelIndex);
                            }
                            if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.waiting = true;
                                GameCanvas.lastTime2 = (int) GameCanvas.clockMillis;
                                GameCanvas.hasEvent = true;
                                restartRound(true);
                            }
                            // A manually played unit passes this point only once waiting is set,
                            // as key 5 does above. An automatically played unit also passes once
                            // its intro has been drawn and more than 1000 ms have gone since
                            // lastTime2.
                            if (!GameCanvas.waiting
                                    && (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1] || !GameCanvas.introShown
                                    || GameCanvas.elapsedSince(GameCanvas.lastTime2) <= 1000)) {
                                break;
                            }
                            GameCanvas.gameOver = false;
                            GameCanvas.menuVisible = false;
                            Unit current;
                            // liftState 2 advances to 3 only for a unit that is not trapped, and
                            // state 4 runs the return motion below. Any other value releases the
                            // wait.
                            if ((current = GameCanvas.units[GameCanvas.levelIndex]).liftState == 2 && !GameCanvas.units[GameCanvas.levelIndex].trapped) {
                                current.liftState = 3;
                            } else if (current.liftState == 4) {
                                Sprite2 sprite = GameCanvas.animations[current.spriteIds[0]];
                                current.lifted = false;
                                // Moves the sprite back by 4 whole units per frame (1024 in 8-bit
                                // fixed point) until it reaches bounds[3]. It then clamps there
                                // and clears liftState.
                                sprite.offsetY -= 1024;
                                if (sprite.offsetY >> 8 <= current.bounds[3]) {
                                    sprite.offsetY = current.bounds[3] << 8;
                                    current.liftState = 0;
                                }
                            } else {
                                GameCanvas.waiting = false;
                                if (GameCanvas.exitLocked && GameCanvas.activeUnit != GameCanvas.levelIndex
                                        && !GameCanvas.units[GameCanvas.levelIndex].trapped) {
                                    GameCanvas.units[GameCanvas.levelIndex].slowed = true;
                                    GameCanvas.units[GameCanvas.levelIndex].effectType = 1;
                                    GameCanvas.units[GameCanvas.levelIndex].effect = 9;
                                }
                            }
                            // A trapped unit skips its move: it is released here, gets bonus 4,
                            // and goes to step 11, which comes back through animationId 53.
                            if (GameCanvas.units[GameCanvas.levelIndex].trapped) {
                                setUnitAnim(GameCanvas.levelIndex, 20);
                                GameCanvas.units[GameCanvas.levelIndex].effectType = 3;
                                this.animationId = 53;
                                actionPending = false;
                                if (GameCanvas.units[GameCanvas.levelIndex].slowed) {
                                    GameCanvas.units[GameCanvas.levelIndex].slowed = false;
                                }
                                GameCanvas.units[GameCanvas.levelIndex].trapped = false;
                                selectedIndex2 = 11;
                                GameCanvas.hasBattle = false;
                                GameCanvas.setUnitBonus(GameCanvas.levelIndex, 4);
                                GameCanvas.statusDirty = true;
                                GameCanvas.routesVisible = true;
                                GameCanvas.showEnergy = true;
                                GameCanvas.effectShown = true;
                                if (GameCanvas.units[GameCanvas.levelIndex].keepEffect) {
                                    GameCanvas.units[GameCanvas.levelIndex].keepEffect = false;
                                }
                            } else if (GameCanvas.units[GameCanvas.levelIndex].liftState == 0) {
                                // Automatic units get their turn planned here. If the unit is
                                // manual, or planning left aiChoice at -1, the choice steps are
                                // skipped and the turn goes on at step 5.
                                if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                    planTurn(true, true, true);
                                }
                                if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1] && GameCanvas.aiChoice != -1) {
                                    GameCanvas.choosing = true;
                                    GameCanvas.choiceMade = false;
                                    GameCanvas.confirmPending = true;
                                    GameCanvas.routesVisible = true;
                                    GameCanvas.statusDirty = false;
                                    selectedIndex2 = 3;
                                    actionPending = false;
                                    if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                        GameCanvas.cursorSlot = 0;
                                        GameCanvas.cooldownStart = (int) GameCanvas.clockMillis;
                                        GameCanvas.moveDelta = 0;
                                        GameCanvas.choiceMode = 1;
                                        selectedIndex2 = 155;
                                        prepareChoice(GameCanvas.levelIndex);
                                        GameCanvas.confirmPending = false;
                                    } else {
                                        GameCanvas.cursorSlot = 0;
                                    }
                                } else {
                                    if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                        restartRound(true);
                                    } else {
                                        GameCanvas.isBackdrop = true;
                                    }
                                    GameCanvas.choosing = false;
                                    GameCanvas.statusDirty = true;
                                    GameCanvas.routesVisible = true;
                                    GameCanvas.showEnergy = true;
                                    GameCanvas.animating = true;
                                    selectedIndex = 5;
                                }
                            }
                            // autoDelay follows the unit's automatic flag; the code after the
                            // switch clears it again every frame for manual units.
                            GameCanvas.autoDelay = GameCanvas.levelSolved[GameCanvas.levelIndex - 1];
                            break;
                        }
                        case 2:
                            if (!GameCanvas.dirty) {
                                boolean aiTurn;
                                // aiTurn takes the unit's automatic flag in the same expression.
                                if (aiTurn = GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                    GameCanvas.moveDelta = 0;
                                    // The cursor steps one slot every 500 ms; once cursorSlot
                                    // equals aiChoice it reports 99 instead, the same value key 5
                                    // gives a manual unit.
                                    if (GameCanvas.elapsedSince(GameCanvas.cooldownStart) >= 500) {
                                        if (GameCanvas.cursorSlot == GameCanvas.aiChoice) {
                                            GameCanvas.moveDelta = 99;
                                        } else {
                                            GameCanvas.moveDelta = 1;
                                            GameCanvas.cooldownStart = (int) GameCanvas.clockMillis;
                                        }
                                    }
                                } else {
                                    // moveDelta is reset every frame, so a held key gives one
                                    // value per frame: +1 or -1 for keys 3 and 4, 99 for key 5 and
                                    // 98 for key 6.
                                    GameCanvas.moveDelta = 0;
                                    if (GameCanvas.keyStates[3] < 0) {
                                        GameCanvas.moveDelta = 1;
                                    } else if (GameCanvas.keyStates[4] < 0) {
                                        GameCanvas.moveDelta = -1;
                                    } else if (GameCanvas.keyStates[5] < 0) {
                                        GameCanvas.moveDelta = 99;
                                    } else if (GameCanvas.keyStates[6] < 0) {
                                        GameCanvas.moveDelta = 98;
                                    } else if (GameCanvas.keyStates[13] < 0) {
                                        GameCanvas.choosing = true;
                                        GameCanvas.choiceMade = false;
                                        GameCanvas.confirmPending = true;
                                        GameCanvas.dialogType = 3;
                                        restartRound(true);
                                        GameCanvas.dialogCancelable = false;
                                        GameCanvas.setScreen(40);
                                    }
                                }
                            }
                            // Once a choice is made, the unit's remaining options decide the next
                            // step: 4 if any of the four flags is set, 5 if none is.
                            if (GameCanvas.choiceMade) {
                                GameCanvas.moveDelta = 0;
                                GameCanvas.hasUnitMove = false;
                                actionPending = false;
                                GameCanvas.advanceTicks();
                                GameCanvas.choosing = false;
                                GameCanvas.statusDirty = true;
                                GameCanvas.showEnergy = true;
                                GameCanvas.animating = true;
                                if (!GameCanvas.canMove2 && !GameCanvas.canWait && !GameCanvas.canAttack2 && !GameCanvas.canSpecial) {
                                    selectedIndex2 = 5;
                                } else {
                                    selectedIndex2 = 4;
                                }
                            }
                            break;
                        case 3:
                            // The first frame prepares the choice and raises confirmPending. Later
                            // frames wait until the confirm check after the switch clears it, then
                            // show the choices and move to step 2.
                            if (!actionPending) {
                                GameCanvas.setUnitAnim(GameCanvas.levelIndex, 20);
                                GameCanvas.drawTopBarAlt(true, false);
                                GameCanvas.statusDirty = false;
                                actionPending = true;
                                GameCanvas.chargeSent = true;
                                GameCanvas.badgeVisible = false;
                                GameCanvas.choiceMade = false;
                                GameCanvas.confirmPending = true;
                                GameCanvas.choiceResult = -1;
                            } else {
                                GameCanvas.choosing = true;
                                if (!GameCanvas.confirmPending) {
                                    if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                        setSlot(0, 0, 99, 16, 1);
                                        setSlot(1, 9, 99, 19, 1);
                                    }
                                    showChoices();
                                    selectedIndex2 = 2;
                                }
                            }
                            break;
                        case 4: {
                            GameCanvas.needsRedraw = true;
                            GameCanvas.animating = true;
                            // Options are used one per visit. canMove2 or canWait go to step 11;
                            // otherwise canAttack2 is tried before canSpecial, each cleared as it
                            // is used so a later visit takes the next. With none of the four set,
                            // no step is queued and this case repeats.
                            if (!GameCanvas.canMove2 && !GameCanvas.canWait) {
                                if (GameCanvas.canAttack2) {
                                    GameCanvas.canAttack2 = false;
                                    GameCanvas.setScreen(46);
                                    GameCanvas.pendingMsg = 46;
                                    selectedIndex2 = -1;
                                    selectedIndex = 16;
                                } else if (GameCanvas.canSpecial) {
                                    GameCanvas.canSpecial = false;
                                    GameCanvas.setScreen(46);
                                    GameCanvas.pendingMsg = 46;
                                    selectedIndex2 = -1;
                                    selectedIndex = 27;
                                }
                            } else {
                                GameCanvas.canMove2 = false;
                                GameCanvas.canWait = false;
                                selectedIndex2 = 11;
                            }
                            break;
                        }
                        case 5: {
                            actionPending = false;
                            selectedIndex2 = 11;
                            if (!GameCanvas.units[GameCanvas.levelIndex].pendingGain && !GameCanvas.units[GameCanvas.levelIndex].pendingLoss) {
                                // Used once: bonusCount2 is zeroed after setCanvasScale.
                                if (GameCanvas.bonusCount2 > 0) {
                                    GameCanvas.setCanvasScale(GameCanvas.bonusCount2);
                                    GameCanvas.bonusCount2 = 0;
                                    GameCanvas.victoryStart = (int) GameCanvas.clockMillis;
                                    // Backdated by 2000 ms, so any check on victoryStart with a
                                    // limit of 2000 ms or less passes at once.
                                    GameCanvas.victoryStart -= 2000;
                                } else {
                                    selectedIndex2 = 7;
                                }
                            } else {
                                // Gain and loss move from the unit into the globals and are
                                // cleared on the unit, so they play once; step 11 then returns to
                                // step 7 through animationId.
                                GameCanvas.gainPending = GameCanvas.units[GameCanvas.levelIndex].pendingGain;
                                GameCanvas.lossPending = GameCanvas.units[GameCanvas.levelIndex].pendingLoss;
                                GameCanvas.units[GameCanvas.levelIndex].pendingGain = false;
                                GameCanvas.units[GameCanvas.levelIndex].pendingLoss = false;
                                this.animationId = 7;
                            }
                            break;
                        }
                        case 6: {
                            if (!GameCanvas.dirty) {
                                // Key 13 opens dialog type 7 on screen 40 unless the unit is
                                // running away.
                                if (GameCanvas.keyStates[13] >= 0
                                        || GameCanvas.isRunAway) {
                                    // Reached with key 6 up, or when the unit is defending,
                                    // running away or automatic. Otherwise holding key 6 sends a
                                    // manual, unsuspended unit with nonzero attackPower back to
                                    // step 3.
                                    if (GameCanvas.keyStates[6] >= 0
                                            || GameCanvas.isDefending
                                            || GameCanvas.isRunAway
                                            || GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                        if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                            // cursorMoved makes the automatic finish run once per
                                            // turn; step 14 clears it for the next unit.
                                            if (!GameCanvas.cursorMoved) {
                                                GameCanvas.blockInput = false;
                                                GameCanvas.cursorMoved = true;
                                                GameCanvas.badgeVisible = false;
                                                GameCanvas.softKeyVisible = false;
                                                GameCanvas.animating = true;
                                                if (!GameCanvas.active) {
                                                    // When not active, the scale is reset to 0 instead
                                                    // of taking comboCount2.
                                                    setCanvasScale(0);
                                                } else {
                                                    setCanvasScale(GameCanvas.comboCount2);
                                                }
                                                GameCanvas.unloadSlot(GameCanvas.levelIndex);
                                                GameCanvas.isDefending = false;
                                                GameCanvas.isTutorial = false;
                                                GameCanvas.hasHint = false;
                                            }
                                        } else if (keyStates[5] >= 0
                                                || GameCanvas.isRunAway) {
                                            if (GameCanvas.isCounter) {
                                                GameCanvas.blockInput = false;
                                                GameCanvas.cursorMoved = true;
                                                GameCanvas.badgeVisible = false;
                                                GameCanvas.softKeyVisible = false;
                                                GameCanvas.animating = true;
                                                if (!GameCanvas.active) {
                                                    setCanvasScale(0);
                                                } else {
                                                    GameCanvas.setCanvasScale(GameCanvas.comboCount2);
                                                }
                                                GameCanvas.resetScene();
                                                GameCanvas.unloadSlot(GameCanvas.levelIndex);
                                                GameCanvas.isDefending = false;
                                                GameCanvas.isTutorial = false;
                                                GameCanvas.hasHint = false;
                                                GameCanvas.isCounter = false;
                                            }
                                        } else {
                                            GameCanvas.isCounter = true;
                                            if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                                GameCanvas.logEvent(3, 0, 1);
                                            }
                                        }
                                    } else if (attackPower != 0
                                            && !GameCanvas.levelSolved[GameCanvas.levelIndex - 1]
                                            && !GameCanvas.isSuspended) {
                                        GameCanvas.routesVisible = true;
                                        GameCanvas.statusDirty = false;
                                        selectedIndex2 = 3;
                                        actionPending = false;
                                        GameCanvas.cursorSlot = 0;
                                        restartRound(true);
                                        GameCanvas.isTutorial = false;
                                    }
                                } else {
                                    GameCanvas.restartRound(true);
                                    GameCanvas.dialogType = 7;
                                    GameCanvas.dialogCancelable = false;
                                    GameCanvas.setScreen(40);
                                }
                            }
                            // Running away advances along the path by hold time. After 2000 ms
                            // from holdStart the turn moves to step 8 with the blink reset.
                            if (GameCanvas.isRunAway && !GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                stepPath(GameCanvas.elapsedSince(GameCanvas.holdStart));
                                if (GameCanvas.elapsedSince(GameCanvas.holdStart) >= 2000) {
                                    if (GameCanvas.debugLog) {
                                        GloftDEHO.trace(0);
                                    }
                                    GameCanvas.victoryStart = (int) GameCanvas.clockMillis;
                                    GameCanvas.blinkOn = false;
                                    selectedIndex2 = 8;
                                }
                                GameCanvas.advanceTicks();
                            } else if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1] && selectedIndex != 155) {
                                Sprite2 sprite;
                                if (GameCanvas.pendingWarp[GameCanvas.levelIndex - 1]) {
                                    selectedIndex2 = 60;
                                } else if ((sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.levelIndex].spriteIds[0]]).animation != 9
                                        && sprite.animation != 11) {
                                    selectedIndex2 = 10;
                                } else {
                                    if (sprite.animation == 9) {
                                        sprite.setAnimation(10);
                                    } else {
                                        sprite.setAnimation(12);
                                    }
                                    selectedIndex2 = 62;
                                }
                                GameCanvas.advanceTicks();
                            }
                            break;
                        }
                        case 7: {
                            // The manual setup runs once per visit of this step; automatic units
                            // skip it.
                            if (!actionPending && !GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                placeCamera(4, false);
                                GameCanvas.refreshView();
                                restartRound(true);
                                GameCanvas.pausedMusic = false;
                                actionPending = true;
                            }
                            // While exitLocked holds, every unit other than activeUnit is slowed
                            // with effect 9, and step 10 then halves its move.
                            if (GameCanvas.exitLocked && GameCanvas.activeUnit != GameCanvas.levelIndex) {
                                GameCanvas.hasBattle = false;
                                GameCanvas.units[GameCanvas.levelIndex].slowed = true;
                                GameCanvas.units[GameCanvas.levelIndex].effectType = 1;
                                GameCanvas.units[GameCanvas.levelIndex].effect = 9;
                            }
                            GameCanvas.blockInput = true;
                            GameCanvas.showHint = false;
                            GameCanvas.isTutorial = true;
                            GameCanvas.drawTopBarAlt(true, GameCanvas.showEnergy);
                            GameCanvas.isDefending2 = false;
                            GameCanvas.isDragging2 = false;
                            GameCanvas.isDragging = false;
                            if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                GameCanvas.softKeyVisible = true;
                                GameCanvas.badgeVisible = true;
                            }
                            setSlot(0, 0, 99, 13, 1);
                            GameCanvas.isCounter = false;
                            selectedIndex2 = 6;
                            break;
                        }
                        case 8:
                            // After 1000 ms from victoryStart the turn leaves with the same
                            // routing as the automatic branch of step 6. Between 500 and 1000 ms
                            // the step count is set once, guarded by blinkOn.
                            if (GameCanvas.elapsedSince(GameCanvas.victoryStart) >= 1000) {
                                if (GameCanvas.pendingWarp[GameCanvas.levelIndex - 1]) {
                                    selectedIndex2 = 60;
                                } else {
                                    Sprite2 sprite;
                                    if ((sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.levelIndex].spriteIds[0]]).animation != 9
                                            && sprite.animation != 11) {
                                        selectedIndex2 = 10;
                                    } else {
                                        if (sprite.animation == 9) {
                                            sprite.setAnimation(10);
                                        } else {
                                            sprite.setAnimation(12);
                                        }
                                        selectedIndex2 = 62;
                                    }
                                }
                            } else if (GameCanvas.elapsedSince(GameCanvas.victoryStart) >= 500) {
                                if (!GameCanvas.blinkOn) {
                                    GameCanvas.blinkOn = true;
                                    GameCanvas.scrollDirty = true;
                                    GameCanvas.units[GameCanvas.levelIndex].stepCount = GameCanvas.moveSteps / 2;
                                    GameCanvas.units[GameCanvas.levelIndex].stepTotal = GameCanvas.units[GameCanvas.levelIndex].stepCount;
                                    GameCanvas.blinking = true;
                                }
                            }
                            break;
                        case 9: {
                            if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                // comboTimer counts frames down for automatic units, starting from
                                // 8 or 0 as step 10 sets it. autoDelay ends when it reaches 0 or a
                                // choice is open.
                                --GameCanvas.comboTimer;
                                if (GameCanvas.comboTimer <= 0 || GameCanvas.choosing) {
                                    GameCanvas.comboTimer = 0;
                                    GameCanvas.autoDelay = false;
                                }
                            }
                            // With selectingPath set, a manual unit keeps choosing until key 5 is
                            // pressed, while an automatic unit starts moving at once.
                            if (GameCanvas.keyStates[5] >= 0 && !GameCanvas.levelSolved[GameCanvas.levelIndex - 1]
                                    || !GameCanvas.selectingPath) {
                                if (GameCanvas.selectingPath) {
                                    // A selection of zero steps still shows one step.
                                    if (GameCanvas.moveSteps == 0) {
                                        Unit current = GameCanvas.units[GameCanvas.levelIndex];
                                        GameCanvas.units[GameCanvas.levelIndex].stepTotal = 1;
                                        current.stepCount = 1;
                                    }
                                    if (GameCanvas.keyStates[3] < 0
                                            || GameCanvas.keyStates[4] < 0) {
                                        // Keys 3 and 4 both cycle forward through the unit's
                                        // routes and wrap: with 3 routes, index 2 goes to 0. The
                                        // route row must not be empty, or % throws
                                        // ArithmeticException.
                                        GameCanvas.routeIndex = (GameCanvas.routeIndex + 1) % Level.routeTable[GameCanvas.units[GameCanvas.levelIndex].routeId].length;
                                        Level.nextRoute(GameCanvas.levelIndex);
                                    }
                                    if (GameCanvas.keyStates[13] < 0) {
                                        GameCanvas.dialogType = 9;
                                        GameCanvas.restartRound(true);
                                        GameCanvas.dialogCancelable = true;
                                        GameCanvas.setScreen(40);
                                    }
                                } else if (GameCanvas.moveSteps == 0) {
                                    int tile;
                                    if ((tile = Level.tileType(GameCanvas.units[GameCanvas.levelIndex].pos[0] >> 6,
                                            GameCanvas.units[GameCanvas.levelIndex].pos[1] >> 6)) == 5) {
                                        GameCanvas.bonusSteps = 0;
                                    }
                                    if (GameCanvas.attackReady) {
                                        GameCanvas.moveSteps += 2;
                                        Unit current = GameCanvas.units[GameCanvas.levelIndex];
                                        GameCanvas.units[GameCanvas.levelIndex].stepTotal = 1;
                                        current.stepCount = 1;
                                    } else if (GameCanvas.bonusSteps == 0) {
                                        if (!GameCanvas.units[GameCanvas.levelIndex].keepEffect) {
                                            GameCanvas.units[GameCanvas.levelIndex].effect = 0;
                                            GameCanvas.units[GameCanvas.levelIndex].effectType = -1;
                                            GameCanvas.effectShown = false;
                                        }
                                        GameCanvas.needsRedraw = true;
                                        GameCanvas.lastHit = (int) GameCanvas.clockMillis;
                                        selectedIndex2 = 53;
                                    } else {
                                        GameCanvas.isRetreating = false;
                                        GameCanvas.units[GameCanvas.levelIndex].setSteps(GameCanvas.moveSteps, true);
                                        // setSteps gets the old count first, then moveSteps
                                        // becomes the bonus: 3 bonus steps give 6.
                                        GameCanvas.moveSteps = GameCanvas.bonusSteps * 2;
                                        GameCanvas.bonusSteps = 0;
                                        GameCanvas.cHasTile = false;
                                        actionPending = false;
                                        selectedIndex2 = 11;
                                        GameCanvas.units[GameCanvas.levelIndex].effectType = 0;
                                        GameCanvas.units[GameCanvas.levelIndex].effect = 1;
                                    }
                                }
                            } else {
                                if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                    Unit current;
                                    // Automatic units get their route planned here, and a move of
                                    // 0 is raised to 2, one step.
                                    planRoute(current = GameCanvas.units[GameCanvas.levelIndex], current.routeId,
                                            current.pathIndex, current.pathDir, current.pos[0] >> 6, current.pos[1] >> 6,
                                            current.lastDir, current.direction, 64, 1, null);
                                    GameCanvas.routeIndex = GameCanvas.defaultRoute;
                                    if (GameCanvas.moveSteps == 0) {
                                        GameCanvas.moveSteps = 2;
                                    }
                                }
                                GameCanvas.moveCountSet = false;
                                GameCanvas.advanceTicks();
                                GameCanvas.units[GameCanvas.levelIndex].moving = true;
                                GameCanvas.units[GameCanvas.levelIndex].startMove();
                                GameCanvas.gameOver = false;
                                GameCanvas.isRetreating = false;
                                GameCanvas.units[GameCanvas.levelIndex].setSteps(GameCanvas.moveSteps, true);
                            }
                            if (GameCanvas.gameOver) {
                                setSlot(0, 3, 6, 14, 1);
                                setSlot(1, 0, 99, 15, 1);
                            } else {
                                GameCanvas.advanceTicks();
                            }
                            // cHasTile marks arrival on a tile; the arrival is handled once and
                            // the flag cleared. Arrivals during an extra move are skipped.
                            if (GameCanvas.cHasTile && !GameCanvas.attackReady) {
                                if (GameCanvas.pendingWarp[GameCanvas.previousUnit - 1]) {
                                    Object target = null;
                                    int[] coords;
                                    // Moves the previous unit to the centre of the first tile of
                                    // kind 30. A tile position of 192 gives tile 3 and then 3 * 64
                                    // + 32 = 224.
                                    Level.tilePosition(Level.findTile(30, -1), coords = new int[2]);
                                    coords[0] >>= 6;
                                    coords[1] >>= 6;
                                    Level.markerX = coords[0];
                                    Level.markerY = coords[1];
                                    GameCanvas.units[GameCanvas.previousUnit].moveTo((Level.markerX << 6) + 32, (Level.markerY << 6) + 32);
                                }
                                int tile = Level.tileType(GameCanvas.units[GameCanvas.levelIndex].pos[0] >> 6,
                                        GameCanvas.units[GameCanvas.levelIndex].pos[1] >> 6);
                                GameCanvas.cHasTile = false;
                                // Tile effects apply only when no steps are left, and not when the
                                // stop was forced through cameraLocked.
                                if (!GameCanvas.cameraLocked && GameCanvas.moveSteps == 0) {
                                    // Tile type -1: a manual unit rolls for step 58, and an
                                    // automatic unit goes there only when chanceEvent is set.
                                    if (tile == -1) {
                                        if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                            if (GloftDEHO.random(0, 10) < 2) {
                                                actionPending = false;
                                                selectedIndex = 58;
                                                selectedIndex2 = 58;
                                            } else {
                                                GameCanvas.logEvent(2, 0, 1);
                                                if (GameCanvas.gainPending || GameCanvas.lossPending) {
                                                    GameCanvas.playUnitAnim(GameCanvas.levelIndex,
                                                            GameCanvas.gainPending ? 20 : 2, GameCanvas.gainPending ? 1 : 2);
                                                    selectedIndex = 13;
                                                    selectedIndex2 = 13;
                                                }
                                            }
                                        } else if (GameCanvas.chanceEvent) {
                                            actionPending = false;
                                            selectedIndex = 58;
                                            selectedIndex2 = 58;
                                        }
                                    } else if (tile != 0 && tile != 1) {
                                        if (tile == 2) {
                                            GameCanvas.logEvent(5, 0, 1);
                                            actionPending = false;
                                            selectedIndex = 63;
                                            selectedIndex2 = 63;
                                        } else if (tile == 8) {
                                            actionPending = false;
                                            GameCanvas.setScreen(45);
                                            selectedIndex2 = -1;
                                            setPending(305, 19);
                                            GameCanvas.lastSelected = -1;
                                            selectedIndex = 156;
                                        } else if (tile == 9) {
                                            GameCanvas.liftDone = false;
                                            actionPending = false;
                                            selectedIndex = 59;
                                            selectedIndex2 = 59;
                                        } else if (tile == 10) {
                                            actionPending = false;
                                            selectedIndex = 75;
                                            selectedIndex2 = 75;
                                            GameCanvas.setScreen(44);
                                        }
                                    } else {
                                        GameCanvas.logEvent(6, 0, 1);
                                        GameCanvas.moveChoice = 5;
                                        GameCanvas.moveType = tile;
                                        actionPending = false;
                                        selectedIndex = 55;
                                        selectedIndex2 = 55;
                                    }
                                }
                                // Tile type 5, or a stop forced through cameraLocked with no steps
                                // left, ends the move here. An odd moveSteps makes landUnit place
                                // the unit on the tile under it.
                                if (tile == 5 || GameCanvas.cameraLocked && GameCanvas.moveSteps == 0) {
                                    if (GameCanvas.moveSteps % 2 == 1) {
                                        Level.landUnit(GameCanvas.levelIndex,
                                                GameCanvas.units[GameCanvas.levelIndex].pos[0] >> 6,
                                                GameCanvas.units[GameCanvas.levelIndex].pos[1] >> 6, true, false, true);
                                    }
                                    GameCanvas.cameraLocked = false;
                                    Sprite2 sprite;
                                    (sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.levelIndex].spriteIds[0]]).setAnimation(0);
                                    GameCanvas.landed = true;
                                    if (!GameCanvas.units[GameCanvas.levelIndex].keepEffect) {
                                        GameCanvas.units[GameCanvas.levelIndex].effect = 0;
                                        GameCanvas.units[GameCanvas.levelIndex].effectType = -1;
                                        GameCanvas.effectShown = false;
                                    }
                                    if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                        stagePhase = 1;
                                        actionCount = (int) GameCanvas.clockMillis;
                                    }
                                    GameCanvas.actionPending = false;
                                    // canSave selects which branch of the cutscene code runs from
                                    // the next frame: the stage display for manual units, the hint
                                    // box for automatic ones.
                                    GameCanvas.canSave = !GameCanvas.levelSolved[GameCanvas.levelIndex - 1];
                                    GameCanvas.cutsceneDone = true;
                                    GameCanvas.isPending = true;
                                    GameCanvas.routesVisible = false;
                                }
                                // Example: pathLength 10, maxSteps 4 and moveSteps 2 give 10 - (8
                                // - 2) = 4, which raises the pending panel.
                                if (GameCanvas.isRetreating
                                        && GameCanvas.pathLength - (GameCanvas.maxSteps * 2 - GameCanvas.moveSteps)
                                        <= 4 && !GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                    GameCanvas.isPending = true;
                                    GameCanvas.routesVisible = false;
                                }
                            }
                            break;
                        }
                        case 10: {
                            GameCanvas.pendingWarp[GameCanvas.levelIndex - 1] = false;
                            GameCanvas.turnStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.isTutorial = false;
                            GameCanvas.isDefending = false;
                            if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                GameCanvas.autoDelay = true;
                                if (GameCanvas.choosing) {
                                    GameCanvas.comboTimer = 0;
                                } else {
                                    GameCanvas.comboTimer = 8;
                                }
                            }
                            if (!GameCanvas.units[GameCanvas.levelIndex].slowed
                                    && !GameCanvas.units[GameCanvas.levelIndex].boosted) {
                                selectedIndex2 = 9;
                                if (!GameCanvas.moveCountSet) {
                                    // stepCount is half of moveSteps, so moveSteps 8 gives 4
                                    // steps. This is skipped when moveCountSet says the count was
                                    // already fixed.
                                    GameCanvas.units[GameCanvas.levelIndex].stepCount = GameCanvas.moveSteps / 2;
                                    GameCanvas.units[GameCanvas.levelIndex].stepTotal = GameCanvas.units[GameCanvas.levelIndex].stepCount;
                                    if (GameCanvas.units[GameCanvas.levelIndex].stepCount == 1) {
                                        GameCanvas.setUnitBonus(GameCanvas.levelIndex, 4);
                                    }
                                    if (GameCanvas.units[GameCanvas.levelIndex].stepCount == 6) {
                                        GameCanvas.setUnitBonus(GameCanvas.levelIndex, 3);
                                    }
                                }
                                GameCanvas.moveCountSet = false;
                                GameCanvas.units[GameCanvas.levelIndex].moving = true;
                                GameCanvas.units[GameCanvas.levelIndex].startMove();
                                GameCanvas.isRetreating = false;
                                GameCanvas.isPending = false;
                                GameCanvas.isAiming = false;
                                GameCanvas.units[GameCanvas.levelIndex].setSteps(GameCanvas.moveSteps, true);
                            } else {
                                // animationId tells step 11 where to return. After the slow or
                                // boost is applied and its flag cleared, the second pass here
                                // takes the other branch into step 9.
                                this.animationId = 10;
                                actionPending = false;
                                selectedIndex2 = 11;
                                if (GameCanvas.units[GameCanvas.levelIndex].slowed) {
                                    // Halves the move and keeps it even: 10 becomes 5 then 4, and
                                    // 6 becomes 3 then 2, while 2 or less is left alone.
                                    if (GameCanvas.moveSteps > 2) {
                                        GameCanvas.moveSteps /= 2;
                                        if (GameCanvas.moveSteps % 2 == 1) {
                                            --GameCanvas.moveSteps;
                                        }
                                    }
                                    GameCanvas.units[GameCanvas.levelIndex].slowed = false;
                                } else if (GameCanvas.units[GameCanvas.levelIndex].boosted) {
                                    // A boost doubles the move: 6 becomes 12.
                                    GameCanvas.moveSteps *= 2;
                                    GameCanvas.units[GameCanvas.levelIndex].boosted = false;
                                }
                                // maxSteps keeps the step count the move started with; the retreat
                                // check in step 9 compares against maxSteps * 2.
                                GameCanvas.maxSteps = GameCanvas.moveSteps / 2;
                            }
                            break;
                        }
                        case 11: {
                            if (!actionPending) {
                                GameCanvas.needsRedraw = true;
                                GameCanvas.animating = true;
                                if (!GameCanvas.isLoading) {
                                    GameCanvas.units[GameCanvas.levelIndex].beginEvent();
                                    GameCanvas.isLoading = true;
                                    GameCanvas.eventShown = false;
                                    GameCanvas.scrollDirty = false;
                                }
                                // The event display lasts 1800 ms from eventTime before the battle
                                // phase starts.
                                if (GameCanvas.elapsedSince(GameCanvas.units[GameCanvas.levelIndex].eventTime) > 1800) {
                                    // hasBattle is still true on a repeated pass, so a second
                                    // event in one turn adds bonus 3.
                                    if (GameCanvas.hasBattle) {
                                        GameCanvas.setUnitBonus(GameCanvas.levelIndex, 3);
                                    }
                                    GameCanvas.hasBattle = true;
                                    actionPending = true;
                                    GameCanvas.battleStart = (int) GameCanvas.clockMillis;
                                    GameCanvas.effectShown = true;
                                    GameCanvas.isLoading = false;
                                    GameCanvas.units[GameCanvas.levelIndex].eventActive = false;
                                }
                            } else {
                                GameCanvas.drawCounter(GameCanvas.levelIndex);
                                if (GameCanvas.isBonus) {
                                    GameCanvas.units[GameCanvas.levelIndex].effect = 0;
                                    GameCanvas.isBonus = false;
                                }
                                // A message queued by step 4 takes priority and leaves through
                                // step 16 instead of animationId.
                                if (GameCanvas.pendingMsg != -1) {
                                    actionPending = false;
                                    GameCanvas.setScreen(GameCanvas.pendingMsg);
                                    selectedIndex2 = -1;
                                    selectedIndex = 16;
                                    GameCanvas.startSlide(true, GameCanvas.pendingMsg);
                                    GameCanvas.scrollDirty = true;
                                } else if (GameCanvas.elapsedSince(GameCanvas.battleStart) > 800 && !GameCanvas.animationDone) {
                                    GameCanvas.units[GameCanvas.levelIndex].keepEffect = false;
                                    selectedIndex2 = this.animationId;
                                    GameCanvas.scrollDirty = true;
                                }
                            }
                            break;
                        }
                        case 13:
                            if (!GameCanvas.animationDone) {
                                GameCanvas.lastHit = (int) GameCanvas.clockMillis;
                                actionPending = false;
                                selectedIndex2 = 53;
                            }
                            break;
                        case 14: {
                            if (GameCanvas.active) {
                                GameCanvas.comboCount2 = 0;
                            }
                            // Counts turn changes up to 2 and stays there.
                            if (GameCanvas.exitCode < 2) {
                                GameCanvas.exitCode++;
                            }
                            // For an automatic unit this waits until the clock has moved past
                            // turnStartTime.
                            if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]
                                    || (GameCanvas.levelSolved[GameCanvas.levelIndex - 1] && GameCanvas.elapsedSince(GameCanvas.turnStartTime) > 0)) {
                                // transitioning splits the change in two: the first frame picks
                                // the next unit, and later frames wait for canContinue2.
                                if (!GameCanvas.transitioning) {
                                    if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                        GameCanvas.resultStart = (int) GameCanvas.clockMillis;
                                        // Backdated by 500 ms, so the result display starts as if
                                        // half a second had already passed.
                                        GameCanvas.resultStart -= 500;
                                        GameCanvas.savedVolume = GameCanvas.musicVolume;
                                    }
                                    if (!GameCanvas.units[GameCanvas.levelIndex].keepEffect) {
                                        GameCanvas.units[GameCanvas.levelIndex].effect = 0;
                                        GameCanvas.units[GameCanvas.levelIndex].effectType = -1;
                                        GameCanvas.effectShown = false;
                                    }
                                    // savedEffect 0 and savedEffectType -1 mean nothing is saved.
                                    // Saved values are applied once and the pair is reset.
                                    if (GameCanvas.hasWon) {
                                        if (GameCanvas.units[GameCanvas.levelIndex].savedEffect != 0) {
                                            GameCanvas.units[GameCanvas.levelIndex].effect = GameCanvas.units[GameCanvas.levelIndex].savedEffect;
                                        }
                                        if (GameCanvas.units[GameCanvas.levelIndex].savedEffectType != -1) {
                                            GameCanvas.units[GameCanvas.levelIndex].effectType = GameCanvas.units[GameCanvas.levelIndex].savedEffectType;
                                        }
                                        GameCanvas.units[GameCanvas.levelIndex].savedEffect = 0;
                                        GameCanvas.units[GameCanvas.levelIndex].savedEffectType = -1;
                                        GameCanvas.hasWon = false;
                                    }
                                    GameCanvas.cursorMoved = false;
                                    GameCanvas.previousUnit = GameCanvas.levelIndex;
                                    // Next unit in turn order, wrapping from unitCount back to 1:
                                    // with unitCount 4, 2 becomes 3 and 4 becomes 1. Index 0 is
                                    // never chosen.
                                    GameCanvas.levelIndex = GameCanvas.levelIndex % GameCanvas.unitCount + 1;
                                    // skip flagged units
                                    while (isNotInList(GameCanvas.blockedC, GameCanvas.levelIndex - 1)) {
                                        GameCanvas.levelIndex = GameCanvas.levelIndex % GameCanvas.unitCount + 1;
                                    }
                                    GameCanvas.advanceTicks();
                                    GameCanvas.announceTurn(true, GameCanvas.levelIndex);
                                    GameCanvas.menuVisible = true;
                                    GameCanvas.introShown = false;
                                    actionPending = false;
                                    GameCanvas.transitioning = true;
                                    GameCanvas.needsRedraw = true;
                                } else {
                                    if (!actionPending) {
                                        // Alternates between 0 and 1 on each turn change,
                                        // reloading buttons2 and picking borderColor to match.
                                        GameCanvas.musicVolume = (GameCanvas.musicVolume + 1) % 2;
                                        GameCanvas.loadSprites(5, GameCanvas.musicVolume, GameCanvas.buttons2);
                                        GameCanvas.borderColor = GameCanvas.musicVolume == 0 ? 1089535 : 16751816;
                                        GameCanvas.isBackdrop = GameCanvas.levelSolved[GameCanvas.levelIndex - 1];
                                        GameCanvas.needsRedraw = true;
                                        GameCanvas.animating = true;
                                        actionPending = true;
                                    }
                                    // Until canContinue2 is set this branch repeats, with
                                    // actionPending keeping the toggle to once.
                                    if (GameCanvas.canContinue2) {
                                        GameCanvas.restartRound(true);
                                        GameCanvas.statusDirty = false;
                                        GameCanvas.routesVisible = false;
                                        GameCanvas.showEnergy = false;
                                        GameCanvas.canRetreat = false;
                                        GameCanvas.isPending = false;
                                        actionPending = false;
                                        // The new unit starts at step 1 with path selection and
                                        // HUD flags cleared.
                                        selectedIndex2 = 1;
                                        GameCanvas.selectingPath = false;
                                        GameCanvas.turnStarted = false;
                                        GameCanvas.resultStart = 0;
                                        GameCanvas.frames[8].frame = 0;
                                        GameCanvas.frames[GameCanvas.units[GameCanvas.levelIndex].markerSlot].frame = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 49: {
                            if (!actionPending) {
                                GameCanvas.resultShown = false;
                                GameCanvas.needsRedraw = true;
                                GameCanvas.animating = true;
                                GameCanvas.hasPendingAction = false;
                                GameCanvas.isBonus2 = GameCanvas.isCounterAttack;
                                GameCanvas.units[GameCanvas.levelIndex].updateScreenPos();
                                GameCanvas.pausedMusic = GameCanvas.levelSolved[GameCanvas.levelIndex - 1];
                                if (GameCanvas.isBonus2) {
                                    GameCanvas.setUnitBonus(GameCanvas.levelIndex, 3);
                                    GameCanvas.playUnitAnim(GameCanvas.levelIndex, 2, 2);
                                } else {
                                    GameCanvas.setUnitBonus(GameCanvas.levelIndex, 4);
                                    GameCanvas.playUnitAnim(GameCanvas.levelIndex, 20, 1);
                                }
                                actionPending = true;
                            } else if (!GameCanvas.animationDone) {
                                GameCanvas.pausedMusic = false;
                                // openUnit and clearUnitBonus run once, guarded by
                                // hasPendingAction, before the step hands over on a later frame.
                                if (!GameCanvas.hasPendingAction && GameCanvas.isBonus2) {
                                    GameCanvas.hasPendingAction = true;
                                    GameCanvas.openUnit(GameCanvas.levelIndex, 0, true);
                                    GameCanvas.clearUnitBonus(GameCanvas.levelIndex);
                                } else if (!GameCanvas.isLocked) {
                                    GameCanvas.resultShown = false;
                                    actionPending = false;
                                    GameCanvas.hoverIndex = -1;
                                    GameCanvas.lastSelected = -1;
                                    if (GameCanvas.isBonus2) {
                                        selectedIndex = 64;
                                    } else {
                                        selectedIndex = 65;
                                    }
                                    // ammoCount holds the time a pause interval began (steps 58
                                    // and 63 set it), and 0 means none is open. The elapsed time
                                    // goes into pauseClock: started at 5000 with the clock now at
                                    // 8200, it adds 3200.
                                    if (GameCanvas.ammoCount > 0) {
                                        GameCanvas.pauseClock += GameCanvas.elapsedSince(GameCanvas.ammoCount);
                                        GameCanvas.ammoCount = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 50:
                            GameCanvas.statusDirty = true;
                            GameCanvas.showEnergy = true;
                            if (!actionPending) {
                                actionPending = true;
                                GameCanvas.isBonus2 = GameCanvas.isBonus3;
                                GameCanvas.pausedMusic = GameCanvas.levelSolved[GameCanvas.levelIndex - 1];
                                GameCanvas.units[GameCanvas.levelIndex].updateScreenPos();
                                if (GameCanvas.isBonus2) {
                                    GameCanvas.setUnitBonus(GameCanvas.levelIndex, 3);
                                    GameCanvas.playUnitAnim(GameCanvas.levelIndex, 2, 2);
                                } else {
                                    GameCanvas.setUnitBonus(GameCanvas.levelIndex, 4);
                                    GameCanvas.playUnitAnim(GameCanvas.levelIndex, 20, 1);
                                }
                            } else if (!GameCanvas.animationDone) {
                                GameCanvas.animating = true;
                                GameCanvas.hoverIndex = -1;
                                actionPending = false;
                                GameCanvas.resultStep = 0;
                                GameCanvas.pausedMusic = false;
                                if (GameCanvas.isBonus2) {
                                    selectedIndex = 64;
                                } else {
                                    selectedIndex = 65;
                                }
                                if (GameCanvas.ammoCount > 0) {
                                    GameCanvas.pauseClock += GameCanvas.elapsedSince(GameCanvas.ammoCount);
                                    GameCanvas.ammoCount = 0;
                                }
                            }
                            break;
                        case 53:
                            if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                if (!GameCanvas.resultShown) {
                                    GameCanvas.needsRedraw = true;
                                    GameCanvas.animating = true;
                                    GameCanvas.waiting = true;
                                    // The turn ends only 1250 ms after lastHit and once no miss
                                    // effect or locked sequence is running.
                                    if (GameCanvas.elapsedSince(GameCanvas.lastHit) > 1250
                                            && !GameCanvas.isLocked && !GameCanvas.hasMissEffect) {
                                        GameCanvas.resultStart = (int) GameCanvas.clockMillis;
                                        GameCanvas.resultShown = true;
                                        GameCanvas.canContinue2 = false;
                                        GameCanvas.resultStep = 0;
                                        GameCanvas.endTurn();
                                    }
                                }
                            } else {
                                GameCanvas.waiting = true;
                                if (GameCanvas.elapsedSince(GameCanvas.lastHit) > 1250
                                        && !GameCanvas.hasMissEffect && !GameCanvas.isLocked) {
                                    GameCanvas.waiting = false;
                                    GameCanvas.endTurn();
                                }
                            }
                            // For automatic units waiting drops when the turn ends, which sends
                            // the turn to step 14 with the result flags cleared.
                            if (!GameCanvas.waiting) {
                                GameCanvas.canContinue2 = false;
                                GameCanvas.resultShown = false;
                                GameCanvas.transitioning = false;
                                GameCanvas.showResults = false;
                                selectedIndex = 14;
                            }
                            break;
                        case 54: {
                            // cameraCell names the unit that glides, which need not be levelIndex;
                            // callers set it before switching here.
                            Sprite2 sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.cameraCell].spriteIds[0]];
                            if (!actionPending) {
                                GameCanvas.needsRedraw = true;
                                GameCanvas.animating = true;
                                actionPending = true;
                                GameCanvas.pausedMusic = false;
                                GameCanvas.startX = GameCanvas.units[GameCanvas.cameraCell].pos[0];
                                GameCanvas.startY = GameCanvas.units[GameCanvas.cameraCell].pos[1];
                                GameCanvas.currX = GameCanvas.startX;
                                GameCanvas.currY = GameCanvas.startY;
                                int exit;
                                // Looks for an exit of kind 2 first, then kind 3. If neither
                                // exists, exit stays -1 and the exitTable read below throws
                                // ArrayIndexOutOfBoundsException, so a unit sent to this step must
                                // stand where one can be found.
                                if ((exit = Level.findExit(2, GameCanvas.startX >> 6, GameCanvas.startY >> 6)) == -1) {
                                    exit = Level.findExit(3, GameCanvas.startX >> 6, GameCanvas.startY >> 6);
                                }
                                // Each exitTable entry packs the exit tile's X in bits 8 to 15 and
                                // its Y in bits 0 to 7, so 0x0305 gives tile (3, 5). Precedence
                                // makes this (entry >> 8) & 255.
                                GameCanvas.targetTileX = Level.exitTable[exit] >> 8 & 255;
                                GameCanvas.targetTileY = Level.exitTable[exit] & 255;
                                // Board positions use 64 units per tile, and +32 puts the target
                                // at the tile centre: tile X 3 gives 3 * 64 + 32 = 224.
                                GameCanvas.targetX2 = ((Level.exitTable[exit] >> 8 & 255) << 6) + 32;
                                GameCanvas.targetY2 = ((Level.exitTable[exit] & 255) << 6) + 32;
                                GameCanvas.moveStarted = false;
                            } else if (!GameCanvas.moveStarted) {
                                GameCanvas.moveStartTime = (int) GameCanvas.clockMillis;
                                GameCanvas.moveStarted = true;
                            } else {
                                int elapsed;
                                // Linear glide over 2000 ms. Subtracting the truncated times in
                                // int arithmetic stays correct when the low 32 bits of the clock
                                // wrap.
                                if ((elapsed = (int) GameCanvas.clockMillis - GameCanvas.moveStartTime) <= 2000) {
                                    // Example: startX 96, targetX2 224 and 1000 ms elapsed give 96
                                    // + 128 * 1000 / 2000 = 160. Multiplying before dividing keeps
                                    // the sub-tile precision.
                                    GameCanvas.currX = GameCanvas.startX + (GameCanvas.targetX2 - GameCanvas.startX) * elapsed / 2000;
                                    GameCanvas.currY = GameCanvas.startY + (GameCanvas.targetY2 - GameCanvas.startY) * elapsed / 2000;
                                    // Picks the walking animation from the direction of travel;
                                    // diagonal moves reuse one of the four straight-line
                                    // animations. When start and target are equal, no branch
                                    // matches and the current animation stays.
                                    if (GameCanvas.startX == GameCanvas.targetX2 && GameCanvas.startY > GameCanvas.targetY2) {
                                        sprite.setAnimation(8);
                                    } else if (GameCanvas.startX == GameCanvas.targetX2 && GameCanvas.startY < GameCanvas.targetY2) {
                                        sprite.setAnimation(1);
                                    } else if (GameCanvas.startX > GameCanvas.targetX2 && GameCanvas.startY == GameCanvas.targetY2) {
                                        sprite.setAnimation(6);
                                    } else if (GameCanvas.startX < GameCanvas.targetX2 && GameCanvas.startY == GameCanvas.targetY2) {
                                        sprite.setAnimation(4);
                                    } else if (GameCanvas.startX > GameCanvas.targetX2 && GameCanvas.startY > GameCanvas.targetY2) {
                                        sprite.setAnimation(1);
                                    } else if (GameCanvas.startX > GameCanvas.targetX2 && GameCanvas.startY < GameCanvas.targetY2) {
                                        sprite.setAnimation(8);
                                    } else if (GameCanvas.startX < GameCanvas.targetX2 && GameCanvas.startY > GameCanvas.targetY2) {
                                        sprite.setAnimation(6);
                                    } else if (GameCanvas.startX < GameCanvas.targetX2 && GameCanvas.startY < GameCanvas.targetY2) {
                                        sprite.setAnimation(4);
                                    }
                                    GameCanvas.units[GameCanvas.cameraCell].moveTo(GameCanvas.currX, GameCanvas.currY);
                                } else {
                                    Level.placeUnit(GameCanvas.cameraCell, GameCanvas.targetTileX, GameCanvas.targetTileY, true, false);
                                    GameCanvas.resultShown = false;
                                    // Callers may preset nextAfterMove and screenAfterMove before
                                    // entering this step; -1 means no preset, and the glide then
                                    // continues with step 53. Both are reset to -1 so the next
                                    // glide starts without a leftover target.
                                    if (GameCanvas.nextAfterMove == -1) {
                                        GameCanvas.nextAfterMove = 53;
                                    }
                                    if (GameCanvas.screenAfterMove != -1) {
                                        GameCanvas.setScreen(GameCanvas.screenAfterMove);
                                    }
                                    actionPending = false;
                                    selectedIndex = GameCanvas.nextAfterMove;
                                    GameCanvas.nextAfterMove = -1;
                                    GameCanvas.screenAfterMove = -1;
                                    GameCanvas.units[GameCanvas.cameraCell].effectType = GameCanvas.units[GameCanvas.previousUnit].savedEffectType;
                                    GameCanvas.units[GameCanvas.cameraCell].savedEffectType = -1;
                                    sprite.setAnimation(0);
                                }
                            }
                            break;
                        }
                        case 55:
                            if (!actionPending) {
                                if (GameCanvas.moveType == 0) {
                                    GameCanvas.prepareChoice(GameCanvas.levelIndex);
                                } else {
                                    GameCanvas.prepareChoice(GameCanvas.levelIndex);
                                }
                                actionPending = true;
                                // The ids follow moveType: 0 gives (43, 2) and 1 gives (44, 1).
                                GameCanvas.setPending(43 + GameCanvas.moveType, 2 - GameCanvas.moveType);
                                GameCanvas.openDialog(43 + GameCanvas.moveType, -1, -1, -1, false, false);
                            } else if (!GameCanvas.isEnabled2) {
                                // Only automatic units on moveType 1 get the bonus.
                                if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1] && GameCanvas.moveType == 1) {
                                    GameCanvas.grantBonus(GameCanvas.levelIndex, true, -1);
                                }
                                GameCanvas.openUnit(GameCanvas.levelIndex, 0 + GameCanvas.moveType, false);
                                selectedIndex = 53;
                            }
                            break;
                        case 56:
                            // After this, the resume code after the switch replaces step 56 with
                            // savedState.
                            GameCanvas.menuVisible = false;
                            GameCanvas.resumePending = true;
                            GameCanvas.resumeStep = 2;
                            GameCanvas.canSave = true;
                            break;
                        case 57:
                            GameCanvas.statusDirty = false;
                            // Resumes 800 ms after lastTickTime and restarts the unit at step 1.
                            if (GameCanvas.elapsedSince(GameCanvas.lastTickTime) > 800) {
                                GameCanvas.resumePending = false;
                                GameCanvas.announceTurn(true, GameCanvas.levelIndex);
                                restartRound(true);
                                GameCanvas.charged = false;
                                actionPending = false;
                                selectedIndex = 1;
                            }
                            break;
                        case 58:
                            if (!actionPending) {
                                GameCanvas.dialogChoice = 0;
                                GameCanvas.needsRedraw = true;
                                GameCanvas.animating = true;
                                GameCanvas.gotoDone = false;
                                GameCanvas.lastTickTime = (int) GameCanvas.clockMillis;
                                GameCanvas.charged = false;
                                actionPending = true;
                                GameCanvas.beginHold(2500);
                                GameCanvas.ammoCount = (int) GameCanvas.clockMillis;
                            }
                            // gotoDone makes this block run once per visit; it restarts the hold
                            // and timer after the setup above.
                            if (!GameCanvas.gotoDone) {
                                GameCanvas.gotoDone = true;
                                GameCanvas.setPending(53, 0);
                                GameCanvas.beginHold(2500);
                                GameCanvas.lastTickTime = (int) GameCanvas.clockMillis;
                                GameCanvas.clearAnimFrames(GameCanvas.levelIndex);
                                GameCanvas.playUnitAnim(GameCanvas.levelIndex, 19, 1);
                            }
                            // After 3100 ms an automatic unit rolls for a counterattack, and a
                            // manual one gets the dialog.
                            if (GameCanvas.elapsedSince(GameCanvas.lastTickTime) > 3100) {
                                if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                    // mapCoords holds two bytes per entry, indexed by aiState[5],
                                    // so entry 3 uses bytes 6 and 7. The roll succeeds when it is
                                    // at most the interpolated chance.
                                    int chance = GameCanvas.interpolateByTime(
                                            GameCanvas.mapCoords[GameCanvas.aiState[5] * 2 + 0],
                                            GameCanvas.mapCoords[GameCanvas.aiState[5] * 2 + 1]);
                                    int roll;
                                    GameCanvas.isCounterAttack = (
                                            roll = GloftDEHO.random(0, 101)) <= chance;
                                    // resolveChance gets 3 on success and 0 otherwise. Success
                                    // also clears cursorMoved, so the automatic finish in step 6
                                    // can run again.
                                    GameCanvas.resolveChance(GameCanvas.isCounterAttack ? 3 : 0);
                                    if (GameCanvas.isCounterAttack) {
                                        GameCanvas.cursorMoved = false;
                                    }
                                } else {
                                    GameCanvas.openDialog(53, 53, 116, 51, true, true);
                                }
                            }
                            break;
                        case 59: {
                            Unit current = GameCanvas.units[GameCanvas.levelIndex];
                            if (!actionPending) {
                                if (!GameCanvas.liftDone) {
                                    // liftState 1 marks the lift as begun, so setPending and the
                                    // screen position update run only on the first frame.
                                    if (current.liftState <= 0) {
                                        GameCanvas.setPending(306, 24);
                                        current.liftState = 1;
                                        current.updateScreenPos();
                                    }
                                    byte spriteId = current.spriteIds[0];
                                    Sprite2 sprite;
                                    // offsetY is fixed point with 8 fraction bits, so >> 8 gives
                                    // whole units and += 2048 moves 8 whole units per frame. The
                                    // sprite moves until it is one unit height past bounds[3]:
                                    // bounds[1] 10 and bounds[3] 30 give a stop at 50.
                                    if ((sprite = GameCanvas.animations[spriteId]).offsetY >> 8 < current.bounds[3] + (current.bounds[3] - current.bounds[1])) {
                                        sprite.offsetY += 2048;
                                        // Leaves only the switch; the camera and drawing code
                                        // below still run this frame.
                                        break;
                                    }
                                    // + binds tighter than <<, so the whole stop position is
                                    // shifted into fixed point: 50 becomes 12800. This also clamps
                                    // any overshoot from the last 2048 step.
                                    sprite.offsetY = current.bounds[3] + (current.bounds[3] - current.bounds[1]) << 8;
                                    current.lifted = true;
                                    GameCanvas.beginHold(200);
                                    GameCanvas.isHeroTurn = true;
                                    GameCanvas.effectShown = false;
                                    current.trapped = true;
                                    current.effect = 8;
                                    current.effectType = 3;
                                    current.keepEffect = true;
                                    selectedIndex = 26;
                                    GameCanvas.setScreen(46);
                                    // liftDone keeps a later visit to this step from lifting
                                    // again. That visit only sets actionPending, and the visit
                                    // after it goes on to step 53.
                                    GameCanvas.liftDone = true;
                                } else {
                                    actionPending = true;
                                }
                                break;
                            }
                            GameCanvas.isHeroTurn = false;
                            actionPending = false;
                            selectedIndex = 53;
                            break;
                        }
                        case 60: {
                            int[] coords = new int[2];
                            Level.tilePosition(Level.findTile(30, -1), coords);
                            GameCanvas.targetX2 = coords[0];
                            GameCanvas.targetY2 = coords[1];
                            selectedIndex2 = 61;
                            break;
                        }
                        case 61:
                            selectedIndex2 = 10;
                            break;
                        case 62: {
                            Sprite2 sprite;
                            if ((sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.animUnit].spriteIds[0]]).isFinished()) {
                                GameCanvas.recoverFlags[GameCanvas.levelIndex - 1] = false;
                                selectedIndex2 = 10;
                                sprite.setAnimation(0);
                            }
                            break;
                        }
                        case 63:
                            if (!actionPending) {
                                setPending(0, 0);
                                actionPending = true;
                                selectedIndex2 = -1;
                                GameCanvas.units[GameCanvas.levelIndex].updateScreenPos();
                                GameCanvas.playUnitAnim(GameCanvas.levelIndex, 17, 1);
                                startEvent();
                                GameCanvas.ammoCount = (int) GameCanvas.clockMillis;
                            }
                            // The dialog opens once animationDone is false. Manual units pick by
                            // dialogChoice, where -1 selects openDialog(0, ...).
                            if (!GameCanvas.animationDone && actionPending) {
                                if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                    GameCanvas.introSound = GameCanvas.pendingSfx;
                                    if (GameCanvas.dialogChoice == -1) {
                                        GameCanvas.openDialog(0, -1, -1, 29, false, true);
                                    } else {
                                        GameCanvas.openDialog(53, 53, 116, 51, true, true);
                                    }
                                } else {
                                    GameCanvas.introSound = 57;
                                    GameCanvas.openDialog(0, -1, -1, 57, false, true);
                                }
                            }
                            break;
                        case 64:
                        case 65:
                            if (!actionPending) {
                                GameCanvas.bonusTime = (int) GameCanvas.clockMillis;
                                actionPending = true;
                                GameCanvas.charged = false;
                            }
                            actionPending = false;
                            // isBonus2 picks the path: logged and on to step 7 as defender, or a
                            // glide of the current unit through step 54.
                            if (GameCanvas.isBonus2) {
                                GameCanvas.logEvent(2, 0, 1);
                                GameCanvas.isDefending = true;
                                selectedIndex2 = 7;
                            } else {
                                actionPending = false;
                                GameCanvas.cameraCell = GameCanvas.levelIndex;
                                selectedIndex = 54;
                            }
                            break;
                        case 78:
                            if (!actionPending) {
                                GameCanvas.waitStart = (int) GameCanvas.clockMillis;
                                actionPending = true;
                                if (GameCanvas.eventItem != -1) {
                                    GameCanvas.units[GameCanvas.levelIndex].updateScreenPos();
                                    GameCanvas.playUnitAnim(GameCanvas.levelIndex, 17, 1);
                                }
                            } else {
                                // With no event item, waits 300 ms and goes to step 53; with one,
                                // waits for the animation and goes to step 79.
                                if (GameCanvas.eventItem == -1 && GameCanvas.elapsedSince(GameCanvas.waitStart) > 300) {
                                    GameCanvas.resultShown = false;
                                    selectedIndex = 53;
                                }
                                if (GameCanvas.eventItem != -1 && !GameCanvas.animationDone) {
                                    actionPending = false;
                                    selectedIndex = 79;
                                }
                            }
                            break;
                        case 79:
                            if (!actionPending) {
                                GameCanvas.drawCounter(GameCanvas.levelIndex);
                                GameCanvas.units[GameCanvas.levelIndex].updateScreenPos();
                                GameCanvas.playUnitAnim(GameCanvas.levelIndex, 17, 1);
                                actionPending = true;
                            } else if (!GameCanvas.animationDone) {
                                GameCanvas.resultShown = false;
                                selectedIndex = 53;
                            }
                            break;
                        case 151:
                            actionPending = false;
                            selectedIndex2 = -1;
                            GameCanvas.cameraCell = GameCanvas.levelIndex;
                            selectedIndex = 54;
                            GameCanvas.canRetreat = true;
                            // Glides the unit through step 54, which then continues at step 152
                            // instead of its default 53.
                            GameCanvas.nextAfterMove = 152;
                            break;
                        case 152:
                            if (!actionPending) {
                                GameCanvas.playUnitAnim(GameCanvas.levelIndex, 20, 1);
                                actionPending = true;
                                GameCanvas.lastEnter = (int) GameCanvas.clockMillis;
                                GameCanvas.canRetreat = false;
                                GameCanvas.isLevelEnd2 = true;
                            } else if (!GameCanvas.animationDone) {
                                GameCanvas.isLevelEnd2 = false;
                                GameCanvas.resultShown = false;
                                selectedIndex = 53;
                            }
                            break;
                        case 155:
                            // Waits until drawTimedEntry after the switch reports the choice made,
                            // then applies aiChoice and routes as step 2 does.
                            if (!GameCanvas.choiceMade) {
                                break;
                            }
                            tryAction(GameCanvas.levelIndex, GameCanvas.aiChoice, -1, true);
                            GameCanvas.moveDelta = 0;
                            GameCanvas.hasUnitMove = false;
                            actionPending = false;
                            GameCanvas.advanceTicks();
                            GameCanvas.choosing = false;
                            GameCanvas.statusDirty = true;
                            GameCanvas.showEnergy = true;
                            GameCanvas.animating = true;
                            if (!GameCanvas.canMove2 && !GameCanvas.canWait && !GameCanvas.canAttack2 && !GameCanvas.canSpecial) {
                                selectedIndex2 = 5;
                            } else {
                                selectedIndex2 = 4;
                            }
                            break;
                        default:
                            break;
                    }
                    // The camera follows the current unit once the menu and choice are closed, or
                    // always while cgStep is below 2. It never does so while isBlocked2 is set or
                    // a lift is in progress.
                    if ((!GameCanvas.menuVisible && !GameCanvas.choosing || GameCanvas.cgStep < 2) && !GameCanvas.isBlocked2
                            && GameCanvas.units[GameCanvas.levelIndex].liftState <= 0) {
                        GameCanvas.updateCamera(1, GameCanvas.levelIndex);
                    }
                    if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                        GameCanvas.autoDelay = false;
                    }
                    // The hint shows for manual units with input unblocked, in step 6 or in the
                    // first 500 ms of step 8.
                    if (!GameCanvas.blockInput && !GameCanvas.levelSolved[GameCanvas.levelIndex - 1]
                            && (selectedIndex == 6
                            || selectedIndex == 8 && (int) (GameCanvas.clockMillis - GameCanvas.victoryStart) <= 500)) {
                        GameCanvas.showHint = true;
                    } else {
                        GameCanvas.showHint = false;
                    }
                    if ((GameCanvas.slots[0] != 0)
                            && !GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                        GameCanvas.isAiming2 = true;
                    } else {
                        GameCanvas.isAiming2 = false;
                    }
                    // Set true every frame, so the status block below depends only on menuVisible,
                    // hudHidden and dirty.
                    GameCanvas.canContinue = true;
                    if (GameCanvas.drawEnabled) {
                        Level.draw(graphics);
                        if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                            if (GameCanvas.showHint) {
                                drawHint();
                            } else if (GameCanvas.isTutorial) {
                                if (GameCanvas.isDefending) {
                                    GameCanvas.drawIcon(233, 0);
                                }
                                GameCanvas.drawMarker();
                            }
                        }
                        // Board-limited drawing uses the clip (0, 17, 128, 82). Each such block
                        // restores the full 128 x 116 clip so later HUD drawing is not cut.
                        if (GameCanvas.collected) {
                            graphics.setClip(0, 17, 128, 82);
                            // Entries 2, 1 and 0 are added every frame until boardReady is set.
                            if (!boardReady) {
                                addEntry(2);
                                addEntry(1);
                                addEntry(0);
                            }
                            updateEffects();
                            updateEntries();
                            if (GameCanvas.actionCount2 / 2 >= 2 && GameCanvas.levelIndex == GameCanvas.activeUnit) {
                                boardReady = true;
                                GameCanvas.exitLocked = false;
                            }
                        }
                        if (GameCanvas.bonusActive) {
                            spawnEntry();
                            drawEntries(true, 116, true);
                        }
                        graphics.setClip(0, 0, 128, 116);
                        if (GameCanvas.resultShown) {
                            GameCanvas.drawResultScreen();
                        }
                        if (GameCanvas.goalReached) {
                            graphics.setClip(0, 17, 128, 82);
                            drawBackdrop(backdropId, 0, 0, true);
                            graphics.setClip(0, 0, 128, 116);
                        }
                        // needsRedraw and animating are one-shot requests, cleared as they are
                        // served, so the intro and top bar are redrawn only on frames that ask.
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.needsRedraw = false;
                            GameCanvas.drawIntro(!GameCanvas.hudHidden);
                        }
                        if (GameCanvas.animating) {
                            GameCanvas.animating = false;
                            GameCanvas.drawTopBarAlt(!GameCanvas.hudHidden, GameCanvas.showEnergy);
                        }
                        // Fills two 15-unit bands across the board, at y 17 and y 84.
                        if (GameCanvas.isBackdrop) {
                            GameCanvas.fillRectColor(0, 17, 128, 15, 0);
                            GameCanvas.fillRectColor(0, 84, 128, 15, 0);
                            if (!GameCanvas.isPending) {
                                drawListMenu();
                            }
                        }
                        // A jump queued in queuedState and queuedScreen is applied only when
                        // isBlocked4 is set. isEnabled2 is cleared either way, which lets step 55
                        // continue.
                        if (GameCanvas.isEnabled2) {
                            if (GameCanvas.isBlocked4) {
                                actionPending = false;
                                selectedIndex2 = selectedIndex = GameCanvas.queuedState;
                                GameCanvas.setScreen(GameCanvas.queuedScreen);
                                GameCanvas.isEnabled2 = false;
                            } else {
                                GameCanvas.isEnabled2 = false;
                            }
                        }
                        if (GameCanvas.menuVisible) {
                            // The first frame of a menu centres on the unit. drawUnitPanel runs on
                            // later frames unless an event or autoDelay holds it back.
                            if (!GameCanvas.introShown) {
                                GameCanvas.centerOn(GameCanvas.levelIndex, true);
                                if (GameCanvas.units[GameCanvas.levelIndex].trapped) {
                                    GameCanvas.setUnitAnim(GameCanvas.levelIndex, 20);
                                } else {
                                    placeCamera(4, false);
                                    GameCanvas.refreshView();
                                }
                                GameCanvas.introShown = true;
                            } else if (!GameCanvas.hasEvent && !GameCanvas.autoDelay) {
                                GameCanvas.drawUnitPanel(GameCanvas.levelIndex, !GameCanvas.levelSolved[GameCanvas.levelIndex - 1]);
                            }
                        } else if (GameCanvas.canContinue && !GameCanvas.hudHidden && !GameCanvas.dirty) {
                            if (GameCanvas.statusDirty) {
                                GameCanvas.statusDirty = false;
                                GameCanvas.drawStatus(GameCanvas.levelIndex, true);
                            }
                            if ((!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]
                                    && !GameCanvas.menuVisible && GameCanvas.canMove
                                    && !GameCanvas.effectsMuted && selectedIndex == 6)
                                    || GameCanvas.gameOver) {
                                GameCanvas.updateTargeting();
                            }
                            if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                if (GameCanvas.isTutorial && Level.bonusMode) {
                                    // measure sets Sprite.textWidth, which the box below reads, so
                                    // it must come first. The box is centred at x 64: textWidth 40
                                    // gives a box from x 41 that is 46 wide.
                                    GameCanvas.fonts[0].measure(GloftDEHO.text(320));
                                    GameCanvas.fillRectColor(64 - (Sprite.textWidth + 6) / 2, 50, Sprite.textWidth + 6, 9, 1089535);
                                    GameCanvas.fonts[0].drawString(graphics, GloftDEHO.text(320), 64, 57, 3, 1, true);
                                }
                            }
                            if (GameCanvas.routesVisible) {
                                GameCanvas.drawRoutes(GameCanvas.levelIndex, 0, 0, GameCanvas.levelSolved[GameCanvas.levelIndex - 1], true,
                                        GameCanvas.levelSolved[GameCanvas.levelIndex - 1]);
                                if (GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                    GameCanvas.drawSprite(GameCanvas.graphics, 39, 19, 128, 116, GameCanvas.frames, true);
                                }
                            }
                            if (GameCanvas.softKeyVisible || GameCanvas.selectingPath) {
                                if (GameCanvas.keyStates[14] >= 0) {
                                    GameCanvas.drawSoftKey(false, 311);
                                }
                            }
                            if (GameCanvas.badgeVisible) {
                                drawLevelBadge(attackPower);
                            }
                        }
                        if (GameCanvas.pausedMusic) {
                            graphics.setClip(0, 17, 128, 82);
                            if (!GameCanvas.isBonus2) {
                                // Each label is drawn one unit right and down with style 0, then
                                // in place with style 1, so the second pass lies on top.
                                GameCanvas.fonts[0].drawString(graphics, GloftDEHO.text(140),
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[0] + 1,
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[1] - 49,
                                        3, 0, true);
                                GameCanvas.fonts[0].drawString(graphics, GloftDEHO.text(140),
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[0],
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[1] - 50,
                                        3, 1, true);
                            } else {
                                GameCanvas.fonts[0].drawString(graphics, GloftDEHO.text(141),
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[0] + 1,
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[1] - 49,
                                        3, 0, true);
                                GameCanvas.fonts[0].drawString(graphics, GloftDEHO.text(141),
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[0],
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[1] - 50,
                                        3, 1, true);
                            }
                            graphics.setClip(0, 0, 128, 116);
                        }
                        if (!GameCanvas.effectsMuted) {
                            if (GameCanvas.hasMissEffect || GameCanvas.isLocked) {
                                if (!GameCanvas.doneAction) {
                                    // Short-circuit order matters: the miss steps are tried before
                                    // the intro and outro steps, and only the automatic or the
                                    // manual variant of each kind is called. When a step reports
                                    // true, the closing animation is started once, guarded by
                                    // doneAction.
                                    if (GameCanvas.hasMissEffect && !GameCanvas.levelSolved[GameCanvas.levelIndex - 1] && GameCanvas.playMissStep(GameCanvas.levelIndex)
                                            || GameCanvas.hasMissEffect && GameCanvas.levelSolved[GameCanvas.levelIndex - 1] && GameCanvas.playAiMissStep(GameCanvas.levelIndex)
                                            || GameCanvas.isLocked && !GameCanvas.levelSolved[GameCanvas.levelIndex - 1] && GameCanvas.playIntroStep(GameCanvas.levelIndex, GameCanvas.moveChoice)
                                            || GameCanvas.isLocked && GameCanvas.levelSolved[GameCanvas.levelIndex - 1] && GameCanvas.playOutroStep(GameCanvas.levelIndex, GameCanvas.moveChoice)) {
                                        if (!GameCanvas.hasUnitMove && !GameCanvas.gainOverride) {
                                            GameCanvas.playUnitAnim(GameCanvas.levelIndex, 2, 2);
                                        } else if (GameCanvas.gainOverride) {
                                            GameCanvas.playUnitAnim(GameCanvas.levelIndex, 20, 1);
                                        }
                                        GameCanvas.gainOverride = false;
                                        GameCanvas.doneAction = true;
                                    }
                                }
                                // The effect flags are cleared only after that, once animationDone
                                // is false.
                                if (GameCanvas.doneAction && !GameCanvas.animationDone) {
                                    GameCanvas.hasMissEffect = false;
                                    GameCanvas.isLocked = false;
                                    GameCanvas.doneAction = false;
                                }
                            }
                        }
                        if (GameCanvas.isAiming2 && !GameCanvas.dirty) {
                            GameCanvas.runSelectStep();
                        }
                        if (GameCanvas.choosing) {
                            GameCanvas.units[GameCanvas.levelIndex].updateScreenPos();
                            if (GameCanvas.confirmPending) {
                                // confirmPending stays true until isConfirmPressed returns true at
                                // the unit's screen position.
                                GameCanvas.confirmPending = !GameCanvas.isConfirmPressed(
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[0],
                                        GameCanvas.units[GameCanvas.levelIndex].screenPos[1],
                                        GameCanvas.confirmStyle);
                            } else if (!GameCanvas.choiceMade) {
                                GameCanvas.units[GameCanvas.levelIndex].updateScreenPos();
                                if (!GameCanvas.levelSolved[GameCanvas.levelIndex - 1]) {
                                    GameCanvas.drawChoice(64, 114, GameCanvas.levelIndex, GameCanvas.choiceStyle);
                                } else {
                                    GameCanvas.choiceMade = drawTimedEntry(GameCanvas.levelIndex,
                                            GameCanvas.units[GameCanvas.levelIndex].screenPos[0],
                                            GameCanvas.units[GameCanvas.levelIndex].screenPos[1], GameCanvas.aiChoice);
                                }
                            }
                        }
                        if (GameCanvas.active && GameCanvas.comboCount2 != 0) {
                            graphics.setColor(16711680);
                            // One 5 x 5 square per combo point, 10 apart from x 10: 3 points fill
                            // x 10, 20 and 30.
                            for (int i = 0; i < GameCanvas.comboCount2; ++i) {
                                graphics.fillRect(10 + i * 10, 20, 5, 5);
                            }
                        }
                        if (GameCanvas.isPending && !GameCanvas.canRetreat) {
                            GameCanvas.drawPendingPanel();
                        }
                        if (GameCanvas.canRetreat && !GameCanvas.isAiming) {
                            GameCanvas.drawStage();
                        }
                        if (GameCanvas.isLevelEnd2) {
                            drawResultBanner(true, 6);
                        }
                        if (GameCanvas.scrollDirty) {
                            GameCanvas.drawScroll();
                        }
                        if (GameCanvas.dirty) {
                            // Phase 1 starts a slide in once, then on completion switches to
                            // screen 36 and starts a slide out. Phase 2 only waits for the slide
                            // out. While dirty is set, the choice and input checks in the steps
                            // above stay idle.
                            if (GameCanvas.dialogPhase == 1) {
                                if (!GameCanvas.dialogHandled) {
                                    GameCanvas.startSlide(true, 8);
                                    selectedIndex2 = -1;
                                    GameCanvas.dialogHandled = true;
                                } else if (GameCanvas.slideIn()) {
                                    GameCanvas.dialogDone = false;
                                    GameCanvas.setScreen(36);
                                    GameCanvas.startSlide(false, 8);
                                    GameCanvas.dirty = false;
                                }
                            } else if (GameCanvas.dialogPhase == 2) {
                                if (GameCanvas.slideOut()) {
                                    GameCanvas.dirty = false;
                                }
                            }
                        } else if (GameCanvas.resumePending) {
                            // Step 56 holds the place while resuming: the saved step replaces it
                            // and its timer restarts.
                            if (selectedIndex == 56) {
                                selectedIndex = GameCanvas.savedState;
                                GameCanvas.lastTickTime = (int) GameCanvas.clockMillis;
                                actionPending = false;
                            } else {
                                GameCanvas.resumePending = false;
                            }
                        }
                        ++GameCanvas.frame;
                        // A step queued in selectedIndex2 takes over only here, after the whole
                        // frame has been drawn with the old step. frame then restarts at 0, so it
                        // counts frames spent in the new step. Writing selectedIndex directly
                        // inside a case also takes effect next frame, but it leaves frame running
                        // and is already seen by the checks after the switch, such as the hint
                        // test on step 6.
                        if (selectedIndex2 >= 0) {
                            selectedIndex = selectedIndex2;
                            selectedIndex2 = -1;
                            GameCanvas.frame = 0;
                        }
                        // cgStep counts frames until the check at the top sees 2 and sets
                        // exitRequested. Counting from 0, the camera is placed once, on the third
                        // frame.
                        if (!GameCanvas.exitRequested) {
                            ++GameCanvas.cgStep;
                        }
                        if (!GameCanvas.bossDead) {
                            GameCanvas.bossDead = true;
                            // reset the animation of every unit that is not flagged
                            for (int i = 0; i < GameCanvas.unitCount; ++i) {
                                if (!isNotInList(GameCanvas.blockedA, i)) {
                                    Sprite2 sprite;
                                    (sprite = GameCanvas.animations[GameCanvas.units[i + 1].spriteIds[0]]).setAnimation(0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
