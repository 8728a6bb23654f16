/*
 * Drives HelicopterGame directly, one step per call, through missions loaded from level data. play
 * builds a game with a recording SoundManager and a state callback that queues each reported
 * GameState. fly and idle feed controls and call step, and the tests then read the game's public
 * fields or poll the queue. The states queue and the sounds list are shared between the game and
 * the test. The list is synchronized and the queue is blocking, so reports made on another thread,
 * as in the loop test, are still seen.
 */
package de.ralrelor.rescuepilot;

import static org.junit.Assert.*;

import de.ralrelor.lib.game.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Flies levels of levels.xml through HelicopterGame as PlayActivity creates it, stepping the game
 * here as its loop would and steering with the controls the touch view sets.
 */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {
	/**
	 * Filled by the game's state callback. Tests poll it with a timeout, so a missing report fails
	 * after five seconds instead of hanging.
	 */
	final LinkedBlockingQueue<GameState> states = new LinkedBlockingQueue<GameState>();
	/**
	 * Each entry is a sound id followed by loop, once or stop, or the word pause or resume. It is
	 * never cleared by play, so it grows over a whole test unless a test clears it.
	 */
	final List<String> sounds = Collections.synchronizedList(new ArrayList<String>());
	HelicopterGame game;
	/**
	 * Read by play, so changing it affects every level started afterwards in the same test.
	 */
	DifficultyMode mode = DifficultyMode.REALISTIC;

	@Before
	public void setUp() {
		AppDataManager.instance = null;
	}

	/** starts level n, with a sound manager that notes what it is asked to do */
	void play(int n, boolean upgraded) {
		// Only the four playback calls are overridden, so nothing is heard; the constructor
		// arguments still go to the real SoundManager.
		SoundManager sound = new SoundManager(RuntimeEnvironment.getApplication(), 4) {
			@Override
			public void play(int id, boolean loop, float rate, float volume) {
				sounds.add(id + (loop ? " loop" : " once"));
			}
			@Override
			public void stop(int id) {
				sounds.add(id + " stop");
			}
			@Override
			public void pauseAll() {
				sounds.add("pause");
			}
			@Override
			public void resumeAll() {
				sounds.add("resume");
			}
		};
		// The state callback is states::add, so every state the game reports lands in the queue.
		// Each call replaces game, so a test can start several levels in turn.
		game = new HelicopterGame(null, states::add, Level.load(RuntimeEnvironment.getApplication(), n),
				sound, mode, upgraded);
		// Unpausing lets step advance the game without start ever being called, so the tests step
		// it themselves on this thread.
		game.setPaused(false);
	}

	/**
	 * steers toward x at alt above the ground for n ticks; with alt 0 it flies at 1.5 and lands
	 * there, and returns once landed
	 */
	void fly(double tx, double alt, int n) {
		for (int t = 0; t < n; t++) {
			double x = game.position.x, y = game.position.y, dx = tx - x;
			double ground = game.level.getTerrainHeight(x, true, true);
			// Target horizontal speed is proportional to the distance and clamped to ±0.03: 50
			// units away gives 0.4, clamped to 0.03, while 2 units away gives 0.016.
			double vx = Math.max(-0.03, Math.min(0.03, dx * 0.008));
			// Tilt grows with the gap between the current and the target speed and is clamped to
			// ±0.35. Within 0.45 of the ground it is held to ±0.1.
			double tilt = Math.max(-0.35, Math.min(0.35, (game.velocity.x - vx) * 20));
			if (y - ground < 0.45)
				tilt = Math.max(-0.1, Math.min(0.1, tilt));
			// Landing begins only when alt is 0 and the target is within 0.3.
			boolean land = alt == 0 && Math.abs(dx) < 0.3;
			// Target climb rate is proportional to the height error, capped at 0.02 up and 0.006
			// down, or 0.01 down while landing. Being 1 unit below the target height gives 0.01.
			double vy = Math.max(land ? -0.01 : -0.006, Math.min(0.02, (ground + (alt == 0 ? 1.5 : alt) - y) * 0.01));
			// While landing the target is always a descent of at least 0.003, steeper further
			// above the ground, so the helicopter keeps sinking until it touches.
			if (land)
				vy = Math.min(-0.003, (ground - y) * 0.005);
			// Thrust is on or off: 0.0002 while climbing slower than the target, otherwise none.
			game.setControls(tilt, game.velocity.y < vy ? 0.0002 : 0);
			game.step();
			// Stops early only after a landing with no thrust and the helicopter fully at rest;
			// every other call runs all n ticks.
			if (alt == 0 && game.thrust == 0 && game.velocity.x == 0 && game.velocity.y == 0)
				break;
		}
	}

	/** sets the helicopter down at x */
	void land(double x) {
		// Only the position changes, 0.12 above the terrain there; the velocity is left as it is
		// for the following steps.
		game.position.set(x, game.level.getTerrainHeight(x, true, true) + 0.12);
	}

	/**
	 * Steps n ticks with no tilt and no thrust, so a landed helicopter stays put while the game
	 * handles what happens on the ground.
	 */
	void idle(int n) {
		for (int t = 0; t < n; t++) {
			game.setControls(0, 0);
			game.step();
		}
	}

	/** the job: take off, fly to the casualty, land, let it board, fly back and land at the rescue point */
	@Test
	public void missionIsFlownToAccomplished() throws Exception {
		play(1, false);
		fly(327.6, 0, 9000);
		// Boarding takes ground time, so the helicopter idles 600 ticks before the passenger count
		// is read.
		idle(600);
		assertEquals(1, game.passengers);
		fly(308, 0, 9000);
		idle(200);
		// The game reports ACCOMPLISHED to the queue once the passenger has been delivered.
		assertEquals(GameState.ACCOMPLISHED, states.poll(5, TimeUnit.SECONDS));
		assertEquals(1, game.rescuedCount);
	}

	@Test
	public void casualtiesBoardUpToFiveAndLeaveAtRescuePointsAndShips() throws Exception {
		play(12, false);
		// Four aboard tests the cap: only one more casualty boards, and the casualty layer shows
		// which remain.
		game.passengers = 4;
		fly(319.6, 0, 9000);
		idle(1500);
		assertEquals(5, game.passengers);
		// A casualty that has boarded is marked NaN in this layer. Here the first entry is gone
		// while the next two still wait at x below 320.
		double[] waiting = game.level.getTerrain().getLayer(TerrainGenerator.CASUALTIES);
		assertTrue(Double.isNaN(waiting[0]) && waiting[1] < 320 && waiting[2] < 320);
		assertEquals(0, game.rescuedCount);
		// winched up from the water while hovering low
		play(6, false);
		// Hovers at 1.5 and then at 0.4 over water without landing; the low hover is what brings
		// the casualty aboard.
		fly(334.1, 1.5, 3000);
		fly(334.1, 0.4, 1000);
		assertEquals(1, game.passengers);
		play(32, false);
		// Level 32 starts where passengers are set down, so idling alone delivers all five.
		game.passengers = 5;
		idle(400);
		assertEquals(5, game.rescuedCount);
		assertEquals(0, game.passengers);
		// on a moving ship, whose deck the landed helicopter rides
		play(17, false);
		land(game.level.nearestShipX(0));
		idle(200);
		// Passengers are set only after 200 idle ticks on the moving deck, and all three are then
		// counted as rescued.
		game.passengers = 3;
		idle(300);
		assertEquals(3, game.rescuedCount);
		assertEquals(GameState.ACCOMPLISHED, states.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void chargesRefillAtHospitalsShipsAndLowOverWater() {
		play(20, false);
		// on the ship's deck (first, while it is where the array says), off the pads, on the hospital
		for (double x : new double[] {game.level.nearestShipX(0) + 0.2, 306, 414}) {
			// Each spot starts from empty. Only 306, off the pads, is expected to leave charges at
			// 0, while the deck and 414 fill them to the realistic maximum of 40.
			game.charges = 0;
			land(x);
			idle(300);
			assertEquals(x == 306 ? 0 : 40, game.charges, 0);
		}
		// hovering low over open water
		game.charges = 0;
		land(395);
		// Starts on the ground at 395 and then hovers 0.3 above it over water.
		fly(395, 0.3, 900);
		assertEquals(40, game.charges, 0);
	}

	@Test
	public void traineesGetMoreFuelAndChargesAndLighterPassengers() {
		// Heights after the climb, indexed by each mode's ordinal.
		double[] y = new double[2];
		for (DifficultyMode m : DifficultyMode.values()) {
			mode = m;
			play(1, false);
			// Trainees start with 90 fuel and 60 charges, the other mode with 75 and 40.
			assertEquals(m == DifficultyMode.TRAINEE ? 90 : 75, game.fuel, 0);
			assertEquals(m == DifficultyMode.TRAINEE ? 60 : 40, game.charges, 0);
			game.passengers = 5;
			for (int i = 0; i < 200; i++) {
				// Thrust of 0.00012, weaker than the 0.0002 used elsewhere, for 200 steps with
				// five aboard.
				game.setControls(0, 0.00012);
				game.step();
			}
			y[m.ordinal()] = game.position.y;
		}
		// a thrust too weak to lift five heavy passengers lifts five light ones
		assertTrue(y[0] > y[1] + 0.1);
	}

	@Test
	public void fallOntoSlopeBouncesDownhill() {
		play(1, false);
		game.setControls(0, 0.0002);
		game.step();
		// the ground rises by 0.2 a unit here: a vertical fall is reflected off it, up and downhill
		game.position.set(315.5, 2);
		game.velocity.set(0, -0.01);
		// Idles one step at a time until the velocity turns upward, at most 50 steps, so the angle
		// is read right after the bounce.
		for (int i = 0; i < 50 && game.velocity.y < 0; i++)
			idle(1);
		// Reflecting a straight-down velocity off a slope of 0.2 turns it by twice the slope's
		// angle past vertical: π/2 + 2·atan(0.2) ≈ 1.571 + 0.395 = 1.966 rad.
		assertEquals(Math.PI / 2 + 2 * Math.atan(0.2), game.velocity.angle(), 1e-9);
	}

	@Test
	public void fuelBurnsAlarmsAndRefillsAtStation() {
		play(1, false);
		game.fuel = 0;
		for (int i = 0; i < 50; i++) {
			game.setControls(0, 0.0002);
			game.step();
		}
		// With no fuel the thrust has no effect, and the height stays at 1.12.
		assertEquals(1.12, game.position.y, 1e-6);
		game.fuel = 15;
		// Landing at 304.2 with 15 fuel and idling refills to the realistic maximum of 75.
		fly(304.2, 0, 9000);
		idle(600);
		assertEquals(75, game.fuel, 0);
		String b = R.raw.bling_high + " ";
		List<String> alarm = new ArrayList<String>();
		for (String s : sounds)
			if (s.startsWith(b))
				alarm.add(s);
		// The low-fuel alarm must appear exactly as a loop, then a stop, then one single play, in
		// that order.
		assertEquals(Arrays.asList(b + "loop", b + "stop", b + "once"), alarm);
	}

	@Test
	public void waterPutsOutFireWhoseHeatHurts() {
		play(13, false);
		fly(330, 1.5, 3000);
		assertEquals(100, game.health, 0);
		// Hovering 0.25 above the fire lowers health, while passing at 1.5 did not.
		fly(330, 0.25, 300);
		assertTrue(game.health < 100);
		fly(330, 1, 300);
		double health = game.health;
		// After requesting a drop, keeps hovering at 1 for up to 3000 ticks until the fires list
		// is empty. The fire layer's first entry must then be NaN and health must not change.
		game.requestDrop();
		for (int i = 0; i < 3000 && !game.fires.isEmpty(); i++)
			fly(330, 1, 1);
		assertTrue(game.fires.isEmpty());
		assertTrue(Double.isNaN(game.level.getTerrain().getLayer(TerrainGenerator.FIRES)[0]));
		assertFalse(game.hasFires());
		assertTrue(game.charges < 40);
		assertEquals(health, game.health, 0);
	}

	@Test
	public void hardHitsCostHealthAndDestructionFails() throws Exception {
		play(13, false);
		fly(325, 0.5, 2500); // low, into the tree at 320
		assertTrue(game.health < 100);
		int[] damage = new int[2];
		for (int up = 0; up < 2; up++) {
			// The same low flight at 0.6, once without and once with the upgrade; the upgraded
			// helicopter must take less damage and stay unpaused.
			play(1, up == 1);
			fly(308, 0.6, 600);
			idle(300);
			damage[up] = game.getDamagePercent();
		}
		assertTrue(damage[0] > 0 && damage[1] < damage[0] && !game.paused);
		play(1, false);
		// The flight at height 2 ends with health 0, which reports FAILED.
		fly(308, 2, 900);
		idle(300);
		assertEquals(0, game.health, 0);
		assertEquals(GameState.FAILED, states.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void ratingFollowsObjectiveTimesAndSlowerThanBronzeFails() throws Exception {
		play(1, false);
		// Pairs of elapsed ms and expected stars. Times count in whole seconds, so 55999 ms still
		// counts as 55 s, level 1's three-star time, while 56000 ms does not.
		int[][] table = {{55999, 3}, {56000, 2}, {85999, 2}, {86000, 1}, {140999, 1}, {141000, 0}};
		for (int[] r : table) {
			game.elapsedMs = r[0];
			assertEquals(r[1], game.getRating());
		}
		game.elapsedMs = 46000;
		game.health = 90;
		// 46 s with 10 health lost yields 2 stars, so the damage penalty adds at least 10 s to the
		// time.
		assertEquals(2, game.getRating());
		for (long ms : new long[] {140000, 141000}) {
			play(1, false);
			// Clearing the only casualty and putting one passenger aboard lets a few idle steps
			// end the mission: 140 s, the required time, still passes and 141 s fails.
			game.level.getTerrain().getLayer(TerrainGenerator.CASUALTIES)[0] = Double.NaN;
			game.passengers = 1;
			game.elapsedMs = ms;
			idle(5);
			assertEquals(ms == 140000 ? GameState.ACCOMPLISHED : GameState.FAILED, states.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void loopStepsWhileRunningOnly() throws Exception {
		play(1, false);
		sounds.clear();
		// start launches a thread named GameLoop. Pausing and then resuming twice in a row must
		// still leave a single loop thread.
		game.start();
		game.pause();
		game.resume();
		game.resume();
		assertEquals(1, loops());
		long end = System.currentTimeMillis() + 5000;
		// Waits, for at most five seconds of wall time, for the loop to advance elapsedMs to 120.
		while (game.elapsedMs < 120 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		game.pause();
		game.pause();
		long ms = game.elapsedMs;
		assertTrue(ms >= 120);
		// After pause no loop thread remains, and elapsedMs stays fixed for 100 ms.
		Thread.sleep(100);
		assertEquals(ms, game.elapsedMs);
		assertEquals(0, loops());
		// start and the first resume each resume the sounds, and each first pause pauses them;
		// repeated calls add nothing.
		assertEquals(Arrays.asList("resume", "pause", "resume", "pause"), sounds);
		game.release();
		// After release, resume no longer starts a loop.
		game.resume();
		assertEquals(0, loops());
	}

	/**
	 * Counts live threads by their name alone, so any GameLoop thread still alive is counted,
	 * whatever created it.
	 */
	static int loops() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("GameLoop"))
				n++;
		return n;
	}
}
