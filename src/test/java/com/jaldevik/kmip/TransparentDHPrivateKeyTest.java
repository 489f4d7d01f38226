/*
 * Checks TransparentDHPrivateKey against both encodings it reads. It covers TTLV round trips with
 * and without Q and J, and refusal of structures with a wrong tag, type or item set. It also
 * covers PKCS#8 round trips through the JDK's DH KeyFactory, refusal of non-DH PKCS#8, and use as
 * a KeyAgreement key that agrees with a JDK peer.
 */
package com.jaldevik.kmip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.jaldevik.codec.CodecException;
import com.jaldevik.kmip.enm.Tag;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;

import org.junit.Test;

public class TransparentDHPrivateKeyTest {
    /**
     * Small fixed values; the tests only compare them after a round trip.
     */
    private static final BigInteger P = new BigInteger("23"), Q = new BigInteger("11"), G = new BigInteger("5"),
            J = new BigInteger("2"), X = new BigInteger("6");

    static KeyPair dhKeyPair() throws Exception {
        return KeyPairGenerator.getInstance("DH").generateKeyPair();
    }

    /**
     * Decodes the bytes into one TTLV item and builds the key from it, so malformed structures
     * surface as the constructor's KmipException.
     */
    static TransparentDHPrivateKey read(byte[] ttlv) throws Exception {
        return new TransparentDHPrivateKey(new TTLV("key", new ByteArrayInputStream(ttlv)));
    }

    @Test
    public void ttlvRoundTripWithAndWithoutQAndJ() throws Exception {
        TransparentDHPrivateKey full = read(new TransparentDHPrivateKey(P, Q, G, J, X).encode());
        assertEquals(P, full.getP());
        assertEquals(Q, full.getQ());
        assertEquals(G, full.getG());
        assertEquals(J, full.getJ());
        assertEquals(X, full.getX());

        // Passing null for Q and J leaves them out, so the structure has 3 items and their getters
        // return null.
        TransparentDHPrivateKey bare = read(new TransparentDHPrivateKey(P, null, G, null, X).encode());
        assertEquals(3, bare.split().size());
        assertNull(bare.getQ());
        assertNull(bare.getJ());
        assertEquals(G, bare.getG());
        assertEquals(X, bare.getX());
    }

    @Test
    public void ttlvWithWrongTagTypeOrItemCountIsRefused() throws Exception {
        // Refused in turn: a structure tagged P rather than KeyMaterial, a Big Integer rather than
        // a structure, and only two items. Also refused are three items with J where G belongs,
        // which shows item tags are checked, not just the count.
        TTLV[] bad = {
                new TTLV(Tag.P, TTLV.bigInteger(Tag.P, P), TTLV.bigInteger(Tag.G, G), TTLV.bigInteger(Tag.X, X)),
                TTLV.bigInteger(Tag.KeyMaterial, P),
                new TTLV(Tag.KeyMaterial, TTLV.bigInteger(Tag.P, P), TTLV.bigInteger(Tag.X, X)),
                new TTLV(Tag.KeyMaterial, TTLV.bigInteger(Tag.P, P), TTLV.bigInteger(Tag.J, J), TTLV.bigInteger(Tag.X, X)),
        };
        for (TTLV ttlv : bad) {
            try {
                read(ttlv.encode());
                fail("accepted " + ttlv.getTag());
            } catch (KmipException expected) {
            }
        }
    }

    @Test
    public void pkcs8RoundTripThroughJava() throws Exception {
        DHPrivateKey java = (DHPrivateKey) dhKeyPair().getPrivate();
        TransparentDHPrivateKey key = TransparentDHPrivateKey.fromPk8(java.getEncoded());
        assertEquals(java.getParams().getP(), key.getP());
        assertEquals(java.getParams().getG(), key.getG());
        assertEquals(java.getX(), key.getX());

        // The JDK's KeyFactory accepts getEncoded as PKCS#8 DH and recovers the same X and P.
        // Parsing that output again gives identical bytes.
        DHPrivateKey back = (DHPrivateKey) KeyFactory.getInstance("DH")
                .generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
        assertEquals(java.getX(), back.getX());
        assertEquals(java.getParams().getP(), back.getParams().getP());
        assertArrayEquals(key.getEncoded(), TransparentDHPrivateKey.fromPk8(key.getEncoded()).getEncoded());
    }

    @Test
    public void pkcs8OtherThanDHIsRefused() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(512);
        byte[] dh = dhKeyPair().getPrivate().getEncoded();
        // An RSA key and a DH encoding cut short by one byte must both fail with the same
        // CodecException message.
        byte[][] bad = {rsa.generateKeyPair().getPrivate().getEncoded(), Arrays.copyOf(dh, dh.length - 1)};
        for (byte[] pk8 : bad) {
            try {
                TransparentDHPrivateKey.fromPk8(pk8);
                fail("accepted " + pk8.length + " bytes");
            } catch (CodecException expected) {
                assertEquals("Expected PKCS#8 with DH", expected.getMessage());
            }
        }
    }

    @Test
    public void agreesWithPeer() throws Exception {
        KeyPair mine = dhKeyPair();
        KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
        // The peer is generated in the same group so both sides can agree. Ours is initialised
        // with the converted key, and both secrets must match.
        gen.initialize(((DHPrivateKey) mine.getPrivate()).getParams());
        KeyPair peer = gen.generateKeyPair();

        KeyAgreement ours = KeyAgreement.getInstance("DH");
        ours.init(TransparentDHPrivateKey.fromPk8(mine.getPrivate().getEncoded()));
        ours.doPhase(peer.getPublic(), true);
        KeyAgreement theirs = KeyAgreement.getInstance("DH");
        theirs.init(peer.getPrivate());
        theirs.doPhase(mine.getPublic(), true);
        assertArrayEquals(theirs.generateSecret(), ours.generateSecret());
    }
}
