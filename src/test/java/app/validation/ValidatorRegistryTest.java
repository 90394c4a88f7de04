/*
 * Checks that ValidatorRegistry returns false when a rule fails and reports each failure through
 * its callback with key, value and reason.
 */
package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorRegistryTest {

	@Test
	public void givePeaceWithoutPeaceAndAResultCodeOutOfRangeFailWithTheirReason() {
		List<String> reasons = new ArrayList<String>();
		// Each report is collected as "key=value: reason", so the content and order of all
		// failures can be checked in one string.
		ValidationCallback callback = (key, value, reason) -> reasons.add(key + "=" + value + ": " + reason);
		Intent intent = new Intent().putExtra("give_peace_flag", true).putExtra("give_peace", 20).putExtra("result_code", 2);
		assertFalse(ValidatorRegistry.getInstance().validateAll(new String[] {"give_peace"}, intent, callback));
		assertFalse(ValidatorRegistry.getInstance().validateAll(new String[] {"result_code"}, intent, callback));
		// The give_peace check is reported under the key peace with a null value, and result_code
		// 2 fails the 0-or-1 rule. Each call adds exactly one report.
		assertEquals("[peace=null: peace is not contained, result_code=2: result code is not 0 or 1]", reasons.toString());
	}
}
