/*
 * Prints each command and response APDU to standard output as uppercase hex on one line, with a
 * "<< " prefix for commands and a ">> " prefix for responses.
 */
package uz.yt.idcard.applet.log;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class ConsoleLogger implements Logger {
    @Override
    public void log(CommandAPDU command) {
        System.out.print("<< ");
        byte[] raw = command.getBytes();
        // space-separate the header bytes, print the body as one block
        for (int i = 0, m = 5; i < raw.length; i++, m--) {
            System.out.printf("%02X", raw[i]);
            if (m > 0) {
                System.out.print(" ");
            }
        }
        System.out.println("");
    }

    @Override
    public void log(ResponseAPDU response) {
        System.out.print(">> ");
        byte[] raw = response.getBytes();
        // A bare 90 00 prints with no space, while 6F 01 90 00 prints as "6F01 9000".
        for (int i = 0; i < raw.length; i++) {
            System.out.printf("%02X", raw[i]);
            // separate the data from the trailing status word
            if (raw.length > 2 && i == raw.length - 3) {
                System.out.print(" ");
            }
        }
        System.out.println("");
    }
}
