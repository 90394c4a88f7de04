/*
 * Hosts a portal web page in a main WebView, with a second WebView shown as a menu overlay, for
 * activities that supply the start URL and a JavaScript bridge. onCreate installs the crash
 * handler and pins the overlay's height. The real setup waits for onInputValidateComplete with
 * RESULT_OK: it creates the AppLauncher, sets the layout, configures both WebViews and loads
 * getUrl() once the user-agent key is ready. Each configured WebView exposes getJSInterface() to
 * pages as "Portal". The overlay's state is its visibility plus displayNoticeFlag, which the show
 * and hide methods share. Most public getters read PortalPrefs, PlayTimer or the AppLauncher, so
 * any that use mAppManager need that setup first.
 */
package net.dalrivik.portal.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import net.dalrivik.portal.R;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.logic.CrashHandler;
import net.dalrivik.portal.logic.PortalChromeClient;
import net.dalrivik.portal.logic.HeaderFooterWebViewClient;
import net.dalrivik.portal.logic.PageWebViewClient;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.PlayTimer;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.UserAgentProvider;
import net.dalrivik.portal.util.Logger;

public abstract class BaseWebActivity extends BasePortalActivity {
    /**
     * Main page view, set in onInputValidateComplete; onDestroy destroys it and sets it to null.
     */
    protected WebView mWebView;
    /**
     * Replaced by setUpWebView and setUpHeaderAndFooterWebView; setUpHeaderAndFooterAndMenuWebView
     * reuses whatever value is current, so the menu view shares the main view's client.
     */
    protected PortalChromeClient mWebChromeClient;
    protected WebView menuWebView;
    protected PageWebViewClient menuWVClient;
    protected View menuMainParent;
    protected View mView;
    /**
     * Created only in onInputValidateComplete on RESULT_OK, so the methods that use it throw
     * NullPointerException if called before that.
     */
    private AppLauncher mAppManager;
    /**
     * Stays zero until the first layout pass that reports a nonzero overlay height; that height is
     * then fixed.
     */
    private int default_menu_height = 0;

    /**
     * Set by showNoticePage so the next showMainMenuPage reloads the menu instead of closing an
     * overlay that is already visible.
     */
    public boolean displayNoticeFlag = false;

    /**
     * Only the thread that ran onInputValidateComplete sees true; any other thread reads null.
     */
    private final ThreadLocal<Boolean> isUiThread = new ThreadLocal<Boolean>();

    protected boolean bgmFlag = true;

    /**
     * Logs an error instead of throwing, so a call from the wrong thread still goes on.
     */
    protected void checkThread() {
        if(isUiThread.get() == null || !isUiThread.get()) {
            String message = "should be called from UI thread!!. caller thread = " + Thread.currentThread().getName()  + "(" + Thread.currentThread().getId() + ")";
            Logger.error(new Exception(message));
        }
    }

    /**
     * Clears the saved close summary, including eight numbered bonus pairs: indices 0 to 7, so
     * bonus_name_7 is the last one removed.
     */
    protected void clearGameCloseInfo() {
        PortalPrefs prefs = new PortalPrefs(this);
        prefs.removeKey("diff_coin");
        prefs.removeKey("coin");
        prefs.removeKey("invest_coin");
        prefs.removeKey("diff_peace");
        prefs.removeKey("total_play_count");
        for(int i = 0; i < 8; i++) {
            prefs.removeKey("bonus_name_" + i);
            prefs.removeKey("bonus_count_" + i);
        }
    }

    public String getAppIconString() {
        return mAppManager.getActivityIconDataUri(mAppManager.getLastPlayAppPackage());
    }

    public String getAppName() {
        return mAppManager.getLastPlayAppName();
    }

    protected int getContentViewId() {
        return R.layout.base_web_activity;
    }

    public boolean getLastAppInstallStatus() {
        String packageName = mAppManager.getLastPlayAppPackage();
        return mAppManager.isAppInstalled(packageName);
    }

    /**
     * Returns Integer.MIN_VALUE when the key was never stored; hasRealPlayCount tests for that
     * same value.
     */
    public int getRealPlayCount() {
        PortalPrefs prefs = new PortalPrefs(this);
        return prefs.getInt("real_play_count", Integer.MIN_VALUE);
    }

