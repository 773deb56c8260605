import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A lost level. On the race of level 2 (from the level select) the computer reaches the
 * goal first ('#' stops its walk there): the defeat screen (34/153, 154) offers retry, and retry
 * loads the same level again, with no score and the same chapter.
 */
public class LevelRetryTest {

	@Test
	public void retryAfterADefeatReplaysTheSameLevel() throws Exception {
		Game.toLevelSelect();
		// "LEVEL 3": level 2, a race to one goal
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// '0' skips the chapter card and the briefing.
		Game.skipStory();
		assertEquals(2, Level.levelNumber);
		final int human = GameCanvas.turnUnit;

		// The player throws a 3 (to the coins), then the computer's walk ends on the goal.
		for (int i = 0; i < 3; i++) {
			Game.press(Game.NINE);
		}
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.turnUnit != human;
			}
		}, 120000);
		Game.pressUntil(Game.POUND, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.skipLandingEffect || GameCanvas.screenState != 8;
			}
		}, 10000);
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 34 && GameCanvas.subState == 154;
			}
		}, 90000);
		// Retry, the first choice.
		Game.press(Game.FIRE);
		Game.waitState(33, 39, 30000);
		assertEquals("the same level", 2, Level.levelNumber);
		assertEquals("the same chapter", 0, GameCanvas.chapterIndex);
		assertEquals("no score", 0, GameCanvas.totalPoints);
	}
}
