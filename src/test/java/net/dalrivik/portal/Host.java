/*
 * Static helpers that set up one piece of the Robolectric device each: looper-driven waiting,
 * media, activity launch, shared storage and an SD card, in-process and cross-process binders,
 * broadcasts, started services, installed apps and a fresh process. They share state only through
 * SdCardFolder.card, which sdCard sets and the ContextImpl shadow reads, and through the
 * ExtraDataDBUtil singleton, which newProcess clears. Order matters: bindable must register a
 * service before the app binds it, sdCard must run before code asks for the external files
 * folders, and ProcessMemory acts only when a test names it in @Config.
 */
package net.dalrivik.portal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Debug;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import java.lang.reflect.Field;

import net.dalrivik.portal.model.ExtraDataDBUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android host that Robolectric leaves out: it creates the services the app binds
 * or starts, as the system does, and installs other apps (games) on the device.
 */
public class Host {

	/** Lets the main looper, timers and background threads run until the condition holds (at most 10 s). */
	public static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds: each advances the main looper by 100 ms and sleeps 100 ms of real time
		// so background threads can progress.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		// Checks once more after the loop, so a condition still false after about 10 s fails the
		// test.
		assertTrue(condition.getAsBoolean());
	}

	/** The device's media player plays any sound the app hands it (a second each). */
	public static void audioPlays() {
		// Every data source is given a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Starts an activity as the system does: one that finishes in onCreate is destroyed at once,
	 * without onStart and onResume.
	 */
	public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		// Only onCreate runs first, so an activity that calls finish there can be detected before
		// start.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (controller.get().isFinishing())
			return controller.destroy();
		// postCreate gets no saved state, as on a first launch.
		return controller.start().postCreate(null).resume().visible();
	}

	/** The device's shared storage is mounted, with that many bytes free in its Documents folder. */
	public static void sharedStorage(long freeBytes) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Integer division drops any partial block, and the int cast limits the count to the int
		// range.
		int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
		// The total is one block more than the free and available blocks, so the volume is never
		// reported as entirely free.
		ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), blocks + 1, blocks, blocks);
	}

	/** The service the app binds in-process, created and handed over as the system hands it. */
	public static <T extends Service> T bindable(Class<T> cls) {
		// Uses the app's own package name.
		return bindable(RuntimeEnvironment.getApplication().getPackageName(), cls);
	}

	/** The same for a service of the app with that package, e.g. another app's on the device. */
	public static <T extends Service> T bindable(String packageName, Class<T> cls) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(packageName, cls.getName());
		// create runs the service's onCreate before onBind is asked for a binder.
		T service = Robolectric.buildService(cls, new Intent().setComponent(name)).create().get();
		// onBind is called once here; every later bindService to this component name receives that
		// same binder.
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
		return service;
	}

	/**
	 * The binder as another process holds it: it hides the local object, so asInterface wraps it in
	 * the Proxy and every call goes through transact with Parcels, as Binder carries it between apps.
	 */
	public static IBinder remote(IBinder local) {
		// A dynamic proxy that implements IBinder only, so the local object's concrete type is
		// hidden.
		return (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class}, (proxy, method, args) -> {
			// With no local interface, asInterface falls back to the Proxy, which goes through
			// transact.
			if (method.getName().equals("queryLocalInterface"))
				return null;
			try {
				// Every other call, transact included, is forwarded to the real binder.
				return method.invoke(local, args);
			} catch (InvocationTargetException e) {
				// Rethrows the target's own exception instead of the reflection wrapper, so
				// callers see, for example, a RemoteException.
				throw e.getCause();
			}
		});
	}

	/**
	 * An SD card with that volume id, its files in folder, served by the system's documents provider,
	 * with that many bytes free; its app folder is the second external files folder (SdCardFolder).
	 */
	public static void sdCard(String volumeId, File folder, long freeBytes) {
		ExternalStorageProvider.mount(volumeId, folder);
		// Follows the Android/data/<package>/files layout under the card folder.
		SdCardFolder.card = new File(folder, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
		// Created now because the shadow adds the card only while the folder exists.
		SdCardFolder.card.mkdirs();
		int blocks = (int) (freeBytes / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(folder, blocks + 1, blocks, blocks);
		ProviderInfo info = new ProviderInfo();
		info.authority = ExternalStorageProvider.AUTHORITY;
		// Registering the provider under its authority lets content resolvers reach the card's
		// documents.
		Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
	}

	/**
	 * The system's external files folders, which Robolectric gives as the shared storage's alone: a
	 * mounted SD card's app folder (Host.sdCard) comes second while the card's folder is there
	 * (registered for all tests in robolectric.properties).
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class SdCardFolder extends ShadowContextImpl {
		/**
		 * Static, so it holds across instances and tests in the same JVM until sdCard sets it
		 * again; null means no card.
		 */
		static File card;

		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			File[] dirs = super.getExternalFilesDirs(type);
			// dirs[0] is the primary folder; the card is added second only while its folder
			// exists.
			return card == null || !card.isDirectory() ? dirs : new File[] {dirs[0], card};
		}
	}

	/**
	 * The system's answer to ActivityManager.getProcessMemoryInfo, which Robolectric leaves empty:
	 * this process's Java heap in use as its Dalvik PSS in kB (use with @Config(shadows = ...)).
	 */
	@Implements(ActivityManager.class)
	public static class ProcessMemory extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			// One entry per requested pid; entries for other pids keep their default zero fields.
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				if (pids[i] == Process.myPid())
					infos[i].dalvikPss = (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
			}
			return infos;
		}
	}

	/**
	 * Sends a broadcast as the system does, to each manifest receiver whose filter matches it
	 * (Robolectric's own delivery drops the data part of those filters).
	 */
	public static void broadcast(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager resolves the manifest receivers whose filters match the intent.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0))
			app.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
	}

	/** Creates and starts each service the app has asked to start since the last call. */
	@SuppressWarnings("unchecked")
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		// Drains every start request queued so far and leaves the queue empty.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Starts with flags 0 and start id 1.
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
			// Every activity shares the one ApplicationInfo of its package.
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
		// Clears the static field named instance by reflection, so the next access builds a new
		// helper on this test's files.
		Field instance = ExtraDataDBUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
