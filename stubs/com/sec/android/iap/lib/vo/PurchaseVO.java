// Stand-in for Samsung IAP's PurchaseVO: a finished purchase, known by its purchase id.
package com.sec.android.iap.lib.vo;

public class PurchaseVO {

    private final String purchaseId;

    public PurchaseVO(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }
}
