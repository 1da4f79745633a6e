package com.tellalix;

/**
 * Why a stored credential is used; Empty is sent as NA.
 */
public enum TransactionReason {
    Empty
}
