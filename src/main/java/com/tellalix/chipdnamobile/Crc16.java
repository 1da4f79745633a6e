package com.tellalix.chipdnamobile;

/**
 * CRC-16 CCITT (polynomial 0x1021, start 0xFFFF, most significant bit first) of a device packet,
 * 0..0xFFFF.
 */
class Crc16 {
    static int calculate(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
