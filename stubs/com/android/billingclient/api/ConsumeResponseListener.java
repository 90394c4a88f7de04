// Stand-in for com.android.billingclient.api.ConsumeResponseListener
// (Google Play Billing Library, Google Maven only): the listener type snwPayment passes;
// the stand-in BillingClient calls it on the main thread.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
