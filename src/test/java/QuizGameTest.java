import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The quiz (53): the event square opens the launcher, whose rules page shows the first time;
 * the question, then the answer picked with down and 5 within the timer; the right one wins, and
 * the board (8/49) pays the reward, 3.
 */
public class QuizGameTest {
	@Test
	public void theRightAnswerWinsAndTheBoardPaysThree() throws Exception {
		Game.toMinigame(0);
		final Unit human = GameCanvas.units[GameCanvas.turnUnit];
		final int gold = human.gold;
		Game.waitState(53, 118, 5000);
		Game.press(Game.FIRE);
		Game.waitState(53, 122, 5000);
		Game.press(Game.FIRE);
		Game.waitState(53, 124, 5000);
		assertTrue("the answer timer's bar on the top bar", timerBar() > 40);
		int right = GameCanvas.correctAnswers[GameCanvas.quizQuestion] - 1;
		for (int i = 0; i < 3 && GameCanvas.quizCursorRow != right; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.waitState(53, 127, 10000);
		assertTrue("won", GameCanvas.minigameSuccess);
		// 5 leaves the result for the board.
		Game.press(Game.FIRE);
		Game.waitState(8, 49, 10000);
		Game.waitFor("3 paid", new Callable<Boolean>() {
			public Boolean call() {
				return human.gold == gold + 3;
			}
		}, 10000);
	}

	/** Pixels of the answer timer's bar (drawProgressBar's colour) on the top bar, y 0..16. */
	static int timerBar() {
		int[] pixels = Game.screen();
		int n = 0;
		for (int i = 0; i < 128 * 17; i++) {
			if ((pixels[i] & 0xFFFFFF) == 0x29FF00) {
				n++;
			}
		}
		return n;
	}
}
