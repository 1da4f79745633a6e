/*
 * Maps PIN-block formats to the byte codes 0x00 to 0x03 in declaration order, read through
 * getPinBlockMode.
 */
package com.pax.multilane.dal.entity;

public enum EPinBlockMode {
    ISO9564_0(((byte) 0x00)),
    ISO9564_1((byte) 0x01),
    ISO9564_3((byte) 0x02),
    HKEPS((byte) 0x03);

    private byte pinBlockMode;

    private EPinBlockMode(byte pinBlockMode) {
        this.pinBlockMode = pinBlockMode;
    }

    public byte getPinBlockMode() {
        return pinBlockMode;
    }
}
