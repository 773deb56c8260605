import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Job 7, the planner's item: a computer unit with an item in its queue, whose item roll always
 * passes, shows the item it chose (step 155) and plays it from its queue in its own turn, with
 * no key pressed.
 */
public class ComputerItemTest {
	/** Debug key '9': one more point on the forced face (forcedFace). */
	static final int NINE = 57;

	@Test
	public void aComputerUnitPlaysAnItemOfItsQueue() throws Exception {
		ComputerTurnTest.toLevel7();
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.pressUntil(NINE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.forcedFace == 3;
			}
		}, 10000);
		Game.press(Game.FIRE);
		Game.waitFor("the computer's turn", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.levelIndex == 7;
			}
		}, 30000);
		// Before its step 1 plans (a computer's step 1 waits a second): an item in the computer's
		// queue, and the item roll of the "/28" table always passing.
		final byte[] queue = GameCanvas.units[7].slots;
		queue[0] = 1;
		for (int i = 0; i < GameCanvas.itemChances.length; i++) {
			GameCanvas.itemChances[i] = 101;
		}

		// No key from here on.
		Game.waitFor("the item shown", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.levelIndex == 7 && GameCanvas.subState == 155;
			}
		}, 10000);
		assertEquals("the planned item is the first of the queue", 0, GameCanvas.aiChoice);
		Game.waitFor("the item played out of the queue", new Callable<Boolean>() {
			public Boolean call() {
				return queue[0] == 0;
			}
		}, 10000);
	}
}
