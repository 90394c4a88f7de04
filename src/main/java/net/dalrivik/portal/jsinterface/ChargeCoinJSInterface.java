/*
 * JavaScript bridge for coin charging. dialog, cancel and chargeCoin are posted to the UI thread.
 * The peace amounts, the ratio and the peace-to-coin conversion are returned synchronously as
 * ints.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.ChargeCoinActivity;

import org.json.JSONArray;

public class ChargeCoinJSInterface extends JSInterface {

	private ChargeCoinActivity activity;

	public ChargeCoinJSInterface(ChargeCoinActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@JavascriptInterface
	public void dialog(final String title) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.dialog(title);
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
	public String getPeaceList() {
		// Wraps the activity's list in a JSONArray and returns its text, because the bridge hands
		// scripts strings and primitives rather than Java collections.
		return new JSONArray(activity.getPeaceList()).toString();
	}

	@JavascriptInterface
	public int peaceToCoin(int peace) {
		return activity.peaceToCoin(peace);
	}

	@JavascriptInterface
	public int getGivePeace() {
		return activity.getGivePeace();
	}

	@JavascriptInterface
	public int getPeace() {
		return activity.getPeace();
	}

	@JavascriptInterface
	public int getPeaceRatio() {
		return activity.getPeaceRatio();
	}

	@JavascriptInterface
	public void chargeCoin(final int peace) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.chargeCoin(peace);
			}
		});
	}
}
