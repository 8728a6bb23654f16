/*
 * Hosts one level. onCreate calls startLevel, which reads the level extra (default 1) and checks
 * unlocking against purchases. It then reads preferences and builds the game, the renderer and the
 * touch view, then opens paused on the briefing. When the accelerometer preference is on, steering
 * comes from onSensorChanged. onStateChange is the shared path that shows pause and result panels.
 * On ACCOMPLISHED it also stores the best rating and time in LevelProgress. The sound pool is
 * static and outlives each activity instance until an abort releases it.
 */
package de.ralrelor.rescuepilot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.ralrelor.lib.game.SoundManager;
import de.ralrelor.lib.util.db.DatabaseHelper;
import de.ralrelor.lib.util.db.Row;
import de.ralrelor.rescuepilot.render.SceneRenderer;
import de.ralrelor.rescuepilot.render.TextureLoader;

public class PlayActivity extends Activity implements SensorEventListener, View.OnClickListener, GameStateListener {

	/**
	 * Static, so restart and next level reuse the loaded sounds. Only btn_abort releases it and
	 * sets it to null.
	 */
	private static SoundManager soundPool;	
	public static boolean loaded = false;
	static boolean debugEnabled = false;

	HelicopterGame game;
	protected MissionStateHandler stateHandler;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private PlaneTouchView gameView;
	boolean useAccelerometer;
	boolean thrustHeld;

	private AdView adView;
	boolean invertControls;
	private Display display;
	private IngameMenuController hud;

	/**
	 * Turns seconds into [HH:]MM:SS and drops the hour part when it is 0. Example: 3725 gives hour
	 * 1, min 62 % 60 = 2, sec 5, so "01:02:05". 65 gives "01:05".
	 */
	public static String formatTime(final long time) {
		final long hour =  time / 3600;
		final long min =  time / 60 % 60;
		final long sec =  time % 60;
		return (hour > 0 ? ((hour < 10 ? "0" : "") + hour + ":") : "") 
		+ (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec; 
	}

	private void exitLevel() {
		finish();
	}

	/**
	 * Keeps the game's pause flag and the menu's visibility in step.
	 */
	private void setPaused(final boolean paused) {
		game.setPaused(paused);
		hud.setMenuVisible(paused);
	}

	private void startLevel() {
		stateHandler = new MissionStateHandler(this);
		hud = new IngameMenuController(this);

		// Stays 1 only when there are no extras. Extras without a "level" key make getInt return
		// 0.
		int levelNumber = 1;
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			levelNumber = extras.getInt("level");
		}
		final StoreInventory menuSwitcher = new StoreInventory(this, null);
		menuSwitcher.loadPurchases();

		final LevelManager levelManager = LevelManager.getInstance();
		levelManager.load(AppDataManager.getInstance(this), menuSwitcher.getPurchaseCount("star_pack"));
		// Returns before the game is built, so game stays null; onDestroy guards for that.
		if (!levelManager.isUnlocked(levelNumber)) {
			finish();
			return;
		}

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);		
		useAccelerometer = settings.getBoolean("useAccelerometerPref", false);
		thrustHeld = false;
		invertControls = settings.getBoolean("invertControlsPref", false);
		boolean renderFps = settings.getBoolean("showFpsPref", false);
		boolean vibrate = settings.getBoolean("vibratePref", false);

		Log.d("Rescue Pilot", "Loading level " + levelNumber);
		final Level level = Level.load(this, levelNumber);		
		if (level == null) {
			Log.e("Rescue Pilot", "Failed to load level " + levelNumber);
			exitLevel();
			return;
		}

		// The first level builds the pool and loads five sounds. Later instances reuse the pool
		// and call stopAll then resumeAll.
		if (soundPool == null) {
			soundPool = new SoundManager(getApplicationContext(), 4);
			soundPool.load(R.raw.helicopter);
			soundPool.load(R.raw.bling);
			soundPool.load(R.raw.bling_high);
			soundPool.load(R.raw.explosion);
			soundPool.load(R.raw.hit);
		} else {
			soundPool.stopAll();
			soundPool.resumeAll();
		}

