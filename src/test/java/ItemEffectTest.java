import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The effects of screen 46 draw from the effects sheet ("/12" entry 2, the only art in
 * the colour 0x30B0D0): action 16, used at once from the box, lifts the goal off its square.
 */
public class ItemEffectTest {
	@Test
	public void theGoalMovedFromTheBoxRisesOnScreen46() throws Exception {
		Game.toItemBox(1);
		Game.waitFor("the box's item", () -> GameCanvas.itemEffectActive && GameCanvas.animPhase == 2, 5000);
		assertEquals("the item drawn", 16, GameCanvas.boxItemIndex + 1);
		Game.frames(25);
		Game.press(Game.FIRE);
		Game.waitFor("the goal's rise", () -> GameCanvas.screenState == 46 && GameCanvas.subState == 22, 5000);
		// The goal rises in the play area (y 17..98), above the top bar's icons of the same sheet.
		Game.waitFor("the rise drawn", () -> {
			int[] screen = Game.screen();
			for (int i = 18 * 128; i < 98 * 128; i++) {
				if ((screen[i] & 0xFFFFFF) == 0x30B0D0) {
					return true;
				}
			}
			return false;
		}, 3000);
	}
}
