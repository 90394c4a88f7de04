/*
 * Drives one game's extra-data download through a chain of dialogs and background steps. It
 * chooses storage, checks for another app's download, fetches common data, and offers a large or
 * small variant and a place to store it. It then checks network and free space, downloads, checks
 * and unzips each resource, joins them, and finishes with a result code. Each background step is a
 * RunnableTask whose doInBackground returns a Runnable holding the UI work for its outcome; the
 * next step starts from that Runnable or from a dialog button through the Stage enum. onCreate
 * must build every dialog and listener before onResume supplies downloadService, appid and
 * packageName, and static fields carry the variant and storage choice that ExtraDataDownloadTask
 * reads through the accessors near the end.
 */
package net.dalrivik.portal.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.R;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.logic.ConnectivityChecker;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.CommonData;
import net.dalrivik.portal.model.CommonDataException;
import net.dalrivik.portal.model.ExtraDataBrokenException;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.ExtraDataNetworkException;
import net.dalrivik.portal.model.ExtraDataStrageFullException;
import net.dalrivik.portal.model.ExtraDataWriteFailException;
import net.dalrivik.portal.model.HttpFetcher;
import net.dalrivik.portal.model.HttpResult;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.model.PrefStore;
import net.dalrivik.portal.model.ResourceDb;
import net.dalrivik.portal.model.ResourceItem;
import net.dalrivik.portal.model.UserAgentProvider;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.util.ContentPaddingHelper;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.FileHelper;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.NotificationHelper;
import net.dalrivik.portal.util.PsCodeUtils;
import net.dalrivik.portal.util.RunnableLinkedList;
import net.dalrivik.portal.util.RunnableTask;
import net.dalrivik.portal.util.SdCardHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraDataDownloadActivity extends Activity {

    /**
     * Name of the PrefStore holding DOWNLOADER_SHOWING and the progress snapshot that
     * Stage.Destroy writes and Stage.Create reads back.
     */
    public static final String PREF_NAME = "DownloadActivity";
    /**
     * Bounds the attempts at two retry points. downloadCommonData stops after 3 attempts. In the
     * per-resource loop of downloadResources an error is rethrown only once errorCnt exceeds it,
     * so a resource gets up to five attempts: errorCnt is 0, 1, 2 and 3 at the first four failures
     * and 4 at the fifth, which rethrows.
     */
    private static final int RETRY_MAX = 3;
    /**
     * Endpoint that requestLogPost posts the download log to; the string constants that follow are
     * its form field names.
     */
    private static final String URL_LOG_POST = ApiUrls.baseUrl + "/downloader/downloadLog";
    private static final String DEVICE = "device";
    private static final String MEMBER_ID = "member_id";
    private static final String GAME_ID = "game_id";
    private static final String DATA_TYPE = "data_type";
    private static final String DL_START = "dl_start";
    private static final String DL_END = "dl_end";
    private static final String DL_CATEGORY = "dl_category";
    private static final String DL_OUTPUT_TYPE = "output_type";
    /**
     * Body of the last log post that got a 200 response. It is static so the background task in
     * requestLogPost can hand it to the caller, which waits on request_sync_flag.
     */
    private static String recipt_post_result = null;
    /**
     * True while a log post is in flight. requestLogPost sets it before starting the task, and the
     * task clears it when it ends. volatile lets the caller's wait loop see the change made on the
     * other thread.
     */
    private static volatile boolean request_sync_flag = false;
    private View contentView = null;
    /**
     * Version number sent with the large variant's URL; ExtraDataDownloadTask sets it through
     * setNewestContentVersion and downloadNew and downloadExtraData() read it.
     */
    private int newestContentVersion;
    /**
     * URL of the chosen variant in the single-variant path, or of the large variant when both
     * variants are offered; downloadExtraData() registers data from it.
     */
    private String _baseUrl;
    /**
     * Version number sent with the small variant's URL, set through setNewestContentVersionSmall.
     */
    private int newestContentVersionSmall;
    /**
     * Small variant's URL, set only when the two-variant dialog is prepared in downloadNew.
     */
    private String _baseUrlSmall;
    private PrefStore pref;
    /**
     * When true, onResume skips the Start stage and checkContinue skips the mobile-data warning;
     * checkContinue clears it before it starts a download.
     */
    private boolean skipflag = false;
    /**
     * Chosen variant, true for small. It is static so the choice outlives the activity instance
     * and ExtraDataDownloadTask can read and set it; downloadNew forces it false when the server
     * offers no small variant.
     */
    private static boolean downloadSmall;
    /**
     * True when the data is to be stored through the storage manager's permitted URI. The place
     * toggles set it, and downloadNew forces it false when the SD option is off or the external
     * place shows as unavailable.
     */
    private static boolean externalSave = false;
    /**
     * Set by downloadNew from the sd_card_flag preference and ExtraDataManager.isExternal; when
     * false, the single-variant confirm uses the dialog without place toggles.
     */
    private boolean externalSaveAvailable = false;
    /**
     * Dialog to show again in onResume. onPause stores the dialog it dismisses, and some error
     * paths store the dialog they show.
     */
    private Dialog showingDialog = null;
    private AlertDialog confirm3gDialog;
    private AlertDialog confirmErrorDialog;
    private AlertDialog abortErrorDialog;
    private AlertDialog confirmCompleteDialog;
    private AlertDialog confirmCancelDialog;
    private AlertDialog checkOtherApkExtraDataDialog;
    private AlertDialog confirmReselectExtraDataDialog;
    private AlertDialog confirmNotDownloadableDialog;
    private AlertDialog fullStorageDialog;
    private AlertDialog confirmNotMountSDDialog;
    private Dialog confirmDownloadNoSdDialog;
    private TextView confirmDownloadNoSdDialogText;
    private Dialog confirmDownloadDialog;
    private AlertDialog confirmNewVersionDialog;
    private TextView confirmDownloadDialogText;
    private TextView confirmDownloadDialogSdDelayNotice;
    private ToggleButton confirmDownloadDialogInner;
    private ToggleButton confirmDownloadDialogExternal;
    private LinearLayout confirmDownloadDialogPlaceLayout;
    private Dialog confirmDownloadRes2ptNoSd;
    private Button confirmDownloadRes2ptNoSdLarge;
    private Button confirmDownloadRes2ptNoSdSmall;
    private TextView confirmDownloadRes2ptNoSdText;
    private Dialog confirmDownloadRes2pt;
    private ToggleButton confirmDownloadRes2ptLarge;
    private ToggleButton confirmDownloadRes2ptSmall;
    private TextView confirmDownloadRes2ptText;
    private TextView confirmDownloadRes2ptSdDelayNotice;
    private ToggleButton confirmDownloadRes2ptInner;
    private ToggleButton confirmDownloadRes2ptExternal;
    private LinearLayout confirmDownloadRes2ptDialogPlaceLayout;
    private ProgressBar progressBar;
    private TextView titleTextView;
    private TextView etaTextView;
    private ProgressDialog joinProgressDialog;
    private ProgressDialog waitProgressDialog;
    private static DownloadService downloadService;
    /**
     * Created once by download() and kept; its handleMessage turns a Throwable message into an
     * error dialog.
     */
    private Handler downloadMetaDataTaskHandler = null;
    /**
     * Sum of all resource sizes for the current run; it is the 100 percent mark for both progress
     * bars.
     */
    private long total;
    /**
     * Size of the resources already completed in this run; it grows by each resource's size as the
     * loop passes it.
     */
    long current;
    /**
     * Upper limit for the secondary bar: current at the start of a resource plus that resource's
     * size while it is being fetched.
     */
    long secondProgressMax;
    /**
     * Task id captured at the start of onResume. The wait dialog and the figure error dialog are
     * shown or dismissed only while getTaskId() still returns this value.
     */
    private int taskId;

    /**
     * Game id from the app_id extra, read in onResume. It is static so Stage runnables,
     * requestLogPost and the task accessors share one value.
     */
    private static String appid;
    private String packageName;

    private static final int REQUEST_EXTERNAL_STORAGE = 1003;
    /**
     * Permissions requested together by checkPermission under REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private AppLauncher appManager;
    private ExtraDataDownloadActivity.SecondProgressListener secondProgressListener;
    private ExtraDataDownloadActivity.JoinProgressListener joinProgressListener;
    /**
     * Trail of one-letter markers appended as the flow passes each branch. It is sent as the last
     * argument of every isNewestResources call and logged by toApp; nothing in this class clears
     * it, so it grows for the life of the activity.
     */
    private StringBuilder _dPath = new StringBuilder();
    /**
     * Set by downloadResume so downloadExtraData() does not register the data again; onResume
     * clears it.
     */
    private boolean isResume = false;
    /**
     * Captured by checkOtherDownloading from the service and passed unchanged to every later
     * isNewestResources call, together with _dDBs.
     */
    private boolean _dHasResource;
    private int _dDBs;
    /**
     * Start time of the latest downloadResources call. Each run copies it and stops at its next
     * check once the copy no longer matches, so a newer call supersedes an older run.
     * requestLogPost sends it as dl_start.
     */
    static long current_dl_start_time = 0L;

    /**
     * True until checkPermission has asked once. After that, a refusal without a rationale leads
     * to the settings dialog instead of another request.
     */
    private static boolean firstPermissionFlag = true;
    /**
     * Set while a permission request or the permission dialog is pending, and cleared by either
     * button of that dialog.
     */
    private static boolean permissionDialogFlag = false;
    /**
     * Name of the resource being fetched; cleared at the start of each downloadResources run and
     * set before each download.
     */
    String downloadFileName;

    /**
     * With no common metadata in preferences, it asks for the info of version 0 and builds a new
     * record from its URL and version. Otherwise it asks with the stored version: if that is
     * newest and storage holds matching data it returns true at once, and if a newer one exists it
     * builds a new record. It returns false only when stored metadata cannot be read; otherwise it
     * returns the service's download result. JSON and IO errors propagate to the caller.
     */
    private boolean commonDataDownload() throws IOException, JSONException {
        CommonData res = null;
        String url = null;
        if (!downloadService.hasCommonMetaDataOnPreference()) {
            JSONObject commonDataInfo = downloadService.getCommonDataInfo(0);
            int version = commonDataInfo.getInt("version");
            url = commonDataInfo.getString("url");
            res = downloadService.newCommonExtraData(url, version);
        } else {
            res = downloadService.getCommonMetaDataOnPreference();

            if (res == null) {
                return false;
            }
            JSONObject commonDataInfo = downloadService.getCommonDataInfo(res.getVersion());
            boolean isNewest = commonDataInfo.getBoolean("is_newest");
            int version = commonDataInfo.getInt("version");
            url = commonDataInfo.getString("url");
            if (isNewest) {
                if (downloadService.hasCommonDataOnExtraStorage(res)) {
                    return true;
                } else {
                    // The stored version is newest but its data did not check out, so control
                    // falls through and the same record is downloaded again from the URL just
                    // returned.
                    Logger.info("commonData crc does not match");
                }
            } else {
                res = downloadService.newCommonExtraData(url, version);
            }
        }
        // Reached with no stored metadata, with a newer version, or with a failed check; res then
        // describes what to fetch from url.
        return downloadService.downloadCommonData(url, res);
    }

    /**
     * Runs commonDataDownload off the UI thread. On success it moves on to the extra data or
     * straight to toApp; otherwise it shows an error and dismisses the wait dialog. skipNewConfirm
     * is passed on unchanged to downloadExtraData.
     */
    private void downloadCommonData(final boolean skipNewConfirm) {
        new RunnableTask<Void>() {

            @Override
            protected Runnable doInBackground(Void... params) {

                boolean success = false;
                Runnable func;
                try {
                    // retry the common data download up to RETRY_MAX times
                    for (int errCnt = 0; !success && errCnt < RETRY_MAX; ++errCnt) {
                        success = commonDataDownload();
                    }
                    if (success) {
                        // The success Runnable leaves the wait dialog open; the step it starts
                        // dismisses it later.
                        return new Runnable() {
                            public void run() {
                                // For AppFlags.buildType 5 or 6 the app is opened right after common
                                // data, and extra data is skipped.
                                if (AppFlags.buildType == 6 || AppFlags.buildType == 5) {
                                    toApp();
                                } else {
                                    downloadExtraData(skipNewConfirm);
                                }
                            }
                        };
                    }
                    // common data download failed
                    func = new Runnable() {
                        public void run() {
                            DialogUtil.createDialog(ExtraDataDownloadActivity.this, getString(R.string.download_error_title), getString(R.string.download_common_data_failed), getString(R.string.button_positive),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            Stage.AbortError.process(ExtraDataDownloadActivity.this);
                                        }
                                    }).show();
                            Logger.debug("common data download failure");
                        }
                    };
                } catch (final JSONException e) {
                    func = new Runnable() {
                        public void run() {
                            confirmError(e, null);
                        }
                    };
                } catch (final IOException e) {
                    func = new Runnable() {
                        public void run() {
                            confirmError(e, null);
                        }
                    };
                }
                // Packs the outcome's UI work and the dismissal of the wait dialog into one
                // returned Runnable, so both the failure dialog and the exception paths close the
                // spinner.
                RunnableLinkedList list = new RunnableLinkedList();
                list.add(func);
                list.add(
                        new Runnable() {
                            public void run() {
                                dismissWaitProgressDialog();
                            }
                        }
                );
                return list;
            }
        }.execute();
    }

    /**
     * Hands the version check and the variant choice to ExtraDataDownloadTask, which works on the
     * shared state through the static accessors below.
     */
    private void downloadExtraData(final boolean skipNewConfirm) {
        new ExtraDataDownloadTask(this, skipNewConfirm).execute();
    }

    /**
     * Shows the spinner, then off the UI thread asks for the resource URLs and prepares a confirm
     * dialog. An empty large URL goes to toApp. Two variants without skipNewConfirm lead to the
     * variant-and-place dialog. Otherwise one variant is chosen: with skipNewConfirm it is
     * registered and checkDownloadable runs with no dialog, and without it the single confirm,
     * with or without place toggles, is shown.
     */
    void downloadNew(final boolean skipNewConfirm) {
        new RunnableTask<Void>() {
            protected void onPreExecute() {
                initUi();
                showWaitProgressDialog();
            }

            protected Runnable doInBackground(Void... params) {
                JSONObject versions = null;
                try {
                    // Passes -3 as the version and appends "Z" to the trail; only isExtSmallFlg is
                    // read from the response, and "1" means a small variant exists.
                    versions = downloadService.isNewestResources(appid, -3, 0, _dHasResource, _dDBs, _dPath.append("Z").toString());
                    Logger.debug("downloadNew");
                    String largeUrl = downloadService.getResourcesUrl(appid, 0).getString("url");//large
                    boolean isExtSmallFlg = versions.getString("isExtSmallFlg").equals("1");
                    String smallUrl = "";
                    if (isExtSmallFlg) {
                        smallUrl = downloadService.getResourcesUrl(appid, 1).getString("url");//small
                    }
                    // No large URL means there is nothing to fetch, so the app opens directly.
                    if (PsCodeUtils.isEmpty(largeUrl)) {

                        return new Runnable() {

                            public void run() {
                                dismissWaitProgressDialog();
                                toApp();
                            }
                        };
                    }

                    // The sd_card_flag preference gates the external option. When it is off,
                    // external storage is neither offered nor kept from an earlier choice.
                    boolean isSDCardPrefFlag = ExtraDataDownloadActivity.this.getSharedPreferences("sd_status_pref", Activity.MODE_PRIVATE).getBoolean("sd_card_flag", false);
                    if (isSDCardPrefFlag) {
                        Logger.debug("download_check 02");
                        externalSaveAvailable = ExtraDataManager.isExternal(appid);
                    } else {
                        externalSaveAvailable = false;
                        externalSave = false;
                    }
                    Logger.debug("externalSaveAvailable: " + externalSaveAvailable);

                    if (isExtSmallFlg && !skipNewConfirm) {

                        // The two results give the URLs kept for downloadExtraData() and the label
                        // and sizes shown in the dialog. Both calls pass false and null for the
                        // storage arguments, and the choice is made later in the dialog.
                        ExtraDataFile smallData = downloadService.downloadExtraData(appid, smallUrl, newestContentVersionSmall, true, false, null);
                        ExtraDataFile largeData = downloadService.downloadExtraData(appid, largeUrl, newestContentVersion, false, false, null);
                        _baseUrlSmall = smallData.getUrl();
                        _baseUrl = largeData.getUrl();

                        final String smallLabel = smallData.getLabel();

                        final String text = makeDownloadRes2PtString(smallLabel);

                        final String largeDataSizeText = getString(R.string.download_large_size_format, makeDownloadSizeText(largeData));
                        final String smallDataSizeText = getString(R.string.download_small_size_format, makeDownloadSizeText(smallData));

                        // Internal free space in whole MB by integer division: 3,670,016,000 bytes
                        // / 1024 / 1024 = 3500.
                        final String sdAvailableText = getString(R.string.place_internal_free_format, Long.toString(SdCardHelper.getAvailableBytes() / 1024 / 1024));

                        final String externalAvailableText;
                        if (snwExternalStorageManager.getPermittedUri() == null) {
                            externalAvailableText = getString(R.string.place_external_unavailable);
                        } else {
                            // getExternalFilesDirs lists the primary volume first, so index 1 is
                            // the first secondary volume. Free space is block size times available
                            // blocks in MB, for example 4096 * 524,288 / 1024 / 1024 = 2048. With
                            // fewer than two entries, or when StatFs throws, extSize stays -1 and
                            // the external place shows as unavailable.
                            File[] dirs = getExternalFilesDirs(null);
                            long extSize = -1;
                            if (dirs.length > 1) {
                                try {
                                    StatFs extStat = new StatFs(dirs[1].getAbsolutePath());
                                    extSize = extStat.getBlockSizeLong() * extStat.getAvailableBlocksLong() / 1024 / 1024;
                                } catch (Exception e) {
                                    // free space of the SD card is unknown
                                }
                            }
                            if (extSize != -1) {
                                externalAvailableText = getString(R.string.place_external_free_format, Long.toString(extSize));
                            } else {
                                externalAvailableText = getString(R.string.place_external_unavailable);
                            }
                        }

                        // The unavailable text doubles as the flag for the whole dialog. Matching
                        // it forces internal storage here, the Runnable below draws the external
                        // toggle as disabled, and the toggle's click handler refuses to select it.
                        if (externalAvailableText.equals(getString(R.string.place_external_unavailable))) {
                            externalSave = false;
                        }

                        // Runs on the UI thread. Each toggle gets the same text for its on and off
                        // states so checking it does not change the label, and checked states
                        // follow downloadSmall and externalSave.
                        return new Runnable() {
                            public void run() {
                                confirmDownloadRes2ptText.setText(text);

                                dismissWaitProgressDialog();

                                confirmDownloadRes2ptLarge.setTextOn(largeDataSizeText);
                                confirmDownloadRes2ptLarge.setTextOff(largeDataSizeText);
                                confirmDownloadRes2ptLarge.setChecked(!downloadSmall);

                                confirmDownloadRes2ptSmall.setTextOn(smallDataSizeText);
                                confirmDownloadRes2ptSmall.setTextOff(smallDataSizeText);
                                confirmDownloadRes2ptSmall.setChecked(downloadSmall);

                                confirmDownloadRes2ptInner.setText(sdAvailableText);
                                confirmDownloadRes2ptInner.setTextOn(sdAvailableText);
                                confirmDownloadRes2ptInner.setTextOff(sdAvailableText);
                                confirmDownloadRes2ptInner.setChecked(!externalSave);

                                confirmDownloadRes2ptExternal.setTextOn(externalAvailableText);
                                confirmDownloadRes2ptExternal.setTextOff(externalAvailableText);
                                confirmDownloadRes2ptExternal.setChecked(externalSave);

                                // Shows the place row and the SD notice only when sd_card_flag is
                                // set; the unavailable branch below may hide them again.
                                if (ExtraDataDownloadActivity.this.getSharedPreferences("sd_status_pref", Activity.MODE_PRIVATE).getBoolean("sd_card_flag", false)) {
                                    confirmDownloadRes2ptDialogPlaceLayout.setVisibility(View.VISIBLE);
                                    confirmDownloadRes2ptSdDelayNotice.setVisibility(View.VISIBLE);
                                } else {
                                    confirmDownloadRes2ptDialogPlaceLayout.setVisibility(View.GONE);
                                    confirmDownloadRes2ptSdDelayNotice.setVisibility(View.GONE);
                                }

                                // Left and right drawables mark which variant is selected, since
                                // both toggles show their sizes as fixed labels.
                                if (downloadSmall) {
                                    confirmDownloadRes2ptSmall.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_on));
                                    confirmDownloadRes2ptLarge.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_off));
                                } else {
                                    confirmDownloadRes2ptLarge.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_on));
                                    confirmDownloadRes2ptSmall.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_off));
                                }

                                // Three cases: external unavailable (external drawn disabled in
                                // red and the place row hidden even with the preference on),
                                // external chosen, or internal chosen.
                                if (externalAvailableText.equals(getString(R.string.place_external_unavailable))) {
                                    confirmDownloadRes2ptInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_on));
                                    confirmDownloadRes2ptExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_disabled));
                                    confirmDownloadRes2ptExternal.setTextColor(Color.RED);
                                    confirmDownloadRes2ptDialogPlaceLayout.setVisibility(View.GONE);
                                    confirmDownloadRes2ptSdDelayNotice.setVisibility(View.GONE);
                                } else if (externalSave) {
                                    confirmDownloadRes2ptExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_on));
                                    confirmDownloadRes2ptExternal.setTextColor(Color.WHITE);
                                    confirmDownloadRes2ptInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_off));
                                } else {
                                    confirmDownloadRes2ptInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_on));
                                    confirmDownloadRes2ptExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_off));
                                    confirmDownloadRes2ptExternal.setTextColor(Color.WHITE);
                                }

                                confirmDownloadRes2pt.show();
                            }
                        };

                    } else {

                        // This branch covers a single variant, or a reselect with skipNewConfirm
                        // set. The choice between small and large comes from the static
                        // downloadSmall; a game with one variant has the large data alone.
                        if (!isExtSmallFlg) {
                            // Keeps a small choice left in the static field from an earlier game
                            // from applying to a game that has only the large data.
                            downloadSmall = false;
                        }
                        // Unlike the two-variant branch, _baseUrl here holds the URL of whichever
                        // variant is chosen, so downloadExtraData() reads the right one.
                        _baseUrl = downloadSmall ? smallUrl : largeUrl;
                        ExtraDataFile extraDataFile = downloadService.downloadExtraData(appid, downloadSmall ? smallUrl : largeUrl, downloadSmall ? newestContentVersionSmall : newestContentVersion, downloadSmall, externalSave, snwExternalStorageManager.getPermittedUri());
                        // With skipNewConfirm, as DeleteOld calls it, the data is registered for
                        // the current choice and the flow goes straight to checkDownloadable with
                        // no confirm dialog.
                        if (skipNewConfirm) {
                            downloadService.newExtraData(appid, downloadSmall ? smallUrl : largeUrl, downloadSmall ? newestContentVersionSmall : newestContentVersion, downloadSmall, externalSave, snwExternalStorageManager.getPermittedUri());
                            return new Runnable() {

                                public void run() {
                                    dismissWaitProgressDialog();
                                    checkDownloadable();
                                }
                            };
                        }
                        String label = extraDataFile.getLabel();
                        // Megabytes rounded up, with a float divisor so the fraction survives:
                        // 157,900,800 bytes / 1,048,576 = 150.59, shown as 151.
                        int sizeMb = (int) Math.ceil(extraDataFile.getSize() / ((float) 1024 * 1024));

                        // Puts the size on its own line, for example "\n(151MB)".
                        String sizeText = "\n" + "(" + String.format("%d", sizeMb) + "MB)";
                        String message = makeDownloadConfirmString(label, sizeText);
                        // Without the SD option, the dialog without place toggles is used; its OK
                        // goes to DownloadExtra and keeps the current downloadSmall.
                        if (!externalSaveAvailable) {
                            return new Runnable() {

                                public void run() {
                                    dismissWaitProgressDialog();
                                    confirmDownloadNoSdDialogText.setText(message);
                                    confirmDownloadNoSdDialog.show();
                                }
                            };
                        }


                        // Same internal and external free-space texts as the two-variant branch,
                        // computed the same way.
                        String internalText = getString(R.string.place_internal_free_format, Long.toString(SdCardHelper.getAvailableBytes() / 1024 / 1024));

                        String externalText = null;
                        if (snwExternalStorageManager.getPermittedUri() == null) {
                            externalText = getString(R.string.place_external_unavailable);
                        } else {
                            File[] dirs = ExtraDataDownloadActivity.this.getExternalFilesDirs(null);
                            long extSize = -1;
                            if (dirs.length > 1) {
                                try {
                                    StatFs extStat = new StatFs(dirs[1].getAbsolutePath());
                                    extSize = extStat.getBlockSizeLong() * extStat.getAvailableBlocksLong() / 1024 / 1024;
                                } catch (Exception e) {
                                    // free space of the SD card is unknown
                                }
                            }
                            if (extSize != -1) {
                                externalText = ExtraDataDownloadActivity.this.getString(R.string.place_external_free_format, Long.toString(extSize));
                            } else {
                                externalText = ExtraDataDownloadActivity.this.getString(R.string.place_external_unavailable);
                            }
                        }

                        final String externalTextFinal = externalText;

                        return new Runnable() {

                            public void run() {


                                dismissWaitProgressDialog();
                                // Fills and shows the single-variant dialog. Its OK button forces
                                // downloadSmall to false before starting.
                                confirmDownloadDialogText.setText(message);
                                confirmDownloadDialogInner.setTextOn(internalText);
                                confirmDownloadDialogInner.setTextOff(internalText);
                                confirmDownloadDialogInner.setChecked(!externalSave);

                                confirmDownloadDialogExternal.setTextOn(externalTextFinal);
                                confirmDownloadDialogExternal.setTextOff(externalTextFinal);
                                confirmDownloadDialogExternal.setChecked(externalSave);

                                if (ExtraDataDownloadActivity.this.getSharedPreferences("sd_status_pref", Activity.MODE_PRIVATE).getBoolean("sd_card_flag", false)) {
                                    confirmDownloadDialogPlaceLayout.setVisibility(View.VISIBLE);
                                    confirmDownloadDialogSdDelayNotice.setVisibility(View.VISIBLE);
                                } else {
                                    confirmDownloadDialogPlaceLayout.setVisibility(View.GONE);
                                    confirmDownloadDialogSdDelayNotice.setVisibility(View.GONE);
                                }
                                // Same three drawing cases as the two-variant dialog, keyed on the
                                // same unavailable text.
                                if (externalTextFinal.equals(ExtraDataDownloadActivity.this.getString(R.string.place_external_unavailable))) {
                                    confirmDownloadDialogInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_on));
                                    confirmDownloadDialogExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_disabled));
                                    confirmDownloadDialogExternal.setTextColor(Color.RED);
                                    confirmDownloadDialogPlaceLayout.setVisibility(View.GONE);
                                    confirmDownloadDialogSdDelayNotice.setVisibility(View.GONE);
                                } else if (externalSave) {
                                    confirmDownloadDialogExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_on));
                                    confirmDownloadDialogExternal.setTextColor(Color.WHITE);
                                    confirmDownloadDialogInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_off));
                                } else {
                                    confirmDownloadDialogInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_on));
                                    confirmDownloadDialogExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_off));
                                    confirmDownloadDialogExternal.setTextColor(Color.WHITE);
                                }
                                confirmDownloadDialog.show();
                            }
                        };
                    }
                } catch (final IOException e) {
                    return new Runnable() {

                        public void run() {

                            dismissWaitProgressDialog();
                            confirmError(e, null);

                        }
                    };
                } catch (final JSONException e) {
                    return new Runnable() {

                        public void run() {
                            dismissWaitProgressDialog();
                            confirmError(e, null);

                        }
                    };
                } catch (final IllegalStateException e) {
                    return new Runnable() {

                        public void run() {
                            Logger.warn(" download illeagal4 ");
                            dismissWaitProgressDialog();
                            // Unwraps the cause so confirmError can match the wrapped exception's
                            // type instead of falling to the generic message.
                            confirmError(e.getCause() != null ? e.getCause() : e, null);
                        }
                    };
                }

            }
        }.execute();
    }

    /**
     * Runs after a confirm button. Unless resuming, it registers extra data for the chosen variant
     * with its stored URL and version and the chosen place. An IOException there is only logged
     * and the flow still continues to the DoDownload stage, which shows the spinner and calls
     * checkDownloadable.
     */
    private void downloadExtraData() {
        new RunnableTask<Void>() {

            protected Runnable doInBackground(Void... params) {

                if (!isResume) {
                    try {
                        int version = downloadSmall ? newestContentVersionSmall : newestContentVersion;
                        String url = downloadSmall ? _baseUrlSmall : _baseUrl;
                        Logger.info(appid + " - " + url + " - " + version + " - " + downloadSmall);
                        downloadService.newExtraData(appid, url, version, downloadSmall, externalSave, snwExternalStorageManager.getPermittedUri());
                    } catch (IOException e) {
                        Logger.logException(e);
                    }
                }

                return new Runnable() {
                    public void run() {
                        Stage.DoDownload.process(ExtraDataDownloadActivity.this);
                    }
                };
            }
        }.execute();
    }

    /**
     * Marks the flow as a resume so downloadExtraData() skips registration. With checkSdCard it
     * goes straight to checkDownloadable; otherwise it shows the no-SD confirm with the stored
     * title and size, whose OK leads to DownloadExtra. The letters "j" and "k" record which way
     * was taken.
     */
    void downloadResume(boolean checkSdCard) {
        isResume = true;
        if (checkSdCard) {
            _dPath.append("j");
            checkDownloadable();
        } else {
            _dPath.append("k");
            Logger.debug("downloadResume: " + _dPath.toString());
            new RunnableTask<Void>() {

                protected Runnable doInBackground(Void... params) {

                    final String title = downloadService.getTitle(appid);
                    // Stored size in MB rounded up, the same way as in downloadNew.
                    final int sizeMb = (int) Math.ceil(downloadService.getSize(appid) / ((float) 1024 * 1024));
                    final String sizeText = "\n" + "(" + String.format("%d", sizeMb) + "MB)";
                    final String message = makeDownloadConfirmString(title, sizeText);
                    return new Runnable() {

                        public void run() {
                            confirmDownloadNoSdDialogText.setText(message);
                            confirmDownloadNoSdDialog.show();
                        }
                    };
                }
            }.execute();
        }
    }

    /**
     * Copies each "_tmp" value in ex_download_pref to the key without the suffix. A missing value
     * is written as -1 or an empty string, and commit writes synchronously. It runs when the user
     * stops another app's download and this app's download starts.
     */
    private void exchangeExPref() {
        SharedPreferences prefs = getSharedPreferences("ex_download_pref", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("extradata_download_appid", prefs.getInt("extradata_download_appid_tmp", -1));
        ed.putString("extradata_download_package", prefs.getString("extradata_download_package_tmp", ""));
        ed.putString("extradata_download_gametransactionid", prefs.getString("extradata_download_gametransactionid_tmp", ""));
        ed.putInt("extradata_download_resultcode", prefs.getInt("extradata_download_resultcode_tmp", -1));
        ed.putInt("extradata_download_flagtrial",prefs.getInt("extradata_download_flagtrial_tmp", -1));
        ed.putInt("extradata_download_gamediv",prefs.getInt("extradata_download_gamediv_tmp", -1));
        ed.commit();
    }

    /**
     * Receives progress from joinResources through the service and drives the join dialog as a
     * percentage. setMax must run first, as showJoinDialog does. With a max of 4 resources,
     * progress 3 shows floor(3 * 100 / 4) = 75, and values past max are clamped to 100.
     */
    public class JoinProgressListener implements RecoverySystem.ProgressListener {

        private int max;

        @Override
        public void onProgress(final int progress) {

            // Progress arrives on the download thread, so the dialog update is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    ExtraDataDownloadActivity.this.joinProgressDialog.setProgress(
                            (int) Math.floor(Math.min(progress * 100.0F / max, 100.0F)));
                }
            });
        }

        /**
         * Keeps the raw count for scaling, while the dialog itself always runs from 0 to 100.
         */
        public void setMax(int max) {
            this.max = max;
            joinProgressDialog.setMax(100);
        }
    }

    /**
     * Receives progress from the service during resource downloads and drives the secondary bar
     * and the title percentage. Each call adds its amount to secondCurrent. The shown value is
     * min(current + secondCurrent, secondProgressMax) * 100 / total, clamped to 100.
     * downloadResources resets the fields per run and per resource, and Stage.Destroy and
     * Stage.Create save and restore them.
     */
    public class SecondProgressListener implements RecoverySystem.ProgressListener {
        /**
         * When true, the values are still computed but the UI is not touched; downloadFigure sets
         * it for its duration.
         */
        boolean offProgress;
        long previousTime;
        int secondCurrent;
        int speedCount;
        float averageSpeed;

        @Override
        public void onProgress(final int progress) {
            secondCurrent += progress;
            // Example: total 200 MB, current 100 MB and a 50 MB resource give secondProgressMax
            // 150 MB. With secondCurrent at 60 MB the sum of 160 is capped to 150, so 75 percent
            // is shown.
            final int secondProgress = (int) Math.floor(Math.min(
                            Math.min(current + secondCurrent, secondProgressMax) * 100.0F / total, 100.0F));

            long nowTime = System.currentTimeMillis();
            // Speed is sampled only on the first 15 calls, in amount per millisecond since the
            // previous call. The average starts at the first sample and then halves toward each
            // new one: samples 2 and 4 give 2, then 3.
            if (speedCount < 15) {
                long duration = nowTime - previousTime;
                float speed = progress / (float) duration;
                averageSpeed = ((averageSpeed == 0 ? speed : averageSpeed) + speed) / 2;
            }
            // Updated on every call, so after call 15 the timestamp keeps moving but the average
            // no longer changes.
            previousTime = nowTime;
            ++speedCount;
            if (!offProgress) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressBar.setSecondaryProgress(secondProgress);
                        titleTextView.setText(String.format("ダウンロード中… %3d%%", secondProgress));
                    }
                });
            }
        }
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none, since
     * lastIndexOf gives -1. For example "a/b/c.json" gives "c.json", the local file read for the
     * member id.
     */
    private static String getFileNameFromUriString(String uri) {
        return uri.substring(uri.lastIndexOf('/') + 1, uri.length());
    }

    /**
     * Posts one download log record and waits for it on the calling thread. Mode 0 marks a start
     * with an empty dl_end. Mode 1 marks an end that was not a completion, and any other mode, 2
     * as used here, marks a completion; output_type maps to "0", "1" or "2". Returns the response
     * body, or null on any failure or after 60 seconds.
     */
    public static String requestLogPost(final int mode) {
        recipt_post_result = null;
        request_sync_flag = true;
        new RunnableTask<Void>() {
            @Override
            protected Runnable doInBackground(final Void... params) {
                // An empty Runnable is returned on success, since the caller reads only
                // recipt_post_result; failures return null.
                Runnable result =
                        new Runnable() {
                            public void run() {

                            }
                        };
                try {
                    Format dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String endDate = "";
                    String memberId = "";
                    // The member id comes from the cached header JSON at header.data.member_id. A
                    // missing file, a missing key or a JSON error leaves it empty and the post
                    // goes on.
                    String bkIdJson = FileHelper.readFirstLine(getFileNameFromUriString(ApiUrls.headerFooterApiUrl));
                    if (!TextUtils.isEmpty(bkIdJson)) {
                        try {
                            if (new JSONObject(bkIdJson).getJSONObject("header").getJSONObject("data").has(MEMBER_ID)) {
                                memberId = Integer.toString(new JSONObject(bkIdJson).getJSONObject("header").getJSONObject("data").getInt(MEMBER_ID));
                            }
                        } catch (JSONException e) {
                        }
                    }

                    Map addParams = new HashMap();
                    addParams.put(DEVICE, Build.MODEL);
                    addParams.put(MEMBER_ID, memberId);
                    addParams.put(GAME_ID, appid);
                    // data_type is "1" for the small variant, and dl_category below is "1" for
                    // external storage; both read the static choice fields.
                    addParams.put(DATA_TYPE, downloadSmall ? "1" : "0");
                    // SimpleDateFormat formats a Number as milliseconds since the epoch, in the
                    // device's default time zone.
                    addParams.put(DL_START, dateFormat.format(current_dl_start_time));
                    if (0 == mode) {
                        addParams.put(DL_END, endDate);
                    } else {
                        addParams.put(DL_END, dateFormat.format(System.currentTimeMillis()));
                    }
                    addParams.put(DL_CATEGORY, externalSave ? "1" : "0");
                    addParams.put(DL_OUTPUT_TYPE, 0 == mode ? "0" : mode == 1 ? "1" : "2");

                    Logger.debug("POST = " + addParams.toString());

                    HttpFetcher fetcher = new HttpFetcher(URL_LOG_POST, addParams);
                    fetcher.usePostMethod();
                    fetcher.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());
                    try {
                        HttpResult response = fetcher.download();
                        // A null response or any status other than 200 returns null without
                        // storing a body; the finally block still clears the flag.
                        if (response == null) {
                            Logger.error("Output Log response NULL");
                            return null;
                        } else if (response.getStatusCode() != 200) {
                            Logger.error("Output Log response ERROR " + response.getStatusCode());
                            return null;
                        }
                        recipt_post_result = new String(response.getBody());
                        Logger.debug("REQUEST : " + recipt_post_result);

                    } catch (ConnectTimeoutException e) {
                        Logger.error("Output Log timeout 1", e);
                        return null;
                    } catch (SocketTimeoutException e) {
                        Logger.error("Output Log SocketTimeoutException", e);
                        return null;
                    } catch (Exception e) {
                        Logger.error("Output Log error", e);
                        return null;
                    }
                    Logger.debug("HTTP OK");
                    request_sync_flag = false;
                    return result;
                } catch (Exception e) {
                    Logger.error("ERROR " + e.toString());
                    return null;
                } finally {
                    request_sync_flag = false;
                }
            }
        }.execute();
        // The wait measures from here, after execute has started the task.
        long start = System.currentTimeMillis();
        // This spins the calling thread until the background task clears request_sync_flag or 60
        // 000 ms have passed. The task clears the flag when it ends, and sets the body only after a
        // 200 response. A null return therefore means the post failed or the time ran out.
        while (request_sync_flag) {
            long passedTime = System.currentTimeMillis() - start;
            // wait time  max = 60sec
            if (passedTime >= 60000) {
                return null;
            }
        }
        return recipt_post_result;
    }

    /**
     * Shown only while the activity is still in the task captured in onResume. Its button leads to
     * AbortError and toAppTop.
     */
    private void showFigureDataErrorDialog() {
        Logger.debug("current Context taskId=" + getTaskId());
        Logger.debug("show dialog Context taskId=" + taskId);
        if (taskId == getTaskId()) {
            DialogUtil.createDialog(ExtraDataDownloadActivity.this, getString(R.string.download_error_title), getString(R.string.download_figure_error), getString(R.string.button_positive),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Stage.AbortError.process(ExtraDataDownloadActivity.this);
                        }
                    }).show();
        }
    }

    /**
     * Besides formatting, it calls isNewestResources with -5 and appends "U" to the trail,
     * ignoring the response; an IOException is only logged. The result is the formatted confirm
     * text, a blank line and the note.
     */
    private synchronized String makeDownloadConfirmString(String title, String size) {

        try {
            downloadService.isNewestResources(appid, -5, 0, _dHasResource, _dDBs, _dPath.append("U").toString());
        } catch (IOException e) {
            Logger.logException(e);
        }
        return String.format(getString(R.string.download_confirm_format), title, size) + "\n\n" + getString(R.string.download_confirm_note);
    }

    /**
     * Like makeDownloadConfirmString, but calls with -6 and marker "V" and formats only the
     * variant label.
     */
    private synchronized String makeDownloadRes2PtString(String title) {
        try {
            downloadService.isNewestResources(appid, -6, 0, _dHasResource, _dDBs, _dPath.append("V").toString());
        } catch (IOException e) {
            Logger.logException(e);
        }

        return getString(R.string.download_choose_variant_format, title);

    }

    /**
     * Size in megabytes rounded up, as text: one byte gives "1", and an empty file gives "0".
     */
    private String makeDownloadSizeText(ExtraDataFile data) {

        int n = (int) Math.ceil(data.getSize() / ((float) 1024 * 1024));
        return String.valueOf(n);
    }

    /**
     * Replaces the field with a new non-cancelable spinner each time it is called;
     * showWaitProgressDialog calls it again before each show.
     */
    private ProgressDialog setUpWaitDialog() {

        waitProgressDialog = new ProgressDialog(this);
        waitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitProgressDialog.setMessage("Loading...");
        waitProgressDialog.setCancelable(false);
        return waitProgressDialog;
    }

    /**
     * When no download is running, it clears the title and the main bar. When one is running, it
     * restores the main bar from current and total, for example 300 of 1200 gives 25. In both
     * cases it clears the secondary bar and the time text and turns progress display back on.
     */
    void initUi() {
        if (!downloadService.isDownloading()) {
            Logger.debug("initUi downloading");
            titleTextView.setText("");
            progressBar.setProgress(0);
        } else {
            Logger.debug("initUi not downloading");
            progressBar.setProgress((int) (current * 100.0F / total));
        }
        progressBar.setSecondaryProgress(0);
        etaTextView.setText("");
        etaTextView.setVisibility(View.GONE);
        secondProgressListener.offProgress = false;
    }

    /**
     * Builds a new-task launcher intent for WebActivity carrying the base URL as the "url" extra.
     */
    public Intent makeIntentForWebActivity() {
        Intent intent = new Intent();
        intent.setClass(this, WebActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("url", ApiUrls.baseUrl);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The storage manager returns true for its own access request. Once access is granted the
        // flow continues past storage selection with checkSdCard false; a cancel continues through
        // the cancel callback, and a wrong folder is asked for again.
        if (snwExternalStorageManager.onActivityResult(requestCode, resultCode, data)
                && resultCode == RESULT_OK && snwExternalStorageManager.getPermittedUri() != null) {
            // Continues past storage selection: passing false lets checkOtherDownloading skip the
            // SD prompt.
            checkOtherDownloading(false);
        }
    }

    /**
     * Acts only on API 23 and later when write access is missing. The first time, or when the
     * system suggests a rationale, it requests both storage permissions; on later refusals it
     * shows a dialog pointing to the app settings.
     */
    public void checkPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                firstPermissionFlag = false;
                permissionDialogFlag = true;
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            } else {
                if (firstPermissionFlag) {
                    firstPermissionFlag = false;
                    permissionDialogFlag = true;
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                } else {
                    createPermissionDialog().show();
                }
            }
        }
    }

    /**
     * The settings button opens the application settings; the close button sets result -2 and
     * finishes. Either button clears permissionDialogFlag.
     */
    private AlertDialog createPermissionDialog() {
        permissionDialogFlag = true;
        return DialogUtil.createConfirmDialog(this, getString(R.string.permission_storage_title), getString(R.string.permission_storage_message), getString(R.string.permission_storage_settings),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialogFlag = false;
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_SETTINGS");
                        startActivity(intent);
                    }
                }, getString(R.string.permission_storage_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        permissionDialogFlag = false;
                        setResult(-2);
                        finish();
                    }
                });
    }

    /**
     * データダウンロードに関する処理の最初の工程
     * ネットワーク接続・外部記憶媒体が利用可能かを確認する
     */
    synchronized void checkDownloadable() {
        // Checks, in this order, network, mounted storage and writable space, appending "n", "l",
        // "m" or "o" for the branch taken; passing all three leads to checkContinue.
        new RunnableTask<Void>() {
            protected Runnable doInBackground(Void... params) {
                if (!ConnectivityChecker.getInstance().isConnected()) {
                    //ネットワーク接続なし
                    {
                        _dPath.append("n");
                        return new Runnable() {
                            public void run() {
                                confirmError(null, getString(R.string.download_network_error));
                            }
                        };
                    }
                }

                if (!SdCardHelper.isExternalStorageMounted()) {
                    {
                        _dPath.append("l");
                        return new Runnable() {
                            public void run() {
                                confirmNotDownloadableDialog.setMessage(getString(R.string.storage_not_mounted));
                                confirmNotDownloadableDialog.show();
                                showingDialog = confirmNotDownloadableDialog;
                            }
                        };
                    }
                }

                // When the data will not fit, the message is built from the space the service
                // reports as needed, the app's extra data is uninstalled off the UI thread, and
                // then the free-space dialog is shown.
                if (!downloadService.isWritable(appid)) {

                    _dPath.append("m");
                    final String msg = String.format(getString(R.string.storage_full_format),
                            "" + downloadService.getNeededFreeSize(appid))
                            + "\n\n" + getString(R.string.storage_full_note);
                    try {
                        downloadService.uninstall(appid);
                    } catch (IOException e) {
                        // A failed uninstall is only printed; the free-space dialog is still
                        // shown.
                        e.printStackTrace();
                    }
                    return new Runnable() {
                        public void run() {
                            //ストレージ容量不足ダイアログ表示
                            fullStorageDialog.setMessage(msg);
                            fullStorageDialog.show();
                            showingDialog = fullStorageDialog;

                        }
                    };

                } else {
                    _dPath.append("o");
                    return new Runnable() {
                        public void run() {
                            checkContinue();
                        }
                    };
                }
            }

        }.execute();
    }


    /**
     * パケット料金対策
     * モバイルデータ通信を行う場合->ダイアログを表示
     * それ以外->downloadResources()
     */
    void checkContinue() {
        // Appends "p" when the warning dialog is shown and "q" when the download starts; the
        // warning's buttons lead to Do3g, which downloads, or Cancel3g, which ends the activity.
        if (ConnectivityChecker.getInstance().isMobileData() && !skipflag) {
            _dPath.append("p");
            confirm3gDialog.show();
        } else {
            _dPath.append("q");
            skipflag = false;
            downloadResources();
        }
    }

    /**
     * Maps an error to the UI by type. A network error offers retry, or shows nothing while
     * backgrounded. Storage full shows the free-space dialog, and common-data failure shows the
     * abort dialog. Any other IOException finishes silently, and the remaining types get an abort
     * message. A cancel dialog left open is closed first.
     */
    synchronized void confirmError(Throwable error, String errorMessage) {
        if (confirmCancelDialog.isShowing()) {
            confirmCancelDialog.dismiss();
        }
        if (error instanceof ExtraDataNetworkException) {
            Logger.error("netWorkError ! 理由はわからない2", error);
            confirmErrorDialog.setMessage(getString(R.string.download_network_error));
            if (!downloadService.isBackground()) {
                confirmErrorDialog.show();
            }
        } else {
            String message;
            if (error instanceof ExtraDataBrokenException) {
                message = getString(R.string.download_data_broken);
            } else if (error instanceof ExtraDataWriteFailException) {
                message = getString(R.string.download_write_failed);
            } else if (error instanceof ExtraDataStrageFullException) {
                final String msg = String.format(getString(R.string.storage_full_format),
                        "" + downloadService.getNeededFreeSize(appid))
                        + "\n\n" + getString(R.string.storage_full_note);
                //ストレージが満杯
                {
                    fullStorageDialog.setMessage(msg);
                    fullStorageDialog.show();
                    showingDialog = fullStorageDialog;
                    return;
                }
            } else if (error instanceof CommonDataException) {
                message = getString(R.string.download_common_data_failed);
                abortErrorDialog.setMessage(message);
                abortErrorDialog.show();
                showingDialog = abortErrorDialog;
                return;
            } else if (error instanceof ZipException) {
                message = getString(R.string.download_unzip_failed);
            } else if (error instanceof IOException) {
                finish();
                return;
            } else {
                message = getString(R.string.download_error);
            }
            Logger.error(message, error);
            abortErrorDialog.setMessage(message);
            // In the background the abort dialog is not shown. Instead the runnable below runs
            // inline: it shows a toast, marks the download canceled, clears the downloading flag
            // and ends the activity.
            if (!downloadService.isBackground()) {
                abortErrorDialog.show();
            } else {

                final String title = downloadService.getTitle(appid);
                final String messageStr = String.format(getString(R.string.download_background_failed_format), title);
                Runnable runnable = new Runnable() {
                    public void run() {
                        Logger.showToast(ExtraDataDownloadActivity.this, messageStr);
                        Stage.CancelClick.process(ExtraDataDownloadActivity.this);

                        setPrefDownloadingFlg("extradata_download_flag", false);


                        toAppTop();
                    }
                };
                runnable.run();
            }
            // Kept so onResume shows the dialog again if the activity is paused before the user
            // answers.
            showingDialog = abortErrorDialog;
        }
    }

    /**
     * 端末にある追加データが揃っていて最新版かを確認する
     */
    void checkOtherExtraDataResource() {
        // When the app is not marked complete, it checks the CRC of each stored resource in list
        // order, marking valid ones completed and stopping at the first invalid one. If all pass,
        // including an empty list, the app is marked complete. Complete and newest leads to toApp;
        // anything else shows the reselect dialog with the game's title.
        new RunnableTask<Void>() {
            protected void onPreExecute() {
                showWaitProgressDialog();
            }

            protected Runnable doInBackground(Void... params) {

                boolean isCompleted = downloadService.isCompleted(appid);
                int version = downloadService.getVersion(appid);
                int isInstallSmall = downloadService.getIsInstallSmall(appid);
                try {
                    // Sends the stored version and the installed-small flag, with marker "W"; only
                    // is_newest is read from the response.
                    JSONObject versions = downloadService.isNewestResources(appid, version, isInstallSmall, _dHasResource, _dDBs, _dPath.append("W").toString());
                    boolean isNewest = versions.getBoolean("is_newest");
                    Logger.info("isnewest ? " + isNewest);
                    if (!isCompleted) {
                        ExtraDataManager manager = new ExtraDataManager(ExtraDataDownloadActivity.this);
                        ResourceDb resourceDb = new ResourceDb(ExtraDataDownloadActivity.this);

                        List<ResourceItem> list = manager.getResources(appid);
                        boolean allValid = true;
                        for (ResourceItem resource : list) {
                            if (!manager.isCrcValid(appid, resource)) {
                                allValid = false;
                                break;
                            } else {
                                resourceDb.markCompleted(resource);
                                resource.setCompleted(true);
                            }
                        }

                        // A single invalid resource leaves the app incomplete, but resources
                        // checked before it stay marked completed in ResourceDb.
                        if (allValid) {
                            manager.markCompleted(appid);
                            isCompleted = true;
                        }
                    }

                    if (isCompleted && isNewest) {
                        return new Runnable() {

                            public void run() {
                                dismissWaitProgressDialog();
                                toApp();
                            }
                        };
                    }
                    String title = downloadService.getTitle(appid);
                    return new Runnable() {

                        public void run() {
                            dismissWaitProgressDialog();
                            confirmReselectExtraDataDialog.setMessage(String.format(getString(R.string.download_reselect_format), title));
                            confirmReselectExtraDataDialog.show();
                        }
                    };

                } catch (final IOException e) {
                    return new Runnable() {

                        public void run() {
                            confirmError(e, getString(R.string.download_network_error));
                        }
                    };
                } catch (final JSONException e) {
                    return new Runnable() {

                        public void run() {
                            confirmError(e, getString(R.string.download_network_error));

                        }
                    };
                }

            }
        }.execute();
    }

    /**
     * アプリ内ダウンロード機能用の追加データを二重にダウンロードを開始しないようにチェック区間
     * 二重ダウンロードされていない場合は次の工程に進む
     * @param checkSdCard
     */

    void checkOtherDownloading(boolean checkSdCard) {
        // Shared storage blocks the flow with a dialog. With checkSdCard, enabled external storage
        // and the SD preference, the storage-select stage runs and later calls back here with
        // false. Otherwise the resource and database info is captured, and the flow either rejoins
        // a running download of this app, asks to stop another app's, or starts the common-data
        // step.
        boolean isSDCardPrefFlag = getSharedPreferences("sd_status_pref", Activity.MODE_PRIVATE).getBoolean("sd_card_flag", false);
        if (SdCardHelper.isExternalStorageShared()) {
            //SDカードが使用できないダイアログ表示

            confirmNotMountSDDialog.setMessage(getString(R.string.storage_shared));
            confirmNotMountSDDialog.show();

        } else if (checkSdCard && snwExternalStorageManager.isExternalStorageEnabled() && isSDCardPrefFlag) {
            Stage.ExternalStorageSelect.process(this);
        } else {
            // Captured here once per pass and reused by every later isNewestResources call in this
            // activity.
            _dHasResource = downloadService.hasResource(appid);
            _dDBs = downloadService.getDBCount();
            if (downloadService.isDownloading()) {
                String anotherAppid = downloadService.getAppid();

                // The same app's download is already running in the service, so the resource loop
                // restarts without any confirm dialog.
                if (appid.equals(anotherAppid)) {
                    downloadResources();
                } else {
                    String anotherAppTitle = downloadService.getTitle(anotherAppid);
                    String msg = String.format(getString(R.string.download_other_app_format),
                            anotherAppTitle);
                    checkOtherApkExtraDataDialog.setMessage(msg);
                    checkOtherApkExtraDataDialog.show();
                }
            } else {
                download(skipflag);
            }
        }
    }

    /**
     * Applies content padding according to the full_scale preference, read freshly on each
     * onResume.
     */
    protected void fullScale() {

        PortalPrefs portalPrefs = new PortalPrefs(this);
        boolean fullScale = portalPrefs.getBoolean("full_scale", false);
        ContentPaddingHelper.applyPaddingAndRun(fullScale, this, null);
    }

    /**
     * Shows the spinner, creates the metadata handler on first use, and starts the common-data
     * step, passing skipNewConfirm through to the extra-data step.
     */
    void download(final boolean skipNewConfirm) {
        showWaitProgressDialog();
        if (downloadMetaDataTaskHandler == null) {
            downloadMetaDataTaskHandler = new DownloadMetaDataTaskHandler(ExtraDataDownloadActivity.this);
        }
        downloadCommonData(skipNewConfirm);
    }

    /**
     * Main download run. It logs the start, switches to the progress layout, totals the resource
     * sizes, and fetches, unzips and checks each resource not yet completed. It then joins them,
     * marks the app complete and reports completion. It stops early when cancelled or when a newer
     * call replaces it, and logs the end in onPostExecute.
     */
    synchronized void downloadResources() {
        // A new start time makes any earlier run still in its loop stop at its next check.
        current_dl_start_time = System.currentTimeMillis();
        // Blocks until the start log is posted or 60 seconds pass; its result is not used.
        requestLogPost(0);
        Logger.debug("current_dl_start_time:" + current_dl_start_time);
        new RunnableTask<Void>() {
            long dl_start_time = 0L;

            protected void onPreExecute() {
                // contentView was inflated in onCreate but is set here, so the progress screen
                // appears only once a download starts.
                setContentView(contentView);
                dismissWaitProgressDialog();
                setPrefDownloadingFlg("extradata_download_flag", true);
                downloadFileName = "";
                dl_start_time = current_dl_start_time;
                Logger.debug("dl_start_time:" + dl_start_time);
            }

            protected Runnable doInBackground(Void... params) {
                final List<ResourceItem> resources;
                Logger.debug("dl_start_time:" + dl_start_time);
                try {
                    String fileNames = "";

                    resources = downloadService.getResources(appid);
                    downloadService.setAppid(appid);
                    downloadService.setPackageName(packageName);
                    String appTitle = appManager.getAppLabel(packageName);
                    // A run already replaced before this point returns null and never shows the
                    // notification.
                    if (current_dl_start_time == dl_start_time) {
                        for (ResourceItem item : resources) {
                            fileNames += item.isCompleted() + ",";
                        }

                    } else {
                        return null;
                    }

                    NotificationHelper.showTextNotification(ExtraDataDownloadActivity.this,
                            packageName,
                            String.format(getString(R.string.notify_downloading_format), appTitle),
                            false, true);
                    // Clears any cancel left from an earlier run before the loop checks it.
                    downloadService.setCanceled(false);
                    total = 0;
                    current = 0;
                    long totalSize = 0;
                    long completedSize = 0;

                    // Example: three resources of 100, 200 and 300 MB with only the first complete
                    // give total 600 and current 100, so the first publish sets the bar to
                    // floor(16.67) = 16.
                    for (ResourceItem item : resources) {
                        totalSize += item.getSize();
                        if (item.isCompleted()) {
                            completedSize += item.getSize();
                            Log.d("","current="+ completedSize);
                        }
                        Log.d("","size="+ item.getSize() + "comp=" + item.isCompleted() +"total=" + totalSize);
                    }
                    ExtraDataDownloadActivity.this.total = totalSize;
                    ExtraDataDownloadActivity.this.current = completedSize;

                    // Restarts the speed average for each run so samples from an earlier run do
                    // not carry over.
                    secondProgressListener.averageSpeed = 0;
                    secondProgressListener.speedCount = 0;

                    downloadService.setDownloading(true);
                    final ExtraDataDownloadActivity.SecondProgressListener listener =
                            secondProgressListener;
                    // Reads the app title on this background thread; the text itself is set on the
                    // UI thread.
                    setDownLoadLongText();
                    // Lets the first speed sample measure from now instead of from a stale
                    // timestamp.
                    listener.previousTime = System.currentTimeMillis();
                    publishProgress(new Runnable() {
                        public void run() {
                            progressBar.setProgress((int) Math.floor(current * 100.0F
                                    / total));
                            listener.onProgress(0);
                        }
                    });

                    for (ResourceItem item : resources) {
                        // Per resource, secondCurrent restarts at 0 and secondProgressMax starts
                        // at current, so the secondary bar can run only up to the end of this
                        // resource.
                        listener.secondCurrent = 0;
                        secondProgressMax = current;
                        Logger.debug("current_dl_start_time:" + current_dl_start_time + ",dl_start_time:" + dl_start_time);
                        // Checked before each resource so a replaced run stops between files.
                        if(current_dl_start_time != dl_start_time){
                            return null;
                        }

                        if (!item.isCompleted()) {
                            final ExtraDataManager manager = new ExtraDataManager(ExtraDataDownloadActivity.this);
                            ResourceDb resourceDb = new ResourceDb(ExtraDataDownloadActivity.this);
                            // A resource that already passes the CRC check is marked completed
                            // without downloading; either way, current advances by its size below.
                            if (!manager.isCrcValid(appid, item)) {
                                downloadFileName = item.getFileName();
                                secondProgressMax += item.getSize();
                                int errorCnt = 0;
                                // Downloads then unzips, retrying the pair on write, state,
                                // missing-file and IO errors until the fifth failure.
                                // FileNotFoundException is caught before IOException because it is
                                // a subclass. Missing-file and IO errors are rethrown as
                                // ExtraDataWriteFailException, so confirmError reports a write
                                // failure; other exceptions leave the loop at once.
                                while (true) {
                                    try {
                                        downloadService.downloadResource(appid, item);
                                        Logger.debug("download end:" + item.getFileName());
                                        downloadService.unZipResource(appid, item);
                                        Logger.debug("unzip end:" + item.getFileName());

                                        break;
                                    } catch (ExtraDataWriteFailException e) {
                                        Logger.debug("" + e);
                                        if (errorCnt > RETRY_MAX) {
                                            Logger.debug("error_count:" + errorCnt);
                                            throw new ExtraDataWriteFailException(e.getMessage(), e);
                                        }
                                    } catch (IllegalStateException e) {
                                        Logger.debug("" + e);
                                        if (errorCnt > RETRY_MAX) {
                                            Logger.debug("error_count:" + errorCnt);
                                            throw new IllegalStateException(e.getMessage(), e);
                                        }
                                    } catch (FileNotFoundException e) {
                                        Logger.debug("" + e);
                                        if (errorCnt > RETRY_MAX) {

                                            Logger.debug("error_count:" + errorCnt);
                                            throw new ExtraDataWriteFailException(e.getMessage(), e);
                                        }
                                    } catch (IOException e) {
                                        Logger.debug("" + e);
                                        if (errorCnt > RETRY_MAX) {

                                            Logger.debug("error_count:" + errorCnt);
                                            Logger.debug("", e);
                                            throw new ExtraDataWriteFailException(e.getMessage(), e);
                                        }
                                    }
                                    errorCnt++;
                                }
                            } else {
                                resourceDb.markCompleted(item);
                                item.setCompleted(true);
                            }
                            current += item.getSize();
                        }

                        // Cancel, set by the CancelClick stage, is checked only between resources
                        // in this loop; the cancel result clears the title and ends the activity.
                        if (downloadService.isCanceled()) {
                            downloadService.setDownloading(false);

                            return new Runnable() {

                                public void run() {
                                    titleTextView.setText("");
                                    toAppTop();
                                }
                            };
                        }
                        // Each step publishes the main bar from current and calls onProgress(0) so
                        // the secondary bar and the title are recomputed with no new amount.
                        publishProgress(new Runnable() {
                            public void run() {
                                progressBar.setProgress((int) Math.floor(current * 100.0F
                                        / total));
                                listener.onProgress(0);
                            }
                        });

                    }
                    // Joining runs only when the loop was not cancelled and the service still
                    // reports downloading. The dialog's max is set in showJoinDialog, published before
                    // joinResources starts reporting progress.
                    if (!downloadService.isCanceled() && downloadService.isDownloading()) {
                        Runnable showJoinDialog = new Runnable() {

                            public void run() {
                                joinProgressListener.setMax(resources.size());
                                joinProgressDialog.setMessage(downloadService.getTitle(appid) + "の追加データを結合中です。");
                                if (!isFinishing()) {
                                    joinProgressDialog.show();
                                } else {
                                    Logger.showToast(ExtraDataDownloadActivity.this, "追加データを結合中です...");
                                }
                            }
                        };
                        publishProgress(showJoinDialog);
                        // A run replaced while the join dialog was being published stops before
                        // joining.
                        if(current_dl_start_time != dl_start_time){
                            return null;
                        }
                        // Reports progress through joinProgressListener, which onResume attached
                        // to the service.
                        downloadService.joinResources(appid);
                        Runnable runnable = new Runnable() {

                            public void run() {
                                joinProgressDialog.dismiss();
                                titleTextView.setText("");
                            }
                        };
                        publishProgress(runnable);

                        // Marks the app complete, reports the installed variant to the server and
                        // clears the downloading flag before any completion UI.
                        downloadService.setCompleted(appid);
                        downloadService.sendIsInstallSmallToServer(appid,packageName);
                        setPrefDownloadingFlg("extradata_download_flag", false);

                        final String name = downloadService.getTitle(appid);
                        final String message = String.format(getString(R.string.download_complete_format), name);
                        // When finishing, only a toast and toApp follow. In the foreground the
                        // message is set and the complete dialog shown, and its OK runs the
                        // Complete stage; while backgrounded, a toast and toApp follow.
                        if (!isFinishing()) {
                            publishProgress(new Runnable() {

                                public void run() {
                                    if (confirmCancelDialog.isShowing()) {
                                        confirmCancelDialog.dismiss();
                                    }
                                    confirmCompleteDialog.setMessage(message);
                                }
                            });
                            if (!downloadService.isBackground()) {
                                publishProgress(new Runnable() {

                                    public void run() {
                                        confirmCompleteDialog.show();
                                    }
                                });
                            } else {
                                publishProgress(new Runnable() {

                                    public void run() {
                                        Logger.debug("");
                                        Logger.showToast(ExtraDataDownloadActivity.this, message);
                                        toApp();
                                    }
                                });
                            }
                        } else {
                            publishProgress(new Runnable() {

                                public void run() {
                                    Logger.showToast(ExtraDataDownloadActivity.this, message);
                                    toApp();
                                }
                            });
                        }
                        downloadService.setDownloading(false);
                        NotificationHelper.cancelSecondNotification(ExtraDataDownloadActivity.this);
                    }
                } catch (final IllegalStateException e) {
                    return new Runnable() {

                        public void run() {
                            Logger.warn(" download illeagal " + e.getMessage());
                            downloadService.setDownloading(false);
                            confirmError(e, getString(R.string.download_error));
                            showDownloadFailNotification();
                        }
                    };
                } catch (final IOException e1) {
                    return new Runnable() {

                        public void run() {
                            IOException error = e1;
                            if (joinProgressDialog.isShowing()) {
                                joinProgressDialog.dismiss();
                            }
                            downloadService.setDownloading(false);
                            // An IO failure on a full storage is reported as storage full, so
                            // confirmError shows the free-space dialog instead of finishing
                            // silently.
                            if (SdCardHelper.isStorageFull()) {
                                error = new ExtraDataStrageFullException();
                            }
                            confirmError(error, null);
                            showDownloadFailNotification();
                        }
                    };
                } catch (final Exception e2) {
                    return new Runnable() {

                        public void run() {
                            downloadService.setDownloading(false);
                            Logger.debug("Exception ", e2);
                            confirmError(e2, getString(R.string.download_error));
                            showDownloadFailNotification();
                        }
                    };
                }
                // Reached after the join path, or when the loop ended with no cancel but the
                // service no longer reports downloading.
                return null;
            }

            // Posts the end log: mode 2 when the main bar shows 100 and the app is marked
            // complete, otherwise mode 1.
            @Override
            protected void onPostExecute(Runnable runnable) {
                super.onPostExecute(runnable);
                if (progressBar.getProgress() == 100 && downloadService.isCompleted(appid)) {
                    requestLogPost(2);
                } else {
                    requestLogPost(1);
                }
            }

        }.execute();
    }

    /**
     * Hides progress text while the figure data is fetched off the UI thread. On success it turns
     * progress display back on and passes true to the callback. On failure it shows the figure
     * error dialog and passes false; toApp finishes only on true.
     */
    void downloadFigure(final DownloadFigureCallback callback) {

        new RunnableTask<Void>() {
            @Override
            protected void onPreExecute() {
                showWaitProgressDialog();
                secondProgressListener.offProgress = true;
            }

            @Override
            protected Runnable doInBackground(Void... params) {
                try {
                    // For AppFlags.buildType 5 or 6 the figure download is skipped and counted as
                    // success.
                    if (AppFlags.buildType != 5 && AppFlags.buildType != 6) {
                        downloadService.downloadFigure();
                    }
                } catch (Exception e) {
                    return new Runnable() {
                        public void run() {
                            dismissWaitProgressDialog();
                            showFigureDataErrorDialog();
                            callback.run(false);
                        }
                    };
                }
                return new Runnable() {
                    public void run() {
                        secondProgressListener.offProgress = false;
                        dismissWaitProgressDialog();
                        callback.run(true);
                    }
                };
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before any content is set, so it comes before the
        // first setContentView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        appManager = new AppLauncher(this);

        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Kept unattached until downloadResources sets it as the content view.
        contentView = inflate.inflate(R.layout.activity_extra_data_download, null);
        // Its positive button marks the running download canceled and clears the downloading flag;
        // the negative button does nothing.
        confirmCancelDialog = DialogUtil.createConfirmDialog(this, getString(R.string.download_dialog_title), getString(R.string.download_cancel_confirm), getString(R.string.button_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Stage.CancelClick.process(ExtraDataDownloadActivity.this);

                        setPrefDownloadingFlg("extradata_download_flag", false);
                    }
                }, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        contentView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmCancelDialog.show();
            }
        });
        titleTextView = (TextView) contentView.findViewById(R.id.download_title);
        etaTextView = (TextView) contentView.findViewById(R.id.time);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress);

        // Confirm for one variant without place toggles. OK keeps the current downloadSmall and
        // goes to DownloadExtra; cancel ends the activity.
        confirmDownloadNoSdDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        confirmDownloadNoSdDialog.setContentView(R.layout.dialog_download_confirm_no_sd);
        confirmDownloadNoSdDialogText = (TextView) confirmDownloadNoSdDialog.findViewById(R.id.confirm_text);
        confirmDownloadNoSdDialog.findViewById(R.id.confirm_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmDownloadNoSdDialog.dismiss();
                Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
            }
        });
        confirmDownloadNoSdDialog.findViewById(R.id.confirm_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
            }
        });

        confirmDownloadDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        confirmDownloadDialog.setContentView(R.layout.dialog_download_confirm);

        confirmDownloadDialogInner = (ToggleButton) confirmDownloadDialog.findViewById(R.id.confirm_place_inner);
        confirmDownloadDialogExternal = (ToggleButton) confirmDownloadDialog.findViewById(R.id.confirm_place_external);
        confirmDownloadDialogText = (TextView) confirmDownloadDialog.findViewById(R.id.confirm_text);
        confirmDownloadDialogPlaceLayout = (LinearLayout) confirmDownloadDialog.findViewById(R.id.middle_place_layout);
        confirmDownloadDialogSdDelayNotice = (TextView) confirmDownloadDialog.findViewById(R.id.sd_delay_notice);

        // The two place toggles act as a radio pair. ToggleButton flips its checked state before
        // the click listener runs, so clicking the selected one sets it checked again, and
        // clicking the other switches externalSave and the drawables.
        confirmDownloadDialogInner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (externalSave) {
                    externalSave = false;
                    confirmDownloadDialogExternal.setChecked(false);
                    confirmDownloadDialogInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_on));
                    confirmDownloadDialogExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_off));
                } else {
                    confirmDownloadDialogInner.setChecked(true);
                }
            }
        });

        confirmDownloadDialogExternal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The external toggle also refuses selection while its label is the unavailable
                // text.
                if (externalSave || ((Button) v).getText().equals(ExtraDataDownloadActivity.this.getString(R.string.place_external_unavailable))) {
                    confirmDownloadDialogExternal.setChecked(true);
                } else {
                    externalSave = true;
                    confirmDownloadDialogInner.setChecked(false);
                    confirmDownloadDialogInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_off));
                    confirmDownloadDialogExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_on));
                }
            }
        });
        // Forces the large variant, since this dialog offers only one.
        confirmDownloadDialog.findViewById(R.id.confirm_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadSmall = false;
                confirmDownloadDialog.dismiss();
                Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
            }
        });
        confirmDownloadDialog.findViewById(R.id.confirm_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
            }
        });

        // Variant dialog without place toggles: each button sets downloadSmall directly and
        // starts. Both cancel buttons end the activity, and the FAQ button returns result 32.
        confirmDownloadRes2ptNoSd = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        confirmDownloadRes2ptNoSd.setContentView(R.layout.dialog_download_confirm_2pt_no_sd);
        confirmDownloadRes2ptNoSdLarge = (Button) confirmDownloadRes2ptNoSd.findViewById(R.id.ok_b);
        confirmDownloadRes2ptNoSdSmall = (Button) confirmDownloadRes2ptNoSd.findViewById(R.id.ok_s);
        confirmDownloadRes2ptNoSdText = (TextView) confirmDownloadRes2ptNoSd.findViewById(R.id.confirm2_text);
        confirmDownloadRes2ptNoSdLarge.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                downloadSmall = false;
                confirmDownloadRes2ptNoSd.dismiss();
                Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
            }
        });
        confirmDownloadRes2ptNoSdSmall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                downloadSmall = true;
                confirmDownloadRes2ptNoSd.dismiss();
                Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
            }
        });
        confirmDownloadRes2ptNoSd.findViewById(R.id.confirm2_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
            }
        });
        confirmDownloadRes2ptNoSd.findViewById(R.id.cancel2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
            }
        });
        confirmDownloadRes2ptNoSd.findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Stage.ShowFaq.process(ExtraDataDownloadActivity.this);
            }
        });

        confirmDownloadRes2pt = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        confirmDownloadRes2pt.setContentView(R.layout.dialog_download_confirm_2pt);

        confirmDownloadRes2ptLarge = (ToggleButton) confirmDownloadRes2pt.findViewById(R.id.ok_b);
        confirmDownloadRes2ptSmall = (ToggleButton) confirmDownloadRes2pt.findViewById(R.id.ok_s);
        confirmDownloadRes2ptInner = (ToggleButton) confirmDownloadRes2pt.findViewById(R.id.confirm2_place_inner);
        confirmDownloadRes2ptExternal = (ToggleButton) confirmDownloadRes2pt.findViewById(R.id.confirm2_place_external);

        confirmDownloadRes2ptText = (TextView) confirmDownloadRes2pt.findViewById(R.id.confirm2_text);
        confirmDownloadRes2ptDialogPlaceLayout = (LinearLayout) confirmDownloadRes2pt.findViewById(R.id.middle_place_layout);
        confirmDownloadRes2ptSdDelayNotice = (TextView) confirmDownloadRes2pt.findViewById(R.id.sd_delay_notice);

        // The variant toggles work as a radio pair like the place toggles, with downloadSmall
        // holding the selection.
        confirmDownloadRes2ptLarge.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (downloadSmall) {
                    downloadSmall = false;
                    confirmDownloadRes2ptSmall.setChecked(false);
                    confirmDownloadRes2ptLarge.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_on));
                    confirmDownloadRes2ptSmall.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_off));
                } else {
                    confirmDownloadRes2ptLarge.setChecked(true);
                }
            }
        });
        confirmDownloadRes2ptSmall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!downloadSmall) {
                    downloadSmall = true;
                    confirmDownloadRes2ptLarge.setChecked(false);
                    confirmDownloadRes2ptLarge.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_off));
                    confirmDownloadRes2ptSmall.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_on));
                } else {
                    confirmDownloadRes2ptSmall.setChecked(true);
                }
            }
        });

        confirmDownloadRes2ptInner.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (externalSave) {
                    externalSave = false;
                    confirmDownloadRes2ptExternal.setChecked(false);
                    confirmDownloadRes2ptInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_on));
                    confirmDownloadRes2ptExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_off));
                } else {
                    confirmDownloadRes2ptInner.setChecked(true);
                }
            }
        });

        confirmDownloadRes2ptExternal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (externalSave || ((Button) v).getText().equals(ExtraDataDownloadActivity.this.getString(R.string.place_external_unavailable))) {
                    confirmDownloadRes2ptExternal.setChecked(true);
                } else {
                    externalSave = true;
                    confirmDownloadRes2ptInner.setChecked(false);
                    confirmDownloadRes2ptInner.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_left_off));
                    confirmDownloadRes2ptExternal.setBackgroundDrawable(ExtraDataDownloadActivity.this.getResources().getDrawable(R.drawable.toggle_right_on));
                }
            }
        });

        // OK keeps whatever variant and place the toggles have set in the static fields.
        confirmDownloadRes2pt.findViewById(R.id.confirm2_ok).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                confirmDownloadRes2pt.dismiss();
                Stage.DownloadExtra.process(ExtraDataDownloadActivity.this);
            }
        });
        confirmDownloadRes2pt.findViewById(R.id.confirm2_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Stage.CancelDownload.process(ExtraDataDownloadActivity.this);
            }
        });
        confirmDownloadRes2pt.findViewById(R.id.faq).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Stage.ShowFaq.process(ExtraDataDownloadActivity.this);
            }
        });

        // ExtraDataDownloadTask reaches this dialog through getConfirmNewVersionDialog. OK runs
        // DeleteOld, which calls downloadNew(true); cancel ends the activity.
        confirmNewVersionDialog = DialogUtil.createConfirmDialog(ExtraDataDownloadActivity.this, getString(R.string.download_dialog_title), getString(R.string.download_new_version), getString(R.string.button_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Stage.DeleteOld.process(ExtraDataDownloadActivity.this);
                    }
                }, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        toAppTop();
                    }
                }
        );
        confirmNotDownloadableDialog = DialogUtil.createDialog(ExtraDataDownloadActivity.this, getString(R.string.download_dialog_title), null, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.NotDownloadable.process(ExtraDataDownloadActivity.this);
                    }
                });
        // Mobile-data warning shown by checkContinue.
        confirm3gDialog = DialogUtil.createConfirmDialog(ExtraDataDownloadActivity.this, R.string.download_dialog_title, R.string.download_mobile_data_warning, R.string.button_positive,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Stage.Do3g.process(ExtraDataDownloadActivity.this);

                    }
                }, R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Stage.Cancel3g.process(ExtraDataDownloadActivity.this);

                    }
                });

        confirmCompleteDialog = DialogUtil.createDialog(ExtraDataDownloadActivity.this, getString(R.string.download_dialog_title), null, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Stage.Complete.process(ExtraDataDownloadActivity.this);
                    }
                });
        // Retry runs download(true), which repeats the common-data step and skips the variant
        // confirm.
        confirmErrorDialog = DialogUtil.createConfirmDialog(ExtraDataDownloadActivity.this, getString(R.string.download_error_title), null, getString(R.string.button_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Stage.RetryError.process(ExtraDataDownloadActivity.this);
                    }
                }, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Stage.AbortError.process(ExtraDataDownloadActivity.this);
                    }
                }
        );
        abortErrorDialog = DialogUtil.createDialog(ExtraDataDownloadActivity.this, getString(R.string.download_error_title), null, getString(R.string.button_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Stage.AbortError.process(ExtraDataDownloadActivity.this);
                    }
                });
        // Horizontal dialog for the join step; JoinProgressListener.setMax fixes its range at 0 to
        // 100.
        joinProgressDialog = new ProgressDialog(this);
        joinProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        joinProgressDialog.setMessage("ファイルを結合中です...");
        joinProgressDialog.setCancelable(false);
        setUpWaitDialog();
        // Confirming marks the other app's download canceled, clears the flag, copies the "_tmp"
        // preferences into place and starts this app's download.
        checkOtherApkExtraDataDialog = DialogUtil.createConfirmDialog(
                this,
                R.string.download_dialog_title,
                R.string.download_other_app_confirm,
                R.string.button_positive,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Stage.CancelClick.process(ExtraDataDownloadActivity.this);

                        setPrefDownloadingFlg("extradata_download_flag", false);

                        exchangeExPref();
                        download(skipflag);
                    }
                },
                R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        toAppTop();
                    }
                }
        );

        confirmReselectExtraDataDialog = DialogUtil.createDialog(this, getString(R.string.download_dialog_title), null, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Stage.ReselectExtraData.process(ExtraDataDownloadActivity.this);
                    }
                });

        // Registers for call-state changes, using the callback API from API 31 and
        // PhoneStateListener below it; calls reach the PhoneCall stage only when a service is
        // known.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            //API31

            Log.i("API31", "onCreate: getSystemService");
            TelephonyManager manager = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
            manager.registerTelephonyCallback(getMainExecutor(), new TelephonyCallback() {
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (downloadService != null) {
                        Stage.PhoneCall.process(ExtraDataDownloadActivity.this);
                    }
                }
            });
        } else {

            TelephonyManager manager = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
            manager.listen(new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    if (downloadService != null) {
                        Stage.PhoneCall.process(ExtraDataDownloadActivity.this);
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        }

        confirmNotMountSDDialog = DialogUtil.createDialog(this, getString(R.string.download_error_title), null, getString(R.string.button_positive),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Stage.AbortError.process(ExtraDataDownloadActivity.this);
                    }
                });

        // The button opens ExtraDataUninstallActivity with request code 10; onActivityResult acts
        // only on the storage manager's results.
        fullStorageDialog = DialogUtil.createDialog(ExtraDataDownloadActivity.this,
                null, null, getString(R.string.storage_free_space_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                        startActivityForResult(new Intent(ExtraDataDownloadActivity.this, ExtraDataUninstallActivity.class), 10);
                    }
                });

        // The listeners must exist before Stage.Create, which restores their fields when a
        // download is running; Stage.Create does nothing while the static service is still null.
        pref = new PrefStore(PREF_NAME, this);
        secondProgressListener = new SecondProgressListener();
        joinProgressListener = new JoinProgressListener();
        Stage.Create.process(this);
        pref.putBoolean("DOWNLOADER_SHOWING", true);
        checkPermission();
    }

    /**
     * Stage.Destroy saves a progress snapshot if a download is running, and TaskKill does nothing.
     * The wait dialog is dismissed and nulled so showWaitProgressDialog does nothing afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy");

        pref.putBoolean("DOWNLOADER_SHOWING", false);
        if (downloadService != null) {
            Stage.Destroy.process(this);
        } else {
            Stage.TaskKill.process(this);
        }


        if (waitProgressDialog != null) {
            waitProgressDialog.dismiss();
            waitProgressDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {

        return super.onKeyDown(keyCode, e);

    }

    /**
     * Marks the service as backgrounded, taking it from WebActivity if not yet known, so errors
     * and completion use toasts. It also remembers and dismisses one showing dialog for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (downloadService != null) {
            downloadService.setBackground(true);
        } else {
            downloadService = WebActivity.getDownloadService();
            if (downloadService != null) {
                downloadService.setBackground(true);
            }
        }

        showingDialog = null;

        // Only the first showing dialog in this order is remembered and dismissed.
        for (Dialog dialog : Arrays.asList(confirmDownloadNoSdDialog, confirmDownloadDialog,
                confirmDownloadRes2ptNoSd, confirmDownloadRes2pt,
                confirmNotDownloadableDialog, confirm3gDialog, confirmReselectExtraDataDialog,
                confirmNewVersionDialog, confirmCancelDialog, confirmErrorDialog, abortErrorDialog, confirmCompleteDialog,
                fullStorageDialog)) {
            if (dialog.isShowing()) {
                showingDialog = dialog;
                dialog.dismiss();
                break;
            }
        }

        if (downloadService != null) {
            Stage.Background.process(this);
        } else {
            Stage.TaskKill.process(this);
        }
    }

    @Override
    public void onResume() {
        // Captured before super.onResume so the dialog helpers compare against the task this
        // activity resumed in.
        taskId = getTaskId();
        super.onResume();

        snwExternalStorageManager.Initialize(this);
        fullScale();

        isResume = false;
        // The service always comes from WebActivity. Without it the activity shows a toast and
        // finishes before reading the intent.
        downloadService = WebActivity.getDownloadService();
        if (downloadService == null) {
            Logger.showToast(this, "No Download Service");
            finish();
            return;
        }
        downloadService.setProgressListener(secondProgressListener);
        downloadService.setJoinProgressListener(joinProgressListener);
        downloadService.setBackground(false);

        // A missing app_id extra yields -1, which is rejected with an exception, as is a missing
        // or empty package_name.
        String id = Integer.toString(getIntent().getIntExtra("app_id", -1));
        if (id == null || id.equals("-1")) {
            throw new IllegalStateException("appid is not specified in Intent.");
        }
        appid = id;

        String packageName = getIntent().getStringExtra("package_name");
        if (packageName == null || packageName.length() == 0) {
            throw new IllegalStateException("packageName is not specified in Intent.");
        }
        this.packageName = packageName;

        // A remembered dialog is shown again. For the free-space dialog onResume stops there, so
        // no flow restarts behind it; for the others the flow below also runs.
        if (showingDialog != null) {
            showingDialog.show();
            if (showingDialog.equals(fullStorageDialog)) {
                showingDialog = null;
                return;
            } else {
                showingDialog = null;
            }
        }

        // With skipflag, the flow skips the storage and duplicate checks: if the service has data
        // for this app, DownloadExtra starts; otherwise DeleteOld fetches fresh metadata.
        if (skipflag) {
            initUi();
            if (downloadService.get(appid) != null) {
                Stage.DownloadExtra.process(this);
            } else {
                Stage.DeleteOld.process(this);
            }
        } else {
            Stage.Start.process(this);
        }
    }

    /**
     * Acts only in the task captured in onResume. Each show builds a fresh dialog, and nothing
     * happens once onDestroy has cleared the field.
     */
    private void showWaitProgressDialog() {

        Logger.debug("current Context taskId=" + getTaskId());
        Logger.debug("show dialog Context taskId=" + taskId);
        if (taskId == getTaskId()) {
            if (waitProgressDialog != null && !waitProgressDialog.isShowing()) {
                waitProgressDialog = setUpWaitDialog();
                waitProgressDialog.show();

            }
        }
    }

    /**
     * Acts only in the captured task and only while the dialog is showing.
     */
    private void dismissWaitProgressDialog() {

        Logger.debug("current Context taskId=" + getTaskId());
        Logger.debug("dismiss dialog Context taskId=" + taskId);
        if (taskId == getTaskId()) {
            if (waitProgressDialog != null && waitProgressDialog.isShowing()) {
                waitProgressDialog.dismiss();
            }
        }

    }

    // Accessors for ExtraDataDownloadTask and its steps.
    static String getAppid() { return appid; }
    static DownloadService getDownloadService() { return downloadService; }
    static boolean isDownloadSmall() { return downloadSmall; }
    static void setDownloadSmall(boolean small) { downloadSmall = small; }
    static boolean isExternalSave() { return externalSave; }
    static void setExternalSave(boolean external) { externalSave = external; }
    static String getAppPackageName(ExtraDataDownloadActivity a) { return a.packageName; }
    /**
     * Returns the live builder, so markers appended by the task join the same trail.
     */
    static StringBuilder getDPath(ExtraDataDownloadActivity a) { return a._dPath; }
    static int getDBs(ExtraDataDownloadActivity a) { return a._dDBs; }
    static boolean hasResource(ExtraDataDownloadActivity a) { return a._dHasResource; }
    static int getNewestContentVersion(ExtraDataDownloadActivity a) { return a.newestContentVersion; }
    static void setNewestContentVersion(ExtraDataDownloadActivity a, int version) { a.newestContentVersion = version; }
    static int getNewestContentVersionSmall(ExtraDataDownloadActivity a) { return a.newestContentVersionSmall; }
    static void setNewestContentVersionSmall(ExtraDataDownloadActivity a, int version) { a.newestContentVersionSmall = version; }
    static void dismissWaitProgress(ExtraDataDownloadActivity a) { a.dismissWaitProgressDialog(); }
    static AlertDialog getConfirmNewVersionDialog(ExtraDataDownloadActivity a) { return a.confirmNewVersionDialog; }

    /**
     * Holds the activity weakly so a queued message does not keep a finished activity alive.
     * handleMessage expects a Throwable in msg.obj, unwraps IllegalStateException like downloadNew
     * does, sends JSON and IO errors to confirmError, and dismisses the wait dialog in every case.
     */
    private static class DownloadMetaDataTaskHandler extends Handler {
        private WeakReference<ExtraDataDownloadActivity> activityRef;

        public DownloadMetaDataTaskHandler(ExtraDataDownloadActivity activity) {
            activityRef = new WeakReference<ExtraDataDownloadActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            Throwable e = (Throwable) msg.obj;
            ExtraDataDownloadActivity activity = activityRef.get();

            if (e instanceof IllegalStateException) {
                Logger.warn(" download illeagal5 ");
                activity.confirmError(e.getCause() != null ? e.getCause() : e, null);
            } else if (e instanceof JSONException) {
                activity.confirmError(e, null);
            } else if (e instanceof IOException) {
                activity.confirmError(e, null);
            }
            activity.dismissWaitProgressDialog();
        }
    }

    /**
     * Each constant wraps the Runnable for one step. process stores a weak reference to the given
     * activity in a static field and runs the step, and currentActivity reads that field. Because
     * the field is static, every step sees the activity passed to the last process call.
     * PhoneCall, ReselectExtraData, Background and TaskKill do nothing.
     */
    private enum Stage {

        Start(new Runnable() {

            public void run() {
                currentActivity().initUi();
                currentActivity().checkOtherDownloading(true);
            }
        }),
        CancelClick(new Runnable() {

            public void run() {
                NotificationHelper.cancelSecondNotification(currentActivity());
                // The resource loop in downloadResources checks this flag between files.
                downloadService.setCanceled(true);
            }

        }),
        /**
         * Skips the request when access is already granted; otherwise it asks the storage manager
         * for access.
         */
        ExternalStorageSelect(new Runnable() {

            public void run() {
                currentActivity().showRequestPermissionDialog();
            }
        }),
        /**
         * Reached after extra data is registered: shows the spinner and starts the network and
         * storage checks.
         */
        DoDownload(new Runnable() {

            public void run() {
                currentActivity().showWaitProgressDialog();
                currentActivity().checkDownloadable();
            }
        }),
        CancelDownload(new Runnable() {

            public void run() {
                currentActivity().toAppTop();
            }
        }),
        NotDownloadable(new Runnable() {

            public void run() {
                currentActivity().toAppTop();
            }
        }),
        Do3g(new Runnable() {

            public void run() {
                currentActivity().downloadResources();
            }
        }),
        Cancel3g(new Runnable() {

            public void run() {
                currentActivity().toAppTop();
            }
        }),
        Complete(new Runnable() {

            public void run() {
                currentActivity().showDownloadCompleteNotification();
                currentActivity().toApp();
            }
        }),
        RetryError(new Runnable() {

            public void run() {
                currentActivity().download(true);
            }
        }),
        AbortError(new Runnable() {

            public void run() {
                currentActivity().toAppTop();
            }
        }),
        PhoneCall(new Runnable() {

            public void run() {
            }
        }),
        CheckOtherExtraData(new Runnable() {

            public void run() {
                currentActivity().downloadResources();
            }
        }),
        CancelOtherExtraData(new Runnable() {

            public void run() {
                currentActivity().checkOtherExtraDataResource();
            }
        }),
        ReselectExtraData(new Runnable() {
            public void run() {
            }
        }),
        Background(new Runnable() {

            public void run() {
            }
        }),
        /**
         * Saves the progress fields under keys prefixed "DownloadActivity." only while a download
         * is running; the float average is stored as a string.
         */
        Destroy(new Runnable() {

            public void run() {
                if(downloadService.isDownloading()) {
                    Log.d("","Stage Destroy");
                    PrefStore p = currentActivity().pref;
                    ExtraDataDownloadActivity.SecondProgressListener listener = currentActivity().secondProgressListener;
                    p.putLong("DownloadActivity.current", currentActivity().current);
                    p.putLong("DownloadActivity.secondProgressMax", currentActivity().secondProgressMax);
                    p.putLong("DownloadActivity.total", currentActivity().total);
                    p.putBoolean("DownloadActivity.offProgress", listener.offProgress);
                    p.putLong("DownloadActivity.previousTime", listener.previousTime);
                    p.putInt("DownloadActivity.secondCurrent", listener.secondCurrent);
                    p.putInt("DownloadActivity.speedCount", listener.speedCount);
                    p.putString("DownloadActivity.averageSpeed", String.valueOf(listener.averageSpeed));
                }
            }
        }),
        /**
         * Runs from onCreate, before onResume has refreshed the static service, so it uses the
         * service left from an earlier instance. It restores the snapshot saved by Destroy, with
         * defaults of 0, false and "0" for keys never written.
         */
        Create(new Runnable() {

            public void run() {
                if(downloadService ==null)return;
                if(downloadService.isDownloading()) {
                    PrefStore p = currentActivity().pref;
                    ExtraDataDownloadActivity.SecondProgressListener listener = currentActivity().secondProgressListener;
                    currentActivity().current = p.getLong("DownloadActivity.current", 0L);
                    currentActivity().secondProgressMax = p.getLong("DownloadActivity.secondProgressMax", 0L);
                    currentActivity().total = p.getLong("DownloadActivity.total",0L);
                    listener.offProgress = p.getBoolean("DownloadActivity.offProgress",false);
                    listener.previousTime = p.getLong("DownloadActivity.previousTime",0L);
                    listener.secondCurrent = p.getInt("DownloadActivity.secondCurrent",0);
                    listener.speedCount = p.getInt("DownloadActivity.speedCount",0);
                    listener.averageSpeed = Float.parseFloat(p.getString("DownloadActivity.averageSpeed","0"));
                    Log.d("","Stage Destroy");
                }
            }
        }),
        /**
         * Starts the metadata step with skipNewConfirm set, so the variant confirm is skipped and
         * checkDownloadable follows.
         */
        DeleteOld(new Runnable() {

            public void run() {
                currentActivity().downloadNew(true);
            }
        }),
        TaskKill(new Runnable() {
            public void run() {
            }
        }),
        ShowFaq(new Runnable() {

            public void run() {
                currentActivity().toFAQ();
            }
        }),
        /**
         * Shows the spinner and registers the chosen data before the DoDownload stage.
         */
        DownloadExtra(new Runnable() {

            public void run() {
                currentActivity().showWaitProgressDialog();
                currentActivity().downloadExtraData();
            }
        });

        private Runnable proc;
        /**
         * Weak so a stored activity can still be collected; it is replaced on every process call.
         */
        private static WeakReference<ExtraDataDownloadActivity> activity = null;

        Stage(Runnable proc) {

            this.proc = proc;
        }

        static ExtraDataDownloadActivity currentActivity() {
            return getActivity();
        }

        private static ExtraDataDownloadActivity getActivity() {
            return activity.get();
        }

        public void process(ExtraDataDownloadActivity context) {

            Stage.activity = new WeakReference<ExtraDataDownloadActivity>(context);
            proc.run();
        }

    }

    /**
     * Receives the figure download's outcome; toApp finishes only on true.
     */
    private interface DownloadFigureCallback {
        public void run(boolean success);
    }

    /**
     * Posts the failure notification with the app's label and clears the downloading flag.
     */
    private void showDownloadFailNotification() {
        final String name = appManager.getAppLabel(packageName);
        NotificationHelper.showTextNotification(this, packageName, String.format(getString(R.string.notify_download_failed_format), name), true, true);
        setPrefDownloadingFlg("extradata_download_flag", false);

    }

    /**
     * Posts the completion notification and clears the downloading flag; the Complete stage calls
     * it before toApp.
     */
    private void showDownloadCompleteNotification() {
        final String name = appManager.getAppLabel(packageName);
        NotificationHelper.showTextNotification(this, packageName, String.format(getString(R.string.notify_download_complete_format), name), true, false);
        setPrefDownloadingFlg("extradata_download_flag", false);
    }

    /**
     * Reads the title on the calling thread, usually the download thread, and sets the text on the
     * UI thread.
     */
    private void setDownLoadLongText() {
        final String title = downloadService.getAppTitle(appid);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.download_long_text)).setText(String.format(getString(R.string.download_long_text_format), title));
            }
        });
    }

    /**
     * Writes one boolean to ex_download_pref; commit writes synchronously.
     */
    private void setPrefDownloadingFlg(String key, boolean value) {
        SharedPreferences prefs = getSharedPreferences("ex_download_pref", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    /**
     * With access already granted, it continues at once. Otherwise it asks the storage manager: a
     * granted result continues through onActivityResult, and a cancel continues with internal
     * storage only.
     */
    void showRequestPermissionDialog() {
        if (snwExternalStorageManager.getPermittedUri() != null) {
            checkOtherDownloading(false);
            return;
        }
        snwExternalStorageManager.requestExternalStorageAccess(new snwExternalStorageManager.ICancelCallback() {
            @Override
            public void onCancel() {
                checkOtherDownloading(false);
            }
        });
    }

    /**
     * Returns RESULT_CANCELED, sets WebActivity.HFflag and finishes; cancel, abort and refusal
     * paths end here.
     */
    void toAppTop() {

        setResult(Activity.RESULT_CANCELED);
        WebActivity.HFflag = true;
        finish();
    }

    /**
     * Same as toAppTop but returns result code 32; the FAQ buttons use it.
     */
    void toFAQ() {

        setResult(32);
        WebActivity.HFflag = true;
        finish();
    }

    /**
     * Fetches the figure data first and finishes with RESULT_OK only if that succeeds; on failure
     * the error dialog shown by downloadFigure leads to AbortError.
     */
    void toApp() {
        Logger.debug("_dPath=" + _dPath);
        downloadFigure(new DownloadFigureCallback() {
            @Override
            public void run(boolean result) {
                if (result) {
                    setResult(Activity.RESULT_OK);
                    setPrefDownloadingFlg("extradata_download_flag", false);
                    finish();
                }
            }
        });
    }

}
