// Stand-in for the Google Play in-app billing helper, which cannot be had here: there is no store
// to talk to, so this class answers from a small in-memory account instead.
package de.ralrelor.rescuepilot.ui.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Billing helper without a store. Setup succeeds; a query lists every asked sku with details
 * made from the sku and the owned purchases, of which there are none until a test marks some;
 * a purchase flow is not paid and answers with an error (6), or with 7 for a sku already owned;
 * consuming succeeds and ends ownership. Answers come later on the main looper, as a store's
 * would, and none come after dispose(). Only tests call setOwned, setPaid and reset.
 */
public class IabHelper {

	private static final int OK = 0;
	private static final int ERROR = 6;
	private static final int ITEM_ALREADY_OWNED = 7;

	// The account is shared by every helper, as the store's is.
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	private static final Set<String> paid = new HashSet<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final CharSequence appName;
	private volatile boolean disposed;

	public IabHelper(Context context, String base64PublicKey) {
		// base64PublicKey is ignored, so no purchase is verified here, whereas the billing helper
		// checks purchase signatures against that key.
		appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
	}

	/**
	 * For tests: the account owns sku from now on, as if bought earlier.
	 */
	public static synchronized void setOwned(String sku) {
		owned.put(sku, new Purchase(sku, ""));
	}

	/**
	 * For tests: the next purchase flow for sku is paid.
	 */
	public static synchronized void setPaid(String sku) {
		paid.add(sku);
	}

	/**
	 * For tests: the account owns nothing and no purchase is paid.
	 */
	public static synchronized void reset() {
		owned.clear();
		paid.clear();
	}

	/**
	 * No call checks that setup has finished or that dispose() has not run: calls are always
	 * queued, and after dispose() their answers are dropped. The billing helper throws
	 * IllegalStateException in both cases.
	 */
	private void answer(Runnable answer) {
		handler.post(() -> {
			if (!disposed)
				answer.run();
		});
	}

	public void startSetup(IabSetupListener listener) {
		answer(() -> listener.onIabSetupFinished(new BillingResult(OK)));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, InventoryListener listener) {
		List<String> asked = new ArrayList<String>(skus);
		answer(() -> {
			Inventory inventory = new Inventory();
			if (querySkuDetails) {
				for (String sku : asked)
					inventory.addSkuDetails(sku, new SkuDetails(sku, appName));
			}
			synchronized (IabHelper.class) {
				for (Purchase purchase : owned.values())
					inventory.addPurchase(purchase);
			}
			listener.onQueryInventoryFinished(new BillingResult(OK), inventory);
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
			String developerPayload) {
		answer(() -> {
			int response;
			Purchase purchase = null;
			synchronized (IabHelper.class) {
				if (owned.containsKey(sku))
					response = ITEM_ALREADY_OWNED;
				else if (paid.remove(sku)) {
					response = OK;
					purchase = new Purchase(sku, developerPayload);
					owned.put(sku, purchase);
				} else
					response = ERROR;
			}
			listener.onIabPurchaseFinished(new BillingResult(response), purchase);
		});
	}

	public void consumeAsync(Purchase purchase, ConsumeListener listener) {
		answer(() -> {
			synchronized (IabHelper.class) {
				owned.remove(purchase.getSku());
			}
			listener.onConsumeFinished(purchase, new BillingResult(OK));
		});
	}

	/**
	 * false: no purchase flow here starts an activity, so no result belongs to this helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
	}
}
