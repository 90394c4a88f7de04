/*
 * Passes only when full_scale is present and holds a Boolean value.
 */
package app.validation;

import java.util.Map;

public class FullScaleValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("full_scale", Boolean.class);
    }
}
