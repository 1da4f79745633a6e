package com.tellalix;

/**
 * A named value sent with a request or returned in a response.
 */
public class ExtendedProperty implements java.io.Serializable {
    private String m_name;
    private String m_value;

    public ExtendedProperty(String name, String value) {
        m_name = name;
        m_value = value;
    }

    public String getName() {
        return m_name;
    }

    public String getValue() {
        return m_value;
    }

    @Override
    public String toString() {
        return m_name + "=" + m_value;
    }
}
