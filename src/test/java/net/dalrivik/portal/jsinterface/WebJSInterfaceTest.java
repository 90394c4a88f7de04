/*
 * Calls the "Portal" object that WebActivity registers on its main WebView, the same way the
 * portal's pages call it, with a local PortalServer behind the API calls. setUp waits for the top
 * page, takes the object from the WebView's shadow, and empties both started-activity queues so
 * that started() sees only the screens a call opens. Each test then checks the URLs loaded into
 * the main, menu and header WebViews, the intents queued, the broadcasts sent, stored preferences,
 * or the requests the server logged.
 */
package net.dalrivik.portal.jsinterface;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.growthpush.GrowthPush;

import java.io.File;
import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.activity.AppConfigActivity;
import net.dalrivik.portal.activity.AppEntryActivity;
import net.dalrivik.portal.activity.AppUnmatchActivity;
import net.dalrivik.portal.activity.BillingActivity;
import net.dalrivik.portal.activity.ExtraDataUninstallActivity;
import net.dalrivik.portal.activity.ForceGameCloseActivity;
import net.dalrivik.portal.activity.PushSettingActivity;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PortalPrefs;
import net.dalrivik.portal.service.DownloadService;

import server.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The JS object "Portal" of WebActivity, called as the portal's pages call it. */
@RunWith(RobolectricTestRunner.class)
public class WebJSInterfaceTest {

	/** The member of this device in the server's data (web/members.properties). */
	private static final String HASH_CODE = "5e0c7a91d2b84f36";

	private final Application app = RuntimeEnvironment.getApplication();
	private PortalServer server;
	private WebActivity activity;
	private WebView web;
	private WebJSInterface portal;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
		Host.bindable(DownloadService.class);
		activity = Robolectric.buildActivity(WebActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// findViewById returns null until the layout holding the WebView has been set, so the wait
		// comes before reading it.
		Host.runUntil(() -> activity.findViewById(R.id.WebView) != null);
		web = activity.findViewById(R.id.WebView);
		Host.runUntil(() -> ApiUrls.PORTAL_TOP_URL.equals(url(web)));
		// The object registered under "Portal" is the one the pages reach, so calls made on it
		// here go down the same path a page's script would.
		portal = (WebJSInterface) shadowOf(web).getJavascriptInterface("Portal");
		// The start's own screen (billing recovery) is not a page's.
		while (shadowOf(app).getNextStartedActivity() != null || shadowOf(activity).getNextStartedActivityForResult() != null) {
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String url(WebView view) {
		return shadowOf(view).getLastLoadedUrl();
	}

	/**
	 * Takes the oldest queued started activity and checks its class. A call with nothing queued
	 * fails on null, so tests call it in the same order their screens were opened.
	 */
	private Intent started(Class<? extends Activity> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void pagesLoadPortalPathsHereAndOpenOtherSitesOutside() {
		WebView menu = activity.findViewById(R.id.main_menu_webview);
		// The first argument is a path under PORTAL_URL, loaded into the menu WebView, and the
		// menu is shown.
		portal.showMenuWindow("news/index", "portal");
		assertEquals(ApiUrls.PORTAL_URL + "/news/index", url(menu));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_parent).getVisibility());
		// goTo and loadUrl take paths under baseUrl and load them into the main WebView, and the
		// call also closes the menu.
		portal.goTo("/status/profile");
		assertEquals(ApiUrls.baseUrl + "/status/profile", url(web));
		assertEquals(View.GONE, activity.findViewById(R.id.main_menu_parent).getVisibility());
		portal.loadUrl("/item/list");
		assertEquals(ApiUrls.baseUrl + "/item/list", url(web));
		portal.snsToInPortal("friend/list");
		assertEquals(ApiUrls.SNS_URL + "/friend/list", url(web));
		portal.toPortalTop();
		assertEquals(ApiUrls.PORTAL_TOP_URL, url(web));

		// snsTo leaves the app: it sends an ACTION_VIEW intent whose URL has a carrier_id
		// parameter appended to the path.
		portal.snsTo("register/auth");
		Intent sns = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sns.getAction());
		assertTrue(sns.getDataString(), sns.getDataString().startsWith(ApiUrls.SNS_URL + "/register/auth?carrier_id="));
	}

	@Test
	public void prefsSetFromAPageAreKeptForRegisteredKeysOnly() {
		// The stored false comes back even though the default asked for is true, so the setting
		// was kept.
		portal.setPrefBool("setting_hw_accel", false);
		assertFalse(portal.getPrefBool("setting_hw_accel", true));
		// A key that is not registered has its set dropped, so the default false is returned.
		portal.setPrefBool("no_such_key", true);
		assertFalse(portal.getPrefBool("no_such_key", false));
	}

