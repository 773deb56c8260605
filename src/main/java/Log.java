import javax.microedition.lcdui.Graphics;

final class Log {
	static void debug(String s) {
		System.out.println(s);
	}

	static void draw(Graphics g) {
	}
}
