/*
 * Carries a card status word, with the word in hex as the message; for example, 0x6A82 gives
 * "6A82".
 */
package uz.yt.idcard.applet.exception;

public class ISO7816Exception extends Exception {
    private final short SW;

    public ISO7816Exception(final short SW) {
        super(String.format("%X", SW));
        this.SW = SW;
    }

    public short getSW() { return SW; }
}
