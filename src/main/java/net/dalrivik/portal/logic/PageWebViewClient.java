/*
 * Drives the main portal WebView. It decides which navigations stay in the view, go to other apps,
 * are redirected, or move to a new WebActivity. For a WebActivity host, each page start and finish
 * updates the header, footer, menu, background color, BGM and sound settings and notifies
 * registered listeners. headerFooterFlag carries state from onPageStarted to onPageFinished: the
 * start decides whether a page should get the bars, and the finish shows them. clearHistory and
 * clearHistoryUrl form a two-step history wipe across page finishes.
 */
package net.dalrivik.portal.logic;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.R;
import net.dalrivik.portal.activity.BasePortalActivity;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.OneTimeTokenDb;
import net.dalrivik.portal.service.PortalAudioService;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.Logger;

public class PageWebViewClient extends WebViewClient {

    /**
     * index is the slot number the add method returned, so one listener object registered twice
     * can tell its calls apart.
     */
    public interface PageListener {
        void onPageEvent(WebView webView, String url, int index);
    }

    private BasePortalActivity activity;

    /**
     * Removed listeners leave null slots, and the lists never shrink, so indices handed out
     * earlier stay valid.
     */
    private List<PageListener> mStartListenerList = new ArrayList<PageListener>();
    private List<PageListener> mFinishListenerList = new ArrayList<PageListener>();

    /**
     * Set in onPageStarted for bar-bearing pages other than top, noHeaderUrl and teamroom, and
     * read in onPageFinished to show the header and footer.
     */
    private boolean headerFooterFlag = false;
    private long receive_error_time = 0;

    private OneTimeTokenDb oneTimeTokenDao;

    public PageWebViewClient(BasePortalActivity activity) {
        super();
        this.activity = activity;
    }

    private void resetBackgroundColor(WebView webView,String url){
        Uri uri = Uri.parse(url);
        String origin = uri.getScheme() + "://" + uri.getHost();
        if(origin.equals(ApiUrls.baseUrl) || origin.equals(ApiUrls.altBaseUrl) || origin.equals("file://")){
            webView.setBackgroundColor(Color.rgb(33, 33, 33));
        }else{
            webView.setBackgroundColor(Color.WHITE);
        }
    }

    public int addLoadStartListener(PageListener listener) {
        mStartListenerList.add(listener);
        // Returns the new slot's position, for example 2 for the third listener added.
        return mStartListenerList.size() - 1;
    }

    public void removeLoadStartListener(int index) {
        // set(index, null) instead of remove keeps later listeners at their indices; an index
        // never handed out throws IndexOutOfBoundsException.
        mStartListenerList.set(index, null);
    }

    public int addLoadFinishListener(PageListener listener) {
        mFinishListenerList.add(listener);
        return mFinishListenerList.size() - 1;
    }

