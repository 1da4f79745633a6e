package com.tellalix;

/**
 * Whether this transaction first stores the credential.
 */
public enum TransactionFirstStore {
    True,
    False
}
