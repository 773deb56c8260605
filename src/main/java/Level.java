import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board of the current level: cells, route, objects, goal, camera and drawing, and the units
 * that play on it. All static; new Level(level, false, false) (load steps 1 and 6) fills it.
 *
 * DATA (plain ASCII, read whole with GloftDEHO.readChunk; '#' starts a comment, blanks separate
 * the tokens, one item a line):
 *
 * "/14" entry 0, the level table, one line per level 0..24:
 *   L BOARD SPECIAL SCENARIO OUTRO C...
 *   BOARD     entry of "/9" with the board
 *   SPECIAL   1: L + 1 goes into specialLevels (GameCanvas plays it as a race to one goal)
 *   SCENARIO  scenarioFlags[L]: 0 starts on the board, else with the scenario and cutscene 0
 *   OUTRO     outroCounts[L]: 0 skips the outro (cutscene 1)
 *   C...      the computer players, unit numbers 1..16 (may be none). The human plays unit
 *             GameCanvas.humanCharByLevel[L] + 1, the character the loading screen shows. Level 24 is the
 *             saloon minigame map: it has no players and leaves the unit lists alone.
 *
 * "/9" entry B, a board:
 *   size W H             cells, W and H at most 63; cell (0, 1) must not be on the route
 *   map                  then H lines of W characters: column = cell x (on screen right-down),
 *                        line = cell y (on screen left-down)
 *      .  ground         S  start square (plain; the players start here, object 30)
 *      o  plain square   c  coins (tile 0)    i  item (1)    e  event (2)
 *      $  shop (8)       t  trap (9)          q  checkpoint (10)
 *      > < v ^           a path cell between two squares: the way the route goes
 *   goal X Y BX BY WX WY a goal spawn point (in their order), its return cell BX BY (exit of
 *                        kind 2: where a unit that fails the goal is sent back) and its warp cell
 *                        WX WY (exit of kind 3, and exitPoints of levels 19..23)
 *   actor X Y            a script figure; the first two are script actors 0 and 1
 *   object T X Y [LOOK]  another object of type T: 0 tree, 2 house, 26 cutscene spot (units face
 *                        it after a cutscene), 28 camera anchor, 29 maze spot, 1..3 saloon
 *                        figures. LOOK: 0 none, 1 tree, 2 house, 5 figure (default by type).
 *
 * ROUTE. Every square is a node (numbered from 1 in reading order; node 0 is unused) and every
 * segment is one path cell long, so squares lie every second cell and a die face f moves 2f
 * cells (GameCanvas.moveCellsLeft). routeTable[node] lists the next nodes (1 or 2: a fork), in the
 * order +x, +y, -x, -y; pathData[node] = (x << 8) | y. linkMasks[x + y * mapWidth] has four 4-bit
 * fields, one per axis direction (+x, -y, -x, +y): bit 0 the route leaves that way, bit 1 it
 * comes from there. The goal (tile 5) is on one spawn point at a time; cell (0, 1) is "off the
 * board" for spawnAt.
 *
 * "/28" (binary, layouts fixed by GameCanvas.readByteArray/readByteTable/readShortTable):
 *   #0..#7  levelParams per level: 0 aiMode (AI: 1 lets a stronger computer go for the goal),
 *           1 walk speed (world units a frame), 2 computer maxDamage, 3 computer points at the
 *           start (Unit.gold), 4 human points at the start, 5 human maxDamage; 6 and 7 unused (0)
 *   #8      goalOrder per level: the goal order (indexes of the board's goal lines)
 *   #17+b   tileColors of chapter b: rows 0..15 RGB of the tile images (mapData records),
 *           row 16 RGB of the background
 *   #25+b   eventTable of chapter b: row 0 = levelEvents (type << 6 | level + 1)
 *   #33+b   pointTable of chapter b: markers, rows (x, y, layer): screen px where the icon of
 *           goal k lands in the chapter intro, layer = icon frame + 1
 *
 * "/2".."/5" (level L: pack 2 + L / 6, entry L % 6, GameCanvas.loadLevelData's ASCII numbers):
 *   section 0 is the level-start cutscene, section 1 the outro (outroCounts 1, "/1" code 16 = 1).
 *   They show, move and animate the script figures 0 and 1 and move the camera; a move command
 *   names the cell one line above the one the figure stands on (GameCanvas.moveSlotObject adds a
 *   cell to y). Written by a generator outside the project from the boards.
 *
 * OBJECTS. objectData rows: [0] type, [1] x, [2] y (map px of the feet), [3] anim, [4] look,
 * [5] cell x, [6] cell y, [7] width, [8] height, [9] colour, [10] 1 = script actor. The board's
 * objects come first, then the start (type 30), then the block playerIndex + 0..4: the goal
 * (type 5, = goalActor), script figures 0 and 1, two effect players (type 99, drawn by
 * GameCanvas, never by drawBoard). actors[i] (8.8 view px: map px less the camera, as GameCanvas
 * draws them) and objectData[i][1..2] stay in step.
 */
final class Level {
	static Sprite2[] actors;
	static Image backBuffer;
	static Graphics backGraphics;
	static int bufferWidth, bufferHeight;
	static boolean cameraSnapped;
	static int cameraX, cameraY;
	static Sprite[] cutsceneSprites;
	static int dataIndex;
	static Object doorData, doorFlags, layerData, lightData, objectFlags, objectTypes, tileFlags, tileImages, tileRows, tileSet, triggerData, triggerFlags;
	static short[] pathData;
	static byte[] tileTypes;
	static int eventCounter;
	static byte[][] tileColors, eventTable;
	static short[][] pointTable;
	static byte[][][] exitPoints;
	static short[] exitTable;
	static int focusX, focusY;
	static boolean isSpecial;
	static int lastCameraX, lastCameraY;
	static byte[] levelEvents = new byte[0];
	static int levelNumber;
	static byte[] levelParams = new byte[8];
	static byte[] goalOrder;
	static short[] linkMasks;
	static byte[] mapData;
	static int mapOffset;
	static int mapWidth, mapHeight;
	static int markerIndex;
	static int startCellX, startCellY;
	static Marker[] markers;
	static int aiMode;
	static boolean needsRedraw;
	static int[][] objectBounds;
	static int objectCount;
	static short[][] objectData;
	static short[] objectGrid;
	static byte[] outroCounts = new byte[25];
	static boolean overviewMode;
	static int goalActor;
	static int playerIndex;
	static byte[][] routeTable;
	static byte[] scenarioFlags = new byte[25];
	static boolean scrollEnabled = true;
	static int spawnIndex;
	static byte[][] spawnPoints;
	static byte[] specialLevels = new byte[0];
	static Sprite[] tileSets;

	// map px of cell (0, 0)'s top corner: x = 10 * mapHeight + 10, y = 30
	private static final int TOP = 30;
	// object looks
	private static final int LOOK_NONE = 0, LOOK_TREE = 1, LOOK_HOUSE = 2, LOOK_FLAG = 3, LOOK_START = 4, LOOK_FIGURE = 5;
	// the tile types of the map characters o c i e $ t q
	private static final int[] SQUARE_TYPES = { -1, 0, 1, 2, 8, 9, 10 };
	// mapData records (images of tileSets[0]): tile type t -> record t + 1 (0..11), then these
	// (13 and 14 are the two grounds)
	private static final int REC_PATH = 12, REC_GROUND = 13, REC_START = 15;
	// default palette: 16 records, then the background
	private static final int[] PALETTE = { 0xE6D2A0, 0xFAD228, 0x50C8E6, 0xC85ADC, 0x969696, 0x969696, 0xE62828, 0x969696, 0x969696, 0xFA8C28,
			0x3C3C46, 0xFAFAFA, 0xC8B482, 0x5AA046, 0x50943E, 0x7878F0, 0x284678 };
	private static final int[] UNIT_RGB = { 0xE03030, 0x3070E0, 0x30B040, 0xE0C020, 0xB040C0, 0x808080, 0x20C0C0, 0xE07020, 0x905030, 0x404040,
			0xF080B0, 0x60A0F0, 0xA0E060, 0xC0C0C0, 0x7040A0, 0x208060 };

	private static int[][] table;		// the level table: board, special, scenario, outro, computers...
	private static int builtLevel = -1;	// the level whose board is built
	private static byte[] cellKind;		// 0 ground, 1 path cell, 2 square
	private static short[] nodeAt;		// node of a square cell
	private static int startX, startY;
	private static byte[][] goals;		// the board's goal lines: x, y, back x, back y, warp x, warp y
	private static byte[][] order;		// the goals in the level's order
	private static int goalX, goalY = 1;	// the goal's cell; (0, 1) = off the board
	private static short[] exitFrom;	// exit i leaves from (x << 8) | y
	private static byte[] exitKind;
	private static short[][] objectStart;	// each objectData row as built
	private static int[] lastData, lastSprite;	// actor sync: objectData and sprite positions drawn last
	private static int speed = 32;
	private static int background = PALETTE[16];
	private static Image drawnBuffer;
	private static long lastTick = -1;

	/**
	 * Loads level level (0..24): the level table, the board (unless it is built already) and the
	 * units (a and b: the callers pass false). Sets the GameCanvas lists of the players.
	 */
	Level(int level, boolean a, boolean b) throws Exception {
		if (table == null) {
			readTable();
		}
		int[] row = table[level];
		if (builtLevel != level || objectData == null) {
			buildBoard(row[0]);
			builtLevel = level;
		}
		boolean players = level < GameCanvas.humanCharByLevel.length;
		if (players) {
			setPlayers(level, row);
			if (level >= 19) {
				exitPoints = new byte[5][][];
				exitPoints[level - 19] = warpCells();
			}
		} else {
			// the saloon figures (types 1..3) play from "/17" entry 20
			GameCanvas.loadSpriteSheet(20, 0, GameCanvas.unitSheets, "/17", 1, true, true, true);
			for (int i = 0; i < objectCount; i++) {
				if (objectData[i][0] >= 1 && objectData[i][0] <= 3) {
					actors[i].sprite = GameCanvas.unitSheets[20];
				}
			}
		}
		createUnits(players);
	}

	/** Applies the "/28" tables read by load step 4 (see the header). */
	static void setup() {
		if (objectData == null) {
			return;
		}
		aiMode = levelParams[0];
		speed = levelParams[1] > 0 ? levelParams[1] : 32;
		// the goal order
		Vector v = new Vector();
		if (goalOrder != null) {
			for (int i = 0; i < goalOrder.length; i++) {
				if (goalOrder[i] >= 0 && goalOrder[i] < goals.length) {
					v.addElement(goals[goalOrder[i]]);
				}
			}
		}
		if (v.size() == 0) {
			for (int i = 0; i < goals.length; i++) {
				v.addElement(goals[i]);
			}
		}
		order = new byte[v.size()][];
		v.copyInto(order);
		spawnPoints = new byte[order.length][];
		for (int i = 0; i < order.length; i++) {
			spawnPoints[i] = new byte[] { order[i][0], order[i][1] };
		}
		if (levelNumber >= 19 && levelNumber < 24) {
			exitPoints = new byte[5][][];
			exitPoints[levelNumber - 19] = warpCells();
		}
		buildImages();
		levelEvents = eventTable != null && eventTable.length > 0 ? eventTable[0] : new byte[0];
		buildMarkers();
		// the goal moves on to the next spawn point after each lap
		GameCanvas.cycleDirections = spawnPoints.length > 1;
		resetProgress();
	}

	/** Drops the board's objects and tables (level unload). */
	static void releaseObjects() {
		actors = null;
		objectBounds = null;
		objectGrid = null;
		objectStart = null;
		lastData = null;
		lastSprite = null;
		tileSets = null;
		exitTable = null;
		exitFrom = null;
		exitKind = null;
		routeTable = null;
		linkMasks = null;
		cellKind = null;
		nodeAt = null;
		spawnPoints = null;
		markers = null;
		backGraphics = null;
		drawnBuffer = null;
		builtLevel = -1;
	}

	/** Forgets the drawn view: the next drawBoard redraws everything. */
	static void reset() {
		lastCameraX = -10000;
		lastCameraY = -10000;
		needsRedraw = true;
		cameraSnapped = false;
		overviewMode = false;
	}

	/** The goal back on the first spawn point. */
	static void resetProgress() {
		if (spawnPoints == null || spawnPoints.length == 0) {
			return;
		}
		spawnAt(goalX, goalY, false, spawnPoints[0][0], spawnPoints[0][1]);
		spawnIndex = 1 % spawnPoints.length;
	}

	/** The back buffer (bufferWidth x bufferHeight), all to be drawn again. */
	static void resetLayers() {
		if (backBuffer == null) {
			backBuffer = Image.createImage(bufferWidth > 0 ? bufferWidth : 144, bufferHeight > 0 ? bufferHeight : 98);
		}
		backGraphics = null;
		needsRedraw = true;
	}

	/** Every object back on its start cell, script figures hidden, the goal on its cell. */
	static void resetObjects() {
		if (objectData == null) {
			return;
		}
		for (int i = 0; i < objectCount; i++) {
			short[] d = objectData[i];
			if (objectGrid != null && cellOk(d[5], d[6])) {
				objectGrid[d[5] + d[6] * mapWidth] = 0;
			}
			d[1] = objectStart[i][1];
			d[2] = objectStart[i][2];
			d[5] = objectStart[i][5];
			d[6] = objectStart[i][6];
			d[3] = 0;
			actors[i].setAnimation(0);
			actors[i].visible = d[10] == 0;
		}
		for (int i = 0; i < objectCount; i++) {
			short[] d = objectData[i];
			if (cellOk(d[5], d[6])) {
				objectGrid[d[5] + d[6] * mapWidth] = (short) (i + 1);
			}
		}
		placeGoalObject();
		syncObjects(true);
	}

	/** The camera centred on the human's unit (or the start) in the play area. */
	static void resetCamera() {
		int[] p = { 0, 0 };
		Unit u = unit(GameCanvas.humanUnit);
		if (u != null) {
			toPixel(u.position[0], u.position[1], p);
		} else {
			toPixel((startX << 6) + 32, (startY << 6) + 32, p);
		}
		cameraX = p[0] - 64;
		cameraY = p[1] - 41;
		lastCameraX = -10000;
		lastCameraY = -10000;
	}

	/**
	 * Draws the play area (0, 17, 128, 82) at the camera: the board from the back buffer (a ring
	 * of bufferWidth x bufferHeight map px, drawn wrapping; GameCanvas.bgScrollX/Y are its scroll
	 * for the wave effect), then the objects and the units by depth. Also runs the frame of the
	 * units: the current unit's walk and the animations.
	 */
	static void drawBoard(Graphics g) {
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		if (lastTick != GameCanvas.clockMillis) {
			lastTick = GameCanvas.clockMillis;
			tick();
		}
		g.setClip(0, 17, 128, 82);
		if (objectData == null || tileSets == null) {
			g.setColor(background);
			g.fillRect(0, 17, 128, 82);
			g.setClip(clipX, clipY, clipW, clipH);
			return;
		}
		drawBackground(g);
		drawRouteChoice(g);
		drawPieces(g);
		g.setClip(clipX, clipY, clipW, clipH);
	}

	/** Camera-relative px of a world position, without the 17-px top bar. */
	static void worldToScreen(int wx, int wy, int[] out) {
		toPixel(wx, wy, out);
		out[0] -= cameraX;
		out[1] -= cameraY;
	}

	/** Map px of a world position: one cell +x is 10 px right and 5 px down, +y 10 left, 5 down. */
	static void toPixel(int wx, int wy, int[] out) {
		out[0] = ((wx - wy) * 10 >> 6) + 10 * mapHeight + 10;
		out[1] = ((wx + wy) * 5 >> 6) + TOP;
	}

	/** True when the box (x1, y1)-(x2, y2) meets the rectangle (rx, ry, rw, rh). */
	static boolean rectOverlaps(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
		return x2 >= rx && x1 < rx + rw && y2 >= ry && y1 < ry + rh;
	}

	/** The first object of type type after index after (-1: from the start), or -1. */
	static int findObject(int type, int after) {
		if (objectData == null) {
			return -1;
		}
		for (int i = after + 1; i < objectCount; i++) {
			if (objectData[i][0] == type) {
				return i;
			}
		}
		return -1;
	}

	/** World position of object objectIndex's cell centre (-1 or a bad index: the start). */
	static void objectPos(int objectIndex, int[] out) {
		if (objectData == null || objectIndex < 0 || objectIndex >= objectCount) {
			out[0] = (startX << 6) + 32;
			out[1] = (startY << 6) + 32;
			return;
		}
		out[0] = (objectData[objectIndex][5] << 6) + 32;
		out[1] = (objectData[objectIndex][6] << 6) + 32;
	}

	/**
	 * The exit of kind type that leaves from cell (cellX, cellY), else the one of that kind whose
	 * cell is nearest; -1 when there is none of that kind. exitTable[i] = (x << 8) | y of its
	 * target cell.
	 */
	static int findExit(int type, int cellX, int cellY) {
		if (exitTable == null) {
			return -1;
		}
		int best = -1, bestDist = 0x7FFFFFFF;
		for (int i = 0; i < exitTable.length; i++) {
			if (exitKind[i] != type) {
				continue;
			}
			int dx = (exitFrom[i] >> 8 & 255) - cellX;
			int dy = (exitFrom[i] & 255) - cellY;
			int dist = dx * dx + dy * dy;
			if (dist < bestDist) {
				best = i;
				bestDist = dist;
			}
		}
		return best;
	}

	/**
	 * Puts unit on cell (cellX, cellY) with its route state there. stop: its walk ends;
	 * keepFacing: it keeps its facing, else it faces its way along the route.
	 */
	static void moveUnit(int unit, int cellX, int cellY, boolean stop, boolean keepFacing) {
		Unit u = unit(unit);
		if (u == null) {
			return;
		}
		int kind = u.facingDir;
		place(u, cellX, cellY);
		if (stop) {
			u.walking = false;
			u.forkWait = false;
		}
		if (keepFacing) {
			u.facingDir = kind;
		} else {
			u.turnTo(u.direction);
		}
		u.updateScreenPos();
	}

	/** moveUnit for a unit that ends its move on a cell; idle: its sprite goes back to anim 0. */
	static void landUnit(int unit, int cellX, int cellY, boolean stop, boolean keepFacing, boolean idle) {
		moveUnit(unit, cellX, cellY, stop, keepFacing);
		Unit u = unit(unit);
		if (u != null && idle && u.sprite() != null) {
			u.sprite().setAnimation(0);
		}
	}

	/**
	 * Ends the cutscene pose of unit (state 1 -> 0): back on its board position (keepHere: on
	 * the cell the script left it, route state rebuilt). It then faces object facedObject (if any).
	 */
	static void setUnitState(int unit, int facedObject, boolean keepHere) {
		Unit u = unit(unit);
		if (u == null) {
			return;
		}
		if (u.state != 0) {
			if (keepHere || u.boardPos == null) {
				place(u, u.position[0] >> 6, u.position[1] >> 6);
			} else {
				u.position[0] = u.boardPos[0];
				u.position[1] = u.boardPos[1];
			}
			u.state = 0;
			u.boardPos = null;
		}
		if (objectData != null && facedObject >= 0 && facedObject < objectCount) {
			int dx = objectData[facedObject][5] - (u.position[0] >> 6);
			int dy = objectData[facedObject][6] - (u.position[1] >> 6);
			if (dx != 0 || dy != 0) {
				u.turnTo(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 0 : 4) : (dy > 0 ? 6 : 2));
			}
		}
		u.updateScreenPos();
	}

	/**
	 * The goal leaves cell (fromX, fromY) for cell (toX, toY); (0, 1) is off the board. strict:
	 * only when the goal is on (fromX, fromY).
	 */
	static void spawnAt(int fromX, int fromY, boolean strict, int toX, int toY) {
		if (strict && (fromX != goalX || fromY != goalY)) {
			return;
		}
		goalX = toX;
		goalY = toY;
		if (GameCanvas.specialTiles != null && GameCanvas.specialTiles.length > 0) {
			// entry 0 is the goal; off the board it is no goal (type 15)
			GameCanvas.specialTiles[0] = (short) ((toX & 63) << 10 | (toY & 63) << 4 | (goalOff() ? 15 : 5));
		}
		if (spawnPoints != null) {
			for (int i = 0; i < spawnPoints.length; i++) {
				if (spawnPoints[i][0] == toX && spawnPoints[i][1] == toY) {
					markerIndex = markers != null && markers.length > 0 ? i % markers.length : 0;
				}
			}
		}
		placeGoalObject();
		needsRedraw = true;
	}

	/** Tile type of a cell: 5 the goal, else the square's type (-1 plain, path and ground). */
	static int tileType(int cellX, int cellY) {
		if (!cellOk(cellX, cellY) || tileTypes == null) {
			return -1;
		}
		if (cellX == goalX && cellY == goalY && !goalOff()) {
			return 5;
		}
		return tileTypes[cellX + cellY * mapWidth];
	}

	/** True while another unit on the board stands on unit's cell: it may not stop there. */
	static boolean sharesCell(int unit) {
		Unit u = unit(unit);
		if (u == null) {
			return false;
		}
		for (int n = 1; n <= GameCanvas.unitCount; n++) {
			Unit o = unit(n);
			if (n != unit && o != null && onBoard(n) && o.position[0] >> 6 == u.position[0] >> 6 && o.position[1] >> 6 == u.position[1] >> 6) {
				return true;
			}
		}
		return false;
	}

	/** At a fork: unit faces the branch in GameCanvas.forkBranch (the one a resumed walk takes). */
	static void faceChosenBranch(int unit) {
		Unit u = unit(unit);
		if (u != null) {
			u.faceBranch(GameCanvas.forkBranch);
		}
	}

	/** The cell step of a (dx, dy) move: 0..7 as in GameCanvas.walkProbe. */
	static int directionOf(int dx, int dy) {
		int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0;
		int sy = dy > 0 ? 1 : dy < 0 ? -1 : 0;
		for (int d = 0; d < 8; d++) {
			if (Unit.DX[d] == sx && Unit.DY[d] == sy) {
				return d;
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------- loading

	private static byte[] read(String pack, int entry) {
		GloftDEHO.openPack(pack);
		byte[] d = GloftDEHO.readChunk(entry);
		GloftDEHO.closePack();
		return d;
	}

	// the lines of a text entry as tokens; comments and empty lines dropped
	private static String[][] lines(byte[] d) {
		Vector out = new Vector();
		int i = 0;
		while (i < d.length) {
			Vector tokens = new Vector();
			StringBuffer t = new StringBuffer();
			boolean comment = false;
			for (; i < d.length && d[i] != '\n'; i++) {
				char c = (char) (d[i] & 255);
				if (c == '#') {
					comment = true;
				}
				if (comment || c == '\r') {
					continue;
				}
				if (c == ' ' || c == '\t') {
					if (t.length() > 0) {
						tokens.addElement(t.toString());
						t = new StringBuffer();
					}
				} else {
					t.append(c);
				}
			}
			i++;
			if (t.length() > 0) {
				tokens.addElement(t.toString());
			}
			if (tokens.size() > 0) {
				String[] a = new String[tokens.size()];
				tokens.copyInto(a);
				out.addElement(a);
			}
		}
		String[][] r = new String[out.size()][];
		out.copyInto(r);
		return r;
	}

	private static void readTable() {
		String[][] l = lines(read("/14", 0));
		int[][] t = new int[25][];
		for (int i = 0; i < l.length; i++) {
			int level = Integer.parseInt(l[i][0]);
			int[] row = new int[l[i].length - 1];
			for (int k = 0; k < row.length; k++) {
				row[k] = Integer.parseInt(l[i][k + 1]);
			}
			t[level] = row;
		}
		Vector special = new Vector();
		for (int level = 0; level < 25; level++) {
			if (t[level] == null || t[level].length < 4) {
				throw new RuntimeException("level table: no line for level " + level);
			}
			if (t[level][1] != 0) {
				special.addElement(new Integer(level + 1));
			}
			scenarioFlags[level] = (byte) t[level][2];
			outroCounts[level] = (byte) t[level][3];
		}
		specialLevels = new byte[special.size()];
		for (int i = 0; i < specialLevels.length; i++) {
			specialLevels[i] = (byte) ((Integer) special.elementAt(i)).intValue();
		}
		table = t;
	}

	private static void buildBoard(int board) {
		String[][] l = lines(read("/9", board));
		Vector goalLines = new Vector(), actorLines = new Vector(), objectLines = new Vector();
		String[] rows = null;
		for (int i = 0; i < l.length; i++) {
			String key = l[i][0];
			if (key.equals("size")) {
				mapWidth = Integer.parseInt(l[i][1]);
				mapHeight = Integer.parseInt(l[i][2]);
			} else if (key.equals("map")) {
				rows = new String[mapHeight];
				for (int y = 0; y < mapHeight; y++) {
					rows[y] = l[++i][0];
				}
			} else if (key.equals("goal")) {
				goalLines.addElement(numbers(l[i]));
			} else if (key.equals("actor")) {
				actorLines.addElement(numbers(l[i]));
			} else if (key.equals("object")) {
				objectLines.addElement(numbers(l[i]));
			}
		}
		if (rows == null || mapWidth < 2 || mapHeight < 2 || mapWidth > 63 || mapHeight > 63) {
			throw new RuntimeException("board " + board + ": bad size or no map");
		}
		buildRoute(board, rows);
		goals = new byte[goalLines.size()][];
		for (int i = 0; i < goals.length; i++) {
			int[] g = (int[]) goalLines.elementAt(i);
			goals[i] = new byte[] { (byte) g[0], (byte) g[1], (byte) g[2], (byte) g[3], (byte) g[4], (byte) g[5] };
			for (int k = 0; k < 6; k += 2) {
				if (!cellOk(g[k], g[k + 1]) || cellKind[g[k] + g[k + 1] * mapWidth] != 2) {
					throw new RuntimeException("board " + board + ": goal line " + i + " names a cell off the squares");
				}
			}
		}
		if (goals.length == 0 || actorLines.size() < 2) {
			throw new RuntimeException("board " + board + ": needs goals and two actors");
		}
		order = goals;
		spawnPoints = new byte[goals.length][];
		for (int i = 0; i < goals.length; i++) {
			spawnPoints[i] = new byte[] { goals[i][0], goals[i][1] };
		}
		// exits: 2 (return) and 3 (warp) of each goal
		exitTable = new short[goals.length * 2];
		exitFrom = new short[goals.length * 2];
		exitKind = new byte[goals.length * 2];
		for (int i = 0; i < goals.length; i++) {
			short from = (short) (goals[i][0] << 8 | goals[i][1]);
			exitFrom[2 * i] = from;
			exitKind[2 * i] = 2;
			exitTable[2 * i] = (short) (goals[i][2] << 8 | goals[i][3]);
			exitFrom[2 * i + 1] = from;
			exitKind[2 * i + 1] = 3;
			exitTable[2 * i + 1] = (short) (goals[i][4] << 8 | goals[i][5]);
		}
		goalX = goals[0][0];
		goalY = goals[0][1];
		spawnIndex = 1 % goals.length;
		buildMarkers();
		buildObjects(objectLines, actorLines);
		buildImages();
	}

	private static int[] numbers(String[] t) {
		int[] n = new int[t.length - 1];
		for (int i = 0; i < n.length; i++) {
			n[i] = Integer.parseInt(t[i + 1]);
		}
		return n;
	}

	private static void buildRoute(int board, String[] rows) {
		int w = mapWidth, h = mapHeight;
		tileTypes = new byte[w * h];
		cellKind = new byte[w * h];
		nodeAt = new short[w * h];
		linkMasks = new short[w * h];
		int nodes = 0;
		startX = -1;
		for (int y = 0; y < h; y++) {
			if (rows[y].length() != w) {
				throw new RuntimeException("board " + board + ": map line " + y + " is not " + w + " wide");
			}
			for (int x = 0; x < w; x++) {
				char c = rows[y].charAt(x);
				int i = x + y * w;
				tileTypes[i] = -1;
				int type = "ocie$tq".indexOf(c);
				if (c == 'S' || type >= 0) {
					cellKind[i] = 2;
					tileTypes[i] = (byte) (c == 'S' ? -1 : SQUARE_TYPES[type]);
					nodeAt[i] = (short) ++nodes;
					if (c == 'S') {
						startX = x;
						startY = y;
					}
				} else if (pathDir(c) >= 0) {
					cellKind[i] = 1;
				} else if (c != '.') {
					throw new RuntimeException("board " + board + ": unknown map character " + c);
				}
			}
		}
		if (startX < 0 || nodes > 255 || cellKind[w] != 0) {
			throw new RuntimeException("board " + board + ": needs one S, at most 255 squares and no route on cell (0, 1)");
		}
		pathData = new short[nodes + 1];
		Vector[] next = new Vector[nodes + 1];
		for (int n = 0; n <= nodes; n++) {
			next[n] = new Vector();
		}
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = x + y * w;
				if (cellKind[i] == 2) {
					pathData[nodeAt[i]] = (short) (x << 8 | y);
				}
				if (cellKind[i] != 1) {
					continue;
				}
				int d = pathDir(rows[y].charAt(x));
				int bx = x - Unit.DX[d], by = y - Unit.DY[d], ax = x + Unit.DX[d], ay = y + Unit.DY[d];
				if (!cellOk(bx, by) || !cellOk(ax, ay) || cellKind[bx + by * w] != 2 || cellKind[ax + ay * w] != 2) {
					throw new RuntimeException("board " + board + ": path cell " + x + "," + y + " must lie between two squares");
				}
				int f = d >> 1;
				int back = (f + 2) & 3;
				linkMasks[i] |= 1 << 4 * f | 2 << 4 * back;
				linkMasks[bx + by * w] |= 1 << 4 * f;
				linkMasks[ax + ay * w] |= 2 << 4 * back;
			}
		}
		// the branches of each square in the order +x, +y, -x, -y
		int[] dirs = { 0, 6, 4, 2 };
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = x + y * w;
				if (cellKind[i] != 2) {
					continue;
				}
				for (int k = 0; k < 4; k++) {
					int d = dirs[k];
					int px = x + Unit.DX[d], py = y + Unit.DY[d];
					if (cellOk(px, py) && cellKind[px + py * w] == 1 && pathDir(rows[py].charAt(px)) == d) {
						next[nodeAt[i]].addElement(new Integer(nodeAt[px + Unit.DX[d] + (py + Unit.DY[d]) * w]));
					}
				}
				if (next[nodeAt[i]].size() == 0 || next[nodeAt[i]].size() > 3) {
					throw new RuntimeException("board " + board + ": square " + x + "," + y + " needs 1 to 3 ways on");
				}
			}
		}
		routeTable = new byte[nodes + 1][];
		routeTable[0] = new byte[] { 0 };
		for (int n = 1; n <= nodes; n++) {
			routeTable[n] = new byte[next[n].size()];
			for (int k = 0; k < routeTable[n].length; k++) {
				routeTable[n][k] = (byte) ((Integer) next[n].elementAt(k)).intValue();
			}
		}
	}

	private static int pathDir(char c) {
		return c == '>' ? 0 : c == '^' ? 2 : c == '<' ? 4 : c == 'v' ? 6 : -1;
	}

	private static void buildObjects(Vector objectLines, Vector actorLines) {
		int n = objectLines.size() + 1 + 5 + actorLines.size() - 2;
		objectData = new short[n][11];
		objectCount = n;
		int i = 0;
		for (int k = 0; k < objectLines.size(); k++) {
			int[] o = (int[]) objectLines.elementAt(k);
			int look = o.length > 3 ? o[3] : o[0] == 0 ? LOOK_TREE : o[0] == 2 ? LOOK_HOUSE : o[0] >= 1 && o[0] <= 3 ? LOOK_FIGURE : LOOK_NONE;
			makeObject(i++, o[0], o[1], o[2], look, 0, k);
		}
		makeObject(i++, 30, startX, startY, LOOK_START, 0, 0);
		playerIndex = i;
		goalActor = i;
		int[] g = { goals[0][0], goals[0][1] };
		makeObject(i++, 5, g[0], g[1], LOOK_FLAG, 0, 0);
		for (int k = 0; k < 2; k++) {
			int[] a = (int[]) actorLines.elementAt(k);
			makeObject(i++, 31, a[0], a[1], LOOK_FIGURE, 1, k);
		}
		makeObject(i++, 99, 0, 0, LOOK_NONE, 0, 0);
		makeObject(i++, 99, 0, 0, LOOK_NONE, 0, 0);
		for (int k = 2; k < actorLines.size(); k++) {
			int[] a = (int[]) actorLines.elementAt(k);
			makeObject(i++, 31, a[0], a[1], LOOK_FIGURE, 1, k);
		}
		objectStart = new short[n][];
		actors = new Sprite2[n];
		objectBounds = new int[n][];
		lastData = new int[n * 2];
		lastSprite = new int[n * 2];
		objectGrid = new short[mapWidth * mapHeight];
		for (int k = 0; k < n; k++) {
			objectStart[k] = new short[11];
			System.arraycopy(objectData[k], 0, objectStart[k], 0, 11);
			actors[k] = new Sprite2(null, 0, 0, null);
			objectBounds[k] = new int[4];
		}
		resetObjects();
	}

	private static void makeObject(int objectIndex, int type, int x, int y, int look, int script, int colour) {
		if (!cellOk(x, y)) {
			throw new RuntimeException("object of type " + type + " off the board");
		}
		short[] d = objectData[objectIndex];
		int[] p = { 0, 0 };
		toPixel((x << 6) + 32, (y << 6) + 32, p);
		d[0] = (short) type;
		d[1] = (short) p[0];
		d[2] = (short) p[1];
		d[4] = (short) look;
		d[5] = (short) x;
		d[6] = (short) y;
		d[7] = (short) (look == LOOK_HOUSE ? 18 : look == LOOK_NONE ? 0 : 12);
		d[8] = (short) (look == LOOK_HOUSE ? 16 : look == LOOK_NONE ? 0 : 20);
		d[9] = (short) colour;
		d[10] = (short) script;
		if (type == 28) {
			// a camera anchor holds the camera that centres its cell on the play area
			d[1] = (short) (p[0] - 64);
			d[2] = (short) (p[1] - 41);
		}
	}

	// the tile images (tileSets[0].cache[0][record]) and mapData in the chapter's colours
	private static void buildImages() {
		int[] rgb = new int[17];
		for (int r = 0; r < 17; r++) {
			rgb[r] = PALETTE[r];
			if (tileColors != null && r < tileColors.length && tileColors[r].length >= 3) {
				rgb[r] = (tileColors[r][0] & 255) << 16 | (tileColors[r][1] & 255) << 8 | tileColors[r][2] & 255;
			}
		}
		background = rgb[16];
		Image[] images = new Image[16];
		mapData = new byte[16 * 3];
		mapOffset = 0;
		for (int r = 0; r < 16; r++) {
			images[r] = tileImage(r, rgb[r], rgb[REC_GROUND]);
			// record: image column, image row, cell kind (0 ground, 1 path, 2 square)
			mapData[r * 3] = (byte) r;
			mapData[r * 3 + 1] = 0;
			mapData[r * 3 + 2] = (byte) (r == REC_PATH ? 1 : r == REC_GROUND || r == REC_GROUND + 1 ? 0 : 2);
		}
		Sprite s = new Sprite();
		s.cache = new Image[][] { images };
		s.frameTotal = 16;
		tileSets = new Sprite[] { s };
		needsRedraw = true;
	}

	// a 21 x 11 diamond: ground, a path cell (ground with a path) or a square with a dark rim
	private static Image tileImage(int record, int rgb, int ground) {
		int[] px = new int[21 * 11];
		for (int y = 0; y < 11; y++) {
			for (int x = 0; x < 21; x++) {
				int d = Math.abs(x - 10) * 5 + Math.abs(y - 5) * 10;
				int c = 0;
				if (d <= 50) {
					if (record == REC_GROUND || record == REC_GROUND + 1) {
						c = d > 42 ? shade(rgb, 7) : rgb;
					} else if (record == REC_PATH) {
						c = d <= 25 ? rgb : d > 42 ? shade(ground, 7) : ground;
					} else {
						c = d > 38 ? shade(rgb, 5) : d > 30 ? shade(rgb, 8) : rgb;
					}
					c |= 0xFF000000;
				}
				px[x + y * 21] = c;
			}
		}
		return Image.createRGBImage(px, 21, 11, true);
	}

	// rgb scaled by tenths
	private static int shade(int rgb, int tenths) {
		return ((rgb >> 16 & 255) * tenths / 10) << 16 | ((rgb >> 8 & 255) * tenths / 10) << 8 | (rgb & 255) * tenths / 10;
	}

	private static void buildMarkers() {
		int n = pointTable != null && pointTable.length > 0 ? pointTable.length : goals.length;
		markers = new Marker[n];
		for (int i = 0; i < n; i++) {
			Marker m = new Marker();
			if (pointTable != null && pointTable.length > 0 && pointTable[i].length >= 3) {
				m.x = pointTable[i][0] << 8;
				m.y = pointTable[i][1] << 8;
				m.layer = pointTable[i][2];
			} else {
				m.x = 64 << 8;
				m.y = 58 << 8;
				m.layer = i + 1;
			}
			markers[i] = m;
		}
		markerIndex = 0;
	}

	private static byte[][] warpCells() {
		byte[][] w = new byte[order.length][];
		for (int i = 0; i < order.length; i++) {
			w[i] = new byte[] { order[i][4], order[i][5] };
		}
		return w;
	}

	// the GameCanvas lists of the players and the special tiles
	private static void setPlayers(int level, int[] row) {
		int human = GameCanvas.humanCharByLevel[level] + 1;
		boolean[] on = new boolean[16];
		on[human - 1] = true;
		for (int k = 4; k < row.length; k++) {
			on[row[k] - 1] = true;
		}
		int count = 0;
		for (int n = 0; n < 16; n++) {
			if (on[n]) {
				count++;
			}
		}
		byte[] list = new byte[count];
		count = 0;
		for (int n = 0; n < 16; n++) {
			if (on[n]) {
				list[count++] = (byte) n;
			}
		}
		GameCanvas.humanUnit = human;
		GameCanvas.boardUnitList = list;
		GameCanvas.turnUnitList = list;
		GameCanvas.blockedB = new byte[0];
		GameCanvas.labelSheetList = new byte[16];
		for (int n = 0; n < 16; n++) {
			GameCanvas.labelSheetList[n] = (byte) n;
		}
		// the special tiles (x << 10) | (y << 4) | type, the goal first
		Vector v = new Vector();
		for (int i = 0; i < mapWidth * mapHeight; i++) {
			if (cellKind[i] == 2 && tileTypes[i] >= 0) {
				v.addElement(new Integer((i % mapWidth) << 10 | (i / mapWidth) << 4 | tileTypes[i]));
			}
		}
		GameCanvas.specialTiles = new short[v.size() + 1];
		for (int i = 0; i < v.size(); i++) {
			GameCanvas.specialTiles[i + 1] = (short) ((Integer) v.elementAt(i)).intValue();
		}
		spawnAt(goalX, goalY, false, goalX, goalY);
	}

	// units 1..unitCount on the start square; the players get their sprites
	private static void createUnits(boolean players) {
		Unit[] units = GameCanvas.units;
		if (units == null) {
			return;
		}
		for (int n = 1; n <= GameCanvas.unitCount && n < units.length; n++) {
			if (!players && units[n] != null) {
				continue;
			}
			Unit u = new Unit();
			u.number = n;
			u.typeIndex = (n - 1) % 5;
			u.portraitId = 19 + n - 1;
			u.portraitSlot = u.portraitId;
			boolean human = n == GameCanvas.humanUnit;
			u.maxDamage = levelParams[human ? 5 : 2];
			u.gold = levelParams[human ? 4 : 3];
			u.visible = true;
			u.active = true;
			u.enabled = true;
			u.effectType = -1;
			place(u, startX, startY);
			u.turnTo(u.direction);
			u.updateScreenPos();
			if (players && onBoard(n) && GameCanvas.animations != null && n < GameCanvas.animations.length) {
				Sprite[] sheets = GameCanvas.unitSheets;
				Sprite2 s = new Sprite2(sheets != null && n - 1 < sheets.length ? sheets[n - 1] : null, 0, 0, null);
				s.posX = u.screenPos[0] << 8;
				s.posY = u.screenPos[1] << 8;
				s.setAnimation(0);
				GameCanvas.animations[n] = s;
				u.spriteIds[0] = (byte) n;
			}
			units[n] = u;
		}
		if (players) {
			// the unit that walks first (GameCanvas.updateWalkAnims watches the walking unit)
			GameCanvas.walkingUnit = GameCanvas.humanUnit;
		}
	}

	// ---------------------------------------------------------------- units

	static Unit unit(int n) {
		Unit[] units = GameCanvas.units;
		return units != null && n > 0 && n < units.length ? units[n] : null;
	}

	private static boolean onBoard(int n) {
		byte[] a = GameCanvas.boardUnitList;
		if (a == null) {
			return false;
		}
		for (int i = 0; i < a.length; i++) {
			if (a[i] == n - 1) {
				return true;
			}
		}
		return false;
	}

	// a unit on a cell with the route state of that cell (off the route: the nearest square)
	private static void place(Unit u, int x, int y) {
		if (!cellOk(x, y) || cellKind[x + y * mapWidth] == 0) {
			int best = 1, bestDist = 0x7FFFFFFF;
			for (int n = 1; n < pathData.length; n++) {
				int dx = (pathData[n] >> 8 & 255) - x, dy = (pathData[n] & 255) - y;
				if (dx * dx + dy * dy < bestDist) {
					best = n;
					bestDist = dx * dx + dy * dy;
				}
			}
			x = pathData[best] >> 8 & 255;
			y = pathData[best] & 255;
		}
		int i = x + y * mapWidth;
		u.position[0] = (x << 6) + 32;
		u.position[1] = (y << 6) + 32;
		u.stepping = false;
		if (cellKind[i] == 2) {
			u.pathNode = nodeAt[i];
			u.nextPathNode = nodeAt[i];
			u.stepsLeft = 0;
			u.atNode = true;
			int to = routeTable[nodeAt[i]][0] & 255;
			u.direction = directionOf((pathData[to] >> 8 & 255) - x, (pathData[to] & 255) - y);
		} else {
			// a path cell: one cell left to the square ahead
			int d = 0;
			for (int k = 0; k < 8; k += 2) {
				if ((linkMasks[i] >> 4 * (k >> 1) & 1) != 0) {
					d = k;
				}
			}
			u.pathNode = nodeAt[x - Unit.DX[d] + (y - Unit.DY[d]) * mapWidth];
			u.nextPathNode = nodeAt[x + Unit.DX[d] + (y + Unit.DY[d]) * mapWidth];
			u.stepsLeft = 1;
			u.atNode = false;
			u.direction = d;
		}
	}

	// one frame of the units: the current unit walks, the others stop; animations run
	private static void tick() {
		Unit current = unit(GameCanvas.turnUnit);
		for (int n = 1; n <= GameCanvas.unitCount; n++) {
			Unit u = unit(n);
			if (u == null) {
				continue;
			}
			if (u != current) {
				u.walking = false;
				u.forkWait = false;
			} else if (objectData != null) {
				u.walk(speed);
			}
			Sprite2 s = u.sprite();
			if (s != null) {
				s.advance();
			}
		}
		if (actors != null) {
			for (int i = 0; i < objectCount; i++) {
				int slot = slotOf(i);
				// the effect players (type 99) advance where GameCanvas draws them
				if (objectData[i][0] != 99 && (slot < 0 || GameCanvas.cutsceneActorAnimated != null && GameCanvas.cutsceneActorAnimated[slot])) {
					actors[i].advance();
				}
			}
		}
	}

	// ---------------------------------------------------------------- drawing

	private static void drawBackground(Graphics g) {
		if (backBuffer == null) {
			resetLayers();
		}
		if (backBuffer != drawnBuffer || backGraphics == null) {
			backGraphics = backBuffer.getGraphics();
			drawnBuffer = backBuffer;
			needsRedraw = true;
		}
		int bw = backBuffer.getWidth(), bh = backBuffer.getHeight();
		int dx = cameraX - lastCameraX, dy = cameraY - lastCameraY;
		if (needsRedraw || lastCameraX == -10000 || lastCameraY == -10000 || Math.abs(dx) >= bw || Math.abs(dy) >= bh) {
			paint(cameraX, cameraY, bw, bh);
			needsRedraw = false;
		} else {
			// only the strips the camera uncovered
			if (dx > 0) {
				paint(lastCameraX + bw, cameraY, dx, bh);
			} else if (dx < 0) {
				paint(cameraX, cameraY, -dx, bh);
			}
			if (dy > 0) {
				paint(cameraX, lastCameraY + bh, bw, dy);
			} else if (dy < 0) {
				paint(cameraX, cameraY, bw, -dy);
			}
		}
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		int sx = mod(cameraX, bw), sy = mod(cameraY, bh);
		GameCanvas.bgScrollX = sx;
		GameCanvas.bgScrollY = sy;
		g.drawImage(backBuffer, -sx, 17 - sy, 20);
		g.drawImage(backBuffer, bw - sx, 17 - sy, 20);
		g.drawImage(backBuffer, -sx, 17 + bh - sy, 20);
		g.drawImage(backBuffer, bw - sx, 17 + bh - sy, 20);
	}

	// map px rectangle into the ring buffer, split at its seams
	private static void paint(int mx, int my, int w, int h) {
		int bw = backBuffer.getWidth(), bh = backBuffer.getHeight();
		for (int x = mx; x < mx + w;) {
			int bx = mod(x, bw);
			int pw = Math.min(mx + w - x, bw - bx);
			for (int y = my; y < my + h;) {
				int by = mod(y, bh);
				int ph = Math.min(my + h - y, bh - by);
				paintPiece(x, y, pw, ph, bx - x, by - y);
				y += ph;
			}
			x += pw;
		}
	}

	private static void paintPiece(int mx, int my, int w, int h, int tx, int ty) {
		Graphics bg = backGraphics;
		bg.translate(tx, ty);
		bg.setClip(mx, my, w, h);
		bg.setColor(background);
		bg.fillRect(mx, my, w, h);
		Image[] images = tileSets[0].cache[0];
		int ox = 10 * mapHeight + 10;
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++) {
				int px = 10 * (x - y) + ox, py = 5 * (x + y) + TOP;
				if (px + 11 < mx || px - 11 > mx + w || py + 11 < my || py - 1 > my + h) {
					continue;
				}
				bg.drawImage(images[record(x, y)], px, py + 5, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		bg.translate(-tx, -ty);
	}

	// the tile image of a cell
	private static int record(int x, int y) {
		int i = x + y * mapWidth;
		if (cellKind[i] == 0) {
			return REC_GROUND + ((x + y) & 1);
		}
		if (cellKind[i] == 1) {
			return REC_PATH;
		}
		if (x == startX && y == startY && tileType(x, y) != 5) {
			return REC_START;
		}
		return tileType(x, y) + 1;
	}

	// at a fork: the branch the current unit takes blinks
	private static void drawRouteChoice(Graphics g) {
		Unit u = unit(GameCanvas.turnUnit);
		if (u == null || !u.forkWait || !GameCanvas.forkPending || (GameCanvas.clockMillis / 200 & 1) == 0) {
			return;
		}
		byte[] next = routeTable[u.pathNode];
		int b = GameCanvas.forkBranch >= 0 && GameCanvas.forkBranch < next.length ? GameCanvas.forkBranch : 0;
		int to = next[b] & 255;
		int x = pathData[u.pathNode] >> 8 & 255, y = pathData[u.pathNode] & 255;
		int d = directionOf((pathData[to] >> 8 & 255) - x, (pathData[to] & 255) - y);
		g.setColor(0xFFFFFF);
		for (int k = 1; k <= 2; k++) {
			int[] p = { 0, 0 };
			worldToScreen((x + Unit.DX[d] * k << 6) + 32, (y + Unit.DY[d] * k << 6) + 32, p);
			p[1] += 17;
			g.drawLine(p[0] - 10, p[1], p[0], p[1] - 5);
			g.drawLine(p[0], p[1] - 5, p[0] + 10, p[1]);
			g.drawLine(p[0] + 10, p[1], p[0], p[1] + 5);
			g.drawLine(p[0], p[1] + 5, p[0] - 10, p[1]);
		}
	}

	// the objects and the units, back to front
	private static void drawPieces(Graphics g) {
		syncObjects(false);
		int n = objectCount + GameCanvas.unitCount;
		int[] item = new int[n];
		int[] depth = new int[n];
		int count = 0;
		for (int i = 0; i < objectCount; i++) {
			if (objectShown(i)) {
				item[count] = i;
				depth[count++] = objectData[i][2] - cameraY + 17;
			}
		}
		for (int u = 1; u <= GameCanvas.unitCount; u++) {
			Unit unit = unit(u);
			if (unit != null && onBoard(u) && unit.sprite() != null) {
				unit.updateScreenPos();
				item[count] = -u;
				depth[count++] = unit.sprite().posY >> 8;
			}
		}
		for (int i = 1; i < count; i++) {
			for (int k = i; k > 0 && depth[k] < depth[k - 1]; k--) {
				int t = item[k];
				item[k] = item[k - 1];
				item[k - 1] = t;
				t = depth[k];
				depth[k] = depth[k - 1];
				depth[k - 1] = t;
			}
		}
		for (int i = 0; i < count; i++) {
			if (item[i] >= 0) {
				drawObject(g, item[i]);
			} else {
				Unit unit = unit(-item[i]);
				Sprite2 s = unit.sprite();
				drawPawn(g, s.posX >> 8, s.posY >> 8, UNIT_RGB[(-item[i] - 1) & 15], unit.flashing());
				s.draw(g);
			}
		}
	}

	private static boolean objectShown(int objectIndex) {
		short[] d = objectData[objectIndex];
		if (d[0] == 99 || d[4] == LOOK_NONE) {
			return false;
		}
		if (d[10] == 1) {
			int slot = slotOf(objectIndex);
			return slot >= 0 && GameCanvas.cutsceneActorShown != null && GameCanvas.cutsceneActorShown[slot];
		}
		return actors[objectIndex].visible;
	}

	// the cutscene slot of script actor objectIndex (GameCanvas.initSlots), or -1
	private static int slotOf(int objectIndex) {
		short[] s = GameCanvas.cutsceneActorObjects;
		if (s == null || objectData[objectIndex][10] != 1) {
			return -1;
		}
		for (int k = 0; k < s.length; k++) {
			if (s[k] == objectIndex) {
				return k;
			}
		}
		return -1;
	}

	private static void drawObject(Graphics g, int objectIndex) {
		short[] d = objectData[objectIndex];
		int x = d[1] - cameraX, y = d[2] - cameraY + 17;
		switch (d[4]) {
			case LOOK_TREE:
				g.setColor(0x6A4A2A);
				g.fillRect(x - 1, y - 7, 3, 7);
				g.setColor(0x2E7D32);
				g.fillArc(x - 6, y - 18, 12, 12, 0, 360);
				break;
			case LOOK_HOUSE:
				g.setColor(0xD8C8A8);
				g.fillRect(x - 8, y - 10, 17, 10);
				g.setColor(0xA03020);
				g.fillTriangle(x - 10, y - 10, x + 10, y - 10, x, y - 17);
				g.setColor(0x503020);
				g.fillRect(x - 2, y - 6, 4, 6);
				break;
			case LOOK_FLAG:
			case LOOK_START:
				g.setColor(0x303030);
				g.fillRect(x, y - 16, 1, 16);
				g.setColor(d[4] == LOOK_FLAG ? 0xE62828 : 0xFFFFFF);
				g.fillTriangle(x + 1, y - 16, x + 1, y - 9, x + 8, y - 12);
				break;
			case LOOK_FIGURE:
				drawPawn(g, x, y, UNIT_RGB[(d[9] + 8) & 15], false);
				g.setColor(0xFFFFFF);
				g.fillRect(x - 1, y - 17, 3, 2);
				break;
		}
		g.translate(0, 17);
		actors[objectIndex].draw(g);
		g.translate(0, -17);
	}

	// a plain pawn: shadow, body in the unit colour, head
	private static void drawPawn(Graphics g, int x, int y, int rgb, boolean flash) {
		g.setColor(0x203020);
		g.fillArc(x - 6, y - 3, 12, 6, 0, 360);
		g.setColor(flash ? 0xFFFFFF : rgb);
		g.fillRect(x - 4, y - 12, 9, 11);
		g.fillArc(x - 4, y - 19, 9, 8, 0, 360);
		g.setColor(0);
		g.drawRect(x - 4, y - 12, 8, 10);
		g.drawArc(x - 4, y - 19, 8, 7, 0, 360);
	}

	/*
	 * Keeps actors[i] (8.8 view px) and objectData[i][1..2] in step: a moved sprite moves
	 * objectData (cutscene moves), else the sprite follows objectData and the camera. Then the
	 * bounds in map px.
	 */
	private static void syncObjects(boolean fromData) {
		for (int i = 0; i < objectCount; i++) {
			short[] d = objectData[i];
			Sprite2 s = actors[i];
			if (!fromData && d[1] == lastData[2 * i] && d[2] == lastData[2 * i + 1]) {
				d[1] += (s.posX >> 8) - (lastSprite[2 * i] >> 8);
				d[2] += (s.posY >> 8) - (lastSprite[2 * i + 1] >> 8);
			}
			// the fraction of a pixel stays with the sprite
			s.posX = (d[1] - cameraX << 8) + (s.posX & 255);
			s.posY = (d[2] - cameraY << 8) + (s.posY & 255);
			lastData[2 * i] = d[1];
			lastData[2 * i + 1] = d[2];
			lastSprite[2 * i] = s.posX;
			lastSprite[2 * i + 1] = s.posY;
			int[] b = objectBounds[i] = new int[4];
			b[0] = d[1] - d[7] / 2;
			b[1] = d[2] - d[8];
			b[2] = d[1] + d[7] / 2;
			b[3] = d[2];
		}
	}

	// the goal object on the goal cell, hidden off the board
	private static void placeGoalObject() {
		if (objectData == null || playerIndex >= objectCount) {
			return;
		}
		short[] d = objectData[playerIndex];
		int[] p = { 0, 0 };
		toPixel((goalX << 6) + 32, (goalY << 6) + 32, p);
		if (objectGrid != null && cellOk(d[5], d[6]) && objectGrid[d[5] + d[6] * mapWidth] == playerIndex + 1) {
			objectGrid[d[5] + d[6] * mapWidth] = 0;
		}
		d[1] = (short) p[0];
		d[2] = (short) p[1];
		d[5] = (short) goalX;
		d[6] = (short) goalY;
		if (objectGrid != null && cellOk(goalX, goalY)) {
			objectGrid[goalX + goalY * mapWidth] = (short) (playerIndex + 1);
		}
		if (actors != null) {
			actors[playerIndex].visible = !goalOff();
		}
	}

	private static boolean goalOff() {
		return goalX == 0 && goalY == 1;
	}

	private static boolean cellOk(int x, int y) {
		return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
	}

	private static int mod(int v, int m) {
		int r = v % m;
		return r < 0 ? r + m : r;
	}
}

final class Marker {
	int x, y, layer;
}
