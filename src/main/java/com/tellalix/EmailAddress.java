package com.tellalix;

/**
 * An email address and its type.
 */
public class EmailAddress {
    private String m_address;
    private String m_type;

    public String getAddress() {
        return m_address;
    }

    public String getType() {
        return m_type;
    }
}
