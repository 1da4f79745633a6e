package com.tellalix.chipdnamobile;

/**
 * Thrown when a value does not have the format it must have.
 */
class ChipDnaMobileFormatException extends Exception {

    private static final long serialVersionUID = 1L;

    ChipDnaMobileFormatException() {
    }

    ChipDnaMobileFormatException(Throwable cause) {
        super(cause);
    }
}
