/*
 * Drives the extra-data uninstall screen against a local portal server that serves one 6 MB game,
 * with that game installed on a fresh simulated host. Tests seed the game's data through
 * installedData: its extra-data row, a resource row, the meta file and a 64-byte resource. They
 * then open the screen in one of two ways. From the portal page it has no member id; as the game's
 * own screen it has one. Each test taps through the list row and the dialogs. await pumps the main
 * looper until background work shows its effect, and move repeats the tap sequence for one storage
 * move.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.jsinterface.WebJSInterface;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.ResourceDb;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import server.PortalServer;

/** ExtraDataUninstallActivity: the installed games' extra data, listed with sizes, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class ExtraDataUninstallActivityTest {

	/**
	 * Package of the seeded game; the tests build its folder paths from its last segment, ps0003.
	 */
	private static final String GAME = "net.dalrivik.ps0003";
	/**
	 * Registered by Host.installApp under both GAME and ps0004, so an intent for
	 * ComponentName(GAME, SCREEN) resolves to the uninstall activity.
	 */
	private static final String SCREEN = "net.dalrivik.portal.activity.ExtraDataUninstallActivity";

	/**
	 * Root of the server's game data; setUp fills it before the server starts.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	/**
	 * Stands in as the SD card root, handed to Host.sdCard in the card tests.
	 */
	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// The server has a 6 MB game 3.
		File game = new File(data.getRoot(), "games/3");
		// mkdirs also creates the game folder, which game.properties is written into next;
		// Files.write does not create missing parents.
		new File(game, "files").mkdirs();
		Files.write(new File(game, "game.properties").toPath(),
				("package_name=" + GAME + "\ntitle=Big Quest\ntitle_kana=big quest\nversion=1\nkey=data\n").getBytes());
		// 6 << 20 = 6,291,456 bytes, the same size installedData stores in both rows and the size
		// the list shows as "6MB".
		Files.write(new File(game, "files/movie.bin").toPath(), new byte[6 << 20]);
		// Started only after the files exist.
		server = PortalServer.start(data.getRoot());
		// Gives the device 100 << 20 bytes (100 MB) of shared storage.
		Host.sharedStorage(100L << 20);
		Host.newProcess();
		// Installs the game with its main activity and registers the uninstall screen under its
		// package.
		Host.installApp(GAME, GAME + ".MainActivity", SCREEN);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// Starts a new host process again after the test.
		Host.newProcess();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 250 rounds. Each round advances the main looper by 100 ms and then sleeps 20 ms
		// of real time, so background threads can post their results. That is about 5 s of real
		// time in all.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		// Fails the test if the condition is still false after the last round.
		assertTrue(condition.getAsBoolean());
	}

	/** The first row of the screen's list, once the list is filled. */
	private static View firstRow(Activity screen) throws InterruptedException {
		ListView list = screen.findViewById(R.id.uninstall_list_listView);
		// The adapter is set or filled only after loading, so reading it before this wait could
		// find it null or empty.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Builds a fresh view for row 0 rather than reading the one on screen; clicks on it still
		// reach the adapter's listeners.
		return list.getAdapter().getView(0, null, list);
	}

	/** The game's data on the device as the download leaves it: its rows, its meta file and a joined resource. */
	private static ExtraDataManager installedData() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ExtraDataManager dao = new ExtraDataManager(app);
		// Row for app id 3 sized 6,291,456 bytes, with storage type 1 and no URI; the card test
		// stores type 2 with a card URI in the same slot.
		dao.insertItem(new ExtraDataFile("3", GAME, 1, "data", "", "Big Quest", "big quest", 6291456, 0, 1, null));
		new ResourceDb(app).insert(new ResourceItem("3", "movie_bin_0.zip", "movie.bin", 0, 5242880, 1, 1f, 6291456, -1));
		// Writes the meta file for app 3; the first test reads its label back through
		// readMetaDataOnExternalStrage.
		dao.writeMetaToStorage("3");
		// The resource goes into the directory the row's document file points to; its 64 bytes are
		// what the move test checks on each side.
		FileOutputStream resource = new FileOutputStream(new File(dao.getItem("3").getDocumentFile().getUri().getPath(), "movie.bin"));
		resource.write(new byte[64]);
		resource.close();
		return dao;
	}

	@Test
	public void theListShowsTheGameWithItsSizeAndTheGamesOwnScreenDeletesItsFilesAndRows() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ExtraDataManager dao = installedData();
		File folder = new File(ExtraDataManager.getBasePath(), "ps0003");
		// The meta file must exist before deletion, so its folder's absence at the end proves the
		// delete.
		assertTrue(new File(folder, AppFlags.metaFileName).isFile());

		// A game the server has no data for is left out of the list; the others stay.
		Host.installApp("net.dalrivik.ps0004", "net.dalrivik.ps0004.MainActivity", SCREEN);
		// The portal's list, opened by the page.
		Host.bindable(DownloadService.class);
		// DownloadService is made bindable before WebActivity is built.
		WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
		((JSInterface) shadowOf(web.getWebView()).getJavascriptInterface("Portal")).deleteAddedAppData();
		// deleteAddedAppData starts the list screen without a member id, which makes it the
		// portal's own list.
		Intent open = shadowOf(web).getNextStartedActivity();
		assertFalse(open.hasExtra("extra_member_id"));
		ExtraDataUninstallActivity list = Robolectric.buildActivity(ExtraDataUninstallActivity.class, open).setup().get();
		// A wake lock is held while the screen is open.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The path is passed with a trailing separator.
		assertEquals("Big Quest", list.readMetaDataOnExternalStrage(folder.getPath() + File.separator, false).getLabel());
		View row = firstRow(list);
		assertEquals("Big Quest", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// 6,291,456 bytes is shown as "6MB". Only Big Quest is expected at row 0, because ps0004
		// has no data on the server.
		assertEquals("6MB", ((TextView) row.findViewById(R.id.size)).getText().toString());
		row.performClick();
		// From the portal's list, a tap starts the game's own uninstall screen for a result, now
		// carrying a member id.
		Intent own = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(new ComponentName(GAME, SCREEN), own.getComponent());
		assertTrue(own.hasExtra("extra_member_id"));

		// The game's own screen: its row offers move or delete.
		Activity screen = Robolectric.buildActivity(ExtraDataUninstallActivity.class, own).setup().get();
		// The row tap opens a move-or-delete dialog, and choosing delete opens a confirmation
		// whose scene_delete button starts the deletion.
		firstRow(screen).performClick();
		Dialog select = ShadowDialog.getLatestDialog();
		select.findViewById(R.id.scene_select_type_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.scene_delete).performClick();
		// Only the resource rows are awaited; the folder and the extra-data row are asserted
		// straight after, so they must already be gone by then.
		await(() -> new ResourceDb(app).queryByAppId("3").isEmpty());

		assertFalse(folder.exists());
		assertNull(dao.getItem("3"));
	}

	@Test
	public void theGamesOwnScreenMovesItsDataToTheSdCardAndBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ExtraDataManager dao = installedData();
		File device = new File(ExtraDataManager.getBasePath(), "ps0003/data/movie.bin");
		// The copy is expected under the card's Documents folder with the same
		// ps0003/data/movie.bin tail.
		File card = new File(sd.getRoot(), "Documents/dalrivik/ps0003/data/movie.bin");
		// An SD card with 200 MB free, its root picked in the storage option screen.
		Host.sdCard("1A2B-3C4D", sd.getRoot(), 200L << 20);
		// Tree URI of the card's root volume, the one grant records.
		Uri root = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "1A2B-3C4D:");
		grant(root);
		// The same flag the storage option screen writes, turned on here so the move offers the
		// card.
		app.getSharedPreferences("sd_status_pref", 0).edit().putBoolean("sd_card_flag", true).commit();
		// The portal runs: it sets the user agent, and its page loads the header that names the member.
		Host.bindable(DownloadService.class);
		WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
		((WebJSInterface) shadowOf(web.getWebView()).getJavascriptInterface("Portal")).loadHeaderAndFooter("/top");
		// Waits until the header file is saved, before any game screen opens.
		await(() -> new File(app.getFilesDir(), "headerFooter").exists());

		// The move log server is slow; the screen does not wait for it.
		server.route("/downloader/resourceMoveLog", request -> {
			Thread.sleep(2000);
			return PortalServer.text(200, "{}");
		});
		assertTrue(move("本体からSDカードへ") < 1000);
		// The row is updated before the source goes, so the wait is for both.
		await(() -> dao.getItem("3").getStorageType() == 2 && !device.exists());
		assertEquals(64, card.length());
		assertFalse(device.exists());
		// After the move, the row's URI is the granted card root.
		assertEquals(root, dao.getItem("3").getUri());

		// The game's screen opened again lists the data where it is now; the move log server fails.
		server.route("/downloader/resourceMoveLog", request -> PortalServer.text(500, "down"));
		assertTrue(move("SDカードから本体へ") < 10000);
		// The card file's grandparent is the game's ps0003 folder on the card, so the whole folder
		// must go, not just the file.
		await(() -> dao.getItem("3").getStorageType() == 1 && !card.getParentFile().getParentFile().exists());
		assertEquals(64, device.length());
		assertFalse(card.getParentFile().getParentFile().exists());
	}

	@Test
	public void dataOnACardThatCanNoLongerBeOpenedIsStillDeleted() throws Exception {
		ExtraDataManager dao = new ExtraDataManager(RuntimeEnvironment.getApplication());
		// The row claims type 2 on a card URI, but no card is registered and nothing is granted,
		// so the document cannot be opened; deletion must still remove the row.
		dao.insertItem(new ExtraDataFile("3", GAME, 1, "data", "", "Big Quest", "big quest", 6291456, 0, 2,
				DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "1A2B-3C4D:")));
		Host.bindable(DownloadService.class);
		Robolectric.buildActivity(WebActivity.class).setup();
		Activity screen = Robolectric.buildActivity(ExtraDataUninstallActivity.class,
				new Intent().setClassName(GAME, SCREEN).putExtra("extra_member_id", "")).setup().get();
		firstRow(screen).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.scene_select_type_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.scene_delete).performClick();
		await(() -> dao.getItem("3") == null);
	}

	/** The user picks the card's root in the system's folder picker. */
	private static void grant(Uri root) {
		Application app = RuntimeEnvironment.getApplication();
		// Takes a persistable read and write grant, and also stores the URI string under
		// PermittedUriArray; this test stores a single URI there.
		app.getContentResolver().takePersistableUriPermission(root, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		app.getSharedPreferences("ExternalStrageInfo", 0).edit().putString("PermittedUriArray", root.toString()).commit();
	}

	@Test
	public void theSpinnerOfTheResumeThatAskedForTheCardGoesOnceAccessIsGranted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installedData();
		// The card is present and enabled, but no grant is taken before the screen opens.
		Host.sdCard("1A2B-3C4D", sd.getRoot(), 200L << 20);
		app.getSharedPreferences("sd_status_pref", 0).edit().putBoolean("sd_card_flag", true).commit();
		Host.bindable(DownloadService.class);
		Robolectric.buildActivity(WebActivity.class).setup();
		ActivityController<ExtraDataUninstallActivity> screen = Robolectric.buildActivity(ExtraDataUninstallActivity.class,
				new Intent().setClassName(GAME, SCREEN).putExtra("extra_member_id", "")).setup();
		// The grant arrives while the screen is already showing.
		grant(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "1A2B-3C4D:"));
		// pause then resume runs the screen's resume again, now with access.
		screen.pause().resume();
		firstRow(screen.get());
		// Passes only when no progress dialog is left showing, including one shown by an earlier
		// resume.
		await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/**
	 * In the game's own screen: taps the row, then move, checks the direction the confirmation names and confirms;
	 * returns the milliseconds the confirmation took.
	 */
	private static long move(String direction) throws InterruptedException {
		// Each call builds a new screen, so the second move lists the data where the first one
		// left it.
		Activity screen = Robolectric.buildActivity(ExtraDataUninstallActivity.class,
				new Intent().setClassName(GAME, SCREEN).putExtra("extra_member_id", "")).setup().get();
		firstRow(screen).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.scene_select_type_move).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirmation text must begin with the expected direction, device-to-card first and
		// card-to-device second.
		assertTrue(((TextView) confirm.findViewById(R.id.scene_move_confirm_info)).getText().toString().startsWith(direction));
		long start = System.currentTimeMillis();
		confirm.findViewById(R.id.scene_move_confirm_ok).performClick();
		// Measures only the OK click, which runs on the test thread, so any work done inside the
		// click counts toward the time.
		return System.currentTimeMillis() - start;
	}
}
