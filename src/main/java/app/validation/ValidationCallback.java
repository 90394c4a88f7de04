/*
 * Receives the failing key, its value (null when absent) and a readable reason.
 */
package app.validation;

public interface ValidationCallback {
    void onInvalid(String key, Object value, String reason);
}
