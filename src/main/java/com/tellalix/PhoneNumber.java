package com.tellalix;

/**
 * A phone number and its type.
 */
public class PhoneNumber {
    private String m_number;
    private String m_type;

    public String getNumber() {
        return m_number;
    }

    public String getType() {
        return m_type;
    }
}
