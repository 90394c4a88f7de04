/*
 * Checks ExtraValidator.match, which returns RESULT_OK or RESULT_CANCELED for a list of extra
 * names checked against an Intent or against SharedPreferences. A missing key, a value of the
 * wrong type, an empty package name or an unknown name all cancel. give_peace is checked only when
 * give_peace_flag is true. Bonus entries are read by index until the first empty name.
 */
package net.dalrivik.portal.util;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The input and output rules BasePortalActivity applies through ExtraValidator. */
@RunWith(RobolectricTestRunner.class)
public class ExtraValidatorTest {

	private static final String[] GAME = {"app_id", "package_name"};

	@Test
	public void aMissingKeyAWrongTypeOrAnUnknownNameCancels() {
		Intent intent = new Intent().putExtra("app_id", 3).putExtra("package_name", "net.dalrivik.ps0003");
		assertEquals(RESULT_OK, ExtraValidator.match(GAME, intent));
		// game_transaction_id is absent from the intent.
		assertEquals(RESULT_CANCELED, ExtraValidator.match(new String[] {"app_id", "game_transaction_id"}, intent));
		assertEquals(RESULT_CANCELED, ExtraValidator.match(new String[] {"no_such_key"}, intent));
		// app_id given as a String instead of an int cancels.
		intent.putExtra("app_id", "3");
		assertEquals(RESULT_CANCELED, ExtraValidator.match(GAME, intent));
		// An empty package_name cancels even though its type is right.
		intent.putExtra("app_id", 3).putExtra("package_name", "");
		assertEquals(RESULT_CANCELED, ExtraValidator.match(GAME, intent));
	}

	@Test
	public void peaceCountsTheGivenPeaceOnlyWhenTheFlagIsSet() {
		String[] names = {"peace", "give_peace_flag", "give_peace"};
		Intent intent = new Intent().putExtra("peace", 100).putExtra("give_peace_flag", false);
		// With the flag false, give_peace is not needed.
		assertEquals(RESULT_OK, ExtraValidator.match(names, intent));
		intent.putExtra("give_peace_flag", true);
		// With the flag true, a missing give_peace cancels.
		assertEquals(RESULT_CANCELED, ExtraValidator.match(names, intent));
		intent.putExtra("give_peace", 20);
		assertEquals(RESULT_OK, ExtraValidator.match(names, intent));
		intent.putExtra("give_peace", -20);
		// A negative give_peace cancels.
		assertEquals(RESULT_CANCELED, ExtraValidator.match(names, intent));
		intent.putExtra("peace", -150).putExtra("give_peace", 100);
		// A negative peace cancels even with a non-negative give_peace.
		assertEquals(RESULT_CANCELED, ExtraValidator.match(names, intent));
	}

	@Test
	public void bonusNamesNeedNonNegativeCountsUpToTheFirstEmptyName() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("play_info", Context.MODE_PRIVATE);
		String[] names = {"bonus_name_"};
		// Index 1 has an empty name, so the scan stops there and its −1 count is never checked.
		prefs.edit().putString("bonus_name_0", "BIG").putInt("bonus_count_0", 2).putString("bonus_name_1", "")
				.putInt("bonus_count_1", -1).commit();
		assertEquals(RESULT_OK, ExtraValidator.match(names, prefs));
		prefs.edit().putInt("bonus_count_0", -1).commit();
		assertEquals(RESULT_CANCELED, ExtraValidator.match(names, prefs));
		// A count stored as a long instead of an int cancels.
		prefs.edit().putLong("bonus_count_0", 2L).commit();
		assertEquals(RESULT_CANCELED, ExtraValidator.match(names, prefs));
	}
}
