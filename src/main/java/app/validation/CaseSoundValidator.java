/*
 * Requires case_sound to be a Boolean, and logs a debug line on each call before the type check.
 */
package app.validation;

import java.util.Map;

import net.dalrivik.portal.util.Logger;

/*
筐体の音
*/
public class CaseSoundValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        Logger.debug(" validator case sound");
        return checkField("case_sound", Boolean.class);
    }
}
