import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts the game thread, which boots, shows the splash and the loader, asks for sound once and reaches the main menu. */
public class StartTest {
	@Test
	public void startsToTheMainMenu() throws Exception {
		Game.start();
		Game.waitState(48, -1, 60000);
		Game.waitState(48, 103, 60000);
		// The prompt starts on "no"; left moves to "yes".
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.waitState(48, 104, 5000);
		assertTrue("sound chosen", GameCanvas.soundOn);
		assertEquals("the choice is saved", 1, GameCanvas.saveBuffer[38]);
		Game.press(Game.FIRE);
		Game.waitState(48, 106, 5000);
		Game.frames(3);
		assertTrue("the menu is drawn", Game.drawnPixels() > 1000);
	}
}
