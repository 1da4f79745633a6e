/*
 * Maps each AES key-check mode to the one-byte code returned by getCheckMode, 0x00 to 0x03 in
 * declaration order.
 */
package com.pax.multilane.dal.entity;

public enum EAesCheckMode {
    KCV_NONE(((byte) 0x00)),
    KCV_ENCRYPT_0((byte) 0x01),
    KCV_ENCRYPT_FIX_DATA(((byte) 0x02)),
    KCV_MAC_INPUT_DATA(((byte) 0x03));

    private byte checkMode;

    private EAesCheckMode(byte checkMode) {
        this.checkMode = checkMode;
    }

    public byte getCheckMode() {
        return checkMode;
    }
}
