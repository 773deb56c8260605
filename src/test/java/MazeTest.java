import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The maze (24 -> 25): the event tile sends one event in five to the maze (its draw is fixed
 * here) through the info wave (29); the diagonal keys walk a path that visits every cell of the
 * maze once, which wins, and the board (8/49) pays the reward of 5.
 */
public class MazeTest {
	/** The keys that step to mazeCol - 1, mazeRow + 1, mazeRow - 1, mazeCol + 1. */
	static final int[][] STEPS = { { 0, -1, 49 }, { 1, 0, 51 }, { -1, 0, 55 }, { 0, 1, 57 } };

	@Test
	public void walkOverEveryCellOnceWinsTheReward() throws Exception {
		Game.fixRandom("startEvent", 4);
		FacePuzzleTest.toEventTile();
		Game.waitState(25, 143, 20000);
		int[][] cells = new int[6][6];
		int left = 0;
		for (int x = 0; x < 6; x++) {
			for (int y = 0; y < 6; y++) {
				cells[x][y] = GameCanvas.mazeCells[x][y];
				left += cells[x][y] == 1 ? 1 : 0;
			}
		}
		int[] path = new int[left];
		assertTrue("a path over every cell", walk(cells, GameCanvas.mazeRow, GameCanvas.mazeCol, left, path));
		for (int i = 0; i < path.length; i++) {
			Game.waitFor("the slide's end", new Callable<Boolean>() {
				public Boolean call() {
					return !GameCanvas.mazeSliding;
				}
			}, 3000);
			Game.press(path[i]);
		}
		Game.waitState(25, 144, 5000);
		assertTrue("won", GameCanvas.isDialogOpen);
		// 5 leaves the result once it shows (after 800 ms).
		Game.pressUntil(Game.FIRE, new Callable<Boolean>() {
			public Boolean call() {
				return GameCanvas.screenState != 25;
			}
		}, 10000);
		FacePuzzleTest.assertBoardPays(5);
	}

	/** Finds in path the keys of a walk from (x, y) over the left cells still marked 1. */
	static boolean walk(int[][] cells, int x, int y, int left, int[] path) {
		if (left == 0) {
			return true;
		}
		for (int i = 0; i < STEPS.length; i++) {
			int nx = x + STEPS[i][0], ny = y + STEPS[i][1];
			if (nx >= 0 && ny >= 0 && nx < 6 && ny < 6 && cells[nx][ny] == 1) {
				cells[nx][ny] = 2;
				path[path.length - left] = STEPS[i][2];
				if (walk(cells, nx, ny, left - 1, path)) {
					return true;
				}
				cells[nx][ny] = 1;
			}
		}
		return false;
	}
}
