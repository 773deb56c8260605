import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{

	static boolean hasInput;
	static Unit[] units;
	static Sprite2[] animations;
	static boolean hasLoaded;
	static int subState;
	static int selectedIndex;
	static int selectedIndex2 = -1;
	static int cursorY2 = -1;
	static int tickCount = 0;
	static Sprite[] fonts;
	static Sprite[] buttons2;
	static Sprite[] dialogLabels;
	static Sprite[] menuItems;
	static Sprite2[] frames;
	static Sprite[] buttons;
	static Image[] images;
	static Image[] images2;
	static boolean busy2;
	static boolean hudHidden;
	static int cursorX;
	static boolean soundEnabled;
	static int activeIndex;
	static boolean actionPending;
	static int startTime;
	static int cursorY;
	static int moveTarget;
	static int labelHeight;
	static int bestScore;
	static boolean charged = false;
	static boolean blinkState = false;
	static int musicVolume = 0;
	static int lastTeam = 0;
	static boolean attackReady2;
	static boolean rewardClaimed;
	static boolean bonusRound;
	static boolean isMovingPhase;
	static int maxAmmo;
	static boolean isCharging;
	static boolean clearPending;
	static boolean animating;
	static boolean needsRedraw;
	static int borderColor;
	static boolean doneAction;
	static int fadeTimer;
	static int lastSelected;
	static int attackPower;
	static int cursorTop;
	static int cursorBottom;
	static int cursorSlot;
	static int moveDelta;
	static int errorCode;
	static boolean confirmed;
	static boolean dragging;
	static boolean choosingSlot;
	static int selectedSlot;
	static int barWidth;
	static int stepStartTime;
	static int currentUnit2;
	static int startTime2;
	static int[] hashes;
	static boolean canRetreat;
	static boolean effectShown;
	static boolean hasMissEffect;
	static boolean needsInput;
	static int resultStart;
	static boolean showResults;
	static boolean boardDirty;
	static boolean blinking;
	static int centerX;
	static int centerY;
	static int animPhase;
	static int animProgress;
	static int animFrame4;
	static int lastTime;
	static int blinkTime2;
	static int buttonHeight;
	static int buttonTop;
	static int buttonBottom;
	static int buttonSpacing;
	static boolean isEnabled;
	static int menuIndex;
	static int cursorDir2;
	static int nextState2;
	static boolean hasUnitMove;
	static boolean hasUnitReady;
	static boolean hasTarget;
	static int chosenAction;
	static Graphics g;
	static byte[] keyStates;
	static byte[] keyStateB;
	static long fakePlayer;

	static final void drawHeaderBar(boolean boardDirty)
 {
		fillRectColor(0, 51, 128, 21, boardDirty ? 1089535 : 16751816);
		drawSprite(g, 53, 2, 0, 0, frames, true);
	}
	static final void drawSelectionPanel(final int unitIndex, final boolean isIdle) throws Exception
 {
		needsInput = true;
		doneAction = false;
		if (!needsInput)
		{
			if (!showResults)
			{
				resultStart = (int)fakePlayer;
				showResults = true;
			}
			else
			{
				if (elapsedSince(resultStart) > 500)
				{
					resultStart = (int)fakePlayer - 500;
				}
				final int n = 27 * elapsedSince(resultStart) / 500;
				final int n2 = 21 * elapsedSince(resultStart) / 500;
				fillRectColor(0, 73 + 2 * elapsedSince(resultStart) / 500, 128, 2, 0);
				fillRectColor(0, 75 - n, 128, n, 16777215);
				if (elapsedSince(resultStart) < 500)
				{
					fillRectColor(0, 75 - n / 2 - n2 / 2, 128, n2, isIdle ? 1089535 : 16751816);
				}
				setFadeColor(resultStart, lastTeam);
				drawIntro(false);
				drawTopBarAlt(false, boardDirty);
				g.setClip(0, 0, 128, 75 - n / 2 + n2 / 2);
				drawUnit(unitIndex, 24, -31 + 73 * elapsedSince(resultStart) / 500, false, false, false);
				if (elapsedSince(resultStart) >= 500)
				{
					needsInput = true;
					doneAction = false;
					borderColor = ((musicVolume == 0) ? 1089535 : 16751816);
				}
			}
		}
		else
		{
			fillRectColor(0, 48, 128, 27, 0xFFFFFF);
			fillRectColor(0, 75, 128, 2, 0);
			drawHeaderBar(isIdle);
			g.setClip(0, 0, 128, 72);
			drawArrowButton(39, 62, false, isIdle ? 7647222 : 16285621);
			drawUnit(unitIndex, 24, 42, false, false, false);
			// Unit indices 8 through 16 get no sprite 8 overlay.
			if (unitIndex != 8 && unitIndex != 9 && unitIndex != 10 && unitIndex != 11 && unitIndex != 12 && unitIndex != 13 && unitIndex != 14 && unitIndex != 15 && unitIndex != 16)
			{
				drawSprite(g, 8, isIdle ? 0 : 1, 56, 17, frames, false);
			}
			if (!isIdle)
			{
				// Strings from 26 onward are picked by the unit's typeIndex.
				buttons[0].drawText(g, GloftDEHO.getString(26 + units[unitIndex].typeIndex), 69, 62, 6, 1, true);
			}
			else
			{
				buttons[0].drawText(g, GloftDEHO.getString(3), 69, 62, 6, 1, true);
			}
		}
		g.setClip(0, 0, 128, 116);
	}
	static final void drawNameLabel() throws Exception
 {
		final int b = Sprite.textHeight;
		int n = 0;
		String j = GloftDEHO.getString(10);
		buttons[0].measure(j);
		final int a = Sprite.textWidth;
		// A black box offset by 1 px sits under the label as a shadow. The label is the text width
		// plus 4 px.
		fillRectColor(27, 96, a + 4 + 1, b + 2 + 1 + 1, 0);
		fillRectColor(26, 95, a + 4, b + 2, 16316664);
		drawRectColor(26, 95, a + 4 - 1, b + 2, 6328552);
		buttons[0].drawText(g, j, 28, 97, 20, 0, true);
		drawSprite(g, 41, 0, 10, 104, frames, true);
	}
	static final void drawRoundPanel(int n, int n2, final int n3)
 {
		// An odd height is rounded up to even so the panel centres exactly on n, e.g. 33 becomes
		// 34, spanning n-17..n+17. The shadow strip n3 px tall goes below it.
		if (n2 % 2 == 1)
		{
			++n2;
		}
		fillRectColor(0, n - n2 / 2, 128, n2, 16316664);
		// The border starts at x -1 and is 130 wide, so only its top and bottom lines fall on the
		// 128 px screen.
		drawRectColor(-1, n - n2 / 2 + 1, 130, n2 - 3, 6328552);
		fillRectColor(0, n + n2 / 2, 128, n3, 0);
	}
	static final void drawMessage(final int n, final int n2) throws Exception
 {
		drawTextBox(n, n2, null, 0, false);
	}
	static final void drawMessageAt(final int n, final int n2, final int n3, final boolean b) throws Exception
 {
		drawTextBox(n, n2, null, n3, b);
	}
	static final void drawTextBox(final int n, final int n2, final String suffix, final int n3, final boolean b) throws Exception
 {
		String text = GloftDEHO.getText(n, n2);
		if (suffix != null)
		{
			text = text + suffix;
		}
		final String wrapped = wrapText(0, text, 112, b);
		// bestScore is reused here as the panel height. The text starts 5 px below the panel top.
		bestScore = 10 + countWrapLines(0, wrapped, 112, b);
		drawRoundPanel(53 + n3, bestScore, 3);
		buttons[0].drawText(g, wrapped, 64, 53 - bestScore / 2 + 5 + n3, 17, 0, b);
	}
	static final void drawTextLine(final int n, final int n2, final int n3, final boolean b) throws Exception
 {
		drawTitledPanel(n, n2, n3, b, 0);
	}
	static final void drawTitledPanel(final int n, final int n2, final int n3, final boolean b, final int n4) throws Exception
 {
		// the wrapped text height is measured only once
		if (!charged)
		{
			final boolean b2 = b ? false : n3 == 1;
			buttonHeight = countWrapLinesNoBreak(0, GloftDEHO.getText(n, n2), 76, b2);
			charged = true;
		}
		buttonTop = 95;
		buttonBottom = buttonHeight + 8;
		buttonSpacing = 0;
		drawFramedPanel(31, 91 - buttonBottom - n4, buttonTop, buttonBottom, false, true, buttonSpacing, 0);
		if (buttonTop < 95)
		{
			return;
		}
		if (!b)
		{
			buttons[0].drawLines(g, wrapText(0, GloftDEHO.getText(n, n2), 76, n3 == 1), 35, 91 - (labelHeight + 9) - n4 + 5, 20, n3);
		}
		else
		{
			buttons[0].drawLinesStyled(g, wrapText(0, GloftDEHO.getText(n, n2), 76, false), 35, 91 - (labelHeight + 9) - n4 + 5, 20, n3, 1);
		}
	}

	static final int countFilledSlots(final int n)
 {
		int n2 = 0;
		for (int i = 0; i < units[n].slots.length; ++i)
		{
			if (units[n].slots[i] != 0)
			{
				++n2;
			}
		}
		return n2;
	}
	static final void compactSlots(final int n, final boolean b)
 {
		// moves the non-empty slots to the front
		for (int i = 0; i < units[n].slots.length; ++i)
		{
			if (units[n].slots[i] == 0)
			{
				int n2;
				for (n2 = i; units[n].slots[n2] == 0 && n2 < units[n].slots.length - 1; ++n2)
				{
				}
				if (n2 >= units[n].slots.length)
				{
					break;
				}
				units[n].slots[i] = units[n].slots[n2];
				units[n].slots[n2] = 0;
			}
		}
		attackPower = countFilledSlots(n);
		if (b)
		{
			cursorTop = -1;
			cursorBottom = 0;
			if (attackPower != 0)
			{
				// The cursor range grows with the number of filled slots: 3 filled gives 9..12,
				// and none gives -1..0.
				cursorTop = 7 + attackPower - 1;
				cursorBottom = 10 + attackPower - 1;
			}
			cursorSlot = 0;
		}
	}
	static final boolean isConfirmPressed(final int n, final int n2, final int i)
 {
		drawSprite(g, 12, i, n, n2, frames, true);
		if (frames[12].isFinished())
		{
			// On the frame sprite 12 finishes, sprite 11 is reset and the slot count-up restarts
			// at 1.
			resetSprite(11);
			selectedSlot = 1;
			return true;
		}
		return false;
	}
	static final void drawSlotList(final int n, final int n2, final int n3, final int i) throws Exception
 {
		if (moveDelta != 0)
		{
			// 99 tries the action on the slot under the cursor, 98 confirms, and any other value
			// is a cursor step. Every one of them restarts the bar sweep.
			if (moveDelta == 99)
			{
				// The action is only retried once errorCode has been cleared to -1 by a cursor
				// move. On success the list is not drawn this frame.
				if (errorCode == -1 && tryAction(n3, cursorSlot, -1, true))
				{
					return;
				}
			}
			else if (moveDelta == 98)
			{
				confirmed = true;
			}
			else
			{
				cursorSlot = clampWrap(cursorSlot, moveDelta, 0, attackPower - 1, false);
				errorCode = -1;
			}
			stepStartTime = (int)fakePlayer;
		}
		frames[11].setAnimation(i);
		final int a = spriteFrameValue(frames[11]);
		if (selectedSlot != 5)
		{
			++selectedSlot;
		}
		for (int j = 0; j < attackPower; ++j)
		{
			// Slot values start at 1, so the value minus 1 is what drawSlot gets.
			drawSlot(n + frames[11].frameData.getOffset(a, j), 18, j == cursorSlot, selectedSlot, 5, units[n3].slots[j] - 1, false);
			drawTopBarAlt(false, false);
		}
		// The bar sweeps 0..127 px over 200 ms, e.g. 63 px after 100 ms, and holds at 127 after
		// that.
		barWidth = 127 * elapsedSince(stepStartTime) / 200;
		if (elapsedSince(stepStartTime) > 200)
		{
			barWidth = 127;
		}
		drawResultPanel(units[n3].slots[cursorSlot]);
		buttons[0].drawText(g, GloftDEHO.getString(44), 64, 0, 17, 0, true);
	}
	static final boolean drawTimedEntry(final int n, final int n2, final int n3, final int n4) throws Exception
 {
		// selectedSlot counts up by one per call to 5, and each count-up step restarts the timer.
		// So the 1000 ms below runs from the frame the count-up ends.
		if (selectedSlot != 5)
		{
			++selectedSlot;
			isMovingPhase = false;
			stepStartTime = (int)fakePlayer;
		}
		else
		{
			beginHold(200);
			buttons[0].drawText(g, GloftDEHO.getString(170 + units[n].slots[n4] - 1), 49, 24, 3, 0, true);
		}
		drawSlot(n2, n3 - 50 - 33 + 10, false, selectedSlot, 5, units[n].slots[n4] - 1, false);
		return elapsedSince(stepStartTime) > 1000;
	}
	static final int findSlotIndex(final int n, final int n2)
 {
		for (int i = 0; i < units[n].slots.length; ++i)
		{
			if (units[n].slots[i] == n2)
			{
				return i;
			}
		}
		// Returns the first matching slot, or -1 if the code is absent.
		return -1;
	}

	static final void openUnit(final int n, final int n2, final boolean b)
 {
		attackReady2 = false;
		startTime2 = (lastTime = (int)fakePlayer);
		effectShown = false;
		units[n].updatePosition();
		centerX = units[n].position[0];
		centerY = units[n].position[1];
		animPhase = 1;
		animProgress = 0;
		animFrame4 = 1;
		// Values other than 0 and 1 set neither flag. Neither flag is cleared here.
		if (n2 == 0)
		{
			canRetreat = true;
		}
		else if (n2 == 1)
		{
			hasMissEffect = true;
		}
		setUnitBonus(n, 3);
	}
	static final void drawCircleMeter(final int n, final int n2, final int n3, final int n4, final int n5) throws Exception
 {
		// Each call loads hashes with a size for time n3 within its window in ms. The first oval
		// grows to 34x22 between 830 and 1105.
		interpolateRect(n3, 830, 1105, 34, 22, false, false, hashes);
		fillArcColor(n - hashes[0] / 2, n2 - hashes[1] / 2, hashes[0], hashes[1], 0, 360, 16777215);
		interpolateRect(n3, 750, 1100, 19, 29, false, true, hashes);
		fillRectColor(n - hashes[0] / 2, n2 - hashes[1], hashes[0], hashes[1], 10079487);
		interpolateRect(n3, 830, 1105, 14, 31, false, true, hashes);
		fillRectColor(n - hashes[0] / 2, n2 + 1 - hashes[1], hashes[0], hashes[1], 13559807);
		interpolateRect(n3, 920, 1100, 6, 33, false, true, hashes);
		fillRectColor(n - hashes[0] / 2, n2 + 2 - hashes[1], hashes[0], hashes[1], 15529471);
		interpolateRect(n3, 665, 920, 1, 36, true, false, hashes);
		fillRectColor(n - hashes[0] / 2, n2 - hashes[1], hashes[0], hashes[1], 16777215);
		// Drawing is clipped to the play area y 17..98, then the full 128x116 screen is restored.
		g.setClip(0, 17, 128, 82);
		// Over n4..n4+250 the circle shrinks as hashes grows, and the line widens.
		if (interpolateRect(n3, n4, n4 + 250, 60, 60, false, false, hashes))
		{
			fillArcColor(n - (60 - hashes[0]) / 2, n2 - (n5 + 15) - (60 - hashes[1]) / 2, 60 - hashes[0], 60 - hashes[1], 0, 360, 16777215);
		}
		if (interpolateRect(n3, n4, n4 + 250, 60, 0, false, true, hashes))
		{
			drawLineColor(n - hashes[0] / 2, n2 - (n5 + 15), n + hashes[0] / 2, n2 - (n5 + 15), 15529471);
		}
		g.setClip(0, 0, 128, 116);
	}
	static final boolean playIntroStep(final int n, final int n2) throws Exception
 {
		final int n3 = centerY;
		if (animPhase == 1)
		{
			drawCircleMeter(centerX, n3, elapsedSince(startTime2), 1500, 40);
			if (elapsedSince(startTime2) >= 1000 && elapsedSince(startTime2) < 1500)
			{
				interpolateRect(elapsedSince(startTime2), 1000, 1499, 0, 40, true, false, hashes);
				drawSprite(g, 51, 0, centerX, n3 - hashes[1], frames, true);
			}
			// Moving to phase 2 here makes addUnitHealth run exactly once.
			if (elapsedSince(startTime2) > 1750)
			{
				animPhase = 2;
				addUnitHealth(n, n2);
			}
		}
		else if (animPhase == 2)
		{
			if (elapsedSince(startTime2) - 1750 > 1000)
			{
				enterScreen(51);
				return true;
			}
			// The number floats up 12 px over the 1000 ms after 1750 ms, so the whole step ends at
			// 2750 ms.
			interpolateRect(elapsedSince(startTime2), 1750, 2750, 0, 12, true, false, hashes);
			int n4 = n3 - (40 + hashes[1]);
			drawFloatingNumber(centerX, n4, n2, 1, 5, 52, 62, false);
		}
		return false;
	}
	static final boolean playOutroStep(final int n, final int v) throws Exception
 {
		int y = centerY - 40;
		if (animPhase == 1)
		{
			if (elapsedSince(lastTime) > 400)
			{
				animPhase = 2;
				lastTime = (int)fakePlayer;
			}
		}
		else if (animPhase == 2)
		{
			// The sprite drops back 20 px over 800 ms, e.g. y = centerY - 30 at 400 ms, and ends
			// at centerY - 40.
			y += 20 - 20 * elapsedSince(lastTime) / 800;
			drawSprite(g, 51, 3, centerX, y, frames, true);
			if (elapsedSince(lastTime) > 800)
			{
				// Health is applied once, on the frame the drop ends. The white circle flashes
				// only on that frame.
				addUnitHealth(n, v);
				animPhase = 3;
				lastTime = (int)fakePlayer;
				fillArcColor(centerX - 15, y - 15, 30, 30, 0, 360, 16777215);
			}
		}
		else if (animPhase == 3)
		{
			if (elapsedSince(lastTime) > 1000)
			{
				enterScreen(51);
				return true;
			}
			interpolateRect(elapsedSince(lastTime), 0, 1000, 0, 12, true, false, hashes);
			int n2 = y - hashes[1];
			drawFloatingNumber(centerX, n2, v, 1, 5, 52, 62, false);
		}
		return false;
	}
	static final boolean runBattleStep(final int n) throws Exception
 {
		g.setClip(0, 17, 128, 82);
		if (animPhase == 1)
		{
			drawCircleMeter(centerX, centerY, elapsedSince(startTime2), 1500, 32);
			if (elapsedSince(startTime2) >= 1000 && elapsedSince(startTime2) <= 1500)
			{
				interpolateRect(elapsedSince(startTime2), 1000, 1500, 0, 35, true, false, hashes);
				drawSprite(g, 11, 13, centerX, centerY - hashes[1], frames, true);
			}
			else if (elapsedSince(startTime2) > 1500)
			{
				drawSprite(g, 11, 13, centerX, centerY - 35, frames, true);
			}
			if (elapsedSince(startTime2) > 1750)
			{
				selectedSlot = 0;
				resetSprite(12);
				lastTime = (int)fakePlayer;
				beginHold(800);
				// assignSlotCode returns a 1-based code. currentUnit2 keeps it 0-based, and the +1
				// below converts it back.
				currentUnit2 = assignSlotCode(n, false, -1) - 1;
				isEnabled = false;
				rewardClaimed = false;
				hasUnitReady = isActionAvailable(currentUnit2);
				if (!bonusRound)
				{
					assignSlotCode(n, true, currentUnit2 + 1);
				}
				animPhase = 2;
			}
		}
		else if (animPhase == 2)
		{
			drawSlot(centerX, centerY - 35 - 33, false, selectedSlot, 5, currentUnit2, true);
			if (hasUnitReady)
			{
				drawResultPanel(currentUnit2 + 1);
				if (elapsedSince(lastTime) > 1200)
				{
					if (!rewardClaimed)
					{
						rewardClaimed = true;
						// Clearing the key state on the first frame the menu is shown keeps an
						// earlier press of key 5 from confirming it at once.
						keyStates[5] = 0;
						keyStateB[5] = 0;
						menuIndex = 0;
					}
					if (updateSelectionMenu(currentUnit2, true, false, false))
					{
						setBlink(true);
						animPhase = 3;
						lastTime = (int)fakePlayer;
					}
					needsRedraw = true;
				}
			}
			else
			{
				updateSelectionMenu(currentUnit2, true, false, true);
				int n2 = 1000;
				if (bonusRound)
				{
					n2 = 4000;
				}
				// Without a ready action the step moves on after 1 s (4 s in a bonus round) or on
				// a key 5 press. menuIndex 1 then sends it to the fly-away phase.
				if (elapsedSince(lastTime) > n2 || keyStates[5] < 0)
				{
					menuIndex = 1;
					animPhase = 3;
					lastTime = (int)fakePlayer;
				}
				needsRedraw = true;
			}
		}
		else if (animPhase == 3)
		{
			updateBlink(150);
			drawSlot(centerX, centerY - 35 - 33, false, selectedSlot, 5, currentUnit2, true);
			updateSelectionMenu(currentUnit2, blinkState, true, !hasUnitReady);
			if (elapsedSince(lastTime) > 1000)
			{
				if (menuIndex != 1)
				{
					if (bonusRound)
					{
						// A bonus round passes the slot code itself. Otherwise it passes that
						// code's index in the unit's slots.
						tryAction(n, currentUnit2 + 1, activeIndex, false);
					}
					else
					{
						tryAction(n, findSlotIndex(n, currentUnit2 + 1), activeIndex, true);
					}
					cursorDir2 = -1;
					lastSelected = -1;
					animating = true;
					enterScreen(12);
					actionPending = false;
					hasUnitMove = true;
					selectedIndex = -1;
					subState = nextState2;
					bonusRound = false;
					g.setClip(0, 0, 128, 116);
					return true;
				}
				resetSprite(12);
				animProgress = 0;
				animPhase = 4;
				lastTime = (int)fakePlayer;
				needsRedraw = true;
			}
		}
		else if (animPhase == 4)
		{
			g.setClip(0, 17, 128, 99);
			final int n2 = centerY - 35 - 33;
			final int n3 = n2 + GloftDEHO.fromFixed(GloftDEHO.sine(animProgress) * 15);
			if (animProgress < 128)
			{
				// animProgress runs 0..128 over 600 ms and drives a sine bob of up to 15 px. After
				// that the sprite rises 58 px over 1100 ms, timed from the same lastTime.
				animProgress = 128 * elapsedSince(lastTime) / 600;
				drawSlot(centerX, n3, false, selectedSlot, 5, currentUnit2, true);
			}
			else
			{
				animFrame4 = 33;
				animProgress = 128;
				final int n4 = n3 - 58 * elapsedSince(lastTime) / 1100;
				drawSprite(g, 12, animFrame4, centerX - 11, n4 - 16, frames, true);
				if (elapsedSince(lastTime) > 1100)
				{
					enterScreen(12);
					g.setClip(0, 0, 128, 116);
					needsRedraw = true;
					return true;
				}
			}
			g.setClip(0, 0, 128, 116);
		}
		// Every return path restores the full-screen clip.
		g.setClip(0, 0, 128, 116);
		return false;
	}
	static final boolean runSelectStep(final int n) throws Exception
 {
		g.setClip(0, 17, 128, 82);
		int y = centerY - 45;
		boolean b = true;
		if (animPhase == 1)
		{

			y -= GloftDEHO.fromFixed(GloftDEHO.sine(animProgress) * 30);

			// Rises to animProgress 96 over 400 ms, e.g. 48 at 200 ms, then holds there for phase
			// 2.
			animProgress = 96 * elapsedSince(lastTime) / 400;
			if (animProgress >= 96)
			{
				animProgress = 96;
				animPhase = 2;
				resetSprite(12);
				animFrame4 = 1;
				lastTime = (int)fakePlayer;
			}
		}
		else if (animPhase == 2)
		{
			y -= GloftDEHO.fromFixed(GloftDEHO.sine(animProgress = 96) * 30);
			if (elapsedSince(lastTime) > 500)
			{
				planTurn(false, true, true);

				if (hasTarget)
				{
					planTurn(true, true, false);
					// chosenAction -1 means planTurn found no slot, so the sprite flies off in
					// phase 3 instead of waiting for a choice.
					if (chosenAction == -1)
					{
						hasTarget = false;
					}
					else
					{
						hasTarget = isActionAvailable(units[n].slots[chosenAction] - 1);
					}
				}
				if (!hasTarget)
				{
					resetSprite(12);
					animProgress = 0;
					animFrame4 = 1;
					attackReady2 = false;
					animPhase = 3;
					lastTime = (int)fakePlayer;
				}
				else
				{
					confirmed = (dragging = false);
					animPhase = 4;
					selectedSlot = 1;
				}
			}
			needsRedraw = true;
		}
		else if (animPhase == 3)
		{
			y = y - GloftDEHO.fromFixed(GloftDEHO.sine(96) * 30) + GloftDEHO.fromFixed(GloftDEHO.sine(animProgress) * 15);
			if (animProgress < 128)
			{
				animProgress = 128 * elapsedSince(lastTime) / 600;
			}
			else
			{
				animFrame4 = 33;
				animProgress = 128;
				y -= 58 * elapsedSince(lastTime) / 1100;
				if (elapsedSince(lastTime) > 1100)
				{
					enterScreen(12);
					g.setClip(0, 0, 128, 116);
					needsRedraw = true;
					return true;
				}
			}
		}
		else if (animPhase == 4)
		{
			// Phase 4 draws no sprite and only waits for confirmed to be set elsewhere.
			b = false;
			choosingSlot = true;
			if (confirmed)
			{
				cursorDir2 = -1;
				lastSelected = -1;
				animating = true;
				tryAction(n, chosenAction, activeIndex, true);
				hasUnitMove = true;
				actionPending = false;
				selectedIndex = -1;
				subState = nextState2;
				enterScreen(12);
				g.setClip(0, 0, 128, 116);
				needsRedraw = true;
				return true;
			}
		}
		if (b)
		{
			drawSprite(g, 12, animFrame4, centerX - 11, y - 16, frames, true);
		}
		g.setClip(0, 0, 128, 116);
		needsRedraw = true;
		return false;
	}
	static final boolean runMarkerStep(final int n)
 {
		units[n].updatePosition();
		// Position is re-read every call so the marker follows a moving unit.
		centerX = units[n].position[0];
		centerY = units[n].position[1] - 45;
		int n2 = centerY;
		if (animPhase == 1)
		{
			animFrame4 = 1;
			if (elapsedSince(lastTime) > 500)
			{
				lastTime = (int)fakePlayer;
				++animPhase;
			}
		}
		else if (animPhase == 2)
		{
			animFrame4 = 33;
			// Moves from centerY through 0 at 250 ms (e.g. centerY 60) and keeps going until the
			// step ends at 1000 ms.
			n2 = centerY - 2 * centerY * elapsedSince(lastTime) / 500;
			if (elapsedSince(lastTime) > 1000)
			{
				needsRedraw = true;
				return true;
			}
		}
		g.setClip(0, 17, 128, 82);
		drawSprite(g, 12, animFrame4, centerX - 11, n2 - 32, frames, true);
		g.setClip(0, 0, 128, 116);
		return false;
	}
	static final void drawUnitCount(final int n, final int a) throws Exception
 {
		// A pending charge uses up this call to apply the damage, and nothing is drawn.
		if (isCharging)
		{
			isCharging = false;
			clearPending = false;
			damageUnit(n, a, false);
		}
		else
		{
			units[n].updatePosition();
			final int n2 = units[n].position[0];
			final int n3 = units[n].position[1];
			int a2 = a;
			// The shown value is capped at maxAmmo. Zero or less shows string 298 instead, drawn
			// twice 1 px apart as a shadow.
			if (a2 > maxAmmo)
			{
				a2 = maxAmmo;
			}
			if (a2 > 0)
			{
				drawFloatingNumber(n2, n3 - 40, a2, 1, 5, 52, 63, true);
			}
			else
			{
				buttons[0].drawText(g, GloftDEHO.getString(298), n2, n3 - 40, 3, 1, true);
				buttons[0].drawText(g, GloftDEHO.getString(298), n2 + 1, n3 - 40 + 1, 3, 0, true);
			}
		}
	}

	static final void enterScreen(final int n)
 {
		resetSprite(n);
	}

	// scales n4/n5 by how far n lies between n2 and n3; b/b2 keep the full value
	static final boolean interpolateRect(final int n, final int n2, final int n3, final int n4, final int n5, final boolean b, final boolean b2, final int[] array)
 {
		if (n >= n2 && n <= n3)
		{
			// n6 is the progress through the window in thousandths: (n - n2) * 1000 / (n3 - n2).
			// For n = 900 in 830..1105 it is 70000 / 275 = 254, so a width of 34 becomes 8. Both
			// ends count as inside, and n2 equal to n3 divides by zero.
			final int n6 = (n3 - n2 - (n3 - n)) * 1000 / (n3 - n2);
			if (b)
			{
				array[0] = n4;
			}
			else
			{
				array[0] = n4 * n6 / 1000;
			}
			if (b2)
			{
				array[1] = n5;
			}
			else
			{
				array[1] = n5 * n6 / 1000;
			}
			return true;
		}
		// Outside the window both sizes become 0, so the caller's fill draws nothing and the false
		// return lets it skip drawing.
		array[1] = (array[0] = 0);
		return false;
	}
	static final void drawEnergyBar(final boolean b, final boolean b2) throws Exception
 {
		if (elapsedSince(startTime) < 400 && !b)
		{
			// The text slides from x 0 to 146 over 400 ms unless b is set.
			buttons[0].drawLines(g, GloftDEHO.getString(fadeTimer), 146 * elapsedSince(startTime) / 400, 15, 10, 0);
		}
		else
		{
			buttons[0].drawLines(g, GloftDEHO.getString(fadeTimer), 146, 15, 10, 0);
		}
	}
	static final void drawCardPanel(final int n, final int n2, final int n3, final int n4, int n5, final int n6, final boolean b, final int n7) throws Exception
 {
		if (b)
		{
			drawInfoDialog(true, n2, 25, false, 0);
			fillRectColor(0, 0, 128, 27, 11131647);
			buttons[0].drawLines(g, wrapText(0, GloftDEHO.getString(n), 114, true), 64, 5, 17, 1);
			// String 217 moves the first card down 12 px.
			drawRoundPanel(46 + ((n == 217) ? 12 : 0), 33, 2);
			drawSprite(g, 36, n3, 32, 46 + ((n == 217) ? 12 : 0), frames, true);
			buttons[0].drawLines(g, wrapText(0, GloftDEHO.getString(n4), 64, false), 59, 46 + ((n == 217) ? 12 : 0), 6, 0);
			// n5 of -1 means there is no second card.
			if (n5 != -1)
			{
				drawRoundPanel(84, 33, 2);
				drawSprite(g, 36, n5, 32, 84, frames, true);
				buttons[0].drawLines(g, wrapText(0, GloftDEHO.getString(n6), 64, false), 59, 84, 6, 0);
			}
			buttons[0].drawText(g, GloftDEHO.getString(96), 5, 110, 6, 1, true);
			blinkTime2 = (int)fakePlayer;
			blinking = true;
		}
		else
		{
			// Only the bottom strip is redrawn. The prompt toggles every 200 ms, and n5 holds its
			// state before the toggle.
			g.setClip(0, 97, 128, 19);
			drawSmallDialog(false, 52);
			n5 = (blinking ? 1 : 0);
			if (blinking)
			{
				buttons[0].drawText(g, GloftDEHO.getString(n7), 64, 108, 3, 1, false);
			}
			if ((int)fakePlayer - blinkTime2 > 200)
			{
				blinking = (n5 == 0);
				blinkTime2 = (int)fakePlayer;
			}
		}
		g.setClip(0, 0, 128, 116);
	}

	static final void resetSlots() throws Exception
 {
		drawSlotPanel(false, true);
	}
}
