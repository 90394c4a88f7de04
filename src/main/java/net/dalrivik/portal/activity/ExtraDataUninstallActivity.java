/*
 * Lists the extra game data installed for matching apps, shows used and free space for internal
 * and SD storage, and lets the user move one item between the two storages or delete it. Each
 * onResume records the task id, builds every dialog and the list adapter in setView, checks the SD
 * preference and the storage-access grant, then calls updateStorageInfo, which redraws the
 * capacity bars and starts additionalDataIntegrity to reload the list in the background. Tapping
 * an item either opens the move/delete choice here or launches the game's own uninstall screen.
 * The static extraData holds the selected item for the move and delete tasks and for
 * requestLogPost, which sends start, failure and success log entries for each move.
 */
package net.dalrivik.portal.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.R;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.HttpFetcher;
import net.dalrivik.portal.model.HttpResult;
import net.dalrivik.portal.model.ResourceDb;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.model.UserAgentProvider;
import net.dalrivik.portal.util.AesCipher;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.FileHelper;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.PsCodeUtils;
import net.dalrivik.portal.util.RunnableTask;
import net.dalrivik.portal.util.SdCardHelper;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.documentfile.provider.DocumentFile;

/**
 * 追加データ削除画面クラスです。
 */
public class ExtraDataUninstallActivity extends BasePortalActivity {

    private static final String URL_HOW_TO_DELETE_DATA ="https://www.google.co.jp/";
    private static final String URL_API29 = ApiUrls.baseUrl + "/gameapp/hasDownloaderApp";


    /* ログ送信URL */
    private static final String  URL_LOG_POST = ApiUrls.baseUrl + "/downloader/resourceMoveLog";
    /**
     * Form field names for the move log POST built in requestLogPost; the two time fields carry
     * values formatted as yyyy-MM-dd HH:mm:ss.
     */
    private static final String MEMBER_ID = "member_id";
    private static final String DEVICE    = "device";
    private static final String GAME_ID   = "game_id";
    private static final String DATA_TYPE = "data_type";
    private static final String MOVE_START = "move_start";
    private static final String MOVE_END = "move_end";
    private static final String MOVE_TYPE = "move_type";
    private static final String MOVE_OUTPUT_TYPE = "output_type";
    /**
     * Body of the last 200 response to a log POST; it is reset to null at the start of every
     * requestLogPost call, so an earlier body is never returned for a later request.
     */
    private static String recipt_post_result = null;
    /**
     * Set once in the move task's onPreExecute, so the start, failure and success log entries of
     * one move all report the same move_start value.
     */
    private static long current_mv_start_time = 0;
    /**
     * Volatile because the background request clears it while the calling thread polls it in
     * requestLogPost's wait loop.
     */
    private static volatile boolean request_sync_flag = false;
    /**
     * Storage type of the data before the move; a value of 1 is sent as move_type "0" and any
     * other value as "1".
     */
    private static int moveType;

    int mErrorCode;
    int mRequestCode;
    static int mAppId;
    static String mPackageName;


    /**
     * Created at the end of setView and handed to dao; the move task calls clear() on it before
     * showing the progress dialog, so a move can only start after setView has run.
     */
    private MoveProgressListener moveProgressListener;
    private ProgressDialog moveProgressDialog;
    private Dialog moveDialog;
    private TextView moveDialogInfo;
    private TextView moveDialogText;
    private Button moveDialogMoveButton;
    private Dialog selectDialog;
    private TextView selectDialogText;
    private Button selectDialogMoveButton;
    private Button selectDialogDeleteButton;

    private Dialog deleteDialog;
    private TextView deleteDialogText;

    private ProgressDialog waitProgressDialog;

    private AlertDialog successDialog;
    private AlertDialog errorDialog;
    /**
     * The dialog last shown; dismissWaitProgressDialog compares it with the spinner before
     * clearing dialogShowing.
     */
    private AlertDialog currentDialog = null;
    private AlertDialog notGameDialog;

    private ExtraDataManager dao;

    /** 追加データの情報を保持する */
    private static ExtraDataFile extraData;

    /** ExtraData表示用リストView */
    private ListView listView;

    /** アプリ起動用クラス */
    private AppLauncher appManager;

    /** 端末にインストールされているアプリ情報 */
    private List<ApplicationInfo> applicationInfo;

    private static AsyncTask<Void, Void, Boolean> moveTask = null;
    private static AsyncTask<String, Void, Boolean> deleteTask = null;

    /**
     * Acquired only when null, so later resumes reuse the same lock instead of acquiring another.
     */
    private PowerManager.WakeLock wakelock;
    /**
     * Recorded in onResume; the wait-spinner helpers do nothing when the activity's current task
     * id differs from this value.
     */
    private int taskId;

    /**
     * Re-read from the intent extra "uninstall_flag" on each resume; when true, the header menu
     * button hands the intent back with the flag set instead of plainly finishing.
     */
    private boolean storageFullFlag = false;

    /**
     * Static, so it outlives one activity instance; success, error and spinner dialogs set it, and
     * dismissWaitProgressDialog clears it only when the spinner is the current dialog.
     */
    private static boolean dialogShowing = false;

    /**
     * While true, dismissWaitProgressDialog returns at once; the list loader's onPostExecute
     * resets it to false before dismissing the spinner.
     */
    private boolean isUpdating;

    /** ListViewのアダプタ */
    private ExtraDataArrayAdapter arrayAdapter;


