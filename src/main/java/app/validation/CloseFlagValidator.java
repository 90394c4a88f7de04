/*
 * Passes only when close_flag is present and holds a Boolean value.
 */
package app.validation;

import java.util.Map;

public class CloseFlagValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("close_flag", Boolean.class);
    }
}