    /**
     * -1 means no boot time is stored, which keeps it apart from a real count of zero plays left.
     */
    public long getRemainingPlayCount() {
        PlayTimer playTimer = new PlayTimer(this);
        if(playTimer.hasBootTimeStored()) {
            return playTimer.getTotalPlayLeft();
        } else {
            return -1;
        }
    }

    /**
     * Defaults to an empty string, which isOmakaseMode treats as not omakase.
     */
    public String getSlotMode() {
        PortalPrefs prefs = new PortalPrefs(this);
        return prefs.getString("slot_mode", "");
    }

    public boolean getTutorialFlag() {
        return new PortalPrefs(this).getBoolean("tutorial_flag", false);
    }

    protected PortalChromeClient getWebChromeClient() {
        return new PortalChromeClient(this);
    }

    protected WebView getWebView() {
        return mWebView;
    }

    protected abstract String getUrl();

    protected WebViewClient getWebViewClient() {
        return new PageWebViewClient(this);
    }

    /**
     * Joins url straight onto PORTAL_URL with no separator, so goTo("/top") opens PORTAL_URL +
     * "/top" in a new activity marked with clear_view.
     */
    public void goTo(String url) {
        Logger.log("");
        Intent intent = makeIntentForWebActivity(ApiUrls.PORTAL_URL + url);
        intent.putExtra("clear_view", true);
        startActivity(intent);
    }

    public boolean hasRealPlayCount() {
        PortalPrefs prefs = new PortalPrefs(this);
        int count = prefs.getInt("real_play_count", Integer.MIN_VALUE);
        return count != Integer.MIN_VALUE;
    }

    /**
     * Stops any menu load before hiding so the hidden page does not keep loading; does nothing
     * when the overlay is absent.
     */
    public void hideMenuView() {
        if(menuMainParent != null) {
            if(menuWebView != null) {
                menuWebView.stopLoading();
            }
            menuMainParent.setVisibility(View.GONE);
        }
    }

    public boolean isAppInstalled(final String packageName) {
        return mAppManager.isAppInstalled(packageName);
    }

    /**
     * True when either the stored boolean is set or slot_mode is exactly "omakase".
     */
    public boolean isOmakaseMode() {
        return  new PortalPrefs(this).getBoolean("omakase_mode",false) ||
                getSlotMode().equals("omakase");
    }

    /**
     * A game_div of 1 means pachislot; a missing key reads as 0 and gives false.
     */
    public boolean isPachislot() {
        return 1 == (new PortalPrefs(getApplicationContext()).getInt("game_div", 0));
    }

    public void loadUrl(String url) {
        Logger.log("url:" + url);
        checkThread();
        String scheme = getString(R.string.scheme) + "://";
        if(url.startsWith(scheme)) {
            int path = url.indexOf('/', scheme.length());
            url = ApiUrls.PORTAL_URL + (path < 0 ? "" : url.substring(path));
        }
        if(mWebView != null) {
            // Stops the current load first so a pending navigation cannot replace the new one.
            mWebView.stopLoading();
            mWebView.loadUrl(url);
        }
    }

