/*
 * Passes only when bonus_auto is present and holds a Boolean; any other value is reported through
 * the listener.
 */
package app.validation;

import java.util.Map;

/*
ボーナスの自動入賞設定
*/
public class BonusAutoValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("bonus_auto", Boolean.class);
    }
}
