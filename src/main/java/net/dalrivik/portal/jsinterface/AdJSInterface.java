/*
 * Bridge that lets the ad page's JavaScript set the AdActivity display time; the call is posted to
 * the UI thread and returns at once.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.AdActivity;

public class AdJSInterface extends JSInterface {

	private AdActivity activity;

	public AdJSInterface(AdActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@JavascriptInterface
	public void setDisplayTime(final int second) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.setDisplayTime(second);
			}
		});
	}

}
