/*
 * Maps DUKPT MAC modes to byte codes whose hex value equals the decimal number in each name, so
 * MODE_20 is 0x14 and MODE_42 is 0x2A.
 */
package com.pax.multilane.dal.entity;

public enum EDUKPTMacMode {
    MODE_00(((byte) 0x00)),
    MODE_01(((byte) 0x01)),
    MODE_02(((byte) 0x02)),
    MODE_20(((byte) 0x14)),//20
    MODE_21(((byte) 0x15)),//21
    MODE_22(((byte) 0x16)),//22
    MODE_40(((byte) 0x28)),//40
    MODE_41(((byte) 0x29)),//41
    MODE_42(((byte) 0x2A));//42

    private byte dukptMacMode;

    private EDUKPTMacMode(byte dukptMacMode) {
        this.dukptMacMode = dukptMacMode;
    }

    public byte getDUKPTMacMode() {
        return dukptMacMode;
    }
}
