// Stand-in for the Google Play in-app billing helper's setup callback, which cannot be had here.
package de.ralrelor.rescuepilot.ui.billing;

/**
 * Told when IabHelper.startSetup has finished.
 */
public interface IabSetupListener {
	void onIabSetupFinished(BillingResult result);
}
