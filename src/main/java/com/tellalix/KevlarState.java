package com.tellalix;

/**
 * How far a tracked transaction request has got.
 */
public enum KevlarState {
    TransactionRequestSent,
    TranasctionResponseReceived
}
