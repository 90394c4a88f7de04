/*
 * Passes only when sub_reel is present and holds a Boolean; anything else is reported.
 */
package app.validation;

import java.util.Map;

/*
副リール
*/
public class SubReelValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("sub_reel", Boolean.class);
    }
}
