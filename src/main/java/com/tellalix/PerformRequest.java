/*
 * Sends an XML request to a CardEase server over HTTPS and parses the reply into a Response.
 * call() POSTs the encoded request; in the plain path it requires HTTP 200 and reads the body from
 * the same connection. When reliability mode and transfer mode are both 1 and the request type is
 * a Kevlar message, it instead keeps sending GET requests to pullUrl until a body arrives or the
 * server timeout runs out. getUrlConnection adds terminal, transaction and token headers to each
 * connection, getResponse drains a stream into a string, and call() moves m_kevlarState from sent
 * to received for Kevlar messages.
 */
package com.tellalix;

import android.util.Log;

import com.tellalix.internal.ByteList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

/**
 * One request per instance: the constructor sets every field once and call() only reads them,
 * apart from the inherited Kevlar state.
 */
class PerformRequest extends CardEaseCallable {
	private ServerURL url;
	private String xmlRequest;
	/**
	 * The constructor always overwrites these defaults, and only the value 1 changes behaviour;
	 * they must not be null, because each comparison with 1 unboxes them.
	 */
	private Integer transferMode = 0, reliabilityMode = 0;
	
	private String operationToken;
	/**
	 * Used only in polled mode; the interval is in milliseconds and serves as each poll's timeout,
	 * as the wait between polls and as a header value sent to the server.
	 */
	private URL pullUrl;
	private int pullIntervalTimeout;

	PerformRequest(ServerURL url, String xmlRequest, XMLEncoding xmlEncoding, Integer reliabilityMode, Integer transferMode, 
			KevlarState kevlarState, RequestInfo requestInfo, String operationToken, URL pullUrl, int pullIntervalTimeout) {
		super(xmlEncoding, requestInfo);
		this.url = url;
		this.xmlRequest = xmlRequest;
		this.reliabilityMode = reliabilityMode;
		// The caller's current state is the starting point that call() advances.
		this.m_kevlarState = kevlarState;
		this.operationToken = operationToken;
		this.transferMode = transferMode;
		this.pullIntervalTimeout = pullIntervalTimeout;
		this.pullUrl = pullUrl;
	}

	/**
	 * Throws CardEaseXMLRequestException when there is no request text, and
	 * CardEaseXMLCommunicationException on transport failure, a non-200 reply, a polling timeout
	 * or an empty body.
	 */
	public Response call() throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
		if (xmlRequest == null)
			throw new CardEaseXMLRequestException();

		// The first connection always POSTs to the server URL with its configured timeout; in
		// polled mode getUrlConnection also adds the polled headers to it.
		HttpsURLConnection urlConnection = getUrlConnection(url.getURL(), url.getTimeout(), true);
		
		try {
			urlConnection.setRequestMethod("POST");
		} catch (ProtocolException e) {
			throw new CardEaseXMLCommunicationException("Unable to specify communication protocol", e);
		}

		String enc = "UTF-8"; // UTF-8 unless another encoding is selected
		String encoding = enc;


		// UTF_16 and US_ASCII pick their charset names; UTF_8 and any other value keep UTF-8 for
		// String.getBytes.
		if (m_xmlEncoding != XMLEncoding.UTF_8) {
			if (m_xmlEncoding == XMLEncoding.UTF_16)
				encoding = "UTF-16";
			else if (m_xmlEncoding == XMLEncoding.US_ASCII)
				encoding = "US-ASCII";
		}
		
		// The state is marked as sent before any bytes go out, so a failure later in call() leaves
		// it at TransactionRequestSent.
		if (reliabilityMode == 1 &&
			Client.isKevlarMessageType(m_requestInfo.requestType))
			m_kevlarState = KevlarState.TransactionRequestSent;

		String result;
		// The value -1 means no HTTP status has been read yet, and that is what the debug log
		// shows when the POST fails before getting one.
		int responseCode = -1;
		
