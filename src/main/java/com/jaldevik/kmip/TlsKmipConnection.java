/*
 * Opens a TLS connection to a KMIP server, either directly or through an HTTP CONNECT proxy, and
 * exchanges one encoded request and response per send call. Settings come either from a property
 * map merged over system properties (init) or from explicit host, port and key store arguments.
 * Both routes end in initSsl, which builds the single SSLContext reused by every later connect.
 * Connecting is lazy: send opens the socket on first use, writes the request and parses the reply
 * from the same socket. The connected flag, socket and streams are shared by connect, send and
 * close, and an I/O failure in send closes the socket so the next send reconnects.
 */
package com.jaldevik.kmip;

import com.jaldevik.codec.B64;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link KmipConnection} over TLS.
 */
public class TlsKmipConnection implements KmipConnection {
    private static final Log log = LogFactory.getLog(TlsKmipConnection.class);
    /**
     * Read timeout in milliseconds, passed to setSoTimeout on each new socket; 30000 is 30
     * seconds.
     */
    public static final int DEFAULT_TIMEOUT = 30000;
    public static final String DEFAULT_SSL_TRUST_MANAGER_ALG = "PKIX";
    /**
     * Read with Boolean.parseBoolean, so only "true" in any letter case turns verification on.
     */
    public static final String DEFAULT_SSL_VERIFY = "true";
    /**
     * Used twice: to create the SSLContext and as the only protocol enabled on each socket.
     */
    public static final String DEFAULT_SSL_PROTOCOL = "TLSv1";
    /**
     * Enabled on each socket unless the cipher suites property is set, which replaces the whole
     * list rather than adding to it.
     */
    public static final String[] DEFAULT_SSL_CIPHER_SUITES = {"TLS_RSA_WITH_AES_128_CBC_SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA",};
    /**
     * Keys accepted by init; of all of them only host and port are required.
     */
    public static final String COM_JALDEVIK_KMIP_HOST = "com.jaldevik.kmip.host";
    public static final String COM_JALDEVIK_KMIP_PORT = "com.jaldevik.kmip.port";
    public static final String COM_JALDEVIK_KMIP_TIMEOUT = "com.jaldevik.kmip.timeout";
    public static final String COM_JALDEVIK_KMIP_KEY_STORE = "com.jaldevik.kmip.keyStore";
    public static final String COM_JALDEVIK_KMIP_KEY_STORE_TYPE = "com.jaldevik.kmip.keyStoreType";
    public static final String COM_JALDEVIK_KMIP_KEY_STORE_PASSWORD = "com.jaldevik.kmip.keyStorePassword";
    public static final String COM_JALDEVIK_KMIP_KEY_STORE_PROVIDER = "com.jaldevik.kmip.keyStoreProvider";
    public static final String COM_JALDEVIK_KMIP_TRUST_STORE = "com.jaldevik.kmip.trustStore";
    public static final String COM_JALDEVIK_KMIP_TRUST_STORE_TYPE = "com.jaldevik.kmip.trustStoreType";
    public static final String COM_JALDEVIK_KMIP_TRUST_STORE_PASSWORD = "com.jaldevik.kmip.trustStorePassword";
    public static final String COM_JALDEVIK_KMIP_TRUST_STORE_PROVIDER = "com.jaldevik.kmip.trustStoreProvider";
    public static final String COM_JALDEVIK_KMIP_SSL_TRUST_MANAGER_ALG = "com.jaldevik.kmip.sslTrustManagerAlg";
    public static final String COM_JALDEVIK_KMIP_SSL_VERIFY = "com.jaldevik.kmip.sslVerify";
    public static final String COM_JALDEVIK_KMIP_SSL_PROTOCOL = "com.jaldevik.kmip.sslProtocol";
    public static final String COM_JALDEVIK_KMIP_SSL_CIPHER_SUITES = "com.jaldevik.kmip.sslCipherSuites";
    /**
     * The proxy is used only when both host and port are set; username and password are optional
     * and are only sent as a pair.
     */
    public static final String COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_HOST = "com.jaldevik.kmip.sslConnectProxy.host";
    public static final String COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PORT = "com.jaldevik.kmip.sslConnectProxy.port";
    public static final String COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_USERNAME = "com.jaldevik.kmip.sslConnectProxy.username";
    public static final String COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PASSWORD = "com.jaldevik.kmip.sslConnectProxy.password";

