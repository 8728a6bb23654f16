// Stand-in for the Google Play in-app billing helper's product details, which cannot be had here.
package de.ralrelor.rescuepilot.ui.billing;

import java.util.Locale;

/**
 * Store listing of one in-app sku. Without a store, title, price and description are made from
 * the sku and, as a store does, the app's name: "star_pack.10" is "Star Pack 10 (App)" for $1.99,
 * a sku without a count costs $0.99.
 */
public class SkuDetails {

	private final String title;
	private final String price;
	private final String description;

	SkuDetails(String sku, CharSequence appName) {
		StringBuilder builder = new StringBuilder();
		for (String word : sku.split("[_.]")) {
			if (word.length() > 0) {
				if (builder.length() > 0)
					builder.append(' ');
				builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
		}
		title = builder.append(" (").append(appName).append(')').toString();
		int count;
		try {
			count = Integer.parseInt(sku.substring(sku.lastIndexOf('.') + 1));
		}
		catch (NumberFormatException e) {
			count = 1;
		}
		price = String.format(Locale.US, "$%d.99", count / 10);
		description = "Stand-in item " + sku;
	}

	/**
	 * Always "inapp", even for a subscription sku, unlike Google Play's SkuDetails, which gives
	 * "subs" for those.
	 */
	public String getType() {
		return "inapp";
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
