/*
 * Immutable snapshot of the user PIN: its size, whether it is validated, tries remaining and the
 * try limit.
 */
package uz.yt.idcard.applet.dto;

/**
 * Represents user PIN information
 */
public class UserPINInfo {

    private final int size;
    private final boolean validated;
    /**
     * No check ties triesRemaining to maxTryLimit, so the constructor accepts a remainder above
     * the limit.
     */
    private final int triesRemaining;
    private final int maxTryLimit;

    public UserPINInfo(int size, boolean validated, int triesRemaining, int maxTryLimit) {
        this.size = size;
        this.validated = validated;
        this.triesRemaining = triesRemaining;
        this.maxTryLimit = maxTryLimit;
    }

    public int getSize() {
        return size;
    }

    public boolean isValidated() {
        return validated;
    }

    public int getTriesRemaining() {
        return triesRemaining;
    }

    public int getMaxTryLimit() {
        return maxTryLimit;
    }

    @Override
    public String toString() {
        return "UserPINInfo{" +
                "size=" + size +
                ", validated=" + validated +
                ", triesRemaining=" + triesRemaining +
                ", maxTryLimit=" + maxTryLimit +
                '}';
    }
}
