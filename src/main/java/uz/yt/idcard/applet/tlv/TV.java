/*
 * Holds one decoded element: its tag, its raw value bytes and the child elements that Parser fills
 * in. find follows a path of tags, starting from a top-level array or from this element's
 * children. toString renders a tree as indented lines of tag, length and value.
 */
package uz.yt.idcard.applet.tlv;

import uz.yt.idcard.applet.util.Hex;

public class TV {
    private final byte tag;
    private final byte[] value;
    private final TV[] TVs;

    public TV(final byte tag, final byte[] value, final TV[] TVs) {
        this.tag = tag;
        this.value = value;
        this.TVs = TVs;
    }

    public byte getTag() {
        return tag;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this element.
     */
    public byte[] getValue() {
        return value;
    }

    public TV[] getTVs() {
        return TVs;
    }

    /**
     * Takes the first element that matches the head tag and searches only its children for the
     * rest of the path, so a later sibling with the same tag is never tried; for example, path
     * 01,02 returns null if the first 01 has no 02 child.
     */
    private static TV find(final TV[] subTVs, final byte[] subTags) {
        if (subTags.length == 0) {
            return null;
        }
        byte tag = subTags[0];
        for (final TV tv : subTVs) {
            if (tv.tag == tag) {
                if (subTags.length == 1) {
                    return tv;
                }
                byte[] subSubTags = new byte[subTags.length - 1];
                System.arraycopy(subTags, 1, subSubTags, 0, subSubTags.length);
                return find(tv.TVs, subSubTags);
            }
        }
        return null;
    }

    public static TV find(final TV[] tlvs, final byte tag, final byte... subTags) {
        byte[] tags = new byte[subTags.length + 1];
        tags[0] = tag;
        System.arraycopy(subTags, 0, tags, 1, subTags.length);
        return find(tlvs, tags);
    }

    public TV find(final byte tag, final byte... subTags) {
        byte[] tags = new byte[subTags.length + 1];
        tags[0] = tag;
        System.arraycopy(subTags, 0, tags, 1, subTags.length);
        return find(this.TVs, tags);
    }

    private static String toString(final TV tv, final int level) {
        StringBuilder sb = new StringBuilder();
        for (int p = 0; p < level; p++) {
            sb.append("  ");
        }
        sb.append(String.format("Tag: %02x, Len: %3d, Value: %s\n", tv.tag, tv.value.length, Hex.fromBytes(tv.value)));
        for (final TV tv0 : tv.TVs) {
            sb.append(toString(tv0, level + 1));
        }
        return sb.toString();
    }

    /**
     * Each top-level element starts at level 0, and each level of children adds two spaces of
     * indent.
     */
    static String toString(final TV[] tvs) {
        final StringBuilder sb = new StringBuilder();
        int level = 0;
        for (final TV tv0 : tvs) {
            sb.append(toString(tv0, level));
        }
        return sb.toString();
    }
}
