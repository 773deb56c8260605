import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean soundEnabled;

    static Unit[] units;
    static Sprite2[] animations;

    static boolean busy2;
    static int subState;
    static int selectedIndex;
    static int selectedIndex2 = -1;
    static int cursorY2 = -1;
    static Sprite[] buttons2;
    static Sprite[] tiles;
    static Sprite2[] frames;
    static Sprite[] fonts;
    static Image[] images2;
    static boolean cameraLocked;

    static int levelIndex;
    static int bonusCount;
    static boolean cursorMoved;
    static boolean exitRequested;
    static int cameraX;
    static int cameraY;
    static int lengthLeft;
    static int damageDealt;
    static int ammo;
    static boolean actionPending;
    static boolean gameOver;
    static boolean invulnerable;
    static boolean levelComplete;
    static int coinsTotal;
    static int deaths;
    static int lastIndex;
    static boolean hasHint;
    static int segmentCount;
    static int segmentIndex;
    static int startX3;
    static int startY3;
    static int pointX;
    static int pointY;
    static int endX;
    static int endY;

    static boolean isRunAway;

    static int[][] segmentStarts;
    static int[][] segmentEnds;
    static int keyHoldStart;
    static int animFrame5;
    static int animTick;
    static int drawX2;
    static int drawY2;
    static int halfWidth;

    static byte[][] animTable;
    static int tableIndex;
    static int frameValue;
    static int actionValue;
    static int extraValue;
    static int loopStart;
    static int slotCount;
    static int loopLength;

    static int[][] boardCells;
    static int heading;
    static int boardX;
    static int boardY;
    static int originX;
    static int originY;
    static int cursorPixelX;
    static int cursorPixelY;
    static int elapsed;
    static boolean hasStarted;
    static int lastMoveTime;
    static int stepCount;
    static boolean isNewRow;

    static boolean[] collected2;
    static boolean[] activeFlags;
    static short[] slotIndices2;
    static int[][] markers;

    static Graphics graphics;

    static long clockMillis;

    /**
     * Builds the arc for a throw lasting 2000 ms: a straight line from (10,86) to a random end
     * point, cut into segmentCount pieces, each bent toward a control point. Must run before
     * stepPath and drawMarker.
     */
    static final void initGrid() throws Exception {
        keyHoldStart = (int) clockMillis;
        isRunAway = true;
        // The arrays below hold at most 3 starts and 4 control points, so segmentCount must stay
        // within 3..4.
        segmentCount = GloftDEHO.randomRange(3, 5);
        // The arrays are allocated only on the first call and then zeroed on every later call.
        if (segmentStarts == null) {
            if (segmentStarts != null) {
                segmentStarts = (int[][]) null;
            }
            segmentStarts = new int[3][2];
            if (segmentEnds != null) {
                segmentEnds = (int[][]) null;
            }
            segmentEnds = new int[4][2];
        }
        for (int i = 0; i < 3; i++) {
            segmentStarts[i][0] = 0;
            segmentStarts[i][1] = 0;
        }
        for (int i = 0; i < 4; i++) {
            segmentEnds[i][0] = 0;
            segmentEnds[i][1] = 0;
        }
        startX3 = 10;
        startY3 = 86;
        endX = 10;
        endY = 76;
        int angle = GloftDEHO.randomRange(5, 30);
        // The end point lies 363 units along the angle from the start, then is clamped so that x
        // stays at most 124 and y at least 25.
        pointX = startX3 + (363 * GloftDEHO.cos(angle) >> 8);
        pointY = startY3 - (363 * GloftDEHO.sin(angle) >> 8);
        pointX = pointX > 124 ? 124 : pointX;
        pointY = pointY < 25 ? 25 : pointY;
        for (int i = 0; i < segmentCount - 1; i++) {
            // Starts are evenly spaced on the line. With pointX 124 and 3 segments, the x values
            // are 48 and 86.
            segmentStarts[i][0] = startX3 + (pointX - startX3) * (i + 1) / segmentCount;
            segmentStarts[i][1] = lineY(startX3, startY3, pointX, pointY, segmentStarts[i][0]);
        }
        for (int i = 0; i < segmentCount; i++) {
            segmentEnds[i][0] = startX3 + (segmentStarts[0][0] - startX3) / 2 + (pointX - startX3) * i / segmentCount;
            segmentEnds[i][1] = lineY(endX, endY, pointX, pointY, segmentEnds[i][0]);
        }
    }

    /**
     * Returns progress within the current piece, or -1 once 2000 ms have passed. The curved point
     * goes to animFrame5/animTick and the straight-line point to drawX2/drawY2.
     */
    static final int stepPath(int time) {
        if (time >= 2000) {
            isRunAway = false;
            return -1;
        }
        // With 3 segments each piece lasts 666 ms. segmentIndex never exceeds segmentCount - 1
        // because time is below 2000.
        segmentIndex = time * segmentCount / 2000;
        int segmentTime = 2000 / segmentCount;
        // progress within the current segment, 0..63
        int progress = time % segmentTime * 64 / segmentTime;
        // The first piece starts at (startX3, startY3), the last one ends at (pointX, pointY), and
        // the middle ones run between two joints.
        if (segmentIndex == 0) {
            GloftDEHO.bezier(startX3, startY3, segmentEnds[segmentIndex][0], segmentEnds[segmentIndex][1], segmentStarts[segmentIndex][0], segmentStarts[segmentIndex][1], progress);
            // The straight-line position is the ground point under the curve, where drawMarker
            // puts the shadow ellipse.
            drawX2 = startX3 + (segmentStarts[segmentIndex][0] - startX3) * progress / 64;
            drawY2 = startY3 + (segmentStarts[segmentIndex][1] - startY3) * progress / 64;
        } else if (segmentIndex == segmentCount - 1) {
            GloftDEHO.bezier(segmentStarts[segmentIndex - 1][0], segmentStarts[segmentIndex - 1][1], segmentEnds[segmentIndex][0], segmentEnds[segmentIndex][1], pointX, pointY, progress);
            drawX2 = segmentStarts[segmentIndex - 1][0] + (pointX - segmentStarts[segmentIndex - 1][0]) * progress / 64;
            drawY2 = segmentStarts[segmentIndex - 1][1] + (pointY - segmentStarts[segmentIndex - 1][1]) * progress / 64;
        } else {
            GloftDEHO.bezier(segmentStarts[segmentIndex - 1][0], segmentStarts[segmentIndex - 1][1], segmentEnds[segmentIndex][0], segmentEnds[segmentIndex][1], segmentStarts[segmentIndex][0], segmentStarts[segmentIndex][1], progress);
            drawX2 = segmentStarts[segmentIndex - 1][0] + (segmentStarts[segmentIndex][0] - segmentStarts[segmentIndex - 1][0]) * progress / 64;
            drawY2 = segmentStarts[segmentIndex - 1][1] + (segmentStarts[segmentIndex][1] - segmentStarts[segmentIndex - 1][1]) * progress / 64;
        }
        animFrame5 = GloftDEHO.bezierX;
        animTick = GloftDEHO.bezierY;
        return progress;
    }

    static final void drawMarker() {
        // The sprite keeps frame 0 for the first 1200 ms after initGrid and then uses the
        // halfWidth frame.
        if ((int) clockMillis - keyHoldStart <= 1200) {
            fillArcColor(drawX2 - 5, drawY2 + 3, 18, 8, 0, 360, 6831229);
            drawSprite(graphics, 13, 0, animFrame5, animTick, frames, true);
            return;
        }
        fillArcColor(drawX2 - 5, drawY2 + 3, 18, 8, 0, 360, 6831229);
        drawSprite(graphics, 13, 1 + (halfWidth - 1), animFrame5, animTick, frames, false);
    }

    /**
     * Gives y at x on the line through both points, truncated by integer division. A vertical line
     * returns 0 rather than dividing by zero.
     */
    static final int lineY(int x1, int y1, int x2, int y2, int x) {
        if (x1 == x2) {
            return 0;
        }
        return ((y1 - y2) * x + (x1 * y2 - x2 * y1)) / (x1 - x2);
    }

    static final void drawHint() throws Exception {
        drawSprite(graphics, 13, 0, 64, 76, frames, true);
        if (hasHint && updateBlink(500)) {
            fonts[0].drawString(graphics, GloftDEHO.getText(149), 70, 82, 20, 0, true);
            fonts[0].drawString(graphics, GloftDEHO.getText(149), 69, 81, 20, 1, true);
        }
    }

    /**
     * Scrolls so that the current unit and the reach in the given direction fit on the 128-wide
     * view. The +17 matches the vertical screen offset used throughout this class.
     */
    static final void placeCamera(int direction, boolean averageParts) {
        int index = 0;
        int[] screenPos = new int[]{0, 0};
        Object first = null;
        Level.worldToScreen(units[levelIndex].position[0], units[levelIndex].position[1], screenPos);
        screenPos[0] += Level.offsetX;
        screenPos[1] += Level.offsetY + 17;
        int[] tmpA = new int[]{0, 0};
        Object second = null;
        int[] tmpB = new int[]{0, 0};
        Object third = null;
        int[] offset;

        if (!averageParts) {
            offset = units[levelIndex].getDirection(2 * direction, false);
        } else {
            // With averageParts the reach is the mean of the unit's two parts.
            offset = units[levelIndex].getPartDirection(2 * direction, false, 0);
            int[] partOffset = units[levelIndex].getPartDirection(2 * direction, false, 1);
            offset[0] = (offset[0] + partOffset[0]) / 2;
            offset[1] = (offset[1] + partOffset[1]) / 2;
        }
        if (offset[0] >= 0) {
            int margin;
            // Splits the spare width evenly. Reach 20 gives margin (128-20-80)/2 = 14, so cameraX
            // is the screen x minus 54. A negative margin falls back to a fixed 40 px inset.
            if ((margin = (128 - offset[0] - 80) / 2) >= 0) {
                cameraX = screenPos[0] - margin - 40;
            } else {
                cameraX = screenPos[0] - 40;
            }
        } else {
            int margin;
            if ((margin = (128 + offset[0] - 80) / 2) >= 0) {
                cameraX = screenPos[0] + offset[0] - margin - 40;
            } else {
                cameraX = screenPos[0] + 40 - 128;
            }
        }
        if (offset[1] >= 0) {
            int margin;
            if ((margin = (82 - offset[1] - 80) / 2) >= 0) {
                cameraY = screenPos[1] - margin - 40 - 17;
            } else {
                cameraY = screenPos[1] - 40 - 17;
            }
        } else {
            int margin;
            if ((margin = (82 + offset[1] - 80) / 2) >= 0) {
                cameraY = screenPos[1] + offset[1] - margin - 40 - 17;
            } else {
                cameraY = screenPos[1] + 40 - 82 - 17;
            }
        }
        // Records the target the camera was placed at and forces a level redraw.
        selectedIndex2 = cameraX;
        cursorY2 = cameraY;
        cameraLocked = false;
        Level.needsRedraw = true;
    }

    /**
     * Loads table tableId from resource "/1". Each table starts after the pair 254, 0 and begins
     * with a count that includes 2 extra, followed by that many minus 2 value pairs. The value 255
     * ends the resource.
     */
    static final void readAnimTable(int tableId) throws Exception {
        deaths = 0;
        GloftDEHO.openResource("/1");
        loopStart = 0;
        int tableCount = 0;
        int value = 0;
        GloftDEHO.seek(0);
        int afterMarker = 0;
        // tables are separated by a 254 marker followed by 0; 255 ends the data
        while (value != 255) {
            // The whole resource is scanned to 255 even after the wanted table is read. If tableId
            // is absent, animTable keeps its previous contents.
            value = countReadyUnits();
            if (afterMarker != 0 && value == 0) {
                if (tableCount == tableId) {
                    int entryCount = countReadyUnits();
                    entryCount -= 2;
                    animTable = (byte[][]) null;
                    if (animTable != null) {
                        animTable = (byte[][]) null;
                    }
                    animTable = new byte[entryCount][2];
                    for (int n = 0; n < entryCount; n++) {
                        animTable[n][0] = (byte) (countReadyUnits() & 255);
                        animTable[n][1] = (byte) (countReadyUnits() & 255);
                    }
                }
                tableCount++;
            }
            if (value == 254) {
                afterMarker = 1;
                continue;
            }
            afterMarker = 0;
        }
        GloftDEHO.closeResource();
        // Codes 9 and 16 must be present in the loaded table. They supply the slot count and the
        // loop length.
        findTableEntry(0, 9);
        readTableEntry();
        slotCount = frameValue;
        coinsTotal = slotCount;
        lastIndex = slotCount - 1;
        findTableEntry(0, 16);
        readTableEntry();
        loopLength = frameValue;
    }

    /**
     * Treats animTable as one flat byte stream, row by row, and finds the occurrence-th code that
     * directly follows a 254. It depends on a 255 being present, otherwise indexing runs past the
     * end.
     */
    static final boolean findTableEntry(int occurrence, int code) {
        int value = 0;
        int row = 0;
        int found = 0;
        int afterMarker = 0;
        int firstColumn = 1;
        while (value != 255) {
            value = animTable[row][firstColumn != 0 ? 0 : 1] & 255;
            if (afterMarker != 0 && value == code) {
                // tableIndex is the row holding the code. readTableEntry assumes the entry data
                // starts on the following row.
                if (found == occurrence) {
                    tableIndex = row;
                    return true;
                }
                found++;
            }
            if (value == 254) {
                afterMarker = 1;
            } else {
                afterMarker = 0;
            }
            if (firstColumn == 0) {
                row++;
            }
            firstColumn = firstColumn == 0 ? 1 : 0;
        }
        return false;
    }

    /**
     * Moves to the next row. Column 1 is the frame, and column 0 decodes as follows: 100+ sets
     * extraValue to v-100 and leaves actionValue unchanged, 99 is kept as is, 20..98 becomes v-20,
     * and 0..19 becomes v+19. For example, 25 gives 5 and 3 gives 22.
     */
    static final boolean readTableEntry() {
        tableIndex++;
        frameValue = animTable[tableIndex][1] & 255;
        extraValue = -1;
        if ((animTable[tableIndex][0] & 255) >= 100) {
            extraValue = (animTable[tableIndex][0] & 255) - 100;
        } else if ((animTable[tableIndex][0] & 255) == 99) {
            actionValue = animTable[tableIndex][0] & 255;
        } else if ((animTable[tableIndex][0] & 255) >= 20) {
            actionValue = (animTable[tableIndex][0] & 255) - 20;
        } else {
            actionValue = 19 + (animTable[tableIndex][0] & 255);
        }
        // Returns true when this is the last row before the next 254 marker. A following row must
        // exist.
        if ((animTable[tableIndex + 1][0] & 255) == 254) {
            return true;
        }
        return false;
    }

    static final void drawProgressBar(int elapsedTime) throws Exception {
        int wobble = GloftDEHO.fixedToInt(1 * GloftDEHO.sin(128 * elapsedTime / 500));
        fillRectColor(19, 2 + wobble, 90, 5 - 2 * wobble, 0);
        fillRectColor(20, 3 + wobble, 88, 3 - 2 * wobble, 10375710);
        // The bar shrinks over 12000 ms. At 6000 ms it is 44 of 88 px wide, and it goes negative
        // once the time is exceeded.
        fillRectColor(20, 3 + wobble, 88 - 88 * elapsedTime / 12000, 3 - 2 * wobble, 2752256);
    }

    /**
     * Random self-avoiding walk on a 6x6 board, with cells 0 = empty, 1 = path and 2 = start. Each
     * attempt gets 16 random tries, and a blocked try is simply used up.
     */
    static final void generateBoard() {
        hasStarted = false;
        lastMoveTime = (int) clockMillis;
        elapsed = 0;
        isNewRow = true;
        int row = 0;
        int col = 0;
        int spare = 0;
        // random walk on a 6x6 board until the path is long enough
        while (true) {
            if (isNewRow) {
                stepCount = 0;
                boardCells = (int[][]) null;
                if (boardCells != null) {
                    boardCells = (int[][]) null;
                }
                boardCells = new int[6][6];
                boardX = GloftDEHO.randomRange(0, 6);
                boardY = GloftDEHO.randomRange(0, 6);
                row = boardX;
                col = boardY;
                boardCells[row][col] = 1;
                isNewRow = false;
            }
            int tries = 0;
            int spareCount = 0;
            while (tries < 16) {
                int direction = GloftDEHO.randomRange(0, 4);
                tries++;
                switch (direction) {
                    case 0:
                        if (row < 6 - 1 && boardCells[row + 1][col] == 0) {
                            boardCells[row + 1][col] = 1;
                            row++;
                            stepCount++;
                        }
                        continue;
                    case 1:
                        if (col > 0 && boardCells[row][col - 1] == 0) {
                            boardCells[row][col - 1] = 1;
                            col--;
                            stepCount++;
                        }
                        continue;
                    case 2:
                        if (row > 0 && boardCells[row - 1][col] == 0) {
                            boardCells[row - 1][col] = 1;
                            row--;
                            stepCount++;
                        }
                        continue;
                    case 3:
                        if (col < 6 - 1 && boardCells[row][col + 1] == 0) {
                            boardCells[row][col + 1] = 1;
                            col++;
                            stepCount++;
                        }
                        continue;
                    default:
                        continue;
                }
            }
            // A walk needs more than 12 moves to be kept, otherwise the board is rebuilt from
            // scratch. The loop ends only when a walk succeeds.
            if (stepCount > 12) {
                boardCells[boardX][boardY] = 2;
                int[] pos = new int[]{0, 0};
                int objectIndex;
                Level.getObjectPosition((objectIndex = Level.findObject(29, -1)), pos);
                centerCamera(pos[0] >> 6, pos[1] >> 6, 0);
                Level.offsetX -= 10;
                // The board is placed around object 29 at 64 world units per cell. Column maps to
                // +x and row maps to -y.
                originX = (pos[0] >> 6) - 3;
                originY = (pos[1] >> 6) + 3;
                // + binds tighter than <<, so this is (originX + boardY) * 64, the same mapping
                // drawGridScene uses.
                cursorPixelX = originX + boardY << 6;
                cursorPixelY = originY - boardX << 6;
                return;
            }
            isNewRow = true;
        }
    }

    static final void drawGridScene() {
        int spare = 0;
        int tileSlot;
        // Finds the first of 16 map entries whose second byte is 200, falling back to entry 0.
        // That entry's two bytes select the tile drawn at the start cell.
        for (tileSlot = 0; tileSlot < 16 && (Level.mapData[Level.mapOffset + tileSlot * 3 + 1] & 255) != 200; tileSlot++) {
        }
        if (tileSlot == 16) {
            tileSlot = 0;
        }
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 6; col++) {
                // Only empty cells and the start cell are drawn. Path cells draw nothing.
                if (boardCells[row][col] == 0) {
                    int[] pos = new int[]{0, 0};
                    Level.worldToScreen(64 * (originX + col), 64 * (originY - row), pos);
                    pos[1] += 17;
                    graphics.drawImage(images2[0], pos[0] + 0, pos[1] + 5, 3);
                } else if (boardCells[row][col] == 2) {
                    int[] pos = new int[]{0, 0};
                    Level.worldToScreen(64 * (originX + col), 64 * (originY - row), pos);
                    pos[1] += 17;
                    Image[][] tileImages = Level.tileSets[0].images;
                    graphics.drawImage(tileImages[Level.mapData[Level.mapOffset + tileSlot * 3 + 1] & 255][Level.mapData[Level.mapOffset + tileSlot * 3 + 0] & 255], pos[0] + 0, pos[1] + 5, 3);
                }
            }
        }
        int[] pos = new int[]{0, 0};
        Level.worldToScreen(cursorPixelX, cursorPixelY, pos);
        // Heading values map to sprite frames 1, 0, 3, 2.
        switch (heading) {
            case 0:
                drawSprite(graphics, 66, 1, pos[0] + 0 + 0, pos[1] + 5 + 17 + 0, frames, true);
                break;
            case 1:
                drawSprite(graphics, 66, 0, pos[0] + 0 + 0, pos[1] + 5 + 17 + 0, frames, true);
                break;
            case 2:
                drawSprite(graphics, 66, 3, pos[0] + 0 + 0, pos[1] + 5 + 17 + 0, frames, true);
                break;
            case 3:
                drawSprite(graphics, 66, 2, pos[0] + 0 + 0, pos[1] + 5 + 17 + 0, frames, true);
        }
        // Direction hints appear only before the first move and after 500 ms of idle time.
        if (!hasStarted && (int) (clockMillis - lastMoveTime) >= 500) {
            drawDirectionBar(pos[0] + 0 + 0 + 10, pos[1] + 5 + 17 - 5, 4, 0);
            drawDirectionBar(pos[0] + 0 + 0 - 10, pos[1] + 5 + 17 - 5, 4, 1);
            drawDirectionBar(pos[0] + 0 + 0 - 10, pos[1] + 5 + 17 + 5, 4, 2);
            drawDirectionBar(pos[0] + 0 + 0 + 10, pos[1] + 5 + 17 + 5, 4, 3);
            drawSprite(graphics, 5, 42, pos[0] + 0 + 0 + 15, pos[1] + 5 + 17 - 7 + 5, frames, true);
            drawSprite(graphics, 5, 40, pos[0] + 0 + 0 - 15, pos[1] + 5 + 17 - 7 + 5, frames, true);
            drawSprite(graphics, 5, 46, pos[0] + 0 + 0 - 15, pos[1] + 5 + 17 + 7 + 5, frames, true);
            drawSprite(graphics, 5, 48, pos[0] + 0 + 0 + 15, pos[1] + 5 + 17 + 7 + 5, frames, true);
        }
    }

    /**
     * Draws a red right triangle of size lines. The dir value picks which corner points away from
     * (x, y).
     */
    static final void drawDirectionBar(int x, int y, int size, int dir) {
        graphics.setColor(16711680);
        switch (dir) {
            case 0:
                for (int step = 0; step < size; step++) {
                    graphics.drawLine(x - size + step, y + step, x, y + step);
                }
                break;
            case 1:
                for (int step = 0; step < size; step++) {
                    graphics.drawLine(x + size - step, y + step, x, y + step);
                }
                break;
            case 2:
                for (int step = 0; step < size; step++) {
                    graphics.drawLine(x + size - step, y - step, x, y - step);
                }
                break;
            case 3:
                for (int step = 0; step < size; step++) {
                    graphics.drawLine(x - size + step, y - step, x, y - step);
                }
        }
    }

    static final void drawPieTimer(Graphics target, int angle, int x, int y) {
        // Leaves the clip set to 128x116 for later drawing on target.
        target.setClip(0, 0, 128, 116);
        target.setColor(0);
        target.fillArc(x + 2, y + 2, 42, 42, 0, 180);
        target.setColor(16742400);
        target.fillArc(x, y, 40, 40, 0, 60);
        target.fillArc(x, y, 40, 40, 120, 60);
        target.setColor(16711680);
        target.fillArc(x, y, 40, 40, 0, 25);
        target.fillArc(x, y, 40, 40, 155, 25);
        target.setColor(65280);
        target.fillArc(x, y, 40, 40, 60, 60);
        target.setColor(0);
        for (int offset = -1; offset <= 1; offset++) {
            target.drawArc(x, y + offset, 40, 40, 0, 173);
        }
        target.setColor(0);
        int dx = 0;
        int dy = 0;
        try {
            // dx and dy are fixed-point values scaled to the 20 px radius. They stay 0 if the trig
            // call throws.
            dx = GloftDEHO.cos(angle) * 20;
            dy = GloftDEHO.sin(angle) * 20;
        } catch (Exception ignored) {
            /* keep defaults */
        }
        // needle: black shadow first, then white
        for (int shadow = 1; shadow >= 0; shadow--) {
            if (shadow == 0) {
                target.setColor(16777215);
            }
            // y is subtracted because screen y grows downward. The shadow is offset 1 px to the
            // right.
            target.drawLine(x + 20 + shadow, y + 20, x + 20 + GloftDEHO.fixedToInt(dx) + shadow, y + 20 - GloftDEHO.fixedToInt(dy));
        }
    }

    static final void copyState(Sprite2 src, Sprite2 dst, Sprite2 dst2, int srcIndex, int dstIndex) {
        int[] pos = src.getPosition(0);
        dst.posX = src.posX;
        dst.posY = src.posY;
        Level.objectData[dstIndex][1] = Level.objectData[srcIndex][1];
        Level.objectData[dstIndex][2] = Level.objectData[srcIndex][2];
        // Types 6..8 take their world position from the source's screen position minus the offsets
        // and 17. It is stored as 8-bit fixed point in the sprite and as a whole short in
        // objectData.
        if (dst.type == 6 || dst.type == 7 || dst.type == 8) {
            int worldX = pos[0] - 0 + Level.offsetX;
            int worldY = pos[1] - 17 + Level.offsetY;
            dst.posX = worldX << 8;
            dst.posY = worldY << 8;
            Level.objectData[dstIndex][1] = (short) worldX;
            Level.objectData[dstIndex][2] = (short) worldY;
        }
        if (dst.type != 6 && dst.type != 7 && dst.type != 8) {
            dst.animation = src.animation;
            dst.frame = src.frame;
        }
        dst2.animation = src.animation;
        dst2.frame = src.frame;
    }

    /**
     * Registers up to 20 objects whose data[10] is 1, in object order. More than 20 would overflow
     * the arrays.
     */
    static final void initSlots() {
        if (collected2 != null) {
            collected2 = null;
        }
        collected2 = new boolean[20];
        if (activeFlags != null) {
            activeFlags = null;
        }
        activeFlags = new boolean[20];
        for (int i = 0; i < 20; i++) {
            activeFlags[i] = false;
        }
        Object first = null;
        Object second = null;
        int count = 0;
        if (slotIndices2 != null) {
            slotIndices2 = null;
        }
        slotIndices2 = new short[20];
        for (int obj = 0; obj < Level.objectCount; obj++) {
            short[] data;
            if ((data = Level.objectData[obj]).length >= 11 && data[10] == 1) {
                slotIndices2[count] = (short) obj;
                collected2[count] = false;
                count++;
            }
        }
    }

    /**
     * Returns the first slot holding objectIndex, or -1.
     */
    static final int findSlot(int objectIndex) {
        for (int slot = 0; slot < slotIndices2.length; slot++) {
            if (slotIndices2[slot] == objectIndex) {
                return slot;
            }
        }
        return -1;
    }

    static final void setSpriteFlag(int objectIndex, boolean visible) {
        if (visible) {
            Level.objectSprites[objectIndex].visible = true;
        } else {
            Level.objectSprites[objectIndex].visible = false;
        }
    }

    static final void activateSlot(int slot) {
        collected2[slot] = true;
        setSpriteFlag(slotIndices2[slot], true);
    }

    static final void deactivateSlot(int slot) {
        collected2[slot] = false;
        setSpriteFlag(slotIndices2[slot], true);
    }

    static final void saveSlotPosition(int slot) {
        int slotCopy = slot;
        short objectIndex = slotIndices2[slot];
        Object first = null;
        Object second = null;
        short[] data = Level.objectData[objectIndex];
        int target = slotCopy;
        // Stores the object's cell as world units, 64 per cell.
        markers[target][0] = data[5] << 6;
        markers[target][1] = data[6] << 6;
    }

    static final void drawSlotRow(int slot, int x, int y) {
        // x and y are world units, and y is shifted down one cell first.
        y += 64;
        int slotCopy = slot;
        short objectIndex = slotIndices2[slot];
        Object first = null;
        Object second = null;
        Sprite2 sprite = Level.objectSprites[objectIndex];
        short[] data = Level.objectData[objectIndex];
        int dx = x - markers[slotCopy][0];
        int dy = y - markers[slotCopy][1];
        // move the object's entry in the grid to its new cell
        short gridValue = Level.objectGrid[data[5] + data[6] * Level.mapWidth];
        // The old cell is cleared before the new one is written, so a move into the same cell
        // keeps its value. The cell coordinates go through a byte cast.
        Level.objectGrid[data[5] + data[6] * Level.mapWidth] = 0;
        data[5] = (short) (byte) (x >> 6);
        data[6] = (short) (byte) (y >> 6);
        Level.objectGrid[data[5] + data[6] * Level.mapWidth] = (short) gridValue;
        // Isometric shift in 8-bit fixed point: one cell (64 units) east moves the sprite 10 px
        // right and 5 px down.
        int shiftX = (-dy + dx) * 20 / 2 << 2;
        int shiftY = (-dy - dx) * 10 / 2 << 2;
        sprite.posX += shiftX;
        sprite.posY -= shiftY;
        int[] bounds = sprite.getBounds();
        // Bounds are rebuilt in whole pixels from the moved sprite.
        Level.objectBounds[objectIndex] = null;
        Level.objectBounds[objectIndex] = new int[4];
        Level.objectBounds[objectIndex][0] = bounds[0] >> 8;
        Level.objectBounds[objectIndex][1] = bounds[1] >> 8;
        Level.objectBounds[objectIndex][2] = bounds[2] >> 8;
        Level.objectBounds[objectIndex][3] = bounds[3] >> 8;
        // Keeps the new position so the next call moves by a relative delta.
        markers[slotCopy][0] = x;
        markers[slotCopy][1] = y;
    }

    static final void showSlot(int slot) {
        activeFlags[slot] = true;
    }

    static final void hideSlot(int slot) {
        activeFlags[slot] = false;
    }

    static final void setActorFrame(int unit, int animation, int stateA, int stateB) {
        Sprite2 sprite;
        (sprite = animations[units[unit].spriteIds[0]]).setAnimation(animation);
        units[unit].setState(stateA, stateB);
    }

    static final void drawAt(int x, int y) {
        centerCamera(x, y, 0);
    }
}
