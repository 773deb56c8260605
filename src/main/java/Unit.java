/**
 * A pawn on the board: GameCanvas.units[1..unitCount], created by Level. Unit n draws with
 * GameCanvas.animations[spriteIds[0]] (spriteIds[0] = n for the units on the board, 0 = none).
 *
 * Positions are world units, 64 per cell; a pawn stands on a cell centre (cell * 64 + 32).
 * Route state (see Level): pathNode is the node the current segment starts from, nextPathNode the
 * node it leads to, stepsLeft the cells still to walk on it (0 = the pawn stands on nextPathNode),
 * direction 0..7 the way it goes (0 +x, 1 +x-y, 2 -y, 3 -x-y, 4 -x, 5 -x+y, 6 +y, 7 +x+y, as in
 * GameCanvas.walkProbe). Every square is a node and every segment is 2 cells long.
 *
 * Walking: startMove() and setSteps(n, true) start a move of the current unit; Level.drawBoard
 * calls walk() once a frame, which steps cell by cell and counts each arrival in
 * GameCanvas.moveCellsLeft (cells left) and GameCanvas.cellArrived (the turn code reads both in
 * step 9). A fork stops the walk and raises GameCanvas.forkPending until the turn code has put a
 * branch in GameCanvas.forkBranch and called startMove(). A move also stops on the goal, and goes
 * on (back in step 9) once the turn code has moved the goal away. Units walk in state 8 only.
 */
final class Unit {
	int[] position = new int[2];
	int[] screenPos = new int[2];
	byte[] spriteIds = new byte[1];
	byte[] slots = new byte[4];
	int[] bounds = new int[4];
	int progress, pathNode, nextPathNode, stepsLeft, direction;
	boolean atNode;
	int facingDir, typeIndex, gold, health, upgraded, state, hidden, flags,
			effect, effectType, savedEffect, savedEffectType = -1, liftState, stepCount, stepTotal, portraitSlot,
			eventTime, collected, faceFrame, maxDamage, portraitId, pose;
	boolean ready, fleeing, sleeping, enabled, active, boosted, eventActive, keepEffect, lifted, moving, pendingGain, pendingLoss,
			slowed, trapped, visible, defeated;

	// cell steps of the eight directions
	static final int[] DX = { 1, 1, 0, -1, -1, -1, 0, 1 };
	static final int[] DY = { 0, -1, -1, -1, 0, 1, 1, 1 };
	// walking animation of the unit sheets by facing (facingDir 0 +x, 2 -y, 4 -x, 6 +y), as in step 54
	static final int[] WALK_ANIM = { 4, 4, 8, 8, 6, 6, 1, 1 };

	// the unit's number (its index in GameCanvas.units)
	int number;
	// walk state, driven by walk()
	boolean walking;		// armed by startMove/setSteps for the current move
	boolean askForks;		// a fork stops the walk for a choice
	boolean forkWait;		// stopped at a fork until startMove()
	boolean forkChosen;		// the choice is in GameCanvas.forkBranch
	boolean halted;			// stopped at a dead end
	boolean goalStop;		// stopped on the goal: the walk goes on once the goal has moved away
	boolean stepping;		// between two cell centres
	int targetX, targetY;
	// the board position kept while a cutscene poses the unit (state 1)
	int[] boardPos;
	int flashStart = -100000;

	/** Screen position of the feet (17-px bar included) and bounds; the sprite follows along. */
	void updateScreenPos() {
		int[] p = { 0, 0 };
		Level.worldToScreen(position[0], position[1], p);
		p[1] += 17;
		Sprite2 s = sprite();
		if (s != null) {
			// moved by the change only, so offsets set by the turn code (the trap sinking) stay
			s.posX += p[0] - screenPos[0] << 8;
			s.posY += p[1] - screenPos[1] << 8;
		}
		screenPos[0] = p[0];
		screenPos[1] = p[1];
		// the box of the sprite at the feet; a pawn of 12 x 20 px when the sheet has no frame
		int x1 = -6, y1 = -20, x2 = 6, y2 = 0;
		if (s != null) {
			int[] b = s.getBounds();
			if (b != null && b[2] > b[0] && b[3] > b[1]) {
				x1 = b[0] - s.posX >> 8;
				y1 = b[1] - s.posY >> 8;
				x2 = b[2] - s.posX >> 8;
				y2 = b[3] - s.posY >> 8;
			}
		}
		bounds[0] = p[0] + x1;
		bounds[1] = p[1] + y1;
		bounds[2] = p[0] + x2;
		bounds[3] = p[1] + y2;
	}

