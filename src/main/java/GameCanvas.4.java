import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

   static Graphics graphics;

   static long clockMillis;

   static int screenState;

   static int cameraX;

   static int difficulty;

   static Unit[] units;

   static byte[] keyStates;

   static Sprite[] menuItems;
   static Sprite[] buttons;
   static Sprite[] dialogLabels;
   static Sprite[] buttons2;
   static Sprite[] tiles;

   static Sprite2[] frames;
   static Sprite2[] animations;
   static Sprite[] fonts;

   static boolean canContinue = false;

   static Image[] images;

   static int subState;

   static int loadStep;

   static int frame;

   static boolean forceRedraw;

   static int finalIndex;

   static int currentIndex;

   static int slotCount;

   static boolean animationDone;

   static boolean advanceReady;

   static int animFrame2;

   static boolean busy2;

   static boolean chosen;

   static int actionCount;

   static int cursorY2 = -1;

   static int selectedIndex2 = -1;

   static int resultCode;

   static boolean repeatedWin;

   static int centerX2;
   static int centerY2;

   static int listScroll;

   static boolean labelPlaced;

   static int labelX;
   static int labelY;

   static boolean ladderUsed;

   static boolean autoAdvance;

   static boolean introDone;

   static boolean canMove;

   static int clearCount = 0;

   static int bestScore;

   static boolean soundEnabled;

   static boolean chargeSent;

   static int tickCount = 0;

   static boolean isAnimating;

   static int actionValue;
   static int frameValue;

   static int currentSlotValue;
   static int[] slots;
   static int slotIndex;
   static int frameTicks;

   static int offsetX;
   static int iconOffset;

   static int introStart;

   static boolean blinkState = false;

   static boolean needsRedraw;

   static boolean slotsCleared;

   static int[] hashes;

   static boolean hasStood;

   static int lastEnter;

   static int lastSpawn;

   static int nextStage;

   static boolean stageSlow;

   static int backdropId;

   static int cameraX2;

   static int bottomColor;

   static boolean[] flagsB;

   static boolean isBlocked;

   static boolean stateEntered;

   static boolean drawBackground;

   static boolean isHovering;

   static boolean hasQueuedMove;

   static boolean charged = false;

   static boolean blinkOn;

   static int savedHud;

   static boolean chargedBeam;

   static int levelIndex;

   static boolean fireHeld;

   static boolean actionPending;

   static boolean isResponse;

   static boolean flagSet;

   static boolean resetFlag;

   static boolean isAiming;

   static boolean attackReady2;

   static boolean armed;

   static int actionStartTime;

   static int ammo;

   static boolean timeoutEnabled;

   static int timeoutMs;

   static int hitCount;

   static boolean debugLog;

   static boolean levelEntered;

   static boolean cycleDirections;

   static boolean canProceed;

   // 绘制底部槽位面板; 当前槽位动画播完后切换到下一个非空槽位
   static final void drawSlotPanel(boolean showPanel, boolean hold) throws Exception {
      currentSlotValue = slots[slotIndex];
      if(currentSlotValue == 0) return;
      // The type byte is masked after the shift, so a type of 128 or more is still read as 0 to
      // 255 and not as a negative number.
      int size1 = (currentSlotValue >> 24) & 0xff;
      int slotLevel = currentSlotValue & 0xff;
      int size2 = (currentSlotValue >> 8) & 0xff;
      int size4 = (currentSlotValue >> 16) & 0xff;
      // Type 4 is the placeholder that initSlot stores. It draws fixed text and sprites shifted up
      // by offsetX and skips the icon logic.
      if(size1 == 4) {
         needsRedraw = true;
         canMove = false;
         fonts[0].drawText(graphics, GloftDEHO.getText(12), 78, 108-offsetX, 10, 1, true);
         drawSprite(graphics, 36, 0, 90, 105-offsetX, frames, true);
         drawSprite(graphics, 41, 1, 123, 108-offsetX, frames, true);
         return;
      }
      // Types 0 and 2 draw their icons two frames further into the strip.
      int size3 = (size1 == 0 || size1 == 2) ? 2 : 0;
      iconOffset = 0;
      // With a second icon the two icons sit 11 px either side of x = 64. Alone, the first icon is
      // centred.
      if(size2 != 99) iconOffset = 11;
      // 展开动画
      if(size1 == 1 && (int)clockMillis-introStart < 400) {
         fillArcColor(64-14*((int)clockMillis-introStart)/400-iconOffset,
               105-14*((int)clockMillis-introStart)/400,
               29*((int)clockMillis-introStart)/400,
               28*((int)clockMillis-introStart)/400, 0, 360, 0xffffff);
         if(size2 != 99)
            fillArcColor(64-14*((int)clockMillis-introStart)/400+iconOffset,
                  105-14*((int)clockMillis-introStart)/400,
                  29*((int)clockMillis-introStart)/400,
                  28*((int)clockMillis-introStart)/400, 0, 360, 0xffffff);
         hasStood = true;
         needsRedraw = true;
         return;
      }
      if(hold) {
         // Clears the panel area. It is 44 px wide with two icons and 30 px with one, centred on x
         // = 64, or the full width when hasStood is set.
         if(!showPanel) drawPanelBackground(size2 != 99 ? 44 : 30);
         else if(hasStood) fillRectColor(0, 99, 128, 17, 0);
         else fillRectColor(64-(size2 != 99 ? 44 : 30)/2, 99, size2 != 99 ? 44 : 30, 17, 0);
      }
      // 槽位文字
      if(size4 != 0 && hasStood) {
         hasStood = false;
         fonts[0].drawText(graphics, GloftDEHO.getText(size4), 77+(size2 != 99 ? 11 : 4), 100, 20, 1, true);
      }
      drawSprite(graphics, 36, slotLevel+size3, 64-iconOffset, 105, frames, true);
      if(size2 != 99) {
         // The second icon never uses frame offset 0, so the minimum offset for it is 1.
         if(size3 == 0) size3 = 1;
         drawSprite(graphics, 37, size2+size3, 64+iconOffset, 105, frames, true);
      }
      // 动画播完后切换到下一个非空槽位
      if(frames[36].isFinished()) {
         frameTicks++;
         if(frameTicks >= 1) {
            frameTicks = 0;
            int prev = slotIndex;
            slotIndex++;
            // This loop ends only because the slot read at the top was nonzero and nothing here
            // clears it, so it stops within four steps, back at the current slot if no other slot
            // is filled. The modulo keeps the scan inside slots 0 to 3 even though slotIndex runs
            // past 3.
            while(slots[slotIndex%4] == 0) {
               slotIndex++;
            }
            slotIndex %= 4;
            // With only one nonzero slot the scan lands back on prev, so nothing restarts and that
            // slot keeps its finished frame.
            if(slotIndex != prev) {
               restartRound(false);
               hasStood = true;
            }
         }
      }
   }

   static final void startPanel(int index) {
      initSlot(index, 0);
   }

   static final void initSlot(int index, int offset) {
      hasStood = true;
      slotsCleared = false;
      offsetX = offset;
      setSlot(index, 99, 99, 0, 4);
   }

   // 槽位值按字节打包: 类型<<24 | 文字id<<16 | 第二图标<<8 | 第一图标
   static final void setSlot(int index, int piece1, int piece2, int piece3, int shape) {
      slotsCleared = false;
      slots[index] = 0;
      // Each field is masked to one byte, so values above 255 wrap. For example, setSlot(1, 75,
      // 75, 22, 3) stores 0x03164B4B. A second icon of 99 means the slot shows a single icon.
      slots[index] = (shape & 0xff)<<24 | (piece3 & 0xff)<<16 | (piece2 & 0xff)<<8 | (piece1 & 0xff);
   }

   static final void restartRound(boolean recycleParts) {
      // Passing true clears every slot once and restarts the scan at slot 0. The sprite resets and
      // the new introStart replay the expanding intro for the next slot.
      if(recycleParts) {
         advanceTicks();
         slotIndex = 0;
      }
      resetSprite(36);
      resetSprite(37);
      resetSprite(41);
      frameTicks = 0;
      introStart = (int)clockMillis;
   }

   static final void advanceTicks() {
      // This runs only once until setSlot stores a value again, so repeated round restarts do not
      // redraw anything.
      if(!slotsCleared) {
         for(int i = 0; i < slots.length; i++)
            slots[i] = 0;
         needsRedraw = true;
         slotsCleared = true;
      }
   }

   static final void drawBoxSimple(int y, int color, int colorB, boolean withHint) throws Exception {
      drawHintBox(y, color, colorB, withHint, true);
   }

   static final void drawBox(int y, int colorA, int colorB, boolean showHint, boolean showHint2) throws Exception {
      // y is the height of the top bar. The bottom bar starts at 116-y and is 23 px tall.
      fillRectColor(0, 0, 128, y, colorA);
      fillRectColor(0, 116-y, 128, 23, colorA);
      if(showHint) {
         fillRectColor(0, 8+(y-17), 128, 1, colorB);
         fillRectColor(0, 116-y+2, 128, 9, colorB);
      }
   }

   // 上下黑边; 可选提示文字和分隔线
   static final void drawHintBox(int y, int colorB, int gif, boolean showHint, boolean showHint2) throws Exception {
      fillRectColor(0, 0, 128, y, colorB);
      fillRectColor(0, 116-y, 128, 23, colorB);
      if(showHint2) {
         // Stage types 23 and 17 do not show text 312 in the top bar.
         if(Level.stageType != 23 && Level.stageType != 17)
            fonts[0].drawText(graphics, GloftDEHO.getText(312), 64, y/2, 3, 1, false);
      }
      if(showHint) {
         fillRectColor(0, 8+(y-17), 128, 1, gif);
         fillRectColor(0, 116-y+2, 128, 9, gif);
      }
   }

   // 开始新关卡
   static final void beginStage() {
      lastEnter = (int)clockMillis;
      stageSlow = false;
      isBlocked = true;
      lastSpawn = 0;
      nextStage = lastSpawn;
      actionCount = 0;
      timeoutMs = 0;
      timeoutEnabled = true;
      backdropId = 23;
      cameraX2 = 0;
      bottomColor = 0;
      findTableEntry(0, 4);
      findTableEntry(units[levelIndex].progress, 4);
      readTableEntry();
      // resultCode takes frameValue from the entry read for this unit's progress. States 3 and 4
      // display it.
      resultCode = frameValue;
      drawBackground = true;
   }

   // 关卡开始动画: 800ms 内颜色渐变, 黑边收窄
   static final void animateStageIntro(boolean doDraw, int direction) throws Exception {
      if((int)clockMillis - lastEnter < 800) {
         cameraX2 = blendColor(lastEnter, 800, 0, 0, 0, 255, 255, 255);
         bottomColor = blendColor(lastEnter, 800, 0, 0, 0, 135, 204, 255);
         // The bar height shrinks from 17+direction to 17 over 800 ms. With direction 6 it is 20
         // at 400 ms.
         backdropId = 17+direction - direction*((int)clockMillis - lastEnter)/800;
      }
      else {
         cameraX2 = 0xffffff;
         bottomColor = 0x109fff;
         backdropId = 17;
      }
      if(doDraw) drawHintBox(backdropId, cameraX2, bottomColor, true, false);
   }

   // 关卡开始/结束画面的状态机, 每帧调用
   static final void drawStage() throws Exception {
      cameraX2 = 0;
      bottomColor = 0;
      backdropId = 23;
      if(elapsedSince(lastEnter) > 800)
         stageSlow = true;
      else {
         stageSlow = false;
         // The bars grow from 17 px to 23 px over 800 ms, for example to 20 px at 400 ms. After
         // that they stay at 23 and stageSlow is set.
         backdropId = 17+6*elapsedSince(lastEnter)/800;
      }
      // State 6 paints its own frame, so the bars are redrawn there only on a forced redraw.
      if(forceRedraw || lastSpawn != 6) {
         graphics.setClip(0, 0, 128, 116);
         fillRectColor(0, 0, 128, backdropId, cameraX2);
         fillRectColor(0, 116-backdropId, 128, backdropId, cameraX2);
      }
      if(lastSpawn >= 2 && lastSpawn < 9 && lastSpawn != 6 && lastSpawn != 7) {
         spawnEntry();
         // Entries are clipped to the band between the two bars.
         graphics.setClip(0, backdropId, 128, 116-2*backdropId);
         drawEntries(false, 116-backdropId, true);
      }
      // && binds tighter than ||, so stateEntered gates only state 1 here. The other listed states
      // draw the player whether or not they have been entered.
      if(stateEntered && lastSpawn == 1 || lastSpawn == 2 || lastSpawn == 3 || lastSpawn == 14 || lastSpawn == 13 || lastSpawn == 16 || lastSpawn == 4 || lastSpawn == 5 || lastSpawn == 15) {
         if(!labelPlaced) {
            // posX and posY carry 8 fraction bits. The label stays at the point taken on first use
            // until state 1 clears labelPlaced.
            labelX = Level.actors[Level.focusIndex].posX>>8;
            labelY = (Level.actors[Level.focusIndex].posY>>8)+17;
            labelPlaced = true;
         }
         if(lastSpawn == 1) {
            drawSprite(graphics, Level.playerIndex+3, 18, labelX, labelY, Level.actors, true);
            drawUnitPair();
         }
         else if(lastSpawn == 16) {
            drawSprite(graphics, Level.playerIndex+3, 16, labelX, labelY, Level.actors, true);
            drawUnitPair();
         }
         else if(lastSpawn == 15 && (lastSpawn != 15 || stateEntered)) {
            if(stateEntered) {
               drawSprite(graphics, Level.playerIndex+3, 27, labelX, labelY, Level.actors, true);
               drawUnitPair();
            }
         }
         else {
            drawSprite(graphics, Level.playerIndex+3, 14, labelX, labelY, Level.actors, true);
            drawUnitPair();
         }
      }
      if(lastSpawn == 2 || lastSpawn == 3 || lastSpawn == 4 || lastSpawn == 5 || lastSpawn == 14 || lastSpawn == 13 || lastSpawn == 15) {
         if(lastSpawn == 2)
            drawSprite(graphics, 37, 22, labelX, labelY, frames, true);
         else if(lastSpawn == 3 || lastSpawn == 4 || lastSpawn == 5)
            drawSprite(graphics, 37, 23, labelX, labelY, frames, true);
         else if(lastSpawn == 14 || lastSpawn == 15 && !stateEntered)
            drawSprite(graphics, 37, 25, labelX, labelY, frames, true);
         else if(lastSpawn == 13)
            drawSprite(graphics, 37, 24, labelX, labelY, frames, true);
      }
      if(lastSpawn == 2 || lastSpawn == 3 || lastSpawn == 4 || lastSpawn == 5 || lastSpawn == 9)
         drawUnitPair();
      // As above, stateEntered applies only to state 1, and states 2 and 3 always draw the
      // overlay.
      if(stateEntered && lastSpawn == 1 || lastSpawn == 3 || lastSpawn == 2) drawOverlay(150, 0, null, -15, false);
      if(lastSpawn == 3) {
         // The slide runs over the first 250 ms and ends exactly on the rest position. At 250 ms,
         // 128-128*250/500 = 64 and 140*250/500 = 70, so nothing jumps when the else branch takes
         // over.
         if(elapsedSince(actionCount) < 250 && lastSpawn == 3) {
            centerX2 = 128-128*elapsedSince(actionCount)/500;
            centerY2 = 140*elapsedSince(actionCount)/500;
         }
         else {
            centerX2 = 64;
            centerY2 = 70;
         }
         fillTriangleColor(centerX2-25, centerY2+12, centerX2-25+33, centerY2-21+12, centerX2+25, centerY2+12, 0xffffff);
         fillTriangleColor(centerX2-25, centerY2+12, centerX2+25, centerY2+12, centerX2-25+16, centerY2+21+12, 0xffffff);
      }
      if(introDone && lastSpawn == 3) {
         drawFramedPanel(64, 82, 95, wrappedTextHeight(0, GloftDEHO.getFormattedText(resultCode, 2), 85, true)+6, true, false, 0, 4);
         fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getFormattedText(resultCode, 2), 85, true), 64, 82, 3, 0, true);
      }
      if(lastSpawn == 4)
         fonts[0].drawText(graphics, GloftDEHO.getFormattedText(resultCode, 2), 64, backdropId/2, 3, 1, true);
      if(lastSpawn == 9) fonts[0].drawText(graphics, GloftDEHO.getText(312), 64, backdropId/2, 3, 1, false);
      switch(lastSpawn){
         case 1:
            timeoutEnabled = false;
            if(!stateEntered) {
               drawBackground = false;
               canContinue = false;
               resetFlag = false;
               stateEntered = true;
               actionCount = (int)clockMillis;
               dispatchOp(5, 20);
               labelPlaced = false;
               Sprite2 anim = animations[units[levelIndex].animIds[0]];
               anim.setAnimation(21);
               Level.actors[Level.playerIndex+3].setAnimation(18);
               chargeSent = false;
            }
            else {
               if(!chargeSent) {
                  chargeSent = true;
                  logEvent(1, 0, 1);
               }
               if(Level.actors[Level.playerIndex+3].isFinished()) {
                  Level.actors[Level.playerIndex+3].setAnimation(14);
                  lastSpawn = 2;
                  resetSprite(37);
               }
            }
            break;
         case 2:
            if(isSpriteDone(37)) {
               introDone = false;
               lastSpawn = 3;
               actionCount = (int)clockMillis;
               resetSprite(35);
            }
            break;
         case 3:
            timeoutEnabled = true;
            timeoutMs = 3500;
            int[] out = hashes;
            nextStage = 4;
            if(elapsedSince(actionCount) > 250) {
               if(!introDone) beginHold(200);
               introDone = true;
               // hashes serves as scratch here. Its first two entries are read back as the sizes
               // for the growing circle and line in the 250 to 500 ms window.
               if(checkHitRect((int)clockMillis, actionCount+250, actionCount+250+250, 60, 60, false, false, out)) fillArcColor(64-(60-out[0])/2, 70-(60-out[1])/2, 60-out[0], 60-out[1], 0, 360, 0xffffff);
               if(checkHitRect((int)clockMillis, actionCount+250, actionCount+250+250, 60, 0, false, true, out))
                  drawLineColor(64-out[0]/2, 70, 64+out[0]/2, 70, 0xecf5ff);
            }
            // A press is ignored for the first 500 ms so that the intro cannot be skipped at once.
            if(elapsedSince(actionCount) > 500)
               if(keyStates[5] < 0) {
                  actionCount = (int)clockMillis;
                  lastSpawn = nextStage;
                  stateEntered = false;
               }
            break;
         case 4:
            timeoutEnabled = false;
            if(!stateEntered) {
               setSoftKeyMode(1);
               boolean wait = isSpriteDone(35);
               if(wait) {
                  startPanel(0);
                  actionCount = (int)clockMillis;
                  stateEntered = true;
                  charged = false;
                  findTableEntry(units[levelIndex].progress, 15);
                  readTableEntry();
               }
            }
            else {
               setSoftKeyMode(0);
               drawTextPage(frameValue, 2, 0, true);
               if(keyStates[5] < 0) {
                  // In bonus mode, or on stage type 22 once the ladder has been used, the question
                  // is skipped and play goes straight to the success path in state 14.
                  if(!Level.bonusMode && (Level.stageType != 22 || !ladderUsed)) lastSpawn = 5;
                  else {
                     restartRound(true);
                     armed = true;
                     lastSpawn = 14;
                     ++clearCount;
                     isResponse = currentIndex == finalIndex;
                     resetSprite(37);
                  }
                  stateEntered = false;
                  charged = false;
               }
            }
            break;
         case 5:
            timeoutEnabled = false;
            if(!stateEntered) {
               stateEntered = true;
               isHovering = false;
               actionCount = (int)clockMillis;
               restartRound(true);
            }
            else if(!isHovering) {
               isHovering = true;
               startPanel(0);
            }
            else if(keyStates[5] < 0) {
               if(Level.stageType == 22) {
                  armed = true;
                  lastSpawn = 14;
                  ++clearCount;
                  isResponse = currentIndex == finalIndex;
                  resetSprite(37);
               }
               else {
                  actionCount = (int)clockMillis;
                  lastSpawn = 6;
                  stateEntered = false;
                  resetRoundState();
               }
            }
            setSoftKeyMode(0);
            if(Level.stageType == 22 && !ladderUsed) drawTextPage(322, 0, 0, false);
            else
                drawTextPage(212, 0, 1, false);
            break;
         case 6:
            // While soundEnabled is set, hasStood stays set, so the slot text is redrawn every
            // frame.
            if(soundEnabled) hasStood = true;
            timeoutEnabled = false;
            if(!stateEntered) {
               resetRoundState();
               findTableEntry(units[levelIndex].progress, 18);
               readTableEntry();
               savedHud = frameValue;
               charged = false;
               currentIndex = 0;
               // The correct choice is the table's actionValue minus one, compared against
               // currentIndex in state 7.
               finalIndex = actionValue-1;
               chosen = false;
               listScroll = 0;
               prepareList(units[levelIndex].progress);
               fillRectColor(0, 116-backdropId, 128, backdropId, cameraX2);
               restartRound(true);
               hasStood = true;
               setSlot(0, 0, 99, 23, 3);
               setSlot(1, 75, 75, 22, 3);
            }
            if(!stateEntered || forceRedraw) {
               drawBackground = true;
               graphics.setClip(0, 23, 128, 70);
               animateWave(82, 0, 0xa9daff, false);
               graphics.setClip(0, 0, 128, 116);
               fillRectColor(0, 0, 128, 60, 0);
               fillRectColor(0, 116-backdropId, 128, backdropId+20, 0);
               fonts[0].drawText(graphics, wrapText(0, GloftDEHO.getFormattedText(savedHud, 2), 118, true), 64, 3, 17, 1, true);
               stateEntered = true;
            }
            boolean sc = handleListInput(false);
            if(sc) {
               actionCount = (int)clockMillis;
               lastSpawn = 7;
               stateEntered = false;
            }
            // Clears the 44 px panel strip between the bars every frame.
            fillRectColor(42, 116-backdropId, 44, backdropId-17, 0);
            break;
         case 7:
            // While soundEnabled is set, the entry block below reruns every frame.
            if(soundEnabled) stateEntered = false;
            if(!stateEntered) {
               graphics.setClip(0, 23, 128, 70);
               animateWave(82, 0, 0xa9daff, false);
               graphics.setClip(0, 0, 128, 116);
               fillRectColor(0, 0, 128, 30, 0);
               setBlink(true);
               stateEntered = true;
               startPanel(0);
               if(currentIndex == finalIndex) {
                  // Logs 6 for a correct answer with progress remaining, 5 for a correct answer on
                  // the last step, and 4 for a wrong answer.
                  if(units[levelIndex].progress+1 < slotCount) logEvent(6, 0, 1);
                  else logEvent(5, 0, 1);
               }
               else logEvent(4, 0, 1);
            }
            else {
               int color;
               if(currentIndex == finalIndex) {
                  if(units[levelIndex].progress+1 < slotCount) {
                     color = (currentIndex == finalIndex) ? 0x2cc096 : 0xc02c2c;
                     drawFrameAt(0, 35, 176, 21, color);
                  }
               }
               else {
                  color = (currentIndex == finalIndex) ? 0x2cc096 : 0xc02c2c;
                  drawFrameAt(0, 38, 176, 21, color);
               }
               updateBlink(500);
               fillRectColor(0, 0, 128, 30, 0);
               if(currentIndex == finalIndex) {
                  if(blinkState) fonts[0].drawText(graphics, GloftDEHO.getText(208), 64, 15, 3, 1, true);
                  if(units[levelIndex].progress+1 < slotCount) {
                     fonts[0].drawText(graphics, GloftDEHO.getText(210), 64, 45, 3, 1, true);
                     drawIconBadge(9, 64, 76);
                  }
                  else
                     fonts[0].drawText(graphics, GloftDEHO.getText(303), 64, 48, 3, 1, true);
               }
               else {
                  if(blinkState) fonts[0].drawText(graphics, GloftDEHO.getText(209), 64, 15, 3, 1, true);
                  fonts[0].drawText(graphics, GloftDEHO.getText(211), 64, 48, 3, 1, true);
                  drawIconBadge(4, 64, 74);
               }
               if(keyStates[5] < 0) {
                  armed = currentIndex == finalIndex;
                  stateEntered = false;
                  drawBackground = false;
                  if(currentIndex == finalIndex) {
                     lastSpawn = 14;
                     // clearCount rises only on the second and later correct answers in a row. A
                     // wrong answer resets the streak.
                     if(repeatedWin) ++clearCount;
                     repeatedWin = true;
                  }
                  else {
                     lastSpawn = 13;
                     repeatedWin = false;
                  }
                  isResponse = currentIndex == finalIndex;
                  resetSprite(37);
                  restartRound(true);
               }
            }
            break;
         case 9:
            timeoutEnabled = false;
            if(!stateEntered) {
               stateEntered = true;
               if(lastSpawn == 9) {
                  advanceReady = false;
                  findTableEntry(units[levelIndex].progress, 8);
                  logEvent(7, 0, 1000);
               }
               else if(lastSpawn == 13) findTableEntry(units[levelIndex].progress-1, 13);
               else
                  findTableEntry(0, 14);
               restartRound(true);
               startPanel(0);
               isAnimating = false;
               charged = false;
               // Pages through table entries. While canProceed is false, each press reads the next
               // entry. Once a read returns true, the next press leaves for state 17.
               canProceed = readTableEntry();
               // actionValue 99 marks a text-only page. It is drawn with drawFullText and no
               // sprite.
               if(actionValue == 99)
                  isHovering = true;
            }
            else {
               if(keyStates[6] < 0) {
                  advanceReady = true;
                  canProceed = true;
                  if(Level.bonusMode) isResponse = true;
               }
               if(isHovering && keyStates[5] < 0 || advanceReady) {
                  if(canProceed) {
                     if(lastSpawn == 9) {
                        stateEntered = false;
                        canProceed = false;
                        actionCount = (int)clockMillis;
                        advanceStep(false);
                        if(units[levelIndex].progress < slotCount)
                           if(debugLog) GloftDEHO.onStageCleared(0);
                        if(units[levelIndex].progress != slotCount) {
                           if(cycleDirections) {
                              byte dirX = Level.directions[Level.directionIndex][0];
                              byte dirY = Level.directions[Level.directionIndex][1];
                              // The modulo wraps directionIndex so that successive spawns cycle
                              // through every entry of Level.directions.
                              Level.directionIndex = (Level.directionIndex+1)%Level.directions.length;
                              // Unit positions are shifted right by 6, which divides them by 64,
                              // before they are passed to spawnAt.
                              Level.spawnAt(units[levelIndex].position[0]>>6, units[levelIndex].position[1]>>6, false, dirX, dirY);
                           }
                           else
                              Level.spawnAt(units[levelIndex].position[0]>>6, units[levelIndex].position[1]>>6, false, 0, 1);
                        }
                        else
                           Level.spawnAt(units[levelIndex].position[0]>>6, units[levelIndex].position[1]>>6, false, 0, 1);
                        setBlink(true);
                        levelEntered = true;
                        lastSpawn = 17;
                     }
                     else {
                        if(lastSpawn == 14) {
                           cycleDirections = false;
                           units[levelIndex].progress = slotCount;
                        }
                        lastSpawn = 17;
                     }
                     isAnimating = true;
                     restartRound(true);
                  }
                  else {
                     charged = false;
                     canProceed = readTableEntry();
                     isHovering = false;
                     isAnimating = false;
                  }
               }
               graphics.setClip(0, 0, 128, 116);
               if(!isHovering) {
                  isHovering = true;
                  charged = false;
                  actionCount = (int)clockMillis;
                  drawSprite(graphics, actionValue, 0, 0, 116, frames, true);
               }
               if(!isAnimating)
                  if(actionValue == 99) drawFullText(frameValue, 2);
                  else {
                     drawTextPage(frameValue, 2, 0, false);
                     drawSprite(graphics, actionValue, 0, 0, 116, frames, true);
                  }
            }
            break;
         case 10:
            timeoutEnabled = false;
            if(!stateEntered) {
               enterLevel(levelIndex);
               screenState = 47;
               subState = 97;
               actionPending = false;
               actionStartTime = (int)clockMillis;
               resetFlag = true;
               autoAdvance = false;
               // Leaves stateEntered false so that the next frame runs the entry block of state 9.
               lastSpawn = 9;
               stateEntered = false;
               hasQueuedMove = true;
            }
            break;
         case 13:
            timeoutEnabled = false;
            if(isSpriteDone(37)) {
               lastSpawn = 16;
               stateEntered = false;
            }
            break;
         case 14:
            timeoutEnabled = false;
            ladderUsed = true;
            if(isSpriteDone(37)) {
               lastSpawn = 15;
               stateEntered = false;
            }
            break;
         case 15:
            timeoutEnabled = false;
            if(!stateEntered) {
               Level.actors[Level.playerIndex+3].setAnimation(27);
               stateEntered = true;
            }
            else if(Level.actors[Level.playerIndex+3].isFinished()) {
               Level.actors[Level.playerIndex+3].setAnimation(18);
               lastSpawn = 10;
               stateEntered = false;
            }
            break;
         case 16:
            timeoutEnabled = false;
            if(!stateEntered) {
               Level.actors[Level.playerIndex+3].setAnimation(16);
               stateEntered = true;
            }
            else if(!animationDone) {
               blinkOn = false;
               lastSpawn = 17;
               stateEntered = false;
            }
      }
      // 超时后自动进入下一状态
      if(elapsedSince(actionCount) > timeoutMs && timeoutEnabled) {
         actionCount = (int)clockMillis;
         lastSpawn = nextStage;
         stateEntered = false;
      }
   }

   // 绘制带阴影和圆角的对话框
   static final void drawFramedPanel(int x, int y, int width, int height, boolean centered, boolean showTab, int tabOffset, int style) {
      if(centered) {
         // With centered set, (x, y) is the panel centre and is converted to the top-left corner
         // here.
         x -= width/2;
         y -= height/2;
      }
      // The shadow is offset 2 to 3 px right and down, and the rounded corners are cut 3 px in.
      fillRectColor(x+3+2, y+3, width-6+1, height+1, 0);
      fillRectColor(x+2, y+3+3, width+1, height-6+1, 0);
      // Corner sprites are drawn only when the panel is wider than 6 px and subState is not 165.
      if(width > 6 && subState != 165) {
         drawSprite(graphics, 11, 30, x+width+2, y+3+1, frames, true);
         drawSprite(graphics, 11, 31, x+2+1, y+height+3-1, frames, true);
         drawSprite(graphics, 11, 32, x+width+2-1, y+height+3-1, frames, true);
      }
      int borderColor = 6328552;
      // Styles 1 and 3 share one border colour, and styles 2 and 4 share another. Any other style
      // keeps the default.
      if(style != 3 && style != 1) {
         if(style == 4 || style == 2) borderColor = 3385933;
      }
      else borderColor = 15681137;
      drawRectColor(x+3, y, width-6, height, 16777215);
      drawRectColor(x+3, y+1, width-6, height-2, borderColor);
      drawRectColor(x, y+3, width, height-6, 16777215);
      drawRectColor(x+1, y+3, width-2, height-6, borderColor);
      // Only styles 1 and 2 get a tinted fill. All others are white.
      if(style != 2 && style != 1) fillRectColor(x+2, y+2, width-4+1, height-4+1, 16777215);
      else fillRectColor(x+2, y+2, width-4+1, height-4+1, style == 2 ? 15004898 : 16763337);
      if(width > 6 && subState != 165) {
         // Styles 3 and 4 reuse the corner frames of styles 1 and 2. Each corner has three frames,
         // starting at 17, 20, 23 and 26.
         int corner = style != 3 && style != 4 ? style : style-2;
         drawSprite(graphics, 11, 17+corner, x+1, y+1, frames, true);
         drawSprite(graphics, 11, 20+corner, x+width-1, y+1, frames, true);
         drawSprite(graphics, 11, 23+corner, x+1, y+height-1, frames, true);
         drawSprite(graphics, 11, 26+corner, x+width-1, y+height-1, frames, true);
      }
      // The tab hangs from the bottom edge 14 px from the left, moved left by tabOffset, and
      // appears only on panels wider than 14 px.
      if(showTab && width > 14) drawSprite(graphics, 11, 29, x+14-tabOffset, y+height, frames, true);
   }
}
