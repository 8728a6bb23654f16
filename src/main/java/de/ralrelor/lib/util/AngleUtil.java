/*
 * Converts between degrees and radians and adds or subtracts angles, folding results into (-pi,
 * pi].
 */
package de.ralrelor.lib.util;

/**
 * Angle conversions and arithmetic in radians. Results of the arithmetic lie in -pi..pi.
 */
public final class AngleUtil {

	private AngleUtil() {
	}

	public static double toRadians(double deg) {
		return deg * Math.PI / 180;
	}

	public static double toDegrees(double rad) {
		return rad * 180 / Math.PI;
	}

	/** the sum of both angles, normalised */
	public static double addAngles(double a, double b) {
		return normalize(a + b);
	}

	/** the angle that turns b onto a, i.e. a - b normalised */
	public static double angleBetween(double a, double b) {
		return normalize(a - b);
	}

	private static double normalize(double rad) {
		// Java's % keeps the sign of rad, so r lies in (-2pi, 2pi) before the shift: 3pi/2 becomes
		// -pi/2, and -pi becomes pi.
		double r = rad % (2 * Math.PI);
		if (r > Math.PI)
			r -= 2 * Math.PI;
		else if (r <= -Math.PI)
			r += 2 * Math.PI;
		return r;
	}
}
