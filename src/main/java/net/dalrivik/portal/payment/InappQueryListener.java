/*
 * Runs the first of two chained purchase queries. It takes the in-app purchase list from the
 * billing client and copies each PURCHASED entry into the shared list as an "inapp"
 * PurchaseRecord. It then starts the subscription query, handing itself to a SubsQueryListener. A
 * non-OK result ends the chain at once with Error_QueryCacheFailed and a null list, so the
 * subscription query never runs.
 */
package net.dalrivik.portal.payment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import net.dalrivik.portal.util.Logger;

import java.util.List;

class InappQueryListener implements PurchasesResponseListener {

    final snwPayment payment;
    /**
     * Result list created by queryUnconsumedAll; it is filled here, then by SubsQueryListener, and
     * the same object is passed to the callback.
     */
    final List purchases;

    InappQueryListener(final snwPayment _payment, final List _list) {
        payment = _payment;
        purchases = _list;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult _result, List<Purchase> _list) {
        Logger.log("onQueryPurchasesResponse(INAPP) code: " + _result.getResponseCode() + ", mes: " + _result.getDebugMessage());
        if (_result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            snwPayment.getListener(payment).onPaymentQueryAll(snwPayment.Result.Error_QueryCacheFailed, null);
            return;
        }
        Logger.log("onQueryPurchasesResponse(INAPP): list: " + _list.size());
        // INAPP：購入完了商品を抽出
        for(Purchase purchase : _list)
        {
            // Pending and other states are skipped, but unlike the subscription step, acknowledged
            // in-app purchases are kept as well.
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // 購入完了商品
                purchases.add(payment.new PurchaseRecord("inapp", purchase));
            }
        }
        // SUBS のクエリ
        snwPayment.getBillingClient(payment).queryPurchasesAsync(BillingClient.SkuType.SUBS, new SubsQueryListener(this));
    }
}
