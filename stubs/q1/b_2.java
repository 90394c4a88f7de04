// Stand-in for the push SDK's client singleton (minified as q1.b_2), as PortalApplication,
// WebActivity and PushSettingActivity call it. There is no push service here: nothing registers
// or leaves the machine. w only logs; the client keeps the tags set with E (readable in tags) and
// the receive handler set with C. openPush lets the host (a test) deliver an opened push intent
// to the current handler, as the SDK does when the user taps a notification.
package q1;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.growthpush.model.Environment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import r1.d_2;

public class b_2 {
    private static final b_2 instance = new b_2();

    /** Tags set with E, by name. */
    public final Map<String, String> tags = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private volatile d_2 handler;

    public static b_2 s() {
        return instance;
    }

    /** Initialises the client for an application id, credential and environment. */
    public void w(Context context, String applicationId, String credentialId, Environment environment) {
        Log.d("Push", "init " + applicationId + " (" + environment + ")");
    }

    /** Start-up call made after w on API 26+; with no push service here it has nothing to do. */
    public void p() {
    }

    /** Start-up call made after w; with no push service here it has nothing to do. */
    public void z() {
    }

    /** Sets a tag. */
    public void E(String name, String value) {
        tags.put(name, value);
    }

    /** Sets the handler that gets opened notifications. */
    public void C(d_2 receiveHandler) {
        handler = receiveHandler;
    }

    /** Host hook: a push notification carrying this intent was opened. */
    public void openPush(Context context, Intent intent) {
        d_2 h = handler;
        if (h != null) {
            h.a(context, intent);
        }
    }
}
