/*
 * Talks to the Google Play billing service over a bound IInAppBillingService, using billing API
 * version 3. connect binds once. When the service connects, prices are read on a background thread
 * into App.prices. buy starts the store's purchase screen with request code 1001, so the result
 * arrives in the calling activity's onActivityResult. An item that is already owned is recorded at
 * once. restoreTransactions follows continuation tokens until every owned item is recorded.
 * mService is null until the service connects and again after a disconnect, and every call checks
 * it. buy needs an Activity that implements BuyActivity, and restore needs a SettingsActivity.
 */
package payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.garvarel.pen.SettingsActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import units.App;
import units.DatabaseHelper;

/**
 * Google Play in-app billing, API version 3.
 */
public class AndroidMarket implements PaymentsInterface {
    /**
     * Response codes of the billing API as compared below; any other code counts as a failure.
     */
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private Context app;
    private DatabaseHelper db;
    private IInAppBillingService mService = null;
    /**
     * True while bindService has succeeded and unbindService has not yet run, so connect never
     * binds twice and disconnect never unbinds a connection that was not bound.
     */
    private boolean mBound = false;
    /**
     * The price flag of the last connect call, read later when the service connects.
     */
    private boolean withPrice = true;

    public AndroidMarket(Context app) {
        this.app = app;
        db = new DatabaseHelper(app);
    }

    public ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; mBound stays true, so calls fail on the null
            // check until disconnect runs.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.d("AM", "CONNECTED");
            if (withPrice) {
                // getSkuDetails is a blocking remote call, so it runs off the main thread.
                new Thread("Reading prices") {
                    @Override
                    public void run() {
                        getPrices();
                    }
                }.start();
            }
        }
    };

    // Reads the prices of the categories' SKUs and of the no-ads SKU into App.prices.
    private void getPrices() {
        // Copied once, so the null check and the remote call use the same object even if
        // disconnect clears the field meanwhile.
        IInAppBillingService service = mService;
        // Prices are read only while App.prices is empty, so a later connect doesn't query them
        // again.
        if (service == null || App.prices.size() != 0)
            return;
        ArrayList<String> skus = new DatabaseHelper(app).getSkus();
        skus.add(DatabaseHelper.NO_ADS_SKU);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skus);
        try {
            Bundle skuDetails = service.getSkuDetails(3, app.getPackageName(), "inapp", querySkus);
            if (skuDetails.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
                return;
            // Each entry is a JSON object whose productId and formatted price are stored.
            for (String detail : skuDetails.getStringArrayList("DETAILS_LIST")) {
                JSONObject object = new JSONObject(detail);
                App.prices.put(object.getString("productId"), object.getString("price"));
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connect(boolean getPrice) {
        withPrice = getPrice;
        if (!mBound) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // bindService returns false when the billing service can't be bound; mBound then stays
            // false, and the next connect tries again.
            mBound = app.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void disconnect() {
        if (mBound) {
            app.unbindService(mServiceConn);
            mBound = false;
            mService = null;
        }
    }

    @Override
    public void buy(String sku) {
        BuyActivity buyActivity = (BuyActivity) app;
        Bundle buyIntentBundle = null;
        try {
            if (mService != null)
                buyIntentBundle = mService.getBuyIntent(3, app.getPackageName(), sku, "inapp", "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // With no service, or when the remote call throws, the bundle stays null and the response
        // becomes -1, which falls through to purchaseFailed.
        int response = buyIntentBundle == null ? -1 : buyIntentBundle.getInt("RESPONSE_CODE");
        Log.d("AM", "buy " + sku + " response " + response);

        if (response == BILLING_RESPONSE_RESULT_OK) {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            try {
                ((Activity) app).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                buyActivity.purchaseFailed();
            }
        } else if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            // An item the store already reports as owned is recorded locally with no purchase
            // screen, then reported like a fresh purchase.
            db.recordPurchase(sku);
            if (sku.equals(DatabaseHelper.NO_ADS_SKU))
                buyActivity.unlock();
            else
                buyActivity.buyResult(100);
        } else {
            buyActivity.purchaseFailed();
        }
    }

    @Override
    public void restoreTransactions(String mContinuationToken) {
        SettingsActivity settings = (SettingsActivity) app;
        // A null token asks for the first page; each answer gives the token for the next page, or
        // null after the last one.
        String continuationToken = mContinuationToken;
        int count = 0;
        try {
            do {
                // Checked on every page, because the service can disconnect between pages.
                if (mService == null) {
                    settings.restoreInfo(-1);
                    return;
                }
                Bundle ownedItems = mService.getPurchases(3, app.getPackageName(), "inapp", continuationToken);
                if (ownedItems.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK) {
                    settings.restoreInfo(-1);
                    return;
                }
                // INAPP_PURCHASE_ITEM_LIST holds the owned SKUs; each is recorded and counted.
                for (String sku : ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")) {
                    db.recordPurchase(sku);
                    ++count;
                }
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
        } catch (RemoteException e) {
            e.printStackTrace();
            settings.restoreInfo(-1);
            return;
        }
        // The count covers all pages, for example 3 items on the first and 2 on the second give 5.
        // It is stored only when every page was read.
        App.noOfPurchases = count;
        settings.restoreInfo(0);
    }
}
