package com.jaldevik.codec;

/**
 * Thrown when data can't be encoded or decoded.
 */
public class CodecException extends RuntimeException {
    /**
     * Creates a new codec exception with the given message.
     */
    public CodecException(String message) {
        super(message);
    }
}
