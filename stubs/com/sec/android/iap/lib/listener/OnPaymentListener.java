// Stand-in for Samsung IAP's OnPaymentListener: hears how a payment ended.
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVO;
import com.sec.android.iap.lib.vo.PurchaseVO;

public interface OnPaymentListener {

    void onPayment(ErrorVO errorVO, PurchaseVO purchaseVO);
}
