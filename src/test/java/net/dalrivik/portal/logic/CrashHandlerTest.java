/*
 * Checks the uncaught-exception handler that WebActivity installs. The test puts a collecting
 * handler in place, starts the portal and its audio service so that one MediaPlayer is playing,
 * and then sends a crash to whatever handler is the default. The crash must stop the music and
 * still reach the collecting handler. The handler that was default before the test is restored
 * afterwards.
 */
package net.dalrivik.portal.logic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.service.PortalAudioService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.PortalServer;

/** The handler the portal's screens install for uncaught exceptions. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	/**
	 * Read when the test object is built and restored after each test, because the portal's
	 * screens replace the default handler.
	 */
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void aCrashStopsTheBgmThenGoesToThePreviousHandler() throws Exception {
		List<Throwable> handed = new ArrayList<>();
		// Installed before the activity starts, so it is the default that the portal's handler
		// finds and later passes crashes on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
		List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
		// A synchronized list, because players may be created on a thread other than the test's.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Host.audioPlays();
		Host.bindable(DownloadService.class);
		PortalServer server = PortalServer.start(PortalServer.defaultData());
		ServiceController<PortalAudioService> audio = null;
		try {
			// Starting the screen queues the audio service intent that the next statement reads
			// and runs as a real start.
			Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
			// The audio service WebActivity starts, started as the system does.
			audio = Robolectric.buildService(PortalAudioService.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
			ShadowLooper.idleMainLooper();
			assertEquals(1, playing(players));
			RuntimeException crash = new RuntimeException("crash");
			// Reads the default handler again, which is now the portal's, and hands it the crash.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			// The 100 ms idle lets the stop that the handler posted to the main looper run.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			assertEquals(0, playing(players));
			assertEquals(List.of(crash), handed);
		} finally {
			server.stop();
			if (audio != null)
				audio.destroy();
		}
	}

	private static int playing(List<MediaPlayer> players) {
		int n = 0;
		// Iterates over a copy so that players added meanwhile cannot break the loop, and counts
		// only those in the STARTED state.
		for (MediaPlayer player : new ArrayList<>(players))
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED)
				n++;
		return n;
	}
}
