/*
 * JavaScript bridge bound to AnotherAppShopActivity. It adds the shop-page entry points shopClose
 * and itemFlagOn to the methods inherited from JSInterface.
 */
package net.dalrivik.portal.jsinterface;

import android.webkit.JavascriptInterface;

import net.dalrivik.portal.activity.AnotherAppShopActivity;
import net.dalrivik.portal.util.Logger;

public class AnotherAppShopJSInterface extends JSInterface {

	private AnotherAppShopActivity activity;

	public AnotherAppShopJSInterface(AnotherAppShopActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@JavascriptInterface
	public void shopClose() {
		Logger.debug("");

		activity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void itemFlagOn() {
	}

}
