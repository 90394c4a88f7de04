/*
 * Covers the screens the portal opens itself: ad, starting item, friend selection, dialog, push
 * switch and storage option. Each test starts a screen against a local server with default data,
 * through the Screens helpers or Host.launch. It then acts as the page's JavaScript interface, a
 * button or a switch, and checks the result code, the URL started in WebActivity or the preference
 * written.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.growthpush.GrowthPush;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.jsinterface.AdJSInterface;
import net.dalrivik.portal.jsinterface.SelectFriendJSInterface;
import net.dalrivik.portal.jsinterface.StartingSelectItemJSInterface;
import net.dalrivik.portal.model.ApiUrls;

import server.PortalServer;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static net.dalrivik.portal.activity.Screens.back;
import static net.dalrivik.portal.activity.Screens.intent;
import static net.dalrivik.portal.activity.Screens.page;
import static net.dalrivik.portal.activity.Screens.portal;
import static net.dalrivik.portal.activity.Screens.result;
import static net.dalrivik.portal.activity.Screens.start;
import static net.dalrivik.portal.activity.Screens.startedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the portal starts itself on the way into a game and from its settings. */
@RunWith(RobolectricTestRunner.class)
public class InternalScreensTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.start(PortalServer.defaultData());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theAdEndsAfterTheTimeItsPageSets() throws Exception {
		Activity ad = start(AdActivity.class, intent(AdActivity.class));
		assertEquals(ApiUrls.AD_URL, page(ad));
		// Back is pressed first and must not end the ad.
		back(ad);
		// The display time is in seconds: after 1 s of looper time the ad is still open, and after
		// 2 s it finishes with OK.
		portal(ad, AdJSInterface.class).setDisplayTime(2);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(ad.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(RESULT_OK, result(ad));
	}

	@Test
	public void theStartingItemScreenPlaysTheGameOrAsksForAFriend() throws Exception {
		Class<? extends Activity> cls = net.dalrivik.gp.portal.activity.StartingSelectItemActivity.class;
		Activity item = start(cls, intent(cls, "game_transaction_id", "T1"));
		assertEquals("file:///android_asset/2-3-3-1-3.html", page(item));
		StartingSelectItemJSInterface page = portal(item, StartingSelectItemJSInterface.class);
		assertEquals("T1", page.getGameTransactionId());
		// With no items for the transaction, the list is a single empty entry at index 0.
		assertEquals("{\"index\":0,\"name\":\"\",\"count\":0}", page.getAppItemList());
		page.playGame();
		assertEquals(RESULT_OK, result(item));

		item = start(cls, intent(cls, "game_transaction_id", "T1"));
		portal(item, StartingSelectItemJSInterface.class).selectFriend();
		// Asking for a friend ends this screen as cancelled, not OK.
		assertEquals(RESULT_CANCELED, result(item));
	}

	@Test
	public void selectingAFriendFinishesAndCancellingCancels() throws Exception {
		Activity friend = start(SelectFriendActivity.class, intent(SelectFriendActivity.class));
		assertEquals(ApiUrls.SELECT_FRIEND_URL, page(friend));
		portal(friend, SelectFriendJSInterface.class).finish();
		// finish returns OK, while cancelGame on a fresh screen returns CANCELED.
		assertEquals(RESULT_OK, result(friend));

		friend = start(SelectFriendActivity.class, intent(SelectFriendActivity.class));
		portal(friend, SelectFriendJSInterface.class).cancelGame();
		assertEquals(RESULT_CANCELED, result(friend));
	}

	@Test
	public void theDialogScreenEndsWithItsButton() {
		Activity screen = Host.launch(DisplayDialogActivity.class, intent(DisplayDialogActivity.class)).get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The finish runs from a queued task, so the looper is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void thePushSwitchStoresTheChoiceAndSetsWhatAnOpenedPushDoes() {
		Activity screen = Host.launch(PushSettingActivity.class, intent(PushSettingActivity.class)).get();
		android.widget.CompoundButton push = screen.findViewById(R.id.pushEnableButton);
		assertTrue(push.isChecked());
		push.performClick();
		// Each read defaults to the opposite value, so the assertion sees the stored choice rather
		// than the default.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("receive_push", Context.MODE_PRIVATE)
				.getBoolean("receive_push", true));
		push.performClick();
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("receive_push", Context.MODE_PRIVATE)
				.getBoolean("receive_push", false));
		// An opened push with a url extra makes the screen start that URL in WebActivity.
		GrowthPush.getInstance().openPush(screen, new Intent().putExtra("url", ApiUrls.NOTICE_URL));
		assertEquals(ApiUrls.NOTICE_URL, startedUrl(screen));
		screen.findViewById(R.id.ibtnBack).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theStorageOptionStoresTheSwitchOnTapAndClosesToTheSettings() {
		RuntimeEnvironment.getApplication().getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE).edit()
				.putBoolean("sd_card_flag", true).commit();
		Activity screen = Host.launch(ExternalStorageOptionActivity.class, intent(ExternalStorageOptionActivity.class)).get();
		android.widget.CompoundButton sd = screen.findViewById(R.id.external_storage_option_enable_switch_button);
		// The switch starts from the stored true.
		assertTrue(sd.isChecked());
		sd.performClick();
		// Tapping the title closes the screen, and the switch's off state must already be stored
		// by then.
		screen.findViewById(R.id.external_storage_option_title).performClick();
		assertTrue(screen.isFinishing());
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("sd_status_pref", Context.MODE_PRIVATE)
				.getBoolean("sd_card_flag", true));

		screen = Host.launch(ExternalStorageOptionActivity.class, intent(ExternalStorageOptionActivity.class)).get();
		screen.findViewById(R.id.external_storage_option_close_button).performClick();
		// The close button opens the settings detail page before finishing.
		assertEquals(ApiUrls.baseUrl + "/page/contents/setting/detail", startedUrl(screen));
		assertTrue(screen.isFinishing());
	}
}
