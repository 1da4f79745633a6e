/*
 * Maps key-check modes to byte codes. The first four match EAesCheckMode's codes, and the SM4 and
 * AES variants add 0x04 to 0x06.
 */
package com.pax.multilane.dal.entity;

public enum ECheckMode {
    KCV_NONE(((byte) 0x00)),
    KCV_ENCRYPT_0((byte) 0x01),
    KCV_ENCRYPT_FIX_DATA(((byte) 0x02)),
    KCV_MAC_INPUT_DATA(((byte) 0x03)),
    //SM4
    KCV_SM4_ENCRYPT_0((byte) 0x04),
    //AES
    KCV_AES_ENCRYPT((byte) 0x05),
    KCV_AES_CMAC_ENCRYPT((byte) 0x06);

    private byte checkMode;

    private ECheckMode(byte checkMode) {
        this.checkMode = checkMode;
    }

    public byte getCheckMode() {
        return checkMode;
    }
}
