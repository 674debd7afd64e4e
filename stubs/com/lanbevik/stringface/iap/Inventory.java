/*
 * Stand-in for the billing helper's inventory: the purchases it holds, by SKU.
 */
package com.lanbevik.stringface.iap;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }
}
