/*
 * Stand-in for Amazon's in-app purchasing API: the record of a bought SKU.
 */
package com.amazon.device.iap.model;

public class Receipt {
    private final String sku;

    public Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
