/*
 * Holds seven fixed helicopter outline points in model coordinates and places one at a time into
 * world space by scaling, rotating and then translating it.
 */
package de.ralrelor.rescuepilot.flight;

import de.ralrelor.lib.util.Vector2;

public class Outline {
	
	protected final Vector2[] points;

	public Outline() {
		points = new Vector2[7];
		points[0] = new Vector2(-0.53, -0.04);
		points[1] = new Vector2(0.15, -0.06f);
		points[2] = new Vector2(0, -0.0959999978542328);
		points[3] = new Vector2(0.11, -0.06f);
		points[4] = new Vector2(-0.11, -0.06f);
		points[5] = new Vector2(-0.18, 0.13);
		points[6] = new Vector2(0.18, 0.13);
	}

	public void placePoint(Vector2 rotated, int i, Vector2 position, double scale, double angle) {
		Vector2 base = points[i];
		// Only points 0 to 2 have their x scaled; y is never scaled, and rotation comes before the
		// shift to position.
		rotated.set(base.getX() * (i < 3 ? scale : 1), base.getY());
		rotated.rotate(angle);
		rotated.add(position);
	}
}
