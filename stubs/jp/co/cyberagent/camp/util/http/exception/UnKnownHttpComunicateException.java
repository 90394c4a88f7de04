// Stand-in for a checked exception of the conversion (CAMP) SDK:
// jp.co.cyberagent.camp.util.http.exception.UnKnownHttpComunicateException,
// thrown by HttpUtil when the request fails with an IOException.
package jp.co.cyberagent.camp.util.http.exception;

import java.io.IOException;

public class UnKnownHttpComunicateException extends Exception {
    public UnKnownHttpComunicateException(IOException cause) {
        super(cause);
    }
}
