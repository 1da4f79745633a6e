// Stand-in for the terminal SDK's result of a peripheral call (the SDK is served by no registry).
package com.pax.poslink.peripheries;

public class ProcessResult {
    private final String code;
    private final String message;

    ProcessResult(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
