package com.jaldevik.kmip;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/**
 * A connection to a KMIP server.
 */
public interface KmipConnection {
    /**
     * Sends the given request and returns the server's response, connecting first if needed.
     */
    TTLV send(TTLV req) throws IOException;

    /**
     * Closes this connection; a later send connects again.
     */
    void close() throws IOException;

    /**
     * Returns the local address of the connection.
     */
    String getClientHost();

    /**
     * Returns the local port of the connection, or -1 when not connected.
     */
    int getClientPort();

    /**
     * Returns the server's host.
     */
    String getServerHost();

    /**
     * Returns the server's port.
     */
    int getServerPort();

    /**
     * Returns the SSL context the connection uses.
     */
    SSLContext getSSLContext();
}
