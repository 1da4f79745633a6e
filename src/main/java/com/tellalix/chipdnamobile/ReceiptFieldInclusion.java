/*
 * Marks a receipt field as either Mandatory or Optional to include.
 */
package com.tellalix.chipdnamobile;

public enum ReceiptFieldInclusion {
    Mandatory, Optional
}
