/*
 * Applet life-cycle states with their byte codes; find maps a byte back to a state.
 */
package uz.yt.idcard.applet.dto;

/**
 * Applet state enum
 */
public enum State {
    BLANK((byte) 0x00),
    KEY_GENERATED((byte) 0x01),
    PKCS10_SIGNED((byte) 0x02),
    PERSONALIZED((byte) 0x03);

    private final byte value;

    /**
     * A byte matching no constant, such as 0x07, yields BLANK.
     */
    public static State find(byte b) {
        for (State s : values()) {
            if (s.value == b) {
                return s;
            }
        }
        return BLANK;
    }

    State(byte value) {
        this.value = value;
    }
}
