/*
 * Maps the state string of a phone-state broadcast to a TelephonyManager call state. It then
 * compares that state with the one saved from the previous broadcast to decide which abstract
 * callback to fire. Subclasses supply the three callbacks. Because the state lives in static
 * fields, it is shared by every subclass in the process.
 */
package units;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns PHONE_STATE broadcasts into incoming call events. A receiver object is made for each
 * broadcast, so the call state is kept in static fields.
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {
	/**
	 * Starts idle, so the first ringing broadcast counts as a change.
	 */
	private static int lastState = TelephonyManager.CALL_STATE_IDLE;
	private static Date callStartTime;
	private static boolean isIncoming;
	/**
	 * The number given while ringing; the ended and missed callbacks use it rather than the number
	 * in the idle broadcast.
	 */
	private static String savedNumber;

	@Override
	public void onReceive(Context context, Intent intent) {
		String stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		int state;
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateExtra))
			state = TelephonyManager.CALL_STATE_RINGING;
		else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateExtra))
			state = TelephonyManager.CALL_STATE_OFFHOOK;
		else
			state = TelephonyManager.CALL_STATE_IDLE;
		onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
	}

	// Ringing starts an incoming call; off-hook after ringing answers it; idle ends it, as a
	// missed call when it was never answered. An outgoing call (idle to off-hook) gives no event.
	private void onCallStateChanged(Context context, int state, String number) {
		// A repeated broadcast of the same state fires nothing.
		if (state == lastState)
			return;
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				isIncoming = true;
				callStartTime = new Date();
				savedNumber = number;
				onIncomingCallStarted(context, number, callStartTime);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				// Off-hook without ringing before it is an outgoing call: isIncoming becomes
				// false, so the later idle fires nothing.
				if (lastState != TelephonyManager.CALL_STATE_RINGING) {
					isIncoming = false;
					callStartTime = new Date();
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				if (lastState == TelephonyManager.CALL_STATE_RINGING)
					onMissedCall(context, savedNumber, callStartTime);
				else if (isIncoming)
					onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
				break;
		}
		// Saved only after the switch, because each case compares against the previous state.
		lastState = state;
	}

	protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

	protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

	protected abstract void onMissedCall(Context ctx, String number, Date start);
}
