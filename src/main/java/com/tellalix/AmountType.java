package com.tellalix;

/**
 * The kind of amount sent; Unknown sends no type.
 */
public enum AmountType {
    Unknown
}
