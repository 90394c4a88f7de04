/*
 * Exposes methods to JavaScript running in a WebView. Getters answer at once on the calling thread
 * by reading the wrapped BaseWebActivity, static ApiUrls values or AppFlags. Actions that touch
 * views, start activities or run install tasks are posted with runOnUiThread, because bridge calls
 * arrive off the UI thread. marketTo is the one path with shared state: it reads the
 * ex_download_pref preferences, and when a download is flagged it asks the user to cancel the
 * running DownloadService download, clears the flag, copies the _tmp download keys over the live
 * ones, and only then starts the requested install.
 */
package net.dalrivik.portal.jsinterface;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import net.dalrivik.portal.R;
import net.dalrivik.portal.activity.ApkInstallTask;
import net.dalrivik.portal.activity.BaseWebActivity;
import net.dalrivik.portal.activity.ExtraDataUninstallActivity;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.logic.ConnectivityChecker;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.Logger;

/**
 * JavaScript用のインタフェースを実装するクラス。
 */
public class JSInterface {
    /**
     * The activity every call delegates to, and the Context for preferences, strings and intents;
     * subclasses keep their own narrower reference to the same object.
     */
    private BaseWebActivity activity;

    public JSInterface(BaseWebActivity activity) {
        this.activity = activity;
    }

