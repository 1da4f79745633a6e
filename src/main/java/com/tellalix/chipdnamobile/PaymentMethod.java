/*
 * Tells a card payment apart from cash and cheque payments.
 */
package com.tellalix.chipdnamobile;

public enum PaymentMethod {
    Card, Cash, Cheque
}
