/*
 * Sends package-added and package-replaced broadcasts through Host.broadcast and checks what the
 * receiver reports to the local PortalServer and writes to the apkPrefs preferences. setUp
 * installs a game and an unrelated package with version codes, so the receiver can look them up.
 * An added game is reported once to the app report path with its name, its version and the portal
 * cookie. Other packages and replacements are not reported, and among replacements only one of the
 * app's own package clears is_apk_installing.
 */
package net.dalrivik.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.CookieManager;

import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.model.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.PortalServer;

/** The package broadcasts the system sends when a game app is installed or updated. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsIntentReceiverTest {

	/**
	 * Only the path of the report URL is kept, because the server records requests by path.
	 */
	private static final String REPORT = URI.create(ApiUrls.APP_REPORT_URL).getPath();

	private final Application app = RuntimeEnvironment.getApplication();
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
		install("net.dalrivik.game01", 12);
		install("com.example.other", 3);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void anAddedGameIsReportedWithItsVersion() throws Exception {
		// The report must carry this cookie, set for the portal URL.
		CookieManager.getInstance().setCookie(ApiUrls.PORTAL_URL, "sid=abc");
		send(Intent.ACTION_PACKAGE_ADDED, "net.dalrivik.game01");
		// The report may arrive after the broadcast has been handled, so the test polls for up to
		// about five seconds.
		for (int i = 0; i < 50 && server.requestsTo(REPORT).isEmpty(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		List<PortalServer.Request> reports = server.requestsTo(REPORT);
		assertEquals(1, reports.size());
		assertEquals("net.dalrivik.game01", reports.get(0).param("name", null));
		// The version is the versionCode 12 given in setUp, sent as a string.
		assertEquals("12", reports.get(0).param("version", null));
		assertEquals("sid=abc", reports.get(0).headers.get("cookie"));
		assertEquals("net.dalrivik.game01", apkPrefs().getString("last_install_apk", null));
		// Reporting an added game also clears is_apk_installing; the default of true makes a
		// missing key fail this check.
		assertFalse(apkPrefs().getBoolean("is_apk_installing", true));
	}

	@Test
	public void onlyAnAddedGameIsReportedAndOnlyTheOwnUpdateOrAGameSaved() throws Exception {
		// commit rather than apply, so the flag is written before the broadcasts are sent.
		apkPrefs().edit().putBoolean("is_apk_installing", true).commit();
		send(Intent.ACTION_PACKAGE_REPLACED, "net.dalrivik.game01");
		send(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
		// Neither replacing a game nor adding another package clears the flag.
		assertTrue(apkPrefs().getBoolean("is_apk_installing", false));
		send(Intent.ACTION_PACKAGE_REPLACED, app.getPackageName());
		assertFalse(apkPrefs().getBoolean("is_apk_installing", true));
		assertEquals(app.getPackageName(), apkPrefs().getString("last_install_apk", null));
		// Gives any late report a second of looper time and half a second of wall time, so the
		// empty check means no report was sent.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Thread.sleep(500);
		assertTrue(server.requestsTo(REPORT).isEmpty());
	}

	private void install(String name, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Sends the package broadcast as the system does and lets the receiver handle it. */
	private void send(String action, String packageName) {
		// The data URI uses the package: scheme that the system uses for package broadcasts.
		Host.broadcast(new Intent(action, Uri.parse("package:" + packageName)));
		ShadowLooper.idleMainLooper();
	}

	private SharedPreferences apkPrefs() {
		return app.getSharedPreferences("apkPrefs", Context.MODE_PRIVATE);
	}
}
