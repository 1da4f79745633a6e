/*
 * Seven processing kinds, from ICC, MAG and KEYED entry to contactless, cash and cheque.
 */
package com.tellalix.chipdnamobile;

public enum ProcessTypeEnum {
    ICC, MAG, KEYED, CONTACTLESS, CONTACTLESS_VISA, CASH, CHEQUE
}
