// Stand-in for the conversion (CAMP) SDK's application key decoder identity.AplKeyDecoder. It
// decodes nothing: the key read from the key asset is handed on unchanged (an empty one is
// refused, as there is no key to hand on).
package identity;

import jp.co.cyberagent.camp.util.exception.AplKeyDecodeException;

public final class AplKeyDecoder {
    public static String decode(String storedKey) throws AplKeyDecodeException {
        if (storedKey.length() == 0) {
            throw new AplKeyDecodeException("empty application key");
        }
        return storedKey;
    }
}