    /**
     * Socket and streams are replaced on every connect and are only meaningful while connected is
     * true.
     */
    private SSLSocket socket;
    private InputStream in;
    private OutputStream out;
    private String host;
    private Integer port;
    /**
     * Defaults that init overwrites with the property values when present.
     */
    protected int timeout = DEFAULT_TIMEOUT;
    protected String sslTrustManagerAlg = DEFAULT_SSL_TRUST_MANAGER_ALG;
    protected String sslVerify = DEFAULT_SSL_VERIFY;
    protected String sslProtocol = DEFAULT_SSL_PROTOCOL;
    /**
     * Each entry must be an exact suite name, because the property value is split on commas
     * without trimming.
     */
    protected String[] sslCipherSuites = DEFAULT_SSL_CIPHER_SUITES;
    protected String sslConnectProxyHost;
    /**
     * -1 means no proxy; connect checks for this value.
     */
    protected int sslConnectProxyPort = -1;
    protected String sslConnectProxyUsername;
    protected String sslConnectProxyPassword;

    private String clientHost;
    /**
     * -1 before the first connect and again after close.
     */
    private int clientPort = -1;
    /**
     * Built once per configuration and reused for each reconnect, so key and trust settings change
     * only through init.
     */
    private SSLContext sslContext;
    /**
     * Drives the lazy connect in send and makes close a no-op once the socket is already closed.
     */
    private boolean connected;

    /**
     * Creates a new KMIP connection over TLS, with SSL configuration
     * from the system properties and a file named kmip.properties.
     * @see #TlsKmipConnection(String)
     */
    public TlsKmipConnection() throws IOException {
        // Delegates to the path-based constructor with the file name kmip.properties.
        this("kmip.properties");
    }

    /**
     * Creates a new KMIP connection over TLS.
     *
     * SSL Configuration should be in the file named via properties, which
     * must contain properties conforming to the example:
     * <pre><code>
     * com.jaldevik.kmip.host=localhost
     * com.jaldevik.kmip.port=5696
     * com.jaldevik.kmip.timeout=30000
     *
     * com.jaldevik.kmip.keyStore=client-cert.p12
     * com.jaldevik.kmip.keyStoreType=PKCS12
     * com.jaldevik.kmip.keyStorePassword=client-pwd
     * #com.jaldevik.kmip.keyStoreProvider=BC
     *
     * com.jaldevik.kmip.trustStore=server-root-cert.pem
     * com.jaldevik.kmip.trustStoreType=PEM
     * com.jaldevik.kmip.trustStorePassword=
     * #com.jaldevik.kmip.trustStoreProvider=BC
     *
     * com.jaldevik.kmip.sslTrustManagerAlg=PKIX
     * com.jaldevik.kmip.sslVerify=true
     * # com.jaldevik.kmip.sslProtocol=TLSv1
     * # com.jaldevik.kmip.sslCipherSuites=TLS_RSA_WITH_AES_128_CBC_SHA,SSL_RSA_WITH_3DES_EDE_CBC_SHA
     *
     * # SSL CONNECT proxy
     * #com.jaldevik.kmip.sslConnectProxy.host=proxy.example
     * #com.jaldevik.kmip.sslConnectProxy.port=8888
     * #com.jaldevik.kmip.sslConnectProxy.username=clearusername
     * #com.jaldevik.kmip.sslConnectProxy.password=clearpassword
     * </code></pre>
     *
     * Each property can also be specified by a system property.
     * Properties in the properties file take precedence over the
     * system properties.
     *
     * @see #TlsKmipConnection(InputStream)
     * @see #TlsKmipConnection(java.util.Map)
     */
    public TlsKmipConnection(String properties) throws IOException {
        // Reads the named properties through Kmip.readProperties and hands the resulting map to
        // the map-based constructor.
        this(Kmip.readProperties(properties));
    }