    /**
     * ダウンロード情報の一時保存値(_tmp)を本来のキーへコピーする。
     */
    private void exchangeExPref() {
        // Uses the same private preferences file whose extradata_download_flag marketTo checks
        // before installing.
        SharedPreferences pref = activity.getSharedPreferences("ex_download_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Each live key takes its _tmp counterpart; a missing _tmp value writes the default (-1
        // for ints, an empty string for strings), so the live key is overwritten rather than left
        // as it was.
        edit.putInt("extradata_download_appid", pref.getInt("extradata_download_appid_tmp", -1));
        edit.putString("extradata_download_package", pref.getString("extradata_download_package_tmp", ""));
        edit.putString("extradata_download_gametransactionid", pref.getString("extradata_download_gametransactionid_tmp", ""));
        edit.putInt("extradata_download_resultcode", pref.getInt("extradata_download_resultcode_tmp", -1));
        edit.putInt("extradata_download_flagtrial", pref.getInt("extradata_download_flagtrial_tmp", -1));
        edit.putInt("extradata_download_gamediv", pref.getInt("extradata_download_gamediv_tmp", -1));
        // commit writes synchronously, so the copied values are stored before marketTo posts the
        // new install.
        edit.commit();
    }

    /**
     * 追加データ削除画面を起動する。
     */
    @JavascriptInterface
    public void deleteAddedAppData() {
        // Starting an activity is posted to the UI thread because this method runs on the bridge
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.startActivity(new Intent(
                            activity.getApplicationContext(),
                            ExtraDataUninstallActivity.class));
                } catch (ActivityNotFoundException e) {
                    // A missing activity is dropped here, so the page gets no signal that the
                    // screen did not open.
                    return;
                }
            }
        });
    }

    /**
     * JSから呼ばれ、Activityを終了する。
     */
    @JavascriptInterface
    public void finish() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls BaseWebActivity's finish overload with RESULT_OK; SelectFriendJSInterface
                // overrides this method to call the plain finish instead.
                activity.finish(Activity.RESULT_OK);
            }
        });
    }

    /**
     * アプリのアイコンを文字列にしたものを返す。
     */
    @JavascriptInterface
    public String getAppIconString() {
        return activity.getAppIconString();
    }
    
    /**
     * アプリ名を取得する
     */
    @JavascriptInterface
    public String getAppName() {
        return activity.getAppName();
    }

    /**
     * サーバURLを取得
     */
    @JavascriptInterface
    public String getHost() {
        // Read from a static field, so it needs no activity; loadUrl prefixes this same value to
        // the paths it receives.
        return ApiUrls.baseUrl;
    }

    /**
     * 前回のアプリインストールの結果を取得
     */
    @JavascriptInterface
    public boolean getLastAppInstallStatus() {
        return activity.getLastAppInstallStatus();
    }

    /**
     * リアルプレイカウントを取得
     * 
     * @return リアルプレイカウント
     */
    @JavascriptInterface
    public int getRealPlayCount() {
        return activity.getRealPlayCount();
    }

    /**
     * アプリの残りプレイ回数を取得する
     * 
     * @return 残りプレイ回数
     */
    @JavascriptInterface
    public long getRemainingPlayCount() {
        return activity.getRemainingPlayCount();
    }

    /**
     * スロットモードを取得する
     */
    @JavascriptInterface
    public String getSlotMode() {
        return activity.getSlotMode();
    }

    /**
     * チュートリアルのフラグを返す。
     */
    @JavascriptInterface
    public boolean getTutorialFlag() {
        return activity.getTutorialFlag();
    }

    /**
     * 指定URLへ遷移する。
     */
    @JavascriptInterface
    public void goTo(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.goTo(url);
            }
        });
    }

    /**
     * リアルプレイカウントを保持しているかを返す
     */
    @JavascriptInterface
    public boolean hasRealPlayCount() {
        return activity.hasRealPlayCount();
    }

    /**
     * メニューを非表示にする
     */
    @JavascriptInterface
    public void hideMenuWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideMenuView();
            }
            
        });
    }

    /**
     * アプリをダウンロードする
     */
    @JavascriptInterface
    public void installAnotherApp(final String packageName) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // getClass().equals is an exact class check, so a subclass of WebActivity starts
                // no task; the task is kept in the activity's apkDownloadTask field, and the true
                // third argument is what differs from the marketTo path.
                if(activity.getClass().equals(WebActivity.class)) {
                    ((WebActivity)activity).apkDownloadTask = new ApkInstallTask(activity, packageName, true);
                    ((WebActivity)activity).apkDownloadTask.execute("");
                }
            }

        });
    }

    /**
     * (引数)packageからアプリがインストールされているかを取得するためのGetter
     * 
     * @param pkg アプリのパッケージ名
     */
    @JavascriptInterface
    public boolean isAppInstalled(final String pkg) {
        return activity.isAppInstalled(pkg);
    }
    
    /**
     * Answers from the ConnectivityChecker singleton rather than the activity, so it behaves the
     * same for every subclass.
     */
    @JavascriptInterface
    public boolean isConnectedNetwork() {
        return ConnectivityChecker.getInstance().isConnected();
    }
    
    /**
     * GPフラグを返すJSInterfaceメソッド
     */
    @JavascriptInterface
    public boolean isGP() {
        return AppFlags.isGooglePlay;
    }

    /**
     * おまかせモード中かどうかのフラグを返す
     * 
     * @return true:おまかせモード false:通常
     */
    @JavascriptInterface
    public boolean isOmakaseMode() {
        return activity.isOmakaseMode();
    }
    
    /**
     * パチスロ（のアプリ）かを判定する
     */
    @JavascriptInterface
    public boolean isPachislot() {
        return activity.isPachislot();
    }

    /**
     * ホストに続くパスのURLを読み込む
     */
    @JavascriptInterface
    public void loadUrl(final String url) {
        // The path must continue where the base URL ends; for example a base of H and a path of
        // /top load H/top.
        Logger.debug(getHost() + url);
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // getHost is read again when the runnable runs, so the loaded URL uses the value
                // current at that moment.
                activity.loadUrl(getHost() + url);
            }

        });
    }

    /**
     * 外部リンク先のアプリをインストールする。<br>
     * ダウンロード中のゲームがある場合のみ、ダイアログでcancel処理を行う。
     * 
     * @param packageName 外部リンクとして指定されているパッケージ名。
     */
    @JavascriptInterface
    public void marketTo(final String packageName) {
        // The page calls from the bridge's thread: the dialog and the install task start on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters marketTo on the UI thread, where the looper check passes and the body
            // below runs once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    marketTo(packageName);
                }
            });
            return;
        }
        final SharedPreferences pref = activity.getSharedPreferences("ex_download_pref", Context.MODE_PRIVATE);
        // The flag marks a download in progress; when it is absent it reads as false and the
        // install starts directly at the end of the method.
        if(pref.getBoolean("extradata_download_flag", false)) {
            //現在のダウンロードゲームをcancelするアラートを表示
            final DownloadService downloadService = WebActivity.getDownloadService();
            // Looks up the title for the service's current app id so the message names the
            // download that would be cancelled.
            String appTitle = downloadService.getAppTitle(downloadService.getAppid());
            String message = String.format(activity.getString(R.string.downloading_before_start), appTitle);
            // The positive button cancels the download and installs; the negative button does
            // nothing, leaving the running download and the preferences untouched.
            DialogUtil.createConfirmDialog(activity, activity.getString(R.string.downloading_before_start_title), message,
                    activity.getString(R.string.dialog_confirm_canceldl_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ダウンロード中のゲームをキャンセルする
                    downloadService.setCanceled(true);
                    // ex_download_prefのフラグをfalseに
                    pref.edit().putBoolean("extradata_download_flag", false).commit();
                    // Runs after the flag is cleared, so once it returns the live download keys
                    // hold the _tmp values.
                    exchangeExPref();
                    // 外部リンク先をダウンロードする
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Same branch as the no-download path below: with isGooglePlay set,
                            // WebActivity checks permissions for the package; otherwise an
                            // ApkInstallTask is built without the true flag that installAnotherApp
                            // passes.
                            if(AppFlags.isGooglePlay) {
                                if(activity.getClass().equals(WebActivity.class)) {
                                    ((WebActivity) activity).checkPermissionForGP(packageName);
                                }
                            }else {
                                if (activity.getClass().equals(WebActivity.class)) {
                                    ((WebActivity) activity).apkDownloadTask =
                                            new ApkInstallTask(activity, packageName);
                                    ((WebActivity) activity).apkDownloadTask.execute("");
                                }
                            }
                        }
                    });
                }
            }, activity.getString(R.string.dialog_confirm_canceldl_ng), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 何もしない
                    return;
                }
            }).show();
            // Returns without installing; in this case the install starts only from the dialog's
            // positive button.
            return;
        }

        // Only an exact WebActivity can install; on any other activity the call does nothing.
        if(AppFlags.isGooglePlay) {
            if(activity.getClass().equals(WebActivity.class)) {
                ((WebActivity)activity).checkPermissionForGP(packageName);
            }
        }else {
            if (activity.getClass().equals(WebActivity.class)) {
                ((WebActivity)activity).apkDownloadTask = new ApkInstallTask(activity, packageName);
                ((WebActivity)activity).apkDownloadTask.execute("");
            }
        }
    }

    /**
     * 最後にプレイしたゲームアプリを再開する。
     */
    @JavascriptInterface
    public void resumeLastPlayGameApp() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resumeLastPlayGameApp();
            }
        });
    }

    /**
     * メニューを表示する
     */
    @JavascriptInterface
    public void showMenuWindow(final String url, final String urlType) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showMenuWindow(url, urlType);
            }
            
        });
    }

    /**
     * SNS用URL以下の指定パスを外部アプリで開く。<br>
     * register/authの場合はキャリアIDを付加する。
     */
    @JavascriptInterface
    public void snsTo(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example the path register/auth becomes SNS_URL/register/auth?carrier_id=
                // followed by the id from DialogUtil; any other path gets no query.
                String target = ApiUrls.SNS_URL + "/" + url;
                if(url.startsWith("register/auth")) {
                    target += "?carrier_id=" + DialogUtil.getCarrierId(activity);
                }
                // Any exception from parsing or starting the view intent, including no app to
                // handle it, is swallowed, so the page sees no failure.
                try {
                    final Uri uri = Uri.parse(target);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }catch(Exception e){
                    // 開けない場合は何もしない
                }
            }

        });
    }

    /**
     * ポータルトップを開き、現在のActivityを終了する
     */
    @JavascriptInterface
    public void toPortalTop() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebActivityをPORTAL_TOPで立ち上げる
                Intent webIntent = activity.makeIntentForWebActivity(ApiUrls.PORTAL_TOP_URL);
                // Starts the portal top first, then ends this activity with the plain finish, not
                // the RESULT_OK overload used by finish().
                activity.startActivity(webIntent);
                activity.finish();
            }
        });
    }
    
    /**
     * URLを外部ブラウザで読み込む
     */
    @JavascriptInterface
    public void toWebBrowser(final String url){
        activity.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                try {
                    // Builds the same ACTION_VIEW intent as webTo; which app opens depends on the
                    // URI and the handlers installed.
                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }catch(Exception e){
                    // 開けない場合は何もしない
                }
            }
            
        });
    }

    /**
     * URLを外部アプリで開く
     */
    @JavascriptInterface
    public void webTo(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Uri uri = Uri.parse(url);
                    final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    // 開けない場合は何もしない
                }
            }

        });
    }
}
