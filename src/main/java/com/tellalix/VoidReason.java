package com.tellalix;

/**
 * Why a transaction is voided; Empty sends no reason.
 */
public enum VoidReason {
    Empty
}
