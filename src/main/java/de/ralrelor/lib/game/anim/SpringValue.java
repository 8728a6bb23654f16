/*
 * Keeps a speed that update() feeds through approach() with the remaining distance as its cap, and
 * snaps to rest once both gap and speed are within rate; reset() returns to the clamped start.
 */
package de.ralrelor.lib.game.anim;

/**
 * Has a speed that changes by at most rate per update: it speeds up toward the target and brakes
 * so that it comes to rest there. A speed set from outside (a bounce) is worked off the same way.
 */
public class SpringValue extends AnimatedValue {
	/**
	 * The start value after clamping, restored by reset().
	 */
	private final double initial;
	private double speed;

	public SpringValue(double value, double min, double max, double rate) {
		super(value, min, max, rate);
		initial = this.value;
		speed = 0;
	}

	@Override
	public void update() {
		double diff = target - value;
		// Both must be small: a large speed set by setSpeed still needs braking even when the
		// value sits at the target.
		if (Math.abs(diff) <= rate && Math.abs(speed) <= rate) {
			value = target;
			speed = 0;
			return;
		}
		// The cap is the remaining distance, so the speed aimed for never exceeds what is left to
		// cover.
		speed = approach(speed, Math.abs(diff));
	}

	/** the same as {@link #value} */
	public double getCurrent() {
		return value;
	}

	/** the change of the value per update */
	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/** puts value and target back to the start value and stops the movement */
	public void reset() {
		value = initial;
		target = initial;
		speed = 0;
	}
}
