import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The hidden key sequence on the main menu unlocks the debug keys and opens the level
 * select (50); the chosen level loads, and in play '9' forces the die face, starting from 0 (the
 * forced face is not the level-select cursor).
 */
public class LevelSelectTest {

	@Test
	public void sequenceOpensTheLevelSelectAndTheChosenLevelLoads() throws Exception {
		Game.toLevelSelect();
		// "LEVEL 2": level 1, which plays on board 1 of "/9" (16 x 10 cells, see "/14" entry 0).
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(33, 39, 30000);
		assertEquals("the chosen level", 1, Level.levelNumber);
		assertEquals(16, Level.mapWidth);
		assertEquals(10, Level.mapHeight);
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 120000);
		Game.waitState(8, 1, 10000);

		Game.press(Game.NINE);
		// Hold and release 5: the die flies and lands on the forced face.
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.press(Game.FIRE);
		Game.waitState(8, 8, 10000);
		assertEquals("the forced face", 1, GameCanvas.dieFace);
	}
}
