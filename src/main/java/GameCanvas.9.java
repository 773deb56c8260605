import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int screenState;
    static boolean soundEnabled;
    static Sprite2[] animations;
    static boolean busy2;
    static int subState;
    static int selectedIndex;
    static int selectedIndex2 = -1;
    static int cursorY2 = -1;
    static Sprite[] menuItems;
    static Sprite[] buttons;
    static Sprite[] dialogLabels;
    static Sprite[] buttons2;
    static Sprite2[] frames;
    static Sprite[] fonts;
    static int levelIndex;
    static int ammo;
    static boolean actionPending;
    static boolean gameOver;
    static boolean invulnerable;
    static boolean levelComplete;
    static int cgStep;
    static short[] colorTable;
    static boolean attackReady;
    static int lastHitAnim;
    static int startTime;
    static boolean drawEnabled;
    static boolean busy = false;
    static boolean blinkState = false;
    static boolean[] levelUnlocked = new boolean[8];
    static int dataPos;
    static boolean holdActive;
    static int holdStart;
    static int holdDuration;
    static int moveChoice;
    static int delay;
    static int selectedSlot;
    static int barWidth;
    static boolean blinking2;
    static int cycleIndex;
    static int selectedRow2;
    static int pendingRow;
    static boolean[] levelSolved;
    static int[][][] levelScripts;
    static int[][] eventWindows;
    static boolean[] eventFired;
    static byte[] eventCounts;
    static int eventWindowCount;
    static int choiceA;
    static int dirX;
    static int dirY;
    static int cursorPos2;
    static int halfCount;
    static boolean isResolved;
    static int pairCount;
    static int cellCount;
    static int columns;
    static int gridX;
    static int gridY;
    static int activeColumn;
    static byte[] cellSymbols;
    static byte[] pairSymbols;
    static byte[] symbolPool;
    static byte[] reelStops;
    static byte[] reelOffsets;
    static byte[][] animBytes;
    static byte[] picked;
    static int resultStart2;
    static int highlightColor;
    static boolean needsRepaint;
    static boolean hintActive;
    static int messageId2;
    static boolean isCounterAttack;
    static int menuIndex2;
    static Graphics graphics;
    static byte[] keyStates;
    static long clockMillis;

    // Sections are separated by a 254, 0 marker and the data ends with 255.
    // Each event reads as 254, 1, entry count, x, y, then (tag, type) pairs until 254, 101.
    static final void loadLevelData(int level) throws Exception {
        int value = 0;
        boolean afterMarker = false;
        int code = 0;
        int spare = 0;
        int eventIndex = 0;
        dataPos = 0;
        while (value != 255) {
            value = readDataInt();
            if (afterMarker && value == 0) {
                if (code == level) {
                    int count = readDataInt();
                    eventWindowCount = count;

                    if (levelScripts != null)
                        levelScripts = (int[][][]) null;
                    levelScripts = new int[count][][];

                    if (eventWindows != null)
                        eventWindows = (int[][]) null;
                    eventWindows = new int[count][2];

                    if (eventFired != null)
                        eventFired = null;
                    eventFired = new boolean[count];

                    if (eventCounts != null)
                        eventCounts = null;
                    eventCounts = new byte[count];

                    for (int b1 = 0; b1 < count; b1++) {
                        eventFired[b1] = false;
                    }

                    while (true) {
                        // Any pair other than 254, 1 ends the section. Those one or two values are
                        // consumed, so the data must close the section right after the last event.
                        if (readDataInt() != 254 || readDataInt() != 1) {
                            break;
                        }
                        int slot = 0;
                        int entryCount = readDataInt();

                        // Only the low 8 bits are kept. More entries than entryCount, or more
                        // events than count, will index past the arrays.
                        eventCounts[eventIndex] = (byte) entryCount;

                        if (levelScripts[eventIndex] != null)
                            levelScripts[eventIndex] = (int[][]) null;

                        levelScripts[eventIndex] = new int[entryCount][];
                        // Coordinates are doubled here and scaled by 100 below, so a stored 5
                        // becomes 1000 in eventWindows.
                        int x = readDataInt() * 2;
                        int y = readDataInt() * 2;

                        eventWindows[eventIndex][0] = x * 100;
                        eventWindows[eventIndex][1] = y * 100;
                        while (true) {
                            int tagA = readDataInt();
                            int tagB = readDataInt();
                            // Only the 254, 101 pair ends an event. tagA is otherwise ignored and
                            // only tagB selects the layout.
                            if (tagA == 254 && tagB == 101) {
                                eventIndex++;
                                break;
                            }
                            // The type byte fixes how many values follow: 8 takes 2, 7 takes 6, 4
                            // takes 5, and 2, 3, 5, 6 take 1 each. Each entry stores the type in
                            // [0] ahead of its values. Any other type reads nothing and fills no
                            // slot.
                            switch (tagB) {
                                case 8:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[3];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    levelScripts[eventIndex][slot][1] = readDataInt();
                                    levelScripts[eventIndex][slot][2] = readDataInt();
                                    slot++;
                                    break;
                                case 7:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[7];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    for (int p = 1; p < 7; p++)
                                        levelScripts[eventIndex][slot][p] = readDataInt();
                                    slot++;
                                    break;
                                case 6:
                                case 5:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[2];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    levelScripts[eventIndex][slot][1] = readDataInt();
                                    slot++;
                                    break;
                                case 4:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[6];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    for (int p = 1; p < 6; p++)
                                        levelScripts[eventIndex][slot][p] = readDataInt();
                                    slot++;
                                    break;
                                case 3:
                                case 2:
                                    if (levelScripts[eventIndex][slot] != null)
                                        levelScripts[eventIndex][slot] = null;
                                    levelScripts[eventIndex][slot] = new int[2];
                                    levelScripts[eventIndex][slot][0] = tagB;
                                    levelScripts[eventIndex][slot][1] = readDataInt();
                                    slot++;
                                    break;
                            }
                        }
                    }
                    return;
                }
                code++;
                afterMarker = false;
            } else {
                afterMarker = value == 254;
            }
        }
    }

    static final void drawMenuPanel(int title, int label1, int value1, int label2, int value2, int value3) throws Exception {

        // With value3 at -1 only page 0 can be reached, so value1, label2 and value2 are never
        // shown.
        int count = 1;
        if (value3 != -1)
            count = 3;

        if (menuIndex2 >= count)
            menuIndex2 = 0;

        // Keys 3 and 4 move between the pages and clamp at the ends without wrapping.
        if (keyStates[3] < 0) {
            menuIndex2 = menuIndex2 - 1 < 0 ? 0 : menuIndex2 - 1;

        } else if (keyStates[4] < 0) {
            menuIndex2 = menuIndex2 + 1 > count - 1 ? count - 1 : menuIndex2 + 1;

        }

        graphics.setClip(0, 8, 128, 90);

        drawSprite(graphics, 64, 4, 17, 8, frames, true);
        fillRectColor(15, 8 + 19, 100, 1, 8899839);
        fonts[0].drawText(graphics, GloftDEHO.getString(title), 111, 10, 24, 1);

        if (menuIndex2 == 0) {
            fonts[0].drawTextStyled(graphics, wrapText(0, GloftDEHO.getString(label1), 87, false), 15, 34, 20, 0, 1);
        }

        if (value1 != -1 && menuIndex2 == 1) {
            // Frame 12 is drawn further right and pushes its text from 33 to 47.
            if (value1 == 12) {
                drawSprite(graphics, 36, value1, 26, 47, frames, true);
            } else {
                drawSprite(graphics, 36, value1, 21, 47, frames, true);
            }
        }

        if (menuIndex2 == 1) {
            if (value1 == 12) {
                fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(label2), 72, false), 47, 8 + 39, 6, 0);
            } else {
                fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(label2), 72, false), 33, 8 + 39, 6, 0);
            }
        }

        if (value2 != -1 && menuIndex2 == 2) {
            drawSprite(graphics, 36, value2, 36, 46, frames, true);
        }

        if (value3 != -1 && menuIndex2 == 2) {
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(value3), 72, false), 48, 8 + 39, 6, 0);
        }


        // Restores the full-screen clip, which later drawing expects.
        graphics.setClip(0, 0, 128, 116);

        drawFooterButtons(220, 16777215);
    }

    static final void drawDialog(int y, int width, int offset, boolean obstruct) throws Exception {
        graphics.setClip(0, 8 + 9, 128, 82);
        animateWave(82, offset, y, obstruct);

        if (obstruct)
            drawSprite(graphics, 64, 4, 17, 8, frames, true);

        drawFooterButtons(-1, 16777215);
        graphics.setClip(0, 0, 128, 116);
    }

    static final void drawFooterButtons(int label, int color) throws Exception {
        // These fills overlap, so their order matters. The result is a black line at 91, white at
        // 92, the colour from 93 to 109 and a black line at 110.
        fillRectColor(0, 112 - 21, 128, 11, 0);
        fillRectColor(0, 113 - 21, 128, 10, 16777215);
        fillRectColor(0, 114 - 21, 128, 17, color);
        fillRectColor(0, 131 - 21, 128, 1, 0);

        if (label != -1) {
            fonts[0].drawText(graphics, GloftDEHO.getString(label), 81, 113 - 21, 17, 0);
        }
    }

    static final void drawTitleMenu(boolean self, boolean visible) throws Exception {
        if (self)
            updateBlink(150);
        drawSelector(true, true, visible, highlightColor);

        for (int i = 0; i < 3; i++) {
            // The selected row is left out while blinkState is false, so it blinks.
            if (i != selectedRow2 || blinkState) {
                Sprite.redraw = true;
                fonts[0].drawTextEx(graphics, new StringBuffer().append("").append(i + 1).toString(),
                        10 + 10, 21 + i * 18 + 12 - 1, 20, 0, true);
                // Menu strings are grouped in steps of 4 per cycle, starting at 2. For example,
                // cycleIndex 1 and row 2 give 8.
                fonts[0].drawTextEx(graphics, wrapText(0, GloftDEHO.getMenuString(2 + 4 * cycleIndex + i, 1), 77, i == selectedRow2),
                        10 + 20, 34 + i * 18 + 1 + 2 - 1, 2, i == selectedRow2 ? 1 : 0, i == selectedRow2);
            }
        }
    }

    static final void initGrid(boolean z) {
        cellCount = 8 + pairCount * 2;
        int max = 5;
        byte b = 0;

        // pick the column count (5 down to 1) that leaves the last row full or nearly full
        while (cellCount % (max - b) < (max - b) - 1 && cellCount % (max - b) > 0)
            b++;

        columns = max - b;
        // Cells are 18 wide with a gap of 4, and 25 high with a gap of 3. This matches the 22 and
        // 28 pitch in updateCells. With 4 columns and 2 rows the grid is 84 by 56, centred at 8,
        // 17.
        int width = columns * 18 + (columns - 1) * 4;
        int height = cellCount / columns + (cellCount % columns != 0 ? 1 : 0);
        height = height * 25 + height * 3;
        gridX = (100 - width) / 2;
        gridY = (90 - height) / 2;

        // When z is false the existing arrays are reused, so cellCount must not have grown since
        // they were made.
        if (z) {
            if (cellSymbols != null)
                cellSymbols = null;

            cellSymbols = new byte[cellCount];

            if (pairSymbols != null)
                pairSymbols = null;

            pairSymbols = new byte[cellCount / 2];

            if (symbolPool != null)
                symbolPool = null;

            symbolPool = new byte[7];

            if (picked != null)
                picked = null;

            picked = new byte[2];
        }

        fillBytes(cellSymbols, 99);
    }

    static final void initColumns(boolean first) {
        if (first) {
            if (reelStops != null)
                reelStops = null;

            reelStops = new byte[3];

            if (reelOffsets != null)
                reelOffsets = null;

            reelOffsets = new byte[3];

            if (animBytes != null)
                animBytes = (byte[][]) null;

            animBytes = new byte[3][7];
        }

        fillBytes(reelStops, 99);
        fillBytes(reelOffsets, 0);

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 7; j++)
                animBytes[i][j] = (byte) j;
    }

    static final void updateCells() {
        if (dirX != 0) {
            int remember = cursorPos2;
            // Horizontal input moves a whole row and wraps within the same column. With 8 cells in
            // 4 columns, going back from 1 gives 5, and going forward from 5 gives 1.
            cursorPos2 += dirX * columns;
            if (cursorPos2 < 0)
                cursorPos2 = cellCount - (columns - remember);
            else if (cursorPos2 > cellCount - 1)
                cursorPos2 = remember + columns - cellCount;
        }

        if (dirY != 0) {
            boolean settled = false;
            // Steps along the cells, passing over empty ones. This never ends if no cell other
            // than 125 can be reached.
            while (!settled) {
                cursorPos2 = clampWrap(cursorPos2, dirY, 0, cellCount - 1, false);

                if (cellSymbols[cursorPos2] != 125)
                    settled = true;
            }
        }

        dirY = dirX = 0;

        // 125 marks an empty cell, values of 50 and up are revealed symbols
        for (int i = 0; i < cellCount; i++) {
            if (cellSymbols[i] == 125)
                continue;

            // Values below 50 are still face down. A picked cell is hidden while blinkState is
            // false, so it blinks.
            if (cellSymbols[i] < 50) {
                drawSprite(graphics, 64, 6, 17 + gridX + 22 * (i % columns), 8 + gridY + 28 * (i / columns), frames, true);
                continue;
            }

            if ((i != picked[0] && i != picked[1])
                    || ((i == picked[0] || i == picked[1])
                    && blinkState)) {
                drawSprite(graphics, 64, 7, 17 + gridX + 22 * (i % columns), 8 + gridY + 28 * (i / columns), frames, true);
                // A symbol sits at 50 plus its index, so 53 draws frame 10.
                drawSprite(graphics, 67, 7 + (cellSymbols[i] - 50), 17 + gridX + 22 * (i % columns) + 9 - 3, 8 + gridY + 28 * (i / columns) + 12 - 2, frames, true);
            }
        }

        if (subState != 132) {
            drawSprite(graphics, 11, 6, 17 + gridX + 22 * (cursorPos2 % columns) + 18, 8 + gridY + 28 * (cursorPos2 / columns) + 25, frames, true);
        }
    }


    static final void drawColumns() {
        for (int col = 0; col < 3; col++) {
            if (col == activeColumn) {
                drawSprite(graphics, 67, 14, 38 + col * 19, 37, frames, true);
                fillArcColor(38 + col * 19 + 6 - 5, 37 + 32, 10, 22, 0, 360, 16777215);
                drawSprite(graphics, 36, 2, 38 + col * 19 + 6, 37 + 43, frames, true);
            }

            drawSprite(graphics, 64, 3, 38 + col * 19, 37, frames, true);
            graphics.setClip(38 + col * 19, 37, 11, 24);
            // A stopped reel is drawn without its offset, so its middle symbol sits at 51.
            if (reelStops[col] != 99 && reelStops[col] >= 50) {
                for (int sqr = 0; sqr < 7 && 71 - sqr * 20 + reelOffsets[col] >= 27; sqr++) {
                    // With a hint active, only the middle-row symbol blinks.
                    if (sqr != 1
                            || !hintActive
                            || (sqr == 1
                            && hintActive
                            && blinkState)) {
                        drawSprite(graphics, 67, 0 + animBytes[col][sqr], 38 + col * 19 + 6, 71 - sqr * 20, frames, true);
                    }
                }
            } else {
                // stop the reel once the wanted symbol is in the middle row
                if (animBytes[col][1] == reelStops[col]) {
                    if (reelOffsets[col] > 5) {
                        reelOffsets[col] = 5;
                        reelStops[col] = (byte) (reelStops[col] + 50);
                    }
                }

                for (int sqr = 0; sqr < 7 && 71 - sqr * 20 + reelOffsets[col] >= 27; sqr++) {
                    drawSprite(graphics, 67, 0 + animBytes[col][sqr], 38 + col * 19 + 6, 71 - sqr * 20 + reelOffsets[col], frames, true);
                }
                // Symbols are 20 apart. Each frame scrolls 6, and once 20 is reached the offset
                // drops by 20 and the strip rotates by one symbol.
                reelOffsets[col] += 6;

                if (reelOffsets[col] >= 20) {
                    reelOffsets[col] -= 20;
                    rotateColumn(col);
                }
            }
            graphics.setClip(7, 8, 120, 90);
        }
    }

    static final int findClosestSymbol(int index) {
        byte b = 0;
        int m = 16777215;
        for (int i = 0; i < 7; i++) {
            int value;
            // Only symbols whose y is below 55 count, and the one nearest 50 wins. At offset 0 the
            // y values are 71, 51, 31 and so on, so index 1 is chosen. At offset 12 they are 83,
            // 63, 43, so index 2 is chosen.
            if ((value = 71 - i * 20 + reelOffsets[index]) - 5 < 50) {
                if (Math.abs(value - 50) < m) {
                    m = Math.abs(value - 50);
                    b = animBytes[index][i];
                }
            }
        }
        return b;
    }

    static final void rotateColumn(int index) {
        // Shifts the strip down by one index with wraparound, so 0,1,...,6 becomes 1,...,6,0.
        byte b = animBytes[index][0];
        for (int i = 0; i < 7; i++) {
            if (i < 6)
                animBytes[index][i] = animBytes[index][i + 1];
            else
                animBytes[index][i] = b;
        }
    }

    static final int computeResult() {
        int sum = 0;
        boolean equal = true;
        boolean included = true;
        messageId2 = 65;

        // Expects all three reels stopped, so each value is its stop minus 50.
        int first = reelStops[0] - 50;
        int value = -1;
        for (int i = 0; i < 3; i++) {
            value = reelStops[i] - 50;
            if (first != value)
                equal = false;

            if (value == 0)
                sum++;

            if (value != 1 && value != 3 && value != 2)
                included = false;
        }

        // Any mix drawn only from 1, 2 and 3, such as 1,1,2, pays 8. Three equal values pay 15, 10
        // or 5 instead.
        if (included && !equal) {
            messageId2 = 61;
            return 8;
        }

        // After the loop, value holds the last reel, which equals the others here.
        if (equal) {
            if (included) {
                messageId2 = 62;
                return 15;
            }

            if (value == 4) {
                messageId2 = 60;
                return 5;
            } else if (value == 5) {
                messageId2 = 64;
                return 5;
            } else if (value == 6) {
                messageId2 = 63;
                return 5;
            } else if (value == 0) {
                messageId2 = 59;
                return 10;
            }
        } else if (sum != 0) {
            messageId2 = 59;
            return sum * 2;
        }
        return 0;
    }

    static final void drawTwoDigitNumber(int num, int leftAlign, int invert, int xRight, int y) throws Exception {
        int spare = 0;
        // Works for 0 to 99 only. For example, 47 draws frames 56 and 59, at xRight - 10 and
        // xRight - 1.
        drawSprite(graphics, 5, 52 + num / 10, xRight - 10, y, frames, true);
        drawSprite(graphics, 5, 52 + num % 10, xRight + 9 - 10, y, frames, true);
    }


    static final void shuffleCells() {
        for (int i = 0; i < cellSymbols.length; i++)
            cellSymbols[i] = 125;

        for (int i = 0; i < 7; i++)
            symbolPool[i] = (byte) i;

        // draw distinct symbols for the pairs, 99 marks a used one
        for (int i = 0; i < cellCount / 2; i++) {
            boolean computed = false;
            while (!computed) {
                int len = GloftDEHO.random(0, 7);
                if (symbolPool[len] != 99) {
                    pairSymbols[i] = symbolPool[len];
                    symbolPool[len] = 99;
                    computed = true;
                }
            }
        }

        // Each pair symbol goes into two random empty cells, which fills every cell.
        for (int i = 0; i < cellCount / 2; i++) {
            placeCell(i);
            placeCell(i);
        }

        halfCount = cellCount / 2;
        isResolved = true;
    }

    static final void placeCell(int i) {
        boolean placed = false;
        while (!placed) {
            // The draw indexes cellSymbols directly, so its upper bound must be exclusive. The
            // loop ends because exactly cellCount placements are made into cellCount empty cells.
            int len = GloftDEHO.random(0, cellCount);
            if (cellSymbols[len] == 125) {
                cellSymbols[len] = pairSymbols[i];
                placed = true;
            }
        }
    }

    static final void drawSelector(boolean line, boolean page, boolean updated, int color) throws Exception {
        int offset;
        int height;

        // The pending move is applied once and then cleared.
        selectedRow2 = clampWrap(selectedRow2, pendingRow, 0, 2, false);
        pendingRow = 0;

        if (line) {
            offset = 0;
            height = countWrapLines(0, GloftDEHO.getMenuString(2 + 4 * cycleIndex + selectedRow2, 1), 68, true);
            // A selection whose measured value is above 16 has its highlight raised by 1.
            offset = height > 16 ? 1 : 0;
            fillRectColor(27, 31 + selectedRow2 * 18 + 1 - offset - 4, 84, 17, color == -1 ? 16751816 : color);
        }
    }

    static final void updateShake() {
        if (holdActive) {
            if (elapsedSince(holdStart) > holdDuration) {
                holdActive = false;
                graphics.translate(graphics.getTranslateX(), graphics.getTranslateY());
                needsRepaint = true;
            } else {
                // Each axis gets -1, 0 or +1: a sign times 0 or 1.
                graphics.translate((-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2),
                        (-1 + GloftDEHO.random(0, 2) * 2) * GloftDEHO.random(0, 2));
            }
        }
    }

    final static void drawFrameAt(int x, int y, int width, int height, int color) {
        fillRectColor(x, y, width, height, color);
        fillRectColor(x, y, width, 1, 12632256);
        // The dark line lies just below the filled area, at y + height.
        fillRectColor(x, y + height, width, 1, 0);
    }


    static final void drawResultScreen(int level, boolean draw) throws Exception {
        drawFrameAt(0, 30, 176, 20, isCounterAttack ? 2932886 : 12594220);
        fonts[0].drawTextEx(graphics, GloftDEHO.getString(isCounterAttack ? 210 : 211), 64, 33, 17, 1, true);
        drawIconBadge(isCounterAttack ? 9 : 4, 64, 68);
        fillRectColor(0, 0, 128, 16, 16777215);
        fonts[0].drawTextEx(graphics, GloftDEHO.getString(isCounterAttack ? 47 : 49), 64, (17 + delay) / 2 + 1 - 2 + 1, 3, 0, true);

        boolean pressed = keyStates[5] < 0 ? true : false;
        if (draw) {
            // Moves on after key 5 or 2500 ms, and only when draw is set.
            if (pressed || elapsedSince(resultStart2) > 2500)
                startLevel(level);
        }
    }


    static final void startLevel(int level) {
        // Only choices 0 to 2 unlock a slot. Choice 3 and negative values unlock nothing.
        if (choiceA != 3 && choiceA >= 0)
            levelUnlocked[0 + choiceA] = true;

        screenState = 8;
        busy = false;
        selectedIndex = -1;
        subState = 49;
        actionPending = false;
        startTime = (int) clockMillis;
        levelComplete = false;

        blinking2 = false;
        // levelIndex is 1-based here.
        if (!levelSolved[levelIndex - 1])
            drawCounter(levelIndex);
        else
            drawSolvedCounter(levelIndex, 54, 66);

        moveChoice = level;

        hideMessage();
    }


    static final void drawSlot(int xRight, int y, boolean isRight, int index, int pos, int tier, boolean updated) throws Exception {
        int yRight = y;
        if (tier < 0)
            tier = 0;

        if (isRight) {
            // The sprite bobs with the wave at twice the amplitude of the marker below it.
            yRight = y - GloftDEHO.scaleDown(GloftDEHO.wave(128 + barWidth) * 2);
            y -= GloftDEHO.scaleDown(GloftDEHO.wave(128 + barWidth) * 4);
        }

        int xL = xRight;
        xL -= 11;

        drawSprite(graphics, 12, index, xL, y, frames, true);
        if (index == pos) {
            drawSlotIcon(xL, y, tier);
            drawSprite(graphics, 67, 15 + levelTier(tier), xL, y, frames, true);
        }
        // The slot sprite restarts only once its current run has finished.
        if (updated && selectedSlot != pos && isSpriteDone(12)) {
            resetSprite(12);
            selectedSlot = pos;
        }

        if (isRight)
            drawSprite(graphics, 11, 6, xL + 22, yRight + 32 - 4, frames, true);
    }


    static final void drawSlotIcon(int x, int y, int tier) throws Exception {
        // Clips to the 18 by 28 inside of the slot, then restores the full screen.
        graphics.setClip(x + 3, y + 3, 18, 28);

        drawSprite(graphics, 67, 19 + tier, x + 11, y + 16, frames, true);
        // Cases are keyed on tier + 1, so tier 0 is case 1. Tiers without a case draw only the
        // base sprite.
        switch (tier + 1) {
            case 1:
                drawSprite(graphics, 5, 66, x, y, frames, true);
                break;
            case 2:
                drawSprite(graphics, 5, 67, x, y, frames, true);
                break;
            case 3:
                fonts[0].drawTextEx(graphics, GloftDEHO.getString(169), x + 11, y + 1 + 25 + 2, 3, 1, true);
                break;
            case 6:
                drawSprite(graphics, 5, 69, x, y, frames, true);
                break;
            case 9:
                drawLineColor(x + 11 - 7, y + 2 + 16, x + 11 + 7, y + 2 + 16, 0);
                drawSprite(graphics, 5, 68, x, y, frames, true);
                break;
            case 10:
                drawSprite(graphics, 52, 4, x, y, frames, true);
                break;
            case 11:
                drawSprite(graphics, 52, 5, x, y, frames, true);
                break;
            case 12:
                drawSprite(graphics, 5, 70, x, y, frames, true);
                break;
            case 13:
                Sprite.redraw = true;
                fonts[0].drawTextEx(graphics, "?", x + 11 + 2, y + 1 + 6, 20, 0, true);
                break;
            case 16:
                drawSprite(graphics, 5, 71, x, y, frames, true);
                break;
            case 17:
                drawSprite(graphics, 52, 6, x, y, frames, true);
                break;
            case 18:
                drawSprite(graphics, 52, 7, x, y, frames, true);
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, 128, 116);
    }
}
