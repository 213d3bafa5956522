/*
 * Stand-in for the ID card: no reader or card is on these machines, and the signing applet is the
 * device's own code. This channel plays that applet in memory, answering each APDU that
 * EImzoAppletFactory and EImzoAppletImpl send, so that every EImzoApplet call runs here. The EC
 * math is BouncyCastle's. It does not encrypt the signed CPLC: the card's transport key is not
 * known.
 */
package uz.yt.idcard.stub;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.DSAKCalculator;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import uz.yt.idcard.applet.dto.State;

/**
 * Plays the applet: keeps files, PIN, card key and state in memory and answers each command.
 */
public class StandInCard extends CardChannel {

    /**
     * Indexed by the Curve byte: Curve.TEST, then Curve.C, which also holds the card key.
     */
    public static final ECDomainParameters[] CURVES = {
            new ECDomainParameters(CustomNamedCurves.getByName("secp256k1")),
            new ECDomainParameters(CustomNamedCurves.getByName("secp256r1"))};
    private static final ECDomainParameters CARD_CURVE = CURVES[1];

    private static final byte[] APPLET_ID = {101, 105, 109, 122, 111, 97, 112, 112};
    private static final short VERSION = 0x0100;
    private static final byte PIN_SIZE = 4;
    private static final byte PIN_TRY_LIMIT = 3;
    private static final short PERSISTENT_SIZE = 16384;
    private static final short TRANSIENT_RESET_SIZE = 1024;
    private static final short TRANSIENT_DESELECT_SIZE = 512;
    private static final int CHUNK_SIZE = 128;

    private final SecureRandom random = new SecureRandom();
    private final byte[] cplc;
    private final byte[] productId;
    private final byte[] hardwareUid;
    private final byte[] erasePublicKey;
    private final Map<Integer, byte[]> files = new LinkedHashMap<>();
    private State state = State.BLANK;
    private int persistentFree = PERSISTENT_SIZE;
    private BigInteger cardKey;
    private byte[] pin;
    private boolean validated;
    private byte triesRemaining;
    private byte[] eraseChallenge;

    /**
     * @param erasePublicKey the 64-byte public half, on Curve.C, of the key that signs erase
     *                       challenges
     */
    public StandInCard(byte[] cplc, byte[] productId, byte[] hardwareUid, byte[] erasePublicKey) {
        this.cplc = cplc;
        this.productId = productId;
        this.hardwareUid = hardwareUid;
        this.erasePublicKey = erasePublicKey;
    }

    /**
     * Answers from memory by INS alone, ignoring CLA and Ne and never throwing CardException,
     * whereas a javax.smartcardio channel passes the command to a card.
     */
    @Override
    public ResponseAPDU transmit(CommandAPDU command) {
        byte[] data = command.getData();
        int p1 = command.getP1();
        int p2 = command.getP2();
        switch (command.getINS()) {
            case 0xA4:
                return reply(Arrays.equals(data, APPLET_ID) ? 0x9000 : 0x6A82);
            case 0x00:
                return getInfo(p1, data);
            case 0x01:
                return erase(p1, data);
            case 0x02:
                cardKey = BigIntegers.createRandomInRange(BigInteger.ONE, CARD_CURVE.getN().subtract(BigInteger.ONE), random);
                state = State.KEY_GENERATED;
                return reply(0x9000, publicKey(CARD_CURVE, cardKey));
            case 0x03:
                if (cardKey == null)
                    return reply(0x6985);
                if (state == State.PERSONALIZED && !validated)
                    return reply(0x6982);
                if (state == State.KEY_GENERATED)
                    state = State.PKCS10_SIGNED;
                return reply(0x9000, sign(CARD_CURVE, cardKey, data, null));
            case 0x11:
                pin = data;
                triesRemaining = PIN_TRY_LIMIT;
                state = State.PERSONALIZED;
                return reply(0x9000);
            case 0x05:
                return checkPin(data);
            case 0x06: {
                ResponseAPDU response = checkPin(Arrays.copyOfRange(data, 0, data.length / 2));
                if (response.getSW() == 0x9000)
                    pin = Arrays.copyOfRange(data, data.length / 2, data.length);
                return response;
            }
            case 0x17:
                validated = false;
                return reply(0x9000);
            case 0x07: {
                int size = getShort(data);
                byte[] old = files.put(p1, new byte[size]);
                persistentFree += (old == null ? 0 : old.length) - size;
                return reply(0x9000);
            }
            case 0x08:
            case 0x09:
            case 0x0A:
            case 0x0B:
                return file(command.getINS(), p1, p2, data);
            case 0x13:
                return keyExchange(p1, p2, data);
            case 0x15: {
                BigInteger key = p2 == 0x00 ? new BigInteger(1, data)
                        : BigIntegers.createRandomInRange(BigInteger.ONE, CURVES[p1].getN().subtract(BigInteger.ONE), random);
                return reply(0x9000, BigIntegers.asUnsignedByteArray(32, key), publicKey(CURVES[p1], key));
            }
            case 0x16: {
                // private key, hash, and with P2 00 the fixed k last
                int hashEnd = p2 == 0x00 ? data.length - 32 : data.length;
                BigInteger k = p2 == 0x00 ? new BigInteger(1, Arrays.copyOfRange(data, hashEnd, data.length)) : null;
                return reply(0x9000, sign(CURVES[p1], new BigInteger(1, Arrays.copyOfRange(data, 0, 32)),
                        Arrays.copyOfRange(data, 32, hashEnd), k));
            }
            default:
                return reply(0x6D00);
        }
    }

