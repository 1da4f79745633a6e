package com.tellalix.chipdnamobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Bit tests on hex-encoded EMV values. Bytes and bits are numbered as in the EMV books: byte 1 is
 * the first byte, bit 8 its most significant bit and bit 1 its least significant.
 */
class BitMasks {

    /**
     * False when the value is null, not hex, or shorter than the byte asked for.
     */
    static boolean isBitSet(String hexValue, int byteNumber, int bitNumber) {
        if (hexValue == null || byteNumber < 1 || bitNumber < 1 || bitNumber > 8
                || hexValue.length() < byteNumber * 2) {
            return false;
        }
        try {
            int value = Integer.parseInt(hexValue.substring((byteNumber - 1) * 2, byteNumber * 2), 16);
            return (value & (1 << (bitNumber - 1))) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Where each configuration tag flags consumer device CVM support, as {byte, bit}: the
     * terminal transaction qualifiers (9F66) byte 3 bit 7, and the contactless kernel
     * configuration (DF811B) byte 1 bit 6.
     */
    static Map<String, int[]> getCdcvmBitPositions() {
        Map<String, int[]> positions = new HashMap<>();
        positions.put("9f66", new int[]{3, 7});
        positions.put("df811b", new int[]{1, 6});
        return positions;
    }
}
