/*
 * Loads the native libsnwlibs.so and fixes the device memory through the ActivityManager shadow,
 * with Host.ProcessMemory as an extra shadow. It then calls snwSystem.GetMemoryInfo and reads what
 * the engine received from the system property "snwlibs.SetMemoryInfo" as six comma-separated
 * numbers. The two fixed byte values must come back divided by 1024 as kilobytes.
 */
package net.zaldetix.snwLibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;

import java.io.File;

import net.dalrivik.portal.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ProcessMemory.class)
public class snwSystemTest {

	@Test
	public void getMemoryInfoHandsTheDeviceMemoryInKilobytesToTheEngine() {
		// System.load needs an absolute path, so the path relative to the working directory is
		// made absolute first.
		System.load(new File("target/libsnwlibs.so").getAbsolutePath());
		Application app = RuntimeEnvironment.getApplication();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2147483648 / 1024 = 2097152 and 268435456 / 1024 = 262144, the kilobyte values the test
		// expects in fields 1 and 2.
		memory.availMem = 2147483648L;
		memory.threshold = 268435456L;
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		snwSystem.SetContext(app);
		snwSystem.GetMemoryInfo();
		String[] received = System.getProperty("snwlibs.SetMemoryInfo").split(",");
		assertEquals(6, received.length);
		// Fields 0 and 3 come from sources the test does not fix, so they are only checked to be
		// positive.
		assertTrue(Long.parseLong(received[0]) > 0);
		assertEquals("2097152", received[1]);
		assertEquals("262144", received[2]);
		assertTrue(Integer.parseInt(received[3]) > 0);
	}
}
