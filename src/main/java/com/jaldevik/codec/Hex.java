package com.jaldevik.codec;

/**
 * Hexadecimal codec.
 */
public class Hex {
    /**
     * Returns the hexadecimal text of the given bytes.
     */
    public static String b2s(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
