/*
 * Routes an app launch request to the web screen. Input validation checks app_id and package_name,
 * then looks at the download state: when the downloader is flagged as showing and a download
 * service exists, a dialog is shown and its button finishes this activity. Otherwise a stale flag
 * is cleared, a URL is built from app_id, and WebActivity is started with it before this activity
 * finishes with RESULT_OK.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.R;
import net.dalrivik.portal.logic.AppLauncher;
import net.dalrivik.portal.model.PrefStore;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.util.DialogUtil;

public class AppTopActivity extends BasePortalActivity {

    private AlertDialog bootErrorDialog;
    private DownloadService downloadService;

    private static final String[] inExtraKeys = {
            "app_id",
            "package_name"
    };
    private static final String[] outExtraKeys = {
            "url"
    };
    Intent mOutputIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 下载进行中时显示的启动错误对话框
        bootErrorDialog = DialogUtil.createDialog(
                this,
                getString(R.string.case_download_now),
                getString(R.string.ok),
                getString(R.string.do_wait),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppTopActivity.this.finish();
                    }

                });
        // The dialog must exist before this call, because the base onCreate runs input validation
        // and calls onInputValidateComplete, which may show it.
        super.onCreate(savedInstanceState);

    }

    @Override
    protected List<Tuple> getInput() {
        List<Tuple> inputTuple = new ArrayList<Tuple>();
        inputTuple.add(new Tuple(getIntent(), inExtraKeys));

        return inputTuple;
    }

    @Override
    protected void onInputValidateComplete(int result) {
        if (result != Activity.RESULT_OK) return;

        // A true flag alone is not enough; the dialog appears only when a download service also
        // exists.
        boolean downloaderShowing = new PrefStore("DownloadActivity", this).getBoolean(
                "DOWNLOADER_SHOWING", false);
        downloadService = WebActivity.getDownloadService();
        if (downloaderShowing && downloadService != null)
            bootErrorDialog.show();
        else {
            // With no service the flag is stale, so it is reset before launching.
            if (downloadService == null)
                new PrefStore("DownloadActivity", this).putBoolean(
                        "DOWNLOADER_SHOWING", false);
            // Falls back to -1 when app_id is absent.
            int appId = getIntent().getIntExtra("app_id", -1);
            AppLauncher appManager = new AppLauncher(this);
            String url = appManager.getMachineIdUrl(appId);
            // mOutputIntent is assigned before finish(RESULT_OK) because that finish validates
            // getOutput, which reads the url extra of this intent.
            startActivity(mOutputIntent = makeIntentForWebActivity(url));
            finish(Activity.RESULT_OK);
        }
    }

    @Override
    protected void onOutputValidateComplete(int result) {

    }

    @Override
    protected List<Tuple> getOutput() {
        List<Tuple> outputTuple = new ArrayList<Tuple>();

        // On the dialog path mOutputIntent stays null; that finish is RESULT_CANCELED, so this
        // tuple is not validated.
        outputTuple.add(new Tuple(mOutputIntent, outExtraKeys));

        return outputTuple;
    }

}
