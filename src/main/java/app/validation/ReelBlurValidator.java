/*
 * Passes only when reel_blur is present and holds a Boolean; anything else is reported.
 */
package app.validation;

import java.util.Map;

/*
リールのブレ演出
*/
public class ReelBlurValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("reel_blur", Boolean.class);
    }
}
