/*
 * Checks that the TLV parser follows a path of tags into a nested element, and that it throws a
 * distinct exception for each kind of bad length.
 */
package uz.yt.idcard.applet.tlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import uz.yt.idcard.applet.exception.DataSizeOverflowException;
import uz.yt.idcard.applet.exception.IllegalSizeValueException;

class ParserTest {

    @Test
    void readsNestedElementsAndRejectsBadLengths() throws Exception {
        // Tag 08 holds 03, then tag 81 holds six bytes forming two inner elements, 00→04 and
        // 02→07. find takes the outer tag first, then the inner one.
        TV[] tvs = Parser.parse(new byte[]{0x08, 0x01, 0x03, (byte) 0x81, 0x06, 0x00, 0x01, 0x04, 0x02, 0x01, 0x07});
        assertArrayEquals(new byte[]{0x07}, TV.find(tvs, (byte) 0x81, (byte) 0x02).getValue());
        assertArrayEquals(new byte[]{0x03}, TV.find(tvs, (byte) 0x08).getValue());

        // Length byte 0x80 is refused as a size value.
        assertThrows(IllegalSizeValueException.class, () -> Parser.parse(new byte[]{0x00, (byte) 0x80, 0x01}));
        // Declares two value bytes where only one remains.
        assertThrows(DataSizeOverflowException.class, () -> Parser.parse(new byte[]{0x00, 0x02, 0x01}));
        // The first element is complete, but the trailing tag 00 has no length byte.
        assertThrows(DataSizeOverflowException.class, () -> Parser.parse(new byte[]{0x03, 0x01, 0x02, 0x00}));
    }
}
