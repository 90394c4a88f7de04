/*
 * Checks the notification with id 1 that relaunches the game played last. showNotification posts
 * nothing before any game has been launched, AppLauncher.launchAppAndRecord posts it for the
 * installed game's main activity, and cancelFirstNotification removes it again.
 */
package net.dalrivik.portal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import net.dalrivik.portal.R;
import net.dalrivik.portal.logic.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The status bar notification that relaunches the game played last. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void launchingAGameShowsItsNotificationUntilItIsCancelled() {
		NotificationHelper.showNotification(app);
		// No game has been recorded yet, so nothing is posted.
		assertNull(shadowOf(manager).getNotification(1));
		PackageInfo game = new PackageInfo();
		game.packageName = "net.dalrivik.game01";
		shadowOf(app.getPackageManager()).installPackage(game);
		ActivityInfo main = new ActivityInfo();
		main.packageName = game.packageName;
		main.name = game.packageName + ".MainActivity";
		main.nonLocalizedLabel = "Game 01";
		// The package and its activity are registered with the shadow package manager so that the
		// launcher can resolve the game.
		shadowOf(app.getPackageManager()).addOrUpdateActivity(main);

		// Launching and recording the game posts notification 1.
		new AppLauncher(app).launchAppAndRecord(1, game.packageName, false, false, null, "tx-1");
		Notification shown = shadowOf(manager).getNotification(1);
		assertEquals(R.layout.notification_play_last, shown.contentView.getLayoutId());
		// The PendingIntent's saved intent must target the game's MainActivity.
		Intent relaunch = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(game.packageName, main.name), relaunch.getComponent());
		// The relaunch carries init_flag false; the default of true makes a missing extra fail.
		assertEquals(false, relaunch.getBooleanExtra("init_flag", true));

		NotificationHelper.cancelFirstNotification(app);
		// cancelFirstNotification removes notification 1.
		assertNull(shadowOf(manager).getNotification(1));
	}
}
