/*
 * JavaScript bridge for the game-close page. gameClose, cancel and goTo are posted to the UI
 * thread and return at once. The app name, bonus entries, play entry, medal count, transaction id
 * and cancel-enabled flag are read from the activity synchronously and returned to the script.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.GameCloseActivity;

public class GameCloseJSInterface extends JSInterface {

	private GameCloseActivity activity;

	public GameCloseJSInterface(GameCloseActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@JavascriptInterface
	public void gameClose() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.gameClose();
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

	/**
	 * Overrides the inherited getAppName so the page sees this activity's app name.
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

	@JavascriptInterface
	public int getMedalCount() {
		return activity.getMedalCount();
	}

	@JavascriptInterface
	public String getGameTransactionId() {
		return activity.getGameTransactionId();
	}

	@JavascriptInterface
	public boolean getEnableCancelFlag() {
		return activity.getEnableCancelFlag();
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
}
