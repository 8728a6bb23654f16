package de.ralrelor.rescuepilot.flight;

import de.ralrelor.lib.util.Vector2;
import de.ralrelor.rescuepilot.Level;
import de.ralrelor.rescuepilot.TerrainGenerator;

public class Helicopter {
	
	private final Level level;
	private final Outline outline; 
	private double collisionSlope;
	private final Obstacle casualtyObstacle;
	private final Obstacle treeObstacle;
	private final Obstacle fuelTankObstacle;
	private final Vector2[] pathPoints;
	private final Vector2 position;

	public Helicopter(Level map) {
		this.level = map;
		this.casualtyObstacle = new Obstacle(-0.05, 0, 0.1, 0.17, true);
		this.fuelTankObstacle = new Obstacle(0.625, 0, 0.15, 0.25, true);
		this.position = new Vector2(0,0);
		this.treeObstacle = new Obstacle(-0.2, 0.15, 0.4, 0.4, false);
		this.outline = new Outline();
		// One remembered position per outline point, starting at the origin.
		this.pathPoints = new Vector2[outline.points.length];
		for(int i=0; i<pathPoints.length; i++) {
			pathPoints[i] = new Vector2(0, 0);
		}
	}

	/**
	 * Places each outline point and returns the index of the first one that
	 * lies below the terrain or inside an obstacle, or -1 if there is none.
	 */
	private int trace(Vector2 rotated, Vector2 translation, double scale, double angle, double dx) {
		double height;
		int i;
		for (i = 0; i < outline.points.length; i++) {
			outline.placePoint(rotated, i, translation, scale, angle);
			if (rotated.y < level.getTerrainHeight(rotated.x, true, true)) {
				// Compares the ground under the point's last free position, shifted by dx, with
				// the ground under its new position. A drop of more than 0.1 sets collisionSlope
				// to PI/2, a rise sets -PI/2, anything smaller follows the slope.
				if (level.getTerrainHeight(pathPoints[i].x + dx, true, true) < level.getTerrainHeight(rotated.x, true, true) - 0.1)
					collisionSlope = Math.PI / 2;
				else if (level.getTerrainHeight(pathPoints[i].x + dx, true, true) > level.getTerrainHeight(rotated.x, true, true) + 0.1)
					collisionSlope = -Math.PI / 2;
				else
					collisionSlope = level.getTerrainSlope(rotated.x, true, true);
				return i;
			}
			// NaN entries in a position list are skipped.
			for(double x : level.getTerrain().getLayer(TerrainGenerator.CASUALTIES)) {
				if (Double.isNaN(x)) 
					continue;
				height = level.getTerrainHeight(x, false, false);
		        // The casualty obstacle's base is never placed lower than -0.1.
		        height = Math.max(-0.1, height);
				if(casualtyObstacle.contains(x, height, rotated)) {
					collisionSlope = casualtyObstacle.deflectAngle(x, height, pathPoints[i], rotated);
					return i;
				}
			}
			for(double x : level.getTerrain().getLayer(TerrainGenerator.FUEL_STATIONS)) {
				if (Double.isNaN(x)) 
					continue;
				// The fuel tank height is sampled at the tank's centre, not at x.
				height = level.getTerrainHeight(fuelTankObstacle.getCenterX() + x, false, false);
				if(fuelTankObstacle.contains(x, height, rotated)) {
					collisionSlope = fuelTankObstacle.deflectAngle(x, height, pathPoints[i], rotated);
					return i;
				}
			}
			for(double x : level.getTerrain().getLayer(TerrainGenerator.TREES)) {
				if (Double.isNaN(x)) 
					continue;
				height = level.getTerrainHeight(x, false, false);
				if(treeObstacle.contains(x, height, rotated)) {
					collisionSlope = treeObstacle.deflectAngle(x, height, pathPoints[i], rotated);
					return i;
				}
			}
			// Saved only after every check passes, so each path point keeps its last
			// collision-free position.
			pathPoints[i].set(rotated);
		}
		return -1;
	}

	public Vector2 findCollision(Vector2 pivot, double scale, double angle, double dx) {
		// Stops at the first colliding point and leaves collisionSlope as set for that collision.
		// Null means no point collided. Otherwise the returned vector is the shared position
		// field, which the next call overwrites.
		if(trace(position, pivot, scale, angle, dx) == -1) {
			return null;
		} else
			return position;
	}

	public Outline getOutline() {
		return outline;
	}

	public double getCollisionSlope() {
		return collisionSlope;
	}

}
