// Stand-in for com.growthpush.GrowthPush (Growth Push SDK), the client singleton, as
// PortalApplication, WebActivity and PushSettingActivity call it. There is no push service here:
// nothing registers or leaves the machine. initialize only logs; the client keeps the tags set with
// setTag (readable in tags) and the receive handler set with setReceiveHandler. openPush lets the
// host (a test) deliver an opened push intent to the current handler, as the SDK does when the
// user taps a notification.
package com.growthpush;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.model.Environment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GrowthPush {
    private static final GrowthPush instance = new GrowthPush();

    /** Tags set with setTag, by name. */
    public final Map<String, String> tags = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private volatile BaseReceiveHandler handler;

    public static GrowthPush getInstance() {
        return instance;
    }

    /** Initialises the client for an application id, credential and environment. */
    public void initialize(Context context, String applicationId, String credentialId, Environment environment) {
        Log.d("Push", "init " + applicationId + " (" + environment + ")");
    }

    /** Deletes the SDK's default notification channel (API 26+); here there is none to delete. */
    public void deleteDefaultNotificationChannel() {
    }

    /** Registers the device token; with no push service here it has nothing to do. */
    public void requestRegistrationId() {
    }

    /** Sets a tag. */
    public void setTag(String name, String value) {
        tags.put(name, value);
    }

    /** Sets the handler that gets opened notifications. */
    public void setReceiveHandler(BaseReceiveHandler receiveHandler) {
        handler = receiveHandler;
    }

    /** Host hook: a push notification carrying this intent was opened. */
    public void openPush(Context context, Intent intent) {
        BaseReceiveHandler h = handler;
        if (h != null) {
            h.onReceive(context, intent);
        }
    }
}