	@Test
	public void aGoogleAccountLogsInAndTheAuthApiGivesTheGameToken() throws Exception {
		// A user who has started the portal before: the first start's permission request names
		// permissions the code leaves blank, and the platform refuses an empty request.
		activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("first_time", false).commit();
		assertEquals("", activity.getAuthKey());
		// Starts the account chooser and drains started-for-result entries until the one with
		// request code 14. receiveResult then hands back a Google account, as a user picking one
		// would.
		portal.executeAccountManager(1);
		ShadowActivity.IntentForResult chooser;
		do {
			chooser = shadowOf(activity).getNextStartedActivityForResult();
		} while (chooser.requestCode != 14);
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent()
				.putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com").putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
		// The auth key becomes the member code the server holds for that account.
		Host.runUntil(() -> HASH_CODE.equals(activity.getAuthKey()));

		assertFalse(portal.checkToken());
		// The auth API sends that code Base64-encoded as hash_code. The token it returns is 64
		// characters long until removeToken clears it.
		portal.executeAuthApi(0);
		Host.runUntil(portal::checkToken);
		assertEquals(HASH_CODE, new String(Base64.getDecoder().decode(server.requestsTo("/api/auth").get(0).param("hash_code", ""))));
		assertEquals(64, portal.getToken().length());
		portal.removeToken();
		assertFalse(portal.checkToken());

		// the account's code was dropped and the server can't be reached: no code comes back
		activity.saveAuthCode(null);
		// With the server stopped, the account call cannot reach it, and one second is given for
		// background work. The key stays empty. A new server is started so that tearDown has a
		// running one to stop.
		server.stop();
		portal.executeAccountManager(0);
		Thread.sleep(1000);
		assertEquals("", activity.getAuthKey());
		server = PortalServer.start(PortalServer.defaultData());
	}

	@Test
	public void anUnknownAccountThatHasNotAgreedToThePolicyGetsThePortalsLoginPage() throws Exception {
		activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("first_time", false).commit();
		activity.saveAuthCode("unknown");
		// The server does not know the code "unknown", and the auth call answers by loading the
		// portal's login page into the main WebView.
		portal.executeAuthApi(0);
		Host.runUntil(() -> (ApiUrls.PORTAL_URL + "/gpAuth/index").equals(url(web)));
	}

	@Test
	public void headerAndFooterComeFromTheServerForTheMemberOfThisDevice() throws Exception {
		WebView header = activity.findViewById(R.id.header_webView);
		portal.updateHeaderAndFooter("/top");
		// String.valueOf keeps the check from failing before the header has loaded anything. The
		// header is updated by loading a javascript: URL that passes the JSON to updateFromJson.
		Host.runUntil(() -> String.valueOf(url(header)).startsWith("javascript:try{updateFromJson("));
		// The saved file keeps both parts: member 1001 from the server's member data, and a footer
		// page that echoes "/top". The same member id is set as a push tag.
		JSONObject saved = new JSONObject(portal.getHeaderAndFooterFromFile());
		assertEquals(1001, saved.getJSONObject("header").getJSONObject("data").getInt("member_id"));
		assertEquals("/top", saved.getJSONObject("footer").getJSONObject("data").getString("page"));
		assertEquals("1001", GrowthPush.getInstance().tags.get("member_id"));

		WebView menu = activity.findViewById(R.id.main_menu_webview);
		// The callback name "show" is wrapped, with the fetched JSON as its argument, in a
		// try/catch call that is loaded into the menu WebView.
		portal.apiGetJsonCallBack(ApiUrls.headerFooterApiUrl + "/menu", "show", 3);
		Host.runUntil(() -> String.valueOf(url(menu)).startsWith("javascript:try{show({"));
		assertTrue(url(menu).endsWith("});}catch(e){console.log(e);}"));
	}

	@Test
	public void theSoundSettingAndFlagFollowThePage() throws Exception {
		assertTrue(portal.getSoundFlag());
		portal.setSoundFlag(false);
		assertFalse(portal.getSoundFlag());
		// The newest broadcast carries the flag just set.
		Intent flag = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertFalse(flag.getBooleanExtra("sound_flag", true));

		// The top page fetches the sound setting: listed files are fetched, other .ogg files go.
		File stale = new File(app.getFilesDir(), "old.ogg");
		assertTrue(stale.createNewFile());
		// The client callbacks for the page already loaded run first; then loading /top/index
		// makes the portal fetch the sound setting.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		portal.loadUrl("/top/index");
		// Holds only when old.ogg has been deleted and the set of files requested is exactly the
		// two the setting lists.
		Host.runUntil(() -> !stale.exists() && server.requestsTo("/api/sound/download").stream()
				.map(r -> r.param("file_name", "")).collect(Collectors.toSet()).equals(Set.of("bgm_top.wav", "se_coin.wav")));
		assertEquals(1, server.requestsTo("/api/sound/setting").size());
	}

