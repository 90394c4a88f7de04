// Stand-in for a checked exception of the conversion (CAMP) SDK:
// jp.co.cyberagent.camp.util.format.url.exception.InvalidUrlException,
// thrown by the stand-in url.UrlParamAppender for a base that is not an http(s) URL.
package jp.co.cyberagent.camp.util.format.url.exception;

public class InvalidUrlException extends Exception {
    public InvalidUrlException(String message) {
        super(message);
    }
}
