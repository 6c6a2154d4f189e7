/*
 * Picks the in-app payments implementation. marketType is fixed at 1, so createMarket returns an
 * AndroidMarket; values 2 to 4 would pick the other stores, and any other value returns null.
 */
package units;

import android.content.Context;

import payments.AmazonStore;
import payments.AndroidMarket;
import payments.NokiaXMarket;
import payments.PaymentsInterface;
import payments.SamsungStore;

public final class MarketFactory {

	public static PaymentsInterface createMarket(Context c) {
		PaymentsInterface marketUI = null;

		int marketType = 1;

		if(marketType == 1) {
			marketUI = new AndroidMarket(c);
		} else if(marketType == 2) {
			marketUI = new AmazonStore(c);
		} else if (marketType == 3) {
			marketUI = new SamsungStore(c);
		} else if (marketType == 4) {
			marketUI = new NokiaXMarket(c);
		}

		return marketUI;
	}
}