    /**
     * No scheme rewriting here, so callers pass absolute URLs.
     */
    public void loadUrlMainMenu(String url) {
        if(menuWebView != null) {
            menuWebView.loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 200 is handled as a file-chooser result and delivered to the static
        // callback in PortalChromeClient.
        if (requestCode == 200) {
            Uri[] results = null;
            // With no data, or a single data string, parseResult builds the array, giving null on
            // cancel; a multiple selection arrives as ClipData and each item's URI is collected.
            if(data == null || data.getDataString() != null) {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            } else {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }

            // Delivers the result, which is null when nothing was chosen, and then clears the
            // static callback.
            PortalChromeClient.filePathCallback.onReceiveValue(results);
            PortalChromeClient.filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean onBackKey(KeyEvent event) {
        // While the overlay is visible, back steps through the menu's history and closes the
        // overlay at its first page, consuming the event; otherwise it returns false for the
        // caller to handle.
        if(menuMainParent.getVisibility() == View.VISIBLE) {
            if(menuWebView.canGoBack()) {
                menuWebView.goBack();
            } else {
                hideMenuView();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity, in which case no setup is
        // done.
        if (isFinishing()) {
            return;
        }
        // Draws edge to edge on Android 15 and later; the inset listeners set up in
        // onInputValidateComplete add padding for the system bars.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        // Replaces the default handler for every thread in the process, not just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        if(menuMainParent == null) {
            menuMainParent = findViewById(R.id.main_menu_parent);
        }
        // Records the first nonzero height and sets it as the explicit layout height, so later
        // passes keep it; after that the condition stays false.
        menuMainParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Logger.log("" + menuMainParent.getHeight());
                if(menuMainParent.getHeight() > 0 && default_menu_height == 0) {
                    //ビューの再描画が完了
                    default_menu_height = menuMainParent.getHeight();
                    ViewGroup.LayoutParams objLayoutParams = menuMainParent.getLayoutParams();
                    objLayoutParams.height = default_menu_height;
                    menuMainParent.setLayoutParams(objLayoutParams);
                }
            }
        });
    }

    /**
     * ライフサイクルメソッド：破棄された場合
     */
    @Override
    protected void onDestroy() {
        // Cookies are synced before the view is detached from its parent and destroyed.
        super.onDestroy();
        if (null != mWebView) {
            CookieSyncManager.getInstance().sync();
            ((ViewGroup) mView).removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    protected void onInputValidateComplete(int resultCode) {
        // Any other result sets nothing up, leaving mWebView, mAppManager and the menu fields
        // unset.
        if (resultCode == Activity.RESULT_OK) {
            mAppManager = new AppLauncher(this);
            // Marks this thread for checkThread.
            isUiThread.set(true);
            // Created here because onPause, onResume and onDestroy call getInstance.
            CookieSyncManager.createInstance(this);

            setContentView(getContentViewId());
            View view = findViewById(R.id.WebView);
            mView = findViewById(R.id.web_layout);

            if(view != null) {
                if (view instanceof WebView) {
                    View actionbar = findViewById(R.id.layout_menu_activity_base);
                    // Pads the action bar by the status bar height at the top and the navigation
                    // bar height at the bottom.
                    ViewCompat.setOnApplyWindowInsetsListener(actionbar, (v, windowInsets) -> {
                        v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom);
                        return windowInsets;
                    });
                    mWebView = (WebView) view;
                    setUpWebView(mWebView);
                } else {
                    // The layout must contain R.id.WebView and it must be a WebView; setup stops
                    // with an exception otherwise.
                    throw new RuntimeException("R.id.WebView is not instance of WebView");
                }
            } else {
                throw new NullPointerException("R.id.WebView is null");
            }

            View menuView = findViewById(R.id.main_menu_webview);
            // Looked up again because setContentView just replaced the view hierarchy.
            menuMainParent = findViewById(R.id.main_menu_parent);

            ViewCompat.setOnApplyWindowInsetsListener(menuMainParent, (v, windowInsets) -> {
                int topPadding = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
                int bottomPadding = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                v.setPadding(0, topPadding, 0, bottomPadding);
                return windowInsets;
            });

            // Layouts without main_menu_webview leave menuWebView and menuWVClient null.
            if(menuView != null) {
                menuWebView = (WebView)menuView;
                setUpHeaderAndFooterAndMenuWebView(menuWebView);
                // The cast needs any override of getWebViewClient to return a PageWebViewClient.
                menuWVClient = (PageWebViewClient)getWebViewClient();
                menuWebView.setWebViewClient(menuWVClient);
                // The user agent is set once the key loads; the result flag is ignored.
                UserAgentProvider.getInstance().loadUaKey(new UserAgentProvider.BooleanCallback() {
                    @Override
                    public void run(boolean result) {
                        menuWebView.getSettings().setUserAgentString(UserAgentProvider.getInstance().buildUserAgent());
                        getUrl();
                    }
                });

                View closebtn = findViewById(R.id.layout_menu_closebtn);
                // Hides the overlay and calls the main page's onCloseMenuWindow; the try/catch
                // means a page without that function only logs to its console.
                closebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        menuMainParent.setVisibility(View.GONE);
                        loadUrl("javascript:try{onCloseMenuWindow();}catch(e){console.log(e);}");
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers and resumeTimers act on all WebViews in the process, not just this one.
        mWebView.pauseTimers();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.resumeTimers();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected boolean onSpcKeyDown(KeyEvent event) {
        if(menuMainParent.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    /**
     * If the last played app cannot be launched, opens its machine page in a web activity and
     * finishes with RESULT_OK.
     */
    public void resumeLastPlayGameApp() {
        try {
            mAppManager.launchLastPlayedApp(null);
        } catch(ActivityNotFoundException e) {
            int appId = mAppManager.getLastPlayAppId();
            startActivity(makeIntentForWebActivity(mAppManager.getMachineIdUrl(appId)));
            finish(Activity.RESULT_OK);
        }
    }

    /**
     * Only stored here; it defaults to true.
     */
    public void setBgmFlag(boolean flag) {
        Logger.log("setBgmFlag:" + flag);
        bgmFlag = flag;
    }

    /**
     * Does nothing until a chrome client has been created.
     */
    protected void setProgress(boolean show) {
        if(mWebChromeClient != null) {
            mWebChromeClient.setShowLoading(show);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setUpHeaderAndFooterAndMenuWebView(final WebView webView) {
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        WebView.enableSlowWholeDocumentDraw();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        webView.setWebChromeClient(mWebChromeClient);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The menu view always uses a software layer.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.addJavascriptInterface(getJSInterface(), "Portal");

        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setUpHeaderAndFooterWebView(final WebView webView) {
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSavePassword(false);

        mWebChromeClient = getWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);
        webView.setWebViewClient(new HeaderFooterWebViewClient(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        WebView.enableSlowWholeDocumentDraw();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.addJavascriptInterface(getJSInterface(), "Portal");

        // Seeds the base user agent from this view's default only when none can be built yet.
        if(UserAgentProvider.getInstance().buildUserAgent() == null) {
            UserAgentProvider.getInstance().setBaseAgent(webView.getSettings().getUserAgentString());
        }

        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void setUpWebView(final WebView webView) {
        // Dark background shown until the page paints.
        webView.setBackgroundColor(Color.rgb(0x21, 0x21, 0x21));

        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        WebView.enableSlowWholeDocumentDraw();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        mWebChromeClient = getWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);

        // Only the main view gets DOM storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setDomStorageEnabled(true);
        }

        webView.setWebViewClient(getWebViewClient());

        // A software layer is used only when setting_hw_accel is stored as false; the default
        // keeps hardware acceleration.
        if (!(new PortalPrefs(this)).getBoolean("setting_hw_accel", true)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        webView.addJavascriptInterface(getJSInterface(), "Portal");

        if(UserAgentProvider.getInstance().buildUserAgent() == null) {
            UserAgentProvider.getInstance().setBaseAgent(webView.getSettings().getUserAgentString());
        }

        // The first load waits for the key so the request carries the built user agent; if getUrl
        // returns null, nothing is loaded.
        UserAgentProvider.getInstance().loadUaKey(new UserAgentProvider.BooleanCallback() {
            @Override
            public void run(boolean result) {
                webView.getSettings().setUserAgentString(UserAgentProvider.getInstance().buildUserAgent());
                String url = getUrl();
                if(url != null) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Toggles the overlay: a second call closes it unless a notice was shown since. While the menu
     * is locked it does nothing.
     */
    public void showMainMenuPage() {
        if(AppFlags.menuLocked) {
            return;
        }
        if(!displayNoticeFlag) {
            if (menuMainParent.getVisibility() == View.VISIBLE) {
                hideMenuView();
                return;
            }
        }
        menuWVClient.setClearHistory();
        loadUrlMainMenu("file:///android_asset/menu.html");
        showMenuView();
        displayNoticeFlag = false;
    }

    public void showMenuView() {
        if(AppFlags.menuLocked) {
            return;
        }
        menuMainParent.setVisibility(View.VISIBLE);
    }

    /**
     * For example, ("news", "sns") loads SNS_URL + "/news"; an unknown urlType leaves only the
     * bare path "/news".
     */
    public void showMenuWindow(String url, String urlType) {
        displayNoticeFlag = false;
        if(!url.startsWith("/")) {
            url = "/" + url;
        }
        if(urlType.equals("portal")) {
            url = ApiUrls.PORTAL_URL + url;
        } else if(urlType.equals("sns")) {
            url = ApiUrls.SNS_URL + url;
        } else if(urlType.equals("game")) {
            url = ApiUrls.GAME_URL + url;
        }
        menuWVClient.setClearHistory();
        loadUrlMainMenu(url);
        showMenuView();
    }

    /**
     * Loads the notice page without making the overlay visible, and sets the flag so the next
     * showMainMenuPage reloads the menu.
     */
    public void showNoticePage() {
        displayNoticeFlag = true;
        menuWVClient.setClearHistory();
        loadUrlMainMenu(ApiUrls.NOTICE_URL);
    }

    /**
     * Exposed as "Portal" in every WebView that this class configures.
     */
    protected abstract JSInterface getJSInterface();
}
