package uz.yt.idcard.applet;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.log.DummyLogger;
import uz.yt.idcard.applet.log.LoggableCardChannel;
import uz.yt.idcard.applet.log.Logger;

/**
 * Main API facade to communicate with eIMZO default applet {@link EImzoApplet} on card.
 * It is also responsible for selecting and deselecting applet on card.
 */
public class EImzoAppletFactory {

    private Logger logger;
    /**
     * The SELECT command below sends these bytes as the applet AID; changing them makes every get
     * call fail with a non-9000 status.
     */
    private final byte[] APPLET_ID = {101, 105, 109, 122, 111, 97, 112, 112};

    /**
     * Creates applet factory with dummy logger
     */
    public EImzoAppletFactory() {
        this.logger = new DummyLogger();
    }

    /**
     * Creates applet factory with specified logger
     *
     * @param logger logger to log messages sent between card terminal and applet
     */
    public EImzoAppletFactory(Logger logger) {
        this.logger = logger;
    }

    /**
     * Selects applet on card and return it
     *
     * @param cardChannel smart card communication channel
     * @return eImzo applet on smart card
     */
    public EImzoApplet get(CardChannel cardChannel) throws CardException, ISO7816Exception {
        LoggableCardChannel channel = new LoggableCardChannel(logger, cardChannel);

        // ISO 7816 SELECT by AID: CLA 00, INS A4, P1 04 selects by name, P2 00 asks for the first
        // or only occurrence.
        CommandAPDU command = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, APPLET_ID);

        ResponseAPDU response = channel.transmit(command);

        // Cast to short so 0x9000 compares correctly; the int from getSW would not equal a
        // negative short otherwise.
        short sw = (short) response.getSW();
        if (sw != (short) 0x9000) {
            throw new ISO7816Exception(sw);
        }

        // The returned applet shares the logging channel, so all later commands are logged through
        // the same logger.
        return new EImzoAppletImpl(channel);
    }

    /**
     * Deselects applet on card by sending a SELECT command with an empty AID.
     *
     * @param cardChannel smart card communication channel to deselect
     */
    public void deselect(CardChannel cardChannel) {
        LoggableCardChannel channel = new LoggableCardChannel(logger, cardChannel);

        // An empty AID makes this a SELECT with no name; any card error is swallowed below so
        // deselect never throws.
        CommandAPDU command = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, new byte[]{});

        try {
            channel.transmit(command);
        } catch (Throwable t) {
            // Ignore, no need to handle any errors
        }
    }
}
