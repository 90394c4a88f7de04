// Stand-in for a checked exception of the conversion (CAMP) SDK:
// jp.co.cyberagent.camp.util.format.json.exception.JSONDecodeException,
// thrown by the stand-in json.JsonMapCodec for text that is not a flat JSON object.
package jp.co.cyberagent.camp.util.format.json.exception;

public class JSONDecodeException extends Exception {
    public JSONDecodeException(Throwable cause) {
        super(cause);
    }
}
