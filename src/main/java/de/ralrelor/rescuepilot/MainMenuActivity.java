/*
 * Runs the main menu. onCreate first records the install version, then seeds the input-method
 * preference. It restores the difficulty radio selection and registers enter and exit animations.
 * It shows a banner only when no bonus purchase is found. Difficulty is kept as an int in the
 * "RescuePilotPref" store, where 0 means TRAINEE and anything else means REALISTIC, and other
 * screens read it through getDifficulty. onResume replays the enter transition and shows the rate
 * button once levels 1 to 10 all have progress. The StoreInventory lives only until the first
 * inventory-query callback.
 */
package de.ralrelor.rescuepilot;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.ralrelor.lib.util.db.DatabaseHelper;
import de.ralrelor.lib.util.db.Row;
import de.ralrelor.rescuepilot.billing.model.Purchase;
import de.ralrelor.rescuepilot.ui.billing.BillingResult;
import de.ralrelor.rescuepilot.ui.billing.Inventory;
import de.ralrelor.rescuepilot.ui.TransitionManager;
import de.ralrelor.rescuepilot.ui.TransitionType;

public class MainMenuActivity extends Activity implements RadioGroup.OnCheckedChangeListener, InventoryListener{


	/**
	 * Stays null when the player owns bonus items, which is why onDestroy checks it.
	 */
	private AdView adView;
	private TransitionManager animator;

	/**
	 * Created in onCreate, then disposed and set to null on the first inventory result, so later
	 * callbacks find null and do nothing.
	 */
	private StoreInventory menuSwitcher;

	/**
	 * A missing key reads as 0 and gives TRAINEE. Any other stored value, for example 1, gives
	 * REALISTIC.
	 */
	public static DifficultyMode getDifficulty(Context context) {
		final SharedPreferences settings = context.getSharedPreferences("RescuePilotPref", Context.MODE_PRIVATE);
		int diff = settings.getInt("difficulty", 0);
		return (diff == 0) ? DifficultyMode.TRAINEE: DifficultyMode.REALISTIC;
	}

	private void saveSelectedDifficulty() {
		RadioGroup radGroup = (RadioGroup)findViewById(R.id.radio_group_difficulty);
		// Any checked id other than the trainee button, including -1 for no selection, is saved as
		// REALISTIC.
		DifficultyMode diff = (radGroup.getCheckedRadioButtonId() == R.id.difficulty_trainee) ? DifficultyMode.TRAINEE : DifficultyMode.REALISTIC;
		storeDifficulty(this, diff);
	}
	
	@Override
	public void onPurchaseComplete(Purchase purchase) {
	}

	@Override
	public void onSetupFinished(BillingResult result) {
	}
	
	@Override
	public void onInventoryQueried(BillingResult result, Inventory inventory) {
		if (menuSwitcher != null) {
			menuSwitcher.dispose();
			menuSwitcher = null;
		}
	}

	@Override
	public void onBillingError(int response) {
	}
	
	/**
	 * With a null animator the intent starts without a transition. PlayActivity and Prefs call it
	 * this way.
	 */
	public static void openStore(Activity activity, final TransitionManager animator ) {
		Intent i = buildRateIntent(activity);
		if (animator == null) {
			activity.startActivity(i);
		} else {
			animator.startActivity(activity, i);
		}
	}

