/*
 * Sends named preference keys to one of four PrefStore instances (user, config, play_info,
 * setting_audio) through a fixed static key-to-category table, so callers pass plain key names and
 * never pick a store. The generic get, put, remove and isSet methods look up the key's category
 * first. A key missing from the table reads as the caller's default and writes, removes or checks
 * as false. Some reads have side effects: certain config keys get a default stored on first read,
 * and getInt rewrites data_external_ keys from ExtraDataManager on every read. Typed helpers for
 * coins, bonus slots, the transaction id and the token sit on top, some going straight to the
 * play_info or user store.
 */
package net.dalrivik.portal.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dalrivik.portal.android.PortalApplication;
import net.dalrivik.portal.util.Base64Utils;

public class PortalPrefs {
    /**
     * Static and shared by every PortalPrefs instance. It is filled once in the static block and
     * only read afterwards. Its values must be one of the four category names that
     * storeForCategory recognizes, or findStore returns null for that key.
     */
    private static final Map<String, String> categoryByKey = new ConcurrentHashMap<String, String>();
    private PrefStore userPrefs;
    private PrefStore configPrefs;
    private PrefStore playInfoPrefs;
    private PrefStore settingAudioPrefs;

    static {
        // Each key appears once here. A later put for the same key would silently replace its
        // category.
        categoryByKey.put("token", "user");
        categoryByKey.put("gametransaction_id", "play_info");
        categoryByKey.put("diff_coin", "play_info");
        categoryByKey.put("coin", "play_info");
        categoryByKey.put("invest_coin", "play_info");
        categoryByKey.put("diff_peace", "play_info");
        categoryByKey.put("invest", "play_info");
        categoryByKey.put("total_play_count", "play_info");
        categoryByKey.put("index", "play_info");
        categoryByKey.put("name", "play_info");
        categoryByKey.put("count", "play_info");
        categoryByKey.put("last_play_app_name", "play_info");
        categoryByKey.put("last_play_app_package", "play_info");
        categoryByKey.put("last_play_app_id", "play_info");
        categoryByKey.put("start_time", "play_info");
        categoryByKey.put("play_time", "play_info");
        categoryByKey.put("game_transaction_id", "play_info");
        categoryByKey.put("init_flag", "play_info");
        categoryByKey.put("close_flag", "play_info");
        categoryByKey.put("url", "play_info");
        categoryByKey.put("app_id", "play_info");
        categoryByKey.put("package_name", "play_info");
        categoryByKey.put("peace", "play_info");
        categoryByKey.put("charged_coin", "play_info");
        categoryByKey.put("give_peace_flag", "play_info");
        categoryByKey.put("give_peace", "play_info");
        categoryByKey.put("given_peace", "play_info");
        categoryByKey.put("request_init", "play_info");
        categoryByKey.put("request_close", "play_info");
        categoryByKey.put("coin_flag", "play_info");
        categoryByKey.put("item_flag", "play_info");
        categoryByKey.put("clear_item_flag", "play_info");
        categoryByKey.put("config_flag", "play_info");
        categoryByKey.put("enable_cancel_flag", "play_info");
        categoryByKey.put("result_code", "play_info");

        // Eight bonus slots, 0 to 7, matching the loop bound in getBonusItems.
        for (int i = 0; i < 8; i++) {
            categoryByKey.put("bonus_name_" + i, "play_info");
            categoryByKey.put("bonus_count_" + i, "play_info");
        }

        categoryByKey.put("boot_time", "play_info");
        categoryByKey.put("boot_time_trust_flag", "play_info");

        for (int i = 0; i < 48; i++) {
            categoryByKey.put("win_count_" + i, "play_info");
        }

        categoryByKey.put("play_medal", "play_info");
        categoryByKey.put("real_play_count", "play_info");
        categoryByKey.put("forceflag", "play_info");
        categoryByKey.put("slot_mode", "play_info");
        categoryByKey.put("no_display_adjustment_confirm_flag", "config");
        categoryByKey.put("omakase_mode", "play_info");
        categoryByKey.put("app_sound", "config");
        categoryByKey.put("full_scale", "config");
        categoryByKey.put("bonus_auto", "config");
        categoryByKey.put("pay_vib", "config");
        categoryByKey.put("push_order", "config");
        categoryByKey.put("reel_speed", "config");
        categoryByKey.put("reel_blur", "config");
        categoryByKey.put("sub_reel", "config");
        categoryByKey.put("wait_cut", "config");
        categoryByKey.put("case_sound", "config");
        categoryByKey.put("push_vib", "config");
        categoryByKey.put("handle_auto", "config");
        categoryByKey.put("trial_flag", "play_info");
        categoryByKey.put("tutorial_flag", "play_info");
        categoryByKey.put("early_flag", "play_info");
        categoryByKey.put("game_div", "play_info");
        categoryByKey.put("tablet", "config");
        categoryByKey.put("rvalue", "config");

        // Builds keys from the index as four lowercase hex digits. For example, i = 10 gives
        // data_external_pc000a and data_external_ps000a, up to pc00ff and ps00ff for i = 255.
        for (int i = 0; i < 256; i++) {
            categoryByKey.put("data_external_" + String.format("pc%04x", i), "config");
            categoryByKey.put("data_external_" + String.format("ps%04x", i), "config");
        }

        categoryByKey.put("total_play_left", "play_info");
        categoryByKey.put("portal_bgm_flag", "setting_audio");
        categoryByKey.put("portal_bgm_name", "setting_audio");
        categoryByKey.put("portal_se_flag", "setting_audio");
        categoryByKey.put("portal_se_name", "setting_audio");
        categoryByKey.put("portal_bgm_url", "setting_audio");
        categoryByKey.put("portal_server_time_for_sound", "setting_audio");
        categoryByKey.put("setting_bgm_flag", "config");
        categoryByKey.put("setting_se_flag", "config");
        categoryByKey.put("setting_sound_flag", "user");
        categoryByKey.put("setting_hw_accel", "user");
    }

