package com.tellalix;

/**
 * The message type of a request; its name is sent as the MessageType.
 */
public enum RequestType {
    Auth,
    Conf,
    DeferredAuth,
    Offline,
    Refund,
    VoiceReferralNotification,
    Void,
    Register,
    Status
}
