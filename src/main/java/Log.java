import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Debug log: debug prints to System.out and keeps the last lines; draw shows them in the
 * screen strip below the 128x116 game view, which the game does not use (nothing when the
 * screen has no room for a line).
 */
final class Log {
	private static final int TOP = 116;
	private static final String[] lines = new String[8];

	static void debug(String s) {
		System.out.println(s);
		synchronized (lines) {
			System.arraycopy(lines, 1, lines, 0, lines.length - 1);
			lines[lines.length - 1] = s;
		}
	}

	// called every frame after the game has drawn
	static void draw(Graphics g) {
		Displayable d = GloftDEHO.canvas;
		if (d == null || g == null) {
			return;
		}
		Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int lh = f.getHeight();
		int h = d.getHeight() - TOP;
		int n = h / lh;
		if (n <= 0) {
			return;
		}
		Font oldFont = g.getFont();
		int oldColor = g.getColor();
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setClip(0, TOP, d.getWidth(), h);
		g.setColor(0);
		g.fillRect(0, TOP, d.getWidth(), h);
		g.setFont(f);
		g.setColor(0xC0C0C0);
		synchronized (lines) {
			// newest line at the bottom
			int y = TOP + n * lh;
			for (int i = lines.length - 1; i >= 0 && n > 0; i--, n--) {
				y -= lh;
				if (lines[i] != null) {
					g.drawString(lines[i], 1, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		g.setFont(oldFont);
		g.setColor(oldColor);
		g.setClip(cx, cy, cw, ch);
	}
}
