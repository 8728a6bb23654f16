package de.ralrelor.rescuepilot;

import de.ralrelor.lib.util.Vector2;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GravityParticle extends TimedMotion {
    private static final Vector2 GRAVITY = new Vector2(0, -0.0001);
    private int frozenTicks = 0;
    /**
     * Volatile so that a change made on another thread is seen by update.
     */
    private volatile boolean frozen = false;

    public GravityParticle(Vector2 base, Vector2 step, double turnRate) {
        super(base, step, GRAVITY, turnRate, 200, false, 0);
    }

    @Override
    public void update() {
        if (!frozen) {
            super.update();
        } else {
            // Skipped ticks are counted, not lost.
            ++frozenTicks;
        }
    }

    @Override
    public void reset(Vector2 base, Vector2 velocity) {
        // Clears the backlog so that a recycled particle does not replay ticks from its earlier
        // life.
        frozenTicks = 0;
        super.reset(base, velocity);
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (!this.frozen) {
            // catch up on the ticks missed while frozen
            while (frozenTicks>0) {
                super.update();
                --frozenTicks;
            }
        }
    }

    /**
     * Lets this particle collide with the given instances of {@link Ship}.
     * @param collideables Queue of {@link Ship} instances
     * @return whether draining any of the ships succeeded
     */
    public boolean collideWith(ConcurrentLinkedQueue<Ship> collideables) {
        boolean hitTarget = false;
        Iterator<Ship> iterator = collideables.iterator();
        while(iterator.hasNext()) {
            Ship ship = iterator.next();
            // The loop does not stop at a hit: every ship within 0.2 advances the particle by 0.05
            // and is drained by 0.15.
            if (ship.getPosition().distance(position)<0.2) {
                advance(0.05);
                if (ship.drain(0.15)) {
                    hitTarget = true;
                }
            }
        }
        return hitTarget;
    }
}
