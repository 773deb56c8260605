import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, and the services GameCanvas calls: resource packs, text tables, fixed-point math,
 * sound and arrows.
 *
 * Packs have no container: entry i of pack "/N" is the class-path file "/N/i"
 * (src/main/resources/N/i), read whole.
 *
 * Text: pack "/24", entry i = file "/24/i", ISO-8859-1 text, one string per line; line k
 * (counted from 0) is id k. The two characters backslash and n stand for a line break; a
 * final line break ends the last string, a CR before a line break is dropped, spaces are kept
 * (id 271 of table 0 ends in one), and an empty line has no text. Write upper case only: the game's font has A-Z, 0-9 and the symbols of
 * GameCanvas.specialChars. A missing id, an empty line or a table that is not loaded gives
 * "NO TEXT table/id".
 * Entries: 0 = table 0 (getString(id)); 2 = table 1 at boot and in menus; 1 = table 1 in a
 * level (the quiz: id 0 timeout, question n = 1 + 4n, its answers 2 + 4n .. 4 + 4n);
 * 3 + chapter (0..7) = table 2 (id 0 chapter title, id 1 level intro).
 *
 * Sound: pack "/26", entry id = a MIDI file, played through MMAPI ("audio/midi").
 * "/0": entries 0..2 are the PNG images of the wait mark drawn by showProgress.
 */
public final class GloftDEHO extends MIDlet {
	static GloftDEHO instance;
	static Object midlet;
	static Displayable canvas;
	static int bezierX, bezierY;
	static int[] currentSounds = { -1, -1, -1, -1 };
	static Object menuTexts, dialogTexts, itemTexts, questTexts, hintTexts, skillTexts, enemyTexts, helpTexts, creditTexts;

	// open pack, and the entry that readChar walks
	private static String packName;
	private static byte[] entryData;
	private static int entryPos;

	// the three text tables
	private static String[][] texts = new String[3][];

	// wait mark images of "/0"
	private static Image[] waitImages;

	// sound bytes and players by sound id; channels paused by pauseSound
	private static byte[][] soundData = new byte[8][];
	private static Player[] players = new Player[8];
	private static boolean[] paused = new boolean[4];

	private static final Random rnd = new Random();

	// 256 * sin, 256 steps per turn
	private static final int[] sine = new int[256];

	private boolean destroyed;