	/**
	 * Prepares the next cell of the walk. At a node (stepsLeft 0) the unit leaves on one of the
	 * node's branches: the branch in GameCanvas.forkBranch, else branch 0. live is the real walk:
	 * there a fork without a choice stops the walk and asks (GameCanvas.forkPending). A probe
	 * (walkProbe, live false) touches no game state. The caller steps the cell and counts down
	 * stepsLeft.
	 */
	void beginSegment(boolean live) {
		if (stepsLeft > 0) {
			return;
		}
		atNode = true;
		pathNode = nextPathNode;
		byte[] next = Level.routeTable[pathNode];
		int branch = GameCanvas.forkBranch;
		if (next.length > 1) {
			if (live && askForks && !forkChosen) {
				// the turn code lets the player (or the computer) pick, then calls startMove
				forkWait = true;
				GameCanvas.forkPending = true;
				GameCanvas.forkBranch = 0;
				faceBranch(0);
				return;
			}
			if (branch < 0 || branch >= next.length) {
				branch = 0;
			}
		} else {
			branch = 0;
		}
		if (live) {
			forkChosen = false;
			GameCanvas.forkBranch = -1;
		}
		int to = next[branch] & 255;
		if (to == 0) {
			return;
		}
		int from = Level.pathData[pathNode];
		int dest = Level.pathData[to];
		int dx = (dest >> 8 & 255) - (from >> 8 & 255);
		int dy = (dest & 255) - (from & 255);
		direction = Level.directionOf(dx, dy);
		stepsLeft = Math.max(Math.abs(dx), Math.abs(dy));
		nextPathNode = to;
		atNode = false;
	}

	/** At a node: faces the branch b of the node (what a walk resumed with that choice takes). */
	void faceBranch(int b) {
		byte[] next = Level.routeTable[pathNode];
		int to = next[b >= 0 && b < next.length ? b : 0] & 255;
		if (to != 0) {
			int from = Level.pathData[pathNode];
			turnTo(Level.directionOf((Level.pathData[to] >> 8 & 255) - (from >> 8 & 255), (Level.pathData[to] & 255) - (from & 255)));
			direction = facingDir;
		}
	}

	/** Screen offset (px) from the unit to the cell the given number of cells ahead. */
	int[] offsetAhead(int cells, boolean toGoal) {
		return reach(cells, toGoal, -1);
	}

	/** As offsetAhead, taking branch part at the forks on the way. */
	int[] offsetAheadOnBranch(int cells, boolean toGoal, int part) {
		return reach(cells, toGoal, part);
	}

	/** A cutscene poses the unit at a world position (state 1); Level.setUnitState ends it. */
	void poseAt(int wx, int wy) {
		if (state == 0) {
			boardPos = new int[] { position[0], position[1] };
		}
		state = 1;
		stepping = false;
		position[0] = wx;
		position[1] = wy;
		updateScreenPos();
	}

	/** Arms the walk for the cells counted in GameCanvas.moveCellsLeft; 0 ends it. */
	void setSteps(int cells, boolean ask) {
		walking = cells > 0;
		askForks = ask;
		halted = false;
		goalStop = false;
		if (!walking && stepping) {
			// a step in progress ends on its cell (it is counted in stepsLeft already)
			stepping = false;
			position[0] = targetX;
			position[1] = targetY;
		}
	}

	/** Faces direction d: facingDir keeps the axis facing (0, 2, 4, 6), a walking pawn walks that way. */
	void turnTo(int d) {
		facingDir = d & 6;
		Sprite2 s = sprite();
		if (s != null && stepping && s.animation != WALK_ANIM[d & 7]) {
			s.setAnimation(WALK_ANIM[d & 7]);
		}
	}

	/** Puts the unit at a world position (a glide step or a placement); the route state stays. */
	void moveTo(int wx, int wy) {
		stepping = false;
		position[0] = wx;
		position[1] = wy;
		updateScreenPos();
	}

