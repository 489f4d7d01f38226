package com.jaldevik.kmip.enm;

/**
 * KMIP item types.
 */
public enum Type {
    Structure(0x01),
    BigInteger(0x04);

    /**
     * The type's 1-byte value.
     */
    public final int value;

    Type(int value) {
        this.value = value;
    }
}
