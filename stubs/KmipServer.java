// A stand-in for a KMIP server, not one: a TLS server on localhost that answers each TTLV request
// with a ResponseMessage (tag 0x42007B, Structure) whose one item is the request as received.
// It asks for a client certificate and checks a presented one against the trust store.
// Run: java stubs/KmipServer.java PORT KEYSTORE PASSWORD TRUSTSTORE (PORT 0 picks a free port).

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class KmipServer {
    public static void main(String[] args) throws Exception {
        char[] pwd = args[2].toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(args[1]), pwd), pwd);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(KeyStore.getInstance(new File(args[3]), pwd));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        server.setWantClientAuth(true);
        System.out.println("KmipServer listening on " + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[8];
            while (true) {
                try {
                    in.readFully(head);
                } catch (EOFException closed) {
                    return;
                }
                int len = ByteBuffer.wrap(head, 4, 4).getInt();
                byte[] req = Arrays.copyOf(head, 8 + (len + 7) / 8 * 8);
                in.readFully(req, 8, req.length - 8);
                out.write(ByteBuffer.allocate(8 + req.length).putInt(0x42007B01).putInt(req.length).put(req).array());
            }
        } catch (IOException e) {
            System.err.println("KmipServer: " + e);
        }
    }
}
