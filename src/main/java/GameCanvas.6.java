import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	static int screenState;

	// menu / ui render state
	static boolean forceRedraw;
	static boolean soundEnabled;
	static Unit[] units;
	static Sprite2[] animations;
	static boolean busy2;
	static int subState;

	static int selectedIndex;
	static int cursorY2 = -1;
	static int tickCount = 0;
	static int progress;
	static Sprite[] menuItems;
	static Sprite[] dialogLabels;
	static Sprite[] buttons2;
	static Sprite[] tiles;
	static Sprite2[] frames;
	static Sprite[] fonts;
	static Image[] images;
	static Image[] images2;
	static boolean displayActive;
	static final int W = 128;
	static final int H = 116;

	static boolean animating3;

	static int animFrame;

	static int animFrame2;
	static boolean dialogOpen;
	static boolean cameraLocked;

	static int hitCount;
	static int levelIndex;
	static int activeIndex;
	static int unitCount;
	static boolean actionPending;
	static boolean isDefending;

	static boolean frozen;
	static int lastTickTime;

	static boolean debugLog;
	static int selectedRow;
	/**
	 * First byte of each row is its subrow count; the remaining bytes are per-subrow icon ids read
	 * by updateLevelSelect.
	 */
	static byte[][] menuLayout = {{0x01, 0},
		{0x03, 18, 17, 99},
		{0x03, 13, 15, 13},
		{0x04, 16, 15, 13, 16},
		{0x03, 98, 97, 13},
		{0x04, 0, 0, 0, 0}};

	static byte[] blockedC;
	static int backdropId;
	static boolean isBlocked;
	static int menuIndex;
	static int startTime3;

	static int messageId;
	static byte cursorPos;

	static byte lastSelection;
	static boolean needsRefresh;

	static boolean fireHeld2;
	static int[] pendingArgs;
	static boolean isSuspended;
	static int lastKeyCode;

	public static boolean forceRedraw2;

	static int subRow;

	static byte commandId;

	static int bonusLevel;
	static Graphics graphics;
	static byte[] keyStates;
	static long clockMillis;

	/**
	 * Costs for levels 0..5, where level 5 costs nothing. Returns -1 when the unit's xp is below
	 * the cost: at level 2, xp 19 gives -1 and xp 20 gives 20. Levels outside 0..5 throw.
	 */
	static final int getUpgradeCost(int id, int level) {
		final int all[] = {10, 15, 20, 25, 30, 0};
		if (units[id].xp < all[level])
			return -1;
		return all[level];
	}

	static final void drawCenteredButton(int arg, int scy, int id, boolean sel) {
		drawNumber(scy + drawDigits(arg, 0, 5, 52, ~0) / 2, id, arg, 0, 5, 52, ~0, sel);
	}

	/**
	 * With H 116, the band covers y 96..110 and a black line is drawn at y 111.
	 */
	static final void drawFooter(int bg) {
		fillRect(0, H - 20, W, 15, bg);
		fillRect(0, H - 5, W, 1, 0);
	}

	static final void drawLevelBadge(int origY) {
		// The badge is drawn only for a positive value and only while neither suspended nor
		// defending.
		if (origY > 0 && !isSuspended && !isDefending) {
			drawBox(W - 34, H - 42, 23, 18, false, false, 0, 1);
			drawSpriteFrame(graphics, 37, 11, W - 11, H - 24, frames, true);
			int badgeColor = 0;
			int bx = 0;
			int by = 0;
			int tri = 0;
			fillRect(W - 31, H - 37, 7, 9, 16777215);
			drawLine(W - 30, H - 37, W - 26, H - 37, 12695729);
			drawLine(W - 31, H - 36, W - 31, H - 29, 12695729);
			drawLine(W - 31, H - 29, W - 25, H - 29, 12695729);
			drawLine(W - 30, H - 29, W - 26, H - 29, 5832774);
			drawLine(W - 25, H - 36, W - 25, H - 30, 7696750);
			Sprite.textFlag = true;
			fonts[0].drawText(graphics, "?", 101, 89, 3, 0, true);
			Sprite.textFlag = true;
			fonts[0].drawText(graphics, "X" + origY, W - 21, H - 37, 20, 0, true);
		}
	}

	static final void drawUnitPair() throws Exception {
		// Clip leaves backdropId rows out at both the top and the bottom.
		graphics.setClip(0, backdropId, W, H - 2 * backdropId);
		int count = 0;
		byte id[] = new byte[]{0, 0};
		// Keeps the first two matches, stored as y + 1 because they index units directly. A slot
		// left unfilled stays 0 and resolves to units[0].
		for (int y = 0; y < unitCount; y++) {
			if (!isNotInList(blockedC, y) && count <= 1) {
				id[count++] = (byte) (y + 1);
			}
		}
		Sprite2 f1 = animations[units[id[0]].spriteIds[0]];
		Sprite2 f2 = animations[units[id[1]].spriteIds[0]];
		int scrPos[] = new int[]{0, 0};
		Level.toScreen(units[id[0]].pos[0], units[id[0]].pos[1], scrPos);
		// Positions are fixed point with 8 fractional bits; the +17 moves the anchor 17 px down
		// from the tile point.
		f1.posX = ((scrPos[0] + 0) << 8);
		f1.posY = ((scrPos[1] + 17 + 0) << 8);
		Level.toScreen(units[id[1]].pos[0], units[id[1]].pos[1], scrPos);
		f2.posX = ((scrPos[0] + 0) << 8);
		f2.posY = ((scrPos[1] + 17 + 0) << 8);

		graphics.setClip(0, backdropId, W, H - 2 * backdropId);
		// The sprite with the smaller Y is drawn first so the lower one overlaps it.
		if (f2.posY < f1.posY) {
			if (units[id[1]].state == 0) {
				f2.draw(graphics);
			}
			if (units[id[0]].state == 0) {
				f1.draw(graphics);
			}
		} else {
			if (units[id[0]].state == 0) {
				f1.draw(graphics);
			}
			if (units[id[1]].state == 0) {
				f2.draw(graphics);
			}
		}
		graphics.setClip(0, 0, W, H);
	}

	static final void drawHeaderMenu(boolean flag) throws Exception {

		// With textHeight 8: 91 - 24 + 4 = 71.
		int headerStartY = 91 - 2 * (Sprite.textHeight + 4) + 4;
		if (flag) {
			graphics.setColor(4659743);
			graphics.fillRect(0, 0, W, 27);
			drawSpriteFrame(graphics, 69, 0, W / 2, 10, frames, true);
			fillRect(19, 29, 90, headerStartY + 8, 4659743);
			strokeRect(19, 29, 90, headerStartY + 8, 13571840);
			GloftDEHO.drawTriangle(graphics, W / 2, 31, 6, 16777215, true, false);
			GloftDEHO.drawTriangle(graphics, W / 2, 28 + headerStartY + 7, 6, 16777215, true, true);
		}
		fillRect(20, 36, 89, headerStartY + 8 - 14, 4659743);

		boolean entryEnabled = persistGame(false) && bonusLevel > 0;
		// Starts one entry above the cursor and wraps over seven entries; cursorPos 0 starts at
		// entry 6.
		int idxStart = cursorPos - 1;
		if (idxStart < 0)
			idxStart += 7;
		int val4 = !entryEnabled ? 0 : 1;
		// three visible rows out of seven wrapping entries; entries 1 and 2 are skipped when disabled
		for (int row = 0; row < 3; row++, idxStart++) {
			if (idxStart >= 7)
				idxStart -= 7;
			if (val4 == 0 && idxStart == 1) {
				if (row == 0) {
					idxStart -= 2;
				} else {
					row--;
					continue;
				}
			}
			if (idxStart == 2) {
				if (row == 0 && val4 == 0) {
					idxStart -= 2;
				} else {
					if (row == 0) {
						idxStart--;
					} else {
						row--;
						continue;
					}
				}
			}
			int val3 = 0;
			int spriteHeight = Sprite.textHeight;
			int headerHeight = 0;
			// Rows land at y 46, 62 and 78.
			int posY = (headerHeight + 30 + row * 16 + 10) + 6;
			if (idxStart == cursorPos) {
				int val1 = 0;
				int rectY = posY - 3 - spriteHeight / 2;
				int val2 = 0;
				fillRect(19, rectY + 1, 90, spriteHeight - 2 + 2, 13571840);
			}
			int newIdx = 8 + idxStart;
			boolean flag2 = idxStart == cursorPos;
			int flag3 = 1;
			if (idxStart == 2) {
				flag3 = 2;
			}
			if (val4 == 0 && idxStart == 1) {
				fillRect(20, posY + (val3 - spriteHeight / 2 - 4) + 10, 89, spriteHeight + 4, 0);
			}
			fonts[0].drawText(graphics, GloftDEHO.getFormatted(newIdx, 1), W / 2, posY - 2, 3, flag3, flag2);
		}

	}

	static final void showMainMenu() throws Exception {
		drawChoiceDialog(307);
	}

	static final void drawChoiceDialog(int strId) throws Exception {
		if (screenState != 49 && needsRefresh) {
			needsRefresh = false;
			drawIconRow(2, 0, tiles);
			drawSpriteFrame(graphics, 71, 0, 0, 0, frames, true);
			graphics.setColor(4659743);
			graphics.fillRect(0, 0, W, 27);
			drawSpriteFrame(graphics, 69, 0, W / 2, 10, frames, true);
		}

		final int fixedWidth = 90;
		int prefWidth = fixedWidth;
		fonts[0].setText(GloftDEHO.getString(strId));
		// Dialog grows to fit the text plus 2 px on each side: width 100 gives 104 and x = 64 - 52
		// = 12.
		if (Sprite.textWidth + 2 * 2 > prefWidth) {
			prefWidth = Sprite.textWidth + 2 * 2;
		}
		final int dialogX = W / 2 - prefWidth / 2;
		// In screen state 49 the dialog is painted on black and the header repaint above is
		// skipped.
		if (screenState != 49) {
			graphics.setColor(4659743);
		} else {
			graphics.setColor(0);
		}
		graphics.fillRect(dialogX, 37, prefWidth, 39);
		graphics.setColor(13571840);
		graphics.drawRect(dialogX, 37, prefWidth - 1, 38);
		fonts[0].drawText(graphics, GloftDEHO.getString(307), W / 2, 41, 17, 1, true);
		fonts[0].drawText(graphics, GloftDEHO.getString(308), W / 4 - 3, 73, 36, 1, menuIndex == 0 ? true : false);
		fonts[0].drawText(graphics, GloftDEHO.getString(309), 98, 73, 40, 1, menuIndex == 1 ? true : false);
		{ // draw menu cursor
			fonts[0].setText(GloftDEHO.getString(menuIndex == 0 ? 308 : 309));

			final int triOffset = (menuIndex == 0 ? W / 4 - 3 : 98 - Sprite.textWidth);
			GloftDEHO.drawTriangle(graphics, triOffset - 6, 72 - fonts[0].yOffsets[0] + 3, 6, 16777215, false, true);
			GloftDEHO.drawTriangle(graphics, triOffset + Sprite.textWidth - 1 + 6, 72 - fonts[0].yOffsets[0] + 3, 6, 16777215, false, false);
		}
		fonts[0].drawText(graphics, GloftDEHO.getString(310), W - 1, H - 1, 40, 1, true);
		// Input is read after drawing, so the highlight shows the choice made on the previous
		// frame. Left wraps 0 to 1, and right wraps 1 to 0.
		if (keyStates[3] < 0) {
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = 1;
				return;
			}
		} else if (keyStates[4] < 0) {
			menuIndex++;
			menuIndex = menuIndex % 2;
		}
	}

	static final void drawListMenu() throws Exception {
		graphics.setClip(0, 0, W, H);
		int startId = 77;
		int max = 3 + 1;
		if (subState == 167) {
			startId = 296;
			max = 2 + 1;
		}

		if (forceRedraw) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, W, H);
			fillRect(0, 18, W, 80, 0);
			final int pord = 13571840;
			drawLine(0, 18, W, 18, pord);
			drawLine(0, 97, W, 97, pord);
		}
		for (int i = 0; i < max; i++) {
			int resId = startId + i;
			int secondRes = -1;
			if (subState == 167) {
				if (i == 2)
					resId = 25;

				if (i == 0) {
					// Row 0 toggles debugLog on left, right or key 14. Setting lastSelection to -1
					// forces that row to repaint this frame.
					boolean key = keyStates[4] < 0 || keyStates[3] < 0 || keyStates[14] < 0;
					if (key && i == cursorPos) {
						lastSelection = -1;
						debugLog = !debugLog;
						if (!debugLog) {
							GloftDEHO.stopMusic();
						} else {
							GloftDEHO.playSound(2, 0, 1);
						}
					}
					secondRes = debugLog ? 156 : 157;
				}
				// Row 1 of this list is never drawn.
				if (i == 1) {
					continue;
				}
			}
			String menuTxt = GloftDEHO.getString(resId);
			// Label width is measured with three trailing spaces so the arrows can be placed
			// around the value part only.
			fonts[0].setText(menuTxt + "   ");
			int textWidth = Sprite.textWidth;
			if (secondRes != -1) {
				menuTxt = menuTxt + ":    " + GloftDEHO.getString(secondRes);
			}
			fonts[0].setText(menuTxt);
			// Rows sit at y 34, 50, 66 and 82.
			int posy = 18 + (i + 1) * 80 / 5;
			// Without forceRedraw, only the newly and previously selected rows are repainted.
			boolean chsel = lastSelection != cursorPos;
			if (i == cursorPos) {
				if (forceRedraw || chsel)
					fillRect(0, (posy - Sprite.textHeight / 2) - 1, W, Sprite.textHeight, 13571840);
			}
			if (chsel && i == lastSelection) {
				fillRect(0, 18 + (lastSelection + 1) * 80 / 5 - Sprite.textHeight / 2 - 2, W, Sprite.textHeight + 2, 0);
			}
			if (forceRedraw || chsel && (i == lastSelection || i == cursorPos)) {
				fonts[0].drawText(graphics, menuTxt, 96, posy, 10, 1, i == cursorPos);
			}
			if (subState == 167) {
				if (i != 2) {
					if (forceRedraw || chsel) {
						// Text is right-aligned at x 96, so the left arrow sits just after the
						// label and the right arrow always lands at 100 + 3.
						int tx = 96 - Sprite.textWidth + 4 + textWidth;
						int tx_2 = 96 - Sprite.textWidth + 4 + textWidth + (Sprite.textWidth - textWidth);
						GloftDEHO.drawTriangle(graphics, tx - 3, posy + 2 - 3 + 1, 6, 16777215, false, true);
						GloftDEHO.drawTriangle(graphics, tx_2 + 3, posy + 2 - 3 + 1, 6, 16777215, false, false);
					}
				}
			}
		}
		fonts[0].drawText(graphics, GloftDEHO.getString(310), W - 1, H - 1, 40, 1, true);
		graphics.setClip(0, 0, W, H);
	}

	static final boolean isReadyToPlay() {
		// frames must have at least 40 entries, and entry 39 must carry loaded sprite data, before
		// play can start.
		if (subState == 46 || subState == 47 || subState == 48 || screenState == 9 || screenState == 21
				|| screenState == 58 || screenState == 49 || frozen || isBlocked || frames == null || frames[39] == null || frames[39].sprite == null || frames[39].sprite.data == null)
			return false;
		return true;
	}

	static final void enterPauseMenu(int arg0, int arg1) throws Exception {
		if (!isReadyToPlay())
			return;
		// Caller state is saved before cursorPos and actionPending are reset below; pendingArgs
		// needs at least four slots.
		pendingArgs[0] = arg0;
		pendingArgs[1] = arg1;
		pendingArgs[2] = actionPending ? 1 : 0;
		pendingArgs[3] = cursorPos;
		commandId = -100;
		screenState = 49;
		actionPending = false;
		cursorPos = 0;
		subState = 113;
		// The key that opened the pause is recorded and then cleared so the pause menu does not
		// act on it again.
		if (GloftDEHO.hasKeyEvent(0)) {
			lastKeyCode = GloftDEHO.keyEvents[0];
		} else {
			lastKeyCode = -1;
		}
		GloftDEHO.clearKey(0);
	}

	/**
	 * Always returns true; the flag is ignored.
	 */
	static final boolean canContinue(boolean flag) {
		return true;
	}

	// reveals the panel in ten horizontal slices over time; returns true once the animation is over
	static final boolean animatePanel(final int dx, final int dy, final int w, final int h, int steps, final int time, final int pord, final int col, boolean tv, int op, boolean opp) {
		// Ten slices are always drawn, each h / steps tall, so steps must be non-zero. Slice k
		// starts k * 50 ms after time and runs for 300 ms; with tv the order is reversed (k = 10 -
		// i), so the last slice starts at 500 ms and ends at 800 ms, which is where the method
		// returns true.
		final int sliceHeight = h / steps;
		for (int i = 0; i < 10; i++) {
			int k;
			if (!tv) {
				graphics.setClip(0, dy - (opp ? (h / 2) : 0) + i * sliceHeight, W, sliceHeight);
				k = i;
			} else {
				graphics.setClip(0, dy - (opp ? (h / 2) : 0) + i * sliceHeight, W, 0);
				k = 10 - i;
			}
			if (elapsedSince(time) > k * 50) {
				int n;
				if (!tv) {
					// Closing slice height shrinks the same way and goes below zero once its 300
					// ms have passed.
					n = sliceHeight - (sliceHeight * (elapsedSince(time) - (k * 50)) / 300);
				} else {
					// Opening slice height grows linearly: sliceHeight 8, 150 ms into its run,
					// gives 8 * 150 / 300 = 4 px.
					n = (sliceHeight * (elapsedSince(time) - (k * 50))) / 300;
				}
				graphics.setClip(0, dy - (opp ? (h / 2) : 0) + (i + 1) * sliceHeight - n, W, n);
			}
			if (op == 0)
				graphics.drawImage(images[pord], dx, dy, col);
			else if (op == 1)
				drawSpriteFrame(graphics, col, pord, dx, dy, frames, true);
			else if (op == 2 /* panel */) {
				fillRect(dx, dy, w, h, col);
			}
		}
		graphics.setClip(0, 0, W, H);
		if (elapsedSince(time) > 800)
			return true;
		return false;
	}

	static final void drawIconDialogFrame(boolean open, int text, int top) throws Exception {
		// Header band height is 31.
		drawWarningDialog(open, text, (7 + 24), true, top);
	}

	static final void drawSmallDialog(boolean open, int text) throws Exception {
		// Header band height is 17.
		drawTitledDialog(open, text, (7 + 10), true, 1);
	}

	static final void drawDialog(boolean open, int text, int rectHeight, boolean bord) throws Exception {
		drawInfoDialog(open, text, rectHeight, bord, 1);
	}

	static final void drawTitledDialog(boolean open, int text, int rectHeight, boolean bord, int top) throws Exception {
		fillRect(0, 0, W, rectHeight + 1, 16777215);
		fillRect(0, rectHeight + 1, W, 2, 0);
		fillRect(0, rectHeight + 2, W, 99, 11131647);
		if (bord) {
			fillRect(0, 100, W, 13, 16777215);
			fillRect(0, 96, W, 17, 6328552);
			fillRect(0, 113, W, 2, 0);
		}
		if (open) {
			if (bord) {
				drawSpriteFrame(graphics, 53, 3, 0, 102, frames, true);
			}
			if (text != -1) {
				// String 13 is drawn 2 px higher than other titles.
				if (13 == text) {
					fonts[0].drawText(graphics, GloftDEHO.getFormatted(text, top), W / 2, (rectHeight / 2) + 2 - 2, 3, 0, true);
				} else {
					fonts[0].drawText(graphics, GloftDEHO.getFormatted(text, top), W / 2, (rectHeight / 2) + 2, 3, 0, true);
				}
			}
		}
	}

	static final void drawWarningDialog(boolean open, int text, int rectHeight, boolean bord, int top) throws Exception {
		fillRect(0, 0, W, rectHeight + 1, 16777215);
		fillRect(0, rectHeight + 1, W, 2, 0);
		fillRect(0, rectHeight + 2, W, 99, 11131647);
		fillRect(0, 15, W, 1, 8703487);
		if (bord) {
			fillRect(0, 100, W, 13, 16777215);
			fillRect(0, 96, W, 17, 6328552);
			fillRect(0, 113, W, 2, 0);
		}
		if (open) {
			if (bord) {
				drawSpriteFrame(graphics, 53, 3, 0, 102, frames, true);
			}
			if (text != -1) {
				fonts[0].drawText(graphics, GloftDEHO.getFormatted(text, top), W / 2, (rectHeight / 2) - 8, 3, 0, true);
			}
		}
	}

	static final void drawInfoDialog(boolean open, int text, int rectHeight, boolean bord, int top) throws Exception {
		fillRect(0, 0, W, rectHeight + 1, 16777215);
		fillRect(0, rectHeight + 1, W, 2, 0);
		fillRect(0, rectHeight + 2, W, 99, 11131647);
		fillRect(0, 16, W, 1, 8703487);

		if (bord) {
			fillRect(0, 100, W, 13, 16777215);
			fillRect(0, 102, W, 9, 6328552);
			fillRect(0, 113, W, 2, 0);
		}
		if (open) {
			if (bord) {
				drawSpriteFrame(graphics, 53, 3, 0, 102, frames, true);
			}
			if (text != -1) {
				fonts[0].drawText(graphics, GloftDEHO.getFormatted(text, top), W / 2, (rectHeight / 2) - 4, 3, 0, true);
			}
		}
	}

	static final void nextWave() throws Exception {
		final int val1 = 0;
		final int val2 = 0;
		selectedRow = clampWrap(selectedRow, 0, 0, 2, false);
		// Only row 0 reacts to left or right.
		if (keyStates[4] < 0 || keyStates[3] < 0) {
			if (selectedRow == 0) {
				debugLog = !debugLog;
				if (debugLog) {
					logEvent(0, 0, 1);
				} else {
					GloftDEHO.stopMusic();
				}
			}
		}
		drawSmallDialog(true, 11);
		drawRoundPanel(58, 38, 2);
		// This translate must be undone below because graphics is shared by all drawing.
		graphics.translate(0, 5);
		fillRect(0, 48 + selectedRow * 9 - 5 - 1 - 1 - 3, W, 17, 16092595);
		drawSpriteFrame(graphics, 68, 5, 66, 48 + selectedRow * 9 - 2, frames, true);
		drawSpriteFrame(graphics, 68, 6, 102, 48 + selectedRow * 9 - 2, frames, true);
		fonts[0].drawText(graphics, GloftDEHO.getString(296), 62, 48, 10, selectedRow == 0 ? 1 : 0, selectedRow == 0);
		fonts[0].drawText(graphics, GloftDEHO.getString(debugLog ? 156 : 157), 74 + (selectedRow == 0 ? 10 : 0), 46, 3, selectedRow == 0 ? 1 : 0, selectedRow != 0);
		graphics.translate(0, -5);
		drawHeaderTitle(true);
	}

	static final void drawHelpOverlay() throws Exception {
		switch (subState) {
			case 106: {
				if (forceRedraw2) {
					fonts[0].drawText(graphics, GloftDEHO.getString(310), W - 1, H - 1, 40, 1, true);
				}
			}
			break;
		}
	}

	static final void updateLevelSelect() throws Exception {

		if ((forceRedraw || soundEnabled) == true) {
			busy2 = true;
		}

		int scrollSizeX = 0;
		// Each menuLayout row holds a subrow count followed by one icon id per subrow.
		selectedRow = clampWrap(selectedRow, 0, 0, menuLayout.length - 1, true);
		byte subrows = (menuLayout[selectedRow][0]);
		// Left on the first subrow steps back to the previous row's last subrow; right on the last
		// subrow moves to the next row's first subrow.
		if (keyStates[3] < 0) {
			if (subRow > 0) {
				subRow--;
				busy2 = true;
			} else {
				busy2 = true;
				if (selectedRow > 0) {
					selectedRow = clampWrap(selectedRow, -1, 0, menuLayout.length - 1, true);
					subrows = (menuLayout[selectedRow][0]);
					subRow = (subrows - 1);
				} else {
					selectedRow = clampWrap(selectedRow, -1, 0, menuLayout.length - 1, true);
					subrows = (menuLayout[selectedRow][0]);
				}
			}
		} else if (keyStates[4] < 0) {
			if (subRow < subrows - 1) {
				subRow++;
				busy2 = true;
			} else {
				busy2 = true;
				if (selectedRow < menuLayout.length - 1) {
					selectedRow = clampWrap(selectedRow, 1, 0, menuLayout.length - 1, true);
					subrows = (menuLayout[selectedRow][0]);
					subRow = 0;
				} else {
					selectedRow = clampWrap(selectedRow, 1, 0, menuLayout.length - 1, true);
					subrows = (menuLayout[selectedRow][0]);
				}
			}
		}
		int val4 = 0;
		// Each earlier row uses one title string plus one string per subrow. For selectedRow 2
		// that is (1 + 1) + (3 + 1) = 6, so the title is 278 and subrow text starts at 279.
		for (int i = 0; i < selectedRow; i++) {
			val4 += menuLayout[i][0] + 1;
		}
		int strId = 272 + val4;
		int bgId = 0;
		scrollSizeX = 0;
		// Unless a full redraw was requested, only the 27-pixel header strip is repainted.
		if (!busy2) {
			graphics.setClip(0, 0, W, 27);
		}
		drawIconDialogFrame(true, 81, bgId);
		graphics.setClip(0, 0, W, H);
		// Arrow bob phase runs 0..254 over each second.
		int snap = 255 * elapsedSince(startTime3) / 1000 % 255;
		snap = GloftDEHO.clampIndex(snap);
		snap = GloftDEHO.scaleWave(snap * 3);
		if (!(selectedRow <= 0 && subRow == 0)) {
			drawSpriteFrame(graphics, 68, 5, 16 + (snap - 8), 32 - 11, frames, true);
		}
		if (!(selectedRow >= menuLayout.length - 1 && subRow == subrows - 1)) {
			drawSpriteFrame(graphics, 68, 6, 112 - (snap - 8), 32 - 11, frames, true);
		}
		fonts[0].drawText(graphics, GloftDEHO.getString(strId), W / 2, 32 - 9, 3, 0, true);
		if (busy2) {
			drawRoundPanel(64, 59, 2);
			// With 3 subrows: 85 / 4 + 15 = 36, so idx = 23 + 36 - 5 = 54.
			int dheight = 85 / (subrows + 1) + 15;
			int realSubrow = subRow;
			int idx = 23 + dheight - 5;
			int imgTextOffsetX = 0;
			int imgTextOffsetY = 0;
			if (selectedRow == 1 || (subRow != 1 && selectedRow == 2) || (subRow != 1 && selectedRow == 3)) {
				imgTextOffsetY = -10;
				imgTextOffsetX = -15;
			} else if (selectedRow == 4) {
				imgTextOffsetY = -4;
				imgTextOffsetX = -8;
			} else if (selectedRow == 2 || selectedRow == 3) {
				imgTextOffsetY = -5;
				imgTextOffsetX = -4;
			} else {
				imgTextOffsetY = -5;
				imgTextOffsetX = -39;
			}
			// Icon id 0 means no icon. 97 and 98 draw a title bar with string 25 or 311, 99 draws
			// from tiles, and any other value is a frame of sprite 36.
			if (menuLayout[selectedRow][realSubrow + 1] != 0) {
				switch (menuLayout[selectedRow][realSubrow + 1]) {
					case 98: {
						drawTitleBarCore(false, 311, 21 + imgTextOffsetX + 1, idx - 8 - 2 + 10 + 2, true);
					}
					break;
					case 97: {
						drawTitleBarCore(false, 25, 21 + imgTextOffsetX + 1, idx - 8 - 2 + 10 + 2, true);
					}
					break;
					case 99: {
						drawIconRow(12, 2, tiles);
						drawSpriteFrame(graphics, 72, 0, 21 + imgTextOffsetY, idx + 10, frames, true);
					}
					break;
					default: {
						drawSpriteFrame(graphics, 36, menuLayout[selectedRow][realSubrow + 1], 21 + imgTextOffsetY + 3, idx + 8, frames, true);
					}
				}
			}
			if (selectedRow == 0) {
				fonts[0].drawLines(graphics, wrapText(0, GloftDEHO.getString(strId + (realSubrow + 1)), 80 - imgTextOffsetX - 10, false), 42 + imgTextOffsetX, idx - 12, 6, 0);
			} else if (selectedRow == 5) {
				fonts[0].drawLines(graphics, wrapText(0, GloftDEHO.getString(strId + (realSubrow + 1)), 80 - imgTextOffsetX - 10, false), 42 + imgTextOffsetX + 2, idx + 13, 6, 0);
			} else if (selectedRow == 3 && subRow == 0) {
				fonts[0].drawLines(graphics, wrapText(0, GloftDEHO.getString(strId + (realSubrow + 1)), 80 - imgTextOffsetX - 10, false), 42 + imgTextOffsetX, idx + 10 + 3, 6, 0);
			} else {
				fonts[0].drawLines(graphics, wrapText(0, GloftDEHO.getString(strId + (realSubrow + 1)), 80 - imgTextOffsetX - 10, false), 42 + imgTextOffsetX, idx + 10, 6, 0);
			}
		}
		busy2 = false;
		drawHeaderTitle(true);

	}

	static final void updateVersionScreen() throws Exception {
		drawSmallDialog(true, 13);
		final int textMsg = messageId;
		drawRoundPanel(W / 2 - 7, 72, 2);
		String text = GloftDEHO.getFormatted(textMsg, 1);


		// Message 48 also shows the MIDlet-Version attribute from the application descriptor.
		if (messageId == 48) {
			text += "\n" + ((MIDlet) GloftDEHO.midlet).getAppProperty("MIDlet-Version");
		}

		fonts[0].drawTextWrapped(graphics, text, W / 2, 56, 3, 0, 1);
		fonts[0].setText(text);
		// Each message stays for 2000 ms plus textHeight * 100 / 3; textHeight 12 gives 2400 ms.
		if (elapsedSince(startTime3) > (2000 + Sprite.textHeight * 100 / 3)) {
			// The wipe start time is latched once and released when the wipe finishes.
			if (!fireHeld2) {
				lastTickTime = (int) clockMillis;
				fireHeld2 = true;
			}
			int force = 0;
			if (animatePanel(0, 58 - Sprite.textHeight / 2 + 4, W, Sprite.textHeight + 2, 8, lastTickTime, -1, 16316664, true, 2, false)) {
				fireHeld2 = false;
				startTime3 = (int) clockMillis;
				messageId++;
				// Messages cycle from 47 through 87 and then restart at 47.
				if (messageId == 88) {
					messageId = 47;
				}
			}
		}
		drawHeaderTitle(true);
	}

}
