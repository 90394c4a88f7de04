/*
 * Fetches a URL by HTTP GET on a background thread and keeps the server's clock time from the
 * response Date header. executeApi makes one attempt. doInBackground repeats it while the result
 * is null. The task result is the body text of a 200 response, or null.
 */
package net.dalrivik.portal.logic;

import android.content.Context;
import android.os.AsyncTask;

import net.dalrivik.portal.model.HttpFetcher;
import net.dalrivik.portal.model.HttpResult;
import net.dalrivik.portal.model.UserAgentProvider;
import net.dalrivik.portal.util.DialogUtil;
import net.dalrivik.portal.util.Logger;

public class ApiTask extends AsyncTask<String, Integer, String> {

	/**
	 * Overwritten by every attempt that gets a response, from the parsed Date header; stays 0
	 * until then.
	 */
	public long server_time = 0;
	Context mContext;

	public ApiTask(Context context) {
		mContext = context;
	}

	protected String executeApi(String url) {
		Logger.log("");
		String resultText = null;
		// When offline this returns null without a request, and doInBackground counts that as a
		// failed attempt.
		if (!ConnectivityChecker.getInstance().isConnected()) {
			return resultText;
		}
		HttpFetcher fetcher = new HttpFetcher(url);
		
		fetcher.useGetMethod();

		UserAgentProvider uap = UserAgentProvider.getInstance();
		uap.loadUaKey(null);
		String ua = uap.buildUserAgent();

		fetcher.setUserAgent(ua);

		try {
			HttpResult result = fetcher.download();

			Logger.log(result.getHeader(
					"Date"));
			
			server_time = DialogUtil.parseHttpDate(
					result.getHeader("Date"),
					"EEE, dd MMM yyyy HH:mm:ss Z");
			
			Logger.log("server_time:"+server_time);
			

			// A non-200 response still updates server_time but yields null, so doInBackground
			// tries again.
			if (result.getStatusCode() == 200) {
				resultText = new String(result.getBody());
			}
		} catch (Exception e) {
			Logger.log(""+e);
		}

		return resultText;
	}

	protected static final int RETRY_MAX = 3;

	@Override
	protected String doInBackground(String... params) {
		String resultText = null;
		int count = 0;
		// count++ is a post-increment, so attempts run with count 0, 1 and 2: at most RETRY_MAX =
		// 3 calls, fewer if one returns text.
		while (resultText == null && count++ < RETRY_MAX) {
			resultText = executeApi(params[0]);
		}
		
		
		return resultText;
	}

	@Override
	protected void onPostExecute(String resultText) {
		
	}
}
