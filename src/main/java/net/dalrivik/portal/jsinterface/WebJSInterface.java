/*
 * Bridges JavaScript running in the portal WebView to the hosting WebActivity: each method
 * annotated with @JavascriptInterface can be called from page script. Getters and a few actions
 * call the activity directly on the WebView's bridge thread and return their value to JavaScript
 * synchronously. Anything that touches views, navigation or starting activities is posted with
 * runOnUiThread, so JavaScript gets control back before that work runs. A few methods read or
 * write SharedPreferences directly. The only state held here beyond the activity reference is the
 * pair of timestamps used to throttle exDataDownloadResume.
 */
package net.dalrivik.portal.jsinterface;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import net.dalrivik.portal.activity.ExternalStorageOptionActivity;
import net.dalrivik.portal.activity.PushSettingActivity;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.SdCardHelper;

/**
 * Overrides goTo, loadUrl, snsTo and toPortalTop from JSInterface, and adds the
 * WebActivity-specific calls that page script can reach.
 */
public class WebJSInterface extends JSInterface {

	/**
	 * Kept with its concrete WebActivity type so that methods only WebActivity has, such as
	 * hideMenuView or startGameapp, can be called.
	 */
	private WebActivity activity;

	public WebJSInterface(WebActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@JavascriptInterface
	public boolean getDownLoadFlag(){
		Logger.debug("WebJSInterfacegetDownLoadFlag: CALLED");
		SharedPreferences pref = activity.getSharedPreferences("ex_download_pref", Context.MODE_PRIVATE);
		return pref.getBoolean("extradata_download_flag", false);
	}

	@JavascriptInterface
	public boolean getStorageFlag(){
		Logger.debug("WebJSInterfacegetStorageFlag: CALLED");
		SharedPreferences pref = activity.getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE);
		return pref.getBoolean("sd_card_flag", false);
	}

	@JavascriptInterface
	public boolean setStorageFlag(boolean flag){
		SharedPreferences.Editor editor = activity.getSharedPreferences("sd_status_pref",Context.MODE_PRIVATE).edit();
		editor.putBoolean("sd_card_flag",flag);
		return editor.commit();

	}

