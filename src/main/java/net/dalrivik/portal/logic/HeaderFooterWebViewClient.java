/*
 * Handles a WebView that may show only pages whose URL contains /header or /footer. It syncs
 * cookies after every load. When AppFlags.useHttpAuth is set, it answers HTTP auth challenges from
 * stored credentials. On a load error it hides both bars and shows a bundled asset page.
 */
package net.dalrivik.portal.logic;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dalrivik.portal.activity.BasePortalActivity;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.model.AppFlags;

public class HeaderFooterWebViewClient extends WebViewClient {
	private BasePortalActivity activity;

	public HeaderFooterWebViewClient(BasePortalActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Cookies are synced only after a page finishes loading.
		super.onPageFinished(view, url);
		
		// sync cookie after page loading is completed
		CookieSyncManager.getInstance().sync();

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// Only delegates to the default; nothing is done per page on start.
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		((WebActivity) activity).goneHeader();
		((WebActivity) activity).goneFooter();
		
		// Assumes the activity is a WebActivity; hides header and footer, then shows a bundled
		// page.
		view.loadUrl("file:///android_asset/0-0-0-0.html");
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		// Uses only credentials already stored in the WebView; without a stored pair the request
		// gets no answer.
		if (AppFlags.useHttpAuth) {
			// The pair is looked up for the requesting host and realm, so credentials saved for
			// another server are never offered.
			String[] usernamePassword = view.getHttpAuthUsernamePassword(host,
					realm);
			// The length check guards both index reads; any result other than exactly two entries
			// also leaves the challenge unanswered.
			if (usernamePassword != null && usernamePassword.length == 2) {
				handler.proceed(usernamePassword[0], usernamePassword[1]);
			}
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// Keeps the platform's default handling of certificate errors, which cancels the load.
		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Only URLs containing "/header" or "/footer" get default handling; returning true cancels
		// every other navigation.
		if (url.indexOf("/header") != -1 || url.indexOf("/footer") != -1) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		return true;
	}

}
