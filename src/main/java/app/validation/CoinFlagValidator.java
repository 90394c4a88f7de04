/*
 * Passes only when coin_flag is present and holds a Boolean value.
 */
package app.validation;

import java.util.Map;

public class CoinFlagValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("coin_flag", Boolean.class);
    }
}