    /**
     * Same semantics as {@link #TlsKmipConnection(String)}
     * except reads properties from the given <tt>InputStream</tt>.
     * @see #TlsKmipConnection(String)
     */
    public TlsKmipConnection(InputStream stream) throws IOException {
        this(Kmip.readProperties(stream));
    }

    /**
     * Same semantics as {@link #TlsKmipConnection(String)}
     * except reads properties from the given <tt>properties</tt>.
     * @see #TlsKmipConnection(String)
     * @param properties a Map containing valid properties.  Config values
     * other than host and port may be omitted, and defaults will be
     * used per {@link #DEFAULT_TIMEOUT} etc.
     */
    public TlsKmipConnection(Map<String, String> properties) {
        // All settings and the SSL context come from init, which throws unchecked
        // IllegalArgumentException or KmipException, so this constructor declares no checked
        // exceptions.
        init(properties);
    }

    /**
     * Creates a KMIP connection over TLS from the given host, port and default java SSL properties.
     */
    public TlsKmipConnection(String host, int port) throws GeneralSecurityException, IOException {
        // The nulls mean default timeout, no client certificate and no explicit trust store.
        this(host, port, null, null, null, null);
    }

    /**
     * Creates a KMIP connection over TLS from the given host,
     * port, timeout and SSL parameters.
     */
    public TlsKmipConnection(String host, int port, Integer timeout, KeyStore keyStore, String keyStorePwd, KeyStore trustStore)
            throws GeneralSecurityException, IOException {
        this.host = host;
        this.port = port;
        // A null timeout becomes 30000 ms.
        this.timeout = timeout != null ? timeout : DEFAULT_TIMEOUT;
        // Verification is passed as "true", so a given trust store is used, and without one the
        // trust managers stay null. The sslProtocol field keeps its default, which matches the
        // protocol passed here.
        initSsl(keyStore, keyStorePwd, trustStore, DEFAULT_SSL_TRUST_MANAGER_ALG, DEFAULT_SSL_PROTOCOL, DEFAULT_SSL_VERIFY);
    }

    /**
     * Creates a KMIP connection over TLS from the given host,
     * port and timeout, for SSL the arguments are:
     * @param keyStore Path to key store, for example PKCS12 (Client certificate and key)
     * @param keyStoreType type of the previous key store, for example PKCS12
     * @param keyStorePassword Password to the key store
     * @param keyStoreProvider Provider to the key store
     * @param trustStore Path to trust store (Server CA certificate)
     * @param trustStoreType Type of key store (pem, PKCS12, JKS)
     * @param trustStorePassword Password for trust store
     * @param trustStoreProvider Provider to the trust store
     */
    public TlsKmipConnection(String host, int port, Integer timeout,
            String keyStore, String keyStoreType, String keyStorePassword, String keyStoreProvider,
            String trustStore, String trustStoreType, String trustStorePassword, String trustStoreProvider)
            throws GeneralSecurityException, IOException {
        // Both stores are loaded before delegating; either becomes null when its path, type or
        // password is null. keyStorePassword is also passed on to unlock the private keys.
        this(host, port, timeout,
                getKeyStore(keyStore, keyStoreType, keyStorePassword, keyStoreProvider),
                keyStorePassword,
                getKeyStore(trustStore, trustStoreType, trustStorePassword, trustStoreProvider));
    }

