// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library, Google Maven
// only): a purchase read from its Play purchase JSON and signature. It has the named getters
// snwPayment calls and the minified ones BillingActivity calls:
// a = account identifiers (a_2), b = purchase token, c = order id, d = original JSON,
// e = purchase state (PurchaseState), f = package name, g = signature, h = product ids,
// j = auto-renewing.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;
    /** Set by the stand-in BillingClient when the purchase is acknowledged. */
    boolean acknowledged;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
        this.acknowledged = json.optBoolean("acknowledged", false);
    }

    /** Maps the JSON purchaseState (0 purchased, 4 pending) onto PurchaseState. */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 0)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    /** getAccountIdentifiers: null when the purchase carries no obfuscated account id. */
    public a_2 a() {
        String accountId = json.optString("obfuscatedAccountId", null);
        return accountId == null ? null : new a_2(accountId);
    }

    /** getPurchaseToken. */
    public String b() {
        return getPurchaseToken();
    }

    /** getOrderId. */
    public String c() {
        return json.optString("orderId");
    }

    /** getOriginalJson. */
    public String d() {
        return originalJson;
    }

    /** getPurchaseState. */
    public int e() {
        return getPurchaseState();
    }

    /** getPackageName. */
    public String f() {
        return json.optString("packageName");
    }

    /** getSignature. */
    public String g() {
        return signature;
    }

    /** getSkus: the product ids, from "productIds" or the single "productId". */
    public List<String> h() {
        List<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    /** isAutoRenewing. */
    public boolean j() {
        return json.optBoolean("autoRenewing");
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
