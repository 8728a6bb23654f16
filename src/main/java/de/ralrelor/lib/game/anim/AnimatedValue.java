/*
 * Holds value and target within [min, max] through clamp, which every setter and subclass update
 * uses. Subclasses decide how update() closes the gap; approach() is a shared speed-limited step
 * with braking for those that keep a speed between updates.
 */
package de.ralrelor.lib.game.anim;

/**
 * A value that moves toward a target, one step per call of {@link #update()}. The value and the
 * target are kept within [min, max].
 */
public abstract class AnimatedValue {
	/** the current value */
	public double value;
	protected double target;
	protected final double min;
	protected final double max;
	/** how fast the value moves; its meaning depends on the subclass */
	protected final double rate;

	/**
	 * @param value
	 *            the start value, which is also the first target
	 */
	public AnimatedValue(double value, double min, double max, double rate) {
		this.min = min;
		this.max = max;
		this.rate = rate;
		// Clamped before being copied, so the first target also lies within the bounds.
		this.value = clamp(value);
		this.target = this.value;
	}

	/** moves the value one step toward the target */
	public abstract void update();

	public void setValue(double value) {
		this.value = clamp(value);
	}

	public void setTarget(double target) {
		this.target = clamp(target);
	}

	public double getTarget() {
		return target;
	}

	/**
	 * changes the speed by at most rate toward the fastest speed, at most limit, from which braking
	 * by rate per update stops at the target, then moves the value by it
	 * 
	 * @return the new speed; 0 when a bound stopped the value
	 */
	protected double approach(double speed, double limit) {
		double diff = target - value;
		// rest is the speed from which slowing by rate per update stops just at the target, sqrt(2
		// * rate * distance): rate 0.001 and distance 0.3 give about 0.0245, which limit may lower
		// further.
		double rest = Math.signum(diff) * Math.min(limit, Math.sqrt(2 * rate * Math.abs(diff)));
		speed += Math.max(-rate, Math.min(rate, rest - speed));
		double v = value + speed;
		value = clamp(v);
		// Comparing the value before and after clamp detects a bound hit, which ends the movement.
		return value != v ? 0 : speed;
	}

	protected double clamp(double v) {
		return Math.max(min, Math.min(max, v));
	}
}
