package com.tellalix;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base of the calls that send a request to the server and return its Response.
 */
abstract class CardEaseCallable implements Callable<Response> {
    protected XMLEncoding m_xmlEncoding;
    protected RequestInfo m_requestInfo;
    protected KevlarState m_kevlarState;

    CardEaseCallable(XMLEncoding xmlEncoding, RequestInfo requestInfo) {
        m_xmlEncoding = xmlEncoding;
        m_requestInfo = requestInfo;
    }

    /**
     * Opens an HTTPS connection with the given connect and read timeout (ms). Only https URLs are
     * accepted; the socket factory takes its trust from the platform settings.
     */
    protected HttpsURLConnection getHttpsURLConnection(URL url, int timeout, Boolean forPost) throws CardEaseXMLCommunicationException {
        URLConnection connection;
        try {
            connection = url.openConnection();
        } catch (IOException e) {
            throw new CardEaseXMLCommunicationException("Unable to open connection", e);
        }
        if (!(connection instanceof HttpsURLConnection)) {
            throw new CardEaseXMLCommunicationException("Server URL is not HTTPS: " + url);
        }
        HttpsURLConnection urlConnection = (HttpsURLConnection) connection;
        urlConnection.setSSLSocketFactory(new TLSSocketFactory());
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setReadTimeout(timeout);
        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(forPost);
        if (forPost) {
            urlConnection.setRequestProperty("Content-Type", "text/xml");
        }
        return urlConnection;
    }
}