		TextureLoader.setResources(this.getResources());

		Vibrator vibrator = null;
		boolean playSound = settings.getBoolean("playSoundsPref", true);

		if (vibrate) {
			vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		} 

		// The skin needs both the preference (default true) and at least one helicopter_upgrade
		// purchase.
		boolean rainbow = settings.getBoolean("useMilitaryPref", true) && 
				(menuSwitcher.getPurchaseCount("helicopter_upgrade") > 0); 

		final DifficultyMode difficulty = MainMenuActivity.getDifficulty(this);
		
		// Passing null for the pool mutes the game when sounds are turned off.
		game = new HelicopterGame( vibrator, stateHandler, level, playSound ? soundPool:null, difficulty, rainbow);

		final Display display = getWindowManager().getDefaultDisplay();
		final boolean[] gaugeState = {
				settings.getBoolean("showAirspeedPref", true),
				settings.getBoolean("", true),
				settings.getBoolean("", false),
				settings.getBoolean("showVarioPref", true)
		};
		final boolean transparency = settings.getBoolean("indicatorTransparencyPref", false);
		final SceneRenderer renderer = new SceneRenderer(display, getResources(), game, stateHandler, renderFps, gaugeState, transparency, rainbow);

		gameView = new PlaneTouchView(this, getApplicationContext(), renderer); 
		// The sensor is fetched only for accelerometer control. onPause and onResume guard
		// registration with the same flag.
		if (useAccelerometer) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_play);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Index 0 puts the game view beneath the buttons already in the layout.
		layout.addView(gameView, 0, lp);

		int[] listenerButtons =  {R.id.btn_play, R.id.btn_abort, R.id.btn_restart, R.id.btn_next};
		for (int button: listenerButtons) {
			findViewById(button).setOnClickListener(this);
		}
		if (!menuSwitcher.hasBonusItems()) {
			adView = AdHelper.createAdView(this, 
					(RelativeLayout)findViewById(R.id.layout_play),
					RelativeLayout.ALIGN_PARENT_BOTTOM,
					AdSize.BANNER);
		}
		// Started and paused at once. The briefing panel stays until btn_play calls
		// setPaused(false).
		game.start();
		game.pause();
		hud.setMenuVisible(true);
		hud.showResult(GameState.BRIEFING);
	}
	
	@Override
	public void onStateChange(GameState state) {
		// Every state hides the splash. Any state except BRIEFING pauses and shows the panel for
		// that state. RUNNING is what back, the pause item and onPause send to bring up the pause
		// menu.
		game.resume();
		hud.hideSplash();
				
		if (state != GameState.BRIEFING) {
			game.setPaused(true);
			hud.showResult(state);
		}
		
		if (state == GameState.ACCOMPLISHED) {
			int levelNumber = getIntent().getExtras().getInt("level");
			boolean isTraineeProgress = (game.difficulty.mode == DifficultyMode.TRAINEE);
			String finishedColumn = isTraineeProgress ? LevelProgressTable.traineeProgressColumn : LevelProgressTable.progressColumn;
			String altColumn = isTraineeProgress ? LevelProgressTable.progressColumn : LevelProgressTable.traineeProgressColumn;
			final DatabaseHelper db = AppDataManager.getInstance(this);
			final Row row = db.findRow("LevelProgress",  LevelProgressTable.levelColumn + " = " + levelNumber);
			
			int progress = 0;
			// Without a row, MAX_VALUE makes any finishing score count as a better time.
			int time = Integer.MAX_VALUE;
			int id = -1;
			if (row != null) {
				id = row.getId();
				progress = Integer.parseInt(row.getValue(finishedColumn));
				time = Integer.parseInt(row.getValue(LevelProgressTable.timeColumn));
			}
			int rating = game.getRating();
			int newTime = game.getScore();
			// Writes only on an improvement, and each field keeps its better value. Example:
			// stored rating 2 and time 90, new rating 1 and time 80, stores rating 2 and time 80.
			// The time column is shared by both difficulties.
			if ( (rating > progress) || (newTime < time) ) {
				rating = Math.max(rating, progress);
				newTime = Math.min(newTime, time);
				final ContentValues cv = new ContentValues();
				cv.put(LevelProgressTable.levelColumn, levelNumber);
				cv.put(finishedColumn, rating);
				cv.put(LevelProgressTable.timeColumn, newTime);
				if (row != null) {
					db.update("LevelProgress", id, cv);
				} else {
					// A new row gets 0 in the other difficulty's column because MainMenuActivity
					// parses both columns with parseInt.
					cv.put(altColumn, 0);
					db.insert("LevelProgress", cv);
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}

	@Override
	public void onBackPressed() {
		// Back while running opens the pause menu. While paused, back does nothing and the
		// activity stays.
		if (!game.paused) {
			onStateChange(GameState.RUNNING);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_abort:
			hud.setMenuVisible(false);
			soundPool.release();
			// the next level loads its sounds into a new pool
			soundPool = null;
			exitLevel();
			break;
		case R.id.btn_restart:
			hud.setMenuVisible(false);
			finish();
			// Relaunching the same intent replays the same level with a new activity.
			startActivity(getIntent());
			break;
		case R.id.btn_next:
			hud.setMenuVisible(false);
			int levelNumber = getIntent().getExtras().getInt("level");
			final Intent intent = new Intent(this, PlayActivity.class);
			// The new instance finishes itself in startLevel if the next level is locked or fails
			// to load.
			intent.putExtra("level", levelNumber+1);
			finish();
			startActivity(intent);
			break;
		case R.id.btn_play:
			setPaused(false);
			break;
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		// Cached here so onSensorChanged can read the rotation on every event.
		display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();

		this.getWindow().addFlags(
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_play );

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		startLevel();
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.activity_play, menu );
		return true;
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			AdHelper.destroyAd(adView);
		}
		if (game != null) {
			game.release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		// Handle item selection
		switch( item.getItemId() ){
		case R.id.menu_pause:
			if (!game.paused) {
				onStateChange(GameState.RUNNING);
				// Sets the pause flag explicitly after the menu is shown.
				game.setPaused(true);
			}
			break;
		case R.id.rate_app:
			MainMenuActivity.openStore(this, null);
			break;
		default:
			return super.onOptionsItemSelected( item );
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving without finishing shows the pause menu, so the player comes back to a paused
		// game.
		if (!isFinishing()) {
			onStateChange(GameState.RUNNING);
		}
		game.pause();

		gameView.onPause();
		if (useAccelerometer) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		game.resume();

		gameView.onResume();

		if (useAccelerometer) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onSensorChanged( final SensorEvent event ) {
		// Steering from the sideways tilt, corrected for the display rotation
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		switch (display.getRotation()) {
		// Maps the device axes onto the screen axes. For example, at 90 degrees the new x is -y
		// and the new y is the old x.
		case Surface.ROTATION_90:
			float old_x = x;
			x = -y;
			y = old_x;
			break;
		case Surface.ROTATION_180:
			x = -x;
			y = -y;
			break;
		case Surface.ROTATION_270:
			float old_x1 = x;
			x = y;
			y = -old_x1;
			break;
		default:
			break;
		}
		// Dividing by the full gravity length keeps xNorm in -1..1. Values under 0.01 become 0 so
		// a flat device gives no steering.
		float len = (float) Math.sqrt( y * y + x * x + z * z );

		float xNorm = x/len;
		if (Math.abs(xNorm) < 0.01) {
			xNorm = 0;
		}

		// theta = ±π/2 · xNorm, so xNorm 0.5 gives about 0.785 rad, and inverting flips the sign.
		// thrustHeld is package-visible and sampled on every sensor event.
		double theta = (invertControls ? -1 : 1) * Math.PI / 2d * xNorm;
		double throttle = (thrustHeld) ? .0002 : 0;
		game.setControls(theta, throttle);
	}
}
