/*
 * Checks that PlayTimer counts a game's remaining play time from prefs that hold a play limit and
 * a start time, once it has synced its boot time with a local PortalServer. Each test writes
 * start_time relative to the device clock, calls syncBootTime, polls isBootTimeTrusted, and only
 * then reads getRemainingPlayTime. The second test also stops the server and syncs again, so trust
 * is lost and the time left drops to zero.
 */
package net.dalrivik.portal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieSyncManager;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.PortalServer;

/** The play time a game has left, as the menu shows it during a game. */
@RunWith(RobolectricTestRunner.class)
public class PlayTimerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final PortalPrefs prefs = new PortalPrefs(app);
	/**
	 * timer and prefs share the Robolectric application, so the values prefs writes are the ones
	 * timer reads.
	 */
	private final PlayTimer timer = new PlayTimer(app);
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
		// WebActivity, which syncs the clock, has set up the cookie sync the downloader uses.
		CookieSyncManager.createInstance(app);
		// What the game set through PortalService when its play started.
		prefs.putGameTransactionId("tx-1");
		// A 600-second limit: with a start 100 seconds ago, the expected time left is 600 − 100 =
		// 500.
		prefs.putLong("play_time", 600);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theTimeLeftCountsFromTheServerClock() throws Exception {
		prefs.putLong("start_time", System.currentTimeMillis() / 1000 - 100);
		timer.syncBootTime();
		waitUntil(timer::isBootTimeTrusted);
		long left = timer.getRemainingPlayTime();
		// The lower bound leaves up to five seconds for the sync wait and for any gap between the
		// server clock and the test's clock.
		assertTrue(String.valueOf(left), left > 495 && left <= 500);
	}

	@Test
	public void timeRunsOutAndAnUnsyncedClockLeavesNone() throws Exception {
		prefs.putLong("start_time", System.currentTimeMillis() / 1000 - 700);
		// Before any sync the boot time is not trusted, so the result is 0 even though the game
		// has run past its limit.
		assertEquals(0, timer.getRemainingPlayTime());
		timer.syncBootTime();
		waitUntil(timer::isBootTimeTrusted);
		long left = timer.getRemainingPlayTime();
		// 600 − 700 = −100: once the boot time is trusted, an overrun shows as a negative value
		// and is not clamped to zero.
		assertTrue(String.valueOf(left), left > -105 && left <= -100);
		server.stop();
		timer.syncBootTime();
		waitUntil(() -> !timer.isBootTimeTrusted());
		assertEquals(0, timer.getRemainingPlayTime());
		// Restarted so that tearDown has a running server to stop.
		server = PortalServer.start(PortalServer.defaultData());
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 50 times at 100 ms each, about five seconds, and idles the main looper each
		// time so posted callbacks run.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}
