import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The main menu's options, about and exit, and the saved option across a restart. */
public class MenuTest {
	@Test
	public void optionsAboutAndExit() throws Exception {
		Game.toMainMenu(false);
		assertFalse(GameCanvas.soundOn);
		// Options: one step down from New game, as Continue (no save) and the hidden entry are skipped.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(48, 110, 5000);
		Game.press(Game.RIGHT);
		assertTrue("sound switched on", GameCanvas.soundOn);
		Game.press(Game.LEFT_SOFT);
		Game.waitState(48, 106, 5000);

		// About, two entries below Options: its pages come round to the one with the version.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(48, 111, 5000);
		Game.waitFor("the version page", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.messageId == 48;
			}
		}, 10000);
		assertEquals("1.0.0", ((MIDlet) GloftDEHO.midlet).getAppProperty("MIDlet-Version"));
		Game.press(Game.LEFT_SOFT);
		Game.waitState(48, 106, 5000);

		// Exit, above New game: "no" first, then "yes".
		final MIDlet game = (MIDlet) GloftDEHO.midlet;
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitState(48, 165, 5000);
		Game.press(Game.FIRE);
		Game.waitState(48, 106, 5000);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitState(48, 165, 5000);
		Game.press(Game.LEFT);
		Game.canvas().keyPressed(Game.FIRE);
		Game.frames(2);
		Game.canvas().keyReleased(Game.FIRE);
		Game.waitFor("the end of the loop", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == -1;
			}
		}, 5000);
		Game.awaitDestroyed(game);

		// A new start reads the option back from the record store (a fresh VM would start with it off).
		GameCanvas.soundOn = false;
		Game.start();
		Game.waitState(48, 103, 60000);
		assertNotSame(game, GloftDEHO.midlet);
		assertTrue("sound kept on", GameCanvas.soundOn);
	}
}