    /**
     * Each store is named after its category, the same name storeForCategory matches on.
     */
    public PortalPrefs(Context context) {
        userPrefs = new PrefStore("user", context);
        configPrefs = new PrefStore("config", context);
        playInfoPrefs = new PrefStore("play_info", context);
        settingAudioPrefs = new PrefStore("setting_audio", context);
    }

    /**
     * An unknown category does nothing. A null category throws from equals inside
     * storeForCategory.
     */
    public void clearCategory(String category) {
        PrefStore store = storeForCategory(category);
        if (store != null) {
            store.clear();
        }
    }

    /**
     * Returns false for a key not in the table. Otherwise it returns whatever the store's remove
     * reports.
     */
    public boolean removeKey(String key) {
        PrefStore store = findStore(key);
        if (store != null) {
            return store.remove(key);
        }
        return false;
    }

    public int getInt(String key, int defaultValue) {
        PrefStore store = findStore(key);
        if (store == null) {
            return defaultValue;
        }

        // push_order and reel_speed get 0 written on their first read. After that, defaultValue no
        // longer applies to them and isSet reports true.
        if (!store.contains(key)) {
            if (key.equals("push_order")) {
                store.putInt(key, 0);
            }
            if (key.equals("reel_speed")) {
                store.putInt(key, 0);
            }
        }

        // External data flags are refreshed from the saved external state on every read
        if (key.startsWith("data_external_")) {
            // A new ExtraDataManager is built on each read, using the application context rather
            // than the one given to the constructor.
            ExtraDataManager exm = new ExtraDataManager(PortalApplication.getAppContext());
            // substring(14) drops the 14-character prefix data_external_. For example,
            // data_external_pc000a looks up net.dalrivik.pc000a. The fetched flag overwrites any
            // value stored earlier, so getInt returns that flag and not what putInt last wrote.
            store.putInt(key, exm.getSavedExternalFlag("net.dalrivik." + key.substring(14)));
        }

        return store.getInt(key, defaultValue);
    }

