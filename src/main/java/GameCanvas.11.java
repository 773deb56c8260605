import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    static int state;
    static boolean saveMenu;
    static boolean rmsActive;
    static Unit[] levelUnits;
    static Sprite2[] pauseMenuSprites;
    static boolean hidedialog;
    static int subState;
    static int tickCount = 0;
    static int timer;
    static int progress;
    static Sprite[] menuItems;
    static Sprite[] buttons;
    static Sprite[] dialogLabels;
    static Sprite[] fonts;
    static Image[] tilesetImages;
    static Image[] unitImages;
    static boolean animating3;
    static int animFrame;
    static int levelIndex;
    static int activeIndex;
    static int bonusCount;
    static int ammo;
    static boolean actionPending;
    static short[] colorTable;
    static boolean attackReady;
    static int hitCount2;
    static int startTime;
    static boolean drawEnabled;
    static boolean isLocked;
    static boolean difficulty;
    static boolean autoSave = true;
    static boolean firstAttack;
    static int[] levelThresholds = {10, 15, 20, 25, 30, 0};
    static int attackerIndex;
    static int defenderIndex;
    static int focusUnitIndex;
    static int targetX;
    static int targetY;
    static boolean scriptedBattle;
    static int[] aiState;
    static int[][] allowedTransitions;
    static byte[][] repeatLimits;
    static byte[] eventWeights;
    static int[][] tileWeights;
    static byte[] criticalChances;
    static byte[] itemChances;
    static byte[] itemWeights;
    static byte[] bonusModes;
    static byte[] bonusChances;
    static byte[] bonusRanges;
    static int[] selectionScores;
    static int bestBranch;
    static boolean criticalHit;
    static int aiLevel;
    static boolean bonusActive;
    static int itemSlot;
    static int selectedDistance;
    static int selectedEvent;
    static byte[] options;

    /* Decides the next action, item and distance for the current attacker/defender pair */
    static final void decideAction(boolean rollEvents, boolean aiControlled, boolean measureDistances)
    {
        Unit attacker = levelUnits[attackerIndex];
        Unit defender = levelUnits[defenderIndex];
        if(measureDistances)
        {
            // This is the distance in steps to a tile of type 5, searched up to 64 steps and
            // halved. 32768 is left unhalved so it still means "not reached". For example, 20
            // steps becomes 10.
            aiState[11] = probeWalk(attacker, attacker.pathNode, attacker.atNode, attacker.nextPathNode, attacker.position[0] >> 6, attacker.position[1] >> 6, attacker.stepsLeft, attacker.direction, 64, 1, null);
            if(aiState[11] != 32768)
                aiState[11] = aiState[11] / 2;
            aiState[1] = probeWalk(defender, defender.pathNode, defender.atNode, defender.nextPathNode, defender.position[0] >> 6, defender.position[1] >> 6, defender.stepsLeft, defender.direction, 64, 1, null);
            // On the first attack the defender takes the attacker's value, so the gap is 0.
            if(firstAttack)
                aiState[1] = aiState[11];
            else
            if(aiState[1] != 32768)
                aiState[1] = aiState[1] / 2;
            // aiState[4] is 1 when the attacker's distance is not larger than the defender's, and
            // 2 otherwise. aiState[0] ends as the absolute gap. For example, attacker 10 and
            // defender 7 give aiState[0] 3 and aiState[4] 2.
            int gap = Math.abs(aiState[11] - aiState[1]);
            if(aiState[11] != aiState[1] && !firstAttack)
            {
                if(aiState[11] > aiState[1])
                    aiState[0] = -gap;
                else
                    aiState[0] = gap;
            } else
            {
                aiState[0] = 0;
            }
            aiState[2] = targetX;
            aiState[3] = targetY;
            aiState[4] = aiState[0] >= 0 ? 1 : 2;
            aiState[7] = Level.mode;
            aiState[8] = 0;
            aiState[0] = Math.abs(aiState[0]);
        }
        boolean changeMode = aiControlled;
        int fallbackMode = -1;
        int nextMode = -1;
        // aiState[6] is a mode: -1 and 2 go to 1, and 1 goes to 2 once the defender's distance
        // drops to a random bound. 0 moves to 1 unless every condition below holds.
        if(changeMode)
        {
            switch(aiState[6])
            {
            case -1:
                nextMode = 1;
                break;

            case 0:
            {
                int offset = 0;
                int span = 8;
                if(aiLevel == 1)
                {
                    offset = 9;
                    span = 7;
                } else
                if(aiLevel == 2)
                {
                    offset = 17;
                    span = 6;
                }
                int threshold = pickValue(3, 1, offset, span);
                int chanceA = randomRange(10, 3);
                int chanceB = randomRange(1, 5);
                if(!testCondition(9, threshold, threshold) && testCondition(1, chanceB, chanceB) && testCondition(11, chanceB, chanceB) && (aiState[4] != 1 || !testCondition(0, chanceA, chanceA))
                        && aiState[2] == 0)
                    break;
                nextMode = 1;
                break;
            }

            case 1:
                if(aiState[1] <= randomRange(5, 1))
                {
                    nextMode = 2;
                    aiState[12] = 0;
                }
                break;

            case 2:
                nextMode = 1;
                aiState[12] = 0;
                break;

            default:
                break;
            }
        }
        // A mode change resets aiState[9]. Otherwise aiState[9] counts the non-event AI calls
        // spent in the same mode.
        if(nextMode != -1)
        {
            aiState[6] = nextMode;
            aiState[9] = 0;
            if(nextMode == 1)
            {
                aiState[5] = 0;
            } else
            if(nextMode == 2)
            {
                // Entering mode 2 gives aiState[5] 0 only when the attacker's power is at least
                // the defender's and Level.mode is non-zero; otherwise it gets 3.
                if(attacker.power >= defender.power && Level.mode != 0)
                    aiState[5] = 0;
                else
                    aiState[5] = 3;
            }
        } else
        if(!rollEvents && changeMode)
        {
            aiState[9]++;
        }
        boolean chooseAction = aiControlled;
        int[] candidates = {-1, -1, -1, -1};
        byte[] rolls = {0, 0, 0};
        // When aiState[5] is already 0, attempt starts at 1, so there is one pass. Otherwise a
        // pass that lands on 0 earns one more pass through case 0. Any non-zero result sets
        // attempt to 5 to stop.
        int attempt = 0;
        if(aiState[5] == 0)
            attempt = 1;
        boolean fixedFallback = false;
        rolls[0] = (byte) randomRange(3, 8);
        if(!aiControlled)
        {
            if(aiState[4] == 2 && testCondition(0, rolls[0], rolls[0]))
                aiState[5] = 2;
            if(aiState[4] == 1 && testCondition(0, 7, 7))
            {
                aiState[5] = 1;
                fallbackMode = 2;
                fixedFallback = true;
            }
        }
        if(chooseAction)
        {
            while(attempt < 2)
            {
                fillInts(candidates, -1);
                int count = 0;
                switch(aiState[5])
                {
                case 0:
                    rolls[1] = (byte) randomRange(3, 5);
                    rolls[2] = (byte) randomRange(10, 10);
                    if(aiState[4] == 2 && testCondition(0, rolls[1], rolls[1]) && testCondition(1, rolls[2], rolls[2]))
                    {
                        count++;
                        candidates[0] = 2;
                    }
                    rolls[1] = (byte) randomRange(6, 1);
                    rolls[2] = (byte) randomRange(6, 6);
                    if(aiState[4] == 1 && testCondition(0, rolls[1], rolls[1]) && testCondition(1, rolls[2], rolls[2]))
                        candidates[count++] = 1;
                    break;

                case 1:
                    if(aiControlled)
                        rolls[1] = (byte) randomRange(2, 5);
                    else
                        rolls[1] = 0;
                    if(aiState[4] == 2 && testCondition(0, rolls[1], rolls[1]))
                    {
                        count++;
                        candidates[0] = 0;
                    }
                    rolls[1] = (byte) randomRange(5, 1);
                    if(!testCondition(0, rolls[1], rolls[1]) && aiState[4] == 1)
                        candidates[count++] = 0;
                    break;

                case 2:
                    rolls[1] = (byte) randomRange(6, 1);
                    if(aiState[4] == 1 && testCondition(0, rolls[1], rolls[1]))
                    {
                        count++;
                        candidates[0] = 0;
                    }
                    rolls[1] = (byte) randomRange(1, 5);
                    if(!testCondition(0, rolls[1], rolls[1]) && aiState[4] == 2)
                        candidates[count++] = 0;
                    break;

                case 3:
                case 4:
                    break;

                default:
                    break;
                }
                // Candidates are tried in order. The first one listed in allowedTransitions for
                // the current aiState[6] wins, and c = count ends the outer loop too. If none is
                // listed, aiState[5] is unchanged.
                if(count > 0)
                {
                    for(int c = 0; c < count; c++)
                    {
                        int candidate = candidates[c];
                        for(int t = 0; t < allowedTransitions[aiState[6]].length; t++)
                        {
                            if(candidate == allowedTransitions[aiState[6]][t])
                            {
                                aiState[5] = candidate;
                                c = count;
                                break;
                            }
                        }
                    }
                }
                if(aiState[5] == 0)
                {
                    attempt++;
                    continue;
                }
                attempt = 5;
            }
        } else
        if(!fixedFallback)
        {
            fallbackMode = 0;
            if(aiState[5] == 2)
                fallbackMode = 1;
        }
        criticalHit = false;
        if(!rollEvents && aiControlled)
            criticalHit = GloftDEHO.randomInt(0, 101) <= randomRange(criticalChances[aiState[5] * 2], criticalChances[aiState[5] * 2 + 1]);
        if(rollEvents)
        {
            // A copy is used so the overrides made here never change eventWeights itself.
            byte[] weights = new byte[eventWeights.length];
            for(int k = 0; k < weights.length; k++)
                weights[k] = eventWeights[k];
            if(aiState[5] == 2)
            {
                weights[3] = 0;
                weights[2] = 0;
                weights[5] = 0;
                weights[4] = 0;
                weights[7] = 1;
                weights[6] = 1;
                weights[9] = 0;
                weights[8] = 0;
            }
            if(aiState[5] == 1)
            {
                weights[3] = 3;
                weights[2] = 3;
                weights[5] = 3;
                weights[4] = 3;
                weights[7] = 2;
                weights[6] = 2;
                weights[8] = 1;
                weights[9] = 2;
            }
            if(levelUnits[activeIndex].flags != 0)
            {
                weights[5] = 0;
                weights[4] = 0;
                weights[9] = 0;
                weights[8] = 0;
            }
            // weights holds a min/max pair per event. Event k is zeroed while levelThresholds[k]
            // exceeds the unit's level. At level 17, only events 0, 1 and 5 keep weight, since the
            // last threshold is 0.
            int total = 0;
            for(int k = 0; k < levelThresholds.length; k++)
            {
                if(levelThresholds[k] > levelUnits[levelIndex].level)
                {
                    weights[2 * k + 1] = 0;
                    weights[2 * k] = 0;
                }
                total += randomRange(weights[2 * k], weights[2 * k + 1]);
            }
            // Each pair is drawn again for the running sum. selectedEvent stays 5 when the roll is
            // not below any partial sum.
            int roll = GloftDEHO.randomInt(0, total + 1);
            int sum = 0;
            selectedEvent = 5;
            for(int k = 0; k < weights.length / 2; k++)
            {
                sum += randomRange(weights[2 * k], weights[2 * k + 1]);
                if(roll < sum)
                {
                    selectedEvent = k;
                    break;
                }
            }
        }
        itemSlot = -1;
        if(rollEvents)
        {
            int defenderEffects = 0;
            int attackerEffects = 0;
            boolean useItem = false;
            for(int k = 0; k < defender.statusEffects.length; k++)
            {
                if(defender.statusEffects[k] != 0)
                    defenderEffects++;
            }
            for(int k = 0; k < attacker.statusEffects.length; k++)
            {
                if(attacker.statusEffects[k] != 0)
                    attackerEffects++;
            }
            if(randomRange(itemChances[aiState[5] * 2], itemChances[aiState[5] * 2 + 1]) > GloftDEHO.randomInt(0, 101))
                useItem = true;
            if(defenderEffects > 0 && useItem)
            {
                // There are 18 item weights, each drawn from a min/max pair in the 36-byte block
                // for aiState[5].
                byte[] weights = new byte[18];
                for(int k = 0; k < 18; k++)
                    weights[k] = (byte) randomRange(itemWeights[aiState[5] * 36 + 2 * k], itemWeights[aiState[5] * 36 + 2 * k + 1]);
                if(attacker.level < 10)
                {
                    weights[10] = 0;
                    weights[17] = 0;
                }
                if(attacker.level < 20)
                    weights[9] = 0;
                if(attacker.power <= 0 || aiLevel == 0)
                    weights[11] = 0;
                if(aiState[1] <= 3)
                    weights[5] = 0;
                if(aiState[4] == 2 || aiState[0] == 0)
                    weights[4] = 0;
                if(attackerEffects <= 0)
                    weights[12] = 0;
                if(aiState[4] == 2 && aiState[11] > 6)
                    weights[15] = 0;
                if(!levelUnits[levelIndex].enabled)
                {
                    weights[1] = 0;
                    weights[2] = 0;
                }
                if(scriptedBattle)
                {
                    weights[2] = 0;
                    weights[14] = 0;
                    if(focusUnitIndex != levelIndex)
                    {
                        weights[0] = 0;
                        weights[1] = 0;
                        weights[4] = 0;
                        weights[5] = 0;
                    } else
                    {
                        weights[8] = 0;
                    }
                }
                if(levelUnits[activeIndex].flags != 0)
                {
                    weights[6] = 0;
                    weights[7] = 0;
                    weights[8] = 0;
                    weights[10] = 0;
                    weights[4] = 0;
                }
                // A total of 0 gives no item. Otherwise a cumulative pick is made and stored as
                // item + 1 in slot 0 only, so 0 there still counts as no effect.
                int total = 0;
                for(int k = 0; k < 18; k++)
                    total += weights[k];
                if(total > 0)
                {
                    int roll = GloftDEHO.randomInt(0, total) + 1;
                    int sum = 0;
                    int item;
                    for(item = 0; item < 18; item++)
                    {
                        sum += weights[item];
                        if(roll <= sum)
                            break;
                    }
                    defender.statusEffects[0] = (byte) (item + 1);
                    itemSlot = 0;
                } else
                {
                    itemSlot = -1;
                }
            }
        }
        bonusActive = false;
        int bonusIndex = 0;
        boolean hasBonus = false;
        // The first bonusModes entry equal to aiState[5] selects a pair in bonusChances and
        // bonusRanges. Both checks below must pass for bonusActive.
        for(int k = 0; k < bonusModes.length; k++)
        {
            if(bonusModes[k] == aiState[5])
            {
                bonusIndex = 2 * k;
                hasBonus = true;
                break;
            }
        }
        if(hasBonus && randomRange(bonusChances[bonusIndex], bonusChances[bonusIndex + 1]) <= GloftDEHO.randomInt(0, 11))
            hasBonus = false;
        if(hasBonus && !testCondition(0, bonusRanges[bonusIndex], bonusRanges[bonusIndex + 1]))
            hasBonus = false;
        if(hasBonus)
            bonusActive = true;
        if(!rollEvents)
        {
            // pathLength is counted in tile slots: 6 by default, cut to 4 in mode 2 and 3 in mode
            // 3 for the AI. The walk budget is twice that because a tile is recorded every second
            // step.
            int pathLength = 6;
            if(aiControlled)
            {
                if(aiState[5] == 2)
                    pathLength = 4;
                if(aiState[5] == 3)
                    pathLength = 3;
            }
            // fills selectionScores with the tiles along the path
            if(aiControlled)
                probeWalk(defender, defender.pathNode, defender.atNode, defender.nextPathNode, defender.position[0] >> 6, defender.position[1] >> 6, defender.stepsLeft, defender.direction, pathLength * 2, 2, null);
            else
                probeWalk(attacker, attacker.pathNode, attacker.atNode, attacker.nextPathNode, attacker.position[0] >> 6, attacker.position[1] >> 6, attacker.stepsLeft, attacker.direction, pathLength * 2, 2, null);
            // tiles keeps the raw tile types, because selectionScores is overwritten with scores
            // in place.
            int[] tiles = new int[selectionScores.length];
            int mode;
            if(aiControlled)
                mode = aiState[5];
            else
                mode = fallbackMode;
            int totalScore = 0;
            if(mode != 0)
            {
                for(int k = 0; k < pathLength; k++)
                {
                    int[] table = tileWeights[mode];
                    tiles[k] = selectionScores[k];
                    int tile = selectionScores[k];
                    if(criticalHit && tile == 0)
                        tile = 3;
                    // aiState[13] is the last chosen tile and aiState[14] how many times in a row
                    // it was chosen. Once the run reaches a limit drawn from repeatLimits[tile +
                    // 1] (row 0 for tile -1), the slot scores 0. criticalHit counts tile 0 as 3
                    // for this comparison only.
                    if(aiState[13] == tile)
                    {
                        int limit = randomRange(repeatLimits[selectionScores[k] + 1][0], repeatLimits[selectionScores[k] + 1][1]);
                        if(aiState[14] >= limit)
                        {
                            selectionScores[k] = 0;
                            continue;
                        }
                    }
                    // tileWeights[mode] holds triples of tile type, min and max. A tile that is
                    // not listed keeps its tile type as its score.
                    for(int t = 0; t < table.length / 3; t++)
                    {
                        if(table[t * 3] == selectionScores[k])
                        {
                            selectionScores[k] = randomRange(table[t * 3 + 1], table[t * 3 + 2]);
                            break;
                        }
                    }
                    // Modes other than 2 and 3 multiply by k + 1 (1 to 6), favouring far slots.
                    // Modes 2 and 3 multiply by pathLength - k (4, 3, 2, 1 for a length of 4),
                    // favouring near slots.
                    if(mode != 2 && mode != 3)
                        selectionScores[k] *= k + 1;
                    else
                        selectionScores[k] *= pathLength - 1 - k + 1;
                    totalScore += selectionScores[k];
                }
                // On the first attack, outside mode 2, the non-AI side cannot pick below minStep:
                // 3 at aiLevel 0 and 2 at aiLevel 1. If no slot qualifies, chosen stays 0 and the
                // distance is 1.
                int minStep = -1;
                if(mode != 2 && !aiControlled)
                {
                    if(aiLevel == 0 && firstAttack)
                        minStep = 3;
                    else
                    if(aiLevel == 1 && firstAttack)
                        minStep = 2;
                }
                int roll = GloftDEHO.randomInt(0, totalScore) + 1;
                int sum = 0;
                int chosen = 0;
                for(int k = 0; k < pathLength; k++)
                {
                    sum += selectionScores[k];
                    if(k >= minStep - 1 && roll <= sum)
                    {
                        chosen = k;
                        break;
                    }
                }
                selectedDistance = chosen + 1;
                if(aiControlled && !rollEvents)
                {
                    if(criticalHit && tiles[chosen] == -1)
                        tiles[chosen] = 2;
                    if(aiState[13] == tiles[chosen])
                    {
                        aiState[14]++;
                    } else
                    {
                        aiState[13] = tiles[chosen];
                        aiState[14] = 1;
                    }
                }
            } else
            {
                // Mode 0 skips scoring and clears repeat tracking. -255 matches no tile.
                selectedDistance = GloftDEHO.randomInt(1, 7);
                aiState[13] = -255;
                aiState[14] = 0;
            }
        }
        // Cleared so that only the first call gives the defender the attacker's distance.
        firstAttack = false;
    }

    /* Runs walkProbe without changing the unit's path state */
    static final int probeWalk(Unit unit, int pathNode, boolean atNode, int nextPathNode, int startX, int startY, int stepsLeft, int direction, int budget, int mode, Unit target)
    {
        boolean savedAtNode = unit.atNode;
        int savedPathNode = unit.pathNode;
        int savedAnimFrame = animFrame;
        int savedNextPathNode = unit.nextPathNode;
        int savedDirection = unit.direction;
        int savedStepsLeft = unit.stepsLeft;
        boolean savedAnimating = animating3;
        // walkProbe moves the unit through advance, so its path fields, animFrame and animating3
        // are saved around the call and put back afterwards, leaving the live unit where it was.
        // animFrame -1 makes walkProbe try every branch at a fork instead of following a preset
        // one.
        animFrame = -1;
        int result = walkProbe(unit, pathNode, atNode, nextPathNode, startX, startY, stepsLeft, direction, budget, mode, target, 0, 0);
        unit.atNode = savedAtNode;
        unit.pathNode = savedPathNode;
        animFrame = savedAnimFrame;
        unit.nextPathNode = savedNextPathNode;
        unit.direction = savedDirection;
        unit.stepsLeft = savedStepsLeft;
        animating3 = savedAnimating;
        return result;
    }

    /* Steps a unit along its path. Mode 0 stops at the target unit, mode 1 at tile type 5,
       mode 2 records the tiles passed into selectionScores. Returns 32768 when nothing is reached. */
    static final int walkProbe(Unit unit, int pathNode, boolean atNode, int nextPathNode, int startX, int startY, int stepsLeft, int direction, int budget, int mode, Unit target, int steps, int depth)
    {
        boolean reached = false;
        int dx = 0;
        int dy = 0;
        int baseX = startX;
        int baseY = startY;
        int count = steps;
        do
        {
            if(reached)
                break;
            int x = baseX + dx;
            int y = baseY + dy;
            if(mode == 0)
            {
                if(x == target.position[0] >> 6 && y == target.position[1] >> 6)
                    reached = true;
            } else
            if(mode == 1)
            {
                if(Level.tileAt(x, y) == 5)
                    reached = true;
            }
            // stepsLeft 0 means the segment is finished, so the walk moves on to the next path
            // node before reading its links.
            if(stepsLeft == 0)
            {
                atNode = true;
                pathNode = nextPathNode;
            }
            int branches = Level.pathLinks[pathNode].length;
            int results[] = {
                0, 0, 0
            };
            int best = 0;
            // A fork is only explored at a node with more than one link and no branch already
            // forced. Mode 2 follows bestBranch, the branch a depth-0 mode 1 walk found shortest,
            // so the recorded tiles lie along the route that distance was measured on.
            if(branches > 1 && animFrame == -1 && stepsLeft == 0)
            {
                if(mode == 2)
                {
                    animFrame = bestBranch;
                    // This matches the -2 applied to a fork's result in modes 0 and 1. count may
                    // go negative, which the count > 0 test below allows for.
                    count -= 2;
                    budget += 2;
                    return walkProbe(unit, pathNode, atNode, nextPathNode, x, y, stepsLeft, direction, budget, mode, target, count, depth + 1);
                }
                for(int branch = 0; branch < branches; branch++)
                {
                    animFrame = branch;
                    results[branch] = walkProbe(unit, pathNode, atNode, nextPathNode, x, y, stepsLeft, direction, budget, mode, target, 0, depth + 1);
                    // With <= a tie goes to the later branch. best holds the minimum, so 32768
                    // there means no branch reached the goal.
                    if(results[branch] <= results[best])
                        best = branch;
                }

                if(results[best] == 32768)
                    return 32768;
                if(mode == 1 && depth == 0)
                    bestBranch = best;
                // Branch results are counted from 0, so the steps already taken are added. For
                // example, count 5 and a best branch of 7 return 10.
                return (count + results[best]) - 2;
            }
            if(branches <= 1)
                animFrame = -1;
            unit.atNode = atNode;
            unit.pathNode = pathNode;
            unit.nextPathNode = nextPathNode;
            unit.direction = direction;
            unit.stepsLeft = stepsLeft;
            unit.advance(false);
            animFrame = -1;
            atNode = unit.atNode;
            pathNode = unit.pathNode;
            nextPathNode = unit.nextPathNode;
            direction = unit.direction;
            stepsLeft = unit.stepsLeft;
            // Directions go round the eight neighbours counter-clockwise from +x, with y growing
            // downward.
            switch(direction)
            {
            case 0:
                dx++;
                break;

            case 1:
                dx++;
                dy--;
                break;

            case 2:
                dy--;
                break;

            case 3:
                dx--;
                dy--;
                break;

            case 4:
                dx--;
                break;

            case 5:
                dx--;
                dy++;
                break;

            case 6:
                dy++;
                break;

            case 7:
                dx++;
                dy++;
                break;
            }
            stepsLeft--;
            count++;
            // A tile is written every second step: count 2 fills slot 0 and count 4 fills slot 1.
            // A budget of pathLength * 2 therefore fills about pathLength slots.
            if(mode == 2 && count > 0 && count % 2 == 0)
            {
                int tile = Level.tileAt(startX + dx, startY + dy);
                selectionScores[(count / 2) - 1] = tile;
            }
            // The budget is tested after a step. With a budget of 64, positions up to 64 steps
            // ahead are checked before 32768 is returned.
            if(budget <= 0)
                return 32768;
            budget--;
        } while(true);
        
        // reached is only set in modes 0 and 1, so this returns the steps taken. Mode 2 only ends
        // through the budget or fork returns, and is used only to fill selectionScores.
        if(mode != 0 && mode != 1)
        {
            return 32768;
        } else
        {
            return count;
        }
    }

    final void updateState() throws Exception
    {
        boolean menuRequested = false;
        // Pending RMS work outside states 0, 4 and 49 raises saveMenu and runs the menu before the
        // state update.
        if(rmsActive && state != 4 && state != 0 && state != 49)
        {
            saveMenu = true;
            menuRequested = true;
        }
        if(rmsActive && menuRequested)
            runMenu(state, subState);
        // A saveMenu raised during this update's switch is kept for the next update. One that was
        // already set and still is gets cleared, so the flag lasts one further update.
        boolean wasSaveMenu = saveMenu;
        switch(state)
        {
        case 0:
        case 1:
        case 4:
        case 5:
        case 6:
        case 7:
        case 36:
            loadSprite();
            break;

        case 8:
            update();
            if(subState != 1)
                break;
            // autoSave false skips the menu for one update, and it is reset to true afterwards. In
            // state 8 this only happens in subState 1.
            if(autoSave)
            {
                drawMenu();
                // A negative options[14] opens the menu right after drawing.
                if(options[14] < 0)
                    runMenu(state, subState);
            }
            autoSave = true;
            break;

        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 21:
        case 22:
        case 23:
        case 29:
        case 30:
        case 31:
        case 32:
        case 43:
        case 44:
        case 45:
        case 48:
        case 49:
        case 50:
        case 58:
        case 59:
        case 60:
            updateScreenState();
            if(autoSave)
            {
                drawMenu();
                if(options[14] < 0)
                    runMenu(state, subState);
            }
            autoSave = true;
            break;

        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 33:
        case 34:
        case 35:
        case 46:
        case 51:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            updateActionState();
            // These states skip the menu in subStates 146 and 102 and never read or reset
            // autoSave.
            if(subState != 146 && subState != 102)
            {
                drawMenu();
                if(options[14] < 0)
                    runMenu(state, subState);
            }
            break;

        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 47:
            updateSceneState();
            break;

        default:
            break;
        }

        if(!wasSaveMenu && saveMenu)
        {
            saveMenu = true;
        } else
        if(wasSaveMenu && saveMenu)
            saveMenu = false;
        // Cleared on every update, so a request acts only once.
        rmsActive = false;
    }
}
