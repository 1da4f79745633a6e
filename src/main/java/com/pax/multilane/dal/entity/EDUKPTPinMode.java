/*
 * Maps DUKPT PIN-block formats to byte codes. The _INC variants use 0x00 to 0x03, and each plain
 * variant adds 0x14 to its _INC code.
 */
package com.pax.multilane.dal.entity;

public enum EDUKPTPinMode {
    ISO9564_0_INC(((byte) 0x00)),
    ISO9564_1_INC(((byte) 0x01)),
    ISO9564_2_INC(((byte) 0x02)),
    HKEPS_INC((byte) 0x03),
    ISO9564_0((byte) 0x14),//20
    ISO9564_1((byte) 0x15),//21
    ISO9564_2((byte) 0x16),//22
    HKEPS((byte) 0x17);  //23


    private byte dukptPinMode;

    private EDUKPTPinMode(byte dukptPinMode) {
        this.dukptPinMode = dukptPinMode;
    }

    public byte getDUKPTPinMode() {
        return dukptPinMode;
    }
}
