/*
 * Adapts a bound in-app billing service to PaymentsInterface. connect binds to the payment enabler
 * package, and the ServiceConnection callback then registers the product mappings and, if prices
 * were requested, fills the shared App.prices map on a background thread. buy asks the service for
 * a buy intent and launches it from the hosting Activity, while checkPurchase and
 * restoreTransactions query owned items and record them through DatabaseHelper. Results are
 * reported by casting the Context to BuyActivity or SettingsActivity, chosen by the AvtivityType
 * flag, so the Context must be one of those activities. mService is set only in
 * onServiceConnected, which runs after bindService returns, so service calls need a completed
 * connection.
 */
package payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garvarel.pen.SettingsActivity;
import com.nokia.payment.iap.aidl.INokiaIAPService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import units.App;
import units.DatabaseHelper;

public class NokiaXMarket implements PaymentsInterface {
    private Context app;
    private DatabaseHelper db;
    /**
     * Store product ids used as the query list for both price and purchase lookups; the
     * constructor fills it with a single entry.
     */
    private ArrayList<String> products;
    /**
     * Maps the store's numeric product id to the app's SKU name; onServiceConnected sends it to
     * the service through setProductMappings.
     */
    private Bundle productMappings;
    final private String ITEM_TYPE_INAPP = "inapp";
    /**
     * Written by connect and read later in onConnected; when true, the price fetch starts once the
     * service binds.
     */
    private boolean withPrice = true;
    /**
     * Status codes written by buy and checkPurchase; checkPurchase copies its own result into
     * mBuyResult only when AvtivityType is true.
     */
    public int mBuyResult, mCheckPurchaseResult;
    /**
     * Chooses the activity that results go to: true means BuyActivity and false means
     * SettingsActivity. Only onConnected sets it true, and only when prices were requested.
     */
    private boolean AvtivityType = false;
    public NokiaXMarket(Context app) {
        super();
        Log.d("NM", "connect");
        this.app = app;
        db = new DatabaseHelper(app);
        productMappings = new Bundle();
        products = new ArrayList<>();
        productMappings.putString("1241469", "itss.fingerpen.easter");
        products.add("1241469");
    }

    /**
     * Casting to BuyActivity throws ClassCastException if this object was built with any other
     * kind of Context.
     */
    private void sendResultToBuyActivity() {
        BuyActivity b = (BuyActivity) app;
        b.buyResult(0);
    }


    private INokiaIAPService mService = null;
    private boolean mBound = false;
    /**
     * The same connection object is passed to bindService and unbindService, so connect, buy and
     * disconnect all share this one instance.
     */
    public ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing both fields lets the next connect, which checks mService, or buy, which
            // checks mBound, bind again.
            mService = null;
            mBound = false;
            Log.d("NM", "DISCONNECTED");
            onDisconnected();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = INokiaIAPService.Stub.asInterface(service);
            mBound = true;
            Log.d("NM", "CONNECTED");

            try {
                Log.d("NM", "mService.setProductMappings()");
                // Registers productMappings before onConnected runs; a RemoteException is only
                // printed, and onConnected is still called.
                mService.setProductMappings(3, app.getPackageName(),                        productMappings);
            } catch (android.os.RemoteException x) {
                x.printStackTrace();
            }


