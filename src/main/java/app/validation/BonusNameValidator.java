/*
 * Checks up to eight numbered bonus slots, each pairing a String bonus_name_N with a non-negative
 * Integer bonus_count_N.
 */
package app.validation;

import java.util.Map;

public class BonusNameValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        for (int i=0; i<8; i++) {
            if (!value_list.containsKey("bonus_name_"+i)) {
                // A missing or empty name ends the scan as valid. For example, name_0="A" with
                // count_0=3 and no name_1 returns true, and an empty name needs no count beside
                // it.
                break;
            }
            if (!checkField("bonus_name_"+i, String.class)) {
                return false;
            }
            if (((String)value_list.get("bonus_name_"+i)).length() == 0) {
                break;
            }
            if (!checkField("bonus_count_"+i, Integer.class)) {
                return false;
            }
            int bonus_count = (int)value_list.get("bonus_count_"+i);
            if (bonus_count < 0) {
                listener.onInvalid("bonus_count_"+i, bonus_count, "bonus_count_"+i+" is out of range");
                return false;
            }
        }

        return true;
    }
}
