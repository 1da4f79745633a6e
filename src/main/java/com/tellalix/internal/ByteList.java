/*
 * Appends byte ranges to a buffer that doubles when needed and returns a trimmed copy.
 */
package com.tellalix.internal;

import java.util.Arrays;

/**
 * A growing array of bytes.
 */
public class ByteList {
    private byte[] m_bytes = new byte[1024];
    private int m_count;

    public void add(byte[] bytes, int offset, int length) {
        if (m_count + length > m_bytes.length) {
            // Grows to double the size, or to the exact need if that is larger. For example, with
            // 1024 bytes, 1000 used and 3000 added, max(2048, 4000) gives 4000.
            m_bytes = Arrays.copyOf(m_bytes, Math.max(m_bytes.length * 2, m_count + length));
        }
        System.arraycopy(bytes, offset, m_bytes, m_count, length);
        m_count += length;
    }

    public byte[] toArray() {
        // A copy of the used bytes only, so later adds do not change it.
        return Arrays.copyOf(m_bytes, m_count);
    }
}
