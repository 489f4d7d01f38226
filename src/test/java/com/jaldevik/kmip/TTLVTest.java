/*
 * Tests how TTLV reads and writes items. A negative Big Integer is padded with 0xFF bytes and
 * reads back. A stream holding two items yields them one per read, with unknown tags and types
 * re-encoded unchanged. A third read then throws an EOFException labelled with the reader's name.
 */
package com.jaldevik.kmip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaldevik.kmip.enm.Tag;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.math.BigInteger;

import org.junit.Test;

public class TTLVTest {
    @Test
    public void negativeBigIntegerIsSignExtended() throws Exception {
        // -2 is the single byte 0xFE, sign-extended to 8 bytes. The encoding is therefore an
        // 8-byte header plus 8 value bytes, and b[8] is the first fill byte.
        byte[] b = TTLV.bigInteger(Tag.X, BigInteger.valueOf(-2)).encode();
        assertEquals(16, b.length);
        assertEquals((byte) 0xFF, b[8]);
        assertEquals(BigInteger.valueOf(-2), new TTLV("x", new ByteArrayInputStream(b)).getValueBigInteger());
    }

    @Test
    public void readsOneItemAtATimeAndKeepsUnknownItems() throws Exception {
        // a structure 0x42007B holding a Text String 0x420094 "hello", padded to 8 bytes
        byte[] unknown = {0x42, 0x00, 0x7B, 0x01, 0, 0, 0, 16,
                0x42, 0x00, (byte) 0x94, 0x07, 0, 0, 0, 5, 'h', 'e', 'l', 'l', 'o', 0, 0, 0};
        byte[] key = new TransparentDHPrivateKey(BigInteger.TEN, null, BigInteger.ONE, null, BigInteger.ONE).encode();
        byte[] both = new byte[unknown.length + key.length];
        System.arraycopy(unknown, 0, both, 0, unknown.length);
        System.arraycopy(key, 0, both, unknown.length, key.length);
        InputStream in = new ByteArrayInputStream(both);

        // Each read takes only the 8-byte header plus the padded length, so the stream is left at
        // the start of the key's bytes.
        TTLV first = new TTLV("first", in);
        assertNull(first.getTag());
        assertNull(first.get(0).getTag());
        // Neither tag is in Tag, yet the type byte and the zero padding are rebuilt exactly.
        assertArrayEquals(unknown, first.encode());
        assertArrayEquals(key, new TTLV("second", in).encode());
        try {
            new TTLV("third", in);
            fail();
        } catch (EOFException e) {
            assertTrue(e.getMessage().startsWith("third"));
        }
    }
}
