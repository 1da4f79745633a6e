/*
 * Public enum of four tipping options: None, OnDevice, EndOfDay, Both.
 */
package com.tellalix.chipdnamobile;

public enum ChipDnaMobileTippingEnum {
    None, OnDevice, EndOfDay, Both
}
