import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A computer unit that opened the item box has its planner (decideAction) pick the
 * distance of its next move, and its next throw, no face forced, is that distance.
 */
public class ComputerPlanTest {
	@Test
	public void aComputerThrowsTheDistanceItsPlannerPicked() throws Exception {
		// Our 1s stop on plain squares, where a roll of runBoardState (one in five) would start a luck event.
		Game.fixRandom("runBoardState", 9);
		Game.toBoardWithDebugKeys();
		final int me = GameCanvas.turnUnit;
		// Our turn: a 1.
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.forceDieFace(1);
		Game.press(Game.FIRE);
		// The computer's turn: the debug face 3 (as key '9' sets it) and the fork's first way
		// land it on the item square, whose box has its planner pick a distance.
		Game.waitFor("the computer's turn", () -> GameCanvas.turnUnit != me && GameCanvas.screenState == 8 && GameCanvas.subState == 1, 30000);
		GameCanvas.forcedFace = 3;
		Game.waitFor("the planned distance", () -> GameCanvas.selectedDistance > 0, 30000);
		final int planned = GameCanvas.selectedDistance;
		// Our turn: a 1; then the computer throws with no face forced.
		Game.waitFor("our next turn", () -> GameCanvas.turnUnit == me && GameCanvas.screenState == 8 && GameCanvas.subState == 1, 60000);
		Game.frames(2);
		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.forceDieFace(1);
		Game.press(Game.FIRE);
		Game.waitFor("the computer's next turn", () -> GameCanvas.turnUnit != me && GameCanvas.screenState == 8 && GameCanvas.subState == 1, 60000);
		Game.waitFor("the computer's throw", () -> GameCanvas.dieThrown, 30000);
		assertEquals("the planned distance thrown", planned, GameCanvas.dieFace);
	}
}
