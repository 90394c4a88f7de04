/*
 * Item selection screen shown before a game starts, loaded from a bundled HTML asset. Input
 * requires game_transaction_id, which is copied into the inherited field before base validation
 * runs. The back key finishes directly during the tutorial. Otherwise it shows a confirmation
 * whose OK hands control to the page's own backKeyFunc. downloadFigureData shows a non-cancellable
 * progress dialog and downloads figure data in the background. It then always calls playGame,
 * whether the download succeeded or not. selectFriend leaves with RESULT_CANCELED.
 */
package net.dalrivik.portal.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RecoverySystem;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.R;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.jsinterface.StartingSelectItemJSInterface;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.Tuple;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.Logger;

public class StartingSelectItemActivity extends BaseSelectItemActivity {

	// 開始時にもらうパラメータ
	private static final String[] inExtraKeys = { "game_transaction_id", };

	/**
	 * Static handle to the running download. It is set to null on completion or cancellation, so a
	 * non-null value means a download is in flight.
	 */
	private static AsyncTask<Void, Void, Boolean> figureDownloadTask = null;

	private boolean tutorial_flag = false;

	static void setFigureDownloadTask(
			AsyncTask<Void, Void, Boolean> figureDownloadTask) {
		StartingSelectItemActivity.figureDownloadTask = figureDownloadTask;
	}

	public void backKeyFunc() {
		WebView webView = this.mWebView;
		if (null != webView) {
			// The try/catch logs to the page console when the page defines no backKeyFunc, instead
			// of raising a script error.
			webView.loadUrl("javascript:try{backKeyFunc();}catch(e){console.log(e);}");
		}
	}

	@Override
	public void cancel() {
		// Display cancel message to customer.
		itemNoUseDialog = DialogUtil
				.createConfirmDialog(StartingSelectItemActivity.this, "",
						getString(R.string.msg_alert_dialog_start_cancel),
						getString(R.string.btn_ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Both buttons clear the occupied flag, and only OK goes on to the
								// page's back handling.
								occupiedItemUseDDialog = false;
								backKeyFunc();
							}
						},
						getString(R.string.btn_no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								occupiedItemUseDDialog = false;

							}
						});
		itemNoUseDialog.show();

	}

	public void downloadFigureData() {
		Logger.debug("download figureData start");
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
		// thread, so the dialog is created before the download starts.
		figureDownloadTask = new AsyncTask<Void, Void, Boolean>() {
			private CustomProgressDialog waitProgressDialog;
            ExtraDataManager figureDownloader;

			@Override
			protected void onCancelled() {
				StartingSelectItemActivity.setFigureDownloadTask(null);
				super.onCancelled();

                // figureDownloader is assigned in doInBackground. The flag asks the downloader to
                // stop.
                figureDownloader.setCancelled(true);
				waitProgressDialog.dismiss();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

                waitProgressDialog = new CustomProgressDialog(
                        StartingSelectItemActivity.this);
				// Not cancellable, so the user cannot dismiss it while the download runs.
				waitProgressDialog.setCancelable(false);
				waitProgressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... params) {

                figureDownloader = new ExtraDataManager(
                        StartingSelectItemActivity.this);
                figureDownloader.setDownloadListener(new RecoverySystem.ProgressListener() {

                    @Override
                    public void onProgress(int progress) {
                    }
                });
                try {
                    figureDownloader.downloadFigureData();
				} catch (IOException e) {
					Logger.error(e);
				}
				// Always false, and onPostExecute ignores the value, so an IOException is only
				// logged.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				super.onPostExecute(aBoolean);

				waitProgressDialog.dismiss();
				setFigureDownloadTask(null);
				// The game starts even when the download failed.
				playGame();
			}
		};

		figureDownloadTask.execute();
		// execute returns immediately, so this logs before the download has finished.
		Logger.debug("download figureData end");
	}

	@Override
	protected List<Tuple> getInput() {
		List<Tuple> input = new ArrayList<Tuple>();
		input.add(new Tuple(getIntent(), inExtraKeys));

		return input;
	}

	@Override
	protected JSInterface getJSInterface() {
		return new StartingSelectItemJSInterface(this);
	}

	@Override
	public String getNegativeButtonString() {

		return getString(R.string.btn_decide);
	}

	@Override
	protected String getUrl() {
		return "file:///android_asset/2-3-3-1-3.html";
	}

	@Override
	public boolean itemFlagOn() {
		// Reports success without storing anything, unlike the playing screen.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onInputValidateComplete(int resultCode) {
		// Taken before super so the value is already set while validation runs.
		gameTransactionId = getIntent().getStringExtra(
				"game_transaction_id");
		Logger.debug(" gameTransactionId =>" + gameTransactionId);
		super.onInputValidateComplete(resultCode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The tutorial flag comes from setStartTutorialFlag. While it is set, back skips the
			// confirmation.
			if (tutorial_flag) {
				finish();
			} else {
				cancel();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void selectFriend() {
		finish(RESULT_CANCELED);
	}

	public void setStartTutorialFlag(boolean flag) {
		tutorial_flag = flag;
	}

	/**
	 * Inner class, so each dialog keeps a reference to this activity. The layout comes from
	 * progressbar with a custom theme.
	 */
	public class CustomProgressDialog extends Dialog {

		public CustomProgressDialog(Context context) {
			super(context, R.style.CustomProgressDialogTheme);
			setContentView(R.layout.progressbar);
		}

	}
}
