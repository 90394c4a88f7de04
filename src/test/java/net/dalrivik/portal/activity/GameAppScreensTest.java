/*
 * Checks the activities a game app starts by intent, through the Screens helpers. playing() stores
 * a play whose transaction id later reads back as T7, intent builds an intent from key and value
 * pairs, and result and startedUrl read the result code and the URL a screen opened. forward
 * covers the screens that only open a page and finish. The other tests drive a page through its
 * JavaScript interface and check the result, the started screen and what is left of the stored
 * play. The last test feeds bad extras and expects every screen to cancel and start nothing.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.jsinterface.AppUnmatchJSInterface;
import net.dalrivik.portal.jsinterface.ForceGameCloseJSInterface;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.PortalPrefs;

import server.PortalServer;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static net.dalrivik.portal.activity.Screens.GAME;
import static net.dalrivik.portal.activity.Screens.back;
import static net.dalrivik.portal.activity.Screens.intent;
import static net.dalrivik.portal.activity.Screens.page;
import static net.dalrivik.portal.activity.Screens.playing;
import static net.dalrivik.portal.activity.Screens.portal;
import static net.dalrivik.portal.activity.Screens.result;
import static net.dalrivik.portal.activity.Screens.start;
import static net.dalrivik.portal.activity.Screens.startedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens a game app starts by intent: each opens its portal page and returns its result. */
@RunWith(RobolectricTestRunner.class)
public class GameAppScreensTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// One server with default data per test.
		server = PortalServer.start(PortalServer.defaultData());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the screen with the play info stored and returns the URL it opened in WebActivity. */
	private String forward(Class<? extends Activity> cls, int expectedResult, Object... extras) throws Exception {
		// Stores the play first, so screens without extras can still build their URLs from it.
		playing();
		Activity activity = start(cls, intent(cls, extras));
		// These screens finish at once after opening their page.
		assertTrue(cls.getName(), activity.isFinishing());
		assertEquals(cls.getName(), expectedResult, result(activity));
		String url = startedUrl(activity);
		Intent data = shadowOf(activity).getResultIntent();
		if (data != null)
			assertEquals(url, data.getStringExtra("url"));
		return url;
	}

	@Test
	public void forwardingScreensOpenTheirPortalPageAndReturn() throws Exception {
		assertEquals(ApiUrls.PORTAL_TOP_URL, forward(PortalTopActivity.class, RESULT_OK, "app_id", 3, "package_name", GAME));
		// The app_id extra, 8, becomes the machine_id query value.
		assertEquals(ApiUrls.MACHINE_ID_URL + "?machine_id=8", forward(net.dalrivik.gp.portal.activity.AppTopActivity.class,
				RESULT_OK, "app_id", 8, "package_name", GAME));
		// No extras are passed, so machine_id=3 can only come from the play stored by playing().
		assertEquals(ApiUrls.appEventUrl + "&machine_id=3", forward(net.dalrivik.gp.portal.activity.AppEventActivity.class,
				RESULT_CANCELED));
		// The game_id extra is sent as game_transaction_id.
		assertEquals(ApiUrls.ANOTHER_APP_SHOP_URL + "?game_transaction_id=G5", forward(
				net.dalrivik.gp.portal.activity.AnotherAppShopActivity.class, RESULT_CANCELED, "game_id", "G5", "app_id", 3));
		assertEquals(ApiUrls.ANOTHER_GAME_TOP_URL + "?app_id=8", forward(
				net.dalrivik.gp.portal.activity.AnotherAppTopActivity.class, RESULT_CANCELED, "app_id", 8));
		assertEquals(ApiUrls.FINISH_TRIAL_URL + "?machine_id=3", forward(net.dalrivik.gp.portal.activity.FinishTrialActivity.class,
				RESULT_OK, "app_id", 3, "package_name", GAME));
		// The finish-trial screen leaves no transaction id behind.
		assertNull(Screens.prefs().getGameTransactionId(null));
		String result = forward(net.dalrivik.gp.portal.activity.GameResultActivity.class, RESULT_CANCELED, "app_id", 3,
				"package_name", GAME);
		// GameResult puts T7 from the fresh play into its URL and clears it afterwards. Only the
		// prefix is compared, because the token varies.
		assertTrue(result, result.startsWith(ApiUrls.GAME_RESULT_URL + "?game_transaction_id=T7&boot_app_id=0&token="));
		assertNull(Screens.prefs().getGameTransactionId(null));
	}

	@Test
	public void forceGameCloseOpensTheMachinePageAndClearsThePlayOnlyOnOk() throws Exception {
		Class<? extends Activity> cls = net.dalrivik.gp.portal.activity.ForceGameCloseActivity.class;
		PortalPrefs prefs = playing();
		Activity screen = start(cls, intent(cls, "app_id", 3, "package_name", GAME, "enable_cancel_flag", false));
		// The enable_cancel_flag extra is forwarded into the page URL.
		assertEquals(ApiUrls.FORCE_GAME_CLOSE_URL + "?enable_cancel_flag=false&boot_app_id=0", page(screen));
		back(screen);
		// Back is ignored, so the screen stays open.
		assertFalse(screen.isFinishing());
		// cancel still returns OK and opens the machine page, but the play's transaction id T7 is
		// kept.
		portal(screen, ForceGameCloseJSInterface.class).cancel(3);
		assertEquals(RESULT_OK, result(screen));
		assertEquals(ApiUrls.MACHINE_ID_URL + "?machine_id=3", startedUrl(screen));
		assertEquals("T7", prefs.getGameTransactionId(null));

		screen = start(cls, intent(cls, "app_id", 3, "package_name", GAME, "enable_cancel_flag", true));
		portal(screen, ForceGameCloseJSInterface.class).ok(3);
		assertEquals(RESULT_OK, result(screen));
		assertEquals(ApiUrls.MACHINE_ID_URL + "?machine_id=3", startedUrl(screen));
		// Only ok clears the transaction id.
		assertNull(prefs.getGameTransactionId(null));
	}

	@Test
	public void appUnmatchResumesTheLastGameOrForceClosesIt() throws Exception {
		Class<? extends Activity> cls = net.dalrivik.gp.portal.activity.AppUnmatchActivity.class;
		// With activity checks on, starting an unregistered component fails, so the game's main
		// activity and its launcher filter are registered first.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName main = new ComponentName(GAME, GAME + ".MainActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
		playing();
		Activity screen = start(cls, intent(cls, "app_id", 3, "package_name", GAME));
		// This screen opens a bundled asset page, not a server URL.
		assertEquals("file:///android_asset/2-3-3-1-2.html", page(screen));
		AppUnmatchJSInterface page = portal(screen, AppUnmatchJSInterface.class);
		// The play entry, serialized as JSON, carries the stored coin count of 50.
		assertTrue(page.getPlayEntry(), page.getPlayEntry().contains("\"coin\":50"));
		page.gameResume();
		assertEquals(RESULT_OK, result(screen));
		Intent game = shadowOf(screen).getNextStartedActivity();
		assertEquals(GAME + ".MainActivity", game.getComponent().getClassName());
		// init_flag false means the game is resumed, not started afresh.
		assertFalse(game.getBooleanExtra("init_flag", true));

		// Second case: the stored last-played package is ps0009, and the screen is opened for app
		// 9 of that package.
		playing().putString("last_play_app_package", "net.dalrivik.ps0009");
		screen = start(cls, intent(cls, "app_id", 9, "package_name", "net.dalrivik.ps0009"));
		portal(screen, AppUnmatchJSInterface.class).gameClose();
		assertEquals(RESULT_OK, result(screen));
		Intent force = shadowOf(screen).getNextStartedActivity();
		assertEquals(ForceGameCloseActivity.class.getName(), force.getComponent().getClassName());
		// Closing starts the force-close screen with cancel disabled, and that screen stays open
		// when launched.
		assertFalse(force.getBooleanExtra("enable_cancel_flag", true));
		assertFalse(Host.launch(ForceGameCloseActivity.class, force).get().isFinishing());
	}

	@Test
	public void aMissingOrWrongExtraCancelsTheScreenWithoutACrash() throws Exception {
		// Each row is a screen class followed by key and value pairs that miss a key or carry one
		// with the wrong type or value.
		Object[][] cases = {
				{PortalTopActivity.class, "app_id", 3},
				{net.dalrivik.gp.portal.activity.AppTopActivity.class, "app_id", "3", "package_name", GAME},
				{net.dalrivik.gp.portal.activity.FinishTrialActivity.class, "package_name", GAME},
				{net.dalrivik.gp.portal.activity.GameResultActivity.class, "app_id", 3, "package_name", ""},
				{net.dalrivik.gp.portal.activity.AppMenuActivity.class, "app_id", 3, "package_name", GAME, "peace", 100},
				{net.dalrivik.gp.portal.activity.ChargeCoinActivity.class, "app_id", 3, "package_name", GAME, "peace", 100,
						"give_peace_flag", true},
				{net.dalrivik.gp.portal.activity.GameCloseActivity.class, "app_id", 3, "package_name", GAME,
						"enable_cancel_flag", "yes"},
				{net.dalrivik.gp.portal.activity.ForceGameCloseActivity.class, "enable_cancel_flag", true},
				{net.dalrivik.gp.portal.activity.AppUnmatchActivity.class, "app_id", 3, "package_name", GAME},
				{net.dalrivik.gp.portal.activity.StartingSelectItemActivity.class, "game_transaction_id", 7},
				{AppConfigActivity.class, "app_id", 3},
		};
		for (Object[] c : cases) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) c[0];
			// Everything after the class becomes the extras.
			Object[] extras = new Object[c.length - 1];
			System.arraycopy(c, 1, extras, 0, extras.length);
			Activity screen = Host.launch(cls, intent(cls, extras)).get();
			assertTrue(cls.getName(), screen.isFinishing());
			assertEquals(cls.getName(), RESULT_CANCELED, result(screen));
			// A cancelled screen starts nothing.
			assertNull(cls.getName(), shadowOf(screen).getNextStartedActivity());
		}
	}
}
