/*
 * Runnable that starts the given intent from the given activity, which TransitionManager posts so
 * the new screen opens once the exit animations have had time to play.
 */
package de.ralrelor.rescuepilot.ui;

import android.app.Activity;
import android.content.Intent;

class StartActivityTask implements Runnable {
	
	final TransitionManager manager;
	private final Activity activity;
	private final Intent intent;

	StartActivityTask(TransitionManager manager, Activity activity, Intent intent) {
		this.manager = manager;
		this.activity = activity;
		this.intent = intent;
	}
	
	@Override
	public void run() {
		activity.startActivity(intent);		
	}

}
