/*
 * Runs either a single store purchase or a recovery pass over unconsumed purchases. For each
 * purchase it posts the data to the portal server, consumes the purchase, and opens the page the
 * server returns. onCreate builds the pending-payment dialog and calls mSnwPayment.init(). From
 * then on the snwPayment callbacks drive the flow: onPaymentInit either starts recovery through
 * queryUnconsumedAll, or reads the intent extras and calls setUpBilling, which consumes a matching
 * cached purchase or starts a new purchase. The public static flags are shared by every instance;
 * they block a second purchase start and select recovery mode.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalrivik.portal.R;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.HttpFetcher;
import net.dalrivik.portal.model.HttpResult;
import net.dalrivik.portal.model.UserAgentProvider;
import net.dalrivik.portal.payment.snwPayment;
import net.dalrivik.portal.payment.snwPayment.ConsumeCallback;
import net.dalrivik.portal.payment.snwPayment.PurchaseRecord;
import net.dalrivik.portal.payment.snwPayment.QueryCacheCallback;
import net.dalrivik.portal.payment.snwPayment.Result;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.RunnableTask;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

public class BillingActivity extends Activity implements snwPayment.PaymentCallback {

  /**
   * JSON key in the server response. Its value is a path that gotoUrl appends to ApiUrls.baseUrl.
   */
  private static final String RECEIPT_POST_KEY_RESULT_URL = "redirect_url";   // 結果レスポンスのURL

  /**
   * Form field names under which requestServerPostAsync sends the receipt, token and signature
   * values.
   */
  private static final String RECEIPT_POST_QUERY_KEY_RECIPT = "signedData";
  private static final String RECEIPT_POST_QUERY_KEY_TOKEN = "token";
  private static final String RECEIPT_POST_QUERY_KEY_SIGNATURE = "signature";

  /**
   * Endpoint for every receipt post. The recovery pass appends a query string to it.
   */
  private static final String URL_RECIPT_POST = ApiUrls.baseUrl + "/payment/receiveNotification";
  /**
   * These are static, so they outlive one activity instance. set_billing_start is cleared in
   * onDestroy and after a purchase finishes. While set_billing_start or set_billing_flag is true,
   * onPaymentInit returns before reading the intent.
   */
  public static boolean set_billing_start = false;
  public static boolean set_billing_flag = false;
  /**
   * When true, onPaymentInit runs the recovery pass instead of reading purchase extras.
   */
  public static boolean set_billing_recovery = false;

  /**
   * This activity is passed twice and implements snwPayment.PaymentCallback, so the payment
   * results arrive in the onPayment methods below.
   */
  private snwPayment mSnwPayment = new snwPayment(this, this);
  /**
   * These stay empty strings until onPaymentInit fills them from intent extras. getStringExtra
   * returns null for an extra that is absent.
   */
  private String mItemId = "";
  private String mItemType = "";
  private String mItemToken = "";
  private String mReturnUrl = "";

  /**
   * Shown when a purchase reports state 2. Its button sends the user to mReturnUrl and closes this
   * activity.
   */
  private AlertDialog mPendingGuideDialog;

  // エラーコード
  private static final String ITEM_STATUS_ERROR = "1";
  /**
   * Like ITEM_STATUS_ERROR, these codes are only logged by finishWithError. setUpBilling appends
   * the result ordinal to BILLING_FINISH_ERROR, so a result with ordinal 3 is logged as "4(3)".
   */
  private static final String BILLING_SETUP_ERROR = "2";
  private static final String BILLING_PUBLIC_KEY_ERROR = "3";
  private static final String BILLING_FINISH_ERROR = "4";

  // サーバーへの送信が完了していない未消費購入の件数
  private int mUnconsumedPurchaseRequestPostNum = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Logger.debug("onCreate: " + this.toString());
    Logger.debug("set_billing_start:" + set_billing_start + ",set_billing_flag:" + set_billing_flag);

    // Dialog生成
    mPendingGuideDialog = DialogUtil.createDialog(this,
        getString(R.string.dialog_payment_pending_title),
        getString(R.string.dialog_payment_pending_message),
        getString(R.string.dialog_payment_pending_button), new DialogInterface.OnClickListener() {
          // Dismisses the dialog, opens the return page, then closes the activity, so nothing
          // waits on the pending purchase here.
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            gotoUrl(mReturnUrl);
            finish();
          }
        });

    // Starts the billing connection. The flow continues in onPaymentInit, or in
    // onPaymentConnectError if connecting fails.
    mSnwPayment.init();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Logger.debug("onDestroy");
    // Clearing set_billing_start lets a later instance pass the start guard in onPaymentInit.
    // set_billing_flag is left as it is.
    mSnwPayment.terminate();

    set_billing_start = false;
  }

  /**
   * url is a path relative to ApiUrls.baseUrl, so a redirect_url of "/done" opens baseUrl +
   * "/done".
   */
  private void gotoUrl(final String url) {
    Logger.debug("gotoUrl: " + url);
    Logger.debug("URL : " + url);
    startActivity(makeIntentForWebActivity(ApiUrls.baseUrl + url));
  }

  /**
   * CLEAR_TOP with SINGLE_TOP makes an existing WebActivity in the task come to the front and
   * receive this intent, instead of a new copy being created.
   */
  public Intent makeIntentForWebActivity(final String url) {
    Logger.debug("makeIntentForWebActivity: " + url);
    Intent intent = new Intent();
    intent.setClass(this, WebActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.putExtra("url", url);
    return intent;
  }

  /**
   * The error text goes only to the log. The user sees a fixed bundled asset page, and this
   * activity closes.
   */
  private void finishWithError(final String errorMessage) {
    Logger.debug("finishWithError: " + errorMessage);
    Logger.error("errorMessage : " + errorMessage);
    startActivity(makeIntentForWebActivity("file:///android_asset/0-0-0.html"));
    BillingActivity.this.finish();
  }

  /**
   * Differs from requestSubscriptionBilling only in the false argument. setUpBilling picks this
   * method when mItemType is "inapp".
   */
  private void requestInappBilling() {
    Logger.debug("requestInappBilling: " + mItemId);
    mSnwPayment.startPurchase(mItemId, false, mItemToken, null);
  }

  private void requestSubscriptionBilling() {
    Logger.debug("requestSubscriptionBilling: " + mItemId);
    mSnwPayment.startPurchase(mItemId, true, mItemToken, null);
  }

  /**
   * Looks in the cache first, so that an unconsumed purchase of the same item is settled before
   * any new purchase is started.
   */
  private void setUpBilling() {

    mSnwPayment.queryUnconsumedFromCache("subs".equals(mItemType), new QueryCacheCallback() {
      @Override
      public void onPaymentQueryCache(Result result, List<Purchase> purchases) {
        Logger.debug("onPaymentQueryCache: " + result);
        if (purchases != null) {
          Logger.debug("onPaymentQueryCache: " + purchases.toString());
        }

        // Any result other than Success ends the flow here, with the result's ordinal added to the
        // error code.
        if (result != Result.Success) {
          finishWithError(BILLING_FINISH_ERROR + "(" + result.ordinal() + ")");
          return;
        }

        Purchase matchingPurchase = null;
        if (purchases != null) {
          // Takes the first purchase whose h() list begins with mItemId. Other unconsumed
          // purchases are ignored in this path.
          for (Purchase purchase : purchases) {
            // 指定したIDと一致するものを優先的に消費する
            if (mItemId.equals(purchase.h().get(0))) {
              matchingPurchase = purchase;
              break;
            }
          }
        }
        // 未消費の商品がある場合は、ユーザに自動継続などの確認をすることなく即消費とする
        if (matchingPurchase != null) {

          final Purchase purchase = matchingPurchase;
          // A null a() is turned into an empty token string before the post.
          a_2 oneTimeTokenObj = purchase.a();
          String oneTimeToken = oneTimeTokenObj == null ? "" : oneTimeTokenObj.a();
          requestServerPostAsync(purchase, oneTimeToken, new RequestServerPostAsyncListener() {
            @Override
            public void onRequestServerPostAsync(String ret) {
              // A null response skips consuming. finish() below runs in every case, right after
              // the consume request is made, so gotoUrl in the consume callback is the only page
              // change this branch makes.
              if (ret != null) {
                try {
                  final JSONObject json = new JSONObject(ret);
                  final String url = json.getString(RECEIPT_POST_KEY_RESULT_URL);
                  consumePurchase(purchase, "subs".equals(mItemType), new ConsumeCallback() {
                    @Override
                    public void onPaymentConsume(Result result, String purchaseToken) {
                      Logger.debug("onPaymentConsume: " + result + ", purchaseToken: " + purchaseToken);
                      Logger.debug(result == Result.Success ? "消費成功" : "消費失敗");
                      gotoUrl(url);
                    }
                  });
                } catch (Exception ex) {
                  Logger.error("JSONObject Error", ex);
                }
              }
              BillingActivity.this.finish();
            }
          });
        } else {
          // A null type and an unknown type both just close the activity, without showing the
          // error page.
          if (mItemType != null) {
            if (mItemType.equals("subs")) {
              requestSubscriptionBilling();
            } else if (mItemType.equals("inapp")) {
              requestInappBilling();
            } else {
              Logger.error("billing_item_type ERROR: " + mItemType);
              BillingActivity.this.finish();
            }
          } else {
            Logger.error("billing_item_type ERROR: " + mItemType);
            BillingActivity.this.finish();
          }
        }
      }
    });
  }

  @Override
  public void onPaymentConnectError(Result result) {
    Logger.debug("onPaymentConnectError: " + result);
    mSnwPayment.reconnect();
  }

  @Override
  public void onPaymentInit(Result result) {
    Logger.debug("onPaymentInit: " + result);
    // Only Error_InitFailed ends the flow here. Every other result goes on to recovery or to the
    // purchase start.
    if (result == Result.Error_InitFailed) {
      finishWithError(BILLING_SETUP_ERROR);
    } else {
      if (set_billing_recovery) {
        getPurchasesAll();
      } else {
        // 二重起動対策
        try {

          // Guards against a second start while either static flag is still set, for example when
          // the activity is launched again.
          if (set_billing_start) {
            Logger.debug("onPaymentInit: biling is already started. " + "set_billing_start: " + set_billing_start);
            return;
          } else if (set_billing_flag) {
            Logger.debug("onPaymentInit: biling is already started. " + "set_billing_flag: " + set_billing_flag);
            return;
          }
          // The flags are set before the extras are read, so they stay set even if the catch
          // branch below closes the activity.
          set_billing_flag = true;
          set_billing_start = true;

          Intent thisIntent = getIntent();
          mItemId = thisIntent.getStringExtra("billing_item_id");
          mItemType = thisIntent.getStringExtra("billing_item_type");
          // The extra key is "billing_tokun".
          mItemToken = thisIntent.getStringExtra("billing_tokun");
          mReturnUrl = thisIntent.getStringExtra("billing_return_url");
          Logger.debug("id " + mItemId + " type " + mItemType + " url " + mReturnUrl);
        } catch (Exception ex) {
          Logger.error("BillingActivity Error", ex);
          finishWithError(ITEM_STATUS_ERROR);
          return;
        }
        // Reached only once the flags are set and the extras have been read.
        setUpBilling();
      }
    }
  }

  @Override
  public void onPaymentPurchase(Result result, final Purchase purchase) {
    Logger.debug("onPaymentPurchase: " + result);
    if (result == Result.Success) {
      Logger.debug("------------------------------------------");
      Logger.debug(purchase.toString());
      Logger.debug(purchase.d());
      Logger.debug(purchase.c());
      Logger.debug(purchase.b());
      Logger.debug("skuType: " + mItemType);
      Logger.debug(purchase.h().toString());
      Logger.debug(purchase.f());
      Logger.debug(purchase.g());
      Logger.debug("purchaseState: " + purchase.e());
      Logger.debug("------------------------------------------");

      // State 2 is treated as pending. Only the guide dialog is shown; nothing is posted or
      // consumed.
      if (purchase.e() == 2) {
        // 支払い保留中
        mPendingGuideDialog.show();

      } else {
        // Purchase successful
        requestServerPostAsync(purchase.d(), purchase.g(), mItemToken,
            new RequestServerPostAsyncListener() {
              @Override
              public void onRequestServerPostAsync(String ret) {
                Logger.debug("Purchase successful. ret=" + ret);
                if (ret == null) {
                  Logger.error("ERROR : ret == null ");
                  finishWithError(BILLING_FINISH_ERROR);
                  return;
                }
                final String type = mItemType;
                boolean isSubscription = type.equals("subs");
                try {
                  JSONObject json = new JSONObject(ret);
                  // getBoolean and getString throw when a key is missing, which lands in the catch
                  // below. All three keys must therefore be present before consuming. resultFlag
                  // and purchaseState are only logged and do not gate the consume.
                  boolean resultFlag = json.getBoolean("resultFlag");
                  String purchaseState = json.getString("purchaseState");
                  Logger.debug("resultFlag : " + resultFlag);
                  Logger.debug("purchaseState : " + purchaseState);
                  Logger.debug("redirect_url : " + json.getString("redirect_url"));
                  final String url = new JSONObject(ret).getString("redirect_url");
                  consumePurchase(purchase, isSubscription, new ConsumeCallback() {
                    @Override
                    public void onPaymentConsume(Result result, String purchaseToken) {
                      Logger.debug("onPaymentConsume: " + result + ", purchaseToken: " + purchaseToken);
                      Logger.debug(result == Result.Success ? "消費成功" : "消費失敗");
                      gotoUrl(url);
                      // The flag is cleared only once the consume callback runs or JSON parsing
                      // fails. On the null-response path it stays set until onDestroy.
                      set_billing_start = false;
                      BillingActivity.this.finish();
                    }
                  });
                } catch (Exception ex) {
                  Logger.error("JSONObject Error", ex);
                  set_billing_start = false;
                  BillingActivity.this.finish();
                }
              }
            });
      }
    } else if (result == Result.Error_PaymentCancelled) {
      gotoUrl(mReturnUrl);
      finish();
    } else {
      getPurchasesAll();
    }
  }

  /**
   * The results arrive in onPaymentQueryAll.
   */
  private void getPurchasesAll() {
    Logger.debug("getPurchasesAll");
    mSnwPayment.queryUnconsumedAll();
  }

  @Override
  public void onPaymentQueryAll(Result result, final List<PurchaseRecord> purchaseItems) {
    Logger.debug("onPaymentQueryAll: " + result);
    if (result != Result.Success) {
      // Appends the enum value directly, unlike setUpBilling, which appends an ordinal in
      // parentheses.
      finishWithError(BILLING_FINISH_ERROR + result);
      return;
    }

    // A null list finishes without the error page. An empty list skips the loop, and the check
    // after the loop finishes the activity.
    if (purchaseItems == null) {
      Logger.debug("purchaseItems == null");
      finish();
    } else {
      // The counter starts at the full list size, and each server callback or skipped record lowers
      // it by one. With 3 records the third brings it to 0 and finishes.
      mUnconsumedPurchaseRequestPostNum = purchaseItems.size();
      Logger.debug("onPaymentQueryAll: purchaseItems " + mUnconsumedPurchaseRequestPostNum);
      for (int i = 0; i < purchaseItems.size(); i++) {

        PurchaseRecord record = purchaseItems.get(i);
        final String skuType = record.getType();
        final Purchase purchase = record.getPurchase();
        if (purchase == null) {
          Logger.error("ERROR : purchase == null ");
          mUnconsumedPurchaseRequestPostNum--;
          continue;
        }

        Logger.debug("onPaymentQueryAll() purchase = " + purchase.toString());
        Logger.debug("onPaymentQueryAll() BILLING_RECIPT = " + purchase.d());
        // The text "null" is used only for logging; the post below sends "" instead.
        String onetimeToken = purchase.a() == null ? "null" : purchase.a().a();
        Logger.debug("onPaymentQueryAll() BILLING_ONETIME_TOKEN = " + onetimeToken);
        Logger.debug("onPaymentQueryAll() BILLING_SIGNATURE = " + purchase.g());
        Logger.debug("onPaymentQueryAll() mIsAutoRenewing = " + purchase.j());

        // A record is skipped only when d(), g() and b() are all empty. One with an empty d() and
        // g() but a non-empty b() is still posted.
        if (purchase.d().length() == 0 && purchase.g().length() == 0
            && purchase.b().length() == 0) {
          Logger.error("ERROR : purchase important params are null ");
          mUnconsumedPurchaseRequestPostNum--;
          continue;
        }

        // Tags each post with its index in the list. For example, the third record posts to
        // receiveNotification?recoverPurchaseOrder=2.
        final String nth = "?recoverPurchaseOrder=" + i;

        requestServerPostAsync(purchase.d(), purchase.g(), purchase.a() == null ? "" : purchase.a().a(), nth,
            new RequestServerPostAsyncListener() {
              @Override
              public void onRequestServerPostAsync(String ret) {

                Logger.debug("mUncunsumePurchaseRequestPostNum: " + mUnconsumedPurchaseRequestPostNum);
                if (ret == null) {
                  Logger.error("ERROR : ret == null ");
                } else {
                  Logger.debug("requestServerPostAsync() result: " + ret);
                  try {
                    JSONObject json = new JSONObject(ret);
                    boolean resultFlag = json.getBoolean("resultFlag");
                    String purchaseState = json.getString("purchaseState");
                    Logger.debug("Purchase is Gold use.");
                    Logger.debug("resultFlag : " + resultFlag);
                    Logger.debug("purchaseState : " + purchaseState);
                    Logger.debug("redirect_url : " + json.getString("redirect_url"));

                    // Purchase successful
                    boolean isSubscription = skuType.equals("subs");
                    consumePurchase(purchase, isSubscription, new ConsumeCallback() {
                      @Override
                      public void onPaymentConsume(Result result, String purchaseToken) {
                        Logger.debug("onPaymentConsume: " + result + ", purchaseToken: " + purchaseToken);
                        Logger.debug(result == Result.Success ? "消費成功" : "消費失敗");
                      }
                    });
                  } catch (Exception ex) {
                    Logger.error("JSONObject Error", ex);
                  }
                }

                // Lowered whether the response was null, failed to parse or led to a consume
                // request. The consume result is not waited for.
                mUnconsumedPurchaseRequestPostNum--;
                Logger.debug("mUncunsumePurchaseRequestPostNum: " + mUnconsumedPurchaseRequestPostNum);

                // The counter is reset to 0 so that a later value below zero cannot carry over.
                if (mUnconsumedPurchaseRequestPostNum <= 0) {
                  // 最後のリクエストが処理が完了して
                  mUnconsumedPurchaseRequestPostNum = 0;
                  BillingActivity.this.finish();
                }
              }
            });
      }

      // If every record was skipped, no server callback will lower the counter, so the activity
      // finishes here.
      if (mUnconsumedPurchaseRequestPostNum <= 0) {
        // 送信対象がない場合
        Logger.debug("onPaymentQueryAll: finish");
        finish();
      }

    }
  }

  /**
   * The isSubs value comes from mItemType in the purchase flow and from the record's type in the
   * recovery pass.
   */
  private void consumePurchase(Purchase purchase, boolean isSubs, ConsumeCallback callback) {
    mSnwPayment.consume(purchase, isSubs, callback);
  }

  private interface RequestServerPostAsyncListener {
    void onRequestServerPostAsync(String result);
  }

  /**
   * Takes signed data and signature from the purchase, with the caller's one-time token.
   */
  private static void requestServerPostAsync(Purchase purchase, String nToken, RequestServerPostAsyncListener listener) {
    requestServerPostAsync(purchase.d(), purchase.g(), nToken, listener);
  }

  private static void requestServerPostAsync(String originalJson, String signature, String nToken,
                                             RequestServerPostAsyncListener listener) {
    // An empty nth leaves the endpoint URL with no query string.
    requestServerPostAsync(originalJson, signature, nToken, "", listener);
  }

  private static void requestServerPostAsync(String originalJson, String signature, String nToken, String nth, RequestServerPostAsyncListener listener) {

    // doInBackground builds and sends the post, then returns a Runnable that hands the response to
    // listener. When and where that Runnable runs is up to RunnableTask.
    new RunnableTask<Void>() {

      @Override
      protected Runnable doInBackground(Void... arg0) {
        // Stays null for a null result, a status other than 200, or any exception, so the listener
        // gets null in all of these cases.
        String res = null;
        try {
          Map<String, String> postparam = new HashMap<String, String>();
          postparam.put(RECEIPT_POST_QUERY_KEY_RECIPT, originalJson);
          postparam.put(RECEIPT_POST_QUERY_KEY_TOKEN, nToken);
          postparam.put(RECEIPT_POST_QUERY_KEY_SIGNATURE, signature);

          Logger.debug("POST = " + postparam.toString());

          HttpFetcher request = new HttpFetcher(URL_RECIPT_POST + nth, postparam);
          request.usePostMethod();
          request.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());

          try {
            HttpResult result = request.download();
            if (result == null) {
              Logger.error("Billing response NULL");
            } else if (result.getStatusCode() != HttpURLConnection.HTTP_OK) {
              Logger.error("Billing response ERROR " + result.getStatusCode());
            } else {
              res = new String(result.getBody());
              Logger.debug("REQUEST : " + res);
              Logger.debug("HTTP OK");
            }
          } catch (ConnectTimeoutException e) {
            Logger.error("Billing timeout 1", e);
          } catch (SocketTimeoutException e) {
            Logger.error("Billing SocketTimeoutException", e);
          } catch (Exception e) {
            Logger.error("Billing error", e);
          }
        } catch (Exception e) {
          Logger.error("ERROR " + e.toString());
        }
        final String data = res;
        return new Runnable() {

          @Override
          public void run() {
            // With a null listener the response is dropped.
            if (listener != null) {
              listener.onRequestServerPostAsync(data);
            }
          }
        };
      }
    }.execute();
  }
}
