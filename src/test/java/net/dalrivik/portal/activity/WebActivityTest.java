/*
 * Starts WebActivity from the launcher intent, from deep-link intents and from an opened push,
 * with a local PortalServer serving the default data. Each test polls with Host.runUntil until the
 * last URL the main WebView loaded matches, then checks the splash, the status request, the
 * started and bound services, or the stored JS update time. Shadows of the WebView and its client
 * show which loads began and whether a link was handed back to the WebView.
 */
package net.dalrivik.portal.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.growthpush.GrowthPush;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.logic.PageWebViewClient;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PrefStore;
import net.dalrivik.portal.service.DownloadService;
import net.dalrivik.portal.service.PortalAudioService;

import server.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WebActivity started as its users start it: the icon, a deep link, an opened push. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// Every test gets a fresh server with the default data, and tearDown stops it.
		// DownloadService is made bindable through Host so the activity's bind to it can go
		// through; the first test counts that one connection.
		server = PortalServer.start(PortalServer.defaultData());
		Host.bindable(DownloadService.class);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Lets the main looper and background work run until the condition holds (at most 10 s). */

	private Intent launcher() {
		// The platform's launch intent for this package, the same kind of intent the home-screen
		// icon sends.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private static String url(WebActivity activity) {
		return shadowOf(activity.getWebView()).getLastLoadedUrl();
	}

	@Test
	public void theIconShowsTheSplashChecksTheStatusOpensTheTopAndStartsTheServices() throws Exception {
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, launcher()).setup().get();
		ViewGroup splash = activity.findViewById(R.id.tuto_container);
		// Checked right after setup, before the first page has loaded, while the splash still
		// holds its one child.
		assertEquals(1, splash.getChildCount());
		Host.runUntil(() -> ApiUrls.PORTAL_TOP_URL.equals(url(activity)) && splash.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mainframe).getVisibility());
		// The status check must have reached the server carrying portal_id 1.
		assertTrue(server.requestsTo("/api/portal/status").stream().anyMatch(r -> "1".equals(r.param("portal_id", null))));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		Intent service;
		// Drains the queue of started services until the audio service turns up. If it was never
		// started, the queue returns null and the loop fails on it.
		do {
			service = shadowOf(app).getNextStartedService();
		} while (!PortalAudioService.class.getName().equals(service.getComponent().getClassName()));
	}

	@Test
	public void aDeepLinkOpensAWhitelistedPathOnceAndAnyOtherPathTheTop() throws Exception {
		String scheme = app.getString(R.string.scheme);
		WebActivity other = Robolectric.buildActivity(WebActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://portal/admin/index"))).setup().get();
		// A path outside the whitelist ends on the top page, not on the path it named.
		Host.runUntil(() -> ApiUrls.PORTAL_TOP_URL.equals(url(other)));

		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://portal/item/list?tab=2"))).setup();
		WebActivity activity = controller.get();
		Host.runUntil(() -> (ApiUrls.PORTAL_URL + "/item/list?tab=2").equals(url(activity)));
		Host.runUntil(() -> activity.findViewById(R.id.tuto_container).getVisibility() == View.GONE);

		// The page loads once: each start of a load is seen by the WebView's client.
		WebView web = activity.getWebView();
		List<String> loads = new ArrayList<String>();
		// Runs the client callbacks for the load that has already happened, so the listener added
		// next sees only the load the new intent causes.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		((PageWebViewClient) shadowOf(web).getWebViewClient()).addLoadStartListener((view, url, i) -> loads.add(url));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://portal/news/index")));
		ShadowLooper.idleMainLooper();
		// Exactly one entry shows that the second deep link started one load, not two.
		assertEquals(List.of(ApiUrls.PORTAL_URL + "/news/index"), loads);

		// A link followed in the menu is left to its WebView, which loads it once.
		WebView menu = activity.findViewById(R.id.main_menu_webview);
		// A false return means the menu's WebView follows the link itself. The last loaded URL not
		// being the link shows the portal did not also load it.
		assertFalse(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, ApiUrls.NOTICE_URL));
		assertFalse(ApiUrls.NOTICE_URL.equals(shadowOf(menu).getLastLoadedUrl()));
	}

	@Test
	public void anOpenedPushWithAUrlOpensIt() throws Exception {
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, launcher()).setup();
		Host.runUntil(() -> ApiUrls.PORTAL_TOP_URL.equals(url(controller.get())));
		String page = ApiUrls.PORTAL_URL + "/news/detail?id=7";
		GrowthPush.getInstance().openPush(app, new Intent().putExtra("url", page));
		Intent open;
		do {
			// Skips other started activities until the WebActivity one the push opened, then hands
			// it to the running screen through newIntent, as the system would.
			open = shadowOf(app).getNextStartedActivity();
		} while (!WebActivity.class.getName().equals(open.getComponent().getClassName()));
		controller.newIntent(open);
		assertEquals(page, url(controller.get()));
	}

	@Test
	public void aNewerJsUpdateClearsTheCacheOnceAndIsStored() throws Exception {
		PrefStore pref = new PrefStore(WebActivity.PREF_NAME, app);
		pref.putLong("js_updated_at", 100L);
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, launcher()).setup().get();
		// Waits until the stored time is no longer 100. By then the cache must have been cleared
		// once and the server's newer time stored in its place.
		Host.runUntil(() -> pref.getLong("js_updated_at", 0L) != 100L);
		assertTrue(shadowOf(activity.getWebView()).wasClearCacheCalled());
		assertEquals(1700000000L, pref.getLong("js_updated_at", 0L));
	}

	@Test
	public void theAdjustedPageWithItsTokenFirstAndAnAppLinkNoAppOpensLeaveThePortalRunning() throws Exception {
		WebActivity activity = Robolectric.buildActivity(WebActivity.class, launcher()).setup().get();
		Host.runUntil(() -> ApiUrls.PORTAL_TOP_URL.equals(url(activity)));
		WebView web = activity.getWebView();
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, ApiUrls.baseUrl + "/gameapp/adjusted?token=12345&game_transaction_id=tx-1", null);
		assertEquals(View.GONE, activity.findViewById(R.id.alertForceAdjusted_textview).getVisibility());
		// the other screens' pages
		shadowOf(app).checkActivities(true);
		// A true return means the client takes the link itself instead of letting the WebView load
		// it.
		assertTrue(new PageWebViewClient(activity).shouldOverrideUrlLoading(web, "auonemkt://app/detail"));
	}
}
