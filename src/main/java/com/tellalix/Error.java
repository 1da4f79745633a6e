package com.tellalix;

/**
 * An error the server reported with its result: a code and a description.
 */
public class Error {
    private final ErrorCode m_code;
    private final String m_description;

    public Error(ErrorCode code, String description) {
        m_code = code;
        m_description = description;
    }

    public ErrorCode getCode() {
        return m_code;
    }

    @Override
    public String toString() {
        return m_code + ": " + m_description;
    }
}
