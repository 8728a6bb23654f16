/*
 * Tracks in-app purchase counts per SKU on top of IabHelper and persists them in the "IAB" shared
 * preferences. The first refreshInventory runs setup, whose success triggers an inventory query,
 * and later calls query directly. Purchases go through purchase, the activity result and then
 * onIabPurchaseFinished. Consumables take an extra consume round before handlePurchase adds their
 * quantity and saves. The busy flag keeps one helper operation in flight at a time, and subclasses
 * get outcomes through onPurchaseComplete and onBillingError.
 */
package de.ralrelor.rescuepilot.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.ralrelor.rescuepilot.ui.billing.BillingResult;
import de.ralrelor.rescuepilot.ui.billing.ConsumeListener;
import de.ralrelor.rescuepilot.ui.billing.IabHelper;
import de.ralrelor.rescuepilot.ui.billing.IabSetupListener;
import de.ralrelor.rescuepilot.ui.billing.Inventory;
import de.ralrelor.rescuepilot.ui.billing.InventoryListener;
import de.ralrelor.rescuepilot.ui.billing.PurchaseListener;
import de.ralrelor.rescuepilot.ui.billing.SkuDetails;
import de.ralrelor.rescuepilot.billing.model.ProductType;
import de.ralrelor.rescuepilot.billing.model.Purchase;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BillingManager implements IabSetupListener, InventoryListener, PurchaseListener, ConsumeListener {
	
	private final WeakReference contextRef;
	IabHelper helper;
	/**
	 * Holds a product for each SKU the last inventory query returned details for, and purchase
	 * callbacks ignore SKUs not in here.
	 */
	private final Map<String, Purchase> purchaseMap;
	/**
	 * Stores 1 or nothing for a non-consumable, and the summed quantity for a consumable.
	 */
	private final Map<String, Integer> purchaseCounts;
	/**
	 * Holds the random payload of the purchase in progress, and a purchase result is acted on only
	 * if its developer payload equals it.
	 */
	private String pendingToken;
	private boolean initialized = false;
	private boolean busy;
	private final List<String> skus;
	
	public BillingManager(Context context, String publicKey, String[] skus) {
		this.contextRef = new WeakReference(context);
		helper = new IabHelper(context, publicKey);
		this.purchaseMap = new HashMap();
		this.purchaseCounts = new HashMap();
		this.skus = new ArrayList(skus.length);
		for (int i = 0, l = skus.length; i < l; i++) {
			this.skus.add(skus[i]);
		}
	}
	
	private String newPayload() {
		SecureRandom random = new SecureRandom();
	    // Writes 130 random bits in base 32, which is at most 26 characters.
	    return new BigInteger(130, random).toString(32);		
	}
	
	private synchronized void addPurchaseCount(String sku, int count) {
		Integer purchases = purchaseCounts.get(sku);
		if (purchases == null)
			purchases = 0;
		// For example, an absent count starts at 0, and consuming "coins.100" twice gives 200.
		purchases += count;
		purchaseCounts.put(sku, purchases);
	}
	
	private boolean isPendingToken(String token) {
	    return pendingToken != null && token.equals(pendingToken);
	}
	
	private void handlePurchase(Purchase purchase) {
        int quantity = purchase.getQuantity();		
		addPurchaseCount(purchase.getProduct().getId(), quantity);
		// Counts are written to storage before the subclass is notified.
		savePurchases();
		onPurchaseComplete(purchase);
	}
	
	protected abstract void onBillingError(int response);
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		helper.handleActivityResult(requestCode, resultCode, data);
		// Clears busy whatever the outcome, so purchase can be called again.
		busy = false;
	}
	
	public void purchase(Activity activity, String sku) {
		// A call made while another operation runs is dropped silently.
		if (!busy) {
			busy = true;
			pendingToken = newPayload();
			// 10001 is the request code, and the hosting activity passes its result on through
			// handleActivityResult.
			helper.launchPurchaseFlow(activity, sku, 10001, this, pendingToken);
		}
	}
	
	protected abstract void onPurchaseComplete(Purchase purchase);
	
	@Override
	public void onIabSetupFinished(BillingResult result) {
		if (result.isSuccess())
			helper.queryInventoryAsync(true, skus, this);
	}
		
	@Override
	public synchronized void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
		// Clears busy first so the loop below can claim it for one consume.
		busy = false;
		if (result.isSuccess()) {
			purchaseMap.clear();
			for (String sku : skus) {
				SkuDetails details = inventory.getSkuDetails(sku);
				if (details != null) {
					Purchase product = PurchaseItemFactory.createProduct(sku, details.getType());
					boolean owned = inventory.hasPurchase(sku);
					// Only the first owned consumable is consumed per query, because busy is set
					// here and checked again for later SKUs, so the others wait for a later
					// refresh.
					if (owned && product.getProduct().getType() == ProductType.Consumable && !busy) {
						busy = true;
						helper.consumeAsync(inventory.getPurchase(sku), this);
					}
					// Ownership of a non-consumable is taken from the store on each query, and
					// consumable counts are left to the consume path.
					if (product.getProduct().getType() != ProductType.Consumable) {
						if (owned)
							purchaseCounts.put(sku, 1);
						else
							purchaseCounts.remove(sku);
					}
					purchaseMap.put(sku, product);
				}
			}
			savePurchases();
		}
	}
	
	@Override
	public void onIabPurchaseFinished(BillingResult result, de.ralrelor.rescuepilot.ui.billing.Purchase purchase) {
		// purchase response
		if (!result.isSuccess()) {
        	onBillingError(result.getResponse());
        	busy = false;
        } else if (isPendingToken(purchase.getDeveloperPayload())) {
        	String sku = purchase.getSku();
        	Purchase product = purchaseMap.get(sku);
        	// A consumable is consumed first and counted in onConsumeFinished, while other types
        	// are counted at once.
        	if (product != null) {
	        	if (product.getProduct().getType() == ProductType.Consumable)
	        		helper.consumeAsync(purchase, this);
	        	else {
	        		busy = false;
	        		handlePurchase(product);
	        	}
	        }
        }
	}
	
	@Override
	public void onConsumeFinished(de.ralrelor.rescuepilot.ui.billing.Purchase purchase, BillingResult result) {
		// consume response
		busy = false;
		if (!result.isSuccess())
			onBillingError(result.getResponse());
		else {
	    	String sku = purchase.getSku();
	    	Purchase product = purchaseMap.get(sku);
	    	if (product != null)
	    		handlePurchase(product);
		}
    }

	public int getPurchaseCount(String sku) {
		Integer result = purchaseCounts.get(sku);
		if (result == null)
			result = 0;
		return result;
	}
	
	/**
	 * Returns true when a helper call was made and false when busy. Setup runs only once because
	 * initialized is set before its result arrives.
	 */
	public boolean refreshInventory() {
		if (initialized) {
			if (!busy) {
				busy = true;
				helper.queryInventoryAsync(true, skus, this);
				return true;
			}
		} else {
			busy = true;
			helper.startSetup(this);
			initialized = true;
			return true;
		}
		return false;
	}
	
	public synchronized void savePurchases() {
		Context context = (Context)contextRef.get();
		if (context == null)
			return;
		SharedPreferences settings = context.getSharedPreferences("IAB", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
		// Clearing first makes SKUs that were removed or dropped to zero vanish from storage.
		editor.clear();
		Iterator<Map.Entry<String, Integer>> iterator = purchaseCounts.entrySet().iterator();
	    while (iterator.hasNext()) {
	    	Map.Entry<String, Integer> entry = iterator.next();
	    	String sku = entry.getKey();
	    	int purchaseCount = entry.getValue();
	    	if (purchaseCount > 0)
	    		editor.putInt(sku, purchaseCount);	    		
	    }
	    editor.commit();
	}
	
	public synchronized void loadPurchases() {
		Context context = (Context)contextRef.get();
		if (context == null)
			return;
		SharedPreferences settings = context.getSharedPreferences("IAB", Context.MODE_PRIVATE);
	    // Every stored key is read back as a SKU, and values that are not positive are skipped.
	    Map map = settings.getAll();
	    purchaseCounts.clear();
	    Iterator iterator = map.keySet().iterator();
		while (iterator.hasNext()) {
			String sku = (String)iterator.next();
			int purchaseCount = settings.getInt(sku, 0);
			if (purchaseCount > 0)
				purchaseCounts.put(sku, purchaseCount);
			Log.d("Rescue Pilot", "purchase stored: " + sku + " " + purchaseCount);
		}
	}
	
	
	public void dispose() {
		helper.dispose();		
	}

}
