import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shop square opens the skill shop (45/156). With 10 points the 15-point
 * skill is refused with its notice and nothing paid; the 10-point skill is paid from the points and
 * opens the item box over the unit, which leaves the item in the queue.
 */
public class ShopTest {
	@Test
	public void aSkillIsPaidFromThePointsAndOneTooDearIsRefused() throws Exception {
		Game.toBoardWithDebugKeys();
		final int me = GameCanvas.turnUnit;
		Unit human = GameCanvas.units[me];
		assertEquals("points at the start", 5, human.gold);
		// A 2 from the start square lands on the coins: 10 points.
		Game.forceDieFace(2);
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.press(Game.FIRE);
		Game.waitState(8, 14, 30000);
		assertEquals("points after the coins", 10, human.gold);
		// The computer's turn, with known random numbers: it throws a 2, short of the goal.
		Game.seedNextTurn(me, 1);

		// Next turn: a 3 from the fork, first branch, lands on the shop.
		Game.waitFor("our next turn", () -> GameCanvas.turnUnit == me && GameCanvas.screenState == 8 && GameCanvas.subState == 1, 90000);
		Game.frames(2);
		Game.forceDieFace(3);
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.press(Game.FIRE);
		Game.waitFor("the fork", () -> GameCanvas.forkPending, 20000);
		Game.press(Game.FIRE);
		Game.waitState(45, 156, 20000);

		// The second entry costs 15: refused, with the notice, and the shop stays open.
		Game.press(Game.DOWN);
		assertEquals(1, GameCanvas.menuIndex);
		Game.press(Game.FIRE);
		assertTrue("the notice", GameCanvas.blocked);
		assertEquals("nothing paid", 10, human.gold);
		Game.frames(5);
		assertEquals(45, GameCanvas.screenState);
		assertEquals(156, GameCanvas.subState);

		// The first entry costs 10: paid, and the item box opens over the unit.
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals("paid", 0, human.gold);
		Game.waitFor("the box over the unit", () -> GameCanvas.itemEffectActive, 5000);
		Game.seedRandom(4);
		Game.waitFor("the box's item", () -> GameCanvas.itemEffectActive && GameCanvas.animPhase == 2, 5000);
		assertEquals("the item in the queue", GameCanvas.boxItemIndex + 1, human.slots[0]);
		// Its second entry keeps it; the turn ends.
		Game.frames(25);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitState(8, 14, 15000);
		assertEquals("kept", GameCanvas.boxItemIndex + 1, human.slots[0]);
		assertFalse(GameCanvas.itemEffectActive);
	}
}