		// transfer mode 1 is the polled transfer mode
		if (reliabilityMode == 1 &&
			transferMode == 1 &&
			Client.isKevlarMessageType(m_requestInfo.requestType))
		{
			try {
				// The wait for the POST reply is limited to one poll interval rather than the
				// server timeout, so a slow answer is picked up by the GET loop instead.
				urlConnection.setReadTimeout(pullIntervalTimeout);

				InputStream iStream = null;
				
				boolean communicationsSuccessful = false;
				
				// A failure in the POST does not end the request: communicationsSuccessful stays
				// false and the loop below polls for the answer.
				try {
					OutputStream stream = urlConnection.getOutputStream();

					if (xmlRequest == null)
						throw new CardEaseXMLRequestException();
					
					byte[] bytes = xmlRequest.getBytes(encoding);
					stream.write(bytes);

					iStream = urlConnection.getInputStream();
					responseCode = urlConnection.getResponseCode();
					
					if (responseCode == HttpURLConnection.HTTP_OK)
						communicationsSuccessful = true;
					else
						throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
				
				} catch (Exception e)  {
					// Eat this exception!
				}

				if (!communicationsSuccessful) {
					if (iStream != null) {
						Log.d("CardEaseXML", "Exception on post: " + responseCode + ", " + iStream.available());
					}
					else {
						Log.d("CardEaseXML", "Exception on post: " + responseCode);
					}
				}
				
				Exception lastKnownException = null;
				// The polling window lasts the server timeout from here; for example, 30000 ms
				// with a 2000 ms interval allows about fifteen polls at most.
				long endTicks = System.currentTimeMillis() + url.getTimeout();
				// A positive Content-Length on the POST reply means the answer came back directly,
				// so the loop is skipped; with no stream the length counts as -1.
				int contentLength = urlConnection == null || iStream == null ? -1 : urlConnection.getContentLength();
				// The stream and connection are released only when polling will follow; otherwise
				// iStream is read after the loop.
				if (contentLength < 1) {
					if (iStream != null)
						iStream.close();
					urlConnection.disconnect();
				}
				// Starting at 0 lets the first poll run at once without sleeping.
				long lastPullTicks = 0;
				
				while (System.currentTimeMillis() < endTicks && contentLength < 1) {
					// Waits out the rest of the interval since the last poll; for example, a last
					// poll at 1000, an interval of 2000 and a current time of 1500 give a sleep of
					// 1500 ms.
					if (System.currentTimeMillis() < lastPullTicks + pullIntervalTimeout) {
						long sleepEndTicks = lastPullTicks + pullIntervalTimeout;
						try {
					
							Thread.sleep(sleepEndTicks - System.currentTimeMillis());
				
						} catch (InterruptedException e) {
							// The interrupt flag is restored before the request is abandoned, so
							// callers higher up can still see it.
							Thread.currentThread().interrupt();
							throw new CardEaseXMLCommunicationException("Interrupted while waiting to poll", e);
						}
					}
					
					try {
						// Each poll opens a fresh GET connection whose timeout is one interval.
						urlConnection = getUrlConnection(pullUrl, pullIntervalTimeout, false);
						urlConnection.setRequestMethod("GET");
						
						// This resets the status, so if getResponseCode throws, the failure is not
						// mistaken for the previous poll's status.
						responseCode = -1;
						
						responseCode = urlConnection.getResponseCode();
						iStream = urlConnection.getInputStream();
						if (iStream != null)
							contentLength = urlConnection.getContentLength();
						
						// HTTP 200 with a zero or unknown length means the answer is not ready
						// yet; recording the time makes the next poll wait a full interval.
						if (responseCode == HttpURLConnection.HTTP_OK && iStream != null && contentLength <= 0) {
							// nothing to read yet, poll again
							lastKnownException = null;
							lastPullTicks = System.currentTimeMillis();
						}
						else {
							// any other answer ends the polling
							lastKnownException = null;
							// Any other answer ends polling; it is read only if its Content-Length
							// is positive, otherwise the check after the loop throws.
							break;
						}
					} catch (Exception e) {
						// We only want to keep the last known one, so keep overwriting it which is fine
						lastKnownException = e;
						
						try {
							Thread.sleep(10);
						} catch (InterruptedException e1) {
							Log.d("CardEaseXML", "Interrupted when waiting to resending GET");
						}
						lastPullTicks = System.currentTimeMillis();
					} finally {
						// Each empty or failed poll is closed and disconnected, while a connection
						// with content stays open so its stream can be read after the loop.
						if (contentLength < 1) {
							if (iStream != null)
								iStream.close();
							urlConnection.disconnect();
						}
					}
				}
				
				// Fails when the window ended with an error or without content, giving the last
				// exception, if there was one, as the cause.
				if (lastKnownException != null || contentLength < 1)
					throw new CardEaseXMLCommunicationException("Unable to read HTTP response", lastKnownException);
			
				// iStream belongs to whichever connection delivered content, either the POST or
				// the last GET.
				result = getResponse(iStream);
				
				urlConnection.disconnect();
				
			} catch (IOException e) {
				throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", e);
			}
			
			
		}
		else {

			// Plain path: send, require 200, read the body, then disconnect; each failure
			// disconnects before it throws.
			try {
				OutputStream stream = urlConnection.getOutputStream();

				if (xmlRequest == null)
					throw new CardEaseXMLRequestException();
				
				byte[] bytes = xmlRequest.getBytes(encoding);
				stream.write(bytes);
				
			} catch (UnknownHostException e) {
				urlConnection.disconnect();
				if (reliabilityMode == 1)
					throw new CardEaseXMLCommunicationException("Unable to send request", e);
				throw new CardEaseXMLCommunicationException("Unable to connect to host");
			} catch (IOException e) {
				urlConnection.disconnect();
				throw new CardEaseXMLCommunicationException("Unable to send request", e);
			}
					
			try {
				responseCode = urlConnection.getResponseCode();
				
				if (responseCode != HttpURLConnection.HTTP_OK) {
					urlConnection.disconnect();
					throw new CardEaseXMLCommunicationException("Unexpected HTTP response: " + responseCode);
				}
			
			} catch (IOException e)  {
				urlConnection.disconnect();
				throw new CardEaseXMLCommunicationException("Unable to retrieve HTTP response code", e);
			}

			try {
				InputStream stream = urlConnection.getInputStream();
				result = getResponse(stream);
			} catch (IOException e) {
				urlConnection.disconnect();
				throw new CardEaseXMLCommunicationException("Unable to read HTTP response", e);
			}
	
			urlConnection.disconnect();
			
		}

