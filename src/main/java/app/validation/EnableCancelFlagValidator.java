/*
 * Only a present enable_cancel_flag is type-checked as a Boolean, so the listener is called solely
 * for a wrongly typed value.
 */
package app.validation;

import java.util.Map;

/*
キーが無い場合は検証せず有効とする
*/
public class EnableCancelFlagValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);

        if(!value_list.containsKey("enable_cancel_flag")) {
            return true;
        } else {
            return checkField("enable_cancel_flag", Boolean.class);
        }

    }
}
