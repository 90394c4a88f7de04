/*
 * Requires diff_peace to be an Integer; any sign or size is accepted.
 */
package app.validation;

import java.util.Map;

public class DiffPeaceValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("diff_peace", Integer.class);
    }
}