    private ResponseAPDU getInfo(int p1, byte[] data) {
        switch (p1) {
            case 0x00:
                return reply(0x9000, tlv(0x00, setShort(VERSION)), tlv(0x08, new byte[]{(byte) state.ordinal()}),
                        userPinInfo(), memoryInfo());
            case 0x01:
                return reply(0x9000, tlv(0x01, cplc), tlv(0x02, productId), tlv(0x03, hardwareUid));
            case 0x02:
                return reply(0x9000, userPinInfo());
            case 0x03:
                return reply(0x9000, memoryInfo());
            case 0x04: {
                byte[][] entries = files.entrySet().stream()
                        .map(e -> tlv(e.getKey(), setShort(e.getValue().length))).toArray(byte[][]::new);
                return reply(0x9000, tlv(0x82, entries));
            }
            case 0x05:
                if (cardKey == null)
                    return reply(0x6985);
                return reply(0x9000, cplc, sign(CARD_CURVE, cardKey, digest("SHA-256", cplc, data), null));
            default:
                return reply(0x6A86);
        }
    }

    private byte[] userPinInfo() {
        return tlv(0x81, tlv(0x00, new byte[]{PIN_SIZE}), tlv(0x01, new byte[]{(byte) (validated ? 1 : 0)}),
                tlv(0x02, new byte[]{triesRemaining}), tlv(0x03, new byte[]{PIN_TRY_LIMIT}));
    }

    private byte[] memoryInfo() {
        return tlv(0x80, tlv(0x00, setShort(persistentFree)), tlv(0x01, setShort(TRANSIENT_RESET_SIZE)),
                tlv(0x02, setShort(TRANSIENT_DESELECT_SIZE)));
    }

    private ResponseAPDU erase(int p1, byte[] signature) {
        if (p1 == 0x00) {
            eraseChallenge = new byte[32];
            random.nextBytes(eraseChallenge);
            return reply(0x9000, eraseChallenge);
        }
        // a challenge answers one try only
        byte[] challenge = eraseChallenge;
        eraseChallenge = null;
        if (challenge == null || !verify(CARD_CURVE, erasePublicKey, challenge, signature))
            return reply(0x6982);
        files.clear();
        persistentFree = PERSISTENT_SIZE;
        cardKey = null;
        pin = null;
        validated = false;
        triesRemaining = 0;
        state = State.BLANK;
        return reply(0x9000);
    }

