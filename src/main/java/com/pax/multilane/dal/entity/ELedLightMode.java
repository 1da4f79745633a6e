/*
 * Encodes LED colour combinations as a bit mask: red 0x01, green 0x02, yellow 0x04, blue 0x08.
 * Each combined constant is the OR of its colours, e.g. RED_YELLOW is 0x01 | 0x04 = 0x05.
 */
package com.pax.multilane.dal.entity;

/**
 * LED指示灯
 *
 */
public enum ELedLightMode {
    RED((byte) 0x01),
    GREEN((byte) 0x02),
    RED_GREEN((byte) 0x03),
    YELLOW((byte) 0x04),
    RED_YELLOW((byte) 0x05),
    GREEN_YELLOW((byte) 0x06),
    RED_GREEN_YELLOW((byte) 0x07),
    BLUE((byte) 0x08),
    RED_BLUE((byte) 0x09),
    GREEN_BLUE((byte) 0x0A),
    RED_GREEN_BLUE((byte) 0x0B),
    YELLOW_BLUE((byte) 0x0C),
    RED_YELLOW_BLUE((byte) 0x0D),
    GREEN_YELLOW_BLUE((byte) 0x0E),
    RED_GREEN_YELLOW_BLUE((byte) 0x0F);
    private byte lightMode;

    private ELedLightMode(byte lightMode) {
        this.lightMode = lightMode;
    }

    public byte getLightMode() {
        return lightMode;
    }
}
