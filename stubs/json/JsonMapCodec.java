// Stand-in for the conversion (CAMP) SDK's codec json.JsonMapCodec: a flat map of strings to and
// from a one-line JSON object (FileStore reads back only the first line), with the platform's
// org.json.
package json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.co.cyberagent.camp.util.format.json.exception.JSONDecodeException;
import jp.co.cyberagent.camp.util.format.json.exception.JSONEncodeException;

public final class JsonMapCodec {
    public static Map<String, String> decode(String text) throws JSONDecodeException {
        try {
            JSONObject object = new JSONObject(text);
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            return map;
        } catch (JSONException e) {
            throw new JSONDecodeException(e);
        }
    }

    public static String encode(Map<String, String> map) throws JSONEncodeException {
        try {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                object.put(entry.getKey(), entry.getValue());
            }
            return object.toString();
        } catch (JSONException | RuntimeException e) {
            throw new JSONEncodeException(e);
        }
    }
}
