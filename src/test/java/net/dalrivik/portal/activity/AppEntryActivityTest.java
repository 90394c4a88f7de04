/*
 * Drives AppEntryActivity under Robolectric against a local PortalServer, from the game's download
 * screen through the ad, friend and item screens to the game's own MainActivity. Each test builds
 * the activity from the extras start() puts in. It then uses nextForResult to wait until
 * background work starts the next screen, and receiveResult to hand that screen's result back.
 * setUp gives the host 100 MiB of shared storage and installs the game with its main and download
 * activities, so the intents the activity starts can resolve.
 */
package net.dalrivik.portal.activity;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.model.ApiUrls;
import net.dalrivik.portal.model.ExtraDataFile;
import net.dalrivik.portal.model.ExtraDataManager;
import net.dalrivik.portal.model.PortalPrefs;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.PortalServer;

/** AppEntryActivity: a game's start through the download, the ad/friend/item screens and the game launch. */
@RunWith(RobolectricTestRunner.class)
public class AppEntryActivityTest {

	/**
	 * The game's package: setUp installs it, and the launch and download intents are checked
	 * against components in it.
	 */
	private static final String GAME = "net.dalrivik.ps0003";
	/**
	 * The download activity's class name, registered in the game's package rather than the
	 * portal's, so the download intent is matched as a ComponentName of GAME and this name.
	 */
	private static final String DOWNLOAD = "net.dalrivik.portal.activity.ExtraDataDownloadActivity";

	/**
	 * A scratch folder, emptied for each test, that the union test fills with the server's game
	 * data.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own server on the default data; the union test stops it and starts
		// another on its own folder.
		server = PortalServer.start(PortalServer.defaultData());
		// 100L << 20 is 104,857,600 bytes (100 MiB), enough that a download does not stop for lack
		// of room.
		Host.sharedStorage(100L << 20);
		Host.newProcess();
		// Registers the game's launch and download activities so the started intents resolve,
		// which the launch test checks with resolveActivity.
		Host.installApp(GAME, GAME + ".MainActivity", DOWNLOAD);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		Host.newProcess();
	}

	/** The intent WebActivity.startGameapp sends. */
	private static Intent start(int resultCode) {
		// result_code is the only extra the tests vary: 0 is a fresh start, 1 resumes a stored
		// download, and any other value is refused.
		return new Intent(RuntimeEnvironment.getApplication(), AppEntryActivity.class).putExtra("app_id", 3)
				.putExtra("package_name", GAME).putExtra("game_transaction_id", "gt-1").putExtra("result_code", resultCode)
				.putExtra("extra_auth_param", "token").putExtra("extra_build", 0).putExtra("extra_useragent", "ua")
				.putExtra("extra_uakey", "k").putExtra("extra_member_id", "12");
	}