		// An empty body counts as a communication failure rather than going to the XML parser.
		if (result == null || result.length() == 0)
			throw new CardEaseXMLCommunicationException("Unable to retrieve server response");
		
		Response response = new Response();
		
		response.parseResponseXML(result.toString());
		
		// The received state is set only after parseResponseXML returns.
		if (reliabilityMode == 1 &&
			Client.isKevlarMessageType(m_requestInfo.requestType))
			m_kevlarState = KevlarState.TranasctionResponseReceived;
		
		return response;
	}

	/**
	 * Reads to the end in 1024-byte chunks, closes the stream and decodes with the platform
	 * default charset, not the request encoding.
	 */
	private String getResponse(InputStream stream) throws CardEaseXMLCommunicationException, IOException {

		byte[] readBuffer = new byte[1024];
		int bytesRead = 0;
		
		ByteList responseContent = new ByteList();

		while ((bytesRead = stream.read(readBuffer, 0, readBuffer.length)) > 0)
			responseContent.add(readBuffer, 0, bytesRead);
		
		stream.close();

		return new String(responseContent.toArray());
	}

	/**
	 * The terminal ID header falls back to the API key when the terminal ID is empty, and the GUID
	 * and token headers are added only when non-empty.
	 */
	private HttpsURLConnection getUrlConnection(URL u, int timeout, Boolean forPost) throws CardEaseXMLCommunicationException {
		HttpsURLConnection urlConnection = getHttpsURLConnection(u, timeout, forPost);
		
		if (m_requestInfo != null) {
			if (m_requestInfo.terminalId != null && m_requestInfo.terminalId.length() > 0)
				urlConnection.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.terminalId);
			else if (m_requestInfo.apiKey != null && m_requestInfo.apiKey.length() > 0)
				urlConnection.setRequestProperty("CardEaseV2-TerminalID", m_requestInfo.apiKey);
			
			if (m_requestInfo.cardEaseReference != null && m_requestInfo.cardEaseReference.length() > 0)
				urlConnection.setRequestProperty("CardEaseV2-TransactionGUID", m_requestInfo.cardEaseReference);
		}
		if (operationToken != null && operationToken.length() > 0)
			urlConnection.setRequestProperty("CardEaseV2-OperationToken", operationToken);
		
		// Both the POST and every poll GET come through here, so all of them carry the polled
		// transfer headers and the interval read timeout.
		if (reliabilityMode == 1 &&
			transferMode == 1 &&
			Client.isKevlarMessageType(m_requestInfo == null ? null : m_requestInfo.requestType))
		{
			urlConnection.setRequestProperty("CardEaseV2-TransferMode", "polled");
			urlConnection.setRequestProperty("CardEaseV2-TransferModePullIntervalTimeout", Integer.toString(pullIntervalTimeout));
			urlConnection.setReadTimeout(pullIntervalTimeout);
		}
		
		return urlConnection;
	}
	
}
