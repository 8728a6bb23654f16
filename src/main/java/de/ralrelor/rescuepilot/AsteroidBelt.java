/*
 * Creates a belt of asteroids with one shared period and direction.
 */
package de.ralrelor.rescuepilot;

import de.ralrelor.lib.util.Vector2;

import java.util.Random;

public class AsteroidBelt {
	private static final Random random = new Random();

	static public Asteroid[] createBelt(
			int numberOfAsteroids,
			double maxPeriod,
			double speed) {
		Asteroid[] asteroids = new Asteroid[numberOfAsteroids];

		Vector2 position = new Vector2(0,0);
		// One random sign per belt, so every asteroid drifts the same way.
		speed *= random.nextBoolean() ? 1 : -1;
		for (int i = 0; i < numberOfAsteroids; ++i) {
			// Indices below a quarter of the count get y in (6.3, 7.7]; the rest get y in [7, 14).
			position.set(random.nextDouble() * maxPeriod,
					i < 0.25 * numberOfAsteroids ? Asteroid.jitter(7, 0.1) : 7. + random.nextDouble()*7.);
			asteroids[i] =
					new Asteroid(position,
							Asteroid.jitter(speed, 0.2),
							maxPeriod,
							Asteroid.jitter(0.2d, 0.5));
		}
		return asteroids;
	}
}
