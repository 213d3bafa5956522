/*
 * Holds three identifying byte arrays for a card and prints them as hex in toString.
 */
package uz.yt.idcard.applet.dto;

import uz.yt.idcard.applet.util.Hex;

public class CardIDInfo {

    private final byte[] CPLC;
    private final byte[] HardwareUID;
    private final byte[] ProductID;

    /**
     * The arrays are kept as passed, without copying, so changes the caller makes later to them
     * show through the getters.
     */
    public CardIDInfo(byte[] CPLC, byte[] hardwareUID, byte[] productID) {
        this.CPLC = CPLC;
        HardwareUID = hardwareUID;
        ProductID = productID;
    }

    public byte[] getCPLC() {
        return CPLC;
    }

    public byte[] getHardwareUID() {
        return HardwareUID;
    }

    public byte[] getProductID() {
        return ProductID;
    }

    @Override
    public String toString() {
        // Each array is rendered through Hex.fromBytes rather than by the array's default identity
        // string.
        return "CardIDInfo{" +
                "CPLC=" + Hex.fromBytes(CPLC) +
                ", HardwareUID=" + Hex.fromBytes(HardwareUID) +
                ", ProductID=" + Hex.fromBytes(ProductID) +
                '}';
    }
}
