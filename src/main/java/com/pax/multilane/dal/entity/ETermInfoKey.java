/*
 * Names terminal information items by the integer keys 0 to 12 in declaration order. valuesOf maps
 * an int back to its constant by scanning values(), and returns null for any key outside that
 * range.
 */
package com.pax.multilane.dal.entity;

/**
 * 主要用于根据key值，取得对应的设备信息 <br>
 *
 */


public enum ETermInfoKey {

    SN(0),
    MODEL(1),
    SP_VER(2),
    AP_VER(3),
    BIOS_VER(4),
    MON_VER(5),
    MAINB_VER(6),
    PORTB_CFG(7),
    EXTB_CFG(8),
    MAGB_CFG(9),
    RF_TYPE(10),
    RPC_VER(11),
    CSN(12);

    public int getKey() {
        return key;
    }

    private int key;

    private ETermInfoKey(int key) {
        this.key = key;
    }

    public static ETermInfoKey valuesOf(int keyValue) {
        for (ETermInfoKey termInfoKey : values()) {
            if (termInfoKey.getKey() == keyValue) {
                return termInfoKey;
            }
        }
        return null;
    }
}
