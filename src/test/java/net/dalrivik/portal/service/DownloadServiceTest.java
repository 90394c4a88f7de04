/*
 * Checks that WebActivity, launched as the launcher starts it, gets the DownloadService instance
 * that Host.bindable registered, and that the service reports this app's package. After
 * finishFromDialog clears the reference, a second launch in the same process gets that same
 * instance again.
 */
package net.dalrivik.portal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	@Test
	public void webActivityBindsTheServiceAtItsStart() throws Exception {
		DownloadService service = Host.bindable(DownloadService.class);
		// The local server answers the requests WebActivity's start may make; the finally block
		// stops it even when an assertion fails.
		PortalServer server = PortalServer.start(PortalServer.defaultData());
		try {
			Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
			assertSame(service, WebActivity.getDownloadService());
			// the framework's calls on the service still get this app's package
			assertEquals(RuntimeEnvironment.getApplication().getPackageName(), service.getPackageName());

			// the portal left through its exit dialog and opened again in the same process
			WebActivity.finishFromDialog();
			// finishFromDialog clears the static reference, so a non-null value later can only
			// come from a new bind.
			assertNull(WebActivity.getDownloadService());
			Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
			assertSame(service, WebActivity.getDownloadService());
		} finally {
			server.stop();
		}
	}
}
