/*
 * Logger that discards every command and response, for running without APDU output.
 */
package uz.yt.idcard.applet.log;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class DummyLogger implements Logger {
    @Override
    public void log(CommandAPDU command) {

    }

    @Override
    public void log(ResponseAPDU response) {

    }
}
