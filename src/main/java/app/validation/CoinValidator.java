/*
 * Requires coin to be an Integer of zero or more. For example, -1 is reported as out of range,
 * while 0 passes.
 */
package app.validation;

import java.util.Map;

public class CoinValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("coin", Integer.class)) {
            return false;
        }
        int coin = (int)value_list.get("coin");

        if (coin < 0) {
            listener.onInvalid("coin", coin, "coin is out of range");
            return false;
        }
        return true;
    }
}
