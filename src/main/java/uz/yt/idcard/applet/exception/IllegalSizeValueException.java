/*
 * Signals a length byte above 127, reporting the value, its offset and the nesting level.
 */
package uz.yt.idcard.applet.exception;

public class IllegalSizeValueException extends Exception {
    public IllegalSizeValueException(final int size, final int offset, final int level) {
        super(String.format("illegal size value %d at offset %d on level %d", size, offset, level));
    }
}
