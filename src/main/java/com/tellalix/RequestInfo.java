package com.tellalix;

/**
 * What the transport needs to know about the request it sends.
 */
public class RequestInfo {
    public RequestType requestType;
    public String terminalId;
    public String apiKey;
    public String cardEaseReference;
}
