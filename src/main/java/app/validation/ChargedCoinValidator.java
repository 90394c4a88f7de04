/*
 * Requires charged_coin to be an Integer, then wraps it in a PlayPoint and rejects the map when
 * isNonNegative returns false.
 */
package app.validation;

import java.util.Map;

import net.dalrivik.portal.model.PlayPoint;

/*
＊着金したコイン
 */
public class ChargedCoinValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("charged_coin", Integer.class)) {
            return false;
        }
        // The unboxing relies on checkField having just confirmed an Integer.
        int coin = (int)value_list.get("charged_coin");
        if (!new PlayPoint(coin).isNonNegative()) {
            listener.onInvalid("charged_coin", coin, "coin is not more than min");
            return false;
        }
        return true;
    }
}
