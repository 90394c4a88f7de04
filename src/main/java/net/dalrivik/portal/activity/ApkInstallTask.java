/*
 * Downloads an Android package file in the background and hands it to the system installer.
 * onPreExecute holds a wake lock and shows a progress dialog. doInBackground resolves the download
 * address and streams the file into app storage, and onPostExecute or onCancelled dismiss the
 * dialog and release the lock. The address comes from a lookup API queried with the package name
 * when a constructor was given one, otherwise from the first execute argument. Success sets the
 * install flag and calls checkPermission on the owning WebActivity; runInstall, called separately,
 * clears the flag and starts the installer.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.dalrivik.portal.R;
import net.dalrivik.portal.logic.ConnectivityChecker;
import net.dalrivik.portal.logic.NetworkStatus;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.HttpFetcher;
import net.dalrivik.portal.model.HttpResult;
import net.dalrivik.portal.model.UserAgentProvider;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.PsCodeUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkInstallTask extends AsyncTask<String, Integer, String> {
    private final Context context;
    /**
     * Created in onPreExecute; onCancelled, onPostExecute and onProgressUpdate assume it exists.
     */
    private ProgressDialog dialog = null;
    /**
     * Acquired in onPreExecute and released in onPostExecute or onCancelled, keeping the screen
     * dim rather than off during the download.
     */
    private PowerManager.WakeLock wakelock;
    /**
     * Set in doInBackground and read by runDownload.
     */
    private String downloadURL = "";
    private String appPackageName = null;
    public boolean isGameApp = false; // パッケージ名を指定したコンストラクタで true になる
    /**
     * Selects the other-app lookup API and the other-app dialog text.
     */
    public boolean isAnotherApp = false;

    public ApkInstallTask(Activity context, String appPackageName, boolean isAnotherApp) {
        this(context);
        isGameApp = true;
        this.isAnotherApp = isAnotherApp;
        this.appPackageName = appPackageName;
    }

    public ApkInstallTask(Activity context, String appPackageName) {
        this(context);
        isGameApp = true;
        this.appPackageName = appPackageName;
    }

    public ApkInstallTask(Context context) {
        this.context = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, context.getPackageName());
    }

    // パッケージ名からAPKのダウンロードURL情報を取得する
    private String getApkUrl(String packageName) {
    		// Offline returns null without a request, which doInBackground turns into ERROR.
    		final NetworkStatus networkStatus = ConnectivityChecker.getInstance();
        if (!networkStatus.isConnected()) {
            return null;
        }

        String apiUrl = getDownloadUrl();
        Map<String, String> input = new HashMap<String, String>();
        input.put("name", packageName);
        HttpFetcher fetcher = new HttpFetcher(apiUrl, input);
        fetcher.useGetMethod();
        fetcher.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
        try {
            HttpResult result = fetcher.download();
            // Any failure, including a null result, yields null; the body is decoded with the
            // platform default charset.
            return new String(result.getBody());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the string under the url key, or null when the input is null, is not a JSON object
     * or lacks that key.
     */
    private String parseJson(String in) {
        if (in == null) {
            return null;
        }
        try {
            JSONObject obj = new JSONObject(in);
            if (obj.has("url")) {
                return obj.getString("url");
            }
        } catch (JSONException e) {
        }
        return null;
    }

    /**
     * Writes both keys to the apkPrefs file and commits synchronously; the callers here ignore the
     * returned success value.
     */
    private boolean setInstallFlag(boolean flag, String apkName) {
        SharedPreferences prefs =
            context.getSharedPreferences("apkPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_apk_installing", flag);
        editor.putString("last_install_apk", apkName);

        return editor.commit();
    }

    /**
     * Name of the downloaded file inside the app's files directory, shared by runDownload and
     * runInstall.
     */
    public static final String SAVED_FILE_NAME = "F8JebFrL8pKWuo9";
    private static final String SUCCESS = "success";
    private static final String ERROR = "error";
    private static final boolean IS_BASIC_AUTH = false;
    private static final String BASIC_USER_NAME = "YOUR_BASIC_USER_NAME";
    private static final String BASIC_PASSWORD = "YOUR_BASIC_PASSWORD";
    /**
     * 60 000 ms, used for both the connection and the socket read timeout.
     */
    private static final int TIMEOUT = 1000 * 60;

    public String getAppPackageName() {
    	return appPackageName;
    }

    /**
     * The chosen API is queried with the package name in getApkUrl.
     */
    protected String getDownloadUrl() {
        if (isAnotherApp) {
            return ApiUrls.ANOTHER_APP_APK_API_URL;
        } else {
            return ApiUrls.GAME_APK_API_URL;
        }
    }

    public boolean isAnotherApp() {
        return isAnotherApp;
    }

    public boolean isGamingApp() {
        return isGameApp;
    }

    @Override
    protected void onCancelled() {
        // Relies on onPreExecute having created the dialog and taken the lock; only a task without
        // a package name finishes its activity.
        wakelock.release();
        dialog.dismiss();
        if (context instanceof Activity) {
            if (isGameApp) {
            }
            else {
                ((Activity) context).finish();
            }
        }
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        wakelock.acquire();

        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        if (isAnotherApp) {
            dialog.setMessage(context.getString(R.string.download_gaming_app));
        } else {
            dialog.setMessage(context.getString(isGameApp ? R.string.downloading_stamina_apk : R.string.downloading_apk));
        }
        // Not cancelable, and onKeyListener swallows back and search, so the dialog stays until
        // the task ends.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(onKeyListener);
        dialog.setProgress(0);
        dialog.show();
    }

    public void runDownload() throws Exception {
        Logger.debug("downloadURL:=" + downloadURL);

        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(downloadURL);

        HttpParams httpParameters = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);

        StringBuilder builder = new StringBuilder();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(ApiUrls.PORTAL_URL);
        if (!PsCodeUtils.isEmpty(cookie)) {
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(cookie);
        }
        // Referer, Cookie and User-Agent are added only when the portal cookie is non-empty;
        // without it the request carries none of them.
        if (builder.length() > 0) {
            request.addHeader("Referer", ApiUrls.PORTAL_URL);
            request.addHeader("Cookie", builder.toString());

            request.addHeader("User-Agent", UserAgentProvider.getInstance().buildUserAgent());

        }

        BufferedOutputStream out = null;
        try {
            String path = context.getFilesDir().getAbsolutePath();
            File saveLocation = new File(path + "/" + SAVED_FILE_NAME);
            // The file is opened in append mode below, so an earlier copy is deleted first to keep
            // its bytes from preceding the new download.
            if (saveLocation.exists()) {
                DialogUtil.record("file", saveLocation.getAbsolutePath());
                saveLocation.delete();
            }
            HttpResponse response = client.execute(request);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Any status other than 200 is rethrown through the catch below.
            if (HttpStatus.SC_OK != statusCode) {
                throw new Exception("network error:" + statusCode);
            }

            long contentLength = response.getEntity().getContentLength();
            // A declared length of zero counts as a failure.
            if (contentLength == 0) {
                throw new Exception("network error: empty body");
            }
            Logger.debug("filesize:" + contentLength);
            long total = 0;
            long beforeProgress = 0;

            byte data[] = new byte[8192];
            int count;
            int mode;
            // From N on, the file is opened only for appending; earlier versions add
            // MODE_WORLD_READABLE, matching the plain file URI runInstall passes there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mode = 	Context.MODE_APPEND;
            } else {
            	mode = 	Context.MODE_APPEND | Context.MODE_WORLD_READABLE;
            }
            out = new BufferedOutputStream(context.openFileOutput(SAVED_FILE_NAME, mode));
            InputStream in = new BufferedInputStream(response.getEntity().getContent());
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
                total += count;
                // Progress is published only when it lands on a multiple of 10 different from the
                // last one. Example: 50 000 bytes read 8192 at a time give 16, 32, 49, 65, 81, 98
                // and 100, so only 100 is published in the loop.
                long progress = ((total * 100) / contentLength);

                if (((progress % 10) == 0) && (beforeProgress != progress)) {
                    // 進捗
                    publishProgress((int) progress);
                    beforeProgress = progress;
                }
            }
            out.flush();
            out.close();

            // Sent after the loop so the bar always ends full even when intermediate steps were
            // skipped.
            publishProgress(100);
        } catch (Exception e) {
            // Aborts the connection and closes the partial file, then rethrows wrapped; the
            // partial file stays until the next download deletes it.
            try {
                request.abort();
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException ie) {
                throw new Exception(ie);
            }
            throw new Exception(e);
        }
    }

    /**
     * Chains getApkUrl and parseJson, so any lookup failure yields null.
     */
    public String runGetURL(String packageName) {
        return parseJson(getApkUrl(packageName));
    }

    public void runInstall() {
        String path = context.getFilesDir().getAbsolutePath();
        String file = path + "/" + SAVED_FILE_NAME;
        Logger.debug("file path2 = " + file);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = null;
        // From N on, a FileProvider content URI with a read grant is used, its authority being the
        // package name plus .provider; earlier versions pass a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(file));
        } else {
            uri = Uri.fromFile(new File(file));
        }

        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        Logger.debug("file path3 = " + intent.getData());

        // The flag is cleared before the installer starts, whatever the installer then does.
        setInstallFlag(false, "");
        context.startActivity(intent);
    }

    @Override
    protected String doInBackground(String... vals) {
        try {
            if (isGameApp) {
                // A package-name task needs a non-empty name and a resolved URL; otherwise it
                // reports ERROR without downloading.
                if (appPackageName == null || appPackageName.length() == 0) {
                    return ERROR;
                }
                downloadURL = runGetURL(appPackageName);
                if (downloadURL == null) {
                    return ERROR;
                }
                runDownload();
            } else {
                // Without a package name the first argument is the download URL; an empty argument
                // array throws inside the try and also ends as ERROR.
                if (vals == null) {
                    return ERROR;
                }
                downloadURL = vals[0];
                runDownload();
            }
            return SUCCESS;
        } catch (Exception e) {
            return ERROR;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            dialog.dismiss();
            if (SUCCESS.equals(result)) {
              // The context must be a WebActivity; otherwise the cast fails, the catch returns
              // silently and only the finally block runs.
              setInstallFlag(true, "");
              ((WebActivity) context).checkPermission();
            } else {
				// On failure an alert is shown whose OK button finishes the activity only for
				// tasks without a package name.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("ネットワークエラー");
				builder.setMessage("ネットワークエラーが発生しました。再度ダウンロードしてください。");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int whichButton) {
						if (context instanceof Activity && !isGameApp) {
							((Activity) context).finish();
						}
					}
				});
				Dialog alert = builder.create();
				alert.setCancelable(false);
				alert.setOnKeyListener(onKeyListener);
				alert.show();
                return;
            }
        } catch (Exception e) {
            return;
        } finally {
            // Releases the wake lock on every path, the early returns included.
            wakelock.release();
        }
        // Reached only after a successful download.
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Ignores missing or null progress values.
        if (progress == null || progress.length == 0 || progress[0] == null) {
            return;
        }
        dialog.setProgress(progress[0]);
    }

    /**
     * Returning true consumes back and search, so neither the progress dialog nor the error alert
     * can be dismissed with them; other keys pass through.
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_BACK:
                    return true;
                default:
                    return false;
            }
        }
    };
}
