/*
 * Shows the settings screen from the prefs resource, locked to landscape. A click on reset
 * progress asks for confirmation first, and a click on rate opens the store. The military skin
 * option is disabled unless exactly one helicopter_upgrade purchase is recorded.
 */
package de.ralrelor.rescuepilot;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Prefs extends PreferenceActivity implements Preference.OnPreferenceClickListener{

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		addPreferencesFromResource( R.layout.prefs );

		findPreference( "resetProgressPref" ).setOnPreferenceClickListener( this );
		findPreference( "ratePref" ).setOnPreferenceClickListener( this );
		
		StoreInventory menuSwitcher = new StoreInventory(this, null);
		menuSwitcher.loadPurchases();
		// Any count other than 1, including 0, disables the option and sets its default to false.
		if (menuSwitcher.getPurchaseCount("helicopter_upgrade") != 1) {
			Preference prefEnableCutScenes = findPreference("useMilitaryPref");
			prefEnableCutScenes.setEnabled(false);
			prefEnableCutScenes.setDefaultValue(false);
		}
	}

	@Override
	public boolean onPreferenceClick( final Preference preference ) {
		if( preference.getKey().equals("resetProgressPref" )){
			final Resources resources = getResources();
			// Dialog strings are looked up by name in the app's package. Yes runs
			// ResetProgressListener and No just closes the dialog.
			final String pkg = resources.getResourcePackageName( R.string.app_name );
			new AlertDialog.Builder(this)
		    .setTitle(resources.getString(resources.getIdentifier( "confirmation", "string", pkg )))
		    .setMessage(resources.getString(resources.getIdentifier( "question_reset_progress", "string", pkg )))
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setPositiveButton(android.R.string.yes, new ResetProgressListener(this) )
		    .setNegativeButton(android.R.string.no, null)
		    .show();
		}else if( preference.getKey().equals( "ratePref" ) ){
			MainMenuActivity.openStore(this, null);
		}else{
			// Other keys return false so the default preference handling applies.
			return false;
		}
		return true;
	}


}
