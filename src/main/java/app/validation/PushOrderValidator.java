/*
 * Accepts push_order only when its Integer value equals an entry of ApiUrls.pushOrders, returning
 * at the first match.
 */
package app.validation;

import java.util.Map;

import net.dalrivik.portal.model.ApiUrls;

public class PushOrderValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("push_order", Integer.class)) {
            return false;
        }
        int push_order = (int)value_list.get("push_order");

        // With an empty array no value can match, so every push_order is reported as unknown.
        int[] values = ApiUrls.pushOrders;
        for (int value : values) {
            if (push_order == value) {
                return true;
            }
        }

        listener.onInvalid("push_order", push_order, "unknown push order");
        return false;
    }
}
