/*
 * Moves an asteroid horizontally with a random starting speed that slowly wanders around its
 * nominal speed, and maps x coordinates onto positions repeated every period.
 */
package de.ralrelor.rescuepilot;

import de.ralrelor.lib.util.Vector2;

import java.util.Random;

public class Asteroid extends Motion {
	private static final Random random = new Random();
	private final double speed;

	public final double period;
	public final int variant;
	public final double spin;

	public Asteroid(Vector2 initialPosition, double maxSpeed, double maxPeriod, double maxSpin) {
		super(initialPosition, new Vector2(random.nextDouble() * maxSpeed, 0), 0, 0);
		this.speed = maxSpeed;
		this.period = jitter(maxPeriod, 0.15d);
		this.variant = random.nextInt(4);
		this.spin = maxSpin;
	}

	/**
	 * Interpolates randomly between (1+fraction) and (1-fraction) times baseAmount, so jitter(10,
	 * 0.15) lies in (8.5, 11.5].
	 */
	static double jitter(double baseAmount, double fraction) {
		double factor = random.nextDouble();
		return (1.d + fraction) * baseAmount * (1. - factor) +
				(1. - fraction) * baseAmount * factor;
	}

	/**
	 * With position.x 2 and period 5, x = 9 gives 5, so worldPosition(9) is 7.
	 */
	public double snapToGrid(double x) {
		return period * Math.round((x - position.x) / period);
	}

	@Override
	public void update() {
		// slightly change the speed towards a random value
		int sign = jitter(speed, 0.5) > velocity.x ? 1 : -1;
		velocity.set(velocity.x + 0.0001d * sign, 0);
		super.update();
	}

	public double worldPosition(double x) {
		return position.x + snapToGrid(x);
	}
}
