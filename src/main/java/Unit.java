final class Unit {
	int[] position = new int[2];
	int[] screenPos = new int[2];
	byte[] spriteIds = new byte[1];
	byte[] slots = new byte[4];
	byte[] statusEffects = new byte[4];
	int[] bounds = new int[4];
	int progress, pathNode, nextPathNode, stepsLeft, direction;
	boolean atNode;
	int kind, typeIndex, activeSlot, gold, health, upgraded, state, xp, energy, hidden, items, actionType, actionParam, prevType, prevParam, flags, power,
			frame, timer, action, actionStep, effect, effectType, savedEffect, savedEffectType = -1, liftState, stepCount, stepTotal, markerSlot,
			eventTime, collected, faceFrame, iconId, maxDamage, portraitId, pose, level;
	boolean ready, waiting, fleeing, guarding, sleeping, enabled, active, boosted, eventActive, keepEffect, lifted, moving, pendingGain, pendingLoss,
			slowed, trapped, visible, defeated;

	void updateScreenPos() {
	}

	void advance(boolean b) {
	}

	int[] getDirection(int d, boolean b) {
		return null;
	}

	int[] getPartDirection(int d, boolean b, int part) {
		return null;
	}

	void setState(int a, int b) {
	}

	void setSteps(int n, boolean b) {
	}

	void turnTo(int d) {
	}

	void moveTo(int wx, int wy) {
	}

	void startMove() {
	}

	void beginEvent() {
	}

	void startFlash() {
	}
}
