/*
 * Queries the portal status endpoint with this app's version code, the version name of the
 * "com.adobe.flashplayer" package and a portal id, then parses the JSON reply on a background
 * task. The background step only builds a Runnable that calls onComplete, onBadResponse or onError
 * on the callback, and the task is started with execute. fetchUserAgentKey does a bare GET of the
 * same URL and returns only the "k" field.
 */
package net.dalrivik.portal.logic;

import android.content.Context;
import android.webkit.WebView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.HttpException;
import net.dalrivik.portal.model.HttpFetcher;
import net.dalrivik.portal.model.HttpResult;
import net.dalrivik.portal.util.Logger;
import net.dalrivik.portal.util.RunnableTask;

import org.json.JSONObject;

/**
 * Status api for portal
 */
public class PortalStatusApi {
	public interface ApiCallback {
		public void onComplete(boolean isPortalNewest, boolean isFlashNewest,
				boolean isTargetDevice, boolean checkButton,
				String key, long serverAdLastUpdateTime);

		public void onError(Exception e);

		public void onBadResponse(HttpException e);
	}

	public static void checkPortalStatus(final Context context, final WebView view,
			final ApiCallback callback) {
				
		// doInBackground only gathers values; the callback itself is called from the Runnable it
		// returns.
		RunnableTask<Void> task = new RunnableTask<Void>() {
			@Override
			protected Runnable doInBackground(Void... params) {

				try {
					
					String json = requestPortalStatus(context, view);


					// A body containing the fixed maintenance notice becomes a 503 HttpException
					// even after a 200 status, so it reaches onBadResponse.
					if (json.indexOf("現在メンテナンス中です") != -1)
						throw new HttpException(503, json);



					JSONObject jsonObject = new JSONObject(json);

					final boolean portalIsNewest = jsonObject.getBoolean("portal_is_newest");
					final boolean flashIsNewest = jsonObject.getBoolean("flash_is_newest");
					final boolean targetDevice = jsonObject.getBoolean("target_device");
					// The "tablet" value is passed as the callback's checkButton argument.
					final boolean tablet = jsonObject.getBoolean("tablet");
					final String key = jsonObject.getString("k");
					// getInt limits the timestamp to int range before it is widened to long.
					final long jsUpdatedAt = jsonObject
							.getInt("js_updated_at");

					return new Runnable() {
						@Override
						public void run() {
							callback.onComplete(portalIsNewest, flashIsNewest,
									targetDevice,tablet,
									key,
									jsUpdatedAt);
						}
					};
				} catch (final HttpException e) {
					return new Runnable() {
						@Override
						public void run() {
							callback.onBadResponse(e);
						}
					};

				} catch (final Exception e) {
					return new Runnable() {
						@Override
						public void run() {
							callback.onError(e);
						}
					};
				}
			}
		};
		task.execute();
	}

	protected static String requestPortalStatus(Context context, WebView view)
			throws IOException, HttpException {
		AppLauncher loader = new AppLauncher(context);
		int portalVersion = loader.getVersionCode(context.getPackageName());
		// When that package is missing, flash_version is sent as "".
		String flashVersion = loader.getVersionName("com.adobe.flashplayer");
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("portal_version", Integer.toString(portalVersion));
		parameters.put("flash_version", flashVersion);
		
		if (AppFlags.SECOND_PORTAL_ID) {
			parameters.put("portal_id", "2");
		} else {
			parameters.put("portal_id", "1");
		}

		HttpFetcher fetcher = new HttpFetcher(ApiUrls.STATUS_URL, parameters);
		fetcher.useGetMethod();
		HttpResult result = fetcher.download();
		int statusCode = result.getStatusCode();
		// The body is read before the status check so it can be carried in the HttpException.
		String json = new String(result.getBody());
		if (statusCode != 200)
			throw new HttpException(statusCode, json);
		return json;
	}

	/**
	 * Sends no query parameters; returns null on a non-200 status or on any failure, such as a
	 * network error, bad JSON or a missing "k".
	 */
	public static String fetchUserAgentKey() {

		HttpFetcher fetcher = new HttpFetcher(ApiUrls.STATUS_URL);
		fetcher.useGetMethod();
		try {
			HttpResult result = fetcher.download();
			String key = null;

			int statusCode = result.getStatusCode();

			String json = new String(result.getBody());
			if (statusCode == 200) {
				JSONObject jsonObject = new JSONObject(json);
				key = jsonObject.getString("k");
				
				Logger.log("getUserAgentKey() key:"+key);
				
			}

			return key;
		} catch (Exception e) {
			
			Logger.error(e);

			return null;
		}
	}
}
