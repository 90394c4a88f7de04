/*
 * JavaScript bridge that lets the current-result page ask CurrentResultActivity to go back; the
 * call is posted to the UI thread.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.CurrentResultActivity;

public class CurrentResultJSInterface extends JSInterface {
	 private final CurrentResultActivity activity;

	public CurrentResultJSInterface(CurrentResultActivity activity) {
		super(activity);
		this.activity = activity;
	}


	@JavascriptInterface
	public void goBackInJava() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.goBackInJava();
			}
		});
	}
}
