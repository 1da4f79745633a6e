/*
 * Converts bytes to and from standard Base64 text, with optional gzip compression on encode and
 * gunzip on decode. The byte-array decode skips whitespace, counts trailing '=' padding and packs
 * every four 6-bit values into three bytes. encode maps each three input bytes to four characters
 * and pads a final one or two bytes. The string and option wrappers add gzip handling around these
 * two, and the nested stream buffers written bytes and writes their encoding once on close.
 */
package libcore.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import libcore.util.EmptyArray;

public final class Base64_2 {
    private Base64_2() {
    }

    /**
     * Whitespace is skipped.
     *
     * @param in The source array
     * @return data The decoded data or null if the input array contained a
     * illegal character
     */
    public static byte[] decode(byte[] in) {
        return decode(in, in.length);
    }

    /**
     * Whitespace is skipped.
     *
     * @param in     The source array
     * @param length The length of the content in array
     * @return data The decoded data or null if the input array contained a
     * illegal character
     */
    public static byte[] decode(byte[] in, int length) {
        byte[] data = null;
        int pad = 0;
        int size;
        while (true) {
            // The size is an upper bound taken before whitespace and padding are removed, and the
            // result is trimmed to the bytes actually written. Input shorter than four bytes gives
            // an empty array.
            size = length / 4 * 3;
            if (size == 0) {
                return EmptyArray.BYTE;
            }

            data = new byte[size];
            // strip trailing whitespace and count the '=' padding
            while (true) {
                if (length == 0) {
                    return EmptyArray.BYTE;
                }
                // Trailing line feed, carriage return, space and tab are dropped and each trailing
                // '=' is counted as padding; input made only of these gives an empty array.
                int last = (int) in[length - 1];
                if (last != 10 && last != 13 && last != 32 && last != 9) {
                    if (last == 61) {
                        length--;
                        pad++;
                        continue;
                    }

                    break;
                }

                length--;
            }

            int bits = 0, count = 0, j = 0;
            for (int i = 0; i < length; i++) {
                int c = (int) in[i];

                if (c == 10 || c == 13 || c == 32 || c == 9) {
                    continue;
                }

                // Standard alphabet: A-Z give 0-25, a-z give 26-51 (97-71), digits give 52-61
                // (48+4), '+' gives 62 and '/' gives 63. Any other byte, including '=' before the
                // end, makes the method return null.
                if (c >= 65 && c <= 90) {
                    c -= 65;
                } else if (c >= 97 && c <= 122) {
                    c -= 71;
                } else if (c >= 48 && c <= 57) {
                    c += 4;
                } else if (c == 43) {
                    c = 62;
                } else if (c == 47) {
                    c = 63;
                } else {
                    return null;
                }

                // Only the low 24 bits are read, so older bits shifted past them do not matter.
                // After every fourth symbol those 24 bits become three bytes.
                bits = (bits << 6) | (byte) c;

                if (count % 4 == 3) {
                    data[j++] = (byte) (bits >> 16);
                    data[j++] = (byte) (bits >> 8);
                    data[j++] = (byte) (bits);
                }
                count++;
            }
            // A final partial group is left-aligned by shifting in 6 zero bits per '='. Example:
            // "QQ==" leaves two values of 16, so bits is 1040; shifted by 12 that is 4259840,
            // whose top byte is 65, giving the single byte 'A'. With one '=' two bytes are
            // emitted.
            if (pad > 0) {
                bits = bits << (6 * pad);
                data[j++] = (byte) (bits >> 16);

                if (pad == 1) {
                    data[j++] = (byte) (bits >> 8);
                }
            }

            byte[] temp = new byte[j];
            System.arraycopy(data, 0, temp, 0, j);
            return temp;
        }

    }

    /**
     * @param in The source array
     * @return The encoded String
     */
    public static String encode(byte[] in) {
        byte[] map = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
            'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W',
            'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i',
            'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
            'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', '+', '/'};

