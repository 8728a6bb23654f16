/*
 * Runnable that finishes the given activity, which TransitionManager posts to run after the exit
 * animations.
 */
package de.ralrelor.rescuepilot.ui;

import android.app.Activity;

class FinishActivityTask implements Runnable {
	
	final TransitionManager manager;
	private final Activity activity;

	FinishActivityTask(TransitionManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.finish();
		
	}

}
