// Stand-in for Samsung IAP's SamsungIapHelper: a store where nothing is owned and every payment
// fails; answers go to the listeners on the main thread.
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVO;
import com.sec.android.iap.lib.vo.InboxVO;

import java.util.ArrayList;

/**
 * Fakes an empty store: inbox lists come back empty and every payment fails, each posted later to
 * the main thread.
 */
public class SamsungIapHelper {

    public static final int IAP_ERROR_ALREADY_PURCHASED = 1;

    private static final int IAP_ERROR_PAYMENT_FAILED = 2;

    private static SamsungIapHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SamsungIapHelper() {
    }

    /**
     * Ignores context and mode; one instance is shared until dispose().
     */
    public static synchronized SamsungIapHelper getInstance(Context context, int mode) {
        if (instance == null) {
            instance = new SamsungIapHelper();
        }
        return instance;
    }

    public void dispose() {
        synchronized (SamsungIapHelper.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void startPayment(String groupId, String itemId, boolean showSuccessDialog,
            final OnPaymentListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(new ErrorVO(IAP_ERROR_PAYMENT_FAILED), null);
            }
        });
    }

    public void getItemInboxList(String groupId, int startNum, int endNum, String startDate,
            String endDate, final OnGetInboxListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetItemInbox(null, new ArrayList<InboxVO>());
            }
        });
    }
}