        // (in.length + 2) * 4 / 3 is never less than the encoded length; only the first j bytes
        // become the string.
        byte[] data = new byte[(in.length + 2) * 4 / 3];

        int i, j = 0;
        // g is the length rounded down to a multiple of three. Those full groups are encoded in
        // the loop and the remainder by the switch.
        int g = in.length - in.length % 3;

        for (i = 0; i < g; i += 3) {
            // Each 3-byte group splits into four 6-bit indexes; & 0xff keeps negative bytes from
            // sign-extending.
            data[j++] = map[(in[i] & 0xff) >> 2];

            data[j++] = map[((in[i] & 0x03) << 4) |
                ((in[i + 1] & 0xff) >> 4)];
            data[j++] = map[((in[i + 1] & 0x0f) << 2) |
                ((in[i + 2] & 0xff) >> 6)];
            data[j++] = map[in[i + 2] & 0x3f];
        }

        // Pad out the last 1 or 2 bytes if necessary

        switch (in.length % 3) {
            // Example: a single trailing byte 0x41 gives indexes 16 and 16, so the output ends in
            // "QQ==".
            case 1:
                data[j++] = map[(in[i] & 0xff) >> 2];
                data[j++] = map[(in[i] & 0x03) << 4];
                data[j++] = '=';
                data[j++] = '=';
                break;
            case 2:
                data[j++] = map[(in[i] & 0xff) >> 2];
                data[j++] = map[((in[i] & 0x03) << 4) |
                    ((in[i + 1] & 0xff) >> 4)];
                data[j++] = map[(in[i + 1] & 0x0f) << 2];
                data[j++] = '=';
                break;
        }

        return new String(data, 0, j, StandardCharsets.US_ASCII);
    }

    /** Option: gzip the data before encoding it. */
    public static final int GZIP = 2;
    /** Option: do not gunzip decoded data that starts with the gzip header. */
    public static final int DONT_GUNZIP = 4;

    public static String encodeBytes(byte[] in) {
        return encode(in);
    }

    public static String encodeBytes(byte[] in, int options) throws IOException {
        // With GZIP the input is compressed first. The try-with-resources closes the gzip stream
        // so its trailer is written before the bytes are read back.
        if ((options & GZIP) != 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(in);
            }
            in = bos.toByteArray();
        }
        return encode(in);
    }

    public static byte[] decode(String s) throws IOException {
        return decode(s, 0);
    }

    /**
     * Decoded data that starts with the gzip header is gunzipped unless DONT_GUNZIP is given.
     */
    public static byte[] decode(String s, int options) throws IOException {
        // Characters outside ASCII become '?', which the decoder rejects, so such input ends in an
        // IOException.
        byte[] in = s.getBytes(StandardCharsets.US_ASCII);
        byte[] data = decode(in, in.length);
        if (data == null) {
            throw new IOException("Invalid Base64 data");
        }
        // Output that starts with the gzip magic bytes 0x1f 0x8b is inflated unless DONT_GUNZIP is
        // set. If inflating fails, the decoded bytes are returned unchanged.
        if ((options & DONT_GUNZIP) == 0 && data.length >= 2
                && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data))) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = gz.read(buf)) > 0) {
                    bos.write(buf, 0, n);
                }
                return bos.toByteArray();
            } catch (IOException e) {
                return data;
            }
        }
        return data;
    }

    /**
     * Encodes what is written to it and writes the Base64 text to the wrapped stream when closed.
     */
    public static class OutputStream extends FilterOutputStream {
        /**
         * All written bytes collect here; nothing reaches the wrapped stream before close.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private boolean closed;

        public OutputStream(java.io.OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) {
            buffer.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            try {
                // The flag keeps a second close from writing the encoding again, and super.close
                // in finally closes the wrapped stream even when the write fails.
                if (!closed) {
                    closed = true;
                    out.write(encode(buffer.toByteArray()).getBytes(StandardCharsets.US_ASCII));
                }
            } finally {
                super.close();
            }
        }
    }
}
