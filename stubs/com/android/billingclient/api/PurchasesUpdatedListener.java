// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener
// (Google Play Billing Library, Google Maven only): the listener type snwPayment passes;
// the stand-in BillingClient calls it on the main thread.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
