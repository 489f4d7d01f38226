package com.jaldevik.kmip;

import com.jaldevik.kmip.enm.Tag;
import com.jaldevik.kmip.enm.Type;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A KMIP Tag-Type-Length-Value item: a structure of items or a primitive value.
 * Tags and types that {@link Tag} and {@link Type} don't name are kept as read.
 */
public class TTLV {
    private final int tag;
    private final int type;
    private final byte[] value;
    private final List<TTLV> items;

    private TTLV(int tag, int type, byte[] value, List<TTLV> items) {
        this.tag = tag;
        this.type = type;
        this.value = value;
        this.items = items;
    }

    /**
     * Creates a structure of the given items, leaving out null items.
     */
    public TTLV(Tag tag, TTLV... items) {
        this(tag.value, Type.Structure.value, null, new ArrayList<TTLV>());
        for (TTLV item : items) {
            if (item != null) {
                this.items.add(item);
            }
        }
    }

    /**
     * Creates a copy of the given item.
     */
    public TTLV(TTLV ttlv) {
        this(ttlv.tag, ttlv.type, ttlv.value, ttlv.items);
    }

    /**
     * Reads exactly one item from the given stream.
     *
     * @param name labels errors
     */
    public TTLV(String name, InputStream in) throws IOException {
        this(read(name, in));
    }

    private static TTLV read(String name, InputStream in) throws IOException {
        ByteBuffer head = ByteBuffer.wrap(read(name, in, 8));
        int tagType = head.getInt();
        int len = head.getInt();
        byte[] v = read(name, in, (len + 7) & ~7);
        if ((tagType & 0xFF) != Type.Structure.value) {
            return new TTLV(tagType >>> 8, tagType & 0xFF, Arrays.copyOf(v, len), new ArrayList<TTLV>());
        }
        List<TTLV> items = new ArrayList<TTLV>();
        InputStream itemsIn = new ByteArrayInputStream(v, 0, len);
        while (itemsIn.available() > 0) {
            items.add(read(name, itemsIn));
        }
        return new TTLV(tagType >>> 8, tagType & 0xFF, null, items);
    }

    private static byte[] read(String name, InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0, r; off < n; off += r) {
            r = in.read(b, off, n - off);
            if (r < 0) {
                throw new EOFException(name + ": stream ended after " + off + " of " + n + " bytes");
            }
        }
        return b;
    }

    /**
     * Creates a Big Integer item: two's complement, big-endian, sign-extended to a multiple of 8 bytes.
     */
    public static TTLV bigInteger(Tag tag, BigInteger value) {
        byte[] b = value.toByteArray();
        byte[] v = new byte[(b.length + 7) & ~7];
        Arrays.fill(v, (byte) (value.signum() < 0 ? 0xFF : 0));
        System.arraycopy(b, 0, v, v.length - b.length, b.length);
        return new TTLV(tag.value, Type.BigInteger.value, v, new ArrayList<TTLV>());
    }

    /**
     * Checks this item's tag, type and number of items.
     *
     * @param name labels the error
     * @throws KmipException if any differs
     */
    public void validate(String name, Tag tag, Type type, int min, int max) {
        if (this.tag != tag.value || this.type != type.value || items.size() < min || items.size() > max) {
            throw new KmipException(name + ": expected " + tag + " " + type + " with " + min + " to " + max
                    + " items, got tag 0x" + Integer.toHexString(this.tag) + " type " + this.type
                    + " with " + items.size() + " items", null);
        }
    }

    /**
     * Returns the i-th item of this structure.
     */
    public TTLV get(int i) {
        return items.get(i);
    }

    /**
     * Returns the items of this structure, none for a primitive.
     */
    public List<TTLV> split() {
        return items;
    }

    /**
     * Returns this item's tag, or null if {@link Tag} doesn't name it.
     */
    public Tag getTag() {
        for (Tag t : Tag.values()) {
            if (t.value == tag) {
                return t;
            }
        }
        return null;
    }

    /**
     * Returns this Big Integer's value.
     */
    public BigInteger getValueBigInteger() {
        return new BigInteger(value);
    }

    /**
     * Returns this item's TTLV encoding.
     */
    public byte[] encode() {
        byte[] v = value;
        if (v == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (TTLV item : items) {
                byte[] b = item.encode();
                out.write(b, 0, b.length);
            }
            v = out.toByteArray();
        }
        return ByteBuffer.allocate(8 + ((v.length + 7) & ~7)).putInt(tag << 8 | type).putInt(v.length).put(v).array();
    }
}
