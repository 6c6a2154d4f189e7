// Stand-in for Google Mobile Ads' AdMob adapter: only its class is used, to name the network whose
// extras an ad request carries.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
