/*
 * Drives the level select and play activities the way a player would: clicks, back presses, menu
 * items, touches on the game view and accelerometer events. The tests then read visible texts,
 * view visibility and started intents. Play screens are built through play, which records their
 * controllers so stopGames can destroy each one after the test. Work posted to the main looper
 * runs only when the test idles it, so click idles for two seconds and awaitResult polls while the
 * game thread runs. setUp resets the same statics as the progress tests, so each test starts with
 * an empty database and no sound or billing state.
 */
package de.ralrelor.rescuepilot;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.ralrelor.lib.game.SoundManager;
import de.ralrelor.rescuepilot.ui.billing.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The level select and play screens, as a player starts and uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w800dp-h480dp-land")
public class ScreensTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Every play screen started during a test, kept so stopGames can destroy them.
	 */
	private final List<ActivityController<PlayActivity>> plays = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// app statics outlive a test
		AppDataManager.instance = null;
		field(PlayActivity.class, "soundPool").set(null, null);
		IabHelper.reset();
	}

	@After
	public void stopGames() {
		// ends the game threads
		for (ActivityController<PlayActivity> c : plays)
			c.pause().stop().destroy();
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void idle() {
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Finds a view in an activity or a view. */
	private static View find(Object root, int id) {
		// Accepts either an Activity or a View as the root.
		return root instanceof View ? ((View) root).findViewById(id) : ((Activity) root).findViewById(id);
	}

	private static String text(Object root, int id) {
		return ((TextView) find(root, id)).getText().toString();
	}

	private static void click(Object root, int id) {
		find(root, id).performClick();
		// Idles after each click so posted handlers and toasts have run before anything is
		// checked.
		idle();
	}

	private static View menu(PlayActivity a) {
		return a.findViewById(R.id.ingame_menu_content);
	}

	private static boolean shown(Object root, int id) {
		return find(root, id).getVisibility() == View.VISIBLE;
	}

	private PlayActivity play(Intent intent) {
		ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		plays.add(c);
		return c.get();
	}

	private PlayActivity play(int level) {
		return play(new Intent(ctx, PlayActivity.class).putExtra("level", level));
	}

	/** Touches the game view at the given fractions of its size. */
	private static void touch(PlayActivity a, int action, double x, double y) {
		// The game view is the first child of the play layout.
		View v = ((ViewGroup) a.findViewById(R.id.layout_play)).getChildAt(0);
		// A one-pointer event at the given fractions multiplied by the view's width and height.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) (x * v.getWidth()), (float) (y * v.getHeight()), 0));
	}

	/** Waits, with a bound, for the game thread to report the mission's end with this heading. */
	private void awaitResult(PlayActivity a, int heading) throws InterruptedException {
		String want = ctx.getString(heading);
		// Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
		// the game thread's report can update the heading.
		for (int i = 0; i < 500 && !want.equals(text(a, R.id.ingame_heading)); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(want, text(a, R.id.ingame_heading));
	}

	private LevelSelectActivity levelSelect() {
		LevelSelectActivity a = Robolectric.buildActivity(LevelSelectActivity.class).setup().get();
		idle();
		return a;
	}

	private static String label(View button) {
		// Collects every string the button draws; for a level button that is its number.
		final StringBuilder s = new StringBuilder();
		((MedalRatingView) button).onDraw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				s.append(text);
			}
		});
		return s.toString();
	}

	@Test
	public void levelSelectShowsStagesScrollsAndStartsOpenLevels() {
		LevelSelectActivity a = levelSelect();
		View root = a.findViewById(android.R.id.content);
		// 32 level buttons, each labelled with its number
		for (int level = 1; level <= 32; level++)
			assertEquals("" + level, label(root.findViewWithTag(level)));
		ViewGroup pack1 = a.findViewById(R.id.level_pack1), pack2 = a.findViewById(R.id.level_pack2);
		// Stage 1's lock overlay is hidden, while stage 2's is shown with the stars it needs.
		assertEquals(View.GONE, pack1.getChildAt(6).getVisibility());
		assertEquals(View.VISIBLE, pack2.getChildAt(4).getVisibility());
		assertEquals("5 stars required", ((TextView) pack2.getChildAt(4)).getText().toString());
		assertEquals("0", text(a, R.id.txt_stars_earned));

		// the host draws no frames: computeScroll stands for the frame after the smooth scroll
		ScrollView scroll = a.findViewById(R.id.level_select_scroll);
		// Scrolling down must move more than 100 px, and scrolling up must return to 0.
		click(a, R.id.btn_scroll_down);
		scroll.computeScroll();
		int down = scroll.getScrollY();
		assertTrue(down > 100);
		click(a, R.id.btn_scroll_up);
		scroll.computeScroll();
		assertEquals(0, scroll.getScrollY());

		// With no progress level 2 is locked: it shows a toast and starts nothing.
		root.findViewWithTag(2).performClick();
		idle();
		assertEquals(ctx.getString(R.string.level_locked), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		root.findViewWithTag(1).performClick();
		idle();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("level", 0));
	}

	@Test
	public void backAndMainMenuItemLeaveLevelSelect() {
		LevelSelectActivity a = levelSelect();
		a.onBackPressed();
		idle();
		assertTrue(a.isFinishing());
		a = levelSelect();
		shadowOf(a).clickMenuItem(R.id.menu_main);
		assertTrue(a.isFinishing());
	}

	@Test
	public void playBriefsFliesAndRatesAMission() throws Exception {
		LevelSelectActivity select = levelSelect();
		select.findViewById(android.R.id.content).findViewWithTag(1).performClick();
		idle();
		// Built from the intent the level select started, so the level extra is the one the button
		// set.
		PlayActivity a = play(shadowOf(select).getNextStartedActivity());
		View menu = menu(a);
		assertTrue(shown(a, R.id.ingame_menu_content));
		assertEquals(ctx.getString(R.string.level_description1), text(menu, R.id.mission_description));
		// Level 1's times: 02:20 required, 01:25 for two stars, 00:55 for three, and no best time
		// yet.
		assertEquals("Required time: 02:20\nTwo-star time: 01:25\nThree-star time: 00:55\nBest mission time: none",
				text(menu, R.id.mission_time));
		assertTrue(shown(menu, R.id.btn_play) && !shown(menu, R.id.btn_next));
		// the renderer reports its first frame
		a.stateHandler.onStateChange(GameState.BRIEFING);
		idle();
		assertFalse(shown(a, R.id.txt_loading_splash));

		// every casualty is delivered and the helicopter stands on its base
		a.game.rescuedCount = a.game.level.getSampleCount(2);
		click(menu, R.id.btn_play);
		awaitResult(a, R.string.mission_accomplished);
		// No time has passed and there is no penalty, so the result is three stars and a new
		// record.
		assertEquals("Elapsed time: 00:00\nDamage penalty: 0s\nYour mission time: 00:00", text(menu, R.id.mission_time));
		assertTrue(shown(menu, R.id.mission_rating_s3) && shown(menu, R.id.mission_new_record));
		assertTrue(shown(menu, R.id.btn_next) && !shown(menu, R.id.btn_play));
		// Next finishes this screen and starts level 2.
		click(menu, R.id.btn_next);
		assertTrue(a.isFinishing());
		assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("level", 0));
	}

	@Test
	public void failuresShowTheirText() throws Exception {
		PlayActivity a = play(1);
		a.game.rescuedCount = a.game.level.getSampleCount(2);
		// 200 s is past the required 140 s, so a completed mission still fails with the timeout
		// text.
		a.game.elapsedMs = 200000;
		click(menu(a), R.id.btn_play);
		awaitResult(a, R.string.mission_failed);
		assertEquals(ctx.getString(R.string.mission_failed_description_timeout), text(a, R.id.mission_description));
		assertTrue(text(a, R.id.mission_time).endsWith("Required mission time: 02:20"));
		assertTrue(shown(a, R.id.btn_restart) && shown(a, R.id.btn_abort) && !shown(a, R.id.btn_next));
		// Restart finishes this screen and starts the same level again.
		click(a, R.id.btn_restart);
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("level", 0));

		a = play(1);
		// Zero health gives the general failure text instead of the timeout one.
		a.game.health = 0;
		click(menu(a), R.id.btn_play);
		awaitResult(a, R.string.mission_failed);
		assertEquals(ctx.getString(R.string.mission_failed_description), text(a, R.id.mission_description));
	}

	@Test
	public void backAndPauseItemPauseTheFlight() {
		PlayActivity a = play(1);
		click(menu(a), R.id.btn_play);
		assertFalse(shown(a, R.id.ingame_menu_content));
		// Back during flight pauses the game and shows the menu with the paused heading, without
		// finishing the activity.
		a.onBackPressed();
		assertTrue(a.game.paused && shown(a, R.id.ingame_menu_content));
		assertEquals(ctx.getString(R.string.game_paused), text(a, R.id.ingame_heading));
		assertFalse(a.isFinishing());
		click(menu(a), R.id.btn_play);
		assertFalse(a.game.paused);
		// The pause menu item does the same, and the menu offers play again.
		shadowOf(a).clickMenuItem(R.id.menu_pause);
		assertTrue(a.game.paused && shown(menu(a), R.id.btn_play));
	}

	@Test
	public void touchZonesDropWaterAndSteer() throws Exception {
		// 24 stars open stage 4, whose level 13 has a fire
		for (int level = 1; level <= 8; level++) {
			ContentValues cv = new ContentValues();
			cv.put(LevelProgressTable.levelColumn, level);
			cv.put(LevelProgressTable.progressColumn, 3);
			cv.put(LevelProgressTable.traineeProgressColumn, 0);
			AppDataManager.getInstance(ctx).insert("LevelProgress", cv);
		}
		PlayActivity a = play(13);
		// Touching before play does nothing: thrust stays 0 while the briefing is up.
		touch(a, MotionEvent.ACTION_DOWN, 0.1, 0.9);
		assertEquals(0, a.game.thrust, 0);
		click(menu(a), R.id.btn_play);

		double full = a.game.charges;
		// A tap in the upper middle drops water on a level with a fire. The drop happens on the
		// game thread, so the test waits up to five seconds for the charges to fall.
		touch(a, MotionEvent.ACTION_DOWN, 0.5, 0.1);
		touch(a, MotionEvent.ACTION_UP, 0.5, 0.1);
		for (int i = 0; i < 500 && a.game.charges == full; i++)
			Thread.sleep(10);
		assertTrue(a.game.charges < full);
		assertEquals(0, a.game.thrust, 0);

		// In the lower part a touch gives thrust and its x sets the tilt target, linear from π/2
		// at the left edge to −π/2 at the right. At 0.75 this gives π/2 − 0.75π = −π/4.
		touch(a, MotionEvent.ACTION_DOWN, 0, 0.9);
		assertTrue(a.game.thrust > 0);
		assertEquals(Math.PI / 2, a.game.tiltAngle.getTarget(), 1e-9);
		touch(a, MotionEvent.ACTION_MOVE, 0.75, 0.9);
		assertEquals(-Math.PI / 4, a.game.tiltAngle.getTarget(), 1e-9);
		touch(a, MotionEvent.ACTION_UP, 0.75, 0.9);
		// Lifting the finger cuts the thrust.
		assertEquals(0, a.game.thrust, 0);
	}

	@Test
	public void invertedTouchSteersTheOtherWayWithoutAFire() {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("invertControlsPref", true).commit();
		PlayActivity a = play(1);
		click(menu(a), R.id.btn_play);
		// level 1 has no fire, so the upper part steers too
		touch(a, MotionEvent.ACTION_DOWN, 0, 0.1);
		assertTrue(a.game.thrust > 0);
		// Inverted, the left edge gives −π/2 instead of π/2.
		assertEquals(-Math.PI / 2, a.game.tiltAngle.getTarget(), 1e-9);
	}

	@Test
	public void accelerometerSteersAndTouchGivesThrust() {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is added to the shadow sensor manager so the activity can listen to it.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(sensor);
		for (boolean invert : new boolean[] { false, true }) {
			PreferenceManager.getDefaultSharedPreferences(ctx).edit()
					.putBoolean("useAccelerometerPref", true).putBoolean("invertControlsPref", invert).commit();
			PlayActivity a = play(1);
			click(menu(a), R.id.btn_play);
			// the landscape display is turned by 90 degrees, so the device's y axis runs to the
			// left: tilting it 30 degrees to the left puts half of gravity on -y
			float[] g = { 0, -4.9f, 8.49f };
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(g).build());
			assertEquals(0, a.game.thrust, 0);
			// This tilt sets a target of π/4, negated when inverted, and the sensor alone gives no
			// thrust.
			assertEquals((invert ? -1 : 1) * Math.PI / 4, a.game.tiltAngle.getTarget(), 0.01);
			// A touch then adds thrust, while the tilt still follows the sensor and not the
			// touch's x.
			touch(a, MotionEvent.ACTION_DOWN, 0.9, 0.9);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(g).build());
			assertTrue(a.game.thrust > 0);
			assertEquals((invert ? -1 : 1) * Math.PI / 4, a.game.tiltAngle.getTarget(), 0.01);
		}
	}

	@Test
	public void wrongOrLockedLevelLeavesThePlayScreen() {
		// Level 0, the still locked level 2 and level 99 all make onCreate finish the activity.
		for (int level : new int[] { 0, 2, 99 }) {
			ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class,
					new Intent(ctx, PlayActivity.class).putExtra("level", level)).create();
			assertTrue(c.get().isFinishing());
			// as on a device, a finished onCreate is followed by onDestroy alone
			c.destroy();
		}
	}

	@Test
	public void abortLeavesAndTheNextLevelHasItsSounds() throws Exception {
		PlayActivity a = play(1);
		// After abort, a new play screen must still get working sounds.
		click(menu(a), R.id.btn_abort);
		assertTrue(a.isFinishing());
		play(1);
		// soundPool holds the SoundManager set up for the new screen; its private pool is read so
		// each sound can be marked as loaded.
		SoundManager sounds = (SoundManager) field(PlayActivity.class, "soundPool").get(null);
		android.media.SoundPool pool = (android.media.SoundPool) field(SoundManager.class, "pool").get(sounds);
		// Marks the five sounds as loaded, as a SoundPool load callback would.
		for (int raw : new int[] { R.raw.helicopter, R.raw.bling, R.raw.bling_high, R.raw.explosion, R.raw.hit })
			shadowOf(pool).notifyResourceLoaded(raw, true);
		// the rotor sound starts once the sounds are ready
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.helicopter));
	}
}
