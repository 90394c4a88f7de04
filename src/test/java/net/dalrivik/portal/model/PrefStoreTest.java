/*
 * Checks that PrefStore's typed readers return the caller's default when the stored value has
 * another type, and that remove clears the key.
 */
package net.dalrivik.portal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {

	@Test
	public void readersGiveTheDefaultForAValueOfAnotherType() {
		PrefStore store = new PrefStore("user", RuntimeEnvironment.getApplication());
		store.putString("count", "7");
		// "7" was stored as a String, so getInt falls back to 3 and does not parse it.
		assertEquals(3, store.getInt("count", 3));
		store.putInt("count", 7);
		assertEquals(7, store.getInt("count", 3));
		store.remove("count");
		assertFalse(store.contains("count"));
	}
}
