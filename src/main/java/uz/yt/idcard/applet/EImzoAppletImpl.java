/*
 * Drives a smart-card applet from the host side: each public method sends one or more ISO 7816
 * command APDUs with class byte 0x80 over a javax.smartcardio CardChannel and maps the reply to a
 * Java value. Any status word other than 0x9000 becomes an exception. Information replies are
 * split by the TLV Parser into TV entries, and the private helpers turn those into DTOs. Files
 * move in 128-byte chunks whose number goes in P2. PIN commands first ask the card for its PIN
 * length so the digits can be packed to that size. Erasing takes two calls in order:
 * eraseChallenge, then erase with the signed challenge.
 */
package uz.yt.idcard.applet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import uz.yt.idcard.applet.dto.AppletStateInfo;
import uz.yt.idcard.applet.dto.CardIDInfo;
import uz.yt.idcard.applet.dto.Curve;
import uz.yt.idcard.applet.dto.FileInfo;
import uz.yt.idcard.applet.dto.FileSystemInfo;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.KeyPair;
import uz.yt.idcard.applet.dto.MemoryInfo;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.dto.UserPINInfo;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.DataSizeOverflowException;
import uz.yt.idcard.applet.exception.FileNotFoundException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.IllegalSizeValueException;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.applet.tlv.Parser;
import uz.yt.idcard.applet.tlv.TV;
import uz.yt.idcard.applet.util.Hex;

/**
 * Holds no state except the channel, so one instance can be reused for any number of calls. Each
 * call is independent except where the card's own reply changes, such as the PIN-validated flag
 * that getUserPINInfo reports.
 */
class EImzoAppletImpl implements EImzoApplet {

    /**
     * Used only for warnings about TLV values whose length does not match the expected field size,
     * and for per-chunk progress at FINE level.
     */
    private static final Logger LOG = Logger.getLogger(EImzoAppletImpl.class.getName());

    /**
     * Instruction bytes sit in the INS position of each APDU. The P1 and P2 constants that follow
     * pick a sub-operation of the INS declared just above them, for example INS_GET_INFO with P1
     * 0x03 requests memory data.
     */
    private final byte INS_GET_INFO = 0x00;
    private final byte P1_GET_INFO_APPLET_STATE = 0x00;
    private final byte P1_GET_INFO_CARD_ID = 0x01;
    private final byte P1_GET_INFO_USER_PIN = 0x02;
    private final byte P1_GET_INFO_MEMORY = 0x03;
    private final byte P1_GET_INFO_FILESYSTEM = 0x04;
    private final byte P1_GET_ENCRYPTED_SIGNED_CPLC = 0x05;
    private final byte INS_ERASE = 0x01;
    private final byte P1_ERASE_GENERATE_CHALLENGE = 0x00;
    private final byte P1_ERASE_VALIDATE_CHALLENGE = 0x01;
    private final byte INS_GENERATE_KEYPAIR = 0x02;
    private final byte INS_SIGN_HASH = 0x03;
    private final byte INS_VALIDATE_PIN = 0x05;
    private final byte INS_CHANGE_PIN = 0x06;
    private final byte INS_RESET_VALIDATION = 0x17;
    private final byte INS_CREATE_FILE = 0x07;
    private final byte INS_WRITE_FILE = 0x08;
    private final byte INS_GET_FILE_SIZE = 0x09;
    private final byte INS_READ_FILE = 0x0A;
    private final byte INS_DELETE_FILE = 0x0B;
    private final byte INS_PERSONALIZE = 0x11;
    private final byte INS_KEY_EXCHANGE = 0x13;
    private final byte P1_KEY_EXCHANGE_PUBLIC_KEY = 0x00;
    private final byte P1_KEY_EXCHANGE_ECDH = 0x01;
    private final byte P2_KEY_EXCHANGE_ECDH_X_SHA256 = 0x00;
    private final byte P2_KEY_EXCHANGE_ECDH_X_SHA = 0x01;
    private final byte INS_TEST_GENERATE_KEYPAIR = 0x15;
    private final byte P1_TEST_GENERATE_KEYPAIR_CURVE_TEST = 0x00;
    private final byte P1_TEST_GENERATE_KEYPAIR_CURVE_C = 0x01;
    private final byte P2_TEST_GENERATE_KEYPAIR_LOAD_PRIVATE_KEY = 0x00;
    private final byte P2_TEST_GENERATE_KEYPAIR_GENERATE_PRIVATE_KEY = 0x01;
    private final byte INS_TEST_SIGN_HASH = 0x16;
    private final byte P1_TEST_SIGN_HASH_CURVE_TEST = 0x00;
    private final byte P1_TEST_SIGN_HASH_CURVE_C = 0x01;
    private final byte P2_TEST_SIGN_HASH_LOAD_CONSTANT_K = 0x00;
    private final byte P2_TEST_SIGN_HASH_GENERATE_RANDOM_K = 0x01;

