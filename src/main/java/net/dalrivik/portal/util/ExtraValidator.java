/*
 * Turns ValidatorRegistry's boolean result into an Activity result code, passing a callback that
 * logs each reported failure with its key, value and reason.
 */
package net.dalrivik.portal.util;

import android.app.Activity;

import app.validation.ValidationCallback;
import app.validation.ValidatorRegistry;

/**
 * Checks the named values of an Intent's extras or of SharedPreferences with the rules of
 * ValidatorRegistry. The first failing name stops the check and its reason is logged.
 */
public class ExtraValidator {
	public static int match(String[] names, Object storage) {
		boolean valid = ValidatorRegistry.getInstance().validateAll(names, storage, new ValidationCallback() {
			@Override
			public void onInvalid(String key, Object value, String reason) {
				Logger.warn("invalid " + key + "=" + value + ": " + reason);
			}
		});
		// For example, all names valid gives RESULT_OK (-1), and any failure gives RESULT_CANCELED
		// (0).
		return valid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}
}
