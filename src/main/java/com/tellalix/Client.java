package com.tellalix;

import com.tellalix.internal.XMLWriter;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Facts about this CardEaseXML client that requests carry.
 */
public class Client {
    private static final String SDK_NAME = "CardEaseXML";
    private static final String SDK_VERSION = "1.5.0";
    private static final Map<String, String> configOptions = new HashMap<>();

    public static String getCardEaseXMLSDKName() {
        return SDK_NAME;
    }

    public static String getCardEaseXMLSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * The message types that start a new transaction. Their state is tracked (KevlarState) and, in
     * reliability mode, their answer can be pulled later, so a lost answer does not leave the
     * transaction unknown. Conf, void and voice referral messages act on an existing reference.
     */
    public static boolean isKevlarMessageType(RequestType requestType) {
        return requestType == RequestType.Auth
                || requestType == RequestType.Offline
                || requestType == RequestType.DeferredAuth
                || requestType == RequestType.Refund;
    }

    /**
     * Sets a client-wide option that every later request reads (TransferMode, ReliabilityMode,
     * OperationHeadTimeout, OperationPostTimeout, TransferModePullIntervalTimeout). Null clears it.
     */
    public static void setConfigOption(String name, String value) {
        synchronized (configOptions) {
            if (value == null) configOptions.remove(name);
            else configOptions.put(name, value);
        }
    }

    public static void setConfigOption(String name, Integer value) {
        setConfigOption(name, value == null ? null : value.toString());
    }

    /**
     * The option as a number, or the default when unset or not a number.
     */
    public static int getConfigOption(String name, int defaultValue) {
        synchronized (configOptions) {
            try {
                String value = configOptions.get(name);
                return value == null ? defaultValue : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    /**
     * The request's XML as it is sent.
     */
    public static String getRequestXml(Request request) throws CardEaseXMLRequestException {
        StringWriter xml = new StringWriter();
        request.generateRequestXml(new XMLWriter(xml));
        return xml.toString();
    }

    /**
     * Posts the request XML to the server and returns its parsed Response, in the transfer and
     * reliability modes set by setConfigOption; a polled answer is pulled from the same URL.
     */
    public static Response sendRequest(ServerURL url, String xmlRequest, RequestInfo requestInfo)
            throws CardEaseXMLCommunicationException, CardEaseXMLRequestException, CardEaseXMLResponseException {
        return new PerformRequest(url, xmlRequest, XMLEncoding.UTF_8, getConfigOption("ReliabilityMode", 0),
                getConfigOption("TransferMode", 0), null, requestInfo, null, url.getURL(),
                getConfigOption("TransferModePullIntervalTimeout", 2000)).call();
    }
}
