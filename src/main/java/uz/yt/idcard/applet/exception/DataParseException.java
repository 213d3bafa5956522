/*
 * Checked exception for data that could not be parsed, built from a cause or a message.
 */
package uz.yt.idcard.applet.exception;

public class DataParseException extends Exception {
    public DataParseException(Throwable cause) {
        super(cause);
    }

    public DataParseException(final String message) {
        super(message);
    }
}
