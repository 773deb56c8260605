import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A single canvas that draws and steps the whole game. All game state lives in static fields, so
 * every instance shares it and it persists across frames. screenState selects the branch that
 * runLoadState, runMenuState and runGameState run on each call; runMenuState then switches on
 * subState. Several states advance a step at a time through loadStep or subState.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static int		screenState;
	static int		loadStep;
	// menu / ui render state
	static boolean		forceRedraw;
	static boolean		screenReshown;
	/**
	 * Indexed by turnUnit; turn units occupy indexes 1 to unitCount.
	 */
	static Unit[]		units;
	static Sprite2[]	animations;
	static boolean		helpNeedsRedraw;
	/**
	 * Current step of the turn state machine in runBoardState(); its values are the case labels of the
	 * inner switch there.
	 */
	static int		subState;
	/**
	 * Step to switch to at the end of the current frame; -1 means no change is queued.
	 */
	static int		queuedSubState;
	/**
	 * cameraTargetX and cameraTargetY hold the camera target that followCamera eases toward. Every
	 * direct camera jump copies the camera into them, so a later locked follow has nothing left to
	 * ease.
	 */
	static int		cameraTargetX = -1;
	static int		cameraTargetY = -1;
	static int		loadedLevel = 0;
	/**
	 * Frames spent in the current step; reset when a queued step takes over.
	 */
	static int		stepFrames;
	static boolean		cheatUnlocked;
	static int		targetTileX;
	static int		targetTileY;
	static Sprite[]		unitSheets;
	static Sprite[]		buttons;
	static Sprite[]		portraitSheets;
	static Sprite[]		hudSheets;
	static Sprite[]		menuSheets;
	static Sprite2[]	frames;
	static Sprite[]		fonts;
	static Image[]		images;
	static Image[]		floorImages;
	static boolean		forkPending;
	static boolean		moveCountSet;
	static int		forkBranch;
	/**
	 * Counts two per step: the unit's stepCount is set to moveCellsLeft / 2.
	 */
	static int		moveCellsLeft;
	static boolean		dialogOpen;
	static boolean		cameraLocked;
	static boolean		cellArrived;
	static boolean		gameOver;
	static boolean		hintShown;
	static int		hitCount;
	/**
	 * Turn unit counted from 1. units is indexed with it directly, while per-unit arrays such as
	 * computerControlled and flagsA use turnUnit - 1.
	 */
	static int		turnUnit;
	static int		opponentUnit;
	/**
	 * Number of turn units; turnUnit runs from 1 to this.
	 */
	static int		unitCount;
	static int		extraSlotCount;
	static int		bonusCount;
	static boolean		dieThrown;
	static boolean		startCameraPlaced;
	static int		placedCameraX;
	static int		placedCameraY;
	static int		spawnTileX;
	static int		spawnTileY;
	static int		returnState;
	/**
	 * First-frame latch for the current step, as described at the switch in runBoardState().
	 */
	static boolean		stepSetUp;
	static boolean		moveStarted;
	static boolean		invulnerable;
	static boolean		firstFrameDone;
	/**
	 * Frames counted from the start of the board until startCameraPlaced is set.
	 */
	static int		boardStartFrames;
	static short[]		specialTiles;
	static boolean		cellShared;
	static int		turnStartTime;
	static int		bonusTime;
	static boolean		boardDrawEnabled;
	static boolean		minigameStarted;
	static int		unlockScreen;
	static int		unlockTitleText;
	static int		unlockDescText;
	static int		labelHeight;
	static int		textBoxHeight;
	static int		lineCount;
	static boolean		panelMeasured = false;
	static boolean		panelHidden;
	static boolean		showThrownDie;
	static boolean		isDragging;
	static boolean		canContinue;
	static boolean		blockInput;
	static boolean		stateEntered;
	static boolean		isDefending;
	static boolean		autoMode;
	static boolean		isRetreating;
	static int		pathLength;
	static boolean		isPending;
	static boolean		dragFlag;
	static int		timeoutMs;
	static int		walkingUnit;
	static boolean		activated;
	/**
	 * Per unit, indexed from 0 (turnUnit - 1).
	 */
	static boolean[]	flagsA;
	static boolean[]	flagsB;
	static boolean		allClear;
	static int		pulse;
	static boolean		pulsing = false;
	static boolean		goalStopActive;
	static boolean		isAiming;
	/** Start time of the current phase: stage phases, action effects, turn steps, entry blink. */
	static int		phaseStartTime;
	static int		lastTickTime;
	static boolean		isConfirmed;
	static boolean		transitioning = false;
	static int		slideX = 0;
	static int		slideStart = 0;
	static int		savedState = 0;
	static int		nextState = 0;
	static boolean		hasPendingAction = false;
	static int		waveStep = 0;
	static boolean		coinEffectStarted = false;
	/** Active blink toggle for visual feedback. */
	static boolean		blinkState = false;
	static int		blinkStart = 0;
	static boolean		actionAnimPlaying;
	static int		animBeforeAction;
	static int		actionAnimId;
	static int		actionAnimRepeats;
	static int		actionAnimRepeatsDone;
	static int		actionAnimUnit;
	static int		glideTargetX;
	static int		glideTargetY;
	static int		turnColorScheme = 0;
	static int		prevTurnColorScheme = 0;
	static int		speedFactor = 1;
	static int		turnEndWaitStart = 0;
	static byte[]		byteDataA;
	static boolean		moveHalted;
	static int		splashStart;
	static boolean		dieStepsApplied;
	static boolean		soundOn;
	static boolean		unitsNeedReset = false;
	static boolean		bonusActive;
	static boolean		challengePassed;
	static boolean		showOutcomeLabel;
	static boolean		gainPending;
	static boolean		isDialogOpen;
	static boolean		skipDraw;
	/** Timestamp at which the option menu got blocked. */
	static int		blockedAt;
	static int		moveStartTime;
	static int		startX;
	static int		startY;
	static int		currX;
	static int		currY;
	/** Whether the option menu is currently blocked. */
	static boolean		blocked;
	static boolean		skipRedraw;
	static boolean		timeoutEnabled;
	static int[]		balanceGameState = new int[13];
	static long		lastEventTime;
	static Sprite2		currentAnim;
	static int		eventScreenState;
	static int[]		reelGameState = new int[11];
	static Image[]		faceImages;
	static int		delayTimer = -1;
	static boolean		liftDone;
	static boolean		liftTrapActive;
	static int		targetX;
	static int		targetY;
	static int		bonusPhase;
	static int		bonusTimer;
	static boolean		bonusStarted;
	static int		playSeconds = 120;
	static int		clearCount = 0;
	static int		clearTotal;
	static int		bonusShown = 0;
	static int		bonusValue = 0;
	static byte[]		levelTimeLimits;
	static byte[]		levelItemTotals;
	static int		totalPoints = 0;
	static int		pendingScore = 0;
	static int		savedScore = 0;
	static int		bestRank = 0;
	/**
	 * The thresholds rise in order. Keep them ascending when adding a rank.
	 */
	static int[]		rankThresholds = { 1500, 4500, 9300, 16300 };
	/**
	 * -1 means no preset; step 54 then continues with step 53.
	 */
	static int		glideNextStep;
	/**
	 * -1 means step 54 leaves the screen unchanged.
	 */
	static int		glideNextScreen;
	static int		cooldownStart;
	static boolean		oneShotDone;
	static int		secretKeyStep;
	// The row of the options and help screens.
	static int		optionRow;
	/**
	 * The first byte of each row equals the number of subrows that follow it; the remaining bytes
	 * are per-subrow icon ids read by updateHelpPages. For example, {4, 16, 15, 13, 16} holds four
	 * entries. Keep that count in step when editing a row.
	 */
	static byte[][]		menuLayout = { { 1, 0 }, { 3, 18, 17, 99 }, { 3, 13, 15, 13 }, { 4, 16, 15, 13, 16 }, { 3, 98, 97, 13 },
			{ 4, 0, 0, 0, 0 } };
	/**
	 * Kept between 0 and 6.
	 */
	static int		forcedFace;
	static int		levelCursor;
	static int		stageTextId;
	static boolean		skipLandingEffect;
	static int		autoWaitFrames;
	static boolean		launchLoading;
	static boolean		mapFromRouteStep;
	static boolean		repeatedWin;
	static boolean[]	progressFlags = new boolean[8];
	static int		glideUnitIndex;
	static boolean		autoAdvance;
	static int[]		levelEndTally = { 0, 0, 0, 0, 0, 0, 0, 0 };
	static boolean		slotsFull;
	/**
	 * Turn changes counted since the level began; stops at 2.
	 */
	static int		turnChangeCount;
	static byte[]		humanCharByLevel = { 4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2 };
	static boolean		pauseKeyEnabled = true;
	static int		nextCutsceneIndex;
	static boolean		boardChanged;
	static boolean		tallyStatsDone;
	static int		endCode;
	static boolean		unitAnimsReset;
	static int		bossIndex;
	static boolean		blinking;
	/** Cost of each entry of the option menu. */
	static int[]		costTable = { 10, 15, 20, 25, 30, 0 };
	static boolean		throwKeyPressed;
	static boolean		cacheReady;
	static boolean		hasWon;
	static boolean		firstBoot;
	static boolean		clipSet;
	static boolean		playTimerStarted;
	static byte		summaryPage;
	static int		playStart;
	static boolean		cycleDirections;
	static boolean		canProceed;
	static boolean		roundOver;
	static int		pauseClock;
	/**
	 * Start time of an open pause interval, 0 when none is open; added to pauseClock when closed.
	 */
	static int		pauseStart;
	static int		cursorDir;
	static boolean		isGcPending;
	static int		singleFrameToPrepare = -1;
	static boolean		loadingMenu = false;
	static byte[]		specialChars = { 46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
			-51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
			42, 60, 61, 62, -33, -47 };
	static int		dataPos;
	static byte[]		tableData;
	static int		dirMask;
	static int		lastIndex;
	static boolean		canMove;
	static boolean		shakeActive;
	static int		shakeStart;
	static int		shakeDuration;
	static boolean		labelPlaced;
	static boolean		chanceEventBegun;
	static byte[]		boardUnitList;
	static byte[]		labelSheetList;
	static byte[]		blockedB;
	static byte[]		dataD;
	static byte[]		turnUnitList;
	static int		humanUnit;
	static int		enemyIndex;
	static int		bgScrollX;
	static boolean		loadDialogHandled;
	static boolean		effectsMuted;
	static int		bgScrollY;
	static int		waveTopOffset;
	static int		goldReward;
	static int		stealAmount;
	static int		moveType;
	static int		goldTaken;
	static boolean		isCharging;
	static boolean		clearPending;
	static int		burstX;
	static int		burstY;
	static boolean		topBarRightDirty;
	static int		slotIndex;
	static int		frameTicks;
	static int		iconOffset;
	static boolean		topBarLeftDirty;
	static boolean		ladderUsed;
	static boolean		introDone;
	static int		borderColor;
	static boolean		hudHidden;
	static int		topBarTextOffset;
	static int		slideTextId;
	static int		barMessageIcon;
	static int		itemCount;
	static int		itemListOpenAnim;
	static int		itemListLayoutAnim;
	static int		cursorSlot;
	static int		moveDelta;
	static int		errorCode;
	static boolean		choiceMade;
	static boolean		confirmPending;
	static boolean		choosing;
	static int		slotSpriteFrame;
	static int		cursorHopPhase;
	static int		stepStartTime;
	static int		boxItemIndex;
	static byte[]		extraCounts;
	static int		unitEffectStart;
	static int		aiRivalIndex;
	static int		choiceMode;
	static int		aiSelfIndex;
	static int[]		tweenSize;
	static boolean		coinEffectActive;
	static boolean		doneAction;
	static boolean		itemEffectActive;
	static boolean		menuVisible;
	static boolean		animating2;
	static boolean		turnAnnounced;
	static int		resultStart;
	static int		turnWaitStart;
	static boolean		showResults;
	static boolean		waiting;
	static boolean		hasEvent;
	static boolean		itemSlotsDirty;
	static boolean		boardPortraitShown;
	static boolean		battlePortraitShown;
	static boolean		topBarShowsGold;
	static int[]		colorBuffer;
	static boolean		promptBlinkOn;
	static boolean		eventVisible;
	static boolean		letterboxShown;
	static boolean		drawDirty;
	static int		stageMessageId;
	static boolean		manualStage;
	static boolean		isLocked2;
	static int		centerX;
	static int		introStart;
	static int		centerY;
	static int		animPhase;
	static int		lastTime;
	static int		animProgress;
	static boolean		scrollDirty;
	static int		panelWidth;
	static int		currentSlotValue;
	static int		slotPanelShiftY;
	/**
	 * For manual units, a nonzero slotPanelValues[0] sets isDragging on every frame.
	 */
	static int[]		slotPanelValues;
	static int		barAnimStart;
	static int		stageBarHeight;
	static int		stageBarColor;
	static int		stageBarStripeColor;
	/** Whether the list panel height has been measured. */
	static boolean		listPanelMeasured;
	static boolean		failedGoalRetreat;
	static int		stagePhase;
	static int		resumeStep;
	static boolean		isBlocked;
	static int		overheadIconFrame;
	static int		panelHeight;
	static int		headerHeight;
	static boolean		answerCorrect;
	static int		menuIndex;
	static int		wobbleRowSpan;
	static boolean		selectionChanged;
	static boolean		hasStood;
	static int		wobbleTopRow;
	static int		focusUnitIndex;
	static boolean		eventShown;
	static int		popupY;
	static int		popupWidth;
	static int		layerIndex;
	static boolean		focusChanged;
	static boolean		fastForward;
	static int		pendingAction;
	static int		nextStage;
	static boolean		pageShown;
	static int		stagePlayerX;
	static int		animPhaseStart;
	static int		messageId;
	static int		stagePlayerY;
	static boolean		actionApplied;
	static int		choiceIndex;
	static int		questionTextId;
	static int		savedSetting;
	static int		fadeSpeed;
	static boolean		dialogDone;
	static boolean		slideActive;
	static boolean		slideStarted;
	static int		mapReturnStep;
	static int		slidePhase;
	static int		wobbleAngle;
	static int		wobbleAmplitude;
	static int		slotFigureX;
	static int		slotFigureY;
	static int		figureGoalX;
	static int		figureGoalY;
	static int		actionStartTime;
	static int		titledTextHeight;
	static int		titledPanelWidth;
	static int		titledPanelHeight;
	static int		titledTabOffset;
	static byte		cursorPos;
	static byte		lastSelection;
	static int		pauseMenuOpenTime;
	static boolean		needsRefresh;
	static boolean		versionWipeActive;
	static int		keyRepeatDelay;
	static byte[]		profileBytes;
	static byte[]		unlockedCharacters;
	static int		musicVolume2;
	static int[]		pauseResumeState;
	/**
	 * Runs 0 to 10 across the loading bar; values above 10 keep the bar full.
	 */
	static int		loadBarTenths;
	static int		loadingTextId;
	static boolean		menuBackdropDrawn;
	/** Set by queueStateJump; the turn loop applies or drops the queued jump once and clears it. */
	static boolean		jumpQueued;
	static byte[]		heroState;
	static int		queuedJumpStep;
	static int		queuedScreen;
	static boolean		queuedJumpEnabled;
	static int		totalHeight;
	/** Offset into the text/resource tables for the current dialog. */
	static int		listStart;
	/** Number of entries in the current dialog. */
	static int		listCount;
	/** Current highlighted dialog entry index. */
	static int		currentIndex;
	static int		correctAnswerIndex;
	/** First visible entry when the list is scrolled. */
	static int		listScroll;
	static int		progressStep;
	static int		eventItem;
	static boolean		quizCoversBoard;
	static boolean		stageBarsShrinking;
	static boolean		softKeyVisible;
	static boolean		badgeVisible;
	static boolean		isSuspended;
	/** True once an entry has been chosen and its blink is running. */
	static boolean		chosen;
	static boolean		goalReached;
	static boolean		flightLatched;
	static int		prePauseSoundId;
	public static boolean	mainMenuSoftKeyOn;
	static int		effectX;
	static boolean		riseDone;
	static boolean		fallDone;
	static boolean		gridReady;
	static int		effectY;
	static int		effectStartTime;
	static int		subRow;
	static int[]		particleSlots;
	static int		particleCount;
	static int[]		rainSplashes;
	static boolean		rainShown;
	static boolean		rainStopping;
	static int		rainCaster;
	static int		turnsSinceRain;
	static boolean		sparklesActive;
	static boolean		sparklesStopping;
	static int		wavePhase;
	static int		waveLinePhase;
	static int		waveAmplitude;
	static boolean		animDone;
	static int		waveOffset;
	static int		waveNextScreen;
	static int		waveNextState;
	static int		barTextId;
	static int		waveStartTime;
	static byte		unloadStep;
	static int		segmentCount;
	static int		segmentIndex;
	static int		dieFromX;
	static int		dieFromY;
	static int		dieToX;
	static int		dieToY;
	static int		dieGuideX;
	static int		dieGuideY;
	static boolean		dieFlying;
	static int[][]		segmentJoints;
	static int[][]		segmentControls;
	static int		dieThrowStart;
	static int		dieLandTime;
	static int		maxSteps;
	static int		dieX;
	static int		dieY;
	static int		dieShadowX;
	static int		dieShadowY;
	static int		dieFace;
	static byte[][]		levelTable;
	static int		tableIndex;
	static int		entryValue;
	static int		entryArg;
	static int		entryCutscene;
	static boolean		advanceReady;
	static int		loopStart;
	static int		slotCount;
	static int		outroCutsceneStart;
	static int[]		enemyStats;
	static byte[]		correctAnswers;
	static int		quizQuestion;
	static int		quizStepStart;
	static int		quizRevealPhase;
	static int		quizOutcome;
	static int		quizCursorRow;
	static int		quizRowStep;
	/**
	 * Per unit, indexed from 0. When true, the unit's turn runs without key input: its choice
	 * cursor steps on its own, and its turn and route are planned by decideAction and probeWalk.
	 */
	static boolean[]	computerControlled;
	static int[][]		mazeCells;
	static int		heading;
	static int		moveStart;
	static boolean		mazeMarkPending;
	static int		mazeRow;
	static int		mazeCol;
	static int		originX;
	static int		originY;
	static int		cursorPixelX;
	static int		cursorPixelY;
	static int		animStart;
	static int		animTargetX;
	static int		animTargetY;
	static int		animFromX;
	static int		animFromY;
	static int		mazeOutcome;
	static boolean		mazeSliding;
	static int		lastMoveTime;
	static int		mazePathLength;
	static boolean		mazeNewWalk;
	static int		cutsceneStart;
	static boolean[]	cutsceneActorShown;
	static boolean[]	cutsceneActorAnimated;
	static short[]		cutsceneActorObjects;
	static int		cutsceneReturnScreen;
	static int		cutsceneReturnState;
	// where screen 46 returns after an effect: -1 the board (subState effectNextStep), else this screen and step
	static int		effectReturnScreen = -1;
	static int		effectReturnState;
	static int[][]		cutsceneActorPos;
	static int[][][]	levelScripts;
	static int[][]		eventWindows;
	static boolean[]	eventFired;
	static byte[]		eventCounts;
	static int		eventWindowCount;
	static boolean		isFirstFire;
	static byte[]		scriptData;
	static int		minigameKind;
	static int		minigameScore;
	static int		pairsRowStep;
	static int		pairsCellStep;
	static int		pairsCursor;
	static int		pairsLeft;
	static int		startMillis2;
	static int		itemNextStep;
	static boolean		isMatch;
	static boolean		pairsDealt;
	static int		boardsAtSize;
	static int		extraPairs;
	static int		cellCount;
	static int		columns;
	static int		gridX;
	static int		gridY;
	static int		matchStreak;
	static int		matchScore;
	static boolean		isCounted;
	static int		roundsPlayed;
	static int		pickCount;
	static int		activeColumn;
	static byte[]		cellSymbols;
	static byte[]		pairSymbols;
	static byte[]		symbolPool;
	static byte[]		reelStops;
	static byte[]		reelOffsets;
	static byte[][]		reelStrips;
	static byte[]		picked;
	static int		minigameResultStart;
	static int		highlightColor;
	static int		quizRightRow;
	static boolean		needsRepaint;
	static boolean		spinWinBlink;
	static boolean		needsStatusDraw;
	static boolean		spinWon;
	static int		spinPayText;
	static boolean		minigameSuccess;
	static int		queuedEffectScreen;
	/**
	 * Step that step 11 returns to after its effect display.
	 */
	static int		effectNextStep;
	static int		panelPage;
	static int		waveX;
	static int		waveY;
	static int		soundPriority;
	static boolean		boxItemUsed;
	static boolean		hasBattle;
	// Whether the action the item box drew may be used now.
	static boolean		boxItemUsable;
	static int		battleStart;
	static int		shopCount;
	static boolean		rainInForce;
	static boolean		shopBought;
	static int		bonusSteps;
	static int		itemThrowValue;
	static boolean		canMove2;
	static boolean		targetsOther;
	static boolean		canWait;
	static boolean		canSpecial;
	static boolean		isBonus;
	static boolean		effectShown;
	static boolean		isLoading;
	static boolean		inventorySorted;
	static boolean		slotsCleared;
	static byte[]		actionFlags;
	static byte[]		saveBuffer;
	static int[]		aiState;
	static int[][]		allowedTransitions;
	static byte[][]		repeatLimits;
	static byte[]		eventWeights;
	static int[][]		tileWeights;
	/**
	 * Two bytes per entry, read by index aiState[5].
	 */
	static byte[]		minigameChances;
	static byte[]		criticalChances;
	static byte[]		itemChances;
	static byte[]		itemWeights;
	static byte[]		bonusModes;
	static byte[]		bonusChances;
	static byte[]		bonusRanges;
	static int[]		selectionScores;
	static int		bestBranch;
	static boolean		criticalHit;
	static int		aiLevel;
	static boolean		aiUsesItem;
	static int		aiChoice;
	static int		selectedDistance;
	static int		aiShopChoice;
	static boolean		initialized;
	static int		chapterIndex;
	static int		frameSkip;
	private static String	message;
	private static int	messageY;
	static Graphics		graphics;
	private long		loopStartTime;
	/**
	 * Per-key state bytes for this frame, copied from liveKeyStates by updateKeys. A positive entry
	 * counts the frames the key with that index has been held; a negative entry marks a release
	 * seen this frame (keyReleased negates the count, and updateKeys clears it after one frame).
	 * Keys 13 and 14 turn negative after one frame however long they are held.
	 */
	static byte[]		keyStates;
	static byte[]		liveKeyStates;
	static boolean		stageSlow;
	static long		nowMillis;
	private boolean		running = false;
	static long		frameCount;
	static long		frameDelta;
	private static long	lastFrameTime;
	/**
	 * Current time in milliseconds. Timestamps in this class keep only its low 32 bits through an
	 * int cast; differences stay correct across the wrap when taken in int arithmetic and shorter
	 * than about 24 days.
	 */
	static long		clockMillis;
	static int		frameCounter;
	static Image		logoImage;
	static final int		W = 128;
	static final int		H = 116;
	// Frame rate limit used by the main loop; -1 falls back to a fixed 100 ms frame
	static int		__TimeDiv = -1;
	// Counts the host's hide (8), show (4) and screen reset (2) calls.
	static int		eventCount;
	// While set, the loop neither paints nor runs the game; the next screen reset shows the canvas in full screen.
	static boolean		fullScreenPending;
	static boolean		canCancel;
	static boolean		attackHit;
	static int		slideOffset;

	static {
		int[][] packedPairs = { { 121372672, 12089424 }, { 175374336, 12089424 }, { 1182597120, 12089424 }, { 1530658816, 12089424 },
				{ -1774452736, 12089424 } };
		bgScrollX = 0;
		effectsMuted = false;
		goldTaken = 0;
		isCharging = false;
		clearPending = false;
		burstX = 0;
		burstY = 0;
		topBarRightDirty = false;
		slotIndex = 0;
		frameTicks = 0;
		iconOffset = 0;
		topBarLeftDirty = true;
		ladderUsed = true;
		borderColor = 0;
		hudHidden = false;
		topBarTextOffset = 0;
		slideTextId = 0;
		barMessageIcon = -1;
		itemCount = 0;
		cursorSlot = 0;
		moveDelta = 0;
		errorCode = -1;
		choiceMade = false;
		confirmPending = false;
		choosing = false;
		slotSpriteFrame = 0;
		cursorHopPhase = 0;
		boxItemIndex = 0;
		choiceMode = 0;
		aiSelfIndex = 0;
		coinEffectActive = false;
		doneAction = false;
		itemEffectActive = false;
		menuVisible = false;
		animating2 = false;
		turnAnnounced = false;
		resultStart = 0;
		turnWaitStart = 0;
		showResults = false;
		waiting = false;
		hasEvent = false;
		itemSlotsDirty = false;
		boardPortraitShown = false;
		battlePortraitShown = false;
		topBarShowsGold = false;
		promptBlinkOn = false;
		eventVisible = false;
		letterboxShown = false;
		drawDirty = false;
		stageMessageId = 0;
		manualStage = true;
		centerX = 0;
		introStart = 0;
		centerY = 0;
		animPhase = 0;
		lastTime = 0;
		animProgress = 0;
		panelWidth = -1;
		isBlocked = false;
		answerCorrect = false;
		menuIndex = 0;
		wobbleRowSpan = 0;
		selectionChanged = false;
		hasStood = false;
		wobbleTopRow = 0;
		animPhaseStart = 0;
		messageId = 0;
		stagePlayerY = 0;
		choiceIndex = 0;
		questionTextId = 0;
		savedSetting = 0;
		fadeSpeed = 0;
		dialogDone = false;
		slideActive = false;
		slideStarted = false;
		mapReturnStep = 0;
		slidePhase = 0;
		wobbleAngle = 0;
		wobbleAmplitude = 0;
		slotFigureX = 0;
		slotFigureY = 0;
		figureGoalX = 0;
		figureGoalY = 0;
		actionStartTime = 0;
		titledTextHeight = 0;
		titledPanelWidth = 0;
		keyRepeatDelay = 1;
		byte[][] indexGroups = { { 1, 9, 15, 21 }, { 2, 6, 10, 14, 18, 22 }, { 3, 7, 17, 19 }, { 5, 12, 13, 23, 24 }, { 4, 8, 11, 16, 20 } };
		byte[][] valuePairs = { { 22, 4 }, { 19, 6 }, { 21, 4 }, { 25, 5 }, { 20, 5 } };
		pauseResumeState = new int[6];
		prePauseSoundId = -1;
		mainMenuSoftKeyOn = true;
		effectX = 0;
		riseDone = false;
		fallDone = false;
		effectY = 0;
		effectStartTime = 0;
		subRow = 0;
		particleCount = 0;
		rainShown = false;
		rainStopping = false;
		sparklesActive = false;
		sparklesStopping = false;
		animDone = false;
		barTextId = -1;
		dieFlying = false;
		advanceReady = false;
		correctAnswers = new byte[] { 3, 3, 3, 3, 2, 1, 3, 3, 2, 2, 1, 2, 1, 3, 1, 2, 2, 2, 3, 2, 3, 2, 1, 1, 3, 3, 2, 2, 2, 1, 1, 1,
				3, 1, 2, 3, 3, 1, 3, 1, 2, 1, 2, 2, 1, 2, 2, 3, 2, 3, 2, 2, 3, 1, 3, 3, 2, 2, 3, 3, 2, 3, 3, 2, 2, 1, 2,
				1, 1, 1, 1, 1, 1, 3, 2, 1, 1, 3, 1, 3, 3, 3, 1, 1, 3, 1, 2, 3, 3, 3, 2, 1 };
		quizQuestion = -1;
		quizCursorRow = 0;
		quizRowStep = 0;
		startMillis2 = 0;
		pairsDealt = false;
		boardsAtSize = 0;
		extraPairs = 0;
		queuedEffectScreen = -1;
		boxItemUsed = false;
		hasBattle = true;
		inventorySorted = false;
		actionFlags = new byte[] { 3, 2, 8, 4, 5, 9, 3, 3, 3, 5, 5, 9, 5, 5, 3, 5, 4, 3 };
		saveBuffer = null;
		allowedTransitions = new int[][] { { 2, 0, 1 }, { 2, 0, 1 }, { 3, 0, 1 }, { 4, 0, 1 }, { 3 } };
		repeatLimits = new byte[][] { { 3, 1 }, { 3, 1 }, { 1, 3 }, { 1, 2 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 2, 1 },
				{ 1, 2 } };
		eventWeights = new byte[] { 2, 2, 1, 3, 0, 3, 0, 2, 0, 0, 3, 1 };
		// Row 0 holds only -1. Rows 1 to 4 each hold 21 values, so a new row needs the same
		// length.
		tileWeights = new int[][] { { -1 }, { 0, 5, 2, 1, 25, 30, 2, 35, 50, 9, 0, 0, -1, 10, 1, 10, 25, 15, 8, 0, 0 },
				{ 0, 20, 15, 1, 10, 15, 2, 5, 7, 9, 25, 12, -1, 30, 20, 10, 10, 20, 8, 0, 0 },
				{ 0, 20, 15, 1, 5, 5, 2, 10, 5, 9, 25, 5, -1, 40, 20, 10, 10, 20, 8, 0, 5 },
				{ 0, 20, 15, 1, 5, 0, 2, 10, 5, 9, 15, 40, -1, 40, 20, 10, 10, 20, 8, 0, 5 } };
		bonusModes = new byte[] { 0, 1 };
		selectionScores = new int[6];
		frameSkip = 0;
		graphics = null;
		stageSlow = false;
		frameCount = 0L;
		frameDelta = 0L;
		lastFrameTime = System.currentTimeMillis();
		clockMillis = 0L;
		frameCounter = 0;
		logoImage = null;
	}

	static final void setScreenState(int newState) {
		// A collection is requested before the state switches, so memory released by the previous
		// screen can be reclaimed before the next one allocates.
		System.gc();
		screenState = newState;
	}

	static final void resetView(boolean isLoading) {
		cameraLocked = false;
		// A loading reset starts boardStartFrames at 0 and also runs Level.resetProgress. Any other
		// reset sets boardStartFrames to 100 and keeps the progress.
		if (isLoading)
			boardStartFrames = 0;
		else
			boardStartFrames = 100;
		startCameraPlaced = false;
		Level.reset();
		if (isLoading)
			Level.resetProgress();
		Level.resetLayers();
		Level.resetObjects();
		Level.resetCamera();
	}

	static final void followCamera(int mode, int unitIdx) {
		if (!Level.scrollEnabled)
			return;
		// Level.worldToScreen fills this two-element array. The result is not read here.
		int ai[] = { 0, 0 };
		Level.worldToScreen(units[unitIdx].position[0], units[unitIdx].position[1], ai);
		// Easing runs only while cameraLocked is set and cameraSnapped is clear. While
		// cameraSnapped is set, the position placed by scrollToFitUnit or snapCameraUnitLowerRight is held until
		// a mode 1 call clears the flag.
		if (cameraLocked && !Level.cameraSnapped) {
			int dx = cameraTargetX - Level.cameraX;
			int dy = cameraTargetY - Level.cameraY;
			int dis;
			// Within 16 pixels of its target the camera jumps there and unlocks. The snap radius
			// equals the 16 pixel step below, so a step taken from 16 or more pixels away never
			// passes the target.
			if ((dis = GloftDEHO.sqrt(dx * dx + dy * dy)) < 16) {
				Level.cameraX = cameraTargetX;
				Level.cameraY = cameraTargetY;
				cameraLocked = false;
				return;
			}
			// unit direction in 8-bit fixed point, scaled to a 16 pixel step
			int rx = (dx << 8) / dis;
			int ry = (dy << 8) / dis;
			// Worked example: dx 30 and dy 40 give dis 50, rx 153 and ry 204. After the 16x scale
			// and >> 8 the camera moves 9 and 12 pixels, so truncation makes each step a little
			// shorter than 16.
			rx *= 16;
			ry *= 16;
			Level.cameraX += rx >> 8;
			Level.cameraY += ry >> 8;
			return;
		}
		if (mode == 1) {
			int lTargetXPix2Ind[] = { 0, 0 };
			Sprite2 anim = animations[unitIdx];
			lTargetXPix2Ind[0] = anim.posX >> 8;
			lTargetXPix2Ind[1] = (anim.posY >> 8) - 17;
			// The sprite position is shifted down by 8 bits and lifted 17 pixels before the test.
			// The camera stays put only while 5 < x < 123 and 15 < y < 77, where 77 is 116 - 25 -
			// 14. Otherwise it recenters on the unit's tile.
			if (!(lTargetXPix2Ind[0] > 0 + 5 && lTargetXPix2Ind[0] < 128 - 5 && lTargetXPix2Ind[1] > 0 + 15 && lTargetXPix2Ind[1] < 116 - 25 - 14)) {
				Level.toPixel(units[unitIdx].position[0], units[unitIdx].position[1], lTargetXPix2Ind);
				Level.cameraX = lTargetXPix2Ind[0] - 64;
				Level.cameraY = lTargetXPix2Ind[1] - 58;
				// Every direct camera jump in this class sets lastCameraX and lastCameraY to
				// -10000 together with the new camera position. Keep that pairing in any new jump.
				Level.lastCameraX = -10000;
				Level.lastCameraY = -10000;
				cameraTargetX = Level.cameraX;
				cameraTargetY = Level.cameraY;
			}
			// This check runs after the recentering. If both happen, the restored target is the
			// position just centered, so the two blocks do not fight.
			if (Level.cameraSnapped) {
				Level.lastCameraX = -10000;
				Level.lastCameraY = -10000;
				Level.cameraX = cameraTargetX;
				Level.cameraY = cameraTargetY;
				Level.cameraSnapped = false;
				cameraLocked = false;
			}
		}
	}

	/**
	 * Centers the camera on the given unit.
	 *
	 * @param unit
	 */
	static final void centerOnUnitNoLift(int unit) {
		centerOnUnit(unit, 0);
	}

	static final void centerOnUnit(int unit, int liftPx) {
		int pix[] = { 0, 0 };
		Level.toPixel(units[unit].position[0], units[unit].position[1], pix);
		// The unit lands in the centre of the 128x116 view. For example, a unit at pixel (200,
		// 150) with liftPx 0 gives a camera of (136, 92).
		Level.cameraX = pix[0] - (128 / 2);
		// liftPx raises the view by that many pixels. centerOnUnitNoLift passes 0.
		Level.cameraY = pix[1] - (116 / 2) - liftPx;
		Level.lastCameraX = -10000;
		Level.lastCameraY = -10000;
		cameraTargetX = Level.cameraX;
		cameraTargetY = Level.cameraY;
		cameraLocked = false;
	}

	static final void centerOnTile(int cellX, int cellY, int liftPx) {
		int mapPos[] = { 0, 0 };
		// Tile indices are scaled by 64 before Level.worldToScreen, so tile 3 becomes 192.
		Level.worldToScreen(cellX << 6, cellY << 6, mapPos);
		// Adding the current camera back turns the screen position into a map position, so the
		// recentering below does not depend on where the camera was.
		mapPos[0] += Level.cameraX;
		mapPos[1] += Level.cameraY;
		Level.lastCameraX = -10000;
		Level.lastCameraY = -10000;
		Level.cameraX = mapPos[0] - (128 / 2);
		// liftPx raises the view by that many pixels, on top of the fixed 17 pixel lift.
		Level.cameraY = mapPos[1] - (116 / 2) + 17 - liftPx;
		cameraTargetX = Level.cameraX;
		cameraTargetY = Level.cameraY;
		cameraLocked = false;
	}

	static final void scrollToFitUnit(int index, int width, int height) {
		// The box height gets the same 17 pixel lift used in followCamera and centerOnTile.
		height += 17;
		units[index].updateScreenPos();
		int left = (units[index].screenPos[0] - (width / 2)) + Level.cameraX;
		int top = (units[index].screenPos[1] - height) + Level.cameraY;
		// The camera scrolls only as far as needed to fit the box on the 128x116 view. For
		// example, a right edge 12 pixels past Level.cameraX + 128 moves it by 12. If the box is
		// wider than 128, the right-edge branch wins and the left edge stays off screen.
		if (left + width >= Level.cameraX + 128) {
			Level.cameraX += (left + width) - (Level.cameraX + 128);
		} else if (left <= Level.cameraX) {
			Level.cameraX = left;
		}
		if (top + height >= Level.cameraY + 116) {
			Level.cameraY += (top + height) - (Level.cameraY + 116);
		} else if (top <= Level.cameraY) {
			Level.cameraY = top;
		}
		Level.lastCameraX = -10000;
		Level.lastCameraY = -10000;
		cameraTargetX = Level.cameraX;
		cameraTargetY = Level.cameraY;
		cameraLocked = false;
		// Setting cameraSnapped stops followCamera's easing. The next mode 1 follow restores this
		// position and clears the flag.
		Level.cameraSnapped = true;
	}

	static final void snapCameraUnitLowerRight(int index) {
		units[index].updateScreenPos();
		// The unit's screen position ends up at (96, 87), three quarters of the way across each
		// axis of the 128x116 view. For example, a unit at (40, 50) moves the camera by -56 and
		// -37.
		Level.cameraX -= 96 - units[index].screenPos[0];
		Level.cameraY -= 87 - units[index].screenPos[1];
		Level.lastCameraX = -10000;
		Level.lastCameraY = -10000;
		cameraTargetX = Level.cameraX;
		cameraTargetY = Level.cameraY;
		cameraLocked = false;
		Level.cameraSnapped = true;
	}

	static final void applySavedCamera() {
		Level.lastCameraX = -10000;
		Level.lastCameraY = -10000;
		// The camera is restored from this class's own placedCameraX and placedCameraY copies, not from
		// Level's fields.
		Level.cameraX = placedCameraX;
		Level.cameraY = placedCameraY;
		cameraTargetX = Level.cameraX;
		cameraTargetY = Level.cameraY;
		cameraLocked = false;
	}

	static final void jumpToMarker(int index) {
		// The loop does not stop at the first anchor, so with several type 28 entries the last one
		// wins.
		for (int i = 0; i < Level.objectCount; i++) {
			// object type 28 marks a camera anchor
			if (Level.objectData[i][0] == 28) {
				short target[];
				// The camera is read from the row index places after the type 28 entry, with x at
				// [1] and y at [2]. i + index must stay inside objects.
				Level.cameraX = (target = Level.objectData[i + index])[1];
				Level.cameraY = target[2];
				cameraTargetX = Level.cameraX;
				cameraTargetY = Level.cameraY;
				Level.lastCameraX = -10000;
				Level.lastCameraY = -10000;
				cameraLocked = false;
			}
		}
	}


    static final void loadSpriteSheet(int entry, int unusedPalette, Sprite[] sprites, String pack, int paletteCount, boolean openFirst, boolean closeAfter, boolean readSheet) throws Exception {
        // readSheet loads a new sprite; without it, sprites[entry] must already exist. openFirst opens chunk pack
        // first. closeAfter closes the chunk only when this call loaded, so callers can read several
        // entries from one open chunk.
        if (readSheet) {
            if (openFirst) {
                GloftDEHO.openPack(pack);
            }
            byte[] b = GloftDEHO.readChunk(entry);
            sprites[entry] = new Sprite();
            sprites[entry].load(b, 0, paletteCount);
            sprites[entry].paletteTotal = (byte) paletteCount;
        }
        // With loadingMenu set, frames are left unprepared and the data is kept. singleFrameToPrepare
        // lasts for one call only: only that frame is prepared, and it is reset to -1 at the end.
        if (!loadingMenu) {
            if (singleFrameToPrepare != -1) {
                sprites[entry].cutFrames(singleFrameToPrepare, 0, -1, -1, singleFrameToPrepare);
            } else {
                int j = 0;
                for (; j < paletteCount; j++) {
                    sprites[entry].cutFrames(j, 0, -1, -1, j);
                }
            }
            sprites[entry].finishLoad();
            sprites[entry].clearData();
        }
        if (closeAfter && readSheet) {
            GloftDEHO.closePack();
        }
        singleFrameToPrepare = -1;
    }

    static final void loadSheetOnePalette(int entry, int palette, Sprite[] sprites, String pack, boolean openFirst, boolean closeAfter, boolean readSheet) throws Exception {
        if (readSheet) {
            if (openFirst) {
                GloftDEHO.openPack(pack);
            }
            byte[] arr = GloftDEHO.readChunk(entry);
            sprites[entry] = new Sprite();
            sprites[entry].load(arr, 0, 1);
        }
        sprites[entry].cutFrames(palette, 0, -1, -1, 0);
        if (closeAfter && readSheet) {
            GloftDEHO.closePack();
        }
    }

    static final void setSheetPalette(int sheetIndex, int palette, Sprite[] sprites) throws Exception {
        sprites[sheetIndex].setPalette(palette);
    }

    static final void freePaletteFrames(int sheetIndex, int palette, Sprite[] sprites) {
        // A null array or slot does nothing. Otherwise column palette of the cache is cleared entry by
        // entry and then dropped.
        if (sprites == null) {
            return;
        }
        if (sprites[sheetIndex] == null) {
            return;
        }
        int frameIndex = 0;
        for (; frameIndex < sprites[sheetIndex].frameTotal; frameIndex++) {
            if (sprites[sheetIndex].cache == null || sprites[sheetIndex].cache == null || sprites[sheetIndex].cache[palette] == null) {
                continue;
            }
            sprites[sheetIndex].cache[palette][frameIndex] = null;
        }
        if (sprites[sheetIndex].cache != null) {
            sprites[sheetIndex].cache[palette] = null;
        }
    }

    static final void createSprite(int sheetIndex, int animIndex, Sprite[] sprites, Sprite2[] anims) {
        anims[animIndex] = new Sprite2(sprites[sheetIndex], 0, 0, null);
        anims[animIndex].flags |= 0x20;
        anims[animIndex].animation = -1;
    }

    static final void drawSprite(Graphics g, int animIndex, int animId, int x, int y, Sprite2[] anims, boolean looping) {
        // An index past the end of the array draws nothing.
        if (animIndex < anims.length) {
            anims[animIndex].setAnimation(animId);
            // Pixel coordinates become 8-bit fixed point; for example, 10 becomes 2560.
            anims[animIndex].posX = x << 8;
            anims[animIndex].posY = y << 8;
            anims[animIndex].draw(g);
            // isFinished() is read only when looping is false. The frame advances when looping is set or when
            // isFinished() returns false.
            if (looping || !looping && !anims[animIndex].isFinished()) {
                anims[animIndex].advance();
            }
        }
    }

    static final void loadAnimFromBytes(int entry, Sprite[] sprites, int sheetIndex, boolean buildFrames, boolean dropStrips, int paletteCount) throws Exception {
        byte[] arr = GloftDEHO.readChunk(entry);
        sprites[sheetIndex] = new Sprite();
        sprites[sheetIndex].load(arr, 0, paletteCount);
        if (buildFrames) {
            sprites[sheetIndex].cutFrames(0, 0, -1, -1, 0);
        }
        if (buildFrames && dropStrips) {
            sprites[sheetIndex].finishLoad();
        }
    }

    static final void loadAnimPacked(int entry, Sprite[] sprites, int sheetIndex, boolean buildFrames, boolean dropStrips) throws Exception {
        byte[] chunk = GloftDEHO.readChunk(entry);
        sprites[sheetIndex] = new Sprite();
        sprites[sheetIndex].load(chunk, 0);
        if (sprites[sheetIndex].hasFlags) {
            int len = sprites[sheetIndex].data.length;
            sprites[sheetIndex].flags = new byte[sprites[sheetIndex].frameTotal];
            // Each record is 5 bytes: byte 0 is the frame, byte 3 a bit number, and bit 0x10 of
            // byte 4 excludes the record. Example: frame 2 with byte 3 set to 3 gives flags[2] |=
            // 0x08. The byte cast loses bit numbers above 7, and the frame must be below frameTotal.
            for (int recordPos = 0; recordPos < len; recordPos += 5) {
                if ((sprites[sheetIndex].data[recordPos + 4] & 0x10) == 0) {
                    int frame = sprites[sheetIndex].data[recordPos] & 0xFF;
                    byte epId = sprites[sheetIndex].data[recordPos + 3];
                    sprites[sheetIndex].flags[frame] |= (1 << epId);
                }
            }
            if (buildFrames) {
                sprites[sheetIndex].cutFrames(0, 0, -1, -1);
            }
            if (buildFrames && dropStrips) {
                sprites[sheetIndex].finishLoad();
            }
        } else {
            if (buildFrames) {
                sprites[sheetIndex].cutFrames(0, 0, -1, -1);
            }
            if (buildFrames && dropStrips) {
                sprites[sheetIndex].finishLoad();
            }
        }
    }

    static final void loadImage(String pack, int entry, boolean closeAfter) throws Exception {
        GloftDEHO.openPack(pack);
        byte[] arr = GloftDEHO.readChunk(entry);
        // Leaving the chunk open lets callers read further entries. Chunk "/6" fills images, and
        // any other chunk fills floorImages, at the same index.
        if (closeAfter) {
            GloftDEHO.closePack();
        }
        if (pack.compareTo("/6") == 0) {
            images[entry] = Image.createImage(arr, 0, arr.length);
        } else {
            floorImages[entry] = Image.createImage(arr, 0, arr.length);
        }
    }

    static final void loadFont(int fontIndex, int paletteCount) throws Exception {
        GloftDEHO.openPack("/13");
        byte[] arr = GloftDEHO.readChunk(fontIndex);
        fonts[fontIndex] = new Sprite();
        fonts[fontIndex].load(arr, 0, paletteCount);
        GloftDEHO.closePack();
        for (int palette = 0; palette < paletteCount; palette++) {
            fonts[fontIndex].cutFrames(palette, 0, -1, -1, palette);
        }
        fonts[fontIndex].finishLoad();
        fonts[fontIndex].clearData();
    }

    static final void initCharTable(int unusedFontIndex, Sprite font) {
        font.charTable = new byte[256];
        int i3;
        // Letters A-Z map to 1-26, digits to 27-36, and specialChars entries to 37 onward in their
        // order. All other characters stay 0. Example: 'C' is 3 and '5' is 32.
        for (i3 = 65; i3 <= 90; i3++) {
            font.charTable[i3] = (byte) (i3 - 65 + 1);
        }
        for (i3 = 48; i3 <= 57; i3++) {
            font.charTable[i3] = (byte) (i3 - 48 + 26 + 1);
        }
        i3 = 0;
        for (; i3 < specialChars.length; i3++) {
            font.charTable[(specialChars[i3]) & 0xFF] = (byte) (37 + i3);
        }
    }

    /**
     * s needs at least two characters, since the loop first measures substring(0,1) and stops when
     * endIndex equals s.length(). A line ends once its width, read from Sprite.textWidth, reaches
     * maxWidth, so a line may be exactly maxWidth wide.
     */
    static final String wrapText(int fontIndex, String s, int maxWidth, boolean unusedFlag) {
        int beginIndex = 0;
        int endIndex = beginIndex + 1;
        String wrapped = "";
        lineCount = 1;
        do {
            fonts[fontIndex].measureText(s.substring(beginIndex, endIndex));
            if (Sprite.textWidth >= maxWidth) {
                fonts[fontIndex].measureText(s.substring(beginIndex, endIndex));
                wrapped += s.substring(beginIndex, endIndex) + "\n";
                lineCount++;
                beginIndex = endIndex;
                endIndex++;
            } else {
                endIndex++;
            }
        } while (endIndex < s.length());
        wrapped += s.substring(beginIndex, endIndex);
        // labelHeight is the line count times the font's line height; for example, 3 lines of 10
        // pixels give 30.
        labelHeight = lineCount * Sprite.textHeight;
        return wrapped;
    }

    static final int countWrapLines(int fontIndex, String s, int maxWidth, boolean unusedFlag) {
        int beginIndex = 0;
        int endIndex = beginIndex + 1;
        lineCount = 1;
        do {
            fonts[fontIndex].measureText(s.substring(beginIndex, endIndex));
            if (Sprite.textWidth >= maxWidth) {
                fonts[fontIndex].measureText(s.substring(beginIndex, endIndex));
                lineCount++;
                // Unlike the other two wrappers, a break here skips the character after the line,
                // and the next line starts one past it.
                beginIndex = endIndex + 1;
                endIndex = beginIndex + 1;
            } else {
                endIndex++;
            }
        } while (endIndex < s.length());
        return lineCount * Sprite.textHeight;
    }

    static final int countWrapLinesNoBreak(int fontIndex, String s, int maxWidth, boolean unusedFlag) {
        int beginIndex = 0;
        int endIndex = beginIndex + 1;
        lineCount = 1;
        do {
            fonts[fontIndex].measureText(s.substring(beginIndex, endIndex));
            if (Sprite.textWidth >= maxWidth) {
                fonts[fontIndex].measureText(s.substring(beginIndex, endIndex));
                lineCount++;
                beginIndex = endIndex;
                endIndex++;
            } else {
                endIndex++;
            }
        } while (endIndex < s.length());
        return lineCount * Sprite.textHeight;
    }

    static final int spriteFrameValue(Sprite2 anim) {
        // animData records are 5 bytes, and the first byte is read unsigned. Example: animStart 4
        // with frame 1 reads offset 25.
        int recordPos = ((anim.sprite.animStart[anim.animation] + anim.frame) * 5);
        int sheetFrame = anim.sprite.animData[recordPos] & 0xFF;
        return sheetFrame;
    }

    static final void loadLevel(int levelId) throws Exception {
        // Slot 0 is one extra on top of the unit, enemy and bonus counts. updateWalkAnims reads
        // units 1 to unitCount and indexes flagsB one lower.
        units = new Unit[1 + unitCount + extraSlotCount + bonusCount];
        if (unitSheets != null) {
            unitSheets = null;
        }
        unitSheets = new Sprite[1 + unitCount + extraSlotCount + bonusCount];
        // Static level state is cleared before the new Level is built from loadedLevel.
        Level.reset();
        loadedLevel = levelId;
        new Level(loadedLevel, false, false);
    }

    static final void drawDebugStats() {
        GameCanvas.graphics.setClip(0, 0, 128, 116);
        GameCanvas.graphics.setColor(255);
        GameCanvas.graphics.fillRect(0, 28, 128, 60);
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.drawString("elapsed        " + ((int) (clockMillis - startMillis2) / 1000), 10, 43, 20);
        GameCanvas.graphics.drawString("freemem        " + Runtime.getRuntime().freeMemory(), 10, 63, 20);
    }

    // Reads a number of up to three decimal digits from the open chunk
    static final int readPackNumber() throws Exception {
        byte[] list = new byte[3];
        int t = -1;
        int t2 = 0;
        // Characters below '0' are skipped before the number starts.
        while (t < 0) {
            t = GloftDEHO.readChar() - 48;
        }
        // Any character at or above '0' counts as a digit, and the character ending the number is
        // also consumed. Example: "042," returns 42 and reads the comma. After three digits, the
        // fourth character is consumed as the terminator.
        while (t >= 0 && t2 <= 2) {
            list[t2] = (byte) t;
            t2++;
            t = GloftDEHO.readChar() - 48;
        }
        if (t2 == 1) {
            return list[0];
        } else if (t2 == 2) {
            return list[0] * 10 + list[1];
        } else if (t2 == 3) {
            return list[0] * 100 + list[1] * 10 + list[2];
        }
        return 0;
    }

    // Reads a number of up to three decimal digits from scriptData
    static final int readDataInt() throws Exception {
        byte[] list = new byte[3];
        int t = -1;
        int t2 = 0;
        while (t < 0) {
            t = scriptData[dataPos++] - 48;
        }
        // Same rules as readPackNumber; dataPos ends one past the terminating byte.
        while (t >= 0 && t2 <= 2) {
            list[t2] = (byte) t;
            t2++;
            t = scriptData[dataPos++] - 48;
        }
        if (t2 == 1) {
            return list[0];
        } else if (t2 == 2) {
            return list[0] * 10 + list[1];
        } else if (t2 == 3) {
            return list[0] * 100 + list[1] * 10 + list[2];
        }
        return 0;
    }

    static final void loadTable() throws Exception {
        int i;
        GloftDEHO.openPack("/25");
        GloftDEHO.seek(0);
        int rowCount = readPackNumber();
        // Dropping the old reference first lets it be collected before the new array is allocated.
        if (tableData != null) {
            tableData = null;
        }
        // Rows of three values follow a leading row count. Values over 127 wrap negative in the
        // byte cast.
        tableData = new byte[rowCount * 3];
        i = 0;
        for (; i < rowCount * 3; i++) {
            tableData[i] = (byte) readPackNumber();
        }
        GloftDEHO.closePack();
    }

    // Draws a pointer at the screen edge toward an off-screen target; false when the target is visible
    static final boolean drawOffscreenPointer() {
        int[] targetPos = {0, 0};
        Sprite2 sprite2 = animations[units[GameCanvas.turnUnit].spriteIds[0]];
        // Positions are fixed point with 8 fraction bits, so shifting by 8 gives whole pixels.
        int unitX = sprite2.posX >> 8;
        int unitY = sprite2.posY >> 8;
        int i7;
        // The low 4 bits of an entry give its type, with 5 marking the target. Bits 10-15 and 4-9
        // are tile coordinates, shifted by 6 into 64-unit map positions. Only the first match
        // counts. With no match, targetPos stays {0,0}, which is on screen, so the method returns
        // false.
        for (i7 = 0; i7 < specialTiles.length; i7++) {
            if ((specialTiles[i7] & 0xF) == 5) {
                Level.worldToScreen((specialTiles[i7] >> 10 & 0x3F) << 6, (specialTiles[i7] >> 4 & 0x3F) << 6, targetPos);
                targetPos[1] += 5;
                break;
            }
        }
        if (targetPos[0] < 0 || targetPos[0] > 128 || targetPos[1] < 0 || targetPos[1] > 116) {
            int distanceBand;
            int distance = GloftDEHO.sqrt((targetPos[0] - unitX) * (targetPos[0] - unitX) + (targetPos[1] - unitY) * (targetPos[1] - unitY));
            // Distance bands: under 166 pixels gives 0, under 333 gives 1, and anything farther
            // gives 2.
            if (distance < 166) {
                distanceBand = 0;
            } else if (distance < 333) {
                distanceBand = 1;
            } else {
                distanceBand = 2;
            }
            // On each call, pulse climbs by 4 up to 50, then falls by 2 back to 0, and repeats.
            if (!pulsing) {
                pulse += 4;
                if (pulse >= 50) {
                    pulsing = true;
                }
            } else {
                pulse -= 2;
                if (pulse <= 0) {
                    pulsing = false;
                }
            }
            i7 = 0;
            // Screen y grows downward, so 1 is up-right, 2 up-left, 3 down-left and 4 down-right.
            // The strict comparisons keep both differences nonzero, so the divisions below never
            // divide by zero. A target level with the unit or straight above or below it leaves i7
            // at 0, which matches no case.
            if (targetPos[0] > unitX && targetPos[1] < unitY) {
                i7 = 1;
            } else if (targetPos[0] < unitX && targetPos[1] < unitY) {
                i7 = 2;
            } else if (targetPos[0] < unitX && targetPos[1] > unitY) {
                i7 = 3;
            } else if (targetPos[0] > unitX && targetPos[1] > unitY) {
                i7 = 4;
            }
            int arrowX = 0;
            int arrowY = 0;
            int arrowDir = 0;
            switch (i7) {
                case 1:
                    // sideCrossY is where the line from unit to target meets the right edge, and rowCrossX is
                    // where it meets the top. Scaling by 1024 keeps the fraction through integer
                    // division. Example: unit (64,50) and target (192,-14) give sideCrossY = 50 - 32 =
                    // 18, so the arrow sits on the right edge.
                    int sideCrossY = unitY - (1024 * (Math.abs(128 - unitX)) / (Math.abs(targetPos[0] - unitX)) * (Math.abs(targetPos[1] - unitY)) / 1024);
                    int rowCrossX = unitX + (1024 * (Math.abs(unitY)) / (Math.abs(targetPos[1] - unitY)) * (Math.abs(targetPos[0] - unitX)) / 1024);
                    // A crossing inside the top bound puts the arrow on the side edge pointing
                    // right (0). Otherwise it goes on the top edge pointing up (1).
                    if (sideCrossY >= 0) {
                        arrowX = 125;
                        arrowY = sideCrossY;
                        arrowDir = 0;
                    } else {
                        arrowX = rowCrossX;
                        arrowY = 3;
                        arrowDir = 1;
                    }
                    break;
                case 2:
                    sideCrossY = unitY - (1024 * (Math.abs(unitX)) / (Math.abs(targetPos[0] - unitX)) * (Math.abs(targetPos[1] - unitY)) / 1024);
                    rowCrossX = unitX - (1024 * (Math.abs(unitY)) / (Math.abs(targetPos[1] - unitY)) * (Math.abs(targetPos[0] - unitX)) / 1024);
                    if (sideCrossY >= 0) {
                        arrowX = 3;
                        arrowY = sideCrossY;
                        arrowDir = 2;
                    } else {
                        arrowX = rowCrossX;
                        arrowY = 3;
                        arrowDir = 1;
                    }
                    break;
                case 3:
                    sideCrossY = unitY + (1024 * (Math.abs(unitX)) / (Math.abs(targetPos[0] - unitX)) * (Math.abs(targetPos[1] - unitY)) / 1024);
                    rowCrossX = unitX - (1024 * (Math.abs(116 - unitY)) / (Math.abs(targetPos[1] - unitY)) * (Math.abs(targetPos[0] - unitX)) / 1024);
                    if (sideCrossY <= 116) {
                        arrowX = 3;
                        arrowY = sideCrossY;
                        arrowDir = 2;
                    } else {
                        arrowX = rowCrossX;
                        arrowY = 79;
                        arrowDir = 3;
                    }
                    break;
                case 4:
                    sideCrossY = unitY + (1024 * (Math.abs(128 - unitX)) / (Math.abs(targetPos[0] - unitX)) * (Math.abs(targetPos[1] - unitY)) / 1024);
                    rowCrossX = unitX + (1024 * (Math.abs(116 - unitY)) / (Math.abs(targetPos[1] - unitY)) * (Math.abs(targetPos[0] - unitX)) / 1024);
                    if (sideCrossY <= 116) {
                        arrowX = 125;
                        arrowY = sideCrossY;
                        arrowDir = 0;
                    } else {
                        arrowX = rowCrossX;
                        arrowY = 79;
                        arrowDir = 3;
                    }
                    break;
                default:
                    break;
            }
            // The results are relative to the play area, which starts 17 pixels down the screen.
            arrowY += 17;
            drawTargetArrow(arrowX, arrowY, arrowDir, distanceBand);
            return true;
        }
        return false;
    }

    static final void drawTargetArrow(int tipX, int tipY, int pointDir, int unusedBand) {
        // The clip keeps arrows within rows 17 to 98. The full screen clip is restored afterwards.
        graphics.setClip(0, 17, 128, 82);
        // pointDir is the pointing direction: 0 right, 1 up, 2 left, 3 down. (tipX,tipY) is the tip, and the
        // arrow is 13 pixels deep.
        switch (pointDir) {
            case 0:
                graphics.setColor(0xFFEFE8);//for triagle
                graphics.fillTriangle(tipX, tipY, tipX - 13, tipY + 13, tipX - 13, tipY - 13);
                graphics.setColor(0xFB913B);
                graphics.fillTriangle(tipX - 2, tipY, tipX - 2 - 9, tipY + 9, tipX - 2 - 9, tipY - 9);
                graphics.setColor(0x4E1526);
                graphics.drawLine(tipX - 13 - 1, tipY - 13, tipX - 13 - 1, tipY + 13);
                graphics.drawLine(tipX - 13 - 2, tipY - 12, tipX - 13 - 2, tipY + 12);
                drawSprite(graphics, 5, 74, tipX - 13 - 3, tipY, frames, true);
                break;
            case 1:
                graphics.setColor(0xFFEFE8);//for triagle
                graphics.fillTriangle(tipX, tipY, tipX - 13, tipY + 13, tipX + 13, tipY + 13);
                graphics.setColor(0xFB913B);
                graphics.fillTriangle(tipX, tipY + 2, tipX - 9, tipY + 2 + 9, tipX + 9, tipY + 2 + 9);
                graphics.setColor(0x4E1526);
                graphics.drawLine(tipX - 13, tipY + 13 + 1, tipX + 13, tipY + 13 + 1);
                graphics.drawLine(tipX - 12, tipY + 13 + 2, tipX + 12, tipY + 13 + 2);
                drawSprite(graphics, 5, 74, tipX, tipY + 13 + 3, frames, true);
                break;
            case 2:
                graphics.setColor(0xFFEFE8);//for triagle
                graphics.fillTriangle(tipX, tipY, tipX + 13, tipY + 13, tipX + 13, tipY - 13);
                graphics.setColor(0xFB913B);
                graphics.fillTriangle(tipX + 2, tipY, tipX + 2 + 9, tipY + 9, tipX + 2 + 9, tipY - 9);
                graphics.setColor(0x4E1526);
                graphics.drawLine(tipX + 13 + 1, tipY - 13, tipX + 13 + 1, tipY + 13);
                graphics.drawLine(tipX + 13 + 2, tipY - 12, tipX + 13 + 2, tipY + 12);
                drawSprite(graphics, 5, 74, tipX + 13 + 3, tipY, frames, true);
                break;
            case 3:
                graphics.setColor(0xFFEFE8);//for triagle
                graphics.fillTriangle(tipX, tipY, tipX - 13, tipY - 13, tipX + 13, tipY - 13);
                graphics.setColor(0xFB913B);
                graphics.fillTriangle(tipX, tipY - 2, tipX - 9, tipY - 2 - 9, tipX + 9, tipY - 2 - 9);
                graphics.setColor(0x4E1526);
                graphics.drawLine(tipX - 13, tipY - 13 - 1, tipX + 13, tipY - 13 - 1);
                graphics.drawLine(tipX - 12, tipY - 13 - 2, tipX + 12, tipY - 13 - 2);
                drawSprite(graphics, 5, 74, tipX, tipY - 13 - 3, frames, true);
                break;
        }
        graphics.setClip(0, 0, 128, 116);
    }

    static final void setDialogPhase(int phase) {
        slidePhase = phase;
        slideActive = true;
        slideStarted = false;
    }

    static final void startSlide(boolean slidingIn, int stateAfter) {
        // slideIn and slideOut recompute slideX from the clock, so this starting value holds only
        // until their first call.
        slideX = slidingIn ? 0 : 128;
        slideStart = (int) clockMillis;
        nextState = stateAfter;
    }

    static final boolean slideIn() throws Exception {
        // The slide covers 128 pixels in 500 ms; for example, 250 ms in gives 64. The wavy edge is
        // one 2-pixel strip per row from 17 to 83, with the sine phase stepping by 12.
        slideX = 128 * ((int) clockMillis - slideStart) / 500;
        GameCanvas.fillRectColor(0, 17, slideX, 82, 0);
        waveStep = 0;
        for (int i = 17; i < 84; i += 2) {
            GameCanvas.fillRectColor(slideX, i, 6 + GloftDEHO.fromFixed(GloftDEHO.sin(waveStep) * 6), 2, 0);
            waveStep = (waveStep + 12) % 255;
        }
        if (slideX >= 128) {
            return true;
        }
        return false;
    }

    static final boolean slideOut() throws Exception {
        // The factor 134 carries slideX below zero. The slide finishes once slideX reaches -12,
        // about 523 ms after the start.
        slideX = 128 - 134 * ((int) clockMillis - slideStart) / 500;
        GameCanvas.fillRectColor(128 - slideX, 17, slideX, 82, 0);
        waveStep = 0;
        for (int i = 17; i < 84; i += 2) {
            GameCanvas.fillRectColor(128 - slideX - 6 - GloftDEHO.fromFixed(GloftDEHO.sin(waveStep) * 6), i, 6 + GloftDEHO.fromFixed(GloftDEHO.sin(waveStep) * 6), 2, 0);
            waveStep = (waveStep + 12) % 255;
        }
        if (slideX + 12 <= 0) {
            return true;
        }
        return false;
    }

    static final void playUnitGesture(int unitIndex, int moveAnim, int playCount) throws Exception {
        if (moveAnim != 2) {
            startUnitGesture(unitIndex, moveAnim, playCount, -1);
            return;
        }
        startUnitGesture(unitIndex, moveAnim, playCount, -1);
    }

    static final void startUnitGesture(int unitIndex, int moveAnim, int playCount, int soundId) throws Exception {
        if (soundId != -1) {
            playSfx(soundId, 0, 1);
        }
        actionAnimRepeatsDone = 0;
        actionAnimRepeats = playCount;
        actionAnimUnit = unitIndex;
        actionAnimPlaying = true;
        actionAnimId = moveAnim;
        Sprite2 unitAnim = animations[units[unitIndex].spriteIds[0]];
        animBeforeAction = unitAnim.animation;
    }

    static final void endUnitGesture(int unitIndex) {
        Sprite2 unitAnim = animations[units[unitIndex].spriteIds[0]];
        unitAnim.setAnimation(animBeforeAction);
        actionAnimPlaying = false;
    }

    static final void updateUnitGesture(int unitIndex) {
        if (actionAnimPlaying) {
            Sprite2 unitAnim = animations[units[unitIndex].spriteIds[0]];
            if (unitAnim.animation != actionAnimId) {
                unitAnim.setAnimation(actionAnimId);
            }
            int[] boundsPx = null;
            boundsPx = unitAnim.getBounds();
            // The bounds are fixed point and are converted to pixels in place.
            boundsPx[0] >>= 8;
            boundsPx[1] >>= 8;
            boundsPx[2] >>= 8;
            boundsPx[3] >>= 8;
            // actionAnimRepeatsDone rises when isFinished() returns true or when the sprite's bounds leave the
            // play area (0,17,128,82). With actionAnimRepeats of 0 or less the equality below never holds,
            // so only endUnitGesture ends the move.
            if (unitAnim.isFinished() || !Level.rectOverlaps(boundsPx[0], boundsPx[1], boundsPx[2], boundsPx[3], 0, 17, 128, 82)) {
                actionAnimRepeatsDone++;
            }
            if (actionAnimRepeatsDone == actionAnimRepeats) {
                unitAnim.setAnimation(animBeforeAction);
                actionAnimPlaying = false;
            }
        }
    }

    static final void updateWalkAnims() {
        Sprite2 i;
        if ((i = animations[units[walkingUnit].spriteIds[0]]) == null) {
            return;
        }
        if (!activated && isDragging) {
            // The unit activates once pathLength comes within 3 of maxSteps*2 - moveCellsLeft. It
            // activates only once, since activated is not cleared here.
            if (pathLength - (maxSteps * 2 - moveCellsLeft) <= 3) {
                activated = true;
                // flagsB is indexed one below units because units[0] has no entry in it.
                flagsB[walkingUnit - 1] = true;
                switch (units[walkingUnit].facingDir) {
                    case 0:
                    case 4:
                        i.setAnimation(9);
                        break;
                    case 2:
                    case 6:
                        i.setAnimation(11);
                        break;
                }
            }
        }
        // pos uses 64 units per tile, and the tile index is row-major by Level.mapWidth.
        int t2 = (units[walkingUnit].position[0] >> 6) + (units[walkingUnit].position[1] >> 6) * Level.mapWidth;
        if (countLinks(t2) == 2) {
            // allClear is set here and never cleared in this method.
            allClear = true;
        }
        for (int t3 = 0; t3 < unitCount; ++t3) {
            Sprite2 i5;
            if ((i5 = animations[units[t3 + 1].spriteIds[0]]) == null) {
                continue;
            }
            if (flagsB[t3] && allClear) {
                int t4 = (units[t3 + 1].position[0] >> 6) + (units[t3 + 1].position[1] >> 6) * Level.mapWidth;
                if (countLinks(t4) == 1) {
                    flagsB[t3] = false;
                    // The animation is chosen by the active unit's kind.
                    switch (units[walkingUnit].facingDir) {
                        case 0:
                        case 4:
                            i5.setAnimation(10);
                            break;
                        case 2:
                        case 6:
                            i5.setAnimation(12);
                            break;
                    }
                }
            } else if (i5.animation == 10 || i5.animation == 12) {
                if (i5.isFinished()) {
                    i5.setAnimation(0);
                }
            }
        }
    }

    static final int countLinks(int cellIndex) {
        int linkCount = 0;
        for (int dirSlot = 0; dirSlot < 4; ++dirSlot) {
            // Each of the four 4-bit fields counts when nonzero; for example, 0x0110 gives 2.
            if ((Level.linkMasks[cellIndex] >> dirSlot * 4 & 0xF) != 0) {
                ++linkCount;
            }
        }
        return linkCount;
    }

    static final void beginStepping() {
        loopStart = -1;
        dirMask = 0;
        lastIndex = slotCount - 1;
        canMove = true;
    }

    static final void advanceStep(boolean keepLoopStart) {
        units[turnUnit].progress++;
        if (!keepLoopStart) {
            // Each step sets one bit in dirMask. On the first call loopStart is still -1, and Java
            // masks the shift count, so 1 << -1 sets bit 31.
            dirMask |= 1 << loopStart;
            loopStart++;
        }
        // canMove holds while loopStart is at most slotCount - 1.
        if (loopStart <= lastIndex) {
            canMove = true;
        } else {
            canMove = false;
        }
    }

    static final void retreatStep(int unitIndex, boolean keepLoopStart) {
        // The unit's progress never drops below zero.
        if (units[unitIndex].progress > 0) {
            units[unitIndex].progress--;
        }
        if (!keepLoopStart) {
            loopStart--;
        }
        if (loopStart <= lastIndex) {
            canMove = true;
        } else {
            canMove = false;
        }
        if (canMove) {
            byte goalCellX = Level.spawnPoints[Level.spawnIndex][0];
            byte goalCellY = Level.spawnPoints[Level.spawnIndex][1];
            // The route is followed cyclically and wraps back to its first point.
            Level.spawnIndex = (Level.spawnIndex + 1) % Level.spawnPoints.length;
            Level.spawnAt(0, 1, false, goalCellX, goalCellY);
        }
    }


	static final void drawTurnPanelBand(boolean boardDirty)
 {
		fillRectColor(0, 51, 128, 21, boardDirty ? 1089535 : 16751816);
		drawSprite(graphics, 53, 2, 0, 0, frames, true);
	}
	static final void drawTurnPanel(final int unitIndex, final boolean isIdle) throws Exception
 {
		menuVisible = true;
		hudHidden = false;
		if (!menuVisible)
		{
			if (!showResults)
			{
				resultStart = (int)clockMillis;
				showResults = true;
			}
			else
			{
				if (elapsedSince(resultStart) > 500)
				{
					resultStart = (int)clockMillis - 500;
				}
				final int n = 27 * elapsedSince(resultStart) / 500;
				final int n2 = 21 * elapsedSince(resultStart) / 500;
				fillRectColor(0, 73 + 2 * elapsedSince(resultStart) / 500, 128, 2, 0);
				fillRectColor(0, 75 - n, 128, n, 16777215);
				if (elapsedSince(resultStart) < 500)
				{
					fillRectColor(0, 75 - n / 2 - n2 / 2, 128, n2, isIdle ? 1089535 : 16751816);
				}
				setFadeColor(resultStart, prevTurnColorScheme);
				drawTopBarLeft(false);
				drawTopBarRight(false, topBarShowsGold);
				graphics.setClip(0, 0, 128, 75 - n / 2 + n2 / 2);
				drawUnit(unitIndex, 24, -31 + 73 * elapsedSince(resultStart) / 500, false, false, false);
				if (elapsedSince(resultStart) >= 500)
				{
					menuVisible = true;
					hudHidden = false;
					borderColor = ((turnColorScheme == 0) ? 1089535 : 16751816);
				}
			}
		}
		else
		{
			fillRectColor(0, 48, 128, 27, 0xFFFFFF);
			fillRectColor(0, 75, 128, 2, 0);
			drawTurnPanelBand(isIdle);
			graphics.setClip(0, 0, 128, 72);
			drawNameTab(39, 62, false, isIdle ? 7647222 : 16285621);
			drawUnit(unitIndex, 24, 42, false, false, false);
			// Unit indices 8 through 16 get no sprite 8 overlay.
			if (unitIndex != 8 && unitIndex != 9 && unitIndex != 10 && unitIndex != 11 && unitIndex != 12 && unitIndex != 13 && unitIndex != 14 && unitIndex != 15 && unitIndex != 16)
			{
				drawSprite(graphics, 8, isIdle ? 0 : 1, 56, 17, frames, false);
			}
			if (!isIdle)
			{
				// Strings from 26 onward are picked by the unit's typeIndex.
				fonts[0].drawText(graphics, GloftDEHO.getString(26 + units[unitIndex].typeIndex), 69, 62, 6, 1, true);
			}
			else
			{
				fonts[0].drawText(graphics, GloftDEHO.getString(3), 69, 62, 6, 1, true);
			}
		}
		graphics.setClip(0, 0, 128, 116);
	}
	static final void drawNameLabel() throws Exception
 {
		final int b = Sprite.textHeight;
		String j = GloftDEHO.getString(10);
		fonts[0].measureText(j);
		final int a = Sprite.textWidth;
		// A black box offset by 1 px sits under the label as a shadow. The label is the text width
		// plus 4 px.
		fillRectColor(27, 96, a + 4 + 1, b + 2 + 1 + 1, 0);
		fillRectColor(26, 95, a + 4, b + 2, 16316664);
		drawRectColor(26, 95, a + 4 - 1, b + 2, 6328552);
		fonts[0].drawText(graphics, j, 28, 97, 20, 0, true);
		drawSprite(graphics, 41, 0, 10, 104, frames, true);
	}
	static final void drawBandPanel(int bandCenterY, int bandHeight, final int shadowHeight)
 {
		// An odd height is rounded up to even so the panel centres exactly on bandCenterY, e.g. 33 becomes
		// 34, spanning bandCenterY-17..bandCenterY+17. The shadow strip shadowHeight px tall goes below it.
		if (bandHeight % 2 == 1)
		{
			++bandHeight;
		}
		fillRectColor(0, bandCenterY - bandHeight / 2, 128, bandHeight, 16316664);
		// The border starts at x -1 and is 130 wide, so only its top and bottom lines fall on the
		// 128 px screen.
		drawRectColor(-1, bandCenterY - bandHeight / 2 + 1, 130, bandHeight - 3, 6328552);
		fillRectColor(0, bandCenterY + bandHeight / 2, 128, shadowHeight, 0);
	}
	static final void drawMessage(final int textId, final int textTable) throws Exception
 {
		drawTextBox(textId, textTable, null, 0, false);
	}
	static final void drawMessageAt(final int textId, final int textTable, final int offsetY, final boolean withShadow) throws Exception
 {
		drawTextBox(textId, textTable, null, offsetY, withShadow);
	}
	static final void drawTextBox(final int textId, final int textTable, final String suffix, final int offsetY, final boolean withShadow) throws Exception
 {
		String text = GloftDEHO.getString(textId, textTable);
		if (suffix != null)
		{
			text = text + suffix;
		}
		final String wrapped = wrapText(0, text, 112, withShadow);
		// textBoxHeight is reused here as the panel height. The text starts 5 px below the panel top.
		textBoxHeight = 10 + countWrapLines(0, wrapped, 112, withShadow);
		drawBandPanel(53 + offsetY, textBoxHeight, 3);
		fonts[0].drawText(graphics, wrapped, 64, 53 - textBoxHeight / 2 + 5 + offsetY, 17, 0, withShadow);
	}
	static final void drawTextBubble(final int textId, final int textTable, final int textPalette, final boolean outlineText) throws Exception
 {
		drawTextBubbleRaised(textId, textTable, textPalette, outlineText, 0);
	}
	static final void drawTextBubbleRaised(final int textId, final int textTable, final int textPalette, final boolean outlineText, final int liftPx) throws Exception
 {
		// the wrapped text height is measured only once
		if (!panelMeasured)
		{
			titledTextHeight = countWrapLinesNoBreak(0, GloftDEHO.getString(textId, textTable), 76, !outlineText && textPalette == 1);
			panelMeasured = true;
		}
		titledPanelWidth = 95;
		titledPanelHeight = titledTextHeight + 8;
		titledTabOffset = 0;
		drawFramedPanel(31, 91 - titledPanelHeight - liftPx, titledPanelWidth, titledPanelHeight, false, true, titledTabOffset, 0);
		if (titledPanelWidth < 95)
		{
			return;
		}
		if (!outlineText)
		{
			fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(textId, textTable), 76, textPalette == 1), 35, 91 - (labelHeight + 9) - liftPx + 5, 20, textPalette);
		}
		else
		{
			fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(textId, textTable), 76, false), 35, 91 - (labelHeight + 9) - liftPx + 5, 20, textPalette, 1);
		}
	}

	static final int countFilledSlots(final int unitIndex)
 {
		int filledCount = 0;
		for (int i = 0; i < units[unitIndex].slots.length; ++i)
		{
			if (units[unitIndex].slots[i] != 0)
			{
				++filledCount;
			}
		}
		return filledCount;
	}
	static final void compactSlots(final int unitIndex, final boolean resetCursor)
 {
		// moves the non-empty slots to the front
		for (int i = 0; i < units[unitIndex].slots.length; ++i)
		{
			if (units[unitIndex].slots[i] == 0)
			{
				int scanSlot;
				for (scanSlot = i; units[unitIndex].slots[scanSlot] == 0 && scanSlot < units[unitIndex].slots.length - 1; ++scanSlot)
				{
				}
				if (scanSlot >= units[unitIndex].slots.length)
				{
					break;
				}
				units[unitIndex].slots[i] = units[unitIndex].slots[scanSlot];
				units[unitIndex].slots[scanSlot] = 0;
			}
		}
		itemCount = countFilledSlots(unitIndex);
		if (resetCursor)
		{
			itemListOpenAnim = -1;
			itemListLayoutAnim = 0;
			if (itemCount != 0)
			{
				// The cursor range grows with the number of filled slots: 3 filled gives 9..12,
				// and none gives -1..0.
				itemListOpenAnim = 7 + itemCount - 1;
				itemListLayoutAnim = 10 + itemCount - 1;
			}
			cursorSlot = 0;
		}
	}
	static final boolean playSlotRevealAnim(final int x, final int y, final int animId)
 {
		drawSprite(graphics, 12, animId, x, y, frames, true);
		if (frames[12].isFinished())
		{
			// On the frame sprite 12 finishes, sprite 11 is reset and the slot count-up restarts
			// at 1.
			resetSprite(11);
			slotSpriteFrame = 1;
			return true;
		}
		return false;
	}
	static final void drawSlotList(final int x, final int unusedY, final int unitIndex, final int animId) throws Exception
 {
		if (moveDelta != 0)
		{
			// 99 tries the action on the slot under the cursor, 98 confirms, and any other value
			// is sheetFrame cursor step. Every one of them restarts the bar sweep.
			if (moveDelta == 99)
			{
				// The action is only retried once errorCode has been cleared to -1 by sheetFrame cursor
				// move. On success the list is not drawn this frame.
				if (errorCode == -1 && applyAction(unitIndex, cursorSlot, -1, true))
				{
					return;
				}
			}
			else if (moveDelta == 98)
			{
				choiceMade = true;
			}
			else
			{
				cursorSlot = clampWrap(cursorSlot, moveDelta, 0, itemCount - 1, false);
				errorCode = -1;
			}
			stepStartTime = (int)clockMillis;
		}
		frames[11].setAnimation(animId);
		final int sheetFrame = spriteFrameValue(frames[11]);
		if (slotSpriteFrame != 5)
		{
			++slotSpriteFrame;
		}
		for (int j = 0; j < itemCount; ++j)
		{
			// Slot values start at 1, so the value minus 1 is what drawSlot gets.
			drawSlot(x + frames[11].sprite.getOffset(sheetFrame, j), 18, j == cursorSlot, slotSpriteFrame, 5, units[unitIndex].slots[j] - 1, false);
			drawTopBarRight(false, false);
		}
		// cursorHopPhase runs 0..127 over 200 ms, e.g. 63 after 100 ms, and holds at 127 after
		// that.
		cursorHopPhase = 127 * elapsedSince(stepStartTime) / 200;
		if (elapsedSince(stepStartTime) > 200)
		{
			cursorHopPhase = 127;
		}
		drawActionInfo(units[unitIndex].slots[cursorSlot]);
		fonts[0].drawText(graphics, GloftDEHO.getString(44), 64, 0, 17, 0, true);
	}
	static final boolean drawTimedEntry(final int unitIndex, final int unitX, final int unitY, final int choiceSlot) throws Exception
 {
		// slotSpriteFrame counts up by one per call to 5, and each count-up step restarts the timer.
		// So the 1000 ms below runs from the frame the count-up ends.
		if (slotSpriteFrame != 5)
		{
			++slotSpriteFrame;
			clipSet = false;
			stepStartTime = (int)clockMillis;
		}
		else
		{
			beginHold(200);
			fonts[0].drawText(graphics, GloftDEHO.getString(170 + units[unitIndex].slots[choiceSlot] - 1), 49, 24, 3, 0, true);
		}
		drawSlot(unitX, unitY - 50 - 33 + 10, false, slotSpriteFrame, 5, units[unitIndex].slots[choiceSlot] - 1, false);
		return elapsedSince(stepStartTime) > 1000;
	}
	static final int findSlotIndex(final int unitIndex, final int slotCode)
 {
		for (int i = 0; i < units[unitIndex].slots.length; ++i)
		{
			if (units[unitIndex].slots[i] == slotCode)
			{
				return i;
			}
		}
		// Returns the first matching slot, or -1 if the code is absent.
		return -1;
	}

	static final void startRewardEffect(final int unitIndex, final int rewardKind, final boolean unusedFlag)
 {
		moveHalted = false;
		unitEffectStart = (animPhaseStart = (int)clockMillis);
		doneAction = false;
		units[unitIndex].updateScreenPos();
		centerX = units[unitIndex].screenPos[0];
		centerY = units[unitIndex].screenPos[1];
		animPhase = 1;
		animProgress = 0;
		overheadIconFrame = 1;
		// Values other than 0 and 1 set neither flag. Neither flag is cleared here.
		if (rewardKind == 0)
		{
			coinEffectActive = true;
		}
		else if (rewardKind == 1)
		{
			itemEffectActive = true;
		}
		setUnitFace(unitIndex, 3);
	}
	static final void drawLightBurst(final int lightX, final int lightBaseY, final int elapsedMs, final int ringStartMs, final int ringLiftPx) throws Exception
 {
		// Each call loads tweenSize with a size for time elapsedMs within its window in ms. The first oval
		// grows to 34x22 between 830 and 1105.
		interpolateRect(elapsedMs, 830, 1105, 34, 22, false, false, tweenSize);
		fillArcColor(lightX - tweenSize[0] / 2, lightBaseY - tweenSize[1] / 2, tweenSize[0], tweenSize[1], 0, 360, 16777215);
		interpolateRect(elapsedMs, 750, 1100, 19, 29, false, true, tweenSize);
		fillRectColor(lightX - tweenSize[0] / 2, lightBaseY - tweenSize[1], tweenSize[0], tweenSize[1], 10079487);
		interpolateRect(elapsedMs, 830, 1105, 14, 31, false, true, tweenSize);
		fillRectColor(lightX - tweenSize[0] / 2, lightBaseY + 1 - tweenSize[1], tweenSize[0], tweenSize[1], 13559807);
		interpolateRect(elapsedMs, 920, 1100, 6, 33, false, true, tweenSize);
		fillRectColor(lightX - tweenSize[0] / 2, lightBaseY + 2 - tweenSize[1], tweenSize[0], tweenSize[1], 15529471);
		interpolateRect(elapsedMs, 665, 920, 1, 36, true, false, tweenSize);
		fillRectColor(lightX - tweenSize[0] / 2, lightBaseY - tweenSize[1], tweenSize[0], tweenSize[1], 16777215);
		// Drawing is clipped to the play area y 17..98, then the full 128x116 screen is restored.
		graphics.setClip(0, 17, 128, 82);
		// Over ringStartMs..ringStartMs+250 the circle shrinks as tweenSize grows, and the line widens.
		if (interpolateRect(elapsedMs, ringStartMs, ringStartMs + 250, 60, 60, false, false, tweenSize))
		{
			fillArcColor(lightX - (60 - tweenSize[0]) / 2, lightBaseY - (ringLiftPx + 15) - (60 - tweenSize[1]) / 2, 60 - tweenSize[0], 60 - tweenSize[1], 0, 360, 16777215);
		}
		if (interpolateRect(elapsedMs, ringStartMs, ringStartMs + 250, 60, 0, false, true, tweenSize))
		{
			drawLineColor(lightX - tweenSize[0] / 2, lightBaseY - (ringLiftPx + 15), lightX + tweenSize[0] / 2, lightBaseY - (ringLiftPx + 15), 15529471);
		}
		graphics.setClip(0, 0, 128, 116);
	}
	static final boolean runCoinGainStep(final int unitIndex, final int goldAmount) throws Exception
 {
		final int baseY = centerY;
		if (animPhase == 1)
		{
			drawLightBurst(centerX, baseY, elapsedSince(unitEffectStart), 1500, 40);
			if (elapsedSince(unitEffectStart) >= 1000 && elapsedSince(unitEffectStart) < 1500)
			{
				interpolateRect(elapsedSince(unitEffectStart), 1000, 1499, 0, 40, true, false, tweenSize);
				drawSprite(graphics, 51, 0, centerX, baseY - tweenSize[1], frames, true);
			}
			// Moving to phase 2 here makes addUnitGold run exactly once.
			if (elapsedSince(unitEffectStart) > 1750)
			{
				animPhase = 2;
				addUnitGold(unitIndex, goldAmount);
			}
		}
		else if (animPhase == 2)
		{
			if (elapsedSince(unitEffectStart) - 1750 > 1000)
			{
				restartSpriteAnim(51);
				return true;
			}
			// The number floats up 12 px over the 1000 ms after 1750 ms, so the whole step ends at
			// 2750 ms.
			interpolateRect(elapsedSince(unitEffectStart), 1750, 2750, 0, 12, true, false, tweenSize);
			drawFloatingNumber(centerX, baseY - (40 + tweenSize[1]), goldAmount, 1, 5, 52, 62, false);
		}
		return false;
	}
	static final boolean runAiCoinGainStep(final int unitIndex, final int goldAmount) throws Exception
 {
		int y = centerY - 40;
		if (animPhase == 1)
		{
			if (elapsedSince(animPhaseStart) > 400)
			{
				animPhase = 2;
				animPhaseStart = (int)clockMillis;
			}
		}
		else if (animPhase == 2)
		{
			// The sprite drops back 20 px over 800 ms, e.g. y = centerY - 30 at 400 ms, and ends
			// at centerY - 40.
			y += 20 - 20 * elapsedSince(animPhaseStart) / 800;
			drawSprite(graphics, 51, 3, centerX, y, frames, true);
			if (elapsedSince(animPhaseStart) > 800)
			{
				// The gold is added once, on the frame the drop ends. The white circle flashes
				// only on that frame.
				addUnitGold(unitIndex, goldAmount);
				animPhase = 3;
				animPhaseStart = (int)clockMillis;
				fillArcColor(centerX - 15, y - 15, 30, 30, 0, 360, 16777215);
			}
		}
		else if (animPhase == 3)
		{
			if (elapsedSince(animPhaseStart) > 1000)
			{
				restartSpriteAnim(51);
				return true;
			}
			interpolateRect(elapsedSince(animPhaseStart), 0, 1000, 0, 12, true, false, tweenSize);
			drawFloatingNumber(centerX, y - tweenSize[1], goldAmount, 1, 5, 52, 62, false);
		}
		return false;
	}
	static final boolean runItemBoxStep(final int unitIndex) throws Exception
 {
		graphics.setClip(0, 17, 128, 82);
		if (animPhase == 1)
		{
			drawLightBurst(centerX, centerY, elapsedSince(unitEffectStart), 1500, 32);
			if (elapsedSince(unitEffectStart) >= 1000 && elapsedSince(unitEffectStart) <= 1500)
			{
				interpolateRect(elapsedSince(unitEffectStart), 1000, 1500, 0, 35, true, false, tweenSize);
				drawSprite(graphics, 11, 13, centerX, centerY - tweenSize[1], frames, true);
			}
			else if (elapsedSince(unitEffectStart) > 1500)
			{
				drawSprite(graphics, 11, 13, centerX, centerY - 35, frames, true);
			}
			if (elapsedSince(unitEffectStart) > 1750)
			{
				slotSpriteFrame = 0;
				resetSprite(12);
				animPhaseStart = (int)clockMillis;
				beginHold(800);
				// queueRandomAction returns a 1-based code. boxItemIndex keeps it 0-based, and the +1
				// below converts it back.
				boxItemIndex = queueRandomAction(unitIndex, false, -1) - 1;
				versionWipeActive = false;
				oneShotDone = false;
				boxItemUsable = isActionAvailable(boxItemIndex);
				if (!slotsFull)
				{
					queueRandomAction(unitIndex, true, boxItemIndex + 1);
				}
				animPhase = 2;
			}
		}
		else if (animPhase == 2)
		{
			drawSlot(centerX, centerY - 35 - 33, false, slotSpriteFrame, 5, boxItemIndex, true);
			if (boxItemUsable)
			{
				drawActionInfo(boxItemIndex + 1);
				if (elapsedSince(animPhaseStart) > 1200)
				{
					if (!oneShotDone)
					{
						oneShotDone = true;
						// Clearing the key state on the first frame the menu is shown keeps an
						// earlier press of key 5 from confirming it at once.
						keyStates[5] = 0;
						liveKeyStates[5] = 0;
						choiceIndex = 0;
					}
					if (updateChoicePanel(boxItemIndex, true, false, false))
					{
						setBlink(true);
						animPhase = 3;
						animPhaseStart = (int)clockMillis;
					}
					topBarLeftDirty = true;
				}
			}
			else
			{
				updateChoicePanel(boxItemIndex, true, false, true);
				int n2 = 1000;
				if (slotsFull)
				{
					n2 = 4000;
				}
				// Without a ready action the step moves on after 1 s (4 s in a bonus round) or on
				// a key 5 press. choiceIndex 1 then sends it to the fly-away phase.
				if (elapsedSince(animPhaseStart) > n2 || keyStates[5] < 0)
				{
					choiceIndex = 1;
					animPhase = 3;
					animPhaseStart = (int)clockMillis;
				}
				topBarLeftDirty = true;
			}
		}
		else if (animPhase == 3)
		{
			updateBlink(150);
			drawSlot(centerX, centerY - 35 - 33, false, slotSpriteFrame, 5, boxItemIndex, true);
			updateChoicePanel(boxItemIndex, blinkState, true, !boxItemUsable);
			if (elapsedSince(animPhaseStart) > 1000)
			{
				if (choiceIndex != 1)
				{
					if (slotsFull)
					{
						// A bonus round passes the slot code itself. Otherwise it passes that
						// code's index in the unit's slots.
						applyAction(unitIndex, boxItemIndex + 1, opponentUnit, false);
					}
					else
					{
						applyAction(unitIndex, findSlotIndex(unitIndex, boxItemIndex + 1), opponentUnit, true);
					}
					barTextId = -1;
					barMessageIcon = -1;
					topBarRightDirty = true;
					restartSpriteAnim(12);
					stepSetUp = false;
					boxItemUsed = true;
					queuedSubState = -1;
					subState = itemNextStep;
					slotsFull = false;
					graphics.setClip(0, 0, 128, 116);
					return true;
				}
				resetSprite(12);
				animProgress = 0;
				animPhase = 4;
				animPhaseStart = (int)clockMillis;
				topBarLeftDirty = true;
			}
		}
		else if (animPhase == 4)
		{
			graphics.setClip(0, 17, 128, 99);
			final int n2 = centerY - 35 - 33;
			final int bobY = n2 + GloftDEHO.fromFixed(GloftDEHO.sin(animProgress) * 15);
			if (animProgress < 128)
			{
				// animProgress runs 0..128 over 600 ms and drives a sine bob of up to 15 px. After
				// that the sprite rises 58 px over 1100 ms, timed from the same animPhaseStart.
				animProgress = 128 * elapsedSince(animPhaseStart) / 600;
				drawSlot(centerX, bobY, false, slotSpriteFrame, 5, boxItemIndex, true);
			}
			else
			{
				overheadIconFrame = 33;
				animProgress = 128;
				drawSprite(graphics, 12, overheadIconFrame, centerX - 11, bobY - 58 * elapsedSince(animPhaseStart) / 1100 - 16, frames, true);
				if (elapsedSince(animPhaseStart) > 1100)
				{
					restartSpriteAnim(12);
					graphics.setClip(0, 0, 128, 116);
					topBarLeftDirty = true;
					return true;
				}
			}
			graphics.setClip(0, 0, 128, 116);
		}
		// Every return path restores the full-screen clip.
		graphics.setClip(0, 0, 128, 116);
		return false;
	}
	static final boolean runAiItemBoxStep(final int unitIndex) throws Exception
 {
		graphics.setClip(0, 17, 128, 82);
		int y = centerY - 45;
		boolean iconVisible = true;
		if (animPhase == 1)
		{

			y -= GloftDEHO.fromFixed(GloftDEHO.sin(animProgress) * 30);

			// Rises to animProgress 96 over 400 ms, e.g. 48 at 200 ms, then holds there for phase
			// 2.
			animProgress = 96 * elapsedSince(animPhaseStart) / 400;
			if (animProgress >= 96)
			{
				animProgress = 96;
				animPhase = 2;
				resetSprite(12);
				overheadIconFrame = 1;
				animPhaseStart = (int)clockMillis;
			}
		}
		else if (animPhase == 2)
		{
			y -= GloftDEHO.fromFixed(GloftDEHO.sin(animProgress = 96) * 30);
			if (elapsedSince(animPhaseStart) > 500)
			{
				decideAction(false, true, true);

				if (aiUsesItem)
				{
					decideAction(true, true, false);
					// aiChoice -1 means decideAction found no slot, so the sprite flies off in
					// phase 3 instead of waiting for a choice.
					if (aiChoice == -1)
					{
						aiUsesItem = false;
					}
					else
					{
						aiUsesItem = isActionAvailable(units[unitIndex].slots[aiChoice] - 1);
					}
				}
				if (!aiUsesItem)
				{
					resetSprite(12);
					animProgress = 0;
					overheadIconFrame = 1;
					moveHalted = false;
					animPhase = 3;
					animPhaseStart = (int)clockMillis;
				}
				else
				{
					choiceMade = (confirmPending = false);
					animPhase = 4;
					slotSpriteFrame = 1;
				}
			}
			topBarLeftDirty = true;
		}
		else if (animPhase == 3)
		{
			y = y - GloftDEHO.fromFixed(GloftDEHO.sin(96) * 30) + GloftDEHO.fromFixed(GloftDEHO.sin(animProgress) * 15);
			if (animProgress < 128)
			{
				animProgress = 128 * elapsedSince(animPhaseStart) / 600;
			}
			else
			{
				overheadIconFrame = 33;
				animProgress = 128;
				y -= 58 * elapsedSince(animPhaseStart) / 1100;
				if (elapsedSince(animPhaseStart) > 1100)
				{
					restartSpriteAnim(12);
					graphics.setClip(0, 0, 128, 116);
					topBarLeftDirty = true;
					return true;
				}
			}
		}
		else if (animPhase == 4)
		{
			// Phase 4 draws no sprite and only waits for confirmed to be set elsewhere.
			iconVisible = false;
			choosing = true;
			if (choiceMade)
			{
				barTextId = -1;
				barMessageIcon = -1;
				topBarRightDirty = true;
				applyAction(unitIndex, aiChoice, opponentUnit, true);
				boxItemUsed = true;
				stepSetUp = false;
				queuedSubState = -1;
				subState = itemNextStep;
				restartSpriteAnim(12);
				graphics.setClip(0, 0, 128, 116);
				topBarLeftDirty = true;
				return true;
			}
		}
		if (iconVisible)
		{
			drawSprite(graphics, 12, overheadIconFrame, centerX - 11, y - 16, frames, true);
		}
		graphics.setClip(0, 0, 128, 116);
		topBarLeftDirty = true;
		return false;
	}
	static final boolean runItemRemoveStep(final int unitIndex)
 {
		units[unitIndex].updateScreenPos();
		// Position is re-read every call so the marker follows a moving unit.
		centerX = units[unitIndex].screenPos[0];
		centerY = units[unitIndex].screenPos[1] - 45;
		int iconY = centerY;
		if (animPhase == 1)
		{
			overheadIconFrame = 1;
			if (elapsedSince(animPhaseStart) > 500)
			{
				animPhaseStart = (int)clockMillis;
				++animPhase;
			}
		}
		else if (animPhase == 2)
		{
			overheadIconFrame = 33;
			// Moves from centerY through 0 at 250 ms (e.g. centerY 60) and keeps going until the
			// step ends at 1000 ms.
			iconY = centerY - 2 * centerY * elapsedSince(animPhaseStart) / 500;
			if (elapsedSince(animPhaseStart) > 1000)
			{
				topBarLeftDirty = true;
				return true;
			}
		}
		graphics.setClip(0, 17, 128, 82);
		drawSprite(graphics, 12, overheadIconFrame, centerX - 11, iconY - 32, frames, true);
		graphics.setClip(0, 0, 128, 116);
		return false;
	}
	static final void drawPointLoss(final int unitIndex, final int lostGold) throws Exception
 {
		// A pending charge uses up this call to take the gold, and nothing is drawn.
		if (isCharging)
		{
			isCharging = false;
			clearPending = false;
			takeUnitGold(unitIndex, lostGold, false);
		}
		else
		{
			units[unitIndex].updateScreenPos();
			final int unitX = units[unitIndex].screenPos[0];
			final int unitY = units[unitIndex].screenPos[1];
			int shownGold = lostGold;
			// The shown value is capped at goldTaken. Zero or less shows string 298 instead, drawn
			// twice 1 px apart as a shadow.
			if (shownGold > goldTaken)
			{
				shownGold = goldTaken;
			}
			if (shownGold > 0)
			{
				drawFloatingNumber(unitX, unitY - 40, shownGold, 1, 5, 52, 63, true);
			}
			else
			{
				fonts[0].drawText(graphics, GloftDEHO.getString(298), unitX, unitY - 40, 3, 1, true);
				fonts[0].drawText(graphics, GloftDEHO.getString(298), unitX + 1, unitY - 40 + 1, 3, 0, true);
			}
		}
	}

	static final void restartSpriteAnim(final int animIndex)
 {
		resetSprite(animIndex);
	}

	// scales fullWidth/fullHeight by how far timeMs lies between startMs and endMs; keepWidth/keepHeight keep the full value
	static final boolean interpolateRect(final int timeMs, final int startMs, final int endMs, final int fullWidth, final int fullHeight, final boolean keepWidth, final boolean keepHeight, final int[] outSize)
 {
		if (timeMs >= startMs && timeMs <= endMs)
		{
			// progressPermille is the progress through the window in thousandths: (timeMs - startMs) * 1000 / (endMs - startMs).
			// For timeMs = 900 in 830..1105 it is 70000 / 275 = 254, so a width of 34 becomes 8. Both
			// ends count as inside, and startMs equal to endMs divides by zero.
			final int progressPermille = (endMs - startMs - (endMs - timeMs)) * 1000 / (endMs - startMs);
			if (keepWidth)
			{
				outSize[0] = fullWidth;
			}
			else
			{
				outSize[0] = fullWidth * progressPermille / 1000;
			}
			if (keepHeight)
			{
				outSize[1] = fullHeight;
			}
			else
			{
				outSize[1] = fullHeight * progressPermille / 1000;
			}
			return true;
		}
		// Outside the window both sizes become 0, so the caller's fill draws nothing and the false
		// return lets it skip drawing.
		outSize[1] = (outSize[0] = 0);
		return false;
	}
	static final void drawSlidingTitle(final boolean skipSlide, final boolean unusedFlag) throws Exception
 {
		if (elapsedSince(turnStartTime) < 400 && !skipSlide)
		{
			// The text slides from x 0 to 146 over 400 ms unless skipSlide is set.
			fonts[0].drawText(graphics, GloftDEHO.getString(slideTextId), 146 * elapsedSince(turnStartTime) / 400, 15, 10, 0);
		}
		else
		{
			fonts[0].drawText(graphics, GloftDEHO.getString(slideTextId), 146, 15, 10, 0);
		}
	}
	static final void drawCardPanel(final int titleTextId, final int dialogTextId, final int firstCardFrame, final int firstCardTextId, int secondCardFrame, final int secondCardTextId, final boolean fullRedraw, final int promptTextId) throws Exception
 {
		if (fullRedraw)
		{
			drawInfoDialog(true, dialogTextId, 25, false, 0);
			fillRectColor(0, 0, 128, 27, 11131647);
			fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(titleTextId), 114, true), 64, 5, 17, 1);
			// String 217 moves the first card down 12 px.
			drawBandPanel(46 + ((titleTextId == 217) ? 12 : 0), 33, 2);
			drawSprite(graphics, 36, firstCardFrame, 32, 46 + ((titleTextId == 217) ? 12 : 0), frames, true);
			fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(firstCardTextId), 64, false), 59, 46 + ((titleTextId == 217) ? 12 : 0), 6, 0);
			// secondCardFrame of -1 means there is no second card.
			if (secondCardFrame != -1)
			{
				drawBandPanel(84, 33, 2);
				drawSprite(graphics, 36, secondCardFrame, 32, 84, frames, true);
				fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(secondCardTextId), 64, false), 59, 84, 6, 0);
			}
			fonts[0].drawText(graphics, GloftDEHO.getString(96), 5, 110, 6, 1, true);
			actionStartTime = (int)clockMillis;
			promptBlinkOn = true;
		}
		else
		{
			// Only the bottom strip is redrawn. The prompt toggles every 200 ms, and secondCardFrame holds its
			// state before the toggle.
			graphics.setClip(0, 97, 128, 19);
			drawSmallDialog(false, 52);
			secondCardFrame = (promptBlinkOn ? 1 : 0);
			if (promptBlinkOn)
			{
				fonts[0].drawText(graphics, GloftDEHO.getString(promptTextId), 64, 108, 3, 1, false);
			}
			if ((int)clockMillis - actionStartTime > 200)
			{
				promptBlinkOn = (secondCardFrame == 0);
				actionStartTime = (int)clockMillis;
			}
		}
		graphics.setClip(0, 0, 128, 116);
	}

	static final void redrawSlotPanel() throws Exception
 {
		drawSlotPanel(false, true);
	}


   // 绘制底部槽位面板; 当前槽位动画播完后切换到下一个非空槽位
   static final void drawSlotPanel(boolean showPanel, boolean hold) throws Exception {
      currentSlotValue = slotPanelValues[slotIndex];
      if(currentSlotValue == 0) return;
      // The type byte is masked after the shift, so a type of 128 or more is still read as 0 to
      // 255 and not as a negative number.
      int size1 = (currentSlotValue >> 24) & 0xff;
      int slotLevel = currentSlotValue & 0xff;
      int size2 = (currentSlotValue >> 8) & 0xff;
      int size4 = (currentSlotValue >> 16) & 0xff;
      // Type 4 is the placeholder that initSlot stores. It draws fixed text and sprites shifted up
      // by slotPanelShiftY and skips the icon logic.
      if(size1 == 4) {
         topBarLeftDirty = true;
         canMove = false;
         fonts[0].drawText(graphics, GloftDEHO.getString(12), 78, 108-slotPanelShiftY, 10, 1, true);
         drawSprite(graphics, 36, 0, 90, 105-slotPanelShiftY, frames, true);
         drawSprite(graphics, 41, 1, 123, 108-slotPanelShiftY, frames, true);
         return;
      }
      // Types 0 and 2 draw their icons two frames further into the strip.
      int size3 = (size1 == 0 || size1 == 2) ? 2 : 0;
      iconOffset = 0;
      // With a second icon the two icons sit 11 px either side of x = 64. Alone, the first icon is
      // centred.
      if(size2 != 99) iconOffset = 11;
      // 展开动画
      if(size1 == 1 && (int)clockMillis-introStart < 400) {
         fillArcColor(64-14*((int)clockMillis-introStart)/400-iconOffset,
               105-14*((int)clockMillis-introStart)/400,
               29*((int)clockMillis-introStart)/400,
               28*((int)clockMillis-introStart)/400, 0, 360, 0xffffff);
         if(size2 != 99)
            fillArcColor(64-14*((int)clockMillis-introStart)/400+iconOffset,
                  105-14*((int)clockMillis-introStart)/400,
                  29*((int)clockMillis-introStart)/400,
                  28*((int)clockMillis-introStart)/400, 0, 360, 0xffffff);
         scrollDirty = true;
         topBarLeftDirty = true;
         return;
      }
      if(hold) {
         // Clears the panel area. It is 44 px wide with two icons and 30 px with one, centred on x
         // = 64, or the full width when scrollDirty is set.
         if(!showPanel) drawPanelBackground(size2 != 99 ? 44 : 30);
         else if(scrollDirty) fillRectColor(0, 99, 128, 17, 0);
         else fillRectColor(64-(size2 != 99 ? 44 : 30)/2, 99, size2 != 99 ? 44 : 30, 17, 0);
      }
      // 槽位文字
      if(size4 != 0 && scrollDirty) {
         scrollDirty = false;
         fonts[0].drawText(graphics, GloftDEHO.getString(size4), 77+(size2 != 99 ? 11 : 4), 100, 20, 1, true);
      }
      drawSprite(graphics, 36, slotLevel+size3, 64-iconOffset, 105, frames, true);
      if(size2 != 99) {
         // The second icon never uses frame offset 0, so the minimum offset for it is 1.
         if(size3 == 0) size3 = 1;
         drawSprite(graphics, 37, size2+size3, 64+iconOffset, 105, frames, true);
      }
      // 动画播完后切换到下一个非空槽位
      if(frames[36].isFinished()) {
         frameTicks++;
         if(frameTicks >= 1) {
            frameTicks = 0;
            int prev = slotIndex;
            slotIndex++;
            // This loop ends only because the slot read at the top was nonzero and nothing here
            // clears it, so it stops within four steps, back at the current slot if no other slot
            // is filled. The modulo keeps the scan inside slots 0 to 3 even though slotIndex runs
            // past 3.
            while(slotPanelValues[slotIndex%4] == 0) {
               slotIndex++;
            }
            slotIndex %= 4;
            // With only one nonzero slot the scan lands back on prev, so nothing restarts and that
            // slot keeps its finished frame.
            if(slotIndex != prev) {
               restartSlotCycle(false);
               scrollDirty = true;
            }
         }
      }
   }

   static final void startPanel(int index) {
      initSlot(index, 0);
   }

   static final void initSlot(int index, int offset) {
      scrollDirty = true;
      slotsCleared = false;
      slotPanelShiftY = offset;
      setSlot(index, 99, 99, 0, 4);
   }

   // 槽位值按字节打包: 类型<<24 | 文字id<<16 | 第二图标<<8 | 第一图标
   static final void setSlot(int index, int piece1, int piece2, int piece3, int shape) {
      slotsCleared = false;
      slotPanelValues[index] = 0;
      // Each field is masked to one byte, so values above 255 wrap. For example, setSlot(1, 75,
      // 75, 22, 3) stores 0x03164B4B. A second icon of 99 means the slot shows a single icon.
      slotPanelValues[index] = (shape & 0xff)<<24 | (piece3 & 0xff)<<16 | (piece2 & 0xff)<<8 | (piece1 & 0xff);
   }

   static final void restartSlotCycle(boolean recycleParts) {
      // Passing true clears every slot once and restarts the scan at slot 0. The sprite resets and
      // the new introStart replay the expanding intro for the next slot.
      if(recycleParts) {
         clearAllSlots();
         slotIndex = 0;
      }
      resetSprite(36);
      resetSprite(37);
      resetSprite(41);
      frameTicks = 0;
      introStart = (int)clockMillis;
   }

   static final void clearAllSlots() {
      // This runs only once until setSlot stores a value again, so repeated round restarts do not
      // redraw anything.
      if(!slotsCleared) {
         for(int i = 0; i < slotPanelValues.length; i++)
            slotPanelValues[i] = 0;
         topBarLeftDirty = true;
         slotsCleared = true;
      }
   }

   static final void drawBoxSimple(int y, int color, int colorB, boolean withHint) throws Exception {
      drawHintBox(y, color, colorB, withHint, true);
   }

   static final void drawBox(int y, int colorA, int colorB, boolean showHint, boolean showHint2) throws Exception {
      // y is the height of the top bar. The bottom bar starts at 116-y and is 23 px tall.
      fillRectColor(0, 0, 128, y, colorA);
      fillRectColor(0, 116-y, 128, 23, colorA);
      if(showHint) {
         fillRectColor(0, 8+(y-17), 128, 1, colorB);
         fillRectColor(0, 116-y+2, 128, 9, colorB);
      }
   }

   // 上下黑边; 可选提示文字和分隔线
   static final void drawHintBox(int y, int colorB, int gif, boolean showHint, boolean showHint2) throws Exception {
      fillRectColor(0, 0, 128, y, colorB);
      fillRectColor(0, 116-y, 128, 23, colorB);
      if(showHint2) {
         // Stage types 23 and 17 do not show text 312 in the top bar.
         if(Level.levelNumber != 23 && Level.levelNumber != 17)
            fonts[0].drawText(graphics, GloftDEHO.getString(312), 64, y/2, 3, 1, false);
      }
      if(showHint) {
         fillRectColor(0, 8+(y-17), 128, 1, gif);
         fillRectColor(0, 116-y+2, 128, 9, gif);
      }
   }

   // 开始新关卡
   static final void beginStage() {
      barAnimStart = (int)clockMillis;
      stageSlow = false;
      isBlocked = true;
      stagePhase = 0;
      nextStage = stagePhase;
      phaseStartTime = 0;
      timeoutMs = 0;
      timeoutEnabled = true;
      stageBarHeight = 23;
      stageBarColor = 0;
      stageBarStripeColor = 0;
      findTableEntry(0, 4);
      findTableEntry(units[turnUnit].progress, 4);
      readTableEntry();
      // stageTextId takes entryValue from the entry read for this unit's progress. States 3 and 4
      // display it.
      stageTextId = entryValue;
      quizCoversBoard = true;
   }

   // 关卡开始动画: 800ms 内颜色渐变, 黑边收窄
   static final void animateStageIntro(boolean doDraw, int direction) throws Exception {
      if((int)clockMillis - barAnimStart < 800) {
         stageBarColor = blendColor(barAnimStart, 800, 0, 0, 0, 255, 255, 255);
         stageBarStripeColor = blendColor(barAnimStart, 800, 0, 0, 0, 16, 159, 255);
         // The bar height shrinks from 17+direction to 17 over 800 ms. With direction 6 it is 20
         // at 400 ms.
         stageBarHeight = 17+direction - direction*((int)clockMillis - barAnimStart)/800;
      }
      else {
         stageBarColor = 0xffffff;
         stageBarStripeColor = 0x109fff;
         stageBarHeight = 17;
      }
      if(doDraw) drawHintBox(stageBarHeight, stageBarColor, stageBarStripeColor, true, false);
   }

   // 关卡开始/结束画面的状态机, 每帧调用
   static final void drawStage() throws Exception {
      stageBarColor = 0;
      stageBarStripeColor = 0;
      stageBarHeight = 23;
      if(elapsedSince(barAnimStart) > 800)
         stageSlow = true;
      else {
         stageSlow = false;
         // The bars grow from 17 px to 23 px over 800 ms, for example to 20 px at 400 ms. After
         // that they stay at 23 and stageSlow is set.
         stageBarHeight = 17+6*elapsedSince(barAnimStart)/800;
      }
      // State 6 paints its own frame, so the bars are redrawn there only on a forced redraw.
      if(forceRedraw || stagePhase != 6) {
         graphics.setClip(0, 0, 128, 116);
         fillRectColor(0, 0, 128, stageBarHeight, stageBarColor);
         fillRectColor(0, 116-stageBarHeight, 128, stageBarHeight, stageBarColor);
      }
      if(stagePhase >= 2 && stagePhase < 9 && stagePhase != 6 && stagePhase != 7) {
         addSparkle();
         // Entries are clipped to the band between the two bars.
         graphics.setClip(0, stageBarHeight, 128, 116-2*stageBarHeight);
         updateSparkles(false, 116-stageBarHeight, true);
      }
      // && binds tighter than ||, so stateEntered gates only state 1 here. The other listed states
      // draw the player whether or not they have been entered.
      if(stateEntered && stagePhase == 1 || stagePhase == 2 || stagePhase == 3 || stagePhase == 14 || stagePhase == 13 || stagePhase == 16 || stagePhase == 4 || stagePhase == 5 || stagePhase == 15) {
         if(!labelPlaced) {
            // posX and posY carry 8 fraction bits. The label stays at the point taken on first use
            // until state 1 clears labelPlaced.
            stagePlayerX = Level.actors[Level.goalActor].posX>>8;
            stagePlayerY = (Level.actors[Level.goalActor].posY>>8)+17;
            labelPlaced = true;
         }
         if(stagePhase == 1) {
            drawSprite(graphics, Level.playerIndex+3, 18, stagePlayerX, stagePlayerY, Level.actors, true);
            drawUnitPair();
         }
         else if(stagePhase == 16) {
            drawSprite(graphics, Level.playerIndex+3, 16, stagePlayerX, stagePlayerY, Level.actors, true);
            drawUnitPair();
         }
         else if(stagePhase == 15 && (stagePhase != 15 || stateEntered)) {
            if(stateEntered) {
               drawSprite(graphics, Level.playerIndex+3, 27, stagePlayerX, stagePlayerY, Level.actors, true);
               drawUnitPair();
            }
         }
         else {
            drawSprite(graphics, Level.playerIndex+3, 14, stagePlayerX, stagePlayerY, Level.actors, true);
            drawUnitPair();
         }
      }
      if(stagePhase == 2 || stagePhase == 3 || stagePhase == 4 || stagePhase == 5 || stagePhase == 14 || stagePhase == 13 || stagePhase == 15) {
         if(stagePhase == 2)
            drawSprite(graphics, 37, 22, stagePlayerX, stagePlayerY, frames, true);
         else if(stagePhase == 3 || stagePhase == 4 || stagePhase == 5)
            drawSprite(graphics, 37, 23, stagePlayerX, stagePlayerY, frames, true);
         else if(stagePhase == 14 || stagePhase == 15 && !stateEntered)
            drawSprite(graphics, 37, 25, stagePlayerX, stagePlayerY, frames, true);
         else if(stagePhase == 13)
            drawSprite(graphics, 37, 24, stagePlayerX, stagePlayerY, frames, true);
      }
      if(stagePhase == 2 || stagePhase == 3 || stagePhase == 4 || stagePhase == 5 || stagePhase == 9)
         drawUnitPair();
      // As above, stateEntered applies only to state 1, and states 2 and 3 always draw the
      // overlay.
      if(stateEntered && stagePhase == 1 || stagePhase == 3 || stagePhase == 2) drawTextBox(150, 0, null, -15, false);
      if(stagePhase == 3) {
         // The slide runs over the first 250 ms and ends exactly on the rest position. At 250 ms,
         // 128-128*250/500 = 64 and 140*250/500 = 70, so nothing jumps when the else branch takes
         // over.
         if(elapsedSince(phaseStartTime) < 250 && stagePhase == 3) {
            burstX = 128-128*elapsedSince(phaseStartTime)/500;
            burstY = 140*elapsedSince(phaseStartTime)/500;
         }
         else {
            burstX = 64;
            burstY = 70;
         }
         fillTriangleColor(burstX-25, burstY+12, burstX-25+33, burstY-21+12, burstX+25, burstY+12, 0xffffff);
         fillTriangleColor(burstX-25, burstY+12, burstX+25, burstY+12, burstX-25+16, burstY+21+12, 0xffffff);
      }
      if(introDone && stagePhase == 3) {
         drawFramedPanel(64, 82, 95, countWrapLinesNoBreak(0, GloftDEHO.getString(stageTextId, 2), 85, true)+6, true, false, 0, 4);
         fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(stageTextId, 2), 85, true), 64, 82, 3, 0, true);
      }
      if(stagePhase == 4)
         fonts[0].drawText(graphics, GloftDEHO.getString(stageTextId, 2), 64, stageBarHeight/2, 3, 1, true);
      if(stagePhase == 9) fonts[0].drawText(graphics, GloftDEHO.getString(312), 64, stageBarHeight/2, 3, 1, false);
      switch(stagePhase){
         case 1:
            timeoutEnabled = false;
            if(!stateEntered) {
               quizCoversBoard = false;
               inventorySorted = false;
               animDone = false;
               stateEntered = true;
               phaseStartTime = (int)clockMillis;
               centerOnObjectType(5, 20);
               labelPlaced = false;
               animations[units[turnUnit].spriteIds[0]].setAnimation(21);
               Level.actors[Level.playerIndex+3].setAnimation(18);
               oneShotDone = false;
            }
            else {
               if(!oneShotDone) {
                  oneShotDone = true;
                  playSfx(1, 0, 1);
               }
               if(Level.actors[Level.playerIndex+3].isFinished()) {
                  Level.actors[Level.playerIndex+3].setAnimation(14);
                  stagePhase = 2;
                  resetSprite(37);
               }
            }
            break;
         case 2:
            if(isSpriteDone(37)) {
               introDone = false;
               stagePhase = 3;
               phaseStartTime = (int)clockMillis;
               resetSprite(35);
            }
            break;
         case 3:
            timeoutEnabled = true;
            timeoutMs = 3500;
            int[] out = tweenSize;
            nextStage = 4;
            if(elapsedSince(phaseStartTime) > 250) {
               if(!introDone) beginHold(200);
               introDone = true;
               // tweenSize serves as scratch here. Its first two entries are read back as the sizes
               // for the growing circle and line in the 250 to 500 ms window.
               if(interpolateRect((int)clockMillis, phaseStartTime+250, phaseStartTime+250+250, 60, 60, false, false, out)) fillArcColor(64-(60-out[0])/2, 70-(60-out[1])/2, 60-out[0], 60-out[1], 0, 360, 0xffffff);
               if(interpolateRect((int)clockMillis, phaseStartTime+250, phaseStartTime+250+250, 60, 0, false, true, out))
                  drawLineColor(64-out[0]/2, 70, 64+out[0]/2, 70, 0xecf5ff);
            }
            // A press is ignored for the first 500 ms so that the intro cannot be skipped at once.
            if(elapsedSince(phaseStartTime) > 500)
               if(keyStates[5] < 0) {
                  phaseStartTime = (int)clockMillis;
                  stagePhase = nextStage;
                  stateEntered = false;
               }
            break;
         case 4:
            timeoutEnabled = false;
            if(!stateEntered) {
               drawStageBanner(1);
               if(isSpriteDone(35)) {
                  startPanel(0);
                  phaseStartTime = (int)clockMillis;
                  stateEntered = true;
                  panelMeasured = false;
                  findTableEntry(units[turnUnit].progress, 15);
                  readTableEntry();
               }
            }
            else {
               drawStageBanner(0);
               drawTextBubble(entryValue, 2, 0, true);
               if(keyStates[5] < 0) {
                  // In bonus mode, or on stage type 22 once the ladder has been used, the question
                  // is skipped and play goes straight to the success path in state 14.
                  if(!Level.isSpecial && (Level.levelNumber != 22 || !ladderUsed)) stagePhase = 5;
                  else {
                     restartSlotCycle(true);
                     challengePassed = true;
                     stagePhase = 14;
                     ++clearCount;
                     answerCorrect = currentIndex == correctAnswerIndex;
                     resetSprite(37);
                  }
                  stateEntered = false;
                  panelMeasured = false;
               }
            }
            break;
         case 5:
            timeoutEnabled = false;
            if(!stateEntered) {
               stateEntered = true;
               pageShown = false;
               phaseStartTime = (int)clockMillis;
               restartSlotCycle(true);
            }
            else if(!pageShown) {
               pageShown = true;
               startPanel(0);
            }
            else if(keyStates[5] < 0) {
               if(Level.levelNumber == 22) {
                  challengePassed = true;
                  stagePhase = 14;
                  ++clearCount;
                  answerCorrect = currentIndex == correctAnswerIndex;
                  resetSprite(37);
               }
               else {
                  phaseStartTime = (int)clockMillis;
                  stagePhase = 6;
                  stateEntered = false;
                  resetAnswerList();
               }
            }
            drawStageBanner(0);
            if(Level.levelNumber == 22 && !ladderUsed) drawTextBubble(322, 0, 0, false);
            else
                drawTextBubble(212, 0, 1, false);
            break;
         case 6:
            // While screenReshown is set, scrollDirty stays set, so the slot text is redrawn every
            // frame.
            if(screenReshown) scrollDirty = true;
            timeoutEnabled = false;
            if(!stateEntered) {
               resetAnswerList();
               findTableEntry(units[turnUnit].progress, 18);
               readTableEntry();
               questionTextId = entryValue;
               panelMeasured = false;
               currentIndex = 0;
               // The correct choice is the table's entryArg minus one, compared against
               // currentIndex in state 7.
               correctAnswerIndex = entryArg-1;
               chosen = false;
               listScroll = 0;
               prepareList(units[turnUnit].progress);
               fillRectColor(0, 116-stageBarHeight, 128, stageBarHeight, stageBarColor);
               restartSlotCycle(true);
               scrollDirty = true;
               setSlot(0, 0, 99, 23, 3);
               setSlot(1, 75, 75, 22, 3);
            }
            if(!stateEntered || forceRedraw) {
               quizCoversBoard = true;
               graphics.setClip(0, 23, 128, 70);
               animateWave(82, 0, 0xa9daff, false);
               graphics.setClip(0, 0, 128, 116);
               fillRectColor(0, 0, 128, 60, 0);
               fillRectColor(0, 116-stageBarHeight, 128, stageBarHeight+20, 0);
               fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(questionTextId, 2), 118, true), 64, 3, 17, 1, true);
               stateEntered = true;
            }
            if(handleListInput(false)) {
               phaseStartTime = (int)clockMillis;
               stagePhase = 7;
               stateEntered = false;
            }
            // Clears the 44 px panel strip between the bars every frame.
            fillRectColor(42, 116-stageBarHeight, 44, stageBarHeight-17, 0);
            break;
         case 7:
            // While screenReshown is set, the entry block below reruns every frame.
            if(screenReshown) stateEntered = false;
            if(!stateEntered) {
               graphics.setClip(0, 23, 128, 70);
               animateWave(82, 0, 0xa9daff, false);
               graphics.setClip(0, 0, 128, 116);
               fillRectColor(0, 0, 128, 30, 0);
               setBlink(true);
               stateEntered = true;
               startPanel(0);
               if(currentIndex == correctAnswerIndex) {
                  // Logs 6 for a correct answer with progress remaining, 5 for a correct answer on
                  // the last step, and 4 for a wrong answer.
                  if(units[turnUnit].progress+1 < slotCount) playSfx(6, 0, 1);
                  else playSfx(5, 0, 1);
               }
               else playSfx(4, 0, 1);
            }
            else {
               int color;
               if(currentIndex == correctAnswerIndex) {
                  if(units[turnUnit].progress+1 < slotCount) {
                     color = (currentIndex == correctAnswerIndex) ? 0x2cc096 : 0xc02c2c;
                     drawFrameAt(0, 35, 176, 21, color);
                  }
               }
               else {
                  color = (currentIndex == correctAnswerIndex) ? 0x2cc096 : 0xc02c2c;
                  drawFrameAt(0, 38, 176, 21, color);
               }
               updateBlink(500);
               fillRectColor(0, 0, 128, 30, 0);
               if(currentIndex == correctAnswerIndex) {
                  if(blinkState) fonts[0].drawText(graphics, GloftDEHO.getString(208), 64, 15, 3, 1, true);
                  if(units[turnUnit].progress+1 < slotCount) {
                     fonts[0].drawText(graphics, GloftDEHO.getString(210), 64, 45, 3, 1, true);
                     drawActionIcon(9, 64, 76);
                  }
                  else
                     fonts[0].drawText(graphics, GloftDEHO.getString(303), 64, 48, 3, 1, true);
               }
               else {
                  if(blinkState) fonts[0].drawText(graphics, GloftDEHO.getString(209), 64, 15, 3, 1, true);
                  fonts[0].drawText(graphics, GloftDEHO.getString(211), 64, 48, 3, 1, true);
                  drawActionIcon(4, 64, 74);
               }
               if(keyStates[5] < 0) {
                  challengePassed = currentIndex == correctAnswerIndex;
                  stateEntered = false;
                  quizCoversBoard = false;
                  if(currentIndex == correctAnswerIndex) {
                     stagePhase = 14;
                     // clearCount rises only on the second and later correct answers in a row. A
                     // wrong answer resets the streak.
                     if(repeatedWin) ++clearCount;
                     repeatedWin = true;
                  }
                  else {
                     stagePhase = 13;
                     repeatedWin = false;
                  }
                  answerCorrect = currentIndex == correctAnswerIndex;
                  resetSprite(37);
                  restartSlotCycle(true);
               }
            }
            break;
         case 9:
            timeoutEnabled = false;
            if(!stateEntered) {
               stateEntered = true;
               if(stagePhase == 9) {
                  advanceReady = false;
                  findTableEntry(units[turnUnit].progress, 8);
                  playSfx(7, 0, 1000);
               }
               else if(stagePhase == 13) findTableEntry(units[turnUnit].progress-1, 13);
               else
                  findTableEntry(0, 14);
               restartSlotCycle(true);
               startPanel(0);
               panelHidden = false;
               panelMeasured = false;
               // Pages through table entries. While canProceed is false, each press reads the next
               // entry. Once a read returns true, the next press leaves for state 17.
               canProceed = readTableEntry();
               // entryArg 99 marks a text-only page. It is drawn with drawMessage and no
               // sprite.
               if(entryArg == 99)
                  pageShown = true;
            }
            else {
               if(keyStates[6] < 0) {
                  advanceReady = true;
                  canProceed = true;
                  if(Level.isSpecial) answerCorrect = true;
               }
               if(pageShown && keyStates[5] < 0 || advanceReady) {
                  if(canProceed) {
                     if(stagePhase == 9) {
                        stateEntered = false;
                        canProceed = false;
                        phaseStartTime = (int)clockMillis;
                        advanceStep(false);
                        if(units[turnUnit].progress < slotCount)
                           if(soundOn) GloftDEHO.stopSound(0);
                        if(units[turnUnit].progress != slotCount) {
                           if(cycleDirections) {
                              byte dirX = Level.spawnPoints[Level.spawnIndex][0];
                              byte dirY = Level.spawnPoints[Level.spawnIndex][1];
                              // The modulo wraps Level.spawnIndex so that successive spawns cycle
                              // through every entry of Level.spawnPoints.
                              Level.spawnIndex = (Level.spawnIndex+1)%Level.spawnPoints.length;
                              // Unit positions are shifted right by 6, which divides them by 64,
                              // before they are passed to spawnAt.
                              Level.spawnAt(units[turnUnit].position[0]>>6, units[turnUnit].position[1]>>6, false, dirX, dirY);
                           }
                           else
                              Level.spawnAt(units[turnUnit].position[0]>>6, units[turnUnit].position[1]>>6, false, 0, 1);
                        }
                        else
                           Level.spawnAt(units[turnUnit].position[0]>>6, units[turnUnit].position[1]>>6, false, 0, 1);
                        setBlink(true);
                        liftDone = true;
                        stagePhase = 17;
                     }
                     else {
                        if(stagePhase == 14) {
                           cycleDirections = false;
                           units[turnUnit].progress = slotCount;
                        }
                        stagePhase = 17;
                     }
                     panelHidden = true;
                     restartSlotCycle(true);
                  }
                  else {
                     panelMeasured = false;
                     canProceed = readTableEntry();
                     pageShown = false;
                     panelHidden = false;
                  }
               }
               graphics.setClip(0, 0, 128, 116);
               if(!pageShown) {
                  pageShown = true;
                  panelMeasured = false;
                  phaseStartTime = (int)clockMillis;
                  drawSprite(graphics, entryArg, 0, 0, 116, frames, true);
               }
               if(!panelHidden)
                  if(entryArg == 99) drawMessage(entryValue, 2);
                  else {
                     drawTextBubble(entryValue, 2, 0, false);
                     drawSprite(graphics, entryArg, 0, 0, 116, frames, true);
                  }
            }
            break;
         case 10:
            timeoutEnabled = false;
            if(!stateEntered) {
               centerOnUnitNoLift(turnUnit);
               screenState = 47;
               subState = 97;
               stepSetUp = false;
               actionStartTime = (int)clockMillis;
               animDone = true;
               autoAdvance = false;
               // Leaves stateEntered false so that the next frame runs the entry block of state 9.
               stagePhase = 9;
               stateEntered = false;
               unitsNeedReset = true;
            }
            break;
         case 13:
            timeoutEnabled = false;
            if(isSpriteDone(37)) {
               stagePhase = 16;
               stateEntered = false;
            }
            break;
         case 14:
            timeoutEnabled = false;
            ladderUsed = true;
            if(isSpriteDone(37)) {
               stagePhase = 15;
               stateEntered = false;
            }
            break;
         case 15:
            timeoutEnabled = false;
            if(!stateEntered) {
               Level.actors[Level.playerIndex+3].setAnimation(27);
               stateEntered = true;
            }
            else if(Level.actors[Level.playerIndex+3].isFinished()) {
               Level.actors[Level.playerIndex+3].setAnimation(18);
               stagePhase = 10;
               stateEntered = false;
            }
            break;
         case 16:
            timeoutEnabled = false;
            if(!stateEntered) {
               Level.actors[Level.playerIndex+3].setAnimation(16);
               stateEntered = true;
            }
            else if(!actionAnimPlaying) {
               dieStepsApplied = false;
               stagePhase = 17;
               stateEntered = false;
            }
      }
      // 超时后自动进入下一状态
      if(elapsedSince(phaseStartTime) > timeoutMs && timeoutEnabled) {
         phaseStartTime = (int)clockMillis;
         stagePhase = nextStage;
         stateEntered = false;
      }
   }

   // 绘制带阴影和圆角的对话框
   static final void drawFramedPanel(int x, int y, int width, int height, boolean centered, boolean showTab, int tabOffset, int style) {
      if(centered) {
         // With centered set, (x, y) is the panel centre and is converted to the top-left corner
         // here.
         x -= width/2;
         y -= height/2;
      }
      // The shadow is offset 2 to 3 px right and down, and the rounded corners are cut 3 px in.
      fillRectColor(x+3+2, y+3, width-6+1, height+1, 0);
      fillRectColor(x+2, y+3+3, width+1, height-6+1, 0);
      // Corner sprites are drawn only when the panel is wider than 6 px and subState is not 165.
      if(width > 6 && subState != 165) {
         drawSprite(graphics, 11, 30, x+width+2, y+3+1, frames, true);
         drawSprite(graphics, 11, 31, x+2+1, y+height+3-1, frames, true);
         drawSprite(graphics, 11, 32, x+width+2-1, y+height+3-1, frames, true);
      }
      int borderColor = 6328552;
      // Styles 1 and 3 share one border colour, and styles 2 and 4 share another. Any other style
      // keeps the default.
      if(style != 3 && style != 1) {
         if(style == 4 || style == 2) borderColor = 3385933;
      }
      else borderColor = 15681137;
      drawRectColor(x+3, y, width-6, height, 16777215);
      drawRectColor(x+3, y+1, width-6, height-2, borderColor);
      drawRectColor(x, y+3, width, height-6, 16777215);
      drawRectColor(x+1, y+3, width-2, height-6, borderColor);
      // Only styles 1 and 2 get a tinted fill. All others are white.
      if(style != 2 && style != 1) fillRectColor(x+2, y+2, width-4+1, height-4+1, 16777215);
      else fillRectColor(x+2, y+2, width-4+1, height-4+1, style == 2 ? 15004898 : 16763337);
      if(width > 6 && subState != 165) {
         // Styles 3 and 4 reuse the corner frames of styles 1 and 2. Each corner has three frames,
         // starting at 17, 20, 23 and 26.
         int corner = style != 3 && style != 4 ? style : style-2;
         drawSprite(graphics, 11, 17+corner, x+1, y+1, frames, true);
         drawSprite(graphics, 11, 20+corner, x+width-1, y+1, frames, true);
         drawSprite(graphics, 11, 23+corner, x+1, y+height-1, frames, true);
         drawSprite(graphics, 11, 26+corner, x+width-1, y+height-1, frames, true);
      }
      // The tab hangs from the bottom edge 14 px from the left, moved left by tabOffset, and
      // appears only on panels wider than 14 px.
      if(showTab && width > 14) drawSprite(graphics, 11, 29, x+14-tabOffset, y+height, frames, true);
   }


/* static fields (flat global state) */

    static final void drawListPanel(int frame, boolean drawTable, int fromItem, int count, int selectedIdx, int selectedSubIdx, int x, int y, int w, boolean w2, int count2) throws Exception
    {
        drawListPanelFlags(frame, drawTable, fromItem, count, selectedIdx, selectedSubIdx, x, y, w, w2, count2, false, null);
    }

    static final void drawListPanelFlags(int frame, boolean drawTable, int fromItem, int count, int selectedIdx, int selectedSubIdx, int x, int y, int w, boolean w2, int count2, boolean withFlags, int[] allowedFlags) throws Exception
    {
        drawListPanelFull(frame, drawTable, fromItem, count, selectedIdx, selectedSubIdx, x, y, w, w2, count2, withFlags, allowedFlags, false, false);
    }

    /**
     * Inside this method w is used as the left edge, x as the top edge and y as the panel width,
     * so text wraps at y - 8. drawListPanel and drawListPanelFlags pass their x, y, w into these
     * slots in that order.
     */
    static final void drawListPanelFull(int frame, boolean drawTable, int fromItem, int count, int selectedIdx, int selectedSubIdx, int w, int x, int y, boolean highlightAll, int count2, boolean withFlags, int[] allowedFlags, boolean subText, boolean blink) throws Exception
    {
        // The panel height is measured only once and cached in panelHeight until listPanelMeasured is
        // cleared. A caller that switches to a list with other text or another count must clear
        // listPanelMeasured first, or the frame keeps the old height.
        if(!listPanelMeasured)
        {
            menuIndex = 0;
            headerHeight = 0;
            if(frame != -1)
                headerHeight = countWrapLines(0, GloftDEHO.getString(frame), y-8, subText);

            panelHeight = 8 + headerHeight + 5;

            if(drawTable)
            {
                for(int i = 0; i < count; i ++)
                {
                    panelHeight += 1 + countWrapLines(0, GloftDEHO.getString(fromItem+i), y-8, true);
                }
            }
            listPanelMeasured = true;
        
        }

        drawFramedPanel(w, x, y, panelHeight, false, false, 0, count2);

        updateBlink(500);

        if(frame != -1 && (!blink || (blink && blinkState)))
        {
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(frame), y - 8 , subText), w + 4, x + 4, 20, subText ? 1 : 0);
        }

        if(drawTable)
        {
            for(int i = 0; i < count; i ++)
            {

                // The selected row's text is drawn only when highlightAll is set. Other rows
                // always draw, with style 0; the selected row uses style 1.
                if(i == selectedIdx && highlightAll || i != selectedIdx)
                {
                    // Rows sit on a 17 px pitch below the header: row i starts at x + 4 +
                    // headerHeight + (i + 1) + 16 * i. For example, row 2 starts at x + 39 +
                    // headerHeight, and its text is 2 px lower.
                    fonts[0].drawText(graphics, GloftDEHO.getString(fromItem+i), w + 4 + (frame == -1 ? 0 : 14), x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 2, 20, i == selectedIdx ? 1 : 0);
                }
                // A null allowedFlags shows the right-hand box on every row. Otherwise 0 hides it,
                // -1 shows "X" and any other value is shown as a number. withFlags reads
                // allowedFlags[i], so it needs a non-null array at least count long.
                if(allowedFlags == null || (allowedFlags != null && allowedFlags[i] != 0))
                {
                    if(withFlags)
                    {
                        if(allowedFlags[i] != -1)
                        {
                            drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i), allowedFlags[i]);
                        }
                        else
                        {
                            fonts[0].drawText(graphics, "X", w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 2, 20, 0, true);
                        }
                    }else
                    {
                        // Without flags, only the row at selectedSubIdx gets a box, always showing
                        // 30.
                        if(i == selectedSubIdx)
                        {
                            drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i), 30);
                        }
                    }
                }
            }
            // No cursor sprite is drawn while subState is 165.
            if(subState != 165)
                drawSprite(graphics, 11, 16+(0), w + 4 + (frame == -1 ? 0 : 14), x+4 + headerHeight + (1 * (selectedIdx + 1)) + (16 * selectedIdx), frames, true);

        }

    }

    /**
     * Same measuring and drawing as drawListPanelFull, but only half of the entries are shown at a
     * time. The frame always runs down to y 115, whatever panelHeight holds.
     */
    static final void drawSplitListPanel(int frame, boolean drawTable, int fromItem, int count, int selectedIdx, int selectedSubIdx, int w, int x, int y, boolean highlightAll, int count2, boolean withFlags, int[] allowedFlags, boolean subText, boolean blink) throws Exception
    {
        if(!listPanelMeasured)
        {
            menuIndex = 0;
            headerHeight = 0;
            if(frame != -1)
                headerHeight = countWrapLines(0, GloftDEHO.getString(frame), y-8, subText);

            panelHeight = 8 + headerHeight + 5;

            if(drawTable)
            {
                for(int i = 0; i < count; i ++)
                {
                    panelHeight += 1 + countWrapLines(0, GloftDEHO.getString(fromItem+i), y-8, true);
                }
            }
            listPanelMeasured = true;
        
        }
        drawFramedPanel(w, x, y, 116 - x - 1, false, false, 0, count2);

        updateBlink(500);

        if(frame != -1 && (!blink || (blink && blinkState)))
        {
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(frame), y - 8 , subText), w + 4, x + 4, 20, subText ? 1 : 0);
        }

        if(drawTable)
        {
            // The first half is shown in left mode while menuIndex is below 3, or in right mode
            // when cursorDir is 0. Otherwise the second half is shown. With count 6 the halves are
            // entries 0-2 and 3-5; for an odd count, the middle entry falls into the second half.
            if((menuIndex < 3 && isGcPending) || (cursorDir == 0 && !isGcPending))
            {
                GloftDEHO.drawArrow(graphics, 64, 101, 11, 0, true, true);
                for(int i = 0; i < count/2; i ++)
                {

                    if(i == selectedIdx && highlightAll || i != selectedIdx)
                    {
                        fonts[0].drawText(graphics, GloftDEHO.getString(fromItem+i), w + 4 + (frame == -1 ? 0 : 14), x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 2 + 6, 20, i == selectedIdx ? 1 : 0);
                    }
                    if(allowedFlags == null || (allowedFlags != null && allowedFlags[i] != 0))
                    {
                        if(withFlags)
                        {
                            if(allowedFlags[i] != -1)
                            {
                                drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 6, allowedFlags[i]);
                            }
                            else
                            {
                                fonts[0].drawText(graphics, "X", w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 2 + 6, 20, 0, true);
                            }
                        }else
                        {
                            if(i == selectedSubIdx)
                            {
                                drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 6, 30);
                            }
                        }
                    }
                }
                
            }else
            {
                GloftDEHO.drawArrow(graphics, 64, 39, 11, 0, true, false);
                // Second-half rows are re-based to i - count/2, so they reuse the same slot
                // positions as the first half.
                for(int i = count/2; i < count; i ++)
                {

                    if(i == selectedIdx && highlightAll || i != selectedIdx)
                    {
                        fonts[0].drawText(graphics, GloftDEHO.getString(fromItem+i), w + 4 + (frame == -1 ? 0 : 14), x + 4 + headerHeight + (1 * (i-count/2 + 1)) + (16 * (i-count/2)) + 2 + 6, 20, i == selectedIdx ? 1 : 0);
                    }
                    if(allowedFlags == null || (allowedFlags != null && allowedFlags[i] != 0))
                    {
                        if(withFlags)
                        {
                            if(allowedFlags[i] != -1)
                            {
                                drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i-count/2 + 1)) + (16 * (i-count/2)) + 6, allowedFlags[i]);
                            }
                            else
                            {
                                fonts[0].drawText(graphics, "X", w + y - 20 + 3, x + 4 + headerHeight + (1 * (i-count/2 + 1)) + (16 * (i-count/2)) + 2 + 6, 20, 0, true);
                            }
                        }else
                        {
                            if(i == selectedSubIdx)
                            {
                                drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i-count/2 + 1)) + (16 * (i-count/2)) + 6, 30);
                            }
                        }
                    }
                }
            }
            if(subState != 165)
                drawSprite(graphics, 11, 16+(0), w + 4 + (frame == -1 ? 0 : 14), x+4 + headerHeight + (1 * (selectedIdx%(count/2) + 1)) + (16 * (selectedIdx%(count/2))) + 5, frames, true);

        }
    }

    static final void drawNumberBox(int w, int x, int num)
    {
        // The number is right-aligned to w, and its box sprite sits 8 px to the right.
        fonts[0].drawText(graphics, "" + num, w, x + 2, Graphics.TOP | Graphics.RIGHT, 0, true);
        drawSprite(graphics, 52, 2, w + 8, x + 9, frames, true);
    }

    static final void drawLapIcons(int max, boolean includePackedBits, int mode, int spinAngleHint, boolean selectBefore) throws Exception
    {
        // Slots are spaced 30 px apart and centred on x 64. For example, max 3 gives x 34, 64 and
        // 94.
        int x = 64 - ((max - 1) * 30 )/ 2;
        for(int i = 0; i < (0+1); i ++)
        {
            for(int j = 0; j < max; j ++)
            {
                if(selectBefore)
                    drawSprite(graphics, Level.playerIndex+4, 14, x + j * 30 + spinAngleHint, 48 + i * 46, Level.actors, true);

                // mode -1 draws every slot and -2 draws those before progress. mode >= 0 draws
                // every slot except mode; with includePackedBits, only slot mode is drawn.
                if(!includePackedBits && mode == -1
                    || !includePackedBits && mode == -2 && j < units[turnUnit].progress 
                    || !includePackedBits && mode >= 0 && mode != j
                    || includePackedBits && mode == j
                    )
                {
                    drawLapIcon(x + j * 30 + spinAngleHint, 48 + i * 46, true, 7, false);
                }
                // slotFigureX/Y (the figure) follow the slot highlighted by the same mode rules.
                if(includePackedBits && j == mode || !includePackedBits && mode == -2 && j == units[turnUnit].progress)
                {
                    slotFigureX = (x + j * 30) + spinAngleHint;
                    slotFigureY = 48 + i * 46;
                }
            }
        }
        // These values set the band area waveLapIcons redraws: rows 2 to 47.
        wobbleRowSpan = 46;
        wobbleTopRow = 2;

    }

    static final boolean waveLapIcons(int mode) throws Exception
    {
        int spinAngle;
        // Only every third scanline starts a band, each clipped to 3 px. With wobbleTopRow 2 and
        // wobbleRowSpan 46, bands start at y 3, 6, ... 45.
        for(int i =  wobbleTopRow; i <  wobbleTopRow+wobbleRowSpan; i ++)
        {
            if((i%3) == 0)
            {

                graphics.setClip(0, i, 128, 3);

                // Each band is shifted sideways by sin(wobbleAngle) * wobbleAmplitude / 2. wobbleAngle
                // steps 15 per band and wraps modulo 255, so neighbouring bands get different
                // offsets.
                spinAngle = GloftDEHO.fromFixed(GloftDEHO.sin(wobbleAngle) * wobbleAmplitude / 2);

                drawLapIcons(slotCount, false, mode, spinAngle, false);

                wobbleAngle = (wobbleAngle + 15)%255;

                graphics.setClip(0, 0, 128, 116);

                int spinningSelected = 0;

                // A black bar centred on the band grows from 0 to 4 px over 800 ms. At 800 ms it
                // is taller than the 3 px band, so the band is covered.
                spinningSelected = (4 * elapsedSince(actionStartTime) ) / 800; 
                fillRectColor(0, i-spinningSelected/2, 128, spinningSelected, 0x000000);

            }
        }

        // The unshifted slots are drawn last, so the slot picked by mode sits on top of the
        // shifted bands.
        drawLapIcons(slotCount, true, mode, 0, false);

        // wobbleAmplitude ramps linearly from 0 to 12 over 800 ms; at 400 ms it is 6. After 800 ms it
        // is pinned at 12 and the method returns true.
        wobbleAmplitude = (12 * elapsedSince(actionStartTime) ) / 800;

        if(elapsedSince(actionStartTime) > 800)
        {
            wobbleAmplitude = 12;
            return true;
        }
        return false;
    }

    static final void drawLapIcon(int x, int y, boolean forceFrame, int actorFrame, boolean unusedFlag) throws Exception
    {
            // The frame is overwritten unless forceFrame is false and actorFrame is -1; in that case the
            // sprite keeps its current frame.
            if(forceFrame || (forceFrame == false && actorFrame != -1))
                Level.actors[Level.playerIndex+3].frame = actorFrame;

            drawSprite(graphics, Level.playerIndex+3, 17, x, y, Level.actors, true);

    }

    static final void drawLoadingScreen(boolean withImage, boolean hideScore) throws Exception
    {
        // The static top part is drawn once and then kept until menuBackdropDrawn is cleared or
        // forceRedraw is set. The progress bar below is redrawn on every call.
        if(!menuBackdropDrawn || forceRedraw)
        {

            drawSmallDialog(false, -1);

            fillRectColor(0, 0, 128, 56, 0xffffff);
            fillRectColor(0, 43, 128, 2, 0x87ccff);
            drawLineColor(0, 56, 128, 56, 0x6090e8);
            drawLineColor(0, 57, 128, 57, 0x000000);

            if(!withImage && !hideScore)
            {
                fonts[0].drawText(graphics, GloftDEHO.getString(96), 64, 22, Graphics.TOP | Graphics.HCENTER, 0, true);
            }else
            {
                fonts[0].drawText(graphics, GloftDEHO.getString(96), 128-4, 25, Graphics.TOP | Graphics.RIGHT, 0, true);
            }

            if(withImage)
                if(frames[19+humanCharByLevel[Level.levelNumber]] != null)
                    drawSprite(graphics, 19+humanCharByLevel[Level.levelNumber], 0, 0, 42, frames, true);

            menuBackdropDrawn = true;
        }

        fillRectColor( 8, 104, 112, 6, 0xffffff);
        int spinFrame;

        // The bar grows 11 px per loadBarTenths step and is capped at 110. For example, 5 gives
        // 55 and 10 or more fills it.
        if((spinFrame = (110 * loadBarTenths) / 10 ) > 110)
            spinFrame = 110;

        fillRectColor(9, 105, spinFrame, 4, 0xcc1212);

        // On every multiple of 11, including 0, loadingTextId is reset and at once replaced with the
        // string id 115 + difficulty.
        if(loadBarTenths % 11 == 0)
            loadingTextId = -1;

        if(loadingTextId == -1)
            loadingTextId = 115+Level.levelNumber;

        String score = null;
        int hwidth = 0, hheight = 0;

        if(withImage)
        {
            score = wrapText(0, GloftDEHO.getString(loadingTextId), 114, false);
            hwidth = countWrapLines(0, GloftDEHO.getString(loadingTextId), 124, false);
            hheight = fonts[0].getLineHeight() + (fonts[0].widths[0]&0xFF) + 1;
        }

        if(withImage)
            drawBandPanel(72, 52, 1);

        if(withImage)
        {
            if(loadingTextId != -1)
            {
                fonts[0].drawText(graphics, score, 64, 74 - hheight/2 + 1 - 5 - 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                fonts[0].drawText(graphics, GloftDEHO.getString(26+humanCharByLevel[Level.levelNumber]), 128-6, 74 + hwidth/2 - hheight/2 + 1 - 7 - 1, Graphics.TOP | Graphics.RIGHT, 1);
            }
        }

    }

    static final void queueStateJump(int x, int y, int jumpSubState, int jumpScreen, boolean checkLeft, boolean applyJump)
    {
        // Only the second pair of coordinates and applyJump are stored.
        queuedJumpStep = jumpSubState;
        queuedScreen = jumpScreen;
        queuedJumpEnabled = applyJump;
        jumpQueued = true;
    }

    static final void drawKeypadHints(boolean isDlgDisplay) throws Exception
    {
        drawRectColor(4, 21, 119, 73, 0xffffff);
        if(isDlgDisplay == false)
        {
            graphics.setColor(0xf84422);
            graphics.fillRect(1, 53, 9, 9);
            graphics.fillRect(119, 53, 8, 9);

            graphics.fillRect(60, 18, 9, 8);
            graphics.fillRect(60, 90, 9, 8);

            Sprite.bold = true;

            // Each digit is drawn twice, first with style 0 and then with style 1 at a one-pixel
            // offset. Sprite.bold is set before each label.
            fonts[0].drawText(graphics, "4", 4, 63, Graphics.LEFT | Graphics.VCENTER, 0, true);

            Sprite.bold = true;

            fonts[0].drawText(graphics, "6", 128, 63, Graphics.RIGHT | Graphics.VCENTER, 0, true);

            Sprite.bold = true;

            fonts[0].drawText(graphics, "2", 66, 20, Graphics.TOP | Graphics.HCENTER, 0, true);

            Sprite.bold = true;

            fonts[0].drawText(graphics, "8", 66, 107, Graphics.BOTTOM | Graphics.HCENTER, 0, true);

            Sprite.bold = true;

            fonts[0].drawText(graphics, "4", 3, 62, Graphics.LEFT | Graphics.VCENTER, 1, true);

            Sprite.bold = true;

            fonts[0].drawText(graphics, "6", 127, 62, Graphics.RIGHT | Graphics.VCENTER, 1, true);

            Sprite.bold = true;

            fonts[0].drawText(graphics, "2", 65, 19, Graphics.TOP | Graphics.HCENTER, 1, true);

            Sprite.bold = true;

            fonts[0].drawText(graphics, "8", 66, 108, Graphics.BOTTOM | Graphics.HCENTER, 1, true);
        }
        graphics.setClip(0, 0, 128, 116);
    }

    static final void drawHeaderTitle(boolean isSmallDialog) throws Exception
    {
        drawTitleBar(isSmallDialog, 25);
    }

    static final void drawTitleBar(boolean isSmallDialog, int titleResId) throws Exception
    {
        drawTitleBarCore(isSmallDialog, titleResId, 3, 99, false);
    }

    static final void drawTitleBarCore(boolean isSmallDialog, int titleResId, int x, int y, boolean asPopup) throws Exception
    {
        if(isSmallDialog)
        {
            fonts[0].drawText(graphics, GloftDEHO.getString(titleResId), 2, 112, Graphics.BOTTOM | Graphics.LEFT, 0, true);
            return;
        }

        fonts[0].measureText(GloftDEHO.getString(titleResId));

        // panelWidth is taken from Sprite.textWidth as it stands after measureText, plus 4 px.
        panelWidth = Sprite.textWidth + 4;

        int offset = 0;
        // A popup bar is centred on x rather than starting there.
        if(asPopup)
            offset = panelWidth/2;

        drawRectColor(x+1-offset, y, panelWidth-3, 14+1+1, 0x000000);
        fillRectColor(x-offset, y, panelWidth, 14+1+1, 0xef3665);

        fonts[0].drawText(graphics, GloftDEHO.getString(titleResId), x+2-offset, y, Graphics.TOP | Graphics.LEFT, 1, true);
    }

    static final void drawDieFaceIcon()
    {
        if(cameraLocked)
            return;
        if(units[turnUnit].health > 0)
        {
            // The concentric filled circles are drawn only while the unit has health. Otherwise
            // sprite 13 is reset and scrollDirty cleared.
            fillArcColor(136, 146, 36, 36, 0, 360, 0xffffff);
            fillArcColor(137, 147, 34, 34, 0, 360, 0x109fff);
            fillArcColor(140, 150, 28, 28, 0, 360, 0xffffff);
            // dieFace is 1-based: 1 selects frame 7.
            drawSprite(graphics, 13, 7 + (dieFace - 1), 153, 88, frames, true);
            return;
        }
        resetSprite(13);
        scrollDirty = false;
    }

    static final void drawBanner(int type)
    {
        drawBannerAt(type, 0);
    }

    static final void drawBannerAt(int type, int yOffset)
    {
        drawBannerBox(type, yOffset, 12);
    }

    static final void drawBannerBox(int type, int yOffset, int height)
    {
        fillRectColor(0, 84-yOffset, 128, 2, 0xffffff);
        fillRectColor(0, 86-yOffset, 128, 18, 0x000000);
        // The inner band is centred on y 95 minus yOffset. For example, height 12 gives a top of
        // 89 and 8 px of height.
        fillRectColor(0, 95-height/2-yOffset, 128, height-4, 0xaeb8fc);
        drawSprite(graphics, 35, type, 0, 116-yOffset-4+2, frames, true);
    }

    static final void animateWave(int height, int type, int color, boolean isScrollingDown) throws Exception
    {
        boolean endReached = false;
        waveX = 0;
        // The band is centred vertically in the 116 px area; for example, height 40 gives a top of
        // 38.
        waveY  = (116-height)/2;

        fillRectColor(0, (116-height)/2, 128, height, color);

        // The whole sweep runs inside one call. Columns advance 5 px until x passes 128, and each
        // column's rows start 1 px lower, wrapping within 8 px.
        while(!endReached)
        {
            int tempx = waveX;
            for(int tempy = waveY; tempy <= ((116-height)/2 + height); tempy += 8)
            {
                if(isScrollingDown)
                {
                    // When scrolling down, tiles inside the inner rectangle (17 < x < 117, 8 < y <
                    // 98) are skipped, so only a border is painted.
                    if( !(tempx > 17 && tempx < 117 && tempy > 8 && tempy < 98))
                    {
                        drawSprite(graphics, 65, 0, tempx, tempy, frames, true);
                    }
                }
                else
                    drawSprite(graphics, 65, 0, tempx, tempy, frames, true);
            }
            waveX += 5;
            waveY += 1;
            if((waveY - (116-height)/2) >= 8)
                waveY = (116-height)/2;
            endReached = waveX > 128;
        }
    }

    static final void prepareList(int nentries) throws Exception {
        totalHeight = 0;
        findTableEntry(nentries, 19);
        readTableEntry();
        // listStart and listCount come from entryValue and entryArg as left by readTableEntry.
        listStart = entryValue;
        listCount = entryArg;

        for (int i = 0; i < listCount; i++)
            totalHeight += countWrapLines(0, GloftDEHO.getString(listStart + i, 2), 113-4, false);

        // This adds an 8 px gap between entries plus 16 px padding. For example, 3 entries add 16
        // + 16. With listCount 0 the gap term is -8.
        totalHeight += (8) * (entryArg - 1);
        totalHeight += 16;
    }

    /**
     * Returns {@code true} once the list should close: in read-only mode
     * ({@code dismissOnly}) as soon as key 5 is pressed, otherwise once the
     * chosen entry has blinked for more than 1050 ms.
     */
    static final boolean handleListInput(boolean dismissOnly) throws Exception
    {
        // A key counts as pressed when its state byte is negative. Index 1 moves up, 2 moves down
        // and 5 chooses. Up and down are ignored once an entry is chosen or in read-only mode.
        if (keyStates[1] < 0 && !chosen && !dismissOnly)
        {
            currentIndex--;
            if (currentIndex < 0) currentIndex = 0;
            if (currentIndex < 2) listScroll = 0;
        }
        else if (keyStates[2] < 0 && !chosen && !dismissOnly)
        {
            currentIndex++;
            if (currentIndex > listCount - 1) currentIndex = listCount - 1;
            // Scrolling keeps the highlighted entry second from the top. For example, currentIndex
            // 4 gives listScroll 3, while indexes 0 and 1 keep listScroll at 0.
            if (currentIndex >= 2) listScroll = currentIndex - 1;
        }
        else if (keyStates[5] < 0)
        {
            // Read-only mode closes at once.
            if (dismissOnly) return true;
            chosen    = true;
            setBlink(true);

            // The choice time is stored truncated to int. The blink then runs until
            // elapsedSince(phaseStartTime) passes 1050 ms.
            phaseStartTime = (int)clockMillis;
        }

        // Nothing in this method clears chosen, so the caller must reset it before reopening the
        // list.
        if (chosen && !dismissOnly)
        {
            updateBlink(200);

            if (elapsedSince(phaseStartTime) > 1050)
                return true;
        }

        if (dismissOnly)
            drawBandPanel(60, 35, 2);
        else
            drawBandPanel(65, 54, 2);

        if (dismissOnly)
        {
            // Read-only form: a single icon (base 40) + wrapped text.

            drawSprite(graphics, 5, 40 + correctAnswerIndex, 5, 60, frames, true);
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(listStart + correctAnswerIndex, 2), 113-4, false), 15, 60, Graphics.LEFT | Graphics.VCENTER, 0);
        }
        else
        {
            int hdiff;
            if ((hdiff = (currentIndex - listScroll)) == (currentIndex - listScroll))
            {

                // not blinking or blink on
                if (!chosen || (chosen && blinkState))
                {
                    fillRectColor(0, 41, 128, 48, 0xa9daff);

                }
            }

            if ((hdiff != (currentIndex - listScroll)) || !chosen || (chosen && blinkState))
            {
                drawSprite(graphics, 5, 48 - 8 + (hdiff + listScroll), 5, 68, frames, true);
            }

            // The text y works out to 65 for the top visible row and 64 otherwise.
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(listStart + listScroll + hdiff, 2), 96, false), 15, 60 + (hdiff == 0 ? 1 : 0) - 17 + 21, Graphics.LEFT | Graphics.VCENTER, 0);

            // When three or more entries remain from listScroll, the middle rows show both arrows.
            // The first visible row shows only the lower arrow, and the last only the upper one.
            if(listCount - listScroll >= 3)
            {
                if(hdiff == 0)
                    GloftDEHO.drawArrow(graphics, 5, 44+43, 6, 0, true, true);
                else if(hdiff == listCount - listScroll - 1)
                    GloftDEHO.drawArrow(graphics, 5, 44, 6, 0, true, false);
                else
                {
                    GloftDEHO.drawArrow(graphics, 5, 44, 6, 0, true, false);
                    GloftDEHO.drawArrow(graphics, 5, 44+43, 6, 0, true, true);
                }
            }
            else
            {
                if(hdiff == 0)
                    GloftDEHO.drawArrow(graphics, 5, 44+43, 6, 0, true, true);
                else if(hdiff == 1)
                    GloftDEHO.drawArrow(graphics, 5, 44, 6, 0, true, false);
            }
        }
        return false;
    }

    static final void setTopBarMessage(int index, int nextIndex)
    {
        topBarRightDirty = true;
        barTextId = index;
        barMessageIcon = nextIndex;
        animating2 = false;

    }

    static final void clearTopBarMessage()
    {
        topBarRightDirty = true;
        barTextId = -1;
        barMessageIcon = -1;
    }

    static final void drawRow(boolean isActive, boolean inProgress, int index) throws Exception
    {
        int y = 13 + index * 16;
        if(isActive)
        {
            fillRectColor(0, y+4, 128, 15, 0x70a8f0);
            fonts[0].drawText(graphics, GloftDEHO.getString(244+index), 7, y + 2 + 5 - 4, Graphics.TOP | Graphics.LEFT, 1, true);
        }
    }

    static final void drawStatus(int index, boolean ready, boolean isPaused, boolean errorVisible, boolean isPlaying, int hiddenNumberRes, int spinAngle) throws Exception
    {
        if(hiddenNumberRes != -1 || spinAngle != -1)
        {

            fillRectColor(0, 80, 128, 16, 0xa9daff);
        
            fonts[0].drawText(graphics, GloftDEHO.getString(hiddenNumberRes)+": +"+(spinAngle), 10, 80, Graphics.TOP | Graphics.LEFT, 0);
        }

        if(!errorVisible)
        {
            fonts[0].drawText(graphics, GloftDEHO.getString(259), 10, 103, Graphics.LEFT | Graphics.VCENTER, 1);
        }
        else
        {
            // The text is drawn only on calls where updateBlink returns true.
            if(updateBlink(500))
            {

                fonts[0].drawText(graphics, GloftDEHO.getString(9), 10, 103, Graphics.LEFT | Graphics.VCENTER, 1, true);

            }
        }

        if(isPlaying)
        {
            drawCenteredNumber(totalPoints, 128-32, 99, isPaused);
        }

    }

    static final void drawLapTally(int iconVert) throws Exception
    {

        fonts[0].drawText(graphics, GloftDEHO.getString(257), 64, 92-iconVert-2, Graphics.TOP | Graphics.HCENTER, 1, false);

        int hspace = 19+1;
        // The row width is slotCount * 20 - 1, centred on x 64. For example, 4 slots give 79, with
        // the first icon at x 34.
        int hwidth = (slotCount * hspace) - 1 ;

        if(elapsedSince(actionStartTime) < 2000)
            updateBlink(200);

        for(int i = 0; i < slotCount; i ++)
        {
            // Slots before progress use frame 17 and slots after it use 18. The active slot
            // alternates with the blink during the first 2000 ms, then stays on 17.
            if(i >= units[turnUnit].progress && (i != units[turnUnit].progress || (((elapsedSince(actionStartTime)) >= 2000 || !blinkState) && elapsedSince(actionStartTime) <= 2000)))
                drawSprite(graphics, 39, 16+2, 64 - (hwidth)/2 + i * (hspace) + 9, 114 - iconVert, frames, true);
            else
                drawSprite(graphics, 39, 17, 64 - (hwidth)/2 + i * (hspace) + 9, 114 - iconVert, frames, true);
        }
    }

    static final void drawLapTallyLower(int yOffset) throws Exception {

        fonts[0].drawText(graphics, GloftDEHO.getString(257), 64, 92-yOffset-2 + 4, Graphics.TOP | Graphics.HCENTER, 1, false);

        int hspace = 19+1;
        int hwidth = (slotCount * hspace) - 1 ;

        if(elapsedSince(actionStartTime) < 2000)
            updateBlink(200);

        for(int i = 0; i < slotCount; i ++)
        {
            if(i >= units[turnUnit].progress && (i != units[turnUnit].progress || (((elapsedSince(actionStartTime)) >= 2000 || !blinkState) && elapsedSince(actionStartTime) <= 2000)))
                drawSprite(graphics, 39, 16+2, 64 - (hwidth)/2 + i * (hspace) + 9, 114 - yOffset + 6, frames, true);
            else
                drawSprite(graphics, 39, 17, 64 - (hwidth)/2 + i * (hspace) + 9, 114 - yOffset + 6, frames, true);
        }
    }

    static final void drawUpgradeMenu(boolean isDHUnit) throws Exception
    {
        // The costs are copied so that marking entries unavailable leaves costTable unchanged.
        int[] buddy = new int[costTable.length];

        for(int i = 0; i < buddy.length; i ++)
            buddy[i] = costTable[i];

        // A -1 cost shows as "X" in the split list panel.
        if(units[opponentUnit].upgraded != 0)// entries 2 and 4 are unavailable for an upgraded unit
        {
            buddy[2] = -1;
            buddy[4] = -1;
        }

        if(!blocked)
        {
            // The player needs at least the cost of entry 0, or isDHUnit must be set, to get the
            // left-mode list. Otherwise the cursor is forced to entry 5, and keys 1 and 2 pick
            // which half is shown.
            if(units[turnUnit].gold >= buddy[0] || isDHUnit)
            {
                isGcPending = true;
                drawSplitListPanel(248, true, 249, 6, menuIndex, -1, 0, 17, 128, true, 0, true, buddy, false, true);
            }
            else
            {
                isGcPending = false;
                
                if(keyStates[1] < 0)
                    cursorDir = 0;
                else if(keyStates[2] < 0)
                    cursorDir = 1;
                menuIndex = 5;

                drawSplitListPanel(256, true, 249, 6, menuIndex, -1, 0, 17, 128, true, 0, true, buddy, false, true);
            }
        }
        else
        {
            // The blocked message shows for 2000 ms after blockedAt, then the block is lifted on
            // the next call.
            if((int)(clockMillis - blockedAt) <= 2000)
            {
                drawMessage(255, 0);
            }
            else
            {
                blocked = false;
            }
        }
    }


	/**
	 * Costs for levels 0..5, where level 5 costs nothing. Returns -1 when the unit's points are below
	 * the cost: at level 2, 19 points give -1 and 20 give 20. Levels outside 0..5 throw.
	 */
	static final int getUpgradeCost(int id, int level) {
		final int all[] = {10, 15, 20, 25, 30, 0};
		if (units[id].gold < all[level])
			return -1;
		return all[level];
	}

	static final void drawCenteredNumber(int arg, int scy, int id, boolean sel) {
		drawFloatingNumber(scy + numberWidth(arg, 0, 5, 52, ~0) / 2, id, arg, 0, 5, 52, ~0, sel);
	}

	/**
	 * With H 116, the band covers y 96..110 and a black line is drawn at y 111.
	 */
	static final void drawFooter(int bg) {
		fillRectColor(0, H - 20, W, 15, bg);
		fillRectColor(0, H - 5, W, 1, 0);
	}

	static final void drawItemCountBadge(int origY) {
		// The badge is drawn only for a positive value and only while neither suspended nor
		// defending.
		if (origY > 0 && !isSuspended && !isDefending) {
			drawFramedPanel(W - 34, H - 42, 23, 18, false, false, 0, 1);
			drawSprite(graphics, 37, 11, W - 11, H - 24, frames, true);
			fillRectColor(W - 31, H - 37, 7, 9, 16777215);
			drawLineColor(W - 30, H - 37, W - 26, H - 37, 12695729);
			drawLineColor(W - 31, H - 36, W - 31, H - 29, 12695729);
			drawLineColor(W - 31, H - 29, W - 25, H - 29, 12695729);
			drawLineColor(W - 30, H - 29, W - 26, H - 29, 5832774);
			drawLineColor(W - 25, H - 36, W - 25, H - 30, 7696750);
			Sprite.bold = true;
			fonts[0].drawText(graphics, "?", 101, 89, 3, 0, true);
			Sprite.bold = true;
			fonts[0].drawText(graphics, "X" + origY, W - 21, H - 37, 20, 0, true);
		}
	}

	static final void drawUnitPair() throws Exception {
		// Clip leaves stageBarHeight rows out at both the top and the bottom.
		graphics.setClip(0, stageBarHeight, W, H - 2 * stageBarHeight);
		int count = 0;
		byte id[] = new byte[]{0, 0};
		// Keeps the first two matches, stored as y + 1 because they index units directly. A slot
		// left unfilled stays 0 and resolves to units[0].
		for (int y = 0; y < unitCount; y++) {
			if (!isNotInList(turnUnitList, y) && count <= 1) {
				id[count++] = (byte) (y + 1);
			}
		}
		Sprite2 f1 = animations[units[id[0]].spriteIds[0]];
		Sprite2 f2 = animations[units[id[1]].spriteIds[0]];
		int scrPos[] = new int[]{0, 0};
		Level.worldToScreen(units[id[0]].position[0], units[id[0]].position[1], scrPos);
		// Positions are fixed point with 8 fractional bits; the +17 moves the anchor 17 px down
		// from the tile point.
		f1.posX = ((scrPos[0] + 0) << 8);
		f1.posY = ((scrPos[1] + 17 + 0) << 8);
		Level.worldToScreen(units[id[1]].position[0], units[id[1]].position[1], scrPos);
		f2.posX = ((scrPos[0] + 0) << 8);
		f2.posY = ((scrPos[1] + 17 + 0) << 8);

		graphics.setClip(0, stageBarHeight, W, H - 2 * stageBarHeight);
		// The sprite with the smaller Y is drawn first so the lower one overlaps it.
		if (f2.posY < f1.posY) {
			if (units[id[1]].state == 0) {
				f2.draw(graphics);
			}
			if (units[id[0]].state == 0) {
				f1.draw(graphics);
			}
		} else {
			if (units[id[0]].state == 0) {
				f1.draw(graphics);
			}
			if (units[id[1]].state == 0) {
				f2.draw(graphics);
			}
		}
		graphics.setClip(0, 0, W, H);
	}

	static final void drawMainMenu(boolean fullRedraw) throws Exception {

		// With textHeight 8: 91 - 24 + 4 = 71.
		int headerStartY = 91 - 2 * (Sprite.textHeight + 4) + 4;
		if (fullRedraw) {
			graphics.setColor(4659743);
			graphics.fillRect(0, 0, W, 27);
			drawSprite(graphics, 69, 0, W / 2, 10, frames, true);
			fillRectColor(19, 29, 90, headerStartY + 8, 4659743);
			drawRectColor(19, 29, 90, headerStartY + 8, 13571840);
			GloftDEHO.drawArrow(graphics, W / 2, 31, 6, 16777215, true, false);
			GloftDEHO.drawArrow(graphics, W / 2, 28 + headerStartY + 7, 6, 16777215, true, true);
		}
		fillRectColor(20, 36, 89, headerStartY + 8 - 14, 4659743);

		boolean entryEnabled = syncSave(false) && chapterIndex > 0;
		// Starts one entry above the cursor and wraps over seven entries; cursorPos 0 starts at
		// entry 6.
		int idxStart = cursorPos - 1;
		if (idxStart < 0)
			idxStart += 7;
		int val4 = !entryEnabled ? 0 : 1;
		// three visible rows out of seven wrapping entries; entries 1 and 2 are skipped when disabled
		for (int row = 0; row < 3; row++, idxStart++) {
			if (idxStart >= 7)
				idxStart -= 7;
			if (val4 == 0 && idxStart == 1) {
				if (row == 0) {
					idxStart -= 2;
				} else {
					row--;
					continue;
				}
			}
			if (idxStart == 2) {
				if (row == 0 && val4 == 0) {
					idxStart -= 2;
				} else {
					if (row == 0) {
						idxStart--;
					} else {
						row--;
						continue;
					}
				}
			}
			int spriteHeight = Sprite.textHeight;
			// Rows land at y 46, 62 and 78.
			int posY = (30 + row * 16 + 10) + 6;
			if (idxStart == cursorPos) {
				int rectY = posY - 3 - spriteHeight / 2;
				fillRectColor(19, rectY + 1, 90, spriteHeight - 2 + 2, 13571840);
			}
			int newIdx = 8 + idxStart;
			boolean isCursorRow = idxStart == cursorPos;
			int rowPalette = 1;
			if (idxStart == 2) {
				rowPalette = 2;
			}
			if (val4 == 0 && idxStart == 1) {
				fillRectColor(20, posY + (-spriteHeight / 2 - 4) + 10, 89, spriteHeight + 4, 0);
			}
			fonts[0].drawText(graphics, GloftDEHO.getString(newIdx, 1), W / 2, posY - 2, 3, rowPalette, isCursorRow);
		}

	}

	static final void drawConfirmDialog() throws Exception {
		drawChoiceDialog(307);
	}

	static final void drawChoiceDialog(int strId) throws Exception {
		if (screenState != 49 && needsRefresh) {
			needsRefresh = false;
			setSheetPalette(2, 0, menuSheets);
			drawSprite(graphics, 71, 0, 0, 0, frames, true);
			graphics.setColor(4659743);
			graphics.fillRect(0, 0, W, 27);
			drawSprite(graphics, 69, 0, W / 2, 10, frames, true);
		}

		int prefWidth = 90;
		fonts[0].measureText(GloftDEHO.getString(strId));
		// Dialog grows to fit the text plus 2 px on each side: width 100 gives 104 and x = 64 - 52
		// = 12.
		if (Sprite.textWidth + 2 * 2 > prefWidth) {
			prefWidth = Sprite.textWidth + 2 * 2;
		}
		final int dialogX = W / 2 - prefWidth / 2;
		// In screen state 49 the dialog is painted on black and the header repaint above is
		// skipped.
		if (screenState != 49) {
			graphics.setColor(4659743);
		} else {
			graphics.setColor(0);
		}
		graphics.fillRect(dialogX, 37, prefWidth, 39);
		graphics.setColor(13571840);
		graphics.drawRect(dialogX, 37, prefWidth - 1, 38);
		fonts[0].drawText(graphics, GloftDEHO.getString(307), W / 2, 41, 17, 1, true);
		fonts[0].drawText(graphics, GloftDEHO.getString(308), W / 4 - 3, 73, 36, 1, menuIndex == 0 ? true : false);
		fonts[0].drawText(graphics, GloftDEHO.getString(309), 98, 73, 40, 1, menuIndex == 1 ? true : false);
		{ // draw menu cursor
			fonts[0].measureText(GloftDEHO.getString(menuIndex == 0 ? 308 : 309));

			final int triOffset = (menuIndex == 0 ? W / 4 - 3 : 98 - Sprite.textWidth);
			GloftDEHO.drawArrow(graphics, triOffset - 6, 72 - fonts[0].yOffsets[0] + 3, 6, 16777215, false, true);
			GloftDEHO.drawArrow(graphics, triOffset + Sprite.textWidth - 1 + 6, 72 - fonts[0].yOffsets[0] + 3, 6, 16777215, false, false);
		}
		fonts[0].drawText(graphics, GloftDEHO.getString(310), W - 1, H - 1, 40, 1, true);
		// Input is read after drawing, so the highlight shows the choice made on the previous
		// frame. Left wraps 0 to 1, and right wraps 1 to 0.
		if (keyStates[3] < 0) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 1;
				return;
			}
		} else if (keyStates[4] < 0) {
			menuIndex++;
			menuIndex = menuIndex % 2;
		}
	}

	static final void drawListMenu() throws Exception {
		graphics.setClip(0, 0, W, H);
		int startId = 77;
		int max = 3 + 1;
		if (subState == 167) {
			startId = 296;
			max = 2 + 1;
		}

		if (forceRedraw) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, W, H);
			fillRectColor(0, 18, W, 80, 0);
			final int pord = 13571840;
			drawLineColor(0, 18, W, 18, pord);
			drawLineColor(0, 97, W, 97, pord);
		}
		for (int i = 0; i < max; i++) {
			int resId = startId + i;
			int secondRes = -1;
			if (subState == 167) {
				if (i == 2)
					resId = 25;

				if (i == 0) {
					// Row 0 toggles soundOn on left, right or key 14. Setting lastSelection to -1
					// forces that row to repaint this frame.
					boolean key = keyStates[4] < 0 || keyStates[3] < 0 || keyStates[14] < 0;
					if (key && i == cursorPos) {
						lastSelection = -1;
						soundOn = !soundOn;
						if (!soundOn) {
							GloftDEHO.stopMusic();
						} else {
							GloftDEHO.playSound(2, 0, 1);
						}
					}
					secondRes = soundOn ? 156 : 157;
				}
				// Row 1 of this list is never drawn.
				if (i == 1) {
					continue;
				}
			}
			String menuTxt = GloftDEHO.getString(resId);
			// Label width is measured with three trailing spaces so the arrows can be placed
			// around the value part only.
			fonts[0].measureText(menuTxt + "   ");
			int textWidth = Sprite.textWidth;
			if (secondRes != -1) {
				menuTxt = menuTxt + ":    " + GloftDEHO.getString(secondRes);
			}
			fonts[0].measureText(menuTxt);
			// Rows sit at y 34, 50, 66 and 82.
			int posy = 18 + (i + 1) * 80 / 5;
			// Without forceRedraw, only the newly and previously selected rows are repainted.
			boolean chsel = lastSelection != cursorPos;
			if (i == cursorPos) {
				if (forceRedraw || chsel)
					fillRectColor(0, (posy - Sprite.textHeight / 2) - 1, W, Sprite.textHeight, 13571840);
			}
			if (chsel && i == lastSelection) {
				fillRectColor(0, 18 + (lastSelection + 1) * 80 / 5 - Sprite.textHeight / 2 - 2, W, Sprite.textHeight + 2, 0);
			}
			if (forceRedraw || chsel && (i == lastSelection || i == cursorPos)) {
				fonts[0].drawText(graphics, menuTxt, 96, posy, 10, 1, i == cursorPos);
			}
			if (subState == 167) {
				if (i != 2) {
					if (forceRedraw || chsel) {
						// Text is right-aligned at x 96, so the left arrow sits just after the
						// label and the right arrow always lands at 100 + 3.
						int tx = 96 - Sprite.textWidth + 4 + textWidth;
						int tx_2 = 96 - Sprite.textWidth + 4 + textWidth + (Sprite.textWidth - textWidth);
						GloftDEHO.drawArrow(graphics, tx - 3, posy + 2 - 3 + 1, 6, 16777215, false, true);
						GloftDEHO.drawArrow(graphics, tx_2 + 3, posy + 2 - 3 + 1, 6, 16777215, false, false);
					}
				}
			}
		}
		fonts[0].drawText(graphics, GloftDEHO.getString(310), W - 1, H - 1, 40, 1, true);
		graphics.setClip(0, 0, W, H);
	}

	static final boolean isReadyToPlay() {
		// frames must have at least 40 entries, and entry 39 must carry loaded sprite data, before
		// play can start.
		if (subState == 46 || subState == 47 || subState == 48 || screenState == 9 || screenState == 21
				|| screenState == 58 || screenState == 49 || goalStopActive || isBlocked || frames == null || frames[39] == null || frames[39].sprite == null || frames[39].sprite.data == null)
			return false;
		return true;
	}

	static final void enterPauseMenu(int pausedScreen, int pausedSubState) throws Exception {
		if (!isReadyToPlay())
			return;
		// Caller state is saved before cursorPos and stepSetUp are reset below; pauseResumeState
		// needs at least four slots.
		pauseResumeState[0] = pausedScreen;
		pauseResumeState[1] = pausedSubState;
		pauseResumeState[2] = stepSetUp ? 1 : 0;
		pauseResumeState[3] = cursorPos;
		unloadStep = -100;
		screenState = 49;
		stepSetUp = false;
		cursorPos = 0;
		subState = 113;
		// The sound playing on channel 0 is kept in prePauseSoundId (-1 when none) and then
		// paused, so a resume can continue it.
		if (GloftDEHO.isSoundPlaying(0)) {
			prePauseSoundId = GloftDEHO.currentSounds[0];
		} else {
			prePauseSoundId = -1;
		}
		GloftDEHO.pauseSound(0);
	}

	/**
	 * Always returns true; unusedFlag is ignored.
	 */
	static final boolean canContinue(boolean unusedFlag) {
		return true;
	}

	// reveals the panel in ten horizontal slices over time; returns true once the animation is over
	static final boolean animatePanel(final int dx, final int dy, final int w, final int h, int steps, final int time, final int pord, final int col, boolean tv, int op, boolean opp) {
		// Ten slices are always drawn, each h / steps tall, so steps must be non-zero. Slice k
		// starts k * 50 ms after time and runs for 300 ms; with tv the order is reversed (k = 10 -
		// i), so the last slice starts at 500 ms and ends at 800 ms, which is where the method
		// returns true.
		final int sliceHeight = h / steps;
		for (int i = 0; i < 10; i++) {
			int k;
			if (!tv) {
				graphics.setClip(0, dy - (opp ? (h / 2) : 0) + i * sliceHeight, W, sliceHeight);
				k = i;
			} else {
				graphics.setClip(0, dy - (opp ? (h / 2) : 0) + i * sliceHeight, W, 0);
				k = 10 - i;
			}
			if (elapsedSince(time) > k * 50) {
				int n;
				if (!tv) {
					// Closing slice height shrinks the same way and goes below zero once its 300
					// ms have passed.
					n = sliceHeight - (sliceHeight * (elapsedSince(time) - (k * 50)) / 300);
				} else {
					// Opening slice height grows linearly: sliceHeight 8, 150 ms into its run,
					// gives 8 * 150 / 300 = 4 px.
					n = (sliceHeight * (elapsedSince(time) - (k * 50))) / 300;
				}
				graphics.setClip(0, dy - (opp ? (h / 2) : 0) + (i + 1) * sliceHeight - n, W, n);
			}
			if (op == 0)
				graphics.drawImage(images[pord], dx, dy, col);
			else if (op == 1)
				drawSprite(graphics, col, pord, dx, dy, frames, true);
			else if (op == 2 /* panel */) {
				fillRectColor(dx, dy, w, h, col);
			}
		}
		graphics.setClip(0, 0, W, H);
		if (elapsedSince(time) > 800)
			return true;
		return false;
	}

	static final void drawIconDialogFrame(boolean open, int text, int top) throws Exception {
		// Header band height is 31.
		drawWarningDialog(open, text, (7 + 24), true, top);
	}

	static final void drawSmallDialog(boolean open, int text) throws Exception {
		// Header band height is 17.
		drawTitledDialog(open, text, (7 + 10), true, 1);
	}

	static final void drawDialog(boolean open, int text, int rectHeight, boolean bord) throws Exception {
		drawInfoDialog(open, text, rectHeight, bord, 1);
	}

	static final void drawTitledDialog(boolean open, int text, int rectHeight, boolean bord, int top) throws Exception {
		fillRectColor(0, 0, W, rectHeight + 1, 16777215);
		fillRectColor(0, rectHeight + 1, W, 2, 0);
		fillRectColor(0, rectHeight + 2, W, 99, 11131647);
		if (bord) {
			fillRectColor(0, 100, W, 13, 16777215);
			fillRectColor(0, 96, W, 17, 6328552);
			fillRectColor(0, 113, W, 2, 0);
		}
		if (open) {
			if (bord) {
				drawSprite(graphics, 53, 3, 0, 102, frames, true);
			}
			if (text != -1) {
				// String 13 is drawn 2 px higher than other titles.
				if (13 == text) {
					fonts[0].drawText(graphics, GloftDEHO.getString(text, top), W / 2, (rectHeight / 2) + 2 - 2, 3, 0, true);
				} else {
					fonts[0].drawText(graphics, GloftDEHO.getString(text, top), W / 2, (rectHeight / 2) + 2, 3, 0, true);
				}
			}
		}
	}

	static final void drawWarningDialog(boolean open, int text, int rectHeight, boolean bord, int top) throws Exception {
		fillRectColor(0, 0, W, rectHeight + 1, 16777215);
		fillRectColor(0, rectHeight + 1, W, 2, 0);
		fillRectColor(0, rectHeight + 2, W, 99, 11131647);
		fillRectColor(0, 15, W, 1, 8703487);
		if (bord) {
			fillRectColor(0, 100, W, 13, 16777215);
			fillRectColor(0, 96, W, 17, 6328552);
			fillRectColor(0, 113, W, 2, 0);
		}
		if (open) {
			if (bord) {
				drawSprite(graphics, 53, 3, 0, 102, frames, true);
			}
			if (text != -1) {
				fonts[0].drawText(graphics, GloftDEHO.getString(text, top), W / 2, (rectHeight / 2) - 8, 3, 0, true);
			}
		}
	}

	static final void drawInfoDialog(boolean open, int text, int rectHeight, boolean bord, int top) throws Exception {
		fillRectColor(0, 0, W, rectHeight + 1, 16777215);
		fillRectColor(0, rectHeight + 1, W, 2, 0);
		fillRectColor(0, rectHeight + 2, W, 99, 11131647);
		fillRectColor(0, 16, W, 1, 8703487);

		if (bord) {
			fillRectColor(0, 100, W, 13, 16777215);
			fillRectColor(0, 102, W, 9, 6328552);
			fillRectColor(0, 113, W, 2, 0);
		}
		if (open) {
			if (bord) {
				drawSprite(graphics, 53, 3, 0, 102, frames, true);
			}
			if (text != -1) {
				fonts[0].drawText(graphics, GloftDEHO.getString(text, top), W / 2, (rectHeight / 2) - 4, 3, 0, true);
			}
		}
	}

	static final void updateSoundOptions() throws Exception {
		optionRow = clampWrap(optionRow, 0, 0, 2, false);
		// Only row 0 reacts to left or right.
		if (keyStates[4] < 0 || keyStates[3] < 0) {
			if (optionRow == 0) {
				soundOn = !soundOn;
				if (soundOn) {
					playSfx(0, 0, 1);
				} else {
					GloftDEHO.stopMusic();
				}
			}
		}
		drawSmallDialog(true, 11);
		drawBandPanel(58, 38, 2);
		// This translate must be undone below because graphics is shared by all drawing.
		graphics.translate(0, 5);
		fillRectColor(0, 48 + optionRow * 9 - 5 - 1 - 1 - 3, W, 17, 16092595);
		drawSprite(graphics, 68, 5, 66, 48 + optionRow * 9 - 2, frames, true);
		drawSprite(graphics, 68, 6, 102, 48 + optionRow * 9 - 2, frames, true);
		fonts[0].drawText(graphics, GloftDEHO.getString(296), 62, 48, 10, optionRow == 0 ? 1 : 0, optionRow == 0);
		fonts[0].drawText(graphics, GloftDEHO.getString(soundOn ? 156 : 157), 74 + (optionRow == 0 ? 10 : 0), 46, 3, optionRow == 0 ? 1 : 0, optionRow != 0);
		graphics.translate(0, -5);
		drawHeaderTitle(true);
	}

	static final void drawHelpOverlay() throws Exception {
		switch (subState) {
			case 106: {
				if (mainMenuSoftKeyOn) {
					fonts[0].drawText(graphics, GloftDEHO.getString(310), W - 1, H - 1, 40, 1, true);
				}
			}
			break;
		}
	}

	static final void updateHelpPages() throws Exception {

		if ((forceRedraw || screenReshown) == true) {
			helpNeedsRedraw = true;
		}

		int scrollSizeX = 0;
		// Each menuLayout row holds a subrow count followed by one icon id per subrow.
		optionRow = clampWrap(optionRow, 0, 0, menuLayout.length - 1, true);
		byte subrows = (menuLayout[optionRow][0]);
		// Left on the first subrow steps back to the previous row's last subrow; right on the last
		// subrow moves to the next row's first subrow.
		if (keyStates[3] < 0) {
			if (subRow > 0) {
				subRow--;
				helpNeedsRedraw = true;
			} else {
				helpNeedsRedraw = true;
				if (optionRow > 0) {
					optionRow = clampWrap(optionRow, -1, 0, menuLayout.length - 1, true);
					subrows = (menuLayout[optionRow][0]);
					subRow = (subrows - 1);
				} else {
					optionRow = clampWrap(optionRow, -1, 0, menuLayout.length - 1, true);
					subrows = (menuLayout[optionRow][0]);
				}
			}
		} else if (keyStates[4] < 0) {
			if (subRow < subrows - 1) {
				subRow++;
				helpNeedsRedraw = true;
			} else {
				helpNeedsRedraw = true;
				if (optionRow < menuLayout.length - 1) {
					optionRow = clampWrap(optionRow, 1, 0, menuLayout.length - 1, true);
					subrows = (menuLayout[optionRow][0]);
					subRow = 0;
				} else {
					optionRow = clampWrap(optionRow, 1, 0, menuLayout.length - 1, true);
					subrows = (menuLayout[optionRow][0]);
				}
			}
		}
		int val4 = 0;
		// Each earlier row uses one title string plus one string per subrow. For optionRow 2
		// that is (1 + 1) + (3 + 1) = 6, so the title is 278 and subrow text starts at 279.
		for (int i = 0; i < optionRow; i++) {
			val4 += menuLayout[i][0] + 1;
		}
		int strId = 272 + val4;
		int bgId = 0;
		scrollSizeX = 0;
		// Unless a full redraw was requested, only the 27-pixel header strip is repainted.
		if (!helpNeedsRedraw) {
			graphics.setClip(0, 0, W, 27);
		}
		drawIconDialogFrame(true, 81, bgId);
		graphics.setClip(0, 0, W, H);
		// Arrow bob phase runs 0..254 over each second.
		int snap = 255 * elapsedSince(animPhaseStart) / 1000 % 255;
		snap = GloftDEHO.sin(snap);
		snap = GloftDEHO.fromFixed(snap * 3);
		if (!(optionRow <= 0 && subRow == 0)) {
			drawSprite(graphics, 68, 5, 16 + (snap - 8), 32 - 11, frames, true);
		}
		if (!(optionRow >= menuLayout.length - 1 && subRow == subrows - 1)) {
			drawSprite(graphics, 68, 6, 112 - (snap - 8), 32 - 11, frames, true);
		}
		fonts[0].drawText(graphics, GloftDEHO.getString(strId), W / 2, 32 - 9, 3, 0, true);
		if (helpNeedsRedraw) {
			drawBandPanel(64, 59, 2);
			// With 3 subrows: 85 / 4 + 15 = 36, so idx = 23 + 36 - 5 = 54.
			int dheight = 85 / (subrows + 1) + 15;
			int realSubrow = subRow;
			int idx = 23 + dheight - 5;
			int imgTextOffsetX = 0;
			int imgTextOffsetY = 0;
			if (optionRow == 1 || (subRow != 1 && optionRow == 2) || (subRow != 1 && optionRow == 3)) {
				imgTextOffsetY = -10;
				imgTextOffsetX = -15;
			} else if (optionRow == 4) {
				imgTextOffsetY = -4;
				imgTextOffsetX = -8;
			} else if (optionRow == 2 || optionRow == 3) {
				imgTextOffsetY = -5;
				imgTextOffsetX = -4;
			} else {
				imgTextOffsetY = -5;
				imgTextOffsetX = -39;
			}
			// Icon id 0 means no icon. 97 and 98 draw a title bar with string 25 or 311, 99 draws
			// from menuSheets, and any other value is a frame of sprite 36.
			if (menuLayout[optionRow][realSubrow + 1] != 0) {
				switch (menuLayout[optionRow][realSubrow + 1]) {
					case 98: {
						drawTitleBarCore(false, 311, 21 + imgTextOffsetX + 1, idx - 8 - 2 + 10 + 2, true);
					}
					break;
					case 97: {
						drawTitleBarCore(false, 25, 21 + imgTextOffsetX + 1, idx - 8 - 2 + 10 + 2, true);
					}
					break;
					case 99: {
						setSheetPalette(12, 2, menuSheets);
						drawSprite(graphics, 72, 0, 21 + imgTextOffsetY, idx + 10, frames, true);
					}
					break;
					default: {
						drawSprite(graphics, 36, menuLayout[optionRow][realSubrow + 1], 21 + imgTextOffsetY + 3, idx + 8, frames, true);
					}
				}
			}
			if (optionRow == 0) {
				fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(strId + (realSubrow + 1)), 80 - imgTextOffsetX - 10, false), 42 + imgTextOffsetX, idx - 12, 6, 0);
			} else if (optionRow == 5) {
				fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(strId + (realSubrow + 1)), 80 - imgTextOffsetX - 10, false), 42 + imgTextOffsetX + 2, idx + 13, 6, 0);
			} else if (optionRow == 3 && subRow == 0) {
				fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(strId + (realSubrow + 1)), 80 - imgTextOffsetX - 10, false), 42 + imgTextOffsetX, idx + 10 + 3, 6, 0);
			} else {
				fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(strId + (realSubrow + 1)), 80 - imgTextOffsetX - 10, false), 42 + imgTextOffsetX, idx + 10, 6, 0);
			}
		}
		helpNeedsRedraw = false;
		drawHeaderTitle(true);

	}

	static final void updateVersionScreen() throws Exception {
		drawSmallDialog(true, 13);
		final int textMsg = messageId;
		drawBandPanel(W / 2 - 7, 72, 2);
		String text = GloftDEHO.getString(textMsg, 1);

		// Message 48 also shows the MIDlet-Version attribute from the application descriptor.
		if (messageId == 48) {
			text += "\n" + ((MIDlet) GloftDEHO.midlet).getAppProperty("MIDlet-Version");
		}

		fonts[0].drawText(graphics, text, W / 2, 56, 3, 0, 1);
		fonts[0].measureText(text);
		// Each message stays for 2000 ms plus textHeight * 100 / 3; textHeight 12 gives 2400 ms.
		if (elapsedSince(animPhaseStart) > (2000 + Sprite.textHeight * 100 / 3)) {
			// The wipe start time is latched once and released when the wipe finishes.
			if (!versionWipeActive) {
				lastTickTime = (int) clockMillis;
				versionWipeActive = true;
			}
			if (animatePanel(0, 58 - Sprite.textHeight / 2 + 4, W, Sprite.textHeight + 2, 8, lastTickTime, -1, 16316664, true, 2, false)) {
				versionWipeActive = false;
				animPhaseStart = (int) clockMillis;
				messageId++;
				// Messages cycle from 47 through 87 and then restart at 47.
				if (messageId == 88) {
					messageId = 47;
				}
			}
		}
		drawHeaderTitle(true);
	}



    // each splash packs x, y, kind and step into one byte each
    static final void updateSplashes() {
        // Up to two new splashes per call while rain is not stopping. Each takes at most one free
        // slot.
        if (!rainStopping) {
            for (int i = 0; i < 2; i++) {
                spawnSplash();
            }
        }
        for (int i = 0; i < rainSplashes.length; i++) {
            if (rainSplashes[i] != 0) {
                int x = rainSplashes[i] >> 24 & 0xff;
                int y = rainSplashes[i] >> 16 & 0xff;
                int kind = rainSplashes[i] >> 8 & 0xff;
                int step = rainSplashes[i] & 0xff;
                switch (kind) {
                    case 0:
                        drawSprite(graphics, 15, 0 + step, x, y, frames, true);
                        break;
                    case 1:
                        drawSprite(graphics, 15, 5 + step, x, y, frames, true);
                        break;
                    case 2:
                        // The ellipse grows with step, step wide by step/2 high, centred on x, y.
                        // At step 4 it is 8 by 4 with its corner at x - 4, y - 2. At step 0 it has
                        // no size.
                        fillArcColor(x - 2 * step / 2, y - 1 * step / 2, 2 * step, 1 * step, 0, 360, 13032425);
                        break;
                    default:
                        break;
                }
                // Each splash lives five steps, 0 to 4, then its slot is zeroed. Zero marks a free
                // slot for spawnSplash.
                if (++step >= 5) {
                    rainSplashes[i] = 0;
                } else {
                    rainSplashes[i] = (x & 0xff) << 24 | (y & 0xff) << 16 | (kind & 0xff) << 8 | step & 0xff;
                }
            }
        }
    }

    static final void spawnSplash() {
        // 99 means no free slot was found, so rainSplashes must stay shorter than 100 entries.
        int slot = 99;
        for (int i = 0; i < rainSplashes.length; i++) {
            if (rainSplashes[i] == 0) {
                slot = i;
                break;
            }
        }
        if (slot != 99) {
            int blocked = 0;
            int packed = 0;
            int x = GloftDEHO.random(0, 128);
            int y = GloftDEHO.random(17, 82);
            // no splash on top of a level object of type 2
            for (int i = 0; i < Level.actors.length; i++) {
                // Object bounds are in map coordinates. Subtracting the camera and adding 17 moves
                // them into the play area, which starts at screen row 17.
                if (Level.objectData[i][0] + 1 == 3 && x >= Level.objectBounds[i][0] - Level.cameraX && x <= Level.objectBounds[i][2] - Level.cameraX
                        && y >= Level.objectBounds[i][1] - Level.cameraY + 17 && y <= Level.objectBounds[i][3] - Level.cameraY + 17) {
                    blocked = 1;
                    break;
                }
            }
            // A blocked spawn writes 0, so the slot stays free and may be reused on the next call.
            if (blocked == 0) {
                packed = (x & 0xff) << 24 | (y & 0xff) << 16 | (GloftDEHO.random(0, 3) & 0xff) << 8 | 0;
            }
            rainSplashes[slot] = packed;
        }
    }

    // packs start x, wind, progress and style (intensity + 3 * side) into one byte each
    static final int createParticle(int intensity) throws Exception {
        int startX;
        int side;
        // side 3 starts on the top edge and side 4 on the right edge. They are stored as 0 and 1
        // in the style byte so that /3 gives the side and %3 the intensity. This holds only while
        // intensity stays in 0..2.
        if (GloftDEHO.random(0, 5) <= 3) {
            startX = GloftDEHO.random(0, 65);
            side = 3;
        } else {
            startX = GloftDEHO.random(0, 59);
            side = 4;
        }
        // + binds tighter than &, so the whole style sum is masked to one byte. The progress byte
        // starts at 0.
        return (startX & 0xff) << 24 | (GloftDEHO.random(-10, 11) & 0xff) << 16 | 0 | intensity + 3 * (side - 3) & 0xff;
    }

    static final void addRainDrop(int intensity) throws Exception {
        // Rain and sparkles share particleSlots and particleCount. A drop is silently skipped when 40
        // particles are live or no slot is free.
        if (particleCount < 40 && !rainStopping) {
            int drop = createParticle(intensity);
            for (int i = 0; i < particleSlots.length; i++) {
                if (particleSlots[i] == 0) {
                    particleSlots[i] = drop;
                    particleCount++;
                    return;
                }
            }
        }
    }

    static final void updateRain() throws Exception {
        for (int i = 0; i < particleSlots.length; i++) {
            if (particleSlots[i] != 0) {
                int startX = particleSlots[i] >> 24 & 0xff;
                int wind = (byte) (particleSlots[i] >> 16);
                int slant = 30 + wind;
                int progress = particleSlots[i] >> 8 & 0xff;
                int side = (particleSlots[i] & 0xff) / 3;
                int intensity = (particleSlots[i] & 0xff) % 3;
                int fromX;
                int fromY;
                int toX;
                int toY;
                // Side 0 falls from x = startX * 2 at the top down to row 116, drifting slant
                // pixels left. Side 1 enters at the right edge at y = startX * 2.
                if (side == 0) {
                    fromX = startX * 2;
                    fromY = 0;
                    toX = fromX - slant;
                    toY = 116;
                } else {
                    fromX = 128;
                    fromY = startX * 2;
                    toX = 128 - slant;
                    toY = fromY + 116;
                }
                // 13456 = 116 * 116
                int scale = (30 + 10 * intensity) * 100 / GloftDEHO.sqrt(slant * slant + 13456);
                int dx = scale * slant / 100;
                int dy = scale * 116 / 100;
                // progress is a percentage of the path, 0 to 100.
                int x = fromX - (fromX - toX) * progress / 100;
                int y = fromY - (fromY - toY) * progress / 100;
                switch (intensity) {
                    case 0:
                        drawLineColor(x, y, x + dx, y - dy, 7116726);
                        break;
                    case 1:
                        drawLineColor(x, y, x + dx, y - dy, 8893136);
                        break;
                    case 2:
                        drawLineColor(x, y, x + dx, y - dy, 13032425);
                        break;
                    default:
                        break;
                }
                int next;
                // Speed is 7, 9 or 11 percent per frame for intensity 0, 1 or 2. The slot is freed
                // once progress passes 100.
                if ((next = progress + (7 + 2 * intensity)) > 100) {
                    particleCount--;
                    particleSlots[i] = 0;
                } else {
                    particleSlots[i] = (startX & 0xff) << 24 | (wind & 0xff) << 16 | (next & 0xff) << 8 | intensity + 3 * side & 0xff;
                }
            }
        }
        // While stopping, rainShown stays true as long as any slot of the shared table is in use,
        // sparkles included.
        if (rainStopping) {
            rainShown = false;
            for (int i = 0; i < particleSlots.length; i++) {
                if (particleSlots[i] != 0) {
                    rainShown = true;
                    return;
                }
            }
        }
    }

    static final void addSparkle() throws Exception {
        // Sparkles cap at 25 live particles and pick a random intensity.
        if (particleCount < 25 && !sparklesStopping) {
            int sparkle = createParticle(GloftDEHO.random(0, 3));
            for (int i = 0; i < particleSlots.length; i++) {
                if (particleSlots[i] == 0) {
                    particleSlots[i] = sparkle;
                    particleCount++;
                    return;
                }
            }
        }
    }

    /**
     * Only sparklesActive is cleared here. The rain flags are left as they are.
     */
    static final void clearParticles() {
        for (int i = 0; i < particleSlots.length; i++) {
            particleSlots[i] = 0;
        }
        sparklesActive = false;
        particleCount = 0;
    }

    static final void updateSparkles(boolean setClip, int floorY, boolean resetClip) throws Exception {
        // The clip limits drawing to the 128 by 82 play area below row 17. resetClip restores the
        // full 128 by 116 screen.
        if (setClip) {
            graphics.setClip(0, 17, 128, 82);
        }
        for (int i = 0; i < particleSlots.length; i++) {
            if (particleSlots[i] != 0) {
                int startX = particleSlots[i] >> 24 & 0xff;
                int wind = (byte) (particleSlots[i] >> 16);
                int slant = 30 + wind + 20;
                int progress = particleSlots[i] >> 8 & 0xff;
                int side = (particleSlots[i] & 0xff) / 3;
                int intensity = (particleSlots[i] & 0xff) % 3;
                int fromX;
                int fromY;
                int toX;
                int toY;
                if (side == 0) {
                    fromX = startX * 2;
                    fromY = 0;
                    toX = fromX - slant;
                    toY = 116;
                } else {
                    fromX = 128;
                    fromY = startX * 2;
                    toX = 128 - slant;
                    toY = fromY + 116;
                }
                int x = fromX - (fromX - toX) * progress / 100;
                int y = fromY - (fromY - toY) * progress / 100;
                // Instead of a streak, intensity * 2 + 1 dots are scattered within 5 pixels of the
                // path point.
                for (int j = 0; j < intensity * 2 + 1; j++) {
                    int px = x + GloftDEHO.random(-5, 6);
                    int py = y + GloftDEHO.random(-5, 6);
                    switch (GloftDEHO.random(0, 6)) {
                        case 0:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 16310344);
                            break;
                        case 1:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 13662456);
                            break;
                        case 2:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 16277632);
                            break;
                        case 3:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 5824736);
                            break;
                        case 4:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 16316624);
                            break;
                        case 5:
                            fillRectColor(px, py, 2, 2, 13662456);
                            fillRectColor(px + 1, py + 1, 2, 2, 13662456);
                            break;
                        default:
                            break;
                    }
                }
                progress += 3;
                // A sparkle also ends as soon as its y passes floorY, even below 100 percent.
                if (progress <= 100 && y <= floorY) {
                    particleSlots[i] = (startX & 0xff) << 24 | (wind & 0xff) << 16 | (progress & 0xff) << 8 | intensity + 3 * side & 0xff;
                } else {
                    particleCount--;
                    particleSlots[i] = 0;
                }
            }
        }
        if (resetClip) {
            graphics.setClip(0, 0, 128, 116);
        }
        if (sparklesStopping) {
            sparklesActive = false;
            for (int i = 0; i < particleSlots.length; i++) {
                if (particleSlots[i] != 0) {
                    sparklesActive = true;
                    return;
                }
            }
        }
    }

    static final void startWaveEffect(int direction) {
        wavePhase = GloftDEHO.random(0, 179);
        waveLinePhase = wavePhase;
        waveStartTime = (int) clockMillis;
        // Direction 1 grows from amplitude 0. Any other value starts at full 70, which suits the
        // -1 shrink in drawWaveEffect. Both calls should use the same direction.
        if (direction == 1) {
            waveAmplitude = 0;
        } else {
            waveAmplitude = 70;
        }
        animDone = false;
    }

    // draws a 2 pixel strip of the background, shifted sideways; the background repeats every 144 pixels
    static final void drawWaveLine(int y, int offset) {
        // Rows above this line are drawn from the top copy of the background. Lower rows use a
        // copy placed further down, clipped one pixel higher. The second clip covers the part to
        // the right of the 144-pixel seam.
        if (y - 17 < 98 - bgScrollY) {
            graphics.setClip(0, y, 144 - bgScrollX + offset, 2);
            graphics.drawImage(Level.backBuffer, -bgScrollX + offset, 17 - bgScrollY, 20);
            graphics.setClip(offset + 144 - bgScrollX, y, bgScrollX + 2 * offset, 2);
            graphics.drawImage(Level.backBuffer, 144 - bgScrollX + offset, 17 - bgScrollY, 20);
            return;
        }
        graphics.setClip(0, y - 1, 144 - bgScrollX + offset, 2);
        graphics.drawImage(Level.backBuffer, -bgScrollX + offset, 17 + (82 - bgScrollY) + 16, 20);
        graphics.setClip(offset + 144 - bgScrollX, y - 1, bgScrollX + 2 * offset, 2);
        graphics.drawImage(Level.backBuffer, 144 - bgScrollX + offset, 17 + (82 - bgScrollY) + 16, 20);
    }

    static final void drawWaveEffect(int direction) throws Exception {
        // Rows step by 2 and each is shifted by sin times amplitude divided by 256. Phase moves 50
        // degrees per row and 30 per frame.
        for (int y = 17 + waveTopOffset; y <= 99; y += 2) {
            drawWaveLine(y, waveOffset);
            // The offset is computed after the row is drawn, so each row uses the value from the
            // row above. The first row reuses whatever the last row of the previous frame left
            // behind.
            waveOffset = GloftDEHO.sin(waveLinePhase) * waveAmplitude >> 8;
            waveLinePhase = (waveLinePhase + 50) % 360;
        }
        wavePhase = (wavePhase + 30) % 360;
        waveLinePhase = wavePhase;
        if (direction == -1) {
            // Amplitude moves linearly between 0 and 70 over 1500 ms; at 750 ms it is 35 either
            // way. animDone is set only once the value leaves 0..70. For the shrinking case that
            // needs about 1522 ms, when 70 * 1522 / 1500 = 71 gives -1.
            waveAmplitude = 70 - 70 * elapsedSince(waveStartTime) / 1500;
        } else {
            waveAmplitude = 70 * elapsedSince(waveStartTime) / 1500;
        }
        if (waveAmplitude > 70 || waveAmplitude < 0) {
            animDone = true;
        }
        // Restores the full-screen clip left narrowed by drawWaveLine.
        graphics.setClip(0, 0, 128, 116);
    }

    static final boolean animateRiseFromTile(int tileX, int tileY) {
        if (!flightLatched) {
            riseDone = false;
            effectStartTime = (int) clockMillis;
            int[] screen = {0, 0};
            // Tile coordinates are shifted by 6, so one tile spans 64 map units.
            Level.worldToScreen(tileX << 6, tileY << 6, screen);
            effectX = screen[0];
            effectY = screen[1] + 17;
            Level.actors[Level.playerIndex + 3].frame = 0;
            flightLatched = true;
        }
        // The rise runs at 50 pixels per second from the latched start. It returns true once above
        // the screen top. flightLatched is never cleared here, so the caller must reset it before
        // the next effect.
        int y = effectY - 50 * elapsedSince(effectStartTime) / 1000;
        graphics.setClip(0, 17, 128, 82);
        drawSprite(graphics, Level.playerIndex + 3, 17, effectX, y, Level.actors, true);
        graphics.setClip(0, 0, 128, 116);
        if (y < 0) {
            return true;
        }
        return false;
    }

    static final boolean animateFallToTile(int tileX, int tileY) {
        if (!flightLatched) {
            effectStartTime = (int) clockMillis;
            int[] screen = {0, 0};
            Level.worldToScreen(tileX << 6, tileY << 6, screen);
            effectX = screen[0];
            effectY = screen[1] + 17;
            Level.actors[Level.playerIndex + 3].frame = 0;
            flightLatched = true;
        }
        // The fall starts at screen row 0 and runs at 50 pixels per second until it reaches the
        // tile's row. For effectY 67 that is about 1340 ms.
        int y = 50 * elapsedSince(effectStartTime) / 1000;
        graphics.setClip(0, 17, 128, 82);
        drawSprite(graphics, Level.playerIndex + 3, 17, effectX, y, Level.actors, true);
        graphics.setClip(0, 0, 128, 116);
        if (y >= effectY) {
            return true;
        }
        return false;
    }

    static final boolean animateRiseFromUnit(int unitIndex) {
        // The first call only latches the start 15 pixels above the unit and draws nothing.
        // Drawing begins on the next call.
        if (!flightLatched) {
            riseDone = false;
            effectStartTime = (int) clockMillis;
            units[unitIndex].updateScreenPos();
            effectX = units[unitIndex].screenPos[0];
            effectY = units[unitIndex].screenPos[1] - 15;
            Level.actors[Level.playerIndex + 3].frame = 0;
            flightLatched = true;
        } else {
            graphics.setClip(0, 17, 128, 82);
            int y = effectY - 50 * elapsedSince(effectStartTime) / 1000;
            drawSprite(graphics, Level.playerIndex + 3, 17, effectX, y, Level.actors, false);
            graphics.setClip(0, 0, 128, 116);
            if (y < 0) {
                riseDone = true;
                return true;
            }
        }
        return false;
    }

    static final void unloadSlot(int type, int index, Sprite[] sprites, Sprite2[] anims) {
        clearSlot(type, index, sprites, anims, 0);
    }

    /**
     * The animation slot is always cleared, but a sprite type is released only once. Further slots
     * sharing that type find it null and skip it.
     */
    static final void clearSlot(int type, int index, Sprite[] sprites, Sprite2[] anims, int nColor) {
        anims[index] = null;
        if (sprites[type] != null) {
            freePaletteFrames(type, nColor, sprites);
            sprites[type] = null;
        }
    }

    /**
     * Unloads in stages, one step per call, keyed by unloadStep 0..7. After step 7 it becomes -1,
     * so the next call only collects garbage and moves back to 0. Steps 6 and -1 free nothing.
     */
    static final void unloadStage(boolean forMinigame) {
        switch (unloadStep) {
            case 0:
                Sprite.Unit = null;
                eventCounts = null;
                byteDataA = null;
                colorBuffer = null;
                rainSplashes = null;
                extraCounts = null;
                flagsA = null;
                flagsB = null;
                heroState = null;
                boardUnitList = null;
                labelSheetList = null;
                blockedB = null;
                dataD = null;
                turnUnitList = null;
                // With forMinigame true, steps 0, 3 and 4 keep the tables and texts that survive
                // (the log calls this the minigame case). Step 4 then frees only the listed
                // animation slots instead of reallocating the groups.
                if (!forMinigame) {
                    particleSlots = null;
                    enemyStats = null;
                    cutsceneActorShown = null;
                    cutsceneActorAnimated = null;
                    cutsceneActorObjects = null;
                }
                cellSymbols = null;
                pairSymbols = null;
                symbolPool = null;
                picked = null;
                reelStops = null;
                reelOffsets = null;
                reelStrips = null;
                computerControlled = null;
                levelTable = null;
                specialTiles = null;
                Level.lightData = null;
                break;
            case 1:
                if (unitSheets != null && animations != null) {
                    // The bound is inclusive, so units and animations need unitCount + extraSlotCount +
                    // bonusCount + 1 entries. Index 13 is cleared with nColor 1.
                    for (int i = 0; i <= unitCount + extraSlotCount + bonusCount; i++) {
                        if (i == 13) {
                            clearSlot(i, i, unitSheets, animations, 1);
                        } else {
                            unloadSlot(i, i, unitSheets, animations);
                        }
                        if (units != null) {
                            units[i] = null;
                        }
                    }
                }
                unitSheets = null;
                units = null;
                animations = null;
                break;
            case 2:
                if (floorImages != null) {
                    for (int i = 0; i < floorImages.length; i++) {
                        floorImages[i] = null;
                    }
                    floorImages = null;
                }
                if (images != null) {
                    for (int i = 0; i < images.length; i++) {
                        images[i] = null;
                    }
                    images = null;
                }
                break;
            case 3:
                if (!forMinigame) {
                    GloftDEHO.menuTexts = null;
                    GloftDEHO.dialogTexts = null;
                    GloftDEHO.itemTexts = null;
                    GloftDEHO.questTexts = null;
                    GloftDEHO.hintTexts = null;
                    GloftDEHO.skillTexts = null;
                    GloftDEHO.enemyTexts = null;
                    GloftDEHO.helpTexts = null;
                    GloftDEHO.creditTexts = null;
                }
                break;
            case 4:
                if (!forMinigame) {
                    resetBoardUiSheets(true);
                    menuSheets = null;
                    System.gc();
                    if (menuSheets != null) {
                        menuSheets = null;
                    }
                    // These sizes match the highest indices the loaders use: menuSheets 12, frames 73,
                    // buttons 6, portraitSheets 16 and hudSheets 5.
                    menuSheets = new Sprite[13];
                    System.gc();
                    if (frames != null) {
                        frames = null;
                    }
                    frames = new Sprite2[74];
                    if (buttons != null) {
                        buttons = null;
                    }
                    buttons = new Sprite[7];
                    if (portraitSheets != null) {
                        portraitSheets = null;
                    }
                    portraitSheets = new Sprite[17];
                    if (hudSheets != null) {
                        hudSheets = null;
                    }
                    hudSheets = new Sprite[6];
                } else {
                    // This list mirrors createSprite calls in loadButtonSheets, loadBoardUiSheets and
                    // loadTileSheets. Keep it in step with them when slots change.
                    unloadSlot(0, 13, buttons, frames);
                    unloadSlot(0, 14, buttons, frames);
                    unloadSlot(4, 15, buttons, frames);
                    unloadSlot(3, 51, buttons, frames);
                    unloadSlot(3, 52, buttons, frames);
                    unloadSlot(5, 65, buttons, frames);
                    unloadSlot(1, 64, buttons, frames);
                    unloadSlot(2, 67, buttons, frames);
                    unloadSlot(6, 66, buttons, frames);
                    unloadSlot(16, 35, portraitSheets, frames);
                    unloadSlot(3, 41, hudSheets, frames);
                    unloadSlot(5, 53, hudSheets, frames);
                    unloadSlot(12, 72, menuSheets, frames);
                    unloadSlot(12, 73, menuSheets, frames);
                }
                break;
            case 5:
                Level.releaseObjects();
                Level.tileImages = null;
                Level.tileFlags = null;
                Level.layerData = null;
                Level.mapData = null;
                Level.tileSet = null;
                Level.tileRows = null;
                Level.tileTypes = null;
                Level.triggerData = null;
                Level.triggerFlags = null;
                Level.pathData = null;
                Level.objectTypes = null;
                Level.objectFlags = null;
                Level.doorData = null;
                Level.doorFlags = null;
                Level.objectData = null;
                break;
            case 7:
                try {
                    // A failing closePack is ignored so the unload sequence still advances.
                    GloftDEHO.closePack();
                } catch (Exception e) {
                }
                Sprite.Camera = null;
                if (images != null) {
                    images = null;
                }
                images = new Image[5];
                if (floorImages != null) {
                    floorImages = null;
                }
                floorImages = new Image[1];
                break;
            default:
                break;
        }
        System.gc();
        Log.debug(new StringBuffer().append("MASSIVE UNLOAD MINIGAME=").append(forMinigame).append(" STEP ").append(unloadStep).toString());
        // Each call advances one step whatever happened, so the caller repeats calls until the
        // sequence wraps.
        unloadStep++;
        if (unloadStep == 8) {
            unloadStep = -1;
        }
    }

    static final void loadDefault() throws Exception {
        loadButtonSheets(true);
    }

    static final void loadButtonSheets(boolean load) throws Exception {
        loadSpriteSheet(0, 0, buttons, "/8", 1, true, false, load);
        loadSheetOnePalette(1, 0, buttons, "/8", false, false, load);
        loadSheetOnePalette(2, 0, buttons, "/8", false, false, load);
        loadSpriteSheet(3, 0, buttons, "/8", 1, false, false, load);
        loadSpriteSheet(4, 0, buttons, "/8", 1, false, false, load);
        loadSpriteSheet(5, 0, buttons, "/8", 1, false, false, load);
        loadSpriteSheet(6, 0, buttons, "/8", 1, false, true, load);
        // With load false only the icon and text loads run and no animation slots are created.
        if (load) {
            createSprite(0, 13, buttons, frames);
            createSprite(0, 14, buttons, frames);
            createSprite(4, 15, buttons, frames);
            createSprite(3, 51, buttons, frames);
            createSprite(3, 52, buttons, frames);
            createSprite(5, 65, buttons, frames);
            createSprite(1, 64, buttons, frames);
            createSprite(2, 67, buttons, frames);
            createSprite(6, 66, buttons, frames);
        }
        System.gc();
    }

    static final void loadMenuAssets() throws Exception {
        loadBoardUiSheets(true);
    }

    static final void loadBoardUiSheets(boolean load) throws Exception {
        GloftDEHO.openPack("/11");
        loadingMenu = true;
        for (int ii = 0; ii < 16; ii++) {
            // Only indices found in labelSheetList are loaded. Indices 11 and 13 set singleFrameToPrepare before
            // loading their row.
            if (!isNotInList(labelSheetList, ii)) {
                if (ii == 11) {
                    singleFrameToPrepare = 0;
                    loadSpriteSheet(11, 0, portraitSheets, "/11", 2, false, false, load);
                    setSheetPalette(11, 0, portraitSheets);
                } else if (ii == 13) {
                    singleFrameToPrepare = 1;
                    loadSpriteSheet(13, 0, portraitSheets, "/11", 2, false, false, load);
                    setSheetPalette(13, 1, portraitSheets);
                } else {
                    loadSpriteSheet(0 + ii, 0, portraitSheets, "/11", 1, false, false, load);
                }
            }
        }
        loadSpriteSheet(16, 0, portraitSheets, "/11", 1, false, false, load);
        loadingMenu = false;
        GloftDEHO.closePack();
        GloftDEHO.openPack("/12");
        loadSpriteSheet(0, 0, hudSheets, "/12", 1, false, false, load);
        loadSheetOnePalette(1, 0, hudSheets, "/12", false, false, load);
        loadSpriteSheet(2, 0, hudSheets, "/12", 1, false, false, load);
        loadSpriteSheet(3, 0, hudSheets, "/12", 1, false, false, load);
        loadSpriteSheet(5, 0, hudSheets, "/12", 2, false, false, load);
        GloftDEHO.closePack();
        if (load) {
            createSprite(1, 11, hudSheets, frames);
            createSprite(1, 12, hudSheets, frames);
            // Sprites are created for all 16 label types, including ones the labelSheetList filter skipped
            // above.
            for (int ii = 0; ii < 16; ii++) {
                createSprite(0 + ii, 19 + ii, portraitSheets, frames);
            }
            createSprite(16, 35, portraitSheets, frames);
            createSprite(0, 8, hudSheets, frames);
            createSprite(0, 9, hudSheets, frames);
            createSprite(3, 41, hudSheets, frames);
            createSprite(2, 36, hudSheets, frames);
            createSprite(2, 37, hudSheets, frames);
            createSprite(2, 39, hudSheets, frames);
            createSprite(2, 10, hudSheets, frames);
            createSprite(2, 5, hudSheets, frames);
            createSprite(5, 53, hudSheets, frames);
            // the two effect players of the board play from the effects sheet
            Level.actors[Level.playerIndex + 3].sprite = hudSheets[2];
            Level.actors[Level.playerIndex + 4].sprite = hudSheets[2];
        }
        System.gc();
    }

    static final void resetBoardUiSheets(boolean c) {
        portraitSheets = null;
        hudSheets = null;
        System.gc();
        if (portraitSheets != null) {
            portraitSheets = null;
        }
        portraitSheets = new Sprite[17];
        if (hudSheets != null) {
            hudSheets = null;
        }
        hudSheets = new Sprite[6];
    }

    static final void loadStartupSheets() throws Exception {
        loadTileSheets(true);
    }

    static final void loadTileSheets(boolean loadSP) throws Exception {
        GloftDEHO.openPack("/10");
        loadSpriteSheet(0, 0, menuSheets, "/10", 1, false, false, loadSP);
        loadSpriteSheet(1, 1, menuSheets, "/10", 1, false, false, loadSP);
        loadSpriteSheet(2, 0, menuSheets, "/10", 1, false, false, loadSP);
        loadSpriteSheet(3, 0, menuSheets, "/10", 2, false, false, loadSP);
        loadSpriteSheet(12, 0, menuSheets, "/10", 4, false, false, loadSP);
        GloftDEHO.closePack();
        GloftDEHO.openPack("/12");
        // The temporary arrays are sized like hudSheets and portraitSheets, so the same indices can
        // be loaded and then copied into menuSheets 4 to 11.
        Sprite[] arr = new Sprite[6];
        loadSpriteSheet(2, 0, arr, "/12", 1, false, false, loadSP);
        menuSheets[4] = arr[2];
        GloftDEHO.closePack();
        GloftDEHO.openPack("/11");
        Sprite[] arr2 = new Sprite[17];
        loadSpriteSheet(0, 0, arr2, "/11", 1, false, false, loadSP);
        loadSpriteSheet(1, 0, arr2, "/11", 1, false, false, loadSP);
        loadSpriteSheet(2, 0, arr2, "/11", 1, false, false, loadSP);
        loadSpriteSheet(3, 0, arr2, "/11", 1, false, false, loadSP);
        loadSpriteSheet(4, 0, arr2, "/11", 1, false, false, loadSP);
        loadSpriteSheet(6, 0, arr2, "/11", 1, false, false, loadSP);
        loadSpriteSheet(16, 0, arr2, "/11", 1, false, false, loadSP);
        GloftDEHO.closePack();
        menuSheets[5] = arr2[0];
        menuSheets[6] = arr2[1];
        menuSheets[7] = arr2[2];
        menuSheets[8] = arr2[3];
        menuSheets[10] = arr2[4];
        menuSheets[9] = arr2[6];
        menuSheets[11] = arr2[16];
        if (loadSP) {
            createSprite(0, 68, menuSheets, frames);
            createSprite(0, 70, menuSheets, frames);
            createSprite(1, 69, menuSheets, frames);
            createSprite(2, 71, menuSheets, frames);
            createSprite(3, 53, menuSheets, frames);
            createSprite(4, 36, menuSheets, frames);
            createSprite(4, 37, menuSheets, frames);
            createSprite(5, 19, menuSheets, frames);
            createSprite(6, 20, menuSheets, frames);
            createSprite(7, 21, menuSheets, frames);
            createSprite(8, 22, menuSheets, frames);
            createSprite(9, 25, menuSheets, frames);
            createSprite(10, 23, menuSheets, frames);
            createSprite(12, 72, menuSheets, frames);
            createSprite(12, 73, menuSheets, frames);
            createSprite(11, 35, menuSheets, frames);
        }
        GloftDEHO.closePack();
    }



    /**
     * Builds the arc for a throw lasting 2000 ms: a straight line from (10,86) to a random end
     * point, cut into segmentCount pieces, each bent toward a control point. Must run before
     * stepPath and drawFlyingDie.
     */
    static final void initGrid() throws Exception {
        dieThrowStart = (int) clockMillis;
        dieFlying = true;
        // The arrays below hold at most 3 starts and 4 control points, so segmentCount must stay
        // within 3..4.
        segmentCount = GloftDEHO.random(3, 5);
        // The arrays are allocated only on the first call and then zeroed on every later call.
        if (segmentJoints == null) {
            if (segmentJoints != null) {
                segmentJoints = (int[][]) null;
            }
            segmentJoints = new int[3][2];
            if (segmentControls != null) {
                segmentControls = (int[][]) null;
            }
            segmentControls = new int[4][2];
        }
        for (int i = 0; i < 3; i++) {
            segmentJoints[i][0] = 0;
            segmentJoints[i][1] = 0;
        }
        for (int i = 0; i < 4; i++) {
            segmentControls[i][0] = 0;
            segmentControls[i][1] = 0;
        }
        dieFromX = 10;
        dieFromY = 86;
        dieGuideX = 10;
        dieGuideY = 76;
        int angle = GloftDEHO.random(5, 30);
        // The end point lies 363 units along the angle from the start, then is clamped so that x
        // stays at most 124 and y at least 25.
        dieToX = dieFromX + (363 * GloftDEHO.cos(angle) >> 8);
        dieToY = dieFromY - (363 * GloftDEHO.sin(angle) >> 8);
        dieToX = dieToX > 124 ? 124 : dieToX;
        dieToY = dieToY < 25 ? 25 : dieToY;
        for (int i = 0; i < segmentCount - 1; i++) {
            // Starts are evenly spaced on the line. With dieToX 124 and 3 segments, the x values
            // are 48 and 86.
            segmentJoints[i][0] = dieFromX + (dieToX - dieFromX) * (i + 1) / segmentCount;
            segmentJoints[i][1] = lineY(dieFromX, dieFromY, dieToX, dieToY, segmentJoints[i][0]);
        }
        for (int i = 0; i < segmentCount; i++) {
            segmentControls[i][0] = dieFromX + (segmentJoints[0][0] - dieFromX) / 2 + (dieToX - dieFromX) * i / segmentCount;
            segmentControls[i][1] = lineY(dieGuideX, dieGuideY, dieToX, dieToY, segmentControls[i][0]);
        }
    }

    /**
     * Returns progress within the current piece, or -1 once 2000 ms have passed. The curved point
     * goes to dieX/dieY and the straight-line point to dieShadowX/dieShadowY.
     */
    static final int stepPath(int time) {
        if (time >= 2000) {
            dieFlying = false;
            return -1;
        }
        // With 3 segments each piece lasts 666 ms. segmentIndex never exceeds segmentCount - 1
        // because time is below 2000.
        segmentIndex = time * segmentCount / 2000;
        int segmentTime = 2000 / segmentCount;
        // progress within the current segment, 0..63
        int progress = time % segmentTime * 64 / segmentTime;
        // The first piece starts at (dieFromX, dieFromY), the last one ends at (dieToX, dieToY), and
        // the middle ones run between two joints.
        if (segmentIndex == 0) {
            GloftDEHO.bezier(dieFromX, dieFromY, segmentControls[segmentIndex][0], segmentControls[segmentIndex][1], segmentJoints[segmentIndex][0], segmentJoints[segmentIndex][1], progress);
            // The straight-line position is the ground point under the curve, where drawFlyingDie
            // puts the shadow ellipse.
            dieShadowX = dieFromX + (segmentJoints[segmentIndex][0] - dieFromX) * progress / 64;
            dieShadowY = dieFromY + (segmentJoints[segmentIndex][1] - dieFromY) * progress / 64;
        } else if (segmentIndex == segmentCount - 1) {
            GloftDEHO.bezier(segmentJoints[segmentIndex - 1][0], segmentJoints[segmentIndex - 1][1], segmentControls[segmentIndex][0], segmentControls[segmentIndex][1], dieToX, dieToY, progress);
            dieShadowX = segmentJoints[segmentIndex - 1][0] + (dieToX - segmentJoints[segmentIndex - 1][0]) * progress / 64;
            dieShadowY = segmentJoints[segmentIndex - 1][1] + (dieToY - segmentJoints[segmentIndex - 1][1]) * progress / 64;
        } else {
            GloftDEHO.bezier(segmentJoints[segmentIndex - 1][0], segmentJoints[segmentIndex - 1][1], segmentControls[segmentIndex][0], segmentControls[segmentIndex][1], segmentJoints[segmentIndex][0], segmentJoints[segmentIndex][1], progress);
            dieShadowX = segmentJoints[segmentIndex - 1][0] + (segmentJoints[segmentIndex][0] - segmentJoints[segmentIndex - 1][0]) * progress / 64;
            dieShadowY = segmentJoints[segmentIndex - 1][1] + (segmentJoints[segmentIndex][1] - segmentJoints[segmentIndex - 1][1]) * progress / 64;
        }
        dieX = GloftDEHO.bezierX;
        dieY = GloftDEHO.bezierY;
        return progress;
    }

    static final void drawFlyingDie() {
        // The sprite keeps frame 0 for the first 1200 ms after initGrid and then uses the
        // dieFace frame.
        if ((int) clockMillis - dieThrowStart <= 1200) {
            fillArcColor(dieShadowX - 5, dieShadowY + 3, 18, 8, 0, 360, 6831229);
            drawSprite(graphics, 13, 0, dieX, dieY, frames, true);
            return;
        }
        fillArcColor(dieShadowX - 5, dieShadowY + 3, 18, 8, 0, 360, 6831229);
        drawSprite(graphics, 13, 1 + (dieFace - 1), dieX, dieY, frames, false);
    }

    /**
     * Gives y at x on the line through both points, truncated by integer division. A vertical line
     * returns 0 rather than dividing by zero.
     */
    static final int lineY(int x1, int y1, int x2, int y2, int x) {
        if (x1 == x2) {
            return 0;
        }
        return ((y1 - y2) * x + (x1 * y2 - x2 * y1)) / (x1 - x2);
    }

    static final void drawDieThrowPrompt() throws Exception {
        drawSprite(graphics, 13, 0, 64, 76, frames, true);
        if (chosen && updateBlink(500)) {
            fonts[0].drawText(graphics, GloftDEHO.getString(149), 70, 82, 20, 0, true);
            fonts[0].drawText(graphics, GloftDEHO.getString(149), 69, 81, 20, 1, true);
        }
    }

    /**
     * Scrolls so that the current unit and the reach in the given direction fit on the 128-wide
     * view. The +17 matches the vertical screen offset used throughout this class.
     */
    static final void placeCamera(int direction, boolean averageParts) {
        int[] screenPos = new int[]{0, 0};
        Level.worldToScreen(units[turnUnit].position[0], units[turnUnit].position[1], screenPos);
        screenPos[0] += Level.cameraX;
        screenPos[1] += Level.cameraY + 17;
        int[] offset;

        if (!averageParts) {
            offset = units[turnUnit].offsetAhead(2 * direction, false);
        } else {
            // With averageParts the reach is the mean of the unit's two parts.
            offset = units[turnUnit].offsetAheadOnBranch(2 * direction, false, 0);
            int[] partOffset = units[turnUnit].offsetAheadOnBranch(2 * direction, false, 1);
            offset[0] = (offset[0] + partOffset[0]) / 2;
            offset[1] = (offset[1] + partOffset[1]) / 2;
        }
        if (offset[0] >= 0) {
            int margin;
            // Splits the spare width evenly. Reach 20 gives margin (128-20-80)/2 = 14, so cameraX
            // is the screen x minus 54. A negative margin falls back to a fixed 40 px inset.
            if ((margin = (128 - offset[0] - 80) / 2) >= 0) {
                placedCameraX = screenPos[0] - margin - 40;
            } else {
                placedCameraX = screenPos[0] - 40;
            }
        } else {
            int margin;
            if ((margin = (128 + offset[0] - 80) / 2) >= 0) {
                placedCameraX = screenPos[0] + offset[0] - margin - 40;
            } else {
                placedCameraX = screenPos[0] + 40 - 128;
            }
        }
        if (offset[1] >= 0) {
            int margin;
            if ((margin = (82 - offset[1] - 80) / 2) >= 0) {
                placedCameraY = screenPos[1] - margin - 40 - 17;
            } else {
                placedCameraY = screenPos[1] - 40 - 17;
            }
        } else {
            int margin;
            if ((margin = (82 + offset[1] - 80) / 2) >= 0) {
                placedCameraY = screenPos[1] + offset[1] - margin - 40 - 17;
            } else {
                placedCameraY = screenPos[1] + 40 - 82 - 17;
            }
        }
        // Records the target the camera was placed at and forces a level redraw.
        cameraTargetX = placedCameraX;
        cameraTargetY = placedCameraY;
        cameraLocked = false;
        Level.needsRedraw = true;
    }

    /**
     * Loads table tableId from resource "/1". Each table starts after the pair 254, 0 and begins
     * with a count that includes 2 extra, followed by that many minus 2 value pairs. The value 255
     * ends the resource.
     */
    static final void readAnimTable(int tableId) throws Exception {
        nextCutsceneIndex = 0;
        GloftDEHO.openPack("/1");
        loopStart = 0;
        int tableCount = 0;
        int value = 0;
        GloftDEHO.seek(0);
        int afterMarker = 0;
        // tables are separated by a 254 marker followed by 0; 255 ends the data
        while (value != 255) {
            // The whole resource is scanned to 255 even after the wanted table is read. If tableId
            // is absent, levelTable keeps its previous contents.
            value = readPackNumber();
            if (afterMarker != 0 && value == 0) {
                if (tableCount == tableId) {
                    int entryCount = readPackNumber();
                    entryCount -= 2;
                    levelTable = (byte[][]) null;
                    if (levelTable != null) {
                        levelTable = (byte[][]) null;
                    }
                    levelTable = new byte[entryCount][2];
                    for (int n = 0; n < entryCount; n++) {
                        levelTable[n][0] = (byte) (readPackNumber() & 255);
                        levelTable[n][1] = (byte) (readPackNumber() & 255);
                    }
                }
                tableCount++;
            }
            if (value == 254) {
                afterMarker = 1;
                continue;
            }
            afterMarker = 0;
        }
        GloftDEHO.closePack();
        // Codes 9 and 16 must be present in the loaded table. They supply the slot count and the
        // loop length.
        findTableEntry(0, 9);
        readTableEntry();
        slotCount = entryValue;
        clearTotal = slotCount;
        lastIndex = slotCount - 1;
        findTableEntry(0, 16);
        readTableEntry();
        outroCutsceneStart = entryValue;
    }

    /**
     * Treats levelTable as one flat byte stream, row by row, and finds the occurrence-th code that
     * directly follows a 254. It depends on a 255 being present, otherwise indexing runs past the
     * end.
     */
    static final boolean findTableEntry(int occurrence, int code) {
        int value = 0;
        int row = 0;
        int found = 0;
        int afterMarker = 0;
        int firstColumn = 1;
        while (value != 255) {
            value = levelTable[row][firstColumn != 0 ? 0 : 1] & 255;
            if (afterMarker != 0 && value == code) {
                // tableIndex is the row holding the code. readTableEntry assumes the entry data
                // starts on the following row.
                if (found == occurrence) {
                    tableIndex = row;
                    return true;
                }
                found++;
            }
            if (value == 254) {
                afterMarker = 1;
            } else {
                afterMarker = 0;
            }
            if (firstColumn == 0) {
                row++;
            }
            firstColumn = firstColumn == 0 ? 1 : 0;
        }
        return false;
    }

    /**
     * Moves to the next row. Column 1 is the frame, and column 0 decodes as follows: 100+ sets
     * entryCutscene to v-100 and leaves entryArg unchanged, 99 is kept as is, 20..98 becomes v-20,
     * and 0..19 becomes v+19. For example, 25 gives 5 and 3 gives 22.
     */
    static final boolean readTableEntry() {
        tableIndex++;
        entryValue = levelTable[tableIndex][1] & 255;
        entryCutscene = -1;
        if ((levelTable[tableIndex][0] & 255) >= 100) {
            entryCutscene = (levelTable[tableIndex][0] & 255) - 100;
        } else if ((levelTable[tableIndex][0] & 255) == 99) {
            entryArg = levelTable[tableIndex][0] & 255;
        } else if ((levelTable[tableIndex][0] & 255) >= 20) {
            entryArg = (levelTable[tableIndex][0] & 255) - 20;
        } else {
            entryArg = 19 + (levelTable[tableIndex][0] & 255);
        }
        // Returns true when this is the last row before the next 254 marker. A following row must
        // exist.
        if ((levelTable[tableIndex + 1][0] & 255) == 254) {
            return true;
        }
        return false;
    }

    static final void drawProgressBar(int elapsedTime) throws Exception {
        // The quiz draws the bar over the top bar, outside the clip of its play area.
        graphics.setClip(0, 0, 128, 116);
        int wobble = GloftDEHO.fromFixed(1 * GloftDEHO.sin(128 * elapsedTime / 500));
        fillRectColor(19, 2 + wobble, 90, 5 - 2 * wobble, 0);
        fillRectColor(20, 3 + wobble, 88, 3 - 2 * wobble, 10375710);
        // The bar shrinks over 12000 ms. At 6000 ms it is 44 of 88 px wide, and it goes negative
        // once the time is exceeded.
        fillRectColor(20, 3 + wobble, 88 - 88 * elapsedTime / 12000, 3 - 2 * wobble, 2752256);
    }

    /**
     * Random self-avoiding walk on a 6x6 board, with cells 0 = empty, 1 = path and 2 = start. Each
     * attempt gets 16 random tries, and a blocked try is simply used up.
     */
    static final void generateBoard() {
        mazeSliding = false;
        lastMoveTime = (int) clockMillis;
        mazeOutcome = 0;
        mazeNewWalk = true;
        int row = 0;
        int col = 0;
        // random walk on a 6x6 board until the path is long enough
        while (true) {
            if (mazeNewWalk) {
                mazePathLength = 0;
                mazeCells = (int[][]) null;
                if (mazeCells != null) {
                    mazeCells = (int[][]) null;
                }
                mazeCells = new int[6][6];
                mazeRow = GloftDEHO.random(0, 6);
                mazeCol = GloftDEHO.random(0, 6);
                row = mazeRow;
                col = mazeCol;
                mazeCells[row][col] = 1;
                mazeNewWalk = false;
            }
            int tries = 0;
            while (tries < 16) {
                int direction = GloftDEHO.random(0, 4);
                tries++;
                switch (direction) {
                    case 0:
                        if (row < 6 - 1 && mazeCells[row + 1][col] == 0) {
                            mazeCells[row + 1][col] = 1;
                            row++;
                            mazePathLength++;
                        }
                        continue;
                    case 1:
                        if (col > 0 && mazeCells[row][col - 1] == 0) {
                            mazeCells[row][col - 1] = 1;
                            col--;
                            mazePathLength++;
                        }
                        continue;
                    case 2:
                        if (row > 0 && mazeCells[row - 1][col] == 0) {
                            mazeCells[row - 1][col] = 1;
                            row--;
                            mazePathLength++;
                        }
                        continue;
                    case 3:
                        if (col < 6 - 1 && mazeCells[row][col + 1] == 0) {
                            mazeCells[row][col + 1] = 1;
                            col++;
                            mazePathLength++;
                        }
                        continue;
                    default:
                        continue;
                }
            }
            // A walk needs more than 12 moves to be kept, otherwise the board is rebuilt from
            // scratch. The loop ends only when a walk succeeds.
            if (mazePathLength > 12) {
                mazeCells[mazeRow][mazeCol] = 2;
                int[] pos = new int[]{0, 0};
                int objectIndex;
                Level.objectPos((objectIndex = Level.findObject(29, -1)), pos);
                centerOnTile(pos[0] >> 6, pos[1] >> 6, 0);
                Level.cameraX -= 10;
                // The board is placed around object 29 at 64 world units per cell. Column maps to
                // +x and row maps to -y.
                originX = (pos[0] >> 6) - 3;
                originY = (pos[1] >> 6) + 3;
                // + binds tighter than <<, so this is (originX + mazeCol) * 64, the same mapping
                // drawGridScene uses.
                cursorPixelX = originX + mazeCol << 6;
                cursorPixelY = originY - mazeRow << 6;
                return;
            }
            mazeNewWalk = true;
        }
    }

    static final void drawGridScene() {
        int tileSlot;
        // Finds the first of 16 map entries whose second byte is 200, falling back to entry 0.
        // That entry's two bytes select the tile drawn at the start cell.
        for (tileSlot = 0; tileSlot < 16 && (Level.mapData[Level.mapOffset + tileSlot * 3 + 1] & 255) != 200; tileSlot++) {
        }
        if (tileSlot == 16) {
            tileSlot = 0;
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                // Only empty cells and the start cell are drawn. Path cells draw nothing.
                if (mazeCells[row][col] == 0) {
                    int[] pos = new int[]{0, 0};
                    Level.worldToScreen(64 * (originX + col), 64 * (originY - row), pos);
                    pos[1] += 17;
                    graphics.drawImage(floorImages[0], pos[0] + 0, pos[1] + 5, 3);
                } else if (mazeCells[row][col] == 2) {
                    int[] pos = new int[]{0, 0};
                    Level.worldToScreen(64 * (originX + col), 64 * (originY - row), pos);
                    pos[1] += 17;
                    Image[][] tileImages = Level.tileSets[0].cache;
                    graphics.drawImage(tileImages[Level.mapData[Level.mapOffset + tileSlot * 3 + 1] & 255][Level.mapData[Level.mapOffset + tileSlot * 3 + 0] & 255], pos[0] + 0, pos[1] + 5, 3);
                }
            }
        }
        int[] pos = new int[]{0, 0};
        Level.worldToScreen(cursorPixelX, cursorPixelY, pos);
        // Heading values map to sprite frames 1, 0, 3, 2.
        switch (heading) {
            case 0:
                drawSprite(graphics, 66, 1, pos[0] + 0 + 0, pos[1] + 5 + 17 + 0, frames, true);
                break;
            case 1:
                drawSprite(graphics, 66, 0, pos[0] + 0 + 0, pos[1] + 5 + 17 + 0, frames, true);
                break;
            case 2:
                drawSprite(graphics, 66, 3, pos[0] + 0 + 0, pos[1] + 5 + 17 + 0, frames, true);
                break;
            case 3:
                drawSprite(graphics, 66, 2, pos[0] + 0 + 0, pos[1] + 5 + 17 + 0, frames, true);
        }
        // Direction hints appear only before the first move and after 500 ms of idle time.
        if (!mazeSliding && (int) (clockMillis - lastMoveTime) >= 500) {
            drawDirectionBar(pos[0] + 0 + 0 + 10, pos[1] + 5 + 17 - 5, 4, 0);
            drawDirectionBar(pos[0] + 0 + 0 - 10, pos[1] + 5 + 17 - 5, 4, 1);
            drawDirectionBar(pos[0] + 0 + 0 - 10, pos[1] + 5 + 17 + 5, 4, 2);
            drawDirectionBar(pos[0] + 0 + 0 + 10, pos[1] + 5 + 17 + 5, 4, 3);
            drawSprite(graphics, 5, 42, pos[0] + 0 + 0 + 15, pos[1] + 5 + 17 - 7 + 5, frames, true);
            drawSprite(graphics, 5, 40, pos[0] + 0 + 0 - 15, pos[1] + 5 + 17 - 7 + 5, frames, true);
            drawSprite(graphics, 5, 46, pos[0] + 0 + 0 - 15, pos[1] + 5 + 17 + 7 + 5, frames, true);
            drawSprite(graphics, 5, 48, pos[0] + 0 + 0 + 15, pos[1] + 5 + 17 + 7 + 5, frames, true);
        }
    }

    /**
     * Draws a red right triangle of size lines. The dir value picks which corner points away from
     * (x, y).
     */
    static final void drawDirectionBar(int x, int y, int size, int dir) {
        graphics.setColor(16711680);
        switch (dir) {
            case 0:
                for (int step = 0; step < size; step++) {
                    graphics.drawLine(x - size + step, y + step, x, y + step);
                }
                break;
            case 1:
                for (int step = 0; step < size; step++) {
                    graphics.drawLine(x + size - step, y + step, x, y + step);
                }
                break;
            case 2:
                for (int step = 0; step < size; step++) {
                    graphics.drawLine(x + size - step, y - step, x, y - step);
                }
                break;
            case 3:
                for (int step = 0; step < size; step++) {
                    graphics.drawLine(x - size + step, y - step, x, y - step);
                }
        }
    }

    static final void drawBalanceGauge(Graphics target, int angle, int x, int y) {
        // Leaves the clip set to 128x116 for later drawing on target.
        target.setClip(0, 0, 128, 116);
        target.setColor(0);
        target.fillArc(x + 2, y + 2, 42, 42, 0, 180);
        target.setColor(16742400);
        target.fillArc(x, y, 40, 40, 0, 60);
        target.fillArc(x, y, 40, 40, 120, 60);
        target.setColor(16711680);
        target.fillArc(x, y, 40, 40, 0, 25);
        target.fillArc(x, y, 40, 40, 155, 25);
        target.setColor(65280);
        target.fillArc(x, y, 40, 40, 60, 60);
        target.setColor(0);
        for (int offset = -1; offset <= 1; offset++) {
            target.drawArc(x, y + offset, 40, 40, 0, 173);
        }
        target.setColor(0);
        int dx = 0;
        int dy = 0;
        try {
            // dx and dy are fixed-point values scaled to the 20 px radius. They stay 0 if the trig
            // call throws.
            dx = GloftDEHO.cos(angle) * 20;
            dy = GloftDEHO.sin(angle) * 20;
        } catch (Exception ignored) {
            /* keep defaults */
        }
        // needle: black shadow first, then white
        for (int shadow = 1; shadow >= 0; shadow--) {
            if (shadow == 0) {
                target.setColor(16777215);
            }
            // y is subtracted because screen y grows downward. The shadow is offset 1 px to the
            // right.
            target.drawLine(x + 20 + shadow, y + 20, x + 20 + GloftDEHO.fromFixed(dx) + shadow, y + 20 - GloftDEHO.fromFixed(dy));
        }
    }

    static final void copyState(Sprite2 src, Sprite2 dst, Sprite2 dst2, int srcIndex, int dstIndex) {
        int[] pos = src.getPosition(0);
        dst.posX = src.posX;
        dst.posY = src.posY;
        Level.objectData[dstIndex][1] = Level.objectData[srcIndex][1];
        Level.objectData[dstIndex][2] = Level.objectData[srcIndex][2];
        // Animations 6..8 take their world position from the source's screen position minus the offsets
        // and 17. It is stored as 8-bit fixed point in the sprite and as a whole short in
        // objectData.
        if (dst.animation == 6 || dst.animation == 7 || dst.animation == 8) {
            int worldX = pos[0] - 0 + Level.cameraX;
            int worldY = pos[1] - 17 + Level.cameraY;
            dst.posX = worldX << 8;
            dst.posY = worldY << 8;
            Level.objectData[dstIndex][1] = (short) worldX;
            Level.objectData[dstIndex][2] = (short) worldY;
        }
        if (dst.animation != 6 && dst.animation != 7 && dst.animation != 8) {
            dst.frame = src.frame;
        }
        dst2.frame = src.frame;
    }

    /**
     * Registers up to 20 objects whose data[10] is 1, in object order. More than 20 would overflow
     * the arrays.
     */
    static final void initSlots() {
        if (cutsceneActorShown != null) {
            cutsceneActorShown = null;
        }
        cutsceneActorShown = new boolean[20];
        if (cutsceneActorAnimated != null) {
            cutsceneActorAnimated = null;
        }
        cutsceneActorAnimated = new boolean[20];
        for (int i = 0; i < 20; i++) {
            cutsceneActorAnimated[i] = false;
        }
        int count = 0;
        if (cutsceneActorObjects != null) {
            cutsceneActorObjects = null;
        }
        cutsceneActorObjects = new short[20];
        for (int obj = 0; obj < Level.objectCount; obj++) {
            short[] data;
            if ((data = Level.objectData[obj]).length >= 11 && data[10] == 1) {
                cutsceneActorObjects[count] = (short) obj;
                cutsceneActorShown[count] = false;
                count++;
            }
        }
    }

    /**
     * Returns the first slot holding objectIndex, or -1.
     */
    static final int findSlot(int objectIndex) {
        for (int slot = 0; slot < cutsceneActorObjects.length; slot++) {
            if (cutsceneActorObjects[slot] == objectIndex) {
                return slot;
            }
        }
        return -1;
    }

    static final void setSpriteFlag(int objectIndex, boolean visible) {
        if (visible) {
            Level.actors[objectIndex].visible = true;
        } else {
            Level.actors[objectIndex].visible = false;
        }
    }

    static final void activateSlot(int slot) {
        cutsceneActorShown[slot] = true;
        setSpriteFlag(cutsceneActorObjects[slot], true);
    }

    static final void deactivateSlot(int slot) {
        cutsceneActorShown[slot] = false;
        setSpriteFlag(cutsceneActorObjects[slot], false);
    }

    static final void saveSlotPosition(int slot) {
        int slotCopy = slot;
        short objectIndex = cutsceneActorObjects[slot];
        short[] data = Level.objectData[objectIndex];
        int target = slotCopy;
        // Stores the object's cell as world units, 64 per cell.
        cutsceneActorPos[target][0] = data[5] << 6;
        cutsceneActorPos[target][1] = data[6] << 6;
    }

    static final void moveSlotObject(int slot, int x, int y) {
        // x and y are world units, and y is shifted down one cell first.
        y += 64;
        int slotCopy = slot;
        short objectIndex = cutsceneActorObjects[slot];
        Sprite2 sprite = Level.actors[objectIndex];
        short[] data = Level.objectData[objectIndex];
        int dx = x - cutsceneActorPos[slotCopy][0];
        int dy = y - cutsceneActorPos[slotCopy][1];
        // move the object's entry in the grid to its new cell
        short gridValue = Level.objectGrid[data[5] + data[6] * Level.mapWidth];
        // The old cell is cleared before the new one is written, so a move into the same cell
        // keeps its value. The cell coordinates go through a byte cast.
        Level.objectGrid[data[5] + data[6] * Level.mapWidth] = 0;
        data[5] = (byte) (x >> 6);
        data[6] = (byte) (y >> 6);
        Level.objectGrid[data[5] + data[6] * Level.mapWidth] = gridValue;
        // Isometric shift in 8-bit fixed point: one cell (64 units) east moves the sprite 10 px
        // right and 5 px down.
        int shiftX = (-dy + dx) * 20 / 2 << 2;
        int shiftY = (-dy - dx) * 10 / 2 << 2;
        sprite.posX += shiftX;
        sprite.posY -= shiftY;
        int[] bounds = sprite.getBounds();
        // Bounds are rebuilt in whole pixels from the moved sprite.
        Level.objectBounds[objectIndex] = null;
        Level.objectBounds[objectIndex] = new int[4];
        Level.objectBounds[objectIndex][0] = bounds[0] >> 8;
        Level.objectBounds[objectIndex][1] = bounds[1] >> 8;
        Level.objectBounds[objectIndex][2] = bounds[2] >> 8;
        Level.objectBounds[objectIndex][3] = bounds[3] >> 8;
        // Keeps the new position so the next call moves by a relative delta.
        cutsceneActorPos[slotCopy][0] = x;
        cutsceneActorPos[slotCopy][1] = y;
    }

    static final void showSlot(int slot) {
        cutsceneActorAnimated[slot] = true;
    }

    static final void hideSlot(int slot) {
        cutsceneActorAnimated[slot] = false;
    }

    static final void placeUnitWithAnim(int unit, int animation, int stateA, int stateB) {
        Sprite2 sprite;
        (sprite = animations[units[unit].spriteIds[0]]).setAnimation(animation);
        units[unit].poseAt(stateA, stateB);
    }

    static final void centerOnTileNoLift(int x, int y) {
        centerOnTile(x, y, 0);
    }


    // Sections are separated by a 254, 0 marker and the data ends with 255.
    // Each event reads as 254, 1, entry count, x, y, then (tag, type) pairs until 254, 101.
    static final void loadLevelData(int level) throws Exception {
        int value = 0;
        boolean afterMarker = false;
        int code = 0;
        int eventIndex = 0;
        dataPos = 0;
        while (value != 255) {
            value = readDataInt();
            if (afterMarker && value == 0) {
                if (code == level) {
                    int count = readDataInt();
                    eventWindowCount = count;

                    if (levelScripts != null)
                        levelScripts = (int[][][]) null;
                    levelScripts = new int[count][][];

                    if (eventWindows != null)
                        eventWindows = (int[][]) null;
                    eventWindows = new int[count][2];

                    if (eventFired != null)
                        eventFired = null;
                    eventFired = new boolean[count];

                    if (eventCounts != null)
                        eventCounts = null;
                    eventCounts = new byte[count];

                    for (int b1 = 0; b1 < count; b1++) {
                        eventFired[b1] = false;
                    }

                    while (true) {
                        // Any pair other than 254, 1 ends the section. Those one or two values are
                        // consumed, so the data must close the section right after the last event.
                        if (readDataInt() != 254 || readDataInt() != 1) {
                            break;
                        }
                        int slot = 0;
                        int entryCount = readDataInt();

                        // Only the low 8 bits are kept. More entries than entryCount, or more
                        // events than count, will index past the arrays.
                        eventCounts[eventIndex] = (byte) entryCount;

                        if (levelScripts[eventIndex] != null)
                            levelScripts[eventIndex] = (int[][]) null;

                        levelScripts[eventIndex] = new int[entryCount][];
                        // Coordinates are doubled here and scaled by 100 below, so a stored 5
                        // becomes 1000 in eventWindows.
                        int x = readDataInt() * 2;
                        int y = readDataInt() * 2;

                        eventWindows[eventIndex][0] = x * 100;
                        eventWindows[eventIndex][1] = y * 100;
                        while (true) {
                            int tagA = readDataInt();
                            int tagB = readDataInt();
                            // Only the 254, 101 pair ends an event. tagA is otherwise ignored and
                            // only tagB selects the layout.
                            if (tagA == 254 && tagB == 101) {
                                eventIndex++;
                                break;
                            }
                            // The type byte fixes how many values follow: 8 takes 2, 7 takes 6, 4
                            // takes 5, and 2, 3, 5, 6 take 1 each. Each entry stores the type in
                            // [0] ahead of its values. Any other type reads nothing and fills no
                            // slot.
                            switch (tagB) {
                                case 8:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[3];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    levelScripts[eventIndex][slot][1] = readDataInt();
                                    levelScripts[eventIndex][slot][2] = readDataInt();
                                    slot++;
                                    break;
                                case 7:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[7];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    for (int p = 1; p < 7; p++)
                                        levelScripts[eventIndex][slot][p] = readDataInt();
                                    slot++;
                                    break;
                                case 6:
                                case 5:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[2];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    levelScripts[eventIndex][slot][1] = readDataInt();
                                    slot++;
                                    break;
                                case 4:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[6];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    for (int p = 1; p < 6; p++)
                                        levelScripts[eventIndex][slot][p] = readDataInt();
                                    slot++;
                                    break;
                                case 3:
                                case 2:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[2];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    levelScripts[eventIndex][slot][1] = readDataInt();
                                    slot++;
                                    break;
                            }
                        }
                    }
                    return;
                }
                code++;
                afterMarker = false;
            } else {
                afterMarker = value == 254;
            }
        }
    }

    static final void drawMenuPanel(int title, int label1, int value1, int label2, int value2, int value3) throws Exception {

        // With value3 at -1 only page 0 can be reached, so value1, label2 and value2 are never
        // shown.
        int count = 1;
        if (value3 != -1)
            count = 3;

        if (panelPage >= count)
            panelPage = 0;

        // Keys 3 and 4 move between the pages and clamp at the ends without wrapping.
        if (keyStates[3] < 0) {
            panelPage = panelPage - 1 < 0 ? 0 : panelPage - 1;

        } else if (keyStates[4] < 0) {
            panelPage = panelPage + 1 > count - 1 ? count - 1 : panelPage + 1;

        }

        graphics.setClip(0, 8, 128, 90);

        drawSprite(graphics, 64, 4, 17, 8, frames, true);
        fillRectColor(15, 8 + 19, 100, 1, 8899839);
        fonts[0].drawText(graphics, GloftDEHO.getString(title), 111, 10, 24, 1);

        if (panelPage == 0) {
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(label1), 87, false), 15, 34, 20, 0, 1);
        }

        if (value1 != -1 && panelPage == 1) {
            // Frame 12 is drawn further right and pushes its text from 33 to 47.
            if (value1 == 12) {
                drawSprite(graphics, 36, value1, 26, 47, frames, true);
            } else {
                drawSprite(graphics, 36, value1, 21, 47, frames, true);
            }
        }

        if (panelPage == 1) {
            if (value1 == 12) {
                fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(label2), 72, false), 47, 8 + 39, 6, 0);
            } else {
                fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(label2), 72, false), 33, 8 + 39, 6, 0);
            }
        }

        if (value2 != -1 && panelPage == 2) {
            drawSprite(graphics, 36, value2, 36, 46, frames, true);
        }

        if (value3 != -1 && panelPage == 2) {
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(value3), 72, false), 48, 8 + 39, 6, 0);
        }

        // Restores the full-screen clip, which later drawing expects.
        graphics.setClip(0, 0, 128, 116);

        drawFooterButtons(220, 16777215);
    }

    static final void drawDialog(int y, int width, int offset, boolean obstruct) throws Exception {
        graphics.setClip(0, 8 + 9, 128, 82);
        animateWave(82, offset, y, obstruct);

        if (obstruct)
            drawSprite(graphics, 64, 4, 17, 8, frames, true);

        drawFooterButtons(-1, 16777215);
        graphics.setClip(0, 0, 128, 116);
    }

    static final void drawFooterButtons(int label, int color) throws Exception {
        // These fills overlap, so their order matters. The result is a black line at 91, white at
        // 92, the colour from 93 to 109 and a black line at 110.
        fillRectColor(0, 112 - 21, 128, 11, 0);
        fillRectColor(0, 113 - 21, 128, 10, 16777215);
        fillRectColor(0, 114 - 21, 128, 17, color);
        fillRectColor(0, 131 - 21, 128, 1, 0);

        if (label != -1) {
            fonts[0].drawText(graphics, GloftDEHO.getString(label), 81, 113 - 21, 17, 0);
        }
    }

    static final void drawTitleMenu(boolean self, boolean visible) throws Exception {
        if (self)
            updateBlink(150);
        drawSelector(true, true, visible, highlightColor);

        for (int i = 0; i < 3; i++) {
            // The selected row is left out while blinkState is false, so it blinks.
            if (i != quizCursorRow || blinkState) {
                Sprite.bold = true;
                fonts[0].drawText(graphics, new StringBuffer().append("").append(i + 1).toString(),
                        10 + 10, 21 + i * 18 + 12 - 1, 20, 0, true);
                // Menu strings are grouped in steps of 4 per cycle, starting at 2. For example,
                // quizQuestion 1 and row 2 give 8.
                fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(2 + 4 * quizQuestion + i, 1), 77, i == quizCursorRow),
                        10 + 20, 34 + i * 18 + 1 + 2 - 1, 2, i == quizCursorRow ? 1 : 0, i == quizCursorRow);
            }
        }
    }

    static final void initGrid(boolean z) {
        cellCount = 8 + extraPairs * 2;
        int max = 5;
        byte b = 0;

        // pick the column count (5 down to 1) that leaves the last row full or nearly full
        while (cellCount % (max - b) < (max - b) - 1 && cellCount % (max - b) > 0)
            b++;

        columns = max - b;
        // Cells are 18 wide with a gap of 4, and 25 high with a gap of 3. This matches the 22 and
        // 28 pitch in updateCells. With 4 columns and 2 rows the grid is 84 by 56, centred at 8,
        // 17.
        int width = columns * 18 + (columns - 1) * 4;
        int height = cellCount / columns + (cellCount % columns != 0 ? 1 : 0);
        height = height * 25 + height * 3;
        gridX = (100 - width) / 2;
        gridY = (90 - height) / 2;

        // When z is false the existing arrays are reused, so cellCount must not have grown since
        // they were made.
        if (z) {
            if (cellSymbols != null)
                cellSymbols = null;

            cellSymbols = new byte[cellCount];

            if (pairSymbols != null)
                pairSymbols = null;

            pairSymbols = new byte[cellCount / 2];

            if (symbolPool != null)
                symbolPool = null;

            symbolPool = new byte[7];

            if (picked != null)
                picked = null;

            picked = new byte[2];
        }

        fillBytes(cellSymbols, 99);
    }

    static final void initColumns(boolean first) {
        if (first) {
            if (reelStops != null)
                reelStops = null;

            reelStops = new byte[3];

            if (reelOffsets != null)
                reelOffsets = null;

            reelOffsets = new byte[3];

            if (reelStrips != null)
                reelStrips = (byte[][]) null;

            reelStrips = new byte[3][7];
        }

        fillBytes(reelStops, 99);
        fillBytes(reelOffsets, 0);

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 7; j++)
                reelStrips[i][j] = (byte) j;
    }

    static final void updateCells() {
        if (pairsRowStep != 0) {
            int remember = pairsCursor;
            // Horizontal input moves a whole row and wraps within the same column. With 8 cells in
            // 4 columns, going back from 1 gives 5, and going forward from 5 gives 1.
            pairsCursor += pairsRowStep * columns;
            if (pairsCursor < 0)
                pairsCursor = cellCount - (columns - remember);
            else if (pairsCursor > cellCount - 1)
                pairsCursor = remember + columns - cellCount;
        }

        if (pairsCellStep != 0) {
            boolean settled = false;
            // Steps along the cells, passing over empty ones. This never ends if no cell other
            // than 125 can be reached.
            while (!settled) {
                pairsCursor = clampWrap(pairsCursor, pairsCellStep, 0, cellCount - 1, false);

                if (cellSymbols[pairsCursor] != 125)
                    settled = true;
            }
        }

        pairsCellStep = pairsRowStep = 0;

        // 125 marks an empty cell, values of 50 and up are revealed symbols
        for (int i = 0; i < cellCount; i++) {
            if (cellSymbols[i] == 125)
                continue;

            // Values below 50 are still face down. A picked cell is hidden while blinkState is
            // false, so it blinks.
            if (cellSymbols[i] < 50) {
                drawSprite(graphics, 64, 6, 17 + gridX + 22 * (i % columns), 8 + gridY + 28 * (i / columns), frames, true);
                continue;
            }

            if ((i != picked[0] && i != picked[1])
                    || ((i == picked[0] || i == picked[1])
                    && blinkState)) {
                drawSprite(graphics, 64, 7, 17 + gridX + 22 * (i % columns), 8 + gridY + 28 * (i / columns), frames, true);
                // A symbol sits at 50 plus its index, so 53 draws frame 10.
                drawSprite(graphics, 67, 7 + (cellSymbols[i] - 50), 17 + gridX + 22 * (i % columns) + 9 - 3, 8 + gridY + 28 * (i / columns) + 12 - 2, frames, true);
            }
        }

        if (subState != 132) {
            drawSprite(graphics, 11, 6, 17 + gridX + 22 * (pairsCursor % columns) + 18, 8 + gridY + 28 * (pairsCursor / columns) + 25, frames, true);
        }
    }

    static final void drawColumns() {
        for (int col = 0; col < 3; col++) {
            if (col == activeColumn) {
                drawSprite(graphics, 67, 14, 38 + col * 19, 37, frames, true);
                fillArcColor(38 + col * 19 + 6 - 5, 37 + 32, 10, 22, 0, 360, 16777215);
                drawSprite(graphics, 36, 2, 38 + col * 19 + 6, 37 + 43, frames, true);
            }

            drawSprite(graphics, 64, 3, 38 + col * 19, 37, frames, true);
            graphics.setClip(38 + col * 19, 37, 11, 24);
            // A stopped reel is drawn without its offset, so its middle symbol sits at 51.
            if (reelStops[col] != 99 && reelStops[col] >= 50) {
                for (int sqr = 0; sqr < 7 && 71 - sqr * 20 + reelOffsets[col] >= 27; sqr++) {
                    // With a hint active, only the middle-row symbol blinks.
                    if (sqr != 1
                            || !spinWinBlink
                            || (sqr == 1
                            && spinWinBlink
                            && blinkState)) {
                        drawSprite(graphics, 67, 0 + reelStrips[col][sqr], 38 + col * 19 + 6, 71 - sqr * 20, frames, true);
                    }
                }
            } else {
                // stop the reel once the wanted symbol is in the middle row
                if (reelStrips[col][1] == reelStops[col]) {
                    if (reelOffsets[col] > 5) {
                        reelOffsets[col] = 5;
                        reelStops[col] = (byte) (reelStops[col] + 50);
                    }
                }

                for (int sqr = 0; sqr < 7 && 71 - sqr * 20 + reelOffsets[col] >= 27; sqr++) {
                    drawSprite(graphics, 67, 0 + reelStrips[col][sqr], 38 + col * 19 + 6, 71 - sqr * 20 + reelOffsets[col], frames, true);
                }
                // Symbols are 20 apart. Each frame scrolls 6, and once 20 is reached the offset
                // drops by 20 and the strip rotates by one symbol.
                reelOffsets[col] += 6;

                if (reelOffsets[col] >= 20) {
                    reelOffsets[col] -= 20;
                    rotateColumn(col);
                }
            }
            graphics.setClip(7, 8, 120, 90);
        }
    }

    static final int findClosestSymbol(int index) {
        byte b = 0;
        int m = 16777215;
        for (int i = 0; i < 7; i++) {
            int value;
            // Only symbols whose y is below 55 count, and the one nearest 50 wins. At offset 0 the
            // y values are 71, 51, 31 and so on, so index 1 is chosen. At offset 12 they are 83,
            // 63, 43, so index 2 is chosen.
            if ((value = 71 - i * 20 + reelOffsets[index]) - 5 < 50) {
                if (Math.abs(value - 50) < m) {
                    m = Math.abs(value - 50);
                    b = reelStrips[index][i];
                }
            }
        }
        return b;
    }

    static final void rotateColumn(int index) {
        // Shifts the strip down by one index with wraparound, so 0,1,...,6 becomes 1,...,6,0.
        byte b = reelStrips[index][0];
        for (int i = 0; i < 7; i++) {
            if (i < 6)
                reelStrips[index][i] = reelStrips[index][i + 1];
            else
                reelStrips[index][i] = b;
        }
    }

    static final int computeResult() {
        int sum = 0;
        boolean equal = true;
        boolean included = true;
        spinPayText = 65;

        // Expects all three reels stopped, so each value is its stop minus 50.
        int first = reelStops[0] - 50;
        int value = -1;
        for (int i = 0; i < 3; i++) {
            value = reelStops[i] - 50;
            if (first != value)
                equal = false;

            if (value == 0)
                sum++;

            if (value != 1 && value != 3 && value != 2)
                included = false;
        }

        // Any mix drawn only from 1, 2 and 3, such as 1,1,2, pays 8. Three equal values pay 15, 10
        // or 5 instead.
        if (included && !equal) {
            spinPayText = 61;
            return 8;
        }

        // After the loop, value holds the last reel, which equals the others here.
        if (equal) {
            if (included) {
                spinPayText = 62;
                return 15;
            }

            if (value == 4) {
                spinPayText = 60;
                return 5;
            } else if (value == 5) {
                spinPayText = 64;
                return 5;
            } else if (value == 6) {
                spinPayText = 63;
                return 5;
            } else if (value == 0) {
                spinPayText = 59;
                return 10;
            }
        } else if (sum != 0) {
            spinPayText = 59;
            return sum * 2;
        }
        return 0;
    }

    static final void drawTwoDigitNumber(int num, int leftAlign, int invert, int xRight, int y) throws Exception {
        // Works for 0 to 99 only. For example, 47 draws frames 56 and 59, at xRight - 10 and
        // xRight - 1.
        drawSprite(graphics, 5, 52 + num / 10, xRight - 10, y, frames, true);
        drawSprite(graphics, 5, 52 + num % 10, xRight + 9 - 10, y, frames, true);
    }

    static final void shuffleCells() {
        for (int i = 0; i < cellSymbols.length; i++)
            cellSymbols[i] = 125;

        for (int i = 0; i < 7; i++)
            symbolPool[i] = (byte) i;

        // draw distinct symbols for the pairs, 99 marks a used one
        for (int i = 0; i < cellCount / 2; i++) {
            boolean computed = false;
            while (!computed) {
                int len = GloftDEHO.random(0, 7);
                if (symbolPool[len] != 99) {
                    pairSymbols[i] = symbolPool[len];
                    symbolPool[len] = 99;
                    computed = true;
                }
            }
        }

        // Each pair symbol goes into two random empty cells, which fills every cell.
        for (int i = 0; i < cellCount / 2; i++) {
            placeCell(i);
            placeCell(i);
        }

        pairsLeft = cellCount / 2;
        pairsDealt = true;
    }

    static final void placeCell(int pairIndex) {
        boolean placed = false;
        while (!placed) {
            // The draw indexes cellSymbols directly, so its upper bound must be exclusive. The
            // loop ends because exactly cellCount placements are made into cellCount empty cells.
            int cellIndex = GloftDEHO.random(0, cellCount);
            if (cellSymbols[cellIndex] == 125) {
                cellSymbols[cellIndex] = pairSymbols[pairIndex];
                placed = true;
            }
        }
    }

    static final void drawSelector(boolean line, boolean page, boolean updated, int color) throws Exception {
        int offset;
        int height;

        // The pending move is applied once and then cleared.
        quizCursorRow = clampWrap(quizCursorRow, quizRowStep, 0, 2, false);
        quizRowStep = 0;

        if (line) {
            offset = 0;
            height = countWrapLines(0, GloftDEHO.getString(2 + 4 * quizQuestion + quizCursorRow, 1), 68, true);
            // A selection whose measured value is above 16 has its highlight raised by 1.
            offset = height > 16 ? 1 : 0;
            fillRectColor(27, 31 + quizCursorRow * 18 + 1 - offset - 4, 84, 17, color == -1 ? 16751816 : color);
        }
    }

    static final void updateShake() {
        if (shakeActive) {
            if (elapsedSince(shakeStart) > shakeDuration) {
                shakeActive = false;
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                needsRepaint = true;
            } else {
                // Each axis gets -1, 0 or +1: a sign times 0 or 1.
                graphics.translate((-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2),
                        (-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2));
            }
        }
    }

    final static void drawFrameAt(int x, int y, int width, int height, int color) {
        fillRectColor(x, y, width, height, color);
        fillRectColor(x, y, width, 1, 12632256);
        // The dark line lies just below the filled area, at y + height.
        fillRectColor(x, y + height, width, 1, 0);
    }

    static final void drawResultScreen(int level, boolean draw) throws Exception {
        drawFrameAt(0, 30, 176, 20, minigameSuccess ? 2932886 : 12594220);
        fonts[0].drawText(graphics, GloftDEHO.getString(minigameSuccess ? 210 : 211), 64, 33, 17, 1, true);
        drawActionIcon(minigameSuccess ? 9 : 4, 64, 68);
        fillRectColor(0, 0, 128, 16, 16777215);
        fonts[0].drawText(graphics, GloftDEHO.getString(minigameSuccess ? 47 : 49), 64, (17 + topBarTextOffset) / 2 + 1 - 2 + 1, 3, 0, true);

        boolean pressed = keyStates[5] < 0 ? true : false;
        if (draw) {
            // Moves on after key 5 or 2500 ms, and only when draw is set.
            if (pressed || elapsedSince(minigameResultStart) > 2500)
                returnToBoard(level);
        }
    }

    static final void returnToBoard(int level) {
        // Only choices 0 to 2 unlock a slot. Choice 3 and negative values unlock nothing.
        if (minigameKind != 3 && minigameKind >= 0)
            progressFlags[0 + minigameKind] = true;

        screenState = 8;
        coinEffectStarted = false;
        queuedSubState = -1;
        subState = 49;
        stepSetUp = false;
        phaseStartTime = (int) clockMillis;
        firstFrameDone = false;

        jumpQueued = false;
        // turnUnit is 1-based here.
        if (!computerControlled[turnUnit - 1])
            centerOnUnitNoLift(turnUnit);
        else
            scrollToFitUnit(turnUnit, 54, 66);

        goldReward = level;

        clearTopBarMessage();
    }

    static final void drawSlot(int xRight, int y, boolean isRight, int index, int pos, int tier, boolean updated) throws Exception {
        int yRight = y;
        if (tier < 0)
            tier = 0;

        if (isRight) {
            // The sprite bobs with the wave at twice the amplitude of the marker below it.
            yRight = y - GloftDEHO.fromFixed(GloftDEHO.sin(128 + cursorHopPhase) * 2);
            y -= GloftDEHO.fromFixed(GloftDEHO.sin(128 + cursorHopPhase) * 4);
        }

        int xL = xRight;
        xL -= 11;

        drawSprite(graphics, 12, index, xL, y, frames, true);
        if (index == pos) {
            drawSlotIcon(xL, y, tier);
            drawSprite(graphics, 67, 15 + tierOf(tier), xL, y, frames, true);
        }
        // The slot sprite restarts only once its current run has finished.
        if (updated && slotSpriteFrame != pos && isSpriteDone(12)) {
            resetSprite(12);
            slotSpriteFrame = pos;
        }

        if (isRight)
            drawSprite(graphics, 11, 6, xL + 22, yRight + 32 - 4, frames, true);
    }

    static final void drawSlotIcon(int x, int y, int tier) throws Exception {
        // Clips to the 18 by 28 inside of the slot, then restores the full screen.
        graphics.setClip(x + 3, y + 3, 18, 28);

        drawSprite(graphics, 67, 19 + tier, x + 11, y + 16, frames, true);
        // Cases are keyed on tier + 1, so tier 0 is case 1. Tiers without a case draw only the
        // base sprite.
        switch (tier + 1) {
            case 1:
                drawSprite(graphics, 5, 66, x, y, frames, true);
                break;
            case 2:
                drawSprite(graphics, 5, 67, x, y, frames, true);
                break;
            case 3:
                fonts[0].drawText(graphics, GloftDEHO.getString(169), x + 11, y + 1 + 25 + 2, 3, 1, true);
                break;
            case 6:
                drawSprite(graphics, 5, 69, x, y, frames, true);
                break;
            case 9:
                drawLineColor(x + 11 - 7, y + 2 + 16, x + 11 + 7, y + 2 + 16, 0);
                drawSprite(graphics, 5, 68, x, y, frames, true);
                break;
            case 10:
                drawSprite(graphics, 52, 4, x, y, frames, true);
                break;
            case 11:
                drawSprite(graphics, 52, 5, x, y, frames, true);
                break;
            case 12:
                drawSprite(graphics, 5, 70, x, y, frames, true);
                break;
            case 13:
                Sprite.bold = true;
                fonts[0].drawText(graphics, "?", x + 11 + 2, y + 1 + 6, 20, 0, true);
                break;
            case 16:
                drawSprite(graphics, 5, 71, x, y, frames, true);
                break;
            case 17:
                drawSprite(graphics, 52, 6, x, y, frames, true);
                break;
            case 18:
                drawSprite(graphics, 52, 7, x, y, frames, true);
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, 128, 116);
    }


    // Applies an action to a unit; on failure an error message id is set and false is returned.
    static final boolean applyAction(int unitIndex, int slot, int reserved, boolean fromQueue) {
        boolean applied = true;
        int action;
        if (fromQueue) {
            action = units[unitIndex].slots[slot];
        } else {
            action = slot;
        }
        // Every per-action flag is cleared first, so a rejected action leaves no stale target,
        // animation or miss state from the previous one.
        segmentIndex = -1;
        dieFromX = -1;
        dieFromY = -1;
        errorCode = -1;
        bonusSteps = 0;
        itemThrowValue = 0;
        targetsOther = false;
        canMove2 = false;
        canWait = false;
        canSpecial = false;
        isBonus = false;
        effectShown = false;
        oneShotDone = false;
        isLoading = false;
        switch (action) {
            case 1:
                if (rainInForce && rainCaster != turnUnit) {
                    // A failure stamps the current time so drawActionInfo shows the message for
                    // about 1.5 s.
                    phaseStartTime = (int) clockMillis;
                    errorCode = 317;
                    applied = false;
                    break;
                }
                bonusSteps = 3;
                effectNextStep = 10;
                itemNextStep = 9;
                break;
            case 2:
                if (!units[unitIndex].slowed && (!rainInForce || rainCaster == turnUnit)) {
                    units[unitIndex].boosted = true;
                    gridReady = true;
                    units[unitIndex].effect = 2;
                    units[unitIndex].effectType = 0;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                if (rainInForce) {
                    errorCode = 317;
                } else {
                    errorCode = 318;
                }
                applied = false;
                break;
            case 3:
                if (!units[unitIndex].slowed && !rainInForce) {
                    itemThrowValue = 12;
                    softKeyVisible = false;
                    effectNextStep = 8;
                    units[unitIndex].effect = 3;
                    units[unitIndex].effectType = 0;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                if (rainInForce) {
                    errorCode = 317;
                } else {
                    errorCode = 318;
                }
                applied = false;
                break;
            case 4:
                if (rainInForce && rainCaster != turnUnit) {
                    phaseStartTime = (int) clockMillis;
                    errorCode = 317;
                    applied = false;
                    break;
                }
                canSpecial = true;
                units[unitIndex].effect = 4;
                units[unitIndex].effectType = 2;
                itemNextStep = 4;
                break;
            case 5:
                if (rainInForce && rainCaster != turnUnit) {
                    phaseStartTime = (int) clockMillis;
                    errorCode = 317;
                    applied = false;
                    break;
                }
                canSpecial = true;
                effectNextStep = 29;
                // The current unit's previous type and param are saved before the action is
                // overwritten. When unitIndex is the current unit, this order is what keeps the
                // old values. A type of 0 or a param of -1 means nothing was stored.
                units[turnUnit].savedEffect = 0;
                units[turnUnit].savedEffectType = -1;
                if (units[turnUnit].effect != 0) {
                    units[turnUnit].savedEffect = units[turnUnit].effect;
                }
                if (units[turnUnit].effectType != -1) {
                    units[turnUnit].savedEffectType = units[turnUnit].effectType;
                }
                units[unitIndex].effect = 5;
                units[unitIndex].effectType = 2;
                itemNextStep = 4;
                break;
            case 6:
                if (rainInForce && rainCaster != turnUnit) {
                    phaseStartTime = (int) clockMillis;
                    errorCode = 317;
                    applied = false;
                    break;
                }
                canSpecial = true;
                effectNextStep = 28;
                units[turnUnit].savedEffect = 0;
                units[turnUnit].savedEffectType = -1;
                if (units[turnUnit].effect != 0) {
                    units[turnUnit].savedEffect = units[turnUnit].effect;
                }
                if (units[turnUnit].effectType != -1) {
                    units[turnUnit].savedEffectType = units[turnUnit].effectType;
                }
                units[unitIndex].effect = 6;
                units[unitIndex].effectType = 2;
                itemNextStep = 4;
                break;
            case 7:
                // In the first two turns of a level this action is always refused. queueRandomAction
                // swaps it for 9 there.
                if (units[opponentUnit].hidden == 0 && turnChangeCount >= 2) {
                    targetsOther = true;
                    effectNextStep = 18;
                    units[opponentUnit].savedEffectType = units[opponentUnit].effectType;
                    units[opponentUnit].effectType = 4;
                    itemNextStep = 4;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                if (turnChangeCount < 2) {
                    errorCode = 325;
                } else {
                    errorCode = 321;
                }
                applied = false;
                break;
            case 8:
                if (units[opponentUnit].hidden == 0) {
                    targetsOther = true;
                    effectNextStep = 17;
                    units[opponentUnit].trapped = true;
                    units[opponentUnit].effect = 8;
                    units[opponentUnit].effectType = 3;
                    itemNextStep = 4;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                errorCode = 321;
                applied = false;
                break;
            case 9:
                // While rain is in force this action is refused for the rain caster itself, the reverse of
                // actions 1, 4, 5 and 6.
                if (rainInForce && rainCaster == turnUnit || units[opponentUnit].hidden != 0) {
                    phaseStartTime = (int) clockMillis;
                    if (units[opponentUnit].hidden != 0) {
                        errorCode = 321;
                    } else {
                        errorCode = 317;
                    }
                    applied = false;
                    break;
                }
                targetsOther = true;
                effectNextStep = 17;
                units[opponentUnit].slowed = true;
                units[opponentUnit].effect = 9;
                units[opponentUnit].effectType = 1;
                itemNextStep = 4;
                break;
            case 10:
                if (units[opponentUnit].hidden == 0) {
                    targetsOther = true;
                    effectNextStep = 19;
                    units[opponentUnit].effectType = 3;
                    itemNextStep = 4;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                errorCode = 321;
                applied = false;
                break;
            case 11:
                if (units[opponentUnit].gold > 0 && units[opponentUnit].hidden == 0) {
                    targetsOther = true;
                    effectNextStep = 17;
                    units[opponentUnit].fleeing = true;
                    units[opponentUnit].effect = 11;
                    units[opponentUnit].effectType = 7;
                    itemNextStep = 4;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                errorCode = 302;
                if (units[opponentUnit].hidden != 0) {
                    errorCode = 321;
                }
                applied = false;
                break;
            case 12:
                if (countFilledSlots(opponentUnit) > 0) {
                    targetsOther = true;
                    effectNextStep = 21;
                    units[opponentUnit].effectType = 6;
                    itemNextStep = 4;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                errorCode = 301;
                applied = false;
                break;
            case 13:
                if (specialCount(opponentUnit) != 0) {
                    targetsOther = true;
                    effectNextStep = 24;
                    units[opponentUnit].effectType = 5;
                    itemNextStep = 4;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                errorCode = 300;
                applied = false;
                break;
            case 15:
                // Only one rain can run at a time. The acting unit becomes the rain caster.
                if (!rainShown) {
                    rainInForce = true;
                    startRain();
                    rainShown = true;
                    rainStopping = false;
                    rainCaster = unitIndex;
                    turnsSinceRain = 0;
                    itemNextStep = 53;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                errorCode = 317;
                applied = false;
                break;
            case 16:
                targetsOther = true;
                effectShown = true;
                effectNextStep = 22;
                units[opponentUnit].effectType = 2;
                itemNextStep = 4;
                break;
            case 17:
                units[unitIndex].sleeping = true;
                units[unitIndex].effect = 17;
                units[unitIndex].effectType = 8;
                break;
            case 18:
                if (units[opponentUnit].gold > 0) {
                    targetsOther = true;
                    stealAmount = 5;
                    effectNextStep = 23;
                    units[opponentUnit].effectType = 7;
                    itemNextStep = 4;
                    break;
                }
                phaseStartTime = (int) clockMillis;
                errorCode = 302;
                applied = false;
                break;
            default:
                break;
        }
        // A queued action leaves its slot only when it succeeds, so a rejected one can be retried.
        // Ids with no case, such as 14, count as applied and still clear the slot.
        if (applied) {
            if (fromQueue) {
                units[unitIndex].slots[slot] = 0;
            }
            choiceMade = true;
            badgeVisible = true;
        }
        return applied;
    }

    // Picks a random action (or the forced one) and stores it in the unit's first free queue slot.
    static final int queueRandomAction(int unitIndex, boolean addToQueue, int forcedAction) {
        int action = GloftDEHO.random(0, 18) + 1;
        if (addToQueue && forcedAction != -1) {
            action = forcedAction;
        }
        // Random and forced ids are remapped the same way: 4 becomes 5, 14 becomes 13, and 7
        // becomes 9 in the first two turns.
        if (action == 4) {
            action = 5;
        }
        if (action == 14) {
            action = 13;
        }
        if (action == 7 && turnChangeCount < 2) {
            action = 9;
        }
        // The action goes into the first zero slot. With a full queue it is returned but not
        // stored.
        if (addToQueue) {
            for (int i = 0; i < units[unitIndex].slots.length; i++) {
                if (units[unitIndex].slots[i] == 0) {
                    units[unitIndex].slots[i] = (byte) action;
                    break;
                }
            }
        }
        return action;
    }

    /**
     * Maps a 0-based index to a tier over value = index + 1: 1..6 gives 0, 7..13 gives 1, 14..16
     * gives 2, 17 and up gives 3. For example, index 12 gives value 13 and tier 1.
     */
    static final int tierOf(int index) {
        int value = index + 1;
        if (value < 7 || value >= 14) {
            if (value < 14 || value >= 17) {
                if (value >= 17) {
                    return 3;
                }
                return 0;
            }
            return 2;
        }
        return 1;
    }

    static final void applyStatusEffect(int unitIndex) {
        if (units[unitIndex].effect != 0) {
            switch (units[unitIndex].effect) {
                case 15:
                    // Halving is clamped to at least 1, and the max is reset to twice the new
                    // delay. For example, 5 becomes 2 with a max of 4, and 1 becomes 1 with a max
                    // of 2.
                    wavePhase /= 2;
                    if (wavePhase <= 0) {
                        wavePhase = 1;
                    }
                    forkBranch = wavePhase * 2;
                    break;
                default:
                    break;
            }
        }
    }

    // Draws the two-choice panel beside the current unit and handles its keys; returns true on confirm.
    static final boolean updateChoicePanel(int index, boolean highlighted, boolean skipInput, boolean infoOnly) throws Exception {
        units[turnUnit].updateScreenPos();
        // Places the panel above the unit: y = unitY - 66, clamped to 24 once the panel bottom
        // would pass 60, then lifted by 19. For example, unitY 80 gives 14 and then -5, while
        // unitY 100 gives 34, clamped to 24, then 5.
        int panelY = (units[turnUnit].screenPos[1] - 50) - 16;
        if (panelY + 34 > 60) {
            panelY = 24;
        }
        panelY -= 19;
        // Units on the left half get the panel to their right, and the rest get it to their left.
        int panelX = units[turnUnit].screenPos[0] < 64 ? units[turnUnit].screenPos[0] + 20 : units[turnUnit].screenPos[0] - 85;
        panelX += 45;
        if (!infoOnly) {
            if (!slotsFull) {
                drawListPanel(-1, true, 45, 2, choiceIndex, -1, panelX, panelY, 65, highlighted, 4);
            } else {
                drawListPanel(-1, true, 314, 2, choiceIndex, -1, panelX, panelY, 65, highlighted, 4);
            }
            if (!skipInput) {
                // A negative key state counts as pressed here. choiceIndex stays within 0..1, and
                // only key 5 confirms.
                if (keyStates[1] < 0) {
                    choiceIndex--;
                    if (choiceIndex < 0) {
                        choiceIndex = 0;
                    } else {
                        selectionChanged = true;
                    }
                } else if (keyStates[2] < 0) {
                    choiceIndex++;
                    if (choiceIndex > 1) {
                        choiceIndex = 1;
                    }
                } else if (keyStates[5] < 0) {
                    selectionChanged = true;
                    return true;
                }
            }
        } else if (!slotsFull) {
            drawListPanel(170 + index, false, -1, -1, -1, -1, 40, 63, 72, true, 0);
        } else {
            drawListPanel(316, false, -1, -1, -1, -1, 40, 49, 72, true, 1);
        }
        return false;
    }

    // Shows the description of an action, or the pending error message for a while.
    static final void drawActionInfo(int action) throws Exception {
        if (errorCode == -1) {
            drawFramedPanel(77, 78, 94, 57, true, false, 0, 0);
        } else {
            drawFramedPanel(77, 78, 94, 57, true, false, 0, 3);
        }
        if (errorCode == -1) {
            // Action names start at string 170 and descriptions at 188, both offset by action - 1.
            fonts[0].drawText(graphics, GloftDEHO.getString((170 + action) - 1), 80, 54, 17, 1);
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString((188 + action) - 1), 76, false), 33, 71, 20, 0, 1);
        } else {
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(errorCode), 86, true), 33, 77, 6, 0, true);
        }
        // The message sound plays once per message, because applyAction resets the flag for each
        // new action.
        if (!oneShotDone && errorCode != -1) {
            playSfx(4, 0, 1);
            oneShotDone = true;
        }
        // An error message is dropped 1500 ms after it was stamped, and the description shows
        // again.
        if (elapsedSince(phaseStartTime) > 1500) {
            errorCode = -1;
        }
    }

    static final void drawActionIcon(int icon, int x, int y) throws Exception {
        int color = 16746388;
        if (icon == 0 || icon == 2 || icon == 9) {
            color = 10414748;
        } else if (icon == 8) {
            color = 16771975;
        }
        int width = 24;
        if (icon == 9) {
            width = 36;
        }
        int height = width;
        // Drawing is clipped to rows 17..115 and restored to the full 128x116 area afterwards.
        graphics.setClip(0, 17, 128, 99);
        // Drawn in three layers: a black shadow offset by 2 px, the colored disc, then a white
        // disc 4 px smaller, which leaves a 2 px colored ring.
        fillArcColor((x - (width / 2)) + 2, (y - (height / 2)) + 2, width, height, 0, 360, 0);
        fillArcColor(x - (width / 2), y - (height / 2), width, height, 0, 360, color);
        fillArcColor(x - ((width - 4) / 2), y - ((height - 4) / 2), width - 4, height - 4, 0, 360, 16777215);
        if (icon == 9) {
            drawSprite(graphics, 13, 6, x, y, frames, true);
        } else {
            if (icon <= 4) {
                drawSprite(graphics, 67, 37 + icon, x, y, frames, true);
            }
            if (icon == 0) {
                drawSprite(graphics, 5, 72, x, y, frames, true);
            } else if (icon == 6) {
                drawSprite(graphics, 5, 73, x, y, frames, true);
                drawSprite(graphics, 67, 43, x, y, frames, true);
            } else if (icon == 7) {
                drawSprite(graphics, 52, 8, x, y, frames, true);
                drawSprite(graphics, 67, 43, x, y, frames, true);
            } else if (icon == 8) {
                drawSprite(graphics, 52, 8, x, y, frames, true);
                drawSprite(graphics, 5, 72, x, y, frames, true);
            } else if (icon == 5) {
                drawSprite(graphics, 67, 37 + icon, x - 3, y - 4, frames, true);
                fonts[0].drawText(graphics, "?", x, y + 2, 3, 0, true);
            }
        }
        graphics.setClip(0, 0, 128, 116);
    }

    /**
     * The index is the action id minus one. These checks mirror the refusals in applyAction so the
     * menu can grey out actions up front. Bit 0 of actionFlags must also be set.
     */
    static final boolean isActionAvailable(int index) {
        // Side effect: slotsFull is refreshed from the current unit on every call, and
        // updateChoicePanel uses it to pick the panel text.
        slotsFull = false;
        if (specialCount(turnUnit) >= 3) {
            slotsFull = true;
        }
        if (((actionFlags[index] >> 0) & 1) == 0) {
            return false;
        }
        int action = index + 1;
        if (action == 12 && countFilledSlots(opponentUnit) <= 0) {
            return false;
        }
        if ((action == 11 || action == 18) && units[opponentUnit].gold <= 0) {
            return false;
        }
        if (action == 13 && specialCount(opponentUnit) <= 0) {
            return false;
        }
        if (rainInForce) {
            switch (action) {
                case 15:
                case 3:
                    return false;
                case 9:
                    if (rainCaster == turnUnit) {
                        return false;
                    }
                    break;
                case 1:
                case 2:
                case 5:
                case 6:
                    if (rainCaster != turnUnit) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        if (units[opponentUnit].hidden != 0 && (action == 7 || action == 8 || action == 9 || action == 10 || action == 11)) {
            return false;
        }
        return true;
    }

    // Little-endian int write; returns the offset after the written bytes.
    static final int writeInt(byte[] buffer, int offset, int value) {
        // Little-endian: 1500 (0x5DC) is stored as DC 05 00 00. Four bytes from offset must fit.
        // The return value is offset + 4.
        buffer[offset] = (byte) (value & 255);
        int next = offset + 1;
        buffer[next] = (byte) ((value >>> 8) & 255);
        next++;
        buffer[next] = (byte) ((value >>> 16) & 255);
        next++;
        buffer[next] = (byte) ((value >>> 24) & 255);
        return next + 1;
    }

    static final int readInt(byte[] buffer, int offset) {
        // Each byte is masked with 255 so its sign does not spill into the higher bytes.
        return (buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8) | ((buffer[offset + 2] & 255) << 16) | ((buffer[offset + 3] & 255) << 24);
    }

    static final boolean syncSave(boolean save) {
        return syncSaveWithOption(save, false);
    }

    static final boolean syncSaveWithOption(boolean save, boolean option) {
        return syncRecordStore(save, option, false);
    }

    // Writes the progress to the record store when save is true, otherwise reads it back.
    static final boolean syncRecordStore(boolean save, boolean option, boolean extraOption) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            if (saveBuffer == null) {
                saveBuffer = new byte[120];
            }
            store = RecordStore.openRecordStore(new StringBuffer().append("DesperateHousewives").append(0).toString(), true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // Record layout: 1 last character, 2 last stage, 3 level, 9 progress step, 10..13
                // total points, 14..37 items, 38 option flag, 41 setting, 43..47 characters,
                // 48..55 unlock flags. Load reads the same offsets, so any change must be made in
                // both branches.
                saveBuffer[1] = (byte) waveLinePhase;
                saveBuffer[2] = (byte) chapterIndex;
                saveBuffer[3] = (byte) Level.levelNumber;
                saveBuffer[9] = (byte) progressStep;
                writeInt(saveBuffer, 10, totalPoints);
                for (int i = 0; i < 24; i++) {
                    saveBuffer[14 + i] = profileBytes[i];
                }
                saveBuffer[38] = (byte) (soundOn ? 1 : 0);
                saveBuffer[41] = (byte) savedSetting;
                saveBuffer[43] = unlockedCharacters[0];
                saveBuffer[44] = unlockedCharacters[1];
                saveBuffer[45] = unlockedCharacters[2];
                saveBuffer[46] = unlockedCharacters[3];
                saveBuffer[47] = unlockedCharacters[4];
                for (int i = 0; i < 8; i++) {
                    saveBuffer[48 + i] = progressFlags[i] ? (byte) 1 : (byte) 0;
                }
                // Only the first enumerated record is ever overwritten, so the store holds a
                // single save record.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
                return true;
            }
            try {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                if (record.length < 120) {
                    return false;
                }
                // Only records at least as long as the 120-byte buffer get this far. Bytes come
                // back signed, so a saved waveLinePhase of -1 reads back as -1.
                System.arraycopy(record, 0, saveBuffer, 0, record.length);
                waveLinePhase = saveBuffer[1];
                chapterIndex = saveBuffer[2];
                Level.levelNumber = saveBuffer[3];
                progressStep = saveBuffer[9];
                totalPoints = readInt(saveBuffer, 10);
                // Rank is the index of the first threshold the points fall below, or 4 at 16300
                // and above. For example, 5000 points is below 9300 but not 4500, so rank is 2.
                // Rank is recomputed only on load, never on save.
                bestRank = 4;
                for (int i = 0; i < rankThresholds.length; i++) {
                    if (totalPoints < rankThresholds[i]) {
                        bestRank = i;
                        break;
                    }
                }
                for (int i = 0; i < 24; i++) {
                    profileBytes[i] = saveBuffer[14 + i];
                }
                soundOn = saveBuffer[38] == 1;
                // The setting is masked to read back as 0..255. The other fields keep their sign.
                savedSetting = saveBuffer[41] & 255;
                unlockedCharacters[0] = saveBuffer[43];
                unlockedCharacters[1] = saveBuffer[44];
                unlockedCharacters[2] = saveBuffer[45];
                unlockedCharacters[3] = saveBuffer[46];
                unlockedCharacters[4] = saveBuffer[47];
                for (int i = 0; i < 8; i++) {
                    progressFlags[i] = saveBuffer[48 + i] == 1;
                }
                return true;
            } catch (InvalidRecordIDException recordError) {
                // An empty store has no record id to fetch, so a first load lands here and reports
                // false.
                enumeration.reset();
                return false;
            }
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        } finally {
            // The enumeration and the store are released on every path, including the early
            // returns for a save, a short record or an empty store.
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException closeError) {
                    closeError.printStackTrace();
                }
            }
            System.gc();
        }
    }

    static final void resetSaveData() {
        waveLinePhase = -1;
        waveAmplitude = 0;
        segmentCount = 0;
        progressStep = 1;
        totalPoints = 0;
        for (int i = 0; i < 24; i++) {
            profileBytes[i] = 0;
        }
        profileBytes[0] = 1;
        savedSetting = 1;
        for (int i = 0; i < unlockedCharacters.length; i++) {
            unlockedCharacters[i] = 0;
        }
        unlockedCharacters[0] = 1;
        for (int i = 0; i < 8; i++) {
            progressFlags[i] = false;
        }
        // Writing and then reading back makes the in-memory state, including rank, match the fresh
        // record. Episode and scene are not part of the record, and Level.levelNumber and
        // chapterIndex are written with their current values.
        syncSave(true);
        syncSave(false);
    }

    static final void initLevelParams(boolean release) {
        if (release) {
            aiState = null;
            return;
        }
        // Levels 1..8 (1-based) give tier 0 with param 5 = 2, levels 9..16 give tier 1 with 0, and
        // 17 and up give tier 2 with 1.
        aiState = new int[15];
        aiLevel = 0;
        aiState[5] = 2;
        if (Level.levelNumber + 1 >= 17) {
            aiLevel = 2;
            aiState[5] = 1;
        } else if (Level.levelNumber + 1 >= 9) {
            aiLevel = 1;
            aiState[5] = 0;
        }
        aiState[6] = 0;
        aiState[9] = 0;
        aiState[10] = 0;
        selectedDistance = -1;
        aiState[13] = -255;
        aiState[14] = 0;
    }

    static final int interpolateByLevel(int from, int to) {
        return interpolate(from, to, 0, 23);
    }

    // Linear interpolation between from and to over the current level.
    static final int interpolate(int from, int to, int startLevel, int span) {
        // Integer division truncates. The result is from at startLevel and to at startLevel +
        // span, and levels outside that range extrapolate. For example, from 0 to 100 at level 5
        // over 23 gives 500 / 23 = 21.
        return from + (((to - from) * (Level.levelNumber - startLevel)) / span);
    }

    /**
     * True when the stored parameter has reached the level-scaled threshold between from and to.
     */
    static final boolean meetsThreshold(int index, int from, int to) {
        if (aiState[index] >= interpolateByLevel(from, to)) {
            return true;
        }
        return false;
    }


    /* Decides the next action, item and distance for the current attacker/defender pair */
    static final void decideAction(boolean rollEvents, boolean aiControlled, boolean measureDistances)
    {
        Unit attacker = units[aiRivalIndex];
        Unit defender = units[aiSelfIndex];
        if(measureDistances)
        {
            // This is the distance in steps to a tile of type 5, searched up to 64 steps and
            // halved. 32768 is left unhalved so it still means "not reached". For example, 20
            // steps becomes 10.
            aiState[11] = probeWalk(attacker, attacker.pathNode, attacker.atNode, attacker.nextPathNode, attacker.position[0] >> 6, attacker.position[1] >> 6, attacker.stepsLeft, attacker.direction, 64, 1, null);
            if(aiState[11] != 32768)
                aiState[11] = aiState[11] / 2;
            aiState[1] = probeWalk(defender, defender.pathNode, defender.atNode, defender.nextPathNode, defender.position[0] >> 6, defender.position[1] >> 6, defender.stepsLeft, defender.direction, 64, 1, null);
            // On the first attack the defender takes the attacker's value, so the gap is 0.
            if(boardChanged)
                aiState[1] = aiState[11];
            else
            if(aiState[1] != 32768)
                aiState[1] = aiState[1] / 2;
            // aiState[4] is 1 when the attacker's distance is not larger than the defender's, and
            // 2 otherwise. aiState[0] ends as the absolute gap. For example, attacker 10 and
            // defender 7 give aiState[0] 3 and aiState[4] 2.
            int gap = Math.abs(aiState[11] - aiState[1]);
            if(aiState[11] != aiState[1] && !boardChanged)
            {
                if(aiState[11] > aiState[1])
                    aiState[0] = -gap;
                else
                    aiState[0] = gap;
            } else
            {
                aiState[0] = 0;
            }
            aiState[2] = popupY;
            aiState[3] = popupWidth;
            aiState[4] = aiState[0] >= 0 ? 1 : 2;
            aiState[7] = Level.aiMode;
            aiState[8] = 0;
            aiState[0] = Math.abs(aiState[0]);
        }
        boolean changeMode = aiControlled;
        int fallbackMode = -1;
        int nextMode = -1;
        // aiState[6] is a mode: -1 and 2 go to 1, and 1 goes to 2 once the defender's distance
        // drops to a random bound. 0 moves to 1 unless every condition below holds.
        if(changeMode)
        {
            switch(aiState[6])
            {
            case -1:
                nextMode = 1;
                break;

            case 0:
            {
                int offset = 0;
                int span = 8;
                if(aiLevel == 1)
                {
                    offset = 9;
                    span = 7;
                } else
                if(aiLevel == 2)
                {
                    offset = 17;
                    span = 6;
                }
                int threshold = interpolate(3, 1, offset, span);
                int chanceA = interpolateByLevel(10, 3);
                int chanceB = interpolateByLevel(1, 5);
                if(!meetsThreshold(9, threshold, threshold) && meetsThreshold(1, chanceB, chanceB) && meetsThreshold(11, chanceB, chanceB) && (aiState[4] != 1 || !meetsThreshold(0, chanceA, chanceA))
                        && aiState[2] == 0)
                    break;
                nextMode = 1;
                break;
            }

            case 1:
                if(aiState[1] <= interpolateByLevel(5, 1))
                {
                    nextMode = 2;
                    aiState[12] = 0;
                }
                break;

            case 2:
                nextMode = 1;
                aiState[12] = 0;
                break;

            default:
                break;
            }
        }
        // A mode change resets aiState[9]. Otherwise aiState[9] counts the non-event AI calls
        // spent in the same mode.
        if(nextMode != -1)
        {
            aiState[6] = nextMode;
            aiState[9] = 0;
            if(nextMode == 1)
            {
                aiState[5] = 0;
            } else
            if(nextMode == 2)
            {
                // Entering mode 2 gives aiState[5] 0 only when the attacker's power is at least
                // the defender's and Level.mode is non-zero; otherwise it gets 3.
                if(countFilledSlots(aiRivalIndex) >= countFilledSlots(aiSelfIndex) && Level.aiMode != 0)
                    aiState[5] = 0;
                else
                    aiState[5] = 3;
            }
        } else
        if(!rollEvents && changeMode)
        {
            aiState[9]++;
        }
        boolean chooseAction = aiControlled;
        int[] candidates = {-1, -1, -1, -1};
        byte[] rolls = {0, 0, 0};
        // When aiState[5] is already 0, attempt starts at 1, so there is one pass. Otherwise a
        // pass that lands on 0 earns one more pass through case 0. Any non-zero result sets
        // attempt to 5 to stop.
        int attempt = 0;
        if(aiState[5] == 0)
            attempt = 1;
        boolean fixedFallback = false;
        rolls[0] = (byte) interpolateByLevel(3, 8);
        if(!aiControlled)
        {
            if(aiState[4] == 2 && meetsThreshold(0, rolls[0], rolls[0]))
                aiState[5] = 2;
            if(aiState[4] == 1 && meetsThreshold(0, 7, 7))
            {
                aiState[5] = 1;
                fallbackMode = 2;
                fixedFallback = true;
            }
        }
        if(chooseAction)
        {
            while(attempt < 2)
            {
                fillInts(candidates, -1);
                int count = 0;
                switch(aiState[5])
                {
                case 0:
                    rolls[1] = (byte) interpolateByLevel(3, 5);
                    rolls[2] = (byte) interpolateByLevel(10, 10);
                    if(aiState[4] == 2 && meetsThreshold(0, rolls[1], rolls[1]) && meetsThreshold(1, rolls[2], rolls[2]))
                    {
                        count++;
                        candidates[0] = 2;
                    }
                    rolls[1] = (byte) interpolateByLevel(6, 1);
                    rolls[2] = (byte) interpolateByLevel(6, 6);
                    if(aiState[4] == 1 && meetsThreshold(0, rolls[1], rolls[1]) && meetsThreshold(1, rolls[2], rolls[2]))
                        candidates[count++] = 1;
                    break;

                case 1:
                    if(aiControlled)
                        rolls[1] = (byte) interpolateByLevel(2, 5);
                    else
                        rolls[1] = 0;
                    if(aiState[4] == 2 && meetsThreshold(0, rolls[1], rolls[1]))
                    {
                        count++;
                        candidates[0] = 0;
                    }
                    rolls[1] = (byte) interpolateByLevel(5, 1);
                    if(!meetsThreshold(0, rolls[1], rolls[1]) && aiState[4] == 1)
                        candidates[count++] = 0;
                    break;

                case 2:
                    rolls[1] = (byte) interpolateByLevel(6, 1);
                    if(aiState[4] == 1 && meetsThreshold(0, rolls[1], rolls[1]))
                    {
                        count++;
                        candidates[0] = 0;
                    }
                    rolls[1] = (byte) interpolateByLevel(1, 5);
                    if(!meetsThreshold(0, rolls[1], rolls[1]) && aiState[4] == 2)
                        candidates[count++] = 0;
                    break;

                case 3:
                case 4:
                    break;

                default:
                    break;
                }
                // Candidates are tried in order. The first one listed in allowedTransitions for
                // the current aiState[6] wins, and c = count ends the outer loop too. If none is
                // listed, aiState[5] is unchanged.
                if(count > 0)
                {
                    for(int c = 0; c < count; c++)
                    {
                        int candidate = candidates[c];
                        for(int t = 0; t < allowedTransitions[aiState[6]].length; t++)
                        {
                            if(candidate == allowedTransitions[aiState[6]][t])
                            {
                                aiState[5] = candidate;
                                c = count;
                                break;
                            }
                        }
                    }
                }
                if(aiState[5] == 0)
                {
                    attempt++;
                    continue;
                }
                attempt = 5;
            }
        } else
        if(!fixedFallback)
        {
            fallbackMode = 0;
            if(aiState[5] == 2)
                fallbackMode = 1;
        }
        criticalHit = false;
        if(!rollEvents && aiControlled)
            criticalHit = GloftDEHO.random(0, 101) <= interpolateByLevel(criticalChances[aiState[5] * 2], criticalChances[aiState[5] * 2 + 1]);
        if(rollEvents)
        {
            // A copy is used so the overrides made here never change eventWeights itself.
            byte[] weights = new byte[eventWeights.length];
            for(int k = 0; k < weights.length; k++)
                weights[k] = eventWeights[k];
            if(aiState[5] == 2)
            {
                weights[3] = 0;
                weights[2] = 0;
                weights[5] = 0;
                weights[4] = 0;
                weights[7] = 1;
                weights[6] = 1;
                weights[9] = 0;
                weights[8] = 0;
            }
            if(aiState[5] == 1)
            {
                weights[3] = 3;
                weights[2] = 3;
                weights[5] = 3;
                weights[4] = 3;
                weights[7] = 2;
                weights[6] = 2;
                weights[8] = 1;
                weights[9] = 2;
            }
            if(units[opponentUnit].flags != 0)
            {
                weights[5] = 0;
                weights[4] = 0;
                weights[9] = 0;
                weights[8] = 0;
            }
            // weights holds a min/max pair per event. Event k is zeroed while costTable[k]
            // exceeds the unit's gold. With 17 gold, only events 0, 1 and 5 keep weight, since the
            // last cost is 0.
            int total = 0;
            for(int k = 0; k < costTable.length; k++)
            {
                if(costTable[k] > units[turnUnit].gold)
                {
                    weights[2 * k + 1] = 0;
                    weights[2 * k] = 0;
                }
                total += interpolateByLevel(weights[2 * k], weights[2 * k + 1]);
            }
            // Each pair is drawn again for the running sum. aiShopChoice stays 5 when the roll is
            // not below any partial sum.
            int roll = GloftDEHO.random(0, total + 1);
            int sum = 0;
            aiShopChoice = 5;
            for(int k = 0; k < weights.length / 2; k++)
            {
                sum += interpolateByLevel(weights[2 * k], weights[2 * k + 1]);
                if(roll < sum)
                {
                    aiShopChoice = k;
                    break;
                }
            }
        }
        aiChoice = -1;
        if(rollEvents)
        {
            int defenderEffects = 0;
            int attackerEffects = 0;
            boolean useItem = false;
            for(int k = 0; k < defender.slots.length; k++)
            {
                if(defender.slots[k] != 0)
                    defenderEffects++;
            }
            for(int k = 0; k < attacker.slots.length; k++)
            {
                if(attacker.slots[k] != 0)
                    attackerEffects++;
            }
            if(interpolateByLevel(itemChances[aiState[5] * 2], itemChances[aiState[5] * 2 + 1]) > GloftDEHO.random(0, 101))
                useItem = true;
            if(defenderEffects > 0 && useItem)
            {
                // There are 18 item weights, each drawn from a min/max pair in the 36-byte block
                // for aiState[5].
                byte[] weights = new byte[18];
                for(int k = 0; k < 18; k++)
                    weights[k] = (byte) interpolateByLevel(itemWeights[aiState[5] * 36 + 2 * k], itemWeights[aiState[5] * 36 + 2 * k + 1]);
                if(attacker.gold < 10)
                {
                    weights[10] = 0;
                    weights[17] = 0;
                }
                if(attacker.gold < 20)
                    weights[9] = 0;
                if(countFilledSlots(aiRivalIndex) <= 0 || aiLevel == 0)
                    weights[11] = 0;
                if(aiState[1] <= 3)
                    weights[5] = 0;
                if(aiState[4] == 2 || aiState[0] == 0)
                    weights[4] = 0;
                if(attackerEffects <= 0)
                    weights[12] = 0;
                if(aiState[4] == 2 && aiState[11] > 6)
                    weights[15] = 0;
                if(!units[turnUnit].enabled)
                {
                    weights[1] = 0;
                    weights[2] = 0;
                }
                if(rainInForce)
                {
                    weights[2] = 0;
                    weights[14] = 0;
                    if(rainCaster != turnUnit)
                    {
                        weights[0] = 0;
                        weights[1] = 0;
                        weights[4] = 0;
                        weights[5] = 0;
                    } else
                    {
                        weights[8] = 0;
                    }
                }
                if(units[opponentUnit].flags != 0)
                {
                    weights[6] = 0;
                    weights[7] = 0;
                    weights[8] = 0;
                    weights[10] = 0;
                    weights[4] = 0;
                }
                // A total of 0 gives no item. Otherwise a cumulative pick is made and stored as
                // item + 1 in slot 0 only, so 0 there still counts as no effect.
                int total = 0;
                for(int k = 0; k < 18; k++)
                    total += weights[k];
                if(total > 0)
                {
                    int roll = GloftDEHO.random(0, total) + 1;
                    int sum = 0;
                    int item;
                    for(item = 0; item < 18; item++)
                    {
                        sum += weights[item];
                        if(roll <= sum)
                            break;
                    }
                    defender.slots[0] = (byte) (item + 1);
                    aiChoice = 0;
                } else
                {
                    aiChoice = -1;
                }
            }
        }
        aiUsesItem = false;
        int bonusIndex = 0;
        boolean hasBonus = false;
        // The first bonusModes entry equal to aiState[5] selects a pair in bonusChances and
        // bonusRanges. Both checks below must pass for hasBonus.
        for(int k = 0; k < bonusModes.length; k++)
        {
            if(bonusModes[k] == aiState[5])
            {
                bonusIndex = 2 * k;
                hasBonus = true;
                break;
            }
        }
        if(hasBonus && interpolateByLevel(bonusChances[bonusIndex], bonusChances[bonusIndex + 1]) <= GloftDEHO.random(0, 11))
            hasBonus = false;
        if(hasBonus && !meetsThreshold(0, bonusRanges[bonusIndex], bonusRanges[bonusIndex + 1]))
            hasBonus = false;
        if(hasBonus)
            aiUsesItem = true;
        if(!rollEvents)
        {
            // pathLength is counted in tile slots: 6 by default, cut to 4 in mode 2 and 3 in mode
            // 3 for the AI. The walk budget is twice that because a tile is recorded every second
            // step.
            int pathLength = 6;
            if(aiControlled)
            {
                if(aiState[5] == 2)
                    pathLength = 4;
                if(aiState[5] == 3)
                    pathLength = 3;
            }
            // fills selectionScores with the tiles along the path
            if(aiControlled)
                probeWalk(defender, defender.pathNode, defender.atNode, defender.nextPathNode, defender.position[0] >> 6, defender.position[1] >> 6, defender.stepsLeft, defender.direction, pathLength * 2, 2, null);
            else
                probeWalk(attacker, attacker.pathNode, attacker.atNode, attacker.nextPathNode, attacker.position[0] >> 6, attacker.position[1] >> 6, attacker.stepsLeft, attacker.direction, pathLength * 2, 2, null);
            // tiles keeps the raw tile types, because selectionScores is overwritten with scores
            // in place.
            int[] tiles = new int[selectionScores.length];
            int mode;
            if(aiControlled)
                mode = aiState[5];
            else
                mode = fallbackMode;
            int totalScore = 0;
            if(mode != 0)
            {
                for(int k = 0; k < pathLength; k++)
                {
                    int[] table = tileWeights[mode];
                    tiles[k] = selectionScores[k];
                    int tile = selectionScores[k];
                    if(criticalHit && tile == 0)
                        tile = 3;
                    // aiState[13] is the last chosen tile and aiState[14] how many times in a row
                    // it was chosen. Once the run reaches a limit drawn from repeatLimits[tile +
                    // 1] (row 0 for tile -1), the slot scores 0. criticalHit counts tile 0 as 3
                    // for this comparison only.
                    if(aiState[13] == tile)
                    {
                        int limit = interpolateByLevel(repeatLimits[selectionScores[k] + 1][0], repeatLimits[selectionScores[k] + 1][1]);
                        if(aiState[14] >= limit)
                        {
                            selectionScores[k] = 0;
                            continue;
                        }
                    }
                    // tileWeights[mode] holds triples of tile type, min and max. A tile that is
                    // not listed keeps its tile type as its score.
                    for(int t = 0; t < table.length / 3; t++)
                    {
                        if(table[t * 3] == selectionScores[k])
                        {
                            selectionScores[k] = interpolateByLevel(table[t * 3 + 1], table[t * 3 + 2]);
                            break;
                        }
                    }
                    // Modes other than 2 and 3 multiply by k + 1 (1 to 6), favouring far slots.
                    // Modes 2 and 3 multiply by pathLength - k (4, 3, 2, 1 for a length of 4),
                    // favouring near slots.
                    if(mode != 2 && mode != 3)
                        selectionScores[k] *= k + 1;
                    else
                        selectionScores[k] *= pathLength - 1 - k + 1;
                    totalScore += selectionScores[k];
                }
                // On the first attack, outside mode 2, the non-AI side cannot pick below minStep:
                // 3 at aiLevel 0 and 2 at aiLevel 1. If no slot qualifies, chosen stays 0 and the
                // distance is 1.
                int minStep = -1;
                if(mode != 2 && !aiControlled)
                {
                    if(aiLevel == 0 && boardChanged)
                        minStep = 3;
                    else
                    if(aiLevel == 1 && boardChanged)
                        minStep = 2;
                }
                int roll = GloftDEHO.random(0, totalScore) + 1;
                int sum = 0;
                int chosen = 0;
                for(int k = 0; k < pathLength; k++)
                {
                    sum += selectionScores[k];
                    if(k >= minStep - 1 && roll <= sum)
                    {
                        chosen = k;
                        break;
                    }
                }
                selectedDistance = chosen + 1;
                if(aiControlled && !rollEvents)
                {
                    if(criticalHit && tiles[chosen] == -1)
                        tiles[chosen] = 2;
                    if(aiState[13] == tiles[chosen])
                    {
                        aiState[14]++;
                    } else
                    {
                        aiState[13] = tiles[chosen];
                        aiState[14] = 1;
                    }
                }
            } else
            {
                // Mode 0 skips scoring and clears repeat tracking. -255 matches no tile.
                selectedDistance = GloftDEHO.random(1, 7);
                aiState[13] = -255;
                aiState[14] = 0;
            }
        }
        // Cleared so that only the first call gives the defender the attacker's distance.
        boardChanged = false;
    }

    /* Runs walkProbe without changing the unit's path state */
    static final int probeWalk(Unit unit, int pathNode, boolean atNode, int nextPathNode, int startX, int startY, int stepsLeft, int direction, int budget, int mode, Unit target)
    {
        boolean savedAtNode = unit.atNode;
        int savedPathNode = unit.pathNode;
        int savedAnimFrame = forkBranch;
        int savedNextPathNode = unit.nextPathNode;
        int savedDirection = unit.direction;
        int savedStepsLeft = unit.stepsLeft;
        boolean savedAnimating = forkPending;
        // walkProbe moves the unit through advance, so its path fields, forkBranch and forkPending
        // are saved around the call and put back afterwards, leaving the live unit where it was.
        // forkBranch -1 makes walkProbe try every branch at a fork instead of following a preset
        // one.
        forkBranch = -1;
        int result = walkProbe(unit, pathNode, atNode, nextPathNode, startX, startY, stepsLeft, direction, budget, mode, target, 0, 0);
        unit.atNode = savedAtNode;
        unit.pathNode = savedPathNode;
        forkBranch = savedAnimFrame;
        unit.nextPathNode = savedNextPathNode;
        unit.direction = savedDirection;
        unit.stepsLeft = savedStepsLeft;
        forkPending = savedAnimating;
        return result;
    }

    /* Steps a unit along its path. Mode 0 stops at the target unit, mode 1 at tile type 5,
       mode 2 records the tiles passed into selectionScores. Returns 32768 when nothing is reached. */
    static final int walkProbe(Unit unit, int pathNode, boolean atNode, int nextPathNode, int startX, int startY, int stepsLeft, int direction, int budget, int mode, Unit target, int steps, int depth)
    {
        boolean reached = false;
        int dx = 0;
        int dy = 0;
        int baseX = startX;
        int baseY = startY;
        int count = steps;
        do
        {
            if(reached)
                break;
            int x = baseX + dx;
            int y = baseY + dy;
            if(mode == 0)
            {
                if(x == target.position[0] >> 6 && y == target.position[1] >> 6)
                    reached = true;
            } else
            if(mode == 1)
            {
                if(Level.tileType(x, y) == 5)
                    reached = true;
            }
            // stepsLeft 0 means the segment is finished, so the walk moves on to the next path
            // node before reading its links.
            if(stepsLeft == 0)
            {
                atNode = true;
                pathNode = nextPathNode;
            }
            int branches = Level.routeTable[pathNode].length;
            int results[] = {
                0, 0, 0
            };
            int best = 0;
            // A fork is only explored at a node with more than one link and no branch already
            // forced. Mode 2 follows bestBranch, the branch a depth-0 mode 1 walk found shortest,
            // so the recorded tiles lie along the route that distance was measured on.
            if(branches > 1 && forkBranch == -1 && stepsLeft == 0)
            {
                if(mode == 2)
                {
                    forkBranch = bestBranch;
                    // This matches the -2 applied to a fork's result in modes 0 and 1. count may
                    // go negative, which the count > 0 test below allows for.
                    count -= 2;
                    budget += 2;
                    return walkProbe(unit, pathNode, atNode, nextPathNode, x, y, stepsLeft, direction, budget, mode, target, count, depth + 1);
                }
                for(int branch = 0; branch < branches; branch++)
                {
                    forkBranch = branch;
                    results[branch] = walkProbe(unit, pathNode, atNode, nextPathNode, x, y, stepsLeft, direction, budget, mode, target, 0, depth + 1);
                    // With <= a tie goes to the later branch. best holds the minimum, so 32768
                    // there means no branch reached the goal.
                    if(results[branch] <= results[best])
                        best = branch;
                }

                if(results[best] == 32768)
                    return 32768;
                if(mode == 1 && depth == 0)
                    bestBranch = best;
                // Branch results are counted from 0, so the steps already taken are added. For
                // example, count 5 and a best branch of 7 return 10.
                return (count + results[best]) - 2;
            }
            if(branches <= 1)
                forkBranch = -1;
            unit.atNode = atNode;
            unit.pathNode = pathNode;
            unit.nextPathNode = nextPathNode;
            unit.direction = direction;
            unit.stepsLeft = stepsLeft;
            unit.beginSegment(false);
            forkBranch = -1;
            atNode = unit.atNode;
            pathNode = unit.pathNode;
            nextPathNode = unit.nextPathNode;
            direction = unit.direction;
            stepsLeft = unit.stepsLeft;
            // Directions go round the eight neighbours counter-clockwise from +x, with y growing
            // downward.
            switch(direction)
            {
            case 0:
                dx++;
                break;

            case 1:
                dx++;
                dy--;
                break;

            case 2:
                dy--;
                break;

            case 3:
                dx--;
                dy--;
                break;

            case 4:
                dx--;
                break;

            case 5:
                dx--;
                dy++;
                break;

            case 6:
                dy++;
                break;

            case 7:
                dx++;
                dy++;
                break;
            }
            stepsLeft--;
            count++;
            // A tile is written every second step: count 2 fills slot 0 and count 4 fills slot 1.
            // A budget of pathLength * 2 therefore fills about pathLength slots.
            if(mode == 2 && count > 0 && count % 2 == 0)
            {
                int tile = Level.tileType(startX + dx, startY + dy);
                selectionScores[(count / 2) - 1] = tile;
            }
            // The budget is tested after a step. With a budget of 64, positions up to 64 steps
            // ahead are checked before 32768 is returned.
            if(budget <= 0)
                return 32768;
            budget--;
        } while(true);
        
        // reached is only set in modes 0 and 1, so this returns the steps taken. Mode 2 only ends
        // through the budget or fork returns, and is used only to fill selectionScores.
        if(mode != 0 && mode != 1)
        {
            return 32768;
        } else
        {
            return count;
        }
    }

    final void updateState() throws Exception
    {
        boolean menuRequested = false;
        // With screenReshown set outside states 0, 4 and 49, forceRedraw is raised and the pause menu
        // opened before the state update.
        if(screenReshown && screenState != 4 && screenState != 0 && screenState != 49)
        {
            forceRedraw = true;
            menuRequested = true;
        }
        if(screenReshown && menuRequested)
            enterPauseMenu(screenState, subState);
        // A forceRedraw raised during this update's switch is kept for the next update. One that was
        // already set and still is gets cleared, so the flag lasts one further update.
        boolean wasSaveMenu = forceRedraw;
        switch(screenState)
        {
        case 0:
        case 1:
        case 4:
        case 5:
        case 6:
        case 7:
        case 36:
            runLoadState();
            break;

        case 8:
            runBoardState();
            if(subState != 1)
                break;
            // pauseKeyEnabled false skips the menu for one update, and it is reset to true afterwards. In
            // state 8 this only happens in subState 1.
            if(pauseKeyEnabled)
            {
                drawMenuSoftKey();
                // A negative options[14] opens the menu right after drawing.
                if(keyStates[14] < 0)
                    enterPauseMenu(screenState, subState);
            }
            pauseKeyEnabled = true;
            break;

        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 21:
        case 22:
        case 23:
        case 29:
        case 30:
        case 31:
        case 32:
        case 43:
        case 44:
        case 45:
        case 48:
        case 49:
        case 50:
        case 58:
        case 59:
        case 60:
            runMenuState();
            if(pauseKeyEnabled)
            {
                drawMenuSoftKey();
                if(keyStates[14] < 0)
                    enterPauseMenu(screenState, subState);
            }
            pauseKeyEnabled = true;
            break;

        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 33:
        case 34:
        case 35:
        case 46:
        case 51:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            updateFrame();
            // These states skip the menu in subStates 146 and 102 and never read or reset
            // pauseKeyEnabled.
            if(subState != 146 && subState != 102)
            {
                drawMenuSoftKey();
                if(keyStates[14] < 0)
                    enterPauseMenu(screenState, subState);
            }
            break;

        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 47:
            runGameState();
            break;

        default:
            break;
        }

        if(!wasSaveMenu && forceRedraw)
        {
            forceRedraw = true;
        } else
        if(wasSaveMenu && forceRedraw)
            forceRedraw = false;
        // Cleared on every update, so a request acts only once.
        screenReshown = false;
    }


    /** Runs one step of the game start and level loading sequences. */
    final void runLoadState() throws Exception {
        switch (screenState) {
            case 0: {
                // Marks the game as not yet set up and goes straight to the first-load state 4.
                initialized = false;
                setScreenState(4);
                return;
            }
            case 1: {
                loadAllData();
                return;
            }
            // The dialog slide-in ends here: the slide-out goes on in nextState.
            case 36: {
                setScreenState(nextState);
                return;
            }
            case 4: {
                Level.levelNumber = 4;
                chapterIndex = 0;
                GloftDEHO.openPack("/28");
                itemWeights = readByteArray(9);
                itemChances = readByteArray(10);
                bonusChances = readByteArray(11);
                bonusRanges = readByteArray(12);
                minigameChances = readByteArray(13);
                criticalChances = readByteArray(14);
                levelTimeLimits = readByteArray(15);
                levelItemTotals = readByteArray(16);
                GloftDEHO.closePack();
                graphics.setClip(0, 0, 128, 250);
                fillRectColor(0, 0, 128, 250, 0);
                GloftDEHO.showProgress(9, 250);
                GloftDEHO.openPack("/26");
                GloftDEHO.loadSound(0);
                GloftDEHO.closePack();
                System.gc();
                GloftDEHO.loadWaitImages("/0", 0, 1, 2);
                // Each array field is cleared before it is reallocated. The old array is then
                // unreachable while the new one is allocated, so a collection triggered by that
                // allocation can reclaim it.
                if (images != null) {
                    images = null;
                }
                images = new Image[5];
                if (floorImages != null) {
                    floorImages = null;
                }
                floorImages = new Image[1];
                loadImage("/6", 0, true);
                if (frames != null) {
                    frames = null;
                }
                frames = new Sprite2[74];
                if (fonts != null) {
                    fonts = null;
                }
                fonts = new Sprite[1];
                // State 48 is entered with loadStep 0 and no action pending. The field resets
                // below must stay in this order after setScreenState so they are not overwritten.
                setScreenState(48);
                subState = -1;
                stepSetUp = false;
                loadStep = 0;
                loadTable();
                launchLoading = true;
                graphics.setClip(0, 0, 128, 116);
                fillRectColor(0, 0, 128, 116, 0);
                // The cast keeps only the low 32 bits of the clock as the seed.
                splashStart = (int) clockMillis;
                if (slotPanelValues != null) {
                    slotPanelValues = null;
                }
                slotPanelValues = new int[4];
                if (profileBytes != null) {
                    profileBytes = null;
                }
                profileBytes = new byte[24];
                if (unlockedCharacters != null) {
                    unlockedCharacters = null;
                }
                unlockedCharacters = new byte[5];
                // syncSave(false) returning true means a save was read into saveBuffer. Its 24
                // profile bytes start at offset 14, and byte 9 holds progressStep. With no save,
                // the defaults are set and written at once with syncSave(true).
                if (syncSave(false)) {
                    // Copies exactly the 24 bytes that fit profileBytes.
                    for (int idx = 0; idx < 24; idx++) {
                        profileBytes[idx] = saveBuffer[14 + idx];
                    }
                    progressStep = saveBuffer[9];
                } else {
                    unlockedCharacters[0] = 1;
                    profileBytes[0] = 1;
                    progressStep = 1;
                    syncSave(true);
                }
                secretKeyStep = 0;
                levelCursor = -1;
                playStart = -1;
                cheatUnlocked = false;
                return;
            }
            case 5: {
                if (screenReshown) {
                    graphics.setClip(0, 0, 128, 116);
                    menuBackdropDrawn = false;
                    drawLoadingScreen(false, endCode == 2);
                    firstFrameDone = true;
                }
                Log.debug("(2) AFTER INTER-LEVEL MINIGAME FULLY UNLOADED");
                unloadStep = 0;
                // This loop ends only when unloadStage sets unloadStep to -1. Each pass releases
                // one more piece of the finished stage.
                while (unloadStep != -1) {
                    unloadStage(false);
                }
                Log.debug("AFTER MASSIVE UNLOADING AFTER TOM GAME");
                // endCode 1 returns to initGame, and endCode 2 reloads the same level without
                // moving on. Any other value advances Level.levelNumber by
                // LevelOrder.steps[chapterIndex] and then bumps chapterIndex. LevelOrder.steps is
                // therefore read at indexes 0..7, and a ninth advance goes back to initGame.
                if (endCode == 1) {
                    initGame();
                    return;
                }
                if (endCode != 2) {
                    Level.levelNumber += LevelOrder.steps[chapterIndex];
                    chapterIndex++;
                }
                // chapterIndex stays within 0..7 whenever a level loads. It picks pack item 3 +
                // chapterIndex and tables 17/25/33 + chapterIndex in step 4.
                if (chapterIndex > 7) {
                    initGame();
                    return;
                }
                GloftDEHO.loadMainTexts("/24", 0, false);
                GloftDEHO.loadTextTable("/24", 2, 1, true);
                loadStep = 0;
                menuBackdropDrawn = false;
                GloftDEHO.dropChapterTexts();
                System.gc();
                System.gc();
                setScreenState(6);
                return;
            }
            case 6: {
                if (fonts[0] != null && fonts[0].cache != null) {
                    fonts[0].cache[2] = null;
                    fonts[0].cache[3] = null;
                    System.gc();
                }
                // Progress is saved before the level's images and sounds are released.
                syncSave(true);
                images[2] = null;
                images[1] = null;
                Level.backBuffer = null;
                Level.backGraphics = null;
                GloftDEHO.releaseSounds();
                Log.debug("***** AFTER unload any existing sound");
                GloftDEHO.showProgress(9, 250);
                System.gc();
                setScreenState(7);
                // fall through
            }
            // Case 6 falls through to here after setScreenState(7), so loading step 0 starts in the
            // same call that finished the unloading. While screenReshown is set, this case only
            // resets loadStep and returns to state 6, which repeats the unload before loading is
            // tried again.
            case 7: {
                if (screenReshown) {
                    loadStep = 0;
                    setScreenState(6);
                    return;
                }
                // Integer division gives 0..10, not a percentage. loadStep 4 gives 400 / 9 = 44,
                // then 44 / 10 = 4. loadStep 9 gives 900 / 9 / 10 = 10.
                loadBarTenths = 100 * loadStep / 9 / 10;
                if (loadStep == 0) {
                    System.gc();
                    GloftDEHO.loadMainTexts("/24", 0, true);
                    System.gc();
                    loadImage("/7", 0, true);
                    System.gc();
                }
                drawLoadingScreen(true, true);
                try {
                    // Steps 0..7 and 9 each run once per call. Step 8 has no branch, so on that
                    // call the background is only redrawn and the counter advanced.
                    switch (loadStep) {
                        case 0: {
                            if (menuSheets != null) {
                                menuSheets = null;
                            }
                            menuSheets = new Sprite[13];
                            if (frames != null) {
                                frames = null;
                            }
                            frames = new Sprite2[74];
                            break;
                        }
                        case 1: {
                            hasEvent = false;
                            endCode = 0;
                            autoMode = false;
                            bossIndex = 0;
                            firstFrameDone = false;
                            advanceReady = false;
                            bonusActive = true;
                            cellArrived = false;
                            gameOver = false;
                            turnColorScheme = 0;
                            borderColor = 1089535;
                            unitCount = 16;
                            bonusCount = 1;
                            extraSlotCount = 4;
                            returnState = -1;
                            Level.eventCounter = 0;
                            loadLevel(Level.levelNumber);
                            turnUnit = humanUnit;
                            opponentUnit = turnUnit;
                            // Unit numbers are 1-based and wrap after unitCount. With unitCount
                            // 16, index 16 becomes 16 % 16 + 1 = 1. The search stops at the first
                            // number after turnUnit whose zero-based entry is not reported by
                            // isNotInList for turnUnitList. The loop only ends if such a number
                            // exists.
                            while (isNotInList(turnUnitList, opponentUnit - 1) || opponentUnit == turnUnit) {
                                opponentUnit = opponentUnit % unitCount + 1;
                            }
                            enemyIndex = opponentUnit;
                            dialogOpen = false;
                            moveStarted = false;
                            canContinue = false;
                            isDefending = false;
                            boardDrawEnabled = true;
                            goalStopActive = false;
                            activated = false;
                            allClear = false;
                            actionAnimPlaying = false;
                            moveHalted = false;
                            jumpQueued = false;
                            scrollDirty = false;
                            showThrownDie = false;
                            isMatch = false;
                            showOutcomeLabel = false;
                            flightLatched = false;
                            riseDone = false;
                            fallDone = false;
                            mapFromRouteStep = false;
                            playSeconds = 120;
                            clearCount = 0;
                            bonusShown = 0;
                            bonusValue = 0;
                            glideNextStep = -1;
                            glideNextScreen = -1;
                            turnChangeCount = 0;
                            Level.isSpecial = false;
                            for (int idx = 0; idx < Level.specialLevels.length; idx++) {
                                // Level.specialLevels holds 1-based level numbers, hence the + 1
                                // on the 0-based Level.levelNumber.
                                if (Level.specialLevels[idx] == Level.levelNumber + 1) {
                                    Level.isSpecial = true;
                                    break;
                                }
                            }
                            gridReady = false;
                            choiceMade = false;
                            waiting = false;
                            turnAnnounced = false;
                            boardChanged = false;
                            matchStreak = 0;
                            particleCount = 0;
                            sparklesActive = false;
                            rainShown = false;
                            focusChanged = false;
                            unitAnimsReset = true;
                            isCounted = false;
                            itemSlotsDirty = false;
                            itemListOpenAnim = -1;
                            waveOffset = -1;
                            throwKeyPressed = false;
                            sparklesStopping = false;
                            firstBoot = false;
                            tallyStatsDone = false;
                            playTimerStarted = false;
                            cycleDirections = false;
                            canProceed = true;
                            roundOver = false;
                            pauseClock = 0;
                            cursorDir = 0;
                            drawDirty = true;
                            goalReached = false;
                            levelEndTally[7] = totalPoints;
                            levelEndTally[6] = bestRank;
                            break;
                        }
                        case 2: {
                            if (byteDataA != null) {
                                byteDataA = null;
                            }
                            byteDataA = new byte[unitCount];
                            if (tweenSize != null) {
                                tweenSize = null;
                            }
                            tweenSize = new int[2];
                            if (rainSplashes != null) {
                                rainSplashes = null;
                            }
                            rainSplashes = new int[10];
                            if (particleSlots != null) {
                                particleSlots = null;
                            }
                            particleSlots = new int[40];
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
                            Level.bufferWidth = 0;
                            fillInts(particleSlots, 0);
                            if (frames != null) {
                                frames = null;
                            }
                            frames = new Sprite2[74];
                            if (units != null) {
                                units = null;
                            }
                            // Slot 0 is kept separate, and units 1..unitCount follow it. The loop
                            // in step 9 relies on this. Then come extraSlotCount and bonusCount slots.
                            // With the values set in step 1 (16, 4, 1), the array has 22 entries.
                            units = new Unit[1 + unitCount + extraSlotCount + bonusCount];
                            if (unitSheets != null) {
                                unitSheets = null;
                            }
                            unitSheets = new Sprite[1 + unitCount + extraSlotCount + bonusCount];
                            animations = new Sprite2[1 + unitCount + extraSlotCount + bonusCount];
                            initGrid(true);
                            initColumns(true);
                            GloftDEHO.loadTextTable("/24", 1, 1, true);
                            GloftDEHO.loadTextTable("/24", 3 + chapterIndex, 2, true);
                            if (buttons != null) {
                                buttons = null;
                            }
                            buttons = new Sprite[7];
                            if (portraitSheets != null) {
                                portraitSheets = null;
                            }
                            portraitSheets = new Sprite[17];
                            if (hudSheets != null) {
                                hudSheets = null;
                            }
                            hudSheets = new Sprite[6];
                            break;
                        }
                        case 3: {
                            GloftDEHO.openPack("/17");
                            for (int idx = 0; idx < 16; idx++) {
                                if (!isNotInList(boardUnitList, idx)) {
                                    if (idx == 12) {
                                        singleFrameToPrepare = 0;
                                        loadSpriteSheet(12, 0, unitSheets, "/17", 2, false, false, true);
                                        setSheetPalette(12, 0, unitSheets);
                                    } else if (idx == 13) {
                                        singleFrameToPrepare = 1;
                                        loadSpriteSheet(13, 0, unitSheets, "/17", 2, false, false, true);
                                        setSheetPalette(13, 1, unitSheets);
                                    } else {
                                        loadSpriteSheet(0 + idx, 0, unitSheets, "/17", 1, false, false, true);
                                    }
                                }
                            }
                            if (!isNotInList(blockedB, 0)) {
                                loadSpriteSheet(20, 0, unitSheets, "/17", 1, false, false, true);
                            }
                            GloftDEHO.closePack();
                            break;
                        }
                        case 4: {
                            GloftDEHO.openPack("/28");
                            // Level.dataIndex selects each level's column in the tables read
                            // below. The row from table 8 is kept as Level.goalOrder.
                            Level.dataIndex = Level.levelNumber;
                            for (int idx = 0; idx < 8; idx++) {
                                // Each of tables 0..7 holds one byte per level, indexed by
                                // Level.dataIndex.
                                byte[] bytes = readByteArray(0 + idx);
                                Level.levelParams[idx] = bytes[Level.dataIndex];
                            }
                            byte[][] tables;
                            Level.goalOrder = (tables = readByteTable(8))[Level.dataIndex];
                            Level.tileColors = readByteTable(17 + chapterIndex);
                            Level.eventTable = readByteTable(25 + chapterIndex);
                            Level.pointTable = readShortTable(33 + chapterIndex);
                            GloftDEHO.closePack();
                            Level.bufferWidth = 144;
                            Level.bufferHeight = 98;
                            break;
                        }
                        case 5: {
                            Level.setup();
                            break;
                        }
                        case 6: {
                            loadedLevel = Level.levelNumber;
                            new Level(loadedLevel, false, false);
                            break;
                        }
                        case 7: {
                            loadMenuAssets();
                            break;
                        }
                        case 9: {
                            clipSet = true;
                            Level.cameraX = 0;
                            Level.cameraY = 0;
                            blinking = false;
                            if (computerControlled != null) {
                                computerControlled = null;
                            }
                            computerControlled = new boolean[unitCount];
                            dieThrown = false;
                            // Every unit starts computer-controlled except the one at
                            // humanUnit - 1. So letterboxShown below is false as long as
                            // humanUnit still equals turnUnit.
                            for (int idx = unitCount - 1; idx >= 0; idx--) {
                                if (idx == humanUnit - 1) {
                                    computerControlled[idx] = false;
                                } else {
                                    computerControlled[idx] = true;
                                }
                                flagsA[idx] = true;
                                flagsB[idx] = false;
                            }
                            boardPortraitShown = false;
                            battlePortraitShown = false;
                            eventVisible = false;
                            panelMeasured = false;
                            letterboxShown = computerControlled[turnUnit - 1];
                            queuedSubState = -1;
                            // Set to -1 so the loadStep++ below leaves it at 0 for the next load.
                            // It also makes the "LEVEL LOAD ENDED" log fire only after this final
                            // step.
                            loadStep = -1;
                            fastForward = false;
                            subState = 39;
                            stepSetUp = false;
                            setScreenState(33);
                            resetView(true);
                            beginStepping();
                            // A scenarioFlags value of 0 starts the level directly in state 8,
                            // substate 1. Any other value runs the scenario setup and reads
                            // advanceReady from table entry (0, 7).
                            if (Level.scenarioFlags[Level.levelNumber] == 0) {
                                hasPendingAction = false;
                                readAnimTable(Level.levelNumber);
                                resetAfterRound(true, turnUnit);
                                restartSlotCycle(true);
                                stepSetUp = false;
                                subState = 1;
                                setScreenState(8);
                            } else {
                                GloftDEHO.closePack();
                                Log.debug("***** BEFORE INIT SCENARIO");
                                readAnimTable(Level.levelNumber);
                                findTableEntry(0, 7);
                                advanceReady = readTableEntry();
                            }
                            Log.debug("***** AFTER INIT SCENARIO");
                            // Script data is split six levels per pack. Level 13 reads pack "/4",
                            // entry 1.
                            GloftDEHO.openPack("/" + (2 + Level.levelNumber / 6));
                            scriptData = GloftDEHO.readChunk(Level.levelNumber % 6);
                            GloftDEHO.closePack();
                            Log.debug("***** BEFORE INIT CG ==> Scene 0");
                            loadLevelData(0);
                            Log.debug("***** AFTER INIT CG");
                            loadDefault();
                            Log.debug("INTERFACE_ALL_2_INTERFACE BUILDED");
                            // Units are 1-based, so index 0 of units is not touched here.
                            for (int idx = 1; idx <= unitCount; idx++) {
                                units[idx].active = true;
                                units[idx].collected = 0;
                                units[idx].progress = 0;
                            }
                            forkPending = false;
                            System.gc();
                            refreshScreen(true);
                            initSlots();
                            topBarTextOffset = 0;
                            clearAllSlots();
                            initLevelParams(false);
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
                    applySavedCamera();
                } else if (challengePassed) {
                    placeCamera(4, false);
                    applySavedCamera();
                } else {
                    centerOnUnitNoLift(turnUnit);
                }
                setScreenState(nextState);
                startSlide(false, 0);
                subState = 56;
                // When the dialog is not done, this replaces substate 56 set just above with the
                // pending dialog type and starts a second slide.
                if (!dialogDone) {
                    setDialogPhase(2);
                    startSlide(true, 8);
                    subState = mapReturnStep;
                    return;
                }
                break;
            }
            case 40: {
                graphics.setClip(0, 0, 128, 116);
                fillRectColor(0, 0, 128, 17, 0);
                fillRectColor(0, 99, 128, 17, 0);
                // topBarTextOffset is reset to 0 when a level loads, which puts the title at y 9.
                fonts[0].drawText(graphics, GloftDEHO.getString(2), 64, (17 + topBarTextOffset) / 2 + 1, 3, 1, true);
                restartSlotCycle(true);
                setSlot(0, 0, 99, 24, 1);
                setScreenState(41);
                return;
            }
            case 41: {
                // Only the state is changed here, and the rest of this frame still runs. State 40
                // redraws the frame on the next call and then returns to 41.
                if (forceRedraw || screenReshown) {
                    screenState = 40;
                }
                int dx = 0;
                int dy = 0;
                // Key 13 leaves the map view. mapReturnStep 3 is the only one that does not set
                // loadDialogHandled. mapFromRouteStep picks which camera placement is restored.
                if (keyStates[13] < 0) {
                    restartSlotCycle(true);
                    if (mapReturnStep != 3) {
                        loadDialogHandled = true;
                    }
                    stepSetUp = false;
                    subState = mapReturnStep;
                    setScreenState(8);
                    if (mapFromRouteStep) {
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
                        centerOnObjectType(5, 0);
                        Level.overviewMode = true;
                    } else {
                        centerOnUnitNoLift(turnUnit);
                        Level.overviewMode = false;
                    }
                }
                if (!moved && !hasStood) {
                    hasStood = true;
                }
                Level.cameraX += dx;
                Level.cameraY += dy;
                Level.drawBoard(graphics);
                drawKeypadHints(moved);
                if (!moved) {
                    drawSlotPanel(true, true);
                    drawHeaderTitle(false);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(42, 99, 72, 17);
                }
                drawMenuSoftKey();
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
                        fillRectColor(0, 0, 128, 116, 0);
                        drawLapIcons(slotCount, false, -1, 0, false);
                        if (!stepSetUp) {
                            restartSlotCycle(true);
                            resetSprite(35);
                            startPanel(0);
                            stepSetUp = true;
                            panelMeasured = false;
                            for (int idx = 0; idx < unitCount; idx++) {
                                // boardUnitList uses zero-based unit numbers, while units uses
                                // one-based ones, hence idx + 1.
                                if (!isNotInList(boardUnitList, idx)) {
                                    Sprite2 sprite;
                                    (sprite = animations[units[idx + 1].spriteIds[0]]).setFrame(0);
                                }
                            }
                        } else if (keyStates[5] < 0) {
                            restartSlotCycle(true);
                            wobbleAngle = 0;
                            actionStartTime = (int) clockMillis;
                            stepSetUp = false;
                            subState = 95;
                        }
                        if (Level.isSpecial) {
                            drawFrameAt(0, -2, 176, 18, 2932886);
                            fonts[0].drawText(graphics, GloftDEHO.getString(320), 64, 12, 3, 1, true);
                        }
                        drawBanner(0);
                        drawTextBubble(1, 2, 0, true);
                        redrawSlotPanel();
                        break;
                    }
                    case 95: {
                        graphics.setClip(0, 0, 128, 116);
                        fillRectColor(0, 0, 128, 116, 0);
                        if (!stepSetUp) {
                            if (!isSpriteDone(35)) {
                                drawBanner(0);
                            }
                            if (waveLapIcons(units[turnUnit].progress)) {
                                resetSprite(35);
                                // Marker coordinates carry 8 fractional bits. A stored x of 25600
                                // becomes pixel 100.
                                figureGoalX = Level.markers[Level.markerIndex].x >> 8;
                                figureGoalY = Level.markers[Level.markerIndex].y >> 8;
                                actionStartTime = (int) clockMillis;
                                stepSetUp = true;
                            }
                            break;
                        }
                        // The figure's glide continues while under 2000 ms have passed and key 5 is
                        // not negative.
                        if (elapsedSince(actionStartTime) <= 2000 && keyStates[5] >= 0) {
                            // The figure moves linearly from (slotFigureX, slotFigureY) to the
                            // marker over 2000 ms. With a start of 0, a target of 100 and 1000 ms
                            // elapsed, it is drawn at 50. A negative state on key 5 cuts the move
                            // short.
                            drawLapIcon(slotFigureX + (figureGoalX - slotFigureX) * elapsedSince(actionStartTime) / 2000, slotFigureY + (figureGoalY - slotFigureY) * elapsedSince(actionStartTime) / 2000, false, -1, false);
                            break;
                        }
                        slotFigureX = figureGoalX;
                        slotFigureY = figureGoalY;
                        drawLapIcon(slotFigureX, slotFigureY, false, -1, false);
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
                        Level.drawBoard(graphics);
                        drawBox(layerIndex, 0, 0, false, true);
                        if (elapsedSince(actionStartTime) < 500) {
                            graphics.setClip(0, 0, 128, 116);
                            // The black box's left edge moves right at 128 px per 500 ms while its
                            // width shrinks at 128 px per 800 ms. At 250 ms it starts at x 64 and
                            // is 88 px wide.
                            fillRectColor(128 * elapsedSince(actionStartTime) / 500, 0, 128 - 128 * elapsedSince(actionStartTime) / 800, 116, 0);
                            drawLapIcon(slotFigureX, slotFigureY, false, Level.markers[Level.markerIndex].layer - 1, false);
                            break;
                        }
                        setScreenState(33);
                        subState = 100;
                        break;
                    }
                    case 97: {
                        graphics.setClip(0, 0, 128, 116);
                        fillRectColor(0, 0, 128, 116, 0);
                        if (updateBlink(750)) {
                            fonts[0].drawText(graphics, GloftDEHO.getString(48), 64, 4, 17, 1, true);
                        }
                        drawLapIcons(slotCount, false, -2, 0, true);
                        if (keyStates[5] < 0) {
                            stepSetUp = true;
                        }
                        if (!stepSetUp) {
                            clearParticles();
                            animDone = false;
                            if (elapsedSince(actionStartTime) < 1200) {
                                // Only the y coordinate is scaled, from 0 up to slotFigureY over
                                // 1200 ms. At 600 ms it is half of slotFigureY.
                                drawLapIcon(slotFigureX, slotFigureY * elapsedSince(actionStartTime) / 1200, false, -1, true);
                                break;
                            }
                            stepSetUp = true;
                            break;
                        }
                        addSparkle();
                        updateSparkles(false, 116, true);
                        drawLapIcon(slotFigureX, slotFigureY, true, 7, true);
                        stepSetUp = false;
                        actionStartTime = (int) clockMillis;
                        setBlink(false);
                        subState = 98;
                        oneShotDone = false;
                        break;
                    }
                    case 98: {
                        graphics.setClip(0, 0, 128, 116);
                        fillRectColor(0, 0, 128, 116, 0);
                        if (updateBlink(750)) {
                            fonts[0].drawText(graphics, GloftDEHO.getString(48), 64, 4, 17, 1, true);
                        }
                        drawLapIcons(slotCount, false, -2, 0, true);
                        addSparkle();
                        updateSparkles(false, 116, true);
                        drawLapIcon(slotFigureX, slotFigureY, true, 7, true);
                        drawLapTally(28);
                        if (!stepSetUp) {
                            restartSlotCycle(true);
                            resetSprite(35);
                            startPanel(0);
                            stepSetUp = true;
                            panelMeasured = false;
                        } else {
                            // oneShotDone limits playSfx to one call per entry into substate 98.
                            // Substate 97 clears the flag before switching here.
                            if (!oneShotDone) {
                                oneShotDone = true;
                                playSfx(2, 0, 1);
                            }
                            if (keyStates[5] < 0) {
                                restartSlotCycle(true);
                                phaseStartTime = (int) clockMillis;
                                setScreenState(8);
                                stepSetUp = false;
                            }
                        }
                        redrawSlotPanel();
                        break;
                    }
                }
                // Runs after every substate of state 47, including ones with no branch above.
                updateWalkAnims();
                return;
            }
            default:
                break;
        }
    }



    // Per-frame turn logic and drawing while the board screen is active.
    final void runBoardState() throws Exception {
        // Only screenState 8 is handled; any other state returns without drawing.
        switch (screenState) {
            case 8: {
                if (this.forceRedraw || this.screenReshown) {
                    GameCanvas.topBarLeftDirty = true;
                    GameCanvas.topBarRightDirty = true;
                }
                // goalStopActive, which step 9 sets when a move ends, replaces the turn steps with
                // the stage display until it is cleared.
                if (GameCanvas.goalStopActive) {
                    if (!quizCoversBoard) {
                        if (manualStage) {
                            GameCanvas.cacheReady = false;
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        GameCanvas.cacheReady = true;
                    }
                    GameCanvas.updateUnitGesture(GameCanvas.actionAnimUnit);
                    // Automatic units (manualStage false): the first frame draws the counter, and the
                    // second leaves for step 88 on screen 33.
                    if (!manualStage) {
                        graphics.setClip(0, 0, 128, 116);
                        drawHintBox(23, 0, 0, false, false);
                        if (!stepSetUp) {
                            GameCanvas.centerOnUnitNoLift(GameCanvas.turnUnit);
                            stepSetUp = true;
                            GameCanvas.aiState[12] = 1;
                            isPending = true;
                        } else {
                            GameCanvas.goalStopActive = false;
                            stepSetUp = false;
                            GameCanvas.criticalHit = false;
                            GameCanvas.returnState = 9;
                            subState = 88;
                            GameCanvas.setScreenState(33);
                            GameCanvas.isLocked2 = false;
                            // stageMessageId is 155 in bonus mode, 153 when laps is one below
                            // slotCount, and 151 otherwise; with slotCount 3, laps 2 gives 153.
                            if (Level.isSpecial) {
                                this.stageMessageId = 155;
                            } else if (GameCanvas.units[GameCanvas.turnUnit].progress == GameCanvas.slotCount - 1) {
                                this.stageMessageId = 153;
                            } else {
                                this.stageMessageId = 151;
                            }
                        }
                    } else {
                        drawStage();
                        // Phase 0 marks the start: phase 1, with its start time kept in
                        // phaseStartTime.
                        if (stagePhase == 0) {
                            stagePhase = 1;
                            phaseStartTime = (int) (GameCanvas.clockMillis);
                            stagePhase = 1;
                        }
                        // Phase 17 ends the stage. With a response the unit stops and gets step 46
                        // (48 at level end), or, once laps reach slotCount, restarts the round at
                        // step 80. Without one it glides back through step 151.
                        if (stagePhase == 17) {
                            if (GameCanvas.answerCorrect) {
                                GameCanvas.isAiming = true;
                                GameCanvas.isPending = false;
                                GameCanvas.failedGoalRetreat = false;
                                if (!stepSetUp && GameCanvas.canMove && !GameCanvas.autoAdvance) {
                                    stepSetUp = true;
                                    GameCanvas.aiState[12] = 1;
                                }
                                if (!Level.isSpecial) {
                                    GameCanvas.units[GameCanvas.turnUnit].moving = false;
                                    GameCanvas.units[GameCanvas.turnUnit].stepCount = 0;
                                    GameCanvas.scrollDirty = false;
                                }
                                GameCanvas.goalStopActive = false;
                                GameCanvas.stepSetUp = false;
                                GameCanvas.isRetreating = false;
                                stagePhase = 0;
                                GameCanvas.barAnimStart = (int) GameCanvas.clockMillis;
                                // returnState is 9 in bonus mode and 64 otherwise.
                                if (Level.isSpecial) {
                                    GameCanvas.returnState = 9;
                                } else {
                                    GameCanvas.returnState = 64;
                                }
                                if (GameCanvas.canMove) {
                                    subState = 46;
                                    GameCanvas.setScreenState(33);
                                    GameCanvas.findTableEntry(GameCanvas.units[GameCanvas.turnUnit].progress, 5);
                                    GameCanvas.readTableEntry();
                                    GameCanvas.isLocked2 = false;
                                    if (GameCanvas.autoAdvance) {
                                        GameCanvas.stepSetUp = false;
                                        subState = 48;
                                    }
                                } else if (GameCanvas.units[GameCanvas.turnUnit].progress >= GameCanvas.slotCount) {
                                    GameCanvas.autoAdvance = false;
                                    restartSlotCycle(true);
                                    GameCanvas.setScreenState(34);
                                    GameCanvas.queuedSubState = 80;
                                    subState = 80;
                                }
                            } else {
                                GameCanvas.units[GameCanvas.turnUnit].moving = false;
                                GameCanvas.units[GameCanvas.turnUnit].stepCount = 0;
                                GameCanvas.goalStopActive = false;
                                GameCanvas.scrollDirty = false;
                                GameCanvas.failedGoalRetreat = true;
                                stagePhase = -1;
                                GameCanvas.isPending = false;
                                GameCanvas.queuedSubState = 151;
                                subState = 151;
                            }
                        }
                    }
                    GameCanvas.drawSlotPanel(GameCanvas.manualStage, true);
                } else {
                    // On the frame boardStartFrames reaches 2 the camera is placed once; startCameraPlaced then
                    // stops boardStartFrames from counting further.
                    if (GameCanvas.boardStartFrames == 2) {
                        if (!GameCanvas.startCameraPlaced) {
                            GameCanvas.startCameraPlaced = true;
                            placeCamera(4, false);
                        }
                    }
                    // Keys are read here only while loadedLevel is below 24. Key 14 opens the pause
                    // menu, and keys 11, 12 and 10 act only when active.
                    if (GameCanvas.loadedLevel < 24) {
                        if (GameCanvas.keyStates[14] < 0) {
                            GameCanvas.enterPauseMenu(8, subState);
                        } else if (GameCanvas.keyStates[11] < 0 && GameCanvas.cheatUnlocked) {
                            GameCanvas.autoAdvance = false;
                            GameCanvas.setScreenState(34);
                            stepSetUp = false;
                            subState = 80;
                        } else if (GameCanvas.keyStates[12] < 0 && GameCanvas.cheatUnlocked) {
                            GameCanvas.skipLandingEffect = true;
                        } else if (GameCanvas.keyStates[10] < 0 && GameCanvas.cheatUnlocked) {
                            // Capped at 6.
                            if (GameCanvas.forcedFace < 6) {
                                GameCanvas.forcedFace++;
                            }
                        }
                    }
                    Unit unit;
                    // Turns the moving unit to face its direction, except in steps 60 and 61 and
                    // while invulnerable. The unit's route row must have a nonzero first entry.
                    if (subState != 61 && subState != 60 && (unit = GameCanvas.units[GameCanvas.turnUnit]).moving
                            && !GameCanvas.cameraLocked && Level.routeTable[unit.pathNode][0] != 0) {
                        GameCanvas.units[GameCanvas.turnUnit].turnTo(GameCanvas.units[GameCanvas.turnUnit].direction);
                    }
                    GameCanvas.currentSlotValue = 0;
                    GameCanvas.cellShared = Level.sharesCell(GameCanvas.turnUnit);
                    GameCanvas.updateUnitGesture(GameCanvas.actionAnimUnit);
                    // The board update is skipped while the current unit has a warp pending.
                    if (!GameCanvas.flagsA[GameCanvas.turnUnit - 1]) {
                        updateWalkAnims();
                    }
                    // Each case is one step of a turn. Most steps use stepSetUp as a
                    // first-frame latch: while it is false the step runs its setup and sets it,
                    // and later frames wait on timers or animations. Steps clear it before handing
                    // over so the next step's setup runs; a step entered with it still true skips
                    // its setup.
                    switch (subState) {
                        case 1: {
                            GameCanvas.cacheReady = true;
                            if (!stepSetUp) {
                                if (!GameCanvas.waiting) {
                                    GameCanvas.panelWidth = (int) GameCanvas.clockMillis;
                                    // Backdated by 800 ms. No check reads panelWidth as a time;
                                    // drawTitleBarCore overwrites it with a width before use.
                                    GameCanvas.panelWidth -= 800;
                                    setSlot(0, 0, 99, 20, 1);
                                }
                                // Counts setups of this step; once it reaches 4 on rainCaster's
                                // turn, the board code after the switch sets rainStopping and clears
                                // rainInForce.
                                GameCanvas.turnsSinceRain++;
                                stepSetUp = true;
                                if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                    GameCanvas.turnWaitStart = (int) GameCanvas.clockMillis;
                                }
                                GameCanvas.topBarRightDirty = true;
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
                            GameCanvas.dieFlying = false;
                            GameCanvas.cameraLocked = false;
                            GameCanvas.gainPending = false;
                            GameCanvas.isDialogOpen = false;
                            GameCanvas.isSuspended = false;
                            if (!GameCanvas.units[GameCanvas.turnUnit].ready) {
                                GameCanvas.clearUnitFace(GameCanvas.turnUnit);
                            }
                            if (GameCanvas.keyStates[5] < 0) {
                                GameCanvas.waiting = true;
                                GameCanvas.turnWaitStart = (int) GameCanvas.clockMillis;
                                GameCanvas.hasEvent = true;
                                restartSlotCycle(true);
                            }
                            // A manually played unit passes this point only once waiting is set,
                            // as key 5 does above. An automatically played unit also passes once
                            // its intro has been drawn and more than 1000 ms have gone since
                            // turnWaitStart.
                            if (!GameCanvas.waiting
                                    && (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1] || !GameCanvas.firstFrameDone
                                    || GameCanvas.elapsedSince(GameCanvas.turnWaitStart) <= 1000)) {
                                break;
                            }
                            GameCanvas.gameOver = false;
                            GameCanvas.menuVisible = false;
                            Unit current;
                            // liftState 2 advances to 3 only for a unit that is not trapped, and
                            // state 4 runs the return motion below. Any other value releases the
                            // wait.
                            if ((current = GameCanvas.units[GameCanvas.turnUnit]).liftState == 2 && !GameCanvas.units[GameCanvas.turnUnit].trapped) {
                                current.liftState = 3;
                            } else if (current.liftState == 4) {
                                Sprite2 sprite = GameCanvas.animations[current.spriteIds[0]];
                                current.lifted = false;
                                // Moves the sprite back by 4 whole units per frame (1024 in 8-bit
                                // fixed point) until it reaches bounds[3]. It then clamps there
                                // and clears liftState.
                                sprite.posY -= 1024;
                                if (sprite.posY >> 8 <= current.bounds[3]) {
                                    sprite.posY = current.bounds[3] << 8;
                                    current.liftState = 0;
                                }
                            } else {
                                GameCanvas.waiting = false;
                                if (GameCanvas.rainInForce && GameCanvas.rainCaster != GameCanvas.turnUnit
                                        && !GameCanvas.units[GameCanvas.turnUnit].trapped) {
                                    GameCanvas.units[GameCanvas.turnUnit].slowed = true;
                                    GameCanvas.units[GameCanvas.turnUnit].effectType = 1;
                                    GameCanvas.units[GameCanvas.turnUnit].effect = 9;
                                }
                            }
                            // A trapped unit skips its move: it is released here, gets bonus 4,
                            // and goes to step 11, which comes back through effectNextStep 53.
                            if (GameCanvas.units[GameCanvas.turnUnit].trapped) {
                                setUnitAnim(GameCanvas.turnUnit, 20);
                                GameCanvas.units[GameCanvas.turnUnit].effectType = 3;
                                this.effectNextStep = 53;
                                stepSetUp = false;
                                if (GameCanvas.units[GameCanvas.turnUnit].slowed) {
                                    GameCanvas.units[GameCanvas.turnUnit].slowed = false;
                                }
                                GameCanvas.units[GameCanvas.turnUnit].trapped = false;
                                queuedSubState = 11;
                                GameCanvas.hasBattle = false;
                                GameCanvas.setUnitFace(GameCanvas.turnUnit, 4);
                                GameCanvas.itemSlotsDirty = true;
                                GameCanvas.boardPortraitShown = true;
                                GameCanvas.topBarShowsGold = true;
                                GameCanvas.effectShown = true;
                                if (GameCanvas.units[GameCanvas.turnUnit].keepEffect) {
                                    GameCanvas.units[GameCanvas.turnUnit].keepEffect = false;
                                }
                            } else if (GameCanvas.units[GameCanvas.turnUnit].liftState == 0) {
                                // Automatic units get their turn planned here. If the unit is
                                // manual, or planning left aiChoice at -1, the choice steps are
                                // skipped and the turn goes on at step 5.
                                if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                    decideAction(true, true, true);
                                }
                                if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1] && GameCanvas.aiChoice != -1) {
                                    GameCanvas.choosing = true;
                                    GameCanvas.choiceMade = false;
                                    GameCanvas.confirmPending = true;
                                    GameCanvas.boardPortraitShown = true;
                                    GameCanvas.itemSlotsDirty = false;
                                    queuedSubState = 3;
                                    stepSetUp = false;
                                    if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                        GameCanvas.cursorSlot = 0;
                                        GameCanvas.cooldownStart = (int) GameCanvas.clockMillis;
                                        GameCanvas.moveDelta = 0;
                                        GameCanvas.choiceMode = 1;
                                        queuedSubState = 155;
                                        snapCameraUnitLowerRight(GameCanvas.turnUnit);
                                        GameCanvas.confirmPending = false;
                                    } else {
                                        GameCanvas.cursorSlot = 0;
                                    }
                                } else {
                                    if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                        restartSlotCycle(true);
                                    } else {
                                        GameCanvas.letterboxShown = true;
                                    }
                                    GameCanvas.choosing = false;
                                    GameCanvas.itemSlotsDirty = true;
                                    GameCanvas.boardPortraitShown = true;
                                    GameCanvas.topBarShowsGold = true;
                                    GameCanvas.topBarRightDirty = true;
                                    subState = 5;
                                }
                            }
                            // panelHidden follows the unit's automatic flag; the code after the
                            // switch clears it again every frame for manual units.
                            GameCanvas.panelHidden = GameCanvas.computerControlled[GameCanvas.turnUnit - 1];
                            break;
                        }
                        case 2:
                            if (!GameCanvas.slideActive) {
                                boolean aiTurn;
                                // aiTurn takes the unit's automatic flag in the same expression.
                                if (aiTurn = GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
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
                                        GameCanvas.mapReturnStep = 3;
                                        restartSlotCycle(true);
                                        GameCanvas.mapFromRouteStep = false;
                                        GameCanvas.setScreenState(40);
                                    }
                                }
                            }
                            // Once a choice is made, the unit's remaining options decide the next
                            // step: 4 if any of the four flags is set, 5 if none is.
                            if (GameCanvas.choiceMade) {
                                GameCanvas.moveDelta = 0;
                                GameCanvas.boxItemUsed = false;
                                stepSetUp = false;
                                GameCanvas.clearAllSlots();
                                GameCanvas.choosing = false;
                                GameCanvas.itemSlotsDirty = true;
                                GameCanvas.topBarShowsGold = true;
                                GameCanvas.topBarRightDirty = true;
                                if (!GameCanvas.canMove2 && !GameCanvas.canWait && !GameCanvas.targetsOther && !GameCanvas.canSpecial) {
                                    queuedSubState = 5;
                                } else {
                                    queuedSubState = 4;
                                }
                            }
                            break;
                        case 3:
                            // The first frame prepares the choice and raises confirmPending. Later
                            // frames wait until the confirm check after the switch clears it, then
                            // show the choices and move to step 2.
                            if (!stepSetUp) {
                                GameCanvas.setUnitAnim(GameCanvas.turnUnit, 20);
                                GameCanvas.drawTopBarRight(true, false);
                                GameCanvas.itemSlotsDirty = false;
                                stepSetUp = true;
                                GameCanvas.oneShotDone = true;
                                GameCanvas.badgeVisible = false;
                                GameCanvas.choiceMade = false;
                                GameCanvas.confirmPending = true;
                                GameCanvas.errorCode = -1;
                            } else {
                                GameCanvas.choosing = true;
                                if (!GameCanvas.confirmPending) {
                                    if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                        setSlot(0, 0, 99, 16, 1);
                                        setSlot(1, 9, 99, 19, 1);
                                    }
                                    showChoices();
                                    queuedSubState = 2;
                                }
                            }
                            break;
                        case 4: {
                            GameCanvas.topBarLeftDirty = true;
                            GameCanvas.topBarRightDirty = true;
                            // Options are used one per visit. canMove2 or canWait go to step 11;
                            // otherwise targetsOther is tried before canSpecial, each cleared as it
                            // is used so a later visit takes the next. With none of the four set,
                            // no step is queued and this case repeats.
                            if (!GameCanvas.canMove2 && !GameCanvas.canWait) {
                                if (GameCanvas.targetsOther) {
                                    GameCanvas.targetsOther = false;
                                    GameCanvas.setScreenState(46);
                                    GameCanvas.queuedEffectScreen = 46;
                                    queuedSubState = -1;
                                    subState = 16;
                                } else if (GameCanvas.canSpecial) {
                                    GameCanvas.canSpecial = false;
                                    GameCanvas.setScreenState(46);
                                    GameCanvas.queuedEffectScreen = 46;
                                    queuedSubState = -1;
                                    subState = 27;
                                }
                            } else {
                                GameCanvas.canMove2 = false;
                                GameCanvas.canWait = false;
                                queuedSubState = 11;
                            }
                            break;
                        }
                        case 5: {
                            stepSetUp = false;
                            queuedSubState = 11;
                            if (!GameCanvas.units[GameCanvas.turnUnit].pendingGain && !GameCanvas.units[GameCanvas.turnUnit].pendingLoss) {
                                // Used once: itemThrowValue is zeroed after throwDie.
                                if (GameCanvas.itemThrowValue > 0) {
                                    GameCanvas.throwDie(GameCanvas.itemThrowValue);
                                    GameCanvas.itemThrowValue = 0;
                                    GameCanvas.dieLandTime = (int) GameCanvas.clockMillis;
                                    // Backdated by 2000 ms, so any check on dieLandTime with a
                                    // limit of 2000 ms or less passes at once.
                                    GameCanvas.dieLandTime -= 2000;
                                } else {
                                    queuedSubState = 7;
                                }
                            } else {
                                // Gain and loss move from the unit into the globals and are
                                // cleared on the unit, so they play once; step 11 then returns to
                                // step 7 through effectNextStep.
                                GameCanvas.gainPending = GameCanvas.units[GameCanvas.turnUnit].pendingGain;
                                GameCanvas.isDialogOpen = GameCanvas.units[GameCanvas.turnUnit].pendingLoss;
                                GameCanvas.units[GameCanvas.turnUnit].pendingGain = false;
                                GameCanvas.units[GameCanvas.turnUnit].pendingLoss = false;
                                this.effectNextStep = 7;
                            }
                            break;
                        }
                        case 6: {
                            if (!GameCanvas.slideActive) {
                                // Key 13 opens screen 40 with mapReturnStep 7 unless the die is
                                // in flight (dieFlying).
                                if (GameCanvas.keyStates[13] >= 0
                                        || GameCanvas.dieFlying) {
                                    // Reached with key 6 up, or when the unit is defending, its
                                    // die is in flight or it is automatic. Otherwise holding key 6
                                    // sends a manual, unsuspended unit with nonzero itemCount back to
                                    // step 3.
                                    if (GameCanvas.keyStates[6] >= 0
                                            || GameCanvas.isDefending
                                            || GameCanvas.dieFlying
                                            || GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                        if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                            // dieThrown makes the automatic finish run once per
                                            // turn; step 14 clears it for the next unit.
                                            if (!GameCanvas.dieThrown) {
                                                GameCanvas.blockInput = false;
                                                GameCanvas.dieThrown = true;
                                                GameCanvas.badgeVisible = false;
                                                GameCanvas.softKeyVisible = false;
                                                GameCanvas.topBarRightDirty = true;
                                                if (!GameCanvas.cheatUnlocked) {
                                                    // When not active, the scale is reset to 0 instead
                                                    // of taking forcedFace.
                                                    throwDie(0);
                                                } else {
                                                    throwDie(GameCanvas.forcedFace);
                                                }
                                                GameCanvas.onDieThrown(GameCanvas.turnUnit);
                                                GameCanvas.isDefending = false;
                                                GameCanvas.stateEntered = false;
                                                GameCanvas.chosen = false;
                                            }
                                        } else if (keyStates[5] >= 0
                                                || GameCanvas.dieFlying) {
                                            if (GameCanvas.throwKeyPressed) {
                                                GameCanvas.blockInput = false;
                                                GameCanvas.dieThrown = true;
                                                GameCanvas.badgeVisible = false;
                                                GameCanvas.softKeyVisible = false;
                                                GameCanvas.topBarRightDirty = true;
                                                if (!GameCanvas.cheatUnlocked) {
                                                    throwDie(0);
                                                } else {
                                                    GameCanvas.throwDie(GameCanvas.forcedFace);
                                                }
                                                GameCanvas.applySavedCamera();
                                                GameCanvas.onDieThrown(GameCanvas.turnUnit);
                                                GameCanvas.isDefending = false;
                                                GameCanvas.stateEntered = false;
                                                GameCanvas.chosen = false;
                                                GameCanvas.throwKeyPressed = false;
                                            }
                                        } else {
                                            GameCanvas.throwKeyPressed = true;
                                            if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                                GameCanvas.playSfx(3, 0, 1);
                                            }
                                        }
                                    } else if (itemCount != 0
                                            && !GameCanvas.computerControlled[GameCanvas.turnUnit - 1]
                                            && !GameCanvas.isSuspended) {
                                        GameCanvas.boardPortraitShown = true;
                                        GameCanvas.itemSlotsDirty = false;
                                        queuedSubState = 3;
                                        stepSetUp = false;
                                        GameCanvas.cursorSlot = 0;
                                        restartSlotCycle(true);
                                        GameCanvas.stateEntered = false;
                                    }
                                } else {
                                    GameCanvas.restartSlotCycle(true);
                                    GameCanvas.mapReturnStep = 7;
                                    GameCanvas.mapFromRouteStep = false;
                                    GameCanvas.setScreenState(40);
                                }
                            }
                            // While dieFlying is set, the die advances along its path. After 2000 ms
                            // from dieThrowStart the turn moves to step 8 with dieStepsApplied cleared.
                            if (GameCanvas.dieFlying && !GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                stepPath(GameCanvas.elapsedSince(GameCanvas.dieThrowStart));
                                if (GameCanvas.elapsedSince(GameCanvas.dieThrowStart) >= 2000) {
                                    if (GameCanvas.soundOn) {
                                        GloftDEHO.stopSound(0);
                                    }
                                    GameCanvas.dieLandTime = (int) GameCanvas.clockMillis;
                                    GameCanvas.dieStepsApplied = false;
                                    queuedSubState = 8;
                                }
                                GameCanvas.clearAllSlots();
                            } else if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1] && subState != 155) {
                                Sprite2 sprite;
                                if (GameCanvas.flagsA[GameCanvas.turnUnit - 1]) {
                                    queuedSubState = 60;
                                } else if ((sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.turnUnit].spriteIds[0]]).animation != 9
                                        && sprite.animation != 11) {
                                    queuedSubState = 10;
                                } else {
                                    if (sprite.animation == 9) {
                                        sprite.setAnimation(10);
                                    } else {
                                        sprite.setAnimation(12);
                                    }
                                    queuedSubState = 62;
                                }
                                GameCanvas.clearAllSlots();
                            }
                            break;
                        }
                        case 7: {
                            // The manual setup runs once per visit of this step; automatic units
                            // skip it.
                            if (!stepSetUp && !GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                placeCamera(4, false);
                                GameCanvas.applySavedCamera();
                                restartSlotCycle(true);
                                GameCanvas.showOutcomeLabel = false;
                                stepSetUp = true;
                            }
                            // While rainInForce holds, every unit other than rainCaster is slowed
                            // with effect 9, and step 10 then halves its move.
                            if (GameCanvas.rainInForce && GameCanvas.rainCaster != GameCanvas.turnUnit) {
                                GameCanvas.hasBattle = false;
                                GameCanvas.units[GameCanvas.turnUnit].slowed = true;
                                GameCanvas.units[GameCanvas.turnUnit].effectType = 1;
                                GameCanvas.units[GameCanvas.turnUnit].effect = 9;
                            }
                            GameCanvas.blockInput = true;
                            GameCanvas.showThrownDie = false;
                            GameCanvas.stateEntered = true;
                            GameCanvas.drawTopBarRight(true, GameCanvas.topBarShowsGold);
                            GameCanvas.activated = false;
                            GameCanvas.allClear = false;
                            GameCanvas.dragFlag = false;
                            if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                GameCanvas.softKeyVisible = true;
                                GameCanvas.badgeVisible = true;
                            }
                            setSlot(0, 0, 99, 13, 1);
                            GameCanvas.throwKeyPressed = false;
                            queuedSubState = 6;
                            break;
                        }
                        case 8:
                            // After 1000 ms from dieLandTime the turn leaves with the same
                            // routing as the automatic branch of step 6. Between 500 and 1000 ms
                            // the step count is set once, guarded by dieStepsApplied.
                            if (GameCanvas.elapsedSince(GameCanvas.dieLandTime) >= 1000) {
                                if (GameCanvas.flagsA[GameCanvas.turnUnit - 1]) {
                                    queuedSubState = 60;
                                } else {
                                    Sprite2 sprite;
                                    if ((sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.turnUnit].spriteIds[0]]).animation != 9
                                            && sprite.animation != 11) {
                                        queuedSubState = 10;
                                    } else {
                                        if (sprite.animation == 9) {
                                            sprite.setAnimation(10);
                                        } else {
                                            sprite.setAnimation(12);
                                        }
                                        queuedSubState = 62;
                                    }
                                }
                            } else if (GameCanvas.elapsedSince(GameCanvas.dieLandTime) >= 500) {
                                if (!GameCanvas.dieStepsApplied) {
                                    GameCanvas.dieStepsApplied = true;
                                    GameCanvas.scrollDirty = true;
                                    GameCanvas.units[GameCanvas.turnUnit].stepCount = GameCanvas.moveCellsLeft / 2;
                                    GameCanvas.units[GameCanvas.turnUnit].stepTotal = GameCanvas.units[GameCanvas.turnUnit].stepCount;
                                    GameCanvas.blinking = true;
                                }
                            }
                            break;
                        case 9: {
                            if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                // autoWaitFrames counts frames down for automatic units, starting from
                                // 8 or 0 as step 10 sets it. panelHidden is cleared when it reaches 0
                                // or a choice is open.
                                --GameCanvas.autoWaitFrames;
                                if (GameCanvas.autoWaitFrames <= 0 || GameCanvas.choosing) {
                                    GameCanvas.autoWaitFrames = 0;
                                    GameCanvas.panelHidden = false;
                                }
                            }
                            // With forkPending set, a manual unit keeps choosing until key 5 is
                            // pressed, while an automatic unit starts moving at once.
                            if (GameCanvas.keyStates[5] >= 0 && !GameCanvas.computerControlled[GameCanvas.turnUnit - 1]
                                    || !GameCanvas.forkPending) {
                                if (GameCanvas.forkPending) {
                                    // A selection of zero steps still shows one step.
                                    if (GameCanvas.moveCellsLeft == 0) {
                                        Unit current = GameCanvas.units[GameCanvas.turnUnit];
                                        GameCanvas.units[GameCanvas.turnUnit].stepTotal = 1;
                                        current.stepCount = 1;
                                    }
                                    if (GameCanvas.keyStates[3] < 0
                                            || GameCanvas.keyStates[4] < 0) {
                                        // Keys 3 and 4 both cycle forward through the unit's
                                        // routes and wrap: with 3 routes, index 2 goes to 0. The
                                        // route row must not be empty, or % throws
                                        // ArithmeticException.
                                        GameCanvas.forkBranch = (GameCanvas.forkBranch + 1) % Level.routeTable[GameCanvas.units[GameCanvas.turnUnit].pathNode].length;
                                        Level.faceChosenBranch(GameCanvas.turnUnit);
                                    }
                                    if (GameCanvas.keyStates[13] < 0) {
                                        GameCanvas.mapReturnStep = 9;
                                        GameCanvas.restartSlotCycle(true);
                                        GameCanvas.mapFromRouteStep = true;
                                        GameCanvas.setScreenState(40);
                                    }
                                } else if (GameCanvas.moveCellsLeft == 0) {
                                    int tile;
                                    if ((tile = Level.tileType(GameCanvas.units[GameCanvas.turnUnit].position[0] >> 6,
                                            GameCanvas.units[GameCanvas.turnUnit].position[1] >> 6)) == 5) {
                                        GameCanvas.bonusSteps = 0;
                                    }
                                    if (GameCanvas.cellShared) {
                                        GameCanvas.moveCellsLeft += 2;
                                        Unit current = GameCanvas.units[GameCanvas.turnUnit];
                                        GameCanvas.units[GameCanvas.turnUnit].stepTotal = 1;
                                        current.stepCount = 1;
                                    } else if (GameCanvas.bonusSteps == 0) {
                                        if (!GameCanvas.units[GameCanvas.turnUnit].keepEffect) {
                                            GameCanvas.units[GameCanvas.turnUnit].effect = 0;
                                            GameCanvas.units[GameCanvas.turnUnit].effectType = -1;
                                            GameCanvas.effectShown = false;
                                        }
                                        GameCanvas.topBarLeftDirty = true;
                                        GameCanvas.turnEndWaitStart = (int) GameCanvas.clockMillis;
                                        queuedSubState = 53;
                                    } else {
                                        GameCanvas.isRetreating = false;
                                        GameCanvas.units[GameCanvas.turnUnit].setSteps(GameCanvas.moveCellsLeft, true);
                                        // setSteps gets the old count first, then moveCellsLeft
                                        // becomes the bonus: 3 bonus steps give 6.
                                        GameCanvas.moveCellsLeft = GameCanvas.bonusSteps * 2;
                                        GameCanvas.bonusSteps = 0;
                                        GameCanvas.cellArrived = false;
                                        stepSetUp = false;
                                        queuedSubState = 11;
                                        GameCanvas.units[GameCanvas.turnUnit].effectType = 0;
                                        GameCanvas.units[GameCanvas.turnUnit].effect = 1;
                                    }
                                }
                            } else {
                                if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                    Unit current;
                                    // Automatic units get their route planned here, and a move of
                                    // 0 is raised to 2, one step.
                                    probeWalk(current = GameCanvas.units[GameCanvas.turnUnit], current.pathNode,
                                            current.atNode, current.nextPathNode, current.position[0] >> 6, current.position[1] >> 6,
                                            current.stepsLeft, current.direction, 64, 1, null);
                                    GameCanvas.forkBranch = GameCanvas.bestBranch;
                                    if (GameCanvas.moveCellsLeft == 0) {
                                        GameCanvas.moveCellsLeft = 2;
                                    }
                                }
                                GameCanvas.moveCountSet = false;
                                GameCanvas.clearAllSlots();
                                GameCanvas.units[GameCanvas.turnUnit].moving = true;
                                GameCanvas.units[GameCanvas.turnUnit].startMove();
                                GameCanvas.gameOver = false;
                                GameCanvas.isRetreating = false;
                                GameCanvas.units[GameCanvas.turnUnit].setSteps(GameCanvas.moveCellsLeft, true);
                            }
                            if (GameCanvas.gameOver) {
                                setSlot(0, 3, 6, 14, 1);
                                setSlot(1, 0, 99, 15, 1);
                            } else {
                                GameCanvas.clearAllSlots();
                            }
                            // cellArrived marks arrival on a tile; the arrival is handled once and
                            // the flag cleared. Arrivals during an extra move are skipped.
                            if (GameCanvas.cellArrived && !GameCanvas.cellShared) {
                                if (GameCanvas.flagsA[GameCanvas.opponentUnit - 1]) {
                                    int[] coords;
                                    // Moves the previous unit to the centre of the first tile of
                                    // kind 30. A tile position of 192 gives tile 3 and then 3 * 64
                                    // + 32 = 224.
                                    Level.objectPos(Level.findObject(30, -1), coords = new int[2]);
                                    coords[0] >>= 6;
                                    coords[1] >>= 6;
                                    Level.startCellX = coords[0];
                                    Level.startCellY = coords[1];
                                    GameCanvas.units[GameCanvas.opponentUnit].moveTo((Level.startCellX << 6) + 32, (Level.startCellY << 6) + 32);
                                }
                                int tile = Level.tileType(GameCanvas.units[GameCanvas.turnUnit].position[0] >> 6,
                                        GameCanvas.units[GameCanvas.turnUnit].position[1] >> 6);
                                GameCanvas.cellArrived = false;
                                // Tile effects apply only when no steps are left, and not when the
                                // stop was forced through skipLandingEffect.
                                if (!GameCanvas.skipLandingEffect && GameCanvas.moveCellsLeft == 0) {
                                    // Tile type -1: a manual unit rolls for step 58, and an
                                    // automatic unit goes there only when criticalHit is set.
                                    if (tile == -1) {
                                        if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                            if (GloftDEHO.random(0, 10) < 2) {
                                                stepSetUp = false;
                                                subState = 58;
                                                queuedSubState = 58;
                                            } else {
                                                GameCanvas.playSfx(2, 0, 1);
                                                if (GameCanvas.gainPending || GameCanvas.isDialogOpen) {
                                                    GameCanvas.playUnitGesture(GameCanvas.turnUnit,
                                                            GameCanvas.gainPending ? 20 : 2, GameCanvas.gainPending ? 1 : 2);
                                                    subState = 13;
                                                    queuedSubState = 13;
                                                }
                                            }
                                        } else if (GameCanvas.criticalHit) {
                                            stepSetUp = false;
                                            subState = 58;
                                            queuedSubState = 58;
                                        }
                                    } else if (tile != 0 && tile != 1) {
                                        if (tile == 2) {
                                            GameCanvas.playSfx(5, 0, 1);
                                            stepSetUp = false;
                                            subState = 63;
                                            queuedSubState = 63;
                                        } else if (tile == 8) {
                                            stepSetUp = false;
                                            GameCanvas.setScreenState(45);
                                            queuedSubState = -1;
                                            setTopBarMessage(305, 19);
                                            GameCanvas.barMessageIcon = -1;
                                            subState = 156;
                                        } else if (tile == 9) {
                                            GameCanvas.liftDone = false;
                                            stepSetUp = false;
                                            subState = 59;
                                            queuedSubState = 59;
                                        } else if (tile == 10) {
                                            stepSetUp = false;
                                            subState = 75;
                                            queuedSubState = 75;
                                            GameCanvas.setScreenState(44);
                                        }
                                    } else {
                                        GameCanvas.playSfx(6, 0, 1);
                                        GameCanvas.goldReward = 5;
                                        GameCanvas.moveType = tile;
                                        stepSetUp = false;
                                        subState = 55;
                                        queuedSubState = 55;
                                    }
                                }
                                // Tile type 5, or a stop forced through skipLandingEffect with no steps
                                // left, ends the move here. An odd moveCellsLeft makes landUnit place
                                // the unit on the tile under it.
                                if (tile == 5 || GameCanvas.skipLandingEffect && GameCanvas.moveCellsLeft == 0) {
                                    if (GameCanvas.moveCellsLeft % 2 == 1) {
                                        Level.landUnit(GameCanvas.turnUnit,
                                                GameCanvas.units[GameCanvas.turnUnit].position[0] >> 6,
                                                GameCanvas.units[GameCanvas.turnUnit].position[1] >> 6, true, false, true);
                                    }
                                    GameCanvas.skipLandingEffect = false;
                                    Sprite2 sprite;
                                    (sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.turnUnit].spriteIds[0]]).setAnimation(0);
                                    GameCanvas.moveHalted = true;
                                    if (!GameCanvas.units[GameCanvas.turnUnit].keepEffect) {
                                        GameCanvas.units[GameCanvas.turnUnit].effect = 0;
                                        GameCanvas.units[GameCanvas.turnUnit].effectType = -1;
                                        GameCanvas.effectShown = false;
                                    }
                                    if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                        stagePhase = 1;
                                        phaseStartTime = (int) GameCanvas.clockMillis;
                                    }
                                    GameCanvas.stepSetUp = false;
                                    // manualStage selects which branch of the cutscene code runs from
                                    // the next frame: the stage display for manual units, the hint
                                    // box for automatic ones.
                                    GameCanvas.manualStage = !GameCanvas.computerControlled[GameCanvas.turnUnit - 1];
                                    GameCanvas.goalStopActive = true;
                                    GameCanvas.isPending = true;
                                    GameCanvas.boardPortraitShown = false;
                                }
                                // Example: pathLength 10, maxSteps 4 and moveCellsLeft 2 give 10 - (8
                                // - 2) = 4, which raises the pending panel.
                                if (GameCanvas.isRetreating
                                        && GameCanvas.pathLength - (GameCanvas.maxSteps * 2 - GameCanvas.moveCellsLeft)
                                        <= 4 && !GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                    GameCanvas.isPending = true;
                                    GameCanvas.boardPortraitShown = false;
                                }
                            }
                            break;
                        }
                        case 10: {
                            GameCanvas.flagsA[GameCanvas.turnUnit - 1] = false;
                            GameCanvas.turnStartTime = (int) GameCanvas.clockMillis;
                            GameCanvas.stateEntered = false;
                            GameCanvas.isDefending = false;
                            if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                GameCanvas.panelHidden = true;
                                if (GameCanvas.choosing) {
                                    GameCanvas.autoWaitFrames = 0;
                                } else {
                                    GameCanvas.autoWaitFrames = 8;
                                }
                            }
                            if (!GameCanvas.units[GameCanvas.turnUnit].slowed
                                    && !GameCanvas.units[GameCanvas.turnUnit].boosted) {
                                queuedSubState = 9;
                                if (!GameCanvas.moveCountSet) {
                                    // stepCount is half of moveCellsLeft, so moveCellsLeft 8 gives 4
                                    // steps. This is skipped when moveCountSet says the count was
                                    // already fixed.
                                    GameCanvas.units[GameCanvas.turnUnit].stepCount = GameCanvas.moveCellsLeft / 2;
                                    GameCanvas.units[GameCanvas.turnUnit].stepTotal = GameCanvas.units[GameCanvas.turnUnit].stepCount;
                                    if (GameCanvas.units[GameCanvas.turnUnit].stepCount == 1) {
                                        GameCanvas.setUnitFace(GameCanvas.turnUnit, 4);
                                    }
                                    if (GameCanvas.units[GameCanvas.turnUnit].stepCount == 6) {
                                        GameCanvas.setUnitFace(GameCanvas.turnUnit, 3);
                                    }
                                }
                                GameCanvas.moveCountSet = false;
                                GameCanvas.units[GameCanvas.turnUnit].moving = true;
                                GameCanvas.units[GameCanvas.turnUnit].startMove();
                                GameCanvas.isRetreating = false;
                                GameCanvas.isPending = false;
                                GameCanvas.isAiming = false;
                                GameCanvas.units[GameCanvas.turnUnit].setSteps(GameCanvas.moveCellsLeft, true);
                            } else {
                                // effectNextStep tells step 11 where to return. After the slow or
                                // boost is applied and its flag cleared, the second pass here
                                // takes the other branch into step 9.
                                this.effectNextStep = 10;
                                stepSetUp = false;
                                queuedSubState = 11;
                                if (GameCanvas.units[GameCanvas.turnUnit].slowed) {
                                    // Halves the move and keeps it even: 10 becomes 5 then 4, and
                                    // 6 becomes 3 then 2, while 2 or less is left alone.
                                    if (GameCanvas.moveCellsLeft > 2) {
                                        GameCanvas.moveCellsLeft /= 2;
                                        if (GameCanvas.moveCellsLeft % 2 == 1) {
                                            --GameCanvas.moveCellsLeft;
                                        }
                                    }
                                    GameCanvas.units[GameCanvas.turnUnit].slowed = false;
                                } else if (GameCanvas.units[GameCanvas.turnUnit].boosted) {
                                    // A boost doubles the move: 6 becomes 12.
                                    GameCanvas.moveCellsLeft *= 2;
                                    GameCanvas.units[GameCanvas.turnUnit].boosted = false;
                                }
                                // maxSteps keeps the step count the move started with; the retreat
                                // check in step 9 compares against maxSteps * 2.
                                GameCanvas.maxSteps = GameCanvas.moveCellsLeft / 2;
                            }
                            break;
                        }
                        case 11: {
                            if (!stepSetUp) {
                                GameCanvas.topBarLeftDirty = true;
                                GameCanvas.topBarRightDirty = true;
                                if (!GameCanvas.isLoading) {
                                    GameCanvas.units[GameCanvas.turnUnit].beginEvent();
                                    GameCanvas.isLoading = true;
                                    GameCanvas.eventShown = false;
                                    GameCanvas.scrollDirty = false;
                                }
                                // The event display lasts 1800 ms from eventTime before the battle
                                // phase starts.
                                if (GameCanvas.elapsedSince(GameCanvas.units[GameCanvas.turnUnit].eventTime) > 1800) {
                                    // hasBattle is still true on a repeated pass, so a second
                                    // event in one turn adds bonus 3.
                                    if (GameCanvas.hasBattle) {
                                        GameCanvas.setUnitFace(GameCanvas.turnUnit, 3);
                                    }
                                    GameCanvas.hasBattle = true;
                                    stepSetUp = true;
                                    GameCanvas.battleStart = (int) GameCanvas.clockMillis;
                                    GameCanvas.effectShown = true;
                                    GameCanvas.isLoading = false;
                                    GameCanvas.units[GameCanvas.turnUnit].eventActive = false;
                                }
                            } else {
                                GameCanvas.centerOnUnitNoLift(GameCanvas.turnUnit);
                                if (GameCanvas.isBonus) {
                                    GameCanvas.units[GameCanvas.turnUnit].effect = 0;
                                    GameCanvas.isBonus = false;
                                }
                                // A message queued by step 4 takes priority and leaves through
                                // step 16 instead of effectNextStep.
                                if (GameCanvas.queuedEffectScreen != -1) {
                                    stepSetUp = false;
                                    GameCanvas.setScreenState(GameCanvas.queuedEffectScreen);
                                    queuedSubState = -1;
                                    subState = 16;
                                    GameCanvas.startSlide(true, GameCanvas.queuedEffectScreen);
                                    GameCanvas.scrollDirty = true;
                                } else if (GameCanvas.elapsedSince(GameCanvas.battleStart) > 800 && !GameCanvas.actionAnimPlaying) {
                                    GameCanvas.units[GameCanvas.turnUnit].keepEffect = false;
                                    queuedSubState = this.effectNextStep;
                                    GameCanvas.scrollDirty = true;
                                }
                            }
                            break;
                        }
                        case 13:
                            if (!GameCanvas.actionAnimPlaying) {
                                GameCanvas.turnEndWaitStart = (int) GameCanvas.clockMillis;
                                stepSetUp = false;
                                queuedSubState = 53;
                            }
                            break;
                        case 14: {
                            if (GameCanvas.cheatUnlocked) {
                                GameCanvas.forcedFace = 0;
                            }
                            // Counts turn changes up to 2 and stays there.
                            if (GameCanvas.turnChangeCount < 2) {
                                GameCanvas.turnChangeCount++;
                            }
                            // For an automatic unit this waits until the clock has moved past
                            // turnStartTime.
                            if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]
                                    || (GameCanvas.computerControlled[GameCanvas.turnUnit - 1] && GameCanvas.elapsedSince(GameCanvas.turnStartTime) > 0)) {
                                // transitioning splits the change in two: the first frame picks
                                // the next unit, and later frames wait for turnAnnounced.
                                if (!GameCanvas.transitioning) {
                                    if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                        GameCanvas.resultStart = (int) GameCanvas.clockMillis;
                                        // Backdated by 500 ms, so the result display starts as if
                                        // half a second had already passed.
                                        GameCanvas.resultStart -= 500;
                                        GameCanvas.prevTurnColorScheme = GameCanvas.turnColorScheme;
                                    }
                                    if (!GameCanvas.units[GameCanvas.turnUnit].keepEffect) {
                                        GameCanvas.units[GameCanvas.turnUnit].effect = 0;
                                        GameCanvas.units[GameCanvas.turnUnit].effectType = -1;
                                        GameCanvas.effectShown = false;
                                    }
                                    // savedEffect 0 and savedEffectType -1 mean nothing is saved.
                                    // Saved values are applied once and the pair is reset.
                                    if (GameCanvas.hasWon) {
                                        if (GameCanvas.units[GameCanvas.turnUnit].savedEffect != 0) {
                                            GameCanvas.units[GameCanvas.turnUnit].effect = GameCanvas.units[GameCanvas.turnUnit].savedEffect;
                                        }
                                        if (GameCanvas.units[GameCanvas.turnUnit].savedEffectType != -1) {
                                            GameCanvas.units[GameCanvas.turnUnit].effectType = GameCanvas.units[GameCanvas.turnUnit].savedEffectType;
                                        }
                                        GameCanvas.units[GameCanvas.turnUnit].savedEffect = 0;
                                        GameCanvas.units[GameCanvas.turnUnit].savedEffectType = -1;
                                        GameCanvas.hasWon = false;
                                    }
                                    GameCanvas.dieThrown = false;
                                    GameCanvas.opponentUnit = GameCanvas.turnUnit;
                                    // Next unit in turn order, wrapping from unitCount back to 1:
                                    // with unitCount 4, 2 becomes 3 and 4 becomes 1. Index 0 is
                                    // never chosen.
                                    GameCanvas.turnUnit = GameCanvas.turnUnit % GameCanvas.unitCount + 1;
                                    // skip units not listed in turnUnitList
                                    while (isNotInList(GameCanvas.turnUnitList, GameCanvas.turnUnit - 1)) {
                                        GameCanvas.turnUnit = GameCanvas.turnUnit % GameCanvas.unitCount + 1;
                                    }
                                    GameCanvas.clearAllSlots();
                                    GameCanvas.announceTurn(true, GameCanvas.turnUnit);
                                    GameCanvas.menuVisible = true;
                                    GameCanvas.firstFrameDone = false;
                                    stepSetUp = false;
                                    GameCanvas.transitioning = true;
                                    GameCanvas.topBarLeftDirty = true;
                                } else {
                                    if (!stepSetUp) {
                                        // Alternates between 0 and 1 on each turn change,
                                        // reloading hudSheets and picking borderColor to match.
                                        GameCanvas.turnColorScheme = (GameCanvas.turnColorScheme + 1) % 2;
                                        GameCanvas.setSheetPalette(5, GameCanvas.turnColorScheme, GameCanvas.hudSheets);
                                        GameCanvas.borderColor = GameCanvas.turnColorScheme == 0 ? 1089535 : 16751816;
                                        GameCanvas.letterboxShown = GameCanvas.computerControlled[GameCanvas.turnUnit - 1];
                                        GameCanvas.topBarLeftDirty = true;
                                        GameCanvas.topBarRightDirty = true;
                                        stepSetUp = true;
                                    }
                                    // Until turnAnnounced is set this branch repeats, with
                                    // stepSetUp keeping the toggle to once.
                                    if (GameCanvas.turnAnnounced) {
                                        GameCanvas.restartSlotCycle(true);
                                        GameCanvas.itemSlotsDirty = false;
                                        GameCanvas.boardPortraitShown = false;
                                        GameCanvas.topBarShowsGold = false;
                                        GameCanvas.failedGoalRetreat = false;
                                        GameCanvas.isPending = false;
                                        stepSetUp = false;
                                        // The new unit starts at step 1 with path selection and
                                        // HUD flags cleared.
                                        queuedSubState = 1;
                                        GameCanvas.forkPending = false;
                                        GameCanvas.dialogOpen = false;
                                        GameCanvas.resultStart = 0;
                                        GameCanvas.frames[8].frame = 0;
                                        GameCanvas.frames[GameCanvas.units[GameCanvas.turnUnit].portraitSlot].frame = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 49: {
                            if (!stepSetUp) {
                                GameCanvas.animating2 = false;
                                GameCanvas.topBarLeftDirty = true;
                                GameCanvas.topBarRightDirty = true;
                                GameCanvas.coinEffectStarted = false;
                                GameCanvas.challengePassed = GameCanvas.minigameSuccess;
                                GameCanvas.units[GameCanvas.turnUnit].updateScreenPos();
                                GameCanvas.showOutcomeLabel = GameCanvas.computerControlled[GameCanvas.turnUnit - 1];
                                if (GameCanvas.challengePassed) {
                                    GameCanvas.setUnitFace(GameCanvas.turnUnit, 3);
                                    GameCanvas.playUnitGesture(GameCanvas.turnUnit, 2, 2);
                                } else {
                                    GameCanvas.setUnitFace(GameCanvas.turnUnit, 4);
                                    GameCanvas.playUnitGesture(GameCanvas.turnUnit, 20, 1);
                                }
                                stepSetUp = true;
                            } else if (!GameCanvas.actionAnimPlaying) {
                                GameCanvas.showOutcomeLabel = false;
                                // startRewardEffect and clearUnitFace run once, guarded by
                                // coinEffectStarted, before the step hands over on a later frame.
                                if (!GameCanvas.coinEffectStarted && GameCanvas.challengePassed) {
                                    GameCanvas.coinEffectStarted = true;
                                    GameCanvas.startRewardEffect(GameCanvas.turnUnit, 0, true);
                                    GameCanvas.clearUnitFace(GameCanvas.turnUnit);
                                } else if (!GameCanvas.coinEffectActive) {
                                    GameCanvas.animating2 = false;
                                    stepSetUp = false;
                                    GameCanvas.barTextId = -1;
                                    GameCanvas.barMessageIcon = -1;
                                    if (GameCanvas.challengePassed) {
                                        subState = 64;
                                    } else {
                                        subState = 65;
                                    }
                                    // pauseStart holds the time a pause interval began (steps 58
                                    // and 63 set it), and 0 means none is open. The elapsed time
                                    // goes into pauseClock: started at 5000 with the clock now at
                                    // 8200, it adds 3200.
                                    if (GameCanvas.pauseStart > 0) {
                                        GameCanvas.pauseClock += GameCanvas.elapsedSince(GameCanvas.pauseStart);
                                        GameCanvas.pauseStart = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 50:
                            GameCanvas.itemSlotsDirty = true;
                            GameCanvas.topBarShowsGold = true;
                            if (!stepSetUp) {
                                stepSetUp = true;
                                GameCanvas.challengePassed = GameCanvas.bonusActive;
                                GameCanvas.showOutcomeLabel = GameCanvas.computerControlled[GameCanvas.turnUnit - 1];
                                GameCanvas.units[GameCanvas.turnUnit].updateScreenPos();
                                if (GameCanvas.challengePassed) {
                                    GameCanvas.setUnitFace(GameCanvas.turnUnit, 3);
                                    GameCanvas.playUnitGesture(GameCanvas.turnUnit, 2, 2);
                                } else {
                                    GameCanvas.setUnitFace(GameCanvas.turnUnit, 4);
                                    GameCanvas.playUnitGesture(GameCanvas.turnUnit, 20, 1);
                                }
                            } else if (!GameCanvas.actionAnimPlaying) {
                                GameCanvas.topBarRightDirty = true;
                                GameCanvas.barTextId = -1;
                                stepSetUp = false;
                                GameCanvas.slideTextId = 0;
                                GameCanvas.showOutcomeLabel = false;
                                if (GameCanvas.challengePassed) {
                                    subState = 64;
                                } else {
                                    subState = 65;
                                }
                                if (GameCanvas.pauseStart > 0) {
                                    GameCanvas.pauseClock += GameCanvas.elapsedSince(GameCanvas.pauseStart);
                                    GameCanvas.pauseStart = 0;
                                }
                            }
                            break;
                        case 53:
                            if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                if (!GameCanvas.animating2) {
                                    GameCanvas.topBarLeftDirty = true;
                                    GameCanvas.topBarRightDirty = true;
                                    GameCanvas.waiting = true;
                                    // The turn ends only 1250 ms after turnEndWaitStart and once no item
                                    // effect or coin effect is running.
                                    if (GameCanvas.elapsedSince(GameCanvas.turnEndWaitStart) > 1250
                                            && !GameCanvas.coinEffectActive && !GameCanvas.itemEffectActive) {
                                        GameCanvas.resultStart = (int) GameCanvas.clockMillis;
                                        GameCanvas.animating2 = true;
                                        GameCanvas.turnAnnounced = false;
                                        GameCanvas.slideTextId = 0;
                                        GameCanvas.endTurn();
                                    }
                                }
                            } else {
                                GameCanvas.waiting = true;
                                if (GameCanvas.elapsedSince(GameCanvas.turnEndWaitStart) > 1250
                                        && !GameCanvas.itemEffectActive && !GameCanvas.coinEffectActive) {
                                    GameCanvas.waiting = false;
                                    GameCanvas.endTurn();
                                }
                            }
                            // For automatic units waiting drops when the turn ends, which sends
                            // the turn to step 14 with the result flags cleared.
                            if (!GameCanvas.waiting) {
                                GameCanvas.turnAnnounced = false;
                                GameCanvas.animating2 = false;
                                GameCanvas.transitioning = false;
                                GameCanvas.showResults = false;
                                subState = 14;
                            }
                            break;
                        case 54: {
                            // glideUnitIndex names the unit that glides, which need not be turnUnit;
                            // callers set it before switching here.
                            Sprite2 sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.glideUnitIndex].spriteIds[0]];
                            if (!stepSetUp) {
                                GameCanvas.topBarLeftDirty = true;
                                GameCanvas.topBarRightDirty = true;
                                stepSetUp = true;
                                GameCanvas.showOutcomeLabel = false;
                                GameCanvas.startX = GameCanvas.units[GameCanvas.glideUnitIndex].position[0];
                                GameCanvas.startY = GameCanvas.units[GameCanvas.glideUnitIndex].position[1];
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
                                GameCanvas.glideTargetX = ((Level.exitTable[exit] >> 8 & 255) << 6) + 32;
                                GameCanvas.glideTargetY = ((Level.exitTable[exit] & 255) << 6) + 32;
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
                                    // Example: startX 96, glideTargetX 224 and 1000 ms elapsed give 96
                                    // + 128 * 1000 / 2000 = 160. Multiplying before dividing keeps
                                    // the sub-tile precision.
                                    GameCanvas.currX = GameCanvas.startX + (GameCanvas.glideTargetX - GameCanvas.startX) * elapsed / 2000;
                                    GameCanvas.currY = GameCanvas.startY + (GameCanvas.glideTargetY - GameCanvas.startY) * elapsed / 2000;
                                    // Picks the walking animation from the direction of travel;
                                    // diagonal moves reuse one of the four straight-line
                                    // animations. When start and target are equal, no branch
                                    // matches and the current animation stays.
                                    if (GameCanvas.startX == GameCanvas.glideTargetX && GameCanvas.startY > GameCanvas.glideTargetY) {
                                        sprite.setAnimation(8);
                                    } else if (GameCanvas.startX == GameCanvas.glideTargetX && GameCanvas.startY < GameCanvas.glideTargetY) {
                                        sprite.setAnimation(1);
                                    } else if (GameCanvas.startX > GameCanvas.glideTargetX && GameCanvas.startY == GameCanvas.glideTargetY) {
                                        sprite.setAnimation(6);
                                    } else if (GameCanvas.startX < GameCanvas.glideTargetX && GameCanvas.startY == GameCanvas.glideTargetY) {
                                        sprite.setAnimation(4);
                                    } else if (GameCanvas.startX > GameCanvas.glideTargetX && GameCanvas.startY > GameCanvas.glideTargetY) {
                                        sprite.setAnimation(1);
                                    } else if (GameCanvas.startX > GameCanvas.glideTargetX && GameCanvas.startY < GameCanvas.glideTargetY) {
                                        sprite.setAnimation(8);
                                    } else if (GameCanvas.startX < GameCanvas.glideTargetX && GameCanvas.startY > GameCanvas.glideTargetY) {
                                        sprite.setAnimation(6);
                                    } else if (GameCanvas.startX < GameCanvas.glideTargetX && GameCanvas.startY < GameCanvas.glideTargetY) {
                                        sprite.setAnimation(4);
                                    }
                                    GameCanvas.units[GameCanvas.glideUnitIndex].moveTo(GameCanvas.currX, GameCanvas.currY);
                                } else {
                                    Level.moveUnit(GameCanvas.glideUnitIndex, GameCanvas.targetTileX, GameCanvas.targetTileY, true, false);
                                    GameCanvas.animating2 = false;
                                    // Callers may preset glideNextStep and glideNextScreen before
                                    // entering this step; -1 means no preset, and the glide then
                                    // continues with step 53. Both are reset to -1 so the next
                                    // glide starts without a leftover target.
                                    if (GameCanvas.glideNextStep == -1) {
                                        GameCanvas.glideNextStep = 53;
                                    }
                                    if (GameCanvas.glideNextScreen != -1) {
                                        GameCanvas.setScreenState(GameCanvas.glideNextScreen);
                                    }
                                    stepSetUp = false;
                                    subState = GameCanvas.glideNextStep;
                                    GameCanvas.glideNextStep = -1;
                                    GameCanvas.glideNextScreen = -1;
                                    GameCanvas.units[GameCanvas.glideUnitIndex].effectType = GameCanvas.units[GameCanvas.opponentUnit].savedEffectType;
                                    GameCanvas.units[GameCanvas.glideUnitIndex].savedEffectType = -1;
                                    sprite.setAnimation(0);
                                }
                            }
                            break;
                        }
                        case 55:
                            if (!stepSetUp) {
                                if (GameCanvas.moveType == 0) {
                                    GameCanvas.snapCameraUnitLowerRight(GameCanvas.turnUnit);
                                } else {
                                    GameCanvas.snapCameraUnitLowerRight(GameCanvas.turnUnit);
                                    // an item square: the tally's second row counts them
                                    GameCanvas.units[GameCanvas.turnUnit].collected++;
                                }
                                stepSetUp = true;
                                // The ids follow moveType: 0 gives (43, 2) and 1 gives (44, 1).
                                GameCanvas.setTopBarMessage(43 + GameCanvas.moveType, 2 - GameCanvas.moveType);
                                GameCanvas.queueStateJump(43 + GameCanvas.moveType, -1, -1, -1, false, false);
                            } else if (!GameCanvas.jumpQueued) {
                                // Only automatic units on moveType 1 get the bonus.
                                if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1] && GameCanvas.moveType == 1) {
                                    GameCanvas.queueRandomAction(GameCanvas.turnUnit, true, -1);
                                }
                                GameCanvas.startRewardEffect(GameCanvas.turnUnit, 0 + GameCanvas.moveType, false);
                                subState = 53;
                            }
                            break;
                        case 56:
                            // After this, the resume code after the switch replaces step 56 with
                            // savedState.
                            GameCanvas.menuVisible = false;
                            GameCanvas.hasPendingAction = true;
                            GameCanvas.resumeStep = 2;
                            GameCanvas.manualStage = true;
                            break;
                        case 57:
                            GameCanvas.itemSlotsDirty = false;
                            // Resumes 800 ms after lastTickTime and restarts the unit at step 1.
                            if (GameCanvas.elapsedSince(GameCanvas.lastTickTime) > 800) {
                                GameCanvas.hasPendingAction = false;
                                GameCanvas.announceTurn(true, GameCanvas.turnUnit);
                                restartSlotCycle(true);
                                GameCanvas.panelMeasured = false;
                                stepSetUp = false;
                                subState = 1;
                            }
                            break;
                        case 58:
                            if (!stepSetUp) {
                                GameCanvas.moveStart = 0;
                                GameCanvas.topBarLeftDirty = true;
                                GameCanvas.topBarRightDirty = true;
                                GameCanvas.chanceEventBegun = false;
                                GameCanvas.lastTickTime = (int) GameCanvas.clockMillis;
                                GameCanvas.panelMeasured = false;
                                stepSetUp = true;
                                GameCanvas.beginHold(2500);
                                GameCanvas.pauseStart = (int) GameCanvas.clockMillis;
                            }
                            // chanceEventBegun makes this block run once per visit; it restarts the hold
                            // and timer after the setup above.
                            if (!GameCanvas.chanceEventBegun) {
                                GameCanvas.chanceEventBegun = true;
                                GameCanvas.setTopBarMessage(53, 0);
                                GameCanvas.beginHold(2500);
                                GameCanvas.lastTickTime = (int) GameCanvas.clockMillis;
                                GameCanvas.endUnitGesture(GameCanvas.turnUnit);
                                GameCanvas.playUnitGesture(GameCanvas.turnUnit, 19, 1);
                            }
                            // After 3100 ms an automatic unit rolls for a counterattack, and a
                            // manual one gets the dialog.
                            if (GameCanvas.elapsedSince(GameCanvas.lastTickTime) > 3100) {
                                if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                    // minigameChances holds two bytes per entry, indexed by aiState[5],
                                    // so entry 3 uses bytes 6 and 7. The roll succeeds when it is
                                    // at most the interpolated chance.
                                    int chance = GameCanvas.interpolateByLevel(
                                            GameCanvas.minigameChances[GameCanvas.aiState[5] * 2 + 0],
                                            GameCanvas.minigameChances[GameCanvas.aiState[5] * 2 + 1]);
                                    int roll;
                                    GameCanvas.minigameSuccess = (
                                            roll = GloftDEHO.random(0, 101)) <= chance;
                                    // returnToBoard gets 3 on success and 0 otherwise. Success
                                    // also clears dieThrown, so the automatic finish in step 6
                                    // can run again.
                                    GameCanvas.returnToBoard(GameCanvas.minigameSuccess ? 3 : 0);
                                    if (GameCanvas.minigameSuccess) {
                                        GameCanvas.dieThrown = false;
                                    }
                                } else {
                                    GameCanvas.queueStateJump(53, 53, 116, 51, true, true);
                                }
                            }
                            break;
                        case 59: {
                            Unit current = GameCanvas.units[GameCanvas.turnUnit];
                            if (!stepSetUp) {
                                if (!GameCanvas.liftDone) {
                                    // liftState 1 marks the lift as begun, so setTopBarMessage and the
                                    // screen position update run only on the first frame.
                                    if (current.liftState <= 0) {
                                        GameCanvas.setTopBarMessage(306, 24);
                                        current.liftState = 1;
                                        current.updateScreenPos();
                                    }
                                    byte spriteId = current.spriteIds[0];
                                    Sprite2 sprite;
                                    // posY is fixed point with 8 fraction bits, so >> 8 gives
                                    // whole units and += 2048 moves 8 whole units per frame. The
                                    // sprite moves until it is one unit height past bounds[3]:
                                    // bounds[1] 10 and bounds[3] 30 give a stop at 50.
                                    if ((sprite = GameCanvas.animations[spriteId]).posY >> 8 < current.bounds[3] + (current.bounds[3] - current.bounds[1])) {
                                        sprite.posY += 2048;
                                        // Leaves only the switch; the camera and drawing code
                                        // below still run this frame.
                                        break;
                                    }
                                    // + binds tighter than <<, so the whole stop position is
                                    // shifted into fixed point: 50 becomes 12800. This also clamps
                                    // any overshoot from the last 2048 step.
                                    sprite.posY = current.bounds[3] + (current.bounds[3] - current.bounds[1]) << 8;
                                    current.lifted = true;
                                    GameCanvas.beginHold(200);
                                    GameCanvas.liftTrapActive = true;
                                    GameCanvas.effectShown = false;
                                    current.trapped = true;
                                    current.effect = 8;
                                    current.effectType = 3;
                                    current.keepEffect = true;
                                    subState = 26;
                                    GameCanvas.setScreenState(46);
                                    // liftDone keeps a later visit to this step from lifting
                                    // again. That visit only sets stepSetUp, and the visit
                                    // after it goes on to step 53.
                                    GameCanvas.liftDone = true;
                                } else {
                                    stepSetUp = true;
                                }
                                break;
                            }
                            GameCanvas.liftTrapActive = false;
                            stepSetUp = false;
                            subState = 53;
                            break;
                        }
                        case 60: {
                            int[] coords = new int[2];
                            Level.objectPos(Level.findObject(30, -1), coords);
                            GameCanvas.glideTargetX = coords[0];
                            GameCanvas.glideTargetY = coords[1];
                            queuedSubState = 61;
                            break;
                        }
                        case 61:
                            queuedSubState = 10;
                            break;
                        case 62: {
                            Sprite2 sprite;
                            if ((sprite = GameCanvas.animations[GameCanvas.units[GameCanvas.walkingUnit].spriteIds[0]]).isFinished()) {
                                GameCanvas.flagsB[GameCanvas.turnUnit - 1] = false;
                                queuedSubState = 10;
                                sprite.setAnimation(0);
                            }
                            break;
                        }
                        case 63:
                            if (!stepSetUp) {
                                setTopBarMessage(0, 0);
                                stepSetUp = true;
                                queuedSubState = -1;
                                GameCanvas.units[GameCanvas.turnUnit].updateScreenPos();
                                GameCanvas.playUnitGesture(GameCanvas.turnUnit, 17, 1);
                                startEvent();
                                GameCanvas.pauseStart = (int) GameCanvas.clockMillis;
                            }
                            // The dialog opens once actionAnimPlaying is false. Manual units pick by
                            // moveStart, where -1 selects queueStateJump(0, ...).
                            if (!GameCanvas.actionAnimPlaying && stepSetUp) {
                                if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                    GameCanvas.waveNextScreen = GameCanvas.eventScreenState;
                                    if (GameCanvas.moveStart == -1) {
                                        GameCanvas.queueStateJump(0, -1, -1, 29, false, true);
                                    } else {
                                        GameCanvas.queueStateJump(53, 53, 116, 51, true, true);
                                    }
                                } else {
                                    GameCanvas.waveNextScreen = 57;
                                    GameCanvas.queueStateJump(0, -1, -1, 57, false, true);
                                }
                            }
                            break;
                        case 64:
                        case 65:
                            if (!stepSetUp) {
                                GameCanvas.bonusTime = (int) GameCanvas.clockMillis;
                                stepSetUp = true;
                                GameCanvas.panelMeasured = false;
                            }
                            stepSetUp = false;
                            // challengePassed picks the path: logged and on to step 7 as defender, or a
                            // glide of the current unit through step 54.
                            if (GameCanvas.challengePassed) {
                                GameCanvas.playSfx(2, 0, 1);
                                GameCanvas.isDefending = true;
                                queuedSubState = 7;
                            } else {
                                stepSetUp = false;
                                GameCanvas.glideUnitIndex = GameCanvas.turnUnit;
                                subState = 54;
                            }
                            break;
                        case 78:
                            if (!stepSetUp) {
                                GameCanvas.animPhaseStart = (int) GameCanvas.clockMillis;
                                stepSetUp = true;
                                if (GameCanvas.eventItem != -1) {
                                    GameCanvas.units[GameCanvas.turnUnit].updateScreenPos();
                                    GameCanvas.playUnitGesture(GameCanvas.turnUnit, 17, 1);
                                }
                            } else {
                                // With no event item, waits 300 ms and goes to step 53; with one,
                                // waits for the animation and goes to step 79.
                                if (GameCanvas.eventItem == -1 && GameCanvas.elapsedSince(GameCanvas.animPhaseStart) > 300) {
                                    GameCanvas.animating2 = false;
                                    subState = 53;
                                }
                                if (GameCanvas.eventItem != -1 && !GameCanvas.actionAnimPlaying) {
                                    stepSetUp = false;
                                    subState = 79;
                                }
                            }
                            break;
                        case 79:
                            if (!stepSetUp) {
                                GameCanvas.centerOnUnitNoLift(GameCanvas.turnUnit);
                                GameCanvas.units[GameCanvas.turnUnit].updateScreenPos();
                                GameCanvas.playUnitGesture(GameCanvas.turnUnit, 17, 1);
                                stepSetUp = true;
                            } else if (!GameCanvas.actionAnimPlaying) {
                                GameCanvas.animating2 = false;
                                subState = 53;
                            }
                            break;
                        case 151:
                            stepSetUp = false;
                            queuedSubState = -1;
                            GameCanvas.glideUnitIndex = GameCanvas.turnUnit;
                            subState = 54;
                            GameCanvas.failedGoalRetreat = true;
                            // Glides the unit through step 54, which then continues at step 152
                            // instead of its default 53.
                            GameCanvas.glideNextStep = 152;
                            break;
                        case 152:
                            if (!stepSetUp) {
                                GameCanvas.playUnitGesture(GameCanvas.turnUnit, 20, 1);
                                stepSetUp = true;
                                GameCanvas.barAnimStart = (int) GameCanvas.clockMillis;
                                GameCanvas.failedGoalRetreat = false;
                                GameCanvas.stageBarsShrinking = true;
                            } else if (!GameCanvas.actionAnimPlaying) {
                                GameCanvas.stageBarsShrinking = false;
                                GameCanvas.animating2 = false;
                                subState = 53;
                            }
                            break;
                        case 155:
                            // Waits until drawTimedEntry after the switch reports the choice made,
                            // then applies aiChoice and routes as step 2 does.
                            if (!GameCanvas.choiceMade) {
                                break;
                            }
                            applyAction(GameCanvas.turnUnit, GameCanvas.aiChoice, -1, true);
                            GameCanvas.moveDelta = 0;
                            GameCanvas.boxItemUsed = false;
                            stepSetUp = false;
                            GameCanvas.clearAllSlots();
                            GameCanvas.choosing = false;
                            GameCanvas.itemSlotsDirty = true;
                            GameCanvas.topBarShowsGold = true;
                            GameCanvas.topBarRightDirty = true;
                            if (!GameCanvas.canMove2 && !GameCanvas.canWait && !GameCanvas.targetsOther && !GameCanvas.canSpecial) {
                                queuedSubState = 5;
                            } else {
                                queuedSubState = 4;
                            }
                            break;
                        default:
                            break;
                    }
                    // The camera follows the current unit once the menu and choice are closed, or
                    // always while boardStartFrames is below 2. It never does so while blocked is set or
                    // a lift is in progress.
                    if ((!GameCanvas.menuVisible && !GameCanvas.choosing || GameCanvas.boardStartFrames < 2) && !GameCanvas.blocked
                            && GameCanvas.units[GameCanvas.turnUnit].liftState <= 0) {
                        GameCanvas.followCamera(1, GameCanvas.turnUnit);
                    }
                    if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                        GameCanvas.panelHidden = false;
                    }
                    // The thrown die shows for manual units with input unblocked, in step 6 or in
                    // the first 500 ms of step 8.
                    if (!GameCanvas.blockInput && !GameCanvas.computerControlled[GameCanvas.turnUnit - 1]
                            && (subState == 6
                            || subState == 8 && (int) (GameCanvas.clockMillis - GameCanvas.dieLandTime) <= 500)) {
                        GameCanvas.showThrownDie = true;
                    } else {
                        GameCanvas.showThrownDie = false;
                    }
                    if ((GameCanvas.slotPanelValues[0] != 0)
                            && !GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                        GameCanvas.isDragging = true;
                    } else {
                        GameCanvas.isDragging = false;
                    }
                    // Set true every frame, so the status block below depends only on menuVisible,
                    // hudHidden and slideActive.
                    GameCanvas.canContinue = true;
                    if (GameCanvas.boardDrawEnabled) {
                        Level.drawBoard(graphics);
                        if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                            if (GameCanvas.showThrownDie) {
                                GameCanvas.drawFlyingDie();
                            } else if (GameCanvas.stateEntered) {
                                if (GameCanvas.isDefending) {
                                    GameCanvas.drawMessage(233, 0);
                                }
                                drawDieThrowPrompt();
                            }
                        }
                        // Board-limited drawing uses the clip (0, 17, 128, 82). Each such block
                        // restores the full 128 x 116 clip so later HUD drawing is not cut.
                        if (GameCanvas.rainShown) {
                            graphics.setClip(0, 17, 128, 82);
                            // Entries 2, 1 and 0 are added every frame until rainStopping is set.
                            if (!rainStopping) {
                                addRainDrop(2);
                                addRainDrop(1);
                                addRainDrop(0);
                            }
                            updateSplashes();
                            updateRain();
                            if (GameCanvas.turnsSinceRain / 2 >= 2 && GameCanvas.turnUnit == GameCanvas.rainCaster) {
                                rainStopping = true;
                                GameCanvas.rainInForce = false;
                            }
                        }
                        if (GameCanvas.sparklesActive) {
                            addSparkle();
                            updateSparkles(true, 116, true);
                        }
                        graphics.setClip(0, 0, 128, 116);
                        if (GameCanvas.animating2) {
                            GameCanvas.drawTurnResult();
                        }
                        if (GameCanvas.goalReached) {
                            graphics.setClip(0, 17, 128, 82);
                            drawBoxSimple(stageBarHeight, 0, 0, true);
                            graphics.setClip(0, 0, 128, 116);
                        }
                        // topBarLeftDirty and topBarRightDirty are one-shot requests, cleared as they are
                        // served, so the two top bar halves are redrawn only on frames that ask.
                        if (GameCanvas.topBarLeftDirty) {
                            GameCanvas.topBarLeftDirty = false;
                            GameCanvas.drawTopBarLeft(!GameCanvas.hudHidden);
                        }
                        if (GameCanvas.topBarRightDirty) {
                            GameCanvas.topBarRightDirty = false;
                            GameCanvas.drawTopBarRight(!GameCanvas.hudHidden, GameCanvas.topBarShowsGold);
                        }
                        // Fills two 15-unit bands across the board, at y 17 and y 84.
                        if (GameCanvas.letterboxShown) {
                            GameCanvas.fillRectColor(0, 17, 128, 15, 0);
                            GameCanvas.fillRectColor(0, 84, 128, 15, 0);
                            if (!GameCanvas.isPending) {
                                drawNameLabel();
                            }
                        }
                        // A jump queued in queuedJumpStep and queuedScreen is applied only when
                        // queuedJumpEnabled is set. jumpQueued is cleared either way, which lets step 55
                        // continue.
                        if (GameCanvas.jumpQueued) {
                            if (GameCanvas.queuedJumpEnabled) {
                                stepSetUp = false;
                                queuedSubState = subState = GameCanvas.queuedJumpStep;
                                GameCanvas.setScreenState(GameCanvas.queuedScreen);
                                GameCanvas.queuedScreen = -1;
                                GameCanvas.jumpQueued = false;
                            } else {
                                GameCanvas.jumpQueued = false;
                            }
                        }
                        if (GameCanvas.menuVisible) {
                            // The first frame of a menu centres on the unit. drawTurnPanel runs on
                            // later frames unless an event or panelHidden holds it back.
                            if (!GameCanvas.firstFrameDone) {
                                GameCanvas.followUnitCamera(GameCanvas.turnUnit, true);
                                if (GameCanvas.units[GameCanvas.turnUnit].trapped) {
                                    GameCanvas.setUnitAnim(GameCanvas.turnUnit, 20);
                                } else {
                                    placeCamera(4, false);
                                    GameCanvas.applySavedCamera();
                                }
                                GameCanvas.firstFrameDone = true;
                            } else if (!GameCanvas.hasEvent && !GameCanvas.panelHidden) {
                                GameCanvas.drawTurnPanel(GameCanvas.turnUnit, !GameCanvas.computerControlled[GameCanvas.turnUnit - 1]);
                            }
                        } else if (GameCanvas.canContinue && !GameCanvas.hudHidden && !GameCanvas.slideActive) {
                            if (GameCanvas.itemSlotsDirty) {
                                GameCanvas.itemSlotsDirty = false;
                                GameCanvas.compactSlots(GameCanvas.turnUnit, true);
                            }
                            if ((!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]
                                    && !GameCanvas.menuVisible && GameCanvas.canMove
                                    && !GameCanvas.effectsMuted && subState == 6)
                                    || GameCanvas.gameOver) {
                                GameCanvas.drawOffscreenPointer();
                            }
                            if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                if (GameCanvas.stateEntered && Level.isSpecial) {
                                    // measure sets Sprite.textWidth, which the box below reads, so
                                    // it must come first. The box is centred at x 64: textWidth 40
                                    // gives a box from x 41 that is 46 wide.
                                    GameCanvas.fonts[0].measureText(GloftDEHO.getString(320));
                                    GameCanvas.fillRectColor(64 - (Sprite.textWidth + 6) / 2, 50, Sprite.textWidth + 6, 9, 1089535);
                                    GameCanvas.fonts[0].drawText(graphics, GloftDEHO.getString(320), 64, 57, 3, 1, true);
                                }
                            }
                            if (GameCanvas.boardPortraitShown) {
                                GameCanvas.drawUnit(GameCanvas.turnUnit, 0, 0, GameCanvas.computerControlled[GameCanvas.turnUnit - 1], true,
                                        GameCanvas.computerControlled[GameCanvas.turnUnit - 1]);
                                if (GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                    GameCanvas.drawSprite(GameCanvas.graphics, 39, 19, 128, 116, GameCanvas.frames, true);
                                }
                            }
                            if (GameCanvas.softKeyVisible || GameCanvas.forkPending) {
                                if (GameCanvas.keyStates[14] >= 0) {
                                    GameCanvas.drawTitleBar(false, 311);
                                }
                            }
                            if (GameCanvas.badgeVisible) {
                                drawItemCountBadge(itemCount);
                            }
                        }
                        if (GameCanvas.showOutcomeLabel) {
                            graphics.setClip(0, 17, 128, 82);
                            if (!GameCanvas.challengePassed) {
                                // Each label is drawn one unit right and down with style 0, then
                                // in place with style 1, so the second pass lies on top.
                                GameCanvas.fonts[0].drawText(graphics, GloftDEHO.getString(140),
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[0] + 1,
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[1] - 49,
                                        3, 0, true);
                                GameCanvas.fonts[0].drawText(graphics, GloftDEHO.getString(140),
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[0],
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[1] - 50,
                                        3, 1, true);
                            } else {
                                GameCanvas.fonts[0].drawText(graphics, GloftDEHO.getString(141),
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[0] + 1,
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[1] - 49,
                                        3, 0, true);
                                GameCanvas.fonts[0].drawText(graphics, GloftDEHO.getString(141),
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[0],
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[1] - 50,
                                        3, 1, true);
                            }
                            graphics.setClip(0, 0, 128, 116);
                        }
                        if (!GameCanvas.effectsMuted) {
                            if (GameCanvas.itemEffectActive || GameCanvas.coinEffectActive) {
                                if (!GameCanvas.doneAction) {
                                    // Short-circuit order matters: the miss steps are tried before
                                    // the intro and outro steps, and only the automatic or the
                                    // manual variant of each kind is called. When a step reports
                                    // true, the closing animation is started once, guarded by
                                    // doneAction.
                                    if (GameCanvas.itemEffectActive && !GameCanvas.computerControlled[GameCanvas.turnUnit - 1] && GameCanvas.runItemBoxStep(GameCanvas.turnUnit)
                                            || GameCanvas.itemEffectActive && GameCanvas.computerControlled[GameCanvas.turnUnit - 1] && GameCanvas.runAiItemBoxStep(GameCanvas.turnUnit)
                                            || GameCanvas.coinEffectActive && !GameCanvas.computerControlled[GameCanvas.turnUnit - 1] && GameCanvas.runCoinGainStep(GameCanvas.turnUnit, GameCanvas.goldReward)
                                            || GameCanvas.coinEffectActive && GameCanvas.computerControlled[GameCanvas.turnUnit - 1] && GameCanvas.runAiCoinGainStep(GameCanvas.turnUnit, GameCanvas.goldReward)) {
                                        if (!GameCanvas.boxItemUsed && !GameCanvas.slotsFull) {
                                            GameCanvas.playUnitGesture(GameCanvas.turnUnit, 2, 2);
                                        } else if (GameCanvas.slotsFull) {
                                            GameCanvas.playUnitGesture(GameCanvas.turnUnit, 20, 1);
                                        }
                                        GameCanvas.slotsFull = false;
                                        GameCanvas.doneAction = true;
                                    }
                                }
                                // The effect flags are cleared only after that, once actionAnimPlaying
                                // is false.
                                if (GameCanvas.doneAction && !GameCanvas.actionAnimPlaying) {
                                    GameCanvas.itemEffectActive = false;
                                    GameCanvas.coinEffectActive = false;
                                    GameCanvas.doneAction = false;
                                }
                            }
                        }
                        if (GameCanvas.isDragging && !GameCanvas.slideActive) {
                            GameCanvas.redrawSlotPanel();
                        }
                        if (GameCanvas.choosing) {
                            GameCanvas.units[GameCanvas.turnUnit].updateScreenPos();
                            if (GameCanvas.confirmPending) {
                                // confirmPending stays true until playSlotRevealAnim returns true at
                                // the unit's screen position.
                                GameCanvas.confirmPending = !GameCanvas.playSlotRevealAnim(
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[0],
                                        GameCanvas.units[GameCanvas.turnUnit].screenPos[1],
                                        GameCanvas.itemListOpenAnim);
                            } else if (!GameCanvas.choiceMade) {
                                GameCanvas.units[GameCanvas.turnUnit].updateScreenPos();
                                if (!GameCanvas.computerControlled[GameCanvas.turnUnit - 1]) {
                                    GameCanvas.drawSlotList(64, 114, GameCanvas.turnUnit, GameCanvas.itemListLayoutAnim);
                                } else {
                                    GameCanvas.choiceMade = drawTimedEntry(GameCanvas.turnUnit,
                                            GameCanvas.units[GameCanvas.turnUnit].screenPos[0],
                                            GameCanvas.units[GameCanvas.turnUnit].screenPos[1], GameCanvas.aiChoice);
                                }
                            }
                        }
                        if (GameCanvas.cheatUnlocked && GameCanvas.forcedFace != 0) {
                            graphics.setColor(16711680);
                            // One 5 x 5 square per point of forcedFace, 10 apart from x 10: 3 points fill
                            // x 10, 20 and 30.
                            for (int i = 0; i < GameCanvas.forcedFace; ++i) {
                                graphics.fillRect(10 + i * 10, 20, 5, 5);
                            }
                        }
                        if (GameCanvas.isPending && !GameCanvas.failedGoalRetreat) {
                            GameCanvas.drawPendingPanel();
                        }
                        if (GameCanvas.failedGoalRetreat && !GameCanvas.isAiming) {
                            GameCanvas.drawStage();
                        }
                        if (GameCanvas.stageBarsShrinking) {
                            animateStageIntro(true, 6);
                        }
                        if (GameCanvas.scrollDirty) {
                            GameCanvas.drawDieFaceIcon();
                        }
                        if (GameCanvas.slideActive) {
                            // Phase 1 starts a slide in once, then on completion switches to
                            // screen 36 and starts a slide out. Phase 2 only waits for the slide
                            // out. While slideActive is set, the choice and input checks in the steps
                            // above stay idle.
                            if (GameCanvas.slidePhase == 1) {
                                if (!GameCanvas.slideStarted) {
                                    GameCanvas.startSlide(true, 8);
                                    queuedSubState = -1;
                                    GameCanvas.slideStarted = true;
                                } else if (GameCanvas.slideIn()) {
                                    GameCanvas.dialogDone = false;
                                    GameCanvas.setScreenState(36);
                                    GameCanvas.startSlide(false, 8);
                                    GameCanvas.slideActive = false;
                                }
                            } else if (GameCanvas.slidePhase == 2) {
                                if (GameCanvas.slideOut()) {
                                    GameCanvas.slideActive = false;
                                }
                            }
                        } else if (GameCanvas.hasPendingAction) {
                            // Step 56 holds the place while resuming: the saved step replaces it
                            // and its timer restarts.
                            if (subState == 56) {
                                subState = GameCanvas.savedState;
                                GameCanvas.lastTickTime = (int) GameCanvas.clockMillis;
                                stepSetUp = false;
                            } else {
                                GameCanvas.hasPendingAction = false;
                            }
                        }
                        ++GameCanvas.stepFrames;
                        // A step queued in queuedSubState takes over only here, after the whole
                        // frame has been drawn with the old step. frame then restarts at 0, so it
                        // counts frames spent in the new step. Writing queuedSubState directly
                        // inside a case also takes effect next frame, but it leaves frame running
                        // and is already seen by the checks after the switch, such as the hint
                        // test on step 6.
                        if (queuedSubState >= 0) {
                            subState = queuedSubState;
                            queuedSubState = -1;
                            GameCanvas.stepFrames = 0;
                        }
                        // boardStartFrames counts frames until the check at the top sees 2 and sets
                        // startCameraPlaced. Counting from 0, the camera is placed once, on the third
                        // frame.
                        if (!GameCanvas.startCameraPlaced) {
                            ++GameCanvas.boardStartFrames;
                        }
                        if (!GameCanvas.unitAnimsReset) {
                            GameCanvas.unitAnimsReset = true;
                            // reset the animation of every unit that is not flagged
                            for (int i = 0; i < GameCanvas.unitCount; ++i) {
                                if (!isNotInList(GameCanvas.boardUnitList, i)) {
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


    /**
     * Called once per frame. Each case both draws and advances state. setScreenState and subState
     * changes take effect on the next frame.
     */
    final void runMenuState() throws Exception
    {
        switch(screenState)
        {
        case 29:
            barTextId = -1;
            startWaveEffect(1);
            if(!animDone)
            {
                drawWaveEffect(1);
            }
            drawTopBarRight(true, false);
            drawTopBarLeft(true);
            // Scroll-in screens come in pairs. 29 and 31 scroll with direction 1, 30 and 32 with
            // -1. The first sets up and draws in full, the second animates until animDone and then
            // switches to waveNextScreen.
            setScreenState(31);
            return;

        case 30:
            startWaveEffect(-1);
            promptBlinkOn = false;
            jumpQueued = false;
            if(!stepSetUp)
            {
                stepSetUp = true;
                Level.drawBoard(graphics);
            }
            if(!animDone)
            {
                drawWaveEffect(-1);
            }
            topBarTextOffset = 0;
            drawTopBarRight(true, topBarShowsGold);
            drawTopBarLeft(true);
            setScreenState(32);
            return;

        case 31:
            if(!animDone)
            {
                drawWaveEffect(1);
                // The 17-pixel top strip is split. The right half (x 64..127) takes the bar and
                // the left half (x 0..63) takes the intro.
                graphics.setClip(64, 0, 64, 17);
                drawTopBarRight(false, topBarShowsGold);
                graphics.setClip(0, 0, 64, 17);
                drawTopBarLeft(false);
                return;
            }
            topBarTextOffset = 0;
            setScreenState(waveNextScreen);
            return;

        case 32:
            if(!stepSetUp)
            {
                stepSetUp = true;
                Level.drawBoard(graphics);
            }
            if(!animDone)
            {
                drawWaveEffect(-1);
                graphics.setClip(64, 0, 64, 17);
                drawTopBarRight(false, topBarShowsGold);
                graphics.setClip(0, 0, 64, 17);
                drawTopBarLeft(false);
                return;
            }
            // The clip is restored to the play area below the 17-pixel bar, rows 17 to 98.
            graphics.setClip(0, 17, 128, 82);
            setScreenState(waveNextScreen);
            coinEffectStarted = false;
            stepSetUp = false;
            // Leaving the scroll restores the substate saved in waveNextState and clears the
            // selection and the completion flag.
            subState = waveNextState;
            queuedSubState = -1;
            turnStartTime = (int)clockMillis;
            firstFrameDone = false;
            return;

        // The bonus scenes that a level end unlocks (9, 21) go on with the next chapter, as state 5.
        case 9:
        case 21:
            setScreenState(5);
            return;

        // The back key of the saloon game leaves as its end does.
        case 14:
            firstFrameDone = false;
            setScreenState(60);
            return;

        // Tile 10 hands the turn on at once.
        case 44:
            setScreenState(8);
            subState = 53;
            return;

        case 45:
        {
            // turnUnit is 1-based here. Index 0 would throw ArrayIndexOutOfBoundsException.
            boolean solved = computerControlled[turnUnit - 1];
            switch(subState)
            {
            case 156:
            {
                // stepSetUp doubles as an "entered" flag. The first frame of a substate runs
                // its setup and sets it true. Every transition clears it, so the next substate
                // runs its own setup.
                if(!stepSetUp)
                {
                    panelMeasured = false;
                    listPanelMeasured = false;
                    stepSetUp = true;
                    menuIndex = 0;
                    setBlink(true);
                    cooldownStart = (int)clockMillis;
                    aiShopChoice = -1;
                }
                Level.drawBoard(graphics);
                graphics.setClip(0, 0, 128, 116);
                drawTopBarRight(true, topBarShowsGold);
                drawTopBarLeft(true);
                if(computerControlled[turnUnit - 1])
                {
                    fillRectColor(0, 17, 128, 15, 0);
                    fillRectColor(0, 74 + 10, 128, 15, 0);
                    drawNameLabel();
                }
                redrawSlotPanel();

                drawUnitBadge(turnUnit, true);
                drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, computerControlled[turnUnit - 1]);
                if(!computerControlled[turnUnit - 1] && keyStates[14] >= 0)
                {
                    drawHeaderTitle(false);
                }
                boolean confirmed = false;
                int cancel = 0;
                // Computer-controlled units move the selection without key input. Every 500 ms
                // the selection steps once toward aiShopChoice, and it confirms once it matches.
                // From menuIndex 0 to aiShopChoice 3, that is three steps and a confirm, about
                // 2000 ms. aiShopChoice -1 cancels on the first 500 ms tick.
                if(solved)
                {
                    // computer-controlled units move the selection on their own towards aiShopChoice
                    if(aiShopChoice == -1)
                    {
                        decideAction(true, true, true);
                        startCameraPlaced = false;
                    }
                    if((int)(clockMillis - cooldownStart) >= 500)
                    {
                        if(aiShopChoice == -1)
                        {
                            cancel = 1;
                        } else
                        if(aiShopChoice > menuIndex)
                        {
                            menuIndex++;
                        } else
                        if(aiShopChoice < menuIndex)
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
                    // A result of -1 from getUpgradeCost marks the upgrade as unaffordable. It
                    // records the time for the notice and leaves subState unchanged, so the menu
                    // stays open.
                    if(getUpgradeCost(turnUnit, menuIndex) == -1)
                    {
                        blocked = true;
                        blockedAt = (int)clockMillis;
                        accepted = 0;
                    } else
                    {
                        // Entries 0..4 charge 10, 15, 20, 25 and 30 through takeUnitGold, and each
                        // leaves for its own screen and subState. Entry 5 just closes through 157.
                        switch(menuIndex)
                        {
                        case 0:
                            setScreenState(8);
                            moveType = 1;
                            stepSetUp = false;
                            subState = 55;
                            queuedSubState = 55;
                            takeUnitGold(turnUnit, 10, false);
                            break;

                        case 1:
                            placeCamera(4, false);
                            skipDraw = true;
                            setScreenState(8);
                            subState = 64;
                            stepSetUp = false;
                            takeUnitGold(turnUnit, 15, true);
                            break;

                        case 2:
                            // Entries 2 and 4 need the active unit in state 0. Otherwise accepted
                            // stays 0, clearTopBarMessage is skipped and the menu remains.
                            if(units[opponentUnit].state == 0)
                            {
                                centerOnUnit(opponentUnit, 20);
                                setScreenState(46);
                                subState = 17;
                                stepSetUp = false;
                                units[opponentUnit].trapped = true;
                                units[opponentUnit].effect = 8;
                                units[opponentUnit].effectType = 3;
                                // These record screen 45 and substate 157, this screen and its
                                // closing step.
                                effectReturnScreen = 45;
                                effectReturnState = 157;
                                takeUnitGold(turnUnit, 20, true);
                                break;
                            }
                            accepted = 0;
                            break;

                        case 3:
                            centerOnObjectType(5, 0);
                            setScreenState(46);
                            subState = 22;
                            stepSetUp = false;
                            effectReturnScreen = 45;
                            effectReturnState = 157;
                            takeUnitGold(turnUnit, 25, true);
                            break;

                        case 4:
                            if(units[opponentUnit].state == 0)
                            {
                                setScreenState(46);
                                subState = 170;
                                stepSetUp = false;
                                effectReturnScreen = 45;
                                effectReturnState = 157;
                                takeUnitGold(turnUnit, 30, true);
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
                        clearTopBarMessage();
                    }
                } else
                if(cancel != 0)
                {
                    subState = 157;
                }
                drawUpgradeMenu(confirmed);
                return;
            }

            // Closing takes two frames. The first calls clearTopBarMessage and returns. The second moves
            // to screen 8, substate 53, and stamps turnEndWaitStart.
            case 157:
                if(!stepSetUp)
                {
                    stepSetUp = true;
                    clearTopBarMessage();
                    return;
                }
                setScreenState(8);
                turnEndWaitStart = (int)clockMillis;
                subState = 53;
                stepSetUp = false;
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
                if(elapsedSince(splashStart) > 5400)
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
                if(elapsedSince(splashStart) > 5200)
                {
                    subState = -2;
                }
                break;

            case 101:
                if(!stepSetUp)
                {
                    graphics.setClip(0, 0, 128, 116);
                    fillRectColor(0, 0, 128, 116, 0);
                    graphics.drawImage(images[0], 64, 58, 3);
                    if(menuSheets != null)
                    {
                        menuSheets = null;
                    }
                    menuSheets = new Sprite[13];
                    GloftDEHO.loadMainTexts("/24", 0, false);
                    GloftDEHO.loadTextTable("/24", 2, 1, true);
                    animPhaseStart = (int)clockMillis;
                    stepSetUp = false;
                    loadStep = 0;
                    cacheReady = false;
                    firstBoot = true;
                    subState = 102;
                }
                break;

            case 102:
                if(screenReshown && cacheReady)
                {
                    menuBackdropDrawn = true;
                }
                try
                {
                    // loadStep advances only when its step finishes without an exception. A
                    // failing step is retried on the next frame.
                    switch(loadStep)
                    {
                    case 0:
                        loadStartupSheets();
                        loadFont(0, 4);
                        initCharTable(0, fonts[0]);
                        break;

                    case 1:
                        loadImage("/6", 2, false);
                        if(colorBuffer != null)
                        {
                            colorBuffer = null;
                        }
                        colorBuffer = new int[3];
                        if(launchLoading)
                        {
                            loadImage("/6", 3, false);
                            loadImage("/6", 4, true);
                        } else
                        {
                            GloftDEHO.openPack("/26");
                            GloftDEHO.loadSound(0);
                            GloftDEHO.loadSound(6);
                            GloftDEHO.closePack();
                            System.gc();
                        }
                        GloftDEHO.closePack();
                        cursorPos = 0;
                        Log.debug("MAIN MENU LOAD ENDED");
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
                    loadBarTenths = ((100 * loadStep) / 2) / 10;
                    graphics.setClip(0, 0, 128, 116);
                    drawLoadingScreen(false, false);
                } else
                if(screenReshown)
                {
                    graphics.setClip(0, 0, 128, 116);
                    fillRectColor(0, 0, 128, 116, 0);
                    graphics.drawImage(images[0], 64, 58, 3);
                }
                // At least three frames pass before leaving, because step 2 does no work. When
                // launchLoading is set, 3000 ms must also pass since animPhaseStart.
                if(loadStep >= 3 && (!launchLoading || clockMillis - animPhaseStart >= 3000L))
                {
                    stepSetUp = false;
                    if(launchLoading)
                    {
                        subState = 160;
                        cooldownStart = (int)clockMillis;
                    } else
                    {
                        // Without the hint, the loader returns to whatever substate was stored in
                        // queuedSubState beforehand.
                        subState = queuedSubState;
                        if(subState == 106)
                        {
                            playSfx(0, 0, 1);
                        }
                    }
                }
                pauseKeyEnabled = false;
                break;

            case 103:
            {
                if(screenReshown)
                {
                    stepSetUp = false;
                }
                if(!stepSetUp)
                {
                    fillRectColor(0, 0, 128, 116, 0);
                    fonts[0].drawText(graphics, GloftDEHO.getString(1, 1), 64, 38, 3, 1, true);
                    // Anchor 10 is RIGHT|VCENTER, so the marker's right edge sits at 40 for choice
                    // 0 and 83 for choice 1.
                    graphics.drawImage(images[2], (128 * (1 + cursorPos)) / 3 - 2, 99, 10);
                    fonts[0].drawText(graphics, GloftDEHO.getString(2, 1), 44, 101, 3, 1, cursorPos == 0);
                    fonts[0].drawText(graphics, GloftDEHO.getString(3, 1), 87, 101, 3, 1, cursorPos == 1);
                    stepSetUp = true;
                    clearKeys();
                }
                if(keyStates[3] < 0 || keyStates[4] < 0)
                {
                    cursorPos = (byte)((cursorPos + 1) % 2);
                    stepSetUp = false;
                }
                // Keys 5 and 14 read below zero when pressed. Both being non-negative means no
                // confirmation this frame.
                if(keyStates[5] >= 0 && keyStates[14] >= 0)
                {
                    break;
                }
                setBlink(true);
                // Choice 0 sets soundOn. The choice is persisted before moving on.
                soundOn = cursorPos == 0;
                playSfx(0, 0, 1);
                stepSetUp = false;
                syncSave(true);
                subState = 104;
                break;
            }

            case 104:
            {
                if(!stepSetUp)
                {
                    setBlink(true);
                    stepSetUp = true;
                }
                graphics.setClip(0, 0, 128, 116);
                setSheetPalette(2, 0, menuSheets);
                drawSprite(graphics, 71, 0, 0, 0, frames, true);
                graphics.setClip(0, 0, 128, 116);
                drawSprite(graphics, 69, 0, 64, 48, frames, true);
                needsRefresh = false;
                if(keyStates[5] >= 0 && keyStates[14] >= 0)
                {
                    updateBlink(500);
                } else
                {
                    blinkState = false;
                    stepSetUp = false;
                    subState = 105;
                }
                if(blinkState)
                {
                    fillRectColor(32, 67, 64, 18, 0);
                    fonts[0].drawText(graphics, GloftDEHO.getString(5, 1), 64, 84, 33, 1, true);
                }
                break;
            }

            case 105:
                if(!stepSetUp)
                {
                    menuIndex = 0;
                    animPhaseStart = (int)clockMillis;
                    stepSetUp = true;
                    break;
                }
                graphics.setClip(0, 32, 128, 38);
                setSheetPalette(2, 0, menuSheets);
                drawSprite(graphics, 71, 0, 0, 0, frames, true);
                graphics.setClip(0, 0, 128, 116);
                // canContinue(false) always holds, so this runs on the first frame.
                if(canContinue(false))
                {
                    // A profile value of 2 or more preselects main menu entry 1.
                    if(profileBytes[0] >= 2)
                    {
                        cursorPos = 1;
                    } else
                    {
                        cursorPos = 0;
                    }
                    stepSetUp = false;
                    subState = 106;
                    playSfx(0, 0, 1);
                }
                break;

            case 106:
            {
                mainMenuSoftKeyOn = true;
                if(screenReshown)
                {
                    stepSetUp = false;
                }
                if(!stepSetUp)
                {
                    clearKeys();
                    graphics.setClip(0, 0, 128, 116);
                    needsRefresh = true;
                    stepSetUp = true;
                    drawSprite(graphics, 71, 0, 0, 0, frames, true);
                } else
                {
                    graphics.setClip(0, 27, 128, 106);
                }
                int canContinue = syncSave(false) && chapterIndex > 0 ? 1 : 0;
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
                    // queuedSubState 0 marks that confirmation as "new game". Otherwise it starts
                    // level 4 at chapter 0 immediately.
                    switch(cursorPos)
                    {
                    case 0:
                        if(canContinue != 0)
                        {
                            menuIndex = 1;
                            stepSetUp = false;
                            subState = 165;
                            queuedSubState = 0;
                            break;
                        }
                        Level.levelNumber = 4;
                        chapterIndex = 0;
                        loadStep = 0;
                        menuBackdropDrawn = false;
                        graphics.setClip(0, 0, 128, 116);
                        loadBarTenths = 0;
                        drawLoadingScreen(true, true);
                        menuBackdropDrawn = false;
                        GloftDEHO.releaseSounds();
                        System.gc();
                        System.gc();
                        setScreenState(6);
                        return;

                    case 1:
                        // Continuing reads the level from saveBuffer[3] and the chapter
                        // from saveBuffer[2]. Totals from levelEndTally are restored only after
                        // the first boot.
                        Level.levelNumber = saveBuffer[3];
                        chapterIndex = saveBuffer[2];
                        loadStep = 0;
                        menuBackdropDrawn = false;
                        graphics.setClip(0, 0, 128, 116);
                        loadBarTenths = 0;
                        drawLoadingScreen(true, true);
                        menuBackdropDrawn = false;
                        GloftDEHO.releaseSounds();
                        System.gc();
                        setScreenState(6);
                        if(!firstBoot)
                        {
                            totalPoints = levelEndTally[7];
                            bestRank = levelEndTally[6];
                        }
                        return;

                    case 3:
                        nextState = 110;
                        break;

                    case 4:
                        nextState = 112;
                        helpNeedsRedraw = true;
                        break;

                    case 5:
                        nextState = 111;
                        break;

                    // Entry 6 reuses the 165 prompt with queuedSubState -1, so confirming there
                    // exits instead of starting a game.
                    case 6:
                        stepSetUp = false;
                        menuIndex = 1;
                        subState = 165;
                        queuedSubState = -1;
                        break;

                    default:
                        break;
                    }
                }
                if(subState != 158)
                {
                    drawMainMenu(needsRefresh);
                }
                if(needsRefresh)
                {
                    needsRefresh = false;
                }
                if(nextState != -1)
                {
                    stepSetUp = false;
                    subState = nextState;
                    // With soundOn set, leaving for anything but the options screen (110) stops
                    // sound 0.
                    if(soundOn && subState != 110)
                    {
                        GloftDEHO.stopSound(0);
                        System.gc();
                    }
                    animPhaseStart = (int)clockMillis;
                }
                break;
            }

            case 108:
                if(!stepSetUp)
                {
                    animPhaseStart = (int)clockMillis;
                    stepSetUp = true;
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
                loadFont(0, 4);
                initCharTable(0, fonts[0]);
                stepSetUp = false;
                needsRefresh = true;
                mainMenuSoftKeyOn = false;
                subState = 106;
                playSfx(0, 0, 1);
                break;

            case 110:
            {
                if(!stepSetUp)
                {
                    cursorPos = 0;
                    stepSetUp = true;
                }
                updateSoundOptions();
                if(keyStates[13] < 0)
                {
                    versionWipeActive = false;
                    stepSetUp = false;
                    subState = 108;
                }
                // Options are persisted on every frame while this screen is open.
                syncSave(true);
                break;
            }

            case 111:
                if(!stepSetUp)
                {
                    stepSetUp = true;
                    messageId = 47;
                    animPhaseStart = (int)clockMillis;
                    versionWipeActive = false;
                }
                updateVersionScreen();
                if(keyStates[13] < 0)
                {
                    versionWipeActive = false;
                    stepSetUp = false;
                    subState = 108;
                }
                break;

            case 112:
                if(!stepSetUp)
                {
                    cursorPos = 0;
                    stepSetUp = true;
                }
                updateHelpPages();
                if(keyStates[13] < 0)
                {
                    versionWipeActive = false;
                    stepSetUp = false;
                    subState = 108;
                }
                break;

            case 160:
                cooldownStart = (int)clockMillis;
                subState = 161;
                clearKeys();
                break;

            case 161:
                fillRectColor(0, 0, 128, 116, 0);
                // The loading images 0, 3 and 4 are released before the prompt at 103, which
                // starts on choice 1.
                images[0] = null;
                images[3] = null;
                images[4] = null;
                subState = 103;
                stepSetUp = false;
                cursorPos = 1;
                clearKeys();
                break;

            case 165:
                if(screenReshown)
                {
                    stepSetUp = false;
                    menuIndex = 1;
                }
                if(!stepSetUp)
                {
                    stepSetUp = true;
                    needsRefresh = true;
                }
                drawConfirmDialog();
                if(keyStates[5] >= 0 && keyStates[14] >= 0)
                {
                    break;
                }
                // menuIndex 0 is the confirming answer. queuedSubState tells a new-game request
                // (anything but -1) from an exit request (-1).
                if(menuIndex == 0)
                {
                    if(queuedSubState != -1)
                    {
                        Level.levelNumber = 4;
                        chapterIndex = 0;
                        loadStep = 0;
                        menuBackdropDrawn = false;
                        graphics.setClip(0, 0, 128, 116);
                        loadBarTenths = 0;
                        drawLoadingScreen(true, true);
                        menuBackdropDrawn = false;
                        GloftDEHO.releaseSounds();
                        System.gc();
                        resetSaveData();
                        System.gc();
                        System.gc();
                        screenState = 6;
                        return;
                    }
                    GloftDEHO.instance.destroyApp(true);
                    break;
                }
                // Declining goes through 108, which restores the main menu cursor.
                stepSetUp = false;
                subState = 108;
                break;

            default:
                break;
            }
            // This runs after every menu substate. Each expected key at the current secretKeyStep
            // advances the sequence. A wrong key leaves it where it is, and only key 11 restarts
            // it.
            drawHelpOverlay();
            // key sequence on the main menu that opens the level select screen
            if((keyStates[1] < 0 && secretKeyStep == 0) || (keyStates[6] < 0 && secretKeyStep == 1) || (keyStates[6] < 0 && secretKeyStep == 2) || (keyStates[4] < 0 && secretKeyStep == 3) || (keyStates[2] < 0 && secretKeyStep == 4) || (keyStates[6] < 0 && secretKeyStep == 5))
            {
                secretKeyStep++;
                return;
            }
            // At step 6, key 3 opens level select starting at level index 0, and key 6 sets
            // cheatUnlocked instead.
            if(keyStates[3] < 0 && secretKeyStep == 6)
            {
                levelCursor = 0;
                setScreenState(50);
                return;
            }
            if(keyStates[6] < 0 && secretKeyStep == 6)
            {
                cheatUnlocked = true;
                return;
            }
            if(keyStates[11] < 0)
            {
                secretKeyStep = 0;
                return;
            }
            break;

        case 49:
            if(screenReshown)
            {
                if(pauseResumeState[0] == 8)
                {
                    Level.drawBoard(graphics);
                    drawTopBarLeft(!hudHidden);
                    drawTopBarRight(!hudHidden, topBarShowsGold);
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
                if(!stepSetUp)
                {
                    pauseMenuOpenTime = (int)clockMillis;
                    forceRedraw = true;
                    cursorPos = 0;
                    stepSetUp = true;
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
                // pauseResumeState holds the paused screen as {screen, subState, stepSetUp (1 means
                // true), cursorPos}, and resuming restores all four.
                case 0:
                    stepSetUp = false;
                    cursorPos = (byte)pauseResumeState[3];
                    stepSetUp = pauseResumeState[2] == 1;
                    subState = pauseResumeState[1];
                    setScreenState(pauseResumeState[0]);
                    clearKeys();
                    forceRedraw = true;
                    // Resuming into screen 35 always restarts at substate 91, clears both flag
                    // arrays and refunds one death, never going below 0.
                    if(screenState == 35)
                    {
                        subState = 91;
                        for(int i = 0; i < cutsceneActorAnimated.length; i++)
                        {
                            cutsceneActorAnimated[i] = false;
                        }

                        for(int i = 0; i < cutsceneActorShown.length; i++)
                        {
                            cutsceneActorShown[i] = false;
                        }

                        if(nextCutsceneIndex > 0)
                        {
                            nextCutsceneIndex--;
                        }
                    }
                    if(soundOn)
                    {
                        System.err.println(new StringBuffer().append("====").append(GloftDEHO.currentSounds[0]).append("   ").append(prePauseSoundId).toString());
                        if(GloftDEHO.currentSounds[0] == prePauseSoundId && prePauseSoundId != -1)
                        {
                            GloftDEHO.resumeSound(0);
                            System.err.println("INGAME_MENU.ACTION_RESUME");
                        }
                    }
                    // Time spent paused, measured from pauseMenuOpenTime, is added to pauseClock and
                    // dieLandTime, and pauseStart restarts now.
                    pauseClock += elapsedSince(pauseMenuOpenTime);
                    pauseStart = (int)clockMillis;
                    dieLandTime += elapsedSince(pauseMenuOpenTime);
                    return;

                case 1:
                    if(boardUnitList != null)
                    {
                        // Units are taken one past the index, so unit 0 is skipped. Only units
                        // whose index is in boardUnitList are reset to animation 0.
                        for(int i = 0; i < unitCount; i++)
                        {
                            if(!isNotInList(boardUnitList, i))
                            {
                                animations[units[i + 1].spriteIds[0]].setAnimation(0);
                            }
                        }

                    }
                    menuIndex = 1;
                    cursorPos = -1;
                    subState = 168;
                    return;

                case 2:
                    stepSetUp = false;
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
                if(!stepSetUp)
                {
                    startWaveEffect(1);
                    stepSetUp = true;
                    animDone = false;
                }
                if(!animDone)
                {
                    drawWaveEffect(1);
                    graphics.setClip(0, 0, 128, 116);
                    drawTopBarRight(false, topBarShowsGold);
                    drawTopBarLeft(false);
                    break;
                }
                stepSetUp = false;
                subState = 113;
                break;

            case 167:
            {
                if(!stepSetUp)
                {
                    cursorPos = 0;
                    stepSetUp = true;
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
                    stepSetUp = false;
                    cursorPos = (byte)pauseResumeState[3];
                    stepSetUp = pauseResumeState[2] == 1;
                    subState = pauseResumeState[1];
                    setScreenState(pauseResumeState[0]);
                    clearKeys();
                    forceRedraw = true;
                    if(soundOn)
                    {
                        // With soundOn set, a resume continues the paused track when it matches
                        // prePauseSoundId. Otherwise sound 7 restarts for the listed screen and
                        // substate combinations.
                        int i = pauseResumeState[0];
                        if(GloftDEHO.currentSounds[0] == prePauseSoundId && prePauseSoundId != -1)
                        {
                            GloftDEHO.resumeSound(0);
                        } else
                        if(i == 0x23 || (i == 8 && centerX == 9) || (i == 0x21 && subState != 0x27 && subState != 0x2e && subState != 0x63 && subState != 0x64 && subState != 0x2f && subState != 0x30 && subState != 0x58 && subState != 0x5a && subState != 0x59) || (i == 0x22 &&  subState != 0x99 && subState != 0x9a && subState != 0x55 && subState != 0x56 && subState != 146))
                        {
                            GloftDEHO.playSound(7, 0, 1000);
                        }
                    }
                    pauseClock += elapsedSince(pauseMenuOpenTime);
                    pauseStart = (int)clockMillis;
                    dieLandTime += elapsedSince(pauseMenuOpenTime);
                }
                syncSave(true);
                break;
            }

            case 168:
                if(screenReshown)
                {
                    menuIndex = 1;
                }
                drawConfirmDialog();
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
                        menuBackdropDrawn = false;
                        loadBarTenths = 0;
                        drawLoadingScreen(false, false);
                        // A unloadStep of -1 means nothing is loaded. It is reset to 0 and the
                        // unload waits for a later frame.
                        if(unloadStep == -1)
                        {
                            unloadStep = 0;
                            break;
                        }
                        // Stages 0..7 are unloaded in turn, and the loading screen is redrawn
                        // after each one so progress stays visible.
                        for(int i = 0; i <= 7; i++)
                        {
                            unloadStep = (byte)i;
                            unloadStage(false);
                            drawLoadingScreen(false, false);
                        }

                        GloftDEHO.loadMainTexts("/24", 0, false);
                        GloftDEHO.loadTextTable("/24", 2, 1, true);
                        launchLoading = false;
                        stepSetUp = false;
                        cacheReady = true;
                        loadStep = 0;
                        // The loader at 102 finishes by jumping to queuedSubState, so 106 lands on
                        // the main menu. cacheReady makes the loader draw the menu background with
                        // progress.
                        queuedSubState = 106;
                        subState = 102;
                        initGame();
                        if(particleSlots != null)
                        {
                            clearParticles();
                        }
                        setScreenState(48);
                        levelCursor = -1;
                        secretKeyStep = 0;
                        return;
                    }
                    GloftDEHO.instance.destroyApp(true);
                    break;
                }
                subState = 113;
                cursorPos = 0;
                stepSetUp = false;
                break;

            default:
                break;
            }
            return;

        case 50: //select level
            graphics.setColor(0xffffff);
            graphics.setClip(0, 0, 128, 116);
            graphics.fillRect(0, 0, 128, 116);
            fonts[0].drawText(graphics, "SELECT THE LEVEL", 64, 0, 1 | 0x10, 0);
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
                    fonts[0].drawText(graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(i + 1)).toString(), xx, yy, 0x14, 2);
                } else
                {
                    fonts[0].drawText(graphics, new StringBuffer().append("LEVEL ").append(String.valueOf(i + 1)).toString(), xx, yy, 0x14, 0);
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
                // 23 set chapters 0..7. Any other level keeps the previous chapterIndex.
                Level.levelNumber = levelCursor;
                if(Level.levelNumber == 4)
                {
                    chapterIndex = 0;
                } else
                if(Level.levelNumber == 9)
                {
                    chapterIndex = 1;
                } else
                if(Level.levelNumber == 0xb)
                {
                    chapterIndex = 2;
                } else
                if(Level.levelNumber == 0xd)
                {
                    chapterIndex = 3;
                } else
                if(Level.levelNumber == 17)
                {
                    chapterIndex = 4;
                } else
                if(Level.levelNumber == 21)
                {
                    chapterIndex = 5;
                } else
                if(Level.levelNumber == 22)
                {
                    chapterIndex = 6;
                } else
                if(Level.levelNumber == 23)
                {
                    chapterIndex = 7;
                }
                menuBackdropDrawn = false;
                setScreenState(6);
                return;
            }
            break;

        case 58:
        {
            int waiting = 0;
            if(screenReshown)
            {
                firstFrameDone = false;
            }
            // firstFrameDone drives the phases. The first frame shows the dialog. The next frame
            // saves subState into returnState and sets up the minigame. Later frames redraw the
            // dialog until key 5 opens screen 59. With sound enabled the flag is cleared every
            // frame, so the opening dialog repeats.
            if(!firstFrameDone)
            {
                drawCardPanel(217, 229, 15, 218, -1, -1, true, 9);
                firstFrameDone = true;
            } else
            {
                if(!minigameStarted)
                {
                    loadLevel(24);
                    returnState = subState;
                    minigameStarted = true;
                    subState = 147;
                    balanceGameState[0] = 0;
                    balanceGameState[1] = 0;
                    balanceGameState[6] = 0;
                } else
                {
                    waiting = 1;
                }
                if(minigameStarted && keyStates[5] < 0)
                {
                    setScreenState(59);
                    firstFrameDone = false;
                    stepSetUp = false;
                    // -10000 is placed off any reachable position so no old cursor carries over.
                    cameraTargetX = -10000;
                    cameraTargetY = -10000;
                    jumpToMarker(0);
                    waiting = 0;
                    pauseKeyEnabled = false;
                }
            }
            if(waiting != 0)
            {
                drawCardPanel(217, 229, 15, 218, -1, -1, false, 9);
                // The first round counter advances 16 per waiting frame while the dialog is up. It
                // is zeroed again when the round starts.
                balanceGameState[1] += 16;
                return;
            }
            break;
        }

        case 59:
        {
            pauseKeyEnabled = false;
            if(balanceGameState[6] > 0)
            {
                fillRectColor(0, 0, 128, 116, 0);
            }
            graphics.translate(0, -17);
            graphics.setClip(0, 0, 128, 116);
            int leadIndex = Level.findObject(1, 0);
            Sprite2 lead = Level.actors[leadIndex];
            int secondIndex = Level.findObject(2, 0);
            Sprite2 second = Level.actors[secondIndex];
            int thirdIndex = Level.findObject(3, 0);
            Sprite2 third = Level.actors[thirdIndex];
            if(balanceGameState[6] > 0)
            {
                Level.drawBoard(graphics);
                pauseKeyEnabled = true;
            }
            graphics.translate(0, -17);
            // The position balanceGameState[2] stays within -127..127, so balance runs from 1 to 127 and
            // 64 is centred. For example, -50 gives 39.
            int balance = balanceGameState[2] / 2 + 64;
            switch(subState)
            {
            case 147:
            {
                // intro: set up the actors, then count down before the game starts
                if(balanceGameState[6] <= 2)
                {
                    if(balanceGameState[6] == 0)
                    {
                        panelMeasured = false;
                        balanceGameState[1] = 0;
                        balanceGameState[0] = 0;
                        balanceGameState[2] = 0;
                        balanceGameState[5] = 1;
                        balanceGameState[7] = 0;
                        balanceGameState[8] = 0;
                        balanceGameState[9] = 0;
                        balanceGameState[12] = 200;
                        sparklesActive = false;
                        Level.focusX = -1000;
                        Level.focusY = -1000;
                        lead.setAnimation(1);
                        second.setAnimation(lead.animation + 3);
                        second.posX = lead.posX;
                        second.posY = lead.posY;
                        Level.objectData[secondIndex][1] = Level.objectData[leadIndex][1];
                        Level.objectData[secondIndex][2] = Level.objectData[leadIndex][2];
                        third.setAnimation(lead.animation);
                        third.posX = lead.posX;
                        third.posY = lead.posY;
                        Level.objectData[thirdIndex][1] = Level.objectData[leadIndex][1];
                        Level.objectData[thirdIndex][2] = Level.objectData[leadIndex][2];
                        balanceGameState[6]++;
                        break;
                    }
                    if(balanceGameState[6] == 1)
                    {
                        balanceGameState[6]++;
                        break;
                    }
                    panelMeasured = false;
                    drawMessage(220, 0);
                    if(keyStates[5] < 0)
                    {
                        balanceGameState[6]++;
                        lastEventTime = clockMillis;
                    }
                    break;
                }
                // The countdown starts at balanceGameState[6]=3, so step runs 2, 3, 4, 5 and shows
                // messages 221 to 224. Each message is held at least 700 ms. When step reaches 5
                // the game moves to 150 in the same frame that message 224 is drawn.
                int step = balanceGameState[6] - 1;
                panelMeasured = false;
                drawMessageAt(221 + step - 2, 0, 0, true);
                long elapsed = clockMillis - lastEventTime;
                if(step != 1 && elapsed >= 700L || elapsed >= 1500L)
                {
                    balanceGameState[6]++;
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
                    sparklesActive = true;
                } else
                {
                    sparklesActive = false;
                }
                // The result message and the key-5 exit appear only once more than 1000 ms have
                // passed since lastEventTime. Only the winning state keeps animating the actors.
                if(clockMillis - lastEventTime > 1000L)
                {
                    panelMeasured = false;
                    if(subState == 149)
                    {
                        drawMessage(226, 0);
                    } else
                    {
                        drawMessage(225, 0);
                    }
                    if(keyStates[5] < 0)
                    {
                        setScreenState(60);
                    }
                }
                if(subState == 148)
                {
                    copyState(lead, second, third, leadIndex, secondIndex);
                }
                break;

            case 150:
            {
                // The phase comes from elapsed round time [1]. Under 15 s the tick is 200 ms. From
                // 15 s to 30 s it is 150 ms, and from 30 s on it is 100 ms. Later animations
                // switch only once the current one has finished.
                if(balanceGameState[1] < 15000)
                {
                    lead.setAnimation(1);
                    balanceGameState[12] = 200;
                } else
                if(balanceGameState[1] < 30000)
                {
                    if(lead.isFinished())
                    {
                        lead.setAnimation(2);
                        balanceGameState[12] = 150;
                    }
                } else
                if(lead.isFinished())
                {
                    lead.setAnimation(3);
                    balanceGameState[12] = 100;
                }
                Level.objectData[leadIndex][3] = (short)lead.animation;
                // The warning text blinks 250 ms on and 250 ms off during the first 2 s of each
                // speed-up, which are 15–17 s and 30–32 s.
                if((balanceGameState[1] >= 15000 && balanceGameState[1] <= 17000 || balanceGameState[1] >= 30000 && balanceGameState[1] <= 32000) && clockMillis % 500L < 250L)
                {
                    fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(227), 114, true), 64, 62, 17, 1, true);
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
                if(balanceGameState[11] <= -1000)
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
                copyState(lead, second, third, leadIndex, secondIndex);
                // balanceGameState[11] is a timer clamped to -1000..1000. Zone 2 runs it up by frame
                // time, zone 0 runs it down, and zone 1 resets it to 0. Reaching -1000 doubles the
                // score per tick and switches the second actor to animation 8. Reaching +1000 ends
                // the round.
                if(zone == 2)
                {
                    balanceGameState[11] += (int)frameDelta;
                    if(balanceGameState[11] > 1000)
                    {
                        balanceGameState[11] = 1000;
                    }
                } else
                if(zone == 0)
                {
                    balanceGameState[11] -= (int)frameDelta;
                    if(balanceGameState[11] < -1000)
                    {
                        balanceGameState[11] = -1000;
                    }
                } else
                {
                    balanceGameState[11] = 0;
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
                if(balanceGameState[8] >= 4)
                {
                    push = -4;
                } else
                if(balanceGameState[8] <= -4)
                {
                    push = 4;
                } else
                {
                    balanceGameState[8] = 0;
                }
                // One gameplay tick runs each time the accumulated frame time [9] reaches the tick
                // length [12]. The tick length is 200, 150 or 100 ms depending on the phase.
                if(balanceGameState[9] >= balanceGameState[12])
                {
                    // Score per tick is 10 in zone 0, or 20 once the steady timer sits at -1000.
                    // Zone 1 scores 2 and zone 2 scores nothing.
                    if(zone == 0)
                    {
                        if(balanceGameState[11] <= -1000)
                        {
                            balanceGameState[0] += 20;
                        } else
                        {
                            balanceGameState[0] += 10;
                        }
                    } else
                    if(zone == 1)
                    {
                        balanceGameState[0] += 2;
                    } else
                    if(zone == 2)
                    {
                        balanceGameState[0] += 0;
                    }
                    int roll;
                    // A lead of 500 ms or more in the current drift direction, a player push this
                    // tick, and not being off balance are all required before the drift direction
                    // [5] can flip. The flip also needs a random roll of at most 10. A flip clears
                    // the lead counter [10].
                    if(balanceGameState[10] >= 500 && (zone == 0 || zone == 1) && push != 0 && (roll = GloftDEHO.random(0, 101)) <= 10)
                    {
                        balanceGameState[5] *= -1;
                        balanceGameState[10] = 0;
                    }
                    // The tick length is subtracted rather than [9] being zeroed, so leftover
                    // milliseconds carry into the next tick. With [9]=230 and [12]=200, the next
                    // tick starts at 30.
                    balanceGameState[9] -= balanceGameState[12];
                    int drift = 2 * balanceGameState[5];
                    balanceGameState[7] += drift;
                    balanceGameState[7] = GloftDEHO.clamp(balanceGameState[7], -10, 10);
                    balanceGameState[8] += push;
                    balanceGameState[8] = GloftDEHO.clamp(balanceGameState[8], -15, 15);
                    // The position moves by drift plus push, then is clamped to ±127. With drift
                    // 10 and push -4 the position rises by 6, so balance rises by 3.
                    balanceGameState[2] += balanceGameState[7] + balanceGameState[8];
                    balanceGameState[2] = GloftDEHO.clamp(balanceGameState[2], -127, 127);
                }
                balanceGameState[1] += (int)frameDelta;
                balanceGameState[9] += (int)frameDelta;
                // [10] grows while the drift speed [7] agrees in sign with the direction [5]. Zero
                // counts for either direction.
                if(balanceGameState[7] >= 0 && balanceGameState[5] > 0 || balanceGameState[7] <= 0 && balanceGameState[5] < 0)
                {
                    balanceGameState[10] += (int)frameDelta;
                }
                // The round is won by lasting 30000 ms of accumulated frame time.
                if(balanceGameState[1] >= 30000)
                {
                    second.setAnimation(8);
                    subState = 148;
                }
                // A fall before 30 s is a loss (149). If the clock has also reached 30 s in the
                // same frame, the round counts as a win (148). The third actor is moved to -1000
                // in both cases.
                if(balanceGameState[11] >= 1000)
                {
                    second.setAnimation(9);
                    second.posX = lead.posX;
                    second.posY = lead.posY;
                    Level.objectData[secondIndex][1] = Level.objectData[leadIndex][1];
                    Level.objectData[secondIndex][2] = Level.objectData[leadIndex][2];
                    Level.objectData[thirdIndex][1] = -1000;
                    Level.objectData[thirdIndex][2] = -1000;
                    if(balanceGameState[1] >= 30000)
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
            if(subState != 147 || balanceGameState[6] > 1)
            {
                drawBalanceGauge(graphics, balance, 44, 77);
                // The shadow is drawn first: the black pass at offset 1, then the orange pass at
                // offset 0 over it.
                for(int offset = 1; offset >= 0; offset--)
                {
                    graphics.setColor(offset == 0 ? 16742400 : 0);
                    graphics.fillTriangle(40 + offset, 86 + offset + 20 - 9, 40 + offset, 77 + offset + 20 - 9, 36 + offset, 81 + offset + 20 - 9);
                    graphics.fillTriangle(90 + offset, 86 + offset + 20 - 9, 90 + offset, 77 + offset + 20 - 9, 94 + offset, 81 + offset + 20 - 9);
                }
            }
            if(balanceGameState[6] > 1)
            {
                graphics.setClip(0, 0, 128, 198);
                graphics.setColor(0);
                graphics.fillRect(0, 99, 128, 198);
                fillRectColor(0, 111, 128, 10, 6381921);
                if(balanceGameState[1] < 30000 || subState == 148 || subState == 149 || balanceGameState[1] % 500 < 250)
                {
                    // The progress bar fills 126 px over 30 s, so 15000 ms gives 63 px. After 30 s
                    // it blinks unless a result is showing.
                    fillRectColor(1, 112, 126 * balanceGameState[1] / 30000, 8, 65280);
                }
            }
            graphics.translate(0, 34);
            if(sparklesActive)
            {
                addSparkle();
                updateSparkles(true, 116, true);
            }
            if((subState == 148 || subState == 149) && updateBlink(500) && keyStates[14] >= 0)
            {
                fonts[0].drawText(graphics, GloftDEHO.getString(9), 64, 115, 33, 1, true);
            }
            if(balanceGameState[6] > 1 && keyStates[14] >= 0)
            {
                drawTitleBar(false, 18);
            }
            // Key 13 leaves the minigame for screen 14 at any point, including mid-round.
            if(keyStates[13] < 0)
            {
                setScreenState(14);
                return;
            }
            break;
        }

        case 60:
            pauseKeyEnabled = false;
            // The first frame only draws the loading background. The unloading and restoreLevel
            // happen on the next frame, so the background is already on screen while they run.
            if(!firstFrameDone)
            {
                graphics.setClip(0, 0, 128, 116);
                menuBackdropDrawn = false;
                loadBarTenths = 0;
                drawLoadingScreen(false, false);
                firstFrameDone = true;
                return;
            }
            clearParticles();
            unloadStep = 0;
            // This relies on unloadStage eventually setting unloadStep to -1. Until it does, the
            // loop keeps unloading within this one frame.
            while(unloadStep != -1)
            {
                unloadStage(false);
            }
            Log.debug("AFTER MASSIVE UNLOADING AFTER SALOON GAME");
            restoreLevel();
            return;

        default:
            break;
        }
    }


    /**
     * runs one frame of the current screen. Each screenState case draws its screen and advances
     * subState. stepSetUp is the per-state setup flag: a state does its one-time setup while
     * it is false and then sets it, and the code that switches to another state clears it first,
     * so the next state sets itself up again
     */
    final void updateFrame() throws Exception {
        switch (screenState) {
            case 24:
                generateBoard();
                mazeMarkPending = false;
                stepSetUp = false;
                setScreenState(30);
                waveNextScreen = 25;
                waveNextState = 142;
                return;
            case 25:
                if (forceRedraw || subState == 142) {
                    drawTopBarLeft(false);
                }
                switch (subState) {
                    case 142:
                        subState = 143;
                        topBarTextOffset = 10;
                        break;
                    case 143:
                        if (!mazeSliding) {
                            // keys 7 and 10 move along mazeCol and shift the cursor horizontally by
                            // 64 px. Keys 8 and 9 move along mazeRow and shift it vertically, with
                            // rising mazeRow moving up. A move needs the neighbour to be inside the
                            // 6x6 board and not 0
                            if (keyStates[7] > 0 && mazeCol > 0 && mazeCells[mazeRow][mazeCol - 1] != 0) {
                                mazeSliding = true;
                                animStart = (int) clockMillis;
                                animTargetX = cursorPixelX - 64;
                                animTargetY = cursorPixelY;
                                mazeCol--;
                                // stepping onto a cell already marked 2 ends the round as a
                                // failure (mazeOutcome 2)
                                if (mazeCells[mazeRow][mazeCol] == 2) {
                                    mazeOutcome = 2;
                                }
                                moveStart = (int) clockMillis;
                                mazeMarkPending = true;
                                heading = 1;
                            } else if (keyStates[8] > 0 && mazeRow < 5 && mazeCells[mazeRow + 1][mazeCol] != 0) {
                                mazeSliding = true;
                                animStart = (int) clockMillis;
                                animTargetY = cursorPixelY - 64;
                                animTargetX = cursorPixelX;
                                mazeRow++;
                                if (mazeCells[mazeRow][mazeCol] == 2) {
                                    mazeOutcome = 2;
                                }
                                moveStart = (int) clockMillis;
                                mazeMarkPending = true;
                                heading = 0;
                            } else if (keyStates[9] > 0 && mazeRow > 0 && mazeCells[mazeRow - 1][mazeCol] != 0) {
                                mazeSliding = true;
                                animStart = (int) clockMillis;
                                animTargetY = cursorPixelY + 64;
                                animTargetX = cursorPixelX;
                                mazeRow--;
                                if (mazeCells[mazeRow][mazeCol] == 2) {
                                    mazeOutcome = 2;
                                }
                                moveStart = (int) clockMillis;
                                mazeMarkPending = true;
                                heading = 2;
                            } else if (keyStates[10] > 0 && mazeCol < 5 && mazeCells[mazeRow][mazeCol + 1] != 0) {
                                mazeSliding = true;
                                animStart = (int) clockMillis;
                                animTargetX = cursorPixelX + 64;
                                animTargetY = cursorPixelY;
                                mazeCol++;
                                if (mazeCells[mazeRow][mazeCol] == 2) {
                                    mazeOutcome = 2;
                                }
                                moveStart = (int) clockMillis;
                                mazeMarkPending = true;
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
                                mazeSliding = false;
                                lastMoveTime = (int) clockMillis;
                                cursorPixelX = animTargetX;
                                cursorPixelY = animTargetY;
                            }
                            int markDelay;
                            // the cell is marked visited 200 ms into the slide. Marking happens
                            // after the check above, so the cell being entered is not seen as a
                            // revisit
                            if (mazeMarkPending && (markDelay = (int) (clockMillis - moveStart)) >= 200) {
                                mazeMarkPending = false;
                                mazeCells[mazeRow][mazeCol] = 2;
                            }
                        }
                        // mazeOutcome holds the outcome: 2 for a revisit, 1 when no cell still reads
                        // 1. isDialogOpen records success and picks the sound in state 144
                        if (mazeOutcome == 2) {
                            isDialogOpen = false;
                            stepSetUp = false;
                            subState = 144;
                        } else if (!mazeSliding) {
                            // the break only leaves the inner loop; the result is the same
                            int allVisited = 1;
                            for (int row = 0; row < 6; row++) {
                                for (int col = 0; col < 6; col++) {
                                    if (mazeCells[row][col] == 1) {
                                        allVisited = 0;
                                        break;
                                    }
                                }
                            }
                            if (allVisited != 0) {
                                mazeOutcome = 1;
                                isDialogOpen = true;
                                stepSetUp = false;
                                subState = 144;
                            }
                        }
                        Level.drawBoard(graphics);
                        drawGridScene();
                        fillRectColor(0, 17, 128, 16, 16777215);
                        drawSlidingTitle(false, false);
                        fonts[0].drawText(graphics, GloftDEHO.getString(113), 64, 0, 17, 0, 1);
                        fonts[0].drawText(graphics, GloftDEHO.getString(114), 64, 17, 17, 0);
                        break;
                    case 144:
                        if (!stepSetUp) {
                            stepSetUp = true;
                            animStart = (int) clockMillis;
                            mazeSliding = true;
                            if (isDialogOpen) {
                                playSfx(6, 0, 1);
                            } else {
                                playSfx(4, 0, 1);
                            }
                        }
                        Level.drawBoard(graphics);
                        drawGridScene();
                        topBarTextOffset = 7;
                        drawTopBarRight(false, false);
                        minigameSuccess = isDialogOpen;
                        // the result shows after 800 ms. Key 5 leaves after that, and at 3800 ms
                        // the state leaves without input
                        if (elapsedSince(animStart) > 800) {
                            drawResultScreen(0, false);
                        }
                        if (elapsedSince(animStart) > 800 && keyStates[5] < 0 || elapsedSince(animStart) > 3800) {
                            stepSetUp = false;
                            topBarTextOffset = 0;
                            centerOnUnitNoLift(turnUnit);
                            topBarTextOffset = 0;
                            setScreenState(30);
                            waveNextScreen = 8;
                            waveNextState = 49;
                            goldReward = 5;
                        }
                        break;
                    case 145:
                        centerOnUnitNoLift(turnUnit);
                        topBarTextOffset = 0;
                        setScreenState(30);
                        waveNextScreen = 8;
                        waveNextState = 50;
                        Level.drawBoard(graphics);
                        drawGridScene();
                        fonts[0].drawText(graphics, GloftDEHO.getString(0), 64, 0, 17, 0);
                        if (!stepSetUp) {
                            stepSetUp = true;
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
                if (keyStates[6] < 0 && subState != 39 && (subState != 88 || subState == 88 && stepSetUp)
                        && Level.levelNumber != 23 && Level.levelNumber != 17) {
                    autoAdvance = true;
                }
                if (autoAdvance) {
                    autoAdvance = false;
                    hasPendingAction = false;
                    resetAfterRound(true, turnUnit);
                    invulnerable = false;
                    restartSlotCycle(true);
                    stepSetUp = false;
                    if (soundOn) {
                        GloftDEHO.stopSound(0);
                    }
                    topBarRightDirty = true;
                    // screen 8 is the default. The paths that continue with state 153 switch to
                    // screen 34 instead
                    int nextScreen = 8;
                    if (isLocked2) {
                        topBarRightDirty = true;
                        topBarLeftDirty = true;
                        subState = 1;
                    } else if (!boardChanged) {
                        placeCamera(4, false);
                        if (Level.isSpecial) {
                            subState = 9;
                        } else {
                            subState = 64;
                        }
                        isPending = false;
                        isBlocked = false;
                    } else {
                        if (Level.isSpecial) {
                            subState = 153;
                            nextScreen = 34;
                            turnUnit = opponentUnit;
                            stepSetUp = false;
                        } else {
                            advanceStep(true);
                            // when the unit's owner equals slotCount, the round continues on
                            // screen 34 with the other unit active
                            if (units[turnUnit].progress == slotCount) {
                                nextScreen = 34;
                                subState = 153;
                                turnUnit = opponentUnit;
                                stepSetUp = false;
                            } else {
                                endUnitGesture(turnUnit);
                                centerOnUnitNoLift(turnUnit);
                                subState = 9;
                                isPending = false;
                                topBarShowsGold = true;
                                topBarRightDirty = true;
                            }
                        }
                        boardChanged = false;
                        isBlocked = false;
                    }
                    setScreenState(nextScreen);
                    skipDraw = false;
                    // cutscenes may have changed unit states, so they are reset for units
                    // 1..unitCount. Idle animations restart for units not flagged in boardUnitList,
                    // which is 0-based, hence unitNo + 1
                    if (unitsNeedReset) {
                        unitsNeedReset = false;
                        for (int unitNo = 1; unitNo <= unitCount; unitNo++) {
                            Level.setUnitState(unitNo, Level.findObject(26, -1), false);
                        }
                        for (int unitNo = 0; unitNo < unitCount; unitNo++) {
                            if (!isNotInList(boardUnitList, unitNo)) {
                                animations[units[unitNo + 1].spriteIds[0]].setAnimation(0);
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
                        redrawSlotPanel();
                        // two-entry menu; the index wraps in both directions
                        if (keyStates[1] < 0) {
                            choiceIndex--;
                            if (choiceIndex < 0) {
                                choiceIndex = 1;
                            }
                        } else if (keyStates[2] < 0) {
                            choiceIndex = (choiceIndex + 1) % 2;
                        }
                        // this state lasts two frames: the first only arms stepSetUp, and the
                        // second moves on to state 40
                        if (!stepSetUp) {
                            panelMeasured = false;
                            stepSetUp = true;
                            break;
                        }
                        isConfirmed = false;
                        stepSetUp = false;
                        panelMeasured = false;
                        isLocked2 = true;
                        subState = 40;
                        break;
                    case 40:
                        if (!stepSetUp) {
                            playSfx(7, 0, 1000);
                            stepSetUp = true;
                            stageBarHeight = 23;
                            initSlot(0, 5);
                            break;
                        }
                        if (isConfirmed) {
                            skipDraw = true;
                            subState = 41;
                            stepSetUp = false;
                            // when the first command of the first window is type 8, its two
                            // arguments go to centerOnTile and the board is redrawn before the
                            // cutscene starts
                            if (levelScripts[0][0][0] == 8) {
                                centerOnTile(levelScripts[0][0][1], levelScripts[0][0][2], 0);
                                Level.needsRedraw = true;
                                Level.drawBoard(graphics);
                            }
                            startWaveEffect(-1);
                        }
                        drawDialog(false, -1, 35, false);
                        fillRectColor(0, 89, 128, 22, 16777215);
                        fillRectColor(0, 91, 128, 18, 6328552);
                        fillRectColor(0, 111, 128, 3, 0);
                        drawBandPanel(64, 52, 2);
                        fillRectColor(0, 18, 128, 17, 12594220);
                        fillRectColor(0, 18, 128, 1, 12632256);
                        fonts[0].drawText(graphics, GloftDEHO.getString(0, 2), 64, 18, 17, 1, false);
                        fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(entryValue, 2), 112, false), 64, 63, 3, 0);
                        fonts[0].drawText(graphics, new StringBuffer().append(GloftDEHO.getString(271)).append(chapterIndex + 1).toString(), 13, 8, 6, 0,
                                true);
                        redrawSlotPanel();
                        if (isConfirmed) {
                            findTableEntry(0, 1);
                            advanceReady = readTableEntry();
                        }
                        // each key 5 press reads the next table entry. Once a read has returned
                        // true, the next press confirms
                        if (keyStates[5] < 0 && !isConfirmed) {
                            if (advanceReady) {
                                isConfirmed = true;
                                restartSlotCycle(true);
                                lastTickTime = (int) clockMillis;
                                break;
                            }
                            advanceReady = readTableEntry();
                        }
                        break;
                    case 41:
                        if (!animDone) {
                            drawWaveEffect(-1);
                            graphics.setClip(0, 0, 128, 116);
                            drawBoxSimple(stageBarHeight, 0, 0, false);
                            break;
                        }
                        // an entryCutscene other than -1 means the entry has a cutscene. Screen 35
                        // plays it, then returns to cutsceneReturnScreen with subState cutsceneReturnState
                        if (entryCutscene != -1) {
                            unitsNeedReset = true;
                            cutsceneReturnScreen = 33;
                            cutsceneReturnState = 43;
                            setScreenState(35);
                            subState = 91;
                        } else {
                            panelMeasured = false;
                            startPanel(0);
                            subState = 42;
                        }
                        stepSetUp = false;
                        clearKeys();
                        break;
                    case 42:
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawMessage(entryValue, 2);
                        drawBoxSimple(stageBarHeight, 0, 0, false);
                        redrawSlotPanel();
                        if (keyStates[5] < 0) {
                            subState = 43;
                        }
                        break;
                    case 43:
                        if (advanceReady) {
                            startPanel(0);
                            subState = 44;
                            // entry 2 is tried first. Without it, the text jumps to entry 3 in
                            // state 46
                            if (!findTableEntry(0, 2)) {
                                findTableEntry(0, 3);
                                subState = 46;
                            }
                            panelMeasured = false;
                            stepSetUp = false;
                            readTableEntry();
                            advanceReady = false;
                            break;
                        }
                        advanceReady = readTableEntry();
                        if (entryCutscene != -1) {
                            cutsceneReturnScreen = 33;
                            cutsceneReturnState = 43;
                            setScreenState(35);
                            subState = 91;
                        } else {
                            startPanel(0);
                            subState = 42;
                        }
                        stepSetUp = false;
                        panelMeasured = false;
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
                                    setScreenState(34);
                                    subState = 84;
                                }
                                lastTickTime = (int) clockMillis;
                                stepSetUp = false;
                            } else {
                                panelHidden = false;
                                panelMeasured = false;
                                advanceReady = readTableEntry();
                                if (entryCutscene != -1) {
                                    unitsNeedReset = true;
                                    panelHidden = true;
                                    cutsceneReturnScreen = 33;
                                    cutsceneReturnState = 45;
                                    drawBoxSimple(stageBarHeight, 0, 0, false);
                                    setScreenState(35);
                                    subState = 91;
                                } else if (advanceReady) {
                                    oneShotDone = false;
                                    restartSlotCycle(true);
                                }
                            }
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(stageBarHeight, 0, 0, false);
                        redrawSlotPanel();
                        if (!panelHidden) {
                            // entryArg 99 draws only the message. Any other value is drawn as a
                            // sprite before the text line
                            if (entryArg == 99) {
                                drawMessage(entryValue, 2);
                            } else {
                                drawSprite(graphics, entryArg, 0, 0, 116, frames, true);
                                drawTextBubble(entryValue, 2, 0, false);
                            }
                        }
                        if (advanceReady && !oneShotDone) {
                            oneShotDone = true;
                            if (soundOn) {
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
                                setScreenState(34);
                                subState = 84;
                            }
                            stepSetUp = false;
                            advanceReady = false;
                            break;
                        }
                        advanceReady = readTableEntry();
                        if (entryCutscene != -1) {
                            cutsceneReturnScreen = 33;
                            cutsceneReturnState = 45;
                            setScreenState(35);
                            subState = 91;
                        } else {
                            startPanel(0);
                            subState = 44;
                            if (advanceReady) {
                                if (soundOn) {
                                    GloftDEHO.stopSound(0);
                                    GloftDEHO.playSound(5, 0, 1);
                                }
                                lastTickTime = (int) clockMillis;
                                restartSlotCycle(true);
                            }
                        }
                        panelMeasured = false;
                        stepSetUp = false;
                        panelHidden = false;
                        break;
                    case 46:
                        if (!stepSetUp) {
                            skipDraw = false;
                            stepSetUp = true;
                            panelMeasured = false;
                            lastTickTime = (int) clockMillis;
                            startPanel(0);
                            centerOnObjectType(5, 20);
                            Level.drawBoard(graphics);
                            graphics.setClip(0, 0, 128, 116);
                            drawBoxSimple(stageBarHeight, 0, 0, false);
                            if (soundOn) {
                                GloftDEHO.stopSound(0);
                                GloftDEHO.playSound(5, 0, 1);
                            }
                            if (unitsNeedReset) {
                                unitsNeedReset = false;
                                for (int unitNo = 1; unitNo <= unitCount; unitNo++) {
                                    Level.setUnitState(unitNo, Level.findObject(26, -1), false);
                                }
                            }
                            break;
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawMessage(entryValue, 2);
                        drawBoxSimple(stageBarHeight, 0, 0, false);
                        redrawSlotPanel();
                        if (keyStates[5] < 0) {
                            // returnState 64 and 9 skip the wipe in state 99 and go through state 100
                            // without replacing returnState
                            if (returnState != 64 && returnState != 9) {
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
                        if (!stepSetUp) {
                            animateStageIntro(true, 6);
                            drawBanner(0);
                            // pendingAction 1 means sprite entryArg was reset in state 100; it
                            // is reset again once it finishes
                            if (pendingAction == 1 && isSpriteDone(entryArg)) {
                                resetSprite(entryArg);
                                pendingAction = 0;
                            }
                            // 800 ms after entry (barAnimStart, set in state 100) the round is
                            // committed, once
                            if (elapsedSince(barAnimStart) > 800) {
                                startPanel(0);
                                stepSetUp = true;
                                panelMeasured = false;
                                requestBoardRedraw();
                                if (returnState != 64 && returnState != 9) {
                                    playSfx(2, 0, 1);
                                }
                            }
                        } else {
                            drawTopBarLeft(true);
                            drawTopBarRight(true, topBarShowsGold);
                            drawBanner(0);
                            drawTextBubble(entryValue, 2, 0, true);
                            slotPanelShiftY = -2;
                            redrawSlotPanel();
                            slotPanelShiftY = 0;
                        }
                        if (stepSetUp && keyStates[5] < 0) {
                            if (advanceReady) {
                                subState = 48;
                            } else {
                                advanceReady = readTableEntry();
                            }
                            stepSetUp = false;
                        }
                        break;
                    case 48:
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        if (!stepSetUp) {
                            if (!manualStage) {
                                drawBoxSimple(23, 0, 0, false);
                            } else {
                                drawTopBarLeft(true);
                                drawTopBarRight(true, topBarShowsGold);
                            }
                            stepSetUp = true;
                            dialogDone = true;
                            restartSlotCycle(true);
                        }
                        setScreenState(39);
                        // returnState carries the subState that state 89 returns to, so it is saved and
                        // cleared before fading out
                        savedState = returnState;
                        returnState = 0;
                        startSlide(false, 8);
                        break;
                    case 88:
                        Level.drawBoard(graphics);
                        updateUnitGesture(actionAnimUnit);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        if (!stepSetUp) {
                            playUnitGesture(turnUnit, 2, 2);
                            boardChanged = true;
                            restartSlotCycle(true);
                            startPanel(0);
                            // actor positions are 8-bit fixed point, and the label sits 17 px
                            // below the actor
                            stagePlayerX = Level.actors[Level.goalActor].posX >> 8;
                            stagePlayerY = (Level.actors[Level.goalActor].posY >> 8) + 17;
                            byte spawnX = 0;
                            byte spawnY = 1;
                            if (!Level.isSpecial) {
                                spawnX = Level.spawnPoints[Level.spawnIndex][0];
                                spawnY = Level.spawnPoints[Level.spawnIndex][1];
                            }
                            // spawn points are used in turn and wrap around. Versus mode still
                            // advances the index but scrolls with the fixed offset (0, 1)
                            Level.spawnIndex = (Level.spawnIndex + 1) % Level.spawnPoints.length;
                            // unit positions use 64 units per cell, so >> 6 gives the cell
                            Level.spawnAt(units[turnUnit].position[0] >> 6, units[turnUnit].position[1] >> 6, false, spawnX, spawnY);
                            stepSetUp = true;
                            panelMeasured = false;
                        } else {
                            drawBanner(0);
                            drawTextBubble(stageMessageId, 0, 0, false);
                        }
                        if (stepSetUp && keyStates[5] < 0 && !actionAnimPlaying) {
                            if (Level.isSpecial) {
                                autoAdvance = false;
                                setScreenState(34);
                                subState = 153;
                                boardChanged = false;
                                turnUnit = opponentUnit;
                            } else {
                                subState = 90;
                            }
                            stepSetUp = false;
                        }
                        redrawSlotPanel();
                        break;
                    case 89:
                        if (!stepSetUp) {
                            centerOnObjectType(5, 0);
                            stageMessageId++;
                            stepSetUp = true;
                            panelMeasured = false;
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        drawBanner(0);
                        drawTextBubble(stageMessageId, 0, 0, false);
                        redrawSlotPanel();
                        if (stepSetUp && keyStates[5] < 0) {
                            centerOnUnitNoLift(turnUnit);
                            // returns to the subState carried in returnState
                            subState = returnState;
                            setScreenState(8);
                            isPending = false;
                            isBlocked = false;
                            boardChanged = false;
                            topBarShowsGold = true;
                            topBarRightDirty = true;
                        }
                        break;
                    case 90:
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        drawBanner(0);
                        if (!stepSetUp) {
                            actionStartTime = (int) clockMillis;
                            stepSetUp = true;
                            break;
                        }
                        drawFrameAt(0, 20, 128, 33, 12594220);
                        fonts[0].drawText(graphics, GloftDEHO.getString(26 + units[turnUnit].typeIndex), 64, 36, 33, 1, true);
                        drawLapTallyLower(58);
                        // the soft keys and the confirm key only work 2000 ms after this state was
                        // entered
                        if (elapsedSince(actionStartTime) > 2000) {
                            redrawSlotPanel();
                            if (keyStates[5] < 0) {
                                advanceStep(true);
                                if (units[turnUnit].progress == slotCount) {
                                    autoAdvance = false;
                                    setScreenState(34);
                                    subState = 153;
                                    boardChanged = false;
                                } else {
                                    subState = 89;
                                }
                                stepSetUp = false;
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
                                if (!stepSetUp) {
                                    coverWidth = 128;
                                    stepSetUp = true;
                                } else {
                                    centerOnObjectType(5, 0);
                                    skipDraw = false;
                                    if (unitsNeedReset) {
                                        unitsNeedReset = false;
                                        for (int unitNo = 1; unitNo <= unitCount; unitNo++) {
                                            Level.setUnitState(unitNo, Level.findObject(26, -1), false);
                                        }
                                    }
                                    setScreenState(47);
                                    subState = 94;
                                    stepSetUp = false;
                                }
                            }
                            Level.drawBoard(graphics);
                            graphics.setClip(0, 0, 128, 116);
                            drawBoxSimple(stageBarHeight, 0, 0, false);
                            graphics.setClip(0, 0, coverWidth, 116);
                            fillRectColor(0, 0, coverWidth, 116, 0);
                            if (Level.isSpecial) {
                                drawFrameAt(0, 8, 176, 18, 2932886);
                            }
                            drawBanner(0);
                            graphics.setClip(0, 0, 128, 116);
                            break;
                        }
                    case 100:
                        subState = 47;
                        stepSetUp = false;
                        barAnimStart = (int) clockMillis;
                        if (returnState != 64 && returnState != 9) {
                            // any returnState other than 64 and 9 is replaced by 57, and the owner's
                            // entry 5 is looked up
                            returnState = 57;
                            findTableEntry(units[turnUnit].progress, 5);
                        }
                        advanceReady = readTableEntry();
                        resetSprite(entryArg);
                        pendingAction = 1;
                        break;
                    default:
                        break;
                }
                drawScriptOverlay();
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
                    stepSetUp = false;
                    subState = 85;
                    unloadStep = 0;
                    if (soundOn) {
                        GloftDEHO.stopSound(0);
                    }
                }
                switch (subState) {
                    case 80:
                        {
                            units[enemyIndex].state = 0;
                            units[humanUnit].state = 0;
                            stepSetUp = false;
                            panelMeasured = false;
                            isLocked2 = false;
                            gainPending = false;
                            // the cutscene counter nextCutsceneIndex restarts at outroCutsceneStart before the outro
                            // table is read
                            nextCutsceneIndex = outroCutsceneStart;
                            // elapsed play time in whole seconds since playStart, leaving out
                            // pauseClock. With the clock at 95000, playStart at 10000 and
                            // pauseClock at 5000 it is 80
                            playSeconds = ((int) clockMillis - playStart - pauseClock) / 1000;
                            // levels with no outro entries go straight to the tally
                            if (Level.outroCounts[Level.levelNumber] == 0) {
                                subState = 85;
                                unloadStep = 0;
                                tallyStatsDone = false;
                                break;
                            }
                            findTableEntry(0, 6);
                            advanceReady = readTableEntry();
                            subState = 81;
                            skipDraw = true;
                            stageBarHeight = 23;
                            if (!GloftDEHO.isSoundPlaying(0)) {
                                playSfx(7, 0, 1000);
                            }
                            if (entryCutscene != -1) {
                                unitsNeedReset = true;
                                restartSlotCycle(true);
                                cutsceneReturnScreen = 34;
                                cutsceneReturnState = 82;
                                setScreenState(35);
                                subState = 91;
                            }
                            break;
                        }
                    case 81:
                        gainPending = false;
                        if (!stepSetUp) {
                            stepSetUp = true;
                            panelMeasured = false;
                            panelHidden = false;
                            pageShown = false;
                            restartSlotCycle(true);
                            startPanel(0);
                        }
                        if (keyStates[5] < 0) {
                            if (advanceReady) {
                                subState = 83;
                            } else {
                                panelHidden = false;
                                advanceReady = readTableEntry();
                                if (entryArg != 99) {
                                    resetSprite(entryArg);
                                }
                                if (entryCutscene != -1) {
                                    unitsNeedReset = true;
                                    panelHidden = true;
                                    restartSlotCycle(true);
                                    cutsceneReturnScreen = 34;
                                    cutsceneReturnState = 82;
                                    drawBoxSimple(stageBarHeight, 0, 0, false);
                                    setScreenState(35);
                                    subState = 91;
                                }
                            }
                            stepSetUp = false;
                            panelMeasured = false;
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        redrawSlotPanel();
                        if (!panelHidden) {
                            if (entryArg == 99) {
                                drawMessage(entryValue, 2);
                                break;
                            }
                            drawSprite(graphics, entryArg, 0, 0, 116, frames, true);
                            drawTextBubble(entryValue, 2, 0, false);
                        }
                        break;
                    case 82:
                        if (advanceReady) {
                            subState = 83;
                            stepSetUp = false;
                            startPanel(0);
                            break;
                        }
                        advanceReady = readTableEntry();
                        subState = 81;
                        pageShown = false;
                        break;
                    case 83:
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawBoxSimple(23, 0, 0, false);
                        redrawSlotPanel();
                        if (!stepSetUp) {
                            skipDraw = true;
                            findTableEntry(0, 10);
                            advanceReady = readTableEntry();
                            panelMeasured = false;
                            stepSetUp = true;
                            break;
                        }
                        drawMessage(entryValue, 2);
                        if (keyStates[5] < 0) {
                            if (advanceReady) {
                                subState = 84;
                                stepSetUp = false;
                                break;
                            }
                            advanceReady = readTableEntry();
                            panelMeasured = false;
                        }
                        break;
                    case 84:
                        graphics.setClip(0, 0, 128, 116);
                        drawDialog(false, -1, 19, false);
                        fillRectColor(0, 89, 128, 22, 16777215);
                        fillRectColor(0, 89, 128, 22, 6328552);
                        fillRectColor(0, 111, 128, 3, 0);
                        if (!stepSetUp) {
                            skipDraw = false;
                            panelMeasured = false;
                            restartSlotCycle(true);
                            initSlot(0, 9);
                            findTableEntry(0, 11);
                            advanceReady = readTableEntry();
                            stepSetUp = true;
                        } else {
                            drawBandPanel(56, 64, 2);
                            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(entryValue, 2), 112, false), 64, 58, 3, 0);
                            if (keyStates[5] < 0) {
                                if (advanceReady) {
                                    stepSetUp = false;
                                    if (Level.levelNumber != 23) {
                                        bonusPhase = 4;
                                        subState = 85;
                                        tallyStatsDone = false;
                                    } else {
                                        subState = 146;
                                    }
                                    unloadStep = 0;
                                    if (soundOn) {
                                        GloftDEHO.stopSound(0);
                                    }
                                } else {
                                    panelMeasured = false;
                                    advanceReady = readTableEntry();
                                }
                            }
                        }
                        redrawSlotPanel();
                        break;
                    case 85:
                        // a forced redraw or screenReshown reruns the setup below. It redraws the
                        // static parts and restarts the rows at phase 4, while tallyStatsDone keeps
                        // computeStats to one call per tally
                        if (forceRedraw || screenReshown) {
                            stepSetUp = false;
                        }
                        if (!stepSetUp) {
                            graphics.setClip(0, 0, 128, 116);
                            drawDialog(false, -1, 35, false);
                            drawBandPanel(43, 39, 2);
                            drawRow(true, false, 0);
                            drawRow(true, false, 1);
                            if (!Level.isSpecial) {
                                drawRow(true, false, 2);
                            }
                            drawFrameAt(0, 0, 176, 16, 2932886);
                            fonts[0].drawText(graphics, GloftDEHO.getString(304), 64, -1, 17, 1, true);
                            drawFooter(16092595);
                            drawStatus(totalPoints, true, false, false, true, -1, -1);
                        }
                        if (!stepSetUp) {
                            lastTickTime = (int) clockMillis;
                            bonusPhase = 4;
                            stepSetUp = true;
                            if (!tallyStatsDone) {
                                computeStats();
                                int keptBonus = totalPoints;
                                int keptRank = bestRank;
                                totalPoints = levelEndTally[7];
                                bestRank = levelEndTally[6];
                                totalPoints = keptBonus;
                                bestRank = keptRank;
                                tallyStatsDone = true;
                                // savedScore keeps the score from before any bonus, so a restart
                                // from state 86 can undo what was added
                                savedScore = totalPoints;
                            }
                        } else {
                            // in phase 8, key 5 or 800 ms moves on to the score count. In phases
                            // up to 6, key 5 jumps to the last row and sets autoAdvance, so all
                            // rows draw at once and the phase advances every frame
                            if (keyStates[5] < 0 || elapsedSince(lastTickTime) > 800) {
                                if (bonusPhase == 8) {
                                    stepSetUp = false;
                                    subState = 86;
                                    totalPoints = savedScore;
                                    unloadStep = 0;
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
                                    oneShotDone = false;
                                    Sprite.bold = false;
                                }
                                if (bonusPhase == 4 || autoAdvance) {
                                    // the time shows as used/limit in m:ss, where the limit is
                                    // levelTimeLimits in 30-second units. 80 s used against a cost of 5
                                    // shows 1:20/2:30
                                    fonts[0].drawText(graphics,
                                            new StringBuffer().append("").append(playSeconds / 60).append(":")
                                            .append(playSeconds % 60 < 10 ? "0" : "").append(playSeconds % 60).append("/")
                                            .append(levelTimeLimits[Level.levelNumber] * 30 / 60).append(":")
                                            .append(levelTimeLimits[Level.levelNumber] * 30 % 60 < 10 ? "0" : "").append(levelTimeLimits[Level.levelNumber] * 30 % 60)
                                            .toString(), 67, 17, 17, 0, true);
                                    if (elapsedSince(bonusTimer) > 400 || autoAdvance) {
                                        // the percentage appears 400 ms into the row, and a value
                                        // of 100 also draws sprite 12 beside it
                                        if ((percent = levelEndTally[0]) == 100) {
                                            drawSprite(graphics, 12, 37, 117, 20, frames, false);
                                        }
                                        fonts[0].drawText(graphics, new StringBuffer().append("").append(percent).append("%").toString(), 117,
                                                17, 24, 1, false);
                                    }
                                }
                                if (bonusPhase == 5 || autoAdvance) {
                                    fonts[0].drawText(graphics,
                                            new StringBuffer().append("").append(units[turnUnit].collected).append("/").append(levelItemTotals[Level.levelNumber])
                                            .toString(), 80, 33, 17, 0, true);
                                    if (elapsedSince(bonusTimer) > 400 || autoAdvance) {
                                        if ((percent = levelEndTally[2]) == 100) {
                                            drawSprite(graphics, 12, 37, 117, 36, frames, false);
                                        }
                                        fonts[0].drawText(graphics, new StringBuffer().append("").append(percent).append("%").toString(), 117,
                                                33, 24, 1, false);
                                    }
                                }
                                // in versus mode the coin row is skipped by forcing autoAdvance
                                if (bonusPhase == 6) {
                                    if (!Level.isSpecial) {
                                        fonts[0].drawText(graphics,
                                                new StringBuffer().append("").append(clearCount).append("/").append(clearTotal)
                                                .toString(), 80, 49, 17, 0, true);
                                        if (elapsedSince(bonusTimer) > 400 || autoAdvance) {
                                            if ((percent = levelEndTally[4]) == 100) {
                                                drawSprite(graphics, 12, 37, 117, 52, frames, false);
                                            }
                                            fonts[0].drawText(graphics, new StringBuffer().append("").append(percent).append("%").toString(),
                                                    117, 49, 24, 1, false);
                                        }
                                    } else {
                                        autoAdvance = true;
                                    }
                                }
                                // sound 2 plays once per row for a 100% value, but not while
                                // skipping
                                if (percent == 100 && !oneShotDone && !autoAdvance) {
                                    playSfx(2, 0, 1);
                                    oneShotDone = true;
                                }
                                // each row lasts 1000 ms. Phase 7 follows the coin row and shows
                                // bonusValue, which is taken from levelEndTally[5] here
                                if (elapsedSince(bonusTimer) > 1000 || autoAdvance) {
                                    bonusPhase++;
                                    bonusStarted = false;
                                    bonusValue = levelEndTally[5];
                                }
                            } else {
                                if (!bonusStarted) {
                                    setBlink(true);
                                    bonusTimer = (int) clockMillis;
                                    resetSprite(12);
                                    bonusStarted = true;
                                    bonusShown = 0;
                                }
                                fonts[0].drawText(graphics, GloftDEHO.getString(247), 40, 74, 10, 0, true);
                                // the bonus is not counted up: it shows at full value at once, and
                                // then phase 8 waits for the exit
                                if (bonusPhase != 8 && (bonusShown < bonusValue || autoAdvance)) {
                                    bonusShown = bonusValue;
                                    bonusPhase = 8;
                                    setBlink(true);
                                    lastTickTime = (int) clockMillis;
                                }
                                updateBlink(500);
                                if (blinkState) {
                                    // up to three digits are drawn as sprite frames 52 + digit,
                                    // with the hundreds digit left out below 100. 137 draws frames
                                    // 53, 55 and 59, then frame 65
                                    if (bonusShown / 100 > 0) {
                                        drawSprite(graphics, 5, 52 + bonusShown / 100, 92, 67, frames, true);
                                    }
                                    drawSprite(graphics, 5, 52 + bonusShown % 100 / 10, 99, 67, frames, true);
                                    drawSprite(graphics, 5, 52 + bonusShown % 100 % 10, 107, 67, frames, true);
                                    drawSprite(graphics, 5, 65, 116, 67, frames, true);
                                }
                            }
                        }
                        drawMenuSoftKey();
                        break;
                    case 86:
                        {
                            boolean showGain = false;
                            int gainLabel = -1;
                            int gainAmount = -1;
                            // a forced redraw or screenReshown during the count goes back to state
                            // 85 with the saved score restored, so no bonus is added twice. Once
                            // the rank phases (5 and up) have started, it restarts the rank
                            // animation instead
                            if (!forceRedraw && !screenReshown) {
                                if (!stepSetUp) {
                                    graphics.setClip(0, 0, 128, 116);
                                    if (bonusPhase >= 5) {
                                        drawDialog(false, -1, 35, false);
                                    }
                                    drawFooter(16092595);
                                    drawStatus(totalPoints, true, false, false, true, -1, -1);
                                    lastTickTime = (int) clockMillis;
                                    stepSetUp = true;
                                    if (bonusPhase < 5) {
                                        bonusPhase = 0;
                                        playSfx(5, 0, 1);
                                    }
                                    // pendingScore starts from the score before this count, so
                                    // skipping and watching end at the same total
                                    pendingScore = totalPoints;
                                }
                                // key 5 before phase 4 adds all three terms at once: bonusValue *
                                // 10, levelEndTally[1] * 20 and levelEndTally[3] * 20. With 37, 2 and
                                // 3 that is 370 + 40 + 60 = 470
                                if (keyStates[5] < 0 && bonusPhase < 4) {
                                    pendingScore += bonusValue * 10;
                                    pendingScore += levelEndTally[1] * 10 * 2;
                                    pendingScore += levelEndTally[3] * 20;
                                    totalPoints = pendingScore;
                                    bonusPhase = 4;
                                    clearKeys();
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
                                        totalPoints += bonusValue * 10;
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
                                    if (levelEndTally[1] > 0) {
                                        if (!bonusStarted) {
                                            totalPoints += levelEndTally[1] * 10 * 2;
                                            bonusStarted = true;
                                        }
                                        gainLabel = 244;
                                        gainAmount = levelEndTally[1] * 10 * 2;
                                        showGain = true;
                                    }
                                    if (elapsedSince(lastTickTime) > 1200 || levelEndTally[1] <= 0) {
                                        lastTickTime = (int) clockMillis;
                                        bonusPhase = 3;
                                        clearPending = false;
                                        bonusStarted = false;
                                    }
                                }
                                if (bonusPhase == 3) {
                                    if (levelEndTally[3] > 0) {
                                        if (!bonusStarted) {
                                            totalPoints += levelEndTally[3] * 20;
                                            bonusStarted = true;
                                        }
                                        gainLabel = 245;
                                        gainAmount = levelEndTally[3] * 20;
                                        showGain = true;
                                    }
                                    // the whole bonus is added to pendingScore here, as in the
                                    // skip path, so totalPoints and pendingScore agree when phase 4
                                    // begins
                                    if (elapsedSince(lastTickTime) > 800 || levelEndTally[3] <= 0) {
                                        pendingScore += bonusValue * 10;
                                        pendingScore += levelEndTally[1] * 10 * 2;
                                        pendingScore += levelEndTally[3] * 20;
                                        lastTickTime = (int) clockMillis;
                                        bonusPhase = 4;
                                        oneShotDone = false;
                                    }
                                }
                                // phase 4 waits for key 5, then commits the total and moves to the
                                // exit state
                                if (bonusPhase == 4 && keyStates[5] < 0) {
                                    totalPoints = pendingScore;
                                    stepSetUp = false;
                                    subState = 146;
                                    unloadStep = 0;
                                    unitAnimsReset = true;
                                }
                                if (bonusPhase == 5) {
                                    graphics.setClip(0, 0, 128, 116);
                                    drawBandPanel(43, 39, 2);
                                    fillRectColor(0, 32, 128, 12, 16092595);
                                    drawLineColor(0, 45, 128, 45, 16092595);
                                    fonts[0].drawText(graphics, GloftDEHO.getString(263), 64, 32, 33, 0);
                                    graphics.setClip(0, 65, 128, 51);
                                    drawBannerAt(2, 15);
                                    if (isSpriteDone(35)) {
                                        resetSprite(35);
                                        bonusPhase = 6;
                                        lastTickTime = (int) clockMillis;
                                        panelMeasured = false;
                                        setBlink(true);
                                        bonusStarted = false;
                                    }
                                }
                                if (bonusPhase == 6) {
                                    if (!bonusStarted) {
                                        bonusStarted = true;
                                        drawBandPanel(43, 39, 2);
                                        fillRectColor(0, 32, 128, 12, 16092595);
                                        drawLineColor(0, 45, 128, 45, 16092595);
                                    }
                                    fonts[0].drawText(graphics, GloftDEHO.getString(263), 64, 32, 33, 0);
                                    fonts[0].drawText(graphics, GloftDEHO.getString(266 + bestRank), 64, 40, 3, 1, true);
                                    fillRectColor(0, 65, 128, 24, -5645569);
                                    fillRectColor(0, 90, 128, 2, -1);
                                    graphics.setClip(0, 65, 128, 51);
                                    drawBannerAt(0, 15);
                                    graphics.setClip(0, 0, 128, 116);
                                    drawTextBubbleRaised(264, 0, 0, true, 15);
                                    if (keyStates[5] < 0) {
                                        stepSetUp = false;
                                        subState = 146;
                                        unloadStep = 0;
                                        GloftDEHO.stopSound(0);
                                    }
                                }
                            } else {
                                stepSetUp = false;
                                if (bonusPhase < 5) {
                                    bonusPhase = 4;
                                    subState = 85;
                                    autoAdvance = true;
                                    totalPoints = savedScore;
                                } else {
                                    bonusPhase = 5;
                                    resetSprite(35);
                                }
                            }
                            graphics.setClip(0, 80, 128, 36);
                            drawFooter(16092595);
                            // gainLabel and gainAmount stay -1 when the current phase has nothing
                            // to show
                            drawStatus(totalPoints, bonusPhase <= 4, showGain, bonusPhase >= 4, bonusPhase <= 4, gainLabel, gainAmount);
                            drawMenuSoftKey();
                            break;
                        }
                    case 146:
                        if (forceRedraw) {
                            unloadStep = -1;
                            if (unlockScreen != -1) {
                                graphics.setClip(0, 0, 128, 116);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 128, 116);
                                fonts[0].drawText(graphics, GloftDEHO.getString(96), 64, 58, 3, 1, true);
                            } else {
                                graphics.setClip(0, 0, 128, 116);
                                menuBackdropDrawn = false;
                                // endCode 2 comes from the first choice in state 154. It selects
                                // the other menu background and sets loadBarTenths to 0
                                loadBarTenths = endCode != 2 ? 1 : 0;
                                drawLoadingScreen(false, endCode == 2);
                                firstFrameDone = true;
                            }
                        }
                        if (!stepSetUp) {
                            stepSetUp = true;
                            unlockScreen = -1;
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
                                            progressFlags[7] = true;
                                            // unlockScreen and unlockTitleText are reused here as the
                                            // scene to open and the string to show. unlockScreen stays
                                            // -1 when nothing unlocks
                                            unlockScreen = 58;
                                            unlockTitleText = 229;
                                        } else if (eventType == 2) {
                                            progressFlags[6] = true;
                                            unlockScreen = 21;
                                            unlockTitleText = 230;
                                        } else if (eventType == 3) {
                                            progressFlags[5] = true;
                                            unlockScreen = 9;
                                            unlockTitleText = 231;
                                        } else {
                                            // type 0 advances to the next level without stopping
                                            // the scan, so later entries are compared against the
                                            // new level number
                                            Level.levelNumber++;
                                            setScreenState(5);
                                        }
                                    }
                                    if (unlockScreen != -1) {
                                        // the first unlocking event wins, and its position in the
                                        // list picks the description string
                                        unlockDescText = 237 + eventNo;
                                        break;
                                    }
                                }
                            }
                        }
                        // unloadStep steps through -1, -2 and -3. At -1 the unlock animation loads,
                        // or the state jumps to -3 when nothing unlocked. At -2 the animation
                        // plays. At -3 it is freed and the screen is left. Here only the forced
                        // redraw above sets -1
                        if (unloadStep == -1) {
                            if (unlockScreen == -1) {
                                unloadStep = -3;
                                break;
                            }
                            GloftDEHO.openPack("/27");
                            Level.cutsceneSprites = new Sprite[1];
                            loadAnimFromBytes(0, Level.cutsceneSprites, 0, true, true, 1);
                            currentAnim = new Sprite2(Level.cutsceneSprites[0], 54, 53, null);
                            currentAnim.flags |= 0x20;
                            currentAnim.setAnimation(0);
                            unloadStep = -2;
                            break;
                        }
                        if (unloadStep == -2) {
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
                            if (!currentAnim.isFinished()) {
                                currentAnim.advance();
                            } else if (currentAnim.animation == 0) {
                                setBlink(true);
                                currentAnim.setAnimation(1);
                            }
                            fillRectColor(0, 11, 128, 2, 1089535);
                            fonts[0].drawText(graphics, GloftDEHO.getString(232), 64, 3, 17, 0);
                            if (currentAnim.isFinished() && currentAnim.animation == 1) {
                                fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(unlockTitleText), 128, true), 64, 16, 17, 1);
                                updateBlink(400);
                                if (blinkState) {
                                    fonts[0].drawText(graphics, GloftDEHO.getString(9), 64, 116, 33, 0, true);
                                }
                                fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(unlockDescText), 126, false), 64, 96, 3, 0, false);
                                if (keyStates[5] < 0) {
                                    unloadStep = -3;
                                }
                            }
                            break;
                        }
                        if (unloadStep == -3) {
                            // the unlock sprites are dropped before leaving. Scene 5 is the
                            // fallback when nothing unlocked
                            currentAnim = null;
                            Level.cutsceneSprites = null;
                            slideTextId = 52;
                            boardDrawEnabled = false;
                            if (unlockScreen == -1) {
                                setScreenState(5);
                                break;
                            }
                            setScreenState(unlockScreen);
                            break;
                        }
                        if (unloadStep == 0) {
                            pauseKeyEnabled = false;
                            if (unlockScreen != -1) {
                                graphics.setClip(0, 0, 128, 116);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 128, 116);
                                fonts[0].drawText(graphics, GloftDEHO.getString(96), 64, 58, 3, 1, true);
                            } else {
                                graphics.setClip(0, 0, 128, 116);
                                menuBackdropDrawn = false;
                                loadBarTenths = endCode != 2 ? 1 : 0;
                                drawLoadingScreen(false, endCode == 2);
                                firstFrameDone = true;
                            }
                        }
                        unloadStage(true);
                        break;
                    case 153:
                        if (!stepSetUp) {
                            restartSlotCycle(true);
                            startPanel(0);
                            centerOnUnitNoLift(humanUnit);
                            playUnitGesture(humanUnit, 20, 1);
                            findTableEntry(0, 20);
                            advanceReady = readTableEntry();
                            // versus mode reads one more table entry before showing text
                            if (Level.isSpecial) {
                                advanceReady = readTableEntry();
                            }
                            panelMeasured = false;
                            stepSetUp = true;
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawHintBox(23, 0, 0, false, false);
                        if (entryArg != 35) {
                            drawSprite(graphics, entryArg, 0, 0, 116, frames, true);
                        } else {
                            drawBanner(0);
                        }
                        // entryValue 0 falls back to string 319
                        if (entryValue != 0) {
                            drawTextBubble(entryValue, 2, 0, false);
                        } else {
                            drawTextBubble(319, 0, 0, false);
                        }
                        if (!actionAnimPlaying) {
                            redrawSlotPanel();
                            if (keyStates[5] < 0) {
                                if (!advanceReady) {
                                    advanceReady = readTableEntry();
                                    panelMeasured = false;
                                } else {
                                    subState = 154;
                                    stepSetUp = false;
                                }
                            }
                        }
                        updateUnitGesture(actionAnimUnit);
                        break;
                    case 154:
                        if (!stepSetUp) {
                            actionApplied = false;
                            stepSetUp = true;
                            choiceIndex = 0;
                            restartSlotCycle(true);
                            setSlot(0, 0, 99, 15, 3);
                        }
                        Level.drawBoard(graphics);
                        graphics.setClip(0, 0, 128, 116);
                        drawHintBox(23, 0, 0, false, false);
                        scrollDirty = true;
                        drawSlotPanel(true, true);
                        if (keyStates[1] < 0) {
                            choiceIndex--;
                            if (choiceIndex < 0) {
                                choiceIndex = 1;
                            }
                        } else if (keyStates[2] < 0) {
                            choiceIndex++;
                            if (choiceIndex > 1) {
                                choiceIndex = 0;
                            }
                        }
                        drawFrameAt(0, 30, 176, 18, 12594220);
                        fonts[0].drawText(graphics, GloftDEHO.getString(313), 64, 31, 17, 1, true);
                        drawListPanel(258, true, 156, 2, choiceIndex, -1, 26, 50, 50, true, 0);
                        // nothing happens until key 5 or key 14 reads negative. Choice 0 ends with
                        // endCode 2, choice 1 with endCode 1
                        if (keyStates[5] >= 0 && keyStates[14] >= 0) {
                            break;
                        }
                        clearAllSlots();
                        if (choiceIndex == 0) {
                            stepSetUp = false;
                            subState = 146;
                            unloadStep = 0;
                            endCode = 2;
                            break;
                        }
                        stepSetUp = false;
                        subState = 146;
                        unloadStep = 0;
                        endCode = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 35:
                switch (subState) {
                    case 91:
                        drawBoxSimple(stageBarHeight, 0, 0, false);
                        cutsceneStart = (int) clockMillis;
                        panelMeasured = false;
                        if (cutsceneActorPos != null) {
                            cutsceneActorPos = null;
                        }
                        // each cutscene load gets a fresh 20-entry marker table
                        cutsceneActorPos = new int[20][2];
                        // nextCutsceneIndex serves as the cutscene counter: it picks the data to load, then
                        // moves on to the next one. A restart from state 93 steps it back, so the
                        // same data reloads
                        loadLevelData(nextCutsceneIndex);
                        nextCutsceneIndex++;
                        // the first frame of state 93 skips the board redraw
                        skipRedraw = true;
                        subState = 93;
                        break;
                    case 93:
                        {
                            // a forced redraw restarts the cutscene. State 91 reloads the same
                            // data, and clearing the flags lets the one-shot commands fire again
                            if (forceRedraw || screenReshown) {
                                subState = 91;
                                for (int flag = 0; flag < cutsceneActorAnimated.length; flag++) {
                                    cutsceneActorAnimated[flag] = false;
                                }
                                for (int flag = 0; flag < cutsceneActorShown.length; flag++) {
                                    cutsceneActorShown[flag] = false;
                                }
                                if (nextCutsceneIndex > 0) {
                                    nextCutsceneIndex--;
                                }
                            }
                            // key 6 skips the cutscene, except on levels 23 and 17
                            if (keyStates[6] < 0 && Level.levelNumber != 23 && Level.levelNumber != 17) {
                                autoAdvance = true;
                                Level.needsRedraw = true;
                                setScreenState(cutsceneReturnScreen);
                                subState = cutsceneReturnState;
                            }
                            // run the commands of the time window the cutscene clock is in
                            int event = 0;
                            while (event < eventWindowCount) {
                                // a window covers times after its start, up to and including its
                                // end. Windows that do not contain the clock are passed over. Once
                                // the clock is past the end of the last window the cutscene
                                // returns, so the last window must be the one that ends latest
                                if (elapsedSince(cutsceneStart) <= eventWindows[event][0] || elapsedSince(cutsceneStart) > eventWindows[event][1]) {
                                    if (elapsedSince(cutsceneStart) > eventWindows[eventWindowCount - 1][1]) {
                                        Level.needsRedraw = true;
                                        setScreenState(cutsceneReturnScreen);
                                        subState = cutsceneReturnState;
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
                                                activateSlot(levelScripts[event][cmd][1]);
                                            }
                                            break;
                                        case 3:
                                            if (isFirstFire) {
                                                deactivateSlot(levelScripts[event][cmd][1]);
                                            }
                                            break;
                                        case 4:
                                            if (isFirstFire) {
                                                saveSlotPosition(levelScripts[event][cmd][1]);
                                                moveSlotObject(levelScripts[event][cmd][1], levelScripts[event][cmd][2], levelScripts[event][cmd][3]);
                                                break;
                                            }
                                            // in the last 100 ms of the window the actor is put
                                            // exactly on the end cell, so integer steps or a late
                                            // frame cannot leave it short
                                            if (elapsedSince(cutsceneStart) - eventWindows[event][0] >= eventWindows[event][1] - eventWindows[event][0] - 100) {
                                                moveSlotObject(levelScripts[event][cmd][1], levelScripts[event][cmd][4] << 6, levelScripts[event][cmd][5] << 6);
                                                break;
                                            }
                                            // linear move in position units (cell << 6). Moving
                                            // from cell 2 to cell 5 over a window from 1000 to
                                            // 2000 ms gives, at 1500 ms, 128 + 192 * 500 / 1000 =
                                            // 224. A window must not have zero length
                                            moveSlotObject(levelScripts[event][cmd][1],
                                                    (levelScripts[event][cmd][2] << 6) + ((levelScripts[event][cmd][4] << 6) - (levelScripts[event][cmd][2] << 6))
                                                    * (elapsedSince(cutsceneStart) - eventWindows[event][0]) / (eventWindows[event][1] - eventWindows[event][0]),
                                                    (levelScripts[event][cmd][3] << 6) + ((levelScripts[event][cmd][5] << 6) - (levelScripts[event][cmd][3] << 6))
                                                    * (elapsedSince(cutsceneStart) - eventWindows[event][0]) / (eventWindows[event][1] - eventWindows[event][0]));
                                            break;
                                        case 5:
                                            if (isFirstFire) {
                                                showSlot(levelScripts[event][cmd][1]);
                                            }
                                            break;
                                        case 6:
                                            if (isFirstFire) {
                                                hideSlot(levelScripts[event][cmd][1]);
                                            }
                                            break;
                                        case 7:
                                            if (isFirstFire) {
                                                placeUnitWithAnim(levelScripts[event][cmd][1], levelScripts[event][cmd][6], levelScripts[event][cmd][2] << 6,
                                                        levelScripts[event][cmd][3] << 6);
                                                break;
                                            }
                                            // the same interpolation as command 4, but without the
                                            // snap near the end of the window
                                            placeUnitWithAnim(levelScripts[event][cmd][1], levelScripts[event][cmd][6],
                                                    (levelScripts[event][cmd][2] << 6) + ((levelScripts[event][cmd][4] << 6) - (levelScripts[event][cmd][2] << 6))
                                                    * (elapsedSince(cutsceneStart) - eventWindows[event][0]) / (eventWindows[event][1] - eventWindows[event][0]),
                                                    (levelScripts[event][cmd][3] << 6) + ((levelScripts[event][cmd][5] << 6) - (levelScripts[event][cmd][3] << 6))
                                                    * (elapsedSince(cutsceneStart) - eventWindows[event][0]) / (eventWindows[event][1] - eventWindows[event][0]));
                                            break;
                                        case 8:
                                            if (isFirstFire) {
                                                centerOnTileNoLift(levelScripts[event][cmd][1], levelScripts[event][cmd][2]);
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
                            drawBoxSimple(stageBarHeight, 0, 0, false);
                            if (entryValue != 0) {
                                drawMessage(entryValue, 2);
                            }
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 46:
                {
                    updateUnitGesture(actionAnimUnit);
                    Level.drawBoard(graphics);
                    graphics.setClip(0, 0, 128, 116);
                    drawBoxSimple(stageBarHeight, stageBarColor, stageBarStripeColor, true);
                    drawTopBarLeft(true);
                    drawTopBarRight(true, topBarShowsGold);
                    // units are numbered from 1 while letterbox is 0-based, hence the - 1
                    if (computerControlled[turnUnit - 1]) {
                        fillRectColor(0, 17, 128, 15, 0);
                        fillRectColor(0, 84, 128, 15, 0);
                        drawNameLabel();
                    }
                    if (!liftTrapActive && animating2) {
                        followUnitCamera(turnUnit, true);
                    }
                    Unit current = units[turnUnit];
                    Unit other = units[opponentUnit];
                    switch (subState) {
                        case 16:
                            if (!stepSetUp) {
                                playUnitGesture(turnUnit, 18, 1);
                                stepSetUp = true;
                                battleStart = (int) clockMillis;
                                current.startFlash();
                                break;
                            }
                            // the badge drops from screenPos[1] - 50 to 0 over 500 ms. With
                            // screenPos[1] at 90 it is at 20 after 250 ms
                            drawActionIcon(other.effectType, current.screenPos[0], current.screenPos[1] - 50 - (current.screenPos[1] - 50) * elapsedSince(battleStart) / 500);
                            if (!actionAnimPlaying && elapsedSince(battleStart) > 500) {
                                if (!effectShown) {
                                    centerOnUnit(opponentUnit, 20);
                                } else {
                                    centerOnObjectType(5, 20);
                                }
                                // the next state comes from effectNextStep
                                subState = effectNextStep;
                                battleStart = (int) clockMillis;
                                stepSetUp = false;
                            }
                            break;
                        case 17:
                            if (!stepSetUp) {
                                battleStart = (int) clockMillis;
                                stepSetUp = true;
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
                                drawActionIcon(other.effectType, other.screenPos[0], rise);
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
                            if (elapsedSince(battleStart) > 1750 && !actionAnimPlaying) {
                                // slideOffset 1 serves as a one-frame latch. The first frame past
                                // 1750 ms plays the opponent's gesture, and the next frame leaves the
                                // state
                                if (slideOffset == 0) {
                                    slideOffset = 1;
                                    playUnitGesture(opponentUnit, 20, 1);
                                    break;
                                }
                                stepSetUp = false;
                                effectNextStep = 5;
                                subState = 32;
                            }
                            break;
                        case 18:
                            if (!stepSetUp) {
                                canCancel = true;
                                battleStart = (int) clockMillis;
                                stepSetUp = true;
                                playUnitGesture(opponentUnit, 20, 1);
                                break;
                            }
                            if (!actionAnimPlaying) {
                                effectNextStep = 5;
                                glideUnitIndex = opponentUnit;
                                glideNextScreen = 46;
                                glideNextStep = 32;
                                setScreenState(8);
                                subState = 54;
                                stepSetUp = false;
                                goalReached = true;
                            }
                            break;
                        case 19:
                            if (!stepSetUp) {
                                battleStart = (int) clockMillis;
                                stepSetUp = true;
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
                            // stealAmount is set to 10 before the hit check in state 20
                            stealAmount = 10;
                            battlePortraitShown = false;
                            stepSetUp = false;
                            other.visible = true;
                            resetSprite(other.portraitId);
                            subState = 20;
                            break;
                        case 20:
                            if (!stepSetUp) {
                                drawSprite(graphics, other.portraitId, 1, 0, 116, frames, true);
                                if (isSpriteDone(other.portraitId)) {
                                    battleStart = (int) clockMillis;
                                    stepSetUp = true;
                                    panelMeasured = false;
                                    attackHit = true;
                                    // the hit fails when stealAmount exceeds the target's
                                    // maxDamage. A miss marks the target defeated with pose 8
                                    if (stealAmount > other.maxDamage) {
                                        attackHit = false;
                                    }
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 2000) {
                                other.visible = false;
                                stepSetUp = false;
                                battlePortraitShown = true;
                                if (!attackHit) {
                                    stealAmount = 0;
                                    effectNextStep = 5;
                                    startSlide(true, 8);
                                    subState = 32;
                                    other.defeated = true;
                                    other.pose = 8;
                                    break;
                                }
                                subState = 23;
                                break;
                            }
                            drawSprite(graphics, other.portraitId, 0, 0, 116, frames, true);
                            drawTextBubble(attackHit ? 206 : 207, 0, 0, true);
                            break;
                        case 21:
                            if (!stepSetUp) {
                                canCancel = true;
                                battleStart = (int) clockMillis;
                                flightLatched = false;
                                stepSetUp = true;
                                break;
                            }
                            if (elapsedSince(battleStart) > 800) {
                                if (flightLatched && riseDone) {
                                    if (!actionAnimPlaying && elapsedSince(battleStart) > 3000) {
                                        effectNextStep = 5;
                                        startSlide(true, 8);
                                        subState = 32;
                                        stepSetUp = false;
                                    }
                                    break;
                                }
                                if (animateRiseFromUnit(opponentUnit)) {
                                    retreatStep(opponentUnit, computerControlled[opponentUnit - 1]);
                                    playUnitGesture(opponentUnit, 20, 1);
                                }
                            }
                            break;
                        case 22:
                            if (!stepSetUp) {
                                battleStart = (int) clockMillis;
                                flightLatched = false;
                                stepSetUp = true;
                                riseDone = false;
                                byte[] startCell = new byte[]{0, 0};
                                readUnitCell(startCell);
                                effectY = startCell[0];
                                effectStartTime = startCell[1];
                                Level.spawnAt(Level.objectData[Level.goalActor][5], Level.objectData[Level.goalActor][6], false, 0, 1);
                            }
                            if (!riseDone) {
                                if (animateRiseFromTile(effectY, effectStartTime)) {
                                    riseDone = true;
                                    fallDone = false;
                                    flightLatched = false;
                                    spawnTileX = Level.spawnPoints[Level.spawnIndex][0];
                                    spawnTileY = Level.spawnPoints[Level.spawnIndex][1];
                                    centerOnTile(spawnTileX, spawnTileY, 0);
                                    Level.spawnIndex = (Level.spawnIndex + 1) % Level.spawnPoints.length;
                                }
                                break;
                            }
                            if (!fallDone) {
                                if (animateFallToTile(spawnTileX, spawnTileY)) {
                                    fallDone = true;
                                    Level.spawnAt(0, 1, false, spawnTileX, spawnTileY);
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 100) {
                                effectNextStep = 5;
                                startSlide(true, 8);
                                subState = 32;
                                stepSetUp = false;
                            }
                            break;
                        case 23:
                            if (!stepSetUp) {
                                canCancel = true;
                                battleStart = (int) clockMillis;
                                stepSetUp = true;
                                isCharging = true;
                                slideOffset = 0;
                                break;
                            }
                            if (elapsedSince(battleStart) > 750 && elapsedSince(battleStart) < 2150) {
                                drawPointLoss(opponentUnit, stealAmount);
                                // stealAmount never ends above goldTaken
                                if (goldTaken < stealAmount) {
                                    stealAmount = goldTaken;
                                }
                                animating2 = false;
                                break;
                            }
                            if (elapsedSince(battleStart) > 2150 && elapsedSince(battleStart) < 3650) {
                                if (slideOffset == 0) {
                                    slideOffset = 1;
                                    playUnitGesture(opponentUnit, 20, 1);
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 3650 && !actionAnimPlaying) {
                                stepSetUp = false;
                                // an item used from the box after the move (boxItemUsed) keeps the
                                // focus on the current unit instead of resetting the camera
                                if (boxItemUsed) {
                                    centerOnUnit(turnUnit, 20);
                                } else {
                                    placeCamera(4, false);
                                    applySavedCamera();
                                }
                                subState = 25;
                            }
                            break;
                        case 24:
                            if (!stepSetUp) {
                                canCancel = true;
                                animPhaseStart = (int) clockMillis;
                                animPhase = 1;
                                stepSetUp = true;
                                compactSlots(opponentUnit, false);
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
                            // each finished runItemRemoveStep removes one item, and items are cleared
                            // from the highest index down. Clearing stepSetUp reruns the setup above
                            // for the next item
                            if (itemCount > 0) {
                                if (runItemRemoveStep(opponentUnit)) {
                                    itemCount--;
                                    other.slots[itemCount] = 0;
                                    if (itemCount > 0) {
                                        stepSetUp = false;
                                        break;
                                    }
                                    playUnitGesture(opponentUnit, 20, 1);
                                }
                                break;
                            }
                            if (!actionAnimPlaying) {
                                effectNextStep = 5;
                                startSlide(true, 8);
                                subState = 32;
                                stepSetUp = false;
                            }
                            break;
                        case 25:
                            if (!stepSetUp) {
                                barTextId = -1;
                                barMessageIcon = -1;
                                animating2 = true;
                                canCancel = true;
                                battleStart = (int) clockMillis;
                                stepSetUp = true;
                                startRewardEffect(turnUnit, 0, true);
                                break;
                            }
                            // once runCoinGainStep reports true while coinEffectActive is set, a
                            // gesture plays once. The state ends only after coinEffectActive is clear
                            if (runCoinGainStep(turnUnit, stealAmount) && coinEffectActive) {
                                coinEffectActive = false;
                                playUnitGesture(turnUnit, 2, 2);
                                break;
                            }
                            if (!coinEffectActive && !actionAnimPlaying) {
                                stepSetUp = false;
                                startSlide(true, 8);
                                effectNextStep = 5;
                                subState = 32;
                            }
                            break;
                        case 26:
                            if (!stepSetUp) {
                                battleStart = (int) clockMillis;
                                stepSetUp = true;
                                if (!liftTrapActive) {
                                    current.startFlash();
                                }
                                effectReturnScreen = -1;
                                break;
                            }
                            if (liftTrapActive) {
                                current.startFlash();
                            }
                            current.visible = false;
                            if (elapsedSince(battleStart) > 750 && elapsedSince(battleStart) < 950) {
                                current.visible = true;
                                slideOffset = 128 * elapsedSince(battleStart + 750) / 200;
                                if (liftTrapActive && !oneShotDone) {
                                    playSfx(4, 0, 1);
                                    oneShotDone = true;
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 950 && elapsedSince(battleStart) < 1750) {
                                current.visible = true;
                                slideOffset = 0;
                                break;
                            }
                            if (elapsedSince(battleStart) > 1750 && !actionAnimPlaying) {
                                if (slideOffset == 0) {
                                    slideOffset = 1;
                                    setUnitFace(turnUnit, 4);
                                    if (!liftTrapActive) {
                                        playUnitGesture(turnUnit, 20, 1);
                                    }
                                    break;
                                }
                                stepSetUp = false;
                                effectNextStep = 59;
                                subState = 32;
                            }
                            break;
                        case 27:
                            if (!stepSetUp) {
                                canCancel = true;
                                flagsA[turnUnit - 1] = false;
                                stepSetUp = true;
                                battleStart = (int) clockMillis;
                                break;
                            }
                            if (elapsedSince(battleStart) > 500) {
                                subState = effectNextStep;
                                stepSetUp = false;
                            }
                            break;
                        case 28:
                            if (!stepSetUp) {
                                byte[] cell = new byte[]{0, 0};
                                readUnitCell(cell);
                                // levels below 19 target the type-3 object at the cell, falling
                                // back to type 4. objectData packs x in bits 8-15 and y in bits
                                // 0-7, so 0x0305 is cell (3, 5)
                                if (Level.levelNumber < 19) {
                                    int objectIndex;
                                    if ((objectIndex = Level.findExit(3, cell[0], cell[1])) == -1) {
                                        objectIndex = Level.findExit(4, cell[0], cell[1]);
                                    }
                                    targetX = Level.exitTable[objectIndex] >> 8 & 0xff;
                                    targetY = Level.exitTable[objectIndex] & 0xff;
                                } else {
                                    // later levels use the exit point of the spawn point used
                                    // last. Adding the length keeps the index non-negative, so
                                    // spawnIndex 0 of 4 gives 3
                                    targetX = Level.exitPoints[Level.levelNumber - 19][(Level.spawnIndex + Level.spawnPoints.length - 1) % Level.spawnPoints.length][0];
                                    targetY = Level.exitPoints[Level.levelNumber - 19][(Level.spawnIndex + Level.spawnPoints.length - 1) % Level.spawnPoints.length][1];
                                }
                                playUnitGesture(turnUnit, 17, 1);
                                stepSetUp = true;
                                break;
                            }
                            if (!actionAnimPlaying) {
                                current.moving = true;
                                Level.moveUnit(turnUnit, targetX, targetY, true, false);
                                subState = 30;
                                stepSetUp = false;
                                battleStart = (int) clockMillis;
                            }
                            break;
                        case 29:
                            if (!stepSetUp) {
                                targetX = other.position[0] >> 6;
                                targetY = other.position[1] >> 6;
                                playUnitGesture(turnUnit, 17, 1);
                                stepSetUp = true;
                                break;
                            }
                            if (!actionAnimPlaying) {
                                Level.moveUnit(turnUnit, targetX, targetY, true, false);
                                subState = 30;
                                stepSetUp = false;
                                battleStart = (int) clockMillis;
                            }
                            break;
                        case 30:
                            if (!stepSetUp) {
                                if (elapsedSince(battleStart) > 800) {
                                    current.moving = false;
                                    animations[current.spriteIds[0]].setAnimation(0);
                                    playUnitGesture(turnUnit, 22, 1);
                                    centerOnUnit(turnUnit, 20);
                                    stepSetUp = true;
                                }
                                break;
                            }
                            if (!actionAnimPlaying) {
                                canCancel = true;
                                subState = 31;
                                stepSetUp = false;
                                battleStart = (int) clockMillis;
                            }
                            break;
                        case 31:
                            if (!stepSetUp) {
                                if (elapsedSince(battleStart) > 500) {
                                    playUnitGesture(turnUnit, 2, 2);
                                    stepSetUp = true;
                                }
                                break;
                            }
                            if (!actionAnimPlaying) {
                                subState = 32;
                                stepSetUp = false;
                                effectNextStep = 53;
                                hasWon = true;
                            }
                            break;
                        case 32:
                            // one frame in state 32 clears stepSetUp, so state 33 starts its
                            // 600 ms wait fresh
                            stepSetUp = false;
                            subState = 33;
                            break;
                        case 33:
                            if (!stepSetUp) {
                                stepSetUp = true;
                                battleStart = (int) clockMillis;
                                break;
                            }
                            if (elapsedSince(battleStart) > 600) {
                                // effectReturnScreen -1, as set in state 26 and after a return, goes
                                // back to screen 8 with subState effectNextStep. Any other value (the
                                // shop's) switches to that screen and subState
                                if (effectReturnScreen == -1) {
                                    setScreenState(8);
                                    subState = effectNextStep;
                                    stepSetUp = false;
                                    goalReached = false;
                                    if (boxItemUsed) {
                                        centerOnUnit(turnUnit, 20);
                                        subState = 53;
                                    } else if (computerControlled[turnUnit - 1]) {
                                        placeCamera(4, false);
                                        applySavedCamera();
                                    }
                                    boxItemUsed = false;
                                    queuedSubState = -1;
                                } else {
                                    setScreenState(effectReturnScreen);
                                    subState = effectReturnState;
                                    stepSetUp = false;
                                    effectReturnScreen = -1;
                                }
                                queuedEffectScreen = -1;
                            }
                            break;
                        case 170:
                            if (!stepSetUp) {
                                playUnitGesture(turnUnit, 17, 1);
                                stepSetUp = true;
                                break;
                            }
                            if (!actionAnimPlaying) {
                                current.moving = true;
                                centerOnUnit(opponentUnit, 20);
                                playUnitGesture(opponentUnit, 17, 1);
                                subState = 171;
                                stepSetUp = false;
                            }
                            break;
                        case 171:
                            if (!stepSetUp) {
                                if (!actionAnimPlaying) {
                                    other.moving = true;
                                    targetX = other.position[0] >> 6;
                                    targetY = other.position[1] >> 6;
                                    // current's cell is read before the other unit moves onto it.
                                    // targetX and targetY keep the other unit's old cell for the
                                    // second move
                                    int swapX = current.position[0] >> 6;
                                    int swapY = current.position[1] >> 6;
                                    Level.moveUnit(opponentUnit, swapX, swapY, true, false);
                                    battleStart = (int) clockMillis;
                                    stepSetUp = true;
                                }
                                break;
                            }
                            if (elapsedSince(battleStart) > 300) {
                                Level.moveUnit(turnUnit, targetX, targetY, true, false);
                                current.moving = false;
                                other.moving = false;
                                subState = 30;
                                stepSetUp = false;
                                // starting 1000 ms back means state 30's 800 ms wait has already
                                // passed
                                battleStart = (int) clockMillis - 1000;
                            }
                            break;
                        default:
                            break;
                    }
                    redrawSlotPanel();
                    if (battlePortraitShown) {
                        drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, computerControlled[turnUnit - 1]);
                    }
                    break;
                }
            case 51:
                switch (subState) {
                    case 116:
                        {
                            if (!stepSetUp) {
                                prepareMinigame();
                                topBarTextOffset = 0;
                                endUnitGesture(turnUnit);
                                minigameResultStart = (int) clockMillis;
                                stepSetUp = true;
                            }
                            drawDialog(11131647, 16643341, 0, false);
                            drawTopBarRight(true, false);
                            drawTopBarLeft(true);
                            setUnitFace(turnUnit, 3);
                            drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, false);
                            needsStatusDraw = true;
                            minigameScore = 0;
                            roundsPlayed = 0;
                            // minigameKind picks the game and its screen, 53 + minigameKind. The intro state
                            // 118 + game shows unless progressFlags[minigameKind] is set. In that case
                            // play starts in state 122, 129, 134 or 138
                            int game = minigameKind;
                            stepSetUp = false;
                            setScreenState(53 + game);
                            if (!progressFlags[0 + minigameKind]) {
                                queuedSubState = subState = 118 + game;
                            } else {
                                queuedSubState = subState = 118 + game;
                                if (game == 0) {
                                    stepSetUp = false;
                                    subState = 122;
                                } else if (game == 1) {
                                    subState = 129;
                                } else if (game == 2) {
                                    subState = 134;
                                } else if (game == 3) {
                                    subState = 138;
                                }
                                queuedSubState = subState;
                            }
                            if (queuedSubState == 138 || queuedSubState == 121) {
                                drawFrameAt(0, 30, 176, 21, 2932886);
                                fonts[0].drawText(graphics, GloftDEHO.getString(96), 64, 34, 17, 1, true);
                            }
                            return;
                        }
                    default:
                        return;
                }
            case 53:
                drawTopBarRight(true, false);
                updateShake();
                if (forceRedraw) {
                    drawTopBarRight(true, false);
                    drawTopBarLeft(true);
                    drawDialog(11131647, 16643341, 0, false);
                }
                if (subState != 118) {
                    if (needsRepaint) {
                        needsRepaint = false;
                        drawDialog(11131647, 16643341, 0, false);
                        if (subState == 118 || subState == 122) {
                            clearUnitFace(turnUnit);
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
                drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, false);
                switch (subState) {
                    case 118:
                        if (keyStates[5] < 0) {
                            stepSetUp = false;
                            subState = 122;
                            needsRepaint = true;
                        }
                        break;
                    case 122:
                        if (forceRedraw) {
                            quizStepStart = (int) clockMillis;
                            needsRepaint = true;
                        }
                        if (!stepSetUp) {
                            // questions cycle through 30 entries, and the text of question n is
                            // pack entry 1 + 4n
                            quizQuestion++;
                            if (quizQuestion >= 30) {
                                quizQuestion = 0;
                            }
                            quizCursorRow = 0;
                            quizStepStart = (int) clockMillis;
                            stepSetUp = true;
                        }
                        // the question shows for up to 12000 ms before answering starts
                        if (keyStates[5] < 0 || elapsedSince(quizStepStart) > 12000) {
                            quizStepStart = (int) clockMillis;
                            subState = 124;
                        }
                        drawFooterButtons(9, 16777215);
                        drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, false);
                        fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(1 + 4 * quizQuestion, 1), 78, false), 64, 51, 3, 0);
                        break;
                    case 124:
                        highlightColor = -1;
                        blinkState = true;
                        drawFooterButtons(9, 16777215);
                        drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, false);
                        if (keyStates[5] < 0) {
                            quizOutcome = 0;
                            // correctAnswers is 1-based while quizCursorRow is 0-based. quizRightRow
                            // places the marker at y 33 + 18 * slot
                            quizRightRow = correctAnswers[quizQuestion] - 1;
                            if (quizCursorRow + 1 == correctAnswers[quizQuestion]) {
                                quizOutcome = 1;
                            }
                            setBlink(true);
                            quizStepStart = (int) clockMillis;
                            quizRevealPhase = 0;
                            subState = 125;
                        } else if (keyStates[1] < 0) {
                            quizRowStep = -1;
                        } else if (keyStates[2] < 0) {
                            quizRowStep = 1;
                        }
                        drawTitleMenu(false, true);
                        if (subState != 125) {
                            drawProgressBar(elapsedSince(quizStepStart));
                        }
                        // no answer within 12000 ms counts as a timeout (quizOutcome 2) and shows
                        // the timeout text in state 128
                        if (elapsedSince(quizStepStart) > 12000) {
                            quizOutcome = 2;
                            quizStepStart = (int) clockMillis;
                            subState = 128;
                        }
                        break;
                    case 125:
                        drawTitleMenu(quizRevealPhase == 0, false);
                        if (quizRevealPhase == 0) {
                            if (elapsedSince(quizStepStart) > 1000) {
                                resetSprite(12);
                                quizRevealPhase = 1;
                                quizStepStart = (int) clockMillis;
                                if (quizOutcome == 1) {
                                    playSfx(6, 0, 1);
                                    break;
                                }
                                playSfx(4, 0, 1);
                            }
                            break;
                        }
                        if (quizRevealPhase == 1) {
                            blinkState = true;
                            highlightColor = quizOutcome == 1 ? 1820852 : 13919597;
                            drawSprite(graphics, 12, 36, 21, 21 + quizRightRow * 18 + 12, frames, false);
                            if (elapsedSince(quizStepStart) > 1500) {
                                minigameSuccess = quizOutcome == 1;
                                quizStepStart = (int) clockMillis;
                                subState = 126;
                            }
                        }
                        break;
                    case 126:
                        drawTitleMenu(quizRevealPhase == 0, false);
                        drawSprite(graphics, 12, 36, 21, 21 + quizRightRow * 18 + 12, frames, false);
                        if (elapsedSince(quizStepStart) > 2000) {
                            subState = 127;
                            stepSetUp = false;
                        }
                        break;
                    case 127:
                        if (!stepSetUp) {
                            needsRepaint = true;
                            stepSetUp = true;
                            minigameResultStart = (int) clockMillis;
                            if (minigameSuccess) {
                                playSfx(6, 0, 1);
                            }
                            fillRectColor(0, 91, 128, 22, 1089535);
                            break;
                        }
                        drawResultScreen(3, true);
                        break;
                    case 128:
                        fonts[0].drawText(graphics, GloftDEHO.getString(0, 1), 64, 58, 3, 0, true);
                        if (elapsedSince(quizStepStart) > 1500) {
                            minigameSuccess = false;
                            subState = 127;
                            stepSetUp = false;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 54:
                drawTopBarRight(true, false);
                needsRepaint |= forceRedraw | shakeActive;
                updateShake();
                if (forceRedraw || shakeActive) {
                    drawTopBarRight(true, false);
                    drawTopBarLeft(true);
                }
                if (needsRepaint) {
                    if (subState == 119 || subState == 129) {
                        clearUnitFace(turnUnit);
                    }
                    needsRepaint = false;
                    drawDialog(11131647, 16643341, 0, false);
                }
                if (subState != 133) {
                    if (subState != 119) {
                        drawSprite(graphics, 64, 4, 17, 8, frames, true);
                        if (subState == 132) {
                            fillRectColor(19, 10, 96, 78, isMatch ? 12117943 : 15955317);
                        }
                        drawSprite(graphics, 64, 5, 17, 8, frames, true);
                        drawTwoDigitNumber(minigameScore, 45, 5, 71, 1);
                    } else {
                        drawMenuPanel(66, 67, 12, 68, 13, 69);
                    }
                    graphics.setClip(0, 0, 128, 116);
                    if (subState != 119) {
                        drawFooterButtons(55 + roundsPlayed, 16777215);
                    } else {
                        drawFooterButtons(220, 16777215);
                    }
                }
                graphics.setClip(0, 0, 128, 116);
                drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, false);
                if (pairsDealt && subState != 119 && subState != 133) {
                    updateCells();
                }
                switch (subState) {
                    case 119:
                        if (keyStates[5] < 0) {
                            subState = 129;
                            pairsDealt = false;
                        }
                        break;
                    case 129:
                        pairsDealt = false;
                        clearUnitFace(turnUnit);
                        shuffleCells();
                        subState = 130;
                        break;
                    case 130:
                        pairsCursor = 0;
                        roundsPlayed = 0;
                        pickCount = 0;
                        matchStreak = 0;
                        matchScore = 0;
                        pairsRowStep = 0;
                        pairsCellStep = 0;
                        subState = 131;
                        blinkState = true;
                        break;
                    case 131:
                        blinkState = true;
                        if (keyStates[1] < 0) {
                            pairsRowStep = -1;
                            break;
                        }
                        if (keyStates[2] < 0) {
                            pairsRowStep = 1;
                            break;
                        }
                        if (keyStates[3] < 0) {
                            pairsCellStep = -1;
                            break;
                        }
                        if (keyStates[4] < 0) {
                            pairsCellStep = 1;
                            break;
                        }
                        // values below 50 are face-down cards. Turning a card adds 50, and matched
                        // pairs become 125, so neither can be picked again
                        if (keyStates[5] < 0 && pickCount < 2 && cellSymbols[pairsCursor] < 50) {
                            pickCount++;
                            picked[pickCount - 1] = (byte) pairsCursor;
                            cellSymbols[pairsCursor] += 50;
                            if (pickCount == 2) {
                                isCounted = false;
                                // both picks carry the same +50, so this compares the underlying
                                // values
                                isMatch = cellSymbols[picked[0]] == cellSymbols[picked[1]];
                                minigameResultStart = (int) clockMillis;
                                setBlink(true);
                                if (!isMatch) {
                                    beginHold(200);
                                }
                                subState = 132;
                            }
                        }
                        break;
                    case 132:
                        if (isMatch) {
                            if (!isCounted) {
                                isCounted = true;
                                matchStreak++;
                                // each match is worth 3, and minigameScore mirrors the running score
                                matchScore += 3;
                                minigameScore = matchScore;
                            }
                            updateBlink(100);
                            if (elapsedSince(minigameResultStart) > 1500) {
                                subState = 131;
                                pickCount = 0;
                                cellSymbols[picked[0]] = 125;
                                cellSymbols[picked[1]] = 125;
                                pairsCellStep = 1;
                                // pairsLeft counts the pairs left on the board. When it reaches
                                // zero a new board is dealt, and every third board raises
                                // extraPairs, up to 3, along with the difficulty
                                pairsLeft--;
                                if (pairsLeft == 0) {
                                    boardsAtSize++;
                                    if (boardsAtSize == 3) {
                                        boardsAtSize = 0;
                                        extraPairs++;
                                        if (extraPairs == 4) {
                                            extraPairs = 3;
                                        } else {
                                            initGrid(true);
                                        }
                                    }
                                    pairsDealt = false;
                                    subState = 129;
                                }
                            }
                        } else if (elapsedSince(minigameResultStart) > 1000) {
                            // a miss turns both cards back and resets the match streak
                            cellSymbols[picked[0]] -= 50;
                            cellSymbols[picked[1]] -= 50;
                            subState = 131;
                            pickCount = 0;
                            matchStreak = 0;
                        }
                        // every resolved pick, match or miss, uses one of the three rounds
                        if (subState != 132) {
                            roundsPlayed++;
                            if (roundsPlayed >= 3) {
                                minigameSuccess = minigameScore > 0;
                                subState = 133;
                                stepSetUp = false;
                            }
                        }
                        break;
                    case 133:
                        if (!stepSetUp) {
                            needsRepaint = true;
                            stepSetUp = true;
                            minigameResultStart = (int) clockMillis;
                            if (minigameSuccess) {
                                playSfx(6, 0, 1);
                            } else {
                                playSfx(4, 0, 1);
                            }
                            fillRectColor(0, 91, 128, 22, 1089535);
                            break;
                        }
                        drawResultScreen(minigameScore, true);
                        break;
                    default:
                        break;
                }
                return;
            case 55:
                if (subState != 136) {
                    drawTopBarRight(true, false);
                }
                needsRepaint |= forceRedraw | shakeActive;
                needsStatusDraw |= forceRedraw | shakeActive;
                updateShake();
                if (forceRedraw || shakeActive) {
                    drawTopBarRight(true, false);
                    drawTopBarLeft(true);
                }
                if (subState == 120) {
                    if (forceRedraw) {
                        drawDialog(11131647, 16643341, 0, false);
                    }
                    drawMenuPanel(74, 75, 13, 76, -1, -1);
                } else {
                    if (needsRepaint) {
                        drawDialog(11131647, 16643341, 0, false);
                        needsRepaint = false;
                    }
                    graphics.setClip(0, 17, 128, 99);
                    if (subState != 137) {
                        if (needsStatusDraw) {
                            if (subState == 120 || subState == 134) {
                                clearUnitFace(turnUnit);
                            }
                            if (subState == 136) {
                                fillRectColor(0, 33, 128, 35, spinWon ? 12117943 : 15955317);
                            } else {
                                fillRectColor(0, 33, 128, 35, 12161515);
                            }
                            drawSprite(graphics, 64, 2, 0, 0, frames, true);
                            drawFooterButtons(58, 16777215);
                            needsStatusDraw = false;
                        }
                        graphics.setClip(17, 8, 100, 90);
                        drawColumns();
                        if (subState != 136) {
                            drawTwoDigitNumber(minigameScore, 42, 23, 64, 18);
                        }
                    }
                }
                drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, false);
                switch (subState) {
                    case 120:
                        if (keyStates[5] < 0) {
                            needsRepaint = true;
                            subState = 134;
                            minigameScore = 0;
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
                            reelStops[activeColumn] = (byte) findClosestSymbol(activeColumn);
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
                                spinWon = (winnings = computeResult()) != 0;
                                minigameScore += winnings;
                                if (spinWon) {
                                    spinWinBlink = true;
                                }
                                setBlink(true);
                                needsStatusDraw = true;
                                minigameResultStart = (int) clockMillis;
                                subState = 136;
                            }
                        }
                        break;
                    case 136:
                        {
                            if (elapsedSince(minigameResultStart) > 1250) {
                                spinWinBlink = false;
                                roundsPlayed++;
                                needsStatusDraw = true;
                                subState = 134;
                                // one spin per game
                                if (roundsPlayed >= 1) {
                                    minigameSuccess = minigameScore > 0;
                                    subState = 137;
                                    stepSetUp = false;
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
                                    drawLineColor(37 + 56 * elapsedSince(minigameResultStart) / 625 + line, 23, 37 + 56 * elapsedSince(minigameResultStart) / 625 + line - 5, 31,
                                            15002879);
                                }
                            }
                            fillRectColor(0, 8 + topBarTextOffset + 1, 128, 1, 16777215);
                            fonts[0].drawText(graphics, GloftDEHO.getString(spinPayText), 64, 11, 3, 0, true);
                            break;
                        }
                    case 137:
                        if (!stepSetUp) {
                            needsRepaint = true;
                            stepSetUp = true;
                            minigameResultStart = (int) clockMillis;
                            if (minigameSuccess) {
                                playSfx(6, 0, 1);
                            }
                            fillRectColor(0, 91, 128, 17, 16777215);
                            fillRectColor(0, 219, 128, 1, 0);
                            break;
                        }
                        drawResultScreen(minigameScore, true);
                        break;
                    default:
                        break;
                }
                return;
            case 56:
                {
                    drawTopBarRight(true, false);
                    int faceHeight = -1;
                    for (int slot = 0; slot < 3; slot++) {
                        Sprite2 face;
                        if ((face = frames[19 + reelGameState[5 + slot]]) != null && face.sprite != null) {
                            face.setAnimation(0);
                            int[] bounds = face.getBounds();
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
                        drawDialog(11131647, 16643341, 0, false);
                        drawTopBarRight(true, false);
                        drawTopBarLeft(true);
                    }
                    if (Level.backBuffer == null || subState == 141) {
                        if (subState == 121) {
                            drawMenuPanel(234, 235, 1, 236, -1, -1);
                        } else if (needsRepaint) {
                            if (subState == 121 || subState == 138) {
                                clearUnitFace(turnUnit);
                            }
                            needsRepaint = false;
                            drawDialog(11131647, 16643341, 0, false);
                            drawFooterButtons(236, 16777215);
                        }
                        drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, false);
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
                                // reelGameState layout: [0] is the number of reels stopped so far (0
                                // to 3) and [1..3] is the scroll offset of each row, kept in
                                // 0..127. [4] is the frame counter of the result flash, -1 while
                                // waiting. [5..7] is the sheet shown in each column. [8..10] is
                                // each row's target: -1 while spinning, -2 once settled. The rows
                                // start at random offsets
                                reelGameState[0] = 0;
                                reelGameState[1] = GloftDEHO.random(0, 128);
                                reelGameState[2] = GloftDEHO.random(0, 128);
                                reelGameState[3] = GloftDEHO.random(0, 128);
                                reelGameState[8] = -1;
                                reelGameState[9] = -1;
                                reelGameState[10] = -1;
                                reelGameState[4] = 0;
                                int sheetCount = 0;
                                for (int sheet = 0; sheet < 16; sheet++) {
                                    if (portraitSheets[sheet] != null) {
                                        sheetCount++;
                                    }
                                }
                                int[] available = new int[sheetCount];
                                int filled = 0;
                                for (int sheet = 0; sheet < 16; sheet++) {
                                    if (portraitSheets[sheet] != null) {
                                        available[filled++] = sheet;
                                    }
                                }
                                // pick three different faces for the reels, never sheet 11
                                for (int reel = 0; reel < 3; reel++) {
                                    int pick;
                                    // a taken entry is overwritten with -1 so the do/while rejects
                                    // it. This needs at least three non-null sheets other than 11
                                    // in portraitSheets, or the loop never ends
                                    do {
                                        pick = GloftDEHO.random(0, filled);
                                    } while (available[pick] == -1 || available[pick] == 11);
                                    reelGameState[5 + reel] = available[pick];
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
                                    if (!progressFlags[3]) {
                                        subState = 121;
                                        progressFlags[3] = true;
                                    } else {
                                        needsRepaint = true;
                                        subState = 139;
                                        delayTimer = 20;
                                    }
                                    Log.debug("After freeing BB");
                                    if (faceImages == null) {
                                        faceImages = new Image[6];
                                        for (int face = 0; face < 6; face++) {
                                            // only even entries are rendered. Each odd entry
                                            // shares the image of the even entry before it, so
                                            // three images back all six slots
                                            if ((face & 1) == 0) {
                                                faceImages[face] = Image.createImage(42, faceHeight);
                                                Graphics faceGraphics = faceImages[face].getGraphics();
                                                Sprite2 anim = frames[19 + reelGameState[5 + face / 2]];
                                                anim.posX = 0;
                                                // posY is 8-bit fixed point, so faceHeight << 8 puts
                                                // the sprite's anchor on the bottom row of the image
                                                anim.posY = faceHeight << 8;
                                                anim.setAnimation(face % 2 * 3);
                                                anim.draw(faceGraphics);
                                                System.gc();
                                            } else {
                                                faceImages[face] = faceImages[face - 1];
                                            }
                                            Log.debug(new StringBuffer().append("After face creation ").append(face).toString());
                                        }
                                    }
                                    drawDialog(11131647, 16643341, 0, false);
                                    needsRepaint = true;
                                    drawUnit(turnUnit, 0, 0, computerControlled[turnUnit - 1], true, false);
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
                                if (keyStates[5] == 1 && reelGameState[0] < 3 && ((reel = reelGameState[0]) == 0 || reelGameState[8 + reel - 1] == -2)) {
                                    reelGameState[0]++;
                                    int startPos;
                                    int left = startPos = reelGameState[1 + reel];
                                    int right = (startPos + 42) % 128;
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
                                        reelGameState[8 + reel] = 42;
                                    } else if (hit == 1) {
                                        reelGameState[8 + reel] = 0;
                                    } else {
                                        reelGameState[8 + reel] = 84;
                                    }
                                    // the row is placed on its target at once and marked settled,
                                    // which makes the next reel stoppable
                                    reelGameState[1 + reel] = reelGameState[8 + reel];
                                    reelGameState[8 + reel] = -2;
                                    if (reelGameState[0] == 3) {
                                        subState = 140;
                                        reelGameState[4] = -1;
                                    }
                                }
                                graphics.setColor(16777215);
                                graphics.fillRect(0, 30, 128, faceHeight + 4);
                                graphics.setClip(0, 0, 128, 116);
                                graphics.setColor(16711680);
                                for (int row = 0; row < 3; row++) {
                                    int target = reelGameState[8 + row];
                                    // each row draws one third of the face height and the last row
                                    // takes the remainder, so a height of 40 gives bands of 13, 13
                                    // and 14
                                    graphics.setClip(0, 32 + row * (faceHeight / 3), 128,
                                            row == 2 ? faceHeight / 3 + (faceHeight - faceHeight / 3 * 3) : faceHeight / 3);
                                    if (target <= -1 || reelGameState[4] % 4 > 1) {
                                        for (int col = 0; col < 3; col++) {
                                            Image image = faceImages[col % 3 * 2 + 0];
                                            int[] bounds;
                                            int width = (bounds = frames[19 + reelGameState[5 + col % 3]].getBounds())[2] - bounds[0] >> 8;
                                            // faces are centred in their 42-px cell by their own
                                            // width. Anchor 36 is Graphics.BOTTOM | Graphics.LEFT,
                                            // so the y given is the bottom edge of the image
                                            int drawX = reelGameState[1 + row] + col * 42 + (42 - width) / 2;
                                            if (subState == 140) {
                                                if (minigameSuccess) {
                                                    if (reelGameState[4] % 4 > 2) {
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
                                        int distance = reelGameState[8 + row] - reelGameState[1 + row];
                                        int wrapped = distance;
                                        if (distance < 0) {
                                            wrapped += 128;
                                        }
                                        int step;
                                        if ((step = speed * wrapped / 128) < 1) {
                                            step = 1;
                                        }
                                        if (wrapped <= step) {
                                            if (reelGameState[0] == 3) {
                                                subState = 140;
                                                reelGameState[4] = -1;
                                            }
                                            reelGameState[1 + row] = reelGameState[8 + row];
                                            reelGameState[8 + row] = -2;
                                        } else {
                                            reelGameState[1 + row] += step * (row == 1 ? -1 : 1);
                                        }
                                    } else if (target != -2) {
                                        reelGameState[1 + row] += speed * (row == 1 ? -1 : 1);
                                    }
                                    if (reelGameState[1 + row] < 0) {
                                        reelGameState[1 + row] += 127;
                                    }
                                    // keeps the offset in 0..127
                                    reelGameState[1 + row] %= 128;
                                }
                                graphics.setClip(0, 0, 128, 116);
                                graphics.fillTriangle(56, 30 + faceHeight + 4, 72, 30 + faceHeight + 4, 64, 30 + faceHeight + 4 - 8);
                                graphics.fillTriangle(56, 30, 72, 30, 64, 38);
                                resultCheck: {
                                    if (subState == 140 && reelGameState[4] >= 0) {
                                        // this is the first frame after all reels stop. The spin
                                        // wins when every row's offset falls in the same 42-px
                                        // band; offsets 42, 50 and 80 all give band 1
                                        if (reelGameState[4] == 0) {
                                            delayTimer = -1;
                                            minigameSuccess = true;
                                            int reelNo = 1;
                                            while (true) {
                                                if (reelNo >= 3) {
                                                    break resultCheck;
                                                }
                                                if (reelGameState[1 + reelNo - 1] / 42 != reelGameState[1 + reelNo] / 42) {
                                                    minigameSuccess = false;
                                                    break resultCheck;
                                                }
                                                reelNo++;
                                            }
                                        }
                                        // frames 0 to 8 flash the unit's face in a 6-frame cycle.
                                        // Counts 4 and 5 show frame 0; the rest show 3 on a win or
                                        // 4 on a loss. After frame 8 the result state takes over
                                        if (reelGameState[4] <= 8) {
                                            needsRepaint = true;
                                            if (reelGameState[4] % 6 > 3) {
                                                units[turnUnit].faceFrame = 0;
                                            } else if (minigameSuccess) {
                                                units[turnUnit].faceFrame = 3;
                                            } else {
                                                units[turnUnit].faceFrame = 4;
                                            }
                                        } else {
                                            subState = 141;
                                            stepSetUp = false;
                                        }
                                    }
                                }
                                reelGameState[4]++;
                                break;
                            }
                        case 141:
                            if (!stepSetUp) {
                                faceImages = null;
                                System.gc();
                                Log.debug("After freeing images");
                                needsRepaint = true;
                                stepSetUp = true;
                                minigameResultStart = (int) clockMillis;
                                isGcPending = true;
                                System.gc();
                                break;
                            }
                            // the result sound waits until the frame after the images are freed
                            if (isGcPending) {
                                if (minigameSuccess) {
                                    playSfx(6, 0, 1);
                                } else {
                                    playSfx(4, 0, 1);
                                }
                                isGcPending = false;
                            }
                            // the backbuffer freed in state 138 is recreated at the level's buffer
                            // size before the result is drawn
                            if (Level.backBuffer == null) {
                                System.gc();
                                System.gc();
                                Level.backBuffer = Image.createImage(Level.bufferWidth, Level.bufferHeight);
                                Log.debug("After recreating BB");
                            }
                            drawResultScreen(minigameSuccess ? 5 : 0, true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 57:
                {
                    scrollToFitUnit(turnUnit, 54, 66);
                    Level.drawBoard(graphics);
                    turnStartTime = (int) clockMillis;
                    firstFrameDone = false;
                    coinEffectStarted = false;
                    fillRectColor(0, 17, 128, 15, 0);
                    fillRectColor(0, 84, 128, 15, 0);
                    drawTopBarLeft(true);
                    drawUnit(turnUnit, 0, 0, true, true, true);
                    drawNameLabel();
                    // aiState[5] selects a pair in minigameChances. The roll succeeds when
                    // random(0, 101) is at most the chance
                    int chance = interpolateByLevel(minigameChances[aiState[5] * 2 + 0], minigameChances[aiState[5] * 2 + 1]);
                    isDialogOpen = GloftDEHO.random(0, 101) <= chance;
                    if (isDialogOpen) {
                        dieThrown = false;
                    }
                    minigameSuccess = isDialogOpen;
                    // goldReward is 3, or 5 and 10 for chapterIndex 1 and 2
                    goldReward = 3;
                    if (chapterIndex == 1) {
                        goldReward = 5;
                    } else if (chapterIndex == 2) {
                        goldReward = 10;
                    }
                    queuedSubState = -1;
                    subState = 49;
                    setScreenState(8);
                    return;
                }
            default:
                break;
        }
    }


    final void enterState() throws Exception {
        setScreenState(4);
    }

    GameCanvas() {

        running = false;

        // Both arrays hold 15 entries, one for each index mapKey can return.
        keyStates = new byte[15];

        liveKeyStates = new byte[15];

        setScreenState(0);

        forceRedraw = true;
    }

    public final void hideNotify() {
        eventCount += 8;
        forceRedraw = true;
        // Both key arrays are cleared, so no key stays held across the hide.
        clearKeys();
        try {
            GloftDEHO.pauseSound(0);
            return;
        } catch(Exception _e) {
            return;
        }
    }

    public final void showNotify() {
        eventCount += 4;
        if ( screenState == 48 && subState != 165)
        {
            needsRefresh = true;
        }

        forceRedraw = true;

        screenReshown = true;

        try {
            if (screenState != 49) {
                GloftDEHO.resumeSound(0);
            }
        } catch (Exception e) {
            // Ignore any exceptions that may occur
        }

    }

    final void resetScreen() {
        eventCount += 2;

        if(fullScreenPending) {
            fullScreenPending = false;
            setFullScreenMode(true);
        }
        forceRedraw = true;
        screenReshown = true;
        clearKeys();

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 116);
        repaint();
    }

    final void stop() {
        screenState = -1;
    }

    public final void run() {
        try {
            GloftDEHO.canvas.setCommandListener(null);
            ((Canvas) GloftDEHO.canvas).setFullScreenMode(true);

            running = true;
            // The loop ends once screenState is negative, for example after stop(), and then the
            // app is destroyed.
            while(screenState >= 0) {

                loopStartTime = System.currentTimeMillis();

                if(!fullScreenPending) {
                    repaint();
                    serviceRepaints();
                }

                long delta;
                if ((delta = System.currentTimeMillis() - loopStartTime) >= 0L) {
                    if (__TimeDiv != -1) {
                        // With __TimeDiv at 20, each frame waits at least 1000 / 20 = 50 ms.
                        while (delta < 1000 / __TimeDiv) {
                            Thread.yield();
                            delta = System.currentTimeMillis() - loopStartTime;
                        }
                    } else {
                        while (delta < 100) {
                            Thread.yield();
                            delta = System.currentTimeMillis() - loopStartTime;
                        }
                    }
                }
            }
        }catch (Exception e) {
            // Handle any exceptions that may occur
        }

        GloftDEHO.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        try {
            drawFrame(g);
        } catch (Throwable e2) {
            graphics.drawString(e2.toString(), 1, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    final void drawFrame(Graphics g) {
        if (!running) {
            return;
        }

        if (fullScreenPending) {
            return;
        }

        long currentFrameTime = nowMillis = System.currentTimeMillis();

        frameDelta = currentFrameTime - lastFrameTime;

        // A backwards clock or a gap of 5 s or more counts as one 66 ms step, so clockMillis does
        // not jump.
        if (frameDelta < 0L || frameDelta >= 5000L) {

            frameDelta = 66L;
        }

        lastFrameTime = currentFrameTime;

        clockMillis += frameDelta;

        ++frameCount;

        try {

            graphics = g;

            updateState();

        } catch (Exception e3) {

        }

        if(message != null && message.length() > 0) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, messageY, getWidth(), g.getFont().getHeight());
            g.setColor(255, 255, 255);
            g.drawString(message, 1, messageY, Graphics.TOP | Graphics.LEFT);
        }
        // Key states are copied after updateState, so the next frame's logic sees this frame's
        // input.
        updateKeys();

        screenReshown = false;
        if(initialized) {
            drawDebugStats();
        }
        Log.draw(graphics);
    }

    /**
     * A key already counted as held is ignored, so auto-repeated presses do not restart its count.
     * A release not yet seen by updateKeys is dropped and the key starts again at 1.
     */
    protected final void keyPressed(int k) {
        int key = mapKey(k);

        if (liveKeyStates[key] > 0) {
            return;
        }
        if (liveKeyStates[key] < 0) {
            liveKeyStates[key] = 0;
        }

        if(liveKeyStates[key] < 126) {
            ++liveKeyStates[key];
        }
    }

    protected final void keyReleased(int k) {
        int key = mapKey(k);
        // Negating keeps the held count while marking a release; updateKeys shows it for one frame
        // and then clears it.
        if(liveKeyStates[key] > 0) {
            liveKeyStates[key] *= -1;
        }
    }

    /**
     * Every result lies in 0..14, matching the 15-slot key arrays; 0 means the code is unmapped.
     */
    final int mapKey(int k) {
        if (k == -21 || k == 21) {
            return 13;
        }

        if (k == -22 || k == 22) {
            return 14;
        }
        // If getGameAction throws, the raw-code table below still maps the key.
        try {
            int gameAction;
            if((gameAction = getGameAction(k)) == 1) {
                return 1;
            }
            if(gameAction == 2) {
                return 3;
            }
            if(gameAction == 5) {
                return 4;
            }
            if(gameAction == 6) {
                return 2;
            }
            if(gameAction == 8) {
                return 5;
            }
        } catch(Exception e4) {
        }
        // Math.abs lets negative codes map the same way as positive ones.
        switch(Math.abs(k)) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 5:
                return 4;
            case 6:
                return 2;
            case 35:
                return 12;
            case 42:
                return 11;
            case 48:
                return 6;
            case 49:
                return 7;
            case 50:
                return 1;
            case 51:
                return 8;
            case 52:
                return 3;
            case 53:
                return 5;
            case 54:
                return 4;
            case 55:
                return 9;
            case 56:
                return 2;
            case 57:
                return 10;
        }
        return 0;
    }

    // Positive key states count the frames a key is held, negative ones mark a release
    final void updateKeys() {
        for(int i = 0; i < 15; ++i) {
            keyStates[i] = liveKeyStates[i];

            if(liveKeyStates[i] != 0) {
                if(liveKeyStates[i] < 0) {
                    liveKeyStates[i] = 0;
                } else if(liveKeyStates[i] < 126) {
                    ++liveKeyStates[i];

                    // Indices 13 and 14 come from codes ±21 and ±22. They turn negative after one
                    // frame, so each press reads as held for one frame and released on the next,
                    // however long the key is held.
                    if (i >= 13) {
                        liveKeyStates[i] *= -1;
                    }
                }
            }
        }
    }

    static final void clearKeys() {

        for(int i = 0; i < 15; ++i) {
            keyStates[i] = 0;

            liveKeyStates[i] = 0;
        }
    }

	/** Milliseconds from the low 32 bits t of clockMillis to now; int arithmetic survives the wrap. */
	static final int elapsedSince(int t) {
		return (int) clockMillis - t;
	}

	static final void fillRectColor(int x, int y, int w, int h, int rgb) {
		graphics.setColor(rgb);
		graphics.fillRect(x, y, w, h);
	}

	static final void drawRectColor(int x, int y, int w, int h, int rgb) {
		graphics.setColor(rgb);
		graphics.drawRect(x, y, w, h);
	}

	static final void drawLineColor(int x1, int y1, int x2, int y2, int rgb) {
		graphics.setColor(rgb);
		graphics.drawLine(x1, y1, x2, y2);
	}

	static final void fillArcColor(int x, int y, int w, int h, int startAngle, int arcAngle, int rgb) {
		graphics.setColor(rgb);
		graphics.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	static final void fillTriangleColor(int x1, int y1, int x2, int y2, int x3, int y3, int rgb) {
		graphics.setColor(rgb);
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/** The colour durMs after startMs on the straight way from (r0, g0, b0) to (r1, g1, b1). */
	static final int blendColor(int startMs, int durMs, int r0, int g0, int b0, int r1, int g1, int b1) {
		int t = elapsedSince(startMs);
		t = t < 0 ? 0 : t > durMs ? durMs : t;
		return (r0 + (r1 - r0) * t / durMs) << 16 | (g0 + (g1 - g0) * t / durMs) << 8 | (b0 + (b1 - b0) * t / durMs);
	}

	/** Flips blinkState every periodMs and returns it. */
	static final boolean updateBlink(int periodMs) {
		if (elapsedSince(blinkStart) >= periodMs) {
			blinkState = !blinkState;
			blinkStart = (int) clockMillis;
		}
		return blinkState;
	}

	static final void setBlink(boolean on) {
		blinkState = on;
		blinkStart = (int) clockMillis;
	}

	/** Starts a shake of ms milliseconds; updateShake ends it. */
	static final void beginHold(int ms) {
		shakeActive = true;
		shakeStart = (int) clockMillis;
		shakeDuration = ms;
	}

	/** value + delta kept in low..high: held at the bound when clamp is set, else wrapped to the other end. */
	static final int clampWrap(int value, int delta, int low, int high, boolean clamp) {
		value += delta;
		if (value < low) {
			return clamp ? low : high;
		}
		if (value > high) {
			return clamp ? high : low;
		}
		return value;
	}

	/** True when value is not one of the bytes of list; callers test !isNotInList for "listed". */
	static final boolean isNotInList(byte[] list, int value) {
		for (int i = 0; list != null && i < list.length; i++) {
			if (list[i] == value) {
				return false;
			}
		}
		return true;
	}

	/** Plays sound id on channel when the sound option is on; loops 1 plays once, 1000 loops. */
	static final void playSfx(int id, int channel, int loops) {
		if (soundOn) {
			GloftDEHO.playSound(id, channel, loops);
		}
	}

	/** Restarts the animation that frames[animIndex] plays. */
	static final void resetSprite(int animIndex) {
		int animation = frames[animIndex].animation;
		frames[animIndex].animation = -1;
		frames[animIndex].setAnimation(animation);
	}

	static final boolean isSpriteDone(int animIndex) {
		return frames[animIndex].isFinished();
	}

	static final void setUnitAnim(int unit, int animation) {
		animations[units[unit].spriteIds[0]].setAnimation(animation);
	}

	/** Sets the face unit's portrait shows: 3 pleased, 4 upset (the faces of the slot-machine result). */
	static final void setUnitFace(int unit, int face) {
		units[unit].faceFrame = face;
	}

	static final void clearUnitFace(int unit) {
		units[unit].faceFrame = 0;
	}

	/** Gives unit the points shown by the rising "+N". */
	static final void addUnitGold(int unit, int amount) {
		units[unit].gold += amount;
	}

	/**
	 * Takes up to amount points from unit; goldTaken keeps what was really taken, which drawPointLoss
	 * shows and a steal hands on. A shown loss also makes the unit's portrait upset.
	 */
	static final void takeUnitGold(int unit, int amount, boolean shown) {
		goldTaken = units[unit].gold < amount ? units[unit].gold : amount;
		units[unit].gold -= goldTaken;
		if (shown) {
			setUnitFace(unit, 4);
		}
	}

	/** The items waiting in unit's queue: three or more give the special panel, none blocks action 13. */
	static final int specialCount(int unit) {
		return countFilledSlots(unit);
	}

	/** The storm of action 15 starts on a clear sky: sparkles make way for its rain. */
	static final void startRain() {
		clearParticles();
	}

	/** Throws the die: the forced face (a bonus move, the debug face) or a random one, then its flight. */
	static final void throwDie(int forcedFace) throws Exception {
		// A computer's own throw is the distance its planner picked (decideAction), once.
		if (forcedFace <= 0 && computerControlled[turnUnit - 1] && selectedDistance >= 1 && selectedDistance <= 6) {
			forcedFace = selectedDistance;
			selectedDistance = -1;
		}
		dieFace = forcedFace > 0 ? forcedFace : GloftDEHO.random(1, 7);
		// A move counts half steps: each face point is two.
		moveCellsLeft = dieFace * 2;
		initGrid();
	}

	/** Hands the turn to unit: it stands facing the view, and step 14 may open its turn panel. */
	static final void announceTurn(boolean show, int unit) {
		// A computer unit plans its turn against the unit that played before it.
		aiSelfIndex = unit;
		aiRivalIndex = opponentUnit;
		units[unit].updateScreenPos();
		setUnitAnim(unit, 0);
		turnAnnounced = show;
	}

	/** Ends the current unit's turn: it stops and stands; a manual unit's result panel runs while animating2. */
	static final void endTurn() {
		units[turnUnit].moving = false;
		setUnitAnim(turnUnit, 0);
		clearUnitFace(turnUnit);
	}

	/** Opens the item row of step 2 on the unit's queue, cursor on the first item. */
	static final void showChoices() {
		compactSlots(turnUnit, true);
		stepStartTime = (int) clockMillis;
	}

	/**
	 * Picks the game of the event tile: one of the four launcher games (screen 51), or, one time in
	 * five, the maze, reached through the info wave of screen 29 (moveStart -1) into screen 24.
	 */
	static final void startEvent() {
		moveStart = GloftDEHO.random(0, 5) == 4 ? -1 : 0;
		eventScreenState = 24;
	}

	/** Clears what a round left behind before the board restarts at unit's turn; full also stops every unit on the board. */
	static final void resetAfterRound(boolean full, int unit) {
		menuVisible = false;
		firstFrameDone = false;
		choosing = false;
		animating2 = false;
		transitioning = false;
		waiting = false;
		isPending = false;
		failedGoalRetreat = false;
		if (full) {
			for (int i = 0; i < unitCount; i++) {
				if (!isNotInList(boardUnitList, i)) {
					units[i + 1].moving = false;
					animations[units[i + 1].spriteIds[0]].setAnimation(0);
				}
			}
		}
		centerOnUnitNoLift(unit);
	}

	/**
	 * Fills the tally of the level end: [0] time within the limit, [2] items collected and [4]
	 * checkpoints cleared, as percents; [1] the 30-s units left under the limit and [3] the items,
	 * which the score count-up pays; [5] the bonus, the mean of the percents.
	 * [6] and [7] keep the rank and score the level started with.
	 */
	static final void computeStats() {
		int limit = levelTimeLimits[Level.levelNumber] * 30;
		levelEndTally[0] = playSeconds <= limit ? 100 : limit * 100 / playSeconds;
		levelEndTally[1] = playSeconds < limit ? (limit - playSeconds) / 30 : 0;
		levelEndTally[3] = units[turnUnit].collected;
		levelEndTally[2] = percentOf(levelEndTally[3], levelItemTotals[Level.levelNumber]);
		levelEndTally[4] = percentOf(clearCount, clearTotal);
		levelEndTally[5] = (levelEndTally[0] + levelEndTally[2] + levelEndTally[4]) / 3;
	}

	static final int percentOf(int count, int total) {
		return total <= 0 || count >= total ? 100 : count * 100 / total;
	}

	/** The stage banner has settled: the board behind it is drawn anew for the texts that follow. */
	static final void requestBoardRedraw() {
		Level.needsRedraw = true;
	}

	/** Centres the camera on the first level object of type (5 is the goal), raised by lift pixels. */
	static final void centerOnObjectType(int type, int lift) {
		int i = Level.findObject(type, -1);
		centerOnTile(Level.objectData[i][5], Level.objectData[i][6], lift);
	}

	/** Keeps unit on the view, recentring only when its sprite leaves the safe area. */
	static final void followUnitCamera(int unit, boolean recentre) {
		followCamera(recentre ? 1 : 0, unit);
	}

	/** The die leaves the unit's hand: its roll starts from the first frame and the unit faces the view. */
	static final void onDieThrown(int unit) {
		resetSprite(13);
		setUnitAnim(unit, 0);
	}

	/** The fade of the turn panel's dead slide-in (drawTurnPanel): no live path reaches it. */
	static final void setFadeColor(int start, int team) {
	}
	/** Picks the launcher's game: 0 quiz, 1 pairs, 2 reels, 3 faces. */
	static final void prepareMinigame() {
		minigameKind = GloftDEHO.random(0, 4);
	}

	/** The cell the current unit stands on, where a warp or a teleport starts. */
	static final void readUnitCell(byte[] cell) {
		cell[0] = (byte) (units[turnUnit].position[0] >> 6);
		cell[1] = (byte) (units[turnUnit].position[1] >> 6);
	}

	static final void fillBytes(byte[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = (byte) value;
		}
	}

	static final void fillInts(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	/** Entry n of the open pack, as it is. */
	static final byte[] readByteArray(int entry) throws Exception {
		return GloftDEHO.readChunk(entry);
	}

	/** Entry n of the open pack as rows: a row count byte, then per row a length byte and its bytes. */
	static final byte[][] readByteTable(int entry) throws Exception {
		byte[] data = GloftDEHO.readChunk(entry);
		byte[][] rows = new byte[data[0] & 255][];
		int pos = 1;
		for (int r = 0; r < rows.length; r++) {
			rows[r] = new byte[data[pos++] & 255];
			System.arraycopy(data, pos, rows[r], 0, rows[r].length);
			pos += rows[r].length;
		}
		return rows;
	}

	/** As readByteTable, with big-endian 16-bit values in the rows. */
	static final short[][] readShortTable(int entry) throws Exception {
		byte[] data = GloftDEHO.readChunk(entry);
		short[][] rows = new short[data[0] & 255][];
		int pos = 1;
		for (int r = 0; r < rows.length; r++) {
			rows[r] = new short[data[pos++] & 255];
			for (int i = 0; i < rows[r].length; i++, pos += 2) {
				rows[r][i] = (short) (data[pos] << 8 | data[pos + 1] & 255);
			}
		}
		return rows;
	}

	/** Back to the main menu after a quit or after the last chapter: the menu texts and the loader's jump to 106. */
	static final void initGame() {
		GloftDEHO.loadMainTexts("/24", 0, false);
		GloftDEHO.loadTextTable("/24", 2, 1, true);
		launchLoading = false;
		stepSetUp = false;
		cacheReady = true;
		loadStep = 0;
		queuedSubState = 106;
		subState = 102;
		setScreenState(48);
	}

	/** After the saloon game the story goes on with the next chapter, as the other unlock exits do. */
	static final void restoreLevel() {
		setScreenState(5);
	}

	/** Asks for a whole new picture of the board on the next frame. */
	static final void refreshScreen(boolean full) {
		Level.needsRedraw = full;
		Level.lastCameraX = -10000;
		Level.lastCameraY = -10000;
	}

	/** State 1 loads everything the way the first boot does. */
	static final void loadAllData() {
		setScreenState(4);
	}


	/**
	 * Left half (x 0..63) of the 17-px top bar: the band in the current team's colour, its
	 * team-palette decoration and, when full, the current unit's goals reached out of the goals
	 * to win. full is false where only the band is refreshed (the wave transitions, the colour
	 * fade of the turn panel): the texts are left out so a title drawn over the bar stays clear.
	 */
	static final void drawTopBarLeft(boolean full) {
		// Callers may clip to this half already (screens 31 and 32); keep their clip afterwards.
		int cx = graphics.getClipX(), cy = graphics.getClipY(), cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
		graphics.clipRect(0, 0, 64, 17);
		fillRectColor(0, 0, 64, 16, borderColor);
		fillRectColor(0, 16, 64, 1, 0);
		drawSprite(graphics, 53, 0, 0, 0, frames, true);
		if (full) {
			// Kept at the outer edge: drawSlotList and the maze write their titles at the centre.
			fonts[0].drawText(graphics, "" + units[turnUnit].progress + "/" + slotCount, 4, (17 + topBarTextOffset) / 2, Graphics.LEFT | Graphics.VCENTER, 1, true);
		}
		graphics.setClip(cx, cy, cw, ch);
	}

	/**
	 * Right half (x 64..127) of the top bar: band and decoration as the left half, and when full
	 * the event message setTopBarMessage left (text barTextId with icon barMessageIcon), or else, with
	 * showPoints, the current unit's points and coin. showPoints is topBarShowsGold: set once the unit
	 * has acted and after the coin effect of step 50, cleared at
	 * the hand-over, in the item choice and in the minigames.
	 */
	static final void drawTopBarRight(boolean full, boolean showPoints) {
		int cx = graphics.getClipX(), cy = graphics.getClipY(), cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
		graphics.clipRect(64, 0, 64, 17);
		fillRectColor(64, 0, 64, 16, borderColor);
		fillRectColor(64, 16, 64, 1, 0);
		drawSprite(graphics, 53, 1, 64, 0, frames, true);
		int y = (17 + topBarTextOffset) / 2;
		if (full) {
			if (barTextId != -1) {
				int textX = 96;
				if (barMessageIcon != -1) {
					drawSprite(graphics, 10, barMessageIcon, 72, y, frames, true);
					textX = 102;
				}
				fonts[0].drawText(graphics, GloftDEHO.getString(barTextId), textX, y, Graphics.HCENTER | Graphics.VCENTER, 1, true);
			} else if (showPoints) {
				// The number ends 14 px from the edge and the coin sits 8 px right of it, as in
				// drawNumberBox, but in the palette of texts on the team band.
				fonts[0].drawText(graphics, "" + units[turnUnit].gold, 114, y - 6, Graphics.TOP | Graphics.RIGHT, 1, true);
				drawSprite(graphics, 52, 2, 122, y + 1, frames, true);
			}
		}
		graphics.setClip(cx, cy, cw, ch);
	}

	/**
	 * Unit u's face, in the expression units[u].faceFrame. framed: the HUD portrait in a bottom
	 * corner, its bottom-left at (dx, 116 + dy) like the battle and story portraits; the footers
	 * of the minigames centre their text at x 81 to leave the 34 px beside it. Not framed: the
	 * figure of the turn panel, standing 30 px below (dx, dy), so at dy 42 on the bottom of the
	 * panel's band (y 72) and at dy -31, where the panel's slide-in starts, just above the view.
	 * letterbox: the unit plays itself (AI); the face is cut to the lower letterbox band and the
	 * bottom bar (y 84..115) instead of rising over the board. right: the AI corner, bottom
	 * right, since the AI label (drawNameLabel) takes the bottom left; the board adds its AI
	 * mark (sprite 39 anim 19) at (128,116) over it.
	 */
	static final void drawUnit(int u, int dx, int dy, boolean letterbox, boolean framed, boolean right) {
		Unit unit = units[u];
		int x = dx;
		int y = dy + 30;
		int cx = graphics.getClipX(), cy = graphics.getClipY(), cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
		if (framed) {
			x = (right ? 128 - 34 : 0) + dx;
			y = 116 + dy;
			if (letterbox) {
				graphics.clipRect(0, 84, 128, 32);
			}
		}
		drawSprite(graphics, unit.portraitId, unit.faceFrame, x, y, frames, true);
		graphics.setClip(cx, cy, cw, ch);
	}

	/**
	 * Right soft-key label (text 310, bottom right as the pause menu, the quit dialog and help
	 * draw it), drawn after each screen update just before key 14 may open the pause menu. It
	 * shows only where that key works (isReadyToPlay: not in the pause menu itself, the saloon
	 * game, the goal stage, screen 33's banner steps 46..48).
	 */
	static final void drawMenuSoftKey() {
		if (isReadyToPlay()) {
			// runMenuState's wave steps (31, 32) return with the clip on a top-bar half.
			graphics.setClip(0, 0, W, H);
			fonts[0].drawText(graphics, GloftDEHO.getString(310), W - 1, H - 1, 40, 1, true);
		}
	}

	/**
	 * End of every story frame (screen 33): while key 6 would skip the sequence (the test at the
	 * top of screen 33), the top-right corner marks that key the way drawKeypadHints marks keys,
	 * a red box under the digit drawn twice.
	 */
	static final void drawScriptOverlay() {
		if (subState != 39 && (subState != 88 || stepSetUp) && Level.levelNumber != 23 && Level.levelNumber != 17) {
			fillRectColor(119, 3, 8, 9, 0xf84422);
			Sprite.bold = true;
			fonts[0].drawText(graphics, "0", 128, 13, Graphics.RIGHT | Graphics.VCENTER, 0, true);
			Sprite.bold = true;
			fonts[0].drawText(graphics, "0", 127, 12, Graphics.RIGHT | Graphics.VCENTER, 1, true);
		}
	}

	/**
	 * The points badge of unit u for the shop (screen 45), which sells for points: the framed
	 * badge of drawItemCountBadge, holding the unit's points and the coin of the price list, also an
	 * empty purse.
	 */
	static final void drawUnitBadge(int u, boolean always) {
		String text = "" + units[u].gold;
		fonts[0].measureText(text);
		// Number, 4 px margins and the 8 px coin; the badge keeps drawItemCountBadge's right edge.
		int width = Sprite.textWidth + 18;
		drawFramedPanel(W - 11 - width, H - 42, width, 18, false, false, 0, 1);
		fonts[0].drawText(graphics, text, W - 21, H - 37, Graphics.TOP | Graphics.RIGHT, 0, true);
		drawSprite(graphics, 52, 2, W - 13, H - 30, frames, true);
	}

	/**
	 * Background of the hint panel on the board's bottom bar, a strip w px wide centred on
	 * x 64 (30 for one icon, 44 for two): the bar's black, and under each icon the white disc
	 * that drawSlotPanel's unfold animation grows (29 x 28 around (64 -/+ iconOffset, 105)), cut
	 * to the bar, so the icons keep the backing they unfolded on.
	 */
	static final void drawPanelBackground(int w) {
		int cx = graphics.getClipX(), cy = graphics.getClipY(), cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
		graphics.clipRect(64 - w / 2, 99, w, 17);
		fillRectColor(64 - w / 2, 99, w, 17, 0);
		fillArcColor(64 - 14 - iconOffset, 105 - 14, 29, 28, 0, 360, 0xffffff);
		if (iconOffset != 0) {
			fillArcColor(64 - 14 + iconOffset, 105 - 14, 29, 28, 0, 360, 0xffffff);
		}
		graphics.setClip(cx, cy, cw, ch);
	}

	/**
	 * The name tab of the turn panel: a bar 15 px tall centred on y, running from a point at x
	 * (GloftDEHO.drawArrow, 7 px deep) to the right edge of the view. The point lies under the portrait the panel draws next, so the tab comes out of it.
	 */
	static final void drawNameTab(int x, int y, boolean flip, int rgb) {
		GloftDEHO.drawArrow(graphics, x, y, 14, rgb, false, true);
		fillRectColor(x + 7, y - 7, W - x - 7, 15, rgb);
	}

	/**
	 * value in digit frames digitBase + d of frames[anim], after the sign frame signFrame (~0:
	 * none), 8 px per glyph as the tally's digit rows step. align 1 centres the number on x,
	 * align 0 ends it at x (drawCenteredNumber adds half the width to centre it). bob makes the
	 * glyphs wave 2 px; callers that move the number themselves pass false.
	 */
	static final void drawFloatingNumber(int x, int y, int value, int align, int anim, int digitBase, int signFrame, boolean bob) {
		String digits = String.valueOf(value);
		int glyphX = x - numberWidth(value, align, anim, digitBase, signFrame) / (align == 1 ? 2 : 1);
		int glyph = 0;
		if (signFrame >= 0) {
			drawSprite(graphics, anim, signFrame, glyphX, y + numberBob(bob, glyph++), frames, true);
			glyphX += 8;
		}
		for (int i = 0; i < digits.length(); i++) {
			drawSprite(graphics, anim, digitBase + digits.charAt(i) - '0', glyphX, y + numberBob(bob, glyph++), frames, true);
			glyphX += 8;
		}
	}

	// Wave of drawFloatingNumber: 2 px, one turn per 1024 ms, each glyph an eighth of a turn on.
	static final int numberBob(boolean bob, int glyph) {
		if (!bob) {
			return 0;
		}
		return GloftDEHO.fromFixed(GloftDEHO.sin(((int) clockMillis / 4 + glyph * 32) & 255) * 2);
	}

	/** Width drawFloatingNumber gives value with the same arguments: 8 px per digit and sign. */
	static final int numberWidth(int value, int align, int anim, int digitBase, int signFrame) {
		int width = signFrame >= 0 ? 8 : 0;
		do {
			width += 8;
			value /= 10;
		} while (value != 0);
		return width;
	}

	/**
	 * The goal stage's banner (drawBanner: the band with sprite 35 beside the text panel), as
	 * the level intro (47/94) shows it with drawTextBubble: animation 1 while stage 4 waits for it
	 * to finish (key 5 is not read yet), animation 0 beside the texts of stages 4 and 5.
	 */
	static final void drawStageBanner(int mode) {
		drawBanner(mode);
	}

	/**
	 * A question's answer list starts afresh (stage 5's confirm and stage 6's first frame): no
	 * answer picked (handleListInput never clears chosen itself), the first answer at the top,
	 * and stage 5's prompt latch pageShown cleared, since stage 9's pages test it after the
	 * answer.
	 */
	static final void resetAnswerList() {
		chosen = false;
		currentIndex = 0;
		listScroll = 0;
		pageShown = false;
	}

	/**
	 * The goal stage is pending (the unit stands on the goal, or a retreat is two steps from
	 * it) and not retreating: the stage's frame shows already, black bars of 17 px, the size
	 * drawStage grows them from, with the stage title (text 312) in the upper bar as drawHintBox
	 * puts it. It covers the HUD bars and replaces the AI label, which is skipped while pending.
	 */
	static final void drawPendingPanel() throws Exception {
		drawHintBox(17, 0, 0, false, true);
	}

	/**
	 * End of a manual unit's turn (animating2, raised by step 53 with resultStart restarted):
	 * the turn panel's band opens from its bottom line over 250 ms and shows the unit, its
	 * points and coin on the name tab; after 1000 ms waiting drops, and step 53 hands the turn
	 * to step 14, whose turn panel for the next unit takes the same place.
	 */
	static final void drawTurnResult() {
		int t = elapsedSince(resultStart);
		if (t > 1000) {
			waiting = false;
			return;
		}
		int height = t < 250 ? 27 * t / 250 : 27;
		fillRectColor(0, 75 - height, 128, height, 0xffffff);
		fillRectColor(0, 75, 128, 2, 0);
		if (t >= 250) {
			// As drawTurnPanel draws a manual unit's panel.
			drawTurnPanelBand(true);
			graphics.setClip(0, 0, 128, 72);
			drawNameTab(39, 62, false, 7647222);
			drawUnit(turnUnit, 24, 42, false, false, false);
			graphics.setClip(0, 0, 128, 116);
			String points = "" + units[turnUnit].gold;
			fonts[0].measureText(points);
			fonts[0].drawText(graphics, points, 69, 62, Graphics.LEFT | Graphics.VCENTER, 1, true);
			drawSprite(graphics, 52, 2, 69 + Sprite.textWidth + 8, 62 - Sprite.textHeight / 2 + 7, frames, true);
		}
	}
}