    /**
     * Top-level tags in GET_INFO replies. The 0x80 and above tags (memory, user PIN, file system)
     * are looked up together with a sub-tag, or iterated as groups of nested entries.
     */
    private final byte TAG_VERSION = 0;
    private final byte TAG_CPLC = 1;
    private final byte TAG_PRODUCT_ID = 2;
    private final byte TAG_HARDWARE_UID = 3;
    private final byte TAG_APPLET_STATE = 8;
    private final byte TAG_MEMORY = (byte) 0x80; // 128
    private final byte TAG_USERPIN = (byte) 0x81; // 129
    private final byte TAG_FILESYSTEM = (byte) 0x82; // 130
    /**
     * Sub-tags inside the TAG_USERPIN group. PIN_STATE values 0 and 1 are the only ones
     * getUserPINInfo accepts as not validated and validated.
     */
    private final byte TAG_PIN_SIZE = 0;
    private final byte TAG_PIN_STATE = 1;
    private final byte PIN_STATE_VALUE_PIN_NOT_VALIDATED = 0;
    private final byte PIN_STATE_VALUE_PIN_VALIDATED = 1;
    private final byte TAG_PIN_TRIES_REMAINING = 2;
    private final byte TAG_PIN_TRY_LIMIT = 3;
    /**
     * Only SW_PIN_VALIDATION_FAIL is tested below. With it, the reply still carries a PIN TLV
     * group from which the remaining tries are read.
     */
    private final short SW_PIN_NOT_DEFINED = (short) 0x9001; // 36865
    private final short SW_PIN_VALIDATION_FAIL = (short) 0x9002; // 36866
    private final short SW_PIN_NEW_VALUE_BAD = (short) 0x9003; // 36867
    /**
     * Sub-tags inside the TAG_MEMORY group, one per memory kind, each carrying a two-byte size.
     */
    private final byte MEMORY_TYPE_PERSISTENT = 0;
    private final byte MEMORY_TYPE_TRANSIENT_RESET = 1;
    private final byte MEMORY_TYPE_TRANSIENT_DESELECT = 2;
    /**
     * Bit masks tested against the tag of each file-system entry, so one tag byte carries both the
     * file type and its two access flags.
     */
    private final byte FILE_TYPE_MASK_ATTR_USER_RW = 0x10;
    private final byte FILE_TYPE_MASK_ATTR_OTHERS_R = 0x20;


    /**
     * Chunk size for reads and writes. A file of n bytes takes ceil(n / 128) commands, and the
     * chunk index is sent as P2.
     */
    private final short FILE_CHUNK_SIZE = 128;


    /**
     * The only path to the card. The caller supplies it and keeps ownership; this class never
     * opens or closes it.
     */
    private final CardChannel channel;

    public EImzoAppletImpl(CardChannel channel) {
        this.channel = channel;
    }


