import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The slot machine (55): after the rules page, 5 stops each of the three reels; three equal
 * symbols win (10 for symbol 0, 15 for 1 to 3, 5 for 4 to 6), and the board (8/49) pays the win.
 */
public class SlotGameTest {
	@Test
	public void threeEqualSymbolsWinAndTheBoardPays() throws Exception {
		Game.toMinigame(2);
		final Unit human = GameCanvas.units[GameCanvas.turnUnit];
		final int gold = human.gold;
		Game.waitState(55, 120, 5000);
		Game.press(Game.FIRE);
		Game.waitState(55, 135, 5000);
		// The first reel stops where it stops; the key acts a frame or so after the symbol is seen
		// in the middle, so the others are aimed that much earlier at the first one's symbol.
		int aim = stop(0, 3);
		final int symbol = GameCanvas.reelStops[0] % 50;
		int early = (symbol - aim + 7) % 7;
		for (int reel = 1; reel < 3; reel++) {
			stop(reel, (symbol - early + 7) % 7);
			assertEquals("reel " + reel, symbol, GameCanvas.reelStops[reel] % 50);
		}
		Game.waitState(55, 137, 10000);
		final int won = symbol == 0 ? 10 : symbol <= 3 ? 15 : 5;
		assertTrue("won", GameCanvas.minigameSuccess);
		assertEquals(won, GameCanvas.minigameScore);
		// 5 leaves the result for the board.
		Game.press(Game.FIRE);
		Game.waitState(8, 49, 10000);
		Game.waitFor(won + " paid", new Callable<Boolean>() {
			public Boolean call() {
				return human.gold == gold + won;
			}
		}, 10000);
	}

	/** Presses 5 as symbol comes into the middle of the reel. */
	static int stop(final int reel, final int symbol) throws Exception {
		Game.waitFor("symbol " + symbol + " out of the middle", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.findClosestSymbol(reel) != symbol;
			}
		}, 5000);
		Game.waitFor("symbol " + symbol + " in the middle", new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.findClosestSymbol(reel) == symbol;
			}
		}, 5000);
		Game.press(Game.FIRE);
		return symbol;
	}
}
