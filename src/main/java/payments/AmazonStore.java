/*
 * Sells and restores purchases through Amazon's PurchasingService, with one listener that handles
 * every answer. connect registers the listener and can ask for the prices of all database SKUs
 * plus the no-ads SKU. buy remembers the SKU, because the purchase answer is recorded under it.
 * restoreTransactions counts receipts across every page of updates. The listener casts the context
 * to BuyActivity for purchases and to SettingsActivity for restores, so the store must be built
 * with a context of the matching kind.
 */
package payments;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.garvarel.pen.SettingsActivity;

import java.util.HashSet;

import units.App;
import units.DatabaseHelper;

/**
 * Amazon in-app purchasing. Answers come to the listener on the main thread.
 */
public class AmazonStore implements PaymentsInterface {
    private Context app;
    private DatabaseHelper db;
    /**
     * SKU of the last buy call; the purchase answer records this SKU and not the receipt's, so
     * only one purchase should be in flight at a time.
     */
    private String mSku = "";
    /**
     * Receipts counted across all pages of one restore; restoreTransactions resets it to 0.
     */
    private int restoredCount = 0;

    public AmazonStore(Context app) {
        this.app = app;
        db = new DatabaseHelper(app);
    }

    private PurchasingListener listener = new PurchasingListener() {
        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            if (response.getRequestStatus() == RequestStatus.SUCCESSFUL) {
                // Prices are stored as the formatted strings Amazon returns, keyed by SKU.
                for (Product product : response.getProductData().values())
                    App.prices.put(product.getSku(), product.getPrice());
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            Log.d("AmazonStore", "purchase " + mSku + ": " + response.getRequestStatus());
            BuyActivity buyActivity = (BuyActivity) app;
            if (response.getRequestStatus() != RequestStatus.SUCCESSFUL) {
                buyActivity.purchaseFailed();
                return;
            }
            db.recordPurchase(mSku);
            // The no-ads SKU unlocks the screen; every other SKU reports result 100.
            if (mSku.equals(DatabaseHelper.NO_ADS_SKU))
                buyActivity.unlock();
            else
                buyActivity.buyResult(100);
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            SettingsActivity settings = (SettingsActivity) app;
            if (response.getRequestStatus() != RequestStatus.SUCCESSFUL) {
                settings.restoreInfo(-1);
                return;
            }
            for (Receipt receipt : response.getReceipts()) {
                db.recordPurchase(receipt.getSku());
                ++restoredCount;
            }
            if (response.hasMore()) {
                // Passing false asks for the next page instead of starting the history over;
                // restoredCount keeps growing until a page without more. For example, pages of 3
                // and 2 receipts give 5.
                PurchasingService.getPurchaseUpdates(false);
            } else {
                App.noOfPurchases = restoredCount;
                settings.restoreInfo(0);
            }
        }
    };

    @Override
    public void connect(boolean getPrice) {
        PurchasingService.registerListener(app, listener);
        if (getPrice) {
            HashSet<String> skus = new HashSet<String>(db.getSkus());
            skus.add(DatabaseHelper.NO_ADS_SKU);
            PurchasingService.getProductData(skus);
        }
    }

    /**
     * Nothing to release; the listener stays registered.
     */
    @Override
    public void disconnect() {
    }

    @Override
    public void buy(String sku) {
        mSku = sku;
        PurchasingService.purchase(sku);
    }

    @Override
    public void restoreTransactions(String mContinuationToken) {
        restoredCount = 0;
        // Passing true asks for the full purchase history from the start.
        PurchasingService.getPurchaseUpdates(true);
    }
}
