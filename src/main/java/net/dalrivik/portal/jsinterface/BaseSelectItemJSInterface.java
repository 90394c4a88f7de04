/*
 * JavaScript bridge for item-selection pages. finish, cancel, playGame and goTo are queued on the
 * UI thread and return at once. The item list and game transaction id are returned synchronously
 * from the calling thread.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.BaseSelectItemActivity;

public class BaseSelectItemJSInterface extends JSInterface {

	private BaseSelectItemActivity activity;

	public BaseSelectItemJSInterface(BaseSelectItemActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	@JavascriptInterface
	public void finish() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.finish();
			}
		});
	}

	@JavascriptInterface
	public void cancel() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.cancel();
			}
		});
	}

	@JavascriptInterface
	public void playGame() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.playGame();
			}
		});
	}

	@Override
	@JavascriptInterface
	public void goTo(final String mode) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.goTo(mode);
			}
		});
	}

	@JavascriptInterface
	public String getAppItemList() {
		return activity.getAppItemList();
	}

	@JavascriptInterface
	public String getGameTransactionId() {
		return activity.getGameTransactionId();
	}
}
