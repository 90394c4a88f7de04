/*
 * Passes only when pay_vib is present and holds a Boolean; other values are reported to the
 * listener.
 */
package app.validation;

import java.util.Map;

/*
バイブのON/OFF
*/
public class PayVibValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("pay_vib", Boolean.class);
    }
}
