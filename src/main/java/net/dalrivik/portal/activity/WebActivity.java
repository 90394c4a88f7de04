/*
 * Hosts the portal's main WebView along with header, footer and menu WebViews. A splash image
 * fades out after one second, and the main WebView is put back into its parent when the fade ends.
 * After the base class validates the launch intent, onInputValidateComplete builds the helpers,
 * binds DownloadService and runs configCheck, whose server callback picks the update, device,
 * maintenance, deep-link, push or portal-top page. Google account login runs as HTTP calls on
 * plain threads that store a hash in the "AccountHash" preferences and move the WebView through
 * runOnUiThread. Many public methods wrap PortalPrefs, AppLauncher and PortalAudioService, so they
 * depend on onInputValidateComplete having set mAppShared and mAppManager.
 */
package net.dalrivik.portal.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RecoverySystem;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import camp.conversion.ConversionTracker;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.growthpush.GrowthPush;
import com.growthpush.model.Environment;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import net.dalrivik.portal.R;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.jsinterface.WebJSInterface;
import net.dalrivik.portal.logic.ApiTask;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.logic.ConnectivityChecker;
import net.dalrivik.portal.logic.PortalChromeClient;
import net.dalrivik.portal.logic.PortalStatusApi;
import net.dalrivik.portal.logic.HeaderFooterWebViewClient;
import net.dalrivik.portal.logic.PageWebViewClient;
import net.dalrivik.portal.logic.SoundDownloadTask;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.Bgm;
import net.dalrivik.portal.model.BonusItem;
import net.dalrivik.portal.model.CoinStatus;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.HttpException;
import net.dalrivik.portal.model.HttpFetcher;
import net.dalrivik.portal.model.HttpResult;
import net.dalrivik.portal.model.PlayTimer;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.PrefStore;
import net.dalrivik.portal.model.Se;
import net.dalrivik.portal.model.SerializableSoundData;
import net.dalrivik.portal.model.SoundFile;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.model.UserAgentProvider;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.service.PortalAudioService;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.FileHelper;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.NotificationHelper;
import net.dalrivik.portal.util.SdCardHelper;
import net.dalrivik.portal.util.ViewDtoStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseWebActivity {

	/**
	 * Ids that apiGetJsonCallBack uses to choose which WebView receives a callback script. The
	 * header, footer and menu ids each map to their own view, and any other value, including
	 * MAIN_WEBVIEW_ID, goes to the main WebView through loadUrl.
	 */
	private static final int FOOTER_WEBVIEW_ID = 2;
	private static final int HEADER_WEBVIEW_ID = 1;
	private static final int MAIN_WEBVIEW_ID = 0;
	private static final int MENU_WEBVIEW_ID = 3;

	/**
	 * Name of the PrefStore file that onCreate opens as pref. It holds js_updated_at for the cache
	 * check in configCheck and is_agree_get_google_account for the Google policy consent.
	 */
	public static final String PREF_NAME = "Js_Update_Time";

	// アプリインストール用
	private static final int REQUEST_EXTERNAL_STORAGE = 1003;
	// GooglePlay用
	private static final int REQUEST_EXTERNAL_STORAGE_GP = 1004;
	private static final int REQUEST_EXTERNAL_STORAGE_GR = 1005;

	/**
	 * Static pointer to the live instance, set at the start of onCreate and cleared in onDestroy.
	 * finishFromDialog and unbindDownloadService do nothing while it is null. Several instance
	 * methods, such as getSimOperator, portalVersionCheck and the toasts, also read it in place of
	 * this.
	 */
	private static ContextWrapper context;
	/**
	 * Filled by serviceConnection once bindService connects, and null before that and after
	 * unbindDownloadService. Callers of getDownloadService must handle null.
	 */
	private static DownloadService downloadService;
	/**
	 * Result of the most recent checkFirstTime call. On Google Play builds configCheck reads it
	 * and, on a first launch, does not load the portal top page.
	 */
	private static boolean isFirstTime;
	/**
	 * Lets configCheck send the WebView to the maintenance page only once per process. The first
	 * use clears it, so later config checks in the same process go on to the normal pages.
	 */
	public static boolean isMainteLogin = true;
	/**
	 * Package name remembered by checkPermissionForGP, so that a REQUEST_EXTERNAL_STORAGE_GP
	 * result in onActivityResult opens the store page for the same package.
	 */
	private static String packagenameForMarket;
	/**
	 * Intent extra keys that getInput hands to the base class for validation. They are passed only
	 * when the caller is this same package.
	 */
	private static final String[] inExtraKeys = new String[]{
			"url",
	};
	/**
	 * Static so that onPause can cancel a running figure download. The task itself sets it back to
	 * null on completion and on cancellation.
	 */
	private static AsyncTask<Void, Void, Boolean> figureDownloadTask = null;

	/**
	 * When set, the next onResume shows the header and footer and then clears the flag, so each
	 * set causes one reveal.
	 */
	public static boolean HFflag = false;
	/**
	 * Shared by the three account-selection dialogs. Each builder replaces it with its new dialog,
	 * and executeAccountManager checks isShowing on it so that a second selection dialog is not
	 * stacked over a visible one.
	 */
	private static AlertDialog selectLoginGPDialog = null;

	/**
	 * Debug switches. debugMenuControl flips them from the debug panel; their readers are outside
	 * this class.
	 */
	public static boolean DebugAllFlag = false;
	public static boolean DebugAPI29Flag = false;
	public static boolean DebugConsumeEnabled = true;

	/**
	 * サービスクラスのダウンロード系メソッドにアクセスするためのフィールド変数
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// サービスクラスのダウンロード系メソッドが使えるようにする
			downloadService = ((DownloadService.DownloadServiceBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};

	/**
	 * パーミッションチェック解除理由フラグ<br>
	 * 0：初回起動未同意（パーミッションチェックなし）<br>
	 * 1：初回起動済の同意（パーミッションチェックあり）<br>
	 * 2：権限変更ダイアログ表示（パーミッションチェックなし）<br>
	 */
	private static int checkPermissionFlag = 0;
	private static boolean firstPermissionFlag = true;

	/**
	 * Created by showDialogForMarket for a non-Google-Play update. The install dialog and the
	 * REQUEST_EXTERNAL_STORAGE result call its runInstall, and onPause cancels it.
	 */
	public ApkInstallTask apkDownloadTask;

	protected String authId;
	protected String authKey;
	protected String authRedirectURL;
	/**
	 * Set through setAuthToken. On non-Google-Play builds startGameapp passes it to the game as
	 * extra_auth_param, and the debug info toast shows it.
	 */
	private String authToken;
	protected String authURL;
	protected String base64key;
	protected String base64Code;
	private AlertDialog.Builder builder;
	protected String createCodeURL;
	protected String createSessionURL;
	private String currentUrl;
	protected String redirectURL;
	protected View fView;
	protected WebView fWebView;
	protected String gameToken;
	protected String gameTransactionId;

	/** GoogleポリシーDialog */
	private Dialog googlePolicyDialog;

	/**
	 * Account picked in the account chooser (result 14) or recorded by loginGP.
	 * executeAccountManager with flag 0 on Android M and later reads its name and hash straight
	 * from this field.
	 */
	protected Account gpAccount;
	protected View hView;
	protected WebView hWebView;
	/**
	 * Error page URL returned by the takeover or storage APIs. It is held in a field so that the
	 * runnable posted to the UI thread can read it.
	 */
	protected String hashCodeErrorURL;
	private AlertDialog installDialog;
	/**
	 * While true, showLeadInstallDialog returns at once without building a dialog.
	 */
	public boolean installFlag;

	/** Googleポリシー同意フラグ */
	private boolean isAgreeGooglePolicy;
	/**
	 * Set when the account chooser is launched and never cleared in this class, so the chooser
	 * opens at most once per activity instance.
	 */
	private boolean isChooseGoogleAccount;

	protected String keyName;
	private AppLauncher mAppManager;
	private PortalPrefs mAppShared;
	private PortalChromeClient mWebChromeClient;
	/**
	 * Main WebView taken from the base class. onInputValidateComplete detaches it and hides it,
	 * and the splash fade listener puts it back at index 0 of mWebViewParent.
	 */
	private WebView mWebView;
	private PageWebViewClient mWebViewClient;
	/**
	 * Original parent of mWebView, remembered so that the fade listener can reinsert the view
	 * where it was.
	 */
	private ViewGroup mWebViewParent;
	public boolean onReceiverFlag;
	protected String paramAuthKey;
	Intent playbackServiceIntent;
	private PrefStore pref;
	protected String resAuth;
	protected String resKey;
	protected String resUrl;
	protected boolean responseStatus;
	private Bitmap splashImg;
	protected String targetURL;
	protected String uniqeCode;

	/**
	 * Created when the activity is constructed, so its posts run on the main thread.
	 * executeAuthApi uses it to show the clear-data dialog from its worker thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Cleared by onNewIntent when a push url arrives, so that the following onResume skips its
	 * reload logic. That onResume then sets it back to true, so each push skips only one reload.
	 */
	private boolean mFlagReloadAppTop = true;
	/**
	 * True from onCreate until the end of the first onResume. onNewIntent with clear_view loads
	 * the url itself only when this is false.
	 */
	private boolean mFlagCreateNewActivity = false;

	/**
	 * Delay in milliseconds, 4.5 seconds, before onResume checks whether an APK install is pending
	 * and shows the install dialog.
	 */
	private long waitTime = 4500L;

	/**
	 * Armed when a back press with no history sends the WebView to the top page. A later back
	 * press from the top then asks whether to finish.
	 */
	private boolean goBackExitFlag = false;
	/**
	 * Timestamps and busy flags for the 500 ms debounce in updateHeaderAndFooter and
	 * updateSoundSetting. A second call within half a second of the first is dropped.
	 */
	private long update_header_footer_time = 0L;
	private boolean update_header_footer_flag = true;
	private long update_sound_api_time = 0L;
	private boolean update_sound_api_flag = true;

	/**
	 * Compared with the server's updated_at in setSoundData. The BGM and SE data are rebuilt and
	 * saved only when the two differ or this is null.
	 */
	private String sound_setting_update_at = "";
	/**
	 * Virtual user values parsed from the sound API's "virtual" object. current_server_timestamp
	 * is also overwritten by the header/footer task whenever it reports a positive server_time.
	 */
	private boolean virtual_user_flag = false;
	private long virtual_timestamp = 0L;
	private long current_server_timestamp = 0L;

	/**
	 * Stays -1 until an auth path runs. onCreate sets it to 0 when a hash is stored,
	 * executeAuthApi overwrites it with its flag (2 selects the session URL), and onResume's
	 * Google Play reload runs only while it is still -1.
	 */
	private int authFlag = -1;
	/**
	 * Chooses the path in loginGP and the URL in storageAuthCode. loginGP calls sendAccountData
	 * for 2 and executeTakeoverAuthcode for 3, and anything else goes to storageAuthCode, which
	 * builds its URL only for 0 or 1.
	 */
	private int apiFlag = 0;
	// Portal認証時登録チェック
	private int registerFlag = 1;
	protected int resAuthFlag = 0;
	/**
	 * First positive height measured for the menu container. Once it is recorded, the layout
	 * height is pinned to it and later layouts leave it alone.
	 */
	private int default_menu_height = 0;
	private long start_game_time = 0L;
	/**
	 * Cleared while the finish confirmation is on screen, so that repeated back presses do not
	 * open more dialogs. The dialog's cancel button sets it back to true.
	 */
	boolean enable_goBack = true;

	/**
	 * Reloads the header WebView whenever the extradata_download_flag preference changes. onResume
	 * registers it and onPause unregisters it, so it fires only while the activity is in the
	 * foreground.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener exDownloadPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			if (key.equals("extradata_download_flag")) {
				hWebView.reload();
			}
		}
	};

	/**
	 * Footer slide state: slideInFooter sets it to true and slideOutFooter to false.
	 */
	private boolean isIn = true;

	/**
	 * Uses the activity-private first_time flag to tell a first launch from later ones. A first
	 * launch marks the SD-card check as done, shows the duplicate-app notice and, on Android 13
	 * and later, returns after a permission request. Later launches run the SD-card status check
	 * once, only if the first-launch branch never marked it.
	 */
	private void checkFirstTime() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		isFirstTime = preferences.getBoolean("first_time", true);
		if (isFirstTime) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putBoolean("first_time", false);
			// Committed synchronously, so first_time is already false if the process dies right
			// afterwards.
			edit.commit();

			SharedPreferences pref = getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE);
			edit = pref.edit();
			edit.putBoolean("sd_card_update_flag", true);
			edit.commit();

			//重複ポータルダイアログ
			showDuplicatePortalDialog();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				// Request code 1000 with an empty permission array. The return skips nothing more
				// in this branch, since it is the last step.
				ActivityCompat.requestPermissions(this, new String[]{}, 1000);
				return;
			}
		} else {
			SharedPreferences pref = getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE);
			boolean sd_card_update_flag = pref.getBoolean("sd_card_update_flag", false);
			if (!sd_card_update_flag) {
				Logger.debug("first time 4");
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("sd_card_update_flag", true);
				// Records sd_card_flag only when SdCardHelper reports status 2.
				// sd_card_update_flag is committed either way, so this check runs once.
				int check = SdCardHelper.getSdCardStatus(this);
				if (check == 2) {
					Logger.debug("first time 5");
					edit.putBoolean("sd_card_flag", true);
				}
				edit.commit();
			}
		}
	}

	private void configCheck() {
		// Asks PortalStatusApi for the server status. Exactly one of the three callbacks below
		// decides the next screen, and every failure path ends in a dialog or in the maintenance
		// page.
		PortalStatusApi.checkPortalStatus(this, this.mWebView, new PortalStatusApi.ApiCallback() {

			/** 最終データ削除時間 */
			private long cache_delete_time = 0L;

			@Override
			public void onBadResponse(HttpException e) {
				// A 503 status means maintenance. With maintenanceMode on, the in-app maintenance
				// page loads. Otherwise a dialog opens the site's maintenance page in a browser
				// and finishes with RESULT_CANCELED. Any other status shows the offline dialog.
				if (e.getStatusCode() == 503) {
					if (AppFlags.maintenanceMode) {
						// メンテナンスページへ
						loadUrl(ApiUrls.maintenanceUrl);
					} else {
						DialogUtil.showAlertDialog(
								WebActivity.this,
								R.string.service_maintenance_title,
								R.string.service_maintenance_message,
								R.string.dialog_positive_button,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface di,
											final int which) {
										// サイトのメンテページ
										Uri uri = Uri
												.parse(ApiUrls.SNS_URL + "/maintenance/503");
										Intent intent = new Intent(
												Intent.ACTION_VIEW, uri);
										startActivity(intent);
										finish(RESULT_CANCELED);
									}
								});
					}
				} else {
					showOfflineDialog(e);
				}
			}

			@Override
			public void onComplete(
					final boolean has_ver,
					final boolean flag_android,
					final boolean use_smartphone,
					final boolean use_tablet,
					final String ua_key,
					final long js_updated_at) {
				// バージョン（マーケット）
				if (!has_ver) {
					// has_ver false makes the update dialog for this app's own package appear and
					// stops the remaining start-up steps.
					showDialogForMarket(
							R.string.alert_title_update,
							R.string.alert_update_message,
							getPackageName());
					return;
				}
				// スマートフォンチェック
				if (!use_smartphone) {
					// A device not allowed as a smartphone gets a dialog that finishes the
					// activity, and nothing else loads.
					showNotTargetDeviceDialog();
					return;
				}
				// タブレット・スマートフォンチェック
				mAppShared.putBoolean("tablet", use_tablet);

				// User-Agent-Key セット
				UserAgentProvider.getInstance().setUaKey(ua_key);
				// UserAgent再度設定（Configを読み込んでから呼ぶ）
				UserAgentProvider.getInstance().loadUaKey(null);
				// The user agent is rebuilt only after the server ua_key has been stored and
				// reloaded, so every later request from the main WebView carries the key from this
				// response.
				mWebView.getSettings().setUserAgentString(UserAgentProvider
						.getInstance().buildUserAgent());
				mWebView.getSettings().setCacheMode(0);

				// 起動時間取得
				new PlayTimer(WebActivity.this).syncBootTime();

				if (pref.contains("js_updated_at")) {
					cache_delete_time = pref.getLong("js_updated_at", cache_delete_time);
					Logger.debug("has" + cache_delete_time);
				}
				// Clears the WebView cache only when the server script time is newer than the
				// stored one. With stored 100 and server 120, the cache is cleared and 120 is
				// stored. With server 90, 100 stays and nothing is cleared. With nothing stored,
				// the server value is taken without clearing.
				if (cache_delete_time == 0) {
					cache_delete_time = js_updated_at;
					Logger.debug("first lounch, input js_update_time");
				} else if (cache_delete_time < js_updated_at) {
					cache_delete_time = js_updated_at;
					if (mWebView != null) {
						mWebView.clearCache(true);
						Logger.debug("");
					}
				}

				pref.putLong("js_updated_at", cache_delete_time);
				Logger.debug("PortalConstants.URL_PARAM_JS_UPDATE_TIME, cache_delete_time");

				Intent in = getIntent();
				String action = in.getAction();

				// A VIEW intent whose path loadUrlFromUriScheme accepts wins over the maintenance,
				// push and top pages. Unaccepted deep links fall through to the steps below.
				if (Intent.ACTION_VIEW.equals(action)) {
					Uri uri = in.getData();

					if (uri != null && loadUrlFromUriScheme(uri)) {
						webViewVersionCheck();
						return;
					}
				}

				// メンテナンスページへ
				if (AppFlags.maintenanceMode && isMainteLogin) {
					isMainteLogin = false;
					loadUrl(ApiUrls.maintenanceUrl);
					return;
				}
				// プッシュ
				if (mIntent.hasExtra("url")) {
					// Push launch: the header and footer are loaded first, then the pushed url.
					// The WebView version check is skipped for urls that contain
					// ApiUrls.ignoredUrlPart.
					String url = mIntent.getStringExtra("url");
					loadHeaderAndFooter("loadUrl_1");

					if (!url.contains(ApiUrls.ignoredUrlPart)) {
						webViewVersionCheck();
					}
					loadUrl(url);
					Logger.debug(">>loadUrl_1");
					return;
				}
				// On Google Play builds the top page is not loaded on a first launch or before
				// policy consent. In that case the consent dialog and auth flow started by
				// checkGooglePolicy navigate instead.
				if (AppFlags.isGooglePlay) {
					if (isFirstTime || !pref.getBoolean("is_agree_get_google_account", false)) {
						return;
					}
				}
				Logger.debug(">>loadUrl_2");
				loadUrl(ApiUrls.PORTAL_TOP_URL);
			}

			@Override
			public void onError(final Exception e) {
				showOfflineDialog(e);
			}
		});
	}

	/**
	 * Builds the dialog shown when the auth API reports a takeover. Its button calls
	 * ActivityManager.clearApplicationUserData through the static context, which wipes all of the
	 * app's data and ends its process.
	 */
	private AlertDialog createClearDataDialog() {
		return DialogUtil.createDialog(
				WebActivity.this,
				"",
				getString(R.string.webconfirm_ok),
				getString(R.string.dialog_positive_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
						di.dismiss();
					}
				}
		);
	}

	/**
	 * Builds the policy-consent dialog from the dialog_agree_google_policy layout. The message id
	 * fills its text view, leftListener goes on the okey button and rightListener on the cancel
	 * button.
	 */
	private Dialog createDialog(Context context, int resId, View.OnClickListener leftListener, View.OnClickListener rightListener) {
		Dialog dialog = new Dialog(context, R.style.ConfirmDialog);

		dialog.setContentView(R.layout.dialog_agree_google_policy);

		TextView messageText = (TextView) dialog.findViewById(R.id.text);
		messageText.setText(resId);

		dialog.findViewById(R.id.okey).setOnClickListener(leftListener);

		dialog.findViewById(R.id.cancel).setOnClickListener(rightListener);

		return dialog;
	}

	/**
	 * These package-level accessors let SplashTimerTask reach private state.
	 */
	static PrefStore getPref(WebActivity activity) {
		return activity.pref;
	}

	static Dialog getGooglePolicyDialog(WebActivity activity) {
		return activity.googlePolicyDialog;
	}

	static void setGooglePolicyDialog(WebActivity activity, Dialog dialog) {
		activity.googlePolicyDialog = dialog;
	}

	static void runCheckFirstTime(WebActivity activity) {
		activity.checkFirstTime();
	}

	/**
	 * Like createDialog, but the whole content comes from layoutResId, which holds the okey and
	 * cancel buttons.
	 */
	static Dialog buildDialog(WebActivity activity, Context context, int layoutResId, View.OnClickListener leftListener, View.OnClickListener rightListener) {
		Dialog dialog = new Dialog(context, R.style.ConfirmDialog);
		dialog.setContentView(layoutResId);
		dialog.findViewById(R.id.okey).setOnClickListener(leftListener);
		dialog.findViewById(R.id.cancel).setOnClickListener(rightListener);
		return dialog;
	}

	/**
	 * Shown when the account chooser returns no account. Its only button finishes the activity, so
	 * a user who cannot pick an account cannot continue.
	 */
	private AlertDialog createGooglePermissionDialog() {
		return DialogUtil.createDialog(this, "", getString(R.string.permission_get_accounts_message), getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				finish();
			}
		});
	}

	/**
	 * Wires the debug panel's buttons. Each toggle flips a static debug flag, changes its own
	 * label and shows a toast through the static context. The extradata button runs
	 * ExtraDataManager.checkDb for the typed app id.
	 */
	private void debugMenuControl() {
		final Button debugButton = (Button) findViewById(R.id.DebugMenuButton);
		final FrameLayout debugMenuLayout = (FrameLayout) findViewById(R.id.debugMenuLayout);
		final Button allDbugFlag = (Button) findViewById(R.id.allDbugFlag);
		final Button api29Switch = (Button) findViewById(R.id.API29Switch);
		final Button extradataDownload = (Button) findViewById(R.id.extradataDownload);
		final EditText appIdText = (EditText) findViewById(R.id.extradataAppid);
		final Button showInfo = (Button) findViewById(R.id.showInfo);

		debugButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (debugButton.getText() == "Debug▲") {
					debugButton.setText("Debug▼");
					debugMenuLayout.setVisibility(View.INVISIBLE);
				} else {
					debugButton.setText("Debug▲");
					debugMenuLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		allDbugFlag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allDbugFlag.getText() == "") {
					allDbugFlag.setText("Off");
					DebugAllFlag = true;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.showToast(context, "DebugFlag On");
						}
					});
				} else {
					allDbugFlag.setText("");
					DebugAllFlag = false;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.showToast(context, "DebugFlag Off");
						}
					});
				}
			}
		});

		api29Switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (api29Switch.getText() == "") {
					api29Switch.setText("Off");
					DebugAPI29Flag = true;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.showToast(context, "API29の通信結果書き換え値:true");
						}
					});
				} else {
					api29Switch.setText("");
					DebugAPI29Flag = false;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Logger.showToast(context, "API29の通信結果書き換え値:false");
						}
					});
				}
			}
		});

		extradataDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExtraDataManager extraDataManager = new ExtraDataManager(WebActivity.this);
				extraDataManager.checkDb(context, appIdText.getText());
			}
		});

		showInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String uaKey = UserAgentProvider.getInstance()
								.buildUserAgent();
						String hash = getAuthKey();

						Logger.showToast(context, "hash : " + hash
								+ "\nAuthToken : " + authToken
								+ "\nUserAgent : " + uaKey);
					}
				});
			}
		});

		final Button consumeLaunch = (Button) findViewById(R.id.consumeLaunch);
		consumeLaunch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DebugConsumeEnabled = !DebugConsumeEnabled;
						consumeLaunch.setText(DebugConsumeEnabled ? "" : "Off");
					}
				});
			}
		});
	}

	/**
	 * Deletes the path built from the app's files directory and returns File.delete's result, or
	 * false when the path does not exist. The path is passed to DialogUtil.record before deletion.
	 */
	private boolean deleteDownloadAPK() {
		String path = context.getFilesDir().getAbsolutePath() + "";
		File file = new File(path);
		if (file.exists()) {
			DialogUtil.record("file", file.getAbsolutePath());
			return file.delete();
		} else {
			return false;
		}
	}

	/**
	 * Runs off the main thread and starts one SoundDownloadTask per file. A file is skipped only
	 * when its name equals the entry just before it, so [a, a, b, a] starts tasks for a, b and a.
	 * A null array returns at once.
	 */
	private void downloadSoundData(final SoundFile[] files) {
		if (null == files) {
			return;
		}
		AsyncTask<String, Integer, String> aSyncTask = new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				String preDownloadFileName = "";

				int size = files.length;
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						Logger.debug("files:" + i + ":" + files[i].getFileName());
						if (!preDownloadFileName.equals(files[i].getFileName())) {
							preDownloadFileName = files[i].getFileName();
							SoundDownloadTask s = new SoundDownloadTask(
									WebActivity.this);
							s.execute(files[i]);
						}
					}
					Logger.debug("updatesoundSetting");
				}

				return null;
			}
		};
		aSyncTask.execute();
	}

	/**
	 * Unbinds the download service and finishes the instance held in the static context. It does
	 * nothing when no instance is live.
	 */
	public static void finishFromDialog() {
		if (context != null) {
			unbindDownloadService();
			((WebActivity) context).finish();
		}
	}

	public static DownloadService getDownloadService() {
		return downloadService;
	}

	/**
	 * Returns the text after the last '/', so ".../api/header" gives "header". A string without
	 * '/' comes back whole, because lastIndexOf gives -1 and the substring starts at 0. The result
	 * names the local header/footer cache file.
	 */
	private String getFileNameFromUriString(String uriString) {
		return uriString.substring(uriString.lastIndexOf('/') + 1,
				uriString.length());
	}

	private boolean isAnotherApkInstalling() {
		return (apkDownloadTask != null && apkDownloadTask.isAnotherApp());
	}

	/**
	 * Reads the is_apk_installing flag that setInstallFlag writes. onCreate resets it to false on
	 * every creation.
	 */
	private boolean isApkInstalling() {
		SharedPreferences sharedPref = getSharedPreferences("apkPrefs", MODE_PRIVATE);
		return sharedPref.getBoolean("is_apk_installing", false);
	}

	/**
	 * Reports true while the current download task is not a gaming app. Otherwise it compares the
	 * last_install_apk preference with this app's package name, and that preference is reset by
	 * every setInstallFlag call.
	 */
	private boolean isPortalApkInstalling() {
		if (apkDownloadTask != null && !apkDownloadTask.isGamingApp()) {
			return true;
		}

		SharedPreferences sharedPref = getSharedPreferences("apkPrefs", MODE_PRIVATE);
		String packageName = sharedPref.getString("last_install_apk", "");

		return getPackageName().equals(packageName);
	}

	/**
	 * Maps a deep-link path onto a portal page. "/first" opens registration. The listed exact
	 * paths and prefixes load the header and footer, hide the menu and open PORTAL_URL plus the
	 * path, keeping any query, so "/item/list" with "tab=2" becomes "/item/list?tab=2". Any other
	 * path returns false so the caller can fall through.
	 */
	private boolean loadUrlFromUriScheme(Uri uri) {
		Logger.debug("uri.getPath:" + uri.getPath());
		String path = uri.getPath();
		if ("/first".equals(path)) {
			loadUrl(ApiUrls.PORTAL_URL + "/register/index");
		} else if ("/".equals(path)
				|| "/item/list".equals(path)
				|| "/status/profile".equals(path)
				|| "/news/index".equals(path)
				|| "/membership/courseChoice".equals(path)
				|| "/item/presentBox".equals(path)
				|| "/figure/rare".equals(path)
				|| "/item/box".equals(path)
				|| path.startsWith("/msg/list")
				|| path.startsWith("/page/contents/campaign/campaign")
				|| "/item/shopGold".equals(path)
				|| "/item/shopFree".equals(path)
				|| path.startsWith("/event/top")
				|| path.startsWith("/campaign/serialCodeInput")
				) {

			loadHeaderAndFooter("urlscheme");
			menuMainParent.setVisibility(View.GONE);

			if (uri.getQuery() != null) {
				loadUrl(ApiUrls.PORTAL_URL + path + "?" + uri.getQuery());
			} else {
				loadUrl(ApiUrls.PORTAL_URL + path);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Records the chosen account, derives uniqeCode from the absolute value of its hashCode and
	 * dispatches on apiFlag. A hashCode of Integer.MIN_VALUE stays negative under Math.abs, so the
	 * code can begin with '-'.
	 */
	private void loginGP(Account account) {
		Logger.debug("loginGP");
		// GoogleアカウントIDとコードを登録
		this.gpAccount = account;
		this.keyName = account.name;
		Logger.info("account: " + account.name);

		this.uniqeCode = String.valueOf(Math.abs(account.hashCode()));
		Logger.info(apiFlag + " / " + this.keyName + " / " + this.uniqeCode);
		if (apiFlag == 2) {
			sendAccountData(this.keyName, this.uniqeCode);
		} else if (apiFlag == 3) {
			executeTakeoverAuthcode(this.keyName);
		} else {
			storageAuthCode(this.keyName, this.uniqeCode);
		}
	}

	/**
	 * Once the page has fully loaded (progress 100), the page's own JavaScript back() runs if it
	 * exists, otherwise the Portal bridge's goBackInJava. While the page is still loading,
	 * goBackInJava runs directly. It always returns true, so the back key is always consumed.
	 */
	private boolean pushBackButton() {
		if (mWebView.getProgress() == 100) {
			mWebView.loadUrl("javascript:if(typeof back == 'function'){ back(); }else{ Portal.goBackInJava(); }");
		} else {
			goBackInJava();
		}
		return true;
	}

	/**
	 * The main extradata keys are written only when no app id is stored yet (-1), so they keep the
	 * first pending launch. The _tmp keys are overwritten every time. Launching app 5 and then app
	 * 7 leaves 5 in the main keys and 7 in the _tmp keys.
	 */
	private void saveAppInfo(int appId, String packageName,
							 String gameTransactionId, int resultCode, int flagTrial, int gameDiv) {
		Logger.debug(" appId = " + appId + "packageName = " + packageName + "gameTransactionid = " + gameTransactionId + "resultCode = " + resultCode + "flagTrial = " + flagTrial + "gameDiv = " + gameDiv);

		SharedPreferences sharedPref = getSharedPreferences("ex_download_pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		if (sharedPref.getInt("extradata_download_appid", -1) == -1) {
			editor.putInt("extradata_download_appid", appId);
			editor.putString("extradata_download_package", packageName);
			editor.putString("extradata_download_gametransactionid", gameTransactionId);
			editor.putInt("extradata_download_resultcode", resultCode);
			editor.putInt("extradata_download_flagtrial", flagTrial);
			editor.putInt("extradata_download_gamediv", gameDiv);
		}
		editor.putInt("extradata_download_appid_tmp", appId);
		editor.putString("extradata_download_package_tmp", packageName);
		editor.putString("extradata_download_gametransactionid_tmp", gameTransactionId);
		editor.putInt("extradata_download_resultcode_tmp", resultCode);
		editor.putInt("extradata_download_flagtrial_tmp", flagTrial);
		editor.putInt("extradata_download_gamediv_tmp", gameDiv);
		editor.commit();
	}

	/**
	 * Writes the install flag and resets last_install_apk in the same commit. It returns whether
	 * the commit succeeded.
	 */
	private boolean setInstallFlag(boolean flag) {
		SharedPreferences sharedPref = getSharedPreferences("apkPrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("is_apk_installing", flag);
		editor.putString("last_install_apk", "");
		return editor.commit();
	}

	/**
	 * Parses the sound API JSON on the worker thread of updateSoundSetting. It queues file
	 * downloads, deletes local .ogg files no longer listed, reads the virtual-user data and, when
	 * updated_at changed, saves the BGM and SE schedule and refreshes the volume. Any JSON or I/O
	 * exception is logged and skips every later step.
	 */
	private void setSoundData(String jsonstr) {
		Logger.debug(jsonstr);
		if (null == jsonstr) {
			return;
		}

		try {
			// ファイル名のリスト
			SoundFile[] fileArray = null;
			JSONObject jdata = new JSONObject(jsonstr);
			JSONArray file = jdata.getJSONArray("file");
			String[] fileNameList = null;
			int fl = file.length();
			// An empty "file" array leaves both arrays null. downloadSoundData then returns at
			// once and the deletion loop below is skipped, so no local file is removed.
			if (fl > 0) {
				fileArray = new SoundFile[fl];
				fileNameList = new String[fl];
				for (int i = 0; i < fl; i++) {
					JSONObject pdata = file.getJSONObject(i);
					String file_name = pdata.getString("file_name");
					int file_size = pdata.getInt("file_size");
					int file_type = pdata.getInt("file_type");

					fileNameList[i] = file_name;

					SoundFile s = new SoundFile(file_name, file_size, file_type);
					fileArray[i] = s;
				}
			}

			downloadSoundData(fileArray);

			File fileDir = getFilesDir();

			if (fileNameList != null) {
				// リストにない.oggファイルを削除
				for (File f : fileDir.listFiles()) {
					Logger.debug(f.getName());

					List<String> fileNameListStr = Arrays.asList(fileNameList);
					if (fileNameListStr.contains(f.getName())) {
						Logger.debug("contains:" + f.getName());
					} else {
						Logger.debug("not contains:" + f.getName());

						if (f.getName().lastIndexOf(".ogg") != -1) {
							Logger.debug("contains delete files:" + f.getName());

							DialogUtil.record("file", f.getAbsolutePath());

							f.delete();
						}
					}
				}
			}

			String json_str_update_at = jdata.getString("updated_at");

			//仮想ユーザーチェック
			if (jdata.has("virtual")) {
				// Seeds current_server_timestamp with the virtual date, so
				// getCurrentServerTimeStamp reports it until a header/footer response supplies a
				// positive server_time.
				virtual_user_flag = jdata.getJSONObject("virtual").getBoolean("virtualFlag");
				virtual_timestamp = DialogUtil.parseDateTime(jdata.getJSONObject("virtual").getString("date"));
				current_server_timestamp = virtual_timestamp;
			}

			//sound_setting_update_at がnullの場合かjson_str_update_atと同じじゃない場合に処理を実行する。
			if (sound_setting_update_at == null || !sound_setting_update_at.equals(json_str_update_at)) {
				// bgmデータ
				Bgm[] bgmDataAll;

				JSONArray bgmJsonArray = jdata.getJSONArray("");
				int bn = bgmJsonArray.length();

				if (bn > 0) {
					bgmDataAll = new Bgm[bn];

					for (int i = 0; i < bn; i++) {
						JSONObject bgmDataObj = bgmJsonArray.getJSONObject(i);
						String url = null, start_at = null, end_at = null, filename = null;
						if (bgmDataObj.has("url")) {
							url = bgmDataObj.getString("url");
						}
						if (bgmDataObj.has("display_start_at")) {
							start_at = bgmDataObj.getString("display_start_at");
						}
						if (bgmDataObj.has("display_end_at")) {
							end_at = bgmDataObj.getString("display_end_at");
						}
						if (bgmDataObj.has("file_name")) {
							filename = bgmDataObj.getString("file_name");
						}

						Bgm bgmData = new Bgm(filename, url, DialogUtil.parseDateTime(start_at), DialogUtil.parseDateTime(end_at));
						bgmDataAll[i] = bgmData;
					}
				} else {
					bgmDataAll = null;
				}

				// SEデータ
				Se[] seDataAll;

				JSONArray seJsonArray = jdata.getJSONArray("");
				int s = seJsonArray.length();

				if (s > 0) {
					seDataAll = new Se[s];

					for (int i = 0; i < s; i++) {
						JSONObject seDataObj = seJsonArray.getJSONObject(i);
						String start_at = null, end_at = null, filename = null;
						if (seDataObj.has("display_start_at")) {
							start_at = seDataObj.getString("display_start_at");
						}
						if (seDataObj.has("display_end_at")) {
							end_at = seDataObj.getString("display_end_at");
						}
						if (seDataObj.has("file_name")) {
							filename = seDataObj.getString("file_name");
						}

						Se seData = new Se(filename, DialogUtil.parseDateTime(start_at), DialogUtil.parseDateTime(end_at));
						seDataAll[i] = seData;
					}
				} else {
					seDataAll = null;
				}

				// Saves the parsed schedule for the audio service to read. Then updataSoundSetting
				// asks the service to apply it.
				ViewDtoStorage.saveViewDto(this,
						new SerializableSoundData(bgmDataAll, seDataAll, fileArray, json_str_update_at, virtual_user_flag, virtual_timestamp));

				// ボリューム変更
				PortalAudioService.updataSoundSetting(this);
			}
		} catch (Exception e) {
			Logger.exception(e);
		}
	}

	/**
	 * The confirm button clears history and finishes through finishFromDialog. The other button
	 * only re-enables goBackInJava, which the caller disabled before opening this dialog.
	 */
	private void showConfirmFinishDialog() {
		DialogUtil.showConfirmDialog(
				this,
				getString(R.string.dialog_title),
				"終了しますか？",
				"",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						mWebView.clearHistory();
						finishFromDialog();
					}
				},
				"",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						enable_goBack = true;
					}
				}
		);
	}

	/**
	 * Lists the device accounts that appear in the server member list, in member-list order, each
	 * row showing the nickname and last-login date. The login image goes on to account selection,
	 * and the new-account image returns to showSelectLoginGPDialog. The dialog cannot be
	 * cancelled, so one of the two images must be tapped.
	 */
	private void showConfirmRegisterGPDialog(final List<Account> gpAccounts, final JSONArray array) {
		final int pad1 = DialogUtil.dpToPx(this, 1);
		final int pad10 = DialogUtil.dpToPx(this, 10);
		final int pad15 = DialogUtil.dpToPx(this, 15);
		DialogUtil.dpToPx(this, 25);

		AlertDialog.Builder cdb = new AlertDialog.Builder(this);
		ArrayAdapter<Account> adapter = new ArrayAdapter<Account>(this, 0) {
			@Override
			public View getView(int pos, View cv, ViewGroup parent) {
				LinearLayout layout;
				TextView[] title = new TextView[2];
				if (cv == null) {
					layout = new LinearLayout(WebActivity.this);
					layout.setPadding(0, pad1, 0, pad1);
					RelativeLayout contents = new RelativeLayout(WebActivity.this);
					Resources res = WebActivity.this.getResources();
					Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.img_graysquare);
					ImageView imageView = new ImageView(WebActivity.this);
					imageView.setImageBitmap(bmp);
					contents.addView(imageView, new LinearLayout.LayoutParams(DialogUtil.dpToPx(WebActivity.this, 271), DialogUtil.dpToPx(WebActivity.this, 58)));
					LinearLayout ll = new LinearLayout(WebActivity.this);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setGravity(Gravity.CENTER_VERTICAL);
					title[0] = new TextView(WebActivity.this);
					title[1] = new TextView(WebActivity.this);
					title[0].setTextColor(Color.rgb(255, 255, 255));
					title[1].setTextColor(Color.rgb(255, 255, 255));
					title[1].setGravity(Gravity.RIGHT);
					ll.addView(title[0], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					ll.addView(title[1], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					ll.setPadding(pad10, pad10, pad10, pad10);
					contents.addView(ll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					layout.setTag(title);
					layout.addView(contents, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				} else {
					layout = (LinearLayout) cv;
					title = (TextView[]) layout.getTag();
				}
				// Finds the member entry for this row's account and fills both texts. An
				// "updated_at" of the form "YYYY-MM-DD hh:mm:ss" becomes "YYYY/MM/DD". A recycled
				// row with no matching member keeps its previous text.
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject member = array.getJSONObject(i);
						Account acc = getItem(pos);
						if (member.getString("google_account").equals(acc.name)) {
							String date = member.getString("updated_at");
							if (date.indexOf(' ') != -1) {
								date = date.substring(0, date.indexOf(" ")).replaceAll("-", "/");
							}

							title[0].setText(member.getString("nickname") + "");
							title[1].setText("最終ログイン：" + date);
							return layout;
						}
					} catch (Exception e) {
						Logger.exception(e);
					}
				}
				return layout;
			}
		};
		final List<Account> remainAcc = new ArrayList<>();
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject member = array.getJSONObject(i);
				for (Account account : gpAccounts) {
					// Only the server value is trimmed, so a device account name must match it
					// exactly, including case.
					if (account.name.equals(member.getString("google_account").trim())) {
						remainAcc.add(account);
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.exception(e);
		}

		for (Account account : remainAcc) {
			adapter.add(account);
		}
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(pad10, pad15, pad10, pad15);
		TextView tv = new TextView(this);
		tv.setTextColor(0xff000000);
		tv.setText(R.string.confirm_register_google_account);
		tv.setPadding(0, 0, 0, pad15);
		ll.addView(tv);
		ListView lv = new ListView(this);
		lv.setDivider(null);
		lv.setAdapter(adapter);
		ll.addView(lv);

		LinearLayout optionBlock1 = new LinearLayout(this);
		optionBlock1.setPadding(0, pad10, 0, 0);
		optionBlock1.setGravity(Gravity.CENTER);
		optionBlock1.setOrientation(LinearLayout.HORIZONTAL);
		Resources res = getResources();
		LinearLayout loginFrame = new LinearLayout(this);
		Bitmap loginBitMap = BitmapFactory.decodeResource(res, R.drawable.btn_butsu);
		ImageView loginImg = new ImageView(this);
		loginImg.setImageBitmap(loginBitMap);
		loginImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectLoginGPDialog.dismiss();
				// With several device accounts the user picks one from all of them. With exactly
				// one, it logs in at once. With none, the dialog only closes.
				if (gpAccounts.size() > 1) {
					selectLoginGPDialog.dismiss();
					showSelectRegisterGPDialog(gpAccounts);
				} else if (gpAccounts.size() == 1) {
					selectLoginGPDialog.dismiss();
					loginGP(gpAccounts.get(0));
				}
			}
		});
		loginFrame.addView(loginImg, new LinearLayout.LayoutParams(DialogUtil.dpToPx(this, 133), DialogUtil.dpToPx(this, 34)));
		optionBlock1.addView(loginFrame);

		LinearLayout registerFrame = new LinearLayout(this);
		registerFrame.setPadding(pad10, 0, 0, 0);
		Bitmap registerBitMap = BitmapFactory.decodeResource(res, R.drawable.btn_newaccount);
		ImageView registerImg = new ImageView(this);
		registerImg.setImageBitmap(registerBitMap);
		registerImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectLoginGPDialog.dismiss();
				showSelectLoginGPDialog(gpAccounts, array);
			}
		});
		registerFrame.addView(registerImg, new LinearLayout.LayoutParams(DialogUtil.dpToPx(this, 110), DialogUtil.dpToPx(this, 34)));
		optionBlock1.addView(registerFrame);
		ll.addView(optionBlock1);

		cdb.setView(ll);
		cdb.setInverseBackgroundForced(true);
		selectLoginGPDialog = cdb.create();
		selectLoginGPDialog.setCancelable(false);
		selectLoginGPDialog.show();
	}

	private void showDeniedBackDialog() {
		AlertDialog dialog = DialogUtil.createDialog(
				this,
				getString(R.string.dialog_title),
				"当ページではバックキーは使用できません",
				"",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
					}
				}
		);
		dialog.show();
	}

	/**
	 * Shows the development info toast only for build types 2, 3, 5 and 6. Every other build
	 * returns without output.
	 */
	private void showDevInfo() {
		switch (AppFlags.buildType) {
			case 2:
			case 3:
			case 5:
			case 6:
				break;
			default:
				return;
		}

		Logger.showToast(this, AppFlags.devInfo);
	}

	/**
	 * Returns when an install dialog is already showing or installFlag is set. It runs from
	 * onResume's delayed runnable on the main thread, so the one-second sleep blocks the UI. The
	 * message depends on whether another app, the portal itself or a new install is pending, and
	 * the positive button starts the install through checkPermission.
	 */
	private void showLeadInstallDialog() {
		if (installDialog != null && installDialog.isShowing() || installFlag) {
			return;
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Logger.exception(e);
		}

		builder = new AlertDialog.Builder(this);
		builder.setTitle("インストール");

		if (isAnotherApkInstalling()) {
			// If the other app from the download task is already installed, no dialog is needed.
			if (apkDownloadTask != null && isAppInstalled(apkDownloadTask.getAppPackageName())) {
				return;
			}

			builder.setMessage(R.string.install_next);

		} else if (isPortalApkInstalling()) {
			builder.setMessage(R.string.installing_portal);

		} else {
			builder.setMessage(R.string.install_new);
		}
		builder.setPositiveButton("", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				checkPermission();
			}
		});
		builder.setNegativeButton("", new DialogInterface.OnClickListener() {
			// Declining clears the install flag and deletes the download. The activity then
			// finishes, except when the pending task is a game app.
			@Override
			public void onClick(DialogInterface di, int which) {
				setInstallFlag(false);
				deleteDownloadAPK();
				if (apkDownloadTask != null && apkDownloadTask.isGameApp) {
					return;
				}
				finish();
			}
		});
		installDialog = builder.create();
		installDialog.setCancelable(false);
		installDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// 検索キー・バックキーを無効にする
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					return true;
				}

				return false;
			}
		});
		installDialog.show();
	}

	private void showNotTargetDeviceDialog() {
		DialogUtil.showAlertDialog(
				this,
				R.string.not_ok_device_title,
				R.string.not_ok_device_message,
				R.string.dialog_positive_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface di,
										final int which) {
						finish(RESULT_CANCELED);
					}
				});
	}

	private void showOfflineDialog(Exception e) {
		DialogUtil.showAlertDialog(
				this,
				R.string.bad_connection_title,
				R.string.bad_connection_message,
				R.string.dialog_positive_button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface di,
										final int which) {
						finish(RESULT_CANCELED);
					}
				});
	}

	/**
	 * Shows the device accounts that match server members and logs in with the tapped one, after
	 * setting registerFlag to 0. statusFlag ends as the last member's status, and is 1 when the
	 * array is empty. A value of 2 changes the heading and hides the new-registration button,
	 * which otherwise opens showConfirmRegisterGPDialog.
	 */
	private void showSelectLoginGPDialog(final List<Account> gpAccounts, final JSONArray array) {
		final int pad1 = DialogUtil.dpToPx(this, 1);
		final int pad10 = DialogUtil.dpToPx(this, 10);
		final int pad15 = DialogUtil.dpToPx(this, 15);
		final int pad25 = DialogUtil.dpToPx(this, 25);

		AlertDialog.Builder cdb = new AlertDialog.Builder(this);
		ArrayAdapter<Account> adapter = new ArrayAdapter<Account>(this, 0) {
			@Override
			public View getView(int pos, View cv, ViewGroup parent) {
				LinearLayout layout;
				TextView[] title = new TextView[2];
				if (cv == null) {
					layout = new LinearLayout(WebActivity.this);
					layout.setPadding(0, pad1, 0, pad1);
					RelativeLayout contents = new RelativeLayout(WebActivity.this);
					Resources res = WebActivity.this.getResources();
					Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.img_graysquare);
					ImageView imageView = new ImageView(WebActivity.this);
					imageView.setImageBitmap(bmp);
					contents.addView(imageView, new LinearLayout.LayoutParams(DialogUtil.dpToPx(WebActivity.this, 271), DialogUtil.dpToPx(WebActivity.this, 58)));
					LinearLayout ll = new LinearLayout(WebActivity.this);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setGravity(Gravity.CENTER_VERTICAL);
					title[0] = new TextView(WebActivity.this);
					title[1] = new TextView(WebActivity.this);
					title[0].setTextColor(Color.rgb(255, 255, 255));
					title[1].setTextColor(Color.rgb(255, 255, 255));
					title[1].setGravity(Gravity.RIGHT);
					ll.addView(title[0], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					ll.addView(title[1], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					ll.setPadding(pad10, pad10, pad10, pad10);
					contents.addView(ll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					layout.setTag(title);
					layout.addView(contents, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				} else {
					layout = (LinearLayout) cv;
					title = (TextView[]) layout.getTag();
				}
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject member = array.getJSONObject(i);
						Account acc = getItem(pos);
						if (member.getString("google_account").equals(acc.name)) {
							String date = member.getString("updated_at");
							if (date.indexOf(' ') != -1) {
								date = date.substring(0, date.indexOf(" ")).replaceAll("-", "/");
							}
							title[0].setText(member.getString("nickname") + "");
							title[1].setText("最終ログイン：" + date);
							return layout;
						}
					} catch (Exception e) {
						Logger.exception(e);
					}
				}
				return layout;
			}
		};
		final List<Account> paidAcc = new ArrayList<>();
		int statusFlag = 1;
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject member = array.getJSONObject(i);
				statusFlag = member.getInt("status");
				for (Account account : gpAccounts) {
					if (account.name.equals(member.getString("google_account").trim())) {
						paidAcc.add(account);
						break;
					}
				}
			}
		} catch (Exception e) {
			Logger.exception(e);
		}

		for (Account account : paidAcc) {
			adapter.add(account);
		}
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(pad10, pad15, pad10, pad15);
		TextView tv = new TextView(this);
		tv.setTextColor(0xff000000);
		if (statusFlag == 2) {
			tv.setText(R.string.noaccount);
		} else {
			tv.setText(R.string.choousegoogleaccount);
		}
		tv.setPadding(0, 0, 0, pad15);
		ll.addView(tv);
		ListView lv = new ListView(this);
		lv.setDivider(null);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				registerFlag = 0;
				selectLoginGPDialog.dismiss();
				// The position indexes paidAcc, which was added to the adapter in the same order,
				// so the tapped row and the account match.
				loginGP(paidAcc.get(position));
			}
		});
		lv.setAdapter(adapter);
		ll.addView(lv);

		if (statusFlag == 1) {
			LinearLayout optionBlock1 = new LinearLayout(this);
			optionBlock1.setPadding(0, pad25, 0, 0);
			optionBlock1.setGravity(Gravity.CENTER);
			Resources res = getResources();
			Bitmap registerBitMap = BitmapFactory.decodeResource(res, R.drawable.btn_newregist);
			ImageView registerImg = new ImageView(this);
			registerImg.setImageBitmap(registerBitMap);
			registerImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectLoginGPDialog.dismiss();
					showConfirmRegisterGPDialog(gpAccounts, array);
				}
			});
			optionBlock1.addView(registerImg, new LinearLayout.LayoutParams(DialogUtil.dpToPx(this, 121), DialogUtil.dpToPx(this, 31)));
			ll.addView(optionBlock1);
		}

		cdb.setView(ll);
		cdb.setInverseBackgroundForced(true);
		selectLoginGPDialog = cdb.create();
		selectLoginGPDialog.setCancelable(false);
		selectLoginGPDialog.show();
	}

	/**
	 * Lists every device account by name with no server data and logs in with the one tapped.
	 * registerFlag keeps its current value.
	 */
	private void showSelectRegisterGPDialog(final List<Account> gpAccounts) {
		final int pad1 = DialogUtil.dpToPx(this, 1);
		final int pad10 = DialogUtil.dpToPx(this, 10);
		final int pad15 = DialogUtil.dpToPx(this, 15);

		AlertDialog.Builder cdb = new AlertDialog.Builder(this);
		ArrayAdapter<Account> adapter = new ArrayAdapter<Account>(this, 0) {
			@Override
			public View getView(int pos, View cv, ViewGroup parent) {
				LinearLayout layout;
				TextView title;
				if (cv == null) {
					layout = new LinearLayout(WebActivity.this);
					layout.setPadding(0, pad1, 0, pad1);
					RelativeLayout contents = new RelativeLayout(WebActivity.this);
					Resources res = WebActivity.this.getResources();
					Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.img_graysquare);
					ImageView imageView = new ImageView(WebActivity.this);
					imageView.setImageBitmap(bmp);
					contents.addView(imageView, new LinearLayout.LayoutParams(DialogUtil.dpToPx(WebActivity.this, 271), DialogUtil.dpToPx(WebActivity.this, 58)));
					LinearLayout ll = new LinearLayout(WebActivity.this);
					ll.setOrientation(LinearLayout.VERTICAL);
					ll.setGravity(Gravity.CENTER_VERTICAL);
					title = new TextView(WebActivity.this);
					title.setTextColor(Color.rgb(255, 255, 255));
					ll.addView(title);
					ll.setPadding(pad10, pad10, pad10, pad10);
					contents.addView(ll, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					layout.setTag(title);
					layout.addView(contents, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				} else {
					layout = (LinearLayout) cv;
					title = (TextView) layout.getTag();
				}
				Account acc = getItem(pos);
				title.setText(acc.name);
				return layout;
			}
		};
		for (Account account : gpAccounts) {
			adapter.add(account);
		}
		LinearLayout ll = new LinearLayout(this);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(pad10, pad15, pad10, pad15);
		TextView tv = new TextView(this);
		tv.setTextColor(0xff000000);
		tv.setText(R.string.choousegoogleaccount2);
		tv.setPadding(0, 0, 0, pad15);
		ll.addView(tv);
		ListView lv = new ListView(this);
		lv.setDivider(null);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectLoginGPDialog.dismiss();
				loginGP(gpAccounts.get(position));
			}
		});
		lv.setAdapter(adapter);
		ll.addView(lv);
		cdb.setView(ll);
		cdb.setInverseBackgroundForced(true);
		selectLoginGPDialog = cdb.create();
		selectLoginGPDialog.setCancelable(false);
		selectLoginGPDialog.show();
	}

	/**
	 * ダウンロードサービスを開始し、{@link DownloadService} にアクセスするためのオブジェクトを取得する
	 */
	private void startDownloadService() {
		Logger.debug("startDownloadService");
		if (serviceConnection != null) {
			try {
				bindService(new Intent(this, DownloadService.class),
						serviceConnection, BIND_AUTO_CREATE);
			} catch (IllegalArgumentException e) {
				Logger.exception(e);
			}
		}
	}

	/**
	 * Unbinding through the static context requires an instance to be live and the service to be
	 * connected. downloadService is cleared here because the platform calls onServiceDisconnected
	 * only when the service is lost, not on an unbind like this one.
	 */
	public static void unbindDownloadService() {
		if (serviceConnection != null && downloadService != null && context != null) {
			context.unbindService(serviceConnection);
			downloadService = null;
		}
	}

	/**
	 * Fetches url through ApiTask and passes the raw result, which must be a valid JavaScript
	 * expression such as JSON, to callbackFunc inside a try/catch in the chosen WebView. With
	 * callback "onList", header id 1 and result {"a":1}, the header receives
	 * javascript:try{onList({"a":1});}catch(e){console.log(e);}. A null result calls nothing.
	 */
	public void apiGetJsonCallBack(String url, final String callbackFunc,
								   final int callbackWebViewId) {
		ApiTask task = new ApiTask(this) {
			@Override
			protected void onPostExecute(final String result) {
				Logger.debug("result:" + result);
				Logger.debug("CallBackWebViewId:" + callbackWebViewId);
				if (result != null) {
					String js_string = "javascript:try{" + callbackFunc + "(" + result + ");}" +
							"catch(e){console.log(e);}";
					Logger.debug("js_string:" + js_string);
					if (callbackWebViewId == HEADER_WEBVIEW_ID) {
						WebActivity.this.loadUrlHeader(js_string);
					} else if (callbackWebViewId == FOOTER_WEBVIEW_ID) {
						WebActivity.this.loadUrlFooter(js_string);
					} else if (callbackWebViewId == MENU_WEBVIEW_ID) {
						WebActivity.this.loadUrlMainMenu(js_string);
					} else {
						WebActivity.this.loadUrl(js_string);
					}
				}
			}
		};
		task.execute(url);
	}

	/**
	 * execFlag 0 runs executeAccountManager(flag) and 1 runs executeAuthApi(flag), followed by
	 * checkFirstTime. On Google Play builds without stored consent, a consent dialog is built and
	 * shown instead, and the action runs from its agree button. Declining finishes the activity,
	 * and the back and search keys are swallowed.
	 */
	public void checkGooglePolicy(final int execFlag, final int flag) {
		Logger.debug("checkGooglePolicy execFlag = " + execFlag + " flag = " + flag);
		if (AppFlags.isGooglePlay) {
			if (!pref.getBoolean("is_agree_get_google_account", false)) {
				if (googlePolicyDialog != null && !googlePolicyDialog.isShowing() || googlePolicyDialog == null) {
					googlePolicyDialog = createDialog(this, R.string.dialog_google_policy_message,
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									pref.putBoolean("is_agree_get_google_account", true);
									if (execFlag == 0) {
										executeAccountManager(flag);
									} else if (execFlag == 1) {
										executeAuthApi(flag);
									}
									checkFirstTime();
									// Allows executeAuthApi's worker thread to navigate to the top
									// page once the session's consent is given.
									isAgreeGooglePolicy = true;
									googlePolicyDialog.dismiss();
								}
							},
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									googlePolicyDialog.dismiss();
									finish();
								}
							});
					googlePolicyDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						// 検索キー・バックキーを無効にする
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
											 KeyEvent event) {
							if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
								return true;
							}

							return false;
						}
					});
					googlePolicyDialog.show();
					return;
				}
			}
		}
		if (execFlag == 0) {
			executeAccountManager(flag);
		} else if (execFlag == 1) {
			executeAuthApi(flag);
		}
		checkFirstTime();
	}

	public void checkPermission() {
		if (apkDownloadTask != null) {
			apkDownloadTask.runInstall();
		}
	}

	/**
	 * Opens the store page for the package and finishes this activity. The package name is also
	 * kept for a later REQUEST_EXTERNAL_STORAGE_GP result.
	 */
	public void checkPermissionForGP(String packagename) {
		packagenameForMarket = packagename;
		Uri uri = Uri.parse("market://details?id=" + packagenameForMarket);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * When AppLauncher cannot find an activity to start, ForceGameCloseActivity opens with this
	 * intent's extras, cancellation disabled and request code 9999.
	 */
	public void checkPermissionForGameResume(final int appId,
											 final String packageName) {
		try {
			mAppManager.launchApp(appId, packageName, false, false, null);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(this,
					ForceGameCloseActivity.class);
			intent.putExtras(getIntent());
			intent.putExtra("enable_cancel_flag", false);
			startActivityForResult(intent, 9999);
		}
	}

	/**
	 * Only a stored token of exactly 64 bytes counts as present. Any other length, including zero,
	 * returns false.
	 */
	public boolean checkToken() {
		return mAppShared.getTokenBytes().length == 64;
	}

	/**
	 * Clears the stored play info unless the given id equals the stored game transaction id. A
	 * null or empty id always clears it.
	 */
	public void clearLocalPlayInfo(String gameTransactionId) {
		String pref_gameTransactionId = mAppShared.getGameTransactionId("");

		if (gameTransactionId == null || gameTransactionId.length() == 0) {
			clearPlayInfo();
		} else if (gameTransactionId.equals(pref_gameTransactionId)) {
			// ゲームトランザクションIDが一致する場合、クリアしない。
		} else {
			clearPlayInfo();
		}
	}

	/**
	 * Reports whether AccountHash holds the entry written by saveAuthCode. onCreate runs the auth
	 * flow only when it is present.
	 */
	public boolean confiemAuthkey() {
		Logger.debug("--confiemAuthkey");
		SharedPreferences hashPref;
		hashPref = getSharedPreferences("AccountHash", MODE_PRIVATE);
		if (hashPref.contains("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decodes without line wrapping and reads the bytes as UTF-8. Malformed Base64 makes
	 * Base64.decode throw IllegalArgumentException, which is not caught here. The result is null
	 * only if UTF-8 is unsupported.
	 */
	public String decode64Str(String message) {
		String str = null;
		byte[] txt = Base64.decode(message, Base64.NO_WRAP);
		try {
			str = new String(txt, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.exception(e);
		}
		return str;
	}

	/**
	 * Shows a non-cancellable spinner while ExtraDataManager downloads figure data in the
	 * background. Progress callbacks are ignored and an IOException is only logged, so the
	 * completion toast appears after a failed download too. The task is stored in the static
	 * figureDownloadTask so onPause can cancel it.
	 */
	public void downloadFigureData() {
		Logger.debug("download figureData start");
		figureDownloadTask = new AsyncTask<Void, Void, Boolean>() {

			private ProgressDialog waitProgressDialog;
			ExtraDataManager extraDataManager;

			@Override
			protected void onCancelled() {
				figureDownloadTask = null;
				super.onCancelled();
				extraDataManager.setCancelled(true);
				waitProgressDialog.dismiss();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				extraDataManager = new ExtraDataManager(WebActivity.this);
				extraDataManager.setDownloadListener(new RecoverySystem.ProgressListener() {
					@Override
					public void onProgress(int p) {
					}
				});
				try {
					extraDataManager.downloadFigureData();
				} catch (IOException e) {
					Logger.exception(e);
				}
				return false;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// プログレスダイアログの作成
				waitProgressDialog = new ProgressDialog(
						WebActivity.this);
				waitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				waitProgressDialog.setMessage(getString(R.string.figure_load_mes));
				waitProgressDialog.setCancelable(false);
				waitProgressDialog.show();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				waitProgressDialog.dismiss();
				figureDownloadTask = null;
				Logger.showToast(context, "フィギュアデータダウンロード完了");
			}
		};
		figureDownloadTask.execute();
		Logger.debug("download figureData end");
	}

	/**
	 * Encodes the platform-default bytes of the string without line wrapping and removes every
	 * '='. "ab" becomes "YWI=" and then "YWI". A null message returns null.
	 */
	public String encode64Str(String message) {
		if (message == null) {
			return null;
		}
		byte[] txt = Base64
				.encode(message.getBytes(), Base64.NO_WRAP);
		String encode_result = null;

		try {
			encode_result = new String(txt, "UTF-8")
					.replaceAll("=", "");
		} catch (UnsupportedEncodingException e) {
			Logger.exception(e);
			return null;
		}
		if (encode_result == null) {
			return null;
		}
		return encode_result;
	}

	/**
	 * On Android M and later, flag 0 reuses gpAccount directly and any other flag opens the Google
	 * account chooser once, handled as result 14. Earlier versions enumerate all device accounts,
	 * register with empty values when there are none, and otherwise pass the Google-type accounts
	 * to the list overload.
	 */
	public void executeAccountManager(int flag) {
		apiFlag = flag;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (apiFlag == 0) {
				keyName = gpAccount.name;
				uniqeCode = String.valueOf(Math.abs(gpAccount.hashCode()));
				storageAuthCode(keyName, uniqeCode);
			} else {
				if (!isChooseGoogleAccount) {
					isChooseGoogleAccount = true;
					startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), 14);
				}
			}
		} else {
			Account[] accounts = AccountManager.get(this).getAccounts();
			Account googleAccount = null;
			for (int i = 0; i < accounts.length; i++) {
				googleAccount = accounts[i];
				// googleAccount ends as the last account in the array, so it is null only when the
				// device has no accounts at all.
				if (googleAccount.name.equals(null)) {
					break;
				}
			}
			// アカウントがなければ空で登録処理
			if (googleAccount == null) {
				Logger.debug("--deleted the account");
				keyName = "";
				uniqeCode = "";
				storageAuthCode(keyName, uniqeCode);
				return;
			}
			List<Account> gpAccounts = new ArrayList<>();
			for (Account account : accounts) {
				if (account.type.equals("com.google")) {
					gpAccounts.add(account);
				}
			}
			executeAccountManager(gpAccounts);
		}
	}

	/***
	 * executeAuthApi
	 * Auth API ping for checking hashcode
	 ***/
	public void executeAuthApi(int flag) {
		Logger.debug("--executeAuthApi");
		// Reads the stored hash. An empty result means no hash is stored, and the WebView goes to
		// the portal top without any API call.
		authKey = this.getAuthKey();
		this.authFlag = flag;
		// hashcode空判定
		if (authKey.equals("")) {
			// 空の場合はTOPに表示
			this.loadUrl(ApiUrls.PORTAL_TOP_URL);
			return;
		}
		// The hash is sent as unpadded Base64 in hash_code. Flag 2 targets the session API and
		// every other flag the auth API.
		paramAuthKey = encode64Str(authKey);
		Logger.debug("paramAuthKey____");
		if (authFlag == 2) {
			this.createSessionURL = ApiUrls.createSessionApiUrl + "?hash_code=" + paramAuthKey;
		} else {
			this.authURL = ApiUrls.authApiUrl + "?hash_code=" + paramAuthKey;
		}
		Logger.debug("authURL___");

		// The worker thread downloads the JSON and reads status, data, token and transactionId. A
		// missing key or a network failure is logged and the thread ends with no navigation. An
		// empty redirect opens DisplayDialogActivity, and a takeover opens the clear-data dialog
		// on the main thread.
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (authFlag == 2) {
					targetURL = createSessionURL;
				} else {
					targetURL = authURL;
				}
				HttpFetcher fetcher = new HttpFetcher(targetURL);
				fetcher.useGetMethod();
				UserAgentProvider uaGenerator = UserAgentProvider.getInstance();
				uaGenerator.loadUaKey(null);
				String userAgent = uaGenerator.buildUserAgent();
				fetcher.setUserAgent(userAgent);
				try {
					HttpResult result = fetcher.download();
					String humanString = new String(result.getBody());
					JSONObject resJson = new JSONObject(humanString);
					responseStatus = resJson.getBoolean("status");
					authRedirectURL = resJson.getString("data");
					gameToken = resJson.getString("token");
					gameTransactionId = resJson.getString("transactionId");
					redirectURL = authRedirectURL;
					if (redirectURL.equals("")) {
						Intent intent = new Intent();
						intent.setClass(WebActivity.this, DisplayDialogActivity.class);
						startActivity(intent);
						return;
					}

					boolean isTakeover = resJson.getBoolean("isTakeover");
					if (isTakeover) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								createClearDataDialog().show();
							}
						});
						return;
					}
				} catch (Exception e) {
					Logger.debug("executeAuthApi Exception___" + e);
					return;
				}

				// 認証結果に応じて遷移
				if (!authRedirectURL.equals("") && (!gameToken.equals("") || !responseStatus)) {
					if (authFlag == 0 && responseStatus) {
						setToken(gameToken);
						clearLocalPlayInfo(gameTransactionId);
						if (isAgreeGooglePolicy) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadUrl(ApiUrls.PORTAL_TOP_URL);
								}
							});
						}
						return;
					}
					if (authFlag == 0 && !responseStatus) {
						if (isAgreeGooglePolicy) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadUrl(ApiUrls.PORTAL_TOP_URL);
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadUrl(ApiUrls.PORTAL_URL + "/gpAuth/index");
								}
							});
						}
						return;
					} else {
						Logger.debug("else:responseStatus:" + responseStatus + ",authFlag:" + authFlag);
						if (!responseStatus) {
							//hashcode削除
							saveAuthCode(null);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadUrl(authRedirectURL);
							}
						});
						return;
					}
				} else {
					// TOPページ
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadUrl(ApiUrls.PORTAL_TOP_URL);
						}
					});
				}
			}
		});

		myThread.start();
	}

	/**
	 * Sends the Base64 account name to the takeover API on a worker thread. On status true
	 * saveNewAuthCode stores the new hash and loads the returned url, and on false the returned
	 * url loads as an error page. responseStatus, resKey and resUrl are fields shared with the
	 * other auth threads, so a JSON failure leaves the previous call's values for the check below.
	 */
	public void executeTakeoverAuthcode(final String key) {
		Logger.debug("--executeTakeoverAuthcode");
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (key.equals("")) {
						base64key = "";
					} else {
						base64key = encode64Str(key);
					}
					createCodeURL = ApiUrls.takeoverCodeApiUrl + "" + base64key;
					HttpFetcher fetcher = new HttpFetcher(createCodeURL);
					fetcher.useGetMethod();
					UserAgentProvider uaGenerator = UserAgentProvider.getInstance();
					uaGenerator.loadUaKey(null);
					String userAgent = uaGenerator.buildUserAgent();
					fetcher.setUserAgent(userAgent);
					try {
						HttpResult result = fetcher.download();
						JSONObject resJson = new JSONObject(new String(result.getBody()));
						responseStatus = resJson.getBoolean("status");
						resKey = resJson.getString("data");
						resUrl = resJson.getString("url");
					} catch (JSONException e) {
						Logger.exception(e);
					}
					try {
						if (responseStatus) {
							Logger.debug("executeTakeoverAuthcode -- true");
							saveNewAuthCode(resKey, resUrl);
						} else {
							hashCodeErrorURL = resUrl;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadUrl(hashCodeErrorURL);
								}
							});
						}
					} catch (Exception e) {
						Logger.exception(e);
					}
				} catch (Exception e) {
					Logger.exception(e);
				}
			}
		});

		myThread.start();
	}

	/**
	 * Opens ForceGameCloseActivity with request code 9999. The flag controls whether that screen
	 * can be cancelled.
	 */
	public void forceCheckout(final boolean enable_cancel_flag) {
		Intent intent = new Intent(this,
				ForceGameCloseActivity.class);
		intent.putExtra("enable_cancel_flag", enable_cancel_flag);
		startActivityForResult(intent, 9999);
	}

	/**
	 * Stores the adjustment-confirm flag before launching, so the launched flow can read it. It
	 * falls back to ForceGameCloseActivity, like checkPermissionForGameResume, when no activity is
	 * found.
	 */
	public void gameCloseAndStart(final int appId, final String packageName, final int noDisplayFlag) {
		mAppShared.putInt("no_display_adjustment_confirm_flag", noDisplayFlag);
		try {
			mAppManager.launchApp(appId, packageName, false, true, null);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(this,
					ForceGameCloseActivity.class);
			intent.putExtras(getIntent());
			intent.putExtra("enable_cancel_flag", false);
			startActivityForResult(intent, 9999);
		}
	}

	public void gameResume(final int appId, final String packageName) {
		checkPermissionForGameResume(appId, packageName);
	}

	/**
	 * Integer.MIN_VALUE means nothing is stored, and getDiffCoin and getPlayMedal use the same
	 * marker. getEventDatatoJson writes it through unchanged.
	 */
	public int getAppId() {
		return mAppShared.getInt("last_play_app_id", Integer.MIN_VALUE);
	}

	@Override
	public String getAppName() {
		return new AppLauncher(this).getLastPlayAppName();
	}

	/**
	 * Reads the stored hash from AccountHash and caches it in authId before returning it.
	 */
	public String getAuthKey() {
		SharedPreferences hashPref = getSharedPreferences("AccountHash",
				MODE_PRIVATE);

		authId = hashPref.getString("", "");
		Logger.debug("getAuthKey___");
		return authId;
	}

	public String getBonusEntryList() {
		return BonusItem.toJsonArray(mAppShared.getBonusItems()).toString();
	}

	@Override
	protected int getContentViewId() {
		return R.layout.activity_web;
	}

	public long getCurrentServerTimeStamp() {
		return current_server_timestamp;
	}

	/**
	 * Returns current using URL String.
	 *
	 * @return current using URL String.
	 */
	public String getCurrentUrl() {
		return currentUrl;
	}

	public int getDiffCoin() {
		return mAppShared.getInt("diff_coin", Integer.MIN_VALUE);
	}

	@SuppressLint("NewApi")
	public int getDisplayWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		Point size = new Point();
		display.getSize(size);
		return (int) (size.x / dm.scaledDensity);
	}

	public int getDisplayXSize() {
		Display disp = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);
		return size.x;
	}

	public int getDisplayYSize() {
		Display disp = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);
		return size.y;
	}

	/**
	 * Writes app id, game div, coin difference and medals as stored, then win_count_N only for
	 * slots 0 to 47 that hold a value. With only slot 3 set to 7, the one extra key is
	 * "win_count_3":7. A JSONException returns an empty string.
	 */
	public String getEventDatatoJson() {
		JSONObject joObj = new JSONObject();
		String sResult = "";
		try {
			joObj.put("last_play_app_id", getAppId());
			joObj.put("game_div", getGameDiv());
			joObj.put("diff_coin", getDiffCoin());
			joObj.put("play_medal", getPlayMedal());
			for (int i = 0; i < 48; i++) {
				int r = getWinCount(i);
				if (r != Integer.MIN_VALUE) {
					joObj.put("win_count_" + i, r);
				}
			}
			return joObj.toString();
		} catch (JSONException e) {
			return sResult;
		}
	}

	public int getGameDiv() {
		return mAppShared.getInt("game_div", 0);
	}

	public String getGameTransactionId() {
		return mAppShared.getGameTransactionId("");
	}

	/**
	 * Builds the preference key from the last six characters of the url, so a url ending "ab1234"
	 * reads data_external_ab1234 with a default of -1. A url shorter than six characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public int getGameappDataExternalFlg(String downloadUrl) {
		return mAppShared.getInt("data_external_" + downloadUrl.substring(downloadUrl.length() - 6), -1);
	}

	public boolean getGameappInstallStatus(final int appId,
										   final String packageName) {
		// When the last-played app is no longer installed, its first push notification is
		// cancelled as well.
		boolean flag = mAppManager.isAppInstalled(packageName);
		if (!flag && appId == mAppManager.getLastPlayAppId()) {
			NotificationHelper.cancelFirstNotification(this);
		}
		return flag;
	}

	public int getGameappLightFlg(String appId) {
		ExtraDataManager extraDataManager = new ExtraDataManager(this);
		return extraDataManager.getSmallFlag(appId);
	}

	public int getGameappVersion(final int appId, final String packageName) {
		return mAppManager.getVersionCode(packageName);
	}

	/**
	 * Reads the cache file that updateHeaderAndFooter writes after each successful fetch. It
	 * returns null when the file cannot be read.
	 */
	public String getHeaderAndFooterFromFile() {
		try {
			return FileHelper.readFirstLine(getFileNameFromUriString(ApiUrls.headerFooterApiUrl));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Hands the url extra to base validation only when getCallingPackage equals this package.
	 * getCallingPackage is null unless the activity was started for a result, so plain launches
	 * add no tuple.
	 */
	@Override
	protected List<Tuple> getInput() {
		List<Tuple> ret = new ArrayList<Tuple>();
		String packageName = getPackageName();
		String callingPackage = getCallingPackage();

		if (packageName.equals(callingPackage)) {
			Tuple tuple = new Tuple(mIntent, inExtraKeys);
			ret.add(tuple);
		}
		return ret;
	}

	@Override
	protected JSInterface getJSInterface() {
		return new WebJSInterface(this);
	}

	@Override
	protected List<Tuple> getOutput() {
		return null;
	}

	/**
	 * Read by updateHeaderAndFooter to decide whether the permission-change state
	 * (checkPermissionFlag 2) applies.
	 */
	public boolean getPermissionCheck() {
		SharedPreferences sharedPref = getSharedPreferences("private_policy_pref", MODE_PRIVATE);
		return sharedPref.getBoolean("is_permission_check", false);
	}

	/**
	 * Returns the stored coin status as JSON, or an empty string when there is none.
	 */
	public String getPlayEntry() {
		CoinStatus coinStatus = mAppShared.getPlayInfo();
		if (coinStatus != null) {
			return coinStatus.toJson().toString();
		} else {
			return "";
		}
	}

	public int getPlayMedal() {
		return mAppShared.getInt("play_medal", Integer.MIN_VALUE);
	}

	public boolean getPrefBool(String key, boolean def_val) {
		return mAppShared.getBoolean(key, def_val);
	}

	/**
	 * 端末キャリア取得
	 */
	public String getSimOperator() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimOperator();
	}

	public boolean getSoundFlag() {
		boolean flag = mAppShared.getBoolean("setting_sound_flag", true);
		Logger.debug("flag:" + flag);
		return flag;
	}

	/**
	 * Returns the stored token bytes as UTF-8. The empty fallback is reached only if that charset
	 * is unsupported.
	 */
	public String getToken() {
		try {
			return new String(mAppShared.getTokenBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.exception(e);
		}
		return "";
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	protected PortalChromeClient getWebChromeClient() {
		// The client is kept in a field so that onNewIntent can attach a page-finish listener to
		// it.
		mWebChromeClient = new PortalChromeClient(this);
		return mWebChromeClient;
	}

	@Override
	protected WebViewClient getWebViewClient() {
		return new PageWebViewClient(this) {

			// Answers HTTP auth only when useHttpAuth is on and the WebView holds a stored
			// username and password pair for host and realm.
			@Override
			public void onReceivedHttpAuthRequest(final WebView view,
												  final HttpAuthHandler handler, final String host,
												  final String realm) {
				//テスト環境のみ
				if (AppFlags.useHttpAuth) {
					String[] credentials = view.getHttpAuthUsernamePassword(
							host, realm);
					if (credentials != null && credentials.length == 2) {
						handler.proceed(credentials[0], credentials[1]);
					}
				}
			}

			@Override
			public void onReceivedSslError(
					final WebView view,
					final SslErrorHandler handler,
					final SslError error) {
				// Every SSL error cancels the load, so pages with certificate problems never
				// display.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
													final String url) {
				// Returning false lets the WebView load every navigation itself. After the splash
				// fade, onCreate's listener replaces this client on the main WebView with a plain
				// PageWebViewClient.
				return false;
			}
		};
	}

	public boolean getWifiStatus() {
		ConnectivityManager connectivityManager =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			// Counts as Wi-Fi only when the active, connected network's type name is "WIFI". No
			// network or any other type returns false.
			if (info.getTypeName().equals("WIFI")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Accepts slots 0 to 47 and returns Integer.MIN_VALUE outside that range or when nothing is
	 * stored.
	 */
	public int getWinCount(int slotNo) {
		int result;
		if (slotNo >= 0 && slotNo < 48) {
			result = mAppShared.getInt("win_count_" + slotNo, Integer.MIN_VALUE);
		} else {
			result = Integer.MIN_VALUE;
		}
		return result;
	}

	/**
	 * Ignored while enable_goBack is false. The current URL path, or an empty string when the URL
	 * is missing or malformed, selects the branch: a denied-back notice, a finish prompt on entry
	 * pages, a jump out of the machine list, an ordinary history step, or a redirect to the top
	 * page.
	 */
	public synchronized void goBackInJava() {
		if (enable_goBack == false) {
			return;
		}

		Logger.debug("");

		String path = "";
		try {
			// new URL throws MalformedURLException for a null URL as well, so a WebView without a
			// page leaves path empty.
			path = new URL(mWebView.getUrl()).getPath();
		} catch (MalformedURLException e) {
		}

		if (path.indexOf("") != -1) {
			showDeniedBackDialog();
		} else if (path.equals("/auth/login") ||
				path.equals("/top/nickname") ||
				path.equals("/register/gpComplete") ||
				path.equals("/gpAuth/index") ||
				((
						path.equals("/top/index") ||
								path.equals("/gpAuth/takeoverSuccess") ||
								path.equals("/register/index")) && AppFlags.isGooglePlay)
				|| path.equals("/setting/policy")
		) {
			enable_goBack = false;
			showConfirmFinishDialog();
		} else if (path.equals("/machineInfo/list")) {
			if (mWebView != null) {
				WebBackForwardList backForwardList = mWebView.copyBackForwardList();

				int currentIndex = backForwardList.getCurrentIndex();
				int i = currentIndex;

				// Walks back from the current entry to the nearest one that is not the machine
				// list and jumps straight there. With entries 5 and 4 on the list and entry 3
				// elsewhere, it calls goBackOrForward(-2). When every entry is on the list, the
				// finish prompt shows.
				for (; i >= 0; i--) {
					WebHistoryItem item = backForwardList.getItemAtIndex(i);
					String itemUrl = item.getUrl();
					URL u = null;
					try {
						u = new URL(itemUrl);
					} catch (MalformedURLException e) {
						continue;
					}
					String itemPath = u.getPath();
					if (!"/machineInfo/list".equals(itemPath)) {
						mWebView.goBackOrForward(i - currentIndex);
						return;
					}
				}
			}
			showConfirmFinishDialog();
		} else if (mWebView != null && mWebView.canGoBack()) {
			WebBackForwardList backForwardList = mWebView.copyBackForwardList();
			int currentIndex = backForwardList.getCurrentIndex();
			WebHistoryItem item = backForwardList.getItemAtIndex(currentIndex - 1);
			String itemUrl = item.getUrl();
			Logger.debug(itemUrl);
			// Going back onto the login page is replaced by the finish prompt, so the user cannot
			// return to a logged-out screen.
			if (itemUrl.indexOf("/auth/login") != -1) {
				enable_goBack = false;
				showConfirmFinishDialog();
				return;
			}
			mWebView.goBack();

			// 本登録のトップ画面を経由せず入力画面に来た場合、入力画面に戻る
			if (path.equals("/page/contents/privacypolicy/personal") ||
					path.equals("/page/contents/privacypolicy") ||
					path.equals("/register/confirm")) {
				mWebView.loadUrl(ApiUrls.PORTAL_URL + "/register/input");

			} else if ((path.equals("") && goBackExitFlag) || (path.equals("/top") && goBackExitFlag) || path.equals("/top/index")) {
				if (goBackExitFlag) {
					goBackExitFlag = false;
					enable_goBack = false;
					showConfirmFinishDialog();
				}
			}
		} else {
			// With no history, the top paths ask to finish. Any other page loads the top page and
			// arms goBackExitFlag, so the next back press from there asks to finish.
			if (path.equals("") || path.equals("/top") || path.equals("/top/index")) {
				enable_goBack = false;
				showConfirmFinishDialog();
			} else {
				goBackExitFlag = true;
				mWebView.loadUrl(ApiUrls.PORTAL_URL + "/top/index");
			}
		}
	}

	public void goneFooter() {
		fView.setVisibility(View.GONE);
	}

	public void goneHeader() {
		hView.setVisibility(View.GONE);
	}

	/**
	 * Logs out locally by cancelling the first notification and removing the stored token.
	 */
	public void initLoginInfo() {
		removeNotification();
		removeToken();
	}

	public boolean isDebugMode() {
		// Release builds always return false. Other builds report whether the ADB-enabled setting
		// is on.
		if (AppFlags.isRelease) {
			return false;
		}
		return Settings.System.getInt(getContentResolver(),
				Settings.Secure.ADB_ENABLED, 0) != 0;
	}

	public boolean isForeGround() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the package of the first running task's top activity with this app. The code
		// assumes the list is not empty.
		List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
		if (taskInfo.get(0).topActivity.getPackageName().equals(getApplicationContext().getPackageName())) {
			return true;
		}

		return false;
	}

	/**
	 * ヘッダー・フッター再ロード&遷移時処理
	 */
	public void loadHeaderAndFooter(final String param) {
		// Reloads the bundled header and footer pages, then asks the server for fresh data. The
		// param is appended to the API URL, and the request is subject to updateHeaderAndFooter's
		// 500 ms debounce.
		Logger.debug("param:" + param);
		loadUrlHeader("file:///android_asset/header.html");
		loadUrlFooter("file:///android_asset/footer.html");
		updateHeaderAndFooter(false, param);
	}

	public void loadUrlFooter(String url) {
		// The header, footer and menu loaders skip a null view, which is the case after onDestroy.
		if (fWebView != null) {
			fWebView.loadUrl(url);
		}
	}

	public void loadUrlHeader(String url) {
		if (hWebView != null) {
			hWebView.loadUrl(url);
		}
	}

	@Override
	public void loadUrlMainMenu(final String url) {
		if (menuWebView != null) {
			menuWebView.loadUrl(url);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_EXTERNAL_STORAGE resumes the APK install. The GP code opens the remembered store
		// page and finishes. Request 14 is the account chooser: its account goes to the list
		// overload of executeAccountManager, and a cancel shows the dialog that finishes the
		// activity.
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE:
				if (apkDownloadTask != null) {
					Logger.debug("checkPermission6");
					apkDownloadTask.runInstall();
				}
				break;
			case REQUEST_EXTERNAL_STORAGE_GP:
				Uri uri = Uri.parse("market://details?id=" + packagenameForMarket);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
				break;
			case 14:
				if (resultCode == RESULT_OK && data != null) {
					String authAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
					gpAccount = new Account(authAccount, accountType);
					List<Account> gpAccounts = new ArrayList<Account>();
					gpAccounts.add(gpAccount);
					executeAccountManager(gpAccounts);
				} else {
					createGooglePermissionDialog().show();
				}
				break;
		}
	}

	/**
	 * バックキーイベント。
	 *
	 * @param event イベント
	 */
	@Override
	protected boolean onBackKey(final KeyEvent event) {
		// メニューWebView表示時の処理
		if (menuMainParent.getVisibility() == View.VISIBLE) {
			if (menuWebView.canGoBack()) {
				menuWebView.goBack();
			} else {
				hideMenuView();
			}
			return true;
		} else {
			if (pushBackButton()) {
				return true;
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the static helpers see this instance throughout creation.
		context = this;

		if (!AppFlags.isGooglePlay) {
			new Thread(() -> ConversionTracker.launchBrowserForLtv(this)).start();
		}

		super.onCreate(savedInstanceState);

		Logger.debug("OnCreate Start");

		int buildType = AppFlags.buildType;
		// Build types 0 and 2 register with the production push environment, and every other type
		// with development.
		GrowthPush.getInstance().initialize(getApplicationContext(), getString(R.string.growth_push_id), "",
				buildType != 0 && buildType != 2 ? Environment.development : Environment.production);

		// From Android O, the push library's default channel is replaced by a low-importance
		// channel that is public on the lock screen, vibrates and shows no badge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			GrowthPush.getInstance().deleteDefaultNotificationChannel();
			NotificationChannel channel = new NotificationChannel("channel-03", "GrowthPush", NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			channel.enableVibration(true);
			channel.setShowBadge(false);
			NotificationManager nm = getSystemService(NotificationManager.class);
			nm.createNotificationChannel(channel);
		}

		Logger.debug("OnCreate 1");
		GrowthPush.getInstance().requestRegistrationId();
		Logger.debug("OnCreate 2");
		mFlagCreateNewActivity = true;
		pref = new PrefStore(PREF_NAME, WebActivity.this);

		// Clears any pending install state and deletes the downloaded file on each creation.
		setInstallFlag(false);
		deleteDownloadAPK();
		Logger.debug("OnCreate 3");
		final FrameLayout fL = (FrameLayout) findViewById(R.id.tuto_container);
		final Animation anime = AnimationUtils.loadAnimation(this,
				R.anim.fade_out);
		Logger.debug("OnCreate 4");
		// When a hash is stored, the auth API runs as flag 0, after Google policy consent on
		// Google Play builds.
		if (confiemAuthkey()) {
			authFlag = 0;
			// Google同意がなければダイアログを出す
			checkGooglePolicy(1, 0);
		}
		Logger.debug("OnCreate 5");
		anime.setAnimationListener(new Animation.AnimationListener() {
			// When the splash fade ends, the splash is removed and its bitmap recycled, the main
			// frame shown, and the main WebView gets a plain PageWebViewClient and is put back
			// into its parent. mWebView is null if input validation failed or the device was
			// offline, so only the splash part runs then.
			@Override
			public void onAnimationEnd(final Animation arg0) {
				findViewById(R.id.tuto_container).setVisibility(View.GONE);

				((FrameLayout) findViewById(R.id.tuto_container))
						.removeAllViews();
				if (splashImg != null) {
					splashImg.recycle();
				}
				splashImg = null;
				findViewById(R.id.mainframe).setVisibility(View.VISIBLE);

				mWebViewClient = new PageWebViewClient(WebActivity.this);

				if (mWebView != null) {
					mWebView.setWebViewClient(mWebViewClient);
					mWebView.setVisibility(View.VISIBLE);
					mWebViewParent.addView(mWebView, 0);
					mWebView.requestFocus();
				}
			}

			@Override
			public void onAnimationRepeat(final Animation arg0) {
			}

			@Override
			public void onAnimationStart(final Animation arg0) {
			}
		});

		Logger.debug("OnCreate 6");

		// スプラッシュのフェードアウトを1秒後に開始
		Timer timer = new Timer(true);
		final Handler handler = new Handler();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						fL.startAnimation(anime);
					}
				});
			}
		};
		timer.schedule(task, 1000L);

		Logger.debug("OnCreate 7");

		// サウンドサービス起動
		playbackServiceIntent = new Intent(this, PortalAudioService.class);
		startService(playbackServiceIntent);

		if (menuMainParent == null) {
			menuMainParent = findViewById(R.id.main_menu_parent);
		}

		Logger.debug("OnCreate 8");
		// Pins the menu container's height to its first positive measured height, so later content
		// in the menu cannot resize it.
		menuMainParent
				.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Logger.debug(menuMainParent.getHeight() + "");
						if (menuMainParent.getHeight() > 0 &&
								default_menu_height == 0) {

							default_menu_height = menuMainParent.getHeight();

							// 高さを固定する
							ViewGroup.LayoutParams hlayoutParams = menuMainParent.getLayoutParams();
							hlayoutParams.height = default_menu_height;
							menuMainParent.setLayoutParams(hlayoutParams);
						}
					}
				});

		Logger.debug("OnCreate 9");
		// Starts BillingActivity in recovery mode on every creation. That call clears bgmFlag, so
		// the onPause it causes does not stop the audio service.
		purchaseOrderRecoveryData();
		Logger.debug("OnCreate 10");

		Logger.debug("OnCreate 11-1");

		// デバッグメニューは表示しない
		((FrameLayout) findViewById(R.id.debugMenuButton)).setVisibility(View.GONE);
		Logger.debug("OnCreate 12-1");

		Logger.debug("OnCreate End");
	}

	@Override
	protected void onDestroy() {
		// Header and footer WebViews are detached and destroyed before their fields are cleared,
		// so the null checks in loadUrlHeader and loadUrlFooter stop later calls.
		super.onDestroy();

		if (this.hWebView != null) {
			((ViewGroup) this.hView).removeView(this.hWebView);
			this.hWebView.removeAllViews();
			this.hWebView.destroy();
			this.hWebView = null;
		}
		if (this.fWebView != null) {
			((ViewGroup) this.fView).removeView(this.fWebView);
			this.fWebView.removeAllViews();
			this.fWebView.destroy();
			this.fWebView = null;
		}

		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();

		// Cleared so the static helpers stop acting on a destroyed instance.
		context = null;

		getApplication().onTerminate();
	}

	@Override
	protected void onInputValidateComplete(int result) {
		super.onInputValidateComplete(result);
		if (result != RESULT_OK) {
			return;
		}

		if (!ConnectivityChecker.getInstance().isConnected()) {
			showOfflineDialog(null);
			return;
		}

		splashImg = BitmapFactory.decodeResource(getResources(),
				R.drawable.tutorial);
		final ImageView tutoImage = new ImageView(this);
		tutoImage.setImageBitmap(splashImg);
		((FrameLayout) findViewById(R.id.tuto_container)).addView(tutoImage);

		// The WebView stays detached and hidden until the splash fade listener in onCreate puts it
		// back into mWebViewParent.
		mWebView = getWebView();

		//テスト環境のみ
		if (AppFlags.useHttpAuth) {
			WebViewDatabase wvd = WebViewDatabase.getInstance(this);
			wvd.clearHttpAuthUsernamePassword();
			mWebView.setHttpAuthUsernamePassword(
					ApiUrls.authHost1, "", "", "");
			mWebView.setHttpAuthUsernamePassword(
					ApiUrls.authHost2, "", "", "");
			mWebView.setHttpAuthUsernamePassword(
					ApiUrls.authHost3, "", "", "");
		}

		// WebViewはアニメーション終了後に親へ戻す
		mWebViewParent = (ViewGroup) mWebView.getParent();
		mWebViewParent.removeView(mWebView);
		mWebView.setVisibility(View.GONE);

		mAppManager = new AppLauncher(this);
		mAppShared = new PortalPrefs(this);

		// ダウンロードサービス利用
		startDownloadService();

		// 開発情報など
		showDevInfo();

		// プッシュ通知
		PlayTimer pt = new PlayTimer(this);

		// A stored boot time shows the notification, and its absence cancels the first one.
		if (pt.hasBootTimeStored()) {
			NotificationHelper.showNotification(this);
		} else {
			NotificationHelper.cancelFirstNotification(this);
		}

		mIntent = this.getIntent();

		CookieManager.getInstance().removeExpiredCookie();
		CookieManager.getInstance().removeSessionCookie();

		configCheck();

		// HeaderWebview/FootWebview
		hWebView = (WebView) findViewById(R.id.header_webView);
		hView = findViewById(R.id.header);
		// Missing header or footer views end creation with an exception, because every later
		// header and footer call depends on them.
		if (hWebView == null) {
			throw new NullPointerException("R.id.header_webView is null");
		}

		if (!Objects.nonNull(hWebView)) {
			throw new RuntimeException("R.id.header_webView is not instance of WebView");
		}

		setUpHeaderAndFooterAndMenuWebView(hWebView);

		fWebView = (WebView) findViewById(R.id.fotter_webView);
		fView = findViewById(R.id.fotter);
		if (fWebView == null) {
			throw new NullPointerException("R.id.fotter_webView is null");
		}

		if (!Objects.nonNull(fWebView)) {
			throw new RuntimeException("R.id.fotter_webView is not instance of WebView");
		}
		setUpHeaderAndFooterAndMenuWebView(fWebView);
		// One HeaderFooterWebViewClient instance serves both the header and footer WebViews.
		HeaderFooterWebViewClient headerFooterClient = new HeaderFooterWebViewClient(this);
		fWebView.setWebViewClient(headerFooterClient);
		hWebView.setWebViewClient(headerFooterClient);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		mIntent = intent;
		//push
		if (intent.hasExtra("url")) {
			hideMenuView();
			goneHeader();
			goneFooter();
			mFlagReloadAppTop = false;
			final String url = intent.getStringExtra("url");

			boolean isClear = mIntent.getBooleanExtra("clear_view", false);
			if (isClear) {
				final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
				WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
				localLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
				localLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
				localLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				localLayoutParams.gravity = Gravity.TOP;
				localLayoutParams.windowAnimations = 0;
				FrameLayout contentView = (FrameLayout) findViewById(android.R.id.content);
				localLayoutParams.y = contentView.getPaddingTop();
				final FrameLayout view = new FrameLayout(this);
				view.setVisibility(View.VISIBLE);
				windowManager.addView(view, localLayoutParams);
				mWebView.setVisibility(View.INVISIBLE);
				// The listener removes itself, shows the WebView again and removes the overlay
				// window, so the overlay lasts until one page finish.
				mWebChromeClient.addFinishListener(new PortalChromeClient.IndexedRunnable() {
					@Override
					public void run(final int ordinal) {
						mWebChromeClient.setFinishListener(null, ordinal);
						mWebView.setVisibility(View.VISIBLE);
						windowManager.removeView(view);
					}
				});

				// Right after creation, loading is left to configCheck's push branch, which reads
				// the same mIntent.
				if (!mFlagCreateNewActivity) {
					loadUrl(url);
					Logger.debug(">>loadUrl_3");
				}
			} else {
				loadUrl(url);
				Logger.debug(">>loadUrl_4");
			}
		}

		String action = intent.getAction();

		// A VIEW intent is routed through the deep-link mapping. Unknown paths are ignored here.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();

			if (uri != null) {
				loadUrlFromUriScheme(uri);
			}
		}
	}

	@Override
	protected void onOutputValidateComplete(int result) {
	}

	@Override
	protected void onPause() {
		Logger.debug("onPause Start");

		Logger.debug("" + bgmFlag);
		// Stops the audio service unless a billing launch cleared bgmFlag just before. The flag is
		// then set again, so only that one pause keeps the audio running.
		if (bgmFlag) {
			stopService(playbackServiceIntent);
		}

		bgmFlag = true;

		// Running APK and figure downloads are cancelled whenever the activity leaves the
		// foreground.
		if (apkDownloadTask != null) {
			apkDownloadTask.cancel(true);
		}

		if (figureDownloadTask != null) {
			figureDownloadTask.cancel(true);
		}

		hideMenuView();

		SharedPreferences pref = getSharedPreferences("ex_download_pref", Context.MODE_PRIVATE);
		pref.unregisterOnSharedPreferenceChangeListener(exDownloadPrefListener);

		super.onPause();

		Logger.debug("onPause End");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.debug("onResume Start");

		// インストール中ならインストール誘導ダイアログを表示
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				if (isApkInstalling()) {
					showLeadInstallDialog();
				}
			}
		};
		new Handler().postDelayed(r, waitTime);

		// On Google Play builds with no auth started (authFlag -1), the main WebView reloads,
		// except on the two registration pages where a reload would lose form state.
		if (AppFlags.isGooglePlay &&
				mFlagReloadAppTop &&
				authFlag == -1) {
			if (mWebView != null) {
				Boolean flg = true;
				String url = mWebView
						.getUrl();
				if (url != null) {
					Uri uri = Uri.parse(url);
					if (uri != null) {
						String path = uri.getPath();
						Logger.debug("path: " + path);
						if (path.equals("/register/index") ||
								path.equals("/register/gpComplete")) {
							flg = false;
						}
					}
				}

				if (flg) {
					Logger.debug("reload");
					mWebView.reload();
				}
			}
		}

		mFlagCreateNewActivity = false;

		// Unless a push suppressed it, the root path goes to the top page and the game-app and
		// event-detail pages reload. A missing URL returns early, skipping the audio restart,
		// header update and listener registration below on that resume.
		if (mFlagReloadAppTop && mWebView != null) {
			String url = mWebView
					.getUrl();
			if (url == null) {
				return;
			}
			Uri uri = Uri.parse(url);
			if (uri == null) {
				return;
			}
			String path = uri.getPath();
			Logger.debug(path);
			if (path != null) {
				if (path.equals("/")) {
					mWebView.loadUrl(ApiUrls.PORTAL_URL + "/top/index");
				}
				if (path.equals("/gameapp/index")) {
					mWebView.reload();
				} else if (path.startsWith("/subevent/eventDetail")) {
					mWebView.reload();
				}
			}
		} else {
			// Consumes the one-time skip set by onNewIntent, so the next resume reloads normally.
			mFlagReloadAppTop = true;
		}

		// Restarts the audio service with the resume extra set.
		playbackServiceIntent.putExtra("resume", true);

		startService(playbackServiceIntent);

		updateHeaderAndFooter(false, "resume");

		SharedPreferences sharedPref = getSharedPreferences("ex_download_pref", MODE_PRIVATE);
		sharedPref.registerOnSharedPreferenceChangeListener(exDownloadPrefListener);
		if (HFflag) {
			visibleHeader();
			visibleFotter();
			HFflag = false;
		}

		Logger.debug("onResume End");
	}

	public void playSE(String fileName) {
		PortalAudioService.playSE(this, fileName);
	}

	public void playSound(String jsonstr) {
		PortalAudioService.playBGM(this, jsonstr);
	}

	public void portalVersionCheck(final int newVer) {
		// Compares this app's installed version code with newVer. When it is older, the update
		// dialog shows on the UI thread, so the method can be called from any thread.
		if (getGameappVersion(0, context.getPackageName()) < newVer) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialogForMarket(
							R.string.alert_title_update,
							R.string.alert_update_message,
							getPackageName());
				}
			});
		}
	}

	public void purchaseOrderReciptData() {
		Logger.debug("purchaseOrderReciptData");

		SharedPreferences sharedPref = getSharedPreferences("apkPrefs", MODE_PRIVATE);
		// Walks stored receipts from the highest index down and starts billing recovery once for
		// every index that holds a receipt, signature or token. A count of 3 with entries at 3 and
		// 1 starts recovery twice.
		int max = sharedPref.getInt("billing_recitp_count", 0);
		for (int i = max; i > 0; i--) {
			Logger.debug("purchaseOrderReciptData　" + i);
			String recipt = sharedPref.getString("billing_recipt" + i, null);
			String signature = sharedPref.getString("billing_signature" + i, null);
			String token = sharedPref.getString("billing_onetime_token" + i, null);

			if (recipt != null || signature != null || token != null) {
				purchaseOrderRecoveryData();
			}
		}
	}

	public void purchaseOrderRecoveryData() {
		Logger.debug("getPurchasesData() start");

		// Cleared so the onPause caused by BillingActivity keeps the audio service running.
		bgmFlag = false;

		Intent intent = new Intent(this, BillingActivity.class);
		BillingActivity.set_billing_recovery = true;

		startActivity(intent);

		Logger.debug("getPurchasesData() end");
	}

	/**
	 * Passes the item, type, nonce and return URL to BillingActivity and resets its static flags
	 * for a normal purchase. It always returns true.
	 */
	public boolean purchaseOrderToGoogle(String itemId, String itemType, String nonce, String returnUrl) {
		Logger.debug("purchaseOrderToGoogle intent BillingActivity" + "iid:" + itemId + ",itemtype:" + itemType + ",nonce:" + nonce + ",url:" + returnUrl);

		Intent intent = new Intent(this, BillingActivity.class);
		intent.putExtra("billing_item_id", itemId);
		intent.putExtra("billing_item_type", itemType);
		intent.putExtra("billing_tokun", nonce);
		intent.putExtra("billing_return_url", returnUrl);

		BillingActivity.set_billing_flag = false;
		BillingActivity.set_billing_recovery = false;

		startActivity(intent);

		return true;
	}

	/**
	 * プッシュ通知を削除する
	 */
	public void removeNotification() {
		NotificationHelper.cancelFirstNotification(this);
	}

	public boolean removeToken() {
		return mAppShared.removeToken();
	}

	/**
	 * Removes the old hash in one commit and writes the new one in another. A null authKey leaves
	 * no entry, because SharedPreferences treats a null string as a removal. Exceptions are only
	 * logged.
	 */
	public void saveAuthCode(String authKey) {
		try {
			SharedPreferences hashPref;
			hashPref = getSharedPreferences("AccountHash",
					MODE_PRIVATE);
			SharedPreferences.Editor hEditor = hashPref.edit();
			hEditor.remove("");
			hEditor.commit();
		} catch (Exception e) {
			Logger.exception(e);
		}

		try {
			SharedPreferences hashPref;
			hashPref = getSharedPreferences("AccountHash",
					MODE_PRIVATE);
			SharedPreferences.Editor hEditor = hashPref.edit();
			hEditor.putString("", authKey);
			hEditor.commit();
		} catch (Exception e) {
			Logger.exception(e);
		}
	}

	/**
	 * Stores the hash the same way as saveAuthCode, then loads url into the main WebView.
	 */
	public void saveNewAuthCode(String authKey, String url) {
		Logger.debug("redirectUrl : " + url);
		try {
			SharedPreferences hashPref;
			hashPref = getSharedPreferences("AccountHash",
					MODE_PRIVATE);
			SharedPreferences.Editor hEditor = hashPref.edit();
			hEditor.remove("");
			hEditor.commit();
		} catch (Exception e) {
			Logger.exception(e);
		}
		try {
			SharedPreferences hashPref;
			hashPref = getSharedPreferences("AccountHash",
					MODE_PRIVATE);
			SharedPreferences.Editor hEditor = hashPref.edit();
			hEditor.putString("", authKey);
			hEditor.commit();
			loadUrl(url);
		} catch (Exception e) {
			Logger.exception(e);
		}
	}

	/**
	 * Sends the Base64 account name and code with registerFlag to the account API on a worker
	 * thread and stores the returned hash when status is true. Whatever the outcome, it then loads
	 * /gpAuth/index on the UI thread.
	 */
	public void sendAccountData(final String key, final String code) {
		Logger.debug("--sendAccountData");
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (key.equals("")) {
						base64key = "";
						base64Code = "";
					} else {
						base64key = encode64Str(key);
						base64Code = encode64Str(code);
					}
					createCodeURL = ApiUrls.accountApiUrl + "?key_name=" + base64key + ""
							+ base64Code + "&register_flag=" + registerFlag;
					HttpFetcher fetcher = new HttpFetcher(createCodeURL);
					fetcher.useGetMethod();
					UserAgentProvider uaGenerator = UserAgentProvider.getInstance();
					uaGenerator.loadUaKey(null);
					String userAgent = uaGenerator.buildUserAgent();
					fetcher.setUserAgent(userAgent);
					try {
						HttpResult result = fetcher.download();
						JSONObject resJson = new JSONObject(new String(result.getBody()));
						responseStatus = resJson.getBoolean("status");
						resKey = resJson.getString("data");
					} catch (Exception e) {
						Logger.exception(e);
					}
					try {
						if (responseStatus) {
							Logger.debug("executeTakeoverAuthcode -- true");
							saveAuthCode(resKey);
						}
					} catch (Exception e) {
						Logger.exception(e);
					}
				} catch (Exception e) {
					Logger.exception(e);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadUrl(ApiUrls.PORTAL_URL + "/gpAuth/index");
					}
				});
			}
		});

		myThread.start();
	}

	public void sendAdjustEvent(String eventToken, String memberIdentifier, int price) {
		Logger.debug("eventName: " + eventToken
				+ " memberIdentifier: " + memberIdentifier + " price: " + String.valueOf(price));
		AdjustEvent adjust_event = new AdjustEvent(eventToken);
		// Revenue is attached only for a positive price. The member identifier goes to both
		// callback and partner parameters under buid.
		if (price > 0) {
			adjust_event.setRevenue(price, "");
		}
		adjust_event.addCallbackParameter("buid", memberIdentifier);
		adjust_event.addPartnerParameter("buid", memberIdentifier);
		Adjust.trackEvent(adjust_event);
	}

	public void sendConversion(int buid) {
		ConversionTracker.sendConversion(this, buid);
	}

	/**
	 * Always returns true, and the token is kept only in memory.
	 */
	public boolean setAuthToken(String authToken) {
		this.authToken = authToken;
		return true;
	}

	public void setCurrentUrl(String url) {
		this.currentUrl = url;
	}

	public void setPlayMedal(int medal) {
		mAppShared.putInt("play_medal", medal);
	}

	public void setPrefBool(String key, boolean flag) {
		mAppShared.putBoolean(key, flag);
	}

	public void setSoundFlag(boolean newFlag) {
		Logger.debug("flag:" + newFlag);
		mAppShared.putBoolean("setting_sound_flag", newFlag);

		PortalAudioService.settingSOUND(this, newFlag);
	}

	public boolean setToken(String token) {
		return mAppShared.setToken(token);
	}

	/**
	 * Writes any slot number, while getWinCount reads only slots 0 to 47.
	 */
	public void setWinCount(final int slotNo, final int count) {
		mAppShared.putInt("win_count_" + slotNo, count);
	}

	public void showAppConfig() {
		startActivityForResult(new Intent(this, AppConfigActivity.class), 9999);
	}

	/**
	 * アプリ紐付け
	 */
	public void showAppUnmatch(final int appId, final String packageName,
							   final String category) {
		Intent intent = new Intent(this, AppUnmatchActivity.class);
		intent.putExtra("app_id", appId);
		intent.putExtra("package_name", packageName);
		startActivity(intent);
	}

	/**
	 * 更新ダイアログを表示する。
	 *
	 * @param title
	 * @param message
	 * @param packagenameForMarket
	 */
	protected void showDialogForMarket(
			final int title,
			final int message,
			final String packagenameForMarket) {
		Dialog dialog = DialogUtil.createConfirmDialog(this, title, message,
				R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							final DialogInterface di,
							final int which) {
						if (AppFlags.isGooglePlay) {
							checkPermissionForGP(packagenameForMarket);
						} else {
							apkDownloadTask = new ApkInstallTask(WebActivity.this);
							apkDownloadTask.execute(ApiUrls.apkDownloadUrl);
						}
					}
				}, R.string.dialog_nagative_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// 検索キー・バックキーを無効にする
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
								 KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					return true;
				}

				return false;
			}
		});

		dialog.show();
	}

	/**
	 * Picks the message from the build flavour and an installed-package check through mAppManager,
	 * and shows nothing when neither check holds. The button only closes the notice.
	 */
	public void showDuplicatePortalDialog() {
		int message;
		if (AppFlags.isGooglePlay && mAppManager.isAppInstalled("net.dalrivik.portal")) {
			message = R.string.duplivate_portal_google_message;
		} else if (!AppFlags.isGooglePlay && mAppManager.isAppInstalled("")) {
			message = R.string.duplicate_portal_message;
		} else {
			return;
		}
		//重複アプリのインストールのお知らせ
		DialogUtil.showAlertDialog(WebActivity.this, R.string.dialog_title, message, R.string.dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	public void showNullGameTransactionIdDialog() {
		DialogUtil.showAlertDialog(
				this,
				R.string.dialog_title,
				R.string.null_game_transaction_id_message,
				R.string.dialog_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
										final int which) {
						// Appends &error_flg=2 to the current URL and reloads, so
						// "/gameapp/index?id=1" becomes "/gameapp/index?id=1&error_flg=2".
						String url = mWebView.getUrl();
						url = url + "&error_flg=2";
						mWebView.loadUrl(url);
					}
				});
	}

	public void slideInFooter() {
		// Hides the footer, then slides it up from one footer height below over 500 ms. It becomes
		// visible when the animation ends.
		if (fView != null) {
			isIn = true;
			fView.setVisibility(View.GONE);

			Animation translateAnimation = new TranslateAnimation(0.0F, 0.0F, fView.getHeight(), 0.0F);
			translateAnimation.setDuration(500L);
			translateAnimation.setFillAfter(false);
			translateAnimation.setFillBefore(true);
			translateAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation anim) {
							Logger.debug("end");
							fView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation anim) {
						}

						@Override
						public void onAnimationStart(Animation anim) {
							Logger.debug("start");
						}
					});
			fView.startAnimation(translateAnimation);
		}
	}

	public void slideOutFooter() {
		// Hides the footer at once and runs a 500 ms slide down by its own height.
		if (fView != null) {
			isIn = false;
			fView.setVisibility(View.GONE);

			Animation translateAnimation = new TranslateAnimation(0.0F, 0.0F, 0F, fView.getHeight());
			translateAnimation.setDuration(500L);
			translateAnimation.setFillAfter(false);
			translateAnimation.setFillBefore(true);
			fView.startAnimation(translateAnimation);
		}
	}

	public boolean snsToInPortal(String parameter) {
		loadUrl(ApiUrls.SNS_URL + "/" + parameter);
		return true;
	}

	/**
	 * 他社アプリ紐付け起動
	 */
	public void startAnotherApp(final int appId, final String packageName, final String gameId) {
		try {
			Intent launchIntent = new Intent();
			//setComponentをすることで、対象のActivityだけ起動
			launchIntent.setComponent(new ComponentName(packageName, packageName + ".MainActivity"));
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			launchIntent.putExtra("app_id", appId);
			launchIntent.putExtra("portal_packege_name", getPackageName());
			launchIntent.putExtra("game_id", gameId);
			startActivity(launchIntent);
		} catch (Exception e) {
			// 起動失敗
			Logger.debug("" + e);
		}
	}

	public boolean startGameapp(
			final int appId,
			final String packageName,
			final String gameTransactionId,
			final int resultCode,
			final int flagTrial,
			final int gameDiv) {

		//連続スタート処理対策。
		long now_time = System.currentTimeMillis();
		// Calls within 500 ms of the previous accepted start return false, so a double tap 300 ms
		// apart launches once.
		long start_time_diff = Math.abs(start_game_time - now_time);

		if (start_time_diff < 500) {
			return false;
		}
		start_game_time = now_time;

		// Launch info is saved before the transaction check, so a rejected start with an empty id
		// is still recorded.
		saveAppInfo(appId, packageName, gameTransactionId, resultCode, flagTrial, gameDiv);

		if (gameTransactionId == null || gameTransactionId.length() == 0) {
			showNullGameTransactionIdDialog();
			return false;
		}
		goneHeader();
		goneFooter();

		String argToken = this.getAuthKey();
		// Google Play builds pass the unpadded Base64 of the stored hash, and other builds pass
		// the in-memory authToken.
		if (AppFlags.isGooglePlay) {
			argToken = encode64Str(argToken);
		} else {
			argToken = authToken;
		}

		String argUseragent = UserAgentProvider.getInstance()
				.buildUserAgent();
		String argUakey = UserAgentProvider.getInstance()
				.readUaKeyFromFile();

		//ヘッダーファイル情報取得(member_id)
		String headerJson = null;
		try {
			headerJson = FileHelper.readFirstLine(getFileNameFromUriString(ApiUrls.headerFooterApiUrl));
		} catch (Exception e) {
			Logger.error("ERROR " + e.toString());
		}

		if (TextUtils.isEmpty(headerJson)) {
			headerJson = null;
		}

		String memberId = "";

		// member_id comes from the cached header JSON. A missing file, empty content or malformed
		// JSON leaves it as an empty string.
		if (headerJson != null) {
			try {
				JSONObject json = new JSONObject(headerJson);
				if (json.getJSONObject("header").getJSONObject("data").has("member_id")) {
					memberId = Integer.toString(json.getJSONObject("header").getJSONObject("data").getInt("member_id"));
				}
			} catch (JSONException ex) {
			}
		}

		mAppShared.putBoolean("sub_reel", false);
		mAppShared.putBoolean("bonus_auto", false);
		mAppShared.putInt("reel_speed", 0);

		Intent i = new Intent(this, AppEntryActivity.class);

		i.putExtra("app_id", appId);
		i.putExtra("package_name", packageName);

		i.putExtra("game_transaction_id", gameTransactionId);
		i.putExtra("result_code", resultCode);
		i.putExtra("extra_auth_param", argToken);
		i.putExtra("extra_build", AppFlags.buildType);
		i.putExtra("extra_useragent", argUseragent);
		i.putExtra("extra_uakey", argUakey);
		i.putExtra("extra_member_id", memberId);

		// 起動時間取得
		new PlayTimer(this).syncBootTime();

		// チュートリアル・お試しプレイ
		switch (flagTrial) {
			case 1:
				mAppShared.putBoolean("tutorial_flag", false);
				mAppShared.putBoolean("trial_flag", true);
				mAppShared.putBoolean("early_flag", false);
				break;
			case 2:
				mAppShared.putBoolean("tutorial_flag", true);
				mAppShared.putBoolean("trial_flag", false);
				mAppShared.putBoolean("early_flag", false);
				break;
			case 3:
				mAppShared.putBoolean("tutorial_flag", false);
				mAppShared.putBoolean("trial_flag", true);
				mAppShared.putBoolean("early_flag", true);
				break;
			default:
				mAppShared.putBoolean("tutorial_flag", false);
				mAppShared.putBoolean("trial_flag", false);
				mAppShared.putBoolean("early_flag", false);
				break;
		}

		mAppShared.putInt("game_div", gameDiv);

		// AppEntryActivity starts with request code 1. A launch exception returns false after the
		// preferences above were already changed.
		try {
			startActivityForResult(i, 1);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Starts packageName's ".MainActivity" for a result with request code 0. Unlike
	 * startAnotherApp, it adds no extras and no new-task flag. Failures are only logged.
	 */
	public void startSegaApp(final int appId, final String packageName, final String gameId) {
		try {
			Intent launchIntent = new Intent();
			//setComponentをすることで、対象のActivityだけ起動
			launchIntent.setComponent(new ComponentName(packageName, packageName + ".MainActivity"));
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivityForResult(launchIntent, 0);
		} catch (Exception e) {
			// 起動失敗
			Logger.debug("" + e);
		}
	}

	/**
	 * Sends the Base64 key and code on a worker thread to the create-code API (apiFlag 0) or the
	 * account API (apiFlag 1). Other apiFlag values reuse whatever createCodeURL the previous call
	 * left. Status true stores the returned hash without navigating, status false loads the
	 * returned value as an error page, and JSON or I/O failures end silently.
	 */
	public void storageAuthCode(final String key, final String code) {
		Logger.debug("--storageAuthCode");
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (key.equals("")) {
						base64key = "";
						base64Code = "";
					} else {
						base64key = encode64Str(key);
						base64Code = encode64Str(code);
					}

					if (apiFlag == 0) {
						createCodeURL = ApiUrls.createCodeApiUrl + "?key_name=" + base64key
								+ "" + base64Code;
					} else if (apiFlag == 1) {
						createCodeURL = ApiUrls.accountApiUrl + "?&key_name=" + base64key
								+ "" + base64Code;
					}
					HttpFetcher fetcher = new HttpFetcher(createCodeURL);
					fetcher.useGetMethod();
					UserAgentProvider uaGenerator = UserAgentProvider.getInstance();
					uaGenerator.loadUaKey(null);
					String userAgent = uaGenerator.buildUserAgent();
					fetcher.setUserAgent(userAgent);
					try {
						HttpResult result = fetcher.download();
						JSONObject resJson = new JSONObject(new String(result.getBody()));
						responseStatus = resJson.getBoolean("status");
						resKey = resJson.getString("data");
					} catch (JSONException e) {
						Logger.exception(e);
						return;
					} catch (IOException e) {
						Logger.exception(e);
						return;
					}
					try {
						if (responseStatus) {
							Logger.debug("SharedPreferences__" + String.valueOf(responseStatus));
							saveAuthCode(resKey);
						} else {
							hashCodeErrorURL = resKey;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadUrl(hashCodeErrorURL);
								}
							});
						}
					} catch (Exception e) {
						Logger.exception(e);
					}
				} catch (Exception e) {
					Logger.exception(e);
				}
			}
		});

		myThread.start();
	}

	public void toPortalTop() {
		this.loadUrl(ApiUrls.PORTAL_TOP_URL);
	}

	/**
	 * Header・Footer更新
	 */
	public void updateHeaderAndFooter(final boolean new_flag, final String param) {
		// Skips while a fetch is in flight or within 500 ms of the last one. On JSON starting with
		// "{", it updates the header, footer and, when new_flag is set, the menu, caches the JSON,
		// tags the member id, and moves the policy state in checkPermissionFlag.
		if (update_header_footer_flag) {
			long now_time = System.currentTimeMillis();
			long header_footer_diff = Math.abs(update_header_footer_time - now_time);

			if (header_footer_diff < 500) { //0.5秒未満なら無視
				return;
			}
			update_header_footer_flag = false;
			update_header_footer_time = now_time;

			ApiTask task = new ApiTask(this) {
				@Override
				protected void onPostExecute(final String json) { // Header,Footer情報取得処理
					if (json != null && json.startsWith("{")) {
						// A header update that throws falls back to
						// Portal.loadHeaderAndFooter("header") to reload from the bundled page.
						WebActivity.this.loadUrlHeader("javascript:try{" +
								"updateFromJson(" + json + ");" +
								"}catch(e){console.log(e);Portal.loadHeaderAndFooter(\"header\");}");

						WebActivity.this.loadUrlFooter("javascript:try{" +
								"updateFromJson(" + json + ");" +
								"}catch(e){console.log(e);}");
						if (new_flag) {
							WebActivity.this.loadUrlMainMenu("javascript:try{" +
									"updateFromJson(" + json + ");" +
									"}catch(e){console.log(e);}");
						}
						try {
							FileHelper.writeFile(
									getFileNameFromUriString(ApiUrls.headerFooterApiUrl),
									json);
						} catch (IOException e) {
							Logger.exception(e);
						}
						try {
							JSONObject headerFooter = new JSONObject(json);
							if (headerFooter.getJSONObject("header").getJSONObject("data").has("member_id")) {
								String str = Integer.toString(headerFooter.getJSONObject("header").getJSONObject("data").getInt("member_id"));
								//タグセット
								GrowthPush.getInstance().setTag("member_id", str);

								boolean policyAgreedFlg = headerFooter.getJSONObject("header").getBoolean("policy_agreement_flag");

								// With a nickname set, a flag of 0 and no agreement loads the
								// policy page and moves the flag to 1, and an agreement without a
								// recorded permission check moves it to 2. Without a nickname, a
								// flag of 2 returns to 0 on Android M and later. A missing
								// nickname key throws and is caught below.
								if (!TextUtils.isEmpty(headerFooter.getJSONObject("header").getJSONObject("data").getString("nickname"))) {
									if (checkPermissionFlag == 0 && !policyAgreedFlg) {
										WebActivity.this.loadUrl(ApiUrls.policyAgreementUrl);
										checkPermissionFlag = 1;
									} else if (policyAgreedFlg && !getPermissionCheck()) {
										checkPermissionFlag = 2;
									}
								} else if (checkPermissionFlag == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									checkPermissionFlag = 0;
								}
							}
						} catch (JSONException ex) {
						}
					}
					// Cleared on every completed fetch, including a null result, so the next call
					// is limited only by the 500 ms window.
					update_header_footer_flag = true;
					if (server_time > 0) {
						current_server_timestamp = server_time;
					}
					Logger.debug("current_server_timestamp:" + current_server_timestamp);
				}
			};
			task.execute(ApiUrls.headerFooterApiUrl + "" + param);
		}
	}

	public void updateSoundSetting() {
		// Drops calls within 500 ms of the last one. The background task calls the sound API up to
		// three times until it gets a non-null result, so a null first try and a success on the
		// second make two calls. It then runs setSoundData on that worker thread.
		long now_time = System.currentTimeMillis();
		long sound_update_diff = Math.abs(update_sound_api_time - now_time);

		if (sound_update_diff < 500) { //0.5秒未満なら無視
			return;
		}
		update_sound_api_flag = false;
		update_sound_api_time = now_time;
		ApiTask task = new ApiTask(this) {
			@Override
			protected String doInBackground(String... params) {
				update_sound_api_flag = true;
				String jsonstr = null;
				int i = 0;

				// 最大3回まで取得を試みる
				while (jsonstr == null) {
					if (i < 3) {
						jsonstr = executeApi(params[0]);
						i++;
					} else {
						break;
					}
				}
				setSoundData(jsonstr);

				return jsonstr;
			}
		};

		task.execute(ApiUrls.soundApiUrl);
	}

	/**
	 * hideHeaderFooter keeps the footer, and below the header, hidden whenever they would
	 * otherwise be shown.
	 */
	public void visibleFotter() {
		if (fView != null) {
			if (AppFlags.hideHeaderFooter) {
				fView.setVisibility(View.GONE);
			} else {
				fView.setVisibility(View.VISIBLE);
			}
		}
	}

	public void visibleHeader() {
		if (hView != null) {
			if (AppFlags.hideHeaderFooter) {
				hView.setVisibility(View.GONE);
			} else {
				hView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Looks up a version name through AppLauncher and compares it with the version list. On a
	 * match, an update prompt appears on the UI thread whose yes button opens the Android System
	 * WebView store page and finishes the activity, and whose other button only closes it.
	 */
	public void webViewVersionCheck() {
		AppLauncher appLauncher = new AppLauncher(this);
		String android_webview_version = appLauncher.getVersionName("");

		//バージョン番号
		String[] arr = {
				""
		};

		List<String> android_webview_list = Arrays.asList(arr);

		for (String version_name : android_webview_list) {
			if (version_name.equals(android_webview_version)) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Dialog dialog = DialogUtil.createConfirmDialog(
								WebActivity.this,
								R.string.dialog_title,
								R.string.webview_update_message,
								R.string.dialog_yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface di,
											final int which) {
										// ストア誘導
										Uri uri = Uri
												.parse("market://details?id=com.google.android.webview");
										Intent intent = new Intent(
												Intent.ACTION_VIEW, uri);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
										finish();
									}
								},
								R.string.dialog_webview_update_nagative_button,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
									}
								});

						dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

							// 検索キー・バックキーを無効にする
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode,
												 KeyEvent event) {
								if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
									return true;
								}

								return false;
							}
						});
						dialog.show();
					}
				});
				break;
			}
		}
	}

	/**
	 * Queries the member list with each device account name as an unencoded account[] parameter,
	 * so two accounts give "?account[]=a&account[]=b". Network or JSON errors are logged and
	 * nothing is shown.
	 */
	private void executeAccountManager(final List<Account> gpAccounts) {
		Thread myThread = new Thread(new Runnable() {
			@Override
			public void run() {
				StringBuilder requestUrl = new StringBuilder(ApiUrls.memberListApiUrl);
				for (int i = 0; i < gpAccounts.size(); i++) {
					if (i > 0) {
						requestUrl.append("&");
					} else {
						requestUrl.append("?");
					}
					requestUrl.append("account[]=");
					requestUrl.append(gpAccounts.get(i).name);
				}
				Logger.debug("executeAccountManager url = " + requestUrl.toString());
				try {
					final JSONObject json = new JSONObject(ExtraDataManager.requestText(requestUrl.toString(), false));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								List<Account> memberAccounts = new ArrayList<>();
								JSONArray memberList;
								int statusFlag;
								if (json.has("member_list") && json.getJSONArray("member_list").length() > 0) {
									memberList = json.getJSONArray("member_list");
									statusFlag = 1;
									for (int i = 0; i < memberList.length(); i++) {
										JSONObject member = memberList.getJSONObject(i);
										statusFlag = member.getInt("status");
										for (Account account : gpAccounts) {
											if (account.name.equals(member.getString("google_account").trim())) {
												memberAccounts.add(account);
												break;
											}
										}
									}
								} else {
									memberList = null;
									statusFlag = 1;
								}
								// Several matched members log in with a stored keyName, or else
								// show the selection dialog. One match logs in directly when the
								// last member status is 2, or uses the stored keyName, or else
								// shows the selection dialog.
								if (memberList != null && memberAccounts.size() > 0) {
									if (memberAccounts.size() > 1) {
										if (keyName != null && keyName.trim().length() >= 1) {
											Logger.info("1-2");
											registerFlag = 0;
											loginGP(gpAccount);
											return;
										}
										Logger.info("1-1");
										if (selectLoginGPDialog == null || !selectLoginGPDialog.isShowing()) {
											showSelectLoginGPDialog(gpAccounts, memberList);
										}
									} else {
										if (statusFlag == 2) {
											Logger.info("2");
											registerFlag = 0;
											loginGP(memberAccounts.get(0));
											return;
										}
										if (keyName != null && keyName.trim().length() >= 1) {
											Logger.info("1-4");
											loginGP(gpAccount);
											return;
										}
										if (selectLoginGPDialog == null || !selectLoginGPDialog.isShowing()) {
											Logger.info("1-3");
											showSelectLoginGPDialog(gpAccounts, memberList);
										}
									}
								} else if (gpAccounts.size() > 1) {
									if (keyName != null && keyName.trim().length() >= 1) {
										loginGP(gpAccount);
										return;
									}
									Logger.info("3");
									if (selectLoginGPDialog == null || !selectLoginGPDialog.isShowing()) {
										showSelectRegisterGPDialog(gpAccounts);
									}
								} else if (gpAccounts.size() == 1) {
									Logger.info("4");
									loginGP(gpAccounts.get(0));
								}
							} catch (Exception e) {
								Logger.exception(e);
							}
						}
					});
				} catch (Exception e) {
					Logger.exception(e);
				}
			}
		});

		myThread.start();
	}
}
