// Stands in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads, not served here): named only
// as the key of the network extras bundle ("npa" = "1") in AdRequest.Builder.addNetworkExtrasBundle.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
