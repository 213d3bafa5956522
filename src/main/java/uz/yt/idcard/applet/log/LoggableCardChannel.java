/*
 * Wraps another CardChannel and passes each call through to it, logging around the CommandAPDU
 * form of transmit. Queries for the card and the channel number, and close, simply delegate to the
 * wrapped channel.
 */
package uz.yt.idcard.applet.log;

import java.nio.ByteBuffer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class LoggableCardChannel extends CardChannel {
    private final Logger logger;
    private final CardChannel channel;

    public LoggableCardChannel(final Logger logger, final CardChannel channel) {
        this.logger = logger;
        this.channel = channel;
    }

    @Override
    public Card getCard() {
        return channel.getCard();
    }

    @Override
    public int getChannelNumber() {
        return channel.getChannelNumber();
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardException {
        // The command is logged before it is sent, so if the wrapped transmit throws, the command
        // appears in the log with no response after it.
        logger.log(command);
        var response = channel.transmit(command);
        logger.log(response);
        return response;
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
        return channel.transmit(command, response);
    }

    @Override
    public void close() throws CardException {
        channel.close();
    }
}
