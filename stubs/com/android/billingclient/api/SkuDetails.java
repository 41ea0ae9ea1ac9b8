// Stands in for Play Billing 3.0 (com.android.billingclient.api, not served here): the part BaseActivity calls.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
