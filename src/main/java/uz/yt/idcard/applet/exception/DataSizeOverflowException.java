/*
 * Signals a read past the buffer end, reporting the offset reached, the buffer length and the
 * nesting level.
 */
package uz.yt.idcard.applet.exception;

public class DataSizeOverflowException extends Exception {
    public DataSizeOverflowException(final int offset, final int len, final int level) {
        super(String.format("buf offset %d is out of buf length %d on level %d", offset, len, level));
    }
}
