import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

/* static fields (flat global state) */

    static boolean forceRedraw;
    static boolean active;

    static Unit[] units;

    static boolean running;

    static int subState;
    static int gameState;
    static int nextState = -1;

    static boolean repaintNeeded;
    static int frameCounter;

    static Sprite[] dialogLabels;
    static Sprite[] tiles;
    static Sprite[] menuItems;
    static Sprite[] buttonSprites;
    static Sprite2[] frames;
    static Sprite[] fonts;

    static boolean soundEnabled;
    static boolean cameraLocked;
    static boolean fireHeld;
    static boolean levelComplete;
    static boolean gameOver;

    static int levelIndex;
    static int activeIndex;
    static int menuSelection;
    static int selectedItem;

    /** Time at which the highlighted list entry was chosen. */
    static int actionCount;

    /** Active blink toggle for visual feedback. */
    static boolean blinkState = false;

    /** Timestamp at which the option menu got blocked. */
    static int blockedAt;
    /** Whether the option menu is currently blocked. */
    static boolean blocked;

    static int baseBonus = 0;

    static byte[] iconMap = {4, 0, 2, 1, 0, 0, 0, 1, 3, 1, 1, 2, 3, 4, 4, 1, 2, 0, 2, 2, 3, 3, 3, 2};

    /** Cost of each entry of the option menu. */
    static int[] costTable = {10, 15, 20, 25, 30, 0};

    static int cursorDir;
    static boolean isLeft;

    static boolean animating;
    static int lastSelected;
    static boolean animating2;

    static boolean scrollDirty;

    static int panelWidth;

    /** Whether the list panel height has been measured. */
    static boolean isEnabled;
    static int panelHeight;
    static int headerHeight;
    static int menuIndex;

    static int scrollRange;
    static int scrollY2;
    static int fadeStart;
    static int scrollStep;
    static int camTargetX;
    static int camTargetY;
    static int actionStartTime;

    /**
     * Runs 0 to 10 across the loading bar; values above 10 keep the bar full.
     */
    static int progressPercent;
    static int loadCount;
    static boolean backgroundDrawn;

    /** Whether a status message is being displayed */
    static boolean busy2;
    static int msgX;
    static int msgY;
    static boolean hasPendingSub;

    static int totalHeight;

    /** Offset into the text/resource tables for the current dialog. */
    static int listStart;

    /** Number of entries in the current dialog. */
    static int listCount;

    /** Current highlighted dialog entry index. */
    static int currentIndex;

    static int finalIndex;

    /** First visible entry when the list is scrolled. */
    static int listScroll;

    /** True once an entry has been chosen and its blink is running. */
    static boolean chosen;

    static int cursorDir2;

    static int iconFrame;

    static int frameValue;
    static int actionValue;

    static int slotCount;

    static int waveX;
    static int waveY;

    static Graphics graphics;

    /**
     * Per-key state bytes; a negative value means the key is pressed.
     */
    static byte[] keyStates;

    static long clockMillis;

    static final void drawListPanel(int frame, boolean drawTable, int fromItem, int count, int selectedIdx, int selectedSubIdx, int x, int y, int w, boolean w2, int count2) throws Exception
    {
        drawListPanelFlags(frame, drawTable, fromItem, count, selectedIdx, selectedSubIdx, x, y, w, w2, count2, false, null);
    }

    static final void drawListPanelFlags(int frame, boolean drawTable, int fromItem, int count, int selectedIdx, int selectedSubIdx, int x, int y, int w, boolean w2, int count2, boolean withFlags, int[] allowedFlags) throws Exception
    {
        drawListPanelFull(frame, drawTable, fromItem, count, selectedIdx, selectedSubIdx, x, y, w, w2, count2, withFlags, allowedFlags, false, false);
    }

    /**
     * Inside this method w is used as the left edge, x as the top edge and y as the panel width,
     * so text wraps at y - 8. drawListPanel and drawListPanelFlags pass their x, y, w into these
     * slots in that order.
     */
    static final void drawListPanelFull(int frame, boolean drawTable, int fromItem, int count, int selectedIdx, int selectedSubIdx, int w, int x, int y, boolean highlightAll, int count2, boolean withFlags, int[] allowedFlags, boolean subText, boolean blink) throws Exception
    {
        // The panel height is measured only once and cached in panelHeight until isEnabled is
        // cleared. A caller that switches to a list with other text or another count must clear
        // isEnabled first, or the frame keeps the old height.
        if(!isEnabled)
        {
            menuIndex = 0;
            headerHeight = 0;
            if(frame != -1)
                headerHeight = countWrapLines(0, GloftDEHO.getString(frame), y-8, subText);

            panelHeight = 8 + headerHeight + 5;

            if(drawTable)
            {
                for(int i = 0; i < count; i ++)
                {
                    panelHeight += 1 + countWrapLines(0, GloftDEHO.getString(fromItem+i), y-8, true);
                }
            }
            isEnabled = true;
        
        }

        drawFramedPanel(w, x, y, panelHeight, false, false, 0, count2);


        updateBlink(500);


        if(frame != -1 && (!blink || (blink && blinkState)))
        {
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(frame), y - 8 , subText), w + 4, x + 4, 20, subText ? 1 : 0);
        }

        if(drawTable)
        {
            for(int i = 0; i < count; i ++)
            {

                // The selected row's text is drawn only when highlightAll is set. Other rows
                // always draw, with style 0; the selected row uses style 1.
                if(i == selectedIdx && highlightAll || i != selectedIdx)
                {
                    // Rows sit on a 17 px pitch below the header: row i starts at x + 4 +
                    // headerHeight + (i + 1) + 16 * i. For example, row 2 starts at x + 39 +
                    // headerHeight, and its text is 2 px lower.
                    fonts[0].drawText(graphics, GloftDEHO.getString(fromItem+i), w + 4 + (frame == -1 ? 0 : 14), x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 2, 20, i == selectedIdx ? 1 : 0);
                }
                // A null allowedFlags shows the right-hand box on every row. Otherwise 0 hides it,
                // -1 shows "X" and any other value is shown as a number. withFlags reads
                // allowedFlags[i], so it needs a non-null array at least count long.
                if(allowedFlags == null || (allowedFlags != null && allowedFlags[i] != 0))
                {
                    if(withFlags)
                    {
                        if(allowedFlags[i] != -1)
                        {
                            drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i), allowedFlags[i]);
                        }
                        else
                        {
                            fonts[0].drawString(graphics, "X", w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 2, 20, 0, true);
                        }
                    }else
                    {
                        // Without flags, only the row at selectedSubIdx gets a box, always showing
                        // 30.
                        if(i == selectedSubIdx)
                        {
                            drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i), 30);
                        }
                    }
                }
            }
            // No cursor sprite is drawn while subState is 165.
            if(subState != 165)
                drawSprite(graphics, 11, 16+(0), w + 4 + (frame == -1 ? 0 : 14), x+4 + headerHeight + (1 * (selectedIdx + 1)) + (16 * selectedIdx), frames, true);

        }

    }

    /**
     * Same measuring and drawing as drawListPanelFull, but only half of the entries are shown at a
     * time. The frame always runs down to y 115, whatever panelHeight holds.
     */
    static final void drawSplitListPanel(int frame, boolean drawTable, int fromItem, int count, int selectedIdx, int selectedSubIdx, int w, int x, int y, boolean highlightAll, int count2, boolean withFlags, int[] allowedFlags, boolean subText, boolean blink) throws Exception
    {
        if(!isEnabled)
        {
            menuIndex = 0;
            headerHeight = 0;
            if(frame != -1)
                headerHeight = countWrapLines(0, GloftDEHO.getString(frame), y-8, subText);

            panelHeight = 8 + headerHeight + 5;

            if(drawTable)
            {
                for(int i = 0; i < count; i ++)
                {
                    panelHeight += 1 + countWrapLines(0, GloftDEHO.getString(fromItem+i), y-8, true);
                }
            }
            isEnabled = true;
        
        }
        drawFramedPanel(w, x, y, 116 - x - 1, false, false, 0, count2);


        updateBlink(500);


        if(frame != -1 && (!blink || (blink && blinkState)))
        {
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getString(frame), y - 8 , subText), w + 4, x + 4, 20, subText ? 1 : 0);
        }

        if(drawTable)
        {
            // The first half is shown in left mode while menuIndex is below 3, or in right mode
            // when cursorDir is 0. Otherwise the second half is shown. With count 6 the halves are
            // entries 0-2 and 3-5; for an odd count, the middle entry falls into the second half.
            if((menuIndex < 3 && isLeft) || (cursorDir == 0 && !isLeft))
            {
                GloftDEHO.drawArrow(graphics, 64, 101, 11, 0, true, true);
                for(int i = 0; i < count/2; i ++)
                {

                    if(i == selectedIdx && highlightAll || i != selectedIdx)
                    {
                        fonts[0].drawText(graphics, GloftDEHO.getString(fromItem+i), w + 4 + (frame == -1 ? 0 : 14), x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 2 + 6, 20, i == selectedIdx ? 1 : 0);
                    }
                    if(allowedFlags == null || (allowedFlags != null && allowedFlags[i] != 0))
                    {
                        if(withFlags)
                        {
                            if(allowedFlags[i] != -1)
                            {
                                drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 6, allowedFlags[i]);
                            }
                            else
                            {
                                fonts[0].drawString(graphics, "X", w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 2 + 6, 20, 0, true);
                            }
                        }else
                        {
                            if(i == selectedSubIdx)
                            {
                                drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i + 1)) + (16 * i) + 6, 30);
                            }
                        }
                    }
                }
                
            }else
            {
                GloftDEHO.drawArrow(graphics, 64, 39, 11, 0, true, false);
                // Second-half rows are re-based to i - count/2, so they reuse the same slot
                // positions as the first half.
                for(int i = count/2; i < count; i ++)
                {

                    if(i == selectedIdx && highlightAll || i != selectedIdx)
                    {
                        fonts[0].drawText(graphics, GloftDEHO.getString(fromItem+i), w + 4 + (frame == -1 ? 0 : 14), x + 4 + headerHeight + (1 * (i-count/2 + 1)) + (16 * (i-count/2)) + 2 + 6, 20, i == selectedIdx ? 1 : 0);
                    }
                    if(allowedFlags == null || (allowedFlags != null && allowedFlags[i] != 0))
                    {
                        if(withFlags)
                        {
                            if(allowedFlags[i] != -1)
                            {
                                drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i-count/2 + 1)) + (16 * (i-count/2)) + 6, allowedFlags[i]);
                            }
                            else
                            {
                                fonts[0].drawString(graphics, "X", w + y - 20 + 3, x + 4 + headerHeight + (1 * (i-count/2 + 1)) + (16 * (i-count/2)) + 2 + 6, 20, 0, true);
                            }
                        }else
                        {
                            if(i == selectedSubIdx)
                            {
                                drawNumberBox(w + y - 20 + 3, x + 4 + headerHeight + (1 * (i-count/2 + 1)) + (16 * (i-count/2)) + 6, 30);
                            }
                        }
                    }
                }
            }
            if(subState != 165)
                drawSprite(graphics, 11, 16+(0), w + 4 + (frame == -1 ? 0 : 14), x+4 + headerHeight + (1 * (selectedIdx + 1)) + (16 * (selectedIdx%(count/2))) + 5, frames, true);

        }
    }

    static final void drawNumberBox(int w, int x, int num)
    {
        // The number is right-aligned to w, and its box sprite sits 8 px to the right.
        fonts[0].drawString(graphics, "" + num, w, x + 2, Graphics.TOP | Graphics.RIGHT, 0, true);
        drawSprite(graphics, 52, 2, w + 8, x + 9, frames, true);
    }

    static final void drawSlots(int max, boolean includePackedBits, int mode, int spinAngleHint, boolean selectBefore) throws Exception
    {
        int countH = 0, countV = 0;
        int spinningSelected = 0;
        // Slots are spaced 30 px apart and centred on x 64. For example, max 3 gives x 34, 64 and
        // 94.
        int x = 64 - ((max - 1) * 30 )/ 2;
        for(int i = 0; i < (0+1); i ++)
        {
            for(int j = 0; j < max; j ++)
            {
                if(selectBefore)
                    drawSprite(graphics, GameData.spriteBase+4, 14, x + j * 30 + spinAngleHint, 48 + i * 46, GameData.sprites, true);


                // mode -1 draws every slot and -2 draws those before activeSlot. mode >= 0 draws
                // every slot except mode; with includePackedBits, only slot mode is drawn.
                if(!includePackedBits && mode == -1
                    || !includePackedBits && mode == -2 && j < units[levelIndex].activeSlot 
                    || !includePackedBits && mode >= 0 && mode != j
                    || includePackedBits && mode == j
                    )
                {
                    drawSelectedItem(x + j * 30 + spinAngleHint, 48 + i * 46, true, 7, false);
                }
                // The camera target follows the slot that is highlighted by the same mode rules.
                if(includePackedBits && j == mode || !includePackedBits && mode == -2 && j == units[levelIndex].activeSlot)
                {
                    camTargetX = (x + j * 30) + spinAngleHint;
                    camTargetY = 48 + i * 46;
                }
            }
        }
        // These values set the band area scrollAnimate redraws: rows 2 to 47.
        scrollRange = 46;
        scrollY2 = 2;


    }


    static final boolean scrollAnimate(int mode) throws Exception
    {
        int count = 0;
        int spinAngle;
        // Only every third scanline starts a band, each clipped to 3 px. With scrollY2 2 and
        // scrollRange 46, bands start at y 3, 6, ... 45.
        for(int i =  scrollY2; i <  scrollY2+scrollRange; i ++)
        {
            if((i%3) == 0)
            {

                graphics.setClip(0, i, 128, 3);

                // Each band is shifted sideways by sin(fadeStart) * scrollStep / 2. fadeStart
                // steps 15 per band and wraps modulo 255, so neighbouring bands get different
                // offsets.
                spinAngle = GloftDEHO.toInt(GloftDEHO.sin(fadeStart) * scrollStep / 2);

                drawSlots(slotCount, false, mode, spinAngle, false);

                fadeStart = (fadeStart + 15)%255;

                graphics.setClip(0, 0, 128, 116);


                int spinningSelected = 0;


                // A black bar centred on the band grows from 0 to 4 px over 800 ms. At 800 ms it
                // is taller than the 3 px band, so the band is covered.
                spinningSelected = (4 * elapsedSince(actionStartTime) ) / 800; 
                fillRectColor(0, i-spinningSelected/2, 128, spinningSelected, 0x000000);

            }
        }

        // The unshifted slots are drawn last, so the slot picked by mode sits on top of the
        // shifted bands.
        drawSlots(slotCount, true, mode, 0, false);

        // scrollStep ramps linearly from 0 to 12 over 800 ms; at 400 ms it is 6. After 800 ms it
        // is pinned at 12 and the method returns true.
        scrollStep = (12 * elapsedSince(actionStartTime) ) / 800;

        if(elapsedSince(actionStartTime) > 800)
        {
            scrollStep = 12;
            return true;
        }
        return false;
    }

    static final void drawSelectedItem(int x, int y, boolean willDraw, int countV, boolean static_7) throws Exception
    {
            // The frame is overwritten unless willDraw is false and countV is -1; in that case the
            // sprite keeps its current frame.
            if(willDraw || (willDraw == false && countV != -1))
                GameData.sprites[GameData.spriteBase+3].frame = countV;

            drawSprite(graphics, GameData.spriteBase+3, 17, x, y, GameData.sprites, true);


    }

    static final void drawMenuBackground(boolean withImage, boolean hideScore) throws Exception
    {
        // The static top part is drawn once and then kept until backgroundDrawn is cleared or
        // forceRedraw is set. The progress bar below is redrawn on every call.
        if(!backgroundDrawn || forceRedraw)
        {


            drawSmallDialog(false, -1);

            fillRectColor(0, 0, 128, 56, 0xffffff);
            fillRectColor(0, 43, 128, 2, 0x87ccff);
            drawLineColor(0, 56, 128, 56, 0x6090e8);
            drawLineColor(0, 57, 128, 57, 0x000000);


            if(!withImage && !hideScore)
            {
                fonts[0].drawString(graphics, GloftDEHO.getString(96), 64, 22, Graphics.TOP | Graphics.HCENTER, 0, true);
            }else
            {
                fonts[0].drawString(graphics, GloftDEHO.getString(96), 128-4, 25, Graphics.TOP | Graphics.RIGHT, 0, true);
            }


            if(withImage)
                if(frames[19+iconMap[GameData.difficulty]] != null)
                    drawSprite(graphics, 19+iconMap[GameData.difficulty], 0, 0, 42, frames, true);

            backgroundDrawn = true;
        }

        fillRectColor( 8, 104, 112, 6, 0xffffff);
        int spinFrame;

        // The bar grows 11 px per progressPercent step and is capped at 110. For example, 5 gives
        // 55 and 10 or more fills it.
        if((spinFrame = (110 * progressPercent) / 10 ) > 110)
            spinFrame = 110;

        fillRectColor(9, 105, spinFrame, 4, 0xcc1212);

        // On every multiple of 11, including 0, loadCount is reset and at once replaced with the
        // string id 115 + difficulty.
        if(progressPercent % 11 == 0)
            loadCount = -1;


        if(loadCount == -1)
            loadCount = 115+GameData.difficulty;

        String score = null;
        int hwidth = 0, hheight = 0;

        if(withImage)
        {
            score = wrapText(0, GloftDEHO.getString(loadCount), 114, false);
            hwidth = countWrapLines(0, GloftDEHO.getString(loadCount), 124, false);
            hheight = fonts[0].getLineHeight() + (fonts[0].widths[0]&0xFF) + 1;
        }

        if(withImage)
            drawRoundPanel(72, 52, 1);

        if(withImage)
        {
            if(loadCount != -1)
            {
                fonts[0].drawText(graphics, score, 64, 74 - hheight/2 + 1 - 5 - 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                fonts[0].drawText(graphics, GloftDEHO.getString(26+iconMap[GameData.difficulty]), 128-6, 74 + hwidth/2 - hheight/2 + 1 - 7 - 1, Graphics.TOP | Graphics.RIGHT, 1);
            }
        }

    }

    static final void setMessage(int x, int y, int i, int i2, boolean checkLeft, boolean checkDown)
    {
        // Only the second pair of coordinates and checkDown are stored.
        msgX = i;
        msgY = i2;
        hasPendingSub = checkDown;
        busy2 = true;
    }

    static final void drawKeypadHints(boolean isDlgDisplay) throws Exception
    {
        drawRectColor(4, 21, 119, 73, 0xffffff);
        if(isDlgDisplay == false)
        {
            graphics.setColor(0xf84422);
            graphics.fillRect(1, 53, 9, 9);
            graphics.fillRect(119, 53, 8, 9);

            graphics.fillRect(60, 18, 9, 8);
            graphics.fillRect(60, 90, 9, 8);

            Sprite.bold = true;

            // Each digit is drawn twice, first with style 0 and then with style 1 at a one-pixel
            // offset. Sprite.bold is set before each label.
            fonts[0].drawString(graphics, "4", 4, 63, Graphics.LEFT | Graphics.VCENTER, 0, true);

            Sprite.bold = true;

            fonts[0].drawString(graphics, "6", 128, 63, Graphics.RIGHT | Graphics.VCENTER, 0, true);

            Sprite.bold = true;

            fonts[0].drawString(graphics, "2", 66, 20, Graphics.TOP | Graphics.HCENTER, 0, true);

            Sprite.bold = true;

            fonts[0].drawString(graphics, "8", 66, 107, Graphics.BOTTOM | Graphics.HCENTER, 0, true);


            Sprite.bold = true;

            fonts[0].drawString(graphics, "4", 3, 62, Graphics.LEFT | Graphics.VCENTER, 1, true);

            Sprite.bold = true;

            fonts[0].drawString(graphics, "6", 127, 62, Graphics.RIGHT | Graphics.VCENTER, 1, true);

            Sprite.bold = true;

            fonts[0].drawString(graphics, "2", 65, 19, Graphics.TOP | Graphics.HCENTER, 1, true);

            Sprite.bold = true;

            fonts[0].drawString(graphics, "8", 66, 108, Graphics.BOTTOM | Graphics.HCENTER, 1, true);
        }
        graphics.setClip(0, 0, 128, 116);
    }

    static final void drawHeaderTitle(boolean isSmallDialog) throws Exception
    {
        drawTitleBar(isSmallDialog, 25);
    }

    static final void drawTitleBar(boolean isSmallDialog, int titleResId) throws Exception
    {
        drawTitleBarCore(isSmallDialog, titleResId, 3, 99, false);
    }

    static final void drawTitleBarCore(boolean isSmallDialog, int titleResId, int x, int y, boolean asPopup) throws Exception
    {
        if(isSmallDialog)
        {
            fonts[0].drawString(graphics, GloftDEHO.getString(titleResId), 2, 112, Graphics.BOTTOM | Graphics.LEFT, 0, true);
            return;
        }

        fonts[0].measureText(GloftDEHO.getString(titleResId));

        // panelWidth is taken from Sprite.maxWidth as it stands after measureText, plus 4 px.
        panelWidth = Sprite.maxWidth + 4;

        int offset = 0;
        // A popup bar is centred on x rather than starting there.
        if(asPopup)
            offset = panelWidth/2;

        drawRectColor(x+1-offset, y, panelWidth-3, 14+1+1, 0x000000);
        fillRectColor(x-offset, y, panelWidth, 14+1+1, 0xef3665);

        fonts[0].drawString(graphics, GloftDEHO.getString(titleResId), x+2-offset, y, Graphics.TOP | Graphics.LEFT, 1, true);
    }

    static final void drawLevelIcon()
    {
        if(cameraLocked)
            return;
        if(units[levelIndex].health > 0)
        {
            // The concentric filled circles are drawn only while the unit has health. Otherwise
            // sprite 13 is reset and scrollDirty cleared.
            fillArcColor(136, 146, 36, 36, 0, 360, 0xffffff);
            fillArcColor(137, 147, 34, 34, 0, 360, 0x109fff);
            fillArcColor(140, 150, 28, 28, 0, 360, 0xffffff);
            // iconFrame is 1-based: 1 selects frame 7.
            drawSprite(graphics, 13, 7 + (iconFrame - 1), 153, 88, frames, true);
            return;
        }
        resetSprite(13);
        scrollDirty = false;
    }

    static final void drawBanner(int type)
    {
        drawBannerAt(type, 0);
    }

    static final void drawBannerAt(int type, int yOffset)
    {
        drawBannerBox(type, yOffset, 12);
    }

    static final void drawBannerBox(int type, int yOffset, int height)
    {
        fillRectColor(0, 84-yOffset, 128, 2, 0xffffff);
        fillRectColor(0, 86-yOffset, 128, 18, 0x000000);
        // The inner band is centred on y 95 minus yOffset. For example, height 12 gives a top of
        // 89 and 8 px of height.
        fillRectColor(0, 95-height/2-yOffset, 128, height-4, 0xaeb8fc);
        drawSprite(graphics, 35, type, 0, 116-yOffset-4+2, frames, true);
    }

    static final void animateWave(int height, int type, int color, boolean isScrollingDown) throws Exception
    {
        boolean endReached = false;
        waveX = 0;
        // The band is centred vertically in the 116 px area; for example, height 40 gives a top of
        // 38.
        waveY  = (116-height)/2;
        int count = 0;

        fillRectColor(0, (116-height)/2, 128, height, color);

        // The whole sweep runs inside one call. Columns advance 5 px until x passes 128, and each
        // column's rows start 1 px lower, wrapping within 8 px.
        while(!endReached)
        {
            int tempx = waveX;
            for(int tempy = waveY; tempy <= ((116-height)/2 + height); tempy += 8)
            {
                if(isScrollingDown)
                {
                    // When scrolling down, tiles inside the inner rectangle (17 < x < 117, 8 < y <
                    // 98) are skipped, so only a border is painted.
                    if( !(tempx > 17 && tempx < 117 && tempy > 8 && tempy < 98))
                    {
                        drawSprite(graphics, 65, 0, tempx, tempy, frames, true);
                    }
                }
                else
                    drawSprite(graphics, 65, 0, tempx, tempy, frames, true);
            }
            waveX += 5;
            waveY += 1;
            if((waveY - (116-height)/2) >= 8)
                waveY = (116-height)/2;
            endReached = waveX > 128;
        }
    }

    static final void prepareList(int nentries) throws Exception {
        totalHeight = 0;
        findTableEntry(nentries, 19);
        readTableEntry();
        // listStart and listCount come from frameValue and actionValue as left by readTableEntry.
        listStart = frameValue;
        listCount = actionValue;

        for (int i = 0; i < listCount; i++)
            totalHeight += countWrapLines(0, GloftDEHO.getTableString(listStart + i, 2), 113-4, false);

        // This adds an 8 px gap between entries plus 16 px padding. For example, 3 entries add 16
        // + 16. With listCount 0 the gap term is -8.
        totalHeight += (8) * (actionValue - 1);
        totalHeight += 16;
    }

    /**
     * Returns {@code true} once the list should close: in read-only mode
     * ({@code dismissOnly}) as soon as key 5 is pressed, otherwise once the
     * chosen entry has blinked for more than 1050 ms.
     */
    static final boolean handleListInput(boolean dismissOnly) throws Exception
    {
        // A key counts as pressed when its state byte is negative. Index 1 moves up, 2 moves down
        // and 5 chooses. Up and down are ignored once an entry is chosen or in read-only mode.
        if ((int)keyStates[1] < 0 && !chosen && !dismissOnly)
        {
            currentIndex--;
            if (currentIndex < 0) currentIndex = 0;
            if (currentIndex < 2) listScroll = 0;
        }
        else if ((int)keyStates[2] < 0 && !chosen && !dismissOnly)
        {
            currentIndex++;
            if (currentIndex > listCount - 1) currentIndex = listCount - 1;
            // Scrolling keeps the highlighted entry second from the top. For example, currentIndex
            // 4 gives listScroll 3, while indexes 0 and 1 keep listScroll at 0.
            if (currentIndex >= 2) listScroll = currentIndex - 1;
        }
        else if ((int)keyStates[5] < 0)
        {
            // Read-only mode closes at once.
            if (dismissOnly) return true;
            chosen    = true;
            setBlinkState(true);

            // The choice time is stored truncated to int. The blink then runs until
            // elapsedSince(actionCount) passes 1050 ms.
            actionCount = (int)clockMillis;
        }

        // Nothing in this method clears chosen, so the caller must reset it before reopening the
        // list.
        if (chosen && !dismissOnly)
        {
            updateBlink(200);

            if (elapsedSince(actionCount) > 1050)
                return true;
        }

        if (dismissOnly)
            drawRoundPanel(60, 35, 2);
        else
            drawRoundPanel(65, 54, 2);

        if (dismissOnly)
        {
            // Read-only form: a single icon (base 40) + wrapped text.

            drawSprite(graphics, 5, 40 + finalIndex, 5, 60, frames, true);
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getTableString(listStart + finalIndex, 2), 113-4, false), 15, 60, Graphics.LEFT | Graphics.VCENTER, 0);
        }
        else
        {
            int hdiff;
            if ((hdiff = (currentIndex - listScroll)) == (currentIndex - listScroll))
            {

                // not blinking or blink on
                if (!chosen || (chosen && blinkState))
                {
                    fillRectColor(0, 41, 128, 48, 0xa9daff);

                }
            }

            if ((hdiff != (currentIndex - listScroll)) || !chosen || (chosen && blinkState))
            {
                drawSprite(graphics, 5, 48 - 8 + (hdiff + listScroll), 5, 68, frames, true);
            }

            // The text y works out to 65 for the top visible row and 64 otherwise.
            fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getTableString(listStart + listScroll + hdiff, 2), 96, false), 15, 60 + (hdiff == 0 ? 1 : 0) - 17 + 21, Graphics.LEFT | Graphics.VCENTER, 0);



            // When three or more entries remain from listScroll, the middle rows show both arrows.
            // The first visible row shows only the lower arrow, and the last only the upper one.
            if(listCount - listScroll >= 3)
            {
                if(hdiff == 0)
                    GloftDEHO.drawArrow(graphics, 5, 44+43, 6, 0, true, true);
                else if(hdiff == listCount - listScroll - 1)
                    GloftDEHO.drawArrow(graphics, 5, 44, 6, 0, true, false);
                else
                {
                    GloftDEHO.drawArrow(graphics, 5, 44, 6, 0, true, false);
                    GloftDEHO.drawArrow(graphics, 5, 44+43, 6, 0, true, true);
                }
            }
            else
            {
                if(hdiff == 0)
                    GloftDEHO.drawArrow(graphics, 5, 44+43, 6, 0, true, true);
                else if(hdiff == 1)
                    GloftDEHO.drawArrow(graphics, 5, 44, 6, 0, true, false);
            }
        }
        return false;
    }

    static final void setPending(int index, int nextIndex)
    {
        animating = true;
        cursorDir2 = index;
        lastSelected = nextIndex;
        animating2 = false;

    }

    static final void clearPending()
    {
        animating = true;
        cursorDir2 = -1;
        lastSelected = -1;
    }

    static final void drawRow(boolean isActive, boolean inProgress, int index) throws Exception
    {
        int spinningSelected = 0;
        int y = 13 + index * 16;
        if(isActive)
        {
            fillRectColor(0, y+4, 128, 15, 0x70a8f0);
            fonts[0].drawString(graphics, GloftDEHO.getString(244+index), 7, y + 2 + 5 - 4, Graphics.TOP | Graphics.LEFT, 1, true);
        }
    }

    static final void drawStatus(int index, boolean ready, boolean isPaused, boolean errorVisible, boolean isPlaying, int hiddenNumberRes, int spinAngle) throws Exception
    {
        int spinningSelected = 0;
        if(hiddenNumberRes != -1 || spinAngle != -1)
        {

            fillRectColor(0, 80, 128, 16, 0xa9daff);
        
            fonts[0].drawText(graphics, GloftDEHO.getString(hiddenNumberRes)+": +"+(spinAngle), 10, 80, Graphics.TOP | Graphics.LEFT, 0);
        }

        if(!errorVisible)
        {
            fonts[0].drawText(graphics, GloftDEHO.getString(259), 10, 103, Graphics.LEFT | Graphics.VCENTER, 1);
        }
        else
        {
            // The text is drawn only on calls where updateBlink returns true.
            if(updateBlink(500))
            {

                fonts[0].drawString(graphics, GloftDEHO.getString(9), 10, 103, Graphics.LEFT | Graphics.VCENTER, 1, true);

            }
        }

        if(isPlaying)
        {
            drawCenteredButton(baseBonus, 128-32, 99, isPaused);
        }

    }

    static final void drawItemRow(int iconVert) throws Exception
    {


        fonts[0].drawString(graphics, GloftDEHO.getString(257), 64, 92-iconVert-2, Graphics.TOP | Graphics.HCENTER, 1, false);

        int hspace = 19+1;
        // The row width is slotCount * 20 - 1, centred on x 64. For example, 4 slots give 79, with
        // the first icon at x 34.
        int hwidth = (slotCount * hspace) - 1 ;

        if(elapsedSince(actionStartTime) < 2000)
            updateBlink(200);

        for(int i = 0; i < slotCount; i ++)
        {
            // Slots before activeSlot use frame 17 and slots after it use 18. The active slot
            // alternates with the blink during the first 2000 ms, then stays on 17.
            if(i >= units[levelIndex].activeSlot && (i != units[levelIndex].activeSlot || (((elapsedSince(actionStartTime)) >= 2000 || !blinkState) && elapsedSince(actionStartTime) <= 2000)))
                drawSprite(graphics, 39, 16+2, 64 - (hwidth)/2 + i * (hspace) + 9, 114 - iconVert, frames, true);
            else
                drawSprite(graphics, 39, 17, 64 - (hwidth)/2 + i * (hspace) + 9, 114 - iconVert, frames, true);
        }
    }

    static final void drawItemRowLower(int yOffset) throws Exception {

        fonts[0].drawString(graphics, GloftDEHO.getString(257), 64, 92-yOffset-2 + 4, Graphics.TOP | Graphics.HCENTER, 1, false);


        int hspace = 19+1;
        int hwidth = (slotCount * hspace) - 1 ;

        if(elapsedSince(actionStartTime) < 2000)
            updateBlink(200);

        for(int i = 0; i < slotCount; i ++)
        {
            if(i >= units[levelIndex].activeSlot && (i != units[levelIndex].activeSlot || (((elapsedSince(actionStartTime)) >= 2000 || !blinkState) && elapsedSince(actionStartTime) <= 2000)))
                drawSprite(graphics, 39, 16+2, 64 - (hwidth)/2 + i * (hspace) + 9, 114 - yOffset + 6, frames, true);
            else
                drawSprite(graphics, 39, 17, 64 - (hwidth)/2 + i * (hspace) + 9, 114 - yOffset + 6, frames, true);
        }
    }


    static final void runIntroAnimation(boolean isDHUnit) throws Exception
    {
        // The costs are copied so that marking entries unavailable leaves costTable unchanged.
        int[] buddy = new int[costTable.length];

        for(int i = 0; i < buddy.length; i ++)
            buddy[i] = costTable[i];

        // A -1 cost shows as "X" in the split list panel.
        if(units[activeIndex].upgraded != 0)// entries 2 and 4 are unavailable for an upgraded unit
        {
            buddy[2] = -1;
            buddy[4] = -1;
        }

        if(!blocked)
        {
            // The player needs at least the cost of entry 0, or isDHUnit must be set, to get the
            // left-mode list. Otherwise the cursor is forced to entry 5, and keys 1 and 2 pick
            // which half is shown.
            if(units[levelIndex].gold >= buddy[0] || isDHUnit)
            {
                isLeft = true;
                drawSplitListPanel(248, true, 249, 6, menuIndex, -1, 0, 17, 128, true, 0, true, buddy, false, true);
            }
            else
            {
                isLeft = false;
                
                if(keyStates[1] < 0)
                    cursorDir = 0;
                else if(keyStates[2] < 0)
                    cursorDir = 1;
                menuIndex = 5;

                drawSplitListPanel(256, true, 249, 6, menuIndex, -1, 0, 17, 128, true, 0, true, buddy, false, true);
            }
        }
        else
        {
            // The blocked message shows for 2000 ms after blockedAt, then the block is lifted on
            // the next call.
            if((int)(clockMillis - blockedAt) <= 2000)
            {
                drawMessage(255, 0);
            }
            else
            {
                blocked = false;
            }
        }
    }
}
