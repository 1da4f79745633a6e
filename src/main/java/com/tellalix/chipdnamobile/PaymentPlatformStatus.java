/*
 * Holds a payment platform's availability, any error strings and two timestamps, each paired with
 * its format string. Callers outside the package can only read it, since every setter is
 * package-private; fields stay null until set.
 */
package com.tellalix.chipdnamobile;

import java.util.List;

public class PaymentPlatformStatus {

    private PaymentPlatformState state;
    private String localDateTimeFormat;
    private String localDateTime;
    private List<String> errors;
    private String paymentPlatformStatusCheckDateTime;
    private String paymentPlatformStatusCheckDateTimeFormat;

    public PaymentPlatformState getState() {
        return state;
    }

    void setState(PaymentPlatformState state) {
        this.state = state;
    }

    public String getLocalDateTimeFormat() {
        return localDateTimeFormat;
    }

    /**
     * Stores the argument as the format, whatever the parameter name suggests.
     */
    void setLocalDateTimeFormat(String localDateTime) {
        this.localDateTimeFormat = localDateTime;
    }

    public String getLocalDateTime() {
        return localDateTime;
    }

    void setLocalDateTime(String localDateTime) {
        this.localDateTime = localDateTime;
    }

    /**
     * Returns the stored list itself, so a caller's changes show up in this object.
     */
    public List<String> getErrors() {
        return errors;
    }

    void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public String getPaymentPlatformStatusCheckDateTime() {
        return paymentPlatformStatusCheckDateTime;
    }

    void setPaymentPlatformStatusCheckDateTime(String paymentPlatformStatusCheckDateTime) {
        this.paymentPlatformStatusCheckDateTime = paymentPlatformStatusCheckDateTime;
    }

    public String getPaymentPlatformStatusCheckDateTimeFormat() {
        return paymentPlatformStatusCheckDateTimeFormat;
    }

    void setPaymentPlatformStatusCheckDateTimeFormat(String paymentPlatformStatusCheckDateTimeFormat) {
        this.paymentPlatformStatusCheckDateTimeFormat = paymentPlatformStatusCheckDateTimeFormat;
    }

    /**
     * Only two states exist; the trailing comma after Available is legal and adds nothing.
     */
    public enum PaymentPlatformState {
        Unavailable,
        Available,
    }
}
