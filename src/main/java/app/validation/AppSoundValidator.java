/*
 * Passes only when app_sound is present and holds a Boolean; a missing or wrongly typed value is
 * reported to the listener.
 */
package app.validation;

import java.util.Map;

/*
アプリ音設定
*/
public class AppSoundValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("app_sound", Boolean.class);
    }
}
