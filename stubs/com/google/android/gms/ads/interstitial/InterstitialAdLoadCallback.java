// Stands in for Google Mobile Ads (com.google.android.gms.ads, not served here): loads complete with a blank ad.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
