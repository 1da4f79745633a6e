/*
 * Checked exception that carries a PaymentDeviceErrorCode instead of a message, so getMessage
 * returns null.
 */
package com.tellalix.chipdnamobile;

class PaymentDeviceException extends Exception {

    protected final PaymentDeviceErrorCode errorCode;

    public PaymentDeviceErrorCode getErrorCode() {
        return errorCode;
    }

    PaymentDeviceException(PaymentDeviceErrorCode errorCode){
        this.errorCode = errorCode;
    }
}
