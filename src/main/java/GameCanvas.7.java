import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static boolean soundEnabled;
    static Unit[] units;
    static Sprite2[] animations;
    static boolean busy;
    static int lastKey;
    static boolean active;
    static int timer;
    static int ticks;
    static Sprite[] menuItems;
    static Sprite[] buttons;
    static Sprite[] dialogLabels;
    static Sprite[] buttons2;
    static Sprite[] tiles;
    static Sprite2[] frames;
    static Image[] images;
    static Image[] images2;
    static boolean fireHeld;
    static boolean hasLoaded;
    static boolean hintShown;
    static int cursorX;
    static int cursorY;
    static int cursorIndex;
    static int unitCount;
    static int countE;
    static int bonusCount;
    static boolean cursorMoved;
    static boolean exitRequested;
    static short[] colorTable;
    static boolean[] flagsA;
    static boolean[] flagsB;
    static byte[] blockData;
    static int activeWeapon = -1;
    static boolean loadingMenu = false;
    static byte[] blockedA;
    static byte[] dataB;
    static byte[] blockedB;
    static byte[] dataD;
    static byte[] blockedC;
    static int bgScrollX;
    static int bgScrollY;
    static int waveTopOffset;
    static byte[] eventCodes;
    static int[] eventData;
    static byte[] heroState;
    static boolean effectStarted;
    static boolean effectFinished;
    static int effectX;
    static int effectY;
    static int effectStartTime;
    static int[] bonusTable;
    static int particleCount;
    static int[] effects;
    static boolean rainActive;
    static boolean rainStopping;
    static boolean sparklesActive;
    static boolean sparklesStopping;
    static int wavePhase;
    static int waveLinePhase;
    static int waveAmplitude;
    static boolean waveDone;
    static int waveOffset;
    static int waveStartTime;
    static byte commandId;
    static byte[][] animTable;
    static int[] enemyStats;
    static boolean[] levelSolved;
    static boolean[] collected2;
    static boolean[] activeFlags;
    static short[] slotIndices2;
    static byte[] itemData;
    static byte[] byteDataA;
    static byte[] bytesR;
    static byte[] bytesS;
    static byte[] bytesT;
    static byte[] bytesU;
    static byte[][] animBytes;
    static byte[] picked;
    static Graphics graphics;
    static long currentTime;

    // each splash packs x, y, kind and step into one byte each
    static final void updateSplashes() {
        // Up to two new splashes per call while rain is not stopping. Each takes at most one free
        // slot.
        if (!rainStopping) {
            for (int i = 0; i < 2; i++) {
                spawnSplash();
            }
        }
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != 0) {
                int x = effects[i] >> 24 & 0xff;
                int y = effects[i] >> 16 & 0xff;
                int kind = effects[i] >> 8 & 0xff;
                int step = effects[i] & 0xff;
                switch (kind) {
                    case 0:
                        drawAnim(graphics, 15, 0 + step, x, y, frames, true);
                        break;
                    case 1:
                        drawAnim(graphics, 15, 5 + step, x, y, frames, true);
                        break;
                    case 2:
                        // The ellipse grows with step, step wide by step/2 high, centred on x, y.
                        // At step 4 it is 8 by 4 with its corner at x - 4, y - 2. At step 0 it has
                        // no size.
                        fillArcColor(x - 2 * step / 2, y - 1 * step / 2, 2 * step, 1 * step, 0, 360, 13032425);
                        break;
                    default:
                        break;
                }
                // Each splash lives five steps, 0 to 4, then its slot is zeroed. Zero marks a free
                // slot for spawnSplash.
                if (++step >= 5) {
                    effects[i] = 0;
                } else {
                    effects[i] = (x & 0xff) << 24 | (y & 0xff) << 16 | (kind & 0xff) << 8 | step & 0xff;
                }
            }
        }
    }

    static final void spawnSplash() {
        // 99 means no free slot was found, so effects must stay shorter than 100 entries.
        int slot = 99;
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] == 0) {
                slot = i;
                break;
            }
        }
        if (slot != 99) {
            int blocked = 0;
            int packed = 0;
            int x = GloftDEHO.random(0, 128);
            int y = GloftDEHO.random(17, 82);
            // no splash on top of a level object of type 2
            for (int i = 0; i < Level.objectAnims.length; i++) {
                // Object bounds are in map coordinates. Subtracting the camera and adding 17 moves
                // them into the play area, which starts at screen row 17.
                if (Level.objectData[i][0] + 1 == 3 && x >= Level.objectBounds[i][0] - Level.cameraX && x <= Level.objectBounds[i][2] - Level.cameraX
                        && y >= Level.objectBounds[i][1] - Level.cameraY + 17 && y <= Level.objectBounds[i][3] - Level.cameraY + 17) {
                    blocked = 1;
                    break;
                }
            }
            // A blocked spawn writes 0, so the slot stays free and may be reused on the next call.
            if (blocked == 0) {
                packed = (x & 0xff) << 24 | (y & 0xff) << 16 | (GloftDEHO.random(0, 3) & 0xff) << 8 | 0;
            }
            effects[slot] = packed;
        }
    }

    // packs start x, wind, progress and style (intensity + 3 * side) into one byte each
    static final int createParticle(int intensity) throws Exception {
        int startX;
        int side;
        // side 3 starts on the top edge and side 4 on the right edge. They are stored as 0 and 1
        // in the style byte so that /3 gives the side and %3 the intensity. This holds only while
        // intensity stays in 0..2.
        if (GloftDEHO.random(0, 5) <= 3) {
            startX = GloftDEHO.random(0, 65);
            side = 3;
        } else {
            startX = GloftDEHO.random(0, 59);
            side = 4;
        }
        // + binds tighter than &, so the whole style sum is masked to one byte. The progress byte
        // starts at 0.
        return (startX & 0xff) << 24 | (GloftDEHO.random(-10, 11) & 0xff) << 16 | 0 | intensity + 3 * (side - 3) & 0xff;
    }

    static final void addRainDrop(int intensity) throws Exception {
        // Rain and sparkles share bonusTable and particleCount. A drop is silently skipped when 40
        // particles are live or no slot is free.
        if (particleCount < 40 && !rainStopping) {
            int drop = createParticle(intensity);
            for (int i = 0; i < bonusTable.length; i++) {
                if (bonusTable[i] == 0) {
                    bonusTable[i] = drop;
                    particleCount++;
                    return;
                }
            }
        }
    }

    static final void updateRain() throws Exception {
        for (int i = 0; i < bonusTable.length; i++) {
            if (bonusTable[i] != 0) {
                int startX = bonusTable[i] >> 24 & 0xff;
                int wind = bonusTable[i] >> 16 & 0xff;
                int slant = 30 + wind;
                int progress = bonusTable[i] >> 8 & 0xff;
                int side = (bonusTable[i] & 0xff) / 3;
                int intensity = (bonusTable[i] & 0xff) % 3;
                int fromX;
                int fromY;
                int toX;
                int toY;
                // Side 0 falls from x = startX * 2 at the top down to row 116, drifting slant
                // pixels left. Side 1 enters at the right edge at y = startX * 2.
                if (side == 0) {
                    fromX = startX * 2;
                    fromY = 0;
                    toX = fromX - slant;
                    toY = 116;
                } else {
                    fromX = 128;
                    fromY = startX * 2;
                    toX = 128 - slant;
                    toY = fromY + 116;
                }
                // 13456 = 116 * 116
                int scale = (30 + 10 * intensity) * 100 / GloftDEHO.sqrt((long) (slant * slant + 13456));
                int dx = scale * slant / 100;
                int dy = scale * 116 / 100;
                // progress is a percentage of the path, 0 to 100.
                int x = fromX - (fromX - toX) * progress / 100;
                int y = fromY - (fromY - toY) * progress / 100;
                switch (intensity) {
                    case 0:
                        drawLineColor(x, y, x + dx, y - dy, 7116726);
                        break;
                    case 1:
                        drawLineColor(x, y, x + dx, y - dy, 8893136);
                        break;
                    case 2:
                        drawLineColor(x, y, x + dx, y - dy, 13032425);
                        break;
                    default:
                        break;
                }
                int next;
                // Speed is 7, 9 or 11 percent per frame for intensity 0, 1 or 2. The slot is freed
                // once progress passes 100.
                if ((next = progress + (7 + 2 * intensity)) > 100) {
                    particleCount--;
                    bonusTable[i] = 0;
                } else {
                    bonusTable[i] = (startX & 0xff) << 24 | (wind & 0xff) << 16 | (next & 0xff) << 8 | intensity + 3 * side & 0xff;
                }
            }
        }
        // While stopping, rainActive stays true as long as any slot of the shared table is in use,
        // sparkles included.
        if (rainStopping) {
            rainActive = false;
            for (int i = 0; i < bonusTable.length; i++) {
                if (bonusTable[i] != 0) {
                    rainActive = true;
                    return;
                }
            }
        }
    }

    static final void addSparkle() throws Exception {
        // Sparkles cap at 25 live particles and pick a random intensity.
        if (particleCount < 25 && !sparklesStopping) {
            int sparkle = createParticle(GloftDEHO.random(0, 3));
            for (int i = 0; i < bonusTable.length; i++) {
                if (bonusTable[i] == 0) {
                    bonusTable[i] = sparkle;
                    particleCount++;
                    return;
                }
            }
        }
    }

    /**
     * Only sparklesActive is cleared here. The rain flags are left as they are.
     */
    static final void clearParticles() {
        for (int i = 0; i < bonusTable.length; i++) {
            bonusTable[i] = 0;
        }
        sparklesActive = false;
        particleCount = 0;
    }

    static final void updateSparkles(boolean setClip, int floorY, boolean resetClip) throws Exception {
        // The clip limits drawing to the 128 by 82 play area below row 17. resetClip restores the
        // full 128 by 116 screen.
        if (setClip) {
            graphics.setClip(0, 17, 128, 82);
        }
        for (int i = 0; i < bonusTable.length; i++) {
            if (bonusTable[i] != 0) {
                int startX = bonusTable[i] >> 24 & 0xff;
                int wind = bonusTable[i] >> 16 & 0xff;
                int slant = 30 + wind + 20;
                int progress = bonusTable[i] >> 8 & 0xff;
                int side = (bonusTable[i] & 0xff) / 3;
                int intensity = (bonusTable[i] & 0xff) % 3;
                int fromX;
                int fromY;
                int toX;
                int toY;
                if (side == 0) {
                    fromX = startX * 2;
                    fromY = 0;
                    toX = fromX - slant;
                    toY = 116;
                } else {
                    fromX = 128;
                    fromY = startX * 2;
                    toX = 128 - slant;
                    toY = fromY + 116;
                }
                int x = fromX - (fromX - toX) * progress / 100;
                int y = fromY - (fromY - toY) * progress / 100;
                // Instead of a streak, intensity * 2 + 1 dots are scattered within 5 pixels of the
                // path point.
                for (int j = 0; j < intensity * 2 + 1; j++) {
                    int px = x + GloftDEHO.random(-5, 6);
                    int py = y + GloftDEHO.random(-5, 6);
                    switch (GloftDEHO.random(0, 6)) {
                        case 0:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 16310344);
                            break;
                        case 1:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 13662456);
                            break;
                        case 2:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 16277632);
                            break;
                        case 3:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 5824736);
                            break;
                        case 4:
                            fillRectColor(px, py, GloftDEHO.random(1, 3), GloftDEHO.random(1, 3), 16316624);
                            break;
                        case 5:
                            fillRectColor(px, py, 2, 2, 13662456);
                            fillRectColor(px + 1, py + 1, 2, 2, 13662456);
                            break;
                        default:
                            break;
                    }
                }
                progress += 3;
                // A sparkle also ends as soon as its y passes floorY, even below 100 percent.
                if (progress <= 100 && y <= floorY) {
                    bonusTable[i] = (startX & 0xff) << 24 | (wind & 0xff) << 16 | (progress & 0xff) << 8 | intensity + 3 * side & 0xff;
                } else {
                    particleCount--;
                    bonusTable[i] = 0;
                }
            }
        }
        if (resetClip) {
            graphics.setClip(0, 0, 128, 116);
        }
        if (sparklesStopping) {
            sparklesActive = false;
            for (int i = 0; i < bonusTable.length; i++) {
                if (bonusTable[i] != 0) {
                    sparklesActive = true;
                    return;
                }
            }
        }
    }

    static final void startWaveEffect(int direction) {
        wavePhase = GloftDEHO.random(0, 179);
        waveLinePhase = wavePhase;
        waveStartTime = (int) currentTime;
        // Direction 1 grows from amplitude 0. Any other value starts at full 70, which suits the
        // -1 shrink in drawWaveEffect. Both calls should use the same direction.
        if (direction == 1) {
            waveAmplitude = 0;
        } else {
            waveAmplitude = 70;
        }
        waveDone = false;
    }

    // draws a 2 pixel strip of the background, shifted sideways; the background repeats every 144 pixels
    static final void drawWaveLine(int y, int offset) {
        // Rows above this line are drawn from the top copy of the background. Lower rows use a
        // copy placed further down, clipped one pixel higher. The second clip covers the part to
        // the right of the 144-pixel seam.
        if (y - 17 < 98 - bgScrollY) {
            graphics.setClip(0, y, 144 - bgScrollX + offset, 2);
            graphics.drawImage(Level.background, -bgScrollX + offset, 17 - bgScrollY, 20);
            graphics.setClip(offset + 144 - bgScrollX, y, bgScrollX + 2 * offset, 2);
            graphics.drawImage(Level.background, 144 - bgScrollX + offset, 17 - bgScrollY, 20);
            return;
        }
        graphics.setClip(0, y - 1, 144 - bgScrollX + offset, 2);
        graphics.drawImage(Level.background, -bgScrollX + offset, 17 + (82 - bgScrollY) + 16, 20);
        graphics.setClip(offset + 144 - bgScrollX, y - 1, bgScrollX + 2 * offset, 2);
        graphics.drawImage(Level.background, 144 - bgScrollX + offset, 17 + (82 - bgScrollY) + 16, 20);
    }

    static final void drawWaveEffect(int direction) throws Exception {
        // Rows step by 2 and each is shifted by sin times amplitude divided by 256. Phase moves 50
        // degrees per row and 30 per frame.
        for (int y = 17 + waveTopOffset; y <= 99; y += 2) {
            drawWaveLine(y, waveOffset);
            // The offset is computed after the row is drawn, so each row uses the value from the
            // row above. The first row reuses whatever the last row of the previous frame left
            // behind.
            waveOffset = GloftDEHO.sin(waveLinePhase) * waveAmplitude >> 8;
            waveLinePhase = (waveLinePhase + 50) % 360;
        }
        wavePhase = (wavePhase + 30) % 360;
        waveLinePhase = wavePhase;
        if (direction == -1) {
            // Amplitude moves linearly between 0 and 70 over 1500 ms; at 750 ms it is 35 either
            // way. waveDone is set only once the value leaves 0..70. For the shrinking case that
            // needs about 1522 ms, when 70 * 1522 / 1500 = 71 gives -1.
            waveAmplitude = 70 - 70 * elapsedSince(waveStartTime) / 1500;
        } else {
            waveAmplitude = 70 * elapsedSince(waveStartTime) / 1500;
        }
        if (waveAmplitude > 70 || waveAmplitude < 0) {
            waveDone = true;
        }
        // Restores the full-screen clip left narrowed by drawWaveLine.
        graphics.setClip(0, 0, 128, 116);
    }

    static final boolean animateRiseFromTile(int tileX, int tileY) {
        if (!effectStarted) {
            effectFinished = false;
            effectStartTime = (int) currentTime;
            int[] screen = {0, 0};
            // Tile coordinates are shifted by 6, so one tile spans 64 map units.
            Level.mapToScreen(tileX << 6, tileY << 6, screen);
            effectX = screen[0];
            effectY = screen[1] + 17;
            Level.objectAnims[Level.effectAnimBase + 3].currentFrame = 0;
            effectStarted = true;
        }
        // The rise runs at 50 pixels per second from the latched start. It returns true once above
        // the screen top. effectStarted is never cleared here, so the caller must reset it before
        // the next effect.
        int y = effectY - 50 * elapsedSince(effectStartTime) / 1000;
        graphics.setClip(0, 17, 128, 82);
        drawAnim(graphics, Level.effectAnimBase + 3, 17, effectX, y, Level.objectAnims, true);
        graphics.setClip(0, 0, 128, 116);
        if (y < 0) {
            return true;
        }
        return false;
    }

    static final boolean animateFallToTile(int tileX, int tileY) {
        if (!effectStarted) {
            effectStartTime = (int) currentTime;
            int[] screen = {0, 0};
            Level.mapToScreen(tileX << 6, tileY << 6, screen);
            effectX = screen[0];
            effectY = screen[1] + 17;
            Level.objectAnims[Level.effectAnimBase + 3].currentFrame = 0;
            effectStarted = true;
        }
        // The fall starts at screen row 0 and runs at 50 pixels per second until it reaches the
        // tile's row. For effectY 67 that is about 1340 ms.
        int y = 50 * elapsedSince(effectStartTime) / 1000;
        graphics.setClip(0, 17, 128, 82);
        drawAnim(graphics, Level.effectAnimBase + 3, 17, effectX, y, Level.objectAnims, true);
        graphics.setClip(0, 0, 128, 116);
        if (y >= effectY) {
            return true;
        }
        return false;
    }

    static final boolean animateRiseFromUnit(int unitIndex) {
        // The first call only latches the start 15 pixels above the unit and draws nothing.
        // Drawing begins on the next call.
        if (!effectStarted) {
            effectFinished = false;
            effectStartTime = (int) currentTime;
            units[unitIndex].updateScreenPos();
            effectX = units[unitIndex].screenPos[0];
            effectY = units[unitIndex].screenPos[1] - 15;
            Level.objectAnims[Level.effectAnimBase + 3].currentFrame = 0;
            effectStarted = true;
        } else {
            graphics.setClip(0, 17, 128, 82);
            int y = effectY - 50 * elapsedSince(effectStartTime) / 1000;
            drawAnim(graphics, Level.effectAnimBase + 3, 17, effectX, y, Level.objectAnims, false);
            graphics.setClip(0, 0, 128, 116);
            if (y < 0) {
                effectFinished = true;
                return true;
            }
        }
        return false;
    }

    static final void unloadSlot(int type, int index, Sprite[] sprites, Sprite2[] anims) {
        clearSlot(type, index, sprites, anims, 0);
    }

    /**
     * The animation slot is always cleared, but a sprite type is released only once. Further slots
     * sharing that type find it null and skip it.
     */
    static final void clearSlot(int type, int index, Sprite[] sprites, Sprite2[] anims, int nColor) {
        anims[index] = null;
        if (sprites[type] != null) {
            clearAnimFrames(type, nColor, sprites);
            sprites[type] = null;
        }
    }

    /**
     * Unloads in stages, one step per call, keyed by commandId 0..7. After step 7 it becomes -1,
     * so the next call only collects garbage and moves back to 0. Steps 6 and -1 free nothing.
     */
    static final void unloadStage(boolean var_boolean) {
        switch (commandId) {
            case 0:
                Sprite.Unit = null;
                itemData = null;
                blockData = null;
                eventData = null;
                effects = null;
                eventCodes = null;
                flagsA = null;
                flagsB = null;
                heroState = null;
                blockedA = null;
                dataB = null;
                blockedB = null;
                dataD = null;
                blockedC = null;
                // With var_boolean true, steps 0, 3 and 4 keep the tables and texts that survive
                // (the log calls this the minigame case). Step 4 then frees only the listed
                // animation slots instead of reallocating the groups.
                if (!var_boolean) {
                    bonusTable = null;
                    enemyStats = null;
                    collected2 = null;
                    activeFlags = null;
                    slotIndices2 = null;
                }
                byteDataA = null;
                bytesR = null;
                bytesS = null;
                picked = null;
                bytesT = null;
                bytesU = null;
                animBytes = null;
                levelSolved = null;
                animTable = null;
                slotIndices2 = null;
                colorTable = null;
                Level.lightData = null;
                break;
            case 1:
                if (menuItems != null && animations != null) {
                    // The bound is inclusive, so units and animations need unitCount + countE +
                    // bonusCount + 1 entries. Index 13 is cleared with nColor 1.
                    for (int i = 0; i <= unitCount + countE + bonusCount; i++) {
                        if (i == 13) {
                            clearSlot(i, i, menuItems, animations, 1);
                        } else {
                            unloadSlot(i, i, menuItems, animations);
                        }
                        if (units != null) {
                            units[i] = null;
                        }
                    }
                }
                menuItems = null;
                units = null;
                animations = null;
                break;
            case 2:
                if (images2 != null) {
                    for (int i = 0; i < images2.length; i++) {
                        images2[i] = null;
                    }
                    images2 = null;
                }
                if (images != null) {
                    for (int i = 0; i < images.length; i++) {
                        images[i] = null;
                    }
                    images = null;
                }
                break;
            case 3:
                if (!var_boolean) {
                    GloftDEHO.menuTexts = null;
                    GloftDEHO.dialogTexts = null;
                    GloftDEHO.itemTexts = null;
                    GloftDEHO.questTexts = null;
                    GloftDEHO.hintTexts = null;
                    GloftDEHO.skillTexts = null;
                    GloftDEHO.enemyTexts = null;
                    GloftDEHO.helpTexts = null;
                    GloftDEHO.creditTexts = null;
                }
                break;
            case 4:
                if (!var_boolean) {
                    resetGroups(true);
                    tiles = null;
                    System.gc();
                    if (tiles != null) {
                        tiles = null;
                    }
                    // These sizes match the highest indices the loaders use: tiles 12, frames 73,
                    // buttons 6, dialogLabels 16 and buttons2 5.
                    tiles = new Sprite[13];
                    System.gc();
                    if (frames != null) {
                        frames = null;
                    }
                    frames = new Sprite2[74];
                    if (buttons != null) {
                        buttons = null;
                    }
                    buttons = new Sprite[7];
                    if (dialogLabels != null) {
                        dialogLabels = null;
                    }
                    dialogLabels = new Sprite[17];
                    if (buttons2 != null) {
                        buttons2 = null;
                    }
                    buttons2 = new Sprite[6];
                } else {
                    // This list mirrors createSprite calls in loadGroupR, loadGroupST and
                    // loadGroupUAll. Keep it in step with them when slots change.
                    unloadSlot(0, 13, buttons, frames);
                    unloadSlot(0, 14, buttons, frames);
                    unloadSlot(4, 15, buttons, frames);
                    unloadSlot(3, 51, buttons, frames);
                    unloadSlot(3, 52, buttons, frames);
                    unloadSlot(5, 65, buttons, frames);
                    unloadSlot(1, 64, buttons, frames);
                    unloadSlot(2, 67, buttons, frames);
                    unloadSlot(6, 66, buttons, frames);
                    unloadSlot(16, 35, dialogLabels, frames);
                    unloadSlot(3, 41, buttons2, frames);
                    unloadSlot(5, 53, buttons2, frames);
                    unloadSlot(12, 72, tiles, frames);
                    unloadSlot(12, 73, tiles, frames);
                }
                break;
            case 5:
                Level.releaseObjects();
                Level.tileImages = null;
                Level.tileFlags = null;
                Level.layerData = null;
                Level.mapData = null;
                Level.tileSet = null;
                Level.tileRows = null;
                Level.tileTypes = null;
                Level.triggerData = null;
                Level.triggerFlags = null;
                Level.pathData = null;
                Level.objectTypes = null;
                Level.objectFlags = null;
                Level.doorData = null;
                Level.doorFlags = null;
                Level.objectData = null;
                break;
            case 7:
                try {
                    // A failing closePack is ignored so the unload sequence still advances.
                    GloftDEHO.closePack();
                } catch (Exception e) {
                }
                Sprite.Camera = null;
                if (images != null) {
                    images = null;
                }
                images = new Image[5];
                if (images2 != null) {
                    images2 = null;
                }
                images2 = new Image[1];
                break;
            default:
                break;
        }
        System.gc();
        Log.write(new StringBuffer().append("MASSIVE UNLOAD MINIGAME=").append(var_boolean).append(" STEP ").append(commandId).toString());
        // Each call advances one step whatever happened, so the caller repeats calls until the
        // sequence wraps.
        commandId++;
        if (commandId == 8) {
            commandId = -1;
        }
    }

    static final void loadDefault() throws Exception {
        loadGroupR(true);
    }

    static final void loadGroupR(boolean load) throws Exception {
        drawLabeledIcon(0, 0, buttons, "/8", 1, true, false, load);
        drawLabeledText(1, 0, buttons, "/8", false, false, load);
        drawLabeledText(2, 0, buttons, "/8", false, false, load);
        drawLabeledIcon(3, 0, buttons, "/8", 1, false, false, load);
        drawLabeledIcon(4, 0, buttons, "/8", 1, false, false, load);
        drawLabeledIcon(5, 0, buttons, "/8", 1, false, false, load);
        drawLabeledIcon(6, 0, buttons, "/8", 1, false, true, load);
        // With load false only the icon and text loads run and no animation slots are created.
        if (load) {
            createSprite(0, 13, buttons, frames);
            createSprite(0, 14, buttons, frames);
            createSprite(4, 15, buttons, frames);
            createSprite(3, 51, buttons, frames);
            createSprite(3, 52, buttons, frames);
            createSprite(5, 65, buttons, frames);
            createSprite(1, 64, buttons, frames);
            createSprite(2, 67, buttons, frames);
            createSprite(6, 66, buttons, frames);
        }
        System.gc();
    }

    static final void loadMenuAssets() throws Exception {
        loadGroupST(true);
    }

    static final void loadGroupST(boolean load) throws Exception {
        GloftDEHO.openPack("/11");
        loadingMenu = true;
        for (int ii = 0; ii < 16; ii++) {
            // Only indices found in dataB are loaded. Indices 11 and 13 set activeWeapon before
            // loading their row.
            if (!isNotInList(dataB, ii)) {
                if (ii == 11) {
                    activeWeapon = 0;
                    drawLabeledIcon(11, 0, dialogLabels, "/11", 2, false, false, load);
                    drawIconRow(11, 0, dialogLabels);
                } else if (ii == 13) {
                    activeWeapon = 1;
                    drawLabeledIcon(13, 0, dialogLabels, "/11", 2, false, false, load);
                    drawIconRow(13, 1, dialogLabels);
                } else {
                    drawLabeledIcon(0 + ii, 0, dialogLabels, "/11", 1, false, false, load);
                }
            }
        }
        drawLabeledIcon(16, 0, dialogLabels, "/11", 1, false, false, load);
        loadingMenu = false;
        GloftDEHO.closePack();
        GloftDEHO.openPack("/12");
        drawLabeledIcon(0, 0, buttons2, "/12", 1, false, false, load);
        drawLabeledText(1, 0, buttons2, "/12", false, false, load);
        drawLabeledIcon(2, 0, buttons2, "/12", 1, false, false, load);
        drawLabeledIcon(3, 0, buttons2, "/12", 1, false, false, load);
        drawLabeledIcon(5, 0, buttons2, "/12", 2, false, false, load);
        GloftDEHO.closePack();
        if (load) {
            createSprite(1, 11, buttons2, frames);
            createSprite(1, 12, buttons2, frames);
            // Sprites are created for all 16 label types, including ones the dataB filter skipped
            // above.
            for (int ii = 0; ii < 16; ii++) {
                createSprite(0 + ii, 19 + ii, dialogLabels, frames);
            }
            createSprite(16, 35, dialogLabels, frames);
            createSprite(0, 8, buttons2, frames);
            createSprite(0, 9, buttons2, frames);
            createSprite(3, 41, buttons2, frames);
            createSprite(2, 36, buttons2, frames);
            createSprite(2, 37, buttons2, frames);
            createSprite(2, 39, buttons2, frames);
            createSprite(2, 10, buttons2, frames);
            createSprite(2, 5, buttons2, frames);
            createSprite(5, 53, buttons2, frames);
        }
        System.gc();
    }

    static final void resetGroups(boolean c) {
        dialogLabels = null;
        buttons2 = null;
        System.gc();
        if (dialogLabels != null) {
            dialogLabels = null;
        }
        dialogLabels = new Sprite[17];
        if (buttons2 != null) {
            buttons2 = null;
        }
        buttons2 = new Sprite[6];
    }

    static final void loadGroupU() throws Exception {
        loadGroupUAll(true);
    }

    static final void loadGroupUAll(boolean loadSP) throws Exception {
        GloftDEHO.openPack("/10");
        drawLabeledIcon(0, 0, tiles, "/10", 1, false, false, loadSP);
        drawLabeledIcon(1, 1, tiles, "/10", 1, false, false, loadSP);
        drawLabeledIcon(2, 0, tiles, "/10", 1, false, false, loadSP);
        drawLabeledIcon(3, 0, tiles, "/10", 2, false, false, loadSP);
        drawLabeledIcon(12, 0, tiles, "/10", 4, false, false, loadSP);
        GloftDEHO.closePack();
        GloftDEHO.openPack("/12");
        // The temporary arrays are sized like buttons2 and dialogLabels, so the same indices can
        // be loaded and then copied into tiles 4 to 11.
        Sprite[] arr = new Sprite[6];
        drawLabeledIcon(2, 0, arr, "/12", 1, false, false, loadSP);
        tiles[4] = arr[2];
        GloftDEHO.closePack();
        GloftDEHO.openPack("/11");
        Sprite[] arr2 = new Sprite[17];
        drawLabeledIcon(0, 0, arr2, "/11", 1, false, false, loadSP);
        drawLabeledIcon(1, 0, arr2, "/11", 1, false, false, loadSP);
        drawLabeledIcon(2, 0, arr2, "/11", 1, false, false, loadSP);
        drawLabeledIcon(3, 0, arr2, "/11", 1, false, false, loadSP);
        drawLabeledIcon(4, 0, arr2, "/11", 1, false, false, loadSP);
        drawLabeledIcon(6, 0, arr2, "/11", 1, false, false, loadSP);
        drawLabeledIcon(16, 0, arr2, "/11", 1, false, false, loadSP);
        GloftDEHO.closePack();
        tiles[5] = arr2[0];
        tiles[6] = arr2[1];
        tiles[7] = arr2[2];
        tiles[8] = arr2[3];
        tiles[10] = arr2[4];
        tiles[9] = arr2[6];
        tiles[11] = arr2[16];
        if (loadSP) {
            createSprite(0, 68, tiles, frames);
            createSprite(0, 70, tiles, frames);
            createSprite(1, 69, tiles, frames);
            createSprite(2, 71, tiles, frames);
            createSprite(3, 53, tiles, frames);
            createSprite(4, 36, tiles, frames);
            createSprite(4, 37, tiles, frames);
            createSprite(5, 19, tiles, frames);
            createSprite(6, 20, tiles, frames);
            createSprite(7, 21, tiles, frames);
            createSprite(8, 22, tiles, frames);
            createSprite(9, 25, tiles, frames);
            createSprite(10, 23, tiles, frames);
            createSprite(12, 72, tiles, frames);
            createSprite(12, 73, tiles, frames);
            createSprite(11, 35, tiles, frames);
        }
        GloftDEHO.closePack();
    }

}
