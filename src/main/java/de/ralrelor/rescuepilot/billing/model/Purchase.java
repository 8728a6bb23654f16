/*
 * Records one purchase as a product, an order identifier and a quantity, all final fields set once
 * by the constructor.
 */
package de.ralrelor.rescuepilot.billing.model;

/**
 * A purchase (payed product).
 *
 */
public class Purchase {
    private final Product product;
    private final String orderId;
	private final int quantity;

    public Purchase(Product product, String orderId, int quantity) {
        this.product = product;
        this.orderId = orderId;
		this.quantity = quantity;
    }

	public Product getProduct() {
        return product;
    }

	public int getQuantity() { return quantity; }
}
