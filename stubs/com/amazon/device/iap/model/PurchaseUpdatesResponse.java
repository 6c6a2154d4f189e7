/*
 * Stand-in for Amazon's in-app purchasing API: one page of the user's receipts.
 */
package com.amazon.device.iap.model;

import java.util.List;

/**
 * One page of receipts plus a more-pages flag; Amazon's class also gives the user's data.
 */
public class PurchaseUpdatesResponse {
    private final RequestStatus status;
    private final List<Receipt> receipts;
    private final boolean hasMore;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, boolean hasMore) {
        this.status = status;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    public boolean hasMore() {
        return hasMore;
    }
}
