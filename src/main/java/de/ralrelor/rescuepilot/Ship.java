package de.ralrelor.rescuepilot;

import de.ralrelor.lib.util.Vector2;
import de.ralrelor.engine.math.random.RandomWalk;

import java.util.Random;

public class Ship {
	private final int index;
	private final Vector2 position;
	private double intensity;
	private Random random;

	private final RandomWalk wind;
	private final TimedMotion[] particles;

	public Ship(Vector2 position, double intensity, int index) {
		this.index = index;
		this.position = new Vector2(position);
		this.intensity = intensity;

		this.random = new Random();

		double maxWind = 0.15;
		wind = new RandomWalk((2d * random.nextDouble() - 1d) * maxWind, -0.3, 0.3,
				0.0001);
		// nextInt(2)-0.5 is ±0.5, so the first target is ±0.3 (0.5*4*0.15).
		wind.setTarget((random.nextInt(2) - 0.5f) * 4f * maxWind);

		particles = new TimedMotion[15];
		for (int i = 0; i < particles.length; ++i) {
			// The last argument is i*100 in integer arithmetic, 0 to 1400 for 15 particles.
			particles[i] = new TimedMotion(
					new Vector2(position.x, position.y - 0.1f),
					new Vector2((random.nextDouble() - 0.5d) / 1000d, 0.001d
							+ random.nextDouble() / 1000d),
					null, (random.nextDouble() - 0.5d) / 50d, 1500, true, i * 1500
					/ particles.length);
		}
	}

	/**
	 * Get the index of the ship
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Drain the ship.
	 * @return true if out of fuel
	 */
	public boolean drain(double amount) {
		intensity -= 0.1*amount;
		// Clamping to 0 keeps isDepleted true and stops further updates.
		if (intensity <= 0) {
			intensity = 0;
			return true;
		}
		return false;
	}

	public boolean isDepleted() {
		return (intensity <= 0.);
	}

	public void update() {
		if (intensity <= 0)
			return;

		wind.update();

		for (TimedMotion p : particles) {
			p.update();
		}

		// turn the wind around once it gets too strong
		if (wind.value >= 0.15) {
			wind.setTarget(-0.15d);
		} else if (wind.value <= -0.15) {
			wind.setTarget(0.15d);
		}

		// reduction is 1 at or below 3, 0 at or above 6, linear between; 4.5 gives 0.5.
		double reduction = Math.min(1.0d, Math.max(0.0d, 1.0 - (intensity - 3.0 ) / 3.0));
		// Each update refills up to 0.0002 times 0.875..1.125, scaled by reduction.
		intensity += reduction * 0.0002d*(random.nextDouble()*0.25d + 1.0d - 0.125d);
	}

	/**
	 * Get the current wind strength
	 */
	public double getWindStrength() {
		return wind.value;
	}

	/**
	 * Get the particles of the ship
	 */
	public TimedMotion[] getParticles() {
		return particles;
	}

	/**
	 * Access the ship's position.
	 */
	public Vector2 getPosition() {
		return position;
	}

	public double getIntensity() {
		return intensity;
	}

}
