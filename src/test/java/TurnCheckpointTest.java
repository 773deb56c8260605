import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The goal square's checkpoint stage (drawStage): the unit stops on the goal, the stage
 * goes through its banner and question on key 5, and a wrong answer glides the unit back to the
 * goal's return square (step 54) before the turn passes on; the game stays on the board.
 */
public class TurnCheckpointTest {
	@Test
	public void aWrongAnswerSendsTheUnitBackAndTheTurnGoesOn() throws Exception {
		Game.toGoalStop();
		assertEquals("the human player's turn", 1, GameCanvas.turnUnit);
		final Unit unit = GameCanvas.units[1];
		int exit = Level.findExit(2, unit.position[0] >> 6, unit.position[1] >> 6);
		int back = (Level.exitTable[exit] >> 8 & 255) << 8 | Level.exitTable[exit] & 255;

		// The banner and the texts go on with 5, up to the question.
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.stagePhase == 6;
			}
		}, 20000);
		Game.frames(2);
		if (GameCanvas.correctAnswerIndex == 0) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		Game.waitFor("the answer's result", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.stagePhase == 7;
			}
		}, 5000);
		Game.frames(3);
		Game.press(Game.FIRE);
		Game.waitFor("the next unit's turn", new Callable<Boolean>() {
			public Boolean call() {
				assertEquals("the game stays on the board", 8, GameCanvas.screenState);
				return GameCanvas.turnUnit == 6 && GameCanvas.subState == 1;
			}
		}, 20000);
		assertEquals("back on the goal's return square", back, (unit.position[0] >> 6) << 8 | unit.position[1] >> 6);
		assertEquals("no goal counted", 0, unit.progress);
	}
}
