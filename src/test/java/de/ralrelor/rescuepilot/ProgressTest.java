/*
 * Checks what the app stores about finished levels and how other screens read it back, with
 * Robolectric building the real activities. Rows reach the LevelProgress table either through
 * store, which inserts directly via AppDataManager, or through finish, which drives PlayActivity's
 * state handler, and stored reads them back as strings. The level select, main menu, briefing and
 * settings screens are then built on that data and inspected through views, toasts and started
 * intents. setUp resets the static database helper, the PlayActivity sound pool and the billing
 * helper before every test.
 */
package de.ralrelor.rescuepilot;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.ralrelor.lib.util.db.Row;
import de.ralrelor.rescuepilot.ui.billing.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Stored progress: finishing levels, medals and unlocking, best time, rate button, reset, upgrades. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w800dp-h480dp-land")
public class ProgressTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// app statics outlive a test: the helper would keep the last test's database
		AppDataManager.instance = null;
		// soundPool is a private static field, reached by reflection and nulled so no test sees
		// another test's sound manager.
		Field pool = PlayActivity.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		pool.set(null, null);
		IabHelper.reset();
	}

	private static void idle() {
		// Runs the main looper two seconds ahead, so posted and delayed work has run before the
		// caller checks.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * Inserts without looking for an existing row, so each level should be stored at most once per
	 * test.
	 */
	private void store(int level, int progress, int trainee, int time) {
		ContentValues cv = new ContentValues();
		cv.put(LevelProgressTable.levelColumn, level);
		cv.put(LevelProgressTable.progressColumn, progress);
		cv.put(LevelProgressTable.traineeProgressColumn, trainee);
		cv.put(LevelProgressTable.timeColumn, time);
		AppDataManager.getInstance(ctx).insert("LevelProgress", cv);
	}

	private String[] stored(int level) {
		Row r = AppDataManager.getInstance(ctx).findRow("LevelProgress", "level = " + level);
		// Values come back as strings in the order progress, trainee progress and time; null means
		// the level has no row.
		return r == null ? null : new String[] { r.getValue("progress"), r.getValue("progress_trainee"), r.getValue("time") };
	}

	private ActivityController<PlayActivity> play(int level, boolean realistic) {
		// The difficulty preference picks the column a finish updates: 1 for the realistic
		// progress column, 0 for the trainee column.
		ctx.getSharedPreferences("RescuePilotPref", 0).edit().putInt("difficulty", realistic ? 1 : 0).commit();
		return Robolectric.buildActivity(PlayActivity.class, new Intent(ctx, PlayActivity.class).putExtra("level", level)).setup();
	}

	/** Finishes the level once for each of the given times in seconds. */
	private void finish(int level, boolean realistic, int... seconds) {
		ActivityController<PlayActivity> c = play(level, realistic);
		for (int s : seconds) {
			// Sets a whole number of seconds and reports success straight to the activity, without
			// flying.
			c.get().game.elapsedMs = s * 1000L;
			c.get().onStateChange(GameState.ACCOMPLISHED);
		}
		// Tears the activity down so its game is ended before the next play.
		c.pause().stop().destroy();
	}

	@Test
	public void finishingStoresRatingAndTime() {
		finish(1, true, 50);
		// 50 s on realistic beats level 1's three-star time, so progress is 3 and trainee progress
		// stays 0.
		assertArrayEquals(new String[] { "3", "0", "50" }, stored(1));
	}

	@Test
	public void finishingKeepsTheBetterValues() {
		finish(1, false, 100, 50, 120);
		// Of the three trainee finishes, the 50 s one gives 3 stars and a best time of 50. The
		// slower runs before and after it change neither.
		assertArrayEquals(new String[] { "0", "3", "50" }, stored(1));
		finish(1, true, 100);
		// A realistic 100 s run, past the 85 s two-star time, sets realistic progress to 1 and
		// keeps the stored time of 50.
		assertArrayEquals(new String[] { "1", "3", "50" }, stored(1));
	}

	private List<Integer> medals(View button) {
		final List<Integer> ids = new ArrayList<>();
		((MedalRatingView) button).onDraw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
				ids.add(shadowOf(b).getCreatedFromResId());
			}
		});
		return ids;
	}

	/** Clicks a level's button and tells whether it started the level. */
	private boolean opens(LevelSelectActivity a, int level) {
		ShadowToast.reset();
		a.findViewById(android.R.id.content).findViewWithTag(level).performClick();
		idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		// Each click must either start an activity or show a toast, never both and never neither.
		assertEquals(next == null, ShadowToast.getTextOfLatestToast() != null);
		return next != null && next.getIntExtra("level", 0) == level;
	}

	/** Tells whether the stage's lock overlay is hidden. */
	private boolean stageOpen(LevelSelectActivity a, int stage) {
		ViewGroup pack = a.findViewById(a.getResources().getIdentifier("level_pack" + stage, "id", a.getPackageName()));
		// The lock overlay sits at index levels-in-stage plus one within the stage's pack.
		return pack.getChildAt(LevelManager.getInstance().getLevelsInStage(stage) + 1).getVisibility() != View.VISIBLE;
	}

	private LevelSelectActivity levelSelect() {
		LevelSelectActivity a = Robolectric.buildActivity(LevelSelectActivity.class).setup().get();
		idle();
		return a;
	}

	@Test
	public void levelSelectShowsMedalsAndUnlocks() {
		store(1, 2, 3, 60);
		LevelSelectActivity a = levelSelect();
		assertEquals(List.of(R.drawable.gold_medal, R.drawable.gold_medal, R.drawable.bronze_medal),
				medals(a.findViewById(android.R.id.content).findViewWithTag(1)));
		// Level 2 opens because level 1 has a row.
		assertTrue(opens(a, 2));
		a = levelSelect();
		// Level 3 stays locked because level 2 has no row.
		assertFalse(opens(a, 3));
		assertTrue(stageOpen(a, 1));
		assertFalse(stageOpen(a, 2));
		assertEquals("3", ((TextView) a.findViewById(R.id.txt_stars_earned)).getText().toString());
	}

	@Test
	public void stagesOpenAtTheirThresholdWithBonusStars() {
		store(1, 3, 0, 50);
		store(2, 0, 1, 50);
		LevelManager m = LevelManager.getInstance();
		// The same rows are loaded under modes 0 and 1. Only mode 1 opens stage 2 and level 6, the
		// first level after stage 1's five, but neither level 7 nor stage 3.
		m.load(AppDataManager.getInstance(ctx), 0);
		assertFalse(m.isStageUnlocked(2));
		assertFalse(m.isUnlocked(6));
		m.load(AppDataManager.getInstance(ctx), 1);
		assertTrue(m.isStageUnlocked(2));
		assertTrue(m.isUnlocked(6));
		assertFalse(m.isUnlocked(7));
		assertFalse(m.isStageUnlocked(3));
	}

	private String briefing() {
		ActivityController<PlayActivity> c = play(1, true);
		String text = ((TextView) c.get().findViewById(R.id.mission_time)).getText().toString();
		c.pause().stop().destroy();
		return text;
	}

	@Test
	public void briefingShowsBestTime() {
		assertTrue(briefing().endsWith(": none"));
		store(1, 1, 0, 83);
		// 83 s is shown as minutes and seconds, 01:23.
		assertTrue(briefing().endsWith(": 01:23"));
	}

	@Test
	public void rateButtonShowsAfterTenLevels() {
		for (int level = 1; level <= 9; level++)
			store(level, 1, 0, 50);
		ActivityController<MainMenuActivity> c = Robolectric.buildActivity(MainMenuActivity.class).setup();
		View rate = c.get().findViewById(R.id.btn_rate);
		assertEquals(View.GONE, rate.getVisibility());
		store(10, 0, 2, 50);
		// Visibility is checked again on resume, so the new row counts without the menu being
		// rebuilt.
		c.pause().resume();
		assertEquals(View.VISIBLE, rate.getVisibility());
	}

	@Test
	public void resetClearsProgress() {
		for (int level = 1; level <= 8; level++)
			store(level, 3, 3, 50);
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		prefs.onPreferenceClick(prefs.findPreference("resetProgressPref"));
		// The click only asks for confirmation; the rows remain until the dialog's positive button
		// is pressed.
		assertNotNull(stored(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		for (int level = 1; level <= 8; level++)
			assertNull(stored(level));
		LevelSelectActivity a = levelSelect();
		assertTrue(opens(a, 1));
		a = levelSelect();
		assertFalse(opens(a, 2));
		// With no progress every stage after the first stays locked.
		for (int stage = 2; stage <= 8; stage++)
			assertFalse(stageOpen(a, stage));
	}

	@Test
	public void upgradeKeepsRows() {
		// Table layouts of database versions 1 and 2. Neither has a trainee column, and only
		// version 2 has a time column.
		String[] schemas = { "progress int not null default 0",
				"progress int not null default 0, time int not null default " + Integer.MAX_VALUE };
		for (int version = 1; version <= 2; version++) {
			ctx.deleteDatabase("RescuePilot");
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("RescuePilot"), null);
			old.execSQL("CREATE TABLE LevelProgress (_id integer primary key autoincrement, level int not null, " + schemas[version - 1] + ")");
			old.execSQL("INSERT INTO LevelProgress (level, progress) VALUES (4, 2)");
			old.setVersion(version);
			old.close();
			AppDataManager.instance = null;
			// Opening through the helper upgrades the old file. The old row keeps progress 2,
			// gains trainee 0, and its time ends up as Integer.MAX_VALUE.
			assertArrayEquals(new String[] { "2", "0", "" + Integer.MAX_VALUE }, stored(4));
			// Closed so the next round can delete the file.
			AppDataManager.getInstance(ctx).close();
		}
	}
}
