import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The map view: from the board before the throw the left soft key opens it (40 -> 41), the
 * arrows scroll the camera, 5 toggles the overview, the left soft key returns to the board where
 * the turn left off, and the turn goes on.
 */
public class MapViewTest {
	@Test
	public void openScrollReturnAndTheTurnGoesOn() throws Exception {
		Game.toMainMenu(false);
		Game.press(Game.FIRE);
		Game.waitState(33, 39, 25000);
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 120000);
		Game.waitState(8, 1, 10000);
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		int cameraX = Level.cameraX, cameraY = Level.cameraY;

		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the map view", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 41;
			}
		}, 3000);
		Game.canvas().keyPressed(Game.RIGHT);
		Game.frames(4);
		Game.canvas().keyReleased(Game.RIGHT);
		Game.frames(2);
		assertTrue("scrolled right", Level.cameraX > cameraX);
		Game.press(Game.FIRE);
		assertTrue("the overview", Level.overviewMode);
		Game.press(Game.FIRE);
		assertFalse("back from the overview", Level.overviewMode);

		Game.press(Game.LEFT_SOFT);
		Game.waitState(8, 6, 3000);
		assertEquals("the camera where the turn left off", cameraX, Level.cameraX);
		assertEquals("the camera where the turn left off", cameraY, Level.cameraY);
		Game.press(Game.FIRE);
		Game.waitFor("the walk", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.subState == 9 && GameCanvas.units[1].moving;
			}
		}, 6000);
	}
}