    /**
     * Builds a UserPINInfo from already-parsed TLVs by looking up each sub-tag under TAG_USERPIN.
     * A missing entry keeps its default of 0 or false. A present entry whose value is not exactly
     * one byte is logged and also left at the default. Bytes are read signed, so a value of 0x80
     * or above would come out negative.
     */
    private UserPINInfo getUserPINInfo(TV[] tlvs) {
        int size = 0;
        boolean validated = false;
        int triesRemaining = 0;
        int maxTryLimit = 0;
        TV tv;
        tv = TV.find(tlvs, TAG_USERPIN, TAG_PIN_SIZE);
        if (tv != null) {
            if (tv.getValue().length == 1)
                size = tv.getValue()[0];
            else
                LOG.log(Level.WARNING, "illegal pin size value {0}", Hex.fromBytes(tv.getValue()));
        }
        // An unknown state byte, such as 2, is logged and leaves validated false, the same as a
        // missing entry.
        tv = TV.find(tlvs, TAG_USERPIN, TAG_PIN_STATE);
        if (tv != null) {
            if (tv.getValue().length == 1) {
                switch (tv.getValue()[0]) {
                    case PIN_STATE_VALUE_PIN_NOT_VALIDATED:
                        validated = false;
                        break;
                    case PIN_STATE_VALUE_PIN_VALIDATED:
                        validated = true;
                        break;
                    default:
                        LOG.log(Level.WARNING, "illegal pin state value {0}", Hex.fromBytes(tv.getValue()));
                        break;
                }
            } else {
                LOG.log(Level.WARNING, "illegal pin state value {0}", Hex.fromBytes(tv.getValue()));
            }
        }
        tv = TV.find(tlvs, TAG_USERPIN, TAG_PIN_TRIES_REMAINING);
        if (tv != null) {
            if (tv.getValue().length == 1)
                triesRemaining = tv.getValue()[0];
            else
                LOG.log(Level.WARNING, "illegal pin tries remaining value {0}", Hex.fromBytes(tv.getValue()));
        }
        tv = TV.find(tlvs, TAG_USERPIN, TAG_PIN_TRY_LIMIT);
        if (tv != null) {
            if (tv.getValue().length == 1)
                maxTryLimit = tv.getValue()[0];
            else
                LOG.log(Level.WARNING, "illegal pin max try limit value {0}", Hex.fromBytes(tv.getValue()));
        }
        return new UserPINInfo(size, validated, triesRemaining, maxTryLimit);
    }

    /**
     * Reads two bytes as a big-endian signed short, for example {0x01, 0x2C} gives 0x012C = 300.
     * Masking the low byte stops sign extension from spreading into the high byte. A high byte of
     * 0x80 or more yields a negative short. Callers check for length 2 first, since a shorter
     * array would throw.
     */
    private short getShort(byte[] data) {
        return (short) (data[0] << 8 | (data[1] & 0xFF));
    }

    /**
     * Inverse of getShort: 300 becomes {0x01, 0x2C}, the big-endian length field sent with
     * CREATE_FILE.
     */
    private byte[] setShort(short size) {
        byte[] out = new byte[2];
        out[0] = (byte) (size >> 8);
        out[1] = (byte) (size & 0xFF);
        return out;
    }

    /**
     * Same lookup pattern as getUserPINInfo, but under TAG_MEMORY with two-byte values. Each size
     * defaults to 0 when absent or of the wrong length. Going through getShort means sizes from
     * 0x8000 up are stored as negative ints.
     */
    private MemoryInfo getMemoryInfo(TV[] tlvs) {
        int persistentSize = 0;
        int transientResetSize = 0;
        int transientDeselectSize = 0;
        TV tv;
        tv = TV.find(tlvs, TAG_MEMORY, MEMORY_TYPE_PERSISTENT);
        if (tv != null) {
            if (tv.getValue().length == 2)
                persistentSize = getShort(tv.getValue());
            else
                LOG.log(Level.WARNING, "illegal memory size value {0}", Hex.fromBytes(tv.getValue()));
        }
        tv = TV.find(tlvs, TAG_MEMORY, MEMORY_TYPE_TRANSIENT_RESET);
        if (tv != null) {
            if (tv.getValue().length == 2)
                transientResetSize = getShort(tv.getValue());
            else
                LOG.log(Level.WARNING, "illegal memory size value {0}", Hex.fromBytes(tv.getValue()));
        }
        tv = TV.find(tlvs, TAG_MEMORY, MEMORY_TYPE_TRANSIENT_DESELECT);
        if (tv != null) {
            if (tv.getValue().length == 2)
                transientDeselectSize = getShort(tv.getValue());
            else
                LOG.log(Level.WARNING, "illegal memory size value {0}", Hex.fromBytes(tv.getValue()));
        }
        return new MemoryInfo(persistentSize, transientResetSize, transientDeselectSize);
    }


