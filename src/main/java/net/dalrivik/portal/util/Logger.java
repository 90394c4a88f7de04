/*
 * Static wrappers that all write under the tag "Portal". Several methods write at the same level:
 * log and debug both write debug lines, and error(Throwable), exception and logException write the
 * same error line, so choosing between them does not change the output.
 */
package net.dalrivik.portal.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Static log calls over android.util.Log under one tag. Toasts are posted to the UI thread, so
 * they may be called from any thread.
 */
public class Logger {
	private static final String TAG = "Portal";

	public static void trace(String msg) {
		Log.v(TAG, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void debug(String msg, Throwable t) {
		Log.d(TAG, msg, t);
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void error(Throwable t) {
		// String.valueOf gives "null" for a null throwable instead of throwing, and otherwise uses
		// the throwable's toString as the message.
		Log.e(TAG, String.valueOf(t), t);
	}

	public static void error(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void exception(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}

	public static void logException(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}

	public static void showToast(final Context context, final String msg) {
		// Posting to the main looper means this returns before the toast appears. The Runnable
		// holds on to the context until it runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * On-screen debug output: logged and shown as a toast. Callers show it only when
	 * AppFlags.debugLevel is not 0.
	 */
	public static void showDebug(Context context, String msg) {
		debug(msg);
		showToast(context, msg);
	}
}
