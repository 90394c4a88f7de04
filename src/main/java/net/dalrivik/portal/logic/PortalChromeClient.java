/*
 * WebView chrome client that tracks page-load progress, runs registered start and finish
 * listeners, and can show a spinner dialog while loading. It also replaces JavaScript alert and
 * confirm boxes with native dialogs, and forwards file-chooser requests to the activity. A load
 * counts as started when progress drops below the last value, and as finished when it reaches 100
 * from below. Each listener receives its index in its list, which is also the handle returned by
 * addFinishListener.
 */
package net.dalrivik.portal.logic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import net.dalrivik.portal.R;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.Logger;

public class PortalChromeClient extends WebChromeClient {
	/**
	 * Static so the activity's result handling can deliver the chosen files; it holds only one
	 * pending chooser at a time.
	 */
	public static ValueCallback<Uri[]> filePathCallback;

	public interface IndexedRunnable {
		public void run(int listener_id);
	}

	private Activity activity;
	private ProgressDialog progressDialog;
	private boolean showLoading = false;
	/**
	 * Starts at 100, so the first report below 100 counts as a load start.
	 */
	private int lastProgress = 100;
	private long lastChangeTime;

	private List<IndexedRunnable> startListeners = new ArrayList<IndexedRunnable>();
	private List<IndexedRunnable> finishListeners = new ArrayList<IndexedRunnable>();

	public PortalChromeClient(Activity activity) {
		this.activity = activity;
	}

	private void onProgressStart(WebView view, int newProgress) {
		this.lastChangeTime = System.currentTimeMillis();

		// Run each start-listeners
		for (int i = 0; i < startListeners.size(); i++) {
			IndexedRunnable listener = startListeners.get(i);
			if (listener != null) {
				listener.run(i);
			}
		}

		// With loading shown, the finish listeners run from the dialog's dismiss, which covers
		// both load completion and the user cancelling the spinner.
		if (showLoading) {
			if (this.progressDialog != null) {
				// Dismissing the old dialog fires its own dismiss listener, so the finish
				// listeners run for the replaced load too.
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(true);
			progressDialog.show();

			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					for (int i = 0; i < finishListeners.size(); i++) {
						IndexedRunnable listener = finishListeners.get(i);
						if (listener != null) {
							listener.run(i);
						}
					}

				}
			});
		}
	}

	private void onProgressFinish(WebView view, int newProgress) {
		// Without the dialog the listeners run here directly; with showLoading set, they run from
		// the dialog's dismiss listener instead.
		if (!this.showLoading) {
			// Run each finish-listeners
			for (int i = 0; i < finishListeners.size(); i++) {
				IndexedRunnable listener = finishListeners.get(i);
				if (listener != null) {
					listener.run(i);
				}
			}
		}
		if (this.progressDialog != null) {
			progressDialog.dismiss();
		}

		if (this.lastChangeTime != 0) {
			this.lastChangeTime = 0;
		}
	}

	/**
	 * Add(Register) finish-listener
	 */
	public int addFinishListener(IndexedRunnable listener) {
		synchronized (this.finishListeners) {
			this.finishListeners.add(listener);

			// The returned index is the handle for setFinishListener and the value passed to run.
			return finishListeners.size() - 1;
		}
	}

	public int setFinishListener(IndexedRunnable listener, int index) {
		synchronized (this.finishListeners) {
			// index must already exist, or List.set throws IndexOutOfBoundsException; setting null
			// switches that slot off without shifting the others.
			this.finishListeners.set(index, listener);
		}

		return index;
	}

	public void setShowLoading(boolean showLoading) {
		this.showLoading = showLoading;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		Logger.log("onJsAlert");
		// One specific alert text from the page gets a reload prompt instead of the plain alert
		// dialog.
		if (TextUtils.equals(message, activity.getString(R.string.unrecognized_button_id))) {
			DialogUtil.showDialogWithButtons(activity, activity.getString(R.string.something_went_wrong_at_portal),
					activity.getString(R.string.unrecognized_portal_reload), activity.getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					}, null, null, null, null);
		} else {
			DialogUtil.showAlertDialog(activity, activity.getString(R.string.js_alert_message), message,
					activity.getString(R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					});

		}
		// Returning true means this client handles the alert; the page's script waits until
		// result.confirm is called from the button.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		Logger.log("onJsConfirm");
		DialogUtil.showConfirmDialog(activity, activity.getString(R.string.js_alert_message), message,
				activity.getString(R.string.yes), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}, activity.getString(R.string.no), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// Activity.setProgress uses a 0 to 10000 scale, so the WebView's 0 to 100 is multiplied by
		// 100.
		activity.setProgress(newProgress * 100);

		// e.g. last 100, new 10 starts a load; 10 to 60 does nothing; 60 to 100 finishes it.
		if (newProgress < this.lastProgress) {
			onProgressStart(view, newProgress);
		} else if (newProgress == 100 && this.lastProgress != 100) {
			onProgressFinish(view, newProgress);
		}
		this.lastProgress = newProgress;
		View root = activity.findViewById(R.id.root);
		ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progress);
		progressBar.setProgress(newProgress);
		// The R.id.root view is shown while loading and hidden once progress reaches 100.
		if (newProgress == 100) {
			root.setVisibility(View.GONE);
		} else {
			root.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
			WebChromeClient.FileChooserParams fileChooserParams) {
		// A chooser still pending is answered with null, as cancelled, before it is replaced, so
		// WebView is not left waiting on it.
		if (PortalChromeClient.filePathCallback != null) {
			PortalChromeClient.filePathCallback.onReceiveValue(null);
		}
		PortalChromeClient.filePathCallback = filePathCallback;
		Intent intent = fileChooserParams.createIntent();
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

		// The selection comes back through the activity's result handling with request code 200.
		activity.startActivityForResult(intent, 200);

		return true;
	}
}
