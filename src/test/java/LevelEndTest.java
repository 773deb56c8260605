import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The level end (34). The debug key '*' ends the first chapter's level; its outro, tally,
 * score count-up and exit add the level's score to the total and load the next chapter in the
 * order of LevelOrder.steps (level 4, chapter 0 -> level 9, chapter 1).
 */
public class LevelEndTest {
	@Test
	public void finishingALevelAddsItsScoreAndLoadsTheNextChapter() throws Exception {
		Game.toMainMenuWithDebugKeys();
		assertTrue("debug keys", GameCanvas.cheatUnlocked);
		// New game
		Game.press(Game.FIRE);
		// '0' skips the chapter card and the briefing.
		Game.skipStory();
		assertEquals(4, Level.levelNumber);
		assertEquals(0, GameCanvas.chapterIndex);
		assertEquals(0, GameCanvas.totalPoints);

		Game.press(Game.STAR);
		// '0' skips the outro (34/80-84, cutscenes on 35) to the tally (85); then the count-up (86)
		// and the exit (146).
		Game.pressUntil(Game.ZERO, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 34 && GameCanvas.subState == 85;
			}
		}, 60000);
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState != 34 && GameCanvas.screenState != 35;
			}
		}, 120000);
		Game.waitFor("the next chapter", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 33 || GameCanvas.screenState == 8;
			}
		}, 60000);
		assertEquals("the next chapter's level", 9, Level.levelNumber);
		assertEquals("chapter", 1, GameCanvas.chapterIndex);
		// The count-up adds the tally's bonus (the mean of its percentages) and its item and coin terms.
		int score = GameCanvas.levelEndTally[5] * 10 + GameCanvas.levelEndTally[1] * 20 + GameCanvas.levelEndTally[3] * 20;
		assertTrue("a score", score > 0);
		assertEquals("the level's score added", score, GameCanvas.totalPoints);
	}
}
