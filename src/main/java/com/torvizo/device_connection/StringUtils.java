package com.torvizo.device_connection;

import java.nio.charset.StandardCharsets;

/**
 * Hex and framing helpers for the reader links. Hex is written in lower case, so a reader frame
 * encoded here starts with "5669564f" ("ViVO").
 */
public final class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    /**
     * Two hex digits per byte; null gives "".
     */
    public static String getHexStringFromBytes(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0F];
            chars[2 * i + 1] = HEX_DIGITS[data[i] & 0x0F];
        }
        return new String(chars);
    }

    public static String base16Encode(byte[] data) {
        return getHexStringFromBytes(data);
    }

    /**
     * The bytes as ASCII text, for the logs; null gives "".
     */
    public static String getAsciiFromByte(byte[] data) {
        return data == null ? "" : new String(data, StandardCharsets.US_ASCII);
    }

    /**
     * Frames hex data for the serial link: 02, the data length low byte first, the data, its LRC
     * (xor of the bytes), its SUM (sum of the bytes) and 03. Data that is already a reader frame
     * (starting "ViVO") is sent as it is.
     */
    public static byte[] makeCommand(String data) {
        byte[] bytes = getByteArray(data);
        if (data.startsWith("5669564f")) {
            return bytes;
        }
        byte lrc = 0;
        byte sum = 0;
        for (byte b : bytes) {
            lrc ^= b;
            sum += b;
        }
        byte[] command = new byte[bytes.length + 6];
        command[0] = 0x02;
        command[1] = (byte) (bytes.length & 0xFF);
        command[2] = (byte) ((bytes.length >> 8) & 0xFF);
        System.arraycopy(bytes, 0, command, 3, bytes.length);
        command[bytes.length + 3] = lrc;
        command[bytes.length + 4] = sum;
        command[bytes.length + 5] = 0x03;
        return command;
    }

    private static byte[] getByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
