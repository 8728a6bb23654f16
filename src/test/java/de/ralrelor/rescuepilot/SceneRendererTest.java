/*
 * Runs the game's renderers against a GL10 built from a dynamic proxy that records every call as
 * its method name plus its arguments in log, and the tests then check that log. drawn scans the
 * log for draws made while a given drawable's texture is bound, count tallies calls by prefix, and
 * the colour constants must match glColor4f entries exactly. Each renderer is set up with
 * onSurfaceCreated and onSurfaceChanged before drawing, and the log is cleared so that only the
 * frame under test is inspected. setUp hands TextureLoader the resources, which both the renderers
 * and bound rely on for texture ids.
 */
package de.ralrelor.rescuepilot;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.ralrelor.rescuepilot.render.HudRenderer;
import de.ralrelor.rescuepilot.render.InstrumentRenderer;
import de.ralrelor.rescuepilot.render.SceneRenderer;
import de.ralrelor.rescuepilot.render.TerrainRenderer;
import de.ralrelor.rescuepilot.render.TextureLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SceneRendererTest {
	/**
	 * Exact logged forms of the gold, silver, bronze and red colours. medal() allows at most one
	 * of them per frame.
	 */
	static final String GOLD = "glColor4f[0.9882353, 0.8156863, 0.0, 1.0]", SILVER = "glColor4f[0.6509804, 0.6509804, 0.6509804, 1.0]",
			BRONZE = "glColor4f[0.7058824, 0.47058824, 0.12156863, 1.0]", RED = "glColor4f[1.0, 0.0, 0.0, 1.0]";
	final List<String> log = new ArrayList<>();
	final Context ctx = RuntimeEnvironment.getApplication();
	final Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	/** Stands in for the GL thread's context: records each call with its arguments. */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, (p, m, a) -> {
		// Arguments are printed with Arrays.toString, so floats appear as Java prints them, such
		// as 1.0 and 0.0.
		log.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
		Class<?> r = m.getReturnType();
		// Calls that return a value get a fixed answer: GL for strings, 0 for ints, false for
		// booleans, and null for everything else, including void.
		return r == String.class ? "GL" : r == int.class ? 0 : r == boolean.class ? false : null;
	});

	@Before
	public void setUp() {
		AppDataManager.instance = null;
		TextureLoader.setResources(ctx.getResources());
	}

	int count(String prefix) {
		int n = 0;
		for (String s : log) if (s.startsWith(prefix)) n++;
		return n;
	}

	String bound(int drawable) {
		// The logged form of binding the drawable's texture, using the id TextureLoader gives it.
		return "glBindTexture[3553, " + TextureLoader.getTextureId(drawable) + "]";
	}

	/** whether something is drawn while the drawable's texture is bound */
	boolean drawn(int drawable) {
		// True while the drawable's texture is the last one bound; binding any other texture turns
		// it off again.
		boolean on = false;
		for (String s : log) {
			if (s.startsWith("glBindTexture")) on = s.equals(bound(drawable));
			else if (on && s.startsWith("glDraw")) return true;
		}
		return false;
	}

	HelicopterGame game(int level) {
		// Only level data, realistic mode and no upgrade are passed; the first, second and fourth
		// arguments are null.
		return new HelicopterGame(null, null, Level.load(ctx, level), null, DifficultyMode.REALISTIC, false);
	}

	@Test
	public void playScreenDrawsFramesAndShowsBriefingAfterFirst() throws Exception {
		ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class,
				new Intent(ctx, PlayActivity.class).putExtra("level", 1)).setup();
		PlayActivity a = c.get();
		View view = ((ViewGroup) a.findViewById(R.id.layout_play)).getChildAt(0);
		// The renderer the activity gave its GLSurfaceView is read from the private mRenderer
		// field, so the test can drive it directly.
		Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
		f.setAccessible(true);
		SceneRenderer r = (SceneRenderer) f.get(view);
		r.onSurfaceCreated(gl, null);
		r.onSurfaceChanged(gl, 800, 480);
		shadowOf(getMainLooper()).idle();
		// The loading splash stays up until the first frame is drawn and its report has run on the
		// main looper.
		assertEquals(View.VISIBLE, a.findViewById(R.id.txt_loading_splash).getVisibility());
		r.onDrawFrame(gl);
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, a.findViewById(R.id.txt_loading_splash).getVisibility());
		log.clear();
		for (int i = 0; i < 3; i++) r.onDrawFrame(gl);
		// Three frames must make more than 30 calls of each draw kind.
		assertTrue(count("glDrawElements") > 30 && count("glDrawArrays") > 30);
		for (int d : new int[] {R.drawable.skymap, R.drawable.grass, R.drawable.bush, R.drawable.landing_pad,
				R.drawable.main_rotators, R.drawable.fuel, R.drawable.heart, R.drawable.indicator_needle})
			assertTrue(drawn(d));
		c.pause().stop().destroy();
	}

	/** A running level with every kind of object: each one is drawn, the military helicopter with the upgrade. */
	@Test
	public void frameDrawsEveryObjectOfTheGame() {
		HelicopterGame g = game(20);
		SceneRenderer r = new SceneRenderer(display, ctx.getResources(), g, new MissionStateHandler(null), false,
				new boolean[] {true, true, true, true}, false, true);
		r.onSurfaceCreated(gl, null);
		r.onSurfaceChanged(gl, 800, 480);
		g.setPaused(false);
		g.setControls(0, 0.0002);
		g.requestDrop();
		// The objects asserted below come from 100 steps with thrust after a drop request.
		for (int i = 0; i < 100; i++) g.step();
		g.fires.peek().getPosition().x = g.position.x + 3; // a fire in sight
		log.clear();
		r.onDrawFrame(gl);
		for (int d : new int[] {R.drawable.tree, R.drawable.fire, R.drawable.smoke, R.drawable.water,
				R.drawable.dustring, R.drawable.green_arrow, R.drawable.exclamation_mark})
			assertTrue(drawn(d));
		// material colours of the military body, hospital cross, ship hull, fuel tank and casualty jacket
		for (String c : new String[] {"0.33, 0.4, 0.18", "0.85, 0.05, 0.05", "0.15, 0.2, 0.45", "0.95, 0.75, 0.1", "1.0, 0.5, 0.0"})
			assertTrue(c, log.contains("glColor4f[" + c + ", 1.0]"));
	}

	String medal() {
		String m = null;
		// Fails if two of the four colours appear in one frame; otherwise returns the one seen, or
		// null.
		for (String c : new String[] {GOLD, SILVER, BRONZE, RED}) if (log.contains(c)) { assertNull(m); m = c; }
		return m;
	}

	/** Timer colour by the medal the score still earns (time plus damage), red seats when full, gauges clipped by fraction. */
	@Test
	public void hudColoursTimerAndSeatsAndClipsGauges() {
		HelicopterGame g = game(20);
		HudRenderer h = new HudRenderer(g, display, false, new boolean[4], false, ctx.getResources());
		h.onSurfaceCreated(gl, null);
		h.onSurfaceChanged(gl, 1000, 600);
		int[] st = g.level.starTimes;
		// Each star limit and one second past it. Exactly the gold limit is gold and a second over
		// is silver, the silver limit is still silver, the bronze limit is bronze and a second
		// past it is red. The last case, the gold limit with one health lost, becomes silver.
		long[] ms = {st[0] * 1000L, st[0] * 1000L + 1000, st[1] * 1000L, st[2] * 1000L, st[2] * 1000L + 1000, st[0] * 1000L};
		String[] want = {GOLD, SILVER, SILVER, BRONZE, RED, SILVER};
		for (int i = 0; i < ms.length; i++) {
			g.elapsedMs = ms[i];
			g.health = i == 5 ? g.maxHealth - 1 : g.maxHealth;
			log.clear();
			h.onDrawFrame(gl);
			assertEquals("case " + i, want[i], medal());
		}
		g.elapsedMs = 0;
		g.passengers = 5;
		log.clear();
		h.onDrawFrame(gl);
		// With five passengers the frame shows gold for the timer and red for the full seats.
		assertTrue(log.contains(GOLD) && log.contains(RED));

		g.fuel = g.getMaxFuel() / 2;
		g.charges = g.getMaxCharges() / 4;
		g.health = g.maxHealth / 2;
		log.clear();
		h.onDrawFrame(gl);
		// Only scissor calls remain, and the fourth value is the clip height from the bottom.
		// Fuel's icon starts at 600 − 21 − 72 = 507, and half of 72 adds 36, giving 543. Water's
		// icon sits 72 + 21 lower at 414, and a quarter adds 18, giving 432.
		log.removeIf(s -> !s.startsWith("glScissor"));
		// icons 72 px, margins 21 px: fuel half, water a quarter, health half of 0.97
		assertEquals(Arrays.asList("glScissor[0, 0, 1000, 543]", "glScissor[0, 0, 1000, 432]", "glScissor[0, 0, 1000, 541]"), log);
		g.health = g.maxHealth;
		g.charges = 0;
		log.clear();
		h.onDrawFrame(gl);
		// Empty water clips at the icon's lower edge, 414, and full health at 579.
		assertTrue(log.contains("glScissor[0, 0, 1000, 414]") && log.contains("glScissor[0, 0, 1000, 579]"));
	}

	/** The enabled settings pick the dials, in slot order, each with its own face and reading; transparency dims them. */
	@Test
	public void dialsFollowSettings() {
		HelicopterGame g = game(1);
		// Readings of 10, 20, 30 and 40 by slot, so each needle's angle shows which slot it reads.
		for (int i = 0; i < 4; i++) g.instruments.gauges[i].setValue(10 * (i + 1));
		boolean[][] settings = {{true, false, false, true}, {false, true, true, false}, {false, false, false, false}};
		// The first case enables slots 0 and 3, showing airspeed at 10 and vario at 40. The second
		// enables slots 1 and 2, two altitude dials at 20 and 30. With none enabled nothing is
		// drawn.
		String[] want = {"[airspeed, 10.0, needle, vario, 40.0, needle]", "[altitude, 20.0, needle, altitude, 30.0, needle]", "[]"};
		for (int k = 0; k < 3; k++) {
			// The fourth argument is true only in the second case, the one expected to draw with
			// alpha 0.7.
			InstrumentRenderer r = new InstrumentRenderer(g, 40, settings[k], k == 1, ctx.getResources());
			r.onSurfaceCreated(gl, null);
			r.onSurfaceChanged(gl, 800, 480);
			log.clear();
			r.onDrawFrame(gl);
			List<String> seen = new ArrayList<>();
			for (String s : log) {
				// Rotations about the negative z axis are the needles. substring(10) drops the ten
				// characters of "glRotatef[", leaving the angle.
				if (s.startsWith("glRotatef") && s.endsWith("0.0, 0.0, -1.0]")) seen.add(s.substring(10, s.indexOf(',')));
				for (String n : new String[] {"airspeed", "altitude", "vario", "needle"})
					if (s.equals(bound(ctx.getResources().getIdentifier("indicator_" + n, "drawable", ctx.getPackageName())))) seen.add(n);
			}
			assertEquals(want[k], seen.toString());
			assertEquals(k == 1, log.contains("glColor4f[1.0, 1.0, 1.0, 0.7]"));
		}
	}

	/** Every level's game runs and its terrain (lead-in, colours by height band, bushes) builds and draws. */
	@Test
	public void everyLevelBuildsItsTerrain() {
		// Steps each of the 32 levels 100 times and draws its terrain.
		for (int n = 1; n <= 32; n++) {
			HelicopterGame g = game(n);
			g.setPaused(false);
			for (int i = 0; i < 100; i++) g.step();
			// the lead-in reaches the left edge: its first step is no steeper than the others
			double[] h = g.level.getTerrain().getLayer(TerrainGenerator.TERRAIN);
			double step = 0;
			// The largest step between neighbouring heights from index 1 to 300, compared with the
			// very first step.
			for (int i = 1; i < 300; i++) step = Math.max(step, Math.abs(h[i + 1] - h[i]));
			assertTrue("level " + n, Math.abs(h[1] - h[0]) <= step);
			TerrainRenderer t = new TerrainRenderer(g);
			if (n == 1) t.onSurfaceCreated(gl, null); // loads the textures and builds the mesh
			else t.loadChunk(g.level, 0);
			t.setOffset(g.position);
			log.clear();
			t.onDrawFrame(gl);
			// Every level's terrain frame makes exactly seven indexed draws.
			assertEquals("level " + n, 7, count("glDrawElements"));
		}
	}
}
