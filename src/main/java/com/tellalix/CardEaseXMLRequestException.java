package com.tellalix;

/**
 * Thrown when a request cannot be built or written.
 */
public class CardEaseXMLRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    public CardEaseXMLRequestException() {
        super();
    }

    public CardEaseXMLRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
