/*
 * Creates an ad request in the background and loads it into the given view afterwards.
 */
package de.ralrelor.rescuepilot;

import android.os.AsyncTask;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

class AdLoader extends AsyncTask<Void, Void, Void> {

	AdRequest adRequest;
	private final AdView adView;

	AdLoader(AdView adView) {
		this.adView = adView;
	}

	@Override
	protected Void doInBackground(Void ...nothing) {
		adRequest = new AdRequest();
		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground, so adRequest is already set here.
	 */
	@Override
	protected void onPostExecute(Void v) {
		// load the request in the adView
		adView.loadAd(adRequest);
	}
}
