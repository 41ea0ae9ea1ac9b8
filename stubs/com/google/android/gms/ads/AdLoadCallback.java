// Stands in for Google Mobile Ads (com.google.android.gms.ads, not served here): loads complete with a blank ad.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
