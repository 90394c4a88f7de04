/*
 * Requires given_peace to be an Integer of at least 0. For example, -3 is reported as lower than
 * 0, while 0 itself passes.
 */
package app.validation;

import java.util.Map;

public class GivenPeaceValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("given_peace", Integer.class)) {
            return false;
        }

        int number_of_peace = (int)value_list.get("given_peace");
        if (number_of_peace < 0) {
            listener.onInvalid("given_peace", number_of_peace, "lower than 0");
            return false;
        }
        return true;
    }
}
