import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of a Sprite. One advance() is one tick (one game frame); a record shows for
 * its ticks. An animation is finished once its last record has had its ticks; the next advance()
 * starts it over, so a caller that advances only while !isFinished() plays it once and holds the
 * last frame, and one that always advances loops it (isFinished() is then true for one tick per
 * run).
 */
final class Sprite2 {
	Sprite sprite;
	/** Anchor point, 8.8 fixed point. */
	int posX, posY;
	/** Animation playing, -1 = none. */
	int animation;
	/** Record of the animation shown. */
	int frame;
	int flags;
	boolean visible;
	// ticks the current record has been shown
	private int tick;

	Sprite2(Sprite s, int x, int y, Object unused) {
		sprite = s;
		posX = x << 8;
		posY = y << 8;
		visible = true;
		animation = -1;
		setAnimation(0);
	}

	/** Starts animation a unless it is already playing; an unknown number plays animation 0. */
	void setAnimation(int a) {
		if (sprite == null) {
			return;
		}
		int n = sprite.animStart.length;
		if (a < 0 || a >= n) {
			a = n > 0 ? 0 : -1;
		}
		if (a != animation) {
			animation = a;
			frame = 0;
			tick = 0;
		}
	}

	/** Shows record f of the animation from its first tick. */
	void setFrame(int f) {
		frame = f;
		tick = 0;
		if (playing()) {
			clamp();
		}
	}

	boolean isFinished() {
		if (!playing()) {
			return true;
		}
		return frame >= length() - 1 && tick >= ticks();
	}

	/** One tick; past the end the animation starts over. */
	void advance() {
		if (!playing()) {
			return;
		}
		if (isFinished()) {
			frame = 0;
			tick = 0;
			return;
		}
		clamp();
		if (++tick >= ticks() && frame < length() - 1) {
			frame++;
			tick = 0;
		}
	}

	/** Draws the current record at (posX >> 8, posY >> 8) plus its offset. */
	void draw(Graphics g) {
		if (!visible || !playing()) {
			return;
		}
		int r = record();
		sprite.drawFrame(g, sprite.animData[r] & 0xFF, (posX >> 8) + sprite.animData[r + 2], (posY >> 8) + sprite.animData[r + 3]);
	}

	/** A new {x1, y1, x2, y2} of the frame shown, 8.8 fixed point. */
	int[] getBounds() {
		if (!playing()) {
			return new int[] { posX, posY, posX, posY };
		}
		int r = record();
		int f = sprite.animData[r] & 0xFF;
		if (f >= sprite.frameTotal) {
			return new int[] { posX, posY, posX, posY };
		}
		int x = posX + (sprite.animData[r + 2] + sprite.xOffsets[f] << 8);
		int y = posY + (sprite.animData[r + 3] + sprite.yOffsets[f] << 8);
		return new int[] { x, y, x + ((sprite.widths[f] & 0xFF) << 8), y + ((sprite.heights[f] & 0xFF) << 8) };
	}

	/** A new {x, y} in px: the anchor plus the record's offset plus point part of the frame. */
	int[] getPosition(int part) {
		int[] p = { posX >> 8, posY >> 8 };
		if (playing()) {
			int r = record();
			p[0] += sprite.animData[r + 2] + sprite.getOffset(sprite.animData[r] & 0xFF, part);
			p[1] += sprite.animData[r + 3];
		}
		return p;
	}

	// a sheet and an animation of it with records
	private boolean playing() {
		return sprite != null && animation >= 0 && animation < sprite.animStart.length && length() > 0;
	}

	private int length() {
		return sprite.animLength[animation] & 0xFF;
	}

	// keeps frame within the animation (callers set it directly)
	private void clamp() {
		if (frame < 0) {
			frame = 0;
		} else if (frame >= length()) {
			frame = length() - 1;
		}
	}

	// offset in animData of the record shown
	private int record() {
		clamp();
		return (sprite.animStart[animation] + frame) * 5;
	}

	private int ticks() {
		int t = sprite.animData[record() + 1] & 0xFF;
		return t > 0 ? t : 1;
	}
}
