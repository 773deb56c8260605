import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
	static Object Unit, Camera;
	static boolean bold;
	static int textWidth, textHeight;
	Image[][] cache;
	byte[] charTable;
	byte[] data;
	byte[] flags;
	boolean hasFlags;
	byte frameCount;
	int rowCount;
	short[] animStart;
	byte[] animData;
	byte[] widths;
	byte[] yOffsets;

	void load(byte[] d, int off, int nPal) {
	}

	void load(byte[] d, int off) {
	}

	void setFrame(int pal, int a, int b, int c, int slot) {
	}

	void setFrame(int pal, int a, int b, int c) {
	}

	void finishLoad() {
	}

	void clearData() {
	}

	void setMode(int pal) {
	}

	int getOffset(int frame, int part) {
		return 0;
	}

	int getLineHeight() {
		return 0;
	}

	void measureText(String s) {
	}

	void drawText(Graphics g, String s, int x, int y, int anchor, int pal) {
	}

	void drawText(Graphics g, String s, int x, int y, int anchor, int pal, boolean sel) {
	}

	void drawText(Graphics g, String s, int x, int y, int anchor, int pal, int style) {
	}
}
