/*
 * Drives EImzoApplet, obtained from EImzoAppletFactory, against the in-memory StandInCard channel,
 * and checks the card's answers with BouncyCastle EC math done on the test side. JUnit creates a
 * new instance for each test method, so every test gets its own card field and starts from a blank
 * card. The helpers encode public keys as 64 bytes, X then Y without the 0x04 prefix, and
 * signatures as 32-byte r followed by 32-byte s. That is the layout the applet returns and
 * accepts.
 */
package uz.yt.idcard.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

import uz.yt.idcard.applet.dto.AppletStateInfo;
import uz.yt.idcard.applet.dto.Curve;
import uz.yt.idcard.applet.dto.FileInfo;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.KeyPair;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.dto.UserPINInfo;
import uz.yt.idcard.applet.exception.FileNotFoundException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.applet.log.ConsoleLogger;
import uz.yt.idcard.stub.StandInCard;

class EImzoAppletTest {

    /**
     * The card key and the erase key live on the curve at index Curve.C.value(), so every check of
     * a card signature or key exchange must use this domain.
     */
    private static final ECDomainParameters CARD_CURVE = StandInCard.CURVES[Curve.C.value()];
    private static final byte[] CPLC = {0x47, (byte) 0x90, 0x51, 0x68, 0x00, 0x01};
    private static final byte[] PRODUCT_ID = {0x01, 0x02};
    private static final byte[] HARDWARE_UID = {0x0A, 0x0B, 0x0C, 0x0D};
    /**
     * Private scalar whose public half is given to the card at construction. Erase challenges
     * signed with it must be accepted, and a signature made with ERASE_KEY + 1 must be refused.
     */
    private static final BigInteger ERASE_KEY = BigInteger.valueOf(0x5EC2E7L);

    /**
     * A field rather than a static, so state written by one test never reaches another.
     */
    private final StandInCard card = new StandInCard(CPLC, PRODUCT_ID, HARDWARE_UID, publicKey(CARD_CURVE, ERASE_KEY));
    private final byte[] hash = sha("SHA-256", new byte[]{1, 2, 3});

    private EImzoApplet applet() throws Exception {
        return new EImzoAppletFactory().get(card);
    }

    @Test
    void selectsAndDeselectsWithTheTrafficPrinted() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what ConsoleLogger prints. Lines starting "<<" are commands sent and lines
        // starting ">>" are response data followed by the status word.
        System.setOut(new PrintStream(printed, true));
        try {
            EImzoAppletFactory factory = new EImzoAppletFactory(new ConsoleLogger());
            factory.get(card).getUserPINInfo();
            factory.deselect(card);
        } finally {
            // The finally restores the real System.out even if get or deselect throws.
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\n");
        // SELECT by name with Lc 08, the eight-byte applet identifier the card compares against.
        assertTrue(lines[0].startsWith("<< 00 A4 04 00 08 "));
        assertEquals(">> 9000", lines[1]);
        assertEquals("<< 80 00 02 00 ", lines[2]);
        // The user PIN TLV of a blank card: tag 81, length 0C, then size 4, validated 0, tries
        // remaining 0 (no PIN is set yet), and try limit 3.
        assertEquals(">> 810C000104010100020100030103 9000", lines[3]);
        // Deselecting sends a SELECT with no data. It matches no applet, so the card answers 6A82.
        assertEquals("<< 00 A4 04 00 ", lines[4]);
        assertEquals(">> 6A82", lines[5]);
    }

    @Test
    void readsTheCardInformation() throws Exception {
        EImzoApplet applet = applet();
        AppletStateInfo state = applet.getAppletStateInfo();
        assertEquals(State.BLANK, state.getState());
        assertEquals(4, state.getUserPIN().getSize());
        assertArrayEquals(CPLC, applet.getCardIDInfo().getCPLC());
        assertArrayEquals(PRODUCT_ID, applet.getCardIDInfo().getProductID());
        assertArrayEquals(HARDWARE_UID, applet.getCardIDInfo().getHardwareUID());
        UserPINInfo pin = applet.getUserPINInfo();
        assertEquals(3, pin.getMaxTryLimit());
        assertFalse(pin.isValidated());
        int persistent = applet.getMemoryInfo().getPersistentSize();
        assertEquals(state.getMemory().getPersistentSize(), persistent);

        // Two files of 200 and 10 bytes, so free persistent memory must fall by 210 at the end.
        applet.writeFile(FileType.USER_DATA_1, new byte[200]);
        applet.writeFile(FileType.TRUSTED_CERTIFICATE_1, new byte[10]);
        FileInfo[] files = applet.getFileSystemInfo().getAllFileInfos();
        assertEquals(2, files.length);
        // Entries come back in the order the files were first written.
        assertEquals(FileType.USER_DATA_1, files[0].getFileType());
        assertEquals(200, files[0].getSize());
        assertTrue(files[0].isUserCanReadWrite() && files[0].isOthersCanRead());
        assertEquals(FileType.TRUSTED_CERTIFICATE_1, files[1].getFileType());
        assertEquals(10, files[1].getSize());
        // The trusted certificate is expected to be readable by its user only, unlike the user
        // data file above.
        assertTrue(files[1].isUserCanReadWrite() && !files[1].isOthersCanRead());
        assertEquals(persistent - 210, applet.getMemoryInfo().getPersistentSize());
    }

