// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library, Google
// Maven only), with the calls snwPayment and its query listeners make. There is no Play Store
// here, so it answers unpaid: no purchase exists and a launched purchase flow ends as cancelled by
// the user, unless a test's own call to addTestPurchase has set a purchase. Such a purchase is
// then what queryPurchasesAsync returns for its type and what a billing flow launched for its SKU
// delivers through the PurchasesUpdatedListener; consumeAsync removes it, acknowledgePurchase
// marks it acknowledged. A purchase a test sets with buyInNextFlow exists only once a billing
// flow for its SKU and type delivers it, as one the user makes in Play's purchase screen. Every
// callback is posted to the main thread, as the real library runs them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // This stub ignores the call, and no purchase is ever reported as pending.
            return this;
        }

        public BillingClient build() {
            // This stub does no listener check, so a null listener fails only when a flow delivers
            // its result. The Billing Library's build throws IllegalArgumentException when no
            // PurchasesUpdatedListener is set.
            return new BillingClient(listener);
        }
    }

    /** A purchase set by a test, with the product type it was bought as. */
    private static final class Owned {
        final String type;
        final Purchase purchase;

        Owned(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }

    private static final List<Owned> owned = new ArrayList<>();
    private static Owned nextFlow;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook: makes a purchase exist, of skuType "inapp" or "subs", from the Play purchase JSON
     * and its signature. Only a test calls this.
     */
    public static void addTestPurchase(String skuType, String originalJson, String signature)
            throws JSONException {
        Purchase purchase = new Purchase(originalJson, signature);
        synchronized (owned) {
            owned.add(new Owned(skuType, purchase));
        }
    }

    /**
     * Test hook: the purchase the user makes in the next billing flow launched for its SKU and
     * type; it exists from then on. Only a test calls this.
     */
    public static void buyInNextFlow(String skuType, String originalJson, String signature)
            throws JSONException {
        Purchase purchase = new Purchase(originalJson, signature);
        synchronized (owned) {
            nextFlow = new Owned(skuType, purchase);
        }
    }

    /** Test hook: removes every purchase set by addTestPurchase or buyInNextFlow. */
    public static void clearTestPurchases() {
        synchronized (owned) {
            owned.clear();
            nextFlow = null;
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // In this stub, setup always succeeds and ready is true before the callback runs.
        // onBillingServiceDisconnected is never called, unlike the Billing Library, where setup
        // can fail and the service can drop.
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        if (!ready) {
            post(() -> detailsListener.onSkuDetailsResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        // This stub makes details for every SKU asked for, even one that does not exist. The
        // Billing Library returns details only for products defined in Play.
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /**
     * Delivers the test's purchase of this SKU and type if there is one (the one set by
     * buyInNextFlow first), else a cancel by the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        Purchase found = null;
        synchronized (owned) {
            if (nextFlow != null && nextFlow.type.equals(params.skuDetails.type)
                    && nextFlow.purchase.h().contains(params.skuDetails.sku)) {
                owned.add(0, nextFlow);
                nextFlow = null;
            }
            // In this stub, a purchase that is still owned is delivered again with OK. Play
            // answers ITEM_ALREADY_OWNED when an in-app product that was not consumed is bought
            // again.
            for (Owned o : owned) {
                if (o.type.equals(params.skuDetails.type) && o.purchase.h().contains(params.skuDetails.sku)) {
                    found = o.purchase;
                    break;
                }
            }
        }
        final Purchase purchase = found;
        post(() -> {
            if (purchase != null) {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        if (!ready) {
            post(() -> responseListener.onQueryPurchasesResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<Purchase>()));
            return;
        }
        final List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Owned o : owned) {
                if (o.type.equals(skuType)) {
                    list.add(o.purchase);
                }
            }
        }
        post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.purchaseToken;
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (owned) {
                for (Owned o : owned) {
                    if (o.purchase.getPurchaseToken().equals(token)) {
                        owned.remove(o);
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        }
        final BillingResult res = result(code);
        post(() -> consumeListener.onConsumeResponse(res, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener ackListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!ready) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (owned) {
                for (Owned o : owned) {
                    if (o.purchase.getPurchaseToken().equals(params.purchaseToken)) {
                        o.purchase.acknowledged = true;
                        code = BillingResponseCode.OK;
                        break;
                    }
                }
            }
        }
        final BillingResult res = result(code);
        post(() -> ackListener.onAcknowledgePurchaseResponse(res));
    }

    /** Runs a callback on the main thread. */
    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "stand-in billing: code " + code);
    }
}
