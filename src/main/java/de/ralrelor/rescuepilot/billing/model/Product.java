/*
 * Holds an in-app product's identifier and ProductType, both fixed by the constructor and read
 * back through getters.
 */
package de.ralrelor.rescuepilot.billing.model;

/***
 * A product (product in-app).
 *
 */
public class Product {

    private ProductType type;
    private String id;

    public Product(String id, ProductType type) {
        this.type = type;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ProductType getType() {
        return type;
    }
}
