/*
 * Requires total_play_count to be an Integer of zero or more. For example, -1 is reported as out
 * of range, while 0 passes.
 */
package app.validation;

import java.util.Map;

public class TotalPlayCountValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("total_play_count", Integer.class)) {
            return false;
        }
        int total_play_count = (int)value_list.get("total_play_count");
        if (total_play_count < 0) {
            listener.onInvalid("total_play_count", total_play_count, "total_play_count is out of range");
            return false;
        }
        return true;
    }
}
