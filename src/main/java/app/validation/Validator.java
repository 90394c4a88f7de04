/*
 * A single-method contract: each checker reads the shared map and returns false after reporting,
 * or true.
 */
package app.validation;

import java.util.Map;

public interface Validator {
    boolean validate(Map<String, Object> value_list, ValidationCallback listener);
}
