/*
 * Final result of a transaction, as TransactionOutcome.getResult reports it.
 */
package com.tellalix.chipdnamobile;

public enum TransactionResultEnum {
    Approved, Declined, PartialApproval
}
