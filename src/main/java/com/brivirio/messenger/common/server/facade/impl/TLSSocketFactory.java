/*
 * Decorates another SSLSocketFactory: every createSocket overload forwards its arguments unchanged
 * to the delegate and passes the result through enableTLS, while the cipher-suite queries go
 * straight to the delegate. Only the enabled protocol list is touched. The factory keeps no
 * per-socket state, so one instance can serve many connections.
 */
package com.brivirio.messenger.common.server.facade.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory and turns on TLSv1.1 and TLSv1.2 on every socket it creates. Older
 * Android versions support both but leave them disabled by default. Protocols the socket does not
 * support are left out.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    /**
     * Missing protocols are appended in this order, so TLSv1.1 comes before TLSv1.2 when both are
     * added.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory mDelegate;

    /**
     * The delegate must be non-null, since every method uses it without a check.
     */
    public TLSSocketFactory(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLS(mDelegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over the existing socket s; autoClose is passed through, so closing the
        // returned socket closes s only when the caller asked for that.
        return enableTLS(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Adds the TLS protocols to those already enabled, keeping the socket's own order.
     */
    private Socket enableTLS(Socket socket) {
        // A socket that is not an SSLSocket is returned as it came, with no protocol change.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : TLS_PROTOCOLS) {
                // Example: enabled [TLSv1] and supported [TLSv1, TLSv1.1, TLSv1.2] give [TLSv1,
                // TLSv1.1, TLSv1.2]. An already enabled protocol is not added twice, and one the
                // socket lacks is skipped, because setEnabledProtocols rejects unsupported names.
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
