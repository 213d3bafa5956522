/*
 * Lists the two curves, TEST and C, each with the one-byte code value() returns.
 */
package uz.yt.idcard.applet.dto;

public enum Curve {
    TEST((byte) 0x00),
    C((byte) 0x01);

    private final byte value;

    Curve(byte value) {
        this.value = value;
    }

    public byte value() {
        return value;
    }
}
