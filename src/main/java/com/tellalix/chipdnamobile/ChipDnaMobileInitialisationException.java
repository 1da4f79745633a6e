package com.tellalix.chipdnamobile;

/**
 * Thrown when the library is used before it has been initialised (unchecked).
 */
public class ChipDnaMobileInitialisationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ChipDnaMobileInitialisationException(String message) {
        super(message);
    }
}
