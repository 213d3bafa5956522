/*
 * Immutable record of three memory sizes, stored as given with no range check.
 */
package uz.yt.idcard.applet.dto;

/**
 * Represents card memory information
 */
public class MemoryInfo {

    /**
     * Plain ints, so nothing stops a negative value from being stored.
     */
    private final int persistentSize;
    private final int transientResetSize;
    private final int transientDeselectSize;

    public MemoryInfo(int persistentSize, int transientResetSize, int transientDeselectSize) {
        this.persistentSize = persistentSize;
        this.transientResetSize = transientResetSize;
        this.transientDeselectSize = transientDeselectSize;
    }

    public int getPersistentSize() {
        return persistentSize;
    }

    public int getTransientResetSize() {
        return transientResetSize;
    }

    public int getTransientDeselectSize() {
        return transientDeselectSize;
    }

    @Override
    public String toString() {
        return "MemoryInfo{" +
                "persistentSize=" + persistentSize +
                ", transientResetSize=" + transientResetSize +
                ", transientDeselectSize=" + transientDeselectSize +
                '}';
    }
}
