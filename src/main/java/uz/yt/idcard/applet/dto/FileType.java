/*
 * Maps each card file to the one-byte identifier returned by value(). find turns a byte back into
 * a constant.
 */
package uz.yt.idcard.applet.dto;

/**
 * Enum of all file types on card
 */
public enum FileType {
    X500_NAME((byte) 0x20),
    SERIAL_NUMBER((byte) 0x21),
    VALIDITY((byte) 0x22),
    USER_CERTIFICATE((byte) 0x23),
    CA_CERTIFICATE((byte) 0x24),
    ROOT_CERTIFICATE((byte) 0x25),
    TRUSTED_CERTIFICATE_1((byte) 0x16),
    TRUSTED_CERTIFICATE_2((byte) 0x17),
    TRUSTED_CERTIFICATE_3((byte) 0x18),
    USER_DATA_1((byte) 0x39),
    USER_DATA_2((byte) 0x3A),
    USER_DATA_3((byte) 0x3B),
    USER_DATA_4((byte) 0x3C),
    USER_SECRET_1((byte) 0x1D),
    USER_SECRET_2((byte) 0x1E),
    USER_SECRET_3((byte) 0x1F);

    private final byte value;

    /**
     * Scans the constants in declaration order; a byte matching none, for example 0x30, returns
     * SERIAL_NUMBER rather than null or an exception.
     */
    public static FileType find(byte b) {
        for (FileType s : values()) {
            if (s.value == b) {
                return s;
            }
        }
        return SERIAL_NUMBER;
    }

    FileType(byte value) {
        this.value = value;
    }

    public byte value() {
        return value;
    }
}
