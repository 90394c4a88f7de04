/*
 * Runs SoundDownloadTask against a local PortalServer and checks what it leaves in the app's files
 * and which broadcasts it sends to PortalAudioService. reported counts the completion broadcasts
 * per file name. waitUntil polls until a count is reached, then idles the main looper so the
 * service can act on it. Tests cover a good download played by the service, a wrong size and a
 * missing file each retried, and a storage that fails partway through a write.
 */
package net.dalrivik.portal.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.SoundPool;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.Se;
import net.dalrivik.portal.model.SerializableSoundData;
import net.dalrivik.portal.model.SoundFile;
import net.dalrivik.portal.service.PortalAudioService;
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
import org.robolectric.util.ReflectionHelpers;

import server.PortalServer;

/** Sound files the sound setting lists, fetched from the server for PortalAudioService. */
@RunWith(RobolectricTestRunner.class)
public class SoundDownloadTaskTest {

	/**
	 * Only the path is kept, because the server logs requests by path.
	 */
	private static final String PATH = URI.create(ApiUrls.soundDownloadApiUrl).getPath();

	private final Application app = RuntimeEnvironment.getApplication();
	private PortalServer server;
	private byte[] served;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
		Host.audioPlays();
		// WebActivity, which starts the downloads, has set up the cookie sync the downloader uses.
		CookieSyncManager.createInstance(app);
		// The exact bytes the server serves for this file, used both as the expected size and as
		// the expected content.
		served = PortalServer.readAll(new FileInputStream(new File(server.data, "sounds/se_event.wav")));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aDownloadedSeIsSavedAndTheAudioServicePlaysIt() throws Exception {
		long now = System.currentTimeMillis();
		// The saved sound setting lists one SE valid from an hour ago to an hour ahead (3600000 ms
		// each way), so the service treats it as current.
		ViewDtoStorage.saveViewDto(app, new SerializableSoundData(null, new Se[] {
				new Se("se_event.wav", now - 3600000, now + 3600000)}, null, "1", false, 0));
		ServiceController<PortalAudioService> service = Robolectric.buildService(PortalAudioService.class,
				new Intent(app, PortalAudioService.class)).create().startCommand(0, 1);
		File file = app.getFileStreamPath("se_event.wav");
		// The expected size equals served.length, so the download matches and is kept.
		new SoundDownloadTask(app).execute(new SoundFile("se_event.wav", served.length, 2));
		waitUntil(() -> reported("se_event.wav") == 1);
		assertArrayEquals(served, PortalServer.readAll(new FileInputStream(file)));
		// After the download, playSE is handled on the main looper, and the service's SoundPool,
		// read by reflection, must have played the downloaded file's path.
		PortalAudioService.playSE(app, "tap");
		ShadowLooper.idleMainLooper();
		SoundPool soundPool = ReflectionHelpers.getField(service.get(), "soundPool");
		assertTrue(shadowOf(soundPool).wasPathPlayed(file.getPath()));
		service.destroy();
	}

	@Test
	public void aSoundOfAnotherSizeOrMissingIsNotKeptAfterThreeTriesButStillReported() throws Exception {
		// One byte more than the server sends makes the size check fail. se_none.wav is not served
		// at all.
		new SoundDownloadTask(app).execute(new SoundFile("se_event.wav", served.length + 1, 2));
		new SoundDownloadTask(app).execute(new SoundFile("se_none.wav", 10, 2));
		waitUntil(() -> reported("se_event.wav") == 1 && reported("se_none.wav") == 1);
		assertFalse(app.getFileStreamPath("se_event.wav").exists());
		assertFalse(app.getFileStreamPath("se_none.wav").exists());
		// Each file is tried three times, so two files make 6 requests.
		assertEquals(6, server.requestsTo(PATH).size());
	}

	@Test
	public void aSoundTheStorageCantHoldLeavesNoPartOfItself() throws Exception {
		// A context whose file stream writes the first 16 bytes and then throws, the way a full
		// storage would.
		Context full = new ContextWrapper(app) {
			@Override
			public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
				return new FileOutputStream(app.getFileStreamPath(name)) {
					@Override
					public void write(byte[] b) throws IOException {
						super.write(b, 0, 16);
						throw new IOException("No space left on device");
					}
				};
			}
		};
		new SoundDownloadTask(full).execute(new SoundFile("se_event.wav", served.length, 2));
		waitUntil(() -> reported("se_event.wav") == 1);
		// The partial file is removed, yet the download is still reported to the service.
		assertFalse(app.getFileStreamPath("se_event.wav").exists());
	}

	/** How many times the task has told the audio service of that file (code 15). */
	private int reported(String name) {
		int n = 0;
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (Intent intent : sent)
			if (intent.getIntExtra(PortalAudioService.SOUND, -1) == PortalAudioService.COMPLETE_DOWNLOAD_FILE
					&& name.equals(intent.getStringExtra(PortalAudioService.NAME)))
				n++;
		return n;
	}

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// After the condition holds, the main looper is idled once more so that work posted to it,
		// such as the service receiving the broadcast, runs.
		Host.runUntil(condition);
		ShadowLooper.idleMainLooper();
	}
}
