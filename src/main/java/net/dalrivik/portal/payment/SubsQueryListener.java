/*
 * Finishes the query chain started by InappQueryListener. It reads the subscription purchases and
 * adds each one that is PURCHASED but not yet acknowledged to the list the in-app step already
 * filled. It then reports the combined list to the payment's callback. The payment and the list
 * are reached only through the stored InappQueryListener. A non-OK result reports
 * Error_QueryCacheFailed with a null list, so in-app records already gathered are not delivered.
 */
package net.dalrivik.portal.payment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import net.dalrivik.portal.util.Logger;

import java.util.List;

class SubsQueryListener implements PurchasesResponseListener {

    final InappQueryListener inappListener;

    SubsQueryListener(final InappQueryListener _inappListener) {
        inappListener = _inappListener;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult _result, List<Purchase> _list) {
        Logger.log("onQueryPurchasesResponse(SUBS) code: " + _result.getResponseCode() + ", mes: " + _result.getDebugMessage());
        if(_result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // エラー
            snwPayment.getListener(inappListener.payment)
                    .onPaymentQueryAll(snwPayment.Result.Error_QueryCacheFailed, null);
            return;
        }
        Logger.log("onQueryPurchasesResponse(SUBS): list: " + _list.size());
        // SUBS：購入完了商品・未消化商品を抽出
        for(Purchase purchase : _list)
        {
            // Example: given three subscriptions, one pending, one purchased and acknowledged, and
            // one purchased and not acknowledged, only the last is added.
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // 購入完了商品
                if(!purchase.isAcknowledged()) {
                    // 未消化商品のみ抽出
                    inappListener.purchases.add(inappListener.payment.new PurchaseRecord("subs", purchase));
                }
            }
        }

        // INAPP/SUBS の結果を通知
        snwPayment.getListener(inappListener.payment)
                .onPaymentQueryAll(snwPayment.Result.Success, inappListener.purchases);
    }
}
