/*
 * Declares every operation a client can run against the eIMZO applet on a card: reading state,
 * identity, PIN, memory and file-system information, erasing, reading and writing files, PIN
 * handling, key generation, key exchange, signing, and curve tests. EImzoAppletFactory.get hands
 * out an instance only after the SELECT command for the applet returned status 0x9000. Card-level
 * failures surface as ISO7816Exception, which carries the status word. Methods returning raw byte
 * arrays do not declare DataParseException, while those returning parsed objects or sizes do.
 */
package uz.yt.idcard.applet;

import java.io.IOException;
import java.io.OutputStream;

import javax.smartcardio.CardException;

import uz.yt.idcard.applet.dto.AppletStateInfo;
import uz.yt.idcard.applet.dto.CardIDInfo;
import uz.yt.idcard.applet.dto.Curve;
import uz.yt.idcard.applet.dto.FileSystemInfo;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.KeyPair;
import uz.yt.idcard.applet.dto.MemoryInfo;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.UserPINInfo;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;

/**
 * Interface to communicate with Applet on smart card.
 */
public interface EImzoApplet {

    AppletStateInfo getAppletStateInfo() throws CardException, ISO7816Exception, DataParseException;

    CardIDInfo getCardIDInfo() throws CardException, ISO7816Exception, DataParseException;

    UserPINInfo getUserPINInfo() throws CardException, ISO7816Exception, DataParseException;

    MemoryInfo getMemoryInfo() throws CardException, ISO7816Exception, DataParseException;

    FileSystemInfo getFileSystemInfo() throws CardException, ISO7816Exception, DataParseException;

    byte[] eraseChallenge() throws CardException, ISO7816Exception;

    void erase(byte[] signedChallenge) throws CardException, ISO7816Exception;

    /**
     * The size comes back as a short, as in FileInfo, so it cannot hold a positive value above
     * 32767.
     */
    short getFileSize(FileType fileType) throws CardException, ISO7816Exception, DataParseException;

    /**
     * Content goes into the caller's stream, which the caller keeps owning, and IOException comes
     * from writing to that stream; a short is also returned.
     */
    short readFile(FileType fileType, OutputStream targetStream) throws CardException, ISO7816Exception, DataParseException, IOException;

    void writeFile(FileType fileType, byte[] data) throws CardException, ISO7816Exception;

    void deleteFile(FileType fileType) throws CardException, ISO7816Exception;

    byte[] getPublicKey() throws CardException, ISO7816Exception;

    /**
     * keyType is one of the two SecretKeyType constants, each carrying a one-byte code.
     */
    byte[] keyExchange(byte[] publicKey, SecretKeyType keyType) throws CardException, ISO7816Exception;

    /**
     * NumberFormatException is declared, so userPIN is parsed as numbers before sending.
     */
    void personalize(String userPIN) throws CardException, ISO7816Exception, DataParseException, NumberFormatException;

    /**
     * Only validatePIN and changePIN declare InvalidUserPINException.
     */
    void validatePIN(String pin) throws CardException, InvalidUserPINException, ISO7816Exception, DataParseException, NumberFormatException;

    void changePIN(String oldPin, String newPin) throws CardException, InvalidUserPINException, ISO7816Exception, DataParseException, NumberFormatException;

    void resetValidation() throws CardException, ISO7816Exception;

    byte[] generateKeyPair() throws CardException, ISO7816Exception;

    byte[] signHash(byte[] hash) throws CardException, ISO7816Exception;

    byte[] getEncryptedSignedCPLC(byte[] challenge) throws CardException, ISO7816Exception;

    /**
     * The test methods take a Curve, either TEST with code 0x00 or C with code 0x01.
     */
    KeyPair testGeneratePublicKey(Curve curve, byte[] privateKey) throws CardException, ISO7816Exception, DataParseException;

    KeyPair testGenerateKeyPair(Curve curve) throws CardException, ISO7816Exception, DataParseException;

    byte[] testSignHash(Curve curve, byte[] privateKey, byte[] hash) throws CardException, ISO7816Exception;

    /**
     * Same inputs as testSignHash plus an extra byte array k.
     */
    byte[] testSignHashK(Curve curve, byte[] privateKey, byte[] hash, byte[] k) throws CardException, ISO7816Exception;

}
