// Stand-in for com.android.billingclient.api.SkuDetailsResponseListener
// (Google Play Billing Library, Google Maven only): the listener type snwPayment passes;
// the stand-in BillingClient calls it on the main thread.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
