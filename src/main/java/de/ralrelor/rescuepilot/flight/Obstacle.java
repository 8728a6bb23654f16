/*
 * An axis-aligned rectangle given relative to an anchor: offset shifts it in x and elevation in y.
 * contains tests a point against it. deflectAngle finds where the line from a colliding point back
 * toward its last free point crosses a wall, then maps that wall point to a bounce angle of -PI/2,
 * 0 or PI/2.
 */
package de.ralrelor.rescuepilot.flight;

import android.util.Log;

import de.ralrelor.lib.util.Vector2;

public class Obstacle {
	private final double x;
	private final double y;
	private final double width;
	private final double height;
	private final boolean bouncy;
	private final Vector2[] corners;
	/**
	 * Reused by each deflectAngle call to hold the wall point.
	 */
	private final Vector2 scratch;

	public Obstacle(double x, double y, double width, double height,
			boolean bouncy) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.bouncy = bouncy;
		this.corners = new Vector2[4];
		corners[0] = new Vector2(this.x, this.y);
		corners[1] = new Vector2(this.x, this.y + this.height);
		corners[2] = new Vector2(this.x + this.width, this.y + this.height);
		corners[3] = new Vector2(this.x + this.width, this.y);
		this.scratch = new Vector2(0,0);
	}

	/**
	 * Writes to c the point on the line from b in the direction of a - b
	 * at which it meets one of the walls of the rectangle.
	 */
	private void wallPoint(Vector2 c, double offset, double elevation, Vector2 a, Vector2 b) {
		c.set(a);
		c.subtract(b);
		
		boolean goingLeft = c.x < 0;
		boolean goingDown = c.y < 0;
		// Distance from b to the wall it heads for in each axis, which is the left or bottom wall
		// when moving that way and otherwise the right or top wall. Dividing by the step turns it
		// into a fraction of a - b.
		double xFactor = b.x - offset - (goingLeft ? x : (x + width));
		double yFactor = b.y - elevation - (goingDown ? y : (y + this.height));
		xFactor = Math.abs(xFactor / c.x);
		yFactor = Math.abs(yFactor / c.y);
		
		double factor = yFactor;
		// The nearer wall wins, and a NaN y fraction from 0/0 falls back to x. Example: fractions
		// of 0.2 in x and 0.3 in y give 0.2.
		if (Double.isNaN(factor) || !(factor < xFactor))
			factor = xFactor;
		if (factor >= 1)
			Log.d("Rescue Pilot", "factor: " + factor);
		c.scale(factor);
		c.add(b);
	}
	
	public double getCenterX() {
		return x + width / 2;
	}

    public double deflectAngle(double offset, double elevation, Vector2 a, Vector2 b) {
        wallPoint(scratch, offset, elevation, a, b);
        // Moves the wall point so it is relative to the rectangle's centre.
        scratch.subtract(x + offset, y + elevation);
        scratch.subtract(width / 2, this.height / 2);
        double ratio = width / this.height;
        scratch.y *= ratio; // squashed boundaries in y direction
        // Points below the centre clamp to 0, so they end up returning -PI/2.
        double slope = Math.max(0, Math.atan2(scratch.y, scratch.x));
        double scope = Math.PI / 4;
		double xAngle = slope - Math.PI / 2;
		// Within 45 degrees of straight up gives 0, nearer the right side gives -PI/2 and nearer
		// the left gives PI/2. Example: a 0.4 by 0.4 box hit at top centre gives (0, 0.2), so
		// slope is PI/2, xAngle is 0 and the result is 0.
		if (xAngle < -scope)
			return -Math.PI / 2;
		else if(xAngle > scope)
			return Math.PI / 2;
		else
			return 0;
	}

	public boolean contains(double offset, double elevation, Vector2 a) {
		double pointX = a.getX();
		double pointY = a.getY();
		double localX = x + offset;
		double localY = y + elevation;
		// Bounds are inclusive; offset shifts the box in x and elevation shifts it in y.
		return pointX >= localX && pointX <= localX + width
		&& pointY >= localY && pointY <= localY + this.height;
	}
}
