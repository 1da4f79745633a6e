package com.cyvivel.cardreader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * BER-TLV helpers for the card reader's payloads (ARQC, transaction result, status and display
 * messages). Shared by the Capacitor card reader and the Cordova payment plugin.
 */
public class TLVParser {

    /**
     * Parses the TLV objects in data into a flat list, in the order received. Each entry holds
     * "tag" (uppercase hex, e.g. "DFDF4D"), "len" (decimal byte count), "value" (uppercase hex)
     * and "indent" (the given indent, two spaces more per level of nesting). A constructed object
     * (bit 6 of its first tag byte) is listed itself and then its parts. With hasSizeHeader the
     * first two bytes give the size of the TLV data that follows. 00 bytes between objects are
     * padding; data that ends inside an object ends the list.
     */
    public static List<HashMap<String, String>> parseEMVData(byte[] data, boolean hasSizeHeader, String indent) {
        List<HashMap<String, String>> list = new ArrayList<>();
        if (data == null) {
            return list;
        }
        int start = 0;
        int end = data.length;
        if (hasSizeHeader) {
            if (data.length < 2) {
                return list;
            }
            start = 2;
            end = Math.min(data.length, 2 + (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)));
        }
        parse(data, start, end, indent, list);
        return list;
    }

    private static void parse(byte[] data, int pos, int end, String indent, List<HashMap<String, String>> list) {
        while (pos < end) {
            int first = data[pos] & 0xFF;
            if (first == 0x00) {
                pos++;
                continue;
            }
            int tagStart = pos++;
            if ((first & 0x1F) == 0x1F) {
                while (pos < end && (data[pos] & 0x80) != 0) {
                    pos++;
                }
                pos++;
            }
            if (pos >= end) {
                return;
            }
            String tag = getHexString(data, tagStart, pos);
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int count = len & 0x7F;
                if (count > 3 || pos + count > end) {
                    return;
                }
                len = 0;
                for (int i = 0; i < count; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            } else if (len == 0x80) {
                return;
            }
            if (pos + len > end) {
                return;
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("tag", tag);
            map.put("len", String.valueOf(len));
            map.put("value", getHexString(data, pos, pos + len));
            map.put("indent", indent);
            list.add(map);
            if ((first & 0x20) != 0) {
                parse(data, pos, pos + len, indent + "  ", list);
            }
            pos += len;
        }
    }

    /**
     * The value of the first entry with this tag, or null when there is none.
     */
    public static String getTagValue(List<HashMap<String, String>> list, String tag) {
        if (list == null || tag == null) {
            return null;
        }
        for (HashMap<String, String> map : list) {
            if (tag.equalsIgnoreCase(map.get("tag"))) {
                return map.get("value");
            }
        }
        return null;
    }

    /**
     * Uppercase hex, two digits a byte, no separators; "" for null.
     */
    public static String getHexString(byte[] data) {
        return data == null ? "" : getHexString(data, 0, data.length);
    }

    private static String getHexString(byte[] data, int from, int to) {
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++) {
            hex.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return hex.toString();
    }

    /**
     * The bytes from start on as ASCII text; "" for null or a start past the end.
     */
    public static String getTextString(byte[] data, int start) {
        if (data == null || start >= data.length) {
            return "";
        }
        return new String(data, start, data.length - start, StandardCharsets.US_ASCII);
    }

    /**
     * "0A1f" gives {0x0A, 0x1F}. Characters other than hex digits are skipped; null gives an
     * empty array.
     */
    public static byte[] getByteArrayFromHexString(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "");
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
