/*
 * Passes only when wait_cut is present and holds a Boolean value.
 */
package app.validation;

import java.util.Map;

public class WaitCutValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("wait_cut", Boolean.class);
    }
}
