/*
 * Starts one KmipServer process for the whole class and takes its port from the first line it
 * prints. It then checks TlsKmipConnection built from a properties file, a map, system properties
 * and constructor arguments, and through an authenticating proxy. Each echo check sends a DH key
 * and decodes item 0 of the response, which the server fills with the request as received. A match
 * shows the bytes crossed TLS both ways unchanged.
 */
package com.jaldevik.kmip;

import static com.jaldevik.kmip.TlsKmipConnection.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the connection against the KMIP server stand-in, stubs/KmipServer.java.
 */
public class TlsKmipConnectionTest {
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and its error output goes to this process's so
        // server failures show in the test log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djava.security.properties=src/test/resources/tls1.security",
                "stubs/KmipServer.java", "0", "stubs/server.p12", "changeit", "stubs/trust.p12")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The line ends in the port number, so the text after the last space is parsed.
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Returns a new mutable map each call, holding TLS and store settings but no host or port.
     * Each test adds its own, and missingHostIsRefused sees none.
     */
    static Map<String, String> stores() {
        Map<String, String> p = new HashMap<String, String>();
        p.put(COM_JALDEVIK_KMIP_SSL_PROTOCOL, "TLSv1.2");
        p.put(COM_JALDEVIK_KMIP_SSL_CIPHER_SUITES, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        p.put(COM_JALDEVIK_KMIP_KEY_STORE, "stubs/client.p12");
        p.put(COM_JALDEVIK_KMIP_KEY_STORE_TYPE, "PKCS12");
        p.put(COM_JALDEVIK_KMIP_KEY_STORE_PASSWORD, "changeit");
        p.put(COM_JALDEVIK_KMIP_TRUST_STORE, "stubs/trust.p12");
        p.put(COM_JALDEVIK_KMIP_TRUST_STORE_TYPE, "PKCS12");
        p.put(COM_JALDEVIK_KMIP_TRUST_STORE_PASSWORD, "changeit");
        return p;
    }

    static void assertEchoes(KmipConnection kmip) throws IOException {
        TransparentDHPrivateKey key = new TransparentDHPrivateKey(BigInteger.valueOf(23), BigInteger.valueOf(11),
                BigInteger.valueOf(5), BigInteger.valueOf(2), BigInteger.valueOf(6));
        TTLV response = kmip.send(key);
        // The server's response structure holds the request as its only item, so re-encoding item
        // 0 must give the bytes that were sent.
        assertArrayEquals(key.encode(), new TransparentDHPrivateKey(response.get(0)).encode());
    }

    @Test
    public void propertiesFileConnectsSendsAndReconnects() throws Exception {
        File file = File.createTempFile("kmip", ".properties");
        file.deleteOnExit();
        Properties p = new Properties();
        p.putAll(stores());
        p.put(COM_JALDEVIK_KMIP_HOST, "localhost");
        p.put(COM_JALDEVIK_KMIP_PORT, String.valueOf(port));
        OutputStream out = new FileOutputStream(file);
        p.store(out, null);
        out.close();

        TlsKmipConnection kmip = new TlsKmipConnection(file.getPath());
        assertEchoes(kmip);
        // After a send the connection is open with a positive local port. Close makes the port -1,
        // and the second echo shows that send connects again.
        assertNotNull(kmip.getClientHost());
        assertTrue(kmip.getClientPort() > 0);
        kmip.close();
        assertEquals(-1, kmip.getClientPort());
        assertEchoes(kmip);
        kmip.close();

        Map<String, String> other = stores();
        // Same stores and port but the host given by number. The handshake must fail, which the
        // fail message ties to the host the server certificate is issued for.
        other.put(COM_JALDEVIK_KMIP_HOST, "127.0.0.1");
        other.put(COM_JALDEVIK_KMIP_PORT, String.valueOf(port));
        try {
            assertEchoes(new TlsKmipConnection(other));
            fail("accepted a certificate issued for another host");
        } catch (SSLHandshakeException expected) {
        }
    }

    @Test
    public void systemPropertiesGiveWayToTheMap() throws Exception {
        System.setProperty(COM_JALDEVIK_KMIP_HOST, "localhost");
        // Port 1 is not the server's port, so a successful echo shows the map's port wins. Both
        // properties are cleared in finally so later tests don't see them.
        System.setProperty(COM_JALDEVIK_KMIP_PORT, "1");
        try {
            Map<String, String> p = stores();
            p.put(COM_JALDEVIK_KMIP_PORT, String.valueOf(port));
            TlsKmipConnection kmip = new TlsKmipConnection(p);
            assertEchoes(kmip);
            kmip.close();
        } finally {
            System.clearProperty(COM_JALDEVIK_KMIP_HOST);
            System.clearProperty(COM_JALDEVIK_KMIP_PORT);
        }
    }

    /**
     * With no host in the map and the system properties cleared, construction throws before any
     * connect.
     */
    @Test(expected = IllegalArgumentException.class)
    public void missingHostIsRefused() {
        Map<String, String> p = stores();
        p.put(COM_JALDEVIK_KMIP_PORT, String.valueOf(port));
        new TlsKmipConnection(p);
    }

    /**
     * A key store path that does not exist fails in the constructor, so the stores are loaded
     * there rather than on first send.
     */
    @Test(expected = KmipException.class)
    public void missingKeyStoreIsRefused() {
        Map<String, String> p = stores();
        p.put(COM_JALDEVIK_KMIP_HOST, "localhost");
        p.put(COM_JALDEVIK_KMIP_PORT, String.valueOf(port));
        p.put(COM_JALDEVIK_KMIP_KEY_STORE, "stubs/none.p12");
        new TlsKmipConnection(p);
    }

    @Test
    public void configuredInCodeOnDefaultTLSv1() throws Exception {
        TlsKmipConnection kmip = new TlsKmipConnection("localhost", port, 5000,
                "stubs/client.p12", "PKCS12", "changeit", null, "stubs/trust.p12", "PKCS12", "changeit", null);
        // Nothing here names a protocol, and the context reports TLSv1.
        assertEquals("TLSv1", kmip.getSSLContext().getProtocol());
        assertEchoes(kmip);
        kmip.close();
    }

    @Test
    public void sendsThroughAuthenticatingConnectProxy() throws Exception {
        // Binding port 0 and then closing the socket yields a port number for the proxy to listen
        // on.
        ServerSocket free = new ServerSocket(0);
        int proxyPort = free.getLocalPort();
        free.close();
        File conf = File.createTempFile("tinyproxy", ".conf");
        conf.deleteOnExit();
        OutputStream out = new FileOutputStream(conf);
        out.write(("Port " + proxyPort + "\nListen 127.0.0.1\nLogLevel Critical\nBasicAuth kmip secret\n").getBytes());
        out.close();
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).start();
        try {
            // Tries up to 51 connects, 100 ms apart, until the proxy accepts. After about 5
            // seconds it rethrows the last failure.
            for (int i = 0; ; i++) {
                try {
                    new Socket("localhost", proxyPort).close();
                    break;
                } catch (IOException notYet) {
                    if (i == 50) {
                        throw notYet;
                    }
                    Thread.sleep(100);
                }
            }
            Map<String, String> p = stores();
            p.put(COM_JALDEVIK_KMIP_HOST, "localhost");
            p.put(COM_JALDEVIK_KMIP_PORT, String.valueOf(port));
            // The proxy host is given by number to match its Listen line, and the user and
            // password match its BasicAuth line.
            p.put(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_HOST, "127.0.0.1");
            p.put(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PORT, String.valueOf(proxyPort));
            p.put(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_USERNAME, "kmip");
            p.put(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PASSWORD, "secret");
            TlsKmipConnection kmip = new TlsKmipConnection(p);
            assertEchoes(kmip);
            kmip.close();

            // With a wrong password the proxy refuses the tunnel, and the IOException message must
            // carry its 401 status.
            p.put(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PASSWORD, "wrong");
            try {
                assertEchoes(new TlsKmipConnection(p));
                fail("the proxy let a wrong password through");
            } catch (IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("401"));
            }
        } finally {
            // Destroyed in finally so a failing assertion does not leave the proxy running.
            proxy.destroy();
        }
    }
}
