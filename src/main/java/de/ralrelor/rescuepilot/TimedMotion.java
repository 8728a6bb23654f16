/*
 * A Motion that runs for duration steps after a delay of timeOffset steps, optionally adding
 * acceleration to the velocity. When it ends, it either stops or returns to its start position.
 */
package de.ralrelor.rescuepilot;

import de.ralrelor.lib.util.Vector2;

public class TimedMotion extends Motion {
	private final int duration;
	private int elapsed;
	private final boolean repeat;
	private final Vector2 acceleration;
	private final Vector2 startPosition;
	
	public TimedMotion(Vector2 startPosition, Vector2 startVelocity,
			Vector2 acceleration, double turnRate, int duration, boolean repeat,
			int timeOffset) {
		super(startPosition, startVelocity, 0, turnRate);
		// A negative start makes the first updates only count: with timeOffset 10, the tenth
		// update brings elapsed to 0 and is the first to move.
		this.elapsed = -timeOffset;
		this.duration = duration;
		this.startPosition = new Vector2(startPosition);
		this.acceleration = (acceleration == null ? null : new Vector2(acceleration));
		this.repeat = repeat;
	}
	
	@Override
	public void update() {
		if(elapsed > duration) {
			if(repeat)
				reset(startPosition, velocity);
			return;
		}
		elapsed++;
		if(elapsed >= 0) {
			// acceleration is added to velocity on every step.
			if (acceleration != null)
				velocity.add(acceleration);
			super.update();
		}
	}
	
	protected void advance(double x) {
		// x is a fraction of the duration: with x 0.5 and duration 40, elapsed grows by 20.
		elapsed = (int) (elapsed + x * duration);
	}

	public void reset(Vector2 position, Vector2 velocity) {
		this.position.set(position);
		this.velocity.set(velocity);
		this.elapsed = 0;
		heading = 0;
	}

	public boolean isFinished() {
		return elapsed > duration;
	}

	public double getProgress() {
		// Clamped to 0..1, so the delay phase with negative elapsed reports 0.
		return Math.min(1, Math.max(0, elapsed / (double) duration));
	}
}
