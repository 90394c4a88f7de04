// Stand-in for com.android.billingclient.api.AccountIdentifiers (Google Play Billing Library,
// Google Maven only) under the minified name BillingActivity imports, a_2:
// a = obfuscated account id (the nonce snwPayment sets on the purchase flow).
package com.android.billingclient.api;

public final class a_2 {
    private final String obfuscatedAccountId;

    a_2(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    /** getObfuscatedAccountId. */
    public String a() {
        return obfuscatedAccountId;
    }
}
