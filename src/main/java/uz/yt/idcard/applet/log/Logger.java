/*
 * Receives each outgoing command and each incoming response APDU for output.
 */
package uz.yt.idcard.applet.log;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public interface Logger {
    void log(final CommandAPDU command);
    void log(final ResponseAPDU response);
}
