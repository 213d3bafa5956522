package uz.yt.idcard.applet.util;

/**
 * Renders bytes as hex for toString and log messages.
 */
public class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits a byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; a null array gives
     * "null".
     */
    public static String fromBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift drops the sign bits, so (byte) 0xFF gives "FF", not a
            // negative index.
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }
}
