/*
 * Wraps the platform's default TLS socket factory so that each SSL socket it creates has only TLS
 * 1.3 and TLS 1.2 enabled. The delegate is built once in the constructor. Every createSocket
 * overload passes its arguments straight to the delegate and then narrows the result with
 * restrict, while cipher suite lists come from the delegate unchanged.
 */
package com.tellalix;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that offers TLS 1.2 and 1.3 only. Keys and trust are the platform's defaults
 * (on a JVM the javax.net.ssl.* settings).
 */
public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * Order of preference for the enabled protocols; restrict keeps this order.
     */
    private static final String[] PROTOCOLS = {"TLSv1.3", "TLSv1.2"};
    private final SSLSocketFactory m_factory;

    public TLSSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform default for each.
            context.init(null, null, null);
            m_factory = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Turning the checked failure into an unchecked one means construction either
            // completes with a delegate or throws.
            throw new IllegalStateException("TLS is not available", e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return m_factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return m_factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return restrict(m_factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return restrict(m_factory.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return restrict(m_factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return restrict(m_factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return restrict(m_factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return restrict(m_factory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * A protocol is enabled only if it is listed in PROTOCOLS and the socket supports it, so a
     * socket supporting TLSv1, TLSv1.1 and TLSv1.2 ends up with TLSv1.2 alone. If the socket
     * supports neither, the enabled list is empty. Sockets that are not SSLSocket are returned
     * untouched.
     */
    private static Socket restrict(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> enabled = new ArrayList<String>();
            for (String protocol : PROTOCOLS) {
                for (String supported : sslSocket.getSupportedProtocols()) {
                    if (supported.equals(protocol)) {
                        enabled.add(protocol);
                    }
                }
            }
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }
}
