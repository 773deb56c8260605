import java.util.concurrent.Callable;

/**
 * Test harness: starts the real MIDlet in MicroEmulator's headless mode inside the test JVM (the
 * system class loader, so the test sees the game's own static state), presses keys through the
 * canvas and waits for the game's frames.
 */
final class Game {
	/** Key codes that GameCanvas.mapKey reads. */
	static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, ZERO = 48, NINE = 57, STAR = 42, POUND = 35, LEFT_SOFT = -21, RIGHT_SOFT = -22;

	/**
	 * Starts the MIDlet, or starts it again after it was destroyed. The record store is kept in
	 * files under a home of this test JVM's own, so that a new start finds what the last one saved,
	 * as a phone does.
	 */
	static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		if (System.getProperty("game.home") == null) {
			String home = java.nio.file.Files.createTempDirectory("game-home").toString();
			System.setProperty("game.home", home);
			System.setProperty("user.home", home);
		}
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "--device", "device/device.xml", "GloftDEHO",
				"--propertiesjad", "game.jad" });
		waitFor("the canvas", new Callable<Boolean>() {
			public Boolean call() {
				return GloftDEHO.canvas != null;
			}
		}, 10000);
	}

	/** What GloftDEHO.random returns, by the name of the GameCanvas method that calls it. */
	static final java.util.HashMap<String, Integer> fixedRandom = new java.util.HashMap<String, Integer>();

	/**
	 * Makes GloftDEHO.random(0, n) return value when the GameCanvas method of that name calls it
	 * (e.g. the launcher's pick of its game), every other call staying random. Call before start().
	 */
	static void fixRandom(String method, int value) throws Exception {
		fixedRandom.put(method, value);
		// The class is set up first, so that its own initializer does not undo the change.
		Class.forName("GloftDEHO");
		java.lang.reflect.Field f = GloftDEHO.class.getDeclaredField("rnd");
		java.lang.reflect.Field u = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		u.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) u.get(null);
		unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), new java.util.Random() {
			public int nextInt(int bound) {
				StackTraceElement[] stack = new Throwable().getStackTrace();
				for (int i = 0; i < stack.length; i++) {
					if (stack[i].getClassName().equals("GameCanvas")) {
						Integer v = fixedRandom.get(stack[i].getMethodName());
						return v != null ? v : super.nextInt(bound);
					}
				}
				return super.nextInt(bound);
			}
		});
	}

	/** Waits until the MIDlet has been destroyed and the host has gone back to its launcher. */
	static void awaitDestroyed(final javax.microedition.midlet.MIDlet game) throws Exception {
		waitFor("the MIDlet destroyed", new Callable<Boolean>() {
			public Boolean call() {
				return org.microemu.MIDletBridge.getCurrentMIDlet() instanceof org.microemu.app.launcher.Launcher;
			}
		}, 10000);
		// The launcher finishes starting on the host's own thread.
		Thread.sleep(1000);
	}

	static GameCanvas canvas() {
		return (GameCanvas) GloftDEHO.canvas;
	}

	/** Waits until the game has drawn n more whole frames (frameCount counts a frame as it starts). */
	static void frames(int n) throws Exception {
		final long target = GameCanvas.frameCount + n + 1;
		waitFor(n + " frames", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.frameCount >= target;
			}
		}, 2000L * n + 5000);
	}

	/** Presses and releases a key, each seen by the game for a frame; the frame that acts on it has ended. */
	static void press(int code) throws Exception {
		canvas().keyPressed(code);
		frames(2);
		canvas().keyReleased(code);
		frames(3);
	}

	/** Presses the key again and again until the condition holds. */
	static void pressUntil(int code, Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out pressing " + code + " (state " + GameCanvas.screenState + "/" + GameCanvas.subState + ")");
			}
			press(code);
			Thread.sleep(300);
		}
	}

	static void waitFor(String what, Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.screenState + "/" + GameCanvas.subState + ")");
			}
			Thread.sleep(5);
		}
	}

	/** The colours on the phone's screen now. */
	static int[] screen() {
		org.microemu.device.MutableImage image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return pixels;
	}

	/** How many pixels of the screen have a colour other than the most common one. */
	static int drawnPixels() {
		java.util.HashMap<Integer, Integer> counts = new java.util.HashMap<Integer, Integer>();
		int[] pixels = screen();
		int most = 0;
		for (int i = 0; i < pixels.length; i++) {
			Integer c = counts.get(pixels[i]);
			int n = c == null ? 1 : c + 1;
			counts.put(pixels[i], n);
			most = Math.max(most, n);
		}
		return pixels.length - most;
	}

	/** Starts the game and answers the sound prompt of the first start, up to the main menu. */
	static void toMainMenu(boolean sound) throws Exception {
		start();
		waitState(48, 103, 60000);
		if (sound) {
			press(LEFT);
		}
		press(FIRE);
		waitState(48, 104, 5000);
		press(FIRE);
		waitState(48, 106, 5000);
	}

	/**
	 * New game with the debug keys unlocked (the hidden sequence, then 0), up to the launcher's
	 * game choice (0 quiz, 1 pairs, 2 reels, 3 faces), as a player reaches it: the first turn's die
	 * is forced to 4 (debug key 9), 5 at the fork goes on to the event square, and the event
	 * (startEvent) opens the launcher (51/116), which picks the game (prepareMinigame). Both are
	 * random draws: at the fork the game's random source gets a seed that draws the wanted ones.
	 */
	static void toMinigame(int choice) throws Exception {
		toMainMenuWithDebugKeys();
		pressUntil(FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 35;
			}
		}, 60000);
		// The chapter's cutscene: 0 skips it, up to the first turn.
		waitState(35, 93, 10000);
		press(ZERO);
		waitState(8, 1, 20000);
		press(FIRE);
		waitState(8, 6, 5000);
		for (int i = 0; i < 4; i++) {
			press(NINE);
		}
		press(FIRE);
		waitFor("the fork", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8 && GameCanvas.subState == 9 && GameCanvas.forkPending;
			}
		}, 20000);
		long seed = 0;
		for (java.util.Random r = new java.util.Random(seed); r.nextInt(5) == 4 || r.nextInt(4) != choice; r.setSeed(++seed)) {
		}
		java.lang.reflect.Field random = GloftDEHO.class.getDeclaredField("rnd");
		random.setAccessible(true);
		((java.util.Random) random.get(null)).setSeed(seed);
		press(FIRE);
		waitFor("the minigame", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState != 8 && GameCanvas.screenState != 51;
			}
		}, 20000);
		if (GameCanvas.screenState != 53 + choice) {
			throw new AssertionError("the launcher opened state " + GameCanvas.screenState);
		}
	}

	/** Waits for screenState/subState. */
	static void waitState(final int state, final int sub, long timeoutMs) throws Exception {
		waitFor("state " + state + "/" + sub, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == state && GameCanvas.subState == sub;
			}
		}, timeoutMs);
		// The first frame of a state sets it up, and may clear the keys.
		frames(2);
	}

	/**
	 * From a fresh start: the hidden key sequence of the main menu unlocks the debug keys, then New
	 * game plays the first chapter's story up to the human's first turn (8/1).
	 */
	static void toBoardWithDebugKeys() throws Exception {
		toMainMenuWithDebugKeys();
		press(FIRE);
		waitState(33, 39, 30000);
		pressUntil(FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 120000);
		waitState(8, 1, 10000);
	}

	/** From a fresh start: the hidden key sequence of the main menu, 0 for the debug keys, then left opens the level select (50). */
	static void toLevelSelect() throws Exception {
		toMainMenuWithDebugKeys();
		press(LEFT);
		waitFor("the level select", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 50;
			}
		}, 5000);
	}

	/** From a fresh start to the main menu, where the hidden key sequence (up 0 0 right down 0, then 0) unlocks the debug keys. */
	static void toMainMenuWithDebugKeys() throws Exception {
		toMainMenu(false);
		for (int code : new int[] { UP, ZERO, ZERO, RIGHT, DOWN, ZERO, ZERO }) {
			press(code);
		}
		if (!GameCanvas.cheatUnlocked) {
			throw new AssertionError("the hidden key sequence did not unlock the debug keys");
		}
	}

	/** A level's story from its chapter card (33/39): '0' skips the card and the briefing, up to the first turn (8/1). */
	static void skipStory() throws Exception {
		waitState(33, 39, 30000);
		pressUntil(ZERO, () -> GameCanvas.screenState == 8, 60000);
		waitState(8, 1, 10000);
	}

	/**
	 * The first turn of the first chapter with the debug keys: a forced 6 and the fork's first way
	 * (right goes round its ways and back) stop the unit on the goal, before its stage.
	 */
	static void toGoalStop() throws Exception {
		toBoardWithDebugKeys();
		press(FIRE);
		waitState(8, 6, 5000);
		forceDieFace(6);
		press(FIRE);
		waitFor("the fork", () -> GameCanvas.forkPending, 10000);
		press(RIGHT);
		if (GameCanvas.forkBranch != 1) {
			throw new AssertionError("right takes the fork's other way");
		}
		press(RIGHT);
		if (GameCanvas.forkBranch != 0) {
			throw new AssertionError("right takes the fork's first way again");
		}
		press(FIRE);
		waitFor("the stop on the goal", () -> GameCanvas.goalStopActive && GameCanvas.stagePhase >= 2, 15000);
	}

	/**
	 * The first turn of the first chapter with the debug keys: a forced 3 and the first branch at
	 * the fork land on the item square (8/55); the random numbers then get the seed that draws the
	 * box's item.
	 */
	static void toItemBox(long seed) throws Exception {
		toBoardWithDebugKeys();
		forceDieFace(3);
		press(FIRE);
		waitState(8, 6, 5000);
		press(FIRE);
		waitFor("the fork", () -> GameCanvas.forkPending, 20000);
		press(FIRE);
		catchState(8, 55, 20000);
		seedRandom(seed);
	}

	/** In the current unit's turn, the debug key 9 raises the face the next throw shows, up to 6 (the hand-over resets it). */
	static void forceDieFace(final int face) throws Exception {
		pressUntil(NINE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.forcedFace >= face;
			}
		}, 10000);
	}

	/** Seeds the game's random numbers (GloftDEHO.random), so that the next draws are known. */
	static void seedRandom(long seed) throws Exception {
		java.lang.reflect.Field field = GloftDEHO.class.getDeclaredField("rnd");
		field.setAccessible(true);
		((java.util.Random) field.get(null)).setSeed(seed);
	}

	/** Waits for screenState/subState, checking it every millisecond (for steps that last a few frames only). */
	static void catchState(final int state, final int sub, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!(GameCanvas.screenState == state && GameCanvas.subState == sub)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for state " + state + "/" + sub + " (state " + GameCanvas.screenState + "/" + GameCanvas.subState + ")");
			}
			Thread.sleep(1);
		}
	}
	/** Waits for the turn of a unit other than me (8/1) and seeds the random numbers for it: its throw and plans are then known. */
	static void seedNextTurn(final int me, long seed) throws Exception {
		waitFor("the next unit's turn", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.turnUnit != me && GameCanvas.screenState == 8 && GameCanvas.subState == 1;
			}
		}, 30000);
		seedRandom(seed);
	}
}