    @Test
    void writesReadsAndDeletesAFile() throws Exception {
        EImzoApplet applet = applet();
        // 300 bytes spans three of the card's 128-byte read chunks (128, 128, 44), so reading it
        // takes several commands.
        byte[] content = new byte[300];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) i;
        applet.writeFile(FileType.USER_CERTIFICATE, content);
        assertEquals(300, applet.getFileSize(FileType.USER_CERTIFICATE));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        assertEquals(300, applet.readFile(FileType.USER_CERTIFICATE, read));
        assertArrayEquals(content, read.toByteArray());

        applet.deleteFile(FileType.USER_CERTIFICATE);
        // After deletion the card answers 6A82 for the file. The library must turn that into
        // FileNotFoundException carrying the same file type.
        FileNotFoundException missing = assertThrows(FileNotFoundException.class,
                () -> applet.readFile(FileType.USER_CERTIFICATE, new ByteArrayOutputStream()));
        assertEquals(FileType.USER_CERTIFICATE, missing.getFileType());
    }

    @Test
    void setsChecksAndChangesThePIN() throws Exception {
        EImzoApplet applet = applet();
        applet.personalize("123456");
        // personalize sets the tries to the limit of 3, so one wrong PIN leaves 2.
        InvalidUserPINException wrong = assertThrows(InvalidUserPINException.class, () -> applet.validatePIN("654321"));
        assertEquals(2, wrong.getTriesRemaining());

        applet.validatePIN("123456");
        assertTrue(applet.getUserPINInfo().isValidated());
        // A correct PIN restores the tries remaining to the full limit.
        assertEquals(3, applet.getUserPINInfo().getTriesRemaining());
        applet.changePIN("123456", "7777");
        applet.resetValidation();
        assertFalse(applet.getUserPINInfo().isValidated());
        // After changePIN the old PIN counts as a wrong try.
        assertThrows(InvalidUserPINException.class, () -> applet.validatePIN("123456"));
        applet.validatePIN("7777");
        assertTrue(applet.getUserPINInfo().isValidated());
        // A PIN with non-digit characters fails with NumberFormatException rather than with a card
        // status.
        assertThrows(NumberFormatException.class, () -> applet.validatePIN("12ab"));
    }

    @Test
    void signsWithTheCardKey() throws Exception {
        EImzoApplet applet = applet();
        byte[] publicKey = applet.generateKeyPair();
        assertTrue(verify(CARD_CURVE, publicKey, hash, applet.signHash(hash)));
        // The first signature after key generation moves the state from KEY_GENERATED to
        // PKCS10_SIGNED.
        assertEquals(State.PKCS10_SIGNED, applet.getAppletStateInfo().getState());

        applet.personalize("1234");
        // Once personalized, signing needs a validated PIN. None was given, so the card answers
        // 0x6982, security status not satisfied.
        ISO7816Exception refused = assertThrows(ISO7816Exception.class, () -> applet.signHash(hash));
        assertEquals((short) 0x6982, refused.getSW());
    }

    @Test
    void exchangesKeys() throws Exception {
        EImzoApplet applet = applet();
        applet.generateKeyPair();
        BigInteger ownKey = BigInteger.valueOf(0xC0FFEEL);
        byte[] cardPublicKey = applet.getPublicKey();
        // ECDH on the test side: the card's public point times the test's own scalar. The card
        // multiplies the test's point by its key, which gives the same point, so both sides hash
        // the same X coordinate.
        byte[] x = CARD_CURVE.getCurve().decodePoint(concat(new byte[]{0x04}, cardPublicKey))
                .multiply(ownKey).normalize().getAffineXCoord().getEncoded();
        byte[] ownPublicKey = publicKey(CARD_CURVE, ownKey);
        // The secret key type only picks the hash over X: SHA-256 here, SHA-1 next.
        assertArrayEquals(sha("SHA-256", x), applet.keyExchange(ownPublicKey, SecretKeyType.ECDH_X_SHA256));
        assertArrayEquals(sha("SHA-1", x), applet.keyExchange(ownPublicKey, SecretKeyType.ECDH_X_SHA1));
    }

    @Test
    void erasesOnlyWithTheSignedChallenge() throws Exception {
        EImzoApplet applet = applet();
        applet.writeFile(FileType.USER_DATA_2, new byte[]{1});
        applet.generateKeyPair();
        applet.personalize("1234");

        // Signed with a key one above ERASE_KEY, so it does not verify against the erase public
        // key.
        byte[] forged = sign(CARD_CURVE, ERASE_KEY.add(BigInteger.ONE), applet.eraseChallenge());
        assertEquals((short) 0x6982, assertThrows(ISO7816Exception.class, () -> applet.erase(forged)).getSW());
        // A fresh challenge is needed because the card drops its challenge after one erase
        // attempt, whether or not it succeeded.
        applet.erase(sign(CARD_CURVE, ERASE_KEY, applet.eraseChallenge()));

        assertEquals(State.BLANK, applet.getAppletStateInfo().getState());
        assertEquals(0, applet.getFileSystemInfo().getAllFileInfos().length);
        // Erase also removes the card key, so asking for the public key now fails with a card
        // status.
        assertThrows(ISO7816Exception.class, applet::getPublicKey);
    }

    @Test
    void signsTheCPLCWithTheChallenge() throws Exception {
        EImzoApplet applet = applet();
        byte[] publicKey = applet.generateKeyPair();
        byte[] challenge = {9, 8, 7, 6, 5, 4, 3, 2};
        byte[] reply = applet.getEncryptedSignedCPLC(challenge);
        // The reply is read as the plain CPLC followed by a 64-byte r||s signature over
        // SHA-256(CPLC || challenge).
        assertArrayEquals(CPLC, Arrays.copyOfRange(reply, 0, CPLC.length));
        assertTrue(verify(CARD_CURVE, publicKey, sha("SHA-256", concat(CPLC, challenge)),
                Arrays.copyOfRange(reply, CPLC.length, reply.length)));
    }

    @Test
    void runsTheTestCryptoOnBothCurves() throws Exception {
        EImzoApplet applet = applet();
        for (Curve curve : Curve.values()) {
            ECDomainParameters domain = StandInCard.CURVES[curve.value()];
            // 0xABCDEF is 24 bits, so shifting it left by 200 gives a 224-bit scalar. That fits in
            // 32 bytes and is below the order of both curves.
            byte[] privateKey = BigIntegers.asUnsignedByteArray(32, BigInteger.valueOf(0xABCDEF).shiftLeft(200));
            byte[] publicKey = applet.testGeneratePublicKey(curve, privateKey).getPublicKey();
            assertArrayEquals(publicKey(domain, new BigInteger(1, privateKey)), publicKey);
            KeyPair generated = applet.testGenerateKeyPair(curve);
            // The private key is random, so only the match between the two halves can be checked.
            assertArrayEquals(publicKey(domain, new BigInteger(1, generated.getPrivateKey())), generated.getPublicKey());

            assertTrue(verify(domain, publicKey, hash, applet.testSignHash(curve, privateKey, hash)));
            BigInteger k = BigInteger.valueOf(0x1234567);
            // With a caller-supplied k the signature is reproducible. The check below recomputes r
            // as x(kG) mod n, which proves the card used that exact k.
            byte[] signature = applet.testSignHashK(curve, privateKey, hash, BigIntegers.asUnsignedByteArray(32, k));
            assertTrue(verify(domain, publicKey, hash, signature));
            assertEquals(domain.getG().multiply(k).normalize().getAffineXCoord().toBigInteger().mod(domain.getN()),
                    new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)));
        }
    }

    private static byte[] publicKey(ECDomainParameters curve, BigInteger key) {
        // The uncompressed encoding is 0x04 followed by X and Y, 65 bytes on these 256-bit curves.
        // Dropping the prefix leaves the card's 64-byte form.
        byte[] encoded = curve.getG().multiply(key).getEncoded(false);
        return Arrays.copyOfRange(encoded, 1, encoded.length);
    }

    private static byte[] sign(ECDomainParameters curve, BigInteger key, byte[] hash) {
        ECDSASigner signer = new ECDSASigner();
        signer.init(true, new ECPrivateKeyParameters(key, curve));
        BigInteger[] rs = signer.generateSignature(hash);
        // r and s are left-padded to 32 bytes each, so the signature is always 64 bytes in the
        // card's layout.
        return concat(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]));
    }

    private static boolean verify(ECDomainParameters curve, byte[] publicKey, byte[] hash, byte[] signature) {
        ECDSASigner signer = new ECDSASigner();
        // Puts back the 0x04 prefix that the 64-byte key form omits, so decodePoint can read it.
        signer.init(false, new ECPublicKeyParameters(curve.getCurve().decodePoint(concat(new byte[]{0x04}, publicKey)), curve));
        return signer.verifySignature(hash, new BigInteger(1, Arrays.copyOfRange(signature, 0, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)));
    }

    private static byte[] sha(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            // Wraps the checked exception so the helper can be used inside field initializers.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
