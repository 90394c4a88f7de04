/*
 * Requires result_code to be an Integer equal to 0 or 1. The value is logged at info level before
 * the range test, and for example 2 or -1 is reported.
 */
package app.validation;

import java.util.Map;

import net.dalrivik.portal.util.Logger;

public class ResultCodeValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("result_code", Integer.class)) {
            return false;
        }
        int result_code = (int)value_list.get("result_code");
        Logger.info("ResultCode:="+result_code);

        if (result_code == 0 || result_code == 1) {
            return true;
        } else {
            listener.onInvalid("result_code", result_code, "result code is not 0 or 1");
            return false;
        }
    }
}
