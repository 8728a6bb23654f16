package de.ralrelor.rescuepilot.ui;

import de.ralrelor.rescuepilot.billing.model.Product;
import de.ralrelor.rescuepilot.billing.model.ProductType;
import de.ralrelor.rescuepilot.billing.model.Purchase;

public class PurchaseItemFactory {
	
	// sku: <productid> or <productid>.<count>
	// type: "subs" (= "subscription"), otherwise "managed" or "consumable"
	
	public static Purchase createProduct(String sku, String type) {
		// "coins.100" with a non-"subs" type gives consumable "coins" with quantity 100. "premium"
		// gives managed with quantity 1.
		ProductType productType = parseProductType(type, sku);
		String productId = parseSku(sku, productType);
		int quantity = parseQuantity(sku, productType);
		return new Purchase(new Product(productId, productType), sku, quantity);
	}
	
	private static String parseSku(String sku, ProductType type) {
		if (type == ProductType.Consumable) {
			int sep = sku.lastIndexOf(".");
			// sep >= 1 keeps a leading-dot sku such as ".5" whole as the id.
			if (sep >= 1)
				sku = sku.substring(0, sep);
		}
		return sku;
	}
	
	private static int parseQuantity(String sku, ProductType type) {
		if (type == ProductType.Subscription || type == ProductType.Managed)
			return 1;
		String[] skuParts = sku.split("\\.");
		int count;
		try {
			count = Integer.parseInt(skuParts[skuParts.length - 1]);
		}
		catch(NumberFormatException e) {
			count = 1;
		}
		return count;
	}
	
	private static ProductType parseProductType(String type, String sku) {
		if (type.equals("subs"))
			return ProductType.Subscription;
		else {
			// part after last "." indicates managed product or consumable
			String[] skuParts = sku.split("\\.");
			try {
				Integer.parseInt(skuParts[skuParts.length - 1]);
			}
			catch(NumberFormatException e) {
				return ProductType.Managed;
			}
			return ProductType.Consumable;
		}
	}

}