    /**
     * onCreateメソッド<br>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appManager = new AppLauncher(this);
        // Window features must be requested before setContentView, because Android throws if a
        // feature is requested after content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_uninstall_list);

        // ルートLayoutの上下にシステムバー分の余白を設定
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.uninstall_linearLayout),
                (v, insets) -> {
                    // Only the top and bottom paddings follow the insets (status bar height on
                    // top, navigation bar height at the bottom); the sides stay at 0.
                    v.setPadding(
                            0,
                            insets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                            0,
                            insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                    );
                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                }
        );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onInputValidateComplete(int errorKind) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOutputValidateComplete(int errorKind) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<Tuple> getInput() {

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<Tuple> getOutput() {

        return null;
    }

    @Override
    protected void onResume() {
        // Stored for the task-id check in showWaitProgressDialog and dismissWaitProgressDialog.
        taskId = this.getTaskId();
        // The storage manager is initialised here, before this method calls
        // isExternalStorageEnabled and getPermittedUri.
        snwExternalStorageManager.Initialize(this);

        if (wakelock == null) {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getPackageName());
            wakelock.acquire();
        }
        // Read on every resume, so a new intent delivered with the flag is respected.
        this.storageFullFlag = getIntent().getBooleanExtra("uninstall_flag", false);
        super.onResume();
        // setView has to run before the branches below, because they use selectDialogMoveButton
        // and the dialogs it creates.
        setView();
        fullScale();

        // With no usable external storage, only an error dialog is shown, and its OK button closes
        // the screen; storage info and the list are not loaded.
        if (SdCardHelper.isExternalStorageUnavailable()) {
            // マウントされていないときにエラーになるのを防ぐ。
            AlertDialog dialog = DialogUtil.createDialog(this, getString(R.string.error_common_title_error_occurred), null,getString(R.string.dialog_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ExtraDataUninstallActivity.this.finish();
                        }
                    });
            dialog.setMessage(getString(R.string.error_uninstall_sdcard));
            dialog.show();
            return;
        }
        else if (dialogShowing && currentDialog != null && !currentDialog.isShowing()){
            currentDialog.show();
            return;
        }
        {
            // The "sd_card_flag" preference decides whether the move choice is offered at all;
            // without it only delete and cancel remain visible.
            boolean storageFlg = getSharedPreferences("sd_status_pref", MODE_PRIVATE).getBoolean("sd_card_flag", false);
            if (storageFlg) {
                 selectDialogMoveButton.setVisibility(View.VISIBLE);
            }else{
                 selectDialogMoveButton.setVisibility(View.GONE);
            }
            // When external storage is disabled or the flag is off, the screen refreshes without
            // asking for a storage grant.
            if (!snwExternalStorageManager.isExternalStorageEnabled() || !storageFlg) {
                updateStorageInfo();
                return;
            }

            // With no granted tree URI, access is requested; if the user cancels, the refresh
            // still runs on the UI thread so the screen is not left empty.
            Uri uri = snwExternalStorageManager.getPermittedUri();
            if(uri == null) {
                snwExternalStorageManager.requestExternalStorageAccess(new snwExternalStorageManager.ICancelCallback() {
                    @Override
                    public void onCancel() {
                        ExtraDataUninstallActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateStorageInfo();
                                return;
                            }
                        });
                    }
                });
            }else{
                updateStorageInfo();
            }
        }
    }

    /**
     * 画面のwidgetを初期化する
     */
    private void setView() {

        // 待機ダイアログの設定 (an earlier resume's spinner goes first)
        if (waitProgressDialog != null) {
            // Without this, the old spinner would stay on screen with no remaining reference
            // through which it could be dismissed.
            waitProgressDialog.dismiss();
        }
        waitProgressDialog = new ProgressDialog(this);
        // Circle
        waitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitProgressDialog.setMessage("Loading...");
        waitProgressDialog.setCancelable(false);
        waitProgressDialog.show();
        // The fresh spinner becomes the current dialog, so a later dismissWaitProgressDialog can
        // clear dialogShowing for it.
        currentDialog = waitProgressDialog;

        setListView((ListView) findViewById(R.id.uninstall_list_listView));

        // One dialog instance is reused for move and delete results; its message is replaced in
        // each task's onPostExecute before it is shown.
        successDialog = DialogUtil.createDialog(this, R.string.dialog_title_cannot_uninstall, R.string.dialog_message_cannot_uninstall, R.string.dialog_close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        errorDialog = DialogUtil.createDialog(this,  getString(R.string.error_cannot_move), getString(R.string.error_movedata_fail), getString(R.string.dialog_close),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        selectDialog = new Dialog(this,R.style.FullHeightDialog);
        selectDialog.setContentView(R.layout.scene_select_type_dialog);
        selectDialogText = (TextView) selectDialog.findViewById(R.id.scene_select_type_title);

        // 移動ボタン
        selectDialogMoveButton = (Button) selectDialog.findViewById(R.id.scene_select_type_move);
        selectDialogMoveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @TargetApi(21)
            public void onClick(View view) {

                // Without a granted tree URI the tap does nothing, because move() needs that URI.
                if (snwExternalStorageManager.getPermittedUri() == null) {
                    return;
                }

                // The target's free space is chosen by where the data sits: storage type 2 moves
                // to internal storage, so the internal figure is kept; any other type moves to the
                // SD card. For example, type 1 with 500MB free internally and 2000MB on the SD
                // card gives availableSize = 2000MB.
                long availableSize = getInternalAvailableSize();
                long externalAvailableSize = getExternalAvailableSize();

                if (extraData.getStorageType() != 2) {
                    // SDカード上のデータでなければ外部ストレージの容量をチェック
                    availableSize = externalAvailableSize;
                }

                // -1 means the SD card has no app directory or StatFs failed; then the choice
                // dialog stays open and nothing else happens.
                if (externalAvailableSize != -1) {
                    // 外部ストレージが利用可能な場合

                    selectDialog.dismiss();

                    moveDialogText.setText(String.format("%sの追加データを移動します。", extraData.getLabel()));
                    String moveFrom = "本体";
                    String moveTo = "SDカード";
                    if( extraData.getStorageType() == 2){
                        moveFrom = "SDカード";
                        moveTo = "本体";
                    }
                    // Integer division into whole megabytes, for example 3,221,225,472 bytes
                    // becomes "3072MB".
                    String humanAvailableSize = Long.toString(availableSize/(1024*1024)) + "MB";
                    moveDialogInfo.setText(getString(R.string.uninstall_move_free_space, moveFrom, moveTo, moveTo, humanAvailableSize));
                    Logger.debug("extraData.getSize(): " + extraData.getSize() + ",availableSize: " + availableSize);
                    // Only the button's look changes here; the move button's own handler repeats
                    // the size check and refuses the move, so a grey button still receives taps
                    // but does nothing.
                    if (extraData.getSize() < availableSize) {
                        // 空き容量あり
                        moveDialogMoveButton.setBackground((getDrawable(R.drawable.sp_big_button3)));
                        moveDialogMoveButton.setTextColor(0xFFFFFFFF);
                    } else {
                        // 空き容量なし
                        moveDialogMoveButton.setBackground(getDrawable(R.drawable.sp_big_button2));
                        moveDialogMoveButton.setTextColor(0xFF888888);
                    }
                    moveDialog.show();

                }
            }
        });
        // 削除ボタン
        selectDialogDeleteButton = (Button) selectDialog.findViewById(R.id.scene_select_type_delete);
        selectDialogDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectDialog.dismiss();
                // The label goes into the confirmation text together with the string resource that
                // follows it.
                deleteDialogText.setText(extraData.getLabel() +  getString(R.string.main_delete_file));
                deleteDialog.show();
            }
        });
        // キャンセルボタン
        selectDialog.findViewById(R.id.scene_select_type_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                selectDialog.dismiss();
            }
        });

        // ----- 移動ダイアログ
        moveDialog = new Dialog(this,R.style.FullHeightDialog);
        moveDialog.setContentView(R.layout.scene_move_confirm_dialog);
        moveDialogText = (TextView) moveDialog.findViewById(R.id.scene_move_confirm_title);
        moveDialogInfo = (TextView) moveDialog.findViewById(R.id.scene_move_confirm_info);


        // Confirms the move and runs it in an AsyncTask; the confirm and progress dialogs are
        // dismissed whether the move succeeds or fails.
        moveDialogMoveButton  = (Button) moveDialog.findViewById(R.id.scene_move_confirm_ok);
        moveDialogMoveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            @TargetApi(21)
            public void onClick(View view){

                // Free space is measured again at tap time, since it may have changed while the
                // dialog was open.
                long availableSize = 0;
                if( extraData.getStorageType() == 2){
                    // SDカード上のデータなので内部ストレージの容量をチェック
                    availableSize = getInternalAvailableSize();
                }else{
                    // 内部ストレージ上のデータなので外部ストレージの容量をチェック
                    availableSize = getExternalAvailableSize();
                }

                // Equal size also refuses the move. A -1 from getExternalAvailableSize always ends
                // here, because any size is at least -1.
                if( extraData.getSize() >= availableSize){
                    return;
                }

                moveTask = new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        /* ログ出力用に移動開始時刻を保存する */
                        current_mv_start_time = System.currentTimeMillis();
                        // 移動元の保存場所情報を保持する。
                        int stgType = extraData.getStorageType();
                        // Keeps the source storage type so the log entries report the move
                        // direction even after the move has changed extraData.
                        moveType = stgType;

                        /* ログ出力 処理開始 */
                        requestLogPost(0);

                        moveProgressDialog = new ProgressDialog(ExtraDataUninstallActivity.this);
                        moveProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        moveProgressDialog.setCancelable(false);
                        moveProgressDialog.setMessage("ファイル移動中...");
                        // On the UI thread, clear's runOnUiThread work runs immediately: current
                        // becomes 0, max becomes 1, and the bar is reset to 0 before the dialog
                        // appears.
                        moveProgressListener.clear();

                        moveProgressDialog.show();
                    }


                    @Override
                    protected void onCancelled() {
                        moveProgressDialog.dismiss();
                        moveDialog.dismiss();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Runs the storage copy off the UI thread; progress reaches the dialog
                            // through moveProgressListener.
                            if (move()) {
                                return true;
                            }
                            return false;
                        } catch (Exception e) {
                            Logger.logException(e);
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean res) {
                        // The static reference is cleared first, so it no longer points to the
                        // finished task.
                        moveTask = null;
                        try {
                            // Success logs state 2, then refreshes storage figures and the list;
                            // failure logs state 1. Both run on the UI thread, so neither waits
                            // for the server.
                            if (res) {
                                /* ログ出力 処理終了 */
                                requestLogPost(2);
                                updateStorageInfo();
                                successDialog.setMessage("移動に成功しました");
                                successDialog.show();
                                dialogShowing = true;
                                currentDialog = successDialog;
                            } else {
                                /* ログ出力 処理終了 */
                                requestLogPost(1);
                                errorDialog.setMessage("移動できませんでした");
                                errorDialog.show();
                                dialogShowing = true;
                                currentDialog = errorDialog;
                            }
                        } finally {
                            // In finally so both dialogs close even when showing the result dialog
                            // throws.
                            moveProgressDialog.dismiss();
                            moveDialog.dismiss();
                        }
                    }
                };

                moveTask.execute();
            }
        });

        //キャンセルボタン
        moveDialog.findViewById(R.id.scene_move_confirm_cancel).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                moveDialog.dismiss();
            }

        });

        // ----- 削除ダイアログ
        deleteDialog = new Dialog(this, R.style.FullHeightDialog);
        deleteDialog.setContentView(R.layout.scene_delete_dialog);
        deleteDialogText = (TextView) deleteDialog.findViewById(R.id.scene_delete_title);

        deleteDialog.findViewById(R.id.scene_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Deletes the selected data in an AsyncTask behind the wait spinner; the result
                // dialog reports success or failure.
                deleteTask = new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected  void onPreExecute() {
                        // showWaitProgressDialog creates a spinner only if this is the recorded
                        // task and no spinner is already showing.
                        showWaitProgressDialog();

                    }
                    @Override
                    protected void onCancelled() {
                        dismissWaitProgressDialog();
                        deleteDialog.dismiss();
                    }

                    @Override
                    protected Boolean doInBackground(String... params) {
                        try {
                            // uninstall works on the static extraData; an IOException is reported
                            // as a failed delete.
                            return uninstall(extraData);
                        } catch (IOException e) {
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean res) {
                        deleteTask = null;
                        try {
                            if (res) {
                                updateStorageInfo();
                                successDialog.setMessage("削除に成功しました");
                                successDialog.show();

                                dialogShowing = true;
                                currentDialog = successDialog;
                            } else {
                                // Unlike the move path, the failure message comes from a string
                                // resource rather than a literal.
                                errorDialog.setMessage(getText(R.string.error_movedata_fail));
                                errorDialog.show();
                                dialogShowing = true;
                                currentDialog = errorDialog;
                            }
                        } finally {
                            // The spinner is dismissed in finally so it cannot outlive the task,
                            // unless isUpdating is set.
                            dismissWaitProgressDialog();
                            deleteDialog.dismiss();
                        }
                    }
                };

                // The id passed here is not read by doInBackground, which uses the static
                // extraData.
                deleteTask.execute(extraData.getId());
            }
        });
        deleteDialog.findViewById(R.id.scene_delete_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
            }
        });

        // Shown when the loaded list is empty; its button closes the screen.
        notGameDialog = DialogUtil.createDialog(this, R.string.error_not_game, R.string.error_not_game_message, R.string.dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // A new manager is built on each setView, and its storage is initialised before the list
        // loader uses it.
        dao = new ExtraDataManager(getApplicationContext());
        dao.initStorage(this);

        // Created on the UI thread, so its posted runnables run on the UI thread.
        final Handler handler = new Handler();
        arrayAdapter = new ExtraDataArrayAdapter(this, R.layout.uninstall_list_item);
        arrayAdapter.setOnItemClickListener(new ExtraDataArrayAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final ExtraDataFile extraData) {

                // The play-state check runs on a worker thread, but the click waits for it with
                // join, so the UI thread blocks until the check ends; join also makes the flag
                // written there visible here.
                final DialogUtil.Flag isPlaying = new DialogUtil.Flag();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ExtraDataManager.isPlaying(extraData.getId().trim())) {
                                isPlaying.set(true);
                                // The alert is posted to the UI thread, so it appears only after
                                // this click handler returns.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtil.showAlertDialog(ExtraDataUninstallActivity.this,
                                                R.string.dialog_title_cannot_uninstall,
                                                R.string.dialog_message_cannot_delete_extra_data,
                                                R.string.dialog_close,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                });
                thread.start();

                try {
                    thread.join();
                } catch (Exception e) {
                    Logger.logException(e);
                }

                // Proceeds only when the item is not being played; an exception during the check
                // leaves the flag false, so it also proceeds.
                if(!isPlaying.get()) {

                // Opened from the portal's list as the game's own screen (extra_member_id): the
                // data is moved or deleted here.
                if (getIntent().hasExtra("extra_member_id")) {
                    // Stored in the static field, where the select, move and delete handlers and
                    // requestLogPost read it.
                    ExtraDataUninstallActivity.extraData = extraData;
                    selectDialogText.setText(extraData.getLabel());
                    selectDialog.show();
                    return;
                }

                // If the member file cannot be read, contents is null and userId stays empty.
                String contents = null;
                try {
                    // The member file is named after the last path segment of headerFooterApiUrl.
                    contents = FileHelper.readFirstLine(getFileNameFromUriString(ApiUrls.headerFooterApiUrl));
                } catch (Exception e) {
                    Logger.warn("ERROR " + e.toString());
                    contents = null;
                }
                String userId = TextUtils.isEmpty(contents)? "" : "";
                if(contents != null && !TextUtils.isEmpty(contents)) {
                    try {
                        // Expects {"header":{"data":{"member_id":<int>}}}; for member_id 1234,
                        // userId becomes "1234". A missing key leaves it empty, and malformed JSON
                        // resets it to empty.
                        final JSONObject json = new JSONObject(contents);
                        JSONObject data = json.getJSONObject("header").getJSONObject("data");
                        if(data.has("member_id")) {
                            userId = Integer.toString(data.getInt("member_id"));
                        }
                    } catch (JSONException e) {
                        userId = "";
                    }
                }

                // The file name holds the game's package name, set by additionalDataIntegrity; the
                // target class name comes from appManager, and the member id travels in
                // extra_member_id.
                Intent intent = new Intent();
                intent.setClassName(extraData.getFileName(), appManager.getUninstallActivityClassName());
                intent.putExtra("extra_member_id", userId);

                // 遷移先のアクティビティが存在するかを判断する
                PackageManager pm = getPackageManager();
                // If the game package has no such activity, nothing is launched and only a debug
                // line is written.
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                if(resolveInfo != null) {
                    // 遷移先あり
                    Logger.debug("アプリ遷移可能");
                    // Request code 15 is not one the storage manager claims in onActivityResult,
                    // so it goes on to the superclass.
                    ExtraDataUninstallActivity.this.startActivityForResult(intent, 15);
                }else{
                    Logger.debug("アプリ古いので遷移しない");
                }
                }
            }
        });

        arrayAdapter.notifyDataSetChanged();
        getListView().setAdapter(arrayAdapter);

        findViewById(R.id.header_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( storageFullFlag ){
                    // Hands back the intent with "uninstall_flag" set to true, together with 10,
                    // through the two-argument finish.
                    finish(10, getIntent().putExtra("uninstall_flag", true));
                }else {
                    finish();
                }
            }
        });

        findViewById(R.id.header_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = makeIntentForWebActivity(ApiUrls.HELP_URL);
                ExtraDataUninstallActivity.this.startActivity(intent);
            }
        });

        // Snapshot of installed apps taken once per setView; the list loader walks this snapshot
        // rather than querying again.
        applicationInfo = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);


        // Created after dao so it can be registered at once.
        moveProgressListener = new MoveProgressListener();
        dao.setMoveListener(moveProgressListener);

    }

    private boolean checkAPI29(String appId) {

        mErrorCode = 0;
        boolean checkResult = false;
        boolean confirmResult = false;
        Map<String, String> post = new HashMap<String, String>();
        post.put("app_id", appId);

        HttpFetcher fetcher = new HttpFetcher(URL_API29, post);
        fetcher.usePostMethod();
        fetcher.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());

        try {
            HttpResult result = fetcher.download();
            if (result == null) {
                Logger.warn("Output response NULL");
                return false;
            }

            if (result.getStatusCode() == 200) {
                String res =  new String(result.getBody());
                JSONObject jsonData = new JSONObject(res);

                mErrorCode = jsonData.getInt("errorCode");
                checkResult = jsonData.getBoolean("result");
                confirmResult = jsonData.getBoolean("result");

            }else{
                Logger.warn("Output Log response ERROR " + result.getStatusCode());
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return checkResult && confirmResult;
    }

    /**
     * 遷移先のアクティビティを持つアプリかを判断する
     */
    private boolean isAppAPI29(String packageName) {
        // Same resolution test the item click uses, so the list shows only games that have an
        // uninstall activity that can be opened.
        Intent intent = new Intent();
        intent.setClassName(packageName, appManager.getUninstallActivityClassName());
        return getPackageManager().resolveActivity(intent, 0) != null;
    }

    private void additionalDataIntegrity() {
        // Rebuilds the list: the UI-thread pre-step shows the spinner, scans stored metadata and
        // empties the adapter; the background step queries the server for each matching package
        // and publishes the kept items one by one.
        AsyncTask<Void, ExtraDataFile, Void> task = new AsyncTask<Void, ExtraDataFile, Void>() {
            @Override
            protected void onPreExecute() {
                showWaitProgressDialog();
                checkApkExtradata();
                arrayAdapter.clear();
            }

            @Override
            protected Void doInBackground(Void... params) {
                List<ExtraDataFile> extraDataFiles = new ArrayList<ExtraDataFile>();

                try {
                    if (applicationInfo != null) {
                        for (ApplicationInfo pi : applicationInfo) {
                            // Only packages whose name contains net.dalrivik and whose last
                            // segment matches the app id pattern are considered.
                            if (pi.packageName.contains("net.dalrivik")) {
                                String[] spl = pi.packageName.split("\\.");
                                // The last package segment must be exactly "p", then s or c, then
                                // four lowercase letters or digits; "ps12ab" matches, while
                                // "ps12abc" and "px12ab" do not.
                                boolean rightAppId = spl[spl.length - 1].matches("p[s|c][0-9a-z]{4}$");

                                // net.sp777townを含み、末尾がps or pcで始まる6文字のAppIdのとき
                                if (rightAppId) {
                                    // A game the server can't answer for is left out; the others stay listed.
                                    try {

                                        // Several server calls are made per package; an exception
                                        // in any of them drops only this package, through the
                                        // inner catch.
                                        String appId = String.valueOf(PsCodeUtils.parseFileCode(pi.packageName));
                                        JSONObject res = dao.fetchJoinInfo(appId, -9, 0, false, 0, "smallSizeCheck");
                                        final ExtraDataFile newData = dao.fetchItemInfo(appId, dao.fetchDownloadInfo(appId, 0).getString("url"),
                                                res.getInt("light_version"), false, dao.getSavedExternalFlag(pi.packageName) == 2, dao.getExternalUri(appId));
                                        // A flag of "1" marks the item as the small variant: state
                                        // 1, with its progress set to the size fetched for
                                        // download index 1 instead of 0.
                                        boolean isSmallAPI = res.getString("isExtSmallFlg").equals("1");
                                        newData.markFailed(isSmallAPI);
                                        newData.setFileName(pi.packageName);

                                        if(isSmallAPI) {
                                            newData.setProgress(dao.fetchItemInfo(appId, dao.fetchDownloadInfo(appId, 1).getString("url"),
                                                    res.getInt("light_version"), true, false, null).getSize());
                                            newData.setState(1);
                                        }

                                        // Items are collected only for packages whose uninstall
                                        // activity can be opened.
                                        if (isAppAPI29(pi.packageName)) {
                                            extraDataFiles.add(newData);
                                        }
                                    } catch (Exception e) {
                                        Logger.logException(e);
                                    }
                                }
                            }
                        }
                    }

                    // Items are published only after the whole package loop; an empty list then
                    // triggers notGameDialog.
                    for (ExtraDataFile data : extraDataFiles) {
                        // Items still in state 0 are queried again and marked from the fresh flag
                        // before being shown.
                        if(data.getState() == 0) {
                            JSONObject res = dao.fetchJoinInfo(data.getId(), -9, 0, false, 0, "smallSizeCheck");
                            data.markFailed(res.getString("isExtSmallFlg").equals("1"));
                        }
                        // Each item is published separately; onProgressUpdate adds it to the
                        // adapter on the UI thread.
                        publishProgress(data);
                    }

                } catch (Exception e) {
                    // An exception here ends publishing, but items already published stay in the
                    // list.
                    Logger.logException(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                // An empty list shows notGameDialog, whose button finishes the activity.
                if (arrayAdapter.isEmpty()) {
                    notGameDialog.show();
                }
                // Cleared before dismissing, since dismissWaitProgressDialog does nothing while
                // isUpdating is true.
                isUpdating = false;
                dismissWaitProgressDialog();
            }

            @Override
            protected void onProgressUpdate(ExtraDataFile... values) {
                for (ExtraDataFile file : values) {
                    arrayAdapter.add(file);
                }

                arrayAdapter.notifyDataSetChanged();
            }
        };
        task.execute();
    }

    /**
     * 内部・外部ストレージに保存された追加データを読み込む
     */
    private void checkApkExtradata() {
        // Runs on the UI thread from the list loader's pre-step and reads the metadata file of
        // every folder whose name fits the app id pattern, first under the internal base path and
        // then under the external one.
        List<ExtraDataFile> extraDataFiles = new ArrayList<ExtraDataFile>();
        try {
            String internalPath = ExtraDataManager.getBasePath();
            File[] internalDirs = new File(internalPath).listFiles();
            if (internalDirs != null) {
                for (File dir : internalDirs) {
                    if (dir.isDirectory() && dir.getName().matches("p[s|c][0-9a-z]{4}$")) {
                        try {
                            // The folder name is appended directly to the base path, so the base
                            // path must end with a separator; a folder whose metadata is missing
                            // gives null and is skipped.
                            ExtraDataFile data = readMetaDataOnExternalStrage(internalPath + dir.getName() + File.separator, false);
                            if (data != null) {
                                extraDataFiles.add(data);
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            }

            String externalPath = ExtraDataManager.getExternalBasePath();
            File[] externalDirs = new File(externalPath).listFiles();
            if (externalDirs != null) {
                for (File dir : externalDirs) {
                    if (dir.isDirectory() && dir.getName().matches("p[s|c][0-9a-z]{4}$")) {
                        try {
                            ExtraDataFile data = readMetaDataOnExternalStrage(externalPath + dir.getName() + File.separator, true);
                            if (data != null) {
                                extraDataFiles.add(data);
                            }
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }

        if (applicationInfo != null) {
            for (ExtraDataFile data : extraDataFiles) {
                // インストール済みアプリの中から該当するパッケージを探す
                Iterator<ApplicationInfo> iterator = applicationInfo.iterator();
                while (iterator.hasNext() && !iterator.next().packageName.contains(data.getFileName().split("\\.", 3)[2])) {
                }
            }
        }
    }

    /**
     * 許可されたストレージ内のアプリ用ディレクトリを取得する
     */
    private DocumentFile getExternalAppDirectory() {
        // Returns null unless a URI is granted and the root, "Documents" and "dalrivik" lookups
        // each give a non-null result that also passes isDirectory().
        Uri permittedUri = snwExternalStorageManager.getPermittedUri();
        if (permittedUri == null) {
            return null;
        }
        DocumentFile rootDirectory = DocumentFile.fromTreeUri(this, permittedUri);
        if (rootDirectory == null) {
            return null;
        }
        DocumentFile documentsDirectory = rootDirectory.findFile("Documents");
        if (documentsDirectory != null && documentsDirectory.isDirectory()) {
            DocumentFile appDirectory = documentsDirectory.findFile("dalrivik");
            if (appDirectory != null && appDirectory.isDirectory()) {
                return appDirectory;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 待機用ダイアログを破棄する。
     */
    private void dismissWaitProgressDialog() {
        // While an update is running, the spinner is left in place.
        if (isUpdating) return;

        Logger.debug("current Context taskId="+this.getTaskId());
        Logger.debug("dismiss deleteDialog Context taskId="+this.taskId);

        // Acts only for the task recorded in onResume; dialogShowing stays true when a success or
        // error dialog has meanwhile become the current dialog.
        if (taskId == this.getTaskId() && waitProgressDialog.isShowing()) {
            waitProgressDialog.dismiss();
            if (currentDialog != null&&currentDialog.equals(waitProgressDialog)) {
                dialogShowing = false;
            }
        }
    }

    private void showWaitProgressDialog() {
        Logger.debug("current Context taskId="+this.getTaskId());
        Logger.debug("show deleteDialog Context taskId="+this.taskId);
        // Returns when the task differs or a spinner is already up, so repeated calls never stack
        // spinners.
        if (taskId != this.getTaskId() || waitProgressDialog.isShowing()) return;

        waitProgressDialog = new ProgressDialog(this);
        // Circle
        waitProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitProgressDialog.setMessage("Loading...");
        waitProgressDialog.setCancelable(false);
        waitProgressDialog.show();
        currentDialog = waitProgressDialog;
        dialogShowing = true;
    }

    /**
     * 追加データ移動処理を行う。
     *
     * @return 成否
     *
     */
    private boolean move() {
        // The move uses the granted tree URI; dao reports progress to moveProgressListener while
        // it runs.
        return dao.updateSavedLocation(extraData, snwExternalStorageManager.getPermittedUri());
    }

    private boolean uninstall(ExtraDataFile data) throws IOException {

        // Without mounted external storage nothing is deleted and false is returned.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        }
        // Removes the files first when a root document exists, then the manager's record, then the
        // resource database rows for the same id.
        DocumentFile root = extraData.getRootDocument();
        if (root != null) FileHelper.deleteFile(root);
        dao.deleteItem(extraData.getId());
        ResourceDb db = new ResourceDb(this);
        db.deleteByAppId(extraData.getId());

        return true;
    }

    /**
     * 内部ストレージの容量をAvailableSizeで返す
     *
     * @return 内部ストレージ残り容量
     *
     */
    private long getInternalAvailableSize() {
        File file = SdCardHelper.getDocumentsDirectory();
        String path = null;
        if (file != null) path = file.getPath();

        if (path == null) path = "";
        // Free bytes = block size × available blocks, for example 4096 × 1,000,000 =
        // 4,096,000,000.
        StatFs st = new StatFs(path);
        long availBlocks = st.getAvailableBlocks();
        long blockSize = st.getBlockSize();
        return blockSize * availBlocks;
    }


    /**
     * 内部ストレージの容量をCapacityで返す
     *
     * @return 内部ストレージ容量
     *
     */
    private long getInternalCapacitySize(){
        File file = SdCardHelper.getDocumentsDirectory();
        String path = null;
        if (file != null) path = file.getPath();

        if (path == null) path = "";
        // Same path rule as getInternalAvailableSize, but the total block count gives the full
        // capacity.
        final StatFs st = new StatFs(path);
        final long totalBlocks = st.getBlockCount();
        final long blockSize = st.getBlockSize();
        return blockSize * totalBlocks;
    }

    /**
     * 外部ストレージの容量をAvailableSizeで返す
     * @return　外部ストレージ空き容量
     */
    private long getExternalAvailableSize(){
        // Index 0 of getExternalFilesDirs is the primary storage and index 1 the secondary one; a
        // missing or null second entry throws inside the try and yields -1.
        File[] files = getExternalFilesDirs(null);
        long stBlockSize, stAvailableBlocks;

        try{
            StatFs st = new StatFs(files[1].getAbsolutePath());
            stBlockSize = st.getBlockSizeLong();
            stAvailableBlocks = st.getAvailableBlocksLong();

        }catch(Exception e){
            return -1;

        }
        return stBlockSize*stAvailableBlocks;
    }

    /**
     * 外部ストレージの容量をCapacitySizeで返す
     *
     * @return　外部ストレージ容量
     */
    private long getExternalCapacitySize(){
        // Same lookup as getExternalAvailableSize, but with the total block count; -1 when the
        // second entry is absent or unreadable.
        File[] files = getExternalFilesDirs(null);
        long stBlockSize, stAvailableBlocks;

        try{
            StatFs st = new StatFs(files[1].getAbsolutePath());
            stBlockSize = st.getBlockSizeLong();
            stAvailableBlocks = st.getBlockCountLong();

        }catch(Exception e){
            return -1;

        }
        return stBlockSize*stAvailableBlocks;
    }

    /**
     * ストレージ情報を更新する（容量・プログレスバー）
     */
    private void updateStorageInfo() {

        // Redraws both capacity displays and then reloads the list, so every caller also triggers
        // a list refresh.
        SharedPreferences sp = getSharedPreferences("sd_status_pref", MODE_PRIVATE);
        // (1)	表示部分の文字列を取得する。
        String freeMessage = null;
        // 内部ストレージサイズ情報を取得
        long internalAvaiableSize = getInternalAvailableSize();
        long internalCapacitySize = getInternalCapacitySize();

        freeMessage = getString(R.string.main_rest);
        ((TextView) findViewById(R.id.textRestCaption)).setText(freeMessage);
        freeMessage = getString(R.string.unit_disc);
        // Used space is capacity minus free, both in whole megabytes; for example, 64,000,000,000
        // bytes in total with 16,000,000,000 free gives 45776 and 15258.
        String humanInternalFreeSpace = String.format(freeMessage, Long.toString((internalCapacitySize-internalAvaiableSize) / (1024 * 1024)) , Long.toString(internalAvaiableSize / (1024 * 1024)));
        ((TextView) findViewById(R.id.header_left_info)).setText(humanInternalFreeSpace);
        final ProgressBar internalProgress = (ProgressBar) findViewById(R.id.gameData_progress1);

        // Percentage in use; in the same example, 48,000,000,000 × 100 / 64,000,000,000 = 75.
        internalProgress.setProgress((int) Math.ceil((internalCapacitySize-internalAvaiableSize)*100/internalCapacitySize));


        // SDカード情報
        long externalAvailableSize= getExternalAvailableSize();

        // The SD section is shown only when free space is known and a second external directory
        // exists; -1 hides it and shows the capacity warning instead.
        if(externalAvailableSize != -1) {
            if (getSdPath() != null) {
                long externalCapacitySize = getExternalCapacitySize();
                freeMessage = getString(R.string.unit_disc);
                String humanExternalFreeSpace = String.format(freeMessage, Long.toString((externalCapacitySize - externalAvailableSize)/(1024*1024)),Long.toString(externalAvailableSize /(1024*1024)));
                //SDカード使用率
                final ProgressBar externalProgress=(ProgressBar)findViewById(R.id.gameData_progress2);
                externalProgress.setProgress((int)Math.ceil((externalCapacitySize-externalAvailableSize)*100/externalCapacitySize));

                //表示処理
                findViewById(R.id.storage_2_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.capacityRest_2).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.header_right_info)).setText(humanExternalFreeSpace);
                findViewById(R.id.header_right_info).setVisibility(View.VISIBLE);
                findViewById(R.id.gameData_progress2).setVisibility(View.VISIBLE);
                findViewById(R.id.capacityWarn).setVisibility(View.GONE);
            }

        }else{
            findViewById(R.id.storage_2_layout).setVisibility(View.GONE);
            findViewById(R.id.gameData_progress2).setVisibility(View.GONE);
            findViewById(R.id.capacityWarn).setVisibility(View.VISIBLE);
            findViewById(R.id.header_sd_prompt).setVisibility(View.GONE);

        }

        // The SD prompt is visible only when a card is usable and the SD preference is off.
        if(sp.getBoolean("sd_card_flag", false)) {
            // SDカードに対応している場合
            findViewById(R.id.header_sd_prompt).setVisibility(View.GONE);
        } else if(externalAvailableSize == -1) {
            findViewById(R.id.header_sd_prompt).setVisibility(View.GONE);
        }else{
            findViewById(R.id.header_sd_prompt).setVisibility(View.VISIBLE);
        }
        // Every storage refresh also starts a full list reload.
        additionalDataIntegrity();
    }

    static private String getFileNameFromUriString(String uriString) {
        // Returns the text after the last '/'; for "a/b/c" the result is "c", and a string without
        // '/' comes back whole, since lastIndexOf gives -1.
        int idx = uriString.lastIndexOf('/');
        int length = uriString.length();
        String res = uriString.substring(idx + 1, length);
        return res;
    }

    /**
     * ExtraDataFileクラスを許可されたストレージ上のデータから読み込む<br>
     * ロケーションタイプは2（外部ストレージアクセス）が設定される
     */
    public ExtraDataFile readMetaDataOnExternalStrage(DocumentFile rootDirectory) throws FileNotFoundException {
        ExtraDataFile extraData = null;

        // Returns null when the folder has no metadata file.
        DocumentFile flagDocument = rootDirectory.findFile(AppFlags.metaFileName);
        if(flagDocument == null) {
            return null;
        }

        BufferedInputStream in = new BufferedInputStream(getContentResolver().openInputStream(flagDocument.getUri()));


        byte[] bytes = null;
        try {
            bytes = new byte[in.available()];
            in.read(bytes);
        } catch (IOException e) {
            Logger.logException(e);
        }


        String[] dataArray;
        try {
            // Only the first line of the decrypted text is used, split on tabs: fields 0 to 6 are
            // required, and field 7 is an optional retry count.
            dataArray = AesCipher.decryptWithIv("REPLACE_WITH_KEY", bytes, rootDirectory).split("\n")[0].split("\t", 0);

            int retryCount =0;

            // リトライ回数が含まれない形式の場合は0
            if (dataArray.length > 7) {
                retryCount = Integer.parseInt(dataArray[7]);
            }

            // Storage type 2 and the granted tree URI mark the item as living in the granted
            // storage; the folder name stands in the path position.
            extraData = new ExtraDataFile(
                    dataArray[0],
                    dataArray[1],
                    Integer.parseInt(dataArray[2]),
                    dataArray[3],
                    rootDirectory.getName(),
                    dataArray[4],
                    dataArray[5],
                    Long.parseLong(dataArray[6]),
                    retryCount,
                    2,
                    snwExternalStorageManager.getPermittedUri()
            );

        } catch (InvalidKeyException e) {
            Logger.logException(e);
        } catch (IllegalBlockSizeException e) {
            Logger.logException(e);
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        } catch (BadPaddingException e) {
            Logger.logException(e);
        } catch (NoSuchPaddingException e) {
            Logger.logException(e);
        } catch (InvalidAlgorithmParameterException e) {
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            try {
                // The stream is closed in finally whatever the outcome; a close failure is
                // ignored.
                in.close();
            } catch (IOException e) {
                // 無視する
            }
        }

        return extraData;
    }
    /**
     * ExtraDataFileクラスをストレージのデータから読み込む<br>
     * ロケーションタイプは外部ストレージなら3、内部ストレージなら1が設定される
     * @param filePath 追加データの存在するディレクトリ
     * @return 追加データ情報
     */
    public ExtraDataFile readMetaDataOnExternalStrage(String filePath, boolean isExternal){

        ExtraDataFile extraData = null;
        FileInputStream in = null;

        // A missing metadata file gives null rather than an exception.
        try {
            in = new FileInputStream(new File(filePath + AppFlags.metaFileName));
        } catch (FileNotFoundException e) {
            return null;
        }

        byte[] bytes = null;
        try {
            bytes = new byte[in.available()];
            in.read(bytes);
        } catch (IOException e) {
            Logger.logException(e);
        }


        String[] dataArray;
        try {
            dataArray = AesCipher.decryptWithIv("REPLACE_WITH_KEY", bytes, DocumentFile.fromFile(new File(filePath))).split("\n")[0].split("\t", 0);

            int retryCount =0;

            // リトライ回数が含まれない形式の場合は0
            if (dataArray.length > 7) {
                retryCount = Integer.parseInt(dataArray[7]);
            }

            // Storage type 3 for the external base path and 1 for the internal one; the full
            // folder path is stored, and no tree URI is attached.
            extraData = new ExtraDataFile(
                    dataArray[0],
                    dataArray[1],
                    Integer.parseInt(dataArray[2]),
                    dataArray[3],
                    filePath,
                    dataArray[4],
                    dataArray[5],
                    Long.parseLong(dataArray[6]),
                    retryCount,
                    isExternal?3:1,
                    null
            );

        } catch (InvalidKeyException e) {
            Logger.logException(e);
        } catch (IllegalBlockSizeException e) {
            Logger.logException(e);
        } catch (NoSuchAlgorithmException e) {
            Logger.logException(e);
        } catch (BadPaddingException e) {
            Logger.logException(e);
        } catch (NoSuchPaddingException e) {
        } catch (InvalidAlgorithmParameterException e) {
            Logger.logException(e);
        } catch (IOException e) {
            Logger.logException(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Logger.logException(e);
            }
        }

        return extraData;
    }

    /**
     * プログレスリスナーの実装
     */
    public class MoveProgressListener implements RecoverySystem.ProgressListener {
        private int max;
        private int current;
        @Override
        public void onProgress(int progress) {
            // Each call adds its value to the running total, so progress arrives as increments
            // rather than as positions.
            this.current += progress;
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    // Percent of max, floored and capped at 100; for max 200 and a total of 50,
                    // the bar shows 25.
                    moveProgressDialog.setProgress((int)Math.floor(Math.min(current*100f/max, 100)));
                }
            });
        }

        /**
         * 最大
         */
        public void setMax(int max) {
            // Clamped to at least 1 so the percentage never divides by zero; the dialog's own
            // maximum is always 100, since the bar shows a percentage.
            this.max = Math.max(max, 1);
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    moveProgressDialog.setMax(100);
                }
            });
        }

        /**
         * カウントをリセットする
         */
        public void clear() {
            // Resets the total and the max before a new move, so values from an earlier move do
            // not carry over.
            this.current = 0;
            setMax(1);
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    moveProgressDialog.setProgress(0);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // The storage manager handles its own request codes and returns true for them; other
        // results go to the superclass.
        if(snwExternalStorageManager.onActivityResult(request, result, data)){
            snwExternalStorageManager.getPermittedUri();
            return;
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * ListViewを取得します。
     * @return
     */
    public ListView getListView() {
        return listView;
    }

    /**
     * リストビューを設定します。
     * @param listView  ListView
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * @return sdcard
     */
    public Uri getSdPath() {
        // 外部ストレージの情報を取得
        File[] files = getApplicationContext().getExternalFilesDirs(null);
        Uri sdCardPath = null;

        Log.d("getSdPath","files.length:"+files.length);

        // With one directory or fewer there is no secondary storage, and null is returned.
        if (files.length <= 1) {
            return null;
        } else {

            try {
                // Index 1 is the secondary storage's app directory; its filesystem path is wrapped
                // as a Uri.
                sdCardPath = Uri.parse(files[1].getAbsolutePath());
                return sdCardPath;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Posts a move log entry and makes a calling thread other than the UI thread wait for it;
     * returns the response body, or null if no 200 response arrives within 60 seconds or the caller
     * is the UI thread. The state is 0 at move start, 1 on failure and 2 on success.
     */
    public static String requestLogPost(final int state){
            // Reset before the request starts, so a failed request cannot return an older body.
            recipt_post_result = null;
            request_sync_flag = true;

            new RunnableTask<Void>() {

                @Override
                protected Runnable doInBackground(Void... params) {

                    Runnable callback = new Runnable() {
                        @Override
                        public void run() {

                        }
                    };

                    try {
                        // Both time fields use this pattern, formatted in the device's default
                        // time zone.
                        SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String contents = null;
                        contents = FileHelper.readFirstLine(getFileNameFromUriString(ApiUrls.headerFooterApiUrl));
                        String userId = TextUtils.isEmpty(contents)? "" : "";
                        if(contents != null && !TextUtils.isEmpty(contents)) {
                            try {
                                final JSONObject json = new JSONObject(contents);
                                JSONObject data = json.getJSONObject("header").getJSONObject("data");
                                if(data.has("member_id")) {
                                    userId = Integer.toString(data.getInt("member_id"));
                                }
                            } catch (JSONException e) {
                                userId = "";
                            }
                        }

                        Map<String, String> output_param = new HashMap<String, String>();

                        /* POST方式*/
                        output_param.put(DEVICE, Build.MODEL);
                        output_param.put(MEMBER_ID, userId);

                        // Reads the static extraData; if it is null, the outer catch logs the
                        // error and no POST is sent.
                        output_param.put(GAME_ID, extraData.getId());
                        // data_type is "1" for items in state 1 and "0" otherwise.
                        output_param.put(DATA_TYPE, (extraData.getState() == 1)?"1":"0");
                        output_param.put(MOVE_START, dateFormat.format(current_mv_start_time));
                        String time = "";


                        // The start entry (state 0) sends an empty end time; failure and success
                        // entries send the current time.
                        if(state != 0){
                            time = dateFormat.format(System.currentTimeMillis());
                        }
                        output_param.put(MOVE_END, time);
                        output_param.put(MOVE_TYPE,(moveType == 1)?"0":"1" );
                        // State 0 is sent as "0" and 1 as "1"; any other value, including 2, is
                        // sent as "2".
                        output_param.put(MOVE_OUTPUT_TYPE,(state == 0)?"0":(state ==1)?"1":"2" );

                        Logger.debug("POST = " + output_param.toString());

                        HttpFetcher fetcher = new HttpFetcher(URL_LOG_POST, output_param);
                        fetcher.usePostMethod();
                        fetcher.setUserAgent(UserAgentProvider.getInstance().buildUserAgent());

                        try {
                            HttpResult result = fetcher.download();
                            if (result == null) {
                                Logger.warn("Output Log response NULL");
                                return null;
                            }

                            if (result.getStatusCode() == 200) {

                                // The body is stored before the flag is cleared, so a waiting
                                // caller that sees the flag cleared can read it.
                                recipt_post_result = new String(result.getBody());
                                Logger.debug("REQUEST : " + recipt_post_result);

                            }else{
                                Logger.warn("Output Log response ERROR " + result.getStatusCode());
                                return null;
                            }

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
                    }catch (Exception e) {
                        Logger.warn("ERROR " + e.toString());
                        return null;
                    } finally {
                        // A failure also ends the caller's wait; the body is set only after a 200.
                        request_sync_flag = false;
                    }

                    // The returned runnable has an empty body; the outcome is passed only through
                    // the static fields.
                    return callback;
                }
            }.execute();

        //60秒間、返答を保留する
        long start_sync_time = System.currentTimeMillis();
        // Busy-waits on a calling thread other than the UI thread until the background request
        // clears the flag.
        while(request_sync_flag && Looper.myLooper() != Looper.getMainLooper()){

            // 1000 × 6 × 10 = 60,000 ms; the loop spins without sleeping until the flag clears or
            // this limit passes.
            if(System.currentTimeMillis() - start_sync_time >= 1000*6 * 10){//60 seconds
                break;
            }
        }

        // A flag that is still set means the wait timed out or was skipped on the UI thread.
        if(!request_sync_flag){
            //リクエスト成功時！ストリングを返す
            return recipt_post_result;

        }else{
            //リクエストタイムアウト時！Null値を返す。
            return null;
        }
    }
}
