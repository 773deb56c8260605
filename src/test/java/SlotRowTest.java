import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The row of goal slots follows the unit's progress: with one goal won already (set
 * once the second is answered), the prize flies into the second slot (47/97).
 */
public class SlotRowTest {
	@Test
	public void theGoalsPrizeFliesIntoTheSlotOfTheProgress() throws Exception {
		Game.toGoalStop();
		// 5 goes through the goal's stage up to the question.
		Game.pressUntil(Game.FIRE, () -> GameCanvas.stagePhase == 6, 20000);
		Game.frames(2);
		for (int i = 0; i < GameCanvas.correctAnswerIndex; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.waitFor("the answer's result", () -> GameCanvas.stagePhase == 7, 5000);
		GameCanvas.units[1].progress = 1;
		Game.pressUntil(Game.FIRE, () -> GameCanvas.screenState == 47 && GameCanvas.subState == 97, 30000);
		Game.frames(2);
		assertEquals("slot 1 of " + GameCanvas.slotCount, 64 - (GameCanvas.slotCount - 1) * 15 + 30, GameCanvas.slotFigureX);
	}
}
