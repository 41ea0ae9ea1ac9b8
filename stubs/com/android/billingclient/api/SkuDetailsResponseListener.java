// Stands in for Play Billing 3.0 (com.android.billingclient.api, not served here): the part BaseActivity calls.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
