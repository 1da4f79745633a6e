package com.tellalix;

/**
 * Thrown when the server cannot be reached or does not answer.
 */
public class CardEaseXMLCommunicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public CardEaseXMLCommunicationException(String message) {
        super(message);
    }

    public CardEaseXMLCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