    /**
     * Unlike getInt and getBoolean, this writes nothing; a missing key simply yields defaultValue.
     */
    public long getLong(String key, long defaultValue) {
        PrefStore store = findStore(key);
        if (store == null) {
            return defaultValue;
        }
        return store.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        PrefStore store = findStore(key);
        if (store == null) {
            return defaultValue;
        }
        return store.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        PrefStore store = findStore(key);
        if (store == null) {
            return defaultValue;
        }

        // Seeds a fixed default for these config keys the first time they are read while absent.
        // From then on, the caller's defaultValue is ignored for them. Keys not listed here fall
        // through to defaultValue without any write.
        if (!store.contains(key)) {
            if (key.equals("app_sound")) {
                store.putBoolean(key, true);
            }
            if (key.equals("bonus_auto")) {
                store.putBoolean(key, false);
            }
            if (key.equals("pay_vib")) {
                store.putBoolean(key, false);
            }
            if (key.equals("reel_blur")) {
                store.putBoolean(key, true);
            }
            if (key.equals("sub_reel")) {
                store.putBoolean(key, false);
            }
            if (key.equals("wait_cut")) {
                store.putBoolean(key, true);
            }
            if (key.equals("full_scale")) {
                store.putBoolean(key, false);
            }
            if (key.equals("case_sound")) {
                store.putBoolean(key, true);
            }
            if (key.equals("push_vib")) {
                store.putBoolean(key, false);
            }
            if (key.equals("handle_auto")) {
                store.putBoolean(key, true);
            }
            if (key.equals("tablet")) {
                store.putBoolean(key, false);
            }
        }

        return store.getBoolean(key, defaultValue);
    }

