import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static int		screenState;
	static int		loadStep;
	static boolean		forceRedraw;
	static boolean		soundEnabled;
	static Unit[]		units;
	static Sprite2[]	animations;
	static boolean		paused;
	static int		subState;
	static int		selectedIndex;
	/**
	 * selectedIndex2 and cursorY2 hold the camera target that followCamera eases toward. Every
	 * direct camera jump copies the camera into them, so a later locked follow has nothing left to
	 * ease.
	 */
	static int		selectedIndex2 = -1;
	static int		cursorY2 = -1;
	static int		tickCount = 0;
	static int		frame;
	static boolean		active;
	static int		timer;
	static int		progress;
	static Sprite[]		menuItems;
	static Sprite[]		buttons;
	static Sprite[]		dialogLabels;
	static Sprite[]		buttons2;
	static Sprite[]		tiles;
	static Sprite2[]	frames;
	static Sprite[]		fonts;
	static Image[]		images;
	static Image[]		images2;
	static boolean		animating3;
	static boolean		hasInput;
	static int		animFrame;
	static int		animFrame2;
	static boolean		dialogOpen;
	static boolean		cameraLocked;
	static boolean		fireHeld;
	static boolean		hasLoaded;
	static boolean		hintShown;
	static int		hitCount;
	static int		levelIndex;
	static int		activeIndex;
	static int		unitCount;
	static int		countE;
	static int		bonusCount;
	static boolean		menuOpen;
	static boolean		exitRequested;
	static int		cameraX;
	static int		cameraY;
	static int		ammo;
	static int		gameOver;
	static int		loadProgress;
	static boolean		waitingForKey;
	static boolean		softKeysVisible;
	static boolean		gameStarted;
	static boolean		levelLoaded;
	static int		cgStep;
	static short[]		colorTable;
	static boolean		drawEnabled;
	static int		attackReady;
	static int		hitCount2;
	static boolean		isLocked;
	static boolean		isAnimating;
	static int		startTime;
	static int		drawX;
	static int		drawY;
	static int		cursorX;
	static int		cursorY;
	static int		comboCount;
	static boolean		isMuted = false;
	static boolean		isTutorial;
	static boolean		isDefending;
	static boolean		isDragging;
	static boolean		activated;
	static boolean		allClear;
	static boolean		pulse;
	static boolean		frozen;
	static boolean		isAiming;
	static boolean		transitioning;
	static int		labelHeight;
	static boolean		busy;
	static boolean		animationDone;
	static int		bestScore;
	static int		blockInput;
	static boolean		attackReady2;
	static boolean[]	slotUsed;
	static boolean[]	slotVisible;
	static boolean		debugLog;
	static int		difficulty;
	static boolean		isWaiting = false;
	static boolean		pausedMusic;
	static boolean		canAttack;
	static int		maxDistance;
	static int		timerValue;
	static boolean		blocked;
	static boolean		isSkipping = false;
	static int		actionCount = 0;
	static int		lastTickTime = 0;
	static int		savedState = 0;
	static int		nextState = 0;
	static boolean		pendingRedraw = false;
	static int		cameraMode = 0;
	static boolean		menuLocked = false;
	static boolean		inputLocked = false;
	static int		targetX2 = 0;
	static boolean		hasTarget;
	static int		targetY2;
	static int		musicVolume;
	static int		scaleFactor;
	static int		randomSeed;
	static int		moveStartTime;
	static int		currX;
	static int		currY;
	static int		blockedAt = 0;
	static int		retryCount = 0;
	static int		speedFactor = 1;
	static int		pageIndex = 0;
	static byte[]		byteDataA;
	static boolean		isGameOver;
	static int		menuCursor;
	static boolean		confirmShown;
	static boolean		quitRequested;
	static boolean		isSaving = false;
	static boolean		hudDirty;
	static boolean		mapDirty;
	static boolean		showGrid;
	static boolean		showCursor;
	static boolean		autoEndTurn;
	static boolean		isEnemyTurn;
	static int		turnNumber;
	static int		turnPhase;
	static int		enemyCursor;
	static int		targetIndex;
	static int		moveRange;
	static int		attackRange;
	static boolean		isMoving;
	static boolean		isAttacking;
	static boolean		isSelecting;
	static int[]		sceneStats = new int[13];
	static long		lastEventTime;
	static Sprite2		currentAnim;
	static int		pendingSfx;
	static int[]		statValues = new int[11];
	static Image[]		faceImages;
	static int		delayTimer = -1;
	static boolean		isJumping;
	static boolean		isHeroTurn;
	static int		targetX;
	static int		targetY;
	static int		bonusPhase;
	static int		bonusTimer;
	static boolean		bonusStarted;
	static int		cameraLimit = 120;
	static int		coinsTotal = 0;
	static int		bonusAmount;
	static int		bonusValue = 0;
	static int		baseBonus = 0;
	static byte[]		levelCosts;
	static byte[]		hintData;
	static int		pendingScore = 0;
	static int		savedScore = 0;
	static int		bestRank = 0;
	static int		rankPoints = 0;
	/**
	 * The thresholds rise in order. Keep them ascending when adding a rank.
	 */
	static int[]		rankThresholds = { 1500, 4500, 9300, 16300 };
	static int		afterState;
	static int		dragY;
	static int		comboCount2;
	static boolean		rewardClaimed;
	static int		comboTimer;
	/**
	 * The first byte of each row equals the number of entries that follow it. For example, {4, 16,
	 * 15, 13, 16} holds four entries. Keep that count in step when editing a row.
	 */
	static byte[][]		menuLayouts = { { 1, 0 }, { 3, 18, 17, 99 }, { 3, 13, 15, 13 }, { 4, 16, 15, 13, 16 }, { 3, 98, 97, 13 },
			{ 4, 0, 0, 0, 0 } };
	static int		menuRow;
	static int		menuColumn;
	static int		menuScroll;
	static boolean		menuChanged;
	static int		menuCount;
	static boolean		levelCleared;
	static boolean		levelFailed;
	static boolean		levelStarted;
	static boolean[]	levelUnlocked = new boolean[8];
	static int		attackerIndex;
	static boolean		bonusActive;
	static int[]		bonusCounts = { 0, 0, 0, 0, 0, 0, 0, 0 };
	static boolean		bonusRound;
	static int		animFrame3;
	static byte[]		spawnTable = { 4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2 };
	static boolean		autoSave = true;
	static int		deaths;
	static boolean		boardChanged;
	static boolean		boardLocked;
	static int		endCode;
	static boolean		bossDead;
	static int		bossIndex;
	static boolean		bossActive;
	static int[]		costTable = { 10, 15, 20, 25, 30, 0 };
	static boolean		isCounter;
	static boolean		cacheReady;
	static boolean		hasWon;
	static boolean		repeatedWin;
	static boolean		hasLost;
	static boolean		showSummary;
	static byte		summaryPage;
	static int		scoreBonus;
	static boolean		isRanked;
	static boolean		scoreSaved;
	static boolean		newRecord;
	static int		pauseClock;
	static int		pauseStart;
	static int		pauseTotal;
	static boolean		isGcPending;
	static int		activeWeapon = -1;
	static boolean		loadingMenu = false;
	static byte[]		specialChars = { 46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
			-51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37, 38,
			42, 60, 61, 62, -33, -47 };
	static int		dataPos;
	static byte[]		tableData;
	static int		textWidth;
	static int		textHeight;
	static boolean		canMove;
	static boolean		holdActive;
	static int		holdDuration;
	static int		holdStart;
	static boolean		messageShown;
	static boolean		gotoDone;
	static byte[]		dataB;
	static byte[]		dataD;
	static byte[]		textBuffer;
	static byte[]		lineBreaks;
	static byte[]		lineWidths;
	static int		currentUnit;
	static int		enemyIndex;
	static int		messageIndex;
	static boolean		clipSet;
	static boolean		isTutorial2;
	static int		scrollX;
	static int		scrollY;
	static int		moveChoice;
	static int		attackCount;
	static int		moveType;
	static int		shakeFrames;
	static boolean		clearPending;
	static boolean		animating;
	static int		shakeStep;
	static int		flashStart;
	static boolean		needsRedraw;
	static int		borderColor;
	static int		fadeTimer;
	static int		lastSelected;
	static boolean		flagSet;
	static boolean		hudVisible;
	static boolean		doneAction;
	static int		attackPower;
	static boolean		menuVisible;
	static int		barWidth;
	static int		currentUnit2;
	static int		startTime2;
	static int		resultStart;
	static int		lastTime2;
	static int		resultStart2;
	static int		labelX;
	static int		labelY;
	static int		buttonHeight;
	static boolean		cutsceneDone;
	static boolean		canContinue2;
	static boolean		showResults;
	static int		panelHeight;
	static int		fadeStart;
	static int		fadeStop;
	static int		scrollRange;
	static byte[]		scriptData;
	static int		camTargetX;
	static int		camTargetY;
	static int		startTime3;
	static int		messageId;
	static int[]		palette;
	static boolean		hasEvent;
	static boolean		introDone;
	static boolean		isEnabled;
	static boolean		isHovering;
	static boolean		introSound;
	static boolean		autoAdvance;
	static int		savedScreen;
	static int		segmentCount;
	static boolean		isRunAway;
	static boolean		advanceReady;
	static boolean		isResolved;
	static boolean		hasUnitMove;
	static boolean		hasBattle;
	static boolean		exitPending;
	static boolean		exitLocked;
	static int[]		moveCounts;
	static boolean		canMove2;
	static boolean		canAttack2;
	static boolean		canWait;
	static boolean		canSpecial;
	static int		errorCode;
	static boolean		canDefend;
	static boolean		canFlee;
	static int		segmentIndex;
	static int		cycleCount;
	static int		cycleIndex;
	static int		cycleStart;
	static int		spinPhase;
	static int		spinResult;
	static boolean		hasUnitReady;
	static int		selectedRow2;
	static int		pendingRow;
	static int		rankIndex;
	static int[]		rankScores;
	static int		pairCount;
	static int		menuIndex2;
	static int		exitCode;
	static int		exitTimer;
	static boolean		canCancel;
	static boolean		isLoading;
	static int		cameraDelay;
	static int		cameraSpeed;
	static boolean		needsStatusDraw;
	static int		statusX;
	static int		statusY;
	static int		statusWidth;
	static boolean		statusVisible;
	static int		statusTimer;
	static int		statusFrame;
	static boolean		popupOpen;
	static boolean		popupClosing;
	static int		popupTimer;
	static int		popupX;
	static boolean		popupAnimated;
	static int		popupY;
	static int		popupWidth;
	static int		popupHeight;
	static boolean		tooltipShown;
	static boolean		tooltipPending;
	static int		tooltipX;
	static int		tooltipY;
	static boolean		arrowVisible;
	static int		arrowX;
	static int		arrowY;
	static int		arrowFrame;
	static int		arrowDir;
	static boolean		blinkOn;
	static int		blinkTimer;
	static int		fadeLevel;
	static int		fadeTarget;
	static int		fadeSpeed;
	static boolean		fadingIn;
	static boolean		fadingOut;
	static boolean		fadeDone;
	static int		scoreTotal;
	static int		scoreKills;
	static int		scoreTurns;
	static int		scoreBonusTotal;
	static int		goldTotal;
	static int		goldEarned;
	static int		goldSpent;
	static int		unitsLost;
	static int		unitsKilled;
	static int		turnsTaken;
	static int		itemsFound;
	static int		resultLine;
	static int		resultCount;
	static byte		lastSelection;
	static byte		lastDirection;
	static int		keyHoldTime;
	static boolean		keyHeld;
	static boolean		keyRepeat;
	static int		keyRepeatDelay;
	static byte[]		saveBuffer;
	static byte[]		loadBuffer;
	static int		saveSlot;
	static int[]		slotScores;
	static int		slotIndex;
	static int		slotCount;
	static boolean		slotEmpty;
	static boolean		slotLoaded;
	static byte[]		optionsData;
	static int		optionIndex;
	static int		optionCount;
	static boolean		optionChanged;
	static int		heroX;
	static int		heroY;
	static int		heroFrame;
	static int		heroDir;
	static int		heroHp;
	static int		heroMaxHp;
	static int		heroLevel;
	static int		heroExp;
	static boolean		heroMoved;
	static boolean		heroAttacked;
	static boolean		heroDead;
	static boolean		heroVisible;
	static boolean		heroSelected;
	static boolean		heroLevelUp;
	static boolean		heroHealed;
	static boolean		heroHurt;
	static int		heroIndex;
	public static boolean	forceRedraw2;
	static int		redrawCount;
	static boolean		redrawMap;
	static boolean		redrawHud;
	static boolean		redrawMenu;
	static int		mapOffsetX;
	static int		mapOffsetY;
	static int		mapScroll;
	static int[]		mapRow;
	static int		mapColumns;
	static int[]		mapColumn;
	static boolean		mapLoaded;
	static boolean		mapReady;
	static int		mapWidth;
	static int		mapHeight;
	static boolean		fogEnabled;
	static boolean		fogChanged;
	static int		fogX;
	static int		fogY;
	static int		fogRadius;
	static boolean		fogCleared;
	static int		eventId;
	static int		eventArg;
	static int		eventTimer;
	static int		eventTarget;
	static int		eventStep;
	static byte		eventType;
	static int		dialogId;
	static int		dialogLine;
	static int		dialogPage;
	static int		dialogSpeaker;
	static int		dialogX;
	static int		dialogY;
	static int		dialogWidth;
	static int		dialogHeight;
	static boolean		dialogWaiting;
	static int[][]		segmentStarts;
	static int[][]		segmentEnds;
	static int		pathLength;
	static int		pathIndex;
	static int		pathStartX;
	static int		pathStartY;
	static int		pathEndX;
	static int		pathEndY;
	static int		pathStep;
	static int		pathCost;
	static byte[][]		pathGrid;
	static int		routeX;
	static int		routeY;
	static int		routeDir;
	static int		routeLength;
	static boolean		routeFound;
	static int		searchX;
	static int		searchY;
	static int		searchDepth;
	static int[]		searchQueue;
	static byte[]		tileKinds;
	static int		tileIndex;
	static int		tileX;
	static int		tileY;
	static int		tileType;
	static int		tileCount;
	static int		tileCost;
	static boolean[]	tileVisited;
	static int[][]		tileScores;
	static int		bestTileX;
	static int		bestTileY;
	static boolean		tileFound;
	static int		aiState;
	static int		aiTarget;
	static int		aiUnit;
	static int		aiMoveX;
	static int		aiMoveY;
	static int		aiScore;
	static int		aiBestScore;
	static int		aiStep;
	static int		aiDelay;
	static int		aiTimer;
	static int		aiCount;
	static int		aiIndex;
	static boolean		aiDone;
	static int		aiAttackX;
	static int		aiAttackY;
	static boolean		aiAttacking;
	static int		aiPhase;
	static boolean[]	unitMoved;
	static boolean[]	unitAttacked;
	static short[]		unitHealth;
	static int		unitIndex;
	static int		unitTotal;
	static int[][]		unitStats;
	static int[][][]	unitFrames;
	static int[][]		unitPositions;
	static boolean[]	unitAlive;
	static byte[]		unitTypes;
	static int		unitSelected;
	static boolean		unitLocked;
	static byte[]		unitOwners;
	static int		battleAttacker;
	static int		battleDefender;
	static int		battleDamage;
	static int		battleCounterDamage;
	static int		battleStep;
	static int		battleTimer;
	static int		battleResult;
	static int		battleFrame;
	static boolean		battleActive;
	static boolean		battleSkipped;
	static int		battleX;
	static int		battleY;
	static int		battleShake;
	static int		battleFlash;
	static int		attackerHp;
	static int		defenderHp;
	static int		attackerDamage;
	static int		defenderDamage;
	static boolean		criticalHit;
	static int		effectX;
	static int		effectY;
	static int		effectFrame;
	static byte[]		effectTable;
	static byte[]		soundTable;
	static byte[]		musicTable;
	static byte[]		textTable;
	static byte[]		stringTable;
	static byte[][]		stringPool;
	static byte[]		fontWidths;
	static int		fontHeight;
	static int		fontSpacing;
	static int		fontBaseline;
	static boolean		soundLoaded;
	static boolean		musicPlaying;
	static boolean		soundPlaying;
	static boolean		vibrationEnabled;
	static int		soundIndex;
	static boolean		musicLooping;
	static int		musicIndex;
	static int		musicVolumeLevel;
	static int		soundVolume;
	static int		soundDelay;
	static int		musicDelay;
	static int		soundPriority;
	static boolean		soundQueued;
	static boolean		soundAllowed;
	static int		shopIndex;
	static int		shopCount;
	static boolean		shopOpen;
	static boolean		shopBought;
	static int		shopPrice;
	static int		shopItem;
	static boolean		itemUsed;
	static boolean		itemEquipped;
	static boolean		itemDropped;
	static boolean		itemNew;
	static boolean		inventoryOpen;
	static boolean		inventoryFull;
	static boolean		inventoryChanged;
	static boolean		inventorySorted;
	static boolean		itemSelected;
	static byte[]		itemPrices;
	static byte[]		itemSlots;
	static int[]		itemCounts;
	static int[][]		itemGroups;
	static byte[][]		itemBonuses;
	static byte[]		itemKinds;
	static int[][]		levelSettings;
	static byte[]		levelData;
	static byte[]		levelObjects;
	static byte[]		levelEvents;
	static byte[]		levelUnits;
	static byte[]		levelFlags;
	static byte[]		levelTriggers;
	static byte[]		levelScripts;
	static int[]		levelScores;
	static int		levelNumber;
	static boolean		levelWon;
	static int		levelTime;
	static boolean		levelTimed;
	static int		levelWidth;
	static int		levelHeight;
	static int		levelTheme;
	static boolean		levelIntro;
	static int		frameDelay;
	static int		frameSkip;
	private static String	debugText;
	private static int	debugCount;
	static Graphics		graphics;
	private long		lastPaintTime;
	static byte[]		resourceData;
	static byte[]		resourceIndex;
	static boolean		resourcesLoaded;
	static long		startMillis;
	private boolean		running = false;
	static long		frameStart;
	static long		frameEnd;
	private static long	clockStart;
	static long		elapsedMillis;
	static int		frameCounter;
	static Image		bufferImage;

	static {
		int[][] packedPairs = { { 121372672, 12089424 }, { 175374336, 12089424 }, { 1182597120, 12089424 }, { 1530658816, 12089424 },
				{ -1774452736, 12089424 } };
		messageIndex = 0;
		isTutorial2 = false;
		shakeFrames = 0;
		clearPending = false;
		animating = false;
		shakeStep = 0;
		flashStart = 0;
		needsRedraw = false;
		borderColor = 0;
		fadeTimer = 0;
		lastSelected = 0;
		flagSet = true;
		hudVisible = true;
		attackPower = 0;
		menuVisible = false;
		barWidth = 0;
		currentUnit2 = 0;
		startTime2 = -1;
		resultStart = 0;
		labelX = 0;
		labelY = 0;
		buttonHeight = -1;
		cutsceneDone = false;
		canContinue2 = false;
		showResults = false;
		panelHeight = 0;
		fadeStart = 0;
		scrollRange = 0;
		startTime3 = 0;
		messageId = 0;
		hasEvent = false;
		introDone = false;
		isEnabled = false;
		isHovering = false;
		introSound = false;
		autoAdvance = false;
		savedScreen = 0;
		segmentCount = 0;
		isRunAway = false;
		advanceReady = false;
		isResolved = false;
		hasUnitMove = false;
		hasBattle = false;
		exitPending = false;
		exitLocked = false;
		canMove2 = false;
		canAttack2 = false;
		canWait = false;
		canSpecial = false;
		errorCode = 0;
		canDefend = true;
		segmentIndex = 0;
		cycleCount = 0;
		cycleIndex = 0;
		cycleStart = 0;
		spinPhase = 0;
		spinResult = 0;
		selectedRow2 = -1;
		needsStatusDraw = false;
		statusVisible = false;
		statusTimer = 0;
		statusFrame = 0;
		popupOpen = false;
		popupClosing = false;
		popupTimer = 0;
		arrowY = 0;
		arrowFrame = 0;
		arrowDir = 0;
		blinkTimer = 0;
		fadeLevel = 0;
		fadeTarget = 0;
		fadeSpeed = 0;
		fadingIn = false;
		fadingOut = false;
		fadeDone = false;
		scoreTotal = 0;
		scoreKills = 0;
		scoreTurns = 0;
		scoreBonusTotal = 0;
		goldTotal = 0;
		goldEarned = 0;
		goldSpent = 0;
		unitsLost = 0;
		unitsKilled = 0;
		turnsTaken = 0;
		itemsFound = 0;
		keyRepeatDelay = 1;
		byte[][] indexGroups = { { 1, 9, 15, 21 }, { 2, 6, 10, 14, 18, 22 }, { 3, 7, 17, 19 }, { 5, 12, 13, 23, 24 }, { 4, 8, 11, 16, 20 } };
		byte[][] valuePairs = { { 22, 4 }, { 19, 6 }, { 21, 4 }, { 25, 5 }, { 20, 5 } };
		slotScores = new int[6];
		heroIndex = -1;
		forceRedraw2 = true;
		redrawCount = 0;
		redrawMap = false;
		redrawHud = false;
		mapOffsetX = 0;
		mapOffsetY = 0;
		mapScroll = 0;
		mapColumns = 0;
		mapLoaded = false;
		mapReady = false;
		fogEnabled = false;
		fogChanged = false;
		fogCleared = false;
		eventTarget = -1;
		dialogWaiting = false;
		routeFound = false;
		tileKinds = new byte[] { 3, 3, 3, 3, 2, 1, 3, 3, 2, 2, 1, 2, 1, 3, 1, 2, 2, 2, 3, 2, 3, 2, 1, 1, 3, 3, 2, 2, 2, 1, 1, 1,
				3, 1, 2, 3, 3, 1, 3, 1, 2, 1, 2, 2, 1, 2, 2, 3, 2, 3, 2, 2, 3, 1, 3, 3, 2, 2, 3, 3, 2, 3, 3, 2, 2, 1, 2,
				1, 1, 1, 1, 1, 1, 3, 2, 1, 1, 3, 1, 3, 3, 3, 1, 1, 3, 1, 2, 3, 3, 3, 2, 1 };
		tileIndex = -1;
		tileCount = 0;
		tileCost = 0;
		battleResult = 0;
		battleSkipped = false;
		battleX = 0;
		battleY = 0;
		musicIndex = 0;
		soundQueued = false;
		soundAllowed = true;
		inventorySorted = false;
		itemPrices = new byte[] { 3, 2, 8, 4, 5, 9, 3, 3, 3, 5, 5, 9, 5, 5, 3, 5, 4, 3 };
		itemSlots = null;
		itemGroups = new int[][] { { 2, 0, 1 }, { 2, 0, 1 }, { 3, 0, 1 }, { 4, 0, 1 }, { 3 } };
		itemBonuses = new byte[][] { { 3, 1 }, { 3, 1 }, { 1, 3 }, { 1, 2 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 0, 0 }, { 0, 0 }, { 1, 1 }, { 2, 1 },
				{ 1, 2 } };
		itemKinds = new byte[] { 2, 2, 1, 3, 0, 3, 0, 2, 0, 0, 3, 1 };
		// Row 0 holds only -1. Rows 1 to 4 each hold 21 values, so a new row needs the same
		// length.
		levelSettings = new int[][] { { -1 }, { 0, 5, 2, 1, 25, 30, 2, 35, 50, 9, 0, 0, -1, 10, 1, 10, 25, 15, 8, 0, 0 },
				{ 0, 20, 15, 1, 10, 15, 2, 5, 7, 9, 25, 12, -1, 30, 20, 10, 10, 20, 8, 0, 0 },
				{ 0, 20, 15, 1, 5, 5, 2, 10, 5, 9, 25, 5, -1, 40, 20, 10, 10, 20, 8, 0, 5 },
				{ 0, 20, 15, 1, 5, 0, 2, 10, 5, 9, 15, 40, -1, 40, 20, 10, 10, 20, 8, 0, 5 } };
		levelFlags = new byte[] { 0, 1 };
		levelScores = new int[6];
		frameSkip = 0;
		graphics = null;
		resourcesLoaded = false;
		frameStart = 0L;
		frameEnd = 0L;
		clockStart = System.currentTimeMillis();
		elapsedMillis = 0L;
		frameCounter = 0;
		bufferImage = null;
	}

	final void setScreenState(int newState) {
		// A collection is requested before the state switches, so memory released by the previous
		// screen can be reclaimed before the next one allocates.
		System.gc();
		screenState = newState;
	}

	static final void resetView(boolean isLoading) {
		cameraLocked = false;
		// A loading reset starts cgStep at 0 and also clears GameMap progress. Any other reset
		// sets cgStep to 100 and keeps the progress.
		if (isLoading)
			cgStep = 0;
		else
			cgStep = 100;
		exitRequested = false;
		GameMap.reset();
		if (isLoading)
			GameMap.resetProgress();
		GameMap.resetLayers();
		GameMap.resetObjects();
		GameMap.resetCamera();
	}

	static final void followCamera(int mode, int unitIdx) {
		if (!GameMap.scrollEnabled)
			return;
		// toScreen writes into this two-element array. The result is not read in this method.
		int ai[] = { 0, 0 };
		GameMap.toScreen(units[unitIdx].tile[0], units[unitIdx].tile[1], ai);
		// Easing runs only while cameraLocked is set and cameraSnapped is clear. While
		// cameraSnapped is set, the position placed by centerOnSprite or drawBorder is held until
		// a mode 1 call clears the flag.
		if (cameraLocked && !GameMap.cameraSnapped) {
			int dx = selectedIndex2 - GameMap.cameraX;
			int dy = cursorY2 - GameMap.cameraY;
			int dis;
			// Within 16 pixels of its target the camera jumps there and unlocks. The snap radius
			// equals the 16 pixel step below, so a step taken from 16 or more pixels away never
			// passes the target.
			if ((dis = GloftDEHO.sqrt((long) (dx * dx + dy * dy))) < 16) {
				GameMap.cameraX = selectedIndex2;
				GameMap.cameraY = cursorY2;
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
			GameMap.cameraX += rx >> 8;
			GameMap.cameraY += ry >> 8;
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
				GameMap.toPixel(units[unitIdx].tile[0], units[unitIdx].tile[1], lTargetXPix2Ind);
				GameMap.cameraX = lTargetXPix2Ind[0] - 64;
				GameMap.cameraY = lTargetXPix2Ind[1] - 58;
				// Every direct camera jump in this class sets lastCameraX and lastCameraY to
				// -10000 together with the new camera position. Keep that pairing in any new jump.
				GameMap.lastCameraX = -10000;
				GameMap.lastCameraY = -10000;
				selectedIndex2 = GameMap.cameraX;
				cursorY2 = GameMap.cameraY;
			}
			// This check runs after the recentering. If both happen, the restored target is the
			// position just centered, so the two blocks do not fight.
			if (GameMap.cameraSnapped) {
				GameMap.lastCameraX = -10000;
				GameMap.lastCameraY = -10000;
				GameMap.cameraX = selectedIndex2;
				GameMap.cameraY = cursorY2;
				GameMap.cameraSnapped = false;
				cameraLocked = false;
			}
		}
	}

	/**
	 * Centers the camera on the given unit.
	 *
	 * @param unit
	 */
	static final void drawCounter(int unit) {
		centerOnUnit(unit, 0);
	}

	static final void centerOnUnit(int unit, int arg1) {
		int pix[] = { 0, 0 };
		GameMap.toPixel(units[unit].tile[0], units[unit].tile[1], pix);
		// The unit lands in the centre of the 128x116 view. For example, a unit at pixel (200,
		// 150) with arg1 0 gives a camera of (136, 92).
		GameMap.cameraX = pix[0] - (128 / 2);
		// arg1 raises the view by that many pixels. drawCounter passes 0.
		GameMap.cameraY = pix[1] - (116 / 2) - arg1;
		GameMap.lastCameraX = -10000;
		GameMap.lastCameraY = -10000;
		selectedIndex2 = GameMap.cameraX;
		cursorY2 = GameMap.cameraY;
		cameraLocked = false;
	}

	static final void centerOnTile(int i, int j, int k) {
		int ai[] = { 0, 0 };
		// Tile indices are scaled by 64 before toScreen, so tile 3 becomes 192.
		GameMap.toScreen(i << 6, j << 6, ai);
		// Adding the current camera back turns the screen position into a map position, so the
		// recentering below does not depend on where the camera was.
		ai[0] += GameMap.cameraX;
		ai[1] += GameMap.cameraY;
		GameMap.lastCameraX = -10000;
		GameMap.lastCameraY = -10000;
		GameMap.cameraX = ai[0] - (128 / 2);
		// k raises the view by that many pixels, on top of the fixed 17 pixel lift.
		GameMap.cameraY = ai[1] - (116 / 2) + 17 - k;
		selectedIndex2 = GameMap.cameraX;
		cursorY2 = GameMap.cameraY;
		cameraLocked = false;
	}

	static final void centerOnSprite(int index, int width, int height) {
		// The box height gets the same 17 pixel lift used in followCamera and centerOnTile.
		height += 17;
		units[index].updateScreenPos();
		int left = (units[index].screenPos[0] - (width / 2)) + GameMap.cameraX;
		int top = (units[index].screenPos[1] - height) + GameMap.cameraY;
		// The camera scrolls only as far as needed to fit the box on the 128x116 view. For
		// example, a right edge 12 pixels past cameraX + 128 moves cameraX by 12. If the box is
		// wider than 128, the right-edge branch wins and the left edge stays off screen.
		if (left + width >= GameMap.cameraX + 128) {
			GameMap.cameraX += (left + width) - (GameMap.cameraX + 128);
		} else if (left <= GameMap.cameraX) {
			GameMap.cameraX = left;
		}
		if (top + height >= GameMap.cameraY + 116) {
			GameMap.cameraY += (top + height) - (GameMap.cameraY + 116);
		} else if (top <= GameMap.cameraY) {
			GameMap.cameraY = top;
		}
		GameMap.lastCameraX = -10000;
		GameMap.lastCameraY = -10000;
		selectedIndex2 = GameMap.cameraX;
		cursorY2 = GameMap.cameraY;
		cameraLocked = false;
		// Setting cameraSnapped stops followCamera's easing. The next mode 1 follow restores this
		// position and clears the flag.
		GameMap.cameraSnapped = true;
	}

	static final void drawBorder(int index) {
		units[index].updateScreenPos();
		// The unit's screen position ends up at (96, 87), three quarters of the way across each
		// axis of the 128x116 view. For example, a unit at (40, 50) moves the camera by -56 and
		// -37.
		GameMap.cameraX -= 96 - units[index].screenPos[0];
		GameMap.cameraY -= 87 - units[index].screenPos[1];
		GameMap.lastCameraX = -10000;
		GameMap.lastCameraY = -10000;
		selectedIndex2 = GameMap.cameraX;
		cursorY2 = GameMap.cameraY;
		cameraLocked = false;
		GameMap.cameraSnapped = true;
	}

	static final void resetScene() {
		GameMap.lastCameraX = -10000;
		GameMap.lastCameraY = -10000;
		// The camera is restored from this class's own cameraX and cameraY copies, not from
		// GameMap's fields.
		GameMap.cameraX = cameraX;
		GameMap.cameraY = cameraY;
		selectedIndex2 = GameMap.cameraX;
		cursorY2 = GameMap.cameraY;
		cameraLocked = false;
	}

	static final void jumpToMarker(int index) {
		// The loop does not stop at the first anchor, so with several type 28 entries the last one
		// wins.
		for (int i = 0; i < GameMap.objectCount; i++) {
			// object type 28 marks a camera anchor
			if (GameMap.objects[i][0] == 28) {
				short target[];
				// The camera is read from the row index places after the type 28 entry, with x at
				// [1] and y at [2]. i + index must stay inside objects.
				GameMap.cameraX = (target = GameMap.objects[i + index])[1];
				GameMap.cameraY = target[2];
				selectedIndex2 = GameMap.cameraX;
				cursorY2 = GameMap.cameraY;
				GameMap.lastCameraX = -10000;
				GameMap.lastCameraY = -10000;
				cameraLocked = false;
			}
		}
	}
}