	/**
	 * Polls because the activity starts the next screen only after background work. Each round
	 * advances the main looper 100 ms and sleeps 20 ms of real time. There are at most 100 rounds
	 * (10 s of looper time, about 2 s of sleep), and the test fails if nothing was started.
	 * getNextStartedActivityForResult consumes its entry, so two calls never return the same
	 * screen.
	 */
	private static IntentForResult nextForResult(Activity activity) throws InterruptedException {
		IntentForResult next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			next = shadowOf(activity).getNextStartedActivityForResult();
		}
		assertNotNull(next);
		return next;
	}

	@Test
	public void aFreshStartDownloadsThenShowsAdFriendAndItemScreensAndLaunchesTheGame() throws Exception {
		// setup() runs create, start and resume, so the activity's first step is already under way
		// before polling begins.
		Activity entry = Robolectric.buildActivity(AppEntryActivity.class, start(0)).setup().get();

		IntentForResult download = nextForResult(entry);
		assertEquals(new ComponentName(GAME, DOWNLOAD), download.intent.getComponent());
		// The download screen is told it runs inside the start flow, and it gets the member id
		// passed on from the start extras.
		assertTrue(download.intent.getBooleanExtra("extra_in_dl_flag", false));
		assertEquals("12", download.intent.getStringExtra("extra_member_id"));
		// Each following screen is awaited the same way, because each is started only after the
		// previous screen's result arrives.
		shadowOf(entry).receiveResult(download.intent, RESULT_OK, null);
		IntentForResult ad = nextForResult(entry);
		assertEquals(AdActivity.class.getName(), ad.intent.getComponent().getClassName());
		shadowOf(entry).receiveResult(ad.intent, RESULT_OK, null);
		IntentForResult friend = nextForResult(entry);
		assertEquals(SelectFriendActivity.class.getName(), friend.intent.getComponent().getClassName());
		shadowOf(entry).receiveResult(friend.intent, RESULT_OK, null);
		IntentForResult item = nextForResult(entry);
		assertEquals(StartingSelectItemActivity.class.getName(), item.intent.getComponent().getClassName());
		// The item screen carries the transaction id gt-1 from the start intent.
		assertEquals("gt-1", item.intent.getStringExtra("game_transaction_id"));
		shadowOf(entry).receiveResult(item.intent, RESULT_OK, null);

		// The game itself is started plainly, not for a result, so it is read with
		// getNextStartedActivity.
		Intent game = shadowOf(entry).getNextStartedActivity();
		assertEquals(new ComponentName(GAME, GAME + ".MainActivity"), game.getComponent());
		// Resolves only because setUp installed GAME + ".MainActivity".
		assertNotNull(entry.getPackageManager().resolveActivity(game, 0));
		assertTrue(game.getBooleanExtra("init_flag", false));
		// The entry activity finishes once the game is launched.
		assertTrue(entry.isFinishing());
	}

	@Test
	public void aResultCodeOtherThanZeroOrOneIsRefusedAndCancels() {
		// ResultCodeValidator admits only 0 and 1, so the AppUnmatchActivity branch is never reached.
		Activity entry = Robolectric.buildActivity(AppEntryActivity.class, start(2)).setup().get();

		// Refused before anything is started: no screen, a finishing activity and RESULT_CANCELED.
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertTrue(entry.isFinishing());
		assertEquals(RESULT_CANCELED, shadowOf(entry).getResultCode());
	}

	/** Starts AppEntryActivity fresh and answers its download screen with resultCode. */
	private static Activity afterDownload(int resultCode) throws InterruptedException {
		Activity entry = Robolectric.buildActivity(AppEntryActivity.class, start(0)).setup().get();
		shadowOf(entry).receiveResult(nextForResult(entry).intent, resultCode, null);
		return entry;
	}

	@Test
	public void theDownloadScreensResultDecidesWhatFollows() throws Exception {
		// The stored app id 3 matches the start intent's app_id, and with result_code 1 the
		// activity resumes that download instead of starting fresh.
		RuntimeEnvironment.getApplication().getSharedPreferences("ex_download_pref", 0).edit()
				.putInt("extradata_download_appid", 3).commit();
		Activity resumed = Robolectric.buildActivity(AppEntryActivity.class, start(1)).setup().get();
		IntentForResult download = nextForResult(resumed);
		// The resumed download screen is started with request code 9 and given the stored app id.
		assertEquals(9, download.requestCode);
		assertEquals(3, download.intent.getIntExtra("extradata_download_appid", -1));
		shadowOf(resumed).receiveResult(download.intent, RESULT_OK, null);
		// With a default of true, this passes only if init_flag is present and false. A resumed
		// download launches the game straight away, without the first-start flag and without the
		// ad, friend or item screens.
		assertFalse(shadowOf(resumed).getNextStartedActivity().getBooleanExtra("init_flag", true));
		assertTrue(resumed.isFinishing());

		// The latest screen started stays the download screen.
		Activity refused = afterDownload(-2);
		// A result of -2 starts nothing more. peek leaves the download intent in place, so it is
		// still the latest started screen, and the activity finishes.
		assertEquals(DOWNLOAD, shadowOf(refused).peekNextStartedActivity().getComponent().getClassName());
		assertTrue(refused.isFinishing());

		// A result of 32 opens the browser guide URL with ACTION_VIEW instead of going on to the
		// ad screen.
		Intent guide = shadowOf(afterDownload(32)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		assertEquals(ApiUrls.browserGuideUrl, guide.getDataString());
	}

	@Test
	public void aTrialSkipsTheFriendAndItemScreensAndATutorialSkipsTheFriendScreen() throws Exception {
		// trial_flag and tutorial_flag are set here before each start, because the activity reads
		// them when it decides which screens follow the ad.
		PortalPrefs prefs = new PortalPrefs(RuntimeEnvironment.getApplication());
		prefs.putBoolean("trial_flag", true);
		Activity trial = afterDownload(RESULT_OK);
		// This answers the ad screen; with trial_flag set, the next started screen is already the
		// game.
		shadowOf(trial).receiveResult(nextForResult(trial).intent, RESULT_OK, null);
		assertEquals(GAME + ".MainActivity", shadowOf(trial).getNextStartedActivity().getComponent().getClassName());

		prefs.putBoolean("trial_flag", false);
		// trial_flag is cleared first, so tutorial_flag alone decides the second run.
		prefs.putBoolean("tutorial_flag", true);
		Activity tutorial = afterDownload(RESULT_OK);
		shadowOf(tutorial).receiveResult(nextForResult(tutorial).intent, RESULT_OK, null);
		IntentForResult item = nextForResult(tutorial);
		assertEquals(StartingSelectItemActivity.class.getName(), item.intent.getComponent().getClassName());
		// Cancelling the item screen starts nothing after it: the latest started screen stays the
		// item screen, and the activity finishes.
		shadowOf(tutorial).receiveResult(item.intent, RESULT_CANCELED, null);
		assertEquals(StartingSelectItemActivity.class.getName(), shadowOf(tutorial).peekNextStartedActivity().getComponent().getClassName());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void aUnionGamesDataFolderIsRenamedToDataOnceTheUserAgrees() throws Exception {
		// The server now has game 3's data as one (union); the device holds it under its old key.
		server.stop();
		// A game.properties with version 2, key=data and union=1, plus words.txt as the one served
		// file, all in the scratch folder.
		File game = new File(data.getRoot(), "games/3");
		new File(game, "files").mkdirs();
		Files.write(new File(game, "game.properties").toPath(), ("package_name=" + GAME + "\ntitle=Sample Quest\n"
				+ "title_kana=sample quest\nversion=2\nkey=data\nunion=1\n").getBytes());
		Files.write(new File(game, "files/words.txt").toPath(), "one two".getBytes());
		// The new server answers from the scratch folder instead of the default data.
		server = PortalServer.start(data.getRoot());
		// The portal is running: WebActivity has the download service AppEntry uses.
		Host.bindable(DownloadService.class);
		Robolectric.buildActivity(WebActivity.class).setup();
		ExtraDataManager dao = new ExtraDataManager(RuntimeEnvironment.getApplication());
		// The device's record for game 3 uses the key old. Its files sit in the matching folder,
		// holding the same words.txt content as the server's.
		dao.insertItem(new ExtraDataFile("3", GAME, 2, "old", "", "Sample Quest", "sample quest", 7, 0, 1, null));
		dao.writeMetaToStorage("3");
		// The game's folder on the device is ps0003 under the manager's base path, with one
		// subfolder per key.
		File folder = new File(ExtraDataManager.getBasePath(), "ps0003");
		new File(folder, "old").mkdirs();
		Files.write(new File(folder, "old/words.txt").toPath(), "one two".getBytes());

		Activity entry = Robolectric.buildActivity(AppEntryActivity.class, start(0)).setup().get();
		String question = entry.getString(R.string.content_union_cantinue_dialog_en);
		AlertDialog asked = null;
		// Matches the dialog by its message text because other dialogs may be the latest before
		// the union question appears. Each round advances the looper 100 ms and sleeps 20 ms.
		for (int i = 0; i < 100 && asked == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && question.equals(String.valueOf(shadowOf(latest).getMessage())))
				asked = latest;
		}
		// Agreeing renames the folder, and the download screen follows.
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(new ComponentName(GAME, DOWNLOAD), nextForResult(entry).intent.getComponent());
		// words.txt moved from old to data, the old folder is gone and the record's key is now
		// data.
		assertTrue(new File(folder, "data/words.txt").isFile());
		assertFalse(new File(folder, "old").exists());
		assertEquals("data", dao.getItem("3").getKey());
	}
}
