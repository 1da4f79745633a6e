/*
 * Maps DES operations to byte codes in which bit 0 selects encryption and bit 1 selects CBC over
 * ECB; CBC_ENCRYPTION is 0x03.
 */
package com.pax.multilane.dal.entity;

public enum EDesMode {
    ECB_DECRYPTION(((byte) 0x00)),
    ECB_ENCRYPTION(((byte) 0x01)),
    CBC_DECRYPTION(((byte) 0x02)),
    CBC_ENCRYPTION(((byte) 0x03));

    private byte desMode;

    private EDesMode(byte desMode) {
        this.desMode = desMode;
    }

    public byte getDesMode() {
        return desMode;
    }
}
