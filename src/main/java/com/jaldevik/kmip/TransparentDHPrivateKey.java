package com.jaldevik.kmip;

import com.jaldevik.codec.Buf;
import com.jaldevik.codec.CodecException;
import com.jaldevik.codec.TLV;
import com.jaldevik.kmip.enm.Tag;
import com.jaldevik.kmip.enm.Type;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * A <a href='http://en.wikipedia.org/wiki/Transparency_(cryptography)'>transparent</a> Diffie Hellman private key.
 */
public class TransparentDHPrivateKey extends TTLV implements DHPrivateKey {
    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger base;
    private BigInteger cofactor;
    private BigInteger privateValue;
    private DHParameterSpec params;
    private TLV encoded;

    /**
     * Creates a new transparent DH private key from the given values.
     *
     * @param subprime optional
     * @param cofactor optional
     */
    public TransparentDHPrivateKey(BigInteger prime, BigInteger subprime, BigInteger base, BigInteger cofactor, BigInteger privateValue) {
        super(Tag.KeyMaterial,
                TTLV.bigInteger(Tag.P, prime),
                subprime == null ? null : TTLV.bigInteger(Tag.Q, subprime),
                TTLV.bigInteger(Tag.G, base), cofactor == null ? null : TTLV.bigInteger(Tag.J, cofactor),
                TTLV.bigInteger(Tag.X, privateValue));
        this.prime = prime;
        this.subprime = subprime;
        this.base = base;
        this.cofactor = cofactor;
        this.privateValue = privateValue;
        this.params = new DHParameterSpec(prime, base, privateValue.bitLength());
    }

    /**
     * Creates a new transparent DH private key from the given TTLV.
     */
    public TransparentDHPrivateKey(TTLV ttlv) {
        super(ttlv);
        ttlv.validate("TransparentDHPrivateKey", Tag.KeyMaterial, Type.Structure, 3, 5);

        // The TTLV holds 3 to 5 items in this order: [P, [Q], G, [J], X].
        // P, G and X are required, Q and J are optional.
        get(0).validate("TransparentDHPrivateKey P", Tag.P, Type.BigInteger, 0, 0);
        this.prime = get(0).getValueBigInteger();

        int idx = 1;
        if (1 < this.split().size() && get(1).getTag() == Tag.Q) {
            get(1).validate("TransparentDHPrivateKey Q", Tag.Q, Type.BigInteger, 0, 0);
            this.subprime = get(1).getValueBigInteger();
            idx++;
        }

        get(idx).validate("TransparentDHPrivateKey G", Tag.G, Type.BigInteger, 0, 0);
        this.base = get(idx).getValueBigInteger();

        idx++;
        if (idx < this.split().size() && get(idx).getTag() == Tag.J) {
            get(idx).validate("TransparentDHPrivateKey J", Tag.J, Type.BigInteger, 0, 0);
            this.cofactor = get(idx).getValueBigInteger();
            idx++;
        }

        get(idx).validate("TransparentDHPrivateKey X", Tag.X, Type.BigInteger, 0, 0);
        this.privateValue = get(idx).getValueBigInteger();

        this.params = new DHParameterSpec(prime, base, privateValue.bitLength());
    }

    /**
     * Returns DH prime p.
     */
    public BigInteger getP() {
        return prime;
    }

    /**
     * Returns optional subprime Q, or null if unspecified.
     */
    public BigInteger getQ() {
        return subprime;
    }

    /**
     * Returns DH base G.
     */
    public BigInteger getG() {
        return base;
    }

    /**
     * Returns optional cofactor J, or null if unspecified.
     */
    public BigInteger getJ() {
        return cofactor;
    }

    /**
     * Loads a private DH key from PKCS#8 encoding.
     */
    public static TransparentDHPrivateKey fromPk8(byte[] pk8) {
        try {
            TLV pkcs8 = new TLV(pk8);
            String dh = pkcs8.get(1).get(0).toOID();
            TLV algId = pkcs8.get(1).get(1);
            TLV privateValue = pkcs8.get(2);
            if (!"1.2.840.113549.1.3.1".equals(dh) ||
                    algId.split().size() < 2 || algId.get(0).getTag() != 2 || algId.get(1).getTag() != 2
                    || privateValue.split().size() != 1 || privateValue.get(0).getTag() != 2) {
                throw new Exception();
            }
            return new TransparentDHPrivateKey(
                    new BigInteger(algId.get(0).getValue()),
                    null,
                    new BigInteger(algId.get(1).getValue()),
                    null,
                    new BigInteger(privateValue.get(0).getValue())
            );
        } catch (Exception e) {
            throw new CodecException("Expected PKCS#8 with DH");
        }
    }

    /**
     * Converts to PKCS#8 encoding, which may then be marshaled.
     *
     * <pre><code>
     * PrivateKeyInfo ::= SEQUENCE {
     *   version Version,
     *   privateKeyAlgorithm AlgorithmIdentifier {{PrivateKeyAlgorithms}},
     *   privateKey PrivateKey,
     *   attributes [0] IMPLICIT Attributes OPTIONAL }
     *
     * Version ::= INTEGER {v1(0)}(v1,...)
     * </code></pre>
     *
     * @return this key's ASN.1 representation.
     */
    public TLV toPk8() {
        if (encoded == null) {
            BigInteger bitLength = new BigInteger(Buf.i2b(privateValue.bitLength()));
            encoded = new TLV(0x20, 0x10,
                    new TLV(0x0, 0x2, new byte[1]),
                    new TLV(0x20, 0x10,
                            TLV.oid("1.2.840.113549.1.3.1"),
                            new TLV(0x20, 0x10,
                                    new TLV(0x0, 0x2, prime.toByteArray()),
                                    new TLV(0x0, 0x2, base.toByteArray()),
                                    new TLV(0x0, 0x2, bitLength.toByteArray())
                            )),
                    new TLV(0x0, 0x4, new TLV(0x0, 0x2, privateValue.toByteArray()))
            );
        }
        return encoded;
    }

    /**
     * Returns "DH".
     *
     * @return "DH"
     */
    public String getAlgorithm() {
        return "DH";
    }

    /**
     * Returns "PKCS#8".
     *
     * @return "PKCS#8"
     */
    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * Returns this object's PKCS#8 encoding.
     *
     * @return this object's PKCS#8 encoding.
     */
    public byte[] getEncoded() {
        return toPk8().encode();
    }

    /**
     * Returns the DH params for this key.
     *
     * @return the DH params for this key.
     */
    public DHParameterSpec getParams() {
        return params;
    }

    /**
     * Returns the private value.
     *
     * @return the private value.
     */
    public BigInteger getX() {
        return privateValue;
    }
}
