/*
 * Lists the two key-exchange variants, each with its one-byte code from value().
 */
package uz.yt.idcard.applet.dto;

public enum SecretKeyType {
    ECDH_X_SHA256((byte) 0x00),
    ECDH_X_SHA1((byte) 0x01);

    private final byte value;

    SecretKeyType(byte value) {
        this.value = value;
    }

    public byte value() {
        return value;
    }
}
