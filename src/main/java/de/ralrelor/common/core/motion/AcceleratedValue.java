/*
 * Keeps a speed in step that update() passes through the inherited approach(), which changes it by
 * at most accel, caps it at maxStep and moves value by it; setStep overrides that speed from
 * outside.
 */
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
		// approach returns 0 when min or max clipped the value, so the movement restarts from
		// rest.
		step = approach(step, maxStep);
	}

	public double getStep() {
		return step;
	}

	public void setStep(double step) {
		this.step = step;
	}
}
