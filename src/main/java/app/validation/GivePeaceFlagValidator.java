/*
 * Requires give_peace_flag to be a Boolean. GivePeaceValidator and PeaceValidator also read this
 * key to decide what else to check.
 */
package app.validation;

import java.util.Map;

/*
フラグ(true/false)で取得
*/
public class GivePeaceFlagValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("give_peace_flag", Boolean.class);
    }
}
