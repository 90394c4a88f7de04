// Stand-in for a checked exception of the conversion (CAMP) SDK:
// jp.co.cyberagent.camp.util.exception.FileSaveException,
// thrown by ConversionTracker when parameters cannot be encoded or saved.
package jp.co.cyberagent.camp.util.exception;

public class FileSaveException extends Exception {
    public FileSaveException() {
        super();
    }
}
