/*
 * Kinds of transaction: a sale, a refund or an account verification.
 */
package com.tellalix.chipdnamobile;

public enum TransactionTypeEnum {
    SALE, REFUND, ACCOUNT_VERIFICATION
}
