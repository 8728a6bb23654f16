/*
 * Drives four eased cockpit gauges from a game's speed, altitude, height above terrain and
 * vertical speed. The constructor computes the targets once and sets each gauge directly to its
 * target, so the first frame shows no sweep up from zero. After that, update sets fresh targets
 * and moves every gauge one eased step toward them.
 */
package de.ralrelor.rescuepilot;

import de.ralrelor.lib.game.anim.EasedValue;

/**
 * the animated cockpit instruments.
 *
 */
public class HudInstruments {
	private static final int VELOCITY = 0;
	private static final int ALTITUDE = 1;
	private static final int RADAR = 2;
	private static final int VERTICAL_SPEED = 3;

	/**
	 * Indexed by the four constants above. Each gauge has an unbounded range.
	 */
	public final EasedValue[] gauges;

	public HudInstruments(HelicopterGame game) {
		gauges = new EasedValue[4];
		for (int i = 0; i < gauges.length; i++)
			gauges[i] = new EasedValue(0,
					Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
					1.0 / 20);
		updateGauges(game);
		for (int i = 0; i < gauges.length; i++)
			// reposition
			gauges[i].setValue(gauges[i].getTarget());

	}

	/**
	 * updates the instrument targets
	 * 
	 * @param game
	 */
	private void updateGauges(HelicopterGame game) {
		// update "speedometer"
		gauges[VELOCITY].setTarget(Math.min(350, (float) game.velocity.length() * 4000));
		// update "altitude"
		gauges[ALTITUDE].setTarget((float) game.position.y * 18);
		// update radar
		gauges[RADAR]
				.setTarget((float) (game.position.y - game.level
						.getTerrainHeight(game.position.x, true, false)) * 18);
		// update vertical speed meter:
		gauges[VERTICAL_SPEED].setTarget(Math.min(160,
				Math.max(-160, (float) game.velocity.y * 6000)) - 90);
	}

	/**
	 * Refreshes the targets before animating, so each step chases the current game state.
	 */
	public void update(HelicopterGame game) {
		updateGauges(game);
		// update animation
		for (int i = 0; i < gauges.length; i++)
			gauges[i].update();
	}
}
