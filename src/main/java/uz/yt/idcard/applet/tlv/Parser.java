/*
 * Decodes a byte buffer of elements with a one-byte tag and a one-byte length into a tree of TV
 * objects. parse calls readTLV repeatedly at level 0, sharing a one-element offset array that each
 * call advances, and stops when the buffer ends exactly on an element boundary. readTLV recurses
 * into a copy of the value when the tag's high bit is set, and each nested call reads its own copy
 * from offset zero. Offsets reported by nested exceptions are therefore relative to that copy.
 */
package uz.yt.idcard.applet.tlv;

import java.util.LinkedList;
import java.util.List;

import uz.yt.idcard.applet.exception.DataSizeOverflowException;
import uz.yt.idcard.applet.exception.IllegalSizeValueException;

public class Parser {
    /**
     * An empty buffer yields an empty array.
     */
    public static TV[] parse(byte[] buf) throws IllegalSizeValueException, DataSizeOverflowException {
        final List<TV> tvs = new LinkedList<>();
        final int[] offset = {0};
        TV tv = null;
        while ((tv = readTLV(buf, offset, 0)) != null) {
            tvs.add(tv);
        }
        return tvs.toArray(new TV[0]);
    }

    // offset[0] is advanced past the element that was read
    private static TV readTLV(byte[] buf, final int[] offset, final int level) throws IllegalSizeValueException, DataSizeOverflowException {
        int ofs = offset[0];
        if (ofs + 1 > buf.length) {
            return null;
        }
        byte tag = buf[ofs++];
        // A tag with no length byte after it runs past the buffer too.
        if (ofs + 1 > buf.length) {
            throw new DataSizeOverflowException(ofs + 1, buf.length, level);
        }

        // A length byte with its high bit set is sign-extended, so 0x81 becomes 0xFF81; as a
        // result, any length above 0x7F is rejected.
        int sz = buf[ofs] & 0xFFFF;
        if (sz > 127) {
            throw new IllegalSizeValueException(sz, ofs, level);
        }
        ofs++;
        if (ofs + sz > buf.length) {
            throw new DataSizeOverflowException(ofs + sz, buf.length, level);
        }

        offset[0] = ofs + sz;

        final List<TV> tvs = new LinkedList<>();
        final int[] cofs = {0};
        byte[] cbuf = new byte[sz];
        System.arraycopy(buf, ofs, cbuf, 0, sz);

        // high bit of the tag marks a value that holds nested elements
        if ((tag & 0x80) == 0x80) {
            TV tv0 = null;
            while ((tv0 = readTLV(cbuf, cofs, level + 1)) != null) {
                tvs.add(tv0);
            }
        }

        return new TV(tag, cbuf, tvs.toArray(new TV[0]));
    }
}