    @Override
    public AppletStateInfo getAppletStateInfo() throws CardException, ISO7816Exception, DataParseException {
        // One GET_INFO request with P1 0x00. Its reply carries version and state at top level plus
        // the PIN and memory groups, so a single parse feeds all four parts of the result.
        CommandAPDU command = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_APPLET_STATE, 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        // Casting both sides to short compares only the low 16 bits of the status word.
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        TV[] tlvs;
        try {
            // Either parser size error is rewrapped as DataParseException, so callers see one
            // parse failure type, and the same pattern repeats in every info method below.
            tlvs = Parser.parse(response.getData());
        } catch (IllegalSizeValueException | DataSizeOverflowException ex) {
            throw new DataParseException(ex);
        }
        short version = 0;
        // BLANK is the result when the reply has no applet-state tag or its value is not one byte
        // long.
        State state = State.BLANK;
        TV tv;
        // With no sub-tags, find selects a top-level tag.
        tv = TV.find(tlvs, TAG_VERSION);
        if (tv != null) {
            if (tv.getValue().length == 2)
                version = getShort(tv.getValue());
            else
                LOG.log(Level.WARNING, "illegal version value {0}", Hex.fromBytes(tv.getValue()));
        }
        tv = TV.find(tlvs, TAG_APPLET_STATE);
        if (tv != null) {
            if (tv.getValue().length == 1)
                state = State.find(tv.getValue()[0]);
            else
                LOG.log(Level.WARNING, "illegal applet state value {0}", Hex.fromBytes(tv.getValue()));
        }
        return new AppletStateInfo(version, state, getUserPINInfo(tlvs), getMemoryInfo(tlvs));
    }

    @Override
    public CardIDInfo getCardIDInfo() throws CardException, ISO7816Exception, DataParseException {
        // P1 0x01 returns identity data. The three fields are copied as raw byte arrays without
        // length checks.
        CommandAPDU command = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_CARD_ID, 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        TV[] tlvs;
        try {
            tlvs = Parser.parse(response.getData());
        } catch (IllegalSizeValueException | DataSizeOverflowException ex) {
            throw new DataParseException(ex);
        }
        byte[] CPLC = null;
        byte[] HardwareUID = null;
        byte[] ProductID = null;
        TV tv;
        tv = TV.find(tlvs, TAG_CPLC);
        // Each identifier stays null when its tag is absent, so CardIDInfo may hold up to three
        // nulls.
        if (tv != null)
            CPLC = tv.getValue();
        tv = TV.find(tlvs, TAG_HARDWARE_UID);
        if (tv != null)
            HardwareUID = tv.getValue();
        tv = TV.find(tlvs, TAG_PRODUCT_ID);
        if (tv != null)
            ProductID = tv.getValue();
        return new CardIDInfo(CPLC, HardwareUID, ProductID);
    }

    @Override
    public UserPINInfo getUserPINInfo() throws CardException, ISO7816Exception, DataParseException {
        // Standalone PIN query, also called before each PIN-bearing command to learn the PIN
        // length.
        CommandAPDU command = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_USER_PIN, 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        TV[] tlvs;
        try {
            tlvs = Parser.parse(response.getData());
        } catch (IllegalSizeValueException | DataSizeOverflowException ex) {
            throw new DataParseException(ex);
        }
        return getUserPINInfo(tlvs);
    }

    @Override
    public MemoryInfo getMemoryInfo() throws CardException, ISO7816Exception, DataParseException {
        CommandAPDU command = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_MEMORY, 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        TV[] tlvs;
        try {
            tlvs = Parser.parse(response.getData());
        } catch (IllegalSizeValueException | DataSizeOverflowException ex) {
            throw new DataParseException(ex);
        }
        return getMemoryInfo(tlvs);
    }

