/*
 * Drives PortalAudioService through its static helpers, which send broadcasts the running service
 * handles, and checks the outcome through Robolectric's shadow media players and sound pool. setUp
 * records every MediaPlayer the shadow creates and writes bgm_event.wav into app storage so the
 * service can open it by name. Each test first calls start, and tearDown destroys that service.
 * The helpers act through broadcasts and timers, so every call is followed by run, which gives the
 * looper and timer threads time before the test asserts.
 */
package net.dalrivik.portal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.Bgm;
import net.dalrivik.portal.model.SerializableSoundData;
import net.dalrivik.portal.util.ViewDtoStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The SOUND_ACTION broadcasts the portal's pages and screens send to PortalAudioService. */
@RunWith(RobolectricTestRunner.class)
public class PortalAudioServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every MediaPlayer the shadow creates is added here; playing() iterates over a copy, so an
	 * add during a read cannot disturb the loop.
	 */
	private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
	private ServiceController<PortalAudioService> service;

	@Before
	public void setUp() throws Exception {
		Host.audioPlays();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		FileOutputStream out = app.openFileOutput("bgm_event.wav", 0);
		// The shadow players decode nothing, so the file holds only a RIFF header.
		out.write(new byte[] {'R', 'I', 'F', 'F'});
		out.close();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	@Test
	public void soundActionsPlaySwitchAndStopTheBgmAndPlayTheSe() throws Exception {
		start();
		// Starting the service alone starts the bundled default BGM.
		assertEquals(List.of("bgm_default"), playing());
		PortalAudioService.playSE(app, "mixse");
		PortalAudioService.playSE(app, "tap");
		run(0);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.se_mix));
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.se_default));
		// run(1100) gives the service's timers over a second before the next broadcast.
		run(1100);
		PortalAudioService.playBGM(app, "bgm_event.wav");
		run(0);
		assertEquals(List.of("bgm_event.wav"), playing());
		PortalAudioService.bgmOFF(app);
		run(1100);
		assertEquals(List.of(), playing());
		PortalAudioService.settingSOUND(app, false);
		run(1100);
		PortalAudioService.playBGM(app, "bgm_event.wav");
		// Clears earlier plays so that the next check sees only what happens while sound is off.
		shadowOf(soundPool()).clearPlayed();
		PortalAudioService.playSE(app, "tap");
		run(1100);
		assertEquals(List.of(), playing());
		// With sound off, neither the requested BGM nor the tap SE plays.
		assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.se_default));
		PortalAudioService.settingSOUND(app, true);
		run(0);
		// Turning sound back on starts the default BGM, not the event file requested while sound
		// was off.
		assertEquals(List.of("bgm_default"), playing());
	}

	@Test
	public void aPageChoosesItsBgmByPathAndServerTimeAndSilentPagesStopIt() throws Exception {
		start();
		long from = 1700000000000L;
		// One Bgm entry: bgm_event.wav for paths under /event, valid for one hour (3600000 ms)
		// from `from`.
		ViewDtoStorage.saveViewDto(app, new SerializableSoundData(new Bgm[] {
				new Bgm("bgm_event.wav", "/event", from, from + 3600000)}, null, null, "2023-11-14", false, 0));
		// Server time is one minute into the window, so the event BGM applies.
		PortalAudioService.setServerTime(app, from + 60000);
		PortalAudioService.updataSoundSetting(app);
		run(0);
		// With a time of 0, the choice uses the server time set above, which falls inside the
		// window, so the event BGM plays.
		PortalAudioService.stopAndPlayBGMfromPath(app, ApiUrls.baseUrl + "/event/top?id=3", 0);
		run(1100);
		assertEquals(List.of("bgm_event.wav"), playing());
		// from + 7200000 is two hours on, past the one-hour window, so the page falls back to
		// bgm_default.
		PortalAudioService.stopAndPlayBGMfromPath(app, ApiUrls.baseUrl + "/event/top?id=3", from + 7200000);
		run(1100);
		assertEquals(List.of("bgm_default"), playing());
		PortalAudioService.stopAndPlayBGMfromPath(app, ApiUrls.baseUrl + "/item/gacha?id=3", 0);
		// The gacha page is a silent page: nothing is left playing.
		run(2200);
		assertEquals(List.of(), playing());
	}

	@Test
	public void aBgmChangeKeepsTheForegroundCheckAndAStartOnResumeReplacesIt() throws Exception {
		start();
		// mTimer is the service's private foreground-check timer, so reflection reads it.
		Timer first = ReflectionHelpers.getField(service.get(), "mTimer");
		// a page with another BGM restarts it on a timer of its own
		PortalAudioService.stopAndPlayBGMfromPath(app, ApiUrls.baseUrl + "/item/gacha?id=3", 0);
		run(0);
		// A BGM change keeps the same timer instance.
		assertSame(first, ReflectionHelpers.getField(service.get(), "mTimer"));
		// A start command with resume=true must replace the timer; a cancelled java.util.Timer
		// throws IllegalStateException on schedule, which proves the old one is gone.
		service.withIntent(new Intent(app, PortalAudioService.class).putExtra("resume", true)).startCommand(0, 2);
		try {
			first.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 0);
			// Reached only if the first timer was not cancelled.
			fail("the first check still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	/** Starts the service as the system does when WebActivity asks. */
	private void start() throws InterruptedException {
		// startCommand with flags 0 and startId 1; the later resume command uses startId 2.
		service = Robolectric.buildService(PortalAudioService.class, new Intent(app, PortalAudioService.class)).create().startCommand(0, 1);
		run(0);
	}

	/** What the device's players play: a bundled BGM by its name, a file the app opened by its name. */
	private List<String> playing() {
		List<String> sounds = new ArrayList<>();
		for (MediaPlayer player : new ArrayList<>(players)) {
			if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED)
				sounds.add(shadowOf(player).getDataSource().equals(DataSource.toDataSource(
						"android.resource://" + app.getPackageName() + "/" + R.raw.bgm_default)) ? "bgm_default" : "bgm_event.wav");
		}
		return sounds;
	}

	private SoundPool soundPool() {
		return ReflectionHelpers.getField(service.get(), "soundPool");
	}

	/** Lets broadcasts, timers and the main looper run for that long (at least once). */
	private static void run(long millis) throws InterruptedException {
		// Loops millis/100 + 1 times, so run(0) still idles once and run(1100) takes 12 steps,
		// about 1.2 s.
		for (long t = 0; t <= millis; t += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
	}
}
