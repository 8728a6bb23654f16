/*
 * Drifts value toward target with random jitter, kept within [min, max] by the inherited clamp.
 */
package de.ralrelor.engine.math.random;

import de.ralrelor.lib.game.anim.AnimatedValue;

import java.util.Random;

/**
 * A random walk that drifts toward its target: each update adds rate toward the target plus a
 * random step between -2 * rate and 2 * rate.
 */
public class RandomWalk extends AnimatedValue {
	private final Random random = new Random();

	public RandomWalk(double value, double min, double max, double rate) {
		super(value, min, max, rate);
	}

	@Override
	public void update() {
		double dir = Math.signum(target - value);
		// The factor lies in dir-2..dir+2: with rate 0.1 and the target above, a step is between
		// -0.1 and 0.3, 0.1 on average; at the target dir is 0 and only noise remains.
		value = clamp(value + rate * (dir + 2 * (2 * random.nextDouble() - 1)));
	}
}