    @Override
    public FileSystemInfo getFileSystemInfo() throws CardException, ISO7816Exception, DataParseException {
        // P1 0x04 returns a TAG_FILESYSTEM group whose nested entries each describe one file.
        CommandAPDU command = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_INFO_FILESYSTEM, 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        TV[] tlvs;
        try {
            tlvs = Parser.parse(response.getData());
        } catch (IllegalSizeValueException | DataSizeOverflowException ex) {
            throw new DataParseException(ex);
        }
        List<FileInfo> list = new LinkedList<>();
        TV tv0 = TV.find(tlvs, TAG_FILESYSTEM);
        if (tv0 != null) {
            // Each nested tag is decoded three ways: as a FileType, and against the two attribute
            // masks. For example, tag 0x31 has both 0x10 and 0x20 set, so both flags are true.
            // Entries whose value is not two bytes are logged and left out of the list rather than
            // failing the call.
            for (TV tv : tv0.getTVs()) {
                if (tv.getValue().length == 2) {
                    short sz = getShort(tv.getValue());
                    list.add(new FileInfo(FileType.find(tv.getTag()), sz, (tv.getTag() & FILE_TYPE_MASK_ATTR_USER_RW) == FILE_TYPE_MASK_ATTR_USER_RW, (tv.getTag() & FILE_TYPE_MASK_ATTR_OTHERS_R) == FILE_TYPE_MASK_ATTR_OTHERS_R));
                } else {
                    LOG.log(Level.WARNING, "illegal file size value {0}", Hex.fromBytes(tv.getValue()));
                }
            }
        }
        // With no TAG_FILESYSTEM in the reply, the loop is skipped and an empty array is returned,
        // not null.
        return new FileSystemInfo(list.toArray(new FileInfo[0]));
    }

