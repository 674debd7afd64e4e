/*
 * Stand-in for the billing helper's inventory. The stand-in billing service sells nothing, so
 * the inventory holds no purchase.
 */
package com.lanbevik.stringface.iap;

public class Inventory {
    public boolean hasPurchase(String sku) {
        return false;
    }
}
