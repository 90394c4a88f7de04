// Stand-in for a checked exception of the conversion (CAMP) SDK:
// jp.co.cyberagent.camp.util.io.exception.ApplicationFileWriteException,
// thrown by FileStore when a private file cannot be written.
package jp.co.cyberagent.camp.util.io.exception;

public class ApplicationFileWriteException extends Exception {
    public ApplicationFileWriteException() {
        super();
    }
}
