/*
 * Keeps gravity particles in a queue ordered oldest first, steps them all, recycles the oldest
 * once finished, and tests live ones against ships.
 */
package de.ralrelor.rescuepilot;

import de.ralrelor.lib.util.Vector2;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ParticleSystem {
    public final ConcurrentLinkedQueue<GravityParticle> particles = new ConcurrentLinkedQueue<GravityParticle>();


    public void update() {
        for (GravityParticle particle: particles) {
            particle.update();
        }
    }

    /**
     * Only the head, the oldest particle, is checked for reuse; while it still runs a new particle
     * is added, so the queue grows. A finished head is reset and moved to the tail.
     */
    public void addParticle(Vector2 base, Vector2 velocity) {
        GravityParticle particle = null;
        if (particles.size()!=0) {
            particle = particles.element();
        }
        if (particle==null || !particle.isFinished()) {
            particle = new GravityParticle(base, velocity, 0 /* turnRate */);
        } else {
            particle.reset(base, velocity);
            particles.remove();
        }
        particles.add(particle);
    }

    /**
     * Tests every unfinished particle, so several can drain ships; returns true if any drain
     * succeeded.
     */
    public boolean collideAll(ConcurrentLinkedQueue<Ship> collideables) {
        boolean hitTarget = false;
        for (GravityParticle particle: particles) {
            if (!particle.isFinished()) {
                if (particle.collideWith(collideables)) {
                    hitTarget = true;
                }
            }
        }
        return hitTarget;
    }
}
