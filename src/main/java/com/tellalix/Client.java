package com.tellalix;

/**
 * Facts about this CardEaseXML client that requests carry.
 */
public class Client {
    private static final String SDK_NAME = "CardEaseXML";
    private static final String SDK_VERSION = "1.5.0";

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
}
