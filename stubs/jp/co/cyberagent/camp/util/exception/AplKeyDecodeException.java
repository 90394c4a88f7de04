// Stand-in for a checked exception of the conversion (CAMP) SDK:
// jp.co.cyberagent.camp.util.exception.AplKeyDecodeException,
// thrown by the stand-in identity.AplKeyDecoder when there is no key to hand on.
package jp.co.cyberagent.camp.util.exception;

public class AplKeyDecodeException extends Exception {
    public AplKeyDecodeException(String message) {
        super(message);
    }
}
