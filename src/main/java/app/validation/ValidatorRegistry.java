/*
 * Maps each parameter name to a checker and runs the requested ones, in order, against values
 * taken from SharedPreferences or an Intent's extras. validateAll converts the storage into one
 * map, then calls each named validator with that map and the caller's listener, stopping at the
 * first failure. Validators are single static instances shared by every call. Each reads whatever
 * keys it needs, so one name can cover related keys, such as peace together with give_peace_flag.
 */
package app.validation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;

import java.util.HashMap;
import java.util.Map;

public class ValidatorRegistry {
    /**
     * Created on the first getInstance call; it holds no state of its own, since the validator map
     * is static.
     */
    private static ValidatorRegistry instance;
    /**
     * Filled once in the static block and not changed afterward, so lookups see only these names.
     */
    private static final Map<String, Validator> validators = new HashMap<>();
    static {
        validators.put("app_id", new AppIdValidator());
        validators.put("package_name", new PackageNameValidator());

        validators.put("charged_coin", new ChargedCoinValidator());

        validators.put("peace", new PeaceValidator());
        validators.put("give_peace", new GivePeaceValidator());
        validators.put("give_peace_flag", new GivePeaceFlagValidator());
        validators.put("given_peace", new GivenPeaceValidator());

        validators.put("app_sound", new AppSoundValidator());
        validators.put("bonus_auto", new BonusAutoValidator());
        validators.put("pay_vib", new PayVibValidator());
        validators.put("push_order", new PushOrderValidator());
        validators.put("reel_speed", new ReelSpeedValidator());
        validators.put("reel_blur", new ReelBlurValidator());
        validators.put("sub_reel", new SubReelValidator());

        validators.put("wait_cut", new WaitCutValidator());
        validators.put("full_scale", new FullScaleValidator());

        validators.put("coin_flag", new CoinFlagValidator());


        validators.put("close_flag", new CloseFlagValidator());

        validators.put("config_flag", new ConfigFlagValidator());
        validators.put("item_flag", new ItemFlagValidator());

        validators.put("url", new UrlValidator());
        validators.put("enable_cancel_flag", new EnableCancelFlagValidator());
        validators.put("game_transaction_id", new GameTransactionIdValidator());

        validators.put("result_code", new ResultCodeValidator());

        validators.put("diff_coin", new DiffCoinValidator());
        validators.put("coin", new CoinValidator());

        validators.put("invest_coin", new InvestCoinValidator());

        validators.put("diff_peace", new DiffPeaceValidator());

        validators.put("total_play_count", new TotalPlayCountValidator());

        // bonus_name_0, bonus_name_1 ... と対応する bonus_count_N をまとめて検証
        validators.put("bonus_name_", new BonusNameValidator());

        validators.put("total_play_left", new TotalPlayLeftValidator());
        validators.put("case_sound", new CaseSoundValidator());
        validators.put("push_vib", new PushVibValidator());
        validators.put("handle_auto", new HandleAutoValidator());
    }

    private ValidatorRegistry() {}
    public static ValidatorRegistry getInstance() {
        if (instance == null) {
            instance = new ValidatorRegistry();
        }
        return instance;
    }

    protected Map<String, Object> fromIntent(Intent storage) {
        Map<String, Object> params = new HashMap<>();
        // An Intent without extras yields an empty map, so every required key then fails as not
        // contained.
        BaseBundle extra = storage.getExtras();
        if (extra != null) {
            for (String key : extra.keySet()) {
                // Extras arrive boxed, so an int extra becomes an Integer and passes Integer.class
                // checks.
                params.put(key, extra.get(key));
            }
        }
        return params;
    }

    protected Map<String, Object> fromPreferences(SharedPreferences storage) {
        // getAll keeps the stored types, so an int preference is an Integer, while a long one
        // would fail Integer.class checks.
        return (Map<String, Object>)storage.getAll();
    }

    protected Map<String, Object> toStorageMap(Object storage) {
        if (storage instanceof SharedPreferences) {
            return fromPreferences((SharedPreferences)storage);

        } else if (storage instanceof Intent) {
            return fromIntent((Intent)storage);
        } else {
            // Only these two storage kinds are supported; any other object ends validation with an
            // exception instead of a false result.
            throw new IllegalArgumentException("storage is unknown instance");
        }
    }

    public boolean validateAll(String[] value_name_list, Object storage, ValidationCallback listener) {
        if (storage == null) {
            // A null storage throws rather than being reported through the listener.
            throw new NullPointerException("storage is null");
        }
        Map<String, Object> value_list = toStorageMap(storage);
        // The order of value_name_list sets the order of reporting, and an empty list returns true
        // without calling any validator.
        for (String key : value_name_list) {
            if (!validators.containsKey(key)) {
                listener.onInvalid(key, null, "validator is not exist");
                return false;
            }

            if (!validators.get(key).validate(value_list, listener)) {
                return false;
            }
        }
        return true;
    }
}
