/*
 * Keeps one shared interstitial ad for the app. The first getInstance call creates it with that
 * context's ad unit id. requestAd starts a load for families unless one is already running, and
 * showAd displays the ad only when it has loaded and App allows it, resetting App's time since the
 * last ad.
 */
package units;

import android.content.Context;
import android.util.Log;

import com.fingerpen.easter.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdManager {

    /**
     * Contexts passed to later getInstance calls are not used.
     */
    private static InterstitialAdManager managerInstance = null;
    private static InterstitialAd ad;

    public static InterstitialAdManager getInstance(Context c) {
        if(managerInstance == null) {
            managerInstance = new InterstitialAdManager(c);
        }

        return managerInstance;
    }

    private InterstitialAdManager(Context c) {
        Log.d("InterstitialAdManager", "creating instance");
        ad = new InterstitialAd(c);
        ad.setAdUnitId(c.getString(R.string.interstitial_ad_unit_id));
    }

    public void requestAd() {
        if(!ad.isLoading()) {
            AdRequest.Builder ar = new AdRequest.Builder();
            ar.setIsDesignedForFamilies(true);
            ad.loadAd(ar.build());
        }
    }

    /**
     * Returns false when nothing was shown, so a caller can go on at once instead of waiting for
     * the close listener.
     */
    public boolean showAd() {
        if(ad.isLoaded() && App.ifShowInterstitialAds()) {
            App.resetTimeFromLastAd();
            ad.show();
            Log.d("InterstitialAdManager", "ad shown");
            return true;
        } else {
            Log.d("InterstitialAdManager", "ad not shown");
            return false;
        }
    }

    public void setOnAdClosedListener(AdListener listener) {
        ad.setAdListener(listener);
    }
}
