package com.tellalix;

/**
 * The character encodings a request can be sent in.
 */
public enum XMLEncoding {
    UTF_8,
    UTF_16,
    US_ASCII
}
