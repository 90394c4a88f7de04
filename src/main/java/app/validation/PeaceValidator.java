/*
 * Requires peace as an Integer and give_peace_flag as a Boolean. It then builds a Budget from
 * peace and either give_peace (flag true) or 0 (flag false), and accepts only when
 * isSumNonNegative holds.
 */
package app.validation;

import java.util.Map;

import net.dalrivik.portal.model.Budget;

public class PeaceValidator extends BaseValidator {

    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        if (!checkField("peace", Integer.class)) {
            return false;
        }

        int number_of_peace = (int)value_list.get("peace");

        // Unlike GivePeaceValidator, a missing or wrongly typed flag fails here: checkField
        // reports it and the method ends by returning false.
        if (checkField("give_peace_flag", Boolean.class)) {
            int peace = number_of_peace;
            // A false flag leaves this at 0, so give_peace need not exist and only peace feeds the
            // sum.
            int give_peace = 0;
            if ((boolean)value_list.get("give_peace_flag")) {
                if (!checkField("give_peace", Integer.class)) {
                    return false;
                }
                give_peace = (int)value_list.get("give_peace");
            }

            if (!new Budget(peace, give_peace).isSumNonNegative()) {
                listener.onInvalid("peace", number_of_peace, "peace is not more than min");
                return false;
            }
            return true;
        }
        return false;
    }
}
