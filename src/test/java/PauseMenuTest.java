import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The pause menu (49): the right soft key on the board pauses; resume returns to the paused state; quit with yes reaches the main menu. */
public class PauseMenuTest {
	@Test
	public void pauseOnTheBoardResumesAndQuitsToTheMainMenu() throws Exception {
		Game.toMainMenu(false);
		Game.press(Game.FIRE);
		Game.waitState(33, 39, 30000);
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 120000);
		Game.waitState(8, 1, 10000);

		// Pause, then resume (entry 0): back to the same state and step.
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(49, 113, 5000);
		Game.press(Game.FIRE);
		Game.waitState(8, 1, 5000);
		assertEquals("resumed in the paused state", 8, GameCanvas.screenState);
		assertEquals("resumed in the paused step", 1, GameCanvas.subState);

		// Pause, main menu (entry 1), "yes" (left) on the confirmation: the level is unloaded and the main menu loads.
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(49, 113, 5000);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(49, 168, 5000);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.waitState(48, 106, 20000);
	}
}
