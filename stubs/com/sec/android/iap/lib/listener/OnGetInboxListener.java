// Stand-in for Samsung IAP's OnGetInboxListener: hears the list of items already bought.
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVO;
import com.sec.android.iap.lib.vo.InboxVO;

import java.util.ArrayList;

public interface OnGetInboxListener {

    void onGetItemInbox(ErrorVO errorVO, ArrayList<InboxVO> inboxList);
}