	private static void storeDifficulty(Context context, DifficultyMode difficulty) {
		SharedPreferences settings = context.getSharedPreferences("RescuePilotPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Writes the inverse of getDifficulty's mapping, and commit writes it synchronously before
		// the next read.
		editor.putInt("difficulty", (difficulty != DifficultyMode.TRAINEE) ? 1: 0);
	    editor.commit();
	}

	public static int getInstallVersion(Context context) {
		final SharedPreferences settings = context.getSharedPreferences("RescuePilotPref", Context.MODE_PRIVATE);
		// Returns -1 when nothing has been recorded. onCreate calls recordInstallVersion before
		// initInputMethod reads this value.
		return settings.getInt("install_version", -1);
	}
	
	private void initInputMethod() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );
		// Written only once, so a choice later made in the settings is never overwritten here. The
		// accelerometer becomes the default only when the install version is at most 9. For
		// example, the fallback 9 gives true and a versionCode of 12 gives false. The log prints 0
		// for accelerometer and 1 for touch.
		if (!preferences.contains("useAccelerometerPref")) {
			boolean useAccelerometer = (getInstallVersion(this) <= 9);
			Log.d("Rescue Pilot", "Setting Input method: " +  (useAccelerometer? "0": "1"));
			preferences.edit().putBoolean("useAccelerometerPref", useAccelerometer).commit();
		}
	}

	/**
	 * When the game is first installed
	 * save the installation version, so 
	 * preferences can be set accordingly
	 *
	 */
	private static void recordInstallVersion(Context context) {
		final SharedPreferences settings = context.getSharedPreferences("RescuePilotPref", Context.MODE_PRIVATE);
		// Runs only the first time, so the stored value keeps the version from the first launch.
		if (!settings.contains("install_version")) {
			int installVersion = 9;
			// If a difficulty is already stored, the preferences existed before this key did, so 9
			// is kept instead of the current versionCode.
			if (!settings.contains("difficulty")) {
				try {
					PackageManager manager = context.getPackageManager();
					PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
					installVersion = info.versionCode;
				} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				}						
			}
			settings.edit().putInt("install_version", installVersion).commit();
			Log.d("Rescue Pilot", "Setting Install version: " +  installVersion);
		}
	}
	
	private static Intent buildRateIntent(Context context) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=de.ralrelor.rescuepilot"));

		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> infos = manager.queryIntentActivities(marketIntent, 0);
		// The market: scheme works only if an installed app handles it. Otherwise the intent falls
		// back to the https store page in a browser.
		if(infos.size() > 0){
		    return marketIntent;
		} else {
			return new Intent(Intent.ACTION_VIEW, 
					Uri.parse("https://play.google.com/store/apps/details?id=de.ralrelor.rescuepilot"));
		}
		
	}
	
	public void buttonClick(View view) {
		switch (view.getId()) {
		case R.id.btn_play:
			// Saves the radio selection so the level screens read the current difficulty.
			saveSelectedDifficulty();
			animator.startActivity(this, new Intent(this, LevelSelectActivity.class));
			break;
		case R.id.btn_rate:
			openStore(this, animator);
			break;
		case R.id.btn_settings:
			animator.startActivity(this, new Intent(this, Prefs.class));
			break;
		case R.id.btn_help:
			animator.startActivity(this, new Intent(this, HelpActivity.class));
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Finishing goes through the TransitionManager rather than the default back handling.
		animator.finishActivity(this);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.difficulty_trainee:
			((TextView)findViewById(R.id.difficulty_description)).setText(R.string.difficulty_message_trainee);
			break;
		case R.id.difficulty_realistic:
			((TextView)findViewById(R.id.difficulty_description)).setText(R.string.difficulty_message_realistic);
			break;
		}
	    // Every change is saved at once, not only when Play is pressed.
	    saveSelectedDifficulty();
	}

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main_menu );
		recordInstallVersion(this);
		initInputMethod();

		final DifficultyMode difficulty = getDifficulty(this);
		final RadioGroup radGroup = (RadioGroup)findViewById(R.id.radio_group_difficulty); 			
		radGroup.setOnCheckedChangeListener(this);
		final int selectedRid = (difficulty == DifficultyMode.TRAINEE) ? R.id.difficulty_trainee : R.id.difficulty_realistic;
		radGroup.check(selectedRid);
		// check() fires the listener only when the selection actually changes. Calling the
		// listener again on a change just rewrites the same text and value.
		onCheckedChanged(radGroup, selectedRid); // in case it's already set

		// Sensor-driven landscape needs API 9 (GINGERBREAD). Older devices get fixed landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		animator = new TransitionManager(this, findViewById(android.R.id.content));
		// Each view gets one Enter and one Exit animation. The integers differ per view: 100 to
		// 600 on enter, 0 to 400 on exit.
		animator.addAnimation(R.id.radio_group_difficulty, 100, R.anim.fly_in_left, TransitionType.Enter);
		animator.addAnimation(R.id.difficulty_description, 200,  R.anim.fly_in_left, TransitionType.Enter);
		animator.addAnimation(R.id.txt_heading, 600, R.anim.fade_in, TransitionType.Enter);
		animator.addAnimation(R.id.btn_play, 300, R.anim.scale_in, TransitionType.Enter);
		animator.addAnimation(R.id.btn_settings, 400, R.anim.scale_in, TransitionType.Enter);
		animator.addAnimation(R.id.btn_help, 500, R.anim.scale_in, TransitionType.Enter);
		animator.addAnimation(R.id.btn_rate, 600, R.anim.scale_in, TransitionType.Enter);
		
		animator.addAnimation(R.id.btn_rate, 50, R.anim.scale_out, TransitionType.Exit);
		animator.addAnimation(R.id.radio_group_difficulty, 400, R.anim.fly_out_left, TransitionType.Exit);
		animator.addAnimation(R.id.difficulty_description, 300, R.anim.fade_out, TransitionType.Exit);
		animator.addAnimation(R.id.txt_heading, 400, R.anim.fade_out, TransitionType.Exit);
		animator.addAnimation(R.id.btn_play, 0,  R.anim.scale_out, TransitionType.Exit);
		animator.addAnimation(R.id.btn_settings, 100, R.anim.scale_out, TransitionType.Exit);
		animator.addAnimation(R.id.btn_help, 200, R.anim.scale_out, TransitionType.Exit);
		
		// loadPurchases must run before hasBonusItems, which decides whether the banner is
		// created.
		menuSwitcher = new StoreInventory(this, this);
		menuSwitcher.loadPurchases();
		if (!menuSwitcher.hasBonusItems()) {
			adView = AdHelper.createAdView(this, 
					(RelativeLayout)findViewById(R.id.layout_root),
					RelativeLayout.ALIGN_PARENT_BOTTOM,
					AdSize.BANNER);
		}
		// The refresh result arrives in onInventoryQueried, which only disposes the inventory and
		// does not remove an ad already shown.
		menuSwitcher.refreshInventory();
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.activity_main_menu, menu );
		return true;
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			AdHelper.destroyAd(adView);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		// Handle item selection
		switch( item.getItemId() ){
		case R.id.rate_app:
			openStore(this, animator);
			break;
		case R.id.menu_exit:
			finish();
			break;
		default:
			return super.onOptionsItemSelected( item );
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the menu, so the entry animation plays again, then the manager
		// is reset.
		animator.startTransition(TransitionType.Enter);
		animator.reset();
		
		final DatabaseHelper db = AppDataManager.getInstance(this);
		int completedLevels = 0;
		// Counts consecutive levels from 1 that have progress in either difficulty and stops at
		// the first gap. A missing row counts as none. Example: levels 1 to 4 done, 5 empty, 6
		// done gives completedLevels 4.
		for (int level=1; level<=10; level++) {
			final Row row = db.findRow("LevelProgress",  LevelProgressTable.levelColumn + " = " + level);
			
			int progress = 0;
			int traineeProgress = 0;
			if (row != null) {
				progress = Integer.parseInt(row.getValue(LevelProgressTable.progressColumn));
				traineeProgress = Integer.parseInt(row.getValue(LevelProgressTable.traineeProgressColumn));
			}
			if ( (progress <= 0) && (traineeProgress <= 0)) {
				break;
			}
			completedLevels = level;
		}
		// The rate button appears only after all 10 levels. Nothing here hides it again.
		if (completedLevels >= 10) { 
			findViewById(R.id.btn_rate).setVisibility(View.VISIBLE);
		}
	}
}
