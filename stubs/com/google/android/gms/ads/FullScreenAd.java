// Stands in for Google Mobile Ads (com.google.android.gms.ads, not served here): loads complete with a blank ad.
// The blank full-screen ad behind AppOpenAd and InterstitialAd: shown, it reports showed then dismissed
// on the main looper, to the callback set by then.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    /** Runs the given step on the main looper, as the SDK's callbacks do. */
    protected static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
