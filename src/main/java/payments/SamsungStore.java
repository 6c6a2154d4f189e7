/*
 * Implements PaymentsInterface on the SamsungIapHelper library. connect obtains the helper
 * singleton, buy maps an app SKU to a store item id and starts a payment, and restoreTransactions
 * requests the inbox of purchased items. Both operations finish asynchronously in the listener
 * fields, which write purchases to DatabaseHelper. getItemId and getSku translate between app SKUs
 * and store item ids in each direction. connect must run before buy or restoreTransactions,
 * because both call methods on mSamsungIapHelper.
 */
package payments;

import android.content.Context;
import android.util.Log;

import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVO;
import com.sec.android.iap.lib.vo.InboxVO;
import com.sec.android.iap.lib.vo.PurchaseVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import units.DatabaseHelper;

public class SamsungStore implements PaymentsInterface {
    private String buyItemId;
    private Context app;
    private DatabaseHelper db;
    private Context context, appContext;
    private String appPrice = null;
    private int task = 0;
    private boolean withPrice = true;
    private String mSku = "";
    private int mode = 0;

    /**
     * Used by both getItemId and getSku, so the two directions agree on this id.
     */
    private static String __ITEM_CHRISTMAS_ID = "000001009928";
    public SamsungStore(Context app) {
        super();
        this.app = app;
        context = app;
        appContext = app.getApplicationContext();
        db = new DatabaseHelper(app);
    }


    private SamsungIapHelper mSamsungIapHelper = null;
    private boolean mBound = false;

    @Override
    public void connect(boolean getPrice) {
        // mBound becomes true as soon as the helper instance is obtained, with no callback from
        // the library.
        mSamsungIapHelper = SamsungIapHelper.getInstance(appContext, mode);
        mBound = true;

    }

    @Override
    public void disconnect() {
        // dispose runs only if connect created the helper; mBound is cleared either way.
        if (mSamsungIapHelper != null)
            mSamsungIapHelper.dispose();
        mBound = false;
    }

    /**
     * Stores the SKU and its item id, then starts the payment with a fixed group id; the outcome
     * arrives later in mOnPaymentListener. A SKU that getItemId does not know gives a null item
     * id.
     */
    @Override
    public void buy(String sku) {
        Log.d("SamsungStore", "Samsung IAP starting payments");
        Log.d("SamsungStore", "buy sku= " + sku);
        mSku = sku;
        task = 1;
        final String groupId = "100000103099";
        String itemId = getItemId(sku);
        buyItemId = itemId;
        Log.d("SamsungStore", "group id = " + groupId + ", item id = " + itemId);
        mSamsungIapHelper.startPayment(groupId, itemId, true, mOnPaymentListener);
    }

    /**
     * Asks for inbox entries 1 to 100 from a fixed start date up to today, formatted as yyyyMMdd;
     * the results arrive in onGetInboxListener.
     */
    @Override
    public void restoreTransactions(String mContinuationToken) {
        final String groupId = "100000103099";
        task = 2;
        // get items purchased from 2012-01-01 until today
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateEnd = sdf.format(new Date());
        Log.d("SamsungStore", "getItemInboxList items=[1, 100], dates=[20120101, " + dateEnd + "]");
        mSamsungIapHelper.getItemInboxList(groupId, 1, 100, "20120101", dateEnd, onGetInboxListener);
    }

    /**
     * Listener for payments
     */
    OnPaymentListener mOnPaymentListener = new OnPaymentListener() {
        @Override
        public void onPayment(ErrorVO errorVO, PurchaseVO purchaseVO) {
            // An already-purchased error returns with no database change; any other error falls
            // through to the purchase check below.
            if (errorVO != null) {
                if (errorVO.getErrorCode() == SamsungIapHelper.IAP_ERROR_ALREADY_PURCHASED) {
                    return;
                }
            }

            // A purchase with a non-null id records the fixed no-ads SKU and sets the no-ads flag.
            if (purchaseVO != null && purchaseVO.getPurchaseId() != null) {
                db.updatePurchase("itss.fingerpen.noads");
                db.setInAppNoAdsBought(true);
            }

        }
    };

