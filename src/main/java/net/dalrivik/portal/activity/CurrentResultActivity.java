/*
 * Shows the server's current-results page for the last played app, with no intent input or output
 * keys to validate. The back key is routed through the page: its own back() runs if it has one,
 * otherwise Portal.goBackInJava. That method steps back through the web view history and finishes
 * with RESULT_OK once no history is left.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import java.util.List;

import net.dalrivik.portal.jsinterface.CurrentResultJSInterface;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.logic.PageWebViewClient;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.Tuple;

/**
 * 現在の獲得実績を表示する為のクラス.
 *
 */
public class CurrentResultActivity extends BaseWebActivity {

  @Override
  protected List<Tuple> getOutput() {
    return null;
  }

  @Override
  protected void onOutputValidateComplete(int result) {
  }

  @Override
  protected String getUrl() {
    int appId = new AppLauncher(this).getLastPlayAppId();
    // The machine_id query parameter carries the last-played app id taken from AppLauncher.
    return ApiUrls.CURRENT_RESULT_URL + "?machine_id=" + appId;
  }

  @Override
  protected void onInputValidateComplete(int result) {
    super.onInputValidateComplete(result);
  }

  @Override
  protected List<Tuple> getInput() {
    return null;
  }

  @Override
  protected JSInterface getJSInterface() {
    return new CurrentResultJSInterface(this);
  }

  @Override
  protected boolean onBackKey(KeyEvent event) {
    return pushBackButton();
  }

  @Override
  protected WebViewClient getWebViewClient() {
    return new PageWebViewClient(this);
  }

  /**
   * 戻るボタンを押下した際の処理.
   */
  private boolean pushBackButton() {
    // The typeof check lets pages without a back() function fall through to the Java handler.
    // Returning true consumes the key in either case.
    String url = "javascript:if(typeof back == 'function'){ back(); }else{ Portal.goBackInJava(); }";
    loadUrl(url);
    return true;
  }

  /**
   * 戻る際の処理.
   */
  public void goBackInJava() {
    if (getWebView().canGoBack()) {
      getWebView().goBack();
    } else {
      finish(Activity.RESULT_OK);
    }
  }
}
