/*
 * Passes only when app_id is present in the map and holds an Integer; otherwise the listener
 * receives the failing key.
 */
package app.validation;

import java.util.Map;

/*
Application ID
 */
public class AppIdValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("app_id", Integer.class);
    }
}
