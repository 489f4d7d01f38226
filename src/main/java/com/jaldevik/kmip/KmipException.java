package com.jaldevik.kmip;

/**
 * Thrown when KMIP configuration or data is invalid.
 */
public class KmipException extends RuntimeException {
    /**
     * Creates a new KMIP exception with the given message and cause.
     */
    public KmipException(String message, Throwable cause) {
        super(message, cause);
    }
}
