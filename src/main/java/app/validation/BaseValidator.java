/*
 * Stores the map and listener of the current call so that subclasses can test keys with
 * checkField. Each subclass must call super.validate first, because checkField reads these fields.
 */
package app.validation;

import java.util.Map;

public class BaseValidator implements Validator {
    Map<String, Object> value_list;
    ValidationCallback listener;

    public BaseValidator() {
    }

    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        this.value_list = value_list;
        this.listener = listener;
        return true;
    }

    public boolean checkField(String key, Class<?> type) {
        if (!value_list.containsKey(key)) {
            listener.onInvalid(key, null, key + " is not contained");
            return false;
        }

        Object value = value_list.get(key);
        // isInstance returns false for null, so a key mapped to null fails here as a wrong type.
        if (!type.isInstance(value)) {
            listener.onInvalid(key, value, key+" value is not instance of " + type.toString());
            return false;
        }

        return true;
    }
}
