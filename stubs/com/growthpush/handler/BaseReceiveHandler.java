// Stand-in for com.growthpush.handler.BaseReceiveHandler (Growth Push SDK), the receive handler
// PortalApplication, PushSettingActivity and ConnectivityReceiver use: onReceive(Context, Intent)
// is called with a push notification's intent; no notification is shown here, so the push counts
// as opened at once and goes to the callback set with setCallback. The callback
// BaseReceiveHandler.Callback opens the app by default (onOpen), and the app's subclasses override
// onOpen.
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public class BaseReceiveHandler {
    private Callback callback;

    public BaseReceiveHandler() {
    }

    /** Sets the callback that gets opened notifications. */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** A push notification was opened: passes its intent to the callback. */
    public void onReceive(Context context, Intent intent) {
        if (callback != null) {
            callback.onOpen(context, intent);
        }
    }

    /** The callback; by default an opened notification starts the app's launcher activity. */
    public static class Callback {
        public void onOpen(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
