import com.jaldevik.kmip.TTLV;
import com.jaldevik.kmip.TlsKmipConnection;
import com.jaldevik.kmip.TransparentDHPrivateKey;

import java.security.KeyPairGenerator;
import java.util.Arrays;

/**
 * Sends a DH private key to the KMIP server named in ./kmip.properties and prints the key it returns.
 */
public class KmipExample {
    public static void main(String[] args) throws Exception {
        TlsKmipConnection kmip = new TlsKmipConnection();
        TransparentDHPrivateKey key = TransparentDHPrivateKey.fromPk8(
                KeyPairGenerator.getInstance("DH").generateKeyPair().getPrivate().getEncoded());
        TTLV response = kmip.send(key);
        kmip.close();
        TransparentDHPrivateKey returned = new TransparentDHPrivateKey(response.get(0));
        System.out.println("returned X: " + returned.getX());
        System.out.println("same key as sent: " + Arrays.equals(returned.getEncoded(), key.getEncoded()));
    }
}
