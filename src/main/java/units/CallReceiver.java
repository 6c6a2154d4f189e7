/*
 * Handles incoming-call events from PhoneCallReceiver. It calls BackgroundMusic.block when a call
 * starts and BackgroundMusic.unblock when the call ends or is missed, so either outcome lifts the
 * block.
 */
package units;

import android.content.Context;
import android.util.Log;

import java.util.Date;

public class CallReceiver extends PhoneCallReceiver {

    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        Log.d("TAG", "onIncomingCall");
        BackgroundMusic.block();
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
        Log.d("TAG", "onIncomingCallEnded");
        BackgroundMusic.unblock();
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        Log.d("TAG", "onMissedCall");
        BackgroundMusic.unblock();
    }
}
