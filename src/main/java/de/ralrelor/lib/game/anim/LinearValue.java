/*
 * Steps value toward target by a fixed amount.
 */
package de.ralrelor.lib.game.anim;

/**
 * Moves toward its target by at most rate per update.
 */
public class LinearValue extends AnimatedValue {

	public LinearValue(double value, double min, double max, double rate) {
		super(value, min, max, rate);
	}

	@Override
	public void update() {
		double diff = target - value;
		// Snapping when the gap is at most rate avoids overshooting: a gap of 0.2 with rate 0.3
		// lands exactly on target.
		if (Math.abs(diff) <= rate)
			value = target;
		else
			value = clamp(value + Math.signum(diff) * rate);
	}
}
