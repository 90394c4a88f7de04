/*
 * Accepts reel_speed only when its Integer value equals an entry of ApiUrls.reelSpeeds, returning
 * at the first match.
 */
package app.validation;

import java.util.Map;

import net.dalrivik.portal.model.ApiUrls;

/*
リールの速度
 */
public class ReelSpeedValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("reel_speed", Integer.class)) {
            return false;
        }
        int reel_speed = (int)value_list.get("reel_speed");

        // With an empty array no value can match, so every reel_speed is reported as unknown.
        int[] values = ApiUrls.reelSpeeds;
        for (int value : values) {
            if (reel_speed == value) {
                return true;
            }
        }

        listener.onInvalid("reel_speed", reel_speed, "unknown reel speed");
        return false;
    }
}
