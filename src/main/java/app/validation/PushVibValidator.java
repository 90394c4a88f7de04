/*
 * Requires push_vib to be a Boolean, and logs a debug line on each call before the type check.
 */
package app.validation;

import java.util.Map;

import net.dalrivik.portal.util.Logger;

/*
バイブレーション
*/
public class PushVibValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        Logger.debug(" validator push vib");
        return checkField("push_vib", Boolean.class);
    }
}
