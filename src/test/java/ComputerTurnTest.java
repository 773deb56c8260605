import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A computer turn: after the player's turn the next unit, a computer unit, plans, throws
 * the die, walks and hands the turn on, with no key pressed.
 */
public class ComputerTurnTest {
	/** Debug key '9': one more point on the forced face (forcedFace). */

	@Test
	public void aComputerUnitPlaysItsTurnWithNoKeyPressed() throws Exception {
		toLevel7();
		// The player's turn: three squares, to the coins; the turn then passes on by itself.
		final int player = GameCanvas.turnUnit;
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.pressUntil(Game.NINE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.forcedFace == 3;
			}
		}, 10000);
		Game.press(Game.FIRE);
		Game.waitFor("the computer's turn", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.turnUnit != player;
			}
		}, 30000);

		// No key from here on. The computer unit's first throw cannot reach the goal.
		final int computer = GameCanvas.turnUnit;
		assertTrue("unit " + computer + " is a computer unit", GameCanvas.computerControlled[computer - 1]);
		final Unit unit = GameCanvas.units[computer];
		final int x = unit.position[0], y = unit.position[1];
		final boolean[] seen = { false, false };
		Game.waitFor("the end of the computer's turn", new Callable<Boolean>() {
			public Boolean call() {
				seen[0] |= GameCanvas.dieFlying;
				seen[1] |= unit.position[0] != x || unit.position[1] != y;
				return GameCanvas.turnUnit != computer;
			}
		}, 30000);
		assertTrue("the computer threw the die", seen[0]);
		assertTrue("the computer unit walked", seen[1]);
		assertEquals("the next of the four players", computer + 1, GameCanvas.turnUnit);
	}

	/**
	 * The hidden sequence, 0 for the debug keys, left for the level select, then cursor 7: four
	 * players on one board, the player unit 2 and the computer units 7, 8 and 9.
	 */
	static void toLevel7() throws Exception {
		Game.toLevelSelect();
		for (int i = 0; i < 7; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 120000);
		Game.waitState(8, 1, 10000);
		assertEquals("the player starts", 2, GameCanvas.turnUnit);
	}
}
