/*
 * Builds AlertDialogs through one private builder that every public overload reaches. Int
 * overloads turn resource ids into text with Context.getString and delegate to the String
 * overloads. The create methods return the dialog unshown, and the show methods show it at once.
 * The remaining static helpers stand alone: breadcrumb logging under their own tag, dp conversion,
 * carrier and version lookup, date parsing that maps failures to 0, and formatting an Apache
 * HttpClient cookie. No state is held apart from the Flag instances that callers create.
 */
package net.dalrivik.portal.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.http.cookie.Cookie;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialog helpers (android.app.AlertDialog; int arguments are string resource ids; a null text or
 * listener leaves that part out), the breadcrumb log written before file operations, and small
 * device and date helpers.
 */
public class DialogUtil {
	/**
	 * Kept apart from Logger's "Portal" tag, so breadcrumbs can be filtered on their own.
	 */
	private static final String TAG = "Breadcrumb";

	/**
	 * A boolean set on one thread and read on another.
	 */
	public static class Flag {
		/**
		 * volatile makes a set() on one thread visible to a later get() on another. A get followed
		 * by a set is still two separate steps, not one atomic one.
		 */
		private volatile boolean value;

		public void set(boolean value) {
			this.value = value;
		}

		public boolean get() {
			return value;
		}
	}

	private static AlertDialog build(Context context, CharSequence title, CharSequence message,
			CharSequence positive, DialogInterface.OnClickListener positiveListener,
			CharSequence negative, DialogInterface.OnClickListener negativeListener,
			CharSequence neutral, DialogInterface.OnClickListener neutralListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// A button is added only when its label is non-null. A label with a null listener still
		// gives a button, which only dismisses the dialog.
		if (positive != null) {
			builder.setPositiveButton(positive, positiveListener);
		}
		if (negative != null) {
			builder.setNegativeButton(negative, negativeListener);
		}
		if (neutral != null) {
			builder.setNeutralButton(neutral, neutralListener);
		}
		return builder.create();
	}

	// One-button dialogs, returned unshown.

	public static AlertDialog createDialog(Context context, String title, String message, String button,
			DialogInterface.OnClickListener listener) {
		return build(context, title, message, button, listener, null, null, null, null);
	}

	public static AlertDialog createDialog(Context context, int title, int message, int button,
			DialogInterface.OnClickListener listener) {
		// getString throws Resources.NotFoundException for an id that does not exist, before any
		// dialog is built.
		return createDialog(context, context.getString(title), context.getString(message), context.getString(button), listener);
	}

	// Two-button dialogs, returned unshown.

	public static AlertDialog createConfirmDialog(Context context, String title, String message,
			String positive, DialogInterface.OnClickListener positiveListener,
			String negative, DialogInterface.OnClickListener negativeListener) {
		return build(context, title, message, positive, positiveListener, negative, negativeListener, null, null);
	}

	public static AlertDialog createConfirmDialog(Context context, int title, int message,
			int positive, DialogInterface.OnClickListener positiveListener,
			int negative, DialogInterface.OnClickListener negativeListener) {
		return createConfirmDialog(context, context.getString(title), context.getString(message),
				context.getString(positive), positiveListener, context.getString(negative), negativeListener);
	}

	// Dialogs shown at once.

	public static void showAlertDialog(Activity activity, String title, String message, String button,
			DialogInterface.OnClickListener listener) {
		// Takes an Activity because showing a dialog needs an activity window; isDialogEnabled
		// tells whether that window can still take one.
		createDialog(activity, title, message, button, listener).show();
	}

	public static void showAlertDialog(Activity activity, int title, int message, int button,
			DialogInterface.OnClickListener listener) {
		createDialog(activity, title, message, button, listener).show();
	}

	public static void showConfirmDialog(Activity activity, String title, String message,
			String positive, DialogInterface.OnClickListener positiveListener,
			String negative, DialogInterface.OnClickListener negativeListener) {
		createConfirmDialog(activity, title, message, positive, positiveListener, negative, negativeListener).show();
	}

	public static void showDialogWithButtons(Activity activity, String title, String message,
			String positive, DialogInterface.OnClickListener positiveListener,
			String negative, DialogInterface.OnClickListener negativeListener,
			String neutral, DialogInterface.OnClickListener neutralListener) {
		build(activity, title, message, positive, positiveListener, negative, negativeListener, neutral, neutralListener).show();
	}

