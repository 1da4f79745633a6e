package com.tellalix;

/**
 * The code of an error the server reported, as it was sent.
 */
public class ErrorCode {
    private final String m_code;

    private ErrorCode(String code) {
        m_code = code;
    }

    /**
     * A missing code gives null.
     */
    public static ErrorCode parse(String code) {
        return code == null ? null : new ErrorCode(code);
    }

    @Override
    public String toString() {
        return m_code;
    }
}
