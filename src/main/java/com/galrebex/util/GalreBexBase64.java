package com.galrebex.util;

import java.util.Arrays;

public class GalreBexBase64 {
    /**
     * Index 64 is '=', so padding decodes to 64 and the b2/b3 checks below treat it as no data.
     */
    private static String TABLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
    private static int[] DECODE;

    public static byte[] decode(String str) {
        byte[] src = str.getBytes();
        // Four input characters yield at most three bytes, so the input length is always enough
        // room.
        byte[] out = new byte[src.length];
        return Arrays.copyOf(out, decode(src, out));
    }

    public static int decode(byte[] src, byte[] out) {
        // Built on first use; every byte not in TABLE maps to -1.
        if (DECODE == null) {
            DECODE = new int[256];
            for (int n = 0; n < 256; n++) DECODE[n] = -1;
            for (int n = 0; n < TABLE.length(); n++) DECODE[TABLE.charAt(n)] = n;
        }


        int outpos = 0;
        for (int pos = 0; pos < src.length; ) {
            // Bytes outside the alphabet, such as line breaks, are skipped one at a time.
            if (DECODE[src[pos] & 0xFF] < 0) {
                pos++;
                continue;
            }
            int b0 = DECODE[src[pos++] & 0xFF];
            int b1 = DECODE[src[pos++] & 0xFF];
            int b2 = DECODE[src[pos++] & 0xFF];
            int b3 = DECODE[src[pos++] & 0xFF];
            out[outpos++] = (byte) ((b0 << 2) | (b1 >> 4));
            // For "QQ==", b0=16 and b1=16 give (16<<2)|(16>>4)=65, and the padding stops the other
            // two bytes.
            if (b2 < 64) {
                out[outpos++] = (byte) ((b1 << 4) | (b2 >> 2));
                if (b3 < 64) out[outpos++] = (byte) ((b2 << 6) | b3);
            }
        }
        return outpos;
    }
}
