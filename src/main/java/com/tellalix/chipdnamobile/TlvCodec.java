/*
 * Encodes and decodes BER-TLV data, working mostly on ArrayList<Integer> buffers of byte values
 * 0-255 and on hex strings. Parsing reads a tag with readTag, then its length with readBerLength,
 * then copies the value, and repeats until the offset reaches the given end. Results come back as
 * TlvEntry lists, as ICCTag lists with upper-case 0x-prefixed IDs, or as a tag-to-value Hashtable.
 * Encoding joins the tag, length and value bytes with BlobAssembler.
 */
package com.tellalix.chipdnamobile;

import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

class TlvCodec {


    /**
     * One parsed tag with its value bytes held as integers; equals and hashCode use both the tag
     * string and the value list, so entries compare by content.
     */
    static class TlvEntry {
        private String tag;
        private ArrayList<Integer> value;

        TlvEntry(String tag, ArrayList<Integer> value) {
            this.tag = tag;
            this.value = value;
        }

        String getTag() {
            return tag;
        }

        ArrayList<Integer> getValue() {
            return value;
        }

        byte[] toBytes() {
            int length = this.value.size();
            byte[] result = new byte[length];
            for (int i = 0; i < length; i++) {
                result[i] = this.value.get(i).byteValue();
            }
            return result;
        }

        /**
         * Tag, colon, then two lowercase hex digits per value; for example, tag 9f02 with [0, 1]
         * gives "9f02: 0001".
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            for (Integer b : this.value) {
                sb.append(String.format("%02x", b));
            }
            return this.tag + ": " + sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            } else {
                TlvEntry other = (TlvEntry) o;
                return !(!Objects.equals(tag, other.tag) || !Objects.equals(value, other.value));
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(tag, value);
        }
    }

    /**
     * Pairs a decoded value with the number of buffer bytes it occupied, so parsers can advance
     * the offset by getLength.
     */
    abstract static class TlvValue {
        protected Object value;
        protected int length;

        protected TlvValue(Object value, int length) {
            this.value = value;
            this.length = length;
        }

        int getLength() {
            return length;
        }

    }

    static class BerLength extends TlvValue {
        BerLength(int value, int length) {
            super(value, length);
        }

        int getValue() {
            return (int) this.value;
        }

    }

    static class TlvTag extends TlvValue {
        TlvTag(String value, int length) {
            super(value, length);
        }

        String getValue() {
            return (String) this.value;
        }

    }

    /**
     * Turns two ASCII hex digits of either case into one byte, so 'A','f' gives 0xAF. If either
     * character is not a hex digit, the result is 0 rather than an error.
     */
    private static byte hexPairToByte(byte hex1, byte hex2) {
        byte h1;
        byte h2;
        if (hex1 >= '0' && hex1 <= '9') {
            h1 = (byte) (hex1 - '0');
        } else if (hex1 >= 'A' && hex1 < 'G') {
            h1 = (byte) (hex1 - 'A' + 10);
        } else if (hex1 >= 'a' && hex1 < 'g') {
            h1 = (byte) (hex1 - 'a' + 10);
        } else {
            return 0;
        }

        h1 = (byte) (h1 << 4);

        if (hex2 >= '0' && hex2 <= '9') {
            h2 = (byte) (hex2 - '0');
        } else if (hex2 >= 'A' && hex2 < 'G') {
            h2 = (byte) (hex2 - 'A' + 10);
        } else if (hex2 >= 'a' && hex2 < 'g') {
            h2 = (byte) (hex2 - 'a' + 10);
        } else {
            return 0;
        }

        return (byte) (h1 | h2);
    }

