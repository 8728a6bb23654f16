/*
 * Each update() closes the fraction rate of the remaining gap, so it slows near the target.
 */
package de.ralrelor.lib.game.anim;

/**
 * Eases toward its target: each update covers the fraction rate of the remaining distance.
 */
public class EasedValue extends AnimatedValue {

	public EasedValue(double value, double min, double max, double rate) {
		super(value, min, max, rate);
	}

	@Override
	public void update() {
		// Rate 0.05 from 0 toward 100 gives 5, then 9.75; each update leaves 1 - rate of the gap.
		value = clamp(value + (target - value) * rate);
	}
}
