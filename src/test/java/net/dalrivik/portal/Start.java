package net.dalrivik.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import net.dalrivik.portal.service.DownloadService;

import server.PortalServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part, as a tap on the icon does it (the manifest's Application, then its
 * launcher activity), or as a game app starts a screen (-Dcomponent=class, -Dextras=name=value,...;
 * numbers go as int, true/false as boolean, the rest as String), with the server stand-in running.
 * It prints what the screen shows, saves target/screen.png and, when the screen finishes, prints
 * its result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		PortalServer server = PortalServer.start(PortalServer.defaultData());
		try {
			String component = System.getProperty("component");
			Intent intent;
			if (component == null || component.isEmpty()) {
				intent = RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			} else {
				intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), component));
				// Extras apply only to a named component, not to the launcher intent.
				putExtras(intent, System.getProperty("extras", ""));
			}
			System.out.println("START " + intent + " " + intent.getExtras());
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// Registered before launch, so an activity that binds the download service during
			// onCreate gets it.
			Host.bindable(DownloadService.class);
			Host.audioPlays();
			// 1L << 30 is 1 GiB free in shared storage.
			Host.sharedStorage(1L << 30);
			ActivityController<? extends Activity> controller = Host.launch(cls, intent);
			// The seconds property sets the first run's length; it defaults to 4.
			run(Long.getLong("seconds", 4));
			// Services the screen asked to start are created only now, then given one more second.
			Host.startServices();
			run(1);
			Activity activity = controller.get();
			System.out.println("SCREEN " + activity.getClass().getName());
			print(activity.getWindow().getDecorView(), "  ");
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only the latest dialog is printed, and only while it is still showing.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("DIALOG");
				print(dialog.getWindow().getDecorView(), "  ");
			}
			if (ShadowToast.getLatestToast() != null)
				System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
			if (activity.isFinishing()) {
				Intent data = shadowOf(activity).getResultIntent();
				System.out.println("RESULT " + shadowOf(activity).getResultCode() + " " + (data == null ? "" : data + " " + data.getExtras()));
			}
			// peek leaves the intent queued for later readers.
			Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null)
				System.out.println("STARTED " + next + " " + next.getExtras());
			screenshot(activity.getWindow().getDecorView());
			System.out.println("SERVER " + server.requests);
		} finally {
			server.stop();
		}
	}

	/** Lets the main looper, timers and background threads run for that many seconds. */
	private static void run(long seconds) throws InterruptedException {
		// seconds*10 rounds of 100 ms each, so 4 gives 40 rounds.
		for (int i = 0; i < seconds * 10; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		// A final idle runs whatever is still posted with no delay.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pairs are split on commas and then on the first '=', so a value can hold '=' but never ','.
	 * For example "level=3,debug=true,name=x" gives int 3, boolean true and String "x"; a pair
	 * without '=' is skipped, and a digit string beyond the int range makes parseInt throw.
	 */
	private static void putExtras(Intent intent, String extras) {
		for (String pair : extras.split(",")) {
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			String name = pair.substring(0, eq).trim();
			String value = pair.substring(eq + 1).trim();
			if (value.matches("-?\\d+"))
				intent.putExtra(name, Integer.parseInt(value));
			else if (value.equals("true") || value.equals("false"))
				intent.putExtra(name, Boolean.parseBoolean(value));
			else
				intent.putExtra(name, value);
		}
	}

	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
		// Only positive ids are looked up; an id with no resource name is printed in hex instead.
		if (view.getId() != View.NO_ID && view.getId() > 0) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(Integer.toHexString(view.getId()));
			}
		}
		// A WebView shows its last loaded URL; any TextView, Buttons included, shows its text when
		// non-empty.
		if (view instanceof WebView)
			line.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			line.append(" \"").append(((TextView) view).getText()).append('"');
		System.out.println(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}

	private static void screenshot(View root) throws Exception {
		// A root with zero width was never laid out and cannot be drawn to a bitmap.
		if (root.getWidth() == 0)
			return;
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("SCREENSHOT " + file.getAbsolutePath());
	}
}