            onConnected();
        }
    };

    private void onDisconnected() {
    }

    /**
     * The ServiceConnection callback calls this, and getPriceApp makes a synchronous remote call,
     * so the price query runs on its own thread. Setting AvtivityType here means later
     * checkPurchase results go to BuyActivity.
     */
    private void onConnected() {
        if (withPrice) {
            AvtivityType = true;
            Thread priceThread = new Thread() {

                @Override
                public void run() {
                    try {
                        getPriceApp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            priceThread.start();
        }
    }


    /**
     * Runs the query only while App.prices is empty, so it is skipped once any price has been
     * stored. Each DETAILS_LIST entry is a JSON string whose productId and price fields are copied
     * into App.prices, and an entry that fails to parse is skipped while the rest continue.
     */
    private void getPriceApp() {
        if (App.prices.size() == 0) {
            ArrayList<String> sc = new ArrayList<String>();
            DatabaseHelper db = new DatabaseHelper(app);
            db.getSkus().add("itss.fingerpen.fullversion");
            Bundle skuDetails = null;
            try {
                Log.d("TAG", "pobieranie cen");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("price", products);
                skuDetails = mService.getProductDetails(3, app.getPackageName(),                        ITEM_TYPE_INAPP, querySkus);

            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            // If a RemoteException left skuDetails null, getInt throws NullPointerException, and
            // the catch returns without prices; a nonzero RESPONSE_CODE also returns early.
            int response = 0;
            ArrayList<String> responseList = null;
            try {
                response = skuDetails.getInt("RESPONSE_CODE");
                if (response != 0) {
                    return;
                }
            } catch (NullPointerException e) {
                Log.d("AM", "NullPointerException");
                return;
            }
            responseList = skuDetails.getStringArrayList(                    "DETAILS_LIST");
            JSONObject object;
            String price = null;
            String productId = null;
            for (String thisResponse : responseList) {
                try {
                    object = new JSONObject(thisResponse);
                    price = object.getString("price");
                    productId = object.getString("productId");
                    App.prices.put(productId, price);
                    Log.d("PRODUCT", "" + productId);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network counts as offline.
     */
    private boolean checkInternet() {
        Log.d("NM", "checkInternet");
        ConnectivityManager conMgr = (ConnectivityManager) app                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conMgr.getActiveNetworkInfo();
        if (net != null && net.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    private void sendResultToSettingsActivity() {
        Log.d("NM", "checkInternet");
        SettingsActivity b = (SettingsActivity) app;
        b.buyResult();
    }


    /**
     * Binds only while mService is null, so calls after a completed bind do nothing. withPrice is
     * stored first because onServiceConnected reads it later through onConnected.
     */
    @Override
    public void connect(boolean getPrice) {
        Log.d("NM", "public void connect(boolean getPrice)");
        Intent paymentEnabler;
        withPrice = getPrice;
        if (mService == null) {
            Log.d("NM", "connect2");
            paymentEnabler = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND");
            paymentEnabler.setPackage("com.nokia.payment.iapenabler");
            app.bindService(paymentEnabler, mServiceConn, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds only while mBound is true, so calling this twice, or before any bind, does nothing.
     */
    @Override
    public void disconnect() {
        if (mBound) {
            app.unbindService(mServiceConn);
            mBound = false;
            Log.d("NM", "disconnect");
        }
    }

    /**
     * Requests a buy-intent Bundle and launches its BUY_INTENT PendingIntent through the Activity
     * with request code 1001, so the outcome arrives in that Activity's onActivityResult. When the
     * Bundle has no PendingIntent and the service is bound, it runs checkPurchase instead, and
     * that method reports to the activities directly.
     */
    @Override
    public void buy(String sku) {
        Log.d("NM", "sku= " + sku);
        Log.d("NM", "buy");
        Intent paymentEnabler = null;
        // bindService returns before the connection exists, so if mService is still null the
        // getBuyIntent call below throws and the catch sets mBuyResult to 1.
        if (!mBound) {
            paymentEnabler = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND");
            paymentEnabler.setPackage("com.nokia.payment.iapenabler");

            app.bindService(paymentEnabler, mServiceConn, Context.BIND_AUTO_CREATE);
            Log.d("NM", "after bind" + mService);
            Log.d("NM", "BIND SERVICE" + paymentEnabler);
        }

        Log.d("NM", "BUY");

        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = mService.getBuyIntent(3, app.getPackageName(), sku, "inapp", "myPayload");
        } catch (Exception x) {
            mBuyResult = 1;
            Log.d("NM", "buyIntentBundle", x);
        }

        if (buyIntentBundle != null) {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            Log.d("NM", "pendingIntent");
            if (pendingIntent != null) {
                try {
                    Integer flags = 0;
                    Integer flagsMask = 0;
                    Integer flagsValue = 0;
                    // Requires app to be an Activity; the zero flags and mask leave the empty
                    // fill-in Intent without added flags.
                    Activity a = (Activity) app;
                    a.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), flags, flagsMask, flagsValue);
                    Log.d("NM", "startIntentSenderForResult");
                    mBuyResult = 20;
                } catch (Exception e) {
                    e.printStackTrace();
                    mBuyResult = 2;
                }

            } else {
                if (mBound) {
                    checkPurchase(sku);
                    mBuyResult = checkPurchaseResult();
                }
            }
            mBuyResult = 2;
        } else {
            mBuyResult = 2;
        }
    }

    /**
     * Queries owned items for the ids in products, compares each returned entry with sku and
     * stores a status in mCheckPurchaseResult, then reports to BuyActivity or SettingsActivity
     * according to AvtivityType. The values stored are 11 (logged as PURCHASE_TRUE), 10
     * (PURCHASE_FALSE), 1 (nonzero service response) and 2 (no network).
     */
    public void checkPurchase(String sku) {
        Log.d("NOKIA MARKET", "checkPurchase");
        SharedPreferences example =                app.getSharedPreferences("AppFullVersion", 0);
        if (checkInternet()) {
            Bundle ownedItems = null;
            try {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", products);
                ownedItems =                        mService.getPurchases(3,                                app.getPackageName(), "inapp", querySkus, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList(                        "INAPP_PURCHASE_ITEM_LIST");
                SharedPreferences.Editor editor = example.edit();
                if (ownedSkus.size() > 0) {
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        String skus = ownedSkus.get(i);
                        if (sku.equals(skus)) {
                            Log.d("NOKIA MARKET:", "PURCHASE_TRUE");
                            // When AvtivityType is false, a match returns at once, so neither the
                            // database update nor the final report to SettingsActivity happens.
                            if (!AvtivityType) {
                                SettingsActivity b = (SettingsActivity) app;
                                return;
                            }
                            // On a match in buy mode, the purchase is saved and BuyActivity
                            // receives 100 before the final report further down.
                            db.updatePurchase(sku);
                            BuyActivity b = (BuyActivity) app;
                            b.buyResult(100);
                            Log.d("NOKIA MARKET", "mCheckPurchaseResult = BaseMarket.PURCHASE_TRUE");
                            mCheckPurchaseResult = 11;
                        } else {
                            Log.d("NOKIA MARKET", "mCheckPurchaseResult = BaseMarket.PURCHASE_FALSE");
                            mCheckPurchaseResult = 10;
                        }
                    }
                } else {
                    Log.d("NOKIA MARKET", "mCheckPurchaseResult = BaseMarket.PURCHASE_FALSE");
                    mCheckPurchaseResult = 10;
                }
            } else {
                Log.d("NOKIA MARKET", "mCheckPurchaseResult = BaseMarket.ERROR_CODE_1");
                mCheckPurchaseResult = 1;
            }
        } else {
            Log.d("NOKIA MARKET", "mCheckPurchaseResult = BaseMarket.ERROR_CODE_2");
            mCheckPurchaseResult = 2;
        }
        Log.d("NOKIA MARKET", "checkPurchase");
        // Buy mode copies the status into mBuyResult, then notifies BuyActivity, which
        // sendResultToBuyActivity always passes 0.
        if (AvtivityType) {
            mBuyResult = mCheckPurchaseResult;
            sendResultToBuyActivity();
        } else if (!AvtivityType) {
            sendResultToSettingsActivity();
        }
    }

    /**
     * Returns the last status stored by checkPurchase, or 0 if it has never run.
     */
    public int checkPurchaseResult() {
        Log.d("NM", "checkPurchaseResult");
        return mCheckPurchaseResult;
    }

    /**
     * Pages through owned items, saving each page's SKUs with db.updatePurchase. A non-null
     * INAPP_CONTINUATION_TOKEN causes a recursive call for the next page, and the page without one
     * sets App.noOfPurchases from this call's local count and calls restoreInfo(0).
     */
    @Override
    public void restoreTransactions(String mContinuationToken) {
        Log.d("NM", "restoreTransactions");
        String continuationToken = null;
        int count = 0;
        try {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", products);
            Bundle ownedItems = mService.getPurchases(3,                    app.getPackageName(), "inapp", querySkus, mContinuationToken);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList(                        "INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                continuationToken =                        ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                // The loop is bounded by purchaseDataList but reads SKUs from ownedSkus, so the
                // two lists must be parallel and of equal length.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String sku = ownedSkus.get(i);
                    db.updatePurchase(sku);
                    Log.d("NM", "updatePurchase " + count + " sku" + sku);

                    ++count;
                }
            } else {
                SettingsActivity a = (SettingsActivity) app;
                a.restoreInfo(-1);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (continuationToken != null) {
            restoreTransactions(continuationToken);
        } else {
            SettingsActivity a = (SettingsActivity) app;
            App.noOfPurchases = count;
            a.restoreInfo(0);
        }
    }

    private String appPrice = null;

}
