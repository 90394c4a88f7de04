package net.dalrivik.portal;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.lang.reflect.Field;

import net.dalrivik.portal.model.ExtraDataDBUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that Robolectric leaves out: it creates the services the app binds
 * or starts, as the system does, and installs other apps (games) on the device.
 */
public class Host {

	/** The device's media player plays any sound the app hands it (a second each). */
	public static void audioPlays() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** The device's shared storage is mounted, with that many bytes free in its Documents folder. */
	public static void sharedStorage(long freeBytes) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), blocks + 1, blocks, blocks);
	}

	/** The service the app binds in-process, created and handed over as the system hands it. */
	public static <T extends Service> T bindable(Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, cls);
		T service = Robolectric.buildService(cls, new Intent().setComponent(name)).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
		return service;
	}

	/** Creates and starts each service the app has asked to start since the last call. */
	@SuppressWarnings("unchecked")
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
	}

	/** Installs an app (a game) on the device, declaring the given activity classes (exported). */
	public static void installApp(String packageName, String... activities) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		app.activities = new ActivityInfo[activities.length];
		for (int i = 0; i < activities.length; i++) {
			app.activities[i] = new ActivityInfo();
			app.activities[i].packageName = packageName;
			app.activities[i].name = activities[i];
			app.activities[i].exported = true;
			app.activities[i].applicationInfo = app.applicationInfo;
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
	}

	/**
	 * The app runs in a new process, as the system starts one after the last ended: the extra data
	 * DB helper, a process-wide singleton kept by this JVM from an earlier test, starts over on this
	 * test's files.
	 */
	public static void newProcess() throws ReflectiveOperationException {
		Field instance = ExtraDataDBUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
