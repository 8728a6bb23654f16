/*
 * Shows the help layout, fixed to landscape.
 */
package de.ralrelor.rescuepilot;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

/**
 * Shows the help text: how to fly, drop water, pick up and deliver casualties, and refuel.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_help );

		// SENSOR_LANDSCAPE, which follows the device between both landscape directions, exists
		// from Gingerbread on; older systems get plain landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
}
