// Stands in for Play Billing 3.0 (com.android.billingclient.api, not served here): the part BaseActivity calls.
// It answers unpaid: the connection succeeds, no purchase is owned, the asked products' details come
// back, and the purchase flow ends with USER_CANCELED and no purchase (ITEM_ALREADY_OWNED when the product
// is owned). Only a test's own call may add an owned or pending purchase, through ownedPurchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    /** Test hook: the purchases the store reports as owned (empty unless a test adds some). */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(ownedPurchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) purchase.acknowledged = true;
        }
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) details.add(new SkuDetails(sku));
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** Ends with USER_CANCELED and no purchase; ITEM_ALREADY_OWNED when the store holds a purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int code = ownedPurchases.isEmpty() ? BillingResponseCode.USER_CANCELED : BillingResponseCode.ITEM_ALREADY_OWNED;
        main.post(() -> listener.onPurchasesUpdated(new BillingResult(code), null));
        return new BillingResult(BillingResponseCode.OK);
    }
}
