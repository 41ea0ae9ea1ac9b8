// Stands in for Play Billing 3.0 (com.android.billingclient.api, not served here): the part BaseActivity calls.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
