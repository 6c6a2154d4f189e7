/*
 * Stand-in for Amazon's in-app purchasing API: the answer to a purchase.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse {
    private final RequestStatus status;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus status, Receipt receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
