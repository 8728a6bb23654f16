// Stand-in for the Google Play in-app billing helper's query callback, which cannot be had here.
package de.ralrelor.rescuepilot.ui.billing;

/**
 * Told when IabHelper.queryInventoryAsync has finished; inventory is null on failure.
 */
public interface InventoryListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
