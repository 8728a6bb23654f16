package de.ralrelor.rescuepilot.billing.model;

/**
 * Type of product
 */

public enum ProductType {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    Consumable,
	Managed, // "non consumable"
	Subscription
}
