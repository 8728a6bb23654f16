/*
 * Moves an object one step per update: the heading turns by turnRate through AngleUtil and the
 * position moves by the velocity.
 */
package de.ralrelor.rescuepilot;

import de.ralrelor.lib.util.AngleUtil;
import de.ralrelor.lib.util.Vector2;

public class Motion {
	public final Vector2 position;
	public final Vector2 velocity;
	public double heading;
	public double turnRate;
	
	public Motion(Vector2 position, Vector2 velocity, double heading, double turnRate) {
		this.position = new Vector2(position);
		this.velocity = new Vector2(velocity);
		this.heading = heading;
		this.turnRate = turnRate;
	}

	public void update() {
		heading = AngleUtil.addAngles(heading, turnRate);
		position.add(velocity);
	}
	
}
