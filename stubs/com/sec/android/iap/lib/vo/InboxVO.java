// Stand-in for Samsung IAP's InboxVO: one item already bought, known by its item id.
package com.sec.android.iap.lib.vo;

public class InboxVO {

    private final String itemId;

    public InboxVO(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
