import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A turn on the board: the human player throws the die (hold and release 5, the face forced
 * with the debug key 9), the die flies, the unit walks its route one square a step for the face's
 * number of squares, the landing square (coins) pays, and the turn passes to the next unit.
 */
public class TurnTest {
	/** The colour of the die's shadow (drawFlyingDie), drawn under the die in flight only. */
	static final int SHADOW = 0x683C7D;
	/** Debug key '9': one more point on the forced face (forcedFace). */

	@Test
	public void aThrownDieMovesTheUnitByItsFaceAndPassesTheTurn() throws Exception {
		toBoardWithDebugKeys();
		final Unit unit = GameCanvas.units[1];
		int node = nodeAt(unit);
		int gold = unit.gold;

		Game.press(Game.FIRE);
		Game.waitState(8, 6, 5000);
		Game.pressUntil(Game.NINE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.forcedFace == 2;
			}
		}, 10000);
		// Hold 5, then let go: the die leaves the hand.
		Game.canvas().keyPressed(Game.FIRE);
		Game.frames(2);
		Game.canvas().keyReleased(Game.FIRE);
		Game.waitFor("the throw", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.dieFlying;
			}
		}, 2000);
		assertEquals("the face", 2, GameCanvas.dieFace);
		assertEquals("two path cells a point", 4, GameCanvas.moveCellsLeft);
		Game.waitFor("the die flying over the board with its shadow", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.dieFlying && count(SHADOW) > 20;
			}
		}, 2500);

		// The walk: each square the unit stands on, in order.
		final ArrayList<Integer> squares = new ArrayList<Integer>();
		Game.waitFor("the walk to end", new Callable<Boolean>() {
			public Boolean call() {
				if (unit.atNode && unit.stepsLeft == 0) {
					Integer at = Integer.valueOf(Level.pathData[unit.nextPathNode]);
					if (squares.isEmpty() || !squares.get(squares.size() - 1).equals(at)) {
						squares.add(at);
					}
				}
				return GameCanvas.subState == 53;
			}
		}, 15000);
		squares.remove(0); // where it stood
		assertEquals("one square a step, face 2", 2, squares.size());
		for (int i = 0; i < 2; i++) {
			node = Level.routeTable[node][0];
			assertEquals("square " + (i + 1) + " of the route", Level.pathData[node], squares.get(i).intValue());
		}

		Game.waitFor("the next unit's turn", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8 && GameCanvas.turnUnit == 6 && GameCanvas.subState == 1;
			}
		}, 15000);
		assertTrue("the coins square paid", unit.gold > gold);
	}

	/** New game with the debug keys unlocked (the hidden sequence, then 0), to the first turn. */
	static void toBoardWithDebugKeys() throws Exception {
		Game.toMainMenuWithDebugKeys();
		assertTrue("debug keys", GameCanvas.cheatUnlocked);
		Game.press(Game.FIRE);
		Game.waitState(33, 39, 25000);
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState == 8;
			}
		}, 120000);
		Game.waitState(8, 1, 10000);
		assertEquals("the human player's turn", 1, GameCanvas.turnUnit);
	}

	/** The route node of the square the unit stands on. */
	static int nodeAt(Unit unit) {
		int cell = (unit.position[0] >> 6) << 8 | unit.position[1] >> 6;
		for (int n = 1; n < Level.pathData.length; n++) {
			if (Level.pathData[n] == cell) {
				return n;
			}
		}
		throw new AssertionError("the unit stands on no square");
	}

	static int count(int rgb) {
		int n = 0;
		for (int p : Game.screen()) {
			if ((p & 0xFFFFFF) == rgb) {
				n++;
			}
		}
		return n;
	}
}