	@JavascriptInterface
	public void exDataDownloadResume(){
		Logger.debug("WebJSInterfaceexDataDownloadResume: CALLED ");
		currentTime = System.currentTimeMillis();
		long diffTime = currentTime - lastResumeTime;
	      if(diffTime < 5000)
	      {
	    	  // A suppressed call still moves the window forward, so a caller that keeps calling
	    	  // within 5 s never gets a launch.
	    	  lastResumeTime = System.currentTimeMillis();
	      }else {
		lastResumeTime = currentTime;
		// Preference values are read on the UI thread just before launching. Missing keys become
		// -1 for the ints and "" for the strings, and are passed to startGameapp unchanged.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				SharedPreferences extradata_download_pref = activity.getSharedPreferences("ex_download_pref", Context.MODE_PRIVATE);

				activity.startGameapp(
						extradata_download_pref.getInt("extradata_download_appid",-1),
						extradata_download_pref.getString("extradata_download_package",""),
						extradata_download_pref.getString("extradata_download_gametransactionid",""),
						extradata_download_pref.getInt("extradata_download_resultcode",-1),
						extradata_download_pref.getInt("extradata_download_flagtrial",-1),
						extradata_download_pref.getInt("extradata_download_gamediv",-1));

			}
		});
	}
		
	}
	/**
	 * Shared only by exDataDownloadResume. currentTime holds the latest call time and
	 * lastResumeTime the time the throttle window is measured from.
	 */
	long currentTime = 0;
	long lastResumeTime = 0;

	@JavascriptInterface
	public void goBackInJava() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.goBackInJava();
			}
		});
	}

	@Override
	@JavascriptInterface
	public void goTo(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.hideMenuView();
				activity.loadUrl(getHost() + url);
			}
		});
	}

	@Override
	@JavascriptInterface
	public void loadUrl(final String url) {
		Logger.debug(getHost() + url);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.hideMenuView();
				activity.loadUrl(getHost() + url);
			}
		});
	}

	@JavascriptInterface
	public void initLoginInfo() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.initLoginInfo();
			}
		});
	}

	@Override
	@JavascriptInterface
	public void snsTo(final String path) {
		if(AppFlags.snsDisabled){
			return;
		}
		if(AppFlags.transferEnabled) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.loadUrl(ApiUrls.baseUrl + "/transfer/page?path=" + path);
				}
			});
		}else{
			super.snsTo(path);
		}
	}

	@JavascriptInterface
	public void snsToInPortal(final String path) {
		if(AppFlags.snsDisabled){
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.snsToInPortal(path);
			}
		});
	}

	@JavascriptInterface
	public void purchaseOrderReciptData(){
		activity.purchaseOrderReciptData();
	}

	@JavascriptInterface
	public void purchaseOrderRecoveryData(){
		activity.purchaseOrderRecoveryData();
	}

	@JavascriptInterface
	public boolean purchaseOrderToGoogle(String dataPurchaseHistory, String productId, String orderId, String nextActionId) {
		return activity.purchaseOrderToGoogle(dataPurchaseHistory, productId, orderId, nextActionId);
	}

	@JavascriptInterface
	public void executeAccountManager(final int support) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v("->executeAccountManager", "for Server");
				activity.checkGooglePolicy(0, support);
			}
		});
	}
	
	@JavascriptInterface
	public void executeAuthApi(final int support) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v("->executeAuthApi ", "for Server");
				activity.checkGooglePolicy(1, support);
			}
		});
	}

	@JavascriptInterface
	public boolean setToken(String token){
		return activity.setToken(token);
	}

	@JavascriptInterface
	public String getToken(){
		return activity.getToken();
	}

	@JavascriptInterface
	public boolean removeToken(){
		return activity.removeToken();
	}

	@JavascriptInterface
	public void setPrefBool(final String key, final boolean val) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				activity.setPrefBool(key, val);
			}
		});
	}

	@JavascriptInterface
	public boolean getPrefBool(String key, boolean defaultVal) {
		return activity.getPrefBool(key, defaultVal);
	}

	@JavascriptInterface
	public boolean setAuthToken(String token){
		return activity.setAuthToken(token);
	}

	@JavascriptInterface
	public int getDisplayWidth(){ return activity.getDisplayWidth();}

	@JavascriptInterface
	public int getDisplayXSize(){ return activity.getDisplayXSize(); }
	@JavascriptInterface
	public int getDisplayYSize(){ return activity.getDisplayYSize(); }

	@JavascriptInterface
	public void apiGetJsonCallBack(String url, String callbackFunc, int callbackWebViewId) {
		activity.apiGetJsonCallBack(url, callbackFunc, callbackWebViewId);
	}

	@JavascriptInterface
	public String getSimOperator() {
		return activity.getSimOperator();

	}

	@JavascriptInterface
	public int getGameappLightFlg(int appId, String downloadUrl) {
		return activity.getGameappLightFlg(String.valueOf(appId));
	}

	@JavascriptInterface
	public boolean getWifiStatus() {
		return activity.getWifiStatus();
	}



	@JavascriptInterface
	public boolean isForeGround() {
		return activity.isForeGround();
	}

	@JavascriptInterface
	public void forceCheckout(final boolean isChangeUser) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.forceCheckout(isChangeUser);
			}
		});

	}

	@JavascriptInterface
	public void reviewTo() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				/**
				 * Google In-App Review
				 */
				ReviewManager manager = ReviewManagerFactory.create(activity);
				Task<ReviewInfo> request = manager.requestReviewFlow();
				request.addOnCompleteListener( task-> {
					if (task.isSuccessful()) {
						ReviewInfo reviewInfo = task.getResult();
						manager.launchReviewFlow(activity, reviewInfo);
					} else {
						((ReviewException) task.getException()).getErrorCode();
					}
				});
			}
		});

	}

	@JavascriptInterface
	public void playSound(String name) {
		activity.playSound(name);
	}



	@JavascriptInterface
	public boolean checkToken() {
		return activity.checkToken();
	}

	@Override
	@JavascriptInterface
	public void toPortalTop() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.toPortalTop();
			}
		});

	}

	@JavascriptInterface
	public void toMainMenuPage() {
		Logger.debug("");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showMainMenuPage();
			}
		});

	}

	@JavascriptInterface
	public void toNoticePage() {
		Logger.debug("");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showNoticePage();
			}
		});

	}

	@JavascriptInterface
	public boolean getSoundFlag() {
		return activity.getSoundFlag();
	}

	@JavascriptInterface
	public void setSoundFlag(boolean mute) {
		activity.setSoundFlag(mute);
	}

	@JavascriptInterface
	public void gameResume(final int appId, final String gameTransactionId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.gameResume(appId, gameTransactionId);
			}
		});

	}

	@JavascriptInterface
	public void gameCloseAndStart(final int appId, final String packageName, final String noDisplayFlag) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.gameCloseAndStart(appId, packageName, Integer.parseInt(noDisplayFlag));
			}
		});

	}

	@JavascriptInterface
	public void bootCheckout(final int appId, final String packageName, final String checkoutPackage) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showAppUnmatch(appId, packageName, checkoutPackage);
			}
		});

	}

	@JavascriptInterface
	public String getGameTransactionId() {
		return activity.getGameTransactionId();
	}

	@JavascriptInterface
	public boolean getGameappInstallStatus(int appId, final String checkoutPackage) {
		return activity.getGameappInstallStatus(appId, checkoutPackage);
	}

	@JavascriptInterface
	public int getGameappVersion(int appId, final String checkoutPackage) {
		return activity.getGameappVersion(appId, checkoutPackage);
	}

	@JavascriptInterface
	public int getGameappDataExternalFlg(int appId, String downloadUrl) {
		return activity.getGameappDataExternalFlg(downloadUrl);

	}

	@JavascriptInterface
	public void startAnotherApp(final int appId, final String packageName, final String gameId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startAnotherApp(appId, packageName, gameId);
			}
		});

	}

	@JavascriptInterface
	public void startSegaApp(final int appId, final String packageName, final String gameId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startSegaApp(appId, packageName, gameId);
			}
		});

	}

	//ゲーム
	@JavascriptInterface
	public void startGameapp(final int appId, final String packageName, final String gameTransactionId, final int resultCode, final int flagTrial,  final int gameDiv) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startGameapp(appId, packageName, gameTransactionId, resultCode, flagTrial, gameDiv);
			}
		});

	}

	// ダウンロード機能
	@JavascriptInterface
	public void downloadFigureData() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.downloadFigureData();
			}
		});

	}

	// イベントデータを取得
	@JavascriptInterface
	public String getEventDatatoJson() {
		return activity.getEventDatatoJson();
	}

	// ローカルプレイ情報データをクリア
	@JavascriptInterface
	public void clearLocalPlayInfo(final String gameTransactionId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.clearLocalPlayInfo(gameTransactionId);
			}
		});
	}

	// GameDivを取得
	@JavascriptInterface
	public int getGameDiv() {
		return activity.getGameDiv();

	}

	@JavascriptInterface
	public void showHWAccelSetting() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.loadUrl("file:///android_asset/hwaccel-settings.html");
			}
		});
	}

	@JavascriptInterface
	public void showAppConfig() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showAppConfig();
			}
		});
	}

	@JavascriptInterface
	public boolean isDebugMode() {
		return activity.isDebugMode();
	}


	@JavascriptInterface
	public int getAppId(){
		return activity.getAppId();
	}

	@JavascriptInterface
	public void visibleHeader() {
		Logger.debug("");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.visibleHeader();
			}
		});
	}

	@JavascriptInterface
	public void goneHeader() {
		Logger.debug("");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.goneHeader();
			}
		});
	}

	@JavascriptInterface
	public void visibleFooter() {
		Logger.debug("");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.visibleFotter();
			}
		});
	}

	@JavascriptInterface
	public void goneFooter() {
		Logger.debug("");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.goneFooter();
			}
		});
	}

	@JavascriptInterface
	public String getHeaderAndFooterFromFile() {
		return activity.getHeaderAndFooterFromFile();
	}

	@JavascriptInterface
	public void updateHeaderAndFooter(final String url) {
		Logger.debug("");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.updateHeaderAndFooter(false, url);
			}
		});
	}

	@JavascriptInterface
	public void loadHeaderAndFooter(final String url) {
		Logger.debug("param:" + url);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.loadHeaderAndFooter(url);
			}
		});
	}

	@JavascriptInterface
	public void loadUrlHeader(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.loadUrlHeader(url);
			}
		});
	}

	@JavascriptInterface
	public void loadUrlFooter(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.loadUrlFooter(url);
			}
		});
	}

    @JavascriptInterface
    public void playSE(final String fileName) {
	Logger.debug(" ###### playSE ####### ");
	activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
				activity.playSE(fileName);
		}
	});
    }

    @JavascriptInterface
	public void showSdCardOptionPage() {
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    activity.startActivity(new Intent(activity, ExternalStorageOptionActivity.class));
			}
		});
    }

	@JavascriptInterface
	public int getSdCardStatus() {
		return SdCardHelper.getSdCardStatus(activity);
	}

	@JavascriptInterface
	public void showPushSettings(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(activity, PushSettingActivity.class));
			}
		});
	}

	@JavascriptInterface
	public void removeNotification(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.removeNotification();
			}
		});
	}

	/* ポータル更新情報 */
	@JavascriptInterface
	public void portalVersionCheck(final int appId) {
		// Runs on the bridge thread, not the UI thread, so any view work has to be done inside the
		// activity itself.
		activity.portalVersionCheck(appId);
	}

	@JavascriptInterface
	public void slideInFooter() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.slideInFooter();
			}
		});
	}

	@JavascriptInterface
	public void slideOutFooter() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.slideOutFooter();
			}
		});
	}

	/********************************************GOOGLE*************************************************/
	@JavascriptInterface
	public String queryGoogleSubscriptionPurchase(){
		return "{}";
	}

	@JavascriptInterface
	public void setPlayMedal(int medal){
		activity.setPlayMedal(medal);
	}

	@JavascriptInterface
	public int getPlayMedal(){
		return activity.getPlayMedal();
	}

	@JavascriptInterface
	public void setWinCount(int id, int win){
		activity.setWinCount(id, win);
	}

	@JavascriptInterface
	public int getWinCount(int id){
		return activity.getWinCount(id);
	}

	@JavascriptInterface
	public String getPlayEntry(){
		return activity.getPlayEntry();
	}

	@JavascriptInterface
	public String getBonusEntryList(){
		return activity.getBonusEntryList();
	}

	@JavascriptInterface
	public int getDiffCoin(){
		return activity.getDiffCoin();
	}

	@JavascriptInterface
	public void sendConversion(int cid){
		activity.sendConversion(cid);
	}

	@JavascriptInterface
	public String getCurrentUrl(){
		return activity.getCurrentUrl();
	}

	@JavascriptInterface
	public void sendAdjustEvent(final String eventToken, final String memberIdentifier, final int price ){
		activity.sendAdjustEvent(eventToken, memberIdentifier, price);
	}
}
