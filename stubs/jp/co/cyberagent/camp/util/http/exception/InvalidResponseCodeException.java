// Stand-in for a checked exception of the conversion (CAMP) SDK:
// jp.co.cyberagent.camp.util.http.exception.InvalidResponseCodeException,
// thrown by HttpUtil for an HTTP status other than 200.
package jp.co.cyberagent.camp.util.http.exception;

public class InvalidResponseCodeException extends Exception {
    public InvalidResponseCodeException(int responseCode) {
        super("HTTP response code " + responseCode);
    }
}
