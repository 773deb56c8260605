import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GloftDEHO extends MIDlet {
	static GloftDEHO instance;
	static Object midlet;
	static Displayable canvas;
	static int bezierX, bezierY;
	static int[] currentSounds = { -1, -1, -1, -1 };
	static Object menuTexts, dialogTexts, itemTexts, questTexts, hintTexts, skillTexts, enemyTexts, helpTexts, creditTexts;

	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	static void openPack(String name) {
	}

	static void closePack() {
	}

	static byte[] readChunk(int entry) {
		return null;
	}

	static void seek(int entry) {
	}

	static int readChar() throws Exception {
		return 0;
	}

	static void loadPackImages(String pack, int a, int b, int c) {
	}

	static void showProgress(int a, int b) {
	}

	static String getString(int id) {
		return "";
	}

	static String getString(int id, int table) {
		return "";
	}

	static void loadPackItem(String pack, int entry, boolean close) {
	}

	static void loadPackItems(String pack, int entry, int table, boolean close) {
	}

	static void flushCache() {
	}

	static int random(int min, int max) {
		return min;
	}

	static int sin(int a) {
		return 0;
	}

	static int cos(int a) {
		return 0;
	}

	static int fromFixed(int v) {
		return v >> 8;
	}

	static int sqrt(long v) {
		return 0;
	}

	static int clamp(int v, int lo, int hi) {
		return v;
	}

	static void bezier(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
	}

	static void loadSound(int id) {
	}

	static void releaseSounds() {
	}

	static void playSound(int id, int ch, int loops) {
	}

	static void stopSound(int ch) {
	}

	static void stopMusic() {
	}

	static boolean isSoundPlaying(int ch) {
		return false;
	}

	static void onHide(int ch) {
	}

	static void resumeSound(int ch) {
	}

	static void drawArrow(Graphics g, int x, int y, int size, int rgb, boolean vertical, boolean flip) {
	}
}
