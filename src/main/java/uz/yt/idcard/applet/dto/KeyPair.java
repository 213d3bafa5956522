package uz.yt.idcard.applet.dto;

import uz.yt.idcard.applet.util.Hex;

/**
 * Holds a test key pair as the card returns it: the 32-byte private key and the 64-byte public
 * key; getters return the same arrays.
 */
public class KeyPair {

    private final byte[] privateKey;
    private final byte[] publicKey;

    /**
     * Either array may be null; toString then prints "null" for it, as Hex.fromBytes does.
     */
    public KeyPair(byte[] privateKey, byte[] publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    @Override
    public String toString() {
        return "KeyPair{" +
                "privateKey=" + Hex.fromBytes(privateKey) +
                ", publicKey=" + Hex.fromBytes(publicKey) +
                '}';
    }
}
