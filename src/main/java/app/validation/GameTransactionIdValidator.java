/*
 * Requires game_transaction_id to be a String; an empty string still passes, since only the type
 * is checked.
 */
package app.validation;

import java.util.Map;

public class GameTransactionIdValidator extends BaseValidator {
    @Override
    public boolean validate(Map<String, Object> value_list, ValidationCallback listener) {
        super.validate(value_list, listener);
        return checkField("game_transaction_id", String.class);
    }
}
