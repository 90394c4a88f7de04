/*
 * JavaScript bridge for the app menu page. Icon, remaining time and trial flag are answered
 * synchronously on the calling thread. Menu selection, current result and close are posted to the
 * UI thread and return before the activity acts on them.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.AppMenuActivity;
import net.dalrivik.portal.logic.AppLauncher;

public class AppMenuJSInterface extends JSInterface {

	private AppMenuActivity activity;
	private AppLauncher appManager;

	public AppMenuJSInterface(AppMenuActivity activity) {
		super(activity);
		this.activity = activity;
		// Each bridge builds its own AppLauncher from the same activity; it is used only to
		// produce the last played app's icon.
		this.appManager = new AppLauncher(activity);
	}

	@Override
	@JavascriptInterface
	public String getAppIconString() {
		// Chains the two AppLauncher calls: the package from getLastPlayAppPackage is passed to
		// getActivityIconDataUri, and that string is returned to the script.
		return appManager.getActivityIconDataUri(appManager.getLastPlayAppPackage());
	}

	@JavascriptInterface
	public long getRemainingPalyTime() {
		return activity.getRemainingPalyTime();
	}

	@JavascriptInterface
	public boolean getTrialFlag() {
		return activity.getTrialFlag();
	}

	@JavascriptInterface
	public void selectMenu(final String menuName) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.selectMenu(menuName);
			}
		});
	}

	@JavascriptInterface
	public void currentResult() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.currentResult();
			}
		});
	}

	@JavascriptInterface
	public void close() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.close();
			}
		});
	}

}
