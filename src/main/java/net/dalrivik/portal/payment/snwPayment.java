/*
 * Wraps the Play Billing client for one Activity and reports outcomes through the PaymentCallback
 * given at construction. init builds the client and connects; startPurchase looks up one item's
 * details and opens the purchase flow, whose outcome comes back in onPurchasesUpdated.
 * queryUnconsumedAll chains an in-app and a subscription query through InappQueryListener and
 * SubsQueryListener. queryUnconsumedFromCache queries one type, and consume either consumes an
 * in-app purchase or acknowledges a subscription, with pendingToken allowing one acknowledgement
 * at a time. init must run first: the public calls return without any callback while the client is
 * null, and terminate puts it back to null.
 */
package net.dalrivik.portal.payment;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import net.dalrivik.portal.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class snwPayment implements PurchasesUpdatedListener {

    /**
     * Outcome codes passed to the callbacks; the methods below map billing response codes onto
     * these values.
     */
    public enum Result {
        Success,                        // 成功
        Error_InitFailed,               // 初期化失敗
        Error_NotReady,                 // 未初期化
        Error_PaymentCancelled,         // 決済キャンセル
        Error_PaymentAlreadyOwned,      // 決済失敗(すでに購入済み)
        Error_PaymentClientInvalid,     // 決済失敗(クライアント不正)
        Error_QueryCacheFailed,         // クエリ失敗(キャッシュから取得)
        Error_QueryHistoryFailed,       // クエリ失敗(サーバから取得)
        Error_ConsumeNotOwned,          // 消費失敗(すでに未所持)
        Error_ConsumeFailed,            // 消費失敗
        Error_ConsumeRequestNumOver,    // 消費失敗(同時リクエスト数超過)
        Error_NotPurchased,             // 未購入の商品を消費しようとした
        Error_Disconnected,             // 初期化完了前に接続が切れた
        Error_ReconnectFailed,          // 再初期化失敗
    }

    /**
     * Inner (non-static) class, so the query listeners create records through a snwPayment
     * instance with payment.new; they set type to "inapp" or "subs".
     */
    public class PurchaseRecord {
        private String type;
        private Purchase purchase;

        PurchaseRecord(String _type, Purchase _purchase) {
            type = _type;
            purchase = _purchase;
        }
        public Purchase getPurchase() { return purchase; }
        public String getType() { return type; }
    }

    /**
     * Long-lived listener: onPaymentInit gets the setup result of init, onPaymentPurchase gets
     * each purchase result, onPaymentQueryAll ends queryUnconsumedAll, and onPaymentConnectError
     * reports disconnects and failed reconnects.
     */
    public interface PaymentCallback {
        void onPaymentInit(Result result);
        void onPaymentPurchase(Result result, Purchase purchase);
        void onPaymentQueryAll(Result result, List<PurchaseRecord> purchases);
        void onPaymentConnectError(Result result);
    }

    /**
     * Unlike PaymentCallback, this and ConsumeCallback are passed per call and receive only that
     * call's result.
     */
    public interface QueryCacheCallback {
        void onPaymentQueryCache(Result result, List<Purchase> purchases);
    }

    public interface ConsumeCallback {
        void onPaymentConsume(Result result, String purchaseToken);
    }

    private Activity activity;
    private PaymentCallback listener;
    /**
     * Token of the subscription acknowledgement now in flight, or null when none is running; while
     * it is set, another SUBS consume is refused with Error_ConsumeRequestNumOver.
     */
    private String pendingToken = null;
    private BillingClient billingClient;

    public snwPayment(Activity _activity, PaymentCallback _listener) {
        activity = _activity;
        listener = _listener;
    }

    /**
     * Static accessors let InappQueryListener and SubsQueryListener, in the same package, reach
     * the private listener and billing client.
     */
    static PaymentCallback getListener(snwPayment payment) {
        return payment.listener;
    }

    static BillingClient getBillingClient(snwPayment payment) {
        return payment.billingClient;
    }

    public void init() {
        // This object is registered as the PurchasesUpdatedListener, so flows launched by
        // startPurchase report back to onPurchasesUpdated. enablePendingPurchases lets purchases
        // arrive in a pending state, which is why the query code keeps only PURCHASED ones.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        Logger.log("Init: " + billingClient);
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        Logger.log("onBillingSetupFinished code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());
                        
                        // 初期化処理：成功、失敗を通知
                        Result result = Result.Error_InitFailed;
                        // Any response code other than OK is reported as Error_InitFailed.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            result = Result.Success;
                        }
                        listener.onPaymentInit(result);
                    }
                    @Override
                    public void onBillingServiceDisconnected() {
                        // Google Play サービスとの接続が切れたら呼び出される
                        Logger.error("onBillingServiceDisconnected");
                        // A drop is reported through onPaymentConnectError, not onPaymentInit; the
                        // caller can then use reconnect, which reuses this client.
                        listener.onPaymentConnectError(Result.Error_Disconnected);
                    }
                });
    }

    /**
     * Does nothing if init has not run or the client is already ready. Unlike init, it reports
     * only failure, so a successful reconnect produces no callback at all.
     */
    public void reconnect() {
        if(billingClient != null) {
            if (!billingClient.isReady()) {
                billingClient.startConnection(
                        new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                Logger.log("Reconnect::onBillingSetupFinished code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    listener.onPaymentConnectError(Result.Error_ReconnectFailed);
                                }
                            }
                            @Override
                            public void onBillingServiceDisconnected() {
                                Logger.error("Reconnect::onBillingServiceDisconnected");
                                listener.onPaymentConnectError(Result.Error_Disconnected);
                            }
                        });
            }
        }
    }

    public void terminate() {
        Logger.log("Term: " + billingClient);
        // Clearing the field sends later calls to their null checks, where they return quietly;
        // init has to run again before billing can be used.
        if(billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /* Purchase（購入・再購入） */
    public void startPurchase(final String sku, boolean sub, final String appUserName, final String profileID) {
        Logger.log("Purchase: " + sku + ", " + sub + ", " + appUserName + ", " + profileID);
        // A null client returns with no callback, while a client that is built but not ready
        // reports Error_NotReady through onPaymentPurchase.
        if (billingClient == null) {
            Logger.error("billingClient == null");
            return;
        }
        if (!billingClient.isReady()) {
            Logger.error("billingClient is not Ready");
            listener.onPaymentPurchase(Result.Error_NotReady, null);
            return;
        }
        // SkuDetailsParams
        List<String> skus = new ArrayList<>();
        skus.add(sku);
        // The sub flag chooses the SUBS or INAPP product type; the lookup must match the type the
        // item was registered under, or it finds no details.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(skus).setType(sub ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Logger.log("onSkuDetailsResponse code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());
                // An OK response with a null or empty detail list takes the else branch, just as a
                // failed response does.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    // フェーズ: SkuDetails 取得完了
                    SkuDetails skuDetails = skuDetailsList.get(0);
                    Logger.log("skuDetails: " + skuDetails.toString());

                    // 決済を開始
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails);
                    // The account and profile ids are optional; a null value leaves that field
                    // unset on the flow.
                    if (appUserName != null) {
                        builder = builder.setObfuscatedAccountId(appUserName);
                    }
                    if (profileID != null) {
                        builder = builder.setObfuscatedProfileId(profileID);
                    }
                    BillingFlowParams flowParams = builder.build();
                    // The outcome of the flow is not handled here; it arrives in
                    // onPurchasesUpdated.
                    billingClient.launchBillingFlow(activity, flowParams);
                } else {
                    // SkuDetails 取得失敗（商品一覧リスト取得失敗）
                    // → 摘要完了通知
                    listener.onPaymentPurchase(Result.Error_PaymentClientInvalid, null);
                }
            }
        });
    }

    /* QueryUnconsumedAll（未消化Purchase一覧取得） */
    public void queryUnconsumedAll() {
        Logger.log("QueryUnconsumedAll");

        // Unlike startPurchase, there is no ready check; only a null client is refused, and it
        // gets no callback.
        if (billingClient == null) {
            Logger.error("billingClient == null");
            return;
        }
        // A fresh list per call keeps the records of separate queries apart; both listener steps
        // append to it before it is delivered.
        final List list = new ArrayList<PurchaseRecord>();
        InappQueryListener inappListener = new InappQueryListener(this, list);
        // Only starts the chain; the subscription query and the final onPaymentQueryAll call
        // happen inside the listeners.
        billingClient.queryPurchasesAsync("inapp", inappListener);
    }

    /* QueryUnconsumedFromCache（未消化Purchase一覧取得・キャッシュから取得） */
    public void queryUnconsumedFromCache(boolean sub, final QueryCacheCallback callback) {
        Logger.log("QueryUnconsumedFromCache: " + sub);

        if (billingClient == null) {
            Logger.error("billingClient == null");
            return;
        }

        billingClient.queryPurchasesAsync( sub ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Logger.log("onQueryPurchasesResponse code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());
                        // On failure the callback gets a null list, never a partial one.
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            // 取得失敗
                            callback.onPaymentQueryCache(Result.Error_QueryCacheFailed, null);
                            return;
                        }
                        Logger.log("list.size: " + list.size());
                        // Success comes with a null list in two cases, when nothing was returned
                        // and when nothing is unacknowledged; otherwise the list is non-empty, so
                        // callers never receive an empty list.
                        if (list.size() <= 0) {
                            // 購入商品なし
                            callback.onPaymentQueryCache(Result.Success, null);
                            return;
                        }

                        // 未消化商品を抽出
                        List<Purchase> purchaseList = new ArrayList<Purchase>();
                        for (Purchase purchase : list) {
                            // Unlike the in-app step of queryUnconsumedAll, in-app purchases here
                            // are also filtered by isAcknowledged, for both types.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // 購入完了
                                if (!purchase.isAcknowledged()) {
                                    // 未消費
                                    purchaseList.add(purchase);
                                }
                            }
                        }
                        if (purchaseList.size() == 0) {
                            // 未消費商品はなし
                            purchaseList = null;
                        }
                        callback.onPaymentQueryCache(Result.Success, purchaseList);
                    }
                });

        return;
    }

    /* Consume（商品消化） */
    public void consume(Purchase purchase, boolean sub, final ConsumeCallback callback)
    {
        // purchase must not be null: it is dereferenced here, before any check.
        Logger.log("Consume: " + purchase.toString() + ", " + sub);
        // 未初期化チェック
        if(billingClient == null) {
            // A null client returns with no callback, unlike the not-ready case below.
            Logger.error("billingClient == null");
            return;
        }

        // The token is read before the checks so that every error callback after this point can
        // pass it back.
        final String token = purchase.getPurchaseToken();

        // 未初期化チェック
        if(!billingClient.isReady()) {
            Logger.error("billingClient is not Ready");
            callback.onPaymentConsume(Result.Error_NotReady, token);
            return;
        }

        // ステータスチェック
        if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Logger.error("purchase State is not PURCHASED");
            callback.onPaymentConsume(Result.Error_NotPurchased, token);
            return;
        }

        // In-app items are consumed, which lets them be bought again; subscriptions are only
        // acknowledged.
        if (!sub) {
            // INAPP：消費
            Logger.log("Consume: INAPP");
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(token).build();
            ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    Logger.log("onConsumeResponse(INAPP) code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());
                    // The token captured before the call is reported, not the purchaseToken
                    // argument of the response.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // 消費完了
                        callback.onPaymentConsume(Result.Success, token);
                        return;
                    }
                    // ITEM_NOT_OWNED gets its own code, so the caller can tell an item that is
                    // already gone from other failures.
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        // 未所持
                        callback.onPaymentConsume(Result.Error_ConsumeNotOwned, token);
                        return;
                    }
                    // その他エラー → 失敗扱い
                    callback.onPaymentConsume(Result.Error_ConsumeFailed, token);
                }
            };
            // Consume
            billingClient.consumeAsync(consumeParams, consumeListener);
        }
        else {
            // SUBS：Acknowledge
            Logger.log("Consume: SUBS");
            // Only one acknowledgement may be pending at a time; this refusal passes null instead
            // of the token.
            if (pendingToken != null) {
                // すでに Acknowledge 実行中
                Logger.error("Consume: Error_ConsumeRequestNumOver");
                callback.onPaymentConsume(Result.Error_ConsumeRequestNumOver, null);
                return;
            }
            // Set before the request is sent, so a second SUBS consume made before the response
            // arrives is refused.
            pendingToken = token;
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token).build();
            AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Logger.log("onAcknowledgePurchaseResponse: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                    // The response reads the shared pendingToken rather than the token captured
                    // for this call.
                    String inFlightToken = pendingToken;
                    int result_code = billingResult.getResponseCode();
                    // If no token is pending, the response is dropped with no callback.
                    if (inFlightToken == null) {
                        Logger.log("onAcknowledgePurchaseResponse: purchaseToken == null");
                        return;
                    }
                    // Cleared before the callback runs, so the callback itself can start the next
                    // SUBS consume.
                    pendingToken = null;
                    // Response codes map the same way as the in-app path: OK to Success,
                    // ITEM_NOT_OWNED to Error_ConsumeNotOwned, anything else to
                    // Error_ConsumeFailed.
                    if (result_code == BillingClient.BillingResponseCode.OK) {
                        // 消費完了
                        callback.onPaymentConsume(Result.Success, inFlightToken);
                        return;
                    }
                    if (result_code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                        // 未所持
                        callback.onPaymentConsume(Result.Error_ConsumeNotOwned, inFlightToken);
                        return;
                    }
                    // その他エラー → 失敗扱い
                    callback.onPaymentConsume(Result.Error_ConsumeFailed, inFlightToken);
                }
            };
            // Acknowledge
            billingClient.acknowledgePurchase(acknowledgeParams, acknowledgeListener);
        }
    }

    /* 購入完了時トランザクションのコールフック */
    @Override
    public void onPurchasesUpdated(
            BillingResult billingResult,
            List<Purchase> purchases) {
        // Receives the result of every flow launched through this client. The purchase state is
        // not checked here, so a purchase still pending is also reported as Success.
        int result_code = billingResult.getResponseCode();

        Logger.log("onPurchasesUpdated code: " + billingResult.getResponseCode() + ", mes: " + billingResult.getDebugMessage());

        // 状態チェック
        if (result_code == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            // onPaymentPurchase runs once for each purchase; for example, a list of two purchases
            // gives two Success callbacks.
            for (Purchase purchase : purchases) {
                // ユーザーが支払いを完了した
                listener.onPaymentPurchase(Result.Success, purchase);
            }
        } else if (result_code == BillingClient.BillingResponseCode.USER_CANCELED) {
            // ユーザーが支払いをキャンセルした
            listener.onPaymentPurchase(Result.Error_PaymentCancelled, null);
        } else if (result_code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // ユーザーが支払い済みの商品を再購入しようとした
            listener.onPaymentPurchase(Result.Error_PaymentAlreadyOwned, null);
        } else {
            // ある種のエラーが発生
            listener.onPaymentPurchase(Result.Error_PaymentClientInvalid, null);
        }
    }
}
