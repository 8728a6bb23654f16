package de.ralrelor.common.core.motion;

import de.ralrelor.lib.game.anim.AnimatedValue;

/**
 * Moves by a step that changes by at most accel per update, never exceeds maxStep in size and
 * brakes so that the value comes to rest at the target.
 */
public class AcceleratedValue extends AnimatedValue {
	private final double maxStep;
	private double step;

	public AcceleratedValue(double value, double min, double max, double accel, double maxStep) {
		super(value, min, max, accel);
		this.maxStep = maxStep;
		step = 0;
	}

	@Override
	public void update() {
		double diff = target - value;
		// the largest step from which braking by accel per update stops at the target
		double rest = Math.signum(diff) * Math.min(maxStep, Math.sqrt(2 * rate * Math.abs(diff)));
		step += Math.max(-rate, Math.min(rate, rest - step));
		step = Math.max(-maxStep, Math.min(maxStep, step));
		double v = value + step;
		value = clamp(v);
		// a bound stops the movement
		if (value != v)
			step = 0;
	}

	public double getStep() {
		return step;
	}

	public void setStep(double step) {
		this.step = step;
	}
}
