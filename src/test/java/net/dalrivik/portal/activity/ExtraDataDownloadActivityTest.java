/*
 * Runs ExtraDataDownloadActivity for game 3 against a local PortalServer, answers its dialogs as a
 * user would, and checks the joined files and the records ExtraDataManager keeps. A run goes
 * through the size confirmation, the mobile data warning and a final dialog. Between clicks, await
 * and dialog() let the main looper and the download's background work advance. setUp grants
 * storage permissions, sets 100 MiB of shared storage and starts WebActivity so its download
 * service exists before any download starts. Tests that change served files work on a copy of the
 * server data.
 */
package net.dalrivik.portal.activity;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.ResourceItem;
import net.dalrivik.portal.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.PortalServer;

/** Job 4: a game's extra data downloaded, checked, joined and registered by ExtraDataDownloadActivity. */
@RunWith(RobolectricTestRunner.class)
public class ExtraDataDownloadActivityTest {

	/**
	 * Holds the copy of the server data that copyOfData makes.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * copyOfData replaces it with a server on the copied folder; tearDown stops whichever one is
	 * current.
	 */
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
		Host.sharedStorage(100L << 20);
		// the user allows the app storage access when the system asks
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Host.bindable(DownloadService.class);
		// WebActivity provides the download service the download activity uses, and setUp waits
		// until getDownloadService returns it.
		Robolectric.buildActivity(WebActivity.class).setup();
		await(() -> WebActivity.getDownloadService() != null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void downloadsJoinsAndRegistersAGamesExtraData() throws Exception {
		// the download log server fails: the download goes on at once
		server.route("/downloader/downloadLog", request -> PortalServer.text(500, "down"));
		long started = System.currentTimeMillis();
		Activity activity = start();
		// the download's size, the mobile data warning, then the download complete
		dialog().findViewById(R.id.confirm_ok).performClick();
		positive(dialog());
		positive(dialog());
		assertTrue(await(activity::isFinishing));
		assertTrue(System.currentTimeMillis() - started < 30000);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertJoined(server.data);
		// Game 3 is recorded as complete.
		assertTrue(new ExtraDataManager(RuntimeEnvironment.getApplication()).isCompleted("3"));
		// registered with the server's version (game.properties)
		assertEquals(2, new ExtraDataManager(RuntimeEnvironment.getApplication()).getVersion("3"));
	}

	@Test
	public void aCorruptPartIsRetriedThenRefusedAndTheNextRunResumesAfterTheDoneParts() throws Exception {
		// A copy, because this test changes words.txt on the server.
		File data = copyOfData();
		File words = new File(data, "games/3/files/words.txt");
		byte[] original = Files.readAllBytes(words.toPath());
		Activity activity = start();
		dialog().findViewById(R.id.confirm_ok).performClick();
		// The warning is kept so the file can be changed after the index was read and before the
		// parts are fetched.
		AlertDialog mobileData = (AlertDialog) dialog();
		// the part no longer matches the index the app has
		Files.write(words.toPath(), "changed on the server".getBytes());
		positive(mobileData);
		// the error
		positive(dialog());
		assertTrue(await(activity::isFinishing));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// The words part was fetched more than once before the error was shown.
		assertTrue(server.requestsTo("/extradata/3/words_txt_0.zip").size() > 1);
		ExtraDataManager manager = new ExtraDataManager(RuntimeEnvironment.getApplication());
		// Every part except words.txt is marked complete, so the next run can skip them.
		for (ResourceItem part : manager.getResources("3"))
			assertEquals(part.getName(), !part.getName().equals("words.txt"), part.isCompleted());
		assertFalse(manager.isCompleted("3"));

		// Restoring the file lets the second run succeed.
		Files.write(words.toPath(), original);
		activity = start();
		dialog().findViewById(R.id.confirm_ok).performClick();
		positive(dialog());
		positive(dialog());
		assertTrue(await(activity::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The parts finished in the first run were fetched only once across both runs.
		assertEquals(1, server.requestsTo("/extradata/3/stages_csv_0.zip").size());
		assertEquals(1, server.requestsTo("/extradata/3/story_txt_0.zip").size());
		assertJoined(data);
		assertTrue(manager.isCompleted("3"));
	}

	@Test
	public void fullStorageStopsTheDownloadAndLeavesNoPartOfAJoinedFile() throws Exception {
		// With no room at all, the size check fails first; its message begins with the
		// storage_full_format text formatted with "1".
		Host.sharedStorage(0);
		Activity activity = start();
		String full = activity.getString(R.string.storage_full_format, "1");
		dialog().findViewById(R.id.confirm_ok).performClick();
		Dialog fullDialog = dialog();
		assertTrue(message(fullDialog).startsWith(full));
		// the data just registered is dropped again
		assertNull(new ExtraDataManager(RuntimeEnvironment.getApplication()).getItem("3"));
		// Empties the queue of screens started for a result, so the next one read is the one the
		// positive click starts.
		while (shadowOf(activity).getNextStartedActivityForResult() != null)
			;
		positive(fullDialog);
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ExtraDataUninstallActivity.class.getName(), next.intent.getComponent().getClassName());
		// The full-storage dialog leads to the uninstall screen, started with request code 10.
		assertEquals(10, next.requestCode);

		// storage fills up while the parts are joined
		Host.sharedStorage(100L << 20);
		start();
		dialog().findViewById(R.id.confirm_ok).performClick();
		Dialog mobileData = dialog();
		Host.sharedStorage(0);
		positive(mobileData);
		assertTrue(message(dialog()).startsWith(full));
		// No partly joined stages.csv is left in the data folder.
		assertFalse(new File(dataFolder(), "stages.csv").exists());
	}

	@Test
	public void aGameWhoseSmallDataIsOnTheDeviceButNowHasOneVariantGetsItsLargeData() throws Exception {
		// version 1 of the small data is on the device; the server has version 2, large data alone
		ExtraDataManager manager = new ExtraDataManager(RuntimeEnvironment.getApplication());
		manager.insertItem(new ExtraDataFile("3", "net.dalrivik.ps0003", 1, "data", "", "Sample Quest", "sample quest", 11, 1, 1, null));
		Activity activity = start();
		dialog().findViewById(R.id.confirm_ok).performClick();
		positive(dialog());
		positive(dialog());
		assertTrue(await(activity::isFinishing));
		// The small flag is now 0 and the version 2: the large data replaced the small record.
		assertEquals(0, manager.getSmallFlag("3"));
		assertEquals(2, manager.getVersion("3"));
		assertJoined(server.data);
	}

	/**
	 * Starts the download for game 3 with only app_id and package_name as extras.
	 */
	private static Activity start() {
		return Robolectric.buildActivity(ExtraDataDownloadActivity.class, new Intent()
				.putExtra("app_id", 3).putExtra("package_name", "net.dalrivik.ps0003")).setup().get();
	}

	/** The server's data folder copied, for a test that changes it; the server answers from it. */
	private File copyOfData() throws Exception {
		// Copies only files, creating their folders as needed, then restarts the server on the
		// copy.
		File copy = folder.newFolder("data");
		try (Stream<Path> files = Files.walk(server.data.toPath())) {
			for (Path f : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(f)) {
					Path to = copy.toPath().resolve(server.data.toPath().relativize(f));
					Files.createDirectories(to.getParent());
					Files.copy(f, to);
				}
		}
		server.stop();
		server = PortalServer.start(copy);
		return copy;
	}

	/** The game's data folder on the device. */
	private static File dataFolder() {
		// Documents/dalrivik/ps0003/data in public external storage, where the joined files are
		// written.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "dalrivik/ps0003/data");
	}

	/** Each of the game's files on the server is there, joined, on the device. */
	private static void assertJoined(File serverData) throws Exception {
		// Compares each served file byte for byte with its joined copy on the device.
		for (String name : new String[] {"story.txt", "stages.csv", "words.txt"})
			assertArrayEquals(Files.readAllBytes(new File(serverData, "games/3/files/" + name).toPath()),
					Files.readAllBytes(new File(dataFolder(), name).toPath()));
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void positive(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Lets the main looper and background work run until the condition holds (at most 30 s). */
	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Each round advances the looper 100 ms and then sleeps 100 ms so background threads
		// progress. The condition is checked once more after the loop, and that check is the
		// result.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, MILLISECONDS);
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	/** The dialog the user sees next (the wait spinner aside). */
	private static Dialog dialog() throws InterruptedException {
		// An array so the lambda can set it. It is reset every round so a dialog that closed is
		// not returned, and the last showing one wins; it stays null if none appears within the
		// wait.
		Dialog[] shown = new Dialog[1];
		await(() -> {
			ShadowLooper.idleMainLooper();
			shown[0] = null;
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && !(d instanceof ProgressDialog))
					shown[0] = d;
			return shown[0] != null;
		});
		return shown[0];
	}
}