	/** Starts (or resumes) a move: a fork question is answered by GameCanvas.forkBranch. */
	void startMove() {
		if (forkWait) {
			forkWait = false;
			forkChosen = true;
		}
		GameCanvas.forkPending = false;
		// the walking unit (GameCanvas.updateWalkAnims watches it)
		GameCanvas.walkingUnit = number;
		halted = false;
		goalStop = false;
		walking = true;
	}

	/** Starts the event display of the turn (step 11 waits 1800 ms from eventTime). */
	void beginEvent() {
		eventTime = (int) GameCanvas.clockMillis;
		eventActive = true;
	}

	/** The pawn blinks white for 600 ms (restarted by every call). */
	void startFlash() {
		flashStart = (int) GameCanvas.clockMillis;
	}

	/** One frame of the walk at speed world units a frame; called by Level.drawBoard. */
	void walk(int speed) {
		// units walk on the board screen only (not under its banners and menus)
		if (!walking || halted || forkWait || GameCanvas.screenState != 8) {
			return;
		}
		if (goalStop) {
			// the turn code has moved the goal on (a computer unit then walks its remaining cells)
			if (!moving || Level.tileType(position[0] >> 6, position[1] >> 6) == 5) {
				return;
			}
			goalStop = false;
		}
		if (!stepping) {
			if (GameCanvas.moveCellsLeft <= 0) {
				return;
			}
			beginSegment(true);
			if (forkWait) {
				return;
			}
			if (stepsLeft <= 0) {
				halted = true;
				return;
			}
			stepsLeft--;
			targetX = position[0] + DX[direction] * 64;
			targetY = position[1] + DY[direction] * 64;
			stepping = true;
			turnTo(direction);
		}
		position[0] = approach(position[0], targetX, speed);
		position[1] = approach(position[1], targetY, speed);
		if (position[0] == targetX && position[1] == targetY) {
			stepping = false;
			atNode = stepsLeft == 0;
			if (GameCanvas.moveCellsLeft > 0) {
				GameCanvas.moveCellsLeft--;
			}
			stepCount = (GameCanvas.moveCellsLeft + 1) / 2;
			GameCanvas.cellArrived = true;
			Sprite2 s = sprite();
			if (GameCanvas.moveCellsLeft == 0 && s != null) {
				s.setAnimation(0);
			}
			// a move ends on the goal, unless another unit stands there (then it walks on)
			if (Level.tileType(position[0] >> 6, position[1] >> 6) == 5 && !Level.sharesCell(number)) {
				goalStop = true;
			}
		}
		updateScreenPos();
	}

	Sprite2 sprite() {
		Sprite2[] a = GameCanvas.animations;
		int id = spriteIds[0];
		if (a == null || id <= 0 || id >= a.length) {
			return null;
		}
		return a[id];
	}

	/** True while the pawn shows its flash colour. */
	boolean flashing() {
		int t = (int) GameCanvas.clockMillis - flashStart;
		return t >= 0 && t < 600 && (GameCanvas.clockMillis / 100 & 1) == 0;
	}

	// walks a copy of the route state cells ahead and returns the screen offset
	private int[] reach(int cells, boolean toGoal, int part) {
		int node = pathNode, next = nextPathNode, left = stepsLeft, dir = direction;
		boolean at = atNode;
		int choice = GameCanvas.forkBranch;
		int x = position[0] >> 6, y = position[1] >> 6;
		for (int i = 0; i < cells; i++) {
			if (toGoal && i > 0 && Level.tileType(x, y) == 5) {
				break;
			}
			if (stepsLeft == 0) {
				GameCanvas.forkBranch = part;
			}
			beginSegment(false);
			if (stepsLeft <= 0) {
				break;
			}
			stepsLeft--;
			x += DX[direction];
			y += DY[direction];
		}
		GameCanvas.forkBranch = choice;
		int[] a = { 0, 0 };
		int[] b = { 0, 0 };
		Level.toPixel(position[0], position[1], a);
		Level.toPixel((x << 6) + 32, (y << 6) + 32, b);
		pathNode = node;
		nextPathNode = next;
		stepsLeft = left;
		direction = dir;
		atNode = at;
		b[0] -= a[0];
		b[1] -= a[1];
		return b;
	}

	private static int approach(int v, int target, int speed) {
		if (v < target) {
			return v + speed < target ? v + speed : target;
		}
		return v - speed > target ? v - speed : target;
	}
}
