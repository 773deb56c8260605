import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The item box fills the queue, the item menu of a turn (key '0',
 * then the slot list) uses the item, and its effect shows on the board: action 2 doubles the next
 * move, so a thrown 1 walks two squares.
 */
public class ItemUseTest {
	@Test
	public void anItemKeptFromTheBoxIsUsedFromTheMenuAndDoublesTheMove() throws Exception {
		// The box draws its item 1.75 s after the landing: action 2, the double move.
		Game.toItemBox(9);
		final int me = GameCanvas.turnUnit;
		Unit human = GameCanvas.units[me];
		Game.waitFor("the box's item", () -> GameCanvas.itemEffectActive && GameCanvas.animPhase == 2, 5000);
		assertEquals("the item drawn", 2, GameCanvas.boxItemIndex + 1);
		assertEquals("the item waits in the queue", 2, human.slots[0]);
		// The panel offers it after 1.2 s: its second entry keeps it.
		Game.frames(25);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(8, 14, 10000);
		assertEquals("kept in the queue", 2, human.slots[0]);
		// The computer's turn, with known random numbers: it throws a 2, short of the goal.
		Game.seedNextTurn(me, 1);

		// Our next turn: '0' opens the item list, 5 uses the item.
		Game.waitFor("our next turn", () -> GameCanvas.turnUnit == me && GameCanvas.screenState == 8 && GameCanvas.subState == 1, 90000);
		Game.frames(2);
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.press(Game.ZERO);
		Game.waitState(8, 2, 5000);
		Game.frames(10);
		Game.press(Game.FIRE);
		assertEquals("the item left the queue", 0, human.slots[0]);
		assertTrue("the next move is doubled", human.boosted);
		Game.waitState(8, 6, 10000);

		// A 1 walks two squares: from the item square onto the shop (a 2 lands there unboosted).
		Game.forceDieFace(1);
		Game.press(Game.FIRE);
		Game.waitState(45, 156, 20000);
		assertFalse("the double move is spent", human.boosted);
	}
}
