/*
 * Stand-in for Amazon's in-app purchasing service, answering unpaid: no product is on sale, a
 * purchase fails and there are no receipts. Answers reach the registered listener on the main
 * thread, as the real service's do.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Ignores skus and always reports success with no products, where Amazon's service returns a
     * RequestId and lists the SKUs it knows.
     */
    public static void getProductData(Set<String> skus) {
        final PurchasingListener target = listener;
        post(new Runnable() {
            public void run() {
                target.onProductDataResponse(new ProductDataResponse(RequestStatus.SUCCESSFUL, new HashMap<String, Product>()));
            }
        });
    }

    public static void purchase(String sku) {
        final PurchasingListener target = listener;
        post(new Runnable() {
            public void run() {
                target.onPurchaseResponse(new PurchaseResponse(RequestStatus.FAILED, null));
            }
        });
    }

    public static void getPurchaseUpdates(boolean reset) {
        final PurchasingListener target = listener;
        post(new Runnable() {
            public void run() {
                target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, new ArrayList<Receipt>(), false));
            }
        });
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
