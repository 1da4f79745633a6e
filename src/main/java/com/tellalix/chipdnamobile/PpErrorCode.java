/*
 * Maps error strings to constants. fromString scans the values in declaration order and falls back
 * to None, so an unknown or null string never throws.
 */
package com.tellalix.chipdnamobile;

enum PpErrorCode {

    None(""),
    ConfigError("config_error"),
    HostConnectionError("host_connection_error"),
    HostConnectionTimeout("host_connection_timeout"),
    HostRequestRejected("host_request_rejected"),
    HostResponseTimeout("host_response_timeout"),
    HostResponseInvalid("host_response_invalid");

    private String value;

    PpErrorCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    static PpErrorCode fromString(String value) {
        for (PpErrorCode code : PpErrorCode.values()) {
            if (code.getValue().equals(value)) {
                return code;
            }
        }
        return PpErrorCode.None;
    }

    /**
     * True only for the two connection failures, the response timeout and the rejected request;
     * "host_response_invalid" and "config_error" give false.
     */
    static boolean allowsOffline(PpErrorCode ppErrorCode) {
        switch (ppErrorCode) {
            case HostConnectionError:
            case HostConnectionTimeout:
            case HostResponseTimeout:
            case HostRequestRejected:
                return true;
            default:
                return false;
        }
    }
}
