import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames cut from one PNG strip per palette, plus the animation records that
 * Sprite2 plays. The font is a sheet too: frame g is glyph g, in the order of charTable.
 *
 * Sheet format (one pack entry, big-endian):
 *   u8 frames, u8 anims, u8 palettes, u8 0
 *   frames x { u8 w, u8 h, s8 ox, s8 oy, u8 parts, parts x s8 partX }
 *   anims x { u16 firstRecord, u8 records }
 *   u16 records, records x { u8 frame, u8 ticks, s8 dx, s8 dy, u8 flags (0) }
 *   palettes x { u32 length, PNG of length bytes }
 * Every PNG holds all frames side by side, frame 0 at x 0, each frame at the top of its own
 * w-wide column; every palette has the same layout. Frame f is drawn with its top-left corner at
 * the anchor point plus (ox, oy) plus the record's (dx, dy). A record is shown for ticks calls of
 * Sprite2.advance (0 counts as 1). partX are x offsets of points in the frame (getOffset).
 */
final class Sprite {
	static Object Unit, Camera;
	/** One-shot: the next drawText draws every glyph twice, 1 px apart, 1 px wider each. */
	static boolean bold;
	/** Set by measureText (and drawText): widest line and lines x line height, in px. */
	static int textWidth, textHeight;
	/** cache[pal][frame]: the frame images of each built palette. */
	Image[][] cache;
	byte[] charTable;
	/** The animation records; stays after clearData. */
	byte[] data;
	byte[] flags;
	boolean hasFlags;
	byte paletteTotal;
	/** Number of frames. */
	int frameTotal;
	short[] animStart;
	byte[] animData;
	/** Per frame: width, height, x and y offset. */
	byte[] widths;
	byte[] heights;
	byte[] xOffsets;
	byte[] yOffsets;
	/** Per anim: number of records. */
	byte[] animLength;
	private byte[][] parts;
	// the loaded entry and where each palette's PNG lies in it, until clearData
	private byte[] source;
	private int[] pngStart, pngLength;
	private int palettes;
	// decoded palette strips, kept from cutFrames until finishLoad
	private Image[] strips;
	private int drawPalette;
	private int lineHeight;

	void load(byte[] d, int off, int nPal) {
		int frames = d[off] & 0xFF;
		int anims = d[off + 1] & 0xFF;
		palettes = d[off + 2] & 0xFF;
		off += 4;
		frameTotal = frames;
		widths = new byte[frames];
		heights = new byte[frames];
		xOffsets = new byte[frames];
		yOffsets = new byte[frames];
		parts = new byte[frames][];
		lineHeight = 0;
		for (int f = 0; f < frames; f++) {
			widths[f] = d[off];
			heights[f] = d[off + 1];
			xOffsets[f] = d[off + 2];
			yOffsets[f] = d[off + 3];
			parts[f] = new byte[d[off + 4] & 0xFF];
			off += 5;
			for (int p = 0; p < parts[f].length; p++) {
				parts[f][p] = d[off++];
			}
			if ((heights[f] & 0xFF) > lineHeight) {
				lineHeight = heights[f] & 0xFF;
			}
		}
		animStart = new short[anims];
		animLength = new byte[anims];
		for (int a = 0; a < anims; a++) {
			animStart[a] = (short) ((d[off] & 0xFF) << 8 | d[off + 1] & 0xFF);
			animLength[a] = d[off + 2];
			off += 3;
		}
		int records = (d[off] & 0xFF) << 8 | d[off + 1] & 0xFF;
		off += 2;
		animData = new byte[records * 5];
		System.arraycopy(d, off, animData, 0, animData.length);
		off += animData.length;
		data = animData;
		pngStart = new int[palettes];
		pngLength = new int[palettes];
		for (int p = 0; p < palettes; p++) {
			pngLength[p] = (d[off] & 0xFF) << 24 | (d[off + 1] & 0xFF) << 16 | (d[off + 2] & 0xFF) << 8 | d[off + 3] & 0xFF;
			pngStart[p] = off + 4;
			off += 4 + pngLength[p];
		}
		source = d;
		// one cache row per palette the caller asked for, at least one per palette held
		int rows = nPal > palettes ? nPal : palettes;
		if (rows < 1) {
			rows = 1;
		}
		cache = new Image[rows][];
		strips = new Image[palettes];
		paletteTotal = (byte) nPal;
		drawPalette = 0;
	}

	/** Loads every palette the entry holds. */
	void load(byte[] d, int off) {
		load(d, off, d[off + 2] & 0xFF);
	}

	/** Builds frames first..last (last -1 = all) of palette pal into cache[slot]. */
	void cutFrames(int pal, int first, int last, int unused, int slot) {
		if (slot >= cache.length) {
			Image[][] c = new Image[slot + 1][];
			System.arraycopy(cache, 0, c, 0, cache.length);
			cache = c;
		}
		Image strip = strip(pal);
		if (strip == null) {
			return;
		}
		if (cache[slot] == null) {
			cache[slot] = new Image[frameTotal];
		}
		if (last < 0 || last >= frameTotal) {
			last = frameTotal - 1;
		}
		int x = 0;
		for (int f = 0; f < frameTotal; f++) {
			int w = widths[f] & 0xFF;
			int h = heights[f] & 0xFF;
			if (f >= first && f <= last && w > 0 && h > 0) {
				cache[slot][f] = Image.createImage(strip, x, 0, w, h, 0);
			}
			x += w;
		}
	}

	/** Builds all frames of palette pal into cache[pal]. */
	void cutFrames(int pal, int first, int last, int unused) {
		cutFrames(pal, first, last, unused, pal);
	}

	/** Drops the decoded strips once the frames are cut. */
	void finishLoad() {
		for (int p = 0; p < strips.length; p++) {
			strips[p] = null;
		}
	}

