// Stands in for the old Consent SDK (com.google.ads.consent, consent-library 1.0.x, not served here), as BaseActivity calls it.
// An update answers, on the main looper, with the static status and EEA flag, which a test may set
// (e.g. status = UNKNOWN, inEeaOrUnknown = true to see the consent dialog). By default the user is
// outside the EEA, so the app starts without a dialog. setConsentStatus records the choice, which the
// next update answers, as the SDK remembers it.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    public static ConsentStatus status = ConsentStatus.UNKNOWN;
    public static boolean inEeaOrUnknown = false;

    private static final ConsentInformation instance = new ConsentInformation();

    private ConsentInformation() {
    }

    public static ConsentInformation getInstance(Context context) {
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus answer = status;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(answer));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        status = consentStatus;
    }
}