    @Override
    public byte[] eraseChallenge() throws CardException, ISO7816Exception {
        // First half of the erase exchange; the raw reply bytes are the challenge, handed back
        // unchanged to the caller.
        CommandAPDU command = new CommandAPDU(0x80, INS_ERASE, P1_ERASE_GENERATE_CHALLENGE, 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        return response.getData();
    }

    @Override
    public void erase(byte[] signedChallenge) throws CardException, ISO7816Exception {
        // The challenge from eraseChallenge goes back signed, with P1 set to validate.
        CommandAPDU command = new CommandAPDU(0x80, INS_ERASE, P1_ERASE_VALIDATE_CHALLENGE, 0x00, signedChallenge);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
    }

    @Override
    public short getFileSize(FileType fileType) throws CardException, ISO7816Exception, DataParseException {
        // The file type byte goes in P1. A successful reply must hold exactly two bytes, the
        // big-endian size.
        CommandAPDU command = new CommandAPDU(0x80, INS_GET_FILE_SIZE, fileType.value(), 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        // A missing file gets its own exception type carrying the FileType, so callers can tell it
        // apart from other card errors.
        if ((short) response.getSW() != (short) 0x9000) {
            // 0x6A82: file not found
            if ((short) response.getSW() == 0x6A82)
                throw new FileNotFoundException(fileType, (short) response.getSW());
            else
                throw new ISO7816Exception((short) response.getSW());
        }
        if (response.getData().length == 2)
            return getShort(response.getData());
        throw new DataParseException("bad response");
    }

    @Override
    public short readFile(FileType fileType, OutputStream out) throws CardException, ISO7816Exception, DataParseException, IOException {
        // The size is fetched first because it fixes how many chunk reads are issued. A missing
        // file therefore throws FileNotFoundException before any read command.
        final int fileSize = getFileSize(fileType);
        // Ceiling division: 300 bytes gives 300 / 128 = 2 with remainder 44, so 3 chunks at
        // offsets 0, 128 and 256. A size of 0 gives no chunks and the method returns 0 without
        // further commands.
        int chunks = fileSize / FILE_CHUNK_SIZE;
        if ((fileSize % FILE_CHUNK_SIZE) > 0)
            chunks++;
        for (short cn = 0; cn < chunks; cn++) {
            final int ofs = cn * FILE_CHUNK_SIZE;
            // leftSize, for example 44 for the last chunk of 300, feeds only the log line. The
            // bytes written to the stream are whatever the card returns for each chunk.
            int leftSize = fileSize - ofs;
            if (leftSize > FILE_CHUNK_SIZE)
                leftSize = FILE_CHUNK_SIZE;
            LOG.log(Level.FINE, "writing {0} from {1}", new Object[]{leftSize, fileSize});
            // The chunk index, not a byte offset, is sent as P2, so the card works out the offset
            // from the index and the 128-byte chunk size.
            CommandAPDU command = new CommandAPDU(0x80, INS_READ_FILE, fileType.value(), cn);
            ResponseAPDU response = this.channel.transmit(command);
            if ((short) response.getSW() != (short) 0x9000)
                throw new ISO7816Exception((short) response.getSW());
            // Chunks are written in index order as they arrive. An error part way leaves the
            // earlier chunks already in the stream.
            out.write(response.getData());

        }
        return (short) fileSize;
    }

    @Override
    public void writeFile(FileType fileType, byte[] content) throws CardException, ISO7816Exception {
        // The file is created with its full length before any data is sent. The chunk writes run
        // only if this create succeeds, and empty content sends just this command.
        CommandAPDU command = new CommandAPDU(0x80, INS_CREATE_FILE, fileType.value(), 0x00, setShort((short) content.length));
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        final int fileSize = content.length;
        int chunks = fileSize / FILE_CHUNK_SIZE;
        if ((fileSize % FILE_CHUNK_SIZE) > 0)
            chunks++;
        // Same ceiling split as readFile. Here each chunk is copied out of content at ofs = index
        // * 128, so a 300-byte array sends slices of 128, 128 and 44 bytes with P2 0, 1 and 2.
        for (short cn = 0; cn < chunks; cn++) {
            final int ofs = cn * FILE_CHUNK_SIZE;
            int leftSize = fileSize - ofs;
            if (leftSize > FILE_CHUNK_SIZE)
                leftSize = FILE_CHUNK_SIZE;
            byte[] data = new byte[leftSize];
            System.arraycopy(content, ofs, data, 0, leftSize);
            LOG.log(Level.FINE, "writing {0} from {1}", new Object[]{leftSize, fileSize});
            command = new CommandAPDU(0x80, INS_WRITE_FILE, fileType.value(), cn, data);
            response = this.channel.transmit(command);
            if ((short) response.getSW() != (short) 0x9000)
                throw new ISO7816Exception((short) response.getSW());

        }
    }

    @Override
    public void deleteFile(FileType fileType) throws CardException, ISO7816Exception {
        // Only the file type is sent. Whatever file-not-found status the card may return surfaces
        // here as a plain ISO7816Exception, unlike in getFileSize.
        CommandAPDU command = new CommandAPDU(0x80, INS_DELETE_FILE, fileType.value(), 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
    }

    @Override
    public byte[] getPublicKey() throws CardException, ISO7816Exception {
        // P1 0x00 of the key-exchange INS only fetches the card's public key; no data is sent.
        CommandAPDU command = new CommandAPDU(0x80, INS_KEY_EXCHANGE, P1_KEY_EXCHANGE_PUBLIC_KEY, 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        return response.getData();
    }

    @Override
    public byte[] keyExchange(byte[] publicKey, SecretKeyType keyType) throws CardException, ISO7816Exception {
        // The peer public key is the command body, and keyType.value() goes in P2 to pick how the
        // shared secret is derived before it is returned.
        CommandAPDU command = new CommandAPDU(0x80, INS_KEY_EXCHANGE, P1_KEY_EXCHANGE_ECDH, keyType.value(), publicKey);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        return response.getData();
    }

    /**
     * Packs a decimal PIN as two digits per byte, most significant byte first, into exactly
     * pinSize bytes. For "123456" with size 3, the loop fills from the end: 0x56, then 0x34, then
     * 0x12, giving {0x12, 0x34, 0x56}. A shorter PIN is padded with leading zero digits, so "1234"
     * gives {0x00, 0x12, 0x34}. Text that is not a number makes Long.parseLong throw
     * NumberFormatException.
     */
    private byte[] pinBytes(String pin, int pinSize) {
        long ui = Long.parseLong(pin);
        byte[] pinData = new byte[pinSize];
        for (int m = 0; m < pinData.length; m++) {
            byte n0 = (byte) (ui % 10);
            ui /= 10;
            byte n1 = (byte) (ui % 10);
            ui /= 10;
            pinData[pinData.length - 1 - m] = (byte) (n1 << 4 | n0 << 0);
        }
        return pinData;
    }

    @Override
    public void personalize(String userPIN) throws CardException, ISO7816Exception, DataParseException {
        // The card's reported PIN size decides the encoded length, so this costs an extra round
        // trip before the personalize command.
        UserPINInfo info = getUserPINInfo();
        byte[] pb = pinBytes(userPIN, info.getSize());
        CommandAPDU command = new CommandAPDU(0x80, INS_PERSONALIZE, 0x00, 0x00, pb);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
    }

    @Override
    public void validatePIN(String userPIN) throws CardException, InvalidUserPINException, ISO7816Exception, DataParseException {
        // PIN length comes from the card first, as in personalize. The encoded PIN is the only
        // body of the validate command.
        UserPINInfo info = getUserPINInfo();
        byte[] pb = pinBytes(userPIN, info.getSize());
        CommandAPDU command = new CommandAPDU(0x80, INS_VALIDATE_PIN, 0x00, 0x00, pb);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000) {
            // On a failed check, the reply body is parsed for the remaining tries. The
            // InvalidUserPINException thrown inside the try is not caught by the parse-error
            // catch, so it reaches the caller with the count, for example triesRemaining 2.
            if ((short) response.getSW() == SW_PIN_VALIDATION_FAIL) {
                try {
                    TV[] tlvs = Parser.parse(response.getData());
                    info = getUserPINInfo(tlvs);
                    throw new InvalidUserPINException(info.getTriesRemaining(), (short) response.getSW());
                } catch (IllegalSizeValueException | DataSizeOverflowException ex) {
                    throw new DataParseException(ex);
                }
            }
            // Any other non-success status, including one thrown after a non-matching failure
            // code, ends as a generic ISO7816Exception.
            throw new ISO7816Exception((short) response.getSW());
        }
    }

    @Override
    public void changePIN(String currentUserPIN, String newUserPIN) throws CardException, InvalidUserPINException, ISO7816Exception, DataParseException {
        UserPINInfo info = getUserPINInfo();
        byte[] cpb = pinBytes(currentUserPIN, info.getSize());
        byte[] npb = pinBytes(newUserPIN, info.getSize());
        // The body is the current PIN followed by the new PIN, each packed to the same
        // card-reported size, so a size of 3 gives a 6-byte body.
        byte[] data = new byte[cpb.length + npb.length];
        System.arraycopy(cpb, 0, data, 0, cpb.length);
        System.arraycopy(npb, 0, data, cpb.length, npb.length);
        CommandAPDU command = new CommandAPDU(0x80, INS_CHANGE_PIN, 0x00, 0x00, data);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000) {
            // Handled exactly as in validatePIN: a failed current PIN reports the remaining tries
            // from the reply's PIN group.
            if ((short) response.getSW() == SW_PIN_VALIDATION_FAIL) {
                try {
                    TV[] tlvs = Parser.parse(response.getData());
                    info = getUserPINInfo(tlvs);
                    throw new InvalidUserPINException(info.getTriesRemaining(), (short) response.getSW());
                } catch (IllegalSizeValueException | DataSizeOverflowException ex) {
                    throw new DataParseException(ex);
                }
            }
            throw new ISO7816Exception((short) response.getSW());
        }
    }

    @Override
    public void resetValidation() throws CardException, ISO7816Exception {
        // Sends no data; the card's own reply status is the only result checked.
        CommandAPDU command = new CommandAPDU(0x80, INS_RESET_VALIDATION, 0x00, 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
    }

    @Override
    public byte[] generateKeyPair() throws CardException, ISO7816Exception {
        // The reply bytes are returned raw, with no length check or TLV parsing.
        CommandAPDU command = new CommandAPDU(0x80, INS_GENERATE_KEYPAIR, 0x00, 0x00);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        return response.getData();
    }

    @Override
    public byte[] signHash(byte[] hash) throws CardException, ISO7816Exception {
        // The hash is sent as given, and the signature bytes come back unparsed.
        CommandAPDU command = new CommandAPDU(0x80, INS_SIGN_HASH, 0x00, 0x00, hash);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        return response.getData();
    }

    @Override
    public byte[] getEncryptedSignedCPLC(byte[] nonce) throws CardException, ISO7816Exception {
        // The caller's nonce is the command body under GET_INFO P1 0x05, and the reply is returned
        // untouched for the caller to decrypt and verify.
        CommandAPDU command = new CommandAPDU(0x80, INS_GET_INFO, P1_GET_ENCRYPTED_SIGNED_CPLC, 0x00, nonce);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        return response.getData();
    }

    @Override
    public KeyPair testGeneratePublicKey(Curve curve, byte[] privateKey) throws CardException, ISO7816Exception, DataParseException {
        // Sends a caller-chosen private key with P2 0x00 and takes the curve byte as P1.
        CommandAPDU command = new CommandAPDU(0x80, INS_TEST_GENERATE_KEYPAIR, curve.value(), P2_TEST_GENERATE_KEYPAIR_LOAD_PRIVATE_KEY, privateKey);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        // The reply must be exactly 96 bytes: the first 32 are the private key and the next 64 are
        // the public key. Any other length is rejected before copying.
        if (response.getData().length != (32 + 64))
            throw new DataParseException("bad response");
        byte[] prv = new byte[32];
        byte[] pub = new byte[64];
        System.arraycopy(response.getData(), 0, prv, 0, 32);
        System.arraycopy(response.getData(), 32, pub, 0, 64);
        return new KeyPair(prv, pub);
    }

    @Override
    public KeyPair testGenerateKeyPair(Curve curve) throws CardException, ISO7816Exception, DataParseException {
        // Like testGeneratePublicKey, but with P2 0x01 and no body, so the card picks the private
        // key. The reply uses the same 32 plus 64 byte layout.
        CommandAPDU command = new CommandAPDU(0x80, INS_TEST_GENERATE_KEYPAIR, curve.value(), P2_TEST_GENERATE_KEYPAIR_GENERATE_PRIVATE_KEY);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        if (response.getData().length != (32 + 64))
            throw new DataParseException("bad response");
        byte[] prv = new byte[32];
        byte[] pub = new byte[64];
        System.arraycopy(response.getData(), 0, prv, 0, 32);
        System.arraycopy(response.getData(), 32, pub, 0, 64);
        return new KeyPair(prv, pub);
    }

    @Override
    public byte[] testSignHash(Curve curve, byte[] privateKey, byte[] hash) throws CardException, ISO7816Exception {
        // The body is privateKey then hash, with no separator, so the card must split it by the
        // lengths it expects for the curve.
        byte[] data = new byte[privateKey.length + hash.length];
        System.arraycopy(privateKey, 0, data, 0, privateKey.length);
        System.arraycopy(hash, 0, data, privateKey.length, hash.length);
        CommandAPDU command = new CommandAPDU(0x80, INS_TEST_SIGN_HASH, curve.value(), P2_TEST_SIGN_HASH_GENERATE_RANDOM_K, data);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        return response.getData();
    }

    @Override
    public byte[] testSignHashK(Curve curve, byte[] privateKey, byte[] hash, byte[] k) throws CardException, ISO7816Exception {
        // Same layout as testSignHash with k appended last. P2 0x00 tells the card to use this k
        // instead of a random one, so repeated calls with the same inputs can be compared.
        byte[] data = new byte[privateKey.length + hash.length + k.length];
        System.arraycopy(privateKey, 0, data, 0, privateKey.length);
        System.arraycopy(hash, 0, data, privateKey.length, hash.length);
        System.arraycopy(k, 0, data, privateKey.length + hash.length, k.length);
        CommandAPDU command = new CommandAPDU(0x80, INS_TEST_SIGN_HASH, curve.value(), P2_TEST_SIGN_HASH_LOAD_CONSTANT_K, data);
        ResponseAPDU response = this.channel.transmit(command);
        if ((short) response.getSW() != (short) 0x9000)
            throw new ISO7816Exception((short) response.getSW());
        return response.getData();
    }
}