    /**
     * Scans slots 0 to 7 and skips empty ones, so the list position can differ from BonusItem's
     * index when slots have gaps. Returns an empty list if every slot is empty.
     */
    public List<BonusItem> getBonusItems() {
        List<BonusItem> items = new ArrayList<BonusItem>();
        for (int i = 0; i < 8; i++) {
            BonusItem item = getBonusItem(i);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Reads play_info directly, bypassing the key table, so any index works even outside 0 to 7. A
     * slot counts as empty when the name is empty or null, or the count is -1, which means a
     * stored count of -1 cannot be told apart from a missing one.
     */
    public BonusItem getBonusItem(int index) {
        String name = playInfoPrefs.getString("bonus_name_" + index, "");
        int count = playInfoPrefs.getInt("bonus_count_" + index, -1);
        if (name == null || name.length() == 0 || count == -1) {
            return null;
        }
        return new BonusItem(index, name, count);
    }

    /**
     * Decodes the Base64 token. With no token stored, an empty string is passed to the decoder.
     */
    public byte[] getTokenBytes() {
        return Base64Utils.decodeBase64(getToken());
    }

    public String getGameTransactionId(String defaultValue) {
        return playInfoPrefs.getString("gametransaction_id", defaultValue);
    }

    public CoinStatus getPlayInfo() {
        PrefStore store = playInfoPrefs;

        // Integer.MIN_VALUE marks a missing field. A field that genuinely stores MIN_VALUE is
        // treated as missing too.
        int diffCoin = store.getInt("diff_coin", Integer.MIN_VALUE);
        int coin = store.getInt("coin", Integer.MIN_VALUE);
        int investCoin = store.getInt("invest_coin", Integer.MIN_VALUE);
        int diffPeace = store.getInt("diff_peace", Integer.MIN_VALUE);
        int totalPlayCount = store.getInt("total_play_count", Integer.MIN_VALUE);
        int gameDiv = store.getInt("game_div", Integer.MIN_VALUE);

        // Returns null unless all six fields are present. savePlayInfo does not write game_div, so
        // it must be put separately before this can succeed.
        if (diffCoin == Integer.MIN_VALUE ||
                coin == Integer.MIN_VALUE ||
                investCoin == Integer.MIN_VALUE ||
                diffPeace == Integer.MIN_VALUE ||
                totalPlayCount == Integer.MIN_VALUE ||
                gameDiv == Integer.MIN_VALUE) {
            return null;
        }

        // betCoin is derived here and never stored. For example, investCoin 3 with a multiplier of
        // 2 gives 6, and the int product wraps on overflow.
        int betCoin = investCoin * Budget.levelMultiplier(gameDiv);

        return new CoinStatus(diffCoin, coin, investCoin, diffPeace, totalPlayCount, betCoin);
    }

    /**
     * Returns null for keys outside the table. That null is how every generic accessor decides to
     * fall back to its default or to false. A null key throws, because ConcurrentHashMap rejects
     * null in containsKey.
     */
    public PrefStore findStore(String key) {
        if (categoryByKey.containsKey(key)) {
            return storeForCategory(categoryByKey.get(key));
        }
        return null;
    }

    /**
     * Matches exactly the four category names, case-sensitive. Anything else returns null.
     */
    public PrefStore storeForCategory(String category) {
        if (category.equals("config")) {
            return configPrefs;
        }
        if (category.equals("play_info")) {
            return playInfoPrefs;
        }
        if (category.equals("user")) {
            return userPrefs;
        }
        if (category.equals("setting_audio")) {
            return settingAudioPrefs;
        }
        return null;
    }

    /**
     * Exposes the SharedPreferences behind a category, or null for an unknown category.
     */
    public SharedPreferences getSharedPreferences(String category) {
        PrefStore store = storeForCategory(category);
        if (store == null) {
            return null;
        }
        return store.getPrefs();
    }

    /**
     * Returns an empty string when the token is absent, so callers cannot tell an empty token from
     * no token.
     */
    public String getToken() {
        PrefStore store = findStore("token");
        if (store == null) {
            return "";
        }
        return store.getString("token", "");
    }

    /**
     * True only when the key is in the table and its store currently holds a value. Reads that
     * seed defaults can make this turn true.
     */
    public boolean isSet(String key) {
        PrefStore store = findStore(key);
        if (store != null) {
            return store.contains(key);
        }
        return false;
    }

    /**
     * Removes only gametransaction_id, not the separately mapped game_transaction_id.
     */
    public boolean removeGameTransactionId() {
        return playInfoPrefs.remove("gametransaction_id");
    }

    public boolean removeToken() {
        return userPrefs.remove("token");
    }

    /**
     * Returns false for a key not in the table, without writing. Otherwise it returns the store's
     * result.
     */
    public boolean putInt(String key, int value) {
        PrefStore store = findStore(key);
        if (store != null) {
            return store.putInt(key, value);
        }
        return false;
    }

    public boolean putLong(String key, long value) {
        PrefStore store = findStore(key);
        if (store != null) {
            return store.putLong(key, value);
        }
        return false;
    }

    public boolean putString(String key, String value) {
        PrefStore store = findStore(key);
        if (store != null) {
            return store.putString(key, value);
        }
        return false;
    }

    public boolean putBoolean(String key, boolean value) {
        PrefStore store = findStore(key);
        if (store != null) {
            return store.putBoolean(key, value);
        }
        return false;
    }

    public boolean putGameTransactionId(String value) {
        return playInfoPrefs.putString("gametransaction_id", value);
    }

    /**
     * Writes five of the six fields getPlayInfo needs, leaving game_div as it was. Each put goes
     * through separately, so a failure partway leaves earlier fields already written.
     */
    public void savePlayInfo(CoinStatus coinStatus) {
        PrefStore store = playInfoPrefs;
        store.putInt("diff_coin", coinStatus.getDiffCoin());
        store.putInt("coin", coinStatus.getCoin());
        store.putInt("invest_coin", coinStatus.getInvestCoin());
        store.putInt("diff_peace", coinStatus.getDiffPeace());
        store.putInt("total_play_count", coinStatus.getTotalPlayCount());
    }

    /**
     * Returns false only if token were missing from the table. Otherwise it returns the store's
     * write result.
     */
    public boolean setToken(String token) {
        PrefStore store = findStore("token");
        if (store != null) {
            return store.putString("token", token);
        }
        return false;
    }
}
