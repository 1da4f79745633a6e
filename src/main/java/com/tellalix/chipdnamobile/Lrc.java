package com.tellalix.chipdnamobile;

/**
 * Longitudinal redundancy check of a device packet: the XOR of all its bytes, 0..255.
 */
class Lrc {
    static int calculate(byte[] data) {
        int lrc = 0;
        for (byte b : data) {
            lrc ^= b & 0xFF;
        }
        return lrc;
    }
}
