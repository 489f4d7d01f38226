package com.jaldevik.kmip.enm;

/**
 * KMIP tags.
 */
public enum Tag {
    G(0x420037),
    J(0x42003E),
    KeyMaterial(0x420043),
    P(0x42005E),
    Q(0x420071),
    X(0x42009F);

    /**
     * The tag's 3-byte value.
     */
    public final int value;

    Tag(int value) {
        this.value = value;
    }
}