	/** Drops the PNG data; built frames and the records stay. */
	void clearData() {
		finishLoad();
		source = null;
	}

	/** Palette (cache row) that Sprite2 draws with. */
	void setPalette(int pal) {
		drawPalette = pal;
	}

	/** x of point part of frame, 0 when the frame has no such point. */
	int getOffset(int frame, int part) {
		if (frame < 0 || frame >= frameTotal || part < 0 || part >= parts[frame].length) {
			return 0;
		}
		return parts[frame][part];
	}

	/** Height of the tallest frame: the font's line height. */
	int getLineHeight() {
		return lineHeight;
	}

	void measureText(String s) {
		int w = 0;
		int lines = 1;
		textWidth = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\n') {
				lines++;
				w = 0;
				continue;
			}
			w += widths[glyph(c)] & 0xFF;
			if (w > textWidth) {
				textWidth = w;
			}
		}
		textHeight = lines * lineHeight;
	}

	/**
	 * Draws s ('\n' breaks lines) at (x, y) by a Graphics anchor, in font palette pal (0 dark, 1
	 * light, 2 highlight, 3 light shadow), with a 1-px drop shadow: in palette 3 under palette 0,
	 * in palette 0 under the others.
	 */
	void drawText(Graphics g, String s, int x, int y, int anchor, int pal) {
		paint(g, s, x, y, anchor, pal, 1);
	}

	/** sel false: flat, without the shadow (the menus pass their unselected rows so). */
	void drawText(Graphics g, String s, int x, int y, int anchor, int pal, boolean sel) {
		paint(g, s, x, y, anchor, pal, sel ? 1 : 0);
	}

	/** style 1: outlined, 1 px all round in the shadow palette; other styles as drawText. */
	void drawText(Graphics g, String s, int x, int y, int anchor, int pal, int style) {
		paint(g, s, x, y, anchor, pal, style == 1 ? 2 : 1);
	}

	// effect: 0 plain, 1 shadow, 2 outline; each line is aligned on its own width
	private void paint(Graphics g, String s, int x, int y, int anchor, int pal, int effect) {
		int extra = bold ? 1 : 0;
		bold = false;
		measureText(s);
		int h = textHeight;
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= h;
		}
		int shadow = pal == 0 ? 3 : 0;
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0) {
				end = s.length();
			}
			int w = 0;
			for (int i = start; i < end; i++) {
				w += (widths[glyph(s.charAt(i))] & 0xFF) + extra;
			}
			int lx = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				lx -= w / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				lx -= w;
			}
			if (effect == 1) {
				drawLine(g, s, start, end, lx + 1, y + 1, shadow, extra);
			} else if (effect == 2) {
				drawLine(g, s, start, end, lx - 1, y, shadow, extra);
				drawLine(g, s, start, end, lx + 1, y, shadow, extra);
				drawLine(g, s, start, end, lx, y - 1, shadow, extra);
				drawLine(g, s, start, end, lx, y + 1, shadow, extra);
			}
			drawLine(g, s, start, end, lx, y, pal, extra);
			y += lineHeight;
			start = end + 1;
		}
	}

	private void drawLine(Graphics g, String s, int start, int end, int x, int y, int pal, int extra) {
		for (int i = start; i < end; i++) {
			int c = glyph(s.charAt(i));
			Image img = image(pal, c);
			if (img != null) {
				g.drawImage(img, x + xOffsets[c], y + yOffsets[c], Graphics.TOP | Graphics.LEFT);
				if (extra != 0) {
					g.drawImage(img, x + xOffsets[c] + 1, y + yOffsets[c], Graphics.TOP | Graphics.LEFT);
				}
			}
			x += (widths[c] & 0xFF) + extra;
		}
	}

	/** Glyph of a character through charTable; lower case takes its capital, anything else unknown 0. */
	private int glyph(char c) {
		if (charTable == null || c > 255) {
			return 0;
		}
		int g = charTable[c] & 0xFF;
		if (g == 0 && (c >= 'a' && c <= 'z' || c >= 0xE0 && c <= 0xFE && c != 0xF7)) {
			g = charTable[c - 32] & 0xFF;
		}
		return g < frameTotal ? g : 0;
	}

	/** Draws frame f at (x, y) plus its offsets, in the palette set by setPalette. */
	void drawFrame(Graphics g, int f, int x, int y) {
		Image img = image(drawPalette, f);
		if (img != null) {
			g.drawImage(img, x + xOffsets[f], y + yOffsets[f], Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Frame f of palette pal, built on first use while the PNG data is there; once it is gone a
	 * palette that was never built (or was freed) falls back to another built one.
	 */
	private Image image(int pal, int f) {
		if (f < 0 || f >= frameTotal) {
			return null;
		}
		if (pal < 0 || pal >= cache.length) {
			pal = 0;
		}
		if (cache[pal] == null && source != null) {
			cutFrames(pal, 0, -1, -1, pal);
			finishLoad();
		}
		// the nearest built palette below, else the first one
		int p = pal;
		while (p >= 0 && cache[p] == null) {
			p--;
		}
		if (p < 0) {
			for (p = pal + 1; p < cache.length && cache[p] == null; p++) {
			}
			if (p == cache.length) {
				return null;
			}
		}
		return cache[p][f];
	}

	/** The decoded PNG strip of palette pal (palette 0 when the entry holds fewer). */
	private Image strip(int pal) {
		if (palettes == 0 || source == null) {
			return null;
		}
		int p = pal < palettes && pal >= 0 ? pal : 0;
		if (strips[p] == null) {
			strips[p] = Image.createImage(source, pngStart[p], pngLength[p]);
		}
		return strips[p];
	}
}
