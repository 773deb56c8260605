import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Level {
	static Sprite2[] actors;
	static Image backBuffer;
	static Graphics backGraphics;
	static int bufferWidth, bufferHeight;
	static boolean cameraSnapped;
	static int cameraX, cameraY;
	static Sprite[] cutsceneSprites;
	static int dataIndex;
	static Object doorData, doorFlags, layerData, lightData, objectFlags, objectTypes, pathData, tileFlags, tileImages, tileRows, tileSet, tileTypes, triggerData, triggerFlags;
	static int eventCounter;
	static byte[][] layoutTable, eventTable;
	static short[][] pointTable;
	static byte[][][] exitPoints;
	static short[] exitTable;
	static int focusX, focusY;
	static boolean isSpecial;
	static int lastCameraX, lastCameraY;
	static byte[] levelEvents;
	static int levelNumber;
	static byte[] levelParams = new byte[8];
	static byte[] levelRow;
	static short[] linkMasks;
	static byte[] mapData;
	static int mapOffset;
	static int mapWidth, mapHeight;
	static int markerIndex;
	static int markerX, markerY;
	static Marker[] markers;
	static int mode;
	static boolean needsRedraw;
	static int[][] objectBounds;
	static int objectCount;
	static short[][] objectData;
	static short[] objectGrid;
	static byte[] outroCounts;
	static boolean overviewMode;
	static int playerActor;
	static int playerIndex;
	static byte[][] routeTable;
	static byte[] scenarioFlags;
	static boolean scrollEnabled = true;
	static int spawnIndex;
	static byte[][] spawnPoints;
	static byte[] specialLevels;
	static Sprite[] tileSets;

	Level(int level, boolean a, boolean b) {
	}

	static void setup() {
	}

	static void releaseObjects() {
	}

	static void reset() {
	}

	static void resetProgress() {
	}

	static void resetLayers() {
	}

	static void resetObjects() {
	}

	static void resetCamera() {
	}

	static void drawBoard(Graphics g) {
	}

	static void worldToScreen(int wx, int wy, int[] out) {
	}

	static void toPixel(int wx, int wy, int[] out) {
	}

	static boolean rectOverlaps(int x1, int y1, int x2, int y2, int rx, int ry, int rw, int rh) {
		return false;
	}

	static int findObject(int type, int arg) {
		return -1;
	}

	static void objectPos(int i, int[] out) {
	}

	static int findExit(int type, int cellX, int cellY) {
		return -1;
	}

	static void moveUnit(int unit, int cellX, int cellY, boolean a, boolean b) {
	}

	static void landUnit(int unit, int cellX, int cellY, boolean a, boolean b, boolean c) {
	}

	static void setUnitState(int unit, int obj, boolean b) {
	}

	static void spawnAt(int cellX, int cellY, boolean b, int dx, int dy) {
	}

	static int tileType(int cellX, int cellY) {
		return 0;
	}

	static boolean hasExtraMove(int unit) {
		return false;
	}

	static void nextRoute(int unit) {
	}
}

final class Marker {
	int x, y, layer;
}
