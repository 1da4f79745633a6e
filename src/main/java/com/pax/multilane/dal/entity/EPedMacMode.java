/*
 * Maps the three PED MAC modes to the byte codes 0x00 to 0x02, matching the digits in their names.
 */
package com.pax.multilane.dal.entity;

public enum EPedMacMode {
    MODE_00(((byte) 0x00)),
    MODE_01(((byte)0x01)),
    MODE_02(((byte) 0x02));

    private byte pedMacMode;

    private EPedMacMode(byte pedMacMode) {
        this.pedMacMode = pedMacMode;
    }

    public byte getPedMacMode() {
        return pedMacMode;
    }
}
