/*
 * JavaScript bridge for the forced game-close confirmation. ok and cancel each pass the page's
 * confirmKind unchanged to the activity on the UI thread.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.ForceGameCloseActivity;

public class ForceGameCloseJSInterface extends JSInterface {

	private ForceGameCloseActivity activity;

	public ForceGameCloseJSInterface(ForceGameCloseActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@JavascriptInterface
	public void ok(final int confirmKind) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.ok(confirmKind);
			}
		});
	}

	@JavascriptInterface
	public void cancel(final int confirmKind) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.cancel(confirmKind);
			}
		});
	}
}
