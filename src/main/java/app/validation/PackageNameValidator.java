/*
 * Requires package_name to be a non-empty String. checkField already rejects a missing key, a null
 * or a non-String value, and the length test then rejects "".
 */
package app.validation;

import java.util.Map;

public class PackageNameValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("package_name", String.class)) {
            return false;
        }
        String package_name = (String)value_list.get("package_name");

        if (package_name == null || package_name.length() == 0) {
            listener.onInvalid("package_name", package_name, "package name is null or empty");
            return false;
        }
        return true;
    }
}
