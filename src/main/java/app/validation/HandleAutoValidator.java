/*
 * Requires handle_auto to be a Boolean, and logs a debug line on each call before the type check.
 */
package app.validation;

import java.util.Map;

import net.dalrivik.portal.util.Logger;

/*
オート
*/
public class HandleAutoValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        Logger.debug(" validator handle auto");
        return checkField("handle_auto", Boolean.class);
    }
}
