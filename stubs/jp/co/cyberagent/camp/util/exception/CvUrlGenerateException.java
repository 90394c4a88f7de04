// Stand-in for a checked exception of the conversion (CAMP) SDK:
// jp.co.cyberagent.camp.util.exception.CvUrlGenerateException,
// thrown by the stand-in URL builders (urlbuilder.*) when no URL can be built.
package jp.co.cyberagent.camp.util.exception;

public class CvUrlGenerateException extends Exception {
    public CvUrlGenerateException(String message) {
        super(message);
    }
}
