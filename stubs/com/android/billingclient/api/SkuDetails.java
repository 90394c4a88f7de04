// Stand-in for com.android.billingclient.api.SkuDetails (Google Play Billing Library, Google
// Maven only): the product details the stand-in BillingClient answers for a requested SKU (its id
// and type; there is no store catalogue with prices here).
package com.android.billingclient.api;

public final class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    @Override
    public String toString() {
        return "SkuDetails: {\"productId\":\"" + sku + "\",\"type\":\"" + type + "\"}";
    }
}
