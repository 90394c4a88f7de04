/*
 * Builds intents, starts screens and reads back what they did, for tests that drive the portal's
 * activities the way a game app would. start waits on page(), which reads the WebView that
 * webView() finds, so a screen without that view returns at once. portal, startedUrl and result
 * read the shadows Robolectric keeps for a started screen. prefs and playing write the shared
 * preferences the screens read, so call them before the screen is started.
 */
package net.dalrivik.portal.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.dalrivik.portal.Host;
import net.dalrivik.portal.R;
import net.dalrivik.portal.model.PortalPrefs;

import static org.robolectric.Shadows.shadowOf;

/** Starts the portal's screens as a game app does and plays their pages' part. */
final class Screens {
	static final String GAME = "net.dalrivik.ps0003";

	/** An intent for a screen with extras given as name, value, name, value... */
	static Intent intent(Class<? extends Activity> cls, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// Extras go in name/value pairs, so an odd count runs past the array on its last name. A
		// value that is neither Integer nor Boolean is cast to String: intent(c, "app_id", 3,
		// "url", "u") puts one int extra and one String extra.
		for (int i = 0; i < extras.length; i += 2) {
			Object value = extras[i + 1];
			if (value instanceof Integer)
				intent.putExtra((String) extras[i], (Integer) value);
			else if (value instanceof Boolean)
				intent.putExtra((String) extras[i], (Boolean) value);
			else
				intent.putExtra((String) extras[i], (String) value);
		}
		return intent;
	}

	/** Starts the screen and, for a web screen, lets it load its page. */
	static <T extends Activity> T start(Class<T> cls, Intent intent) throws InterruptedException {
		T activity = Host.launch(cls, intent).get();
		// Each round idles the main looper for 100 ms and sleeps 100 ms so background loads can
		// post back. It runs at most 50 rounds, about 10 s, and stops early once the screen is
		// finishing or its page has loaded.
		for (int i = 0; i < 50 && !activity.isFinishing() && webView(activity) != null && page(activity) == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		return activity;
	}

	static WebView webView(Activity activity) {
		// Returns null when the screen's layout has no such view, which is how start tells a web
		// screen from any other.
		return (WebView) activity.findViewById(R.id.WebView);
	}

	/** The URL the screen's WebView loaded. */
	static String page(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/** The object the screen registered for its page as "Portal". */
	static <T> T portal(Activity activity, Class<T> type) {
		return type.cast(shadowOf(webView(activity)).getJavascriptInterface("Portal"));
	}

	/** The "url" extra of the next screen the activity started. */
	static String startedUrl(Activity activity) {
		// Takes the entry off Robolectric's queue of started activities, so a second call reads
		// the next one. With none queued the call fails on null.
		return shadowOf(activity).getNextStartedActivity().getStringExtra("url");
	}

	static int result(Activity activity) {
		return shadowOf(activity).getResultCode();
	}

	static void back(Activity activity) {
		// Both events are sent because the platform's Activity acts on back at the key up that
		// follows a tracked key down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static PortalPrefs prefs() {
		return new PortalPrefs(RuntimeEnvironment.getApplication());
	}

	/** The play info a game app has stored through PortalService while it is played. */
	static PortalPrefs playing() {
		// Writes straight into the portal's preferences and returns the same object, so a test can
		// change single values before starting a screen.
		PortalPrefs prefs = prefs();
		prefs.putGameTransactionId("T7");
		prefs.putInt("last_play_app_id", 3);
		prefs.putString("last_play_app_package", GAME);
		prefs.putInt("total_play_left", 10);
		prefs.putInt("game_div", 0);
		prefs.putInt("diff_coin", 0);
		prefs.putInt("coin", 50);
		prefs.putInt("invest_coin", 50);
		prefs.putInt("diff_peace", 0);
		prefs.putInt("total_play_count", 3);
		return prefs;
	}
}
