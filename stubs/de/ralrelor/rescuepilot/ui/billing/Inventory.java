// Stand-in for the Google Play in-app billing helper's inventory, which cannot be had here.
package de.ralrelor.rescuepilot.ui.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Answer to an inventory query: the details of the asked skus and the purchases owned.
 */
public class Inventory {

	private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	/**
	 * null for a sku the query did not list.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	void addSkuDetails(String sku, SkuDetails details) {
		skuMap.put(sku, details);
	}

	void addPurchase(Purchase purchase) {
		purchaseMap.put(purchase.getSku(), purchase);
	}
}
