import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An item used at once from the box that a landing opens: its
 * animation plays on screen 46, the turn then ends (no second throw), and the target is slowed for
 * its next move.
 */
public class ItemBoxTest {
	@Test
	public void anItemUsedFromTheBoxPlaysItsEffectAndEndsTheTurn() throws Exception {
		// Action 9 slows the unit that played before.
		Game.toItemBox(4);
		final int me = GameCanvas.turnUnit;
		Unit human = GameCanvas.units[me];
		Game.waitFor("the box's item", () -> GameCanvas.itemEffectActive && GameCanvas.animPhase == 2, 5000);
		assertEquals("the item drawn", 9, GameCanvas.boxItemIndex + 1);
		assertEquals("the item square counts in the tally's row", 1, human.collected);
		final Unit target = GameCanvas.units[GameCanvas.opponentUnit];
		// The panel offers it after 1.2 s: its first entry uses it now.
		Game.frames(25);
		Game.press(Game.FIRE);
		Game.waitFor("the item's animation", () -> GameCanvas.screenState == 46, 5000);
		assertTrue("the target is slowed", target.slowed);
		assertEquals("the item left the queue", 0, human.slots[0]);
		// Back on the board the turn ends: no throw (step 6) comes before the hand-over (step 14).
		boolean thrownAgain = false;
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.turnUnit == me && !(GameCanvas.screenState == 8 && GameCanvas.subState == 14)) {
			assertTrue("the turn ends (state " + GameCanvas.screenState + "/" + GameCanvas.subState + ")", System.currentTimeMillis() < end);
			thrownAgain |= GameCanvas.turnUnit == me && GameCanvas.screenState == 8 && GameCanvas.subState == 6;
			Thread.sleep(1);
		}
		assertFalse("no second throw", thrownAgain);
		assertTrue("the target is still slowed at its turn", target.slowed);
	}
}
