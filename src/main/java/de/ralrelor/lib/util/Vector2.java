/*
 * Holds x and y as public fields; the arithmetic methods change this vector in place and return
 * nothing, so callers copy first with the copy constructor when the old value is still needed.
 */
package de.ralrelor.lib.util;

/**
 * A mutable two-dimensional vector. Every mutator changes this instance in place.
 */
public class Vector2 {
	public double x;
	public double y;

	public Vector2(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/** creates a copy of the given vector */
	public Vector2(Vector2 v) {
		// Copies the components, so later changes to either vector leave the other alone.
		this(v.x, v.y);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void set(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void set(Vector2 v) {
		set(v.x, v.y);
	}

	public void add(double dx, double dy) {
		x += dx;
		y += dy;
	}

	public void add(Vector2 v) {
		add(v.x, v.y);
	}

	/** adds the given vector multiplied by f */
	public void addScaled(Vector2 v, double f) {
		// (1, 2) with f 0.5 adds (0.5, 1).
		add(v.x * f, v.y * f);
	}

	public void subtract(double dx, double dy) {
		x -= dx;
		y -= dy;
	}

	public void subtract(Vector2 v) {
		subtract(v.x, v.y);
	}

	public void scale(double f) {
		x *= f;
		y *= f;
	}

	/** rotates counter-clockwise by the given angle in radians */
	public void rotate(double rad) {
		// Both new components are computed from the old x and y and set together; assigning x
		// first would corrupt the y formula. A quarter turn takes (1, 0) to (0, 1).
		double c = Math.cos(rad);
		double s = Math.sin(rad);
		set(x * c - y * s, x * s + y * c);
	}

	public double length() {
		return Math.sqrt(x * x + y * y);
	}

	/** the direction in radians, -pi..pi, 0 pointing along +x */
	public double angle() {
		// atan2 covers all quadrants and x = 0; the zero vector gives 0.
		return Math.atan2(y, x);
	}

	/** makes this the unit vector of the given direction in radians */
	public void setAngle(double rad) {
		set(Math.cos(rad), Math.sin(rad));
	}

	/**
	 * Straight-line distance; the order of the two vectors does not matter.
	 */
	public double distance(Vector2 v) {
		double dx = v.x - x;
		double dy = v.y - y;
		return Math.sqrt(dx * dx + dy * dy);
	}
}
