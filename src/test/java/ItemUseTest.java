import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 11 (items and actions): the item box fills the queue, the item menu of a turn (key '0',
 * then the slot list) uses the item, its animation plays on screen 46, and its effect shows on the
 * board: the trapped target skips its next move.
 */
public class ItemUseTest {
	@Test
	public void anItemKeptFromTheBoxIsUsedFromTheMenuAndTheTargetSkipsItsMove() throws Exception {
		Game.toBoardWithDebugKeys();
		final int me = GameCanvas.levelIndex;
		Unit human = GameCanvas.units[me];
		// A 3 from the start square, the first branch at the fork: the item square.
		Game.forceDieFace(3);
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.press(Game.FIRE);
		Game.waitFor("the fork", () -> GameCanvas.animating3, 20000);
		Game.press(Game.FIRE);
		Game.catchState(8, 55, 20000);
		// The box draws its item 1.75 s after the landing: action 8, the trap.
		Game.seedRandom(6);
		Game.waitFor("the box's item", () -> GameCanvas.hasMissEffect && GameCanvas.animPhase == 2, 5000);
		assertEquals("the item drawn", 8, GameCanvas.currentUnit2 + 1);
		assertEquals("the item waits in the queue", 8, human.slots[0]);
		// The panel offers it after 1.2 s: its second entry keeps it.
		Game.frames(25);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(8, 14, 10000);
		assertEquals("kept in the queue", 8, human.slots[0]);
		// The computer's turn, with known random numbers: it throws a 2, short of the goal.
		Game.seedNextTurn(me, 1);

		// The computer's turn, then ours: '0' opens the item list, 5 uses the item on the unit that played before.
		Game.waitFor("our next turn", () -> GameCanvas.levelIndex == me && GameCanvas.screenState == 8 && GameCanvas.subState == 1, 90000);
		Game.frames(2);
		final Unit target = GameCanvas.units[GameCanvas.activeIndex];
		assertTrue("the target is the computer", GameCanvas.activeIndex != me);
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.press(Game.ZERO);
		Game.waitState(8, 2, 5000);
		Game.frames(10);
		Game.press(Game.FIRE);
		assertEquals("the item left the queue", 0, human.slots[0]);
		assertTrue("the target is trapped", target.trapped);
		Game.waitFor("the item's animation", () -> GameCanvas.screenState == 46, 5000);
		Game.waitState(8, 6, 15000);

		// A 2 lands on the shop, which we leave (too few points: its last entry); then the trapped
		// computer skips its move.
		Game.forceDieFace(2);
		final int[] before = { target.position[0], target.position[1] };
		Game.press(Game.FIRE);
		Game.waitState(45, 156, 20000);
		Game.press(Game.FIRE);
		Game.waitFor("the computer's turn", () -> GameCanvas.levelIndex != me, 30000);
		Game.waitFor("our turn again", () -> GameCanvas.levelIndex == me && GameCanvas.screenState == 8 && GameCanvas.subState == 1, 60000);
		assertEquals("the trapped unit did not move", before[0], target.position[0]);
		assertEquals("the trapped unit did not move", before[1], target.position[1]);
		assertFalse("the trap is spent", target.trapped);
	}
}
