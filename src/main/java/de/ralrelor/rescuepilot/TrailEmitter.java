/*
 * Emits a rising particle at a base position every interval updates and steps all its particles,
 * recycling the oldest once it has finished.
 */
package de.ralrelor.rescuepilot;

import de.ralrelor.lib.util.Vector2;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
* Emitter of time-limited particles.
*/
public class TrailEmitter {
    /**
     * While -1, update does nothing at all: no particles are emitted or moved until setInterval is
     * called.
     */
    private int interval = -1;
    private static final Vector2 STEP = new Vector2(0, 0.0025);
    private int counter = 0;
    public final ConcurrentLinkedQueue<TimedMotion> particles = new ConcurrentLinkedQueue<TimedMotion>();

    /**
     * A finished head is reset and moved to the tail; otherwise a new particle is appended.
     */
    private void addParticle(Vector2 position, Vector2 step) {
        TimedMotion particle = null;
        if (particles.size()!=0) {
            particle = particles.element();
        }
        if (particle==null || !particle.isFinished()) {
            particle = new TimedMotion(position, step, null, 0, 250, false, 0);
        } else {
            particle.reset(position, step);
            particles.remove();
        }
        particles.add(particle);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * With interval 40 the counter reaches 40 on the 40th call, emits and resets, giving one
     * particle per 40 updates.
     */
    public void update(Vector2 base) {
        if (interval!=-1) {
            ++counter;
            if (counter >= interval) {
                counter = 0;
                addParticle(base, STEP);
            }
            for (TimedMotion particle : particles) {
                particle.update();
            }
        }
    }
}
