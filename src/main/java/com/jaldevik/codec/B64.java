package com.jaldevik.codec;

import java.util.Base64;

/**
 * Base64 codec.
 */
public class B64 {
    /**
     * Returns the Base64 text of the given bytes.
     */
    public static String b2s(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }
}