    public void removeLoadFinishListener(int index) {
        mFinishListenerList.set(index, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {  //新しいURLをwebViewが読み込む前にinterceptするviewか
        Logger.debug("shouldOverrideUrlLoading:" + url);
        // These three custom schemes are given to whatever app handles ACTION_VIEW; when none
        // exists the error is only logged, and the WebView still drops the URL.
        if (url.startsWith("control-auoneidsetting://") ||
            url.startsWith("ast-servicestart://") ||
            url.startsWith("auonemkt://")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                webView.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                Logger.error(e);
            }
            return true;
        }

        // Header and footer pages are never loaded in this view.
        if (url.indexOf("/header") != -1 || url.indexOf("/footer") != -1) {
            webView.stopLoading();
            return true;
        }

        // When devRedirect is off every URL takes this branch; when it is on, any URL outside the
        // listed base-URL paths is replaced by devIndex.
        if (!AppFlags.devRedirect ||
                url.equals(ApiUrls.baseUrl + "/auth/login") ||
                url.startsWith(ApiUrls.baseUrl + "/gpAuth") ||
                url.startsWith(ApiUrls.baseUrl + "/top") ||
                url.startsWith(ApiUrls.baseUrl + "/anotherItem/") ||
                url.startsWith(ApiUrls.baseUrl + "/gold/") ||
                url.startsWith(ApiUrls.baseUrl + "/anotherGameapp/")) {
            webView.requestFocus();

            // A nonzero carrier ID is appended as a query, for example id 3 turns .../carrierId
            // into .../carrierId?carrier_id=3, which no longer ends with /carrierId and so does
            // not loop; a zero ID loads the URL unchanged.
            if (url.endsWith("/carrierId")) {
                if (DialogUtil.getCarrierId(activity) != 0) {
                    String urlWithCarrierId = url + "?carrier_id=" + DialogUtil.getCarrierId(activity);
                    webView.stopLoading();
                    webView.loadUrl(urlWithCarrierId);
                    return true;
                }
            }else if(url.endsWith("/auth/login")) {
                // Inside a WebActivity the login page loads in place; otherwise a new WebActivity
                // takes the URL, this activity finishes, and the method still ends at the default
                // return below.
                if(activity instanceof WebActivity) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                Intent i = activity.makeIntentForWebActivity(url);
                activity.startActivity(i);
                activity.finish(Activity.RESULT_OK);

            }else if (url.startsWith(ApiUrls.baseUrl + "/gameapp/adjustmentResults")) {
                if(activity instanceof WebActivity) {
                    return super.shouldOverrideUrlLoading(webView, url);
                }
                Intent i = activity.makeIntentForWebActivity(url);
                // clear_view is passed to the new WebActivity along with the URL.
                i.putExtra("clear_view", true);
                activity.startActivity(i);
                activity.finish(Activity.RESULT_OK);
            }else if(url.matches(".*machine_id.*") && url.startsWith(ApiUrls.MACHINE_ID_URL)) {  // machine_id付きのURLではキャッシュを消す
                webView.clearCache(true);
            }
        } else {
            webView.loadUrl(ApiUrls.baseUrl + "/anotherGameapp/devIndex");
            return true;
        }

        // The default returns false, so the WebView loads the URL itself.
        return super.shouldOverrideUrlLoading(webView, url);    //WebViewClientはデフォルト実装
    }


    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
      // Logout outside a WebActivity is reopened in a new WebActivity, and nothing else in this
      // method runs.
      if(url.equals(ApiUrls.baseUrl +"/logout")&&!(activity instanceof WebActivity)) {
        Intent i = activity.makeIntentForWebActivity(url);
        i.putExtra("clear_view", true);
        activity.startActivity(i);
        activity.finish(Activity.RESULT_OK);
        return;
      }
        super.onPageStarted(webView, url, favicon);
        // Everything below runs only for a WebActivity host and only for the WebView whose id is
        // R.id.WebView.
        if(activity instanceof WebActivity && (R.id.WebView) == webView.getId()){
            ((WebActivity)activity).setCurrentUrl(url);

            if(url.matches(".*token.*") && url.matches(".*game_transaction_id.*") && url.startsWith(ApiUrls.baseUrl + "/gameapp/adjusted")){   // /gameapp/adjusted 画面ではヘッダー・フッターを隠す
                activity.findViewById(R.id.alertForceAdjusted_textview).setVisibility(View.GONE);
                ((WebActivity)activity).goneHeader();
                ((WebActivity)activity).goneFooter();
               String  token = Uri.parse(url).getQueryParameter("token");
                oneTimeTokenDao = new OneTimeTokenDb(activity.getApplicationContext());
                Logger.debug(" String:token:="+token);
                // A nonzero result from checkDuplicate ends the method here, skipping the
                // background, listener, BGM and bar updates below.
                long result = oneTimeTokenDao.checkDuplicate(Long.parseLong(token));
                Logger.debug("result:="+result+"　String::token:="+token+"Long::token"+Long.parseLong(token));
                if(result != 0){
                    return;
                }
            }

            resetBackgroundColor(webView,url);

            // Null slots left by removal are skipped, and each listener receives its own index.
            for (int i = 0; i < mStartListenerList.size(); i++) {
                PageListener listener = mStartListenerList.get(i);
                if (listener != null) {
                    listener.onPageEvent(webView, url, i);
                }
            }

            if (AppFlags.debugLevel != 0) {
                Logger.showDebug(activity, url);
            }
            // The server timestamp from the activity goes with the URL to the BGM switch.
            long serverTimeStamp = ((WebActivity)activity).getCurrentServerTimeStamp();

            PortalAudioService.stopAndPlayBGMfromPath(activity, url, serverTimeStamp);  //URLでVBGMを切替える

            // Pages containing /carrierId leave both the bars and headerFooterFlag as they were.
            if(!url.contains("/carrierId")) {
                // A page keeps its bars only when it is on webDomain or a menu page and matches
                // none of the exclusions; the trailing true only closes the chain. For example,
                // /gpAuth/takeoverInput passes the gpAuth test, while any URL containing /auth
                // goes to the else branch.
                if ((url.contains(ApiUrls.webDomain) || url.contains("file:///android_asset/menu.html") || url.contains(ApiUrls.menuUrl)) &&
                    !(url.contains("/register") && !url.contains("/gpTakeover")) &&
                    !url.contains("/auth") &&
                    !(url.contains("/page/contents/gprules_license") && AppFlags.cbtMode) && //CBTのヘッダーフッダーを対応
                    !(url.contains("/gpAuth") && !url.contains("/gpAuth/takeoverInput")) &&
                    !url.contains("/gpolicy") &&
                    !url.contains("/gpInquiry") &&
                    !url.contains("/device") &&
                    !url.contains("/openid") &&
                    !url.contains("/paymentMock") &&
                    !url.contains("/gameapp/adjustmentResults") &&
                    !url.contains("/gameapp/forceAdjustment") &&
                    !url.contains("/item/gacha") &&
                    !url.contains("/figureComposite/compositeDirection") &&
                    !url.contains("/item/figureGacha") &&
                    !url.contains("/top/nickname") &&
                    !url.contains("header=none") &&
                    !url.contains("/page/contents/tutorial/entry") &&
                    !url.contains("/page/contents/tutorial/members") &&
                    !url.contains("/page/contents/duplicateAccount/error") &&
                    !url.contains("/setting/policy")&&
                    true) {
                    // Teamroom pages clear the flag and leave the bars as they are.
                    if(url.contains("/teamroom/")){
                        if (headerFooterFlag){
                            headerFooterFlag =false;
                        }
                    }else if (url.equals(ApiUrls.baseUrl + "/top") || url.contains("/top/index")) {
                        ((WebActivity) activity).visibleHeader();
                        ((WebActivity) activity).visibleFotter();
                        ((WebActivity) activity).loadHeaderAndFooter("/top");
                        if (headerFooterFlag){
                            headerFooterFlag =false;
                        }
                    }else if(url.equals(ApiUrls.noHeaderUrl)){
                        ((WebActivity) activity).goneHeader();
                        ((WebActivity) activity).goneFooter();
                        if (headerFooterFlag){
                            headerFooterFlag =false;
                        }
                    }else {
                        // Any other bar-bearing page sets the flag, so onPageFinished shows the
                        // bars once loading ends.
                        Logger.debug(url);
                        if (!headerFooterFlag){
                            headerFooterFlag =true;
                        }
                    }
                } else {
                    ((WebActivity) activity).goneHeader();
                    ((WebActivity) activity).goneFooter();
                    ((WebActivity) activity).hideMenuView();
                    if (headerFooterFlag){
                        headerFooterFlag =false;
                    }
                }
            }

            // Entering any of these pages refreshes the sound settings, whichever branch above was
            // taken.
            if (url.equals(ApiUrls.baseUrl + "/top") || url.contains("/top/index") || url.startsWith(ApiUrls.MACHINE_ID_URL) ||
                    url.endsWith("/item/box") || url.endsWith("/item/presentBox") ||
                    url.endsWith("/status/profile") || url.endsWith("/event/top")){
                Logger.debug("BGM api:" + url);
                ((WebActivity) activity).updateSoundSetting();
            }
        }
    }


