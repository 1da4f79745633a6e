/*
 * Possible states of a transaction, including uncommitted, voided and delayed-authorisation forms.
 */
package com.tellalix.chipdnamobile;

public enum TransactionStateEnum {
    Committed, UnCommitted, UnCommittedVoid, DelayedAuth, Void
}
