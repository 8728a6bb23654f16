/*
 * Billing manager for the game's in-app products. It hands the decoded key and the four product
 * ids to BillingManager and forwards errors, finished purchases, setup and inventory results to an
 * optional InventoryListener. For setup and inventory results the base class runs first, so its
 * state is updated before the listener is told.
 */
package de.ralrelor.rescuepilot;

import android.content.Context;

import de.ralrelor.rescuepilot.ui.BillingManager;
import de.ralrelor.rescuepilot.ui.StringDecoder;
import de.ralrelor.rescuepilot.ui.billing.BillingResult;
import de.ralrelor.rescuepilot.ui.billing.Inventory;
import de.ralrelor.rescuepilot.billing.model.Purchase;

public class StoreInventory extends BillingManager {
    private final InventoryListener listener;
    private static final char[] table = "ENCODED_LICENSE_KEY_PLACEHOLDER".toCharArray();
    public static final String[] bonusIds = { "helicopter_upgrade", "star_pack.10", "star_pack.25", "star_pack.40" };

    public StoreInventory(Context context, InventoryListener listener) {
        super(context, new StringDecoder().decode(new char[][]{table}), bonusIds);
        this.listener = listener;
    }

    /**
     * Removes app suffix from product title.
     * @param title An untruncated product title.
     * @return The title with any app suffix removed.
     */
    public static CharSequence stripSuffix(String title) {
        // Example: a title ending in this suffix loses its last 15 characters; any other title is
        // returned unchanged.
        String lookFor = " (Rescue Pilot)";
        return title.endsWith(lookFor) ? title.substring(0, title.length()-lookFor.length()) : title;
    }

    @Override
    protected void onBillingError(int response) {
        // A null listener is allowed; the callbacks then do nothing beyond the base class.
        if (listener!=null) {
            listener.onBillingError(response);
        }
    }

    @Override
    protected void onPurchaseComplete(Purchase purchase) {
        if (listener!=null) {
            listener.onPurchaseComplete(purchase);
        }
    }

    @Override
    public void onIabSetupFinished(BillingResult result) {
        super.onIabSetupFinished(result);
        if (listener!=null) {
            listener.onSetupFinished(result);
        }
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
        super.onQueryInventoryFinished(result, inventory);
        if (listener!=null) {
            listener.onInventoryQueried(result, inventory);
        }
    }

    public boolean hasBonusItems() {
        // True when the star_pack count exceeds 10 or any helicopter_upgrade was bought; a count
        // of exactly 10 alone gives false.
        int coins = getPurchaseCount("star_pack");
        return coins>10||getPurchaseCount("helicopter_upgrade")>0;
    }
}
