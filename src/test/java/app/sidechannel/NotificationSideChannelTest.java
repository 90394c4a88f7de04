/*
 * Binds to NotificationSideChannelService through the side-channel action with an explicit
 * component in this app, then sends notifications over the returned binder. It checks the result
 * in Robolectric's NotificationManager shadow. A notification sent under this app's package name
 * must be posted under its tag and id, and one naming another package must not appear.
 */
package app.sidechannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sidechannel.NotificationSideChannelService;

@RunWith(RobolectricTestRunner.class)
public class NotificationSideChannelTest {

	@Test
	public void theListenerShowsTheNotificationSentOverTheBinder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.bindable(NotificationSideChannelService.class);
		AtomicReference<NotificationSideChannel> channel = new AtomicReference<NotificationSideChannel>();
		// The component names a class in this app, so the bind targets it directly, and
		// Host.bindable is called for that class first.
		Intent intent = new Intent("android.support.BIND_NOTIFICATION_SIDE_CHANNEL")
				.setComponent(new ComponentName(app, NotificationSideChannelService.class));
		assertTrue(app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				channel.set(NotificationSideChannel.Stub.asInterface(binder));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE));
		// Runs onServiceConnected so that channel is set before the sends.
		shadowOf(Looper.getMainLooper()).idle();

		// A small icon is set because NotificationManager rejects a notification without one.
		Notification notification = new Notification.Builder(app, "channel-03").setContentTitle("Coins arrived")
				.setSmallIcon(R.drawable.storage_permit).build();
		channel.get().sendNotification(app.getPackageName(), 7, "coins", notification);
		// Same tag but a different id and a foreign package, so a lookup of id 8 tells the two
		// sends apart.
		channel.get().sendNotification("net.dalrivik.ps0003", 8, "coins", notification);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Looked up by the tag and id pair; the content title is read back from the extras, where
		// Notification.Builder stores it.
		assertEquals("Coins arrived", shadowOf(manager).getNotification("coins", 7).extras.getString(Notification.EXTRA_TITLE));
		// null means the send that named another package posted nothing.
		assertNull(shadowOf(manager).getNotification("coins", 8));
	}
}