    /**
     * Configures this connection from the system properties merged with
     * the given properties, which take precedence.
     *
     * @param props a properties map or null.  (keys in this map must be
     * named by the constants in this class).
     */
    public void init(Map<String, String> props) {
        // Snapshot of the system properties for the listed keys; a key whose property is unset
        // maps to null.
        Map<String, String> sysProps = new HashMap<String, String>();
        sysProps.put(COM_JALDEVIK_KMIP_HOST, System.getProperty(COM_JALDEVIK_KMIP_HOST));
        sysProps.put(COM_JALDEVIK_KMIP_PORT, System.getProperty(COM_JALDEVIK_KMIP_PORT));
        sysProps.put(COM_JALDEVIK_KMIP_TIMEOUT, System.getProperty(COM_JALDEVIK_KMIP_TIMEOUT));
        sysProps.put(COM_JALDEVIK_KMIP_KEY_STORE, System.getProperty(COM_JALDEVIK_KMIP_KEY_STORE));
        sysProps.put(COM_JALDEVIK_KMIP_KEY_STORE_TYPE, System.getProperty(COM_JALDEVIK_KMIP_KEY_STORE_TYPE));
        sysProps.put(COM_JALDEVIK_KMIP_KEY_STORE_PASSWORD, System.getProperty(COM_JALDEVIK_KMIP_KEY_STORE_PASSWORD));
        sysProps.put(COM_JALDEVIK_KMIP_TRUST_STORE, System.getProperty(COM_JALDEVIK_KMIP_TRUST_STORE));
        sysProps.put(COM_JALDEVIK_KMIP_TRUST_STORE_TYPE, System.getProperty(COM_JALDEVIK_KMIP_TRUST_STORE_TYPE));
        sysProps.put(COM_JALDEVIK_KMIP_TRUST_STORE_PASSWORD, System.getProperty(COM_JALDEVIK_KMIP_TRUST_STORE_PASSWORD));
        sysProps.put(COM_JALDEVIK_KMIP_SSL_TRUST_MANAGER_ALG, System.getProperty(COM_JALDEVIK_KMIP_SSL_TRUST_MANAGER_ALG));
        sysProps.put(COM_JALDEVIK_KMIP_SSL_PROTOCOL, System.getProperty(COM_JALDEVIK_KMIP_SSL_PROTOCOL));
        sysProps.put(COM_JALDEVIK_KMIP_SSL_CIPHER_SUITES, System.getProperty(COM_JALDEVIK_KMIP_SSL_CIPHER_SUITES));
        sysProps.put(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_HOST, System.getProperty(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_HOST));
        sysProps.put(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PORT, System.getProperty(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PORT));
        sysProps.put(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_USERNAME, System.getProperty(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_USERNAME));
        sysProps.put(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PASSWORD, System.getProperty(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PASSWORD));

        // The user map is copied over the system values, so its entries win. A key present there
        // with a null value also replaces a system value with null.
        Map<String, String> combinedProps = new HashMap<String, String>(sysProps);
        if (props != null) {
            combinedProps.putAll(props);
        }

        // Checked before the try block, so this IllegalArgumentException reaches the caller
        // unwrapped.
        if (combinedProps.get(COM_JALDEVIK_KMIP_HOST) == null || combinedProps.get(COM_JALDEVIK_KMIP_PORT) == null) {
            throw new IllegalArgumentException(
                    "Properties com.jaldevik.kmip.host and com.jaldevik.kmip.port must be set as either System properties" +
                            " or in a user-supplied properties file.  Got system props: " + sysProps +
                            ", user props (higher precedence): " + props);
        }

        this.host = combinedProps.get(COM_JALDEVIK_KMIP_HOST);
        try {
            // A non-numeric port or timeout throws NumberFormatException, which the catch below
            // wraps in KmipException.
            this.port = Integer.parseInt(combinedProps.get(COM_JALDEVIK_KMIP_PORT));

            String timeoutStr = combinedProps.get(COM_JALDEVIK_KMIP_TIMEOUT);
            this.timeout = timeoutStr != null ? Integer.parseInt(timeoutStr) : DEFAULT_TIMEOUT;

            String tmp = combinedProps.get(COM_JALDEVIK_KMIP_SSL_TRUST_MANAGER_ALG);
            this.sslTrustManagerAlg = tmp != null ? tmp : DEFAULT_SSL_TRUST_MANAGER_ALG;

            tmp = combinedProps.get(COM_JALDEVIK_KMIP_SSL_VERIFY);
            this.sslVerify = tmp != null ? tmp : DEFAULT_SSL_VERIFY;

            tmp = combinedProps.get(COM_JALDEVIK_KMIP_SSL_PROTOCOL);
            this.sslProtocol = tmp != null ? tmp : DEFAULT_SSL_PROTOCOL;

            tmp = combinedProps.get(COM_JALDEVIK_KMIP_SSL_CIPHER_SUITES);
            // For example "A,B" gives {"A","B"}, but "A, B" gives {"A"," B"} with the space kept.
            this.sslCipherSuites = tmp != null ? tmp.split(",") : DEFAULT_SSL_CIPHER_SUITES;

            this.sslConnectProxyHost = combinedProps.get(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_HOST);
            tmp = combinedProps.get(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PORT);
            // An absent proxy port stays at -1, which leaves the proxy off even if a proxy host is
            // set.
            this.sslConnectProxyPort = tmp == null ? -1 : Integer.parseInt(tmp);
            this.sslConnectProxyUsername = combinedProps.get(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_USERNAME);
            this.sslConnectProxyPassword = combinedProps.get(COM_JALDEVIK_KMIP_SSL_CONNECT_PROXY_PASSWORD);

            // Kept in a local because it serves both to load the key store and later to unlock its
            // keys in initSsl.
            String pwd = combinedProps.get(COM_JALDEVIK_KMIP_KEY_STORE_PASSWORD);
            KeyStore keyStore = getKeyStore(
                    combinedProps.get(COM_JALDEVIK_KMIP_KEY_STORE),
                    combinedProps.get(COM_JALDEVIK_KMIP_KEY_STORE_TYPE),
                    pwd,
                    combinedProps.get(COM_JALDEVIK_KMIP_KEY_STORE_PROVIDER));
            KeyStore trustStore = getKeyStore(
                    combinedProps.get(COM_JALDEVIK_KMIP_TRUST_STORE),
                    combinedProps.get(COM_JALDEVIK_KMIP_TRUST_STORE_TYPE),
                    combinedProps.get(COM_JALDEVIK_KMIP_TRUST_STORE_PASSWORD),
                    combinedProps.get(COM_JALDEVIK_KMIP_TRUST_STORE_PROVIDER));

            // Called after all fields are set, so the context uses the same protocol and verify
            // setting that connect later applies to the socket.
            initSsl(keyStore, pwd, trustStore, this.sslTrustManagerAlg, this.sslProtocol, this.sslVerify);
        } catch (Exception e) {
            // Any failure in parsing, loading stores or building the context is wrapped together
            // with both property maps, to show which source supplied the values.
            throw new KmipException("Error creating kmip from properties.  Got system props: " + sysProps +
                    ", user props (higher precedence): " + props, e);
        }
    }

