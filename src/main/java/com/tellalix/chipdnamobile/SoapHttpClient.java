/*
 * Sends one SOAP request as an HTTP POST with username/password credentials and reads the whole
 * reply body as text. The outcome is passed to a SoapCallback: the response text with a null error
 * on success, or null text with an error code on each handled failure. The underlying HTTP client
 * is created on the first send and reused by later sends until close discards it.
 */
package com.tellalix.chipdnamobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Basic SOAP HTTP client. Handles sending one SOAP request.
 */
class SoapHttpClient {

	/**
	 * Ten seconds allowed to establish a connection.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10000;

	/**
	 * Forty-five seconds allowed while waiting for data on an open socket.
	 */
	private static final int SOCKET_TIMEOUT_MS = 45000;
	
	private static final boolean DEBUG_ENABLED = false;
	
	private String url;
	private String username;
	private String password;
	/**
	 * A null value means there is no open client; createClient sets it and close clears it.
	 */
	private DefaultHttpClient httpClient;
	
	/**
	 * Creates a new SOAP HTTP client.
	 * @param url The URL to send requests to. 
	 */
	SoapHttpClient(final String url, final String username, final String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Closes the HTTP connection.
	 */
	void close() {
		// Clears cookies and shuts down the connection manager, then drops the client so the next
		// send builds a fresh one. A second call does nothing.
		if (isConnected()) {
			httpClient.getCookieStore().clear();
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}
	
	/**
	 * Determines if there is an open HTTP connection. 
	 * @return <code>true</code> is connected; otherwise <code>false</code>.
	 */
	boolean isConnected() {
		return (httpClient != null);
	}
	
	/**
	 * Creates a new SOAP HTTP client. If a HTTP connection is already open, then returns the existing HTTP client
	 * instance.
	 * @return The new SOAP HTTP Client.
	 */
	private DefaultHttpClient createClient() {
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
			HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
						
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
	        // The same credentials are offered to any host and port that challenges.
	        credentialsProvider.setCredentials( new AuthScope( AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(username,password)); 
	        
	        SchemeRegistry supportedSchemes = new SchemeRegistry();
	        // Registers plain HTTP on default port 80 and HTTPS on default port 443.
	        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	        
	        // The thread-safe connection manager lets the single shared client be used for more
	        // than one request.
	        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, supportedSchemes);
	        httpClient = new DefaultHttpClient(connectionManager, params);
	        httpClient.setCredentialsProvider(credentialsProvider);
		}
		return httpClient;
	}
	
	/**
	 * Sends the request to the SOAP HTTP server and waits for a response. 
	 * @param request The request to send.
	 * @param callback the callback to receive the response.
	 */
	void send(String request, SoapCallback callback) {

        ChipDnaMobileErrorCode errorCode;
		StringEntity requestStringEntity;
		try {
			// UTF-8 is always supported by Java, so this catch is only reached if the entity
			// cannot be built.
			requestStringEntity = new StringEntity(request, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			errorCode = ChipDnaMobileErrorCode.SOAPError;
			callback.soapRequestComplete(null, errorCode);
			return;
		}
		requestStringEntity.setContentType("text/xml");
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(requestStringEntity);
		
		HttpResponse httpResponse;
		try {
			// ClientProtocolException is a subclass of IOException, so it must be caught first to
			// get its own error code.
			httpResponse = createClient().execute(httpPost);
		} catch (ClientProtocolException e) {
            errorCode = ChipDnaMobileErrorCode.UnableToSpecifyCommunicationProtocol;
			callback.soapRequestComplete(null, errorCode);
			return;
		} catch (IOException e) {
            errorCode = ChipDnaMobileErrorCode.UnableToSendRequest;
			callback.soapRequestComplete(null, errorCode);
			return;
		}
		
		StatusLine httpStatusLine = httpResponse.getStatusLine();
		// Only status 200 counts as success; any other code, including other 2xx codes, aborts the
		// request without reading the body.
		if (httpStatusLine.getStatusCode() != HttpStatus.SC_OK) {
			httpPost.abort();
			errorCode = ChipDnaMobileErrorCode.UnsuccessfulHttpRequest;
			callback.soapRequestComplete(null, errorCode);
			return;
		}

		// read http response
		InputStream responseStream;
		try {
			responseStream = httpResponse.getEntity().getContent();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			errorCode = ChipDnaMobileErrorCode.SOAPError;
			callback.soapRequestComplete(null, errorCode);
			return;
		} catch (IOException e) {
			errorCode = ChipDnaMobileErrorCode.UnableToSendRequest;
			callback.soapRequestComplete(null, errorCode);
			return;
		}

		StringBuilder responseBuilder = new StringBuilder();
		try {
			// readLine drops line terminators, so lines are joined with no separator, for example
			// "<a>\n<b/>" becomes "<a><b/>".
			try (BufferedReader bReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8))) {
				String line = null;
				while ((line = bReader.readLine()) != null) {
					responseBuilder.append(line);
				}					
			}
			
		} catch (IOException e) {
			errorCode = ChipDnaMobileErrorCode.UnableToReadResponse;
			callback.soapRequestComplete(null, errorCode);
			return;
		} finally {
			// A failure while closing is ignored, so a fully read response is not turned into an
			// error.
			try {
				responseStream.close();
			} catch (IOException e) {
				// do nothing
			}
		}

		// The response string may be empty but is never null on this path.
		callback.soapRequestComplete(responseBuilder.toString(), null);

	}

	/**
	 * Receives either a response string with a null error code, or a null string with an error
	 * code.
	 */
	interface SoapCallback
	{
		void soapRequestComplete(String responseString, ChipDnaMobileErrorCode errorCode);
	}
	
}
