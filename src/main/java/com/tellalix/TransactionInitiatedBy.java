package com.tellalix;

/**
 * Who started a transaction that uses a stored credential.
 */
public enum TransactionInitiatedBy {
    CardHolder,
    Merchant
}
