package de.ralrelor.rescuepilot;

import android.view.View;

/**
 * Hands the tag of the clicked view to the activity's store helper,
 * if there is one.
 */
class LevelClickListener implements View.OnClickListener {

	final LevelSelectActivity activity;
	
	LevelClickListener(LevelSelectActivity levelSelectActivity) {
		this.activity = levelSelectActivity;
	}
	
	@Override
	public void onClick(View view) {
		// Without a store helper clicks do nothing. The view tag must be a String or the cast
		// throws.
		if (activity.storeHelper != null)
			activity.storeHelper.purchase(activity, (String) view.getTag());
	}
	
}