	static {
		for (int i = 0; i < 256; i++) {
			sine[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
		}
	}

	public GloftDEHO() {
	}

	protected void startApp() {
		// resume: show the canvas again, the loop still runs
		if (instance == this) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		instance = this;
		midlet = this;
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		new Thread((GameCanvas) canvas).start();
	}

	protected void pauseApp() {
		pauseSound(0);
	}

	// called by the host, the exit menus and the end of GameCanvas.run: only the first call acts
	protected void destroyApp(boolean unconditional) {
		synchronized (this) {
			if (destroyed) {
				return;
			}
			destroyed = true;
		}
		if (canvas != null) {
			((GameCanvas) canvas).stop();
		}
		releaseSounds();
		notifyDestroyed();
	}

	// ---- packs ----

	static void openPack(String name) {
		closePack();
		packName = name;
	}

	static void closePack() {
		packName = null;
		entryData = null;
		entryPos = 0;
	}

	// whole entry of the open pack; a missing entry throws
	static byte[] readChunk(int entry) {
		String path = packName + "/" + entry;
		InputStream in = GloftDEHO.class.getResourceAsStream(path);
		if (in == null) {
			throw new RuntimeException("no resource " + path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(path + ": " + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	static void seek(int entry) {
		entryData = readChunk(entry);
		entryPos = 0;
	}

	// next byte of the sought entry, signed; throws at the end
	static int readChar() throws Exception {
		if (entryData == null || entryPos >= entryData.length) {
			throw new EOFException();
		}
		return entryData[entryPos++];
	}

	// loads entries firstEntry, secondEntry, thirdEntry of the pack as the wait mark images; never throws (boot calls it)
	static void loadWaitImages(String pack, int firstEntry, int secondEntry, int thirdEntry) {
		openPack(pack);
		waitImages = new Image[] { loadImage(firstEntry), loadImage(secondEntry), loadImage(thirdEntry) };
		closePack();
	}

	private static Image loadImage(int entry) {
		try {
			byte[] d = readChunk(entry);
			return Image.createImage(d, 0, d.length);
		} catch (Throwable e) {
			Log.debug("image " + packName + "/" + entry + ": " + e);
			return null;
		}
	}

	// draws the wait mark (the loaded images in a row, gap px apart) in the middle of the
	// screen area 128 x height; nothing before loadWaitImages
	static void showProgress(int gap, int height) {
		Graphics g = GameCanvas.graphics;
		if (waitImages == null || g == null) {
			return;
		}
		int h = height;
		if (canvas != null && canvas.getHeight() < h) {
			h = canvas.getHeight();
		}
		int w = -gap;
		for (int i = 0; i < waitImages.length; i++) {
			if (waitImages[i] != null) {
				w += waitImages[i].getWidth() + gap;
			}
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.setClip(0, 0, 128, h);
		int x = 64 - w / 2;
		for (int i = 0; i < waitImages.length; i++) {
			if (waitImages[i] != null) {
				g.drawImage(waitImages[i], x, h / 2, Graphics.LEFT | Graphics.VCENTER);
				x += waitImages[i].getWidth() + gap;
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	// ---- text ----

	static String getString(int id) {
		return getString(id, 0);
	}

	static String getString(int id, int table) {
		if (table >= 0 && table < texts.length) {
			String[] t = texts[table];
			if (t != null && id >= 0 && id < t.length && t[id] != null) {
				return t[id];
			}
		}
		return "NO TEXT " + table + "/" + id;
	}

	// entry -> table 0; close: close the pack afterwards (false keeps it for the next load)
	static void loadMainTexts(String pack, int entry, boolean close) {
		loadTextTable(pack, entry, 0, close);
	}

	static void loadTextTable(String pack, int entry, int table, boolean close) {
		if (!pack.equals(packName)) {
			openPack(pack);
		}
		try {
			texts[table] = parseTexts(readChunk(entry));
		} catch (RuntimeException e) {
			// a missing entry leaves the table empty: getString gives placeholders
			texts[table] = null;
			Log.debug("text " + pack + "/" + entry + ": " + e);
		}
		if (close) {
			closePack();
		}
	}

	// before a level loads: drops the finished chapter's table 2, which load step 1 reloads
	static void dropChapterTexts() {
		texts[2] = null;
	}

	private static String[] parseTexts(byte[] d) {
		int n = 0;
		for (int i = 0; i < d.length; i++) {
			if (d[i] == '\n') {
				n++;
			}
		}
		if (d.length > 0 && d[d.length - 1] != '\n') {
			n++;
		}
		String[] t = new String[n];
		int k = 0, start = 0;
		for (int i = 0; i < d.length; i++) {
			if (d[i] == '\n') {
				t[k++] = parseLine(d, start, i);
				start = i + 1;
			}
		}
		if (start < d.length) {
			t[k] = parseLine(d, start, d.length);
		}
		return t;
	}

	// one line, ISO-8859-1; backslash-n = line break; empty = null
	private static String parseLine(byte[] d, int from, int to) {
		if (to > from && d[to - 1] == '\r') {
			to--;
		}
		StringBuffer sb = new StringBuffer(to - from);
		for (int i = from; i < to; i++) {
			char c = (char) (d[i] & 255);
			if (c == '\\' && i + 1 < to && d[i + 1] == 'n') {
				c = '\n';
				i++;
			}
			sb.append(c);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	// ---- math (8.8 fixed point) ----

	// min .. max - 1; min if the range is empty
	static int random(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + rnd.nextInt(max - min);
	}

	static int sin(int a) {
		return sine[a & 255];
	}

	static int cos(int a) {
		return sine[(a + 64) & 255];
	}

	static int fromFixed(int v) {
		return v >> 8;
	}

	// integer square root (floor)
	static int sqrt(long v) {
		if (v <= 0) {
			return 0;
		}
		long r = (long) Math.sqrt(v);
		while (r * r > v) {
			r--;
		}
		while ((r + 1) * (r + 1) <= v) {
			r++;
		}
		return (int) r;
	}

	static int clamp(int v, int lo, int hi) {
		if (v < lo) {
			return lo;
		}
		if (v > hi) {
			return hi;
		}
		return v;
	}

	// quadratic curve from (x0,y0) to (x1,y1) with control point (cx,cy), t 0..63 of 64
	static void bezier(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
		int s = 64 - t;
		bezierX = (s * s * x0 + 2 * s * t * cx + t * t * x1) / 4096;
		bezierY = (s * s * y0 + 2 * s * t * cy + t * t * y1) / 4096;
	}

	// ---- sound ----

	// player for entry id of the open pack; never throws (no sound device: no sound)
	static void loadSound(int id) {
		try {
			closePlayer(id);
			soundData[id] = null;
			byte[] d = readChunk(id);
			players[id] = newPlayer(d);
			// kept to make a new player when the host closes this one
			soundData[id] = d;
		} catch (Throwable e) {
			Log.debug("sound " + id + ": " + e);
		}
	}

	private static Player newPlayer(byte[] d) throws Exception {
		Player p = Manager.createPlayer(new ByteArrayInputStream(d), "audio/midi");
		// a player that could not open its data comes back closed (MicroEmulator)
		if (p == null || p.getState() == Player.CLOSED) {
			throw new MediaException("cannot play");
		}
		p.realize();
		p.prefetch();
		return p;
	}

	private static void closePlayer(int id) {
		Player p = players[id];
		players[id] = null;
		if (p != null) {
			try {
				p.close();
			} catch (Throwable e) {
			}
		}
	}

	static void releaseSounds() {
		for (int ch = 0; ch < currentSounds.length; ch++) {
			currentSounds[ch] = -1;
			paused[ch] = false;
		}
		for (int id = 0; id < players.length; id++) {
			closePlayer(id);
			soundData[id] = null;
		}
	}

	// loops: 1 = once, 1000 = for ever
	static void playSound(int id, int ch, int loops) {
		stopSound(ch);
		if (id < 0 || id >= soundData.length || soundData[id] == null) {
			return;
		}
		try {
			Player p = players[id];
			// a player may be closed at its end (MicroEmulator does): make a new one
			if (p == null || p.getState() == Player.CLOSED) {
				p = newPlayer(soundData[id]);
				players[id] = p;
			} else {
				p.setMediaTime(0);
			}
			p.setLoopCount(loops == 1000 ? -1 : loops);
			p.start();
			currentSounds[ch] = id;
		} catch (Throwable e) {
			Log.debug("play " + id + ": " + e);
		}
	}

	static void stopSound(int ch) {
		int id = currentSounds[ch];
		currentSounds[ch] = -1;
		paused[ch] = false;
		if (id >= 0 && players[id] != null) {
			try {
				players[id].stop();
			} catch (Throwable e) {
			}
		}
	}

	static void stopMusic() {
		stopSound(0);
	}

	static boolean isSoundPlaying(int ch) {
		int id = currentSounds[ch];
		return id >= 0 && players[id] != null && players[id].getState() == Player.STARTED;
	}

	// pause; resumeSound continues it
	static void pauseSound(int ch) {
		if (isSoundPlaying(ch)) {
			try {
				players[currentSounds[ch]].stop();
				paused[ch] = true;
			} catch (Throwable e) {
			}
		}
	}

	static void resumeSound(int ch) {
		if (!paused[ch]) {
			return;
		}
		paused[ch] = false;
		try {
			players[currentSounds[ch]].start();
		} catch (Throwable e) {
		}
	}

	// ---- drawing ----

	// filled triangle with its tip at (x, y), size px wide and size / 2 deep;
	// vertical: up (down if flip), else right (left if flip)
	static void drawArrow(Graphics g, int x, int y, int size, int rgb, boolean vertical, boolean flip) {
		int h = size / 2;
		g.setColor(rgb);
		if (vertical) {
			int by = flip ? y - h : y + h;
			g.fillTriangle(x, y, x - h, by, x + h, by);
		} else {
			int bx = flip ? x + h : x - h;
			g.fillTriangle(x, y, bx, y - h, bx, y + h);
		}
	}
}