	@Test
	public void aGameStartsThroughAppEntryOnceWithATransactionId() throws Exception {
		// The header is fetched first because the member id sent with the game, "1001", comes from
		// the saved header file.
		portal.updateHeaderAndFooter("/top");
		Host.runUntil(() -> portal.getHeaderAndFooterFromFile() != null);
		portal.startGameapp(3, "net.dalrivik.ps0003", "gt-42", 0, 2, 1);
		// The game is opened through AppEntryActivity, started for result with request code 1,
		// with the app id, package, transaction id, result code and member id as extras.
		ShadowActivity.IntentForResult entry = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AppEntryActivity.class.getName(), entry.intent.getComponent().getClassName());
		assertEquals(1, entry.requestCode);
		assertEquals(3, entry.intent.getIntExtra("app_id", 0));
		assertEquals("net.dalrivik.ps0003", entry.intent.getStringExtra("package_name"));
		assertEquals("gt-42", entry.intent.getStringExtra("game_transaction_id"));
		assertEquals(0, entry.intent.getIntExtra("result_code", -1));
		assertEquals("1001", entry.intent.getStringExtra("extra_member_id"));
		PortalPrefs prefs = new PortalPrefs(app);
		// Starting a game also stores tutorial_flag as true and game_div as 1.
		assertTrue(prefs.getBoolean("tutorial_flag", false));
		assertEquals(1, prefs.getInt("game_div", 0));

		// A second tap within 0.5 s, or a start with no transaction id, starts nothing.
		portal.startGameapp(3, "net.dalrivik.ps0003", "gt-42", 0, 2, 1);
		Thread.sleep(600);
		portal.startGameapp(3, "net.dalrivik.ps0003", "", 0, 2, 1);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Resuming after an extra data download starts the saved game, then waits 5 s.
		Thread.sleep(600);
		// Resuming starts the saved game again with gt-42. A second resume 600 ms later, inside
		// the 5 s wait, starts nothing.
		portal.exDataDownloadResume();
		assertEquals("gt-42", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("game_transaction_id"));
		Thread.sleep(600);
		portal.exDataDownloadResume();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void pagesOpenTheirScreens() {
		// A true return means the order was passed on, and BillingActivity receives the item id,
		// type, nonce and return URL as extras.
		assertTrue(portal.purchaseOrderToGoogle("coin_100", "inapp", "nonce-1", ApiUrls.PORTAL_URL + "/item/shopGold"));
		Intent billing = started(BillingActivity.class);
		assertEquals("coin_100", billing.getStringExtra("billing_item_id"));
		assertEquals("inapp", billing.getStringExtra("billing_item_type"));
		assertEquals("nonce-1", billing.getStringExtra("billing_tokun"));
		assertEquals(ApiUrls.PORTAL_URL + "/item/shopGold", billing.getStringExtra("billing_return_url"));
		portal.deleteAddedAppData();
		started(ExtraDataUninstallActivity.class);
		portal.showPushSettings();
		started(PushSettingActivity.class);
		portal.showAppConfig();
		started(AppConfigActivity.class);
		portal.bootCheckout(3, "net.dalrivik.ps0003", "");
		assertEquals(3, started(AppUnmatchActivity.class).getIntExtra("app_id", 0));
		// The flag given to forceCheckout reaches ForceGameCloseActivity as enable_cancel_flag.
		portal.forceCheckout(true);
		assertTrue(started(ForceGameCloseActivity.class).getBooleanExtra("enable_cancel_flag", false));
	}

	@Test
	public void eventsAreTrackedWithTheirRevenueAndMember() {
		// A revenue of 480 is tracked as 480.0, with the member id as the buid callback parameter.
		// A revenue of 0 leaves the event's revenue null.
		portal.sendAdjustEvent("ev_buy", "1001", 480);
		AdjustEvent event = Adjust.trackedEvents.get(Adjust.trackedEvents.size() - 1);
		assertEquals("ev_buy", event.eventToken);
		assertEquals(480.0, event.revenue, 0);
		assertEquals("1001", event.callbackParameters.get("buid"));
		portal.sendAdjustEvent("ev_login", "1001", 0);
		assertNull(Adjust.trackedEvents.get(Adjust.trackedEvents.size() - 1).revenue);
	}
}
