/*
 * Runs the menu screens under Robolectric and checks what a player sees and what gets stored: the
 * main menu's difficulty choice and its saved preference, the buttons and menu items that start
 * other screens, the steering chosen on a first start and on an update, the settings list, and the
 * confirmed progress reset. setUp clears static state before each test, and idle() advances the
 * main looper so delayed work has run before anything is read or asserted.
 */
package de.ralrelor.rescuepilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.ralrelor.lib.util.db.DatabaseHelper;
import de.ralrelor.rescuepilot.ui.billing.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResolveInfo;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh Robolectric application, so the shared preferences written in one test
 * are not seen by the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	/**
	 * The web store page the rate actions open when nothing handles the market link.
	 */
	private static final String WEB = "https://play.google.com/store/apps/details?id=de.ralrelor.rescuepilot";
	private Context app;

	@Before
	public void setUp() {
		IabHelper.reset();
		// AppDataManager.instance is static and outlives a test; it is closed and cleared so no
		// database object from an earlier test's application remains in it.
		if (AppDataManager.instance != null)
			AppDataManager.instance.close();
		AppDataManager.instance = null;
		app = RuntimeEnvironment.getApplication();
	}

	/** Lets the screen transitions and the delayed starts run. */
	private static void idle() {
		// Two seconds of looper time run the callbacks the screens posted or delayed.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static MainMenuActivity menu() {
		// Every call builds a new MainMenuActivity, which reads the stored preferences again.
		MainMenuActivity a = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		idle();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a main menu button; returns the intent it starts, checked to open cls unless null. */
	private static Intent open(int button, Class<?> cls) {
		MainMenuActivity a = menu();
		a.findViewById(button).performClick();
		idle();
		// getNextStartedActivity returns and consumes the intent the click started; cls null skips
		// the class check for intents that carry only data and no component.
		Intent i = shadowOf(a).getNextStartedActivity();
		if (cls != null)
			assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Clicks a setting in the list, as a finger would. */
	private static void click(Prefs p, String key) {
		// Items are matched by identity with the preference object, and performItemClick goes
		// through the list's click handling as a tap would.
		ListView list = p.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == p.findPreference(key))
				list.performItemClick(null, i, 0);
		idle();
	}

	@Test
	public void startsToMainMenuAsNewUser() {
		// The launcher intent must resolve to MainMenuActivity before it is used to build the
		// activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainMenuActivity.class.getName(), launch.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(MainMenuActivity.class, launch).setup().get();
		idle();
		RadioGroup group = a.findViewById(R.id.radio_group_difficulty);
		// On this first start trainee is checked and its description is shown.
		assertEquals(R.id.difficulty_trainee, group.getCheckedRadioButtonId());
		assertEquals(app.getString(R.string.difficulty_message_trainee), text(a, R.id.difficulty_description));
		for (int id : new int[] { R.id.difficulty_realistic, R.id.difficulty_description, R.id.txt_heading, R.id.btn_play,
				R.id.btn_settings, R.id.btn_help })
			assertTrue(a.findViewById(id).isShown());
		// The rate button is not shown on this first start.
		assertFalse(a.findViewById(R.id.btn_rate).isShown());
		// The ad view must be a direct child of layout_root.
		assertSame(a.findViewById(R.id.layout_root), a.findViewById(R.id.adView).getParent());
	}

	@Test
	public void difficultyShowsItsDescriptionAndIsKept() {
		MainMenuActivity a = menu();
		a.findViewById(R.id.difficulty_realistic).performClick();
		String realistic = app.getString(R.string.difficulty_message_realistic);
		assertEquals(realistic, text(a, R.id.difficulty_description));
		// realistic is stored as 1 under difficulty in RescuePilotPref.
		assertEquals(1, app.getSharedPreferences("RescuePilotPref", 0).getInt("difficulty", 0));
		// A second menu must restore both the radio choice and its description from that
		// preference.
		MainMenuActivity next = menu();
		assertEquals(R.id.difficulty_realistic,
				((RadioGroup) next.findViewById(R.id.radio_group_difficulty)).getCheckedRadioButtonId());
		assertEquals(realistic, text(next, R.id.difficulty_description));
	}

	@Test
	public void playOpensLevelSelect() {
		open(R.id.btn_play, LevelSelectActivity.class);
	}

	@Test
	public void rateOpensMarketLinkElseWebPage() {
		// With no handler for the market link, the rate button opens the web page.
		assertEquals(WEB, open(R.id.btn_rate, null).getDataString());
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.ralrelor.rescuepilot"));
		// Registering a resolver for the market intent makes it resolvable, so the rate_app menu
		// item must now start the market link instead.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, ShadowResolveInfo.newResolveInfo("Store", "store"));
		MainMenuActivity a = menu();
		shadowOf(a).clickMenuItem(R.id.rate_app);
		idle();
		assertEquals(market.getDataString(), shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitItemClosesApp() {
		MainMenuActivity a = menu();
		shadowOf(a).clickMenuItem(R.id.menu_exit);
		// The exit item finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void firstStartRecordsInstallVersionAndTouchSteering() throws Exception {
		menu();
		// On a first start the recorded install version is the package's versionCode, and
		// useAccelerometerPref is stored as false, so touch steering is the default.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode,
				MainMenuActivity.getInstallVersion(app));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("useAccelerometerPref", true));
	}

	@Test
	public void updateFromOldVersionKeepsTiltSteering() {
		// A stored difficulty with no recorded install version is expected to count as an update:
		// install version 9 and tilt steering on.
		app.getSharedPreferences("RescuePilotPref", 0).edit().putInt("difficulty", 1).commit();
		menu();
		assertEquals(9, MainMenuActivity.getInstallVersion(app));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("useAccelerometerPref", false));
	}

	@Test
	public void settingsHoldEverySettingTheGameReads() {
		// The settings screen is built from the intent the settings button started.
		Prefs p = Robolectric.buildActivity(Prefs.class, open(R.id.btn_settings, Prefs.class)).setup().get();
		String[] keys = { "playSoundsPref", "showAirspeedPref", "showVarioPref", "useMilitaryPref", "useAccelerometerPref",
				"invertControlsPref", "showFpsPref", "vibratePref", "indicatorTransparencyPref" };
		// keys are ordered so the first four are expected checked and the rest unchecked.
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], i < 4, ((CheckBoxPreference) p.findPreference(keys[i])).isChecked());
		// With no upgrade recorded, the military setting is disabled.
		assertFalse(p.findPreference("useMilitaryPref").isEnabled());
		// ratePref must open the same web page as the menu's rate button.
		click(p, "ratePref");
		assertEquals(WEB, shadowOf(p).getNextStartedActivity().getDataString());
	}

	@Test
	public void militarySettingEnabledWithUpgrade() {
		// helicopter_upgrade set to 1 in the IAB preferences is what enables the military setting.
		app.getSharedPreferences("IAB", 0).edit().putInt("helicopter_upgrade", 1).commit();
		Prefs p = Robolectric.buildActivity(Prefs.class).setup().get();
		assertTrue(p.findPreference("useMilitaryPref").isEnabled());
	}

	@Test
	public void resetProgressOnlyAfterConfirmation() {
		// A progress row for level 1 is written directly, so the reset has something to delete.
		DatabaseHelper db = AppDataManager.getInstance(app);
		ContentValues v = new ContentValues();
		v.put("level", 1);
		v.put("progress", 3);
		db.insert("LevelProgress", v);
		Prefs p = Robolectric.buildActivity(Prefs.class).setup().get();
		click(p, "resetProgressPref");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.question_reset_progress), shadowOf(d).getMessage().toString());
		// The negative answer must leave the row; only the positive answer deletes it.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNotNull(db.findRow("LevelProgress", "level = 1"));
		click(p, "resetProgressPref");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(db.findRow("LevelProgress", "level = 1"));
	}

	@Test
	public void helpShowsItsText() {
		// Help is built from the intent the help button started and must show the whole help_text
		// string.
		Activity h = Robolectric.buildActivity(HelpActivity.class, open(R.id.btn_help, HelpActivity.class)).setup().get();
		TextView t = h.findViewById(R.id.txt_help);
		assertTrue(t.isShown());
		assertEquals(app.getString(R.string.help_text), t.getText().toString());
	}
}
