/*
 * Immutable holder that groups the applet version, its State, the user PIN details and the memory
 * sizes in one value. toString nests the UserPINInfo and MemoryInfo text.
 */
package uz.yt.idcard.applet.dto;

/**
 * Represents applet status information
 */
public class AppletStateInfo {

    private final short version;
    private final State state;
    /**
     * Both nested objects are stored by reference; any of them may be null, because nothing
     * checks.
     */
    private final UserPINInfo userPIN;
    private final MemoryInfo memory;

    public AppletStateInfo(short version, State state, UserPINInfo userPIN, MemoryInfo memory) {
        this.version = version;
        this.state = state;
        this.userPIN = userPIN;
        this.memory = memory;
    }

    public short getVersion() {
        return version;
    }

    public State getState() {
        return state;
    }

    public UserPINInfo getUserPIN() {
        return userPIN;
    }

    public MemoryInfo getMemory() {
        return memory;
    }

    @Override
    public String toString() {
        return "AppletStateInfo{" +
                "version=" + version +
                ", state=" + state +
                ", userPIN=" + userPIN +
                ", memory=" + memory +
                '}';
    }
}
