package com.jaldevik.codec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ASN.1 DER item: identifier, length and value.
 */
public class TLV {
    private final int bits;
    private final int tag;
    private final byte[] value;

    /**
     * Parses the DER item at the start of the given bytes.
     */
    public TLV(byte[] der) {
        this(der, new int[1]);
    }

    /**
     * Creates an item whose value is the encoding of the given items.
     *
     * @param bits class and constructed bits, e.g. 0x20 for constructed
     * @param tag tag number, e.g. 0x10 for SEQUENCE
     */
    public TLV(int bits, int tag, TLV... items) {
        this(bits, tag, concat(items));
    }

    /**
     * Creates an item with the given value.
     *
     * @param bits class and constructed bits, e.g. 0x0 for primitive
     * @param tag tag number, e.g. 0x2 for INTEGER
     */
    public TLV(int bits, int tag, byte[] value) {
        this.bits = bits;
        this.tag = tag;
        this.value = value;
    }

    private TLV(byte[] b, int[] pos) {
        int p = pos[0];
        bits = b[p] & 0xE0;
        tag = b[p++] & 0x1F;
        int len = b[p++] & 0xFF;
        if (len > 0x7F) {
            int n = len & 0x7F;
            len = 0;
            while (n-- > 0) {
                len = (len << 8) | (b[p++] & 0xFF);
            }
        }
        value = new byte[len];
        System.arraycopy(b, p, value, 0, len);
        pos[0] = p + len;
    }

    private static byte[] concat(TLV... items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLV item : items) {
            byte[] b = item.encode();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * Creates an OBJECT IDENTIFIER from its dotted text, e.g. "1.2.840.113549.1.3.1".
     */
    public static TLV oid(String oid) {
        String[] arcs = oid.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long v = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
            for (int k = (63 - Long.numberOfLeadingZeros(v | 1)) / 7; k > 0; k--) {
                out.write((int) (v >>> (7 * k)) & 0x7F | 0x80);
            }
            out.write((int) v & 0x7F);
        }
        return new TLV(0x0, 0x6, out.toByteArray());
    }

    /**
     * Returns this OBJECT IDENTIFIER as dotted text.
     */
    public String toOID() {
        StringBuilder sb = new StringBuilder();
        long v = 0;
        for (byte b : value) {
            v = (v << 7) | (b & 0x7F);
            if (b >= 0) {
                if (sb.length() == 0) {
                    long first = Math.min(v / 40, 2);
                    sb.append(first).append('.').append(v - 40 * first);
                } else {
                    sb.append('.').append(v);
                }
                v = 0;
            }
        }
        return sb.toString();
    }

    /**
     * Returns the tag number, e.g. 2 for INTEGER.
     */
    public int getTag() {
        return tag;
    }

    /**
     * Returns the value bytes.
     */
    public byte[] getValue() {
        return value;
    }

    /**
     * Returns the items encoded in this item's value.
     */
    public List<TLV> split() {
        List<TLV> items = new ArrayList<TLV>();
        int[] pos = {0};
        while (pos[0] < value.length) {
            items.add(new TLV(value, pos));
        }
        return items;
    }

    /**
     * Returns the i-th item encoded in this item's value.
     */
    public TLV get(int i) {
        return split().get(i);
    }

    /**
     * Returns the DER encoding of this item.
     */
    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bits | tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (39 - Integer.numberOfLeadingZeros(len)) / 8;
            out.write(0x80 | n);
            while (n-- > 0) {
                out.write(len >>> (8 * n));
            }
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
