package com.tellalix;

import java.net.URL;

/**
 * A server address with the time allowed for its answer (ms).
 */
public class ServerURL {
    private final URL m_url;
    private final int m_timeout;

    public ServerURL(URL url, int timeout) {
        m_url = url;
        m_timeout = timeout;
    }

    public URL getURL() {
        return m_url;
    }

    public int getTimeout() {
        return m_timeout;
    }
}
