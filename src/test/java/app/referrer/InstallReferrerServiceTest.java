/*
 * Binds to the Play Store's install-referrer service by explicit component and checks its Bundle
 * answers across the binder. The test first records a referrer and click time for this app's
 * package and calls Host.bindable with the store package and the service class. It then binds and
 * idles the main looper so the connection arrives before the calls.
 */
package app.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import net.dalrivik.portal.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerServiceTest {

	@Test
	public void thePlayStoreAnswersTheReferrerOfTheNamedPackageOverTheBinder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The referrer text and the click time in seconds are stored for this package; the answer
		// must return both unchanged.
		GetInstallReferrerService.recordInstall(app.getPackageName(), "utm_source=news&utm_campaign=spring", 1700000000L);
		Host.bindable("com.android.vending", GetInstallReferrerService.class);
		AtomicReference<InstallReferrerService> service = new AtomicReference<InstallReferrerService>();
		Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(
				new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
		// true means the bind request was accepted; onServiceConnected runs only once the main
		// looper is idled.
		assertTrue(app.bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service.set(InstallReferrerService.Stub.asInterface(binder));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE));
		// Robolectric delivers the connection on the main looper, so without this step
		// service.get() would still be null.
		shadowOf(Looper.getMainLooper()).idle();

		// Confirms asInterface wrapped the binder in a Proxy, so the following calls go through
		// parcels rather than direct Java calls.
		assertTrue(service.get() instanceof InstallReferrerService.Stub.Proxy);
		Bundle request = new Bundle();
		request.putString("package_name", app.getPackageName());
		Bundle answer = service.get().getInstallReferrer(request);
		assertEquals("utm_source=news&utm_campaign=spring", answer.getString("install_referrer"));
		assertEquals(1700000000L, answer.getLong("referrer_click_timestamp_seconds"));
		// No install is recorded for this other package, so the expected answer is null rather
		// than an empty Bundle.
		request.putString("package_name", "net.dalrivik.ps0003");
		assertNull(service.get().getInstallReferrer(request));
	}
}
