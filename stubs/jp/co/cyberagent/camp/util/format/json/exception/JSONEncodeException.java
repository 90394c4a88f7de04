// Stand-in for a checked exception of the conversion (CAMP) SDK:
// jp.co.cyberagent.camp.util.format.json.exception.JSONEncodeException,
// thrown by the stand-in json.JsonMapCodec for a map it cannot encode.
package jp.co.cyberagent.camp.util.format.json.exception;

public class JSONEncodeException extends Exception {
    public JSONEncodeException(Throwable cause) {
        super(cause);
    }
}
