/*
 * Two kinds of payment: through a payment device or tap to mobile.
 */
package com.tellalix.chipdnamobile;

public enum PaymentType {
    PAYMENT_DEVICE, TAP_TO_MOBILE
}
