import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean initialized;
    static Unit[] units;
    static boolean paused;
    static int selectedIndex = -1;
    static int scrollOffset = 0;
    static Sprite[] menuSprites;
    static Sprite[] hudSprites;
    static Sprite[] effectSprites;
    static Sprite2[] iconSprites;
    static Sprite[] fonts;
    static Image[] backgroundImages;
    static Image[] portraitImages;
    static int turnDelayMax;
    static boolean repaintPending;
    static boolean keysLocked;
    static int frameCounter;
    static int currentUnit;
    static int targetUnit;
    static int cursorX;
    static int cursorY;
    static boolean menuOpen;
    static boolean dialogOpen;
    static int menuIndex;
    static int stateTimer;
    static boolean turnOver;
    static int animFrame;
    static boolean transitionActive;
    static boolean fadingOut;
    static int fadeLevel;
    static int fadeStep;
    static boolean loadingDone;
    static int messageTime;
    static boolean optionEnabled;
    static int totalPoints = 0;
    static int rank = 0;
    static int[] rankThresholds = {1500, 4500, 9300, 16300};
    static boolean messageSoundPlayed;
    static boolean[] unlocked = new boolean[8];
    static boolean specialReady;
    static int chapter;
    static int pendingEffect;
    static boolean selectionChanged;
    static int messageId;
    static boolean actionApplied;
    static int choiceIndex;
    static int savedSetting;
    static byte[] unlockedItems;
    static byte[] unlockedCharacters;
    static int progressStep;
    static boolean showCursor;
    static boolean needsRedraw;
    static boolean waitRequested;
    static boolean comboActive;
    static boolean comboFinished;
    static int comboUnit;
    static int comboStep;
    static int turnDelay;
    static int lastCharacter;
    static int episode;
    static int scene;
    static int selectedTarget;
    static int selectedItem;
    static int selectedSkill;
    static int actionAnimation;
    static int nextState;
    static boolean comboMode;
    static int actionPhase;
    static int actionDelay;
    static boolean actionBlocked;
    static boolean targetsOther;
    static boolean actionMissed;
    static boolean targetsSelf;
    static boolean actionCritical;
    static boolean areaEffect;
    static boolean actionCancelled;
    static byte[] actionFlags;
    static byte[] saveBuffer;
    static int[] levelParams;
    static int levelTier;
    static int levelTarget;
    static int lastStage;
    static Graphics graphics;
    static byte[] keyStates;
    static long currentTime;

    // Applies an action to a unit; on failure an error message id is set and false is returned.
    static final boolean applyAction(int unitIndex, int slot, int reserved, boolean fromQueue) {
        boolean applied = true;
        int action;
        if (fromQueue) {
            action = units[unitIndex].queue[slot];
        } else {
            action = slot;
        }
        // Every per-action flag is cleared first, so a rejected action leaves no stale target,
        // animation or miss state from the previous one.
        selectedTarget = -1;
        selectedItem = -1;
        selectedSkill = -1;
        messageId = -1;
        actionPhase = 0;
        actionDelay = 0;
        targetsOther = false;
        actionBlocked = false;
        actionMissed = false;
        targetsSelf = false;
        actionCritical = false;
        areaEffect = false;
        messageSoundPlayed = false;
        actionCancelled = false;
        switch (action) {
            case 1:
                if (comboMode && comboUnit != currentUnit) {
                    // A failure stamps the current time so drawActionInfo shows the message for
                    // about 1.5 s.
                    messageTime = (int) currentTime;
                    messageId = 317;
                    applied = false;
                    break;
                }
                actionPhase = 3;
                actionAnimation = 10;
                nextState = 9;
                break;
            case 2:
                if (!units[unitIndex].ready && (!comboMode || comboUnit == currentUnit)) {
                    units[unitIndex].waiting = true;
                    waitRequested = true;
                    units[unitIndex].actionType = 2;
                    units[unitIndex].actionParam = 0;
                    break;
                }
                messageTime = (int) currentTime;
                if (comboMode) {
                    messageId = 317;
                } else {
                    messageId = 318;
                }
                applied = false;
                break;
            case 3:
                if (!units[unitIndex].ready && !comboMode) {
                    actionDelay = 12;
                    showCursor = false;
                    actionAnimation = 8;
                    units[unitIndex].actionType = 3;
                    units[unitIndex].actionParam = 0;
                    break;
                }
                messageTime = (int) currentTime;
                if (comboMode) {
                    messageId = 317;
                } else {
                    messageId = 318;
                }
                applied = false;
                break;
            case 4:
                if (comboMode && comboUnit != currentUnit) {
                    messageTime = (int) currentTime;
                    messageId = 317;
                    applied = false;
                    break;
                }
                targetsSelf = true;
                units[unitIndex].actionType = 4;
                units[unitIndex].actionParam = 2;
                nextState = 4;
                break;
            case 5:
                if (comboMode && comboUnit != currentUnit) {
                    messageTime = (int) currentTime;
                    messageId = 317;
                    applied = false;
                    break;
                }
                targetsSelf = true;
                actionAnimation = 29;
                // The current unit's previous type and param are saved before the action is
                // overwritten. When unitIndex is the current unit, this order is what keeps the
                // old values. A type of 0 or a param of -1 means nothing was stored.
                units[currentUnit].prevType = 0;
                units[currentUnit].prevParam = -1;
                if (units[currentUnit].actionType != 0) {
                    units[currentUnit].prevType = units[currentUnit].actionType;
                }
                if (units[currentUnit].actionParam != -1) {
                    units[currentUnit].prevParam = units[currentUnit].actionParam;
                }
                units[unitIndex].actionType = 5;
                units[unitIndex].actionParam = 2;
                nextState = 4;
                break;
            case 6:
                if (comboMode && comboUnit != currentUnit) {
                    messageTime = (int) currentTime;
                    messageId = 317;
                    applied = false;
                    break;
                }
                targetsSelf = true;
                actionAnimation = 28;
                units[currentUnit].prevType = 0;
                units[currentUnit].prevParam = -1;
                if (units[currentUnit].actionType != 0) {
                    units[currentUnit].prevType = units[currentUnit].actionType;
                }
                if (units[currentUnit].actionParam != -1) {
                    units[currentUnit].prevParam = units[currentUnit].actionParam;
                }
                units[unitIndex].actionType = 6;
                units[unitIndex].actionParam = 2;
                nextState = 4;
                break;
            case 7:
                // Below chapter 2 this action is always refused. queueRandomAction swaps it for 9
                // there.
                if (units[targetUnit].hidden == 0 && chapter >= 2) {
                    targetsOther = true;
                    actionAnimation = 18;
                    units[targetUnit].prevParam = units[targetUnit].actionParam;
                    units[targetUnit].actionParam = 4;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                if (chapter < 2) {
                    messageId = 325;
                } else {
                    messageId = 321;
                }
                applied = false;
                break;
            case 8:
                if (units[targetUnit].hidden == 0) {
                    targetsOther = true;
                    actionAnimation = 17;
                    units[targetUnit].guarding = true;
                    units[targetUnit].actionType = 8;
                    units[targetUnit].actionParam = 3;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 321;
                applied = false;
                break;
            case 9:
                // In combo mode this action is refused for the combo unit itself, the reverse of
                // actions 1, 4, 5 and 6.
                if (comboMode && comboUnit == currentUnit || units[targetUnit].hidden != 0) {
                    messageTime = (int) currentTime;
                    if (units[targetUnit].hidden != 0) {
                        messageId = 321;
                    } else {
                        messageId = 317;
                    }
                    applied = false;
                    break;
                }
                targetsOther = true;
                actionAnimation = 17;
                units[targetUnit].ready = true;
                units[targetUnit].actionType = 9;
                units[targetUnit].actionParam = 1;
                nextState = 4;
                break;
            case 10:
                if (units[targetUnit].hidden == 0) {
                    targetsOther = true;
                    actionAnimation = 19;
                    units[targetUnit].actionParam = 3;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 321;
                applied = false;
                break;
            case 11:
                if (units[targetUnit].energy > 0 && units[targetUnit].hidden == 0) {
                    targetsOther = true;
                    actionAnimation = 17;
                    units[targetUnit].fleeing = true;
                    units[targetUnit].actionType = 11;
                    units[targetUnit].actionParam = 7;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 302;
                if (units[targetUnit].hidden != 0) {
                    messageId = 321;
                }
                applied = false;
                break;
            case 12:
                if (units[targetUnit].items > 0) {
                    targetsOther = true;
                    actionAnimation = 21;
                    units[targetUnit].actionParam = 6;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 301;
                applied = false;
                break;
            case 13:
                if (specialCount(targetUnit) != 0) {
                    targetsOther = true;
                    actionAnimation = 24;
                    units[targetUnit].actionParam = 5;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 300;
                applied = false;
                break;
            case 15:
                // Only one combo can run at a time. The acting unit becomes the combo unit.
                if (!comboActive) {
                    comboMode = true;
                    startCombo();
                    comboActive = true;
                    comboFinished = false;
                    comboUnit = unitIndex;
                    comboStep = 0;
                    nextState = 53;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 317;
                applied = false;
                break;
            case 16:
                targetsOther = true;
                areaEffect = true;
                actionAnimation = 22;
                units[targetUnit].actionParam = 2;
                nextState = 4;
                break;
            case 17:
                units[unitIndex].sleeping = true;
                units[unitIndex].actionType = 17;
                units[unitIndex].actionParam = 8;
                break;
            case 18:
                if (units[targetUnit].energy > 0) {
                    targetsOther = true;
                    pendingEffect = 5;
                    actionAnimation = 23;
                    units[targetUnit].actionParam = 7;
                    nextState = 4;
                    break;
                }
                messageTime = (int) currentTime;
                messageId = 302;
                applied = false;
                break;
            default:
                break;
        }
        // A queued action leaves its slot only when it succeeds, so a rejected one can be retried.
        // Ids with no case, such as 14, count as applied and still clear the slot.
        if (applied) {
            if (fromQueue) {
                units[unitIndex].queue[slot] = 0;
            }
            actionApplied = true;
            needsRedraw = true;
        }
        return applied;
    }

    // Picks a random action (or the forced one) and stores it in the unit's first free queue slot.
    static final int queueRandomAction(int unitIndex, boolean addToQueue, int forcedAction) {
        int action = GloftDEHO.random(0, 18) + 1;
        if (addToQueue && forcedAction != -1) {
            action = forcedAction;
        }
        // Random and forced ids are remapped the same way: 4 becomes 5, 14 becomes 13, and 7
        // becomes 9 before chapter 2.
        if (action == 4) {
            action = 5;
        }
        if (action == 14) {
            action = 13;
        }
        if (action == 7 && chapter < 2) {
            action = 9;
        }
        // The action goes into the first zero slot. With a full queue it is returned but not
        // stored.
        if (addToQueue) {
            for (int i = 0; i < units[unitIndex].queue.length; i++) {
                if (units[unitIndex].queue[i] == 0) {
                    units[unitIndex].queue[i] = (byte) action;
                    break;
                }
            }
        }
        return action;
    }

    /**
     * Maps a 0-based index to a tier over value = index + 1: 1..6 gives 0, 7..13 gives 1, 14..16
     * gives 2, 17 and up gives 3. For example, index 12 gives value 13 and tier 1.
     */
    static final int tierOf(int index) {
        int value = index + 1;
        if (value < 7 || value >= 14) {
            if (value < 14 || value >= 17) {
                if (value >= 17) {
                    return 3;
                }
                return 0;
            }
            return 2;
        }
        return 1;
    }

    static final void applyStatusEffect(int unitIndex) {
        if (units[unitIndex].actionType != 0) {
            switch (units[unitIndex].actionType) {
                case 15:
                    // Halving is clamped to at least 1, and the max is reset to twice the new
                    // delay. For example, 5 becomes 2 with a max of 4, and 1 becomes 1 with a max
                    // of 2.
                    turnDelay /= 2;
                    if (turnDelay <= 0) {
                        turnDelay = 1;
                    }
                    turnDelayMax = turnDelay * 2;
                    break;
                default:
                    break;
            }
        }
    }

    // Draws the two-choice panel beside the current unit and handles its keys; returns true on confirm.
    static final boolean updateChoicePanel(int index, boolean highlighted, boolean skipInput, boolean infoOnly) throws Exception {
        units[currentUnit].refresh();
        // Places the panel above the unit: y = unitY - 66, clamped to 24 once the panel bottom
        // would pass 60, then lifted by 19. For example, unitY 80 gives 14 and then -5, while
        // unitY 100 gives 34, clamped to 24, then 5.
        int panelY = (units[currentUnit].position[1] - 50) - 16;
        if (panelY + 34 > 60) {
            panelY = 24;
        }
        panelY -= 19;
        // Units on the left half get the panel to their right, and the rest get it to their left.
        int panelX = units[currentUnit].position[0] < 64 ? units[currentUnit].position[0] + 20 : units[currentUnit].position[0] - 85;
        panelX += 45;
        if (!infoOnly) {
            if (!specialReady) {
                drawListPanel(-1, true, 45, 2, choiceIndex, -1, panelX, panelY, 65, highlighted, 4);
            } else {
                drawListPanel(-1, true, 314, 2, choiceIndex, -1, panelX, panelY, 65, highlighted, 4);
            }
            if (!skipInput) {
                // A negative key state counts as pressed here. choiceIndex stays within 0..1, and
                // only key 5 confirms.
                if (keyStates[1] < 0) {
                    choiceIndex--;
                    if (choiceIndex < 0) {
                        choiceIndex = 0;
                    } else {
                        selectionChanged = true;
                    }
                } else if (keyStates[2] < 0) {
                    choiceIndex++;
                    if (choiceIndex > 1) {
                        choiceIndex = 1;
                    }
                } else if (keyStates[5] < 0) {
                    selectionChanged = true;
                    return true;
                }
            }
        } else if (!specialReady) {
            drawListPanel(170 + index, false, -1, -1, -1, -1, 40, 63, 72, true, 0);
        } else {
            drawListPanel(316, false, -1, -1, -1, -1, 40, 49, 72, true, 1);
        }
        return false;
    }

    // Shows the description of an action, or the pending error message for a while.
    static final void drawActionInfo(int action) throws Exception {
        int i3 = 0;
        int i4 = 0;
        if (messageId == -1) {
            drawFramedPanel(77, 78, 94, 57, true, false, 0, 0);
        } else {
            drawFramedPanel(77, 78, 94, 57, true, false, 0, 3);
        }
        if (messageId == -1) {
            // Action names start at string 170 and descriptions at 188, both offset by action - 1.
            fonts[0].drawText(graphics, GloftDEHO.getString((170 + action) - 1), 80, 54, 17, 1);
            fonts[0].drawTextLines(graphics, wrapText(0, GloftDEHO.getString((188 + action) - 1), 76, false), 33, 71, 20, 0, 1);
        } else {
            fonts[0].drawTextCentered(graphics, wrapText(0, GloftDEHO.getString(messageId), 86, true), 33, 77, 6, 0, true);
        }
        // The message sound plays once per message, because applyAction resets the flag for each
        // new action.
        if (!messageSoundPlayed && messageId != -1) {
            logEvent(4, 0, 1);
            messageSoundPlayed = true;
        }
        // An error message is dropped 1500 ms after it was stamped, and the description shows
        // again.
        if (elapsedSince(messageTime) > 1500) {
            messageId = -1;
        }
    }

    static final void drawActionIcon(int icon, int x, int y) throws Exception {
        int color = 16746388;
        if (icon == 0 || icon == 2 || icon == 9) {
            color = 10414748;
        } else if (icon == 8) {
            color = 16771975;
        }
        int width = 24;
        if (icon == 9) {
            width = 36;
        }
        int height = width;
        // Drawing is clipped to rows 17..115 and restored to the full 128x116 area afterwards.
        graphics.setClip(0, 17, 128, 99);
        // Drawn in three layers: a black shadow offset by 2 px, the colored disc, then a white
        // disc 4 px smaller, which leaves a 2 px colored ring.
        fillArcColor((x - (width / 2)) + 2, (y - (height / 2)) + 2, width, height, 0, 360, 0);
        fillArcColor(x - (width / 2), y - (height / 2), width, height, 0, 360, color);
        fillArcColor(x - ((width - 4) / 2), y - ((height - 4) / 2), width - 4, height - 4, 0, 360, 16777215);
        if (icon == 9) {
            drawSprite(graphics, 13, 6, x, y, iconSprites, true);
        } else {
            if (icon <= 4) {
                drawSprite(graphics, 67, 37 + icon, x, y, iconSprites, true);
            }
            if (icon == 0) {
                drawSprite(graphics, 5, 72, x, y, iconSprites, true);
            } else if (icon == 6) {
                drawSprite(graphics, 5, 73, x, y, iconSprites, true);
                drawSprite(graphics, 67, 43, x, y, iconSprites, true);
            } else if (icon == 7) {
                drawSprite(graphics, 52, 8, x, y, iconSprites, true);
                drawSprite(graphics, 67, 43, x, y, iconSprites, true);
            } else if (icon == 8) {
                drawSprite(graphics, 52, 8, x, y, iconSprites, true);
                drawSprite(graphics, 5, 72, x, y, iconSprites, true);
            } else if (icon == 5) {
                drawSprite(graphics, 67, 37 + icon, x - 3, y - 4, iconSprites, true);
                fonts[0].drawTextCentered(graphics, "?", x, y + 2, 3, 0, true);
            }
        }
        graphics.setClip(0, 0, 128, 116);
    }

    /**
     * The index is the action id minus one. These checks mirror the refusals in applyAction so the
     * menu can grey out actions up front. Bit 0 of actionFlags must also be set.
     */
    static final boolean isActionAvailable(int index) {
        // Side effect: specialReady is refreshed from the current unit on every call, and
        // updateChoicePanel uses it to pick the panel text.
        specialReady = false;
        if (specialCount(currentUnit) >= 3) {
            specialReady = true;
        }
        if (((actionFlags[index] >> 0) & 1) == 0) {
            return false;
        }
        int action = index + 1;
        if (action == 12 && units[targetUnit].items <= 0) {
            return false;
        }
        if ((action == 11 || action == 18) && units[targetUnit].energy <= 0) {
            return false;
        }
        if (action == 13 && specialCount(targetUnit) <= 0) {
            return false;
        }
        if (comboMode) {
            switch (action) {
                case 15:
                case 3:
                    return false;
                case 9:
                    if (comboUnit == currentUnit) {
                        return false;
                    }
                    break;
                case 1:
                case 2:
                case 5:
                case 6:
                    if (comboUnit != currentUnit) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        if (units[targetUnit].hidden != 0 && (action == 7 || action == 8 || action == 9 || action == 10 || action == 11)) {
            return false;
        }
        return true;
    }

    // Little-endian int write; returns the offset after the written bytes.
    static final int writeInt(byte[] buffer, int offset, int value) {
        // Little-endian: 1500 (0x5DC) is stored as DC 05 00 00. Four bytes from offset must fit.
        // The return value is offset + 4.
        buffer[offset] = (byte) (value & 255);
        int next = offset + 1;
        buffer[next] = (byte) ((value >>> 8) & 255);
        next++;
        buffer[next] = (byte) ((value >>> 16) & 255);
        next++;
        buffer[next] = (byte) ((value >>> 24) & 255);
        return next + 1;
    }

    static final int readInt(byte[] buffer, int offset) {
        // Each byte is masked with 255 so its sign does not spill into the higher bytes.
        return (buffer[offset] & 255) | ((buffer[offset + 1] & 255) << 8) | ((buffer[offset + 2] & 255) << 16) | ((buffer[offset + 3] & 255) << 24);
    }

    static final boolean syncSave(boolean save) {
        return syncSaveWithOption(save, false);
    }

    static final boolean syncSaveWithOption(boolean save, boolean option) {
        return syncRecordStore(save, option, false);
    }

    // Writes the progress to the record store when save is true, otherwise reads it back.
    static final boolean syncRecordStore(boolean save, boolean option, boolean extraOption) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            if (saveBuffer == null) {
                saveBuffer = new byte[120];
            }
            store = RecordStore.openRecordStore(new StringBuffer().append("DesperateHousewives").append(0).toString(), true);
            enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                // Record layout: 1 last character, 2 last stage, 3 level, 9 progress step, 10..13
                // total points, 14..37 items, 38 option flag, 41 setting, 43..47 characters,
                // 48..55 unlock flags. Load reads the same offsets, so any change must be made in
                // both branches.
                saveBuffer[1] = (byte) lastCharacter;
                saveBuffer[2] = (byte) lastStage;
                saveBuffer[3] = (byte) Progress.level;
                saveBuffer[9] = (byte) progressStep;
                writeInt(saveBuffer, 10, totalPoints);
                for (int i = 0; i < 24; i++) {
                    saveBuffer[14 + i] = unlockedItems[i];
                }
                saveBuffer[38] = (byte) (optionEnabled ? 1 : 0);
                saveBuffer[41] = (byte) savedSetting;
                saveBuffer[43] = unlockedCharacters[0];
                saveBuffer[44] = unlockedCharacters[1];
                saveBuffer[45] = unlockedCharacters[2];
                saveBuffer[46] = unlockedCharacters[3];
                saveBuffer[47] = unlockedCharacters[4];
                for (int i = 0; i < 8; i++) {
                    saveBuffer[48 + i] = unlocked[i] ? (byte) 1 : (byte) 0;
                }
                // Only the first enumerated record is ever overwritten, so the store holds a
                // single save record.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                } else {
                    store.addRecord(saveBuffer, 0, saveBuffer.length);
                }
                return true;
            }
            try {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                if (record.length < 120) {
                    return false;
                }
                // Only records at least as long as the 120-byte buffer get this far. Bytes come
                // back signed, so a saved lastCharacter of -1 reads back as -1.
                System.arraycopy(record, 0, saveBuffer, 0, record.length);
                lastCharacter = saveBuffer[1];
                lastStage = saveBuffer[2];
                Progress.level = saveBuffer[3];
                progressStep = saveBuffer[9];
                totalPoints = readInt(saveBuffer, 10);
                // Rank is the index of the first threshold the points fall below, or 4 at 16300
                // and above. For example, 5000 points is below 9300 but not 4500, so rank is 2.
                // Rank is recomputed only on load, never on save.
                rank = 4;
                for (int i = 0; i < rankThresholds.length; i++) {
                    if (totalPoints < rankThresholds[i]) {
                        rank = i;
                        break;
                    }
                }
                for (int i = 0; i < 24; i++) {
                    unlockedItems[i] = saveBuffer[14 + i];
                }
                optionEnabled = saveBuffer[38] == 1;
                // The setting is masked to read back as 0..255. The other fields keep their sign.
                savedSetting = saveBuffer[41] & 255;
                unlockedCharacters[0] = saveBuffer[43];
                unlockedCharacters[1] = saveBuffer[44];
                unlockedCharacters[2] = saveBuffer[45];
                unlockedCharacters[3] = saveBuffer[46];
                unlockedCharacters[4] = saveBuffer[47];
                for (int i = 0; i < 8; i++) {
                    unlocked[i] = saveBuffer[48 + i] == 1;
                }
                return true;
            } catch (InvalidRecordIDException recordError) {
                // An empty store has no record id to fetch, so a first load lands here and reports
                // false.
                enumeration.reset();
                return false;
            }
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        } finally {
            // The enumeration and the store are released on every path, including the early
            // returns for a save, a short record or an empty store.
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException closeError) {
                    closeError.printStackTrace();
                }
            }
            System.gc();
        }
    }

    static final void resetSaveData() {
        lastCharacter = -1;
        episode = 0;
        scene = 0;
        progressStep = 1;
        totalPoints = 0;
        for (int i = 0; i < 24; i++) {
            unlockedItems[i] = 0;
        }
        unlockedItems[0] = 1;
        savedSetting = 1;
        for (int i = 0; i < unlockedCharacters.length; i++) {
            unlockedCharacters[i] = 0;
        }
        unlockedCharacters[0] = 1;
        for (int i = 0; i < 8; i++) {
            unlocked[i] = false;
        }
        // Writing and then reading back makes the in-memory state, including rank, match the fresh
        // record. Episode and scene are not part of the record, and Progress.level and lastStage
        // are written with their current values.
        syncSave(true);
        syncSave(false);
    }

    static final void initLevelParams(boolean release) {
        if (release) {
            levelParams = null;
            return;
        }
        // Levels 1..8 (1-based) give tier 0 with param 5 = 2, levels 9..16 give tier 1 with 0, and
        // 17 and up give tier 2 with 1.
        levelParams = new int[15];
        levelTier = 0;
        levelParams[5] = 2;
        if (Progress.level + 1 >= 17) {
            levelTier = 2;
            levelParams[5] = 1;
        } else if (Progress.level + 1 >= 9) {
            levelTier = 1;
            levelParams[5] = 0;
        }
        levelParams[6] = 0;
        levelParams[9] = 0;
        levelParams[10] = 0;
        levelTarget = -1;
        levelParams[13] = -255;
        levelParams[14] = 0;
    }

    static final int interpolateByLevel(int from, int to) {
        return interpolate(from, to, 0, 23);
    }

    // Linear interpolation between from and to over the current level.
    static final int interpolate(int from, int to, int startLevel, int span) {
        // Integer division truncates. The result is from at startLevel and to at startLevel +
        // span, and levels outside that range extrapolate. For example, from 0 to 100 at level 5
        // over 23 gives 500 / 23 = 21.
        return from + (((to - from) * (Progress.level - startLevel)) / span);
    }

    /**
     * True when the stored parameter has reached the level-scaled threshold between from and to.
     */
    static final boolean meetsThreshold(int index, int from, int to) {
        if (levelParams[index] >= interpolateByLevel(from, to)) {
            return true;
        }
        return false;
    }
}
