import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The face-strip puzzle (56): the forced die face 4 walks the first unit of a new game onto
 * the event tile (step 63); the launcher (51/116) starts the puzzle (its pick is fixed), whose rules
 * page (121) shows the first time; each strip stopped with the same face at the marker wins, and
 * the board (8/49) pays the reward of 5.
 */
public class FacePuzzleTest {

	@Test
	public void sameFaceOnEveryStripWinsTheReward() throws Exception {
		Game.fixRandom("startEvent", 0);
		Game.fixRandom("prepareMinigame", 3);
		toEventTile();
		Game.waitState(56, 121, 20000);
		Game.press(Game.FIRE);
		Game.waitState(56, 139, 5000);
		// Face 0 of a strip covers the marker at x 64 while the strip's offset is 23 to 64;
		// the middle strip runs the other way.
		for (int r = 0; r < 3; r++) {
			final int row = r;
			Game.waitFor("face 0 of strip " + r + " near the marker", new Callable<Boolean>() {
				public Boolean call() {
					int offset = GameCanvas.reelGameState[1 + row];
					return row == 1 ? offset >= 44 && offset <= 56 : offset >= 26 && offset <= 36;
				}
			}, 10000);
			Game.press(Game.FIRE);
			assertEquals("strip " + r + " snapped", 42, GameCanvas.reelGameState[1 + r]);
		}
		Game.waitState(56, 141, 5000);
		assertTrue("won", GameCanvas.minigameSuccess);
		assertBoardPays(5);
	}

	/** A new game with the debug keys on, to the first unit's throw of face 4 and on to the event tile. */
	static void toEventTile() throws Exception {
		Game.toMainMenuWithDebugKeys();
		Game.press(Game.FIRE);
		// 0 skips the story
		Game.pressUntil(Game.ZERO, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 120000);
		Game.waitState(8, 1, 20000);
		for (int i = 0; i < 4; i++) {
			Game.press(Game.NINE);
		}
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.press(Game.FIRE);
		// The walk passes a fork (step 9, forkPending while it waits), where 5 takes the way offered first.
		long end = System.currentTimeMillis() + 30000;
		while (!(GameCanvas.screenState == 8 && GameCanvas.subState == 63)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no event tile (state " + GameCanvas.screenState + "/" + GameCanvas.subState + ")");
			}
			if (GameCanvas.screenState == 8 && GameCanvas.subState == 9 && GameCanvas.forkPending) {
				Game.press(Game.FIRE);
			}
			Thread.sleep(5);
		}
	}

	/** The result goes back to the board (8/49) with the reward, which is paid to the unit's coins. */
	static void assertBoardPays(int reward) throws Exception {
		final int unit = GameCanvas.turnUnit;
		int coins = GameCanvas.units[unit].gold;
		Game.waitFor("the board 8/49", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8 && GameCanvas.subState == 49;
			}
		}, 20000);
		assertEquals("the reward", reward, GameCanvas.goldReward);
		Game.waitFor("the paid board", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8 && GameCanvas.subState != 49;
			}
		}, 20000);
		Game.frames(5);
		assertEquals("the coins", coins + reward, GameCanvas.units[unit].gold);
	}
}
