/*
 * Runs once; if the loading view is still visible, it shows the delayed-loading text and hides
 * that view. If the view is already hidden or gone, the run changes nothing.
 */
package de.ralrelor.rescuepilot;

import android.view.View;
import android.widget.TextView;

class LoadingTimeoutTask implements Runnable {
	private final View loadingView;
	private final TextView messageView;
	final LevelSelectActivity activity;
	
	LoadingTimeoutTask(LevelSelectActivity activity, View loadingView,
			TextView messageView) {
		this.activity = activity;
		this.loadingView = loadingView;
		this.messageView = messageView;
	}
	
	@Override
	public void run() {
		if (loadingView.getVisibility() == View.VISIBLE) {
			messageView.setText(activity.getResources().getString(R.string.loading_delayed_));
			loadingView.setVisibility(View.GONE);
		}
	}
}
