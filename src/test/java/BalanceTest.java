import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The balance game (58 -> 60): the event of the chapter's level table after level 9 (type
 * 1) opens it once the level is won ('*', a debug key); its rules card and countdown lead to the
 * round (its title bar at the foot of the view), where no key held lets the drift tip the bar
 * over: a fall before 30 s loses (149), and the game goes on to the next chapter's board.
 */
public class BalanceTest {
	@Test
	public void aFallLosesAndTheNextChapterFollows() throws Exception {
		Game.toLevelSelect();
		while (GameCanvas.levelCursor < 9) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		// 0 skips the story
		Game.pressUntil(Game.ZERO, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 60000);
		Game.waitState(8, 1, 20000);
		assertEquals(9, Level.levelNumber);
		Game.press(Game.STAR);
		// 0 skips the outro up to the tally (85), 5 goes on through the tally and the card of the event
		Game.pressUntil(Game.ZERO, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 34 && GameCanvas.subState >= 85;
			}
		}, 30000);
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 58;
			}
		}, 30000);
		assertTrue("the event unlocks the game", GameCanvas.progressFlags[7]);
		Game.waitState(58, 147, 10000);
		// The rules card, then the start card and the countdown.
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 59 && GameCanvas.subState == 150;
			}
		}, 20000);
		// The round's title bar stands where the other screens draw it, at the foot of the view.
		Game.frames(2);
		assertEquals("the title bar at y 99..114", 0xEF3665, Game.screen()[106 * 128 + 3] & 0xFFFFFF);
		// Off balance, the second figure plays its own animations (6, 7) of the saloon sheet.
		final Sprite2 second = Level.actors[Level.findObject(2, 0)];
		Game.waitFor("the second figure off balance", () -> second.animation == 6 || second.animation == 7, 20000);
		Game.waitState(59, 149, 20000);
		assertTrue("fell before 30 s", GameCanvas.balanceGameState[1] < 30000);
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState != 59;
			}
		}, 10000);
		Game.waitFor("the next chapter's board", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 30000);
		assertEquals("the next chapter", 11, Level.levelNumber);
	}
}
