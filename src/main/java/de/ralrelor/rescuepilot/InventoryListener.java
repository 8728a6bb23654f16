/*
 * Callbacks through which StoreInventory reports billing errors, setup and inventory results and
 * finished purchases, each forwarded only when a listener exists.
 */
package de.ralrelor.rescuepilot;

import de.ralrelor.rescuepilot.ui.billing.BillingResult;
import de.ralrelor.rescuepilot.ui.billing.Inventory;
import de.ralrelor.rescuepilot.billing.model.Purchase;

public interface InventoryListener {
    void onBillingError(int response);
    void onSetupFinished(BillingResult result);
    void onInventoryQueried(BillingResult result, Inventory inventory);
    void onPurchaseComplete(Purchase purchase);

}
