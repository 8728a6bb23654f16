/*
 * Moves a body back and forth along x between two bounds, with an AcceleratedValue solver driving
 * its speed toward the farther bound and a TrailEmitter leaving particles behind it. The
 * constructor pre-fills the trail so it shows at once. Each update retargets near a bound, records
 * the trail, advances the solver and copies its step into velocity before the base motion moves.
 */
package de.ralrelor.rescuepilot;

import de.ralrelor.lib.util.Vector2;
import de.ralrelor.common.core.motion.AcceleratedValue;

/**
* A constantly accelerated body shifting between bounds on the x axis.
*/
public class OscillatingBody extends Motion {
    private final AcceleratedValue solver;
    public final TrailEmitter trail;
    private double lowerBound;
    private double upperBound;

    public OscillatingBody(double value, double lower, double upper) {
        super(new Vector2(value, 0), new Vector2(0,0), 0, 0);
        lowerBound = lower;
        upperBound = upper;
        solver = new AcceleratedValue(value, lowerBound, upperBound, 0.000002, 0.0045);
        // pickTarget sets the solver's target, and the starting step points toward it.
        solver.setStep(pickTarget() > value ? 0.0045 : -0.0045);
        trail = new TrailEmitter();
        trail.setInterval(40);
        // Starting 200 steps back, 200 updates at interval 40 emit five particles ending at value.
        Vector2 trailPos = new Vector2(value-200*solver.getStep(), 0);
        for (int i=0; i<200; ++i) {
            trail.update(trailPos);
            trailPos.add(solver.getStep(), 0);
        }
    }

    private double pickTarget() {
        // head for the bound that is farther away
        double t = solver.value - lowerBound > upperBound - solver.value
                ? lowerBound : upperBound;
        solver.setTarget(t);
        return t;
    }

    @Override
    public void update() {
        // Example: bounds 0 and 1, value 0.995 is within 0.01 of the upper bound, so the target
        // flips to 0.
        if (solver.value-lowerBound < 0.01 || upperBound - solver.value < 0.01) {
            pickTarget();
        }
        trail.update(position);
        solver.update();
        velocity.set(solver.getStep(), 0);
        super.update();
    }
}
