/*
 * Stand-in for the billing helper's purchase: the SKU it is for.
 */
package com.lanbevik.stringface.iap;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
