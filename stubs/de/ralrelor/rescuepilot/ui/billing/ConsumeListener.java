// Stand-in for the Google Play in-app billing helper's consume callback, which cannot be had here.
package de.ralrelor.rescuepilot.ui.billing;

/**
 * Told when IabHelper.consumeAsync has finished.
 */
public interface ConsumeListener {
	void onConsumeFinished(Purchase purchase, BillingResult result);
}
