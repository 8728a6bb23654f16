/*
 * Three public components with an in-place cross product and normalisation.
 */
package de.ralrelor.math.geometry;

/**
 * A mutable three-dimensional vector.
 */
public class Vector3 {
	public double x;
	public double y;
	public double z;

	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** sets this vector to the cross product a x b */
	public void setCrossProduct(double ax, double ay, double az, double bx, double by, double bz) {
		// The operands arrive as plain numbers, so this vector's own components may be passed in
		// without being overwritten mid-computation.
		x = ay * bz - az * by;
		y = az * bx - ax * bz;
		z = ax * by - ay * bx;
	}

	/** scales this vector to length 1; a zero vector stays as it is */
	public void normalize() {
		double l = Math.sqrt(x * x + y * y + z * z);
		// Skipping a zero length avoids dividing by zero.
		if (l > 0) {
			x /= l;
			y /= l;
			z /= l;
		}
	}
}
