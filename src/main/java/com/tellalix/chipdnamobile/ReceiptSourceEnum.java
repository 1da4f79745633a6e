/*
 * Four choices of receipt source: Both, Central, Device or Neither.
 */
package com.tellalix.chipdnamobile;

public enum ReceiptSourceEnum {
    Both, Central, Device, Neither
}
