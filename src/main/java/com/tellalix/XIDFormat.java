package com.tellalix;

/**
 * The encoding of a 3-D Secure transaction id.
 */
public enum XIDFormat {
    Ascii
}
