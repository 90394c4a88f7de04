/*
 * Handles package broadcasts for names starting with PKG_NAME, recording install state in the
 * apkPrefs preferences. When the app's own package is replaced, the installing flag is cleared.
 * When another matching package is added, the flag is cleared as well; the receiver then waits
 * delayMillis, looks up the package's version and posts the name and version to the report URL in
 * an AsyncTask. onReceive stores its context in a field, and reportPackage later reads that field
 * for the cookie lookup.
 */
package net.dalrivik.portal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.logic.ConnectivityChecker;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.HttpException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * パッケージの追加・更新を受け取るレシーバー。
 * <br>
 * net.sp777town系のパッケージについてインストール状態を保存し、<br>
 * 他アプリが追加された場合はサーバーへ報告する。<br>
 */
public class ApplicationsIntentReceiver extends BroadcastReceiver {
	/** 対象とするパッケージ名の接頭辞. */
	private static final String PKG_NAME = "net.dalrivik";
	
	/**
	 * 追加されたアプリのパッケージ名とバージョンをサーバーへ通知する<br>
	 * レスポンスの処理はなし.<br>
	 * @param packageName パッケージ名を渡します。
	 * @param ver バージョンコードを渡します。
	 */
	private void reportPackage(String packageName, int ver)
			throws IOException, HttpException {

		// Each report uses a new client, which is shut down at the end so its connections are
		// released.
		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpPost post = new HttpPost(ApiUrls.APP_REPORT_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", packageName));
		params.add(new BasicNameValuePair("version", String.valueOf(ver)));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// Only the cookie stored for PORTAL_URL is sent. The Cookie header is left out when there
		// is none.
		StringBuilder cookies = new StringBuilder();
		String sessionCookie;

		// This relies on the context field, which onReceive set before starting the task.
		CookieSyncManager.createInstance(context);
		sessionCookie = CookieManager.getInstance().getCookie(ApiUrls.PORTAL_URL);
		if (!PsCodeUtils.isEmpty(sessionCookie)) {
			if (cookies.length() > 0) {
				cookies.append("; ");
			}
			cookies.append(sessionCookie);
		}
		if (cookies.length() > 0) {
			post.addHeader("Cookie", cookies.toString());
		}
		HttpResponse res = httpClient.execute(post);

		//レスポンスコード
		res.getStatusLine().getStatusCode();
		// The status code and body are read and then discarded; consumeContent releases the entity
		// before the connection manager shuts down.
		HttpEntity entity = res.getEntity();
		// レスポンス
		EntityUtils.toString(entity);
		entity.consumeContent();

		httpClient.getConnectionManager().shutdown();
	}

	/** 受け取ったcontextを保持します。 */
	Context context;
	
	/** 他アプリ追加後の待機が終わったことを示すフラグ. */
	public boolean readyAfterAdd = false;

	/** 遅延時間. */
	private long delayMillis = 1000L;

	/**
	 * インストール状態とパッケージ名を保存します。<br>
	 * @param bContext contextを渡します。
	 * @param installState インストール中かどうかを渡します。
	 * @param packageName パッケージ名を渡します。
	 * @return 保存の結果を返します。
	 */
	private boolean saveInstallState(Context bContext, boolean installState, String packageName) {
		// Both keys are written in one commit, which writes synchronously and returns whether the
		// write succeeded.
		SharedPreferences pref = bContext.getSharedPreferences("apkPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("is_apk_installing", installState);
		edit.putString("last_install_apk", packageName);
		return edit.commit();
	}

	/**
	 * Android標準のレシーバー処理です。<br>
	 * Androidから到着するIntentのパッケージネームの文字列からパッケージの種類を判断して、<br>
	 * 処理を分けます。<br>
	 * @param bContext Androidからコンテキストが渡されます。
	 * @param intent Androidから到着したIntentを使って判断を行います。
	 */
	@Override
	public void onReceive(Context bContext, Intent intent) {
		context = bContext;
		String action = intent.getAction();
		// Package broadcasts carry a package: URI, so the scheme-specific part is the bare name;
		// for example, package:net.dalrivik.x gives net.dalrivik.x.
		String pkgstr = intent.getData().getSchemeSpecificPart();
		// A plain string prefix test, with no dot required after the prefix.
		if (pkgstr.startsWith(PKG_NAME)) {
			//自アプリのアップデートチェック
			if (pkgstr.equals(bContext.getPackageName())) {
				//自アプリ専用の処理
				if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
					//自アプリのアップデート実行
					saveInstallState(bContext, false, pkgstr);
				}
				
			}
			else {
				// For other matching packages only ADDED is handled; REPLACED and other actions
				// have no effect.
				if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
					//他Portalアプリの場合に「ADDED」したなら
					
					//インストール中フラグを解除してパッケージ名を保存
					saveInstallState(bContext, false, pkgstr);
					
					// The sleep runs on the thread delivering the broadcast, and readyAfterAdd
					// becomes true only if the wait is not interrupted.
					try {
						//一定時間待機する
						Thread.sleep(delayMillis);
						readyAfterAdd = true; 
					} catch (InterruptedException e) {
						Logger.error(e);
					}
					PackageInfo pkginfo = null;
					try {
						// If the package is gone again by now, NameNotFoundException is logged and
						// no report is sent.
						pkginfo = bContext.getPackageManager().getPackageInfo(pkgstr, PackageManager.GET_META_DATA);
						if (pkginfo != null) {
							//非同期でサーバーへ報告する
							final String packageName = pkgstr;
							// Copied into final locals so the anonymous task can capture them.
							final PackageInfo info = pkginfo;
							
							AsyncTask<Void, Void, Void> reportTask = new AsyncTask<Void, Void, Void>() {
								
								@Override
								protected Void doInBackground(Void... params) {
									// Reports made while offline are dropped, not retried later.
									if (!ConnectivityChecker.getInstance().isConnected()) {
										return null;
									}
									try {
										reportPackage(packageName, info.versionCode);
									} catch (IOException e) {
										Logger.error(e);
									} catch (HttpException e) {
										Logger.error(e);
									}
									return null;
								}
							};
							reportTask.execute();
						}
					} catch (PackageManager.NameNotFoundException e) {
						Logger.error(e);
					}
				}
			}
		}
		else {
			//対象外のパッケージでも同じ時間待機する
			try {
				// Non-matching packages wait the same delayMillis, so they take about as long as
				// an added sibling package.
				Thread.sleep(delayMillis);
			} catch (InterruptedException e) {
				Logger.error(e);
			}
		}
	}
}