    /**
     * clearHistory arms a wipe for the next finish; clearHistoryUrl remembers that page so its
     * next finish wipes once more.
     */
    private boolean clearHistory = false;
    private String clearHistoryUrl = "";

    public void setClearHistory() {
        clearHistory = true;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        Logger.debug("onPageFinished");
        Logger.debug("url:" + url);
        // For example, after setClearHistory the next finish of page A clears history and stores
        // A; the next finish of A clears it again and resets the URL, so one request clears
        // history at most twice.
        if (clearHistory) {
            clearHistory = false;
            clearHistoryUrl = url;
            webView.clearHistory();
        } else if (clearHistoryUrl.equals(url)) {
            clearHistoryUrl = "";
            webView.clearHistory();
        }

        // CBT<--->製品　ヘッダーフッダー切替え
        if(url.indexOf("/top/index") != -1){
            // In cbtMode the top page reloads its header and footer for /top/index on every
            // finish.
            if(AppFlags.cbtMode == true && activity instanceof WebActivity){
                ((WebActivity)activity).loadHeaderAndFooter("/top/index");
            }
        }

        // /gameapp/adjusted ではリスナー通知とヘッダー・フッター更新を行わない
        if (!url.startsWith(ApiUrls.baseUrl + "/gameapp/adjusted")) {
            for (int i = 0; i < mFinishListenerList.size(); i++) {
                PageListener listener = mFinishListenerList.get(i);
                if (listener != null) {
                    listener.onPageEvent(webView, url, i);
                }
            }

            if (activity instanceof WebActivity) {

                // The alert text shown here for adjustmentResults is hidden again in onPageStarted
                // when an adjusted page begins.
                if(url.startsWith(ApiUrls.baseUrl + "/gameapp/adjustmentResults")){
                    activity.findViewById(R.id.alertForceAdjusted_textview).setVisibility(View.VISIBLE);
                }


                Logger.debug("headerFooterFlag:" + headerFooterFlag);

                // The flag comes from onPageStarted; the exact /teamroom URL never reopens the
                // bars here.
                if (headerFooterFlag!= false && !(url.equals(ApiUrls.baseUrl + "/teamroom"))) {
                    Logger.debug("change_header");
                    ((WebActivity) activity).visibleHeader();
                    ((WebActivity) activity).visibleFotter();
                }

                if (url.indexOf("/figureComposite/compositeDirection") != -1) {
                    PortalAudioService.playSE(activity, "mixse");
                }

                String file = "";
                try {
                    file = new URL(url).getFile();
                } catch (MalformedURLException e) {
                    Logger.logException(e);
                }
                // Login and logout pages get no header or footer update; the menu URL shows the
                // menu view instead.
                if (url.equals(ApiUrls.menuUrl)){
                    Logger.debug("showMenuView()");
                    ((WebActivity) activity).showMenuView();
                }else if (url.equals("file:///android_asset/menu.html")){
                    ((WebActivity) activity).updateHeaderAndFooter(true, file);
                }else if (url.equals(ApiUrls.baseUrl + "/auth/login") ||url.indexOf("/logout") != -1 ) {

                }else{
                    Logger.debug("updateHeaderAndFooter");
                    ((WebActivity) activity).updateHeaderAndFooter(false, file);
                }
            }
        }
    }

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The time of the last load error is recorded before the failed page is replaced.
        receive_error_time = System.currentTimeMillis();
        if (AppFlags.debugLevel != 0) {
            Logger.showDebug(activity, description + ": " + failingUrl);
        }

        // Replaces the failed page with a bundled asset page inside the same WebView.
        view.loadUrl("file:///android_asset/0-0-0.html");
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (AppFlags.useHttpAuth) {
            // Only credentials already stored for this host and realm are used; otherwise the
            // challenge gets no answer.
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                handler.proceed(credentials[0], credentials[1]);
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (AppFlags.debugLevel != 0) {
            Logger.showDebug(activity, "SslError: " + error.toString());
        }
        // AppFlags.ignoreSslErrors chooses whether the load continues or is cancelled when a
        // certificate error occurs.
        if (AppFlags.ignoreSslErrors) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }
}