	/**
	 * True while the activity can still show a dialog.
	 */
	public static boolean isDialogEnabled(Context context) {
		// Application and Service contexts always give false, since they cannot host a dialog
		// window.
		if (!(context instanceof Activity)) {
			return false;
		}
		Activity activity = (Activity) context;
		// isFinishing covers the time between finish() and destruction, and isDestroyed covers the
		// time after it.
		return !activity.isFinishing() && !activity.isDestroyed();
	}

	/**
	 * Records the screen that has just passed its input checks.
	 */
	public static void initActivity(Activity activity) {
		// Logged as the pair activity=<class name>, for example
		// "activity=net.dalrivik.portal.activity.WebActivity".
		record("activity", activity.getClass().getName());
	}

	// Breadcrumbs: key/value pairs logged before a file operation, so a later failure can be traced.

	public static void record(String... keyValues) {
		StringBuilder sb = new StringBuilder();
		// Keys sit at even indexes and values at odd ones. A trailing key without a value is
		// written bare, so record("file", "a.txt", "mode") logs "file=a.txt, mode".
		for (int i = 0; i < keyValues.length; i += 2) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(keyValues[i]);
			if (i + 1 < keyValues.length) {
				sb.append('=').append(keyValues[i + 1]);
			}
		}
		Log.i(TAG, sb.toString());
	}

	public static int dpToPx(Context context, int dp) {
		// Rounds to the nearest pixel; for example, 16 dp at density 2.625 gives 42 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The SIM carrier id, or 0 when there is none or it is unknown.
	 */
	public static int getCarrierId(Context context) {
		// getSimCarrierId exists only from API 28, so earlier versions report 0 without calling
		// it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return 0;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated like an unknown carrier, so both give 0.
		int id = tm == null ? TelephonyManager.UNKNOWN_CARRIER_ID : tm.getSimCarrierId();
		return id == TelephonyManager.UNKNOWN_CARRIER_ID ? 0 : id;
	}

	/**
	 * This app's versionCode, or 0 if the package can't be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			// Reads this app's own package, with flags 0, meaning no extra package details are
			// requested.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logException(e);
			return 0;
		}
	}

	/**
	 * Parses a server date "yyyy-MM-dd HH:mm:ss" (local time) to epoch ms; null or unparsable
	 * text gives 0.
	 */
	public static long parseDateTime(String text) {
		// No time zone is set, so the text is read in the device's default zone, and the same text
		// gives different epoch values on devices in different zones.
		return parse(text, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Parses an HTTP date header with the given pattern to epoch ms; null or unparsable text
	 * gives 0.
	 */
	public static long parseHttpDate(String text, String pattern) {
		return parse(text, pattern);
	}

	private static long parse(String text, String pattern) {
		if (text == null) {
			return 0;
		}
		// A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
		// Locale.US keeps month and day names in English whatever the device locale is. The
		// formatter is lenient, so out-of-range fields roll over instead of failing.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		try {
			// parse(String) may match only a prefix of the text, and anything after the matched
			// part is ignored.
			return format.parse(text).getTime();
		} catch (ParseException e) {
			Logger.warn("unparsable date: " + text);
			return 0;
		}
	}

	/**
	 * A Set-Cookie style string of the cookie, as CookieManager.setCookie takes it.
	 */
	public static String cookieToString(Cookie cookie) {
		StringBuilder sb = new StringBuilder();
		// Name and value are written as they are, with no quoting or escaping.
		sb.append(cookie.getName()).append('=').append(cookie.getValue());
		if (cookie.getDomain() != null) {
			sb.append("; domain=").append(cookie.getDomain());
		}
		if (cookie.getPath() != null) {
			sb.append("; path=").append(cookie.getPath());
		}
		if (cookie.getExpiryDate() != null) {
			// Written in RFC 1123 form and always in GMT, so the result does not depend on the
			// device's time zone.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			sb.append("; expires=").append(format.format(cookie.getExpiryDate()));
		}
		// Only secure is added as a flag attribute; other cookie fields such as version or port
		// are not written.
		if (cookie.isSecure()) {
			sb.append("; secure");
		}
		return sb.toString();
	}
}
