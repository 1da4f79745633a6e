package com.tellalix;

/**
 * Whether the card holder is enrolled in 3-D Secure; Empty when not known.
 */
public enum ThreeDSecureCardHolderEnrolled {
    Empty
}
