// Stand-in for com.adjust.sdk.Adjust (Adjust analytics SDK): nothing leaves the machine. It keeps
// the config it was started with, whether a session is in the foreground (resumed), and every
// event tracked, in order, in trackedEvents, which a caller (a test) can read.
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Adjust {
    /** Every event passed to trackEvent, in order. */
    public static final List<AdjustEvent> trackedEvents = Collections.synchronizedList(new ArrayList<AdjustEvent>());

    /** True between onResume and onPause: an activity is in the foreground. */
    public static volatile boolean resumed;

    private static AdjustConfig config;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.d("Adjust", "onCreate: token " + adjustConfig.appToken + ", environment " + adjustConfig.environment);
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
        Log.d("Adjust", "trackEvent: " + event.eventToken + (config == null ? " (not started)" : ""));
    }
}
