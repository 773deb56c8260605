final class LevelOrder {
	static byte[] steps = { 5, 2, 2, 4, 4, 1, 1, 0 };
}
