/*
 * Two amount kinds, Actual or Estimate, with no behaviour of their own.
 */
package com.tellalix.chipdnamobile;

public enum ChipDnaMobileAmountTypeEnum {
    Actual, Estimate
}
