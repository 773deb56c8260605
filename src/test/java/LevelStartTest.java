import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** New game loads the first chapter in steps, plays its story and intro, and hands over to the board. */
public class LevelStartTest {
	@Test
	public void newGameReachesTheBoardWithItsUnits() throws Exception {
		Game.toMainMenu(false);
		Game.press(Game.FIRE);
		Game.waitFor("the level load", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 7;
			}
		}, 5000);
		Game.waitState(33, 39, 20000);
		assertEquals("the first chapter's level", 4, Level.levelNumber);
		// The chapter card, the briefing pages, the cutscene and the intro all go on with key 5.
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 120000);
		Game.waitState(8, 1, 10000);
		for (int u = 0; u < GameCanvas.unitCount; u++) {
			if (!GameCanvas.isNotInList(GameCanvas.turnUnitList, u)) {
				Unit unit = GameCanvas.units[u + 1];
				assertNotNull("unit " + (u + 1), GameCanvas.animations[unit.spriteIds[0]]);
				assertTrue("unit " + (u + 1) + " stands on the route", Level.tileType(unit.position[0] >> 6, unit.position[1] >> 6) != 0
						|| Level.routeTable[unit.pathNode].length > 0);
			}
		}
		assertEquals("the human player starts", GameCanvas.humanUnit, GameCanvas.turnUnit);
	}
}
