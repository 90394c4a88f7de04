/*
 * Runs the conversion flow against a local PortalServer started fresh for each test. Launching
 * WebActivity from the launcher intent opens the landing page in a browser, and the page's
 * JavaScript interface sends a conversion that carries the i4sa from that page's URL.
 * ConversionTracker then sends or skips conversions depending on the saved LTV file. Each check
 * reads what the server recorded for a path, or the activity intents Robolectric captured.
 */
package camp.conversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.jsinterface.WebJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import config.DateConfig;
import jp.co.cyberagent.camp.util.http.exception.InvalidResponseCodeException;
import net.jalvovia.HttpUtil;
import server.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ConversionTrackerTest {

	private PortalServer server;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects every started-activity intent seen so far. It is kept across calls because
	 * Robolectric hands out each started intent only once.
	 */
	private final List<Intent> started = new ArrayList<Intent>();

	@Before
	public void startServer() throws Exception {
		// A new server for each test keeps the per-path request counts starting from zero.
		server = PortalServer.start(PortalServer.defaultData());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theLandingPageOpensOncePerInstallAndThePageSendsAConversion() throws Exception {
		Host.bindable(DownloadService.class);
		WebActivity activity = Robolectric.buildActivity(WebActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// Waits for both the browser intent and the WebView, since either may appear only after
		// work done off the main thread.
		runUntil(() -> browserIntents().size() == 1 && activity.findViewById(R.id.WebView) != null);
		Uri page = browserIntents().get(0).getData();
		assertEquals("/camp/lp", page.getPath());
		// The i4sa value from the landing page URL must come back unchanged in the conversion
		// request.
		String i4sa = page.getQueryParameter("i4sa");

		WebView webView = activity.findViewById(R.id.WebView);
		((WebJSInterface) shadowOf(webView).getJavascriptInterface("Portal")).sendConversion(5);
		// Read without waiting, so the request must already be recorded by the time sendConversion
		// returns.
		PortalServer.Request sent = server.requestsTo("/camp/ltv").get(0);
		assertEquals("5", sent.param("cv_id", null));
		assertEquals(i4sa, sent.param("i4sa", null));
		assertEquals("dalrivik-portal-cv-key", sent.param("apl_key", null));

		// A second launch, this time without the launcher intent. The runUntil(() -> false) call
		// always runs all 20 rounds, about 2 s of real sleep, so a second browser launch would
		// have time to show up.
		Robolectric.buildActivity(WebActivity.class).setup();
		runUntil(() -> false);
		// Still one browser intent and one landing-page request: the second launch neither opens
		// nor fetches the page again.
		assertEquals(1, browserIntents().size());
		assertEquals(1, server.requestsTo("/camp/lp").size());
	}

	@Test
	public void aBrokenLtvFileStillSendsAndAnOldInstallSendsNothing() throws Exception {
		// Truncated JSON. The count of 2 after two sends shows that a broken file does not stop
		// sending.
		saveLtv("{\"i4sa\":");
		ConversionTracker.sendConversion(app, 7);
		saveLtv("{\"i4sa\":\"abc\"}");
		ConversionTracker.sendConversion(app, 8);
		assertEquals(2, server.requestsTo("/camp/ltv").size());

		// The download date is written as yyyyMMdd, using DateConfig's locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", DateConfig.locale);
		format.setTimeZone(DateConfig.timeZone);
		// A date 29 days back still sends, as the third request with i4sa abc shows; 31 days back
		// sends nothing, so the cutoff lies between the two.
		String date = format.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29)));
		saveLtv("{\"i4sa\":\"abc\",\"CAMP_APP_DL_DATE\":\"" + date + "\"}");
		ConversionTracker.sendConversion(app, 9);
		assertEquals("abc", server.requestsTo("/camp/ltv").get(2).param("i4sa", null));
		date = format.format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)));
		saveLtv("{\"i4sa\":\"abc\",\"CAMP_APP_DL_DATE\":\"" + date + "\"}");
		ConversionTracker.sendConversion(app, 10);
		// cv_id 1000 is also sent with the 31-day-old file, and the total stays at 3.
		ConversionTracker.sendConversion(app, 1000);
		assertEquals(3, server.requestsTo("/camp/ltv").size());
	}

	@Test
	public void aSendTheServerRefusesEndsWithItsStatus() throws Exception {
		try {
			// An unknown apl_key gets 403 from the server, which fetchUrl raises as
			// InvalidResponseCodeException instead of returning a body.
			HttpUtil.fetchUrl(ApiUrls.baseUrl + "/camp/ltv?cv_id=5&apl_key=unknown");
			fail("403 taken for a sent conversion");
		} catch (InvalidResponseCodeException e) {
			assertEquals("HTTP response code 403", e.getMessage());
		}
	}

	private void saveLtv(String text) throws Exception {
		// The file name comes from DateConfig.fileNames; MODE_PRIVATE replaces the previous
		// contents on each call.
		FileOutputStream out = app.openFileOutput(DateConfig.fileNames.get("KEY_LTV_PARAMETER"), Context.MODE_PRIVATE);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	private List<Intent> browserIntents() {
		Intent intent;
		// Drains Robolectric's started-activity queue into started before filtering for
		// ACTION_VIEW.
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			started.add(intent);
		List<Intent> views = new ArrayList<Intent>();
		for (Intent i : started)
			if (Intent.ACTION_VIEW.equals(i.getAction()))
				views.add(i);
		return views;
	}

	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
			// Each round runs 100 ms of main-looper time, then sleeps 100 ms of real time so
			// background threads can progress. After 20 rounds it returns silently, leaving the
			// caller's assertions to catch a condition that never came true.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
	}
}
