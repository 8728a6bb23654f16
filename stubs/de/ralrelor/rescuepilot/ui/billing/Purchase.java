// Stand-in for the Google Play in-app billing helper's purchase record, which cannot be had here.
package de.ralrelor.rescuepilot.ui.billing;

/**
 * The store's record of one owned sku and the developer payload it was bought with.
 */
public class Purchase {

	private final String sku;
	private final String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
