/*
 * Checks the in-play menu and the screens it opens. Each screen is a WebView page whose JavaScript
 * interface the test calls directly through Screens.portal, as the page's script would. A test
 * opens the menu with the game's extras and picks an entry through selectMenu. It then starts the
 * child screen from the intent the menu started for a result, drives the child's page interface,
 * and hands the child's result back with deliver. Finally it reads what the menu returned and what
 * PortalPrefs holds. setUp starts a fresh server and takes the prefs Screens.playing returns,
 * which tests change before opening a screen.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import net.dalrivik.portal.jsinterface.AppConfigJSInterface;
import net.dalrivik.portal.jsinterface.AppMenuJSInterface;
import net.dalrivik.portal.jsinterface.ChargeCoinJSInterface;
import net.dalrivik.portal.jsinterface.CurrentResultJSInterface;
import net.dalrivik.portal.jsinterface.GameCloseJSInterface;
import net.dalrivik.portal.jsinterface.PlayingSelectItemJSInterface;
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The in-play menu a game app starts, its child screens started for a result as the menu starts
 * them, and the result and play_info flags the game gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {
	private PortalServer server;
	/**
	 * The prefs the screens read and write: tests set values here before opening a screen and
	 * check the resulting flags here afterwards.
	 */
	private PortalPrefs prefs;
	/**
	 * The menu openMenu started; select and deliver act on it, so openMenu must run first.
	 */
	private Activity menu;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
		prefs = playing();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Starts the menu for game 3 with 100 peace and no given peace, checks it loaded its bundled
	 * page, and returns that page's interface.
	 */
	private AppMenuJSInterface openMenu() throws Exception {
		Class<? extends Activity> cls = net.dalrivik.gp.portal.activity.AppMenuActivity.class;
		menu = start(cls, intent(cls, "app_id", 3, "package_name", GAME, "peace", 100, "give_peace_flag", false));
		assertEquals("file:///android_asset/2-3-3.html", page(menu));
		return portal(menu, AppMenuJSInterface.class);
	}

	/** The page picks a menu entry: the child screen the menu starts for a result. */
	private IntentForResult select(String name, int requestCode) {
		portal(menu, AppMenuJSInterface.class).selectMenu(name);
		// The request code tells which child was started: these tests expect 6 for ChargeCoin, 5
		// for GameClose, 4 for AppConfig and 7 for SelectItem.
		IntentForResult child = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(requestCode, child.requestCode);
		return child;
	}

	private void deliver(IntentForResult child, Activity screen) {
		// Passes the child's own result code back to the menu, with no data intent.
		shadowOf(menu).receiveResult(child.intent, result(screen), null);
	}

	@Test
	public void chargingCoinsReturnsTheChargedCoinsAndTakesThePeace() throws Exception {
		AppMenuJSInterface page = openMenu();
		IntentForResult child = select("ChargeCoin", 6);
		ChargeCoinActivity charge = start(ChargeCoinActivity.class, child.intent);
		ChargeCoinJSInterface chargePage = portal(charge, ChargeCoinJSInterface.class);
		// The charge choices the page offers, as a JSON array.
		assertEquals("[20,40,100]", chargePage.getPeaceList());
		// Charging 40 of the 100 peace finishes the charge screen with RESULT_OK.
		chargePage.chargeCoin(40);
		assertEquals(RESULT_OK, result(charge));
		deliver(child, charge);
		// Once the result reaches the menu, coin is 60, and the next ChargeCoin intent carries 60
		// as its peace: 100 less the 40 charged.
		assertEquals(60, prefs.getInt("coin", 0));
		assertEquals(60, select("ChargeCoin", 6).intent.getIntExtra("peace", 0));
		// Closing with play left finishes the menu with RESULT_OK and sets coin_flag, with
		// charged_coin at 10.
		page.close();
		assertEquals(RESULT_OK, result(menu));
		assertTrue(prefs.getBoolean("coin_flag", false));
		assertEquals(10, prefs.getInt("charged_coin", 0));
	}

	@Test
	public void closingTheGameWhenNoPlayIsLeftReturnsTheCloseFlag() throws Exception {
		// With no play left, close does not finish the menu. The user goes through the game close
		// screen, which the menu opens without a cancel option.
		prefs.putInt("total_play_left", 0);
		AppMenuJSInterface page = openMenu();
		page.close();
		assertFalse(menu.isFinishing());
		// T7 is the transaction id the playing prefs hold, and the close page reports the same
		// one.
		assertEquals("T7", prefs.getGameTransactionId(null));
		IntentForResult child = select("GameClose", 5);
		assertFalse(child.intent.getBooleanExtra("enable_cancel_flag", true));
		GameCloseActivity close = start(GameCloseActivity.class, child.intent);
		GameCloseJSInterface closePage = portal(close, GameCloseJSInterface.class);
		assertEquals("T7", closePage.getGameTransactionId());
		closePage.gameClose();
		assertEquals(RESULT_OK, result(close));
		deliver(child, close);
		// The close screen's RESULT_OK ends the menu with close_flag set.
		assertEquals(RESULT_OK, result(menu));
		assertTrue(prefs.getBoolean("close_flag", false));
	}

	@Test
	public void savingTheConfigStoresItAndReturnsTheConfigFlag() throws Exception {
		AppMenuJSInterface page = openMenu();
		prefs.putBoolean("wait_cut", false);
		IntentForResult child = select("AppConfig", 4);
		AppConfigActivity config = start(AppConfigActivity.class, child.intent);
		assertEquals("file:///android_asset/6-2-3-1.html", page(config));
		AppConfigJSInterface configPage = portal(config, AppConfigJSInterface.class);
		// The stored values are converted: push_order 1.7 becomes the int 1 and wait_cut "no"
		// becomes false. app_sound and reel_speed keep their values, and saveConfig returns true.
		assertTrue(configPage.saveConfig("{\"app_sound\":false,\"reel_speed\":2,\"push_order\":1.7,\"wait_cut\":\"no\"}"));
		assertEquals(RESULT_OK, result(config));
		deliver(child, config);
		assertFalse(prefs.getBoolean("app_sound", true));
		assertEquals(2, prefs.getInt("reel_speed", 0));
		assertEquals(1, prefs.getInt("push_order", 0));
		assertFalse(prefs.getBoolean("wait_cut", true));
		// getConfig reads the saved values back as JSON; it is also the failure message.
		assertTrue(configPage.getConfig(), configPage.getConfig().contains("\"reel_speed\":2"));
		page.close();
		assertEquals(RESULT_OK, result(menu));
		assertTrue(prefs.getBoolean("config_flag", false));

		// With the same child intent reused, malformed JSON makes saveConfig return false and the
		// screen end with RESULT_CANCELED.
		config = start(AppConfigActivity.class, child.intent);
		assertFalse(portal(config, AppConfigJSInterface.class).saveConfig("{app_sound"));
		assertEquals(RESULT_CANCELED, result(config));
	}

	@Test
	public void usingAnItemSetsTheItemFlagAndEndsTheMenu() throws Exception {
		// The item the playing screen offers comes from these three prefs, and getAppItemList
		// returns them as one JSON object.
		prefs.putInt("index", 1);
		prefs.putString("name", "Medal x2");
		prefs.putInt("count", 3);
		openMenu();
		IntentForResult child = select("SelectItem", 7);
		PlayingSelectItemActivity item = start(PlayingSelectItemActivity.class, child.intent);
		PlayingSelectItemJSInterface itemPage = portal(item, PlayingSelectItemJSInterface.class);
		assertEquals("{\"index\":1,\"name\":\"Medal x2\",\"count\":3}", itemPage.getAppItemList());
		// itemFlagOn sets item_flag before playGame finishes the screen with RESULT_OK; the menu
		// then also finishes with RESULT_OK.
		itemPage.itemFlagOn();
		itemPage.playGame();
		assertEquals(RESULT_OK, result(item));
		assertTrue(prefs.getBoolean("item_flag", false));
		deliver(child, item);
		assertEquals(RESULT_OK, result(menu));
	}

	@Test
	public void theCurrentResultOpensOverTheMenuAndGoesBack() throws Exception {
		// The current result screen is started plainly, not for a result, and loads the results
		// URL with machine_id set to the app id 3.
		openMenu().currentResult();
		Intent next = shadowOf(menu).getNextStartedActivity();
		Activity current = start(CurrentResultActivity.class, next);
		assertEquals(ApiUrls.CURRENT_RESULT_URL + "?machine_id=3", page(current));
		portal(current, CurrentResultJSInterface.class).goBackInJava();
		assertEquals(RESULT_OK, result(current));
		// Going back finishes only the result screen; the menu stays open.
		assertFalse(menu.isFinishing());
	}

	@Test
	public void chargeCoinConvertsPeaceByTheGameDivAndCountsTheGivenPeace() throws Exception {
		// With game_div 1 the peace ratio is 20, so peaceToCoin(100) gives 100 / 20 = 5 coins.
		prefs.putInt("game_div", 1);
		Class<? extends Activity> cls = net.dalrivik.gp.portal.activity.ChargeCoinActivity.class;
		// give_peace_flag with give_peace 20 stores given_peace as 20 and adds it to the 100
		// peace, so getPeace returns 120.
		Activity charge = start(cls, intent(cls, "app_id", 3, "package_name", GAME, "peace", 100,
				"give_peace_flag", true, "give_peace", 20));
		ChargeCoinJSInterface page = portal(charge, ChargeCoinJSInterface.class);
		assertEquals(20, prefs.getInt("given_peace", 0));
		assertEquals(120, page.getPeace());
		assertEquals(20, page.getPeaceRatio());
		assertEquals(5, page.peaceToCoin(100));
		assertEquals("[20,40,100]", page.getPeaceList());
		// 200 is more than the 120 peace held, and the screen does not finish.
		page.chargeCoin(200);
		assertFalse(charge.isFinishing());
		// Cancelling ends with RESULT_CANCELED yet still sets coin_flag, with charged_coin 0
		// because nothing was charged.
		page.cancel();
		assertEquals(RESULT_CANCELED, result(charge));
		assertTrue(prefs.getBoolean("coin_flag", false));
		assertEquals(0, prefs.getInt("charged_coin", -1));
	}

	@Test
	public void gameCloseShowsThePageOfTheTrialAndBackCancels() throws Exception {
		// With both trial_flag and early_flag set, the close screen loads the early page.
		prefs.putBoolean("trial_flag", true);
		prefs.putBoolean("early_flag", true);
		Class<? extends Activity> cls = net.dalrivik.gp.portal.activity.GameCloseActivity.class;
		Activity close = start(cls, intent(cls, "app_id", 3, "package_name", GAME, "enable_cancel_flag", true));
		assertEquals("file:///android_asset/2-3-3-1-1-2_early.html", page(close));
		assertTrue(portal(close, GameCloseJSInterface.class).getEnableCancelFlag());
		// close_flag is set before going back, so that clearing it can be seen.
		prefs.putBoolean("close_flag", true);
		// Back ends the screen with RESULT_CANCELED and clears close_flag.
		back(close);
		assertEquals(RESULT_CANCELED, result(close));
		assertFalse(prefs.getBoolean("close_flag", true));
	}
}
