package uz.yt.idcard.example;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.EImzoAppletFactory;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.log.ConsoleLogger;
import uz.yt.idcard.applet.util.Hex;
import uz.yt.idcard.stub.StandInCard;

/**
 * Uses the library on the stand-in card as a caller uses it on a card in a reader.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // the erase key's public half is set when a card is issued; this example never erases
        StandInCard card = new StandInCard(new byte[]{0x47, (byte) 0x90, 0x51, 0x68}, new byte[]{0x01, 0x02},
                new byte[]{0x0A, 0x0B, 0x0C, 0x0D}, new byte[64]);
        EImzoAppletFactory factory = new EImzoAppletFactory(new ConsoleLogger());
        // Getting the applet selects it on the card; the test shows the select command going out
        // first.
        EImzoApplet applet = factory.get(card);

        System.out.println(applet.getAppletStateInfo());
        System.out.println(applet.getCardIDInfo());

        applet.writeFile(FileType.USER_DATA_1, "hello, card".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        applet.readFile(FileType.USER_DATA_1, read);
        System.out.println("read back: " + read.toString(StandardCharsets.UTF_8));

        // A PIN must be set by personalize before validatePIN has anything to check against.
        applet.personalize("123456");
        applet.validatePIN("123456");
        System.out.println(applet.getUserPINInfo());

        // The card key must exist before signHash, which signs with it.
        System.out.println("public key: " + Hex.fromBytes(applet.generateKeyPair()));
        // signHash takes a digest, so the caller hashes the document first.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("a document".getBytes(StandardCharsets.UTF_8));
        System.out.println("signature: " + Hex.fromBytes(applet.signHash(hash)));

        // Deselecting sends a select with no applet ID.
        factory.deselect(card);
    }
}
