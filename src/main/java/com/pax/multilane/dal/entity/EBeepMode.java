/*
 * Maps seven beep frequency levels to the byte codes 0x00 to 0x06, each code equal to its level
 * number; getBeepMode returns that byte.
 */
package com.pax.multilane.dal.entity;

public enum EBeepMode {
    FREQUENCE_LEVEL_0((byte) 0x00),
    FREQUENCE_LEVEL_1((byte) 0x01),
    FREQUENCE_LEVEL_2((byte) 0x02),
    FREQUENCE_LEVEL_3((byte) 0x03),
    FREQUENCE_LEVEL_4((byte) 0x04),
    FREQUENCE_LEVEL_5((byte) 0x05),
    FREQUENCE_LEVEL_6((byte)0x06);

    private byte beepMode;

    private EBeepMode(byte beepMode) {
        this.beepMode = beepMode;
    }

    public byte getBeepMode() {
        return beepMode;
    }
}
