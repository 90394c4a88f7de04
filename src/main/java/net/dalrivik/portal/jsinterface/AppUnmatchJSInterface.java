/*
 * JavaScript bridge for AppUnmatchActivity. gameResume and gameClose are posted to the UI thread.
 * The app name, bonus entry list and play entry strings are read synchronously and returned to the
 * script.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.AppUnmatchActivity;

public class AppUnmatchJSInterface extends JSInterface {

	private AppUnmatchActivity activity;

	public AppUnmatchJSInterface(AppUnmatchActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@JavascriptInterface
	public void gameResume() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.gameResume();
			}
		});
	}

	@JavascriptInterface
	public void gameClose() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.gameClose();
			}
		});
	}

	/**
	 * Overrides the inherited getAppName so the page gets the name from this activity.
	 */
	@Override
	@JavascriptInterface
	public String getAppName() {
		return activity.getAppName();
	}

	@JavascriptInterface
	public String getBonusEntryList() {
		return activity.getBonusEntryList();
	}

	@JavascriptInterface
	public String getPlayEntry() {
		return activity.getPlayEntry();
	}
}
