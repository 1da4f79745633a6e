package com.tellalix.chipdnamobile;

/**
 * Thrown when the instance is in a state that does not allow the call (unchecked).
 */
class InvalidInstanceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    InvalidInstanceException() {
        super();
    }
}
