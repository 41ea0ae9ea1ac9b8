// Stands in for the old Consent SDK (com.google.ads.consent, consent-library 1.0.x, not served here), as BaseActivity calls it.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
