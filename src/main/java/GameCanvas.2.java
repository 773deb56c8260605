import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static boolean activeFlag;
    static Unit[] units;
    static Sprite2[] animations;
    static boolean readyFlag;
    static int stateValue;
    static int stateIndex;
    static int selectedIndex = -1;
    static int tickCount = 0;
    static Sprite[] menuItems;
    static Sprite2[] frames;
    static Sprite[] fonts;
    static Image[] images;
    static Image[] images2;
    static int animFrame2;
    static int levelIndex;
    static int unitCount;
    static int enemyCount;
    static int bonusCount;
    static short[] colorTable;
    static int labelHeight;
    static int lineCount;
    static boolean isDragging;
    static int timerValue;
    static int activeIndex2;
    static boolean activated;
    static boolean[] flagsB;
    static boolean allClear;
    static int pulse;
    static boolean pulsing = false;
    static int slideX = 0;
    static int slideStart = 0;
    static int nextState = 0;
    static int waveStep = 0;
    static boolean animationDone;
    static int savedDir;
    static int targetDir;
    static int moveSteps;
    static int stepCounter;
    static int cameraMode;
    static int activeWeapon = -1;
    static boolean loadingMenu = false;
    static int dataPos;
    static byte[] tableData;
    static int dirMask;
    static int lastIndex;
    static boolean canMove;
    static boolean dirty;
    static boolean dialogHandled;
    static int dialogPhase;
    static int maxSteps;
    static int loopStart;
    static int slotCount;
    static byte[] scriptData;
    static int startMillis2;
    static Graphics graphics;
    static long clockMillis;

    static final void drawLabeledIcon(int i, int i2, Sprite[] sprArr_, String s, int i3, boolean bln, boolean bln2, boolean bln3) throws Exception {
        // bln3 loads a new sprite; without it, sprArr_[i] must already exist. bln opens chunk s
        // first. bln2 closes the chunk only when this call loaded, so callers can read several
        // entries from one open chunk.
        if (bln3) {
            if (bln) {
                GloftDEHO.openChunk(s);
            }
            byte[] b = GloftDEHO.readChunk(i);
            sprArr_[i] = new Sprite();
            sprArr_[i].load(b, 0, i3);
            sprArr_[i].frameCount = (byte) i3;
        }
        // With loadingMenu set, frames are left unprepared and the data is kept. activeWeapon
        // lasts for one call only: only that frame is prepared, and it is reset to -1 at the end.
        if (!loadingMenu) {
            if (activeWeapon != -1) {
                sprArr_[i].setFrame(activeWeapon, 0, -1, -1, activeWeapon);
            } else {
                int j = 0;
                for (; j < i3; j++) {
                    sprArr_[i].setFrame(j, 0, -1, -1, j);
                }
            }
            sprArr_[i].finishLoad();
            sprArr_[i].clearData();
        }
        if (bln2 && bln3) {
            GloftDEHO.closeChunk();
        }
        activeWeapon = -1;
    }

    static final void drawLabeledText(int i, int i2, Sprite[] sprArr_, String s, boolean bln, boolean bln2, boolean bln3) throws Exception {
        if (bln3) {
            if (bln) {
                GloftDEHO.openChunk(s);
            }
            byte[] arr = GloftDEHO.readChunk(i);
            sprArr_[i] = new Sprite();
            sprArr_[i].load(arr, 0, 1);
        }
        sprArr_[i].setFrame(i2, 0, -1, -1, 0);
        if (bln2 && bln3) {
            GloftDEHO.closeChunk();
        }
    }

    static final void drawIconRow(int i, int i2, Sprite[] sprArr_) throws Exception {
        sprArr_[i].setMode(i2);
    }

    static final void clearAnimFrames(int i, int i2, Sprite[] sprArr_) {
        // A null array or slot does nothing. Otherwise column i2 of the cache is cleared entry by
        // entry and then dropped.
        if (sprArr_ == null) {
            return;
        }
        if (sprArr_[i] == null) {
            return;
        }
        int i3 = 0;
        for (; i3 < sprArr_[i].rowCount; i3++) {
            if (sprArr_[i].cache == null || sprArr_[i].cache == null || sprArr_[i].cache[i2] == null) {
                continue;
            }
            sprArr_[i].cache[i2][i3] = null;
        }
        if (sprArr_[i].cache != null) {
            sprArr_[i].cache[i2] = null;
        }
    }

    static final void createSprite(int i, int i2, Sprite[] sprArr_, Sprite2[] sprArr_2) {
        sprArr_2[i2] = new Sprite2(sprArr_[i], 0, 0, null);
        sprArr_2[i2].flags |= 0x20;
        sprArr_2[i2].animIndex = -1;
    }

    static final void drawSprite(Graphics g, int i, int i2, int i3, int i4, Sprite2[] sprArr_, boolean bln) {
        // An index past the end of the array draws nothing.
        if (i < sprArr_.length) {
            sprArr_[i].setAnim(i2);
            // Pixel coordinates become 8-bit fixed point; for example, 10 becomes 2560.
            sprArr_[i].posX = i3 << 8;
            sprArr_[i].posY = i4 << 8;
            sprArr_[i].draw(g);
            // update() runs only when bln is false. The frame advances when bln is set or when
            // update() returns false.
            if (bln || !bln && !sprArr_[i].update()) {
                sprArr_[i].advance();
            }
        }
    }

    static final void loadAnimFromBytes(int i, Sprite[] sprArr_, int i2, boolean bln, boolean bln2, int i3) throws Exception {
        byte[] arr = GloftDEHO.readChunk(i);
        sprArr_[i2] = new Sprite();
        sprArr_[i2].load(arr, 0, i3);
        if (bln) {
            sprArr_[i2].setFrame(0, 0, -1, -1, 0);
        }
        if (bln && bln2) {
            sprArr_[i2].finishLoad();
        }
    }

    static final void loadAnimPacked(int i, Sprite[] sprArr_, int i2, boolean bln, boolean bln2) throws Exception {
        byte[] bArr = GloftDEHO.readChunk(i);
        sprArr_[i2] = new Sprite();
        sprArr_[i2].load(bArr, 0);
        if (sprArr_[i2].hasFlags) {
            int len = sprArr_[i2].data.length;
            sprArr_[i2].flags = new byte[sprArr_[i2].rowCount];
            // Each record is 5 bytes: byte 0 is the frame, byte 3 a bit number, and bit 0x10 of
            // byte 4 excludes the record. Example: frame 2 with byte 3 set to 3 gives flags[2] |=
            // 0x08. The byte cast loses bit numbers above 7, and the frame must be below rowCount.
            for (int i3 = 0; i3 < len; i3 += 5) {
                if ((sprArr_[i2].data[i3 + 4] & 0x10) == 0) {
                    int frame = sprArr_[i2].data[i3] & 0xFF;
                    byte epId = sprArr_[i2].data[i3 + 3];
                    sprArr_[i2].flags[frame] |= (1 << epId);
                }
            }
            if (bln) {
                sprArr_[i2].setFrame(0, 0, -1, -1);
            }
            if (bln && bln2) {
                sprArr_[i2].finishLoad();
            }
        } else {
            if (bln) {
                sprArr_[i2].setFrame(0, 0, -1, -1);
            }
            if (bln && bln2) {
                sprArr_[i2].finishLoad();
            }
        }
    }

    static final void loadImage(String s, int i, boolean bln) throws Exception {
        GloftDEHO.openChunk(s);
        byte[] arr = GloftDEHO.readChunk(i);
        // Leaving the chunk open lets callers read further entries. Chunk "/6" fills images, and
        // any other chunk fills images2, at the same index.
        if (bln) {
            GloftDEHO.closeChunk();
        }
        if (s.compareTo("/6") == 0) {
            images[i] = Image.createImage(arr, 0, arr.length);
        } else {
            images2[i] = Image.createImage(arr, 0, arr.length);
        }
    }

    static final void drawTimer(int i, int i2) throws Exception {
        GloftDEHO.openChunk("/13");
        byte[] arr = GloftDEHO.readChunk(i);
        fonts[i] = new Sprite();
        fonts[i].load(arr, 0, i2);
        GloftDEHO.closeChunk();
        for (int i7 = 0; i7 < i2; i7++) {
            fonts[i].setFrame(i7, 0, -1, -1, i7);
        }
        fonts[i].finishLoad();
        fonts[i].clearData();
    }

    static final void initCharTable(int i, Sprite i2) {
        i2.charTable = new byte[256];
        int i3;
        // Letters A-Z map to 1-26, digits to 27-36, and specialChars entries to 37 onward in their
        // order. All other characters stay 0. Example: 'C' is 3 and '5' is 32.
        for (i3 = 65; i3 <= 90; i3++) {
            i2.charTable[i3] = (byte) (i3 - 65 + 1);
        }
        for (i3 = 48; i3 <= 57; i3++) {
            i2.charTable[i3] = (byte) (i3 - 48 + 26 + 1);
        }
        i3 = 0;
        for (; i3 < specialChars.length; i3++) {
            i2.charTable[(specialChars[i3]) & 0xFF] = (byte) (37 + i3);
        }
    }

    /**
     * s needs at least two characters, since the loop first measures substring(0,1) and stops when
     * endIndex equals s.length(). A line ends once its width, read from Sprite.fontWidth, reaches
     * i2, so a line may be exactly i2 wide.
     */
    static final String wrapText(int i, String s, int i2, boolean bln) {
        int beginIndex = 0;
        int endIndex = beginIndex + 1;
        String str = "";
        lineCount = 1;
        do {
            fonts[i].measureText(s.substring(beginIndex, endIndex));
            if (Sprite.fontWidth >= i2) {
                fonts[i].measureText(s.substring(beginIndex, endIndex));
                str += s.substring(beginIndex, endIndex) + "\n";
                lineCount++;
                beginIndex = endIndex;
                endIndex++;
            } else {
                endIndex++;
            }
        } while (endIndex < s.length());
        str += s.substring(beginIndex, endIndex);
        // labelHeight is the line count times the font's line height; for example, 3 lines of 10
        // pixels give 30.
        labelHeight = lineCount * Sprite.lineHeight;
        return str;
    }

    static final int countWrapLines(int i, String s, int i2, boolean bln) {
        int beginIndex = 0;
        int endIndex = beginIndex + 1;
        lineCount = 1;
        do {
            fonts[i].measureText(s.substring(beginIndex, endIndex));
            if (Sprite.fontWidth >= i2) {
                fonts[i].measureText(s.substring(beginIndex, endIndex));
                lineCount++;
                // Unlike the other two wrappers, a break here skips the character after the line,
                // and the next line starts one past it.
                beginIndex = endIndex + 1;
                endIndex = beginIndex + 1;
            } else {
                endIndex++;
            }
        } while (endIndex < s.length());
        return lineCount * Sprite.lineHeight;
    }

    static final int countWrapLinesNoBreak(int i, String s, int i2, boolean bln) {
        int beginIndex = 0;
        int endIndex = beginIndex + 1;
        lineCount = 1;
        do {
            fonts[i].measureText(s.substring(beginIndex, endIndex));
            if (Sprite.fontWidth >= i2) {
                fonts[i].measureText(s.substring(beginIndex, endIndex));
                lineCount++;
                beginIndex = endIndex;
                endIndex++;
            } else {
                endIndex++;
            }
        } while (endIndex < s.length());
        return lineCount * Sprite.lineHeight;
    }

    static final int spriteFrameValue(Sprite2 i) {
        // animData records are 5 bytes, and the first byte is read unsigned. Example: animStart 4
        // with frameOffset 1 reads offset 25.
        int i2 = ((i.sprite.animStart[i.animIndex] + i.frameOffset) * 5);
        int i3 = i.sprite.animData[i2] & 0xFF;
        return i3;
    }

    static final void loadLevel(int i) throws Exception {
        // Slot 0 is one extra on top of the unit, enemy and bonus counts. refreshLayout reads
        // units 1 to unitCount and indexes flagsB one lower.
        units = new Unit[1 + unitCount + enemyCount + bonusCount];
        if (menuItems != null) {
            menuItems = null;
        }
        menuItems = new Sprite[1 + unitCount + enemyCount + bonusCount];
        // Static level state is cleared before the new Level is built from tickCount.
        Level.reset();
        tickCount = i;
        new Level(tickCount, false, false);
    }

    static final void clearOverlay() {
        GameCanvas.graphics.setClip(0, 0, 128, 116);
        GameCanvas.graphics.setColor(255);
        GameCanvas.graphics.fillRect(0, 28, 128, 60);
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.drawString("elapsed        " + ((int) (clockMillis - startMillis2) / 1000), 10, 43, 20);
        GameCanvas.graphics.drawString("freemem        " + Runtime.getRuntime().freeMemory(), 10, 63, 20);
    }

    // Reads a number of up to three decimal digits from the open chunk
    static final int countReadyUnits() throws Exception {
        byte[] arr = null;
        byte[] list = new byte[3];
        int t = -1;
        int t2 = 0;
        // Characters below '0' are skipped before the number starts.
        while (t < 0) {
            t = GloftDEHO.readChar() - 48;
        }
        // Any character at or above '0' counts as a digit, and the character ending the number is
        // also consumed. Example: "042," returns 42 and reads the comma. After three digits, the
        // fourth character is consumed as the terminator.
        while (t >= 0 && t2 <= 2) {
            list[t2] = (byte) t;
            t2++;
            t = GloftDEHO.readChar() - 48;
        }
        if (t2 == 1) {
            return list[0];
        } else if (t2 == 2) {
            return list[0] * 10 + list[1];
        } else if (t2 == 3) {
            return list[0] * 100 + list[1] * 10 + list[2];
        }
        return 0;
    }

    // Reads a number of up to three decimal digits from scriptData
    static final int readDataInt() throws Exception {
        byte[] arr = null;
        byte[] list = new byte[3];
        int t = -1;
        int t2 = 0;
        while (t < 0) {
            t = scriptData[dataPos++] - 48;
        }
        // Same rules as countReadyUnits; dataPos ends one past the terminating byte.
        while (t >= 0 && t2 <= 2) {
            list[t2] = (byte) t;
            t2++;
            t = scriptData[dataPos++] - 48;
        }
        if (t2 == 1) {
            return list[0];
        } else if (t2 == 2) {
            return list[0] * 10 + list[1];
        } else if (t2 == 3) {
            return list[0] * 100 + list[1] * 10 + list[2];
        }
        return 0;
    }

    static final void loadTable() throws Exception {
        int i3;
        GloftDEHO.openChunk("/25");
        GloftDEHO.select(0);
        int i2 = countReadyUnits();
        // Dropping the old reference first lets it be collected before the new array is allocated.
        if (tableData != null) {
            tableData = null;
        }
        // Rows of three values follow a leading row count. Values over 127 wrap negative in the
        // byte cast.
        tableData = new byte[i2 * 3];
        i3 = 0;
        for (; i3 < i2 * 3; i3++) {
            tableData[i3] = (byte) countReadyUnits();
        }
        GloftDEHO.closeChunk();
    }

    // Draws a pointer at the screen edge toward an off-screen target; false when the target is visible
    static final boolean updateTargeting() {
        int[] list = {0, 0};
        Sprite2 sprite2 = animations[units[GameCanvas.levelIndex].animIds[0]];
        // Positions are fixed point with 8 fraction bits, so shifting by 8 gives whole pixels.
        int i = sprite2.posX >> 8;
        int i2 = sprite2.posY >> 8;
        int i7;
        // The low 4 bits of an entry give its type, with 5 marking the target. Bits 10-15 and 4-9
        // are tile coordinates, shifted by 6 into 64-unit map positions. Only the first match
        // counts. With no match, list stays {0,0}, which is on screen, so the method returns
        // false.
        for (i7 = 0; i7 < colorTable.length; i7++) {
            if ((colorTable[i7] & 0xF) == 5) {
                Level.tileToScreen((colorTable[i7] >> 10 & 0x3F) << 6, (colorTable[i7] >> 4 & 0x3F) << 6, list);
                list[1] += 5;
                break;
            }
        }
        if (list[0] < 0 || list[0] > 128 || list[1] < 0 || list[1] > 116) {
            int i3;
            int i4 = GloftDEHO.sqrt(((long) ((list[0] - i) * (list[0] - i) + (list[1] - i2) * (list[1] - i2))));
            // Distance bands: under 166 pixels gives 0, under 333 gives 1, and anything farther
            // gives 2.
            if (i4 < 166) {
                i3 = 0;
            } else if (i4 < 333) {
                i3 = 1;
            } else {
                i3 = 2;
            }
            // On each call, pulse climbs by 4 up to 50, then falls by 2 back to 0, and repeats.
            if (!pulsing) {
                pulse += 4;
                if (pulse >= 50) {
                    pulsing = true;
                }
            } else {
                pulse -= 2;
                if (pulse <= 0) {
                    pulsing = false;
                }
            }
            i7 = 0;
            // Screen y grows downward, so 1 is up-right, 2 up-left, 3 down-left and 4 down-right.
            // The strict comparisons keep both differences nonzero, so the divisions below never
            // divide by zero. A target level with the unit or straight above or below it leaves i7
            // at 0, which matches no case.
            if (list[0] > i && list[1] < i2) {
                i7 = 1;
            } else if (list[0] < i && list[1] < i2) {
                i7 = 2;
            } else if (list[0] < i && list[1] > i2) {
                i7 = 3;
            } else if (list[0] > i && list[1] > i2) {
                i7 = 4;
            }
            int i5 = 0;
            int i6 = 0;
            int i8 = 0;
            int i9 = 0;
            int i10 = 0;
            switch (i7) {
                case 1:
                    // i12 is where the line from unit to target meets the right edge, and i11 is
                    // where it meets the top. Scaling by 1024 keeps the fraction through integer
                    // division. Example: unit (64,50) and target (192,-14) give i12 = 50 - 32 =
                    // 18, so the arrow sits on the right edge.
                    int i12 = i2 - (1024 * (Math.abs(128 - i)) / (Math.abs(list[0] - i)) * (Math.abs(list[1] - i2)) / 1024);
                    int i11 = i + (1024 * (Math.abs(i2)) / (Math.abs(list[1] - i2)) * (Math.abs(list[0] - i)) / 1024);
                    // A crossing inside the top bound puts the arrow on the side edge pointing
                    // right (0). Otherwise it goes on the top edge pointing up (1).
                    if (i12 >= 0) {
                        i5 = 125;
                        i6 = i12;
                        i10 = 0;
                    } else {
                        i5 = i11;
                        i6 = 3;
                        i10 = 1;
                    }
                    break;
                case 2:
                    i12 = i2 - (1024 * (Math.abs(i)) / (Math.abs(list[0] - i)) * (Math.abs(list[1] - i2)) / 1024);
                    i11 = i - (1024 * (Math.abs(i2)) / (Math.abs(list[1] - i2)) * (Math.abs(list[0] - i)) / 1024);
                    if (i12 >= 0) {
                        i5 = 3;
                        i6 = i12;
                        i10 = 2;
                    } else {
                        i5 = i11;
                        i6 = 3;
                        i10 = 1;
                    }
                    break;
                case 3:
                    i12 = i2 + (1024 * (Math.abs(i)) / (Math.abs(list[0] - i)) * (Math.abs(list[1] - i2)) / 1024);
                    i11 = i - (1024 * (Math.abs(116 - i2)) / (Math.abs(list[1] - i2)) * (Math.abs(list[0] - i)) / 1024);
                    if (i12 <= 116) {
                        i5 = 3;
                        i6 = i12;
                        i10 = 2;
                    } else {
                        i5 = i11;
                        i6 = 79;
                        i10 = 3;
                    }
                    break;
                case 4:
                    i12 = i2 + (1024 * (Math.abs(128 - i)) / (Math.abs(list[0] - i)) * (Math.abs(list[1] - i2)) / 1024);
                    i11 = i + (1024 * (Math.abs(116 - i2)) / (Math.abs(list[1] - i2)) * (Math.abs(list[0] - i)) / 1024);
                    if (i12 <= 116) {
                        i5 = 125;
                        i6 = i12;
                        i10 = 0;
                    } else {
                        i5 = i11;
                        i6 = 79;
                        i10 = 3;
                    }
                    break;
                default:
                    break;
            }
            // The results are relative to the play area, which starts 17 pixels down the screen.
            i6 += 17;
            drawTargetArrow(i5, i6, i10, i3);
            return true;
        }
        return false;
    }

    static final void drawTargetArrow(int i, int i2, int i3, int i4) {
        int i5 = 0;
        // The clip keeps arrows within rows 17 to 98. The full screen clip is restored afterwards.
        graphics.setClip(0, 17, 128, 82);
        // i3 is the pointing direction: 0 right, 1 up, 2 left, 3 down. (i,i2) is the tip, and the
        // arrow is 13 pixels deep.
        switch (i3) {
            case 0:
                graphics.setColor(0xFFEFE8);//for triagle
                graphics.fillTriangle(i, i2, i - 13, i2 + 13, i - 13, i2 - 13);
                graphics.setColor(0xFB913B);
                graphics.fillTriangle(i - 2, i2, i - 2 - 9, i2 + 9, i - 2 - 9, i2 - 9);
                graphics.setColor(0x4E1526);
                graphics.drawLine(i - 13 - 1, i2 - 13, i - 13 - 1, i2 + 13);
                graphics.drawLine(i - 13 - 2, i2 - 12, i - 13 - 2, i2 + 12);
                drawSprite(graphics, 5, 74, i - 13 - 3, i2, frames, true);
                break;
            case 1:
                graphics.setColor(0xFFEFE8);//for triagle
                graphics.fillTriangle(i, i2, i - 13, i2 + 13, i + 13, i2 + 13);
                graphics.setColor(0xFB913B);
                graphics.fillTriangle(i, i2 + 2, i - 9, i2 + 2 + 9, i + 9, i2 + 2 + 9);
                graphics.setColor(0x4E1526);
                graphics.drawLine(i - 13, i2 + 13 + 1, i + 13, i2 + 13 + 1);
                graphics.drawLine(i - 12, i2 + 13 + 2, i + 12, i2 + 13 + 2);
                drawSprite(graphics, 5, 74, i, i2 + 13 + 3, frames, true);
                break;
            case 2:
                graphics.setColor(0xFFEFE8);//for triagle
                graphics.fillTriangle(i, i2, i + 13, i2 + 13, i + 13, i2 - 13);
                graphics.setColor(0xFB913B);
                graphics.fillTriangle(i + 2, i2, i + 2 + 9, i2 + 9, i + 2 + 9, i2 - 9);
                graphics.setColor(0x4E1526);
                graphics.drawLine(i + 13 + 1, i2 - 13, i + 13 + 1, i2 + 13);
                graphics.drawLine(i + 13 + 2, i2 - 12, i + 13 + 2, i2 + 12);
                drawSprite(graphics, 5, 74, i + 13 + 3, i2, frames, true);
                break;
            case 3:
                graphics.setColor(0xFFEFE8);//for triagle
                graphics.fillTriangle(i, i2, i - 13, i2 - 13, i + 13, i2 - 13);
                graphics.setColor(0xFB913B);
                graphics.fillTriangle(i, i2 - 2, i - 9, i2 - 2 - 9, i + 9, i2 - 2 - 9);
                graphics.setColor(0x4E1526);
                graphics.drawLine(i - 13, i2 - 13 - 1, i + 13, i2 - 13 - 1);
                graphics.drawLine(i - 12, i2 - 13 - 2, i + 12, i2 - 13 - 2);
                drawSprite(graphics, 5, 74, i, i2 - 13 - 3, frames, true);
                break;
        }
        graphics.setClip(0, 0, 128, 116);
    }

    static final void setFocus(int i) {
        dialogPhase = i;
        dirty = true;
        dialogHandled = false;
    }

    static final void startSlide(boolean bln, int i) {
        // slideIn and slideOut recompute slideX from the clock, so this starting value holds only
        // until their first call.
        slideX = bln ? 0 : 128;
        slideStart = (int) clockMillis;
        nextState = i;
    }

    static final boolean slideIn() throws Exception {
        // The slide covers 128 pixels in 500 ms; for example, 250 ms in gives 64. The wavy edge is
        // one 2-pixel strip per row from 17 to 83, with the sine phase stepping by 12.
        slideX = 128 * ((int) clockMillis - slideStart) / 500;
        GameCanvas.fillRectColor(0, 17, slideX, 82, 0);
        waveStep = 0;
        for (int i = 17; i < 84; i += 2) {
            GameCanvas.fillRectColor(slideX, i, 6 + GloftDEHO.scaleValue(GloftDEHO.lookupSine(waveStep) * 6), 2, 0);
            waveStep = (waveStep + 12) % 255;
        }
        if (slideX >= 128) {
            return true;
        }
        return false;
    }

    static final boolean slideOut() throws Exception {
        // The factor 134 carries slideX below zero. The slide finishes once slideX reaches -12,
        // about 523 ms after the start.
        slideX = 128 - 134 * ((int) clockMillis - slideStart) / 500;
        GameCanvas.fillRectColor(128 - slideX, 17, slideX, 82, 0);
        waveStep = 0;
        for (int i = 17; i < 84; i += 2) {
            GameCanvas.fillRectColor(128 - slideX - 6 - GloftDEHO.scaleValue(GloftDEHO.lookupSine(waveStep) * 6), i, 6 + GloftDEHO.scaleValue(GloftDEHO.lookupSine(waveStep) * 6), 2, 0);
            waveStep = (waveStep + 12) % 255;
        }
        if (slideX + 12 <= 0) {
            return true;
        }
        return false;
    }

    static final void drawAmmoRow(int i, int i2, int i3) throws Exception {
        if (i2 != 2) {
            beginMove(i, i2, i3, -1);
            return;
        }
        beginMove(i, i2, i3, -1);
    }

    static final void beginMove(int i, int i2, int i3, int i4) throws Exception {
        if (i4 != -1) {
            logEvent(i4, 0, 1);
        }
        stepCounter = 0;
        moveSteps = i3;
        cameraMode = i;
        animationDone = true;
        targetDir = i2;
        Sprite2 i5 = animations[units[i].animIds[0]];
        savedDir = i5.animIndex;
    }

    static final void restoreMove(int i) {
        Sprite2 i2 = animations[units[i].animIds[0]];
        i2.setAnim(savedDir);
        animationDone = false;
    }

    static final void stepMove(int i) {
        if (animationDone) {
            Sprite2 i2 = animations[units[i].animIds[0]];
            if (i2.animIndex != targetDir) {
                i2.setAnim(targetDir);
            }
            int[] arr = {0, 0, 0, 0};
            int[] i5 = null;
            i5 = i2.getBounds();
            // The bounds are fixed point and are converted to pixels in place.
            i5[0] >>= 8;
            i5[1] >>= 8;
            i5[2] >>= 8;
            i5[3] >>= 8;
            // stepCounter rises when update() returns true or when the sprite's bounds leave the
            // play area (0,17,128,82). With moveSteps of 0 or less the equality below never holds,
            // so only restoreMove ends the move.
            if (i2.update() || !Level.rectOverlaps(i5[0], i5[1], i5[2], i5[3], 0, 17, 128, 82)) {
                stepCounter++;
            }
            if (stepCounter == moveSteps) {
                i2.setAnim(savedDir);
                animationDone = false;
            }
        }
    }

    static final void refreshLayout() {
        Sprite2 i;
        if ((i = animations[units[activeIndex2].animIds[0]]) == null) {
            return;
        }
        if (!activated && isDragging) {
            // The unit activates once timerValue comes within 3 of maxSteps*2 - animFrame2. It
            // activates only once, since activated is not cleared here.
            if (timerValue - (maxSteps * 2 - animFrame2) <= 3) {
                activated = true;
                // flagsB is indexed one below units because units[0] has no entry in it.
                flagsB[activeIndex2 - 1] = true;
                switch (units[activeIndex2].kind) {
                    case 0:
                    case 4:
                        i.setAnim(9);
                        break;
                    case 2:
                    case 6:
                        i.setAnim(11);
                        break;
                }
            }
        }
        // pos uses 64 units per tile, and the tile index is row-major by Level.mapWidth.
        int t2 = (units[activeIndex2].pos[0] >> 6) + (units[activeIndex2].pos[1] >> 6) * Level.mapWidth;
        if (countLinks(t2) == 2) {
            // allClear is set here and never cleared in this method.
            allClear = true;
        }
        for (int t3 = 0; t3 < unitCount; ++t3) {
            Sprite2 i5;
            if ((i5 = animations[units[t3 + 1].animIds[0]]) == null) {
                continue;
            }
            if (flagsB[t3] && allClear) {
                int t4 = (units[t3 + 1].pos[0] >> 6) + (units[t3 + 1].pos[1] >> 6) * Level.mapWidth;
                if (countLinks(t4) == 1) {
                    flagsB[t3] = false;
                    // The animation is chosen by the active unit's kind.
                    switch (units[activeIndex2].kind) {
                        case 0:
                        case 4:
                            i5.setAnim(10);
                            break;
                        case 2:
                        case 6:
                            i5.setAnim(12);
                            break;
                    }
                }
            } else if (i5.animIndex == 10 || i5.animIndex == 12) {
                if (i5.update()) {
                    i5.setAnim(0);
                }
            }
        }
    }

    static final int countLinks(int i) {
        int t7 = 0;
        for (int t8 = 0; t8 < 4; ++t8) {
            // Each of the four 4-bit fields counts when nonzero; for example, 0x0110 gives 2.
            if ((Level.linkMasks[i] >> t8 * 4 & 0xF) != 0) {
                ++t7;
            }
        }
        return t7;
    }

    static final void beginStepping() {
        loopStart = -1;
        dirMask = 0;
        lastIndex = slotCount - 1;
        canMove = true;
    }

    static final void advanceStep(boolean bln) {
        units[levelIndex].useCount++;
        if (!bln) {
            // Each step sets one bit in dirMask. On the first call loopStart is still -1, and Java
            // masks the shift count, so 1 << -1 sets bit 31.
            dirMask |= 1 << loopStart;
            loopStart++;
        }
        // canMove holds while loopStart is at most slotCount - 1.
        if (loopStart <= lastIndex) {
            canMove = true;
        } else {
            canMove = false;
        }
    }

    static final void retreatStep(int t2, boolean bln) {
        // useCount never drops below zero.
        if (units[t2].useCount > 0) {
            units[t2].useCount--;
        }
        if (!bln) {
            loopStart--;
        }
        if (loopStart <= lastIndex) {
            canMove = true;
        } else {
            canMove = false;
        }
        if (canMove) {
            byte t3 = Level.route[Level.routeIndex][0];
            byte t4 = Level.route[Level.routeIndex][1];
            // The route is followed cyclically and wraps back to its first point.
            Level.routeIndex = (Level.routeIndex + 1) % Level.route.length;
            Level.applyRoutePoint(0, 1, false, t3, t4);
        }
    }
}
