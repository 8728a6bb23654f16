// Stand-in for the Google Play in-app billing helper's purchase callback, which cannot be had here.
package de.ralrelor.rescuepilot.ui.billing;

/**
 * Told when a purchase flow has finished; purchase is null unless the result is a success.
 */
public interface PurchaseListener {
	void onIabPurchaseFinished(BillingResult result, Purchase purchase);
}
