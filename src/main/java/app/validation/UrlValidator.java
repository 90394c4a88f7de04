/*
 * Requires url to be a String with at least one character. An empty string is reported, and the
 * content and format are not examined.
 */
package app.validation;

import java.util.Map;

/*
ページURLの文字列の長さ
 */
public class UrlValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("url", String.class)) {
            return false;
        }
        String url = (String)value_list.get("url");

        if (url.length() == 0) {
            listener.onInvalid("url", url, "URL length is 0");
            return false;
        }
        return true;
    }
}
