/*
 * Stand-in for the tap-to-phone payment SDK (no registry serves it): only the members the project
 * calls. There is no NFC reader here, so a payment ends with the SDK's error for that.
 */
package com.mastercard.cpos.facade.exception;

public class PaymentException extends Exception {
    private final String errorCode;

    public PaymentException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