    /**
     * Odd length throws IllegalArgumentException. Otherwise each pair becomes one byte, so "0aff"
     * gives {0x0A, 0xFF}, and an invalid pair becomes 0.
     */
    static byte[] hexToBytes(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex value is not properly formatted");
        }
        BlobAssembler asm = new BlobAssembler();
        byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; i += 2) {
            asm.append(hexPairToByte(bytes[i], bytes[i + 1]));
        }
        return asm.toByteArray();
    }

    static ArrayList<Integer> hexToIntegers(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex value is not properly formatted");
        }
        ArrayList<Integer> result = new ArrayList<>();
        byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; i += 2) {
            // Masking with 0xFF turns the signed byte back into 0-255, so "ff" gives 255 rather
            // than -1.
            result.add(hexPairToByte(bytes[i], bytes[i + 1]) & 0xFF);
        }
        return result;
    }

    /**
     * If bit 7 of the byte at start is clear, that byte is the length and occupies one byte.
     * Otherwise its low 7 bits count the big-endian length bytes that follow. Example: [0x82,
     * 0x01, 0x00] gives value 256 and length 3.
     */
    static BerLength readBerLength(ArrayList<Integer> inBuffer, int start) {
        BerLength berLength;

        if ((inBuffer.get(start) & 0x80) == 0x80) {
            // Long form
            int bytesLength = inBuffer.get(start) & 0x7F;
            int length = 0;
            int pos = start + 1;
            while (bytesLength > 0) {
                length = length << 8;
                length += inBuffer.get(pos);
                pos++;
                bytesLength--;
            }
            berLength = new BerLength(length, 1 + (inBuffer.get(start) & 0x7F));
        } else {
            // Short form
            berLength = new BerLength(inBuffer.get(start), 1);
        }
        return berLength;
    }

    static ArrayList<ICCTag> parseTags(ArrayList<Integer> buffer, int offset, int length) {
        return parseTags(buffer, offset, length, null);
    }

    /**
     * Each key gets a "0x" prefix as given, and each value becomes lowercase hex. For example, key
     * 9F02 with bytes {1, 2} gives ID 0x9F02 and value 0102. Output order follows the map's
     * iteration.
     */
    static ArrayList<ICCTag> tagsFromMap(Map<String, byte[]> map) {
        ArrayList<ICCTag> tags = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry: map.entrySet()) {
            String value = bytesToHex(entry.getValue(), entry.getValue().length);
            if (!map.isEmpty()) {
                tags.add(new ICCTag("0x" + entry.getKey(), value));
            }
        }
        return tags;
    }

    /**
     * A tag that appears twice keeps its last value; keys are the lowercase tag hex produced by
     * readTag.
     */
    static Hashtable<String, ArrayList<Integer>> parseTagTable(ArrayList<Integer> buffer, int offset, int length) {

        Hashtable<String, ArrayList<Integer>> table = new Hashtable<>();

        parseTags(buffer, offset, length, table);

        return table;
    }

    static ArrayList<TlvEntry> parseTlvBytes(byte[] buffer, int offset, int length) {
        return parseTlvBytesWithMap(buffer, offset, length, new HashMap<String, Integer>());
    }

    /**
     * Converts the whole buffer to unsigned integers first, so offset and length index the same
     * positions in the integer list.
     */
    static ArrayList<TlvEntry> parseTlvBytesWithMap(byte[] buffer, int offset, int length, Map<String, Integer> defaultValues) {
        ArrayList<Integer> ints = new ArrayList<>();
        for (byte b : buffer) {
            ints.add(b & 0xFF);
        }
        return parseTlvsWithMap(ints, offset, length, defaultValues);
    }

    static ArrayList<TlvEntry> parseTlvs(ArrayList<Integer> buffer, int offset, int length) {

        return parseTlvsWithMap(buffer, offset, length, new HashMap<String, Integer>());
    }

    /**
     * length is an end index, not a count from offset. Entries with an empty value are dropped. A
     * length that points past the buffer makes subList throw IndexOutOfBoundsException.
     */
    static ArrayList<TlvEntry> parseTlvsWithMap(ArrayList<Integer> buffer, int offset,
                                                int length, Map<String, Integer> defaultValues) {
        ArrayList<TlvEntry> result = new ArrayList<>();
        while (offset < length) {
            // Copies the remaining buffer so readTag and readBerLength can read from index 0.
            TlvTag tag = readTag(new ArrayList<>(buffer.subList(offset, buffer.size())));
            // defaultValues overrides the tag's byte count for the listed tags and re-reads the
            // tag string at that size. For example, {"50": 2} turns bytes 50 01 into tag "5001"
            // instead of "50".
            if (defaultValues.containsKey(tag.getValue())) {
                tag.length = defaultValues.get(tag.getValue());
                tag.value = integersToHex(new ArrayList<>(buffer.subList(offset, buffer.size())), tag.getLength());
            }
            offset += tag.getLength();

            BerLength tagLength = readBerLength(new ArrayList<>(buffer.subList(offset, buffer.size())), 0);
            offset += tagLength.getLength();

            ArrayList<Integer> value = new ArrayList<>(buffer.subList(offset, offset + tagLength.getValue()));
            offset += tagLength.getValue();
            if (tag.getValue().length() > 0 && !value.isEmpty()) {
                result.add(new TlvEntry(tag.getValue(), value));
            }
        }
        return result;
    }

    /**
     * When table is non-null, each tag's raw value list is also stored under its lowercase tag,
     * while the ICCTag ID is upper-cased.
     */
    static ArrayList<ICCTag> parseTags(ArrayList<Integer> buffer, int offset, int length,
                                      Hashtable<String, ArrayList<Integer>> table) {
        ArrayList<ICCTag> result = new ArrayList<>();

        ArrayList<TlvEntry> entries = parseTlvs(buffer, offset, length);

        for (TlvEntry e : entries) {
            result.add(new ICCTag(String.format("0x%s", e.getTag().toUpperCase(Locale.US)),
                                  integersToHex(e.getValue(), e.getValue().size())));
            if (table != null) {
                table.put(e.getTag(), e.getValue());
            }
        }

        return result;
    }

    /**
     * Values 0-127 use the one-byte short form. Larger values use lengthBytes =
     * floor(log256(length)), which is one less than the number of length bytes, and the first byte
     * is 0x80 plus that count. Examples: 200 gives 81 C8, and 300 gives 82 01 2C.
     */
    static byte[] encodeLength(int length) {
        BlobAssembler result = new BlobAssembler();
        if (length > 0x7F) {
            // Long form
            int lengthBytes = (int) (Math.log(length) / Math.log(256));
            result.append((byte) (0x81 + lengthBytes));

            for (; lengthBytes >= 0; lengthBytes--) {
                result.append((byte) ((length >> (lengthBytes * 8)) & 0xFF));
            }
        } else {
            result.append((byte) length);
        }

        return result.toByteArray();
    }

    /**
     * Drops the first two characters of the ID, expected to be the "0x" prefix. For example, ID
     * 0x9F02 with value 0102 encodes as 9F 02 02 01 02.
     */
    static byte[] encodeTlv(ICCTag tag) {
        byte[] tagBytes = hexToBytes(tag.getID().substring(2));
        byte[] dataBytes = hexToBytes(tag.getValue());
        byte[] lengthBytes = encodeLength(dataBytes.length);

        BlobAssembler asm = new BlobAssembler();
        asm.append(tagBytes, 0, tagBytes.length);
        asm.append(lengthBytes, 0, lengthBytes.length);
        asm.append(dataBytes, 0, dataBytes.length);
        return asm.toByteArray();
    }

    /**
     * Formats only the first length entries, two lowercase digits each, which requires each entry
     * to be in 0-255.
     */
    static String integersToHex(ArrayList<Integer> ints, int length) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < length; i++) {
            buf.append(String.format("%02x", ints.get(i)));
        }
        return buf.toString();
    }

    /**
     * %02x on a byte prints its unsigned value, so -1 gives "ff".
     */
    static String bytesToHex(byte[] bytes, int length) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            result.append(String.format("%02x", bytes[i]));
        }
        return result.toString();
    }

    @SuppressWarnings("WeakerAccess")
    static String integersToAscii(ArrayList<Integer> terminalCapabilitiesValue) {
        StringBuilder res = new StringBuilder();

        for (Integer b: terminalCapabilitiesValue) {
            if ((char) b.intValue() != 0) {
                res.append((char) b.intValue());
            }
        }

        return res.toString();
    }

    /**
     * Keeps only the low 8 bits of each char, so only characters up to 0xFF survive unchanged.
     */
    static byte[] stringToBytes(String str) {
        byte[] bytes = new byte[str.length()];

        for (int i = 0; i < str.length(); i++) {
            bytes[i] = (byte)str.charAt(i);
        }

        return bytes;
    }

    /**
     * Hex digits are not zero-padded, so a character below 0x10 gives a single digit; "AB" gives
     * "4142".
     */
    static String stringToHex(String arg) {
        char[] input = arg.toCharArray();
        StringBuilder output = new StringBuilder();

        for (char ch : input) {
            output.append(Integer.toHexString(ch).toUpperCase());
        }

        return output.toString();
    }

    /**
     * An optional 0x prefix counts toward the even-length check, so "0xAB" passes and "ABC" fails.
     */
    static boolean isHexString(String inputString) {
        return inputString.length() % 2 == 0 && Pattern.matches("^(0x|0X)?[a-fA-F0-9]+$", inputString);
    }

    /**
     * If the low five bits of the first byte are all set, the following bytes belong to the tag
     * while their bit 7 is set, plus the first byte with bit 7 clear. Examples: 9F 02 gives "9f02"
     * with length 2, 9F 81 01 gives length 3, and 5A gives length 1.
     */
    private static TlvTag readTag(ArrayList<Integer> inBuffer) {
        int length = 1;
        if ((inBuffer.get(0) & 0x1F) == 0x1F) {
            int i = 1;
            while ((inBuffer.get(i) & 0x80) == 0x80) {
                i++;
            }
            length += i;
        }

        return new TlvTag(integersToHex(inBuffer, length), length);
    }
}
