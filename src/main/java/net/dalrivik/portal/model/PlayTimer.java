/*
 * Computes the play time left from values kept in PortalPrefs, anchored to a server clock.
 * syncBootTime fetches the server time in the background and stores it minus the device's seconds
 * since boot. getRemainingPlayTime adds the current seconds since boot back to that base, but only
 * after a sync has set the trust flag.
 */
package net.dalrivik.portal.model;

import android.content.Context;
import android.os.SystemClock;

import net.dalrivik.portal.util.RunnableTask;

import org.json.JSONObject;

public class PlayTimer {
    private Context context;
    private PortalPrefs store;

    public PlayTimer(Context context) {
        this.context = context;
        this.store = new PortalPrefs(context);
    }

    public PortalPrefs getStore() {
        return store;
    }

    public long getTotalPlayLeft() {
        return getStore().getInt("total_play_left", 0);
    }

    public long getRemainingPlayTime() {
        long start_timestamp = getStore().getLong("start_time", 0);
        long play_time = getStore().getLong("play_time", 0);
        long boot_timestamp = getStore().getLong("boot_time", 0);

        // Any stored time missing -> 0
        if(start_timestamp <= 0 || play_time <= 0 || boot_timestamp <= 0 ) {
            return 0;
        }

        // Boot time not trusted or not stored -> 0
        if(!isBootTimeTrusted() || !hasBootTimeStored()) {
            return 0;
        }

        // With boot_time 900, 200 s since boot, start_time 1000 and play_time 600, this gives 1100
        // and a result of 500, which goes negative once more than play_time seconds have passed.
        long current_timestamp = boot_timestamp + SystemClock.elapsedRealtime() / 1000;

        return play_time - (current_timestamp - start_timestamp);

    }

    public boolean hasBootTimeStored() {
        return store.getGameTransactionId(null) != null;
    }

    public boolean isBootTimeTrusted() {
        return getStore().getBoolean("boot_time_trust_flag", false);
    }

    public void syncBootTime() {
        new RunnableTask<Void>() {
            @Override
            protected Runnable doInBackground(Void ... params) {
                HttpFetcher fetcher = new HttpFetcher(ApiUrls.bootTimeUrl);
                try {
                    HttpResult result = fetcher.download();
                    JSONObject json = new JSONObject(new String(result.getBody()));
                    long server_boot_ts = json.getLong("server_time");
                    // elapsedRealtime counts from device boot, so this base only lines up with the
                    // clock until the next reboot.
                    long boot_time_offset = server_boot_ts - (SystemClock.elapsedRealtime() / 1000);
                    getStore().putLong("boot_time", boot_time_offset);
                    getStore().putBoolean("boot_time_trust_flag", true);

                } catch (Exception e) {
                    // Any failure, including a missing server_time key, clears the flag, and
                    // getRemainingPlayTime then returns 0.
                    getStore().putBoolean("boot_time_trust_flag", false);
                }
                return null;
            }
        }.execute();
    }
}
