package com.tellalix;

/**
 * The encoding of a 3-D Secure authentication value.
 */
public enum IAVFormat {
    Base64
}
