import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The save record. A level finished with the debug key '*' saves the next chapter as the
 * level loads; after an exit, a new start of the MIDlet offers Continue, which loads that chapter
 * with the saved total score.
 */
public class SaveContinueTest {
	@Test
	public void progressSavedInOneRunIsContinuedInTheNext() throws Exception {
		Game.toMainMenuWithDebugKeys();
		Game.press(Game.FIRE);
		Game.skipStory();
		Game.press(Game.STAR);
		// The outro's script (cutscene on 35) ends by taking its two figures off (command 3).
		Game.pressUntil(Game.FIRE, () -> GameCanvas.screenState == 35, 60000);
		Game.waitFor("the outro's end", () -> GameCanvas.screenState != 35, 30000);
		assertFalse("the figures taken off are hidden", Level.actors[GameCanvas.cutsceneActorObjects[0]].visible || Level.actors[GameCanvas.cutsceneActorObjects[1]].visible);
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
		assertEquals(9, Level.levelNumber);
		final int score = GameCanvas.totalPoints;
		assertTrue("a score", score > 0);
		Game.pressUntil(Game.ZERO, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 60000);
		Game.waitState(8, 1, 10000);

		// Pause, exit (the last entry, up from the first), yes.
		final MIDlet game = (MIDlet) GloftDEHO.midlet;
		Game.press(Game.RIGHT_SOFT);
		Game.waitState(49, 113, 5000);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitState(49, 168, 5000);
		Game.press(Game.LEFT);
		Game.canvas().keyPressed(Game.FIRE);
		Game.frames(2);
		Game.canvas().keyReleased(Game.FIRE);
		Game.awaitDestroyed(game);

		// A new run: what the game shows must come from the record, not from this VM's memory.
		Level.levelNumber = 0;
		GameCanvas.chapterIndex = 0;
		GameCanvas.totalPoints = 0;
		Game.start();
		Game.waitState(48, 103, 60000);
		Game.press(Game.FIRE);
		Game.waitState(48, 104, 5000);
		Game.press(Game.FIRE);
		Game.waitState(48, 106, 5000);
		// Continue, below New game, is offered now.
		Game.press(Game.DOWN);
		assertEquals("Continue", 1, GameCanvas.cursorPos);
		Game.press(Game.FIRE);
		Game.waitFor("the saved chapter", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 33;
			}
		}, 60000);
		assertEquals("the saved level", 9, Level.levelNumber);
		assertEquals("the saved chapter", 1, GameCanvas.chapterIndex);
		assertEquals("the saved score", score, GameCanvas.totalPoints);
	}
}
