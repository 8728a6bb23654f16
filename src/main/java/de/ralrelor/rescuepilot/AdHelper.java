/*
 * Builds a banner ad view, anchors it in a RelativeLayout with one alignment rule and starts
 * loading it. createAdView does these steps in order and returns the view, so the caller can later
 * hand it to destroyAd.
 */
package de.ralrelor.rescuepilot;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.ralrelor.rescuepilot.ui.StringDecoder;

public class AdHelper {

	static char[] encodedUnitId = "".toCharArray();

	static public AdView createAdView(Activity activity, final RelativeLayout layout, int position, AdSize size) {

		final AdView adView = new AdView(activity, size, new StringDecoder().decode(new char[][]{encodedUnitId}));
		adView.setId(R.id.adView);
		addAdView(layout, adView, position);
		loadAd(adView);
		return adView;
	}

	public static void addAdView(final RelativeLayout layout, final AdView adView, int verticalPos) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// verticalPos is a RelativeLayout rule constant such as ALIGN_PARENT_BOTTOM, which pins
		// the full-width banner to that edge.
		lp.addRule(verticalPos);
		adView.setLayoutParams(lp);
		layout.addView(adView);
	}	

	public static void loadAd(AdView adView) {
		new AdLoader(adView).execute();
	}

	public static void destroyAd(AdView adView) {
		// Callers leave their ad field null when no banner was created, so null is accepted and
		// ignored.
		if (adView != null) {
			adView.destroy();
		}
	}
}