    /**
     * Listener for get inbox
     */
    OnGetInboxListener onGetInboxListener = new OnGetInboxListener() {

        @Override
        public void onGetItemInbox(ErrorVO errorVO, ArrayList<InboxVO> inboxList) {
            if (errorVO != null) {
                return;
            } else {
                // Each inbox item id is turned back into a SKU by getSku; an id it does not know
                // gives null, which is passed to updatePurchase unchanged.
                for (InboxVO inbox : inboxList) {
                    db.updatePurchase(getSku(inbox.getItemId()));
                }
                return;
            }
        }
    };


    /**
     * Linear if-else lookup from SKU to store item id; a null sku throws NullPointerException at
     * the first equals, and an unknown SKU returns null.
     */
    public static String getItemId(String sku) {
        String id;
        if (sku.equals("itss.fingerpen.animals"))
            id = "000001009926";
        else if (sku.equals("itss.fingerpen.numbersletters"))
            id = "000001009925";
        else if (sku.equals("itss.fingerpen.4kids"))
            id = "000001009924";
        else if (sku.equals("itss.fingerpen.4boys"))
            id = "000001009923";
        else if (sku.equals("itss.fingerpen.4girls"))
            id = "000001009922";
        else if (sku.equals("itss.fingerpen.shapes"))
            id = "000001009921";
        else if (sku.equals("itss.fingerpen.space"))
            id = "000001009927";
        else if (sku.equals("itss.fingerpen.halloween"))
            id = "100001009928";
        else if (sku.equals("itss.fingerpen.christmas"))
            id = __ITEM_CHRISTMAS_ID;
        else if (sku.equals("itss.fingerpen.easter"))
            id = "0";
        else if (sku.equals("itss.fingerpen.fullversion"))
            id = "000001009920";
        else if ((sku.equals("itss.fingerpen.easter.noads")))
            id = "itss.fingerpen.easter.noads";

        else if ((sku.equals("itss.fingerpen.easter.noads")))
            id = "magic_finger_noads";
        else if ((sku.equals("dev.test.category")))
            id = "dev.test.category";
        else
            id = null;
        return id;
    }



    /**
     * Reverse of getItemId, with several store ids mapping to the same no-ads SKU. A null itemId
     * throws at equals and an unknown id returns null. A round trip returns the input SKU: the
     * space SKU maps to 000001009927, and getSku maps that id back to the space SKU.
     */
    public static String getSku(String itemId) {
        String sku;
        if (itemId.equals("000001009926"))
            sku = "itss.fingerpen.animals";
        else if (itemId.equals("000001009925"))
            sku = "itss.fingerpen.numbersletters";
        else if (itemId.equals("000001009924"))
            sku = "itss.fingerpen.4kids";
        else if (itemId.equals("000001009923"))
            sku = "itss.fingerpen.4boys";
        else if (itemId.equals("000001009922"))
            sku = "itss.fingerpen.4girls";
        else if (itemId.equals("000001009921"))
            sku = "itss.fingerpen.shapes";
        else if (itemId.equals("000001009927"))
            sku = "itss.fingerpen.space";
        else if (itemId.equals("100001009928"))
            sku = "itss.fingerpen.halloween";
        else if (itemId.equals(__ITEM_CHRISTMAS_ID))
            sku = "itss.fingerpen.christmas";
        else if (itemId.equals("0")) {
            sku = "itss.fingerpen.easter";
        } else if (itemId.equals("000001009920"))
            sku = "itss.fingerpen.fullversion";
        else if (itemId.equals("itss.fingerpen.christmas.noads"))
            sku = "itss.fingerpen.easter.noads";
        else if (itemId.equals("itss.fingerpen.easter.noads"))
            sku = "itss.fingerpen.easter.noads";
        else if (itemId.equals("magic_finger_noads"))
            sku = "itss.fingerpen.easter.noads";
        else if (itemId.equals("dev.test.category"))
            sku = "dev.test.category";
        else
            sku = null;
        return sku;
    }

}
