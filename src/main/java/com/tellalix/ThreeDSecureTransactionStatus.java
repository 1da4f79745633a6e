package com.tellalix;

/**
 * The 3-D Secure authentication status; Empty when not known.
 */
public enum ThreeDSecureTransactionStatus {
    Empty
}
