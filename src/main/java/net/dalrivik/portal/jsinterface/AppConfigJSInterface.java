/*
 * JavaScript bridge for the app configuration page. Config reads, the tablet check and saves are
 * answered synchronously on the calling thread, while goTo is posted to the UI thread.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.AppConfigActivity;

public class AppConfigJSInterface extends JSInterface {

	private AppConfigActivity activity;

	public AppConfigJSInterface(AppConfigActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@JavascriptInterface
	public String getConfig() {
		return activity.getConfig();
	}

	@JavascriptInterface
	public boolean isTablet() {
		return activity.isTablet();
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
	public boolean saveConfig(String config) {
		// The activity's boolean result goes straight back to the calling script, so the page
		// learns the save outcome within the same call.
		return activity.saveConfig(config);
	}

}
