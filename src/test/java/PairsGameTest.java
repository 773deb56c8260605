import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The memory pairs (54): after the rules page, three picks of two cards; each pair found
 * scores 3, and the board (8/49) pays the score of the won game.
 */
public class PairsGameTest {
	@Test
	public void threePairsWinAndTheBoardPaysNine() throws Exception {
		Game.toMinigame(1);
		final Unit human = GameCanvas.units[GameCanvas.turnUnit];
		final int gold = human.gold;
		Game.waitState(54, 119, 5000);
		Game.press(Game.FIRE);
		Game.waitState(54, 131, 5000);
		for (int round = 0; round < 3; round++) {
			// Two face-down cards (below 50) of one symbol.
			byte[] cells = GameCanvas.cellSymbols;
			int first = -1, second = -1;
			for (int i = 0; i < cells.length && second < 0; i++) {
				for (int j = i + 1; j < cells.length && cells[i] < 50 && second < 0; j++) {
					if (cells[j] == cells[i]) {
						first = i;
						second = j;
					}
				}
			}
			pick(first);
			pick(second);
			Game.waitFor("the pick's end", new Callable<Boolean>() {
				public Boolean call() {
					return GameCanvas.subState != 132;
				}
			}, 5000);
		}
		Game.waitState(54, 133, 5000);
		assertTrue("won", GameCanvas.minigameSuccess);
		assertEquals("3 a pair", 9, GameCanvas.minigameScore);
		// 5 leaves the result for the board.
		Game.press(Game.FIRE);
		Game.waitState(8, 49, 10000);
		Game.waitFor("9 paid", new Callable<Boolean>() {
			public Boolean call() {
				return human.gold == gold + 9;
			}
		}, 10000);
	}

	/** Moves the cursor up or down a row, then left or right (over the cleared cells) to cell, and turns it with 5. */
	static void pick(int cell) throws Exception {
		int columns = GameCanvas.columns;
		for (int i = 0; i < 4 && GameCanvas.pairsCursor / columns != cell / columns; i++) {
			Game.press(GameCanvas.pairsCursor < cell ? Game.DOWN : Game.UP);
		}
		int key = cell >= GameCanvas.pairsCursor ? Game.RIGHT : Game.LEFT;
		for (int i = 0; i < GameCanvas.cellSymbols.length && GameCanvas.pairsCursor != cell; i++) {
			Game.press(key);
		}
		assertEquals("the cursor", cell, GameCanvas.pairsCursor);
		Game.press(Game.FIRE);
	}
}
