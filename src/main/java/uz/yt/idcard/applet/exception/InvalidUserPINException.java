/*
 * Status-word error for a rejected PIN that also keeps the caller-supplied count of tries
 * remaining.
 */
package uz.yt.idcard.applet.exception;

public class InvalidUserPINException extends ISO7816Exception {
    private final int triesRemaining;

    public InvalidUserPINException(final int triesRemaining, final short SW) {
        super(SW);
        this.triesRemaining = triesRemaining;
    }

    public int getTriesRemaining() { return triesRemaining; }
}
