// Stand-in for the push SDK's receive handler (minified as r1.d_2), as PortalApplication,
// PushSettingActivity and ConnectivityReceiver use it: a(Context, Intent) is called when a push
// notification is opened and hands it to the callback set with k; the callback d_2.a_2 opens the
// app by default (onOpen), and the app's subclasses override onOpen.
package r1;

import android.content.Context;
import android.content.Intent;

public class d_2 {
    private a_2 callback;

    public d_2() {
    }

    /** Sets the callback that gets opened notifications. */
    public void k(a_2 callback) {
        this.callback = callback;
    }

    /** A push notification was opened: passes its intent to the callback. */
    public void a(Context context, Intent intent) {
        if (callback != null) {
            callback.onOpen(context, intent);
        }
    }

    /** The callback; by default an opened notification starts the app's launcher activity. */
    public static class a_2 {
        public void onOpen(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
