/*
 * Accepts give_peace by building a Budget from peace and give_peace and asking
 * hasNonNegativeBonus. On a false result the listener is told about give_peace.
 */
package app.validation;

import java.util.Map;

import net.dalrivik.portal.model.Budget;

public class GivePeaceValidator extends BaseValidator {

    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        // A present flag of any other type fails here, which also keeps the boolean cast below
        // from throwing.
        if (value_list.containsKey("give_peace_flag") && !checkField("give_peace_flag", Boolean.class)) {
            return false;
        }
        // give_peace_flag が false の場合は検証しない
        if (value_list.containsKey("give_peace_flag") &&
                (boolean)value_list.get("give_peace_flag") == false) {
            return true;
        }

        // This point is reached when give_peace_flag is true or absent, and give_peace and peace
        // must then be Integers.
        if (!checkField("give_peace", Integer.class) || !checkField("peace", Integer.class)) {
            return false;
        }

        // peace is read as well, even though only give_peace is reported on failure, because
        // Budget is built from both values.
        int peace = (int)value_list.get("peace");
        int give_peace = (int)value_list.get("give_peace");
        if (!new Budget(peace, give_peace).hasNonNegativeBonus()) {
            listener.onInvalid("give_peace", give_peace, "give peace is not more than min");
            return false;
        }

        return true;
    }
}
