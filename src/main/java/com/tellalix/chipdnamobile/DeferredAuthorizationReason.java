package com.tellalix.chipdnamobile;

/**
 * Why a transaction was authorised on the device instead of online; the error string is the
 * constant's name.
 */
public enum DeferredAuthorizationReason {
    None, ConnectionFailed;

    public String getErrorString() {
        return name();
    }
}