    /**
     * Builds sslContext from optional client keys and a trust choice. Managers left null are
     * passed as null to SSLContext.init, which then uses the provider's defaults.
     */
    private void initSsl(KeyStore keyStore, String keyStorePwd, KeyStore trustStore, String sslTrustManagerAlg, String sslProtocol, String sslVerify)
            throws NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, KeyManagementException {
        KeyManager[] keyManagers = null;
        // Client keys are set up only when both the store and its password are present.
        if (keyStore != null && keyStorePwd != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The password unlocks the private key entries, not just the store.
            kmf.init(keyStore, keyStorePwd.toCharArray());
            keyManagers = kmf.getKeyManagers();
        }

        TrustManager[] trustManagers = null;
        // Any value other than "true", including null or "yes", takes this branch.
        if (!Boolean.parseBoolean(sslVerify)) {
            // verification disabled by configuration: accept any server certificate
            trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        public void checkClientTrusted(
                                X509Certificate[] certs, String authType) {
                        }

                        public void checkServerTrusted(
                                X509Certificate[] certs, String authType) {
                        }
                    }
            };
        } else if (trustStore != null) {
            // Algorithm comes from the sslTrustManagerAlg setting, PKIX by default; the trust
            // store supplies the accepted roots.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(sslTrustManagerAlg);
            tmf.init(trustStore);
            trustManagers = tmf.getTrustManagers();
        }

        // An unsupported protocol name fails here with NoSuchAlgorithmException.
        sslContext = SSLContext.getInstance(sslProtocol);
        // A null random source makes the context use the default SecureRandom.
        sslContext.init(keyManagers, trustManagers, null);
    }

    /**
     * Loads a store from a file path. It returns null when the path, type or password is null, and
     * callers treat null as not configured.
     */
    protected static KeyStore getKeyStore(String keyStore, String keyStoreType, String keyStorePassword, String keyStoreProvider)
            throws GeneralSecurityException, IOException {
        if (keyStore == null || keyStoreType == null|| keyStorePassword == null ) {
            return null;
        }

        KeyStore ks = null;
        // Tries the named provider first; any error there is ignored and the lookup below retries
        // by type with the default providers.
        if (keyStoreProvider != null) {
            try {
                ks = KeyStore.getInstance(keyStoreType, keyStoreProvider);
            } catch (Exception ignored) {
            }
        }
        if (ks == null) {
            ks = KeyStore.getInstance(keyStoreType);
        }
        // The keyStore argument is a file system path, not a resource name.
        FileInputStream fis = new FileInputStream(keyStore);
        try {
            ks.load(fis, keyStorePassword.toCharArray());
        } finally {
            // Runs even when load fails, for example with a wrong password, so the file handle is
            // always released.
            fis.close();
        }
        return ks;
    }

    /**
     * Needs sslContext to be set, which every constructor does through initSsl.
     */
    private void connect() throws IOException {
        SSLSocketFactory sslFactory = sslContext.getSocketFactory();
        // Both proxy host and port must be set; otherwise the socket connects straight to the
        // server.
        if (sslConnectProxyHost != null && sslConnectProxyPort != -1) {
            String basicAuth = "";
            String proxyAuthMessage = "";
            // The authorization header is added only when both username and password are set.
            if (sslConnectProxyUsername != null && sslConnectProxyPassword != null) {
                String accessString = sslConnectProxyUsername + ":" + sslConnectProxyPassword;
                // The "user:password" bytes use the platform default charset and are encoded by
                // B64.b2s; the header ends with CRLF.
                basicAuth = "Proxy-Authorization: Basic " + B64.b2s(accessString.getBytes()) + "\r\n";
                proxyAuthMessage = " using Basic Auth username: " + sslConnectProxyUsername;
            }

            log.info("Using connect proxy: " + sslConnectProxyHost + ":" + sslConnectProxyPort + " to connect to " + host + ":" + port + proxyAuthMessage);
            // open a tunnel through the proxy via HTTP CONNECT, then layer TLS on top
            Socket proxySock = new Socket(sslConnectProxyHost, sslConnectProxyPort);
            // For localhost and 5696 this sends "CONNECT localhost:5696 HTTP/1.0", any headers,
            // then an empty line that ends the request.
            String connectRequest = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n"
                    + basicAuth
                    + "Proxy-Connection: Keep-Alive\r\n"
                    + "\r\n";
            proxySock.getOutputStream().write(connectRequest.getBytes());
            // Only the status line is read; the proxy's headers are not read here.
            String proxyStatusLine = new BufferedReader(new InputStreamReader(proxySock.getInputStream())).readLine();
            log.info("proxy response: " + proxyStatusLine);
            // "HTTP/1.0 200 Connection established" passes, "HTTP/1.1 407 Proxy Authentication
            // Required" fails, and null means the proxy closed before sending a line.
            if (proxyStatusLine == null || !proxyStatusLine.matches("HTTP/\\d\\.\\d 2\\d\\d.*")) {
                proxySock.close();
                throw new IOException("Connect proxy refused the tunnel: " + proxyStatusLine);
            }

            // TLS is layered over the open tunnel. host and port name the real server for the
            // handshake, and true makes closing the TLS socket also close proxySock.
            socket = (SSLSocket) sslFactory.createSocket(proxySock, host, port, true);
        } else {
            socket = (SSLSocket) sslFactory.createSocket(host, port);
        }

        // Set per socket, so a later setTimeout only affects sockets made by later connects. A
        // read that waits longer throws SocketTimeoutException.
        socket.setSoTimeout(timeout);
        // Only the configured protocol is enabled; a name the socket does not support throws
        // IllegalArgumentException.
        socket.setEnabledProtocols(new String[]{sslProtocol});
        socket.setEnabledCipherSuites(sslCipherSuites);
        // Same parseBoolean rule as in initSsl, so host-name checking follows the trust choice.
        if (Boolean.parseBoolean(sslVerify)) {
            // check that the server's certificate is issued for the host name connected to
            SSLParameters params = socket.getSSLParameters();
            // With "HTTPS", the handshake compares the server certificate's names with the host
            // given at socket creation. These settings come before the first read or write, which
            // starts the handshake.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
        }

        // Recorded for getClientHost and getClientPort.
        clientHost = socket.getLocalAddress().getHostAddress();
        clientPort = socket.getLocalPort();
        in = socket.getInputStream();
        out = socket.getOutputStream();
        // Set last, so an exception above leaves connected false and the next send tries to
        // connect again.
        connected = true;
    }

    /**
     * {@inheritDoc}
     */
    public TTLV send(TTLV req) throws IOException {
        // The first send, or the first send after close, opens the connection.
        if (!connected) {
            connect();
        }

        try {
            // Encoded once so the retry below writes exactly the same bytes.
            byte[] encoded = req.encode();
            try {
                out.write(encoded);
            } catch (SocketException e) {
                // the connection may have been dropped; reconnect and retry once
                connect();
                // A second failure here is not retried; it reaches the outer catch, which closes
                // the connection.
                out.write(encoded);
            }
            // Blocks until a full response message is parsed from the socket or the read timeout
            // expires.
            return new TTLV("ResponseMessage", in);
        } catch (IOException e) {
            try {
                // Errors from close are swallowed so the caller sees the original exception.
                // Because connected becomes false, the next send reconnects.
                close();
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws IOException {
        // Does nothing when not connected, so calling it twice is harmless.
        if (connected) {
            connected = false;
            socket.close();
            // clientHost keeps its last value; only the port is reset to -1.
            clientPort = -1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getClientHost() {
        // Null until the first successful connect.
        return clientHost;
    }

    /**
     * {@inheritDoc}
     */
    public int getClientPort() {
        return clientPort;
    }

    /**
     * {@inheritDoc}
     */
    public String getServerHost() {
        return host;
    }

    /**
     * {@inheritDoc}
     */
    public int getServerPort() {
        // The configured KMIP server, even when the traffic goes through a proxy.
        return port;
    }

    /**
     * {@inheritDoc}
     */
    public SSLContext getSSLContext() {
        // The same context backs every connect made by this object.
        return sslContext;
    }

    public void setTimeout(int timeout) {
        // Affects only later connects; an open socket keeps the timeout it was created with.
        this.timeout = timeout;
    }
}
