import javax.microedition.lcdui.Graphics;

final class Sprite2 {
	Sprite sprite;
	int posX, posY;
	int animation;
	int frame;
	int flags;
	int type;
	boolean visible;

	Sprite2(Sprite s, int x, int y, Object unused) {
		sprite = s;
	}

	void setAnimation(int a) {
	}

	void setFrame(int f) {
	}

	boolean isFinished() {
		return true;
	}

	void advance() {
	}

	void draw(Graphics g) {
	}

	int[] getBounds() {
		return new int[4];
	}

	int[] getPosition(int i) {
		return new int[2];
	}
}