    private ResponseAPDU checkPin(byte[] given) {
        if (pin == null)
            return reply(0x9001);
        if (triesRemaining == 0)
            return reply(0x6983);
        if (!Arrays.equals(pin, given)) {
            triesRemaining--;
            return reply(0x9002, userPinInfo());
        }
        validated = true;
        triesRemaining = PIN_TRY_LIMIT;
        return reply(0x9000);
    }

    private ResponseAPDU file(int ins, int fileType, int chunk, byte[] data) {
        byte[] file = files.get(fileType);
        if (file == null)
            return reply(0x6A82);
        int ofs = chunk * CHUNK_SIZE;
        switch (ins) {
            case 0x08:
                System.arraycopy(data, 0, file, ofs, data.length);
                return reply(0x9000);
            case 0x09:
                return reply(0x9000, setShort(file.length));
            case 0x0A:
                return reply(0x9000, Arrays.copyOfRange(file, ofs, Math.min(file.length, ofs + CHUNK_SIZE)));
            default:
                files.remove(fileType);
                persistentFree += file.length;
                return reply(0x9000);
        }
    }

    private ResponseAPDU keyExchange(int p1, int p2, byte[] peerPublicKey) {
        if (cardKey == null)
            return reply(0x6985);
        if (p1 == 0x00)
            return reply(0x9000, publicKey(CARD_CURVE, cardKey));
        ECPoint shared = point(CARD_CURVE, peerPublicKey).multiply(cardKey).normalize();
        return reply(0x9000, digest(p2 == 0x00 ? "SHA-256" : "SHA-1", shared.getAffineXCoord().getEncoded()));
    }

    private static ECPoint point(ECDomainParameters curve, byte[] publicKey) {
        return curve.getCurve().decodePoint(concat(new byte[]{0x04}, publicKey));
    }

    private static byte[] publicKey(ECDomainParameters curve, BigInteger key) {
        byte[] encoded = curve.getG().multiply(key).getEncoded(false);
        return Arrays.copyOfRange(encoded, 1, encoded.length);
    }

    /**
     * ECDSA over the hash as given, r then s; k null takes a random k.
     */
    private static byte[] sign(ECDomainParameters curve, BigInteger key, byte[] hash, BigInteger k) {
        ECDSASigner signer = k == null ? new ECDSASigner() : new ECDSASigner(new DSAKCalculator() {
            public boolean isDeterministic() {
                return true;
            }

            public void init(BigInteger n, SecureRandom random) {
            }

            public void init(BigInteger n, BigInteger d, byte[] message) {
            }

            public BigInteger nextK() {
                return k;
            }
        });
        signer.init(true, new ECPrivateKeyParameters(key, curve));
        BigInteger[] rs = signer.generateSignature(hash);
        return concat(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
    }

    private static boolean verify(ECDomainParameters curve, byte[] publicKey, byte[] hash, byte[] signature) {
        if (signature.length != 64)
            return false;
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(point(curve, publicKey), curve));
        return signer.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)));
    }

    private static byte[] digest(String algorithm, byte[]... parts) {
        try {
            return MessageDigest.getInstance(algorithm).digest(concat(parts));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int getShort(byte[] data) {
        return (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
    }

    private static byte[] setShort(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] tlv(int tag, byte[]... values) {
        byte[] value = concat(values);
        return concat(new byte[]{(byte) tag, (byte) value.length}, value);
    }

    private static ResponseAPDU reply(int sw, byte[]... parts) {
        return new ResponseAPDU(concat(concat(parts), setShort(sw)));
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer out = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(part -> part.length).sum());
        for (byte[] part : parts)
            out.put(part);
        return out.array();
    }

    /**
     * Throws here, whereas javax.smartcardio's CardChannel.getCard returns the Card the channel
     * belongs to.
     */
    @Override
    public Card getCard() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here, whereas the library returns the channel's number, 0 for the basic channel.
     */
    @Override
    public int getChannelNumber() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws here, whereas the library sends the command, writes the response into the buffer and
     * returns its length.
     */
    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws UnsupportedOperationException on any call. The library's close closes a logical
     * channel and throws IllegalStateException only for the basic channel.
     */
    @Override
    public void close() {
        throw new UnsupportedOperationException();
    }
}
