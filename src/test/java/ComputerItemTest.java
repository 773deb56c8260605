import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The planner's item: a computer unit with an item in its queue, whose item roll of the
 * "/28" tables always passes and always picks item 1 (three more squares), shows the item it
 * chose (step 155), plays it from its queue, walks its face and the three squares and hands the
 * turn on, with no key pressed.
 */
public class ComputerItemTest {
	/** Debug key '9': one more point on the forced face (forcedFace). */

	@Test
	public void aComputerUnitPlaysAnItemOfItsQueue() throws Exception {
		ComputerTurnTest.toLevel7();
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
				return GameCanvas.turnUnit == 7 && GameCanvas.subState == 1;
			}
		}, 30000);
		// Before its step 1 plans (a computer's step 1 waits a second): an item in the computer's
		// queue, the item roll always passing and picking item 1, and the debug face 1 (as key
		// '9' sets it), so that face and bonus end four squares on, before the route's fork.
		final byte[] queue = GameCanvas.units[7].slots;
		queue[0] = 5;
		for (int i = 0; i < GameCanvas.itemChances.length; i++) {
			GameCanvas.itemChances[i] = 101;
		}
		for (int i = 0; i < GameCanvas.itemWeights.length; i++) {
			GameCanvas.itemWeights[i] = (byte) (i % 36 < 2 ? 10 : 0);
		}
		GameCanvas.forcedFace = 1;

		// No key from here on.
		Game.waitFor("the item shown", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.turnUnit == 7 && GameCanvas.subState == 155;
			}
		}, 10000);
		assertEquals("the planned item is the first of the queue", 0, GameCanvas.aiChoice);
		assertEquals("item 1 is planned", 1, queue[0]);
		Game.waitFor("the item played out of the queue", new Callable<Boolean>() {
			public Boolean call() {
				return queue[0] == 0;
			}
		}, 10000);
		Game.waitFor("the computer's turn to end", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.turnUnit == 8 && GameCanvas.screenState == 8 && GameCanvas.subState == 1;
			}
		}, 30000);
		assertEquals("face 1 and three squares", 4, squaresWalked(GameCanvas.units[7]));
	}

	/** The squares from the start node of level 7 (node 4) to where the unit stands. */
	static int squaresWalked(Unit unit) {
		int node = 4;
		for (int n = 0; n <= 8; n++) {
			int cell = Level.pathData[node];
			if ((cell >> 8 & 255) == unit.position[0] >> 6 && (cell & 255) == unit.position[1] >> 6) {
				return n;
			}
			node = Level.routeTable[node][0] & 255;
		}
		return -1;
	}
}
