/*
 * Registered under total_play_left yet reads no key, so that name in a request list never stops
 * validateAll.
 */
package app.validation;

import java.util.Map;

/*
値の検証は行わず常に有効とする
 */
public class TotalPlayLeftValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return true;
    }
}
