import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * An item the rules refuse. Action 12 needs items in the queue of the
 * unit that played before; with none there, the box only queues it, and the item list refuses it
 * with message 301: the item stays, the list stays open until '0' closes it, and the turn goes on
 * to the throw.
 */
public class ItemRefusalTest {
	@Test
	public void aRefusedItemShowsItsMessageAndStaysInTheQueue() throws Exception {
		// The box draws action 12; the computer has no items, so the box shows it without
		// offering it, and it goes to the queue.
		Game.toItemBox(14);
		final int me = GameCanvas.turnUnit;
		Unit human = GameCanvas.units[me];
		Game.waitFor("the box's item", () -> GameCanvas.itemEffectActive && GameCanvas.animPhase == 2, 5000);
		assertEquals("the item drawn", 12, GameCanvas.boxItemIndex + 1);
		assertFalse("not offered", GameCanvas.boxItemUsable);
		Game.waitState(8, 14, 15000);
		assertEquals("queued", 12, human.slots[0]);
		// The computer's turn, with known random numbers: it throws a 2, short of the goal.
		Game.seedNextTurn(me, 1);

		Game.waitFor("our next turn", () -> GameCanvas.turnUnit == me && GameCanvas.screenState == 8 && GameCanvas.subState == 1, 90000);
		Game.frames(2);
		assertEquals("the computer has no items", 0, GameCanvas.countFilledSlots(GameCanvas.opponentUnit));
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.press(Game.ZERO);
		Game.waitState(8, 2, 5000);
		Game.frames(10);
		Game.press(Game.FIRE);
		assertEquals("the refusal message", 301, GameCanvas.errorCode);
		assertEquals("the item stays", 12, human.slots[0]);
		Game.frames(10);
		assertEquals("the list stays open", 2, GameCanvas.subState);
		assertEquals(8, GameCanvas.screenState);
		// '0' closes the list, and the turn goes on to the throw.
		Game.press(Game.ZERO);
		Game.waitState(8, 6, 5000);
		assertEquals("the item stays", 12, human.slots[0]);
	}
}
