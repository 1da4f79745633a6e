package com.torvizo.device_connection.bluetooth;

import java.nio.charset.StandardCharsets;

/**
 * Builds reader commands in the framing that the managers parse on the way back: a 10-byte
 * header starting with 'V', command, sub-command, data length in bytes 12-13 (high byte first),
 * the data and a 2-byte CRC, so 16 bytes of framing around the data.
 */
public final class BluetoothUtils {

    private static final byte[] HEADER = "ViVOtech2\0".getBytes(StandardCharsets.US_ASCII);

    private BluetoothUtils() {
    }

    public static byte[] grsiP2Command(byte command, byte subCommand, byte[] data) {
        byte[] frame = new byte[HEADER.length + 4 + data.length + 2];
        System.arraycopy(HEADER, 0, frame, 0, HEADER.length);
        frame[10] = command;
        frame[11] = subCommand;
        frame[12] = (byte) ((data.length >> 8) & 0xFF);
        frame[13] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, frame, 14, data.length);
        int crc = crc16(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (crc & 0xFF);
        frame[frame.length - 1] = (byte) ((crc >> 8) & 0xFF);
        return frame;
    }

    /**
     * CRC-16 CCITT (polynomial 0x1021, start 0xFFFF) of the first length bytes.
     */
    private static int crc16(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
