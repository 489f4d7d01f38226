package com.jaldevik.codec;

import java.nio.ByteBuffer;

/**
 * Byte buffer codec.
 */
public class Buf {
    /**
     * Returns the given int as 4 bytes, big-endian.
     */
    public static byte[] i2b(int i) {
        return ByteBuffer.allocate(4).putInt(i).array();
    }
}
