/*
 * Requires invest_coin to be an Integer of zero or more. For example, -5 is reported as out of
 * range, while 0 and any positive count pass.
 */
package app.validation;

import java.util.Map;

/*
＊投資したコイン
 */
public class InvestCoinValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("invest_coin", Integer.class)) {
            return false;
        }
        int invest_coin = (int)value_list.get("invest_coin");
        if (invest_coin < 0) {
            listener.onInvalid("invest_coin", invest_coin, "invest_coin is out of range");
            return false;
        }
        return true;
    }
}
