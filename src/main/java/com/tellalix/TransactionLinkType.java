package com.tellalix;

/**
 * Why a transaction is linked to an earlier one.
 */
public enum TransactionLinkType {
    FallForwardToContactInitiator,
    OnlinePinRequiredInitiator
}
