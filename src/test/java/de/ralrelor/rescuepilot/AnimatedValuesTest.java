/*
 * Drives each animated value through the numbers the game relies on and checks bounds, exact
 * arrival and speed limits.
 */
package de.ralrelor.rescuepilot;

import static org.junit.Assert.*;

import de.ralrelor.lib.game.anim.EasedValue;
import de.ralrelor.lib.game.anim.LinearValue;
import de.ralrelor.lib.game.anim.SpringValue;
import de.ralrelor.lib.util.Vector2;

import org.junit.Test;

/**
 * The animated values as the game leans on them: its timers, the tilt spring, the gauges, the
 * swinging ship decks (AcceleratedValue) and the wind of a fire (RandomWalk).
 */
public class AnimatedValuesTest {

	@Test
	public void valuesMoveTowardTheirTargetsAsTheGameNeeds() {
		// the water pickup timer fills in 300 steps, to 1 exactly, and stays within its bounds
		LinearValue timer = new LinearValue(0, 0, 1, 1.0 / 300);
		timer.setTarget(1);
		// 299 steps leave the timer below 1; the 300th snaps or clamps it to exactly 1, whichever
		// way rounding falls.
		for (int i = 0; i < 299; i++)
			timer.update();
		assertTrue(timer.value < 1);
		timer.update();
		// A target of 2 is clamped to the max of 1, so the value stays at 1.
		timer.setTarget(2);
		timer.update();
		assertEquals(1, timer.value, 0);

		// the tilt comes to rest at its target, also after a bounce reverses its speed
		SpringValue tilt = new SpringValue(0, -Math.PI / 2, Math.PI / 2, 0.001);
		tilt.setTarget(0.3);
		for (int i = 0; i < 20; i++)
			tilt.update();
		// Twenty updates, each changing the speed by at most 0.001, leave it above 0.01.
		assertTrue(tilt.getSpeed() > 0.01);
		// A bounce: the speed is reversed and halved, and approach must brake it before heading
		// back.
		tilt.setSpeed(-tilt.getSpeed() * 0.5);
		tilt.update();
		assertTrue(tilt.getSpeed() < 0);
		for (int i = 0; i < 300; i++)
			tilt.update();
		// Exact equality holds because update snaps to the target once gap and speed are within
		// rate.
		assertEquals(0.3, tilt.getCurrent(), 0);
		assertEquals(0, tilt.getSpeed(), 0);
		tilt.reset();
		// Both are back at the start value 0.
		assertEquals(0, tilt.value + tilt.getTarget(), 0);

		// a gauge covers a twentieth of the way per step
		EasedValue gauge = new EasedValue(0, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 1.0 / 20);
		gauge.setTarget(100);
		gauge.update();
		gauge.update();
		// 0 + 100 * 0.05 = 5, then 5 + 95 * 0.05 = 9.75.
		assertEquals(9.75, gauge.value, 1e-9);

		// a ship deck swings from bound to bound, never faster than 0.0045 a step
		OscillatingBody deck = new OscillatingBody(340, 335, 345);
		double lo = 340, hi = 340;
		for (int i = 0; i < 20000; i++) {
			deck.update();
			assertTrue(Math.abs(deck.velocity.x) <= 0.0045);
			lo = Math.min(lo, deck.position.x);
			hi = Math.max(hi, deck.position.x);
		}
		// The deck must come within 0.05 of each bound without passing either.
		assertTrue(lo >= 335 && lo < 335.05 && hi <= 345 && hi > 344.95);

		// the wind of a fire drifts within +-0.3 and turns back beyond +-0.15
		Ship fire = new Ship(new Vector2(0, 0), 1, 0);
		lo = hi = 0;
		for (int i = 0; i < 100000; i++) {
			fire.update();
			lo = Math.min(lo, fire.getWindStrength());
			hi = Math.max(hi, fire.getWindStrength());
		}
		// Over 100000 updates the wind must cross 0.15 in both directions yet stay inside 0.3.
		assertTrue(lo >= -0.3 && lo < -0.15 && hi <= 0.3 && hi > 0.15);
	}
}
