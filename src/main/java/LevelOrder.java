/** The chapter order: at a chapter change (load state 5) Level.levelNumber += steps[chapterIndex]. */
final class LevelOrder {
	// 4 -> 9 -> 11 -> 13 -> 17 -> 21 -> 22 -> 23 (chapters 0..7); the 0 after 23 ends the game
	static byte[] steps = { 5, 2, 2, 4, 4, 1, 1, 0 };
}
