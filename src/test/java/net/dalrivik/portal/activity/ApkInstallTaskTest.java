/*
 * Drives ApkInstallTask from the portal page's JavaScript object against a PortalServer started
 * per test. The tests check the API request's name parameter, the downloaded APK handed to the
 * installer through the FileProvider, the network error dialog when the server has no APK, and the
 * cancel prompt while a game's extra data download is under way. Each test registers the download
 * service before building WebActivity, so the activity's bind finds it.
 */
package net.dalrivik.portal.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.TimeUnit;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.jsinterface.JSInterface;
import net.dalrivik.portal.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import server.PortalServer;

/** ApkInstallTask: the APK API's URL, the download, and the hand-over to the package installer. */
@RunWith(RobolectricTestRunner.class)
public class ApkInstallTaskTest {

	/**
	 * A package whose APK the default server data holds under apk/.
	 */
	private static final String GAME = "net.dalrivik.ps0003";

	private PortalServer server;

	@Before
	public void startServer() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static WebActivity openPortal() {
		Host.bindable(DownloadService.class);
		// setup runs the activity through create, start, resume and visible.
		return Robolectric.buildActivity(WebActivity.class).setup().get();
	}

	/** The object the page calls as "Portal". */
	private static JSInterface portal(WebActivity activity) {
		// The object the WebView registered under the name "Portal".
		return (JSInterface) shadowOf(activity.getWebView()).getJavascriptInterface("Portal");
	}

	/** The page calls the object on the WebView's bridge thread, not the UI thread. */
	private static void fromThePage(Runnable call) throws InterruptedException {
		Thread bridge = new Thread(call);
		bridge.start();
		// Joining makes sure the call has returned before the test goes on.
		bridge.join();
	}

	/** The installer's intent (the conversion tracker's browser page is a VIEW intent too). */
	private static boolean isInstall(Intent intent) {
		// A content: URI is what sets the installer's intent apart from an http page opened with
		// VIEW.
		return Intent.ACTION_VIEW.equals(intent.getAction()) && "content".equals(intent.getData().getScheme());
	}

	@Test
	public void anAppFromThePageIsDownloadedAndHandedToTheInstallerThroughTheFileProvider() throws Exception {
		WebActivity activity = openPortal();

		portal(activity).installAnotherApp(GAME);
		Intent install = null;
		// Up to 100 rounds; each drains every started activity and keeps the one that is an
		// install.
		for (int i = 0; i < 100 && install == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
			Intent next;
			while ((next = shadowOf(activity).getNextStartedActivity()) != null)
				if (isInstall(next))
					install = next;
		}

		assertNotNull(install);
		assertEquals(GAME, server.requestsTo("/api/apk/another").get(0).param("name", null));
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file is served through the app's FileProvider authority under
		// ApkInstallTask.SAVED_FILE_NAME.
		assertEquals("content://net.dalrivik.portal.provider/files/" + ApkInstallTask.SAVED_FILE_NAME, install.getData().toString());
		byte[] served = PortalServer.readAll(new FileInputStream(new File(server.data, "apk/" + GAME + ".apk")));
		// The bytes read through the content URI must equal the APK file the server served.
		assertArrayEquals(served, PortalServer.readAll(activity.getContentResolver().openInputStream(install.getData())));
	}

	@Test
	public void aGameTheServerHasNoApkForEndsInTheNetworkErrorDialogWithoutInstall() throws Exception {
		WebActivity page = openPortal();

		fromThePage(() -> portal(page).marketTo("net.dalrivik.ps9999"));
		// Waits until the activity has created its download task and that task has finished.
		for (int i = 0; i < 100 && (page.apkDownloadTask == null || page.apkDownloadTask.getStatus() != AsyncTask.Status.FINISHED); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}

		// marketTo asks the game APK API, unlike installAnotherApp, which asks /api/apk/another.
		assertEquals("net.dalrivik.ps9999", server.requestsTo("/api/apk/game").get(0).param("name", null));
		assertEquals("ネットワークエラー", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// No started activity may be an install.
		for (Intent started; (started = shadowOf(page).getNextStartedActivity()) != null;)
			assertFalse(isInstall(started));
		// The download's wake lock is released even though it failed.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void anAppAskedForDuringAGamesDataDownloadFirstAsksToCancelIt() throws Exception {
		WebActivity page = openPortal();
		// An app id on the service plus the stored flag present a game data download as running.
		WebActivity.getDownloadService().setAppid("3");
		page.getSharedPreferences("ex_download_pref", Context.MODE_PRIVATE).edit().putBoolean("extradata_download_flag", true).commit();

		fromThePage(() -> portal(page).marketTo(GAME));
		// One idle lets the dialog posted to the UI thread show.
		ShadowLooper.idleMainLooper();

		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.downloading_before_start_title), shadowOf(cancel).getTitle().toString());
		// No APK download starts while the prompt is open.
		assertNull(page.apkDownloadTask);
	}
}
