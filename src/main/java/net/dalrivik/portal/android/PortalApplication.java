/*
 * Runs once when the application process starts, doing process-wide setup. It stores the
 * application Context in a static field, installs a push receive handler chosen by a saved
 * preference, and starts Adjust analytics in production or sandbox mode. The push handler opens
 * WebActivity with the pushed URL, so it relies on getAppContext returning the Context set at the
 * top of onCreate. A lifecycle callback forwards every activity's resume and pause to Adjust.
 * onTerminate clears the Context, shuts down the external storage manager and ends the process.
 */
package net.dalrivik.portal.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;

import net.zaldetix.snwLibs.snwExternalStorageManager;
import net.dalrivik.portal.activity.WebActivity;
import net.dalrivik.portal.model.AppFlags;
import net.dalrivik.portal.model.ConnectivityReceiver;

public class PortalApplication extends Application {
    /**
     * The field is volatile so that a Context written by onCreate or onTerminate is seen by code
     * on other threads. It is null before onCreate and after onTerminate.
     */
    private static volatile Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the push handler is installed, because the handler's onOpen builds its Intent
        // from getAppContext.
        setAppContext(getApplicationContext());

        // プッシュ通知設定
        GrowthPush client = GrowthPush.getInstance();
        // The flag is only read here, so a changed preference applies from the next process start.
        SharedPreferences receivePushSp = getSharedPreferences("receive_push", Context.MODE_PRIVATE);
        // デフォルトはONなので、 ?:true としている
        client.setReceiveHandler((receivePushSp.getBoolean("receive_push", true))
                /* 通常のPUSH受信 */
                ? new DefaultReceiveHandler(new BaseReceiveHandler.Callback() {
                    @Override
                    public void onOpen(Context context, Intent intent) {
                        Bundle extras = intent.getExtras();
                        String url = extras.getString("url");
                        // A push without a url extra keeps the library's default open behaviour.
                        if (url == null) {
                            super.onOpen(context, intent);
                        } else {
                            // urlがついていたらwebviewをひらく
                            Intent i = new Intent();
                            i.setClass(getAppContext(), WebActivity.class);
                            // NEW_TASK is needed because the Intent is started from the
                            // Application rather than from an Activity. CLEAR_TOP together with
                            // SINGLE_TOP reuses a running WebActivity and delivers the Intent to
                            // it instead of stacking a new instance.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            i.setAction(Intent.ACTION_MAIN);
                            i.addCategory(Intent.CATEGORY_LAUNCHER);
                            i.putExtra("url", url);
                            i.putExtra("clear_view", true);
                            PortalApplication.this.startActivity(i);
                        }
                    }
                })
                // PUSH受信OFF
                : new ConnectivityReceiver(new BaseReceiveHandler.Callback()));

        // アナリティクス(Adjust)
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        // A buildType of 0 selects the production environment; any other value selects sandbox,
        // replacing the default assigned above.
        if (AppFlags.buildType == 0) {
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        } else {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }

        AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", environment);
        // The app secret is set only for production builds; sandbox builds start Adjust without
        // it.
        if (AppFlags.buildType == 0) {
            config.setAppSecret(0L, 0L, 0L, 0L, 0L);
        }
        Adjust.onCreate(config);
        // Adjust gets its resume and pause calls from these callbacks, which fire for every
        // activity in the process.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    @Override
    public void onTerminate() {
        setAppContext(null);
        snwExternalStorageManager.Terminate();
        super.onTerminate();
        // Kills the current process right after super.onTerminate returns, so nothing further runs
        // in it.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
