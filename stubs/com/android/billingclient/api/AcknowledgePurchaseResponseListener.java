// Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener
// (Google Play Billing Library, Google Maven only): the listener type snwPayment passes;
// the stand-in BillingClient calls it on the main thread.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
