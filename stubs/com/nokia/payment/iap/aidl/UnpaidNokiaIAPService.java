// Stand-in for the Nokia in-app payment service itself: a local binder for a store where
// nothing has been bought and nothing can be bought.
package com.nokia.payment.iap.aidl;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Answers as a store that holds nothing. Product details and purchases come back OK but with empty
 * lists, mappings are dropped, and each buy request gets a non-OK code with no intent.
 */
public class UnpaidNokiaIAPService extends INokiaIAPService.Stub {

    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_NOT_SOLD = 1;

    @Override
    public void setProductMappings(int apiVersion, String packageName, Bundle mappings) {
    }

    @Override
    public Bundle getProductDetails(int apiVersion, String packageName, String type, Bundle skus) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESPONSE_OK);
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String payload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESPONSE_NOT_SOLD);
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, Bundle skus,
            String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESPONSE_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
        return answer;
    }
}
