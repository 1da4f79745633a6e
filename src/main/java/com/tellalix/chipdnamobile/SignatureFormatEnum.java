/*
 * Holds a single constant, MONO, the only signature format defined.
 */
package com.tellalix.chipdnamobile;

public enum SignatureFormatEnum {
    MONO
}
